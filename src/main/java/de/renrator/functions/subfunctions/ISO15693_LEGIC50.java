package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_LEGIC;
import de.renrator.interfaces.CommunicationInterface;

import java.util.List;

/**
 * Collection of ISO15693 commands of the LEGIC 50 readers: the commands of
 * {@link ISO15693_LEGIC40} under the LEGIC 50 command bytes
 * </br>
 * Subfunction of {@link RFIDFunctions_LEGIC}
 *
 */
public class ISO15693_LEGIC50
{
	/** command: inventory, result data: [count]{[8][UID] or [collision marker][collision mask]}... */
	public static final byte INVENTORY = (byte) 0x50;
	/** command: read one block, data [UID][block], result data: the block */
	public static final byte READ_BLOCK = (byte) 0x51;
	/** command: write one block, data [UID][block][block data] */
	public static final byte WRITE_BLOCK = (byte) 0x52;
	/** command: lock one block, data [UID][block] */
	public static final byte LOCK_BLOCK = (byte) 0x53;

	/**
	 * @see ISO15693_LEGIC40#readUIDs(CommunicationInterface)
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _commInter) throws MssException
	{
		return ISO15693_LEGIC40.readUIDs(_commInter, INVENTORY);
	}

	/**
	 * @see ISO15693_LEGIC40#readBytes(CommunicationInterface, byte[], int, int)
	 */
	public static byte[] readBytes(CommunicationInterface _commInter, byte[] _uid, int _offset, int _length) throws MssException
	{
		return ISO15693_LEGIC40.readBytes(_commInter, _uid, _offset, _length, READ_BLOCK);
	}

	/**
	 * @see ISO15693_LEGIC40#writeBytes(CommunicationInterface, byte[], int, byte[], boolean)
	 */
	public static boolean writeBytes(CommunicationInterface _commInter, byte[] _uid, int _offset, byte[] _data, boolean _writeOnce) throws MssException
	{
		return ISO15693_LEGIC40.writeBytes(_commInter, _uid, _offset, _data, _writeOnce, READ_BLOCK, WRITE_BLOCK, LOCK_BLOCK);
	}
}
