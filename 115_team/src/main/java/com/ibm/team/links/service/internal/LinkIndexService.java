/*
 * Connects this server to a link index provider over REST. It answers link queries by posting a
 * SPARQL query to the provider and merging the rows with a local cache of recent link create and
 * delete events. It also signals the provider to re-read this server's TRS feed and, on the JTS,
 * registers TRS feeds, a link filter and user permissions with the provider. activate() reads
 * configuration, creates two single-thread executors and a fresh cache, clears the memoized URIs
 * and queues the registration tasks; deactivate() shuts the executors down and closes the shared
 * REST client. Provider and feed URIs are resolved lazily from configuration or discovery and kept
 * in volatile fields until the next activation, while the outcome of each registration step is
 * stored in a status map keyed by step.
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
import com.ibm.team.repository.service.internal.IFriendConfigChangeListenerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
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

/**
 * Started lazily. Each of the six config properties needs a service restart to take effect, so
 * values read in activate() stay fixed for the life of an activation. The filtered dependency
 * binds only while no server rename is in progress. A cacheMaximumSize of zero or less disables
 * the link cache, and a linkIndexAsyncSignalInterval of -1 disables asynchronous signalling.
 */
@Service(
        startPolicy = IServiceProviderElementDescriptor.StartPolicy.LAZY,
        requiredServices = {
                IServerDescriptionService.class,
                IAuthenticatingRestClientService.class, IInternalTransactionService.class,
                IConfigurationManagementActivationService.class,
                ICounterService.class,
                IServerSetupCompleteListenerService.class,
                IGlobalServerRenameProgressService.class,
                IFriendConfigChangeListenerService.class
        },
        requiredFilteredServices = @FilteredService(
                service = IServerRenameProgressService.class,
                filter = "(inProgress=false)"
        ),
        configProperties = {
                @ConfigProperty(
                        name = LinkIndexService.TSP_linkIndexProviderUri,
                        displayableName = "%LinkIndexService.property.linkIndexProviderUri.displayableName",
                        description = "%LinkIndexService.property.linkIndexProviderUri.description",
                        required = true,
                        type = "STRING",
                        defaultValue = "",
                        updatePolicy = UpdatePolicy.SERVICE_RESTART_REQUIRED,
                        accessPolicy = AccessPolicy.OPEN
                ),
                @ConfigProperty(
                        name = LinkIndexService.TSP_localTrsFeedUri,
                        displayableName = "%LinkIndexService.property.localTrsFeedUri.displayableName",
                        description = "%LinkIndexService.property.localTrsFeedUri.description",
                        required = false,
                        type = "STRING",
                        defaultValue = "",
                        updatePolicy = UpdatePolicy.SERVICE_RESTART_REQUIRED,
                        accessPolicy = AccessPolicy.OPEN
                ),
                @ConfigProperty(
                        name = LinkIndexService.TSP_linkIndexAsyncSignalInterval,
                        displayableName = "%LinkIndexService.property.linkIndexAsyncSignalInterval.displayableName",
                        description = "%LinkIndexService.property.linkIndexAsyncSignalInterval.description",
                        required = true,
                        type = "INTEGER",
                        defaultValue = "1",
                        updatePolicy = UpdatePolicy.SERVICE_RESTART_REQUIRED,
                        accessPolicy = AccessPolicy.OPEN
                ),
                @ConfigProperty(
                        name = LinkIndexService.TSP_cacheExpirationMillis,
                        displayableName = "%LinkIndexService.property.cacheExpirationMillis.displayableName",
                        description = "%LinkIndexService.property.cacheExpirationMillis.description",
                        required = false,
                        type = "INTEGER",
                        defaultValue = "300000",
                        updatePolicy = UpdatePolicy.SERVICE_RESTART_REQUIRED,
                        accessPolicy = AccessPolicy.OPEN
                ),
                @ConfigProperty(
                        name = LinkIndexService.TSP_cacheMaximumSize,
                        displayableName = "%LinkIndexService.property.cacheMaximumSize.displayableName",
                        description = "%LinkIndexService.property.cacheMaximumSize.description",
                        required = false,
                        type = "INTEGER",
                        defaultValue = "10000",
                        updatePolicy = UpdatePolicy.SERVICE_RESTART_REQUIRED,
                        accessPolicy = AccessPolicy.OPEN
                ),
                @ConfigProperty(
                        name = LinkIndexService.TSP_enableCounters,
                        displayableName = "%LinkIndexService.property.enableCounters.displayableName",
                        description = "%LinkIndexService.property.enableCounters.description",
                        required = true,
                        type = "BOOLEAN",
                        defaultValue = "true",
                        updatePolicy = UpdatePolicy.SERVICE_RESTART_REQUIRED,
                        accessPolicy = AccessPolicy.OPEN
                )
        }
)
public class LinkIndexService extends AbstractService implements ILinkIndexService {
	private static JazzLog log = JazzLog.getLog(LinkIndexService.class);
	private static Messages msgs = Messages.getMessages(LinkIndexService.class);

	// Config property names, read through the getXxxConfigProperty calls. They are also used as
	// keys in getSettings(), and TSP_linkIndexProviderUri is the last path segment of the PUT sent
	// to each application in signalUpdateAppLinkIndexProvider.
	protected static final String TSP_linkIndexProviderUri 		= "linkIndexProviderUri";
	protected static final String TSP_localTrsFeedUri 			= "localTrsFeedUri";
	protected static final String TSP_linkIndexAsyncSignalInterval	= "linkIndexAsyncSignalInterval";
	protected static final String TSP_cacheExpirationMillis		= "cacheExpirationMillis";
	protected static final String TSP_cacheMaximumSize			= "cacheMaximumSize";
	protected static final String TSP_enableCounters				= "enableCounters";

	// Message keys resolved through msgs.getClientString; the arguments passed alongside fill the
	// message placeholders.
	private static final String NLS_badInput_noGcURL						= "LinkIndexService.badInput.noGcURL";
	private static final String NLS_badInput_noLinkTypes					= "LinkIndexService.badInput.noLinkTypes";
	private static final String NLS_badInput_noTargetURLs					= "LinkIndexService.badInput.noTargetURLs";
	private static final String NLS_badInput_tooManyTargetURLs				= "LinkIndexService.tooManyTargetURLs";
	private static final String NLS_badSignalResponse						= "LinkIndexService.badSignalResponse";
	private static final String NLS_couldNotFindJtsLinkIndexService			= "LinkIndexService.couldNotFindJtsLinkIndexService";
	private static final String NLS_filterRegistrationSucceeded				= "LinkIndexService.filterRegistrationSucceeded";
	private static final String NLS_filterRegistrationFailed				= "LinkIndexService.filterRegistrationFailed";
	private static final String NLS_linkIndexDisabledActivationKeyNotFound	= "LinkIndexService.linkIndexDisabledActivationKeyNotFound";
	private static final String NLS_linkIndexEnabledActivationKeyFound		= "LinkIndexService.linkIndexEnabledActivationKeyFound";
	private static final String NLS_linkIndexProviderNotFound				= "LinkIndexService.linkIndexProviderNotFound";
	private static final String NLS_linkIndexProviderUpdateSignalSuccessful	= "LinkIndexService.linkIndexProviderUpdateSignalSuccessful";
	private static final String NLS_linkIndexProviderUpdateSignalFailed		= "LinkIndexService.linkIndexProviderUpdateSignalFailed";
	private static final String NLS_linkIndexServiceStatus					= "LinkIndexService.linkIndexServiceStatus";
	private static final String NLS_localTrsFeedNotFound					= "LinkIndexService.localTrsFeedNotFound";
	private static final String NLS_registerTrsFeedsCallSuccessful			= "LinkIndexService.registerTrsFeedsCallSuccessful";
	private static final String NLS_registerTrsFeedsCallFailed				= "LinkIndexService.registerTrsFeedsCallFailed";
	private static final String NLS_trsFeedAlreadyRegistered				= "LinkIndexService.trsFeedAlreadyRegistered";
	private static final String NLS_trsFeedRegistered						= "LinkIndexService.trsFeedRegistered";
	private static final String NLS_trsRegistrationFailed					= "LinkIndexService.trsRegistrationFailed";
	private static final String NLS_userPermisionRegistrationSucceeded		= "LinkIndexService.userPermisionRegistrationSucceeded";
	private static final String NLS_userPermissionRegistrationFailed		= "LinkIndexService.userPermissionRegistrationFailed";

	// Built lazily by getRestClient() with double-checked locking, which needs volatile so other
	// threads see the fully built client. It is closed and nulled in deactivate(), so the next
	// activation builds a new one.
	private volatile RestClient client;
	// Signal task currently queued or running, guarded by this object's monitor in
	// signalAsyncStart and signalAsyncEnd; null means a new task must be submitted.
	private SignalLinkIndexProviderAsyncTask asyncTask;
	// Single thread, so at most one SignalLinkIndexProviderAsyncTask runs at a time.
	private ExecutorService signalExecutor;
	// Single thread, so the feed-registration and provider-update tasks submitted in activate()
	// run one after another in submission order.
	private ExecutorService trsRegisterExecutor;

	// Memoized endpoints; null means not yet resolved. activate() resets them all so configuration
	// or discovery is consulted again.
	private volatile URI linkIndexProviderUri;
	private volatile URI localTrsFeedUri;
	private volatile URI lqeSignalUri;
	private volatile URI lqeQueryUri;
	private volatile URI lqeDsConfigUri;

	private volatile int cacheExpirationMillis;
	private volatile int cacheMaximumSize;
	// Copied from the configuration management activation service in activate(); when false,
	// queries return empty results and async signals are skipped.
	private volatile boolean isEnabled;
	private volatile boolean isJTS;
	// Three states: null means not yet checked. Once checked, the result is kept, including false,
	// until activate() resets it.
	private volatile Boolean isLocalTrsPresent;

	// Milliseconds the async signal task waits between signals; -1 turns asynchronous signalling
	// off in signalAsyncStart.
	private volatile int linkIndexAsyncSignalInterval;

	// Both stay null when counters are disabled; every update site checks for null before
	// recording an elapsed time.
	private IIntegralRangeCounter queryCounter, signalCounter;
	private boolean isCountersEnabled;

	// Description of status of various activation aspects
	private volatile Map<String, IStatus> status = new TreeMap<String, IStatus>();

	// Set when TRS feed registration was requested before setup was complete
	// or before a link index provider was found.  The registration is then
	// performed on a later activation of this service.
	private static volatile boolean trsFeedRegistrationRequested = false;

	// Status request keys
	private static final String STATUS_trsRegistration = "trsRegistration";
	// Keys into the status map. A later addStatus with the same key replaces the earlier entry, so
	// each step reports only its latest outcome. The TRS registration key is suffixed with the
	// feed label, which gives one entry per feed.
	private static final String STATUS_trsRegistrationSignal = "trsRegistrationSignal";
	private static final String STATUS_userPermissionRegistration = "userPermissionRegistration";
	private static final String STATUS_enabled = "enabled";
	private static final String STATUS_linkIndexProviderUpdateSignal = "linkIndexProviderUpdate";
	private static final String STATUS_filterRegistration = "filterRegistration";

	// ========================================================================================================
	// Counters
	// ========================================================================================================
	protected static final String COUNTER_group							= "Link index service statistics";
	// Query and signal counters share one group and record elapsed milliseconds per call.
	protected static final String COUNTER_name_query		 				= "Link index query time";
	protected static final String COUNTER_facet_query						= "Elapsed time (ms)";
	protected static final String COUNTER_name_signal		 				= "Link index signal count";
	protected static final String COUNTER_facet_signal						= "Elapsed time (ms)";

	// Plugin id given to every Status and MultiStatus built here.
	private static final String PLUGIN_ID = "com.ibm.team.repository.service";

	@Override
	protected void activate() {
		// The superclass activation runs first so that service lookups and config properties are
		// available to the steps below.
		super.activate();

		// These flags are computed up front because they decide which background tasks are queued
		// below.
		isJTS = this.getServerDescriptionService().isThisJazzTeamServer();
		boolean isSetupComplete = isSetupComplete();
		boolean isMigrating = isMigrationInProgress();
		boolean isGlobalRenameInProgress = isGlobalRenameInProgress();
		// Drops every status entry from the previous activation; entries are added again as each
		// step runs.
		status.clear();

		log.debug("LinkIndexService.activate() called.  isJTS={0}, isSetupComplete={1}, isGlobalRenameInProgress={2}",
				isJTS, isSetupComplete, isGlobalRenameInProgress
		);

		// New executors are created on each activation because deactivate() shuts the previous
		// ones down.
		signalExecutor = Executors.newSingleThreadExecutor();
		trsRegisterExecutor = Executors.newSingleThreadExecutor();

		// Without activation, queries return empty results and feed registration is never
		// requested.
		isEnabled = getConfigurationManagementActivationService().isActivated();
		log.debug("Activation key found: {0}", isEnabled);
		if (isEnabled) {
			addStatus(STATUS_enabled, IStatus.OK, NLS_linkIndexEnabledActivationKeyFound);
		} else {
			addStatus(STATUS_enabled, IStatus.WARNING, NLS_linkIndexDisabledActivationKeyNotFound);
		}

		// Every enabled server, the JTS included, asks the JTS over REST to register feeds. This
		// is skipped during migration or a global rename.
		if (isEnabled && !isMigrating && !isGlobalRenameInProgress) {
			trsRegisterExecutor.submit(new RegisterTrsFeedAsyncTask());
		}

		// Only a fully set up JTS pushes the provider URI to the other applications, on the same
		// executor after the feed request.
		if (isJTS && isSetupComplete && !isMigrating && !isGlobalRenameInProgress) {
			trsRegisterExecutor.submit(new UpdateAppLinkIndexProvidersAsyncTask());
		}

		// Read once per activation; changing it requires a restart.
		linkIndexAsyncSignalInterval = getIntegerConfigProperty(TSP_linkIndexAsyncSignalInterval);
		log.debug("linkIndexAsyncSignalInterval={0}", linkIndexAsyncSignalInterval);

		// Counters are created only when enabled; deactivate() deletes whichever were created.
		isCountersEnabled = getBooleanConfigProperty(TSP_enableCounters);
		if (isCountersEnabled) {
			ICounterService counterService = getCounterService();
			queryCounter = counterService.createIntegralRangeCounter(COUNTER_group, COUNTER_name_query, COUNTER_facet_query);
			signalCounter = counterService.createIntegralRangeCounter(COUNTER_group, COUNTER_name_signal, COUNTER_facet_signal);
		}

		// Used when cache items are stamped with an expiration, and as the cache size bound.
		cacheExpirationMillis = getIntegerConfigProperty(TSP_cacheExpirationMillis);
		cacheMaximumSize = getIntegerConfigProperty(TSP_cacheMaximumSize);
		log.debug("cacheExpirationMillis={0}, cacheMaximumSize={1}", cacheExpirationMillis, cacheMaximumSize);

		// A new, empty cache per activation, so cached link events do not survive a restart.
		linkCache = new LinkCache();

		// Null cached values
		linkIndexProviderUri = null;
		localTrsFeedUri = null;
		lqeSignalUri = null;
		lqeQueryUri = null;
		lqeDsConfigUri = null;
		isLocalTrsPresent = null;

		// If TRS feed registration was requested while the server was not yet set up,
		// perform the registration now that setup is complete.
		if (trsFeedRegistrationRequested && isSetupComplete && !isMigrating && !isGlobalRenameInProgress) {
			try {
				log.debug("Detected request to register TRS feeds while server was not finalized.  Will register feeds now.");
				// Runs on the activating thread. If the provider is still missing, the call sets
				// the request flag again for a later activation. Failures are only logged, so
				// activation still completes.
				registerAllConfigAwareTrsFeeds();
			} catch (TeamRepositoryException e) {
				log.error(e);
			}
		}
	}

	@Override
	protected void deactivate() {
		super.deactivate();

		// shutdown() lets tasks that are already queued finish but accepts no new ones.
		signalExecutor.shutdown();
		trsRegisterExecutor.shutdown();

		// Counters are deleted so the next activation can create them again.
		if (queryCounter != null) getCounterService().deleteCounter(queryCounter);
		if (signalCounter != null) getCounterService().deleteCounter(signalCounter);

		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
		// Nulled even if close failed, so getRestClient() builds a fresh client later.
		client = null;
	}

	// With the service disabled or no provider found, this returns an empty result before any
	// input check, so bad input is only rejected when a provider exists. Otherwise at most 1000
	// target URLs are accepted, and a configuration URL plus at least one link type are required.
	@Override
	public LinkQueryResults queryForLinks(String[] targetURLs, String gcURL, String[] linkTypes) throws TeamRepositoryException {
		if (! isEnabled() || ! isLinkIndexProviderPresent()) {
			return new LinkQueryResults();
		}
		if (targetURLs == null || targetURLs.length == 0) {
			throw new BadInputException(msgs.getClientString(NLS_badInput_noTargetURLs));
		}
		if (targetURLs.length > 1000) {
			throw new BadInputException(msgs.getClientString(NLS_badInput_tooManyTargetURLs, 1000));
		}
		if (gcURL == null) {
			throw new BadInputException(msgs.getClientString(NLS_badInput_noGcURL));
		}
		if (linkTypes == null || linkTypes.length == 0) {
			throw new BadInputException(msgs.getClientString(NLS_badInput_noLinkTypes));
		}

		try {
			// Unchecked failures, such as IllegalArgumentException from checkIri, are wrapped so
			// callers only see TeamRepositoryException.
			LinkQueryResults r = queryForLinksImpl(targetURLs, gcURL, linkTypes);
			if (log.isDebugEnabled()) {
				// The results are serialized to JSON only when debug logging is on, which avoids
				// the cost otherwise.
				log.debug("results=\n{0}", toString(r));
			}
			return r;
		} catch (TeamRepositoryException e) {
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	// Fetches remote links first, then the matching cache entries, then lets the cache result
	// prune deleted links and add created ones.
	private LinkQueryResults queryForLinksImpl(String[] targetURLs, String gcURL, String[] linkTypes) throws TeamRepositoryException {
		if (log.isDebugEnabled()) {
			log.debug("LinkIndexService.queryForLinksToTarget() -->\ntargetURLs:{0}\ngcURLs:{1}\nlinkTypes:{2}", toString(targetURLs), toString(gcURL), toString(linkTypes));
		}
		// The returned list must be mutable, because combineWithRemoteLinks removes from it and
		// appends to it in place.
		List<LinkTriple> remoteLinks = queryLDXForLinks(targetURLs, gcURL, linkTypes);
		LinkTripleCacheResult cacheResult = linkCache.getCachedLinks(targetURLs, gcURL, linkTypes);
		remoteLinks = cacheResult.combineWithRemoteLinks(remoteLinks);
		// The zero-length template makes toArray allocate a correctly sized LinkTriple array.
		LinkTriple[] template = new LinkTriple[]{};
		LinkTriple[] results = remoteLinks.toArray(template);

		if (log.isDebugEnabled()) {
			log.debug("LinkIndexService.queryForLinksToTarget()\nresults:\n{0}\nLinkIndexService.queryForLinksToTarget() <--", toString(results));
		}

		LinkQueryResults r = new LinkQueryResults();
		r.links = results;
		return r;
	}

	// Posts the SPARQL text as the form field "query" to the provider's query endpoint, with the
	// configuration URL in the Configuration-Context header. Each JSON result binding is converted
	// to a LinkTriple.
	private List<LinkTriple> queryLDXForLinks(String[] targetURLs, String gcURL, String[] linkTypes) throws TeamRepositoryException {
		try {
			String sparql = createQueryString(targetURLs, gcURL, linkTypes);
			URI uri = getLqeQueryUri();

			if (log.isDebugEnabled()) {
				log.debug("lqeQueryURI={0}\n---sparql---\n{1}\n---end---", uri, sparql);
			}

			RestClient c = getRestClient();
			NameValuePair[] form = new NameValuePair[]{new BasicNameValuePair("query", sparql)};
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(Arrays.asList(form), "UTF-8");

			long startTime = System.currentTimeMillis();
			// The Accept header requests SPARQL JSON results, which Juno parses into the
			// QueryResults bean tree. Redirects are followed even though this is a POST.
			QueryResults qr = c.doPost(uri, entity).setHeader("Configuration-Context", gcURL).setHeader("Accept", "application/sparql-results+json").allowRedirectsOnPosts(true).getResponse(QueryResults.class);
			// Records the round-trip time in milliseconds when the query counter exists.
			if (queryCounter != null) getCounterService().updateIntegralRangeCounter(queryCounter, System.currentTimeMillis() - startTime);

			List<Binding> bindings = qr.results.bindings;
			List<LinkTriple> l = new ArrayList<LinkTriple>(bindings.size());
			for (Binding b : bindings) {
				// Each row gives source, link type and target, in the order LinkTriple's
				// constructor expects.
				l.add(new LinkTriple(b.sURL.value, b.linkType.value, b.tURL.value));
			}

			return l;
		} catch (RestCallException e) {
			// A 404 carrying X-LQE-Configuration-Not-Found: true means the provider does not know
			// this configuration. That case is treated as having no links rather than as an error.
			if (e.getResponseCode() == 404) {
				Header h = e.getHttpResponse().getLastHeader("X-LQE-Configuration-Not-Found");
				if (h != null && h.getValue().equalsIgnoreCase("true")) {
					// Mutable, since cached links may be added to it afterwards
					return new ArrayList<LinkTriple>();
				}
			}
			// Unwraps a TeamRepositoryException raised during the call, so callers see the
			// original exception instead of a wrapper.
			if (e.getCause() instanceof TeamRepositoryException) {
				throw (TeamRepositoryException)e.getCause();
			}
			throw new TeamRepositoryException(e);
		} catch (TeamRepositoryException e) {
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	// Builds a SPARQL SELECT over the given link types and targets. For example, types {L} and
	// targets {T1, T2} produce VALUES blocks <L> and <T1> <T2> and match any ?sURL L T1 or ?sURL L
	// T2. The OPTIONAL part finds a reification of the link statement tied to a configuration. The
	// FILTER keeps links with no reification, links whose configuration is the RDF nil resource,
	// and links whose configuration equals gcURL. Rows are ordered by target, type and source, and
	// capped at 1000.
	private static String createQueryString(String[] targetURLs, String gcURL, String[] linkTypes) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(
			"prefix dcterms: <http://purl.org/dc/terms/>\n" +
			"prefix oslc_config: <http://open-services.net/ns/config#>\n" +
			"prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
			"SELECT ?sURL ?linkType ?tURL WHERE {\n" +
			"	{\n" +
			"		VALUES ?linkType {\n"
		);
		for (String lt : linkTypes) {
			// Every value is passed through checkIri before being placed inside angle brackets. A
			// rejected value throws IllegalArgumentException, which queryLDXForLinks wraps.
			sb.append("			<").append(checkIri(lt)).append(">\n");
		}
		sb.append(
			"		}\n" +
			"		VALUES ?tURL {\n"
		);
		for (String t : targetURLs) {
			sb.append("			<").append(checkIri(t)).append(">\n");
		}
		sb.append(
			"		}\n" +
			"		?sURL ?linkType ?tURL.\n" +
			"	}\n" +
			"	OPTIONAL\n" +
			"	{\n" +
			"		?reification rdf:subject ?sURL .\n" +
			"		?reification rdf:predicate ?linkType.\n" +
			"		?reification rdf:object ?tURL.\n" +
			"		?reification ?property ?release .\n" +
			"		?release oslc_config:configuration ?config\n" +
			"	}\n" +
			"	FILTER (!BOUND(?reification) || ?config = <http://www.w3.org/1999/02/22-rdf-syntax-ns#nil> || ?config = <").append(checkIri(gcURL)).append(">)\n" +
			"}\n" +
			"ORDER BY ?tURL ?linkType ?sURL LIMIT 1000\n"
		);
		return sb.toString();
	}

	// Trims the value and rejects characters that are not allowed inside a SPARQL IRI reference.
	private static String checkIri(String s) {
		// Surrounding whitespace is trimmed first, so " a " becomes "a". Any space, control
		// character or listed punctuation left inside the value causes a rejection.
		String t = s.trim();
		for (int i = 0; i < t.length(); i++) {
			char ch = t.charAt(i);
			if (ch <= ' ' || "<>\"{}|^`\\".indexOf(ch) >= 0) {
				throw new IllegalArgumentException("Invalid IRI: " + t);
			}
		}
		return t;
	}

	// Requires both a local TRS feed and a provider, then signals the provider about this server's
	// own feed.
	@Override
	public String signalLinkIndexProvider() throws TeamRepositoryException {
		assertLocalTrsPresent();
		assertLdxPresent();
		return signalLinkIndexProvider2(getLocalTrsFeedUri());
	}

	@Override
	public String signalLinkIndexProvider2(URI trsFeedURI) throws TeamRepositoryException {
		// Posts a form-encoded SignalDTO, holding action "update" and the feed URI, to the
		// provider's index-manager endpoint and returns the response text.
		assertLdxPresent();
		URI signalURI = getLqeSignalUri();
		log.debug("LinkIndexService.signalLinkIndexProvider called with localTrsFeedURI={0}", trsFeedURI);
		RestClient c = getRestClient();
		try {
			long startTime = System.currentTimeMillis();
			String body = UrlEncodingSerializer.DEFAULT.serialize(new SignalDTO(trsFeedURI));
			// signalErrorInterceptor turns a 400 response into a 200 before getResponseAsString
			// can treat it as a failure.
			String r = c.doPost(signalURI, new StringEntity(body, ContentType.APPLICATION_FORM_URLENCODED)).setInterceptor(signalErrorInterceptor).getResponseAsString();
			// Elapsed milliseconds are recorded only on success; a thrown call skips the counter.
			if (signalCounter != null) getCounterService().updateIntegralRangeCounter(signalCounter, System.currentTimeMillis() - startTime);
			if (log.isDebugEnabled()) log.debug("response=\n{0}", r);
			if (r.isEmpty()) r = "OK"; // In case we get the 200 result after correcting a 400 response.  If ok, then the response will be empty.
			return r;
		} catch (RestCallException e) {
			if (e.getCause() instanceof TeamRepositoryException) {
				throw (TeamRepositoryException)e.getCause();
			}
			// The message carries the signal URI, the HTTP code and the HTTP reason phrase.
			throw new TeamRepositoryException(msgs.getClientString(NLS_badSignalResponse, signalURI, e.getResponseCode(), e.getResponseMessage()), e);
		} catch (SerializeException e) {
			throw new TeamRepositoryException(e);
		} catch (IOException e) {
			// I/O failures have no HTTP response, so -1 and null stand in for code and reason in
			// the message.
			throw new TeamRepositoryException(msgs.getClientString(NLS_badSignalResponse, signalURI, -1, null), e);
		}
	}

	// Only status 400 is handled; every other code passes through unchanged. The original body is
	// logged at debug level, then replaced with an explanatory text and the status is set to 200,
	// so the caller gets a normal string response. The original entity is always consumed in
	// finally so the connection is released.
	private RestCallInterceptor signalErrorInterceptor = new RestCallInterceptor() {
		public void onConnect(RestCall restCall, int statusCode, HttpRequest req, HttpResponse res) {
			if (statusCode != 400) return;

			HttpEntity entity = res.getEntity();
			try {
				if (log.isDebugEnabled()) log.debug("Signal to update non-existent datasource detected.  No operation to perform.  Response from LDX: {0}, '{1}'", statusCode, EntityUtils.toString(entity));
				res.setEntity(new StringEntity("Signal to update non-existent datasource detected.  Signal will be ignored."));
				res.setStatusCode(200);
			} catch (Exception e) {
				log.error(e);
			} finally {
				EntityUtils.consumeQuietly(entity);
			}
		}
	};

	// Registers a callback with the transaction service so the signal is sent only if the
	// outermost transaction commits; a failed transaction sends nothing. Returns at once when the
	// service is disabled.
	public void signalLinkIndexProviderAsynchronously() throws TeamRepositoryException {
		if (! isEnabled()) return;
		this.getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(
			new IPostOutermostTransactionSyncExecutor() {
				@Override
				public void transactionFailed() {
					// Do nothing
				}

				@Override
				public void transactionSucceeded(boolean wasReadOnly) {
					// Does not signal directly; it schedules or coalesces an async signal.
					LinkIndexService.this.signalAsyncStart();
				}
			}
		);
	}

	public boolean isEnabled() throws TeamRepositoryException {
		return isEnabled;
	}

	// The first call may run discovery through getLinkIndexProviderUri(). The answer reflects
	// whatever that method has memoized.
	public boolean isLinkIndexProviderPresent() throws TeamRepositoryException {
		if (getLinkIndexProviderUri() != null) {
			return true;
		}
		return false;
	}

	private void assertLdxPresent() throws TeamRepositoryException {
		if (! isLinkIndexProviderPresent()) {
			throw new TeamRepositoryException(msgs.getClientString(NLS_linkIndexProviderNotFound));
		}
	}

	// Memoizes the result, false included, so a missing feed is not searched for again until the
	// next activation.
	public boolean isLocalTrsFeedPresent() throws TeamRepositoryException {
		if (isLocalTrsPresent == null) {
			isLocalTrsPresent = getLocalTrsFeedUri() != null;
		}
		return isLocalTrsPresent;
	}

	private void assertLocalTrsPresent() throws TeamRepositoryException {
		if (! isLocalTrsFeedPresent()) {
			throw new TeamRepositoryException(msgs.getClientString(NLS_localTrsFeedNotFound));
		}
	}

	@Override
	public MultiStatus getStatus() {
		return new MultiStatus(
			PLUGIN_ID,
			IStatus.OK,
			status.values().toArray(new IStatus[0]),
			msgs.getClientString(NLS_linkIndexServiceStatus),
			null
		);
	}

	@Override
	public Map<String,Object> getSettings() throws TeamRepositoryException {
		return
			new ObjectMap()
			.append("isJTS", isJTS)
			.append("isSetupComplete", isSetupComplete())
			.append("isMigrating", isMigrationInProgress())
			.append("isGlobalRenameInProgress", isGlobalRenameInProgress())
			.append("isEnabled", isEnabled())
			.append(TSP_linkIndexProviderUri, getLinkIndexProviderUri())
			.append(TSP_localTrsFeedUri, getLocalTrsFeedUri())
			.append("lqeSignalUri", getLqeSignalUri())
			.append("lqeQueryUri", getLqeQueryUri())
			.append("lqeDsConfigUri", getLqeDsConfigUri())
			.append(TSP_cacheExpirationMillis, cacheExpirationMillis)
			.append(TSP_cacheMaximumSize, cacheMaximumSize)
			.append(TSP_linkIndexAsyncSignalInterval, linkIndexAsyncSignalInterval)
			.append("isCountersEnabled", isCountersEnabled)
			.append("discoveredTrsFeeds", findTrsFeeds())
			.append("discoveredAppLinkIndexServices", findAppLinkIndexServices())
			.append("discoveredJtsLinkIndexService", findJtsLinkIndexService());
	}

	@Override
	public void setLocalTrsFeedUri(URI uri) throws TeamRepositoryException {
		OsgiServicesManager.INSTANCE.setConfigurationProperty(
				this.getClass().getName(),
				TSP_localTrsFeedUri,
				uri,
				true
		);
	}

	@Override
	public void setLinkIndexProviderUri(URI uri) throws TeamRepositoryException {
		OsgiServicesManager.INSTANCE.setConfigurationProperty(
				this.getClass().getName(),
				TSP_linkIndexProviderUri,
				uri,
				true
		);
	}

	// Coalesces signal requests. If a task already exists, its doSignal flag is raised so it makes
	// one more pass; otherwise a new task is submitted. For example, three commits during one
	// in-flight signal lead to exactly one further signal.
	private synchronized void signalAsyncStart() {
		if (linkIndexAsyncSignalInterval == -1) {
			return;
		}

		if (asyncTask != null) {
			asyncTask.doSignal = true;
		} else {
			asyncTask = new SignalLinkIndexProviderAsyncTask();
			signalExecutor.execute(asyncTask);
		}
	}

	// Called from the task's finally block, so the next signalAsyncStart submits a new task.
	private synchronized void signalAsyncEnd() {
		asyncTask = null;
	}

	// Sends a signal, waits linkIndexAsyncSignalInterval milliseconds, and repeats while further
	// requests have raised doSignal during the wait. Bursts of commits are batched this way.
	private class SignalLinkIndexProviderAsyncTask implements Runnable {
		protected volatile boolean doSignal = true;

		@Override
		public void run() {
			try {
				synchronized (this) {
					while (doSignal) {
						// Cleared before signalling, so a request arriving during the signal
						// raises it again and causes another pass.
						doSignal = false;
						LinkIndexService.this.signalLinkIndexProvider();
						// wait() releases the task's own monitor for the interval; nothing else
						// synchronizes on the task, so this acts as a pause.
						this.wait(linkIndexAsyncSignalInterval);
					}
				}
			} catch (RuntimeException e) {
				// Any exception ends the loop; the finally block still clears asyncTask so later
				// requests can start a new task.
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				LinkIndexService.this.signalAsyncEnd();
			}
		}
	}

	// Public fields are what the URL-encoding serializer writes into the form body.
	public static class SignalDTO {
		public String action = "update";
		public String trs;

		private SignalDTO(URI localTrsFeedURI) {
			// One trailing slash is dropped, so ".../trs/" is sent as ".../trs".
			this.trs = localTrsFeedURI.toString();
			if (this.trs.endsWith("/")) {
				this.trs = this.trs.substring(0, this.trs.length() - 1);
			}
		}
	}

	// Wraps the checked exception because Runnable cannot throw it. ExecutorService.submit
	// captures it in a Future that is discarded, so the failure is not reported elsewhere.
	private class RegisterTrsFeedAsyncTask implements Runnable {
		@Override
		public void run() {
			try {
				signalRegisterTrsFeeds();
			} catch (TeamRepositoryException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// Same wrapping as RegisterTrsFeedAsyncTask; runs after it on the same single-thread executor.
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

	// Double-checked locking on this service. The Referer header is the public URI root followed
	// by "/service/" and this class name, or "N/A" when there is no public root. Unknown JSON
	// properties are ignored, so response fields not in the bean classes do not fail parsing.
	private RestClient getRestClient() throws TeamRepositoryException {
		if (client == null) {
			synchronized (this) {
				if (client == null) {
					String refererUri = "N/A";
					String publicUri = this.getServerDescriptionService().getPublicUriRoot();
					if (publicUri != null) {
						refererUri = new StringBuilder()
							.append(publicUri).append("/service/").append(this.getClass().getName())
							.toString();
					}
					client = this.getAuthenticatingRestClientService()
						.createClient(true, JsonSerializer.class, JsonParser.class)
						.setProperty("BeanContext.ignoreUnknownBeanProperties", Boolean.TRUE)
						.setHeader("Referer", refererUri);
					// Logs every connection and every retry at debug level.
					client.addInterceptor(new RestCallInterceptor() {
						public void onConnect(RestCall restCall, int statusCode, HttpRequest req, HttpResponse res) {
							log.debug(restCall);
						}
						public void onRetry(RestCall restCall, int statusCode, HttpRequest req, HttpResponse res) {
							log.debug("Call to {0} returned {1}.  Will retry.", req.getRequestLine().getUri(), statusCode);
						}
					});
				}
			}
		}
		return client;
	}

	// ========================================================================================================
	// Cache stuff
	// ========================================================================================================

	private volatile LinkCache linkCache;

	// Each event is stored in the current activation's cache; nothing is sent to the provider
	// here.
	@Override
	public void cacheLinkUpdateEvents(LinkUpdateEvent[] events) {
		for (LinkUpdateEvent event : events) {
			linkCache.cacheItem(event.sourceURL, event.linkType, event.targetURL, event.gcURL, event.eventType);
		}
	}

	// A cached link event. Its expiration is fixed at creation as now plus cacheExpirationMillis,
	// for example 300000 ms later with the default. Because every item gets the same lifetime,
	// insertion order in the linked list is also expiration order.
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
		 * Neighbours in the LinkCache list, oldest item toward first.
		 */
		private LinkTripleCachedItem previous = null;
		private LinkTripleCachedItem next = null;
		/**
		 * Set false once the item has been removed, so a second expireItem on the same item does
		 * nothing.
		 */
		private boolean inCache = true;

		@Override
		public String toString() {
			return JsonSerializer.DEFAULT_LAX_READABLE.toString(this);
		}
	}

	// Keeps two views of the same items, always changed together under the write lock: a doubly
	// linked list from oldest to newest, and gcMap nested as configuration URL, then target URL,
	// then source URL, then items. size counts the items in both.
	public class LinkCache {
		/**
		 * A reentrant read-write lock: expireItem can take the write lock while cacheItem already
		 * holds it. A read lock cannot be upgraded to a write lock, which is why getCachedLinks
		 * releases it before expiring items.
		 */
		private final ReadWriteLock lock = new ReentrantReadWriteLock();
		private final Lock readLock = lock.readLock();
		private final Lock writeLock = lock.writeLock();

		private AtomicInteger size;
		private LinkTripleCachedItem first;
		private LinkTripleCachedItem last;
		private Map<String, Map<String, Map<String, Collection<LinkTripleCachedItem>>>> gcMap;

		public LinkCache() {
			size = new AtomicInteger();
			gcMap = new HashMap<String, Map<String, Map<String, Collection<LinkTripleCachedItem>>>>();
		}

		/**
		 * Does nothing when the maximum size is zero or less. Otherwise the item is added to the
		 * map (possibly replacing a duplicate) and to the tail of the list, outdated items are
		 * dropped, and the oldest item is evicted if the size bound is exceeded.
		 */
		public void cacheItem(String sourceURL, String linkType, String targetURL, String gcURL, EventType eventType) {
			if (cacheMaximumSize <= 0) return;

			LinkTripleCachedItem cachedItem = new LinkTripleCachedItem(sourceURL, linkType, targetURL, gcURL, eventType);
			log.debug("LinkCache.cacheItem() -->\n{0}", cachedItem);
			writeLock.lock();
			try {
				cachedItem.inCache = true;
				size.incrementAndGet();
				addToMap(cachedItem);
				addToLinkedList(cachedItem);
				expireItemsByDate();
				// One add raises size by at most one, so evicting one item restores the bound. For
				// example, with a maximum of 2, a third add makes the size 3 and the oldest item
				// is removed.
				if (size.intValue() > cacheMaximumSize) {
					expireItem(first);
				}
			} finally {
				writeLock.unlock();
			}
			log.debug("LinkCache.cacheItem() <--");
		}

		/**
		 * Idempotent through inCache. Removes the item from both the map and the list so the two
		 * views stay in step.
		 */
		private void expireItem(LinkTripleCachedItem cachedItem) {
			writeLock.lock();
			try {
				if (! cachedItem.inCache) return;

				log.debug("LinkCache.expireItem()\n{0}", cachedItem);
				cachedItem.inCache = false;
				size.decrementAndGet();
				removeFromMap(cachedItem);
				removeFromLinkedList(cachedItem);
			} finally {
				writeLock.unlock();
			}
		}

		/**
		 * Walks from the oldest item and stops at the first one not yet expired; this works
		 * because the list is in expiration order. For example, items expiring at 10, 20 and 30
		 * with now at 25 lose the first two.
		 */
		private void expireItemsByDate() {
			Date now = new Date(System.currentTimeMillis());
			log.debug("LinkCache.expireItemsByDate() -->");
			writeLock.lock();
			try {
				while (first != null && first.expiration.before(now)) {
					expireItem(first);
				}
			} finally {
				writeLock.unlock();
			}
			log.debug("LinkCache.expireItemsByDate() <--");
		}

		/**
		 * Snapshot copy taken under the read lock, oldest item first.
		 */
		private LinkTripleCachedItem[] debugGetAll() {
			List<LinkTripleCachedItem> list = new ArrayList<LinkTripleCachedItem>();
			readLock.lock();
			try {
				LinkTripleCachedItem next = first;
				while (next != null) {
					list.add(next);
					next = next.next;
				}
			} finally {
				readLock.unlock();
			}
			return list.toArray(new LinkTripleCachedItem[list.size()]);
		}

		/**
		 * Drops the list ends and all map entries in one step; items are not unlinked
		 * individually.
		 */
		private void debugFlushAll() {
			log.debug("LinkCache.debugFlushAll() -->");
			writeLock.lock();
			try {
				size.set(0);
				last = null;
				first = null;
				gcMap.clear();
			} finally {
				writeLock.unlock();
			}
			log.debug("LinkCache.debugFlushAll() <--");
		}

		/**
		 * Appends at the tail; an empty list, where last is null, makes the item both first and
		 * last.
		 */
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
		 * Relinks the neighbours and moves first or last when the item sits at an end. For
		 * example, removing B from A<->B<->C sets A.next to C and C.previous to A.
		 */
		private void removeFromLinkedList(LinkTripleCachedItem cachedItem) {
			LinkTripleCachedItem previous = cachedItem.previous;
			LinkTripleCachedItem next = cachedItem.next;
			// Remove item from previous part of list
			if (previous == null) {
				first = next;
			} else {
				previous.next = next;
				cachedItem.previous = null;
			}
			// Remove item from next part of list
			if (next == null) {
				last = previous;
			} else {
				next.previous = previous;
				cachedItem.next = null;
			}
		}

		/**
		 * Creates the nested maps on demand. An existing item with the same configuration, target,
		 * source and link type is replaced whatever its event type. For example, a LINK_CREATED
		 * followed by a LINK_DELETED for one link leaves only the deletion. The new item is added
		 * before the old one is expired, so the collection never empties and its parent maps are
		 * not removed during the update.
		 */
		private void addToMap(LinkTripleCachedItem cachedItem) {
			// gcMap
			Map<String, Map<String, Collection<LinkTripleCachedItem>>> targetMap = gcMap.get(cachedItem.gcURL);
			if (targetMap == null) {
				targetMap = new HashMap<String, Map<String, Collection<LinkTripleCachedItem>>>();
				gcMap.put(cachedItem.gcURL, targetMap);
			}
			// targetMap
			Map<String, Collection<LinkTripleCachedItem>> sourceMap = targetMap.get(cachedItem.targetURL);
			if (sourceMap == null) {
				sourceMap = new HashMap<String, Collection<LinkTripleCachedItem>>();
				targetMap.put(cachedItem.targetURL, sourceMap);
			}
			// sourceMap
			Collection<LinkTripleCachedItem> cachedItems = sourceMap.get(cachedItem.sourceURL);
			if (cachedItems == null) {
				cachedItems = new ArrayList<LinkIndexService.LinkTripleCachedItem>();
				sourceMap.put(cachedItem.sourceURL, cachedItems);
			}
			// collection
			// See if this item is already in cache.
			LinkTripleCachedItem duplicateToExpire = null;
			if (! cachedItems.isEmpty()) {
				LinkTripleCachedItem potentialDuplicate = null;
				// Finds the first item in this source collection with the same link type; at most
				// one should exist, because each add replaces its predecessor.
				for (Iterator<LinkTripleCachedItem> it = cachedItems.iterator(); it.hasNext(); potentialDuplicate = null) {
					potentialDuplicate = it.next();
					if (potentialDuplicate.linkType.equals(cachedItem.linkType)) {
						duplicateToExpire = potentialDuplicate;
						break;
					}
				}
			}
			cachedItems.add(cachedItem);
			if (duplicateToExpire != null) {
				expireItem(duplicateToExpire);
			}
		}

		/**
		 * Expects the item to be present in every map level; it is only reached through expireItem
		 * while inCache is true. Empty collections and maps are removed from the bottom up so that
		 * gcMap holds no empty branches.
		 */
		private void removeFromMap(LinkTripleCachedItem cachedItem) {
			// gcMap
			Map<String, Map<String, Collection<LinkTripleCachedItem>>> targetMap = gcMap.get(cachedItem.gcURL);
			// targetMap
			Map<String, Collection<LinkTripleCachedItem>> sourceMap = targetMap.get(cachedItem.targetURL);
			// sourceMap
			Collection<LinkTripleCachedItem> cachedItems = sourceMap.get(cachedItem.sourceURL);
			// collection
			cachedItems.remove(cachedItem);
			// Work up the chain and remove empty links.  Seems wasteful but its not that much extra work.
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
		 * Returns cached items for gcURL whose target is among targetURLs and whose link type is
		 * among linkTypes, from any source. The result is empty when caching is disabled.
		 */
		public LinkTripleCacheResult getCachedLinks(String[] targetURLs, String gcURL, String[] linkTypes) {
			LinkTripleCacheResult cacheResult = new LinkTripleCacheResult();
			if (cacheMaximumSize <= 0) return cacheResult;

			Set<String> linkTypesSet = new HashSet<String>();
			for (String linkType : linkTypes) linkTypesSet.add(linkType);

			// One timestamp is used for the whole lookup, so the expiry check uses a single notion
			// of now.
			Date now = new Date(System.currentTimeMillis());
			readLock.lock();
			try {
				// Read lock - must remove any outdated items.  Unfortunately, this means the write lock will get hit again
				if (first != null && first.expiration.before(now)) {
					readLock.unlock();
					expireItemsByDate();
					readLock.lock();
				}
				// An unknown configuration URL means nothing cached applies, and the result stays
				// empty.
				Map<String, Map<String, Collection<LinkTripleCachedItem>>> targetMap = gcMap.get(gcURL);
				if (targetMap != null) {
					for (String targetURL : targetURLs) {
						Map<String, Collection<LinkTripleCachedItem>> sourceMap = targetMap.get(targetURL);
						if (sourceMap != null) {
							for (Iterator<Collection<LinkTripleCachedItem>> sourceIterator = sourceMap.values().iterator(); sourceIterator.hasNext(); ) {
								Collection<LinkTripleCachedItem> cachedItems = sourceIterator.next();
								for (LinkTripleCachedItem cachedItem : cachedItems) {
									// The Set makes each type check a hash lookup instead of a
									// scan of the linkTypes array.
									if (linkTypesSet.contains(cachedItem.linkType)) {
										cacheResult.add(cachedItem);
									}
								}
							}
						}
					}
				}
			} finally {
				readLock.unlock();
			}
			return cacheResult;
		}
	}

	// Per-query grouping of matched cache items by target, then source. It holds the same item
	// objects as the cache, so expiring one through linkCache also removes it from the cache.
	private class LinkTripleCacheResult {
		private Map<String, Map<String, Collection<LinkTripleCachedItem>>> targetMap = new HashMap<String, Map<String, Collection<LinkTripleCachedItem>>>();

		/**
		 * Builds the target and source levels on demand, mirroring LinkCache.addToMap without the
		 * configuration level or duplicate check.
		 */
		private void add(LinkTripleCachedItem cachedItem) {
			// targetMap
			Map<String, Collection<LinkTripleCachedItem>> sourceMap = targetMap.get(cachedItem.targetURL);
			if (sourceMap == null) {
				sourceMap = new HashMap<String, Collection<LinkTripleCachedItem>>();
				targetMap.put(cachedItem.targetURL, sourceMap);
			}
			// sourceMap
			Collection<LinkTripleCachedItem> sourceCollection = sourceMap.get(cachedItem.sourceURL);
			if (sourceCollection == null) {
				sourceCollection = new ArrayList<LinkTripleCachedItem>();
				sourceMap.put(cachedItem.sourceURL, sourceCollection);
			}
			// sourceCollection
			sourceCollection.add(cachedItem);
		}

		/**
		 * Edits remoteLinks in place and returns it. For example, with remote [S1 L T] and cached
		 * items created S2 L T and deleted S1 L T, S1 is pruned and S2 is appended. A cached
		 * creation already present remotely is expired from the cache. A cached deletion whose
		 * link is no longer remote is expired as well, because the provider has caught up.
		 */
		private List<LinkTriple> combineWithRemoteLinks(List<LinkTriple> remoteLinks) {
			if (cacheMaximumSize <= 0) return remoteLinks;

			// No matching cache entries means the remote list is returned unchanged.
			if (targetMap.isEmpty()) {
				log.debug("LinkTripleCacheResult.combineWithRemoteLinks() -->");
				log.debug("empty cacheResult");
				log.debug("LinkTripleCacheResult.combineWithRemoteLinks() <--");
				return remoteLinks;
			}

			log.debug("LinkTripleCacheResult.combineWithRemoteLinks() -->");
			// Remove remote set items where the target is listed as deleted in cache
			// Also remove any additions from cache that are in the remote links
			// Deletions in cache that no longer appear in the remote links are expired from cache
			Iterator<LinkTriple> remoteLinkIterator = remoteLinks.iterator();
			List<LinkTriple> prunedRemoteLinks = new ArrayList<LinkTriple>();
			// Track the cached deletions that are still present in the remote links so that
			// they are kept in cache when cleaning up below.
			Set<LinkTripleCachedItem> currentDeletedCacheLinks = new HashSet<LinkTripleCachedItem>();
			while (remoteLinkIterator.hasNext()) {
				LinkTriple remoteLink = remoteLinkIterator.next();
				Map<String, Collection<LinkTripleCachedItem>> sourceMap = targetMap.get(remoteLink.targetURL);
				if (sourceMap != null) {
					Collection<LinkTripleCachedItem> sourceCollection = sourceMap.get(remoteLink.sourceURL);
					if (sourceCollection != null) {
						for (Iterator<LinkTripleCachedItem> cachedItems = sourceCollection.iterator(); cachedItems.hasNext(); ) {
							LinkTripleCachedItem cachedItem = cachedItems.next();
							// Only a cached item with the same link type refers to this remote
							// link.
							if (! cachedItem.linkType.equals(remoteLink.linkType)) continue;

							if (cachedItem.eventType == EventType.LINK_CREATED) {
								// The remote links already contain this created link, so it is
								// no longer needed in the cache.
								cachedItems.remove();
								// No read lock is held here, because getCachedLinks released it,
								// so expireItem can take the write lock.
								linkCache.expireItem(cachedItem);
							} else {
								// It is a deletion, so prune it from the returned results.
								remoteLinkIterator.remove();
								// Kept only for the debug listing below.
								prunedRemoteLinks.add(remoteLink);
								// Remembers this deletion so the cleanup pass keeps it; the
								// provider still reports the link.
								currentDeletedCacheLinks.add(cachedItem);
							}
						}
					}
				}
			}
			// Add remaining cached additions to the result and expire cached deletions not found in the remote links
			for (Iterator<Map<String, Collection<LinkTripleCachedItem>>> cachedTargetMapIterator = targetMap.values().iterator(); cachedTargetMapIterator.hasNext(); ) {
				Map<String, Collection<LinkTripleCachedItem>> sourceMap = cachedTargetMapIterator.next();
				for (Iterator<Collection<LinkTripleCachedItem>> sourceCollectionIterator = sourceMap.values().iterator(); sourceCollectionIterator.hasNext(); ) {
					Collection<LinkTripleCachedItem> sourceCollection = sourceCollectionIterator.next();
					for (Iterator<LinkTripleCachedItem> cachedItemIterator = sourceCollection.iterator(); cachedItemIterator.hasNext(); ) {
						LinkTripleCachedItem cachedItem = cachedItemIterator.next();
						// Additions are added to the result
						if (cachedItem.eventType == EventType.LINK_CREATED) {
							// Cached creations are appended as LinkTripleCachedItem objects, a
							// LinkTriple subclass; the debug block below uses instanceof to pick
							// them out.
							remoteLinks.add(cachedItem);
						}
						// Deletions that were not found in the current remote results are expired
						else if (! currentDeletedCacheLinks.contains(cachedItem)) {
							// Removed from this result and from the cache together.
							cachedItemIterator.remove();
							linkCache.expireItem(cachedItem);
						}
					}
					// Empty source collections are dropped from this per-query result.
					if (sourceCollection.isEmpty()) {
						sourceCollectionIterator.remove();
					}
				}
				if (targetMap.isEmpty()) cachedTargetMapIterator.remove();
			}
			// The debug listing is built only when debug logging is enabled; both branches return
			// the same list.
			if (log.isDebugEnabled()) {
				log.debug("remote links pruned from result by cache:");
				for (LinkTriple remoteLink : prunedRemoteLinks) {
					log.debug(LinkIndexService.toString(remoteLink));
				}
				log.debug("cached links added to result:");
				for (LinkTriple remoteLink : remoteLinks) {
					if (remoteLink instanceof LinkTripleCachedItem) {
						log.debug(LinkIndexService.toString(remoteLink));
					}
				}
				log.debug("LinkTripleCacheResult.combineWithRemoteLinks() <--");
				return remoteLinks;
			} else {
				return remoteLinks;
			}
		}
	}

	@Override
	public LinkQueryResults debugGetCache() {
		LinkQueryResults results = new LinkQueryResults();
		results.links = linkCache.debugGetAll();
		return results;
	}

	@Override
	public void debugFlushCache() {
		linkCache.debugFlushAll();
	}

	// ========================================================================================================
	// Registration stuff
	// ========================================================================================================

	public static class QueryResults {
		/**
		 * Bean tree mirroring the SPARQL JSON results format: results.bindings, where each binding
		 * holds the sURL, linkType and tURL variables with their type and value.
		 */
		public Results results;
	}

	public static class Results {
		public List<Binding> bindings;
	}

	public static class Binding {
		public Entry sURL;
		public Entry linkType;
		public Entry tURL;
	}

	public static class Entry {
		public String type;
		public String value;
	}

	public static class DsRegisterBean {
		/**
		 * Body posted to the provider's ds-configs endpoint in registerTrsFeed; every field except
		 * url and label keeps the default set here.
		 */
		public boolean continueWithIncrementalUpdates = true;
		public int maxIncrementalIndexingThreads = 2;
		public String label;
		public int maxBaseIndexingThreads = 2;
		public ObjectMap authProperties = new ObjectMap().append("authType", "jts-preconfigured");
		public int refreshRate = 60;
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

	@Override
	public synchronized int registerAllConfigAwareTrsFeeds() throws TeamRepositoryException {
		assertIsJts();
		if (! isSetupComplete()) {
			log.info("Attempt made to call registerAllConfigAwareTrsFeeds() on non-finalized server.  Will perform registration after setup is complete.");
			trsFeedRegistrationRequested = true;
			return 1;
		}
		if (! isLinkIndexProviderPresent()) {
			log.info("Attempt made to call registerAllConfigAwareTrsFeeds() but no link index provider was found.  Will perform registration once link index provider application is registered.");
			trsFeedRegistrationRequested = true;
			return 1;
		}
		// Cleared before the work starts, so a failure below does not queue a retry for the next
		// activation.
		trsFeedRegistrationRequested = false;
		assertLdxPresent();
		URI ldxUri = getLinkIndexProviderUri();
		// Find the TRS feeds and register each one with the link index provider
		log.debug("Finding and registering TRS feeds to LDX.");
		List<URI> trsFeeds = findTrsFeeds();
		RestClient c = getRestClient();
		// Partition configuration resource of the provider; it is read first to obtain its ETag.
		URI uri = URI.create(ldxUri + "/api/data-partition-config/default");
		try {
			// The GET is retried up to 10 times, 60000 ms apart, under the default retry rule.
			RestCall rc = c.doGet(uri).setRetryable(10, 60000, RetryOn.DEFAULT).connect();

			String etag = null;
			try {
				// The connection is closed in finally even if reading the header fails. A missing
				// Etag header ends up in the catch below as a filter failure.
				etag = rc.getResponse().getFirstHeader("Etag").getValue();
			} finally {
				rc.close();
			}

			log.debug("Setting link filter in LDX.  uri={0}, etag={1}", uri, etag);
			// The CONSTRUCT keeps triples whose object is an IRI, and keeps every triple when the
			// data contains a resource typed as a configuration.
			ObjectMap body = new ObjectMap().append(
					"constructTransformer",
					"CONSTRUCT {"
						+ " ?s ?p ?o"
						+ " } WHERE {"
						+ " ?s ?p ?o"
						+ " OPTIONAL"
						+ " { ?config a <http://open-services.net/ns/config#Configuration>}"
						+ " FILTER ("
						+ " isUri(?o)"
						+ " || bound(?config)"
						+ " )"
						+ " }"
			);
			// If-Match with the fetched ETag makes the update conditional on the configuration
			// being unchanged since the GET.
			int responseCode = c.doPost(uri, body).setHeader("If-Match", etag).execute();
			addStatus(STATUS_filterRegistration, IStatus.OK, NLS_filterRegistrationSucceeded, responseCode);
			log.debug("Response code = {0}", responseCode);
		} catch (Exception e) {
			addStatus(STATUS_filterRegistration, IStatus.ERROR, e, NLS_filterRegistrationFailed, uri, e.getLocalizedMessage());
			// A filter failure stops registration before any feed is registered.
			throw new TeamRepositoryException(e);
		}

		log.debug("Found {0} trs feeds to register", trsFeeds.size());

		Pattern p = Pattern.compile("[^/]+//[^/]+/([^/]+).*");

		for (URI trsFeed : trsFeeds) {
			String label = "links_";
			Matcher m = p.matcher(trsFeed.toString());
			label += m.matches() ? m.group(1) : "X";
			// registerTrsFeed records REST failures as status instead of throwing them, so one
			// failed feed does not stop the others.
			registerTrsFeed(trsFeed, label);
		}

		// Now find the default resource group and setup credentials on it.
		uri = URI.create(ldxUri + "/resourcegroups");
		try {
			// Only the entry whose group-href is the default index resource group is updated.
			ObjectMap rg = c.doGet(uri).getResponse(ObjectMap.class);
			ObjectList items = rg.getObjectList("items");
			for (ObjectMap m : items.elements(ObjectMap.class)) {
				if (m.getString("group-href").equals("x-lqe:default-index-resource-group")) {
					String eTag = m.getString("permissions-etag");
					String href = m.getString("permissions-href");
					// permissions-href is a path, so it is joined to the provider's scheme and
					// authority.
					String uri2 = ldxUri.getScheme() + "://" + ldxUri.getAuthority() + href;
					m = c.doGet(uri2).getResponse(ObjectMap.class);
					ObjectList authorizedUsers = m.getObjectList("authorizedUsers");
					// A group without an authorizedUsers list gets an empty one, which is then
					// filled below.
					if (authorizedUsers == null) {
						authorizedUsers = new ObjectList();
						m.put("authorizedUsers", authorizedUsers);
					}
					Set<String> existingIds = new HashSet<String>();
					for (ObjectMap user : authorizedUsers.elements(ObjectMap.class)) {
						existingIds.add(user.getString("id"));
					}
					boolean needsUpdate = false;
					// These six user ids are added when missing; entries already present are left
					// as they are.
					for (String userId : new String[]{"lqe_user", "rm_user", "jts_user", "ccm_user", "qm_user", "dm_user"}) {
						if (! existingIds.contains(userId)) {
							authorizedUsers.add(
								new ObjectMap()
								.append("id", userId)
								.append("type", "JTS_USER")
								.append("name", userId)
							);
							needsUpdate = true;
						}
					}
					// The PUT is sent only when users were added, guarded by the permissions ETag.
					// Otherwise the status records 304 without any call.
					if (needsUpdate) {
						int responseCode = c.doPut(uri2, m).setHeader("If-Match", eTag).execute();
						log.debug("Response code = {0}", responseCode);
						addStatus(STATUS_userPermissionRegistration, IStatus.OK, NLS_userPermisionRegistrationSucceeded, responseCode);
					} else {
						addStatus(STATUS_userPermissionRegistration, IStatus.OK, NLS_userPermisionRegistrationSucceeded, 304);
					}
				}
			}
		} catch (Exception e) {
			addStatus(STATUS_userPermissionRegistration, IStatus.ERROR, e, NLS_userPermissionRegistrationFailed, uri, e.getLocalizedMessage());
			throw new TeamRepositoryException(e);
		}
		return 0;
	}

	// Posts a DsRegisterBean to the provider's ds-configs endpoint. The status key is per label,
	// for example "trsRegistration_links_app". A 409 means the feed is already registered and is
	// recorded as OK. Other REST failures are recorded as an error status and are not thrown.
	private void registerTrsFeed(URI trsFeed, String label) throws TeamRepositoryException {
		RestClient c = getRestClient();
		String statusKey = STATUS_trsRegistration + "_" + label;
		DsRegisterBean b = new DsRegisterBean(trsFeed, label);
		URI uri = getLqeDsConfigUri();
		try {
			log.debug("Registering TRS feed {0} with label {1} to {2}.", trsFeed, label, uri);

			RetryOn retryOn = new RetryOn() {
				public boolean onCode(int rc) {
					// Any code of 400 or above is retried, up to 10 times 5000 ms apart, except
					// 409, which must reach the catch block untouched.
					return rc >= 400 && rc != 409;
				}
			};

			int rc = c.doPost(uri, b).setRetryable(10, 5000, retryOn).execute();
			log.debug("Return code: {0}", rc);
			addStatus(statusKey, IStatus.OK, NLS_trsFeedRegistered, trsFeed);
		} catch (RestCallException e) {
			if (e.getResponseCode() == 409) {
				addStatus(statusKey, IStatus.OK, NLS_trsFeedAlreadyRegistered, trsFeed);
				return;
			}
			log.debug(e);
			addStatus(statusKey, IStatus.ERROR, e, NLS_trsRegistrationFailed, trsFeed, getLqeDsConfigUri(), e.getLocalizedMessage());
		}
	}

	public void signalRegisterTrsFeeds() throws TeamRepositoryException {
		// Asks the JTS link index service to register the filter and TRS feeds with the link index provider.
		log.debug("Sending TRS feed registration request to JTS");
		RestClient c = getRestClient();
		URI jtsLis = findJtsLinkIndexService();
		if (jtsLis == null) {
			log.errorMsg(NLS_couldNotFindJtsLinkIndexService);
			return;
		}
		URI uri = URI.create(jtsLis + "/registerTrsFeeds");
		try {
			c.doPost(uri, null).setRetryable(10, 5000, null).execute();
			addStatus(STATUS_trsRegistrationSignal, IStatus.OK, NLS_registerTrsFeedsCallSuccessful, uri);
			log.debugMsg(NLS_registerTrsFeedsCallSuccessful, uri);
		} catch (RestCallException e) {
			addStatus(STATUS_trsRegistrationSignal, IStatus.ERROR, NLS_registerTrsFeedsCallFailed, uri, e.getLocalizedMessage());
			log.errorMsg(NLS_registerTrsFeedsCallFailed, e, uri, e.getLocalizedMessage());
		}
	}

	// Sends the provider URI to each non-JTS link index service in turn; failures for one
	// application do not stop the rest.
	public void signalUpdateAppLinkIndexProviders() throws TeamRepositoryException {
		log.debug("Sending link index provider information to all applications");
		for (URI appLisUri : findAppLinkIndexServices()) {
			signalUpdateAppLinkIndexProvider(appLisUri);
		}
	}

	// PUTs this JTS's provider URI to the application's linkIndexProviderUri resource, with the
	// same retry settings as the feed request; a REST failure becomes an error status.
	private void signalUpdateAppLinkIndexProvider(URI appLisUri) throws TeamRepositoryException {
		log.debug("Sending link index provider information to application {0}", appLisUri);
		assertIsJts();
		RestClient c = getRestClient();
		URI ldxUri = getLinkIndexProviderUri();
		URI u = URI.create(appLisUri + "/" + TSP_linkIndexProviderUri);
		try {
			c.doPut(u, ldxUri).setRetryable(10, 5000, null).execute();
			addStatus(STATUS_linkIndexProviderUpdateSignal, IStatus.OK, NLS_linkIndexProviderUpdateSignalSuccessful, u);
			log.debugMsg(NLS_linkIndexProviderUpdateSignalSuccessful, u);
		} catch (RestCallException e) {
			addStatus(STATUS_linkIndexProviderUpdateSignal, IStatus.ERROR, NLS_linkIndexProviderUpdateSignalFailed, u, e.getLocalizedMessage());
			log.errorMsg(NLS_linkIndexProviderUpdateSignalFailed, e, u, e.getLocalizedMessage());
		}
	}

	// Setup stuff
	// ========================================================================================================

	private boolean isSetupComplete() {
		// Delegates to the setup listener service; the result is not cached, so each call reflects
		// the current state.
		return getServerSetupCompleteListenerService().isSetupComplete();
	}

	// Discovers resources of either TRS provider type and keeps only those whose domain property
	// is the configuration namespace. For each one, the trackedResourceSet property from the first
	// vocabulary is preferred, with the second as fallback. The list is empty when discovery is
	// unavailable.
	private List<URI> findTrsFeeds() throws TeamRepositoryException {
		IDiscoveryHelper h = getDiscoveryHelper();
		List<URI> l = new ArrayList<URI>();
		if (h == null) return l;
		try {
			IServiceResource[] resources = h.getServices(new String[] {"http://galbenia.net/ns/trs#TrackedResourceSetProvider", "http://open-services.net/ns/core/trs#TrackedResourceSet"}, null);
			for (IServiceResource r : resources) {
				IServiceResourceProperty p = r.getProperty("http://open-services.net/ns/core#domain");
				if (p == null || !"http://open-services.net/ns/config#".equals(p.getResourceURI())) continue;
				p = r.getProperty("http://galbenia.net/ns/trs#trackedResourceSet");
				if (p == null) p = r.getProperty("http://open-services.net/ns/core/trs#trackedResourceSet");
				if (p != null) l.add(URI.create(p.getResourceURI()));
			}
			return l;
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	// Returns null when the server has no JTS discovery URL yet. The helper's cache is reset on
	// every call, so each lookup queries discovery again.
	private IDiscoveryHelper getDiscoveryHelper() {
		String jtsScr = getServerDescriptionService().getJazzTeamServerDiscoveryService();
		if (jtsScr == null) {
			log.debug("DiscoveryHelper not found.  Application not set up.");
			return null;
		}
		IDiscoveryHelper h = Discovery.getHelper(jtsScr);
		log.debug("Discovery helper={0}, url={1}", h, jtsScr);
		h.resetCache(); // Refresh the cache so the discovery results are current.
		return h;
	}

	@Override
	public URI getLocalTrsFeedUri() throws TeamRepositoryException {
		if (localTrsFeedUri == null) {
			localTrsFeedUri = normalizeUri(getStringConfigProperty(TSP_localTrsFeedUri));
			if (localTrsFeedUri == null) {
				String publicURI = getServerDescriptionService().getPublicUriRoot() + "/";
				for (URI uri : findTrsFeeds()) {
					if (uri.toString().startsWith(publicURI)) {
						localTrsFeedUri = uri;
					}
				}
				if (localTrsFeedUri != null) {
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

	@Override
	public URI getLinkIndexProviderUri() throws TeamRepositoryException {
		if (linkIndexProviderUri == null) {
			linkIndexProviderUri = normalizeUri(getStringConfigProperty(TSP_linkIndexProviderUri));
			if (linkIndexProviderUri != null) {
				log.debug("linkIndexProviderUri found via property: {0}", linkIndexProviderUri);
			} else {
				linkIndexProviderUri = findLinkIndexServiceProvider();
				if (linkIndexProviderUri == null) {
					log.debug("linkIndexProviderUri not found.");
				} else {
					log.debug("linkIndexProviderUri found via discovery: {0}", linkIndexProviderUri);
				}
			}
		}
		return linkIndexProviderUri;
	}

	// Derived endpoints return null without a provider and are memoized once built; activate()
	// clears them along with the provider URI.
	private URI getLqeSignalUri() throws TeamRepositoryException {
		if (! isLinkIndexProviderPresent()) return null;
		if (lqeSignalUri == null) {
			lqeSignalUri = URI.create(getLinkIndexProviderUri() + "/index-manager");
		}
		return lqeSignalUri;
	}

	private URI getLqeQueryUri() throws TeamRepositoryException {
		if (! isLinkIndexProviderPresent()) return null;
		if (lqeQueryUri == null) {
			lqeQueryUri = URI.create(getLinkIndexProviderUri() + "/sparql-variable-config");
		}
		return lqeQueryUri;
	}

	private URI getLqeDsConfigUri() throws TeamRepositoryException {
		if (! isLinkIndexProviderPresent()) return null;
		if (lqeDsConfigUri == null) {
			lqeDsConfigUri = URI.create(getLinkIndexProviderUri() + "/api/ds-configs");
		}
		return lqeDsConfigUri;
	}

	// Returns the first LinkProvider service whose URI starts with the JTS URI, or null when none
	// does or discovery is unavailable.
	private URI findJtsLinkIndexService() throws TeamRepositoryException {
		IDiscoveryHelper h = getDiscoveryHelper();
		if (h == null) return null;
		try {
			for (IServiceResource r : h.getServices("http://galbenia.net/xmlns/foundation/1.0/LinkProvider", null)) {
				String uri = r.getProperty("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/service").getResourceURI();
				String jtsUri = getServerDescriptionService().getJazzTeamServerURI();
				if (uri.startsWith(jtsUri)) {
					return URI.create(uri);
				}
			}
			return null;
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	// The complement of findJtsLinkIndexService: every LinkProvider service whose URI does not
	// start with the JTS URI.
	private List<URI> findAppLinkIndexServices() throws TeamRepositoryException {
		IDiscoveryHelper h = getDiscoveryHelper();
		List<URI> l = new ArrayList<URI>();
		if (h == null) return l;
		try {
			for (IServiceResource r : h.getServices("http://galbenia.net/xmlns/foundation/1.0/LinkProvider", null)) {
				String uri = r.getProperty("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/service").getResourceURI();
				String jtsUri = getServerDescriptionService().getJazzTeamServerURI();
				if (! uri.startsWith(jtsUri)) {
					l.add(URI.create(uri));
				}
			}
			return l;
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	// Returns the context root literal of the first discovered application whose linkIndexProvider
	// literal is "true", or null when none is flagged.
	private URI findLinkIndexServiceProvider() throws TeamRepositoryException {
		IDiscoveryHelper h = getDiscoveryHelper();
		if (h == null) return null;
		try {
			for (IServiceResource r : h.getServices("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/Application", null)) {
				IServiceResourceProperty p = r.getProperty("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/linkIndexProvider");
				if (p != null && "true".equals(p.getLiteral())) {
					return URI.create(r.getProperty("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/contextRoot").getLiteral());
				}
			}
			return null;
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	// ========================================================================================================
	// Private methods
	// ========================================================================================================

	private URI normalizeUri(String uri) {
		if (! StringUtils.isEmpty(uri)) {
			// Remove trailing slash if present.
			if (uri.endsWith("/")) {
				uri = uri.substring(0, uri.length() - 1);
			}
			// If uri starts with '/', prefix it with the JTS scheme, host and port.
			if (! uri.startsWith("/")) {
				// A value not starting with "/" is taken as a complete URI.
				return URI.create(uri);
			} else {
				String jtsUri = getServerDescriptionService().getJazzTeamServerURI();
				if (jtsUri != null) {
					URI u = URI.create(jtsUri);
					try {
						// A path such as "/ldx" gets the JTS scheme, host and port. If the JTS URI
						// is unknown, the method falls through and returns null.
						return new URI(u.getScheme(), null, u.getHost(), u.getPort(), uri, null, null);
					} catch (URISyntaxException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		return null;
	}

	private void addStatus(String key, int severity, String msgKey, Object ... args) {
		// Replaces any previous entry under the same key, so each key holds only the latest
		// outcome.
		status.put(key, new Status(severity, PLUGIN_ID, msgs.getClientString(msgKey, args)));
	}

	private void addStatus(String key, int severity, Exception e, String msgKey, Object ... args) {
		// Same as the other overload, with the exception attached to the status.
		status.put(key, new Status(severity, PLUGIN_ID, msgs.getClientString(msgKey, args), e));
	}

	private void assertIsJts() throws TeamRepositoryException {
		// Guards the operations that only the JTS coordinates: full feed registration and pushing
		// the provider URI to applications.
		if (! isJTS) {
			throw new TeamRepositoryException("This method can only be called from JTS.");
		}
	}

	private boolean isMigrationInProgress() {
		// Read from repository service properties; the value is false when the property is absent.
		return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.migratingRepository", false);
	}

	private boolean isGlobalRenameInProgress() {
		try {
			// Only the JTS consults the rename service. A lookup failure is logged and treated as
			// no rename in progress.
			if (isJTS && this.getService(IGlobalServerRenameProgressService.class).isApplicationRenameInProgress()) {
				return true;
			}
		} catch (TeamRepositoryException e1) {
			log.error(e1);
		}
		return false;
	}

	private static String toString(Object o) {
		// Lax readable JSON, used only for debug output.
		return JsonSerializer.DEFAULT_LAX_READABLE.toString(o);
	}

	// ========================================================================================================
	// Services
	// ========================================================================================================

	private IInternalTransactionService getInternalTransactionService() {
		// Each accessor looks the service up on every call instead of holding a reference.
		return this.getService(IInternalTransactionService.class);
	}

	private IServerDescriptionService getServerDescriptionService() {
		return this.getService(IServerDescriptionService.class);
	}

	private IAuthenticatingRestClientService getAuthenticatingRestClientService() {
		return this.getService(IAuthenticatingRestClientService.class);
	}

	private IConfigurationManagementActivationService getConfigurationManagementActivationService() {
		return this.getService(IConfigurationManagementActivationService.class);
	}

	private ICounterService getCounterService() {
		return this.getService(ICounterService.class);
	}

	private IServerSetupCompleteListenerService getServerSetupCompleteListenerService() {
		return this.getService(IServerSetupCompleteListenerService.class);
	}
}
