package de.renrator.utils;

import de.renrator.InternalDev;
import de.renrator.functions.subfunctions.ISO14443A_3000;
import de.renrator.functions.subfunctions.NTAG_3000;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.Transparent_3000;
import de.renrator.interfaces.CommunicationInterface;

/**
 * Holds the ISO 14443 Type A UID (Unique IDentifier) and the SAK (Select AcKnowledge) byte.<br><br>
 *
 * @see de.renrator.functions.subfunctions.ISO14443A_3000
 */
public class ISO14443A_UidSak 
{

  /** contains the UID of a tag */
  private final byte[] uid;

  /** the SAK byte for the tag. With this information the tag type can be determined. */
  private final byte sak;

  /**
   * creates a new <code>ISO14443A_UidSak</code> object and sets the UID and the SAK.<br>
   * @param _uid the UID of the tag
   * @param _sak the SAK byte for the tag type
   */
  public ISO14443A_UidSak(byte[] _uid, byte _sak) 
  {
    this.uid = _uid;
    this.sak = _sak;
  }

  /**
   * gets the UID.
   * @return the UID as byte array
   */
  public byte[] getUid() 
  {
    return this.uid;
  }

  /**
   * get the SAK byte.<br>
   *
   * @return the SAK byte
   */
  public byte getSak()
  {
    return this.sak;
  }

  /**
   * Indicates if further calls to the tag are needed to get the tag type.
   * In case the tag class can not be identified using the SAK byte, 
   * further calls ({@link NTAG_3000#NTAG_GetVersion(de.renrator.interfaces.CommunicationInterface)}, 
   * {@link ISO14443A_3000#readBlock(de.renrator.interfaces.CommunicationInterface, byte)} and so on) are needed to get the tag class.
   * 
   * @return the info if further calls to the tag are needed or not
   */
  public boolean getIsFurtherCommunicationNeededToGetTagType() 
  {
    return (sak & 0x3A) == 0; 
  }

  /**
   * get the tag type using only the SAK value.
   * This calls {@link #getTagType(CommunicationInterface)} with <code>null</code>, so no calls to the tag are made.
   * 
   * @return the tag type
   * @see #getTagType(CommunicationInterface)
   */
  public int getTagType() 
  {
    return this.getTagType(null);
  }

  /**
   * get the tag type using the SAK value and, if needed and <code>inf</code> is not <code>null</code>, further calls to the tag.
   * 
   * @param inf an <code>CommunicationInterface</code> object to call the hardware or <code>null</code>.
   * @return the tag type value.
   * @see ISO14443A_UidSak
   */
  public int getTagType(CommunicationInterface inf)
  {
    if ((this.sak & 0x02) != 0)
    {
      return 247;
    }
    else if ((this.sak & 0x08) != 0)    
    {        
      if((this.sak & 0x10) != 0) return 197;
      
      if (((this.sak & 0x01)) != 0)
      {
        return 198;
      }

      return 196;
    }
    else if ((this.sak & 0x10) != 0)
    {
      if ((this.sak & 0x01) != 0)
      {
        return 200;
      }
      else
      {
        return 199;
      }
    }   
    else if ((this.sak & 0x20) != 0) 
    {
        return 201;
    }
    else if(inf != null)
    {     
      try 
      {      	
        NTAG_VersionInfo versionInfo = NTAG_3000.NTAG_GetVersion(inf);

        //determine the tag type by product sub type and storage size
        switch(versionInfo.getProductSubType())
        {
          case 0x02:
            switch (versionInfo.getStorageSize()) 
            {            
                case 0x0F: //(15)
                    return 177;
                case 0x11: //(17)
                    return 178;
                case 0x13: //(19)
                    return 179;
                default:
            }          
            return 192;
          case 0x01:
            switch (versionInfo.getStorageSize()) 
            {
              case 0x0B: //(11)
                return 182;
              case 0x0E: //(14)
                return 183;
            }          
            return 192;
          case 0x04:
            switch (versionInfo.getStorageSize()) 
            {
              case 0x0F: //(15)
                return 184;
              case 0x13: //(19)
                return 185;
            }
            return 192;
          case 0x05:
          {                         
            switch (versionInfo.getStorageSize()) 
            {
              case 0x13: //(19)
                return 180;
              case 0x15: //(21)
                return 181;
            }
            return 192;
          }
          default:
            return 192;
        }                            
      }
      catch (Exception ne) 
      {
    	InternalDev.devLog(ne);
      }

      //the version could not be read: try a transparent command
      try
      {
        if (ISO14443A_3000.readUID(inf) != null) 
        {
          byte[] readData = Transparent_3000.execute(inf, (byte)0x02, (byte)0x02,
           (byte)0x02, (byte)0x02,
           (byte)0, (byte)10, null, new byte[]{});

          if ((readData != null) && (readData.length == 9) && (readData[0] == (byte)0xAF))
          {               
            //reset the reader and select the tag again
            try
            {
              Reader_3000.readReaderID(inf);

              Thread.sleep(50);
              ISO14443A_3000.readUID(inf);
            } 
            catch (Exception ex) 
            {
              InternalDev.devLog(ex);
            }            
            return 193;              
          }                             
        }
      } 
      catch (Exception ex)
      {
		InternalDev.devLog(ex);
      }
      
      try 
      {
        if(ISO14443A_3000.readBlock(inf, (byte)0x10) != null) 
        {
          return 176;
        }
      }
      catch (Exception ex)
      {
		InternalDev.devLog(ex);
      }
      
      try
      {
        //select the tag again
        ISO14443A_3000.readUID(inf);
      }
      catch (Exception ee)
      {
    	  InternalDev.devLog(ee);
      }
    }

    return 192;
  }
}
