/*
 * Stand-in for the reader device's BLE link (used by the tests, not shipped): the GATT side of the reader in reach.
 */
package de.renrator.standin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGatt
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID

/**
 * Robolectric shadow that lets a BLE (GATT) connection reach the reader in reach: the reader offers the service
 * and characteristic BleComPort looks for, takes the app's writes and answers by indications of up to 20 bytes.
 * Add it with @Config(shadows); the device needs FEATURE_BLUETOOTH_LE and the location permission.
 */
@Implements(BluetoothGatt::class)
class ShadowReaderBluetoothGatt : ShadowBluetoothGatt() {
    private val toReader = PipedOutputStream()

    /** The app connects GATT to a bonded device (see VirtualReader.switchOn): the reader in reach answers. */
    fun reach(gatt: BluetoothGatt) {
        val reader = VirtualReader.inReach ?: return
        fun characteristic() = BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        addDiscoverableService(BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(characteristic().apply {
                addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE)) })
        })
        val indicated = characteristic()
        reader.serve(PipedInputStream(toReader), object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()))
            override fun write(b: ByteArray, off: Int, len: Int) {
                for (from in off until off + len step 20) {
                    indicated.value = b.copyOfRange(from, minOf(from + 20, off + len))
                    gattCallback.onCharacteristicChanged(gatt, indicated)
                }
            }
        })
        connect()
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean =
        runCatching { toReader.write(characteristic.value); toReader.flush() }.isSuccess

    companion object {
        val SERVICE: UUID = UUID.fromString("5fac82cd-1930-4ea7-b231-9eec25346491")
        val CHARACTERISTIC: UUID = UUID.fromString("74eec393-34f5-4443-a9cf-9dd4606e380a")
        val CLIENT_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
