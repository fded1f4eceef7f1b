package de.renrator.utils;

import de.renrator.InternalDev;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a UID string into data identifier, issuing agency code and company data.
 */
public class DIN15459_UID
{
	String dataIdentifier;
	String issuingAgencyCode;
	String companyData;
	
	private byte[] uidBytes = null;           //uid bytes in 6-bit ASCII
	
	/**
	 * Sets every part to empty. Subclasses rely on this.
	 */
	DIN15459_UID()
	{
		this.dataIdentifier = "";
		this.issuingAgencyCode = "";
		this.companyData = "";
	}
	
	public DIN15459_UID(String uidString)
	{
		// Matches up to 3 digits followed by one uppercase letter at a word boundary. For
		// "25SQCMICS0042" this gives "25S".
		Pattern idPattern = Pattern.compile("\\b\\d{0,3}[A-Z]");
		Matcher idMatch = idPattern.matcher(uidString);
		
		// If nothing matches, the string is no UID.
		if(idMatch.find())
		{
			//found data identifier
			this.dataIdentifier = idMatch.group();
			
			String iacAndCompanyData = uidString.substring(this.dataIdentifier.length());
			
			// The length of the agency code depends on its first character. '0'-'9' and ':'-'J'
			// give 1 character, 'K' gives 3, 'L'-'U' give 2, and anything above gives 3. "QC"
			// starts with 'Q' (81), so it takes 2. Characters below '0' throw.
			if(iacAndCompanyData.charAt(0) >= 48)
			{
				if(iacAndCompanyData.charAt(0) <= 57)
				{
					//numerical IAC only of length 1
					this.issuingAgencyCode = iacAndCompanyData.substring(0,1);
					this.companyData = iacAndCompanyData.substring(1);
				}
				else if(iacAndCompanyData.charAt(0) <= 74)
				{
					//IAC of length 1
					this.issuingAgencyCode = iacAndCompanyData.substring(0,1);
					this.companyData = iacAndCompanyData.substring(1);
				}
				else if(iacAndCompanyData.charAt(0) <= 75)
				{
					//IAC of length 3
					this.issuingAgencyCode = iacAndCompanyData.substring(0,3);
					this.companyData = iacAndCompanyData.substring(3);
				}
				else if(iacAndCompanyData.charAt(0) <= 85)
				{
					//alphabethcial IAC only of length 2
					this.issuingAgencyCode = iacAndCompanyData.substring(0,2);
					this.companyData = iacAndCompanyData.substring(2);
				}
				else
				{
					//alphabethcial IAC of length 3
					this.issuingAgencyCode = iacAndCompanyData.substring(0,3);
					this.companyData = iacAndCompanyData.substring(3);
				}
			}
			else
			{
				throw new IllegalArgumentException("IAC not supported");
			}
		}
		else throw new IllegalArgumentException("Data identifier not found");
		
		try
		{
			// If the conversion fails, it is only logged and uidBytes stays null.
			this.uidBytes = HelperFunctions.fromASCII_To6bitASCII(uidString).getArray();
		}
		catch(Exception ex)
		{
			InternalDev.devLog(ex);
		}
	}
	
	public DIN15459_UID(byte[] uidBytes)
	{
		//convert bytes to string
		this(HelperFunctions.from6bitASCII_ToASCII(uidBytes,0));
		
		// The given array replaces the bytes the string constructor produced.
		this.uidBytes = uidBytes;
	}
	
	/// <value>
	/// The Data Identifier as a string.
	/// </value>
	public String getDataIdentifier() { return this.dataIdentifier; }
	
	/// <value>
	/// The Issuing Agency Code as a string.
	/// </value>
	public String getIssuingAgencyCode() { return this.issuingAgencyCode; }
	
	/// <value>
	/// The Company Data as a string.
	/// </value>
	public String getCompanyData() { return this.companyData; }
	
	public byte[] getUidBytes() { return this.uidBytes; }
	
	/// <value>
	/// Indicates whether the UID is has the Data Identifier set to "25S" and the Issuing Agnecy Code set to "QC".
	/// </value>
	public boolean getIsQcUid()
	{
		// compareTo is case-sensitive, so only exact "25S" and "QC" match.
		return this.dataIdentifier.compareTo("25S") == 0 && this.issuingAgencyCode.compareTo("QC") == 0;
	}
	
	/// <value>
	/// Indicates whether the UID is a standard QCMICS UID, containing:
	/// <para/>Data Identifier: 25S
	/// <para/>Issuing Agency: QC
	/// <para/>Company data starting with: MICS
	/// </value>
	public boolean getIsMssUid()
	{
		return this.dataIdentifier.compareTo("25S") == 0 && this.issuingAgencyCode.compareTo("QC") == 0 && this.companyData.startsWith("MICS");
	}
	
	/// <summary>
	/// Returns the full UID string.
	/// </summary>
	public String getUidString()
	{
		return this.dataIdentifier + this.issuingAgencyCode + this.companyData;
	}
	
	/// <summary>
	/// If UID has the Data Identifier set to "25S" and the Issuing Agency Code set to "QC" create a representation class for the
	/// Euro Data Council UID.
	/// </summary>
	public DIN15459_UID_QC getQcUid()
	{
		// Returns null when the UID is not 25S/QC. The QC constructor still throws when the
		// company data is shorter than 4 characters.
		if(getIsQcUid()) return new DIN15459_UID_QC(this);
		else return null;
	}
}
