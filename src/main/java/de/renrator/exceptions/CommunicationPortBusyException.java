package de.renrator.exceptions;

/**
 * The port is still busy with another command.
 */
public class CommunicationPortBusyException extends MssException {

	public CommunicationPortBusyException() {
	}
}
