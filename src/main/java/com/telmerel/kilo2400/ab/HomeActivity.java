/*
 * Launcher screen. It sets the app going: the settings, the ammunition database, the current
 * profile and the stored profile slots, and the Bluetooth service. CONNECT lists the bonded
 * devices and links the chosen rangefinder over BLE and over the serial port; the other buttons
 * open the HUD, Environment, Target and Profiles screens. Its refresh thread shows the link state
 * and runs the profile sync that the Profiles screen asks for with Global.send_profiles.
 */
package com.telmerel.kilo2400.ab;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.telmerel.kilo2400.ab.BLE.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity
{
    static Activity thisActivity;
    public static TextView tv_device_name;
    public static TextView tv_connected;

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Global.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName name)
        {
            Global.mBluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        thisActivity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        tv_device_name = findViewById(R.id.tv_device_name);
        tv_connected = findViewById(R.id.tv_connected);

        // The settings screen writes the default shared preferences, so every part reads those.
        Global.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Preferences.loadSettings();
        Global.previousDeviceConnection = Integer.parseInt(Global.prefs.getString("PREVIOUS_DEVICE_CONNECTION", "0"));
        Database.initialize(this);
        Global.curProfile = new GunProfile();
        Global.curProfile.InitGunProfile();

        // Every reader parses each "profileN" slot, so a slot never written gets an empty profile
        // with valid 0.
        GunProfile empty = new GunProfile();
        empty.InitGunProfile();
        String emptyJson = empty.ProfileToJson();
        SharedPreferences.Editor editor = Global.prefs.edit();
        for (int i = 0; i < Global.MAX_PROFILES; i++)
        {
            if (!Global.prefs.contains("profile" + i)) editor.putString("profile" + i, emptyJson);
        }
        editor.apply();

        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                Global.INITIAL_PERMISSIONS_REQUEST);
    }

    @Override
    public void onResume()
    {
        Global.ActivityNumber = Global.HOME_ACTIVITY;
        if (!Global.refreshHom)
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    if (Global.refreshHom) return;
                    Global.refreshHom = true;
                    while (true)
                    {
                        // Runs here, off the UI thread, because it waits for the device's acks.
                        if (Global.send_profiles) Utilities.sync_profiles();
                        refreshDisplay();
                        Global.sleep(100);
                    }
                }
            }).start();
        }
        super.onResume();
    }

    /**
     * CONNECT: lists the bonded devices by name; the one picked is linked over BLE and over the
     * serial port.
     */
    public void connect(View view)
    {
        final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        CharSequence[] names = new CharSequence[devices.size()];
        for (int i = 0; i < names.length; i++) names[i] = devices.get(i).getName();

        new AlertDialog.Builder(this).setTitle("Select the rangefinder").setItems(names, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Global.btAddress = devices.get(which).getAddress();
                Global.btName = devices.get(which).getName();
                Global.mBluetoothLeService.connect(Global.btAddress);
                if (Global.sigPoller != null) Global.sigPoller.stop();
                Global.sigPoller = new SigPoller();
                Global.sigPoller.startSigPoller(Global.btAddress);
                Global.sigPoller.start();
            }
        }).show();
    }

    /**
     * The other buttons carry the name of the screen they open in their tag.
     */
    public void open(View view)
    {
        startActivity(new Intent().setClassName(this, getPackageName() + "." + view.getTag()));
    }

    public static void refreshDisplay()
    {
        Utilities.UIHandler.post(new Runnable()
        {
            public void run()
            {
                if (thisActivity == null || Global.ActivityNumber != Global.HOME_ACTIVITY) return;
                tv_device_name.setText(Global.btName);
                tv_connected.setText(Global.btConnected ? "CONNECTED" : "DISCONNECTED");
            }
        });
    }
}
