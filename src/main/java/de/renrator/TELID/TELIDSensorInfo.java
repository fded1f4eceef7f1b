/*
 * Decodes a transponder's identity frame and its measurement frames into matching lists of symbol,
 * value and unit, and builds a text description of the device. The byte-array constructor either
 * wraps a UID object or reads a serial number and product, version, sensor-type and variant bytes
 * from fixed offsets. setSensorValueBytes then reads byte 0 of each measurement frame and appends
 * entries through addSensorValue. Pressure frames need setCalibration to have been called first.
 * The 0x05 frames and the legacy description depend on the bytes stored by the constructor, and
 * the getters and toString read the three lists by a shared index.
 */
package de.renrator.TELID;

import de.renrator.InternalDev;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.utils.DIN15459_UID_QCMICS;
import de.renrator.utils.HelperFunctions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TELIDSensorInfo {
	/**
	 * Null means the frame carried plain product data instead of a UID; every getter and
	 * getTELIDDescription branches on this.
	 */
	private final DIN15459_UID_QCMICS uid;
	/**
	 * 24-bit value, set only when uid is null.
	 */
	private int serialNumber;
	
	/**
	 * These four bytes are set only by the product-data branch of the byte constructor and stay 0
	 * otherwise. With sensorType 0 and variant 0, a 0x05 frame matches no sensor type and adds
	 * nothing.
	 */
	private byte productCode;
	private byte versionCode;
	private byte sensorType;
	private byte variant;	

	/**
	 * Parallel lists: index i in all three lists describes one reading, and they grow only
	 * together in addSensorValue.
	 */
	private final List<Double> sensorValues;
	private final List<String> sensorUnits;
	private final List<String> sensorSymbols;
	
	/**
	 * Counts in steps of 10 ms, 0..255 from the frame.
	 */
	private final int calculationTime;
	
	
	/**
	 * Needs at least 15 bytes. Byte 1 chooses the layout: 0xA0 for a text UID, 0x80..0x9F for a
	 * binary UID, and any other value for plain product data.
	 */
	public TELIDSensorInfo(byte[] recData) {
		if(recData.length < 15) {
			throw new IllegalArgumentException("Not enough bytes received!");
		}
		
		byte field = recData[1];
		if(field == (byte)0xA0) { // UID as text
			// Bytes 2..17 become a 16-character text UID, decoded with the platform default
			// charset.
			uid = new DIN15459_UID_QCMICS(new String(Arrays.copyOfRange(recData, 2, 18)));
		}
		else if((field&0xFF) >= 0x80 && (field&0xFF) <= 0x9F) {
			uid = new DIN15459_UID_QCMICS(Arrays.copyOfRange(recData, 2, 13));
			
		}
		else { // Serial number and product data of the transponder
			uid = null;
			// Big-endian 24 bits from bytes 2..4, for example 0x01 0x02 0x03 gives 66051.
			serialNumber = ((recData[2]&0xFF)<<16)+((recData[3]&0xFF)<<8)+(recData[4]&0xFF);
			
			productCode = recData[10];
			versionCode = recData[11];
			sensorType = recData[12];
			variant = recData[13];
		}
		
		// The last byte is unsigned, so 0xFF gives 255, which getCalculationTime_ms turns into
		// 2550 ms.
		calculationTime = recData[recData.length-1]&0xFF;
		sensorValues = new ArrayList<>();
		sensorUnits = new ArrayList<>();
		sensorSymbols = new ArrayList<>();

	}
	/**
	 * Leaves the product bytes at 0 and uses a default of 10, which is 100 ms.
	 */
	public TELIDSensorInfo(String uid_QCMICS) {
		uid = new DIN15459_UID_QCMICS(uid_QCMICS);
		calculationTime = 10;
		sensorValues = new ArrayList<>();
		sensorUnits = new ArrayList<>();
		sensorSymbols = new ArrayList<>();
	}
	
	private Object calibration;
	public long getCalculationTime_ms() {
		return 10*calculationTime;
	}
	/**
	 * For pressure frames this must be a TELIDCalibration whose getCalibration returns a
	 * T243Calibration for sensors 1 and 2, or a T241Calibration for sensors 0 and 0x80. Any other
	 * object fails the cast.
	 */
	public void setCalibration(Object calibration) {
		this.calibration = calibration;
	}
	
	/**
	 * Byte 0 selects the physical quantity and byte 1 the sensor. Each call appends to the lists
	 * and never clears them. An unsupported combination throws before anything is added.
	 */
	public void setSensorValueBytes(byte[] bytes) throws WrongParameterException {
		
		byte physGroesse = bytes[0];//get current physical sensor size.
		
		switch(physGroesse){
		case 0x00: // I/O
			if(bytes[1] != 0) {
				throw new WrongParameterException("Wrong Phy. Größe. Should be 0");
			}
			addSensorValue("I/O: ", bytes[2]&0xFF, "");
			break;
			
		case 0x01: { // Temperature
			byte sensor = bytes[1];
			if(sensor != (byte)0x80 && sensor != 0 && sensor != 1) {
				throw new WrongParameterException("Wrong Sensor. Sensor not implemented.");
			}
			// The reading is 16 bits, big-endian, from bytes 2..3.
			long raw = ((bytes[2]&0xFF)<<8)+(bytes[3]&0xFF);
			if(sensor == (byte)0x80 || sensor == 0) {
				// Sensors 0 and 0x80 give a 12-bit two's-complement count in the upper bits, at
				// 0.0625 °C per step. For example 0x19 0x00 gives 400 steps, or 25.0 °C, and 0xFF
				// 0xF0 gives 2047-2048 = -1 step.
				long shifted = raw>>4;
				double temp = ((bytes[2]&0x80)!=0) ? ((shifted&0x7FFL)-2048L)*0.0625 : shifted*0.0625;
				// The int cast truncates toward zero to one decimal, so 25.9375 becomes 25.9.
				addSensorValue("T = ", ((int)(temp*10.0))/10.0, "°C");
			}
			else if(sensor == 1) {
				// Sensor 1 uses 0.125 °C per step. A negative value is negated through ~(raw-1):
				// raw 0xFFF0 gives magnitude 0x0010, then 1 step, which is -0.125 °C. Raw 0x0C80
				// gives 200 steps, or 25.0 °C.
				double temp = ((bytes[2]&0x80)!=0) ? -((((~(raw-1L))&0xFFFFL)>>4)*0.125) : ((0x7FFFL&raw)>>4)*0.125;
				addSensorValue("T = ", ((int)(temp*10.0))/10.0, "°C");
			}
			break;
		}
			
		case 0x02:
			throw new WrongParameterException("Wrong Phy. Größe. Not supported");
			
		case 0x03: { // Humidity
			double humidity;
			double temperature;
			
			switch(bytes[1]) {
			case (byte)0x80:
				// Sensor 0x80 scales both 16-bit readings by 1/65536. Raw 0x8000 gives 50 %RH and
				// 0.5*175-45 = 42.5 °C.
				humidity = (((((bytes[4]&0xFF)<<8)+(bytes[5]&0xFF))/(double)(1<<16))*100);
				temperature = (((((bytes[2]&0xFF) << 8)+(bytes[3]&0xFF))/(double)(1<<16))*175)-45;
				break;
				
			case 0:
				// Sensor 0 first clears the two low status bits. Raw 0x8000 gives 0.5*125-6 = 56.5
				// %RH.
				humidity = (((((bytes[4]&0xFF)<<8)+(bytes[5]&0xFF))&0xFFFC)/(double)(1<<16))*125.0-6.0;
				temperature = (((((bytes[2]&0xFF)<<8)+(bytes[3]&0xFF))&0xFFFC)/(double)(1<<16))*175.72-46.85;
				break;
			
			default:
				throw new WrongParameterException("Wrong Sensor. Sensor not implemented.");
			}
			
			// Humidity is added first, so it sits one index before its temperature.
			addSensorValue("RH = ", ((int)(humidity*10.0))/10.0, "%");
			addSensorValue("T = ", ((int)(temperature*10.0))/10.0, "°C");
			break;
		}
			
		case 0x04: { // Pressure
			byte sensor = bytes[1];
			if(sensor != (byte)0x80 && sensor != 0 && sensor != 1 && sensor != 2) {
				throw new WrongParameterException("Wrong Sensor. Sensor not implemented.");
			}
			
			switch(sensor) {
			case 1:
			case 2: {
				if(calibration == null) {
					throw new WrongParameterException("Calibration not initialized!");
				}
				T243Calibration cal243 = (T243Calibration)((TELIDCalibration)calibration).getCalibration();
				if(cal243 == null) {
					throw new WrongParameterException("Calibration not initialized!");
				}
				// Pressure is (raw-16384)*(Pmax-Pmin)/32768+Pmin, multiplied by 1000 and truncated
				// to int. Raw 16384 gives Pmin*1000 and raw 49152 gives Pmax*1000.
				addSensorValue("p = ", (int)(((((bytes[2]&0xFF)<<8)+(bytes[3]&0xFF)-16384L)*(cal243.Pmax-cal243.Pmin)/32768.0f+cal243.Pmin)*1000.0f), "mbar");
				// Temperature is (raw>>4 - 24)*0.05 + Tmin, truncated to 0.1. For example raw>>4 =
				// 224 gives Tmin+10.0.
				addSensorValue("T = ", ((int)(((((long)(((bytes[4]&0xFF)<<8)+(bytes[5]&0xFF))>>4)-24L)*0.05+cal243.Tmin)*10.0))/10.0, "°C");
				break;
			}
				
			case 0:
			case (byte)0x80: {
				if(calibration == null) {
					throw new WrongParameterException("Calibration not initialized!");
				}
				T241Calibration cal = (T241Calibration)((TELIDCalibration)calibration).getCalibration();
				if(cal == null) {
					throw new WrongParameterException("Calibration not initialized!");
				}
				
				// Raw pressure and raw temperature are 24-bit big-endian values from bytes 2..4
				// and 5..7. dT = rawTemp - C5*256 and temp is in hundredths of a degree, so dT = 0
				// gives 2000, which is 20.00 °C.
				long rawPressure = ((bytes[2]&0xFF)<<16)+((bytes[3]&0xFF)<<8)+(bytes[4]&0xFF);
				int dT = (int)((long)(((bytes[5]&0xFF)<<16)+((bytes[6]&0xFF)<<8)+(bytes[7]&0xFF))-(cal.C5<<8));
				int temp = (int)(cal.C6/Math.pow(2, 23)*dT+2000.0);
				
				long off;
				long sens;
				int t2;
				long off2;
				long sens2;
				
				// Sensor 0x80 picks its coefficient set from the UID product version, so this path
				// needs an object built with a UID. Versions other than '0' and '1' add nothing.
				if(sensor == (byte)0x80) {
					char productVersion = uid.getProductVersion();
					if(productVersion == '0') {
						off = (long)cal.C2*(long)Math.pow(2, 16)+(long)cal.C4*dT/(long)Math.pow(2, 7);
						sens = (long)cal.C1*(long)Math.pow(2, 15)+cal.C3*(long)dT/(long)Math.pow(2, 8);
						// Integer division sets the limits: temp/100 < 20 holds up to 1999.
						// temp/100 < -15 first holds at -1600, because -1599/100 is -15.
						if(temp/100 < 20) {
							t2 = (int)(Math.pow(dT, 2)*3.0/Math.pow(2, 33));
							double tempDiff = temp-2000;
							off2 = (long)(Math.pow(tempDiff, 2)/Math.pow(2, 1)*3.0);
							sens2 = (long)(Math.pow(tempDiff, 2)*5.0/Math.pow(2, 3));
							if(temp/100 < -15) {
								double tempDiffLow = temp+1500;
								off2 += (long)(Math.pow(tempDiffLow, 2)*7.0);
								sens2 += (long)(Math.pow(tempDiffLow, 2)*4.0);
							}
						}
						else {
							t2 = (int)(Math.pow(dT, 2)/Math.pow(2, 37)*2.0);
							off2 = (long)(Math.pow(temp-2000, 2)/Math.pow(2, 4)*1.0);
							sens2 = 0L;
						}
						// Version '0' divides the compensated value by 2^13 and then by 10.0, so
						// 10132 gives 1013.2 mbar.
						addSensorValue("p = ", ((int)((rawPressure*(sens-sens2)/Math.pow(2, 21)-(off-off2))/Math.pow(2, 13)))/10.0, "mbar");
						addSensorValue("T = ", (temp-t2)/100.0, "°C");
					}
					else if(productVersion == '1') {
						off = (long)cal.C2*(long)Math.pow(2, 17)+(long)cal.C4*dT/(long)Math.pow(2, 6);
						sens = (long)cal.C1*(long)Math.pow(2, 16)+cal.C3*(long)dT/(long)Math.pow(2, 7);
						if(temp/100 < 20) {
							t2 = (int)(Math.pow(dT, 2)*11.0/Math.pow(2, 35));
							double tempDiff = temp-2000;
							off2 = (long)(Math.pow(tempDiff, 2)/Math.pow(2, 3)*31.0);
							sens2 = (long)(Math.pow(tempDiff, 2)*63.0/Math.pow(2, 5));
						}
						else {
							t2 = 0;
							off2 = 0L;
							sens2 = 0L;
						}
						// The /10 is integer division before the /10.0: an int of 101325 becomes
						// 10132 and then 1013.2 mbar.
						addSensorValue("p = ", ((int)((rawPressure*(sens-sens2)/Math.pow(2, 21)-(off-off2))/Math.pow(2, 15)))/10/10.0, "mbar");
						addSensorValue("T = ", (temp-t2)/100.0, "°C");
					}
				}
				else if(productCode == 0x24) {
					switch(versionCode) {
					case 0x11:
						off = (long)cal.C2*(long)Math.pow(2, 17)+(long)cal.C4*dT/(long)Math.pow(2, 6);
						sens = (long)cal.C1*(long)Math.pow(2, 16)+cal.C3*(long)dT/(long)Math.pow(2, 7);
						if(temp/100 < 20) {
							t2 = (int)(Math.pow(dT, 2)/Math.pow(2, 31));
							double tempDiff = temp-2000;
							off2 = (long)(Math.pow(tempDiff, 2)/Math.pow(2, 4)*61.0);
							sens2 = (long)(Math.pow(tempDiff, 2)*2.0);
							if(temp/100 < -15) {
								double tempDiffLow = temp+1500;
								off2 += (long)(Math.pow(tempDiffLow, 2)*15.0);
								sens2 += (long)(Math.pow(tempDiffLow, 2)*8.0);
							}
						}
						else {
							t2 = 0;
							off2 = 0L;
							sens2 = 0L;
						}
						addSensorValue("p = ", ((int)((rawPressure*(sens-sens2)/Math.pow(2, 21)-(off-off2))/Math.pow(2, 15)))/10/10.0, "mbar");
						addSensorValue("T = ", (temp-t2)/100.0, "°C");
						break;
						
					case 0x15:
						off = (long)cal.C2*(long)Math.pow(2, 16)+(long)cal.C4*dT/(long)Math.pow(2, 7);
						sens = (long)cal.C1*(long)Math.pow(2, 15)+cal.C3*(long)dT/(long)Math.pow(2, 8);
						if(temp/100 < 20) {
							t2 = (int)(Math.pow(dT, 2)/Math.pow(2, 31));
							double tempDiff = temp-2000;
							off2 = (long)(Math.pow(tempDiff, 2)*3.0);
							sens2 = (long)(Math.pow(tempDiff, 2)*2.0/Math.pow(2, 3));
							if(temp/100 < -15) {
								sens2 += (long)(Math.pow(temp+1500, 2)*2.0);
							}
						}
						else {
							t2 = 0;
							off2 = 0L;
							// Above 45 °C, sens2 turns negative and raises the sensitivity. For
							// example temp 5000 gives 500^2/8 = 31250, so sens2 = -31250.
							if(temp/100 > 45) {
								sens2 = 0L-(long)(Math.pow(temp-4500, 2)/Math.pow(2, 3));
							}
							else {
								sens2 = 0L;
							}
						}
						addSensorValue("p = ", ((int)((rawPressure*(sens-sens2)/Math.pow(2, 21)-(off-off2))/Math.pow(2, 15)))/10/10.0, "mbar");
						addSensorValue("T = ", (temp-t2)/100.0, "°C");
						break;
						
					case 0x22:
						off = (long)cal.C2*(long)Math.pow(2, 16)+(long)cal.C4*dT/(long)Math.pow(2, 7);
						sens = (long)cal.C1*(long)Math.pow(2, 15)+cal.C3*(long)dT/(long)Math.pow(2, 8);
						if(temp/100 < 20) {
							t2 = (int)(Math.pow(dT, 2)*3.0/Math.pow(2, 33));
							double tempDiff = temp-2000;
							off2 = (long)(Math.pow(tempDiff, 2)/Math.pow(2, 1)*3.0);
							sens2 = (long)(Math.pow(tempDiff, 2)*5.0/Math.pow(2, 3));
							if(temp/100 < -15) {
								double tempDiffLow = temp+1500;
								off2 += (long)(Math.pow(tempDiffLow, 2)*7.0);
								sens2 += (long)(Math.pow(tempDiffLow, 2)*4.0);
							}
						}
						else {
							t2 = (int)(Math.pow(dT, 2)/Math.pow(2, 37)*7.0);
							off2 = (long)(Math.pow(temp-2000, 2)/Math.pow(2, 4)*1.0);
							sens2 = 0L;
						}
						// Unlike 0x11 and 0x15, version 0x22 divides by 10.0 only once after the
						// 2^15 shift.
						addSensorValue("p = ", ((int)((rawPressure*(sens-sens2)/Math.pow(2, 21)-(off-off2))/Math.pow(2, 15)))/10.0, "mbar");
						addSensorValue("T = ", (temp-t2)/100.0, "°C");
						break;
					}
				}
				break;
			}
				
			default:
				throw new WrongParameterException("Wrong Sensor. Sensor bigger than 1 not implemented");
			}
			break;
		}
			
		case 0x05: // Voltage, resistance or thermocouple
			if(bytes[1] != 0) {
				throw new WrongParameterException("Wrong Sensor. Sensor bigger than 0 not implemented");
			}
			// A non-zero variant switches to the thermocouple formula, whatever the sensorType.
			if(variant == 0) {
				switch(sensorType) {
				case 2: // fall through
				case 3: {
						// ByteBuffer reads big-endian by default, so bytes 2..5 and 6..9 become
						// coeffA and coeffB. The ADC value below is read from bytes 2..5 as well.
						byte[] coeffBytes = new byte[8];
						System.arraycopy(bytes, 2, coeffBytes, 0, 8);
						ByteBuffer bBuffer = ByteBuffer.wrap(coeffBytes);
						float coeffA = bBuffer.getFloat();
						float coeffB = bBuffer.getFloat();
						
						long adc = (((long)(bytes[2]&0xFF)<<24)+((bytes[3]&0xFF)<<16)+((bytes[4]&0xFF)<<8)+(bytes[5]&0xFF)); // ADC Value
						
						// When bit 31 is set, 2^31 is subtracted: 0x80000001 gives
						// 2147483649-2147483648 = 1.
						if((bytes[2]&0x80)!=0) {
							adc = adc-(1L<<31);
						}
						
						
						// Resistance is coeffB*adc/(coeffA*1000-adc).
						double val = coeffB*adc/(coeffA*1000.0f-adc);
						// The number of decimals shrinks as the value grows, always truncating:
						// 1.23456 gives 1.234, 12.3456 gives 12.34, and 123.456 gives 123.4.
						if(val<10) {
							val = (((int)(val*1000))/1000.0);
						}
						else if(val<100) {
							val = (((int)(val*100))/100.0);
						}
						else {
							val = (((int)(val*10))/10.0);
						}
						addSensorValue("R = ", val, "Ohm");
					}
					break;
					
				case 1:
				case 4:
				case 5: { // fall through
						long voltage = (((long)(bytes[2]&0xFF)<<24)+((bytes[3]&0xFF)<<16)+((bytes[4]&0xFF)<<8)+(bytes[5]&0xFF)); // Voltage
						
						if((bytes[2]&0x80)!=0) {
							voltage = voltage-(1L<<31);
						}
						
						// The count is scaled by 1e-6, so 1234567 becomes 123.4567 after *100.
						// That truncates to 123, which gives 1.23 V.
						double volt = ((voltage/(Math.pow(10,6)*1.0)*100));
						volt = (((int)(volt))/100.0);
						addSensorValue("V = ", volt, "V");
					}
					break;
				}
			}
			else { // Thermocouple
				// The thermocouple path needs at least 14 bytes, because it reads three big-endian
				// floats from bytes 2..13.
				byte[] coeffBytes = new byte[12];
				System.arraycopy(bytes, 2, coeffBytes, 0, 12);
				ByteBuffer bBuffer = ByteBuffer.wrap(coeffBytes);
				float coeffA = bBuffer.getFloat();
				float coeffB = bBuffer.getFloat();
				float coeffC = bBuffer.getFloat();

				long adc = (((long)(bytes[2]&0xFF)<<24)+((bytes[3]&0xFF)<<16)+((bytes[4]&0xFF)<<8)+(bytes[5]&0xFF)); // ADC Value
				
				if((bytes[2]&0x80)!=0) {
					adc = adc-(1L<<31);
				}
				
				// The resistance formula gains an offset coeffC, and the result is divided by 38.5
				// and truncated to 0.1.
				double temp = (coeffB*adc/(coeffA*1000.0f-adc)-coeffC)/38.5;
				
				temp = (((int)(temp*10.0))/10.0);
				addSensorValue("T = ", temp, "°C");
			}		
			
			
			break;
			
			
		case 0x08: { // Acceleration
			if(bytes[1] != 0) {
				throw new WrongParameterException("Wrong Sensor. Sensor bigger than 0 not implemented");
			}
			int[] accData = new int[3];
			for(int i=0;i<accData.length;i++) {
				// Axis i is read little-endian from bytes 2i+2 and 2i+3. If bit 12 or 13 is set, the
				// low 11 bits are offset by -2048. For example 0x3FFF gives -1, which is -0.001 g.
				accData[i] = ((bytes[2*i+3]&0xFF)<<8)+(bytes[2*i+2]&0xFF);
				if((accData[i]&0x3000)==0) {
					accData[i] = accData[i]&0x7FF;
				}
				else {
					accData[i] = (accData[i]&0x7FF)-2048;
				}
				
			}
			
			// The counts are in thousandths of g, so 500 gives 0.5 g.
			addSensorValue("x = ", accData[0]/1000.0, "g");
			addSensorValue("y = ", accData[1]/1000.0, "g");
			addSensorValue("z = ", accData[2]/1000.0, "g");
			break;
		}
			
		case (byte)0xA0: { //Quickmess, simplified
				
			// After the two header bytes the frame holds 'Q', a count, 'Y' or 'y', and the values
			// per entry. Each value then takes 8 bytes: a 4-byte text type identifier and a 4-byte
			// float.
			byte bytesPerValue = 4;
			
			bytes = Arrays.copyOfRange(bytes, 2, bytes.length);
			if(bytes.length < 4) {
				throw new IllegalArgumentException("Not enough bytes!");
			}
			if((char)bytes[0] != 'Q') {
				throw new IllegalArgumentException("Q not found");
			}
			if((char)bytes[2] != 'Y' && (char)bytes[2] != 'y') {
				throw new IllegalArgumentException("Y/y not found");
			}
			byte nValues = bytes[1];
			byte nValPerEntry = bytes[3];
			
			bytes = Arrays.copyOfRange(bytes, 4, bytes.length);
			
			// This parses as (nValues*nValPerEntry)<<3. For example, 2 entries of 3 values need 48
			// bytes.
			if(bytes.length < nValues*nValPerEntry<<3){
				throw new IllegalArgumentException("Not enough bytes!");
			}
			// With zero or a negative count, the inner loop never runs and startIndex never
			// advances, so the outer loop would not end.
			if(nValPerEntry <= 0 && bytes.length > 0) {
				throw new IllegalArgumentException("Invalid number of values per entry!");
			}
			
			int startIndex = 0;

			// The loop reads until the buffer ends, not just nValues entries.
			while(startIndex < bytes.length) {
				for(int j=0; j<nValPerEntry; j++) {
					try {
						
						// The text identifier picks the symbol and the unit string from the helper
						// classes.
						String unitString = (new String(Arrays.copyOfRange(bytes, startIndex, startIndex+bytesPerValue)).trim());
						
						// The 4 value bytes pass through getInverted before ByteBuffer reads them
						// as a big-endian float.
						ByteBuffer buff = ByteBuffer.wrap(HelperFunctions.getInverted(Arrays.copyOfRange(bytes, startIndex+bytesPerValue, startIndex+2*bytesPerValue)));
						
						addSensorValue(PhysicalSizesFunctions.getSymbol(PhysicalSizesFunctions.ParseFromTypeIdentifier(unitString)), buff.getFloat(), UnitStrings.GetUnitString(unitString));
						
					} catch (Exception e) {
						InternalDev.devLog(e);
					}
					
					startIndex += 2*bytesPerValue;
				}
				
			}
			
			break;
		}
			
		default:
			throw new WrongParameterException("Wrong Phy. Größe. Not supported");
		}
	}

	
	/**
	 * Each entry reads as symbol, value, a space, then unit, for example "T = 25.0 °C".
	 */
	public String[] getSensorValueStrings() {
		String[] strings = new String[sensorValues.size()];
		for(int i=0;i<strings.length;i++) {
			strings[i] = sensorSymbols.get(i)+sensorValues.get(i)+" "+sensorUnits.get(i);
		}
		return strings;
	}
	
	public double[] getSensorValues() {
		double[] values =  new double[sensorValues.size()];
		for(int i=0;i<values.length;i++) {
			values[i] = sensorValues.get(i);
		}
		return values;
	}
	
	public String[] getSensorUnits() {
		String[] units =  new String[sensorUnits.size()];
		for(int i=0;i<units.length;i++) {
			units[i] = sensorUnits.get(i);
		}
		return units;
	}
	
	public String[] getSensorSymbols() {
		String[] symbols =  new String[sensorSymbols.size()];
		for(int i=0;i<symbols.length;i++) {
			symbols[i] = sensorSymbols.get(i);
		}
		return symbols;
	}	
	
	
	/**
	 * Without a UID, the 24-bit number is returned in decimal, so 66051 gives "66051".
	 */
	public String getSerialNumber() {
		if(uid == null) {
			return Integer.toString(serialNumber);
		}
		return uid.getSerialNumber();
	}
	
	/**
	 * Returns -1 when there is no UID, because the product-data frame has no group.
	 */
	public byte getProductGroup() {
		if(uid == null)return -1;
		return(byte)uid.getProductGroup();
	}
	
	public byte getProductCode() {
		if(uid == null)return productCode;
		return(byte)uid.getProductCode();
	}

	public byte getVersionCode() {
		if(uid == null)return versionCode;
		return(byte)uid.getProductVersion();
	}

	
	/**
	 * This is the only writer of the three lists, so it keeps their indices aligned.
	 */
	public void addSensorValue(String symbol, double value, String unit) {
		sensorSymbols.add(symbol);
		sensorValues.add(value);
		sensorUnits.add(unit);
	}
	
	/**
	 * Without a UID, the text comes from productCode and versionCode, plus variant and sensorType
	 * for 0x25. With a UID, it comes from the group, code and version characters.
	 */
	public String getTELIDDescription() {		
		if(uid == null) {
			switch(productCode) {
			case 0:
				return "";
			case 0x20://Temp
				switch(versionCode) {
				case 3:
					return "TELID® 203 - I/O transponder";
					
				default:
					// versionCode is a signed byte, so 0x80..0xFF are negative and also take this
					// branch.
					if(versionCode < 16) {
						return "TELID® 211 - Temperature transponder";
					}
					else {
						return "TELID® 211.01 - Temperature transponder";
					}
				}
				
			case 0x23:
				return "TELID® 231 - Humidity transponder";
					
			case 0x24:
				if(versionCode == 0x31) {
					return "TELID® 243 - Pressure transponder";
				}
				else {
					return "TELID® 241 - Pressure transponder";
				}

			case 0x25:
				// Variant 0x10 is checked before the sensor type, so it wins.
				if(variant == 0x10) {
					return "TELID® 251 - Version not supported";
				}
				
				switch(sensorType) {
				
				case 2: // fall through
				case 3: 
					return "TELID® 251 - Resistance transponder";
				case 4:
				case 5: // fall through
				case 1: // Voltage measurement
					return "TELID® 251 - Voltage transponder";
				}
					
				
				return "TELID® 251 - Version not supported";
				
				
			case 0x27: 
				return "TELID® 271 - Magnetic field transponder";

			case 0x28:
				switch(versionCode) {
				
				case 0x10:
					return "TELID® 281.3Da - Not supported";
					
				case 0x11:
				case 0x12:
				case 0x13:
					return "TELID® 281.i - Inclination transponder";
					
					
				default: 
					return "TELID® 281 - Version not supported";
				}
			case 0x50:
			case 0x51:
				return "TELID® 343.02 - Pressure transponder";
				
			default:
				return "TELID® unknown - "+String.format("PC 0x%02X, VC 0x%02X", productCode, versionCode);
				
			}
		}
		
		// Only groups 'M', 'L' and 'O' are handled, and every inner branch returns.
		switch(uid.getProductGroup()) {
		case 'M':
			switch(uid.getProductCode()) {
			
			case 'A': 
				return "TELID® 402 - I/O transponder";
				
				
			case 'B':
				return "TELID® 403 - I/O transponder";
				
				
			case 'C':
				return "TELID® 412 - Temperature transponder";
					
				
			case 'D':
				return "TELID® 412.HT - Temperature transponder";
				
				
			case 'E':
				return "TELID® 472.R1 - Proximity transponder";
				
				
			case 'F':
				return "TELID® 473.R1 - Proximity transponder";
					
					
			case 'G': 
				return "TELID® 412.02r - I/O transponder";
						
					
			case 'H':
				return "TELID® 451 - Voltage transponder";

				

			default: {
				return "TELID®.nfc not supported - "+String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
			}
			}
				
		
				
								
		case 'L':
			switch(uid.getProductCode()) {
			
			case 'A': 
				return "TELID® 211.03 - Temperature transponder";
				
				
			case 'B':
				if(uid.getProductVersion() != '0') {
					return "TELID®.nfc not supported - "+String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
				}
				else {
					return "TELID® 251.03 - Voltage transponder";
				}
				
				
			case 'C':
				return "TELID® 235 - Humidity transponder";
					
					
			case 'D': 
				return "TELID® 241.02 - Pressure transponder";
					
				
			case 'F':
				return "TELID® 231.02 - Humidity transponder";
				
				

			default: {
				return "TELID®.nfc not supported - "+String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
			}
			}
		
		case 'O':
			switch(uid.getProductCode()) {
			case 'B':
				switch(uid.getProductVersion()) {
				case '0':
					return "TELID® 210.m-D14 - Temperature transponder";  
					
				case '1':
					return "TELID® 210.m-D14sp - Temperature transponder";
					
				case '2':
					return "TELID® 210.m-D24 - Temperature transponder"; 
					
				case '3':
					return "TELID® 210.m-Q43 - Temperature transponder"; 
					
				case '4':
					return "TELID® 211.m-D14 - Temperature transponder"; 
					
					
				default:
					return "TELID® 200 not supported - "+String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
					
				}
	
				
			case 'F':
				if(uid.getProductVersion() != '0'){
					return "TELID® 200 not supported - "+String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
				}
				else return "TELID® 250.c - Force transponder"; 
				
				
			case 'J':
				switch(uid.getProductVersion()) {
				case '0':
					return "TELID® 290.m-D14 - Humidity and Pressure transponder";  
				
				case '1':
					return "TELID® 290.m-D14sp - Humidity and Pressure transponder";
					
				case '2':
					return "TELID® 290.m-D24 - Humidity and Pressure transponder"; 
					
				case '3':
					return "TELID® 290.m-Q43 - Humidity and Pressure transponder";
					
					
					default:
						return "TELID® 200 not supported - "+String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
				}
				
				
				default:
					return "TELID® 200 not supported - "+String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
				
		}

		}
		// Reached only for groups other than 'M', 'L' and 'O'.
		return "TELID® not supported - "+String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
		
	}
	
	@Override
	public String toString() {
		// Unlike getSensorValueStrings, this puts no space between value and unit, and it puts
		// each entry on its own tab-indented line.
		String string = getTELIDDescription()+"\n";
		
		string += ("Serial Number: "+getSerialNumber()+".");
		string += "\n - Sensor values - \n";
		
		StringBuilder builder =new StringBuilder(string);
		for(int i=0;i<sensorValues.size();i++) {
			builder.append("\t").append(sensorSymbols.get(i)).append(sensorValues.get(i)).append(sensorUnits.get(i)).append("\n");
		}
		return builder.toString();
	}
	

}
