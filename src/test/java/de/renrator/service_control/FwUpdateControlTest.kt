package de.renrator.service_control

import android.Manifest
import de.renrator.epcprogrammer.waitUntil
import de.renrator.exceptions.MssException
import de.renrator.service_control.FwUpdateProcessState.*
import de.renrator.standin.Reader3000
import de.renrator.standin.ShadowReaderBluetoothDevice
import de.renrator.standin.ShadowReaderBluetoothSocket
import de.renrator.standin.V4Reader
import de.renrator.standin.VirtualReader
import de.renrator.utils.FwUpdateInfo
import de.renrator.utils.HelperFunctions
import de.renrator.utils.PortTypeEnum
import de.renrator.utils.ReaderIDInfo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.security.MessageDigest
import java.util.Base64
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReaderBluetoothSocket::class, ShadowReaderBluetoothDevice::class])
class FwUpdateControlTest {

    private val service = Reader3000()
    /**
     * Hardware bytes B0 01, which the ReaderFound report shows as "B0.01" and which the
     * container's hardware fields must match.
     */
    private val reader = V4Reader(service = service).apply { hardware = bytes(0xB0, 0x01) }
    /**
     * The callback adds to this list while waitUntil reads it; a copy-on-write list can be read
     * meanwhile without a ConcurrentModificationException.
     */
    private val reports = CopyOnWriteArrayList<FwUpdateProcessInfo>()
    private var control: FwUpdateControl? = null

    /** A firmware for hardware B0: boot loader version 1.x, level 3 at 0x0157C0 (long block: 2 of every 4 bytes). */
    private val firmware = ByteArray(0x0157E8) { (it * 31 + (it shr 8)).toByte() }.also {
        // Zeroing the 40 bytes from 0x0157C0 leaves only the boot loader major (1) at 0x0157C1 and
        // the level (3) at 0x0157C5 set; the compatibility tests change each of these.
        it.fill(0, 0x0157C0, 0x0157E8); it[0x0157C1] = 1; it[0x0157C5] = 3
    }
    /** What is flashed of it: hardware B0 takes 0x013800 bytes. */
    private val image = firmware.copyOf(0x013800)

    @After
    fun switchOff() {
        control?.terminate()
        reader.dropLink()
    }

    /**
     * Each Int is cut to its low byte, so 0xB0 becomes -80.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /**
     * HW_CONFIG 176 is 0xB0; with FW_CONFIG 4, FW_INDEX 2 and FW_BUILD 17 (0x11) the version reads
     * "04.02.11". The MIME encoder breaks the Base64 into 76-character lines, so FWData carries
     * line breaks the parser must take. The MD5 is the lowercase hex digest of the firmware unless
     * md5 replaces it.
     */
    private fun rff(firmware: ByteArray, hwIndex: Int = 1, md5: String? = null) = ("<?xml version=\"1.0\"?><RFF>" +
        "<MD5>${md5 ?: MessageDigest.getInstance("MD5").digest(firmware).joinToString("") { "%02x".format(it) }}</MD5>" +
        "<HW_CONFIG>176</HW_CONFIG><HW_INDEX>$hwIndex</HW_INDEX><FW_CONFIG>4</FW_CONFIG><FW_INDEX>2</FW_INDEX>" +
        "<FW_BUILD>17</FW_BUILD><Description>test update</Description>" +
        "<FWData>${Base64.getMimeEncoder().encodeToString(firmware)}</FWData></RFF>").toByteArray()

    /** Runs an update over Bluetooth as the library's caller does, until its last report; returns its state. */
    private fun update(rff: ByteArray = rff(firmware), info: FwUpdateInfo = FwUpdateInfo(rff), onReport: (FwUpdateProcessInfo) -> Unit = {}): FwUpdateProcessState {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        VirtualReader.switchOn(reader)
        reports.clear()
        // A control left from an earlier update in the same test is ended before a new one is
        // made.
        control?.terminate()
        control = FwUpdateControl(app, info, { reports += it; onReport(it) }, PortTypeEnum.Bluetooth, reader.bluetoothName)
        control!!.initialize()
        // Only these four states end an update; the limit of 30000 leaves room for the whole flash
        // write and verify.
        waitUntil(30000) { reports.lastOrNull()?.state in listOf(COMPLETED, ERROR, CANCELLED, ERROR_ReaderNotCompatible) }
        return reports.last().state
    }

    @Test
    fun updateStopsTheScriptFlashesVerifiesAndRestartsTheReader() {
        // Bit 0 of EEPROM byte 30 is set before the update, which must clear it.
        service.eeprom[30] = 1
        assertEquals(COMPLETED, update())

        // The image is flashed from 0x100 on; the first 128 bytes are written separately.
        assertArrayEquals(image, service.flash.read(0x100, image.size))
        assertArrayEquals(bytes(0x01, 0xDE) + ByteArray(126) { -1 }, service.flash.read(0, 128))
        assertEquals(0, service.eeprom[30].toInt() and 1)
        assertEquals(0xFF.toByte(), service.eeprom[0xFF])
        // EEPROM bytes 0x3A to 0x3C take the current date in BCD.
        assertArrayEquals(HelperFunctions.getDateBCD(Calendar.getInstance()), service.eeprom.copyOfRange(0x3A, 0x3D))
        assertFalse(service.flashEnabled)
        assertEquals(1, service.sleepMode)

        // the restart is reported at the verify's 80 %, a new state and so no repeat
        assertEquals(listOf(PortOpened, ReaderFound, Preparations, PreparingMemory, WritingData, CheckingWrittenData,
            TriggeringInternalReaderProcess, COMPLETED),
            reports.map { it.state }.distinct())
        val percentages = reports.map { it.progressPercentage }
        // Progress never goes back, even across state changes, and ends at 100.
        assertEquals(percentages.sorted(), percentages)
        assertEquals(100, percentages.last())
        val found = reports.first { it.state == ReaderFound }
        assertEquals("B0.01", (found.extraObject as ReaderIDInfo).hwInfo)
        // The string template prints 0x011234 in decimal, 70196, ahead of the hardware and
        // firmware text.
        assertTrue(found.extraDescription.startsWith("${0x011234} - HW: B0.01 - FW: "))
    }

    @Test
    fun anImageOfWholeFlashBlocksHasItsLastPagesErasedToo() {
        // an older firmware fills the flash, so a page written without its block erased reads back wrong
        service.flash.bytes.fill(0)
        // an image of exactly three 64 KiB blocks, written from 0x0100 on
        val image = ByteArray(0x30000) { (it * 7 + (it shr 8)).toByte() }
        // Overriding getFwBytes keeps the container valid while an image of 0x30000 bytes, three
        // blocks of 0x10000, is flashed.
        assertEquals(COMPLETED, update(info = object : FwUpdateInfo(rff(firmware)) { override fun getFwBytes() = image }))
        assertArrayEquals(image, service.flash.read(0x100, image.size))
    }

    @Test
    fun rffIsParsedAndCheckedByMd5AndHardware() {
        val info = FwUpdateInfo(rff(firmware))
        assertEquals("B0.01", info.hwInfo)
        // FW_BUILD 17 shows as 11, its hex form.
        assertEquals("04.02.11", info.fwInfo)
        assertEquals("test update", info.description)
        // fwBytes is the firmware cut to 0x013800 bytes, the size hardware B0 takes.
        assertArrayEquals(image, info.fwBytes)

        // A wrong MD5, input that is no RFF and a missing FW_BUILD each raise MssException.
        assertThrows(MssException::class.java) { FwUpdateInfo(rff(firmware, md5 = "00112233445566778899AABBCCDDEEFF")) }
        assertThrows(MssException::class.java) { FwUpdateInfo("no RFF".toByteArray()) }
        assertThrows(MssException::class.java) { FwUpdateInfo(String(rff(firmware)).replace("<FW_BUILD>17</FW_BUILD>", "").toByteArray()) }

        // the reader's hardware must match, and the boot loader (major 1) must be of a level the hardware takes
        assertTrue(info.checkCompatibilityWith(0xB0.toByte(), 1))
        // Boot loader major 2 does not match the firmware's 1; hardware B3 does not match B0.
        assertFalse(info.checkCompatibilityWith(0xB0.toByte(), 2))
        assertFalse(info.checkCompatibilityWith(0xB3.toByte(), 1))
        // Level 2, and in the next line major 2, written into the firmware each make it
        // incompatible with a B0 reader on boot loader 1.
        assertFalse(FwUpdateInfo(rff(firmware.copyOf().also { it[0x0157C5] = 2 })).checkCompatibilityWith(0xB0.toByte(), 1))
        assertFalse(FwUpdateInfo(rff(firmware.copyOf().also { it[0x0157C1] = 2 })).checkCompatibilityWith(0xB0.toByte(), 1))
        // the EEPROM date is BCD coded
        assertEquals(0x59.toByte(), HelperFunctions.getBCD(59))
        // Calendar months count from zero, so the month byte is Calendar.DECEMBER plus one, coded
        // as 12.
        assertArrayEquals(bytes(0x26, 0x12, 0x17), HelperFunctions.getDateBCD(GregorianCalendar(2026, Calendar.DECEMBER, 17)))
    }

    @Test
    fun anIncompatibleReaderIsRefusedBeforeItsFlashIsTouched() {
        assertEquals(ERROR_ReaderNotCompatible, update(rff(firmware, hwIndex = 2)))
        // The whole flash stays erased (all FF) and flash writing is never enabled.
        assertTrue(service.flash.bytes.all { it == (-1).toByte() })
        assertFalse(service.flashEnabled)
    }

    @Test
    fun cancelStopsTheUpdateBeforeTheVectorPageIsWritten() {
        // Terminating on the first WritingData report ends the update as CANCELLED.
        assertEquals(CANCELLED, update { if (it.state == WritingData) control!!.terminate() })
        assertTrue(reports.none { it.state == ERROR || it.state == CheckingWrittenData })
        // The vector page at 0 is still erased (all FF).
        assertTrue(service.flash.read(0, 128).all { it == (-1).toByte() })
    }

    @Test
    fun aFailedFlashWriteIsRetriedFiveTimesThenTheUpdateFails() {
        // Five failing writes are absorbed by the retries.
        service.failingFlashWrites = 5
        assertEquals(COMPLETED, update())
        assertArrayEquals(image, service.flash.read(0x100, image.size))

        service.failingFlashWrites = 6
        assertEquals(ERROR, update())
        // The counter back at 0 shows all six failing writes were tried before the update gave up,
        // and no verify followed.
        assertEquals(0, service.failingFlashWrites)
        assertTrue(reports.none { it.state == CheckingWrittenData })
    }
}
