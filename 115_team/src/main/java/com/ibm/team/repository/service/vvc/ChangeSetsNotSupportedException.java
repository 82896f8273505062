package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;

/**
 * A change set was asked for in a stream whose component's project area does not use change sets.
 */
public class ChangeSetsNotSupportedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ChangeSetsNotSupportedException(Configuration stream) {
        // The stream must not be null; its name and item id form the message.
        super("The stream " + stream.getName() + " (" + stream.getItemId() + ") does not support change sets"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Attaches the stream so callers can read which one was involved.
        setData(stream);
    }
}
