/*
 * Serves one project's type system to request handlers. Single type, attribute and link
 * definitions are resolved through a shared typed cache keyed by URL and revision, which a JFS
 * storage GET fills on a miss. The whole set of project types is built into one RDF/XML feed by
 * querying for type URLs, batch-fetching them and joining the responses. The head feed is held on
 * the instance under PROJ_TYPEFEED_LOCK: updateTypeCacheFeed drops it and records an index
 * timestamp, and the next getTypesFeed call waits for the index to reach that timestamp before
 * rebuilding. Baseline requests, marked by a baseline request parameter, bypass the held feed and
 * take per-type revisions from a baseline version cache.
 */
package com.ibm.rdm.fronting.server.services.types.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheType;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.simple.SimpleTypedCacheService;
import com.ibm.rdm.fronting.server.cache.type.TypeCacheEntry;
import com.ibm.rdm.fronting.server.cache.type.TypeCacheType;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.BatchRequestCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.history.feed.IHistoryFeedServices;
import com.ibm.rdm.fronting.server.services.query.internal.IQueryService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.InternalContextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.params.HttpParams;

/**
 * Represents the type system for a context (typically, a project)
 * 
 * It also manages the caching of type entries
 */
public class ProjectTypeSystem implements IProjectTypeSystem
{
    /**
     * Matches a single backslash or double quote, so escapeForArq can put a backslash before each
     * one for a SPARQL string literal.
     */
    private static final Pattern     ARQ_ESCAPER   = Pattern.compile("([\\\\\"])");
    /**
     * Guards typesFeed and lastUpdatedTimeStamp. getTypesFeed and updateTypeCacheFeed both hold
     * it, so a rebuild and an invalidation never interleave. It is per instance and separate from
     * the monitor on this that the well-known type rebuilds use.
     */
    private final Object PROJ_TYPEFEED_LOCK = new Object();
    private static final Log       log           = LogFactory.getLog(ProjectTypeSystem.class);
    
    /**
     * Full dcterms URIs of the system properties. Contributor and creator take their local names
     * from the DC vocabulary but are placed in the dcterms namespace, so the contributor entry is
     * the dcterms base followed by contributor.
     */
    private static final String    DC_MODIFIED   = DCTerms.getURI() + DCTerms.modified.getLocalName();
    private static final String    DC_CREATED    = DCTerms.getURI() + DCTerms.created.getLocalName();
    private static final String    DC_CONTRIBUTOR = DCTerms.getURI() + DC.contributor.getLocalName();
    private static final String    DC_CREATOR    = DCTerms.getURI() + DC.creator.getLocalName();
    
    /**
     * Project this instance serves. It is compared with describe results, used as the resource
     * context in the SPARQL queries and forced onto the feed request context when the request
     * names another project.
     */
    private final String                                                                      projectUrl;
    private final IInternalServiceProvider                                                        serviceProvider;
    /**
     * Shared typed cache of single type resources, fetched once in the constructor. Entries are
     * read, written and removed under the URL that each TypeCacheKey computes.
     */
    private final SimpleTypedCacheService<TypeCacheEntry, TypeCacheEntry.TypeCacheObject, TypeCacheType> typeCacheService;
    public static final int[]                        EXPECTED_STATUS_CODES          = { 200, 410 };
    /**
     * Assembled head types feed. Null means the next getTypesFeed call must rebuild it from JFS.
     * In this class it is read and written only under PROJ_TYPEFEED_LOCK.
     */
    ProjectTypesFeed                 typesFeed;
    /**
     * Index timestamp recorded when the type system changed. While it is set, the next rebuild
     * polls the index until the index has caught up, and then clears it.
     */
    private        String                    lastUpdatedTimeStamp;
    
    /**
     * Shared by all instances and filled once in the static block; getWellKnownJfsIndexProperties
     * hands out this same set.
     */
    private static Set<String>     WELL_KNOWN_JFS_INDEX_PROPERTIES   = new HashSet<String>();
    private static final String EMPTY_BASE_URL = "";
    private static final String EMPTY_ETAG = "";
    private static final byte[] EMPTY_FEED_BYTES = new byte [0];
    /**
     * Model sent with the empty byte array when the client's If-None-Match etag matches the held
     * feed.
     */
    private static final Model EMPTY_MODEL = RRS30.createModel();
    
    /**
     * Registers the four system property URIs that isWellKnownJfsIndexProperty checks against.
     */
    static
    {
        WELL_KNOWN_JFS_INDEX_PROPERTIES.add(DC_MODIFIED);
        WELL_KNOWN_JFS_INDEX_PROPERTIES.add(DC_CREATED);
        WELL_KNOWN_JFS_INDEX_PROPERTIES.add(DC_CONTRIBUTOR);
        WELL_KNOWN_JFS_INDEX_PROPERTIES.add(DC_CREATOR);
    }
    
    /**
     * Creates a new <code>ProjectTypeSystem</code> for the context and
     * {@link IInternalServiceProvider}
     * 
     * @param projectUrl
     *                - the context URL of the {@link ProjectTypeSystem}
     * @param serviceProvider
     */
    public ProjectTypeSystem(String projectUrl, IInternalServiceProvider serviceProvider)
    {
        this.projectUrl = projectUrl;
        this.serviceProvider = serviceProvider;
        // The cache service is fetched once here and reused by every lookup, so the provider must
        // already hold it when the type system is created.
        typeCacheService = this.serviceProvider.getService(SimpleTypedCacheService.class);
    }
    
    /**
     * Reports whether an attribute definition maps, through any URI-valued owl:sameAs, onto one of
     * the four JFS index properties or onto dcterms identifier. The definition is resolved through
     * the type cache, so a miss costs one JFS GET. Literal sameAs values are skipped and the loop
     * stops at the first match. A definition with no sameAs gives false.
     */
    public boolean isSystemAttribute(String attributeUrl,IInternalHttpServiceExecutionContext context) throws Exception
    {
        boolean isSystemAttribute = false;
        Resource attrDefResource = getAttributeDefinition(context, attributeUrl);
        StmtIterator sameAsProps = attrDefResource.listProperties(OWL.sameAs);
        while (sameAsProps.hasNext()) {

            Statement sameAsProp = sameAsProps.nextStatement();
            RDFNode sameAsObject = sameAsProp.getObject();
            if (!sameAsObject.isURIResource()) {
                continue;
            }
            
            String sameAsObjectUri = sameAsProp.getResource().getURI();
            // Unlike isJfsIndexProperty, the identifier property also counts here, so an
            // identifier attribute is a system attribute but not an index property.
            if (isWellKnownJfsIndexProperty(sameAsObjectUri) || sameAsObjectUri.equals("http://purl.org/dc/terms/identifier")) {
                isSystemAttribute = true;
                break;
            }
        }
        
        return isSystemAttribute;
    }

    /**
     * Determines if an attribute definition is for a JFS system property that is
     * indexed in the JFS index (e.g. <code>dc:modified</code>,
     * <code>dc:created</code>, <code>dc:creator</code>,
     * <code>dc:contributor</code>).
     * 
     * The attribute definition is considered a JFS index property if one of its
     * <code>owl:sameAs</code> values is one of the well known JFS index properties.
     * 
     * @param url
     *                - the url of the original attribute definition
     * @return <code>true</code> if the attribute definition is for a JFS index
     *         property otherwise <code>false</code>
     */
    public boolean isJfsIndexProperty(String url,IInternalHttpServiceExecutionContext context) throws Exception
    {
        boolean isJfsIndexProperty = false;
        Resource attrDefResource = getAttributeDefinition(context, url);
        // Same scan as isSystemAttribute, except that only the four well-known index properties
        // count as a match.
        StmtIterator sameAsProps = attrDefResource.listProperties(OWL.sameAs);
        while (sameAsProps.hasNext()) {

            Statement sameAsProp = sameAsProps.nextStatement();
            RDFNode sameAsObject = sameAsProp.getObject();
            if (!sameAsObject.isURIResource()) {
                continue;
            }
            
            String sameAsObjectUri = sameAsProp.getResource().getURI();
            if (isWellKnownJfsIndexProperty(sameAsObjectUri)) {
                isJfsIndexProperty = true;
                break;
            }
        }
        
        return isJfsIndexProperty;
    }
    
    private boolean isWellKnownJfsIndexProperty(String sameAsObjectUri)
    {
        return WELL_KNOWN_JFS_INDEX_PROPERTIES.contains(sameAsObjectUri);
    }
    
    /**
     * Returns the shared static set itself, not a copy. Any change a caller makes is seen by every
     * instance and by both sameAs checks.
     */
    public Set<String> getWellKnownJfsIndexProperties()
    {
        return WELL_KNOWN_JFS_INDEX_PROPERTIES;
    }
    
    /**
     * Describes the link type through the query service and accepts it only when the description
     * holds an rdf:type and its JFS resource context equals this project URL. A null describe
     * result, a missing type, or a missing or different context all give false.
     */
    public boolean containsLinkType(String linkTypeUri, IInternalHttpServiceExecutionContext context)
            throws Exception
    {
        IQueryService queryService = this.serviceProvider.getService(IQueryService.class);
        DescribeResult result = queryService.describe(linkTypeUri, null, context);
        if (result == null)
            return false;
        DescribeEntry typeEntry = result.getFirstDescribeEntryNS(RDF.type.getLocalName(), RDF.getURI());
        DescribeEntry contextEntry = result.getFirstDescribeEntryNS(JFSFoundationVocabulary.resourceContext
                .getLocalName(), JFSFoundationVocabulary.getURI());

        // When the describe result has a type but no resource context, contextEntry is null and
        // this returns false.
        if (typeEntry != null && contextEntry != null && contextEntry.getValue().equals(projectUrl))
            return true;
        else
            return false;
    }

    /**
     * Returns the project URL that this project type system handles
     * 
     * @return projectUrl
     */
    public String getProjectUrl()
    {
        return projectUrl;
    }

    /**
     * Provides the types feed of the project, either the cached one or, for a
     * baseline request, one freshly read from JFS.
     * 
     * @return the types feed
     */
    public ProjectTypesFeed getTypesFeed(IInternalHttpServiceExecutionContext context) throws Exception {
        // The whole method runs under the feed lock. Concurrent callers wait while one caller
        // rebuilds the feed and then share its result.
        synchronized(PROJ_TYPEFEED_LOCK){
            
            if (context == null) {
                throw new IllegalArgumentException("Argument context must not be null.");
            }
            String baselineUrl = RequestUtils.getFirstParameterValue(context.getRequest(), "baseline");
            //hidden way to get the backend to refresh the cached type feed from JFS
            String requestUriString = RequestUtils.getRequestURI(context.getRequest());
            Map<String,String> queryParams = RequestUtils.buildQueryParamsMap(requestUriString);
            // The refresh flag is read from the query string of the raw request URI and compared
            // ignoring case. It clears the held feed even when the request is for a baseline.
            String forceRefresh = queryParams.get("refreshTypeFeedCacheFromJFS");
            if (forceRefresh!=null && forceRefresh.equalsIgnoreCase("true")){
                log.warn("Requested an explicit refresh of the type feed from JFS, this would execute " +
                		"the query to get latest types " +
                		"of the project and then do a batch GET for all of the hits");
                this.typesFeed = null;
            }
            // Baseline feeds are built fresh on every call. They are never stored in typesFeed and
            // never compared with If-None-Match.
            if (baselineUrl != null){
            
                Date requestTime = Calendar.getInstance().getTime();
                //this is for the baseline, so don't cache it just return from JFS
                log.debug("This is for the baseline, so don't cache it just return from JFS");
                return getAggregateTypesFeedFromJfs(context, requestTime, baselineUrl);
            }
            else if (typesFeed == null){
                //type system is null, so fetch from JFS
              
                log.debug("Type system cache is null, so fetch the types from JFS");
                // Before the rebuild, waits for the index to include the last recorded type
                // change. The timestamp is then cleared, so later rebuilds skip the wait until
                // updateTypeCacheFeed sets it again.
                waitForIndexing(context);
                lastUpdatedTimeStamp = null;
                Date requestTime = Calendar.getInstance().getTime();
                this.typesFeed = getAggregateTypesFeedFromJfs(context, requestTime, baselineUrl);
            }
            // When the client already holds the current etag, the method returns a feed with no
            // bytes and an empty model, carrying that etag and the held feed's last-modified time;
            // the held feed itself is untouched. A missing header yields null, which never equals
            // the feed's etag, so the full feed is returned.
            String eTag_IfNoneMatch = getEtagFromIfNoneMatchHeader(context);
            if (this.typesFeed.getEtag().equals(eTag_IfNoneMatch)){
                return new ProjectTypesFeed(true, false, typesFeed.getLastModified(), ProjectTypeSystem.EMPTY_FEED_BYTES, ProjectTypeSystem.EMPTY_MODEL,eTag_IfNoneMatch);
            }
            else{
                return this.typesFeed;
            }
        }
    }
    
    /**
     * Ensures that indexing is up to date, so that we won't retrieve types twice, 
     * once when type is created and second time when the index is recreated.
     * @param context
     */
    private void waitForIndexing(IInternalHttpServiceExecutionContext context){

        // Waits only when updateTypeCacheFeed has recorded a timestamp; otherwise it returns at
        // once.
        if (this.lastUpdatedTimeStamp != null){
            try{
                //ensures that we don't retrieve types twice, once when type is created and 
                //second time when the index is created
                IIndexingHelper indexingHelper = context.getService(IIndexingHelper.class);  
                IInternalHttpServiceExecutionContext indexingContext = InternalContextUtil.createContext(context);
                boolean indexingUpToDate=false;
                int counter =0;
                // Polls with a growing pause: 200 ms after the first check, 400 ms after the
                // second, up to a cap of 2000 ms from the tenth check on. The first five checks
                // therefore take 3000 ms in total. The pause follows every check, including the
                // one that reports the index up to date, so each wait lasts at least 200 ms.
                do{
                    counter++;
                    if (counter > 10){
                        counter=10;
                    }
                    indexingUpToDate = indexingHelper.isIndexUpToDate(indexingContext, this.lastUpdatedTimeStamp);
                    Thread.sleep(200 * counter);
                }  while (!indexingUpToDate);
            }
            catch (Exception e){
                // Any failure, including an interrupted sleep, is only logged, and the caller goes
                // on to rebuild the feed.
                log.error("Exception occurred while checking the indexing check", e);
            }
        }
    }

    /**
     * gets the etag from the If-None-Match header if it exists.
     * @param context
     * @return the etag or null
     * @throws Exception
     */
    private String getEtagFromIfNoneMatchHeader(
            IInternalHttpServiceExecutionContext context) throws Exception {
        // Only the first If-None-Match header is read, and its value is compared whole. A header
        // that lists several etags matches only if the whole value equals the feed etag exactly.
        Header ifNoneMatchHeader = context.getRequest().getFirstHeader("If-None-Match");
        if (ifNoneMatchHeader != null) {
            return ifNoneMatchHeader.getValue();
        }
        return null;
    }
    
    
    /**
     * Provides the resource for the specified type URI in the current project
     * type system
     * 
     * @param typeUri
     * @param context
     * @return the type resource
     * @throws Exception
     */
    public Resource getTypeResource(String typeUri, IInternalHttpServiceExecutionContext context)
            throws Exception
    {
        // Outside a baseline request the revision is null, which keys the lookup to the current
        // version. Inside one, it is the type's revision recorded for that baseline.
        String revision = getRevision( context, typeUri );
        TypeCacheEntry.TypeCacheKey typeCacheKey = new TypeCacheEntry.TypeCacheKey(typeUri, revision, true);
        return getTypeResource(typeCacheKey, context);
    }

    /**
     * Asks the baseline version cache service for the versions of the requested baseline, then for
     * this type's revision in it. Without a baseline parameter it returns null.
     */
    private String getRevision( IInternalHttpServiceExecutionContext context, String typeUri )
    {
        String revision = null;
        String baselineUrl = RequestUtils.getFirstParameterValue(context.getRequest(), "baseline");
        if( baselineUrl != null )
        {
            BaselineTypeSystemVersionCache.BaselineVersions baselineVersions = getBaselineVersionCache().getBaselineVersions(context, baselineUrl);
            revision = baselineVersions.getRevisionInBaseLine( typeUri );
        }
        return revision;
    }

    private IBaselineTypeSystemVersionCache getBaselineVersionCache()
    {
        return serviceProvider.getService(IBaselineTypeSystemVersionCache.class);
    }

    /**
     * Returns an accessor over the current cache entry for the type, fetching the entry from JFS
     * on a miss. Returns null when that fetch finds the resource gone with a 410.
     */
    public TypeAccessor getCurrentEntryAccessor(String typeUri, IInternalHttpServiceExecutionContext context) throws Exception
    {
        TypeCacheEntry typeCacheEntry = getCurrentEntry(typeUri, context);
        if( typeCacheEntry == null )
        {
            return null;
        }
        IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
        return new TypeAccessor(typeCacheEntry, serviceInfoRegistry);
    }

    private TypeCacheEntry getCurrentEntry(String typeUri, IInternalHttpServiceExecutionContext context) throws Exception
    {
        // A null revision together with the current flag asks for the head version of the type.
        TypeCacheEntry.TypeCacheKey typeCacheKey = new TypeCacheEntry.TypeCacheKey(typeUri, (String)null, true);
        // Looks up the whole entry rather than only its contents, so the entry's key and headers
        // stay available to TypeAccessor.
        TypeCacheEntry typeCacheEntry = typeCacheService.getEntry(typeCacheKey.getUrl(), context, false);
        if( typeCacheEntry == null )
        {
            typeCacheEntry = updateCacheAndReturnActualEntryFor(typeCacheKey, context);
        }
        return typeCacheEntry;
    }
    
    /**
     * Serves the type resource from the cached contents when present. On a miss it fetches the
     * type and caches it, and returns null when JFS answers 410.
     */
    private Resource getTypeResource(TypeCacheEntry.TypeCacheKey typeCacheKey, IInternalHttpServiceExecutionContext context)
            throws Exception
    {
        boolean useCache = true;
        Resource typeResource;
        if (useCache) 
        {
            TypeCacheEntry.TypeCacheObject typeFromCache = getTypeObjectFromCache(typeCacheKey, context);
            if (typeFromCache == null) {
                typeResource = updateCacheAndReturnEntryFor(typeCacheKey, context);
            } else {
                typeResource = typeFromCache.getTypeResource();
            }
        } 
        else 
        {
            Model typeModel = context.getJFSServices(null).getResourceAsModel(typeCacheKey.getUrl(), new int[] { 200 });
            typeResource = typeModel.getResource(typeCacheKey.getUrl());
        }
        return typeResource;
    }

    /**
     * Reads only the cached contents stored under the key's URL, without the entry's key or
     * headers.
     */
    private TypeCacheEntry.TypeCacheObject getTypeObjectFromCache(TypeCacheEntry.TypeCacheKey typeCacheKey, IInternalHttpServiceExecutionContext context) throws Exception
    {
        return typeCacheService.getResourceContent(typeCacheKey.getUrl(), context);
    }
    
    /**
     * Builds a key from response headers the caller already holds, then forces a fresh JFS fetch
     * and cache update. The returned resource is null if the revision no longer exists.
     */
    public Resource updateCacheAndReturnEntryFor(String typeUri,Header[] headers, boolean currentVersion,IInternalHttpServiceExecutionContext context) throws Exception
    {
        TypeCacheEntry.TypeCacheKey typeCacheKey = new TypeCacheEntry.TypeCacheKey(typeUri, headers, currentVersion);
        return updateCacheAndReturnEntryFor(typeCacheKey, context);
    }
    
    private Resource updateCacheAndReturnEntryFor(TypeCacheEntry.TypeCacheKey typeCacheKey,IInternalHttpServiceExecutionContext context) throws Exception
    {
        TypeCacheEntry typeCacheEntry = updateCacheAndReturnActualEntryFor(typeCacheKey,context);
        if( typeCacheEntry == null )
        {
            return null;
        }
        return typeCacheEntry.getContents().getTypeResource();
    }
    
    /**
     * Fetches one type from its JFS storage area, stores it in the type cache and returns the new
     * entry, or null when JFS answers 410. Any status other than 200 throws
     * UnexpectedResponseException. The finally block releases the response on every path,
     * including the 410 return and exceptions.
     */
    private TypeCacheEntry updateCacheAndReturnActualEntryFor(TypeCacheEntry.TypeCacheKey typeCacheKey,IInternalHttpServiceExecutionContext context) throws Exception
    {
        // mark any existing entry as no longer current before pulling the type again
        TypeCacheEntry typeCacheEntry = typeCacheService.getEntry(typeCacheKey.getUrl(), context, false);
        if (typeCacheEntry != null && typeCacheEntry instanceof TypeCacheEntry) {
            TypeCacheEntry existingEntry = typeCacheEntry;
            existingEntry.getTypeCacheKey().setNoLongerCurrent();
            // The demoted entry is written back through the cache service before the fresh copy is
            // fetched.
            typeCacheService.updateResourceContent(existingEntry);
        }

        // Taken before the GET, so the cached object's time is no later than the moment the type
        // was requested.
        Date requestTime = Calendar.getInstance().getTime();
        
        String url = typeCacheKey.getUri();
        IServiceInfoRegistry serviceRegistry = context.getService(IServiceInfoRegistry.class);

        IRRSResourceMapping resourceMapping = serviceRegistry.getResourceMapping(url);
        String storageUrl = resourceMapping.getJFSStorageAreaResourceUrl();
        String revision = typeCacheKey.getRevision();
        // A revision is appended to both the fronting URL and the storage URL, except for the
        // types service URL itself. For example, revision r turns storage URL S into S?revision=r.
        if (revision!=null && !url.equals(getTypesUrl())) {
            String revisionPart = "?revision=" + revision;
            url+=revisionPart;
            storageUrl+=revisionPart;
        }
        IJFSServices jfsServices = context.getJFSServices(null);
        HttpResponse httpResponse = jfsServices.getJFSRequest(storageUrl);
        try
        {
        if (410 == httpResponse.getStatusLine().getStatusCode())
        {
            //revision no longer exists
            return null;
        }
        
        if (200 != httpResponse.getStatusLine().getStatusCode()) {
            throw new UnexpectedResponseException(httpResponse);
        }
        
        // Rewrites the response's content location against the fronting URL before the body is
        // read.
        HttpClientUtil.normaliseContentLocation(url, httpResponse);
        
                                
        InputStream is = httpResponse.getEntity().getContent();
        // Parsed with the unrevisioned type URI as base, so relative references and the looked-up
        // type resource resolve to that URI whichever revision was fetched.
        Model typeModel = ModelFactory.createDefaultModel().read(is, typeCacheKey.getUri());
        Resource typeResource = typeModel.getResource(typeCacheKey.getUri());
        TypeCacheEntry.TypeCacheObject typeCacheObj = new TypeCacheEntry.TypeCacheObject(requestTime, typeResource);

        // The stored key is rebuilt from the response headers and marked current, whatever
        // revision the caller's key named.
        TypeCacheEntry.TypeCacheKey updateTypeCacheKey = new TypeCacheEntry.TypeCacheKey(typeCacheKey.getUri(), httpResponse.getAllHeaders(), true);
        TypeCacheEntry entry = makeTypeCacheEntry(updateTypeCacheKey, typeCacheObj);
        typeCacheService.updateResourceContent(entry);
        return entry;
        }
        finally
        {
            jfsServices.finalizeResponse(httpResponse);
        }
    }

    /**
     * Factory for cache entries; it is protected so a subclass can supply a different entry.
     */
    protected TypeCacheEntry makeTypeCacheEntry(final TypeCacheEntry.TypeCacheKey typeCacheKey, final TypeCacheEntry.TypeCacheObject typeObject) {
        return new TypeCacheEntry(typeCacheKey, typeObject);
    }
    
    /**
     * Removes the entries cached under the URL each key form computes, first the non-current form
     * and then the current form, both without a revision.
     */
    public void removeCacheEntryFor(String typeUri) throws Exception {
        TypeCacheEntry.TypeCacheKey typeCacheKey = new TypeCacheEntry.TypeCacheKey(typeUri, (String) null,false);
        removeCacheEntryFor(typeCacheKey);

        typeCacheKey = new TypeCacheEntry.TypeCacheKey(typeUri, (String) null,true);
        removeCacheEntryFor(typeCacheKey);
    }
    
    private void removeCacheEntryFor(TypeCacheEntry.TypeCacheKey typeCacheKey) throws Exception {
        typeCacheService.removeResourceContent(typeCacheKey.getUrl());
    }
    

    /**
     * Provides the attribute definition for the supplied URI from the current
     * project type system.
     * 
     * @param attributeDefinitionUri
     *                the URI of the attribute definition in the current project
     *                type system
     * @return the attribute definition
     * @throws Exception
     */
    public Resource getAttributeDefinition(IInternalHttpServiceExecutionContext context, String attributeDefinitionUri) throws Exception
    {
        return getTypeResource(attributeDefinitionUri, context);
    }
    
    /**
     * Resolves every stored revision of each given type into a jagged array: row i holds the
     * revisions of typeUris[i] in the order the history feed lists them. Cached revisions fill
     * their slots at once, and the rest are fetched in one batch GET from their JFS storage URLs.
     * Slots whose fetch does not return 200 with a body stay null.
     */
    public Resource[][] getHistoricalResources(IInternalHttpServiceExecutionContext httpContext, String[] typeUris) throws Exception
    {
        IServiceInfoRegistry serviceInfoReg = httpContext.getService(IServiceInfoRegistry.class);
        IHistoryFeedServices historyFeedServices = httpContext.getService(IHistoryFeedServices.class);
        
        Resource[][] historicalResources = new Resource[typeUris.length][];
        // Maps the storage URL of each missing revision to its row and column. The TreeMap gives
        // the batch a sorted URL order, and two misses with the same storage URL keep only the
        // later slot.
        Map<String, Integer[]> cacheMisses = new TreeMap<String, Integer[]>();
        
        int typeIndex = 0;
        for (String typeUri : typeUris)
        {
            String[] revisions = historyFeedServices.getHistoricalResourceUris(httpContext, typeUri);

            int revisionIndex = 0;
            historicalResources[typeIndex] = new Resource[revisions.length];
            for (String revision : revisions)
            {
                // Each history URI must have the form base?revision=rev, because the second
                // segment is read directly. For example, T?revision=3 splits into T and 3.
                String[] segments = revision.split("\\?revision=");
                TypeCacheEntry.TypeCacheKey typeCacheKey = new TypeCacheEntry.TypeCacheKey(segments[0], segments[1], false);
                TypeCacheEntry typeCacheEntry = typeCacheService.getEntry(typeCacheKey.getUrl(), httpContext, false);
                if (typeCacheEntry != null)
                {
                    TypeCacheEntry.TypeCacheObject typeCacheObject = typeCacheEntry.getContents();
                    historicalResources[typeIndex][revisionIndex] = typeCacheObject.getTypeResource();
                }
                else
                {
                    IRRSResourceMapping resourceMappingForCache = serviceInfoReg.getResourceMapping(typeCacheKey.getUrl(), false);
                    String jfsStorageUrlForCache = resourceMappingForCache.getJFSStorageAreaResourceUrl();
                    cacheMisses.put(jfsStorageUrlForCache, new Integer[] {Integer.valueOf(typeIndex), Integer.valueOf(revisionIndex)});
                }
                revisionIndex++;
            }
            
            typeIndex ++;
        }
        
        // The batch is issued even when every revision was cached, with an empty set of URLs.
        BatchRequestCommand batchCommand = BatchCommandCreator.createBatchCommandFromQuery(httpContext, cacheMisses.keySet());
        batchCommand.call();
        
        for (IBatchableCommand batchedCommand : batchCommand.getCommands())
        {            
            HttpResponse batchedResponse = batchedCommand.getContext().getResponse();
            if (batchedResponse.getStatusLine().getStatusCode() == 200 && 
                batchedResponse.getEntity() != null)
            {
                // put any content read per resource in the appropriate slot
                InputStream content = batchedResponse.getEntity().getContent();
                // The batched request URI is the map key, so it must equal the storage URL that
                // was recorded for the miss.
                String requestURI = RequestUtils.getRequestURI(batchedCommand.getContext().getRequest());
                
                IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(requestURI, false);
                String rdmUrl = resourceMapping.getRRSFrontingResourceUrl();
                // Parsed against the fronting URL mapped from the storage URL, so the resource is
                // read back under its fronting identity.
                Model resourceModel = ModelFactory.createDefaultModel().read(content, rdmUrl);
                RRMModelUtil.normaliseNamespaces (resourceModel);
                
                Resource typeResource = resourceModel.getResource(rdmUrl);
                Integer[] index = cacheMisses.get(requestURI);
             
                // Responses whose request URI was not recorded as a miss are skipped.
                if (index == null)
                {
                    continue;
                }
             
                historicalResources[index[0]][index[1]] = typeResource;
            }
        }

        return historicalResources;
    }

    /**
     * Allows access to the underlying {@link TypeCacheEntry}
     */
    public static class TypeAccessor implements ITypeAccessor
    {
        private final IServiceInfoRegistry serviceInfoRegistry;
        private final TypeCacheEntry typeCacheEntry;

        /**
         * Private, so only getCurrentEntryAccessor in the enclosing class creates accessors. The
         * accessor keeps the entry and registry it is given and reads the cached resource, the
         * key's headers and the revisioned URL's mapping from them.
         */
        private TypeAccessor(final TypeCacheEntry typeCacheEntry, final IServiceInfoRegistry serviceInfoRegistry)
        {
            this.typeCacheEntry = typeCacheEntry;
            this.serviceInfoRegistry = serviceInfoRegistry;
        }

        public IRRSResourceMapping getRevisionedResourceMapping()
        {
            try
            {
                // Any lookup failure is swallowed and reported as null.
                return serviceInfoRegistry.getResourceMapping(typeCacheEntry.getTypeCacheKey().getRevisionedUrl(), false);
            }
            catch( Exception e )
            {
                return(null);
            }
        }

        public Header[] getHeaders()
        {
            return typeCacheEntry.getTypeCacheKey().getHeaders();
        }

        public Resource getResource()
        {
            return typeCacheEntry.getContents().getTypeResource();
        }
    }

    /**
     * Provides the project scoped well known type i.e. the type that exists
     * (or "is scoped to") the supplied project type system.
     * 
     * @param wellKnownResourceUri
     *                the well known URI
     * @return the well known type in the supplied project type system
     */
    public Resource getTypeSystemResourceByWellKnownUri(String wellKnownResourceUri, IInternalHttpServiceExecutionContext context) throws Exception
    {
        // Maps a well-known URI to this project's own copy through the WellKnownTypesCache
        // singleton. A null map and an empty map each trigger a rebuild by removing and re-adding
        // the project, so one call can rebuild twice. If the map is still null the result is null;
        // otherwise it is the map's entry, which is null for an unknown URI.
        Map<String, Resource> wellKnownTypesForProject = WellKnownTypesCache.getInstance().getWellKnownTypes(
                context, projectUrl);

        if (wellKnownTypesForProject == null)
        {
            StringBuilder msgBuilder = new StringBuilder();
            msgBuilder.append("Could not retrieve the well known Types map for project <"+ projectUrl +">");
            msgBuilder.append(", attempting rebuild of Well Types for the project.");
            log.warn(msgBuilder.toString());
            
            // The monitor is this instance, not PROJ_TYPEFEED_LOCK, so rebuilds through one
            // instance run one at a time without blocking feed requests.
            synchronized(this)
            {
                // attempt a rebuild of the wellknown types cache for the given project
                WellKnownTypesCache.getInstance().onProjectRemoved(context, projectUrl);
                WellKnownTypesCache.getInstance().onProjectAdded(context, projectUrl);
                wellKnownTypesForProject = WellKnownTypesCache.getInstance().getWellKnownTypes(context, projectUrl);
            }
        }

        // An empty map, including one just produced by the rebuild above, gets a second rebuild.
        if(wellKnownTypesForProject != null && wellKnownTypesForProject.size() == 0)
        {
            StringBuilder msgBuilder = new StringBuilder();
            msgBuilder.append("The well known Types map for project <"+projectUrl+"> exists but contained 0 types.");
            msgBuilder.append(" Attempting rebuild of Well Types for the project.");
            log.warn(msgBuilder.toString());
            
            synchronized(this)
            {
                // attempt a rebuild of the wellknown types cache for the given project
                WellKnownTypesCache.getInstance().onProjectRemoved(context, projectUrl);
                WellKnownTypesCache.getInstance().onProjectAdded(context, projectUrl);
                wellKnownTypesForProject = WellKnownTypesCache.getInstance().getWellKnownTypes(context, projectUrl);
            }
        }   
        
        if (wellKnownTypesForProject == null)
        {
            return null;
        }
        return wellKnownTypesForProject.get(wellKnownResourceUri);
    }

    /**
     * Provides the attribute type for the supplied attribute definition URL
     * from the current project type system.
     * 
     * @param attributeDefinitionUrl
     *                the attribute definition URL within the current project
     *                type system.
     * @return the corresponding attribute type
     * @throws Exception
     */
    public Resource getAttributeTypeFromAttributeDefinitionRange(IInternalHttpServiceExecutionContext context, String attributeDefinitionUrl) throws Exception
    {
        // Reads the attribute definition straight from JFS, not from the type cache. It takes the
        // object of the definition's range statement as a resource URI and resolves that URI
        // through the cached getAttributeType.
        Resource attrDefResource = getRangeResource(context, attributeDefinitionUrl);
        return getAttributeType(context, ((Resource)attrDefResource.getProperty(RRMType.range).getObject()).getURI());
    }
    
    /**
     * Parses the GET body into an RRM model and returns the first subject that carries a range
     * property. A model with none raises a RuntimeException. The finally block releases the
     * response even when parsing fails.
     */
    private Resource getRangeResource(IInternalHttpServiceExecutionContext context, String attributeDefinitionUrl) throws Exception
    {
        IJFSServices jfsServices = context.getJFSServices(null);
        HttpResponse httpResponse = jfsServices.getResource(attributeDefinitionUrl);
        try
        {
            InputStream attrDefInputStream = httpResponse.getEntity().getContent();
            Model attrDefModel = RRMModel.initialiseRRMModel();
            attrDefModel.read(attrDefInputStream, attributeDefinitionUrl);
            ResIterator attrDefResIterator = attrDefModel.listResourcesWithProperty(RRMType.range);
            if (!attrDefResIterator.hasNext())
            {
                throw new RuntimeException("Invalid model.");
            }
            return attrDefResIterator.next();
        }
        finally
        {
            jfsServices.finalizeResponse(httpResponse);
        }
    }


    /**
     * Provides the type for the supplied attributeTypeUrl.
     * 
     * @param attributeTypeUrl
     * @return the attribute type
     * @throws Exception
     */
    public Resource getAttributeType(IInternalHttpServiceExecutionContext context, String attributeTypeUrl) throws Exception
    {
        return getTypeResource(attributeTypeUrl, context);
    }
    
    /**
     * Provides the project scoped well known atribute type i.e. the resource 
     * that exists (or "is scoped to") the supplied project type system.
     * 
     * @param attributeType the well known attribute type
     * @return the well known attribute type in the supplied project type system
     */
    public Resource getWellKnownAttributeType(RRMType.WellKnownAttributeType attributeType,
            IInternalHttpServiceExecutionContext context) throws Exception
    {
        // Both well-known lookups take the vocabulary resource's URI and map it to the
        // project-scoped resource.
        String wellKnownUri = attributeType.getResource().getURI();
        return getTypeSystemResourceByWellKnownUri(wellKnownUri, context);
    }
       
    /**
     * Provides the project scoped well known atribute definition i.e. the resource 
     * that exists (or "is scoped to") the supplied project type system.
     * 
     * @param attributeDef the well known attribute definition
     * @return the well known attribute definition in the supplied project type system
     */
    public Resource getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition attributeDef,
            IInternalHttpServiceExecutionContext context) throws Exception
    {
        String wellKnownUri = attributeDef.getResource().getURI();
        return getTypeSystemResourceByWellKnownUri(wellKnownUri, context);
    }
    
    /**
     * Attempts to determine the {@link RRMType.WellKnownAttributeType WellKnownAttributeType} from the
     * title of the value type contained in the supplied {@link com.hp.hpl.jena.rdf.model.Model Model}. 
     */
    public RRMType.WellKnownAttributeType getWellKnownAttributeType(IInternalHttpServiceExecutionContext context, 
        IInternalDomainService domainService, Model attributeTypeModel) throws Exception {
        
        // Only the first subject with a valueType is used. Its dcterms title, which must be
        // present and literal, is matched against the well-known attribute type titles. With no
        // such subject the result is null.
        ResIterator valueType = attributeTypeModel.listResourcesWithProperty(RRMType.valueType);
        Property dcTitle = attributeTypeModel.createProperty(RRMType.getDcTermsUrlFor(DC.title));
        RRMType.WellKnownAttributeType wellKnownAttributeType=null;
        if (valueType.hasNext()) {
            Resource valueTypeResource = valueType.next();
            String title = valueTypeResource.getProperty(dcTitle).getLiteral().getString();
            wellKnownAttributeType = RRMType.WellKnownAttributeType.findWellKnownAttributeType(title);
        }
        
        return wellKnownAttributeType;
    }
    
    /**
     * Attempts to determine the {@link RRMType.WellKnownAttributeType WellKnownAttributeType} associated with the
     * supplied attribute type resource.
     */
    public RRMType.WellKnownAttributeType getWellKnownAttributeType(IInternalHttpServiceExecutionContext context, 
        IInternalDomainService domainService, Resource attributeType) throws Exception {
        RRMType.WellKnownAttributeType wellKnownAttributeType=null;
        // Matches on the URI of the first owl:sameAs value; a resource without sameAs yields null.
        if (attributeType.hasProperty(OWL.sameAs)) {
            String sameAsUrl = attributeType.getProperty(OWL.sameAs).getResource().getURI();
            wellKnownAttributeType = RRMType.WellKnownAttributeType.findWellKnownAttributeType(sameAsUrl);
        }
        
        return wellKnownAttributeType;
    }
    
    /**
     * Attempts to determine the {@link RRMType.WellKnownAttributeDefinition WellKnownAttributeDefinition} associated with the
     * attribute definition contained in the supplied model.
     */
    public RRMType.WellKnownAttributeDefinition getWellKnownAttributeDefinition(IInternalHttpServiceExecutionContext context, 
        IInternalDomainService domainService, Model attributeDefinition) throws Exception {
        // Takes the first subject anywhere in the model that has owl:sameAs. That subject need not
        // be the definition resource if the model holds other subjects.
        ResIterator sameAs = attributeDefinition.listResourcesWithProperty(OWL.sameAs);
        RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition=null;
        if (sameAs.hasNext()) {
            Resource sameAsResource = sameAs.next();
            String sameAsUrl = sameAsResource.getProperty(OWL.sameAs).getResource().getURI();
            wellKnownAttributeDefinition = RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(sameAsUrl);
        }
        
        return wellKnownAttributeDefinition;
    }
    
    /**
     * Attempts to determine the {@link RRMType.WellKnownAttributeDefinition WellKnownAttributeDefinition} associated with the
     * supplied attribute definition resource.
     */
    public RRMType.WellKnownAttributeDefinition getWellKnownAttributeDefinition(IInternalHttpServiceExecutionContext context, 
        IInternalDomainService domainService, Resource attributeDefinition) throws Exception {
        
        RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition=null;
        if (attributeDefinition.hasProperty(OWL.sameAs)) {
            String sameAsUrl = attributeDefinition.getProperty(OWL.sameAs).getResource().getURI();
            wellKnownAttributeDefinition = RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(sameAsUrl);
        }
        
        return wellKnownAttributeDefinition;
    }

    public RRMType.WellKnownAttributeDefinition getWellKnownAttributeDefinition(IInternalHttpServiceExecutionContext context,
            IInternalDomainService domainService, String attributeDefinitionUrl) throws Exception {
        // Resolves through the type cache, then inspects the whole model the resource belongs to.
        // A 410 from JFS gives a null resource and so a null result.
        Resource resource = getAttributeDefinition(context, attributeDefinitionUrl);
        if (resource == null)
            return null;

        Model attributeDefinition = resource.getModel();

        return getWellKnownAttributeDefinition(context,
                domainService, attributeDefinition);
    }

    /**
     * Attempts to determine the {@link RRMType.WellKnownLinkType WellKnownLinkType} associated with the
     * supplied link type URL.
     */
    public RRMType.WellKnownLinkType getWellKnownLinkType(IInternalHttpServiceExecutionContext context, 
        IInternalDomainService domainService, String linkTypeUrl) throws Exception {
        // Resolves the link type through the type cache and matches the first owl:sameAs found
        // anywhere in its model against the well-known link types. The result is null when no
        // subject has sameAs.
        Resource linkTypeResource = getTypeResource(linkTypeUrl, context);
        ResIterator sameAs = linkTypeResource.getModel().listResourcesWithProperty(OWL.sameAs);
        RRMType.WellKnownLinkType wellKnownLinkType=null;
        if (sameAs.hasNext()) {
            Resource sameAsResource = sameAs.next();
            String sameAsUrl = sameAsResource.getProperty(OWL.sameAs).getResource().getURI();
            wellKnownLinkType = RRMType.WellKnownLinkType.findWellKnownLinktType(sameAsUrl);
        }
        
        return wellKnownLinkType;
    }
    
    /**
     * Attempts to determine the {@link com.ibm.rdm.fronting.server.common.OSLCLinkType OSLCLinkType} associated with the
     * link type defined by the supplied link type URL.
     */
    public OSLCLinkType getOSLCLinkType(IInternalHttpServiceExecutionContext context, 
        IInternalDomainService domainService, String linkTypeUrl) throws Exception {
        // Same scan as getWellKnownLinkType, but matched against the OSLC link types.
        Resource linkTypeResource = getTypeResource(linkTypeUrl, context);
        ResIterator sameAs = linkTypeResource.getModel().listResourcesWithProperty(OWL.sameAs);
        OSLCLinkType oslcLinkType=null;
        if (sameAs.hasNext()) {
            Resource sameAsResource = sameAs.next();
            String sameAsUrl = sameAsResource.getProperty(OWL.sameAs).getResource().getURI();
            oslcLinkType = OSLCLinkType.findWellKnownType(sameAsUrl);
        }
        
        return oslcLinkType;
    }
    
    
    /**
     * Provides the project scoped well known artifact format i.e. the resource 
     * that is scoped to the supplied project (context).
     */
    public Resource getWellKnownArtifactFormat(RRMType.ArtifactFormats artifactFormat, IInternalHttpServiceExecutionContext context) throws Exception {
        // Creates the format resource in the model of the well-known formats type, using the
        // project-scoped type's URI as prefix. For example, scoped URI P and format name N give
        // P#N.
        Resource wellKnownArtifactFormatType = RRMType.WellKnownAttributeType.ArtifactFormats.getResource();
        Model parentModel = wellKnownArtifactFormatType.getModel();
        String wellKnownUri=wellKnownArtifactFormatType.getURI();
        Resource projectScopedFormatsType = getTypeSystemResourceByWellKnownUri(wellKnownUri, context);
        return parentModel.createResource( projectScopedFormatsType.getURI() + "#" + artifactFormat.getName() );
    }
    
    /**
     * Finds the URI of an attribute definition by title for the project's type system.
     * Searches for an attribute definition whose title exactly matches the supplied
     * <code>attributeDefinitionTitle</code>, case sensitively or not depending on
     * <code>caseSensitive</code>.
     * 
     * @param context the context for the call
     * @param domainService the service 
     * @param attributeDefinitionTitle the name of the attribute definition
     * @param caseSensitive whether the title match is case sensitive
     * @return the URI of the attribute definition (or null if not found)
     */
    public String findAttributeDefinitionUriByTitle(IInternalHttpServiceExecutionContext context,
            IInternalDomainService domainService, String attributeDefinitionTitle, boolean caseSensitive)
    {
        // Both title finders hand off to one SPARQL search restricted by rdf:type and by this
        // project's resource context.
        return 
            findUriByTitleAndRdfType(
                context,
                attributeDefinitionTitle, 
                RRMType.RmType.AttributeDefinition.getResource().getURI(),
                caseSensitive ); 
    }
    
    /**
     * Finds the URI of an object type by title for the project's type system.
     * Searches for an object type whose title exactly matches the supplied
     * <code>objectTypeTitle</code>, case sensitively or not depending on
     * <code>caseSensitive</code>.
     * 
     * @param context the context for the call
     * @param domainService the service 
     * @param objectTypeTitle the name of the object type to be retrieved
     * @param caseSensitive whether the title match is case sensitive
     * @return the URI of the object type (or null if not found)
     */
    public String findObjectTypeUriByTitle(IInternalHttpServiceExecutionContext context,
            IInternalDomainService domainService, String objectTypeTitle, boolean caseSensitive)
    {
        return 
            findUriByTitleAndRdfType(
                context, 
                objectTypeTitle, 
                RRMType.RmType.ObjectType.getResource().getURI(), 
                caseSensitive); 
    }    
    
    /**
     * Retrieves the Uris of all attribute definitions in the project.
     * 
     * @param context the context for the call
     * @return the List the Attribute Definition Uris (or null if the query returned no results object)
     */
    public List<String> findAllAttributeDefinitionUris(IInternalHttpServiceExecutionContext context) {
        
        // Selects every subject typed as an attribute definition whose JFS resource context is
        // this project URL.
        String queryStr =
            "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
            "PREFIX " + XmlNamespaces.Jfs.getPrefix() + ": <" + XmlNamespaces.Jfs.getURL() + ">\n" +
            "\n" +
            "SELECT ?uri\n" +
            "WHERE { \n" +
            "  ?uri rdf:type <" + RRMType.RmType.AttributeDefinition.getResource().getURI() + "> .\n" +
            "  ?uri " + XmlNamespaces.Jfs.getPrefix() + ":" +  JFSFoundationVocabulary.resourceContext.getLocalName() + " <" + projectUrl + "> .\n" +
            "}";
        
        List<String> uris = new ArrayList<String>();
        try
        {
            // A null results object returns null. An IOException is logged, and the method returns
            // the URIs gathered so far, which may be an empty list.
            QueryResults queryResults = QueryServiceUtil.querySparql(queryStr, context, true);
            if (queryResults == null) {
                return null;
            }
            for (Result queryResult : queryResults.getResults())
            {
                String uri = queryResult.getBindingByName("uri").getUri();
                uris.add(uri);
            }
        }
        catch (IOException e)
        {
            log.error("", e);
        }
        return uris;
    }

    /**
     * The regex filter anchors the escaped title with ^ and $ and adds the i flag for a
     * case-insensitive match, so the whole title must match. When several subjects match, the loop
     * keeps the last binding. No match, a null result or an IOException gives null.
     */
    private String findUriByTitleAndRdfType(
        IInternalHttpServiceExecutionContext context, 
        String title, 
        String rdfTypeUri, 
        boolean caseSensitive) 
    {
        // The dc prefix is bound to the dcterms namespace, so dc:title in this query means the
        // dcterms title.
        String queryStr =
            "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
            "PREFIX " + XmlNamespaces.Dc.getPrefix() + ": <" + XmlNamespaces.DcTerms.getURL() + ">\n" +
            "PREFIX " + XmlNamespaces.Jfs.getPrefix() + ": <" + XmlNamespaces.Jfs.getURL() + ">\n" +
            "\n" +
            "SELECT ?uri\n" +
            "WHERE { \n" +
            "?uri " + XmlNamespaces.Dc.getPrefix() + ":title ?title . \n" + 
            "?uri rdf:type <" + rdfTypeUri + "> .\n" +
            "?uri " + XmlNamespaces.Jfs.getPrefix() + ":" +  JFSFoundationVocabulary.resourceContext.getLocalName() + " <" + projectUrl + "> .\n" +
            "FILTER regex(?title, \"^" + escapeForArq(title) + "$\", \"" + (caseSensitive?"":"i") + "\")" + 
            "}";
        
        String url=null;
        try
        {
            QueryResults queryResults = QueryServiceUtil.querySparql(queryStr, context, true);
            if (queryResults == null)
                return null;
            for (Result queryResult : queryResults.getResults())
            {
                url = queryResult.getBindingByName("uri").getUri();
            }
        }
        catch (IOException e)
        {
            log.error("", e);
        }
        return url;
    }
    
    /**
     * Worked example for the title a"b. Pattern.quote gives \Qa"b\E. The escaper then puts a
     * backslash before each backslash and quote, giving \\Qa\"b\\E, which the SPARQL string
     * literal reads back as the quoted regex.
     */
    private String escapeForArq(String query)
    {
        // quote the text as a literal regex, then escape backslashes and quotes for the SPARQL string
        return ARQ_ESCAPER.matcher(Pattern.quote(query)).replaceAll("\\\\$1").replace("\t", "\\t");
    }

    /**
     * Sets up a fresh types-service command context from the caller's token, correlation id,
     * parameters and pre-auth flag. Type URLs come from the baseline loader or a head query, every
     * URL is fetched in one batch, and the 200 responses are merged into one RDF/XML document that
     * is also parsed into a model. Head feeds get an etag computed from each type's URL and ETag,
     * so a change to any type alters it. Baseline feeds get the EMPTY_ETAG constant and the build
     * time.
     */
    @SuppressWarnings("unchecked")
    private ProjectTypesFeed getAggregateTypesFeedFromJfs(
            IInternalHttpServiceExecutionContext context, Date requestTime,
            String         baselineUrl ) throws IOException, Exception
    {
        boolean isBaselineRequest = baselineUrl != null;
        boolean shouldCacheFeed = !isBaselineRequest;
        AggregateCacheType.AggregateCacheProjectQueryType cacheType = AggregateCacheType.PROJECT_TYPE_SYSTEM_CACHE_TYPE;
        List<String> typeUrls = new ArrayList<String>();
        IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
        String corellationId = internalExecutionService.getCorrelationIdFromRequest(context.getRequest());
        IInternalHttpServiceExecutionContext contextForTypeFeedInit = internalExecutionService.createCommandContextForGet(
            internalExecutionService.getAccessTokenFromRequest( context.getRequest() ),
            RRCConstants.Service.Types,
            Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getName(), null, corellationId);
        // Copying the caller's parameters carries any baseline or resourceContext parameter into
        // the new context.
        contextForTypeFeedInit.getRequest().setParams(context.getRequest().getParams());
        contextForTypeFeedInit.setPreAuth(context.isPreAuth());
        
        //verify that the project url for the request matches the project url from the type system object
        String resourceContext = RequestUtils.getResourceContext(contextForTypeFeedInit.getRequest());
        // When the copied resource context is missing or names another project, the
        // resourceContext parameter is dropped and the owning-context header is set to this
        // project, so the head query stays scoped to projectUrl. The Exception passed to the
        // logger only supplies a stack trace.
        if (resourceContext == null || !resourceContext.equals(projectUrl))
        {
        	if (projectUrl != null) {
            log.info("Project url from the project type system " +
                    "\"" +projectUrl+"\" " +
                    "didn't match the project type system from the request " +
                    "\"" +resourceContext+"\"" +
                    ". Will use the project url from the type system object", 
                    new Exception());             
            //remove the parameter if it exists.
            HttpParams params = contextForTypeFeedInit.getRequest().getParams();
            params.removeParameter("resourceContext");
            contextForTypeFeedInit.getRequest().setParams(params);
            //reset the header to the correct project url clearing up any earlier bad one.
            contextForTypeFeedInit.getRequest().setHeader("net.galbenia.jfs.owning-context", projectUrl);
            contextForTypeFeedInit.initializeOwningContext();
            log.debug("Set the resource context header so that the query to get the types will use the correct project url" +
            		projectUrl);
        	}
        	else {
        	    log.error("Project url is null, shouldn't get into this condition but lets track it if it does", 
        	            new Exception()); 
        	}
        }
        if( isBaselineRequest )
        {
            // Baseline type URLs come from the baseline loader; head URLs come from the project
            // type query.
            BaselineTypeSystemLoader.getInstance().collectProjectTypesFromBaseline(contextForTypeFeedInit, baselineUrl, typeUrls);
        }
        else
        {
            collectProjectTypesFromHead(contextForTypeFeedInit, cacheType, typeUrls);
        }

        // One batch GET for all collected URLs; the responses are read back in command order when
        // the feed is merged.
        BatchRequestCommand batchCmd = BatchCommandCreator.createBatchCommandFromQuery(contextForTypeFeedInit, typeUrls);
        batchCmd.call();

        List<IAggregateCacheEntry.AggregateElement> elements = new ArrayList<IAggregateCacheEntry.AggregateElement>();
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

        processBatchGetTypeResponsesForTypesFeed(batchCmd, elements, bytesOut);
        byte [] bytesOutArray = bytesOut.toByteArray();
        
        Model contentAsModel = RRS30.createModel();
        // An empty base suffices, because every rdf:about was made absolute during the merge.
        contentAsModel.read(new ByteArrayInputStream(bytesOutArray), "");
        
        ProjectTypesFeed feed = null;
        if (shouldCacheFeed) {
            // The aggregate key is computed from the URL and ETag pairs gathered in batch order.
            String currentAggregateKey = cacheType.calculateAggregateKey(elements);
            feed = new ProjectTypesFeed (false, false, requestTime, bytesOutArray,
                    contentAsModel, currentAggregateKey);
        }
        else {
            // baseline feeds are not cached, so they get an empty etag
            feed = new ProjectTypesFeed (false, false, new Date(), bytesOutArray,
                    contentAsModel, EMPTY_ETAG);
        }
            
        return feed;
    }

    @SuppressWarnings("unchecked")
    private void collectProjectTypesFromHead(
            IInternalHttpServiceExecutionContext       context, 
            AggregateCacheType.AggregateCacheProjectQueryType cacheType, 
            List<String> typeUrls) throws IOException
    {
        // The query text comes from the aggregate cache type. Each row's resource binding, when
        // present, is one type URL; rows without it are skipped.
        String query = cacheType.getSparqlQuery(context);
        QueryResults queryResults = QueryServiceUtil.query(query, new String[] {"etag"},
            null, context,true);
        List<Result> results = queryResults.getResults();
        for (Result result : results)
        {
            Binding uriBinding = result.getBindingByName("resource");
            String uri = null;
            if (uriBinding != null)
            {
                uri = uriBinding.getUri();
                typeUrls.add(uri);
            }
        }
    }

    /**
     * Writes one RDF/XML document to bytesOut: an rdf:RDF opening tag with fixed namespace
     * declarations, then the body of every 200 response with content, then the closing tag. For
     * each such response its URL and ETag header are added to elements, so every one must carry an
     * ETag header.
     */
    @SuppressWarnings("unchecked")
    private void processBatchGetTypeResponsesForTypesFeed(BatchRequestCommand batchCmd,
            List<IAggregateCacheEntry.AggregateElement> elements, ByteArrayOutputStream bytesOut) throws IOException,
            UnsupportedEncodingException
    {
        // this creates a combined rdf resource set, where the resource set 
        // itself is not created by RRS and therefore needs some manipulation.
        StringBuilder rdfElementBuilder = new StringBuilder();
        rdfElementBuilder
            .append("<?xml version=\"1.0\"?>\n")
            .append("<rdf:RDF\n")
            .append("  xmlns:h=\"http://www.w3.org/TR/REC-html40\"\n")
            .append("  xmlns:xs=\"http://www.w3.org/2001/XMLSchema#\"\n")
            .append("  xmlns:jfs=\"http://galbenia.net/xmlns/foundation/1.0/\"\n")
            .append("  xmlns:dcterms=\"http://purl.org/dc/terms/\"\n")
            .append("  xmlns:dc=\"http://purl.org/dc/elements/1.1/\"\n")
            .append("  xmlns:rm=\"http://www.ibm.com/xmlns/rdm/rdf/\"\n")
            .append("  xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n")
            .append("  xmlns:owl=\"" + OWL.getURI() + "\">\n");
        // Each fragment's own rdf:RDF tag, with its namespace declarations, is removed below.
        // Prefixes inside the fragments therefore resolve only through the declarations written
        // here.
        bytesOut.write(rdfElementBuilder.toString().getBytes(CharSet.Utf8.getJavaNioCanonicalForm()));
        
        for (int i=0; i < batchCmd.getCommands().size(); i++)
        {
            IBatchableCommand batchedCommand = batchCmd.getCommands().get(i);
            HttpResponse batchedResponse = batchedCommand.getContext().getResponse();
            
            if (batchedResponse.getStatusLine().getStatusCode() == 200 && 
                batchedResponse.getEntity() != null)
            {
                InputStream content = batchedResponse.getEntity().getContent();
                //Get the contents into an array so that we can process them
                byte[] contentBytes = StreamUtil.toBytes(content);
                // The batched request's base URI names the type both in the aggregate element and
                // in the absolute rdf:about written into the fragment.
                String requestURI = RequestUtils.getBaseUri(batchedCommand.getContext(), false);
                String eTagOfType = batchedCommand.getContext().getResponse().getFirstHeader("ETag").getValue();
                IAggregateCacheEntry.AggregateElement aggregateCacheElement = new IAggregateCacheEntry.AggregateElement(requestURI, eTagOfType);
                elements.add(aggregateCacheElement);
                
                //get the bytes and normalise the location.
                ByteArrayOutputStream resourceContentOut = new ByteArrayOutputStream();
                // Parsed against the request URI and written back as abbreviated RDF/XML with an
                // empty base. This gives a uniform layout for the string edits that follow.
                RRS30.createModel()
                    .read(new ByteArrayInputStream(contentBytes), requestURI)
                    .write(resourceContentOut,"RDF/XML-ABBREV", "");
                contentBytes = resourceContentOut.toByteArray();
                String  adaptedModelContentString = new String (contentBytes,
                        CharSet.Utf8.getJavaNioCanonicalForm());
                // Replace the relative link (if exist) with the absolute link
                adaptedModelContentString = adaptedModelContentString.replaceAll(
                        "rdf:about=\"\"",
                        "rdf:about=\"" + requestURI + "\"")
                    .replace("<?xml version=\"1.0\"?>","");
                // Once the XML declaration is gone, the first > closes the fragment's rdf:RDF
                // opening tag, so everything up to it is dropped. This relies on that tag coming
                // first in the serialised text.
                adaptedModelContentString = adaptedModelContentString
                    // remove outer rdf:RDF opening tag
                    .substring(adaptedModelContentString.indexOf(">")+1, adaptedModelContentString.length())
                    // remove outer rdf:RDF closing tag
                    .replace("</rdf:RDF>","");
                
                byte[] adaptedModelBytes = adaptedModelContentString.getBytes(
                        CharSet.Utf8.getJavaNioCanonicalForm());
                //write the model to the byte array output stream
                bytesOut.write(adaptedModelBytes);
            }
        }
        
        // closing tag for rdf:rdf
        bytesOut.write(new String("</rdf:RDF>").getBytes(
                CharSet.Utf8.getJavaNioCanonicalForm()));
    }

    /**
     * Returns the whole model that the cached attribute definition belongs to.
     */
    public Model getAttributeDefinition(IInternalHttpServiceExecutionContext context,
            IInternalDomainService domainService, String attributeDeifnitionUrl) throws Exception {
        return getAttributeDefinition(context, attributeDeifnitionUrl).getModel();
    }

    /**
     * Resolves through the same cached path as getTypeResource with a URI and context, and returns
     * the model holding the resource.
     */
    public Model getTypeResource(String typeUri, IInternalHttpServiceExecutionContext context,
            boolean useCache) throws Exception {
        return getTypeResource(typeUri, context).getModel();
    }

    /**
     * Front-side URL of the types service. A key whose URI equals it is fetched without a revision
     * suffix.
     */
    private String getTypesUrl() {
        return Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getName();
    }

    /**
     * Under the feed lock, invalidates the held feed and records the index's native system
     * timestamp, so the next getTypesFeed rebuilds only after the index has caught up. Failures
     * are logged, not thrown. If reading the timestamp fails, the feed is still cleared but the
     * earlier timestamp stays.
     */
    public void updateTypeCacheFeed(IInternalHttpServiceExecutionContext context) throws Exception{
        try{
            synchronized(PROJ_TYPEFEED_LOCK){
                //invalidate the cached type feed
                log.debug("Got the signal of type system change, so invalidate the cache");
                typesFeed= null;
                IIndexingHelper indexingHelper = context.getService(IIndexingHelper.class);  
                this.lastUpdatedTimeStamp = indexingHelper.getNativeJtsSystemTimestamp(context);
            }
        }
        catch (Exception e){
            log.error("CRRRS4122E  Exception occurred trying to invalidate types", e);
        }
    }
    
 }
