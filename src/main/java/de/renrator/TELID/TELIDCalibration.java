/*
 * Holds a sensor serial number together with a calibration object of any type, such as a parsed
 * T241Calibration or T243Calibration; callers must cast getCalibration's result to the type they
 * expect.
 */
package de.renrator.TELID;

public class TELIDCalibration
{
    private String serialNumber;
    private Object calibration;

    public TELIDCalibration(String serialNumber, Object calibration)
    {
        this.serialNumber = serialNumber;
        this.calibration = calibration;
    }

    public String getSerialNumberString()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public Object getCalibration()
    {
        return calibration;
    }

    public void setCalibration(Object calibration)
    {
        this.calibration = calibration;
    }
}
