/*
 * Thread subclass whose constructor ignores both arguments; with no Runnable and no run override,
 * starting it runs an empty body.
 */
package de.renrator.communication;

import android.content.Context;

import de.renrator.interfaces.CommunicationInterface;

public class CheckForDisableHotspotThread extends Thread
{
    public CheckForDisableHotspotThread(Context context, final CommunicationInterface communicator)
    {
        // Intentionally does nothing
    }
}
