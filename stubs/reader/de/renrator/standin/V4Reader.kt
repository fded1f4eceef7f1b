/*
 * Stand-in for a v4 UHF reader device (used by the tests, not shipped): answers the v4 frames the library sends
 * (02 SEQ LEN_H LEN_L CMD data.. CRC_L CRC_H, CRC-16/MCRF4XX) from the state it keeps: its ID, hardware and
 * firmware bytes, a trigger button, its own temperature, and the UHF tags in its field (PC, EPC, TID, user
 * memory, access password, lock bits, antenna, RSSI, a temperature sensor), which its word and ISO18000-6C direct
 * commands change as a real tag would. Command bytes come from CMDList_v4/StdParams_v4.
 * A reader with a 3000 service part also takes 3000 frames (01 ...) and hands them to it: its EEPROM (cell 30 bit 0:
 * a script runs) and its program flash serve the firmware update.
 */
package de.renrator.standin

import de.renrator.protocoldefinitions.CMDList_v4.*
import de.renrator.protocoldefinitions.StdParams_v4.GET
import de.renrator.protocoldefinitions.StdParams_v4.SET
import java.util.concurrent.CopyOnWriteArrayList

class V4Reader(bluetoothName: String = "PENsolid 0", val readerId: Int = 0x011234, val service: Reader3000? = null) : VirtualReader(bluetoothName) {

    /** A UHF tag: memory banks 0 reserved (kill, access password), 1 EPC (CRC, PC, EPC words), 2 TID, 3 user; the
     *  antenna that sees it, its RSSI (dBm) and its temperature sensor (type as readTemperature names it, raw value). */
    class Tag(pc: Int, epc: ByteArray, accessPassword: ByteArray = ByteArray(4), tid: ByteArray = ByteArray(0), user: ByteArray = ByteArray(0),
              val antenna: Int = 1, val rssi: Int = -60, var sensor: Pair<Int, Int>? = null) {
        val banks = arrayOf(ByteArray(4) + accessPassword,
            ByteArray(4 + 62).also { it[2] = (pc shr 8).toByte(); it[3] = pc.toByte(); epc.copyInto(it, 4) }, tid, user)
        /** Lock state of kill password, access password, EPC, TID, user: bit 1 password (secured state), bit 0 permanent. */
        val lockBits = IntArray(5)
        val pc get() = banks[1].copyOfRange(2, 4)
        val epc get() = banks[1].copyOfRange(4, 4 + 2 * ((banks[1][2].toInt() and 0xF8) shr 3))
    }

    enum class LineFault { BAD_CRC, WRONG_SEQUENCE }

    val tags = CopyOnWriteArrayList<Tag>()
    /** Hardware version (major, minor) in the reader information. */
    @Volatile var hardware = byteArrayOf(1, 2)
    @Volatile var triggerPressed = false
    /** The data that SPC triggers handed to the reader's script, in order. */
    val spcTriggers = CopyOnWriteArrayList<ByteArray>()
    @Volatile var softResets = 0
    /** The reader's own temperature in °C (Service_v4). */
    @Volatile var temperature = 23.5
    /** Spoils the next answer on the line once. */
    @Volatile var nextAnswerFault: LineFault? = null
    /** Sees each request before it is answered (e.g. to take a tag out of the field mid-command). */
    @Volatile var beforeAnswer: ((ByteArray) -> Unit)? = null

    private class Answer(val result: Int, val data: ByteArray = ByteArray(0))

    /** The commands by their leading bytes: command, sub-command, access; each gets the bytes that follow. */
    private val commands: List<Pair<ByteArray, (ByteArray) -> Answer>> = listOf(
        key(Reader_CMD, Reader_GetReaderInformation, GET) to { _ ->
            Answer(OK, byteArrayOf(readerId.toByte(), (readerId shr 8).toByte(), (readerId shr 16).toByte()) + hardware + byteArrayOf(3, 4, 0x80.toByte())) },
        key(Reader_CMD, Reader_GetHardwareInformation, GET) to { _ ->
            Answer(OK, byteArrayOf(0x15, 0xA2.toByte(), 1, 2, 3, 4, 5, 4, 1, 5, 0, 0x84.toByte(), 1, 1, 0x10)) },
        key(Reader_CMD, Reader_SoftReset, SET) to { _ -> softResets++; closeSession(); Answer(OK) },
        key(Reader_CMD, Reader_ReadEEPROM, GET) to { d -> Answer(OK, byteArrayOf(service!!.eeprom[word(d, 1, 2)])) },
        key(Reader_CMD, Reader_StopScript, SET) to { _ -> service!!.eeprom[30] = (service.eeprom[30].toInt() and 0xFE).toByte(); Answer(OK) },
        key(Reader_CMD, Reader_GetTrigger, GET) to { _ -> Answer(OK, byteArrayOf(if (triggerPressed) 1 else 0)) },
        // the script takes the data; what it gives out comes by itself (sendScriptOutput), so this answer has no data
        key(Reader_CMD, Reader_SpcTrigger, SET) to { d -> spcTriggers += d; Answer(NO_TAG) },
        // Service_v4's temperature request: the reader's own temperature in tenths of a degree
        byteArrayOf(0xF0.toByte(), 0x10, 0xFF.toByte()) to { _ -> Math.round(temperature * 10).toInt().let { Answer(OK, byteArrayOf((it shr 8).toByte(), it.toByte())) } },
        key(UHF_CMD, UHF_ReadEPC, ByteArray(0)) to ::inventory,
        key(UHF_CMD, UHF_ReadWords, GET) to { d -> inField(d, 5) { tag -> readWords(tag, d[0].toInt(), word(d, 1, 3), d[4].toInt() and 0xFF, false) } },
        key(UHF_CMD, UHF_WriteWord, SET) to { d -> inField(d, 6) { tag -> writeWord(tag, d[0].toInt(), word(d, 1, 3), d.copyOfRange(4, 6), false) } },
        key(UHF_CMD, UHF_ReadTemperature, GET) to { d ->
            val sensor = tags.firstOrNull { it.epc.contentEquals(d.copyOfRange(if (d[0] in listOf<Byte>(2, 4)) 2 else 1, d.size)) }?.sensor
            if (sensor?.first == d[0].toInt()) Answer(OK, byteArrayOf((sensor.second shr 8).toByte(), sensor.second.toByte())) else Answer(NO_TAG) },
        key(UHF_CMD, UHF_ISO18000_6C_Direct, SET) to { d ->
            directCommands[d[0].toInt() and 0xFF]?.invoke(d.copyOfRange(1, d.size)) ?: Answer(ERROR_COMMAND) },
    )

    /** ISO18000-6C direct commands by their code; all but open and close name the open tag by its handle h0 h1. */
    private val directCommands: Map<Int, (ByteArray) -> Answer> = mapOf(
        0x00 to ::open,
        0xA3 to { d -> withTag(d) { tag -> access(tag, d.copyOfRange(2, 6)) } },
        0xA2 to { d -> withTag(d) { tag -> writeWord(tag, d[2].toInt(), word(d, 3, 4), d.copyOfRange(7, 9), secured) } },
        0xA1 to { d -> withTag(d) { tag -> readWords(tag, d[2].toInt(), word(d, 3, 4), word(d, 7, 2), secured) } },
        0xA4 to { d -> withTag(d) { tag -> lock(tag, word(d, 2, 3)) } },
        0xA5 to { d -> withTag(d) { tag -> kill(tag, d.copyOfRange(2, 6)) } },
        0x01 to { _ -> closeSession(); Answer(OK) },
    )

    private var openTag: Tag? = null
    private var handle = 0
    private var secured = false

    override fun frameLength(buffer: ByteArray, length: Int): Int = when {
        length > 0 && buffer[0] == 1.toByte() && service != null -> service.frameLength(buffer, length)
        length > 0 && buffer[0] != PREAMBLE -> 1
        length < 4 -> 0
        else -> 4 + word(buffer, 2, 2)
    }

    @Synchronized
    override fun answer(request: ByteArray): ByteArray? {
        if (request[0] == 1.toByte() && service != null) return service.answer(request)
        val end = request.size - 2
        if (request.size < 7 || crc16(request, end) != (request[end].toInt() and 0xFF) + ((request[end + 1].toInt() and 0xFF) shl 8)) return null
        beforeAnswer?.invoke(request)
        val body = request.copyOfRange(4, request.size - 2)
        val command = commands.firstOrNull { (key, _) -> body.size >= key.size && key.contentEquals(body.copyOf(key.size)) }
        val answer = runCatching { command?.second?.invoke(body.copyOfRange(command.first.size, body.size)) }.getOrNull()
            ?: Answer(ERROR_COMMAND)
        val fault = nextAnswerFault.also { nextAnswerFault = null }
        return frame((request[1] + if (fault == LineFault.WRONG_SEQUENCE) 1 else 0).toByte(), answer, fault)
    }

    /** Sends what the reader's script gives out by itself: an answer frame (result OK) with the data. */
    fun sendScriptOutput(data: ByteArray) = sendUnasked(frame(0, Answer(OK, data), null))

    private fun frame(sequence: Byte, answer: Answer, fault: LineFault?): ByteArray {
        val frame = byteArrayOf(PREAMBLE, sequence, 0, 0, answer.result.toByte()) + answer.data + ByteArray(2)
        frame[2] = ((frame.size - 4) shr 8).toByte(); frame[3] = (frame.size - 4).toByte()
        val crc = crc16(frame, frame.size - 2) xor if (fault == LineFault.BAD_CRC) 0xFFFF else 0
        frame[frame.size - 2] = crc.toByte(); frame[frame.size - 1] = (crc shr 8).toByte()
        return frame
    }

    /** Inventory: 01, or 09 01 with source and antenna, then options (01 PC, 04 RSSI, 08 filter: EpcMaskHelper's
     *  bytes follow): N {[source, antenna,] length, [PC,] EPC[, RSSI]}. */
    private fun inventory(params: ByteArray): Answer {
        val withAntenna = params.copyOf(2).contentEquals(byteArrayOf(9, 1))
        if (!withAntenna && !params.copyOf(1).contentEquals(GET)) return Answer(ERROR_COMMAND)
        val options = params.getOrElse(if (withAntenna) 2 else 1) { 0 }.toInt()
        val found = tags.filter { options and 8 == 0 || matches(it, params.copyOfRange(if (withAntenna) 3 else 2, params.size)) }
        if (found.isEmpty()) return Answer(NO_TAG)
        return Answer(OK, found.fold(byteArrayOf(found.size.toByte())) { all, tag ->
            val uii = if (options and 1 != 0) tag.pc + tag.epc else tag.epc
            all + (if (withAntenna) byteArrayOf(1, tag.antenna.toByte()) else ByteArray(0)) + uii.size.toByte() + uii +
                (if (options and 4 != 0) byteArrayOf(tag.rssi.toByte()) else ByteArray(0)) })
    }

    /** Filter: bank, word pointer (EBV: 7 bits a byte, 0x80 = more follow), mask length in bits, mask. */
    private fun matches(tag: Tag, filter: ByteArray): Boolean {
        val memory = tag.banks.getOrNull(filter[0].toInt()) ?: return false
        var pointer = 0
        for (i in 1..3) { pointer = (pointer shl 7) or (filter[i].toInt() and 0x7F); if (filter[i] >= 0) break }
        val bits = filter[4].toInt() and 0xFF
        return 16 * pointer + bits <= 8 * memory.size && (0 until bits).all { bit(memory, 16 * pointer + it) == bit(filter, 40 + it) }
    }

    private fun bit(bytes: ByteArray, index: Int) = (bytes[index / 8].toInt() shr (7 - index % 8)) and 1

    /** A word command on the tag with the EPC that follows the parameters, if it is in the field. */
    private fun inField(d: ByteArray, from: Int, action: (Tag) -> Answer) =
        tags.firstOrNull { it.epc.contentEquals(d.copyOfRange(from, d.size)) }?.let(action) ?: Answer(NO_TAG)

    private fun open(epc: ByteArray): Answer {
        closeSession()
        val tag = tags.firstOrNull { it.epc.contentEquals(epc) } ?: return Answer(NO_TAG)
        openTag = tag
        handle = (handle + 0x1235) and 0xFFFF
        secured = tag.banks[0].copyOfRange(4, 8).all { it.toInt() == 0 }
        return handled()
    }

    /** Answer to a command on the open tag: its handle, then the data. */
    private fun handled(data: ByteArray = ByteArray(0)) = Answer(OK, byteArrayOf((handle shr 8).toByte(), handle.toByte()) + data)

    private fun closeSession() { openTag = null; secured = false }

    /** The open tag when the handle matches and the tag is still in the field, else "no tag"; answers carry the handle. */
    private fun withTag(d: ByteArray, action: (Tag) -> Answer): Answer {
        val tag = openTag
        if (tag == null || d.size < 2 || word(d, 0, 2) != handle || !tags.contains(tag)) return Answer(NO_TAG)
        return action(tag).let { if (it.result == OK) handled(it.data) else it }
    }

    /** Lock field of a word: passwords in bank 0, else the bank's own. */
    private fun lockField(bank: Int, address: Int) = if (bank == 0) address / 2 else bank + 1

    private fun writable(tag: Tag, field: Int, secured: Boolean) = when (tag.lockBits[field]) { 3 -> false; 2 -> secured; else -> true }

    private fun access(tag: Tag, password: ByteArray): Answer {
        if (!tag.banks[0].copyOfRange(4, 8).contentEquals(password)) return Answer(ERROR_ACCESS)
        secured = true
        return Answer(OK)
    }

    private fun writeWord(tag: Tag, bank: Int, address: Int, value: ByteArray, secured: Boolean): Answer {
        val memory = tag.banks.getOrNull(bank)
        if (memory == null || 2 * address + 2 > memory.size) return Answer(ERROR_MEMORY)
        if (!writable(tag, lockField(bank, address), secured)) return Answer(ERROR_LOCKED)
        value.copyInto(memory, 2 * address)
        return Answer(OK)
    }

    private fun readWords(tag: Tag, bank: Int, address: Int, count: Int, secured: Boolean): Answer {
        val memory = tag.banks.getOrNull(bank)
        if (memory == null || 2 * (address + count) > memory.size) return Answer(ERROR_MEMORY)
        if (bank == 0 && (address until address + count).any { !writable(tag, lockField(0, it), secured) }) return Answer(ERROR_LOCKED)
        return Answer(OK, memory.copyOfRange(2 * address, 2 * (address + count)))
    }

    /** 20 lock bits: 2 mask bits per field (kill, access, EPC, TID, user), then 2 action bits per field. */
    private fun lock(tag: Tag, bits: Int): Answer {
        if (!secured) return Answer(ERROR_ACCESS)
        val locks = IntArray(5)
        for (field in locks.indices) {
            val mask = (bits shr (22 - 2 * field)) and 3
            locks[field] = (tag.lockBits[field] and mask.inv()) or ((bits shr (12 - 2 * field)) and mask)
            if (tag.lockBits[field] and 1 != 0 && locks[field] != tag.lockBits[field]) return Answer(ERROR_LOCKED)
        }
        locks.copyInto(tag.lockBits)
        return Answer(OK)
    }

    /** With its kill password (not zero) the tag leaves the field for good. */
    private fun kill(tag: Tag, password: ByteArray): Answer {
        if (password.all { it.toInt() == 0 } || !tag.banks[0].copyOf(4).contentEquals(password)) return Answer(ERROR_ACCESS)
        tags.remove(tag)
        return Answer(OK)
    }

    companion object {
        const val OK = 0x00
        const val NO_TAG = 0x24
        const val ERROR_COMMAND = 0x01
        const val ERROR_ACCESS = 0x30
        const val ERROR_LOCKED = 0x31
        const val ERROR_MEMORY = 0x32
        private const val PREAMBLE: Byte = 0x02
        /** The UHF command byte that ISO18000_6_v4 sends before its CMDList_v4 sub-commands. */
        private const val UHF_CMD: Byte = 0x30

        private fun key(command: Byte, subCommand: ByteArray, access: ByteArray) = byteArrayOf(command) + subCommand + access

        /** Big-endian number of the given bytes. */
        private fun word(bytes: ByteArray, from: Int, count: Int) = (from until from + count).fold(0) { value, i -> (value shl 8) or (bytes[i].toInt() and 0xFF) }

    }
}
