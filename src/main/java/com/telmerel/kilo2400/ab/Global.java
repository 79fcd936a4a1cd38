/*
 * Holds app-wide state in static fields shared by the app's screens: request codes, screen and
 * sight-unit numbers, the current profile, preferences, the BLE service with its RX/TX
 * characteristics, and status flags. saveProfiletoDB stores curProfile as JSON in one of
 * MAX_PROFILES preference slots keyed profile0, profile1 and so on. It either replaces the slot
 * whose name matches or fills the first empty one. displayGattServices scans discovered GATT
 * services, turns on RX notifications and records the TX characteristic. These methods read prefs,
 * curProfile and mBluetoothLeService, so those must be assigned before either is called.
 */
package com.telmerel.kilo2400.ab;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.SharedPreferences;
import android.util.Log;

import com.telmerel.kilo2400.ab.BLE.BluetoothLeService;
import com.telmerel.kilo2400.ab.BLE.GattAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Global extends Activity
{
    private static final String TAG = "Global";

    public static final int REQUEST_ENABLE_BT = 1;
    public static final int REQUEST_PAIRED_DEVICE = 2;
    public static final int INITIAL_PERMISSIONS_REQUEST = 1337;

    /**
     * Holds one of the *_ACTIVITY numbers below; its start value 0 equals HOME_ACTIVITY.
     */
    public static int ActivityNumber = 0;
    public static int HUD_ACTIVITY = 1;
    public static int PROFILE_EDITOR_ACTIVITY = 2;
    public static int PROFILE_LIST_ACTIVITY = 3;
    public static int ENVIRONMENT_ACTIVITY = 4;
    public static int TARGET_ACTIVITY = 5;
    public static int DEVICE_SELECT_ACTIVITY = 6;
    public static int CALIBRATE_ACTIVITY = 7;
    public static int COMPASS_CALIBRATE_ACTIVITY = 8;
    public static int HOME_ACTIVITY = 0;

    /* Sight adjustment units */
    public static int INCHES = 0;
    public static int MILS = 1;
    public static int TMOA = 2;
    public static int SMOA = 3;
    public static int CLICKS = 4;

    /**
     * Must be non-null before saveProfiletoDB, which sets its valid field to 1 and, when it fills
     * an empty slot, its checked field to 0.
     */
    public static GunProfile curProfile;
    public static GunProfile selProfile;
    public static SharedPreferences prefs;
    public static BluetoothLeService mBluetoothLeService;
   
    public static String btName;               /* BT device name */
    public static String curGunName;
    public static String btAddress;            /* BT device address */

    public static BluetoothGattCharacteristic characteristicTxBuf;
    public static BluetoothGattCharacteristic characteristicRxBuf;
    /**
     * Target slot for saveProfiletoDB: -1 means fill the first empty slot, any other value
     * overwrites that slot. The method sets it on a name match but never sets it back to -1, so an
     * index left by an earlier call still applies.
     */
    public static int saveProfileNumber = -1;
    public static boolean sync_failed = false;
    public static SigPoller sigPoller;

    public static boolean send_profiles = false;
    public static boolean send_heartbeat = true;
    public static int ammoID = 0;
    public static int ammoSelected = 0;
    public static int kUpdate = 0;
    public static boolean app_paused;
    public static boolean connectThreadRunning = false;
    public static boolean btConnected = false;


    public static boolean refreshHud;
    public static boolean refreshGun;
    public static boolean refreshHom;
    public static boolean refreshCal;
    public static boolean refreshCom;
    public static boolean refreshTgt;
    public static boolean refreshEnv;
    public static int heart_beat = 0;
    public static int heart_beats_sent = 0;

	private static final String LIST_NAME = "NAME";
    private static final String LIST_UUID = "UUID";
    private static int ble_char_set = 0;

    public static final int BLE_PACKET_SIZE = 20;

    /**
     * Number of preference slots scanned, so keys run from profile0 to profile24.
     */
    public static int MAX_PROFILES = 25;

    public static int previousDeviceConnection;



    public static void resetHeartBeatCounter() {
        heart_beats_sent = 0;
    }

    /**
     * Returns false only when no slot was chosen and none of the slots reads as empty (valid 0).
     * The write uses apply, so the in-memory preferences change at once and the disk write happens
     * in the background.
     */
    public static boolean saveProfiletoDB()
    {
        boolean ret = false;
        SharedPreferences.Editor editor = prefs.edit();
        // A local profile, separate from the static selProfile, used only to read stored slots;
        // InitGunProfile allocates the arrays JSONToProfile fills.
        GunProfile selProfile  = new GunProfile();
        String selectedString = "";
        selProfile.InitGunProfile();

        // A missing key reads as the append choice; any other stored string makes the loop below
        // look for a slot whose pro equals curProfile.pro.
        selectedString = prefs.getString("download_profiles","Append to Profile List");
        if(!selectedString.equals( "Append to Profile List"))
        {
            for( int i=0; i<MAX_PROFILES; i++ ) {
                selectedString = prefs.getString("profile" + i, null);
                // A missing slot returns null, which JSONToProfile reads as an empty slot. A string
                // that does not parse is caught inside JSONToProfile, leaving selProfile with the
                // fields of the previous pass, so the name and valid checks then test stale data.
                selProfile.JSONToProfile(selectedString);
                // The match is exact and case-sensitive. Until a slot parses, selProfile.pro still
                // holds the name InitGunProfile set, so a curProfile with that same name matches
                // the first null slot.
                if(selProfile.pro.equals(curProfile.pro)){
                    saveProfileNumber = i;
                    break;
                }
            }
        }
        // Append path: the first slot whose valid is 0, including an unset slot, gets the profile,
        // with checked set to 0 before the JSON is built.
        if(saveProfileNumber == -1) {
            for( int i=0; i<MAX_PROFILES; i++ ) {
                selectedString = prefs.getString("profile" + i, null);
                selProfile.JSONToProfile(selectedString);
                if(selProfile.valid == 0){
                    curProfile.valid = 1;
                    curProfile.checked = 0;
                    selectedString = curProfile.ProfileToJson();
                    editor.putString("profile"+i, selectedString);
                    editor.apply();
                    ret = true;
                    break;
                }
            }
        }
        else{
            // Replacing a slot keeps curProfile.checked unchanged; only valid is forced to 1, so
            // later scans treat the slot as taken.
            curProfile.valid = 1;
            selectedString = curProfile.ProfileToJson();
            editor.putString("profile"+saveProfileNumber, selectedString);
            editor.apply();
            ret = true;
        }

        return ret;
    }

    /* Iterates through the supported GATT Services/Characteristics and
    * sets up the RX/TX buffer characteristics when they are found.
    */
    public static void displayGattServices(List<BluetoothGattService> gattServices)
    {
        if (gattServices  == null) return;

        String uuid = null;
        String unknownServiceString = "Unknown Service";
        String unknownCharaString = "Unknown Characteristic";
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList <ArrayList<HashMap<String, String>>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices)
        {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, GattAttributes.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charasTemp = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
            {
                charasTemp.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, GattAttributes.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                // The test asks the whole service for the RX characteristic, not the one in hand,
                // so its answer is the same for every characteristic of that service. On success
                // TX is looked up in the same service, btConnected is set, and the break moves on
                // to the next service.
                if ((characteristicRxBuf = gattService.getCharacteristic(UUID.fromString(GattAttributes.CHAR_RX_BUF))) != null)
                {
                    Log.d("BLE", "** Characteristic RxBuf: "+characteristicRxBuf.getUuid());

                    mBluetoothLeService.setCharacteristicNotification(characteristicRxBuf, true);

                    characteristicTxBuf = gattService.getCharacteristic(GattAttributes.UUID_CHAR_TX_BUF);
                    Log.d("BLE", "** Characteristic TxBuf: "+characteristicTxBuf.getUuid());
                    Global.ble_char_set = 1;
                    Global.btConnected = true;
                    break;
                }

            }
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * An interrupt or any other exception ends the wait early and is only logged; because
     * Thread.sleep clears the interrupted status when it throws, callers cannot see the interrupt.
     */
    public static void sleep(long duration)
    {
        try {
            Thread.sleep(duration);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e));
        }
    }
}
