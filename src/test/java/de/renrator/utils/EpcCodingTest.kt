package de.renrator.utils

import de.renrator.exceptions.WrongParameterException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.net.URI

/** GIAI-96/-202 EPC tag URIs to bytes and back (GS1 EPC Tag Data Standard layouts), and the select mask bytes. */
class EpcCodingTest {

    private fun hex(s: String) = HelperFunctions.hexStrToBytes(s)

    @Test
    fun giai96EncodesWithHeaderAndDecodesBack() {
        // 0x34, filter 1, partition 5 (7-digit company, 24 bits), asset 5678 in 58 bits
        val bytes = GS1EpcFunctions.getEpcBytes(URI("urn:epc:tag:giai-96:1.4012345.5678"))
        assertArrayEquals(hex("3434F4E4E40000000000162E"), bytes)
        assertEquals(URI("1.4012345.5678"), GS1EpcFunctions.getEpcTagURI(bytes))
        // the company prefix keeps the 12 - partition digits, leading zeros included
        assertEquals(URI("3.0614141.5678"), GS1EpcFunctions.getEpcTagURI(GS1EpcFunctions.getEpcBytes(URI("urn:epc:tag:giai-96:3.0614141.5678"))))
        assertEquals(URI("1.4012345.0"), GS1EpcFunctions.getEpcTagURI(GS1EpcFunctions.getEpcBytes(URI("urn:epc:tag:giai-96:1.4012345.0"))))
    }

    @Test
    fun giai202EncodesSevenBitCharactersAndDecodesUpToTheEnd() {
        // 0x38, filter 1, partition 5, company, "ABC-12" in 7-bit characters, zero bits up to 202 bits and the word end (208 bits)
        val bytes = GS1EpcFunctions.getEpcBytes(URI("urn:epc:tag:giai-202:1.4012345.ABC-12"))
        assertArrayEquals(hex("3834F4E4E60C286B58B2" + "00".repeat(16)), bytes)
        assertEquals(URI("1.4012345.ABC-12"), GS1EpcFunctions.getEpcTagURI(bytes))
        assertEquals(URI("1.4012345.A/B"), GS1EpcFunctions.getEpcTagURI(GS1EpcFunctions.getEpcBytes(URI("urn:epc:tag:giai-202:1.4012345.A%2FB"))))
        assertEquals(URI("0.0361234.A7"), GS1EpcFunctions.getEpcTagURI(GS1EpcFunctions.getEpcBytes(URI("urn:epc:tag:giai-202:0.0361234.A7"))))
        // a 6-digit company leaves 24 characters, up to bit 202; leading zeros of the asset are part of it
        assertEquals(URI("1.012345.ABCDEFGHIJKLMNOPQRSTUVWY"), GS1EpcFunctions.getEpcTagURI(GS1EpcFunctions.getEpcBytes(URI("urn:epc:tag:giai-202:1.012345.ABCDEFGHIJKLMNOPQRSTUVWY"))))
        assertEquals(URI("1.4012345.007"), GS1EpcFunctions.getEpcTagURI(GS1EpcFunctions.getEpcBytes(URI("urn:epc:tag:giai-202:1.4012345.007"))))
    }

    @Test
    fun unsupportedOrMalformedUrisAreRefused() {
        assertThrows(UnsupportedOperationException::class.java) { GS1EpcFunctions.getEpcBytes(URI("urn:epc:tag:sgtin-96:1.4012345.012345.1")) }
        assertThrows(UnsupportedOperationException::class.java) { GS1EpcFunctions.getEpcBytes(URI("urn:epc:id:giai:4012345.5678")) }
        assertThrows(WrongParameterException::class.java) { GS1EpcFunctions.getEpcBytes(URI("urn:epc:tag:giai-96:1.4012345")) }
        // GIAI-96 holds 25 digits of company and asset, GIAI-202 30 characters
        assertThrows(WrongParameterException::class.java) { GS1EpcFunctions.getEpcBytes(URI("urn:epc:tag:giai-96:1.4012345.1234567890123456789")) }
        assertThrows(WrongParameterException::class.java) { GS1EpcFunctions.getEpcBytes(URI("urn:epc:tag:giai-202:1.4012345.ABCDEFGHIJKLMNOPQRSTUVWX")) }
        assertThrows(UnsupportedOperationException::class.java) { GS1EpcFunctions.getEpcTagURI(hex("3074257BF7194E4000001A85")) }
        assertThrows(WrongParameterException::class.java) { GS1EpcFunctions.getEpcTagURI(null) }
    }

    @Test
    fun maskWordPointerIsAnExtensibleBitVector() {
        val mask = byteArrayOf(0x30, 0x12, 0x7F)
        assertArrayEquals(hex("01200000" + "10" + "3012"), EpcMaskHelper.getEpcFilterBytes(1, 0x20, 16, mask))
        assertArrayEquals(hex("01820000" + "0C" + "3012"), EpcMaskHelper.getEpcFilterBytes(1, 0x100, 12, mask))
        assertArrayEquals(hex("03818000" + "01" + "30"), EpcMaskHelper.getEpcFilterBytes(3, 0x4000, 1, mask))
        assertArrayEquals(hex("02FFFF7F" + "18" + "30127F"), EpcMaskHelper.getEpcFilterBytes(2, 0x1FFFFF, 24, mask))
        assertArrayEquals(hex("01000000" + "00"), EpcMaskHelper.getEpcFilterBytes(1, 0x200000, 0, mask))
        // mask lengths of 128 bits and more are unsigned
        assertArrayEquals(hex("01200000" + "80" + "00".repeat(16)), EpcMaskHelper.getEpcFilterBytes(1, 0x20, 128.toByte(), ByteArray(16)))
        assertThrows(IllegalArgumentException::class.java) { EpcMaskHelper.getEpcFilterBytes(1, 0, 25, mask) }
    }
}
