package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;

/**
 * Service commands of the v4 protocol, all sent as command 0xF0 with caller-given parameters and
 * payload.
 */
public class Service_v4
{
	private final static byte[]
			temperatureRequest = new byte[]
					{
							(byte) 0x10,
							(byte) 0xFF,
					};
	
	
	/**
	 * Executes service functions
	 * @param _commInter communication interface to the reader
	 * @param _parameters service function parameters according to protocol description
	 * @param _payload service function payload data according to protocol description
	 * @return service function response data according to protocol description
	 * @throws MssException on communication or reader error
	 */
	public static byte[] exeServiceCmd(CommunicationInterface _commInter, byte[] _parameters, byte[] _payload) throws MssException
	{
		//Result
		byte[] result = null;
		//Command to send
		byte[] cmd_to_send = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0xF0, _parameters, _payload, null);
		
		result = _commInter.sendAndReceive(cmd_to_send, _commInter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(result) != 0)
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(result));
		
		return RFIDFunctions_v4.mProtocol_v4.getDataBytes(result);
	}
	
	/**
	 * Executes service read temperature function
	 * @param _commInter communication interface to the reader
	 * @return read temperature (raw value divided by 10)
	 * @throws MssException if the temperature could not be read
	 */
	public static double getInternalTemperature(CommunicationInterface _commInter) throws MssException
	{
		try
		{
			byte[] data = exeServiceCmd(_commInter, temperatureRequest, new byte[] { (byte) 0x00, (byte) 0x00 });
			// The first two reply bytes form an unsigned big-endian value in tenths, e.g. 0x00,
			// 0xEB gives 235 and returns 23.5; a shorter reply throws and is caught below.
			if (data != null)
				return (((data[0] & 0xFF) << 8) + (data[1] & 0xFF)) / 10.0;
		}
		catch (Exception e)
		{
			InternalDev.devLog(e);
		}
		
		// Reached on a null reply or any caught exception, so reader errors also surface as
		// CommunicationException.
		throw new CommunicationException();
	}
}
