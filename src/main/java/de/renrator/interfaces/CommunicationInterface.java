package de.renrator.interfaces;

import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;

/**
 * Byte-level port access shared by the protocol classes. The send and receive calls throw
 * CommunicationPortBusyException instead of waiting when the port cannot be used.
 */
public interface CommunicationInterface {


//--- COMMUNICATION PORTS ---------------------------------------------------------------------------
	public static final String PEN = "PEN";
	public static final String POCKET = "POCKET";

		public int getPortType();
		public boolean isConnecting();
		public boolean isConnected();

		public void connect(String port) throws MssException;
		public void disconnect();

		public void setDTR();
		public void clearDTR();
		public boolean isDTR();
		public void setRTS();
		public void clearRTS();
		public boolean isRTS();

		public boolean isBtInterface();

		public void setBaudrate(int baudrate);
		public int getBaudrate();

		public void setTimeout(int timeout);
		public int getTimeout();

		public void setDisableProtocolCheck(boolean sw);

		/**
		 * Protocol_LEGIC calls this with useSequence false and legicFrame true, and reads a null return
		 * as no answer.
		 */
		public byte[] sendAndReceive(byte[] buffer, boolean useSequence, boolean legicFrame) throws CommunicationPortBusyException;
		/**
		 * Same as the call above, but waits at least timeoutMs for the answer.
		 */
		public byte[] sendAndReceive(byte[] buffer, boolean useSequence, boolean legicFrame, int timeoutMs) throws CommunicationPortBusyException;
		
		public void sendOnly(byte[] buffer, boolean useSequence) throws CommunicationPortBusyException;
		public byte[] receiveOnly(boolean clearInputFirst) throws CommunicationPortBusyException;
}
