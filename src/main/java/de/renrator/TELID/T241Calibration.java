/*
 * Parses a calibration block of at least 14 bytes whose first byte is 4 and second byte is 0. It
 * yields six unsigned 16-bit coefficients C1 to C6, each stored big-endian in consecutive byte
 * pairs from index 2. Bytes past index 13 are ignored.
 */
package de.renrator.TELID;

public class T241Calibration
{
    public int C1;
    public int C2;
    public int C3;
    public int C4;
    public int C5;
    public int C6;


    public T241Calibration(byte[] buffer) throws Exception
    {
        int highByte;
        int lowByte;

        // A null buffer throws NullPointerException here instead of the message below.
        if (buffer.length < 14)
        {
            throw new Exception("Not enough calibration bytes");
        }

        if (buffer[0] != 4)
        {
            throw new Exception("Error in calibration bytes");
        }

        //for checking for correct sensor type
        if (buffer[1] != 0)
        {
            throw new Exception("Error in calibration bytes");
        }

        //C1
        highByte = buffer[2] & 0xFF;
        lowByte = buffer[3] & 0xFF;
        // Masking with 0xFF keeps bytes above 127 positive: 0x01, 0x2C gives 1*256+44 = 300, so
        // each coefficient lies in 0..65535.
        C1 = highByte * 256 + lowByte;

        //C2
        highByte = buffer[4] & 0xFF;
        lowByte = buffer[5] & 0xFF;
        C2 = highByte * 256 + lowByte;

        //C3
        highByte = buffer[6] & 0xFF;
        lowByte = buffer[7] & 0xFF;
        C3 = highByte * 256 + lowByte;

        //C4
        highByte = buffer[8] & 0xFF;
        lowByte = buffer[9] & 0xFF;
        C4 = highByte * 256 + lowByte;

        //C5
        highByte = buffer[10] & 0xFF;
        lowByte = buffer[11] & 0xFF;
        C5 = highByte * 256 + lowByte;

        //C6
        highByte = buffer[12] & 0xFF;
        lowByte = buffer[13] & 0xFF;
        C6 = highByte * 256 + lowByte;
    }
}
