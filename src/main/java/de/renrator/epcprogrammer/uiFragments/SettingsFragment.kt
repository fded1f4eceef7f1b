/*
 * Shows and edits the tag settings: the lock option, the access password as hex text and a list of
 * control entries. onCreate reads these from the arguments set by newInstance and parses the
 * control list from JSON, and onCreateView builds the radio buttons, the password field and the
 * list. Three pending flags record unsaved changes: the adapter callback sets savePending, and the
 * radio and text listeners set the other two. Save hands the selected values and the list to the
 * host through OnSettingsInteractionListener and clears the flags. If any flag is still set when
 * the fragment detaches, a "Changes dismissed" toast appears.
 */
package de.renrator.epcprogrammer.uiFragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.renrator.epcprogrammer.R
import de.renrator.epcprogrammer.helper.ControlInfoRFID
import de.renrator.epcprogrammer.helper.ControlInfoRecyclerAdapter
import de.renrator.epcprogrammer.helper.ControlInfoRecyclerCallback
import java.util.ArrayList
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

// The control list is passed as JSON text
private const val ARG_CONTROL_JSON = "controlListJSON"
private const val ARG_LOCK_OPTION = "lockOptionIndex"
private const val ARG_ACCESS_PWD = "accessPasswordHex"

class SettingsFragment : Fragment() {
    /**
     * Set in onAttach, which throws unless the host implements the interface, and set back to null
     * in onDetach.
     */
    private var listener: SettingsFragment.OnSettingsInteractionListener? = null
    /**
     * The adapter gets this same list object, and Save passes it to the host.
     */
    private var controlInfoList: ArrayList<ControlInfoRFID> = ArrayList<ControlInfoRFID>()
    /**
     * Assigned only when arguments exist, so the fragment must be created through newInstance
     * before onCreateView reads it.
     */
    private lateinit var recyclerAdapter: ControlInfoRecyclerAdapter

    /**
     * The stored option from the arguments, which is never changed afterwards. Later selections
     * are always compared against this starting value, even after a save.
     */
    private var lockOptionIndex = 0
    private var lockOptionIndexSelected = 0
    private var accessPwdHex: String? = null
    /**
     * Set by the adapter callback and cleared only by a successful save.
     */
    private var savePending = false
    private var lockOptionPending = false
    private var accessPwdPending = false

    private val adapterCallback = object : ControlInfoRecyclerCallback {
        override fun onValueChanged() {
            savePending = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            lockOptionIndex = it.getInt(ARG_LOCK_OPTION)
            accessPwdHex = it.getString(ARG_ACCESS_PWD)
            val controlListJSON = it.getString(ARG_CONTROL_JSON)
            // A missing or unparsable JSON text ends up in the outer catch and leaves the list
            // empty. A bad single entry is skipped by the inner catch; for example, if the second
            // of three entries throws, the list holds two.
            try {
                val root = JSONObject(controlListJSON!!)
                val entries: JSONArray = root.getJSONArray("entries")
                for(n in 0 until entries.length()) {
                    try {
                        controlInfoList.add(ControlInfoRFID(entries.getJSONObject(n)))
                    } catch (ex: Exception) {}
                }
            } catch (ex: Exception) {}
            recyclerAdapter = ControlInfoRecyclerAdapter(controlInfoList, adapterCallback)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_settings, container, false)

        val radioLockOff = rootView.findViewById<RadioButton>(R.id.settings_radioLockOff)
        val radioLockEpc = rootView.findViewById<RadioButton>(R.id.settings_radioLockEpc)
        val radioLockComplete = rootView.findViewById<RadioButton>(R.id.settings_radioLockComplete)

        // A stored value outside 0..2 leaves every radio button unchecked, but
        // lockOptionIndexSelected still takes that value below.
        when(lockOptionIndex) {
            0 -> radioLockOff.isChecked = true
            1 -> radioLockEpc.isChecked = true
            2 -> radioLockComplete.isChecked = true
        }
        // The selection starts equal to the stored option, so lockOptionPending is only set once the
        // user picks a different one.
        lockOptionIndexSelected = lockOptionIndex
        // Each listener acts only for the button that becomes checked. If the stored option is 1,
        // picking 2 sets the flag, and picking 1 again clears it.
        radioLockOff.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                lockOptionIndexSelected = 0
                lockOptionPending = if (lockOptionIndex == lockOptionIndexSelected) false else true
            }
        }
        radioLockEpc.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                lockOptionIndexSelected = 1
                lockOptionPending = if (lockOptionIndex == lockOptionIndexSelected) false else true
            }

        }
        radioLockComplete.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                lockOptionIndexSelected = 2
                lockOptionPending = if (lockOptionIndex == lockOptionIndexSelected) false else true
            }
        }

        val textViewAccessPwd = rootView.findViewById<TextView>(R.id.settings_accessPwd)
        textViewAccessPwd.text = accessPwdHex
        // afterTextChanged runs on every edit, including edits the user makes back to the original
        // text.
        textViewAccessPwd.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val pwdHex = s.toString()
                // Only a complete 8-character entry is compared, ignoring case; shorter text
                // leaves accessPwdPending as it was.
                if (pwdHex.length == 8) {
                    // The comparison ignores case, so "0A1B2C3D" typed as "0a1b2c3d" is not a
                    // change.
                    accessPwdPending = if (accessPwdHex!!.compareTo(pwdHex, true) == 0) false else true
                }
            }
        })

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.settings_recyclerControlInfo)
        recyclerView.layoutManager = LinearLayoutManager(this.context)
        recyclerView.adapter = recyclerAdapter

        val buttonSave = rootView.findViewById<Button>(R.id.settings_buttonSave)
        buttonSave.setOnClickListener {
            // Only the length is checked here: 8 or more characters go through to the host.
            if (textViewAccessPwd.text.length < 8) {
                val errMsg = "Password must be 4 bytes (8 characters) long"
                Toast.makeText(this.context, errMsg, Toast.LENGTH_LONG).show()
            } else {
                // The typed text is passed rather than accessPwdHex. Clearing the flags afterwards
                // stops onDetach from reporting dismissed changes.
                listener?.onSettingsSavePressed(lockOptionIndexSelected, textViewAccessPwd.text.toString(), controlInfoList)
                savePending = false;
                lockOptionPending = false
                accessPwdPending = false
            }
        }

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Gives the host a reference to this fragment each time it resumes.
        listener?.onSettingsResumed(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnSettingsInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnSettingsInteractionListener")
        }
    }

    override fun onDetach() {
        listener = null
        // The listener is cleared first, but the toast needs only the context, which is still
        // available before super.onDetach.
        if (savePending || lockOptionPending || accessPwdPending) {
            Toast.makeText(this.context, "Changes dismissed", Toast.LENGTH_SHORT).show()
        }
        super.onDetach()
    }

    interface OnSettingsInteractionListener {
        fun onSettingsResumed(myself: SettingsFragment)
        fun onSettingsSavePressed(lockOption: Int, accessPwdHex: String, controlList: ArrayList<ControlInfoRFID>)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment SettingsFragment.
         */
        @JvmStatic
        fun newInstance(lockOptionIndex: Int, accessPwdHex: String, controlListJsonText: String) =
            SettingsFragment().apply {
                // These keys are read back in onCreate. The control list travels as JSON text with
                // an "entries" array.
                arguments = Bundle().apply {
                    putInt(ARG_LOCK_OPTION, lockOptionIndex)
                    putString(ARG_ACCESS_PWD, accessPwdHex)
                    putString(ARG_CONTROL_JSON, controlListJsonText)
                }
            }
    }
}
