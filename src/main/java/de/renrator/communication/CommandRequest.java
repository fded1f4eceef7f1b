/*
 * Immutable description of one exchange with the reader, built through three factories: create for
 * send-and-wait, createSendOnly and createReceiveOnly. Every factory subtracts 50 ms from the
 * given timeout. A non-null command passes through ProtocolFunctions.getSeqNumUpdatedCmd, whose
 * result becomes the payload.
 */
package de.renrator.communication;

import de.renrator.protocols.ProtocolFunctions;

final class CommandRequest
{
    private final byte[] payload;
    private final boolean legicFrame;
    private final int timeoutMs;
    private final boolean clearInputFirst;
    private final boolean ignoreSeqNum;
    private final boolean receiveAnswer;

    public final int getTimeoutMs()
    {
        return timeoutMs;
    }

    public final byte[] getPayload()
    {
        return payload;
    }

    public final boolean isClearInputFirst()
    {
        return clearInputFirst;
    }

    public final boolean isLegicFrame()
    {
        return legicFrame;
    }

    public final boolean isReceiveAnswer()
    {
        return receiveAnswer;
    }

    public final boolean isIgnoreSeqNum()
    {
        return ignoreSeqNum;
    }

    /**
     * Request that waits for a reply: clearInputFirst true, ignoreSeqNum false, receiveAnswer true.
     */
    public static CommandRequest create(byte[] command, boolean useSequence, boolean legicFrame, int timeoutMs)
    {
        // A 1000 ms request is stored as 950 ms.
        return new CommandRequest(command, useSequence, legicFrame, timeoutMs, true, false, true);
    }

    /**
     * Timeout 0 is stored as -50 after the 50 ms reduction. clearInputFirst is false, ignoreSeqNum
     * is true, and receiveAnswer is false.
     */
    public static CommandRequest createSendOnly(byte[] command, boolean useSequence)
    {
        return new CommandRequest(command, useSequence, false, 0, false, true, false);
    }

    private CommandRequest(byte[] command, boolean useSequence, boolean legicFrame, int timeoutMs, boolean clearInputFirst, boolean ignoreSeqNum, boolean receiveAnswer)
    {
        // this(...) must be the first statement, so the payload conversion and the timeout cut
        // happen inline; a null command stays null, as createReceiveOnly relies on.
        this(command != null ? ProtocolFunctions.getSeqNumUpdatedCmd(command, useSequence) : null,
                legicFrame,
                timeoutMs - 50, // stored timeout is 50 ms shorter than the requested one
                clearInputFirst,
                ignoreSeqNum,
                receiveAnswer);
    }

    /**
     * No payload. legicFrame is always false here, and the timeout is cut by 50 ms.
     */
    public static CommandRequest createReceiveOnly(int timeoutMs, boolean clearInputFirst)
    {
        // useSequence is passed as false but has no effect, because a null command skips the
        // sequence update.
        return new CommandRequest(null, false, false, timeoutMs, clearInputFirst, true, true);
    }

    private CommandRequest(byte[] payload, boolean legicFrame, int timeoutMs, boolean clearInputFirst, boolean ignoreSeqNum, boolean receiveAnswer)
    {
        this.payload = payload;
        this.legicFrame = legicFrame;
        this.timeoutMs = timeoutMs;
        this.clearInputFirst = clearInputFirst;
        this.ignoreSeqNum = ignoreSeqNum;
        this.receiveAnswer = receiveAnswer;
    }

    /**
     * Goes through the 6-argument constructor, so the stored timeout is kept as is rather than cut
     * again, and the copy shares the same payload array.
     */
    public static CommandRequest copy(CommandRequest request)
    {
        return new CommandRequest(request.payload,
                request.legicFrame,
                request.timeoutMs,
                request.clearInputFirst,
                request.ignoreSeqNum,
                request.receiveAnswer);
    }
}
