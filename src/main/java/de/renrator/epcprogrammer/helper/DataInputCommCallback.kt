/*
 * Callbacks for cleared data on resume, changed settings, confirmed discards and reader connection
 * changes.
 */
package de.renrator.epcprogrammer.helper

interface DataInputCommCallback {
    fun onClearDataOnResume()
    fun onSettingsChanged(lockOption: Int, accessPwd: String)
    fun onDataDiscardConfirmed()
    fun onReaderConnectionLost()
    fun onNewReaderSelected()
}
