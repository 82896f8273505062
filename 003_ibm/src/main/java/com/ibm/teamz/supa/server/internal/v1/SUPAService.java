package com.ibm.teamz.supa.server.internal.v1;

import com.ibm.team.jfs.app.distributed.BooleanValueSerializer;
import com.ibm.team.jfs.app.distributed.LongValueSerializer;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.teamz.supa.server.common.internaldto.SearchStatistic;
import com.ibm.teamz.supa.server.common.v1.IMessage;
import com.ibm.teamz.supa.server.common.v1.ISUPAService;
import com.ibm.teamz.supa.server.common.v1.dto.IConfiguration;
import com.ibm.teamz.supa.server.common.v1.dto.IEngineExecutorsInfo;
import com.ibm.teamz.supa.server.common.v1.dto.IExecutorMetaInf;
import com.ibm.teamz.supa.server.common.v1.dto.IExtendedExecutorMetaInf;
import com.ibm.teamz.supa.server.common.v1.dto.ISearchLaunchResults;
import com.ibm.teamz.supa.server.common.v1.dto.ISearchQuery;
import com.ibm.teamz.supa.server.common.v1.dto.ISearchResult;
import com.ibm.teamz.supa.server.common.v1.dto.IStatusReport;
import com.ibm.teamz.supa.server.internal.common.GenericServiceProvider;
import com.ibm.teamz.supa.server.internal.common.model.SUPAApproveForRemovalTaskInfo;
import com.ibm.teamz.supa.server.internal.common.model.SUPACancelSearchMessage;
import com.ibm.teamz.supa.server.internal.common.model.SUPAComponentConfigurationsChangeMessage;
import com.ibm.teamz.supa.server.internal.common.model.SUPAComponentStatusReport;
import com.ibm.teamz.supa.server.internal.common.model.SUPADeliveryEnvelope;
import com.ibm.teamz.supa.server.internal.common.model.SUPAIndexRequestMessage;
import com.ibm.teamz.supa.server.internal.common.model.SUPAIndexTaskInfo;
import com.ibm.teamz.supa.server.internal.common.model.SUPAIndexTaskInfoElement;
import com.ibm.teamz.supa.server.internal.common.model.SUPAInterestingTermsMessage;
import com.ibm.teamz.supa.server.internal.common.model.SUPAKeepAliveMessage;
import com.ibm.teamz.supa.server.internal.common.model.SUPAMessage;
import com.ibm.teamz.supa.server.internal.common.model.SUPASJXPerformance;
import com.ibm.teamz.supa.server.internal.common.model.SUPASearchEngineItemChangeMessage;
import com.ibm.teamz.supa.server.internal.common.model.SUPASearchMessage;
import com.ibm.teamz.supa.server.internal.common.model.SUPASearchStatistic;
import com.ibm.teamz.supa.server.internal.common.model.SUPAStatusReport;
import com.ibm.teamz.supa.server.internal.common.model.SUPAStatusReportRequestMessage;
import com.ibm.teamz.supa.server.internal.common.model.SupaFactory;
import com.ibm.teamz.supa.server.internal.common.model.SupaPackage;
import com.ibm.teamz.supa.server.internal.common.model.query.BaseSUPADeliveryEnvelopeQueryModel;
import com.ibm.teamz.supa.server.internal.common.model.query.BaseSUPASearchStatisticQueryModel;
import com.ibm.teamz.supa.server.internal.common.model.query.BaseSUPAStatusReportQueryModel;
import com.ibm.teamz.supa.server.internal.common.v1.dto.Configuration;
import com.ibm.teamz.supa.server.internal.common.v1.dto.EngineExecutorsInfo;
import com.ibm.teamz.supa.server.internal.common.v1.dto.SearchLaunchResults;
import com.ibm.teamz.supa.server.internal.common.v1.dto.StatusReport;
import com.ibm.teamz.supa.server.internal.common.v1.messages.IndexRequestMessage;
import com.ibm.teamz.supa.server.internal.v1.messaging.MessageEnqueueResult;
import com.ibm.teamz.supa.server.internal.v1.messaging.impl.MessageRouter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * SUPA Java Server-side implementation for com.ibm.teamz.supa.server.common.v1.ISUPAService
 */
public class SUPAService extends AbstractService implements ISUPAService
{

	// -------------------------------------------------------------------------------------------
	//
	// Constants
	//
	// -------------------------------------------------------------------------------------------

	private static final long RESPONSE_TIMEOUT = 1000 * 60;

	/**
	 * Sixty seconds, set as the response timeout of every keepalive envelope, replacing the
	 * timeout createEnvelope set.
	 */
	private static final long KEEP_ALIVE_PERIOD = 1000 * 60;

	/**
	 * Twenty seconds, the longest getInterestingTerms blocks while waiting for term score replies.
	 */
	private static final long TERMS_TIMEOUT = 1000 * 20;

	/**
	 * Item type used to create and query delivery envelopes, registered under the same namespace
	 * string that assertCal uses as a license ID.
	 */
	private static final IItemType DELIVERY_ENVELOPE_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(
			SupaPackage.eINSTANCE.getSUPADeliveryEnvelope().getName(), "com.ibm.teamz.supa.search");
	/**
	 * Item type of the stored status reports that engines write in statusReportResponse and
	 * fetchStatusReport polls for.
	 */
	private static final IItemType STATUS_REPORT_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(SupaPackage.eINSTANCE.getSUPAStatusReport().getName(),
			"com.ibm.teamz.supa.search");
	/**
	 * Item type of the per-component search statistics read and written by the statistics helpers.
	 */
	private static final IItemType SEARCH_STATISTIC_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(SupaPackage.eINSTANCE.getSUPASearchStatistic()
			.getName(), "com.ibm.teamz.supa.search");

	/**
	 * Key suffixes appended to this class's name to name the distributed values, so every node in
	 * a cluster addresses the same shared value.
	 */
	private static final String ID_GENERATOR = ".idGenerator";
	private static final String ANY_LOGGED_IN_ENGINES = ".anyLoggedInEngines";
	private static final String VALUE_OF_ID_GENERATOR_WHEN_ENTERED_DORMANCY = ".valueOfIDGeneratorWhenEnteredDormancy";

	// -------------------------------------------------------------------------------------------
	//
	// Instance fields
	//
	// -------------------------------------------------------------------------------------------

	private DataManager<ISearchResult> searchManager;
	/**
	 * Collects term score replies from engines, keyed by the request ID getInterestingTerms
	 * registers.
	 */
	private TermsManager termsManager;
	/**
	 * Queues envelopes for engines, hands them out on fetch, matches responses and calls back
	 * handleCompleted; created in activate only after the ID counter is ready.
	 */
	private MessageRouter router;

	/**
	 * Holds the engine registry used throughout: identifier to UUID, HTTP session to UUID,
	 * executors per engine, routing info and keepalive counters.
	 */
	private SearchEnginesManager searchEnginesManager;

	/**
	 * Runs item queries; used for the startup ID scan, status report polling, statistics and
	 * message cleanup.
	 */
	private QueryHelper queryHelper;

	/**
	 * Tracks approve-for-removal state; told about each engine logout that returns an identifier.
	 */
	private ApproveToRemoveManager _approveForRemovalManager;

	/**
	 * Shared counter that supplies message IDs, query IDs and term request IDs alike; it wraps to
	 * 0 after Long.MAX_VALUE.
	 */
	private IDistributedOperationService.IDistributedValue<Long> idGenerator;
	/**
	 * Null until first set; the login methods set it to true and issueKeepalives sets it to false
	 * when no engine is logged in, which lets later keepalive rounds skip the database.
	 */
	private IDistributedOperationService.IDistributedValue<Boolean> anyLoggedInEngines;
	/**
	 * Counter value recorded when the message store was found empty; while the counter still
	 * equals it, the cleanup methods skip their queries.
	 */
	private IDistributedOperationService.IDistributedValue<Long> valueOfIDGeneratorWhenEnteredDormancy;
	
	/**
	 * Read once during activation; extendedLogin and login refuse to run when it is true, while
	 * the V4 login does not check it.
	 */
	private boolean isInCluster;

	// -------------------------------------------------------------------------------------------
	//
	// Abstract service implementation
	//
	// -------------------------------------------------------------------------------------------

	/*
	 * @see com.ibm.team.repository.service.AbstractService#activate()
	 */
	@Override
	protected void activate()
	{
		// The superclass must activate first, because getService below depends on the service
		// being active.
		super.activate();

		// Construct fellow managers
		IDistributedOperationService distributedOperationService = getService(IDistributedOperationService.class);
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		IServerSideVersionedContentService versionService = getService(IServerSideVersionedContentService.class);
		IScmService scmService = getService(IScmService.class);
		IQueryService queryService = getService(IQueryService.class);
		
		// These two are built before the distributed values, because the ID scan below uses
		// queryHelper and the router needs searchEnginesManager.
		searchEnginesManager = new SearchEnginesManager(itemService, queryService);
		queryHelper = new QueryHelper(queryService, itemService);

		// Captured once here, so a change in cluster membership after activation is not seen by
		// the login checks.
		isInCluster = distributedOperationService.isInCluster();
		// Initialize the ID generator
		try
		{
			// Build a distributed ValueHolder. It will coordinate across all machines in the cluster automatically.
			anyLoggedInEngines = distributedOperationService.getValueHolder(this.getClass().getName() + ANY_LOGGED_IN_ENGINES,
					new BooleanValueSerializer());
			
			// Build a distributed ValueHolder. It will coordinate across all machines in the cluster automatically.
			valueOfIDGeneratorWhenEnteredDormancy = distributedOperationService.getValueHolder(this.getClass().getName()
						+ VALUE_OF_ID_GENERATOR_WHEN_ENTERED_DORMANCY,
						new LongValueSerializer());

			// Seeds the dormancy snapshot with 0 only when it has never been set, so a node
			// activating later does not reset a value another node already stored.
			valueOfIDGeneratorWhenEnteredDormancy.compareAndSet(null, new Long(0));
			// Build a distributed ValueHolder. It will coordinate across all machines in the cluster automatically.
			idGenerator = distributedOperationService.getValueHolder(this.getClass().getName() + ID_GENERATOR, new LongValueSerializer());

			// If the generator's value hasn't been set yet, set it to zero,
			// or to one plus the highest ID of any existing message.
			Long curVal = null;
			// A NullPointerException from get is handled the same way as a value that was never
			// set, and leads to the initialization below.
			try
			{
				curVal = idGenerator.get();
			}
			catch(NullPointerException e){
				curVal=null;
			}
			if (curVal == null)
			{
				// Envelopes are sorted by message ID descending, so the first element returned
				// carries the highest ID in use.
				IItem[] existingEnvelopes = queryHelper.queryItems(IItemQuery.FACTORY.newInstance(BaseSUPADeliveryEnvelopeQueryModel.SUPADeliveryEnvelopeQueryModel.ROOT)//
						.orderByDsc(BaseSUPADeliveryEnvelopeQueryModel.SUPADeliveryEnvelopeQueryModel.ROOT.messageID()), IQueryService.EMPTY_PARAMETERS,
						IRepositoryItemService.COMPLETE, 512, 1);

				long initializeTo;
				if (existingEnvelopes != null && existingEnvelopes.length > 0)
				{
					// Starts above the highest stored ID: if that ID is 41 the counter becomes 42,
					// and the next incrementAndGet returns 43, so a new message never reuses an
					// old ID.
					initializeTo = ((SUPADeliveryEnvelope) existingEnvelopes[0]).getMessageID() + 1;
				}
				else
				{
					initializeTo = 0;
				}
				// Compare-and-set against null: if another node initialized the counter meanwhile,
				// its value is kept and this one is dropped.
				idGenerator.compareAndSet(null, initializeTo);
				
			}
			// Start Message Router
			router = new MessageRouter(this, itemService, queryService, getService(ITimeService.class), searchEnginesManager,distributedOperationService);
		}
		catch (TeamRepositoryException ex)
		{
			// Repository failures during setup become unchecked, so activation fails instead of
			// leaving the service with no counter or router.
			throw new RuntimeException(ex);
		}

		// Construct managers
		searchManager = new DataManager<ISearchResult>(itemService, queryService, scmService, versionService);
		// Built like the search manager, from the same four services.
		termsManager = new TermsManager(itemService, queryService, scmService, versionService);
		// Receives the service log so that it can report through the same logger.
		_approveForRemovalManager = new ApproveToRemoveManager(itemService, queryService, getLog());
	}

	/**
	 * Optimistic loop: reads the shared value, computes the next one and retries if another thread
	 * or node changed it first. For example, with the counter at 7 two callers both compute 8; one
	 * compare-and-set wins and returns 8, and the other reads 8 and returns 9.
	 */
	private long incrementAndGet()
	{
		try
		{
			Long curVal;
			Long newVal;
			do
			{
				// Checked on each pass so an interrupted thread leaves the retry loop; it leaves
				// with an unchecked exception that wraps an InterruptedException.
				if (Thread.currentThread().isInterrupted())
				{
					throw new RuntimeException(new InterruptedException());
				}
				curVal = idGenerator.get();
				// An unset counter or one at Long.MAX_VALUE restarts at 0 rather than overflowing
				// to a negative ID.
				newVal = (curVal == null || curVal == Long.MAX_VALUE) ? 0 : (curVal + 1);
			}
			while (!idGenerator.compareAndSet(curVal, newVal));
			return newVal;
		}
		catch (TeamRepositoryException ex)
		{
			// Repository failures reading or setting the counter surface unchecked, so every
			// caller that needs an ID fails at once.
			throw new RuntimeException(ex);
		}
	}

	/*
	 * @see com.ibm.team.repository.service.AbstractService#deactivate()
	 */
	@Override
	protected void deactivate()
	{
		// Each distributed value is destroyed and its field set to null, so a second deactivate
		// skips it; the router is destroyed last.
		super.deactivate();
		try
		{
			if(idGenerator != null)
			{
				// Destroying the holder ends this node's use of the shared counter; any use after
				// this point finds the field null.
				idGenerator.destroy();
				idGenerator=null;
			}
			if(anyLoggedInEngines != null)
			{
				anyLoggedInEngines.destroy();
				anyLoggedInEngines=null;
			}
			if(valueOfIDGeneratorWhenEnteredDormancy != null)
			{
				valueOfIDGeneratorWhenEnteredDormancy.destroy();
				valueOfIDGeneratorWhenEnteredDormancy=null;
			}
			// Null when activation failed before the router was created.
			if (router != null)
			{
				router.destroy();
			}
		}
		catch (TeamRepositoryException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	// -------------------------------------------------------------------------------------------
	//
	// Service API
	//
	// -------------------------------------------------------------------------------------------

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#call(java.lang.String, java.lang.String[], java.lang.String)
	 */
	public String call(String method, String[] classNames, String args) throws Exception
	{
		// Hands the method name, argument class names and serialized arguments to
		// GenericServiceProvider, with this service as the target of the call.
		return GenericServiceProvider.makeCall(this, method, classNames, args);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#isAvailable()
	 */
	public boolean isAvailable() throws TeamRepositoryException
	{
		// Always true, so a caller can use the call to check that the service answers at all.
		return true;
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#responseCompleted(long, boolean)
	 */
	public void responseCompleted(long msgId, boolean processedOk) throws TeamRepositoryException
	{
		// Uses the engine UUID bound to the caller's HTTP session; for an unknown session that is
		// a fresh random UUID, which matches no engine.
		responseCompletedV4(getCallersUUID(), msgId, processedOk);
	}
	
	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#responseCompletedV4(com.ibm.team.repository.common.UUID, long, boolean)
	 */
	public void responseCompletedV4(UUID callersUUID, long msgId, boolean processedOk) throws TeamRepositoryException
	{
		if (getLog().isDebugEnabled())
		{
			getLog().debug("responseCompleted() for msg id " + msgId + " directed to " + (callersUUID==null?"null":callersUUID.getUuidValue()));
		}
		// The router matches the response by message ID and responding engine; processedOk is
		// passed through unchanged.
		router.responseReceived(msgId, callersUUID, processedOk);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#extendedLogin(int, java.lang.String, java.util.Map)
	 */
	public void extendedLogin(int maxVersionSupported, String identifier, Map<String, IExtendedExecutorMetaInf> supportedExecutors)
			throws TeamRepositoryException
	{
		// Pre-V4 engines are identified by HTTP session, so this login is refused in a cluster and
		// the engine must use extendedLoginV4 instead.
		if(isInCluster)
		{
			throw new TeamRepositoryException(Messages.SUPAService_UpgradeEngineForCluster);
		}
		// Resolved before login: for a session not yet bound to an engine this is a newly
		// generated UUID, which then becomes the engine's UUID.
		UUID caller = getCallersUUID();
		if (identifier != null)
		{
			getLog().debug("Got a login request from ID " + identifier);
			// If the identifier already belongs to a logged-in engine, that login is removed
			// first, so each identifier maps to at most one engine.
			UUID engineUUID = searchEnginesManager.identifierToUUID(identifier);
			if (engineUUID != null)
			{
				// Weird! A different search engine seems to have this ID. Try
				// to clean up.
				getLog().debug("Found an existing engine with that ID. Logging it out.");
				// Logs out through the engine manager alone; unlike logoutV4, the
				// approve-for-removal manager is not told.
				searchEnginesManager.logout(engineUUID);
			}
			// A null executor map is stored as an empty one, so later lookups of executors per
			// engine do not meet null.
			if (supportedExecutors == null)
			{
				// No executors reported
				supportedExecutors = Collections.emptyMap();
			}
			// Marks engines as present; the value just read is the expected value, so the flag
			// stays as it was if another node changed it in between.
			anyLoggedInEngines.compareAndSet(anyLoggedInEngines.get(), true);
			// The session ID is stored with the engine, which is how getCallersUUID and logout
			// later find this engine from the same session. A null identifier leads to no login
			// and no error.
			searchEnginesManager.extendedLogin(caller, identifier, supportedExecutors, maxVersionSupported, getCallersSessionId());

		}
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#extendedLoginV4(int, java.lang.String, java.util.Map)
	 * This version of extendedLogin returns the UUID generated for the logged in engine
	 */
	public UUID extendedLoginV4(int maxVersionSupported, String identifier, Map<String, IExtendedExecutorMetaInf> supportedExecutors)
						throws TeamRepositoryException
	{
		// Unlike extendedLogin there is no cluster check, because the engine is identified by the
		// returned UUID and not by its HTTP session.
		if (identifier != null)
		{
			getLog().debug("Got a login request from ID " + identifier);
			UUID engineUUID = searchEnginesManager.identifierToUUID(identifier);
			if (engineUUID != null)
			{
				// Weird! A different search engine seems to have this ID. Try
				// to clean up.
				getLog().debug("Found an existing engine with that ID. Logging it out.");
				// Goes through logoutV4, so the approve-for-removal manager also learns of the
				// replaced engine.
				logoutV4(engineUUID);
			}
			if (supportedExecutors == null)
			{
				// No executors reported
				supportedExecutors = Collections.emptyMap();
			}
			anyLoggedInEngines.compareAndSet(anyLoggedInEngines.get(), true);
			// A UUID generated on the server names the engine; the engine must pass it back to
			// every V4 call, because checkCaller rejects any unknown UUID.
			UUID uuidForEngine=UUID.generate();
			searchEnginesManager.extendedLogin(uuidForEngine, identifier, supportedExecutors, maxVersionSupported, getCallersSessionId());
			return uuidForEngine;
		}
		// Null when no identifier was given; no engine is logged in.
		return null;
	}

	/**
	 * Login for engines that report no executors: same cluster refusal and duplicate handling as
	 * extendedLogin, but with an empty executor map.
	 */
	public void login(int maxVersionSupported, String identifier) throws TeamRepositoryException
	{
		if(isInCluster)
		{
			throw new TeamRepositoryException(Messages.SUPAService_UpgradeEngineForCluster);
		}
		if (identifier != null)
		{
			getLog().debug("Got a login request from ID " + identifier);
			UUID engineUUID = searchEnginesManager.identifierToUUID(identifier);
			if (engineUUID != null)
			{
				// Weird! A different search engine seems to have this ID. Try
				// to clean up.
				getLog().debug("Found an existing engine with that ID. Logging it out.");
				searchEnginesManager.logout(engineUUID);
			}
			UUID caller=getCallersUUID();
			// An empty map leaves the engine with no executors, so it can be selected by routing
			// yet launchSearch finds no executor info for it.
			Map<String, IExtendedExecutorMetaInf> supportedExecutors=Collections.emptyMap();
			anyLoggedInEngines.compareAndSet(anyLoggedInEngines.get(), true);
			searchEnginesManager.extendedLogin(caller, identifier, supportedExecutors, maxVersionSupported, getCallersSessionId());

		}
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#issueKeepalives()
	 */
	public void issueKeepalives() throws TeamRepositoryException
	{
		// Null means the flag was never set, which is handled like "engines may exist" and leads
		// to the query below.
		Boolean anyEngines=anyLoggedInEngines.get();
		
		// Dormant: the flag says no engine is logged in, so the engine query is skipped.
		if(anyEngines!=null && !anyEngines)
		{
			getLog().debug("No logged in engines. Skipped querying the DB to issue keepalives.");
		}
		else
		{
			// Keys are engine UUIDs as strings; they are converted back with UUID.valueOf below.
			Set<String> loggedInEngineUUIDs = searchEnginesManager.getLoggedInEngines().keySet();
			int numLoggedInEngines = loggedInEngineUUIDs.size();
			
			if(numLoggedInEngines == 0)
			{
				getLog().debug("No logged in engines. Going dormant.");
				// Enters dormancy by setting the flag to false, with the value read at the start
				// as the expected value; the next login sets it back to true.
				anyLoggedInEngines.compareAndSet(anyEngines, false);
			}
			else
			{
				getLog().debug("Issuing keepalives for " + numLoggedInEngines + " engines.");
				for (String uuid : loggedInEngineUUIDs)
				{
					// One envelope per engine, with handling and a response both required; the
					// outcome arrives later in handleCompleted.
					SUPAKeepAliveMessage keepAliveMessage = SupaFactory.eINSTANCE.createSUPAKeepAliveMessage();
					SUPADeliveryEnvelope envelope = createEnvelope(keepAliveMessage, UUID.valueOf(uuid), true, true, false);
					// Sixty seconds for a response; a missed response counts toward the
					// three-strike logout in handleKeepAliveCompleted.
					envelope.setResponseTimeout(KEEP_ALIVE_PERIOD);
					// The enqueue result is not checked here; a keepalive that is never delivered
					// is counted when its handling completes.
					router.enqueue(envelope);
				}
			}
		}
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#logout()
	 */
	public void logout() throws TeamRepositoryException
	{
		// Finds the engine through the caller's HTTP session; if no engine matches, nothing else
		// is done.
		String engineIdentifier = searchEnginesManager.logout(getCallersSessionId());
		if (engineIdentifier != null)
		{
			// The approve-for-removal manager is told only when an engine was actually logged out.
			_approveForRemovalManager.logout(engineIdentifier, this);
		}
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#logoutV4(com.ibm.team.repository.common.UUID)
	 * This version of logout receives the UUID of the engine to log out
	 */
	public void logoutV4(UUID engineUUID) throws TeamRepositoryException
	{
		// Used by V4 engines, by a duplicate-identifier login and by the keepalive three-strike
		// rule.
		getLog().debug("Trying to log out engine with UUID " + engineUUID);
		String engineIdentifier = searchEnginesManager.logout(engineUUID);
		if (engineIdentifier != null)
		{
			getLog().debug("Engine " + engineIdentifier + " logged out.");
			// Releases the engine's part in pending approve-for-removal tasks.
			_approveForRemovalManager.logout(engineIdentifier, this);
		}
	}

	/**
	 * Reads the HTTP session ID of the request being served through a copy of the current service
	 * context; getSession with no argument creates a session when the request has none.
	 */
	@Deprecated
	protected String getCallersSessionId()
	{
		return TeamServiceContext.duplicateContext().getHttpServletRequest().getSession().getId();
	}
	
	/**
	 * Maps the caller's session to its engine UUID; used by every pre-V4 entry point.
	 */
	@Deprecated
	protected UUID getCallersUUID() throws TeamRepositoryException
	{
		// Null when no engine logged in from this session or it has since logged out.
		UUID result = searchEnginesManager.httpSessionIDToUUID(getCallersSessionId());
		if (result==null)
		{
			// Unknown session: use a fresh UUID that matches no engine
			result=UUID.generate();
		}
		// Never null: an unknown session yields a fresh UUID, which the engine checks then reject.
		return result;
	}
	
	/**
	 * An engine UUID that the manager does not know is replaced by null, so checkCaller throws
	 * NotLoggedInException for it.
	 */
	private void checkEngine(UUID engine) throws TeamRepositoryException
	{
		if (!searchEnginesManager.hasEngine(engine))
		{
			engine=null;
		}
		checkCaller(engine);
	}
	
	/**
	 * Rejects a null UUID and any UUID of an engine that is not logged in, before a queue is read
	 * or a configuration is changed.
	 */
	private void checkCaller(UUID caller) throws TeamRepositoryException
	{
		if (caller == null || !searchEnginesManager.hasEngine(caller))
		{
			throw new NotLoggedInException();
		}
	}
	
	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#fetchAllAvailable()
	 */
	@Deprecated
	public List<? extends IMessage> fetchAllAvailable() throws TeamRepositoryException
	{
		// Resolves the engine from the HTTP session; an unknown session fails the login check.
		return fetchAllAvailableV4(getCallersUUID());
	}
	
	/**
	 * Drains every message the router has ready for this engine.
	 */
	public List<? extends IMessage> fetchAllAvailableV4(UUID caller) throws TeamRepositoryException
	{
		// Checked before the router is touched, so an unknown UUID can never read another engine's
		// queue.
		checkCaller(caller);
		List<? extends IMessage> result=router.fetchAllAvailable(caller);
		
		if (getLog().isDebugEnabled())
			{
			getLog().debug("fetchAllAvailable() from UUID " + (caller==null?"null":caller.getUuidValue()));
			if (result!=null && !result.isEmpty())
			{
				for (IMessage msg: result)
				{
					getLog().debug("  MSG ID: " + msg.getId() + " (" + msg.getClass().getSimpleName() + ")");
				}
			}
			else
			{
				getLog().debug("None available");
			}
		}
		// The router may return null; callers always get a list, possibly empty.
		return (result==null)?Collections.<IMessage> emptyList():result;
	}
	
	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#fetchNext()
	 */
	public IMessage fetchNext() throws TeamRepositoryException
	{
		// Session-based form; an unknown session fails checkCaller with NotLoggedInException.
		return fetchNextV4(getCallersUUID());
	}
	
	public IMessage fetchNextV4(UUID caller) throws TeamRepositoryException
	{
		checkCaller(caller);
		// Returns the router's next message for this engine, which may be null when nothing is
		// queued.
		return router.fetchNext(caller);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#launchSearch(com.ibm.teamz.supa.server.common.v1.dto.ISearchQuery)
	 */
	public ISearchLaunchResults launchSearch(ISearchQuery query) throws TeamRepositoryException
	{
		// Fails with LicenseNotGrantedException before any engine is contacted or any statistic
		// recorded.
		assertCal();

		// //////Get relevant engines
		Map<String, Map<String, IExtendedExecutorMetaInf>> executorsPerEngine = searchEnginesManager.getLoggedInEnginesExecutorsInfo();

		// ////Check licence based on query executor
		Set<String> validatedOperations = new HashSet<String>();
		
		// Keeps only component IDs whose workspace and component exist and belong together; see
		// getPermittedComponentIds.
		List<String> componentIds = getPermittedComponentIds(query.getComponentIds());
		
		// This is the map from engines to components that they are indexing
		Map<UUID, Set<String>> routingInfo = searchEnginesManager.getSearchRoutingInfo();
		// Every engine that has routing info is a target, whether or not it indexes any requested
		// component.
		Set<UUID> targets = routingInfo.keySet();
		
		// We wait for responses from all relevant engines. Include only the ones we actually launch
		Set<UUID> undelivered = null;
		
		// Use an ID to disambiguate between this query and other queries claiming the same query text.
		long queryId = incrementAndGet();
		// The query ID and all targets are registered before any message is enqueued, so a reply
		// to this ID can only arrive after the request exists.
		searchManager.addRequest(queryId, targets);

		// Report on the query history
		for (String curComponentId : componentIds)
		{
			// One query is counted under each permitted component, plus one more under the
			// repository-wide key below.
			queryPerformed(curComponentId);
		}
		// This key collects the total of all searches, and getLastSearchStatistics returns it with
		// the component entries.
		queryPerformed("REPO_SEARCH_STATISTICS");

		for (UUID target : targets)
		{
			// Executor info is keyed by the engine UUID's string value.
			Map<String, IExtendedExecutorMetaInf> engineInfo = executorsPerEngine.get(target.getUuidValue());
			// An engine with no executor info gets no message and is counted as undelivered, even
			// though it is still registered for the query.
			if (engineInfo == null)
			{
				// No executor info for this engine; count it as undelivered
				if (undelivered == null)
				{
					undelivered=new HashSet<UUID>();
				}
				undelivered.add(target);
				continue;
			}
			IExtendedExecutorMetaInf metaInf = engineInfo.get(query.getQueryExecutor());
			// Each distinct operation ID is license-checked only once per search; a failed check
			// propagates out of launchSearch, after any earlier envelopes have already been
			// enqueued.
			if (metaInf != null && !validatedOperations.contains(metaInf.getOperationId()))
			{
				((ILicenseService) getService(ILicenseService.class)).assertLicense(metaInf.getOperationId());
				validatedOperations.add(metaInf.getOperationId());
			}

			// Restrict to the permitted components this engine indexes
			Set<String> targetComponents = routingInfo.get(target);
			// Intersection that keeps the order of componentIds: requested [A, B, C] and an engine
			// indexing {B, C, D} give [B, C]; an engine indexing none of them still receives a
			// search with an empty list.
			List<String> desirableComponents = new ArrayList<String>();
			for (String curComponent : componentIds)
			{
				if (targetComponents.contains(curComponent))
				{
					desirableComponents.add(curComponent);
				}
			}
			SUPASearchMessage message = SupaFactory.eINSTANCE.createSUPASearchMessage();
			// Translate from API query to internal query and dispatch.
			message.setQueryText(query.getQueryText());
			message.setQueryExecutor(query.getQueryExecutor());
			message.setQueryLanguageCode(query.getQueryLanguageCode());
			message.setMaxAmountOfResults(query.getMaximumAmountOfResults());
			message.setIncludeSummaryReport(query.includeSummaryReport());
			message.setPerformSeparateSearchForEachCollection(query.performSeparateSearchForEachCollection());
			// Only the components this engine indexes are sent, so two engines never search the
			// same requested component on each other's behalf.
			message.getComponentIDs().addAll(Utils.convertToStringHelperList(desirableComponents));
			message.setQueryID(queryId);
			// Launch time from the time service; the engine echoes it in
			// reportResultsAndPerformance, where latency is computed from it.
			message.setLaunchTime(getService(ITimeService.class).getCurrentTimeMillis());
			// Requires handling and a response, so a search that is not answered within sixty
			// seconds times out.
			SUPADeliveryEnvelope envelope = createEnvelope(message, target, true, true, true);
			MessageEnqueueResult enqResult = router.enqueue(envelope);
			// A failed enqueue moves the engine to the undelivered set; the loop carries on with
			// the remaining engines.
			if (enqResult != MessageEnqueueResult.OK)
			{
				// The message could not be enqueued; count this engine as undelivered
				if (undelivered == null)
				{
					undelivered=new HashSet<UUID>();
				}
				undelivered.add(target);
			}
		}

		// All done -- return what we can launch.
		
		if (undelivered != null)
		{
			// A copy is needed because removeAll on the key set view would delete entries from
			// routingInfo itself.
			Set<UUID> copyOfTargets = new HashSet<UUID>(targets);
			copyOfTargets.removeAll(undelivered);
			targets=copyOfTargets;
		}
		
		// Report on the componentIds passed in, but only the ones whose engines are undelivered or aren't logged in
		List<String> unavailableComponents = searchEnginesManager.getUnavailableComponents(componentIds, targets);
		// The client passes this query ID to fetchResults or cancelSearch.
		return new SearchLaunchResults(queryId, unavailableComponents);
	}

	/**
	 * Creates an envelope item addressed to one engine, taking a fresh ID from the shared counter;
	 * a sixty second response timeout is set only when a response is required.
	 */
	private SUPADeliveryEnvelope createEnvelope(SUPAMessage message, UUID target, boolean handlingRequired, boolean responseRequired,
			boolean originatorIsClient) throws TeamRepositoryException
	{
		SUPADeliveryEnvelope envelope = (SUPADeliveryEnvelope) DELIVERY_ENVELOPE_ITEM_TYPE.createItem();
		// Set a few common attributes here
		envelope.setDestination(target);
		// Each envelope uses up one counter value, so status report IDs and search query IDs share
		// the same sequence.
		envelope.setMessageID(incrementAndGet());
		envelope.setMessage(message);
		if (responseRequired)
		{
			envelope.setResponseTimeout(RESPONSE_TIMEOUT);
		}
		envelope.setHandlingRequired(handlingRequired);
		return envelope;
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#fetchResults(long)
	 */
	public List<ISearchResult> fetchResults(long queryId) throws TeamRepositoryException
	{
		// This call blocks.
		List<ISearchResult> result = new ArrayList<ISearchResult>();
		// Engine error texts are gathered here and used only when no result arrives.
		List<String> errorMessages = new ArrayList<String>();
		// Each search still waiting for results lengthens the wait below.
		int amountOfPendingSearches = this.searchManager.getAmountOfPendingRequests();
		// One minute plus five seconds per pending search: 4 pending give 80,000 ms, and 12
		// pending already give 120,000 ms, the cap applied next.
		long maxFetchTime = 1000 * 60 + amountOfPendingSearches * 1000 * 5;
		// max 2min
		maxFetchTime = Math.min(maxFetchTime, 1000 * 60 * 2);
		// Blocks until results for queryId are in or maxFetchTime passes; true means the wait
		// timed out.
		boolean timeout = searchManager.fetchResults(queryId, result, errorMessages, maxFetchTime);
		// depending on timeout/errors throw an exception
		if ((timeout) && (result.isEmpty()))
		{
			// if a timeout happened then we should cleanup the queryId (or else it will remain in the search manager)
			try
			{
				// Cancelling clears the query from the search manager and tells its engines to
				// stop; any failure is ignored so the timeout error below is still thrown.
				cancelSearch(queryId);
			}
			catch (Exception e)
			{
				// Ignore cleanup failures
			}
			// now we throw the exception
			throw new TeamRepositoryException("EvaluationTruncatedServerSide");
		}
		else if (result.size() == 0 && errorMessages.size() > 0)
		{
			// we only throw an exception for the first error
			throw new TeamRepositoryException(errorMessages.get(0));
		}

		// A timeout with some results returns those partial results, and engine errors are thrown
		// only when no result arrived at all.
		return result;
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#reportResults(java.util.Collection, java.lang.String, long, boolean)
	 */
	public void reportResults(Collection<ISearchResult> results, String errorMessage, long queryId, boolean moreResultsPending)
			throws TeamRepositoryException
	{
		// The engine is resolved from the HTTP session; an unknown session gives a UUID that
		// matches no target.
		reportResultsV4(getCallersUUID(), results, errorMessage, queryId, moreResultsPending);
	}

	public void reportResultsV4(UUID engineUUID, Collection<ISearchResult> results, String errorMessage, long queryId, boolean moreResultsPending)
			throws TeamRepositoryException
	{
		// Stored without checking the engine against the login list; the search manager matches
		// the reply to the query ID and sender.
		searchManager.addResults(queryId, results, errorMessage, engineUUID, moreResultsPending);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#reportResultsAndPerformance(java.util.Collection, java.lang.String, long, boolean,
	 * long, long, java.lang.String[])
	 */
	public void reportResultsAndPerformance(Collection<ISearchResult> results, String errorMessage, long queryId, boolean moreResultsPending,
			long amountOfDocumentsInIndex, long launchTime, String[] collectionIds) throws TeamRepositoryException
	{
		reportResultsAndPerformanceV4(getCallersUUID(), results, errorMessage, queryId, moreResultsPending, amountOfDocumentsInIndex, launchTime,
				collectionIds);
	}
	
	public void reportResultsAndPerformanceV4(UUID engineUUID, Collection<ISearchResult> results, String errorMessage, long queryId,
			boolean moreResultsPending, long amountOfDocumentsInIndex, long launchTime, String[] collectionIds) throws TeamRepositoryException
	{
		// Null for an unknown engine, in which case no statistics are recorded.
		String engineIdentifier = searchEnginesManager.UUIDToIdentifier(engineUUID);
		if(engineIdentifier != null)
		{
			// Only answers with results count toward latency; an empty or null answer is still
			// stored below.
			if( results != null && results.size() > 0)
			{
				// Latency is the server wall clock minus the launch time echoed by the engine.
				queryResponse(collectionIds, engineIdentifier, amountOfDocumentsInIndex, System.currentTimeMillis() - launchTime);
			}
		}

		// Results are stored even when the engine identifier is unknown.
		searchManager.addResults(queryId, results, errorMessage, engineUUID, moreResultsPending);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#cancelSearch(long)
	 */
	public void cancelSearch(long queryId) throws TeamRepositoryException
	{
		// Destroy the search request's temporary storage
		Set<UUID> targets = searchManager.clear(queryId);
		// An empty set means the query is unknown or was already cleared, so no cancel message is
		// sent.
		if (targets.isEmpty())
		{
			// Already cancelled
			return;
		}
		// One cancel message object is shared by every envelope sent below.
		SUPACancelSearchMessage message = SupaFactory.eINSTANCE.createSUPACancelSearchMessage();
		message.setQueryId(queryId);
		for (UUID target : targets)
		{
			// Engines that logged out since the search started are skipped.
			if (!searchEnginesManager.hasEngine(target))
			{
				continue;
			}
			// Fire-and-forget: no handling and no response are required.
			SUPADeliveryEnvelope envelope = createEnvelope(message, target, false, false, true);
			router.enqueue(envelope);
		}
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#createConfigurations(java.lang. String, java.lang.String, java.util.List)
	 */
	public void createConfigurations(String sjxIdentifier, String searchConfigurationUUID, List<String> configurationIds)
			throws TeamRepositoryException
	{
		// Only the list of new configuration IDs is filled; the other lists are null and removeAll
		// is false.
		processConfigurationsChangedRequest(sjxIdentifier, searchConfigurationUUID, configurationIds, null, null, false);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#removeConfigurations(java.lang .String, java.util.List)
	 */
	public void removeConfigurations(String sjxIdentifier, List<String> configurationIds) throws TeamRepositoryException
	{
		// Only the removed configuration IDs are given, with no search configuration UUID.
		processConfigurationsChangedRequest(sjxIdentifier, null, null, configurationIds, null, false);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#updateConfigurations(java.lang.String, java.lang.String, java.util.List)
	 */
	public void updateConfigurations(String sjxIdentifier, String searchConfigurationUUID, List<String> configurationIds)
			throws TeamRepositoryException
	{
		// Only the updated configuration IDs are given, with the search configuration UUID.
		processConfigurationsChangedRequest(sjxIdentifier, searchConfigurationUUID, null, null, configurationIds, false);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#removeAllConfigurations(java.lang.String)
	 */
	public void removeAllConfigurations(String sjxIdentifier) throws TeamRepositoryException
	{
		// removeAll set to true with every list null asks the engine to drop all its
		// configurations.
		processConfigurationsChangedRequest(sjxIdentifier, null, null, null, null, true);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#processConfigurationsChangedRequest(java.lang.String, java.lang.String, java.util.List,
	 * java.util.List, java.util.List, boolean)
	 */
	public void processConfigurationsChangedRequest(String sjxIdentifier, String searchConfigurationUUID, List<String> newComponentConfigurationIds,
			List<String> removedComponentConfigurationIds, List<String> updatedComponentConfigurationIds, boolean removeAll)
			throws TeamRepositoryException
	{
		// An identifier with no logged-in engine makes the request a silent no-op.
		UUID engineUUID = searchEnginesManager.identifierToUUID(sjxIdentifier);
		if (engineUUID == null)
		{
			return;
		}

		SUPAComponentConfigurationsChangeMessage message = SupaFactory.eINSTANCE.createSUPAComponentConfigurationsChangeMessage();
		message.setDoRemoveAll(removeAll);
		message.setSearchConfigurationUUID(searchConfigurationUUID);
		message.getNewComponentConfigurationIDs().addAll(Utils.convertToStringHelperList(newComponentConfigurationIds));
		message.getRemovedComponentConfigurationIDs().addAll(Utils.convertToStringHelperList(removedComponentConfigurationIds));
		message.getUpdatedComponentConfigurationIDs().addAll(Utils.convertToStringHelperList(updatedComponentConfigurationIds));
		// Handling and a response are required, so the router tracks delivery and completion of
		// the change.
		SUPADeliveryEnvelope envelope = createEnvelope(message, engineUUID, true, true, false);
		MessageEnqueueResult result = router.enqueue(envelope);
		// Either way the method returns with nothing reported, so callers cannot learn whether the
		// change was queued.
		if (result != MessageEnqueueResult.OK)
		{
			// Nothing to report to the client.
			return;
		}
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#fetchStatusReport(java.lang.String, java.util.List, boolean)
	 */
	public IStatusReport fetchStatusReport(String sjxIdentifier, List<String> componentIds, boolean includeMessage) throws TeamRepositoryException
	{
		// This call blocks.
		long reportId = requestStatusReport(sjxIdentifier, componentIds, includeMessage);
		// A negative ID means the engine is unknown or the request could not be queued, and null
		// is returned at once.
		if (reportId >= 0)
		{
			BaseSUPAStatusReportQueryModel.SUPAStatusReportQueryModel root = BaseSUPAStatusReportQueryModel.SUPAStatusReportQueryModel.ROOT;
			SUPAStatusReport supaRpt = null;
			// Polling stops sixty seconds after it starts.
			long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT;
			do
			{
				IItemQuery query = IItemQuery.FACTORY.newInstance(root);
				// Looks for the stored report whose reportID equals the request envelope's message
				// ID.
				IPredicate predicate = root.reportID()._eq(query.newLongArg());
				query.filter(predicate);

				// The engine creates this item through statusReportResponse, quoting the same ID.
				IItem[] reports = queryHelper.queryItems(query, new Object[] { Long.valueOf(reportId) });

				if (reports != null && reports.length > 0 && reports[0] instanceof SUPAStatusReport)
				{
					supaRpt = (SUPAStatusReport) reports[0];
					break;
				}
				else
				{
					try
					{
						// About one query per second, so a missing report costs up to roughly
						// sixty queries.
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						// Keep the interrupt so the loop stops polling
						Thread.currentThread().interrupt();
					}
				}
			}
			while (supaRpt == null && !Thread.currentThread().isInterrupted() && System.currentTimeMillis() < deadline);

			// Null when the report did not arrive before the deadline or the thread was
			// interrupted.
			if(supaRpt == null )
			{
				return null;
			}
			
			// Copy to serializable
			StatusReport report = new StatusReport(supaRpt.isInInitializationStage(), supaRpt.isInRecoveryStage(),
					supaRpt.isEncounteredSevereError());
			List<SUPAComponentStatusReport> compReports = supaRpt.getComponentReports();
			// A null component list counts as empty.
			int numCompReports = compReports == null ? 0 : compReports.size();
			for (int i = 0; i < numCompReports; i++)
			{
				SUPAComponentStatusReport thisCompRpt = compReports.get(i);
				report.addComponentStatusReport(thisCompRpt.getComponentID(),
						new StatusReport.ComponentStatusReport(thisCompRpt.getLastIndexTime(), thisCompRpt.getAmountOfDocuments(), thisCompRpt
								.isConfigurationProcessIsIdle(), thisCompRpt.getIndexSize(), thisCompRpt.isIndexProcessIsIdle(), thisCompRpt
								.isIndexIsInBalance(), thisCompRpt.isCollectionExists(), thisCompRpt.isHasPermissions(),
								Utils.convertToStringList(thisCompRpt.getFileNames()), Utils.convertToStringList(thisCompRpt.getFileItemIds()),
								Utils.convertToStringList(thisCompRpt.getFileStateIds())));
			}
			// Clean up the item we created
			getService(IRepositoryItemService.class).deleteItem(supaRpt);
			// The report returned is a copy; the stored item was deleted just above, so a later
			// call with the same ID would not find it.
			return report;
		}
		return null;
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#statusReportResponse (com.ibm.teamz.supa.server.common.v1.dto.IStatusReport, long)
	 */
	public void statusReportResponse(IStatusReport report, long reportId) throws TeamRepositoryException
	{
		// Stores the engine's report as an item that fetchStatusReport polls for by reportId;
		// nothing is sent back through the router.
		SUPAStatusReport supaRpt = (SUPAStatusReport) STATUS_REPORT_ITEM_TYPE.createItem();

		supaRpt.setReportID(reportId);
		supaRpt.setInInitializationStage(report.isInInitializationStage());
		supaRpt.setInRecoveryStage(report.isInRecoveryStage());
		supaRpt.setEncounteredSevereError(report.isEncounteredSevereError());
		Map<String, StatusReport.ComponentStatusReport> compReports = report.getComponentReports();
		// A report without component details is saved with only its three stage flags.
		if (compReports != null)
		{
			Iterator<Map.Entry<String, StatusReport.ComponentStatusReport>> it = compReports.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<String, StatusReport.ComponentStatusReport> next = it.next();
				StatusReport.ComponentStatusReport thisCompRpt = next.getValue();
				SUPAComponentStatusReport supaCompRpt = SupaFactory.eINSTANCE.createSUPAComponentStatusReport();
				supaCompRpt.setComponentID(next.getKey());
				supaCompRpt.setAmountOfDocuments(thisCompRpt.getAmountOfDocuments());
				supaCompRpt.setConfigurationProcessIsIdle(thisCompRpt.isConfigurationProcessIsIdle());
				supaCompRpt.setIndexSize(thisCompRpt.getIndexSize());
				supaCompRpt.setIndexProcessIsIdle(thisCompRpt.isIndexProcessIsIdle());
				supaCompRpt.setIndexIsInBalance(thisCompRpt.isIndexIsInBalance());
				supaCompRpt.setCollectionExists(thisCompRpt.isCollectionExists());
				supaCompRpt.setHasPermissions(thisCompRpt.hasPermissions());
				supaCompRpt.setLastIndexTime(thisCompRpt.getLastIndexTime());
				supaCompRpt.getFileNames().addAll(Utils.convertToStringHelperList(thisCompRpt.getFileNames()));
				supaCompRpt.getFileItemIds().addAll(Utils.convertToStringHelperList(thisCompRpt.getFileItemIds()));
				supaCompRpt.getFileStateIds().addAll(Utils.convertToStringHelperList(thisCompRpt.getFileStateIds()));
				supaRpt.getComponentReports().add(supaCompRpt);
			}
		}
		// Saving makes the report visible to the polling query on any node sharing the repository.
		getService(IRepositoryItemService.class).saveItem(supaRpt);
	}

	/**
	 * Sends a status request and returns the request envelope's message ID, which the engine must
	 * quote as the report ID; -1 signals failure.
	 */
	private long requestStatusReport(String sjxIdentifier, List<String> componentIds, boolean includeMessage) throws TeamRepositoryException
	{
		UUID engineUUID = searchEnginesManager.identifierToUUID(sjxIdentifier);
		if (engineUUID == null)
		{
			return -1;
		}
		SUPAStatusReportRequestMessage message = SupaFactory.eINSTANCE.createSUPAStatusReportRequestMessage();
		message.setForDebugAndTests(includeMessage);
		message.getComponentConfigurationIDs().addAll(Utils.convertToStringHelperList(componentIds));
		SUPADeliveryEnvelope envelope = createEnvelope(message, engineUUID, true, true, true);
		MessageEnqueueResult result = router.enqueue(envelope);
		if (result != MessageEnqueueResult.OK)
		{
			// The request could not be enqueued
			return -1;
		}
		// This ID is what fetchStatusReport matches against the reportID of stored reports.
		return envelope.getMessageID();
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#engineItemCreated(java.lang.String)
	 */
	public void engineItemCreated(String sjxIdentifier) throws TeamRepositoryException
	{
		// Unknown identifiers are ignored without error.
		UUID engineUUID = searchEnginesManager.identifierToUUID(sjxIdentifier);
		if (engineUUID == null)
		{
			return;
		}
		SUPASearchEngineItemChangeMessage message = SupaFactory.eINSTANCE.createSUPASearchEngineItemChangeMessage();
		message.setIsCreation(true);
		// Notice only: no handling and no response are tracked.
		SUPADeliveryEnvelope envelope = createEnvelope(message, engineUUID, false, false, false);
		router.enqueue(envelope);

	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#engineItemRemoved(java.lang.String)
	 */
	public void engineItemRemoved(String sjxIdentifier) throws TeamRepositoryException
	{
		// Same as engineItemCreated, with the creation flag false.
		UUID engineUUID = searchEnginesManager.identifierToUUID(sjxIdentifier);
		if (engineUUID == null)
		{
			return;
		}
		SUPASearchEngineItemChangeMessage message = SupaFactory.eINSTANCE.createSUPASearchEngineItemChangeMessage();
		message.setIsCreation(false);
		SUPADeliveryEnvelope envelope = createEnvelope(message, engineUUID, false, false, false);
		router.enqueue(envelope);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#sendApproveToRemove(java.lang.String, java.util.List, java.lang.String)
	 */
	public void sendApproveToRemove(String componentId, List<String> sjxIdentifiers, String approveToRemoveHashId)
			throws TeamRepositoryException
	{
		// Each identifier is sent its own message; identifiers with no logged-in engine are
		// skipped.
		for (String sjxIdentifier : sjxIdentifiers)
		{
			UUID engineUUID = searchEnginesManager.identifierToUUID(sjxIdentifier);
			if (engineUUID == null)
			{
				continue;
			}

			// The index request message carries approval data here instead of index tasks.
			SUPAIndexRequestMessage message = SupaFactory.eINSTANCE.createSUPAIndexRequestMessage();
			SUPAApproveForRemovalTaskInfo data = SupaFactory.eINSTANCE.createSUPAApproveForRemovalTaskInfo();
			data.setComponentId(componentId);
			data.setApproveToRemoveHashId(approveToRemoveHashId);
			message.setIndexTaskRequestData(data);

			// Handling and a response are required; a failed enqueue only skips that engine.
			SUPADeliveryEnvelope envelope = createEnvelope(message, engineUUID, true, true, false);
			MessageEnqueueResult result = router.enqueue(envelope);
			if (result != MessageEnqueueResult.OK)
			{
				// Nothing to report to the client.
				continue;
			}
		}
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#sendIndexingRequest(java.util .List, java.util.List)
	 */
	public void sendIndexingRequest(List<String> sjxIdentifiers, List<IndexRequestMessage.IndexTaskInfoElement> componentTaskPairs) throws TeamRepositoryException
	{
		// A null pair list counts as empty, so engines receive a request with no tasks.
		int numComponentTaskPairs = componentTaskPairs == null ? 0 : componentTaskPairs.size();
		List<SUPAIndexTaskInfoElement> dataPairs = new ArrayList<SUPAIndexTaskInfoElement>(numComponentTaskPairs);
		for (int i = 0; i < numComponentTaskPairs; i++)
		{
			IndexRequestMessage.IndexTaskInfoElement thisPair = componentTaskPairs.get(i);
			SUPAIndexTaskInfoElement supaPair = SupaFactory.eINSTANCE.createSUPAIndexTaskInfoElement();
			supaPair.setComponentId(thisPair.getComponentId());
			// Only the CHANGE task type maps to true; every other type is sent as false.
			supaPair.setIsChangeTaskType(thisPair.getIndexTaskType() == IndexRequestMessage.IndexTaskInfoElement.IndexTaskType.CHANGE);
			dataPairs.add(supaPair);
		}
		for (String sjxIdentifier : sjxIdentifiers)
		{
			UUID engineUUID = searchEnginesManager.identifierToUUID(sjxIdentifier);
			if (engineUUID == null)
			{
				continue;
			}

			SUPAIndexRequestMessage message = SupaFactory.eINSTANCE.createSUPAIndexRequestMessage();
			SUPAIndexTaskInfo data = SupaFactory.eINSTANCE.createSUPAIndexTaskInfo();
			// A new list is built for each engine, though the element objects in it are the same
			// for every engine.
			data.getComponentTaskPairs().addAll(new ArrayList<SUPAIndexTaskInfoElement>(dataPairs));
			message.setIndexTaskRequestData(data);

			// Handling and a response are required, and a failed enqueue is skipped silently.
			SUPADeliveryEnvelope envelope = createEnvelope(message, engineUUID, true, true, false);
			MessageEnqueueResult result = router.enqueue(envelope);
			if (result != MessageEnqueueResult.OK)
			{
				// Nothing to report to the client.
				continue;
			}
		}
	}

	/**
	 * Session-based form; an unknown session fails checkEngine.
	 */
	@Deprecated
	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#setConfigurations(java.util.Collection)
	 */
	public void setConfigurations(Collection<IConfiguration> configurations) throws TeamRepositoryException
	{
		// The session's engine UUID stands in for the explicit one.
		setConfigurationsV4(getCallersUUID(), configurations);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#setConfigurationsV4(com.ibm.team.repository.common.UUID, java.util.Collection)
	 */
	public void setConfigurationsV4(UUID engine, Collection<IConfiguration> configurations) throws TeamRepositoryException
	{
		// Only a logged-in engine may replace its own configurations.
		checkEngine(engine);
		searchEnginesManager.setConfigurations(engine, configurations);
	}

	@Deprecated
	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#removeConfiguration(java.lang.String)
	 */
	public void removeConfiguration(String componentId) throws TeamRepositoryException
	{
		// Session-based form of removeConfigurationV4.
		removeConfigurationV4(getCallersUUID(), componentId);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#removeConfigurationV4(com.ibm.team.repository.common.UUID, java.lang.String)
	 */
	public void removeConfigurationV4(UUID engine, String componentId) throws TeamRepositoryException
	{
		checkEngine(engine);
		// Only the component ID is filled in the Configuration passed to the manager.
		searchEnginesManager.removeConfiguration(engine, new Configuration(componentId));
	}

	@Deprecated
	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#updateConfiguration(com.ibm.teamz.supa.server.common.v1.dto.IConfiguration)
	 */
	public void updateConfiguration(IConfiguration config) throws TeamRepositoryException
	{
		// Session-based form of updateConfigurationV4.
		updateConfigurationV4(getCallersUUID(), config);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#updateConfigurationV4(com.ibm.team.repository.common.UUID, com.ibm.teamz.supa.server.common.v1.dto.IConfiguration)
	 */
	public void updateConfigurationV4(UUID engine, IConfiguration config) throws TeamRepositoryException
	{
		// Rejects unknown engines before any change.
		checkEngine(engine);
		searchEnginesManager.updateConfiguration(engine, config);
	}

	/**
	 * Throws a license not granted exception if no CAL exists for the user.
	 * @throws LicenseNotGrantedException 
	 */
	private void assertCal() throws LicenseNotGrantedException
	{
		// Checks the search license for the current user; launchSearch, getSearchableComponentIds
		// and getInterestingTerms all fail fast here.
		ILicenseService licenseService = getService(ILicenseService.class);
		licenseService.assertLicense("com.ibm.teamz.supa.search");
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#getSearchableComponentIds()
	 */
	public List<String> getSearchableComponentIds() throws TeamRepositoryException
	{
		// Fails before the routing info is read when the user lacks the license.
		assertCal();
		
		// A set removes components that several engines index, so each appears only once.
		Set<String> searchableComponentIds = new HashSet<String>();
		
		for (Set<String> thisSet : searchEnginesManager.getSearchRoutingInfo().values())
		{
			searchableComponentIds.addAll(thisSet);
		}
		
		String[] compIds= searchableComponentIds.toArray(new String[searchableComponentIds.size()]);
		// The union is then checked like a search request, so only existing, matching components
		// are returned.
		return getPermittedComponentIds(compIds);
	}
	
	/* Helper methods: component permission checks */
	
	private List<String> getPermittedComponentIds(String [] componentIds) throws TeamRepositoryException{
		// Null or empty input gives an empty list; launchSearch then sends searches with no
		// components.
		if (componentIds == null || componentIds.length == 0)
		{
			return Collections.emptyList();
		}
		// Parallel arrays: index i of each handle array refers to componentIds[i]; null IDs leave
		// null handles.
		IItemHandle[] workspaceHandles = new IItemHandle[componentIds.length];
		IItemHandle[] componentHandles = new IItemHandle[componentIds.length];
		for (int i = 0; i < componentIds.length; i++)
		{
			if (componentIds[i]!=null)
			{
				workspaceHandles[i] = getWorkspaceHandle(componentIds[i]);
				componentHandles[i] = getComponentHandle(componentIds[i]);
			}
		}
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		IItem[] workspaceItems = itemService.fetchItems(workspaceHandles, null);
		IItem[] componentItems = itemService.fetchItems(componentHandles, null);
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < componentIds.length; i++)
		{
			// An ID whose workspace or component did not come back is dropped.
			if (workspaceItems[i] == null || componentItems[i] == null)
			{
				continue;
			}
			// Membership is checked per ID; if that check throws, the component is still accepted.
			if (isValid(componentIds[i], true))
			{
				result.add(componentIds[i]);
			}
		}
		return result;
	}
	
	/**
	 * A component passes when its workspace and component both exist and the workspace contains
	 * it; an exception during the membership check returns onExceptionConsiderValid.
	 */
	private boolean isValid(String componentId, boolean onExceptionConsiderValid)
	{
		IComponentHandle componentHandle = getComponentHandle(componentId);
		IWorkspaceHandle workspaceHandle = getWorkspaceHandle(componentId);
		// A workspace that does not exist fails the component before the membership query runs.
		if (!doesWorkspaceExist(workspaceHandle))
		{
			return false;
		}
		if (!doesComponentExist(componentHandle))
		{
			return false;
		}
		try
		{
			if (isComponentInWorkspace(workspaceHandle, componentHandle))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			if (onExceptionConsiderValid)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	// Component IDs have the form "<componentUUID>+<workspaceUUID>"
	private IWorkspaceHandle getWorkspaceHandle(String componentId)
	{
		// The part after '+' is the workspace UUID: "c1+w1" gives "w1"; an ID with no '+' makes
		// index 1 throw ArrayIndexOutOfBoundsException.
		String workspaceUUIDValue = componentId.split("\\+")[1];
		return (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceUUIDValue), null);
	}
	
	private IComponentHandle getComponentHandle(String componentId)
	{
		// The part before '+' is the component UUID.
		String componentUUIDValue = componentId.split("\\+")[0];
		return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(componentUUIDValue), null);
	}
	
	/**
	 * Returns false only for ItemNotFoundException; any other exception leaves the item counted as
	 * existing.
	 */
	private boolean doesComponentExist(IComponentHandle componentHandle)
	{
		try
		{
			getService(IRepositoryItemService.class).fetchItem(componentHandle, null);
		}
		catch (Exception e)
		{
			if (e instanceof ItemNotFoundException)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Same rule as doesComponentExist: only ItemNotFoundException means the workspace does not
	 * exist.
	 */
	private boolean doesWorkspaceExist(IWorkspaceHandle workspaceHandle)
	{
		try
		{
			getService(IRepositoryItemService.class).fetchItem(workspaceHandle, null);
		}
		catch (Exception e)
		{
			if (e instanceof ItemNotFoundException)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Linear scan of the workspace's components, compared by item ID only.
	 */
	private boolean isComponentInWorkspace(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException
	{
		IComponentHandle[] componentHandles = getService(IScmService.class).getComponentsForWorkspace(workspace, null);
		for (IComponentHandle handle : componentHandles)
		{
			if (component.sameItemId(handle))
			{
				return true;
			}
		}
		return false;

	}
	
	@Deprecated
	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#reportTermScores(java.lang .String[], double[], double[], long)
	 */
	public void reportTermScores(String[] terms, double[] tfs, double[] idfs, long requestId) throws TeamRepositoryException
	{
		// The session's engine UUID is used as the sender.
		reportTermScoresV4(getCallersUUID(), terms, tfs, idfs, requestId);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#reportTermScoresV4(com.ibm.team.repository.common.UUID, java.lang .String[], double[], double[], long)
	 */
	public void reportTermScoresV4(UUID engineUUID, String[] terms, double[] tfs, double[] idfs, long requestId) throws TeamRepositoryException
	{
		// Null arrays drop the reply without error, so the request can only finish by timeout.
		if (terms == null || tfs == null || idfs == null)
		{
			// Really bad arguments.
			return;
		}
		// All three arrays must have the same length, or the whole reply is dropped.
		if (terms.length != tfs.length || terms.length != idfs.length)
		{
			// Really bad arguments.
			return;
		}
		// Construct a set of term scores.
		ArrayList<TermsManager.TermResult> results = new ArrayList<TermsManager.TermResult>();
		// Parallel arrays: terms[i] is paired with tfs[i] and idfs[i].
		for (int i = 0; i < terms.length; i++)
		{
			results.add(new TermsManager.TermResult(terms[i], tfs[i], idfs[i]));
		}
		// Dispatch to the keeper of the pieces
		termsManager.addResults(requestId, results, null, engineUUID, false);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#getInterestingTerms(java.lang. String[], java.lang.String, java.lang.String, int)
	 */
	public List<String> getInterestingTerms(String[] componentIds, String text, String queryLanguageCode, int numTerms)
			throws TeamRepositoryException
	{
		// Fails before any request ID is taken when the user lacks the license.
		assertCal();

		// Unlike launchSearch, no component filtering is done: each engine is asked about all
		// components it indexes.
		Map<UUID, Set<String>> routingInfo = searchEnginesManager.getSearchRoutingInfo();
		
		// Send a request to every engine, telling each the same request ID,
		// before gathering any results.
		Set<UUID> targets = routingInfo.keySet();
		// Use a requestId to disambiguate between this request and other requests claiming the same values
		long requestId = incrementAndGet();
		// Every engine is registered under the request ID before any message is sent, so each
		// reply finds the request already in place.
		termsManager.addRequest(requestId, targets);

		for (UUID target : targets)
		{
			SUPAInterestingTermsMessage message = SupaFactory.eINSTANCE.createSUPAInterestingTermsMessage();
			// The component IDs come straight from the routing info for this engine.
			message.getComponentIDs().addAll(Utils.convertToStringHelperList(routingInfo.get(target)));
			message.setText(text);
			message.setRequestID(requestId);
			message.setQueryLanguageCode(queryLanguageCode);
			SUPADeliveryEnvelope envelope = createEnvelope(message, target, true, true, true);
			// A failed enqueue is ignored; the wait below then ends by timeout.
			MessageEnqueueResult result = router.enqueue(envelope);
			if (result != MessageEnqueueResult.OK)
			{
				// Ignore. We aren't going to get a response
			}
		}

		ArrayList<TermsManager.TermResult> tempResults = new ArrayList<TermsManager.TermResult>();
		List<String> errorMessages = new ArrayList<String>();

		// Blocks up to twenty seconds for every engine's term scores.
		boolean timeout = termsManager.fetchResults(requestId, tempResults, errorMessages, TERMS_TIMEOUT);
		if (timeout)
		{
			// clean the request from the search manager cache
			try
			{
				searchManager.clear(requestId);
			}
			catch (Exception e)
			{
				// Ignore cleanup failures
			}
		}

		// Combines whatever arrived, partial results after a timeout included, into at most
		// numTerms terms.
		return termsManager.combineTerms(tempResults, numTerms);
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#getLoggedInEngines()
	 */
	public Map<String, String> getLoggedInEngines() throws TeamRepositoryException
	{
		// Returns the engine manager's map directly; its keys are engine UUID strings, as
		// issueKeepalives uses them.
		return searchEnginesManager.getLoggedInEngines();
	}

	public List<IEngineExecutorsInfo> getLoggedInEnginesExecutorsInfo(String nlCode, String[] engineIds, boolean filterNotInCals)
			throws TeamRepositoryException
	{
		// A null ID array gives an empty list, while an empty array leads to the loop below
		// matching nothing.
		if (engineIds == null)
		{
			return Collections.emptyList();
		}
		// Duplicate requested IDs collapse in the set.
		Set<String> requestedEngineIds = new HashSet<String>();
		for (String curRequestedEngine : engineIds)
		{
			requestedEngineIds.add(curRequestedEngine);
		}

		Map<String, Map<String, IExtendedExecutorMetaInf>> executorsPerEngine = searchEnginesManager.getLoggedInEnginesExecutorsInfo();

		List<IEngineExecutorsInfo> result = new ArrayList<IEngineExecutorsInfo>();
		Set<String> updatedEngines = new HashSet<String>();
		for (Map.Entry<String, Map<String, IExtendedExecutorMetaInf>> next : executorsPerEngine.entrySet())
		{
			Map<String, IExtendedExecutorMetaInf> curEngine = next.getValue();
			// Turns the UUID key back into the engine identifier that the request uses.
			String engineID = searchEnginesManager.UUIDToIdentifier(UUID.valueOf(next.getKey()));

			// The updated set keeps one entry per identifier, so two UUIDs that map to the same
			// identifier are reported once.
			if (requestedEngineIds.contains(engineID) && !updatedEngines.contains(engineID))
			{
				// License filtering runs first, then language filtering on what remains.
				if (filterNotInCals)
				{
					result.add(new EngineExecutorsInfo(engineID, getExecutorsForNL(nlCode, getLicensedExecutors(curEngine))));
				}
				else
				{
					result.add(new EngineExecutorsInfo(engineID, getExecutorsForNL(nlCode, curEngine)));
				}
				updatedEngines.add(engineID);
			}
		}
		return result;
	}
	
	/**
	 * @param extendedExecutors executors keyed by executor ID
	 * @return the executors whose operation is licensed
	 */
	private Map<String, IExtendedExecutorMetaInf> getLicensedExecutors(Map<String, IExtendedExecutorMetaInf> extendedExecutors)
	{
		// Keeps only executors whose operation ID is licensed for the current user.
		Map<String, IExtendedExecutorMetaInf> result = new HashMap<String, IExtendedExecutorMetaInf>();
		for (Map.Entry<String, IExtendedExecutorMetaInf> curExtendeExecutor : extendedExecutors.entrySet())
		{
			String operationId = curExtendeExecutor.getValue().getOperationId();
			
			// Executors with a null or blank operation ID are dropped rather than kept.
			if(operationId == null || operationId.trim().length() == 0)
			{
				continue;
			}
			
			try
			{
				// A LicenseNotGrantedException drops this executor; other failures propagate.
				assertCalForExecutor(operationId);
			}
			catch (LicenseNotGrantedException e)
			{
				//if it does not have the CAL then we are going to skip this executor.
				continue;
			}

			result.put(curExtendeExecutor.getKey(), curExtendeExecutor.getValue());

		}
		return result;
	}
	
	/**
	 * Asserts the license for one executor operation; throws LicenseNotGrantedException when it is
	 * not granted.
	 */
	private void assertCalForExecutor(String operationId) throws LicenseNotGrantedException
	{
		ILicenseService licenseService = getService(ILicenseService.class);
		licenseService.assertLicense(operationId);
	}

	
	/**
	 * Builds each executor's description in the language nlCode; executors that yield no
	 * description are left out.
	 */
	private Map<String, IExecutorMetaInf> getExecutorsForNL(String nlCode, Map<String, IExtendedExecutorMetaInf> extendedExecutors)
	{
		Map<String, IExecutorMetaInf> result = new HashMap<String, IExecutorMetaInf>();
		for (Map.Entry<String, IExtendedExecutorMetaInf> curExtendeExecutor : extendedExecutors.entrySet())
		{
			IExecutorMetaInf executorInfo = curExtendeExecutor.getValue().getExecutorInfo(nlCode, true);
			if (executorInfo != null)
			{
				result.put(curExtendeExecutor.getKey(), executorInfo);
			}
		}
		return result;
	}

	/**
	 * Ignores null and does nothing else with an envelope that was never delivered.
	 */
	private void handleNotDelivered(SUPADeliveryEnvelope envelope)
	{
		if(envelope == null)
		{
			return;
		}
		// Nothing to do for undelivered messages.
	}

	/*
	 * Handle errors with waiting for replies.
	 */
	public void handleResponseNotReceived(SUPADeliveryEnvelope envelope)
	{
		// Nothing to do.
	}

	/*
	 * Handle completion of processing.
	 */
	public void handleCompleted(SUPADeliveryEnvelope envelope)
	{
		// The router has finished handling the message. Do something with the results.
		SUPAMessage message = envelope.getMessage();

		// Keepalives are handled first, before the delivery checks below, because
		// handleKeepAliveCompleted looks at delivery and response itself; its errors are logged,
		// not thrown.
		if (message instanceof SUPAKeepAliveMessage)
		{
			try
			{
				handleKeepAliveCompleted(envelope);
			}
			catch (TeamRepositoryException ex)
			{
				getLog().error(Messages.SUPAService_ErrorProcessingKeepalive, ex);
			}
			return;
		}

		// Envelopes that never reached their engine stop here.
		if (!envelope.isIsDelivered())
		{
			handleNotDelivered(envelope);
			return;
		}

		// Only an envelope that expected a response and got none reaches this case.
		if (envelope.getResponseTimeout() > 0 && !envelope.isIsResponseReceived())
		{
			handleResponseNotReceived(envelope);
			return;
		}

	}

	/** Handle a keepalive from a search engine. */
	private void handleKeepAliveCompleted(SUPADeliveryEnvelope envelope) throws TeamRepositoryException
	{
		// What happened to the keepalive?
		if (!envelope.isIsDelivered() || !envelope.isIsResponseReceived())
		{
			// Do we log this engine out? Did we finally reach the end of the line?
			int amountOfNotDelivered = searchEnginesManager.incrementAndGetNumKeepalivesNotDeliveredInSequence(envelope.getDestination());
			// A keepalive counts as missed when it was not delivered or got no response.
			getLog().debug(
					"Now have " + amountOfNotDelivered + " straight undelivered keepalives for " + envelope.getDestination());

			// Three missed keepalives in a row log the engine out: misses one and two only log,
			// and the third calls logoutV4.
			if (amountOfNotDelivered >= 3)
			{
				logoutV4(envelope.getDestination());
			}
		}
		else if (envelope.getResponseTimeout() > 0 && envelope.isIsResponseReceived())
		{
			// We got a response, so clear the count of straight
			// undelivereds
			getLog().debug("Keepalive completed okay -- resetting undelivered keepalive counter for " + envelope.getDestination());
			// One answered keepalive resets the count, so only consecutive misses lead to logout.
			searchEnginesManager.resetKeepalives(envelope.getDestination());
		}
	}

	/**
	 * Returns a working copy of the component's statistic item, creating and saving one with
	 * zeroed counters when none exists.
	 */
	private SUPASearchStatistic getSearchStatisticWorkingCopy(String componentId) throws TeamRepositoryException
	{
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		BaseSUPASearchStatisticQueryModel.SUPASearchStatisticQueryModel root = BaseSUPASearchStatisticQueryModel.SUPASearchStatisticQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(root);
		IPredicate predicate = root.componentID()._eq(query.newStringArg());
		query.filter(predicate);
		// Only the first matching item is used for the component.
		IItem[] items = queryHelper.queryItems(query, new Object[] { componentId }, IRepositoryItemService.COMPLETE, 512, 1);
		if (items == null || items.length < 1 || !(items[0] instanceof SUPASearchStatistic))
		{
			// Create a new one
			SUPASearchStatistic newStat = (SUPASearchStatistic) SEARCH_STATISTIC_ITEM_TYPE.createItem();
			newStat.setComponentID(componentId);
			// Seven daily buckets, index 0 for Sunday up to 6 for Saturday, and then 24 hourly
			// buckets.
			for (int i = 0; i < 7; i++)
			{
				newStat.getAmountOfQueriesPerDay().add(new Long(0));
			}
			for (int i = 0; i < 24; i++)
			{
				newStat.getAmountOfQueriesPerHour().add(new Long(0));
			}
			// The new item is saved first, so the later save of the working copy updates an
			// existing item.
			return (SUPASearchStatistic) ((SUPASearchStatistic) itemService.saveItem(newStat)).getWorkingCopy();
		}
		// return a working copy for safe updates
		return (SUPASearchStatistic) ((SUPASearchStatistic) items[0]).getWorkingCopy();
	}

	/**
	 * Adds one query to the current hour and weekday buckets of a component's statistics and
	 * saves; the buckets accumulate and are never reset here.
	 */
	private void queryPerformed(String componentId) throws TeamRepositoryException
	{
		// Increment the counters and save; on stale data, re-fetch the current stats and retry.
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);

		// Update the query hour and day counters
		Calendar curCal = Calendar.getInstance();
		// Time comes from the time service, read in the default calendar's time zone.
		curCal.setTimeInMillis(getService(ITimeService.class).getCurrentTimeMillis());
		// HOUR_OF_DAY runs from 0 to 23 and maps straight to the hourly bucket.
		int hourOfDay = curCal.get(Calendar.HOUR_OF_DAY);
		// We work within this week, so no need for filtering on the actual week.
		int dayOfWeek = curCal.get(Calendar.DAY_OF_WEEK) - 1;

		boolean updated = false;
		SUPASearchStatistic searchStat = getSearchStatisticWorkingCopy(componentId);
		do
		{
			
			// Bounds checks guard the list indexes; DAY_OF_WEEK minus one maps Sunday (1) to 0 and
			// Saturday (7) to 6, so a Wednesday (4) increments bucket 3.
			if(hourOfDay<= 23 && hourOfDay >= 0)
			{
				List<Long> queriesByHour = searchStat.getAmountOfQueriesPerHour();
				Long oldVal = queriesByHour.get(hourOfDay);
				queriesByHour.set(hourOfDay, new Long(oldVal == null ? 1L : (1L + oldVal.longValue())));
			}
			if(dayOfWeek <= 6 && dayOfWeek >= 0)
			{
				List<Long> queriesByDay = searchStat.getAmountOfQueriesPerDay();
				Long oldVal = queriesByDay.get(dayOfWeek);
				queriesByDay.set(dayOfWeek, new Long(oldVal == null ? 1L : (1L + oldVal.longValue())));
			}	
			try
			{
				// A StaleDataException means another writer saved first; the refetched copy is
				// incremented again on the next pass, so this query is counted once.
				itemService.saveItem(searchStat);
				updated = true;
			}
			catch (StaleDataException e)
			{
				// The item changed since we fetched it. Refetch and try again.
				searchStat = (SUPASearchStatistic) itemService.fetchItem(searchStat, IRepositoryItemService.COMPLETE).getWorkingCopy();
			}
		}
		while (!updated && !Thread.currentThread().isInterrupted());
	}

	/**
	 * Updates, for each collection, the engine's query count and a decaying latency-per-document
	 * figure.
	 */
	private void queryResponse(String[] componentIds, String sjxIdentifier, long amountOfDocuments, long queryResponseTime)
			throws TeamRepositoryException
	{
		// Zero documents would divide by zero in the latency formula, so nothing is recorded.
		if (amountOfDocuments <= 0)
		{
			// Nothing to report
			return;
		}
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		for (String componentID : componentIds)
		{
			boolean updated = false;
			SUPASearchStatistic searchStat = getSearchStatisticWorkingCopy(componentID);
			do
			{
				// Find the right bin, or create a new one.
				SUPASJXPerformance perf = null;
				List<SUPASJXPerformance> allSjxPerformance = searchStat.getSjxPerformance();
				int numPerformanceData = allSjxPerformance == null ? 0 : allSjxPerformance.size();
				// Linear search for this engine's bin; at most one bin per engine identifier is
				// expected.
				for (int perfIndex = 0; perfIndex < numPerformanceData && perf == null; perfIndex++)
				{
					SUPASJXPerformance thisPerf = allSjxPerformance.get(perfIndex);
					if (sjxIdentifier.equals(thisPerf.getEngineID()))
					{
						perf = thisPerf;
					}
				}
				// First report from this engine for the component creates its bin.
				if (perf == null)
				{
					perf = SupaFactory.eINSTANCE.createSUPASJXPerformance();
					searchStat.getSjxPerformance().add(perf);
				}
				// Update the performance bin
				perf.setAmountOfQueries(perf.getAmountOfQueries() + 1);
				// Do some averaging. Take 98% of the prior sigma value, and
				// add in the time per document
				perf.setSigmaLatency(perf.getSigmaLatency() * 0.98d + ((double) queryResponseTime) / ((double) amountOfDocuments));
				// Latency after the update above: a prior sigma of 10.0 with 500 ms for 250
				// documents gives 10.0 × 0.98 + 2.0 = 11.8; at a steady t ms per document the
				// value settles near 50t.
				try
				{
					itemService.saveItem(searchStat);
					updated = true;
				}
				catch (StaleDataException e)
				{
					// The item changed since we fetched it. Refetch and try again.
					searchStat = (SUPASearchStatistic) itemService.fetchItem(searchStat, IRepositoryItemService.COMPLETE).getWorkingCopy();
				}
			}
			while (!updated && !Thread.currentThread().isInterrupted());
		}

	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#getLastSearchStatistics(boolean)
	 */
	public synchronized Map<String, SearchStatistic> getLastSearchStatistics(boolean clearStatistics)
			throws TeamRepositoryException
	{
		// Synchronized, so two calls on this node never read and delete statistics at the same
		// time.
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		BaseSUPASearchStatisticQueryModel.SUPASearchStatisticQueryModel root = BaseSUPASearchStatisticQueryModel.SUPASearchStatisticQueryModel.ROOT;
		// Fetches every statistic item at once, the repository-wide entry included.
		IItem[] items = queryHelper.queryItems(IItemQuery.FACTORY.newInstance(root), IQueryService.EMPTY_PARAMETERS, IRepositoryItemService.COMPLETE, 
				512, Integer.MAX_VALUE);
		
		Map<String, SearchStatistic> result = new HashMap<String, SearchStatistic>();
		int numItems = items == null ? 0 : items.length;
		for (int i = 0; i < numItems; i++)
		{
			if (clearStatistics)
			{
				// Deletion happens before the item is read, but the fetched object is still in the
				// array, so its values still appear in the result.
				itemService.deleteItem(items[i]);
			}
			SUPASearchStatistic supaSearchStat = (SUPASearchStatistic) items[i];
			Map<String, SearchStatistic.SjxPerformance> perfMap = new HashMap<String, SearchStatistic.SjxPerformance>();
			List<SUPASJXPerformance> perfEntries = supaSearchStat.getSjxPerformance();
			if (perfEntries != null)
			{
				for (SUPASJXPerformance perfEntry : perfEntries)
				{
					perfMap.put(perfEntry.getEngineID(), new SearchStatistic.SjxPerformance(perfEntry.getSigmaLatency(), perfEntry.getAmountOfQueries()));
				}
			}
			// Keyed by component ID; the per-engine performance map is keyed by engine identifier.
			result.put(supaSearchStat.getComponentID(), new SearchStatistic(supaSearchStat.getAmountOfQueriesPerHour(), supaSearchStat
					.getAmountOfQueriesPerDay(), perfMap));
		}
		return result;
	}

	/**
	 * Examines the database for old and undelivered messages and completes their handling, so they are not delivered.
	 * 
	 * @throws TeamRepositoryException
	 */
	public void cleanupUndeliveredMessages() throws TeamRepositoryException
	{
		// Dormancy check: if no ID has been taken since the store was last found empty, no new
		// envelope can exist and the query is skipped. On a fresh start both values can be 0, so
		// the query is skipped until the first message.
		if(Objects.equals(valueOfIDGeneratorWhenEnteredDormancy.get(), idGenerator.get()))
		{
			getLog().debug("Value of ID generator has not changed from " + idGenerator.get() + " since entering dormancy. Won't query DB for undelivered messages.");
		}
		else
		{
			BaseSUPADeliveryEnvelopeQueryModel.SUPADeliveryEnvelopeQueryModel root = BaseSUPADeliveryEnvelopeQueryModel.SUPADeliveryEnvelopeQueryModel.ROOT;
			getLog().debug("Querying the DB for old and undelivered messages.");
			IItemQuery query = IItemQuery.FACTORY.newInstance(root);
			// Matches envelopes not yet delivered whose delivery deadline is earlier than now.
			IPredicate predicate = root.isDelivered()._eq(false)._and(root.timeDeliveryTimesOut()._lt(query.newLongArg()));
			query.filter(predicate);
			IItem[] oldAndUndelivered = queryHelper.queryItems(query,
					new Object[] { Long.valueOf(getService(ITimeService.class).getCurrentTimeMillis()) });
	
			int numOldAndUndelivered = oldAndUndelivered == null ? 0 : oldAndUndelivered.length;
			if (numOldAndUndelivered > 0)
			{
				getLog().debug("Cleaning up "+numOldAndUndelivered + " undelivered messages.");
				for (int i = 0; i < numOldAndUndelivered; i++)
				{
					if (oldAndUndelivered[i] instanceof SUPADeliveryEnvelope)
					{
						SUPADeliveryEnvelope envelope = (SUPADeliveryEnvelope) oldAndUndelivered[i];
						// The router completes these envelopes, which leads to handleCompleted
						// with isDelivered false.
						router.completeHandling(envelope);
					}
				}
			}
			else{
				getLog().debug("Found no undelivered messages in need of cleanup. Should we go dormant?");
				// Read before the count, so an ID taken during the check moves the counter past
				// this snapshot and ends dormancy.
				Long curIDVal = idGenerator.get();
				IItem[] allMessages = queryHelper.queryItems(IItemQuery.FACTORY.newInstance(root));
				int numTotalMessages = allMessages == null ? 0 : allMessages.length;
				if (numTotalMessages == 0)
				{
					getLog().debug("No messages at all in the database. Going dormant until next message ID has changed from " + curIDVal);
					// Dormancy starts only when the store holds no envelopes at all.
					valueOfIDGeneratorWhenEnteredDormancy.compareAndSet(valueOfIDGeneratorWhenEnteredDormancy.get(), curIDVal);
					
				}
			}
		}
	}
	
	/**
	 * Examines the database for old messages that were delivered but never responded to and completes their handling.
	 * 
	 * @throws TeamRepositoryException
	 */
	public void cleanupUncompletedMessages() throws TeamRepositoryException
	{
		// Same dormancy check as cleanupUndeliveredMessages.
		if(Objects.equals(valueOfIDGeneratorWhenEnteredDormancy.get(), idGenerator.get()))
		{
			getLog().debug("Value of ID generator has not changed from " + idGenerator.get() + " since entering dormancy. Won't query DB for uncompleted messages.");
		}
		else
		{
			BaseSUPADeliveryEnvelopeQueryModel.SUPADeliveryEnvelopeQueryModel root = BaseSUPADeliveryEnvelopeQueryModel.SUPADeliveryEnvelopeQueryModel.ROOT;
			getLog().debug("Querying the DB for old and delivered, but uncompleted messages.");
			IItemQuery query = IItemQuery.FACTORY.newInstance(root);
			// Matches delivered envelopes whose response deadline is earlier than now.
			IPredicate predicate = root.isDelivered()._eq(true)._and(root.timeResponseTimesOut()._lt(query.newLongArg()));
			query.filter(predicate);
			IItem[] oldAndUnresponded = queryHelper.queryItems(query,
					new Object[] { Long.valueOf(getService(ITimeService.class).getCurrentTimeMillis()) });

			int numOldAndUnresponded = oldAndUnresponded == null ? 0 : oldAndUnresponded.length;
			if (numOldAndUnresponded > 0)
			{
				getLog().debug("Cleaning up "+numOldAndUnresponded + " uncompleted messages.");
				for (int i = 0; i < numOldAndUnresponded; i++)
				{
					if (oldAndUnresponded[i] instanceof SUPADeliveryEnvelope)
					{
						SUPADeliveryEnvelope envelope = (SUPADeliveryEnvelope) oldAndUnresponded[i];
						// Completing these envelopes leads to handleCompleted, where a missing
						// response is handled.
						router.completeHandling(envelope);
					}
				}
			}
			else{
				getLog().debug("Found no uncompleted messages in need of cleanup. Should we go dormant?");
				Long curIDVal = idGenerator.get();
				// Same empty-store rule as in cleanupUndeliveredMessages before the snapshot is
				// stored.
				IItem[] allMessages = queryHelper.queryItems(IItemQuery.FACTORY.newInstance(root));
				int numTotalMessages = allMessages == null ? 0 : allMessages.length;
				if (numTotalMessages == 0)
				{
					getLog().debug("No messages at all in the database. Going dormant until next message ID has changed from " + curIDVal);
					valueOfIDGeneratorWhenEnteredDormancy.compareAndSet(valueOfIDGeneratorWhenEnteredDormancy.get(), curIDVal);
					
				}
			}
		}
	}

	/*
	 * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#indexTaskExecuted(java.lang.String , java.lang.String, java.util.List)
	 */
	public void indexTaskExecuted(String componentId, String approveToRemoveHashId, List<String> relevantEngines)
	{
		// The manager gets the time service to stamp the task and this service to send messages
		// back.
		ITimeService service = getService(ITimeService.class);
		_approveForRemovalManager.indexTaskExecuted(componentId, approveToRemoveHashId, relevantEngines, this, service);
	}
	
	/*
	   * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#notifyThatIndexTaskIsCompleted(java.lang.String, java.lang.String, java.lang.String)
	   */
	  public void notifyThatIndexTaskIsCompleted(String componentId, String sjxIdentifier, String approveToRemoveHashId) throws TeamRepositoryException
	{
		 // Passed on with this service, so that the manager can reach the engines.
		 _approveForRemovalManager.notifyThatIndexTaskIsCompleted(componentId, sjxIdentifier, approveToRemoveHashId, this);
	  }
	 
	/*
	   * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#hasApproveToRemove(java.lang.String, java.lang.String[])
	   */
	  public String[] hasApproveToRemove(String componentId, String[] approveToRemoveHashIds) throws TeamRepositoryException
	{
		  // The manager decides which of the given hash IDs it reports back.
		  return _approveForRemovalManager.hasApproveToRemove(componentId, approveToRemoveHashIds);    
	   }
	 
	/*
	   * @see com.ibm.teamz.supa.server.common.v1.ISUPAService#performApproveToRemoveCleanUpTask()
	   */
	  public void performApproveToRemoveCleanUpTask() throws TeamRepositoryException
	{
		  // Periodic cleanup; the manager receives the time service to judge the age of entries.
		  ITimeService timeService = getService(ITimeService.class);
		  _approveForRemovalManager.performApproveToRemoveCleanUpTask(this, timeService);
	}
	
}
