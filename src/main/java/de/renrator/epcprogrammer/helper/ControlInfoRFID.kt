package de.renrator.epcprogrammer.helper

import org.json.JSONObject

/**
 * RFID control information of one encoding: the tag size (EPC bits) and the 3-bit filter value.
 * A tag size of -1 stands for the "+" scheme that digital links are encoded with.
 */
class ControlInfoRFID(val encoding: String, var tagSize: Int, var filterValue: Int) {
    /**
     * Reads a stored entry {"encodingName","size","filter"}; JSONObject throws if a key is missing.
     */
    constructor(jsonEntry: JSONObject) : this(
        jsonEntry.getString("encodingName"),
        jsonEntry.getInt("size"),
        jsonEntry.getInt("filter")
    )

    /**
     * Scheme name and filter, e.g. "SGTIN-96, Filter: 1" or "GIAI+, Filter: 0".
     */
    override fun toString(): String {
        val scheme = if (tagSize == -1) "+" else "-$tagSize"
        return "$encoding$scheme, Filter: $filterValue"
    }

    companion object {
        /**
         * Control info given in the query of a digital link, e.g. ".../01/09506000134352/21/1?filter=3".
         * The encoding follows the link's primary key (01 SGTIN, 8004 GIAI) and the tag size is
         * the "+" scheme.
         *
         * @return the control info of the link, or null if the link gives no filter value
         * @throws IllegalArgumentException if the filter value is not 0 to 7
         */
        @JvmStatic
        fun initFromDigitalLink(digitalLink: String): ControlInfoRFID? {
            val filterText = UriFunctions.findParameterValue(digitalLink, "filter") ?: return null

            val filter = filterText.toIntOrNull()
            if (filter == null || filter !in 0..7) {
                throw IllegalArgumentException("Filter value must be 0-7")
            }

            val gs1Pairs = UriFunctions.getGs1PairKeyValues(digitalLink)
            val encodingName = if (gs1Pairs.containsKey("01")) {
                "SGTIN"
            } else if (gs1Pairs.containsKey("8004")) {
                "GIAI"
            } else {
                return null
            }

            return ControlInfoRFID(encodingName, -1, filter)
        }
    }
}
