/*
 * Immutable pair of a reader ID and one received data string, built within this package.
 */
package de.renrator.spc_control;

public class RawDataReceived
{
	private final int readerId;
	
	private final String dataReceived;
	
	RawDataReceived(int readerId, String dataReceived)
	{
		this.readerId = readerId;
		this.dataReceived = dataReceived;
	}
	
	public int getReaderID() { return this.readerId; }
	
	public String getDataReceived() { return this.dataReceived; }
}
