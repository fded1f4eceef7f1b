/*
 * Stand-in for a LEGIC reader (used by the tests, not shipped): a VirtualReader that answers LEGIC frames
 * (request N CMD data.. CRC_H CRC_L, answer N CMD RESULT data.. CRC_H CRC_L, N = length - 1) as a LEGIC 40 or a
 * LEGIC 50 reader, with the command bytes that the library's LEGIC classes define. It holds ISO15693 tags with
 * block memory, ISO14443A/B tags and LEGIC prime tags with a file system segment and a personal badge ID.
 * A reader whose hardware also speaks v4 answers the v4 hardware information query.
 */
package de.renrator.standin

import de.renrator.functions.subfunctions.ISO14443A_LEGIC40
import de.renrator.functions.subfunctions.ISO14443A_LEGIC50
import de.renrator.functions.subfunctions.ISO14443B_LEGIC40
import de.renrator.functions.subfunctions.ISO14443B_LEGIC50
import de.renrator.functions.subfunctions.ISO15693_LEGIC40
import de.renrator.functions.subfunctions.ISO15693_LEGIC50
import de.renrator.functions.subfunctions.LEGIC_FS_LEGIC40
import de.renrator.functions.subfunctions.LEGIC_FS_LEGIC50
import de.renrator.functions.subfunctions.LEGIC_RF_LEGIC40
import de.renrator.functions.subfunctions.LEGIC_RF_LEGIC50
import de.renrator.functions.subfunctions.Reader_LEGIC
import de.renrator.protocoldefinitions.CMDList_v4
import java.util.concurrent.CopyOnWriteArrayList

class LegicReader(
    bluetoothName: String,
    val legic50: Boolean,
    hwInfo: String,
    val speaksV4: Boolean = false,
) : VirtualReader(bluetoothName) {

    enum class Standard { ISO15693, ISO14443A, ISO14443B, LEGIC_PRIME }

    /** A tag: ISO15693 with blocks of memory, or LEGIC prime with memory as its segment (badge ID behind a pass if set). */
    class Tag(
        val standard: Standard, val uid: ByteArray, val memory: ByteArray = ByteArray(0), val blockLength: Int = 4,
        val badgeId: String? = null, val pass: ByteArray? = null,
    ) {
        val locked = BooleanArray(memory.size / blockLength)
    }

    /** The tags in the field, first found first. */
    val field = CopyOnWriteArrayList<Tag>()
    @Volatile var applState = 0

    private val hardware = hwInfo.split('.').map { it.toInt(16).toByte() }
    private val readerId = byteArrayOf(0x39, 0x30, 0x00, hardware[0], hardware[1], 0x02, 0x10, 0x00)
    /** IDB 0: [device class][OS major][OS minor][serial 4]([2 more on LEGIC 50]) */
    private val idb = if (legic50) bytes(1, 4, 4, 0x20, 0x19, 5, 0x11, 0, 0) else bytes(1, 4, 0, 0x20, 0x19, 5, 0x11)

    private val commands: Map<Byte, (ByteArray) -> Pair<Int, ByteArray>> = mapOf(
        Reader_LEGIC.GET_IDB to { d -> if (d.contentEquals(bytes(0))) ok(idb) else fail(PARAMETER) },
        Reader_LEGIC.READ_READER_ID to { _ -> ok(readerId) },
        Reader_LEGIC.SET_APPL_STATE to { d -> applState = d[0].toInt(); ok() },
        (if (legic50) ISO15693_LEGIC50.INVENTORY else ISO15693_LEGIC40.INVENTORY) to { _ -> search(Standard.ISO15693, 8) },
        (if (legic50) ISO14443A_LEGIC50.SEARCH else ISO14443A_LEGIC40.SEARCH) to { _ -> search(Standard.ISO14443A) },
        (if (legic50) ISO14443B_LEGIC50.SEARCH else ISO14443B_LEGIC40.SEARCH) to { _ -> search(Standard.ISO14443B) },
        (if (legic50) LEGIC_RF_LEGIC50.SEARCH else LEGIC_RF_LEGIC40.SEARCH) to { _ -> search(Standard.LEGIC_PRIME) },
        (if (legic50) ISO15693_LEGIC50.READ_BLOCK else ISO15693_LEGIC40.READ_BLOCK) to { d ->
            block(d) { t, b -> ok(t.memory.copyOfRange(b * t.blockLength, (b + 1) * t.blockLength)) }
        },
        (if (legic50) ISO15693_LEGIC50.WRITE_BLOCK else ISO15693_LEGIC40.WRITE_BLOCK) to { d ->
            block(d) { t, b ->
                when {
                    d.size != 9 + t.blockLength -> fail(PARAMETER)
                    t.locked[b] -> fail(LOCKED)
                    else -> { d.copyInto(t.memory, b * t.blockLength, 9); ok() }
                }
            }
        },
        (if (legic50) ISO15693_LEGIC50.LOCK_BLOCK else ISO15693_LEGIC40.LOCK_BLOCK) to { d ->
            block(d) { t, b -> t.locked[b] = true; ok() }
        },
        (if (legic50) LEGIC_FS_LEGIC50.READ else LEGIC_FS_LEGIC40.READ) to { d ->
            segment(d) { t, address, rest -> ok(t.memory.copyOfRange(address, address + (rest[0].toInt() and 0xFF))) }
        },
        (if (legic50) LEGIC_FS_LEGIC50.WRITE else LEGIC_FS_LEGIC40.WRITE) to { d ->
            segment(d) { t, address, rest -> rest.copyInto(t.memory, address); ok() }
        },
        (if (legic50) LEGIC_FS_LEGIC50.READ_BADGE_ID else LEGIC_FS_LEGIC40.READ_BADGE_ID) to { d ->
            val tag = field.firstOrNull { it.standard == Standard.LEGIC_PRIME && it.badgeId != null }
            when {
                tag == null -> fail(Reader_LEGIC.NO_TAG)
                tag.pass != null && !tag.pass.contentEquals(d) -> fail(ACCESS_DENIED)
                else -> ok(tag.badgeId!!.toByteArray(Charsets.US_ASCII))
            }
        },
    )

    override fun frameLength(buffer: ByteArray, length: Int): Int = when {
        length < 1 -> 0
        buffer[0] == V4_PREAMBLE -> if (length < 4) 0 else word(buffer[2], buffer[3]) + 4
        else -> (buffer[0].toInt() and 0xFF) + 1
    }

    override fun answer(request: ByteArray): ByteArray? {
        if (request[0] == V4_PREAMBLE) return answerV4(request)
        if (!crcOk(request, highFirst = true)) return null
        val command = request[1]
        val (result, data) = commands[command]?.let { handle ->
            try { handle(request.copyOfRange(2, request.size - 2)) } catch (e: IndexOutOfBoundsException) { fail(PARAMETER) }
        } ?: fail(UNKNOWN_COMMAND)
        return withCrc(byteArrayOf((data.size + 4).toByte(), command, result.toByte()) + data, highFirst = true)
    }

    /** v4 (02 SEQ LEN_H LEN_L CMD data CRC_L CRC_H): only the hardware information query, if the hardware speaks v4. */
    private fun answerV4(request: ByteArray): ByteArray? {
        if (!speaksV4 || !crcOk(request, highFirst = false) || request[4] != CMDList_v4.Reader_CMD ||
            request[5] != CMDList_v4.Reader_GetHardwareInformation[0]) return null
        // [device type 2][HW info 2][FW info 3][protocol mask][ASIC count]
        val info = bytes(0x00, 0x4C, hardware[0].toInt(), hardware[1].toInt(), 3, 1, 7, 4, 0)
        val length = 1 + info.size + 2
        return withCrc(bytes(2, request[1].toInt(), length shr 8, length, 0) + info, highFirst = false)
    }

    private fun search(standard: Standard, marker: Int? = null): Pair<Int, ByteArray> {
        val tags = field.filter { it.standard == standard }
        if (tags.isEmpty()) return fail(Reader_LEGIC.NO_TAG)
        // [count]{[UID length][UID]}; the ISO15693 inventory puts the marker 8 (a whole UID) in place of the length
        return ok(tags.fold(bytes(tags.size)) { out, t -> out + bytes(marker ?: t.uid.size) + t.uid })
    }

    /** [UID 8][block]...: the ISO15693 tag with this UID and the block number, checked against its memory. */
    private fun block(d: ByteArray, action: (Tag, Int) -> Pair<Int, ByteArray>): Pair<Int, ByteArray> {
        val tag = field.firstOrNull { it.standard == Standard.ISO15693 && it.uid.contentEquals(d.copyOf(8)) }
            ?: return fail(Reader_LEGIC.NO_TAG)
        val block = d[8].toInt() and 0xFF
        return if (block < tag.locked.size) action(tag, block) else fail(PARAMETER)
    }

    /** [UID length][UID][address hi][address lo][rest]: the LEGIC prime tag with this UID, address and rest. */
    private fun segment(d: ByteArray, action: (Tag, Int, ByteArray) -> Pair<Int, ByteArray>): Pair<Int, ByteArray> {
        val uidLength = d[0].toInt()
        val tag = field.firstOrNull { it.standard == Standard.LEGIC_PRIME && it.uid.contentEquals(d.copyOfRange(1, 1 + uidLength)) }
            ?: return fail(Reader_LEGIC.NO_TAG)
        return action(tag, word(d[uidLength + 1], d[uidLength + 2]), d.copyOfRange(uidLength + 3, d.size))
    }

    companion object {
        const val UNKNOWN_COMMAND = 0x01
        const val PARAMETER = 0x02
        const val LOCKED = 0x03
        const val ACCESS_DENIED = 0x04
        private const val V4_PREAMBLE: Byte = 0x02

        private fun ok(data: ByteArray = ByteArray(0)) = 0 to data
        private fun fail(result: Int) = result to ByteArray(0)
        private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
        private fun word(high: Byte, low: Byte) = ((high.toInt() and 0xFF) shl 8) or (low.toInt() and 0xFF)


        private fun crcOk(frame: ByteArray, highFirst: Boolean): Boolean {
            val crc = crc16(frame, frame.size - 2)
            val (first, second) = if (highFirst) crc shr 8 to crc else crc to (crc shr 8)
            return frame[frame.size - 2] == first.toByte() && frame[frame.size - 1] == second.toByte()
        }

        private fun withCrc(frame: ByteArray, highFirst: Boolean): ByteArray {
            val crc = crc16(frame, frame.size)
            return frame + if (highFirst) bytes(crc shr 8, crc) else bytes(crc, crc shr 8)
        }
    }
}
