/*
 * Checks how GS1Decoder turns scanned GS1 element strings and digital links into an EPC URI, an
 * EPC hex and the scheme it chose, and which reason text each failure carries. Every case runs
 * through decode, which passes the two fixed company prefixes and a size and filter list built by
 * controls. reason runs a block and returns the reasonText of the DecodeUriException or
 * EncodeEpcException it throws. In these tests the list's size picks between the -96 scheme and
 * the longer alphanumeric one for element strings, while digital links come out as the + schemes.
 */
package de.renrator.epcprogrammer

import de.renrator.epcprogrammer.exceptions.DecodeUriException
import de.renrator.epcprogrammer.exceptions.EncodeEpcException
import de.renrator.epcprogrammer.exceptions.UnknownCompanyException
import de.renrator.epcprogrammer.helper.ControlInfoRFID
import de.renrator.epcprogrammer.helper.GCPPrefix
import de.renrator.epcprogrammer.helper.GS1Decoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.fail
import org.junit.Test

/** GS1Decoder's rules; the hex is worked out bit by bit from the scheme layouts (the -96 ones are the standard's examples). */
class GS1DecoderTest {

    /**
     * These are the only company prefixes the decoder is given here. A GTIN or GIAI whose company
     * starts with none of them ends in UnknownCompanyException, unless AI 90 gives the split, as
     * in companyPrefixesRejectedUnknownOrGivenByAi90.
     */
    private val gcpPrefixes = arrayListOf(GCPPrefix("0614141"), GCPPrefix("9506000"))

    /**
     * The defaults give GIAI and SGTIN 96 bits and filter 0. A size of 202 for GIAI or 198 for
     * SGTIN selects the longer scheme, as the traced layouts below show.
     */
    private fun controls(giaiSize: Int = 96, giaiFilter: Int = 0, sgtinSize: Int = 96, sgtinFilter: Int = 0) =
        arrayListOf(ControlInfoRFID("GIAI", giaiSize, giaiFilter), ControlInfoRFID("SGTIN", sgtinSize, sgtinFilter))

    private fun decode(text: String, controlInfoList: ArrayList<ControlInfoRFID> = controls()) =
        GS1Decoder.newInstanceFromGS1Text(text, gcpPrefixes, controlInfoList)

    /**
     * reason catches only these two exception types, so any other exception escapes and fails the
     * test with its own trace.
     */
    private fun reason(block: () -> Unit): String {
        try {
            block()
        } catch (e: DecodeUriException) {
            return e.reasonText
        } catch (e: EncodeEpcException) {
            return e.reasonText
        }
        // fail is reached only when the block returned normally. The return after it exists only
        // so the function has a String result.
        fail("no error")
        return ""
    }

    @Test
    fun giaiAndSgtinBitLayouts() {
        // The GIAI filter of 3 set in controls shows up both in the hex and in the controlInfo
        // text checked two lines below.
        val giai96 = decode("(8004)06141415678", controls(giaiFilter = 3))
        assertEquals("urn:epc:id:giai:0614141.5678", giai96.epcUri)
        assertEquals("3474257BF40000000000162E", giai96.epcHex)
        assertEquals("GIAI-96, Filter: 3", giai96.controlInfo.toString())
        // 00111000 001 101, company in 24 bits, "AB-12" 7 bits a character zero-filled to 202 bits, padded to 208
        assertEquals("3834257BF60C25AC59" + "0".repeat(34), decode("80040614141AB-12", controls(202, 1)).epcHex)

        // brackets, GS separators (one leading) and plain fixed-length fields
        for (text in listOf("(01)80614141123458(21)6789", "\u001D0180614141123458\u001D216789", "0180614141123458216789")) {
            // Each spelling must give the same URI and hex. The parser must therefore cut AI 01 at
            // its fixed 14 digits when there is no bracket or separator, and take the rest as the
            // serial.
            val sgtin96 = decode(text, controls(sgtinFilter = 3))
            assertEquals("urn:epc:id:sgtin:0614141.812345.6789", sgtin96.epcUri)
            assertEquals("3074257BF7194E4000001A85", sgtin96.epcHex)
        }
        // 00110110 000 101, company 24 + item 20 bits, "6789AB" 7 bits a character zero-filled to 198 bits, padded to 208
        assertEquals("3614257BF7194E5B3770E60C2" + "0".repeat(27), decode("(01)80614141123458(21)6789AB", controls(sgtinSize = 198)).epcHex)
        // GTIN-8: company 00000 and the GS1-8 prefix, item 0 and the next four digits, no check digit
        assertEquals("urn:epc:id:sgtin:00000950.01234.1", decode("(01)95012346(21)1").epcUri)
    }

    @Test
    fun digitalLinksUsePlusSchemesAndLeaveTheListEntriesAlone() {
        val controlInfoList = controls(sgtinFilter = 3)
        val link = "https://id.gs1.org/01/09506000134352/21/12345"
        // A digital link is kept verbatim as the epcUri; it is not rewritten into a urn:epc:id
        // form.
        val sgtinPlus = decode(link, controlInfoList)
        assertEquals(link, sgtinPlus.epcUri)
        // 11110111 0 011, 14 GTIN digits of 4 bits, serial 000 00101 + 12345 in 17 bits, padded to 96
        assertEquals("F730950600013435205181C8", sgtinPlus.epcHex)
        // The + scheme still takes its filter from the SGTIN entry of the list, here 3.
        assertEquals("SGTIN+, Filter: 3", sgtinPlus.controlInfo.toString())

        // leading path elements are skipped; 11111010 0 000, digits of 4 bits, 1110, "AB" as upper case hex 001 00010 1010 1011
        val giaiPlus = decode("https://example.com/asset/8004/0614141AB", controlInfoList)
        assertEquals("FA00614141E22AB0", giaiPlus.epcHex)
        // controls(sgtinFilter = 3) leaves the GIAI entry at filter 0, and that entry is the one
        // GIAI+ uses.
        assertEquals("GIAI+, Filter: 0", giaiPlus.controlInfo.toString())
        // the link's own filter wins; an all-digit value ends with 1111
        val giaiFilter5 = decode("https://id.gs1.org/8004/12345?filter=5", controlInfoList)
        assertEquals("FA512345F000", giaiFilter5.epcHex)
        assertEquals("GIAI+, Filter: 5", giaiFilter5.controlInfo.toString())
        // The filter query value is range-checked: 8 is refused with a reason rather than being
        // truncated to 3 bits.
        assertEquals("Filter value must be 0-7", reason { decode("https://id.gs1.org/8004/12345?filter=8", controlInfoList) })

        // After the + decodes above, the same list still yields SGTIN-96 and GIAI-96. Decoding a
        // link therefore leaves the list's entries unchanged.
        assertEquals("3074257BF7194E4000001A85", decode("(01)80614141123458(21)6789", controlInfoList).epcHex)
        assertEquals("GIAI-96, Filter: 0", decode("(8004)06141415678", controlInfoList).controlInfo.toString())
    }

    @Test
    fun digitalLinkSerialsTakeTheirEncodings() {
        val link = "https://id.gs1.org/01/09506000134352/21/"
        // 11110111 0 000 and the 14 GTIN digits, then the serial:
        // URN Code 40 101 00110, "XYZ" 24*1600 + 25*40 + 26 + 1, "123" 31*1600 + 32*40 + 33 + 1
        assertEquals("F7009506000134352A69A03C6E20", decode(link + "XYZ123").epcHex)
        // file-safe base 64 011 00011, x y z as 49 50 51
        assertEquals("F700950600013435263C72CC", decode(link + "xyz").epcHex)
        // integer 000 01011, 12345678901 in 37 bits
        assertEquals("F70095060001343520B16FEE0E1A8000", decode(link + "12345678901").epcHex)
        // 7-bit 100 00011, "A,B" (',' has no Code 40 value)
        assertEquals("F70095060001343528382B210000", decode(link + "A,B").epcHex)
        // "ä" has no 7-bit code
        assertThrows(EncodeEpcException::class.java) { decode(link + "%C3%A4") }
    }

    @Test
    fun companyPrefixesRejectedUnknownOrGivenByAi90() {
        // Each 12-digit company-and-item string is wrapped as "0" + digits + "0" to make a
        // 14-digit GTIN, and every one must give the same reason. companyAndItem is passed as the
        // assertion message, so a failing case names itself.
        for (companyAndItem in listOf("021234567890", "041234567890", "991234567890", "977123456789", "251234567890", "982123456789", "000512345678")) {
            assertEquals(companyAndItem, "Company not supported for GTIN", reason { decode("(01)0${companyAndItem}0(21)1") })
        }
        // With no matching prefix, the exception's textWithCompany holds the digits after the AI,
        // unsplit.
        assertEquals("1234567890", assertThrows(UnknownCompanyException::class.java) { decode("(8004)1234567890") }.textWithCompany)

        // AI 90 with value 7 splits 1234567890 into company 1234567 and asset 890, as the URI
        // shows, even though no stored prefix matches.
        val withAi90 = decode("(8004)1234567890\u001D(90)7")
        assertEquals("urn:epc:id:giai:1234567.890", withAi90.epcUri)
        assertEquals("34144B5A1C0000000000037A", withAi90.epcHex)
    }

    @Test
    fun leadingZeroAndLengthErrors() {
        assertEquals("Asset Reference field has invalid leading zero", reason { decode("(8004)06141410123") })
        assertEquals("Asset number must be decimal for GIAI-96", reason { decode("(8004)0614141A1") })
        // The 7-digit prefix plus 19 asset digits makes 26 digits in all, which is refused for
        // GIAI-96.
        assertEquals("Company + Asset length exceeded", reason { decode("(8004)0614141" + "1".repeat(19)) })
        // With size 202 the alphanumeric scheme is used, and 7 + 24 = 31 characters is still
        // refused.
        assertEquals("Company + Asset length exceeded", reason { decode("(8004)0614141" + "A".repeat(24), controls(202)) })
        // This call enters at the pure-identity URI and skips element-string parsing. Company
        // 0614141 plus item 1234567 makes 14 digits, which is refused.
        assertEquals("Company + Item length exceeded",
            reason { GS1Decoder.getEpcHexFromPureIdentityUri("urn:epc:id:sgtin:0614141.1234567.1", controls()) })
        assertEquals("Serial number must be decimal for SGTIN-96", reason { decode("(01)80614141123458(21)A1") })
        // 274877906944 is 2^38, the first value that no longer fits the 38-bit serial of SGTIN-96.
        // The failure surfaces from the binary conversion, not from a length check.
        assertEquals("Exception converting to binary", reason { decode("(01)80614141123458(21)274877906944") })
        // AI 10 alone produces no EPC URI, so the URI stage fails on its prefix check.
        assertEquals("URI does not start with expected prefix \"urn:epc:id:\"", reason { decode("(10)ABC") })

        // The GTIN in this link has only 13 digits.
        assertEquals("GTIN value must be 14 digits", reason { decode("https://id.gs1.org/01/0950600013435/21/1") })
        assertEquals("Serial not found in digital link", reason { decode("https://id.gs1.org/01/09506000134352") })
        assertEquals("SGTIN serial value must be 1-20 characters", reason { decode("https://id.gs1.org/01/09506000134352/21/" + "1".repeat(21)) })
        assertEquals("GIAI  value must be 1-30 characters", reason { decode("https://id.gs1.org/8004/" + "1".repeat(31)) })
    }
}
