package com.ibm.team.repository.service.internal.startup.linux.util;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A command of the operating system could not be run, or did not give what was asked.
 */
public class CommandExecutionFailedException extends TeamRepositoryException {

    /**
     * The serial version is fixed because the exception is Serializable through Throwable.
     */
    private static final long serialVersionUID = 1L;

    public CommandExecutionFailedException(String message) {
        super(message);
    }

    public CommandExecutionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
