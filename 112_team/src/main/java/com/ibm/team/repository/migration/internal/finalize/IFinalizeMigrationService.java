package com.ibm.team.repository.migration.internal.finalize;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The REST service that finalizes a migration: POST (parameters target, adminUserId, adminPassword)
 * starts the registered migration participants in the background, GET answers their progress.
 */
public interface IFinalizeMigrationService extends ITeamRestService {
}
