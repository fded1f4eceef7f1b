package de.renrator.functions.subfunctions

import android.Manifest
import de.renrator.epcprogrammer.waitUntil
import de.renrator.exceptions.ReaderErrorException
import de.renrator.exceptions.WrongParameterException
import de.renrator.functions.RFIDFunctions_v4
import de.renrator.functions.subfunctions.ISO18000_6_v4.*
import de.renrator.interfaces.CommunicationInterface
import de.renrator.standin.ShadowReaderBluetoothDevice
import de.renrator.standin.ShadowReaderBluetoothSocket
import de.renrator.standin.V4Reader
import de.renrator.standin.V4Reader.Tag
import de.renrator.standin.VirtualReader
import de.renrator.utils.DIN15459_UID
import de.renrator.utils.EpcMaskHelper
import de.renrator.utils.GlobalParameters
import de.renrator.utils.UHF_ScanResults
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** ISO18000_6_v4's and Service_v4's public calls on the connection of RFIDFunctions_v4, against the v4 reader stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReaderBluetoothSocket::class, ShadowReaderBluetoothDevice::class])
class ISO18000_6_v4Test {
    private val context = RuntimeEnvironment.getApplication()
    private val reader = V4Reader()
    private val handler = RFIDFunctions_v4(context, 2).apply { portName = reader.bluetoothName }
    /**
     * epcA and epcB have 12 bytes, epcC has 8; epcA and epcC start with the nibble 3 and epcB with
     * E, which the mask reads below tell apart.
     */
    private val epcA = hex("30 14 00 00 00 00 00 00 00 00 00 0A")
    private val epcB = hex("E2 00 00 00 00 00 00 00 00 00 00 0B")
    private val epcC = hex("30 00 00 00 00 00 00 0C")
    /**
     * Used as the tags' access password in the secured calls.
     */
    private val password = hex("12 34 56 78")

    /**
     * Each space-separated token is one hex byte, so "E2" becomes the signed byte -30; a doubled
     * space would leave an empty token that fails to parse.
     */
    private fun hex(text: String) = text.split(' ').map { it.toInt(16).toByte() }.toByteArray()
    /**
     * ByteArray equality is identity, so lists of arrays are turned into lists of byte lists for
     * assertEquals to compare by content.
     */
    private fun List<ByteArray>.hex() = map { it.toList() }

    @After
    fun switchOff() {
        GlobalParameters.mAutoSortUhfScanUsingRSSI = false
        handler.terminate()
        reader.dropLink()
    }

    private fun connect(vararg tags: Tag): CommunicationInterface {
        reader.tags += tags
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        VirtualReader.switchOn(reader)
        handler.initialize()
        waitUntil { handler.isConnected }
        return handler.communicationHandle
    }

    @Test
    fun inventoriesGiveTheTagsWithPcAntennaAndRssiAndFilteredByMask() {
        // The PC word's top five bits give the EPC length in words: 0x3000 gives 6 words for the
        // 12-byte EPCs, 0x2000 gives 4 for epcC; epcC's user memory holds 0xAB at byte 0x200,
        // which is word 0x100.
        val comm = connect(Tag(0x3000, epcA, antenna = 1, rssi = -70), Tag(0x3000, epcB, antenna = 2, rssi = -40),
            Tag(0x2000, epcC, antenna = 2, rssi = -55, user = ByteArray(0x202).also { it[0x200] = 0xAB.toByte() }))
        // Inventory order follows the order the tags were added in.
        assertEquals(listOf(epcA, epcB, epcC).hex(), readEPCCodes(comm).hex())
        val uiis = readUIIs(comm)
        // The PC comes back as two bytes, high byte first.
        assertEquals(listOf(hex("30 00"), hex("30 00"), hex("20 00")).hex(), uiis.map { it.pcBytes }.hex())
        assertEquals(listOf(epcA, epcB, epcC).hex(), uiis.map { it.uiiBytes }.hex())
        val scan = readUIIs_Antenna(comm)
        assertEquals(listOf<Byte>(1, 2, 2), scan.map { it.antenna })
        assertArrayEquals(epcC, scan[2].tag.uiiBytes)
        assertEquals(listOf<Byte>(-70, -40, -55), readUIIs_AntennaRssi(comm).map { it.rssi })
        GlobalParameters.mAutoSortUhfScanUsingRSSI = true
        // With the flag set, results are sorted from the strongest RSSI: -40 (epcB), -55 (epcC),
        // -70 (epcA).
        assertEquals(listOf(epcB, epcC, epcA).hex(), readUIIs_AntennaRssi(comm).map { it.tag.uiiBytes }.hex())

        // EPC memory (bank 1) from word 2 (the EPC): first byte E2; user memory (bank 3) at word 0x100: AB
        assertEquals(listOf(epcB).hex(), readEPCCodes(comm, 1, 2, 8, hex("E2")).hex())
        // Only 4 bits of the mask byte 0x30 are compared, the nibble 3, which matches epcA and
        // epcC but not epcB's E.
        assertEquals(listOf(epcA, epcC).hex(), readUIIs(comm, 1, 2, 4, hex("30")).map { it.uiiBytes }.hex())
        // Only epcC has user memory that reaches word 0x100, and it holds 0xAB there.
        assertEquals(listOf(epcC).hex(), readUIIs_Antenna(comm, 3, 0x100, 8, hex("AB")).map { it.tag.uiiBytes }.hex())
    }

    @Test
    fun wordsAndBytesAreReadAndWrittenPlainOrSecuredThenLockedKilledAndTheEpcRewritten() {
        // 132 bytes of user memory: room for the bytes written first and for the 128-byte block
        // from byte 4 on.
        val tag = Tag(0x3000, epcA, accessPassword = password, user = ByteArray(132))
        val comm = connect(tag)
        // Word 1 is bytes 2 and 3, so the two-word read from word 0 gives 00 00 12 34.
        assertTrue(writeWord(comm, 3, 1, hex("12 34"), epcA))
        assertArrayEquals(hex("00 00 12 34"), readWords(comm, 3, 0, 2, epcA))
        assertTrue(writeBytes(comm, epcA, 3, 5, hex("AA BB"), false))
        // Bytes 3 to 6: 34 from the word written before, 00 untouched, then AA BB written at byte
        // 5.
        assertArrayEquals(hex("34 00 AA BB"), readBytes(comm, epcA, 3, 3, 4))
        assertTrue(writeBytes_secure(comm, epcA, 3, 9, hex("CC DD EE"), password))
        // CC DD EE went to bytes 9 to 11, so the 5-byte read from byte 8 is framed by the zeros at
        // 8 and 12.
        assertArrayEquals(hex("00 CC DD EE 00"), readBytes_secure(comm, epcA, 3, 8, 5, password))
        // 128 bytes: two full 32-word chunks, the last one covers the rest
        val block = ByteArray(128) { (it + 1).toByte() }.also { it.copyInto(tag.banks[3], 4) }
        assertArrayEquals(block, readBytes(comm, epcA, 3, 4, 128))
        assertArrayEquals(block, readBytes_secure(comm, epcA, 3, 4, 128, password))
        // odd start: the first chunk's 32 words hold the skipped byte and 63 of the bytes asked for
        assertArrayEquals(block.copyOfRange(1, 101), readBytes_secure(comm, epcA, 3, 5, 100, password))

        // user memory locked: writable in the secured state only
        assertTrue(lock_secure(comm, epcA, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, password))
        // Without the secured state the reader refuses the write to locked user memory with
        // ERROR_LOCKED, which surfaces as ReaderErrorException.
        val locked = assertThrows(ReaderErrorException::class.java) { writeBytes(comm, epcA, 3, 0, hex("01 02"), false) }
        assertEquals(V4Reader.ERROR_LOCKED, locked.errorNumber)
        assertTrue(writeBytes_secure(comm, epcA, 3, 0, hex("01 02"), password))
        // Bytes 2 and 3 still hold 12 34 from the first writeWord, so the secured write changed
        // only the two bytes asked for.
        assertArrayEquals(hex("01 02 12 34"), tag.banks[3].copyOf(4))

        val newEpc = hex("30 14 00 00 00 00 00 00 00 00 00 0D")
        // After the EPC is rewritten with PC 30 00, an inventory finds only the new EPC.
        assertTrue(writeEpc(comm, epcA, hex("30 00"), newEpc, password))
        assertEquals(listOf(newEpc).hex(), readEPCCodes(comm).hex())
        // Reserved memory (bank 0) words 0 and 1 hold the kill password, here set to 0B AD F0 0D.
        assertTrue(writeWord(comm, 0, 0, hex("0B AD"), newEpc) && writeWord(comm, 0, 1, hex("F0 0D"), newEpc))
        // A wrong kill password fails with ERROR_ACCESS and leaves the tag alive for the right
        // one.
        val wrongKill = assertThrows(ReaderErrorException::class.java) { kill(comm, newEpc, hex("00 00 00 01")) }
        assertEquals(V4Reader.ERROR_ACCESS, wrongKill.errorNumber)
        assertTrue(kill(comm, newEpc, hex("0B AD F0 0D")))
        // A killed tag no longer answers an inventory.
        assertTrue(readEPCCodes(comm).isEmpty())
    }

    @Test
    fun temperatureOfEachSensorTypeAndItsErrorsAndTheAutomaticTypeDetection() {
        val epc = DIN15459_UID("25SQCMICSOB01234").uidBytes
        val tag = Tag(0x3000, epc)
        val comm = connect(tag)
        for ((sensor, celsius) in listOf((1 to 0x065) to 25.2, (1 to 0x1FC) to -1.0, (2 to 512) to 2.8, (3 to 0xFF00) to -1.0, (4 to 0x0C81) to 25.0)) {
            tag.sensor = sensor
            assertEquals(celsius, readTemperature(comm, sensor.first.toByte(), epc).sensorValues.single(), 1e-9)
        }
        // These raw values are refused with WrongParameterException instead of giving a value.
        for (sensor in listOf(1 to 0x100, 3 to 0x1901, 4 to 0x1900)) {
            tag.sensor = sensor
            assertThrows(WrongParameterException::class.java) { readTemperature(comm, sensor.first.toByte(), epc) }
        }
        tag.sensor = 3 to 0x1900
        // Type 5 gives no result, so null comes back.
        assertNull(readTemperature(comm, 5, epc))
        // each type that gives no data moves the detection to the next one, the one that answers stays
        repeat(3) { readTemperature(comm, 0, epc) }
        // Once the detection has settled on the type the tag answers, both the serial number and
        // the value come from that type.
        assertEquals("1234", readTemperature(comm, 0, epc).serialNumber)
        assertEquals(25.0, readTemperature(comm, 0, epc).sensorValues.single(), 1e-9)
    }

    @Test
    fun serviceCommandReadsTheReaderTemperatureAndReportsReaderErrors() {
        val comm = connect()
        reader.temperature = 31.7
        assertEquals(31.7, Service_v4.getInternalTemperature(comm), 1e-9)
        val unknown = assertThrows(ReaderErrorException::class.java) { Service_v4.exeServiceCmd(comm, hex("11 00"), null) }
        assertEquals(V4Reader.ERROR_COMMAND, unknown.errorNumber)
    }

    @Test
    fun withoutTheTagInTheFieldTheCallsGiveNoDataOrWrongEpcAndReaderErrorsAreThrown() {
        val comm = connect()
        // With no tag in the field, the inventories give empty lists, reads and the temperature
        // give null, and writes give false, all without throwing.
        assertTrue(readEPCCodes(comm).isEmpty() && readUIIs(comm).isEmpty() && readUIIs_Antenna(comm).isEmpty())
        assertNull(readWords(comm, 3, 0, 1, epcA))
        assertFalse(writeWord(comm, 3, 0, hex("00 00"), epcA))
        assertNull(readTemperature(comm, 3, epcA))
        assertNull(executeDirectCommand(comm, 0x00, epcA))
        // These calls throw WrongParameterException instead when the tag does not answer; the last
        // kill also has a password of only one byte.
        for (call in listOf<() -> Unit>({ readBytes(comm, epcA, 3, 0, 2) }, { writeBytes(comm, epcA, 3, 0, hex("00 00"), false) },
                { readBytes_secure(comm, epcA, 3, 0, 2, null) }, { writeBytes_secure(comm, epcA, 3, 0, hex("00"), null) },
                { lock_secure(comm, epcA, hex("00 00 00"), null) }, { kill(comm, epcA, password) },
                { writeEpc(comm, epcA, hex("30 00"), epcB, null) }, { kill(comm, epcA, hex("00")) })) {
            assertThrows(WrongParameterException::class.java) { call() }
        }

        reader.tags += Tag(0x3000, epcA, accessPassword = password)
        // EPC memory from byte 4 (word 2, after the CRC and PC words) is read under a wrong
        // password, which the reader refuses with ERROR_ACCESS.
        val access = assertThrows(ReaderErrorException::class.java) { readBytes_secure(comm, epcA, 1, 4, 12, hex("00 00 00 01")) }
        assertEquals(V4Reader.ERROR_ACCESS, access.errorNumber)
        // Reading bank 2 of this tag fails with ERROR_MEMORY.
        val memory = assertThrows(ReaderErrorException::class.java) { readWords(comm, 2, 0, 1, epcA) }
        assertEquals(V4Reader.ERROR_MEMORY, memory.errorNumber)
        // With the right password, the 12 bytes from byte 4 are epcA itself.
        assertArrayEquals(epcA, readBytes_secure(comm, epcA, 1, 4, 12, password))
    }

    @Test
    fun multiTagAnswersAreParsedEntryByEntryAndMaskParametersEncoded() {
        // 3 announced, the third cut short: the whole entries stay; no answer (0x24): no tags
        val answer = hex("03 01 02 04 30 00 AB CD C4 01 01 06 30 00 11 22 33 44 D8 01 03 06 30")
        // Each entry after the count byte is a leading byte, the antenna, the length of PC plus
        // EPC, those bytes and the RSSI as a signed byte: C4 is -60, D8 is -40; the third entry
        // ends after its PC's first byte.
        val tags = UHF_ScanResults.newInstance_PcEpcAntennaRssi(answer)
        assertEquals(listOf(hex("AB CD"), hex("11 22 33 44")).hex(), tags.map { it.tag.uiiBytes }.hex())
        assertEquals(listOf<Byte>(2, 1), tags.map { it.antenna })
        assertEquals(listOf<Byte>(-60, -40), tags.map { it.rssi })
        // The form without RSSI has no trailing RSSI byte, so each entry is one byte shorter.
        assertEquals(2, UHF_ScanResults.newInstance_PcEpcAntenna(hex("02 01 02 04 30 00 AB CD 01 01 02 30 00")).size)
        // A missing answer gives an empty list, not an exception.
        assertTrue(UHF_ScanResults.newInstance_PcEpcAntenna(null).isEmpty())

        // bank, word pointer in 7-bit groups from the left (0x80: another follows), length in bits, mask
        assertArrayEquals(hex("01 02 00 00 08 E2"), EpcMaskHelper.getEpcFilterBytes(1, 2, 8, hex("E2 FF")))
        // 0x100 = 2·128 + 0 gives the groups 82 00; 12 bits need two mask bytes.
        assertArrayEquals(hex("03 82 00 00 0C AB CD"), EpcMaskHelper.getEpcFilterBytes(3, 0x100, 12, hex("AB CD")))
        // 0x5000 = 1·16384 + 32·128 + 0 gives 81 A0 00, filling the field; a single bit still
        // takes a whole mask byte.
        assertArrayEquals(hex("02 81 A0 00 01 80"), EpcMaskHelper.getEpcFilterBytes(2, 0x5000, 1, hex("80")))
        // 9 bits need two mask bytes, but only one is given.
        assertThrows(IllegalArgumentException::class.java) { EpcMaskHelper.getEpcFilterBytes(1, 2, 9, hex("E2")) }
    }
}
