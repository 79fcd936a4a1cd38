/*
 * Tests the settings screen, compass calibration, the saving and loading of Preferences, and the
 * unit conversions the screens use. Screens are reached the way a user would, through menus and
 * preference clicks, and each started activity is built from the previous one with the inherited
 * next() helper.
 */
package com.telmerel.kilo2400.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SettingsTest extends Harness {
    /**
     * Settings is reached from the profile list's menu, and next() builds the QuickPrefsActivity
     * that the click started.
     */
    private QuickPrefsActivity openSettings() throws Exception {
        ProfileListActivity list = open("ProfileListActivity", ProfileListActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_settings);
        return next(list, QuickPrefsActivity.class).get();
    }

    /**
     * Calls the calButton preference's click listener directly, then builds the CompassCal
     * activity it started.
     */
    private static CompassCal openCompassCal(QuickPrefsActivity settings) throws Exception {
        Preference cal = settings.findPreference("calButton");
        cal.getOnPreferenceClickListener().onPreferenceClick(cal);
        return next(settings, CompassCal.class).get();
    }

    @Test
    public void settingsShowBuildAndLibraryAndStoreUnits() throws Exception {
        QuickPrefsActivity settings = openSettings();
        assertEquals("Build 1", settings.findPreference("software_version").getSummary().toString());
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The library entry is the last preference on the screen, so its index is the count minus
        // one.
        Preference library = screen.getPreference(screen.getPreferenceCount() - 1);
        assertEquals("Version: 3 - Copyright 2026 the app's developers", library.getSummary().toString());
        ((ListPreference) settings.findPreference("distance_units")).setValue("Yards");
        // Choosing a list value writes it straight through to Global.prefs under the same key.
        assertEquals("Yards", Global.prefs.getString("distance_units", null));
    }

    @Test
    public void compassCalibrationSendsClUntilAcked() throws Exception {
        connect();
        CompassCal compass = openCompassCal(openSettings());
        compass.findViewById(R.id.iv_compass_cal).performClick();
        awaitSends();
        // A single recorded ":CL" means the command was not repeated once the device answered the
        // first one.
        assertEquals(Arrays.asList(":CL"), device.commands);
    }

    @Test
    public void compassCalibrationNeedsALink() throws Exception {
        // There is no connect() here, so the click must only warn with a toast and write nothing
        // to the device.
        CompassCal compass = openCompassCal(openSettings());
        compass.findViewById(R.id.iv_compass_cal).performClick();
        assertEquals("You must be connected to the KILO to calibrate the compass.", ShadowToast.getTextOfLatestToast());
        assertTrue(device.commands.isEmpty());
    }

    @Test
    public void settingsAreSavedAndLoadedByPosition() {
        Preferences.latitude = 38.5;
        Preferences.overrideHum = 1;
        Preferences.saveSettings();
        // Zeroing the fields before loading proves the values come back from storage and did not
        // simply stay in memory.
        Preferences.latitude = 0;
        Preferences.overrideHum = 0;
        Preferences.loadSettings();
        assertEquals(38.5, Preferences.latitude, 0);
        assertEquals(1, Preferences.overrideHum);

        // An array saved before later fields existed loads what it has and keeps the rest.
        Global.prefs.edit().putString(Preferences.PREFS_STRING, "[100,3,2]").commit();
        Preferences.loadSettings();
        // The second array element becomes curProfileNum, giving 3, while the array is too short
        // to reach latitude.
        assertEquals(3, Preferences.curProfileNum);
        assertEquals(38.5, Preferences.latitude, 0);
    }

    @Test
    public void conversionsUsedByTheScreens() {
        // 650 yards times 0.9144 gives 594.36 meters.
        assertEquals(594.36, Convert.yards2meters(650), 1e-9);
        // 100 meters is 109.36 yards, which comes back as the whole number 109.
        assertEquals(109, Convert.meters2yards(100));
        // (100 - 32) * 5 / 9 = 37.777..., and the zero delta shows the result is rounded to two
        // decimals.
        assertEquals(37.78, Convert.fahr2celsius(100), 0);
        assertEquals(4.47, Convert.mph2mps(10), 0);
        assertEquals(1013.09, Convert.inhg2hpa(29.92), 0);
        // 28.57 / 2.54 = 11.2480..., which comes back rounded to three decimals.
        assertEquals(11.248, Convert.cm2in(28.57), 0);
        assertEquals(6.2, Utilities.calc_density_altitude(59, 29.92, 0), 0.1);
        // Each clock hour covers 30 degrees, so 45 degrees is 1.5 o'clock, and 12 o'clock maps
        // back to 0 degrees.
        assertEquals(1.5, Utilities.DegreesToOclock(45), 0);
        assertEquals(0, Utilities.clock2Deg(12), 0);
        assertEquals(2.54, UnitType.inches2Cm(1), 1e-12);
    }
}
