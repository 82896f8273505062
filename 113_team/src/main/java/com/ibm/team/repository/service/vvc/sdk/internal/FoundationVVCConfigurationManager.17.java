package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@ServiceName("FoundationVVCConfigurationManager")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
@Service(requiredServices = {ICounterService.class,
		IInternalVVCConfigurationCacheService.class,
		IVVCConfigurationCacheService.class,
		IRepositoryItemService.class,
		IServerQueryService.class,
		ITransactionService.class,
		IInternalTransactionService.class,
		IContributorService.class,
		IServerDescriptionService.class,
		IItemCleanupService.class,
		IJPIMappingService.class,
		IConfigurationManagementService.class,
		IComponentMetadataProviderManagerService.class,
		IInternalRepositoryItemService.class }, configProperties = { @ConfigProperty(name = "repairHistoricVersionMode423843", type = "BOOLEAN", defaultValue = "false", required = false, accessPolicy = AccessPolicy.RESTRICTED, updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED, displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName", description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description") })
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

	// Resolved once when the class loads and used to build version handles from string ids.
	private static final EClass VERSION_ECLASS = ItemUtil.getEClass( "Version", "com.ibm.team.vvc" );
	
	private LocalConfigMgmtCacheManager cacheManager;
	
	@Override
	public void updateVersionAsCurrent(final String versionId, final boolean isCurrent) throws TeamRepositoryException {
		// UUID.valueOf expects versionId to be a UUID string; the handle carries no state id, so
		// the fetch returns the current state of the item.
		VersionHandle versionHandle = (VersionHandle)ItemUtil.createItemHandle( VERSION_ECLASS, UUID.valueOf(versionId), null);
		Version version = (Version)getRepositoryItemService().fetchItem(versionHandle, IRepositoryItemService.COMPLETE);
		// The fetched item is not modified; the change goes on a working copy, which is what gets
		// saved.
		final Version oldVersion = (Version)version.getWorkingCopy();
		oldVersion.setCurrent(isCurrent);
		// The save runs in a non-read-only transaction of its own; the fetch and working-copy edit
		// above happen outside it, so the saved copy reflects the state at fetch time.
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

			@Override
			public Void run() throws TeamRepositoryException {
				FoundationVVCConfigurationManager.this.saveVersion(oldVersion);
				return null;
			}
		});
	}

	@Override
	public void updateCacheHitRatioForAllCaches() {
		this.cacheManager.updateCacheHitRatioForAllCaches();
	}

	@Override
	public List<UUID> getConfigsWithMultipleVersionsAsCurrent() throws TeamRepositoryException {
		final long start = startCounter();
		// Starts with capacity 1; an empty list is returned when no configuration has more than
		// one current version.
		final List<UUID> configurationsAffected = new ArrayList<UUID>(1);
		try { 
			// The query runs in a read-only transaction; results are copied out of the runnable
			// into configurationsAffected because the runnable itself returns nothing.
			getService(IInternalTransactionService.class).runInTransaction(true,
					new IRepositoryRunnable<Void>() {

						@SuppressWarnings("synthetic-access")
						@Override
						public Void run(IRepositoryDataMediator txMediator)
								throws TeamRepositoryException {
							LocalVersioningTable versionTable = getVersionTable(txMediator);
							List<UUID> configItems = versionTable.getConfigsWithMultipleVersionsAsCurrent();
		
							if (!configItems.isEmpty()) {
								configurationsAffected.addAll(configItems);
							}
		
							return null;
						}
					});
	
			return configurationsAffected;
		} finally {
			updateInternalCounter("getConfigsWithMultipleVersionsAsCurrent",
					start);
		}
	}


	@Override
	public void invalidateCacheForConcepts(Collection<String> concepts) {
		for ( String concept : concepts ) {
			// A null storage argument is passed for every concept; an empty collection invalidates
			// nothing.
			this.cacheManager.invalidateCachesForConceptAndStorage(concept, null);
		}
	}
	
	// helper classes	
	private enum LineageColor { RED, BLUE }
	enum Type {Stream, Baseline, ChangeSetMutable, ChangeSetImmutable, StreamOrBaseline, ChangeSet, StreamOrChangeSetMutable }
	public enum UnReferencedActionScope { allVersions, currentVersions, nonCurrentVersions, specifiedVersions }
	
	/* Subclass of VersionInfoInternal that also keeps the ids of the previous and previous merge versions */
	private class VersionInfoInternalIncomplete extends VersionInfoInternal {

		private UUID prevVersionId;
		private UUID prevMergeVersionId;

		public VersionInfoInternalIncomplete(String version, String storage, Timestamp creationTime, UUID itemId, boolean internal, boolean ignored, UUID prevVersionId, UUID prevMergeVersionId) {
			super(version, storage, creationTime, itemId, internal, ignored);
			setPrevVersionId(prevVersionId);
			setPrevMergeVersionId(prevMergeVersionId);
		}
		
		/**
		 * Fetches each predecessor in full only to read its item id, so building one instance can
		 * cost up to two repository reads.
		 */
		public VersionInfoInternalIncomplete(Version version) {
			super(version.getVersion(), version.getStorage(), version.getCreationTime(), version.getItemId(), version.isInternal(), version.isIgnored());
			try {
				if (version.getPreviousVersion() != null) {
					Version prevVersion = (Version)getRepositoryItemService().fetchItem(version.getPreviousVersion(), IRepositoryItemService.COMPLETE);
					setPrevVersionId(prevVersion.getItemId());
				}
				if (version.getPreviousMergeVersion() != null) {
					Version prevMergeVersion = (Version)getRepositoryItemService().fetchItem(version.getPreviousMergeVersion(), IRepositoryItemService.COMPLETE);
					setPrevMergeVersionId(prevMergeVersion.getItemId());
				}				
			} catch ( TeamRepositoryException e ) {
				// ids that cannot be fetched stay unset
			}
		}

		public UUID getPrevVersionId() {
			return prevVersionId;
		}
		public void setPrevVersionId(UUID prevVersionId) {
			this.prevVersionId = prevVersionId;
		}
		public UUID getPrevMergeVersionId() {
			return prevMergeVersionId;
		}
		public void setPrevMergeVersionId(UUID prevMergeVersionId) {
			this.prevMergeVersionId = prevMergeVersionId;
		}

		/**
		 * Equality and hash code are those of the superclass, so the previous-version ids play no
		 * part; two instances differing only in predecessors compare equal.
		 */
		@Override
		public int hashCode() {
			return super.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return super.equals(obj);
		}
	}
	
	// The two ids are fixed at construction; the Version fields start null and are filled in later
	// by callers.
	private static class VersionPair {
		
		public VersionPair(final UUID versionId1, final UUID versionId2) {
			super();
			this.versionId1 = versionId1;
			this.versionId2 = versionId2;
		}

		public final UUID versionId1;
		public final UUID versionId2;
		public Version version1;
		public Version version2;
	}	
}
