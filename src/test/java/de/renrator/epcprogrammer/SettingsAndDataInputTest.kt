/*
 * Drives the startup, settings and data input screens through clicks, typing, spinners and dialogs
 * before any write, checking what lands in the shared preferences. startApp writes
 * settingsInitialized, builds MainActivity, waits for startup and dismisses the first dialog. Most
 * helpers idle the main looper after acting, so the screen and preferences can be read at once.
 * Scans are fed through GmsBarcodeScanning.textInFrontOfCamera, which tearDown clears. The
 * Bluetooth shadows let the connect test start a connection to a V4Reader once the permissions are
 * granted.
 */
package de.renrator.epcprogrammer

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import de.renrator.epcprogrammer.uiFragments.DataInputFragment
import de.renrator.epcprogrammer.uiFragments.SettingsFragment
import de.renrator.epcprogrammer.uiFragments.StartupFragment
import de.renrator.standin.ShadowReaderBluetoothDevice
import de.renrator.standin.ShadowReaderBluetoothSocket
import de.renrator.standin.V4Reader
import de.renrator.standin.VirtualReader
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The app's screens before a reader is involved, driven as a user drives them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReaderBluetoothSocket::class, ShadowReaderBluetoothDevice::class])
class SettingsAndDataInputTest {

    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * The preference file name and the keys below are written as literals, so these tests also pin
     * the names the app stores under.
     */
    private val prefs get() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("de.renrator.epcprogrammer.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
    private val btPermissions = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    @After
    fun tearDown() {
        // textInFrontOfCamera is static, so without this reset a later test would find a barcode
        // waiting.
        GmsBarcodeScanning.textInFrontOfCamera = null
    }

    private fun startApp(settingsInitialized: Boolean = true) {
        // commit writes synchronously, so the activity built next reads the value.
        prefs.edit().putBoolean("settingsInitialized", settingsInitialized).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { activity.findViewById<Button>(R.id.startup_buttonContinue).isEnabled }
        shownDialog()!!.dismiss()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    /**
     * Idling after each click lets the fragment changes and dialogs the click posts appear before
     * the next check.
     */
    private fun click(id: Int) = view<View>(id).performClick().also { idle() }
    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.main_rootFrameLayout)
    private fun clickDialog(button: Int) = (shownDialog() as AlertDialog).getButton(button).performClick().also { idle() }
    private fun back() = activity.onBackPressed().also { idle() }

    private fun openDataInput() {
        click(R.id.startup_buttonContinue)
        assertTrue(screen() is DataInputFragment)
    }

    private fun scan(barcode: String) {
        GmsBarcodeScanning.textInFrontOfCamera = barcode
        click(R.id.dataInput_buttonStartCamera)
    }

    private fun Spinner.items() = (0 until count).map { getItemAtPosition(it) }

    /** Tag size and filter spinners of the settings row of an encoding. */
    private fun controlRow(encoding: String): Pair<Spinner, Spinner> {
        val rows = view<RecyclerView>(R.id.settings_recyclerControlInfo)
        // Only rows the RecyclerView has laid out are children, and first throws if no row with
        // that encoding name is among them.
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.controlInfo_encodingName).text == encoding }
        return Pair(row.findViewById(R.id.controlInfo_tagSizeSpinner), row.findViewById(R.id.controlInfo_filterSpinner))
    }

    @Test
    fun settingsShowSaveAndComeBack() {
        // Without initialised settings, the settings screen opens first, with lock off, the
        // password 00000000 and 96 bits and filter 0 for both encodings.
        startApp(settingsInitialized = false)
        assertTrue(screen() is SettingsFragment)
        assertTrue(view<RadioButton>(R.id.settings_radioLockOff).isChecked)
        assertEquals("00000000", text(R.id.settings_accessPwd))
        for (encoding in listOf("GIAI", "SGTIN")) {
            assertEquals(listOf(96, 0), controlRow(encoding).toList().map { it.selectedItem })
        }
        // GIAI offers the sizes 96 and 202 and the filters 0 to 7; SGTIN offers 96 and 198.
        assertEquals(listOf(listOf(96, 202), (0..7).toList()), controlRow("GIAI").toList().map { it.items() })
        assertEquals(listOf(96, 198), controlRow("SGTIN").first.items())

        // with the data screen below it (the first dialog comes again after a stop)
        back()
        openDataInput()
        // The full stop and restart cycle brings the first dialog back, and after it the settings
        // screen must still be on top.
        controller.pause().stop().restart().resume()
        idle()
        shownDialog()!!.dismiss()
        idle()
        assertTrue(screen() is SettingsFragment)

        type(R.id.settings_accessPwd, "1234")
        click(R.id.settings_buttonSave)
        // A 4-character password is refused with a toast, and nothing is saved.
        assertEquals("Password must be 4 bytes (8 characters) long", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("lockOption"))

        view<RadioButton>(R.id.settings_radioLockEpc).performClick()
        type(R.id.settings_accessPwd, "A1B2C3D4")
        val (sgtinSize, sgtinFilter) = controlRow("SGTIN")
        sgtinSize.setSelection(1)
        sgtinFilter.setSelection(3)
        idle()
        click(R.id.settings_buttonSave)
        // Locking the EPC bank needs a confirmation. NEGATIVE leaves the screen open and the
        // preferences without lockOption.
        assertTrue(shownDialog()!!.messageText().contains("EPC memory bank"))
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(screen() is SettingsFragment)
        assertFalse(prefs.contains("lockOption"))

        click(R.id.settings_buttonSave)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Confirming saves and opens the data screen.
        assertTrue(screen() is DataInputFragment)
        // The lock-EPC radio is stored as lockOption 1.
        assertEquals(1, prefs.getInt("lockOption", 0))
        assertEquals("A1B2C3D4", prefs.getString("accessPwdHex", ""))
        // The encoding list is stored as JSON under "entries", with encodingName, size and filter
        // for each entry. Index 1 and filter 3 chosen above become 198 and 3.
        val sgtinStored = JSONObject(prefs.getString("barcodeControlInfoList", "")!!).getJSONArray("entries").let { entries ->
            (0 until entries.length()).map { entries.getJSONObject(it) }.first { it.getString("encodingName") == "SGTIN" }
        }
        assertEquals(listOf(198, 3), listOf(sgtinStored.getInt("size"), sgtinStored.getInt("filter")))
        // The data screen's private paramPwdHex, read by reflection, shows that the new password
        // reached that screen directly.
        val dataScreenPwd = DataInputFragment::class.java.getDeclaredField("paramPwdHex").apply { isAccessible = true }
        assertEquals("A1B2C3D4", dataScreenPwd.get(screen()))
        // A dialog is still showing after saving and is dismissed before going back.
        shownDialog()!!.dismiss()
        idle()

        back()
        click(R.id.startup_buttonSettings)
        // Reopening settings from the startup screen shows the saved values, and GIAI keeps its
        // defaults.
        assertTrue(view<RadioButton>(R.id.settings_radioLockEpc).isChecked)
        assertEquals("A1B2C3D4", text(R.id.settings_accessPwd))
        assertEquals(listOf(198, 3), controlRow("SGTIN").toList().map { it.selectedItem })
        assertEquals(listOf(96, 0), controlRow("GIAI").toList().map { it.selectedItem })

        view<RadioButton>(R.id.settings_radioLockOff).performClick()
        back()
        assertTrue(screen() is StartupFragment)
        // Changing the radio and then going back without saving restores nothing in the
        // preferences, returns to startup and shows this toast.
        assertEquals("Changes dismissed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun epcByHandIsCheckedThenAsksForBluetoothAndConnects() {
        startApp()
        openDataInput()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.grantPermissions(*btPermissions)
        // Each bad input gets its own dialog: empty, 126 characters, and 6 characters.
        for ((hex, message) in listOf("" to R.string.dialogEpcEmpty_message, "AB".repeat(63) to R.string.dialogEpcLength_message,
                "AABBCC" to R.string.dialogEpcHexLength_message)) {
            type(R.id.dataInput_epcDataHex, hex)
            click(R.id.dataInput_buttonContinue)
            assertEquals(activity.getString(message), shownDialog()!!.messageText())
            shownDialog()!!.dismiss()
        }
        // Invalid input is stopped before any permission request or connect.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.dialogSaving_Progress) != null })

        // Bluetooth permissions refused for good: the way to the app settings
        app.denyPermissions(*btPermissions)
        type(R.id.dataInput_epcDataHex, "AABBCCDD")
        click(R.id.dataInput_buttonContinue)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(btPermissions.toList(), request.requestedPermissions.toList())
        // Both permissions are denied while no rationale is set, so the app points to the app
        // settings instead of asking again.
        val denied = IntArray(2) { PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        idle()
        assertEquals(activity.getString(R.string.permission_bt_settings_message), shownDialog()!!.messageText())
        shownDialog()!!.dismiss()

        // the rationale first, then the request; granted, with the reader switched on, the connection starts
        val reader = V4Reader()
        VirtualReader.switchOn(reader)
        // With a rationale due, the explanation dialog comes first, and its POSITIVE button makes
        // the request.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true)
        click(R.id.dataInput_buttonContinue)
        assertEquals(activity.getString(R.string.permission_bt_message), shownDialog()!!.messageText())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val secondRequest = shadowOf(activity).lastRequestedPermission
        app.grantPermissions(*btPermissions)
        // A zero-filled IntArray means granted, since PackageManager.PERMISSION_GRANTED is 0.
        activity.onRequestPermissionsResult(secondRequest.requestCode, secondRequest.requestedPermissions, IntArray(2))
        idle()
        // Granting leads straight to connecting, and the progress dialog shows it.
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.dialogSaving_Progress) != null })
        // Stopping the activity ends the connection before the reader's link is dropped.
        controller.pause().stop()
        reader.dropLink()
    }

    @Test
    fun scannedBarcodesAndDigitalLinksFillTheDataScreen() {
        // The stored list sets the SGTIN filter to 3, which shows up in both control info texts
        // below.
        prefs.edit().putString("barcodeControlInfoList",
            """{"entries":[{"encodingName":"GIAI","size":96,"filter":0},{"encodingName":"SGTIN","size":96,"filter":3}]}""").commit()
        startApp()
        openDataInput()

        scan("(01)80614141123458(21)6789")
        assertEquals("urn:epc:id:sgtin:0614141.812345.6789", text(R.id.dataInput_epcUri))
        assertEquals("3074257BF7194E4000001A85", text(R.id.dataInput_epcDataHex))
        assertEquals("SGTIN-96, Filter: 3", text(R.id.dataInput_epcControlInfo))
        // A scanned value locks the hex field and shows the button that can unlock it again.
        assertFalse(view<EditText>(R.id.dataInput_epcDataHex).isEnabled)
        assertEquals(View.VISIBLE, view<Button>(R.id.dataInput_buttonReEnableEpcDataHex).visibility)

        scan("https://id.gs1.org/01/09506000134352/21/12345")
        assertEquals("https://id.gs1.org/01/09506000134352/21/12345", text(R.id.dataInput_epcUri))
        assertEquals("F730950600013435205181C8", text(R.id.dataInput_epcDataHex))
        assertEquals("SGTIN+, Filter: 3", text(R.id.dataInput_epcControlInfo))

        // an ordinary barcode after a digital link
        scan("(01)80614141123458(21)6789")
        // After a digital link, an ordinary element string goes back to SGTIN-96.
        assertEquals("3074257BF7194E4000001A85", text(R.id.dataInput_epcDataHex))

        click(R.id.dataInput_buttonReEnableEpcDataHex)
        assertEquals("Discard optically scanned information?", shownDialog()!!.messageText())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Confirming the discard clears all three fields, makes the hex field editable again and
        // hides the button.
        assertEquals(listOf("", "", ""), listOf(R.id.dataInput_epcUri, R.id.dataInput_epcDataHex, R.id.dataInput_epcControlInfo).map { text(it) })
        assertTrue(view<EditText>(R.id.dataInput_epcDataHex).isEnabled)
        assertEquals(View.GONE, view<Button>(R.id.dataInput_buttonReEnableEpcDataHex).visibility)
    }

    @Test
    fun unknownCompanyPrefixIsSavedOnRequestAndErrorsAreShown() {
        startApp()
        openDataInput()
        // Kept so that the refused save below can be checked as leaving the stored prefixes
        // unchanged.
        val storedPrefixes = prefs.getString("customGpcEntry", "")

        scan("(01)03012345678906(21)5")
        // The dialog shows digits 2 to 13 of the GTIN 03012345678906, that is, without the leading
        // 0 and the check digit 6.
        assertEquals("301234567890", shownDialog()!!.findViewById<TextView>(R.id.dialogCompany_scanned).text.toString())
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        // NEGATIVE stores nothing.
        assertEquals(storedPrefixes, prefs.getString("customGpcEntry", ""))

        scan("(01)03012345678906(21)5")
        // The unknown-company scan leaves the data fields empty until a prefix is saved.
        assertEquals("", text(R.id.dataInput_epcUri))
        // Picking entry 2 of the dropdown stores the 8-digit company 30123456.
        shownDialog()!!.findViewById<Spinner>(R.id.dialogCompany_dropDown).setSelection(2)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(prefs.getString("customGpcEntry", "")!!.contains("\"30123456\""))
        scan("(01)03012345678906(21)5")
        // The same barcode now decodes with the saved 8-digit company, which leaves 5 item digits.
        assertEquals("urn:epc:id:sgtin:30123456.07890.5", text(R.id.dataInput_epcUri))
        assertEquals("3010E5D2E007B48000000005", text(R.id.dataInput_epcDataHex))

        scan("(01)02012345678901(21)1")
        // Decoder failures reach the user as a dialog whose message ends with "Problem: " and the
        // decoder's reason text.
        assertTrue(shownDialog()!!.messageText().endsWith("Problem: Company not supported for GTIN"))
        shownDialog()!!.dismiss()
        scan("(8004)06141410123")
        assertTrue(shownDialog()!!.messageText().endsWith("Problem: Asset Reference field has invalid leading zero"))
    }
}
