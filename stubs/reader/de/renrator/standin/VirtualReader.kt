/*
 * Stand-in for the RFID reader device (used by the tests and the start class, not shipped): a plain virtual
 * reader that answers the frames the library sends over the transports it uses on a phone. Each protocol
 * family (v4, 3000, LEGIC) is a subclass that frames the requests and answers them from the state it keeps.
 */
package de.renrator.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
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
    }

    companion object {
        /** The reader that a Bluetooth connection reaches; null: nothing answers. */
        @Volatile var inReach: VirtualReader? = null

        /** Switches the reader on in reach of the phone: Bluetooth on and the reader bonded under its name. */
        fun switchOn(reader: VirtualReader, address: String = "00:11:22:33:44:55"): BluetoothDevice {
            inReach = reader
            val device = ShadowBluetoothDevice.newInstance(address)
            shadowOf(device).setName(reader.bluetoothName)
            val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
            adapter.setEnabled(true)
            adapter.setBondedDevices(setOf(device))
            return device
        }
    }
}

/** Robolectric shadow that lets a Bluetooth socket reach the reader in reach; add it with @Config(shadows). */
@Implements(BluetoothSocket::class)
class ShadowReaderBluetoothSocket : ShadowBluetoothSocket() {
    @Implementation
    override fun connect() {
        val reader = VirtualReader.inReach ?: throw IOException("no reader in reach")
        super.connect()
        // a socket hands each write on at once; a pipe wakes its reader only on flush (else up to 1 s later)
        val requests = PipedInputStream()
        setOutputStream(object : PipedOutputStream(requests) {
            override fun write(b: ByteArray, off: Int, len: Int) = super.write(b, off, len).also { flush() }
        })
        reader.serve(requests, inputStreamFeeder)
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
