package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_LEGIC;
import de.renrator.interfaces.CommunicationInterface;

import java.util.List;

/**
 * Collection of LEGIC RF (prime) commands of the LEGIC 50 readers
 * </br>
 * Subfunction of {@link RFIDFunctions_LEGIC}
 *
 */
public class LEGIC_RF_LEGIC50
{
	/** command: search the LEGIC RF (prime) tags in the field, result data: [count]{[UID length][UID]}... */
	public static final byte SEARCH = (byte) 0x70;

	/**
	 * Reads the UIDs of the LEGIC RF (prime) tags in the field
	 * @param _commInter communication interface to the reader
	 * @return UIDs, empty if no tag
	 * @throws MssException on communication or reader error
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _commInter) throws MssException
	{
		return Reader_LEGIC.readUIDs(_commInter, SEARCH);
	}
}
