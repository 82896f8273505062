/*
 * Finds and repairs broken version chains in a versioned configuration store, in two separate
 * passes. The timestamp pass asks the versioning table which configurations hold several versions
 * of one concept at the same creation time. For each such configuration it collects the colliding
 * versions per concept in one transaction, then repairs each concept in its own writing
 * transaction. The repair tries a fixed series of pattern-matching cases, chosen by how many
 * versions collided; a case may relink previousVersion pointers, move versions into
 * DELETED_CONFIG, or move a creation time back by one millisecond, and a repaired configuration is
 * evicted from the cache. The unreferenced pass scans non-archived configurations in parallel on a
 * thread pool, collects versions wrongly flagged as unreferenced, then clears the flag one version
 * per transaction and returns their storage locations. Both passes have an analyze-only mode that
 * reports without writing.
 */
package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RepositoryItemService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.impl.VersionImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.repository.service.vvc.sdk.internal.nls.Messages;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class RepairVersions {

	/**
	 * Fixed item id of the configuration that repaired versions are moved into. Every repair case
	 * that detaches a version repoints its configuration here instead of deleting the version row.
	 */
	public static final com.ibm.team.repository.common.UUID DELETED_CONFIG_ID = com.ibm.team.repository.common.UUID
			.valueOf("_deleteConfig_________A");
	/**
	 * Handle built from DELETED_CONFIG_ID with a null state id, so it names the item rather than
	 * one state of it. repairVersionTimestamps passes it to the case methods as their deleteConfig
	 * argument.
	 */
	public static final IConfigurationHandle DELETED_CONFIG = (IConfigurationHandle) IConfiguration.ITEM_TYPE
			.createItemHandle(DELETED_CONFIG_ID, null);
	/**
	 * Item type looked up in the registry by the Version model class name and the
	 * "com.ibm.team.vvc" namespace. repairIncorrectlyUnreferencedVersions uses it to turn bare
	 * version UUIDs back into handles it can fetch.
	 */
	private static final IItemType VERSION_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(
			VvcmodelPackage.eINSTANCE.getVersion().getName(), "com.ibm.team.vvc");
	/**
	 * Name of a JVM system property read through Integer.getInteger in
	 * checkForIncorrectlyUnreferencedVersions; when the property is unset or not a parsable
	 * integer, the default thread count of 5 below is used.
	 */
	public static final String REPAIR_UNREFERENCED_VERSIONS_THREAD_COUNT = "repairIncorrectUnreferencedVersionsThreadCount";
	public static final int DEFAULT_VERIFY_UNREFERENCED_VERSIONS_THREAD_COUNT = 5;
	/**
	 * Instance-level logger that is also handed to every LocalVersioningTable built by
	 * getVersionTable, so table and repair messages share one log.
	 */
	JazzLog LOGGER = JazzLog.getLog(RepairVersions.class);

	/**
	 * Collaborators are set once in the constructor and never reassigned; the same instances are
	 * used from the worker threads started by checkIncorrectUnreferencedVersionsInternal.
	 */
	private IInternalTransactionService internalTxnService;
	private IComponentMetadataProviderManagerService cmps;
	private IJPIMappingService jpiMappingService;
	private IRepositoryItemService repositoryItemService;
	private LocalConfigMgmtCacheManager cacheManager;
	private IServerQueryService queryService;

	/**
	 * Stores the six collaborators without checking them, so a null service only fails when the
	 * first method that needs it runs.
	 */
	public RepairVersions(IInternalTransactionService internalTxnService,
			IComponentMetadataProviderManagerService cmps, IJPIMappingService jpiMappingService,
			IRepositoryItemService repositoryItemService, IServerQueryService queryService,
			LocalConfigMgmtCacheManager cacheManager) {
		this.internalTxnService = internalTxnService;
		this.cmps = cmps;
		this.jpiMappingService = jpiMappingService;
		this.repositoryItemService = repositoryItemService;
		this.queryService = queryService;
		this.cacheManager = cacheManager;
	}

	/**
	 * Formats with String.format, so callers use %s and %d placeholders and pass literal text;
	 * info, warn and error instead take message keys with MessageFormat placeholders. The level
	 * check skips formatting when debug output is off.
	 */
	private final void debug(String format, Object... args) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format(format, args));
		}
	}

	/**
	 * Resolves the key through Messages.getServerString and fills it with MessageFormat; the level
	 * check avoids the resource lookup and formatting when info output is off.
	 */
	private final void info(String messageKey, Object... args) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(MessageFormat.format(Messages.getServerString(messageKey), args));
		}
	}

	/**
	 * Same key lookup and MessageFormat formatting as info, used for every repair report so each
	 * changed pointer, configuration and timestamp reaches the log at warn level.
	 */
	private final void warn(String messageKey, Object... args) {
		if (LOGGER.isWarnEnabled()) {
			LOGGER.warn(MessageFormat.format(Messages.getServerString(messageKey), args));
		}
	}

	/**
	 * Same key lookup and formatting as info; used when a concept has a collision count that no
	 * repair case handles.
	 */
	private final void error(String messageKey, Object... args) {
		if (LOGGER.isErrorEnabled()) {
			LOGGER.error(MessageFormat.format(Messages.getServerString(messageKey), args));
		}
	}

	public IInternalTransactionService getInternalTransactionService() {
		return this.internalTxnService;
	}

	public IRepositoryItemService getRepositoryItemService() {
		return this.repositoryItemService;
	}

	private IServerQueryService getServerQueryService() {
		return this.queryService;
	}

	/**
	 * Builds a new table for each transaction, bound to that transaction's mediator. The cast
	 * means a mediator that is not the relational kind fails with ClassCastException.
	 */
	private LocalVersioningTable getVersionTable(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		return new LocalVersioningTable((IRdbRepositoryDataMediator) txMediator, cmps, jpiMappingService, LOGGER);
	}

	/**
	 * Returns the ids of configurations that have more than one version of a concept at one
	 * creation time, as reported by the versioning table. It runs with true as the first
	 * runInTransaction argument, like the other query-only blocks here, while the blocks that save
	 * pass false.
	 */
	public List<com.ibm.team.repository.common.UUID> getConfigsWithMultipleVersionsAtSameTimestamp()
			throws TeamRepositoryException {
		IRepositoryRunnable<List<com.ibm.team.repository.common.UUID>> txnBlock = new IRepositoryRunnable<List<com.ibm.team.repository.common.UUID>>() {
			public List<com.ibm.team.repository.common.UUID> run(IRepositoryDataMediator txMediator)
					throws TeamRepositoryException {
				LocalVersioningTable table = getVersionTable(txMediator);
				return table.getConfigsWithMultipleVersionsAtSameTimestamp();
			}
		};
		return getInternalTransactionService().runInTransaction(true,
				txnBlock);
	}

	/**
	 * Runs the timestamp pass. With analyzeOnly it only logs every colliding version and returns
	 * how many configurations were found, even those whose per-concept check later comes back
	 * empty. Otherwise it returns how many distinct configurations had at least one concept
	 * repaired and could be fetched for cache eviction. Example: 3 configurations found, 2 of them
	 * repaired, 1 unrepairable gives 3 in analyze mode and 2 in repair mode.
	 */
	public int repairVersionsWithIdenticalTimestamps(boolean analyzeOnly) throws TeamRepositoryException {
		// Keyed by the UUID string so a configuration counts once however many of its concepts
		// were repaired.
		Set<String> configurationsModified = new HashSet<String>();
		List<com.ibm.team.repository.common.UUID> configurations = getConfigsWithMultipleVersionsAtSameTimestamp();
		// With no candidates the method returns 0 before opening any per-configuration
		// transaction.
		if (configurations.isEmpty()) {
			info("RepairVersions.NoConfigurationsFound");
			return 0;
		}

		warn("RepairVersions.ConfigurationProcessingWIthIdenticalTimestamps", configurations.size());
		for (com.ibm.team.repository.common.UUID configItemId : configurations) {
			debug("Processing configurationId: %s", configItemId);
			// Handle with a null state id, built from the bare UUID so the versioning table and
			// the cache removal can address the configuration.
			IConfigurationHandle handle = (IConfigurationHandle) IConfiguration.ITEM_TYPE
					.createItemHandle(configItemId, null);
			// Each configuration gets its own transaction for detection. The result maps a concept
			// to the handles of its versions that share a creation time, and decides which repair
			// cases run.
			IRepositoryRunnable<Map<String, List<IItemHandle>>> txnBlock = new IRepositoryRunnable<Map<String, List<IItemHandle>>>() {
				public Map<String, List<IItemHandle>> run(IRepositoryDataMediator txMediator)
						throws TeamRepositoryException {
					LocalVersioningTable table = getVersionTable(txMediator);
					return table.checkVersionsWithIdenticalTimestamps(handle);
				}
			};
			Map<String, List<IItemHandle>> problems = getInternalTransactionService()
					.runInTransaction(true, txnBlock);

			if (problems.isEmpty()) {
				// no problem with versions found
				continue;
			}

			// Analyze-only mode writes nothing: it logs the number of affected concepts for the
			// configuration and then one line per colliding version with its concept.
			if (analyzeOnly) {
				warn("RepairVersions.IncorrectConceptsInConfiguration", problems.size(),
						configItemId.getUuidValue());
				for (Map.Entry<String, List<IItemHandle>> problem : problems.entrySet()) {
					String concept = problem.getKey();
					List<IItemHandle> items = problem.getValue();
					for (IItemHandle item : items) {
						warn("RepairVersions.IncorrectVersionsConceptsAndConfigurationDetail", item.getItemId(),
								concept, handle.getItemId());
					}
				}
			} else {
				// Repair mode handles the concepts one at a time, each in its own writing
				// transaction inside repairVersionTimestamps.
				boolean isVersionsModified = false;
				for (Map.Entry<String, List<IItemHandle>> problem : problems.entrySet()) {
					// The try sits inside the loop, so a TeamRepositoryException from one concept,
					// including a refusal thrown by updateVersion, is logged and the remaining
					// concepts are still tried.
					try {
						String concept = problem.getKey();
						List<IItemHandle> versionHandles = problem.getValue();
						// The flag accumulates over all concepts, so any repaired concept causes
						// the configuration to be evicted from the cache below.
						boolean conceptModified = repairVersionTimestamps(versionHandles, concept, handle);
						isVersionsModified |= conceptModified;

						// A false result means no case matched the concept's pattern. Every case
						// method returns false before its first save, so the concept's versions
						// stay as they were.
						if (!conceptModified) {
							warn("RepairVersions.IncorrectVersionsModified", concept,
									handle.getItemId().getUuidValue());
						}
					} catch (TeamRepositoryException te) {
						// Only the exception message is logged; the stack trace is not.
						if (LOGGER.isErrorEnabled())
							LOGGER.error(te.getMessage());
					}

				}
				if (isVersionsModified) { // After version changes the
											// configuration has to be removed
											// from the cache
					Configuration configuration = null;
					// The complete configuration item is fetched because the cache manager takes a
					// Configuration, not a handle. If the configuration no longer exists, it is
					// neither evicted nor counted, and processing moves on to the next
					// configuration.
					try {
						configuration = (Configuration) getRepositoryItemService().fetchItem(handle,
								IRepositoryItemService.COMPLETE);
						cacheManager.handleRemoveConfiguration(configuration);
						configurationsModified.add(configuration.getItemId().getUuidValue());
					} catch (ItemNotFoundException e) {
						continue;
					}
				}
			}
		}

		// Example: with 4 configurations found and 1 repaired, analyze mode returns 4 and repair
		// mode returns 1, because the two modes count different sets.
		return analyzeOnly ? configurations.size() : configurationsModified.size();
	}

	/**
	 * Fetches the complete colliding versions and picks repair cases by how many there are, all
	 * inside one writing transaction (first argument false). Cases run in the order listed, and
	 * the first that returns true ends the search. A case that returns false has saved nothing, so
	 * the next case sees the same fetched items. The block returns true only when some case
	 * applied.
	 */
	private boolean repairVersionTimestamps(final List<IItemHandle> versionHandles, final String concept,
			final IConfigurationHandle configHandle) throws TeamRepositoryException {
		IRepositoryRunnable<Boolean> txnBlock = new IRepositoryRunnable<Boolean>() {
			public Boolean run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IItem[] items = getRepositoryItemService().fetchItems(
						versionHandles.toArray(new IItemHandle[versionHandles.size()]), IRepositoryItemService.COMPLETE);

				// Each repair case checks its own pattern and is tried in
				// turn until one of them applies
				switch (items.length) {
				// Two colliding versions: case2, case2_1, case2_2, case2_3, case2_4 and case2_5
				// are tried in that order. case2_3 takes no deleteConfig because it only moves a
				// creation time.
				case 2:
					if (!repairVersionTimestamps_case2(items, configHandle, DELETED_CONFIG, concept))
					{
						if (!repairVersionTimestamps_case2_1(items, configHandle, DELETED_CONFIG, concept)) {

							if (!repairVersionTimestamps_case2_2(items, configHandle, DELETED_CONFIG, concept)) {

								if (!repairVersionTimestamps_case2_3(items, configHandle, concept)) {

									if (!repairVersionTimestamps_case2_4(items, configHandle, DELETED_CONFIG, concept)) 
									{	
										if (!repairVersionTimestamps_case2_5(items, configHandle, DELETED_CONFIG, concept)) 
										{	
											return false;
										}
									}
								}
							}
						}
					}
					break;

				// Three colliding versions: case3 first, then case3_1.
				case 3:
					if (!repairVersionTimestamps_case3(items, configHandle, DELETED_CONFIG, concept))
					{
						if (!repairVersionTimestamps_case3_1(items, configHandle, DELETED_CONFIG, concept)) {
							return false;
						}
					}
					break;

				// Four colliding versions: case4 first. If it fails, case4_1 is tried, and case4_2
				// runs only when case4_1 also fails, because && stops at the first true operand.
				case 4:
					if (!repairVersionTimestamps_case4(items, configHandle, DELETED_CONFIG, concept)) {
						if (!repairVersionTimestamps_case4_1(items, configHandle, DELETED_CONFIG, concept)
								&& !repairVersionTimestamps_case4_2(items, configHandle, DELETED_CONFIG, concept)) {
							return false;
						}
					}
					break;
				// Any other count, such as 1 or 5 versions, matches no pattern; it is logged as an
				// error and the concept is left unrepaired.
				default:
					error("RepairVersions.ErrorProcessingInConcept", concept, configHandle);
					return false;
				}
				return true;
			}
		};
		return this.getInternalTransactionService().runInTransaction(false, txnBlock);
	}

	/**
	 * Sorts the items into roles: a current version, including one that is also deleted, becomes
	 * currentVersion; a deleted non-current version becomes deletedVersion; a version that is
	 * neither is ignored. If two items share a role, the later one wins. Example: A is current
	 * with previous B, B is deleted with previous C; A is relinked to C and B moves to the deleted
	 * configuration, leaving the chain A → C.
	 */
	private boolean repairVersionTimestamps_case2(IItem[] items, IConfigurationHandle configHandle,
			IConfigurationHandle deleteConfig, String concept) throws TeamRepositoryException {
		// The current version's previous is the deleted version.
		// The current version is relinked to the deleted version's previous
		// and the deleted version is moved to the deleted configuration.
		Version currentVersion = null;
		Version deletedVersion = null;
		for (IItem item : items) {
			Version version = (Version) item;
			if (version.isCurrent()) {
				currentVersion = version;
				continue;
			} else if (version.isDeleted() && !version.isCurrent()) {
				deletedVersion = version;
				continue;
			}
		}

		// Validation of data
		if (currentVersion == null) {
			debug("case2: currentVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (currentVersion.getPreviousVersion() == null) {
			debug("case2: currentVersion %s -> prevVersion is null for concept %s and configuration %s",
					currentVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (deletedVersion == null) {
			debug("case2: deletedVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		// Versions are compared by item id only, so different states of the same version count as
		// a match.
		if (!(currentVersion.getPreviousVersion().getItemId().equals(deletedVersion.getItemId()))) {
			debug("case2: currentVersion %s -> prevVersion %s != deletedVersion %s for concept %s and configuration %s",
					currentVersion.getItemId(), currentVersion.getPreviousVersion().getItemId(),
					deletedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}

		// Update data
		Version copy = (Version) currentVersion.getWorkingCopy();
		// The working copy is edited while the fetched currentVersion stays unchanged; handle
		// keeps the old previous pointer for the log message.
		VersionHandle handle = copy.getPreviousVersion();
		// previous of currentVersion should be the deletedVersion's previous
		copy.setPreviousVersion(deletedVersion.getPreviousVersion());
		// The current version is relinked before the deleted version is moved, so when both saves
		// go through, no version in the configuration points at a version that has left it.
		saveVersion(copy);
		warn("RepairVersions.UpdatedPreviousVersion", "case2.1", currentVersion.getItemId(), handle, deletedVersion
				.getPreviousVersion().getItemId());

		// A fresh working copy is taken from the fetched deleted version, so only its
		// configuration changes.
		copy = (Version) deletedVersion.getWorkingCopy();
		// the config id should be set to _deleteConfig_________A
		copy.setConfiguration(deleteConfig);
		saveVersion(copy);
		warn("RepairVersions.UpdatedConfiguration", "case2.1", deletedVersion.getItemId(), configHandle.getItemId(),
				deleteConfig.getItemId());
		return true;
	}

	/**
	 * Sorts the items the same way as case2, but corruptedVersion is not taken from the items. It
	 * is found by a query for the version in the same configuration and concept whose previous is
	 * deletedVersion, so it may lie outside the colliding set. Example: parent at 10:00:00.000,
	 * current and deleted both at 10:00:00.005, and a version at 10:00:00.007 pointing to the
	 * deleted one; that version is relinked to the parent, and the deleted one is moved out.
	 */
	private boolean repairVersionTimestamps_case2_1(IItem[] items, IConfigurationHandle configHandle,
			IConfigurationHandle deleteConfig, String concept) throws TeamRepositoryException {
		// The current version and the deleted version have the same creation
		// time. The version whose previous is the deleted version is relinked
		// to the deleted version's previous and the deleted version is moved
		// to the deleted configuration.

		Version currentVersion = null;
		Version deletedVersion = null;
		Version corruptedVersion = null;
		for (IItem item : items) {
			Version version = (Version) item;
			if (version.isCurrent()) {
				currentVersion = version;
				continue;
			} else if (version.isDeleted() && !version.isCurrent()) {
				deletedVersion = version;
				continue;
			}
		}

		// Validation of data
		if (currentVersion == null) {
			debug("case2_1: currentVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (currentVersion.getPreviousVersion() == null) {
			debug("case2_1: currentVersion %s -> prevVersion is null for concept %s and configuration %s",
					currentVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (deletedVersion == null) {
			debug("case2_1: deletedVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (deletedVersion.getPreviousVersion() == null) {
			debug("case2_1: deletedVersion %s -> prevVersion is null for concept %s and configuration %s",
					deletedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}

		// Timestamp.equals also compares nanoseconds, so times that differ only below the
		// millisecond do not match.
		if (!(currentVersion.getCreationTime().equals(deletedVersion.getCreationTime()))) {
			debug("case2_1: currentVersion %s -> creationTime != deletedVersion %s -> creationTime for concept %s and configuration %s",
					currentVersion.getItemId(), deletedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}

		// find a version which has previous pointing to deletedVersion
		corruptedVersion = fetchVersionWithPrevVersion(currentVersion.getConcept(), deletedVersion.getItemId(),
				configHandle);
		// The parent is fetched before the corruptedVersion checks run, so this fetch happens even
		// when the case is about to return false.
		Version parent = (Version) getRepositoryItemService().fetchItem(deletedVersion.getPreviousVersion(),
				IRepositoryItemService.COMPLETE);

		// corruptedVersion is the version whose previous is pointing to deletedVersion.
		// parent is the parent of deletedVersion, the corruptedVersion's previous should
		// be the parent of deletedVersion.
		if (corruptedVersion == null) {
			debug("case2_1: corruptedVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (corruptedVersion.getPreviousVersion() == null) {
			debug("case2_1: corruptedVersion %s -> prevVersion is null for concept %s and configuration %s",
					currentVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (parent == null) {
			debug("case2_1: corruptedVersion parent is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}

		// The relinked version must be strictly newer than its new previous; an equal creation
		// time is rejected, so the repair never creates a new same-time pair.
		if (!(corruptedVersion.getCreationTime().after(parent.getCreationTime()))) {
			debug("case2_1: corruptedVersion %s -> creationTime != parent %s -> creationTime for concept %s and configuration %s",
					corruptedVersion.getItemId(), parent.getItemId(), concept, configHandle.getItemId());
			return false;
		}

		// Update data
		Version copy = (Version) corruptedVersion.getWorkingCopy();
		// Records the pointer being replaced for the log line. It is read from the fetched item,
		// not from the copy that is about to change.
		VersionHandle handle = corruptedVersion.getPreviousVersion();
		// corrupted version's previous should be the deletedVersion's previous
		copy.setPreviousVersion(deletedVersion.getPreviousVersion());
		saveVersion(copy);
		warn("RepairVersions.UpdatedPreviousVersion", "case2_1.1", currentVersion.getItemId(), handle, deletedVersion
				.getPreviousVersion().getItemId());

		copy = (Version) deletedVersion.getWorkingCopy();
		// the config id should be set to _deleteConfig_________A
		copy.setConfiguration(deleteConfig);
		saveVersion(copy);
		warn("RepairVersions.UpdatedConfiguration", "case2_1.1", deletedVersion.getItemId(), configHandle.getItemId(),
				deleteConfig.getItemId());
		return true;
	}

	/**
	 * Here the loop fills all three roles: for two items it needs exactly one deleted non-current
	 * version and one version that is neither current nor deleted. The current version must not be
	 * among the items. It is fetched separately and only checked for existence and for having a
	 * previous; it is never modified.
	 */
	private boolean repairVersionTimestamps_case2_2(IItem[] items, IConfigurationHandle configHandle,
			IConfigurationHandle deleteConfig, String concept) throws TeamRepositoryException {
		// No current version among the items. A non-deleted version points to
		// the deleted version and both have the same creation time.
		Version currentVersion = null;
		Version deletedVersion = null;
		Version corruptedVersion = null;
		for (IItem item : items) {
			Version version = (Version) item;
			if (version.isCurrent()) {
				currentVersion = version;
				continue;
			} else if (version.isDeleted() && !version.isCurrent()) {
				deletedVersion = version;
				continue;
			} else {
				corruptedVersion = version;
				continue;
			}
		}

		// Validation of data
		if (currentVersion != null) {
			debug("case2_2: currentVersion %s is not null for concept %s and configuration %s",
					currentVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (deletedVersion == null) {
			debug("case2_2: deletedVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (deletedVersion.getPreviousVersion() == null) {
			debug("case2_2: deletedVersion %s -> prevVersion is null for concept %s and configuration %s",
					deletedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (corruptedVersion == null) {
			debug("case2_2: corrupted version is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (corruptedVersion.getPreviousVersion() == null) {
			debug("case2_2: corruptedVersion %s -> prevVersion is null for concept %s and configuration %s",
					corruptedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		// The plain version must point at the deleted one and share its creation time, which is
		// the collision that brought the pair here.
		if (!(corruptedVersion.getPreviousVersion().getItemId().equals(deletedVersion.getItemId()))) {
			debug("case2_2: corruptedVersion %s -> prevVersion %s != deletedVersion %s for concept %s and configuration %s",
					corruptedVersion.getItemId(), corruptedVersion.getPreviousVersion().getItemId(),
					deletedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (!(corruptedVersion.getCreationTime().equals(deletedVersion.getCreationTime()))) {
			debug("case2_2: corruptedVersion %s -> creationTime != deletedVersion %s -> creationTime for concept %s and configuration %s",
					corruptedVersion.getItemId(), deletedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}

		// corruptedVersion is the version whose previous is pointing to
		// deletedVersion.
		currentVersion = fetchCurrentVersion(concept, configHandle);
		// A concept with no current version in this configuration, or whose current version is its
		// first, is left for the later cases.
		if (currentVersion == null) {
			debug("case2_2: currentVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (currentVersion.getPreviousVersion() == null) {
			debug("case2_2: currentVersion %s -> prevVersion is null for concept %s and configuration %s",
					currentVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}

		// Update data
		// corrupted version's previous should point to deletedVersion's previous
		
		Version copy = (Version) corruptedVersion.getWorkingCopy();
		VersionHandle handle = corruptedVersion.getPreviousVersion();
		// Skips the deleted version in the chain: the plain version now points where the deleted
		// version pointed.
		copy.setPreviousVersion(deletedVersion.getPreviousVersion());
		saveVersion(copy);
		warn("RepairVersions.UpdatedPreviousVersion", "case2_2.1", corruptedVersion.getItemId(), handle,
				deletedVersion.getPreviousVersion().getItemId());

		copy = (Version) deletedVersion.getWorkingCopy();
		// the config id should be set to _deleteConfig_________A
		copy.setConfiguration(deleteConfig);
		saveVersion(copy);
		warn("RepairVersions.UpdatedConfiguration", "case2_2.1", deletedVersion.getItemId(), configHandle.getItemId(),
				deleteConfig.getItemId());
		return true;
	}
	
	/**
	 * Sorts by isDeleted alone, so here the deleted version may also be current. It must be
	 * current and point at the other version with an equal creation time. Instead of relinking,
	 * the older version is moved back one millisecond to break the tie. Example: both at
	 * 10:00:00.005; the previous version becomes 10:00:00.004.
	 */
	private boolean repairVersionTimestamps_case2_3(IItem[] items, IConfigurationHandle configHandle,
			String concept) throws TeamRepositoryException {
		// The deleted version is current and its previous is the other
		// version, both with the same creation time. The creation time of the
		// previous version is moved back by one millisecond.
		Version deletedVersion = null;
		Version corruptedVersion = null;
		for (IItem item : items) {
			Version version = (Version) item;
			if (version.isDeleted()) {
				deletedVersion = version;
				continue;
			} else {
				corruptedVersion = version;
				continue;
			}
		}

		// Validation of data
		if (deletedVersion == null) {
			debug("case2_3: deletedVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (deletedVersion.getPreviousVersion() == null) {
			debug("case2_3: deletedVersion %s -> prevVersion is null for concept %s and configuration %s",
					deletedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		// The checks before this point guarantee deletedVersion is non-null and has a previous;
		// this one requires it to be the current version, which separates this pattern from
		// case2_4 and case2_5.
		if (!deletedVersion.isCurrent()) {
			debug("case2_3: deletedVersion %s is not current version for concept %s and configuration %s",
					deletedVersion, concept, configHandle.getItemId());
			return false;
		}
		if (corruptedVersion == null) {
			debug("case2_3: expecting a version and is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (!(deletedVersion.getPreviousVersion().getItemId().equals(corruptedVersion.getItemId()))) {
			debug("case2_3: deletedVersion %s -> prevVersion %s != corruptedVersion %s for concept %s and configuration %s",
					deletedVersion, deletedVersion.getPreviousVersion().getItemId(), corruptedVersion, concept,
					configHandle.getItemId());
			return false;
		}
		if (!(deletedVersion.getCreationTime().equals(corruptedVersion.getCreationTime()))) {
			debug("case2_3: deletedVersion %s -> creationTime != prevVersion %s -> creationTime for concept %s and configuration %s",
					deletedVersion.getItemId(), corruptedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}

		// corruptedVersion is the previous of deletedVersion.
		
		// Update data
		Version oldVersion = (Version) corruptedVersion.getWorkingCopy();
		// new Timestamp(long) keeps only whole milliseconds, so any sub-millisecond part of the
		// old time is dropped when one is subtracted.
		Timestamp newTimestamp = new Timestamp(oldVersion.getCreationTime().getTime()-1);
		// updateVersion may throw instead of returning false, when a baseline lies in the moved
		// millisecond or another version already has the new time. The exception leaves this
		// method and repairVersionTimestamps and is caught per concept by the caller.
		updateVersion(oldVersion, newTimestamp); 
		// Logs directly through LOGGER with a literal format and no message key, unlike the
		// key-based warn helper.
		LOGGER.warn(String.format("case2_3 Updated creationTime for Version %s ", oldVersion.getItemId()));
		return true;
	}

	/**
	 * Sorts by isDeleted alone, as case2_3 does. It requires a non-current deleted version whose
	 * previous is the current version, that current version being the concept's first version (it
	 * has no previous), and an equal creation time. Only the deleted version is moved to the
	 * deleted configuration; no pointer is rewritten.
	 */
	private boolean repairVersionTimestamps_case2_4(IItem[] items, IConfigurationHandle configHandle,
			IConfigurationHandle deleteConfig, String concept) throws TeamRepositoryException {
		// A non-current deleted version points to the current first version
		// of the concept and both have the same creation time. The deleted
		// version is moved to the deleted configuration.
		Version deletedVersion = null;
		Version corruptedVersion = null;
		for (IItem item : items) {
			Version version = (Version) item;
			if (version.isDeleted()) {
				deletedVersion = version;
				continue;
			} else {
				corruptedVersion = version;
				continue;
			}
		}

		// Validation of data
		if (deletedVersion == null) {
			debug("case2_4: deletedVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (deletedVersion.getPreviousVersion() == null) {
			debug("case2_4: deletedVersion %s -> prevVersion is null for concept %s and configuration %s",
					deletedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (deletedVersion.isCurrent()) {
			debug("case2_4: deletedVersion %s is current version for concept %s and configuration %s", deletedVersion, concept,
					configHandle.getItemId());
			return false;
		}
		if (corruptedVersion == null) {
			debug("case2_4: expecting a version and is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (!corruptedVersion.isCurrent()) {
			debug("case2_4: expecting a version and is current for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		// A current version with a previous is not this pattern; such pairs are left to case2_5 or
		// stay unrepaired.
		if (corruptedVersion.getPreviousVersion() != null) {
			debug("case2_4: version %s exists but is not the first version for concept %s and configuration %s", corruptedVersion, concept,
					configHandle.getItemId());
			return false;
		}
		if (!(deletedVersion.getPreviousVersion().getItemId().equals(corruptedVersion.getItemId()))) {
			debug("case2_4: deletedVersion %s -> prevVersion %s != corruptedVersion %s for concept %s and configuration %s",
					deletedVersion, deletedVersion.getPreviousVersion().getItemId(), corruptedVersion, concept, configHandle.getItemId());
			return false;
		}
		if (!(deletedVersion.getCreationTime().equals(corruptedVersion.getCreationTime()))) {
			debug("case2_4: deletedVersion %s -> creationTime != prevVersion %s -> creationTime for concept %s and configuration %s",
					deletedVersion.getItemId(), corruptedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		
		Version copy = (Version) deletedVersion.getWorkingCopy();
		// Only the configuration field changes on the copy, so the version keeps its previous
		// pointer while leaving this configuration.
		copy.setConfiguration(deleteConfig);
		saveVersion(copy);
		LOGGER.warn(String.format("case2_4 Updated configuration for %s from %s to %s", deletedVersion.getItemId(),
				configHandle.getItemId(), deleteConfig.getItemId()));

		return true;
	}
	
	/**
	 * Requires a non-current deleted version with a previous and a non-current plain version at
	 * the same creation time; their links to each other are not checked. The version that follows
	 * the deleted one is found by query, relinked past it, and the deleted version is moved out.
	 * If no version points at the deleted one, the case returns false.
	 */
	private boolean repairVersionTimestamps_case2_5(IItem[] items, IConfigurationHandle configHandle,
			IConfigurationHandle deleteConfig, String concept) throws TeamRepositoryException {
		/*
		A non-current deleted version and a non-current version have the same
		creation time. The version whose previous is the deleted version is
		relinked to the deleted version's previous and the deleted version is
		moved to the deleted configuration.
		*/
		Version deletedVersion = null;
		Version corruptedVersion = null;
		for (IItem item : items) {
			Version version = (Version) item;
			if (version.isDeleted()) {
				deletedVersion = version;
				continue;
			} else {
				corruptedVersion = version;
				continue;
			}
		}

		// Validation of data
		if (deletedVersion == null) {
			debug("case2_5: deletedVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (deletedVersion.getPreviousVersion() == null) {
			debug("case2_5: deletedVersion %s -> prevVersion is null for concept %s and configuration %s",
					deletedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (deletedVersion.isCurrent()) {
			debug("case2_5: deletedVersion %s is not current version for concept %s and configuration %s", deletedVersion, concept,
					configHandle.getItemId());
			return false;
		}
		if (corruptedVersion == null) {
			debug("case2_5: expecting a version and is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (corruptedVersion.isCurrent()) {
			debug("case2_5: corruptedVersion %s is current version for concept %s and configuration %s", corruptedVersion, concept,
					configHandle.getItemId());
			return false;
		}
		if (!(deletedVersion.getCreationTime().equals(corruptedVersion.getCreationTime()))) {
			debug("case2_5: deletedVersion %s -> creationTime != prevVersion %s -> creationTime for concept %s and configuration %s",
					deletedVersion.getItemId(), corruptedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		
		// Queries by the deleted version's own concept; only the first match is used.
		Version nextVersionOfDeletedVersion = fetchVersionWithPrevVersion(deletedVersion.getConcept(), deletedVersion.getItemId(), configHandle);
		if (nextVersionOfDeletedVersion == null) {
			debug("case2_5: previous version of deleted version is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		
		// The successor is relinked before the deleted version is moved, the same order as in the
		// other cases.
		Version nextVersionOfDeletedVersionCopy = (Version) nextVersionOfDeletedVersion.getWorkingCopy();
		nextVersionOfDeletedVersionCopy.setPreviousVersion(deletedVersion.getPreviousVersion());
		saveVersion(nextVersionOfDeletedVersionCopy);
		LOGGER.warn(String.format("case2_5 Updated previousVersion of %s from %s to %s", nextVersionOfDeletedVersionCopy.getItemId(),
				deletedVersion.getItemId(), deletedVersion.getPreviousVersion().getItemId()));
		
		Version copy = (Version) deletedVersion.getWorkingCopy();
		copy.setConfiguration(deleteConfig);
		saveVersion(copy);
		LOGGER.warn(String.format("case2_5 Updated configuration for %s from %s to %s", deletedVersion.getItemId(),
				configHandle.getItemId(), deleteConfig.getItemId()));

		return true;
	}

	/**
	 * Sorts the three items into current, deleted non-current, and any other version as
	 * oldVersion; each of the three roles must be filled. It handles two shapes and returns false
	 * for any other, with nothing saved. Example of the second shape: C is current with previous
	 * D, D is deleted with previous O; C is relinked to O, D is moved out, and O is moved back one
	 * millisecond.
	 */
	private boolean repairVersionTimestamps_case3(IItem[] items, IConfigurationHandle configHandle,
			IConfigurationHandle deleteConfig, String concept) throws TeamRepositoryException {
		// 3 versions: a current version, a non-current deleted version and an
		// old version. The deleted version is moved to the deleted
		// configuration and the old version's creation time is moved back.
		boolean isVersionsModified = false;
		Version currentVersion = null;
		Version deletedVersion = null;
		Version oldVersion = null;
		for (IItem item : items) {
			Version version = (Version) item;
			if (version.isCurrent()) {
				currentVersion = version;
				continue;
			} else if (version.isDeleted() && !version.isCurrent()) {
				deletedVersion = version;
				continue;
			} else {
				oldVersion = version;
				continue;
			}
		}

		// Validation of the data
		if (currentVersion == null) {
			debug("case3: currentVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (deletedVersion == null) {
			debug("case3: deletedVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (oldVersion == null) {
			debug("case3: oldVersion is null for concept %s and configuration %s", concept, configHandle.getItemId());
			return false;
		}

		// none of the versions has a previous version
		if (currentVersion.getPreviousVersion() == null && deletedVersion.getPreviousVersion() == null
				&& oldVersion.getPreviousVersion() == null) {

			Version versionCopy = (Version) deletedVersion.getWorkingCopy();
			// the config id should be set to deleteConfig
			versionCopy.setConfiguration(deleteConfig);
			saveVersion(versionCopy);
			warn("RepairVersions.UpdatedConfiguration", "case3.1: ", deletedVersion.getItemId(), configHandle
					.getItemId(), deleteConfig.getItemId());

			// updateVersion takes its own working copy of this copy, runs its baseline and
			// collision checks, and can throw after the deleted version was already saved.
			versionCopy = (Version) oldVersion.getWorkingCopy();
			// Timestamp of the old version is decremented by a millisecond
			Timestamp newTimestamp = new Timestamp(oldVersion.getCreationTime().getTime() - 1);
			updateVersion(versionCopy, newTimestamp);
			warn("RepairVersions.UpdatedCreationTime", "case3.1", versionCopy.getItemId());
			isVersionsModified = true;
		} else if (currentVersion.getPreviousVersion() != null
				&& currentVersion.getPreviousVersion().getItemId().equals(deletedVersion.getItemId())) {

			Version copy = (Version) currentVersion.getWorkingCopy();
			// Read from the copy before it changes, so the log shows the replaced pointer.
			VersionHandle handle = copy.getPreviousVersion();
			// previous of currentVersion should be the deletedVersion's
			// previous
			copy.setPreviousVersion(deletedVersion.getPreviousVersion());
			saveVersion(copy);
			warn("RepairVersions.UpdatedPreviousVersion", "case3.2", currentVersion.getItemId(), handle.getItemId(),
					deletedVersion.getPreviousVersion().getItemId());

			copy = (Version) deletedVersion.getWorkingCopy();
			// the config id should be set to _deleteConfig_________A
			copy.setConfiguration(deleteConfig);
			saveVersion(copy);
			warn("RepairVersions.UpdatedConfiguration", deletedVersion.getItemId(), configHandle.getItemId(),
					deleteConfig.getItemId());

			copy = (Version) oldVersion.getWorkingCopy();
			// Timestamp of the old version is decremented by a millisecond
			Timestamp newTimestamp = new Timestamp(oldVersion.getCreationTime().getTime() - 1);
			updateVersion(copy, newTimestamp);
			warn("RepairVersions.UpdatedCreationTime", "case3.2", copy.getItemId());
			isVersionsModified = true;
		}
		return isVersionsModified;
	}

	/**
	 * No current version may be among the items; exactly one deleted non-current version with a
	 * previous, plus two plain versions. One plain version is the deleted one's previous
	 * (predecessor) and the other points at the deleted one (successor). Example: S → D → P; S is
	 * relinked to P, P is moved back one millisecond, and D is moved out, leaving S → P.
	 */
	private boolean repairVersionTimestamps_case3_1(IItem[] items, IConfigurationHandle configHandle,
			IConfigurationHandle deleteConfig, String concept) throws TeamRepositoryException {

		// No current version among the items. A non-current deleted version
		// sits between two other versions: its predecessor and its successor.
		// The successor is relinked to the predecessor, the predecessor's
		// creation time is moved back and the deleted version is moved to the
		// deleted configuration.
		Version currentVersion = null;
		Version deletedVersion = null;
		List<Version> duplicateVersions = new ArrayList<Version>();

		for (IItem item : items) {
			Version version = (Version) item;
			if (version.isCurrent()) {
				currentVersion = version;
				continue;
			} else if (version.isDeleted() && !version.isCurrent()) {
				deletedVersion = version;
				continue;
			} else {
				duplicateVersions.add(version);
				continue;
			}
		}

		// Validate data
		if (currentVersion != null) {
			debug("case3_1: currentVersion %s is not null for concept %s and configuration %s",
					currentVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (deletedVersion == null) {
			debug("case3_1: deletedVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (deletedVersion.getPreviousVersion() == null) {
			debug("case3_1: deletedVersion %s -> prevVersion is null for concept %s and configuration %s",
					deletedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}

		// With three items, one deleted, and no current version, two plain versions remain unless
		// two items are deleted; this check rejects the other splits.
		if (duplicateVersions.size() != 2) {
			debug("case3_1: duplicatedVersions size %d for concept %s and configuration %s",
					duplicateVersions.size(), concept, configHandle.getItemId());
			return false;
		}

		// Identify the predecessor and successor of the deleted version
		Version predecessor = null;
		Version successor = null;

		// The continue after a predecessor match keeps one version from filling both roles; a
		// plain version that matches neither role leaves its slot null.
		for (Version version : duplicateVersions) {
			if (deletedVersion.getPreviousVersion().getItemId().equals(version.getItemId())) {
				predecessor = version;
				continue;
			} else if (version.getPreviousVersion() != null && version.getPreviousVersion().getItemId().equals(deletedVersion.getItemId())) {
				successor = version;
				continue;
			}
		}

		if (predecessor == null) {
			debug("case3_1: predecessor is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (successor == null) {
			debug("case3_1: successor is null for concept %s and configuration %s", concept, configHandle.getItemId());
			return false;
		}

		// Update data
		Version copy = (Version) successor.getWorkingCopy();
		VersionHandle handle = successor.getPreviousVersion();
		// previous of successor should be set to predecessor
		copy.setPreviousVersion(predecessor);
		saveVersion(copy);
		warn("RepairVersions.UpdatedPreviousVersion", "case3_1.1", successor.getItemId(), handle.getItemId(),
				predecessor.getItemId());

		// Timestamp of predecessor is decremented by a millisecond
		Timestamp newTimestamp = new Timestamp(predecessor.getCreationTime().getTime() - 1);
		// updateVersion makes its own working copy of the fetched predecessor. If it throws, the
		// successor's relink was already saved in the same transaction.
		updateVersion(predecessor, newTimestamp);
		warn("RepairVersions.UpdatedCreationTime", "case3_1.1", copy.getItemId());

		copy = (Version) deletedVersion.getWorkingCopy();
		// the config id should be set to _deleteConfig_________A
		copy.setConfiguration(deleteConfig);
		saveVersion(copy);
		warn("RepairVersions.UpdatedConfiguration", "case3_1.1:", deletedVersion.getItemId(), configHandle.getItemId(),
				deleteConfig.getItemId());

		return true;
	}

	/**
	 * Current is tested first, so every entry in deletedVersions is non-current and the inner
	 * isCurrent check cannot fail. For four items to pass the size checks below, the split must be
	 * one current, one deleted, and two plain duplicates. The duplicate the deleted version points
	 * at is the one to drop; the other is kept as trueVersion. Three link shapes lead to writes;
	 * any other shape returns false with nothing saved.
	 */
	private boolean repairVersionTimestamps_case4(IItem[] items, IConfigurationHandle configHandle,
			IConfigurationHandle deleteConfig, String concept) throws TeamRepositoryException {
		// 4 versions: a current version, a deleted version with the same
		// creation time as the current one, and two duplicates with the same
		// creation time and storage. The deleted version's previous is one of
		// the duplicates; the other duplicate is the true version.

		// Identify versions and validate data
		Version currentVersion = null;
		Version deletedVersion = null;
		boolean isVersionsModified = false;
		List<Version> duplicatedVersions = new ArrayList<Version>();
		List<com.ibm.team.repository.common.UUID> deletedVersions = new ArrayList<com.ibm.team.repository.common.UUID>();
		Map<com.ibm.team.repository.common.UUID, Version> allVersions = new HashMap<com.ibm.team.repository.common.UUID, Version>();

		for (IItem item : items) {
			Version version = (Version) item;
			if (version.isCurrent()) {
				currentVersion = version;
			} else if (version.isDeleted()) {
				if (!version.isCurrent()) {
					deletedVersion = version;
				}
				deletedVersions.add(version.getItemId());
			} else {
				duplicatedVersions.add(version);
			}
			// Maps every item by id so the deleted version's previous can be found among the items
			// without another fetch.
			allVersions.put(item.getItemId(), version);
		}

		if (currentVersion == null) {
			debug("case4: currentVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (deletedVersion == null) {
			debug("case4: deletedVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (deletedVersion.getPreviousVersion() == null) {
			debug("case4: deletedVersion %s -> prevVersion is null for concept %s and configuration %s",
					deletedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (deletedVersions.isEmpty()) {
			debug("case4: deletedVersions size %d for concept %s and configuration %s", deletedVersions.size(),
					concept, configHandle.getItemId());
			return false;
		}
		// A current version and two duplicates leave room for at most one deleted version among
		// four items, so this bound and the emptiness check above overlap the later
		// duplicate-count check.
		if (deletedVersions.size() > 2) {
			debug("case4: deletedVersions size %d for concept %s and configuration %s", deletedVersions.size(),
					concept, configHandle.getItemId());
			return false;
		}
		if (!(deletedVersion.getCreationTime().equals(currentVersion.getCreationTime()))) {
			debug("case4: deletedVersion %s -> creationtime != currentVersion %s -> creationTime for concept %s and configuration %s",
					deletedVersion.getItemId(), currentVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (duplicatedVersions.size() != 2) {
			debug("case4: duplicatedVersions size %d for concept %s and configuration %s", duplicatedVersions.size(),
					concept, configHandle.getItemId());
			return false;
		}
		// Index 1 is reached only when exactly two duplicates exist; other counts are rejected above.
		if (!(duplicatedVersions.get(0).getCreationTime().equals(duplicatedVersions.get(1).getCreationTime()))) {
			debug("case4: duplicatedVersion1 %s -> creationTime != duplicateVersion2 %s -> creationTime for concept %s and configuration %s",
					duplicatedVersions.get(0).getItemId(), duplicatedVersions.get(1).getItemId(), concept,
					configHandle.getItemId());
			return false;
		}
		// The two duplicates must share storage as well as creation time, so they refer to the
		// same stored content.
		if (!(duplicatedVersions.get(0).getStorage().equals(duplicatedVersions.get(1).getStorage()))) {
			debug("case4: duplicatedVersion1 %s -> storage %s != duplicateVersion2 %s -> storage %s for concept %s and configuration %s",
					duplicatedVersions.get(0).getItemId(), duplicatedVersions.get(0).getStorage(),
					duplicatedVersions.get(1).getItemId(), duplicatedVersions.get(1).getStorage(), concept,
					configHandle.getItemId());
			return false;
		}

		// Null when the deleted version points outside the colliding items; the checks after the
		// loop reject that case.
		Version duplicateVersion = allVersions.get(deletedVersion.getPreviousVersion().getItemId());
		Version trueVersion = null;
		
		// trueVersion is the other version that is not the duplicate version.
		for (Version version : duplicatedVersions) {
			// The null guard leaves trueVersion null when the lookup failed, so both are rejected
			// together below.
			if (duplicateVersion != null && !version.getItemId().equals(duplicateVersion.getItemId())) {
				trueVersion = version;
				break;
			}
		}

		// Validate data
		if (duplicateVersion == null) {
			debug("case4: duplicate version is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (duplicateVersion.isCurrent()) {
			debug("case4: duplicate version %s is current for concept %s and configuration %s", duplicateVersion.getItemId(),
					concept, configHandle.getItemId());
			return false;
		}
		if (trueVersion == null) {
			debug("case4: trueVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (trueVersion.isCurrent()) {
			debug("case4: trueVersion %s is current for concept %s and configuration %s", trueVersion.getItemId(),
					concept, configHandle.getItemId());
			return false;
		}

		VersionHandle prevVersion = trueVersion.getPreviousVersion();
		// First shape: trueVersion points at the deleted version. It is relinked to whatever the
		// dropped duplicate pointed at, and then both the duplicate and the deleted version are
		// moved out. Example: T → D → X and X → Y; T is relinked to Y, X and D are moved out,
		// leaving T → Y.
		if (prevVersion != null) {
			// trueVersion points to the deleted version
			if (prevVersion.getItemId().equals(deletedVersion.getItemId())) {
				// update trueVersion's previous to duplicateVersion's previous
				Version copy = (Version) trueVersion.getWorkingCopy();
				copy.setPreviousVersion(duplicateVersion.getPreviousVersion());
				saveVersion(copy);
				// The log reads from the unchanged trueVersion item, so it shows the old pointer
				// (the deleted version) next to the new one.
				warn("RepairVersions.UpdatedPreviousVersion", "case4.1:", trueVersion.getItemId(), trueVersion
						.getPreviousVersion(), duplicateVersion.getPreviousVersion());

				// update duplicateVersion's configId to _deleteConfig_________A
				copy = (Version) duplicateVersion.getWorkingCopy();
				copy.setConfiguration(deleteConfig);
				saveVersion(copy);
				warn("RepairVersions.UpdatedConfiguration", "case4.1:", duplicateVersion.getItemId(),
						configHandle.getItemId(), deleteConfig.getItemId());

				// update deletedVersion's configId to _deleteConfig_________A
				copy = (Version) deletedVersion.getWorkingCopy();
				copy.setConfiguration(deleteConfig);
				saveVersion(copy);
				warn("RepairVersions.UpdatedConfiguration", "Case4.1:", deletedVersion.getItemId(),
						configHandle.getItemId(), deleteConfig.getItemId());
				isVersionsModified = true;

			} else if ((duplicateVersion.getPreviousVersion() != null)
					&& prevVersion.getItemId().equals(duplicateVersion.getPreviousVersion().getItemId())) {
				// Set configid of duplicateVersion to _deleteConfig_________A
				Version copy = (Version) duplicateVersion.getWorkingCopy();
				copy.setConfiguration(deleteConfig);
				saveVersion(copy);
				warn("RepairVersions.UpdatedConfiguration", "case4.2.1:", duplicateVersion.getItemId(), configHandle
						.getItemId(), deleteConfig.getItemId());

				// Set configid of deletedVersion to _deleteConfig_________A
				copy = (Version) deletedVersion.getWorkingCopy();
				copy.setConfiguration(deleteConfig);
				saveVersion(copy);
				warn("RepairVersions.UpdatedConfiguration", "case4.2.1:", deletedVersion.getItemId(), configHandle
						.getItemId(), deleteConfig.getItemId());
				isVersionsModified = true;
			}
		} else {
			// Neither trueVersion nor duplicateVersion has a previous version
			if (duplicateVersion.getPreviousVersion() == null) {
				// Set configid of duplicateVersion to _deleteConfig_________A
				Version copy = (Version) duplicateVersion.getWorkingCopy();
				copy.setConfiguration(deleteConfig);
				saveVersion(copy);
				warn("RepairVersions.UpdatedConfiguration", "case4.2.2:", duplicateVersion.getItemId(), configHandle
						.getItemId(), deleteConfig.getItemId());

				// Set configid of deletedVersion to _deleteConfig_________A
				copy = (Version) deletedVersion.getWorkingCopy();
				copy.setConfiguration(deleteConfig);
				saveVersion(copy);
				warn("RepairVersions.UpdatedConfiguration", "case4.2.2", deletedVersion.getItemId(), configHandle
						.getItemId(), deleteConfig.getItemId());
				isVersionsModified = true;
			}
		}
		return isVersionsModified;
	}

	/**
	 * Same sorting as case4, but no current version may be among the items; it is fetched by query
	 * and must exist and have a previous. The plain version sharing the deleted version's creation
	 * time is taken out of the duplicates; with four items the two remaining duplicates then need
	 * one deleted version in total. The same three link shapes as in case4 decide the writes.
	 */
	private boolean repairVersionTimestamps_case4_1(IItem[] items, IConfigurationHandle configHandle,
			IConfigurationHandle deleteConfig, String concept) throws TeamRepositoryException {
		// Like case4, but the current version is not among the items and is
		// fetched separately. One non-deleted version shares the deleted
		// version's creation time; the two remaining versions are duplicates.
		// Identify versions and validate data
		Version currentVersion = null;
		Version deletedVersion = null;
		boolean isVersionsModified = false;
		List<Version> duplicatedVersions = new ArrayList<Version>();
		List<com.ibm.team.repository.common.UUID> deletedVersions = new ArrayList<com.ibm.team.repository.common.UUID>();
		Map<com.ibm.team.repository.common.UUID, Version> allVersions = new HashMap<com.ibm.team.repository.common.UUID, Version>();

		for (IItem item : items) {
			Version version = (Version) item;
			if (version.isCurrent()) {
				currentVersion = version;
			} else if (version.isDeleted()) {
				if (!version.isCurrent()) {
					deletedVersion = version;
				}
				deletedVersions.add(version.getItemId());
			} else {
				duplicatedVersions.add(version);
			}
			allVersions.put(item.getItemId(), version);
		}

		// Checked first because the timestamp search below dereferences deletedVersion.
		if (deletedVersion == null) {
			debug("case4_1: deletedVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}

		Version versionWithDeletedTimestamp = null;
		// Picks the first plain version at the deleted version's creation time; the break ignores
		// any later one.
		for (Version version : duplicatedVersions) {
			if (version.getCreationTime().equals(deletedVersion.getCreationTime())) {
				versionWithDeletedTimestamp = version;
				break;
			}
		}
		// Remove the version with deleted timestamp from list
		duplicatedVersions.remove(versionWithDeletedTimestamp);

		if (currentVersion != null) {
			debug("case4_1: currentVersion %s is not null for concept %s and configuration %s",
					currentVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (deletedVersion.getPreviousVersion() == null) {
			debug("case4_1: deletedVersion %s -> prevVersion is null for concept %s and configuration %s",
					deletedVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (deletedVersions.isEmpty()) {
			debug("case4_1: deletedVersions size %d for concept %s and configuration %s", deletedVersions.size(),
					concept, configHandle.getItemId());
			return false;
		}
		if (deletedVersions.size() > 2) {
			debug("case4_1: deletedVersions size %d for concept %s and configuration %s", deletedVersions.size(),
					concept, configHandle.getItemId());
			return false;
		}
		if (versionWithDeletedTimestamp == null) {
			debug("case4_1: versionWithDeletedTimestamp is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (!(deletedVersion.getCreationTime().equals(versionWithDeletedTimestamp.getCreationTime()))) {
			debug("case4_1: deletedVersion %s -> creationtime != versionWithDeletedTimestamp %s -> creationTime for concept %s and configuration %s",
					deletedVersion.getItemId(), versionWithDeletedTimestamp.getItemId(), concept,
					configHandle.getItemId());
			return false;
		}

		if (duplicatedVersions.size() != 2) {
			debug("case4_1: duplicatedVersions size %d for concept %s and configuration %s", duplicatedVersions.size(),
					concept, configHandle.getItemId());
			return false;
		}
		if (!(duplicatedVersions.get(0).getCreationTime().equals(duplicatedVersions.get(1).getCreationTime()))) {
			debug("case4_1: duplicatedVersion1 %s -> creationTime != duplicateVersion2 %s -> creationTime for concept %s and configuration %s",
					duplicatedVersions.get(0).getItemId(), duplicatedVersions.get(1).getItemId(), concept,
					configHandle.getItemId());
			return false;
		}
		if (!(duplicatedVersions.get(0).getStorage().equals(duplicatedVersions.get(1).getStorage()))) {
			debug("case4_1: duplicatedVersion1 %s -> storage %s != duplicateVersion2 %s -> storage %s for concept %s and configuration %s",
					duplicatedVersions.get(0).getItemId(), duplicatedVersions.get(0).getStorage(),
					duplicatedVersions.get(1).getItemId(), duplicatedVersions.get(1).getStorage(), concept,
					configHandle.getItemId());
			return false;
		}
		// The current version comes from a query, so it can lie outside the four colliding items;
		// the map lookup below still only searches the items.
		currentVersion = fetchCurrentVersion(concept, configHandle);
		Version duplicateVersion = allVersions.get(deletedVersion.getPreviousVersion().getItemId());
		Version trueVersion = null;
		// trueVersion is the other version that is not the duplicate version.
		for (Version version : duplicatedVersions) {
			if (duplicateVersion != null && !version.getItemId().equals(duplicateVersion.getItemId())) {
				trueVersion = version;
				break;
			}
		}

		// Validate data
		if (currentVersion == null) {
			debug("case4_1: currentVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (!currentVersion.isCurrent()) {
			debug("case4_1: currentVersion %s is not current for concept %s and configuration %s",
					currentVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (currentVersion.getPreviousVersion() == null) {
			debug("case4_1: currentVersion %s -> previousVersion is null for concept %s and configuration %s",
					currentVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (duplicateVersion == null) {
			debug("case4_1: duplicate version is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (duplicateVersion.isCurrent()) {
			debug("case4_1: duplicate version %s is current for concept %s and configuration %s",
					duplicateVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}
		if (!(deletedVersion.getPreviousVersion().getItemId().equals(duplicateVersion.getItemId()))) {
			debug("case4_1: deletedVersion (%s) -> prevVersion (%s) != duplicateVersion (%s) for concept %s and configuration %s",
					deletedVersion.getItemId(), deletedVersion.getPreviousVersion().getItemId(),
					duplicateVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}

		if (trueVersion == null) {
			debug("case4_1: trueVersion is null for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}
		if (trueVersion.isCurrent()) {
			debug("case4_1: trueVersion %s is current for concept %s and configuration %s", trueVersion.getItemId(),
					concept, configHandle.getItemId());
			return false;
		}
		// The version sharing the deleted timestamp must have a previous, but none of the writes
		// below change it.
		if (versionWithDeletedTimestamp.getPreviousVersion() == null) {
			debug("case4_1: versionWithDeletedTimestamp %s-> prevVersion is null for concept %s and configuration %s",
					versionWithDeletedTimestamp.getItemId(), concept, configHandle.getItemId());
			return false;
		}

		VersionHandle prevVersion = trueVersion.getPreviousVersion();
		// Same three link shapes as in case4: T → D is relinked past the dropped duplicate, a
		// shared previous needs no relink, and two first versions need none either. In each shape
		// the dropped duplicate and the deleted version are moved out.
		if (prevVersion != null) {
			// this means trueVersion points to deletedVersion
			if (prevVersion.getItemId().equals(deletedVersion.getItemId())) {
				// update trueVersion's previous to duplicateVersion's previous
				Version copy = (Version) trueVersion.getWorkingCopy();
				copy.setPreviousVersion(duplicateVersion.getPreviousVersion());
				saveVersion(copy);
				warn("RepairVersions.UpdatedPreviousVersion", "case4_1.1:", trueVersion.getItemId(), trueVersion
						.getPreviousVersion(), duplicateVersion.getPreviousVersion());

				// update duplicateVersion's ConfigId to _deleteConfig_________A
				copy = (Version) duplicateVersion.getWorkingCopy();
				copy.setConfiguration(deleteConfig);
				saveVersion(copy);
				warn("RepairVersions.UpdatedConfiguration", "case4_1.1:", duplicateVersion.getItemId(), configHandle,
						deleteConfig.getItemId());

				// update deletedVersion's configId to _deleteConfig_________A
				copy = (Version) deletedVersion.getWorkingCopy();
				copy.setConfiguration(deleteConfig);
				saveVersion(copy);
				warn("RepairVersions.UpdatedConfiguration", "case4_1.1:", deletedVersion.getItemId(), configHandle,
						deleteConfig.getItemId());
				isVersionsModified = true;

			} else if ((duplicateVersion.getPreviousVersion() != null)
					&& prevVersion.getItemId().equals(duplicateVersion.getPreviousVersion().getItemId())) {
				// Set configid of duplicateVersion to _deleteConfig_________A
				Version copy = (Version) duplicateVersion.getWorkingCopy();
				copy.setConfiguration(deleteConfig);
				saveVersion(copy);
				warn("RepairVersions.UpdatedConfiguration", "case4_1.2.1:", duplicateVersion.getItemId(), configHandle,
						deleteConfig.getItemId());

				// Set configid of deletedVersion to _deleteConfig_________A
				copy = (Version) deletedVersion.getWorkingCopy();
				copy.setConfiguration(deleteConfig);
				saveVersion(copy);
				warn("RepairVersions.UpdatedConfiguration", "case4_1.2.1:", deletedVersion.getItemId(), configHandle,
						deleteConfig.getItemId());
				isVersionsModified = true;
			}
		} else {
			// Neither trueVersion nor duplicateVersion has a previous version
			if (duplicateVersion.getPreviousVersion() == null) {
				// Set configid of duplicateVersion to _deleteConfig_________A
				Version copy = (Version) duplicateVersion.getWorkingCopy();
				copy.setConfiguration(deleteConfig);
				saveVersion(copy);
				warn("RepairVersions.UpdatedConfiguration", "case4_1.2.2:", duplicateVersion.getItemId(),
						configHandle, deleteConfig.getItemId());

				// Set configid of deletedVersion to _deleteConfig_________A
				copy = (Version) deletedVersion.getWorkingCopy();
				copy.setConfiguration(deleteConfig);
				saveVersion(copy);
				warn("RepairVersions.UpdatedConfiguration", "case4_1.2.2:", deletedVersion.getItemId(),
						configHandle, deleteConfig.getItemId());
				isVersionsModified = true;
			}
		}
		return isVersionsModified;
	}

	/**
	 * Follows previous pointers from the current version through three steps, and each version
	 * reached must be among the items: C → P → DC → DP. DC must equal C and DP must equal P in
	 * creation time, version and storage. Example: C → P → DC → DP → X; DC is moved out, P is
	 * relinked to X, and DP is moved out, leaving C → P → X.
	 */
	private boolean repairVersionTimestamps_case4_2(IItem[] items, IConfigurationHandle configHandle,
			IConfigurationHandle deleteConfig, String concept) throws TeamRepositoryException {
		// The previous chain of the current version runs through all items:
		// currentVersion -> previousVersion -> duplicateOfCurrentVersion ->
		// duplicateOfPreviousVersion. The duplicates are moved to the deleted
		// configuration and previousVersion is relinked past them.
		// Identify versions and validate data
		Version currentVersion = null;
		Version previousVersion = null;
		Version duplicateOfCurrentVersion = null;
		Version duplicateOfPreviousVersion = null;
		Map<com.ibm.team.repository.common.UUID, Version> allVersions = new HashMap<com.ibm.team.repository.common.UUID, Version>();

		// Only the current role is read from the flags; the other three roles come from pointer
		// walking, so their deleted and current flags are not checked.
		for (IItem item : items) {
			Version version = (Version) item;
			if (version.isCurrent()) {
				currentVersion = version;
			}
			allVersions.put(item.getItemId(), version);
		}

		if (currentVersion == null) {
			debug("case4_2: currentVersion is not a duplicate for concept %s and configuration %s", concept,
					configHandle.getItemId());
			return false;
		}

		// Each step looks the pointer up in the item map, so a chain leaving the colliding set at
		// any step stops the case before any write.
		VersionHandle previousVersionHandle = currentVersion.getPreviousVersion();
		if (previousVersionHandle != null) {
			previousVersion = allVersions.get(previousVersionHandle.getItemId());

			if (previousVersion == null) {
				debug("case4_2: previousVersion %s is not a duplicate for concept %s and configuration %s",
						previousVersionHandle.getItemId(), concept, configHandle.getItemId());
				return false;
			}

			previousVersionHandle = previousVersion.getPreviousVersion();

			if (previousVersionHandle != null) {

				duplicateOfCurrentVersion = allVersions.get(previousVersionHandle.getItemId());

				if (duplicateOfCurrentVersion == null) {
					debug("case4_2: No duplicate of current Version. The previous of previous version %s is not a duplicate for concept %s and configuration %s",
							previousVersionHandle.getItemId(), concept, configHandle.getItemId());
					return false;
				}
				previousVersionHandle = duplicateOfCurrentVersion.getPreviousVersion();
				if (previousVersionHandle != null) {
					duplicateOfPreviousVersion = allVersions.get(previousVersionHandle.getItemId());
					if (duplicateOfPreviousVersion == null) {
						debug("case4_2: Previous version of duplicate current version %s is not a duplicate for concept %s and configuration %s",
								duplicateOfCurrentVersion.getItemId(), concept, configHandle.getItemId());
						return false;
					}
				} else {
					debug("case4_2: duplicate current version %s -> previous is null for concept %s and configuration %s",
							previousVersion.getItemId(), concept, configHandle.getItemId());
					return false;
				}
			} else {
				debug("case4_2: previousVersion %s -> previous is null for concept %s and configuration %s",
						previousVersion.getItemId(), concept, configHandle.getItemId());
				return false;
			}
		} else {
			debug("case4_2: currentVersion %s -> prevVersion is null for concept %s and configuration %s",
					currentVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}

		// Validate data
		if (!((currentVersion.getCreationTime().equals(duplicateOfCurrentVersion.getCreationTime())) && currentVersion
				.getVersion().equals(duplicateOfCurrentVersion.getVersion()) && currentVersion.getStorage().equals(
				duplicateOfCurrentVersion.getStorage()))) {
			debug("case4_2: currentVersion %s != duplicateOfCurrentVersion %s  for concept %s and configuration %s",
					currentVersion.getItemId(), duplicateOfCurrentVersion.getItemId(), concept, configHandle.getItemId());
			return false;
		}

		if (!((previousVersion.getCreationTime().equals(duplicateOfPreviousVersion.getCreationTime()))
				&& previousVersion.getVersion().equals(duplicateOfPreviousVersion.getVersion()) && previousVersion
				.getStorage().equals(duplicateOfPreviousVersion.getStorage()))) {
			debug("case4_2: previousVersion %s != duplicateOfPreviousVersion %s for concept %s and configuration %s",
					previousVersion.getItemId(), duplicateOfPreviousVersion.getItemId(), concept,
					configHandle.getItemId());
			return false;
		}

		// Set configId to deleteConfig of duplicateOfcurrentVersion
		Version copy = (Version) duplicateOfCurrentVersion.getWorkingCopy();
		copy.setConfiguration(deleteConfig);
		saveVersion(copy);
		LOGGER.warn(String.format("case4_2.1 Updated configuration for %s from %s to %s",
				duplicateOfCurrentVersion.getItemId(), configHandle.getItemId(), deleteConfig.getItemId()));

		// Set previous of previousVersion to previous of duplicateOfPreviousVersion 
		copy = (Version) previousVersion.getWorkingCopy();
		copy.setPreviousVersion(duplicateOfPreviousVersion.getPreviousVersion());
		saveVersion(copy);
		// previousVersion is the fetched item, not the saved copy, so the log shows the pointer
		// before the change.
		LOGGER.warn(String.format("case4_2.2 Updated previousVersion for %s from %s to %s", previousVersion.getItemId(),
				previousVersion.getPreviousVersion(), duplicateOfPreviousVersion.getPreviousVersion()));

		// set configId of duplicateOfPreviousVersion to deleteConfig 
		copy = (Version) duplicateOfPreviousVersion.getWorkingCopy();
		copy.setConfiguration(deleteConfig);
		saveVersion(copy);
		LOGGER.warn(String.format("case4_2.3 Updated configuration for %s from %s to %s",
				duplicateOfCurrentVersion.getItemId(), configHandle.getItemId(), deleteConfig.getItemId()));

		return true;
	}

	/**
	 * Moves a version's creation time to newCreationTime after two checks, each of which throws
	 * TeamRepositoryException instead of returning false. The result is always true when the
	 * method returns. The save goes through saveVersion on a working copy of the given version.
	 */
	private boolean updateVersion(Version version, Timestamp newCreationTime) throws TeamRepositoryException {
		// validate that no baseline exists between the timestamps
		IConfigurationHandle handle = version.getConfiguration();
		Timestamp creationTime = version.getCreationTime();

		// The window arguments are passed as (new, old) because the query filters creationTime >
		// first and <= second; e.g. new 10:00:00.004 and old 10:00:00.005 cover the moved
		// millisecond, so the order of these arguments decides what this check can find.
		IItemQueryResult queryResult = getServerQueryService().queryItems(
				getItemQueryToCheckIfBaslineExistsBetweenTimestamps(), new Object[] { handle, newCreationTime,
						creationTime });
		if (queryResult.hasNext()) {
			throw new TeamRepositoryException(String.format(
					"Failed to update. A baseline exists between the timestamps for the version: %s, concept: %s, configuration: %s", version
							.getItemId(), version.getConcept(), handle.getItemId()));
		}

		// validate that no other version exists with the new timestamp
		queryResult = getServerQueryService().queryItems(getItemQueryTocheckIfVersionExistsWithTimestamp(),
				new Object[] { handle, version.getConcept(), newCreationTime });
		if (queryResult.hasNext()) {
			throw new TeamRepositoryException(String.format(
					"Failed to update. Another version: %s found with new timestamp", version.getItemId()));
		}

		Version copy = (Version) version.getWorkingCopy();
		copy.setCreationTime(newCreationTime);
		saveVersion(copy);
		return true;
	}

	/**
	 * Finds configurations whose parent is the given handle, whose type equals 1 or 5, and whose
	 * creation time is greater than the first date argument and at most the second. distinct keeps
	 * each configuration once.
	 */
	private IItemQuery getItemQueryToCheckIfBaslineExistsBetweenTimestamps() {
		BaseConfigurationQueryModel.ConfigurationQueryModel ROOT = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(ROOT);
		query.distinct();
		IPredicate predicate = ROOT.parent()._eq(query.newItemHandleArg())._and(
				ROOT.type()._eq(1)._or(ROOT.type()._eq(5))).
				_and(ROOT.creationTime()._gt(query.newDateTimeArg())._and(
				ROOT.creationTime()._ltOrEq(query.newDateTimeArg())));
		query.filter(predicate);
		return query;
	}

	/**
	 * Matches versions by configuration handle, concept string and exact creation time;
	 * updateVersion only tests whether any such version exists.
	 */
	private IItemQuery getItemQueryTocheckIfVersionExistsWithTimestamp() {
		BaseVersionQueryModel.VersionQueryModel ROOT = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(ROOT);
		query.distinct();

		IPredicate predicate = ROOT.configuration()._eq(query.newItemHandleArg())._and(
				ROOT.concept()._eq(query.newStringArg()))._and(ROOT.creationTime()._eq(query.newDateTimeArg()));

		query.filter(predicate);
		return query;
	}

	/**
	 * Every write in the repair cases goes through here. setCurrentUuid is called on the working
	 * copy before the save. An integrity-constraint violation reported through
	 * InternalRepositoryException is rethrown as StaleDataException with the SQL cause; any other
	 * InternalRepositoryException is rethrown unchanged.
	 */
	private Version saveVersion(Version version) throws TeamRepositoryException {
		version.setCurrentUuid();
		try {
			return getRepositoryItemService().saveItem(version);
		} catch (InternalRepositoryException exception) {
			Throwable cause = exception.getCause();
			if (isSQLIntegrityConstraintViolationException(cause)) {
				throw new StaleDataException(cause);
			}
			throw exception;
		}
	}

	/**
	 * Only the direct cause is examined; an SQLException nested deeper is not recognized. The
	 * database provider decides which SQL errors count as constraint violations.
	 */
	private boolean isSQLIntegrityConstraintViolationException(Throwable exception) {
		if (exception instanceof SQLException) {
			IDbProvider dbProvider = cmps.getDbProvider();
			return dbProvider.isIntegrityConstraintViolationException((SQLException) exception);
		} else {
			return false;
		}
	}

	@SneakyThrows
	private Version fetchCurrentVersion(final String concept, final IConfigurationHandle configHandle)
			throws TeamRepositoryException {
		Version currentVersion = null;

		BaseVersionQueryModel.VersionQueryModel ROOT = BaseVersionQueryModel.VersionQueryModel.ROOT;

		IItemQuery query = IItemQuery.FACTORY.newInstance(ROOT);

		IPredicate filter = ROOT.configuration().itemId()._eq(query.newUUIDArg())._and(
				ROOT.concept()._eq(query.newStringArg()))._and(ROOT.currentUuid()._eq(query.newUUIDArg()));
		query.filter(filter);

		final Object[] params = new Object[] { configHandle.getItemId(), concept, VersionImpl.CURRENT_UUID_MARKER };

		try (IItemQueryResult queryResult = getServerQueryService().queryItems(query, params)) {
			while (queryResult.hasNext()) {
				final IItemHandle handle = queryResult.nextHandle();

				currentVersion = (Version) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
			}
		}
		return currentVersion;
	}

	/**
	 * Queries the configuration and concept for versions whose previous has the given id, and
	 * fetches only the first match. It returns null when nothing points at that version.
	 */
	@SneakyThrows
	private Version fetchVersionWithPrevVersion(final String concept, final com.ibm.team.repository.common.UUID prevVersionId,
			final IConfigurationHandle configHandle) throws TeamRepositoryException {
		Version version = null;

		BaseVersionQueryModel.VersionQueryModel ROOT = BaseVersionQueryModel.VersionQueryModel.ROOT;

		IItemQuery query = IItemQuery.FACTORY.newInstance(ROOT);

		IPredicate filter = ROOT.configuration().itemId()._eq(query.newUUIDArg())._and(
				ROOT.concept()._eq(query.newStringArg()))._and(ROOT.previousVersion().itemId()._eq(query.newUUIDArg()));
		query.filter(filter);

		final Object[] params = new Object[] { configHandle.getItemId(), concept, prevVersionId };

		try (IItemQueryResult queryResult = getServerQueryService().queryItems(query, params)) {
			if (queryResult.hasNext()) {
				final IItemHandle handle = queryResult.nextHandle();

				version = (Version) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
			}
		}
		return version;
	}

	/**
	 * Scans non-archived configurations whose type matches one of four enum values, passed as 0,
	 * 1, 4 and 5 and ordered by creation time. It checks each configuration in parallel and
	 * returns the union of version ids the versioning table flags as wrongly unreferenced. A
	 * monitor that is already cancelled ends the call with CancellationException before any query
	 * runs.
	 */
	public Set<com.ibm.team.repository.common.UUID> checkForIncorrectlyUnreferencedVersions(final IProgressMonitor monitor)
			throws TeamRepositoryException {
		if (monitor.isCanceled()) {
			throw new CancellationException();
		}

		BaseConfigurationQueryModel.ConfigurationQueryModel ROOT = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(ROOT);
		query.distinct();

		query.orderByAsc(ROOT.creationTime());

		IPredicate predicate = ROOT.type()._eq(query.newEnumArg())._or(
				ROOT.type()._eq(query.newEnumArg()))._or(ROOT.type()._eq(query.newEnumArg()))._or(
				ROOT.type()._eq(query.newEnumArg()));

		query.filter(ROOT.archived()._isFalse()._and(predicate));

		// populateItems also checks the monitor, so cancellation can stop the scan while
		// configurations are still being loaded.
		List<Configuration> configurations = populateItems(query, new Object[] { 0, 1, 4, 5 }, monitor);

		if (configurations.isEmpty()) {
			info("RepairVersions.NoConfigurationsFound");
			return Collections.emptySet();
		}

		info("RepairVersions.ConfigurationProcessing", configurations.size());
		// Reads the thread count from the system property on each call; a zero or negative value
		// makes Executors.newFixedThreadPool throw IllegalArgumentException.
		int noOfThreads = Integer.getInteger(REPAIR_UNREFERENCED_VERSIONS_THREAD_COUNT,
				DEFAULT_VERIFY_UNREFERENCED_VERSIONS_THREAD_COUNT);
		debug("Number of threads for checking incorrectly unreferenced versions = %d", noOfThreads);
		Set<com.ibm.team.repository.common.UUID> incorrectlyUnreferencedVersions = checkIncorrectUnreferencedVersionsInternal(
				configurations, noOfThreads, monitor);

		info("RepairVersions.TotalIncorrectUnreferenceVersions", incorrectlyUnreferencedVersions.size());
		return incorrectlyUnreferencedVersions;
	}

	/**
	 * Always runs the full check first, with a monitor that is never cancelled. In analyze mode it
	 * returns the flagged ids as strings. Otherwise each version is re-fetched and updated in its
	 * own writing transaction. Example: 3 flagged versions, one since cleared and one deleted; two
	 * are saved with the flag off, but only the non-deleted one's storage is returned and logged.
	 */
	public String[] repairIncorrectlyUnreferencedVersions(final boolean analyzeOnly)
			throws TeamRepositoryException {
		Set<com.ibm.team.repository.common.UUID> incorrectlyUnreferencedVersions = this.checkForIncorrectlyUnreferencedVersions(new NullProgressMonitor());
		if (incorrectlyUnreferencedVersions.isEmpty()) {
			info("RepairVersions.NoIncorrectUnreferenceVersionsFound");
			return new String[0];
		}

		if (analyzeOnly) {
			String[] itemIds = new String[incorrectlyUnreferencedVersions.size()];
			int i = 0;
			for (com.ibm.team.repository.common.UUID itemId : incorrectlyUnreferencedVersions) {
				itemIds[i++] = itemId.getUuidValue();
			}
			return itemIds;
		}

		List<String> storageURLs = new ArrayList<String>();
		for (final com.ibm.team.repository.common.UUID itemId : incorrectlyUnreferencedVersions) {
			IRepositoryRunnable<String> txBlock = new IRepositoryRunnable<String>() {
				public String run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					// Rebuilds a handle with a null state id, so the fetch returns the version's
					// latest state instead of the state seen during the check.
					IItemHandle versionHandle = VERSION_ITEM_TYPE.createItemHandle(itemId, null);
					Version version = (Version) getRepositoryItemService().fetchItem(versionHandle,
							RepositoryItemService.COMPLETE);
					// The flag is tested again inside the transaction, so a version cleared since
					// the check is skipped and adds nothing to the result.
					if (version.isUnreferenced()) {
						debug(
								"Processing Version itemId --> %s, stateId --> %s, configId --> %s, storageUri --> %s",
								itemId, version.getStateId(), version.getConfiguration().getItemId(),
								version.getStorage());

						Version oldVersion = (Version) version.getWorkingCopy();
						oldVersion.setUnreferenced(false);
						// Saved through saveItemInTxn, not saveVersion, so this write neither
						// calls setCurrentUuid nor turns constraint violations into
						// StaleDataException.
						getRepositoryItemService().saveItemInTxn(oldVersion);

						// Deleted versions are still saved with the flag cleared, but return null,
						// so they are left out of the returned storage list and the per-version
						// info message.
						return version.isDeleted() ? null : version.getStorage();
					}
					return null;
				}
			};

			String storageURL = getInternalTransactionService().runInTransaction(false, txBlock);
			if (storageURL != null) {
				storageURLs.add(storageURL);
				info("RepairVersions.IncorrectUnreferenceVersionUpdated", itemId.getUuidValue());
			}
		}

		// The total counts only returned storage URLs, not every version whose flag was cleared.
		debug("Total %d Unreferenced Version(s) updated.", Integer.valueOf(storageURLs.size()));
		return storageURLs.toArray(new String[storageURLs.size()]);
	}

	/**
	 * Loads the configurations for the query in pages of 2048 handles (256 × 8), fetching each
	 * page with one fetchItems call. The monitor is checked before each page and before each item,
	 * so cancellation can stop the load mid-page. No results gives an immutable empty list;
	 * otherwise a new ArrayList without null entries is returned.
	 */
	@SneakyThrows
	private List<Configuration> populateItems(IItemQuery query, Object[] params, IProgressMonitor monitor)
			throws TeamRepositoryException {
		List<Configuration> items = null;
		try (IItemQueryResult queryResult = getServerQueryService().queryItems(query, params);) {
			if (!queryResult.hasNext()) {
				return Collections.emptyList();
			}
			items = new ArrayList<Configuration>();

			while (queryResult.hasNext()) {
				if (monitor.isCanceled()) {
					throw new CancellationException();
				}
				IItemHandle[] itemHandles = queryResult.nextHandles(256 * 8);
				IItem[] fetchedItems = getRepositoryItemService().fetchItems(itemHandles,
						IRepositoryItemService.COMPLETE);
				for (IItem fetchedItem : fetchedItems) {
					if (monitor.isCanceled()) {
						throw new CancellationException();
					}
					Configuration item = (Configuration) fetchedItem;
					if (item != null) {
						items.add(item);
					}
				}
			}
		}
		return items;
	}

	private Set<com.ibm.team.repository.common.UUID> checkIncorrectUnreferencedVersionsInternal(
			List<Configuration> configurations, int noOfThreads, final IProgressMonitor monitor)
			throws TeamRepositoryException {
		// Worker threads are placed in one named group so the waiting loop below can report how
		// many are still active.
		final ThreadGroup threadGroup = new ThreadGroup("workers");
		// Fixed pool of noOfThreads threads; configurations beyond that number wait in the
		// executor queue.
		final ExecutorService executor = Executors.newFixedThreadPool(noOfThreads, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				return new Thread(threadGroup, r);
			}
		});
		final List<Future<Set<com.ibm.team.repository.common.UUID>>> list = new ArrayList<Future<Set<com.ibm.team.repository.common.UUID>>>();
		for (final Configuration configuration : configurations) {
			// One task per configuration. Each runs its own transaction with its own
			// LocalVersioningTable, so no mediator is shared across threads. It checks the monitor
			// before querying and lets a CancellationException end that task.
			Future<Set<com.ibm.team.repository.common.UUID>> future = executor.submit(new Callable<Set<com.ibm.team.repository.common.UUID>>() {
				public Set<com.ibm.team.repository.common.UUID> call() throws Exception {
					IRepositoryRunnable<Set<com.ibm.team.repository.common.UUID>> txBlock = new IRepositoryRunnable<Set<com.ibm.team.repository.common.UUID>>() {
						public Set<com.ibm.team.repository.common.UUID> run(IRepositoryDataMediator txMediator)
								throws TeamRepositoryException {
							if (monitor.isCanceled()) {
								throw new CancellationException();
							}
							LocalVersioningTable table = getVersionTable(txMediator);
							return table.getIncorrectUnreferencedVersionsInConfiguration(configuration, monitor);
						}
					};
					return getInternalTransactionService().runInTransaction(
							true, txBlock);
				}
			});
			list.add(future);
		}

		// shutdown stops new submissions but lets queued and running tasks finish, so the loop
		// below waits for every configuration to be checked.
		executor.shutdown();
		long waited = 0;
		// Each pass waits one minute longer than the last, since waited grows by one and is used
		// as minutes. After three passes it has waited up to 1 + 2 + 3 = 6 minutes. An interrupted
		// wait is wrapped in TeamRepositoryException.
		while (!executor.isTerminated()) {
			waited += 1;
			if(monitor.isCanceled() && !executor.isShutdown()) {
				executor.shutdownNow();
				throw new CancellationException();
			}
			try {
				if(!executor.awaitTermination(waited, TimeUnit.MINUTES)){
				debug(
						new StringBuilder().append("Awaiting shutdown for executor [").append(executor).append(
								"]. Waited ").append(waited).append(" seconds so far. Current active task count is: ")
								.append(threadGroup.activeCount()).toString());

				}	
			} catch (InterruptedException ex) {
				throw new TeamRepositoryException(ex);
			}
		}

		info("RepairVersions.FinishedCheckingIncorrectUnreferenceVersions");
		Set<com.ibm.team.repository.common.UUID> incorrectlyUnreferencedVersions = new HashSet<com.ibm.team.repository.common.UUID>();
		// All tasks have finished here, so get() returns at once. An exception thrown in a task,
		// including a CancellationException, arrives wrapped in ExecutionException and stops the
		// collection as a TeamRepositoryException.
		for (Future<Set<com.ibm.team.repository.common.UUID>> future : list)
			try {
				if (monitor.isCanceled()) {
					throw new CancellationException();
				}
				Set<com.ibm.team.repository.common.UUID> versionIds = future.get();
				// The HashSet merges ids, so a version reported by more than one task appears
				// once.
				incorrectlyUnreferencedVersions.addAll(versionIds);
			} catch (ExecutionException | InterruptedException e) {
				throw new TeamRepositoryException(e);
			}

		return incorrectlyUnreferencedVersions;
	}
}
