package com.ralnera.lockmanager;

public class SampleGattAttributes {
    // Client Characteristic Configuration descriptor: writing it switches notifications on.
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
