/*
 * Unchecked exception that the CSV parser throws for unreadable or malformed input.
 */
package com.ibm.rdm.fronting.server.rrs.importer.csv;

public class InvalidCsvException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidCsvException(String message, Throwable cause) {
        super(message, cause);
    }
}
