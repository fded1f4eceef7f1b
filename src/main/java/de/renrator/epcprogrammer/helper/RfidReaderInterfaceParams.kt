/*
 * Immutable pair of a reader connection's port type number and port name.
 */
package de.renrator.epcprogrammer.helper

class RfidReaderInterfaceParams(typeNum: Int, name: String) {
    val portType: Int = typeNum
    val portName: String = name
}
