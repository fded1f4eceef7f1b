package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_LEGIC;
import de.renrator.interfaces.CommunicationInterface;

import java.util.List;

/**
 * Collection of ISO14443A commands of the LEGIC 40 readers
 * </br>
 * Subfunction of {@link RFIDFunctions_LEGIC}
 *
 */
public class ISO14443A_LEGIC40
{
	/** command: search the ISO14443A tags in the field, result data: [count]{[UID length][UID]}... */
	public static final byte SEARCH = (byte) 0x20;

	/**
	 * Reads the UIDs of the ISO14443A tags in the field
	 * @param _commInter communication interface to the reader
	 * @return UIDs, empty if no tag
	 * @throws MssException on communication or reader error
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _commInter) throws MssException
	{
		return Reader_LEGIC.readUIDs(_commInter, SEARCH);
	}
}
