package com.ibm.team.jfs.sdk.storage.internal;

import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.rdf.StorageAreaDescription;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.internal.ApplicationStorageArea;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.ResourceService;
import com.ibm.team.jfs.resource.service.internal.util.ContextUtil;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.jfs.sdk.common.ConcurrentModificationException;
import com.ibm.team.jfs.sdk.common.ForbiddenException;
import com.ibm.team.jfs.sdk.common.IllegalResourceException;
import com.ibm.team.jfs.sdk.common.InternalServerErrorException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.storage.IChangeService;
import com.ibm.team.jfs.sdk.storage.IOnlineMigrationHandler;
import com.ibm.team.jfs.sdk.storage.IOnlineMigrationService;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.internal.nls.Messages;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.service.ISO8601DTP;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.JazzDefaultRestResource;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class StorageService extends AbstractService implements IStorageServiceInternal, IChangeService, IOnlineMigrationService, StorageAreaDescription.Context {

	/** The MigrationStatus encapsulates the last item that was processed into a migration state.
	 */
	public static class MigrationStatus {
		public Date modifiedOnLastStateProcessed;
		public UUID idOnLastStateProcessed;
	}

	private static final JsonSerializer JSON_SERIALIZER = new JsonSerializer().addFilters(ISO8601DTP.class, JazzDefaultRestResource.UuidFilter.class);
	private static final JsonParser JSON_PARSER = new JsonParser().addFilters(ISO8601DTP.class, JazzDefaultRestResource.UuidFilter.class);

	private IHttpIndexingService indexingService;
	IServerQueryService serverQueryService;
	IResourceServiceInternal resourceService;

	private IResourceHandle saveWithStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
		try {
			boolean importMode = checkWritePermision();
			ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
			if (isNew(resource)) {
				return saveCreate(resource, importMode, batch);
			} else {
				// Updates go through the path with its second flag false; import mode comes from
				// the write permission check.
				return saveUpdate(resource, false, importMode, batch);
			}
		} catch (LicenseNotGrantedException e) {
			// Licence failures become forbidden errors; every other repository failure becomes an
			// internal server error.
			throw new ForbiddenException(e.getMessage(), e);
		} catch (TeamRepositoryException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}

	/**
	 * Under the no history mode, for save creating a new working copy based on the original resource,
	 * we do delete and then create the new resource.
	 * @param workingCopy
	 * @param batch
	 * @return the resource handle
	 */
	private IResourceHandle saveWorkingCopyInNoHistoryMode(IResource workingCopy, IResource original, boolean batch)
			throws ConcurrentModificationException, TeamRepositoryException {
		com.ibm.team.jfs.resource.internal.Resource internalResouce = (com.ibm.team.jfs.resource.internal.Resource) original;
		com.ibm.team.jfs.resource.internal.Resource internalWorkingCopy = (com.ibm.team.jfs.resource.internal.Resource) workingCopy;
		//keep the creator and created information for working copy for the following deleting
		IContributorHandle creator = internalResouce.getCreator();
		// Creator and created time are copied from the original because the delete-then-create
		// sequence would otherwise stamp the new item as freshly created.
		internalWorkingCopy.setCreator(creator);
		Timestamp created = internalResouce.getCreated();
		internalWorkingCopy.setCreated(created);

		// delete this resource;
		try {
			// The original is deleted before the working copy is saved, so if the save below fails
			// the item is already gone; a missing original means another writer removed it first
			// and is reported as a concurrent modification.
			resourceService.deleteItem(original, false);
		} catch (ItemNotFoundException e) {
			throw new ConcurrentModificationException();
		}

		// save the new worksing copy
		try {
			// The original is still passed as the predecessor reference even though it was just
			// deleted; a repository failure here is mapped to a concurrent modification as well.
			return resourceService.saveResource(workingCopy, original, batch);
		} catch (InternalRepositoryException e) {
			throw new ConcurrentModificationException();
		}
	}


	private void setContext(IResource targetItem, IResource sourceItem) throws ForbiddenException {
		String contextUri = sourceItem.getContextUri();
		// defaults:
		if (contextUri == null) {
			contextUri = "_PUBLIC_CONTEXT";
		}
		// Application storage areas may only live in the public context; any other context URI is
		// rejected.
		if (sourceItem.isApplicationStorageArea() && !"_PUBLIC_CONTEXT".equals(contextUri)) {
			throw new ForbiddenException(Messages.getClientString("StorageService.UserNotAuthorizedInContext1")); //$NON-NLS-1$
		}
		UUID contextId;
		if ("_PUBLIC_CONTEXT".equals(contextUri)) {
			contextId = IContext.PUBLIC;
		} else {
			try {
				contextId = getContextId(contextUri);
			} catch (TeamRepositoryException e) {
				throw new InternalServerErrorException(e.getMessage(), e);
			}
			// A context URI that resolves to no id is treated as not authorised rather than as not
			// found.
			if (contextId == null) {
				throw new ForbiddenException(Messages.getClientString("StorageService.UserNotAuthorizedInContext2")); //$NON-NLS-1$
			}
			// User contexts are rewritten to the resolved id form, so the same user reached
			// through different URIs ends up with one stored context URI.
			if (contextUri.startsWith("/users/")) {
				// consistency: user context, must be /users/<uuid>
				contextUri = "/users/" + contextId.getUuidValue();
			}
		}
		targetItem.setContextUri(contextUri);
		targetItem.setContextId(contextId);
	}

	/**
	 * Get the context-relative URI of the given context URL. The context URL may be relative or complete.
	 * <p>
	 * If the contextURL is a complete repository URI path for this server,
	 * the local URI part is returned, otherwise it is assumed to be the context relative URI.
	 *
	 * @param contextURL a possibly complete URI of a context
	 * @return the context relative URI for the given contextURL
	 */
	protected String getContextRelativeURI(String contextURL) {
		String contextURI = contextURL;
		String repoURL = getPublicRepositoryURL();
		// The public repository URL is tried first; the Jazz Team Server URI is only used when the
		// context is not under it. A URL matching neither is returned unchanged as if already
		// relative.
		if (Http.isCompleteRepoURL(repoURL, contextURI)) {
			contextURI = Http.getLocalURI(repoURL, contextURI);
		} else {
			// if context is of the form <scheme>://<host>:<port>/..., use JTSURI for comparison
			String jtsURI = ((IServerDescriptionService) getService(IServerDescriptionService.class)).getJazzTeamServerURI();
			if (Http.isCompleteRepoURL(jtsURI, contextURI)) {
				contextURI = Http.getLocalURI(jtsURI, contextURI);
			}
		}
		return contextURI;
	}


	/**
	 * Get the absolute context URI for the context of the given resource.
	 * @param resource -
	 * @return the absolute context URI.
	 */
	protected String getAbsoluteContextUri(com.ibm.team.jfs.sdk.storage.IResource resource) {
		IResource internalItem = getInternalItem(resource);
		String internalContextUri = internalItem.getContextUri();
		return ContextUtil.getAbsoluteContextUri(internalContextUri, resource.getModifiedBy(), this);
	}

	protected String getInternalContextUri(String absoluteContextUri) {
		// Null and the public marker both map to the public marker, so a resource without a
		// context is stored as public.
		if (absoluteContextUri == null || "_PUBLIC_CONTEXT".equals(absoluteContextUri)) {
			return "_PUBLIC_CONTEXT";
		}
		return getContextRelativeURI(absoluteContextUri);
	}

	// ==================================================================================
	//	   Save handlers for different resource modes (import, synchronization)
	// ==================================================================================

	private void setCreateResourcePropertiesInImportMode(IResource item, com.ibm.team.jfs.sdk.storage.IResource resource) {
		com.ibm.team.jfs.resource.internal.Resource itemImpl = (com.ibm.team.jfs.resource.internal.Resource) item;
		itemImpl.setCreator(resource.getCreator());
		itemImpl.setCreated(convertToTimestamp(resource.getCreated()));
		// An imported resource starts with modification data equal to its creation data, as a
		// first revision.
		itemImpl.setModifiedBy(itemImpl.getCreator());
		itemImpl.setModified(itemImpl.getCreated());
		String revisionId = resource.getRevisionId();
		if (revisionId != null) {
			itemImpl.setStateId(UUID.valueOf(revisionId));
		} else {
			// if not state-id is set the client wants a new resource revision:
			itemImpl.setStateId(UUID.generate());
		}
	}

	private void setCreateResourcePropertiesInSynMode(IResource item, com.ibm.team.jfs.sdk.storage.IResource resource) {
		com.ibm.team.jfs.resource.internal.Resource itemImpl = (com.ibm.team.jfs.resource.internal.Resource) item;
		itemImpl.setCreator(resource.getCreator());
		// In sync mode the creator comes from the client but the creation time is the server's
		// current time.
		itemImpl.setCreated(new Timestamp(currentTimeMillis()));
		itemImpl.setModifiedBy(itemImpl.getCreator());
		itemImpl.setModified(itemImpl.getCreated());
		String revisionId = resource.getRevisionId();
		if (revisionId != null) {
			itemImpl.setStateId(UUID.valueOf(revisionId));
		} else {
			// if not state-id is set the client wants a new resource revision:
			itemImpl.setStateId(UUID.generate());
		}
	}

	private void setCreatorProperties(IResource item) {
		com.ibm.team.jfs.resource.internal.Resource itemImpl = (com.ibm.team.jfs.resource.internal.Resource) item;
		itemImpl.setCreator(getAuthenticatedContributor());
		// A null created time lets the database supply the timestamp on insert.
		itemImpl.setCreated(null); // let the database set a timestamp
	}

	private void setUpdateResourcePropertiesInImportMode(com.ibm.team.jfs.sdk.storage.IResource resource, IResource target) {
		com.ibm.team.jfs.resource.internal.Resource resourceImpl = (com.ibm.team.jfs.resource.internal.Resource) target;
		resourceImpl.setModifiedBy(resource.getModifiedBy());
		resourceImpl.setModified(convertToTimestamp(resource.getModified()));

		// treat empty or not given RevisionId as request to create new RevisionId
		String revisionId = resource.getRevisionId();
		// A revision id is reused only when the client explicitly set it; otherwise a new state id
		// is generated, which marks a new revision.
		if (isSetRevisionId(resource) && revisionId != null) {
			resourceImpl.setStateId(UUID.valueOf(revisionId));
		} else {
			// if not state-id is set the client wants a new resource revision:
			resourceImpl.setStateId(UUID.generate());
		}

		// in repair mode, take the modification data from the working copy
		Boolean repairHistoricVersions = getBooleanConfigProperty("repairHistoricResourcesMode423845");
		// In repair mode the modification fields and, for no-history resources, the state id are
		// taken from the working copy, overriding the values set above.
		if (repairHistoricVersions != null && repairHistoricVersions) {
			com.ibm.team.jfs.resource.internal.Resource workingCopy = ((Resource) resource).getWorkingCopy();
			resourceImpl.setModifiedBy(workingCopy.getModifiedBy());
			resourceImpl.setModified(convertToTimestamp(workingCopy.getModified()));
			if (!historyEnabled(target)) {
				// only modification fields will be stored for no history resources so the stateId can be preserved
				resourceImpl.setStateId(workingCopy.getStateId());
			}
		}
	}

	private void setUpdateResourcePropertiesInSyncMode(com.ibm.team.jfs.sdk.storage.IResource source, IResource target) {
		com.ibm.team.jfs.resource.internal.Resource resourceImpl = (com.ibm.team.jfs.resource.internal.Resource) target;
		resourceImpl.setModifiedBy(source.getModifiedBy());
		resourceImpl.setModified(new Timestamp(currentTimeMillis()));

		// treat empty or not given RevisionId as request to create new RevisionId
		String revisionId = source.getRevisionId();
		if (isSetRevisionId(source) && revisionId != null) {
			resourceImpl.setStateId(UUID.valueOf(revisionId));
		} else {
			// if not state-id is set the client wants a new resource revision:
			resourceImpl.setStateId(UUID.generate());
		}
		// we will keep the current archived value of the clone:
		resourceImpl.setArchived(resourceImpl.isArchived());
		// The predecessor is taken from the working copy so the sync update chains onto the
		// revision it was cloned from.
		resourceImpl.setPredecessor(resourceImpl.getWorkingCopyPredecessor());
	}

	// ==================================================================================
	// Helper methods
	// ==================================================================================
	private IContent updateContent(com.ibm.team.jfs.sdk.storage.IResource source) throws JfsException, TeamRepositoryException {
		com.ibm.team.jfs.resource.internal.Resource internalResource = (com.ibm.team.jfs.resource.internal.Resource) getInternalItem(source);
		IContent oldContent = internalResource.getContent();
		// A resource that has no content yet gets new content saved instead of an update of an
		// existing content id.
		if (oldContent == null) {
			return saveContent(source, false);
		}
		try {
			return resourceService.updateContent(oldContent.getContentId(), source.getContentType(), source.getCharacterEncoding(), source.getContent(), source.getContentLength(), null);
		} catch (IOException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}

	/**
	 * Validate the content (entity) of a resource.
	 * @param resource the resource to validated
	 * @throws IllegalResourceException
	 */
	private void validateContent(com.ibm.team.jfs.sdk.storage.IResource resource) throws IllegalResourceException {
		((Resource) resource).validateContent();
	}

	private void validateContext(com.ibm.team.jfs.sdk.storage.IResource resource) throws IllegalResourceException {
		if (resource.getContextUri() == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.MissingContextURI")); //$NON-NLS-1$
		}
	}

	/**
	 * Moves the storage areas of the given consumer to the internal consumer, rewrites their descriptions
	 * for new frontside URLs, reindexes them and deletes the old consumer's index directory.
	 *
	 * @param consumerKey
	 * @param fronsideURLmapping maps external to internal resource URLs
	 * @return the number of moved storage areas
	 */
	@Override
	public int moveStorageAreasToInternal(String consumerKey, Map<String, String> fronsideURLmapping, IProgressMonitor monitor) {
		if (monitor != null) {
			monitor.beginTask("", 100);
		}
		IItemQuery query = Queries.getAllJFSStorageAreasQuery(consumerKey, false, true);
		List<String> storageAreaList = new ArrayList<String>();
		try {
			IItemQueryResult storageAreas = serverQueryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
			try {
				while (storageAreas.hasNext()) {
					IItemHandle storageAreaHandle = storageAreas.nextHandle();
					IApplicationStorageArea storageArea = (IApplicationStorageArea) resourceService.basicFetchResource(storageAreaHandle, null);
					// A handle whose resource cannot be fetched is skipped and is not counted in
					// the returned total.
					if (storageArea == null) {
						continue;
					}
					ApplicationStorageArea workingCopy = (ApplicationStorageArea) storageArea.getWorkingCopy();
					workingCopy.setAuthKey("internal_consumer");
					// With a null mapping only the consumer key is rewritten; the description
					// content is left unchanged.
					if (fronsideURLmapping != null) {
						// this storage area needs to have it's description copied for a new location
						IContent content = workingCopy.getContent();
						InputStream inputStream = resourceService.retrieveContent(workingCopy.getContent(), null);
						try {
							StorageAreaDescription description = new StorageAreaDescription(inputStream, workingCopy.getContentType(), content.getCharacterEncoding(),
							                                                                ResourceUtil.computeOriginalUri(workingCopy), this, false);
							String frontSideUrl = description.getFrontsideURL();
							String newFrontsideUrl = fronsideURLmapping.get(frontSideUrl);
							// Areas whose frontside URL has no entry in the mapping keep their old
							// description but are still moved and reindexed.
							if (newFrontsideUrl != null) {
								// Compute the indexer scope
								IStorageArea.Indexer indexer, systemIndexer;


								// Index scope values 0 to 3 map to NONE, TEXT, RDF and ALL; any
								// other value falls back to NONE, so an unknown scope silently
								// disables indexing for the rewritten description.
								int indexScope = description.getIndexScope();
								switch (indexScope) {
									case 0:
										indexer = IStorageArea.Indexer.NONE;
										break;
									case 1:
										indexer = IStorageArea.Indexer.TEXT;
										break;
									case 2:
										indexer = IStorageArea.Indexer.RDF;
										break;
									case 3:
										indexer = IStorageArea.Indexer.ALL;
										break;
									default:
										indexer = IStorageArea.Indexer.NONE;
								}
								int systemIndexScope = description.getSystemIndexScope();
								switch (systemIndexScope) {
									case 0:
										systemIndexer = IStorageArea.Indexer.NONE;
										break;
									case 1:
										systemIndexer = IStorageArea.Indexer.TEXT;
										break;
									case 2:
										systemIndexer = IStorageArea.Indexer.RDF;
										break;
									case 3:
										systemIndexer = IStorageArea.Indexer.ALL;
										break;
									default:
										systemIndexer = IStorageArea.Indexer.NONE;
								}
								// Any history mode other than "single" or "none" stays null and is
								// passed as such to the RDF writer.
								IStorageArea.HistoryMode historyMode = null;
								String mode = description.getHistoryMode();
								if ("single".equals(mode))
									historyMode = IStorageArea.HistoryMode.SINGLE;
								else if ("none".equals(mode))
									historyMode = IStorageArea.HistoryMode.NONE;
								// don't worry about here null history mode
								String newContentString = StorageArea.toRDFXml(newFrontsideUrl, indexer, historyMode, systemIndexer);
								// The new description is encoded with the old content's character
								// encoding so the stored bytes match the declared encoding; the
								// length passed on is the byte count, not the string length.
								byte[] bytes = newContentString.getBytes(content.getCharacterEncoding());
								IContent newContent = resourceService.saveContent(workingCopy.getContentType(), content.getCharacterEncoding(), new ByteArrayInputStream(bytes), bytes.length, null);
								workingCopy.setContent(newContent);
							}
						} finally {
							inputStream.close();
						}
					}
					// Everything's done with this storage area, save the changes.
					resourceService.saveResource(workingCopy, null, false);
					// Move the indexing config to the platform
					indexingService.getIndexingContext().setStorageAreaConsumerKey(workingCopy.getUri(), "internal_consumer");
					storageAreaList.add(storageArea.getUri());
				}
			} finally {
				// Everything in this finally block also runs when a storage area fails: the areas
				// moved so far are reindexed, the old consumer's agent is stopped and its index
				// directory is removed even though the exception is still propagated afterwards.
				storageAreas.close();
				if (monitor != null) {
					// Monitor progress is 5 units after the query loop and 95 at the end,
					// totalling the 100 declared by beginTask.
					monitor.worked(5);
				}
				// reindex the moved storage areas and shut down the old consumer
				if (storageAreaList.size() > 0) {
					indexingService.reindexStorageAreasOffline(storageAreaList.toArray(new String[storageAreaList.size()]), "internal_consumer", null);
				}
				indexingService.stopAgent(consumerKey);
				String consumerIndexRoot = indexingService.getConsumerIndexRoot(consumerKey);
				File file = new File(consumerIndexRoot);
				if (file.exists()) {
					// The whole consumer index root is removed recursively, including the root
					// directory itself.
					emptyDir(file);
				}
			}
		} catch (TeamRepositoryException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		} catch (ConcurrentModificationException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		} catch (IOException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		} catch (IllegalResourceException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		}

		if (monitor != null) {
			monitor.worked(95);
			monitor.done();
		}
		return storageAreaList.size();
	}

	private void emptyDir(File dir) {
		// listFiles returns null for a plain file or an unreadable directory, in which case only
		// the delete below is attempted; delete failures are ignored.
		File[] content = dir.listFiles();
		if (content != null) {
			for (File file : content) {
				emptyDir(file);
			}
		}
		dir.delete();
	}


	// ======================================================================
	// Online migration helper methods
	// ======================================================================

	/** Return whether the timestamps of the given resource may be changed.
	 * While migrating, an existing resource allows this only if no revision ID
	 * is stored for its original item.
	 * @param resource the resource to check
	 * @return whether it is acceptable to change the timestamps
	 */
	public boolean allowTimestampChangeInMigration(Resource resource) {
		// Outside migration, and for new resources, timestamps may always be changed.
		if (!isMigrating() || resource.isNew()) {
			return true;
		}
		if (ResourceUtil.getStoredRevisionId(resource.getOriginalItem()) == null) {
			return true;
		}
		return false;
	}


	public void maskAsProcessed(com.ibm.team.jfs.sdk.storage.IResource resource) {
		try {
			resourceService.maskAsProcessed(((Resource) resource).getOriginalItem());
		} catch (TeamRepositoryException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}


	public boolean hasBeenProcessed(com.ibm.team.jfs.sdk.storage.IResource resource) {
		try {
			return resourceService.hasBeenProcessed(((Resource) resource).getOriginalItem());
		} catch (TeamRepositoryException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}


	public MigrationStatus getMigrationStatus(String handlerId) throws TeamRepositoryException {
		IPersistentMappingService persistentMappingService = (IPersistentMappingService) getService(IPersistentMappingService.class);
		IInternalTransactionService transactionService = (IInternalTransactionService) getService(IInternalTransactionService.class);
		ResourceService.ResourceServiceProperties properties = new ResourceService.ResourceServiceProperties(transactionService, persistentMappingService);
		try {
			String s = properties.getMigrationStatus(handlerId);
			// No stored status yields an empty status whose fields are null, meaning nothing has
			// been processed yet.
			if (s == null) {
				return new MigrationStatus();
			}
			return JSON_PARSER.parse(s, MigrationStatus.class);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	public void saveMigrationStatus(String handlerId, MigrationStatus migrationStatus) throws TeamRepositoryException {
		IPersistentMappingService persistentMappingService = (IPersistentMappingService) getService(IPersistentMappingService.class);
		IInternalTransactionService transactionService = (IInternalTransactionService) getService(IInternalTransactionService.class);
		ResourceService.ResourceServiceProperties properties = new ResourceService.ResourceServiceProperties(transactionService, persistentMappingService);
		try {
			String s;
			// A null status is stored as null, which clears the stored status so the next read
			// returns an empty one.
			if (migrationStatus == null) {
				s = null;
			} else {
				s = JSON_SERIALIZER.serialize(migrationStatus);
			}
			properties.setMigrationStatus(handlerId, s);
		} catch (SerializeException e) {
			throw new TeamRepositoryException(e);
		}
	}

	public <E> E runInTransaction(IRepositoryRunnable<E> block) throws TeamRepositoryException {
		// The false flag is passed to the transaction service as-is for every block run here.
		return ((IInternalTransactionService) getService(IInternalTransactionService.class)).runInTransaction(false, block);
	}

	/** Switches the online migration state and waits until no model flattening is in progress. */
	private void startOnlineMigration() throws TeamRepositoryException {
		// State 2 is set first and state 1 only after the flattening state reads 0; the wait polls
		// every 5 seconds with no upper bound, and an interrupt is swallowed so the loop keeps
		// waiting.
		resourceService.setOnlineMigrationState(2);
		for (int flatteningState = resourceService.getModelFlatteningState(); flatteningState != 0; flatteningState = resourceService.getModelFlatteningState()) {
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException e) {
			}
		}
		resourceService.setOnlineMigrationState(1);
	}

	/** Logs each handler whose new version is above its stored version, or that no migration is needed. */
	private void checkMigrationNeeded(List<OnlineMigrationHandlerProxy> proxies) throws TeamRepositoryException {
		boolean migrationNeeded = false;
		for (OnlineMigrationHandlerProxy proxy : proxies) {
			IOnlineMigrationHandler handler = proxy.getHandler();
			String handlerId = proxy.getId();
			int migratingToVersion = handler.getNewVersion();
			int storedHandlerVersion = resourceService.getStoredHandlerVersion(handlerId);
			// Migration is needed only when the handler's new version is strictly greater than its
			// stored version; equal or lower versions are left alone.
			if (migratingToVersion > storedHandlerVersion) {
				getLog().info(NLS.bind(Messages.getServerString("StorageService.MigrationHandlerMustMigrate"), //$NON-NLS-1$
						handlerId, new Object[] { storedHandlerVersion, migratingToVersion }));
				migrationNeeded = true;
			}
		}
		if (!migrationNeeded) {
			getLog().info(Messages.getServerString("StorageService.NoMigrationNeeded")); //$NON-NLS-1$
		}
	}
}
