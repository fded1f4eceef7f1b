/*
 * Gives the unit symbol text for a measurement, looked up either from a Units enum constant or
 * from a sensor type identifier string such as "24Y". Both lookups are plain switches that throw
 * an Exception with "Unit not implemented" for anything not listed. Several units share one
 * symbol, so a symbol cannot be mapped back to a unit.
 */
package de.renrator.TELID;

public class UnitStrings
{
    /**
     * A null unit throws NullPointerException from the enum switch, before the default branch is
     * reached.
     */
    protected static String GetUnitString(Units unit) throws Exception
    {
        String resultStr;

        // Each listed case assigns the result and the default throws, so this initial value is
        // never returned as such.
        resultStr = "";
        switch(unit)
        {
            //0Y Temperature -----------------------------------------------------------------------
            case Temp_GradCelsius:
                // Several symbols below contain non-ASCII characters (°, µ, Ω, ′, ″), so the
                // source must be compiled with the encoding it is saved in, or these strings
                // change.
                resultStr = "°C";
                break;

            case Temp_GradFahrenheit:
                resultStr = "°F";
                break;

            case Temp_GradRankine:
                resultStr = "°R";
                break;

            case Temp_Kelvin:
                resultStr = "K";
                break;

            //10Y Humidity -------------------------------------------------------------------------
            case RH_Percentage:
                // RH_Percentage and WC_VWC both give "%", so the symbol alone does not tell
                // relative humidity from volumetric water content.
                resultStr = "%";
                break;

            case WC_VWC:
                resultStr = "%";
                break;

            //20Y Air Pressure-----------------------------------------------------------------------
            case AP_bar:
                resultStr = "bar";
                break;

            case AP_mbar:
                resultStr = "mbar";
                break;

            case AP_psi:
                resultStr = "psi";
                break;

            case AP_MPa:
                resultStr = "MPa";
                break;

            case AP_kPa:
                resultStr = "kPa";
                break;

            case AP_hPa:
                resultStr = "hPa";
                break;

            case AP_Pa:
                resultStr = "Pa";
                break;

            case AP_atm:
                resultStr = "atm";
                break;

            case AP_mmHg:
                resultStr = "mmHg";
                break;

            //30Y Electric Voltage -----------------------------------------------------------------
            case EV_Volts:
                resultStr = "V";
                break;

            case EV_mVolts:
                resultStr = "mV";
                break;

            case EV_microVolts:
                resultStr = "µV";
                break;

            case EV_nV:
                resultStr = "nV";
                break;

            //40Y Electric Current -----------------------------------------------------------------
            case EC_Amp:
                resultStr = "A";
                break;

            case EC_mA:
                resultStr = "mA";
                break;

            case EC_microA:
                resultStr = "µA";
                break;

            //50Y Electric Charge ------------------------------------------------------------------
            case ECh_Q:
                // Electric charge is shown with the letter "Q", the same text as the identifier
                // overload's "50Y" case.
                resultStr = "Q";
                break;

            //60Y Electric Resistance --------------------------------------------------------------
            case ER_Ohm:
                // The resistance symbols use the Ω character directly rather than the text Ohm.
                resultStr = "Ω";
                break;

            case ER_kOhm:
                resultStr = "kΩ";
                break;

            case ER_MOhm:
                resultStr = "MΩ";
                break;

            //70Y Acceleration ---------------------------------------------------------------------
            case Acc_g:
                // Acc_g and We_Grams both return "g", so an acceleration in g and a weight in
                // grams print the same symbol.
                resultStr = "g";
                break;

            case Acc_mg:
                resultStr = "mg";
                break;

            case Acc_microg:
                resultStr = "µg";
                break;

            //80Y Inclination-----------------------------------------------------------------------
            case Inc_Grad:
                resultStr = "°";
                break;

            case Inc_Min:
                // The prime and double prime are single Unicode characters, not an apostrophe or a
                // quotation mark.
                resultStr = "′";
                break;

            case Inc_Sec:
                resultStr = "″";
                break;

            //90Y Light Intensity-------------------------------------------------------------------
            case LI_lux:
                resultStr = "lux";
                break;

            case LI_klux:
                resultStr = "klux";
                break;

            //100Y UV-Index-------------------------------------------------------------------------
            case UV_UVI:
                // The UV index gets an empty symbol, so a value followed by this string shows no
                // unit.
                resultStr = "";
                break;

            //110Y Force ---------------------------------------------------------------------------
            case F_Newton:
                resultStr = "N";
                break;

            case F_kNewton:
                resultStr = "kN";
                break;

            //120Y Torque --------------------------------------------------------------------------
            case To_Nm:
                resultStr = "Nm";
                break;

            case To_kNm:
                resultStr = "kNm";
                break;

            //Weight -------------------------------------------------------------------------------
            //Unit for weight measurements in grams [g].
            case We_Grams:
                resultStr = "g";
                break;

            default:
                // Any Units constant without a case above ends here, so each new constant needs
                // its own case.
                throw new Exception("Unit not implemented");
        }

        return resultStr;
    }

    /**
     * Matches the identifier text exactly: a switch on String uses equals, so "01Y", "24y" or "
     * 24Y" do not match and throw, and a null identifier throws NullPointerException. Unlike the
     * numeric parse in PhysicalSizesFunctions, only the specific identifiers listed here are
     * accepted.
     */
    protected static String GetUnitString(String typeIdentifier) throws Exception
    {
        String resultStr;

        resultStr = "";
        // Each listed identifier returns the same symbol as the matching Units constant, e.g.
        // "24Y" and AP_kPa both give "kPa".
        switch(typeIdentifier)
        {
            //Temperature  = 0Y     -----------------------------------------------------------------
            case "1Y":
                // Temperature identifiers start at "1Y"; "0Y" has no case here, and neither Kelvin
                // nor Rankine from the enum lookup has an identifier, so these throw.
                resultStr = "°C";
                break;

            case "2Y":
                resultStr = "°F";
                break;

            //Humidity  = 10Y           -----------------------------------------------------------------
            case "10Y": //10 = RH [%]
                // "10Y" and "11Y" both give "%"; which quantity is meant follows from the
                // identifier through PhysicalSizesFunctions, not from this string.
                resultStr = "%";
                break;

            case "11Y": //11 = VWC [%]
                resultStr = "%";
                break;

            //Air Pressure  = 20Y   -----------------------------------------------------------------
            case "20Y":
                // The air pressure identifiers stop at "26Y"; atm and mmHg, present in the enum
                // lookup, have no identifier and throw here.
                resultStr = "bar";
                break;

            case "21Y": //21 = air pressure [mbar]
                resultStr = "mbar";
                break;

            case "22Y": //22 = air pressure [psi]
                resultStr = "psi";
                break;

            case "23Y": //23 = air pressure [MPa]
                resultStr = "MPa";
                break;

            case "24Y": //24 = air pressure [kPa]
                resultStr = "kPa";
                break;

            case "25Y": //25 = air pressure [hPa]
                resultStr = "hPa";
                break;

            case "26Y": //26 = air pressure [Pa]
                resultStr = "Pa";
                break;

            //Electric Voltage  = 30Y       -----------------------------------------------------------------
            case "30Y": //30 = UAC [V]
                resultStr = "V";
                break;

            case "31Y": //31 = UAC [mV]
                resultStr = "mV";
                break;

            case "32Y": //32 = UAC [µV]
                resultStr = "µV";
                break;

            case "33Y": //33 = UAC [nV]
                resultStr = "nV";
                break;

            //Electric Current  = 40Y       -----------------------------------------------------------------
            case "40Y": //40 = IAC [A]
                resultStr = "A";
                break;

            case "41Y": //41 = IAC [mA]
                resultStr = "mA";
                break;

            case "42Y": //42 = IAC [µA]
                resultStr = "µA";
                break;

            //Electric Charge = 50Y     -----------------------------------------------------------------
            case "50Y": //50 = Q [Q]
                resultStr = "Q";
                break;

            //Electric Resistance = 60Y     -----------------------------------------------------------------
            case "60Y": //60 = R [Ohm]
                resultStr = "Ω";
                break;

            case "61Y": //61 = R [kOhm]
                resultStr = "kΩ";
                break;

            case "62Y": //62 = R [MOhm]
                resultStr = "MΩ";
                break;

            //Acceleration = 70Y        -----------------------------------------------------------------
            case "70Y": //70 = ACC [g]
                // "70Y" gives "g" for acceleration, the same text the Units overload uses for
                // grams.
                resultStr = "g";
                break;

            case "71Y": //71 = ACC [mg]
                resultStr = "mg";
                break;

            case "72Y": //72 = ACC [µg]
                resultStr = "µg";
                break;

            //Inclination = 80Y     -----------------------------------------------------------------
            case "80Y": //80 = INC [°]
                resultStr = "°";
                break;

            case "81Y": //81 = INC [']
                resultStr = "′";
                break;

            case "82Y": //82 = INC ["]
                resultStr = "″";
                break;

            //Light Intensity = 90Y     -----------------------------------------------------------------
            case "90Y": //90 = LI [lux]
                resultStr = "lux";
                break;

            case "91Y": //91 = LI [klux]
                resultStr = "klux";
                break;

            //UV-Index = 100Y           -----------------------------------------------------------------
            case "100Y": //100 = UVI
                // "100Y" returns an empty string, matching UV_UVI in the enum overload.
                resultStr = "";
                break;

            //Force = 110Y              -----------------------------------------------------------------
            case "110Y": //110 = Force [N]
                resultStr = "N";
                break;

            case "111Y": //111 = Force [kN]
                resultStr = "kN";
                break;

            //Torque = 120Y             -----------------------------------------------------------------
            case "120Y": //120 = MOT [Nm]
                resultStr = "Nm";
                break;

            case "121Y": //121 = MOT [kNm]
                resultStr = "kNm";
                break;

            // Reached by unlisted identifiers such as "27Y", "12Y" or "130Y". Weight has no
            // identifier here, so grams are available only through the Units overload.
            default:
                throw new Exception("Unit not implemented");
        }
        return resultStr;
    }
}
