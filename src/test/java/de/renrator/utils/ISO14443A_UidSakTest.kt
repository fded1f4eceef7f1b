/*
 * Connects RFIDFunctions_3000 to a Reader3000 object through Robolectric shadows of the Bluetooth
 * socket and device, and puts one ISO 14443-A tag at a time in its list. It then checks the tag
 * type number that readUID followed by getTagType returns. One test covers SAK 0x00, where a
 * version answer, a transparent answer or block 0x10 decides. The other checks the mapping from
 * SAK alone on ISO14443A_UidSak, with no connection.
 */
package de.renrator.utils

import de.renrator.functions.RFIDFunctions_3000
import de.renrator.functions.connect3000
import de.renrator.functions.subfunctions.ISO14443A_3000
import de.renrator.standin.Reader3000
import de.renrator.standin.Reader3000.Iso14443aTag
import de.renrator.standin.ShadowReaderBluetoothDevice
import de.renrator.standin.ShadowReaderBluetoothSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReaderBluetoothSocket::class, ShadowReaderBluetoothDevice::class])
class ISO14443A_UidSakTest {

    /**
     * Holds the tags each lookup sees; tagTypeOf replaces its list every time.
     */
    private val reader = Reader3000()
    private var functions: RFIDFunctions_3000? = null

    @After
    fun switchOff() {
        // Ends the connection and drops the link after each test; functions stays null in the test
        // that never connects.
        functions?.terminate()
        reader.dropLink()
    }

    /** The tag type as identify finds it: select the tag (UID and SAK), then ask it further where the SAK leaves it open. */
    private fun tagTypeOf(tag: Iso14443aTag): Int {
        // Clearing first leaves exactly one tag for each lookup.
        reader.tags.clear()
        reader.tags += tag
        val comm = functions!!.communicationHandle
        return ISO14443A_3000.readUID(comm).getTagType(comm)
    }

    /**
     * A version answer in the layout NTAG_VersionInfo reads, with only subtype and storage size
     * varying.
     */
    private fun version(subType: Int, storageSize: Int) = byteArrayOf(0, 4, 4, subType.toByte(), 1, 0, storageSize.toByte(), 3)

    @Test
    fun tagTypeFromNtagVersionTransparentAnswerAndBlock0x10() {
        functions = connect3000(reader)
        val uid = byteArrayOf(0x04, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77)
        // UID and SAK stay the same, so subtype and storage size together pick the type, and pairs
        // not matched here fall to 192.
        assertEquals(177, tagTypeOf(Iso14443aTag(uid, 0x00, version = version(0x02, 0x0F))))
        assertEquals(182, tagTypeOf(Iso14443aTag(uid, 0x00, version = version(0x01, 0x0B))))
        assertEquals(181, tagTypeOf(Iso14443aTag(uid, 0x00, version = version(0x05, 0x15))))
        assertEquals(192, tagTypeOf(Iso14443aTag(uid, 0x00, version = version(0x02, 0x20))))
        assertEquals(192, tagTypeOf(Iso14443aTag(uid, 0x00, version = version(0x07, 0x0F))))

        // no GET_VERSION: a 9-byte answer starting 0xAF to the transparent command, and the tag is selected again
        assertEquals(193, tagTypeOf(Iso14443aTag(uid, 0x00, List(4) { ByteArray(4) }, transparentAnswer = ByteArray(9).also { it[0] = 0xAF.toByte() })))
        assertNotNull(ISO14443A_3000.readBlock(functions!!.communicationHandle, 0))
        // An eight-byte answer that starts with 0xAF does not give 193.
        assertEquals(192, tagTypeOf(Iso14443aTag(uid, 0x00, transparentAnswer = ByteArray(8).also { it[0] = 0xAF.toByte() })))
        // else block 0x10 decides
        assertEquals(176, tagTypeOf(Iso14443aTag(uid, 0x00, List(0x11) { ByteArray(4) })))
        assertEquals(192, tagTypeOf(Iso14443aTag(uid, 0x00, List(0x10) { ByteArray(4) })))
    }

    @Test
    fun tagTypeFromSakAlone() {
        // SAK 0x28 maps like 0x08, and 0x00 gives 192 on its own.
        val types = mapOf(0x08 to 196, 0x18 to 197, 0x09 to 198, 0x10 to 199, 0x11 to 200, 0x20 to 201, 0x28 to 196, 0x0A to 247, 0x00 to 192)
        for ((sak, type) in types) assertEquals("SAK $sak", type, ISO14443A_UidSak(ByteArray(4), sak.toByte()).tagType)
        assertTrue(ISO14443A_UidSak(ByteArray(4), 0x00).isFurtherCommunicationNeededToGetTagType)
        // SAK 0x44 also needs more commands, while 0x08 is settled by the SAK.
        assertTrue(ISO14443A_UidSak(ByteArray(4), 0x44).isFurtherCommunicationNeededToGetTagType)
        assertFalse(ISO14443A_UidSak(ByteArray(4), 0x08).isFurtherCommunicationNeededToGetTagType)
    }
}
