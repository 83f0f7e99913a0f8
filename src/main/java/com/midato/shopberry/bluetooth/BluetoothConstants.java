/*
 * Holds the RFCOMM service UUID that the client and server both use.
 */
package com.midato.shopberry.bluetooth;

import java.util.UUID;

public interface BluetoothConstants {
    UUID SPP_UUID = UUID.fromString("aa99d0d1-afac-22eb-2d41-0800250a9b44");
}
