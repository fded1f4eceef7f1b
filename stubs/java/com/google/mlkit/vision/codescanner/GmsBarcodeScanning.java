/*
 * Stand-in for ML Kit's com.google.mlkit.vision.codescanner.GmsBarcodeScanning (Google's code scanner is not
 * available without Play services and a camera): hands out stand-in scanners, whose "camera" sees the
 * barcode text that the caller places in front of it through textInFrontOfCamera.
 */
package com.google.mlkit.vision.codescanner;

import android.content.Context;

/**
 * Entry point to the stand-in code scanner.
 */
public class GmsBarcodeScanning
{
	/** The text of the barcode in front of the camera, or null if there is none. */
	public static volatile String textInFrontOfCamera = null;

	private GmsBarcodeScanning()
	{
	}

	/**
	 * @param context the context the scan is started from
	 * @param options the scan options (the stand-in camera reads any format)
	 * @return a scanner
	 */
	public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options)
	{
		return new GmsBarcodeScanner();
	}
}
