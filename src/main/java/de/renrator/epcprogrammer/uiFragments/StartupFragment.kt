/*
 * Start screen that shows the software version and, when the host supplies it, reader information.
 * The Continue button starts out disabled. The host enables it by calling startupCallback once
 * settings are loaded, which posts the change to the main thread. Continue passes on the lock
 * option and password that the host stored earlier with setEpcInitParams. Each resume hides the
 * reader info and calls onStartupResumed, so the host can supply fresh data.
 */
package de.renrator.epcprogrammer.uiFragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.renrator.epcprogrammer.R
import de.renrator.epcprogrammer.helper.StartupCommCallback
import kotlin.jvm.JvmStatic

private const val ARG_SW_VERSION_TEXT = "param_swVersion"

/**
 * A simple [Fragment] subclass.
 * Use the [StartupFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class StartupFragment : Fragment() {
    private var listener: StartupFragment.OnStartupInteractionListener? = null
    private var textSwVersion: String? = null

    private lateinit var textStatus: TextView
    private lateinit var readerInfoTextView: TextView
    private lateinit var buttonContinue: Button

    private var paramLockOption: Int = 0
    private lateinit var paramPwdHex: String

    /**
     * Bound to the main looper, so the callback may run on any thread and the view updates still
     * happen on the UI thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Public, so the loading code can signal completion. The posted block uses buttonContinue and
     * textStatus, so onCreateView must have run before it executes.
     */
    val startupCallback = object : StartupCommCallback {
        override fun onSettingsLoadCompleted() {
            uiHandler.post {

                buttonContinue.isEnabled = true
                textStatus.setText(R.string.start)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            textSwVersion = it.getString(ARG_SW_VERSION_TEXT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_startup, container, false)
        val textViewSwVersion = rootView.findViewById<TextView>(R.id.startup_textViewSwVersion)
        textViewSwVersion.text = textSwVersion

        // The status text is the view tied to the Continue button, and it changes to the start
        // string when loading completes.
        textStatus = rootView.findViewById(R.id.startup_textButtonContinue)
        readerInfoTextView = rootView.findViewById(R.id.startup_textReaderInfo)

        val settingsButton = rootView.findViewById<ImageButton>(R.id.startup_buttonSettings)
        settingsButton.setOnClickListener { listener?.onStartupSettingsClicked() }
        buttonContinue = rootView.findViewById<Button>(R.id.startup_buttonContinue)
        // paramPwdHex is lateinit, so setEpcInitParams must have been called before this button is
        // pressed. The button stays disabled until loading completes.
        buttonContinue.setOnClickListener { listener?.onStartupNextClicked(paramLockOption, paramPwdHex) }
        buttonContinue.isEnabled = false
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Hidden on every resume. showReaderInfo shows it again after the host reacts to
        // onStartupResumed.
        readerInfoTextView.visibility = TextView.GONE
        listener?.onStartupResumed(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnStartupInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnStartupInteractionListener")
        }
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    /**
     * Sets the view directly without the handler, so call it on the main thread after
     * onCreateView.
     */
    fun showReaderInfo(readerInfo: String) {
        readerInfoTextView.text = readerInfo
        readerInfoTextView.visibility = TextView.VISIBLE
    }

    /**
     * Stores the values that the Continue click later passes to onStartupNextClicked.
     */
    fun setEpcInitParams(lockOption: Int, tagAccessPwd: String) {
        paramLockOption = lockOption
        paramPwdHex = tagAccessPwd
    }

    interface OnStartupInteractionListener {
        fun onStartupResumed(myself: StartupFragment)
        fun onStartupNextClicked(lockOptionIndex: Int, pwdHexText: String)
        fun onStartupSettingsClicked()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param swVersionText
         * @return A new instance of fragment StartupFragment.
         */
        @JvmStatic
        fun newInstance(swVersionText: String) =
            StartupFragment().apply {
                // The version text is read back in onCreate and shown in onCreateView.
                arguments = Bundle().apply {
                    putString(ARG_SW_VERSION_TEXT, swVersionText)
                }
            }
    }
}
