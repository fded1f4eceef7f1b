package de.renrator.epcprogrammer.helper

import de.renrator.utils.ReaderIDInfo

/**
 * Events of the [ConnectThread]; all of them are called from the connect thread. The EPC data
 * and write options the thread was started with are handed back, so the caller can go on with
 * them.
 */
interface ConnectThreadCallback {
    fun readerInfoFound(readerInfo: ReaderIDInfo, epcUriText: String, epcHexText: String,
                        lockOption: Int, pwdHexText: String, clearAfterWrite: Boolean)

    fun connectFailed(epcUriText: String, epcHexText: String, lockOption: Int, pwdHexText: String, clearAfterWrite: Boolean)

    fun updateRestartWhenClosing(value: Boolean)

    /**
     * @return true if the reader may be used after all, false to end the connect thread
     */
    fun handleNotSupportedFound(readerInfo: ReaderIDInfo): Boolean

    fun connectionLost()
}
