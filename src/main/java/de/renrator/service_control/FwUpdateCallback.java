package de.renrator.service_control;

/**
 * The callback of the firmware update control. It is called on the control's own threads.
 */
public interface FwUpdateCallback
{
	/**
	 * Reports the state and the progress of the firmware update
	 * @param processInfo
	 *            the state, the percentage and the extra information
	 */
	void processUpdate(FwUpdateProcessInfo processInfo);
}
