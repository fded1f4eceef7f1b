package de.renrator.utils;

/// <summary>
/// Represents an Euro Data Council UID in the form: 25SQC&lt;CID&gt;&lt;CPI&gt;.
/// </summary>
public class DIN15459_UID_QC extends DIN15459_UID
{
	String companyId;
	String companyProductInfo;
	
	byte[] uidBytes = null;                   //the base instance's uid bytes
	
	/// <summary>
	/// Initialize instance with empty values.
	/// </summary>
	public DIN15459_UID_QC()
	{
		// The implicit super() sets the inherited parts to empty, so all five strings start empty.
		this.companyId = "";
		this.companyProductInfo = "";
	}
	
	/// <summary>
	/// Initializes an instance of <see cref="DIN15459_UID_QC"/> based on a general UID representation.
	/// </summary>
	/// <param name="baseData">UID data.</param>
	/// <exception cref="IllegalArgumentException">If the Issuing Agency Code is not "QC" or the company data is shorter than 4 characters.</exception>
	public DIN15459_UID_QC(DIN15459_UID baseData)
	{
		// Only the agency code is checked here. Any data identifier with "QC" is accepted when
		// this constructor is called directly.
		if(baseData.getIssuingAgencyCode().compareTo("QC") != 0)
		{
			throw new IllegalArgumentException("Issuing Agency MUST be \"QC\"");
		}
		else if(baseData.getCompanyData().length() < 4)
		{
			throw new IllegalArgumentException("CompanyID length must be 4 for Euro Data Council CIDs");
		}
		
		
		this.dataIdentifier = baseData.getDataIdentifier();
		this.issuingAgencyCode = baseData.getIssuingAgencyCode();
		this.companyData = baseData.getCompanyData();
		this.uidBytes = baseData.getUidBytes();
		
		// "MICS0042" gives company ID "MICS" and product info "0042". Exactly 4 characters leave
		// the product info empty.
		this.companyId = baseData.getCompanyData().substring(0,4);
		this.companyProductInfo = baseData.getCompanyData().substring(4);
	}
	
	/// <summary>
	/// Initializes an instance of <see cref="DIN15459_UID_QC"/> based on a byte array in the form: 25SQC&lt;CID&gt;&lt;CPI&gt;.
	/// </summary>
	/// <param name="uid">UID in the form: 25SQC&lt;CID&gt;&lt;CPI&gt;.</param>
	/// <exception cref="IllegalArgumentException">If the Issuing Agency Code is not "QC" or the company data is shorter than 4 characters.</exception>
	public DIN15459_UID_QC(byte[] uid)
	{
		// Parsing errors from DIN15459_UID, such as "IAC not supported", propagate from here too.
		this(new DIN15459_UID(uid));
	}
	
	/// <summary>
	/// Initializes an instance of <see cref="DIN15459_UID_QC"/> based on a string in the form: 25SQC&lt;CID&gt;&lt;CPI&gt;.
	/// </summary>
	/// <param name="uid">UID in the form: 25SQC&lt;CID&gt;&lt;CPI&gt;.</param>
	/// <exception cref="IllegalArgumentException">If the Issuing Agency Code is not "QC" or the company data is shorter than 4 characters.</exception>
	public DIN15459_UID_QC(String uid)
	{
		this(new DIN15459_UID(uid));
	}
	
	/// <value>
	/// The Euro Data Council Company ID as string.
	/// </value>
	public String getCompanyId() { return this.companyId; }
	
	/// <value>
	/// The Euro Data Council Company Product Info as string.
	/// </value>
	public String getCompanyProductInfo() { return this.companyProductInfo; }
	
	@Override
	public byte[] getUidBytes() { return this.uidBytes; }
	
	/// <value>
	/// Indicates whether the UID is a standard QCMICS UID, containing:
	/// <para/>Data Identifier: 25S
	/// <para/>Issuing Agency: QC
	/// <para/>Company ID: MICS
	/// </value>
	@Override
	public boolean getIsMssUid()
	{
		// companyId is the first four characters of companyData, so this agrees with the base
		// check that the company data starts with "MICS".
		return this.dataIdentifier.compareTo("25S") == 0 && this.issuingAgencyCode.compareTo("QC") == 0 && this.companyId.compareTo("MICS") == 0;
	}
	
	/// <summary>
	/// Returns the full Euro Data Council UID string: 25SQC&lt;CID&gt;&lt;CPI&gt;
	/// </summary>
	@Override
	public String getUidString()
	{
		// companyId plus companyProductInfo equals companyData, so this yields the same string as
		// the base class.
		return this.dataIdentifier + this.issuingAgencyCode + this.companyId + this.companyProductInfo;
	}
	
	/// <summary>
	/// If UID has the Company ID set to "MICS" create a representation class for the QCMICS UID.
	/// </summary>
	public DIN15459_UID_QCMICS getMssUid()
	{
		// Returns null when getIsMssUid is false.
		if(getIsMssUid()) return new DIN15459_UID_QCMICS(this);
		else return null;
	}
}
