package com.ibm.team.repository.migration;

import com.ibm.team.repository.migration.internal.impl.IDataMigrationHandler;
import com.ibm.team.repository.service.AbstractService;

import java.util.HashMap;
import java.util.Map;

/**
 * Base implementation of IDataMigrationHandler.
 */
public abstract class AbstractDataMigrationHandler extends AbstractService implements IDataMigrationHandler {

    /**
     * Name and parameters are plain fields. The set and get pairs are final so subclasses cannot
     * change how they are stored.
     */
    private String name;
    private Map<String, String> migrationParameters;
    

    /* javadoc inherited */
    public final String getName() {
        return name;
    }

    public void start() {
    }
    /* javadoc inherited */
    public final void setName(String name) {
        this.name = name;
    }
    /**
     * {@inheritDoc}
     */
    public final void setMigrationParameters(Map<String, String> migrationParameters) {
        this.migrationParameters = migrationParameters;
    }
    /**
     * {@inheritDoc}
     */
    public final Map<String, String> getMigrationParameters() {
        // The parameter map is created lazily, so this getter never returns null. An empty map is
        // created on first read when nothing was set.
        if (migrationParameters == null)
            migrationParameters = new HashMap<String, String>(1);
        return migrationParameters;
    }
    /**
     * This method determines whether the tables are migrated, or they have been created.
     * 
     * @param migrationParameters The Map that refers to the requested migration parameters.
     * 
     * @return A BOOLEAN refers to whether tables were created or whether they have been migrated
     */
    protected boolean isTablesCreated(Map<String, String> migrationParameters) {
        // Unlike the getter, this method takes the map as an argument and rejects null instead of
        // treating it as empty.
        if (migrationParameters == null) {
            throw new IllegalArgumentException("Migration parameters must not be empty");
        }
        String isTabledCreatedString = migrationParameters.get("createTables");
        // Boolean.parseBoolean treats a missing key, null, or any text other than "true"
        // (case-insensitive) as false.
        return Boolean.parseBoolean(isTabledCreatedString);
    }
    /**
     * This method determines whether the migration type is application data migration. Typically the data migration could happen 
     * for an application data or for non application data. This method ensure whether the migration type is for application data.
     * 
     * @param migrationParameters The Map that refers to the requested migration parameters
     * 
     * @return boolean refers to whether the migration parameters contain application data migration or not
     */
    protected final boolean isApplicationDataImport(Map<String, String> migrationParameters) {
        if (migrationParameters == null) {
            throw new IllegalArgumentException("Migration parameters must not be empty");
        }
        String isApplicationDataImportString = migrationParameters.get("applicationDataImport");
        // A missing or non-"true" value counts as not an application data import.
        return Boolean.parseBoolean(isApplicationDataImportString);
    }
}
