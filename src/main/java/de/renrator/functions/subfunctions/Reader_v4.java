package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.HardwareInfo;
import de.renrator.utils.ReaderIDInfo;

// - Commands for the reader itself

public class Reader_v4
{
	/**
	 * Reads the identification of the reader.
	 * <i>Result data: [ID 3 bytes, low first][HW major][HW minor][FW major][FW minor][type flags]</i>
	 * @param _interface CommunicationInterface
	 * @return ReaderIDInfo
	 * @throws MssException
	 */
	public static ReaderIDInfo getReaderInformation(CommunicationInterface _interface) throws MssException
	{
		return new ReaderIDInfo(getDataBytes(sendAndReceive(_interface, CMDList_v4.Reader_GetReaderInformation, StdParams_v4.GET, null)));
	}

	/**
	 * Reads the hardware information of the reader.
	 * <i>Result data: [device type 2][HW info 2][FW info 3][protocol mask][ASIC count]{[length][ASIC info]}...</i>
	 * @param _interface CommunicationInterface
	 * @return HardwareInfo
	 * @throws MssException
	 */
	public static HardwareInfo getHardwareInformation(CommunicationInterface _interface) throws MssException
	{
		return new HardwareInfo(getDataBytes(sendAndReceive(_interface, CMDList_v4.Reader_GetHardwareInformation, StdParams_v4.GET, null)));
	}

	/**
	 * Reads one EEPROM cell of the reader.
	 * <i>Data: [memory][address hi][address lo], result data: [value]</i>
	 * @param _interface CommunicationInterface
	 * @param _memory byte - EEPROM area
	 * @param _address int - cell address in the area
	 * @return the cell value (0..255)
	 * @throws MssException
	 */
	public static int readEEPROM(CommunicationInterface _interface, byte _memory, int _address) throws MssException
	{
		byte[] data = getDataBytes(sendAndReceive(_interface, CMDList_v4.Reader_ReadEEPROM, StdParams_v4.GET, new byte[] {_memory, (byte)(_address >> 8), (byte)(_address)}));
		if(data.length < 1)
			throw new CommunicationException();
		return data[0] & 0xFF;
	}

	/**
	 * Stops the script running on the reader.
	 * @param _interface CommunicationInterface
	 * @return true if the reader reports the script stopped, false for any other result
	 * @throws MssException
	 */
	public static boolean stopScript(CommunicationInterface _interface) throws MssException
	{
		byte[] response = sendAndReceive(_interface, CMDList_v4.Reader_StopScript, StdParams_v4.SET, null);
		return (RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00);
	}

	/**
	 * Restarts the reader.
	 * @param _interface CommunicationInterface
	 * @throws MssException
	 */
	public static void softReset(CommunicationInterface _interface) throws MssException
	{
		getDataBytes(sendAndReceive(_interface, CMDList_v4.Reader_SoftReset, StdParams_v4.SET, null));
	}

	/**
	 * Reads the state of a trigger (scan key) of the reader.
	 * <i>Data: [trigger], result data: [state], 0 = released</i>
	 * @param _interface CommunicationInterface
	 * @param _trigger byte - trigger number
	 * @return true while the trigger is pressed
	 * @throws MssException
	 */
	public static boolean getTrigger(CommunicationInterface _interface, byte _trigger) throws MssException
	{
		byte[] data = getDataBytes(sendAndReceive(_interface, CMDList_v4.Reader_GetTrigger, StdParams_v4.GET, new byte[] {_trigger}));
		if(data.length < 1)
			throw new CommunicationException();
		return (data[0] != 0);
	}

	/**
	 * Hands data to the script running on the reader. Nothing is read here: the answer is a v4
	 * frame the caller receives itself.
	 * @param _interface CommunicationInterface
	 * @param _data byte[] - data for the script
	 * @throws CommunicationPortBusyException
	 */
	public static void sendSpcTrigger(CommunicationInterface _interface, byte[] _data) throws CommunicationPortBusyException
	{
		_interface.sendOnly(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(CMDList_v4.Reader_CMD, CMDList_v4.Reader_SpcTrigger, StdParams_v4.SET, _data), _interface.isBtInterface());
	}

	/**
	 * Sends one reader command.
	 * @return the answer, never null
	 * @throws MssException CommunicationException when the reader does not answer
	 */
	private static byte[] sendAndReceive(CommunicationInterface _interface, byte[] _subCommand, byte[] _params, byte[] _data) throws MssException
	{
		byte[] response = _interface.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(CMDList_v4.Reader_CMD, _subCommand, _params, _data), _interface.isBtInterface(), false);
		if(response == null)
			throw new CommunicationException();
		return response;
	}

	/**
	 * @return the data bytes of an answer with result 0x00
	 * @throws ReaderErrorException for any other result
	 */
	private static byte[] getDataBytes(byte[] _response) throws ReaderErrorException
	{
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(_response) != 0x00)
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(_response));
		return RFIDFunctions_v4.mProtocol_v4.getDataBytes(_response);
	}
}
