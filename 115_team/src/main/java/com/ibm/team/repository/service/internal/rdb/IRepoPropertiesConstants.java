package com.ibm.team.repository.service.internal.rdb;

/**
 * Names of the repository properties kept in the database ({@link RepoProperties}).
 */
public interface IRepoPropertiesConstants {

    /** "true" when the database was created or updated by a configuration aware server. */
    String DATABASE_IS_CONFIG_AWARE = "com.ibm.team.repository.databaseIsConfigAware"; //$NON-NLS-1$
}
