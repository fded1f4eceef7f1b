/*
 * Starts MainActivity in Robolectric and waits until the startup screen's continue button is
 * enabled, because startup work posts back to the main looper. It then checks the version text,
 * the button label and the first dialog's list of supported encodings. Finally it checks that
 * dismissing that dialog brings up SettingsFragment in the root frame, which is where a start with
 * preferences that are not yet initialised leads.
 */
package de.renrator.epcprogrammer

import android.widget.Button
import android.widget.TextView
import de.renrator.epcprogrammer.uiFragments.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {

    @Test
    fun startsWithStartupScreenAndFirstDialogLeadsToSettings() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val continueButton = activity.findViewById<Button>(R.id.startup_buttonContinue)
        waitUntil { continueButton.isEnabled }

        assertTrue(activity.findViewById<TextView>(R.id.startup_textViewSwVersion).text.contains("1.0"))
        assertEquals(activity.getString(R.string.start), activity.findViewById<TextView>(R.id.startup_textButtonContinue).text.toString())
        val dialog = shownDialog()!!
        assertTrue(dialog.messageText().contains("GIAI (-96/-202/+)"))
        assertTrue(dialog.messageText().contains("SGTIN (-96/-198/+)"))

        dialog.dismiss()
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.main_rootFrameLayout) is SettingsFragment }
    }
}
