package com.ibm.team.repository.migration;

/**
 * Defines typical parameters you should look for in migration.
 */
public interface IMigrationParameters {
    
    /***
     * Import data from the given file path.
     * 
     */
    public static final String IMPORT_FROM_FILE_PARAMETER = "fromFile"; //$NON-NLS-1$
    /***
     * Verify the imported data from the given file path.
     * 
     */
    public static final String VERIFY_IMPORT_PARAMETER = "verfiy"; //$NON-NLS-1$
    /**
     * A {@link Boolean} indicating whether a compatibility migration is supported.
     * 
     */
    public static final String COMPATIBILITY_PARAMETER = "compatibility"; //$NON-NLS-1$
    /***
     * Key file for the application that is being migrated
     * 
     */
    public static final String APP_KEY_FILE_PARAMETER = "appKeyFile"; //$NON-NLS-1$
    /***
     * A mapping file that provides mappings for any logical name/user id changes.
     * 
     */
    public static final String MAPPING_FILE_PARAMETER = "mappingFile"; //$NON-NLS-1$
	/***
	 * This is the parameter which refers the migration parameter to create database tables on migration
	 */
	public static final String CREATED_TABLES_PARAMETER = "createTables"; //$NON-NLS-1$
	/***
	 * This is the parameter which refers the migration parameter to migrate application data.
	 * Some migrator does both application migration and normal migration. This parameter refers
	 * the migration parameter is application data.
	 */
	public static final String APPLICATION_DATA_IMPORT_PARAMETER = "applicationDataImport"; //$NON-NLS-1$
}
