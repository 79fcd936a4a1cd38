/*
 * Tests the target screen's azimuth override and the ":AX" sync command it builds. The tests cover
 * syncing under a decimal-comma locale, an override surviving a dropped and restored link, and a
 * sync attempted with no link.
 */
package com.telmerel.kilo2400.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

public class TargetTest extends Harness {
    @Test
    public void overriddenAzimuthLatitudeAndTargetSpeedAreSynced() throws Exception {
        // A decimal comma locale changes neither the fields nor the command.
        Locale.setDefault(Locale.GERMANY);
        Preferences.latitude = 38.5;
        connect();
        // The ":GS" line arrives before the screen opens, and its 123.6 field shows rounded as the
        // azimuth "124".
        device.send(":GS,60,29.9,30,5.2,123.6,5,3");
        setPref("wind_speed_units", "m/s");
        TargetActivity target = open("TargetActivity", TargetActivity.class);
        EditText azimuth = target.findViewById(R.id.et_az);
        assertEquals("124", azimuth.getText().toString());
        // Tapping iv_az switches the azimuth to a manual value, so the typed 200 is sent instead
        // of the device's reading.
        target.findViewById(R.id.iv_az).performClick();
        azimuth.setText("200");
        ((EditText) target.findViewById(R.id.et_ts)).setText("10");
        TextView direction = target.findViewById(R.id.tv_td);
        // A single click flips the target direction to "R to L".
        direction.performClick();
        assertEquals("R to L", direction.getText().toString());
        settle();

        shadowOf(target).clickMenuItem(R.id.action_target_sync);
        awaitSends();
        // A target speed of 10 m/s is 22.37 mph, and "R to L" makes it negative; every number
        // keeps a '.' separator despite the German locale.
        assertEquals(Arrays.asList(":AX,200.000,5.000,38.500,-22.370,1,0"), device.commands);
    }

    @Test
    public void anOverriddenAzimuthOutlivesALostLink() throws Exception {
        connect();
        // launch() keeps the controller so the test can pause the activity later and check what it
        // stores.
        ActivityController<TargetActivity> controller = launch("TargetActivity", TargetActivity.class);
        EditText azimuth = controller.get().findViewById(R.id.et_az);
        controller.get().findViewById(R.id.iv_az).performClick();
        azimuth.setText("200");
        // The link is dropped and restored, and the typed override must not be replaced by device
        // data.
        device.disconnect();
        settle();
        connect();
        settle();
        assertEquals("200", azimuth.getText().toString());
        // Pausing stores the shown azimuth in Preferences.phoneAz.
        controller.pause();
        assertEquals(200, Preferences.phoneAz, 0);
    }

    @Test
    public void syncWhileDisconnectedSendsNothing() throws Exception {
        TargetActivity target = open("TargetActivity", TargetActivity.class);
        // With no link and no device data, the azimuth field shows the placeholder "---".
        assertEquals("---", ((EditText) target.findViewById(R.id.et_az)).getText().toString());
        shadowOf(target).clickMenuItem(R.id.action_target_sync);
        assertEquals("Error: You must be connected to the Kilo to sync...", ShadowToast.getTextOfLatestToast());
        assertTrue(device.commands.isEmpty());
    }
}
