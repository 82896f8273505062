package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.rdb.RepoProperties;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Progress of the online (new-type) migration: per item type the number of states to process,
 * processed and failed, the resume point (modified time and state id of the last state processed)
 * and the time spent, from which the remaining time is estimated. The status is kept in the
 * repository properties (JAZZ.PROPERTIES) under the names starting with {@link #PREFIX}, so an
 * interrupted migration continues where it stopped.
 */
public class NewTypeMigrationStatus {

	/** Prefix of the repository property names holding the status. */
	public static final String PREFIX = "NewTypeMigrationStatus."; //$NON-NLS-1$
	private static final String P_START_TIME = PREFIX + "startTime"; //$NON-NLS-1$
	private static final String P_LAST_UPDATED = PREFIX + "lastUpdated"; //$NON-NLS-1$
	private static final String P_PROCESS_TIME = PREFIX + "processTime"; //$NON-NLS-1$
	private static final String P_ID_LAST = PREFIX + "idOnLastStateProcessed"; //$NON-NLS-1$
	private static final String P_MODIFIED_LAST = PREFIX + "modifiedOnLastStateProcessed"; //$NON-NLS-1$
	/**
	 * Each type is stored under this prefix plus the type name, with the value
	 * "total,processed,failed", e.g. "10,4,1".
	 */
	private static final String P_TYPE = PREFIX + "type."; //$NON-NLS-1$

	/**
	 * Counts of one item type.
	 */
	public static class TypeStatus {
		public int total;
		public int processed;
		public int failed;

		@Override
		public String toString() {
			return processed + "/" + total + " (" + failed + " failed)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * A new status starts now; retrieveFromDb replaces this with the saved start time when there
	 * is one.
	 */
	private long startTime = System.currentTimeMillis();
	private Date lastUpdated;
	private long processTime;
	private long totalStates;
	private long totalProcessed;
	private UUID idOnLastStateProcessed;
	/**
	 * Defaults to time 0, the same value saveToDb writes when this is null.
	 */
	private Date modifiedOnLastStateProcessed = new Date(0);
	private long estimatedOfflineTimeToCompletion;
	private long estimatedOnlineTimeToCompletion;
	/**
	 * A TreeMap, so types are saved and printed in name order.
	 */
	private final Map<String, TypeStatus> itemTypes = new TreeMap<String, TypeStatus>();
	/**
	 * Counts per type that are not yet added to the totals; see incPendingProcessed.
	 */
	private final Map<String, Integer> pendingProcessed = new HashMap<String, Integer>();

	/**
	 * Reads the status saved by {@link #saveToDb(RepoProperties)}; a new status (started now, no
	 * resume point) when none was saved.
	 */
	public static NewTypeMigrationStatus retrieveFromDb(RepoProperties properties) throws TeamRepositoryException {
		NewTypeMigrationStatus status = new NewTypeMigrationStatus();
		Map<String, String> values = properties.toMap();
		String v = values.get(P_START_TIME);
		if (v != null) {
			status.startTime = Long.parseLong(v);
		}
		v = values.get(P_LAST_UPDATED);
		if (v != null) {
			status.lastUpdated = new Date(Long.parseLong(v));
		}
		v = values.get(P_PROCESS_TIME);
		if (v != null) {
			status.processTime = Long.parseLong(v);
		}
		v = values.get(P_ID_LAST);
		// An empty value stands for no id, because saveToDb writes an empty string for null.
		if (v != null && v.length() > 0) {
			status.idOnLastStateProcessed = UUID.valueOf(v);
		}
		v = values.get(P_MODIFIED_LAST);
		if (v != null) {
			status.modifiedOnLastStateProcessed = new Date(Long.parseLong(v));
		}
		// Overall totals are not saved; they are rebuilt here as sums of the type counts. Failed
		// counts are added to neither total.
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (e.getKey().startsWith(P_TYPE) && e.getValue() != null) {
				// Each value must hold three comma-separated integers; fewer parts or non-numbers
				// throw a runtime exception.
				String[] counts = e.getValue().split(","); //$NON-NLS-1$
				TypeStatus ts = status.getTypeStatus(e.getKey().substring(P_TYPE.length()));
				ts.total = Integer.parseInt(counts[0]);
				ts.processed = Integer.parseInt(counts[1]);
				ts.failed = Integer.parseInt(counts[2]);
				status.totalStates += ts.total;
				status.totalProcessed += ts.processed;
			}
		}
		return status;
	}

	/**
	 * Writes the status to the repository properties.
	 */
	public void saveToDb(RepoProperties properties) throws TeamRepositoryException {
		properties.put(P_START_TIME, Long.toString(startTime));
		// When lastUpdated is null, a value saved earlier stays in the properties.
		if (lastUpdated != null) {
			properties.put(P_LAST_UPDATED, Long.toString(lastUpdated.getTime()));
		}
		properties.put(P_PROCESS_TIME, Long.toString(processTime));
		properties.put(P_ID_LAST, idOnLastStateProcessed == null ? "" : idOnLastStateProcessed.getUuidValue()); //$NON-NLS-1$
		properties.put(P_MODIFIED_LAST, Long.toString(modifiedOnLastStateProcessed == null ? 0 : modifiedOnLastStateProcessed.getTime()));
		// Only types in the map are written; properties of other types are left in place.
		for (Map.Entry<String, TypeStatus> e : itemTypes.entrySet()) {
			TypeStatus ts = e.getValue();
			properties.put(P_TYPE + e.getKey(), ts.total + "," + ts.processed + "," + ts.failed); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Creates the entry on first use, so every name looked up becomes a saved type.
	 */
	private TypeStatus getTypeStatus(String itemTypeName) {
		TypeStatus ts = itemTypes.get(itemTypeName);
		if (ts == null) {
			ts = new TypeStatus();
			itemTypes.put(itemTypeName, ts);
		}
		return ts;
	}

	public Map<String, TypeStatus> getItemTypes() {
		return itemTypes;
	}

	public long getStartTime() {
		return startTime;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public long getTotalStates() {
		return totalStates;
	}

	public void setTotalStates(long totalStates) {
		this.totalStates = totalStates;
	}

	/**
	 * Sets the number of states of one item type and adds it to the overall total (which the
	 * caller resets with {@link #setTotalStates(long)} before counting the types).
	 */
	public void setTotalStates(String itemTypeName, int count) {
		getTypeStatus(itemTypeName).total = count;
		// Adds rather than replaces, so calling this twice for one type counts it twice in the
		// overall total.
		totalStates += count;
	}

	public long getTotalProcessed() {
		return totalProcessed;
	}

	public void setTotalProcessed(long totalProcessed) {
		this.totalProcessed = totalProcessed;
	}

	/**
	 * Sets the number of processed states of one item type and adds it to the overall count
	 * (which the caller resets with {@link #setTotalProcessed(long)} before counting the types).
	 */
	public void setTotalProcessed(String itemTypeName, int count) {
		getTypeStatus(itemTypeName).processed = count;
		totalProcessed += count;
	}

	public UUID getIdOnLastStateProcessed() {
		return idOnLastStateProcessed;
	}

	public void setIdOnLastStateProcessed(UUID idOnLastStateProcessed) {
		this.idOnLastStateProcessed = idOnLastStateProcessed;
	}

	public Date getModifiedOnLastStateProcessed() {
		return modifiedOnLastStateProcessed;
	}

	public void setModifiedOnLastStateProcessed(Date modifiedOnLastStateProcessed) {
		this.modifiedOnLastStateProcessed = modifiedOnLastStateProcessed;
	}

	/**
	 * Counts a state processed in the running transaction; it is added to the totals by
	 * {@link #addPendingProcessed()} once the transaction's work is done.
	 */
	public void incPendingProcessed(String itemTypeName) {
		Integer n = pendingProcessed.get(itemTypeName);
		pendingProcessed.put(itemTypeName, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
	}

	/**
	 * Adds the pending counts to the type and overall processed counts and clears them.
	 */
	public void addPendingProcessed() {
		for (Map.Entry<String, Integer> e : pendingProcessed.entrySet()) {
			int n = e.getValue().intValue();
			// Pending counts are added on top of the type's processed count; they do not replace
			// it.
			getTypeStatus(e.getKey()).processed += n;
			totalProcessed += n;
		}
		pendingProcessed.clear();
	}

	/**
	 * Drops the pending counts (the transaction did not complete).
	 */
	public void clearPendingProcessed() {
		pendingProcessed.clear();
	}

	public long getProcessTime() {
		return processTime;
	}

	public void incProcessTime(long millis) {
		processTime += millis;
	}

	/**
	 * Estimates the time left from the average time spent per processed state: offline the
	 * remaining states at that rate, online the same work spread over the share of time the
	 * priority (percent) gives it.
	 */
	public void calculateCompletionTimes(int priority) {
		// Clamped at 0, so having more processed than total gives no negative estimate.
		long remaining = Math.max(0, totalStates - totalProcessed);
		// Example: 1000 states with 200 processed in 50000 ms gives 800 * 50000 / 200 = 200000 ms.
		// With nothing processed there is no rate yet, so the estimate is 0.
		estimatedOfflineTimeToCompletion = totalProcessed == 0 ? 0 : remaining * processTime / totalProcessed;
		// With priority 25 the example gives 200000 * 100 / 25 = 800000 ms. A priority of 0 or
		// below counts as 1.
		estimatedOnlineTimeToCompletion = estimatedOfflineTimeToCompletion * 100 / Math.max(1, priority);
	}

	public long getEstimatedOfflineTimeToCompletion() {
		return estimatedOfflineTimeToCompletion;
	}

	public long getEstimatedOnlineTimeToCompletion() {
		return estimatedOnlineTimeToCompletion;
	}

	@Override
	public String toString() {
		return "NewTypeMigrationStatus[startTime=" + new Date(startTime) + ", lastUpdated=" + lastUpdated //$NON-NLS-1$ //$NON-NLS-2$
				+ ", processed=" + totalProcessed + "/" + totalStates + ", processTime=" + processTime //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "ms, lastState=" + idOnLastStateProcessed + "@" + modifiedOnLastStateProcessed //$NON-NLS-1$ //$NON-NLS-2$
				+ ", types=" + itemTypes + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
