/*
 * Pairs an EPC value as hex text with its ControlInfoRFID.
 */
package de.renrator.epcprogrammer.helper

class EpcEncodeInfo(val epcHex: String, val control: ControlInfoRFID)
