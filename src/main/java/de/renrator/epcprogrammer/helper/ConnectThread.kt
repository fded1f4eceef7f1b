package de.renrator.epcprogrammer.helper

import de.renrator.functions.RFIDFunctions_v4
import de.renrator.utils.ReaderIDInfo

/**
 * This class waits for the connection to the RFID reader, identifies the reader and then watches
 * the connection until it is lost or the thread is cancelled.
 *
 * @param rfidHandler           RFIDFunctions instance whose initialize() has been called (connecting may still be under way)
 * @param supportedReaderList   reader IDs that may be used without asking the callback
 * @param callback              instance of ConnectThreadCallback implemented to get notified about events
 * @param epcUri                EPC URI to write, handed back with the callbacks
 * @param epcHex                HEX string of the EPC to write, handed back with the callbacks
 * @param lockOption            0: no locking, 1: EPC bank locking, 2: full locking, handed back with the callbacks
 * @param pwdHex                HEX access password, handed back with the callbacks
 * @param clearAfterWrite       clear-after-written flag, handed back with the callbacks
 */
class ConnectThread(rfidHandler: RFIDFunctions_v4?, supportedReaderList: ArrayList<Int>, callback: ConnectThreadCallback,
                    epcUri: String, epcHex: String, lockOption: Int, pwdHex: String, clearAfterWrite: Boolean): Thread() {

    /**
     * Cleared by cancel; no callback is called afterwards.
     */
    @Volatile private var loop: Boolean
    @Volatile private var writeRunning: Boolean     // a WriteThread uses the reader, the connection is not watched
    @Volatile private var cameraStarted: Boolean    // a camera scan runs, the connection is not watched

    private val ctRfidHandler: RFIDFunctions_v4?
    private val ctSupportedReaderList: ArrayList<Int>
    private val ctCallback: ConnectThreadCallback

    private val epcUriText: String
    private val epcHexText: String
    private val lockIndex: Int
    private val pwdHexText: String
    private val clearAfter: Boolean

    /**
     * Identifier information of the connected reader; null until a usable reader has been found,
     * and again once the connection is lost.
     */
    @Volatile var readerInfo: ReaderIDInfo? = null
        private set

    init {
        loop = true
        writeRunning = false
        cameraStarted = false
        ctRfidHandler = rfidHandler
        ctSupportedReaderList = supportedReaderList
        ctCallback = callback
        epcUriText = epcUri
        epcHexText = epcHex
        lockIndex = lockOption
        pwdHexText = pwdHex
        clearAfter = clearAfterWrite
    }

    /**
     * Method called automatically after [start] call.
     * It waits until connecting ends, reads the reader's ID (up to 10 tries, 500 ms apart) and
     * reports the reader found, or the connection failed. A reader not in the supported list is
     * handed to the callback first. Afterwards the connection is checked every second while
     * neither a write nor a camera scan runs.
     */
    override fun run() {
        if (ctRfidHandler == null) {
            failed()
            return
        }

        /* ------------- WAIT FOR CONNECTION ----------------- */
        do {
            pause(200)
        } while (loop && ctRfidHandler.isConnecting())

        if (!loop) {
            return
        }
        if (!ctRfidHandler.isConnected()) {
            failed()
            return
        }

        /* ------------- IDENTIFY READER ----------------- */
        var foundInfo: ReaderIDInfo? = null
        var counter = 0
        while (loop && ctRfidHandler.isConnected() && foundInfo == null && ++counter <= 10) {
            foundInfo = ctRfidHandler.readReaderID()
            if (foundInfo == null) {
                pause(500)
            }
        }

        if (!loop) {
            return
        }
        if (foundInfo == null) {
            failed()
            return
        }

        if (!ctSupportedReaderList.contains(foundInfo.readerID)) {
            val usable = try {
                ctCallback.handleNotSupportedFound(foundInfo)
            } catch (ex: Exception) {
                false
            }
            if (!usable) {
                // Not left connected, so the next request connects and checks the reader again
                if (loop) {
                    ctRfidHandler.terminate()
                }
                return
            }
        }

        if (!loop) {
            return
        }
        readerInfo = foundInfo
        try {
            ctCallback.updateRestartWhenClosing(true)
            ctCallback.readerInfoFound(foundInfo, epcUriText, epcHexText, lockIndex, pwdHexText, clearAfter)
        } catch (ex: Exception) {}

        /* ------------- WATCH CONNECTION ----------------- */
        while (loop) {
            pause(1000)
            if (!loop || writeRunning || cameraStarted) {
                continue
            }

            // The connection drop shows only on traffic, so the reader is asked for its ID
            ctRfidHandler.readReaderID()

            if (loop && !writeRunning && !ctRfidHandler.isConnected()) {
                readerInfo = null
                try {
                    ctCallback.updateRestartWhenClosing(false)
                    ctCallback.connectionLost()
                } catch (ex: Exception) {}
                loop = false
            }
        }

        println("ConnectThread - END")
    }

    /**
     * A write on the reader starts (true) or has ended (false).
     */
    fun updateWriteRunning(value: Boolean) {
        writeRunning = value
    }

    /**
     * A camera scan starts (true) or has ended (false).
     */
    fun updateCameraStarted(value: Boolean) {
        cameraStarted = value
    }

    /**
     * Method used to terminate the program loop; no callback is called after it.
     */
    fun cancel() {
        loop = false
    }

    /*--------------------------------------------------------------------------------------------*/
    /*                                    PRIVATE HELPER FUNCTIONS                                */
    /*--------------------------------------------------------------------------------------------*/

    /**
     * Closes the connection attempt and reports it as failed. Once cancelled it does nothing, as
     * the handler may already serve a newer connect thread.
     */
    private fun failed() {
        if (!loop) {
            return
        }
        try {
            ctRfidHandler?.terminate()
        } catch (ex: Exception) {}

        try {
            ctCallback.updateRestartWhenClosing(false)
            ctCallback.connectFailed(epcUriText, epcHexText, lockIndex, pwdHexText, clearAfter)
        } catch (ex: Exception) {}
    }

    private fun pause(millis: Long) {
        try {
            sleep(millis)
        } catch (ex: InterruptedException) {}
    }
}
