/*
 * Shows the EPC data and reader info for a tag write, and turns RFID progress events into status
 * text, icons and calls to the host activity. newInstance packs six values into the arguments
 * Bundle. onCreate unpacks them and caches the failure strings, and onCreateView fills the layout
 * and binds the views that the callback later changes. The RFID side calls the rfidCallback
 * methods, which post view changes to the main looper; after a successful write they schedule
 * goBackRunnable to pop the back stack 5000 ms later. onResume hands this fragment to the host,
 * and onPause tells the host and cancels any pending pop.
 */
package de.renrator.epcprogrammer.uiFragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.renrator.epcprogrammer.R
import de.renrator.epcprogrammer.helper.RfidEventsCallback

private const val ARG_PARAM_READER_INFO = "param_readerInfo"
private const val ARG_PARAM_EPC_HEX = "param_epcHex"
private const val ARG_PARAM_PWD_HEX = "param_pwdHex"
private const val ARG_PARAM_EPC_URI = "param_epcUri"
private const val ARG_PARAM_LOCK_OPTION = "param_lockIndex"
private const val ARG_PARAM_CLEAR_AFTER_WRITTEN = "param_clearWritten"

/**
 * [WaitingForTagFragment] shows progress texts for the user while waiting for a tag and writing to it.
 */

class WaitingForTagFragment : Fragment() {

    /**
     * These are bound in onCreateView; a callback post that reaches them earlier throws
     * UninitializedPropertyAccessException, which the empty catch blocks in rfidCallback swallow.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var textStatus: TextView
    private lateinit var textCheckmark: TextView
    private lateinit var textAdmiration: TextView
    private lateinit var checkBoxClear: CheckBox
    /**
     * Set in onAttach from the host context, which must implement OnWaitForTagInteractionListener
     * or attaching throws.
     */
    private var listener: OnWaitForTagInteractionListener? = null

    /**
     * Bound to the main looper, so callbacks arriving on any thread update the views on the UI
     * thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    private var paramReaderinfo: String? = null
    private var paramEpcUri: String? = null
    /**
     * Public and filled in onCreate; reading it before onCreate has run throws.
     */
    lateinit var paramEpcHex: String
    /**
     * Selects the heading and lock hint in onCreateView: 0 write only, 1 write and lock EPC, 2
     * write and lock all.
     */
    var paramLockIndex = 0
    lateinit var paramPwdHex: String
    private var paramClearAfterWritten = false

    /**
     * Resolved once in onCreate, so the failure handlers only join cached text.
     */
    private lateinit var stepStrProgrammingFailed: String
    private lateinit var stepStrGoBackAndRetry: String
    private lateinit var stepStrCheckMemoryLocked: String
    private lateinit var stepStrProgrammedButNotLock: String
    private lateinit var stepStrProcessCancelled: String
    private lateinit var stepStrCheckPasswordOrMemoryLocked: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If arguments is null nothing is read, and the lateinit hex fields stay unset.
        arguments?.run {
            paramReaderinfo = getString(ARG_readerInfo)
            paramEpcUri = getString(ARG_epcUri)
            // The !! throws NullPointerException when the Bundle lacks this key, as happens when
            // the fragment is built without newInstance.
            paramEpcHex = getString(ARG_epcHex)!!
            // getInt returns 0 for a missing key, which selects the write-only texts.
            paramLockIndex = getInt(ARG_lockOption)
            paramPwdHex = getString(ARG_pwdHex)!!
            paramClearAfterWritten = getBoolean(ARG_clearAfterWritten)
        }
        stepStrProgrammingFailed = getString(R.string.waitForTag_programmingFailed)
        stepStrGoBackAndRetry = getString(R.string.waitForTag_goBackAndRetry)
        stepStrCheckMemoryLocked = getString(R.string.waitForTag_checkMemoryLocked)
        stepStrProgrammedButNotLock = getString(R.string.waitForTag_programmedButNotLock)
        stepStrProcessCancelled = getString(R.string.waitForTag_processCancelled)
        stepStrCheckPasswordOrMemoryLocked = getString(R.string.waitForTag_checkPasswordOrMemoryLocked)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_waiting_for_tag, container, false)
        view.findViewById<TextView>(R.id.waitForTag_epcUri).text = paramEpcUri
        view.findViewById<TextView>(R.id.waitForTag_epcDataHex).text = paramEpcHex
        view.findViewById<TextView>(R.id.waitForTag_readerInfo).text = paramReaderinfo

        // Set the text hints regarding locking:
        val textMidHeading = view.findViewById<TextView>(R.id.waitForTag_textTop)
        val textLockHint = view.findViewById<TextView>(R.id.waitForTag_lockHint)
        // Any value outside 0..2 leaves the heading and hint as the layout defines them.
        when (paramLockIndex) {
            0 -> {
                textMidHeading.setText(R.string.waitForTag_actionWriteOnly)
                textLockHint.setText(R.string.waitForTag_lockHintNone)
            }
            1 -> {
                textMidHeading.setText(R.string.waitForTag_actionWriteLockEpc)
                textLockHint.setText(R.string.waitForTag_lockHintEpc)
            }
            2 -> {
                textMidHeading.setText(R.string.waitForTag_actionWriteLockAll)
                textLockHint.setText(R.string.waitForTag_lockHintAll)
            }
        }

        progressBar = view.findViewById(R.id.waitForTag_progressBar)
        textStatus = view.findViewById(R.id.waitForTag_progressText)
        textCheckmark = view.findViewById(R.id.waitForTag_checkMarkGreen)
        // Both result icons stay hidden until a success or failure handler shows one of them.
        textCheckmark.visibility = View.GONE
        textAdmiration = view.findViewById(R.id.waitForTag_admirationYellow)
        textAdmiration.visibility = View.GONE
        checkBoxClear = view.findViewById(R.id.waitForTag_clearData)
        // The checkbox is set before its listener is attached, so this initial value does not
        // reach the host.
        checkBoxClear.isChecked = paramClearAfterWritten
        // Each later toggle is forwarded to the host through onWaitForTagClearParamChanged.
        checkBoxClear.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { _, isChecked ->
            listener?.onWaitForTagClearParamChanged(isChecked)
        })
        return view
    }

    /**
     * [rfidCallback] gets RFID events and provides progress notifications to the user.
     */
    val rfidCallback = object : RfidEventsCallback {
        // Each progress method replaces the whole status text with one string.
        override fun waitingForScanKey() {
            uiHandler.post { try { textStatus.setText(R.string.waitForTag_pressScanToStart) } catch (e: Exception) {} }
        }
        override fun scanning() {
            uiHandler.post { try { textStatus.setText(R.string.waitForTag_searching) } catch (e: Exception) {} }
        }
        override fun tagFoundAndProgramming() {
            uiHandler.post { try { textStatus.setText(R.string.waitForTag_tagFound) } catch (e: Exception) {} }
        }
        override fun tagWrittenAndLocking() {
            uiHandler.post { try { textStatus.setText(R.string.waitForTag_writtenAndLocking) } catch (e: Exception) {} }
        }
        // The post only queues the view change, so onWaitForTagWritten on the calling thread can
        // run before the checkmark appears.
        override fun tagProgrammed() {
            uiHandler.post {
                try {
                    textStatus.setText(R.string.waitForTag_programmed)
                    progressBar.visibility = View.INVISIBLE
                    textCheckmark.visibility = View.VISIBLE
                } catch (e: Exception) {}
            }
            try { listener?.onWaitForTagWritten() } catch (e: Exception) {}
            // Example: a success triggers goBackRunnable 5000 ms later, unless onPause removes it
            // before then.
            uiHandler.postDelayed(goBackRunnable, 5000)
        }
        override fun tagProgrammedAndLocked() {
            uiHandler.post {
                try {
                    textStatus.setText(R.string.waitForTag_programmedAndLocked)
                    progressBar.visibility = View.INVISIBLE
                    textCheckmark.visibility = View.VISIBLE
                } catch (e: Exception) {}
            }
            try { listener?.onWaitForTagWritten() } catch (e: Exception) {}
            uiHandler.postDelayed(goBackRunnable, 5000)
        }
        override fun processFailedWrite() {
            uiHandler.post {
                try {
                    progressBar.visibility = View.INVISIBLE
                    // Builds three lines: the failure, the retry hint and the memory-locked hint.
                    textStatus.text = StringBuilder().append(stepStrProgrammingFailed).append("\n").append(stepStrGoBackAndRetry).append("\n").append(stepStrCheckMemoryLocked).toString()
                    textAdmiration.visibility = View.VISIBLE
                } catch (e: Exception) {}
            }
        }
        // Same layout as a failed write; only the first line differs, because the data was
        // written.
        override fun processFailedLock() {
            uiHandler.post {
                try {
                    progressBar.visibility = View.INVISIBLE
                    textStatus.text = StringBuilder().append(stepStrProgrammedButNotLock).append("\n").append(stepStrGoBackAndRetry).append("\n").append(stepStrCheckMemoryLocked).toString()
                    textAdmiration.visibility = View.VISIBLE
                } catch (e: Exception) {}
            }
        }
        override fun processCancelled() {
            uiHandler.post {
                try {
                    progressBar.visibility = View.INVISIBLE
                    // Appends to the current text, so the last progress status stays above the
                    // cancellation note; the cancel and retry strings are joined with no separator
                    // between them.
                    textStatus.text = StringBuilder().append(textStatus.text.toString()).append("\n\n").append(stepStrProcessCancelled).append(stepStrGoBackAndRetry).append("\n").append(stepStrCheckPasswordOrMemoryLocked).toString()
                    textAdmiration.visibility = View.VISIBLE
                } catch (e: Exception) {}
            }
        }
        // Not posted, so the host is told on whatever thread calls completed.
        override fun completed() {
            try { listener?.onWaitForTagThreadCompleted() } catch (e: Exception) {}
        }
    }

    /**
     * Pops the top entry of the activity's back stack; this does nothing once the fragment is
     * detached and activity is null.
     */
    val goBackRunnable = Runnable {
        try { activity?.supportFragmentManager?.popBackStack() } catch (e: Exception) {}
    }

    override fun onResume() {
        super.onResume()
        // Passes this instance to the host, which can then reach rfidCallback.
        try { listener?.onWaitForTagResumed(this) } catch (e: Exception) {}
    }

    override fun onPause() {
        // The host is told first; removing goBackRunnable then stops a delayed pop from firing
        // after the fragment has left the screen.
        try { listener?.onWaitForTagCompleted() } catch (e: Exception) {}
        try { uiHandler.removeCallbacks(goBackRunnable) } catch (e: Exception) {}
        super.onPause()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host does not implement the interface.
        if (context is OnWaitForTagInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnDataInputInteractionListener")
        }
    }

    /**
     * The host activity implements these methods to receive write results, checkbox changes and
     * lifecycle notices.
     */
    interface OnWaitForTagInteractionListener {
        fun onWaitForTagWritten()
        fun onWaitForTagClearParamChanged(checked: Boolean)
        fun onWaitForTagResumed(myself: WaitingForTagFragment)
        fun onWaitForTagCompleted()
        fun onWaitForTagThreadCompleted()
    }

    companion object {
        private const val ARG_readerInfo = "param_readerInfo"
        private const val ARG_epcUri = "param_epcUri"
        private const val ARG_epcHex = "param_epcHex"
        private const val ARG_pwdHex = "param_pwdHex"
        private const val ARG_lockOption = "param_lockIndex"
        private const val ARG_clearAfterWritten = "param_clearWritten"

        @JvmStatic
        fun newInstance(paramReaderInfo: String, paramEpcUri: String, paramEpcHex: String,
                        paramLockOption: Int, paramPwdHex: String, paramClearAfterWritten: Boolean) =
                WaitingForTagFragment().apply {
                    // The arguments Bundle is kept when the fragment is recreated, so onCreate can
                    // read the same six values again.
                    arguments = Bundle().apply {
                        putString(ARG_readerInfo, paramReaderInfo)
                        putString(ARG_epcUri, paramEpcUri)
                        putString(ARG_epcHex, paramEpcHex)
                        putInt(ARG_lockOption, paramLockOption)
                        putString(ARG_pwdHex, paramPwdHex)
                        putBoolean(ARG_clearAfterWritten, paramClearAfterWritten)
                    }
                }
    }
}
