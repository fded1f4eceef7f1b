package de.renrator.epcprogrammer.uiFragments

/**
 * Argument keys; each must stay distinct so stored values don't overwrite each other.
 */
private const val ARG_PARAM_READER_INFO = "param_readerInfo"
private const val ARG_PARAM_EPC_HEX = "param_epcHex"
private const val ARG_PARAM_PWD_HEX = "param_pwdHex"
private const val ARG_PARAM_EPC_URI = "param_epcUri"
private const val ARG_PARAM_LOCK_OPTION = "param_lockIndex"
private const val ARG_PARAM_CLEAR_AFTER_WRITTEN = "param_clearWritten"
