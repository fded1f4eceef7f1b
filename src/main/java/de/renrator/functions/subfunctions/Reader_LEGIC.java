package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_LEGIC;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.ReaderIDInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collection of reader commands, the same on LEGIC 40 and LEGIC 50 readers, and the command
 * exchange that all LEGIC subfunctions share (result 0 data, NO_TAG null, other
 * ReaderErrorException, no answer CommunicationException)
 * </br>
 * Subfunction of {@link RFIDFunctions_LEGIC}
 *
 */
public class Reader_LEGIC
{
	/** command: read an identification block (IDB), data [IDB number], result data: the IDB */
	public static final byte GET_IDB = (byte) 0x01;
	/** command: read the reader ID, result data: [ID 3 bytes, low first][HW major][HW minor][FW major][FW minor][type flags] */
	public static final byte READ_READER_ID = (byte) 0x02;
	/** command: set the application state, data [state] (2: no tag selected) */
	public static final byte SET_APPL_STATE = (byte) 0x03;
	/** result: no tag (with the given UID) in the field */
	public static final int NO_TAG = 0x24;

	/**
	 * Reads an identification block of the reader
	 * @param _commInter communication interface to the reader
	 * @param _idb IDB number
	 * @return the reader's result byte followed by the IDB / NULL if the answer holds no data
	 * @throws MssException if the reader does not answer
	 */
	public static byte[] getIDB(CommunicationInterface _commInter, byte _idb) throws MssException
	{
		CommandAnswerInfo answer = RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_commInter,
				RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(GET_IDB, new byte[] {_idb}, null, null));
		if (answer.getData() == null)
			return null;
		byte[] idb = new byte[answer.getData().length + 1];
		idb[0] = (byte) answer.getResult();
		System.arraycopy(answer.getData(), 0, idb, 1, answer.getData().length);
		return idb;
	}

	/**
	 * Reads the reader ID
	 * @param _commInter communication interface to the reader
	 * @return reader ID information, never NULL
	 * @throws MssException on communication or reader error
	 */
	public static ReaderIDInfo readReaderID(CommunicationInterface _commInter) throws MssException
	{
		byte[] data = execute(_commInter, READ_READER_ID, null);
		if (data == null)
			throw new CommunicationException();
		return new ReaderIDInfo(data);
	}

	/**
	 * Sets the application state of the reader
	 * @param _commInter communication interface to the reader
	 * @param _state application state (2: no tag selected)
	 * @throws MssException on communication or reader error
	 */
	public static void setApplState(CommunicationInterface _commInter, byte _state) throws MssException
	{
		execute(_commInter, SET_APPL_STATE, new byte[] {_state});
	}

	/**
	 * Sends one command through Protocol_LEGIC
	 * @return result data if success / NULL if no tag
	 * @throws MssException CommunicationException if no answer, ReaderErrorException for any other result
	 */
	static byte[] execute(CommunicationInterface _commInter, byte _command, byte[] _data) throws MssException
	{
		CommandAnswerInfo answer = RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_commInter,
				RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(_command, _data, null, null));
		if (answer.getResult() == NO_TAG)
			return null;
		if (answer.getResult() != 0x00)
			throw new ReaderErrorException(answer.getResult());
		return answer.getData();
	}

	/**
	 * Searches the tags of one RF standard
	 * <i>Result data: [count]{[UID length][UID]}...</i>
	 * @return UIDs, empty if no tag
	 */
	static List<byte[]> readUIDs(CommunicationInterface _commInter, byte _command) throws MssException
	{
		List<byte[]> uids = new ArrayList<>();
		byte[] data = execute(_commInter, _command, null);
		if (data != null)
		{
			int pos = 1;
			for (int i = 0; i < (data[0] & 0xFF); i++)
			{
				uids.add(Arrays.copyOfRange(data, pos + 1, pos + 1 + (data[pos] & 0xFF)));
				pos += 1 + (data[pos] & 0xFF);
			}
		}
		return uids;
	}
}
