/*
 * Wraps an SQLException raised while binding a column's value, naming the feature's path in the
 * message.
 */
package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.util.NLS;

import java.sql.SQLException;

/**
 * A value could not be written to its column.
 */
public class RepositoryUpdateException extends InternalRepositoryException {

    private static final long serialVersionUID = 1L;

    public RepositoryUpdateException(String featurePath, SQLException cause) {
        // With path "a/b" the message reads: Failed to write the value of "a/b".
        super(NLS.bind("Failed to write the value of \"{0}\"", featurePath), cause); //$NON-NLS-1$
    }
}
