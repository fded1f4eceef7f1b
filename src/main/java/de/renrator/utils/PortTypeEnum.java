package de.renrator.utils;

/**
 * Plain int constants, so switch case labels can use them. Keep them compile-time constants.
 */
public class PortTypeEnum
{

    /**
     * USB
     */
    public static final int USB = 4;

    /**
     * BT SPP Classic
     */
    public static final int Bluetooth = 2;

    /**
     * BLE Communication
     */
    public static final int BluetoothLE = 5;

}
