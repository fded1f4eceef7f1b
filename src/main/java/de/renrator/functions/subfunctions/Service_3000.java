package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;

/**
 * Collection of service commands
 * </br>
 * Subfunction of {@link RFIDFunctions_3000}
 *
 */
public class Service_3000
{
	
	
	/**
	 * Enables stream mode
	 * @param inter communication interface to the reader
	 * @return true if success / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static boolean enable(CommunicationInterface inter) throws MssException
	{
		//result
		byte[] result = null;
		//command
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xEB, null, new byte[] { 1 }, new byte[] { 0x23, 0x24, 0x25, 0x26 });
		
		result = inter.sendAndReceive(command, inter.isBtInterface(), false);
		
		// A null reply means nothing came back and is reported as CommunicationException, kept
		// apart from reader error codes.
		if (result == null)
			throw new CommunicationException();
		
		// Any non-zero result byte is a reader-side failure; the code itself travels in the
		// exception so callers can tell errors apart.
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 0)
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
		
		// Always true here; failure is signalled only by the exceptions above.
		return true;
	}
	
	/**
	 * Disables stream mode
	 * @param inter communication interface to the reader
	 * @return true if success / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static boolean disable(CommunicationInterface inter) throws MssException
	{
		//result
		byte[] result = null;
		//command
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xEB, null, new byte[] { 0 }, null);
		
		// Unlike enable, which sends 1 plus four extra bytes, disable sends parameter 0 with no
		// extra data.
		result = inter.sendAndReceive(command, inter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 0)
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
		
		return true;
	}
	
	/**
	 * Erases the page at the given address of the reader's memory
	 * @param inter communication interface to the reader
	 * @param address page address
	 * @return true if success / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static boolean flashErase(CommunicationInterface inter, int address) throws MssException
	{
		//result
		byte[] result = null;
		//function byte
		byte fb = 0x03;
		//page address bytes
		byte pab2 = (byte) (address >> 16);
		// The address goes out as three big-endian bytes and only bits 0 to 23 are kept, e.g.
		// 0x012345 becomes 0x01, 0x23, 0x45.
		byte pab1 = (byte) (address >> 8);
		byte pab0 = (byte) (address);
		//array with command parameters
		byte[] parameters = new byte[] { fb, pab2, pab1, pab0 };
		//command
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xEC, null, parameters, null);
		
		// This is the only call in this class that passes an extra 1000 to sendAndReceive; keep it
		// when changing the erase call.
		result = inter.sendAndReceive(command, inter.isBtInterface(), false, 1000);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 0)
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
		
		return true;
	}
	
	/**
	 * Writes a complete page of data to the reader's memory
	 * @param inter communication interface to the reader
	 * @param address page address
	 * @param pagedata page data
	 * @return true if success / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static boolean flashUpdate(CommunicationInterface inter, int address, byte[] pagedata) throws MssException
	{
		//result
		byte[] result = null;
		//function byte
		byte fb = 0x00;
		//page address bytes
		byte pab2 = (byte) (address >> 16);
		// Same 24-bit address encoding as flashErase; the function byte 0x00 (write) vs 0x03
		// (erase) vs 0x01 (read) selects the action of command 0xEC.
		byte pab1 = (byte) (address >> 8);
		byte pab0 = (byte) (address);
		//array with command parameters
		byte[] parameters = new byte[] { fb, pab2, pab1, pab0 };
		//command
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xEC, null, parameters, pagedata);
		
		// The page data is sent as payload unchecked, so its length is up to the caller.
		result = inter.sendAndReceive(command, inter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 0)
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
		
		return true;
	}
	
	/**
	 * Reads a complete page of data from the reader's memory
	 * @param inter communication interface to the reader
	 * @param address page address
	 * @return array containing the page's data / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static byte[] flashReadPage(CommunicationInterface inter, int address) throws MssException
	{
		//result
		byte[] result = null;
		//function byte
		byte fb = 0x01;
		//page address bytes
		byte pab2 = (byte) (address >> 16);
		// Reads carry a fifth parameter byte, 0x80, that erase and write do not send.
		byte pab1 = (byte) (address >> 8);
		byte pab0 = (byte) (address);
		//array with command parameters
		byte[] parameters = new byte[] { fb, pab2, pab1, pab0, (byte) 0x80 };
		//command
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xEC, null, parameters, null);
		
		result = inter.sendAndReceive(command, inter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		// On success only the data part of the reply is returned, not the whole frame.
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 0)
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
		else
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
	}
	
	/**
	 * Sets sleep mode
	 * @param inter communication interface to the reader
	 * @param sleep_mode sleep mode byte
	 * @return true if success / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static boolean setSleep(CommunicationInterface inter, byte sleep_mode) throws MssException
	{
		//result
		byte[] result = null;
		//command
		byte[] parameters = new byte[] { sleep_mode };
		// sleep_mode is passed through unchanged as the single parameter.
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xF3, null, parameters, null);
		
		result = inter.sendAndReceive(command, inter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 0)
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
		
		return true;
	}
}
