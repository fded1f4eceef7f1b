package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.ISO14443A_UidSak;

import java.util.Arrays;

/**
 * Collection of ISO14443A commands
 * </br>
 * Subfunction of {@link RFIDFunctions_3000}
 *
 */
public class ISO14443A_3000
{
	/** command byte of {@link #readUID(CommunicationInterface)} */
	public static final byte CMD_ReadUID = (byte) 0xA0;
	/** command byte of {@link #readBlock(CommunicationInterface, byte)} */
	public static final byte CMD_ReadBlock = (byte) 0xA1;
	
	
	/**
	 * Selects a tag in the field and reads its UID and SAK
	 * <i>Result data: [SAK][UID...]</i>
	 * @param _commInter communication interface to the reader
	 * @return UID and SAK if success / NULL if no tag / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static ISO14443A_UidSak readUID(CommunicationInterface _commInter) throws MssException
	{
		//result
		byte[] result = null;
		//command to send
		byte[] cmd_to_send = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMD_ReadUID, null, null, null);
		
		result = _commInter.sendAndReceive(cmd_to_send, _commInter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
		{
			byte[] data = RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
			if (data.length < 2)
				throw new CommunicationException();
			return new ISO14443A_UidSak(Arrays.copyOfRange(data, 1, data.length), data[0]);
		}
		else
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 36)
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			else
				return null;
		}
	}
	
	/**
	 * Reads 1 block of the selected tag
	 * @param _commInter communication interface to the reader
	 * @param _block_nr block number
	 * @return block content if success / NULL if no tag / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static byte[] readBlock(CommunicationInterface _commInter, byte _block_nr) throws MssException
	{
		//result
		byte[] result = null;
		//command to send
		byte[] cmd_to_send = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMD_ReadBlock, null, new byte[] { _block_nr }, null);
		
		result = _commInter.sendAndReceive(cmd_to_send, _commInter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
		else
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 36)
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			else
				return null;
		}
	}
}
