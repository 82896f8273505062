package com.ibm.team.jfs.sdk.storage.internal;

import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.rdf.StorageAreaDescription;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.sdk.common.ConcurrentCreationException;
import com.ibm.team.jfs.sdk.common.ConcurrentModificationException;
import com.ibm.team.jfs.sdk.common.IllegalOperationException;
import com.ibm.team.jfs.sdk.common.IllegalResourceException;
import com.ibm.team.jfs.sdk.common.InternalServerErrorException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.storage.IChangeService;
import com.ibm.team.jfs.sdk.storage.IOnlineMigrationHandler;
import com.ibm.team.jfs.sdk.storage.IOnlineMigrationService;
import com.ibm.team.jfs.sdk.storage.internal.migration.MigrationContext;
import com.ibm.team.jfs.sdk.storage.internal.nls.Messages;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StorageService extends AbstractService
    implements IStorageServiceInternal,
               IChangeService,
               IOnlineMigrationService,
               StorageAreaDescription.Context
           {


    private IHttpIndexingService indexingService;

    IResourceServiceInternal resourceService;

	private ScheduledExecutorService onlineMigrationScheduler = null;
	
	public void onlineMigration(final int numStatesPerRun, final int priority, final ICancelMonitor cancelMonitor) throws TeamRepositoryException {		
		boolean forceSuspend = false;
		
		try {
			// check whether a migration is needed
			List<OnlineMigrationHandlerProxy> proxies = OnlineMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
			// This check runs before suspending indexing, so if it throws nothing has been
			// suspended and the finally block has nothing to resume.
			checkMigrationNeeded(proxies);
			
			getLog().info(Messages.getServerString("StorageService.StartingOnlineMigration")); //$NLS-2$
			
			startOnlineMigration();
			// ensure that the index is caught up        
			
			if(!indexingService.isSuspended()) {
				try {
					indexingService.suspend();
					// mark it as suspended because we did it, so we need to resume it.
					forceSuspend = true;
				} catch (JfsHttpException e) {
					throw new TeamRepositoryException(e);
				}						
        	}
			
			getLog().info(Messages.getServerString("StorageService.StartingIndexCatchup")); //$NLS-2$
			indexingService.catchup();
			getLog().info(Messages.getServerString("StorageService.FinishedIndexCathcup")); //$NLS-2$
		
			// create a new processed index for online migration
			resourceService.initProcessedIndex(indexingService.getIndexRootDirectoryNoLogging());
			
			// migrating model version should be set to the stored model version plus 1.
			int storedModelVersion = resourceService.getStoredModelVersion();
			// Every handler that runs in this pass is tagged with the same next version, e.g. a
			// stored model version of 4 makes all migrated states version 5.
			int nextStoredModelVersion = storedModelVersion+1;
			
			// for each handler that needs to be run.
			for(OnlineMigrationHandlerProxy proxy : proxies) {
				IOnlineMigrationHandler handler = proxy.getHandler();
				String handlerId = proxy.getId();
				
				// get what version it is migrating to.
				int migratingToVersion = handler.getNewVersion();
				
				int storedHandlerVersion = resourceService.getStoredHandlerVersion(handlerId);
				// A handler whose stored version is equal or higher is skipped entirely; unlike
				// the offline path, this loop does not advance the stored handler or model
				// version.
				if (migratingToVersion > storedHandlerVersion) {
					// set migrating model version.
					resourceService.setMigratingModelVersion(nextStoredModelVersion);
					
					// create migration context.
					MigrationContext migrationContext = new MigrationContext(handlerId, false,
							storedHandlerVersion, migratingToVersion, this, cancelMonitor, numStatesPerRun, priority);
					
					getLog().info(NLS.bind(Messages.getServerString("StorageService.StartingMigrationUsingHandler"), handlerId)); //$NLS-2$
					
					// Create a thread that logs that we are running if this migration is going to take awhile.
					if(onlineMigrationScheduler == null) {
						onlineMigrationScheduler = Executors.newScheduledThreadPool(1);
					}
					// The first progress report fires one hour after start and then every hour, so
					// a handler finishing in under an hour never logs progress.
					ScheduledFuture<?> activtyHandle = onlineMigrationScheduler.scheduleAtFixedRate
						(new OnlineMigrationActivityProgress(System.currentTimeMillis(),migrationContext),
								1, 1, TimeUnit.HOURS);
					// migrate resources by calling handler.handle (migrationContext);
					try{
						handler.handle(migrationContext);
					} finally {
						// Cancelling the hourly progress task in finally keeps it from logging
						// forever after the handler throws or is cancelled; the scheduler thread
						// itself is reused by later runs.
						activtyHandle.cancel(true);
					}

					
					getLog().info(NLS.bind(Messages.getServerString("StorageService.FinishedMigrationUsingHandler"), handlerId)); //$NLS-2$
				}
				
			}
			
			getLog().info(Messages.getServerString("StorageService.FinishedOnlineMigration")); //$NLS-2$

		} finally {
			// set migrating model version to -1.  Whether done or not needed or error occured, set migrating to -1.
			resourceService.setMigratingModelVersion(-1);

			// Indexing is resumed only when this call did the suspending; if it was already
			// suspended on entry, it is left suspended.
			if(forceSuspend) {
				try {
					indexingService.resume();
				} catch (Exception e) {
					// An exception thrown here replaces any exception already propagating from the
					// try block, so the original failure is lost.
					throw new TeamRepositoryException(e);
				}		
			}
		}
		
	}
	
	public void offlineMigration() throws TeamRepositoryException {
		boolean forceSuspend = false;
		
		try {
			// check whether a migration is needed
			List<OnlineMigrationHandlerProxy> proxies = OnlineMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
			checkMigrationNeeded(proxies);
			
			getLog().info(Messages.getServerString("StorageService.StartingOfflineMigration")); //$NLS-2$
			
			// ensure that the index is caught up        
			if(!indexingService.isSuspended()) {
				try {
					indexingService.suspend();
					// mark it as suspended because we did it, so we need to resume it.
					forceSuspend = true;
				} catch (JfsHttpException e) {
					throw new TeamRepositoryException(e);
				}						
        	}
			
			getLog().info(Messages.getServerString("StorageService.StartingIndexCatchup")); //$NLS-2$
			indexingService.catchup();
			
			getLog().info(Messages.getServerString("StorageService.FinishedIndexCathcup")); //$NLS-2$
			
			// create a new processed index for the migration
			resourceService.initProcessedIndex(indexingService.getIndexRootDirectoryNoLogging());
			
			// migrating model version should be set to 1 more than the stored model version.
			int storedModelVersion = resourceService.getStoredModelVersion();
			int nextStoredModelVersion = storedModelVersion+1;
			
			// for each handler that needs to be run.
			for(OnlineMigrationHandlerProxy proxy : proxies) {
				IOnlineMigrationHandler handler = proxy.getHandler();
				
				String handlerId = proxy.getId();
				// get what version it is migrating to.
				int migratingToVersion = handler.getNewVersion();
				
				int storedHandlerVersion = resourceService.getStoredHandlerVersion(handlerId);
				//check if migrating to version is greater than the stored handler version; if so migration is needed.
				if (migratingToVersion > storedHandlerVersion) {
					// set migrating model version.
					resourceService.setMigratingModelVersion(nextStoredModelVersion);

					// The offline context passes true and a null monitor, so this run cannot be
					// cancelled from outside.
					MigrationContext migrationContext = new MigrationContext(proxy.getId(), true,
							storedHandlerVersion, migratingToVersion,
							this, null);
					
					getLog().info(NLS.bind(Messages.getServerString("StorageService.StartingMigrationUsingHandler"), handlerId)); //$NLS-2$

					// migrate resources by calling handler.handle
					handler.handle(migrationContext);
					getLog().info(NLS.bind(Messages.getServerString("StorageService.FinishedMigrationUsingHandler"), handlerId)); //$NLS-2$
	
					// When code migration completes, just set stored handler version to migrating handler version.
					resourceService.setStoredHandlerVersion(handlerId, migratingToVersion);
					
					saveMigrationStatus(handlerId, null);
				}

			}
			
			// The model version is advanced once, after all handlers succeed; a failure in any
			// handler leaves it unchanged.
			resourceService.setStoredModelVersion(nextStoredModelVersion);

			// reset the online migration state
			resourceService.setOnlineMigrationState(0);
			resourceService.deleteProcessedIndex();
			
			getLog().info(Messages.getServerString("StorageService.FinishedOfflineMigration")); //$NLS-2$
		} finally {
			// set migrating model version to -1.  Whether done or not needed or error occured, set migrating to -1.
			resourceService.setMigratingModelVersion(-1);

			if(forceSuspend) {
				try {
					indexingService.resume();
				} catch (Exception e) {
					throw new TeamRepositoryException(e);
				}		
			}
		}		
	}
	
	public void onlineMigrationRevert() throws TeamRepositoryException {
		boolean forceSuspend = false;
		
		try {
			// Suspend indexing		
			if(!indexingService.isSuspended()) {
				try {
					indexingService.suspend();
					forceSuspend = true;
				} catch (JfsHttpException e) {
					throw new TeamRepositoryException(e);
				}						
			}

			// update the handler version status to make all new resources un-migrated.
			List<OnlineMigrationHandlerProxy> proxies = OnlineMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
			for(OnlineMigrationHandlerProxy proxy : proxies) {
				String handlerId = proxy.getId();
				saveMigrationStatus(handlerId, null);
			}
			
			
			// migrating model version should be set to 1 more than the stored model version.
			int storedModelVersion = resourceService.getStoredModelVersion();
			// Revert deletes every resource stored at exactly stored version plus one, which is
			// the version an online migration writes.
			final int nextStoredModelVersion = storedModelVersion+1;
			// remove all resources of that version.
			getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
				public Void run() throws TeamRepositoryException {
					int total = 0;
					IDataQuery dq = Queries.getAllResourcesCountForExactVersion(nextStoredModelVersion);
					IDataQueryResult dqr = StorageService.this.getService(IServerQueryService.class).queryData(dq, IServerQueryService.EMPTY_PARAMETERS);
					try {
						// An empty count result ends the transaction early and nothing is deleted;
						// otherwise the total is only used for progress logging.
						if(dqr.hasNext()) {
							IDataRow dataRow = dqr.nextDataRow();
							total = dataRow.getInt(0);
							StorageService.this.getLog().info(NLS.bind(Messages.getServerString("StorageService.RevertResourceCount"), total));
						} else {
							return null;
						}
					} finally {
						dqr.close();
					}
										
					IItemQuery iq = Queries.getAllResourcesForExactVersion(nextStoredModelVersion);
					IItemQueryResult iqr = StorageService.this.getService(IServerQueryService.class).queryItems(iq, IServerQueryService.EMPTY_PARAMETERS);
					int count = 0;
					try {
						while(iqr.hasNext()) {
							IItemHandle ih = iqr.nextHandle();
							StorageService.this.getService(IRepositoryItemService.class).deleteItemInTxn(ih);
							count++;
							// Progress is logged every 1000 deletions and once more after the last
							// item, e.g. 2500 items log at 1000, 2000 and 2500.
							if(count%1000==0 || !iqr.hasNext()) {
								StorageService.this.getLog().info(NLS.bind(Messages.getServerString("StorageService.RevertProgress"), count, total));
							}
						}
					} finally {
						iqr.close();
					}
					return null;
				}						
			});

			
			// Clear the index.
			((IHttpIndexingService)getService(IHttpIndexingService.class)).clearIndexStore();
			resourceService.setOnlineMigrationState(0);
			resourceService.deleteProcessedIndex();
			
		} finally {
			if(forceSuspend) {
				try {
					indexingService.resume();
				} catch (Exception e) {
					throw new TeamRepositoryException(e);
				}		
			}
		
		}

	}
	
	public int migrationEstimate() throws TeamRepositoryException {
		
		boolean forceSuspend = false;
		
		try {
			// Suspend indexing for the entire computation.
			if(!indexingService.isSuspended()) {
				try {
					indexingService.suspend();
					forceSuspend = true;
				} catch (JfsHttpException e) {
					throw new TeamRepositoryException(e);
				}						
			}

			
			
			// Estimate the time to migrate by creating a sample resource, migrating
			// its index and returning the time taken.
			long migrationTimePerResource = computeTimeToMigrateSampleResource();
			
			int totalToMigrate = 0;
			boolean migrationNeeded = false;
			
			List<OnlineMigrationHandlerProxy> proxies = OnlineMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
			
			for(OnlineMigrationHandlerProxy proxy : proxies) {
				IOnlineMigrationHandler handler = proxy.getHandler();
				// check the handler version
				String handlerId = proxy.getId();
				int migratingToVersion = handler.getNewVersion();
				int storedHandlerVersion = resourceService.getStoredHandlerVersion(handlerId);
				if(migratingToVersion > storedHandlerVersion) {
					migrationNeeded = true;
					getLog().info(NLS.bind(Messages.getServerString("StorageService.MigrationHandlerMustMigrate"), handlerId, storedHandlerVersion, migratingToVersion));
										
					MigrationContext migrationContext = new MigrationContext(handlerId, false,
							storedHandlerVersion, migratingToVersion,
							this, null);
					
					int itemsToMigrate = handler.estimateNumberOfResourceStates(migrationContext);
					String logMessage;		
					// A handler returning -1 cannot estimate, and its count is left out of the
					// returned total.
					if(itemsToMigrate == -1) {
						logMessage = 
							NLS.bind(Messages.getServerString("StorageService.CannotEstimateItemCountToMigrate"), handlerId);
					} else {
						if(migrationTimePerResource<0) {
							logMessage = NLS.bind(Messages.getServerString("StorageService.EstimateItemCountToMigrate"), handlerId, itemsToMigrate);
						} else {
							// For example, 50000 items at 12 ms each give 600000 ms, which logs as
							// 0 days, 0 hours and 10 minutes.
							long estimateTimeInMillisecond = itemsToMigrate*migrationTimePerResource;
							long days = 0;
							long hours = 0;
							long minutes = 0;
							// Report at least one minute for short estimates
							if(estimateTimeInMillisecond > 60000) {						
								days = estimateTimeInMillisecond/(24*60*60*1000);
								hours = (estimateTimeInMillisecond%(24*60*60*1000))/(60*60*1000);
								minutes = (estimateTimeInMillisecond%(60*60*1000))/(60*1000);
							} else {
								minutes = 1;
							}
							logMessage = NLS.bind(Messages.getServerString("StorageService.EstimateTimeToMigrate"), 
									handlerId, itemsToMigrate, days, hours, minutes);
						}
						totalToMigrate += itemsToMigrate;
					}
					getLog().info(logMessage);
				}
			}
			if (!migrationNeeded) {
				getLog().info(Messages.getServerString("StorageService.EstimateNoMigrationNeeded"
											));
			}
			// The returned total counts only handlers that gave an estimate, so it is 0 both when
			// no migration is needed and when no handler could estimate.
			return totalToMigrate;
		} finally {
		
			if(forceSuspend) {
				try {
					indexingService.resume();
				} catch (Exception e) {
					throw new TeamRepositoryException(e);
				}		
			}
		}
		
	}
	
	
	private String getResourceSampleContent() {
		final String xmlSamplePrefix = "<sample:Sample xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" \n" +
	  	                           "  xmlns:sample=\"http://com.ibm.team.jfs.sample/xmlns/sample/\"  \n" +
	                               "  xmlns:dc=\"http://purl.org/dc/terms/\" \n" +
	                               "  rdf:about=\"\"> \n";
	  final String xmlSampleSuffix = "</sample:Sample> \n";
	  // With 1000 properties, the sample resource has a fixed size, so timings from different runs
	  // can be compared.
	  int statements = 1000;
	  String rdfContent = xmlSamplePrefix;
	  for(int i = 0; i < statements; i++) {
		  rdfContent+= "<sample:sampleProperty>sample "+i+"</sample:sampleProperty> \n";
	  }
	  rdfContent+= xmlSampleSuffix;
	  return rdfContent;
	}
	
	private long computeTimeToMigrateSampleResource() throws TeamRepositoryException {
		String rdfContent = getResourceSampleContent();
		// A fresh UUID keeps the sample URI from colliding with an existing resource.
		String uri = "com.ibm.team.jfs.sample/"+UUID.generate().getUuidValue();
		String encoding = "UTF-8";
		String contentType = "application/rdf+xml";
		long start =  System.currentTimeMillis();
		long end = -1;
		// Create a resource
		IResourceHandle r = null;
		try {
			byte []rdfBytes = rdfContent.getBytes(encoding);			
			IContent localContent = resourceService.saveContent(contentType, encoding, 
					new ByteArrayInputStream(rdfBytes), rdfBytes.length, null);
			IResource res = resourceService.createDefaultResource();
			res.setUri(uri);
			res.setContentType(contentType);
			res.setContent(localContent);		
			res.setContextUri("_PUBLIC_CONTEXT"); // Use the public context
			res.setContextId(IContext.PUBLIC);
			r = resourceService.basicSaveResource2(res, null, null, false, false);
			// A null handle means the save did not produce a resource; -1 tells the caller to skip
			// time estimates, and the finally block has nothing to clean up.
			if(r == null) {
				return -1;
			}
			indexingService.migrateResourceIndex(r, "internal_consumer");
			end = System.currentTimeMillis();
		} catch (ConcurrentCreationException e) {
			throw new TeamRepositoryException(e);
		} catch (ConcurrentModificationException e) {
			throw new TeamRepositoryException(e);
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		} catch (IllegalResourceException e) {
			throw new TeamRepositoryException(e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			// The sample resource and its index entry are removed whether or not timing succeeded,
			// so the estimate leaves no data behind.
			if(r!=null) {
				indexingService.deleteResourceIndex(r, "internal_consumer");
				resourceService.deleteItem(r, false);
			}
		}
		// The end time stays -1 only if an exception escaped before timing finished, so this is a
		// fallback guard.
		if(end==-1) {
			return -1;
		}
		// The measured time includes content save, resource save and index migration for a single
		// resource.
		return (end - start);
	}
	
	public void saveResourceInHistory(com.ibm.team.jfs.sdk.storage.IResource resource,
			final Date created, final IContributorHandle creator,
			final Date modified, final IContributorHandle modifiedBy)
			throws JfsException {
		
		final Boolean repairHistoricVersions = (Boolean)getBooleanConfigProperty("repairHistoricResourcesMode423845"); //$NON-NLS-1$
		// A missing property is treated the same as false; the call is rejected unless repair mode
		// is switched on.
		if(repairHistoricVersions == null || !repairHistoricVersions) {
			// This API should be invoked only during repair historic resources mode.
			throw new IllegalOperationException("This API should be invoked only during repair historic resources mode."); //$NON-NLS-1$
		}
		
		final boolean batch = false;
		final boolean isArchived = false;
		
		IResourceHandle result = null;		
		try
		{
			// If the resource is new, save it as a create with the creation info.
			if(isNew(resource)) {
				com.ibm.team.jfs.resource.internal.Resource r = ((com.ibm.team.jfs.sdk.storage.internal.Resource)resource).getWorkingCopy();			
			    r.setCreated(convertToTimestamp(created));
			    r.setCreator(creator);
			    // A new resource is stamped with the creation date and creator as its first
			    // modification, so its first state reflects the creation event.
			    r.setModified(convertToTimestamp(created));
			    r.setModifiedBy(creator);
				result = saveCreate(resource, repairHistoricVersions, batch);			
				if (result != null) {
					((Resource) resource).setItem(result, false);
				}				
			} 
			
			// If the resource already exists and was modified later,
			// set the modification info and save it as an update.
			if(!isNew(resource) && modified.after(created))
			{
			    IResource originalItem = ((Resource)resource).getOriginalItem();
			    
				com.ibm.team.jfs.resource.internal.Resource r = ((com.ibm.team.jfs.sdk.storage.internal.Resource)resource).getWorkingCopy();			
			    r.setModified(convertToTimestamp(modified));
			    r.setModifiedBy(modifiedBy);				
				
			    // Without history, the original state id is kept, so the update overwrites that
			    // state instead of adding a new historic one.
			    if(!historyEnabled(r)) {
			    	// keep the state of the original item when history is not enabled
			    	r.setStateId(originalItem.getStateId());
			    } 
			    result = saveUpdate(resource, isArchived, repairHistoricVersions, batch);				
				if (result != null) {
					((Resource) resource).setItem(result, false);
				}
			}
			getLog().info(String.format("Resource Handle: %s ", //$NON-NLS-1$
					result==null?null:result.getItemId()
					));
		}
		finally {
			// The index is migrated even if later logging fails, but only when a save returned a
			// handle and the resource has a URI.
			if (result != null && resource.getUri() != null) {					
			try {
				indexingService.migrateIndex(result);
			} catch (TeamRepositoryException e) {
				// Index failures are rethrown as an internal server error; such an exception
				// replaces any exception thrown by the save.
				throw new InternalServerErrorException(e.getMessage(),e);
			}
			}			
		}
	}

}
