/*
 * Builds and reads 0x01 frames closed by a one-byte additive checksum. Each frame is preamble
 * 0x01, command, payload length, then data, header and extension bytes, then the sum of all
 * earlier bytes modulo 256. An answer with a wrong checksum gives result 0x3F and null data.
 */
package de.renrator.protocols;

import de.renrator.interfaces.ProtocolInterface;

public class Protocol_2000 implements ProtocolInterface {

	public byte[] getCommandToSend(byte commandByte, byte[] data, byte[] extHeader, byte[] extData) {

		byte[] telegram;
		int length = 3; //Byteanzahl für Preamble-, Kommando- und Length-Byte
		int position = 3;

		if (data != null) length += data.length;
		if (extHeader != null) length += extHeader.length;
		if (extData != null) length += extData.length;

		telegram = new byte[length +1]; //+1 für Datentelegramme, um das Checksum-Byte zureserviefen
		telegram[0] = 0x01; //Telegramm-Preamble
		telegram[1] = commandByte;
		// Only the low eight bits of the payload length fit here, so longer payloads wrap.
		telegram[2] = (byte) (length - 3);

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

		if (extData != null) {
			for (byte b : extData) {
				telegram[position] = b;
				position++;
			}
		}

		// E.g. command 0x10 with data {0x05} gives 01 10 01 05 and checksum 0x17.
		telegram[telegram.length - 1] = 0x00;
		for (int i = 0; i < length; i++)
			telegram[telegram.length - 1] = (byte) (telegram[telegram.length - 1] + telegram[i]);

		return telegram;
	}

	public int getResultByte(byte[] rcvdData) {

		int retByte = 0x3F;

		if (checkCRC(rcvdData)) //Gültigkeit (Checksumme) der Daten überprüfen
			retByte = (0xFF & rcvdData[1]);

		return retByte;
	}

	public byte[] getDataBytes(byte[] rcvdData) {

		byte[] response = null;

		if (checkCRC(rcvdData)) {//Gültigkeit (Checksumme) der Daten überprüfen
			response = new byte[0xFF & rcvdData[2]];
			System.arraycopy(rcvdData, 3, response, 0, 0xFF & rcvdData[2]);
		}

		return response;
	}

	/**
	 * Sums every byte but the last and compares the result with the last byte; an empty buffer
	 * fails with an index error.
	 */
	public boolean checkCRC(byte[] buffer) {

		boolean bRetCode = false;

		byte checksum = 0;
		for (int i = 0; i < buffer.length - 1; i++)
			checksum += buffer[i];

		if (checksum == buffer[buffer.length - 1]) bRetCode = true;

		return bRetCode;
	}
}
