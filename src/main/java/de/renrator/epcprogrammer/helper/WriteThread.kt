package de.renrator.epcprogrammer.helper

import android.util.Log
import de.renrator.epcprogrammer.exceptions.WriteProcessException
import de.renrator.functions.RFIDFunctions_v4
import de.renrator.functions.subfunctions.ISO18000_6_v4
import de.renrator.functions.subfunctions.Reader_v4
import de.renrator.interfaces.CommunicationInterface
import de.renrator.utils.HelperFunctions
import de.renrator.utils.UHF_TagUII

/**
 * This class is used to scan a RFID tag in the listening area, and to write the correct EPC.
 *
 * @param rfidHandler           RFIDFunctions instance used to detect RFID tags
 * @param rfidCallback          instance of RfidEventsCallback implemented to get notified about events
 * @param hexToWrite            HEX string that represent the new EPC value
 * @param lockOption            0: no locking, 1: EPC bank locking, 2: full locking
 * @param hexPassword           optional, HEX password to access the locked RFID tag, used in case the tag is already locked
 */
class WriteThread(rfidHandler: RFIDFunctions_v4?, rfidCallback: RfidEventsCallback?, hexToWrite: String, lockOption: Int, hexPassword: String): Thread() {

    /**
     * Cleared by cancel, which ends both loops in run and the command loop in
     * writeEpcCheckAndLock.
     */
    @Volatile
    private var loop: Boolean
    private val wtRfidHandler: RFIDFunctions_v4?    // instance of RFIDFunctions (initialized with a communication interface)
    private val wtRfidCallback: RfidEventsCallback? // class implementing the RfidEventsCallback

    private val toWrite: String                     // EPC to write
    private val lockIndex: Int                      // locking option
    private val pwdHex: String                      // optional password to access the tag (empty or 00000000 = no password)
    private val maxErrors: Int                      // maximum communication errors
    private var tryCount: Int

    /**
     * Initialize needed params, sets [loop] to true, [maxErrors] to 5 and [tryCount] to 0.
     */
    init {
        loop = true
        wtRfidHandler = rfidHandler
        wtRfidCallback = rfidCallback
        toWrite = hexToWrite
        lockIndex = lockOption
        pwdHex = hexPassword
        // This limits consecutive failed commands within one open session in writeEpcCheckAndLock.
        maxErrors = 5
        tryCount = 0
    }

    /**
     * Method called automatically after [start] call.
     * It waits for the reader trigger, scans for RFID tags in the antenna listening area,
     * and then sets the correct EPC coding.
     * Possible Locking values: 0 = no locking, 1 = locking of the EPC bank, 2 = locking of all banks
     * Furthermore, the method manage the callback calls to send informations about the current status.
     */
    override fun run() {
        if (wtRfidHandler != null) {
            /* ---------- INITIALIZE STUFF -------------- */
            // Get the password if the string is valid
            var pwd: ByteArray? = if (pwdHex.isNotEmpty() && pwdHex.compareTo("00000000") != 0) {
                HelperFunctions.hexStrToBytes(pwdHex)
            } else {
                null
            }
            // Get the EPC to write
            val epc = HelperFunctions.hexStrToBytes(toWrite)
            // Get the new PC
            val sEpcLength = (epc.size / 2).toString(2).padStart(5, '0')
            // The new PC puts the EPC length in 16-bit words into the top 5 bits, followed by 11
            // zero bits. For example, a 12-byte EPC is 6 words, giving "00110" + "00000000000" =
            // 0x3000. Only lengths up to 31 words fit the 5-bit field.
            val pc = HelperFunctions.hexStrToBytes(ConverterFunctions.binaryStringToHex(
                sEpcLength + "00000000000"))

            // The trigger parameter depends on the reader type
            val triggerParameter: Byte = if (wtRfidHandler.getPortName()!!.contains("POCKETwork")) {
                0x02
            } else {
                0x01
            }

            Log.d("DEBUG-WT", "START ${HelperFunctions.bytesToHexStr(pc)} $toWrite")

            /* ------------- WRITE AND LOCKING ----------------- */
            // The trigger has to be read as pressed on several consecutive polls before scanning
            var triggerCount = 5
            while (loop) {
                if (wtRfidHandler.isConnected()) {
                    if (triggerCount > 0) {
                        try {
                            wtRfidCallback?.waitingForScanKey()
                        } catch (ex: Exception) {}
                    }
                    try {
                        if (Reader_v4.getTrigger(wtRfidHandler.getCommunicationHandle(), triggerParameter)) {
                            triggerCount--
                        } else {
                            triggerCount = 5
                        }
                        if (triggerCount > 0) {
                            Thread.sleep(50)
                            continue
                        }

                        try {
                            wtRfidCallback?.scanning()
                        } catch (ex: Exception) {}

                        // A null result skips to the next poll. If the trigger is still held,
                        // another scan follows immediately.
                        val tags = ISO18000_6_v4.readUIIs(wtRfidHandler.getCommunicationHandle()) ?: continue
                        if (tags.size > 0) {
                            try {
                                wtRfidCallback?.tagFoundAndProgramming()
                            } catch (ex: Exception) {}

                            Log.d("DEBUG-WT", "${HelperFunctions.bytesToHexStr(tags[0].pcBytes)} " +
                                    HelperFunctions.bytesToHexStr(tags[0].uiiBytes))
                            var epcMatches = comparePcEpc(tags[0].pcBytes, tags[0].uiiBytes, pc!!, epc!!)
                            var currentPc: ByteArray? = tags[0].pcBytes
                            var currentUii: ByteArray? = tags[0].uiiBytes

                            while (loop && wtRfidHandler.isConnected()) {
                                try {
                                    if (!epcMatches) {
                                        // Write the new coding (and lock, depending on the option)
                                        try {
                                            var written = false
                                            if (lockIndex == 0) {
                                                written = writeEpcCheckAndLock(wtRfidCallback,
                                                    wtRfidHandler.getCommunicationHandle(), currentPc!!, currentUii!!,
                                                    pwd, pc, epc, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                                            } else if (lockIndex == 1) {
                                                written = writeEpcCheckAndLock(wtRfidCallback,
                                                    wtRfidHandler.getCommunicationHandle(), currentPc!!, currentUii!!,
                                                    pwd, pc, epc, 0, 0, 0, 0, 3, 3, 0, 0, 0, 0)
                                            } else if (lockIndex == 2) {
                                                written = writeEpcCheckAndLock(wtRfidCallback,
                                                    wtRfidHandler.getCommunicationHandle(), currentPc!!, currentUii!!,
                                                    pwd, pc, epc, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3)
                                            }
                                            if (written) {
                                                success(lockIndex, wtRfidCallback)
                                            }
                                        } catch (e: WriteProcessException) {
                                            tryCount++
                                            if (e.currentEpc == null) {
                                                break
                                            }
                                            epcMatches = comparePcEpc(e.currentPc, e.currentEpc, pc, epc)
                                            if (!epcMatches) {
                                                currentPc = e.currentPc
                                                if (!loop) {
                                                    break
                                                }
                                                // If the trigger was released, the tag is assumed to
                                                // hold what the exception reported. Otherwise it is
                                                // read again.
                                                if (!Reader_v4.getTrigger(wtRfidHandler.getCommunicationHandle(),
                                                        triggerParameter)) {
                                                    currentUii = e.currentEpc
                                                } else {
                                                    // Read the tag again, it may differ in at most one byte
                                                    try {
                                                        val newTags = ISO18000_6_v4.readUIIs(wtRfidHandler.getCommunicationHandle())
                                                        if (newTags.size <= 0) {
                                                            break
                                                        }
                                                        // A re-read tag differing in more than one byte is
                                                        // treated as a different tag, so the attempt is
                                                        // abandoned.
                                                        if (getNumDifferentBytes(newTags[0].uiiBytes, e.currentEpc) > 1) {
                                                            break
                                                        }
                                                        currentUii = newTags[0].uiiBytes
                                                    } catch (ex: Exception) {
                                                        break
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Coding is already correct, only lock
                                        try {
                                            wtRfidCallback?.tagWrittenAndLocking()
                                        } catch (ex: Exception) {}
                                        // lockIndex 0 needs no lock and counts as done. Values
                                        // outside 0..2 count as a failed lock.
                                        val locked = if (lockIndex == 0) {
                                            true
                                        } else if (lockIndex == 1) {
                                            ISO18000_6_v4.lock_secure(wtRfidHandler.getCommunicationHandle(),
                                                epc, 0, 0, 0, 0, 3, 3, 0, 0, 0, 0, pwd)
                                        } else if (lockIndex == 2) {
                                            ISO18000_6_v4.lock_secure(wtRfidHandler.getCommunicationHandle(),
                                                epc, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, pwd)
                                        } else {
                                            false
                                        }
                                        if (locked) {
                                            Log.d("DEBUG-WT", "LOCKED")
                                            success(lockIndex, wtRfidCallback)
                                        } else {
                                            tryCount++
                                        }
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                    tryCount++
                                }

                                // tryCount is never reset, so the sixth failure ends the process.
                                // This happens on write, lock, or any exception.
                                if (tryCount > 5) {
                                    if (epcMatches) {
                                        cancel()
                                        try {
                                            wtRfidCallback?.processFailedLock()
                                        } catch (ex: Exception) {}
                                    } else {
                                        try {
                                            wtRfidCallback?.processFailedWrite()
                                        } catch (ex: Exception) {}
                                        cancel()
                                    }
                                } else {
                                    Thread.sleep(250)
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                } else {
                    // A lost connection ends the outer loop and reports the process as cancelled.
                    cancel()
                    try {
                        wtRfidCallback?.processCancelled()
                    } catch (ex: Exception) {}
                }
            }

            try {
                // completed is called exactly once when the outer loop ends, whatever the outcome.
                wtRfidCallback?.completed()
            } catch (ex: Exception) {}
        }

        println("WriteThread - END")
    }

    /**
     * Method used to terminate the program loop.
     */
    fun cancel() {
        loop = false
    }

    /*--------------------------------------------------------------------------------------------*/
    /*                                      PRIVATE FUNCTIONS                                     */
    /*--------------------------------------------------------------------------------------------*/

    /**
     * Simple method used to call the right callback method on success, then cancel the program.
     *
     * @param lockIndex selected locking option from user.
     * @param callback RfidEventsCallback instance where the method notifies about success.
     */
    private fun success(lockIndex: Int, callback: RfidEventsCallback?) {
        try {
            if (lockIndex == 0) {
                callback?.tagProgrammed()
            } else {
                callback?.tagProgrammedAndLocked()
            }
        } catch (ex: Exception) {}

        // cancel ends both the inner and outer loops, so success stops all further writes.
        cancel()
    }

    /*--------------------------------------------------------------------------------------------*/
    /*                                    PRIVATE HELPER FUNCTIONS                                */
    /*--------------------------------------------------------------------------------------------*/

    /**
     * Function used to compare PC and EPC mem banks.
     *
     * @param pc1 first PC memory bank
     * @param epc1 first EPC array
     * @param pc2 second PC memory bank
     * @param epc2 second EPC array
     *
     * @return true if is the same PC and EPC banks, otherwise false.
     */
    private fun comparePcEpc(pc1: ByteArray, epc1: ByteArray, pc2: ByteArray, epc2: ByteArray): Boolean {
        // The bits masked out by 0xF9 (0x06 of the first PC byte) are ignored, so a tag that sets
        // them on its own still counts as matching. The length bits and the second PC byte must be
        // equal.
        return (pc1[0].toInt() and 0xF9) == (pc2[0].toInt() and 0xF9)
                && (pc1[1] == pc2[1])
                && HelperFunctions.compareBytes(epc1, epc2)
    }

    /**
     * Function used to calculate the number of different byte between two arrays.
     *
     * @param arg1 first byte array for comparison
     * @param arg2 second byte array for comparison
     *
     * @return number of different bytes, [Int.MAX_VALUE] if the arrays cannot be compared.
     */
    private fun getNumDifferentBytes(arg1: ByteArray?, arg2: ByteArray?): Int {
        // Int.MAX_VALUE for null or different-length arrays makes the caller's "more than 1" test
        // reject them.
        var ret: Int = Int.MAX_VALUE
        if ((arg1 != null) && (arg2 != null) && (arg1.size == arg2.size)) {
            ret = 0
            for (i in arg1.indices) {
                if (arg1[i] != arg2[i]) {
                    ret++
                }
            }
        }
        return ret
    }

    /**
     * Function that checks, writes the new EPC code and then locks the memory banks.
     *
     * @param callback RfidEventsCallback instance where the method notifies about the current status.
     * @param commInterface communication interface used to send the commands.
     * @param currentPc current PC memory bank
     * @param currentEpc current EPC memory bank
     * @param password optional password to access the tag in case it is locked, otherwise null
     * @param newPc new PC memory bank
     * @param newEpc new EPC memory bank
     * @param maskKill mask the kill password
     * @param actionKill action of kill password when not accessible
     * @param maskAccess mask the access password
     * @param actionAccess action of access password when not accessible
     * @param maskEpc mask the EPC memory bank
     * @param actionEpc action of EPC memory bank when not accessible
     * @param maskTid mask the TID memory bank
     * @param actionTid action of TID memory bank when not accessible
     * @param maskUser mask the user memory bank
     * @param actionUser action of user memory bank when not accessible
     *
     * @return true if success, otherwise a WriteProcessException.
     */
    private fun writeEpcCheckAndLock(callback: RfidEventsCallback?, commInterface: CommunicationInterface,
                                     currentPc: ByteArray, currentEpc: ByteArray, password: ByteArray?,
                                     newPc: ByteArray, newEpc: ByteArray, maskKill: Int,
                                     actionKill: Int, maskAccess: Int, actionAccess: Int, maskEpc: Int,
                                     actionEpc: Int, maskTid: Int, actionTid: Int, maskUser: Int,
                                     actionUser: Int): Boolean {
        // Open
        var pos = 0
        var cnt = 0
        var wordAddress = 2
        var ret: ByteArray?
        var cmdPwd = false
        // curEpc starts as the current EPC cut to the new length and is updated as words are
        // written, so a partial write can be reported.
        val curEpc = ArrayList<Byte>()
        var epcChecked = false

        // Prepare EPC check
        for (i in newEpc.indices) {
            if (i < currentEpc.size)
                curEpc.add(currentEpc[i])
        }

        try {
            // Direct open command (0x00 followed by the current EPC)
            ret = ISO18000_6_v4.executeDirectCommand(commInterface, 0x00.toByte(), currentEpc)
        } catch (ex: Exception) {
            ex.printStackTrace()
            ret = null
        }

        // The open response must hold at least two bytes, because they prefix every following
        // command.
        if (ret != null && ret.size >= 2) {
            Log.d("DEBUG-WT", "OPEN")

            var openErrors = 0;

            // All is ok following
            do {
                if (!(loop)) {
                    break
                }
                // The password is presented once per open session, and cmdPwd stops it being sent
                // again on retries.
                if (password != null && !cmdPwd) {
                    // Present password
                    Log.d("DEBUG-WT", "PWD ${HelperFunctions.bytesToHexStr(password)}")
                    try {
                        val pwdRet = ISO18000_6_v4.executeDirectCommand(commInterface, 0xA3.toByte(),
                            byteArrayOf(ret!![0], ret[1], password[0], password[1], password[2], password[3]))
                        if (pwdRet == null) {
                            openErrors++
                            continue
                        }
                        ret = pwdRet
                        cmdPwd = true
                        openErrors = 0;
                    } catch (ex: Exception) {
                        openErrors++
                        continue
                    }
                }

                // A null response from an EPC write or check ends the session here instead of
                // being retried.
                if (ret == null) {
                    break
                }

                if (pos == 0) {
                    // Write new PC code
                    try {
                        // The PC is written first at word address 1, using the same address layout
                        // as the EPC writes. pos marks that this happened, and the thrown
                        // exception relies on it.
                        ret = ISO18000_6_v4.executeDirectCommand(commInterface, 0xA2.toByte(),
                            byteArrayOf(ret[0], ret[1], 0x01, 0x00, 0x00, 0x00, 0x01, newPc[0], newPc[1], 0x01))
                        if (ret == null) {
                            openErrors++
                            continue;
                        }
                        pos = 1
                        Log.d("DEBUG-WT", "WR ${HelperFunctions.bytesToHexStr(newPc)}")
                        openErrors = 0;
                    } catch (ex: Exception) {
                        openErrors++
                        continue;
                    }
                }

                if (cnt < newEpc.size) {
                    // Write EPC
                    try {
                        // EPC words are written from word address 2 upward, two bytes per command,
                        // with the address sent big-endian in four bytes. For example, the third
                        // pair of bytes goes to address 4.
                        ret = ISO18000_6_v4.executeDirectCommand(commInterface, 0xA2.toByte(),
                            byteArrayOf(ret[0], ret[1], 0x01,
                                (wordAddress and 0xFFFFFF.inv() shr 24).toByte(),
                                (wordAddress and 0xFF0000 shr 16).toByte(),
                                (wordAddress and 0xFF00 shr 8).toByte(),
                                (wordAddress and 0xFF).toByte(),
                                newEpc[cnt], newEpc[cnt+1], 0x01)
                        )

                        if (ret != null) {
                            Log.d("DEBUG-WT", "WR ${HelperFunctions.bytesToHexStr(
                                byteArrayOf(newEpc[cnt], newEpc[cnt + 1]))}")
                            if (cnt < curEpc.size) {
                                curEpc[cnt] = newEpc[cnt]
                            }
                            if (cnt + 1 < curEpc.size) {
                                curEpc[cnt + 1] = newEpc[cnt + 1]
                            }
                            wordAddress++
                            cnt += 2

                            openErrors = 0;
                        } else {
                            openErrors++
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        openErrors++
                    }
                } else if (!epcChecked) {
                    // Check EPC data
                    try {
                        // This reads back PC and EPC together as one block of words starting at
                        // address 1. For example, 2 + 12 bytes gives l = 7. The response is sliced
                        // as two prefix bytes, then the PC, then the EPC.
                        val l = (newPc.size + newEpc.size) / 2
                        ret = ISO18000_6_v4.executeDirectCommand(commInterface, 0xA1.toByte(),
                            byteArrayOf(ret[0], ret[1], 0x01, 0x00, 0x00, 0x00, 0x01,
                                (l and 0xFF00 shr 8).toByte(), (l and 0xFF).toByte()))
                    } catch (ex: Exception) {
                        openErrors++
                        continue
                    }
                    if (ret != null) {
                        Log.d("DEBUG-WT", "CH ${HelperFunctions.bytesToHexStr(ret.sliceArray(2 until ret.size))}")
                        if (!comparePcEpc(newPc, newEpc,
                            ret.sliceArray(2..3),
                            ret.sliceArray(4 until ret.size)
                        )) {
                            // A read-back that differs from the intended PC/EPC ends the session
                            // at once, without retrying.
                            break
                        }
                        // Once the check has passed, the next iteration sends the lock.
                        epcChecked = true
                    } else {
                        openErrors++
                    }
                } else {
                    // Write lock
                    try {
                        callback?.tagWrittenAndLocking()
                    } catch (ex: Exception) {}
                    // The lock payload packs ten 2-bit fields (five masks, then five actions) into
                    // 20 bits, and the low nibble of a3 stays zero. lockIndex 1 gives a1=0x0C,
                    // a2=0x03, a3=0x00, while lockIndex 2 gives 0xFF, 0xFF, 0xF0.
                    val a1 = maskKill and 3 shl 6 or (maskAccess and 3 shl 4) or
                            (maskEpc and 3 shl 2) or (maskTid and 3)
                    val a2 = maskUser and 3 shl 6 or (actionKill and 3 shl 4) or
                            (actionAccess and 3 shl 2) or (actionEpc and 3)
                    val a3 = actionTid and 3 shl 6 or (actionUser and 3 shl 4)
                    try {
                        ret = ISO18000_6_v4.executeDirectCommand(commInterface, 0xA4.toByte(),
                            byteArrayOf(ret[0], ret[1], a1.toByte(), a2.toByte(), a3.toByte())
                        )
                        if (ret == null) {
                            openErrors++
                            continue;
                        }
                        Log.d("DEBUG-WT", "LOCK ${HelperFunctions.bytesToHexStr(byteArrayOf(
                            a1.toByte(), a2.toByte(), a3.toByte())
                        )}")

                        // Close
                        try {
                            ISO18000_6_v4.executeDirectCommand(commInterface, 0x01.toByte(), null)
                        } catch (ex: Exception) {}

                        // true is returned only after the lock command answers. With lockIndex 0
                        // all masks are zero, but the lock command is still sent.
                        return true
                    } catch (ex: Exception) {
                        openErrors++
                        continue;
                    }
                }
            } while (openErrors < maxErrors)
        }

        // Close
        try {
            ISO18000_6_v4.executeDirectCommand(commInterface, 0x01.toByte(), null)
        } catch (ex: Exception) {}

        // Check error type
        if (pos == 0) {
            throw WriteProcessException(currentPc, currentEpc)
        }
        if (cnt == newEpc.size) {
            throw WriteProcessException(newPc, curEpc.toByteArray())
        }
        if (newEpc.size > currentEpc.size) {
            throw WriteProcessException(newPc, null)
        }
        throw WriteProcessException(newPc, curEpc.toByteArray())
    }
}
