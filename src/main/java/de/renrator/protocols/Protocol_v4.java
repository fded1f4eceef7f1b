/*
 * Builds 0x02 frames: preamble, the byte 0x44, a big-endian 16-bit length, command, then data,
 * header and extension bytes, and a CRC-16 low byte first. In an answer the result sits at byte 4
 * and the data starts at byte 5. A bad CRC gives result 0x3F and null data.
 */
package de.renrator.protocols;

import de.renrator.interfaces.ProtocolInterface;

public class Protocol_v4 implements ProtocolInterface {

		public byte[] getCommandToSend(byte commandByte, byte[] data, byte[] extHeader, byte[] extData) {

			byte[] telegram;
			int length = 5; //Byteanzahl für Telegramm-Schema, Kommando-, Sequenz- und Length-Byte
			int position = 5;

			if (data != null) length += data.length;
			if (extHeader != null) length += extHeader.length;
			if (extData != null) length += extData.length;

			telegram = new byte[length +2]; //+2 für Datentelegramme, um das CRC zureserviefen
			telegram[0] = 0x02; //Telegramm-Preamble für Protokoll V4
			telegram[1] = 0x44; //Telegrammstrukturschema
			// The length field counts the bytes from the command through the CRC, which is the
			// total minus four, e.g. two data bytes give a field of 5 and a 9-byte frame.
			telegram[2] = (byte) ((length - 2) >> 8);
			telegram[3] = (byte) (length - 2);
			telegram[4] = commandByte;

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

			ProtocolFunctions.setCRC16(telegram);
			return telegram;
		}

		public int getResultByte(byte[] rcvdData) {

			int ret = 0x3F;

			if (ProtocolFunctions.checkCRC16(rcvdData))//Gültigkeit (CRC-16) der Daten überprüfen
				ret = (0xFF & rcvdData[4]);

			return ret;
		}

		public byte[] getDataBytes(byte[] rcvdData) {

			byte[] response = null;

			if (ProtocolFunctions.checkCRC16(rcvdData)) {//Gültigkeit (CRC-16) der Daten überprüfen
				// The field minus 3 drops the result byte and the two CRC bytes.
				response = new byte[((0xFF & rcvdData[2]) << 8) + (0xFF & rcvdData[3]) - 3];
				System.arraycopy(rcvdData, 5, response, 0, response.length);
			}

			return response;
		}
}
