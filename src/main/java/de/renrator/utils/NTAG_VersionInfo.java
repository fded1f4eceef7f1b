/*
 * Holds the version fields of an NTAG tag, which the constructor copies once from the raw Get
 * Version response and the getters expose unchanged.
 */
package de.renrator.utils;

/**
 * Struct that contains various information about the connected NFC NTAG Tag
 */
public class NTAG_VersionInfo
{
    /**
     * Fields are kept as signed Java bytes, so values of 0x80 and above read as negative.
     */
    private final byte vendorID;
    private final byte productType;
    private final byte productSubType;
    private final byte productVersionMajor;
    private final byte productVersionMinor;
    private final byte storageSize;
    private final byte protType;

    /**
     * CTor
     * @param _rawGetVersionData Response of the Get Version command
     */
    public NTAG_VersionInfo( byte[] _rawGetVersionData)
    {
        // Byte 0 of the response is skipped, and bytes 1 to 7 fill the seven fields in order. The
        // array therefore needs at least 8 bytes, or an ArrayIndexOutOfBoundsException is thrown.
        this.vendorID = _rawGetVersionData[1];
        this.productType = _rawGetVersionData[2];
        this.productSubType = _rawGetVersionData[3];
        this.productVersionMajor = _rawGetVersionData[4];
        this.productVersionMinor = _rawGetVersionData[5];
        this.storageSize = _rawGetVersionData[6];
        this.protType = _rawGetVersionData[7];
    }

    public byte getVendorID() {
        return vendorID;
    }

    public byte getProductType() {
        return productType;
    }

    public byte getProductSubType() {
        return productSubType;
    }

    public byte getProductVersionMajor() {
        return productVersionMajor;
    }

    public byte getProductVersionMinor() {
        return productVersionMinor;
    }

    public byte getStorageSize() {
        return storageSize;
    }

    public byte getProtType() {
        return protType;
    }
}
