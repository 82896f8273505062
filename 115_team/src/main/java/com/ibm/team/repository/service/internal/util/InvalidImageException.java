package com.ibm.team.repository.service.internal.util;

/**
 * The file given as an image cannot be read as one.
 */
public class InvalidImageException extends Exception {

    /**
     * Fixed, as the class adds no fields of its own.
     */
    private static final long serialVersionUID = 1L;

    public InvalidImageException(String message) {
        super(message);
    }
}
