package de.renrator.spc_control;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.PortTypeEnum;

import java.util.regex.Pattern;

/**
 * Polls a serial port on a worker thread and decodes heartbeats. Raw data is forwarded only after
 * a heartbeat has been decoded, and it is tagged with the reader ID from the latest heartbeat.
 */
public class SpcInterfaceControl
{
	/**
	 * Fixed at construction. False means the incoming stream is reassembled in rxBuffer. True
	 * means each answer is one protocol-checked frame.
	 */
	private final boolean useSpcTrigger;
	private final CommunicationInterface commHandle;
	/**
	 * Set to null by closeCommunicationPort and back to the given callback by
	 * openCommunicationPort. reportRawData reads it once into a local before each call.
	 */
	private volatile SpcInterfaceCallback callback;
	private final SpcInterfaceCallback givenCallback;
	private boolean heartbeatReceived = false;
	private String rxBuffer = "";
	private int readerId = -1;
	/**
	 * Written by the caller's thread and read by the worker, so it must stay volatile.
	 */
	private volatile boolean stopRequested = false;
	private PortWorker worker = null;
	private final Object requestLock = new Object();
	/**
	 * This is a single slot, so a newer request replaces one that has not been sent yet. The
	 * worker takes it and clears it under requestLock.
	 */
	private byte[] pendingRequest;
	private String dataPrefix = ":";
	private String dataSuffix = "@";
	
	/**
	 * Constructor for use without protocol check
	 * @param ctx Any valid context. Normally the calling activity.
	 * @param callback Callback object, through which events from the reader are forwarded
	 * @param baudRate Baud rate of the communication port
	 * @param portName Name of the port to connect to
	 */
	public SpcInterfaceControl(Context ctx, SpcInterfaceCallback callback, int baudRate, String portName)
	{
		this.callback = callback;
		this.givenCallback = callback;
		
		// Static and shared. openCommunicationPort reads it, so the last constructed instance
		// decides which port every instance opens.
		GlobalParameters.mPortName = portName;
		
		useSpcTrigger = false;
		this.commHandle = new AND_CommHandler(ctx, PortTypeEnum.USB);
		this.commHandle.setBaudrate(baudRate);
		this.commHandle.setDisableProtocolCheck(true);
	}
	
	/**
	 * @param ctx Any valid context. Normally the calling activity.
	 * @param callback Callback object, through which events from the reader are forwarded
	 * @param baudRate Baud rate of the communication port
	 * @param portName Name of the port to connect to
	 * @param isOnMcu If true, requests are sent as SPC triggers and answers are checked by the protocol
	 */
	public SpcInterfaceControl(Context ctx, SpcInterfaceCallback callback, int baudRate, String portName, boolean isOnMcu)
	{
		this.callback = callback;
		this.givenCallback = callback;
		
		GlobalParameters.mPortName = portName;
		
		useSpcTrigger = isOnMcu;
		this.commHandle = new AND_CommHandler(ctx, PortTypeEnum.USB);
		this.commHandle.setBaudrate(baudRate);
		this.commHandle.setTimeout(500);
		// The protocol check is on only when requests are sent as SPC triggers.
		this.commHandle.setDisableProtocolCheck(!useSpcTrigger);
	}
	
	/**
	 * Reader uses this string to start frames with given payload
	 * @param prefix Prefix which is used at the beginning of data frames and which is removed before parsing the data content.\nDefault value ":"
	 */
	public void setDataPrefix(String prefix)
	{
		// An empty prefix switches handleReceivedBytes to framing by suffix only.
		this.dataPrefix = prefix;
	}
	
	/**
	 * Get back the current prefix.
	 */
	public String getDataPrefix()
	{
		return this.dataPrefix;
	}
	
	/**
	 * Reader uses this string to end frames with given payload
	 * @param suffix Suffix which is used at the end of data frames and which is removed before parsing the data content.\nDefault value "@"
	 */
	public void setDataSuffix(String suffix)
	{
		// In stream mode an empty suffix is found at index 0, and index 0 is never treated as a
		// complete entry.
		this.dataSuffix = suffix;
	}
	
	/**
	 * Get back the current suffix.
	 */
	public String getDataSuffix()
	{
		return this.dataSuffix;
	}
	
	/**
	 * Does the communication port exist and is open?
	 */
	public boolean getIsCommunicationPortOpen()
	{
		if(this.commHandle != null)
			return this.commHandle.isConnected();
		else
			return false;
	}
	
	/**
	 * Is the communication port currently opening?
	 */
	public boolean getIsCommunicationPortOpening()
	{
		if(this.commHandle != null)
			return this.commHandle.isConnecting();
		else
			return false;
	}
	
	/**
	 * Opens the communication port and starts the worker thread.
	 */
	public void openCommunicationPort() throws MssException
	{
		if(this.commHandle != null)
		{
			// Cleared before connecting, otherwise the new worker would stop on its first pass.
			this.stopRequested = false;
			this.callback = this.givenCallback;
			
			this.commHandle.connect(GlobalParameters.mPortName);
			
			// Only one worker may poll the port, so the previous one is told to leave its loop.
			if(this.worker != null) this.worker.running = false;
			this.worker = new PortWorker();
			this.worker.start();
		}
	}
	
	/**
	 * Closes the communication port.
	 */
	public void closeCommunicationPort()
	{
		// Cleared first so that no events are delivered after closing; openCommunicationPort sets
		// it again. The worker ends when it sees stopRequested or a disconnected port.
		this.callback = null;
		this.stopRequested = true;
		
		if(this.commHandle != null)
		{
			this.commHandle.disconnect();
		}
	}
	
	/**
	 * Get the communication handle object which is used for serial communication by this object
	 */
	public CommunicationInterface getCommunicationHandle()
	{
		return this.commHandle;
	}
	
	public void sendSpcRequest(String command)
	{
		if(command == null) return;
		if(command.isEmpty()) return;
		
		// getBytes uses the platform default charset.
		this.sendSpcRequest(command.getBytes());
	}
	
	public void sendSpcRequest(final byte[] command)
	{
		// In trigger mode the command is stored as given. A null command therefore clears any
		// request still pending.
		if(this.useSpcTrigger)
		{
			synchronized(this.requestLock)
			{
				this.pendingRequest = command;
			}
			
			return;
		}
		
		if(command == null) return;
		
		byte[] frame;
		
		// Commands that already start with 0x7E are sent unchanged, so the prefix is never
		// doubled. {0x41} becomes {0x7E, 0x41}.
		if(command[0] == (byte)0x7E)
		{
			frame = command;
		}
		else
		{
			//prepend SPC reader prefix character (0x7E)
			frame = new byte[command.length+1];
			frame[0] = (byte)0x7E;
			System.arraycopy(command,0,frame,1,command.length);
		}
		
		synchronized(this.requestLock)
		{
			this.pendingRequest = frame;
		}
	}
	
	/**
	 * Accepts "H" or "26S" followed by hex. It returns false when decoding fails, so the entry is
	 * then treated as raw data. A decoded heartbeat updates readerId.
	 */
	private boolean handleHeartbeat(String entry)
	{
		if(entry.startsWith("H"))
		{
			try
			{
				byte[] readerHeartbeatBytes = HelperFunctions.hexStrToBytes(entry.substring(1));
				if(readerHeartbeatBytes != null)
				{
					//handle heartbeat entry
					ReaderHeartbeat heartbeat = new ReaderHeartbeat(readerHeartbeatBytes);
					this.readerId = heartbeat.getReaderID();
					
					if(this.callback != null) this.callback.spcReaderHeartbeatReceived(heartbeat);
					// Once set, this stays true for the lifetime of the instance and lets raw data
					// through.
					this.heartbeatReceived = true;
					
					return true;
				}
			}
			catch(Exception ignored) {}
		}
		
		if(entry.startsWith("26S"))
		{
			try
			{
				byte[] readerHeartbeatBytes = HelperFunctions.hexStrToBytes(entry.substring(3));
				if(readerHeartbeatBytes != null)
				{
					//handle heartbeat entry
					ReaderHeartbeat heartbeat = new ReaderHeartbeat(readerHeartbeatBytes);
					this.readerId = heartbeat.getReaderID();
					
					if(this.callback != null) this.callback.spcReaderHeartbeatReceived(heartbeat);
					this.heartbeatReceived = true;
					
					return true;
				}
			}
			catch(Exception ignored) {}
		}
		
		return false;
	}
	
	/**
	 * Hands received data to the callback, read once into a local, as closeCommunicationPort may
	 * clear the field meanwhile.
	 */
	private void reportRawData(String data)
	{
		SpcInterfaceCallback callback = this.callback;
		if(callback != null)
			callback.spcRawDataReceived(new RawDataReceived(this.readerId,data));
	}
	
	/**
	 * Runs on the worker thread, so every callback is invoked on that thread.
	 */
	private void handleReceivedBytes(byte[] answerBytes)
	{
		if(!this.useSpcTrigger)
		{
			if(this.rxBuffer.length() > (int)(Integer.MAX_VALUE*0.9))
			{
				this.rxBuffer = this.rxBuffer.substring(1932735281);
			}
			
			this.rxBuffer += new String(answerBytes);
			
			if(this.dataPrefix.length() > 0)
			{
				//frames start with the data prefix
				
				if(this.rxBuffer.indexOf(this.dataPrefix) >= 0)
				{
					// For ":A@:B", split gives ["", "A@", "B"]. Trailing empty elements are
					// dropped.
					String[] uids = this.rxBuffer.split(Pattern.quote(this.dataPrefix));    //prefix is matched literally
					// A single element means every prefix sits at the end. For example, "A@:"
					// gives ["A@"].
					if(uids.length == 1)
					{
						int uidSuffixPos = uids[0].indexOf(this.dataSuffix);
						// A suffix at index 0 would mean an empty payload, so only positions above
						// 0 count.
						if(uidSuffixPos > 0)
						{
							//complete entry to handle
							
							//remove handled part from rxBuffer, keeping the prefix after it
							this.rxBuffer = this.rxBuffer.substring(uids[0].length());
							
							if(!this.handleHeartbeat(uids[0].substring(0,uidSuffixPos)))
							{
								if(this.heartbeatReceived)
								{
									reportRawData(uids[0].substring(0,uidSuffixPos));
								}
							}
						}
					}
					else
					{
						//handle multiple entries received
						String received = this.rxBuffer;
						int uidEnd = -this.dataPrefix.length();
						for(int i=0; i<uids.length; i++)
						{
							// end of this element in the buffer as split
							uidEnd += this.dataPrefix.length() + uids[i].length();
							
							// Skips the empty element that a prefix at position 0 produces.
							if(i == 0 && this.rxBuffer.startsWith(this.dataPrefix) && uids[i].length() == 0) continue;
							
							int uidSuffixPos = uids[i].indexOf(this.dataSuffix);
							if(uidSuffixPos > 0)
							{
								//complete entry to handle
								
								//remove handled part, and any unhandled part before it, from rxBuffer
								if(uidEnd < received.length())
								{
									// With ":A@:B", handling "A@" removes the 1 + 2 characters up to
									// its end and leaves ":B" to wait for more bytes.
									this.rxBuffer = received.substring(uidEnd);
								}
								else
								{
									this.rxBuffer = "";
								}
								
								if(!this.handleHeartbeat(uids[i].substring(0,uidSuffixPos)))
								{
									if(this.heartbeatReceived)
									{
										reportRawData(uids[i].substring(0,uidSuffixPos));
									}
								}
							}
						}
					}
				}
				else
				{
					// There is no prefix yet, so everything buffered is dropped.
					this.rxBuffer = "";
				}
			}
			else
			{
				//frames are only terminated by the data suffix
				
				int uidSuffixPos = this.rxBuffer.indexOf(this.dataSuffix);
				// "A@B@C" delivers "A" and "B" and keeps "C" for the next read; "A@@B@" passes over
				// the empty entry. An empty suffix is never searched for.
				while(uidSuffixPos >= 0 && this.dataSuffix.length() > 0)
				{
					//complete entry to handle
					
					if(uidSuffixPos > 0 && !this.handleHeartbeat(this.rxBuffer.substring(0,uidSuffixPos)))
					{
						if(this.heartbeatReceived)
						{
							reportRawData(this.rxBuffer.substring(0,uidSuffixPos));
						}
					}
					
					//remove handled part from rxBuffer
					if(uidSuffixPos + this.dataSuffix.length() < this.rxBuffer.length())
					{
						this.rxBuffer = this.rxBuffer.substring(uidSuffixPos + this.dataSuffix.length());
					}
					else
					{
						this.rxBuffer = "";
					}
					
					//find next suffix position
					uidSuffixPos = this.rxBuffer.indexOf(this.dataSuffix);
				}
			}
		}
		else
		{
			// Each answer is one complete frame, so nothing is buffered. The prefix and suffix are
			// removed only when present.
			String dataStr = new String(answerBytes);
			
			//need to remove prefix and suffix for SPC frames
			if(this.dataPrefix.length() > 0)
			{
				if(dataStr.startsWith(this.dataPrefix))
					dataStr = dataStr.substring(this.dataPrefix.length());
			}
			
			if(this.dataSuffix.length() > 0)
			{
				if(dataStr.endsWith(this.dataSuffix))
					dataStr = dataStr.substring(0,dataStr.length()-this.dataSuffix.length());
			}
			
			if(!this.handleHeartbeat(dataStr))
			{
				if(this.heartbeatReceived)
				{
					reportRawData(dataStr);
				}
			}
		}
	}
	
	/**
	 * Each pass checks the stop flag, waits while the port connects, ends if it is disconnected,
	 * sends at most one request, receives once, then sleeps 100 ms.
	 */
	private final class PortWorker extends Thread
	{
		private SpcInterfaceControl owner;
		volatile boolean running = true;
		
		private PortWorker()
		{
			super();
			
			this.owner = SpcInterfaceControl.this;
		}
		
		@Override
		public final void run()
		{
			while(this.running)
			{
				if(this.owner.stopRequested)
				{
					this.running = false;
					continue;
				}
				
				if(this.owner.commHandle.isConnecting())
				{
					try
					{
						//port is connecting at the moment => wait before processing port
						Thread.sleep(200);
					}
					catch(InterruptedException ex)
					{
						InternalDev.devLog(ex);
					}
					
					continue;
				}
				else if(!this.owner.commHandle.isConnected())
				{
					// A disconnected port ends the worker. Only openCommunicationPort starts a new
					// one.
					this.running = false;
					continue;
				}
				
				try
				{
					//send pending request
					byte[] request;
					
					// Taking and clearing under the lock sends each request at most once.
					synchronized(owner.requestLock)
					{
						request = this.owner.pendingRequest;
						this.owner.pendingRequest = null;
					}
					
					if(request != null)
					{
						if(this.owner.useSpcTrigger)
						{
							Reader_v4.sendSpcTrigger(this.owner.commHandle,request);
						}
						else
						{
							this.owner.commHandle.sendOnly(request,false);
						}
					}
				}
				catch(Exception ex)
				{
					// A failed send is only logged. The request is already cleared and is not
					// retried.
					InternalDev.devLog(ex);
				}
				
				try
				{
					//receive answer
					byte[] result = this.owner.commHandle.receiveOnly(false);
					if(result != null)
					{
						if(this.owner.useSpcTrigger)
						{
							// Only answers with result byte 0 are passed on, and only their data
							// bytes.
							if(RFIDFunctions_v4.mProtocol_v4.getResultByte(result) == 0)
							{
								this.owner.handleReceivedBytes(RFIDFunctions_v4.mProtocol_v4.getDataBytes(result));
							}
						}
						else
						{
							this.owner.handleReceivedBytes(result);
						}
					}
				}
				catch(CommunicationPortBusyException ex)
				{
					InternalDev.devLog(ex);
				}
				
				try
				{
					// Paces the polling between passes.
					Thread.sleep(100);
				}
				catch(InterruptedException ex)
				{
					InternalDev.devLog(ex);
				}
			}
		}
	}
}
