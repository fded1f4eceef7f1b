package de.renrator.service_control;

/**
 * The states of the reader's firmware update process, in the order the update reaches them
 */
public enum FwUpdateProcessState
{
	/**
	 * Connecting to the port has ended
	 */
	PortOpened,
	/**
	 * The reader's identification is being read
	 */
	CheckingReader,
	/**
	 * The reader has been found; the extra object is its {@link de.renrator.utils.ReaderIDInfo}
	 */
	ReaderFound,
	/**
	 * The update does not fit the reader's hardware
	 */
	ERROR_ReaderNotCompatible,
	/**
	 * The image is prepared and a running script is stopped
	 */
	Preparations,
	/**
	 * Flash access is enabled and the flash is erased
	 */
	PreparingMemory,
	/**
	 * The image is written to the flash
	 */
	WritingData,
	/**
	 * The written image is read back and compared
	 */
	CheckingWrittenData,
	/**
	 * The reader is made to restart with the new firmware
	 */
	TriggeringInternalReaderProcess,
	/**
	 * Waiting for the restarted reader to answer
	 */
	CheckingCompletion,
	/**
	 * The update has been completed
	 */
	COMPLETED,
	/**
	 * The update has been cancelled
	 */
	CANCELLED,
	/**
	 * The update has failed
	 */
	ERROR
}
