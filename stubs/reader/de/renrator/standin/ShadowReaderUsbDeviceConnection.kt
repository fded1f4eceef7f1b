/*
 * Stand-in for the reader device's USB link (used by the tests, not shipped): the FTDI serial chip of the reader
 * plugged in by USB (VirtualReader.plugInUsb).
 */
package de.renrator.standin

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream

/**
 * Robolectric shadow that lets a USB connection reach the reader plugged in: claiming the interface links it, bulk OUT
 * transfers reach the reader, bulk IN transfers bring its answer bytes after the chip's two modem status bytes, waiting
 * up to the transfer's timeout. Add it with @Config(shadows).
 */
@Implements(UsbDeviceConnection::class)
class ShadowReaderUsbDeviceConnection : ShadowUsbDeviceConnection() {
    @Volatile private var toReader: OutputStream? = null
    @Volatile private var fromReader: InputStream? = null

    @Implementation
    override fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean {
        val reader = VirtualReader.onUsb ?: return false
        val fromApp = PipedInputStream()
        val toApp = PipedInputStream(4096)
        toReader = object : PipedOutputStream(fromApp) {
            override fun write(b: ByteArray, off: Int, len: Int) { super.write(b, off, len); flush() }
        }
        fromReader = toApp
        reader.serve(fromApp, PipedOutputStream(toApp))
        return true
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int = try {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            toReader!!.write(buffer, 0, length)
            length
        } else {
            val input = fromReader!!
            val end = System.currentTimeMillis() + timeout
            while (input.available() == 0 && System.currentTimeMillis() < end) Thread.sleep(5)
            buffer[0] = 0x01
            buffer[1] = 0x60
            2 + input.read(buffer, 2, minOf(input.available(), length - 2))
        }
    } catch (e: Exception) {
        -1
    }

    @Implementation
    fun close() {
        runCatching { toReader?.close() }
        runCatching { fromReader?.close() }
    }
}
