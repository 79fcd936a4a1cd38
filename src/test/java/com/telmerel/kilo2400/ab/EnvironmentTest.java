package com.telmerel.kilo2400.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;
import java.util.Locale;

public class EnvironmentTest extends Harness {
    /**
     * Sends a gun line and a ballistic line before the screen opens, so the boxes start from
     * device values, such as 68 for the temperature.
     */
    private Environment openConnected() throws Exception {
        connect();
        device.send(":A3,68.0,29.50,40.0,38.5,1,308 Match");
        device.send(":AB,1,4.25,-0.35,0.2,650.0,8.0,8.0,90,1250,1840");
        return open("Environment", Environment.class);
    }

    /** Touches the wind image at (dx, dy) pixels from its centre and returns the clock set. */
    private static double touchWind(Environment environment, float dx, float dy) {
        ImageView wind = environment.findViewById(R.id.iv_wind);
        // Only ACTION_DOWN is dispatched, and the hour is read from Preferences.wd right after it,
        // so the touch alone must set the clock.
        wind.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wind.getWidth() / 2 + dx, wind.getHeight() / 2 + dy, 0));
        return Preferences.wd;
    }

    @Test
    public void overriddenReadingsTypedWindAndTouchedDirectionAreSynced() throws Exception {
        // A decimal comma locale changes neither the boxes nor the command.
        Locale.setDefault(Locale.GERMANY);
        Environment environment = openConnected();
        EditText temp = environment.findViewById(R.id.et_temp);
        assertEquals("68", temp.getText().toString().trim());
        environment.findViewById(R.id.iv_temp).performClick();
        assertEquals(1, Preferences.overrideTemp);
        temp.setText("75");
        ((EditText) environment.findViewById(R.id.et_ws)).setText("12");
        // (50, 50) is down and right of centre, since screen y grows downward; the touch gives 4
        // o'clock, shown below as 04:00.
        assertEquals(4.0, touchWind(environment, 50, 50), 0);
        // Lets the refresh threads run; the typed 75 must outlive them because the temperature is
        // overridden.
        settle();
        assertEquals("75", temp.getText().toString());
        assertEquals("04:00", ((TextView) environment.findViewById(R.id.tv_wd)).getText().toString());

        shadowOf(environment).clickMenuItem(R.id.action_environment_sync);
        awaitSends();
        // All five readings go out with three decimals and a dot even under the German locale: 75
        // typed, 29.5 and 40 from the device, 12 typed and hour 4 touched.
        assertEquals(Arrays.asList(":AE,75.000,29.500,40.000,12.000,4.000,1,0,0"), device.commands);
        // The sent temperature is also kept as the phone temperature.
        assertEquals(75.0, Preferences.phoneTemp, 0);
    }

    @Test
    public void metricWindKeepsFollowingTheDeviceAndOverridesOutliveALostLink() throws Exception {
        setPref("wind_speed_units", "m/s");
        connect();
        // 7.94 mph shows as 3.5 m/s, 0.11 mph off once read back.
        device.send(":AB,1,4.25,-0.35,0.2,650.0,7.94,7.94,90,1250,1840");
        Environment environment = open("Environment", Environment.class);
        // Only the direction changes, from 90 to 270 degrees, and the clock must follow to 09:00
        // (270 / 30) even though the speed box holds the rounded 3.5 m/s.
        device.send(":AB,1,4.25,-0.35,0.2,650.0,7.94,7.94,270,1250,1840");
        settle();
        assertEquals("09:00", ((TextView) environment.findViewById(R.id.tv_wd)).getText().toString());

        environment.findViewById(R.id.iv_temp).performClick();
        device.disconnect();
        settle();
        connect();
        settle();
        // After the link drops and returns, the overridden box still shows the phone temperature
        // rather than the device's.
        assertEquals(String.format("%.0f", Preferences.phoneTemp), ((EditText) environment.findViewById(R.id.et_temp)).getText().toString().trim());
    }

    @Test
    public void aPlaceholderFieldSendsNothing() throws Exception {
        Environment environment = openConnected();
        environment.findViewById(R.id.iv_pres).performClick();
        ((EditText) environment.findViewById(R.id.et_pres)).setText("---");
        shadowOf(environment).clickMenuItem(R.id.action_environment_sync);
        // Checked straight after the click: a box still holding the "---" placeholder stops the
        // sync from sending.
        assertTrue(device.commands.isEmpty());
    }

    @Test
    public void touchesMapToTheNearestClockPosition() throws Exception {
        Environment environment = openConnected();
        // The hour is the angle clockwise from straight up divided by 30 degrees; (100, 0) is 90
        // degrees, so 3, and the top counts as 0 rather than 12.
        assertEquals(3.0, touchWind(environment, 100, 0), 0);
        assertEquals(9.0, touchWind(environment, -100, 0), 0);
        assertEquals(2.0, touchWind(environment, 50, -50), 0);
        // (30, -80) is about 20.6 degrees, 0.69 of an hour, so 1; (5, -100) is about 2.9 degrees,
        // so 0.
        assertEquals(1.0, touchWind(environment, 30, -80), 0);
        assertEquals(0.0, touchWind(environment, 5, -100), 0);
        // (40, 80) is about 153.4 degrees, 5.1, so 5; (-80, -40) below is about 296.6 degrees,
        // 9.9, so 10.
        assertEquals(5.0, touchWind(environment, 40, 80), 0);
        assertEquals(8.0, touchWind(environment, -90, 40), 0);
        assertEquals(7.0, touchWind(environment, -40, 80), 0);
        assertEquals(10.0, touchWind(environment, -80, -40), 0);
        assertEquals(11.0, touchWind(environment, -40, -90), 0);
    }
}
