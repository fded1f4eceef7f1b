/*
 * Runs BluetoothDeviceScan against Robolectric's shadow adapter and LE scanner, with scan results
 * or bonded devices planted before each call. The scan test checks that devices are filtered by
 * name and reported once per address in a single list after the time limit. It also checks that a
 * second scan is refused while one runs, and that the scan callback is removed when it ends. The
 * other tests cover a scan that cannot start and the bonded-device list.
 */
package de.renrator.utils

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import de.renrator.epcprogrammer.waitUntil
import de.renrator.exceptions.MssException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BluetoothDeviceScanTest {

    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * Gets the adapter's device for the address and sets its name on the shadow, so the name
     * filter has something to match.
     */
    private fun device(address: String, name: String?): BluetoothDevice =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    @Test
    fun bleScanReportsEachIIDDeviceOnceWhenTheTimeIsUp() {
        // Grants both runtime permissions first, so the scan is not refused for lacking them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Address ...01 appears twice with different RSSI values, so the test can check that it is
        // reported only once. The headset and the nameless device are expected to be filtered out.
        for ((address, name, rssi) in listOf(Triple("00:11:22:33:44:01", "iID PENsolid", -40), Triple("00:11:22:33:44:01", "iID PENsolid", -70),
                Triple("00:11:22:33:44:02", "iID PRO 2", -50), Triple("00:11:22:33:44:03", "Headset", -30), Triple("00:11:22:33:44:04", null, -30)))
            scanner.addScanResult(ScanResult(device(address, name), null, rssi, 0))

        // A duration of 0 is refused before any scan starts.
        assertThrows(IllegalArgumentException::class.java) { BluetoothDeviceScan.startBleScan(adapter, {}, 0) }
        var found: List<BluetoothDevice>? = null
        // With a main-looper handler the list is posted to that looper, and waitUntil polls until
        // it arrives.
        BluetoothDeviceScan.startBleScan(adapter, { found = it }, 200, Handler(Looper.getMainLooper()))
        // The first scan is still running, so a second start must fail with MssException.
        assertThrows(MssException::class.java) { BluetoothDeviceScan.startBleScan(adapter, {}, 200) }
        waitUntil(3000) { found != null }
        assertEquals(listOf("00:11:22:33:44:01", "00:11:22:33:44:02"), found!!.map { it.address }.sorted())
        // Once the time is up, the scan callback has been unregistered from the scanner.
        assertTrue(scanner.scanCallbacks.isEmpty())

        // without a handler the list comes on the scan's own thread; a new scan may start once the last one ended
        val done = CountDownLatch(1)
        var count = -1
        // Retries until startBleScan stops throwing, because the previous scan may still count as
        // running for a moment after its list was delivered.
        waitUntil(3000) { runCatching { BluetoothDeviceScan.startBleScan(adapter, { count = it.size; done.countDown() }, 100) }.isSuccess }
        assertTrue(done.await(3, TimeUnit.SECONDS))
        // The same planted results are still there, so the count is again two.
        assertEquals(2, count)
    }

    @Test
    fun aScanThatCannotStartLeavesNoScanRunning() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(false)
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        // Bluetooth off: no scanner
        assertTrue(runCatching { BluetoothDeviceScan.startBleScan(adapter, {}, 100) }.exceptionOrNull() !is MssException)
        // Scanning again with Bluetooth on must succeed, which shows that the failed start left no
        // scan marked as running; otherwise MssException would follow.
        shadowOf(adapter).setEnabled(true)
        var found: List<BluetoothDevice>? = null
        BluetoothDeviceScan.startBleScan(adapter, { found = it }, 100, Handler(Looper.getMainLooper()))
        waitUntil(3000) { found != null }
    }

    @Test
    fun pairedDevicesAreTheIIDOnes() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Only the first bonded device passes the name filter, so only its address comes back.
        shadowOf(adapter).setBondedDevices(setOf(device("00:11:22:33:44:05", "iID PEN 5"), device("00:11:22:33:44:06", "PENsolid 0")))
        assertEquals(listOf("00:11:22:33:44:05"), BluetoothDeviceScan.getPairedDevices(adapter).map { it.address })
    }
}
