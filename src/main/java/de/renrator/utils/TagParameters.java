package de.renrator.utils;

/**
 * Memory layout of a tag type (the codes held in GlobalParameters.mTagType): block length, first
 * block of the user memory and size of the user memory, as the read and write functions use them.
 * An unknown type gets 4-byte blocks from block 0 and a size of 0 (not known).
 */
public class TagParameters
{
	/** bytes per block */
	public int _iblocklength = 4;
	/** number of the first block of the user memory */
	public int _offset = 0;
	/** size of the user memory in bytes, 0 if not known */
	public int _imaxlength = 0;

	private final int tagType;
	private String name = "unknown";

	/**
	 * @param tagType tag type code
	 */
	public TagParameters(int tagType)
	{
		this.tagType = tagType;
		switch (tagType)
		{
			case 244:
				name = "LEGIC prime";
				_iblocklength = 1;
				_imaxlength = 256;
				break;
			case 245:
				name = "ISO15693";
				break;
			case 246:
				name = "ISO15693 NXP ICODE SLI";
				_imaxlength = 112;
				break;
			case 247:
				name = "ISO14443A";
				break;
			case 249:
				name = "ISO15693 TI Tag-it HF-I Plus";
				_imaxlength = 256;
				break;
			case 250:
				name = "ISO14443B";
				break;
			case 251:
				name = "ISO15693 Fujitsu MB89R118";
				_iblocklength = 8;
				_imaxlength = 2000;
				break;
		}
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
		return "Tag type: " + name + " (" + tagType + ")\n"
				+ "Block length: " + _iblocklength + "\n"
				+ "First block: " + _offset + "\n"
				+ "Max. length: " + _imaxlength;
	}
}
