/*
 * Drives RFIDFunctions_v4, and through RFIDFunctions its protocol dispatch, against a V4Reader
 * whose tags keep their memory banks as arrays the tests read and write directly. connect switches
 * the reader on over Bluetooth or plugs it in over USB, names the port after the reader and waits
 * for isConnected. The connection tests call initialize themselves, so they can watch refused and
 * dropped links. GlobalParameters.mPage selects the tag memory bank that readBytes and writeBytes
 * use; it is 3 here unless v4.page changes it. settings resets the timeout and the page before
 * each test because both are global.
 */
package de.renrator.functions

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import de.renrator.epcprogrammer.waitUntil
import de.renrator.exceptions.CommunicationException
import de.renrator.exceptions.MssException
import de.renrator.exceptions.ReaderErrorException
import de.renrator.exceptions.WrongParameterException
import de.renrator.protocoldefinitions.CMDList_v4
import de.renrator.standin.Reader3000
import de.renrator.standin.ShadowReaderBluetoothDevice
import de.renrator.standin.ShadowReaderBluetoothGatt
import de.renrator.standin.ShadowReaderBluetoothSocket
import de.renrator.standin.ShadowReaderUsbDeviceConnection
import de.renrator.standin.V4Reader
import de.renrator.standin.V4Reader.Tag
import de.renrator.standin.VirtualReader
import de.renrator.utils.DIN15459_UID
import de.renrator.utils.GlobalParameters
import de.renrator.utils.ReaderModesEnum
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import kotlin.concurrent.thread

/** RFIDFunctions_v4's calls against the v4 reader stand-in, over Bluetooth, BLE and USB (FTDI). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReaderBluetoothSocket::class, ShadowReaderBluetoothDevice::class, ShadowReaderUsbDeviceConnection::class,
    ShadowReaderBluetoothGatt::class])
class RFIDFunctions_v4Test {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A var, because the dispatch and reader-mode tests replace it with a V4Reader that also
     * answers over protocol type 3; switchOff drops whichever reader is current.
     */
    private var reader = V4Reader()
    /**
     * The EPC bytes run from 0x30 to 0x3B, which tagParameters prints as the UID line.
     */
    private val epc = ByteArray(12) { (0x30 + it).toByte() }
    /**
     * The TID has 8 bytes, so readBytes on page 2 can reach only bytes 0 to 7; user memory has 64
     * bytes.
     */
    private val tag = Tag(0x3000, epc, tid = hex("E2 80 11 05 20 00 74 1F"), user = ByteArray(64))
    private lateinit var v4: RFIDFunctions_v4

    private fun hex(text: String) = text.split(' ').map { it.toInt(16).toByte() }.toByteArray()

    @Before
    fun settings() {
        // identify without tags waits at least this long; the test with no tags asserts 200 ms.
        GlobalParameters.mFunctionsTimeout = 200
        GlobalParameters.mPage = 3
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }

    @After
    fun switchOff() {
        // v4 may still be unassigned if a test stops before connecting.
        if (::v4.isInitialized) v4.terminate()
        reader.dropLink()
    }

    /** Connects as a caller does: port type 2 (Bluetooth) to the reader switched on, or 4 (USB) to the reader plugged in. */
    private fun connect(portType: Int = 2): RFIDFunctions_v4 {
        if (portType == 2) VirtualReader.switchOn(reader) else VirtualReader.plugInUsb(reader)
        v4 = RFIDFunctions_v4(context, portType).apply { portName = reader.bluetoothName }
        v4.initialize()
        waitUntil { v4.isConnected }
        return v4
    }

    @Test
    fun readerIdTagsAndTheMemoryOfThePageAreReadAndWritten() {
        reader.tags += listOf(tag, Tag(0x3000, ByteArray(12)))
        connect()
        val id = v4.readReaderID()
        assertEquals(reader.readerId, id.readerID)
        assertEquals("01.02", id.hwInfo)
        assertArrayEquals(epc, v4.identify())
        // For a v4 tag, tagParameters is just the UID line built from the EPC.
        assertEquals("UID: 30 31 32 33 34 35 36 37 38 39 3A 3B", v4.tagParameters)
        assertEquals(0, v4.tagMaxLength)

        // user memory from an odd address, an odd number of bytes: the neighbouring bytes stay
        tag.banks[3].fill(0x11, 0, 8)
        // Three bytes from address 1 turn bytes 1 to 3 into A1 A2 A3, while bytes 0, 4 and 5 keep
        // the 0x11 written into the bank beforehand.
        assertTrue(v4.writeBytes(epc, 1, hex("A1 A2 A3"), true))
        assertArrayEquals(hex("11 A1 A2 A3 11 11"), tag.banks[3].copyOf(6))
        assertArrayEquals(hex("A1 A2 A3 11"), v4.readBytes(epc, 1, 4))
        v4.page = 2
        // Page 2 is the TID: bytes 3 to 6 of E2 80 11 05 20 00 74 1F are 05 20 00 74.
        assertArrayEquals(hex("05 20 00 74"), v4.readBytes(epc, 3, 4))
        // An EPC that no tag in the field carries ends in WrongParameterException, not null.
        assertThrows(WrongParameterException::class.java) { v4.readBytes(ByteArray(12) { 1 }, 0, 2) }
    }

    @Test
    fun readerModeFollowsTheRunningScriptWhichTakesScriptDataAndGivesOutputAndUnsupportedCallsAnswerAsForLegic() {
        val reader = V4Reader(service = Reader3000()).also { this.reader = it }
        // Setting EEPROM byte 30 of the inner Reader3000 to 1 makes the reader mode read as SPC
        // after connect.
        reader.service!!.eeprom[30] = 1
        connect()
        assertEquals(ReaderModesEnum.SPC, v4.readerMode.mode)
        // The script data reaches the reader as a single trigger, and receiveOutputData returns
        // output the reader sends.
        assertTrue(v4.sendScriptData(hex("01 02 03"), true))
        assertArrayEquals(hex("01 02 03"), reader.spcTriggers.single())
        reader.sendScriptOutput(hex("0A 0B"))
        assertArrayEquals(hex("0A 0B"), v4.receiveOutputData(false))
        // setReaderMode(SPC) returns false while SPC is the mode; switching to DOC returns true
        // and the mode read back follows it.
        assertFalse(v4.setReaderMode(ReaderModesEnum.SPC))
        assertTrue(v4.setReaderMode(ReaderModesEnum.DOC))
        assertEquals(ReaderModesEnum.DOC, v4.readerMode.mode)

        // On this reader these three calls give false or null.
        assertFalse(v4.setAutoOff(60))
        assertNull(v4.readCustomUserMemory())
        assertFalse(v4.programCustomUserMemory(ByteArray(4)))
    }

    @Test
    fun sensorDataIsTheTemperatureOfTheFirstTagFound() {
        // The DIN15459 UID built from this text becomes the sensor tag's EPC, and its last four
        // characters come back as serialNumber 1234.
        val sensorEpc = DIN15459_UID("25SQCMICSOB01234").uidBytes
        // The pair 3 to 0x1900 is what getSensorData(3) matches; getSensorData(4) matches no tag
        // and returns null.
        reader.tags += Tag(0x3000, sensorEpc, sensor = 3 to 0x1900)
        connect()
        val info = v4.getSensorData(3)
        assertArrayEquals(arrayOf("T = 25.0 °C"), info.sensorValueStrings)
        assertEquals("1234", info.serialNumber)
        assertNull(v4.getSensorData(4))
    }

    @Test
    fun theSameCallsWorkOverUsb() {
        reader.tags += tag
        connect(portType = 4)
        assertEquals(4, v4.portType)
        // On the USB handle, setRTS is read back through isRTS.
        v4.communicationHandle.setRTS()
        assertTrue(v4.communicationHandle.isRTS)
        assertEquals(reader.readerId, v4.readReaderID().readerID)
        assertArrayEquals(epc, v4.identify())
        // Two bytes at user-memory address 10 are written with verify and read back over the same
        // USB link.
        assertTrue(v4.writeBytes(epc, 10, hex("C1 C2"), true))
        assertArrayEquals(hex("C1 C2"), v4.readBytes(epc, 10, 2))
    }

    @Test
    fun rfidFunctionsDispatchByProtocolTypeWithItsBaudRate() {
        reader = V4Reader(service = Reader3000().apply { readerId = 0x020304 })
        reader.tags += tag
        VirtualReader.switchOn(reader)
        val functions = RFIDFunctions(context, 2).apply { portName = reader.bluetoothName }
        functions.setProtocolType(12290)
        // setProtocolType sets the handler's baud rate before any connect: 115200 for 12290 and
        // 57600 for 3.
        assertEquals(115200, functions.communicationHandle.baudrate)
        assertEquals(4098, functions.protocolType)
        assertEquals(12290, GlobalParameters.mProtocolType)
        functions.setProtocolType(3)
        assertEquals(57600, functions.communicationHandle.baudrate)
        functions.initialize()
        waitUntil { functions.isConnected }
        // Under protocol type 3, the ID comes from the Reader3000 inside the V4Reader (0x020304);
        // after switching to 4 on the live link, the ID is the V4Reader's own.
        assertEquals(0x020304, functions.readReaderID().readerID)
        functions.setProtocolType(4)
        assertEquals(reader.readerId, functions.readReaderID().readerID)
        assertArrayEquals(epc, functions.identify())
        functions.terminate()
    }

    @Test
    fun verifyReadsBackWhatWasWritten() {
        reader.tags += tag
        connect()
        // the tag keeps a byte other than the one written (seen when it is read back)
        reader.beforeAnswer = { request -> if (request[5] == CMDList_v4.UHF_ReadWords[0]) tag.banks[3][0] = 0x55 }
        assertFalse(v4.writeBytes(epc, 0, hex("66 77"), true))
        assertTrue(v4.writeBytes(epc, 0, hex("66 77"), false))
    }

    @Test
    fun withoutTagsNoTagIsFoundWithinTheFunctionsTimeoutAndReaderErrorsAreThrown() {
        connect()
        val start = System.currentTimeMillis()
        assertNull(v4.identify())
        // At least 200 ms, the mFunctionsTimeout from settings, pass before identify gives null.
        assertTrue(System.currentTimeMillis() - start >= 200)
        // After an identify that found nothing, tagParameters is null and getSensorData(0) returns
        // null.
        assertNull(v4.tagParameters)
        assertNull(v4.getSensorData(0))

        reader.tags += tag
        v4.page = 2
        // Bytes 6 to 9 of page 2 run past the 8-byte TID, so the reader answers ERROR_MEMORY and
        // that number reaches the caller.
        val beyondTid = assertThrows(ReaderErrorException::class.java) { v4.readBytes(epc, 6, 4) }
        assertEquals(V4Reader.ERROR_MEMORY, beyondTid.errorNumber)
    }

    @Test
    fun aDroppedConnectionEndsTheCallsAndTheSameFunctionsConnectAgain() {
        // A new instance that has not called initialize reports not connected.
        assertFalse(RFIDFunctions_v4(context, 2).isConnected)
        reader.tags += tag
        connect()
        reader.dropLink()
        // After dropLink, readReaderID returns null, identify throws CommunicationException and
        // isConnected turns false.
        assertNull(v4.readReaderID())
        assertThrows(CommunicationException::class.java) { v4.identify() }
        assertFalse(v4.isConnected)

        // terminate runs first; then the same v4 object connects again to the reader switched back
        // on.
        v4.terminate()
        VirtualReader.switchOn(reader)
        thread(isDaemon = true) { v4.initialize() } // fails the wait below rather than hanging if connect waits for good
        waitUntil { v4.isConnected }
        assertArrayEquals(epc, v4.identify())
    }

    @Test
    fun aRefusedConnectThrowsAndTheSameFunctionsConnectOnceItsCauseIsGone() {
        VirtualReader.switchOn(reader)
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        v4 = RFIDFunctions_v4(context, 2).apply { portName = reader.bluetoothName }
        // With the adapter off, and then with BLUETOOTH_SCAN denied, initialize throws
        // MssException; once each cause is undone, the same object connects.
        adapter.setEnabled(false)
        assertThrows(MssException::class.java) { v4.initialize() }
        adapter.setEnabled(true)
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        assertThrows(MssException::class.java) { v4.initialize() }
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        v4.initialize()
        waitUntil { v4.isConnected }
        v4.terminate()

        // over BLE, which also needs the location service
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = shadowOf(context.getSystemService(LocationManager::class.java))
        v4 = RFIDFunctions_v4(context, 5)
        adapter.setEnabled(false)
        assertThrows(MssException::class.java) { v4.initialize() }
        adapter.setEnabled(true)
        location.setLocationEnabled(false)
        assertThrows(MssException::class.java) { v4.initialize() }
        location.setLocationEnabled(true)
        v4.initialize()
        // Runs pending main-looper work for 100 ms, so what the BLE connect posted there is
        // processed before the wait for isConnected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitUntil { v4.isConnected }
        assertEquals(reader.readerId, v4.readReaderID().readerID)
    }
}
