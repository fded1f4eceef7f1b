package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_LEGIC;
import de.renrator.interfaces.CommunicationInterface;

import java.nio.charset.StandardCharsets;

/**
 * Collection of LEGIC file system commands of the LEGIC 40 readers (LEGIC_FS_LEGIC50 uses the same
 * with its own command bytes): the data of the tag's segment, by byte address, and the personal
 * badge ID the segment holds
 * </br>
 * Subfunction of {@link RFIDFunctions_LEGIC}
 *
 */
public class LEGIC_FS_LEGIC40
{
	/** command: read segment data, data [UID length][UID][address hi][address lo][count], result data: the bytes */
	public static final byte READ = (byte) 0x38;
	/** command: write segment data, data [UID length][UID][address hi][address lo][bytes] */
	public static final byte WRITE = (byte) 0x39;
	/** command: read the personal badge ID, data: the segment's pass (none if it has none), result data: the ID in ASCII */
	public static final byte READ_BADGE_ID = (byte) 0x3A;
	/** most bytes one read or write command carries */
	public static final int MAX_BYTES = 64;

	/**
	 * Reads a requested number of bytes from the segment
	 * @param _commInter communication interface to the reader
	 * @param _uid tag UID
	 * @param _offset byte address in the segment
	 * @param _length byte count
	 * @return data if successful / null if no LEGIC tag with this UID is in the field
	 * @throws MssException on communication or reader error
	 */
	public static byte[] readBytes(CommunicationInterface _commInter, byte[] _uid, int _offset, int _length) throws MssException
	{
		return readBytes(_commInter, _uid, _offset, _length, READ);
	}

	/**
	 * Writes bytes to the segment
	 * @param _commInter communication interface to the reader
	 * @param _uid tag UID
	 * @param _offset byte address in the segment
	 * @param _data bytes to write
	 * @return true if successful / false if no LEGIC tag with this UID is in the field
	 * @throws MssException on communication or reader error
	 */
	public static boolean writeBytes(CommunicationInterface _commInter, byte[] _uid, int _offset, byte[] _data) throws MssException
	{
		return writeBytes(_commInter, _uid, _offset, _data, WRITE);
	}

	/**
	 * Reads the personal badge ID of the LEGIC tag in the field
	 * @param _commInter communication interface to the reader
	 * @return ID / null if no LEGIC tag is in the field
	 * @throws MssException on communication or reader error (e.g. a segment with a pass)
	 */
	public static String readPersonalBadgeID(CommunicationInterface _commInter) throws MssException
	{
		return readPersonalBadgeID(_commInter, null, READ_BADGE_ID);
	}

	/**
	 * Reads the personal badge ID of the LEGIC tag in the field from a segment with a pass
	 * @param _commInter communication interface to the reader
	 * @param _pass the segment's pass
	 * @return ID / null if no LEGIC tag is in the field
	 * @throws MssException on communication or reader error (e.g. a wrong pass)
	 */
	public static String readPersonalBadgeID(CommunicationInterface _commInter, byte[] _pass) throws MssException
	{
		return readPersonalBadgeID(_commInter, _pass, READ_BADGE_ID);
	}

	static byte[] readBytes(CommunicationInterface _commInter, byte[] _uid, int _offset, int _length, byte _read) throws MssException
	{
		byte[] result = new byte[_length];
		for (int cnt = 0; cnt < _length; cnt += MAX_BYTES)
		{
			int count = Math.min(MAX_BYTES, _length - cnt);
			byte[] rdata = Reader_LEGIC.execute(_commInter, _read, segmentAddress(_uid, _offset + cnt, new byte[] {(byte) count}));
			if (rdata == null)
				return null;
			if (rdata.length < count)
				throw new CommunicationException();
			System.arraycopy(rdata, 0, result, cnt, count);
		}
		return result;
	}

	static boolean writeBytes(CommunicationInterface _commInter, byte[] _uid, int _offset, byte[] _data, byte _write) throws MssException
	{
		for (int cnt = 0; cnt < _data.length; cnt += MAX_BYTES)
		{
			byte[] part = new byte[Math.min(MAX_BYTES, _data.length - cnt)];
			System.arraycopy(_data, cnt, part, 0, part.length);
			if (Reader_LEGIC.execute(_commInter, _write, segmentAddress(_uid, _offset + cnt, part)) == null)
				return false;
		}
		return true;
	}

	static String readPersonalBadgeID(CommunicationInterface _commInter, byte[] _pass, byte _readBadgeID) throws MssException
	{
		byte[] id = Reader_LEGIC.execute(_commInter, _readBadgeID, _pass);
		return id == null ? null : new String(id, StandardCharsets.US_ASCII);
	}

	/**
	 * @return [UID length][UID][address hi][address lo][tail]
	 */
	private static byte[] segmentAddress(byte[] _uid, int _address, byte[] _tail)
	{
		byte[] data = new byte[_uid.length + 3 + _tail.length];
		data[0] = (byte) _uid.length;
		System.arraycopy(_uid, 0, data, 1, _uid.length);
		data[_uid.length + 1] = (byte) (_address >> 8);
		data[_uid.length + 2] = (byte) _address;
		System.arraycopy(_tail, 0, data, _uid.length + 3, _tail.length);
		return data;
	}
}
