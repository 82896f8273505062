package com.ibm.rdm.dbaccess.exception;

/**
 * A database request that failed: the message, and the SQLException behind it when there is one.
 */
public class DbAccessException extends Exception {

    public DbAccessException(String message) {
        super(message);
    }

    /**
     * The cause is the SQLException or reflection failure behind the message, and getCause()
     * returns it.
     */
    public DbAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
