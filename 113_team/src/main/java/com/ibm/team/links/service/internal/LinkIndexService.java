/*
 * Answers link queries by asking a link index provider (LDX) and keeps that provider supplied with
 * TRS feeds. A query becomes a SPARQL request built from target URLs, link types and a
 * configuration URL. The provider's answer is merged with a local LinkCache of link create and
 * delete events that arrive through cacheLinkUpdateEvents. On the JTS,
 * registerAllConfigAwareTrsFeeds discovers TRS feeds, registers them and adjusts provider
 * settings; other servers request this over REST from a background thread started in activate.
 * Provider, feed and endpoint URIs are resolved lazily, cached in volatile fields and reset on
 * each activate, and each step's outcome is kept for getStatus.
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
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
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
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.mapping.IGlobalServerRenameProgressService;
import com.ibm.team.repository.service.mapping.IServerRenameProgressService;
import com.ibm.team.repository.service.rest.client.IAuthenticatingRestClientService;
import com.ibm.team.repository.service.setup.internal.IServerSetupCompleteListenerService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementActivationService;

import java.io.IOException;
import java.io.StringReader;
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

/**
 * Declares the services this one depends on and requires a rename-progress service whose
 * inProgress is false. It also declares six configuration properties, each marked as needing a
 * service restart to take effect, which is why activate reads them only once.
 */
@Service(
        requiredServices = {
                IServerDescriptionService.class,
                IAuthenticatingRestClientService.class,
                IInternalTransactionService.class,
                IConfigurationManagementActivationService.class,
                ICounterService.class,
                IServerSetupCompleteListenerService.class,
                IGlobalServerRenameProgressService.class,
                IFriendConfigChangeListenerService.class
        },
        requiredFilteredServices = {
                @FilteredService(filter="(inProgress=false)", service=IServerRenameProgressService.class)
        },
        configProperties={
            @ConfigProperty(name=LinkIndexService.TSP_linkIndexProviderUri, description="%LinkIndexService.property.linkIndexProviderUri.description", type="STRING", displayableName="%LinkIndexService.property.linkIndexProviderUri.displayableName", defaultValue="", accessPolicy=AccessPolicy.OPEN, updatePolicy=UpdatePolicy.SERVICE_RESTART_REQUIRED, required=true),
            @ConfigProperty(name=LinkIndexService.TSP_localTrsFeedUri, description="%LinkIndexService.property.localTrsFeedUri.description", type="STRING", displayableName="%LinkIndexService.property.localTrsFeedUri.displayableName", defaultValue="", accessPolicy=AccessPolicy.OPEN, updatePolicy=UpdatePolicy.SERVICE_RESTART_REQUIRED, required=false),
            @ConfigProperty(name=LinkIndexService.TSP_linkIndexAsyncSignalInterval, description="%LinkIndexService.property.linkIndexAsyncSignalInterval.description", type="INTEGER", displayableName="%LinkIndexService.property.linkIndexAsyncSignalInterval.displayableName", defaultValue="1", accessPolicy=AccessPolicy.OPEN, updatePolicy=UpdatePolicy.SERVICE_RESTART_REQUIRED, required=true),
            @ConfigProperty(name=LinkIndexService.TSP_cacheExpirationMillis, description="%LinkIndexService.property.cacheExpirationMillis.description", type="INTEGER", displayableName="%LinkIndexService.property.cacheExpirationMillis.displayableName", defaultValue="300000", accessPolicy=AccessPolicy.OPEN, updatePolicy=UpdatePolicy.SERVICE_RESTART_REQUIRED, required=false),
            @ConfigProperty(name=LinkIndexService.TSP_cacheMaximumSize, description="%LinkIndexService.property.cacheMaximumSize.description", type="INTEGER", displayableName="%LinkIndexService.property.cacheMaximumSize.displayableName", defaultValue="10000", accessPolicy=AccessPolicy.OPEN, updatePolicy=UpdatePolicy.SERVICE_RESTART_REQUIRED, required=false),
            @ConfigProperty(name=LinkIndexService.TSP_enableCounters, description="%LinkIndexService.property.enableCounters.description", type="BOOLEAN", displayableName="%LinkIndexService.property.enableCounters.displayableName", defaultValue="true", accessPolicy=AccessPolicy.OPEN, updatePolicy=UpdatePolicy.SERVICE_RESTART_REQUIRED, required=true),
        },
        startPolicy=IServiceProviderElementDescriptor.StartPolicy.LAZY
)
public class LinkIndexService extends AbstractService implements ILinkIndexService {

    // Property names shared by the annotation above, by activate, by getSettings and by the two
    // setters. Changing one string here breaks the link between the declared property and the
    // value that is read.
    static final String TSP_linkIndexProviderUri = "linkIndexProviderUri";
    static final String TSP_localTrsFeedUri = "localTrsFeedUri";
    static final String TSP_linkIndexAsyncSignalInterval = "linkIndexAsyncSignalInterval";
    static final String TSP_cacheExpirationMillis = "cacheExpirationMillis";
    static final String TSP_cacheMaximumSize = "cacheMaximumSize";
    static final String TSP_enableCounters = "enableCounters";

    // Message keys resolved through msgs.getClientString or the log's message methods for
    // exceptions, log entries and status entries.
    private static final String NLS_badInput_noGcURL = "LinkIndexService.badInput.noGcURL";
    private static final String NLS_badInput_noLinkTypes = "LinkIndexService.badInput.noLinkTypes";
    private static final String NLS_badInput_noTargetURLs = "LinkIndexService.badInput.noTargetURLs";
    private static final String NLS_badInput_tooManyTargetURLs = "LinkIndexService.tooManyTargetURLs";
    private static final String NLS_badSignalResponse = "LinkIndexService.badSignalResponse";
    private static final String NLS_couldNotFindJtsLinkIndexService = "LinkIndexService.couldNotFindJtsLinkIndexService";
    private static final String NLS_filterRegistrationSucceeded = "LinkIndexService.filterRegistrationSucceeded";
    private static final String NLS_filterRegistrationFailed = "LinkIndexService.filterRegistrationFailed";
    private static final String NLS_linkIndexDisabledActivationKeyNotFound = "LinkIndexService.linkIndexDisabledActivationKeyNotFound";
    private static final String NLS_linkIndexEnabledActivationKeyFound = "LinkIndexService.linkIndexEnabledActivationKeyFound";
    private static final String NLS_linkIndexProviderNotFound = "LinkIndexService.linkIndexProviderNotFound";
    private static final String NLS_linkIndexProviderUpdateSignalSuccessful = "LinkIndexService.linkIndexProviderUpdateSignalSuccessful";
    private static final String NLS_linkIndexProviderUpdateSignalFailed = "LinkIndexService.linkIndexProviderUpdateSignalFailed";
    private static final String NLS_linkIndexServiceStatus = "LinkIndexService.linkIndexServiceStatus";
    private static final String NLS_localTrsFeedNotFound = "LinkIndexService.localTrsFeedNotFound";
    private static final String NLS_registerTrsFeedsCallSuccessful = "LinkIndexService.registerTrsFeedsCallSuccessful";
    private static final String NLS_registerTrsFeedsCallFailed = "LinkIndexService.registerTrsFeedsCallFailed";
    private static final String NLS_trsFeedAlreadyRegistered = "LinkIndexService.trsFeedAlreadyRegistered";
    private static final String NLS_trsFeedRegistered = "LinkIndexService.trsFeedRegistered";
    private static final String NLS_trsRegistrationFailed = "LinkIndexService.trsRegistrationFailed";
    private static final String NLS_userPermisionRegistrationSucceeded = "LinkIndexService.userPermisionRegistrationSucceeded";
    private static final String NLS_userPermissionRegistrationFailed = "LinkIndexService.userPermissionRegistrationFailed";
    private static final String NLS_disableAppConfigAclSucceeded = "LinkIndexService.disableAppConfigAclSucceeded";
    private static final String NLS_disableAppConfigAclFailed = "LinkIndexService.disableAppConfigAclFailed";
    private static final String NLS_disableQueryConfigAclSucceeded = "LinkIndexService.disableQueryConfigAclSucceeded";
    private static final String NLS_disableQueryConfigAclFailed = "LinkIndexService.disableQueryConfigAclFailed";
    private static final String NLS_registerTrsFeedsOnNonFinalizedServer = "LinkIndexService.registerTrsFeedsOnNonFinalizedServer";
    private static final String NLS_registerTrsFeedsMissingLDX = "LinkIndexService.registerTrsFeedsMissingLDX";

    
    // Plug-in identifier stamped on every Status built by addStatus and on the MultiStatus
    // returned by getStatus.
    private static final String PLUGIN_ID = "com.ibm.team.repository.service";
    private static JazzLog log = JazzLog.getLog(LinkIndexService.class);
    private static Messages msgs = Messages.getMessages(LinkIndexService.class);


    
    // Created on first use by getRestClient with double-checked locking. It is volatile so a
    // thread that sees a non-null value also sees the fully configured client; deactivate closes
    // it and clears it.
    private volatile RestClient client;
    // Single-thread executor created in activate, so startup tasks run one after another off the
    // activating thread; deactivate shuts it down.
    private ExecutorService trsRegisterExecutor;
    // Resolved lazily by getLinkIndexProviderUri. Null means not yet resolved or not found, so
    // every call tries resolution again until a value is found.
    private volatile URI linkIndexProviderUri;
    // Resolved lazily by getLocalTrsFeedUri from the property or from discovery, with the same
    // null rule.
    private volatile URI localTrsFeedUri;
    // Endpoints derived from the provider URI by appending fixed paths in getLqeSignalUri,
    // getLqeQueryUri and getLqeDsConfigUri; activate resets them together with the provider URI.
    private volatile URI lqeSignalUri;
    private volatile URI lqeQueryUri;
    private volatile URI lqeDsConfigUri;
    // Lifetime added to the creation time of each LinkTripleCachedItem; it is read from
    // configuration in activate.
    private volatile int cacheExpirationMillis;
    // Cache capacity. A value of zero or less turns caching off in cacheItem, getCachedLinks and
    // combineWithRemoteLinks.
    private volatile int cacheMaximumSize;
    // Set in activate from the configuration management activation service. When it is false,
    // queryForLinks returns empty results without contacting the provider.
    private volatile boolean isEnabled;
    // Whether this server is the JTS. Methods guarded by assertIsJts fail when it is false, and
    // isGlobalRenameInProgress asks the rename service only when it is true.
    private volatile boolean isJTS;
    // Cached answer of isLocalTrsFeedPresent. Null means not computed yet, and activate resets it
    // to null.
    private volatile Boolean isLocalTrsPresent;

    // Read in activate and reported by getSettings.
    private volatile int linkIndexAsyncSignalInterval;
    // Range counters that record elapsed milliseconds of query and signal calls. They stay null
    // when counters are disabled, and the null checks at each use then skip the update.
    private IIntegralRangeCounter queryCounter;
    private IIntegralRangeCounter signalCounter;
    private boolean isCountersEnabled;

    // Latest outcome of each step, keyed by the STATUS_ names. A TreeMap is used so getStatus
    // lists children in key order. A later result under the same key replaces the earlier one, and
    // activate clears the map.
    private volatile Map<String,IStatus> status = new TreeMap<>();
    // Static, so it survives deactivate and activate. registerAllConfigAwareTrsFeeds sets it when
    // it has to defer because setup is unfinished or no provider is known; activate checks it to
    // retry.
    private static volatile boolean trsFeedRegistrationRequested = false;
    private static final String STATUS_trsRegistration = "trsRegistration";  //NOTE: dynamic key will be STATUS_trsRegistration + "_" + label
    private static final String STATUS_trsRegistrationSignal = "trsRegistrationSignal";
    private static final String STATUS_userPermissionRegistration = "userPermissionRegistration";
    private static final String STATUS_enabled = "enabled";
    private static final String STATUS_linkIndexProviderUpdateSignal = "linkIndexProviderUpdate";
    private static final String STATUS_filterRegistration = "filterRegistration";
    private static final String STATUS_disableAppConfigAcl = "disableAppConfigAcl";
    private static final String STATUS_disableQueryConfigAcl = "disableQueryConfigAcl";

    // Group, names and facets under which activate creates the two counters.
    protected static final String COUNTER_group = "Link index service statistics";
    protected static final String COUNTER_name_query = "Link index query time";
    protected static final String COUNTER_facet_query = "Elapsed time (ms)";
    protected static final String COUNTER_name_signal = "Link index signal count";
    protected static final String COUNTER_facet_signal = "Elapsed time (ms)";
    
    // Replaced in every activate, so cached events do not survive a restart of the service.
    private volatile LinkCache linkCache;

    // Static flag, set once the provider's data-source configuration has been read with a
    // non-empty reply. After that, registerAllConfigAwareTrsFeeds uses trsFeedMap as it stands and
    // skips the read.
    private static boolean isCheckFirstTime = false; 
    // Static map from a TRS feed URI that has a sibling feed (its URI plus "2") to whether the
    // plain feed is already registered at the provider. True keeps registering the plain feed;
    // false switches registration to the "2" sibling.
    private static Map<URI, Boolean>trsFeedMap = new HashMap<URI, Boolean>();

    // Prefix of every label that registerTrsFeed writes, and of the labels recognised when reading
    // existing data-source entries.
    private static final String LABEL_links_ = "links_";

    // An existing registration counts only if its url ends in this text.
    private static final String TRS_trs = "trs";

    private static final String TRS_trs2 = "2";

    // JSON keys read from the provider's data-source configuration reply: each entry's label and
    // url, and the wrapping array under collection when the reply is an object.
    private static final String LABEL = "label";

    private static final String URL = "url";

    private static final String COLLECTION = "collection";

    // Runs when the service starts. It reads the server role and state, records whether the
    // activation key is present, queues background tasks, reads the configuration properties,
    // builds a fresh cache and resets the lazily resolved URIs. No background task is queued
    // during migration or during a global rename.
    @Override
    protected void activate() {
        super.activate();
        
        // Captured first, because isGlobalRenameInProgress two lines below depends on it.
        isJTS = getServerDescriptionService().isThisJazzTeamServer();
        boolean isSetupComplete = isSetupComplete();
        final boolean isMigrating= isMigrationInProgress();
        final boolean isGlobalRenameInProgress = isGlobalRenameInProgress();
        // Starting from an empty status map means getStatus reports only outcomes from this
        // activation and the calls after it.
        status.clear();
        log.debug("LinkIndexService.activate() called.  isJTS={0}, isSetupComplete={1}, isGlobalRenameInProgress={2}", isJTS, isSetupComplete, isGlobalRenameInProgress);
        // The executor must exist before the submits below. Because it has a single thread, the
        // registration request runs before the provider update when both are queued.
        trsRegisterExecutor = Executors.newSingleThreadExecutor(getDefaultThreadFactory("LinkIndexService-trsRegister"));
        
        // The activation key decides whether queries are answered at all; without it,
        // queryForLinks returns empty results.
        isEnabled = getConfigurationManagementActivationService().isActivated();
        log.debug("Activation key found: {0}", isEnabled);
        if (isEnabled) {
            addStatus(STATUS_enabled, IStatus.OK, NLS_linkIndexEnabledActivationKeyFound);
        } else {
            addStatus(STATUS_enabled, IStatus.WARNING, NLS_linkIndexDisabledActivationKeyNotFound);
        }
        
        // Any enabled server, the JTS included, asks the JTS over REST to register TRS feeds.
        // signalRegisterTrsFeeds records a failed call in status instead of throwing it.
        if (isEnabled && !isMigrating && !isGlobalRenameInProgress) {
            trsRegisterExecutor.submit(new RegisterTrsFeedAsyncTask());
        }
        
        // Only the JTS pushes its provider URI to the other applications, and only once setup is
        // complete.
        if (isJTS && isSetupComplete && !isMigrating && !isGlobalRenameInProgress) {
            trsRegisterExecutor.submit(new UpdateAppLinkIndexProvidersAsyncTask());
        }
        
        
        // Read once here because every property is declared to need a service restart.
        linkIndexAsyncSignalInterval = getIntegerConfigProperty(TSP_linkIndexAsyncSignalInterval);
        log.debug("{0}={1}", TSP_linkIndexAsyncSignalInterval, linkIndexAsyncSignalInterval);
        
        // When this is false the counters stay null, and the timing updates in queryLDXForLinks
        // and signalLinkIndexProvider2 are skipped.
        isCountersEnabled = getBooleanConfigProperty(TSP_enableCounters);
        if (isCountersEnabled) {
            ICounterService counterService = getCounterService();
            queryCounter = counterService.createIntegralRangeCounter(COUNTER_group, COUNTER_name_query, COUNTER_facet_query);
            signalCounter = counterService.createIntegralRangeCounter(COUNTER_group, COUNTER_name_signal, COUNTER_facet_signal);
        }
        
        cacheExpirationMillis = getIntegerConfigProperty(TSP_cacheExpirationMillis);
        cacheMaximumSize = getIntegerConfigProperty(TSP_cacheMaximumSize);
        log.debug("{0}={1}, {2}={3}", TSP_cacheExpirationMillis, cacheExpirationMillis, TSP_cacheMaximumSize, cacheMaximumSize);
        // Built after the two limits above, because cached items read cacheExpirationMillis and
        // cacheMaximumSize. Creating a new cache drops every event cached before this activation.
        linkCache = new LinkCache();
        
        //Null these values out so they are re-calculated.
        linkIndexProviderUri = null;
        localTrsFeedUri = null;
        lqeSignalUri = null;
        lqeQueryUri = null;
        lqeDsConfigUri = null;
        isLocalTrsPresent = null;
        
        // Picks up a registration that registerAllConfigAwareTrsFeeds deferred earlier. Errors are
        // only logged, so activation still completes.
        if (trsFeedRegistrationRequested && isSetupComplete && !isMigrating && !isGlobalRenameInProgress) {
            try {
                log.debug("Detected request to register TRS feeds while server was not finalized.  Will register feeds now.");
                registerAllConfigAwareTrsFeeds();
            } catch (TeamRepositoryException e) {
                log.error(e);
            }
        }
    }

    // Builds threads with the given name. They are daemon threads so they do not keep the JVM
    // running, and they are reset to normal priority because a new thread inherits the creating
    // thread's priority.
    private ThreadFactory getDefaultThreadFactory(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName(name);
                t.setDaemon(true);
                if (t.getPriority() != Thread.NORM_PRIORITY)
                {
                    t.setPriority(Thread.NORM_PRIORITY);
                }
                return t;
            }
        };
    }


    
    // Stops the service. shutdown lets an already submitted task finish but accepts no new ones.
    // The counters are removed from the counter service, and the client is closed and cleared so
    // the next activation builds a new one.
    @Override
    protected void deactivate() {
        super.deactivate();
        this.trsRegisterExecutor.shutdown();
        if (queryCounter != null) {
            getCounterService().deleteCounter(queryCounter);
        }
        if (signalCounter != null) {
            getCounterService().deleteCounter(signalCounter);
        }
        if (client != null) {
            try { client.close(); } catch (IOException e) { log.error(e); }
        }
        client = null;
    }

    // Returns links whose target is in targetURLs and whose type is in linkTypes, within
    // configuration gcURL. When the feature is off or no provider is known, it returns empty
    // results instead of failing. Otherwise invalid input is rejected with BadInputException
    // before any remote call; for example, 1001 target URLs fail the size check, while 1000 pass.
    @Override
    public LinkQueryResults queryForLinks(String[] targetURLs, String gcURL, String[] linkTypes) throws TeamRepositoryException
    {
        // Checking the provider can trigger configuration and discovery lookups on the first call
        // after activate.
        if (!isEnabled() || !isLinkIndexProviderPresent()) {
            //Ignore quietly.
            return new LinkQueryResults();  //empty results
        }
        
        //Basic verification
        if (targetURLs == null || targetURLs.length == 0) {
            throw new BadInputException(msgs.getClientString(NLS_badInput_noTargetURLs));
        } else if (targetURLs.length > 1000) {
            throw new BadInputException(msgs.getClientString(NLS_badInput_tooManyTargetURLs, 1000));
        }
        if (gcURL == null) {
            throw new BadInputException(msgs.getClientString(NLS_badInput_noGcURL));
        }
        if (linkTypes == null || linkTypes.length == 0) {
            throw new BadInputException(msgs.getClientString(NLS_badInput_noLinkTypes));
        }

        // A TeamRepositoryException passes through unchanged; any other exception is wrapped, so
        // callers see a single checked exception type.
        try {
            LinkQueryResults r = queryForLinksImpl(targetURLs, gcURL, linkTypes);
            if (log.isDebugEnabled()) {
                log.debug("results=\n{0}", toString(r));
            }
            return r;
        } catch (TeamRepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    }

    // Runs the remote query first and the cache lookup second, so cached events can override what
    // the provider returned: cached deletions remove remote links and pending cached creations are
    // added.
    private LinkQueryResults queryForLinksImpl(String[] targetURLs, String gcURL, String[] linkTypes) throws TeamRepositoryException {
        if (log.isDebugEnabled()) {
            log.debug("LinkIndexService.queryForLinksToTarget() -->\ntargetURLs:{0}\ngcURLs:{1}\nlinkTypes:{2}", toString(targetURLs), toString(gcURL), toString(linkTypes));
        }
        
        // 1) query remote LDX
        List<LinkTriple> remoteLinks = queryLDXForLinks(targetURLs, gcURL, linkTypes);

        // 2) query cache, prune remote links using cached results, some of which may not be expired yet
        LinkTripleCacheResult cacheResult = linkCache.getCachedLinks(targetURLs, gcURL, linkTypes);
        // Returns the same list instance, possibly modified, and may expire matched cache items
        // along the way.
        remoteLinks = cacheResult.combineWithRemoteLinks(remoteLinks);
        // The array keeps the merged order: remote rows first in query order, then any cached
        // creations.
        LinkTriple[] results = remoteLinks.toArray(new LinkTriple[remoteLinks.size()]);

        // 3) Log for debugging
        if (log.isDebugEnabled()) {
            log.debug("LinkIndexService.queryForLinksToTarget()\nresults:\n{0}\nLinkIndexService.queryForLinksToTarget() <--", toString(results));
        }

        // 4) Convert to return type and return.
        LinkQueryResults r = new LinkQueryResults();
        r.links = results;
        return r;
    }

    //return links from the external datasource whose target URL is in the provided list and whose link type is in the provided set
    private List<LinkTriple> queryLDXForLinks(String[] targetURLs, String gcURL, String[] linkTypes) throws TeamRepositoryException {
        // Posts the SPARQL query as a UTF-8 form field, sends gcURL in the Configuration-Context
        // header and asks for SPARQL JSON results, which are bound to QueryResults. Redirects on
        // POST are followed.
        try {
            String sparql = createQueryString(targetURLs, gcURL, linkTypes);
            URI uri = getLqeQueryUri();
            if (log.isDebugEnabled()) {
                log.debug("lqeQueryURI={0}\n---sparql---\n{1}\n---end---", uri, sparql);
            }
            RestClient c = getRestClient();
            NameValuePair[] form = { new BasicNameValuePair("query", sparql) }; //NON-NLS-N-1
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(Arrays.asList(form), "UTF-8"); //NON-NLS-N-1
            // Timing covers the round trip and response parsing, in milliseconds.
            long startTime = System.currentTimeMillis();
            QueryResults qr = c.doPost(uri, entity)
                    .setHeader("Configuration-Context", gcURL)  //NON-NLS-N-1
                    .setHeader("Accept", "application/sparql-results+json")  //NON-NLS-N-1
                    .allowRedirectsOnPosts(true)
                    .getResponse(QueryResults.class);
            if (queryCounter != null) {
                getCounterService().updateIntegralRangeCounter(queryCounter, System.currentTimeMillis() - startTime);
            }
            // Each binding's sURL, linkType and tURL values become one LinkTriple, in the order
            // set by the query's ORDER BY.
            List<Binding> bindings = qr.results.bindings;
            List<LinkTriple> l = new ArrayList<LinkTriple>(bindings.size());
            for (Binding b : bindings) {
                l.add(new LinkTriple(b.sURL.value, b.linkType.value, b.tURL.value));
            }
            return l;
        } catch (RestCallException e) {
            // A 404 carrying X-LQE-Configuration-Not-Found set to true means the provider has no
            // data for this configuration. That is treated as no links rather than as an error.
            if (e.getResponseCode() == 404) {
                Header h = e.getHttpResponse().getLastHeader("X-LQE-Configuration-Not-Found");  //NON-NLS-N-1
                if (h != null && h.getValue().equalsIgnoreCase("true")) {  //NON-NLS-N-1
                    //Ignore quietly.  LDX returns a 404 when the config isn't found.
                    return new ArrayList<LinkTriple>(0);  //empty list
                }
            }
            // Any other failure is rethrown, unwrapping a TeamRepositoryException cause so the
            // original message reaches the caller.
            if (e.getCause() instanceof TeamRepositoryException) {
                throw (TeamRepositoryException) e.getCause();
            }
            throw new TeamRepositoryException(e);
        } catch (TeamRepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    }

    // Builds the SPARQL text. VALUES blocks list each link type and target URL, and a triple
    // pattern binds the sources. An optional reification match keeps links that are not reified,
    // links tied to rdf:nil and links tied to the given configuration. Rows are sorted by target,
    // type and source and capped at 1000, and every inserted IRI is trimmed and passed through
    // escapeIri.
    private static String createQueryString(String[] targetURLs, String gcURL, String[] linkTypes) throws Exception {
        final String q = "prefix dcterms: <http://purl.org/dc/terms/>\n"+  //NON-NLS-N-1
                "prefix oslc_config: <http://open-services.net/ns/config#>\n"+ //NON-NLS-N-1
                "prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"+ //NON-NLS-N-1
                "SELECT ?sURL ?linkType ?tURL WHERE {\n"+ //NON-NLS-N-1
                "\t{\n"+ //NON-NLS-N-1
                "\t\tVALUES ?linkType {\n"; //NON-NLS-N-1
        StringBuilder sb = new StringBuilder();
        sb.append(q);
        for (String lt : linkTypes) {
            sb.append("\t\t\t<").append(escapeIri(lt.trim())).append(">\n"); //NON-NLS-N-1
        }
        sb.append("\t\t}\n").append("\t\tVALUES ?tURL {\n"); //NON-NLS-N-1
        for (String t : targetURLs) {
            sb.append("\t\t\t<").append(escapeIri(t.trim())).append(">\n"); //NON-NLS-N-1
        }
        // The FILTER drops reified links whose configuration is neither rdf:nil nor gcURL.
        sb.append("\t\t}\n"). //NON-NLS-N-1
        append("\t\t?sURL ?linkType ?tURL.\n"). //NON-NLS-N-1
        append("\t}\n"). //NON-NLS-N-1
        append("\tOPTIONAL\n").  //NON-NLS-N-1
        append ("\t{\n").  //NON-NLS-N-1
        append ("\t\t?reification rdf:subject ?sURL .\n").  //NON-NLS-N-1
        append ("\t\t?reification rdf:predicate ?linkType.\n").  //NON-NLS-N-1
        append ("\t\t?reification rdf:object ?tURL.\n").  //NON-NLS-N-1
        append ("\t\t?reification ?property ?release .\n").  //NON-NLS-N-1
        append ("\t\t?release oslc_config:configuration ?config\n").  //NON-NLS-N-1
        append ("\t}\n").  //NON-NLS-N-1
        append ("\tFILTER (!BOUND(?reification) || ?config = <http://www.w3.org/1999/02/22-rdf-syntax-ns#nil> || ?config = <"). //NON-NLS-N-1
        append (escapeIri(gcURL.trim())).  //NON-NLS-N-1
        append (">)\n").  //NON-NLS-N-1
        append("}\n").    //NON-NLS-N-1
        append("ORDER BY ?tURL ?linkType ?sURL LIMIT 1000\n");  //NON-NLS-N-1
        return sb.toString();
    }

    //Percent-encodes the characters that may not appear inside a SPARQL IRI reference, so input can't break out of <...>
    private static String escapeIri(String s) {
        // Replaces control characters, space and any of <>"{}|^`\ with a percent sign and two
        // uppercase hex digits of the character value. Everything else, non-ASCII included, is
        // copied unchanged; for example "a b<c" becomes "a%20b%3Cc".
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            if (ch <= 0x20 || "<>\"{}|^`\\".indexOf(ch) >= 0) { //NON-NLS-1
                b.append(String.format("%%%02X", (int) ch)); //NON-NLS-1
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }

    // Signals the provider to update from this server's own TRS feed. Both the feed and the
    // provider must be found, or a TeamRepositoryException is thrown.
    @Override
    public String signalLinkIndexProvider() throws TeamRepositoryException {
        assertLocalTrsPresent();
        assertLdxPresent();
        return signalLinkIndexProvider2(getLocalTrsFeedUri());
    }

    // Posts an update signal for the given feed to the provider's index-manager endpoint and
    // returns the response text, or "OK" when the body is empty. signalErrorInterceptor turns a
    // 400 reply into a 200, so signalling a data source the provider does not know yet returns the
    // interceptor's message instead of failing.
    @Override
    public String signalLinkIndexProvider2(URI trsFeedURI) throws TeamRepositoryException {
        assertLdxPresent();
        URI signalURI = getLqeSignalUri();
        log.debug("LinkIndexService.signalLinkIndexProvider called with localTrsFeedURI={0}", trsFeedURI);
        RestClient c = getRestClient();
        try {
            long startTime = System.currentTimeMillis();
            // Produces a form body carrying action=update and the feed URI, with the trailing
            // slash already removed by SignalDTO.
            String body = UrlEncodingSerializer.DEFAULT.serialize(new SignalDTO(trsFeedURI));
            // The interceptor is attached to this call only; other calls on the shared client
            // still fail on a 400.
            String r = c.doPost(signalURI, new StringEntity(body, ContentType.APPLICATION_FORM_URLENCODED)).addInterceptor(signalErrorInterceptor).getResponseAsString();
            if (signalCounter != null) {
                getCounterService().updateIntegralRangeCounter(signalCounter, System.currentTimeMillis() - startTime);
            }
            if (log.isDebugEnabled()) {
                log.debug("response=\n{0}", r);
            }
            if (r.isEmpty()) {
                r = "OK";  //NON-NLS-1
            }
            return r;
        } catch (RestCallException e) {
            // An error with a TeamRepositoryException cause is rethrown as is. Other HTTP failures
            // report the signal URI, code and message, and I/O failures report -1 as the code.
            if (e.getCause() instanceof TeamRepositoryException) {
                throw (TeamRepositoryException) e.getCause();
            } else {
                throw new TeamRepositoryException(msgs.getClientString(NLS_badSignalResponse, signalURI, e.getResponseCode(), e.getResponseMessage()), e);
            }
        } catch (SerializeException e) {
            throw new TeamRepositoryException(e);
        } catch (IOException e) {
            throw new TeamRepositoryException(msgs.getClientString(NLS_badSignalResponse, signalURI, -1, null), e);
        }
    }

    /**
     * Datasource may not exist at the time of activation, but we still need to be able to send signals to that nonexistent datasource.
     * To avoid logging uncessary error/warning messages, we want to intercept a 400 response that their datasource config doesn't exist.  
     */
    private RestCallInterceptor signalErrorInterceptor = new RestCallInterceptor() {
        // Runs when the response arrives, before the call checks the status. For a 400 it logs the
        // original body at debug level, swaps in a fixed message and sets the status to 200. The
        // original entity is consumed in finally so the connection is released even if logging
        // fails.
        @Override
        public void onConnect(RestCall restCall, int statusCode, HttpRequest req, HttpResponse res) {
            if (statusCode == 400) {
                HttpEntity entity = res.getEntity();
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Signal to update non-existent datasource detected.  No operation to perform.  Response from LDX: {0}, '{1}'", statusCode, EntityUtils.toString(entity));  //NON-NLS-1
                    }
                    res.setEntity(new StringEntity("Signal to update non-existent datasource detected.  Signal will be ignored."));  //NON-NLS-1
                    res.setStatusCode(200);
                } catch (Exception e) {
                    log.error(e);
                } finally {
                    EntityUtils.consumeQuietly(entity);
                }
            }
        }
    };

    // Returns the flag captured in activate; it is not read again.
    public boolean isEnabled() throws TeamRepositoryException {
        return isEnabled;
    }

    // Present means getLinkIndexProviderUri resolved a URI, which may run configuration and
    // discovery lookups.
    public boolean isLinkIndexProviderPresent() throws TeamRepositoryException {
        if (getLinkIndexProviderUri() != null) {
            return true;
        } else {
            return false;
        }
    }

    // Guard used before each provider call.
    private void assertLdxPresent() throws TeamRepositoryException
    {
        if (!isLinkIndexProviderPresent()) {
            throw new TeamRepositoryException(msgs.getClientString(NLS_linkIndexProviderNotFound));
        }
    }

    // Computed once per activation and cached, so a feed that appears later is noticed only after
    // the next activate.
    public boolean isLocalTrsFeedPresent() throws TeamRepositoryException {
        if (isLocalTrsPresent == null) {
            isLocalTrsPresent = getLocalTrsFeedUri() != null;
        }
        return isLocalTrsPresent;
    }

    private void assertLocalTrsPresent() throws TeamRepositoryException
    {
        if (!isLocalTrsFeedPresent()) {
            throw new TeamRepositoryException(msgs.getClientString(NLS_localTrsFeedNotFound));
        }
    }

    // Wraps the current step statuses under a parent with code OK. MultiStatus takes its overall
    // severity from the most severe child.
    @Override
    public MultiStatus getStatus() {
        return new MultiStatus(PLUGIN_ID, IStatus.OK, (IStatus[])status.values().toArray(new IStatus[]{}),
                msgs.getClientString(NLS_linkIndexServiceStatus), null);
    }

    // Reports resolved state for diagnostics. Building it resolves any lazily cached URIs and runs
    // three discovery lookups, so it can be slow and throws if discovery fails.
    @Override
    public Map<String, Object> getSettings() throws TeamRepositoryException {
        return new ObjectMap()
        .append("isJTS", isJTS) //NON-NLS-1 
        .append("isSetupComplete", isSetupComplete()) //NON-NLS-1 
        .append("isMigrating", isMigrationInProgress()) //NON-NLS-1 
        .append("isGlobalRenameInProgress", isGlobalRenameInProgress()) //NON-NLS-1 
        .append("isEnabled", isEnabled()) //NON-NLS-1 
        .append(TSP_linkIndexProviderUri, getLinkIndexProviderUri()) 
        .append(TSP_localTrsFeedUri, getLocalTrsFeedUri()) 
        .append("lqeSignalUri", getLqeSignalUri()) //NON-NLS-1 
        .append("lqeQueryUri", getLqeQueryUri()) //NON-NLS-1 
        .append("lqeDsConfigUri", getLqeDsConfigUri()) //NON-NLS-1 
        .append(TSP_cacheExpirationMillis, cacheExpirationMillis) 
        .append(TSP_cacheMaximumSize, cacheMaximumSize) 
        .append(TSP_linkIndexAsyncSignalInterval, linkIndexAsyncSignalInterval) 
        .append("isCountersEnabled", isCountersEnabled) //NON-NLS-1 
        .append("discoveredTrsFeeds", findTrsFeeds()) 
        .append("discoveredAppLinkIndexServices", findAppLinkIndexServices()) 
        .append("discoveredJtsLinkIndexService", findJtsLinkIndexService()); //NON-NLS-1 
    }

    // Stores the property through the services manager. The cached localTrsFeedUri is not cleared
    // here, so the old value stays in use until activate resets it.
    @Override
    public void setLocalTrsFeedUri(URI uri) throws TeamRepositoryException {
        OsgiServicesManager.INSTANCE.setConfigurationProperty(getClass().getName(), TSP_localTrsFeedUri, uri, true);
    }

    // Same for the provider URI; linkIndexProviderUri and the derived endpoints keep their old
    // values until activate.
    @Override
    public void setLinkIndexProviderUri(URI uri) throws TeamRepositoryException {
        OsgiServicesManager.INSTANCE.setConfigurationProperty(getClass().getName(), TSP_linkIndexProviderUri, uri, true);
    }
    
    // Form body of the update signal; its public fields are what UrlEncodingSerializer writes.
    public static class SignalDTO {
        public String action = "update";
        public String trs;
        private SignalDTO(URI localTrsFeedURI) {
            trs = localTrsFeedURI.toString();
            if (trs.endsWith("/")) {
                trs = trs.substring(0, trs.length()-1);
            }
        }
    }

    // Runs signalRegisterTrsFeeds on the executor.
    private class RegisterTrsFeedAsyncTask implements Runnable {
        @Override
        public void run()
        {
            try {
                LinkIndexService.this.signalRegisterTrsFeeds();
            } catch (TeamRepositoryException e) {
                // Rethrown unchecked; this ends the task, and the exception is held in the Future
                // returned by submit, which activate does not keep.
                throw new RuntimeException(e);
            }
        }
    }
    
    // Runs signalUpdateAppLinkIndexProviders on the executor, with the same handling of a checked
    // failure.
    private class UpdateAppLinkIndexProvidersAsyncTask implements Runnable {
        @Override
        public void run()
        {
            try {
                LinkIndexService.this.signalUpdateAppLinkIndexProviders();
            } catch (TeamRepositoryException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    // The volatile read avoids locking once the client exists, and the second check inside the
    // lock stops two threads from both building one. The client authenticates, uses JSON for
    // bodies, ignores unknown response properties so that partial beans such as QueryResults can
    // bind, and logs at FINE.
    private RestClient getRestClient() throws TeamRepositoryException {
        if (client == null) {
            synchronized(this) {
                if (client == null) {
                    String refererUri = "N/A";  //NON-NLS-1
                    String publicUri = getServerDescriptionService().getPublicUriRoot();
                    if (publicUri != null) {
                        refererUri = new StringBuilder(publicUri).append("/service/").append(LinkIndexService.this.getClass().getName()).toString();
                    }
                    RestClient localClient = getAuthenticatingRestClientService().createClient(true, JsonSerializer.class, JsonParser.class)
                            .setProperty("BeanContext.ignoreUnknownBeanProperties", Boolean.TRUE).setHeader("Referer", refererUri) //NON-NLS-1 
                            .logTo(Level.FINE, log.toJavaLogger());
                    // Published only after full configuration, so other threads never see a
                    // half-built client.
                    client = localClient;
                }
            }
        }
        return client;
    }

    // Records each event in array order; a later event for the same source, type, target and
    // configuration replaces an earlier one in the cache.
    @Override
    public void cacheLinkUpdateEvents(com.ibm.team.links.common.service.ILinkIndexService.LinkUpdateEvent[] events) {
        for (LinkUpdateEvent event : events) {
            linkCache.cacheItem(event.sourceURL, event.linkType, event.targetURL, event.gcURL, event.eventType);
        }
    }

    //make sure we have an absolute URL by prepending jts
    private URI normalizeUri(String uri)
    {
        if (!StringUtils.isEmpty(uri)) {
            if (uri.endsWith("/")) {
                uri = uri.substring(0, uri.length()-1);
            }
            if (uri.startsWith("/")) {  //NON-NLS-1
                String jtsUri = getServerDescriptionService().getJazzTeamServerURI();
                if (jtsUri != null) {
                    URI u = URI.create(jtsUri);
                    try {
                        // The JTS path is replaced, not extended, and a port of -1 is left out of
                        // the result.
                        return new URI(u.getScheme(), null, u.getHost(), u.getPort(), uri, null, null);
                    } catch (URISyntaxException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    return null;
                }
            } else {
                return URI.create(uri);
            }
        } else {
            return null;
        }
    }

    // Replaces the status stored under key with a new entry carrying the given severity and
    // localized message.
    private void addStatus(String key, int severity, String msgKey, Object... args)
    {
        status.put(key, new Status(severity, PLUGIN_ID, msgs.getClientString(msgKey, args)));
    }

    // Same as above, with the exception attached to the entry.
    private void addStatus(String key, int severity, Exception e, String msgKey, Object... args)
    {
        status.put(key, new Status(severity, PLUGIN_ID, msgs.getClientString(msgKey, args), e));
    }
    
    // JTS only; synchronized, so overlapping calls run one at a time. Returns 1 and sets
    // trsFeedRegistrationRequested when setup is unfinished or no provider is known, so activate
    // can retry later. Otherwise it configures the provider in steps (link filter, feed
    // registration, resource-group permissions, query and app access settings) and returns 0. A
    // failure in any step other than a single feed registration records an error status and
    // throws, skipping the later steps.
    @Override
    public synchronized int registerAllConfigAwareTrsFeeds() throws TeamRepositoryException {
        assertIsJts();
        if (!isSetupComplete()) {
            log.infoMsg(NLS_registerTrsFeedsOnNonFinalizedServer);
            trsFeedRegistrationRequested = true;
            return 1;
        } else if (!isLinkIndexProviderPresent()) {
            log.infoMsg(NLS_registerTrsFeedsMissingLDX);
            trsFeedRegistrationRequested = true;
            return 1;
        } else {
            // Cleared before the work starts, so a failure below does not trigger a retry on the
            // next activate.
            trsFeedRegistrationRequested = false;
            assertLdxPresent();
            URI ldxUri = getLinkIndexProviderUri();
            log.debug("Finding and registering TRS feeds to LDX.");
            List<URI> trsFeeds = findTrsFeeds();
            
            //Register trs feeds
            RestClient c = getRestClient();
            // Reads the default data partition config to get its ETag, then posts a construct
            // transformer with If-Match, so the update applies only to the version that was read.
            URI uri = URI.create(ldxUri + "/api/data-partition-config/default"); //NON-NLS-1
            try {
                // Retries up to 10 times, 60000 ms apart, on the default retry conditions.
                RestCall call = c.doGet(uri).setRetryable(10, 60000, RetryOn.DEFAULT).connect();
                String etag = null;
                try {
                    // The call is closed in finally so the connection is released even when the
                    // Etag header is missing and the lookup throws.
                    etag = call.getResponse().getFirstHeader("Etag").getValue();  //NON-NLS-1
                } finally {
                    call.close();
                }
                log.debug("Setting link filter in LDX.  uri={0}, etag={1}", uri, etag);
                // The transformer keeps a triple when its object is a URI, or when the optional
                // match finds any configuration resource in the data.
                ObjectMap body = new ObjectMap().append("constructTransformer", //NON-NLS-N-1
                        "CONSTRUCT { ?s ?p ?o } WHERE { ?s ?p ?o " + //NON-NLS-N-1
                        "OPTIONAL { ?config a <http://open-services.net/ns/config#Configuration>} " + //NON-NLS-N-1
                        "FILTER ( isUri(?o) || bound(?config) ) }"); //NON-NLS-N-1
                int rc = c.doPost(uri, body).setHeader("If-Match", etag).run(); //NON-NLS-1
                addStatus(STATUS_filterRegistration, IStatus.OK, NLS_filterRegistrationSucceeded, rc);
                log.debug("Response code = {0}", rc);
            } catch (Exception e) {
                addStatus(STATUS_filterRegistration, IStatus.ERROR, e, NLS_filterRegistrationFailed, uri, e.getLocalizedMessage());
                throw new TeamRepositoryException(e);
            }
            
            //Only remove trs feed '2' if trs feed is already registered, re-register them if second feed is not registered
            if(!isCheckFirstTime) {
                // Marks each discovered feed whose "2" sibling was also discovered as not yet
                // registered. Example: feeds ".../ccm/trs" and ".../ccm/trs2" put ".../ccm/trs"
                // into the map with false.
                for (URI trsFeed : trsFeeds) {
                    if(trsFeeds.contains(URI.create(trsFeed+TRS_trs2))) {
                        trsFeedMap.put(trsFeed, false);
                    }
                }
                // Reads existing data-source entries, skipped when no provider endpoint exists.
                // The reply may be a bare JSON array or an object holding the array under
                // collection. A parse failure is only logged, which leaves every map entry false.
                URI ldxDsConfigURI = getLqeDsConfigUri();
                if (ldxDsConfigURI != null) {
                    String responseStr = null;
                    try {
                        responseStr = c.doGet(ldxDsConfigURI).getResponseAsString();
                    } catch(Exception e) {
                        log.debug(e);
                        throw new TeamRepositoryException(e);
                    }
                    if(responseStr != null && responseStr.trim().length() > 0) {
                        responseStr = responseStr.trim();
                        JSONArray jsonArray = null;
                        JSONObject jsonObject = null;
                        try {
                            if(responseStr.charAt(0) == '[') {
                                jsonArray = (JSONArray) JSONObject.parseAny(new StringReader(responseStr));
                            } else {
                                jsonObject = (JSONObject) JSONObject.parseAny(new StringReader(responseStr));
                                if(jsonObject != null && jsonObject.size() > 0) {
                                    jsonArray = (JSONArray) jsonObject.get(COLLECTION);
                                }
                            }
                        } catch(IOException e) {
                            log.debug(e);
                        }
                        if(jsonArray != null && jsonArray.size() > 0) {
                            Iterator itr = jsonArray.iterator();
                            while(itr.hasNext()) {
                                JSONObject obj = (JSONObject) itr.next();
                                // Entries with fewer than two properties cannot carry both label
                                // and url, so they are skipped.
                                if(obj == null || obj.size() < 2)
                                    continue;
                                String labelVal = (String) obj.get(LABEL);
                                String urlVal = (String) obj.get(URL);
                                // An existing entry with a links_ label whose url ends in "trs"
                                // and is one of the mapped feeds marks that feed as registered.
                                if(labelVal != null && urlVal != null && labelVal.startsWith(LABEL_links_) && 
                                        urlVal.endsWith(TRS_trs) && trsFeedMap.containsKey(URI.create(urlVal))) {
                                    trsFeedMap.put(URI.create(urlVal), true);
                                }
                            }
                        }
                        // Set only when the reply was non-empty, so an empty reply makes the next
                        // call read it again.
                        isCheckFirstTime = true;
                    }
                }
            }
            // Chooses one feed of each pair. When the plain feed is registered, its "2" sibling is
            // dropped; otherwise the plain feed is dropped and the sibling is registered. Feeds
            // without a sibling are not in the map and stay in the list.
            Set<Map.Entry<URI, Boolean>> entrySet = trsFeedMap.entrySet();
            for (Map.Entry<URI, Boolean> entry : entrySet) {
                if(entry.getValue() == true) {
                    trsFeeds.remove(URI.create(entry.getKey()+TRS_trs2));
                } else {
                    trsFeeds.remove(entry.getKey());
                }
            }
            log.debug("Found {0} trs feeds to register", trsFeeds.size());
            Pattern p = Pattern.compile("[^/]+//[^/]+/([^/]+).*"); //NON-NLS-1
            for (URI trsFeed : trsFeeds) {
                String label = LABEL_links_;
                Matcher m = p.matcher(trsFeed.toString());
                label += m.matches() ? m.group(1) : "X";
                // A feed that is already registered comes back as 409, which registerTrsFeed
                // records as OK.
                registerTrsFeed(trsFeed, label);
            }
            
            //Grant the functional users query access to the default index resource group.
            uri = URI.create(ldxUri + "/resourcegroups"); //NON-NLS-1
            try {
                // Only the group whose group-href is the default index resource group is changed.
                // Its permissions-href is a path, so it is joined to the provider's scheme and
                // authority.
                ObjectList items = c.doGet(uri).getResponse(ObjectMap.class).getObjectList("items"); 
                for (ObjectMap m : items.elements(ObjectMap.class)) {
                    if (m.getString("group-href").equals("x-lqe:default-index-resource-group")) {
                        String eTag = m.getString("permissions-etag");
                        String href = m.getString("permissions-href");
                        String uri2 = new StringBuilder(ldxUri.getScheme()).append("://").append(ldxUri.getAuthority()).append(href).toString();
                        ObjectMap permissions = c.doGet(uri2).getResponse(ObjectMap.class);
                        ObjectList authorizedUsers = permissions.getObjectList("authorizedUsers"); 
                        if (authorizedUsers == null) {
                            authorizedUsers = new ObjectList();
                            permissions.put("authorizedUsers", authorizedUsers); 
                        }
                        // Only ids not already authorized are added, so repeated runs do not
                        // duplicate users.
                        Set<String> existingIds = new HashSet<String>();
                        for (ObjectMap user : authorizedUsers.elements(ObjectMap.class)) {
                            existingIds.add(user.getString("id")); 
                        }
                        boolean needsUpdate = false;
                        for (String userId : new String[]{"lqe_user", "rm_user", "jts_user", "ccm_user", "qm_user", "dm_user"}) {
                            if (!existingIds.contains(userId)) {
                                authorizedUsers.add(new ObjectMap().append("id", userId).append("type", "JTS_USER").append("name", userId)); 
                                needsUpdate = true;
                            }
                        }
                        // The PUT is sent only when something was added, with If-Match set to the
                        // group's permissions ETag; otherwise 304 is recorded in status as not
                        // modified.
                        if (needsUpdate) {
                            int rc = c.doPut(uri2, permissions).setHeader("If-Match", eTag).run(); //NON-NLS-1
                            log.debug("Response code = {0}", rc);
                            addStatus(STATUS_userPermissionRegistration, IStatus.OK, NLS_userPermisionRegistrationSucceeded, rc);
                        } else {
                            addStatus(STATUS_userPermissionRegistration, IStatus.OK, NLS_userPermisionRegistrationSucceeded, 304);  //Not modified
                        }
                    }
                }
            } catch (Exception e) {
                addStatus(STATUS_userPermissionRegistration, IStatus.ERROR, e, NLS_userPermissionRegistrationFailed, uri, e.getLocalizedMessage());
                throw new TeamRepositoryException(e);
            }

            // Reads the query config ETag and posts query.accessControlEnabled set to true under
            // If-Match. The outcome is stored under the disableQueryConfigAcl key.
            uri = URI.create(ldxUri + "/api/query-config"); //NON-NLS-1
            try {
                RestCall call = c.doGet(uri).connect();
                String etag = null;
                try {
                    etag = call.getResponse().getFirstHeader("Etag").getValue();  //NON-NLS-1
                } finally {
                    call.close();
                }
                log.debug("Disabling ACL in LDX.  uri={0}, etag={1}", uri, etag);
                ObjectMap body = new ObjectMap().append("query.accessControlEnabled", true); //NON-NLS-N-1
                int rc = c.doPost(uri, body).setHeader("If-Match", etag).run(); //NON-NLS-1
                addStatus(STATUS_disableQueryConfigAcl, IStatus.OK, NLS_disableQueryConfigAclSucceeded, rc);
                log.debug("Response code = {0}", rc);
            } catch (Exception e) {
                addStatus(STATUS_disableQueryConfigAcl, IStatus.ERROR, e, NLS_disableQueryConfigAclFailed, uri, e.getLocalizedMessage());
                throw new TeamRepositoryException(e);
            }

            // Same ETag pattern for the app config, posting app.useAccessControl20 set to false.
            uri = URI.create(ldxUri + "/api/app-config"); //NON-NLS-1
            try {
                RestCall call = c.doGet(uri).connect();
                String etag = null;
                try {
                    etag = call.getResponse().getFirstHeader("Etag").getValue();  //NON-NLS-1
                } finally {
                    call.close();
                }
                log.debug("Disabling ACL in LDX.  uri={0}, etag={1}", uri, etag);
                ObjectMap body = new ObjectMap().append("app.useAccessControl20", false); //NON-NLS-N-1
                int rc = c.doPost(uri, body).setHeader("If-Match", etag).run(); //NON-NLS-1
                addStatus(STATUS_disableAppConfigAcl, IStatus.OK, NLS_disableAppConfigAclSucceeded, rc);
                log.debug("Response code = {0}", rc);
            } catch (Exception e) {
                addStatus(STATUS_disableAppConfigAcl, IStatus.ERROR, e, NLS_disableAppConfigAclFailed, uri, e.getLocalizedMessage());
                throw new TeamRepositoryException(e);
            }
            
            
            // Reached only when every step that can throw has succeeded.
            return 0;
        }
    }

    // Posts one data-source registration for the feed to the ds-configs endpoint. The result is
    // recorded under a status key that includes the label, so each feed keeps its own entry.
    // Failures are recorded rather than thrown, so one bad feed does not stop the others.
    private void registerTrsFeed(URI trsFeed, final String label) throws TeamRepositoryException
    {
        RestClient c = getRestClient();
        String statusKey = STATUS_trsRegistration + "_" + label;
        DsRegisterBean b = new DsRegisterBean(trsFeed, label);
        URI uri = getLqeDsConfigUri();
        try {
            log.debug("Registering TRS feed {0} with label {1} to {2}.", trsFeed, label, uri);
            // Retries on any error code except 409, because a conflict does not change on retry.
            // Codes below 400 do not trigger a retry.
            RetryOn retryOn = new RetryOn() {
                @Override
                public boolean onCode(int rc) {
                    if (rc >= 400 && rc != 409) {
                        return true;
                    } else  {
                        return false;
                    }
                }};
            // Up to 10 retries, 5000 ms apart.
            int rc = c.doPost(uri, b).setRetryable(10, 5000, retryOn).run();
            log.debug("Return code: {0}", rc);
            addStatus(statusKey, IStatus.OK, NLS_trsFeedRegistered, trsFeed);
        } catch (RestCallException e) {
            if (e.getResponseCode() == 409) {
                //Conflict means the feed was already registered, so we want to ignore this condition
                addStatus(statusKey, IStatus.OK, NLS_trsFeedAlreadyRegistered, trsFeed);
            } else {
                log.debug(e);
                // The ds-configs URI is resolved again only for the message; it is the same cached
                // value as uri.
                addStatus(statusKey, IStatus.ERROR, e, NLS_trsRegistrationFailed, trsFeed, getLqeDsConfigUri(), e.getLocalizedMessage());
            }
        }
    }

    // Posts an empty body to the registerTrsFeeds resource of the JTS link index service found
    // through discovery. If none is found, only an error is logged; a failed call is recorded in
    // status and logged, not thrown.
    public void signalRegisterTrsFeeds() throws TeamRepositoryException {
        log.debug("Sending TRS feed registration request to JTS");
        RestClient c = getRestClient();
        URI jtsLis = findJtsLinkIndexService();
        if (jtsLis == null) {
            log.errorMsg(NLS_couldNotFindJtsLinkIndexService);
        } else {
            URI uri = URI.create(jtsLis + "/registerTrsFeeds"); //NON-NLS-1
            try {
                // Up to 10 retries, 5000 ms apart.
                c.doPost(uri, null).setRetryable(10, 5000, null).run();
                addStatus(STATUS_trsRegistrationSignal, IStatus.OK, NLS_registerTrsFeedsCallSuccessful, uri);
                log.debugMsg(NLS_registerTrsFeedsCallSuccessful, uri);
            } catch (RestCallException e) {
                addStatus(STATUS_trsRegistrationSignal, IStatus.ERROR, NLS_registerTrsFeedsCallFailed, uri, e.getLocalizedMessage());
                log.errorMsg(NLS_registerTrsFeedsCallFailed, e, uri, e.getLocalizedMessage());
            }
        }
    }

    // Sends the provider URI to every non-JTS link index service found by discovery, one after
    // another. Each failure is recorded without stopping the rest.
    public void signalUpdateAppLinkIndexProviders() throws TeamRepositoryException {
        log.debug("Sending link index provider information to all applications");
        List<URI> addresses = findAppLinkIndexServices();
        for (URI addr : addresses) {
            signalUpdateAppLinkIndexProvider(addr);
        }
    }

    // Puts this server's provider URI into the application's linkIndexProviderUri resource. The
    // status key is shared by all applications, so after the loop it shows only the last
    // application's result.
    private void signalUpdateAppLinkIndexProvider(URI appLisUri) throws TeamRepositoryException
    {
        log.debug("Sending link index provider information to application {0}", appLisUri);
        assertIsJts();
        RestClient c = getRestClient();
        URI ldxUri = getLinkIndexProviderUri();
        // The provider URI may be null when none was found; it is sent as is.
        URI u = URI.create(appLisUri + "/linkIndexProviderUri");
        try {
            c.doPut(u, ldxUri).setRetryable(10, 5000, null).run();
            addStatus(STATUS_linkIndexProviderUpdateSignal, IStatus.OK, NLS_linkIndexProviderUpdateSignalSuccessful, u);
            log.debugMsg(NLS_linkIndexProviderUpdateSignalSuccessful, u);
        } catch (RestCallException e) {
            addStatus(STATUS_linkIndexProviderUpdateSignal, IStatus.ERROR, NLS_linkIndexProviderUpdateSignalFailed, u, e.getLocalizedMessage());
            log.errorMsg(NLS_linkIndexProviderUpdateSignalFailed, e, u, e.getLocalizedMessage());
        }
    }

    // Asks the listener service each time instead of caching, so the answer reflects the current
    // state.
    private boolean isSetupComplete() {
        return getServerSetupCompleteListenerService().isSetupComplete();
    }

    // Collects TRS feed URIs advertised through discovery and returns an empty list when discovery
    // is not set up.
    private List<URI> findTrsFeeds() throws TeamRepositoryException
    {
        IDiscoveryHelper h = getDiscoveryHelper();
        List<URI> l = new ArrayList<URI>();
        if (h == null) {
            return l;
        }
        try {
            // Services of either TRS provider type are kept only if their domain property names
            // the configuration namespace.
            for (IServiceResource r : h.getServices(new String[]{"http://galbenia.net/ns/trs#TrackedResourceSetProvider", "http://open-services.net/ns/core/trs#TrackedResourceSet"}, null)) {
                    IServiceResourceProperty p = r.getProperty("http://open-services.net/ns/core#domain");
                    if (p != null && "http://open-services.net/ns/config#".equals(p.getResourceURI())) {
                        // The tracked resource set is taken from the first of two property
                        // namespaces that holds it; a service with neither is skipped.
                        p = r.getProperty("http://galbenia.net/ns/trs#trackedResourceSet");
                        if (p == null) {
                            p = r.getProperty("http://open-services.net/ns/core/trs#trackedResourceSet");
                        }
                        if (p != null) {
                            l.add(URI.create(p.getResourceURI()));
                        }
                    }
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
        return l;
    }

    // Returns null when no JTS discovery service is configured. Otherwise it returns a helper
    // whose cache is reset first, so each lookup sees current registrations.
    private IDiscoveryHelper getDiscoveryHelper()
    {
        String jtsScr = getServerDescriptionService().getJazzTeamServerDiscoveryService();
        if (jtsScr == null) {
            log.debug("DiscoveryHelper not found.  Application not set up.");
            return null;
        } else {
            IDiscoveryHelper h = Discovery.getHelper(jtsScr);
            log.debug("Discovery helper={0}, url={1}", h, jtsScr);
            h.resetCache();
            return h;
        }
    }

    // Resolves once and caches. The property comes first, normalised by normalizeUri; otherwise it
    // uses a discovered feed whose URI starts with this server's public root plus "/", and if
    // several match, the last one found wins. A null result is not cached, so the lookup repeats
    // on each call until something is found.
    @Override
    public URI getLocalTrsFeedUri() throws TeamRepositoryException
    {
        if (localTrsFeedUri == null) {
            localTrsFeedUri = normalizeUri(getStringConfigProperty(TSP_localTrsFeedUri));
            if (localTrsFeedUri == null) {
                String publicURI = new StringBuilder(String.valueOf(getServerDescriptionService().getPublicUriRoot())).append("/").toString();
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

    // Property first, then discovery; a null result is tried again on the next call.
    @Override
    public URI getLinkIndexProviderUri() throws TeamRepositoryException
    {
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
    
    private URI getLqeSignalUri() throws TeamRepositoryException
    {
        if (!isLinkIndexProviderPresent()) {
            return null;
        } else {
            if (lqeSignalUri == null) {
                lqeSignalUri = URI.create(getLinkIndexProviderUri() + "/index-manager"); //NON-NLS-1
            }
            return lqeSignalUri;
        }
    }
    
    // Same pattern for the query endpoint, sparql-variable-config.
    private URI getLqeQueryUri() throws TeamRepositoryException
    {
        if (!isLinkIndexProviderPresent()) {
            return null;
        } else {
            if (lqeQueryUri == null) {
                lqeQueryUri = URI.create(getLinkIndexProviderUri() + "/sparql-variable-config"); //NON-NLS-1
            }
            return lqeQueryUri;
        }
    }
    
    // Same pattern for api/ds-configs, used both to register feeds and to read existing
    // registrations.
    private URI getLqeDsConfigUri() throws TeamRepositoryException
    {
        if (!isLinkIndexProviderPresent()) {
            return null;
        } else {
            if (lqeDsConfigUri == null) {
                lqeDsConfigUri = URI.create(getLinkIndexProviderUri() + "/api/ds-configs"); //NON-NLS-1
            }
            return lqeDsConfigUri;
        }
    }

    // Among discovered link provider services, returns the first whose service URI starts with the
    // JTS URI, or null if none does.
    private URI findJtsLinkIndexService() throws TeamRepositoryException
    {
        IDiscoveryHelper h = getDiscoveryHelper();
        if (h == null) {
            return null;
        } else {
            try {
                for (IServiceResource r : h.getServices("http://galbenia.net/xmlns/foundation/1.0/LinkProvider", null)) {
                    String uri = r.getProperty("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/service").getResourceURI();  //NON-NLS-1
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
    }

    // The complement of findJtsLinkIndexService: every link provider service whose URI is not
    // under the JTS URI.
    private List<URI> findAppLinkIndexServices() throws TeamRepositoryException
    {
        IDiscoveryHelper h = getDiscoveryHelper();
        List<URI> l = new ArrayList<URI>();
        if (h == null) {
            return l;
        } else {
            try {
                for (IServiceResource r : h.getServices("http://galbenia.net/xmlns/foundation/1.0/LinkProvider", null)) {
                    String uri = r.getProperty("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/service").getResourceURI();  //NON-NLS-1
                    String jtsUri = getServerDescriptionService().getJazzTeamServerURI();
                    if (!uri.startsWith(jtsUri)) {
                        l.add(URI.create(uri));
                    }
                }
                return l;
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            }
        }
    }


    // Returns the context root of the first discovered application whose linkIndexProvider literal
    // is exactly "true", or null.
    private URI findLinkIndexServiceProvider() throws TeamRepositoryException
    {
        IDiscoveryHelper h = getDiscoveryHelper();
        if (h == null) {
            return null;
        } else {
            try {
                for (IServiceResource r : h.getServices("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/Application", null)) {
                    IServiceResourceProperty p = r.getProperty("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/linkIndexProvider");  //NON-NLS-1
                    if (p != null && Boolean.TRUE.toString().equals(p.getLiteral())) {
                        return URI.create(r.getProperty("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/contextRoot").getLiteral());  //NON-NLS-1
                    }
                }
                return null;
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            }
        }
    }
    
    // In-memory cache of link create and delete events, keyed by configuration, target and source.
    // Each item sits both in a nested map for lookup and in a doubly linked list in insertion
    // order. Every item expires its creation time plus the same cacheExpirationMillis, so the list
    // head is the oldest and the first to expire. The write lock is reentrant, so helpers that
    // lock again while it is held still work.
    public class LinkCache {
        private final ReadWriteLock lock = new ReentrantReadWriteLock();
        private final Lock readLock = lock.readLock();
        private final Lock writeLock = lock.writeLock();
        /**
         * Number of items in the list and the map, kept in step with both under the write lock.
         */
        private AtomicInteger size = new AtomicInteger();
        /**
         * Head is the oldest item and tail the newest.
         */
        private LinkTripleCachedItem first;
        private LinkTripleCachedItem last;

        //This is a 3 level map: 1st level is by gcURL, 2nd level is by target URL, 3rd level is by source URL
        //The values are collections of LinkTripleCachedItems.  We use a collection here as we'll need to find by linkType as the last step.  These collections will usually be very small or empty.
        private Map<String, Map<String, Map<String, Collection<LinkTripleCachedItem>>>> gcMap = new HashMap<String, Map<String,Map<String,Collection<LinkTripleCachedItem>>>>();
        
        /**
         * Adds an event, then expires items past their date and, if the size now exceeds
         * cacheMaximumSize, evicts the oldest. Example: with a maximum of 2 and two live items, a
         * third add evicts the first. Only one item is evicted per add.
         */
        public void cacheItem(String sourceURL, String linkType, String targetURL, String gcURL, EventType eventType) {
            // With caching off, events are dropped.
            if (cacheMaximumSize <= 0) return;  //caching disabled
            LinkTripleCachedItem cachedItem = new LinkTripleCachedItem(sourceURL, linkType, targetURL, gcURL, eventType);
            log.debug("LinkCache.cacheItem() -->\n{0}", cachedItem);
            writeLock.lock();
            try {
                cachedItem.inCache = true;
                // Counted before addToMap, because addToMap may expire a replaced duplicate, which
                // decrements the count.
                size.incrementAndGet();
                addToMap(cachedItem);
                addToLinkedList(cachedItem);
                expireItemsByDate();
                if (size.intValue() > cacheMaximumSize) {
                    this.expireItem(this.first);
                }
            } finally {
                writeLock.unlock();
            }
            log.debug("LinkCache.cacheItem() <--");
        }

        /**
         * Removes the item from the map and the list at most once. The inCache flag stops a second
         * removal when both combineWithRemoteLinks and date expiry reach the same item.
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

        /**
         * Pops the head while its expiration is before now, and stops at the first item that has
         * not expired.
         */
        private void expireItemsByDate() {
            Date now = new Date(System.currentTimeMillis());
            log.debug("LinkCache.expireItemsByDate() -->");
            writeLock.lock();
            try {
                while (this.first != null && this.first.expiration.before(now)) {
                    expireItem(this.first);
                }
            } finally {
                writeLock.unlock();
            }
            log.debug("LinkCache.expireItemsByDate() <--");
        }
        
        /**
         * Snapshot of the list from oldest to newest, taken under the read lock.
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
         * Drops all items at once by resetting the size, both list ends and the map.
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

        //TODO: Use a sorted set here instead?  The Java SortedSet members (Tree and Skiplist set implementations)  don't support constant time removal, while the linked list implementation does.
        private void addToLinkedList(LinkTripleCachedItem cachedItem) {
            // Appends at the tail; an empty list has both ends null.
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
         * Unlinks in constant time by fixing the neighbours' pointers and, at either end, first or
         * last.
         */
        private void removeFromLinkedList(LinkTripleCachedItem cachedItem) {
            LinkTripleCachedItem previous = cachedItem.previous;
            LinkTripleCachedItem next = cachedItem.next;
            if (previous == null) {
                first = next;
            } else {
                previous.next = next;
                cachedItem.previous = null;
            }
            if (next == null) {
                last = previous;
            } else {
                next.previous = previous;
                cachedItem.next = null;
            }
        }

        /**
         * Walks or creates the three map levels, then adds the item. An earlier item with the same
         * link type under the same configuration, target and source is then expired, so at most
         * one item per link type remains. Example: a create followed by a delete of the same link
         * leaves only the delete.
         */
        private void addToMap(LinkTripleCachedItem cachedItem) {
            Map<String, Map<String, Collection<LinkTripleCachedItem>>> targetMap = gcMap.get(cachedItem.gcURL);
            if (targetMap == null) {
                targetMap = new HashMap<String, Map<String, Collection<LinkTripleCachedItem>>>();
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

            //Expire an older cached item with the same source, target, gcURL and link type, if any.
            LinkTripleCachedItem duplicateToExpire = null;
            scan: if (!cachedItems.isEmpty()) {
                LinkTripleCachedItem potentialDuplicate = null;
                for (Iterator<LinkTripleCachedItem> iterator = cachedItems.iterator(); iterator.hasNext(); ) {
                    potentialDuplicate = iterator.next();
                    if (potentialDuplicate.linkType.equals(cachedItem.linkType)) {
                        duplicateToExpire = potentialDuplicate;
                        break scan;
                    }
                }
            }

            // Added before the duplicate is expired, so removing the duplicate never empties and
            // drops the collection and maps this new item is being placed in.
            cachedItems.add(cachedItem);
            if (duplicateToExpire != null) {
                expireItem(duplicateToExpire);
            }
        }

        /**
         * Removes the item and prunes each level that becomes empty. It expects the item at all
         * three levels, which expireItem ensures by checking inCache first.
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
                    if(targetMap.isEmpty()) {
                        //remove empty maps to avoid a memory leak in case the gc value changes constantly
                        gcMap.remove(cachedItem.gcURL);
                    }
                }
            }
        }
        
        /**
         * Returns cached items for the configuration, any listed target and any listed link type,
         * grouped by target and source. An empty result is returned when caching is off.
         */
        public LinkTripleCacheResult getCachedLinks(String[] targetURLs, String gcURL, String[] linkTypes) {
            LinkTripleCacheResult cacheResult = new LinkTripleCacheResult();
            if (cacheMaximumSize <= 0) return cacheResult; //caching disabled
            Set<String> linkTypesSet = new HashSet<String>();
            for (String linkType : linkTypes) {
                linkTypesSet.add(linkType);
            }
            Date now = new Date(System.currentTimeMillis());
            readLock.lock();
            try {
                //First, check if we need to expire items; the read lock is released while expiring
                if (this.first != null && this.first.expiration.before(now)) {
                    // ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so the
                    // read lock is released before expiring and taken again afterwards; other
                    // threads may change the cache in that gap.
                    readLock.unlock();
                    expireItemsByDate();
                    readLock.lock();
                }
                Map<String, Map<String, Collection<LinkTripleCachedItem>>> targetMap = gcMap.get(gcURL);
                if (targetMap != null) {
                    for (String targetURL : targetURLs) {
                        Map<String, Collection<LinkTripleCachedItem>> sourceMap = targetMap.get(targetURL);
                        if (sourceMap != null) {
                            for (Iterator<Collection<LinkTripleCachedItem>> sourceIterator = sourceMap.values().iterator(); sourceIterator.hasNext(); ) {
                                Collection<LinkTripleCachedItem> cachedItems = sourceIterator.next();
                                for (LinkTripleCachedItem cachedItem : cachedItems) {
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

    // Cached items matching one query, grouped by target and then source, so each remote link can
    // be matched by looking up its own target and source.
    private class LinkTripleCacheResult {
        //This is a 2 level map: 1st level is target URL, 2nd level is source URL
        //The values are collections of LinkTripleCachedItems.  We use a collection here as we'll need to find by linkType.  These collections will usually be very small or empty.
        private Map<String, Map<String, Collection<LinkTripleCachedItem>>> targetMap = new HashMap<String, Map<String, Collection<LinkTripleCachedItem>>>();

        private LinkTripleCacheResult() {
        }

        private void add(LinkTripleCachedItem cachedItem) {
            Map<String, Collection<LinkTripleCachedItem>> sourceMap = targetMap.get(cachedItem.targetURL);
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

        /**
         * Merges cached events into the remote list in place. A cached creation that the provider
         * already returns is expired; a cached deletion removes the matching remote link. Then
         * pending cached creations are appended, and cached deletions that matched nothing are
         * expired. Example: remote [A] with cached {delete A, create B} gives [B], and the
         * deletion of A stays cached.
         */
        private List<LinkTriple> combineWithRemoteLinks(List<LinkTriple> remoteLinks) {
            // With caching off, the remote list is returned untouched.
            if (cacheMaximumSize <= 0) return remoteLinks; //caching disabled
            if(targetMap.isEmpty()) {
                log.debug("LinkTripleCacheResult.combineWithRemoteLinks() -->"); //NON-NLS-1
                log.debug("empty cacheResult"); //NON-NLS-1
                log.debug("LinkTripleCacheResult.combineWithRemoteLinks() <--"); //NON-NLS-1
                return remoteLinks;
            } else 
            { 
              log.debug("LinkTripleCacheResult.combineWithRemoteLinks() -->"); //NON-NLS-1
              //match remote links against the cached items
              Iterator<LinkTriple> remoteLinkIterator = remoteLinks.iterator();
              List<LinkTriple> prunedRemoteLinks = new ArrayList<LinkTriple>();
              Set<LinkTripleCachedItem> currentDeletedCacheLinks = new HashSet<LinkTripleCachedItem>();
              while(remoteLinkIterator.hasNext()) {
                  LinkTriple remoteLink = remoteLinkIterator.next();
                  Map<String, Collection<LinkTripleCachedItem>>sourceMap = targetMap.get(remoteLink.targetURL);
                  if(sourceMap != null) {
                      Collection<LinkTripleCachedItem> sourceCollection = sourceMap.get(remoteLink.sourceURL);
                      if(sourceCollection != null) {
                          Iterator<LinkTripleCachedItem>cachedItems = sourceCollection.iterator();
                          while(cachedItems.hasNext()) { //looping here since there may be several link types for the same sourceURL and targetURL pair
                              LinkTripleCachedItem cachedItem = cachedItems.next();
                              if(cachedItem.linkType.equals(remoteLink.linkType)) {
                                  // The provider has caught up with this creation, so the cached
                                  // copy is expired and the remote link kept. Removing it from
                                  // this result also stops the loop below from adding it a second
                                  // time.
                                  if(cachedItem.eventType == EventType.LINK_CREATED) { 
                                      // remove cache and return remote 
                                      cachedItems.remove();
                                      linkCache.expireItem(cachedItem);
                                  } else {
                                      // the link was deleted: drop the remote link and keep the cached deletion
                                      remoteLinkIterator.remove();
                                      // prunedRemoteLinks is used only for the debug log further
                                      // down.
                                      prunedRemoteLinks.add(remoteLink);
                                      currentDeletedCacheLinks.add(cachedItem);
                                  }
                              }
                          }
                      }
                  }
              }
              
              //add the remaining "created" cached links to the result, and expire
              //the "deleted" cached links that matched no remote link
              for (Iterator<Map<String, Collection<LinkTripleCachedItem>>> cachedTargetMapIterator = targetMap.values().iterator(); 
                      cachedTargetMapIterator.hasNext(); ) {
                  Map<String, Collection<LinkTripleCachedItem>> sourceMap = cachedTargetMapIterator.next();
                  for (Iterator<Collection<LinkTripleCachedItem>> sourceCollectionIterator = sourceMap.values().iterator(); 
                          sourceCollectionIterator.hasNext(); ) {
                      Collection<LinkTripleCachedItem> sourceCollection = sourceCollectionIterator.next();
                      for (Iterator<LinkTripleCachedItem> cachedItemIterator = sourceCollection.iterator(); cachedItemIterator.hasNext(); ) {
                          LinkTripleCachedItem cachedItem = cachedItemIterator.next();
                          // LinkTripleCachedItem extends LinkTriple, so a pending cached creation
                          // is added to the result list directly.
                          if(cachedItem.eventType == EventType.LINK_CREATED) {
                              remoteLinks.add(cachedItem);
                          } else {
                              // only delete from cache if it didn't match a remote link in the previous loop
                              if (!currentDeletedCacheLinks.contains(cachedItem) ) {
                                  cachedItemIterator.remove();
                                  linkCache.expireItem(cachedItem);
                              }
                          }
                      }
                      // Empty source collections are pruned from this result only; the cache
                      // itself prunes its maps in removeFromMap.
                      if(sourceCollection.isEmpty()) {
                          sourceCollectionIterator.remove();
                      }
                  }
                  if(targetMap.isEmpty()) {
                      cachedTargetMapIterator.remove();
                  }
              }

              // Cached additions are told apart from remote rows by their type, because both sit
              // in the same list.
              if (log.isDebugEnabled()) {
                  log.debug("remote links pruned from result by cache:");  //NON-NLS-1
                  for (LinkTriple remoteLink : prunedRemoteLinks) {
                      log.debug(LinkIndexService.toString(remoteLink));
                  }
                  log.debug("cached links added to result:"); //NON-NLS-1
                  for (LinkTriple remoteLink : remoteLinks) {
                      if (remoteLink instanceof LinkTripleCachedItem) {
                          log.debug(LinkIndexService.toString(remoteLink));
                      }
                  }
                  log.debug("LinkTripleCacheResult.combineWithRemoteLinks() <--"); //NON-NLS-1
              }
              // Returns the same list instance that was passed in, now modified.
              return remoteLinks;
            }
        }
        
    }

    // Lists cached items from oldest to newest for diagnostics.
    @Override
    public LinkQueryResults debugGetCache()
    {
        LinkQueryResults results = new LinkQueryResults();
        
        results.links =  linkCache.debugGetAll();
        return results;
    }
    
    @Override
    public void debugFlushCache()
    {
        // Empties the cache in one step; later queries see only provider results until new events
        // arrive.
        linkCache.debugFlushAll();
    }
    
    // A cached event. It extends LinkTriple so it can be returned among query results, and adds
    // the configuration, event type and expiry, plus list links used only by LinkCache.
    @SuppressWarnings("serial") //NON-NLS-1
    public class LinkTripleCachedItem extends LinkTriple {
        public String gcURL;
        public EventType eventType;
        public Date expiration;

        private LinkTripleCachedItem(String sourceURL, String linkType, String targetURL, String gcURL, EventType eventType) {
            super(sourceURL, linkType, targetURL);
            this.gcURL = gcURL;
            this.eventType = eventType;
            // The expiry is fixed at creation; with the default of 300000, an event cached at time
            // t expires five minutes later.
            this.expiration = new Date(System.currentTimeMillis() + cacheExpirationMillis);
        }

        //The rest is implementation detail added for timestamp-based cache eviction maintenance and cache size maintenance
        private LinkTripleCachedItem previous = null;
        private LinkTripleCachedItem next = null;
        /**
         * True while the item is linked into the cache; cacheItem sets it and expireItem clears
         * it.
         */
        private boolean inCache = true;
        
        @Override
        public String toString() {
            return JsonSerializer.DEFAULT_LAX_READABLE.toString(this);
        }
    }

    // Guard for operations that change provider settings or push settings to other applications.
    private void assertIsJts() throws TeamRepositoryException
    {
        if (!isJTS) {
            throw new TeamRepositoryException("This method can only be called from JTS.");
        }
    }

    //Utility methods

    private boolean isMigrationInProgress() {
        // Read from repository service properties, defaulting to false when the property is unset.
        return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.migratingRepository", false);
    }

    // Only the JTS asks the rename progress service; a lookup failure is logged and treated as no
    // rename in progress.
    private boolean isGlobalRenameInProgress() {
        boolean isRenameInProgress = false;
        try {
            if(isJTS) {
                isRenameInProgress = this.getService(IGlobalServerRenameProgressService.class).isApplicationRenameInProgress();  
            }
        } catch (TeamRepositoryException e1) {
            log.error(e1);
        }
        return isRenameInProgress;
    }
    
    // Readable JSON form used in debug logging.
    private static String toString(Object o) {
        return JsonSerializer.DEFAULT_LAX_READABLE.toString(o);
    }

    // Beans for the SPARQL JSON results: results.bindings holds one row per match, and each
    // variable holds a type and a value. Properties the beans do not declare are ignored because
    // of the client setting in getRestClient.
    public static class QueryResults {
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

    // JSON body for registering one TRS feed at the ds-configs endpoint. The fixed values set
    // indexing thread counts, refresh rate, incremental updates and the authentication type.
    public static class DsRegisterBean {
        public boolean continueWithIncrementalUpdate = true;
        public String maxIncrementalIndexingThreads = "2";
        public String label;
        public String maxBaseIndexingThreads = "2";
        public ObjectMap authProperties = new ObjectMap().append("authType", "jts-preconfigured"); //NON-NLS-N-1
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
    
    //Service accessors
    private IServerDescriptionService getServerDescriptionService() {
        // Each accessor looks up one of the services required by the annotation at every call.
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
