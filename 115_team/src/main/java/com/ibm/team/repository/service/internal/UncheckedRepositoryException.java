package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Carries a {@link TeamRepositoryException} through code that cannot throw checked exceptions,
 * such as JDBC wrappers; the catcher takes the original from {@link #getCause()}.
 */
public class UncheckedRepositoryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UncheckedRepositoryException(TeamRepositoryException cause) {
        super(cause);
    }

    @Override
    public synchronized TeamRepositoryException getCause() {
        // The constructor sets the cause, and Throwable lets a cause be set only once, so this
        // cast always holds.
        return (TeamRepositoryException) super.getCause();
    }
}
