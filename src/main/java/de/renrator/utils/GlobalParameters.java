package de.renrator.utils;

/**
 * global values.
 */
public class GlobalParameters 
{
	/**
	 * the interface type.<br><br>
	 * 
	 * <b>Value:</b>   <code>1356</code>
	 */
	public static int mInterfaceType = 1356;
	
	/**
	 * the protocol type.<br><br>
     * 
     * <b>Default:</b> <code>3</code><br>	 
	 */
	public static int mProtocolType = ProtocolTypeEnum.Protocol_3000;
	
	/**
	 * default page number.<br><br>
	 *
	 * <b>Default:</b> <code>3</code><br>	 
	 */
	public static int mPage = 3;
	
	/**
	 * default system mask.<br><br>
	 * 
	 * <b>Default:</b> <code>3567</code><br>
	 */
	public static long mSystemMask = 3567;    

	/**
     * 
     * the baudrate.<br><br>
     * 
     * <b>Default:</b> <code>57600</code>
     */
    public static int mBaudrate = 57600;
    
    /**
     * the port name.<br><br>
     * 
     * <b>Default:</b> empty string
     */
    public static String mPortName = "";
    
    /**
     * 
     * the tag type.<br><br>
     * 
     * <b>Default:</b> <code>0</code><br>
     */
    public static int mTagType;
    
    /**
     * 
     * indicates if the MyD custom mode is used.<br><br>
     * 
     * <b>Default:</b> <code>false</code><br>
     */
    public static boolean mMyD_CustomMode;
    
	/**
	 * 
     * the Bluetooth socket type.<br><br>
     * 
     * <b>Default:</b> <code>AUTO</code><br>
	 */
	public static BtSocketTypesEnum mBtSocketType = BtSocketTypesEnum.AUTO;

	/**
	 * Automatically sort or do <b>NOT</b> sort the UHF tag scan by RSSI.<br><br>
	 * 
	 * <b>Default:</b> <code>false</code><br>
	 */
	public static boolean mAutoSortUhfScanUsingRSSI = false;
	
	/**
	 * 
     * the timeout used for the <code>_timeout</code> in the various <i>Functions</i>.<br><br>
     * 
     * <b>Default:</b> <code>500</code>
     */
	public static int mFunctionsTimeout = 500;
	
	/**
	 * 
     * the retries used for connecting to a Bluetooth device.<br><br>
     *    
     * <b>Default:</b> <code>3</code>
	 */
	public static int mBtConnectRetries = 3;
}
