// Stand-in for FTDI's D2xx library (com.ftdi.j2xx), which no package registry serves. It holds only
// the members that de.renrator.communication.FtdiComPort calls, written from those calls over
// Android's USB host API.
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;

/**
 * One FTDI serial port. Line settings go out as vendor control requests, data as bulk transfers.
 * A thread reads the bulk IN endpoint into a queue, which read and getQueueStatus serve.
 */
public class FT_Device
{
	// Vendor requests of the chip
	private static final int requestReset = 0;
	private static final int requestModemControl = 1;
	private static final int requestFlowControl = 2;
	private static final int requestBaudRate = 3;
	private static final int requestData = 4;
	private static final int controlTimeoutMs = 1000;

	private final UsbManager usbManager;
	private final UsbDevice usbDevice;
	private final UsbInterface usbInterface;
	/**
	 * wIndex of the requests: 0 on a single-port chip, else the port number counted from 1.
	 */
	private final int port;
	private UsbDeviceConnection connection;
	private UsbEndpoint endpointIn;
	private UsbEndpoint endpointOut;
	private volatile boolean open = false;
	private Thread readThread;
	private final ByteArrayOutputStream queue = new ByteArrayOutputStream();

	public FT_Device(Context context, UsbManager usbManager, UsbDevice usbDevice, UsbInterface usbInterface)
	{
		this.usbManager = usbManager;
		this.usbDevice = usbDevice;
		this.usbInterface = usbInterface;
		this.port = (usbDevice.getInterfaceCount() > 1) ? usbInterface.getId() + 1 : 0;
	}

	public D2xxManager.FtDeviceInfoListNode getDeviceInfo()
	{
		D2xxManager.FtDeviceInfoListNode node = new D2xxManager.FtDeviceInfoListNode();
		String name = usbDevice.getProductName();
		node.description = (name != null) ? name : "";
		return node;
	}

	/**
	 * Claims the interface, finds its bulk endpoints, resets the port and starts reading. On any
	 * failure the device stays closed.
	 */
	void open()
	{
		connection = usbManager.openDevice(usbDevice);
		if (connection == null)
			return;
		if (!connection.claimInterface(usbInterface, true))
		{
			close();
			return;
		}
		for (int i = 0; i < usbInterface.getEndpointCount(); i++)
		{
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
				continue;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
				endpointIn = endpoint;
			else
				endpointOut = endpoint;
		}
		if (endpointIn == null || endpointOut == null || control(requestReset, 0, port) < 0)
		{
			close();
			return;
		}
		open = true;
		readThread = new Thread(() -> {
			byte[] packet = new byte[endpointIn.getMaxPacketSize()];
			while (open)
			{
				int count = connection.bulkTransfer(endpointIn, packet, packet.length, 100);
				// Every packet starts with two modem status bytes.
				if (count > 2)
				{
					synchronized (queue)
					{
						queue.write(packet, 2, count - 2);
						queue.notifyAll();
					}
				}
			}
		});
		readThread.start();
	}

	public boolean isOpen()
	{
		return open;
	}

	public void close()
	{
		open = false;
		if (readThread != null)
		{
			try
			{
				readThread.join(500);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			readThread = null;
		}
		if (connection != null)
		{
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
		}
	}

	public boolean setDtr()
	{
		return control(requestModemControl, 0x0101, port) >= 0;
	}

	public boolean clrDtr()
	{
		return control(requestModemControl, 0x0100, port) >= 0;
	}

	public boolean setRts()
	{
		return control(requestModemControl, 0x0202, port) >= 0;
	}

	public boolean clrRts()
	{
		return control(requestModemControl, 0x0200, port) >= 0;
	}

	/**
	 * The chip divides 3 MHz by a divisor with a fraction in eighths; the fraction goes into bits
	 * 14 and 15 of wValue and bit 16 (bit 0, or bit 8 on a multi-port chip, of wIndex).
	 */
	public boolean setBaudRate(int baudRate)
	{
		if (baudRate <= 0)
			return false;
		final int[] fractionCodes = {0, 3, 2, 4, 1, 5, 6, 7};
		int eighths = (24000000 + baudRate / 2) / baudRate;
		int divisor = (eighths >> 3) | (fractionCodes[eighths & 7] << 14);
		// Divisors 1 and 1.5 have their own codes (3 and 2 MBaud).
		if (divisor == 1)
			divisor = 0;
		else if (divisor == 0x4001)
			divisor = 1;
		int index = (port == 0) ? (divisor >> 16) : (((divisor >> 16) << 8) | port);
		return control(requestBaudRate, divisor & 0xFFFF, index) >= 0;
	}

	public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity)
	{
		return control(requestData, (dataBits & 0xFF) | ((parity & 0x07) << 8) | ((stopBits & 0x03) << 11), port) >= 0;
	}

	public boolean setFlowControl(short flowControl, byte xon, byte xoff)
	{
		return control(requestFlowControl, ((xoff & 0xFF) << 8) | (xon & 0xFF), (flowControl & 0xFF00) | port) >= 0;
	}

	/**
	 * @return the number of received bytes waiting to be read
	 */
	public int getQueueStatus()
	{
		synchronized (queue)
		{
			return queue.size();
		}
	}

	/**
	 * Waits up to waitMs for length bytes, then takes what is there, at most length bytes.
	 * @return the number of bytes read
	 */
	public int read(byte[] data, int length, long waitMs)
	{
		long end = System.currentTimeMillis() + waitMs;
		synchronized (queue)
		{
			long left = waitMs;
			while (queue.size() < length && left > 0)
			{
				try
				{
					queue.wait(left);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
				left = end - System.currentTimeMillis();
			}
			byte[] all = queue.toByteArray();
			int count = Math.min(Math.min(length, data.length), all.length);
			System.arraycopy(all, 0, data, 0, count);
			queue.reset();
			queue.write(all, count, all.length - count);
			return count;
		}
	}

	/**
	 * @return the number of bytes written, or -1 on failure
	 */
	public int write(byte[] data)
	{
		if (!open)
			return -1;
		return connection.bulkTransfer(endpointOut, data, data.length, controlTimeoutMs);
	}

	private int control(int request, int value, int index)
	{
		return connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
				request, value, index, null, 0, controlTimeoutMs);
	}
}
