/*
 * Contract for turning a command into an outgoing frame and reading the result byte and payload
 * back from an answer.
 */
package de.renrator.interfaces;

/**
 * One framing scheme per implementation.
 */
public interface ProtocolInterface {

	public byte[] getCommandToSend(byte commandByte, byte[] data, byte[] extHeader, byte[] extData);

	public int getResultByte(byte[] rcvdData);

	public byte[] getDataBytes(byte[] rcvdData);

}
