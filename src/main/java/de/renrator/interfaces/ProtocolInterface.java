package de.renrator.interfaces;

/**
 * One framing scheme per implementation. The implementations name the last two parameters in the
 * order (extHeader, extData), but Java passes arguments by position.
 */
public interface ProtocolInterface {

	public byte[] getCommandToSend(byte commandByte, byte[] data, byte[] extData, byte[] extHeader);

	public int getResultByte(byte[] rcvdData);

	public byte[] getDataBytes(byte[] rcvdData);

}
