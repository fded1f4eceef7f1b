package de.renrator.utils;

public class AntennaInformation
{
	private final int numberOfAntennas;
	private int selectedAntennaMask;
	
	/**
	 * Byte 1 holds antennas 0 to 6 in bits 0 to 6. If its bit 7 is set, the low 7 bits of byte 2
	 * are added at bit 7. {8, 0x85, 0x01} gives 0x85.
	 */
	public AntennaInformation(byte[] answerBytes)
	{
		if(answerBytes.length < 2) throw new IllegalArgumentException();
		
		this.numberOfAntennas = answerBytes[0];
		selectedAntennaMask = answerBytes[1] & 127;
		if((answerBytes[1] & 0x80) != 0)
			this.selectedAntennaMask += (answerBytes[2] & 127) << 7;
	}
	
	public int getNumberOfAntennas() { return this.numberOfAntennas; }
	
	public int getSelectedAntennaMask() { return this.selectedAntennaMask; }
	
	public boolean getIsAntennaSelected(int antennaNumber)
	{
		// antennaNumber is the bit index, with 0 as the lowest bit.
		return (selectedAntennaMask & (1 << antennaNumber)) != 0;
	}
}
