package de.renrator.utils;

/**
 * Defines the reader operating modes
 */
public enum ReaderModesEnum
{
	/**
	 * Commands are executed on request (mode byte 0)
	 */
	DOC,
	/**
	 * A script runs on the reader (any other mode byte)
	 */
	SPC
}
