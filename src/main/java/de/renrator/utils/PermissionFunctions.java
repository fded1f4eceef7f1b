/*
 * Works out which runtime permissions a chosen reader connection type still lacks. For each port
 * type it asks the context about each relevant permission and collects only the ones not granted.
 * It returns them as an array ready to be requested.
 */
package de.renrator.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Static class that contains functions concerning Android permissions
 */
public class PermissionFunctions
{

    /**
     * @param _context       A reference to the android context
     * @param _portTypeToUse Id that defines the port type to use
     * @return the permissions that are not granted yet and still have to be requested
     */
    public static String[] getNeededPermissions( Context _context, int _portTypeToUse )
    {
        List<String> toRequestPermissions = new ArrayList<String>();
        // Only Bluetooth and BluetoothLE have cases; any other port type, such as USB, yields an
        // empty array.
        switch( _portTypeToUse )
        {
            case PortTypeEnum.Bluetooth:
                // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist from Android 12 (VERSION_CODES.S, API
                // 31). On older versions, classic Bluetooth adds nothing to the list.
                if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S )
                {
                    if( _context.checkSelfPermission( Manifest.permission.BLUETOOTH_CONNECT ) != PackageManager.PERMISSION_GRANTED )
                    {
                        toRequestPermissions.add( Manifest.permission.BLUETOOTH_CONNECT );
                    }

                    if( _context.checkSelfPermission( Manifest.permission.BLUETOOTH_SCAN ) != PackageManager.PERMISSION_GRANTED )
                    {
                        toRequestPermissions.add( Manifest.permission.BLUETOOTH_SCAN );
                    }

                }
                break;
            case PortTypeEnum.BluetoothLE:
                // For BLE, fine location is checked on every API level before the
                // version-dependent Bluetooth permissions, so when missing it comes first in the
                // result.
                if( _context.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
                {
                    toRequestPermissions.add( Manifest.permission.ACCESS_FINE_LOCATION );
                }

                if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S )
                {
                    if( _context.checkSelfPermission( Manifest.permission.BLUETOOTH_CONNECT ) != PackageManager.PERMISSION_GRANTED )
                    {
                        toRequestPermissions.add( Manifest.permission.BLUETOOTH_CONNECT );
                    }

                    if( _context.checkSelfPermission( Manifest.permission.BLUETOOTH_SCAN ) != PackageManager.PERMISSION_GRANTED )
                    {
                        toRequestPermissions.add( Manifest.permission.BLUETOOTH_SCAN );
                    }

                }
                break;
        }

        // An empty list gives a zero-length array rather than null, so the caller can test its
        // length to skip the request.
        return toRequestPermissions.toArray( new String[0] );

    }
}
