/*
 * Names of the rangefinder's GATT service and characteristics. The device notifies its replies on
 * CHAR_RX_BUF and takes the app's commands, written in packets, on CHAR_TX_BUF.
 */
package com.telmerel.kilo2400.ab.BLE;

import java.util.HashMap;
import java.util.UUID;

public class GattAttributes
{
    public static final String SERVICE_SERIAL = "87ca3263-d49c-47fa-a0f4-48d8f235f9b0";
    public static final String CHAR_RX_BUF = "87ca3264-d49c-47fa-a0f4-48d8f235f9b0";
    public static final String CHAR_TX_BUF = "87ca3265-d49c-47fa-a0f4-48d8f235f9b0";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    public static final UUID UUID_CHAR_TX_BUF = UUID.fromString(CHAR_TX_BUF);

    private static final HashMap<String, String> attributes = new HashMap<String, String>();

    static
    {
        attributes.put(SERVICE_SERIAL, "Serial Service");
        attributes.put(CHAR_RX_BUF, "RX Buffer");
        attributes.put(CHAR_TX_BUF, "TX Buffer");
    }

    public static String lookup(String uuid, String defaultName)
    {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
