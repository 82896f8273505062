package com.ibm.team.repository.common.serialize;

/**
 * Stands for an error that is only a message for the user (no failure of the server was caught):
 * it is serialized like an exception, but carries no stack trace and is not logged.
 */
public class MessagePlaceholder extends Exception {

    private static final long serialVersionUID = 1L;

    public MessagePlaceholder(String message) {
        super(message);
    }

    /**
     * Captures no frames, so the placeholder is cheap to make and its stack trace is empty.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
