/*
 * Static helpers shared by the framing classes: a process-wide rolling sequence number, CRC-16
 * generation and checking, and cutting answer frames out of a receive buffer. Outgoing frames go
 * through getSeqNumUpdatedCmd, which advances the counter and stamps it into the frame.
 * getAnswerBytes later compares answers against that same counter, so an answer must be checked
 * before the next command advances it.
 */
package de.renrator.protocols;

import de.renrator.InternalDev;
import de.renrator.exceptions.AnswerCrcError;
import de.renrator.exceptions.AnswerSeqNumError;

public class ProtocolFunctions {
	// Sequence Number in specified range
	private static int seqNum = 0x10; //16..223 (0x10..0xDF)

	/**
	 * Wraps from 0xDF to 0x10, e.g. 0xDF becomes 0xE0 and is reset to 0x10.
	 */
	private static void advanceSeqNum() {

		seqNum = (seqNum + 1);

		if (seqNum >= 0xE0) {
			seqNum = 0x10;
		}

		if (seqNum < 0x10) {
			seqNum = 0x10;
		}
	}

	public static byte getSeqNum() {

		return (byte) seqNum;
	}

	/**
	 * For a 0x01 frame with useSequence, the number is appended after the checksum in a new array.
	 * A 0x02 frame always gets byte 1 overwritten in cmd itself, which is the slot Protocol_v4
	 * fills with 0x44, and its CRC recomputed, so the caller's array changes.
	 */
	public static byte[] getSeqNumUpdatedCmd(byte[] cmd, boolean useSequence) {

		byte[] retArray = cmd;
		byte[] transmitArray;

		byte preamble = cmd[0];

		if (preamble == 0x01 && useSequence) {
			advanceSeqNum();
			transmitArray = new byte[cmd.length + 1];
			System.arraycopy(retArray, 0, transmitArray, 0, retArray.length);
			transmitArray[cmd.length] = getSeqNum();
			retArray = transmitArray;
		} else if (preamble == 0x02) {
			advanceSeqNum();
			retArray[1] = getSeqNum();
			setCRC16(retArray);
		}

		return retArray;
	}


	/**
	 * CRC-16 over all but the last two bytes, from 0xFFFF with the reflected polynomial 0x8408,
	 * written into those two bytes. The buffer needs at least two bytes.
	 */
	protected static void setCRC16(byte[] buffer, boolean LowAndHighByte) {

		int crc16 = 0xFFFF;
		for (int i = 0; i < buffer.length - 2; i++) {
			crc16 ^= (buffer[i] & 0xFF);
			for (int j = 0; j < 8; j++) {
				if ((crc16 & 0x01) != 0) {
					crc16 >>= 1;
					crc16 ^= 0x8408;
				} else crc16 >>= 1;
			}
		}

		if (LowAndHighByte) {
			buffer [buffer.length - 2] = (byte) (crc16);
			buffer [buffer.length - 1] = (byte) (crc16 >> 8);
		}
		else {
			buffer [buffer.length - 2] = (byte) (crc16 >> 8);
			buffer [buffer.length - 1] = (byte) (crc16);
		}
	}

	protected static void setCRC16(byte[] buffer) {

		setCRC16(buffer, true);
	}


	/**
	 * Recomputes the CRC and expects it in the byte order setCRC16 writes for the same flag; with
	 * false, the computed high byte comes first.
	 */
	public static boolean checkCRC16(byte[] buffer, boolean lowAndHighByte) {

		int crc16 = 0xFFFF;
		for (int i = 0; i < buffer.length - 2; i++) {
			crc16 ^= (buffer[i] & 0xFF);
			for (int j = 0; j < 8; j++) {
				if ((crc16 & 0x01) != 0) {
					crc16 >>= 1;
					crc16 ^= 0x8408;
				} else crc16 >>= 1;
			}
		}

		byte crcLow, crcHigh;
		if (lowAndHighByte) {
			crcLow = (byte) (crc16);
			crcHigh = (byte) (crc16 >> 8);

			if (crcLow != buffer[buffer.length - 2]) return false;
			if (crcHigh != buffer[buffer.length - 1]) return false;
		}
		else {
			crcHigh = (byte) (crc16);
			crcLow = (byte) (crc16 >> 8);

			if (crcLow != buffer[buffer.length - 2]) return false;
			if (crcHigh != buffer[buffer.length - 1]) return false;
		}
		return true;
	}

	public static boolean checkCRC16(byte[] buffer) {

		return checkCRC16(buffer, true);
	}

	/**
	 * Gives -1 for under four bytes or an unknown form. For 0x02 it is the big-endian length at
	 * bytes 2–3 plus 4, e.g. 0x00 0x07 gives 11. For 0x01 it is byte 2 plus 5. For LEGIC it is
	 * byte 0 plus 1. A sequence-prefixed frame needs 0x01 at byte 1 and gives byte 3 plus 6.
	 */
	public static int getAnswerLength(byte[] rcvdBuffer, int bytesCount, boolean legicFrame) {

		int receivedPacketLength = -1;

		if (bytesCount < 3+1) return receivedPacketLength;

		switch (rcvdBuffer[0]) {
		case 0x02:
			receivedPacketLength = ((0xFF & rcvdBuffer[2]) << 8);
			receivedPacketLength |= (0xFF & rcvdBuffer[3]);
			receivedPacketLength += 4;
			break;

		case 0x01:
			receivedPacketLength = (0xFF & rcvdBuffer[2]) + 5;
			break;

		default:
			if (legicFrame) {
				receivedPacketLength = (rcvdBuffer[0] & 0xFF); //+1 element for CRC16
				receivedPacketLength += 1;
			}
			else {
				if (rcvdBuffer[1] != 0x01) return receivedPacketLength;
				receivedPacketLength = (rcvdBuffer[3] & 0xFF) + 3 + 3; //for the two responsebytes (1+2)
			}
			break;
		}

		return receivedPacketLength;
	}

	/**
	 * Returns null while currentLen is short, on a sequence mismatch, or for an unknown stripped
	 * frame outside LEGIC mode. Otherwise the frame is copied to its exact length and CRC-checked.
	 */
	public static byte[] getAnswerBytes(byte[] rcvdData, int currentLen, boolean legicFrame,
			boolean ignoreSeqNum) throws AnswerCrcError, AnswerSeqNumError {

		byte[] rcvdPacket = null;
		int payloadLen;
		boolean receivedSeqNumAndContinue = false;

		if (currentLen < 3+1)
			return null; // wait for more...

		switch (rcvdData[0]) {
		case 0x02:
			payloadLen = ((0xFF & rcvdData[2]) << 8);
			payloadLen |= (0xFF & rcvdData[3]);
			payloadLen += 4;
			break;

		case 0x01:
			payloadLen = (0xFF & rcvdData[2]) + 5;
			break;

		default:
			if (legicFrame) {
				payloadLen = (rcvdData[0] & 0xFF); //+1 element for CRC16
				payloadLen += 1;
			}
			else {
				payloadLen = (rcvdData[3] & 0xFF) + 6;
				receivedSeqNumAndContinue = true; // packet is prefixed by the sequence number
			}
			break;
		}

		if (currentLen < payloadLen) {
			InternalDev.devLog("   ["
					+ "Not enough bytes " + currentLen + " / " + payloadLen +
					"]");
			return rcvdPacket; // wait for more...
		}

		if (receivedSeqNumAndContinue) {
			// The answer must echo the current sequence number, unless ignoreSeqNum is set.
			// Otherwise the result is null.
			if (ignoreSeqNum || rcvdData[0] == getSeqNum()) {
				// Answers of the form seq, 0x01, cmd, len, data, CRC lose the first byte and
				// become a plain 0x01 frame, e.g. len 2 gives 8 bytes from 9.
				int arraySize = payloadLen - 1;
				byte[] cmd = new byte[arraySize];
				System.arraycopy(rcvdData, 1, cmd, 0, arraySize);
				rcvdData = cmd;
			} else rcvdData = null;
		} else {
			byte[] cmd = new byte[payloadLen];
			System.arraycopy(rcvdData, 0, cmd, 0, payloadLen);
			rcvdData = cmd;
		}

		if (rcvdData != null) {
			switch (rcvdData[0]) {
			case 0x02:
				if (!checkCRC16(rcvdData)) {
					throw new AnswerCrcError();
				} else {
					if (!ignoreSeqNum && !(rcvdData[1] == getSeqNum())) {
						InternalDev.devLog("   ["
								+ "SeqNo ERROR! " +
								rcvdData[1] + " != " +
								getSeqNum() + "]");
						throw new AnswerSeqNumError();
					}
				}
				break;

			case 0x01:
				if (!checkCRC16(rcvdData)) {
					throw new AnswerCrcError();
				}
				break;

			default:
				if (!(legicFrame)) return rcvdPacket;
				if (!checkCRC16(rcvdData, false)) {
					throw new AnswerCrcError();
				}
				break;
			}
		}
		rcvdPacket = rcvdData;
		return rcvdPacket;
	}
}
