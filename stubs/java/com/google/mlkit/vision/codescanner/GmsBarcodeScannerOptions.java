/*
 * Stand-in for ML Kit's com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions (Google's code scanner
 * is not available without Play services and a camera): the barcode formats a scan accepts.
 */
package com.google.mlkit.vision.codescanner;

/**
 * Options of a {@link GmsBarcodeScanner}.
 */
public class GmsBarcodeScannerOptions
{
	private final int[] barcodeFormats;

	private GmsBarcodeScannerOptions(int[] barcodeFormats)
	{
		this.barcodeFormats = barcodeFormats;
	}

	/**
	 * Builds {@link GmsBarcodeScannerOptions}.
	 */
	public static class Builder
	{
		private int[] barcodeFormats = new int[0];

		/**
		 * @param format      an accepted format, e.g. Barcode.FORMAT_ALL_FORMATS
		 * @param moreFormats further accepted formats
		 * @return this builder
		 */
		public Builder setBarcodeFormats(int format, int... moreFormats)
		{
			barcodeFormats = new int[moreFormats.length + 1];
			barcodeFormats[0] = format;
			System.arraycopy(moreFormats, 0, barcodeFormats, 1, moreFormats.length);
			return this;
		}

		/**
		 * @return the options
		 */
		public GmsBarcodeScannerOptions build()
		{
			return new GmsBarcodeScannerOptions(barcodeFormats);
		}
	}
}
