package de.renrator.utils;

import java.util.Calendar;

/**
 * some helper functions used for byte, string and other functions.<br><br>
 * 
 *
 */
public class HelperFunctions
{
    /**
     * Converts a byte array into a HEX string.<br><br>
     *
     * @param _data byte array with data
     * @return a String with the hex replesentation of the data
     */
    public static String bytesToHexStr(byte[] _data)
    {
        StringBuilder buf = new StringBuilder();

        //gets the bytes to string. The '& 0xFF' is necessary to make the byte unsigned
        buf.append(Integer.toString(256 + (_data[0] & 0xFF), 16).substring(1).toUpperCase());

        for (int i = 1; i < _data.length; i++)
        {
            buf.append(' ');
            buf.append(Integer.toString(256 + (_data[i] & 0xFF), 16).substring(1).toUpperCase());
        }

        return buf.toString();
    }
    
    /**
     * converts a hexadecimal string to a byte array.
     * 
     * @param _s the hexadecimal string to convert. If it has an odd length, this function returns a null array.
     * @return a byte array
     */
    public static byte[] hexStrToBytes(String _s)
    {
        if(_s.length() % 2 != 0) return null;
        
        int len = _s.length();
        byte[] data = new byte[len / 2];
        
        for (int i = 0; i < len; i += 2) 
        {
            data[i / 2] = (byte) ((Character.digit(_s.charAt(i), 16) << 4) + Character.digit(_s.charAt(i+1), 16));
        }
        
        return data;
    }

    /**
     * compare two byte array.
     *
     * @param _a1 byte array 1 to compare
     * @param _a2 byte array 2 to compare
     * @return if the two arrays are equal
     */
    public static boolean compareBytes(byte[] _a1, byte[] _a2)
    {
        if (_a1 == null) return false;
        if (_a2 == null) return false;
        else
        {
            if (_a1.length != _a2.length) return false;

            for (int i = 0; i < _a1.length; i++)
            {
                if (_a1[i] != _a2[i]) return false;
            }

            return true;
        }
    }

    /**
     * inverts the input array.
     *
     * @param _input the input byte array
     * @return the inverted byte array
     */
    public static byte[] getInverted(byte[] _input)
    {
        byte[] inverted = new byte[_input.length];

        for (int i = 0; i < _input.length; i++)
        {
            inverted[inverted.length - 1 - i] = _input[i];
        }

        return inverted;
    }

    /**
     * 
     *  Returns <code>_length</code> first bytes of <code>_source</code> array. 
     *  
     * @param _source the source array
     * @param _length the number of bytes to return
     * @return a new array containing the first <code>_length</code> bytes of <code>_source</code> array
     * @throws NullPointerException if the <code>_source</code> is null.
     * @throws IllegalArgumentException if _length is bigger than _source.length.
     */
    public static byte[] getSubArray(byte[] _source, int _length)
    {
        if(_source == null) throw new NullPointerException("_source cannot be null!");
        if(_length > _source.length) throw new IllegalArgumentException("Not enough bytes");     

        byte[] array = new byte[_length];
        System.arraycopy(_source, 0, array, 0, _length);

        return array;
    }  

    /**
     * class that holds the return data and the dummy bit number for this function: {@link #fromASCII_To6bitASCII(String)}.<br>
     *
     */
    public static class Result6bitAsciiConvert
    {
        private final byte[] data;
        private final int dummyBitNumber;

        Result6bitAsciiConvert(byte[] _data, int _dummyBitNumber)
        {
            this.data = _data; 
            this.dummyBitNumber = _dummyBitNumber;
        }

        /**
         * Returns the converted bytes as an array.
         * 
         * @return the converted byte array
         */
        public byte[] getArray()
        {
            return this.data;
        }

        /**
         * Returns the dummy bit number.
         * 
         * @return the dummy bit number.
         */
        public int getDummyBitNumber()
        {
            return this.dummyBitNumber;
        }
    }

    /**    
     * Converts a string to a 6 bit ASCII byte array (<strong>upper case only!</strong>) and the number of dummy bits.<br><br>
     * 
     * <strong>Short algorithmn description:</strong><br>
     * <ol>
     * <li>The string is converted into a byte array.</li>
     * <li>The dummy bit number is calculated.</li>
     * <li>The byte array is padded to a multiple of 4 bytes.</li>
     * <li>Each 4 characters (4 * 6 bits) are packed into 3 bytes (3 * 8 bits).</li> 
     * <li>The unneeded padding bytes are removed from the result.</li>
     * </ol>     
     * 
     * @param _input the string to convert. The string will be converted to upper case automatically.
     * @return the converted data and the number of dummy bits
     * @see #from6bitASCII_ToASCII(byte[], int)
     * @see #from6bitASCII_ToASCII(byte[], int, boolean)
     */
    public static Result6bitAsciiConvert fromASCII_To6bitASCII(String _input)
    {
        byte[] inputBytes = _input.toUpperCase().getBytes();  

        // get the number of dummy bits
        int nDummyBits = 8 - (6 * inputBytes.length % 8);

        if (nDummyBits >= 8) nDummyBits = 0;

        //expand so the number of bytes is a multiple of 4 (4 * 6 bit = 3 * 8 bit)
        int padByteNumber = 4 - (inputBytes.length % 4);//number of bytes to pad

        if(padByteNumber == 4) padByteNumber = 0; //remove unneccesary byte padding

        byte[] paddedInputBytes = new byte[inputBytes.length + padByteNumber];      

        //copy the array to the new padded bytes array, then fill up the rest
        System.arraycopy(inputBytes, 0, paddedInputBytes, 0, inputBytes.length);

        for(int i = 0; i < padByteNumber; i++)//fill the rest of the bytes to add
        {   
            //skip trailing spaces: after an end character (0x04) or '!' spaces are added, otherwise the end character
            int lastByteAdded = inputBytes.length + i - 1;

            if(lastByteAdded > paddedInputBytes.length - 1) throw new IllegalArgumentException("LastByteAdded is out of bounds");

            byte paddingChar = 4;        

            while(lastByteAdded >= 0)
            {
                if(paddedInputBytes[lastByteAdded] == 33)
                {
                    paddingChar = 0x20;
                    break;
                }
                else if(paddedInputBytes[lastByteAdded] == 4)
                {
                    paddingChar = 0x20;
                    break;
                }
                else if(paddedInputBytes[lastByteAdded] == 0x20)
                {
                    lastByteAdded = lastByteAdded - 1; 

                    //loop again (get the previous char)
                }
                else break;
            }

            paddedInputBytes[inputBytes.length + i] = paddingChar;
        }                

        int packedLength = (paddedInputBytes.length / 4) * 3; 

        byte[] packedBytes = new byte[packedLength];     

        //loop counter j for new array
        int j = 0;

        for(int i = 0; i < paddedInputBytes.length; i = i + 4)
        {
            //generate one 24 bit value out of 4 * 6 bit characters
            long paddedInputCharsGroup = ((asciiToSixBit(paddedInputBytes[i + 1]) & 0xFFL) << 12) | ((asciiToSixBit(paddedInputBytes[i]) & 0xFFL) << 18)
                    | ((asciiToSixBit(paddedInputBytes[i + 2]) & 0xFFL) << 6) | (asciiToSixBit(paddedInputBytes[i + 3]) & 0xFFL);

            packedBytes[j + 0] = (byte) ((paddedInputCharsGroup & 0xFF0000L) >> 16);             
            packedBytes[j + 1] = (byte) ((paddedInputCharsGroup & 0xFF00L) >> 8);
            packedBytes[j + 2] = (byte) (paddedInputCharsGroup & 0xFFL);

            j += 3;
        }

        //remove the bytes that only hold padding
        int dataLength;

        if(nDummyBits > 0) dataLength = packedLength - (padByteNumber - 1);
        else dataLength = packedLength - padByteNumber;

        byte[] data = new byte[dataLength];

        System.arraycopy(packedBytes, 0, data, 0, dataLength);

        return new Result6bitAsciiConvert(data, nDummyBits);                       
    }
    
    /**
     * Converts a 6 bit ASCII byte array to a string and removes trailing characters.<br><br>
     * 
     * @param _bytes the 6 bit ASCII byte array (the data from the tag, where the header and the crc was removed!)    
     * @param _nDummyBits the number of dummy bits from the byte header    
     * @return a String that represents the byte array.
     * @see #from6bitASCII_ToASCII(byte[], int, boolean)
     * @see #fromASCII_To6bitASCII(String)
     */
    public static String from6bitASCII_ToASCII(byte[] _bytes, int _nDummyBits)
    {
        return from6bitASCII_ToASCII(_bytes, _nDummyBits, true);
    }

    /**
     * Converts a 6 bit ASCII byte array to a string.
     * 
     * @param _bytes the 6 bit ASCII byte array (the data from the tag, where the header and the crc was removed!)
     * @param _nDummyBits the number of dummy bits from the byte header     
     * @param _trimLeadingAndTrailingBlanks remove trailing spaces and trailing characters?
     * @return a String that represents the byte array.
     * @see #from6bitASCII_ToASCII(byte[], int)
     * @see #fromASCII_To6bitASCII(String)
     */
    public static String from6bitASCII_ToASCII(byte[] _bytes, int _nDummyBits, boolean _trimLeadingAndTrailingBlanks)
    {
        String str = new String(unpackSixBit(_bytes, _nDummyBits));       

        //remove trailing spaces
        if(_trimLeadingAndTrailingBlanks)
        {
            while(str.endsWith(" "))
                str = str.substring(0, str.length() - 1);
        }
        
        //remove trailing characters
        if(_trimLeadingAndTrailingBlanks) 
        {
            while(str.endsWith(new String(new char[]{4}))) str = str.substring(0, str.length() - 1);
        }        		

        return  str;
    }    
    
    /**
     * 
     * unpacks 6 bit ASCII data (each 3 bytes hold 4 characters) to a byte array with one character per byte.
     * 
     * @param _sixBitBytes the packed 6 bit ASCII bytes
     * @param _dummyBitNumber number of dummy bits.
     * @return a new byte array with the unpacked characters
     */
    private static byte[] unpackSixBit(byte[] _sixBitBytes, int _dummyBitNumber)
    {   
    	int nullBytes = 3 - _sixBitBytes.length % 3;
    	
    	if(nullBytes == 3) nullBytes = 0; //remove unnecessary byte padding    	
    	
    	byte[] paddedTempBytes = new byte[_sixBitBytes.length + nullBytes];
    	
    	System.arraycopy(_sixBitBytes, 0, paddedTempBytes, 0, _sixBitBytes.length);//copy the array to the new padded bytes array, then fill up the rest    	

        for(int i = 0; i < nullBytes; i++)
        {
        	paddedTempBytes[_sixBitBytes.length + i] = 0;
        	_dummyBitNumber += 8;
        }

        int unpackedLength = (paddedTempBytes.length / 3) << 2;

        byte[] unpackedChars = new byte[unpackedLength];

        // split each 24 bit group into 4 * 6 bits

        int iBit = 0, iBitPadded = 0;
        while (iBit < paddedTempBytes.length)
        {
            long bitGroup = (((paddedTempBytes[iBit] & 0xFF) << 16) | ((paddedTempBytes[iBit + 1] & 0xFF) << 8) | (paddedTempBytes[iBit + 2] & 0xFF));
            iBit +=3;

            long mask;

            // bit 0-5
            mask = 0x00FC0000;
            byte r1 = sixBitToAscii((byte)((bitGroup & mask) >> 18));
            // bit 6-11
            mask = 0x0003F000;
            byte r2 = sixBitToAscii((byte)((bitGroup & mask) >> 12));
            //bit 12-17
            mask = 0x00000FC0;
            byte r3 = sixBitToAscii((byte)((bitGroup & mask) >> 6));
            //bit 18-23
            mask = 0x0000003F;
            byte r4 = sixBitToAscii((byte)(bitGroup & mask));

            unpackedChars[iBitPadded] = r1;
            unpackedChars[iBitPadded + 1] = r2;
            unpackedChars[iBitPadded + 2] = r3;
            unpackedChars[iBitPadded + 3] = r4;
            
            iBitPadded += 4;
        }
        
        //remove the characters that hold dummy bits
        int toCopyDummyBytes = _dummyBitNumber / 6;
        
        int rest = (unpackedLength - toCopyDummyBytes);
        
        if(_dummyBitNumber % 6 != 0) rest -= 1;

        byte[] temp = new byte[rest];

        System.arraycopy(unpackedChars, 0, temp, 0, rest);
        unpackedChars = temp;

        return unpackedChars;
    }     

    /**
     * converts a 6 bit ASCII value to an ASCII character.
     * 
     * @param _sixBitValue the 6 bit value to convert.
     * @return the ASCII character.
     */
    private static byte sixBitToAscii(byte _sixBitValue)
    {            
        switch (_sixBitValue)
        {                
            case 30:
            	return 29;
            case 31:
                return 30;
            case 33:
                return 4;
            case 35:
                return 28;
            case 36:
                return 31;
            default:       	
            	//values below 0x20 are mapped to 0x40 and above
            	if(_sixBitValue < 0x20)
            	{
            		return (byte) (_sixBitValue | 0x40);
            	}
            	else return _sixBitValue;  
        }        
    }
    
    /**
     * converts an ASCII character to a 6 bit ASCII value.
     * 
     * @param _asciiChar the ASCII character to convert.
     * @return the 6 bit value.
     */
    private static byte asciiToSixBit(byte _asciiChar)
    {            
        switch (_asciiChar)
        {                
            case 4:
              return 33;            
            case 28:
            	return 35;
            case 29:
                return 30;
            case 30:
                return 31;                                           
            case 31:
                return 36;                                         
            default:       	
            	return (byte) (_asciiChar & 0x3F);
        }        
    }

    /**
     * sets the date to Binary Coded Decimal format.<br><br>     
     * 
     * @param _calendar a {@link Calendar} object, usually generated by {@link Calendar#getInstance()}.
     * @return the byte array contains 3 bytes: year (two digits), month (1 to 12) and day of month.
     */
    public static byte[] getDateBCD(Calendar _calendar)
    {    	
    	byte[] bytes = new byte[3];
    	
    	bytes[0] = getBCD(_calendar.get(Calendar.YEAR) % 100);
    	bytes[1] = getBCD(_calendar.get(Calendar.MONTH) + 1);		
    	bytes[2] = getBCD(_calendar.get(Calendar.DAY_OF_MONTH));    	
    	
    	return bytes;    	
    }

    /**
     * gets the Binary Coded Decimal format for an <code>int</code> value.
     * 
     * @param _data some integer value
     * @return the data coded in a BCD byte value.
     */
    public static byte getBCD(int _data)
    {
		byte bcdData = 0;
		byte[] digitWeights = {80, 40, 20, 10, 8, 4, 2, 1};
		
		for(int i = 0; i <= 7; i++)
		{
			byte shiftval = (byte) (1 << (7 - i));
			byte digitWeight = digitWeights[i];			

			if (_data / digitWeight > 0)
			{
				bcdData |= shiftval;
				_data = (byte) (_data - digitWeight);
			}
		}
		
		return bcdData;
	}

    /**
     * gets the CRC16, low byte first.<br>
     * 
     * @param _start the start value of the CRC.
     * @param _polynomial the polynomial used to calculate the CRC.
     * @param _data the data to calculate the CRC.
     * @param _isTag not used.
     * @return the CRC16 as byte array (low byte followed by high byte). 
     */
    public static byte[] getCrc16(int _start, int _polynomial, byte[] _data, boolean _isTag)
    {    	
    	int tempCrc16 = _start;
    	    
        //int data byte for crc calculation (unsigned)
        int dataByte;     
        
        for(int i = 0; i < _data.length; i++)
        {
        	dataByte = _data[i] & 0xFF;
        	
            tempCrc16 = tempCrc16 ^ dataByte;
          
            for(int j = 0; j < 8; j++)
            {
                if((tempCrc16 & 1) != 0) tempCrc16 = (tempCrc16 >> 1) ^ _polynomial;
                else tempCrc16 = tempCrc16 >> 1;
            }
        }

        return new byte[]{(byte)tempCrc16, (byte)(tempCrc16 >> 8)};//(low byte followed by high byte)
    }
}
