/*
 * Drives MainActivity's reader jobs against a V4Reader switched on through VirtualReader, with the
 * Bluetooth socket, device and GATT classes shadowed. openDataScreen marks the settings as
 * initialised, grants the Bluetooth permissions, walks past the startup dialog to
 * DataInputFragment and types EPC. The connect tests then press continue. The write tests skip
 * connect and licence checking through behindLicenceCheck, which sets a connected RFIDFunctions_v4
 * into MainActivity by reflection and calls the connect callback as ConnectThread does. Results
 * are read from the waiting screen's progress text, the shown dialogs and the reader's tag
 * objects. switchOff then terminates any handler and drops the link.
 */
package de.renrator.epcprogrammer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.renrator.epcprogrammer.helper.ConnectThreadCallback
import de.renrator.epcprogrammer.uiFragments.DataInputFragment
import de.renrator.epcprogrammer.uiFragments.WaitingForTagFragment
import de.renrator.functions.RFIDFunctions_v4
import de.renrator.standin.ShadowReaderBluetoothDevice
import de.renrator.standin.ShadowReaderBluetoothGatt
import de.renrator.standin.ShadowReaderBluetoothSocket
import de.renrator.standin.V4Reader
import de.renrator.standin.VirtualReader
import de.renrator.utils.HelperFunctions
import de.renrator.utils.PortTypeEnum
import de.renrator.utils.ReaderIDInfo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The reader jobs from MainActivity: connect, licence check, write (behind the licence check), leaving the app. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReaderBluetoothSocket::class, ShadowReaderBluetoothDevice::class, ShadowReaderBluetoothGatt::class])
class ReaderJobsTest {
    /**
     * A fresh reader per test instance. Tests add tags to it, press its trigger or hook
     * beforeAnswer before the job starts.
     */
    private val reader = V4Reader()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Stays null unless behindLicenceCheck ran, so switchOff terminates a handler only for the
     * tests that made one.
     */
    private var handler: RFIDFunctions_v4? = null
    /**
     * Kept from the first readReaderID so that waitingScreen can open the waiting screen again
     * with the same reader info.
     */
    private lateinit var readerInfo: ReaderIDInfo

    @Before
    fun openDataScreen() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // With settingsInitialized true, the continue button leads to the data screen instead of
        // settings. commit writes it before the activity is built and reads it.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putBoolean(app.getString(R.string.prefkey_settingsInitialized), true).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        val continueButton = activity.findViewById<Button>(R.id.startup_buttonContinue)
        waitUntil { continueButton.isEnabled }
        // The first dialog appears at every start and is dismissed before continue is pressed.
        shownDialog()!!.dismiss()
        continueButton.performClick()
        waitUntil { screen() is DataInputFragment }
        // The EPC that every write test expects on the tag afterwards. It is the SGTIN-96 hex that
        // GS1DecoderTest traces.
        activity.findViewById<EditText>(R.id.dataInput_epcDataHex).setText(EPC)
    }

    @After
    fun switchOff() {
        // Terminating first ends the handler's own connection before the reader's link is dropped.
        handler?.terminate()
        reader.dropLink()
    }

    @Test
    fun connectReadsTheReaderWhoseLicenceCheckRefusesItThenOffersThePicker() {
        VirtualReader.switchOn(reader)
        activity.findViewById<Button>(R.id.dataInput_buttonContinue).performClick()
        // The reader's id is not in the app's supported list, so the connect job ends in the
        // not-supported dialog.
        waitUntil { shownDialog()?.messageText() == activity.getString(R.string.dialogNotSupportedReader_message) }

        // getShownDialogs keeps every dialog ever shown, so this proves that the progress dialog
        // appeared during connecting even though it is gone now.
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.dialogSaving_Progress) != null })
        // A refused reader is not stored as a licensed device.
        assertEquals("", preferences().getString(activity.getString(R.string.prefkey_licensedDevices), ""))
        shownDialog()!!.dismiss()
        // Dismissing the not-supported dialog leads to the picker, whose first entry is the
        // reader's Bluetooth name.
        waitUntil { picker()?.listView?.adapter?.getItem(0) == reader.bluetoothName }
    }

    @Test
    fun silentReaderGivesRetryChangeCancelAndThePickedProReaderIsReachedOverBle() {
        val pro = V4Reader("PENsolid PRO 1")
        VirtualReader.switchOn(pro)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Adds two bonded devices: a second one named like the readers, and a headset. The picker
        // assertion below shows that the headset is left out.
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device("PENsolid 0", "00:11:22:33:44:56") + device("Headset", "00:11:22:33:44:57"))
        // With nothing in reach, no reader answers, so the connect fails and offers RETRY, CHANGE
        // and CANCEL.
        VirtualReader.inReach = null
        activity.findViewById<Button>(R.id.dataInput_buttonContinue).performClick()
        waitUntil { shownDialog()?.messageText() == activity.getString(R.string.dialogConnectFail_message) }

        val failed = shownDialog() as AlertDialog
        assertEquals(listOf("RETRY", "CHANGE", "CANCEL"), listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
            DialogInterface.BUTTON_NEGATIVE).map { failed.getButton(it).text.toString() })
        // pro is put in reach before CHANGE is pressed, so that picking it afterwards can connect.
        VirtualReader.inReach = pro
        failed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitUntil { picker() != null }
        val list = picker()!!.listView
        assertEquals(listOf("PENsolid PRO 1", "PENsolid 0"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        list.performItemClick(null, 0, 0)
        // Moves the main-looper clock on by 100 ms, so that tasks posted with a short delay after
        // the pick run before polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitUntil { shownDialog()?.messageText() == activity.getString(R.string.dialogNotSupportedReader_message) }

        // Picking a device stores its name as the port name and BluetoothLE as the port type. The
        // type is stored as an Int, so it is read with getInt.
        assertEquals("PENsolid PRO 1", preferences().getString(activity.getString(R.string.prefkey_portName), ""))
        assertEquals(PortTypeEnum.BluetoothLE, preferences().getInt(activity.getString(R.string.prefkey_portType), 0))
        // pro is not the field reader, so switchOff would not drop its link.
        pro.dropLink()
    }

    @Test
    fun writeJobWritesTheEpcOnTriggerShowsSuccessAndEmptiesTheDataScreen() {
        // A tag holding twelve 0x11 bytes as its EPC, which differs from EPC, so a real write is
        // needed.
        val tag = V4Reader.Tag(0x3000, ByteArray(12) { 0x11 })
        reader.tags.add(tag)
        behindLicenceCheck(lockOption = 0)
        // The text is built from the values that readReaderID returned for this reader.
        assertEquals("ReaderID: 70196 - HW: 01.02 - FW: 03.04.05", text(R.id.waitForTag_readerInfo))
        waitUntil { text(R.id.waitForTag_progressText) == activity.getString(R.string.waitForTag_pressScanToStart) }

        // The waiting screen starts writing only once the trigger is pressed.
        reader.triggerPressed = true
        waitUntil { activity.findViewById<View>(R.id.waitForTag_checkMarkGreen).isShown }
        assertEquals(activity.getString(R.string.waitForTag_programmed), text(R.id.waitForTag_progressText))
        assertArrayEquals(HelperFunctions.hexStrToBytes(EPC), tag.epc)
        // The PC word stays 30 00, since the tag was created with 0x3000.
        assertArrayEquals(byteArrayOf(0x30, 0), tag.pc)
        // the write thread posts the return after the check mark: let the clock run until it has come
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); screen() is DataInputFragment }
        // Going back to the data screen empties its hex field.
        assertEquals("", text(R.id.dataInput_epcDataHex))
    }

    @Test
    fun leavingTheAppSoftResetsTheReaderAndEndsTheConnection() {
        val handler = behindLicenceCheck(lockOption = 0)
        // Stopping the activity performs the soft reset requested by
        // updateRestartWhenClosing(true) in behindLicenceCheck, exactly once, and ends the
        // connection.
        controller.pause().stop()

        assertEquals(1, reader.softResets)
        assertFalse(handler.isConnected)
    }

    @Test
    fun writeRulesAlreadyCorrectEpcIsOnlyLockedAndARefusedLockIsReported() {
        // The tag already carries EPC with PC 0x3400, so the job has only the lock left to do.
        val tag = V4Reader.Tag(0x3400, HelperFunctions.hexStrToBytes(EPC))
        reader.tags.add(tag)
        // The trigger is pressed before the screen opens, so the job starts writing right away.
        reader.triggerPressed = true
        behindLicenceCheck(lockOption = 1)
        waitUntil { text(R.id.waitForTag_progressText) == activity.getString(R.string.waitForTag_programmedAndLocked) }
        // The PC is still 34 00, so the EPC bank was not rewritten.
        assertArrayEquals(byteArrayOf(0x34, 0), tag.pc)
        assertEquals(3, tag.lockBits[2])

        // With lockBits[2] set to 1, the second run on a reopened screen reports
        // programmedButNotLock instead of success.
        tag.lockBits[2] = 1
        waitingScreen(lockOption = 1)
        waitUntil { text(R.id.waitForTag_progressText).startsWith(activity.getString(R.string.waitForTag_programmedButNotLock)) }
    }

    @Test
    fun writeRulesAccessPasswordOpensTheLockedTagAndAWrongOneFails() {
        val tag = V4Reader.Tag(0x3000, ByteArray(12), HelperFunctions.hexStrToBytes("11223344"))
        // lockBits[2] = 2 together with the access password given above makes the tag need that
        // password for the write.
        tag.lockBits[2] = 2
        reader.tags.add(tag)
        reader.triggerPressed = true
        // DEADBEEF does not match the tag's password, so the write fails and the EPC stays all
        // zeros.
        behindLicenceCheck(lockOption = 2, password = "DEADBEEF")
        waitUntil { text(R.id.waitForTag_progressText).startsWith(activity.getString(R.string.waitForTag_programmingFailed)) }
        assertArrayEquals(ByteArray(12), tag.epc)

        // The same tag on a reopened screen with the right password gets the EPC and, with lock
        // option 2, all lock bits set to 3.
        waitingScreen(lockOption = 2, password = "11223344")
        waitUntil { text(R.id.waitForTag_progressText) == activity.getString(R.string.waitForTag_programmedAndLocked) }
        assertArrayEquals(HelperFunctions.hexStrToBytes(EPC), tag.epc)
        assertTrue(tag.lockBits.all { it == 3 })
    }

    @Test
    fun writeRulesTagTakenAwayMidWriteIsWrittenWhenItIsBack() {
        val tag = V4Reader.Tag(0x3000, ByteArray(12) { 0x22 })
        reader.tags.add(tag)
        var removed = false
        // beforeAnswer runs before the reader answers each request. It empties the tag list once,
        // at the first request that matches these bytes, so the tag vanishes mid-write.
        reader.beforeAnswer = { request ->
            if (!removed && request.size > 14 && request[7] == 0xA2.toByte() && request[14].toInt() == 2) {
                reader.tags.clear(); removed = true
            }
        }
        reader.triggerPressed = true
        behindLicenceCheck(lockOption = 0)
        // With the tag gone, the screen goes back to searching instead of failing.
        waitUntil { removed && text(R.id.waitForTag_progressText) == activity.getString(R.string.waitForTag_searching) }
        // Putting the same tag object back lets the retried write reach it and finish.
        reader.tags.add(tag)
        waitUntil { text(R.id.waitForTag_progressText) == activity.getString(R.string.waitForTag_programmed) }
        assertArrayEquals(HelperFunctions.hexStrToBytes(EPC), tag.epc)
    }

    @Test
    fun writeRulesDroppedLinkCancelsTheWrite() {
        behindLicenceCheck(lockOption = 0)
        waitUntil { text(R.id.waitForTag_progressText) == activity.getString(R.string.waitForTag_pressScanToStart) }
        // The link drops while the screen waits for the trigger, and the progress text must then
        // contain the cancelled message.
        reader.dropLink()
        waitUntil { activity.getString(R.string.waitForTag_processCancelled) in text(R.id.waitForTag_progressText) }
    }

    /**
     * The tests of the write job begin behind the licence check: a connected handler, and what ConnectThread does
     * once a licensed reader is found (it asks for the soft reset on closing and opens the waiting-for-tag screen).
     */
    private fun behindLicenceCheck(lockOption: Int, password: String = "00000000"): RFIDFunctions_v4 {
        VirtualReader.switchOn(reader)
        // A new handler connects over classic Bluetooth to the reader's name. initialize starts
        // the connection, which is then awaited through isConnected.
        val connected = RFIDFunctions_v4(activity.applicationContext, PortTypeEnum.Bluetooth).apply { portName = reader.bluetoothName; initialize() }
        handler = connected
        waitUntil { connected.isConnected }
        // Replaces MainActivity's private rfidHandler, so the screen's jobs and onStop use this
        // connection. Renaming the field breaks the test at run time.
        MainActivity::class.java.getDeclaredField("rfidHandler").apply { isAccessible = true }.set(activity, connected)
        // The !! fails the test if the reader does not answer the ID request.
        readerInfo = connected.readReaderID()!!
        // ConnectThread makes this call with true once it accepts a reader, as ReaderLinkTest
        // checks.
        callback().updateRestartWhenClosing(true)
        waitingScreen(lockOption, password)
        return connected
    }

    /** Opens the waiting-for-tag screen (again) as ConnectThread does. */
    private fun waitingScreen(lockOption: Int, password: String = "00000000") {
        // An open waiting screen is popped first, so that a new instance receives the new lock
        // option and password.
        if (screen() is WaitingForTagFragment) activity.supportFragmentManager.popBackStackImmediate()
        // An empty URI is passed, with EPC as the hex, and true as the last flag, as
        // ConnectThreadCallback's readerInfoFound takes them.
        callback().readerInfoFound(readerInfo, "", EPC, lockOption, password, true)
        waitUntil { screen() is WaitingForTagFragment }
    }

    /**
     * connectCallback is a private field read by reflection, so it has to keep that name.
     */
    private fun callback() = MainActivity::class.java.getDeclaredField("connectCallback").apply { isAccessible = true }.get(activity) as ConnectThreadCallback
    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.main_rootFrameLayout)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun preferences() = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    /**
     * Only an AlertDialog built with a list has a listView, which tells the picker apart from
     * message dialogs.
     */
    private fun picker() = (shownDialog() as? AlertDialog)?.takeIf { it.listView != null }
    private fun device(name: String, address: String) = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    companion object {
        const val EPC = "3074257BF7194E4000001A85"
    }
}
