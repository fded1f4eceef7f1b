package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.NTAG_VersionInfo;

/**
 * Collection of NFC NTAG commands
 * </br>
 * Subfunction of {@link RFIDFunctions_3000}
 *
 */
public class NTAG_3000
{
	/** command byte of {@link #NTAG_GetVersion(CommunicationInterface)} */
	public static final byte CMD_GetVersion = (byte) 0xA2;
	
	
	/**
	 * Sends GET_VERSION to the selected ISO14443A tag
	 * @param _commInter communication interface to the reader
	 * @return version information if success / NULL if no tag / throws exception if not
	 * @throws MssException on communication or reader error (also if the tag does not know the command)
	 */
	public static NTAG_VersionInfo NTAG_GetVersion(CommunicationInterface _commInter) throws MssException
	{
		//result
		byte[] result = null;
		//command to send
		byte[] cmd_to_send = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMD_GetVersion, null, null, null);
		
		result = _commInter.sendAndReceive(cmd_to_send, _commInter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
		{
			byte[] data = RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
			// NTAG_VersionInfo reads bytes 1 to 7.
			if (data.length < 8)
				throw new CommunicationException();
			return new NTAG_VersionInfo(data);
		}
		else
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 36)
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			else
				return null;
		}
	}
}
