package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;

/**
 * Collection of PicoTag commands
 * </br>
 * Subfunction of {@link RFIDFunctions_3000}
 *
 */
public class PICO_3000
{
	/** command byte of {@link #readUID(CommunicationInterface)} */
	public static final byte CMD_ReadUID = (byte) 0x91;
	
	
	/**
	 * Reads the UID of the tag in the field
	 * @param _commInter communication interface to the reader
	 * @return UID if success / NULL if no tag / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static byte[] readUID(CommunicationInterface _commInter) throws MssException
	{
		//result
		byte[] result = null;
		//command to send
		byte[] cmd_to_send = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMD_ReadUID, null, null, null);
		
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
