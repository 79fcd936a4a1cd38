/*
 * Checks the state the app holds right after start-up and the connect and disconnect path over BLE
 * and the serial link. It also checks that a serial link to an unusable address ends without an
 * uncaught exception. Device lines arriving by either route must be decoded into RxData.
 */
package com.telmerel.kilo2400.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import rangefinder.Rangefinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LauncherTest extends Harness {
    @Test
    public void startSetsTheAppGoingAndEveryScreenStarts() throws Exception {
        assertNotNull(Global.mBluetoothLeService);
        // Null vendor and type filters return the whole bullet table, which holds six entries at
        // start.
        assertEquals(6, Database.getInstance().getAmmunitionByVendorType(null, null).size());
        GunProfile slot = new GunProfile();
        slot.InitGunProfile();
        // Set to 1 first, so the assertion passes only if reading the last stored slot writes 0
        // into it.
        slot.valid = 1;
        slot.JSONToProfile(Global.prefs.getString("profile" + (Global.MAX_PROFILES - 1), null));
        assertEquals(0, slot.valid);
        assertEquals("DISCONNECTED", ((TextView) home.findViewById(R.id.tv_connected)).getText().toString());

        assertEquals(HudActivity.class, open("HudActivity", HudActivity.class).getClass());
        open("Environment", Environment.class);
        open("TargetActivity", TargetActivity.class);
        open("ProfileListActivity", ProfileListActivity.class);
        // These screens need no launcher button or extras and are built directly; each must reach
        // resumed without throwing.
        Class<?>[] others = {ProfileEditorActivity.class, Calibration.class, CompassCal.class, QuickPrefsActivity.class,
                AmmoTypeSelectActivity.class};
        for (Class<?> type : others) Robolectric.buildActivity(type.asSubclass(Activity.class)).setup();
        // The bullet lists are started with type and vendor extras.
        Intent bullets = new Intent().putExtra("type", "Match").putExtra("vendor", "Sierra");
        Robolectric.buildActivity(AmmoVendorSelectActivity.class, bullets).setup();
        Robolectric.buildActivity(AmmoSelectActivity.class, bullets).setup();
    }

    @Test
    public void connectLinksBleAndSerialAndRecordsTheConnection() throws Exception {
        // No earlier connection is recorded on a fresh start; connecting then stores "1" under
        // PREVIOUS_DEVICE_CONNECTION.
        assertEquals(0, Global.previousDeviceConnection);
        connect();
        assertEquals(Rangefinder.NAME, Global.btName);
        assertNotNull(Global.characteristicTxBuf);
        assertEquals("1", Global.prefs.getString("PREVIOUS_DEVICE_CONNECTION", null));
        settle();
        assertEquals("CONNECTED", ((TextView) home.findViewById(R.id.tv_connected)).getText().toString());
        device.disconnect();
        settle();
        assertFalse(Global.btConnected);
        assertEquals("DISCONNECTED", ((TextView) home.findViewById(R.id.tv_connected)).getText().toString());
        // Connecting again stops the serial reader of the link before. The shadow socket's blocked read
        // wakes when its feeder closes, and the reader then ends only if its stream was closed.
        SigPoller first = Global.sigPoller;
        connect();
        shadowOf((BluetoothSocket) ReflectionHelpers.getField(first.connectedThread, "btSocket")).getInputStreamFeeder().close();
        first.connectedThread.join(2000);
        assertFalse(first.connectedThread.isAlive());
    }

    @Test
    public void aSerialLinkToNoDeviceEndsQuietly() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions escaping any thread are collected here instead of ending the run, and the old
        // handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            SigPoller poller = new SigPoller();
            poller.startSigPoller("not an address");
            poller.start();
            // start is called twice on the same poller, and neither call may end in an uncaught
            // exception.
            poller.start();
            ((Thread) ReflectionHelpers.getField(poller, "connThread")).join(2000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void deviceLinesAreDecodedFromBleAndSerial() throws Exception {
        connect();
        device.send(":A1,2710.5,0.505,175,0.308");
        // A BLE line is decoded by the time send returns, so no wait is needed.
        assertEquals(2710.5, RxData.mv, 0);
        // Both lines in one serial chunk, split at the newline, must be decoded.
        device.feedSerial(":A2,1.24,100,1.5,10\n:A3,70,29.9,50,38,2,Serial Gun");
        // The serial reader runs on its own thread, so the last field is polled for up to 20 x 50
        // ms.
        for (int i = 0; i < 20 && !RxData.curGunName.equals("Serial Gun"); i++) Thread.sleep(50);
        assertEquals(1.24, RxData.bl, 0);
        assertEquals("Serial Gun", RxData.curGunName);
    }
}
