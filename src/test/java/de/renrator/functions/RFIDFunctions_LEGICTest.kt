/*
 * Tests RFIDFunctions_LEGIC against LegicReader objects, each holding a list of tags in its field,
 * a hardware string and flags for LEGIC 50 and v4 answers. Every connecting test goes through
 * connect, which repeats the setup RFIDFunctions performs for protocol type 4098. Each test then
 * checks the protocol type and tag type the functions leave in GlobalParameters. Because that
 * state is shared, settings resets it before each test, and connect first drops any earlier link.
 * Other tests cover the LEGIC frame format, the TagParameters type table and the retries when no
 * tag or a wrong pass answers.
 */
package de.renrator.functions

import android.Manifest
import de.renrator.communication.AND_CommHandler
import de.renrator.epcprogrammer.waitUntil
import de.renrator.exceptions.CommunicationException
import de.renrator.exceptions.ReaderErrorException
import de.renrator.exceptions.WrongParameterException
import de.renrator.standin.LegicReader
import de.renrator.standin.LegicReader.Standard
import de.renrator.standin.LegicReader.Tag
import de.renrator.standin.ShadowReaderBluetoothDevice
import de.renrator.standin.ShadowReaderBluetoothSocket
import de.renrator.standin.VirtualReader
import de.renrator.utils.GlobalParameters
import de.renrator.utils.SystemMaskEnum.GROUP_ISO14443A
import de.renrator.utils.SystemMaskEnum.GROUP_ISO14443B
import de.renrator.utils.SystemMaskEnum.GROUP_ISO15693
import de.renrator.utils.SystemMaskEnum.GROUP_LEGIC_FS
import de.renrator.utils.SystemMaskEnum.GROUP_LEGIC_UID
import de.renrator.utils.TagParameters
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
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReaderBluetoothSocket::class, ShadowReaderBluetoothDevice::class])
class RFIDFunctions_LEGICTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var comm: AND_CommHandler
    private lateinit var legic: RFIDFunctions_LEGIC
    /**
     * Nullable because some tests never create a reader; disconnect then skips dropLink.
     */
    private var reader: LegicReader? = null

    /**
     * identifyTagISO15693Type maps these two ISO15693 UIDs to types 246 and 251, as the tag-type
     * test asserts.
     */
    private val nxpUid = hex("E0 04 01 50 12 34 56 78")
    private val fujitsuUid = hex("E0 08 01 00 00 00 12 34")
    private val legicUid = hex("A1 B2 C3 D4")
    private val pass = hex("5A 5A")

    /**
     * Parses space-separated hex pairs, so "5A 5A" gives two bytes of 0x5A; pairs above 7F wrap to
     * negative bytes.
     */
    private fun hex(text: String) = text.split(' ').map { it.toInt(16).toByte() }.toByteArray()
    /**
     * By default this is a 112-byte tag with 4-byte blocks; its size becomes tagMaxLength after
     * identify.
     */
    private fun iso15693(uid: ByteArray = nxpUid, blockLength: Int = 4, size: Int = 112) =
        Tag(Standard.ISO15693, uid, ByteArray(size), blockLength)
    /**
     * The tag has 128 bytes in 1-byte blocks, badge ID P-004711, and optionally a pass that
     * readPersonalBadgeID must then be given.
     */
    private fun legicPrime(pass: ByteArray? = null) = Tag(Standard.LEGIC_PRIME, legicUid, ByteArray(128), 1, "P-004711", pass)

    @Before
    fun settings() {
        // connect and identify overwrite the protocol and tag type in GlobalParameters, which
        // persist between tests, so each test starts from 4098, timeout 300, interface 1356 and
        // tag type 0.
        GlobalParameters.mProtocolType = 4098
        GlobalParameters.mFunctionsTimeout = 300
        GlobalParameters.mInterfaceType = 1356
        GlobalParameters.mTagType = 0
    }

    @After
    fun disconnect() {
        // The isInitialized check covers tests that never connected; connect also calls this to
        // replace an earlier link.
        if (::comm.isInitialized) comm.disconnect()
        reader?.dropLink()
    }

    /** Switches the reader on and connects as RFIDFunctions does for protocol type 4098: one AND_CommHandler at
     *  115200 baud, the LEGIC functions on it, setProtocolType passed on, connect to the port name. */
    private fun connect(reader: LegicReader, vararg tags: Tag): LegicReader {
        // Ends any previous connection, so a single test can connect a second reader into the same
        // comm and legic fields.
        disconnect()
        this.reader = reader
        reader.field.addAll(tags)
        VirtualReader.switchOn(reader)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        GlobalParameters.mPortName = reader.bluetoothName
        comm = AND_CommHandler(context, 2)
        legic = RFIDFunctions_LEGIC(comm, context)
        comm.setBaudrate(115200)
        legic.setProtocolType(GlobalParameters.mProtocolType)
        comm.connect(GlobalParameters.mPortName)
        // Waits for the link so the first call after connect does not run on an unconnected
        // handler.
        waitUntil { comm.isConnected }
        return reader
    }

    @Test
    fun legic40ReaderIdentifiesTagsAndReadsAndWritesTheirMemoryAndBadgeID() {
        val reader = connect(LegicReader("LEGIC reader", legic50 = false, hwInfo = "A1.07"), iso15693())
        val id = legic.readReaderID()
        assertEquals("A1.07", id.hwInfo)
        assertEquals(12345, id.readerID)
        // Reading the ID of a LEGIC 40 reader leaves the protocol type at 4098, unlike a LEGIC 50
        // reader.
        assertEquals(4098, GlobalParameters.mProtocolType)

        GlobalParameters.mSystemMask = GROUP_ISO15693 or GROUP_LEGIC_UID or GROUP_LEGIC_FS
        val uid = legic.identify()
        assertArrayEquals(nxpUid, uid)
        // tagMaxLength equals the 112-byte size of the ISO15693 tag.
        assertEquals(112, legic.tagMaxLength)
        // not a LEGIC tag, so the ISO15693 blocks 1 and 2 are written, keeping their other bytes
        assertTrue(legic.writeBytes(uid, 6, "EPC".toByteArray(), false))
        // With 4-byte blocks, "EPC" at offset 6 covers bytes 6 to 8, in blocks 1 and 2. Reading 6
        // bytes from offset 4 gives 00 00, then E, P, C as 45 50 43, then an untouched 00.
        assertArrayEquals(hex("00 00 45 50 43 00"), legic.readBytes(uid, 4, 6))

        reader.field.clear()
        reader.field += legicPrime()
        val card = legic.identify()
        assertArrayEquals(legicUid, card)
        // tagParameters starts with the UID line and a blank line, followed by the tag type name
        // with its number.
        assertTrue(legic.tagParameters.startsWith("UID: A1 B2 C3 D4\n\nTag type: LEGIC prime (244)"))
        assertEquals("P-004711", legic.readPersonalBadgeID())
        val data = ByteArray(100) { it.toByte() }
        // 100 bytes from offset 20 end at byte 119, inside the 128-byte prime tag.
        assertTrue(legic.writeBytes(card, 20, data, false))
        assertArrayEquals(data, legic.readBytes(card, 20, 100))
    }

    @Test
    fun rfidFunctionsHandLegicTypesToTheLegicFunctions() {
        val reader = LegicReader("LEGIC reader", legic50 = true, hwInfo = "A1.07").also { this.reader = it }
        reader.field += iso15693()
        VirtualReader.switchOn(reader)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // RFIDFunctions takes the port name before setProtocolType and initialize, and for 4098
        // hands the calls to RFIDFunctions_LEGIC.
        val functions = RFIDFunctions(context, 2).apply { portName = reader.bluetoothName }
        functions.setProtocolType(4098)
        functions.initialize()
        waitUntil { functions.isConnected }
        assertEquals(12345, functions.readReaderID().readerID)
        // the reader is a LEGIC 50: the type becomes 12290, still reported as 4098
        assertEquals(12290, GlobalParameters.mProtocolType)
        // protocolType on the functions keeps the caller's value, while the global holds the
        // detected one.
        assertEquals(4098, functions.protocolType)
        GlobalParameters.mSystemMask = GROUP_ISO15693
        assertArrayEquals(nxpUid, functions.identify())
        functions.terminate()
    }

    @Test
    fun legic50ReaderIsDetectedFromItsIdbAndServedWithItsCommands() {
        val reader = connect(LegicReader("LEGIC reader", legic50 = true, hwInfo = "A1.07"),
            Tag(Standard.ISO14443B, hex("11 22 33 44")), iso15693(fujitsuUid, blockLength = 8, size = 2000))
        // The mask leaves out ISO15693, so identify passes over the ISO15693 tag and returns the
        // ISO14443B one, with tag type 250.
        GlobalParameters.mSystemMask = GROUP_ISO14443A or GROUP_ISO14443B
        assertArrayEquals(hex("11 22 33 44"), legic.identify())
        assertEquals(12290, GlobalParameters.mProtocolType)
        assertEquals(4098, legic.protocolType)
        assertEquals(250, GlobalParameters.mTagType)
        // Inserting at index 0 makes this the first tag in the field; identify now returns it,
        // with tag type 247.
        reader.field.add(0, Tag(Standard.ISO14443A, hex("04 A1 B2 C3 D4 E5 F6")))
        assertArrayEquals(hex("04 A1 B2 C3 D4 E5 F6"), legic.identify())
        assertEquals(247, GlobalParameters.mTagType)

        GlobalParameters.mSystemMask = GROUP_ISO15693
        assertArrayEquals(fujitsuUid, legic.identify())
        assertEquals(251, GlobalParameters.mTagType)
        // 8-byte blocks 0 and 1, written once: locked after the write
        assertTrue(legic.writeBytes(fujitsuUid, 5, hex("01 02 03 04 05 06"), true))
        assertArrayEquals(hex("00 01 02 03 04 05 06 00"), legic.readBytes(fujitsuUid, 4, 8))
        // Offset 8 lies in block 1, which the write just before locked, so the reader answers
        // LOCKED and that number reaches the caller.
        val locked = assertThrows(ReaderErrorException::class.java) { legic.writeBytes(fujitsuUid, 8, ByteArray(8), false) }
        assertEquals(LegicReader.LOCKED, locked.errorNumber)

        // a LEGIC 40 reader connected afterwards gets the LEGIC 40 commands again
        connect(LegicReader("LEGIC reader", legic50 = false, hwInfo = "A1.07"), iso15693())
        assertArrayEquals(nxpUid, legic.identify())
        assertEquals(4098, GlobalParameters.mProtocolType)
    }

    @Test
    fun withoutAnAnsweringReaderNothingIsDetectedAndTheCallsGiveNoResult() {
        // This handler never connected, so every call returns null or false instead of throwing.
        val legic = RFIDFunctions_LEGIC(AND_CommHandler(context, 2), context)
        assertNull(legic.readReaderID())
        assertNull(legic.identify())
        assertNull(legic.readBytes(legicUid, 0, 4))
        assertFalse(legic.writeBytes(legicUid, 0, ByteArray(4), false))
        assertNull(legic.readPersonalBadgeID())
        assertNull(legic.tagParameters)
        assertFalse(legic.isConnected)
    }

    @Test
    fun listedHardwareGetsTheV4HardwareQueryAndKeepsItsOwnInfoWhenThatFails() {
        // D3.22 is a listed hardware info, so readReaderID adds a v4 hardware query. Its answer
        // fills hwInformation and fwInfo, while hwInfo stays the reader's own.
        connect(LegicReader("LEGIC reader", legic50 = false, hwInfo = "D3.22", speaksV4 = true))
        legic.readReaderID().let {
            assertEquals("D3.22", it.hwInfo)
            assertEquals("00.4C", it.hwInformation.deviceType)
            assertEquals("03.01.07", it.fwInfo)
        }
        connect(LegicReader("LEGIC reader", legic50 = false, hwInfo = "C4.05", speaksV4 = true))
        assertEquals("C4.05", legic.readReaderID().hwInformation.hwInfo)
        // not listed: no v4 query
        connect(LegicReader("LEGIC reader", legic50 = false, hwInfo = "A1.07", speaksV4 = true))
        assertNull(legic.readReaderID().hwInformation)
        // listed, but the reader gives no v4 answer
        connect(LegicReader("LEGIC reader", legic50 = false, hwInfo = "D3.01"))
        // The handler's timeout is lowered before the query that gets no v4 answer.
        comm.timeout = 200
        legic.readReaderID().let {
            assertNull(it.hwInformation)
            // Without a v4 answer, the LEGIC reader's own firmware info is kept.
            assertEquals("02.10", it.fwInfo)
        }
    }

    @Test
    fun legicFramesCountTheBytesAfterTheFirstAndCarryTheCrcHighByteFirst() {
        val protocol = RFIDFunctions_LEGIC.mProtocol_LEGIC
        // The first frame byte counts the bytes after it: 04 covers command 01, data 00 and the
        // two CRC bytes 43 8A.
        assertArrayEquals(hex("04 01 00 43 8A"), protocol.getCommandToSend(0x01, hex("00"), null, null))
        // The length byte 06 counts the six bytes after it; result 0 and data AA BB are taken from
        // the bytes before the CRC FB ED.
        val answer = hex("06 38 00 AA BB FB ED")
        assertEquals(0, protocol.getResultByte(answer))
        assertArrayEquals(hex("AA BB"), protocol.getDataBytes(answer))
        val swapped = hex("06 38 00 AA BB ED FB")
        // With the two CRC bytes swapped, the same answer yields result byte 0x3F and no data.
        assertEquals(0x3F, protocol.getResultByte(swapped))
        assertNull(protocol.getDataBytes(swapped))
        // sendAndReceive on a handler that never connected throws CommunicationException.
        assertThrows(CommunicationException::class.java) { protocol.sendAndReceive(AND_CommHandler(context, 2), answer) }
    }

    @Test
    fun tagParametersFollowTheTagType() {
        assertEquals(246, TagParameters.identifyTagISO15693Type(nxpUid, false))
        // The boolean marks the UID as given in reversed byte order; the reversed NXP UID still
        // maps to 246.
        assertEquals(246, TagParameters.identifyTagISO15693Type(nxpUid.reversedArray(), true))
        assertEquals(249, TagParameters.identifyTagISO15693Type(hex("E0 07 00 00 12 34 56 78"), false))
        assertEquals(251, TagParameters.identifyTagISO15693Type(fujitsuUid, false))
        assertEquals(245, TagParameters.identifyTagISO15693Type(hex("E0 16 00 00 12 34 56 78"), false))
        // Each tag type carries a block length, an offset and a maximum length; type 0 falls back
        // to 4-byte blocks, no offset, length 0 and the text unknown.
        TagParameters(251).run { assertEquals(listOf(8, 0, 2000), listOf(_iblocklength, _offset, _imaxlength)) }
        TagParameters(244).run { assertEquals(listOf(1, 0, 256), listOf(_iblocklength, _offset, _imaxlength)) }
        TagParameters(0).run {
            assertEquals(listOf(4, 0, 0), listOf(_iblocklength, _offset, _imaxlength))
            assertTrue(toString().startsWith("Tag type: unknown (0)"))
        }
    }

    @Test
    fun noTagAnswersAreRetriedUntilTheFunctionsTimeout() {
        val reader = connect(LegicReader("LEGIC reader", legic50 = false, hwInfo = "A1.07"))
        GlobalParameters.mSystemMask = GROUP_ISO15693 or GROUP_ISO14443A or GROUP_ISO14443B or GROUP_LEGIC_UID
        val start = System.currentTimeMillis()
        assertNull(legic.identify())
        // identify keeps retrying the empty field until mFunctionsTimeout, 300 from settings, has
        // passed, and only then returns null.
        assertTrue(System.currentTimeMillis() - start >= 300)
        assertEquals(2, reader.applState)

        // a tag that enters the field while a read is retried is read
        GlobalParameters.mSystemMask = GROUP_LEGIC_FS
        // The tag arrives after 100 ms, within the 300 timeout, so readBytes returns its 4 zero
        // bytes instead of null.
        thread { Thread.sleep(100); reader.field += legicPrime(pass) }
        assertArrayEquals(ByteArray(4), legic.readBytes(legicUid, 0, 4))
        // a segment with a pass: reader errors are retried as well, then null
        assertNull(legic.readPersonalBadgeID())
        // With no pass or a wrong pass, readPersonalBadgeID returns null after its retries; only
        // the tag's own pass 5A 5A yields the ID.
        assertNull(legic.readPersonalBadgeID(hex("00 00")))
        assertEquals("P-004711", legic.readPersonalBadgeID(pass))

        // With interface type 868 in place of the 1356 from settings, identify throws
        // WrongParameterException.
        GlobalParameters.mInterfaceType = 868
        assertThrows(WrongParameterException::class.java) { legic.identify() }
    }
}
