package de.renrator.service_control;

import android.content.Context;

import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.MssException;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.functions.subfunctions.Service_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.FwUpdateInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderIDInfo;

import java.util.Arrays;
import java.util.Calendar;

/**
 * The firmware update control class
 */
public class FwUpdateControl
{
	/** The interface to the reader */
	private final CommunicationInterface communication;

	/** The update information to flash */
	private final FwUpdateInfo updateInfo;

	/** The callback for notifications */
	private final FwUpdateCallback callback;

	/** The object that detects the reader */
	private ReaderDetector detector = null;

	/** The object that performs the update */
	private FirmwareUpdater updater = null;

	/** The identifier information of the detected reader */
	private ReaderIDInfo readerInfo;


	/**
	 * The firmware update control class
	 * @param context
	 *            the application context
	 * @param updateInfo
	 *            the information about the update to flash
	 * @param callback
	 *            the callback
	 * @param deviceType
	 *            used device
	 * @param mPortName
	 *            name of port which is to be used
	 */
	public FwUpdateControl(final Context context, final FwUpdateInfo updateInfo, final FwUpdateCallback callback,
			final int deviceType, final String mPortName)
	{
		// The port name is kept in a static shared by all instances. initialize() reads it back
		// from there, so a later constructed instance replaces the port used by an earlier one.
		GlobalParameters.mPortName = mPortName;
		this.updateInfo = updateInfo;
		this.callback = callback;

		communication = new AND_CommHandler(context, deviceType);
	}


	/**
	 * Determines whether the communication is possible.
	 */
	public boolean isConnected()
	{
		return communication.isConnected();
	}


	/**
	 * Determines whether the communication is being established.
	 */
	public boolean isConnecting()
	{
		return communication.isConnecting();
	}


	/**
	 * Initializes the control
	 * @throws MssException
	 *             an error occurred
	 */
	public void initialize() throws MssException
	{
		// The detector below polls isConnecting(), so connect() may return before the port is
		// open.
		communication.connect(GlobalParameters.mPortName);

		// A previous detector is only signalled to stop. It is not joined, so it may still deliver
		// a callback after the new one starts.
		if (detector != null)
		{
			detector.cancel();
			detector = null;
		}
		detector = new ReaderDetector(communication);
		detector.start();
	}


	/**
	 * Terminates the control
	 */
	public void terminate()
	{
		// The detector field stays set here. initialize() cancels it again before starting a new
		// one.
		if (detector != null)
		{
			detector.cancel();
		}

		if (updater != null)
		{
			updater.cancel();
		}
		updater = null;

		communication.disconnect();
	}


	/**
	 * @return the communication object for configuration
	 */
	public CommunicationInterface getCommunicationHandle()
	{
		return communication;
	}


	/**
	 * @return the identifier information of the detected reader or <code>null</code> if no reader has been detected
	 */
	public ReaderIDInfo getReaderInfo()
	{
		return readerInfo;
	}


	/**
	 * The detection of a reader
	 */
	private final class ReaderDetector extends Thread
	{
		private final CommunicationInterface communication;
		private volatile boolean running = true;


		ReaderDetector(final CommunicationInterface communication)
		{
			super();
			this.communication = communication;
		}


		/**
		 * Waits until connecting ends, then tries up to 10 times to read the reader's ID and
		 * hardware info, and on success starts the FirmwareUpdater. Every callback call is wrapped
		 * so an exception thrown by the callback cannot end this thread.
		 */
		@Override
		public final void run()
		{
			// wait for connection to be established
			main_loop: while (running)
			{
				// PortOpened is reported as soon as connecting stops, before isConnected() is
				// checked, so it can be followed by ERROR when no connection was made.
				if (!communication.isConnecting())
				{
					try
					{
						if (callback != null)
						{
							callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.PortOpened,
									FwUpdateProcessInfo.PercOpened));
						}
					} catch (final Exception e)
					{}
					break main_loop;
				}

				try
				{
					Thread.sleep(200);
				} catch (final InterruptedException e)
				{}
			}
			// Reached only when cancel() was called while still connecting.
			if (!running)
			{
				try
				{
					if (callback != null)
					{
						callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED,
								FwUpdateProcessInfo.PercCompleted));
					}
				} catch (final Exception e)
				{}
				return;
			}

			if (communication.isConnected())
			{
				// seek reader
				int counter =
						0;
				while (running)
				{
					// Ten attempts about 500 ms apart. The check runs before the attempt, so the
					// 11th pass reports ERROR.
					if (++counter > 10)
					{
						try
						{
							if (callback != null)
							{
								callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR,
										FwUpdateProcessInfo.PercCompleted));
							}
						} catch (final Exception e)
						{}
						return;
					}
					try
					{
						// try to retrieve reader info up to 10
						// times
						final ReaderIDInfo rdrInfo = tryReadReaderInfo();
						if (rdrInfo != null)
						{
							readerInfo = rdrInfo;
							try
							{
								if (callback != null)
								{
									callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.ReaderFound,
											FwUpdateProcessInfo.PercFound, readerInfo, readerInfo.getReaderID() + " - HW: "
													+ readerInfo.getHwInfo() + " - FW: " + readerInfo.getFwInfo()));
								}
							} catch (final Exception e)
							{}

							// An IllegalStateException thrown below is caught by the catch around
							// this attempt and swallowed. The loop then continues as if the read
							// had failed.
							if (communication.isConnected())
							{
								if (readerInfo == null)
								{
									throw new IllegalStateException("Reader must be found first");
								}

								// Only one updater per control; terminate() sets the field back to
								// null.
								if (updater != null)
								{
									throw new IllegalStateException("Process already started!");
								}
								updater = new FirmwareUpdater(communication, updateInfo, readerInfo, callback);
								updater.start();
							} else
							{
								throw new IllegalStateException("Communication port is closed");
							}
							return;
						}

						Thread.sleep(500);
					} catch (final Exception e)
					{}

					try
					{
						if (callback != null)
						{
							callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.CheckingReader,
									FwUpdateProcessInfo.PercOpened));
						}
					} catch (final Exception e)
					{}
				}
				// Reached when cancel() stopped the search loop.
				try
				{
					if (callback != null)
					{
						callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED,
								FwUpdateProcessInfo.PercCompleted));
					}
				} catch (final Exception e)
				{}
			} else
			{
				// Connecting ended without a connection.
				try
				{
					if (callback != null)
					{
						callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR,
								FwUpdateProcessInfo.PercCompleted));
					}
				} catch (final Exception e)
				{}
			}
		}


		/**
		 * Only stops the loops at their next check; a running tryReadReaderInfo() or sleep
		 * finishes first.
		 */
		final void cancel()
		{
			running = false;
		}


		/**
		 * Tries to retrieve the identifier information of the reader
		 * @return the identifier information of the reader, or <code>null</code> if it cannot be retrieved
		 */
		private ReaderIDInfo tryReadReaderInfo()
		{
			// Only MssException means no reader yet; any other exception reaches the caller's
			// catch.
			try
			{
				// try to read reader ID
				final ReaderIDInfo rdrInfo = Reader_v4.getReaderInformation(communication);
				// try to read HW version
				rdrInfo.setHwInfo(Reader_v4.getHardwareInformation(communication));

				// success
				return rdrInfo;
			} catch (final MssException e)
			{
				// swallow
			}
			return null;
		}
	}

	/**
	 * The firmware updater
	 */
	private final static class FirmwareUpdater extends Thread
	{
		private final CommunicationInterface communication;
		private final FwUpdateInfo updateInfo;
		private final ReaderIDInfo reader;
		private final FwUpdateCallback callback;

		private int lastPercentage = -1;
		private FwUpdateProcessState lastState = null;


		public FirmwareUpdater(final CommunicationInterface communication, final FwUpdateInfo updateInfo,
				final ReaderIDInfo reader, final FwUpdateCallback callback)
		{
			super();
			this.communication = communication;
			this.updateInfo = updateInfo;
			this.reader = reader;
			this.callback = callback;
		}


		/**
		 * Order: stop a running script, enable flash access, erase, write, verify, write and
		 * verify page 0, then restart the reader. Every step checks cancelled first. An
		 * MssException from any step ends at the ERROR report after the catch.
		 */
		@Override
		public final void run()
		{
			// first, verify that we CAN update such a reader
			if (!updateInfo.checkCompatibilityWith(reader))
			{
				reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR_ReaderNotCompatible,
						FwUpdateProcessInfo.PercCompleted, null, "Reader not compatible"));
				return;
			}

			// stage 1: preparations
			reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations,
					FwUpdateProcessInfo.PercPreparationsCheckRff));
			final FirmwareImage flashData =
					new FirmwareImage(updateInfo.getFwBytes(), callback);


			try
			{
				int counter;
				// test whether script is running
				if ((Reader_v4.readEEPROM(communication, (byte) 0x00, 30) & 0x01) != 0) // script level is one: script still
																						// running
				{
					// stop script
					counter = 5;
					while (counter-- > 0)
					{
						if (cancelled)
						{
							reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED,
									FwUpdateProcessInfo.PercCompleted));
							return;
						}
						try
						{
							if (Reader_v4.stopScript(communication))
							{
								break;
							}
						} catch (final Exception e)
						{}
					}
					// counter-- > 0 leaves counter at -1 only when all 5 attempts failed; a break
					// leaves it at 0 or more.
					if (counter < 0)
					{
						reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, FwUpdateProcessInfo.PercCompleted));
						return;
					}
					reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations,
							FwUpdateProcessInfo.PercPreparationsStopScript));
				}

				counter = 5;
				while (counter-- > 0)
				{
					if (cancelled)
					{
						reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED,
								FwUpdateProcessInfo.PercCompleted));
						return;
					}
					// try to enable flash access
					try
					{
						if (Service_3000.enable(communication))
						{
							// flash access has been enabled
							break;
						}
					} catch (final Exception e)
					{}
				}
				if (counter < 0)
				{
					reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, FwUpdateProcessInfo.PercCompleted));
					return;
				}
				reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations,
						FwUpdateProcessInfo.PercPreparationsCompleted));
				reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.PreparingMemory,
						FwUpdateProcessInfo.PercFlashAccessEnable));

				int addr, len;

				// calculate byte length for full 64k blocks up to the image end, at least three blocks
				len =
						3 * 64 * 1024;
				// Example: a 196,608-byte (192 KiB) image ends at 196,864, past 196,608, which grows
				// to 262,144, so four 64 KiB blocks are erased.
				while (len < flashData.getStartAddress() + flashData.getData().length)
				{
					len += 64 * 1024;
				}

				// first: delete flash
				for (addr = 0x0000; addr < len; addr += 64 * 1024)
				{
					// Erasing starts at address 0, not at the image start, so page 0 is erased
					// too; it is rewritten last with the vector page.
					if (cancelled)
					{
						reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED,
								FwUpdateProcessInfo.PercCompleted));
						return;
					}
					// erase ONE flash block
					if (Service_3000.flashErase(communication, addr))
					{
						// success
						reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.PreparingMemory,
								interpolateProgress(FwUpdateProcessInfo.PercFlashAccessEnable,
										FwUpdateProcessInfo.PercFlashDelete, 0, len, addr + 64 * 1024)));
					} else
					{
						// error
						reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, FwUpdateProcessInfo.PercCompleted));
						return;
					}
				}
				reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.PreparingMemory,
						FwUpdateProcessInfo.PercFlashDelete));

				// second: write data
				counter = 5;
				// flash data per page
				byte[] buf;
				int start, end, pageAddress;
				for (start = 0; start < flashData.getData().length; start += 128)
				{
					if (cancelled)
					{
						reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED,
								FwUpdateProcessInfo.PercCompleted));
						return;
					}
					end = start + 128;
					// The image length is a multiple of 1024, so each range holds 128 bytes of
					// image data and copyOfRange never pads.
					buf = Arrays.copyOfRange(flashData.getData(), start, end);

					// Flash addresses are offset by the image start, which FirmwareImage sets to
					// 0x0100.
					pageAddress = (int) flashData.getStartAddress() + start;
					// A failed page is retried by stepping start back one page. counter is shared
					// and reset to 5 after each success, so one page gets at most 6 attempts
					// before ERROR.
					if (!flashUpdate(pageAddress, buf))
					{
						if (--counter < 0)
						{
							// error
							reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR,
									FwUpdateProcessInfo.PercCompleted));
							return;
						}
						// retry
						start -= 128;
					} else
					{
						// success
						counter = 5;
					}
					reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.WritingData,
							interpolateProgress(FwUpdateProcessInfo.PercFlashDelete, FwUpdateProcessInfo.PercFlashWritten,
									0, flashData.getData().length, start)));
				}
				reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.WritingData,
						FwUpdateProcessInfo.PercFlashWritten));

				// third: compare data
				counter = 5;
				// read data per page
				for (start = 0; start < flashData.getData().length; start += 128)
				{
					if (cancelled)
					{
						reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED,
								FwUpdateProcessInfo.PercCompleted));
						return;
					}
					end = start + 128;

					pageAddress = (int) flashData.getStartAddress() + start;
					byte[] expected =
							Arrays.copyOfRange(flashData.getData(), start, end);
					// now retrieve current contents
					buf = flashReadPage(pageAddress);
					// Only a failed read is retried; a page that reads back different fails at
					// once.
					if (buf == null)
					{
						if (--counter < 0)
						{
							// error
							reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR,
									FwUpdateProcessInfo.PercCompleted));
							return;
						}
						// retry
						start -= 128;
					} else
					{
						// check whether it is equal
						if (!HelperFunctions.compareBytes(buf, expected))
						{
							reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR,
									FwUpdateProcessInfo.PercCompleted));
							return;
						}
						// success
						counter = 5;
					}
					reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CheckingWrittenData,
							interpolateProgress(FwUpdateProcessInfo.PercFlashWritten, FwUpdateProcessInfo.PercFlashRead,
									0, flashData.getData().length, start)));
				}
				reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CheckingWrittenData,
						FwUpdateProcessInfo.PercFlashRead));

				final byte[] vectorPage =
						new byte[128];

				// prepare vector page
				Arrays.fill(vectorPage, (byte) 0xFF);
				// Page 0 is written only after the whole image has been verified. Until then it
				// stays erased, so any earlier return leaves it erased.
				vectorPage[0] = 0x01;
				vectorPage[1] = (byte) 0xDE;
				counter = 5;
				// write vector table to page 0
				while (counter-- > 0)
				{
					if (cancelled)
					{
						reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED,
								FwUpdateProcessInfo.PercCompleted));
						return;
					}
					if (flashUpdate(0, vectorPage))
					{
						// success
						break;
					}
				}
				if (counter < 0)
				{
					reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, FwUpdateProcessInfo.PercCompleted));
					return;
				}

				counter = 5;
				// now verify
				while (counter-- > 0)
				{
					if (cancelled)
					{
						reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED,
								FwUpdateProcessInfo.PercCompleted));
						return;
					}
					// retrieve contents of page 0
					buf = flashReadPage(0);
					// A failed read uses up one of the 5 attempts; counter < 0 below means no read
					// succeeded.
					if (buf == null) // error
					{
						continue;
					}

					// check whether it is equal
					if (!HelperFunctions.compareBytes(buf, vectorPage))
					{
						reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, FwUpdateProcessInfo.PercCompleted));
						return;
					}
					break;
				}
				if (counter < 0)
				{
					reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, FwUpdateProcessInfo.PercCompleted));
					return;
				}

				// restart processor properly!
				reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.TriggeringInternalReaderProcess,
						FwUpdateProcessInfo.PercFlashRead));
				// Each step of this chain must succeed. If one returns false, execution falls
				// through to the ERROR report after the catch.
				if (Service_3000.disable(communication))
				{
					// write reset value to uC-EEPROM
					if (Reader_3000.writeEEPROM(communication, 0xFF, (byte) 0xFF))
					{
						// write current date to EEPROM
						final byte[] date = HelperFunctions.getDateBCD(Calendar.getInstance());

						if (Reader_3000.writeEEPROM(communication, 0x3A, date))
						{
							// reset processor!
							if (Service_3000.setSleep(communication, (byte) 0x01))
							{

								// Over Bluetooth, COMPLETED is reported without waiting for the
								// reader to answer again.
								if (communication.isBtInterface())
								{
									reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.COMPLETED,
											FwUpdateProcessInfo.PercCompleted));
									communication.disconnect();
									return;

								} else
								{
									// wait for the reader to answer again
									communication.setTimeout(1000);

									// 30 attempts, each with the timeout set above plus a 500 ms
									// pause.
									counter = 30;

									while (counter-- > 0)
									{
										if (cancelled)
										{
											reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED,
													FwUpdateProcessInfo.PercCompleted));
											return;
										}
										try
										{
											// read ID, HW and FW
											final ReaderIDInfo info = Reader_3000.readReaderID(communication);
											info.setHwInfo(Reader_v4.getHardwareInformation(communication));
											reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.COMPLETED,
													FwUpdateProcessInfo.PercCompleted, info, info.getReaderID() + " - HW: "
															+ info.getHwInfo() + " - FW: " + info.getFwInfo()));
											communication.disconnect();

											// success
											return;
										} catch (final Exception e)
										{
											// swallow
										}
										// progress from start to
										// 100%
										reportProgress(new FwUpdateProcessInfo(
												FwUpdateProcessState.CheckingCompletion,
												interpolateProgress(FwUpdateProcessInfo.PercFlashRead,
														FwUpdateProcessInfo.PercCompleted, 30, 0,
														counter + 1)));
										// The report above maps counter+1 from 30 down to 0 onto
										// 80..100. After the first failure counter is 29, giving
										// 80. On the last attempt counter is 0, giving 99.33,
										// shown as 99.
										try
										{
											Thread.sleep(500);
										} catch (final InterruptedException e)
										{}
									}
								}
							}
						}
					}
				}
			} catch (final MssException e)
			{
				// nothing to do.
			}

			// An MssException after cancel() is reported as CANCELLED rather than ERROR. Running
			// out of polling attempts also ends here.
			if (cancelled)
			{
				reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, FwUpdateProcessInfo.PercCompleted));
				return;
			}

			reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, FwUpdateProcessInfo.PercCompleted));

			try
			{
				communication.disconnect();
			} catch (final Exception e)
			{}

		}

		/**
		 * Volatile because cancel() is called from another thread.
		 */
		private volatile boolean cancelled = false;


		public final void cancel()
		{
			cancelled = true;
		}


		private void reportProgress(final FwUpdateProcessInfo progressInfo)
		{
			// Drops a report whose state and integer percentage equal the previous one's.
			// lastPercentage starts at -1, so the first report always goes out. Reports from
			// ReaderDetector and FirmwareImage bypass this.
			if (progressInfo.getProgressPercentage() == lastPercentage && progressInfo.getState() == lastState)
			{
				return;
			}

			lastPercentage = progressInfo.getProgressPercentage();
			lastState = progressInfo.getState();
			try
			{
				if (callback != null)
				{
					callback.processUpdate(progressInfo);
				}
			} catch (final Exception e)
			{}
		}


		/**
		 * Service_3000 reports a failed page by an exception; the retry loops above count it as a
		 * failed attempt.
		 */
		private boolean flashUpdate(final int address, final byte[] pageData)
		{
			try
			{
				return Service_3000.flashUpdate(communication, address, pageData);
			} catch (final MssException e)
			{
				return false;
			}
		}


		private byte[] flashReadPage(final int address)
		{
			try
			{
				return Service_3000.flashReadPage(communication, address);
			} catch (final MssException e)
			{
				return null;
			}
		}


		private static double interpolateProgress(final int beginPerc, final int endPerc, final int minProg,
				final int maxProg, final int currentProg)
		{
			// Linear map of currentProg from [minProg, maxProg] onto [beginPerc, endPerc].
			// Example: writing a 2048-byte image, start 1024 on 20..50 gives 35. minProg may
			// exceed maxProg to count downward.
			final double slope = (double) (endPerc - beginPerc) / (maxProg - minProg);
			return slope * currentProg + (beginPerc - slope * minProg);
		}
	}

}
