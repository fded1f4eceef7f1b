package de.renrator.spc_control;

/**
 * The callback of the SPC interface control. It is called on the control's worker thread.
 */
public interface SpcInterfaceCallback
{
	/**
	 * A heartbeat of the reader has been decoded
	 */
	void spcReaderHeartbeatReceived(ReaderHeartbeat heartbeat);
	
	/**
	 * Data of the reader has been received after a heartbeat
	 */
	void spcRawDataReceived(RawDataReceived rawData);
}
