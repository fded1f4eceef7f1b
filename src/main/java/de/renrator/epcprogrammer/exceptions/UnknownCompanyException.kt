package de.renrator.epcprogrammer.exceptions

/**
 * Thrown when no GS1 company prefix length is known for a scanned text.
 *
 * @param textWithCompany the digits that start with the unknown company prefix
 */
class UnknownCompanyException(val textWithCompany: String) :
    Exception("Unknown GS1 company prefix: $textWithCompany")
