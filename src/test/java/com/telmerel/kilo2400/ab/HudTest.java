package com.telmerel.kilo2400.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class HudTest extends Harness {
    /**
     * Trimmed so that padding around a value does not enter the assertions.
     */
    private static String text(HudActivity hud, int id) {
        return ((TextView) hud.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void hudShowsTheSolutionInTheChosenUnits() throws Exception {
        connect();
        device.send(":A3,68.0,29.50,40.0,38.5,1,308 Match");
        device.send(":AB,1,-4.25,-0.35,0.2,650.0,8.0,8.0,90,1250,1840");
        HudActivity hud = open("HudActivity", HudActivity.class);
        assertEquals("308 Match", text(hud, R.id.tv_pro));
        // The 650.0 range from the :AB line shows as 594.4 M, since 650 x 0.9144 = 594.36.
        assertEquals("594.4 M", text(hud, R.id.tv_rng) + " " + text(hud, R.id.tv_rngu));
        // The elevation -4.25 is shown without its minus sign.
        assertEquals("4.25 0.35", text(hud, R.id.tv_el) + " " + text(hud, R.id.tv_wd));
        // The 90-degree direction shows as 3:00, with the hour padded by a space to two places.
        assertEquals("MPH @  3:00", text(hud, R.id.tv_wDir));
        assertEquals("1840 FPS", text(hud, R.id.tv_vel) + " " + text(hud, R.id.tv_velu));

        setPref("distance_units", "Yards");
        setPref("gun_parameter_units", "Metric");
        setPref("temperature_units", "C");
        setPref("pressure_units", "mbar");
        // The preference changes reach the open screen through its refresh within settle, with no
        // reopen.
        settle();
        assertEquals("650.0 Y", text(hud, R.id.tv_rng) + " " + text(hud, R.id.tv_rngu));
        // 1840 fps x 0.3048 = 560.8, shown as 561; below, 68 F shows as 20 C and 29.50 inHg as
        // about 999 mbar.
        assertEquals("561 M/S", text(hud, R.id.tv_vel) + " " + text(hud, R.id.tv_velu));
        assertEquals("20 C", text(hud, R.id.tv_temp) + " " + text(hud, R.id.tv_tempu));
        assertEquals("999 MBAR", text(hud, R.id.tv_pres) + " " + text(hud, R.id.tv_presu));
    }

    @Test
    public void hudShowsPlaceholdersAndRefusesCommandsWhenDisconnected() throws Exception {
        HudActivity hud = open("HudActivity", HudActivity.class);
        assertEquals("DISCONNECTED", text(hud, R.id.tv_connected));
        assertEquals("---", text(hud, R.id.tv_rng));
        assertEquals("- - - -", text(hud, R.id.tv_el));
        // Both the range arrow and the wind sync are tried while disconnected, and neither may
        // reach the device.
        hud.findViewById(R.id.iv_rng_top).performClick();
        shadowOf(hud).clickMenuItem(R.id.action_wind_sync1);
        settle();
        assertEquals("Error: You must be connected to the Kilo to sync...", ShadowToast.getTextOfLatestToast());
        assertTrue(device.commands.isEmpty());
    }

    @Test
    public void rangeArrowsTriggerARangeAndWindSyncStopsAtTheAck() throws Exception {
        connect();
        HudActivity hud = open("HudActivity", HudActivity.class);
        hud.findViewById(R.id.iv_rng_bot).performClick();
        awaitSends();
        // A single press of the lower arrow sends :MR three times.
        assertEquals(Collections.nCopies(3, ":MR"), device.commands);
        device.commands.clear();
        Preferences.ws = 7.0;
        Preferences.wd = 3.0;
        shadowOf(hud).clickMenuItem(R.id.action_wind_sync1);
        awaitSends();
        assertEquals(1, device.commands.size());
        // The device answers the first :AE, so no repeat follows; the wind speed and hour set in
        // Preferences go out with three decimals.
        assertTrue(device.commands.get(0), device.commands.get(0).matches(":AE,[0-9.]+,[0-9.]+,[0-9.]+,7\\.000,3\\.000,0,0,0"));
    }
}
