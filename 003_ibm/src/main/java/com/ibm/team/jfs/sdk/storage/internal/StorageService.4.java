package com.ibm.team.jfs.sdk.storage.internal;
import com.ibm.team.jfs.indexing.service.internal.rdf.StorageAreaDescription;
import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.internal.impl.ResourceImpl;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.ItemResultWrapper;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.jfs.sdk.common.ForbiddenException;
import com.ibm.team.jfs.sdk.common.IllegalOperationException;
import com.ibm.team.jfs.sdk.common.InternalServerErrorException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.JfsRuntimeException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.common.ServiceUnavailableException;
import com.ibm.team.jfs.sdk.common.StorageAreaGoneException;
import com.ibm.team.jfs.sdk.common.StorageAreaNotFoundException;
import com.ibm.team.jfs.sdk.storage.IChangeCollector;
import com.ibm.team.jfs.sdk.storage.IChangeService;
import com.ibm.team.jfs.sdk.storage.IOnlineMigrationService;
import com.ibm.team.jfs.sdk.storage.IResourceCollector;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.ResourceFilter;
import com.ibm.team.jfs.sdk.storage.StorageOptions;
import com.ibm.team.jfs.sdk.storage.internal.nls.Messages;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

public class StorageService extends AbstractService implements IStorageServiceInternal, IChangeService, IOnlineMigrationService,
		StorageAreaDescription.Context {
	private static final ResourceFilter DEFAUT_FILTER = new ResourceFilter();

	IServerQueryService serverQueryService;
	IResourceServiceInternal resourceService;
	
	public class IteratorData {
		public IDataQuery dataQuery = null;
		public Object[] queryParameters = null;
	}
	
	private ICounterService counterService;
	private IRangeCounter collectChangedResourcesCounter;
	private IRangeCounter discardChangeCounter;
	private IRangeCounter discardChangedResourceCounter;
	private IRangeCounter discardResourceChangeCounter;
	private IRangeCounter fetchCounter;
	private IRangeCounter fetchResourceCounter;
	private IRangeCounter fetchInChangeCounter;
	private IRangeCounter fetchResourceInChangeCounter;
	private IRangeCounter fetchLastRevisionCounter;
	private IRangeCounter fetchRevisionCounter;
	private IRangeCounter findChangedResourcesCounter;

	public void discardChange(final String changeId) throws JfsException {
		long elapsed = System.currentTimeMillis();
		
		try {
			internalDiscard(changeId);
		} finally {
			// The counter is created the first time it is needed. It is updated in the finally
			// block so that failed calls are timed too.
			if (discardChangeCounter == null)
				discardChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.discardChange()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			counterService.updateCounter(discardChangeCounter, System.currentTimeMillis() - elapsed);
		}
	}
	
	private void internalDiscard(final String changeId) throws JfsException {
		try {
			ITransactionRunnable<Object> transaction = new ITransactionRunnable<Object>() {
				public JfsRuntimeException run() throws TeamRepositoryException {
					String conflictURL = new StringBuilder("conflict/").append(changeId).toString(); //$NON-NLS-1$
					// Conflict resources live under "conflict/<changeId>/", so the pattern adds
					// "/%" to match every conflict of this change. They are removed before the
					// resources of the change are undone, all within the same transaction.
					IItemQueryResult conflicts = serverQueryService.queryItems(Queries.getAllConflictsForChange(), new Object[] { new StringBuilder(conflictURL).append("/%").toString() }); //$NON-NLS-1$
					try {
						while (conflicts.hasNext()) {
							IResource conflict = resourceService.basicFetchResource(conflicts.nextHandle(), changeId);
							if (conflict!=null)
							{
								resourceService.basicDeleteResource(conflict, true);
							}
						}
					} finally {
						conflicts.close();
					}
				    IItemQuery query = Queries.getAllResourcesInChange();
			       IItemQueryResult queryResult = serverQueryService.queryItems(query, new Object[] { changeId });
			       try {
			           
			           while (queryResult.hasNext()) {
			        	   // Handles are read in batches of 250 to limit the size of each fetch. A
			        	   // null fetch result, for example a resource the caller cannot see, is
			        	   // skipped.
			        	   IItemHandle[] handles = queryResult.nextHandles(250);
			        	   for (int i = 0, length = handles.length; i < length; i++) {
				               IItemHandle handle = handles[i];
				               ResourceImpl resource = (ResourceImpl) resourceService.basicFetchResource(handle, changeId);
                            if (resource!=null)
                            {
	                            // A resource under "changes/" is only a change marker left when
	                            // the change deleted the resource, so the marker is deleted. Any
	                            // other resource has its pending change undone.
	                            if (resource.getUri().startsWith("changes/")) //$NON-NLS-1$
	                            {
	                               //If the change transaction delete the resource, only the change marker is still there
	                               resourceService.basicDeleteResource(resource, true);
	                            } else
	                            {
	                               resourceService.basicUndoChange(resource, true);
	                            }
                            }
			        	   }
			           }
					} finally {
					    queryResult.close();
					}
					return null;
				}
			};
			
			ITransactionService txService = (ITransactionService) getService(ITransactionService.class);
			// Runs in a write transaction, so deleting conflicts and undoing resources either all
			// commit or none do.
			txService.runInTransaction(false, transaction);
		} catch (TeamRepositoryException e) {
			// A JfsException wrapped by the transaction layer is rethrown as it was; any other
			// repository failure becomes an internal server error.
			if (e.getCause() instanceof JfsException)
			    throw (JfsException) e.getCause();
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}

	public void discardChangedResource(final String changeId,
			final String storageAreaName, final String name,
			final StorageOptions storageOptions) throws JfsException {
		long elapsed = System.currentTimeMillis();
		try {
			// A change id is required; without one there is no pending change to discard.
			if (changeId == null)
				throw new IllegalOperationException(Messages
						.getServerString("StorageService.ChangeMustNotBeNull")); //$NON-NLS-1$
			resourceService.basicDiscardResourceChange(changeId, storageAreaName, name);
		} catch (TeamRepositoryException e) {
			if (e.getCause() instanceof JfsException)
				throw (JfsException) e.getCause();
			throw new InternalServerErrorException(e.getMessage(), e);
		} finally {
			if (discardChangedResourceCounter == null)
				discardChangedResourceCounter = counterService
						.createRangeCounter(
								"JFS Java APIs", //$NON-NLS-1$
								"IChangeService.discardChangedResource()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$
			counterService.updateCounter(discardChangedResourceCounter,
					System.currentTimeMillis() - elapsed);
		}
	}

	public void discardResourceChange(final String changeId,
			final String storageAreaName, final String name) throws JfsException {
		long elapsed = System.currentTimeMillis();
		try {
            if (changeId == null)
                throw new IllegalOperationException(Messages
                        .getServerString("StorageService.ChangeMustNotBeNull")); //$NON-NLS-1$
			resourceService.basicDiscardResourceChange(changeId, storageAreaName, name);
		} catch (TeamRepositoryException e) {
			if (e.getCause() instanceof JfsException)
				throw (JfsException) e.getCause();
			throw new InternalServerErrorException(e.getMessage(), e);
		} finally {
			if (discardResourceChangeCounter == null)
				discardResourceChangeCounter = counterService
						.createRangeCounter(
								"JFS Java APIs", //$NON-NLS-1$
								"IChangeService.discardResourceChange()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$
			counterService.updateCounter(discardResourceChangeCounter,
					System.currentTimeMillis() - elapsed);
		}
	}

	private com.ibm.team.jfs.sdk.storage.IResource fetch(com.ibm.team.jfs.sdk.storage.IResource resource) throws JfsException {
		// A storage area is looked up by its name alone, with no storage area name.
		if (resource instanceof IStorageArea)
			return internalFetch(null, null, resource.getName(), null);
		else
			return internalFetch(null, resource.getStorageAreaName(), resource.getName(), null);
	}
	
	public com.ibm.team.jfs.sdk.storage.IResource fetch(String storageAreaName, String name) throws ResourceNotFoundException, ResourceGoneException, ForbiddenException, ServiceUnavailableException, StorageAreaNotFoundException, StorageAreaGoneException {
      long elapsed = System.currentTimeMillis();
      try {
          return internalFetch(null, storageAreaName, name, null);
      } finally {
          if (fetchCounter == null)
              fetchCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.fetch()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          counterService.updateCounter(fetchCounter, System.currentTimeMillis() - elapsed);
      }
    }
	
	public com.ibm.team.jfs.sdk.storage.IResource fetchResource(String storageAreaName, String name, StorageOptions storageOptions) throws JfsException {
      long elapsed = System.currentTimeMillis();
      try {
          return internalFetch(null, storageAreaName, name, storageOptions);
      } finally {
          if (fetchResourceCounter == null)
              fetchResourceCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.fetchResource()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          counterService.updateCounter(fetchResourceCounter, System.currentTimeMillis() - elapsed);
      }
    }
	
	public com.ibm.team.jfs.sdk.storage.IResource fetchInChange(String changeId, String storageAreaName, String name) throws ResourceNotFoundException, ResourceGoneException, ForbiddenException, ServiceUnavailableException, StorageAreaNotFoundException, StorageAreaGoneException {
         long elapsed = System.currentTimeMillis();
         try {
             return internalFetch(changeId, storageAreaName, name, null);
         } finally {
             if (fetchInChangeCounter == null)
                 fetchInChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.fetchInChange()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
             counterService.updateCounter(fetchInChangeCounter, System.currentTimeMillis() - elapsed);
         }
   }
	
	public com.ibm.team.jfs.sdk.storage.IResource fetchResourceInChange(String changeId, String storageAreaName, String name, StorageOptions storageOptions) throws JfsException {
         long elapsed = System.currentTimeMillis();
         try {
             return internalFetch(changeId, storageAreaName, name, storageOptions);
         } finally {
             if (fetchResourceInChangeCounter == null)
                 fetchResourceInChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.fetchResourceInChange()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
             counterService.updateCounter(fetchResourceInChangeCounter, System.currentTimeMillis() - elapsed);
         }
   }
	
	/**
	 * Looks up the resource as seen in the given change, or the committed resource when changeId
	 * is null. With fetchLastRevision, a gone storage area is reported as not found and the item
	 * is returned without the usual availability check. With fetchRevision, the requested revision
	 * of the item is returned instead.
	 */
	private com.ibm.team.jfs.sdk.storage.IResource internalFetch(String changeId, String storageAreaName, String name, StorageOptions storageOptions) throws ServiceUnavailableException, ResourceNotFoundException, StorageAreaNotFoundException, StorageAreaGoneException, ResourceGoneException, ForbiddenException {
	    // Resource URIs depend on the public URL, so it is checked before any lookup.
	    ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
	    try {
          if (name == null)
              throw new IllegalArgumentException(Messages.getServerString("StorageService.NameMustNotBeNull1")); //$NON-NLS-1$

          String uri = ResourceUtil.getResourceURI(storageAreaName, name);

          // The raw lookup is tried first, and the basic lookup is used only when it finds
          // nothing.
          IResource item = getResourceRaw(uri, changeId);
          if (item == null) {
              item = basicGetResource(uri, changeId);
          }

          if (storageOptions != null) {
              if (storageOptions.fetchLastRevision) {
                  try
                  {
                      checkItemStorageAreaAvailability(item);
                  } catch (StorageAreaGoneException e)
                  {
                      throw new StorageAreaNotFoundException(item.getUri());
                  }
                  if (item instanceof IApplicationStorageArea)
                      return new StorageArea((com.ibm.team.jfs.resource.internal.Resource) item, false, this);
                  else
                      return new Resource((com.ibm.team.jfs.resource.internal.Resource) item, false, this);
              } else if (storageOptions.fetchRevision != null) {
                  checkItemStorageAreaAvailability(item);
               IResource state = getRevision(item, storageOptions.fetchRevision);
               if (state instanceof IApplicationStorageArea)
                   return new StorageArea((com.ibm.team.jfs.resource.internal.Resource) state, false, this);
               else
                   return new Resource((com.ibm.team.jfs.resource.internal.Resource) state, false, this);
              }
          }

          //Check the availability of the storage area if we haven't found the resource nor the corresponding marker
			if (item == null && storageAreaName != null)
			    checkStorageAreaAvailability(storageAreaName, changeId);
          
          checkItemAvailability(item, true, false);
          
          return newResource(item);
	    } catch (PermissionDeniedException e) {
	        throw new ForbiddenException(e.getMessage(), e);
		} catch (LicenseNotGrantedException e) {
			throw new ForbiddenException(e.getMessage(), e);
		} catch (TeamRepositoryException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
	    }
	}
	
	public com.ibm.team.jfs.sdk.storage.IResource newResource(IResource item) {
	      if (item instanceof IApplicationStorageArea)
             return new StorageArea((com.ibm.team.jfs.resource.internal.Resource) item, false, this);
         else
             return new Resource((com.ibm.team.jfs.resource.internal.Resource) item, false, this);
	}
	
	public com.ibm.team.jfs.sdk.storage.IResource fetchLastRevision(String storageAreaName, String name) throws StorageAreaNotFoundException, StorageAreaGoneException, ResourceNotFoundException, ResourceGoneException, ServiceUnavailableException, ForbiddenException {
         long elapsed = System.currentTimeMillis();
         // Only fetchLastRevision is set, so internalFetch takes the last revision branch.
         StorageOptions storageOptions = new StorageOptions();
         storageOptions.fetchLastRevision = true;
         try {
             return internalFetch(null, storageAreaName, name, storageOptions);
         } finally {
             if (fetchLastRevisionCounter == null)
                 fetchLastRevisionCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.fetchLastRevision()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
             counterService.updateCounter(fetchLastRevisionCounter, System.currentTimeMillis() - elapsed);
         }
	}

	public com.ibm.team.jfs.sdk.storage.IResource fetchRevision(String storageAreaName, String name, String revision) throws ResourceNotFoundException, ResourceGoneException, ServiceUnavailableException, ForbiddenException, StorageAreaNotFoundException, StorageAreaGoneException {
         long elapsed = System.currentTimeMillis();
         try {
             return internalFetch(null, storageAreaName, name, StorageOptions.fetchRevision(revision));
         } finally {
             if (fetchRevisionCounter == null)
                 fetchRevisionCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.fetchRevision()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
             counterService.updateCounter(fetchRevisionCounter, System.currentTimeMillis() - elapsed);
         }
	}

	public void collectChangedResources(String changeId, IChangeCollector collector, StorageOptions storageOptions) throws JfsException {
		long elapsed = System.currentTimeMillis();
		try {
			internalFindChangedResources(changeId, collector);
		} finally {
			if (collectChangedResourcesCounter == null)
				collectChangedResourcesCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.collectChangedResources()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			counterService.updateCounter(collectChangedResourcesCounter, System.currentTimeMillis() - elapsed);
		}
	}

	public void findChangedResources(String changeId, IChangeCollector collector) throws JfsException {
		long elapsed = System.currentTimeMillis();
		try {
			internalFindChangedResources(changeId, collector);
		} finally {
			if (findChangedResourcesCounter == null)
				findChangedResourcesCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.findChangedResources()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			counterService.updateCounter(findChangedResourcesCounter, System.currentTimeMillis() - elapsed);
		}
	}

	/**
	 * Both the change id and the collector are required and are checked before any query is run.
	 */
	private void internalFindChangedResources(String changeId, IChangeCollector collector) throws JfsException {
		try {
	        if (changeId == null)
	            throw new IllegalArgumentException("Change id must not be null"); //$NON-NLS-1$
	        if (collector == null)
	            throw new IllegalArgumentException("Collector must not be null"); //$NON-NLS-1$

	        ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
	        IResourceServiceInternal resourceServiceInternal = (IResourceServiceInternal) getService(IResourceServiceInternal.class);

	        ItemResultWrapper results = null;
	        try
	        {
		        IItemQueryResult result = ((IServerQueryService) getService(IServerQueryService.class)).queryItems(Queries.getAllResourcesInChange(), new Object[] { changeId });
		        results = new ItemResultWrapper(result);
		        while ( results.hasNext() )
		        {
		           IItemHandle handle = results.nextHandle();
		           IResource resource = resourceServiceInternal.basicFetchResource(handle, changeId);
                 if (resource==null)
                     continue;
		           String uri = resource.getUri();
		           // A change marker stands in for a resource deleted in this change. The live
		           // resource is looked up from the marker's URI, and the entry is skipped if that
		           // resource no longer exists or cannot be fetched.
		           if (uri.startsWith("changes/") ) //$NON-NLS-1$
		           {
		              String realURI = ResourceUtil.getResourceURIFromChangeMarker(resource, resourceService.isFlattenedModel());
		              handle = resourceServiceInternal.basicGetResourceHandle(realURI);
		              if (handle==null)
		                  continue;
		              resource = resourceServiceInternal.basicFetchResource(handle, changeId);
		               if (resource==null)
		                   continue;
		           }
		           // A false result from the collector stops the scan early; the query result is
		           // still closed in the finally block.
		           if(!collector.acceptResource(new Resource((com.ibm.team.jfs.resource.internal.Resource) resource, false, this)))
		               return;
		        }
	        }
	        finally
	        {
	           if ( results != null ) results.close();
	        }
		} catch (TeamRepositoryException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}
	
	private void findStorageAreaOrResources(String storageAreaUri, ResourceFilter filter, IResourceCollector collector) throws ServiceUnavailableException {
		try {
	        if (collector == null)
	            throw new IllegalArgumentException("Collector must not be null"); //$NON-NLS-1$
	        
	        // A null filter falls back to a shared default filter instance.
	        if (filter == null)
	        	filter = DEFAUT_FILTER;
	        ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
	        IResourceServiceInternal resourceServiceInternal = (IResourceServiceInternal) getService(IResourceServiceInternal.class);

	        boolean withHistory = isStorageAreaWithHistory(storageAreaUri);
	        boolean includeLive = filter.isLiveResourceIncluded();
	        boolean includeArchived = filter.isArchivedResourceIncluded();
	        // While a migration is running, versions up to the target model version are visible;
	        // otherwise only versions up to the stored model version are. Rows whose version is
	        // above this limit are never chosen.
	        int modelVersion = (resourceService.isMigrating()) ? resourceService.getMigratingModelVersion() : resourceService.getStoredModelVersion();
	        
	        IDataQueryResult results = null;
	        try
	        {
	        	IteratorData data = getIteratorData(storageAreaUri, filter);
	        	results = ((IServerQueryService) getService(IServerQueryService.class)).queryData(data.dataQuery, data.queryParameters);
		        String uri = null;
		        String originalUri = null;
		        // These hold the current candidate for the run being scanned; a null originalUri
		        // means no row has been seen yet.
		        int version = 0;
		        String changeId = null;
		        boolean archived = false;
		        long modified = 0;
		        
		        // Rows are expected in runs sharing one original URI; each run is reduced to a
		        // single candidate, which is only handed to the collector once the next run starts
		        // or the loop ends.
		        while ( results.hasNext() )
		        {
		           IDataRow row = results.nextDataRow();
		           String nextUri = row.getString(0);
		           String nextChangeId = row.getString(1);
		           boolean nextArchived = row.getBoolean(2);
		           if (resourceService.isFlattenedModel())
		           {
		        	   // In the flattened model each row stands alone, so no grouping is done, and
		        	   // rows with migrated URIs are skipped.
		        	   if (ResourceUtil.isMigratedUri(nextUri)) continue;
		               String nextOriginalUri = ResourceUtil.computeOriginalUri(nextUri);
		        	   if(!tryAccept(nextUri, nextOriginalUri, nextChangeId, nextArchived, withHistory, includeLive, includeArchived, collector, resourceServiceInternal))
		        		   return;
		           }
		           else
		           {
		        	   long nextModified = row.getLong(3);
		               String nextOriginalUri = ResourceUtil.computeOriginalUri(nextUri);
		        	   int nextVersion = ResourceUtil.extractVersion(nextUri);
                     // A row with a change id other than "migrated2" is a work in progress, so its
                     // archived flag and modification time come from the fetched state rather than
                     // from the row. After that it is treated as committed, with a null change id.
                     if (nextChangeId!=null && !nextChangeId.equals("migrated2")) //$NON-NLS-1$
                     {
                        //A work in progress: fetch the resource to get its current archived flag and modification date
                        UUID nextItemId = row.getUUID(4);
                        UUID nextStateId = row.getUUID(5);
                        IResource state = resourceServiceInternal.basicFetchState((IAuditableHandle) IResource.ITEM_TYPE.createItemHandle(nextItemId, nextStateId));
                        state = resourceServiceInternal.internalBasicFetchResource(state, null);
                        // If the state cannot be fetched for this caller, the row is skipped
                        // entirely and does not become the candidate for its original URI.
                        if (state==null)
                            continue;
                        nextChangeId = null;
                        nextArchived = state.isArchived();
                        nextModified = state.modified().getTime();
                     }
		        	   if (originalUri != null)
		        	   {
		        		   // Not the first record; two cases
		        		   if (!originalUri.equals(nextOriginalUri))
		        		   {
		        			   // Case 1: the original uri has changed
		        			   // Check if the previous version is still < model version, if yes, try to accept the previous resource
		        			   if (version <= modelVersion 
		        					   &&
		        					   !tryAccept(uri, originalUri, changeId, archived, withHistory, includeLive, includeArchived, collector, resourceServiceInternal) 
		        			   )
		        			   {
			        			   return;
		        			   }
		        			   // Now update the whole set of current values
		        			   uri = nextUri;
		        			   originalUri = nextOriginalUri;
		        			   version = nextVersion;
		        			   changeId = nextChangeId;
		        			   archived = nextArchived;
		        			   modified = nextModified;
		        		   }
		        		   else if (nextVersion <= modelVersion
		        				   && modified <= nextModified)
		        		   {
		        			   // Case 2: the original uri hasn't changed and the new version is <= modelVersion and modified >= we update all values
		        			   uri = nextUri;
		        			   originalUri = nextOriginalUri;
		        			   version = nextVersion;
		        			   changeId = nextChangeId;
		        			   archived = nextArchived;
		        			   modified = nextModified;
		        		   }
		        		   // In the other case, the record is ignored
		        	   }
		        	   else
		        	   {
		        		   // First record
		        		   uri = nextUri;
		        		   originalUri = nextOriginalUri;
		        		   version = nextVersion;
		        		   changeId = nextChangeId;
		        		   archived = nextArchived;
		        		   modified = nextModified;
		        	   }
		           }
		        }
				// The loop only accepts a candidate when a new original URI appears, so the last
				// run is still pending here and must be accepted after the loop. Dropping this
				// line silently loses the final resource of every listing in the non-flattened
				// model.
				if (!resourceService.isFlattenedModel() && originalUri != null && version <= modelVersion)
					tryAccept(uri, originalUri, changeId, archived, withHistory, includeLive, includeArchived, collector, resourceServiceInternal);
	        }
	        finally
	        {
	           if ( results != null ) results.close();
	        }
		} catch (TeamRepositoryException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}
}
