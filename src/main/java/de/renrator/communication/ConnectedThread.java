/*
 * Runs one worker thread that carries out serial commands one at a time for callers on other
 * threads. sendAndReceive, send and receive put a CommandRequest in pendingCommand, release
 * commandSignal and wait on responseSignal. run takes the request, may drain input, writes the
 * payload, then collects an answer into response until the protocol check accepts it or the
 * command's timeout ends. The busy flag makes a caller fail fast while the worker still holds a
 * command, and responseLock and commandLock guard the two shared slots. cancel closes the port and
 * releases both semaphores so neither side stays blocked.
 */
package de.renrator.communication;

import de.renrator.InternalDev;
import de.renrator.exceptions.AnswerCrcError;
import de.renrator.exceptions.AnswerSeqNumError;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.protocols.ProtocolFunctions;
import de.renrator.utils.HelperFunctions;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

final class ConnectedThread extends Thread {

    // -------------------------------------------------------------------------
    private final ComPortInterface port;
    /**
     * Holds the AND_CommHandler passed to the constructor; it supplies the disconnect flag, the
     * protocol-check switch and DTR control.
     */
    private final ReaderControl reader;
    /**
     * Both semaphores start with zero permits and are fair: commandSignal gains a permit per
     * queued command or per cancel, responseSignal one per finished command, so each waiter blocks
     * until the other side releases.
     */
    private final Semaphore commandSignal = new Semaphore(0, true);
    private final Semaphore responseSignal = new Semaphore(0, true);
    private final Object responseLock = new Object();
    private final Object commandLock = new Object();
    private CommandRequest pendingCommand;
    private byte[] response;
    /**
     * Volatile because callers read it on their own threads while run writes it; it is true from
     * the moment a command is taken until just before its response is signalled.
     */
    private volatile boolean busy;
    private int defaultTimeoutMs = 50;
    /**
     * Collects one answer; it never holds more than 4096 bytes, because every read is capped by
     * the room left after count.
     */
    private byte[] receiveBuffer = new byte[4096];
    /**
     * Starts 16 bytes long, but each receive step replaces it with the array the port returned,
     * and the read loops use its current length as one cap on the next read.
     */
    private byte[] tempBuffer = new byte[16];

    ConnectedThread(ComPortInterface port, AND_CommHandler reader) {
        this.port = port;
        this.reader = reader;
        this.busy = false;
        InternalDev.devLog("ConnectedThread. Constructor completed");
    }

    @Override
    public final void run() {
        // Without a port the thread ends at once, before setReaderConnected(true) is ever called.
        if (port == null) {
            return;
        }

        CommandRequest currentCommand;

        reader.setReaderConnected(true);

        try {
            int remainingLength;
            int receiveCount;
            int count;
            long startTime;

            InternalDev.devLog("ConnectedThread. Thread running");

            reader.setDTR();

            try {
                // The 100 ms pause after raising DTR comes before the first command is taken; an
                // interrupt only shortens it.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                InternalDev.devLog(ex);
            }

            // The flag is checked only between commands and inside the receive loop, so a worker
            // blocked in commandSignal.acquire wakes only when a caller or cancel releases a
            // permit.
            while (!reader.getIsDisconnecting()) {
                commandBlock:
                try {
                    commandSignal.acquire();

                    synchronized (responseLock) {
                        // Clearing the previous answer first means a command that ends without an
                        // accepted answer hands its caller null, not an earlier command's data.
                        response = null;
                    }

                    busy = true;

                    synchronized (commandLock) {
                        // Copying and emptying the slot under commandLock makes each queued
                        // request run once; a null slot, as cancel leaves it, falls through to the
                        // release at the end of the pass.
                        currentCommand = (pendingCommand != null) ? CommandRequest.copy(pendingCommand) : null;
                        pendingCommand = null;
                    }

                    if (currentCommand != null) {
                        // leaves the loop without signalling the waiting caller
                        if (reader.getIsDisconnecting()) {
                            break;
                        }

                        if (currentCommand.isClearInputFirst()) {
                            // resetPort discards whatever is already queued, so leftovers from an
                            // earlier exchange are not read as this answer.
                            port.resetPort();
                        }

                        if (currentCommand.getPayload() != null && currentCommand.getPayload().length > 0) {
                            if (port.send(currentCommand.getPayload())) {
                                InternalDev.devLogSentBytes(currentCommand.getPayload());
                            } else {
                                InternalDev.devLogSentBytes(new byte[0]);
                                // On a send failure the link is lost: the receive step is skipped,
                                // the caller is still signalled, with a null response, and the
                                // loop ends, so the reader is no longer reported connected.
                                reader.setDisconnecting(true);
                                break commandBlock;
                            }
                        }

                        // Each pass of the loop below either reads more of the answer or tests it,
                        // and it repeats until an answer is stored, a check fails, or getTimeoutMs
                        // has passed since startTime.
                        if (currentCommand.isReceiveAnswer()) {
                            count = 0;
                            receiveBuffer[0] = (byte) 0xFF;
                            receiveBuffer[1] = (byte) 0xFF;
                            receiveBuffer[2] = (byte) 0xFF;
                            receiveBuffer[3] = (byte) 0xFF;

                            startTime = System.currentTimeMillis();

                            do {
                                if (reader.getIsDisconnecting()) {
                                    break;
                                }

                                // With protocol checking off, whatever is queued right now is
                                // taken in slices and returned as the answer without waiting for
                                // more; a byte count of 0 or -1 ends the read.
                                if (reader.getDisableProtocolCheck()) {
                                    do {
                                        receiveCount = port.getBytesAvailable();
                                        if (receiveCount > tempBuffer.length) {
                                            receiveCount = tempBuffer.length;
                                        }
                                        if (receiveCount > receiveBuffer.length - count) {
                                            receiveCount = receiveBuffer.length - count;
                                        }
                                        if (receiveCount > 0) {
                                            tempBuffer = port.receive(receiveCount);
                                        } else {
                                            break;
                                        }
                                        for (byte b : tempBuffer) {
                                            receiveBuffer[count++] = b;
                                        }
                                    } while (receiveCount > 0);
                                    InternalDev.devLogReceivedBytes(receiveBuffer, count, startTime);
                                    synchronized (responseLock) {
                                        response = HelperFunctions.getSubArray(receiveBuffer, count);
                                    }
                                    break;
                                }

                                // Once four header bytes are in, ProtocolFunctions.getAnswerLength
                                // gives the full answer length or -1, and only the missing bytes
                                // are read.
                                if (count >= 4) {
                                    int expectedLength = ProtocolFunctions.getAnswerLength(
                                            receiveBuffer,
                                            count,
                                            currentCommand.isLegicFrame()
                                    );

                                    InternalDev.devLog("<<-- [Expected length " + expectedLength + "]");

                                    do {
                                        // The read size is the smallest of bytes still missing,
                                        // bytes queued, tempBuffer.length and buffer room; for
                                        // example expected 20, count 4, 30 queued and a 16-byte
                                        // tempBuffer give a 16-byte read.
                                        remainingLength = expectedLength - count;
                                        receiveCount = port.getBytesAvailable();
                                        if (remainingLength > receiveCount) {
                                            remainingLength = receiveCount;
                                        }
                                        if (remainingLength > tempBuffer.length) {
                                            remainingLength = tempBuffer.length;
                                        }
                                        if (remainingLength > receiveBuffer.length - count) {
                                            remainingLength = receiveBuffer.length - count;
                                        }
                                        if (remainingLength > 0) {
                                            tempBuffer = port.receive(remainingLength);
                                        } else {
                                            break;
                                        }
                                        for (byte b : tempBuffer) {
                                            receiveBuffer[count++] = b;
                                        }
                                    } while (remainingLength > 0);

                                    InternalDev.devLogReceivedBytes(receiveBuffer, count, startTime);

                                    // A length of -1 ends the loop with nothing stored, so the
                                    // caller gets null.
                                    if (expectedLength != -1) {
                                        try {
                                            byte[] answer = ProtocolFunctions.getAnswerBytes(
                                                    receiveBuffer,
                                                    count,
                                                    currentCommand.isLegicFrame(),
                                                    currentCommand.isIgnoreSeqNum()
                                            );

                                            // A non-null answer is stored and the break leaves the
                                            // receive loop; null means the answer is not complete
                                            // yet, so the loop waits 10 ms and reads again until
                                            // the timeout.
                                            if (answer != null) {
                                                synchronized (responseLock) {
                                                    response = answer;
                                                    break;
                                                }
                                            } else {
                                                Thread.sleep(10);
                                            }
                                        } catch (AnswerCrcError ex) {
                                            InternalDev.devLog(ex);
                                            break;
                                        } catch (AnswerSeqNumError ex) {
                                            InternalDev.devLog(ex);
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                } else {
                                    // Fewer than four bytes so far: gather up to the missing
                                    // header bytes while the port reports data, and let the next
                                    // pass test them.
                                    do {
                                        remainingLength = 4 - count;
                                        if (remainingLength > 0) {
                                            receiveCount = port.getBytesAvailable();
                                            if (remainingLength > receiveCount) {
                                                remainingLength = receiveCount;
                                            }

                                            if (remainingLength > 0) {
                                                tempBuffer = port.receive(remainingLength);
                                                for (byte b : tempBuffer) {
                                                    receiveBuffer[count++] = b;
                                                }
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                    while (port.getBytesAvailable() > 0);

                                    InternalDev.devLogReceivedBytes(receiveBuffer, count, startTime);
                                }
                            } while (System.currentTimeMillis() - startTime < currentCommand.getTimeoutMs());
                        } else {
                            InternalDev.devLog("<<-- [NO RECEIVE]");
                        }
                    }
                } catch (Exception ex) {
                    // Any exception while handling one command, including an interrupted acquire,
                    // ends the worker loop.
                    InternalDev.devLog("ConnectedThread. Exception in run");
                    InternalDev.devLog(ex);
                    // Ends the loop, releasing responseSignal so the caller of this command wakes.
                    responseSignal.release();
                    break;
                }
                // Busy is cleared before responseSignal is released, so a caller woken by it can
                // queue its next command without tripping the busy check.
                busy = false;
                responseSignal.release();
            }
        } catch (Exception ex) {
            // An exception here, outside the per-command handler, comes from setup such as setDTR;
            // the state reset below still runs.
            InternalDev.devLog("ConnectedThread. Exception in run");
            InternalDev.devLog(ex);
        }

        InternalDev.devLog("ConnectedThread. Disconnecting: " + reader.getIsDisconnecting());

        // Reports the reader as disconnected and resets the disconnecting flag, so a later
        // connection does not start out marked as disconnecting.
        reader.setReaderConnected(false);
        reader.setDisconnecting(false);

        InternalDev.devLog("ConnectedThread. COMPLETED");
    }

    /**
     * Queues a send-then-receive request and waits timeoutMs plus 50 ms for the worker. Returns
     * the stored answer, or null when the reader is not connected or the wait times out or is
     * interrupted. Being synchronized with send and receive, only one caller queues at a time; a
     * busy worker makes it sleep 10 ms and throw CommunicationPortBusyException.
     */
    final synchronized byte[] sendAndReceive(byte[] data, boolean useSequence, boolean legicFrame, int timeoutMs)
            throws CommunicationPortBusyException {
        InternalDev.devLog("sendAndReceive START: " + HelperFunctions.bytesToHexStr(data));
        if (reader.getIsReaderConnected()) {
            if (busy) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    InternalDev.devLog(ex);
                }
                throw new CommunicationPortBusyException();
            } else {

                synchronized (commandLock) {
                    pendingCommand = CommandRequest.create(data, useSequence, legicFrame, timeoutMs);
                }

                commandSignal.release();
                try {
                    // The extra 50 ms gives the worker time to finish its own timeout loop and
                    // signal; for example timeoutMs 200 waits up to 250 ms.
                    if (responseSignal.tryAcquire(timeoutMs + 50, TimeUnit.MILLISECONDS)) {
                        synchronized (responseLock) {
                            InternalDev.devLog("sendAndReceive END: " + HelperFunctions.bytesToHexStr(data));
                            return response;
                        }
                    }
                } catch (Exception ex) {
                    InternalDev.devLog(ex);
                }
            }
            InternalDev.devLog("sendAndReceive END: " + HelperFunctions.bytesToHexStr(data));
            return null;
        }
        InternalDev.devLog("sendAndReceive END: " + HelperFunctions.bytesToHexStr(data));
        return null;
    }

    /**
     * Queues a write with no receive step and waits without a time limit until the worker signals;
     * when the reader is not connected it returns without queuing anything.
     */
    final synchronized void send(byte[] data, boolean useSequence)
            throws CommunicationPortBusyException {
        if (reader.getIsReaderConnected()) {
            if (busy) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    InternalDev.devLog(ex);
                }

                throw new CommunicationPortBusyException();
            } else {
                synchronized (commandLock) {
                    pendingCommand = CommandRequest.createSendOnly(data, useSequence);
                }

                commandSignal.release();
                try {
                    responseSignal.acquire();
                } catch (Exception ex) {
                    InternalDev.devLog(ex);
                }
            }
        }
    }

    /**
     * Queues a receive-only request, optionally draining input first, then waits and returns as
     * sendAndReceive does.
     */
    final synchronized byte[] receive(int timeoutMs, boolean clearInputFirst)
            throws CommunicationPortBusyException {
        if (reader.getIsReaderConnected()) {
            if (busy) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    InternalDev.devLog(ex);
                }

                throw new CommunicationPortBusyException();
            } else {
                synchronized (commandLock) {
                    pendingCommand = CommandRequest.createReceiveOnly(timeoutMs, clearInputFirst);
                }

                commandSignal.release();
                try {
                    if (responseSignal.tryAcquire(timeoutMs + 50, TimeUnit.MILLISECONDS)) {
                        synchronized (responseLock) {
                            return response;
                        }
                    }
                } catch (Exception ex) {
                    InternalDev.devLog(ex);
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Stops the link from any thread: clears DTR and disconnects the port, then empties the
     * pending slot and releases both semaphores so a worker blocked on commandSignal and a caller
     * blocked on responseSignal both wake. Each step has its own try, so a failure in one does not
     * skip the rest.
     */
    final void cancel() {
        try {
            reader.clearDTR();
            port.disconnect();
            InternalDev.devLog("ConnectedThread. Cancel completed without Exception");
        } catch (Exception ex) {
            InternalDev.devLog(ex);
        }

        try {
            synchronized (commandLock) {
                pendingCommand = null;
            }
            commandSignal.release();
        } catch (Exception ex) {
            InternalDev.devLog(ex);
        }

        try {
            responseSignal.release();
        } catch (Exception ex) {
            InternalDev.devLog(ex);
        }
    }

}
