/*
 * Keeps, for each stream, a map from migrator ID to that migrator's state, persisted as one JSON
 * property whose key is the stream UUID, or NON_STREAM when there is no stream. Reads overlay the
 * stored map on UNKNOWN defaults for every registered migrator. Updates change one entry in such a
 * map and write the whole map back. processEachStreamProgress walks the stored keys and hands each
 * stream's merged map to a handler, which is how the all-streams operations reach every stream.
 */
package com.ibm.rqm.common;

import com.ibm.rqm.common.service.IPersistedPropertiesRestService;
import com.ibm.rqm.process.migration.framework.ArtifactMigratorUtil;
import com.ibm.rqm.process.migration.framework.AsynchronousMigratorRegistryReader;
import com.ibm.rqm.process.migration.framework.IArtifactMigrator;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MigratorStreamProgressManager {
	private final IPersistedPropertiesRestService propertiesService;
	private final IRepositoryItemService itemService;
	
	public MigratorStreamProgressManager(IRepositoryItemService itemService, IPersistedPropertiesRestService propertiesService) {
		this.propertiesService = propertiesService;
		this.itemService = itemService;
	}
	
	/**
	 * Unlike the other reads, this one uses the service passed in rather than the field and
	 * applies no defaults, so it reports whether anything was ever stored for the stream.
	 */
	public boolean streamProgressExists(String streamUUID, IPersistedPropertiesRestService propertiesService) throws TeamRepositoryException {
		Map<String, MigratorStreamProgress> progressByMigratorId = 
				propertiesService.getPropertyValueAsMapOfType(
						IPersistedPropertiesRestService.Scopes.ASYNC_MIGRATOR_PROCESS_BY_STREAM.name(),
						getKeyValueOfStreamUUID(streamUUID),
						MigratorStreamProgress.class);
		
		if (progressByMigratorId != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Example: with migrators A and B registered and only A stored as COMPLETE, the result is A
	 * COMPLETE and B UNKNOWN. A null UUID reads the NON_STREAM entry.
	 */
	public Map<String, MigratorStreamProgress> getMigratorStreamProgress(String streamUUID) throws TeamRepositoryException {
		Map<String, MigratorStreamProgress> progressByMigratorIdDefaults = makeDefaults();
		Map<String, MigratorStreamProgress> progressByMigratorId = 
				propertiesService.getPropertyValueAsMapOfType(
						IPersistedPropertiesRestService.Scopes.ASYNC_MIGRATOR_PROCESS_BY_STREAM.name(),
						getKeyValueOfStreamUUID(streamUUID),
						MigratorStreamProgress.class);
		
		if (progressByMigratorId != null) {
			progressByMigratorIdDefaults.putAll(progressByMigratorId);
		}
		
		return progressByMigratorIdDefaults;
	}

	public void saveMigratorStreamProgress(String streamUUID, Map<String, MigratorStreamProgress> progressByMigratorId) throws TeamRepositoryException {
		propertiesService.putPropertyAsJSON(IPersistedPropertiesRestService.Scopes.ASYNC_MIGRATOR_PROCESS_BY_STREAM.name(), getKeyValueOfStreamUUID(streamUUID), progressByMigratorId);
	}	
	
	/**
	 * True only when every entry is COMPLETE, including defaults for registered migrators that
	 * were never stored; a registered migrator with no stored progress therefore makes this false.
	 * An empty map gives true.
	 */
	public boolean isStreamComplete(String streamUUID, IPersistedPropertiesRestService propertiesService) throws TeamRepositoryException {
		Map<String, MigratorStreamProgress> streamProgress = getMigratorStreamProgress(streamUUID);
		
		for (MigratorStreamProgress progress : streamProgress.values()) {
			if (!IArtifactMigrator.MigrationState.COMPLETE.name().equals(progress.migratorState)) {
				return false;
			}
		}
		
		return true;		
	}

	/**
	 * Checks only the entry whose migratorId matches; if no entry matches, the result is true.
	 */
	public boolean isStreamComplete(String streamUUID, String migratorId, IPersistedPropertiesRestService propertiesService) throws TeamRepositoryException {
		Map<String, MigratorStreamProgress> streamProgress = getMigratorStreamProgress(streamUUID);
		
		for (MigratorStreamProgress progress : streamProgress.values()) {
			if (progress.migratorId.equals(migratorId) && !IArtifactMigrator.MigrationState.COMPLETE.name().equals(progress.migratorState)) {
				return false;
			}
		}
		
		return true;		
	}
	
	public MigratorStreamProgress getProgressForStream(String migratorId, String configUUID) throws TeamRepositoryException {
		Map<String, MigratorStreamProgress> progressByMigratorId = getMigratorStreamProgress(configUUID);
		MigratorStreamProgress progress = progressByMigratorId.get(migratorId);
		
		// Registered migrators get a default entry, so this is reached for IDs that are neither
		// registered nor stored for the stream.
		if (progress == null) {
			throw new IllegalStateException(new StringBuilder().append("migratorId: ").append(migratorId).toString());
		}
		
		return progress;
	}

	public void setMigratorStatusForAllStreams(final String migratorId, final IArtifactMigrator.MigrationState newState) throws TeamRepositoryException {
		processEachStreamProgress(new StreamProgressHandler() {
			@Override
			public void handle(String streamUUID, Map<String, MigratorStreamProgress> streamProgressByMigratorId) throws TeamRepositoryException {
				setMigratorStatusForStream(migratorId, newState, streamUUID, streamProgressByMigratorId);
			}
		});	
	}
	
	/**
	 * The passed map is changed in place and written back whole under streamKey, so callers should
	 * pass the merged map from getMigratorStreamProgress for that same key.
	 */
	public void setMigratorStatusForStream(String migratorId, IArtifactMigrator.MigrationState newState, String streamKey, Map<String, MigratorStreamProgress> streamProgressByMigratorId) throws TeamRepositoryException {
		MigratorStreamProgress migratorProgress = streamProgressByMigratorId.get(migratorId);
		
		if (migratorProgress == null) {
			ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.error(new StringBuilder().append("Failed to set status for stream: ").append(" Migrator ID [").append(migratorId).append("] is not found.").toString());
			throw new IllegalArgumentException(new StringBuilder().append("Migrator ID [").append(migratorId).append("] is not found.").toString());
		}
		
		migratorProgress.migratorState = newState.name();
		saveMigratorStreamProgress(streamKey, streamProgressByMigratorId);
	}
	
	/**
	 * The NON_STREAM key maps to null and is skipped, so the handler sees only real streams. Each
	 * map is reloaded from storage, with defaults, at the time of the call.
	 */
	public void processEachStreamProgress(StreamProgressHandler handler) throws TeamRepositoryException {
		List<String> allStreamKeys = propertiesService.queryKeysByScope(IPersistedPropertiesRestService.Scopes.ASYNC_MIGRATOR_PROCESS_BY_STREAM.name());		
		
		for (String key : allStreamKeys) {
			String streamUUID = getStreamValueOfKey(key);
			if (streamUUID != null) {
				handler.handle(streamUUID, getMigratorStreamProgress(key));	
			}
		}		
	}
	
	public static abstract class StreamProgressHandler {
		public abstract void handle(String streamUUID, Map<String, MigratorStreamProgress> streamProgressByMigratorId) throws TeamRepositoryException;
	}
	
	/**
	 * Returns null for a null key or the non-stream key; otherwise the key itself is the stream UUID.
	 */
	public static String getStreamValueOfKey(String streamKey) {
		if (streamKey == null) {
			return null;
		}
		
		if (MigratorStreamProgress.NON_STREAM_KEY.equals(streamKey)) {
			return null;
		}
		
		return streamKey;
	}
	
	/**
	 * Inverse of getStreamValueOfKey: null and NON_STREAM both become NON_STREAM, and any other
	 * value is its own key, so null becomes NON_STREAM and then null again.
	 */
	private static String getKeyValueOfStreamUUID(String streamUUID) {
		if (streamUUID == null) {
			return MigratorStreamProgress.NON_STREAM_KEY;
		}
		
		if (MigratorStreamProgress.NON_STREAM_KEY.equals(streamUUID)) {
			return MigratorStreamProgress.NON_STREAM_KEY;
		}
		
		return streamUUID;
	}
	
	/**
	 * Built afresh on each call from the migrator registry, so callers can change the returned map
	 * freely.
	 */
	private static Map<String, MigratorStreamProgress> makeDefaults() throws TeamRepositoryException {
		Map<String, MigratorStreamProgress> progressByMigratorId = new HashMap<String, MigratorStreamProgress>();
		
		List<IArtifactMigrator> migrators = AsynchronousMigratorRegistryReader.getInstance().getArtifactMigrators();
		for (IArtifactMigrator migrator : migrators) {
			progressByMigratorId.put(migrator.getId(), new MigratorStreamProgress(migrator.getId()));
		}
		
		return progressByMigratorId;
	}
}
