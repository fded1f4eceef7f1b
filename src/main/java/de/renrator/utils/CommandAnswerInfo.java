/*
 * Pairs a command result code with its data bytes, stored and returned without copying.
 */
package de.renrator.utils;

public class CommandAnswerInfo
{
	private final int result;
	private final byte[] data;
	
	public CommandAnswerInfo(int result, byte[] data)
	{
		this.result = result;
		this.data = data;
	}
	
	public int getResult() { return this.result; }
	
	public byte[] getData() { return this.data; }
}
