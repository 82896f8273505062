package com.ibm.team.repository.service;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;

/**
 * Turns exceptions from below (JDBC, I/O...) into repository exceptions. A repository exception
 * carried by an {@link UncheckedRepositoryException} is taken out of it.
 */
public final class TeamRepositoryExceptionHelper {

    private TeamRepositoryExceptionHelper() {
    }

    /**
     * Only one level is removed. An UncheckedRepositoryException without a cause is returned as
     * is, and a wrapper inside a wrapper stays wrapped.
     */
    private static Throwable unwrap(Throwable t) {
        if (t instanceof UncheckedRepositoryException && ((UncheckedRepositoryException) t).getCause() != null) {
            return ((UncheckedRepositoryException) t).getCause();
        }
        return t;
    }

    /**
     * Returns the exception itself when it is a repository exception, else one caused by it.
     */
    public static TeamRepositoryException wrapException(Throwable t) {
        // Unwrapping before the type check returns a carried repository exception itself, instead
        // of wrapping it a second time.
        t = unwrap(t);
        if (t instanceof TeamRepositoryException) {
            return (TeamRepositoryException) t;
        }
        return new TeamRepositoryException(t);
    }

    /**
     * Returns a repository exception with the message, caused by the given one.
     */
    public static TeamRepositoryException wrapException(String message, Throwable t) {
        // A new exception is always made here, even from a repository exception, so the given
        // message is never dropped.
        return new TeamRepositoryException(message, unwrap(t));
    }

    /**
     * Returns the exception itself when it is an internal repository exception, else one caused by
     * it.
     */
    public static InternalRepositoryException wrapInternalException(Throwable t) {
        // Same order as in wrapException: unwrap first, so a carried internal exception is
        // returned rather than wrapped again.
        t = unwrap(t);
        if (t instanceof InternalRepositoryException) {
            return (InternalRepositoryException) t;
        }
        return new InternalRepositoryException(t);
    }

    /**
     * Returns an internal repository exception with the message, caused by the given one.
     */
    public static InternalRepositoryException wrapInternalException(String message, Throwable t) {
        return new InternalRepositoryException(message, unwrap(t));
    }
}
