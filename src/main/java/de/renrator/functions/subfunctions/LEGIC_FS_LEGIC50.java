package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_LEGIC;
import de.renrator.interfaces.CommunicationInterface;

/**
 * Collection of LEGIC file system commands of the LEGIC 50 readers: the commands of
 * {@link LEGIC_FS_LEGIC40} under the LEGIC 50 command bytes
 * </br>
 * Subfunction of {@link RFIDFunctions_LEGIC}
 *
 */
public class LEGIC_FS_LEGIC50
{
	/** command: read segment data, data [UID length][UID][address hi][address lo][count], result data: the bytes */
	public static final byte READ = (byte) 0x78;
	/** command: write segment data, data [UID length][UID][address hi][address lo][bytes] */
	public static final byte WRITE = (byte) 0x79;
	/** command: read the personal badge ID, data: the segment's pass (none if it has none), result data: the ID in ASCII */
	public static final byte READ_BADGE_ID = (byte) 0x7A;

	/**
	 * @see LEGIC_FS_LEGIC40#readBytes(CommunicationInterface, byte[], int, int)
	 */
	public static byte[] readBytes(CommunicationInterface _commInter, byte[] _uid, int _offset, int _length) throws MssException
	{
		return LEGIC_FS_LEGIC40.readBytes(_commInter, _uid, _offset, _length, READ);
	}

	/**
	 * @see LEGIC_FS_LEGIC40#writeBytes(CommunicationInterface, byte[], int, byte[])
	 */
	public static boolean writeBytes(CommunicationInterface _commInter, byte[] _uid, int _offset, byte[] _data) throws MssException
	{
		return LEGIC_FS_LEGIC40.writeBytes(_commInter, _uid, _offset, _data, WRITE);
	}

	/**
	 * @see LEGIC_FS_LEGIC40#readPersonalBadgeID(CommunicationInterface)
	 */
	public static String readPersonalBadgeID(CommunicationInterface _commInter) throws MssException
	{
		return LEGIC_FS_LEGIC40.readPersonalBadgeID(_commInter, null, READ_BADGE_ID);
	}

	/**
	 * @see LEGIC_FS_LEGIC40#readPersonalBadgeID(CommunicationInterface, byte[])
	 */
	public static String readPersonalBadgeID(CommunicationInterface _commInter, byte[] _pass) throws MssException
	{
		return LEGIC_FS_LEGIC40.readPersonalBadgeID(_commInter, _pass, READ_BADGE_ID);
	}
}
