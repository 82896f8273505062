package com.ibm.team.jfs.sdk.storage.internal;
import com.ibm.team.jfs.indexing.service.ChangeNotifier;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.ResourceWriteTransaction;
import com.ibm.team.jfs.indexing.service.internal.rdf.StorageAreaDescription;
import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.internal.impl.ResourceImpl;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.ItemResultWrapper;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.jfs.sdk.common.ConcurrentCreationException;
import com.ibm.team.jfs.sdk.common.ConcurrentModificationException;
import com.ibm.team.jfs.sdk.common.ForbiddenException;
import com.ibm.team.jfs.sdk.common.IllegalOperationException;
import com.ibm.team.jfs.sdk.common.IllegalResourceException;
import com.ibm.team.jfs.sdk.common.InternalServerErrorException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.storage.IChangeService;
import com.ibm.team.jfs.sdk.storage.IOnlineMigrationService;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.StorageOptions;
import com.ibm.team.jfs.sdk.storage.internal.nls.Messages;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.ItemWriteAccessController;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class StorageService extends AbstractService implements IStorageServiceInternal, IChangeService, IOnlineMigrationService, StorageAreaDescription.Context {

    private IHttpIndexingService indexingService;
	private String repositoryURL;
    IServerQueryService serverQueryService;
    IResourceServiceInternal resourceService;
    
	private ICounterService counterService;
	
  	private IRangeCounter commitCounter;
  	private IRangeCounter commitChangeCounter;
	private IRangeCounter deleteCounter;
    private IRangeCounter deleteResourceCounter;
    private IRangeCounter deleteHistoryCounter;
	private IRangeCounter discardCounter;
  
    /**
     * Commits every resource of a change in one write transaction. The change is refused with
     * ConcurrentModificationException as soon as any conflict is recorded under
     * "conflict/<changeId>/", so a change that has conflicts is never partly committed.
     */
    private void commitWithOptions(final String changeId, final StorageOptions storageOptions) throws JfsException {
		try {
			
			String conflictURL = "conflict/" + changeId; //$NON-NLS-1$
			IItemQueryResult conflicts = serverQueryService.queryItems(Queries.getAllConflictsForChange(), new Object[] { conflictURL + "/%" } );  //$NON-NLS-1$
			// The conflict result is closed in the finally block whether or not the throw happens,
			// so the query cursor is always released.
			try {
				if (conflicts.hasNext()) {
					throw new ConcurrentModificationException();
				}
			} finally {
				conflicts.close();
			}
			
			String resourceNotificationId = null;
			// In import mode no notification id is passed to the transaction; otherwise it is
			// "CHANGE " followed by the change id.
			boolean importMode = checkWritePermision();
			if (!importMode) {
				resourceNotificationId = "CHANGE " + changeId; //$NON-NLS-1$
			}
			
			runWriteTransaction(new ResourceWriteTransaction() {
				
				public IResourceHandle runWithResult() throws JfsException, TeamRepositoryException {
					
					IResourceHandle lastSaved = null;
					
					try {
						List<String> addedURLs = null;
						List<String> deletedURLs = null;
						String configurationId = createMapping(storageOptions);
						IItemQuery query = Queries.getAllResourcesInChange();
						IItemQueryResult queryResult = serverQueryService.queryItems(query, new Object[] { changeId });
						try {
							
							// An empty result means the change id matches no resources, either
							// because it never existed or because it was already committed, so
							// committing it twice fails here instead of doing nothing.
							if (!queryResult.hasNext()) {
								throw new IllegalOperationException(NLS.bind(Messages.getClientString("StorageService.ChangeNotExistOrCommitted"), changeId, new Object[0])); //$NON-NLS-1$
							}
							while (queryResult.hasNext()) {
								// Handles are fetched in pages of 250, so a change with 600
								// resources takes three pages of 250, 250 and 100.
								IItemHandle[] handles = queryResult.nextHandles(250); // Fetch the handles in pages of 250
								for (int i = 0, length2 = handles.length; i < length2; i++) {
									IItemHandle handle = handles[i];
									ResourceImpl resource = (ResourceImpl) resourceService.basicFetchResource(handle, changeId);
									// A handle that no longer resolves within this change means
									// another writer removed it after the query ran, which is
									// reported as a concurrent modification.
									if (resource == null) {
										throw new ConcurrentModificationException();
									}
									
									// The added and deleted URL lists are only built when storage
									// options produce a configuration mapping; otherwise both stay
									// null. Archived resources count as deletions and all others
									// as additions.
									if (configurationId != null) {
										if (resource.isArchived()) {
											if (deletedURLs == null) {
												deletedURLs = new ArrayList<String>();
											}
											
											deletedURLs.add(completeStorageURI(resource.getUri()));
										} else {
											if (addedURLs == null) {
												addedURLs = new ArrayList<String>();
											}
											
											addedURLs.add(completeStorageURI(resource.getUri()));
										}
									}
									
									// Resources under "changes/" are saved from their marker. Any
									// other resource is saved from a working copy whose change id
									// is cleared, so it stops belonging to the change once
									// committed.
									if (resource.getUri().startsWith("changes/")) { //$NON-NLS-1$
										lastSaved = resourceService.basicSaveResourceFromMarker(resource, true);										
									} else {
										ResourceImpl oldResource = resource;
										resource = (ResourceImpl)(Object) resource.getWorkingCopy();
										ResourceUtil.setChangeId(resource, null);
										lastSaved = resourceService.basicSaveResource2(resource, oldResource, null, true, true);
									}
								}
							}
						} finally {
							queryResult.close();
						}
						
						// The configuration is updated once, after all pages are processed, inside
						// the same transaction. Either list may still be null if no resource fell
						// into that group.
						if (configurationId != null) {
							updateConfiguration(storageOptions, addedURLs, deletedURLs);
						}
						return lastSaved;
					} catch (ConcurrentModificationException e) {
						throw new TeamRepositoryException(e.getMessage(), e);
					} catch (ConcurrentCreationException e) {
						throw new TeamRepositoryException(e.getMessage(), e);
					}
				}
			}, resourceNotificationId);
		} catch (TeamRepositoryException e) {
			// Only causes that are JfsException are rethrown as they are; every other failure
			// becomes InternalServerErrorException.
			if (e.getCause() instanceof JfsException) {
				throw (JfsException) e.getCause();
			}
			throw new InternalServerErrorException(e.getMessage(), e);
		}
    }

    public void commitChange(String changeId) throws JfsException {
        final long start = System.currentTimeMillis();
        
        try {
            commitWithOptions(changeId, null);
        } finally {
            // The counter is created lazily on first use and updated in finally, so elapsed time
            // is recorded even when the commit throws.
            if (commitChangeCounter == null) {
            	commitChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.commitChange()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            counterService.updateCounter(commitChangeCounter, System.currentTimeMillis() - start);
        }
    }
    
    public void commit(String changeId, StorageOptions storageOptions) throws JfsException {
        final long start = System.currentTimeMillis();
        
        try {
        	commitWithOptions(changeId, storageOptions);
        } finally {
            if (commitCounter == null) {
            	commitCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.commit()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            counterService.updateCounter(commitCounter, System.currentTimeMillis() - start);
        }
    }
  
    public String completeStorageJPI(String relativeResourceURI) {
        return completeStorageURI(relativeResourceURI);
    }
  
    public String completeStorageURI(String relativeResourceURI) {
    	// The result is a plain concatenation, so the relative URI must not begin with a separator
    	// if repositoryURL already ends with one.
    	return repositoryURL + relativeResourceURI;
    }
    
    private Timestamp convertToTimestamp(Date date) {
        // A null date maps to a null timestamp.
        return  date == null ? null : new Timestamp(date.getTime());
    }

    /**
     * Copy the content fields of one resource to another.
     */
    private void copyContenValues(com.ibm.team.jfs.sdk.storage.IResource source, com.ibm.team.jfs.sdk.storage.IResource target) throws JfsException {

        target.setCharacterEncoding(source.getCharacterEncoding());
        target.setContent(source.getContent());
        target.setContentLength(source.getContentLength());
        target.setContentType(source.getContentType());
        target.setContextUri(source.getContextUri());
        target.setComponentUri(source.getComponentUri());
    }
    
    /**
     * Current Time in milliseconds
     */
    private long currentTimeMillis() {
    	try {        
    		// If the time service cannot be obtained, the local system clock is used instead.
    		return ((ITimeService) getService(ITimeService.class)).getCurrentTimeMillis();
    	} catch (TeamRepositoryException e) {
    		return System.currentTimeMillis();
    	}
    }
    
	private void deleteUpdateConfiguration(final com.ibm.team.jfs.sdk.storage.IResource resource, final StorageOptions storageOptions) throws JfsException {

		// The configuration update and the delete share one transaction only when a configuration
		// mapping exists and the resource is not part of a change. Every other case goes straight
		// to a non-batch delete.
		String configurationId = createMapping(storageOptions);
		if (configurationId != null && resource.getChange() == null) {
	        try {
	        	String resourceNotificationId = null;
	        	boolean importMode = checkWritePermision();
	        	if (!importMode) {
	        		resourceNotificationId = "DELETE IN CONFIGURATION: " + ((Resource) resource).getInternalUri(); //$NON-NLS-1$
	       		}
	        	
	        	IResourceHandle result = runWriteTransaction(new ResourceWriteTransaction() {
	        		public IResourceHandle runWithResult() throws Exception {

	        			String storageURL = completeStorageURI(resource.getUri());
		            	updateConfiguration(storageOptions, null, Arrays.asList(new String[] { storageURL }));
		            	
		            	// This delete runs in batch mode, so it does not start its own
		            	// notification and does not set the item on the resource. Both are handled
		            	// by this outer transaction and the result check below.
		            	return delete(resource, storageOptions, true);
	        		}
	        	}, resourceNotificationId);
	        	
	        	if (result != null) {
	        		((Resource) resource).setItem(result, false);
	        	}
			} catch (TeamRepositoryException e) {
				throw new InternalServerErrorException(e.getMessage(), e);
			}
		} else {
			delete(resource, storageOptions, false);
		}
	}
	
	IResourceHandle delete(com.ibm.team.jfs.sdk.storage.IResource resource, StorageOptions storageOptions, boolean batch) throws JfsException {
		// When history deletion is requested, the deleteHistory flag is chosen over the plain
		// delete. In both branches, ignoring state means a stale or new resource is refetched
		// before the delete.
		if (storageOptions != null && storageOptions.deleteHistory) {
			if (isIgoringState(resource)) {
				return deleteHistoryWithNoStateCheck(resource, batch);
			} else {
				return deleteHistoryWithStateCheck(resource, batch);
			}
		} else {
			return delete(resource, batch);
		}
	}

    public void delete(com.ibm.team.jfs.sdk.storage.IResource resource) throws JfsException {
        final long start = System.currentTimeMillis();
        
        try {
			deleteUpdateConfiguration(resource, null);
		} finally {
            if (deleteCounter == null) {
                deleteCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.delete()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            counterService.updateCounter(deleteCounter, System.currentTimeMillis() - start);
        }
    }
    

    public void deleteResource(com.ibm.team.jfs.sdk.storage.IResource resource, StorageOptions storageOptions) throws JfsException {
        final long start = System.currentTimeMillis();
        
        try {
			deleteUpdateConfiguration(resource, storageOptions);
		} finally {
            if (deleteResourceCounter == null) {
                deleteResourceCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.deleteResource()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            counterService.updateCounter(deleteResourceCounter, System.currentTimeMillis() - start);
        }
    }

    /**
     * Helper function to do the actual work of the delete function
     */
    protected IResourceHandle delete(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {

		assertNotNull(resource);
	    if (isIgoringState(resource)) {
	    	return deleteWithNoStateCheck(resource, batch);
	    } else {
	    	return deleteWithStateCheck(resource, batch);
	    }
    }
    
    /**
     * Runs the actual delete in a write transaction. Storage areas are always deleted with batch
     * set to true internally, so their child deletes do not set items on each child resource.
     */
    private IResourceHandle delete(final com.ibm.team.jfs.sdk.storage.IResource resource, final boolean importMode, final boolean deleteHistory, final boolean batch) throws JfsException {
    	
    	try {
			
	        IResourceHandle item = null;
			try {
		        String resourceNotificationId = null;
				// A notification id is produced only when the delete is neither in import mode nor
				// part of a batch; batch callers supply their own.
				if (!importMode && !batch) {
					resourceNotificationId = "DELETED " + ((Resource) resource).getInternalUri(); //$NON-NLS-1$
				}
				
		    	item = runWriteTransaction(new ResourceWriteTransaction() {
	
					public IResourceHandle runWithResult() throws JfsException, TeamRepositoryException {
	
				    	return (resource instanceof IStorageArea ? deleteStorageArea((IStorageArea) resource, importMode, deleteHistory, true) 
				    														  : deleteResource(resource, importMode, deleteHistory, batch));
		    		}
				}, resourceNotificationId);
			} finally {
			    // These updates sit in finally so that, while migrating, the index still reflects
			    // whatever item was written, even if a later step throws.
			    if (item != null && !batch) {
			        Resource rsc = (Resource) resource;
			        rsc.setItem(item, false);
			    }
			    
			    if (resourceService.isMigrating()) {
		        	if (item != null) {
		        		indexingService.migrateIndex(item);
		        	}
		        }
	        }
	    	return item;
    	} catch (LicenseNotGrantedException e) {
			throw new ForbiddenException(e.getMessage(), e);
    	} catch (TeamRepositoryException e) {
    		throw new InternalServerErrorException(e.getMessage(), e);
    	}
    }
    	
    private ChangeNotifier getChangeNotifier(String consumerKey) {
    	return indexingService.changeNotifier(consumerKey);
    }

    public void deleteHistory(com.ibm.team.jfs.sdk.storage.IResource resource) throws JfsException {
        final long start = System.currentTimeMillis();
        
        try {
			deleteUpdateConfiguration(resource, StorageOptions.deleteHistory());
		} finally {
            if (deleteHistoryCounter == null) {
                deleteHistoryCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.deleteHistory()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            counterService.updateCounter(deleteHistoryCounter, System.currentTimeMillis() - start);
        }
    }
    private IResourceHandle deleteHistoryWithNoStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {

    	// A new resource has no stored state to compare, so it is fetched first. For an existing
    	// resource, one concurrent-modification failure is retried once with a freshly fetched
    	// copy; a second failure propagates.
    	if (isNew(resource)) {
    		com.ibm.team.jfs.sdk.storage.IResource fetchedResource = fetch(resource);
    		return deleteHistoryWithStateCheck(fetchedResource, batch);
    	} else {
    		try {
    			return deleteHistoryWithStateCheck(resource, batch);
    		} catch (ConcurrentModificationException e) {
    			com.ibm.team.jfs.sdk.storage.IResource fetchedResource = fetch(resource);
    			return deleteHistoryWithStateCheck(fetchedResource, batch);
    		}
    	}
    }

    private IResourceHandle deleteHistoryWithStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
       	try {
       		boolean importMode = checkWritePermision();
	        ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));

	        if (isNew(resource)) {
	            throw new IllegalResourceException(Messages.getClientString("StorageService.CannotDeleteUnexistingResource2")); //$NON-NLS-1$
	        }
	        
	        // In import mode a delete may not carry an explicit revision id.
	        if (importMode && isSetRevisionId(resource)) {
	            throw new IllegalResourceException(Messages.getClientString("StorageService.SetRevisionIdNotSupportedOnDelete")); //$NON-NLS-1$
	        }
	        return delete(resource, importMode, true, batch);
        } catch (LicenseNotGrantedException e) {
        	throw new ForbiddenException(e.getMessage(), e);
        } catch (TeamRepositoryException e) {
    		throw new InternalServerErrorException(e.getMessage(), e);
    	}
    }

 	IResourceHandle deleteResource(com.ibm.team.jfs.sdk.storage.IResource resource, boolean importMode, boolean deleteHistory, boolean batch) throws TeamRepositoryException, JfsException {
 		
 		try {
 			
	        IResourceHandle result = null;
	    	IResource item = getInternalItem(resource);
	    	
	    	checkItemAvailability(item, importMode);
	    	
			try {
				// Import mode temporarily grants write access to the current thread and always
				// restores the previous state in finally. Storage areas are archived and other
				// items are deleted outright.
				if (importMode) {
					Boolean oldState = ItemWriteAccessController.setCurrentThreadAllowedAccess();
					try {
					    boolean isStorageArea = item.getItemType().equals(IApplicationStorageArea.ITEM_TYPE);
	
					    if (isStorageArea) {
					        result = resourceService.archiveResource(item, ((Resource) resource).getOriginalItem(), batch);
					    } else {
						    resourceService.deleteResource(item, batch);
					    }
					} finally {
						ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldState);
					}
				} else {
					boolean historyEnabled = historyEnabled(item);
					// With history enabled, a normal delete archives the resource. Requesting
					// history deletion, or having history disabled, goes through the no-history
					// archive path instead.
					if (historyEnabled && !deleteHistory) {
					    result = resourceService.archiveResource(item, ((Resource) resource).getOriginalItem(), batch);
					} else {
					    result = archiveResourceNoHistoryMode(item, ((Resource) resource).getOriginalItem(), batch, deleteHistory);
					}
				}
			} catch (ConcurrentModificationException e) {
				// On a concurrent modification, a resource that is not a storage area is first
				// checked against its storage area. That check may throw a more specific error
				// before the original exception is rethrown.
				if (!(resource instanceof IStorageArea)) {
					checkStorageAreaAvailability(resource.getStorageAreaName(), resource.getChange());
				}
				throw e;
			}
			return result;
    	} catch (PermissionDeniedException e) {
    		throw new ForbiddenException("StorageService.UserNotAuthorizedToGetResource", e); //$NON-NLS-1$
		} catch (LicenseNotGrantedException e) {
			throw new ForbiddenException(e.getMessage(), e);
		}
    }

 	IResourceHandle deleteStorageArea(IStorageArea storageArea, final boolean importMode, final boolean deleteHistory, boolean batch) throws JfsException {
 		
 		try {
 			// History is never kept when deleteHistory is requested; otherwise it follows the
 			// storage area's own history setting.
 			boolean withHistory = deleteHistory ? false : historyEnabled(getInternalItem(storageArea));
 			IServerQueryService queryService = (IServerQueryService) getService(IServerQueryService.class);
 			Object[] parameters = new Object[] { storageArea.getUri() + "/%" }; //$NON-NLS-1$
 			ItemResultWrapper aResult = new ItemResultWrapper(queryService.queryItems(getAllResourcesForStorageAreaQuery(), parameters));
 			IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
 			try {
 				// The handle array is reused as the page buffer, so each page holds at most 100
 				// resources of the area.
 				IItemHandle[] handles = new IItemHandle[100];
 				while (aResult.hasNext()) {
 					handles = aResult.nextHandles(handles);
 					for (IItem storageAreaItem : itemService.fetchItems(handles, IRepositoryItemService.COMPLETE)) {
 						try {
 					        // Items the fetch did not return are skipped.
 					        if (storageAreaItem != null) {
 					            IResource res = (IResource) storageAreaItem;
 					            if (withHistory && !importMode) {
 					                String changeId = ResourceUtil.getChangeId(res, resourceService.isFlattenedModel());
 					                // Resources that are already archived and belong to no change
 					                // are skipped, so they are not archived a second time.
 					                if (changeId != null) {
 						                IResourceHandle archivePredecessor = resourceService.basicFindPredecessor(res);
 					                
 						                if (archivePredecessor == null) {
 						                    // The resource has no predecessor: record a conflict for the change instead of archiving it
 						                    resourceService.createConflictForChange(res, batch);
 						                	continue;
 						                }
 					                
 						                // Clear the change id on a working copy before archiving
 						                res = (IResource) res.getWorkingCopy();
 						                ResourceUtil.setChangeId(res, null);
 					                } else if (res.isArchived()) {
 					                	continue;
 					                }
 					                    
 					                resourceService.archiveResource(res, (IResource) storageAreaItem, batch);
 					            } else if (!importMode) {
 					                resourceService.deleteResource((IResource) storageAreaItem, batch);
 					            } else {
 									Boolean oldState = ItemWriteAccessController.setCurrentThreadAllowedAccess();
 									try {
 						                resourceService.deleteResource((IResource) storageAreaItem, batch);
 									} finally {
 										ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldState);
 									}
 					            }
 					        }
 					    } catch (TeamRepositoryException e) {
 					        getLog().error(NLS.bind(Messages.getServerString("StorageService.ErrorDeletingResource"), ((IResource) storageAreaItem).getUri(), new Object[] { storageArea.getUri() }), e); //$NON-NLS-1$
 					        continue;
 					    }
 					}
 				}
 			} finally {
 				aResult.close();
 			}
 			
 			// The storage area itself is deleted only after all its children have been handled.
 			IResourceHandle resource = deleteResource(storageArea, importMode, deleteHistory, batch);
 			return resource;
 		} catch (LicenseNotGrantedException e) {
 	    	throw new ForbiddenException(e.getMessage(), e);
 	    } catch (TeamRepositoryException e) {
 	    	throw new InternalServerErrorException(e.getMessage(), e);
 	    }
 	}

    /**
     * Deletes the resource, fetching it again when it is new or was concurrently modified.
     */
    private IResourceHandle deleteWithNoStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
    	// Same retry rule as the history variant: fetch first when new, otherwise retry once after
    	// a concurrent modification.
    	if (isNew(resource)) {
    		com.ibm.team.jfs.sdk.storage.IResource fetchedResource = fetch(resource);
    		return deleteWithStateCheck(fetchedResource, batch);
    	} else {
    		try {
    			return deleteWithStateCheck(resource, batch);
    		} catch (ConcurrentModificationException e) {
    			com.ibm.team.jfs.sdk.storage.IResource fetchedResource = fetch(resource);
    			return deleteWithStateCheck(fetchedResource, batch);
    		}
    	}
    }

    private IResourceHandle deleteWithStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
    	try {
    		boolean importMode = checkWritePermision();
	        ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));

	        if (isNew(resource)) {
	            throw new IllegalResourceException(Messages.getClientString("StorageService.CannotDeleteUnexistingResource")); //$NON-NLS-1$
	        }
	        
	        // Import mode does not delete the resource here; it saves an update that marks it
	        // deleted, keeping the given state.
	        if (importMode) {
	        	//When working in import mode the state is saved.
	        	return saveUpdate(resource, true, importMode, batch);
	        }
	        return delete(resource, importMode, false, batch);
    	} catch (LicenseNotGrantedException e) {
    		throw new ForbiddenException(e.getMessage(), e);
    	} catch (TeamRepositoryException e) {
    		throw new InternalServerErrorException(e.getMessage(), e);
    	}
    }

	public void discard(String changeId, StorageOptions storageOptions) throws JfsException {
        final long start = System.currentTimeMillis();
        try {
        	// The storage options are not used by discard.
        	internalDiscard(changeId);
        } finally {
            if (discardCounter == null) {
            	discardCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.discard()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            counterService.updateCounter(discardCounter, System.currentTimeMillis() - start);
        }
	}
}
