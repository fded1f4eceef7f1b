package de.renrator.communication;

import android.hardware.usb.UsbDevice;

/**
 * One attached USB device found by the FTDI connect thread.
 */
class UsbDeviceEntry
{
	private final UsbDevice usbDevice;

	UsbDeviceEntry(UsbDevice usbDevice)
	{
		this.usbDevice = usbDevice;
	}

	UsbDevice getUsbDevice()
	{
		return this.usbDevice;
	}
}
