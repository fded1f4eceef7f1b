/*
 * Frames LEGIC commands as a count byte, command, data, header and footer bytes, then a CRC-16
 * high byte first, and reads answers of the same form. sendAndReceive sends a built frame through
 * a CommunicationInterface without a sequence number and in LEGIC framing, then wraps the answer's
 * result byte and data in a CommandAnswerInfo.
 */
package de.renrator.protocols;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.ProtocolInterface;
import de.renrator.utils.CommandAnswerInfo;

public class Protocol_LEGIC implements ProtocolInterface {

	public byte[] getCommandToSend(byte commandByte, byte[] data, byte[] extHeader, byte[] extFooter) {

		byte[] telegram;
		int length = commandSize;
		int position = commandSize;

		if (data != null) length += data.length;
		if (extHeader != null) length += extHeader.length;
		if (extFooter != null) length += extFooter.length;

		telegram = new byte[length + 2];
		// Byte 0 counts the bytes after it, e.g. a command plus three data bytes gives length 5, a
		// 7-byte frame and byte 0 of 6.
		telegram[0] = (byte) (length + 1);
		telegram[1] = commandByte;

		if (data != null) {
			for (byte b : data) {
				telegram[position] = b;
				position++;
			}
		}

		if (extHeader != null) {
			for (byte b : extHeader) {
				telegram[position] = b;
				position++;
			}
		}

		if (extFooter != null) {
			for (byte b : extFooter) {
				telegram[position] = b;
				position++;
			}
		}

		ProtocolFunctions.setCRC16(telegram, false);
		return telegram;
	}

	/**
	 * Result byte von LEGIC Response auslesen.
	 * @param rcvdData LEGIC Response Daten
	 * @return Result byte
	 */
	public int getResultByte(byte[] rcvdData) {

		int ret = 0x3F;

		// The result is taken from byte 2, after the count byte and byte 1.
		if (ProtocolFunctions.checkCRC16(rcvdData, false))//Gültigkeit (CRC-16) der Daten überprüfen
			ret = (0xFF & rcvdData[2]);

		return ret;
	}

	/**
	 * Data bytes von LEGIC Response auslesen.
	 * @param rcvdData LEGIC Response Daten
	 * @return Data bytes
	 */
	public byte[] getDataBytes(byte[] rcvdData) {

		byte[] response = null;

		if (ProtocolFunctions.checkCRC16(rcvdData, false)) {//Gültigkeit (CRC-16) der Daten überprüfen
			// The count minus 4 leaves only the data, since the count also covers bytes 1 and 2
			// and the two CRC bytes, e.g. a count of 7 gives 3 data bytes.
			response = new byte[(0xFF & rcvdData[0]) - 4];
			System.arraycopy(rcvdData, 3, response, 0, response.length);
		}

		return response;
	}

	/**
	 * A null answer or any exception, after logging, becomes a CommunicationException. A bad CRC
	 * does not throw here; it yields result 0x3F with null data.
	 */
	public CommandAnswerInfo sendAndReceive(CommunicationInterface comHandle, byte[] cmd) throws MssException {

		try {
			final byte[] buffer = comHandle.sendAndReceive(cmd, false, true);
			if (buffer != null) {
				return new CommandAnswerInfo(getResultByte(buffer), getDataBytes(buffer));
			}
		} catch (Exception e) {
			InternalDev.devLog(e);
		}
		throw new CommunicationException();
	}

	/**
	 * Count byte and command byte precede the data in every command frame.
	 */
	private static final int commandSize = 2;
}
