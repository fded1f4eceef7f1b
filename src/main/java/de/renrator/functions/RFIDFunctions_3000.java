package de.renrator.functions;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.MssException;
import de.renrator.functions.subfunctions.ISO14443A_3000;
import de.renrator.functions.subfunctions.PICO_3000;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.TELID200_3000;
import de.renrator.functions.subfunctions.iID_G_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.protocols.Protocol_3000;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ISO14443A_UidSak;
import de.renrator.utils.ProtocolTypeEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;
import de.renrator.utils.SystemMaskEnum;
import de.renrator.utils.TagParameters;

/**
 * 3000 reader implementation of RFIDFunctionsInterface. Port name, timeout, system mask,
 * interface type, page and tag type live in static GlobalParameters fields, so every instance
 * shares them.
 */
public class RFIDFunctions_3000 implements RFIDFunctionsInterface {
	private final CommunicationInterface commInterface;				//Object for communication
	public static final Protocol_3000 mProtocol_3000 = new Protocol_3000();
	private boolean connected = false;

	/**
	 * This constructor uses the given communication interface as it is.
	 */
	public RFIDFunctions_3000(CommunicationInterface commInterface, Context context) {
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
		return ProtocolTypeEnum.Protocol_3000;
	}

	@Override
	public void setProtocolType(int protocolType) {
		// the 3000 functions keep no state that depends on the protocol type
	}

	/**
	 * Reads the ID information of the connected reader.
	 * @return reader ID information or null on error
	 */
	@Override
	public ReaderIDInfo readReaderID() {
		try {
			return Reader_3000.readReaderID(commInterface);
		} catch (MssException e) {
			InternalDev.devLog(e);
			return null;
		}
	}

	/**
	 * Tries the families of the system mask (iID-G, ISO14443A, PicoTag) until a tag answers or the
	 * function timeout has passed, and keeps the tag type in GlobalParameters.mTagType.
	 * @return the UID of the tag found, or null
	 */
	@Override
	public byte[] identify() throws MssException {
		long start, current;
		byte[] uid;
		start = System.currentTimeMillis();
		do {
			current = System.currentTimeMillis();
			//iID-G: readROC sets the tag type, read and write check the UID through PICO_3000
			if ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_IID_G) != 0) {
				if (iID_G_3000.readROC(commInterface) != null) {
					uid = PICO_3000.readUID(commInterface);
					if (uid != null) return uid;
				}
			}
			//ISO14443A
			if ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO14443A) != 0) {
				ISO14443A_UidSak uidSak = ISO14443A_3000.readUID(commInterface);
				if (uidSak != null) {
					GlobalParameters.mTagType = uidSak.getTagType(commInterface);
					return uidSak.getUid();
				}
			}
			//PicoTag
			if ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_PICOTAG) != 0) {
				uid = PICO_3000.readUID(commInterface);
				if (uid != null) {
					GlobalParameters.mTagType = 248;
					return uid;
				}
			}
		} while ((current - start) < GlobalParameters.mFunctionsTimeout);
		return null;
	}

	/**
	 * Reads bytes from the tag with the given UID (iID-G and PicoTag).
	 */
	@Override
	public byte[] readBytes(byte[] uid, int byteAddress, int amount) throws MssException {
		return iID_G_3000.readBytes(commInterface, uid, byteAddress, amount);
	}

	/**
	 * Writes bytes to the tag with the given UID (iID-G and PicoTag); verify reads them back.
	 */
	@Override
	public boolean writeBytes(byte[] uid, int byteAddress, byte[] wrData, boolean verify) throws MssException {
		if (!iID_G_3000.writeBytes(commInterface, uid, byteAddress, wrData, false)) return false;
		return !verify || HelperFunctions.compareBytes(wrData, iID_G_3000.readBytes(commInterface, uid, byteAddress, wrData.length));
	}

	/**
	 * Reads a TELID sensor.
	 * @param sensType sensor group as taken by TELID200_3000.getSensor
	 * @return sensor info or null if no sensor answers
	 */
	@Override
	public TELIDSensorInfo getSensorData(int sensType) throws MssException {
		return TELID200_3000.getSensor(commInterface, (byte) sensType);
	}

	/**
	 * Function return readerMode as {@link de.renrator.utils.ReaderModeInfo}
	 * @return readerMode as ReaderModeInfo with mode 0 and no further data
	 */
	@Override
	public ReaderModeInfo getReaderMode() {
		return new ReaderModeInfo((byte)0x00, null);
	}

	@Override
	public boolean setReaderMode(ReaderModesEnum mode) {
		return false;
	}

	/**
	 * Runs an identify and describes the tag found.
	 * @return UID and tag parameters, or null when no tag answers
	 */
	@Override
	public String getTagParameters() {
		byte[] uid = null;
		try {
			uid = identify();
		} catch (MssException e) {
			InternalDev.devLog(e);
		}
		if (uid==null) return null;
		return "UID: "+ HelperFunctions.bytesToHexStr(uid)+"\n\n"+new TagParameters(GlobalParameters.mTagType).toString();
	}

	/**
	 * Uses the tag type from the most recent identify.
	 */
	@Override
	public int getTagMaxLength() {
		return new TagParameters(GlobalParameters.mTagType)._imaxlength;
	}

	@Override
	public boolean setAutoOff(int seconds) {
		//no auto off parameter supported yet
		return false;
	}

	@Override
	public boolean sendScriptData(byte[] data, boolean waitForReply) {
		//no support for sending script data yet
		return false;
	}

	@Override
	public byte[] receiveOutputData() {
		return null;
	}

	@Override
	public byte[] receiveOutputData(boolean clearInputFirst) {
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
