package de.renrator.epcprogrammer.helper

import android.content.Context
import android.widget.ArrayAdapter
import de.renrator.epcprogrammer.R

/**
 * Lists the names of bonded Bluetooth devices, one listitem_bluetooth_device row each; position i
 * shows deviceNames[i].
 */
class BluetoothDeviceListAdapter(context: Context, deviceNames: ArrayList<String>) :
    ArrayAdapter<String>(context, R.layout.listitem_bluetooth_device, R.id.bt_device_name, deviceNames)
