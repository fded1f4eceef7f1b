package de.renrator.utils;

/**
 * Memory layout of a tag type as kept in GlobalParameters.mTagType: block length, first user
 * block and the number of user bytes.
 */
public class TagParameters
{
	/** block length in bytes */
	public int _iblocklength;
	/** first block of the user memory */
	public int _offset;
	/** number of user bytes */
	public int _imaxlength;
	
	private final int tagType;
	private String name;
	
	/**
	 * @param tagType tag type code (unknown codes give 1-byte blocks and no user memory)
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
			case 247: set("ISO14443A", 16, 0, 0); break;
			case 248: set("PicoTag", 8, 6, 2000); break;
			default: set("unknown", 1, 0, 0); break;
		}
	}
	
	private void set(String name, int blocklength, int offset, int maxlength)
	{
		this.name = name;
		this._iblocklength = blocklength;
		this._offset = offset;
		this._imaxlength = maxlength;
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
