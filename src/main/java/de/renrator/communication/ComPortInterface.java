/*
 * Transport contract the handler drives: connect by address and report completion through
 * ComPortConnectedCallback, then raw send and receive, DTR, RTS and baud rate control, and buffer
 * queries.
 */
package de.renrator.communication;

import de.renrator.exceptions.MssException;

interface ComPortInterface
{
    interface ComPortConnectedCallback
    {
        void connectCompleted();
    }

    void connect(String address) throws MssException;

    void disconnect();

    boolean isConnecting();

    boolean send(byte[] data);

    byte[] receive(int length);

    boolean isDTR();

    void setDTR();

    void clearDTR();

    boolean isRTS();

    void setRTS();

    void clearRTS();

    int getBaudrate();

    void setBaudrate(int baudrate);

    boolean isBtInterface();

    int getBytesAvailable();

    void resetPort();
}
