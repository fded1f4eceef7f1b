package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.ReaderIDInfo;

/**
 * Collection of reader commands
 * </br>
 * Subfunction of {@link RFIDFunctions_3000}
 *
 */
public class Reader_3000
{
	/** command byte of {@link #readReaderID(CommunicationInterface)} */
	public static final byte CMD_ReadReaderID = (byte) 0x10;
	/** command byte of the writeEEPROM calls */
	public static final byte CMD_WriteEEPROM = (byte) 0x11;
	
	
	/**
	 * Reads the reader identification. The reader resets its RF part with it, so a selected tag
	 * has to be selected again afterwards.
	 * <i>Result data: [ID 3 bytes, low first][HW major][HW minor][FW major][FW minor][type flags]</i>
	 * @param inter communication interface to the reader
	 * @return reader ID information / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static ReaderIDInfo readReaderID(CommunicationInterface inter) throws MssException
	{
		//result
		byte[] result = null;
		//command
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMD_ReadReaderID, null, null, null);
		
		result = inter.sendAndReceive(command, inter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 0)
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
		
		return new ReaderIDInfo(RFIDFunctions_3000.mProtocol_3000.getDataBytes(result));
	}
	
	/**
	 * Writes one byte to the reader's EEPROM
	 * @param inter communication interface to the reader
	 * @param address EEPROM address
	 * @param value byte to write
	 * @return true if success / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static boolean writeEEPROM(CommunicationInterface inter, int address, byte value) throws MssException
	{
		return writeEEPROM(inter, address, new byte[] { value });
	}
	
	/**
	 * Writes bytes to the reader's EEPROM, starting at the given address
	 * <i>Data: [address hi][address lo][bytes...]</i>
	 * @param inter communication interface to the reader
	 * @param address EEPROM address of the first byte
	 * @param values bytes to write
	 * @return true if success / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static boolean writeEEPROM(CommunicationInterface inter, int address, byte[] values) throws MssException
	{
		//result
		byte[] result = null;
		//address bytes
		byte[] parameters = new byte[] { (byte) (address >> 8), (byte) (address) };
		//command
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMD_WriteEEPROM, null, parameters, values);
		
		result = inter.sendAndReceive(command, inter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 0)
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
		
		return true;
	}
}
