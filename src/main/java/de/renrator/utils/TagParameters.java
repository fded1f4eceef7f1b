package de.renrator.utils;

/**
 * Memory layout of a tag type as kept in GlobalParameters.mTagType: block length, first user
 * block and the number of user bytes, as the read and write functions use them.
 */
public class TagParameters
{
	/** block length in bytes */
	public int _iblocklength;
	/** first block of the user memory */
	public int _offset;
	/** number of user bytes, 0 if not known */
	public int _imaxlength;
	
	private final int tagType;
	private String name;
	
	/**
	 * @param tagType tag type code (unknown codes give 4-byte blocks from block 0 and a size of 0)
	 */
	public TagParameters(int tagType)
	{
		this.tagType = tagType;
		switch (tagType)
		{
			case 176: set("MIFARE Ultralight C", 4, 4, 144); break;
			case 177: set("NTAG213", 4, 4, 144); break;
			case 178: set("NTAG215", 4, 4, 504); break;
			case 179: set("NTAG216", 4, 4, 888); break;
			case 180: set("NTAG I2C 1k", 4, 4, 888); break;
			case 181: set("NTAG I2C 2k", 4, 4, 1904); break;
			case 182: set("MIFARE Ultralight EV1 (48 bytes)", 4, 4, 48); break;
			case 183: set("MIFARE Ultralight EV1 (128 bytes)", 4, 4, 128); break;
			case 184: set("NTAG213 F", 4, 4, 144); break;
			case 185: set("NTAG216 F", 4, 4, 888); break;
			case 192: set("MIFARE Ultralight", 4, 4, 48); break;
			case 193: set("MIFARE DESFire", 16, 0, 0); break;
			case 196: set("MIFARE Classic 1k", 16, 1, 752); break;
			case 197: set("MIFARE Classic 4k", 16, 1, 3440); break;
			case 198: set("MIFARE Mini", 16, 1, 224); break;
			case 199: set("MIFARE Plus 2k", 16, 1, 1520); break;
			case 200: set("MIFARE Plus 4k", 16, 1, 3440); break;
			case 201: set("ISO14443-4", 16, 0, 0); break;
			case 243: set("iID-G", 8, 6, 208); break;
			case 244: set("LEGIC prime", 1, 0, 256); break;
			case 245: set("ISO15693", 4, 0, 0); break;
			case 246: set("ISO15693 NXP ICODE SLI", 4, 0, 112); break;
			case 247: set("ISO14443A", 16, 0, 0); break;
			case 248: set("PicoTag", 8, 6, 2000); break;
			case 249: set("ISO15693 TI Tag-it HF-I Plus", 4, 0, 256); break;
			case 250: set("ISO14443B", 4, 0, 0); break;
			case 251: set("ISO15693 Fujitsu MB89R118", 8, 0, 2000); break;
			default: set("unknown", 4, 0, 0); break;
		}
	}
	
	private void set(String name, int blocklength, int offset, int maxlength)
	{
		this.name = name;
		this._iblocklength = blocklength;
		this._offset = offset;
		this._imaxlength = maxlength;
	}
	
	/**
	 * Tells the type of an ISO15693 tag from the IC manufacturer code in its UID.
	 * @param uid the 8-byte UID, 0xE0 first (most significant byte first)
	 * @param reversed true if the UID is given least significant byte first (0xE0 last)
	 * @return tag type code (245 if the manufacturer is not known here)
	 */
	public static int identifyTagISO15693Type(byte[] uid, boolean reversed)
	{
		switch (reversed ? uid[uid.length - 2] : uid[1])
		{
			case 0x04:
				return 246;
			case 0x07:
				return 249;
			case 0x08:
				return 251;
			default:
				return 245;
		}
	}
	
	@Override
	public String toString()
	{
		String txt = "";
		
		txt += "Tag type: " + this.name + " (" + this.tagType + ")\n";
		txt += "Block length: " + this._iblocklength + "\n";
		txt += "First user block: " + this._offset + "\n";
		txt += "Max. length: " + this._imaxlength;
		
		return txt;
	}
}
