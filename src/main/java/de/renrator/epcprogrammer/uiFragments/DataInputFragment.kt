/*
 * Collects EPC data for tag programming. A barcode scanned with ML Kit's code scanner is passed to
 * the host for GS1 decoding, and the decoded URI, hex and control info fill the views. The host
 * must implement the nested listener interface, which onAttach enforces, and it talks back through
 * the DataInputCommCallback returned by getDataInputCallback. The Continue button and a newly
 * selected reader both run performProgramming, which checks Bluetooth permissions before handing
 * the data, lock option and password to the host.
 */
package de.renrator.epcprogrammer.uiFragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import de.renrator.epcprogrammer.R
import de.renrator.epcprogrammer.helper.DataInputCommCallback
import de.renrator.epcprogrammer.helper.GS1Decoder

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM_LOCK_OPTION = "param_lockOption"
private const val ARG_PARAM_PWD_HEX = "param_pwdHex"

class DataInputFragment : Fragment() {
    private var paramLockOption = 0
    /**
     * Set in onCreate from the arguments or later by onSettingsChanged, and it must be set before
     * performProgramming or the permission result reads it.
     */
    private lateinit var paramPwdHex : String

    private lateinit var epcUriTextView: TextView
    private lateinit var epcHexEditText: EditText
    private lateinit var epcControlTextView: TextView
    private lateinit var reEnableButton: Button
    private lateinit var readerInfoTextView: TextView
    /**
     * Set by onClearDataOnResume and consumed once by the next onResume.
     */
    private var clearDataOnResume= false
    private var listener: OnDataInputInteractionListener? = null

    /**
     * These copies live on the fragment, not the view, so onCreateView can restore scanned values
     * when the view is rebuilt; cleanContents resets them together with the views.
     */
    private var lastUri = ""
    private var lastEpc = ""
    private var lastControlInfo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paramLockOption = it.getInt(ARG_PARAM_LOCK_OPTION)
            // The !! requires the password string whenever arguments exist; newInstance always
            // puts it.
            paramPwdHex = it.getString(ARG_PARAM_PWD_HEX)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_data_input, container, false)
        rootView.findViewById<Button>(R.id.dataInput_buttonStartCamera).setOnClickListener {
            scanCodeWithCamera()
        }

        epcUriTextView = rootView.findViewById(R.id.dataInput_epcUri)
        // Only non-empty values are restored, so the layout's own initial text stays otherwise.
        if(lastUri.isNotEmpty()){
            epcUriTextView.text = lastUri
        }
        epcControlTextView = rootView.findViewById(R.id.dataInput_epcControlInfo)
        if(lastControlInfo.isNotEmpty()){
            epcControlTextView.text = lastControlInfo
        }

        epcHexEditText = rootView.findViewById(R.id.dataInput_epcDataHex)
        if(lastEpc.isNotEmpty()) {
            epcHexEditText.setText(lastEpc)
        }
        reEnableButton = rootView.findViewById(R.id.dataInput_buttonReEnableEpcDataHex)
        reEnableButton.setOnClickListener {
            // Discarding is not done here: the host decides, then calls onDataDiscardConfirmed on
            // the callback.
            listener?.onDataInputDiscardScannedRequested()
        }
        rootView.findViewById<Button>(R.id.dataInput_buttonContinue).setOnClickListener {
            performProgramming()
        }
        readerInfoTextView = rootView.findViewById(R.id.dataInput_textReaderInfo)

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Each resume first resets to the editable state, then clears if requested, then locks
        // again if a scanned value remains. For example, with both URI and hex filled, the edit
        // field ends up disabled and the re-enable button is shown.
        readerInfoTextView.visibility = View.INVISIBLE
        reEnableButton.visibility = View.GONE
        epcHexEditText.isEnabled = true
        if(clearDataOnResume) {
            cleanContents()
            clearDataOnResume = false
        }
        // Checks the views, so a hex value typed by hand without a URI keeps the field editable.
        if(epcUriTextView.text.isNotEmpty() && epcHexEditText.text.isNotEmpty()) {
            epcHexEditText.isEnabled = false
            reEnableButton.visibility = View.VISIBLE
        }


        // Hands the host a reference to this fragment on every resume.
        this.listener?.onDataInputResumed(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnDataInputInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnDataInputInteractionListener")
        }
    }

    /**
     * Called by the host, and it needs the views from onCreateView to exist.
     */
    fun showReaderInfo(readerInfo: String){
        readerInfoTextView.text = readerInfo
        readerInfoTextView.visibility = View.VISIBLE
    }

    interface OnDataInputInteractionListener {
        fun onDataInputDiscardScannedRequested()

        /**
         * A null result leaves the views unchanged in scanCodeWithCamera.
         */
        fun onDataInputTextScannedGS1(plainTextGS1: String): GS1Decoder?

        fun onDataInputCameraStarted()
        fun onDataInputCameraCompleted()
        fun onDataInputResumed(myself: DataInputFragment)

        fun onDataInputNextClicked(epcUriText: String, epcHexText: String, lockOption: Int, pwdHexText: String)

        fun onDataInputShowPermissionRationaleCamera(toRequest: Array<String>, permissionLauncher: ActivityResultLauncher<Array<String>> )
        fun onDataInputShowPermissionNotGrantedCamera()
        fun onDataInputShowPermissionNotGrantedCameraSettingsNeeded()

        fun onDataInputGetNeededBtPermissions() : Array<String>
        fun onDataInputShowPermissionRationaleBluetooth(toRequest: Array<String>, permissionLauncher: ActivityResultLauncher<Array<String>> )
        fun onDataInputShowPermissionNotGrantedBluetooth()
        fun onDataInputShowPermissionNotGrantedBluetoothSettingsNeeded()
    }

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * fragment is started.
     */
    private val requestBtPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { paramResultMap: Map<String, Boolean> ->
        val allPermissionsGranted: Boolean = paramResultMap.size == paramResultMap
            .entries
            .stream()
            .filter { it.value }
            .count()
            .toInt()
        // True if any denied permission may still be explained and asked again. If none may, the
        // denial is treated as final and the host is told that settings are needed.
        val otherPermissionNotGranted =
            paramResultMap
                .entries
                .stream()
                .filter { !it.value }
                .anyMatch { e: Map.Entry<String, Boolean> ->
                    this@DataInputFragment.shouldShowRequestPermissionRationale(e.key)
                }
        if (allPermissionsGranted) {
            listener?.onDataInputNextClicked(epcUriTextView.text.toString(), epcHexEditText.text.toString(), paramLockOption, paramPwdHex)
        } else if (!otherPermissionNotGranted) {
            listener?.onDataInputShowPermissionNotGrantedBluetoothSettingsNeeded()
        }else {
            listener?.onDataInputShowPermissionNotGrantedBluetooth()
        }
    }

    private fun performProgramming(){
        // The !! requires an attached listener.
        val btPermissionsToRequest = listener?.onDataInputGetNeededBtPermissions()!!
        // Only continue directly when no permissions have to be requested
        val permissionsNeeded = btPermissionsToRequest.isNotEmpty()
        var rationaleShown = false
        // The first permission needing a rationale hands the whole array and the launcher to the
        // host, so the host can launch the request after explaining.
        for (btPermission in btPermissionsToRequest) {
            if (this.shouldShowRequestPermissionRationale(btPermission)) {
                listener?.onDataInputShowPermissionRationaleBluetooth(btPermissionsToRequest, requestBtPermissionLauncher)
                rationaleShown = true
                break
            }
        }
        // Without a rationale, the system request is launched directly, and continuing then
        // happens in the launcher's result callback.
        if (permissionsNeeded && !rationaleShown) {
            requestBtPermissionLauncher.launch(btPermissionsToRequest)
        }
        // Continues at once only when nothing has to be requested.
        if (!permissionsNeeded) {
            listener?.onDataInputNextClicked(epcUriTextView.text.toString(), epcHexEditText.text.toString(),paramLockOption,paramPwdHex)
        }
    }

    /**
     * Clears the views and their cached copies together, so a rebuilt view does not bring back old
     * data.
     */
    private fun cleanContents(){
        epcUriTextView.text = ""
        lastUri = ""

        epcHexEditText.setText("")
        lastEpc = ""

        epcControlTextView.text = ""
        lastControlInfo = ""
    }
    private fun scanCodeWithCamera(){
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_ALL_FORMATS
            )
            .build()
        // The camera-started and camera-completed notifications bracket the scan, and completion
        // is reported on success, cancel and failure alike.
        val scanner = GmsBarcodeScanning.getClient(requireContext(), options)
        listener?.onDataInputCameraStarted()
        scanner.startScan().addOnSuccessListener { barcode: Barcode ->
            println(barcode.rawValue)
            listener?.onDataInputCameraCompleted()

            Log.d("DEBUG", barcode.valueType.toString())
            Log.d("DEBUG", barcode.rawValue!!)
            // Decoding is delegated to the host, and only a non-null decoder updates the state.
            val result: GS1Decoder? = listener?.onDataInputTextScannedGS1(barcode.getRawValue()!!)
            if (result != null) {
                lastUri = result.epcUri
                lastEpc = result.epcHex
                // The control info is kept as its string form, the same text shown in the view.
                lastControlInfo = result.controlInfo.toString()

                epcHexEditText.setText(result.epcHex)
                // Locks the hex field so the scanned value stays as it is until the host confirms
                // a discard.
                epcHexEditText.isEnabled = false
                reEnableButton.visibility = View.VISIBLE

                epcUriTextView.text = result.epcUri

                epcControlTextView.text = result.controlInfo.toString()
            }
        }
            .addOnCanceledListener{
                System.out.println("canceled")
                listener?.onDataInputCameraCompleted()
            }
            .addOnFailureListener { e ->
                println(e)
                listener?.onDataInputCameraCompleted()
            }
    }

    /**
     * Entry points through which the host drives this fragment, obtained through
     * getDataInputCallback.
     */
    private val dataInputCallback: DataInputCommCallback = object: DataInputCommCallback{
        override fun onDataDiscardConfirmed() {
            // Undoes the lock set after a scan and wipes all scanned data.
            reEnableButton.visibility = View.GONE
            epcHexEditText.isEnabled = true
            cleanContents()
        }

        override fun onSettingsChanged(lockOption: Int, accessPwd: String) {
            // Replaces the values later passed to onDataInputNextClicked.
            paramLockOption = lockOption
            paramPwdHex = accessPwd
        }
        override fun onReaderConnectionLost(){
            // Hides the reader line completely until showReaderInfo makes it visible again.
            readerInfoTextView.text = ""
            readerInfoTextView.visibility = View.GONE
        }
        override fun onNewReaderSelected(){
            // Retries with the new reader through the same permission checks.
            performProgramming()
        }

        override fun onClearDataOnResume() {
            // Clearing is deferred to onResume rather than done immediately.
            clearDataOnResume = true
        }
    }

    fun getDataInputCallback() : DataInputCommCallback {
        return dataInputCallback
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         */
        @JvmStatic
        fun newInstance(paramLockOption: Int, paramPwdHex: String) =
            DataInputFragment().apply {
                // Stored as arguments, so onCreate reads the same values back when the fragment is
                // created.
                arguments = Bundle().apply {
                    putInt(ARG_PARAM_LOCK_OPTION, paramLockOption)
                    putString(ARG_PARAM_PWD_HEX, paramPwdHex)
                }
            }
    }
}
