package de.renrator.TELID;

/**
 * Physical sizes a TELID sensor can measure
 */
public enum SensorPhysicalSizes
{
	Temperature,
	RelativeHumidity,
	WaterContent,
	AirPressure,
	ElecVoltage,
	ElecCurrent,
	ElecCharge,
	ElecResistance,
	Acceleration,
	Inclination,
	LightIntensity,
	UVindex,
	Force,
	Torque,
	UNKNOWN
}
