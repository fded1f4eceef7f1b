package de.renrator.TELID;

public class T241Calibration
{
    public int C1;
    public int C2;
    public int C3;
    public int C4;
    public int C5;
    public int C6;


    /**
     * Needs at least 14 bytes: marker 4, sensor type 0, then six unsigned 16-bit big-endian
     * values. Bytes beyond 14 are ignored.
     */
    public T241Calibration(byte[] buffer) throws Exception
    {
        int part1;
        int part2;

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
        part1 = buffer[2] & 0xFF;
        part2 = buffer[3] & 0xFF;
        // Big-endian: bytes 0x12, 0x34 give 18 * 256 + 52 = 4660. Masking keeps each byte in
        // 0-255, so every value lies in 0-65535.
        C1 = part1 * 256 + part2;

        //C2
        part1 = buffer[4] & 0xFF;
        part2 = buffer[5] & 0xFF;
        C2 = part1 * 256 + part2;

        //C3
        part1 = buffer[6] & 0xFF;
        part2 = buffer[7] & 0xFF;
        C3 = part1 * 256 + part2;

        //C4
        part1 = buffer[8] & 0xFF;
        part2 = buffer[9] & 0xFF;
        C4 = part1 * 256 + part2;

        //C5
        part1 = buffer[10] & 0xFF;
        part2 = buffer[11] & 0xFF;
        C5 = part1 * 256 + part2;

        //C6
        part1 = buffer[12] & 0xFF;
        part2 = buffer[13] & 0xFF;
        C6 = part1 * 256 + part2;
    }
}
