/*
 * Reads an RFF file, which is XML, into hardware and firmware version bytes, a description, an MD5
 * hash and base64 firmware text, and rejects the file at construction unless the decoded
 * firmware's MD5 digest matches the stored hash. Each constructor runs parseStream, which builds
 * the DOM and hands it to readDocument to fill the fields, then checkMd5, which decodes the
 * firmware through decodeFirmware. The fields are written only on that construction path, and the
 * firmware is decoded again on each use rather than cached. getFwBytes and checkCompatibilityWith
 * then branch on the same hwConfig and hwIndex values: the first to size the firmware image, the
 * second to read a boot version block from it and match it against the hardware type.
 */
package de.renrator.utils;

import android.util.Base64;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Manages RFF Files (parses contents, handles firmware, and provides conditional data).
 */
public class FwUpdateInfo
{
    /**
     * In the .RFF file, this is the valid hash value for the decoded firmware
     */
    private String md5;
    /**
     * In the .RFF file, this is the type of device for which this firmware is intended
     */
    private byte hwConfig;
    /**
     * In the .RFF file, this is the subtype of device for which this firmware is intended
     */
    private byte hwIndex;
    /**
     * In the .RFF file, this is the first part of the firmware version number
     */
    private byte fwConfig;
    /**
     * In the .RFF file, this is the second part of the firmware version number
     */
    private byte fwIndex;
    /**
     * In the .RFF file, this is the build part of the firmware version number
     */
    private byte fwBuild;
    /**
     * In the .RFF file, this is a description of the update
     */
    private String description;
    /**
     * In the .RFF file, this is the base64-encoded firmware data
     */
    private String fwData;


    /**
     * @param rffFileContent .RFF file bytes
     *
     * @exception MssException Not a valid .RFF file
     */
    public FwUpdateInfo(byte[] rffFileContent) throws MssException
    {
        // Every failure inside this block is caught and rethrown as an MssException with the same
        // message, including the MD5 mismatch thrown below. Malformed XML, a missing tag
        // (NullPointerException), an unparsable number and bad base64 therefore all look alike to
        // the caller.
        try
        {
            parseStream(new ByteArrayInputStream(rffFileContent));
            // Must run after parsing, because it reads md5 and fwData, which readDocument sets.
            if(!checkMd5()) { throw new MssException("MD5 check failed"); }
        }
        catch (Exception ex)
        { throw new MssException("Exception decoding RFF contents"); }
    }

    /**
     * @param rffFileStream .RFF file stream
     *
     * @exception MssException Not a valid .RFF file
     */
    public FwUpdateInfo(InputStream rffFileStream) throws MssException
    {
        // Behaves like the byte-array constructor, with the same wrapping of every failure into
        // one MssException message.
        try
        {
            // parseStream closes the given stream whether it succeeds or fails, so the caller
            // cannot reuse it afterwards.
            parseStream(rffFileStream);
            if(!checkMd5()) { throw new MssException("MD5 check failed"); }
        }
        catch (Exception ex)
        { throw new MssException("Exception decoding RFF contents"); }
    }


    /**
     * Closes the stream on every exit, parses it as XML and fills the fields from the resulting
     * document. Parser errors propagate to the constructor.
     */
    private void parseStream(InputStream rffFileContent) throws IOException, SAXException, ParserConfigurationException
    {   
        // Try-with-resources on an existing effectively final variable closes the stream even when
        // parsing throws.
        try (rffFileContent)
        {
            DocumentBuilderFactory xmlFactory = DocumentBuilderFactory.newInstance();
            try
            {
                //Do not resolve external entities
                xmlFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                // Set only if the first feature was accepted, since a rejection of the first jumps
                // straight to the catch and skips this line.
                xmlFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException ex)
            { /* Feature not supported by this parser, keep its defaults */ }
            // Built after the features are set so that the builder uses them.
            DocumentBuilder xmlBuilder = xmlFactory.newDocumentBuilder();

            // Reads the whole stream. Input that is not well-formed XML throws SAXException here.
            Document xmlDoc = xmlBuilder.parse(rffFileContent);
            // Merges adjacent text nodes and drops empty ones before any values are read.
            xmlDoc.getDocumentElement().normalize();
            readDocument(xmlDoc);
        }
    }
    
    /**
     * Each value comes from the first element with that tag name anywhere in the document, in
     * document order. A missing tag makes item(0) return null, and the getTextContent call then
     * throws NullPointerException.
     */
    private void readDocument(Document xmlDoc)
    {
        // Kept as written. Only checkMd5 uppercases it, and only for the comparison.
        this.md5=xmlDoc.getElementsByTagName("MD5").item(0).getTextContent();
        // Integer.parseInt reads the text as a signed decimal number and throws on surrounding
        // whitespace or hex digits. The byte cast keeps the low 8 bits, so "161" becomes
        // (byte)0xA1, which is -95, and "256" becomes 0.
        this.hwConfig = (byte)Integer.parseInt(xmlDoc.getElementsByTagName("HW_CONFIG").item(0).getTextContent());
        this.hwIndex = (byte)Integer.parseInt(xmlDoc.getElementsByTagName("HW_INDEX").item(0).getTextContent());
        this.fwConfig = (byte)Integer.parseInt(xmlDoc.getElementsByTagName("FW_CONFIG").item(0).getTextContent());
        this.fwIndex = (byte)Integer.parseInt(xmlDoc.getElementsByTagName("FW_INDEX").item(0).getTextContent());
        this.fwBuild = (byte)Integer.parseInt(xmlDoc.getElementsByTagName("FW_BUILD").item(0).getTextContent());
        // Description and firmware text are stored as they are, including any whitespace inside
        // the elements.
        this.description = xmlDoc.getElementsByTagName("Description").item(0).getTextContent();
        this.fwData = xmlDoc.getElementsByTagName("FWData").item(0).getTextContent();
    }

    /**
     * Decodes fwData anew on each call, so checkMd5, getFwBytes and checkCompatibilityWith each
     * work on their own fresh array. Android's Base64.decode throws IllegalArgumentException on
     * invalid input; in the constructors that is wrapped into MssException.
     */
    private byte[] decodeFirmware()
    {
        return Base64.decode(fwData, Base64.DEFAULT);
    }

    private boolean checkMd5()
    {
        MessageDigest md;
        try
        {
            // Requested by name on each call; the digest object is not kept between calls.
            md = MessageDigest.getInstance("MD5");
            md.update(decodeFirmware());
            byte[] digest = md.digest();
            // Only the stored hash is uppercased. The helper's output is used as returned, with
            // all whitespace removed, and any other difference in characters or length gives
            // false.
            return (this.md5.toUpperCase().compareTo(HelperFunctions.bytesToHexStr(digest).replaceAll("\\s", ""))==0);
        }
        catch (NoSuchAlgorithmException ex)
        { InternalDev.devLog(ex); }
        // Reached only when the MD5 algorithm is unavailable. The exception is logged and the
        // firmware counts as failing the check.
        return false;
    }


 //Getters   
    /**
     * @return The update description
     */
    public String getDescription()
    { return description; }

    /**
     * @return The target hardware version in the form "type.subtype"
     */
    public String getHwInfo()
    { return HelperFunctions.bytesToHexStr(new byte[] {this.hwConfig,this.hwIndex}).replaceAll(" ", "."); }

    /**
     * @return The target firmware version in the form "Major.minor.build"
     */
    public String getFwInfo()
    { return HelperFunctions.bytesToHexStr(new byte[] {this.fwConfig,this.fwIndex,this.fwBuild}).replaceAll(" ", "."); }

    /**
     * @return The decoded firmware bytes, cut or padded to the size used by the target hardware
     */
    public byte[] getFwBytes()
    {
        // Arrays.copyOf truncates longer data and pads shorter data with zero bytes. For example,
        // 0x010000 decoded bytes with hwConfig 0xA1 give 0x01D000 bytes, the last 0xD000 of them
        // zero.
        byte[] checkerBytes = decodeFirmware();

        // Java bytes are signed, so values from 0x80 up need a (byte) cast to match. Nested
        // hwIndex cases such as 0x01 fit without one.
        switch (this.hwConfig)
        {
            case (byte)0xA1:
                return Arrays.copyOf(checkerBytes, 0x01D000);

            // These hardware types get the same size whatever their hwIndex.
            case (byte)0xB0:
            case (byte)0xB3:
            case (byte)0xBC:
            case (byte)0xBD:
            case (byte)0xA9:
            case (byte)0xAB:
            case (byte)0xAC:
            case (byte)0xC2:
            case (byte)0xC3:
                return Arrays.copyOf(checkerBytes, 0x013800);

            case (byte)0xB6:
            case (byte)0xCE:
            case (byte)0xAA:
            case (byte)0xAE:
                // For these types the size depends on hwIndex: indexes 0x01 to 0x05 take the
                // smaller image and 0x11 to 0x15 the larger one.
                switch (this.hwIndex)
                {
                    case 0x01:
                    case 0x02:
                    case 0x03:
                    case 0x04:
                    case 0x05:
                        return Arrays.copyOf(checkerBytes, 0x013800);

                    case 0x11:
                    case 0x12:
                    case 0x13:
                    case 0x14:
                    case 0x15:
                        return Arrays.copyOf(checkerBytes, 0x053000);

                    default:
                        // A hwIndex outside both lists returns the decoded firmware at its own
                        // length, neither cut nor padded.
                        return checkerBytes;
                }

            // Both 0xA0 and the even indexes 0x02 to 0x08 take the smaller size. Both 0xA1 and
            // 0x12 to 0x18 take the larger one.
            case (byte)0xBF:
                switch (this.hwIndex)
                {
                    case (byte)0xA0:
                    case 0x02:
                    case 0x04:
                    case 0x06:
                    case 0x08:
                        return Arrays.copyOf(checkerBytes, 0x013800);

                    case (byte)0xA1:
                    case 0x12:
                    case 0x14:
                    case 0x16:
                    case 0x18:
                        return Arrays.copyOf(checkerBytes, 0x053000);

                    default:
                        return checkerBytes;
                }

            case (byte)0xD0:
                return Arrays.copyOf(checkerBytes, 0x053000);

            // Indexes 0x01, 0x11, 0x12, 0x21 and 0x22 all map to the larger size; any other index
            // is returned as decoded.
            case (byte)0xD3:
                switch (this.hwIndex)
                {
                    case 0x01:
                    case 0x11:
                    case 0x12:
                    case 0x21:
                    case 0x22:
                        return Arrays.copyOf(checkerBytes, 0x053000);

                    default:
                        return checkerBytes;
                }

            case (byte)0xB8:
            case (byte)0xB9:
            case (byte)0xCA:
            case (byte)0xCB:
            case (byte)0xA8:
                return Arrays.copyOf(checkerBytes, 0x029000);

            case (byte)0xC7:
                switch (this.hwIndex)
                {
                    case 0x21:
                    case 0x22:
                        return Arrays.copyOf(checkerBytes, 0x029000);

                    // Unlike the other nested switches, any hwIndex other than 0x21 and 0x22 still
                    // pads or cuts to 0x013800 instead of returning the data unchanged.
                    default:
                        return Arrays.copyOf(checkerBytes, 0x013800);
                }

            // Indexes 0x0_ take the smaller size and the matching 0x2_ indexes the middle size
            // 0x029000.
            case (byte)0xC8:
                switch (this.hwIndex)
                {
                    case 0x01:
                    case 0x02:
                    case 0x03:
                    case 0x04:
                    case 0x05:
                    case 0x09:
                    case 0x0A:
                    case 0x0B:
                    case 0x0C:
                    case 0x0D:
                        return Arrays.copyOf(checkerBytes, 0x013800);

                    case 0x21:
                    case 0x22:
                    case 0x23:
                    case 0x24:
                    case 0x25:
                    case 0x29:
                    case 0x2A:
                    case 0x2B:
                    case 0x2C:
                    case 0x2D:
                        return Arrays.copyOf(checkerBytes, 0x029000);

                    default:
                        return checkerBytes;
                }

            case (byte)0xAD:
                switch (this.hwIndex)
                {
                    case 0x01:
                    case 0x02:
                    case 0x03:
                    case 0x04:
                        return Arrays.copyOf(checkerBytes, 0x013800);

                    case 0x11:
                    case 0x12:
                    case 0x13:
                    case 0x14:
                    case 0x1A:
                    case 0x1B:
                        return Arrays.copyOf(checkerBytes, 0x053000);

                    default:
                        return checkerBytes;
                }

            case (byte)0xC4:
                switch (this.hwIndex)
                {
                    case 0x01:
                    case 0x02:
                    case 0x21:
                    case 0x22:
                        return Arrays.copyOf(checkerBytes, 0x013800);

                    case 0x11:
                    case 0x12:
                    case 0x31:
                    case 0x32:
                        return Arrays.copyOf(checkerBytes, 0x053000);

                    default:
                        return checkerBytes;
                }

            // A hardware type not listed here gets the decoded firmware unchanged.
            default:
                return checkerBytes;
        }
    }

    /**
     * Checks if a reader can be updated with this .RFF file
     *
     * @param readerIdInfo Identification info of the reader
     *
     * @return {@code true} if compatible, {@code false} in any other case
     */
    public boolean checkCompatibilityWith(ReaderIDInfo readerIdInfo)
    { return checkCompatibilityWith(readerIdInfo.getBytes()[3],readerIdInfo.getBytes()[4]); }

    /**
     * Checks if a reader can be updated with this .RFF file
     *
     * @param hwConfig Hardware version main number (byte #3 of the reader identification info)
     * @param hwIndex Hardware version sub-number (byte #4 of the reader identification info)
     *
     * @return {@code true} if compatible, {@code false} in any other case
     */
    public boolean checkCompatibilityWith(byte hwConfig,byte hwIndex)
    {
        // Both bytes must equal the RFF values exactly. Past this point this.hwConfig and
        // this.hwIndex also describe the reader, so the switches below can use them.
        if(!(hwConfig==this.hwConfig &&hwIndex==this.hwIndex))
        { return false; }

        // Boot blocks are read from the full decoded firmware, not from getFwBytes' output, so
        // they may lie beyond that size. For example, 0xCB reads from 0x02BC08, although
        // getFwBytes keeps 0x029000 bytes. copyOfRange pads with zeros where a range runs past the
        // end of the data, and throws ArrayIndexOutOfBoundsException if the start lies beyond it.
        byte[] checkerBytes = decodeFirmware();
        byte[] bootVersion = null;
        // Every branch of this switch either sets bootVersion or returns false, so a block is
        // always present after it.
        switch (this.hwConfig)
        {
            case (byte)0xA1:
                // Only this range is 20 bytes long (0x01FFF6 − 0x01FFE2 = 0x14). All other ranges
                // are 40 bytes, so only the 0xA1 block skips the compaction below.
                bootVersion = Arrays.copyOfRange(checkerBytes, 0x01FFE2, 0x01FFF6);
                break;

            case (byte)0xB0:
            case (byte)0xB3:
            case (byte)0xBC:
            case (byte)0xBD:
            case (byte)0xA9:
            case (byte)0xAB:
            case (byte)0xAC:
            case (byte)0xC2:
            case (byte)0xC3:
                bootVersion = Arrays.copyOfRange(checkerBytes, 0x0157C0, 0x0157E8);
                break;

            case (byte)0xB6:
            case (byte)0xCE:
            case (byte)0xAA:
            case (byte)0xAE:
                switch (this.hwIndex)
                {
                    case 0x01:
                    case 0x02:
                    case 0x03:
                    case 0x04:
                    case 0x05:
                        bootVersion = Arrays.copyOfRange(checkerBytes, 0x0157C0, 0x0157E8);
                        break;

                    case 0x11:
                    case 0x12:
                    case 0x13:
                    case 0x14:
                    case 0x15:
                        bootVersion = Arrays.copyOfRange(checkerBytes, 0x055DD4, 0x055DFC);
                        break;

                    default:
                        // A hwIndex outside both lists is rejected, where getFwBytes would instead
                        // return the firmware unsized.
                        return false;
                }
                break;

            case (byte)0xBF:
                switch (this.hwIndex)
                {
                    case (byte)0xA0:
                    case 0x02:
                    case 0x04:
                    case 0x06:
                    case 0x08:
                        bootVersion = Arrays.copyOfRange(checkerBytes, 0x0157C0, 0x0157E8);
                        break;

                    case (byte)0xA1:
                    case 0x12:
                    case 0x14:
                    case 0x16:
                    case 0x18:
                        bootVersion = Arrays.copyOfRange(checkerBytes, 0x055DD4, 0x055DFC);
                        break;

                    default:
                        return false;
                }
                break;

            case (byte)0xD0:
                bootVersion = Arrays.copyOfRange(checkerBytes, 0x055DD4, 0x055DFC);
                break;

            case (byte)0xD3:
                switch (this.hwIndex)
                {
                    case 0x01:
                    case 0x11:
                    case 0x12:
                    case 0x21:
                    case 0x22:
                        bootVersion = Arrays.copyOfRange(checkerBytes, 0x055DD4, 0x055DFC);
                        break;

                    default:
                        return false;
                }
                break;

            case (byte)0xB8:
            case (byte)0xB9:
            case (byte)0xCA:
            // 0xCB shares a size with these types in getFwBytes but reads its block from another
            // offset, handled next.
            case (byte)0xA8:
                bootVersion = Arrays.copyOfRange(checkerBytes, 0x02AFC0, 0x02AFE8);
                break;

            case (byte)0xCB:
                bootVersion = Arrays.copyOfRange(checkerBytes, 0x02BC08, 0x02BC30);
                break;

            case (byte)0xC7:
                switch (this.hwIndex)
                {
                    case 0x21:
                    case 0x22:
                        bootVersion = Arrays.copyOfRange(checkerBytes, 0x02BC08, 0x02BC30);
                        break;

                    default:
                        // Any other hwIndex reads the block at the smaller-image offset instead of
                        // being rejected, which matches getFwBytes' default for 0xC7.
                        bootVersion = Arrays.copyOfRange(checkerBytes, 0x0157C0, 0x0157E8);
                        break;
                }
                break;

            case (byte)0xC8:
                switch (this.hwIndex)
                {
                    case 0x01:
                    case 0x02:
                    case 0x03:
                    case 0x04:
                    case 0x05:
                    case 0x09:
                    case 0x0A:
                    case 0x0B:
                    case 0x0C:
                    case 0x0D:
                        bootVersion = Arrays.copyOfRange(checkerBytes, 0x0157C0, 0x0157E8);
                        break;

                    case 0x21:
                    case 0x22:
                    case 0x23:
                    case 0x24:
                    case 0x25:
                    case 0x29:
                    case 0x2A:
                    case 0x2B:
                    case 0x2C:
                    case 0x2D:
                        bootVersion = Arrays.copyOfRange(checkerBytes, 0x02BC08, 0x02BC30);
                        break;

                    default:
                        return false;
                }
                break;

            case (byte)0xAD:
                switch (this.hwIndex)
                {
                    case 0x01:
                    case 0x02:
                    case 0x03:
                    case 0x04:
                        bootVersion = Arrays.copyOfRange(checkerBytes, 0x0157C0, 0x0157E8);
                        break;

                    case 0x11:
                    case 0x12:
                    case 0x13:
                    case 0x14:
                    case 0x1A:
                    case 0x1B:
                        bootVersion = Arrays.copyOfRange(checkerBytes, 0x055DD4, 0x055DFC);
                        break;

                    default:
                        return false;
                }
                break;

            case (byte)0xC4:
                switch (this.hwIndex)
                {
                    case 0x01:
                    case 0x02:
                    case 0x21:
                    case 0x22:
                        bootVersion = Arrays.copyOfRange(checkerBytes, 0x0157C0, 0x0157E8);
                        break;

                    case 0x11:
                    case 0x12:
                    case 0x31:
                    case 0x32:
                        bootVersion = Arrays.copyOfRange(checkerBytes, 0x055DD4, 0x055DFC);
                        break;

                    default:
                        return false;
                }
                break;

            default:
                // Unlisted hardware types are never compatible.
                return false;
        }

        if(bootVersion != null)
        {
            //Long blocks hold 4 bytes per pair of values: keep the first two of every four
            if(bootVersion.length >= 40)
            {
                // For example, a 40-byte block becomes 20 bytes: i=0, j=0 copies bytes 0 and 1;
                // i=2, j=4 copies bytes 4 and 5; and so on. Afterwards bootVersion[3] is original
                // byte 5.
                byte[] buffer = new byte[bootVersion.length/2];
                for (int i=0,j=0;i<buffer.length;i+=2,j+=4)
                {
                    buffer[i] = bootVersion[j];
                    buffer[i+1] = bootVersion[j+1];
                }
                bootVersion = buffer;
            }

            // Every hardware type requires 1 at index 1. Both block sizes leave 20 bytes here, so
            // indexes 1 and 3 always exist.
            if(bootVersion[1] != 1) { return false; }
            //Falls through on purpose: each group also accepts the values of the groups below it
            switch (this.hwConfig)
            {
                // The entry case sets the lowest accepted value, and each later check also
                // accepts. For example, 0xAB enters at the value-1 check and accepts 1, 2, 3, 4,
                // 5, 9, 10 and 11 but not 0, while 0xD0 accepts only 11.
                case (byte)0xA9:
                case (byte)0xAC:
                    if(bootVersion[3] == 0) { return true; }
                case (byte)0xAB:
                case (byte)0xC7:
                case (byte)0xC8:
                case (byte)0xCB:
                    if(bootVersion[3] == 1) { return true; }
                case (byte)0xCA:
                case (byte)0xA8:
                    if(bootVersion[3] == 2) { return true; }
                case (byte)0xBC:
                case (byte)0xBD:
                case (byte)0xB0:
                case (byte)0xB3:
                case (byte)0xB6:
                case (byte)0xBF:
                case (byte)0xAA:
                case (byte)0xAD:
                case (byte)0xAE:
                    if(bootVersion[3] == 3) { return true; }
                // 0xA1 accepts 4, 5, 9, 10 and 11, and its block came uncompacted, so index 3 is
                // byte 0x01FFE5 of the firmware.
                case (byte)0xA1:
                    if(bootVersion[3] == 4) { return true; }
                case (byte)0xB8:
                case (byte)0xB9:
                    if(bootVersion[3] == 5) { return true; }
                case (byte)0xC2:
                case (byte)0xC3:
                    if(bootVersion[3] == 9) { return true; }
                case (byte)0xC4:
                    if(bootVersion[3] == 10) { return true; }
                case (byte)0xCE:
                case (byte)0xD0:
                case (byte)0xD3:
                    // Every hardware type accepted by the first switch appears in this one, so
                    // each reaches at least this last check.
                    if(bootVersion[3] == 11) { return true; }
            }
        }
        // Reached when index 1 holds a value other than 1, or index 3 holds a value below the
        // entry group's lowest or one never checked, such as 6, 7 or 8.
        return false;
    }
}
