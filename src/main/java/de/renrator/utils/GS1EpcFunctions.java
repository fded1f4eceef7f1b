package de.renrator.utils;

import de.renrator.exceptions.WrongParameterException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * class with some GS1 EPC functions.
 */
public class GS1EpcFunctions
{
    /**
     * 
     * Extracts an EPC tag ID from <code>_epcBytes</code>. <br><br>
     * 
     * @param _epcBytes the EPC bytes, starting with the header byte (<code>0x34</code> or <code>0x38</code>)
     * @return a URI of the form <code>filter.companyPrefix.asset</code>.
     * @throws WrongParameterException if <code>_epcBytes</code> is <code>null</code>
     * @throws UnsupportedOperationException if the EPC type is not supported.
     * @throws URISyntaxException if no URI could be generated.
     */
    public static URI getEpcTagURI(byte[] _epcBytes) throws WrongParameterException, URISyntaxException
    {
        if(_epcBytes == null) throw new WrongParameterException("_epcBytes");

        switch (_epcBytes[0])
        {
        case 0x38: //GIAI - 202
            {
                byte AFI = _epcBytes[1];

                int filter = (AFI & 0xE0)>>5;
                int partition = (AFI & 0x1C)>>2;

                int companyPrefixLength = 0;
                switch (partition) 
                {
                case 0x00:
                    companyPrefixLength = 40;
                    break;
                case 0x01:
                    companyPrefixLength = 37;
                    break;
                case 0x02:
                    companyPrefixLength = 34;
                    break;
                case 0x03:
                    companyPrefixLength = 30;
                    break;
                case 0x04:
                    companyPrefixLength = 27;
                    break;
                case 0x05:
                    companyPrefixLength = 24;
                    break;
                case 0x06:
                    companyPrefixLength = 20;
                    break;
                default:
                    ;
                }

                StringBuilder bitStr = new StringBuilder();
                StringBuilder temp;
                for (byte b : _epcBytes) 
                {
                    temp = new StringBuilder(Integer.toBinaryString(b & 255));
                    while(temp.length() < 8) temp.insert(0, "0");                    
                    bitStr.append(temp);
                }

                String bits = bitStr.toString();

                //skip the first 14 bits (8 bits header, 3 bits filter, 3 bits partition)
                bits = bits.substring(14);
                StringBuilder companyPrefix = new StringBuilder(Long.toString(Long.parseLong(bits.substring(0, companyPrefixLength), 2)));
                while(companyPrefix.length() < 12 - partition) companyPrefix.insert(0, "0");

                bits = bits.substring(companyPrefixLength);

                //the asset is encoded with 7 bits per character, ending at an all-zero character
                StringBuilder asset = new StringBuilder();
                while(bits.length() >= 7 && !bits.startsWith("0000000"))
                {
                    asset.append((char)Integer.parseInt("0" + bits.substring(0, 7), 2));    
                    bits = bits.substring(7);
                }

                String uri = "" + filter + "." + companyPrefix + "." + asset;   

                return new URI(uri);                                                
            }        
        case 0x34: //GIAI - 96
            {
                byte AFI = _epcBytes[1];

                int filter = (AFI & 0xE0)>>5;
                int partition = (AFI & 0x1C)>>2;

                int companyPrefixLength = 0;
                switch (partition) 
                {
                case 0x00:
                    companyPrefixLength = 40;
                    break;
                case 0x01:
                    companyPrefixLength = 37;
                    break;
                case 0x02:
                    companyPrefixLength = 34;
                    break;
                case 0x03:
                    companyPrefixLength = 30;
                    break;
                case 0x04:
                    companyPrefixLength = 27;
                    break;
                case 0x05:
                    companyPrefixLength = 24;
                    break;
                case 0x06:
                    companyPrefixLength = 20;
                    break;
                default:
                    ;
                }

                StringBuilder binStr, bitStr = new StringBuilder();
                for (byte b : _epcBytes) 
                {
                    binStr = new StringBuilder(Integer.toBinaryString(b & 255));
                    while(binStr.length() < 8) binStr.insert(0, "0");
                    bitStr.append(binStr);
                }

                bitStr = new StringBuilder(bitStr.substring(14));

                StringBuilder companyPrefix = new StringBuilder(Long.toString(Long.parseLong(bitStr.substring(0, companyPrefixLength), 2)));
                while(companyPrefix.length() < 12 - partition) companyPrefix.insert(0, "0");
                long asset =  Long.parseLong(bitStr.substring(companyPrefixLength), 2);

                return   new URI("" + filter + "." + companyPrefix + "." + asset);               
            }
        default:
            throw new UnsupportedOperationException();
        }
    }

    /**
     * 
     * Gets the EPC bytes from a GS1 epc tag uri.<br><br>
     * 
     * <b>Notes for this function:</b><br>
     * <ul>
     * <li><b>Only the GIAI-96 and GIAI-202 Schemes are supported!</b></li>
     * </ul>
     * 
     * @param _gs1Uri the EPC tag uri.
     * @return an EPC as byte array. The EPC bytes does <b>not</b> include the length. 
     * @throws WrongParameterException if <code>_gs1Uri</code> is null, the GS1 EPC tag <code>_gs1Uri</code> is NOT correct.
     * @throws UnsupportedOperationException if the GS1 EPC tag uri scheme is not supported. Only <code>giai-96</code> and <code>giai-202</code> are supported!
     * @throws Exception an exception is thrown when the epc bytes could not be set.
     */
    public static byte[] getEpcBytes(URI _gs1Uri) throws Exception 
    {
    	if(_gs1Uri == null) throw new WrongParameterException("");
    	
    	String gs1Uri = _gs1Uri.toString();    	

        if(!(gs1Uri.startsWith("urn:epc:tag:")))
        {
            throw new UnsupportedOperationException(); 
        }

        String[] firstParts = gs1Uri.substring(12).split(":");//cut scheme

        if(firstParts.length <= 1) throw new WrongParameterException("");

        String sri = "";

        sri = firstParts[1];
        sri = sri.replace("%22","\"");
        sri = sri.replace("%26","&");
        sri = sri.replace("%2F","/");
        sri = sri.replace("%3C","<");
        sri = sri.replace("%3E",">");
        sri = sri.replace("%3F","?");          
        sri = sri.replace("%25","%");   
        
        	switch(firstParts[0])
        	{
        		case "giai-202":
        			
        			String[] gs1Parts = sri.split("\\.");

        			// <FILTERVALUE>.<INDCP>.<IAI>/<SER> 
        			if(gs1Parts.length <= 2) throw new WrongParameterException("_gs1Uri: GIAI-202 not enough parts");

        			int filter = Integer.parseInt(gs1Parts[0]);

        			if(gs1Parts[1].length() > 12) throw new WrongParameterException("_gs1Uri: GIAI-202 company length not supported");
        			if(gs1Parts[2].length() > 30 - gs1Parts[1].length()) throw new WrongParameterException("_gs1Uri: GIAI-202 company and asset length not compatible");

        			int partition = 12 - gs1Parts[1].length();

        			int companyPrefixLength = 0;
        			switch (partition) 
        			{
        			case 0x00:
        				companyPrefixLength = 40;
        				break;
        			case 0x01:
        				companyPrefixLength = 37;
        				break;
        			case 0x02:
        				companyPrefixLength = 34;
        				break;
        			case 0x03:
        				companyPrefixLength = 30;
        				break;
        			case 0x04:
        				companyPrefixLength = 27;
        				break;
        			case 0x05:
        				companyPrefixLength = 24;
        				break;
        			case 0x06:
        				companyPrefixLength = 20;
        				break;
        			default:
        				;
        			}

        			long companyPrefix = Long.parseLong(gs1Parts[1]);

        			String assetStr = gs1Parts[2];//e.g "1234"

        			StringBuilder binStr = new StringBuilder("00111000");//header 0x38

        			//write filter bits           
        			StringBuilder temp = new StringBuilder(Integer.toBinaryString(filter));
        			while(temp.length() < 3) temp.insert(0, "0");            
        			binStr.append(temp);

        			//write partition bits        
        			temp = new StringBuilder(Integer.toBinaryString(partition));
        			while(temp.length() < 3) temp.insert(0, "0"); 
        			binStr.append(temp);

        			//write company prefix bits            
        			temp = new StringBuilder(Long.toBinaryString(companyPrefix));            
        			while(temp.length() < companyPrefixLength) temp.insert(0, "0");
        			binStr.append(temp);

        			//write asset bits, 7 bits per character
        			for(int i = 0; i < assetStr.length(); i++)
        			{
        				temp = new StringBuilder(Integer.toBinaryString(assetStr.charAt(i)));
        				while(temp.length() > 7) temp.deleteCharAt(0);
        				while(temp.length() < 7) temp.insert(0, "0");

        				binStr.append(temp);					
        			}          

        			//fill up the 202 bits to whole 16-bit words (208 bits)
        			while(binStr.length() < 208)
        			{
        				binStr.append("0");
        			}        	        			
        			
        			return toBytesFromBinary(binStr.toString());
        		case "giai-96":
        			
        			gs1Parts = sri.split("\\.");

        			// <FILTERVALUE>.<INDCP>.<IAI>/<SER> 
        			if(gs1Parts.length <= 2) throw new WrongParameterException("_gs1Uri: GIAI-96 not enough parts");

        			filter = Integer.parseInt(gs1Parts[0]); 

        			//remove leading zeros of the asset part, a zero asset keeps one
        			while (gs1Parts[2].length() > 1 && gs1Parts[2].startsWith("0")) gs1Parts[2] = gs1Parts[2].substring(1);

        			if(gs1Parts[1].length() > 12) throw new WrongParameterException("_gs1Uri: GIAI-96 company length not supported");
        			if(gs1Parts[2].length() > 25 - gs1Parts[1].length()) throw new WrongParameterException("_gs1Uri: GIAI-96 company and asset length not compatible");

        			partition = 12 - gs1Parts[1].length();

        			companyPrefixLength = 0;
        			switch (partition) 
        			{
        			case 0x00:
        				companyPrefixLength = 40;
        				break;
        			case 0x01:
        				companyPrefixLength = 37;
        				break;
        			case 0x02:
        				companyPrefixLength = 34;
        				break;
        			case 0x03:
        				companyPrefixLength = 30;
        				break;
        			case 0x04:
        				companyPrefixLength = 27;
        				break;
        			case 0x05:
        				companyPrefixLength = 24;
        				break;
        			case 0x06:
        				companyPrefixLength = 20;
        				break;
        			default:
        				;
        			}

        			companyPrefix = Long.parseLong(gs1Parts[1]);

        			long RI = Long.parseLong(gs1Parts[2]);//e.g "1234"

        			binStr = new StringBuilder("00110100");//header 0x34

        			//write filter bits           
        			temp = new StringBuilder(Integer.toBinaryString(filter));
        			while(temp.length() < 3) temp.insert(0, "0");            
        			binStr.append(temp.toString());

        			//write partition bits        
        			temp = new StringBuilder(Integer.toBinaryString(partition));
        			while(temp.length() < 3) temp.insert(0, "0"); 
        			binStr.append(temp.toString());

        			//write company prefix bits            
        			temp = new StringBuilder(Long.toBinaryString(companyPrefix));            
        			while(temp.length() < companyPrefixLength) temp.insert(0, "0");
        			binStr.append(temp.toString());

        			//write asset bits
        			temp = new StringBuilder(Long.toBinaryString(RI));            
        			while(temp.length() < 82 - companyPrefixLength) temp.insert(0, "0");
        			binStr.append(temp.toString());      
        			
        			if(!(binStr.length() == 96)) throw new Exception("There was an error in the function call (!= 96 bits!)");

        			return toBytesFromBinary(binStr.toString());
        		default:
        			throw new UnsupportedOperationException();
        	}
    }
    
    /**
     * converts to a byte array using an 'binary (0|1) string'.
     * 
     * @param _binStr the binary (0|1) string. Should be a multiple of 8.
     * @return the byte array
     */
    private static byte[] toBytesFromBinary(String _binStr)
    {
    	byte[] bytes = new byte[_binStr.length()/8];      

        for (int b = 0; b < bytes.length; b++)
        {
            bytes[b] = (byte)Integer.parseInt(_binStr.substring(b << 3, 8 + (b << 3)),2);
        }

        return bytes;        
    }
}
