package com.ibm.team.enterprise.systemdefinition.compatibility.migration;

public interface IJfsDefinitionMigrationReport {

    public String getType();
    public String getName();
    public String getUuid();
    public RESULT getMigrationResult();

    /**
     * Outcome of migrating one JFS definition, reported alongside its type, name and UUID.
     */
    public static enum RESULT {
        /**
         * JFS definition content successfully copied. 
         */
        SUCCESS,
        /**
         * JFS definition content partially copied.
         */
        PARTIAL_MIGRATION,
        /**
         * JFS definition was not migrated.
         */
        ERROR
    }
}
