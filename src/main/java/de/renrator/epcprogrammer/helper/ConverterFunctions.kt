/*
 * Turns text into bit strings for tag memory, turns bit strings into hex, and adds URI escaping
 * and date helpers, all as stateless statics in the companion.
 * textToVariableLengthAlphanumericBinary picks an encoder from the text's character set. Each
 * encoder returns a 3-bit type prefix, then a length field padded to lengthBitNum bits, then the
 * payload bits: 000 integer, 001 or 010 hex, 011 base64, 100 7-bit and 101 Code40. Every encoder
 * rejects empty text and text longer than maxLength. binaryStringToHex turns any bit string whose
 * length is a multiple of 8 into hex.
 */
package de.renrator.epcprogrammer.helper

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.ln

class ConverterFunctions {
    companion object {
        /**
         * Escapes only % " & / < > ? by percent-encoding, and lets every other character, spaces
         * included, through unchanged. '%' is replaced first so the escapes added later are not
         * escaped again: "a&b" gives "a%26b", but with '%' handled last it would become "a%2526b".
         */
        @JvmStatic
        fun getUriSafeString(toCheck: String): String {
            var toReturn: String = toCheck

            toReturn = toReturn.replace("%", "%25")
            toReturn = toReturn.replace("\"", "%22")
            toReturn = toReturn.replace("&", "%26")
            toReturn = toReturn.replace("/", "%2F")
            toReturn = toReturn.replace("<", "%3C")
            toReturn = toReturn.replace(">", "%3E")
            toReturn = toReturn.replace("?", "%3F")

            return toReturn
        }

        /**
         * URLDecoder undoes every %XX escape, not just the ones getUriSafeString adds, and also
         * turns '+' into a space.
         */
        @JvmStatic
        @Throws(UnsupportedEncodingException::class)
        fun getOriginalTextFromUriSafeString(uriSafeString: String): String {
            return URLDecoder.decode(uriSafeString, "UTF-8")
        }

        /**
         * Turns each 8-bit group into two hex digits; an empty string gives "".
         */
        @JvmStatic
        fun binaryStringToHex(binaryString: String): String {
            if (binaryString.length % 8 != 0) {
                throw IllegalArgumentException()
            }

            val tempStringBuilder = StringBuilder()

            for (index: Int in 0 until binaryString.length step 8) {
                val current8BitPart =
                    binaryString.substring(index, index + 8)
                val uByteInt = current8BitPart.toInt(2) and 0xFF
                // Adding 0x100 always yields three hex digits, so substring(1) keeps a leading
                // zero: "00001010" is 10, then 0x10a, "10a" and finally "0a".
                val hexString = (uByteInt + 0x100).toString(16)
                val single8BitHex =
                    hexString.substring(1)

                tempStringBuilder.append(single8BitHex)
            }

            return tempStringBuilder.toString()
        }

        /**
         * Gives the 4-bit form of a single decimal digit, e.g. 7 becomes "0111"; values outside
         * 0..9 throw.
         */
        @JvmStatic
        fun numberTo4bitBinary(number: Int): String {
            if (number < 0)
                throw IllegalArgumentException()
            if (number > 9)
                throw IllegalArgumentException()

            return (number.toString(2)).padStart(4, '0')
        }

        @JvmStatic
        fun textToVariableLengthAlphanumericBinary(
            text: String,
            lengthBitNum: Int,
            maxLength: Int
        ): String {
            // The checks run in order and the first match wins: digits only, uppercase hex,
            // lowercase hex, Code40, base64, then 7-bit. Mixed-case hex such as "aF" matches
            // neither hex pattern and ends up as base64.
            when {
                Regex("^\\d+\$").matches(text) -> return textToVariableLengthIntegerBinary(
                    text,
                    lengthBitNum,
                    maxLength
                )
                Regex("^[A-F0-9]+\$").matches(text) -> return textToVariableLengthHexBinary(
                    text,
                    lengthBitNum,
                    maxLength
                )
                Regex("^[a-f0-9]+\$").matches(text) -> return textToVariableLengthHexBinary(
                    text,
                    lengthBitNum,
                    maxLength
                )
                // Code40 is used when the text has '.', or has at least 3 characters and is either
                // 14 or longer or a multiple of 3; otherwise it falls through to the base64 check.
                // Code40 has no ',', so text with one is left to the 7-bit encoding.
                Regex("^[A-Z0-9-.]+\$").matches(text) -> {
                    val illegalCharsNotPresent: Boolean =
                        !text.contains(".")

                    // For example "ABCD" (length 4, under 14, not a multiple of 3) makes this
                    // true, so without a '.' it falls through to base64, while "ABCDEF" goes to
                    // Code40.
                    val shortWithTripletRemainder: Boolean =
                        ((text.length < 3) || ((text.length < 14) && (text.length % 3 != 0)))

                    if (!(illegalCharsNotPresent && shortWithTripletRemainder))
                        return textToVariableLengthUrnCode40Binary(text, lengthBitNum, maxLength)
                }
            }

            if (Regex("^[A-Za-z0-9-_]+\$").matches(text))
                return textToVariableLength6bitFileSafeBase64Binary(
                    text,
                    lengthBitNum,
                    maxLength
                )

            // apparently the best fitting encoding for non numeric, non alphanumeric
            return textToVariableLength7bitBinary(text, lengthBitNum, maxLength)
        }

        /**
         * Encodes the whole decimal string as one binary number after prefix "000"; a single digit
         * gets no length field.
         */
        @JvmStatic
        fun textToVariableLengthIntegerBinary(
            text: String,
            lengthBitNum: Int,
            maxLength: Int
        ): String {
            if (text.isEmpty()) {
                throw IllegalArgumentException()
            }
            if (text.length > maxLength) {
                throw IllegalArgumentException()
            }

            var lengthBitsBinary = ""

            if (text.length != 1) {
                lengthBitsBinary = (text.length.toString(2)).padStart(lengthBitNum, '0')
            }

            // 3 bit to decode encoding type
            var textBlockBinary = "000"

            // These are the bits needed for any number with this many digits, ceil(len * log2 10).
            // For "123" that is ceil(9.97) = 10, so 123 (1111011) is padded to 0001111011.
            val maxBitLength: Int =
                ceil(text.length * ln(10.0) / ln(2.0)).toInt()

            textBlockBinary += lengthBitsBinary + (text.toBigInteger().toString(2)).padStart(maxBitLength, '0')

            return textBlockBinary
        }

        /**
         * Each hex digit becomes 4 bits, e.g. "A5" gives 10100101; as with integers, a
         * one-character text gets no length field.
         */
        @JvmStatic
        fun textToVariableLengthHexBinary(
            text: String,
            lengthBitNum: Int,
            maxLength: Int
        ): String {
            if (text.isEmpty())
                throw IllegalArgumentException()
            if (text.length > maxLength)
                throw IllegalArgumentException()

            var lengthBitsBinary = ""
            var textBlockBinary = ""

            if (text.length != 1)
                lengthBitsBinary = (text.length.toString(2)).padStart(lengthBitNum, '0')

            for (index: Int in text.indices) {
                val currentPart: String = text.substring(index, index + 1)
                val currentInt: Int = currentPart.toInt(16)
                val currentBinary: String = currentInt.toString(2)

                textBlockBinary += currentBinary.padStart(4, '0')
            }

            // 3 bit to decode encoding type, lowercase text gets its own prefix
            var prefix: String = "001"
            // Only a lowercase letter switches the prefix to "010"; digits-only text never gets
            // here from the dispatcher, because the digit check comes first.
            if (Regex("[a-z]").containsMatchIn(text))
                prefix = "010"

            textBlockBinary = prefix + lengthBitsBinary + textBlockBinary

            return textBlockBinary
        }

        /**
         * Unlike the integer and hex encoders, this one always writes the length field, even for a
         * single character.
         */
        @JvmStatic
        fun textToVariableLength6bitFileSafeBase64Binary(
            text: String,
            lengthBitNum: Int,
            maxLength: Int
        ): String {
            if (text.isEmpty())
                throw IllegalArgumentException()
            if (text.length > maxLength)
                throw IllegalArgumentException()

            val encodingPrefix = "011"

            val lengthBitsBinary: String = (text.length.toString(2)).padStart(lengthBitNum, '0')
            var textBlockBinary = ""

            var currentText = text

            while (currentText.isNotEmpty()) {
                textBlockBinary += asciiCharTo6bitUriSafeBase64Binary(currentText[0])

                currentText = currentText.substring(1)
            }

            return (encodingPrefix + lengthBitsBinary + textBlockBinary)
        }

        /**
         * Maps to the URL-safe base64 alphabet: A–Z to 0–25, a–z to 26–51, 0–9 to 52–61, '-' to 62
         * and '_' to 63; any other character throws.
         */
        private fun asciiCharTo6bitUriSafeBase64Binary(toEncode: Char): String {
            when (toEncode) {
                in 'A'..'Z' -> {
                    val intInAsciiMin: Int =
                        toEncode.toInt() - 'A'.toInt()

                    // Values stay below 64, so dropping the two leading zeros of the 8-bit form
                    // leaves exactly 6 bits, e.g. 'c' is 28, which is 00011100 and then 011100.
                    return (intInAsciiMin.toString(2)).padStart(8, '0').substring(2)
                }
                in 'a'..'z' -> {
                    val intInAsciiMin: Int =
                        toEncode.toInt() - 'a'.toInt() + 26

                    return (intInAsciiMin.toString(2)).padStart(8, '0').substring(2)
                }
                in '0'..'9' -> {
                    val intInAsciiMin: Int =
                        toEncode.toInt() - '0'.toInt() + 52

                    return (intInAsciiMin.toString(2)).padStart(8, '0').substring(2)
                }
                '-' -> return "111110"
                '_' -> return "111111"
            }

            throw IllegalArgumentException()
        }

        /**
         * Writes each character as its 7-bit code, e.g. 'A' (65) gives 1000001; any code above 127
         * throws, so only ASCII text passes.
         */
        @JvmStatic
        fun textToVariableLength7bitBinary(
            text: String,
            lengthBitNum: Int,
            maxLength: Int
        ): String {
            if (text.isEmpty())
                throw IllegalArgumentException()
            if (text.length > maxLength)
                throw IllegalArgumentException()

            val encodingPrefix = "100"
            val lengthBitsBinary: String = (text.length.toString(2)).padStart(lengthBitNum, '0')
            var textBlockBinary = ""

            for (index in text.indices) {
                val currentCharInt = text[index].toInt()
                if (currentCharInt > 127)
                    throw IllegalArgumentException()
                val currentCharInt7Bit =
                    (currentCharInt.toString(2)).padStart(7, '0')

                textBlockBinary += currentCharInt7Bit
            }

            return encodingPrefix + lengthBitsBinary + textBlockBinary
        }

        @JvmStatic
        fun textToVariableLengthUrnCode40Binary(
            text: String,
            lengthBitNum: Int,
            maxLength: Int
        ): String {
            if (text.isEmpty())
                throw IllegalArgumentException()
            if (text.length > maxLength)
                throw IllegalArgumentException()

            val encodingPrefix = "101"
            var textBlockBinary = ""

            var currentText: String = text

            // Pads with '?' to a whole number of triplets, and '?' maps to 0 in urnIndexValue. The
            // length field then counts the padded length, e.g. "AB-12" becomes "AB-12?" and writes
            // 6.
            while (!(currentText.length % 3 == 0)) {
                currentText += "?"
            }

            val lengthBitsBinary: String =
                (currentText.length.toString(2)).padStart(lengthBitNum, '0')

            while (currentText.isNotEmpty()) {
                // Each triplet packs base 40 into 16 bits, plus 1, e.g. "ABC" gives 1*1600 + 2*40
                // + 3 + 1 = 1684.
                val tripletValue: Int =
                    (urnIndexValue(currentText[0]) * (40 * 40)) + (urnIndexValue(
                        currentText[1]
                    ) * 40) + (urnIndexValue(currentText[2])) + 1
                // Index values run from 0 to 39, so the largest triplet is 39*1600 + 39*40 + 39 +
                // 1 = 64000, which fits in 16 bits.
                val tripletBinary = (tripletValue.toString(2)).padStart(16, '0')

                textBlockBinary += tripletBinary

                currentText = currentText.substring(3)
            }

            return (encodingPrefix + lengthBitsBinary + textBlockBinary)
        }

        /**
         * Code40 index values are 0 for padding and any unlisted character, 1–26 for A–Z, 27 for
         * '-', 28 for '.', 29 for ':' and 30–39 for 0–9.
         */
        private fun urnIndexValue(toEncode: Char): Int {
            when (toEncode) {
                in 'A'..'Z' -> return toEncode.toInt() - 'A'.toInt() + 1
                in '0'..'9' -> return toEncode.toInt() - '0'.toInt() + 30
                '-' -> return 27
                '.' -> return 28
                ':' -> return 29
            }

            return 0
        }

        /**
         * Accepts only the characters '!' to '?' (ASCII 33–63), uppercase letters, '_' and
         * lowercase letters, and throws on anything else, spaces included. Each plain character
         * and each %XX escape becomes the low 7 bits of its code.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun uriStringTo7bitBinary(textString: String): String {
            if (!Regex("^[!-?A-Z_a-z]*\$").matches(textString)) {
                throw Exception("Not permitted chars present!")
            }

            val tempStringBuilder = StringBuilder()

            var index = 0
            while (index < textString.length) {
                // A '%' writes no bits of its own; it reads the next two characters as a hex byte,
                // e.g. "%2F" is 47, which is 00101111 and then 0101111.
                if (textString[index] == '%') {
                    index++
                    val currentBinaryString: String =
                        textString.substring(index, index + 2)
                    val currentBinaryInt = currentBinaryString.toInt(16)
                    val currentDecodedString: String = currentBinaryInt.toString(2)
                    val decodedPadded =
                        currentDecodedString.padStart(8, '0').substring(1)

                    tempStringBuilder.append(decodedPadded)

                    index += 2
                } else {
                    val currentCharInt = textString[index].toInt()
                    val isoTable2Char7Bit =
                        currentCharInt.toString(2).padStart(8, '0')
                            .substring(1)

                    tempStringBuilder.append(isoTable2Char7Bit)

                    index++
                }
            }

            return tempStringBuilder.toString()
        }

        /**
         * Formats as yyyy-MM-dd; SimpleDateFormat uses the JVM default time zone, not the
         * Calendar's own.
         */
        @JvmStatic
        fun calendarToDateString(toConvert: Calendar): String {
            val toConvertDateClass = toConvert.time

            return SimpleDateFormat(
                "yyyy-MM-dd",
                Locale.getDefault()
            ).format(toConvertDateClass)
        }

        /**
         * Parses yyyy-MM-dd into a fresh Calendar; any parse failure is swallowed and the method
         * returns null instead of throwing.
         */
        @JvmStatic
        fun dateStringToCalendar(toConvert: String): Calendar? {
            val calendarToReturn = Calendar.getInstance()

            try {
                val dateToReturn =
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(toConvert)
                calendarToReturn.time = dateToReturn!!

                return calendarToReturn
            } catch (e: Exception) { }

            return null
        }
    }
}
