/*
 * Converts GS1 barcode element strings and GS1 Digital Link URLs into EPC binary encodings for
 * RFID tags, returned as uppercase hex. A plain element string first goes through
 * getPureIdentityUriFromGS1Text, which uses the company prefix list to split a GTIN or GIAI into
 * company and reference parts and builds an urn:epc:id URI. getEpcHexFromPureIdentityUri then
 * packs that URI into header, filter, partition and value bits. Digital Link URLs skip the URI
 * step and are packed directly by getEpcHexFromDigitalLink. The control info list supplies the
 * filter value and tag size for each scheme, and the bit length tables at the end fix how wide
 * each field is.
 */
package de.renrator.epcprogrammer.helper

import de.renrator.epcprogrammer.exceptions.DecodeUriException
import de.renrator.epcprogrammer.exceptions.EncodeEpcException
import de.renrator.epcprogrammer.exceptions.UnknownCompanyException
import java.util.Locale

/**
 * Holds the result of one conversion. All work runs in init at construction, so a created instance
 * always has all three values set. Any decoding or encoding failure escapes from the factory as an
 * exception instead of giving a half-filled object.
 */
class GS1Decoder private constructor(
        gs1ElementString: String,
        gcpPrefixList: ArrayList<GCPPrefix>,
        controlInfoList: ArrayList<ControlInfoRFID>
) {
    /**
     * For text input this is the urn:epc:id pure identity URI; for input starting with http it is
     * the link text itself, unchanged.
     */
    val epcUri: String
    /**
     * Hex form of the padded EPC bit string, uppercased with Locale.ROOT so the result does not
     * depend on the device locale.
     */
    val epcHex: String

    /**
     * Control info used for the encoding: for Digital Links a fresh object or one read from the
     * link, for URIs the entry found in the passed list.
     */
    val controlInfo: ControlInfoRFID

    init {
        // Any input starting with http, including https, takes the Digital Link route; everything
        // else is treated as a GS1 element string.
        if (gs1ElementString.startsWith("http")) {
            epcUri = gs1ElementString

            with(getEpcHexFromDigitalLink(gs1ElementString, controlInfoList)) {
                this@GS1Decoder.epcHex = this.epcHex.toUpperCase(Locale.ROOT)
                controlInfo = this.control
            }
        }
        else {
            // If the text matches neither GIAI nor SGTIN this gets an empty string, and the next
            // call then fails its urn:epc:id: prefix check with EncodeEpcException.
            epcUri = getPureIdentityUriFromGS1Text(gs1ElementString, gcpPrefixList)

            with(getEpcHexFromPureIdentityUri(epcUri, controlInfoList)) {
                this@GS1Decoder.epcHex = this.epcHex.toUpperCase(Locale.ROOT)
                controlInfo = this.control
            }
        }
    }


    companion object {

        /**
         * Sole way to build an instance, since the constructor is private; it just forwards its
         * arguments to the init block.
         */
        @JvmStatic
        fun newInstanceFromGS1Text(
                gs1ElementString: String,
                gcpPrefixList: ArrayList<GCPPrefix>,
                controlInfoList: ArrayList<ControlInfoRFID>
        ): GS1Decoder {
            return GS1Decoder(
                    gs1ElementString,
                    gcpPrefixList,
                    controlInfoList
            )
        }


        /**
         * Finds the company prefix length by longest-prefix match. It tries the first 12
         * characters of the input (fewer if shorter), then 11, and so on down to 1, and returns
         * the length stored in the first list entry whose prefix equals that slice. Example: with
         * an entry of prefix 401 and length 7, input 4012345678901 misses at 12 through 4
         * characters, matches at 3 and returns 7. Returns -1 when nothing matches, including for
         * empty input, where the loop never runs.
         */
        @JvmStatic
        fun getCompanyLength(gcpPrefixList: ArrayList<GCPPrefix>, gs1ElementString: String): Int {
            var maxLength = if (gs1ElementString.length > 12) {
                12
            } else {
                gs1ElementString.length
            }

            while (maxLength > 0) {
                val prefix =
                        gcpPrefixList.firstOrNull { it.prefix.compareTo(gs1ElementString.substring(0, maxLength)) === 0 }

                if (prefix != null) {
                    return prefix.length
                }

                maxLength -= 1
            }
            return -1
        }

        /**
         * Parses a GS1 element string, in bracketed form such as (01)...(21)... or in raw form
         * with GS separators, and builds a GIAI or SGTIN pure identity URI. An AI 90 field, if
         * present, fixes the company prefix length; otherwise the length is looked up in the
         * prefix list. UnknownCompanyException passes through, and other failures become
         * DecodeUriException.
         */
        @JvmStatic
        fun getPureIdentityUriFromGS1Text(gs1ElementString: String, gcpPrefixList: ArrayList<GCPPrefix>): String {
            try {
                val AI90: String = "90"
                val AI01: String = "01"
                val AI21: String = "21"
                val AI8004: String= "8004"
                var lenCompanyPrefix: Int = -1
                var gs1Element: String = gs1ElementString

                // Remove leading characters before the first digit or open-bracket
                do {
                    // A string with no digit and no bracket eventually becomes empty, and indexing
                    // it throws, which ends as DecodeUriException.
                    if (gs1Element[0].isDigit() || gs1Element.startsWith("(")) break

                    gs1Element = gs1Element.substring(1)
                } while (true)

                // Fields are separated by the GS character (0x1D)
                val fields = gs1Element.split(29.toChar())
                // split always yields at least one element, so the first field always becomes the
                // element examined below.
                if (fields.isNotEmpty()) {
                    gs1Element = fields[0]
                    for (field in fields) {
                        if (field.startsWith(AI90) || field.startsWith("(" + AI90 + ")")) {
                            val idxInField = if (field.startsWith("(")) {
                                4
                            } else {
                                2
                            }

                            // The rest of the AI 90 field must be a plain integer; text such as
                            // 7ABC makes toInt throw and the whole call fail.
                            lenCompanyPrefix = field.substring(idxInField).toInt()
                            break
                        }
                    }
                }

                // GIAI
                if (gs1Element.startsWith(AI8004, true) || gs1Element.startsWith("(" + AI8004 + ")", true)) {

                    // Skips the AI itself: six characters for (8004), four for 8004.
                    val idxInField = if (gs1Element.startsWith("(")) {
                        6
                    } else {
                        4
                    }

                    val tmpGs1Element = gs1Element.substring(idxInField)
                    // AI 90 takes priority; the prefix list is searched only when no length was
                    // given.
                    if (lenCompanyPrefix === -1) {
                        lenCompanyPrefix = getCompanyLength(gcpPrefixList, tmpGs1Element)
                    }

                    if (lenCompanyPrefix <= 0) {
                        throw UnknownCompanyException(tmpGs1Element)
                    }

                    // A length longer than the remaining text throws here and ends as
                    // DecodeUriException; the asset reference may come out empty.
                    val companyPrefix = tmpGs1Element.substring(0, lenCompanyPrefix)
                    var assetReference = tmpGs1Element.substring(lenCompanyPrefix)

                    return ConverterFunctions.getUriSafeString("urn:epc:id:giai:$companyPrefix.$assetReference")
                } else {
                    // SGTIN
                    if (gs1Element.startsWith(AI01, true) || gs1Element.startsWith("(" +AI01 + ")", true)) {
                        var gtin = ""
                        var serialNumber = ""
                        // With GS-separated fields, AI 01 and AI 21 may each sit in their own
                        // field; later matches overwrite earlier ones.
                        if (fields.size >= 2) {
                            for (field in fields) {
                                if (field.startsWith(AI01) || field.startsWith("(" +AI01 + ")")) {
                                    val idxInField = if (field.startsWith("(")) {
                                        4
                                    } else {
                                        2
                                    }

                                    gtin = field.substring(idxInField)
                                }
                                if (field.startsWith(AI21) || field.startsWith("(" + AI21 + ")")) {
                                    val idxInField = if (field.startsWith("(")) {
                                        4
                                    } else {
                                        2
                                    }

                                    serialNumber = field.substring(idxInField)
                                }
                            }
                        }

                        if (gtin.isEmpty() || serialNumber.isEmpty()) {
                            // Bracketed AI format
                            val uidFields = gs1Element.split("(")

                            // Splitting on the bracket leaves pieces like 01)04012345678901 and
                            // 21)ABC, and substring(3) drops the AI and the closing bracket; the
                            // empty piece before the first bracket matches nothing.
                            if (uidFields.size >= 2) {
                                for (field in uidFields) {
                                    if (field.startsWith(AI01 + ")")) {
                                        gtin = field.substring(3)
                                    }
                                    if (field.startsWith(AI21 + ")")) {
                                        serialNumber = field.substring(3)
                                    }
                                }
                            } else {
                                // Fast GTIN/ SN Extraction
                                val tmpSn = gs1Element.substring(16)
                                // Assumes a raw string of 01, 14 GTIN digits, 21 and the serial:
                                // characters 2 to 15 are the GTIN and everything from 18 on is the
                                // serial. The slice just above throws for strings shorter than 16
                                // characters.
                                if (tmpSn.startsWith(AI21)) {
                                    gtin = gs1Element.substring(2, 16)
                                    serialNumber = gs1Element.substring(18)
                                }
                            }
                        }

                        if (gtin.isNotEmpty() && serialNumber.isNotEmpty()) {
                            var indicator: String
                            var companyPrefix: String
                            var itemReference: String

                            // GTIN-8 handling: digits 0-2 become the company prefix padded to 8
                            // digits, digits 3-6 get a leading 0 as item reference, and the check
                            // digit is dropped. Example: 12345670 gives company 00000123 and item
                            // 04567.
                            if (gtin.length == 8) {
                                // GTIN-8
                                companyPrefix = gtin.substring(0, 3).padStart(8, '0')
                                itemReference = "0" + gtin.substring(3, 7)
                            } else {
                                // GTIN-14
                                gtin = gtin.padStart(14, '0').substring(0, 13)

                                // The GTIN was just padded to 14 digits with its check digit
                                // dropped; the first of the remaining 13 is the indicator, the
                                // other 12 hold company and item digits.
                                indicator = gtin.substring(0, 1)
                                val tmpGtinCompanyItemRef = gtin.substring(1)

                                if (isNotSupportedGtinCompany(tmpGtinCompanyItemRef)) {
                                    throw DecodeUriException(
                                            gs1Element, "Company not supported for GTIN"
                                    );
                                }

                                if (lenCompanyPrefix == -1) {
                                    lenCompanyPrefix =
                                            getCompanyLength(gcpPrefixList, tmpGtinCompanyItemRef)
                                }

                                if (lenCompanyPrefix <= 0) {
                                    throw UnknownCompanyException(tmpGtinCompanyItemRef)
                                }

                                companyPrefix = tmpGtinCompanyItemRef.substring(0, lenCompanyPrefix)
                                val tmpItemRef = tmpGtinCompanyItemRef.substring(lenCompanyPrefix)

                                // The indicator moves to the front of the item reference. Example:
                                // GTIN 04012345678901 with company length 7 keeps 0401234567890,
                                // giving company 4012345 and item 0 plus 67890, so the URI reads
                                // urn:epc:id:sgtin:4012345.067890 followed by the serial.
                                itemReference = indicator + tmpItemRef
                            }

                            if (companyPrefix.isNotEmpty() && itemReference.isNotEmpty()) {
                                return ConverterFunctions.getUriSafeString(
                                    "urn:epc:id:sgtin:$companyPrefix.$itemReference.$serialNumber")
                            }
                        }
                    }
                }
            } catch (e: UnknownCompanyException) {
                // Rethrown unchanged so callers can tell an unknown company from other parse
                // errors, which the next catch wraps together with the original input.
                throw e
            } catch (e: Exception) {
                throw DecodeUriException(gs1ElementString, e.message.toString())
            }

            // Reached when the element has neither AI 8004 nor AI 01 at its start, or when no GTIN
            // or serial could be extracted.
            return ""
        }

        /**
         * Packs a pure identity URI into an EPC bit string and returns its hex together with the
         * control info used. The scheme name after urn:epc:id: picks the branch. The first list
         * entry whose encoding matches that name case-insensitively supplies the filter value and
         * tag size. Each branch concatenates an 8-bit header, a 3-bit filter, a 3-bit partition
         * and the value fields as binary text, checks the total against the tag size and pads to a
         * multiple of 16 bits. EncodeEpcException passes through; other errors are wrapped in one.
         */
        @JvmStatic
        fun getEpcHexFromPureIdentityUri(uriText: String, controlInfoList: ArrayList<ControlInfoRFID>): EpcEncodeInfo {
            val PREFIX_STRING = "urn:epc:id:"
            if (!uriText.startsWith(PREFIX_STRING)) {
                throw EncodeEpcException(uriText, "URI does not start with expected prefix \"$PREFIX_STRING\"")
            }

            var uriCopy = uriText.substring(PREFIX_STRING.length)
            try {
                val GIAI_PREFIX_STRING = "giai"
                if (uriCopy.startsWith(GIAI_PREFIX_STRING)) {
                    // The extra character skipped is the colon after the scheme name.
                    uriCopy = uriCopy.substring(GIAI_PREFIX_STRING.length + 1)
                    val giaiParts = uriCopy.split(".")
                    if (giaiParts.size != 2) {
                        throw EncodeEpcException(uriText, "Unexpected GIAI format")
                    }

                    val rfid = controlInfoList.firstOrNull { it.encoding.compareTo(GIAI_PREFIX_STRING, true) === 0 }
                    if (rfid === null) {
                        throw EncodeEpcException(uriText, "RFID control info not found !?!?!")
                    }

                    // Only 96 and 202 bit tags are handled for GIAI. Any other tag size leaves
                    // this block with uriCopy already shortened, so the SGTIN test below normally
                    // fails and the final Not implemented exception is thrown.
                    if (rfid.tagSize == 96) {
                        val companyPrefix = giaiParts[0]

                        if (companyPrefix.length > 12) {
                            throw EncodeEpcException(uriText, "Company length exceeded")
                        }

                        val tmpAssetNumber = giaiParts[1]
                        // GIAI-96 stores the asset reference as a binary integer, so only digits
                        // are allowed.
                        if (!tmpAssetNumber.matches(Regex("^\\d+$"))) {
                            throw EncodeEpcException(
                                uriText, "Asset number must be decimal for GIAI-96"
                            )
                        }

                        if (tmpAssetNumber.startsWith("0")) {
                            throw EncodeEpcException(
                                uriText, "Asset Reference field has invalid leading zero"
                            )
                        }

                        val trimmedAssetNumber = tmpAssetNumber.trimStart('0')
                        // Limits the combined digits. A value still too large for its field width
                        // makes the bit string longer than 96 and is caught by the length check
                        // below, while more than 19 asset digits already fail in toLong.
                        if (companyPrefix.length + trimmedAssetNumber.length > 25) {
                            throw EncodeEpcException(uriText, "Company + Asset length exceeded")
                        }

                        // The partition field stores 12 minus the prefix length: a 7-digit prefix
                        // gives 5, written as 101.
                        val companyPrefixPad = 12 - companyPrefix.length;
                        val companyPrefixLong = companyPrefix.toLong()
                        val assetReferenceLong = trimmedAssetNumber.toLong()

                        var hexBin = "00110100"
                        hexBin += rfid.filterValue.toString(2).padStart(3, '0')
                        hexBin += companyPrefixPad.toString(2).padStart(3, '0')
                        // Bit widths come from the tables below. For a 7-digit prefix the company
                        // takes 24 bits and the asset 82 - 24 = 58 bits, so 8 + 3 + 3 + 24 + 58 =
                        // 96. Prefixes shorter than 6 digits make the table throw.
                        hexBin += companyPrefixLong.toString(2)
                                .padStart(getCompanyBitLength("giai-96", companyPrefix.length), '0')
                        hexBin += assetReferenceLong.toString(2)
                                .padStart(getAssetBitLength("giai-96", companyPrefix.length), '0')

                        if (hexBin.length == 96) {
                            return EpcEncodeInfo(ConverterFunctions.binaryStringToHex(hexBin), rfid)
                        }

                        throw EncodeEpcException(uriText, "Exception converting to binary")
                    } else if (rfid.tagSize == 202) {
                        val companyPrefix = giaiParts[0]

                        if (companyPrefix.length > 12) {
                            throw EncodeEpcException(uriText, "Company length exceeded")
                        }
                        val assetReference = giaiParts[1]
                        if (companyPrefix.length + assetReference.length > 30) {
                            throw EncodeEpcException(uriText, "Company + Asset length exceeded")
                        }



                        val companyPrefixPad = 12 - companyPrefix.length
                        val companyPrefixLong = companyPrefix.toLong()

                        var hexBin = "00111000"
                        hexBin += rfid.filterValue.toString(2).padStart(3, '0')
                        hexBin += companyPrefixPad.toString(2).padStart(3, '0')
                        hexBin += companyPrefixLong.toString(2).padStart(getCompanyBitLength("giai-202", companyPrefix.length), '0')
                        // GIAI-202 stores the asset reference as 7-bit characters, padded on the
                        // right with zeros up to 188 minus the company bits; a reference too long
                        // for that width pushes the total past 202 and fails the check.
                        hexBin += ConverterFunctions.uriStringTo7bitBinary(assetReference).padEnd(getAssetBitLength("giai-202", companyPrefix.length), '0')

                        if (hexBin.length == 202) {
                            // The 202 bits are padded to 208, so the hex conversion gets whole
                            // 16-bit words.
                            while (hexBin.length % 16 != 0) {
                                hexBin += "0"
                            }

                            return EpcEncodeInfo(ConverterFunctions.binaryStringToHex(hexBin), rfid)
                        }

                        throw EncodeEpcException(uriText, "Exception converting to binary")
                    }

                    // Other tag sizes fall through to the remaining checks
                }

                val SGTIN_PREFIX_STRING = "sgtin"
                if (uriCopy.startsWith(SGTIN_PREFIX_STRING)) {
                    uriCopy = uriCopy.substring(SGTIN_PREFIX_STRING.length + 1)
                    val SGTINParts = uriCopy.split(".")
                    if (SGTINParts.size != 3) {
                        throw EncodeEpcException(uriText, "Unexpected SGTIN format")
                    }


                    val rfid = controlInfoList.firstOrNull { it.encoding.compareTo(SGTIN_PREFIX_STRING, true) === 0 }
                    if (rfid === null) {
                        throw EncodeEpcException(uriText, "RFID control info not found !?!?!")
                    }

                    // Checked up front, so the header choice below only needs to tell 96 from 198.
                    if ((rfid.tagSize != 96) && (rfid.tagSize != 198)) {
                        throw EncodeEpcException(uriText, "Unsupported TAG size");
                    }

                    val nzCompanyPrefix = SGTINParts[0]
                    if (nzCompanyPrefix.length > 12) {
                        throw EncodeEpcException(uriText, "Company length exceeded")
                    }

                    val tmpItemReference = SGTINParts[1]
                    // Company prefix plus item reference are limited to the 13 digits that hold
                    // the indicator, company and item digits of a GTIN.
                    if (nzCompanyPrefix.length + tmpItemReference.length > 13) {
                        throw EncodeEpcException(uriText, "Company + Item length exceeded")
                    }


                    val companyPrefixPad = 12 - nzCompanyPrefix.length;
                    val companyPrefixLong = nzCompanyPrefix.toLong()
                    val itemReferenceLong = tmpItemReference.toLong()

                    var hexBin = if (rfid.tagSize == 96) {
                        "00110000"
                    } else {
                        "00110110"
                    }
                    hexBin += rfid.filterValue.toString(2).padStart(3, '0')
                    hexBin += companyPrefixPad.toString(2).padStart(3, '0')
                    // The sgtin-96 tables serve both tag sizes; with a 7-digit prefix the company
                    // gets 24 bits and the item 44 - 24 = 20 bits.
                    hexBin += companyPrefixLong.toString(2)
                            .padStart(getCompanyBitLength("sgtin-96", nzCompanyPrefix.length), '0')
                    hexBin += itemReferenceLong.toString(2)
                            .padStart(getAssetBitLength("sgtin-96", nzCompanyPrefix.length), '0')

                    if (rfid.tagSize != 96) {
                        // SGTIN-198 stores the serial as 7-bit characters padded to 140 bits, so 8
                        // + 3 + 3 + 44 + 140 = 198, which is padded to 208 below.
                        hexBin += ConverterFunctions.uriStringTo7bitBinary(SGTINParts[2]).padEnd(140, '0')
                    } else {
                        val tmpSnString = SGTINParts[2]
                        if (!tmpSnString.matches(Regex("^\\d+$"))) {
                            throw EncodeEpcException(
                                    uriText, "Serial number must be decimal for SGTIN-96"
                            )
                        }

                        val serialNumberLong = tmpSnString.toLong()

                        // SGTIN-96 keeps 38 bits for a numeric serial: 8 + 3 + 3 + 44 + 38 = 96. A
                        // serial too large for that width makes the total too long and fails the
                        // check below.
                        hexBin += serialNumberLong.toString(2).padStart(38, '0')
                    }

                    if (hexBin.length == rfid.tagSize) {
                        while (hexBin.length % 16 != 0) {
                            hexBin += "0"
                        }

                        return EpcEncodeInfo(ConverterFunctions.binaryStringToHex(hexBin), rfid)
                    }

                    throw EncodeEpcException(uriText, "Exception converting to binary")
                }

                // Reached for any scheme other than giai and sgtin.
                throw EncodeEpcException(uriText, "Not implemented!?")
            } catch (e: EncodeEpcException) {
                throw e
            } catch (e: Exception) {
                throw EncodeEpcException(uriText, e.message.toString())
            }
        }

        /**
         * Encodes a GS1 Digital Link URL straight into EPC hex without building a pure identity
         * URI. The link is split into AI key value pairs. AI 01 with AI 21 selects the SGTIN
         * branch and AI 8004 the GIAI branch, tested in that order. Each branch writes an 8-bit
         * header, a 0 bit, the 3-bit filter and a value bit stream, rejects results above its
         * limit and pads to a multiple of 16 bits.
         */
        @JvmStatic
        fun getEpcHexFromDigitalLink(digitalLink: String, controlInfoList: ArrayList<ControlInfoRFID>): EpcEncodeInfo {
            if (!digitalLink.startsWith("http")) {
                throw EncodeEpcException(digitalLink, "DigitalLink does not start with expected prefix \"http...\"")
            }

            val gs1Pairs = UriFunctions.getGs1PairKeyValues(digitalLink)
            try {
                if (gs1Pairs.containsKey("01")) {
                    // SGTIN

                    if (!gs1Pairs.containsKey("21")) {
                        throw EncodeEpcException(
                                digitalLink, "Serial not found in digital link"
                        )
                    }

                    // Control info read from the link is preferred; otherwise the list entry is
                    // copied with tag size -1, so the list object itself is not modified.
                    var rfid: ControlInfoRFID? = ControlInfoRFID.initFromDigitalLink(digitalLink)
                    if (rfid == null) {
                        rfid = controlInfoList.firstOrNull { it.encoding.compareTo("sgtin", true) === 0 }?.let { ControlInfoRFID(it.encoding, -1, it.filterValue) }
                    }

                    if (rfid === null) {
                        throw EncodeEpcException(digitalLink, "RFID control info not found !?!?!")
                    }

                    // The link is encoded in the "+" scheme; a list entry is only copied, so the
                    // list keeps its tag size.
                    rfid.tagSize = -1

                    var gtin = gs1Pairs.getValue("01")
                    if (!gtin.matches(Regex("\\d{14}"))) {
                        throw EncodeEpcException(digitalLink, "GTIN value must be 14 digits")
                    }

                    val snValue = gs1Pairs.getValue("21")
                    if (snValue.isEmpty() || snValue.length > 20) {
                        throw EncodeEpcException(digitalLink, "SGTIN serial value must be 1-20 characters")
                    }

                    // Each of the 14 GTIN digits, check digit included, becomes 4 bits, 56 bits in
                    // all.
                    var bitStream = "";
                    while (gtin.isNotEmpty()) {
                        val dg = gtin.substring(0, 1)
                        gtin = gtin.substring(1)

                        bitStream += ConverterFunctions.numberTo4bitBinary(dg.toInt());
                    }

                    bitStream += ConverterFunctions.textToVariableLengthAlphanumericBinary(snValue, 5, 20);

                    var hexBin = "11110111";
                    // Appending the Int 0 to a String adds the single character 0, one extra bit
                    // between header and filter.
                    hexBin += 0;
                    hexBin += rfid.filterValue.toString(2).padStart(3, '0')
                    hexBin += bitStream

                    // 12 bits of header, flag and filter plus 56 GTIN bits leave at most 148 bits
                    // for the serial encoding before this check fails.
                    if (hexBin.length > 216) {
                        throw EncodeEpcException(digitalLink, "Exception converting to binary")
                    }

                    while (hexBin.length % 16 != 0) {
                        hexBin += "0"
                    }

                    return EpcEncodeInfo(ConverterFunctions.binaryStringToHex(hexBin), rfid)

                }

                if (gs1Pairs.containsKey("8004")) {
                    // GIAI
                    var rfid = ControlInfoRFID.initFromDigitalLink(digitalLink)
                    // Unlike the SGTIN branch, the tag size is not reset afterwards, so control
                    // info read from the link keeps its own tag size; a list entry is copied with
                    // -1.
                    if (rfid == null) {
                        rfid = controlInfoList.firstOrNull { it.encoding.compareTo("giai", true) === 0 }?.let { ControlInfoRFID(it.encoding, -1, it.filterValue) }
                    }

                    if (rfid === null) {
                        throw EncodeEpcException(
                                digitalLink, "RFID control info not found !?!?!"
                        )
                    }

                    var assetValue = gs1Pairs.getValue("8004");
                    if (assetValue.isEmpty() || assetValue.length > 30) {
                        throw EncodeEpcException(digitalLink, "GIAI  value must be 1-30 characters")
                    }
                    // Counts how many of the 30 allowed characters are still free; the
                    // alphanumeric encoder gets this count as its limit.
                    var remaining = 30

                    var isNumerical = true

                    var bitStream = "";

                    // Leading digits are encoded with 4 bits each, the rest as alphanumeric
                    while (assetValue.isNotEmpty()) {
                        // Example: 123AB gives three 4-bit digits and remaining falls to 27, then
                        // comes the 1110 marker and the encoding of AB with limit 27. An all-digit
                        // value instead ends with the 1111 marker below.
                        if (Regex("^[0-9]").find(assetValue) != null) {
                            val dg = assetValue.substring(0, 1)
                            assetValue = assetValue.substring(1)

                            bitStream += ConverterFunctions.numberTo4bitBinary(dg.toInt())
                            remaining -= 1
                        } else {
                            isNumerical = false
                            bitStream += "1110"
                            bitStream += ConverterFunctions.textToVariableLengthAlphanumericBinary(assetValue, 5, remaining)
                            assetValue = ""
                        }

                    }

                    if (isNumerical) {
                        bitStream += "1111"
                    }

                    var hexBin = "11111010"
                    hexBin += 0;
                    hexBin += rfid.filterValue.toString(2).padStart(3, '0')
                    hexBin += bitStream

                    // The 12 leading bits leave at most 210 bits for the asset stream; 222 bits
                    // would pad to 224.
                    if (hexBin.length > 222) {
                        throw EncodeEpcException(digitalLink, "Exception converting to binary")
                    }

                    while (hexBin.length % 16 != 0) {
                        hexBin += "0"
                    }

                    return EpcEncodeInfo(ConverterFunctions.binaryStringToHex(hexBin), rfid)
                }

                throw EncodeEpcException(digitalLink, "Not implemented!?")
            } catch (e: EncodeEpcException) {
                throw e
            } catch (e: Exception) {
                throw EncodeEpcException(digitalLink, e.message.toString())
            }
        }

        /**
         * Maps the number of company prefix digits, 6 to 12, to the width of the company field.
         * Other digit counts throw IllegalArgumentException, and other encoding names throw a
         * plain Exception. All four names share the same table.
         */
        @JvmStatic
        private fun getCompanyBitLength(encodingName: String, numCompanyDigits: Int): Int {
            if ((encodingName.compareTo("giai-96", true) === 0) ||
                (encodingName.compareTo("giai-202", true) === 0) ||
                (encodingName.compareTo("sgtin-96", true) === 0) ||
                (encodingName.compareTo("sgtin-198", true) === 0) ) {
                return when (numCompanyDigits) {
                    6 -> 20; 7 -> 24; 8 -> 27; 9 -> 30
                    10 -> 34; 11 -> 37; 12 -> 40; else -> throw IllegalArgumentException()
                }
            }

            throw Exception("Not implemented");
        }


        /**
         * Gives the width left for the second value field as a fixed total minus the company
         * width: 82 for giai-96, 188 for giai-202 and 44 for sgtin-96. Example: 12 company digits
         * take 40 bits, leaving 42 for a GIAI-96 asset and 4 for an SGTIN-96 item. Other names,
         * sgtin-198 included, throw.
         */
        private fun getAssetBitLength(encodingName: String, numCompanyDigits: Int): Int {
            if (encodingName.compareTo("giai-96", true) === 0) {
                return 82 - getCompanyBitLength(encodingName, numCompanyDigits)
            } else if (encodingName.compareTo("giai-202", true) === 0) {
                return 188 - getCompanyBitLength(encodingName, numCompanyDigits)
            } else if (encodingName.compareTo("sgtin-96", true) === 0) {
                return 44 - getCompanyBitLength(encodingName, numCompanyDigits)
            }

            throw Exception("Not implemented");
        }


        /**
         * Takes the 12 company and item digits after the indicator. It returns true when they
         * start with one of the listed ranges, which makes the caller reject the GTIN before any
         * prefix lookup.
         */
        private fun isNotSupportedGtinCompany(gtinCompany: String): Boolean {
            val companyPrefix_AICode = gtinCompany.substring(0, 2)
            // Prefixes 02 and 04 are not supported
            if ((companyPrefix_AICode == "02") || (companyPrefix_AICode == "04")) {
                return true
            }

            // Prefix 99 is not supported
            if (companyPrefix_AICode == "99") {
                return true
            }

            // Prefix 977 is not supported
            if (gtinCompany.startsWith("977")) {
                return true
            }

            // Prefixes 20-29 are not supported
            if (Regex("^2[0-9]").find(gtinCompany) != null) {
                return true
            }

            // Prefixes 980-984 are not supported
            if (Regex("^98[0-4]").find(gtinCompany) != null) {
                return true
            }

            // Prefixes 0001-0007 are not supported
            if (Regex("^000[1-7]").find(gtinCompany) != null) {
                return true
            }

            // Every other start is accepted.
            return false
        }

    }
}
