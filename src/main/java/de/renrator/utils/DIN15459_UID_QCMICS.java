package de.renrator.utils;

/**
 * Helper class to represent the elements of a DIN15459_UID_QC with CompanyID "MICS"
 */
public class DIN15459_UID_QCMICS extends DIN15459_UID_QC
{
    /**
     * Product GroupID of the UUI
     */
    private final char productGroup;
    /**
     * Product CodeID of the UUI
     */
    private final char productCode;
    /**
     * Product VersionID of the UUI.<br>
     * It comes as a <b>space</b> char (' ') if there's no VersionID
     */
    private final char productVersion;
    /**
     * SerialNumber of the UUI
     */
    private final String serialNumber;


    /**
     * @param qc DIN15459_UID_QC object that will be used to generate the DIN15459_UID_QCMICS object
     *
     * @exception IllegalArgumentException Wrong DataIdentifier, CompanyID or another general data error
     */
    public DIN15459_UID_QCMICS(DIN15459_UID_QC qc)
    {
       if (qc.getDataIdentifier().compareTo("25S") != 0)
        { throw new IllegalArgumentException("DataIdentifier MUST be \"25S\""); }
       if (qc.getCompanyId().compareTo("MICS") != 0)
        { throw new IllegalArgumentException("CompanyID MUST be \"MICS\". Use \"DIN15459_UID\" class instead"); }

       dataIdentifier=qc.getDataIdentifier();
       issuingAgencyCode=qc.getIssuingAgencyCode();
       companyData = qc.getCompanyData();
       companyId = qc.getCompanyData().substring(0, 4);
       companyProductInfo = qc.getCompanyData().substring(4);
       uidBytes = qc.getUidBytes();

       if (qc.getCompanyProductInfo().length() < 2) { throw new IllegalArgumentException("Not enough product chars!"); }
       productGroup = qc.getCompanyProductInfo().charAt(0);
       productCode = qc.getCompanyProductInfo().charAt(1);
       switch (productGroup)
       {
        case 'K':
        case 'L':
        case 'M':
        case 'N':
        case 'O':
        case 'P':
        case 'H':
        case 'U':
        case 'X':
            if (qc.getCompanyProductInfo().length() < 3) { throw new IllegalArgumentException("Not enough product chars!"); }
            productVersion = qc.getCompanyProductInfo().charAt(2);
            serialNumber = qc.getCompanyProductInfo().substring(3);
            break;

        default:
            productVersion = ' ';
            serialNumber = qc.getCompanyProductInfo().substring(2);
            if (productCode == 'B')
            {
                if(serialNumber.length() < 10) { throw new IllegalArgumentException("Not enough SerialNumber chars!"); }
                byte[] crc = HelperFunctions.getCrc16(0xFFFF,0xB0C1,serialNumber.substring(4).getBytes(),false);
                String hexSN = HelperFunctions.bytesToHexStr(crc).replace(" ","");
                if(hexSN.compareTo(serialNumber.substring(0, 4)) != 0) { throw new IllegalArgumentException("Something is wrong with the SerialNumber"); }
            }
            break;
       }
    }

    /**
     * @param uuiData UUI bytes
     *
     * @exception IllegalArgumentException Wrong DataIdentifier, CompanyID or another general data error
     */
    public DIN15459_UID_QCMICS(byte[] uuiData)
    {
        this(new DIN15459_UID_QC(uuiData));
    }

    /**
     * @param uuiString UUI String
     *
     * @exception IllegalArgumentException Wrong DataIdentifier, CompanyID or another general data error
     */
    public DIN15459_UID_QCMICS(String uuiString)
    {
        this(new DIN15459_UID_QC(uuiString));
    }


//Getters
    /**
     * @return Product GroupID of the UUI
     */
    public char getProductGroup()
    { return productGroup; }

    /**
     * @return Product CodeID of the UUI
     */
    public char getProductCode()
    { return productCode; }

    /**
     * @return Product VersionID of the UUI.<br>
     * It comes as a <b>space</b> char (' ') if there's no VersionID
     */
    public char getProductVersion()
    { return productVersion; }

    /**
     * @return SerialNumber of the UUI
     */
    public String getSerialNumber()
    { return serialNumber; }


    @Override
    public String getUidString()
    {
        return (productVersion != ' ') ? "25SQCMICS " + productGroup + " " + productCode + " " + productVersion + " " + serialNumber
                                        : "25SQCMICS " + productGroup + " " + productCode + " " + serialNumber;
    }
}
