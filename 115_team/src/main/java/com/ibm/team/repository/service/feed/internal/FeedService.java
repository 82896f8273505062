/*
 * Serves HTTP GET requests for a change-event feed. The request parameters are copied, and each
 * recognized control parameter is parsed and removed from the copy. A registered query provider
 * then selects change events, which become feed entries rendered as one document in the chosen
 * format. A shared document cache, keyed by format and the provider's cache key, can answer a
 * request before any query runs. A per-service entry cache, keyed by each event's state ID, skips
 * re-rendering. activate must run first, because init reads the configuration and builds the entry
 * cache, counters and event-type map that request handling uses.
 */
package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.repository.common.CSRFException;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.feeds.IFeedEventType;
import com.ibm.team.repository.common.feeds.IFeedEventTypeManager;
import com.ibm.team.repository.common.internal.IFeedService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.Base64;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.ProvidesService;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.feed.DefaultEventRenderer;
import com.ibm.team.repository.service.feed.FeedBadRequestException;
import com.ibm.team.repository.service.feed.FeedItemNotFoundException;
import com.ibm.team.repository.service.feed.IChangeEventRenderer;
import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.repository.service.feed.IFeedFactory;
import com.ibm.team.repository.service.feed.IFeedItemQuery;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service that renders change events as RSS, Atom or activity stream feeds over HTTP.
 * 
 * The feed can be configured via query parms:
 * <ul>
 * <li>feedType=(atom|rss|activitystream) selects the format of the feed document</li>
 * <li>provider={providerId} gets the items from the registered query provider with the matching provider ID</li>
 * <li>maxResults={number} limits the number of entries in the feed based on the passed number</li>
 * <li>since={timestamp} limits the feed to events since the requested time</li>
 * </ul>
 */
@Service(
  requiredServices = { IContextManagerService.class, ICounterService.class, IFeedThrottleService.class, IPermissionService.class, IRepositoryItemService.class, IServerDescriptionService.class }, 
  provides = { @ProvidesService(service = IFeedService.class, uriAlias = "events") }, 
  configProperties = {
      @ConfigProperty(
          name = FeedService.CONFIG_PROPERTY_FEED_RENDER_SCHEME,
          type = "STRING", 
          required = true, 
          updatePolicy = UpdatePolicy.SERVICE_RESTART_REQUIRED,
          accessPolicy = AccessPolicy.OPEN,
          displayableName = "%feedService.configurationProperty.feed.render.scheme.displayableName",
          description = "%feedService.configurationProperty.feed.render.scheme.description",
          defaultValue = "atom1.0"),   
      @ConfigProperty(
          name = FeedService.CONFIG_PROPERTY_FEED_QUERY_MAX_ENTRIES,
          type = "INTEGER", 
          required = true, 
          updatePolicy = UpdatePolicy.SERVICE_RESTART_REQUIRED,
          accessPolicy = AccessPolicy.OPEN,
          displayableName = "%feedService.configurationProperty.feed.query.maxentries.displayableName",
          description = "%feedService.configurationProperty.feed.query.maxentries.description",
          defaultValue = "1000"),   
      @ConfigProperty(
          name = FeedService.CONFIG_PROPERTY_FEED_QUERY_MAX_SIZE,
          type = "INTEGER", 
          required = true, 
          updatePolicy = UpdatePolicy.SERVICE_RESTART_REQUIRED,
          accessPolicy = AccessPolicy.OPEN,
          displayableName = "%feedService.configurationProperty.feed.query.maxsize.displayableName",
          description = "%feedService.configurationProperty.feed.query.maxsize.description",
          defaultValue = "1048576"),   
      @ConfigProperty(
          name = FeedService.CONFIG_PROPERTY_FEED_CACHE_ENTRY_MAX_LIFETIME,
          type = "INTEGER", 
          required = true, 
          updatePolicy = UpdatePolicy.SERVICE_RESTART_REQUIRED,
          accessPolicy = AccessPolicy.OPEN,
          displayableName = "%feedService.configurationProperty.feed.entrycache.maxlifetime.displayableName",
          description = "%feedService.configurationProperty.feed.entrycache.maxlifetime.description",
          defaultValue = "120"),   
      @ConfigProperty(
          name = FeedService.CONFIG_PROPERTY_MAX_FEED_ENTRY_CACHE_SIZE,
          type = "INTEGER", 
          required = true, 
          updatePolicy = UpdatePolicy.SERVICE_RESTART_REQUIRED,
          accessPolicy = AccessPolicy.OPEN,
          displayableName = "%feedService.configurationProperty.feed.entrycache.size.displayableName",
          description = "%feedService.configurationProperty.feed.entrycache.size.description",
          defaultValue = "4096"),
  },
  configPropertyValidator = FeedServiceConfigurationValidator.class
)
public class FeedService extends TeamRawService implements IFeedService {

    // Configuration property names, read only in init; the service annotation marks each of them
    // as needing a service restart to change.
    static final String CONFIG_PROPERTY_FEED_RENDER_SCHEME = "feed.render.scheme";
    static final String CONFIG_PROPERTY_FEED_QUERY_MAX_ENTRIES = "feed.query.maxentries";
    static final String CONFIG_PROPERTY_FEED_QUERY_MAX_SIZE = "feed.query.maxsize";
    static final String CONFIG_PROPERTY_FEED_CACHE_ENTRY_MAX_LIFETIME = "feed.entrycache.maxlifetime";
    static final String CONFIG_PROPERTY_MAX_FEED_ENTRY_CACHE_SIZE = "feed.entrycache.size";
    
    // System log category string
    static final String SYSTEM_LOG_EVENT_CATEGORY = "SystemLog";

    // Chooses which logger method log uses; a null priority passed to log is treated as INFO.
    private enum LogPriority{
    	INFO,
    	WARN,
    	ERROR
    };
    
    // Classifies a request by the provider and itemType parameters; the result is only passed to
    // the throttle service, while the actual query comes from the provider registry.
    public enum QueryFeedProvider {
        BUILD_EVENTS("build"), TEAM_EVENTS("team"), WORK_ITEM_EVENTS("workItem"), QUERY("query"), UNKNOWN(null);

        private String providerString;
        
        QueryFeedProvider(String providerString) {
            this.providerString = providerString;
        }
        
        /**
         * Matches case-insensitively, so "BUILD" and "build" both give BUILD_EVENTS; null or an
         * unmatched string gives UNKNOWN, and UNKNOWN itself is never matched because its string
         * is null.
         */
        public static QueryFeedProvider getProvider(String providerString) {
            if (providerString == null) {
                return UNKNOWN;
            }
            for(QueryFeedProvider provider: values()) {
                if (provider.getProviderString() != null && provider.getProviderString().equalsIgnoreCase(providerString)) {
                    return provider;
                }
            }
            return UNKNOWN;
        }
        
        /**
         * Returns a kind only when every string resolves to the same one: ["build","Build"] gives
         * BUILD_EVENTS, while ["build","team"] or ["build","xyz"] yields a two-element set and
         * UNKNOWN; an empty list also gives UNKNOWN.
         */
        public static QueryFeedProvider getProvider(List<String> providerStrings) {
            Set<QueryFeedProvider> result = new HashSet<QueryFeedProvider>();
            for (String providerString : providerStrings) {
                result.add(getProvider(providerString));
            }
            if (result.size() == 1) {
                return result.iterator().next();
            }
            return UNKNOWN;
        }

        public String getProviderString() {
            return providerString;
        }
        
        /**
         * UNKNOWN prints as the text "null" instead of returning a null reference, so it can be
         * formatted into log messages.
         */
        public String toString() {
            return getProviderString() == null ? null + "" : getProviderString();
        }
    };
    
    // Cached repository ID
    private UUID repoId = null; 
    static final String FEED_TITLE = "Jazz Notification Service";
    // Set from configuration in init; requested maxResults values above this are lowered to it.
    int MAX_RESULTS_UPPER_LIMIT;
    // Used when maxResults is absent, zero, negative or unparsable, and as the upper limit when
    // the max-entries property is unset.
    final int DEFAULT_MAX_RESULTS = 100;
    int MAX_FEED_SIZE_UPPER_LIMIT;
    final int DEFAULT_MAX_FEED_SIZE = 1024*1024;
    Feed.Format DEFAULT_FEED_FORMAT;
    // Default lifetime of a cached feed document, in milliseconds; a request's cacheTimeout
    // parameter overrides it for that request.
    long CACHE_MAX_LIFETIME;
    
    // Shared by all requests and rebuilt by an entryCacheReset request; the size is -1 when the
    // size property is unset.
    private FeedEntryCache FEED_ENTRY_CACHE = null;
    private int FEED_ENTRY_CACHE_DEFAULT_SIZE = 0;
    
    // Count entry-cache lookups only; requests with entryCacheOff or events without a state ID are
    // not counted.
    private IScalarCounter hitCounter, missCounter;
    
    // Maps an event category ID to its event type for FeedFactory; types without a category ID are
    // left out, and a later type with the same ID replaces an earlier one.
    private Map<String, IFeedEventType> eventTypeMappings;
    
    private IFeedEventTypeManager eventManager;
       
    // Built in init from a calendar whose year field is replaced; a parsed 'since' time later than
    // this is discarded.
    private long INVALID_YEAR_BOUNDARY;  // used to reject invalid date query values
    
    // Reads every configuration property once and derives the limits, the default format and the
    // cache lifetime; it is synchronized so these fields are written under the instance lock.
    private synchronized void init() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR,11899);
        INVALID_YEAR_BOUNDARY = cal.getTimeInMillis();
        Integer maxQuery = getIntegerConfigProperty(CONFIG_PROPERTY_FEED_QUERY_MAX_ENTRIES);
        if (maxQuery != null) {
            MAX_RESULTS_UPPER_LIMIT = maxQuery;
        } else {
            MAX_RESULTS_UPPER_LIMIT = DEFAULT_MAX_RESULTS;
        }
        Integer maxFeedSize = getIntegerConfigProperty(CONFIG_PROPERTY_FEED_QUERY_MAX_SIZE);
        if (maxFeedSize != null) {
            MAX_FEED_SIZE_UPPER_LIMIT = maxFeedSize;
        } else {
            MAX_FEED_SIZE_UPPER_LIMIT = DEFAULT_MAX_FEED_SIZE;
        }
        
        Integer cacheSize = getIntegerConfigProperty(CONFIG_PROPERTY_MAX_FEED_ENTRY_CACHE_SIZE);
        // The -1 marker lets FeedEntryCache tell an unset property apart from a configured size.
        FEED_ENTRY_CACHE_DEFAULT_SIZE = cacheSize != null ? cacheSize : -1; // -1 means configuration property not set
        FEED_ENTRY_CACHE = new FeedEntryCache();
        FEED_ENTRY_CACHE.resetCache(FEED_ENTRY_CACHE_DEFAULT_SIZE);
        
        // Matches by prefix, so "rss2.0" selects RSS and "atom1.0" selects ATOM; any other value
        // is logged at debug level and falls back to ATOM, so ACTIVITYSTREAM can only be requested
        // per call.
        String feedFormat = getStringConfigProperty(CONFIG_PROPERTY_FEED_RENDER_SCHEME);
        if (feedFormat != null) {
            if (feedFormat.startsWith("rss")) {
                DEFAULT_FEED_FORMAT = Feed.Format.RSS;
            } else if (feedFormat.startsWith("atom")) {
                DEFAULT_FEED_FORMAT = Feed.Format.ATOM;
            } else {
                DEFAULT_FEED_FORMAT = Feed.Format.ATOM;
                _logger.debug(String.format("Unrecognized feed format property value '%s'", feedFormat));
            }
        } else {
            DEFAULT_FEED_FORMAT = Feed.Format.ATOM;
        }
        
        // The property is in seconds: 120 becomes 120000 ms. Without it, the proxy max-age default
        // is used if proxy caching is on and that default is not -1; otherwise three minutes
        // (180000 ms).
        Integer maxLifetime = getIntegerConfigProperty(CONFIG_PROPERTY_FEED_CACHE_ENTRY_MAX_LIFETIME);
        if (maxLifetime != null) {
            CACHE_MAX_LIFETIME = maxLifetime * 1000;
        } else if (ServerHttpUtil.proxyCachingEnabled() && ServerHttpUtil.maxAgeDefault() != -1){
            CACHE_MAX_LIFETIME = ServerHttpUtil.maxAgeDefault() * 1000;
        } else {
            CACHE_MAX_LIFETIME = 3L * 60L * 1000L;
        }
        // Registered under the "caching" group so entry-cache hits and misses appear as separate
        // counters.
        hitCounter = getCounterService().createScalarCounter("caching",
                "feed entry cache", "hits");
        missCounter = getCounterService().createScalarCounter("caching",
                "feed entry cache", "misses");
        
        // getEventTypeManager creates the manager on first use, so the mapping is filled here
        // during activation.
        IFeedEventTypeManager eventMgr = getEventTypeManager();
        if (eventMgr != null) {
            eventTypeMappings = new HashMap<String, IFeedEventType>();
            Collection<? extends IFeedEventType> eventTypes = eventMgr.getEventTypes();
            for (Iterator<? extends IFeedEventType> eventIt = eventTypes.iterator(); eventIt.hasNext();) {
                IFeedEventType e = eventIt.next();
                if (e.getCategoryId() != null)
                    eventTypeMappings.put(e.getCategoryId(), e);
            }
        }
    }
    
    // The renderer and query registries are started before init; deactivate stops them in the
    // reverse order.
    @Override
    protected void activate() {
        EventRendererRegistry.INSTANCE.start();
        FeedItemQueryRegistry.INSTANCE.start();
        init();
    }

    @Override
    protected void deactivate() {
        FeedItemQueryRegistry.INSTANCE.stop();
        EventRendererRegistry.INSTANCE.stop();
    }

    // When read permission is enabled, the document cache is bypassed and no proxy caching headers
    // are sent, so one caller's feed is never reused for another.
    @Override
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        IContextManagerService contextManagerService = getService(IContextManagerService.class);
        boolean readAccessControlEnabled = contextManagerService.isReadPermissionEnabled();
        doPerformGet(uri, request, response, readAccessControlEnabled);
    }

    // Works on a copy of the parameters: each helper removes the parameter it consumes. What
    // remains becomes the provider's cache key and query input and is carried into the feed.
    // getQueryFeedProvider must run before getQueryProvider, which removes "provider".
    private void doPerformGet(String uri, HttpServletRequest request,
            HttpServletResponse response, boolean readAccessControl) {
        Map<String,String[]> parmMap = FeedUtils.copyParmMap(request.getParameterMap());

        try {
            // The type of document to render
            Feed.Format feedFormat = getFeedFormat(parmMap);
            
            // Optional date limiting the feed to events since the specified time
            Timestamp since = getSinceQuery(parmMap);
            
            // limit the number of feed items in the result to this number
            int maxResults = getMaxResults(parmMap);
            // With read access control on, getDocumentCacheDisabledSetting is not called, so any
            // cacheOff parameter stays in the map handed to the provider.
            boolean documentCacheOff;
            if (readAccessControl) {
                documentCacheOff = true;
            } else {
                documentCacheOff = getDocumentCacheDisabledSetting(parmMap);
            }
            boolean entryCacheOff = getEntryCacheDisabledSetting(parmMap);
            long documentLifetime = getDocumentCacheTimeout(parmMap);
            // Resetting clears the shared entry cache for every caller, not only for this request.
            if (getEntryCacheResetSetting(parmMap)) {
                FEED_ENTRY_CACHE.resetCache(FEED_ENTRY_CACHE_DEFAULT_SIZE);
            }

            QueryFeedProvider queryFeedProvider = getQueryFeedProvider(parmMap);
            _logger.trace(String.format("#doPerformGet - queryFeedProvider: %s", queryFeedProvider.getProviderString()));

            // The query data provider that will select the change events to represent in 
            // the feed
            IFeedItemQuery queryProvider = getQueryProvider(parmMap);

            // before we construct queries, consult the cache to see if we already have a copy
            if (!documentCacheOff) {
                // A null key means the provider does not want this query's document cached, so the
                // query always runs.
                String cacheKey = queryProvider.getCacheKey(parmMap);
                if (cacheKey != null) {
                    String feedDoc = FeedDocumentCache.INSTANCE.get(feedFormat.toString(),cacheKey);
                    if (feedDoc != null) {
                        // A cache hit returns here, before the query runs or the entry cache is
                        // consulted.
                        writeCachedDocument(request, response, feedFormat, cacheKey, feedDoc);
                        return;
                    }
                }
            }
            
            IRepositoryItemService itemService = getService(IRepositoryItemService.class);
            // FeedFactory is given the original request parameter map, not the trimmed copy.
            IFeedFactory feedFactory = new FeedFactory(this, itemService, request.getParameterMap(), eventTypeMappings);

            // The query result object
            IFeedItemQuery.Response queryResponse = queryProvider.getItems(parmMap, since, maxResults);

            // Capture results 
            String feedTitle = null;
            Collection<IChangeEvent> feedItems = null;
            String docCacheKey = null; // cache key
            Timestamp docCacheAge = null; // cache stamp for doc
            // With a null response the feed is still rendered, with the default title and no
            // entries.
            if (queryResponse != null) {
                feedTitle = queryResponse._feedTitle;
                feedItems = queryResponse._items;
                // truncate results exceeding the requested maximum
                if (feedItems != null && feedItems.size() > maxResults) {
                    String message = NLS.bind(Messages.getServerString("FeedService.INFO_EXCESS_ITEMS_RETURNED"), Integer.valueOf(feedItems.size()), new Object[] {Integer.valueOf(maxResults)});
                    log(LogPriority.INFO, message, null, null);
                    int ndx = 0;
                    ArrayList<IChangeEvent> truncatedItems = new ArrayList<IChangeEvent>(maxResults);
                    for (IChangeEvent item : feedItems) {
                        if (ndx++ >= maxResults) break;
                        truncatedItems.add(item);
                    }
                    feedItems = truncatedItems;
                }
                // The response's cache age is later added to the current time, so it acts as a
                // lifetime in milliseconds rather than as an absolute time.
                docCacheKey = queryResponse._cacheKey;
                docCacheAge = queryResponse._cacheAge;
            }
                       
            // Create a feed and use it to add the corresponding feed data
            Feed feed = new Feed(feedFormat, itemService.getRepositoryRoot().getItemId(), new FeedText(feedTitle != null ? feedTitle : FeedService.FEED_TITLE), new Timestamp(System.currentTimeMillis()), feedFactory.createLink(FeedUtils.serviceURL(uri, getRepositoryURL(), IFeedService.class.getName())), this, parmMap);
            getIFeedThrottleService().addThrottleManagementPropertiesToFeed(feed, queryFeedProvider);
            
        	ArrayList<Object> namespaces = new ArrayList<Object>();
            
            if (feedItems != null) {
                // Kept null until the first system-log event, so the permission check runs at most
                // once per request and not at all when no such event appears.
                Boolean isAdmin = null;
                for (IChangeEvent event : feedItems) {
                    namespaces.clear();
                    IFeedEntry feedEntry = null;
                    UUID itemCacheKey = event.getStateId();
                    String category = event.getCategory();
                    
                    if (category != null && category.equals(SYSTEM_LOG_EVENT_CATEGORY)) {
                        if (isAdmin == null) {
                            try {
                               // A CSRF failure sends the content warning page and ends the
                               // request with no feed; a plain permission denial only hides
                               // system-log events.
                               this.getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
                               isAdmin = true;
                            } catch(CSRFException e) {
                                SecurityHelper.showContentWarningDialog(request, response);
                                return;
                            } catch(PermissionDeniedException e) {
                                isAdmin = false;
                            }
                        }
                        // if change event is for server log messages and caller is not an admin, ignore and move on
                        if (!isAdmin.booleanValue()) {
                            continue;
                        }
                    }
                    // Lookups need a state ID and an enabled entry cache; entryCacheOff skips only
                    // lookups, because rendered entries are still stored below.
                    if (itemCacheKey != null && !entryCacheOff) {
                        feedEntry = FEED_ENTRY_CACHE.getResultsFromCache(itemCacheKey);
                        if (feedEntry != null) {
                            getCounterService().incrementCounter(hitCounter, 1);  // increment counter hit for entry
                        } else {
                            getCounterService().incrementCounter(missCounter, 1); // increment counter miss for entry
                        }
                    }
                    if (feedEntry == null) {
	                	feedEntry = feedFactory.createEntry(event);
	                	// The renderer is chosen by the event's owner namespace; owners without a
	                	// registered renderer use the default renderer.
	                	IChangeEventRenderer renderer = EventRendererRegistry.INSTANCE.rendererByOwner(event.getOwnerNamespace());
	                	if (renderer == null) {
	                	    renderer = DefaultEventRenderer.INSTANCE;
	                	}
	                    IFeedEntry renderedEntry = null;
	                	try {
                            renderedEntry = renderer.renderFeedEntry(feedFactory, feedEntry, event);
	                	} catch (Exception e) {
	                	    log(LogPriority.WARN, Messages.getServerString("FeedService.ERROR_CHANGEEVENT_RENDER"), parmMap, e);
	                	    renderedEntry = DefaultEventRenderer.INSTANCE.renderFeedEntry(feedFactory, feedEntry, event);	                	    
	                	}
                        feedEntry = renderedEntry;
	                    // A null rendered entry is neither cached nor added, so that event is
	                    // dropped from the feed.
	                    if (feedEntry != null) {
	                        FEED_ENTRY_CACHE.cacheResult(itemCacheKey, feedEntry);
	                    }
                    }
                    if (feedEntry != null) {
                        feed.addEntry(feedEntry);
                    }
                }
            }
            
            String feedDoc = feed.render();
            // The expiry is now plus the provider's cache age or the request's lifetime: with a
            // lifetime of 120000 ms the document expires two minutes after rendering.
            if (!documentCacheOff && docCacheKey != null) {
                long timeInCache = System.currentTimeMillis();
                if (docCacheAge != null) {
                    timeInCache += docCacheAge.getTime();
                } else {
                    timeInCache += documentLifetime;
                }
                FeedDocumentCache.INSTANCE.put(feedFormat.toString(),new Date(timeInCache),docCacheKey,feedDoc);
            }
         
            // The ETag is derived from the document cache's key for this format and provider key,
            // so a later cache hit in writeCachedDocument produces the same value.
            if (!readAccessControl && ServerHttpUtil.proxyCachingEnabled()) {
                long maxage = (docCacheAge != null) ? docCacheAge.getTime() : documentLifetime;
                String etag = null;
                if (docCacheKey != null) {
                    etag = encodeEtagValue(FeedDocumentCache.INSTANCE.getKey(feedFormat.toString(), docCacheKey));
                }
                cacheResponseHeaders(response, etag, maxage);
            }

            // The content length is the UTF-8 byte count, not the character count: "é" counts as
            // two bytes.
            String contentType = HttpUtil.contentTypeHeader(feedFormat.toMediaType().toString(), HttpUtil.CharsetEncoding.UTF8.toString());
            response.setHeader("Content-Type", contentType);
            byte[] bytes = feedDoc.getBytes(HttpUtil.CharsetEncoding.UTF8.toString());
            response.setContentLength(bytes.length);
            response.setStatus(200);
            response.getOutputStream().write(bytes); // write the UTF-8 encoded bytes directly to the stream
            
        } catch (FeedItemNotFoundException ex) {
             // An unknown item is logged at INFO and answered with 404.
             log(LogPriority.INFO, Messages.getServerString("FeedService.ERROR_NOT_FOUND_EXCEPTION"), parmMap, ex);
             ServerHttpUtil.sendError(response, HttpServletResponse.SC_NOT_FOUND, ex.getMessage());
        } catch (FeedBadRequestException ex) {
             log(LogPriority.INFO, Messages.getServerString("FeedService.ERROR_BAD_REQUEST_EXCEPTION"), parmMap, ex);
             ServerHttpUtil.sendError(response, HttpServletResponse.SC_NOT_FOUND, ex.getMessage());
        } catch (TeamRepositoryException ex) {
            // The status comes from the exception; only a 500 is logged as ERROR, and other
            // statuses are logged at INFO.
            int errorCode = ServerHttpUtil.toHttpStatusCode(ex);
            log((errorCode == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) ? LogPriority.ERROR : LogPriority.INFO, Messages.getServerString("FeedService.ERROR_TEAM_REPOSITORY_EXCEPTION"), parmMap, ex);
            ServerHttpUtil.sendError(response, errorCode, ex.getMessage());
        } catch (Exception ex) {
            int errorCode = ServerHttpUtil.toHttpStatusCode(ex);
            log((errorCode == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) ? LogPriority.ERROR : LogPriority.INFO, Messages.getServerString("FeedService.ERROR_GET"), parmMap, ex);
            // A failure can occur after the body has started, and once the response is committed
            // an error status can no longer be sent.
            if (!response.isCommitted()) {
                ServerHttpUtil.sendError(response, errorCode, ex.getMessage());
            }
        }
    }
    
    // Caches the repository ID after the first successful lookup; if the lookup fails it returns
    // null, so the next call tries again.
    synchronized UUID getRepositoryId() {
        if (repoId == null) {
            IRepositoryItemService repoService = getService(IRepositoryItemService.class);
            IRepositoryRoot repoRoot = null;
            try {
                repoRoot = repoService.getRepositoryRoot();
            } catch (TeamRepositoryException e) {
                _logger.debug(NLS.bind(Messages.getServerString("FeedService.ERROR_REPO_ID_FETCH"),e.getMessage(),new Object[0]),e);
                return null;
            }
            repoId = repoRoot.getItemId();
        }
        return repoId;
    }
    
    // Serves a cached document. If the client's If-None-Match header matches the ETag, it answers
    // 304 with no body; otherwise it writes the document as UTF-8 with status 200.
    private void writeCachedDocument(HttpServletRequest request, HttpServletResponse response, Feed.Format feedFormat, String cacheKey, String feedDoc) throws IOException, UnsupportedEncodingException {
        String etag = encodeEtagValue(FeedDocumentCache.INSTANCE.getKey(feedFormat.toString(), cacheKey));
        if (ServerHttpUtil.proxyCachingEnabled()) {
            // The timeout from the document cache is divided by 1000 unless it is -1, which is
            // passed on unchanged.
            long cacheTime = FeedDocumentCache.INSTANCE.getTimeout(feedFormat.toString(), cacheKey);
            if (cacheTime != -1)
                cacheTime = cacheTime / 1000;
            cacheResponseHeaders(response, etag, (int)cacheTime);
        }
        if (ServerHttpUtil.eTagsMatch(etag, request.getHeader("If-None-Match"))) { //$NON-NLS-1$
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        } else {
            response.setStatus(HttpServletResponse.SC_OK);
            String contentType = HttpUtil.contentTypeHeader(feedFormat.toMediaType().toString(), HttpUtil.CharsetEncoding.UTF8.toString());
            response.setHeader("Content-Type", contentType);
            ServletOutputStream out = response.getOutputStream();
            byte[] bytes = feedDoc.getBytes(HttpUtil.CharsetEncoding.UTF8.toString());
            response.setContentLength(bytes.length);
            out.write(bytes);
        }
    }
    
    // Reads cacheTimeout as seconds and returns milliseconds, so "30" gives 30000. An unparsable
    // value is logged and CACHE_MAX_LIFETIME is kept. Either way the parameter is removed.
    private long getDocumentCacheTimeout(Map<String,String[]> parmMap) {
        long cacheLifetime = CACHE_MAX_LIFETIME; // time is expected in milliseconds
        String[] timeoutVal = parmMap.get("cacheTimeout");
        if (timeoutVal != null && (timeoutVal[0] != null)) {
            try {
                // We read time as seconds, but we store in milliseconds
                cacheLifetime = Integer.parseInt(timeoutVal[0]) * 1000;
            } catch (Exception ex) {
                // load error in parm will result in default cache time
                String message = String.format("Invalid value passed to 'cacheTimeout' parameter: '%s'", timeoutVal[0]); 
                log(LogPriority.INFO, message, parmMap, ex);
            }
            parmMap.remove("cacheTimeout");
        }
        return cacheLifetime;
    }

    // Only presence counts: cacheOff=false disables the document cache just as cacheOff=true does.
    private boolean getDocumentCacheDisabledSetting(Map<String,String[]> parmMap) {
        boolean cacheOff = false;
        String[] cacheOffParm = parmMap.get("cacheOff");
        if (cacheOffParm != null) {
            cacheOff = true;
            parmMap.remove("cacheOff"); // we do not copy this into the feed 
        }
        return cacheOff;
    }

    // Presence of entryCacheOff disables entry-cache lookups for this request, whatever its value.
    private boolean getEntryCacheDisabledSetting(Map<String,String[]> parmMap) {
        boolean entryCacheOff = false;
        String[] cacheOffParm = parmMap.get("entryCacheOff");
        if (cacheOffParm != null) {
            entryCacheOff = true;
            parmMap.remove("entryCacheOff"); // we do not copy this into the feed 
        }
        return entryCacheOff;
    }
    
    private boolean getEntryCacheResetSetting(Map<String,String[]> parmMap) {
        boolean entryCacheReset = false;
        String[] cacheResetParm = parmMap.get("entryCacheReset");
        if (cacheResetParm != null) {
            entryCacheReset = true;
            parmMap.remove("entryCacheReset"); // we do not copy this into the feed 
        }
        return entryCacheReset;
    }

    // With an upper limit of 1000: "50" gives 50 and "5000" gives 1000, each out-of-range case
    // being logged. "0" or "-3" gives 100. "abc" leaves the default 100, which passes the range
    // check when the limit is at least 100.
    private int getMaxResults(Map<String,String[]> parmMap) {
        int maxResults = DEFAULT_MAX_RESULTS;
        String[] max = parmMap.get("maxResults");
        if (max != null && (max[0] != null)) {
            try {
                maxResults = Integer.parseInt(max[0]);
            } catch (Exception e) {
                // in the event that returned count is invalid, we'll return the default
            }
            if ((maxResults > 0 ) && (maxResults <= MAX_RESULTS_UPPER_LIMIT)) {
                // good value passed in - so leave as is
            } else {
                log(LogPriority.INFO, Messages.getServerString("FeedService.INFO_INVALID_MAX_ENTRIES_REQUESTED"), parmMap, null);
                if (maxResults <= 0) {
                    // we reject a value of '0' or a negative number 
                    maxResults = DEFAULT_MAX_RESULTS;
                } else {
                    maxResults = MAX_RESULTS_UPPER_LIMIT;
                }
            }
            parmMap.remove("maxResults");
        }
        return maxResults;
    }
    
    // Parses 'since' as ISO 8601. An unparsable value, or one past INVALID_YEAR_BOUNDARY, is
    // logged and yields null, meaning no date limit. The parameter is not removed, so the provider
    // still sees it.
    private Timestamp getSinceQuery(Map<String, String[]> parmMap) {
        Timestamp since = null;
        String[] val = parmMap.get("since");
        if (val != null && (val[0] != null)) {
            String time = val[0];
            try {
                since = DateUtils.parseTimeISO8601(time);
                long sinceTime = since.getTime();
                if (sinceTime > INVALID_YEAR_BOUNDARY) {
                    String message = String.format("Error parsing feed 'since' value '%s' as timestamp value '%s'", time, since);
                    since = null;
                    log(LogPriority.INFO, message, parmMap, null);
                }
            } catch (ParseException ex) {
                // For now, we just ignore and continue on.
                log(LogPriority.INFO, NLS.bind(Messages.getServerString("FeedService.ERROR_TIME_PARSE"), time, new Object[0]), parmMap, ex);
            }
        }
        return since;
    }
    
    
    // Formats parameters for log messages as "[provider:build],[itemType:a,b]", in the map's
    // iteration order.
    private String parmMapToString(Map<String,String[]> map) {
        StringBuffer entryBuf = new StringBuffer();
        boolean firstEntry = true;
        Iterator<Map.Entry<String, String[]>> iter = map.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, String[]> entry = iter.next();
            StringBuffer valueBuf = new StringBuffer();
            boolean firstVal = true;
            for (String value : entry.getValue()) {
                if (!firstVal) {
                    valueBuf.append(',');
                } else {
                    firstVal = false;
                }
                valueBuf.append(value);
            }
            if (!firstEntry) {
                entryBuf.append(','); 
            } else {
                firstEntry = false;
            }
            entryBuf.append(String.format("[%s:%s]", entry.getKey(), valueBuf.toString()));
        }
        return entryBuf.toString();
    }
    
    // Matches by prefix, so "atom1.0" selects ATOM; an unrecognized value keeps the configured
    // default but is still removed.
    private Feed.Format getFeedFormat(Map<String, String[]> parmMap) {
        Feed.Format feedFormat = DEFAULT_FEED_FORMAT;
        String[] feedType = parmMap.get("feedType");
        if (feedType != null && (feedType[0] != null)) {
            if (feedType[0].startsWith("atom")) {
                feedFormat = Feed.Format.ATOM;
            } else if (feedType[0].startsWith("rss")) {
                feedFormat = Feed.Format.RSS;
            } else if (feedType[0].startsWith("activitystream")) {
                feedFormat = Feed.Format.ACTIVITYSTREAM;
            }
            parmMap.remove("feedType");
        }
        return feedFormat;
    }

    // Without a provider parameter the "{default}" provider is looked up; an unregistered ID
    // raises FeedBadRequestException before "provider" is removed from the map.
    private IFeedItemQuery getQueryProvider(Map<String,String[]> parmMap) throws IOException, FeedBadRequestException {
        String providerId = "{default}";
        String[] providerIdParm = parmMap.get("provider");
        if (providerIdParm != null && (providerIdParm[0] != null)) {
            // Sent in provider ID or provider string
            providerId = providerIdParm[0];
            if (providerId == null) {
                log(LogPriority.WARN, Messages.getServerString("FeedService.ERROR_MISSING_PROVIDER"), parmMap, null);
            }
        }
        IFeedItemQuery query = FeedItemQueryRegistry.INSTANCE.getItemQuery(providerId);
        if (query == null) {
            throw new FeedBadRequestException(NLS.bind(Messages.getServerString("FeedService.ERROR_UNREGISTERED_PROVIDER"),providerId,new Object[0]));
        }
        
        parmMap.remove("provider");
        return query;
    }

    public String getRepositoryURI() {
        return getRepositoryURL();
    }
    
    public String getPublicUri() {
        return getPublicRepositoryURL();
    }
    
    // maxage arrives in milliseconds and is converted to seconds for the Cache-Control value; when
    // the helper returns null, no Cache-Control header is set.
    private static void cacheResponseHeaders(HttpServletResponse response, String etag, long maxage) {
        if (response == null) 
            throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
        ServerHttpUtil.setETagHeader(response, etag);
        String cacheValue = ServerHttpUtil.cacheControlHeaderValue((int)maxage/1000);
        if (cacheValue != null) {
            response.setHeader("Cache-Control",cacheValue);
        }
    }
    
    private ICounterService getCounterService() {
        return getService(ICounterService.class);
    }
    
    class AdminCheckResult {
        public boolean admin = false;
        public boolean csrf = false;
    }
    
    private IPermissionService getPermissionService() {
        return getService(IPermissionService.class);
    }

    // Returns the configured maximum feed size, or 1024*1024 when the property is unset.
    public int getMaxFeedSize() {
        return MAX_FEED_SIZE_UPPER_LIMIT;
    }
    
    // Creates the event type manager on first use and keeps it for later calls.
    private IFeedEventTypeManager getEventTypeManager() {
        if (eventManager == null) {
            eventManager = new FeedEventTypeManager();
        }
        return eventManager;
    }
    
    // Null arguments become INFO, an empty message and an empty map, so every message includes the
    // parameter list; an exception's message is added as well, and the exception is passed to the
    // logger.
    private void log(LogPriority priority, String message, Map<String,String[]> parmMap, Exception e) {
        if (priority == null) priority = LogPriority.INFO;
        if (message == null) message = "";
        if (parmMap == null) parmMap = new HashMap<String,String[]>();
        if (e != null) {
            message = NLS.bind(Messages.getServerString("FeedService.ERROR_LOG_EXCEPTION"),message,new Object[]{e.getMessage(),parmMapToString(parmMap)});
            if (priority == LogPriority.ERROR) _logger.error(message,e);
            else if (priority == LogPriority.WARN) _logger.warn(message,e);
            else if (priority == LogPriority.INFO) _logger.info(message,e);
            else _logger.debug(message,e);
        } else {
            message = NLS.bind(Messages.getServerString("FeedService.ERROR_REQUEST_PARMS"),message,new Object[]{parmMapToString(parmMap)});
            if (priority == LogPriority.ERROR) _logger.error(message);
            else if (priority == LogPriority.WARN) _logger.warn(message);
            else if (priority == LogPriority.INFO) _logger.info(message);
            else _logger.debug(message);
        }
    }
    
    // Logs at INFO that a feed was cut short, with the size limit and the entry number where it
    // stopped.
    void logFeedTooBig(int max, int entryNumber, Map<String,String[]> parmMap) {
        log(LogPriority.INFO, NLS.bind(Messages.getServerString("FeedService.INFO_TRUNCATED_FEED_RETURNED"),Integer.valueOf(max),new Object[]{Integer.valueOf(entryNumber)}), parmMap, null);
    }
    
    // Values that encode as US-ASCII are used as ETags unchanged; any other value is encoded as
    // UTF-8 and then Base64, so the header holds only ASCII characters.
    private String encodeEtagValue(String value) {
        if (value == null) return null;
        CharsetEncoder keyEncoder = Charset.forName("US-ASCII").newEncoder();  //$NON-NLS-1$
        if (keyEncoder.canEncode(value))
            return value;
        ByteBuffer buffer = HttpUtil.CharsetEncoding.UTF8.toCharset().encode(value);
        byte[] base64Encoded = Base64.encode(buffer.array());
        
        return HttpUtil.CharsetEncoding.UTF8.toCharset().decode(ByteBuffer.wrap(base64Encoded)).toString();
    }
    private static final Log _logger = LogFactory.getLog(FeedService.class);

    // Combines every provider and itemType value before classifying: provider=workItem alone gives
    // WORK_ITEM_EVENTS, while provider=query with itemType=build gives UNKNOWN. Neither parameter
    // is removed here.
    protected QueryFeedProvider getQueryFeedProvider(Map<String, String[]> parmMap) {
        List<String> providers = new ArrayList<String>();
        String[] provider = parmMap.get("provider");
        if (provider != null) {
            providers.addAll(Arrays.asList(provider));
        }
        String[] itemType = parmMap.get("itemType"); //$NON-NLS-1$
        if (itemType != null) {
            providers.addAll(Arrays.asList(itemType));
        }
        return QueryFeedProvider.getProvider(providers);
    }

    // The throttle service adds throttle management properties to each rendered feed according to
    // the provider kind.
    private IFeedThrottleService getIFeedThrottleService() {
        return getService(IFeedThrottleService.class);
    }
}
