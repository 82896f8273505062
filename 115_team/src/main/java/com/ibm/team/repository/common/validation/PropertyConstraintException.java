package com.ibm.team.repository.common.validation;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Thrown when an item is not saved because a property breaks a constraint of its model (a required
 * value missing, a string too long, a duplicate value...). The data of the exception is the handle
 * of the item when it is known.
 */
public class PropertyConstraintException extends TeamRepositoryException {

    /**
     * Fixed id; changing it stops instances serialized with it from being read back.
     */
    private static final long serialVersionUID = 1L;

    public PropertyConstraintException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public PropertyConstraintException(String message, Throwable cause) {
        super(message, cause);
    }
}
