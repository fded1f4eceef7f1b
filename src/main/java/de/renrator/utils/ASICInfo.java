package de.renrator.utils;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;

/**
 * Answer layout: an index byte, then a variable number of frequency flag bytes, then the ASIC type
 * byte, then the chip version.
 */
public class ASICInfo
{
	private final byte index;
	private final byte[] frequencyFlags;
	private final byte asicType;
	private final byte[] chipVersion;
	
	public ASICInfo(byte[] answerBytes) throws MssException
	{
		// At least 4 bytes are required.
		if(answerBytes.length < 4) throw new CommunicationException();
		
		//process index
		int answersByteOffset = 0;
		this.index = answerBytes[answersByteOffset++];
		
		//process frequency flags
		int flagsLength = 1;
		// Bit 7 of a flag byte marks that another flag byte follows. For {0x05, 0x84, 0x01, 0x03,
		// 0x10, 0x20} this gives flags {0x84, 0x01}, type 3 and version {0x10, 0x20}.
		for(int i=1; i<answerBytes.length; i++)
		{
			if((answerBytes[i] & 0x80) != 0) flagsLength++;
			else break;
		}
		
		this.frequencyFlags = new byte[flagsLength];
		System.arraycopy(answerBytes,answersByteOffset,this.frequencyFlags,0,frequencyFlags.length);
		answersByteOffset += frequencyFlags.length;
		
		//process ASIC type
		this.asicType = answerBytes[answersByteOffset++];
		
		//process chip version
		this.chipVersion = new byte[answerBytes.length-answersByteOffset];
		for(int i=0; i<chipVersion.length; i++)
		{
			this.chipVersion[i] = answerBytes[answersByteOffset++];
		}
	}
	
	@Override
	public String toString()
	{
		// Bit 2 with a second flag byte reports 868/915 MHz from that byte. Without a second byte
		// it reports plain 868 MHz.
		String result = "Index: "+this.index+"\n";
		
		//has 125kHz? Bit 0 in byte 0
		if((frequencyFlags[0] & 0x01) != 0) result += "Freq: 125kHz\n";
		//has 13.56MHz? Bit 1 in byte 0
		if((frequencyFlags[0] & 0x02) != 0) result += "Freq: 13.56MHz\n";
		//has 868MHz? Bit 2 in byte 0
		if((frequencyFlags[0] & 0x04) != 0)
		{
			//has Byte[1]?
			if(frequencyFlags.length > 1)
			{
				//EU frequency? Bit 0 in byte 1
				if((frequencyFlags[1] & 0x01) != 0) result += "Freq: 868MHz EU\n";
				//US frequency? Bit 1 in byte 1
				if((frequencyFlags[1] & 0x02) != 0) result += "Freq: 915MHz US\n";
			}
			else
			{
				result += "Freq: 868MHz\n";
			}
		}
		
		// Type values other than 1 to 4 add no ASIC line.
		switch(this.asicType)
		{
			case 1:
			{
				result += "ASIC: UHF\n";
				break;
			}
			case 2:
			{
				result += "ASIC: LEGIC\n";
				break;
			}
			case 3:
			{
				result += "ASIC: HF\n";
				break;
			}
			case 4:
			{
				result += "ASIC: HF(4049)\n";
				break;
			}
		}
		
		result += "ChipVersion: "+HelperFunctions.bytesToHexStr(this.chipVersion)+"\n";
		
		return result;
	}
}
