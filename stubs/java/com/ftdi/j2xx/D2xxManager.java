// Stand-in for FTDI's D2xx library (com.ftdi.j2xx), which no package registry serves. It holds only
// the members that de.renrator.communication.FtdiComPort calls, written from those calls over
// Android's USB host API.
package com.ftdi.j2xx;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows which USB devices are FTDI serial devices and opens them by their index in its list.
 */
public class D2xxManager
{
	// Values as the chip takes them in its data and flow control requests
	public static final byte FT_DATA_BITS_8 = 8;
	public static final byte FT_STOP_BITS_1 = 0;
	public static final byte FT_PARITY_NONE = 0;
	public static final short FT_FLOW_NONE = 0;

	private static final String permissionAction = "com.ftdi.j2xx.USB_PERMISSION";

	private static D2xxManager instance;

	private final Context context;
	private final UsbManager usbManager;
	private final List<Integer> vidPids = new ArrayList<>();
	/**
	 * Filled by addUsbDevice in the caller's order, so openByIndex takes the caller's index.
	 */
	private final List<UsbDevice> devices = new ArrayList<>();
	private boolean requestPermission = true;
	private boolean receiverRegistered = false;

	/**
	 * Drops a detached device from the list.
	 */
	private final BroadcastReceiver detachReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device != null)
			{
				synchronized (devices)
				{
					devices.remove(device);
				}
			}
		}
	};

	public static class D2xxException extends Exception
	{
		public D2xxException(String message)
		{
			super(message);
		}
	}

	public static class FtDeviceInfoListNode
	{
		public String description;
	}

	private D2xxManager(Context context) throws D2xxException
	{
		this.context = context.getApplicationContext();
		this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
		if (this.usbManager == null)
			throw new D2xxException("No USB host service");
	}

	public static synchronized D2xxManager getInstance(Context context) throws D2xxException
	{
		if (instance == null)
			instance = new D2xxManager(context);
		return instance;
	}

	/**
	 * Adds a vendor/product ID pair to those taken as FTDI devices.
	 */
	public synchronized boolean setVIDPID(int vendorId, int productId)
	{
		Integer vidPid = (vendorId << 16) | (productId & 0xFFFF);
		if (!vidPids.contains(vidPid))
			vidPids.add(vidPid);
		return true;
	}

	/**
	 * With true, openByIndex asks the user for a permission the device lacks.
	 */
	public void setRequestPermission(boolean request)
	{
		this.requestPermission = request;
	}

	/**
	 * With true, detached devices are dropped from the list.
	 */
	public synchronized void setUsbRegisterBroadcast(boolean register)
	{
		if (register && !receiverRegistered)
		{
			context.registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
			receiverRegistered = true;
		}
		else if (!register && receiverRegistered)
		{
			context.unregisterReceiver(detachReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Starts a new list, which addUsbDevice fills.
	 * @return the number of attached FTDI devices
	 */
	public int createDeviceInfoList(Context context)
	{
		synchronized (devices)
		{
			devices.clear();
		}
		int count = 0;
		for (UsbDevice device : usbManager.getDeviceList().values())
		{
			if (isFtDevice(device))
				count++;
		}
		return count;
	}

	public synchronized boolean isFtDevice(UsbDevice device)
	{
		return (device != null) && vidPids.contains((device.getVendorId() << 16) | (device.getProductId() & 0xFFFF));
	}

	/**
	 * @return the number of devices in the list
	 */
	public int addUsbDevice(UsbDevice device)
	{
		synchronized (devices)
		{
			if (isFtDevice(device) && !devices.contains(device))
				devices.add(device);
			return devices.size();
		}
	}

	/**
	 * Opens interface 0 of the device at the given index of the list.
	 * @return the device, open unless the open failed, or null without such a device or permission
	 */
	public FT_Device openByIndex(Context context, int index)
	{
		UsbDevice device;
		synchronized (devices)
		{
			if (index < 0 || index >= devices.size())
				return null;
			device = devices.get(index);
		}
		if (!usbManager.hasPermission(device))
		{
			if (requestPermission)
				usbManager.requestPermission(device, PendingIntent.getBroadcast(this.context, 0,
						new Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE));
			return null;
		}
		FT_Device ftDevice = new FT_Device(context, usbManager, device, device.getInterface(0));
		ftDevice.open();
		return ftDevice;
	}
}
