/*
 * Connects to a reader over Bluetooth LE, classic Bluetooth or USB through a ComPortInterface
 * picked at construction, and routes commands through a ConnectedThread. connect asks the port to
 * connect; when the port reports completion through connectCallback, a ConnectedThread is started
 * and all later traffic goes through it. The handler passes itself to that thread and to the USB
 * port, and the connected and disconnecting flags are set through setReaderConnected and
 * setDisconnecting. The send and receive methods return null or do nothing until the connected
 * flag is true and a thread exists.
 */
package de.renrator.communication;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.PortTypeEnum;

public class AND_CommHandler implements ReaderControl, CommunicationInterface
{
    private final ComPortInterface comPort;
    private ConnectedThread connectedThread;

    private volatile boolean connected = false;
    private volatile boolean disconnecting = false;
    private boolean disableProtocolCheck = false;

    /**
     * Handler-wide timeout. The per-call timeoutMs in sendAndReceive can raise it but never lower
     * it.
     */
    private int timeout = 1000;

    /**
     * Field initializers run before the constructor body, so this callback already exists when it
     * is passed to the port constructors below.
     */
    private final ComPortInterface.ComPortConnectedCallback connectCallback = () ->
            startConnectedThread();

    /**
     * portType must be one of the three PortTypeEnum values handled here; any other value throws
     * IllegalArgumentException and no port is created.
     */
    public AND_CommHandler(Context context, int portType)
    {
        switch (portType)
        {
            case PortTypeEnum.BluetoothLE:
                comPort = new BleComPort(context, connectCallback);
                break;

            case PortTypeEnum.Bluetooth:
                comPort = new BluetoothComPort(context, connectCallback);
                break;

            case PortTypeEnum.USB:
                comPort = new FtdiComPort(context, this, connectCallback);
                break;

            default:
                throw new IllegalArgumentException("Port Type not supported");
        }
    }

    private void startConnectedThread()
    {
        connectedThread = new ConnectedThread(comPort, this);
        connectedThread.start();
    }

    @Override
    public void connect(String address) throws MssException
    {
        //If currently disconnecting, wait for this to finish
        while (disconnecting)
        {
            try
            {
                // Busy-waits in 10 ms steps until a running disconnect clears the flag, so a new
                // connect does not overlap the old thread's shutdown.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                // The caller cancels: its interrupt stays set and nothing is connected.
                Thread.currentThread().interrupt();
                return;
            }
        }

        if (connected)
        {
            // already connected, so return directly
            return;
        }

        // A second call while the port is still connecting returns without error and without
        // starting another attempt.
        if (comPort.isConnecting())
        {
            //Check if currently trying to connect
            //already trying to connect so ignore additional calls to this function
            return;
        }
        // Returning from here does not mean connected: the connected flag changes only through
        // setReaderConnected.
        comPort.connect(address);
    }

    @Override
    public void disconnect()
    {
        if (connectedThread != null)
        {
            InternalDev.devLog("ConnectedThread != null");
            disconnecting = true;
            connectedThread.cancel();
            // Clearing the reference makes the send and receive methods return early from here on.
            connectedThread = null;
            // The thread clears the flag when it ends; one that has ended (reader no longer
            // connected) does not, so it is cleared here.
            if (!connected) disconnecting = false;
        }
        else
        {
            comPort.disconnect();  // no connected thread, so disconnect the port directly
        }
    }

    @Override
    public boolean isConnected()
    {
        return connected;
    }

    @Override
    public boolean isConnecting()
    {
        return comPort.isConnecting();
    }

    @Override
    public int getTimeout()
    {
        return timeout;
    }

    @Override
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    @Override
    public boolean isDTR()
    {
        return comPort.isDTR();
    }

    @Override
    public void setReaderConnected(boolean connectState)
    {
        connected = connectState;
    }

    @Override
    public void setDTR()
    {
        comPort.setDTR();
    }

    @Override
    public boolean getIsDisconnecting()
    {
        return disconnecting;
    }

    @Override
    public void clearDTR()
    {
        comPort.clearDTR();
    }

    @Override
    public boolean getIsReaderConnected()
    {
        return connected;
    }

    @Override
    public void setDisconnecting(boolean disconnecting)
    {
        this.disconnecting = disconnecting;
    }

    @Override
    public boolean getDisableProtocolCheck()
    {
        return disableProtocolCheck;
    }

    @Override
    public boolean isRTS()
    {
        return comPort.isRTS();
    }

    @Override
    public void setRTS()
    {
        comPort.setRTS();
    }

    @Override
    public void clearRTS()
    {
        comPort.clearRTS();
    }

    @Override
    public int getBaudrate()
    {
        return comPort.getBaudrate();
    }

    @Override
    public void setBaudrate(int baudrate)
    {
        comPort.setBaudrate(baudrate);
    }

    @Override
    public void setDisableProtocolCheck(boolean disableProtocolCheck)
    {
        this.disableProtocolCheck = disableProtocolCheck;
    }

    @Override
    public byte[] sendAndReceive(byte[] cmd, boolean useSequence, boolean legicFrame, int timeoutMs) throws CommunicationPortBusyException
    {
        // Reading the field once into a local keeps the check and the call on the same thread
        // object, even if disconnect clears the field in between.
        ConnectedThread thread = connectedThread;
        if (!connected || thread == null)
            return null;

        // The larger of the two timeouts wins: with the handler timeout at 1000 ms, a request for
        // 500 ms waits 1000 ms and one for 3000 ms waits 3000 ms.
        return thread.sendAndReceive(cmd, useSequence, legicFrame, Math.max(timeoutMs, timeout));
    }

    @Override
    public byte[] sendAndReceive(byte[] cmd, boolean useSequence, boolean legicFrame) throws CommunicationPortBusyException
    {
        ConnectedThread thread = connectedThread;
        if (!connected || thread == null)
            return null;

        return thread.sendAndReceive(cmd, useSequence, legicFrame, timeout);
    }

    @Override
    public void sendOnly(byte[] cmd, boolean useSequence) throws CommunicationPortBusyException
    {
        ConnectedThread thread = connectedThread;
        if (!connected || thread == null)
            return;

        // When not connected, a send-only command is dropped without any exception to signal it.
        thread.send(cmd, useSequence);
    }

    @Override
    public byte[] receiveOnly(boolean clearInputFirst) throws CommunicationPortBusyException
    {
        ConnectedThread thread = connectedThread;
        if (!connected || thread == null)
            return null;

        // Receive-only calls always use the handler-wide timeout.
        return thread.receive(timeout, clearInputFirst);
    }

    @Override
    public boolean isBtInterface()
    {
        return comPort.isBtInterface();
    }

    @Override
    public int getPortType()
    {
        Class<? extends ComPortInterface> portClass = comPort.getClass();
        // Compares exact classes, so a subclass of one of these ports would report -1.
        if (portClass == FtdiComPort.class)
        {
            return PortTypeEnum.USB;
        }
        else if (portClass == BleComPort.class)
        {
            return PortTypeEnum.BluetoothLE;
        }
        else if (portClass == BluetoothComPort.class)
        {
            return PortTypeEnum.Bluetooth;
        }
        else
        {
            return -1;
        }
    }
}
