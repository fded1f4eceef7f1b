package de.renrator.functions;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.ProtocolTypeEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;

/** 
 * This class encapsulates the RFID reader device functionalities and dispatches
 * each call to the 3000, v4 or LEGIC sub functions depending on the protocol type.
 */
public class RFIDFunctions implements RFIDFunctionsInterface 
{
	private final CommunicationInterface commHandler;
	private final RFIDFunctions_3000 functions3000;
	private final RFIDFunctions_v4 functionsV4;
	private final RFIDFunctions_LEGIC functionsLegic;
	private boolean initialized = false;
	
	
	/** Constructor	
	 */
	public RFIDFunctions (Context callContext, int portType) 
	{
		// All three sub function objects share this single handler, so they use one connection and
		// must not be driven in parallel.
		this.commHandler 	= new AND_CommHandler(callContext, portType);
		this.functions3000 	= new RFIDFunctions_3000(commHandler, callContext);
		this.functionsV4 	= new RFIDFunctions_v4(commHandler, callContext);
		this.functionsLegic	= new RFIDFunctions_LEGIC(commHandler, callContext);
	}
	
	
	/**
	 * Connects to the current port name.
	 * @throws MssException 
	 */
	@Override
	public void initialize() throws MssException 
	{
		// The port name is read from the shared GlobalParameters at connect time. setPortName must
		// therefore be called before this.
		this.commHandler.connect(GlobalParameters.mPortName);
		// The flag is set only when connect returns without throwing.
		this.initialized = true;
	}
	
	
	/**
	 * Disconnect. The object itself will not be destroyed. It will be usable again. 
	 * Initialize() must be called prior to any functionality call.
	 */
	@Override
	public void terminate()  
	{
		// The handler and the sub function objects stay alive, so initialize can reconnect the
		// same instance later.
		this.commHandler.disconnect();
		this.initialized = false;
	}

	

	/**
	 * Returns the internal communication handle
	 * @return commHandler
	 */
	@Override
	public CommunicationInterface getCommunicationHandle()
	{
		return this.commHandler;
	}

	
	/**
	 * Checks the connection state 
	 * @return true / false (false includes not connected and not initialized parameter)
	 */
	@Override
	public boolean isConnected()
	{
		// The initialized flag guards the handler, so this reports false after terminate or before
		// initialize, whatever the handler state is.
		if(this.initialized) {			
			return this.commHandler.isConnected();
		} else {
			return false;
		}
	}

	
	/**
	 * Checks the connecting state 
	 * @return true / false (false includes not connected and not initialized parameter)
	 */
	@Override
	public boolean isConnecting()
	{
		if(this.initialized) {			
			return this.commHandler.isConnecting();
		} else {
			return false;
		}
	}
	
	
	/**
	 * Returns the current port type 
	 * @return PortType
	 */
	@Override
	public int getPortType()
	{
		// Unlike the other settings, the port type comes from the handler and is fixed by the
		// constructor argument.
		return this.commHandler.getPortType();
	}

	
	/**
	 * Sets the current port name 
	 * @param portName
	 */
	@Override
	public void setPortName(String portName)
	{
		// GlobalParameters fields are static, so this value is shared by every RFIDFunctions
		// instance and every sub function, not kept per object.
		GlobalParameters.mPortName = portName;
	}

	
	/**
	 * Get the current port name 
	 * @return portName
	 */
	@Override
	public String getPortName()
	{
		return GlobalParameters.mPortName;
	}

	
	/**
	 * Get the function timeout  
	 * @return functions timeout
	 */
	@Override
	public int getTimeout()
	{
		return GlobalParameters.mFunctionsTimeout;
	}

	
	/**
	 * Set the function timeout  
	 */
	@Override
	public void setTimeout(int timeout)
	{
		// The value is stored as given, with no range check.
		GlobalParameters.mFunctionsTimeout = timeout;
	}

	
	/**
	 * Get the actual system mask 
	 * @return system mask
	 */
	@Override
	public long getSystemMask()
	{
		return GlobalParameters.mSystemMask;
	}

	
	/**
	 * Set the system mask  
	 */
	@Override
	public void setSystemMask(long systemMask)
	{
		GlobalParameters.mSystemMask = systemMask;
	}
	

	
	/**
	 * get the interface type
	 * @return interface type
	*/
	@Override
	public int getInterfaceType()
	{
		return GlobalParameters.mInterfaceType;
	}

	
	/**
	 * set the interface type 
	*/
	@Override
	public void setInterfaceType(int interfaceType)
	{
		GlobalParameters.mInterfaceType = interfaceType;
	}
	

	
	/**
	 * get the protocol type (12290 is reported as 4098)
	 * @return protocolType
	*/
	@Override
	public int getProtocolType()
	{
		// Only the reported value is folded, and the stored value stays 12290. Passing this
		// getter's result back to setProtocolType would switch the stored type from 12290 to 4098.
		if(GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50) {
			return ProtocolTypeEnum.Protocol_LEGIC;
		} else {
			return GlobalParameters.mProtocolType;
		}
	}

	
	/**
	 * set the protocol type and the matching baudrate
	 * @param protocolType
	 */
	@Override
	public void setProtocolType(int protocolType)
	{
		GlobalParameters.mProtocolType = protocolType;
		// Both LEGIC protocol values run at 115200 baud. Every other value, including unknown
		// ones, falls back to 57600.
		if ((GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGIC) || 
			(GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50)) {
			this.commHandler.setBaudrate(115200);
			// The LEGIC sub functions receive the raw value, so they can still tell 12290 apart
			// from 4098.
			this.functionsLegic.setProtocolType(GlobalParameters.mProtocolType);
		} else {
			this.commHandler.setBaudrate(57600);
		}  
	}
	

	/**
	 * set the auto power off time
	 * @param time
	 * @return true if successful
	 */
	@Override
	public boolean setAutoOff(int time)
	{
		// Protocol types 4098 and 12290 go to the LEGIC functions, 4 to v4 and 3 to 3000. Any
		// other value skips the reader and returns a neutral result (false, null or 0). All other
		// dispatch methods below follow the same mapping.
		switch (GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: {
					return this.functionsLegic.setAutoOff(time);
			}
			case ProtocolTypeEnum.Protocol_v4: {
					return this.functionsV4.setAutoOff(time);
			}
			case ProtocolTypeEnum.Protocol_3000: {
					return this.functions3000.setAutoOff(time);
			}
		}
		return false;
	}
	
	
	/**
	 * set the transponder page which should be used with read / write functions
	 * @param page
	 */
	@Override
	public void setPage(int page)
	{
		GlobalParameters.mPage = page;
	}
	
	
	/**
	 * get the transponder page which should be used with read / write functions
	 * @return page
	 */
	@Override
	public int getPage()
	{
		return GlobalParameters.mPage;
	}
	
	
	/**
	 * get the transponder parameters for the current tag
	 * @return type parameter
	 */
	@Override
	public String getTagParameters()
	{
		switch (GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: {
				return this.functionsLegic.getTagParameters();
			}
			case ProtocolTypeEnum.Protocol_v4: {
				return this.functionsV4.getTagParameters();
			}
			case ProtocolTypeEnum.Protocol_3000: {
				return this.functions3000.getTagParameters();
			}
		}
		// Null means the current protocol type has no sub function mapped to it.
		return null;
	}
	
	
	/**
	 * get the maximum data length for the current tag
	 * @return max length
	 */
	@Override
	public int getTagMaxLength()
	{	
		switch (GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: {
				return this.functionsLegic.getTagMaxLength();
			}
			case ProtocolTypeEnum.Protocol_v4: {
				return this.functionsV4.getTagMaxLength();
			}
			case ProtocolTypeEnum.Protocol_3000: {
				return this.functions3000.getTagMaxLength();
			}
		}
		// Zero is also returned when the protocol type is unknown.
		return 0;
	}

	
	/**
	 * Read out the reader identification
	 * @return devID
	 */
	@Override
	public ReaderIDInfo readReaderID()
	{
		switch (GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: {
				return this.functionsLegic.readReaderID();
			}
			case ProtocolTypeEnum.Protocol_v4: {
				return this.functionsV4.readReaderID();
			}
			case ProtocolTypeEnum.Protocol_3000: {
				return this.functions3000.readReaderID();
			}
		}
		return null; 
	}
	
	
	/** 
	 * Identify one transponder on antenna for current protocol
	 * @return byte[] ID of the transponder
	 * @throws MssException
	 */
	@Override
	public byte[] identify() throws MssException
	{
		switch (GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: {
				return this.functionsLegic.identify();
			}
			case ProtocolTypeEnum.Protocol_v4: {
				return this.functionsV4.identify();
			}
			case ProtocolTypeEnum.Protocol_3000: {
				return this.functions3000.identify();
			}
		}
		return null;
	}

	

	/**
	 * Read byte[] out of transponder memory
	 * 
	 * @param tagID of special transponder
	 * @param page to be read
	 * @param readLength to be read
	 * @return data bytes from the transponder
	 * @throws MssException
	 */
	@Override
	public byte[] readBytes(byte[] tagID, int page, int readLength) throws MssException
	{
		switch (GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: {
				return this.functionsLegic.readBytes(tagID, page, readLength);
			}
			case ProtocolTypeEnum.Protocol_v4: {
				return this.functionsV4.readBytes(tagID, page, readLength);
			}
			case ProtocolTypeEnum.Protocol_3000: {
				return this.functions3000.readBytes(tagID, page, readLength);
			}
		}
		return null;
	}
	
	

	/**
	 * Write data bytes into transponder memory
	 * 
	 * @param tagID of special transponder
	 * @param startPage first page to be written
	 * @param data bytes to be written
	 * @param readBack true after write verification | false without
	 * @return true if successful
	 * @throws MssException
	 */
	@Override
	public boolean writeBytes(byte[] tagID, int startPage, byte[] data, boolean readBack) throws MssException
	{
		switch (GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: {
				return this.functionsLegic.writeBytes(tagID, startPage, data, readBack);
			}
			case ProtocolTypeEnum.Protocol_v4: {
				return this.functionsV4.writeBytes(tagID, startPage, data, readBack);
			}
			case ProtocolTypeEnum.Protocol_3000: {
				return this.functions3000.writeBytes(tagID, startPage, data, readBack);
			}
		}
		return false;
	}

	
	/** Read out one sensor data
	 * 
	 * @param sensorID 
	 * @return sensor info or null if not successful
	 * @throws MssException
	 */ 
	@Override
	public TELIDSensorInfo getSensorData(int sensorID) throws MssException
	{
		switch (GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: {
				return this.functionsLegic.getSensorData(sensorID);
			}
			case ProtocolTypeEnum.Protocol_v4: {
				return this.functionsV4.getSensorData(sensorID);
			}
			case ProtocolTypeEnum.Protocol_3000: {
				return this.functions3000.getSensorData(sensorID);
			}
		}
		return null;
	}


	/**
	 * Get the reader operating mode
	 * @return ReaderModeInfo object
	 * @throws MssException
	 */
	@Override
	public ReaderModeInfo getReaderMode() throws MssException
	{
		switch (GlobalParameters.mProtocolType) {
		case ProtocolTypeEnum.Protocol_LEGIC:
		case ProtocolTypeEnum.Protocol_LEGICOS50: {
			return this.functionsLegic.getReaderMode();
		}
		case ProtocolTypeEnum.Protocol_v4: {
			return this.functionsV4.getReaderMode();
		}
		case ProtocolTypeEnum.Protocol_3000: {
			return this.functions3000.getReaderMode();
		}
		}
		return null;
	}

	
	/**
	 * Sets operating mode of the reader
	 * @param opMode
	 * @return true if successful
	 * @throws MssException
	 */
	@Override
	public boolean setReaderMode(ReaderModesEnum opMode) throws MssException
	{
		switch (GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: {
				return this.functionsLegic.setReaderMode(opMode);
			}
			case ProtocolTypeEnum.Protocol_v4: {
				return this.functionsV4.setReaderMode(opMode);
			}
			case ProtocolTypeEnum.Protocol_3000: {
				return this.functions3000.setReaderMode(opMode);
			}
		}
		return false;
	}

	
	/**
	 * Receive only incoming buffer
	 * @return data bytes if the result byte is 0, otherwise null
	 */
	@Override
	public byte[] receiveOutputData()
	{
		byte[] inBuffer = null;
		try {
			inBuffer = this.commHandler.receiveOnly(true);
			/* first byte selects the protocol used to decode the answer */
			if (inBuffer != null) {
				// The decoder is chosen from the first byte of the answer, not from the configured
				// protocol type: 2 uses the v4 decoder, 1 the 3000 decoder, and any other value
				// falls through to the LEGIC decoder.
				switch (inBuffer[0]) {
				case 2: {
					// A non-zero result byte gives null, the same as no answer or a busy port, so
					// callers cannot tell a device error from a missing answer.
					if (RFIDFunctions_v4.mProtocol_v4.getResultByte(inBuffer) == 0x00) {
						return RFIDFunctions_v4.mProtocol_v4.getDataBytes(inBuffer);
					}
					break;
				}
				case 1: {
					if (RFIDFunctions_3000.mProtocol_3000.getResultByte(inBuffer) == 0x00) {
						return RFIDFunctions_3000.mProtocol_3000.getDataBytes(inBuffer);
					}
					break;
				}
				default: {
					if (RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(inBuffer) == 0x00) {
						return RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(inBuffer);
					}
				}
				}
			}
		} catch (CommunicationPortBusyException e) {
			InternalDev.devLog(e);
		}
		return null;
	}

	
	/**
	 * Receive only incoming buffer
	 * @return data bytes if the result byte is 0, otherwise null
	 */
	@Override
	public byte[] receiveOutputData(boolean clearInputFirst)
	{
		byte[] inBuffer = null;
		try {
			inBuffer = this.commHandler.receiveOnly(clearInputFirst);
			/* first byte selects the protocol used to decode the answer */
			if (inBuffer != null) {
				// Same decoding as the parameterless overload, which is this method with the
				// clearInputFirst flag set.
				switch (inBuffer[0]) {
				case 2: {
					if (RFIDFunctions_v4.mProtocol_v4.getResultByte(inBuffer) == 0x00) {
						return RFIDFunctions_v4.mProtocol_v4.getDataBytes(inBuffer);
					}
					break;
				}
				case 1: {
					if (RFIDFunctions_3000.mProtocol_3000.getResultByte(inBuffer) == 0x00) {
						return RFIDFunctions_3000.mProtocol_3000.getDataBytes(inBuffer);
					}
					break;
				}
				default: {
					if (RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(inBuffer) == 0x00) {
						return RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(inBuffer);
					}
				}
				}
			}
		} catch (CommunicationPortBusyException e) {
			InternalDev.devLog(e);
		}
		return null;
	}
	
		
	/**
	 * Send byte array script to reader with the current protocol. 
	 * 
	 * @param scriptData
	 * @param readResult
	 * @return true if successful
	 * @throws MssException
	 */
	@Override
	public boolean sendScriptData(byte[] scriptData, boolean readResult) throws MssException
	{
		switch (GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: {
				return this.functionsLegic.sendScriptData(scriptData, readResult);
			}
			case ProtocolTypeEnum.Protocol_v4: {
				return this.functionsV4.sendScriptData(scriptData, readResult);
			}
			case ProtocolTypeEnum.Protocol_3000: {
				return this.functions3000.sendScriptData(scriptData, readResult);
			}
		}
		return false;
	}

	
	/**
	 * Read out all usable user memory bytes
	 * 
	 * @return byte[]
	 * @throws MssException 
	 */
	@Override
	public byte[] readCustomUserMemory() throws MssException
	{
		switch (GlobalParameters.mProtocolType) {
		case ProtocolTypeEnum.Protocol_LEGIC:
		case ProtocolTypeEnum.Protocol_LEGICOS50: {
			return this.functionsLegic.readCustomUserMemory();
		}
		case ProtocolTypeEnum.Protocol_v4: {
			return this.functionsV4.readCustomUserMemory();
		}
		case ProtocolTypeEnum.Protocol_3000: {
			return this.functions3000.readCustomUserMemory();
		}
		}
		return null;
	}

	
	/**
	 * Writes the custom user memory bytes
	 * @param customMemBytes byte[]
	 * @return true if successful
	 * @throws MssException
	 */
	@Override
	public boolean programCustomUserMemory(byte[] customMemBytes) throws MssException
	{
		switch (GlobalParameters.mProtocolType) {
		case ProtocolTypeEnum.Protocol_LEGIC:
		case ProtocolTypeEnum.Protocol_LEGICOS50: {
			return this.functionsLegic.programCustomUserMemory(customMemBytes);
		}
		case ProtocolTypeEnum.Protocol_v4: {
			return this.functionsV4.programCustomUserMemory(customMemBytes);
		}
		case ProtocolTypeEnum.Protocol_3000: {
			return this.functions3000.programCustomUserMemory(customMemBytes);
		}
		}
		return false;
	}

	
	/**
	 * getter subfunction 3000
	 * @return functions3000
	 */
	public RFIDFunctions_3000 getSubFunctions_3000()
	{
		// The returned object shares the connection handler with this instance. Calls made on it
		// bypass the protocol type dispatch here.
		return this.functions3000;
	}
	
	
	/**
	 * getter subfunction v4
	 * @return functionsV4
	 */
	public RFIDFunctions_v4 getSubFunctions_v4()
	{
		return this.functionsV4;
	}
	
	
	/**
	 * getter subfunction LEGIC
	 * @return functionsLegic
	 */
	public RFIDFunctions_LEGIC getSubFunctions_LEGIC()
	{
		return this.functionsLegic;
	}	
}
