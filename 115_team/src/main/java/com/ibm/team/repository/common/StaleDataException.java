package com.ibm.team.repository.common;

import com.ibm.team.repository.common.util.NLS;

/**
 * Thrown when an item is saved from a state that is no longer its current state.
 */
public class StaleDataException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public StaleDataException() {
        super();
    }

    public StaleDataException(String message) {
        super(message);
    }

    public StaleDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public StaleDataException(Throwable cause) {
        super(cause);
    }

    /**
     * @param attempted the state (or item) the save or delete was based on
     * @param current the current state of the item
     */
    public StaleDataException(IItemHandle attempted, IItemHandle current) {
        // String.valueOf prints a null handle as "null" instead of throwing. NLS.bind puts
        // attempted in {0} and current in {1}.
        super(NLS.bind("Stale data: {0} is not based on the current state {1}", String.valueOf(attempted), String.valueOf(current))); //$NON-NLS-1$
    }

    /**
     * @param message what is stale
     * @param handle the item concerned
     */
    public StaleDataException(String message, IItemHandle handle) {
        // Gives the message followed by the handle in parentheses, e.g. "Name changed (handle)".
        super(NLS.bind("{0} ({1})", message, String.valueOf(handle))); //$NON-NLS-1$
    }
}
