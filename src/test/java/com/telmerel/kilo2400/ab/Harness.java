/*
 * Base of the tests: starts the app from its launcher with the rangefinder stand-in bonded, the
 * way the app joins its parts, and clears the static state that one test would hand the next.
 */
package com.telmerel.kilo2400.ab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import rangefinder.Rangefinder;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class Harness {
    private static final Locale LOCALE = Locale.getDefault();
    protected Rangefinder device;
    protected HomeActivity home;

    @Before
    public void startApp() throws Exception {
        ReflectionHelpers.setStaticField(Database.class, "instance", null);
        Global.btConnected = false;
        Global.send_profiles = false;
        Global.send_heartbeat = true;
        Global.saveProfileNumber = -1;
        Global.ammoSelected = 0;
        Environment.wind_has_been_edited = false;
        Preferences.overrideTemp = Preferences.overridePres = Preferences.overrideHum = 0;
        Preferences.overrideAz = Preferences.overrideInc = 0;
        RxData.kilo_ack_received = false;
        device = Rangefinder.bond();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        // Drops the permission request, so that the next started activity is the one a test opens.
        shadowOf(home).getNextStartedActivity();
    }

    @After
    public void stopApp() {
        if (Global.sigPoller != null) Global.sigPoller.stop();
        Global.sigPoller = null;
        // The refresh threads live on; with no screen current, what they post touches no view.
        Global.ActivityNumber = -1;
        Locale.setDefault(LOCALE);
    }

    /** Waits for the sends that a screen runs off its main thread, which resume the heartbeat. */
    protected static void awaitSends() throws InterruptedException {
        for (int i = 0; i < 100 && !Global.send_heartbeat; i++) Thread.sleep(100);
        assertTrue(Global.send_heartbeat);
    }

    /** Connects the stand-in through CONNECT, over BLE and the serial port. */
    protected void connect() throws Exception {
        home.findViewById(R.id.btn_connect).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        for (int i = 0; i < 30 && Global.sigPoller.connectedThread == null; i++) settle();
        assertTrue(Global.btConnected);
    }

    /** Builds the activity that from started last, up to resumed. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /** Clicks the launcher button that opens screen. */
    protected <T extends Activity> ActivityController<T> launch(String screen, Class<T> type) throws Exception {
        home.getWindow().getDecorView().findViewWithTag(screen).performClick();
        return next(home, type);
    }

    protected <T extends Activity> T open(String screen, Class<T> type) throws Exception {
        return launch(screen, type).get();
    }

    /** Lets the screens' refresh threads post, and runs what they posted. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            Thread.sleep(120);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void setPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }
}
