/*
 * Runs the tag-programming flow by swapping the startup, settings, data-input and waiting-for-tag
 * fragments in one frame layout and answering each fragment's listener callbacks. A background
 * thread fills the GCP prefix list and per-encoding control info from a raw JSON resource and
 * shared preferences, and GS1Decoder reads both lists under the activity's lock to turn scanned
 * barcode text into an EPC. When the user presses next, the EPC hex is checked and the reader
 * handler is created if needed. If the reader is not connected, ConnectThread starts and its
 * callback object later opens the waiting fragment or a failure or unsupported-reader dialog;
 * otherwise the waiting fragment opens at once. Resuming that fragment starts WriteThread, and the
 * activity tells ConnectThread whenever a write or a camera scan is running. onStop cancels both
 * threads and terminates the handler unless a camera scan is in progress.
 */
package de.renrator.epcprogrammer

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import de.renrator.epcprogrammer.exceptions.DecodeUriException
import de.renrator.epcprogrammer.exceptions.EncodeEpcException
import de.renrator.epcprogrammer.exceptions.UnknownCompanyException
import de.renrator.epcprogrammer.helper.BluetoothDeviceListAdapter
import de.renrator.epcprogrammer.helper.ConnectThread
import de.renrator.epcprogrammer.helper.ConnectThreadCallback
import de.renrator.epcprogrammer.helper.ControlInfoRFID
import de.renrator.epcprogrammer.helper.ConverterFunctions
import de.renrator.epcprogrammer.helper.DataInputCommCallback
import de.renrator.epcprogrammer.helper.GCPPrefix
import de.renrator.epcprogrammer.helper.GS1Decoder
import de.renrator.epcprogrammer.helper.IsReaderLicensedThread
import de.renrator.epcprogrammer.helper.RfidEventsCallback
import de.renrator.epcprogrammer.helper.RfidReaderInterfaceParams
import de.renrator.epcprogrammer.helper.StartupCommCallback
import de.renrator.epcprogrammer.helper.WriteThread
import de.renrator.epcprogrammer.uiFragments.DataInputFragment
import de.renrator.epcprogrammer.uiFragments.SettingsFragment
import de.renrator.epcprogrammer.uiFragments.StartupFragment
import de.renrator.epcprogrammer.uiFragments.WaitingForTagFragment
import de.renrator.functions.RFIDFunctions_v4
import de.renrator.functions.subfunctions.Reader_v4
import de.renrator.utils.PermissionFunctions
import de.renrator.utils.PortTypeEnum
import de.renrator.utils.ReaderIDInfo

import java.util.Calendar

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject


/**
 * The activity owns all reader, thread, dialog and preference state. The fragments report user
 * actions through these listener interfaces and receive data back only through the callback
 * objects they hand over on resume.
 */
class MainActivity : AppCompatActivity(), StartupFragment.OnStartupInteractionListener, DataInputFragment.OnDataInputInteractionListener,
                        SettingsFragment.OnSettingsInteractionListener, WaitingForTagFragment.OnWaitForTagInteractionListener {


    /**
     * Dialogs, toasts and fragment callbacks started from ConnectThread or the parse thread are
     * posted here so they run on the main looper.
     */
    private val uiHandler = Handler ( Looper.getMainLooper() )

    /**
     * Written as true by the parse thread at the end of settingsLoadBarcodeParams and read on the
     * main thread in onStartupResumed; volatile makes that write visible across the two threads.
     */
    @Volatile
    private var settingsLoad = false

    //rfid execution
    private var rfidHandler : RFIDFunctions_v4?=null
    /**
     * Kept after a successful connect, because its readerInfo supplies the reader text shown when
     * fragments resume. startConnectThread cancels any existing thread before replacing it.
     */
    private var connectThread : ConnectThread ?= null
    /**
     * At most one write runs at a time: startWriteThread cancels the previous thread first, and
     * onWaitForTagCompleted and onStop cancel it and clear it.
     */
    private var writeThread : WriteThread ?= null

    //fragment communications
    private var dataInputCallback : DataInputCommCallback ?= null
    /**
     * Captured from StartupFragment in onStartupResumed. It is still null if the parse thread
     * finishes before that fragment resumes, in which case onStartupResumed delivers the
     * completion instead.
     */
    private var startupCallback : StartupCommCallback?  = null

    //gs1 handling
    private val gcpPrefixList = ArrayList<GCPPrefix>()
    /**
     * Holds the tag size and filter value for each encoding, for use by GS1Decoder. It is changed
     * only by settingsSaveAddOrUpdateControlInfo, which is synchronized on the activity.
     */
    private val controlInfoList = ArrayList<ControlInfoRFID>()


    //swVersion --> to check if reader is in allowed list
    private var swVersionName : String? = null

    //fast reference to user settings
    private val supportedReaderList = ArrayList<Int>()
    /**
     * Set by ConnectThread through the callback below. When it is true, onStop soft-resets the
     * reader before terminating the handler.
     */
    private var restartWhenClosing = false

    //dialogues (fast reference)
    private var dialogConnecting : AlertDialog?=null
    /**
     * Kept so that a repeated connect failure dismisses the previous failure dialog before showing
     * a new one.
     */
    private var dialogConnectFailed : AlertDialog?=null
    /**
     * Cleared in onStop, so the startup warning appears again on the next onPostResume after the
     * activity returns.
     */
    private var shownStartupWarning = false

    //android camera scanner
    private var cameraScanStarted = false


    //callback from connectThread
    private val connectCallback = object : ConnectThreadCallback{

        // The write parameters travel through ConnectThread unchanged, so the waiting fragment
        // receives exactly what the user entered before the connect began.
        override fun readerInfoFound(readerInfo: ReaderIDInfo, epcUriText: String, epcHexText: String,
                                     lockOption: Int, pwdHexText: String, clearAfterWrite: Boolean) {

            //READY --> open waitForTagFragment
            showFragmentWaitingForTag(getReaderInfoText(readerInfo), epcUriText, epcHexText, lockOption, pwdHexText, clearAfterWrite)
        }

        // Carries the same parameters so that the RETRY button in handleConnectFailed can restart
        // the connect with them.
        override fun connectFailed(epcUriText: String, epcHexText: String, lockOption: Int, pwdHexText: String, clearAfterWrite: Boolean) {

            handleConnectFailed(epcUriText, epcHexText, lockOption, pwdHexText, clearAfterWrite)
        }

        override fun updateRestartWhenClosing(value: Boolean) {

            restartWhenClosing = value
        }

        // Returns true only when the online license check succeeded and the reader was saved as
        // licensed; otherwise it returns false after showing the unsupported-reader dialog.
        override fun handleNotSupportedFound(readerInfo: ReaderIDInfo): Boolean {

            //firstly close waiting dialogue
            return handleNotSupportedReader(readerInfo)
        }

        // This may be called off the main thread, so the toast and the data-input notification are
        // posted to the UI looper.
        override fun connectionLost() {

            uiHandler.post {
                Toast.makeText(applicationContext, "Connection with RFID reader lost", Toast.LENGTH_LONG).show()

                dataInputCallback?.onReaderConnectionLost()
            }

        }

    }


    /**
     * Locks the screen to portrait, reads the app version name used later by the license check,
     * and starts loading the barcode lists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        //fast acquisition of app version name
        if ( Build.VERSION. SDK_INT >= 33 ){
            // API 33 and later require the PackageInfoFlags overload; older releases take the
            // int-flags overload, which is deprecated, hence the suppression on the else branch.
            swVersionName = packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)).versionName
        }
        else{
            @Suppress("DEPRECATION")
            swVersionName = packageManager.getPackageInfo(packageName, 0).versionName
        }

        // The load starts at creation so both lists are normally filled before the user can scan
        // anything.
        startGcpListParse()
    }



    /**
     * Runs on every resume: it first refreshes the licensed-reader list from preferences, then
     * makes sure a root fragment exists, then shows the startup warning once per start.
     */
    override fun onPostResume() {
        super.onPostResume()

        // Reloads unexpired licensed serial numbers into supportedReaderList, which ConnectThread
        // receives when it is created.
        settingsLoadKnownLicensed()

        //check fragment stack elements
        if ( supportFragmentManager.fragments.size == 0 ){
            //load fragment in stack
            val swVerText = String. format(resources.getString(R.string.versionString), swVersionName  )
            // The fragment is added only when the manager holds no fragment, so a resume never
            // stacks a second startup screen. It is not put on the back stack, so it remains the
            // root.
            supportFragmentManager.beginTransaction().add(R.id.main_rootFrameLayout, StartupFragment.newInstance( swVerText)).commit()
        }

        //show startup dialogue with information for the user and check of application settings
        if (! shownStartupWarning){
            // Passing true appends the supported-encodings list to the message; the version shown
            // after leaving settings omits it.
            showStartupWarning(true)
            shownStartupWarning = true
        }
    }


    /**
     * Skipped entirely while the camera scanner is open, because the scanner covers this activity
     * and would otherwise drop the reader connection mid-scan.
     */
    override fun onStop() {

        //if camera scan --> keep all services ON
        if ( ! cameraScanStarted ){

            // Both threads are cancelled before the handler they use is terminated below.
            connectThread?.cancel()
            connectThread = null

            writeThread?.cancel()
            writeThread = null

            //close dialogues no more needed
            try{ dialogConnecting?.dismiss() } catch (e:Exception){ }

            rfidHandler?.apply {

                if ( restartWhenClosing ){

                    // Exceptions from the reset are ignored so that terminate still runs.
                    try{ Reader_v4.softReset(communicationHandle) } catch (e: Exception){ }
                }

                terminate()
            }
            // Clearing the handler makes onDataInputNextClicked build a fresh one from the saved
            // port settings on the next write.
            rfidHandler = null
            // Lets the startup warning show again after the activity comes back.
            shownStartupWarning = false
        }

        super.onStop()
    }



    /**
     * Pins fontScale to 1, so layouts keep their default text size whatever accessibility font
     * size the device uses.
     */
    override fun attachBaseContext(newBase: Context?) {

        //override font scale of device (accessibility features) --> stabilize to default scale (value 1)
        val sourceConfig = newBase?.resources?.configuration

        val copyConfig = Configuration(sourceConfig)
        copyConfig.fontScale = 1f

        // The override is registered before the base context is attached; ContextThemeWrapper
        // rejects it once its resources have been created.
        applyOverrideConfiguration(copyConfig)

        super.attachBaseContext(newBase)
    }


    /**
     * Loads the lists on a worker thread in a fixed order: raw prefix entries first, then the
     * saved control info and custom prefixes, then the startup notification. Any exception ends
     * the thread silently, leaving settingsLoad false and the notification unsent.
     */
    private fun startGcpListParse(){

        Thread {

            try{

                //source json caricato nei raw resources del progetto (cartella res >> raw)
                val rawResources = resources.openRawResource(R.raw.gcpprefixformatlist)
                // The buffer is sized from available() and filled with a single read. Only a
                // positive byte count leads to parsing.
                val size : Int = rawResources.available()
                val buffer = ByteArray(size)
                val readBytes = rawResources.use { it.read(buffer) }

                if ( readBytes > 0 ){

                    val jsonString = String(buffer, Charsets.UTF_8)

                    val jsonDataAll = JSONObject(jsonString)
                    // The resource is expected to have the shape
                    // {"GCPPrefixFormatList":{"entry":[...]}}, with each element handed whole to
                    // GCPPrefix.
                    val jsonObject = jsonDataAll.getJSONObject("GCPPrefixFormatList")
                    val jsonArray = jsonObject.getJSONArray("entry")

                    //i json array partono da 0
                    for (idx in 0 until jsonArray.length()) {

                        // Each append takes the activity lock, which is the same monitor
                        // onDataInputTextScannedGS1 holds while decoding, so a decode never sees
                        // the list halfway through an append.
                        synchronized(this@MainActivity) { gcpPrefixList.add(GCPPrefix(jsonArray.getJSONObject(idx) )) }
                    }

                }

                //load controlInfoList and gcpPrefixList from "settings"
                settingsLoadBarcodeParams()

                Log.d("DEBUG","READY GCP")

                // If StartupFragment has not resumed yet this call does nothing, and
                // onStartupResumed sends the notification later after seeing settingsLoad set.
                startupCallback?.onSettingsLoadCompleted()

            } catch(e: Exception){ }

        }.start()




    }


    /**
     * Synchronized on the activity, the same lock used by the decoder. The nested save calls are
     * also synchronized on the activity, and JVM monitors are reentrant, so calling them from here
     * does not block.
     */
    @Synchronized
    private fun settingsLoadBarcodeParams(){

        val preferenceFileName = getString(R.string.preference_file_key)
        val prefs = getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE )

        //load control info list
        try{
            // Preferences store {"entries":[{"encodingName","size","filter"}]}, which is the shape
            // settingsSaveAddOrUpdateControlInfo writes. An empty default makes JSONObject throw,
            // and the outer catch then leaves the list unchanged.
            val jsonText = prefs.getString(getString(R.string.prefkey_barcodeControlInfoList), "")

            val json = JSONObject(jsonText!!)
            val jsonArray = json.getJSONArray("entries")

            for (idx in 0 until jsonArray.length()) {

                // Each entry has its own try, so one malformed entry is skipped without losing the
                // entries after it.
                try{
                    controlInfoList.add(ControlInfoRFID(jsonArray.getJSONObject(idx) ))
                }
                catch ( e: Exception ){ }
            }
        }
        catch (e: Exception){ }

        //if missing --> add default control info --> GIAI & SGTIN
        val giaiInfo = controlInfoList.firstOrNull { it.encoding.equals("GIAI", true) }
        // The encoding match is case-insensitive here. A missing GIAI entry is both saved and
        // added to controlInfoList, with the values 96 and 0.
        if ( giaiInfo == null ){

            settingsSaveAddOrUpdateControlInfo( arrayListOf( ControlInfoRFID("GIAI", 96,0)) )
        }

        val sgtinInfo = controlInfoList.firstOrNull { it.encoding.equals("SGTIN", true) }
        // SGTIN is handled the same way as GIAI above, so both defaults exist after the first run.
        if ( sgtinInfo == null ){

            settingsSaveAddOrUpdateControlInfo( arrayListOf( ControlInfoRFID("SGTIN", 96,0)) )
        }


        //load gcp field readable when scanning prefix not included in the gcp list
        try{
            // Holds prefixes the user saved through the unknown-company dialog; they are appended
            // after the entries from the raw resource.
            val jsonText = prefs.getString(getString(R.string.prefkey_customGpcEntry), "" )

            val json = JSONObject(jsonText!!)
            val jsonArray = json.getJSONArray("entries")

            for (idx in 0 until jsonArray.length()) {

                try{
                    gcpPrefixList.add(GCPPrefix(jsonArray.getJSONObject(idx) ))
                }
                catch ( e: Exception ){ }
            }
        }
        catch (e: Exception){ }

        //if missing --> add default gcp
        val baseGcp = gcpPrefixList.firstOrNull { it.prefix.equals("7613299", true) }
        // If this fixed prefix is in neither source, it is saved as a custom entry, which also
        // adds it to gcpPrefixList.
        if ( baseGcp == null ){

            settingsSaveAddNewGcp("7613299")
        }

        // Set last, so a reader of this flag sees true only after both lists are complete.
        settingsLoad = true
    }


    /**
     * Falls back to a Bluetooth port type and a default port name when nothing has been saved yet.
     * The values are used both to build the handler and to word the connect-failed message.
     */
    private fun settingsLoadReaderInterfaceParams() : RfidReaderInterfaceParams{

        val preferenceFileName = getString(R.string.preference_file_key)
        val prefs = getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE )

        //load device portName
        val portType = prefs.getInt( getString(R.string.prefkey_portType), PortTypeEnum.Bluetooth )
        val portName = prefs.getString( getString(R.string.prefkey_portName), "PENsolid 0")

        return RfidReaderInterfaceParams(portType, portName!!)
    }

    /**
     * Defaults to true, so the entered data is cleared after each write until the user unchecks
     * the option in the waiting fragment.
     */
    private fun settingsLoadClearAfterWritten() : Boolean {

        val preferenceFileName = getString(R.string.preference_file_key)
        val prefs = getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE )

        //load clear-after-written flag
        return prefs.getBoolean( getString(R.string.prefkey_clearAfterWritten), true )
    }

    private fun settingsSaveClearAfterWritten(value: Boolean){

        val preferenceFileName = getString(R.string.preference_file_key)
        val prefs = getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE )

        //save clear-after-written flag
        prefs.edit().putBoolean( getString(R.string.prefkey_clearAfterWritten), value ).apply()
    }

    /**
     * 0 is the default. Only 1 and 2 have a lock warning in getLockWarningMessage.
     */
    private fun settingsLoadLockOption() : Int {

        val preferenceFileName = getString(R.string.preference_file_key)
        val prefs = getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE )

        return prefs.getInt( getString(R.string.prefkey_lockOption), 0 )
    }

    private fun settingsLoadTagAccessPwd() : String {

        val preferenceFileName = getString(R.string.preference_file_key)
        val prefs = getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE )

        return prefs.getString( getString(R.string.prefkey_accessPwdHex), "00000000")!!
    }

    /**
     * Returns the raw JSON text; SettingsFragment receives it as-is and the control-info merge
     * parses it again.
     */
    private fun settingsLoadControlInfoText() : String {

        val preferenceFileName = getString(R.string.preference_file_key)
        val prefs = getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE )

        return prefs.getString( getString(R.string.prefkey_barcodeControlInfoList), "")!!
    }

    /**
     * Each element of "devices" holds serialNumber and validUntil. A future date adds the serial
     * to supportedReaderList, a past date marks the index for removal, and a date that fails to
     * parse is neither kept nor removed.
     */
    private fun settingsLoadKnownLicensed(){

        val preferenceFileName = getString(R.string.preference_file_key)
        val prefs = getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE )

        val jsonText = prefs.getString(getString(R.string.prefkey_licensedDevices), "")
        val json= try{ JSONObject(jsonText!!)} catch (e:Exception){JSONObject()}

        val jsonArray= try{ json.getJSONArray("devices")} catch (e: Exception){JSONArray()}

        val expiredList = ArrayList<Int>()

        for (idx in 0 until jsonArray.length()) {

            val jsonObj = jsonArray.getJSONObject(idx)

            val untilDate = ConverterFunctions.dateStringToCalendar( jsonObj.getString("validUntil") )

            if ( untilDate != null ){

                // Kotlin compares Calendars through compareTo. For example, a validUntil of
                // tomorrow adds the serial, while yesterday records the index as expired.
                if ( untilDate > Calendar.getInstance() ) {
                    supportedReaderList.add(jsonObj.getInt("serialNumber"))
                }
                else{
                    expiredList.add(idx)
                }
            }
        }

        //remove expired dates
        if ( expiredList.isNotEmpty() ) {

            // Indices are removed from the highest down so earlier ones keep their position. With
            // expired indices [1,3] in five entries, removing 3 and then 1 leaves the original
            // entries 0, 2 and 4; removing 1 first would shift the old entry 3 to index 2.
            for (idx in expiredList.reversed()) {

                jsonArray.remove(idx)
            }
            val newJson = JSONObject().put("devices", jsonArray)

            // Preferences are rewritten only when at least one entry expired.
            getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE ).edit().putString(getString(R.string.prefkey_licensedDevices), newJson.toString()).apply()
        }
    }


    /**
     * For each given encoding, this replaces or appends the entry both in the saved JSON and in
     * controlInfoList, so the two stay aligned.
     */
    @Synchronized
    private fun settingsSaveAddOrUpdateControlInfo(controlInfo: java.util.ArrayList<ControlInfoRFID>){

        val preferenceFileName = getString(R.string.preference_file_key)

        val jsonText = settingsLoadControlInfoText()
        val json = try{ JSONObject(jsonText)} catch (e:Exception){JSONObject()}
        val jsonArray = try{ json.getJSONArray("entries") } catch (e:Exception){JSONArray()}


        //search for an array element realised with same encoding object and eliminate it
        controlInfo.forEach {
            // Removing the old entry before putting the new one keeps one entry per encoding, but
            // moves the updated encoding to the end. For example, [GIAI,SGTIN] becomes
            // [SGTIN,GIAI] after updating GIAI.
            val indexOfElement = getControlInfoJsonIndex(jsonArray, it.encoding)
            if ( indexOfElement != -1 ){ jsonArray.remove(indexOfElement) }
            jsonArray.put(
                JSONObject()
                .put( "encodingName", it.encoding )
                .put( "size", it.tagSize )
                .put( "filter", it.filterValue ))


            // The in-memory match uses case-sensitive ==, while the JSON match in
            // getControlInfoJsonIndex ignores case. The existing object is updated in place, so
            // references already held by others see the new values.
            val objRef = controlInfoList.firstOrNull { item -> item.encoding==it.encoding }
            if ( objRef != null ){
                objRef.tagSize = it.tagSize
                objRef.filterValue = it.filterValue
            }else{
                controlInfoList.add(it)
            }
        }

        //CREAZIONE JSON NEWVALUE
        val newJson = json.put("entries", jsonArray)

        //AND SAVE IT
        getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE ).edit().putString(getString(R.string.prefkey_barcodeControlInfoList), newJson.toString()).apply()
    }

    /**
     * Appends the prefix without checking for duplicates and records its length as gcpLength. For
     * example, a 9-character prefix is stored with gcpLength 9.
     */
    @Synchronized
    private fun settingsSaveAddNewGcp(companyPrefix: String){

        val preferenceFileName = getString(R.string.preference_file_key)
        val prefs = getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE )

        val jsonText = prefs.getString(getString(R.string.prefkey_customGpcEntry), "")
        val json = try { JSONObject(jsonText!!) } catch (e:Exception){JSONObject()}
        val jsonArray = try{ json.getJSONArray("entries") } catch (e:Exception){JSONArray()}

        jsonArray.put(JSONObject()
            .put("prefix", companyPrefix)
            .put("gcpLength", companyPrefix.length))

        // Unlike the control-info save, the saved object is rebuilt with the "entries" key only.
        val newJson = JSONObject().put("entries", jsonArray)


        //AND SAVE IT
        getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE ).edit()
            .putString(getString(R.string.prefkey_customGpcEntry), newJson.toString()).apply()

        gcpPrefixList.add(GCPPrefix(companyPrefix))
    }

    /**
     * Setting settingsInitialized stops the startup warning's dismiss listener from opening
     * settings automatically again.
     */
    private fun settingsSaveFromSettingsUI(lockOption: Int, accessPwdHex:String, controlList: ArrayList<ControlInfoRFID> ){

        val preferenceFileName = getString(R.string.preference_file_key)
        val prefs = getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE )

        prefs.edit().putInt(getString(R.string.prefkey_lockOption), lockOption)
            .putString(getString(R.string.prefkey_accessPwdHex), accessPwdHex)
            .putBoolean(getString(R.string.prefkey_settingsInitialized), true).apply()

        settingsSaveAddOrUpdateControlInfo(controlList)
    }

    /**
     * The current handler is terminated and cleared so the next connect builds a new one on the
     * chosen device.
     */
    private fun settingsSaveBtDeviceName( deviceName:String ){

        try{ rfidHandler?.terminate() } catch (e: Exception){}
        rfidHandler = null

        val preferenceFileName = getString(R.string.preference_file_key)
        val prefs = getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE )

        //ricreazione _rfidHandler avverrà successivamente
        val portType = if ( deviceName.contains(" PRO ")) PortTypeEnum.BluetoothLE else PortTypeEnum.Bluetooth

        prefs.edit()
            .putString(getString(R.string.prefkey_portName), deviceName)
            .putInt(getString(R.string.prefkey_portType), portType).apply()
    }


    /**
     * Appends the serial and expiry date to the saved devices array and to supportedReaderList,
     * without checking whether the serial is already present.
     */
    private fun settingsSaveAddNewLicensedDevice(serialNum: Int, licensedUntil: Calendar){

        val preferenceFileName = getString(R.string.preference_file_key)
        val prefs = getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE )

        val jsonText = prefs.getString(getString(R.string.prefkey_licensedDevices), "")
        val json = try { JSONObject(jsonText!!) } catch (e:Exception){JSONObject()}
        val jsonArray = try{ json.getJSONArray("devices") } catch (e:Exception){JSONArray()}

        jsonArray.put(JSONObject()
            .put("serialNumber", serialNum)
            .put("validUntil", ConverterFunctions.calendarToDateString(licensedUntil)) )

        val newJson = JSONObject().put("devices", jsonArray)


        //AND SAVE IT
        getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE ).edit()
            .putString(getString(R.string.prefkey_licensedDevices), newJson.toString()).apply()

        supportedReaderList.add( serialNum )
    }

    /**
     * A linear, case-insensitive search that returns -1 when the encoding is absent. An entry
     * without encodingName makes getString throw, and that exception propagates out of the save
     * that called this method.
     */
    private fun getControlInfoJsonIndex(jsonArray: JSONArray, encodingSearched: String) : Int{

        for (idx in 0 until jsonArray.length()) {

            val jsonObj = jsonArray.getJSONObject(idx)

            if ( jsonObj.getString("encodingName").equals(encodingSearched,true) ){
                return idx
            }
        }
        return -1
    }

    /**
     * An empty string means no lock and therefore no warning. Callers test for emptiness rather
     * than comparing the option number.
     */
    private fun getLockWarningMessage(lockOption: Int) : String{

        return when (lockOption)  {
            1 -> {
                String. format(getString(R.string.dialogLockWarning_message), "EPC memory bank" )
            }
            2 -> {
                String. format(getString(R.string.dialogLockWarning_message), "All memory banks" )
            }
            else -> {
                ""
            }
        }
    }


    /**
     * After the dialog is dismissed, the listener opens settings if they have never been saved, so
     * the first run leads the user through settings.
     */
    private fun showStartupWarning(withSupportedEncodings: Boolean){

        var dialogueText = String. format(getString(R.string.dialogStartup_message), getString(R.string.app_name))
        val addedSecurityWarn = getLockWarningMessage( settingsLoadLockOption() )
        if ( addedSecurityWarn.isNotEmpty() ) dialogueText += ("\n" + addedSecurityWarn)
        if ( withSupportedEncodings ) dialogueText += "\nSupported encodings:\n  - GIAI (-96/-202/+)\n  - SGTIN (-96/-198/+)"
        val dialogueTitle = getString(R.string.dialogStartup_title)

        // The listener runs on any kind of dismissal, because the dialog remains cancelable.
        showDialogProcessWarningInfo(dialogueTitle, dialogueText, DialogInterface.OnDismissListener {
            //if settings not initialized --> call of settings activity
            val preferenceFileName = getString(R.string.preference_file_key)
            val prefs = getSharedPreferences( preferenceFileName, Context.MODE_PRIVATE )

            val alreadyInitializedSettings = prefs.getBoolean(getString(R.string.prefkey_settingsInitialized), false)
            if ( ! alreadyInitializedSettings ){

                onStartupSettingsClicked()
            }
        })
    }

    /**
     * The positive button launches the permission request with the launcher supplied by the
     * fragment, so the fragment receives the result.
     */
    private fun showPermissionsExplanation(title: String, message: String, toRequest: Array<String>, resultLauncher: ActivityResultLauncher<Array<String>> ){

        val builder = AlertDialog.Builder(this)
        builder.setTitle ( title ).setMessage( message ).setPositiveButton("GRANT PERMISSIONS")
        { _, _ ->

            resultLauncher.launch( toRequest)
        }

        builder.create().show()
    }

    /**
     * Builds a package: URI from this app's package name, so the intent opens this app's details
     * page where the user can grant permissions by hand.
     */
    private fun showPermissionsNotGrantedSettings(title: String, message: String){

        val activity = this
        val builder = AlertDialog.Builder(this)
        builder.setTitle ( title ).setMessage( message ).setPositiveButton("OPEN SETTINGS")
        { _, _ ->
            //show notification dialogue with button one-click open application settings page on device
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { data = Uri. fromParts( "package" , activity.packageName , null) }
            activity.startActivity( intent )
        }

        builder.create().show()
    }


    /**
     * Shows a non-cancelable dialog and keeps a reference to it so that showFragmentWaitingForTag,
     * handleConnectFailed, handleNotSupportedReader and onStop can dismiss it. The catch covers
     * only the post, since the dialog itself is built later on the UI thread.
     */
    private fun showDialogConnecting(){

        try{

            uiHandler.post {

                val builder = AlertDialog.Builder(this)

                val layoutInflater = LayoutInflater.from(this)
                val includedView = layoutInflater.inflate(R.layout.dialog_connecting, null)

                builder.setCancelable(false).setView(includedView)
                dialogConnecting = builder.create()

                dialogConnecting?.show()
            }
        }
        catch(e: Exception){
            try{ Toast.makeText(applicationContext, "CONNECTING...", Toast.LENGTH_LONG).show()
                Toast.makeText(applicationContext, "CONNECTING...", Toast.LENGTH_LONG).show() }
            catch (e2: Exception){}
        }
    }


    /**
     * The spinner offers prefix lengths from an array resource. SAVE takes that many leading
     * characters of the scanned text as the new prefix; for example, "1234567890123" with 7
     * selected saves "1234567". The text must be at least as long as the selected length.
     */
    private fun showDialogUnknownCompany(textWithCompany: String){

        try{
            uiHandler.post {

                val builder = AlertDialog.Builder(this)

                val layoutInflater = LayoutInflater.from(this)
                val includedView = layoutInflater.inflate( R.layout.dialog_company_prefix_add,null)

                //disegna gli oggetti nello schermo di alert
                includedView.findViewById<TextView>(R.id.dialogCompany_scanned).text = textWithCompany
                val spinner = includedView.findViewById<Spinner>(R.id.dialogCompany_dropDown)

                //prepara gli oggetti menù a tendina
                ArrayAdapter.createFromResource( this, R.array.company_length_values_array, android.R.layout.simple_spinner_item
                ).also { adapter -> adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    //collega il menù a tendina all'adattatore
                    spinner.adapter = adapter  }


                builder.setCancelable(false).setView(includedView)
                    .setTitle("Unknown GCP (GS1 Company Prefix)" ).setNegativeButton("CANCEL"){ dialog,_ -> dialog.dismiss() }
                    .setPositiveButton("SAVE"){ dialog, i ->

                        val companyPrefix = textWithCompany.substring(0, (spinner.selectedItem.toString().toInt())  )

                        // Saves the prefix and adds it to gcpPrefixList, so scanning the same
                        // barcode again can decode.
                        settingsSaveAddNewGcp(companyPrefix)
                        dialog.dismiss()
                    }

                builder.create().show()

            }

        } catch(e: Exception){ }
    }



    /**
     * Returns without showing anything on API 31 and later when BLUETOOTH_CONNECT is not granted.
     * Otherwise it lists bonded devices whose names contain either of the two fixed substrings.
     */
    private fun showDialogSelectBtDevice(){

        try{

            //verify permission already granted
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ActivityCompat.checkSelfPermission(
                    applicationContext,Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) ) return

            val availableDevices = ArrayList<String>()

            //fetch all available paired devices
            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            // The adapter is null on a device without Bluetooth, and the list then stays empty.
            val bondedDevicesSet : Set<BluetoothDevice>? = bluetoothAdapter?.bondedDevices

            if ( bondedDevicesSet != null ){
                if ( bondedDevicesSet.isNotEmpty() ){

                    for (item: BluetoothDevice in bondedDevicesSet) {
                        // A bonded device may report a null name, and such devices are skipped.
                        val deviceName = item.name
                        if ( !deviceName.isNullOrEmpty() ) {
                            //display bonded compatible devices
                            if ( deviceName.contains("PEN") || deviceName.contains("POCKET") ){ availableDevices.add(deviceName) }
                        }
                    }
                }
            }

            //open dialog listing bonded bt devices
            val deviceListAdapter = BluetoothDeviceListAdapter(this, availableDevices)

            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false).setTitle("Select RFID device to use")
                .setAdapter(deviceListAdapter) { dialog, i ->

                    //set selected device name into settings
                    val deviceSelected = availableDevices[i]
                    settingsSaveBtDeviceName(deviceSelected)

                    dialog.dismiss()
                    // The handler was already cleared by settingsSaveBtDeviceName, so the
                    // data-input fragment's next connect uses the newly selected device.
                    dataInputCallback?.onNewReaderSelected()

                }
                .setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }

            builder.create().show()
        }
        catch (e: Exception){ }
    }


    /**
     * Posting lets any thread call this. The dismiss listener is optional and runs after any
     * dismissal.
     */
    private fun showDialogProcessWarningInfo( title:String, message:String, dismissListener: DialogInterface.OnDismissListener? = null ){

        uiHandler.post {

            val builder = AlertDialog.Builder(this)

            builder.setTitle (title).setMessage(message).setOnDismissListener(dismissListener)

            builder.create().show()
        }
    }



    /**
     * For a lock option with no warning text, the settings are applied at once. Otherwise the
     * warning is wrapped in the are-you-sure format, and only CONFIRM applies them.
     */
    private fun showDialogSettingsLockWarning(lockOption: Int, accessPwdHex:String, controlList: ArrayList<ControlInfoRFID> ){

        val title = getString(R.string.dialogLockWarning_title)

        var message = getLockWarningMessage(lockOption)
        if ( message.isEmpty() ){
            settingsApply(lockOption, accessPwdHex, controlList)
            return
        }
        else{
            val format = getString(R.string.dialogLockWarning_areYouSure)
            message = String.format(format,message )
        }

        uiHandler.post {

            val builder = AlertDialog.Builder(this)

            builder.setCancelable(false).setTitle ( title ).setMessage(message)
                .setNegativeButton("CANCEL"){  dialog, _ -> dialog.dismiss() }
                .setPositiveButton("CONFIRM"){ dialog, _ -> dialog.dismiss()

                    settingsApply(lockOption, accessPwdHex, controlList)
                }

            builder.create().show()
        }
    }

    /**
     * Order matters here: the data-input fragment is told first, then preferences are saved, then
     * settings are popped off the back stack, then the warning is shown without encodings. The
     * first two steps swallow exceptions so the navigation steps still run.
     */
    private fun settingsApply(lockOption: Int, accessPwdHex:String, controlList: ArrayList<ControlInfoRFID> ){

        try{
            dataInputCallback?.onSettingsChanged(lockOption, accessPwdHex)

        } catch (e: Exception){ }

        try{
            settingsSaveFromSettingsUI(lockOption, accessPwdHex, controlList)
        }
        catch (e: Exception){ }

        //back to the previous fragment
        supportFragmentManager.popBackStack()

        //on settings closing
        showStartupWarning(false)

    }


    /**
     * The connecting dialog is dismissed on the UI thread. The fragment is then added to the back
     * stack under "DataInput", so Back returns to the previous screen.
     */
    private fun showFragmentWaitingForTag(readerId: String, epcUri: String, epcHex: String, lockIndex: Int, pwdHex: String, clearAfter: Boolean){

        uiHandler.post {

            //close dialog CONNECTING --> because this dialog is opened only on connection need
            if ( dialogConnecting != null ){

                try{ dialogConnecting?.dismiss() } catch (e:Exception){ }
                dialogConnecting = null
            }
        }

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace( R.id.main_rootFrameLayout, WaitingForTagFragment.newInstance(readerId, epcUri, epcHex, lockIndex, pwdHex, clearAfter) ).addToBackStack( "DataInput" )

        transaction.commit()
    }

    private fun getReaderInfoText(readerInfo: ReaderIDInfo) : String{

        //show connected reader information on screen
        return "ReaderID: " + readerInfo.readerID + " - HW: " + readerInfo.hwInfo + " - FW: " + readerInfo.fwInfo
    }

    /**
     * Clears keep-screen-on and closes any open connecting or failure dialog before offering
     * RETRY, CHANGE or CANCEL.
     */
    private fun handleConnectFailed(epcUriText: String, epcHexText: String, lockOption: Int, pwdHexText: String, clearAfterWrite: Boolean ){

        uiHandler.post {

            //TURN OFF SCREEN ALWAYS-ON (see also startConnectThread())
            window.clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            //dismiss connecting dialogue
            if ( dialogConnecting != null ){

                try{ dialogConnecting?.dismiss() } catch (e:Exception){ }
                dialogConnecting = null
            }

            //dismiss connect failed dialogue
            if ( dialogConnectFailed != null ){

                try{ dialogConnectFailed?.dismiss() } catch (e:Exception){ }
                dialogConnectFailed = null
            }

            try{
                val rfidHandlerParams = settingsLoadReaderInterfaceParams()

                //show connect failed dialogue - retry / change device / cancel
                var message = getString(R.string.dialogConnectFail_message)
                // Port names starting with this fixed prefix get a message that includes the name
                // itself.
                if ( rfidHandlerParams.portName. startsWith("iID")   ){

                    message = String. format(getString(R.string.dialogConnectFail_messageDeviceName), rfidHandlerParams.portName )
                }

                val builder = AlertDialog.Builder(this)
                builder.setTitle( getString(R.string.dialogConnectionFailed_title)).setMessage(message).setCancelable(false)
                    .setPositiveButton( "RETRY" ) { dialog, _ ->

                        dialog.dismiss()
                        try{
                            // RETRY restarts the connect with the same EPC and lock parameters the
                            // user entered.
                            startConnectThread(epcUriText, epcHexText, lockOption, pwdHexText, clearAfterWrite)
                        }
                        catch (e : Exception){
                            Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                        }
                    }
                    .setNeutralButton( "CHANGE" ) { dialog, _ ->

                        dialog.dismiss()
                        // CHANGE opens the device picker, and picking a device resets the handler.
                        showDialogSelectBtDevice()
                    }
                    .setNegativeButton( "CANCEL" ) { dialog, _ -> dialog.dismiss() }

                dialogConnectFailed = builder.create()
                dialogConnectFailed?.show()

            } //fine try
            catch ( e: Exception ){

                try { Toast.makeText(applicationContext, "CONNECT FAILED", Toast.LENGTH_LONG).show() }
                catch (e: Exception){}
            }


        } //fine ui post
    }



    /**
     * Asks IsReaderLicensedThread for an expiry date for this app version and reader ID. A date
     * after now stores the license and returns true. Otherwise the connecting dialog is dismissed
     * without clearing its reference, and the unsupported-reader dialog opens the device picker
     * when dismissed.
     */
    private fun handleNotSupportedReader(readerInfo: ReaderIDInfo) : Boolean{

        val checkUntilDate = IsReaderLicensedThread.checkUntilDate(swVersionName!!, readerInfo.readerID)

        if (checkUntilDate > Calendar.getInstance() ){

            settingsSaveAddNewLicensedDevice(readerInfo.readerID, checkUntilDate)
            return true
        }



        val activity = this

        //close waiting dialog
        uiHandler.post {

            //close connecting dialogue
            if ( dialogConnecting != null ){

                try{ dialogConnecting?.dismiss() } catch (e:Exception){ }
            }
        }

        val titleText = getString(R.string.dialogNotSupportedReader_title)
        val messageText = getString(R.string.dialogNotSupportedReader_message)

        showDialogProcessWarningInfo(titleText, messageText,  DialogInterface.OnDismissListener {

            activity.showDialogSelectBtDevice()
        })

        return false
    }


    /**
     * Initializes the handler if it exists, shows the connecting dialog and keeps the screen on
     * until handleConnectFailed clears the flag. It then replaces any running connect thread with
     * one holding the current supportedReaderList.
     */
    private fun startConnectThread(epcUriText: String, epcHexText: String, lockOption: Int, pwdHexText: String, clearAfterWrite: Boolean){

        rfidHandler?.initialize()

        showDialogConnecting()

        //keep screen on while bringing forward connect
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        connectThread?.cancel()
        connectThread = ConnectThread(rfidHandler, supportedReaderList,
                                    connectCallback, epcUriText,
                                    epcHexText, lockOption, pwdHexText, clearAfterWrite )

        connectThread?.start()
    }

    /**
     * Replaces any running write thread with one for the given EPC, lock option and password, and
     * reports its results through the fragment's callback.
     */
    private fun startWriteThread(rfidCallback: RfidEventsCallback?, epcHex: String, lockOption: Int, pwdHex: String ){

        writeThread?.cancel()

        writeThread = WriteThread(rfidHandler, rfidCallback, epcHex, lockOption, pwdHex)
        writeThread?.start()

        //signal to connectThread this mutual-exclusive condition
        connectThread?.updateWriteRunning(true)
    }



///////////FRAGMENT OVERRIDE ///////////////


    override fun onStartupResumed( myself: StartupFragment) {

        Log.d("DEBUG","OnStartupResumed")

        startupCallback = myself.startupCallback

        // Covers the case where the lists finished loading before this fragment resumed, so the
        // fragment still learns that loading is complete.
        if ( settingsLoad ){

            startupCallback?.onSettingsLoadCompleted()
        }


        myself.setEpcInitParams(settingsLoadLockOption(), settingsLoadTagAccessPwd())


        // readerInfo remains set from the last successful connect, so the reader text survives
        // moving between fragments.
        if ( connectThread?.readerInfo != null ){

            myself.showReaderInfo( getReaderInfoText(connectThread!!.readerInfo!!) )
        }

    }

    override fun onStartupSettingsClicked() {

        val transaction = supportFragmentManager.beginTransaction()
        // The settings fragment receives the currently saved lock option, password and
        // control-info JSON.
        transaction.replace( R.id.main_rootFrameLayout, SettingsFragment.newInstance(settingsLoadLockOption(),settingsLoadTagAccessPwd(), settingsLoadControlInfoText()) ).addToBackStack( "Settings" )

        transaction.commit()
    }

    override fun onStartupNextClicked(lockOptionIndex: Int, pwdHexText: String) {



        val transaction = supportFragmentManager.beginTransaction()
        // Opens data input with the lock option and password chosen on the startup screen.
        transaction.replace( R.id.main_rootFrameLayout, DataInputFragment.newInstance(lockOptionIndex, pwdHexText) ).addToBackStack( "DataInput" )

        transaction.commit()
    }




    override fun onDataInputResumed(myself: DataInputFragment) {

        Log.d("DEBUG","onDataInputResumed")

        // Refreshed on every resume, so callbacks always reach the fragment instance currently
        // shown.
        dataInputCallback = myself.getDataInputCallback()

        if ( connectThread?.readerInfo != null ){

            myself.showReaderInfo( getReaderInfoText(connectThread!!.readerInfo!! ))
        }
    }



    override fun onDataInputNextClicked(epcUriText: String, epcHexText: String, lockOption: Int, pwdHexText: String ) {



        // The checks run in order: empty EPC, then more than 62 bytes, then an odd number of
        // bytes. Each failed check shows its own dialog and stops.
        if ( epcHexText.isEmpty() ){

            //dialogo perché non esiste codice gs1
            val titleText = getString(R.string.dialogEpcEmpty_title)
            val messageText = getString(R.string.dialogEpcEmpty_message)

            showDialogProcessWarningInfo( titleText, messageText )
            return
        }

        //verify epcHex not bigger than 62 byte
        val epcBytes = epcHexText.length / 2
        // epcBytes counts hex pairs. 24 characters give 12 bytes and pass both this limit and the
        // even check below; 26 characters give 13 bytes and fail the even check; 126 characters
        // give 63 bytes and fail here.
        if ( epcBytes > 62){

            val titleText = getString(R.string.dialogEpcLength_title)
            val messageText = getString(R.string.dialogEpcLength_message)

            showDialogProcessWarningInfo( titleText, messageText )
            return
        }

        //verify epcHex multiple of 2 bytes
        if ( (epcBytes % 2) != 0){

            val titleText = getString(R.string.dialogEpcHexLength_title)
            val messageText = getString(R.string.dialogEpcHexLength_message)

            showDialogProcessWarningInfo( titleText, messageText )
            return
        }

        //init rfid handler
        val rfidHandlerParams = settingsLoadReaderInterfaceParams()

        // The handler is created lazily from the saved port settings; onStop and a device change
        // clear it, so it is rebuilt on demand.
        if ( rfidHandler == null ) {

            rfidHandler = RFIDFunctions_v4(applicationContext, rfidHandlerParams.portType)
            rfidHandler?.portName = rfidHandlerParams.portName
            rfidHandler?.interfaceType = 868 // Europe
        }


        //not connected yet --> connect first
        if ( rfidHandler?.isConnected() == false ){

            try{
                // The clear-after-write flag is read now and passed through ConnectThread to the
                // waiting fragment.
                startConnectThread(epcUriText, epcHexText, lockOption, pwdHexText, settingsLoadClearAfterWritten() )
            }
            catch (e : Exception){
                Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG).show()
            }
        }

        //has already be connected initially
        //start fragment waiting for tag --> show epcHex to write
        else{
            // This branch expects connectThread to still hold the readerInfo from the connect that
            // left the handler connected.
            showFragmentWaitingForTag(getReaderInfoText(connectThread?.readerInfo!!), epcUriText, epcHexText, lockOption, pwdHexText, settingsLoadClearAfterWritten())
        }

    }

    /**
     * Returns an empty array while the handler is connected; otherwise PermissionFunctions decides
     * the permissions for the saved port type.
     */
    override fun onDataInputGetNeededBtPermissions() : Array<String>{

        //rfid handler already connected --> no permissions needed
        if ( rfidHandler != null ){

            if ( rfidHandler!!.isConnected() ){
                return arrayOf()
            }
        }

        val rfidHandlerParams = settingsLoadReaderInterfaceParams()
        return PermissionFunctions.getNeededPermissions( applicationContext, rfidHandlerParams.portType )
    }


    override fun onDataInputTextScannedGS1(plainTextGS1: String) : GS1Decoder?{


        //encode entire gs1-barcode
        try {

            // The decode runs under the activity lock that the list loaders also take. Each
            // failure shows a matching dialog and leads to the null return below.
            return synchronized(this) { GS1Decoder.newInstanceFromGS1Text( plainTextGS1, gcpPrefixList, controlInfoList ) }

        } //fine try
        catch (e: UnknownCompanyException){

            // Offers to save the unknown prefix, after which a rescan can decode.
            showDialogUnknownCompany(e.textWithCompany)
        }

        catch (e: DecodeUriException){


            var errorText = String. format(getString(R.string.dialogDecodeUriException_message), e.barcodeText)

            // The reason is appended only when it does not contain "Exception", so raw exception
            // text is not shown to the user.
            if ( ! e.reasonText.contains("Exception")  ) {
                val problemText = String. format(getString(R.string.problem_description), e.reasonText)
                errorText += ( "\n"+problemText )
            }

            val titleDialog = getString(R.string.dialogDecodeUriException_title)
            showDialogProcessWarningInfo( titleDialog, errorText )

        }

        catch (e: EncodeEpcException){

            var errorText = String. format(getString(R.string.dialogEncodeEpcException_message), e.uriText)

            if ( ! e.reasonText.contains("Exception")  ) {
                val problemText = String. format(getString(R.string.problem_description), e.reasonText)
                errorText += ( "\n"+problemText )
            }

            val titleDialog = getString(R.string.dialogEncodeEpcException_title)
            showDialogProcessWarningInfo( titleDialog, errorText )

        }

        catch (e: Exception){

            // Any other failure gets a generic decoder dialog.
            val titleText = getString(R.string.dialogGs1DecoderException_title)
            val messageText = getString(R.string.dialogGs1DecoderException_message)

            showDialogProcessWarningInfo( titleText, messageText )
        }

        return null


    }

    override fun onDataInputDiscardScannedRequested() {

        val builder = AlertDialog.Builder(this).setMessage("Discard optically scanned information?")
            .setPositiveButton("YES") { _, _ ->
                dataInputCallback?.onDataDiscardConfirmed()
            }
            .setNegativeButton("CANCEL"){  dialog, _ -> dialog.dismiss() }

        builder.create().show()
    }


    //method just to halt services --> when catching barcode
    // open/close -> start/stop

    override fun onDataInputCameraCompleted() {

        // Clearing the flag lets the next onStop tear down the reader services again.
        cameraScanStarted = false
        connectThread?.updateCameraStarted(false)

    }

    override fun onDataInputCameraStarted() {

        // While this flag is set, onStop keeps the threads and handler alive as the camera scanner
        // covers the activity.
        cameraScanStarted = true
        connectThread?.updateCameraStarted(true)
    }


    override fun onDataInputShowPermissionRationaleCamera( toRequest: Array<String>, permissionLauncher: ActivityResultLauncher<Array<String>> ){

        val srcTitle = getString(R.string.permission_camera_title)
        val srcMessage = getString(R.string.permission_camera_message)

        showPermissionsExplanation(srcTitle, srcMessage , toRequest, permissionLauncher )
    }


    override fun onDataInputShowPermissionNotGrantedCamera(){

        val srcTitle = getString(R.string.permission_camera_title)
        val srcMessage = getString(R.string.permission_errorNoPermissions)

        showDialogProcessWarningInfo( srcTitle, srcMessage )
    }

    override fun onDataInputShowPermissionNotGrantedCameraSettingsNeeded(){

        //dialogue camera
        val srcTitle = getString(R.string.permission_camera_title)
        val srcMessage = getString(R.string.permission_camera_settings_message)

        showPermissionsNotGrantedSettings(srcTitle, srcMessage )
    }

    override fun onDataInputShowPermissionRationaleBluetooth( toRequest: Array<String>, permissionLauncher: ActivityResultLauncher<Array<String>> ){

        //dialogue bluetooth
        val srcTitle = getString(R.string.permission_bt_title)
        val srcMessage = getString(R.string.permission_bt_message)

        showPermissionsExplanation(srcTitle, srcMessage , toRequest, permissionLauncher)
    }

    override fun onDataInputShowPermissionNotGrantedBluetooth(){

        //dialogue bluetooth
        val srcTitle = getString(R.string.permission_bt_title)
        val srcMessage = getString(R.string.permission_errorNoPermissions)

        showDialogProcessWarningInfo( srcTitle, srcMessage )
    }

    override fun onDataInputShowPermissionNotGrantedBluetoothSettingsNeeded(){
        
        //dialogue bluetooth
        val srcTitle = getString(R.string.permission_bt_title)
        val srcMessage = getString(R.string.permission_bt_settings_message)

        showPermissionsNotGrantedSettings(srcTitle, srcMessage )
    }





    override fun onWaitForTagResumed(myself: WaitingForTagFragment) {

        Log.d("DEBUG","onWaitForTagResumed")

        // A write starts every time this fragment resumes, using the EPC, lock option and password
        // it was created with.
        startWriteThread( myself.rfidCallback, myself.paramEpcHex, myself.paramLockIndex, myself.paramPwdHex )
    }

    override fun onWaitForTagThreadCompleted() {

        Log.d("DEBUG","onWaitForTagThreadCompleted")
        // Tells ConnectThread that the write has finished, ending the exclusion set in
        // startWriteThread.
        connectThread?.updateWriteRunning(false)
    }

    override fun onWaitForTagCompleted() {
        Log.d("DEBUG","onWaitForTagCompleted")
        // Cancels the write thread and drops it, so a later resume starts a fresh one.
        writeThread?.cancel()
        writeThread = null
    }

    override fun onWaitForTagClearParamChanged(checked: Boolean){

        settingsSaveClearAfterWritten(checked)
    }

    override fun onWaitForTagWritten(){

        // The flag is read from preferences at write time, so a checkbox change in the waiting
        // fragment applies to this very write.
        if ( settingsLoadClearAfterWritten() ) {

            //firstly discard last successfully written data
            try { dataInputCallback?.onDataDiscardConfirmed() } catch (e: Exception) {}

            //then clear fragments content
            try { dataInputCallback?.onClearDataOnResume() } catch (e: Exception) {}
        }
    }



    override fun onSettingsResumed(myself: SettingsFragment) {

        Log.d("DEBUG","onSettingsResumed")
    }

    override fun onSettingsSavePressed(lockOption: Int, accessPwdHex:String, controlList: ArrayList<ControlInfoRFID>) {

        //open dialog for user: lock option modified - are you sure? ---> yes or cancel
        if ( lockOption > 0 ){

            // Any option above 0 goes through the warning step, but only 1 and 2 produce a
            // message; other values are applied there without a dialog.
            showDialogSettingsLockWarning(lockOption, accessPwdHex, controlList)
        }
        else{

            settingsApply(lockOption, accessPwdHex, controlList)
        }

    }
}
