package de.renrator.epcprogrammer.exceptions

/**
 * Thrown when a scanned GS1 text cannot be turned into a pure identity URI. The reason is also
 * the message, so a caller that wraps this exception again keeps the reason.
 *
 * @param barcodeText the scanned text that failed
 * @param reasonText  readable description of the problem
 */
class DecodeUriException(val barcodeText: String, val reasonText: String) : Exception(reasonText)
