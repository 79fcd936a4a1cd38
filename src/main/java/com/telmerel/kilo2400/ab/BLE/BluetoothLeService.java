/*
 * Bound service that holds the GATT link to the rangefinder. connect opens the link; once it is up
 * the services are discovered and handed to Global.displayGattServices, which picks the RX and TX
 * characteristics and marks the device connected. Notified bytes are joined into lines the way
 * SigPoller joins the serial stream (':' starts a line, CR or LF ends it), and each line goes to
 * RxData.parseRxData. serial_send_msg writes a command to the TX characteristic in
 * Global.BLE_PACKET_SIZE pieces, one write at a time and in order.
 */
package com.telmerel.kilo2400.ab.BLE;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.telmerel.kilo2400.ab.Global;
import com.telmerel.kilo2400.ab.RxData;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BluetoothLeService extends Service
{
    private final IBinder mBinder = new LocalBinder();
    private final Semaphore mWriteDone = new Semaphore(0);
    private BluetoothGatt mBluetoothGatt;
    private String mLine = "";

    public class LocalBinder extends Binder
    {
        public BluetoothLeService getService()
        {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) Global.btConnected = false;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS) Global.displayGattServices(getSupportedGattServices());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            mWriteDone.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            for (byte b : characteristic.getValue())
            {
                char ch = (char) b;
                if (ch == '\r' || ch == '\n')
                {
                    if (!mLine.isEmpty()) RxData.parseRxData(mLine);
                    mLine = "";
                }
                else if (ch == ':') mLine = ":";
                else mLine = mLine + ch;
            }
        }
    };

    public void connect(String address)
    {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothGatt = manager.getAdapter().getRemoteDevice(address).connectGatt(this, false, mGattCallback);
    }

    public List<BluetoothGattService> getSupportedGattServices()
    {
        return mBluetoothGatt.getServices();
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // The device only notifies once its client configuration descriptor says so.
        BluetoothGattDescriptor config = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (config != null)
        {
            config.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(config);
        }
    }

    /**
     * Each packet waits for the write callback of the one before it, since a GATT link takes one
     * write at a time.
     */
    public void serial_send_msg(byte[] msg)
    {
        for (int i = 0; i < msg.length; i += Global.BLE_PACKET_SIZE)
        {
            Global.characteristicTxBuf.setValue(Arrays.copyOfRange(msg, i, Math.min(msg.length, i + Global.BLE_PACKET_SIZE)));
            if (mBluetoothGatt.writeCharacteristic(Global.characteristicTxBuf))
            {
                try
                {
                    mWriteDone.tryAcquire(1, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }
}
