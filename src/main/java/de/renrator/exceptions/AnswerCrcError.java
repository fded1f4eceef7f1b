package de.renrator.exceptions;

/**
 * The CRC of a received answer does not match.
 */
public class AnswerCrcError extends MssException {

	public AnswerCrcError() {
	}
}
