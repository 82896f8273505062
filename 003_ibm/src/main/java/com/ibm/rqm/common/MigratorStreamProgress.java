package com.ibm.rqm.common;

import com.ibm.rqm.process.migration.framework.IArtifactMigrator;

/**
 * One migrator's state within one stream. Maps of these are persisted as JSON per stream key.
 */
public class MigratorStreamProgress {
	/*
	 * 
	 * NOTE: these are not final, they could be if we didn't need a 0-param constructor for JSON
	 * 
	 */
	public String migratorId;
	public String migratorState = IArtifactMigrator.MigrationState.UNKNOWN.name();
	
	/**
	 * Stored key used in place of a null stream UUID, for progress not tied to a stream.
	 */
	public static final String NON_STREAM_KEY = "NON_STREAM";

	public MigratorStreamProgress() {
		
	}
	
	public MigratorStreamProgress(String migratorId) {
		this.migratorId = migratorId;
	}
}
