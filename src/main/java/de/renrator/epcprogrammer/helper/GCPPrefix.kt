package de.renrator.epcprogrammer.helper

import org.json.JSONObject

//needed for JSON representation and readout of gcp prefixes
class GCPPrefix(jsonEntry: JSONObject) {
    /**
     * Builds the same JSON shape as a stored entry, with gcpLength taken from the prefix text
     * length.
     */
    constructor(compPrefixText: String): this(
        JSONObject().put("prefix", compPrefixText).put("gcpLength", compPrefixText.length)
    )

    /**
     * Both keys must exist; JSONObject throws otherwise.
     */
    internal val prefix = jsonEntry.getString("prefix")
    internal val length = jsonEntry.getInt("gcpLength")
}
