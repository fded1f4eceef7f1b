package de.renrator.epcprogrammer.helper

/**
 * Callbacks that report the stages of scanning for a tag and writing and locking it, plus
 * cancellation, write or lock failure, and completion.
 */
interface RfidEventsCallback {
    fun scanning()
    fun waitingForScanKey()
    fun processCancelled()

    fun tagFoundAndProgramming()

    fun tagWrittenAndLocking()
    fun tagProgrammed()
    fun tagProgrammedAndLocked()

    fun processFailedWrite()
    fun processFailedLock()

    fun completed()
}
