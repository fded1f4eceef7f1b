package de.renrator.utils;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;

/**
 * Information about the connected reader hardware and firmware version
 */
public class ReaderIDInfo
{

    private final byte[] rawBytes;

    private HardwareInfo hardwareInfo = null;

    private int          readerID;

    private final byte   hwMajor;

    private final byte   hwMinor;

    private final byte   fwMajor;

    private final byte   fwMinor;

    private final byte   typeFlags;

    /**
     * CTor
     *
     * @param _palData the raw data array returned from an READERID command
     * @throws MssException if the response data is shorter than 8 bytes
     */
    public ReaderIDInfo( byte[] _palData ) throws MssException
    {
        // The length is checked before any indexing because bytes 3 to 7 are read directly.
        // Shorter data throws CommunicationException.
        if( _palData.length < 8 )
        {
            throw new CommunicationException();
        }

        // The array is kept without copying, and getBytes returns this same array.
        this.rawBytes = _palData;

        this.readerID = 0;

        this.hwMajor = this.rawBytes[3];
        this.hwMinor = this.rawBytes[4];
        this.fwMajor = this.rawBytes[5];
        this.fwMinor = this.rawBytes[6];
        this.typeFlags = this.rawBytes[7];

        // Only when the top two bits of typeFlags are binary 10 (0x80 to 0xBF) is the ID three
        // bytes long; all other patterns give two bytes.
        boolean has3ByteID = ( this.typeFlags & 0xC0 ) == 0x80;

        if( has3ByteID )
        {
            // Little-endian, with each byte masked to avoid sign extension. For example, 0x34,
            // 0x12, 0x01 gives 0x011234 = 70196.
            this.readerID = (this.rawBytes[0] & 0xFF) + ((this.rawBytes[1] & 0xFF) << 8) + ((this.rawBytes[2] & 0xFF) << 16);
        }
        else
        {
            this.readerID = (this.rawBytes[0] & 0xFF) + ((this.rawBytes[1] & 0xFF) << 8);
        }
        
    }

    /**
     * Passing null makes getFwInfo fall back to bytes 5 and 6.
     */
    public void setHwInfo( HardwareInfo _hwInfo )
    {
        this.hardwareInfo = _hwInfo;
    }

    /**
     * @return the readerID
     */
    public int getReaderID()
    {
        return this.readerID;
    }

    /**
     * @return the hardware info (board revision)
     */
    public String getHwInfo()
    {
        String hw = "";

        // Adding 0x100 and dropping the first character pads to two uppercase hex digits: 0x05
        // becomes "105", then "05", giving for example "05.0A".
        hw += Integer.toString( ( this.hwMajor & 0xFF ) + 0x100, 16 ).substring( 1 ).toUpperCase();
        hw += "." + Integer.toString( ( this.hwMinor & 0xFF ) + 0x100, 16 ).substring( 1 ).toUpperCase();

        return hw;
    }

    /**
     * @return the firmware info (firmware revision)
     */
    public String getFwInfo()
    {
        // A set HardwareInfo takes precedence over the firmware bytes from the response.
        if( this.hardwareInfo != null )
        {
            return this.hardwareInfo.getFwInfo();
        }

        String fw = "";

        fw += Integer.toString( ( this.fwMajor & 0xFF ) + 0x100, 16 ).substring( 1 ).toUpperCase();
        fw += "." + Integer.toString( ( this.fwMinor & 0xFF ) + 0x100, 16 ).substring( 1 ).toUpperCase();

        return fw;
    }

    /**
     * Returns the raw data that was received from the reader
     *
     * @return the raw data that was received from the reader
     */
    public byte[] getBytes()
    {
        return this.rawBytes;
    }

    /**
     * Returns additional information about the reader hardware
     *
     * @return additional information on the reader hardware, or null if not set
     */
    public HardwareInfo getHwInformation()
    {
        return this.hardwareInfo;
    }

    /**
     * Returns the raw data that has been stored in this class as hex string
     *
     * @return the raw data as hex string
     */
    public String toHexString()
    {
        return HelperFunctions.bytesToHexStr( this.rawBytes );
    }

    @Override
    public String toString()
    {
        String txt = "";

        txt += "ReaderID: " + this.readerID + "\n";
        txt += "HW Info: " + getHwInfo() + "\n";

        txt += "FW Info: " + getFwInfo();

        return txt;
    }

}
