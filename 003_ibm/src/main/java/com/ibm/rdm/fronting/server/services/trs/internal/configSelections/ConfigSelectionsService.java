/*
 * Stores and serves the Selections LDP containers of configurations, kept per project partition in
 * a storage that is built on first use. Creation (optionally copied from a parent), modification,
 * reset and compaction each run under the storage's per-URI modify synchronizer, so work on one
 * container is serialized. Read requests are either redirected to a container's first page or
 * answered with a page rebuilt on the fly: a base page minus the resources unselected in the
 * parent journals, a journal page built from its creations and deletions before a cut-off, or a
 * page of versioned shapes that are not stored. Most public methods time themselves with a perf
 * instance that is ended in a finally block.
 */
package com.ibm.rdm.fronting.server.services.trs.internal.configSelections;

import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.trs.Trs2UtilsHelper;
import com.ibm.rdm.fronting.server.services.trs.TrsCommonHelper;
import com.ibm.rdm.fronting.server.services.trs.internal.ChangeLogEvent;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsLogger;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedShapeHelper;
import com.ibm.rdm.fronting.server.services.trs.internal.eventProc.SelectionsModification;
import com.ibm.rdm.fronting.server.services.trs.internal.models.ConfigSelectionsModel;
import com.ibm.rdm.fronting.server.services.trs.internal.models.JournalModel;
import com.ibm.rdm.fronting.server.services.trs.internal.models.TrsChangeLogEntry;
import com.ibm.rdm.fronting.server.services.trs.internal.storage.LdpcPage;
import com.ibm.rdm.fronting.server.services.trs.internal.storage.ReferringLdpContainerData;
import com.ibm.rdm.fronting.server.services.trs.internal.storage.ReferringLdpcStorage;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.VersionDebugInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Instance state is only the lazily built storage holder and the compaction lock; the flag for
 * missing-Selections logging is static and so shared by every instance.
 */
public class ConfigSelectionsService
{
	public ConfigSelectionsService()
	{
	}
	
	
	//
	// Public TRS Services	
	//
	public synchronized String createSelections(String sProjectUri, String sConfigurationUri, String sParentConfigurationUri, List<String> listExtraCreations)
	{
		// Returns the new Selections URI only when the configuration maps to a Selections URI, no
		// container exists there yet and the copy succeeds; in every other case it returns null.
		// The method is synchronized on the service instance, so two creations cannot both pass
		// the existence check before either copy runs.
		logger.tracef( "createSelections( Configuration URI: <%s>, Parent Configuration URI: <%s> )", sConfigurationUri, sParentConfigurationUri );
		
		// Timing starts before the try block and ends in finally, so a call that throws is still
		// measured.
		TrsLogger.TrsPerfLog perf = TrsLogger.PERF_Selection.getPerfInstance(this, "createSelections");
		perf.startTiming();
		
		String sSelectionsUri_Created = null;
		try
		{
			TrsEnvironment trsEnv = TrsEnvironment.instance();
			
			String sSelectionsUri = trsEnv.configurationToSelectionsUri(sConfigurationUri);
			String sParentSelectionsUri = trsEnv.configurationToSelectionsUri(sParentConfigurationUri);
			if (sSelectionsUri != null)
			{
				perf.startTiming("attempting to RetrieveFromStorage");
				ReferringLdpcStorage storage = storageConfigSelections.storage();
				ReferringLdpContainerData ldpContainerData = storage.getContainerData(sProjectUri, sSelectionsUri, null);
				// An existing container is never overwritten; it is only logged as an error, and
				// the method returns null.
				if (ldpContainerData == null)
				{
					boolean bSuccess = false;
					perf.startTiming("executing CreateByCopying");
					bSuccess = createSelectionByCopying(storage, sProjectUri, sSelectionsUri, sParentSelectionsUri );
					if (bSuccess)
					{
						logger.debugf( "createSelections: New Selections created at <%s>", sSelectionsUri );
						if (sParentSelectionsUri != null)
						{
							logger.debugf( "createSelections: (based on parent Selections at <%s>)", sParentSelectionsUri );
						}
						sSelectionsUri_Created = sSelectionsUri;
						// listExtraCreations is an output parameter owned by the caller, and it is
						// filled only after a successful creation. The versioned shape URIs for
						// the configuration's object types are appended to whatever it already
						// holds.
						if (listExtraCreations != null)
						{
							List<String> listObjectTypeShapes = VersionedShapeHelper.getShapeUrisForObjectTypes(sConfigurationUri);
							if (listObjectTypeShapes != null)
							{
								listExtraCreations.addAll(listObjectTypeShapes);
							}
						}
					}
					else
					{
						logger.errorf( "createSelections: Not able to create new Selections at <%s>", (sSelectionsUri) );
					}
				}
				else
				{
					logger.errorf( "createSelections: Specified Selections already exists, <%s>", sSelectionsUri );
				}
			}
		}
		finally
		{
			perf.endTiming();
		}
		
		return sSelectionsUri_Created;
	}
	
	/**
	 * Returns the operation's result. With no parent, the container is created without a copy
	 * source. The child's lock is always taken first, so any other code that locks the same pair
	 * in the opposite order could deadlock with this one.
	 */
	private static boolean createSelectionByCopying(ReferringLdpcStorage storage, String projectUri, String childSelectionUri, String parentSelectionUri)
	{
		// The child is locked before the parent.
		synchronized(storage.modifySynchronizer(childSelectionUri))
		{
			if (parentSelectionUri == null)
			{
				CreateConfigSelectionsOperation operation = new CreateConfigSelectionsOperation(storage, projectUri, childSelectionUri, null);
				return operation.execute();
			}
			else
			{
				synchronized(storage.modifySynchronizer(parentSelectionUri))
				{
					CreateConfigSelectionsOperation operation = new CreateConfigSelectionsOperation(storage,projectUri, childSelectionUri, parentSelectionUri);
					return operation.execute();
				}
			}
		}
	}

	
	/**
	 * Returns the change log event produced by the operation. It returns null when the
	 * configuration has no Selections URI, when the container is missing, or when the operation
	 * fails. Unlike createSelections, this method is not synchronized on the instance; concurrent
	 * calls are serialized only per container, by the modify synchronizer.
	 */
	public ChangeLogEvent modifySelections(String sProjectUri, String sConfigurationUri, SelectionsModification selectionChange)
	{
		// The guard skips building the trace values of both lists when tracing is off.
		if (logger.isTraceEnabled())
		{
			logger.tracef( "modifySelections( Configuration URI: <%s> )", sConfigurationUri );
			TrsLogger.traceValue(logger, "Unselected", selectionChange.getUnselected() );
			TrsLogger.traceValue(logger, "Selected", selectionChange.getSelected() );
		}
		ChangeLogEvent trsEvent = null;
		

		TrsLogger.TrsPerfLog perf = TrsLogger.PERF_Selection.getPerfInstance(this, "modifySelections");
		perf.startTiming();
		
		try
		{
			String sSelectionsUri = TrsEnvironment.instance().configurationToSelectionsUri(sConfigurationUri);
			if (sSelectionsUri != null)
			{
				ReferringLdpcStorage storage = storageConfigSelections.storage();
				synchronized (storage.modifySynchronizer(sSelectionsUri))
				{
					// The container data is read inside the lock, so the operation works on a
					// state that no concurrent modify, reset or compaction of the same URI can
					// change midway.
					ReferringLdpContainerData ldpContainerData = storageConfigSelections.storage().getContainerData(sProjectUri, sSelectionsUri, null);
					
					if (ldpContainerData == null){
						// In theory this condition shouldn't happen once TRS 2.0 started being operated. But if full rebase
						// is not done after upgrading to 6.0.1, it might happen. To not overflow the logs if there are multiple
						// selections that are non-existent, we log the first instance as an ERROR, and all subsequent ones as 
						// DEBUG.
						if (FLAG_LogMissingSelectionsResourceError)
						{
							logger.errorf( "modifySelections: Specified Selections URI does not exist, <%s>\nThe most probable cause is TRS 2.0 full rebase not performed after migrating to DNG 6.0.1 or later release.\n(This is the only error in the log. All subsequent errors will be DEBUGed.)", sSelectionsUri );
							FLAG_LogMissingSelectionsResourceError = false;
						}
						else
						{
							logger.debugf( "modifySelections: Specified Selections URI does not exist, <%s>", sSelectionsUri );
						}
					}
					else
					{
						ModifyConfigSelectionsOperation operation = new ModifyConfigSelectionsOperation(storage, ldpContainerData, selectionChange);
						if (operation.execute())
						{
							trsEvent = operation.result();
						}
						else
						{
							logger.errorf( "modifySelections: Not able to modify Selections at <%s>", sSelectionsUri );
						}
					}
				}
			}
		}
		finally
		{
			perf.endTiming();
			}
		
		return trsEvent;
	}

	/**
	 * Takes a Selections URI directly rather than a configuration URI. A null URI does nothing,
	 * and a failed reset is only logged, because the method returns nothing to the caller.
	 */
	public void resetSelectionsContent(String sProjectUri, String sSelectionsUri, List<String> listSelectedResources)
	{
		if (logger.isTraceEnabled())
		{
			logger.tracef( "resetSelectionsContent( Selections URI: <%s> )", sSelectionsUri );
			TrsLogger.traceValue(logger, "Selected", listSelectedResources );
		}
		
		TrsLogger.TrsPerfLog perf = TrsLogger.PERF_Selection.getPerfInstance(this, "resetSelectionsContent");
		perf.startTiming();
		
		try
		{
			if (sSelectionsUri != null)
			{
				ReferringLdpcStorage storage = storageConfigSelections.storage();
				synchronized (storage.modifySynchronizer(sSelectionsUri))
				{
					ResetConfigSelectionsOperation operation = new ResetConfigSelectionsOperation(storage, sProjectUri, sSelectionsUri, listSelectedResources);
					if (!operation.execute())
					{
						logger.errorf( "resetSelectionsContent: Not able to reset Selections at <%s>", sSelectionsUri );
					}
				}
			}
		}
		finally
		{
			perf.endTiming();
		}
	}

	
	/**
	 * Returns the first page URL to redirect to, or null when the request is not a pure Selections
	 * container URI of a stream or baseline. An archived configuration, an invalid component or an
	 * invalid project each raise not-found, checked in that order. Each can first publish a TRS
	 * delete event for the requested URI when the configuration enables it.
	 */
	public String checkSelectionsContainerRedirect(URIUtil.ParsedURI uriRequest)
	{
		String sRequestUrl = uriRequest.toString();
		logger.tracef( "checkSelectionsContainerRedirect_ByReference( Requested URI: <%s> )", sRequestUrl );
		
		TrsLogger.TrsPerfLog perf = TrsLogger.PERF_Selection.getPerfInstance(this, "checkSelectionsContainerRedirect");
		perf.startTiming();
		
		try
		{
			TrsEnvironment trsEnv = TrsEnvironment.instance();
			
			// The URL is parsed up front but is checked only after the configuration test below,
			// so a non-RM configuration returns null even when the page URL would be valid.
			ReferringLdpContainerData.LdpContainerPageUrl ldpcPageUrl = ReferringLdpContainerData.LdpContainerPageUrl.parse(uriRequest);
			
			String sConfigurationUri = TrsCommonHelper.selectionsToConfigurationUri(uriRequest);
			if ( !trsEnv.isRmStreamOrBaseline(sConfigurationUri) )
			{
				logger.tracef( "checkSelectionsContainerRedirect: Not a DNG selections URI, <%s> )", sRequestUrl );
				
				return null;
			}
			
			if (ldpcPageUrl == null || !ldpcPageUrl.isPureCmSelectionsUri() )
			{
				logger.tracef( "checkSelectionsContainerRedirect: Not a DNG selections URI, <%s> )", sRequestUrl );
				
				return null;
			}
			// The project is looked up before the archive checks because it is needed both for the
			// project check and for the storage lookup at the end.
			String sProjectUri = trsEnv.getProjectForConfiguration(sConfigurationUri);
			
			if ( trsEnv.isConfigurationArchived(sConfigurationUri) )
			{
				if(Config.getInstance().autoDeleteTRS2ResourcesFromArchived()) {
					
					// The delete event is published before the throw, so consumers can drop the
					// resource even though this request fails.
					Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(new String[] {uriRequest.toString()});
				}
				throw RRSException.newNotFoundException("The selection resource belongs to archived configuration " + sConfigurationUri);
			}
			String sComponentUri = trsEnv.getComponentForConfiguration(sConfigurationUri);
			// A null component skips the component check; the project check below is likewise
			// skipped for a null project.
			if (sComponentUri != null && !trsEnv.isValidComponent(sComponentUri))
			{
				if(Config.getInstance().autoDeleteTRS2ResourcesFromArchived()) {
					
					Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(new String[] {uriRequest.toString()});
				}
				throw RRSException.newNotFoundException("The selection resource belongs to archived component " + sComponentUri);
			}
			if (sProjectUri != null && !trsEnv.isValidProject(sProjectUri) )
			{
				if(Config.getInstance().autoDeleteTRS2ResourcesFromArchived()) {
					
					Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(new String[] {uriRequest.toString()});
				}
				throw RRSException.newNotFoundException("The selection resource belongs to archived project " + sProjectUri);
			}
			
			// getLdpContainerData throws not-found rather than returning null when no container is
			// stored.
			ReferringLdpContainerData ldpContainerData = getLdpContainerData(sProjectUri, sRequestUrl);
			if (ldpContainerData == null)
			{
				return null;
			}

			// Redirect the client to the first page
		    return ldpContainerData.getFirstPageUrl();
		}
		finally
		{
			perf.endTiming();
		}
	}
	
	//
	// Public Storage Services
	//
	/**
	 * Returns the page of a Selections LDP container requested by the given parameters.
	 *
	 * @param restParams The request parameters; their URI is replaced while the page is read.
	 * @return The server response carrying the requested page.
	 */
	public IServiceResponse retrieveSelectionsPage(RestParams restParams)
	{
		if (logger.isTraceEnabled())
		{
			logger.tracef( "retrieveSelectionsPage( Requested URI: <%s> )", restParams.getURI() );
		}

		TrsLogger.TrsPerfLog perf = TrsLogger.PERF_Selection.getPerfInstance(this, "retrieveSelectionsPage");
		perf.startTiming();
		
		try
		{
			ReferringLdpcStorage storage = storageConfigSelections.storage();
			
			TrsEnvironment trsEnv = TrsEnvironment.instance();
			
			ReferringLdpContainerData.LdpContainerPageUrl ldpcPageUrl = ReferringLdpContainerData.LdpContainerPageUrl.parse(restParams.getURI());
			// A URL that is unparsable or not a valid page request is rejected as a bad request
			// before any configuration lookup is done.
			if ( ldpcPageUrl == null || !ldpcPageUrl.isValidPageRequest() )
			{
				String sRequestedUri = restParams.getURI().toString();
				RRSException exception = RRSException.newBadRequestException( "<" + sRequestedUri + "> is not a valid CM Selections request" );
				logger.error(exception);
				throw exception;
			}
			
			// The container URL taken from the page URL is what maps back to the configuration and
			// keys the storage.
			String sCmSelectionsUri = ldpcPageUrl.getContainerUrl();
			
			String sConfigurationUri = TrsCommonHelper.selectionsToConfigurationUri(sCmSelectionsUri);
			if ( !trsEnv.isRmStreamOrBaseline(sConfigurationUri) )
			{
				RRSException exception = RRSException.newBadRequestException( "<" + sCmSelectionsUri + "> is not a valid CM Selections URI" );
				logger.error(exception);
				throw exception;
			}
			
			// An archived configuration is logged with version debug state and reported as
			// not-found, optionally after publishing a delete event for the container URI.
			if(trsEnv.isConfigurationArchived(sConfigurationUri)) {
				VersionDebugInfo vdi=new VersionDebugInfo(sCmSelectionsUri, ConfigSelectionsService.class);
				vdi.setState(VersionDebugInfo.VDIState.VDI045_CHECK_CONFIG);
				vdi.logDetails();
				if(Config.getInstance().autoDeleteTRS2ResourcesFromArchived()) {
					
					Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(new String[] {sCmSelectionsUri});
				}
				
				RRSException e = RRSException.newNotFoundException("The configuration associated with <" + sCmSelectionsUri
						+ "> is archived");
				logger.error(e);
				throw e;

				
				
			}
			
			String sProjectUri = trsEnv.getProjectForConfiguration(sConfigurationUri);
			if (!trsEnv.isValidProject(sProjectUri))
			{
				VersionDebugInfo vdi=new VersionDebugInfo(sCmSelectionsUri, ConfigSelectionsService.class);
				vdi.setState(VersionDebugInfo.VDIState.VDI046_CHECK_PROJECT);
				vdi.logDetails();
				if(Config.getInstance().autoDeleteTRS2ResourcesFromArchived()) {
					
					Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(new String[] {sCmSelectionsUri});
				}
				RRSException e = RRSException.newNotFoundException("The project of <" + sCmSelectionsUri
						+ "> is archived");
				logger.error(e);
				throw e;
				
			}
				
			
			
			// Loaded before choosing the page kind because every branch needs the container's ETag
			// and first-page URL; a missing container throws here.
			ReferringLdpContainerData ldpContainerData = getLdpContainerData(sProjectUri, sCmSelectionsUri);
			
			LdpcPage ldpcPage;
			// There are three page kinds. The non-stored entities page is built in memory from the
			// versioned shapes. A base page needs a page UUID. Any request carrying a journal UUID
			// is a journal page.
			if (ldpcPageUrl.isNonStoredEntitiesRequest())
			{
				// A fresh, empty model is used, so nothing is read from storage for this page.
				ConfigSelectionsModel modelCmSelections = new ConfigSelectionsModel(storage, sCmSelectionsUri, null, sProjectUri, false);
				List<String> listVersionedShapes = VersionedShapeHelper.getShapeUrisForObjectTypes(sConfigurationUri);
				if (listVersionedShapes != null)
				{
					for (String sVersionedShapeUri : listVersionedShapes)
					{
						modelCmSelections.add(sVersionedShapeUri);
					}
				}
				// The next link of this page is the container's second page URL.
				ldpcPage = new LdpcPage(sCmSelectionsUri, ldpContainerData.getETag(), ldpContainerData.getFirstPageUrl(), ldpContainerData.getSecondPageUrl(), modelCmSelections.getModel() );
			}
			else if (ldpcPageUrl.getJournalUuid() == null)
			{
				// With neither a journal UUID nor a page UUID there is nothing to read, so this is
				// rejected as a bad request.
				if (ldpcPageUrl.getPageUuid() == null)
				{
					RRSException exception = RRSException.newBadRequestException( "<" + sCmSelectionsUri + "> page request missing required parameters" );
					logger.error(exception);
					throw exception;
				}
				
				// This is a request for a base page. Let's retrieve the contents
		        String sBasePageUri = storage.getResourceFrontingUri( ldpcPageUrl.getPageUuid() );
		        
		        // The request's URI is overwritten here, so the caller's RestParams points at the
		        // stored base page after this method returns.
		        restParams.setURI(sBasePageUri);
				ConfigSelectionsModel modelCmSelections = ConfigSelectionsModel.retrieve(storage, restParams, sProjectUri, true);
				modelCmSelections.setContainerUri( sCmSelectionsUri );
				
				// Drop from the base page every resource unselected in the parent journals.
				HashSet<String> listUnselected = new HashSet<String>();
				ConfigSelectionsHelper helper = new ConfigSelectionsHelper(storage);
				// Passing null as the journal to stop at collects unselections from the parent
				// journals without a stop point supplied by this page.
				collectUnselectedFromJournals(listUnselected, ldpContainerData, helper, null);
				
				for (String sUri : listUnselected)
				{
					modelCmSelections.remove(sUri);
				}
				
				// The next link is derived from the stored page's own next page together with the
				// parent UUID from the request.
				String sNextPageUrl = ldpContainerData.getNextBasePage( modelCmSelections.getLdpcNextPage(), ldpcPageUrl.getParentUuid() );
				
				ldpcPage = new LdpcPage( sCmSelectionsUri, ldpContainerData.getETag(), ldpContainerData.getFirstPageUrl(), sNextPageUrl, modelCmSelections.getModel() );
			}
			else
			{
				// This is a request for a journal page. Its content is built from the changes of the journal
				// up to the cut-off, leaving out resources unselected in the parent journals.
				ConfigSelectionsHelper helper = new ConfigSelectionsHelper(storage);
				
				String sJournalModelUrl = storage.getResourceFrontingUri( ldpcPageUrl.getJournalUuid() );
				
				
				// Now feed the model the selections journal
				restParams.setURI(sJournalModelUrl);
				
				// As in the base branch, restParams is redirected to the stored journal before it
				// is read.
				JournalModel modelJournal = JournalModel.retrieve(storage, restParams, sProjectUri,sCmSelectionsUri, true);
				
				
				ConfigSelectionsModel modelCmSelections = new ConfigSelectionsModel(storage, sCmSelectionsUri, null, sProjectUri, false);
				fillUpSelectionsPageFromJournal(modelCmSelections, ldpContainerData, helper, modelJournal, ldpcPageUrl.getJournalCutOff(), sJournalModelUrl);
				
				// The next link follows the journal's previous entry, so paging walks the journals
				// backwards.
				String sNextPageUrl = ldpContainerData.getNextJournalPage( modelJournal.getPrevious(), ldpcPageUrl.getParentUuid() );
				ldpcPage = new LdpcPage( sCmSelectionsUri, ldpContainerData.getETag(), ldpContainerData.getFirstPageUrl(), sNextPageUrl, modelCmSelections.getModel() );
			}
			
			return ldpcPage.produceServerResponse();
		}
		finally
		{
			perf.endTiming();
		}
	}

	/**
	 * Returns true if at least one container was compacted. tryLock with a 60 second limit keeps a
	 * second call on this instance from compacting at the same time; on timeout it only logs a
	 * warning and returns false.
	 */
	public boolean performCompaction()
	{
		boolean bPerformed = false;
		logger.warn("Starting CM Selection compaction process");

		TrsLogger.TrsPerfLog perf = TrsLogger.PERF_Selection.getPerfInstance(this, "performCompaction");
		perf.startTiming();
		
		try
		{
			// Wait up to a minute for the compaction lock
			if (lockCompaction.tryLock(60, TimeUnit.SECONDS))
			{
				ReferringLdpcStorage storage = storageConfigSelections.storage();
				ReferringLdpcStorage.CompactionIterator iterator = new ReferringLdpcStorage.CompactionIterator();
				ArrayList<ReferringLdpContainerData> listLdpContainerData = new ArrayList<ReferringLdpContainerData>();
				// The storage fills the list one batch at a time; the iterator keeps the position
				// between calls, and an empty batch ends the outer loop.
				storage.getNextContainersToCompact(iterator, listLdpContainerData);
				
				while (!listLdpContainerData.isEmpty())
				{
					Iterator<ReferringLdpContainerData> ireator = listLdpContainerData.iterator();
					while (ireator.hasNext())
					{
						ReferringLdpContainerData ldpContainerData = (ReferringLdpContainerData)ireator.next();
						String sCmSelectionsUri = ldpContainerData.getContainerUri();
						logger.debugf( "Starting CM Selection compaction: <%s>", sCmSelectionsUri );
							
						// Each container is compacted under the same synchronizer used by modify
						// and reset, so compaction never interleaves with them on that container.
						synchronized (storage.modifySynchronizer(sCmSelectionsUri))
						{
							CompactConfigSelectionsOperation operation = new CompactConfigSelectionsOperation(storage, ldpContainerData);
							if (operation.execute())
							{
								bPerformed = true;
								logger.debugf( "Finished CM Selection compaction: <%s>", sCmSelectionsUri );
							}
							else
							{
								logger.errorf( "Failed to compact CM Selection at <%s>", sCmSelectionsUri );
							}
						}
					}
					
					// Clearing the list first stops the next batch from being mixed with the
					// containers just processed, which would otherwise be compacted again.
					listLdpContainerData.clear();
					storage.getNextContainersToCompact(iterator, listLdpContainerData);
				}
			}
			else
			{
				logger.warn("Could not acquire the compaction lock");
			}
		}
		catch (InterruptedException e)
		{
			// An interrupt while waiting for the lock is logged, and the method returns false.
			logger.error("CM Selection compaction process interrupted", e);
		}
		finally
		{
			// The lock is released only if it is held, because tryLock may have timed out or been
			// interrupted; unlocking a ReentrantLock that is not held throws
			// IllegalMonitorStateException.
			if (lockCompaction.isHeldByCurrentThread())
			{
				lockCompaction.unlock();
			}
			perf.endTiming();
		}

		logger.warn("Finished CM Selection compaction process");

		return bPerformed;
	}

	
	/**
	 * Delegates to the storage's erase, without taking any container synchronizer and without
	 * timing.
	 */
	public void erase()
	{
		ReferringLdpcStorage storage = storageConfigSelections.storage();
		storage.erase();
	}
	

	// Private Helper Methods

	private static void fillUpSelectionsPageFromJournal(ConfigSelectionsModel modelCmSelections, ReferringLdpContainerData ldpContainerData, ConfigSelectionsHelper helper, JournalModel modelJournal, String sJournalCutOff, String sJournalModelUrl)
	{
		// Example: the parent journals unselect X, and the entries before the cut-off create A, B
		// and X, then delete B. X is skipped because it is unselected, B is removed again, and
		// only A is added to the page.
		HashSet<String> listSelected = new HashSet<String>();
		HashSet<String> listUnselected = new HashSet<String>();
		
		
		// Collect the resources unselected in the parent journals, so creations
		// in the current journal can be checked against them.
		collectUnselectedFromJournals(listUnselected, ldpContainerData, helper, sJournalModelUrl);
		
		// Now collect changes from the current journal
		LinkedList<TrsChangeLogEntry> listChangeLogEntries = new LinkedList<TrsChangeLogEntry>();
		// Entries are processed in the order they are collected, which matters: a deletion after a
		// creation drops the resource, while a creation after a deletion selects it again.
		modelJournal.collectChangesBeforeCutoffEvent(sJournalCutOff, listChangeLogEntries);
		
		// Create one big model of all Selections on this container
		for (Iterator<TrsChangeLogEntry> i = listChangeLogEntries.iterator(); i.hasNext();)
		{
			TrsChangeLogEntry entry = (TrsChangeLogEntry)i.next();
			String sChanged = entry.getChanged();
			if (entry.isCreation())
			{				
				if (!listUnselected.contains(sChanged))
				{
					listSelected.add(sChanged);
				}
			}
			else if (entry.isDeletion())
			{
				// Removing a resource that is not in the set is a no-op, so a deletion without an
				// earlier creation here has no effect on the page.
				listSelected.remove(sChanged);
				// At this point we don't really care for "unselected" changes
			}
		}
		
		// Resources are added in HashSet iteration order, so the order on the page does not follow
		// the journal order.
		for ( Iterator<String> i = listSelected.iterator(); i.hasNext(); )
		{
			String sUri = (String)i.next();
			modelCmSelections.add(sUri);
		}
	}

	
	// Collects into listUnselected every resource that is deleted in the parent journals
	// without having been created earlier in them.
	@SuppressWarnings("unused")
	private static void collectUnselectedFromJournals(HashSet<String> listUnselected, ReferringLdpContainerData ldpContainerData, ConfigSelectionsHelper helper, String sJournalUrlToStopAt)
	{
		// sJournalUrlToStopAt is handed to the helper as the journal at which collection stops;
		// the base-page path passes null.
		LinkedList<TrsChangeLogEntry> listChangeLogEntries = new LinkedList<TrsChangeLogEntry>();
		helper.collectEventsFromParentJournals(ldpContainerData, listChangeLogEntries, sJournalUrlToStopAt);
		
		// This set is local and only tracks whether a deletion cancels an earlier creation; it is
		// dropped when the method returns.
		HashSet<String> listSelected = new HashSet<String>();
		
		// A creation adds the resource to listSelected; a deletion removes it from there,
		// or, if it was not there, marks the resource as unselected.
		for (Iterator<TrsChangeLogEntry> i = listChangeLogEntries.iterator(); i.hasNext();)
		{
			TrsChangeLogEntry entry = (TrsChangeLogEntry)i.next();
			String sChanged = entry.getChanged();
			if (entry.isCreation())
			{
				listSelected.add(sChanged);
			}
			else if (entry.isDeletion())
			{
				// Example: the entries create A, delete A, delete B, delete A. The first delete of
				// A just cancels its creation, B becomes unselected, and the second delete of A
				// finds nothing to remove, so A is also added to listUnselected.
				if (!listSelected.remove(sChanged))
				{
					listUnselected.add(sChanged);
				}
			}
		}
	}

	
	/**
	 * Never returns null. The partition passed in is the project URI, and a missing container is
	 * logged and thrown as not-found, which lets callers use the result without a check.
	 */
	private ReferringLdpContainerData getLdpContainerData(String sPartitionUri, String sContainerUri)
	{
		ReferringLdpContainerData ldpContainerData = storageConfigSelections.storage().getContainerData(sPartitionUri, sContainerUri, null);
		if (ldpContainerData == null)
		{
			RRSException e = RRSException.newNotFoundException("Cannot detect the first page URL and/or eTag of a Selections LDP container at <" + sContainerUri + ">");
			logger.error(e);
			throw e;
		}
		
		return ldpContainerData;
	}



	//
	// Feed and State Fields
	//
	
	private static boolean FLAG_LogMissingSelectionsResourceError = true;
	
	/**
	 * Static, so one logger is shared by every instance and by the static helpers.
	 */
	private static final PerfLog.Logger logger = PerfLog.getLogger( ConfigSelectionsService.class );
	
	/**
	 * Builds the storage on first use. The null check is repeated inside the lock, so two threads
	 * that arrive together create only one storage.
	 */
	private static final class ConfigSelectionsStorage
	{
		private ReferringLdpcStorage 					storageConfigSelections = null;
		
		protected ConfigSelectionsStorage()
		{
		}
		
		protected ReferringLdpcStorage storage()
		{
			if (storageConfigSelections == null)
			{
				synchronized (this)
				{
					if (storageConfigSelections == null)
					{
						// The provider passed here is what the storage uses to list the containers
						// in a project partition.
						storageConfigSelections = new ReferringLdpcStorage(RRCConstants.Service.RmConfigSelections, new CmSelectionsInProjectsProvider(), "_dngcs_");
					}
				}
			}
			
			return storageConfigSelections; 
		}
	}
	
	/**
	 * Each service instance owns its own holder, so the storage is built once per instance.
	 */
	private final ConfigSelectionsStorage storageConfigSelections = new ConfigSelectionsStorage();
	

	/**
	 * Used only by performCompaction, to keep compaction runs on this instance from overlapping.
	 */
	private final ReentrantLock lockCompaction = new ReentrantLock();

	
	// Lists the Selections containers of all configurations of a project
	private static final class CmSelectionsInProjectsProvider implements ReferringLdpcStorage.IPartitionDataProvider
	{
		protected CmSelectionsInProjectsProvider()
		{
		}
		
		/**
		 * Appends to the caller's collection the Selections URI of every configuration in the
		 * project; a null configuration list adds nothing.
		 */
		@Override
		public void getAllContainersInPartition(String sPartitionUri, Collection<String> listContainers)
		{
			TrsEnvironment trsEnv = TrsEnvironment.instance();
			// The partition is a project
			Collection<String> listConfigurations = trsEnv.getAllConfigurationsForProject(sPartitionUri);
			if (listConfigurations != null)
			{
				for (String sConfigurationUri : listConfigurations)
				{
					listContainers.add( trsEnv.configurationToSelectionsUri(sConfigurationUri) );
				}
			}
		}
	}
}
