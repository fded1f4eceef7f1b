/*
 * Decodes a heartbeat answer into a reader ID and a battery status, both fixed once the
 * constructor returns.
 */
package de.renrator.spc_control;

public class ReaderHeartbeat
{
	public enum BatStatus { UNKNOWN, PERFECT, GOOD, MEDIUM, LOW }
	
	private int readerId = 0;
	
	private final BatStatus batStatus;
	
	ReaderHeartbeat(byte[] answerBytes)
	{
		// Null is rejected; with fewer than 3 bytes the reader ID stays 0, otherwise bytes 0 to 2
		// form it low byte first.
		if(answerBytes == null)
			throw new IllegalArgumentException();
		
		//decode reader ID from answers bytes
		if(answerBytes.length >= 3)
			this.readerId += (answerBytes[0] & 0xFF) + ((answerBytes[1] & 0xFF) << 8) + ((answerBytes[2] & 0xFF) << 16);
		
		//decode bat status from answer bytes
		if(answerBytes.length > 11
				&& (answerBytes[8] != (byte)0xFF || answerBytes[9] != (byte)0xFF || answerBytes[10] != (byte)0xFF || answerBytes[11] != (byte)0xFF))
		{
			// Bytes 8-9 and 10-11 are each read high byte first, and the level is their ratio
			// divided by 1.15.
			double batLevel = (double)((answerBytes[9] & 0xFF) + ((answerBytes[8] & 0xFF) << 8)) / ((double)((answerBytes[11] & 0xFF) + ((answerBytes[10] & 0xFF) << 8)) * 1.15);
			
			// Anything above 100 percent is capped at 100.
			if(batLevel * 100 > 100)
				batLevel = 100;
			else
				batLevel *= 100;
			
			// Thresholds are exclusive: {0x00,0x64,0x00,0x64} gives 100/115, about 86.96 percent,
			// which is MEDIUM.
			if(batLevel > 95)
				batStatus = BatStatus.PERFECT;
			else if(batLevel > 90)
				batStatus = BatStatus.GOOD;
			else if(batLevel > 86)
				batStatus = BatStatus.MEDIUM;
			else
				batStatus = BatStatus.LOW;
		}
		else
			batStatus = BatStatus.UNKNOWN;
	}
	
	public int getReaderID() { return this.readerId; }
	
	public BatStatus getBatStatus() { return this.batStatus; }
}
