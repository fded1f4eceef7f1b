/*
 * Helpers for GS1 digital link URIs that read the URI path, the numeric key/value pairs in that
 * path, and single query parameters. Each is a stateless companion function exposed to Java as a
 * static method.
 */
package de.renrator.epcprogrammer.helper

import de.renrator.epcprogrammer.exceptions.EncodeEpcException
import java.io.UnsupportedEncodingException
import java.net.URI
import kotlin.jvm.JvmStatic

class UriFunctions {
    companion object {
        @JvmStatic
        fun getLinkPath(uriPath: String): String {
            val uri: URI = URI.create(uriPath)
            return uri.getPath()
        }

        @JvmStatic
        @Throws(EncodeEpcException::class, UnsupportedEncodingException::class)
        fun getGs1PairKeyValues(uriPath: String): Map<String, String> {
            var i = 0
            var path = ""
            if (uriPath.startsWith("https")) path = uriPath.substring(8) else path =
                uriPath.substring(7)

            if (path.startsWith("/")) path = path.substring(1)

            val regKey: Regex = "^\\d{2,4}/".toRegex()
            try {
                // strip leading path elements until the key pattern is found
                while (regKey.find(path) == null) {
                    val slashPos: Int = path.indexOf('/')
                    if (slashPos <= 0) throw Exception("GS1 key search failed")
                    //removes host name if present as first element
                    path = path.substring(slashPos + 1)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                throw EncodeEpcException(
                    uriPath,
                    "Digital link does not contain a valid numeric primary identification key"
                )
            }

            path = path.trimEnd('/')

            //cut off the query part
            val queryPos = path.indexOf('?')
            // This runs after trimEnd, so a slash just before '?' stays and leaves an empty last
            // segment, which the loop ignores.
            if (queryPos > 0) path = path.substring(0, queryPos)

            val qualifierElements = path.split("/")
            val regNumeric: Regex = "\\d{2,4}".toRegex()

            // each matching key is followed by its value, which is skipped afterwards
            val pairs: MutableMap<String, String> = HashMap<String, String>()
            // Continuing the example, "01/123/10/AB" gives 01→123 and 10→AB. "123" is not read as
            // a key because i skips each consumed value. A repeated key keeps its last value, and
            // a final key with no value is dropped.
            while (i < qualifierElements.size) {
                if (regNumeric.matches(qualifierElements[i])) {
                    if (i + 1 < qualifierElements.size) {
                        pairs.put(
                            qualifierElements[i],
                            ConverterFunctions.getOriginalTextFromUriSafeString(qualifierElements[i + 1])
                        )
                        i++
                    }
                }
                i++
            }
            return pairs
        }

        @JvmStatic
        fun findParameterValue(uriPath: String, parameterName: String): String? {
            val uri: URI = URI.create(uriPath)
            // getQuery returns the decoded query, or null, in which case the function returns
            // null.
            val keyValuePairs: List<String> =
                (uri.getQuery() ?: return null).split('&')
            val parameters: MutableList<Pair<String, String>> = mutableListOf()
            for (keyValue in keyValuePairs) {
                // Only the text between the first and second '=' becomes the value, so "a=1=2"
                // gives "1"; a pair with no '=' gets an empty value.
                var keyNvalue = keyValue.split('=')
                parameters.add(
                    Pair(
                        keyNvalue.firstOrNull() ?: "",
                        keyNvalue.drop(1).firstOrNull() ?: ""
                    )
                )
            }
            // If several pairs have the same name, the first one's value is returned.
            return parameters.find { it.first == parameterName }?.second
        }
    }
}
