package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.impl.IPreAddTablesMigrationHandler;
import com.ibm.team.repository.service.AbstractService;

/**
 * Base of the pre-add-tables migration handlers. It keeps the old and new model versions; the data
 * is valid unless a subclass finds otherwise, and there is something to confirm only when the
 * validation fails.
 */
public abstract class AbstractPreAddTablesMigrationHandler extends AbstractService implements IPreAddTablesMigrationHandler {

    /**
     * Both versions are set by the caller before the message is asked for.
     */
    private String oldVersion;
    private String newVersion;

    public void setOldVersion(String oldVersion) {
        this.oldVersion = oldVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    protected String getOldVersion() {
        return oldVersion;
    }

    protected String getNewVersion() {
        return newVersion;
    }

    /**
     * Passes by default; subclasses return false when the data cannot take the new tables.
     */
    public boolean performPreAddTablesValidation() throws TeamRepositoryException {
        return true;
    }

    public String getAddTablesConfirmationMessage() throws TeamRepositoryException {
        // Validation runs again on each call, so an override doing costly checks repeats them.
        if (performPreAddTablesValidation()) {
            return null;
        }
        return NLS.bind("The data of {0} does not pass the checks made before the tables of version {1} are added (the database holds version {2}); see the log for details.", //$NON-NLS-1$
                getClass().getName(), newVersion, oldVersion);
    }
}
