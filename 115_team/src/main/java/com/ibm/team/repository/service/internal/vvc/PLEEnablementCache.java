package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.PLEEnablementState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which project areas have opted in to configuration management (and in which state), and which
 * configurations belong to components of project areas that have not: those configurations are
 * "disabled", every other configuration is enabled.
 * <p>
 * Changes made inside a transaction ({@code ...InTxn}) are kept for the thread that made them and
 * are visible to it at once; {@link #currentTransactionSucceeded()} makes them visible to everyone,
 * {@link #currentTransactionFailed()} drops them.
 */
public class PLEEnablementCache {

	/** the cache of the server */
	public static final PLEEnablementCache INSTANCE = new PLEEnablementCache();

	/**
	 * Only disabled ids are stored; an unknown configuration counts as enabled.
	 */
	private final Set<UUID> disabledConfigurations = ConcurrentHashMap.newKeySet();

	private final Map<UUID, PLEEnablementState> optedInProjectAreas = new ConcurrentHashMap<UUID, PLEEnablementState>();

	/** changes of the current thread's transaction */
	private static final class PendingChanges {
		final Set<UUID> enabledConfigurations = new HashSet<UUID>();
		final Map<UUID, PLEEnablementState> optedInProjectAreas = new HashMap<UUID, PLEEnablementState>();
	}

	/**
	 * Per thread, so pending changes stay unseen by other threads until
	 * currentTransactionSucceeded merges them.
	 */
	private final ThreadLocal<PendingChanges> pending = new ThreadLocal<PendingChanges>();

	public void addDisabledConfiguration(IItemHandle configuration) {
		disabledConfigurations.add(configuration.getItemId());
	}

	public void enableConfiguration(IItemHandle configuration) {
		disabledConfigurations.remove(configuration.getItemId());
	}

	/**
	 * Only enabling has a transactional form; addDisabledConfiguration takes effect for every
	 * thread at once.
	 */
	public void enableConfigurationInTxn(IItemHandle configuration) {
		pendingChanges().enabledConfigurations.add(configuration.getItemId());
	}

	public boolean isConfigurationEnabled(IItemHandle configuration) {
		UUID id = configuration.getItemId();
		PendingChanges changes = pending.get();
		// A pending enable overrides the shared disabled set, but only for this thread.
		if (changes != null && changes.enabledConfigurations.contains(id)) {
			return true;
		}
		return !disabledConfigurations.contains(id);
	}

	public void addOptedInProjectArea(UUID projectAreaId, PLEEnablementState state) {
		optedInProjectAreas.put(projectAreaId, state);
	}

	public void addOptedInProjectAreaInTxn(UUID projectAreaId, PLEEnablementState state) {
		pendingChanges().optedInProjectAreas.put(projectAreaId, state);
	}

	/**
	 * @return the state the project area opted in with, or <code>null</code> when it has not
	 */
	public PLEEnablementState getPLEEEnablementStateForProject(UUID projectAreaId) {
		PendingChanges changes = pending.get();
		if (changes != null) {
			PLEEnablementState state = changes.optedInProjectAreas.get(projectAreaId);
			// A pending state overrides the committed one; there is no pending way to opt a
			// project area out.
			if (state != null) {
				return state;
			}
		}
		return optedInProjectAreas.get(projectAreaId);
	}

	public boolean isProjectAreaOptedIn(UUID projectAreaId) {
		return getPLEEEnablementStateForProject(projectAreaId) != null;
	}

	public void currentTransactionSucceeded() {
		PendingChanges changes = pending.get();
		// Cleared before merging so that the thread's next transaction starts with no pending
		// changes.
		pending.remove();
		if (changes != null) {
			optedInProjectAreas.putAll(changes.optedInProjectAreas);
			disabledConfigurations.removeAll(changes.enabledConfigurations);
		}
	}

	public void currentTransactionFailed() {
		// Without this, the dropped changes would carry into the thread's next transaction.
		pending.remove();
	}

	private PendingChanges pendingChanges() {
		// Created lazily, so threads that never call an InTxn method hold no pending state.
		PendingChanges changes = pending.get();
		if (changes == null) {
			changes = new PendingChanges();
			pending.set(changes);
		}
		return changes;
	}
}
