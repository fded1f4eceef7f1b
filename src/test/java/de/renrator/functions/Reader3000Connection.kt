package de.renrator.functions

import android.Manifest
import de.renrator.communication.AND_CommHandler
import de.renrator.epcprogrammer.waitUntil
import de.renrator.standin.Reader3000
import de.renrator.standin.VirtualReader
import de.renrator.utils.GlobalParameters
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Connects to the 3000 reader stand-in over Bluetooth the way RFIDFunctions does for protocol type 3: one
 * AND_CommHandler (port type 2) handed to RFIDFunctions_3000, port name, protocol type 3 and its baud rate, the
 * default system mask and a short function timeout in GlobalParameters, then connect to GlobalParameters.mPortName.
 * The answer timeout is raised: the stand-in answers at once, but a loaded test machine can be slow.
 */
fun connect3000(reader: Reader3000): RFIDFunctions_3000 {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    VirtualReader.switchOn(reader)
    val commHandler = AND_CommHandler(app, 2)
    val functions = RFIDFunctions_3000(commHandler, app)
    GlobalParameters.mPortName = reader.bluetoothName
    GlobalParameters.mProtocolType = 3
    commHandler.setBaudrate(57600)
    commHandler.setTimeout(5000)
    GlobalParameters.mSystemMask = 3567
    GlobalParameters.mFunctionsTimeout = 300
    GlobalParameters.mTagType = 0
    commHandler.connect(GlobalParameters.mPortName)
    waitUntil { commHandler.isConnected }
    return functions
}
