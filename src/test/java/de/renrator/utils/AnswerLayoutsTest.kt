/*
 * Feeds hand-built byte arrays into the reader and tag answer classes and checks the fields and
 * toString text each one derives from them. The assertions read off each byte layout: fixed
 * offsets for version fields, continuation bits for flag and mask bytes, and length-prefixed
 * records for ASIC and inventory lists. Inputs that are too short are checked to fail, which pins
 * down the minimum length of each layout. The tests share no state and can run in any order.
 */
package de.renrator.utils

import de.renrator.exceptions.CommunicationException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Reader and tag answers split by the byte layouts given in the classes' documentation. */
class AnswerLayoutsTest {

    /**
     * Narrows each Int to its low byte, so values such as 0xC0 can be written as plain hex without
     * a cast at every call site.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun readerIdHasLittleEndianIdAndHexVersions() {
        val info = ReaderIDInfo(bytes(0x34, 0x12, 0x01, 0x05, 0x0A, 0x01, 0x2B, 0x80))
        assertEquals(0x011234, info.readerID)
        assertEquals("05.0A", info.hwInfo)
        assertEquals("01.2B", info.fwInfo)
        // toString prints the ID in decimal: 0x011234 is 70196.
        assertEquals("ReaderID: 70196\nHW Info: 05.0A\nFW Info: 01.2B", info.toString())
        // the ID is three bytes long only for type flags 10xxxxxx
        assertEquals(0x1234, ReaderIDInfo(bytes(0x34, 0x12, 0x01, 0, 0, 0, 0, 0xC0)).readerID)
        // setHwInfo replaces fwInfo with the three-part firmware version at bytes 4 to 6 of the
        // hardware answer, here 02.0B.03.
        info.setHwInfo(HardwareInfo(bytes(0x15, 0xA2, 0x0A, 0xFF, 0x02, 0x0B, 0x03, 0x04, 0)))
        assertEquals("02.0B.03", info.fwInfo)
        // Seven bytes is one short of the eight-byte layout, so the constructor throws.
        assertThrows(CommunicationException::class.java) { ReaderIDInfo(ByteArray(7)) }
    }

    @Test
    fun hardwareInfoWithAsicList() {
        // As the assertions read it: device type in bytes 0-1, hardware info in 2-3, firmware in
        // 4-6, a protocol bit mask in 7 and the ASIC count in 8, then each ASIC as a length byte
        // and that many bytes. The mask 0x05 sets bits 0 and 2, which gives Protocol 2000 and
        // Protocol 4.1.
        val hw = HardwareInfo(bytes(0x15, 0xA2, 0x0A, 0xFF, 0x01, 0x0A, 0x00, 0x05, 2,
            4, 0x00, 0x01, 0x01, 0x42,
            6, 0x01, 0x84, 0x02, 0x01, 0xA2, 0x90))
        assertEquals("15.A2", hw.deviceType)
        assertEquals("0A.FF", hw.hwInfo)
        assertEquals("01.0A.00", hw.fwInfo)
        assertEquals("Device Type: 15.A2\nHW Info: 0A.FF\nFW Info: 01.0A.00\nSupported Protocol(s):\n" +
            "   Protocol 2000\n   Protocol 4.1\nASIC(s):\n" +
            "Index: 0\nFreq: 125kHz\nASIC: UHF\nChipVersion: 42\n\n" +
            "Index: 1\nFreq: 915MHz US\nASIC: UHF\nChipVersion: A2 90\n\n", hw.toString())
        // Mask byte 2 gives Protocol 3000, and an ASIC count of 0 leaves the ASIC(s) heading with
        // nothing after it.
        assertTrue(HardwareInfo(bytes(0, 1, 0, 0, 0, 0, 0, 2, 0)).toString().endsWith("Protocol 3000\nASIC(s):\n"))
        // Eight bytes end before the ASIC count, so the constructor throws.
        assertThrows(CommunicationException::class.java) { HardwareInfo(ByteArray(8)) }
    }

    @Test
    fun asicFrequencyFlagsChainByBit7() {
        // Flag byte 0x84 has bit 7 set, so 0x01 is read as a second flag byte before the type byte
        // 0x03 and the chip version bytes.
        assertEquals("Index: 5\nFreq: 868MHz EU\nASIC: HF\nChipVersion: 10 20\n", ASICInfo(bytes(0x05, 0x84, 0x01, 0x03, 0x10, 0x20)).toString())
        // a chip version byte with bit 7 set is no flag byte
        assertEquals("Index: 1\nFreq: 13.56MHz\nFreq: 868MHz\nASIC: HF(4049)\nChipVersion: 81 90\n", ASICInfo(bytes(0x01, 0x06, 0x04, 0x81, 0x90)).toString())
        // Index, flag and type bytes with no chip version after them are refused.
        assertThrows(CommunicationException::class.java) { ASICInfo(bytes(1, 1, 1)) }
    }

    @Test
    fun antennaMaskContinuesInTheNextByte() {
        val info = AntennaInformation(bytes(8, 0x85, 0x01))
        assertEquals(8, info.numberOfAntennas)
        assertEquals(0x85, info.selectedAntennaMask)
        // Antennas 0, 2 and 7 are expected among indices 0 to 13, while selectedAntennaMask
        // reports only the first mask byte, 0x85.
        assertEquals(listOf(0, 2, 7), (0..13).filter { info.getIsAntennaSelected(it) })
        assertEquals(0x05, AntennaInformation(bytes(4, 0x05)).selectedAntennaMask)
        // A count byte with no mask byte is refused with IllegalArgumentException, unlike the
        // CommunicationException of the other layouts.
        assertThrows(IllegalArgumentException::class.java) { AntennaInformation(bytes(4)) }
    }

    @Test
    fun ntagGetVersionAnswer() {
        // NTAG213: header 00, vendor 04 (NXP), type 04, subtype 02, version 1.0, storage 0F, protocol 03
        val v = NTAG_VersionInfo(bytes(0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03))
        // The header byte 0x00 is skipped, and the seven getters take bytes 1 to 7 in order.
        assertEquals(listOf<Byte>(4, 4, 2, 1, 0, 0x0F, 3),
            listOf(v.vendorID, v.productType, v.productSubType, v.productVersionMajor, v.productVersionMinor, v.storageSize, v.protType))
    }

    @Test
    fun readerModeAndScriptName() {
        val doc = ReaderModeInfo(0, null)
        assertEquals(ReaderModesEnum.DOC, doc.mode)
        assertNull(doc.scriptName)
        // Mode 1 maps to SPC, and toString prints the name bytes as text.
        val spc = ReaderModeInfo(1, "SCRIPT1".toByteArray())
        assertEquals(ReaderModesEnum.SPC, spc.mode)
        assertEquals("Mode: SPC\nScriptName: SCRIPT1\n", spc.toString())
    }

    @Test
    fun iso15693InventoryWithUidsAndCollisions() {
        val uid = bytes(0xE0, 0x04, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06)
        // Three records after the count: length 8 with a UID, then 0 with collision byte 0x0A,
        // then length 8 with the reversed UID. With no request mask, the collision mask is just
        // the four detected bits, so its length is 4.
        val result = ISO15693_InvAnticollResult(0, null, byteArrayOf(3, 8, *uid, 0, 0x0A, 8, *uid.reversedArray()))
        assertEquals(2, result.uidList.size)
        assertArrayEquals(uid, result.uidList[0])
        assertArrayEquals(uid.reversedArray(), result.uidList[1])
        val collision = result.collidedMaskList.single()
        assertEquals(4.toByte(), collision.collisionMaskBitLength)
        assertArrayEquals(bytes(0x0A), collision.collisionMaskBytes)
    }

    @Test
    fun collisionMaskAppendsFourDetectedBitsToTheRequestMask() {
        // Builds a collision mask from a request mask of the given bit length and the detected
        // byte 0x0C; the result is always four bits longer.
        fun mask(bits: Int, request: ByteArray) = ISO15693_InvAnticollResult.ISO15693_InvAnticoll_Collision(bits.toByte(), request, 0x0C)
        assertEquals(8.toByte(), mask(4, bytes(0x03)).collisionMaskBitLength)
        // Four bits are used in 0x03, so the nibble C fills its upper half: 0xC3.
        assertArrayEquals(bytes(0xC3), mask(4, bytes(0x03)).collisionMaskBytes)
        // At a whole-byte length the four bits start a new byte placed in front: 0x0C, then 0xAB.
        assertArrayEquals(bytes(0x0C, 0xAB), mask(8, bytes(0xAB)).collisionMaskBytes)
        // At 12 bits the first byte holds the partial nibble, so 0x01 becomes 0xC1 and 0x23 stays.
        assertArrayEquals(bytes(0xC1, 0x23), mask(12, bytes(0x01, 0x23)).collisionMaskBytes)
        assertArrayEquals(bytes(0x0C, 0x12, 0x34), mask(16, bytes(0x12, 0x34)).collisionMaskBytes)
        assertEquals(20.toByte(), mask(16, bytes(0x12, 0x34)).collisionMaskBitLength)
        // The request must hold as many bytes as its bit length needs, so 16 bits in one byte, or
        // 8 bits in none, throw.
        assertThrows(IllegalArgumentException::class.java) { mask(16, bytes(0x12)) }
        assertThrows(IllegalArgumentException::class.java) { mask(8, ByteArray(0)) }
    }
}
