/*
 * Developer logging helpers. Each overload turns its input into text and hands it to
 * devLog(String): an exception's class, message and stack trace, a stack-trace array, or a hex
 * dump of sent or received bytes with the elapsed time. devLog(String) has an empty body, so
 * nothing is written. Both flag methods return false, so the "no data" receive message is never
 * built.
 */
package de.renrator;

import java.util.Arrays;

/**
 * Includes some Developer purpose methods
 */
public class InternalDev {

    public static void devLog(String msg)
    {
    }

    /**
     * Logs the class name, the message and the trace as three separate strings; a null exception
     * is skipped.
     */
    public static void devLog(Exception ex)
    {
        if (ex != null)
        {
            try
            {
                devLog(ex.getClass().getName());
            } catch (Exception exc) {}
            devLog(ex.getMessage());
            devLog(ex.getStackTrace());
        }
    }

    public static void devLog(StackTraceElement[] stackTrace)
    {
        if (stackTrace != null)
        {
            String trace = Arrays.toString(stackTrace);
            devLog(trace);
        }
    }

    public static void devLogStacktrace()
    {
        try
        {
            // Logs the calling thread's current stack as one string joined by Arrays.toString.
            devLog(Thread.currentThread().getStackTrace());
        } catch (Exception exc) {}
    }

    public static void devLogSentBytes(byte[] bytes)
    {
        if (bytes != null)
        {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes)
            {
                sb.append(' ');
                int v = b & 0xFF;
                // Adding 0x100 forces three hex digits, so dropping the first keeps a leading
                // zero: byte 0x0A gives 0x10A, then "10a", then "0a", uppercased to "0A".
                String str = Integer.toString(v + 0x100, 16).substring(1);
                str = str.toUpperCase();
                sb.append(str);
            }
            devLog("-->> " + sb);
        }
    }

    /**
     * Dumps only the first size bytes, so size must not exceed bytes.length; the elapsed time is
     * measured from startTime in milliseconds.
     */
    public static void devLogReceivedBytes(byte[] bytes, int size, long startTime)
    {
        if (size > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < size; i++)
            {
                sb.append(' ');
                int v = bytes[i] & 0xFF;
                String str = Integer.toString(v + 0x100, 16).substring(1);
                str = str.toUpperCase();
                sb.append(str);
            }
            long duration = System.currentTimeMillis() - startTime;
            devLog("<<-- " + sb + " (" + duration + "ms)");
        }
        else if (isDevDebugNoDataReceivedEnabled())
        {
            long duration = System.currentTimeMillis() - startTime;
            devLog("<<-- (" + duration + "ms)");
        }
    }

    public static boolean isDevDebugNoDataReceivedEnabled()
    {
        return false;
    }

    public static boolean isDevDebugEnabled()
    {
        return false;
    }
}
