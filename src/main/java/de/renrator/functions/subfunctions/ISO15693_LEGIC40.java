package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_LEGIC;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.ISO15693_InvAnticollResult;
import de.renrator.utils.TagParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of ISO15693 commands of the LEGIC 40 readers (ISO15693_LEGIC50 uses the same with its
 * own command bytes). Blocks are addressed by the tag's UID (8 bytes, 0xE0 first); block length and
 * first user block come from {@link TagParameters} of GlobalParameters.mTagType.
 * </br>
 * Subfunction of {@link RFIDFunctions_LEGIC}
 *
 */
public class ISO15693_LEGIC40
{
	/** command: inventory, result data: [count]{[8][UID] or [collision marker][collision mask]}... */
	public static final byte INVENTORY = (byte) 0x10;
	/** command: read one block, data [UID][block], result data: the block */
	public static final byte READ_BLOCK = (byte) 0x11;
	/** command: write one block, data [UID][block][block data] */
	public static final byte WRITE_BLOCK = (byte) 0x12;
	/** command: lock one block, data [UID][block] */
	public static final byte LOCK_BLOCK = (byte) 0x13;

	/**
	 * Reads the UIDs of the ISO15693 tags in the field
	 * @param _commInter communication interface to the reader
	 * @return UIDs, empty if no tag
	 * @throws MssException on communication or reader error
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _commInter) throws MssException
	{
		return readUIDs(_commInter, INVENTORY);
	}

	/**
	 * Reads a requested number of bytes from the tag
	 * @param _commInter communication interface to the reader
	 * @param _uid tag UID
	 * @param _offset offset inside the user memory
	 * @param _length byte count
	 * @return data if successful / null if the tag is not in the field
	 * @throws MssException on communication or reader error
	 */
	public static byte[] readBytes(CommunicationInterface _commInter, byte[] _uid, int _offset, int _length) throws MssException
	{
		return readBytes(_commInter, _uid, _offset, _length, READ_BLOCK);
	}

	/**
	 * Writes bytes to the tag; a start or end inside a block keeps the block's other bytes
	 * @param _commInter communication interface to the reader
	 * @param _uid tag UID
	 * @param _offset offset inside the user memory
	 * @param _data bytes to write
	 * @param _writeOnce if true each written block is locked
	 * @return true if successful / false if the tag is not in the field
	 * @throws MssException on communication or reader error
	 */
	public static boolean writeBytes(CommunicationInterface _commInter, byte[] _uid, int _offset, byte[] _data, boolean _writeOnce) throws MssException
	{
		return writeBytes(_commInter, _uid, _offset, _data, _writeOnce, READ_BLOCK, WRITE_BLOCK, LOCK_BLOCK);
	}

	static List<byte[]> readUIDs(CommunicationInterface _commInter, byte _inventory) throws MssException
	{
		byte[] data = Reader_LEGIC.execute(_commInter, _inventory, null);
		if (data == null)
			return new ArrayList<>();
		// inventory without a mask: the reader's own anticollision, colliding slots are not resolved here
		return new ISO15693_InvAnticollResult((byte) 0, null, data).getUidList();
	}

	static byte[] readBytes(CommunicationInterface _commInter, byte[] _uid, int _offset, int _length, byte _read) throws MssException
	{
		TagParameters tagparas = new TagParameters(GlobalParameters.mTagType);
		byte[] result = new byte[_length];
		int block = _offset / tagparas._iblocklength + tagparas._offset;
		int skip = _offset % tagparas._iblocklength;
		int cnt = 0;
		while (cnt < _length)
		{
			byte[] rdata = Reader_LEGIC.execute(_commInter, _read, blockAddress(_uid, block++, null));
			if (rdata == null)
				return null;
			if (rdata.length <= skip)
				throw new CommunicationException();
			for (int i = skip; i < rdata.length && cnt < _length; i++)
				result[cnt++] = rdata[i];
			skip = 0;
		}
		return result;
	}

	static boolean writeBytes(CommunicationInterface _commInter, byte[] _uid, int _offset, byte[] _data, boolean _writeOnce,
			byte _read, byte _write, byte _lock) throws MssException
	{
		TagParameters tagparas = new TagParameters(GlobalParameters.mTagType);
		int blocklength = tagparas._iblocklength;
		int first = _offset / blocklength;
		int count = (_offset % blocklength + _data.length + blocklength - 1) / blocklength;
		byte[] buf = new byte[count * blocklength];
		// an unaligned start or end: the blocks are read first, so their other bytes stay
		if (_offset % blocklength != 0 || (_offset + _data.length) % blocklength != 0)
		{
			buf = readBytes(_commInter, _uid, first * blocklength, buf.length, _read);
			if (buf == null)
				return false;
		}
		System.arraycopy(_data, 0, buf, _offset % blocklength, _data.length);
		for (int i = 0; i < count; i++)
		{
			int block = first + i + tagparas._offset;
			byte[] blockData = new byte[blocklength];
			System.arraycopy(buf, i * blocklength, blockData, 0, blocklength);
			if (Reader_LEGIC.execute(_commInter, _write, blockAddress(_uid, block, blockData)) == null)
				return false;
			if (_writeOnce && Reader_LEGIC.execute(_commInter, _lock, blockAddress(_uid, block, null)) == null)
				return false;
		}
		return true;
	}

	/**
	 * @return [UID][block][block data]
	 */
	private static byte[] blockAddress(byte[] _uid, int _block, byte[] _blockData)
	{
		int length = _blockData == null ? 0 : _blockData.length;
		byte[] data = new byte[_uid.length + 1 + length];
		System.arraycopy(_uid, 0, data, 0, _uid.length);
		data[_uid.length] = (byte) _block;
		if (_blockData != null)
			System.arraycopy(_blockData, 0, data, _uid.length + 1, length);
		return data;
	}
}
