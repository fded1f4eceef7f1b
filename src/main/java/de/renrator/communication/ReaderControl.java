/*
 * Gives the connection worker the reader's connection flags, protocol-check switch and DTR
 * control.
 */
package de.renrator.communication;

interface ReaderControl {

    boolean getIsReaderConnected();

    boolean getIsDisconnecting();

    boolean getDisableProtocolCheck();

    void setDisconnecting(boolean disconnecting);

    void setReaderConnected(boolean connected);

    void setDTR();

    void clearDTR();
}
