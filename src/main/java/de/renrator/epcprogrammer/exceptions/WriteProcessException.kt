package de.renrator.epcprogrammer.exceptions

/**
 * Thrown when writing the EPC to a tag did not complete. It carries what the tag is assumed to
 * hold afterwards.
 *
 * @param currentPc  PC word of the tag after the attempt
 * @param currentEpc EPC of the tag after the attempt, or null if it is unknown
 */
class WriteProcessException(val currentPc: ByteArray, val currentEpc: ByteArray?) : Exception()
