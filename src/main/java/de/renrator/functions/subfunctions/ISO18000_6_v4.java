package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.EpcMaskHelper;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagUII;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// - Commands for UHF ISO18000-6 transponders

public class ISO18000_6_v4
{
	// Sensor type used by the automatic detection of readTemperature
	private static byte tempSensorType  = (byte)0x01;
	
	/**
	 * Reads all EPC codes in range
	 * @param _interface CommunicationInterface
	 * @return List<byte[]> - List of EPC Codes as byte arrays
	 * @throws MssException
	 */
	public static List<byte[]> readEPCCodes(CommunicationInterface _interface) throws MssException
	{
		// With bitMaskLength 0 and a null mask, the unfiltered frame is sent, so matchType and
		// bitOffset here are never used.
		return readEPCCodes(_interface, (byte)(0xFF), -1, (byte)0x00, null); // 0xFF
	}	
	/**
	 * Reads all EPC codes in range
	 * @param _interface CommunicationInterface
	 * @return List<UHF_TagUII> - List of EPC Codes as byte arrays
	 * @throws MssException
	 */
	public static List<UHF_TagUII> readUIIs(CommunicationInterface _interface) throws MssException
	{
		return readUIIs(_interface, (byte)(0xFF), -1, (byte)0x00, null); 
	}	
	/**
	 * Reads all EPC codes in range
	 * @param _interface CommunicationInterface
	 * @return UHF_ScanResults - List of EPC Codes with Antenna index as byte arrays
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_Antenna(CommunicationInterface _interface) throws MssException
	{
		return readUIIs_Antenna(_interface, (byte)(0xFF), -1, (byte)0x00, null); 
	}	
	/**
	 * Reads all EPC codes in range
	 * @param _interface CommunicationInterface
	 * @return UHF_ScanResults - List of EPC Codes with Antenna,RSSI index as byte arrays
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_AntennaRssi(CommunicationInterface _interface) throws MssException
	{
		return readUIIs_AntennaRssi(_interface, (byte)(0xFF), -1, (byte)0x00, null); 
	}	
	/**
	 * Reads all EPC codes in range
	 * @param _interface CommunicationInterface
	 * @param _antenna byte Antenna used as filter
	 * @return UHF_ScanResults - List of EPC Codes with Antenna index as byte arrays
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_Antenna(CommunicationInterface _interface, byte _antenna) throws MssException
	{
		// Filters by antenna, sending the antenna byte as an 8-bit mask at bit offset 0x18 with
		// match type 1.
		return readUIIs_Antenna(_interface, (byte)(1), 0x18, (byte)8, new byte[]{_antenna}); 
	}	
	/**
	 * Reads all EPC codes in range
	 * @param _interface CommunicationInterface
	 * @param _antenna byte Antenna used as filter
	 * @return UHF_ScanResults - List of EPC Codes with Antenna,RSSI index as byte arrays
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_AntennaRssi(CommunicationInterface _interface, byte _antenna) throws MssException
	{
		return readUIIs_AntennaRssi(_interface, (byte)(1), 0x18, (byte)8, new byte[]{_antenna}); 
	}
	/**
	 * <h3>Reads all tags with parameter filter</h3>
     * <i>Result data: [AmountOfTags][TagLength][EPC Code as byte array][TagLength][EPC Code as byte array]...</i>
	 * @param matchType - 0: Byte, 1 Mask, 9: bit
	 * @param bitOffset - Set 0 to ignore.
	 * @param bitMaskLength - Set 0 to ignore.
	 * @param mask byte[] Mask. Set null to ignore.
	 * @param _interface CommunicationInterface
	 * @return List<byte[]> - List of EPC Codes as byte arrays
	 * @throws MssException
	 */
	public static List<byte[]> readEPCCodes(CommunicationInterface _interface, byte matchType, int bitOffset, byte bitMaskLength, byte[] mask) throws MssException
	{
		List<byte[]> AllTags = new ArrayList<byte[]>();
		// Only bitMaskLength <= 0 together with a null mask selects the unfiltered read; otherwise
		// all four filter values are encoded.
		byte[] response = null;
		
		// Call Frame
		if((bitMaskLength <= 0) && (mask == null))
			response = readEPCCodes_Bytes(_interface);
		else
			response = readEPCCodes_Bytes(_interface, matchType, bitOffset, bitMaskLength, mask);
		
		if(response != null)
		{
			// Frame Analze
			int amountOfTags = response[0] & 0xFF;
			// offset starts at 1 to skip the tag count byte.
			int readPos = 0, offset = 1;

			// Any exception while walking the frame is logged, and the entries parsed so far are
			// returned.
			try
			{
				for(readPos = 0; readPos < amountOfTags; readPos ++)
				{
					// Each entry is a length byte followed by that many code bytes. Example: {2,
					// 3, a, b, c, 2, d, e} yields {a, b, c} and {d, e}, with offset moving 1, 5,
					// 8.
					byte[] codeFrame = new byte[response[offset]];
					for(int i = 0; i < codeFrame.length; i++)
						codeFrame[i] = response[offset + 1 + i];

					AllTags.add(codeFrame);
					// Skips the length byte plus the payload to reach the next entry.
					offset += (1 + response[offset]);
				}
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}

		}
		
		return AllTags;
	}	
	
	/**
	 * <h3>Reads all tags with parameter filter</h3>
     * <i>Result data: [AmountOfTags][TagLength][EPC Code as byte array][TagLength][EPC Code as byte array]...</i>
	 * @param matchType - 0: Byte, 1 Mask, 9: bit
	 * @param bitOffset - Set 0 to ignore.
	 * @param bitMaskLength - Set 0 to ignore.
	 * @param mask byte[] Mask. Set null to ignore.
	 * @param _interface CommunicationInterface
	 * @return List<UHF_TagUII> - List of PC-EPC Codes as byte arrays
	 * @throws MssException
	 */
	public static List<UHF_TagUII> readUIIs(CommunicationInterface _interface, byte matchType, int bitOffset, byte bitMaskLength, byte[] mask) throws MssException
	{
		List<UHF_TagUII> AllTags = new ArrayList<UHF_TagUII>();
		byte[] response = null;
		
		// Call Frame
		if((bitMaskLength <= 0) && (mask == null))
			response = readEpc_PcEpc_Bytes(_interface);
		else
			response = readEpc_PcEpc_Bytes(_interface, matchType, bitOffset, bitMaskLength, mask);
		
		if(response != null)
		{
			// Frame Analze
			int amountOfTags = response[0] & 0xFF;
			int readPos = 0, offset = 1;

			try
			{
				// Same entry layout as readEPCCodes, but each payload is wrapped in a UHF_TagUII.
				for(readPos = 0; readPos < amountOfTags; readPos ++)
				{
					byte[] codeFrame = new byte[response[offset]];
					for(int i = 0; i < codeFrame.length; i++)
						codeFrame[i] = response[offset + 1 + i];

					AllTags.add(new UHF_TagUII(codeFrame));
					offset += (1 + response[offset]);
				}
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}

		}
		
		return AllTags;
	}	

	
	/**
	 * <h3>Reads all tags with parameter filter</h3>
     * <i>Result data: [AmountOfTags][R_SRC][Antenna][TagLength][EPC Code as byte array][R_FIN][AmountOfTags][R_SRC][Antenna][TagLength][EPC Code as byte array][R_FIN]...</i>
	 * @param matchType - 0: Byte, 1 Mask, 9: bit
	 * @param bitOffset - Set 0 to ignore.
	 * @param bitMaskLength - Set 0 to ignore.
	 * @param mask byte[] Mask. Set null to ignore.
	 * @param _interface CommunicationInterface
	 * @return UHF_ScanResults - List of EPC Codes with Antenna index
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_Antenna(CommunicationInterface _interface, byte matchType, int bitOffset, byte bitMaskLength, byte[] mask) throws MssException
	{
		byte[] response = null;
		
		// Call Frame
		if((bitMaskLength <= 0) && (mask == null))
			response = readEpc_AntennaPcEpc_Bytes(_interface);
		else
			response = readEpc_AntennaPcEpc_Bytes(_interface, matchType, bitOffset, bitMaskLength, mask);
		
        // response is null here when the reader reports 0x24, and that case is passed on to
        // UHF_ScanResults.
        return UHF_ScanResults.newInstance_PcEpcAntenna(response);
	}	
	
	/**
	 * <h3>Reads all tags with parameter filter</h3>
     * <i>Result data: [AmountOfTags][R_SRC][Antenna][TagLength][EPC Code as byte array][RSSI]([R_FIN][AmountOfTags][R_SRC][Antenna][TagLength][EPC Code as byte array][RSSI][R_FIN]...)</i>
	 * @param matchType - 0: Byte, 1 Mask, 9: bit
	 * @param bitOffset - Set 0 to ignore.
	 * @param bitMaskLength - Set 0 to ignore.
	 * @param mask byte[] Mask. Set null to ignore.
	 * @param _interface CommunicationInterface
	 * @return UHF_ScanResults - List of EPC Codes with Antenna index and RSSI
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_AntennaRssi(CommunicationInterface _interface, byte matchType, int bitOffset, byte bitMaskLength, byte[] mask) throws MssException
	{
		byte[] response = null;
		
		// Call Frame
		if((bitMaskLength <= 0) && (mask == null))
			response = readEpc_AntennaPcEpcRssi_Bytes(_interface);
		else
			response = readEpc_AntennaPcEpcRssi_Bytes(_interface, matchType, bitOffset, bitMaskLength, mask);
		
        return UHF_ScanResults.newInstance_PcEpcAntennaRssi(response);
	}	

	/**
	 * <h3>Reads all tags within the range</h3>
     * <i>Result data: [byte AmountOfTags][byte TagLength][EPC Code as byte array][byte TagLength][EPC Code as byte array]...</i>
	 * @param _interface CommunicationInterface
	 * @return byte[] - Reader Result
	 * @throws MssException
	 */
	public static byte[] readEPCCodes_Bytes(CommunicationInterface _interface) throws MssException
	{		
		byte[] response = _interface.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x30, CMDList_v4.UHF_ReadEPC, StdParams_v4.GET, null), _interface.isBtInterface(), false);
		
		//Analysis
		if(response != null)
		{
			// Result 0x00 returns the data part. 0x24 returns null, which callers treat as no
			// data, and any other code throws ReaderErrorException. No reply at all throws
			// CommunicationException. The other senders in this class apply the same rule.
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x00)
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x24)
				return null;
			else
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
		else
			throw new CommunicationException();
	}

	/**
	 * <h3>Reads all tags within the range</h3>
     * <i>Result data: [byte AmountOfTags][byte TagLength][PC Code][EPC Code as byte array][byte TagLength][PC Code][EPC Code as byte array]...</i>
	 * @param _interface CommunicationInterface
	 * @return byte[] - Reader Result
	 * @throws MssException
	 */
	public static byte[] readEpc_PcEpc_Bytes(CommunicationInterface _interface) throws MssException
	{
		byte[] params = new byte[] {(byte)(0x01), (byte)(0x01)};
		
		byte[] response = _interface.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x30, CMDList_v4.UHF_ReadEPC, params, null), _interface.isBtInterface(), false);
		
		//Analysis
		if(response != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x00)
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x24)
				return null;
			else
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * <h3>Reads all tags within the range</h3>
     * <i>Result data: [byte AmountOfTags][[R_SRC][Antenna][byte TagLength][EPC Code as byte array] ...]</i>
	 * @param _interface CommunicationInterface
	 * @return byte[] - Reader Result
	 * @throws MssException
	 */
	public static byte[] readEpc_AntennaPcEpc_Bytes(CommunicationInterface _interface) throws MssException
	{
		byte[] params = new byte[] {(byte)(0x09), (byte)(0x01), (byte)(0x01)};
		
		byte[] response = _interface.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x30, CMDList_v4.UHF_ReadEPC, params, null), _interface.isBtInterface(), false);
		
		//Analysis
		if(response != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x00)
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x24)
				return null;
			else
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
		else
			throw new CommunicationException();
	}
	

	
	/**
	 * <h3>Reads all tags within the range</h3>
     * <i>Result data: [byte AmountOfTags][[R_SRC][Antenna][byte TagLength][EPC Code as byte array][RSSI]...]</i>
	 * @param _interface CommunicationInterface
	 * @return byte[] - Reader Result
	 * @throws MssException
	 */
	public static byte[] readEpc_AntennaPcEpcRssi_Bytes(CommunicationInterface _interface) throws MssException
	{
		byte[] params = new byte[] {(byte)(0x09), (byte)(0x01), (byte)(0x05)};
		
		byte[] response = _interface.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x30, CMDList_v4.UHF_ReadEPC, params, null), _interface.isBtInterface(), false);
		
		//Analysis
		if(response != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x00)
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x24)
				return null;
			else
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * <h3>Reads all tags with parameter filter</h3>
     * <i>Result data: [byte AmountOfTags][byte TagLength][EPC Code as byte array][byte TagLength][EPC Code as byte array]...</i>
	 * @param _interface CommunicationInterface
	 * @param matchType - 0: Byte, 1 Mask, 9: bit
	 * @param bitOffset - Set 0 to ignore.
	 * @param bitMaskLength - Set 0 to ignore.
	 * @param mask byte[] Mask. Set null to ignore.
	 * @return byte[] - Reader Result
	 * @throws MssException
	 */
	public static byte[] readEPCCodes_Bytes(CommunicationInterface _interface, byte matchType, int bitOffset, byte bitMaskLength, byte[] mask) throws MssException
	{		
		byte[] params = new byte[] {(byte)(0x01), (byte)(0x08)};
		byte[] data = EpcMaskHelper.getEpcFilterBytes(matchType, bitOffset, bitMaskLength, mask);
		
		byte[] response = _interface.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x30, CMDList_v4.UHF_ReadEPC, params, data), _interface.isBtInterface(), false);
		
		//Analysis
		if(response != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x00)
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x24)
				return null;
			else
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * <h3>Reads all tags with parameter filter</h3>
     * <i>Result data: [byte AmountOfTags][byte TagLength][PC Code][EPC Code as byte array][byte TagLength][PC Code][EPC Code as byte array]...</i>
	 * @param _interface CommunicationInterface
	 * @param matchType - 0: Byte, 1 Mask, 9: bit
	 * @param bitOffset - Set 0 to ignore.
	 * @param bitMaskLength - Set 0 to ignore.
	 * @param mask byte[] Mask. Set null to ignore.
	 * @return byte[] - Reader Result
	 * @throws MssException
	 */
	public static byte[] readEpc_PcEpc_Bytes(CommunicationInterface _interface, byte matchType, int bitOffset, byte bitMaskLength, byte[] mask) throws MssException
	{
		byte[] params = new byte[] {(byte)(0x01), (byte)(0x09)};
		byte[] data = EpcMaskHelper.getEpcFilterBytes(matchType, bitOffset, bitMaskLength, mask);
		
		byte[] response = _interface.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x30, CMDList_v4.UHF_ReadEPC, params, data), _interface.isBtInterface(), false);
		
		//Analysis
		if(response != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x00)
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x24)
				return null;
			else
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
		else
			throw new CommunicationException();
	}
	

	
	/**
	 * <h3>Reads all tags with parameter filter</h3>
     * <i>Result data: [byte AmountOfTags][[R_SRC][Antenna][byte TagLength][PC Code][EPC Code as byte array] ...]</i>
	 * @param _interface CommunicationInterface
	 * @param matchType - 0: Byte, 1 Mask, 9: bit
	 * @param bitOffset - Set 0 to ignore.
	 * @param bitMaskLength - Set 0 to ignore.
	 * @param mask byte[] Mask. Set null to ignore.
	 * @return byte[] - Reader Result
	 * @throws MssException
	 */
	public static byte[] readEpc_AntennaPcEpc_Bytes(CommunicationInterface _interface, byte matchType, int bitOffset, byte bitMaskLength, byte[] mask) throws MssException
	{
		byte[] params = new byte[] {(byte)(0x09), (byte)(0x01), (byte)(0x09)};
		byte[] data = EpcMaskHelper.getEpcFilterBytes(matchType, bitOffset, bitMaskLength, mask);
		
		byte[] response = _interface.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x30, CMDList_v4.UHF_ReadEPC, params, data), _interface.isBtInterface(), false);
		
		//Analysis
		if(response != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x00)
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x24)
				return null;
			else
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
		else
			throw new CommunicationException();
	}
	

	
	/**
	 * <h3>Reads all tags with parameter filter</h3>
     * <i>Result data: [byte AmountOfTags][[R_SRC][Antenna][byte TagLength][PC Code][EPC Code as byte array][RSSI] ...]</i>
	 * @param _interface CommunicationInterface
	 * @param matchType - 0: Byte, 1 Mask, 9: bit
	 * @param bitOffset - Set 0 to ignore.
	 * @param bitMaskLength - Set 0 to ignore.
	 * @param mask byte[] Mask. Set null to ignore.
	 * @return byte[] - Reader Result
	 * @throws MssException
	 */
	public static byte[] readEpc_AntennaPcEpcRssi_Bytes(CommunicationInterface _interface, byte matchType, int bitOffset, byte bitMaskLength, byte[] mask) throws MssException
	{
		// Each filtered variant sets 0x08 in the last param byte compared with its unfiltered
		// counterpart (0x01 becomes 0x09, 0x05 becomes 0x0D). The encoded filter travels as the
		// data part.
		byte[] params = new byte[] {(byte)(0x09), (byte)(0x01), (byte)(0x0D)};
		byte[] data = EpcMaskHelper.getEpcFilterBytes(matchType, bitOffset, bitMaskLength, mask);
		
		byte[] response = _interface.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x30, CMDList_v4.UHF_ReadEPC, params, data), _interface.isBtInterface(), false);
		
		//Analysis
		if(response != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x00)
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x24)
				return null;
			else
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * <h3>Reads words from an UHF transponder</h3>
	 * @param _interface CommunicationInterface
	 * @param memBank - 0: Reserved, 1 EPC, 2 TID
	 * @param wordPtr - Defined in word
	 * @param wordCount - 1 word = 16bit = 2bytes
	 * @param _filterEPC byte[] EPC of the target tag.
	 * @return byte[] - Requested bytes
	 * @throws MssException
	 */
	public static byte[] readWords(CommunicationInterface _interface, int memBank, int wordPtr, int wordCount, byte[] _filterEPC) throws MssException
	{		
		// The word pointer is sent as 3 big-endian bytes and the count as one byte. Example:
		// pointer 0x012345 is sent as 01 23 45.
		byte[] params = new byte[] {(byte)(0x01), (byte)(memBank), (byte)(wordPtr >> 16), (byte)(wordPtr >> 8), (byte)(wordPtr), (byte)(wordCount)};
		
		byte[] response = _interface.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x30, CMDList_v4.UHF_ReadWords, params, _filterEPC), _interface.isBtInterface(), false);
		
		//Analysis
		if(response != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x00)
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x24)
				return null;
			else
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
		else
			throw new CommunicationException();
	}

	/**
	 * <h3>Writes a word to an UHF transponder</h3>
	 * @param _interface CommunicationInterface
	 * @param memBank - 0: Reserved, 1 EPC, 2 TID
	 * @param wordPtr - Defined in word
	 * @param wordToWrite - 1 word = 16bit = 2bytes
	 * @param _filterEPC byte[] EPC of the target tag.
	 * @return true = successful
	 * @throws MssException
	 */
	public static boolean writeWord(CommunicationInterface _interface,
										int memBank,
										int wordPtr,
										byte[] wordToWrite,
										byte[] _filterEPC) throws MssException
	{	
		// Only the first two bytes of wordToWrite are sent, so it must hold at least two.
		byte[] params = new byte[] {(byte)(0x00), (byte)(memBank), (byte)(wordPtr >> 16), (byte)(wordPtr >> 8), (byte)(wordPtr), wordToWrite[0], wordToWrite[1]};
		
		byte[] result = _interface.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x30, CMDList_v4.UHF_WriteWord, params, _filterEPC), _interface.isBtInterface(), false);
		
		//Analysis
		if(result != null)
		{
			// Same result rule, reported as true for 0x00 and false for 0x24.
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(result) == (byte)0x00)
				return true;
			else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(result) == (byte)0x24)
				return false;
			else
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(result));
		}
		else
			throw new CommunicationException();
	}
	
	
	/**
	 * Executes a not defined raw command to the ISO18000-6C transponder
	 * @param _interface CommunicationInterface
	 * @param _cmd byte - Raw addressed ISO Command
	 * @param _cmdData - byte[] mandatory data for the command
	 * @return byte[] - Optional response data
	 * @throws MssException
	 */
	public static byte[] executeDirectCommand(CommunicationInterface _interface, byte _cmd, byte[] _cmdData) throws MssException
	{
		// The data limit is checked before anything is sent; null data is allowed.
		if((_cmdData != null) && (_cmdData.length >31))
			throw new java.lang.IllegalArgumentException("CMD Data cannot be longer than 31 bytes");
		
		byte[] params = new byte[] {(byte)(0x00), _cmd};
		byte[] response = _interface.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x30, CMDList_v4.UHF_ISO18000_6C_Direct, params, _cmdData), _interface.isBtInterface(), false);
		//Analysis
		if(response != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x00)
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x24)
				return null;
			else
				throw new  ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * Reads the temperature sensor of a transponder.
	 * @param _interface CommunicationInterface
	 * @param _sensorType - byte - Define Chip Type. 0) Automatic detection 1) HF LRI 256 2) Internal chip 3) External chip, standard format 4) External chip, extended format
	 * @param _epcCode - byte[] 6bit Encoded ASCII
	 * @return TELIDSensorInfo - Temperature Data
	 * @throws MssException
	 */
	public static TELIDSensorInfo readTemperature(CommunicationInterface _interface, byte _sensorType, byte[] _epcCode) throws MssException
	{
		// Handle automatic detection
		try
		{
			// Auto detection keeps the last sensor type that worked in the static tempSensorType,
			// which every caller and interface shares. A null result or an MssException moves it
			// to the next type, so a failed auto read is not retried with the same type; the
			// caller has to call again. tempSensorType always stays between 1 and 4, so the
			// recursive call never re-enters this branch.
			if(_sensorType == (byte)0x00) //Auto Detection
			{
				// Call Sub-function
				TELIDSensorInfo temperatureData = readTemperature(_interface, tempSensorType, _epcCode);
				
				// Change Sensor Type if no data could be read
				if(temperatureData == null)
				{
					tempSensorType++;
					
					// Wraps after type 4, so the rotation runs 1, 2, 3, 4, 1.
					if(tempSensorType > 0x04)
						tempSensorType = 0x01;
				}
				
				return temperatureData;
			}
		}
		catch (MssException e)
		{
			// Change and rethrow error
			tempSensorType++;
			
			if(tempSensorType > 0x04)
				tempSensorType = 0x01;
			
			// The error is rethrown after rotating, so the next auto call already uses the next
			// type.
			throw e;
		}
		
		byte[] params = null;
		
		// Call Param
		switch (_sensorType)
		{
			case 0x01: //HF LRI 256
				params  = new byte[] {(byte)(0x01), _sensorType};
				break;
			case 0x02: //Internal chip
				params = new byte[] {(byte)(0x01), _sensorType, (byte)(0x00)};
				break;
			case 0x03: //External chip, standard format
				params = new byte[] {(byte)(0x01), _sensorType};
				break;
			case 0x04: //External chip, extended format
				params = new byte[] {(byte)(0x01), _sensorType, (byte)(0x00)};
				break;
	
			// Any other type, including values above 4, returns null without contacting the
			// reader.
			default:
				return null;
		}
		
		byte[] response = _interface.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x30, CMDList_v4.UHF_ReadTemperature, params, _epcCode), _interface.isBtInterface(), false);
		
		//Analysis
		if(response != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x00)
			{
				// Create Sub-function
				TELIDSensorInfo temperatureData = new TELIDSensorInfo(HelperFunctions.from6bitASCII_ToASCII(_epcCode, 0));
				
				// Evaluate Temperature data

				byte[] tagData = RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
				// The first two data bytes form a big-endian 16-bit raw value, so the reply must
				// carry at least two data bytes.
				long sensorData = ((tagData[0] & 0xFF) << 8) | (tagData[1] & 0xFF);

				long unsignedSteps;
				long temp;

				// Call extended format
				switch (_sensorType)
				{
					// Extended format: bit 0 must be set, the value starts at bit 3, and one step
					// is 0.0625 °C. Example: raw 0x0C81 gives 400 steps, which is 25.0 °C. Raw
					// 0xFF81 has bit 15 set; bits 14..3 give 4080, minus 4096 is -16, which is
					// -1.0 °C.
					case 0x04: //External chip, extended format
						if((sensorData & 0x0001) != 0x0001)
							throw new WrongParameterException("Requested EXTENDED. Received STANDARD");
						
						//Extended - variable 12 Bit
						
						// Checks for neg. Temperatures, Bit 15 = 1 = neg
						if ((sensorData & 0x8000L) != 0x0000)  
						{
							unsignedSteps = (sensorData>>3) & 0xFFF;
							temp = unsignedSteps - 4096;
						}
						else
							temp = (sensorData>>3);

						// Scales to tenths of a degree and truncates toward zero through the long
						// cast. One step of -0.0625 °C becomes 0.0, and 17 steps (1.0625 °C)
						// become 1.0.
						temp = (long)(temp * 0.0625 * 10);
						
						temperatureData.addSensorValue("T = ", (double)temp/10, "°C");
						break;
						
					// Standard format: bit 0 must be clear, the value starts at bit 4, and the
					// sign is in bit 15 with 11 bits of magnitude below it. Example: raw 0x1900
					// gives 400 steps, which is 25.0 °C. Raw 0xFF00 gives 0x7F0 = 2032, minus 2048
					// is -16, which is -1.0 °C.
					case 0x03: //External chip, standard format
						if((sensorData & 0x0001) != 0x0000)
							throw new WrongParameterException("Requested STANDARD. Received EXTENDED");
						
						//Standard - fixed 11 Bit

						// Checks for neg. Temperatures, Bit 15 = 0x8000
						if ((sensorData & 0x8000L) != 0x0000)  
						{
							unsignedSteps = (sensorData >> 4) & 0x07FFL;
							temp = unsignedSteps - 2048L;
						}
						else
							temp = (sensorData >> 4);

						temp = (long)(temp * 0.0625 * 10);
						
						temperatureData.addSensorValue("T = ", (double)temp/10, "°C");
						break;
						
					case 0x02: //Internal chip
						// Linear conversion of the 10 bit raw value
						double internalTemp = (sensorData & 0x03FF) * 0.180 - 89.3;
						// Only the low 10 bits count, and the result is truncated to tenths.
						// Example: raw 512 gives 512 × 0.180 − 89.3 = 2.86, returned as 2.8 °C.
						// Raw 0 gives −89.3 °C.
						temperatureData.addSensorValue("T = ", (int)(internalTemp * 10) /10.0, "°C");
						break;
						
					case 0x01: //HF LRI 256
						// Exactly 0x100, and any value with bit 15 set, are thrown as sensor
						// errors and never returned as temperatures.
						if (sensorData == 0x100)
							throw new WrongParameterException("Measurement error from sensor");

						if ((sensorData & 0x8000L) != 0x0000)
							throw new WrongParameterException("Measurement error from sensor");

						int isNegative = 1;
						temp = sensorData;
						// Bit 8 is the sign of a 9-bit two's complement value. The magnitude is
						// taken and the sign kept in isNegative. Example: raw 0x1FC negates to 4
						// in the low 9 bits, 4 >> 2 = 1, so the result is -1.0 °C.
						if ((temp & 0x100) > 0)
						{
							// Two's complement of the 9 bit value
							temp = temp | 0xFFFFFE00L;
							temp = ~temp + 1;
							isNegative = -1;

						}

						// Integer part in bits 2..8, quarter degrees in bits 0..1
						double tempMagnitude = (temp & 0x01FF) >> 2;
						tempMagnitude += (temp & 0x03) * 0.25;
						
						// Example for a positive value: raw 0x065 gives 25 + 0.25 = 25.25 °C,
						// stored as 252 tenths and returned as 25.2 °C.
						temp = (long) (isNegative * tempMagnitude * 10);
						temperatureData.addSensorValue("T = ", (double)temp/10, "°C");
						break;

					default:
						throw new WrongParameterException("Sensor not supported");
				}
				
				return temperatureData;
			}
			else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == (byte)0x24)
				return null;
			else
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * Reads the specified amount of bytes from an EPC transponder.
	 * @param _interface CommunicationInterface
	 * @param _epcCode - byte[] EPC code of the target tag.
	 * @param _bank - int 0: Reserved, 1: Only EPC, 2: TID(Manufacturer+Model) 3: User defined
	 * @param _startAddress - int Start address in _bank in bytes
	 * @param _byteCount - int Amount of bytes to read
	 * @return byte[] - Read bytes
	 * @throws MssException
	 */
	public static byte[] readBytes(CommunicationInterface _interface, byte[] _epcCode, int _bank, int _startAddress, int _byteCount) throws MssException
	{
		// Confirms by inventory that the tag is in range, then reads word-aligned blocks and drops
		// a leading byte when the start address is odd. Throws WrongParameterException when the
		// EPC is not in the inventory. Returns null if any block read reports no data, and what
		// was read before is discarded.
		byte[] result = new byte[_byteCount];
		
		// Check if tag is present in range
		List<byte[]> allInRangeTransponders = readEPCCodes(_interface);
		boolean transponderFound = false;
		
		for(byte[] epcCode: allInRangeTransponders)
		{
			// EPCs match only on equal length and equal content, and the first match ends the
			// search.
			if (epcCode.length == _epcCode.length)
			{
				transponderFound = true;
				
				for(int i = 0; i < epcCode.length; i++)
				{
					if(epcCode[i] != _epcCode[i])
					{
						transponderFound = false;
						break;
					}
				}
				
				if(transponderFound)
					break;
			}
		}
		
		if(!transponderFound)
			throw new WrongParameterException("Wrong EPC");
		
		// Correct start address, words have to be addressed
		int startAddress = _startAddress / 2;
		
		// Correct byte count if the missing byte had to be filled
		int missingByte = _startAddress % 2;
		if(missingByte == 0)
			missingByte = 0;
		
		// Decide if the maximum of 32 words are exceeded
		if(_byteCount + missingByte <= 64)
		{
			// ReadFrame
			int byteCount;
			
			// Example: start 5 with count 4 reads from word 2. One leading byte is added, so 5
			// bytes round up to 3 words (bytes 4..9). Byte 4 is skipped, and byte 9 falls outside
			// result.
			if (missingByte != 0)
				byteCount = _byteCount + 1;
			else
				byteCount = _byteCount;
			
			int wordCount = byteCount / 2;

			if((byteCount %2 )!= 0)
				wordCount++;
			
			byte[] response = ISO18000_6_v4.readWords(_interface, _bank, startAddress, wordCount, _epcCode);
			
			int byteCnt = 0;
			
			if (response == null)
				return null;
			
			// Analyze Frame
			for(byte databyte: response)
			{
				// missingByte only drops the first returned byte. Bytes beyond result.length are
				// still counted but not stored.
				if(missingByte > 0) 
					missingByte --;
				else
				{
					if(byteCnt < result.length)
					{
						result[byteCnt] = databyte;
					}
					
					byteCnt++;
				}
			}
		}
		else if (_byteCount + missingByte > 64)
		{
			// ReadFrame
			int byteCount;
			
			if (missingByte != 0)
				byteCount = _byteCount + 1;
			else
				byteCount = _byteCount;
			
			// One read is limited to 32 words (64 bytes), so larger requests are split. Every
			// chunk but the last is a full 32-word read, and the last covers the rest. Example: an
			// even start with 130 bytes gives 3 chunks, two of 32 words and a final one of 1 word.
			int bufferCount = byteCount / 64;

			if((byteCount %64 )!= 0)
				bufferCount++;
			
			byte[] response;
			int byteCnt = 0;
			int currentAddress = startAddress;
			
			for(int buff = 0; buff < bufferCount-1; buff++)
			{
				// Read 32 words
				response = ISO18000_6_v4.readWords(_interface, _bank, currentAddress, 32, _epcCode);
				
				if (response == null)
					return null;

				// Analyze Frame
				for(byte databyte: response)
				{
					// missingByte is shared across chunks, so only the very first byte of the
					// whole read is skipped.
					if(missingByte > 0) 
						missingByte --;
					else
					{
						if(byteCnt < result.length)
						{
							result[byteCnt] = databyte;
						}
						
						byteCnt++;
					}
				}
				
				// The word address advances by 32 per full chunk, matching 64 bytes.
				currentAddress += 32;
			}
			
			// Read remaining words
			int remainBytes = byteCount - (bufferCount - 1)*64;
			int remainWords = remainBytes/2;
			
			if((remainBytes % 2) != 0)
				remainWords ++;
			
			response = ISO18000_6_v4.readWords(_interface, _bank, currentAddress, remainWords, _epcCode);
			
			if (response == null)
				return null;

			// Analyze Frame
			for(byte databyte: response)
			{
				if(missingByte > 0) 
					missingByte --;
				else
				{
					if(byteCnt < result.length)
					{
						result[byteCnt] = databyte;
					}
					
					byteCnt++;
				}
			}
		}
		
		return result;
	}	
	
	/**
	 * Reads the specified amount of bytes from an EPC transponder by using the secure access method.
	 * @param _interface CommunicationInterface
	 * @param _epcCode - byte[] EPC code of the target tag.
	 * @param _bank - int 0: Reserved, 1: Only EPC, 2: TID(Manufacturer+Model) 3: User defined
	 * @param _startAddress - int Start address in _bank in bytes
	 * @param _byteCount - int Amount of bytes to read
	 * @param _secureAccessPassword - byte[] 32bit secure access password
	 * @return byte[] - Read bytes
	 * @throws MssException
	 */
	public static byte[] readBytes_secure(CommunicationInterface _interface, byte[] _epcCode, int _bank, int _startAddress, int _byteCount, byte[] _secureAccessPassword) throws MssException
	{
		// Every exit after the select sends direct command 0x01 to reset the selection. Failures
		// of that reset are only logged, so the original result or exception still reaches the
		// caller. A null select reply ends in WrongParameterException, and a null secure-access
		// reply ends in CommunicationException.
		byte[] result = new byte[_byteCount];
		byte[] optionalResult;
		
		// Select the IC by its EPC
		try
		{
			// Direct command 0x00 with the EPC selects the tag. The first two bytes of its reply
			// are copied to the front of every later frame.
			optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x00, _epcCode);
		}
		catch (Exception e) 
		{
			// Make sure that the select mechanism is correctly reset
			try
			{
				optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
			}
			catch (Exception inner) 
			{
				// no exception handling
				InternalDev.devLog(inner);
			}
			
			throw e;
		}
		
		if(optionalResult != null)
		{
			// With a null password the secure-access step 0xA3 is skipped, and the select reply
			// itself supplies the two prefix bytes. The password must hold at least 4 bytes, and
			// only the first 4 are sent.
			if(_secureAccessPassword != null)
			{
				// Activate the secure access mode
				try
				{
					optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0xA3, new byte[]{optionalResult[0], optionalResult[1], _secureAccessPassword[0], _secureAccessPassword[1], _secureAccessPassword[2], _secureAccessPassword[3]});
				}
				catch (Exception e) 
				{
					// Make sure that the select mechanism is correctly reset
					try
					{
						optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
					}
					catch (Exception inner) 
					{
						// no exception handling
						InternalDev.devLog(inner);
					}
					
					throw e;
				}
			}
			
			if(optionalResult != null)
			{
				try
				{
					// Correct start address, words have to be addressed
					int startAddress = _startAddress / 2;
					
					// Correct byte count if the missing byte had to be filled
					int missingByte = _startAddress % 2;
					if(missingByte != 0)
						missingByte = _startAddress % 2;
					
					// Decide if the maximum of 32 words are exceeded
					if(_byteCount + missingByte <= 64)
					{
						// ReadFrame
						int byteCount;
						
						if (missingByte != 0)
							byteCount = _byteCount + 1;
						else
							byteCount = _byteCount;
						
						int wordCount = byteCount / 2;

						if((byteCount %2 )!= 0)
							wordCount++;
						
						// Read frame: two prefix bytes, bank, a 4-byte big-endian word address and
						// a 2-byte big-endian word count. Example: word address 2 with 3 words
						// puts 00 00 00 02 00 03 after the bank.
						byte[] frame = new byte[9];
						frame[0] = optionalResult[0];
						frame[1] = optionalResult[1];
						frame[2] = (byte)_bank;
						frame[3] = (byte)((startAddress) >> 24);
						frame[4] = (byte)((startAddress) >> 16);
						frame[5] = (byte)((startAddress) >> 8);
						frame[6] = (byte)(startAddress);
						frame[7] = (byte)(wordCount >> 8);
						frame[8] = (byte)(wordCount);
						
						try
						{
							optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0xA1, frame);
						}
						catch (Exception e) {
							try
							{
								optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
							}
							catch (Exception inner) {
								
								InternalDev.devLog(inner);
								// no exception handling
							}
							throw e;
						}
						
						if(optionalResult != null)
						{
							// The reply holds two bytes before the data, plus the dropped leading
							// byte for an odd start. Exactly _byteCount bytes are copied, so the
							// reply must be at least that long.
							System.arraycopy(optionalResult, 2+missingByte, result, 0, _byteCount);
						}
						else
						{
							// Make sure that the select mechanism is correctly reset
							try
							{
								optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
							}
							catch (Exception inner) {
								// no exception handling
								InternalDev.devLog(inner);
							}
							return null;
						}
					}
					else if (_byteCount + missingByte > 64)
					{
						// ReadFrame
						int byteCount;
						
						if (missingByte != 0)
							byteCount = _byteCount + 1;
						else
							byteCount = _byteCount;
						
						int bufferCount = byteCount / 64;

						if((byteCount %64 )!= 0)
							bufferCount++;
						
						int byteCnt = 0;
						int currentAddress = startAddress;
						
						byte[] frame = new byte[9];
						frame[0] = optionalResult[0];
						frame[1] = optionalResult[1];
						frame[2] = (byte)_bank;
						
						for(int buff = 0; buff < bufferCount-1; buff++)
						{
							// Read 32 words
							frame[3] = (byte)((currentAddress) >> 24);
							frame[4] = (byte)((currentAddress) >> 16);
							frame[5] = (byte)((currentAddress) >> 8);
							frame[6] = (byte)(currentAddress);
							frame[7] = 0;
							frame[8] = 32;
							
							try
							{
								optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0xA1, frame);
							}
							catch (Exception e) {
								try
								{
									optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
								}
								catch (Exception inner) {
									// no exception handling
									InternalDev.devLog(inner);
								}
								throw e;
							}
							
							if(optionalResult != null)
							{
								System.arraycopy(optionalResult, 2+missingByte, result, byteCnt, 64-missingByte);
								byteCnt += 64-missingByte;
								
								// The leading byte is skipped only in the first chunk; later
								// chunks copy from offset 2.
								if (missingByte > 0)
									missingByte = 0;
								
								currentAddress += 32;							
							}
							else
							{
								// Make sure that the select mechanism is correctly reset
								try
								{
									optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
								}
								catch (Exception inner) {
									// no exception handling
									InternalDev.devLog(inner);
								}
								return null;
							}
						}
						
						// Read remaining words
						int remainBytes = byteCount - (bufferCount - 1)*64;
						int remainWords = remainBytes/2;
						
						if((remainBytes % 2) != 0)
							remainWords ++;
						

						frame[3] = (byte)((currentAddress) >> 24);
						frame[4] = (byte)((currentAddress) >> 16);
						frame[5] = (byte)((currentAddress) >> 8);
						frame[6] = (byte)(currentAddress);
						frame[7] = (byte)(remainWords >> 8);
						frame[8] = (byte)(remainWords);
						
						try
						{
							// Unlike the full chunks, an exception on the last chunk is not
							// rethrown. It is logged and becomes a null return after the reset.
							optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0xA1, frame);
						}
						catch (Exception e) {
							InternalDev.devLog(e);
							optionalResult = null;
							// no exception handling
						}
						
						if(optionalResult != null)
						{
							// Copies whatever is still missing to fill result.
							System.arraycopy(optionalResult, 2+missingByte, result, byteCnt, _byteCount - byteCnt);							
						}
						else
						{
							// Make sure that the select mechanism is correctly reset
							try
							{
								optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
							}
							catch (Exception inner) {
								// no exception handling
								InternalDev.devLog(inner);
							}
							return null;
						}
					}
					
					// Make sure that the select mechanism is correctly reset
					try
					{
						optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
					}
					catch (Exception inner) {
						// no exception handling
						InternalDev.devLog(inner);
					}
					
					return result;
				}
				catch (Exception e)
				{
					// Any exception in the read sequence gets a reset before it is rethrown.
					try
					{
						optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
					}
					catch (Exception inner) {
						// no exception handling
						InternalDev.devLog(inner);
					}
					
					throw e;
				}
			}
			
			try
			{
				optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
			}
			catch (Exception inner) 
			{
				// no exception handling
				InternalDev.devLog(inner);
			}
			
			throw new CommunicationException();
		}
		
		try
		{
			optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
		}
		catch (Exception inner) 
		{
			// no exception handling
			InternalDev.devLog(inner);
		}
		
		throw new WrongParameterException("Wrong EPC");
	}	
	
	/**
	 * Writes an array of bytes into EPC.<br> The validity is automatically checked.
	 * @param _interface CommunicationInterface
	 * @param _epcCode EPC of the target tag.
	 * @param _memBank - 0: Reserved, 1: Only EPC, 2: TID(Manufacturer+Model) or 3: User defined
	 * @param _address - Address at the _memBank in bytes
	 * @param _data array of bytes.
	 * @param _lock - Locks after writing
	 * @return true if successful
	 * @throws MssException
	 */
	public static boolean writeBytes(CommunicationInterface _interface, byte[] _epcCode, int _memBank, int _address, byte[] _data, boolean _lock) throws MssException
	{
		// Locking is rejected before any reader traffic.
		if(_lock)
			throw new WrongParameterException("Lock not supported.");
		
		// Confirms presence, pads the data to whole words by reading the neighbouring bytes back,
		// then writes word by word. Example: address 5 with data {A, B}. Byte 4 is read and
		// prepended, giving {X, A, B} at address 4. Byte 7 is then read and appended, giving {X,
		// A, B, Y}, and words 2 and 3 are written.
		int writeByteCount = _data.length;
		
		// Check if tag is present in range
		List<byte[]> allInRangeTransponders = readEPCCodes(_interface);
		boolean transponderFound = false;
		
		for(byte[] epcCode: allInRangeTransponders)
		{
			if (epcCode.length == _epcCode.length)
			{
				transponderFound = true;
				
				for(int i = 0; i < epcCode.length; i++)
				{
					if(epcCode[i] != _epcCode[i])
					{
						transponderFound = false;
						break;
					}
				}
				
				if(transponderFound)
					break;
			}
		}
		
		if(!transponderFound)
			throw new WrongParameterException("Wrong EPC");
		
		// check if data has to be extended to a word count
		if((_address % 2) != 0)
		{
			byte[] existingBytes = null;
			// Rounds the byte address down to a word boundary. For an odd address exactly one byte
			// lies in between, and it is read so that it is rewritten unchanged.
			int startPoint = (_address / 2) << 1;
			
			// Read one word
			existingBytes = ISO18000_6_v4.readBytes(_interface, _epcCode, _memBank, startPoint, (_address - startPoint));
			
			if(existingBytes == null)
				return false;
			
			byte[] dataWrite = new byte[(_data.length + existingBytes.length)];
			System.arraycopy(existingBytes, 0, dataWrite, 0, existingBytes.length);
			System.arraycopy(_data, 0, dataWrite, existingBytes.length, _data.length);
			
			writeByteCount = dataWrite.length;
			
			_address = startPoint;
			_data = dataWrite;
		}
		
		if((writeByteCount % 2) != 0)
		{
			byte[] existingBytes = null;
			// Rounds the length up to whole words, then reads the bytes after the data so the last
			// word keeps its second byte.
			int wordCount = (((writeByteCount) / 2) + 1);
			writeByteCount = wordCount << 1;
			
			// Read one word
			existingBytes = ISO18000_6_v4.readBytes(_interface, _epcCode, _memBank, (_data.length + _address), (writeByteCount - _data.length));
			
			if(existingBytes == null)
				return false;
			
			byte[] dataWrite = new byte[writeByteCount];
			System.arraycopy(_data, 0, dataWrite, 0, _data.length);
			System.arraycopy(existingBytes, 0, dataWrite, _data.length, existingBytes.length);
			
			_data = dataWrite;
		}
		
		int address = (_address / 2);
		int currentPtr = 0;
		
		// Write Data
		boolean result;
		byte[] writeWord = new byte[2];
		// As a do-while this always writes at least one word, so an empty _data at an even address
		// writes 0x00 0x00 there.
		do
		{
			for(int i = 0; i < 2; i++)
			{
				if(currentPtr < _data.length)
					writeWord[i] = _data[currentPtr];
				else
					writeWord[i] = (byte)0x00;
				
				currentPtr++;
			}

			// Write one word
			result = ISO18000_6_v4.writeWord(_interface, _memBank, address, writeWord, _epcCode);
			
			// Stops at the first word the reader reports without data and returns false. Words
			// already written stay written.
			if(!result)
				break;
			
			address++;
		}
		while (currentPtr < writeByteCount);

		return result;
	}
	
	/**
	 * Writes an array of bytes into EPC by using the secure mechanism.
	 * @param _interface CommunicationInterface
	 * @param _epcCode EPC of the target tag.
	 * @param _memBank - 0: Reserved, 1: Only EPC, 2: TID(Manufacturer+Model) or 3: User defined
	 * @param _address - Address at the _memBank in bytes
	 * @param _data array of bytes.
	 * @param _secureAccessPassword - byte[] 32bit secure access password
	 * @return true if successful
	 * @throws MssException
	 */
	public static boolean writeBytes_secure(CommunicationInterface _interface, byte[] _epcCode, int _memBank, int _address, byte[] _data, byte[] _secureAccessPassword) throws MssException
	{
		// Uses the same padding as writeBytes, but done with direct commands inside one select and
		// secure-access session, without an inventory check first. A null select reply gives
		// WrongParameterException.
		byte[] dataWrite = _data;
		int writeByteCount = _data.length;
		byte[] optionalResult;

		// Select the IC by its EPC
		try
		{
			optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x00, _epcCode);
		}
		catch (Exception e) 
		{
			// Make sure that the select mechanism is correctly reset
			try
			{
				optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
			}
			catch (Exception inner) {
				// no exception handling
				InternalDev.devLog(inner);
			}
			
			throw e;
		}
		
		if(optionalResult != null)
		{
			if(_secureAccessPassword != null)
			{
				// Activate the secure access mode
				try
				{
					optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0xA3, new byte[]{optionalResult[0], optionalResult[1], _secureAccessPassword[0], _secureAccessPassword[1], _secureAccessPassword[2], _secureAccessPassword[3]});
				}
				catch (Exception e) 
				{
					// Make sure that the select mechanism is correctly reset
					try
					{
						optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
					}
					catch (Exception inner) 
					{
						// no exception handling
						InternalDev.devLog(inner);
					}
					
					throw e;
				}
			}
			
			if(optionalResult != null)
			{
				try {
					// Frame for reading one word
					byte[] frame = new byte[9];
					frame[0] = optionalResult[0];
					frame[1] = optionalResult[1];
					frame[2] = (byte)_memBank;
					frame[3] = 0;
					frame[4] = 0;
					frame[5] = 0;
					frame[6] = 0;
					frame[7] = 0;
					// Word count 0x0001 sits in bytes 7 and 8; the address bytes are filled in
					// before each read.
					frame[8] = 1;

					// check if data has to be extended to a word count
					if((_address % 2) != 0)
					{
						// Create Frame
						int startPoint = (_address / 2) << 1;
						
						// Read existing bytes
						frame[3] = (byte)((_address / 2) >> 24);
						frame[4] = (byte)((_address / 2) >> 16);
						frame[5] = (byte)((_address / 2) >> 8);
						frame[6] = (byte)(_address / 2);

						// Get Bytes
						try
						{
							optionalResult = executeDirectCommand(_interface, (byte)0xA1, frame);
						}
						catch (Exception e) 
						{
							try
							{
								optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
							}
							catch (Exception inner) {
								// no exception handling
								InternalDev.devLog(inner);
							}
							
							throw e;
						}
						if(optionalResult == null)
						{
							// Make sure that the select mechanism is correctly reset
							try
							{
								optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
							}
							catch (Exception inner) 
							{
								// no exception handling
								InternalDev.devLog(inner);
							}
							
							return false;
						}
						
						// For an odd address, the first byte of the read word is prepended; it
						// sits at reply offset 2, after the two prefix bytes. Example: address 5
						// reads word 2 and keeps byte 4.
						byte[] existingBytes = new byte[1];
						System.arraycopy(optionalResult, 2, existingBytes, 0, 1);
						
						dataWrite = new byte[(_data.length + existingBytes.length)];
						System.arraycopy(existingBytes, 0, dataWrite, 0, existingBytes.length);
						System.arraycopy(_data, 0, dataWrite, existingBytes.length, _data.length);
						
						writeByteCount = dataWrite.length;
						_address = startPoint;
					}
					
					if((writeByteCount % 2) != 0)
					{
						int wordCount = (((writeByteCount) / 2) + 1);
						// Reads the word that holds the byte after the data and appends its second
						// byte, at reply offset 3. Example: aligned address 4 with 3 bytes reads
						// word 3 and keeps byte 7.
						int readAddress = (_address + writeByteCount) / 2;
						
						// Read one word
						frame[3] = (byte)(readAddress >> 24);
						frame[4] = (byte)(readAddress >> 16);
						frame[5] = (byte)(readAddress >> 8);
						frame[6] = (byte)(readAddress);

						// Get Bytes
						try
						{
							optionalResult = executeDirectCommand(_interface, (byte)0xA1, frame);
						}
						catch (Exception e) 
						{
							try
							{
								optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
							}
							catch (Exception inner) 
							{
								// no exception handling
								InternalDev.devLog(inner);
							}
							
							throw e;
						}
						if(optionalResult == null)
						{
							// Make sure that the select mechanism is correctly reset
							try
							{
								optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
							}
							catch (Exception inner) 
							{
								// no exception handling
								InternalDev.devLog(inner);
							}
							
							return false;
						}
						
						byte[] updatedBytes = Arrays.copyOf(dataWrite, wordCount << 1);
						System.arraycopy(optionalResult, 3, updatedBytes, writeByteCount, 1);
						
						dataWrite = updatedBytes;
						writeByteCount = wordCount << 1;
					}

					// The prefix bytes come from optionalResult as last assigned. That is the
					// select or secure-access reply, or the reply of the last edge read when one
					// was made.
					int addressPTR = (_address / 2);
					int currentPtr = 0;
					
					// Frame for writing one word
					byte[] writeFrame = new byte[] {optionalResult[0], optionalResult[1], (byte)_memBank, 0, 0, 0, 0, 0, 0, 1};
					
					// Write word by word
					do
					{
						// Write frame: two prefix bytes, bank, a 4-byte big-endian word address,
						// two data bytes and a final byte 1.
						writeFrame[3] = (byte)(addressPTR >> 24);
						writeFrame[4] = (byte)(addressPTR >> 16);
						writeFrame[5] = (byte)(addressPTR >> 8);
						writeFrame[6] = (byte)(addressPTR);
						
						for(int i = 0; i < 2; i++)
						{
							if(currentPtr < dataWrite.length)
								writeFrame[7+i] = dataWrite[currentPtr];
							else
								writeFrame[7+i] = (byte)0x00;
							
							currentPtr++;
						}

						// Write one word
						try
						{
							optionalResult = executeDirectCommand(_interface, (byte)0xA2, writeFrame);
						}
						catch (Exception e) 
						{
							// no exception handling
							InternalDev.devLog(e);
							// A failed word write is logged, the selection reset and false
							// returned instead of throwing. Earlier words stay written.
							optionalResult = null;
						}
						
						if(optionalResult == null)
						{
							// Make sure that the select mechanism is correctly reset
							try
							{
								optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
							}
							catch (Exception inner) 
							{
								// no exception handling
								InternalDev.devLog(inner);
							}
							
							return false;
						}
						
						addressPTR++;
					}
					while (currentPtr < writeByteCount);
					
					// Make sure that the select mechanism is correctly reset
					try
					{
						optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
					}
					catch (Exception inner) 
					{
						// no exception handling
						InternalDev.devLog(inner);
					}
					
					return true;
				}
				catch (Exception e) 
				{
					// Make sure that the select mechanism is correctly reset
					try
					{
						optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
					}
					catch (Exception inner) 
					{
						// no exception handling
						InternalDev.devLog(inner);
					}
					
					throw e;
				}
			}
			
			// Make sure that the select mechanism is correctly reset
			try
			{
				optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
			}
			catch (Exception inner) 
			{
				// no exception handling
				InternalDev.devLog(inner);
			}
			
			throw new CommunicationException();
		}
		else
		{
			// Make sure that the select mechanism is correctly reset
			try
			{
				optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
			}
			catch (Exception inner) 
			{
				// no exception handling
				InternalDev.devLog(inner);
			}
			
			throw new WrongParameterException("Wrong EPC");
		}
	}

	/**
	 * Locks the EPC transponder parts to the requested state by using the secure method.
	 * Each mask and action value uses 2 bits.
	 * @param _interface CommunicationInterface
	 * @param _epcCode - byte[] EPC code of the target tag.
	 * @param secureAccessPassword - byte[] 32bit secure access password
	 * @return Locks sent successfully
	 * @throws MssException
	 */
	public static boolean lock_secure(CommunicationInterface _interface, byte[] _epcCode,
			int killPasswordMask,
			int killPasswordAction,
			int accessPasswordMask,
			int accessPasswordAction,
			int epcMask,
			int epcAction,
			int tidMask,
			int tidAction,
			int userMask,
			int userAction, byte[] secureAccessPassword) throws MssException
	{		
		// Packs ten 2-bit fields into 20 bits, highest bits first. The order is the kill, access,
		// EPC and TID masks, then the user mask, then the kill, access, EPC and TID actions, then
		// the user action. The low 4 bits of the third byte stay 0. Example: all masks 3 and all
		// actions 1 give FF D5 50.
		byte[] lockBits = new byte[] 
		{
				(byte)(	((killPasswordMask & 0x03) << 6) + ((accessPasswordMask & 0x03) << 4) + ((epcMask & 0x03) << 2) + (tidMask & 0x03)),
				(byte)(	((userMask & 0x03) << 6) + ((killPasswordAction & 0x03) << 4) + ((accessPasswordAction & 0x03) << 2) + (epcAction & 0x03)),
				(byte)(	((tidAction & 0x03) << 6) + ((userAction & 0x03) << 4))
		};
		
		return lock_secure(_interface, _epcCode, lockBits, secureAccessPassword);
	}
	
	/**
	 * Locks the EPC transponder parts to the requested state by using the secure mechanism.
	 * @param _interface CommunicationInterface
	 * @param _epcCode - byte[] EPC code of the target tag.
	 * @param lockBits byte[] LockBit
	 * @param secureAccessPassword - byte[] 32bit secure access password
	 * @return Locks sent successfully
	 * @throws MssException
	 */
	public static boolean lock_secure(CommunicationInterface _interface, byte[] _epcCode, byte[] lockBits, byte[] secureAccessPassword) throws MssException
	{		
		byte[] optionalResult;
		
		// Select the IC by its EPC
		try
		{
			optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x00, _epcCode);
		}
		catch (Exception e) 
		{
			// Make sure that the select mechanism is correctly reset
			try
			{
				optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
			}
			catch (Exception inner) 
			{
				// no exception handling
				InternalDev.devLog(inner);
			}
			
			throw e;
		}
		
		if(optionalResult != null)
		{
			if(secureAccessPassword != null)
			{
				// Activate the secure access mode
				try
				{
					optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0xA3, new byte[]{optionalResult[0], optionalResult[1], secureAccessPassword[0], secureAccessPassword[1], secureAccessPassword[2], secureAccessPassword[3]});
				}
				catch (Exception e) 
				{
					// Make sure that the select mechanism is correctly reset
					try
					{
						optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
					}
					catch (Exception inner) 
					{
						// no exception handling
						InternalDev.devLog(inner);
					}
					
					throw e;
				}
			}
			
			if(optionalResult != null)
			{
				// Lock frame: two prefix bytes followed by the three lock bytes, so lockBits must
				// hold at least 3 bytes.
				byte[] frame = new byte[5];
				frame[0] = optionalResult[0];
				frame[1] = optionalResult[1];
				frame[2] = lockBits[0];
				frame[3] = lockBits[1];
				frame[4] = lockBits[2];
				
				// On an exception, the reset 0x01 is sent by the catch and again by the finally;
				// on success only by the finally. The result is true when the lock reply is
				// non-null.
				try
				{
					optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0xA4, frame);
				}
				catch (Exception e)
				{
					// Make sure that the select mechanism is correctly reset
					try
					{
						ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
					}
					catch (Exception inner) 
					{
						// no exception handling
						InternalDev.devLog(inner);
					}
					throw e;
				}
				finally
				{
					// Deactivate secure access mode
					try {
						ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
					}
					catch (Exception e) 
					{
						// no exception handling
						InternalDev.devLog(e);
					}
				}
				
				return (optionalResult != null);
			}
			else
			{
				// Deactivate secure access mode
				try
				{
					optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
				}
				catch (Exception e) 
				{
					// no exception handling
					InternalDev.devLog(e);
				}
				
				throw new CommunicationException();
			}
		}
		else
		{
			try
			{
				optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
			}
			catch (Exception inner) {
				// no exception handling
				InternalDev.devLog(inner);
			}
			
			throw new WrongParameterException("Wrong EPC");
		}
	}	
	
	/**
	 * Kills the EPC transponder.
	 * @param _interface CommunicationInterface
	 * @param _epcCode - byte[] EPC code of the target tag.
	 * @param killPassword - byte[] 32bit kill password
	 * @return Kill sent successfully
	 * @throws MssException
	 */
	public static boolean kill(CommunicationInterface _interface, byte[] _epcCode, byte[] killPassword) throws MssException
	{			
		// The password is checked before any reader traffic and must be exactly 4 bytes.
		if(killPassword == null)
			throw new WrongParameterException("_killPassword");
		
		if(killPassword.length != 4)
			throw new WrongParameterException("_killPassword");
		
		byte[] optionalResult;
		
		// Select the IC by its EPC
		try
		{
			optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x00, _epcCode);
		}
		catch (Exception e) 
		{
			// Make sure that the select mechanism is correctly reset
			try
			{
				optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
			}
			catch (Exception inner) {
				
				// no exception handling
				InternalDev.devLog(inner);
			}
			
			throw e;
		}
		
		if(optionalResult != null)
		{
			// Kill frame: two prefix bytes from the select reply, the 4 password bytes and a final
			// 0. There is no secure-access step here.
			byte[] frame = new byte[7];
			frame[0] = optionalResult[0];
			frame[1] = optionalResult[1];
			frame[2] = killPassword[0];
			frame[3] = killPassword[1];
			frame[4] = killPassword[2];
			frame[5] = killPassword[3];
			frame[6] = 0;
			
			try
			{
				optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0xA5, frame);
			}
			catch (Exception e)
			{
				// Make sure that the select mechanism is correctly reset
				try
				{
					ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
				}
				catch (Exception inner) 
				{
					// no exception handling
					InternalDev.devLog(inner);
				}
				throw e;
			}
			finally
			{
				// Deactivate secure access mode
				try {
					ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
				}
				catch (Exception e)
				{
					// no exception handling
					InternalDev.devLog(e);
				}
			}
			
			// true only means the reader gave a non-null reply to the kill command.
			return (optionalResult != null);
		}
		else
		{
			// Deactivate secure access mode
			try {
				optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
			}
			catch (Exception e)
			{
				// no exception handling
				InternalDev.devLog(e);
			}
			
			throw new WrongParameterException("Wrong EPC");
		}
	}
	
	/**
	 * Writes a new PC and EPC into the transponder by using the secure mechanism.
	 * @param _interface CommunicationInterface
	 * @param _oldEpcCode EPC to identify the target tag.
	 * @param _oldPC - PC bytes written to the tag
	 * @param _newEpcCode - New EPC bytes 
	 * @param _secureAccessPassword - byte[] 32bit secure access password
	 * @return successful
	 * @throws MssException
	 */
	public static boolean writeEpc(CommunicationInterface _interface, byte[] _oldEpcCode, byte[] _oldPC, byte[] _newEpcCode, byte[] _secureAccessPassword) throws MssException
	{
		byte[] optionalResult;

		// Select the IC by its EPC
		try
		{
			optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x00, _oldEpcCode);
		}
		catch (Exception e) 
		{
			// Make sure that the select mechanism is correctly reset
			try
			{
				optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
			}
			catch (Exception inner) 
			{
				// no exception handling
				InternalDev.devLog(inner);
			}
			
			throw e;
		}
		
		if(optionalResult != null)
		{
			if(_secureAccessPassword != null)
			{
				// Activate the secure access mode
				try
				{
					optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0xA3, new byte[]{optionalResult[0], optionalResult[1], _secureAccessPassword[0], _secureAccessPassword[1], _secureAccessPassword[2], _secureAccessPassword[3]});
				}
				catch (Exception e) 
				{
					// Make sure that the select mechanism is correctly reset
					try
					{
						optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
					}
					catch (Exception inner) 
					{
						// no exception handling
						InternalDev.devLog(inner);
					}
					
					throw e;
				}
			}
			
			if(optionalResult != null)
			{
				// Writes _oldPC to bank 1, word 1, before any EPC word. The frame layout matches
				// writeBytes_secure, and _oldPC must hold at least 2 bytes.
				byte[] frame = new byte[10];
				frame[0] = optionalResult[0];
				frame[1] = optionalResult[1];
				frame[2] = (byte)1;
				frame[3] = 0;
				frame[4] = 0;
				frame[5] = 0;
				frame[6] = 1;
				frame[7] = _oldPC[0];
				frame[8] = _oldPC[1];	
				frame[9] = 1;				
				
				try
				{
					optionalResult = executeDirectCommand(_interface, (byte)0xA2, frame);
				}
				catch (Exception e)
				{
					// Make sure that the select mechanism is correctly reset
					try
					{
						optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
					}
					catch (Exception inner) 
					{
						// no exception handling
						InternalDev.devLog(inner);
					}
					
					throw e;
				}
				
				if(optionalResult != null)
				{
					// EPC words start at word address 2 and are written two bytes per frame, so
					// _newEpcCode is read in pairs.
					long paramAdr = 2;
					int paramPtr = 0;
					while(paramPtr < _newEpcCode.length)
					{
						frame[3] = (byte)(((paramAdr) & 0xFF000000L) >> 24);
						frame[4] = (byte)(((paramAdr) & 0x00FF0000L) >> 16);
						frame[5] = (byte)(((paramAdr) & 0x0000FF00L) >> 8);
						frame[6] = (byte)((paramAdr) & 0x000000FFL);	
						frame[7] = _newEpcCode[paramPtr];
						frame[8] = _newEpcCode[paramPtr+1];
						frame[9] = 1;
						
						try
						{
							optionalResult = executeDirectCommand(_interface, (byte)0xA2, frame);
						}
						catch (Exception e)
						{
							// Make sure that the select mechanism is correctly reset
							try
							{
								optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
							}
							catch (Exception inner) 
							{
								// no exception handling
								InternalDev.devLog(inner);
							}
							
							throw e;
						}
						
						// A null reply stops the loop, and the remaining words are not written.
						if(optionalResult == null)
							break;
						
						paramAdr++;
						paramPtr += 2;
					}
					
					// paramAdr reaches words + 2 only when every EPC word write got a reply. After
					// a break it stays short and the method returns false. Example: a 12-byte EPC
					// needs 6 writes and ends at 8.
					if(paramAdr == ((_newEpcCode.length / 2) + 2))
					{
						// Make sure that the select mechanism is correctly reset
						try
						{
							optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
						}
						catch (Exception inner) 
						{
							// no exception handling
							InternalDev.devLog(inner);
						}
						
						return true;
					}
				}
			}
			
			// Make sure that the select mechanism is correctly reset
			try
			{
				optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
			}
			catch (Exception inner) {
				// no exception handling
				InternalDev.devLog(inner);
			}
			
			return false;
		}
		else
		{
			try
			{
				optionalResult = ISO18000_6_v4.executeDirectCommand(_interface, (byte)0x01, null);
			}
			catch (Exception inner) 
			{
				// no exception handling
				InternalDev.devLog(inner);
			}
			
			throw new WrongParameterException("Wrong EPC");
		}
	}
}
