/*
 * Parses one licensed-device JSON entry, exposing only serialNumber and validUntil. A missing
 * serialNumber, deviceType, added or comment key makes org.json throw from the constructor.
 */
package de.renrator.epcprogrammer.helper

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class LicensedDeviceInfo(jsonEntry: JSONObject) {
    val serialNumber = jsonEntry.getInt("serialNumber")
    private val deviceType = jsonEntry.getString("deviceType")
    private val added = jsonEntry.getString("added")
    val validUntil: Calendar = Calendar.getInstance()
    private val comment = jsonEntry.getString("comment")

    init {
        try {
            val sdf: SimpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val date: Date? = sdf.parse(jsonEntry.getString("validUntil"))
            // validUntil starts at the current time, and a "yyyy-MM-dd" value replaces it with
            // that day at local midnight. A missing or unparsable value goes to the catch instead
            // and moves expiry 100 years ahead.
            validUntil.setTime(date!!)
        } catch (ex: Exception) {
            validUntil.add(Calendar.YEAR,100)
        }
    }
}
