/*
 * Maps a sensor type identifier such as "23Y" to its physical quantity: it takes the number before
 * the trailing Y and checks which block of ten that number falls in. It also maps a few quantities
 * to a formula-symbol prefix. Identifiers without the trailing Y, and numbers outside the handled
 * blocks, give UNKNOWN.
 */
package de.renrator.TELID;

public class PhysicalSizesFunctions
{
    protected static SensorPhysicalSizes ParseFromTypeIdentifier(String typeIdentifier)
    {
        int id;

        // Identifiers that do not end in Y skip the parse and return UNKNOWN; a null identifier
        // throws NullPointerException here.
        if (typeIdentifier.endsWith("Y"))
        {
            // indexOf finds the first Y, so any text after an earlier Y is ignored. Anything
            // before it that is not an integer, including the empty prefix of "Y", makes parseInt
            // throw NumberFormatException.
            int seperatorPos = typeIdentifier.indexOf('Y');
            String numPart = typeIdentifier.substring(0, seperatorPos);
            id = Integer.parseInt(numPart);

            //Physical Sizes
            if(id < 10)
            {
                //Temperature
                return SensorPhysicalSizes.Temperature;
            }
            else if(id < 20)
            {
                //Humidity
                if(id == 10) {
                    return SensorPhysicalSizes.RelativeHumidity;
                }
                // Only 10 and 11 are mapped in this block; 12 to 19 fall through to UNKNOWN.
                if(id == 11) {
                    return SensorPhysicalSizes.WaterContent;
                }
            }
            else if(id < 30)
            {
                //Air Pressure
                return SensorPhysicalSizes.AirPressure;
            }
            else if(id < 40)
            {
                //Electric Voltage
                return SensorPhysicalSizes.ElecVoltage;
            }
            else if(id < 50)
            {
                //Electric Current
                return SensorPhysicalSizes.ElecCurrent;
            }
            else if(id < 60)
            {
                //Electric Charge
                return SensorPhysicalSizes.ElecCharge;
            }
            else if(id < 70)
            {
                //Electric Resistance
                return SensorPhysicalSizes.ElecResistance;
            }
            else if(id < 80)
            {
                //Acceleration
                return SensorPhysicalSizes.Acceleration;
            }
            else if(id < 90)
            {
                //Inclination
                return SensorPhysicalSizes.Inclination;
            }
            else if(id < 100)
            {
                //Light Intensity
                return SensorPhysicalSizes.LightIntensity;
            }
            else if(id < 110)
            {
                //UV-Index
                return SensorPhysicalSizes.UVindex;
            }
            else if(id < 120)
            {
                //Force
                return SensorPhysicalSizes.Force;
            }
            else if(id < 130)
            {
                //Torque
                return SensorPhysicalSizes.Torque;
            }
        }
        // Reached for identifiers without a trailing Y, for ids 12 to 19 and for ids 130 and
        // above. A negative id such as "-5Y" parses to -5, passes the id < 10 test and yields
        // Temperature.
        return SensorPhysicalSizes.UNKNOWN;
    }

    protected static String getSymbol(SensorPhysicalSizes size)
    {
        String resultStr;

        resultStr = "";
        // Only temperature, relative humidity and air pressure get a symbol, ending in " = ", e.g.
        // "p = " for air pressure. Every other size gets an empty prefix, and a null size throws
        // NullPointerException from the enum switch.
        switch(size)
        {
            case Temperature:
                resultStr = "T = ";
                break;
            case RelativeHumidity:
                resultStr = "RH = ";
                break;
            case AirPressure:
                resultStr = "p = ";
                break;
            default:
                break;
        }
        return resultStr;
    }
}
