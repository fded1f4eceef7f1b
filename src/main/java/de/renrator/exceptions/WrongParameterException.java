/*
 * Parameter error with its own message field; toString returns that message, or the default text
 * when it is null.
 */
package de.renrator.exceptions;

public class WrongParameterException extends MssException {

	private final String message;
	
	public WrongParameterException() {
		message = null;
	}
	public WrongParameterException(String msg) {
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
