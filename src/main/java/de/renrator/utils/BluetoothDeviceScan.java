package de.renrator.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Scan state is static, so only one BLE scan can run per process.
 */
public class BluetoothDeviceScan
{
	/**
	 * Non-null values mark a scan in progress.
	 */
	private static List<BluetoothDevice> discoveredDevices;
	private static ScanCallback scanCallback;
	private static BluetoothAdapter.LeScanCallback leScanCallback;
	
	/**
	 * Lists all paired bluetooth devices whose name starts with "iID".
	 */
	public static List<BluetoothDevice> getPairedDevices(BluetoothAdapter bluetoothAdapter)
	{
		// Only names starting with "iID" are kept; devices without a name are skipped. Any exception
		// ends the search and returns what has been collected so far.
		List<BluetoothDevice> result = new ArrayList<BluetoothDevice>();
		
		try
		{
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			if(pairedDevices.size() > 0)
			{
				// There are paired devices. Get the name of each paired device.
				for(BluetoothDevice device : pairedDevices)
				{
					if(device.getName() != null && device.getName().startsWith("iID"))
					{
						result.add(device);
					}
					
				}
			}
		}
		catch(Exception ignored) {}
		
		return result;
	}
	
	public static void startBleScan(BluetoothAdapter bluetoothAdapter, BluetoothLeScanCallback callback, long timeoutMSeconds) throws MssException
	{
		startBleScan(bluetoothAdapter,callback,timeoutMSeconds,null);
	}
	
	/**
	 * The result is delivered once, after the timeout. It runs on the handler's thread if a
	 * handler is given, otherwise on the timer thread.
	 */
	public static void startBleScan(BluetoothAdapter bluetoothAdapter, BluetoothLeScanCallback callback, long timeoutMSeconds, Handler uiHandler) throws MssException
	{
		//verify that no other scan is active
		if(scanCallback != null || leScanCallback != null || discoveredDevices != null)
		{
			throw new MssException("BLE Scan already running! Please wait for results");
		}
		if(timeoutMSeconds <= 0)
			throw new IllegalArgumentException("Scan duration must be > 0");
		
		discoveredDevices = new ArrayList<BluetoothDevice>();
		
		// Keeps devices named "iID…" and skips duplicates by address, compared ignoring case.
		scanCallback = new ScanCallback()
		{
			@Override
			public final void onScanResult(int callbackType, ScanResult result)
			{
				try
				{
					if(result != null)
					{
						if(result.getDevice() != null)
						{
							if(result.getDevice().getName() != null)
							{
								if(result.getDevice().getName().startsWith("iID"))
								{
									if(discoveredDevices != null)
									{
										//check if device is already in list of discovered devices
										for(BluetoothDevice d : discoveredDevices)
										{
											if(d.getAddress().compareToIgnoreCase(result.getDevice().getAddress()) == 0)
											{
												return;
											}
										}
										
										discoveredDevices.add(result.getDevice());
									}
								}
							}
						}
					}
				}
				catch(Exception ignored)
				{
				}
			}
		};
		
		try
		{
			bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
		}
		catch(RuntimeException ex)
		{
			//no scan runs (e.g. Bluetooth is off): allow for further scan
			scanCallback = null;
			discoveredDevices = null;
			throw ex;
		}
		
		//let scanning run for the specified timeout
		Thread scanTimer = new Thread(() ->
		{
			// The clock is checked every 100 ms, so results can arrive up to about 100 ms after
			// the timeout.
			Date startTime = new Date();
			Date currentTime;
			while(true)
			{
				currentTime = new Date();
				if(currentTime.getTime()-startTime.getTime() < timeoutMSeconds)
				{
					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException ex)
					{
						InternalDev.devLog(ex);
					}
				}
				else
				{
					break;
				}
			}
			
			//stop scan
			try
			{
				if(scanCallback != null)
				{
					bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
				}
				if(leScanCallback != null)
				{
					bluetoothAdapter.stopLeScan(leScanCallback);
				}
			}
			catch(Exception ignored)
			{
			}
			
			//inform caller about current list of discovered devices
			if(uiHandler != null)
			{
				try
				{
					// A copy is needed because the list is cleared and nulled right after posting.
					// Without it the posted callback would see an empty list.
					final List<BluetoothDevice> listCopy = (List<BluetoothDevice>)((ArrayList)discoveredDevices).clone();
					
					//callback to be executed in the thread of the provided handler (usually the UI thread).
					//called directly if handler.post fails
					try
					{
						uiHandler.post(() -> callback.foundDevices(listCopy));
					}
					catch(Exception ex)
					{
						// If posting fails, the callback runs directly on the timer thread.
						callback.foundDevices(listCopy);
					}
				}
				catch(Exception ignored)
				{
				}
			}
			else
			{
				// The live list is passed and cleared as soon as the callback returns, so callers
				// must copy it inside the callback.
				callback.foundDevices(discoveredDevices);
			}
			
			//reset scan callbacks to allow for further scan
			scanCallback = null;
			leScanCallback = null;
			
			discoveredDevices.clear();
			discoveredDevices = null;
		});
		scanTimer.start();
	}
	
	private static void addScannedDevice(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		try
		{
			if(device != null)
			{
				if(device.getName() != null)
				{
					if(device.getName().startsWith("iID"))
					{
						if(discoveredDevices != null)
						{
							//check if device is already in list of discovered devices
							for(BluetoothDevice d : discoveredDevices)
							{
								if(d.getAddress().compareToIgnoreCase(device.getAddress()) == 0)
								{
									return;
								}
							}
							
							discoveredDevices.add(device);
						}
					}
				}
			}
		}
		catch(Exception ignored)
		{
		}
	}
	
	/**
	 * Called once per scan with the devices found.
	 */
	public interface BluetoothLeScanCallback
	{
		void foundDevices(List<BluetoothDevice> discoveredDevices);
	}
}
