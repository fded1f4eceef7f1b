package de.renrator.spc_control

import de.renrator.epcprogrammer.waitUntil
import de.renrator.spc_control.ReaderHeartbeat.BatStatus.*
import de.renrator.standin.ShadowReaderUsbDeviceConnection
import de.renrator.standin.V4Reader
import de.renrator.standin.VirtualReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReaderUsbDeviceConnection::class])
class SpcInterfaceControlTest {

    private val reader = V4Reader()
    private val heartbeats = CopyOnWriteArrayList<ReaderHeartbeat>()
    private val data = CopyOnWriteArrayList<RawDataReceived>()
    private var control: SpcInterfaceControl? = null
    /**
     * Both lists are filled from the callback while waitUntil reads them, hence copy-on-write
     * lists.
     */
    private val callback = object : SpcInterfaceCallback {
        override fun spcReaderHeartbeatReceived(heartbeat: ReaderHeartbeat) { heartbeats += heartbeat }
        override fun spcRawDataReceived(rawData: RawDataReceived) { data += rawData }
    }

    @After
    fun switchOff() {
        control?.closeCommunicationPort()
        reader.dropLink()
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** Heartbeat bytes: reader ID 0x011234 (low first), 5 bytes, battery and reference voltage (mV, high first). */
    private fun heartbeat(battery: Int, reference: Int = 3700) =
        bytes(0x34, 0x12, 0x01, 0, 0, 0, 0, 0, battery shr 8, battery, reference shr 8, reference)

    /**
     * Uppercase two-digit hex per byte; %02X takes a negative Byte as unsigned, so -96 prints as
     * A0.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    /**
     * null picks the constructor without the onMcu argument, so its default applies.
     */
    private fun open(baudRate: Int, onMcu: Boolean?): SpcInterfaceControl {
        val app = RuntimeEnvironment.getApplication()
        VirtualReader.plugInUsb(reader)
        val control = if (onMcu == null) SpcInterfaceControl(app, callback, baudRate, reader.bluetoothName)
            else SpcInterfaceControl(app, callback, baudRate, reader.bluetoothName, onMcu)
        this.control = control
        // The baud rate passed in must be set on the handle already before the port opens.
        assertEquals(baudRate, control.communicationHandle.baudrate)
        control.openCommunicationPort()
        waitUntil { control.isCommunicationPortOpen }
        return control
    }

    @Test
    fun triggerReachesTheScriptAndItsHeartbeatAndDataReachTheCallback() {
        val control = open(115200, onMcu = true)
        control.communicationHandle.timeout = 200
        control.sendSpcRequest("READ")
        waitUntil { reader.spcTriggers.isNotEmpty() }
        assertEquals("READ", String(reader.spcTriggers[0]))

        // Sent before any heartbeat, so it is dropped.
        reader.sendScriptOutput(":E200@".toByteArray())
        // A battery of 4000 mV rates as GOOD.
        reader.sendScriptOutput(":H${hex(heartbeat(4000))}@".toByteArray())
        reader.sendScriptOutput(":E2801160@".toByteArray())
        // Without prefix or suffix this output is still delivered whole as one entry.
        reader.sendScriptOutput("E2801161".toByteArray())
        waitUntil { data.size == 2 }

        assertEquals(listOf(0x011234 to GOOD), heartbeats.map { it.readerID to it.batStatus })
        // data before the first heartbeat is dropped; prefix and suffix are taken off where present
        assertEquals(listOf(0x011234 to "E2801160", 0x011234 to "E2801161"), data.map { it.readerID to it.dataReceived })
    }

    @Test
    fun streamIsCutIntoEntriesByPrefixAndSuffix() {
        open(57600, onMcu = null)
        // ":E1@" comes before the heartbeat and is dropped; ":A" is left unfinished at the end of
        // the read.
        reader.sendUnasked(":E1@:H${hex(heartbeat(4300))}@:A".toByteArray())
        waitUntil { heartbeats.size == 1 }
        // the entry cut by the read is completed by the next one; the other heartbeat form; odd hex is data
        reader.sendUnasked("B@:C@:26S${hex(heartbeat(3600))}@:H12345@".toByteArray())
        waitUntil { data.size == 3 }
        // 4300 mV gives PERFECT; the 26S form with 3600 mV gives LOW.
        assertEquals(listOf("AB", "C", "H12345"), data.map { it.dataReceived })
        assertEquals(listOf(PERFECT, LOW), heartbeats.map { it.batStatus })

        // without a prefix, entries end at the suffix alone
        control!!.dataPrefix = ""
        control!!.dataSuffix = "\r\n"
        reader.sendUnasked("D\r\nE\r\nF".toByteArray())
        waitUntil { data.size == 5 }
        assertEquals(listOf("D", "E"), data.drop(3).map { it.dataReceived })
        // an empty entry is passed over
        reader.sendUnasked("\r\n\r\nG\r\n".toByteArray())
        waitUntil { data.size == 7 }
        // The first CRLF ends "F", and the empty entry after the second is skipped.
        assertEquals(listOf("F", "G"), data.drop(5).map { it.dataReceived })
    }

    @Test
    fun afterReopeningInTheMiddleOfAStreamEachEntryIsDeliveredOnce() {
        val control = open(57600, onMcu = null)
        control.closeCommunicationPort()
        control.openCommunicationPort()
        waitUntil { control.isCommunicationPortOpen }
        // the first entry has lost its prefix
        reader.sendUnasked("H${hex(heartbeat(4000))}@:".toByteArray())
        waitUntil { heartbeats.size == 1 }
        reader.sendUnasked("E1@".toByteArray())
        waitUntil { data.size == 1 }
        // an entry that lost its suffix, then a complete one
        reader.sendUnasked(":E0:E2@".toByteArray())
        waitUntil { data.size == 2 }
        reader.sendUnasked(":E3@".toByteArray())
        waitUntil { data.any { it.dataReceived == "E3" } }
        // After reopening, each entry arrives once and no second heartbeat appears.
        assertEquals(1, heartbeats.size)
        assertEquals(listOf("E1", "E2", "E3"), data.map { it.dataReceived })
    }

    @Test
    fun heartbeatGivesReaderIdAndBatteryLevel() {
        // The battery levels by example: 4300 PERFECT, 4000 GOOD, 3700 MEDIUM, 3600 LOW, all with
        // a 3700 mV reference.
        assertEquals(listOf(PERFECT, GOOD, MEDIUM, LOW), listOf(4300, 4000, 3700, 3600).map { ReaderHeartbeat(heartbeat(it)).batStatus })
        // All-FF voltages, a heartbeat of only the 3 ID bytes, or one missing the reference
        // voltage's 2 bytes each rate UNKNOWN.
        assertEquals(UNKNOWN, ReaderHeartbeat(heartbeat(0xFFFF, 0xFFFF)).batStatus)
        assertEquals(UNKNOWN, ReaderHeartbeat(bytes(0x34, 0x12, 0x01)).batStatus)
        assertEquals(UNKNOWN, ReaderHeartbeat(heartbeat(4000).copyOf(10)).batStatus)
        // The ID needs only its 3 bytes, low first: 34 12 01 is 0x011234; with 2 bytes it is 0.
        assertEquals(0x011234, ReaderHeartbeat(bytes(0x34, 0x12, 0x01)).readerID)
        assertEquals(0, ReaderHeartbeat(bytes(0x34, 0x12)).readerID)
    }
}
