/*
 * Exercises RFIDFunctions_3000 and its subfunction objects against a Reader3000 whose tag list,
 * flash, EEPROM and sleep mode the tests set and inspect directly. Each test fills reader.tags,
 * connects through connect3000, and then calls either the high-level functions or the subfunctions
 * with the shared communicationHandle. The functions leave their results in GlobalParameters, such
 * as mTagType. The tests check those values right after the call that sets them, because the next
 * identify or read overwrites them.
 */
package de.renrator.functions

import de.renrator.exceptions.CommunicationException
import de.renrator.exceptions.ReaderErrorException
import de.renrator.exceptions.WrongParameterException
import de.renrator.functions.subfunctions.ISO14443A_3000
import de.renrator.functions.subfunctions.NTAG_3000
import de.renrator.functions.subfunctions.Reader_3000
import de.renrator.functions.subfunctions.Service_3000
import de.renrator.functions.subfunctions.Transparent_3000
import de.renrator.functions.subfunctions.iID_G_3000
import de.renrator.standin.Reader3000
import de.renrator.standin.Reader3000.Iso14443aTag
import de.renrator.standin.Reader3000.PicoTag
import de.renrator.standin.Reader3000.TelidTag
import de.renrator.standin.ShadowReaderBluetoothDevice
import de.renrator.standin.ShadowReaderBluetoothSocket
import de.renrator.utils.GlobalParameters
import de.renrator.utils.SystemMaskEnum
import de.renrator.utils.TagParameters
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReaderBluetoothSocket::class, ShadowReaderBluetoothDevice::class])
class RFIDFunctions_3000Test {

    /**
     * A new Reader3000 is built for each test instance, so tags, flash and EEPROM never carry over
     * between tests, while values in GlobalParameters do.
     */
    private val reader = Reader3000()
    private lateinit var functions: RFIDFunctions_3000
    /**
     * The getter is read on each use, so it works only after connect3000 has assigned the lateinit
     * functions.
     */
    private val comm get() = functions.communicationHandle

    /**
     * Runs after each test: terminate ends the functions' side of the link, then dropLink cuts the
     * reader's side.
     */
    @After
    fun switchOff() {
        functions.terminate()
        reader.dropLink()
    }

    /**
     * Narrows each Int to a byte, so values above 0x7F wrap: 0xE0 becomes -32 and 0xFF becomes -1,
     * which is how the reader's bytes compare in assertArrayEquals.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun readerIdIdentifyTagParametersReadWriteAndSensorAsForProtocolType3() {
        val ntagUid = bytes(0x04, 0x51, 0x2A, 0x6B, 0x11, 0x90, 0x80)
        // The eight version bytes are this tag's answer to the version query; with them identify
        // reports type 177, the NTAG213 text and 144 usable bytes.
        reader.tags += Iso14443aTag(ntagUid, 0x00, version = bytes(0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03))
        functions = connect3000(reader)

        val id = functions.readReaderID()
        assertEquals(0x011234, id.readerID)
        assertEquals("0A.03", id.hwInfo)
        assertEquals("03.21", id.fwInfo)

        // Besides returning the UID, identify sets GlobalParameters.mTagType and the tagParameters
        // text checked next.
        assertArrayEquals(ntagUid, functions.identify())
        assertEquals(177, GlobalParameters.mTagType)
        assertTrue(functions.tagParameters.startsWith("UID: 04 51 2A 6B 11 90 80\n\nTag type: NTAG213"))
        assertEquals(144, functions.tagMaxLength)

        // a PicoTag (not in the default mask) is read and written through iID_G_3000 with the verify read
        reader.tags.clear()
        val picoUid = bytes(0xE0, 0x12, 0x34, 0x56, 0x78, 0x9A, 0xBC, 0xDE)
        val pico = PicoTag(picoUid, 32)
        reader.tags += pico
        // When no tag in the current mask answers, identify returns null rather than throwing.
        assertNull(functions.identify())
        functions.systemMask = SystemMaskEnum.GROUP_PICOTAG
        assertArrayEquals(picoUid, functions.identify())
        assertEquals(248, GlobalParameters.mTagType)
        val text = "written by the 3000 functions".toByteArray()
        assertTrue(functions.writeBytes(picoUid, 5, text, true))
        // The write offset counts from the first block after _offset, so the text sits at byte
        // _offset * _iblocklength + 5 of the tag's raw memory.
        val start = TagParameters(248)._offset * TagParameters(248)._iblocklength + 5
        assertArrayEquals(text, pico.memory.copyOfRange(start, start + text.size))
        // Reading 7 bytes from offset 8 returns text bytes 3 to 9, since the text began at offset
        // 5 (8 - 5 = 3).
        assertArrayEquals(text.copyOfRange(3, 10), functions.readBytes(picoUid, 8, 7))

        // an iID-G tag answers to its read-only content and is then read by its UID
        reader.tags.clear()
        reader.tags += PicoTag(picoUid, 32, readOnlyContent = bytes(0x47, 0x01, 0x02, 0x03))
        // The mask is set here as a raw Long instead of an enum value.
        functions.systemMask = 3567L
        assertArrayEquals(picoUid, functions.identify())
        // The same UID that identified as 248 before now identifies as 243, because this tag
        // carries read-only content.
        assertEquals(243, GlobalParameters.mTagType)

        // The TelidTag joins the iID-G tag in the field; getSensorData(1) finds it, while
        // getSensorData(2) matches no tag and returns null.
        reader.tags += TelidTag(1, 66051, -1.0)
        val sensor = functions.getSensorData(1)
        assertEquals("66051", sensor.serialNumber)
        assertEquals(-1.0, sensor.sensorValues.single(), 0.0)
        assertNull(functions.getSensorData(2))
        // a TELID 241.02 (group L, product D) of any version gets its calibration once and reads pressure with it
        val pressure = TelidTag(4, 0, 0.0, "25SQCMICSLD11234", bytes(4, 0, 0x80, 0, 0, 0, 0, 0, 0, 0, 0x12, 0x34, 0x80, 0),
            intArrayOf(0x3179A0, 0x142800))
        reader.tags += pressure
        repeat(2) { assertArrayEquals(arrayOf("p = 1013.2 mbar", "T = 25.0 °C"), functions.getSensorData(4).sensorValueStrings) }
        assertEquals(1, pressure.calibrationReads)
    }

    @Test
    fun serviceFlashEepromAndSleepAsAFirmwareUpdateUsesThem() {
        functions = connect3000(reader)
        val page = ByteArray(128) { it.toByte() }
        // Flash commands are refused with a ReaderErrorException until Service_3000.enable has
        // run, and again after disable.
        assertThrows(ReaderErrorException::class.java) { Service_3000.flashErase(comm, 0x10000) }

        assertTrue(Service_3000.enable(comm))
        // The 64 KiB block is zeroed first, so the check below passes only if flashErase really
        // set every byte to 0xFF (-1).
        reader.flash.bytes.fill(0, 0x10000, 0x20000)
        assertTrue(Service_3000.flashErase(comm, 0x10000))
        assertTrue(reader.flash.bytes.copyOfRange(0x10000, 0x20000).all { it == (-1).toByte() })
        // Writes one 128-byte page at 0x10100, inside the erased block, and reads that same page
        // back.
        assertTrue(Service_3000.flashUpdate(comm, 0x10100, page))
        assertArrayEquals(page, Service_3000.flashReadPage(comm, 0x10100))
        assertTrue(Service_3000.disable(comm))
        assertThrows(ReaderErrorException::class.java) { Service_3000.flashReadPage(comm, 0x10100) }

        // writeEEPROM accepts a single byte or an array; the array form fills consecutive
        // addresses, here 0x3A to 0x3C.
        assertTrue(Reader_3000.writeEEPROM(comm, 0xFF, 0xFF.toByte()))
        assertTrue(Reader_3000.writeEEPROM(comm, 0x3A, bytes(0x26, 0x12, 0x17)))
        assertArrayEquals(bytes(0x26, 0x12, 0x17), reader.eeprom.copyOfRange(0x3A, 0x3D))
        assertEquals(0xFF.toByte(), reader.eeprom[0xFF])
        // The mode byte passed to setSleep ends up in the reader's sleepMode.
        assertTrue(Service_3000.setSleep(comm, 0x01))
        assertEquals(1, reader.sleepMode)
    }

    @Test
    fun iidGBlocksLockAndReadWriteAcrossBlock124() {
        val uid = bytes(0xE0, 1, 2, 3, 4, 5, 6, 7)
        val tag = PicoTag(uid, 140, readOnlyContent = bytes(0x47, 9, 9))
        reader.tags += tag
        functions = connect3000(reader)

        // readROC returns the tag's read-only content and also sets mTagType to 243.
        assertArrayEquals(bytes(0x47, 9, 9), iID_G_3000.readROC(comm))
        assertEquals(243, GlobalParameters.mTagType)
        // Block 7 is written and read back as 8 bytes; after setLockBit(7), any further write to
        // it is answered with a reader error.
        assertTrue(iID_G_3000.writeBlock16(comm, 0, 7, bytes(1, 2, 3, 4, 5, 6, 7, 8)))
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8), iID_G_3000.readBlock16(comm, 0, 7))
        assertTrue(iID_G_3000.setLockBit(comm, 7))
        assertThrows(ReaderErrorException::class.java) { iID_G_3000.writeBlock16(comm, 0, 7, ByteArray(8)) }

        // type 248 sends block numbers above 124 as (number - 124) with mode bit 0x40
        GlobalParameters.mTagType = 248
        val data = ByteArray(40) { (it + 1).toByte() }
        // The offset counts from _offset, so this is byte 3 of block 123. The 40 bytes then reach
        // byte 43 after that block's start, covering blocks 123 to 128 and crossing block 124.
        val offset = (123 - TagParameters(248)._offset) * 8 + 3
        assertTrue(iID_G_3000.writeBytes(comm, uid, offset, data, false))
        // The tag's raw memory is indexed by absolute block number, hence 123 * 8 + 3 with no
        // _offset subtracted.
        assertArrayEquals(data, tag.memory.copyOfRange(123 * 8 + 3, 123 * 8 + 43))
        assertArrayEquals(data, iID_G_3000.readBytes(comm, uid, offset, data.size))
        // the tag is out of the field once at a block above 124: that block is written and read again, on its page
        val more = ByteArray(24) { (it + 100).toByte() }
        // The 24 bytes from block 124 cover blocks 124, 125 and 126, so the miss at 125 during the
        // write and the miss at 126 during the read both fall inside the range.
        val at124 = (124 - TagParameters(248)._offset) * 8
        tag.awayAtBlock = 125
        assertTrue(iID_G_3000.writeBytes(comm, uid, at124, more, false))
        assertArrayEquals(more, tag.memory.copyOfRange(124 * 8, 124 * 8 + 24))
        tag.awayAtBlock = 126
        assertArrayEquals(more, iID_G_3000.readBytes(comm, uid, at124, more.size))

        assertThrows(WrongParameterException::class.java) { iID_G_3000.readBytes(comm, bytes(1, 2, 3), 0, 4) }
        reader.tags.clear()
        // With the field empty, these calls report no tag as null and false instead of throwing.
        assertNull(iID_G_3000.readBytes(comm, uid, 0, 4))
        assertFalse(iID_G_3000.writeBytes(comm, uid, 0, ByteArray(8), false))
    }

    @Test
    fun noTagErrorResultsAndNoAnswer() {
        val tag = Iso14443aTag(bytes(0x04, 1, 2, 3), 0x00, transparentAnswer = bytes(0xAF, 1, 2))
        functions = connect3000(reader)

        // With no tag, readUID and NTAG_GetVersion return null, while Transparent_3000.execute
        // throws with the reader's result code.
        assertNull(ISO14443A_3000.readUID(comm))
        assertNull(NTAG_3000.NTAG_GetVersion(comm))
        // no tag: the reader's result code 36 reaches the caller
        assertEquals(36, assertThrows(ReaderErrorException::class.java) { Transparent_3000.execute(comm, 2, 2, 2, 2, 0, 10, null, ByteArray(0)) }.errorNumber)
        reader.tags += tag
        assertArrayEquals(tag.uid, ISO14443A_3000.readUID(comm).uid)
        // The transparent call returns the tag's reply unchanged. Apart from the non-null byte
        // array, its arguments match the earlier failing call.
        assertArrayEquals(bytes(0xAF, 1, 2), Transparent_3000.execute(comm, 2, 2, 2, 2, 0, 10, byteArrayOf(0), ByteArray(0)))
        // This tag was built with no version argument, so the version query ends in
        // Reader3000.ERROR, and readBlock(0) also ends in a ReaderErrorException.
        assertEquals(Reader3000.ERROR, assertThrows(ReaderErrorException::class.java) { NTAG_3000.NTAG_GetVersion(comm) }.errorNumber)
        assertThrows(ReaderErrorException::class.java) { ISO14443A_3000.readBlock(comm, 0) }

        reader.tags.clear()
        // Lowers the global functions timeout so identify's wait on the empty field is short; the
        // value stays set in GlobalParameters afterwards.
        GlobalParameters.mFunctionsTimeout = 50
        assertNull(functions.identify())

        reader.dropLink()
        // After dropLink the subfunction throws CommunicationException, whereas
        // functions.readReaderID returns null for the same failure.
        assertThrows(CommunicationException::class.java) { Reader_3000.readReaderID(comm) }
        assertNull(functions.readReaderID())
    }
}
