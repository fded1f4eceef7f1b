package de.renrator.epcprogrammer.exceptions

/**
 * Thrown when a URI or digital link cannot be encoded into EPC binary data. The reason is also
 * the message.
 *
 * @param uriText    the URI or digital link that failed
 * @param reasonText readable description of the problem
 */
class EncodeEpcException(val uriText: String, val reasonText: String) : Exception(reasonText)
