/*
 * Checks getNeededPermissions for each port type against Robolectric's application, granting
 * permissions between calls. The result lists only permissions not yet granted, in a fixed order.
 * The second test lowers SDK_INT and restores it in finally, so later tests see the real level.
 */
package de.renrator.utils

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.os.Build
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PermissionFunctionsTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun needed(portType: Int) = PermissionFunctions.getNeededPermissions(app, portType)

    @Test
    fun bluetoothPortsNeedTheirRuntimePermissionsUntilGranted() {
        assertArrayEquals(arrayOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN), needed(PortTypeEnum.Bluetooth))
        // BLE puts fine location ahead of the two Bluetooth permissions, and USB needs none.
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT, BLUETOOTH_SCAN), needed(PortTypeEnum.BluetoothLE))
        assertArrayEquals(arrayOf<String>(), needed(PortTypeEnum.USB))

        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        // A granted permission drops out, and the other stays.
        assertArrayEquals(arrayOf(BLUETOOTH_SCAN), needed(PortTypeEnum.Bluetooth))
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, ACCESS_FINE_LOCATION)
        assertArrayEquals(arrayOf<String>(), needed(PortTypeEnum.Bluetooth))
        assertArrayEquals(arrayOf<String>(), needed(PortTypeEnum.BluetoothLE))
    }

    @Test
    fun belowAndroid12OnlyBleAsksForLocation() {
        val sdk = Build.VERSION.SDK_INT
        // R is below Android 12, so classic Bluetooth needs nothing and BLE needs only location.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            assertArrayEquals(arrayOf<String>(), needed(PortTypeEnum.Bluetooth))
            assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION), needed(PortTypeEnum.BluetoothLE))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
