package de.renrator

import android.Manifest
import de.renrator.functions.RFIDFunctions
import de.renrator.functions.subfunctions.ISO18000_6_v4
import de.renrator.standin.ShadowReaderBluetoothDevice
import de.renrator.standin.ShadowReaderBluetoothSocket
import de.renrator.standin.V4Reader
import de.renrator.standin.VirtualReader
import de.renrator.utils.HelperFunctions.bytesToHexStr
import de.renrator.utils.HelperFunctions.hexStrToBytes
import de.renrator.utils.PortTypeEnum
import de.renrator.utils.ProtocolTypeEnum
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A short caller of the reader library, run by hand (not part of the test run; README: how to call it). Switches on
 * the v4 reader stand-in with two UHF tags, connects RFIDFunctions to it over Bluetooth, prints the reader ID and the
 * tags in the field, writes the user memory of the first tag and reads it back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReaderBluetoothSocket::class, ShadowReaderBluetoothDevice::class])
class V4Example {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val reader = V4Reader("PENsolid 0")
        reader.tags += V4Reader.Tag(0x3000, hexStrToBytes("3014257BF7194E4000001A85"), user = ByteArray(32))
        reader.tags += V4Reader.Tag(0x3000, hexStrToBytes("E2801105200074CF085B0B42"), antenna = 2)
        VirtualReader.switchOn(reader)

        val rfid = RFIDFunctions(context, PortTypeEnum.Bluetooth)
        rfid.setPortName("PENsolid 0")          // part of the bonded reader's name, or its MAC address
        rfid.setProtocolType(ProtocolTypeEnum.Protocol_v4)
        rfid.initialize()
        repeat(250) { if (!rfid.isConnected) Thread.sleep(20) }
        println("Reader:\n${rfid.readReaderID()}")

        for (tag in ISO18000_6_v4.readUIIs(rfid.communicationHandle)) {
            println("Tag in the field: PC ${bytesToHexStr(tag.pcBytes)}, EPC ${bytesToHexStr(tag.uiiBytes)}")
        }

        val epc = rfid.identify()
        rfid.setPage(3)                         // memory bank 3: user memory
        val data = "Hello, tag".toByteArray()
        println("Written to ${bytesToHexStr(epc)}: ${rfid.writeBytes(epc, 0, data, true)}")
        println("Read back: ${String(rfid.readBytes(epc, 0, data.size))}")
        rfid.terminate()
    }
}
