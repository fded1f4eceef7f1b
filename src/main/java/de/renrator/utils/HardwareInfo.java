package de.renrator.utils;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;

/**
 * hardware informations with device type, hardware info, firmware version and ASICs<br><br> 
 *
 */
public class HardwareInfo 
{
  private final byte[] rawData;
  private final byte[] deviceTypeBytes;
  private final byte hwInfoMajor;
  private final byte hwInfoMinor;
  private final byte fwMajor;
  private final byte fwMinor;
  private final byte fwBuild;
  private final byte supportedProtocolMask;
  private ASICInfo[] asicInfos;
    
  /**
   * constructor.<br>
   * 
   * @param _rawData The raw data from the reader, which is split into its parts.  
   * @throws MssException if the reader provides not enough data
   */
  public HardwareInfo(byte[] _rawData) throws MssException 
  {
    if(_rawData.length < 9)
    {
      throw new CommunicationException();
    }

    this.rawData = _rawData;

    //get the device type
    this.deviceTypeBytes = new byte[2];
    this.deviceTypeBytes[0] = _rawData[0x00];
    this.deviceTypeBytes[1] = _rawData[0x01];

    //get the hardware info
    this.hwInfoMajor = _rawData[0x02];
    this.hwInfoMinor = _rawData[0x03];

    //get the firmware version
    this.fwMajor = _rawData[0x04];
    this.fwMinor = _rawData[0x05];
    this.fwBuild = _rawData[0x06];   
    
    //get the supported protocol mask
    this.supportedProtocolMask = _rawData[0x07];
    
    //get the ASIC infos: how many ASIC info fields does the device support?
    byte ASIC_Count = _rawData[0x08];

    if (ASIC_Count > 0) 
    {
      this.asicInfos = new ASICInfo[ASIC_Count];

      //each ASIC info is a length byte followed by the data
      int asicInfoOff = 0x09;
      for (int asicCounter = 0; asicCounter < this.asicInfos.length; asicCounter++) 
      {
      	int asicInfoLenByte = _rawData[asicInfoOff];
        byte[] byteArray = new byte[asicInfoLenByte];

        for (int i = 0; i < byteArray.length; i++) byteArray[i] = _rawData[asicInfoOff + 0x01 + i];
        this.asicInfos[asicCounter] = new ASICInfo(byteArray);
        
        asicInfoOff = asicInfoOff + asicInfoLenByte + 1;
      }
    }    
  }
  
  /**
   * gets the device type string.<br>
   * 
   * @return the device type string (major and minor seperated with a dot, e.g. 15.A2).
   */
  public String getDeviceType() 
  {    
    String result = "" + Integer.toString(256 + (deviceTypeBytes[0x00] & 0xFF), 16).substring(1).toUpperCase();
    result += "." + Integer.toString(256 + (deviceTypeBytes[0x01] & 0xFF), 16).substring(1).toUpperCase();

    return result;
  }

  /**
   * gets the hardware information string.<br>
   * 
   * @return the hardware info string (major and minor seperated with a dot, e.g. 0A.FF)
   */
  public String getHwInfo() 
  {    
    String result = "" + Integer.toString(256 + (hwInfoMajor & 0xFF), 16).substring(1).toUpperCase();
    result += "." + Integer.toString(256 + (hwInfoMinor & 0xFF), 16).substring(1).toUpperCase();

    return result;
  }

  /**
   * gets the firmware version info string.<br>
   * 
   * @return the firmware version info string (major, minor and build seperated with a dot, e.g. 01.0A.00).
   */
  public String getFwInfo() 
  {
    String fw = "" + Integer.toString(256 + (fwMajor & 0xFF), 16).substring(1).toUpperCase();
    fw += "." + Integer.toString(256 + (fwMinor & 0xFF), 16).substring(1).toUpperCase();
    fw += "." + Integer.toString(256 + (fwBuild & 0xFF), 16).substring(1).toUpperCase();

    return fw;
  }
  
  /**
   * get the HW infos as byte array.<br>
   * 
   * @return the raw bytes that were passed to the constructor.
   */
  public byte[] getBytes()
  {
	  return this.rawData;
  }
  
  /**
   * get the HW infos as hex string.<br>
   * 
   * @return the raw bytes as hex string.
   */
  public String toHexString()
  {
	  return HelperFunctions.bytesToHexStr(rawData);
  }

  /**
   * get the HW infos as readable string.<br>
   * 
   * @return the device type, HW info, FW info, supported protocols and ASICs as string.
   */
  @Override
  public String toString()
  {
    String data = "Device Type: " + this.getDeviceType() + "\n";
    data += "HW Info: " + this.getHwInfo() + "\n";
    data += "FW Info: " + this.getFwInfo() + "\n";
    data += "Supported Protocol(s):\n";
    if((this.supportedProtocolMask & 1) != 0) data += "   Protocol 2000\n";
    if((this.supportedProtocolMask & 2) != 0) data += "   Protocol 3000\n";
    if((this.supportedProtocolMask & 4) != 0) data += "   Protocol 4.1\n";
    data += "ASIC(s):\n";
    StringBuilder final_data = new StringBuilder(data);
    
    //no ASIC infos are set when the device reports none
    if (asicInfos != null)
    {
      for(ASICInfo ai : asicInfos) final_data.append(ai.toString()).append("\n");
    }

    return final_data.toString();
  }
}
