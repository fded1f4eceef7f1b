package de.renrator.service_control;

/**
 * The class with information about the reader's firmware update process
 */
public class FwUpdateProcessInfo
{
	/**
	 * Progress milestones in the order the update reaches them. FirmwareUpdater interpolates
	 * between neighbours, e.g. erasing runs from PercFlashAccessEnable (15) to PercFlashDelete
	 * (20).
	 */
	protected final static int PercOpened = 1, PercFound = 2, PercPreparationsCheckRff = 3, PercPreparationsGetDataFromRff = 4,
			PercPreparationsOrganizeData = 5;
	protected final static int PercPreparationsStopScript = 6, PercPreparationsCompleted = 10,
			PercFlashAccessEnable = 15;
	protected final static int PercFlashDelete = 20, PercFlashWritten = 50, PercFlashRead = 80, PercCompleted = 100;


	/**
	 * The state of the process
	 * @return the state of the process
	 */
	public FwUpdateProcessState getState()
	{
		return state;
	}


	/**
	 * The percentage of the completion
	 * @return the percentage of the completion
	 */
	public int getProgressPercentage()
	{
		return progressPercentage;
	}


	/**
	 * Additional object information. If state is {@link FwUpdateProcessState#ReaderFound}, it will be of type
	 * {@link ReaderIDInfo}; if state is {@link FwUpdateProcessState#COMPLETED}, it will be a new instance of the
	 * {@link ReaderIDInfo} containing the firmware type.
	 * @return the additional object information
	 */
	public Object getExtraObject()
	{
		return extraObject;
	}


	/**
	 * String description of the object. If state is {@link FwUpdateProcessState#ReaderFound}, it will be a complete info
	 * string.
	 * @return the additional object as string
	 */
	public String getExtraDescription()
	{
		return extraDescription;
	}


	private final FwUpdateProcessState state;
	private final int progressPercentage;
	private final Object extraObject;
	private final String extraDescription;


	FwUpdateProcessInfo(final FwUpdateProcessState state, final double progressPercentage)
	{
		this.state = state;
		// Truncated, so 99.33 becomes 99; 100 is reached only by explicit PercCompleted reports.
		this.progressPercentage = (int) progressPercentage;
		extraObject = null;
		// Empty rather than null, so this constructor never leaves getExtraDescription() returning
		// null.
		extraDescription = "";
	}


	FwUpdateProcessInfo(final FwUpdateProcessState state, final double progressPercentage,
			final Object extraObject, final String description)
	{
		this.state = state;
		this.progressPercentage = (int) progressPercentage;
		this.extraObject = extraObject;
		extraDescription = description;
	}

}
