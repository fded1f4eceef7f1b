package de.renrator.utils;

/**
 * Defines how the Bluetooth socket to the reader is obtained
 */
public enum BtSocketTypesEnum
{
	/**
	 * Insecure API socket first, then alternating with the insecure reflection socket
	 */
	AUTO,
	/**
	 * Secure socket by service record (API)
	 */
	APIsec,
	/**
	 * Insecure socket by service record (API)
	 */
	APIinsec,
	/**
	 * Secure socket on RFCOMM channel 1 (reflection)
	 */
	ReflSec,
	/**
	 * Insecure socket on RFCOMM channel 1 (reflection)
	 */
	ReflInsec
}
