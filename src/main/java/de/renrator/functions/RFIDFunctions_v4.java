package de.renrator.functions;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.functions.subfunctions.ISO18000_6_v4;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.protocols.Protocol_v4;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ProtocolTypeEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;

import java.util.Arrays;
import java.util.List;

/**
 * v4 (UHF) reader implementation of RFIDFunctionsInterface. Port name, timeout, system mask,
 * interface type and page live in static GlobalParameters fields, so every instance shares them.
 * The page is the memory bank that readBytes and writeBytes use.
 */
public class RFIDFunctions_v4 implements RFIDFunctionsInterface {
	private final CommunicationInterface commInterface;				//Object for communication
	public static final Protocol_v4 mProtocol_v4 = new Protocol_v4();
	private boolean connected = false;

	/**
	 * Class constructor
	 * @param context context
	 * @param portType port type (2 Bluetooth, 4 FTDI, 5 BLE)
	 */
	public RFIDFunctions_v4(Context context, int portType) {
		commInterface = new AND_CommHandler(context, portType);
		commInterface.setBaudrate(57600);
	}

	/**
	 * This constructor uses the given communication interface as it is.
	 */
	public RFIDFunctions_v4(CommunicationInterface commInterface, Context context) {
		this.commInterface = commInterface;
	}

	/* (non-Javadoc)
	 * @see de.renrator.interfaces.RFIDFunctionsInterface#initialize()
	 */
	@Override
	public void initialize() throws MssException {
		if (commInterface!=null) {
			commInterface.connect(GlobalParameters.mPortName);
			connected = true;
		}
	}

	/**
	 * @return true if reader is connected and working
	 */
	@Override
	public boolean isConnected() {
		if (commInterface!=null && connected) {
			return commInterface.isConnected();
		}
		return false;
	}

	/**
	 * @return true if connecting
	 */
	@Override
	public boolean isConnecting() {
		if (commInterface!=null && connected) {
			return commInterface.isConnecting();
		}
		return false;
	}

	/**
	 * @return port type
	 */
	@Override
	public int getPortType() {
		return commInterface.getPortType();
	}

	/* (non-Javadoc)
	 * @see de.renrator.interfaces.RFIDFunctionsInterface#terminate()
	 */
	@Override
	public void terminate() {
		if (commInterface!=null) {
			commInterface.disconnect();
			connected = false;
		}
	}

	/* (non-Javadoc)
	 * @see de.renrator.interfaces.RFIDFunctionsInterface#getCommunicationHandle()
	 */
	@Override
	public CommunicationInterface getCommunicationHandle() {
		return commInterface;
	}

	@Override
	public void setPortName(final String portName) {
		GlobalParameters.mPortName = portName;
	}

	@Override
	public String getPortName() {
		return GlobalParameters.mPortName;
	}

	@Override
	public void setTimeout(final int functionsTimeout) {
		GlobalParameters.mFunctionsTimeout = functionsTimeout;
	}

	@Override
	public int getTimeout() {
		return GlobalParameters.mFunctionsTimeout;
	}

	@Override
	public long getSystemMask() {
		return GlobalParameters.mSystemMask;
	}

	@Override
	public void setSystemMask(long sysMask) {
		GlobalParameters.mSystemMask = sysMask;
	}

	@Override
	public int getInterfaceType() {
		return GlobalParameters.mInterfaceType;
	}

	@Override
	public void setInterfaceType(int interfaceType) {
		GlobalParameters.mInterfaceType = interfaceType;
	}

	@Override
	public void setPage(int page) {
		GlobalParameters.mPage = page;
	}

	@Override
	public int getPage() {
		return GlobalParameters.mPage;
	}

	@Override
	public int getProtocolType() {
		return ProtocolTypeEnum.Protocol_v4;
	}

	@Override
	public void setProtocolType(int protocolType) {
		// the v4 functions keep no state that depends on the protocol type
	}

	/**
	 * Reads the ID and the hardware information of the connected reader.
	 * @return reader ID information or null on error
	 */
	@Override
	public ReaderIDInfo readReaderID() {
		try {
			ReaderIDInfo rdr = Reader_v4.getReaderInformation(commInterface);
			rdr.setHwInfo(Reader_v4.getHardwareInformation(commInterface));
			return rdr;
		} catch (MssException e) {
			InternalDev.devLog(e);
			return null;
		}
	}

	/**
	 * Runs inventories until a tag answers or the function timeout has passed.
	 * @return the EPC of the first tag found, or null
	 */
	@Override
	public byte[] identify() throws MssException {
		long start, current;
		List<byte[]> epcCodes;
		start = System.currentTimeMillis();
		do {
			current = System.currentTimeMillis();
			epcCodes = ISO18000_6_v4.readEPCCodes(commInterface);
			if (!epcCodes.isEmpty()) return epcCodes.get(0);
		} while ((current - start) < GlobalParameters.mFunctionsTimeout);
		return null;
	}

	/**
	 * Reads bytes from the memory bank set as page.
	 */
	@Override
	public byte[] readBytes(byte[] epc, int byteAddress, int amount) throws MssException {
		return ISO18000_6_v4.readBytes(commInterface, epc, GlobalParameters.mPage, byteAddress, amount);
	}

	/**
	 * Writes bytes into the memory bank set as page; with verify, they are read back and compared.
	 */
	@Override
	public boolean writeBytes(byte[] epc, int byteAddress, byte[] wrData, boolean verify) throws MssException {
		boolean written = ISO18000_6_v4.writeBytes(commInterface, epc, GlobalParameters.mPage, byteAddress, wrData, false);
		if (written && verify)
			return Arrays.equals(wrData, readBytes(epc, byteAddress, wrData.length));
		return written;
	}

	/**
	 * Reads the temperature sensor of the first tag found.
	 * @param sensType sensor type as taken by ISO18000_6_v4.readTemperature (0 = automatic)
	 * @return sensor info or null if no tag or no data
	 */
	@Override
	public TELIDSensorInfo getSensorData(int sensType) throws MssException {
		byte[] epc = identify();
		if (epc==null) return null;
		return ISO18000_6_v4.readTemperature(commInterface, (byte) sensType, epc);
	}

	/**
	 * A script running on the reader (bit 0 of EEPROM cell 30) means SPC, else DOC.
	 */
	@Override
	public ReaderModeInfo getReaderMode() throws MssException {
		return new ReaderModeInfo((byte)(Reader_v4.readEEPROM(commInterface, (byte)0x00, 30) & 0x01), null);
	}

	/**
	 * DOC stops the running script. Starting a script (SPC) is not supported.
	 */
	@Override
	public boolean setReaderMode(ReaderModesEnum mode) throws MssException {
		if (mode == ReaderModesEnum.DOC) {
			return Reader_v4.stopScript(commInterface);
		}
		return false;
	}

	/**
	 * The EPC of the first tag found: the v4 reader tells no tag type.
	 * @return "UID: " and the EPC, or null if no tag answers
	 */
	@Override
	public String getTagParameters() {
		byte[] epc = null;
		try {
			epc = identify();
		} catch (MssException e) {
			InternalDev.devLog(e);
		}
		if (epc==null) return null;
		return "UID: "+ HelperFunctions.bytesToHexStr(epc);
	}

	/**
	 * @return 0: the v4 reader tells no size of the user memory
	 */
	@Override
	public int getTagMaxLength() {
		return 0;
	}

	@Override
	public boolean setAutoOff(int seconds) {
		//no auto off parameter supported yet
		return false;
	}

	/**
	 * Hands the data to the script running on the reader (SPC trigger); what the script gives out
	 * comes by itself, see receiveOutputData.
	 * @param waitForReply true: wait for the reader's answer to the trigger
	 * @return true if sent and, when waited for, the reader answered
	 */
	@Override
	public boolean sendScriptData(byte[] data, boolean waitForReply) throws MssException {
		Reader_v4.sendSpcTrigger(commInterface, data);
		return !waitForReply || commInterface.receiveOnly(false) != null;
	}

	@Override
	public byte[] receiveOutputData() {
		return receiveOutputData(true);
	}

	/**
	 * Receives a v4 frame the reader sends (e.g. a script's output), as RFIDFunctions does.
	 * @param clearInputFirst passed on to receiveOnly (true first drops the bytes already received)
	 * @return data bytes if the result byte is 0, otherwise null
	 */
	@Override
	public byte[] receiveOutputData(boolean clearInputFirst) {
		try {
			byte[] inBuffer = commInterface.receiveOnly(clearInputFirst);
			if (inBuffer != null && mProtocol_v4.getResultByte(inBuffer) == 0x00) {
				return mProtocol_v4.getDataBytes(inBuffer);
			}
		} catch (CommunicationPortBusyException e) {
			InternalDev.devLog(e);
		}
		return null;
	}

	@Override
	public byte[] readCustomUserMemory() {
		return null;
	}

	@Override
	public boolean programCustomUserMemory(byte[] userMem) {
		return false;
	}
}
