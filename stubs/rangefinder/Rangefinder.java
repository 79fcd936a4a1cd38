/*
 * Stand-in for the rangefinder, for runs under Robolectric only (it is built into the test class
 * path). It is not the device and computes nothing: every line it sends comes from whoever runs
 * it. Under Robolectric's Bluetooth shadows it is a bonded device that answers a GATT connection
 * with a service holding the RX and TX characteristics of GattAttributes. It joins the packets the
 * app writes into commands (CR ends one), records them, and answers each with ":AK" (":AS" with
 * ":AS,OK") unless told to stay silent. send() passes a line to the app as notifications of at
 * most 20 bytes; feedSerial() writes it to the app's serial (RFCOMM) socket; disconnect() drops the
 * BLE link. bond() also binds the app's BluetoothLeService, which Robolectric does not create by
 * itself.
 */
package rangefinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import com.telmerel.kilo2400.ab.BLE.BluetoothLeService;
import com.telmerel.kilo2400.ab.BLE.GattAttributes;
import com.telmerel.kilo2400.ab.Global;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class Rangefinder {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "Rangefinder stand-in";

    /** Every command received, without its CR. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** When false, commands are recorded but not acknowledged. */
    public volatile boolean answering = true;

    private final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.CHAR_RX_BUF),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private String command = "";

    public static Rangefinder bond() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(device)));
        shadowOf(device).setName(NAME);
        Rangefinder standIn = new Rangefinder();
        shadowOf(device).setGattConnectionInterceptor(standIn::accept);
        return standIn;
    }

    /** Answers a new GATT connection: offers the service, then reports the link up. */
    private void accept(BluetoothGatt connection) {
        gatt = connection;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattAttributes.SERVICE_SERIAL),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(rx);
        service.addCharacteristic(new BluetoothGattCharacteristic(GattAttributes.UUID_CHAR_TX_BUF,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                receive(c.getValue());
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(ADDRESS));
    }

    private synchronized void receive(byte[] packet) {
        for (byte b : packet) {
            if (b != '\r') {
                command += (char) b;
                continue;
            }
            String done = command;
            command = "";
            commands.add(done);
            if (answering) send(done.startsWith(":AS") ? ":AS,OK" : ":AK");
        }
    }

    /** Drops the BLE link. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    /** Notifies a line to the app over BLE, CR appended, in pieces of at most 20 bytes. */
    public synchronized void send(String line) {
        byte[] bytes = (line + "\r").getBytes();
        for (int i = 0; i < bytes.length; i += 20) {
            rx.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            app.onCharacteristicChanged(gatt, rx);
        }
    }

    /** Writes a line, CR appended, to the serial socket that the app's SigPoller reads. */
    public void feedSerial(String line) throws IOException {
        BluetoothSocket socket = ReflectionHelpers.getField(Global.sigPoller.connectedThread, "btSocket");
        shadowOf(socket).getInputStreamFeeder().write((line + "\r").getBytes());
    }
}
