/*
 * Single-method callback that signals that settings loading has completed.
 */
package de.renrator.epcprogrammer.helper

interface StartupCommCallback {
    fun onSettingsLoadCompleted()
}
