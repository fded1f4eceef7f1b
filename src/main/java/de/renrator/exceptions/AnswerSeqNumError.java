package de.renrator.exceptions;

/**
 * A received answer does not carry the sequence number of the last command.
 */
public class AnswerSeqNumError extends MssException {

	public AnswerSeqNumError() {
	}
}
