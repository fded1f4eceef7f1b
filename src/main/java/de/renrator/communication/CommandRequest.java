package de.renrator.communication;

import de.renrator.protocols.ProtocolFunctions;

final class CommandRequest
{
    private final byte[] payload;
    private final boolean seqNumUpdated;
    private final int timeoutMs;
    private final boolean expectsReply;
    private final boolean requiresAck;
    private final boolean noAutoReceive;

    public final int getTimeoutMs()
    {
        return timeoutMs;
    }

    public final byte[] getPayload()
    {
        return payload;
    }

    public final boolean isExpectsReply()
    {
        return expectsReply;
    }

    public final boolean isSeqNumUpdated()
    {
        return seqNumUpdated;
    }

    public final boolean isNoAutoReceive()
    {
        return noAutoReceive;
    }

    public final boolean isRequiresAck()
    {
        return requiresAck;
    }

    /**
     * Request that waits for a reply: expectsReply true, requiresAck false, noAutoReceive true.
     */
    public static CommandRequest create(byte[] command, boolean addExtendedFrame, boolean hasExtendedFrame, int timeoutMs)
    {
        return new CommandRequest(command, addExtendedFrame, hasExtendedFrame, timeoutMs, true, false, true);
    }

    /**
     * Timeout 0 is stored as -50 after the 50 ms reduction. expectsReply is false, requiresAck is
     * true, and auto-receive stays on.
     */
    public static CommandRequest createSendOnly(byte[] command, boolean addExtendedFrame)
    {
        return new CommandRequest(command, addExtendedFrame, false, 0, false, true, false);
    }

    /**
     * A null command stays null, and any other command gets the sequence-number update. Example: a
     * requested 1000 ms is stored as 950.
     */
    private CommandRequest(byte[] command, boolean addExtendedFrame, boolean hasExtendedFrame, int timeoutMs, boolean expectsReply, boolean requiresAck, boolean noAutoReceive)
    {
        // hasExtendedFrame goes into the seqNumUpdated field, so isSeqNumUpdated returns that
        // argument.
        this(command != null ? ProtocolFunctions.getSeqNumUpdatedCmd(command, addExtendedFrame) : null,
                hasExtendedFrame,
                timeoutMs - 50, // stored timeout is 50 ms shorter than the requested one
                expectsReply,
                requiresAck,
                noAutoReceive);
    }

    /**
     * No payload. hasExtendedFrame becomes expectsReply, seqNumUpdated is always false here, and
     * the timeout is cut by 50 ms.
     */
    public static CommandRequest createReceiveOnly(int timeoutMs, boolean hasExtendedFrame)
    {
        return new CommandRequest(null, false, false, timeoutMs, hasExtendedFrame, true, true);
    }

    private CommandRequest(byte[] payload, boolean seqNumUpdated, int timeoutMs, boolean expectsReply, boolean requiresAck, boolean noAutoReceive)
    {
        this.payload = payload;
        this.seqNumUpdated = seqNumUpdated;
        this.timeoutMs = timeoutMs;
        this.expectsReply = expectsReply;
        this.requiresAck = requiresAck;
        this.noAutoReceive = noAutoReceive;
    }

    /**
     * Copies field by field without reapplying the sequence update or the 50 ms reduction. The
     * payload array is the same object, not a clone.
     */
    public static CommandRequest copy(CommandRequest request)
    {
        return new CommandRequest(request.payload,
                request.seqNumUpdated,
                request.timeoutMs,
                request.expectsReply,
                request.requiresAck,
                request.noAutoReceive);
    }
}
