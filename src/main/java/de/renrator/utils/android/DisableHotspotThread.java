package de.renrator.utils.android;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import de.renrator.InternalDev;

/**
 * Switches the phone's Wi-Fi access point (hotspot) off on its own thread, as far as Android lets
 * an app do it: the access point calls of WifiManager are not public; up to Android 7.1 an app with
 * ACCESS_WIFI_STATE, CHANGE_WIFI_STATE and the user's WRITE_SETTINGS grant may use them. Later
 * versions leave tethering to the system, so nothing is done there.
 */
public class DisableHotspotThread extends Thread
{
	private final Context context;

	public DisableHotspotThread(Context context)
	{
		this.context = context;
	}

	@Override
	public void run()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			return;
		try
		{
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null && (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wifiManager))
			{
				WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class).invoke(wifiManager, null, false);
			}
		}
		catch (Exception e)
		{
			InternalDev.devLog(e);
		}
	}
}
