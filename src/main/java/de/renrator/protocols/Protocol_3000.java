/*
 * Uses the same 0x01 layout as the additive-checksum variant, but closes the frame with a two-byte
 * CRC-16, low byte first, from ProtocolFunctions. An answer with a bad CRC makes getResultByte
 * return 0x3F and getDataBytes return null.
 */
package de.renrator.protocols;

import de.renrator.interfaces.ProtocolInterface;

public class Protocol_3000 implements ProtocolInterface {

	public byte[] getCommandToSend(byte commandByte, byte[] data, byte[] extHeader, byte[] extData) {

		byte[] telegram;
		int length = 3; //Byteanzahl für Preamble-, Kommando- und Length-Byte
		int position = 3;

		if (data != null) length += data.length;
		if (extHeader != null) length += extHeader.length;
		if (extData != null) length += extData.length;

		telegram = new byte[length +2]; //+2 für Datentelegramme, um das CRC zureserviefen
		telegram[0] = 0x01; //Telegramm-Preamble
		telegram[1] = commandByte;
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

		// With no data, command 0x10 gives five bytes: 01 10 00 and two CRC bytes.
		ProtocolFunctions.setCRC16(telegram);
		return telegram;
	}

	public int getResultByte(byte[] rcvdData) {

		int ret = 0x3F;

		if (ProtocolFunctions.checkCRC16(rcvdData))//Gültigkeit (CRC-16) der Daten überprüfen
			ret = (0xFF & rcvdData[1]);

		return ret;
	}

	public byte[] getDataBytes(byte[] rcvdData) {

		byte[] response = null;

		if (ProtocolFunctions.checkCRC16(rcvdData)) {//Gültigkeit (CRC-16) der Daten überprüfen
			// The data length comes from byte 2, and the data is copied from offset 3.
			response = new byte[0xFF & rcvdData[2]];
			System.arraycopy(rcvdData, 3, response, 0, 0xFF & rcvdData[2]);
		}

		return response;
	}
}
