package de.renrator.utils;

/**
 * The LEGIC values 0x1002 and 0x3002 differ only above the low byte.
 */
public class ProtocolTypeEnum {

    /**
     * Compatibility mode to the 3000 family protocol
     */
    public static final int Protocol_3000 = 3;
    /**
     * Protocol v4
     */
    public static final int Protocol_v4 = 4;
    /**
     * Protocol for LEGIC
     */
    public static final int Protocol_LEGIC = 0x1002;
    /**
     * Protocol for LEGIC OS50 Tag
     */
    public static final int Protocol_LEGICOS50 = 0x3002;

}
