/*
 * Serves tag requests by translating front-side tag URLs into storage URLs and forwarding GETs and
 * POSTs to the storage server through the HTTP client service. Single tags are fetched and
 * deserialized into Tag objects. Tag lists for a resource are gathered from its public and private
 * bookmarks and fetched in one batched command. Listing all tags runs a query built from the
 * static condition fragments and checks the results against an aggregate cache by per-element
 * ETag, refetching only tags that are new or changed; baseline listings use a simple cache
 * instead. The combined listing splits and joins a composite "public&&private" ETag and reads each
 * half's ETag from the shared response.
 */
package com.ibm.rdm.fronting.server.services.tags.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheType;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheType.AggregateCacheQueryType;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry.AggregateElement;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheService;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheEntry;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheService;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheType;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.common.tag.TagUtil;
import com.ibm.rdm.fronting.server.common.tag.TaggedResource;
import com.ibm.rdm.fronting.server.common.tag.TaggedResources;
import com.ibm.rdm.fronting.server.common.tag.Tags;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.BatchRequestCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.baselines.internal.BaselineStatusUtil;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Bookmark;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.rdm.fronting.server.util.RootFolderUtil;
import com.ibm.rdm.fronting.server.util.TaggedResourcesUtil;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Every member is static and the class keeps no instance state; the only shared values are the
 * query fragments below, which later code concatenates around URIs.
 */
public class TagServiceUtil {

	private static String allTagsUrl = "dc:isPartOf=<{$TAGS_NAMESPACE}>";//$NON-NLS-1$
	/**
	 * doGetPublicTags puts the front-side tags URL between this start and end pair, giving for
	 * example dc:isPartOf=<F/tags> and nav:scope="public".
	 */
	private static String allPublicTagsUrl_Start = "dc:isPartOf=<";//$NON-NLS-1$
	private static String allPublicTagsUrl_End  = "> and nav:scope=\"public\"";//$NON-NLS-1$
	/**
	 * doGetPrivateTags replaces both placeholders, the first with the front-side tags URL and the
	 * second with the current user's URI, so only that user's private tags match.
	 */
	private static String allPrivateTagsUrl = "dc:isPartOf=<{$TAGS_NAMESPACE}> and nav:scope=\"private\" and dc:creator=<{$USER_URI}>";//$NON-NLS-1$
    
	/**
	 * The project URL goes between this pair after toQueryUri encodes it, so the value cannot
	 * close the <...> term early.
	 */
	public static String projectContextCondition_Start = " and resourceContext=<";//$NON-NLS-1$
	public static String projectContextCondition_End = ">";//$NON-NLS-1$
	
	public static String createdByCondition_Start = " and dc:creator=<";//$NON-NLS-1$
	public static String createdByCondition_End = ">";//$NON-NLS-1$
    
	/**
	 * Posts RDF/XML tag content to the storage tags namespace. On a 201 response it rewrites
	 * Location to the front-side tag URL and creates the tagged-resources collection for that URL.
	 * Any other status throws UnexpectedResponseException. A null response from the client is
	 * returned as null with no further work.
	 */
	public static HttpResponse doPostTag(InputStream tagContent, IInternalHttpServiceExecutionContext context, ProjectContext projectContext, Map<String, String> customHeaders) throws Exception
	{
	    
		// The trailing slash lets the storage resource name be appended directly, so a storage
		// Location ending in /abc becomes <front-side>/<tags>/abc.
		String tagUrl = Config.getInstance().getRDMFrontSideURL() + "/" + Service.Tags.getName() + "/"; //$NON-NLS-1$

		String content = StreamUtil.inputStreamToString(tagContent);
		String contentType = "application/rdf+xml";//$NON-NLS-1$
		// No Slug value is sent; the resource name is read back from the Location header once the
		// post succeeds.
		String slug = null;
		
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
       
		IProjectAreaService projectarearestservice = context.getService(IProjectAreaService.class);   
		// This has to run before the post, because the post sends context.getRequest() along with
		// it.
		projectarearestservice.updateRequestWithResourceContext(context, projectContext);
 
        
		HttpResponse jfsResponse = httpClient.postResource(Config.getInstance().getJFSStorageUrl() + Service.Tags.getNamespace(), content, contentType, slug, context.getRequest(), customHeaders);
		
		if(jfsResponse != null)
		{
			if(jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED)
			{
				Header header = jfsResponse.getFirstHeader("Location");//$NON-NLS-1$
				// Keeps only the text after the last "/", which is the resource name under the
				// storage namespace.
				String name = header.getValue().substring(header.getValue().lastIndexOf("/") + 1); //$NON-NLS-1$
				String frontSideUrl = tagUrl + name;
				
				// Set the location header to be the RRDM location
				jfsResponse.setHeader("Location", frontSideUrl);
				
				// Runs only after a successful create and uses the front-side URL, so the
				// tagged-resources collection is keyed the same way clients address the tag.
				TaggedResourcesUtil.createTaggedResources(context, frontSideUrl);
			}
			else
			{
				throw new UnexpectedResponseException(jfsResponse);
			}
		}

		return jfsResponse;
	}
	
	/**
	 * Maps the front-side URL to storage by its last segment (see getLocation) and GETs it. Any
	 * status other than 200 throws. On success the caller owns the response and must finalize it,
	 * as doGetTagPojo does.
	 */
	public static HttpResponse doGetTag(String tagUrl, IInternalHttpServiceExecutionContext context) throws Exception
	{
	    String storageUrl = getLocation(tagUrl);

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.getResource(storageUrl, context.getRequest());
		
		if(jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
		{
			throw new UnexpectedResponseException(jfsResponse);
		}

		return jfsResponse;
	}
	
	/**
	 * Gets a map containing the query and path parameters for the request
	 * @param context
	 * @return
	 */
	public static Map<String, String[]> getQueryParamMap(IInternalHttpServiceExecutionContext context) {
        // The query service expects the project under the key "context". The map stays empty when
        // resourceContext is absent or empty.
        final Map<String, String[]> queryParamMap = new HashMap<String, String[]>();

       final String projectUrl = getProjectUrlFromQueryParameter(context);
       if (projectUrl != null && projectUrl.length() > 0) {
            queryParamMap.put("context", new String[] { projectUrl });
        }
        
        return queryParamMap;
    }
	
	
	/**
	 * The finally block releases the response even when deserialization throws.
	 */
	public static Tag doGetTagPojo(String tagUrl, IInternalHttpServiceExecutionContext context) throws Exception
    {
	    HttpResponse jfsResponse = doGetTag(tagUrl, context);
	    
        try {
            return buildTagPojo(tagUrl, jfsResponse, context);
        } finally {
            HttpResponseUtil.finalize(jfsResponse);
        }
    }
    
    
	/**
	 * Gets the tag pojo from the jfs response.
	 * 
	 * @param tagUrl
	 * @param jfsResponse
	 * @param context
	 * @return
	 * @throws Exception
	 */
    public static Tag buildTagPojo(String tagUrl, HttpResponse jfsResponse,
			IInternalHttpServiceExecutionContext context) throws Exception {
    	// Batched responses reach this method without a status check. updateTagsForCache and
    	// buildTagsPojoFromTagUrls catch the UnexpectedResponseException thrown here, log it and
    	// skip that tag.
    	Tag tag = null;

    	IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

    	if (jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
    		throw new UnexpectedResponseException(jfsResponse);
    	}
        InputStream tagContents = jfsResponse.getEntity().getContent();
        // The tag is identified by the bare URL, so .../tags/abc?x=1 is deserialized as
        // .../tags/abc.
        tagUrl = stripQueryParameters(tagUrl);
        tag = TagUtil.deserializeTag(tagContents, tagUrl);
        // The response is released only after deserializeTag has consumed its stream.
        httpClient.finalizeResponse(jfsResponse);

    	return tag;
    }
    
    
    
    /**
     * Merges tag URLs from the resource's public and private bookmarks; either bookmark may be
     * null. Each URL is resolved against the bookmark URL so relative entries become absolute, and
     * all of them are fetched in one batch. Duplicates across the two bookmarks are not removed.
     * When neither bookmark has tags, the result is a serialized empty Tags.
     */
    public static String doGetTagsForResource(String resourceUrl,
    		IInternalHttpServiceExecutionContext context) throws Exception {
        
        // Get the bookmark
        Bookmark publicBookmark = BookmarkUtil.getPublicBookmark(resourceUrl, context);
        Bookmark privateBookmark = BookmarkUtil.getPrivateBookmark(resourceUrl, context);
        List<String> tagUrls = new ArrayList<String>();
        List<String> fullTagUrls = new ArrayList<String>();
        if (publicBookmark != null) {
            tagUrls.addAll(publicBookmark.getTagUrls());
        }
        if (privateBookmark != null) {
            tagUrls.addAll(privateBookmark.getTagUrls());
        }
        
        for (String tagUrl : tagUrls) {
            fullTagUrls.add(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getBookmarkUrl(), tagUrl));
        }
        
        return buildTagsPojoFromTagUrls(fullTagUrls, context);
    }

    /**
     * Works like doGetTagsForResource but reads the bookmarks as they are in the given baseline.
     * The resolved tag URLs are then mapped to their revisions in that baseline, and each revision
     * URL is turned into a front-side URL by its last segment before the batch fetch.
     */
    public static String doGetTagsForResourceInBaseline(String resourceUrl,
    		String baselineUrl,
    		IInternalHttpServiceExecutionContext context) throws Exception {
        
        // Get the bookmark
        Bookmark publicBookmark = BookmarkUtil.getPublicBookmarkInBaseline(resourceUrl, baselineUrl, context);
        Bookmark privateBookmark = BookmarkUtil.getPrivateBookmarkInBaseline(resourceUrl, baselineUrl, context);
        List<String> tagUrls = new ArrayList<String>();
        List<String> fullTagUrls = new ArrayList<String>();
        if (publicBookmark != null) {
            tagUrls.addAll(publicBookmark.getTagUrls());
        }
        if (privateBookmark != null) {
            tagUrls.addAll(privateBookmark.getTagUrls());
        }
        
        for (String tagUrl : tagUrls) {
            fullTagUrls.add(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getBookmarkUrl(), tagUrl));
        }
        
        Map<String, String> revisionMap = QueryServiceUtil.getResourceRevisionForBaseLine(fullTagUrls, baselineUrl, context);
        List<String> revisionTagUrls = new ArrayList<String>();
        // Only the map's values, the revision locations, are fetched, in the map's iteration
        // order.
        for (String tagUrl : revisionMap.values()) {
            revisionTagUrls.add(getFrontsideLocation(tagUrl));
        }
        return buildTagsPojoFromTagUrls(revisionTagUrls, context);
    
    }
    
	/**
	 * Resolves the tag's tagged-resources feed location and GETs it. A non-200 status throws; on
	 * success the caller must finalize the response.
	 */
	public static HttpResponse doGetTaggedResources(String tagUrl, IInternalHttpServiceExecutionContext context) throws Exception
	{
		String resourcesFeedUrl = TaggedResourcesUtil.getTaggedResourcesStorageLocation(tagUrl);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.getResource(resourcesFeedUrl, context.getRequest());
		
		if(jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
		{
			throw new UnexpectedResponseException(jfsResponse);
		}

		return jfsResponse;
	}
	
	/**
	 * Returns public and private tags as one serialized Tags document, or "" when both halves are
	 * unchanged. The client's If-None-Match carries a composite value: for "p1&&q7", publicETag is
	 * "p1" and privateETag is "q7". A value without "&&" leaves both null, so neither sub-query is
	 * conditional.
	 */
	public static String doGetAllTags(String tagsUrl, IInternalHttpServiceExecutionContext context) throws Exception
    {
	    
	     Header ifNoneMatchHeader = context.getRequest().getFirstHeader("If-None-Match");

         String eTagValue = null;
                 
         String privateETag = null;
         String publicETag = null;
         String separator = "&&";
         if (ifNoneMatchHeader != null) {
             eTagValue = ifNoneMatchHeader.getValue();   
             if (eTagValue != null && eTagValue.indexOf(separator) > -1) {
                int index = eTagValue.indexOf(separator);
                publicETag = eTagValue.substring(0,index);
                privateETag = eTagValue.substring(index+separator.length());
             }
         }
         
         
         // Each sub-query must see only its own half. doTagQuery reads and removes If-None-Match
         // from the shared request, so the header is set or cleared again before each call.
         if (publicETag != null)
             context.getRequest().setHeader("If-None-Match" , publicETag);
         else
             context.getRequest().removeHeaders("If-None-Match");
         
         // Returns "" when the public half still matches its current aggregate key, which leaves
         // publicTags null.
         String publicTagsString = doGetPublicTags(tagsUrl, context);
         
         Tags publicTags = null;
         if (publicTagsString != null && publicTagsString.length() > 0) {
             publicTags = TagUtil.deserializeTags(new ByteArrayInputStream(publicTagsString.getBytes(CharSet.Utf8.toString())));
         } 
         
         // Reads the ETag that doTagQuery left on the shared response; if none is present, the
         // public key is treated as unknown.
         if (context.getResponse().getFirstHeader("ETag") != null) {
            publicETag = context.getResponse().getFirstHeader("ETag").getValue();
         } else {
             publicETag = null;
         }
         
         if (privateETag != null)
             context.getRequest().setHeader("If-None-Match" , privateETag);
         else
             context.getRequest().removeHeaders("If-None-Match");

         String privateTagsString = doGetPrivateTags(tagsUrl, context);
         Tags privateTags = null;
         if (privateTagsString != null && privateTagsString.length() > 0) {
             privateTags = TagUtil.deserializeTags(new ByteArrayInputStream(privateTagsString.getBytes(CharSet.Utf8.toString())));
         } 
         if (context.getResponse().getFirstHeader("ETag") != null) {
             privateETag = context.getResponse().getFirstHeader("ETag").getValue();
         } else {
             privateETag = null;
         }
         
         String allTagsString = "";
         // If at least one half changed, any half that came back unchanged is fetched again
         // without a conditional header, so a full body can be combined. If neither half changed,
         // both stay null and "" is returned, which tells the client nothing changed.
         if (publicTags != null || privateTags != null) {
             context.getRequest().removeHeaders("If-None-Match");
             
             if (publicTags == null) {
                 publicTagsString = doGetPublicTags(tagsUrl, context);
                 if (publicTagsString != null && publicTagsString.length() > 0) {
                     publicTags = TagUtil.deserializeTags(new ByteArrayInputStream(publicTagsString.getBytes(CharSet.Utf8.toString())));
                 } 
                 if (context.getResponse().getFirstHeader("ETag") != null) {
                     publicETag = context.getResponse().getFirstHeader("ETag").getValue();
                 } 
             }
             
             if (privateTags == null) {
                 privateTagsString = doGetPrivateTags(tagsUrl, context);
                 if (privateTagsString != null && privateTagsString.length() > 0) {
                     privateTags = TagUtil.deserializeTags(new ByteArrayInputStream(privateTagsString.getBytes(CharSet.Utf8.toString())));
                 }
                 if (context.getResponse().getFirstHeader("ETag") != null) {
                     privateETag = context.getResponse().getFirstHeader("ETag").getValue();
                 }                
             }
         }           
         // A body is produced only when both lists are present, with public tags first and then
         // private tags.
         if (publicTags != null && privateTags != null) {
            Tags allTags = new Tags();
            if (publicTags != null)
                allTags.getTag().addAll(publicTags.getTag());
            if (privateTags != null)
                allTags.getTag().addAll(privateTags.getTag());
            allTagsString = TagUtil.serializeTags(allTags);
        }
         
        // The composite ETag is written only when both halves have one, in the same
        // public&&private order that the start of this method parses on the next request.
        if (publicETag != null && privateETag != null) {
            context.getResponse().setHeader("ETag", publicETag + separator + privateETag);
        }
            
         
        return allTagsString;

    }
	
	/**
	 * Builds the public-tags query and runs it. For project P it appends " and
	 * resourceContext=<P>", and for baseline B it appends " and inBaseline=<B>". Both values are
	 * encoded with toQueryUri.
	 */
	public static String doGetPublicTags(String tagsUrl, IInternalHttpServiceExecutionContext context) throws Exception
    {
		String requestURI = Config.getInstance().getRDMFrontSideURL()+ "/" + Service.Tags.getName();
		String inBaseline = RequestUtils.getFirstParameterValue(context.getRequest(), "inBaseline");
		
		StringBuffer query = new StringBuffer(allPublicTagsUrl_Start);
		query.append(requestURI);
		query.append(allPublicTagsUrl_End);
				
        String projectUrl = getProjectUrlFromQueryParameter(context);
         
 		if(projectUrl != null && projectUrl.length() > 0)
		{
 			RootFolderUtil.INSTANCE.reconcileRequest(context, projectUrl);
			
			query.append(projectContextCondition_Start);
			query.append(toQueryUri(projectUrl));
			query.append(projectContextCondition_End);
		}
 		
 		// A baseline request goes through the simple cache in doTagQueryInBaseline; otherwise the
 		// aggregate cache is used with the public cache type.
 		if (inBaseline != null) {
 		    query.append(" and inBaseline=<" + toQueryUri(inBaseline) + ">");
 		    return doTagQueryInBaseline (query.toString(), tagsUrl, context, inBaseline);
 		} else {
            return doTagQuery(query.toString(), tagsUrl, AggregateCacheType.PUBLIC_TAGS_CACHE_TYPE, context);
 		}
	
    }
	
	/**
	 * Builds the same kind of query as doGetPublicTags but limited to private scope and the
	 * current user as creator, then runs it through the private cache type or the baseline path.
	 */
	public static String doGetPrivateTags(String tagsUrl, IInternalHttpServiceExecutionContext context) throws Exception
    {
	    String requestURI = Config.getInstance().getRDMFrontSideURL()+ "/" + Service.Tags.getName();
	    String inBaseline = RequestUtils.getFirstParameterValue(context.getRequest(), "inBaseline");
	    
	    String queryParams = allPrivateTagsUrl.replace("{$TAGS_NAMESPACE}", requestURI);
			    			
	    String userUrl = context.getService(IProjectAreaService.class).getCurrentUser(context);
	    // Add the user to the tagsUrl
	    tagsUrl = tagsUrl + "&" + "userId" + "=" + userUrl;
	    queryParams = queryParams.replace("{$USER_URI}",userUrl);
	    
	    StringBuffer query = new StringBuffer(queryParams);
  		    		
         String projectUrl = getProjectUrlFromQueryParameter(context);
         
  		if(projectUrl != null && projectUrl.length() > 0)
		{
  			RootFolderUtil.INSTANCE.reconcileRequest(context, projectUrl);
  			
			query.append(projectContextCondition_Start);
			query.append(toQueryUri(projectUrl));
			query.append(projectContextCondition_End);
		}
     
        if (inBaseline != null) {
            query.append(" and inBaseline=<" + toQueryUri(inBaseline) + ">");
            return doTagQueryInBaseline (query.toString(), tagsUrl, context, inBaseline);
        } else {
            return doTagQuery(query.toString(), tagsUrl, AggregateCacheType.PRIVATE_TAGS_CACHE_TYPE, context);		
        }
        
    }
	
   
    
    /**
     * Tags the bookmark of each resource in the posted TaggedResources. It stops at the first
     * non-200 result and returns it, leaving earlier resources tagged. It returns 200 when all
     * succeed or the list is empty.
     */
    public static int doPostTaggedResources(String tagUrl, InputStream content, IInternalHttpServiceExecutionContext context, ProjectContext projectContext) throws Exception
    {
        int rc = HttpStatus.SC_OK;
    
        TaggedResources taggedResources = TagUtil.deserializeTaggedResources(content);
        
        for (TaggedResource taggedResource : taggedResources.getTaggedResource()) {
            String resourceUrl = taggedResource.getResource();
            int bookmarkRC = BookmarkUtil.tagResources(resourceUrl, context, projectContext, tagUrl);
            if (bookmarkRC != HttpStatus.SC_OK) {
                rc = bookmarkRC;
                break;
            }
        }
                
       
        return rc;
    }
	
	/**
	 * Untags each listed resource and stops at the first non-200 result, which is returned;
	 * resources before it stay untagged. An empty array gives 200.
	 */
	public static int doDeleteTaggedResources(String tagUrl, String[] resourceUrls, IInternalHttpServiceExecutionContext context) throws Exception
	{
		int rc = HttpStatus.SC_OK;
		for(String resourceUrl : resourceUrls)
		{
			int bookmarkRC = BookmarkUtil.untagResources(resourceUrl, context, tagUrl);
		    if (bookmarkRC != HttpStatus.SC_OK)
		    {
		        rc = bookmarkRC;
		        break;
		    }
		}
		
		return rc;
	}
	
	/**
	 * Baseline listings are cached whole in the simple cache under tagsUrl. On a miss it queries
	 * resource locations, converts them to front-side URLs and fetches every tag; nothing is
	 * marked for removal because the list starts empty. The result is stored only when the
	 * baseline is not in progress, so a list built while the baseline is still being created is
	 * not kept.
	 */
	private static String doTagQueryInBaseline(String tagQuery, String tagsUrl, IInternalHttpServiceExecutionContext context, String baselineUrl) throws Exception {
	    List<AggregateElement> elements = new ArrayList<AggregateElement>();
	    SimpleCacheService service = context.getService(SimpleCacheService.class);
        String tagsString = (String) service.getResourceContent(SimpleCacheType.INSTANCE, tagsUrl, context);
	    if ( tagsString == null ) {
	        boolean baselineInProgress = BaselineStatusUtil.getInstance().isBaselineInProgress(context, baselineUrl);
	        Tags tagList = new Tags();
            // The projection names jazz:resourceLocation, and the binding is read back under the
            // name resourceLocation.
            QueryResults queryResults = QueryServiceUtil.query(tagQuery, new String[] {"jazz:resourceLocation"}, null, context, true); 
            List<String> newElements = new ArrayList<String>();
            List<String> removedElements = new ArrayList<String>();
            for (Result result : queryResults.getResults()) {
                Binding uriBinding = result.getBindingByName("resourceLocation");
                String storageUri = uriBinding.getUri();
                newElements.add(getFrontsideLocation(storageUri));
            }
            updateTagsForCache(tagList, elements, context, removedElements, newElements);
            tagsString = TagUtil.serializeTags(tagList);
            if (!baselineInProgress)
                context.getService(SimpleCacheService.class).updateResourceContent(SimpleCacheType.INSTANCE, new SimpleCacheEntry(tagsUrl, tagsString));
            return tagsString;
	    } else {
	        return tagsString;
	    }

	}
	
	/**
	 * Returns "" when If-None-Match equals the current aggregate key, and then sets no ETag.
	 * Otherwise it serves the cached list or rebuilds it by diffing query results against the
	 * cached per-tag ETags. In either case it stores the aggregate key in the response ETag. A
	 * project URL that cannot be read with a 200 makes the call throw before any cache work.
	 */
	private static String doTagQuery(String tagQuery, String tagsUrl, AggregateCacheQueryType cacheType, IInternalHttpServiceExecutionContext context) throws Exception
	{
	    String tagsString = null;
	    // One timestamp serves both the freshness check and the cacheDate of any entry written
	    // here.
	    Date requestTime = Calendar.getInstance().getTime();
        List<AggregateElement> elements = new ArrayList<AggregateElement>();
        
        String projectUrl = getProjectUrlFromQueryParameter(context); 
        if(projectUrl != null)
        {
            // Fail if the project context can't be retrieved.
            IHttpClientWrapperService httpService = context.getService(IHttpClientWrapperService.class);
            HttpResponse resource = httpService.getResource(projectUrl, context.getRequest());
            try {
                if (resource.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new UnexpectedResponseException(resource);
                }
            } finally {
               if (resource != null)
                   httpService.finalizeResponse(resource);
            }
        }
        
        HttpRequest request = context.getRequest();
        Header ifNoneMatchHeader = request.getFirstHeader("If-None-Match");
        if (ifNoneMatchHeader != null) {
            String eTag = ifNoneMatchHeader.getValue();   
            String currentAggregateKey = cacheType.getCurrentAggregateKey(context);
            // The empty string tells callers the list is unchanged; doGetAllTags treats it as no
            // data for this half.
            if (currentAggregateKey.equals(eTag)) {
               tagsString = "";
            }
            // The header is removed whether or not it matched, so it does not stay on the shared
            // request for the later steps; doGetAllTags sets a fresh one for each half.
            request.removeHeaders("If-None-Match");
        }
        
	    if (tagsString == null) {
	        
            Tags tagList = null;
            
            IAggregateCacheService service = context.getService(IAggregateCacheService.class);
            IAggregateCacheEntry cacheEntry = service.getCacheEntry(cacheType, tagsUrl, context);
           
            if (cacheEntry != null) {
                //try the as is cache
                TagsCacheObject asIsCachedTags = (TagsCacheObject) cacheEntry.getContents();
                // The as-is shortcut applies only when a project URL is given. With cacheDate
                // 10:00:00 and a tolerance of 30 seconds, a request before 10:00:30 reuses the
                // entry without running the query.
                if (asIsCachedTags != null && projectUrl != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(asIsCachedTags.cacheDate);
                    calendar.add(Calendar.SECOND, Config.getInstance().getRDMCacheTolerance());
                    if (calendar.getTime().after(requestTime)) {
                        // The cached Tags are cloned so the caller's later changes never alter the
                        // cached copy.
                        tagList = TagUtil.cloneTags(asIsCachedTags.tags);
                        tagsString = new String(asIsCachedTags.contents, CharSet.Utf8.toString());
                    }
                }
                if (tagList == null) {
                    // When the shortcut does not apply, it falls back to the service's content
                    // lookup for the same cache type and key.
                    TagsCacheObject cachedTags = (TagsCacheObject) service.getResourceContent(cacheType, tagsUrl, context);
                    if (cachedTags != null) {
                        tagList = TagUtil.cloneTags(cachedTags.tags);
                        tagsString = new String(cachedTags.contents, CharSet.Utf8.toString());
                    }
                } 
            }
            
	        if (tagList == null)
            {
                List<AggregateElement> cachedElements = new ArrayList<AggregateElement>();
                
            	Map<String, String[]> queryParamMap = getQueryParamMap(context);
                QueryResults queryResults = QueryServiceUtil.query(tagQuery, new String[] {"etag","RRS_graph"}, null, context, queryParamMap, true); 
             
            	// The cloned cached list is the starting point, so tags that have not changed are
            	// kept without being fetched again.
            	if (cacheEntry != null)
                {
                    cachedElements.addAll(cacheEntry.getAggregateElements());
                    Tags cachedTags = ((TagsCacheObject)cacheEntry.getContents()).tags;
                    if (cachedTags != null)
                        tagList = TagUtil.cloneTags(cachedTags);
                } else {
                    tagList = new Tags();    
                }

                List<String> newElements = new ArrayList<String>();
                List<String> removedElements = new ArrayList<String>();
                
                // Diff by URL and ETag. With cached {A:e1, B:e2, C:e3} and results {A:e1, B:e9,
                // D:e4}, elements becomes [A], newElements [B, D] and removedElements [B]. C does
                // not appear in the results and is added to removedElements below. Results without
                // a resource binding are ignored.
                for (Result result : queryResults.getResults()) {
                    Binding uriBinding = result.getBindingByName("resource");
                    String eTag = result.getBindingByName("etag").getLiteral().getContent();
                    String uri = null;
                    
                    if (uriBinding != null) { 
                        uri = uriBinding.getUri();
                        AggregateElement element = new AggregateElement(uri,eTag);
                        boolean elementFound = false;
                        for ( AggregateElement aggregateElement : cachedElements) {
                            if (aggregateElement.getUrl().equals(uri)) {
                                if (!aggregateElement.getETag().equals(eTag)) {
                                    newElements.add(uri);
                                    removedElements.add(uri);
                                }
                                else {
                                    elements.add(element); // Element was already in cache and has right eTag, so it doesn't need to be retrieved
                                }
                                elementFound = true;
                                break;
                            }
                        }                            
                        if (!elementFound)
                          {
                               newElements.add(uri);
                          }                                            
                    }                      
                }
                cachedElements.removeAll(elements); // Remaining items in the cached elements don't appear in the query results, so they need to be removed from cache       
                // Every cached element still left is marked for removal, so tags that no longer
                // match the query drop out of the list.
                for (AggregateElement element : cachedElements)
                {
                    removedElements.add(element.getUrl());
                }
                
                // updateTagsForCache appends the refetched tags to tagList and their URL/ETag
                // pairs to elements, so the new entry describes exactly what is in the list.
                updateTagsForCache(tagList,elements, context, removedElements, newElements);
                tagsString = TagUtil.serializeTags(tagList);
                // The new entry holds the confirmed and fetched elements, the parsed list, its
                // UTF-8 bytes and requestTime as its cacheDate.
                cacheEntry = new AggregateCacheEntry(tagsUrl, elements, new TagsCacheObject (tagList, tagsString.getBytes(CharSet.Utf8.toString()), requestTime));
                context.getService(IAggregateCacheService.class).updateResourceContent(cacheType, cacheEntry);
            }
	        
            // cacheEntry is non-null here on both paths: it is either the entry the cached list
            // came from or the one just written. The key is derived from its elements.
            String eTag = cacheType.calculateAggregateKey(cacheEntry.getAggregateElements());
            if (eTag != null)
            {
                HttpResponse response = context.getResponse();
                response.setHeader(HttpHeaders.ETAG,eTag);
            }  
	    }	  
        
	    return tagsString;
	}

    /**
     * First removes each marked URI by matching Tag.getAbout, removing only the first match per
     * URI. If nothing is marked for inclusion it stops there. Otherwise it batch-fetches the
     * included tags, appends each one and records its URL and response ETag in elements. A tag
     * whose fetch fails is logged and left out of both, so the next query sees it as new and tries
     * again.
     */
    protected static void updateTagsForCache(Tags tags, List<AggregateElement> elements, IInternalHttpServiceExecutionContext context, List<String> tagsMarkedForRemoval, List<String> tagsMarkedForInclusion) throws Exception {
        List<Tag> tagsCopy = new ArrayList<Tag>();
        // Iterating over a copy lets the live list shrink during the loop.
        tagsCopy.addAll(tags.getTag());
        for (String uri : tagsMarkedForRemoval) {
           for (Tag tag : tagsCopy) {
               if (uri.equals(tag.getAbout())) {
                   tags.getTag().remove(tag);
                   break; 
               }
           }
        }
        if (tagsMarkedForInclusion.isEmpty())
            return;
        BatchRequestCommand batchCmd = buildMultiGetCommandForTags(context, tagsMarkedForInclusion);

        //Execute the command
        ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
        commandRunner.runCommand(batchCmd);
        
        List <IBatchableCommand> executedCommands = batchCmd.getCommands();
        
        //Create the POJO with the full set back from all of the single GETs when done.
         
        for (IBatchableCommand getTagCmd : executedCommands) {
            HttpResponse batchedArtifactGETResponse = getTagCmd.getContext().getResponse();    
            // The tag URI is taken from the request the command actually sent and converted back
            // to a front-side URL by its last segment.
            String uri = getFrontsideLocation(RequestUtils.getBaseUri(getTagCmd.getContext(), false));
            Tag tag = null;
            try {
            	tag = buildTagPojo(uri, batchedArtifactGETResponse, getTagCmd.getContext());
            } catch (UnexpectedResponseException e) {
            	TagsServiceInternal.getLogger().error(NLS.bind(ServerMessages.Tags_Unable_To_Retrieve_Tag, new String[] {uri}), e);
            }
                        
            if (tag != null) {
                tags.getTag().add(tag);
                // add it to the cache hashlist
                String eTag = batchedArtifactGETResponse.getFirstHeader("ETag").getValue();
                AggregateElement element = new AggregateElement(uri,eTag);
                elements.add(element);
            }
        }   
    }

	
	/**
	 * Builds one storage GET per URI, reusing the incoming request's access token and correlation
	 * id and adding no extra headers. Nothing is sent here; the caller runs the batch through
	 * ICommandRunnerService.
	 */
	private static BatchRequestCommand buildMultiGetCommandForTags(IInternalHttpServiceExecutionContext context, List<String> tagsMarkedForInclusion) throws Exception {
		//Create a composite command to allow us to do a wire optimized
        //set of gets.
        BatchRequestCommand batchCmd = BatchRequestCommand.create(context, null);
        IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
       
        //Now build up all of the GETs for the batch command.
        for (String uri : tagsMarkedForInclusion) {
        	String storageUrl = getLocation(uri);
            Map<String,String> additionalHeaders = new HashMap<String,String>();
            IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForGet(
                    internalExecutionService.getAccessTokenFromRequest(context.getRequest()), 
                    Service.Resources,
                    storageUrl, 
                    additionalHeaders,
                    internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
            RRSGetRequest getCommentCmd = (RRSGetRequest)RRSGetRequest.create(commandContext, null); 
            batchCmd.addCommand(getCommentCmd);
        }
        return batchCmd;
    }
	
	/**
	 * An empty list returns a serialized empty Tags without building a batch. Otherwise each
	 * fetched tag is added in the order of the executed commands, and a tag that fails to fetch is
	 * logged and skipped.
	 */
	private static String buildTagsPojoFromTagUrls(List<String> tagUrls,
			IInternalHttpServiceExecutionContext context) throws Exception {
		Tags tags = new Tags();
		
		if (tagUrls.isEmpty())
		    return TagUtil.serializeTags(tags);   

		BatchRequestCommand batchCmd = buildMultiGetCommandForTags(context, tagUrls);
        
        //Execute the command
        ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
        commandRunner.runCommand(batchCmd);
        
        List <IBatchableCommand> executedCommands = batchCmd.getCommands();
        
        //Create the POJO with the full set back from all of the single GETs when done.
         
        for (IBatchableCommand getTagCmd : executedCommands) {
            HttpResponse batchedArtifactGETResponse = getTagCmd.getContext().getResponse();    
            String uri = getFrontsideLocation(RequestUtils.getBaseUri(getTagCmd.getContext(), false));
            Tag tag = null;
            try {
                tag = buildTagPojo(uri, batchedArtifactGETResponse, getTagCmd.getContext());
            } catch (UnexpectedResponseException e) {
                TagsServiceInternal.getLogger().error(NLS.bind(ServerMessages.Tags_Unable_To_Retrieve_Tag, new String[] {uri}), e);
            }
            if (tag != null)
                tags.getTag().add(tag);
        }   
		return TagUtil.serializeTags(tags);
	} 
	
    /**
	 * The getLocation method returns a storage Location for a particular Tag Url
	 * @param requestURI
	 * @return
	 */
	public static String getLocation(String requestURI)
	{
		// Only the last path segment is kept: .../tags/abc maps to the storage URL plus the tags
		// namespace plus "/abc". Any query string after that segment is carried along.
		String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);
		String namespace = Service.Tags.getNamespace();
		return Config.getInstance().getJFSStorageUrl() + namespace + "/" + name;
	}
	
	/**
	 * The getFrontsideLocation method returns a frontside Url
	 * @param requestURI
	 * @return
	 */
	public static String getFrontsideLocation(String requestURI)
	{
		// This is the reverse of getLocation. The last segment of a storage URL is placed under
		// the front-side URL and the tags service name.
		String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);
		String namespace = Service.Tags.getName();
		return Config.getInstance().getRDMFrontSideURL() + "/" + namespace + "/" + name;
	} 
	

	/*
	 * Returns the first value of the request's resourceContext query parameter, or null.
	 */
	public static String getProjectUrlFromQueryParameter(IInternalHttpServiceExecutionContext context) {
		Map<String, String[]> params = RequestUtils.getParameterMap(context.getRequest()); 
		String projectUrl = null;
		
		// Only the first value is used. A missing parameter or an empty value array gives null.
		if(params != null && params.get("resourceContext") != null && params.get("resourceContext").length > 0)
		{
			projectUrl = params.get("resourceContext")[0]; //$NON-NLS-1$
		}
		return projectUrl;
	}

	/*
	 * Percent-encodes characters that are not allowed in a URI so the value
	 * stays within its <...> term of a query.
	 */
	public static String toQueryUri(String uri) {
		// For example, "a b>" becomes "a%20b%3E". Control characters, space and DEL are encoded
		// the same way, while characters above 0x7F pass through unchanged.
		StringBuilder sb = new StringBuilder(uri.length());
		for (int i = 0; i < uri.length(); i++) {
			char c = uri.charAt(i);
			if (c == '<' || c == '>' || c == '"' || c == '\\' || c <= 0x20 || c == 0x7f) {
				sb.append('%').append(String.format("%02X", (int) c)); //$NON-NLS-1$
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String stripQueryParameters(String url) {
		if (url == null) return null;
		
		String strippedUrl = url;
		// Cuts at the first "?"; a URL without one is returned as it is.
		if(url.indexOf("?") > -1)
		{
			strippedUrl = url.substring(0, url.indexOf("?"));
		}
		
		return strippedUrl;
	}
	
	/**
	 * Contents of an aggregate cache entry: the parsed Tags, the UTF-8 bytes of their serialized
	 * form, and the time the list was computed. doTagQuery checks that time against the cache
	 * tolerance. Readers clone the tags before using them.
	 */
	private static class TagsCacheObject {
        public TagsCacheObject(Tags tags, byte[] contents, Date cacheDate) {
            super();
            this.tags = tags;
            this.contents = contents;
            this.cacheDate = cacheDate;
        }

        Tags tags;
        byte[] contents;
        Date cacheDate;
    }	
}
