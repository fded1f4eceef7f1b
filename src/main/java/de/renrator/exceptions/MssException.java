/*
 * Checked exception whose toString yields the given message, or Exception's default text when none
 * was given.
 */
package de.renrator.exceptions;

public class MssException extends Exception {

	private final String message;
	
	public MssException() {
		message = null;
	}
	public MssException(String msg) {
		message = msg;
	}
	
	@Override
	public String toString() 
	{
		if(message != null)
			return message;
		return super.toString();
	}	
}
