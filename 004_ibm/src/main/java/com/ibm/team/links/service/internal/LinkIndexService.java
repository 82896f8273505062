/*
 * Connects this server to a link index provider (LDX or LQE in the code) so that link queries can
 * be answered and tracked-resource-set feeds get registered for indexing. Activation reads the
 * activation key and the setup, migration and rename state. On the JTS it then runs or defers feed
 * registration and pushes the provider URI to other applications; on other servers it asks the JTS
 * to register feeds. Background work goes through one single-thread executor. Queries build a
 * SPARQL request, POST it to the provider, and merge the answer with a local cache of recent link
 * create/delete events, bounded by size and age and fed by cacheLinkUpdateEvents. Provider and
 * feed URIs resolve lazily from config or discovery into volatile fields that activate clears, and
 * each outward step records an IStatus under a fixed key for getStatus.
 */
package com.ibm.team.links.service.internal;

import com.ibm.juno.client.RestCall;
import com.ibm.juno.client.RestCallException;
import com.ibm.juno.client.RestCallInterceptor;
import com.ibm.juno.client.RestClient;
import com.ibm.juno.client.RetryOn;
import com.ibm.juno.core.ObjectList;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.core.urlencoding.UrlEncodingSerializer;
import com.ibm.juno.core.utils.StringUtils;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.discovery.IServiceResourceProperty;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.links.common.service.ILinkIndexService.LinkUpdateEvent.EventType;
import com.ibm.team.repository.common.BadInputException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.internal.registry.IServiceProviderElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.FilteredService;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.mapping.IGlobalServerRenameProgressService;
import com.ibm.team.repository.service.mapping.IServerRenameProgressService;
import com.ibm.team.repository.service.rest.client.IAuthenticatingRestClientService;
import com.ibm.team.repository.service.setup.internal.IServerSetupCompleteListenerService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementActivationService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

@Service( configProperties = { 
		@ConfigProperty(
				name = "linkIndexProviderUri",
				description = "%LinkIndexService.property.linkIndexProviderUri.description",
				displayableName = "%LinkIndexService.property.linkIndexProviderUri.displayableName",
	            type="STRING",
	            updatePolicy=UpdatePolicy.SERVICE_RESTART_REQUIRED,
	            defaultValue = "",
	            required=true,
	            accessPolicy= AccessPolicy.OPEN),                  
		@ConfigProperty(
				name = "localTrsFeedUri",
				description = "%LinkIndexService.property.localTrsFeedUri.description",
				displayableName = "%LinkIndexService.property.localTrsFeedUri.displayableName",
	            type="STRING",
	            updatePolicy=UpdatePolicy.SERVICE_RESTART_REQUIRED,
	            defaultValue = "",
	            required=false,
	            accessPolicy= AccessPolicy.OPEN),                     
		@ConfigProperty(
				name = "linkIndexAsyncSignalInterval",
				description = "%LinkIndexService.property.linkIndexAsyncSignalInterval.description",
				displayableName = "%LinkIndexService.property.linkIndexAsyncSignalInterval.displayableName",
	            type="INTEGER",
	            updatePolicy=UpdatePolicy.SERVICE_RESTART_REQUIRED,
	            defaultValue = "1",
	            required=true,
	            accessPolicy= AccessPolicy.OPEN),                     
		@ConfigProperty(
				name = "cacheExpirationMillis",
				description = "%LinkIndexService.property.cacheExpirationMillis.description",
				displayableName = "%LinkIndexService.property.cacheExpirationMillis.displayableName",
	            type="INTEGER",
	            updatePolicy=UpdatePolicy.SERVICE_RESTART_REQUIRED,
	            defaultValue = "300000",
	            required=false,
	            accessPolicy= AccessPolicy.OPEN),  
		@ConfigProperty(
				name = "cacheMaximumSize",
				description = "%LinkIndexService.property.cacheMaximumSize.description",
				displayableName = "%LinkIndexService.property.cacheMaximumSize.displayableName",
	            type="INTEGER",
	            updatePolicy=UpdatePolicy.SERVICE_RESTART_REQUIRED,
	            defaultValue = "10000",
	            required=false,
	            accessPolicy= AccessPolicy.OPEN),            
		@ConfigProperty(
				name = "maxLinksResults",
				description = "%LinkIndexService.property.maxLinksResults.description",
				displayableName = "%LinkIndexService.property.maxLinksResults.displayableName",
	            type="INTEGER",
	            updatePolicy=UpdatePolicy.NO_RESTART_REQUIRED,
	            defaultValue = "1000",
	            required=true,
	            accessPolicy= AccessPolicy.OPEN),            
		@ConfigProperty(
				name = "enableCounters",
				description = "%LinkIndexService.property.enableCounters.description",
				displayableName = "%LinkIndexService.property.enableCounters.displayableName",
	            type="BOOLEAN",
	            updatePolicy=UpdatePolicy.SERVICE_RESTART_REQUIRED,
	            defaultValue = "true",
	            required=true,
	            accessPolicy= AccessPolicy.OPEN)            
	},
	requiredServices = {
			IServerDescriptionService.class,
			IAuthenticatingRestClientService.class,
			IInternalTransactionService.class,
			IConfigurationManagementActivationService.class,
			ICounterService.class,
			IServerSetupCompleteListenerService.class,
			IGlobalServerRenameProgressService.class
	},
	requiredFilteredServices = {
			@FilteredService(filter="(inProgress=false)",service=IServerRenameProgressService.class)
	},	
	startPolicy = IServiceProviderElementDescriptor.StartPolicy.LAZY)
public class LinkIndexService extends AbstractService implements ILinkIndexService {
	
	// config properties
	private static final String TSP_linkIndexProviderUri = "linkIndexProviderUri";
	// Keys of the config properties declared in the @Service annotation; each is read through the
	// AbstractService getters, so a key must match its annotation entry exactly.
	private static final String TSP_localTrsFeedUri = "localTrsFeedUri";
	private static final String TSP_linkIndexAsyncSignalInterval = "linkIndexAsyncSignalInterval";
	private static final String TSP_cacheExpirationMillis = "cacheExpirationMillis";
	private static final String TSP_cacheMaximumSize = "cacheMaximumSize";
	private static final String TSP_maxLinksResults = "maxLinksResults";
	private static final String TSP_enableCounters = "enableCounters";

    // Message keys resolved through msgs; several serve as both status text and log text, and the
    // extra arguments passed with them fill the message placeholders.
    private static final String 
	NLS_badInput_noGcURL = "LinkIndexService.badInput.noGcURL",
	NLS_badInput_noLinkTypes = "LinkIndexService.badInput.noLinkTypes",
	NLS_badInput_noTargetURLs = "LinkIndexService.badInput.noTargetURLs",
	NLS_tooManyTargetURLs = "LinkIndexService.tooManyTargetURLs",
	NLS_badSignalResponse = "LinkIndexService.badSignalResponse",
	NLS_couldNotFindJtsLinkIndexService = "LinkIndexService.couldNotFindJtsLinkIndexService",
	NLS_filterRegistrationSucceeded = "LinkIndexService.filterRegistrationSucceeded",
	NLS_filterRegistrationFailed = "LinkIndexService.filterRegistrationFailed",
	NLS_linkIndexDisabledActivationKeyNotFound = "LinkIndexService.linkIndexDisabledActivationKeyNotFound",
	NLS_linkIndexEnabledActivationKeyFound = "LinkIndexService.linkIndexEnabledActivationKeyFound",
	NLS_linkIndexProviderNotFound = "LinkIndexService.linkIndexProviderNotFound",
	NLS_linkIndexProviderUpdateSignalSuccessful = "LinkIndexService.linkIndexProviderUpdateSignalSuccessful",
	NLS_linkIndexProviderUpdateSignalFailed = "LinkIndexService.linkIndexProviderUpdateSignalFailed",
	NLS_linkIndexServiceStatus = "LinkIndexService.linkIndexServiceStatus",
	NLS_localTrsFeedNotFound = "LinkIndexService.localTrsFeedNotFound",
	NLS_registerTrsFeedsCallSuccessful = "LinkIndexService.registerTrsFeedsCallSuccessful",
	NLS_registerTrsFeedsCallFailed = "LinkIndexService.registerTrsFeedsCallFailed",
	NLS_trsFeedAlreadyRegistered = "LinkIndexService.trsFeedAlreadyRegistered",
	NLS_trsFeedRegistered = "LinkIndexService.trsFeedRegistered",
	NLS_trsRegistrationFailed = "LinkIndexService.trsRegistrationFailed",
	NLS_userPermisionRegistrationSucceeded = "LinkIndexService.userPermisionRegistrationSucceeded",
	NLS_userPermissionRegistrationFailed = "LinkIndexService.userPermissionRegistrationFailed",
	NLS_disableAppConfigAclSucceeded = "LinkIndexService.disableAppConfigAclSucceeded",
	NLS_disableAppConfigAclFailed = "LinkIndexService.disableAppConfigAclFailed",
	NLS_disableQueryConfigAclSucceeded = "LinkIndexService.disableQueryConfigAclSucceeded",
	NLS_disableQueryConfigAclFailed = "LinkIndexService.disableQueryConfigAclFailed",
	NLS_registerTrsFeedsOnNonFinalizedServer = "LinkIndexService.registerTrsFeedsOnNonFinalizedServer", 
	NLS_registerTrsFeedsMissingLDX = "LinkIndexService.registerTrsFeedsMissingLDX"
	;
	
	// Plugin id stamped on each Status built by addStatus and on the MultiStatus built by
	// getStatus.
	private static final String PLUGIN_ID = "com.ibm.team.repository.service";
	
	// lower bound for the query result limit and upper bound for the number of target URLs per query
	private static final int DEFAULT_MAX_LINKS_RESULTS = 1000;
	
	private static JazzLog log = JazzLog.getLog(LinkIndexService.class);
	private static Messages msgs = Messages.getMessages(LinkIndexService.class);
	
	// Built lazily by getRestClient with double-checked locking. It is volatile so a client built
	// on one thread is seen fully configured by others, and deactivate sets it back to null so the
	// next call builds a fresh one.
	private volatile RestClient client;
	// Single daemon thread that runs registration and provider-update tasks one after another, in
	// submit order; created in activate and shut down in deactivate.
	private ExecutorService trsRegisterExecutor;
	
	// cached config values
	private volatile URI linkIndexProviderUri, localTrsFeedUri, lqeSignalUri, lqeQueryUri, lqeDsConfigUri;
	// Read from config in activate. The cache reads them on every insert and lookup, and a maximum
	// size of zero or less turns caching off.
	private volatile int cacheExpirationMillis, cacheMaximumSize;
    // isEnabled mirrors the activation key; isJTS decides which side of the feed-registration
    // exchange this server plays.
    private volatile boolean isEnabled, isJTS;
    // Three states: null means not yet checked. isLocalTrsFeedPresent fills it once, and activate
    // resets it.
    private volatile Boolean isLocalTrsPresent;
    private volatile int linkIndexAsyncSignalInterval;
    // Left null when counters are disabled, so the query and signal paths skip timing.
    private IIntegralRangeCounter queryCounter, signalCounter;
    private boolean isCountersEnabled;
    
    // cached status
    private volatile Map<String,IStatus> status = new TreeMap<String,IStatus>();
    // Static, so a pending request outlives a deactivate/activate cycle. It is set when
    // registration cannot run yet (setup incomplete or no provider) and cleared once
    // registerAllConfigAwareTrsFeeds goes ahead; activate checks it to run the deferred
    // registration.
    private static volatile boolean trsFeedRegistrationRequested = false;
    // Keys into the status map. A put replaces the old entry, so each key holds only its latest
    // result; feed registrations get one key per label.
    private static final String 
    	STATUS_trsRegistration = "trsRegistration", // used for the prefix for the status of a TRS feed registration
    	STATUS_trsRegistrationSignal = "trsRegistrationSignal", 
    	STATUS_userPermissionRegistration = "userPermissionRegistration",
    	STATUS_enabled = "enabled",
    	STATUS_linkIndexProviderUpdateSignal = "linkIndexProviderUpdate", 
    	STATUS_filterRegistration = "filterRegistration",
    	STATUS_disableAppConfigAcl = "disableAppConfigAcl",
    	STATUS_disableQueryConfigAcl = "disableQueryConfigAcl"
    	;
    
    
	// counters
    protected static final String COUNTER_group = "Link index service statistics";
	// Names passed to the counter service in activate; the query and signal counters each record
	// the elapsed milliseconds of one call.
	protected static final String COUNTER_name_query = "Link index query time";
	protected static final String COUNTER_facet_query = "Elapsed time (ms)";
	protected static final String COUNTER_name_signal = "Link index signal count";
	protected static final String COUNTER_facet_signal = "Elapsed time (ms)";
	
    
    // Replaced by a new, empty cache on each activate, so cached events do not survive
    // reactivation.
    private volatile LinkCache linkCache;
    
    // suffix of the TRS 2 variant of a feed URI
    private static final String TRS_trs2 = "2";
	
	
	// The executor must exist before any registration task is submitted. The deferred-registration
	// check at the end runs only after the counters, the cache and the cleared URI fields are in
	// place.
	@Override
    protected void activate() {
    	
    	super.activate();
    	
    	// Gathered once up front. The migration, local-command and rename checks decide below
    	// whether any feed registration may run at all.
    	isJTS =  getServerDescriptionService().isThisJazzTeamServer();
    	boolean isSetupComplete = isSetupComplete();
    	boolean isMigrating = isMigrationInProgress();
    	boolean isLocalRepotoolsCommand = isRunningLocalRepotoolsCommand();
    	boolean isGlobalRenameInProgress = isGlobalRenameInProgress();
    	
    	// Drops statuses from an earlier activation so getStatus reflects only this run.
    	status.clear();
    	
    	log.debug("LinkIndexService.activate() called.  isJTS={0}, isSetupComplete={1}, isGlobalRenameInProgress={2}", isJTS, isSetupComplete, isGlobalRenameInProgress);
    	
    	// initialize async TRS registration
    	trsRegisterExecutor = Executors.newSingleThreadExecutor(getDefaultThreadFactory("LinkIndexService-trsRegister"));
    	
    	// The activation key alone sets isEnabled. When it is false, no registration is started
    	// here and queryForLinks returns empty results.
    	isEnabled = getConfigurationManagementActivationService().isActivated();
    	log.debug("Activation key found: {0}", isEnabled);
    	if (isEnabled) {
    		addStatus(STATUS_enabled,IStatus.OK,NLS_linkIndexEnabledActivationKeyFound);
    	} else {
    		addStatus(STATUS_enabled,IStatus.WARNING,NLS_linkIndexDisabledActivationKeyNotFound);
    	}
    	
    	// don't do any feed registration if migrating, local repo tools command, or global rename is in progress
    	boolean shouldRegisterFeeds = !isLocalRepotoolsCommand && !isMigrating && !isGlobalRenameInProgress;
    	// An enabled JTS only raises the flag, which is acted on at the end of this method if
    	// setup is already complete. An enabled non-JTS server queues RegisterTrsFeedAsyncTask,
    	// which asks the JTS to register its feeds.
    	if (isEnabled && shouldRegisterFeeds) {
    		if (isJTS) {
    			// in jts, registration is deferred until the server setup is complete
    			trsFeedRegistrationRequested = true;
    		} else {
    			// in non-jts, we can do this whenever
    			registerTrsFeedsInBackground();
    		}
    	}

    	// Independent of the activation key: a JTS whose setup is finished pushes its provider URI
    	// to each discovered application on the executor thread.
    	if (isJTS && isSetupComplete && shouldRegisterFeeds) {
    		// If this is JTS and setup is already complete, send the link index provider to all applications
    		trsRegisterExecutor.submit( new UpdateAppLinkIndexProvidersAsyncTask() );
    	} 
    	
		// Read and logged here; in this class the value is otherwise only reported by getSettings.
		linkIndexAsyncSignalInterval = getIntegerConfigProperty(TSP_linkIndexAsyncSignalInterval);
		log.debug("linkIndexAsyncSignalInterval={0}", linkIndexAsyncSignalInterval );

    	// counters
    	isCountersEnabled = getBooleanConfigProperty(TSP_enableCounters);
    	// Counters are created only when enabled; deactivate deletes whichever ones exist.
    	if (isCountersEnabled) {
	    	ICounterService s = getCounterService();
    		queryCounter = s.createIntegralRangeCounter(COUNTER_group, COUNTER_name_query, COUNTER_facet_query);
    		signalCounter = s.createIntegralRangeCounter(COUNTER_group, COUNTER_name_signal, COUNTER_facet_signal);
    	}
    	
    	// initialize cache
   		cacheExpirationMillis = getIntegerConfigProperty(TSP_cacheExpirationMillis); 
   		cacheMaximumSize = getIntegerConfigProperty(TSP_cacheMaximumSize);
    	log.debug("cacheExpirationMillis={0}, cacheMaximumSize={1}", cacheExpirationMillis, cacheMaximumSize);
   		// A fresh cache discards every earlier event; its age and size limits come from the two
   		// fields just read.
   		linkCache = new LinkCache();

    	// reset the discovered values so they are looked up again
   		linkIndexProviderUri = localTrsFeedUri = lqeSignalUri = lqeQueryUri = lqeDsConfigUri = null;
   		isLocalTrsPresent = null;
   	   		
   		 // check if we need to register any feeds
   		
   		if (trsFeedRegistrationRequested && isSetupComplete && shouldRegisterFeeds) {
   			// requested to register tfs feeds while the server was non-finalized
   			// really only applies to jts
   			try {
	   			// Runs on the activating thread, not on the executor; a failure is only logged, so
	   			// activation still completes.
	   			log.debug("Detected request to register TRS feeds while server was not finalized.  Will register feeds now.");
   				registerAllConfigAwareTrsFeeds();
   			} catch (TeamRepositoryException e) {
   				log.error(e);
   			}
   		}
   		
   		
    }

	

	
	// Threads are daemons, so a pending task does not keep the JVM alive. They carry the given
	// name and are set to normal priority whatever priority they inherited from the creating
	// thread.
	private ThreadFactory getDefaultThreadFactory(final String name) {
		return new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName(name);
				t.setDaemon(true);
				if ( t.getPriority() != Thread.NORM_PRIORITY )
					t.setPriority(Thread.NORM_PRIORITY);
				return t;
			}
		};
	}

	// shutdown does not wait, so a registration task already running may still finish after this
	// returns. Counters are deleted and the client is closed afterwards.
	@Override
	protected void deactivate() {

		super.deactivate();
		
		trsRegisterExecutor.shutdown();
		
		if (queryCounter != null) 
			getCounterService().deleteCounter(queryCounter);
		if (signalCounter != null)
			getCounterService().deleteCounter(signalCounter);
		
		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
		
		// Nulled even when close failed, so a later getRestClient builds a new client.
		client = null;
	}



	// When the service is disabled or no provider is found, empty results are returned before any
	// input check, so bad input is only rejected when a query would really be sent.
	public LinkQueryResults queryForLinks(String[] targetURLs, String gcURL, String[] linkTypes) throws TeamRepositoryException {

		if( ! isEnabled() || ! isLinkIndexProviderPresent() ) {
			// if not activated or no LQE, just do nothing
			return new LinkQueryResults();
		}
		
		if (targetURLs == null || targetURLs.length == 0)
			throw new BadInputException( msgs.getClientString(NLS_badInput_noTargetURLs));
		
		// Caps the target count at DEFAULT_MAX_LINKS_RESULTS, the same constant that is the floor
		// of the result LIMIT; 1000 targets pass, 1001 are rejected.
		if( targetURLs.length > DEFAULT_MAX_LINKS_RESULTS ) {
			throw new BadInputException( msgs.getClientString(NLS_tooManyTargetURLs,DEFAULT_MAX_LINKS_RESULTS));
		}
		
		// gcURL may be empty but not null; it becomes both the Configuration-Context header and
		// the configuration IRI in the query FILTER.
		if (gcURL == null)
			throw new BadInputException( msgs.getClientString(NLS_badInput_noGcURL));
		
		if (linkTypes == null || linkTypes.length == 0)
			throw new BadInputException( msgs.getClientString(NLS_badInput_noLinkTypes));

		// A TeamRepositoryException passes through unchanged. Any other exception, including
		// runtime ones from the cache merge, is wrapped in one.
		try {
			LinkQueryResults r = queryForLinksImpl( targetURLs, gcURL, linkTypes);			
			if (log.isDebugEnabled())
				log.debug("results=\n{0}", toString(r) );
			return r;
		} catch (TeamRepositoryException e) {
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}


	// Remote query first, then the cached events are laid over it: cached creations not yet
	// visible remotely are added, and remote links with a cached deletion are removed.
	private LinkQueryResults queryForLinksImpl( String[] targetURLs, String gcURL, String[] linkTypes) throws TeamRepositoryException {
		
		if (log.isDebugEnabled())
			log.debug("LinkIndexService.queryForLinksToTarget() -->\ntargetURLs:{0}\ngcURLs:{1}\nlinkTypes:{2}", toString(targetURLs),toString(gcURL),toString(linkTypes));
		
		// do the query to the LDX, untouched by the local change cache yet
		
		List<LinkTriple> remoteLinks = queryLDXForLinks(targetURLs, gcURL, linkTypes);

		// merge the recently updated link cache with the remote query results.
		// first get the items from the cache that match our targetURLs, gcURL, and linkTypes
		
		LinkTripleCacheResult cacheResult = linkCache.getCachedLinks(targetURLs, gcURL, linkTypes);

		// filter these down to who should actually be included based on remote link information		
		remoteLinks = cacheResult.combineWithRemoteLinks(remoteLinks);

		// turn the final results of the combined list into an array
		
		LinkTriple[] results = new LinkTriple[remoteLinks.size()];
		// The array is presized to the merged list, so toArray fills it and its length equals the
		// list size.
		results = remoteLinks.toArray(results);
			
		if (log.isDebugEnabled())
			log.debug("LinkIndexService.queryForLinksToTarget()\nresults:\n{0}\nLinkIndexService.queryForLinksToTarget() <--", toString(results) );
		
		LinkQueryResults r = new LinkQueryResults();
		r.links = results;
		return r;
	}





	// Sends the SPARQL as the form field 'query'. Each JSON binding becomes a LinkTriple of
	// source, link type and target values, kept in the order of the ordered, LIMIT-ed query.
	private List<LinkTriple> queryLDXForLinks(String[] targetURLs, String gcURL, String[] linkTypes)
			throws TeamRepositoryException {
		
		try {

			String sparql = createQueryString(targetURLs, gcURL, linkTypes);
			
			URI uri = getLqeQueryUri();
			if (log.isDebugEnabled())
				log.debug("lqeQueryURI={0}\n---sparql---\n{1}\n---end---",uri,sparql);
			
			// POST to the query URL with the query body
			RestClient c = getRestClient();
			NameValuePair[] form = new NameValuePair[] {
				    new BasicNameValuePair("query", sparql)
				};
			// The form body is URL-encoded as UTF-8, so spaces, braces and newlines in the query
			// survive transport.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(Arrays.asList(form),"UTF-8");
						
			// performance counters
			long startTime = System.currentTimeMillis();
			// gcURL is sent as Configuration-Context so the provider answers for that
			// configuration, and redirects on POST are followed. The client ignores unknown bean
			// properties, so the extra indLinkType column is dropped while parsing into
			// QueryResults.
			QueryResults qr = c.doPost(uri, entity)
					.setHeader("Configuration-Context", gcURL)
					.setHeader("Accept", "application/sparql-results+json")
					.allowRedirectsOnPosts(true)
					.getResponse(QueryResults.class);
			// The elapsed time covers the POST and the parsing of the response.
			if (queryCounter != null)
				getCounterService().updateIntegralRangeCounter(queryCounter, System.currentTimeMillis() - startTime);
		
			List<Binding> bindings = qr.results.bindings;
			List<LinkTriple> l = new ArrayList<LinkTriple>(bindings.size());
			for (Binding b : bindings) {
				l.add(new LinkTriple(b.sURL.value, b.linkType.value, b.tURL.value));
			}
			
			return l;
		} catch (RestCallException e) {
			// A 404 counts as 'no links' only when the provider sets X-LQE-Configuration-Not-Found
			// to true, in any letter case. A plain 404 falls through and is rethrown below.
			if (e.getResponseCode() == 404) {
				// confirm that this is an LQE-specific 404
				HttpResponse exceptionResponse = e.getHttpResponse();
				if (exceptionResponse != null) {
					Header lqeConfigurationNotFoundHeader = exceptionResponse.getLastHeader("X-LQE-Configuration-Not-Found");
					if (lqeConfigurationNotFoundHeader != null) {
						String lqeConfigurationNotFoundHeaderValue = lqeConfigurationNotFoundHeader.getValue();
						if (lqeConfigurationNotFoundHeaderValue != null && lqeConfigurationNotFoundHeaderValue.equalsIgnoreCase("true")) {
							// this really isn't an error.  LQE simply hasn't heard of the config yet, thus can't return any links
							return new ArrayList<LinkTriple>(0);
						}
					}
				}
			}

			// any other case
			if (e.getCause() instanceof TeamRepositoryException)
				throw (TeamRepositoryException) e.getCause();
			else 
				throw new TeamRepositoryException(e);
			
		} catch (TeamRepositoryException e) {
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	// Builds a SPARQL SELECT whose VALUES blocks fix the link types and the targets. A link
	// matches directly, or through a predicate declared owl:sameAs one of the types, bound as
	// ?indLinkType. The FILTER keeps a link with no reification, or with one tied to rdf:nil or to
	// gcURL. Each URL is trimmed and passed through toIri before it goes inside angle brackets.
	private String createQueryString(String[] targetURLs, String gcURL,
			String[] linkTypes) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("prefix dcterms: <http://purl.org/dc/terms/>\n");
		sb.append("prefix oslc_config: <http://open-services.net/ns/config#>\n");
		sb.append("prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sb.append("prefix owl: <http://www.w3.org/2002/07/owl#>\n");
		sb.append("SELECT ?sURL ?linkType ?tURL ?indLinkType \nWHERE {\n");
		sb.append("\t{\n");
		sb.append("\t\tVALUES ?linkType {\n");
		for (String lt : linkTypes)
			sb.append("\t\t\t<").append(toIri(lt.trim())).append(">\n");
		sb.append("\t\t}\n");
		sb.append("\t\tVALUES ?tURL {\n");
		for (String t : targetURLs)
			sb.append("\t\t\t<").append(toIri(t.trim())).append(">\n");
		sb.append("\t\t}\n");
		sb.append("\t\t{\n");
		sb.append("\t\t\t?sURL ?linkType ?tURL.\n");
		sb.append("\t\t\tBIND( ?linkType as ?indLinkType ) .\n");
		sb.append("\t\t}\n");
		sb.append("\t\tUNION\n");
		sb.append("\t\t{\n");
		sb.append("\t\t\t?indLinkType owl:sameAs ?linkType .\n");
		sb.append("\t\t\t?sURL ?indLinkType ?tURL .\n");
		sb.append("\t\t}\n");
		sb.append("\t}\n");
		sb.append("\tOPTIONAL\n");
		sb.append("\t{\n");
		sb.append("\t\t?reification rdf:subject ?sURL .\n");
		sb.append("\t\t?reification rdf:predicate ?indLinkType .\n");
		sb.append("\t\t?reification rdf:object ?tURL .\n");
		sb.append("\t\t?reification ?property ?release .\n");
		sb.append("\t\t?release oslc_config:configuration ?config\n");
		sb.append("\t}\n");
		sb.append("\tFILTER (!BOUND(?reification) || ?config = <http://www.w3.org/1999/02/22-rdf-syntax-ns#nil> || ?config = <")
			.append(toIri(gcURL.trim()))
			.append(">)\n");
		sb.append("}\n");
		// The LIMIT comes from getmaxLinksResults, which re-reads config on every query because
		// that property needs no restart.
		sb.append("ORDER BY ?tURL ?linkType ?sURL LIMIT ").append(getmaxLinksResults()).append("\n");
		return sb.toString();
	}
	
	// percent-encodes the characters that may not appear inside a SPARQL IRI reference
	private static String toIri(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char ch : s.toCharArray()) {
			// Each character at or below space, and each listed delimiter, becomes '%' plus two
			// uppercase hex digits: 'a b' becomes 'a%20b' and 'x<y' becomes 'x%3Cy'. Other
			// characters, including '%', pass unchanged.
			if (ch <= 0x20 || "<>\"{}|^`\\".indexOf(ch) >= 0)
				sb.append('%').append(String.format("%02X", (int) ch));
			else
				sb.append(ch);
		}
		return sb.toString();
	}
	
	
	
	
	
	
	// Signals the provider for this server's own feed. Both the local feed and the provider must
	// resolve, or a TeamRepositoryException carrying a message is thrown.
	public String signalLinkIndexProvider() throws TeamRepositoryException {
		assertLocalTrsPresent();
		assertLdxPresent();
		return signalLinkIndexProvider2( getLocalTrsFeedUri() );
	}

	
	// POSTs the form-encoded action=update and feed URI to the provider's /index-manager URI. An
	// empty response body is reported as 'OK'. signalErrorInterceptor turns a 400 into a 200, so
	// its replacement text is returned instead of an error.
	public String signalLinkIndexProvider2( URI trsFeedURI ) throws TeamRepositoryException {

		assertLdxPresent();
		
    	URI signalURI = getLqeSignalUri(); 
    	log.debug("LinkIndexService.signalLinkIndexProvider called with localTrsFeedURI={0}",(Object)trsFeedURI);
		RestClient c = getRestClient();
		
		try {
			
			// POST the signal
			long startTime = System.currentTimeMillis();
			String r, body;
			
			// SignalDTO drops one trailing slash from the feed URI before it is serialized as the
			// action and trs form fields.
			body = UrlEncodingSerializer.DEFAULT.serialize( new SignalDTO( trsFeedURI ) );
			r = c.doPost(signalURI, new StringEntity(body,ContentType.APPLICATION_FORM_URLENCODED)).addInterceptor(signalErrorInterceptor).getResponseAsString();
			
			if (signalCounter != null)
				getCounterService().updateIntegralRangeCounter(signalCounter, System.currentTimeMillis() - startTime);

			if (log.isDebugEnabled())
				log.debug("response=\n{0}",r);
			
			// An empty body on success is mapped to 'OK', so callers always receive a non-empty
			// string from this path.
			if (r.isEmpty())
				r = "OK";
			
			return r;
		
		} catch (RestCallException e) {
			// A response error whose cause is a TeamRepositoryException rethrows that cause.
			// Otherwise the message names the signal URI, the status code and the reason; I/O
			// failures below pass -1 as the code.
			if (e.getCause() instanceof TeamRepositoryException)
				throw (TeamRepositoryException) e.getCause();
			else 
				throw new TeamRepositoryException( msgs.getClientString(NLS_badSignalResponse,signalURI,e.getResponseCode(),e.getResponseMessage()), e);
		} catch (SerializeException e) {
			throw new TeamRepositoryException(e);
		} catch (IOException e) {
			throw new TeamRepositoryException( msgs.getClientString(NLS_badSignalResponse,signalURI,-1,null), e);
		}
	}
	
	// Runs once the connection returns. For status 400 it logs and drains the original body, then
	// puts a fixed message and status 200 in its place, so the caller sees success. Other codes
	// are left as they are.
	private RestCallInterceptor signalErrorInterceptor = new RestCallInterceptor() {
		@Override
		public void onConnect( RestCall restCall, int statusCode, HttpRequest req, HttpResponse res) {
			if( statusCode == 400 ) {
				HttpEntity entity = res.getEntity();
				try {
					if(log.isDebugEnabled()) {
						log.debug("Signal to update non-existent datasource detected.  No operation to perform.  Response from LDX: {0}, '{1}'", 
								statusCode, EntityUtils.toString(entity) );
					}					
					res.setEntity(new StringEntity("Signal to update non-existent datasource detected.  Signal will be ignored."));
					res.setStatusCode(200);
				} catch (Exception e) {
					log.error(e);
				} finally {
					// The original entity is consumed whether or not the rewrite succeeded, which
					// releases the underlying connection.
					EntityUtils.consumeQuietly(entity);
				}				
			}
		}
	};



	public boolean isEnabled() throws TeamRepositoryException {
		return isEnabled;
	}


	// Resolving the URI may read config and run discovery, and a found URI stays cached; present
	// means it resolved to non-null.
	public boolean isLinkIndexProviderPresent() throws TeamRepositoryException {
		if( getLinkIndexProviderUri() == null)
			return false;
		else
			return true;
	}
	
	private void assertLdxPresent() throws TeamRepositoryException {
		if( ! isLinkIndexProviderPresent() ) {
			throw new TeamRepositoryException(msgs.getClientString(NLS_linkIndexProviderNotFound));
		}
	}
	
	
	// Computed once and cached, a false answer included, until activate clears it. A feed found
	// later therefore goes unnoticed here, although getLocalTrsFeedUri retries while its own field
	// is null.
	public boolean isLocalTrsFeedPresent() throws TeamRepositoryException {
		if (isLocalTrsPresent == null)
			isLocalTrsPresent = (getLocalTrsFeedUri() != null) ? true : false;
		return isLocalTrsPresent;
	}

	private void assertLocalTrsPresent() throws TeamRepositoryException {
		if( ! isLocalTrsFeedPresent() ) {
			throw new TeamRepositoryException(msgs.getClientString(NLS_localTrsFeedNotFound));
		}
	}
	
	// Children appear in key order because the status map is a TreeMap.
	public MultiStatus getStatus() {
		return new MultiStatus(
				PLUGIN_ID,
				IStatus.OK,
				status.values().toArray(new IStatus[0]),
				msgs.getClientString(NLS_linkIndexServiceStatus),
				null);
	}
	

	// Diagnostic snapshot. Each call runs discovery lookups for feeds, app link services and the
	// JTS link service, and may resolve and cache the provider and feed URIs.
	@Override
	public Map<String, Object> getSettings() throws TeamRepositoryException {
		return new ObjectMap()
			.append( "isJTS", isJTS)
			.append( "isSetupComplete", isSetupComplete())
			.append( "isMigrating", isMigrationInProgress())
			.append( "isGlobalRenameInProgress", isGlobalRenameInProgress())
			.append( "isEnabled", isEnabled())
			.append( "linkIndexProviderUri", getLinkIndexProviderUri() )
			.append( "localTrsFeedUri", getLocalTrsFeedUri() )
			.append( "lqeSignalUri", getLqeSignalUri() )
			.append( "lqeQueryUri", getLqeQueryUri() )
			.append( "lqeDsConfigUri", getLqeDsConfigUri() )
			.append( "cacheExpirationMillis", cacheExpirationMillis)
			.append( "cacheMaximumSize", cacheMaximumSize )
			.append( "linkIndexAsyncSignalInterval", linkIndexAsyncSignalInterval)
			.append( "maxLinksResults", getmaxLinksResults())
			.append( "isCountersEnabled", isCountersEnabled )			
			.append( "discoveredTrsFeeds", findTrsFeeds() )			
			.append( "discoveredAppLinkIndexServices", findAppLinkIndexServices() )			
			.append( "discoveredJtsLinkIndexService", findJtsLinkIndexService() );
	}


	
	// Only persists the property through the services manager; the cached localTrsFeedUri and
	// isLocalTrsPresent are reset in activate, not here.
	public void setLocalTrsFeedUri( URI uri ) throws TeamRepositoryException {
		OsgiServicesManager.INSTANCE.setConfigurationProperty( getClass().getName(), TSP_localTrsFeedUri, uri, true);
	}
	
	
	// Like setLocalTrsFeedUri, this persists the property; the cached linkIndexProviderUri and its
	// derived endpoints keep their values until activate clears them.
	public void setLinkIndexProviderUri( URI uri ) throws TeamRepositoryException {
		OsgiServicesManager.INSTANCE.setConfigurationProperty( getClass().getName(), TSP_linkIndexProviderUri, uri, true);
	}
	
	
	// Form body of the update signal: action is always 'update' and trs is the feed URI without a
	// trailing slash, so '.../feed/' is sent as '.../feed'.
	public static class SignalDTO {
		public String action = "update";
		public String trs;
		private SignalDTO( URI localTrsFeedURI) {
			trs = localTrsFeedURI.toString();
			if( trs.endsWith("/") )
				trs = trs.substring(0, trs.length() - 1);
		}
	}

	// On the JTS this registers feeds directly; elsewhere it asks the JTS to do it. Checked
	// exceptions are wrapped because Runnable cannot throw them, and under submit the failure
	// stays in the returned Future, which callers do not keep.
	private class RegisterTrsFeedAsyncTask implements Runnable {
		@Override
		public void run() {
			try {
				if( isJTS )
					registerAllConfigAwareTrsFeeds();
				else
					signalRegisterTrsFeeds();
			} catch (TeamRepositoryException e) {
				throw new RuntimeException(e);
			}			
		}
	}
	
	// Pushes the provider URI to the applications from the executor thread; failures are wrapped
	// the same way as in RegisterTrsFeedAsyncTask.
	private class UpdateAppLinkIndexProvidersAsyncTask implements Runnable {
		@Override
		public void run() {
			try {
				signalUpdateAppLinkIndexProviders();
			} catch (TeamRepositoryException e) {
				throw new RuntimeException(e);
			}			
		}
	}

	
	// Double-checked locking on this: the volatile field is read without the lock, and the client
	// is fully configured in a local before it is published. The Referer header is the public root
	// plus '/service/' plus this class name, or 'N/A' when no public root is known.
	private RestClient getRestClient() throws TeamRepositoryException {
		
		if( client == null ) {
			synchronized (this) {
				if( client == null ) {
					String refererUri = "N/A";
					String publicUri = getServerDescriptionService().getPublicUriRoot();
					if( publicUri != null ) {
						refererUri = new StringBuilder(publicUri).append("/service/").append(getClass().getName()).toString();
					}
					RestClient localClient =
						getAuthenticatingRestClientService()
							.createClient(true, JsonSerializer.class, JsonParser.class)
							.setProperty("BeanContext.ignoreUnknownBeanProperties", Boolean.TRUE)
							.setHeader("Referer", refererUri)
							.logTo(Level.FINE, log.toJavaLogger());
					client = localClient;
				}
			}
		}
		
		return client;
	}
	
	
	
	
	/**
	 * Adds the given link update events to the local link cache.
	 */
	@Override
	public void cacheLinkUpdateEvents(LinkUpdateEvent[] events) {

		for (LinkUpdateEvent event : events) {
			// Each event becomes a cache entry in arrival order; a later event for the same
			// source, target, link type and gcURL replaces the earlier one.
			linkCache.cacheItem(event.sourceURL, event.linkType, event.targetURL, event.gcURL, event.eventType);
		}
	}
	
	
	// Returns null for null or empty input. One trailing slash is dropped. A value not starting
	// with '/' is taken as an absolute URI; a path such as '/x/' becomes '/x' with the scheme,
	// host and port of the JTS URI, or null when that URI is unknown.
	private URI normalizeUri( String uri ) {
		
		if( ! StringUtils.isEmpty(uri) ) {
			if( uri.endsWith("/") )
				uri = uri.substring(0, uri.length() - 1);
			if( ! uri.startsWith("/")) 
				return URI.create(uri);

			String jtsUri = getServerDescriptionService().getJazzTeamServerURI();
			if( jtsUri != null ) {
				URI u = URI.create(jtsUri);
				try {
					return new URI(u.getScheme(),null,u.getHost(),u.getPort(),uri,null,null);
				} catch (URISyntaxException e) {
					throw new RuntimeException(e);
				}
			}
		}

		return null;
	}
	
	// The status map keeps only the latest entry per key; the overload below also attaches the
	// exception.
	private void addStatus( final String key, int severity, String msgKey, Object...args ) {
		status.put(key, new Status( severity, PLUGIN_ID, msgs.getClientString(msgKey, args)));
	}
	
	private void addStatus( final String key, int severity, Exception e, String msgKey, Object...args ) {
		status.put(key, new Status( severity, PLUGIN_ID, msgs.getClientString(msgKey, args), e));
	}
	
	
	// JTS only, and synchronized so two registrations never interleave on this instance. Returns 1
	// after setting the deferral flag when setup is incomplete or no provider is found, and 0 once
	// all steps ran. A failing configuration step records an ERROR status and throws; a failing
	// feed is only recorded.
	public synchronized int registerAllConfigAwareTrsFeeds() throws TeamRepositoryException {
		
		assertIsJts();
		
		Map <URI, Boolean> trsFeedMap = new HashMap<URI, Boolean>() ;
		
		if( ! isSetupComplete() ) {
			// defer the registration until the server is finalized
			log.infoMsg(NLS_registerTrsFeedsOnNonFinalizedServer);
			trsFeedRegistrationRequested = true;
			return 1;
		}
		
		if( ! isLinkIndexProviderPresent() ) {
			log.infoMsg(NLS_registerTrsFeedsMissingLDX);
			trsFeedRegistrationRequested = true;
			return 1;
		}
		
		// Cleared before the remote work starts, so a failure further down does not by itself
		// re-request registration.
		trsFeedRegistrationRequested = false;
		assertLdxPresent();
		
		URI ldxUri = getLinkIndexProviderUri();
		
		log.debug("Finding and registering TRS feeds to LDX.");

		List<URI> trsFeeds = findTrsFeeds();

		RestClient c = getRestClient();
		URI uri;
		
		// step 1. set the link filter in the default data partition configuration of the LDX
		
		uri = URI.create( ldxUri + "/api/data-partition-config/default");
		// Optimistic update: the ETag from a GET (setRetryable(10, 60000) on default codes) goes
		// back as If-Match on a POST of a CONSTRUCT transformer. That transformer keeps triples
		// whose object is a URI or that come with a configuration, plus eTag triples.
		try{
		   	//We have to get the Etag
            RestCall call = c.doGet(uri)
                             .setRetryable(10, 60000, RetryOn.DEFAULT)
                             .connect();
            String etag=null;
            try {
                // The GET response is closed in finally, even when reading the header throws.
                etag=call.getResponse().getFirstHeader("Etag").getValue();
            } finally{
                call.close();
            }
            log.debug("Setting link filter in LDX.  uri={0}, etag={1}", uri, etag);
		    ObjectMap body = new ObjectMap().append("constructTransformer", "CONSTRUCT { ?s ?p ?o . ?g <http://galbenia.net/ns/lqe#eTag> ?eTag} WHERE { ?s ?p ?o OPTIONAL { ?config a <http://open-services.net/ns/config#Configuration>} FILTER ( isUri(?o) || bound(?config) ) OPTIONAL { ?g <http://galbenia.net/ns/lqe#eTag> ?eTag }}");
			int rc = c
	        		.doPost( uri, body )
	                .setHeader("If-Match", etag)	
					.run();
			addStatus(STATUS_filterRegistration,IStatus.OK,NLS_filterRegistrationSucceeded, rc);
			log.debug("Response code = {0}", rc);
			
		}catch (Exception e) {
			addStatus(STATUS_filterRegistration,IStatus.ERROR,e,NLS_filterRegistrationFailed, uri, e.getLocalizedMessage());
			throw new TeamRepositoryException(e);
		}
		
		
		
		
		// step 2. update the user permissions of the default index resource group
		
		List<URI> registredLDXFeeds = new ArrayList<URI>();

		// Step 2 lists the resource groups and acts only on the group whose href is the default
		// index resource group; other groups are ignored.
		uri = URI.create( ldxUri + "/resourcegroups");
		try {
			
			ObjectMap m = c.doGet(uri).getResponse(ObjectMap.class);
			ObjectList items = m.getObjectList("items");
			for( ObjectMap r : items.elements(ObjectMap.class)) {
				
				if( r.getString("group-href").equals("x-lqe:default-index-resource-group") ) {
					String eTag = r.getString("permissions-etag");
					String href = r.getString("permissions-href");
					
					String permissionsUri = new StringBuilder(String.valueOf(ldxUri.getScheme()))
						.append("://")
						.append(ldxUri.getAuthority())
						.append(href)
						.toString();
					
					ObjectMap permissions = c.doGet(permissionsUri).getResponse(ObjectMap.class);
					ObjectList authorizedUsers = permissions.getObjectList("authorizedUsers");
					
					// A missing list is created and put into the permissions map, so the users
					// added below end up in the PUT body.
					if( authorizedUsers == null ) {
						authorizedUsers = new ObjectList();
						permissions.put("authorizedUsers", authorizedUsers);
					} 
					
					//step 3. get all the child URIs already registered in lqe
					ObjectList list = r.getObjectList("children");	
					
					// Each child group-href of the default group is collected as an already
					// registered feed URI for step 6.
					if( list != null ) {
						for( ObjectMap child : list.elements(ObjectMap.class)) {
								registredLDXFeeds.add(
									URI.create( child.get( "group-href" ).toString() 
												));		
						}
						
					}

					
					// step 4 . check if we need to add new users
					Set<String> existingIds = new HashSet<String>();
					for( ObjectMap user : authorizedUsers.elements(ObjectMap.class)) {
						existingIds.add(user.getString("id"));
					}
					
					boolean needsUpdate = false;
					// Only ids not already present are appended, so repeating registration adds
					// nothing; when all six exist, no PUT is sent.
					for( String userId : new String[] { "lqe_user", "rm_user", "jts_user", "ccm_user", "qm_user", "dm_user" } ) {
						
						if( ! existingIds.contains(userId) ) {
							authorizedUsers.add(
									new ObjectMap()
										.append("id", userId)
										.append("type", "JTS_USER")
										.append("name",userId)
							);
							
							needsUpdate = true;
						}
					}
					
					if( needsUpdate ) {
						// The PUT uses the group's permissions-etag as If-Match. The status
						// carries the response code, or 304 when nothing had to change.
						int rc  = c.doPut(permissionsUri,permissions).setHeader("If-Match", eTag).run();
						log.debug("Response code = {0}", rc);
						addStatus(STATUS_userPermissionRegistration,IStatus.OK,NLS_userPermisionRegistrationSucceeded, rc);
					} else {
						addStatus(STATUS_userPermissionRegistration,IStatus.OK,NLS_userPermisionRegistrationSucceeded, 304);
					}
					
				}
			}
			
			
			

		} catch (Exception e) {
			addStatus(STATUS_userPermissionRegistration,IStatus.ERROR,e,NLS_userPermissionRegistrationFailed, uri, e.getLocalizedMessage());
			throw new TeamRepositoryException(e);
		}
		
		
		//  step 5 - create a map here considering if you have to register or not
		
		for (URI trsFeed : trsFeeds) {
			// For feeds F and F2 where F2 is F plus '2', F maps to false and F2 to true, so only
			// the TRS 2 variant is registered.
			if (trsFeeds.contains(URI.create(trsFeed + TRS_trs2))) {			
				trsFeedMap.put(trsFeed, false); //set to false if a TRS 2 variant of the URI exists, no need to register
			} else {
				trsFeedMap.put(trsFeed, true); //register the trs
			}
		}
		
		//  step 6 - mark the trsfeeds as skipped if they or their trsfeeds2 are already registered in the LDX
		
		if (!registredLDXFeeds.isEmpty()){
			for (URI trsFeed : trsFeeds) {
				String trsFeedString = trsFeed.toString();
				// A feed is skipped when it, or its '2' variant, is already a child group.
				// Otherwise dropping its last character catches the reverse case: F2 is skipped
				// when F is registered.
				if (registredLDXFeeds.contains(trsFeed) || registredLDXFeeds.contains(URI.create(trsFeed + TRS_trs2))){
					trsFeedMap.put(trsFeed, false); //skip this URI
				} else {
					if (registredLDXFeeds.contains(URI.create(trsFeedString.substring(0, trsFeedString.length() - 1)))) {
						trsFeedMap.put(trsFeed, false);
					}
				}
				
			}
		}
		
		
		//	step 7 . if the map is marked as false, then need to clean this URI from trsFeeds List
		
		Set<Map.Entry<URI, Boolean>> entrySet = trsFeedMap.entrySet();

	     // Feeds marked false are removed from trsFeeds; looping over the map instead of the list
	     // avoids changing the list while iterating it.
	     for (Map.Entry<URI, Boolean> entry : entrySet) {
	            if (!entry.getValue()) {
	                trsFeeds.remove(entry.getKey());
	            }
	        }
		
		//step 8:  register the remaining feeds
		
		Pattern p = Pattern.compile("[^/]+//[^/]+/([^/]+).*");
		for (URI trsFeed : trsFeeds) {
			
			String label = "links_";

			// The first path segment after the host becomes the label suffix, so a feed whose path
			// starts with 'app' is labelled 'links_app'; a URI the pattern does not match gives
			// 'links_X'.
			Matcher m = p.matcher(trsFeed.toString());
			
			label += m.matches() ? m.group(1) : "X";
					
						
			// registerTrsFeed records its own status and does not throw on a rejected POST, so one
			// failing feed does not stop the rest.
			registerTrsFeed(trsFeed, label);
		}
		
		// set the access control flag in the sparql query config

		
		uri = URI.create( ldxUri + "/api/query-config");
		
		// Same ETag-then-POST pattern for the query configuration, posting
		// query.accessControlEnabled with the fetched ETag as If-Match; this GET has no retry
		// settings.
		try{
			
		   	//We have to get the Etag
            RestCall call = c.doGet(uri)
                             .connect();
            String etag=null;
            try {
                etag=call.getResponse().getFirstHeader("Etag").getValue();
            } finally{
                call.close();
            }
            log.debug("Disabling ACL in LDX.  uri={0}, etag={1}", uri, etag);
		    ObjectMap body = new ObjectMap().append("query.accessControlEnabled", true);
			int rc = c
	        		.doPost( uri, body )
	                .setHeader("If-Match", etag)	
					
					.run();
			addStatus(STATUS_disableQueryConfigAcl,IStatus.OK,NLS_disableQueryConfigAclSucceeded, rc);
			log.debug("Response code = {0}", rc);
			
		}catch (Exception e) {
			addStatus(STATUS_disableQueryConfigAcl,IStatus.ERROR,e,NLS_disableQueryConfigAclFailed, uri, e.getLocalizedMessage());
			throw new TeamRepositoryException(e);
		}
		

		
		
		//disable ACL in app config
		
		uri = URI.create( ldxUri + "/api/app-config");
		log.debug("uri %%******%% = {0} ", uri);
		
		// Same pattern for the app configuration, posting app.useAccessControl20 as false.
		try{
			
		   	//We have to get the Etag
            RestCall call = c.doGet(uri)
                             .connect();
            String etag=null;
            try {
                etag=call.getResponse().getFirstHeader("Etag").getValue();
            } finally{
                call.close();
            }
            log.debug("Disabling ACL in LDX.  uri={0}, etag={1}", uri, etag);
		    ObjectMap body = new ObjectMap().append("app.useAccessControl20", false);
			int rc = c
	        		.doPost( uri, body )
	                .setHeader("If-Match", etag)	
					
					.run();
			addStatus(STATUS_disableAppConfigAcl,IStatus.OK,NLS_disableAppConfigAclSucceeded, rc);
			log.debug("Response code = {0}", rc);
			
		}catch (Exception e) {
			addStatus(STATUS_disableAppConfigAcl,IStatus.ERROR,e,NLS_disableAppConfigAclFailed, uri, e.getLocalizedMessage());
			throw new TeamRepositoryException(e);
		}
		

		return 0;
	} 
	
	
	
	
	// Registers one feed by posting a DsRegisterBean to /api/ds-configs. Codes of 400 and up other
	// than 409 are retried under setRetryable(10, 5000); 409 means already registered. The status
	// key is 'trsRegistration_' plus the label, for example 'trsRegistration_links_app'.
	private void registerTrsFeed(URI trsFeed, String label)throws TeamRepositoryException {

		RestClient c = getRestClient();
		String statusKey = new StringBuilder(STATUS_trsRegistration).append("_").append(label).toString();
		URI uri;
		
		DsRegisterBean b = new DsRegisterBean(trsFeed, label);
		uri = getLqeDsConfigUri();
		try {
			log.debug( "Registering TRS feed {0} with label {1} to {2}.", trsFeed, label, uri);
			
			// retry on all error codes except 'conflict', which means the feed is already registered
			RetryOn retryOn = new RetryOn() {
				public boolean onCode(int rc) {
					if( rc >= 400 && rc != 409 )
						return true;
					else
						return false;
				}
			};
				
			int rc = c.doPost( uri, b )
				.setRetryable(10, 5000, retryOn)
				.run();
			log.debug( "Return code: {0}", rc );
			addStatus(statusKey,IStatus.OK,NLS_trsFeedRegistered,trsFeed);

			return;
			
		} catch (RestCallException e) {
			// After retries end, a 409 is recorded as OK and any other code as ERROR; neither is
			// thrown. Only RestCallException is caught here, so other failures propagate to the
			// caller.
			if( e.getResponseCode() == 409 ) {
				addStatus(statusKey,IStatus.OK,NLS_trsFeedAlreadyRegistered,trsFeed);
				return;
			} else {
				log.debug(e);
				addStatus(statusKey,IStatus.ERROR,e,NLS_trsRegistrationFailed,trsFeed,getLqeDsConfigUri(),e.getLocalizedMessage());
				return;
			}
		}

	}
	
	
	// Non-JTS side: POSTs an empty body to the JTS link service's /registerTrsFeeds with
	// setRetryable(10, 5000). A missing JTS service is only logged, and a failed call is recorded
	// and logged, not thrown.
	public void signalRegisterTrsFeeds() throws TeamRepositoryException {
		
		log.debug("Sending TRS feed registration request to JTS");
		RestClient c = getRestClient();
		URI jtsLis = findJtsLinkIndexService();

		if( jtsLis == null ) {
			log.errorMsg(NLS_couldNotFindJtsLinkIndexService);
			return;
		}
		
		URI uri = URI.create( jtsLis + "/registerTrsFeeds");
		
		try {
			c.doPost(uri, null).setRetryable(10, 5000, null).run();
			addStatus(STATUS_trsRegistrationSignal,IStatus.OK,NLS_registerTrsFeedsCallSuccessful,uri);
			log.debugMsg(NLS_registerTrsFeedsCallSuccessful,uri);
		} catch (RestCallException e) {
			addStatus(STATUS_trsRegistrationSignal,IStatus.ERROR,NLS_registerTrsFeedsCallFailed,uri,e.getLocalizedMessage());
			log.errorMsg(NLS_registerTrsFeedsCallFailed, e, uri, e.getLocalizedMessage());
		}
		
	}
	
	
	// Does nothing when disabled; otherwise queues RegisterTrsFeedAsyncTask behind any earlier
	// task on the single thread.
	public void registerTrsFeedsInBackground() {
		if( isEnabled )
			trsRegisterExecutor.submit( new RegisterTrsFeedAsyncTask() );
	}

	

	// A rejected PUT is recorded for that application and the loop moves on. All applications
	// share one status key, so the last one's result is what getStatus shows.
	public void signalUpdateAppLinkIndexProviders() throws TeamRepositoryException {

		log.debug("Sending link index provider information to all applications");
		
		for( URI appLisUri : findAppLinkIndexServices() ) {
			signalUpdateAppLinkIndexProvider(appLisUri);
		}

	}
	
	// PUTs the provider URI, serialized by the client's JSON serializer, to the application's
	// /linkIndexProviderUri; assertIsJts runs per application, so with no applications found
	// nothing is checked.
	private void signalUpdateAppLinkIndexProvider( URI appLisUri ) throws TeamRepositoryException {
		
		log.debug("Sending link index provider information to application {0}", appLisUri);
		
		assertIsJts();
		
		RestClient c = getRestClient();		
		URI ldxUri = getLinkIndexProviderUri();
		
		URI u = URI.create( appLisUri + "/linkIndexProviderUri");
		
		try {
			c.doPut(u, ldxUri).setRetryable(10, 5000, null).run();
			addStatus(STATUS_linkIndexProviderUpdateSignal,IStatus.OK,NLS_linkIndexProviderUpdateSignalSuccessful,u);
			log.debugMsg(NLS_linkIndexProviderUpdateSignalSuccessful,u);
		} catch (RestCallException e) {
			addStatus(STATUS_linkIndexProviderUpdateSignal,IStatus.ERROR,NLS_linkIndexProviderUpdateSignalFailed,u,e.getLocalizedMessage());
			log.errorMsg(NLS_linkIndexProviderUpdateSignalFailed, e, u, e.getLocalizedMessage());
		}
		
	}
	
	
	
	private boolean isSetupComplete() {
		return getServerSetupCompleteListenerService().isSetupComplete();
	}


	
	// Discovers tracked-resource-set services of either type. For each, the first domain property
	// equal to the config domain selects the service, and its trackedResourceSet property (first
	// namespace, then the other) gives the feed URI. The break means at most one feed per service.
	// Returns an empty list when discovery is not set up.
	private List<URI> findTrsFeeds() throws TeamRepositoryException {
	

		IDiscoveryHelper h = getDiscoveryHelper();
		
		List<URI> l = new ArrayList<URI>();
		
		if( h == null) 
			return l;

		try {
			
			
			for( IServiceResource r : h.getServices(
					new String[]{	"http://galbenia.net/ns/trs#TrackedResourceSetProvider", 
									"http://open-services.net/ns/core/trs#TrackedResourceSet" }, null)) {
				// only feeds of the configuration domain
				for( IServiceResourceProperty p : r.getProperties("http://open-services.net/ns/core#domain")) {
					if( p == null || ! "http://open-services.net/ns/config#".equals(p.getResourceURI()) )
						continue;
					
					p = r.getProperty("http://galbenia.net/ns/trs#trackedResourceSet");
					if( p == null)
						p = r.getProperty("http://open-services.net/ns/core/trs#trackedResourceSet");						
					
					if (p != null) {
						l.add(URI.create(p.getResourceURI()));
					}
					
					break;
				}
			}
			
			return l;
			
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	// Returns null when no discovery URL is known; otherwise it resets the helper's cache, so each
	// caller sees current registrations at the cost of a fresh lookup.
	private IDiscoveryHelper getDiscoveryHelper() {
		
		String jtsScr = getServerDescriptionService().getJazzTeamServerDiscoveryService();
		if( jtsScr == null ) {
			log.debug("DiscoveryHelper not found.  Application not set up.");
			return null;
		} else {
			IDiscoveryHelper h = Discovery.getHelper(jtsScr);
			log.debug("Discovery helper={0}, url={1}", h, jtsScr);
			h.resetCache();
			return h;
		}
		
	}
	
	

	
	// Config property first, then discovery. Among discovered feeds that start with the public
	// root plus '/', the last one found wins. A null result is not cached, so each call retries
	// discovery until a feed is found.
	public URI getLocalTrsFeedUri() throws TeamRepositoryException {
		if( localTrsFeedUri == null ) {
			// first, try the config property
			localTrsFeedUri = normalizeUri(getStringConfigProperty(TSP_localTrsFeedUri));
			if( localTrsFeedUri == null ) {
				// next, try discovery
				String publicURI = new StringBuilder(String.valueOf(getServerDescriptionService().getPublicUriRoot())).append("/").toString();
				for( URI uri : findTrsFeeds() ) {
					if( uri.toString().startsWith(publicURI) )
						localTrsFeedUri = uri;
				}
				
				if( localTrsFeedUri != null ) {
					log.debug("localTrsFeed found via discovery: {0}", localTrsFeedUri);
				} else {
					log.debug("localTrsFeed not found.");
				}
			} else {
				log.debug("localTrsFeed found via property: {0}", localTrsFeedUri);
			}
		}
		return localTrsFeedUri;
	}
	
	
	// Config property first, then the discovered application flagged as provider; only a non-null
	// result stays cached, so a missing provider is looked up again on every call.
	public URI getLinkIndexProviderUri() throws TeamRepositoryException {
		if( linkIndexProviderUri == null ) {
			linkIndexProviderUri = normalizeUri(getStringConfigProperty(TSP_linkIndexProviderUri));
			if( linkIndexProviderUri != null ) {
				log.debug("linkIndexProviderUri found via property: {0}", linkIndexProviderUri);
			} else {
				linkIndexProviderUri = findLinkIndexServiceProvider();
				if( linkIndexProviderUri == null ) {
					log.debug("linkIndexProviderUri not found.");
				} else {
					log.debug("linkIndexProviderUri found via discovery: {0}", linkIndexProviderUri);
				}
			}
		}
		return linkIndexProviderUri;
	}
	
	// The derived endpoints are built once from the provider URI and cached until activate clears
	// them; they are null while no provider is found.
	private URI getLqeSignalUri() throws TeamRepositoryException {
		if( ! isLinkIndexProviderPresent() )
			return null;
		if( lqeSignalUri == null ) {
			lqeSignalUri =  URI.create( getLinkIndexProviderUri() + "/index-manager");
		}
		return lqeSignalUri;
	}
	
	private URI getLqeQueryUri() throws TeamRepositoryException {
		if( ! isLinkIndexProviderPresent() )
			return null;
		if( lqeQueryUri == null ) {
			lqeQueryUri =  URI.create( getLinkIndexProviderUri() + "/sparql-variable-config");
		}
		return lqeQueryUri;
	}

	private URI getLqeDsConfigUri() throws TeamRepositoryException {
		if( ! isLinkIndexProviderPresent() )
			return null;
		if( lqeDsConfigUri == null ) {
			lqeDsConfigUri =  URI.create( getLinkIndexProviderUri() + "/api/ds-configs");
		}
		return lqeDsConfigUri;
	}
	
	// The LIMIT is the configured value with a floor of 1000: a setting of 500 gives 1000, a
	// setting of 5000 gives 5000.
	private int getmaxLinksResults() {
		
		int maxLinks = getIntegerConfigProperty(TSP_maxLinksResults);
		int maxLinksResults = (maxLinks > DEFAULT_MAX_LINKS_RESULTS) ? maxLinks : DEFAULT_MAX_LINKS_RESULTS;

		log.debug("maxLinksResults={0}",maxLinksResults);
		return  maxLinksResults;
	}
	
	// The JTS link service is the first link-provider service whose URI starts with the JTS URI;
	// findAppLinkIndexServices returns all the others.
	private URI findJtsLinkIndexService() throws TeamRepositoryException {

		IDiscoveryHelper h = getDiscoveryHelper();
		
		if( h == null) 
			return null;

		try {
			for( IServiceResource r : h.getServices("http://galbenia.net/xmlns/foundation/1.0/LinkProvider", null)) {
				String uri = r.getProperty("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/service").getResourceURI();
				String jtsUri = getServerDescriptionService().getJazzTeamServerURI();
				if( uri.startsWith(jtsUri) ) {
					return URI.create(uri);
				}
			}
			return null;
			
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private List<URI> findAppLinkIndexServices() throws TeamRepositoryException {
	
		IDiscoveryHelper h = getDiscoveryHelper();
		List<URI> l = new ArrayList<URI>();
		
		if( h == null) 
			return l;

		try {
			for( IServiceResource r : h.getServices("http://galbenia.net/xmlns/foundation/1.0/LinkProvider", null)) {
				String uri = r.getProperty("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/service").getResourceURI();
				String jtsUri = getServerDescriptionService().getJazzTeamServerURI();
				if( ! uri.startsWith(jtsUri) ) {
					l.add(URI.create(uri));
				}
			}
			return l;
			
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	// First application whose linkIndexProvider literal is exactly 'true'; its contextRoot literal
	// is turned into the URI as it stands, without normalizeUri.
	private URI findLinkIndexServiceProvider() throws TeamRepositoryException {
		
		IDiscoveryHelper h = getDiscoveryHelper();

		if( h == null)
			return null;

		try {
			for( IServiceResource r : h.getServices("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/Application", null)) {
				IServiceResourceProperty p = r.getProperty("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/linkIndexProvider");
				if( p != null && "true".equals(p.getLiteral())) {
					return URI.create(
							r.getProperty("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/contextRoot").getLiteral()
						);
				}
			}
			return null;
			
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	
	
	// Recently seen link events, held in two views: a doubly linked list in insertion order, whose
	// head is the oldest and first to expire, and nested maps from gcURL to targetURL to sourceURL
	// to items for lookup. Both views change together under the write lock; lookups take the read
	// lock.
	public class LinkCache {
		
		private final ReadWriteLock lock = new ReentrantReadWriteLock();
		private final Lock readLock = lock.readLock();
		private final Lock writeLock = lock.writeLock();
		/**
		 * Every change happens under the write lock; the count is compared with cacheMaximumSize
		 * after each insert.
		 */
		private AtomicInteger size = new AtomicInteger();
		private LinkTripleCachedItem first, last;
		private Map<String, Map<String, Map<String, Collection<LinkTripleCachedItem>>>> gcMap;
		
		public LinkCache() {
			gcMap = new HashMap<String, Map<String, Map<String, Collection<LinkTripleCachedItem>>>>();
		}
	
		/**
		 * Inserts, then trims: date expiry runs first, then at most one oldest item is evicted if
		 * the size exceeds the maximum. With a maximum of 2 holding A and B, caching C raises the
		 * size to 3, so A is expired.
		 */
		public void cacheItem(String sourceURL, String linkType, String targetURL, String gcURL, EventType eventType) {
	
			// A maximum of zero or less disables caching; getCachedLinks and
			// combineWithRemoteLinks also return early in that case.
			if (cacheMaximumSize <= 0)
				return;
			
			// The expiry time is fixed at construction, before the lock is taken.
			LinkTripleCachedItem cachedItem = new LinkTripleCachedItem(sourceURL, linkType, targetURL, gcURL, eventType);
			log.debug("LinkCache.cacheItem() -->\n{0}", cachedItem);
			writeLock.lock();
			try {
				cachedItem.inCache = true;
				size.incrementAndGet();
				addToMap(cachedItem);
				addToLinkedList(cachedItem);
				// we expire by date first so we don't have to expire items via cache size
				// if their date has already passed
				expireItemsByDate();
				if (size.intValue() > cacheMaximumSize)
					expireItem(first);
			} finally {
				writeLock.unlock();
			}
			log.debug("LinkCache.cacheItem() <--");
		}
		
		/**
		 * inCache makes expiry idempotent, so an item already dropped by a replacement, by date or
		 * by a query merge is neither removed nor counted down twice. The write lock is reentrant,
		 * so callers that already hold it may call this.
		 */
		private void expireItem(LinkTripleCachedItem cachedItem) {
			writeLock.lock();
			try {
				if (cachedItem.inCache) {
					log.debug("LinkCache.expireItem()\n{0}", cachedItem);
					cachedItem.inCache = false;
					size.decrementAndGet();
					removeFromMap(cachedItem);
					removeFromLinkedList(cachedItem);
				}
			} finally {
				writeLock.unlock();
			}
		}
		
		// expire items by their date since they're in a doubly linked list
		private void expireItemsByDate() {
			// List order matches expiry order because each item gets its creation time plus the
			// same cacheExpirationMillis, so the loop can stop at the first head that has not
			// expired.
			Date now = new Date(System.currentTimeMillis());
			log.debug("LinkCache.expireItemsByDate() -->");
			writeLock.lock();
			try {
				while (first != null && first.expiration.before(now))
					expireItem(first);
			} finally {
				writeLock.unlock();
			}
			log.debug("LinkCache.expireItemsByDate() <--");
		}
		
		/**
		 * Snapshot of all items, oldest first, taken under the read lock.
		 */
		private LinkTripleCachedItem[] debugGetAll() {
			List<LinkTripleCachedItem> list = new ArrayList<LinkTripleCachedItem>();
			readLock.lock();
			try {
				LinkTripleCachedItem next = first;
				while(next != null) {
					list.add(next);
					next = next.next;
				}
			} finally{
				readLock.unlock();
			}
			return list.toArray(new LinkTripleCachedItem[list.size()]);
		}
		
		/**
		 * Resets the list ends, the maps and the size in one step under the write lock; items are
		 * not visited one by one.
		 */
		private void debugFlushAll() {
			log.debug("LinkCache.debugFlushAll() -->");
			writeLock.lock();
			try {
				size.set(0);
				last = first = null;
				gcMap.clear();
			} finally {
				writeLock.unlock();
			}
			log.debug("LinkCache.debugFlushAll() <--");
		}

		private void addToLinkedList(LinkTripleCachedItem cachedItem) {
			if (last == null) {
				last = cachedItem;
				first = cachedItem;
			} else {
				last.next = cachedItem;
				cachedItem.previous = last;
				last = cachedItem;
			}
		}

		/**
		 * Unlinks in constant time from the item's own pointers; first and last move when the item
		 * sits at an end.
		 */
		private void removeFromLinkedList(LinkTripleCachedItem cachedItem) {
			LinkTripleCachedItem previous = cachedItem.previous;
			LinkTripleCachedItem next = cachedItem.next;
			if (previous == null)
				first = next;
			else {
				previous.next = next;
				cachedItem.previous = null;
			}
			if (next == null)
				last = previous;
			else {
				next.previous = previous;
				cachedItem.next = null;
			}
		}
		
		/**
		 * Creates the nested maps on demand. In one source list, the first item with the same link
		 * type is the event being replaced: the new item is appended and the old one expired, so a
		 * delete after a create for the same link leaves only the delete.
		 */
		private void addToMap(LinkTripleCachedItem cachedItem) {
			Map<String, Map<String, Collection<LinkTripleCachedItem>>> targetMap = gcMap.get(cachedItem.gcURL);
			if (targetMap == null) {
				targetMap = new HashMap<String, Map<String,Collection<LinkTripleCachedItem>>>();
				gcMap.put(cachedItem.gcURL, targetMap);
			}
			
			Map<String, Collection<LinkTripleCachedItem>> sourceMap = targetMap.get(cachedItem.targetURL);
			if (sourceMap == null) {
				sourceMap = new HashMap<String, Collection<LinkTripleCachedItem>>();
				targetMap.put(cachedItem.targetURL, sourceMap);
			}

			Collection<LinkTripleCachedItem> cachedItems = sourceMap.get(cachedItem.sourceURL);
			if (cachedItems == null) {
				cachedItems = new ArrayList<LinkTripleCachedItem>();
				sourceMap.put(cachedItem.sourceURL, cachedItems);
			}
			
			// an earlier cached event for the same link is replaced by the new one, so the
			// cache keeps only the latest event of each link
			
			LinkTripleCachedItem duplicateToExpire = null;
			if (!cachedItems.isEmpty()) {
				LinkTripleCachedItem potentialDuplicate = null;
				Iterator<LinkTripleCachedItem> iterator = cachedItems.iterator();
				do {
					if (!iterator.hasNext()) {
						potentialDuplicate = null;
						break;
					}
					potentialDuplicate = iterator.next();
				} while (!potentialDuplicate.linkType.equals(cachedItem.linkType));
				duplicateToExpire = potentialDuplicate;
			}
			
			// Adding before expiring the duplicate keeps the shared list non-empty, so
			// removeFromMap does not prune the maps that the new item lives in.
			cachedItems.add(cachedItem);
			if (duplicateToExpire != null)
				expireItem(duplicateToExpire);
		}

		/**
		 * Removes the item and prunes each map level left empty, so an absent key always means no
		 * cached events below it.
		 */
		private void removeFromMap(LinkTripleCachedItem cachedItem) {
			Map<String, Map<String, Collection<LinkTripleCachedItem>>> targetMap = gcMap.get(cachedItem.gcURL);
			Map<String, Collection<LinkTripleCachedItem>> sourceMap = targetMap.get(cachedItem.targetURL);
			Collection<LinkTripleCachedItem> cachedItems = sourceMap.get(cachedItem.sourceURL);
			cachedItems.remove(cachedItem);
			if (cachedItems.isEmpty()) {
				sourceMap.remove(cachedItem.sourceURL);
				if (sourceMap.isEmpty()) {
					targetMap.remove(cachedItem.targetURL);
					if (targetMap.isEmpty()) {
						gcMap.remove(cachedItem.gcURL);
					}
				}
			}
		}
	
		/**
		 * Under the read lock, collects the cached items for this gcURL whose target is one of
		 * targetURLs and whose link type is one of linkTypes. They go into a new result whose
		 * collections are its own; an empty result is returned when caching is off.
		 */
		public LinkTripleCacheResult getCachedLinks(String[] targetURLs, String gcURL, String[] linkTypes) {
	
			LinkTripleCacheResult cacheResult = new LinkTripleCacheResult();
			
			if (cacheMaximumSize <= 0)
				return cacheResult;
			
			Set<String> linkTypesSet = new HashSet<String>();
			for (String linkType : linkTypes)
				linkTypesSet.add(linkType);
			
			Date now = new Date(System.currentTimeMillis());
	
			readLock.lock();
			try {
				// A read lock cannot be upgraded to the write lock, so it is released, expired
				// entries are removed, and it is taken again.
				if (first != null && first.expiration.before(now)) {
					readLock.unlock();
					expireItemsByDate();
					readLock.lock();
				}
				Map<String, Map<String, Collection<LinkTripleCachedItem>>> targetMap = gcMap.get(gcURL);
				if (targetMap != null) {
					for (String targetURL : targetURLs) {
						Map<String, Collection<LinkTripleCachedItem>> sourceMap = targetMap.get(targetURL);
						if (sourceMap != null) {
							Iterator<Collection<LinkTripleCachedItem>> sourceIterator = sourceMap.values().iterator();
							while (sourceIterator.hasNext()) {
								Collection<LinkTripleCachedItem> cachedItems = sourceIterator.next();
								for (LinkTripleCachedItem cachedItem : cachedItems) {
									if (linkTypesSet.contains(cachedItem.linkType)) {
										cacheResult.add(cachedItem);
									}
								}
							}
						}
					}
					return cacheResult;
				}
			} finally {
				readLock.unlock();
			}
			return cacheResult;
		}
	}
	
	// Cache entry: a LinkTriple plus its configuration, its event kind and an absolute expiry of
	// creation time plus cacheExpirationMillis (five minutes with the default 300000). Being a
	// LinkTriple, it can go straight into query results.
	public class LinkTripleCachedItem extends LinkTriple {
		
		public String gcURL;
		public EventType eventType;
		public Date expiration;
		
		private LinkTripleCachedItem(String sourceURL, String linkType, String targetURL, String gcURL, EventType eventType) {
			super(sourceURL, linkType, targetURL);
			this.gcURL = gcURL;
			this.eventType = eventType;
			this.expiration = new Date(System.currentTimeMillis() + cacheExpirationMillis);
		}
		
		/**
		 * The list links and the membership flag are owned by LinkCache and change only under its
		 * write lock.
		 */
		private LinkTripleCachedItem previous = null, next = null;
		private boolean inCache = true;

		@Override
		public String toString() {
			return JsonSerializer.DEFAULT_LAX_READABLE.toString(this);
		}
	}
	
	// Per-query view of the matching cached items, keyed by target, then source;
	// combineWithRemoteLinks changes it and it is then discarded.
	private class LinkTripleCacheResult {
		
		private Map<String,Map<String,Collection<LinkTripleCachedItem>>> targetMap = new HashMap<String, Map<String,Collection<LinkTripleCachedItem>>>();
		
		private LinkTripleCacheResult() {
		}
		
		private void add(LinkTripleCachedItem cachedItem) {
			Map<String,Collection<LinkTripleCachedItem>> sourceMap = targetMap.get(cachedItem.targetURL);
			if (sourceMap == null) {
				sourceMap = new HashMap<String, Collection<LinkTripleCachedItem>>();
				targetMap.put(cachedItem.targetURL, sourceMap);
			}
			Collection<LinkTripleCachedItem> sourceCollection = sourceMap.get(cachedItem.sourceURL);
			if (sourceCollection == null) {
				sourceCollection = new ArrayList<LinkTripleCachedItem>();
				sourceMap.put(cachedItem.sourceURL, sourceCollection);
			}
			sourceCollection.add(cachedItem);
		}
		
		// merges the cached link events into the remote links: cached creations are added to the result,
		// remote links with a cached deletion are removed from it, and cached events that the remote
		// already reflects are expired from the cache.
		
		private List<LinkTriple> combineWithRemoteLinks(List<LinkTriple> remoteLinks ) {
			
			if (cacheMaximumSize <= 0)
				return remoteLinks;

			if (targetMap.isEmpty()) {
				log.debug("LinkTripleCacheResult.combineWithRemoteLinks() -->");
				log.debug("empty cacheResult");
				log.debug("LinkTripleCacheResult.combineWithRemoteLinks() <--");
				return remoteLinks;
			}
			log.debug("LinkTripleCacheResult.combineWithRemoteLinks() -->");
			Iterator<LinkTriple> remoteLinkIterator = remoteLinks.iterator();
			List<LinkTriple> prunedRemoteLinks = new ArrayList<LinkTriple>();
			// cached delete events that removed a remote link from the result
			Set<LinkTripleCachedItem> currentDeletedCacheLinks = new HashSet<LinkTripleCachedItem>();
			// for each remote link, a matching cached create is already reflected by the remote and is expired,
			// while a matching cached delete removes the link from the result.
			while (remoteLinkIterator.hasNext()) {
				// For each remote link, the result's items with the same target, source and link
				// type decide whether the link stays.
				LinkTriple remoteLink = remoteLinkIterator.next();
				Map<String, Collection<LinkTripleCachedItem>> sourceMap = targetMap.get(remoteLink.targetURL);
				if (sourceMap != null) {
					Collection<LinkTripleCachedItem> sourceCollection = sourceMap.get(remoteLink.sourceURL);
					if (sourceCollection != null) {
						Iterator<LinkTripleCachedItem> cachedItems = sourceCollection.iterator();
						while (cachedItems.hasNext()) {
							LinkTripleCachedItem cachedItem = cachedItems.next();
							if (cachedItem.linkType.equals(remoteLink.linkType)) {
								// trim the cache.  Don't add it to deleted cache links
								if (cachedItem.eventType == EventType.LINK_CREATED) {
									// The creation is now visible remotely, so the item leaves
									// this result (and is not appended again in the second pass)
									// and is expired from the cache.
									cachedItems.remove();
									linkCache.expireItem(cachedItem);;
								} else {
									//  remove the remote link since we had a delete event in the cache overriding it
									remoteLinkIterator.remove();
									// prunedRemoteLinks only feeds the debug log below.
									prunedRemoteLinks.add(remoteLink);
									//  add the cached item to 'current deleted cache links'
									currentDeletedCacheLinks.add(cachedItem);
								}
							}
						}
					}
				}
			}

			// run straight down the remaining cached items, explicitly checking to see that we didn't process them in the pruner above
			Iterator<Map<String, Collection<LinkTripleCachedItem>>> cachedTargetMapIterator = targetMap.values().iterator();
			// Second pass: creations still in the result were not found remotely and are appended,
			// and deletions not used above are expired because the remote no longer shows those
			// links. Remote [A to T] with cached create B to T and delete A to T gives [B to T]; a
			// cached delete C to T with no remote match is expired.
			while (cachedTargetMapIterator.hasNext()) {
				Map<String, Collection<LinkTripleCachedItem>> sourceMap = cachedTargetMapIterator.next();
				Iterator<Collection<LinkTripleCachedItem>> sourceCollectionIterator = sourceMap.values().iterator();
				while (sourceCollectionIterator.hasNext()) {
					Collection<LinkTripleCachedItem> sourceCollection = sourceCollectionIterator.next();
					Iterator<LinkTripleCachedItem> cachedItemIterator = sourceCollection.iterator();
					while (cachedItemIterator.hasNext()) {
						LinkTripleCachedItem cachedItem = cachedItemIterator.next();
						if (cachedItem.eventType == EventType.LINK_CREATED) {
							// add it if the remote link pruner didn't process it.
							remoteLinks.add(cachedItem);
						} else {
							// expire the link if the pruner didn't handle it 
							if (!currentDeletedCacheLinks.contains(cachedItem)) {
								cachedItemIterator.remove();
								linkCache.expireItem(cachedItem);
							}
						}
					}
					// Empty levels are dropped from the result's maps only; expireItem prunes the
					// cache's own maps.
					if (sourceCollection.isEmpty()) {
						sourceCollectionIterator.remove();
					}
				}
				if (sourceMap.isEmpty()) {
					cachedTargetMapIterator.remove();
				}
			}
			// Both branches return the same list; the debug branch only logs first.
			if (log.isDebugEnabled()) {
				log.debug("remote links pruned from result by cache:");
				for (LinkTriple remoteLink : prunedRemoteLinks)
					log.debug(LinkIndexService.toString(remoteLink));
				log.debug("cached links added to result:");
				for (LinkTriple remoteLink : remoteLinks) {
					if (remoteLink instanceof LinkTripleCachedItem)
						log.debug(LinkIndexService.toString(remoteLink));
				}
				log.debug("LinkTripleCacheResult.combineWithRemoteLinks() <--");
			} else {
				return remoteLinks;
			}
			return remoteLinks;
		}
	}
	
	// The cached-item array can be used as LinkTriple[] because Java arrays are covariant.
	public LinkQueryResults debugGetCache() {
		LinkQueryResults results = new LinkQueryResults();
		results.links = (LinkTriple[])linkCache.debugGetAll();
		return results;
	}
	
	public void debugFlushCache() {
		linkCache.debugFlushAll();
	}

	
	// Bean shape of the SPARQL JSON results: results.bindings, where each binding holds sURL,
	// linkType and tURL entries, each with a type and a value.
	public static class QueryResults {
		public Results results;
	}
	
	public static class Results {
		public List<Binding> bindings;
	}
	
	public static class Binding {
		public Entry sURL, linkType, tURL;
	}
	
	public static class Entry {
		public String type, value;
	}


	// JSON body posted to /api/ds-configs for each feed; url and label vary per feed, and the
	// other fields are fixed values.
	public static class DsRegisterBean {
		
		public boolean continueWithIncrementalUpdate = true;
		public String maxIncrementalIndexingThreads = "2";
		public String label;
		public String maxBaseIndexingThreads = "2";
		public ObjectMap authProperties = new ObjectMap()
						.append("authType", "jts-preconfigured");
		public String refreshRate = "60";
		public URI url;
		
		DsRegisterBean(URI url, String label) {
			this.url = url;
			this.label = label;
		}
	}
	
	public static class ResourceGroupsResponse {
		public String identifier;
		public List<ResourceGroup> items;
	}
	

	public static class ResourceGroup {
		public String groupHref;
	}
	
	
	
	// Guards JTS-only operations; the message is a plain string, not a localized key.
	private void assertIsJts() throws TeamRepositoryException{
		if( !isJTS)
			throw new TeamRepositoryException("This method can only be called from JTS.");
	}
	
	// Read from the repository service properties; false when unset.
	private boolean isMigrationInProgress() {
		return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.migratingRepository", false);
	}
	
	// Only a JTS asks the rename-progress service; a failing lookup is logged and treated as no
	// rename in progress.
	private boolean isGlobalRenameInProgress() {
		try {
			if( isJTS ) {
				IGlobalServerRenameProgressService s = getService(IGlobalServerRenameProgressService.class);
				if( s.isApplicationRenameInProgress() ) {
					return true;
				}
			} 
			return false;
		} catch (TeamRepositoryException e) {
			log.error(e);
			return false;
		}
	}
	
	
	private boolean isRunningLocalRepotoolsCommand() {
		return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.executingLocalRepotoolsCommand", false);
	}
	
	// Lax readable JSON, used for debug output and for the cached item's toString.
	private static String toString(Object o) {
		return JsonSerializer.DEFAULT_LAX_READABLE.toString(o);
	}



	private IServerDescriptionService getServerDescriptionService() {
		return getService(IServerDescriptionService.class);
	}
	
	private IAuthenticatingRestClientService getAuthenticatingRestClientService() {
		return getService(IAuthenticatingRestClientService.class);
	}
	
	private IConfigurationManagementActivationService getConfigurationManagementActivationService() {
		return getService(IConfigurationManagementActivationService.class);
	}
	
	private ICounterService getCounterService() {
		return getService(ICounterService.class);
	}	
	
	private IServerSetupCompleteListenerService getServerSetupCompleteListenerService() {
		return getService(IServerSetupCompleteListenerService.class);
	}	
	

}
