/*
 * Runs artifact create, read, update and delete requests and hooks into the request pipeline
 * around them. Before execution it assigns missing create identifiers and builds, for each batch
 * of create, update and delete requests, a sequence of validation, process-area, permission and
 * binding checks. After execution it walks the exchanges, raising change events and queuing
 * bookmark requests and lock releases, which go out in bulk calls sized by configuration. The
 * constructor registers the instance as request processor, response processor and change-set
 * listener. Post-processing then runs from processResponses for direct exchanges and from
 * postCommit for committed change sets, while rollback only releases locks.
 */
package com.ibm.rdm.fronting.server.core.artifacts.internal;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.locks.Lock;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IRequestProcessor;
import com.ibm.rdm.fronting.server.core.IRequestType;
import com.ibm.rdm.fronting.server.core.IResponseProcessor;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.ServiceExchangeHandler;
import com.ibm.rdm.fronting.server.core.ServiceParams;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.artifacts.isrs.CreateModuleJAF;
import com.ibm.rdm.fronting.server.core.artifacts.isrs.CreateModuleScopedArtifactJAF;
import com.ibm.rdm.fronting.server.core.artifacts.isrs.storage06.RetrievePreviousItemsSequence;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEvent;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinksFromDeletedReqDeleted;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqCreated;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqDeleted;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqUpdated;
import com.ibm.rdm.fronting.server.core.jpi.internal.CollectingServiceExchangeHandler;
import com.ibm.rdm.fronting.server.core.jpi.internal.InternalCoreServices;
import com.ibm.rdm.fronting.server.core.jpi.internal.InternalServiceExchange;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.nav.BookmarkParams;
import com.ibm.rdm.fronting.server.core.nav.IBookmarkService;
import com.ibm.rdm.fronting.server.core.spi.BaseServiceRequest;
import com.ibm.rdm.fronting.server.core.spi.Binding;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryExecutionServiceRequest;
import com.ibm.rdm.fronting.server.core.spi.RequestSequence;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.IChangeSetListener;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.ConflictException;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.PreconditionFailedException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.license.LicenseCheckUtil;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingFinder;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.locks.ILockService;
import com.ibm.rdm.fronting.server.services.locks.LockParams;
import com.ibm.rdm.fronting.server.services.process.IOperationsService;
import com.ibm.rdm.fronting.server.services.process.internal.ArtifactPermissionAwareService;
import com.ibm.rdm.fronting.server.services.requirements.IAttributeDenormalizerHelper;
import com.ibm.rdm.fronting.server.services.uid.IUIDService;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.team.repository.common.AdapterManagerFactory;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdapterFactory;

/**
 * Combines the permission-aware service base with the processor and listener roles. Registration
 * happens in the constructor, so none of the pre- or post-processing takes effect until an
 * instance is constructed.
 */
public class ArtifactService extends ArtifactPermissionAwareService<ArtifactParams>
							 implements IArtifactService, IRequestProcessor, IResponseProcessor, IChangeSetListener {
	/** Response property holding the response of the create bookmark operation */
	private static final String CR_RESPONSE = "crResponse";
	/**
	 * Internal parameter key for the wrapper URI. When it is present, a delete uses it for the
	 * bound-artifact check, the lock release and the deleted event, and an update that makes no
	 * new version reports it as the changed URI.
	 */
	private static final String WRAPPER = "wrapper";
	/**
	 * The debug level of this logger decides whether commit and rollback pass real exchange counts
	 * or -1.
	 */
	private static final PerfLog.Logger logger = PerfLog.getLogger(ArtifactService.class);
	
	static {
		// Runs once when the class loads, so the UID adapter on ServiceResponse is registered
		// before any instance exists.
		registerAdapters();
	}
	
	/**
	 * Each constructed instance registers itself with the core services and the storage service.
	 */
	public ArtifactService() {
		registerRequestResponseProcessors();
	}
	
	/**
	 * Each public operation creates the request from its descriptor and executes it at once,
	 * returning the response of that execution.
	 */
	public IServiceResponse createArtifact(ArtifactParams params) {
		return IArtifactService.CREATE.create(params).execute();
	}
	
	public IServiceResponse deleteArtifact(ArtifactParams params) {
		return DELETE.create(params).execute();
	}
	
	public IServiceResponse readArtifact(ArtifactParams params) {
		return IArtifactService.READ.create(params).execute();
	}

	public IServiceResponse checkArtifact(ArtifactParams params) {
		return IArtifactService.CHECK.create(params).execute();
	}
	
	public IServiceResponse updateArtifact(ArtifactParams params) {
		return UPDATE.create(params).execute();
	}
	
	protected String getServiceName() {
		return IArtifactService.class.getName();
	}
	
	/**
	 * Matches only the create, update, read and delete request types, compared by identity; any
	 * other type, including the check type, gives false.
	 */
	public boolean select(IRequestType rt) {
		if (CREATE.getRequestType() == rt ||
			UPDATE.getRequestType() == rt ||
			READ.getRequestType() == rt ||
			DELETE.getRequestType() == rt)
			return true;
		return false;
	}
	
	public boolean select(IServiceExchange exchange) {
		return select(exchange.getRequest().getRequestType());
	}
	
	public void preCommit(StorageParams params) {
		// Do nothing - post processing happens in postCommit
	}
	
	/**
	 * Passes withinCommit as true, so events and create bookmarks are produced even for requests
	 * that carry a change set. The exchange count is read only when debug logging is on; otherwise
	 * -1 is passed and shows up as the total in log lines.
	 */
	public void postCommit(StorageParams commitParams, IServiceResponse commitResponse) {
		// As part of a commit we do post-processing
		// Extract the ChangeSet and then process the exchanges
		ChangeSet changeSet = commitParams.getChangeSet();
		postProcessResponses(commitParams, changeSet.getExchangesReadIterator(), 
				logger.isDebugEnabled() ? changeSet.getExchangeCount() : -1, true);
	}
	
	public void rollback(StorageParams rollbackParams, IServiceResponse rollbackResponse) {
		// Do nothing
	}
	
	/**
	 * Unlike postCommit, a rolled-back change set gets no events or bookmarks. Its exchanges are
	 * walked only to release the locks taken for deletes and updates.
	 */
	public void rollback(StorageParams params) {
		// Extract the ChangeSet and then process the exchanges
		ChangeSet changeSet = params.getChangeSet();
		processRollback(params, changeSet.getExchangesReadIterator(), 
				logger.isDebugEnabled() ? changeSet.getExchangeCount() : -1);
	}

	/**
	 * Always true, so a failing pre-request check stops execution.
	 */
	public boolean shouldPreRequestFailureStopExecution(IServiceExchange exchange) {
		return true;
	}
	
	/**
	 * Builds the steps that run before the batch's own requests execute. Read and check requests
	 * get no pre-processing.
	 */
	public RequestSequence createPreRequestSequence(CoreParams coreParameters, Multimap<IRequestType, IServiceRequest> requests) {
		Collection<IServiceRequest> createActions = requests.get(CREATE.getRequestType());
		Collection<IServiceRequest> updateActions = requests.get(UPDATE.getRequestType());
		Collection<IServiceRequest> deleteActions = requests.get(DELETE.getRequestType());
		
		// No sequence is returned when the batch has no create, update or delete request, and the
		// license check is then skipped as well.
		if (createActions.isEmpty() && updateActions.isEmpty() && deleteActions.isEmpty())
			return null;

		// Check the license before continuing
		LicenseCheckUtil.checkLicense(coreParameters, "com.ibm.rrs.team.saveArtifact", true);
		
		// Steps are added to one sequence in the order create, update, delete, each group only
		// when it has requests.
		RequestSequence seq = new RequestSequence();
		if (!createActions.isEmpty())
			preProcessCreateRequests(coreParameters, createActions, seq);
		if (!updateActions.isEmpty())
			preProcessUpdateRequests(coreParameters, updateActions, seq);
		if (!deleteActions.isEmpty())
			preProcessDeleteRequests(coreParameters, deleteActions, seq);
		
		return seq;
	}
	
	public void processRequests(CoreParams coreParameters, ListMultimap<IRequestType, IServiceRequest> requests) {
	}
	
	public RequestSequence createPostRequestSequence(CoreParams coreParameters, Collection<IServiceExchange> exchanges) {
		return null;
	}

	public void processResponses(CoreParams params, Collection<IServiceExchange> exchanges) {
		// The count comes from the collection size, so it is real here even without debug logging.
		// withinCommit is false, so requests that hold a change set get no events or create
		// bookmarks on this path.
		postProcessResponses(params, exchanges.iterator(), exchanges.size(), false);
	}
	
	// ------
	// Internal
	// ------
	
	private void preProcessDeleteRequests(CoreParams coreParameters, Collection<IServiceRequest> deleteActions, RequestSequence seq) {
		// The repository version decides whether previous models or previous items are retrieved.
		// In the delete chain this retrieval comes first, ahead of the wrapper check and
		// validation.
		if(!RepositoryVersion.is06Aware()) {
			// Add processing to the sequence to retrieve the pre-change models for the requests
			seq.addSequential(new RetrievePreviousModelsSequence(coreParameters, deleteActions, /*forDelete=*/ true));
		} else {
			seq.addSequential(new RetrievePreviousItemsSequence(deleteActions, /*forDelete=*/ true));
		}

		// Check the wrapped resources of the requests
		seq.addSequential(new WrapperResourceCheckSequence(deleteActions));

		// Validate the requests
		seq.addSequential(new ValidateSequence(deleteActions));

		// Resolve the process areas of the requests
		seq.addSequential(new NormalizeProcessAreas(coreParameters, deleteActions));

		// Add requests for each action to perform a permission check for a delete on a specific type
		IServiceRequest permTree = seq.addSequential(new ExtractProcessAreasAndTypes(deleteActions));

		// Each returned permission check is bound from the permtree property of the extraction
		// request to its own permtree input. All checks are then added together as one sequential
		// step.
		List<IServiceRequest> permChecks = addPermissionChecks(coreParameters, "com.ibm.rrs.team.saveArtifact", 
				IOperationsService.TeamAction.DeleteSpecificType.getActionId());
		for (IServiceRequest permCheck : permChecks) {
			seq.addBinding(new Binding(permTree, "permtree", permCheck, "permtree"));}
		seq.addSequential(permChecks);

		// Refuse to delete an artifact that is still bound
		class CheckResourceNotBound extends OrdinaryExecutionServiceRequest {
			private static final long serialVersionUID = 1L;

			/**
			 * Runs last in the delete chain and covers every delete request of the batch, captured
			 * from the enclosing method. The step itself always returns the empty response.
			 */
			protected IServiceResponse executeServiceRequest() {
				for (IServiceRequest isr : deleteActions) {
					ArtifactParams p = (ArtifactParams)isr.getParameters();
					IBindingFinder finder = p.getBindingFinder();
					// Requests without a binding finder are not checked.
					if (finder != null) {
						// The query string is cut off before the lookup; for example a/b?x=1
						// becomes a/b, and a URI without '?' is used as is.
						String deleteURI = p.getURI().indexOf('?') > -1 ? 
								Splitter.on('?').split(p.getURI()).iterator().next() : p.getURI();
						// A URI under the wrapped-resources service is looked up by the wrapper
						// URI held in the request's internal parameters.
						if (deleteURI.startsWith(RRCConstants.Service.WrappedResources.getServiceURI().getRRSFrontingResourceUrl()))
							deleteURI = (String) p.internalGetParameter(WRAPPER);
						
						try {
							// A found binding attaches a forbidden exception to that request, and
							// a finder failure attaches its own exception. Nothing is thrown, so
							// one bound artifact does not stop the checks for the rest of the
							// batch.
							if (finder.bindingExistsForBoundArtifact(deleteURI)) 
							{
								((BaseServiceRequest)isr).setThrowable(
											RRSException.newMethodForbiddenException(
												RRSNLS.getNLS(ServerMessages.class).RequirementDeleteRequest_0)
											);
							}
						}
						catch (Exception e) {
							((BaseServiceRequest)isr).setThrowable(e);
						}
					}
				}
				return ServiceResponse.EMPTY;
			}
		}
		seq.addSequential(new CheckResourceNotBound());
	}

	private void preProcessUpdateRequests(CoreParams coreParameters, Collection<IServiceRequest> updateRequests, RequestSequence seq) {
		// First normalize the stream before looking up the previous version
		seq.addSequential(new NormalizeStreamSequence(updateRequests));

		// Same repository-version switch as for deletes, here with forDelete false.
		if (!RepositoryVersion.is06Aware()) {
			seq.addSequential(new RetrievePreviousModelsSequence(coreParameters, updateRequests, /*forDelete=*/ false));
		} else {
			seq.addSequential(new RetrievePreviousItemsSequence(updateRequests, /*forDelete=*/ false));
		}
		
		// For updates, process areas are normalized before the wrapper check and validation, after
		// the previous version is retrieved.
		seq.addSequential(new NormalizeProcessAreas(coreParameters, updateRequests));
		seq.addSequential(new WrapperResourceCheckSequence(updateRequests));
		seq.addSequential(new ValidateSequence(updateRequests));

		// Updates use a dedicated permission sequence instead of the per-action checks bound to a
		// permission tree that creates and deletes use.
		seq.addSequential(new PermissionCheckForUpdateSequence(updateRequests));
	}

	/**
	 * Identifiers are assigned at once, while the sequence is still being built, so they are in
	 * place before any step runs. Here validation comes before process-area normalization, the
	 * reverse of the update and delete chains.
	 */
	private void preProcessCreateRequests(CoreParams coreParameters, Collection<IServiceRequest> createRequests, RequestSequence seq) {
		applyUidsToRequests(createRequests);

		seq.addSequential(new NormalizeStreamSequence(createRequests));
		seq.addSequential(new WrapperResourceCheckSequence(createRequests));
		seq.addSequential(new ValidateSequence(createRequests));
		seq.addSequential(new NormalizeProcessAreas(coreParameters, createRequests));

		// Build the permission tree used by the permission checks
		IServiceRequest permTree = seq.addSequential(new ExtractProcessAreasAndTypes(createRequests));

		// Add requests for each action to perform a permission check for a create of a specific type
		List<IServiceRequest> permChecks = addPermissionChecks(coreParameters, "com.ibm.rrs.team.saveArtifact", 
				IOperationsService.TeamAction.CreateSpecificType.getActionId());
		for (IServiceRequest permCheck : permChecks) {
			// Bind the permission tree into the permission check
			seq.addBinding(new Binding(permTree, "permtree", permCheck, "permtree"));}
		seq.addSequential(permChecks);
	}

	/**
	 * Reserves a block of identifiers in one call and hands them out in iteration order. Scoped
	 * module artifacts and requests that already carry an identifier are skipped in both passes,
	 * so the count matches the assignments. Example: of four requests, one scoped and one with an
	 * identifier, two need one; if the service returns 500, they get 500 and 501 in order.
	 */
	private void applyUidsToRequests(Collection<IServiceRequest> createRequests) {
		// apply the UIDs to the requests that don't have one yet
		if(createRequests.size() > 0) {
			int requiredUidCount = 0;
			// Determine the number of UIDs we will require
			for(IServiceRequest request : createRequests) {
				if(request instanceof CreateModuleScopedArtifactJAF)
					continue;
				ArtifactParams ap = (ArtifactParams)request.getParameters();
				if(ap.getAssignedArtifactIdentifier() != null)
					continue;
				requiredUidCount++;
			}
			
			if(requiredUidCount > 0) {
				IUIDService uidservice = (IUIDService) getOSGIService(IUIDService.class);
				// Get all of the UIDs we need at once, which means we will have consecutive UIDs.
				BigInteger next = uidservice.getAndIncrementNextNumber(RRCConstants.Service.Resources.getStorageName(), null, requiredUidCount);
				// cur starts at the returned value and advances by one only after an assignment,
				// so skipped requests leave no gaps.
				BigInteger cur = next;
				for(IServiceRequest isr : createRequests) {
					if(isr instanceof CreateModuleScopedArtifactJAF)
						continue;
					ArtifactParams ap = (ArtifactParams)isr.getParameters();
					if(ap.getAssignedArtifactIdentifier() == null) {
						ap.setAssignedArtifactIdentifier(new UIDService.UID(cur));
						cur = cur.add(BigInteger.valueOf(1));
					}
				}
			}
		}
	}
	
	/**
	 * Builds a lock release from a copy of the artifact parameters with the permission check
	 * turned off and the if-match condition cleared. The wrapper URI is used only when it is asked
	 * for and present, otherwise the artifact URI.
	 */
	private IServiceRequest createReleaseLock(ServiceParams reqParams, boolean useWrapperUriIfPresent) {
		ArtifactParams sp = (ArtifactParams) reqParams;
		LockParams lp = (LockParams) sp.copy(new LockParams());
		lp.setPermissionCheck(false);
		lp.setIfMatches(null);
		String wrapperUri;
		// The wrapper lookup runs only when useWrapperUriIfPresent is true. Example: a delete with
		// a wrapper releases the wrapper URI, while a release built with false always targets the
		// artifact URI.
		if (!useWrapperUriIfPresent || (wrapperUri = (String) sp.internalGetParameter(WRAPPER)) == null)
			// Normal update case
			lp.setResourceURI(sp.getURI());
		else
			// Delete case
			lp.setResourceURI(wrapperUri);
		
		return ILockService.RELEASE.create(lp);
	}
	
	/**
	 * Walks the exchanges once, dispatching on request type. For each exchange it first queues any
	 * lock release, then builds the events and bookmark requests for its type, posts that
	 * exchange's events, and flushes the queues once they reach the batch size. An exception
	 * caught for one exchange skips only that exchange.
	 */
	private void postProcessResponses(CoreParams params, Iterator<IServiceExchange> exchanges, int dbgExchangeCount, boolean withinCommit) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(logger, "postProcess", false, false);
		// Starts at -1 and is incremented at the top of the loop, so the first exchange is
		// numbered 0 in log lines.
		int exchangeNo = -1;
		try {
			// Accumulate the lock release requests as we go
			List<IServiceRequest> releases = Lists.newArrayList();
			// Accumulate the create bookmark requests
			List<IServiceRequest> createBookmarks = Lists.newArrayList();
			// Accumulate the delete bookmark requests
			List<IServiceRequest> deleteBookmarks = Lists.newArrayList();
			// Accumulate the update bookmark requests
			List<IServiceRequest> updateBookmarks = Lists.newArrayList();
			// Keep a map of the crResponse property values
			Map<IServiceRequest, IServiceResponse> createBookmarksToOriginal = Maps.newHashMap();
			
			// Track the date/time for bookmark creation
			// Note: we set a new date/time for every batch
			String currentTimestamp = PubUtils.getInstance().getCurrentTimestamp();
			// dbgExchangeCount is -1 here when the caller skipped counting.
			perfLog.log("%d exchanges", dbgExchangeCount);
	
			// The batch size comes from the module binding storage setting. A value of 0 or below
			// makes the flush test true after every exchange.
			IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);
			// Lock releases and bookmark requests are flushed whenever the batch size is reached
			int batchSize = config.getRDMModuleBindingStorageBatchSize();
			while (exchanges.hasNext()) {
				exchangeNo++;
				IServiceExchange br = exchanges.next();
				IServiceRequest req = br.getRequest();
				ServiceParams reqParams = req.getParameters();
				IRequestType reqType = req.getRequestType();
				
				try {
					// An exception from reading the response or queuing a release is handled by
					// the catch below and does not end the loop.
					IServiceResponse sr = br.getResponse();
					// A missing response is only logged, and the exchange is skipped.
					if (sr == null) {
						perfLog.logWarn(logger, "NULL response[%d of %d] from %s", exchangeNo, dbgExchangeCount, reqType);
						continue;
					}
					else if (reqType == IArtifactService.DELETE.getRequestType()) {
						// Every delete that has a response queues a release on its wrapper URI
						// when one is set, otherwise on its artifact URI.
						releases.add(createReleaseLock(reqParams, true));
					}
					else if (reqType == IArtifactService.UPDATE.getRequestType() && Boolean.FALSE.equals(sr.getProperty("hadLock"))) {
						// Release the lock taken for the update if the user did not already hold one
						
						ArtifactParams sp = (ArtifactParams) reqParams;
						// The release uses the lock adapted from the response. Because the test is
						// Boolean.FALSE.equals, a hadLock property that is missing or true queues
						// no release.
						LockParams lp = ((LockParams) sp.copy(new LockParams())).setLock((Lock) sr.getAdapter(Lock.class)).setIfMatches(null);
						IServiceRequest release = ILockService.RELEASE.create(lp);
						
						releases.add(release);
					}
				} catch (Exception e) {
					// The release after a conflict or failed precondition is addressed by the
					// artifact URI, never by the wrapper.
					if ((e instanceof ConflictException || e instanceof PreconditionFailedException) && 
							reqType == IArtifactService.UPDATE.getRequestType()) {
						// Still need to release the lock!
						releases.add(createReleaseLock(reqParams, false));
					} else {
						perfLog.logWarn(logger, "Exchange[%d of %d] %s failed: %s", exchangeNo, dbgExchangeCount, reqType, PerfLog.getExceptionMsg(e));
					}
					
					// A Gone failure on deleting an RDM Links module is still post-processed
					if (e instanceof GoneException && reqType == IArtifactService.DELETE.getRequestType() && e.getMessage().contains("com.ibm.rdm.links"))
						br = new InternalServiceExchange(req, new ServiceResponse());
					else
						continue;
				}
				
				// Only exchanges with a response reach this point, plus the substituted Gone
				// delete. That one's fresh empty response receives the DELETE method property and
				// a delete bookmark request, but it queued no lock release because its failure was
				// not a conflict on an update.
				List<RRSEvent> events = Lists.newArrayList();

				if (reqType == IArtifactService.CREATE.getRequestType()) {
					postProcessCreateResponses(withinCommit, events, br);
					
					// Module and scoped-module creates get no bookmark request.
					if (!(br.getRequest() instanceof CreateModuleJAF ||
						  br.getRequest() instanceof CreateModuleScopedArtifactJAF)) {
						IServiceRequest createBookmark = createBookmarkRequest(withinCommit, br);
						// createBookmarkRequest returns null when no bookmark applies. The
						// original response is remembered only outside a commit and only when the
						// request set needCRresponse to true, so the flush can copy the bookmark's
						// crResponse onto it.
						if (createBookmark != null) {
							createBookmarks.add(createBookmark);
							// Remember the original response so it receives the create bookmark response
							if (!withinCommit && Boolean.TRUE.equals(br.getRequest().getParameters().internalGetParameter("needCRresponse")))
								createBookmarksToOriginal.put(createBookmark, br.getResponse());
						}
					}
				} 
				else if (reqType == IArtifactService.UPDATE.getRequestType()) {
				postProcessUpdateResponses(withinCommit,events,br);
					// The fixed-concept flag is read from the batch parameters, not the exchange's
					// own, so it applies to every update in the batch. The bookmark builder throws
					// when a folder URI is missing, and because that exception is outside the
					// per-exchange catch, it ends the whole walk.
					if (params.getIsCreationWithFixedConcept()) {
						// Generate an update bookmark request
						updateBookmarks.add(updateBookmarkRequestForRefactorUpdate(withinCommit,br));
					}
				} 
				else if (reqType == IArtifactService.DELETE.getRequestType()) {
					postProcessDeleteResponses(withinCommit, events, br,currentTimestamp);
					// Every delete that reaches this point queues a bookmark delete, whether or
					// not events were raised.
					deleteBookmarks.add(deleteBookmarkRequest(withinCommit, br));
				}
				else if (reqType == IArtifactService.READ.getRequestType() || reqType == IArtifactService.CHECK.getRequestType()){
					postProcessReadCheckResponses(br);
				}
				
				// Fire all events for the requests we are responding to.
				if (!events.isEmpty()) {
					// Events are posted once per exchange, separately from the batched bookmark
					// and lock requests.
					perfLog.log("posting a chunk of %d events", events.size());
					((RRSEventDispatcher)getOSGIService(RRSEventDispatcher.class)).postAllEvents(events);					
				}
			
				// Example: with a batch size of 100, after 60 releases and 40 bookmark requests
				// are queued, the four lists go out in one bulk call and are cleared. The
				// timestamp is then renewed, so deletes in the next batch carry a new time.
				if (batchSize <= (releases.size() + createBookmarks.size() + deleteBookmarks.size() + updateBookmarks.size())) {
					createBookmarksAndReleaseLocks(params, releases, createBookmarks, deleteBookmarks, updateBookmarks, createBookmarksToOriginal);
					releases.clear();
					createBookmarks.clear();
					deleteBookmarks.clear();
					updateBookmarks.clear();
					createBookmarksToOriginal.clear();
					currentTimestamp = PubUtils.getInstance().getCurrentTimestamp();
				}
			}
			
			// Final flush for what is left below the batch size; with all lists empty no bulk call
			// is made.
			createBookmarksAndReleaseLocks(params, releases, createBookmarks, deleteBookmarks, updateBookmarks, createBookmarksToOriginal);
		}
		catch (Error e) {
			// Errors and runtime exceptions are passed to endTiming along with the exchange count,
			// and its result is thrown. Checked exceptions cannot reach here, since the method
			// declares none.
			throw perfLog.endTiming(logger, e, "postProcess(%d)", dbgExchangeCount);
		}
		catch (RuntimeException e) {
			throw perfLog.endTiming(logger, e, "postProcess(%d)", dbgExchangeCount);
		}
		finally {
			// Runs on every exit, including after the catches above.
			perfLog.endTiming();
		}
	}
	
	/**
	 * Mirrors the release rules of postProcessResponses, without batching, events or bookmarks.
	 * All releases are collected and sent in one final bulk call, while the bookmark lists and the
	 * map stay empty. Failures other than a conflict or failed precondition on an update are
	 * dropped without logging.
	 */
	private void processRollback(CoreParams params, Iterator<IServiceExchange> exchanges, int dbgExchangeCount) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(logger, "postProcess", false, false);
		int exchangeNo = -1;
		try {
			// Accumulate the lock release requests as we go
			List<IServiceRequest> releases = Lists.newArrayList();
			// Accumulate the create bookmark requests
			List<IServiceRequest> createBookmarks = Lists.newArrayList();
			// Accumulate the delete bookmark requests
			List<IServiceRequest> deleteBookmarks = Lists.newArrayList();
			// Accumulate the update bookmark requests
			List<IServiceRequest> updateBookmarks = Lists.newArrayList();
			// Keep a map of the crResponse property values
			Map<IServiceRequest, IServiceResponse> createBookmarksToOriginal = Maps.newHashMap();
			
			perfLog.log("%d exchanges", dbgExchangeCount);
			while (exchanges.hasNext()) {
				exchangeNo++;
				IServiceExchange br = exchanges.next();
				IServiceRequest req = br.getRequest();
				ServiceParams reqParams = req.getParameters();
				IRequestType reqType = req.getRequestType();
				try {
					IServiceResponse sr = br.getResponse();
					if (sr == null) {
						perfLog.logWarn(logger, "NULL response[%d of %d] from %s", exchangeNo, dbgExchangeCount, reqType);
						continue;
					}
					
					// Deletes release by wrapper or artifact URI; updates only when hadLock is
					// false, using the lock adapted from the response.
					if (reqType == IArtifactService.DELETE.getRequestType()) {
						releases.add(createReleaseLock(reqParams, true));
					}
					else if (reqType == IArtifactService.UPDATE.getRequestType() && Boolean.FALSE.equals(sr.getProperty("hadLock"))) {
						ArtifactParams sp = (ArtifactParams) reqParams;
						LockParams lp = ((LockParams) sp.copy(new LockParams())).setLock((Lock) sr.getAdapter(Lock.class)).setIfMatches(null);
						IServiceRequest release = ILockService.RELEASE.create(lp);
						releases.add(release);
					}
				} catch (Exception e) {
					if ((e instanceof ConflictException || e instanceof PreconditionFailedException) && 
							reqType == IArtifactService.UPDATE.getRequestType()) {
						// Still need to release the lock!
						releases.add(createReleaseLock(reqParams, false));
					}
				}
			}

			// With only releases queued, this takes the single-list branch with the default
			// handler.
			createBookmarksAndReleaseLocks(params, releases, createBookmarks, deleteBookmarks, updateBookmarks, createBookmarksToOriginal);
		}
		catch (Error e) {
			throw perfLog.endTiming(logger, e, "postProcess(%d)", dbgExchangeCount);
		}
		catch (RuntimeException e) {
			throw perfLog.endTiming(logger, e, "postProcess(%d)", dbgExchangeCount);
		}
		finally {
			perfLog.endTiming();
		}
	}
	
	/**
	 * Sends the queued requests in one bulk call and, when create responses were requested, copies
	 * each bookmark's crResponse back onto its original create response. When all four lists are
	 * empty, it only builds a handler and sends nothing.
	 */
	private void createBookmarksAndReleaseLocks(CoreParams params, List<IServiceRequest> releases, List<IServiceRequest> createBookmarks,
			List<IServiceRequest> deleteBookmarks, List<IServiceRequest> updateBookmarks, final Map<IServiceRequest, IServiceResponse> createBookmarksToOriginal) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(logger, "createBookmarksAndReleaseLocks", false, false);
		// If there's no need for the custom handler, use the default
		ServiceExchangeHandler handler;
		// The default handler is used when no original response is waiting for a crResponse.
		if (createBookmarksToOriginal.isEmpty())
			handler = new ServiceExchangeHandler();
		else {
			perfLog.log("getHandler %d bookmarks", createBookmarksToOriginal.size());
			// If we have a collection of bookmarks to create, make sure the original responses get their
			// crResponse stored for later perusal:-
			handler = new CollectingServiceExchangeHandler(createBookmarksToOriginal.keySet()) {
				@Override
				public void handleExchange(IServiceExchange exchange) {
					// The exchange is matched by its request against the bookmark requests used as
					// map keys. Any other exchange in the bulk call is left alone, and the copied
					// value may be null if the bookmark response has no such property.
					IServiceResponse sr = createBookmarksToOriginal.get(exchange.getRequest());
					if (sr != null) {
						IServiceResponse crResponse = (IServiceResponse) exchange.getResponse().getProperty(CR_RESPONSE);
						((ServiceResponse)sr).setProperty(CR_RESPONSE, crResponse);
					}
				}
			};
		}
				
		// Send the lock releases and bookmark requests in bulk
		if (!(releases.isEmpty() && createBookmarks.isEmpty() && deleteBookmarks.isEmpty() && updateBookmarks.isEmpty())) {
			int rel = releases.size();
			int cre = createBookmarks.size();
			int del = deleteBookmarks.size();
			int upd = updateBookmarks.size();
			perfLog.log("bulk %d+%d+%d+%d", rel, cre, del, upd);
			
			// A single non-empty list is passed as is, and any mix is joined in the order
			// releases, creates, deletes, updates. Example: 2 releases and 3 creates make one bulk
			// call of 5 requests, with the releases first.
			if (rel != 0 && cre == 0 && del == 0 && upd == 0) {
				CoreServices.bulk(params, releases, handler);
			} else if (rel == 0 && cre != 0 && del == 0 && upd == 0) {
				CoreServices.bulk(params, createBookmarks, handler);
			} else if (rel == 0 && cre == 0 && del != 0 && upd == 0) {
				CoreServices.bulk(params, deleteBookmarks, handler);
			} else if (rel == 0 && cre == 0 && del == 0 && upd != 0) {
				CoreServices.bulk(params, updateBookmarks, handler);
			} else {
				CoreServices.bulk(params, Iterables.concat(releases, createBookmarks, deleteBookmarks, updateBookmarks), handler);
			}
		}
	}
	
	
	/**
	 * Builds a bookmark update that gives the concept URI's bookmark the artifact's folder URI as
	 * its parent. Throws a runtime exception when the parameters are not artifact parameters or
	 * carry no folder URI.
	 */
	private IServiceRequest updateBookmarkRequestForRefactorUpdate(boolean withinCommit, IServiceExchange br) {
		ArtifactParams params = null;
		if (br.getRequest().getParameters() instanceof ArtifactParams) {
			params = (ArtifactParams) br.getRequest().getParameters();
		}else throw new RuntimeException("Expected a params object of type ArtifactParams. Cannot update the Artifact bookmark.");
		
		// Set/Update parent folder
		if (params.getFolderURI() == null) {
			throw new RuntimeException("ArtifactParams.getFolderURI was not set. Cannot update the Artifact's parent folder.");
		}
		
		BookmarkParams bookmarkParams = (BookmarkParams)params.init(new BookmarkParams());
		bookmarkParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
		bookmarkParams.setParentFolder(params.getFolderURI());
		// The bookmark is addressed by the concept URI rather than by the artifact URI.
		bookmarkParams.setResourceURL(params.getConceptUri());
		
		return IBookmarkService.UPDATE.create(bookmarkParams);
	}
	
	
	/**
	 * Builds a bookmark delete from a copy of the artifact parameters, addressed by the artifact
	 * URI and marked with the deleteBookmark internal parameter. It has no folder or change-set
	 * condition.
	 */
	private IServiceRequest deleteBookmarkRequest(boolean withinCommit, IServiceExchange br) {
		BookmarkParams bookmarkParams = (BookmarkParams)br.getRequest().getParameters().copy(new BookmarkParams());
		bookmarkParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
		bookmarkParams.setResourceURL(((ArtifactParams) br.getRequest().getParameters()).getURI());
		bookmarkParams.internalSetParameter("deleteBookmark", "deleteBookmark");
		return IBookmarkService.DELETE.create(bookmarkParams);
	}
	
	/**
	 * Returns a bookmark create only when three conditions hold: the exchange is within a commit
	 * or the request has no change set, a folder URI is set, and the copied parameters either have
	 * no concept URI or mark a fixed-concept creation. Otherwise it returns null.
	 */
	private IServiceRequest createBookmarkRequest(boolean withinCommit, IServiceExchange br) {
		ArtifactParams p = (ArtifactParams)br.getRequest().getParameters();
		// A bookmark is generated within a commit, or outside of one when the request has no changeset.
		ChangeSet cs = p.getChangeSet();
		// Defaults to the server path URI of the created resource.
		String resourceUrl = br.getResponse().getServerPathURI();
		
		// Get parent folder from the ArtifactParams
		String folderURI = p.getFolderURI();
		if (withinCommit || cs == null) {
			if (folderURI != null) {
				BookmarkParams bookmarkParams = (BookmarkParams)br.getRequest().getParameters().copy(new BookmarkParams());
				if (bookmarkParams.getConceptUri() == null || bookmarkParams.getIsCreationWithFixedConcept()) {
					// For a fixed-concept creation, the bookmark points at the given concept URI
					// instead of the server path.
					if(bookmarkParams.getIsCreationWithFixedConcept()) {
						resourceUrl = bookmarkParams.getConceptUri();
					}

					// Let the VVC service convert the concept URI for use in the bookmark
					((IVVCService)getOSGIService(IVVCService.class)).convertConceptUriForBookmark(bookmarkParams);
					// The copied change set is cleared, so the bookmark request carries none.
					bookmarkParams.setChangeSet(null);
					bookmarkParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
					bookmarkParams.setParentFolder(folderURI);
					bookmarkParams.setResourceURL(resourceUrl);
					// Created bookmarks are public.
					bookmarkParams.setScope(Scope.PUBLIC);
					return IBookmarkService.CREATE.create(bookmarkParams);
				}
			}
		}
		return null;
	}
	
	/**
	 * Raises a deleted event only within a commit or for a request without a storageChangeSet
	 * parameter, and only when the request sends events. A links-deleted event is added when
	 * deleted links were recorded. The DELETE method property is set on the response in every
	 * case.
	 */
	private void postProcessDeleteResponses(boolean withinCommit, List<RRSEvent> events, IServiceExchange br,String currentTimestamp) {
		ArtifactParams sp = (ArtifactParams) br.getRequest().getParameters();
		ChangeSet cs = (ChangeSet) br.getRequest().getParameters().internalGetParameter("storageChangeSet");
		if (withinCommit || cs == null) {
	        // Raise the requirement deleted event
			String projectUrl = sp.getProjectContext();
	        // The model is taken from the request parameters, not from the response
	        Model artifactModel = sp.getModel();
		    if(((ArtifactParams)br.getRequest().getParameters()).isSendEvents()){
			ReqDeleted reqDeletedEvent = null;
        	// A wrapped delete is reported under its wrapper URI and gets no format.
        	if(sp.internalGetParameter(WRAPPER) != null)
        		reqDeletedEvent = new ReqDeleted((String) sp.internalGetParameter(WRAPPER), projectUrl,currentTimestamp,sp.getConfigurationUri());
        	else
        	{
        		// currentTimestamp is the batch timestamp passed in, shared by all deletes flushed
        		// together.
        		reqDeletedEvent = new ReqDeleted(sp.getURI(), projectUrl,currentTimestamp,sp.getConfigurationUri());
			// Put the ArtifactFormat of the deleted artifact on the event
			String artifactTypeURL = RDFUtil.getValue(artifactModel.getResource(sp.getURI()),
						artifactModel.getProperty(XmlNamespaces.RRS30Types.getURL() + "ArtifactFormat"));
			// The format is the local name after the first '#' and is kept only for Collection or
			// Module. For example, a value ending in #Module sets Module, while a value without
			// '#' or with another name leaves the format unset.
			if (artifactTypeURL != null && artifactTypeURL.indexOf("#")>=0) {
				String artifactType = artifactTypeURL.substring(artifactTypeURL.indexOf("#")+1);
				if (artifactType.equals(RRMType.ArtifactFormats.Collection.name())||(artifactType.equals(RRMType.ArtifactFormats.Module.name())))
				{// OK, we will accept only these values
					// Store the local name after '#'
					reqDeletedEvent.setRequirementFormat(artifactTypeURL.substring(artifactTypeURL.indexOf("#")+1));
				}
			 }
        	}                
			events.add(reqDeletedEvent);
			
			@SuppressWarnings("unchecked")
			List<String> links = (List<String>) br.getRequest().getParameters().getUserData("deletedLinks");
			// A missing or empty deletedLinks list raises no links event.
			if (links != null && !links.isEmpty()) {
				LinksFromDeletedReqDeleted linksDeletedEvent = new LinksFromDeletedReqDeleted(projectUrl, sp.getConfigurationUri(), links);
				events.add(linksDeletedEvent);
			}
		    }

		}
		((ServiceResponse)br.getResponse()).setProperty("method", "DELETE");
	}
	
	/**
	 * Raises an updated event within a commit or when the request has no storageChangeSet
	 * parameter, and only when the request sends events and the response adapts to a model. No
	 * event is raised for a blank concept URI, a no-mapping update or an update-version request.
	 * The PUT method property is always set.
	 */
	private void postProcessUpdateResponses(boolean withinCommit, List<RRSEvent> events, IServiceExchange br) {
		IServiceResponse sr = br.getResponse();
		ArtifactParams sp = (ArtifactParams) br.getRequest().getParameters();
		ChangeSet cs = (ChangeSet) br.getRequest().getParameters().internalGetParameter("storageChangeSet");
		if (withinCommit || cs == null) {
			String projectUrl = sp.getProjectContext();
			if(((ArtifactParams)br.getRequest().getParameters()).isSendEvents()){
	         Model model = (Model)sr.getAdapter(Model.class);
	         if(model !=null) {
			   // The response model is copied into a fresh model, and the copy is what gets
			   // denormalized and put on the event.
			   Model copy = RRMModel.initialiseRRMModel(); // get model from sr
			   copy.add((Model)sr.getAdapter(Model.class));
			   
			   // denormalize the copy that goes into the event
			   IAttributeDenormalizerHelper attributeDenormalizerHelper = (IAttributeDenormalizerHelper) getOSGIService(IAttributeDenormalizerHelper.class);
				// A denormalization failure is ignored, and the event carries the copy in whatever
				// state it is left.
				try {
					attributeDenormalizerHelper.denormalize(sp.getProjectContext(),
	                        sp.getConfigurationUri(),
	                        copy,
	                        true);
				} catch (Exception e) {
				}

				// The changed URI is the concept URI for a new version, otherwise the wrapper or response URI
				String uriChanged = null;
				// Example: a request that makes a new version reports its concept URI; otherwise a
				// wrapped resource reports its wrapper URI, and any other reports the response
				// URI.
				if(sp.shouldCreateNewVersion ())  {
					uriChanged = sp.getConceptUri();
				}
				else  {
					String baseURI = (String) sp.internalGetParameter(WRAPPER);
					if(baseURI != null)
						uriChanged = baseURI;
					else 
						uriChanged = sr.getURI();
				}
				String conceptURI = sp.getConceptUri();
				if(CharUtil.isNullOrBlank(conceptURI)) {
					// Complain and dump out as much info as possible
					logger.warn("No update event raised; null concept URI in service exchange params for " + sp.getURI());
					logger.debug(String.format("\t%s", sp));
				} else if (sp.getNoMappingUpdate() || sp.getUpdateVersion()) {
					// No update event for these updates
				} else {
					ReqUpdated reqUpdatedEvent = new ReqUpdated( uriChanged, conceptURI, sr.getServerPathURI(), copy ,
							(String) sp.internalGetParameter("previousRevisionUri"), 	// previous URI
							(Model) sp.internalGetParameter("previousmodel"), 			// previous model
							!sp.isSendEvents(),
							projectUrl,													// projectUrl
							sr.getLastModifiedUser(),
							sr.getLastModifiedTime(),
							sp.getConfigurationUri());
					
					// Provide originator (i.e., originating resource from which we're attempting to bind to)
					Object data = sp.getUserData("originatorBinding");
					// Only a String originatorBinding is passed on; user data of any other type is
					// ignored.
					if(data instanceof String) {
						reqUpdatedEvent.setOriginator((String)data);
					}
					events.add(reqUpdatedEvent);
				}
				
	         }
			}
		}
		((ServiceResponse)sr).setProperty("method", "PUT");
	}

	/**
	 * Raises a created event within a commit or when the request has no storageChangeSet
	 * parameter. Unlike update and delete, it does not test isSendEvents but passes its negation
	 * into the event. Module and scoped-module creates are denormalized but raise no event. The
	 * POST method property is always set.
	 */
	private void postProcessCreateResponses(boolean withinCommit, List<RRSEvent> events, IServiceExchange br) {
		ChangeSet cs = (ChangeSet) br.getRequest().getParameters().internalGetParameter("storageChangeSet");
		if (withinCommit || cs == null) {
			ArtifactParams sp = (ArtifactParams) br.getRequest().getParameters();
			IServiceResponse sr = br.getResponse();
			String projectUrl = sp.getProjectContext();

			Model copy = RRMModel.initialiseRRMModel(); 	// get model from sr
			copy.add((Model)sr.getAdapter(Model.class));
			
			// denormalize the copy that goes into the event
			IAttributeDenormalizerHelper attributeDenormalizerHelper = (IAttributeDenormalizerHelper) getOSGIService(IAttributeDenormalizerHelper.class);
			try {
				attributeDenormalizerHelper.denormalize(sp.getProjectContext(),
                        sp.getConfigurationUri(),
                        copy,
                        true);
			} catch (Exception e) {
			}
			
			// No event for module creation requests
			if (!(br.getRequest() instanceof CreateModuleJAF ||
				  br.getRequest() instanceof CreateModuleScopedArtifactJAF)) {
				// If a requirement is being created with a predefined Concept URI, use that instead.
				String uri = sr.getURI();
				// Example: a fixed-concept creation with concept URI C reports C; without the
				// flag, or with a null concept, the response URI is reported.
				if (sp.getIsCreationWithFixedConcept() && sp.getConceptUri() != null)
					uri = sp.getConceptUri();
				ReqCreated reqCreatedEvent = new ReqCreated(uri,sr.getServerPathURI(),copy, projectUrl,
						!sp.isSendEvents(),
						sr.getLastModifiedUser(),
						sr.getLastModifiedTime(),
						sp.getConfigurationUri());
				events.add(reqCreatedEvent);
			}
		}
		((ServiceResponse)br.getResponse()).setProperty("method", "POST");
	}
	
	/**
	 * Read and check responses only get the GET method property.
	 */
	private void postProcessReadCheckResponses(IServiceExchange br) {
		((ServiceResponse)br.getResponse()).setProperty("method", "GET");
	}
	
    /**
     * Registers an adapter factory for ServiceResponse, so a response can be adapted to
     * UIDService.UID by reading its uid property. Any other adapter type gives null.
     */
    private static void registerAdapters() {
		AdapterManagerFactory.getAdapterManager().registerAdapters(new
			IAdapterFactory(){
				@SuppressWarnings("unchecked")
				public Class[] getAdapterList() {
					return new Class[] {UIDService.UID.class};
				}
	
				public Object getAdapter(Object adaptableObject, @SuppressWarnings("rawtypes") Class adapterType) {
					ServiceResponse r = (ServiceResponse)adaptableObject;
					if (adapterType == UIDService.UID.class)
						return r.getProperty("uid");
					return null;
				}
			}, ServiceResponse.class);
    }

	/**
	 * With JAF enabled, the storage service is looked up with a filter that excludes services
	 * setting isRRSService; otherwise any storage service is taken.
	 */
	private void registerRequestResponseProcessors() {
		InternalCoreServices.getInstance().addRequestProcessor(this);
		InternalCoreServices.getInstance().addResponseProcessor(this);
		boolean JAFapi = Config.getInstance().getJAFEnabled();
		if (JAFapi) {
			((IStorageService)ServiceManager.getService(this, IStorageService.class, "(!(isRRSService=*))")).addChangeSetListener(this);
		} else {
			((IStorageService)ServiceManager.getService(this, IStorageService.class)).addChangeSetListener(this);
		}
	}
	
	@Override
	public BigInteger getUniqueRequirementID() {
		// Uses the same storage name as applyUidsToRequests but takes one number per call instead
		// of a block.
		IUIDService uidService = (IUIDService) Activator.getInstance().getService(IUIDService.class);
		return uidService.getAndIncrementNextNumber(RRCConstants.Service.Resources.getStorageName(), null);
	}
	
}
