package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;

/**
 * Collection of transparent command execution functions
 * </br>
 * Subfunction of {@link RFIDFunctions_3000}
 *
 */
public class Transparent_3000
{
	/**
	 * Executes custom commands
	 * @param _commInter communication interface to the reader
	 * @param address address byte
	 * @param tc tag-type byte
	 * @param along first length byte
	 * @param asub second length byte
	 * @param blength baudrate byte
	 * @param conf configuration byte
	 * @param gap up to two gap bytes (may be null)
	 * @param payload custom command data
	 * @return Response byte array if success / throws exception if not
	 * @throws MssException if communication or execution failed
	 */
	public static byte[] execute(CommunicationInterface _commInter, byte address, byte tc, byte along, byte asub, byte blength, byte conf, byte[] gap, byte[] payload) throws MssException
	{		
		// Missing gap bytes default to 0; bytes beyond the second are ignored.
		byte gap1 = 0;
		byte gap2 = 0;
		if (gap != null) {
		    if (gap.length > 0)
			    gap1 = gap[0];

            if (gap.length > 1)
                gap2 = gap[1];
        }
		//Command parameter
		byte[] command_parameters = new byte[] { address, tc, along, asub, blength, conf, gap1, gap2 };
		//Command to send
		byte[] cmd_to_send = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x7D, null, command_parameters, payload);
		
		//any error, including a reader error, ends in a CommunicationException
		try
		{
			byte[] result = _commInter.sendAndReceive(cmd_to_send, _commInter.isBtInterface(), false);
			
			// A null reply skips this block and ends in the CommunicationException below.
			if (result != null)
			{
				// The reader's result code reaches the caller.
				if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 0)
					throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
				
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
			}
		}
		catch (ReaderErrorException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			InternalDev.devLog(e);
		}
		
		throw new CommunicationException();
	}
}
