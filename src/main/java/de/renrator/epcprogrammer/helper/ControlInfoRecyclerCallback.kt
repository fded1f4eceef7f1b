package de.renrator.epcprogrammer.helper

/**
 * Notified when the user changes a value of a control info entry in the list.
 */
interface ControlInfoRecyclerCallback {
    fun onValueChanged()
}
