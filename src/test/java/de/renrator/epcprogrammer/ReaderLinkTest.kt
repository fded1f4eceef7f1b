/*
 * Runs ConnectThread and RFIDFunctions_v4 against a switched-on V4Reader without an activity, and
 * records every ConnectThreadCallback call through a dynamic proxy. connectThread initialises the
 * handler and then starts the thread with fixed write data, so tests can check that this data
 * comes back on failure. called returns the arguments of the first recorded call of a method. The
 * last test leaves out ConnectThread and sends reader-information requests while the reader
 * corrupts its answer.
 */
package de.renrator.epcprogrammer

import android.Manifest
import de.renrator.epcprogrammer.helper.ConnectThread
import de.renrator.epcprogrammer.helper.ConnectThreadCallback
import de.renrator.exceptions.CommunicationException
import de.renrator.functions.RFIDFunctions_v4
import de.renrator.functions.subfunctions.Reader_v4
import de.renrator.standin.ShadowReaderBluetoothDevice
import de.renrator.standin.ShadowReaderBluetoothSocket
import de.renrator.standin.V4Reader
import de.renrator.standin.VirtualReader
import de.renrator.utils.PortTypeEnum
import de.renrator.utils.ReaderIDInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** The rules the connect job rests on: ConnectThread's failure and lost-link paths, and the v4 framing checks. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReaderBluetoothSocket::class, ShadowReaderBluetoothDevice::class])
class ReaderLinkTest {
    private val reader = V4Reader()
    private val handler = RFIDFunctions_v4(RuntimeEnvironment.getApplication(), PortTypeEnum.Bluetooth).apply { portName = reader.bluetoothName }
    /**
     * The proxy is called on the connect thread while the test thread reads the list, so the list
     * tolerates concurrent reads and appends.
     */
    private val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()
    private val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ConnectThreadCallback::class.java)) { _, method, args ->
        calls += method.name to args.orEmpty().toList()
        // handleNotSupportedFound is the only method answered with a value. false makes it refuse
        // the reader, and the other methods get null as their result.
        if (method.name == "handleNotSupportedFound") false else null
    } as ConnectThreadCallback

    /**
     * JUnit builds a new instance for each test, so every test gets its own switched-on reader and
     * handler.
     */
    init {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        VirtualReader.switchOn(reader)
    }

    @After
    fun switchOff() {
        handler.terminate()
        reader.dropLink()
    }

    /**
     * The supported list holds reader ids. An empty one makes this reader unsupported, and the
     * other arguments are the write data that must reach the callback unchanged.
     */
    private fun connectThread(supported: List<Int>) = ConnectThread(handler, ArrayList(supported), callback, "uri", "EPC", 1, "PWD", true)
        .also { handler.initialize(); it.start() }

    private fun called(name: String) = calls.firstOrNull { it.first == name }?.second

    @Test
    fun readerOutOfReachIsReportedAsConnectFailedWithTheWriteData() {
        VirtualReader.inReach = null
        connectThread(emptyList())
        waitUntil { called("connectFailed") != null }

        // connectFailed gets the write data back in the order it was given to ConnectThread.
        assertEquals(listOf("uri", "EPC", 1, "PWD", true), called("connectFailed"))
        assertFalse(handler.isConnected)
    }

    @Test
    fun unsupportedReaderRefusedByTheCallbackIsLeftDisconnected() {
        val thread = connectThread(emptyList())
        waitUntil { called("handleNotSupportedFound") != null && !thread.isAlive }

        // The refused reader's ReaderIDInfo is the first argument. Since the proxy answered false,
        // the thread neither hands it on nor stays connected.
        assertEquals(reader.readerId, (called("handleNotSupportedFound")!![0] as ReaderIDInfo).readerID)
        assertNull(called("readerInfoFound"))
        assertNull(thread.readerInfo)
        assertFalse(handler.isConnected)
    }

    @Test
    fun supportedReaderIsHandedOnAndItsLostLinkReported() {
        val thread = connectThread(listOf(reader.readerId))
        waitUntil { called("readerInfoFound") != null }
        assertEquals(reader.readerId, thread.readerInfo!!.readerID)
        // Accepting a supported reader requests the soft reset on closing.
        assertEquals(listOf(true), called("updateRestartWhenClosing"))

        reader.dropLink()
        waitUntil { called("connectionLost") != null }
        // The lost link withdraws that request with false, clears readerInfo and is not reported
        // as a failed connect.
        assertEquals(listOf(false), calls.last { it.first == "updateRestartWhenClosing" }.second)
        assertNull(thread.readerInfo)
        assertNull(called("connectFailed"))
    }

    @Test
    fun answersWithBadCrcOrWrongSequenceNumberAreRefused() {
        handler.initialize()
        waitUntil { handler.isConnected }
        for (fault in V4Reader.LineFault.values()) {
            // Each fault spoils one answer. The clean query after the loop shows that the link is
            // still usable after each refusal.
            reader.nextAnswerFault = fault
            assertThrows(CommunicationException::class.java) { Reader_v4.getReaderInformation(handler.communicationHandle) }
        }
        assertEquals(reader.readerId, Reader_v4.getReaderInformation(handler.communicationHandle).readerID)
    }
}
