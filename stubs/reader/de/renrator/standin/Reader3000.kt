/*
 * Stand-in for a 3000 family RFID reader device (used by the tests, not shipped): a plain virtual reader that
 * answers the 3000 frames the library sends (01 CMD LEN data CRC, with the sequence byte the library appends over
 * Bluetooth; answers [SEQ] 01 RESULT LEN data CRC) from the state it keeps: its identification, an EEPROM, a program
 * flash and the tags in its field. Result 0 is success, 36 no tag, ERROR any other failure.
 */
package de.renrator.standin

import de.renrator.functions.subfunctions.ISO14443A_3000
import de.renrator.functions.subfunctions.NTAG_3000
import de.renrator.functions.subfunctions.PICO_3000
import de.renrator.functions.subfunctions.Reader_3000
import java.util.concurrent.CopyOnWriteArrayList

class Reader3000(bluetoothName: String = "PEN 3000") : VirtualReader(bluetoothName) {

    /** Over Bluetooth the library appends a sequence byte to each request and expects it back before the answer. */
    var sequenceByte = true
    /** Identification: reader ID (3 bytes), hardware and firmware version. */
    var readerId = 0x011234
    var hardware = byteArrayOf(0x0A, 0x03)
    var firmware = byteArrayOf(0x03, 0x21)
    val eeprom = ByteArray(256)
    val flash = Flash()
    /** Flash access is open between Service_3000.enable and disable. */
    @Volatile var flashEnabled = false
    @Volatile var sleepMode: Int? = null
    /** The next this many flash page writes fail (the reader answers ERROR). */
    @Volatile var failingFlashWrites = 0
    /** The tags in the field: Iso14443aTag, PicoTag, TelidTag. */
    val tags = CopyOnWriteArrayList<Any>()

    /** The ISO14443A tag selected by the last UID read; a reader ID read resets the RF part and deselects it. */
    private var selected: Iso14443aTag? = null
        get() = field?.takeIf { it in tags }
    private var sensor: TelidTag? = null
        get() = field?.takeIf { it in tags }

    public override fun frameLength(buffer: ByteArray, length: Int): Int {
        if (length < 3) return 0
        val size = (buffer[2].toInt() and 0xFF) + 5 + (if (sequenceByte) 1 else 0)
        return if (size <= length) size else 0
    }

    public override fun answer(request: ByteArray): ByteArray? {
        val frame = if (sequenceByte) request.copyOf(request.size - 1) else request
        val crc = crc16(frame, frame.size - 2)
        if (frame[0] != 1.toByte() || frame[frame.size - 2] != crc.toByte() || frame[frame.size - 1] != (crc shr 8).toByte()) return null
        val (result, data) = try {
            execute(frame[1], frame.copyOfRange(3, frame.size - 2))
        } catch (e: RuntimeException) {
            ERROR to ByteArray(0)
        }
        val reply = byteArrayOf(1, result.toByte(), data.size.toByte()) + data + byteArrayOf(0, 0)
        val replyCrc = crc16(reply, reply.size - 2)
        reply[reply.size - 2] = replyCrc.toByte()
        reply[reply.size - 1] = (replyCrc shr 8).toByte()
        return if (sequenceByte) byteArrayOf(request.last()) + reply else reply
    }

    private fun execute(command: Byte, data: ByteArray): Pair<Int, ByteArray> = when (command) {
        Reader_3000.CMD_ReadReaderID -> {
            selected = null
            ok(byteArrayOf(readerId.toByte(), (readerId shr 8).toByte(), (readerId shr 16).toByte()) + hardware + firmware + 0x80.toByte())
        }
        Reader_3000.CMD_WriteEEPROM -> { data.copyInto(eeprom, (data[0].u() shl 8) + data[1].u(), 2); ok() }
        SERVICE_STREAM -> { flashEnabled = data[0] == 1.toByte(); ok() }
        SERVICE_FLASH -> if (!flashEnabled) fail() else {
            val address = (data[1].u() shl 16) + (data[2].u() shl 8) + data[3].u()
            when (data[0].toInt()) {
                0 -> if (failingFlashWrites > 0) { failingFlashWrites--; fail() } else { flash.write(address, data.copyOfRange(4, data.size)); ok() }
                1 -> ok(flash.read(address, data[4].u()))
                3 -> { flash.erase(address); ok() }
                else -> fail()
            }
        }
        SERVICE_SLEEP -> { sleepMode = data[0].u(); ok() }
        TELID -> when {
            data.size == 2 && data[0] == 0xFF.toByte() -> sensor?.let { ok(it.value()) } ?: noTag()
            data.size == 2 -> { sensor = tags.filterIsInstance<TelidTag>().firstOrNull { it.group == data[0].u() }; sensor?.let { ok(it.info()) } ?: noTag() }
            // the calibration: announced with the first two bytes of the sensor's answer and 01, then read by FF 00 01
            data.size == 3 && data[0] == 0xFF.toByte() -> sensor?.calibration?.let { sensor!!.calibrationReads++; ok(it) } ?: fail()
            data.size == 3 -> sensor?.let { ok() } ?: noTag()
            else -> fail()
        }
        TRANSPARENT -> selected?.let { tag -> tag.transparentAnswer?.let { ok(it) } ?: fail() } ?: noTag()
        ISO14443A_3000.CMD_ReadUID -> {
            selected = tags.filterIsInstance<Iso14443aTag>().firstOrNull()
            selected?.let { ok(byteArrayOf(it.sak.toByte()) + it.uid) } ?: noTag()
        }
        ISO14443A_3000.CMD_ReadBlock -> selected?.let { ok(it.blocks[data[0].u()]) } ?: noTag()
        NTAG_3000.CMD_GetVersion -> selected?.let { tag -> tag.version?.let { ok(it) } ?: fail() } ?: noTag()
        PICO_3000.CMD_ReadUID -> pico()?.let { ok(it.uid) } ?: noTag()
        IID_G_READ_ROC -> tags.filterIsInstance<PicoTag>().firstOrNull { it.readOnlyContent != null }?.let { ok(it.readOnlyContent!!) } ?: noTag()
        IID_G_READ_BLOCK -> pico()?.takeUnless { it.away(data) }?.let { ok(it.memory.copyOfRange(it.block(data) * 8, it.block(data) * 8 + 8)) } ?: noTag()
        IID_G_WRITE_BLOCK -> pico()?.takeUnless { it.away(data) }?.let {
            if (it.block(data) in it.locked || data.size != 10) fail() else { data.copyInto(it.memory, it.block(data) * 8, 2); ok() }
        } ?: noTag()
        IID_G_LOCK -> pico()?.let { it.locked += data[0].u(); ok() } ?: noTag()
        else -> fail()
    }

    private fun pico() = tags.filterIsInstance<PicoTag>().firstOrNull()
    private fun ok(data: ByteArray = ByteArray(0)) = 0 to data
    private fun noTag() = NO_TAG to ByteArray(0)
    private fun fail() = ERROR to ByteArray(0)

    /** An ISO14443A tag: UID, SAK, its blocks, its answer to GET_VERSION (NTAG) and to a transparent command (null: none). */
    class Iso14443aTag(val uid: ByteArray, val sak: Int, val blocks: List<ByteArray> = emptyList(), val version: ByteArray? = null, val transparentAnswer: ByteArray? = null)

    /**
     * A PicoTag family tag of 8-byte blocks, an iID-G tag when it has read-only content. A block request carries a mode
     * byte and the block number (at most 124); mode bit 0x40 adds 124 to the number.
     */
    class PicoTag(val uid: ByteArray, blockCount: Int, val readOnlyContent: ByteArray? = null) {
        val memory = ByteArray(blockCount * 8)
        val locked = mutableSetOf<Int>()
        /** The tag is out of the field once, when this block is next read or written (-1: never). */
        @Volatile var awayAtBlock = -1
        internal fun block(request: ByteArray) = request[1].u().also { require(it <= 124) } + (if (request[0].toInt() and 0x40 != 0) 124 else 0)
        internal fun away(request: ByteArray) = (block(request) == awayAtBlock).also { if (it) awayAtBlock = -1 }
    }

    /**
     * A TELID temperature sensor tag of the given sensor group; it measures temperature (°C). With a text UID
     * (25SQCMICS...) it is a pressure sensor instead: it holds its calibration (T241 layout) and reads pressure and
     * temperature as two 24-bit raw values.
     */
    class TelidTag(val group: Int, val serialNumber: Int, @Volatile var temperature: Double, val uid: String? = null,
                   val calibration: ByteArray? = null, val pressureReadings: IntArray = IntArray(2)) {
        @Volatile var calibrationReads = 0
        /** [group][format 0: serial number][serial 3 bytes][5 reserved][product 0x20][version][sensor type][variant][calculation time /10 ms],
         *  with a UID [group][format A0: text UID][UID][calculation time] */
        internal fun info() = uid?.let { byteArrayOf(group.toByte(), 0xA0.toByte()) + it.toByteArray() + 1 }
            ?: byteArrayOf(group.toByte(), 0, (serialNumber shr 16).toByte(), (serialNumber shr 8).toByte(), serialNumber.toByte(),
                0, 0, 0, 0, 0, 0x20, 0x10, 1, 0, 1)
        /** Temperature, sensor 0: 12 bit two's complement in 1/16 °C, in the upper bits of two bytes; pressure, sensor 0x80: both raw values. */
        internal fun value(): ByteArray {
            if (uid != null) return byteArrayOf(4, 0x80.toByte()) + pressureReadings.flatMap { listOf(it shr 16, it shr 8, it).map(Int::toByte) }
            val raw = (Math.round(temperature * 16).toInt() shl 4) and 0xFFFF
            return byteArrayOf(1, 0, (raw shr 8).toByte(), raw.toByte())
        }
    }

    /** The reader's program flash: erasing clears a 64 KiB block to 0xFF, a write only clears bits; writes and reads take any address. */
    class Flash(size: Int = 512 * 1024) {
        val bytes = ByteArray(size) { -1 }
        fun erase(address: Int) = bytes.fill(-1, address and 0xFFFF.inv(), (address and 0xFFFF.inv()) + 0x10000)
        fun write(address: Int, data: ByteArray) = data.forEachIndexed { i, b -> bytes[address + i] = (bytes[address + i].toInt() and b.toInt()).toByte() }
        fun read(address: Int, length: Int) = bytes.copyOfRange(address, address + length)
    }

    companion object {
        // Command bytes the existing 3000 classes write as literals: Transparent_3000.execute, iID_G_3000,
        // TELID200_3000.getSensor, Service_3000 (enable/disable, flash erase/update/read page, setSleep).
        const val TRANSPARENT: Byte = 0x7D
        const val IID_G_READ_ROC: Byte = 0x90.toByte()
        const val IID_G_WRITE_BLOCK: Byte = 0x92.toByte()
        const val IID_G_READ_BLOCK: Byte = 0x93.toByte()
        const val IID_G_LOCK: Byte = 0x94.toByte()
        const val TELID: Byte = 0xBD.toByte()
        const val SERVICE_STREAM: Byte = 0xEB.toByte()
        const val SERVICE_FLASH: Byte = 0xEC.toByte()
        const val SERVICE_SLEEP: Byte = 0xF3.toByte()
        const val NO_TAG = 36
        const val ERROR = 1

        private fun Byte.u() = toInt() and 0xFF
    }
}
