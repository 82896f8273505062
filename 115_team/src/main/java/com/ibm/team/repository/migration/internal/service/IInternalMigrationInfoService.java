/*
 * Lets callers set the migration phase and repository metadata, and get the handler dispatcher.
 */
package com.ibm.team.repository.migration.internal.service;

import java.util.Map;
public interface IInternalMigrationInfoService {

    void setPhase(String phase);

    MigrationHandlerDispatcher getMigrationHandlerDispatcher();

    void setRepositoryMetadata(Map repositoryMetada);
}
