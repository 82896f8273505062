/*
 * Holds per-migrator settings that are stored together as one JSON map, keyed by migrator ID,
 * under a single persisted property. Reads start from disabled defaults for every registered
 * migrator and overlay whatever is stored. Saving one entry reads that merged map, replaces the
 * entry and writes the whole map back.
 */
package com.ibm.rqm.common;

import com.ibm.rqm.common.service.IPersistedPropertiesRestService;
import com.ibm.rqm.process.migration.framework.AsynchronousMigratorRegistryReader;
import com.ibm.rqm.process.migration.framework.IArtifactMigrator;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MigratorSettings {
	/*
	 * NOTE: these are not final, they could be if we didn't need a 0-param constructor for JSON
	 */
	public String migratorId;
	/**
	 * Defaults for a migrator with nothing stored: disabled, zero duration, an
	 * itemDaysSinceCreation of -1 and UNKNOWN state.
	 */
	public boolean enabled = false;
	public long lastRunDuration = 0;
	public int itemDaysSinceCreation = -1;
	public String migratorState = IArtifactMigrator.MigrationState.UNKNOWN.name();
	
	public MigratorSettings() {
		
	}
	
	public MigratorSettings(String migratorId, boolean enabled) {
		this.migratorId = migratorId;
		this.enabled = enabled;
	}
	
	/**
	 * Read-modify-write: the map written back also holds default entries for registered migrators
	 * that had none stored, so saving one migrator persists defaults for the others.
	 */
	public static void saveMigratorSettings(IPersistedPropertiesRestService propertyService, final MigratorSettings settings) throws TeamRepositoryException {
		Map<String, MigratorSettings> migratorSettings = getMigratorSettings(propertyService);
		migratorSettings.put(settings.migratorId, settings);
		saveMigratorSettings(propertyService, migratorSettings);
	}
	
	public static void saveMigratorSettings(IPersistedPropertiesRestService propertyService, Map<String, MigratorSettings> settings) throws TeamRepositoryException {					
		propertyService.putPropertyAsJSON(IPersistedPropertiesRestService.Scopes.ASYNC_MIGRATOR_PROCESS.name(), IPersistedPropertiesRestService.Keys.MIGRATOR_SETTINGS.name(), settings);
	}			
	
	public static Map<String, MigratorSettings> getMigratorSettings(IPersistedPropertiesRestService propertyService) throws TeamRepositoryException {
		Map<String, MigratorSettings> migratorSettingsMap = getDefaultSettings();

		Map<String, MigratorSettings> existingSettingsMap = propertyService.getPropertyValueAsMapOfType(IPersistedPropertiesRestService.Scopes.ASYNC_MIGRATOR_PROCESS.name(), IPersistedPropertiesRestService.Keys.MIGRATOR_SETTINGS.name(), MigratorSettings.class);
		// A stored entry replaces its default as a whole rather than field by field, and stored
		// entries for migrators that are no longer registered are kept. With nothing stored, only
		// defaults are returned.
		if (existingSettingsMap != null) {			
			migratorSettingsMap.putAll(existingSettingsMap);
		}
		
		return migratorSettingsMap;
	}

	private static Map<String, MigratorSettings> getDefaultSettings() throws TeamRepositoryException {
		Map<String, MigratorSettings> migratorSettingsMap = new HashMap<String, MigratorSettings>();

		List<IArtifactMigrator> migrators = AsynchronousMigratorRegistryReader.getInstance().getArtifactMigrators();
		for (IArtifactMigrator migrator : migrators) {
			migratorSettingsMap.put(migrator.getId(), new MigratorSettings(migrator.getId(), false));
		}
		return migratorSettingsMap;
	}
}
