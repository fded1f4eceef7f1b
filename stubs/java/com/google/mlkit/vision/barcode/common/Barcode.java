/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode (Google's code scanner is not
 * available without Play services and a camera): the result of a stand-in scan, holding the scanned text.
 */
package com.google.mlkit.vision.barcode.common;

/**
 * A barcode read by the stand-in scanner.
 */
public class Barcode
{
	/** Accepts every barcode format (scanner option). */
	public static final int FORMAT_ALL_FORMATS = 0;

	/** Value type of plain text. */
	public static final int TYPE_TEXT = 7;

	/** Value type of a web address. */
	public static final int TYPE_URL = 8;

	private final String rawValue;

	/**
	 * @param rawValue the text encoded in the barcode
	 */
	public Barcode(String rawValue)
	{
		this.rawValue = rawValue;
	}

	/**
	 * @return the text encoded in the barcode
	 */
	public String getRawValue()
	{
		return rawValue;
	}

	/**
	 * @return {@link #TYPE_URL} for an http or https address, else {@link #TYPE_TEXT}
	 */
	public int getValueType()
	{
		String lower = rawValue.toLowerCase(java.util.Locale.ROOT);
		return (lower.startsWith("http://") || lower.startsWith("https://")) ? TYPE_URL : TYPE_TEXT;
	}
}
