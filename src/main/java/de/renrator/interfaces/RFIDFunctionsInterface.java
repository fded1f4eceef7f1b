/*
 * Declares what a reader driver offers its callers. This covers port, interface and protocol
 * settings, connection state, reader identification and mode, sensor readings, and tag memory
 * access by UID, offset and size. It also covers custom user memory, auto-off, script output and
 * shutdown. The interface holds no state or behavior of its own.
 */
package de.renrator.interfaces;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.MssException;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;

public interface RFIDFunctionsInterface {

// Public methods ------------------------------------------------------------------------------
	public int getInterfaceType();
	public int getPortType();
	public String getPortName();

	public ReaderModeInfo getReaderMode() throws MssException;

	public int getProtocolType();
	public void setProtocolType(int type);

	public long getSystemMask();
	public void setSystemMask(long newMask);

	public int getPage();
	public void setPage(int newPage);

	public int getTimeout();
	public void setTimeout(int timeoutMs);

	public int getTagMaxLength();
	public String getTagParameters();

	public boolean isConnecting();
	public boolean isConnected();

	public void initialize() throws MssException;

	public void setPortName(String name);
	public void setInterfaceType(int type);

	public byte[] identify() throws MssException;
	public ReaderIDInfo readReaderID();

	public boolean setReaderMode(ReaderModesEnum enumCode) throws MssException;

	public TELIDSensorInfo getSensorData(int sensType) throws MssException;

	public byte[] readBytes(byte[] tagUID, int offset, int size) throws MssException;
	public boolean writeBytes(byte[] tagUID, int offset, byte[] buffer, boolean verify) throws MssException;

	public byte[] readCustomUserMemory() throws MssException;
	public boolean programCustomUserMemory(byte[] newData) throws MssException;

	public boolean setAutoOff(int autoOffSeconds);

	public void terminate();

	public byte[] receiveOutputData();
	public byte[] receiveOutputData(boolean clearInputFirst);
	public boolean sendScriptData(byte[] scriptBytes, boolean isEndless) throws MssException;

	/**
	 * Exposes the underlying CommunicationInterface, the kind of handle
	 * Protocol_LEGIC.sendAndReceive takes to exchange one frame with the device.
	 */
	public CommunicationInterface getCommunicationHandle();
}
