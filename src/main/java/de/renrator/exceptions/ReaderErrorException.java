/*
 * Exception carrying a reader error code, shown as two uppercase hex digits.
 */
package de.renrator.exceptions;

public class ReaderErrorException extends MssException {

	private final int errorNumber;
	
	public ReaderErrorException(int errorNumber) {
		this.errorNumber = errorNumber;
	}
	public ReaderErrorException(byte errorNumber) {
		this.errorNumber = errorNumber;
	}
	public int getErrorNumber() {
		return errorNumber;
	}
	
	@Override
	public String toString() {
		// Adding 256 forces three hex digits and the leading 1 is cut, so 10 becomes 266, "10a",
		// then "0A".
		return "Reader error: 0x" + (Integer.toString(256+(errorNumber&0xFF), 16).substring(1)).toUpperCase(); 
	}	
}
