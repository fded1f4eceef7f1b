/*
 * Stand-in for ML Kit's com.google.mlkit.vision.codescanner.GmsBarcodeScanner (Google's code scanner is not
 * available without Play services and a camera): a scan reads the barcode text that the caller has placed in
 * front of the "camera" (GmsBarcodeScanning.textInFrontOfCamera); with none in front of it the scan is
 * cancelled, as when the user closes Google's scanner.
 */
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

/**
 * Scans one barcode.
 */
public class GmsBarcodeScanner
{
	GmsBarcodeScanner()
	{
	}

	/**
	 * Scans the barcode in front of the camera. Listeners added without an executor run on the
	 * main thread.
	 *
	 * @return a task completed with the barcode, or a cancelled task if no barcode is in front of the camera
	 */
	public Task<Barcode> startScan()
	{
		String inFront = GmsBarcodeScanning.textInFrontOfCamera;
		if (inFront == null)
		{
			return Tasks.forCanceled();
		}
		return Tasks.forResult(new Barcode(inFront));
	}
}
