/*
 * Parses sample strings with the three UID types and checks each field, the uidString each one
 * rebuilds, and the inputs a narrower type refuses. The narrower types are reached both from the
 * wider one (qcUid, mssUid) and by building them directly. The last test packs strings into
 * six-bit bytes and parses them back, including the lengths that leave dummy bits.
 */
package de.renrator.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** UID strings after DIN 15459: data identifier, issuing agency code, company data; QC and QC-MICS parts. */
class DIN15459UidTest {

    @Test
    fun qcMicsUidSplitsIntoItsParts() {
        // Read as 25S, then QC, then company id MICS, group O, code B, version 0 and serial
        // 123456.
        val uid = DIN15459_UID("25SQCMICSOB0123456")
        assertEquals("25S", uid.dataIdentifier)
        assertEquals("QC", uid.issuingAgencyCode)
        assertEquals("MICSOB0123456", uid.companyData)
        assertTrue(uid.isQcUid && uid.isMssUid)

        val qc = uid.qcUid
        assertEquals("MICS", qc.companyId)
        assertEquals("OB0123456", qc.companyProductInfo)
        assertEquals("25SQCMICSOB0123456", qc.uidString)

        val mics = qc.mssUid
        assertEquals('O', mics.productGroup)
        assertEquals('B', mics.productCode)
        assertEquals('0', mics.productVersion)
        assertEquals("123456", mics.serialNumber)
        // The MICS uidString puts spaces between group, code, version and serial.
        assertEquals("25SQCMICS O B 0 123456", mics.uidString)
    }

    @Test
    fun agencyCodeLengthFollowsItsFirstCharacter() {
        // The agency code length follows its first character: a digit or D gives one character, U
        // gives two, and K or W give three.
        for ((text, iac, company) in listOf(
            Triple("25S0ABC", "0", "ABC"), Triple("25SDABC", "D", "ABC"), Triple("25SKAB123", "KAB", "123"),
            Triple("25SUN123", "UN", "123"), Triple("25SWAB12", "WAB", "12"), Triple("J1X", "1", "X"))) {
            val uid = DIN15459_UID(text)
            assertEquals(text, iac, uid.issuingAgencyCode)
            assertEquals(text, company, uid.companyData)
            assertEquals(text, uid.uidString)
        }
        // A single letter can serve as the whole data identifier.
        assertEquals("J", DIN15459_UID("J1X").dataIdentifier)
        // '-' cannot start an agency code, so parsing fails.
        assertThrows(IllegalArgumentException::class.java) { DIN15459_UID("25S-ABC") }
    }

    @Test
    fun onlyQcUidsGiveQcAndMicsParts() {
        assertNull(DIN15459_UID("25SUN123456").qcUid)
        // Data identifier 26S is not taken as QC even though QC follows it.
        assertFalse(DIN15459_UID("26SQCMICS01").isQcUid)
        assertNull(DIN15459_UID_QC("25SQCABCD12").mssUid)
        // Nothing after the four-character company id gives an empty product info, while a shorter
        // company id throws.
        assertEquals("", DIN15459_UID_QC("25SQCMICS").companyProductInfo)
        assertThrows(IllegalArgumentException::class.java) { DIN15459_UID_QC("25SUN123456") }
        assertThrows(IllegalArgumentException::class.java) { DIN15459_UID_QC("25SQCMIC") }
        // QC-MICS also requires data identifier 25S and company id MICS.
        assertThrows(IllegalArgumentException::class.java) { DIN15459_UID_QCMICS("26SQCMICSOB01") }
        assertThrows(IllegalArgumentException::class.java) { DIN15459_UID_QCMICS("25SQCABCDOB01") }
    }

    @Test
    fun micsGroupsWithoutVersionAndTheSerialCheckOfCodeB() {
        val plain = DIN15459_UID_QCMICS("25SQCMICSAA12345")
        // Group A with code A carries no version character, so productVersion is a space and all
        // five digits form the serial.
        assertEquals(' ', plain.productVersion)
        assertEquals("12345", plain.serialNumber)
        assertEquals("25SQCMICS A A 12345", plain.uidString)

        // code B: the first 4 serial characters are the hex CRC of the rest
        val rest = "123456"
        // Takes getCrc16 over the ASCII bytes of the remainder and renders it as hex without
        // spaces, giving the four-character prefix.
        val crc = HelperFunctions.bytesToHexStr(HelperFunctions.getCrc16(0xFFFF, 0xB0C1, rest.toByteArray(), false)).replace(" ", "")
        assertEquals(crc + rest, DIN15459_UID_QCMICS("25SQCMICSAB$crc$rest").serialNumber)
        // Changing only the first CRC character must make the check fail.
        val wrong = (if (crc[0] == '0') "1" else "0") + crc.substring(1)
        assertThrows(IllegalArgumentException::class.java) { DIN15459_UID_QCMICS("25SQCMICSAB$wrong$rest") }
        assertThrows(IllegalArgumentException::class.java) { DIN15459_UID_QCMICS("25SQCMICSAB12345") }
    }

    @Test
    fun uidBytesAreSixBitAsciiAndParseBack() {
        val text = "25SQCMICSOB01234567" // 19 characters: the packed form ends with the full end character
        val bytes = DIN15459_UID(text).uidBytes
        // '2' 110010, '5' 110101, 'S' 010011, 'Q' 010001
        assertArrayEquals(byteArrayOf(0xCB.toByte(), 0x54, 0xD1.toByte()), bytes.copyOf(3))
        // 19 characters of 6 bits are 114 bits, and the 6-bit end character brings them to 120
        // bits, which is 15 bytes.
        assertEquals(15, bytes.size)
        // Parsing the bytes back recovers company data and serial, and repacking gives the same
        // bytes.
        val parsed = DIN15459_UID_QCMICS(bytes)
        assertEquals("MICSOB01234567", parsed.companyData)
        assertEquals("1234567", parsed.serialNumber)
        assertArrayEquals(bytes, parsed.uidBytes)
        assertArrayEquals(bytes, DIN15459_UID_QC(text).uidBytes)
        // A 14-character string also round-trips through the packed form.
        assertEquals("25SQCMICSAA123", DIN15459_UID(DIN15459_UID("25SQCMICSAA123").uidBytes).uidString)
        // one to three characters leave 2, 4 or 6 dummy bits
        for (short in listOf("A", "AB", "ABC")) {
            val packed = HelperFunctions.fromASCII_To6bitASCII(short)
            // The dummy bit count tells the decoder where the last character ends: 1, 2 or 3
            // characters use 6, 12 or 18 bits, padded to 8, 16 or 24.
            assertEquals(short, HelperFunctions.from6bitASCII_ToASCII(packed.array, packed.dummyBitNumber))
        }
    }
}
