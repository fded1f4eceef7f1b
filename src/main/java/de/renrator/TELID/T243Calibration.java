/*
 * Parses a calibration block of at least 20 bytes whose first byte is 4 and second byte is 1.
 * Bytes 2-3 become an unsigned 16-bit big-endian Time, and bytes 4 to 19 become four floats.
 */
package de.renrator.TELID;

import java.nio.ByteBuffer;

public class T243Calibration
{
    public int Time;
    public float Pmin;
    public float Pmax;
    public float Tmin;
    public float Tmax;


    public T243Calibration(byte[] buffer) throws Exception
    {
        if (buffer.length < 20)
        {
            throw new Exception("Not enough calibration bytes");
        }

        if (buffer[0] != 4)
        {
            throw new Exception("Error in calibration bytes");
        }

        //for checking for correct sensor type
        if (buffer[1] != 1)
        {
            throw new Exception("Error in calibration bytes");
        }

        //Time
        int highByte = buffer[2] & 0xFF;
        int lowByte = buffer[3] & 0xFF;

        Time = highByte * 256 + lowByte;

        //Pmin/Pmax/Tmin/Tmax
        byte[] floats = new byte[16];
        System.arraycopy(buffer, 4, floats, 0, 16);

        // ByteBuffer reads big-endian IEEE 754 floats by default, and each getFloat consumes four
        // bytes, so the read order fixes which bytes land in Pmin, Pmax, Tmin and Tmax.
        ByteBuffer byteBuffer = ByteBuffer.wrap(floats);
        Pmin = byteBuffer.getFloat();
        Pmax = byteBuffer.getFloat();
        Tmin = byteBuffer.getFloat();
        Tmax = byteBuffer.getFloat();
    }
}
