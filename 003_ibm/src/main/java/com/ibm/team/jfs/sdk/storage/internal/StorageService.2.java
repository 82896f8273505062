package com.ibm.team.jfs.sdk.storage.internal;
import com.ibm.team.jfs.indexing.service.internal.ResourceWriteTransaction;
import com.ibm.team.jfs.indexing.service.internal.rdf.StorageAreaDescription;
import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.service.IResourceService;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.jfs.sdk.common.IllegalResourceException;
import com.ibm.team.jfs.sdk.common.InternalServerErrorException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.JfsRuntimeException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.common.ServiceUnavailableException;
import com.ibm.team.jfs.sdk.common.StorageAreaGoneException;
import com.ibm.team.jfs.sdk.common.StorageAreaNotFoundException;
import com.ibm.team.jfs.sdk.storage.IChangeService;
import com.ibm.team.jfs.sdk.storage.IOnlineMigrationService;
import com.ibm.team.jfs.sdk.storage.ResourceInfo;
import com.ibm.team.jfs.sdk.storage.StorageOptions;
import com.ibm.team.jfs.sdk.storage.internal.nls.Messages;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StorageService extends AbstractService implements
		IStorageServiceInternal, IChangeService, IOnlineMigrationService, StorageAreaDescription.Context {

	private IReadOnlyModeService readOnlyModeService;

	IResourceServiceInternal resourceService;

	private ICounterService counterService;

	private IRangeCounter bulkRetrieveInChangeCounter,
			bulkFetchResourcesInChangeCounter, bulkFetchWithContentCounter,
			bulkFetchWithContentInChangeCounter, bulkSaveResourcesCounter,
			bulkUpdateCounter, bulkUpdateResourcesCounter,
			bulkRetrieveCounter;

	@Override
	public List<com.ibm.team.jfs.sdk.storage.IResource> bulkRetrieveResourcesInChange(
			final String changeId, final List<ResourceInfo> resources,
			final StorageOptions storageOptions) throws JfsException {

		long start = System.currentTimeMillis();
		try {
			IResourceService.IBulkFetchIterator iterator = createResourceInfoIterator(resources);
			return fetchResources(iterator, storageOptions, changeId);
		}
		finally {
			// The counter is created lazily the first time the finally block runs, so the first
			// call also records its time; two first calls at once may each create one.
			if (bulkRetrieveInChangeCounter == null) {
				bulkRetrieveInChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.bulkRetrieveResourcesInChange()", "Elapsed time (in ms)");
			}
			// Elapsed wall-clock milliseconds are recorded even when the fetch throws.
			counterService.updateCounter(bulkRetrieveInChangeCounter, System.currentTimeMillis() - start);
		}

	}

	@Override
	public List<com.ibm.team.jfs.sdk.storage.IResource> bulkFetchResourcesInChange(
			final String changeId, final List<String> storageAreaNames,
			final List<String> resourceNames,
			final StorageOptions storageOptions) throws JfsException {

		long start = System.currentTimeMillis();
		try {
			IResourceService.IBulkFetchIterator resources = createResourceInfoIterator(storageAreaNames, resourceNames, storageOptions);
			return fetchResources(resources, storageOptions, changeId);
		}
		finally {
			if (bulkFetchResourcesInChangeCounter == null) {
				bulkFetchResourcesInChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.bulkFetchResourcesInChange()", "Elapsed time (in ms)");
			}
			counterService.updateCounter(bulkFetchResourcesInChangeCounter, System.currentTimeMillis() - start);
		}
	}

	@Override
	public List<com.ibm.team.jfs.sdk.storage.IResource> bulkFetchWithContent(
			final List<String> storageAreaNames, final List<String> resourceNames)
			throws JfsException {

		long start = System.currentTimeMillis();
		try {
			IResourceService.IBulkFetchIterator resources = createResourceInfoIterator(storageAreaNames, resourceNames, StorageOptions.fetchWithContent());
			// Null options and null change id: the content option was already applied while
			// building the iterator.
			return fetchResources(resources, null, null);
		}
		finally {
			if (bulkFetchWithContentCounter == null) {
				bulkFetchWithContentCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.bulkFetchWithContent()", "Elapsed time (in ms)");
			}
			counterService.updateCounter(bulkFetchWithContentCounter, System.currentTimeMillis() - start);
		}
	}

	@Override
	public List<com.ibm.team.jfs.sdk.storage.IResource> bulkFetchWithContentInChange(
			final String changeId, final List<String> storageAreaNames,
			final List<String> resourceNames) throws JfsException {

		long start = System.currentTimeMillis();
		try {
			IResourceService.IBulkFetchIterator resources = createResourceInfoIterator(storageAreaNames, resourceNames, StorageOptions.fetchWithContent());
			return fetchResources(resources, null, changeId);
		}
		finally {
			if (bulkFetchWithContentInChangeCounter == null) {
				bulkFetchWithContentInChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.bulkFetchWithContentInChange()", "Elapsed time (in ms)");
			}
			counterService.updateCounter(bulkFetchWithContentInChangeCounter, System.currentTimeMillis() - start);
		}
	}

	@Override
	public List<com.ibm.team.jfs.sdk.storage.IResource> bulkRetrieveResources(
			final List<ResourceInfo> resources,
			final StorageOptions storageOptions) throws JfsException {


		long start = System.currentTimeMillis();
			try {
				IResourceService.IBulkFetchIterator iterator = createResourceInfoIterator(resources);
				return fetchResources(iterator, storageOptions, null);
			} finally{
				if (bulkRetrieveCounter == null) {
					// This counter name lacks the interface prefix the other counters use, so it
					// reports under "bulkRetrieve()".
					bulkRetrieveCounter = counterService.createRangeCounter("JFS Java APIs", "bulkRetrieve()", "Elapsed time (in ms)");
				}
				counterService.updateCounter(bulkRetrieveCounter, System.currentTimeMillis() - start);
			}
	}

	private List<ResourceInfo> toResourceInfos(
			List<com.ibm.team.jfs.sdk.storage.IResource> resources) {

		if (resources == null) {
			return null;
		}
		List<ResourceInfo> result = new ArrayList<ResourceInfo>();
		for (com.ibm.team.jfs.sdk.storage.IResource resource : resources) {
			// Each resource is wrapped with a null second argument; a null list stays null so the
			// update sees "no list" rather than an empty one.
			result.add(new ResourceInfo(resource, null));
		}
		return result;
	}

	private Date updateResourceInfos(
			final List<ResourceInfo> resourcesToSave,
			final List<ResourceInfo> resourcesToDelete, final StorageOptions storageOptions)
			throws JfsException {

		try {

			com.ibm.team.jfs.sdk.storage.IResource lastChangedResource = null;
			// Handle arrays are indexed like the input lists, so slot i matches entry i; a slot
			// stays null when that entry's save or delete returned null or its exception was
			// handled.
			final IResourceHandle[] savedResources = resourcesToSave != null ? new IResourceHandle[resourcesToSave.size()]
					: null;
			final IResourceHandle[] deletedResources = resourcesToDelete != null ? new IResourceHandle[resourcesToDelete
					.size()] : null;
			// Cleared only after the write transaction returns; if it throws, the finally block
			// skips copying handles back, so no caller resource is pointed at an item from an
			// unfinished write.
			boolean failed = true;
			try {

				String resourceNotificationId = null;
				// Import mode (migration running or the importModeEnabled property set) skips the
				// notification id, so runWriteTransaction receives null for it; outside import
				// mode a read-only server throws ServiceUnavailableException before any write
				// starts.
				boolean importMode = checkWritePermision();
				if (!importMode) {
					// For 3 saves and a null delete list this yields "BULK UPDATE: 3 TO SAVE, 0 TO
					// DELETE".
					resourceNotificationId = new StringBuilder("BULK UPDATE: ")
							.append(
									resourcesToSave == null ? 0
											: resourcesToSave.size()).append(
									" TO SAVE, ").append(
									resourcesToDelete == null ? 0
											: resourcesToDelete.size()).append(
									" TO DELETE").toString();
				}

				runWriteTransaction(new ResourceWriteTransaction() {

					public IResourceHandle runWithResult() throws JfsException {

						IResourceHandle result = null;
						// URL lists are built only when createMapping returns a configuration id;
						// a null list for a null input keeps "nothing given" apart from "nothing
						// succeeded" when passed to updateConfiguration.
						String configurationId = createMapping(storageOptions);
						List<String> addedURLs, deletedURLs;
						if (configurationId != null) {
							addedURLs = resourcesToSave == null ? null : new ArrayList<String>();
							deletedURLs = resourcesToDelete == null ? null : new ArrayList<String>();
						} else {
							addedURLs = deletedURLs = null;
						}

						if (resourcesToSave != null) {
							for (int i = 0, size = resourcesToSave.size(); i < size; i++) {
                                ResourceInfo resourceInfo = resourcesToSave.get(i);
								com.ibm.team.jfs.sdk.storage.IResource resource = resourceInfo.getResource();
								// A failure on one resource goes to handleBulkException with its
								// ResourceInfo and options, which decides whether the loop
								// continues or the exception ends the transaction.
								try {
									IResourceHandle savedResource = save(resource, true);
									if (savedResource != null) {
										savedResources[i] = savedResource;
										if (addedURLs != null) {
											addedURLs.add(completeStorageURI(resource.getUri()));
										}
										// The transaction result is the handle of the last
										// resource that was saved or deleted, with deletes
										// processed after saves.
										result = savedResource;
									}
								} catch (JfsException e) {
									handleBulkException(e, resource, resourceInfo, storageOptions);
								} catch (JfsRuntimeException e) {
									handleBulkException(e, resource, resourceInfo, storageOptions);
								}
							}
						}
						if (resourcesToDelete != null) {
							for (int i = 0, size = resourcesToDelete.size(); i < size; i++) {
								ResourceInfo resourceInfo = resourcesToDelete.get(i);
								com.ibm.team.jfs.sdk.storage.IResource resource = resourceInfo.getResource();
								try {
									IResourceHandle deletedResource = delete(resource, true);
									if (deletedResource != null) {
										deletedResources[i] = deletedResource;
										if (deletedURLs != null) {
											deletedURLs.add(completeStorageURI(resource.getUri()));
										}
										result = deletedResource;
									}
								} catch (JfsException e) {
									handleBulkException(e, resource, resourceInfo, storageOptions);
								} catch (JfsRuntimeException e) {
									handleBulkException(e, resource, resourceInfo, storageOptions);
								}
							}
						}

						if (configurationId != null) {
							// Runs inside the same transaction after all saves and deletes, with
							// only the URLs that actually succeeded.
							updateConfiguration(storageOptions, addedURLs, deletedURLs);
						}

						return result;
					}
				}, resourceNotificationId);
				failed = false;
			} finally {
				// Handles are copied back onto the caller's Resource objects only after the
				// transaction succeeded; the cast assumes every entry's resource is a Resource.
				if (!failed) {
					if (resourcesToSave != null) {
						for (int i = 0, size = resourcesToSave.size(); i < size; i++) {
							ResourceInfo resourceInfo = resourcesToSave.get(i);
							Resource rsc = (Resource) resourceInfo.getResource();
							if (savedResources[i] != null) {
								rsc.setItem(savedResources[i], false);
								lastChangedResource = rsc;
							}
						}
					}
					if (resourcesToDelete != null) {
						for (int i = 0, size = resourcesToDelete.size(); i < size; i++) {
							ResourceInfo resourceInfo = resourcesToDelete.get(i);
							Resource rsc = (Resource) resourceInfo.getResource();
							if (deletedResources[i] != null) {
								rsc.setItem(deletedResources[i], false);
								lastChangedResource = rsc;
							}
						}
					}
				}
			}
			// Returns the modified time of the last changed resource in list order, deletes after
			// saves, or null when nothing changed.
			return lastChangedResource != null ? lastChangedResource .getModified() : null;
		} catch (TeamRepositoryException e) {
			// Repository exceptions, including those raised by the import-mode and read-only
			// check, reach the caller as InternalServerErrorException with the same message.
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}

	@Override
	public Date bulkUpdate(
			final List<com.ibm.team.jfs.sdk.storage.IResource> resourcesToSave,
			final List<com.ibm.team.jfs.sdk.storage.IResource> resourcesToDelete)
			throws JfsException {

		long start = System.currentTimeMillis();
		try {
			return updateResourceInfos(toResourceInfos(resourcesToSave),
					toResourceInfos(resourcesToDelete), StorageOptions.DEFAULT);
		} finally {
			if (bulkUpdateCounter == null) {
				bulkUpdateCounter = counterService
						.createRangeCounter("JFS Java APIs",
								"IStorageService.bulkUpdate()",
								"Elapsed time (in ms)");
			}
			counterService.updateCounter(bulkUpdateCounter, System.currentTimeMillis() - start);
		}
	}

	@Override
	public Date bulkUpdateResources(
			final List<com.ibm.team.jfs.sdk.storage.IResource> resourcesToSave,
			final List<com.ibm.team.jfs.sdk.storage.IResource> resourcesToDelete,
			final StorageOptions storageOptions) throws JfsException {

		long start = System.currentTimeMillis();
		try {
			return updateResourceInfos(toResourceInfos(resourcesToSave),
					toResourceInfos(resourcesToDelete), storageOptions);
		} finally {
			if (bulkUpdateResourcesCounter == null) {
				bulkUpdateResourcesCounter = counterService
						.createRangeCounter("JFS Java APIs",
								"IStorageService.bulkUpdateResources()",
								"Elapsed time (in ms)");
			}
			counterService.updateCounter(bulkUpdateResourcesCounter, System.currentTimeMillis() - start);
		}
	}

	@Override
	public Date bulkSaveResources(final List<ResourceInfo> resourcesToSave,
			final List<ResourceInfo> resourcesToDelete,
			final StorageOptions storageOptions) throws JfsException {

		long start = System.currentTimeMillis();
		try {
			return updateResourceInfos(resourcesToSave, resourcesToDelete,
					storageOptions);
		} finally {
			if (bulkSaveResourcesCounter == null) {
				bulkSaveResourcesCounter = counterService
						.createRangeCounter("JFS Java APIs",
								"IStorageService.bulkSaveResources()",
								"Elapsed time (in ms)");
			}
			counterService.updateCounter(bulkSaveResourcesCounter, System.currentTimeMillis() - start);
		}

	}

	/**
	 * Import mode requires the caller to supply full creation metadata: a creator, a created time,
	 * any modifier matching the creator, any modified time equal to the created time, and a
	 * created time strictly before now.
	 */
	private void checkCreatePreconditionsInImportMode(
			com.ibm.team.jfs.sdk.storage.IResource resource)
			throws IllegalResourceException {

		IContributorHandle creator = resource.getCreator();
		if (creator == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.UnspecifiedCreator")); //$NON-NLS-1$
		}
		if (resource.getCreated() == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.UnspecifiedCreatedTime")); //$NON-NLS-1$
		}

		IContributorHandle modified = resource.getModifiedBy();

		// Creator and modifier are compared by item UUID value, not by handle identity.
		if ((modified != null)
				&& (!resource.getCreator().getItemId().getUuidValue().equals(
						modified.getItemId().getUuidValue()))) {
			throw new IllegalResourceException(
					Messages
							.getClientString("StorageService.CreationAndModifiedMustBeTheSame")); //$NON-NLS-1$
		}
		if (resource.getModified() != null
				&& !resource.getModified().equals(resource.getCreated())) {
			throw new IllegalResourceException(Messages
					.getClientString("StorageService.CreatorAndModifiedMustBeTheSame")); //$NON-NLS-1$
		}

		java.util.Date date = resource.getCreated();
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(date);
		// A created time equal to the current instant fails too, since after() is strict.
		boolean resourceCreatedInThePast = java.util.Calendar.getInstance()
				.after(calendar);
		if (!resourceCreatedInThePast) {
			throw new IllegalResourceException(
					Messages
							.getClientString("StorageService.CreatorTimeMustNotBeInTheFuture1")); //$NON-NLS-1$
		}
	}

	/**
	 * Sync mode needs a creator; a modifier, if given, must be the same contributor by UUID. Times
	 * are not checked.
	 */
	private void checkCreatePreconditionsInSyncMode(
			com.ibm.team.jfs.sdk.storage.IResource resource)
			throws IllegalResourceException {

		if (resource.getCreator() == null) {
			throw new IllegalResourceException(Messages .getClientString("StorageService.UnspecifiedCreatorSyncMode")); //$NON-NLS-1$
		}

		IContributorHandle modifiedBy = resource.getModifiedBy();
		if ((modifiedBy != null)
				&& (!resource.getCreator().getItemId().getUuidValue().equals(
						modifiedBy.getItemId().getUuidValue()))) {
			throw new IllegalResourceException(
					Messages
							.getClientString("StorageService.CreatorAndModifiedMustBeTheSame")); //$NON-NLS-1$
		}
	}

	@SuppressWarnings("unused")
	private void checkItemAvailability(IResource item, boolean importMode)
			throws ResourceNotFoundException, ResourceGoneException,
			TeamRepositoryException, StorageAreaNotFoundException,
			StorageAreaGoneException {
		checkItemAvailability(item, false, importMode);
	}

	/**
	 * unknownImportMode true means the mode is looked up via importModeEnabled(); otherwise the
	 * importMode argument is used. In import mode archived items count as available.
	 */
	private void checkItemAvailability(IResource item, boolean unknownImportMode, boolean importMode)
			throws ResourceNotFoundException, ResourceGoneException,
			TeamRepositoryException, StorageAreaNotFoundException,
			StorageAreaGoneException {
		if (item == null) {
			throw new ResourceNotFoundException();
		} else if (item.isArchived()) {
			if (unknownImportMode) {
				if (importModeEnabled()) {
					return;
				}
			} else if (importMode) {
				return;
			}
			// An archived item in an unavailable storage area reports the storage area error
			// first; only then does history decide between gone (history on) and not found.
			checkItemStorageAreaAvailability(item, false);
			boolean historyEnabled = historyEnabled(item);
			if (historyEnabled) {
				throw new ResourceGoneException();
			} else {
				throw new ResourceNotFoundException();
			}
		}
	}

	@SuppressWarnings("unused")
	private void checkItemStorageAreaAvailability(IResource item)
			throws ResourceNotFoundException, StorageAreaNotFoundException,
			StorageAreaGoneException, TeamRepositoryException {
		if (item == null) {
			throw new ResourceNotFoundException();
		} else {
			checkItemStorageAreaAvailability(item, importModeEnabled());
		}
	}

	private void checkItemStorageAreaAvailability(IResource item, boolean isImportModeEnabled)
			throws TeamRepositoryException, StorageAreaNotFoundException,
			StorageAreaGoneException {
		// Application storage areas are skipped because they have no enclosing storage area to
		// check.
		if (!isImportModeEnabled
				&& !(item instanceof IApplicationStorageArea)) {
			IResource storageArea = null;
			if (item.getStorageArea() != null) {
				storageArea = resourceService.getResourceByHandle(resourceService
						.getCurrentStorageArea(item));
			}
			checkStorageAreaAvailability(storageArea, item.getUri());
		}
	}

	/**
	 * A missing area reports the resource's URI; an archived area reports gone.
	 */
	private void checkStorageAreaAvailability(IResource storageArea, String resourceURI)
			throws StorageAreaNotFoundException, StorageAreaGoneException {
		if (storageArea == null) {
			throw new StorageAreaNotFoundException(resourceURI);
		} else if (storageArea.isArchived()) {
			throw new StorageAreaGoneException();
		}
	}

	private void checkStorageAreaAvailability(String storageAreaName, String changeId)
			throws TeamRepositoryException, StorageAreaNotFoundException,
			StorageAreaGoneException {

		// The storage area is looked up within the change first, then outside any change, so an
		// area not touched by the change is still found.
		String storageAreaUri = ResourceUtil.getResourceURI(null, storageAreaName);
		IResource storageAreaItem = getResourceRaw(storageAreaUri, changeId);

		if (storageAreaItem == null) {
			storageAreaItem = getResourceRaw(storageAreaUri, null);
		}

		checkStorageAreaAvailability(storageAreaItem, storageAreaUri);
	}


	@SuppressWarnings("unused")
	private void checkUpdatePreconditionsInImportMode(
			com.ibm.team.jfs.sdk.storage.IResource resource)
			throws IllegalResourceException {

		if (resource.getCreator() == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.UnspecifiedCreatorDuringUpdate")); //$NON-NLS-1$
		}
		if (resource.getCreated() == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.UnspecifiedCreatedTimeDuringUpdate")); //$NON-NLS-1$
		}
		if (resource.getModifiedBy() == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.ModifiedByUserMustBeSet")); //$NON-NLS-1$
		}
		if (resource.getModified() == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.ModifiedTimeMustBeSet")); //$NON-NLS-1$
		}

		// The modified time must be strictly in the past; equal to now fails.
		java.util.Date date = resource.getModified();
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(date);
		boolean resourceUpdatedInThePast = java.util.Calendar.getInstance()
				.after(calendar);
		if (!resourceUpdatedInThePast) {
			throw new IllegalResourceException(
					Messages.getClientString("StorageService.CreatorTimeMustNotBeInTheFuture2")); //$NON-NLS-1$
		}

	}

	private void checkUpdatePreconditionsInSyncMode(
			com.ibm.team.jfs.sdk.storage.IResource resource,
			IResource originalItem) throws IllegalResourceException {
		// The cast assumes the stored item is the internal Resource type; the creator must stay
		// unchanged on update.
		if (!((com.ibm.team.jfs.resource.internal.Resource) originalItem).getCreator().equals(
				resource.getCreator())) {
			throw new IllegalResourceException(Messages
					.getClientString("StorageService.CreatorsMustBeTheSame")); //$NON-NLS-1$
		}
		if (resource.getModifiedBy() == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.ModifiedByUserMustBeSet")); //$NON-NLS-1$
		}
	}

	// Returns true when writes happen in import mode (migration running or import mode enabled).
	private boolean checkWritePermision() throws TeamRepositoryException, ServiceUnavailableException {
		// Migration in progress takes priority over read-only mode: writes are allowed as imports
		// even when the server is read-only.
		if (((IMigrationProgressService) getService(IMigrationProgressService.class)).isMigrationInProgress() ||
				getBooleanConfigProperty("importModeEnabled")) { //$NON-NLS-1$
			return true;
		} else if (readOnlyModeService.isReadOnlyMode()) {
			throw new ServiceUnavailableException(
					"StorageService.CannotWriteReadOnlyMode"); //$NON-NLS-1$
		}
		return false;
	}

}
