package com.ibm.team.repository.common.serialize;

/**
 * Adjusts the stack trace of an exception decoded from its encoded form (see
 * MarshallerUtil.decodeExceptions): the frames that came over the wire are followed by the local
 * frames of the decoding call.
 */
public interface IStackAdjuster {

    /**
     * @param frames the remote frames followed by the local ones
     * @param remoteFrameCount how many of the frames came from the encoded exception
     * @return the frames the decoded exception gets
     */
    StackTraceElement[] adjustFrames(StackTraceElement[] frames, int remoteFrameCount);
}
