/*
 * Stand-in for the RFID reader device (used by the tests and the library example, not shipped): a plain virtual
 * reader that answers the frames the library sends over the transports it uses on a phone. Each protocol
 * family (v4, 3000, LEGIC) is a subclass that frames the requests and answers them from the state it keeps.
 */
package de.renrator.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import kotlin.concurrent.thread

abstract class VirtualReader(val bluetoothName: String) {

    /** Bytes of the complete request at the start of buffer (length bytes valid), or 0 while more are needed. */
    protected abstract fun frameLength(buffer: ByteArray, length: Int): Int

    /** The reader's answer to one request, or null when it stays silent. */
    protected abstract fun answer(request: ByteArray): ByteArray?

    @Volatile private var connection: Pair<InputStream, OutputStream>? = null

    /** Serves one connection on its own thread: reads requests, writes answers, until the link ends. */
    fun serve(input: InputStream, output: OutputStream) {
        connection = input to output
        thread(isDaemon = true, name = "virtual reader") {
            val buffer = ByteArray(4096)
            var length = 0
            try {
                while (true) {
                    val read = input.read(buffer, length, buffer.size - length)
                    if (read < 0) break
                    length += read
                    var size = frameLength(buffer, length)
                    while (size in 1..length) {
                        val request = buffer.copyOf(size)
                        System.arraycopy(buffer, size, buffer, 0, length - size)
                        length -= size
                        answer(request)?.let { output.write(it); output.flush() }
                        size = frameLength(buffer, length)
                    }
                }
            } catch (e: IOException) {
            }
        }
    }

    /** Sends bytes the reader gives by itself (not as an answer), as long as a link stands. */
    fun sendUnasked(bytes: ByteArray) {
        connection?.second?.apply { write(bytes); flush() }
    }

    /** The link drops (the reader is switched off or out of reach). */
    fun dropLink() {
        connection?.let { (input, output) -> runCatching { output.close() }; runCatching { input.close() } }
        connection = null
        if (inReach === this) inReach = null
        if (onUsb === this) onUsb = null
    }

    companion object {
        /** The reader that a Bluetooth connection reaches; null: nothing answers. */
        @Volatile var inReach: VirtualReader? = null

        /** The reader plugged in by USB; null: none. */
        @Volatile var onUsb: VirtualReader? = null

        /** Switches the reader on in reach of the phone: Bluetooth on and the reader bonded under its name. */
        fun switchOn(reader: VirtualReader, address: String = "00:11:22:33:44:55"): BluetoothDevice {
            inReach = reader
            val device = ShadowBluetoothDevice.newInstance(address)
            shadowOf(device).setName(reader.bluetoothName)
            val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
            adapter.setEnabled(true)
            adapter.setBondedDevices(setOf(device))
            shadowOf(device).setGattConnectionInterceptor { gatt -> (Shadow.extract<Any>(gatt) as? ShadowReaderBluetoothGatt)?.reach(gatt) }
            return device
        }

        /** Plugs the reader in by USB: an FTDI serial device (vendor 0x0403) with one interface and bulk endpoints
         *  IN and OUT, which the app may use; its connection reaches the reader through ShadowReaderUsbDeviceConnection. */
        fun plugInUsb(reader: VirtualReader, productId: Int = 0xB0C0): UsbDevice {
            onUsb = reader
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
            val usbInterface = UsbInterface(0, 0, null, 0xFF, 0xFF, 0xFF).apply { setEndpoints(arrayOf<Parcelable>(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0))) }
            val configuration = UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(arrayOf<Parcelable>(usbInterface)) }
            val serial = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "1" }
            val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, productId, 0, 0, 0, null, "USB RFID reader", "1.0",
                arrayOf(configuration), "1", false, false, false, false, false).build(serial)
            shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
            return device
        }
    }
}

/** CRC-16/MCRF4XX (reflected 0x8408, start 0xFFFF) over the first length bytes, as the readers frame it. */
internal fun crc16(bytes: ByteArray, length: Int): Int {
    var crc = 0xFFFF
    for (i in 0 until length) {
        crc = crc xor (bytes[i].toInt() and 0xFF)
        repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0x8408 else crc ushr 1 }
    }
    return crc
}

/** Robolectric shadow that lets a Bluetooth socket reach the reader in reach; add it with @Config(shadows). */
@Implements(BluetoothSocket::class)
class ShadowReaderBluetoothSocket : ShadowBluetoothSocket() {
    @Implementation
    override fun connect() {
        val reader = VirtualReader.inReach ?: throw IOException("no reader in reach")
        super.connect()
        // Bytes the app writes reach the reader at once, as on a socket (a pipe wakes its reader only on flush).
        val fromApp = PipedInputStream()
        setOutputStream(object : PipedOutputStream(fromApp) {
            override fun write(b: ByteArray, off: Int, len: Int) { super.write(b, off, len); flush() }
        })
        reader.serve(fromApp, inputStreamFeeder)
    }
}

/** Every RFCOMM socket of a device, secure or insecure (the library's default), is a new shadowed socket. */
@Implements(BluetoothDevice::class)
class ShadowReaderBluetoothDevice : ShadowBluetoothDevice() {
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = Shadow.newInstanceOf(BluetoothSocket::class.java)

    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = Shadow.newInstanceOf(BluetoothSocket::class.java)
}
