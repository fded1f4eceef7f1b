/*
 * Reads one TELID sensor through a series of command 0xBD exchanges with the reader. First it
 * requests the sensor info for a group and decides from product group and code whether the device
 * is known. For a known device it looks up a cached calibration by serial number, or fetches one
 * from the sensor and adds it to the static cache. Finally it waits the sensor's calculation time,
 * reads the value with group byte 0xFF and stores it in the sensor object. At any step, result
 * code 36 makes the method return null, and any other nonzero code throws ReaderErrorException.
 */
package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.TELID.T241Calibration;
import de.renrator.TELID.T243Calibration;
import de.renrator.TELID.TELIDCalibration;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of TELID commands
 * </br>
 * Subfunction of {@link RFIDFunctions_3000}
 *
 */
public class TELID200_3000
{
	/**
	 * Calibration cache shared by all calls and all interfaces; entries are only added here, one
	 * per fetch, and are matched by serial number so later reads of the same sensor skip the
	 * calibration exchanges.
	 */
	private final static List<TELIDCalibration> calibrations = new ArrayList<TELIDCalibration>();
	
	
	/**
	 * Creates a new sensor object for a read sensor value
	 * @param _commInter communication interface to the reader
	 * @param _sensor_group sensor group byte
	 * @return sensor value object / NULL if result code 36
	 * @throws MssException on communication or reader error
	 */
	public static TELIDSensorInfo getSensor(CommunicationInterface _commInter, byte _sensor_group) throws MssException
	{				
		//Result
		byte[] result = null;
		//Array with data bytes
		byte[] data = new byte[] { _sensor_group, (byte) 0x00 };
		//Command to send
		byte[] cmd_to_send = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xBD, null, data, null);
		
		// First exchange: the sensor group and function byte 0x00 ask for the sensor info block
		// that TELIDSensorInfo parses.
		result = _commInter.sendAndReceive(cmd_to_send, _commInter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 0)
		{
			// Result code 36 is treated as "no sensor answered" and gives null instead of an
			// exception.
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 36)
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			else
				return null;
		}
		
		//create sensor object
		TELIDSensorInfo sensor = new TELIDSensorInfo(RFIDFunctions_3000.mProtocol_3000.getDataBytes(result));
		// A calculation time of 255 ms is taken as the marker for a reader without TELID support.
		if (sensor.getCalculationTime_ms() == 255)
			throw new MssException("TELID not supported");
		
		boolean is_known_device = false;
		
		// Known devices are product group 0x4C with code 0x44, or group 0xFF with code 0x24;
		// anything else skips calibration entirely.
		if (sensor.getProductGroup() != (byte) 0xFF)
		{
			if (sensor.getProductGroup() == (byte) 0x4C)
			{ 
				if (sensor.getProductCode() == (byte) 0x44)
					is_known_device = true;
			}
		}
		else
		{
			if (sensor.getProductCode() == (byte) 0x24)
				is_known_device = true;
		}
		
		boolean calibration_loaded = false;
		
		//if known device: check for calibration and add calibration if available
		if (is_known_device)
		{
			//if sensor calibration exists in list: set calibration and break
			for (TELIDCalibration cal : calibrations)
			{										
				// compareTo returning 0 means the serial strings are equal; the first matching
				// entry wins.
				if (cal.getSerialNumberString().compareTo(sensor.getSerialNumber()) == 0)
				{
					sensor.setCalibration(cal);
					calibration_loaded = true;
					break;
				}
			}			
		}
		
		//if device known but not calibrated yet: fetch calibration information from sensor
		if (is_known_device && !calibration_loaded)
		{
			// Version 0x11 needs readReaderID to run before the calibration request.
			if (sensor.getVersionCode() == (byte) 0x11)
				Reader_3000.readReaderID(_commInter);
			
			data = RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
			// The calibration request reuses the first two data bytes of the info response and
			// adds function byte 0x01.
			data = new byte[] { data[0], data[1], (byte) 0x01 };
			cmd_to_send = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xBD, null, data, null);		
			
			result = _commInter.sendAndReceive(cmd_to_send, _commInter.isBtInterface(), false);
			
			if (result == null)
				throw new CommunicationException();
			
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 0)
			{
				if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 36)
					throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
				else
					return null;
			}
			
			try
			{
				// Fixed 100 ms pause before the calibration data is read back; an interruption is
				// only logged.
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}
			
			//same array, only the first two bytes are replaced
			data[0] = (byte) 0xFF;
			data[1] = (byte) 0x00;
			cmd_to_send = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xBD, null, data, null);
			
			result = _commInter.sendAndReceive(cmd_to_send, _commInter.isBtInterface(), false);
			
			if (result == null)
				throw new CommunicationException();
			
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 0)
			{
				if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 36)
					throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
				else
					return null;
			}
			
			// The parser is chosen by product group: group 0x4C with code 0x44 uses
			// T241Calibration, group 0xFF is decided by version code below.
			if (sensor.getProductGroup() != (byte) 0xFF)
			{
				if ((sensor.getProductGroup() == (byte) 0x4C) && (sensor.getProductCode() == (byte) 0x44))
				{
					try
					{
						// The new entry is last in the list, so size() - 1 gets it back; a parse
						// failure becomes a CommunicationException and adds nothing.
						calibrations.add(new TELIDCalibration(sensor.getSerialNumber(), new T241Calibration(RFIDFunctions_3000.mProtocol_3000.getDataBytes(result))));
						sensor.setCalibration(calibrations.get(calibrations.size() - 1));
					}
					catch (Exception e)
					{
						InternalDev.devLog(e);
						throw new CommunicationException();
					}
				}
			}
			else
			{
				// Versions 0x11 and 0x21 to 0x23 use T241Calibration, 0x31 uses T243Calibration,
				// and any other version leaves the sensor without calibration.
				switch (sensor.getVersionCode())
				{
					case 0x11:
					case 0x21:
					case 0x22:
					case 0x23:
						
						try
						{
							calibrations.add(new TELIDCalibration(sensor.getSerialNumber(), new T241Calibration(RFIDFunctions_3000.mProtocol_3000.getDataBytes(result))));
							sensor.setCalibration(calibrations.get(calibrations.size() - 1));
						}
						catch (Exception e)
						{
							InternalDev.devLog(e);
							throw new CommunicationException();
						}
						// These versions run readReaderID again after the calibration is stored.
						Reader_3000.readReaderID(_commInter);
						break;
					
					case 0x31:
						
						try
						{
							calibrations.add(new TELIDCalibration(sensor.getSerialNumber(), new T243Calibration(RFIDFunctions_3000.mProtocol_3000.getDataBytes(result))));
							sensor.setCalibration(calibrations.get(calibrations.size() - 1));
						}
						catch (Exception e)
						{
							InternalDev.devLog(e);
							throw new CommunicationException();
						}
						break;
					
					default:
						break;
				}				
			}
			
			//get sensor information again
			data = new byte[] { _sensor_group, (byte) 0x00 };
			// The info request is repeated with the original group, but only its result code is
			// checked; the sensor object keeps the data from the first response.
			cmd_to_send = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xBD, null, data, null);
			
			result = _commInter.sendAndReceive(cmd_to_send, _commInter.isBtInterface(), false);
			
			if (result == null)
				throw new CommunicationException();
			
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 0)
			{
				if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 36)
					throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
				else
					return null;
			}
		}		
		
		try
		{
			// Waits the sensor's own calculation time, e.g. 40 ms for a value of 40, so the
			// measurement is ready before it is read.
			Thread.sleep(sensor.getCalculationTime_ms());
		}
		catch (Exception e)
		{
			InternalDev.devLog(e);
		}
		
		// Group byte 0xFF with 0x00 reads back the measured value.
		data = new byte[] { (byte) 0xFF, (byte) 0x00 };
		cmd_to_send = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xBD, null, data, null);
		
		result = _commInter.sendAndReceive(cmd_to_send, _commInter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 0)
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 36)
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			else
				return null;
		}

		// The value bytes are attached to the sensor, which already holds any calibration set
		// above.
		sensor.setSensorValueBytes(RFIDFunctions_3000.mProtocol_3000.getDataBytes(result));
		return sensor;
	}
}
