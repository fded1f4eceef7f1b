package de.renrator.exceptions;

/**
 * The reader gave no answer, or an answer too short for the requested data.
 */
public class CommunicationException extends MssException {

	public CommunicationException() {
	}
}
