/*
 * Keeps a cached map from tag ID, the last path segment of a tag URL, to owner ID, with null for
 * public tags, and uses it to filter lists of tag URLs by scope and current user. getOwnerMap
 * fills the cache from one query over all tags, for either the current state or a baseline, each
 * under its own cache key. The filter methods check each requested tag against that map, describe
 * any tag missing from it, record what they learn and merge the map back into the cache. The
 * returned maps go from tag URL to owner, or to null for a public tag. One static lock serializes
 * the full query and every cache write.
 */
package com.ibm.rdm.fronting.server.services.tags.internal;

import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheEntry;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheService;
import com.ibm.rdm.fronting.server.cache.tagOwner.TagOwnerCacheType;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagOwnerUtil {

	/**
	 * This is the current-state cache key; cacheKey appends "|" and the baseline for baseline
	 * entries.
	 */
	static String key = "RRS_TAG_OWNER_CACHE";
	static Object lock  = new Object();
	
	public static Map<String, String> getOwnerMap(String inBaseline, IInternalHttpServiceExecutionContext context) throws Exception {
		// The caller gets its own copy, so changing the returned map does not change the cached
		// one.
		Map<String, String> localMap = new HashMap<String, String>();
		SimpleCacheService cache = context.getService(SimpleCacheService.class);
		// Each baseline, and the current state, has its own cache key, so a map built for one
		// baseline is not served for another.
		Map<String, String> cacheMap = (Map) cache.getResourceContent(TagOwnerCacheType.INSTANCE, cacheKey(inBaseline), context);
		// The miss is checked before taking the lock, so threads that miss together each run the
		// query in turn.
		if(cacheMap == null){
			// Look up all tags in current snapshot,
			// This is heavy weight operation
			// So it should not be part of concurrent userflow.
			// So only one thread can execute this routine.
			synchronized (lock) {
				String query = getTagQueryString(inBaseline);
				Map<String,String[]> queryParams = TagServiceUtil.getQueryParamMap(context);
				// The creator, resource and scope bindings read below come from this query's
				// results.
				QueryResults queryResults = QueryServiceUtil.query( query ,  new String[]{"dc:creator","nav:scope","RRS_graph"},null,context, queryParams ,true);
				for(Result result : queryResults.getResults()) {
					String creator = result.getBindingByName("creator").getUri();
					String resource = result.getBindingByName("resource").getUri();
					String scopeStr = result.getBindingByName("scope").getLiteral().getContent();
					
					// Public tags get a null owner and private ones their creator's ID. For
					// example, a private tag ".../tags/abc" by ".../users/bob" maps "abc" to
					// "bob".
					Scope aboutTagScope = Scope.fromValue(scopeStr);
					//public tags have no owner
					if(aboutTagScope == Scope.PUBLIC){
						creator = null;
					}
					
					// A row without a resource URL is skipped.
					if(resource != null){
						String tagUUID = getId(resource);
						String creatorId = null;
						if(creator != null){
							creatorId = getId(creator);
						}
						localMap.put(tagUUID, creatorId);
					}
				}
				// The cache gets its own map, separate from the localMap returned to the caller.
				cacheMap = new HashMap<String, String>();
				cacheMap.putAll(localMap);
				cache.updateResourceContent(TagOwnerCacheType.INSTANCE, new SimpleCacheEntry(cacheKey(inBaseline), cacheMap));
			}
		}else{
			localMap.putAll(cacheMap);
		}
		
		return localMap;
	}

	public static Map<String, String> filterForValidPrivateTagsForCurrentUser(List<String> privateTags, String inBaseline, IInternalHttpServiceExecutionContext context) throws Exception {
		// With filterPublic set, only private tags owned by the current user are returned.
		String currentUser = context.getService(IProjectAreaService.class).getCurrentUser(context);
		return filterInvalidTags(privateTags,currentUser, inBaseline,false,true,context);
	}
	
	public static Map<String, String> filterInvalidTagsForCurrentUser(List<String> tags, Map<String,String>localMap, String currentUser, String inBaseline, IInternalHttpServiceExecutionContext context) throws Exception {
		// The caller-supplied map is used instead of the cache, and it gains described tags in
		// place. With neither flag set, public tags and the user's private tags are kept.
		return filterInvalidTags(tags,localMap,currentUser, inBaseline,false,false,context);
	}
	
	public static Map<String, String> filterForPublicTags(List<String> publicTags, String inBaseline, IInternalHttpServiceExecutionContext context) throws Exception {
		// With filterPrivate set, every private tag is dropped, so the null user never matters
		// here.
		return filterInvalidTags(publicTags,null,inBaseline,true,false,context);
	}
	
	private static Map<String,String> filterInvalidTags(List<String> tagsForRetrieval, String currentUser, String inBaseline,boolean filterPrivate, boolean filterPublic, IInternalHttpServiceExecutionContext context) throws Exception {
		Map<String,String> ownerMap = new HashMap<String, String>();
		// A null or empty list returns at once without touching the cache.
		if(tagsForRetrieval == null || tagsForRetrieval.isEmpty()){
			return ownerMap;
		}
		
		//Get owner map 
		Map<String, String> localMap = getOwnerMap(inBaseline,  context);		
		
		ownerMap = filterInvalidTags( tagsForRetrieval, localMap, currentUser,  inBaseline, filterPrivate,  filterPublic,   context);
		return ownerMap;
	}
	
	private static Map<String,String> filterInvalidTags(List<String> tagsForRetrieval, Map<String, String> ownerMap, String currentUser, String inBaseline,boolean filterPrivate, boolean filterPublic, IInternalHttpServiceExecutionContext context) throws Exception {
		Map<String,String> tags = new HashMap<String, String>();
		if(tagsForRetrieval == null || tagsForRetrieval.isEmpty()){
			return tags;
		}
		List<String> unknownTags=new ArrayList<String>(); 
		String currentUserId = currentUser;
		String unestablished = null;

		// unestablished holds the current user's ID. When no user is given it stays null, and any
		// private tag passes unless private tags are filtered.
		if (currentUserId != null) {
			unestablished = getId(currentUserId);
		}
		
		// For all tags for reteival
		// check if present in tagOwnerMap
		// Accept public tags
		// Accept private tags owned by currentUser
		for(String tag: tagsForRetrieval){
			String tagId = getId(tag);
			// A private tag is kept when its owner ID equals the user's ID, or when no user was
			// given. For example, owner "bob" matches the user ".../users/bob" after getId.
			if(ownerMap.containsKey(tagId)){
				String owner =  ownerMap.get(tagId);
				if(owner != null){   // private tag
					if(owner.equals(unestablished) && !filterPrivate){
						tags.put(tag,owner);						
					}
					else if( unestablished == null  && !filterPrivate)
					{
						tags.put(tag,owner);
					}
				}
				else{ // public tag
					if(!filterPublic){
						tags.put(tag,owner);
					}
				}
			}
			else {
				// A tag missing from the map is described in one batch below.
				unknownTags.add(tag);
			}
		}
		
		// For all tags not present in the tagOwnerMap
		// Do a describe tags call
		// Update the tagOwner Map
		//if tag is not present then that tag has been deleted, so  don't add it to tagOwnermap
		if(!unknownTags.isEmpty()){
			Map<String,DescribeResult> describeMap = null;
			// With a baseline the describe call targets that baseline, matching the cache key it
			// is stored under.
			if( inBaseline == null ) {
				describeMap = QueryServiceUtil.describe( unknownTags, context);
			}
			else {
				describeMap = QueryServiceUtil.describe( unknownTags, inBaseline, context);
			}

			for ( DescribeResult result : describeMap.values() ) {
				String resourceUrl = null;
				
				DescribeEntry scopeEntry = result.getFirstDescribeEntry("scope");
				resourceUrl = result.getAboutResourceURL();
				String tagId = getId(resourceUrl);
				
				DescribeEntry creatorEntry  = result.getFirstDescribeEntry("creator");
				// A described tag may lack a creator, e.g. a deleted tag without scope.
				String creatorUrl = creatorEntry == null ? null : creatorEntry.getValue();
				//if tag is not present then that tag has been deleted, so  don't add it to tagOwnermap
				if(scopeEntry != null ){
					String scope = scopeEntry.getValue();
					Scope s= Scope.fromValue(scope);
					if(s == Scope.PUBLIC){
						if(!filterPublic){
							tags.put(resourceUrl,null);
						}
						ownerMap.put(tagId,null); 
					}else if(s == Scope.PRIVATE){
						// Described private tags compare the full creator URL with the full
						// current user string, while cached tags compare IDs. The map stores the
						// creator's ID.
						if( (currentUserId == null ||  creatorUrl.equals(currentUserId))
								&& !filterPrivate){
							tags.put(resourceUrl,creatorUrl);
						}
						ownerMap.put(tagId,getId(creatorUrl));
					}
				}
			}
			// The whole map, with earlier entries and the new ones, is merged into the cache entry
			// for this baseline.
			updateOwnerMap(ownerMap,inBaseline,context);
			
		}
		
		return tags;
	}
	
	public static void updateOwnerMap(Map<String,String> localMap, IInternalHttpServiceExecutionContext context) throws Exception {
		// This public overload always writes to the current-state key.
		updateOwnerMap(localMap, null, context);
	}
	
	private static String cacheKey(String inBaseline){
		// For example, a null baseline gives "RRS_TAG_OWNER_CACHE" and a baseline "B1" gives
		// "RRS_TAG_OWNER_CACHE|B1".
		return inBaseline == null ? key : key + "|" + inBaseline;
	}
	
	private static void updateOwnerMap(Map<String,String> localMap, String inBaseline, IInternalHttpServiceExecutionContext context) throws Exception {
		SimpleCacheService cache = context.getService(SimpleCacheService.class);
		// The cached map is read before the lock, then merged and replaced as a new entry under
		// the lock.
		Map<String, String> cacheMap = (Map) cache.getResourceContent(TagOwnerCacheType.INSTANCE, cacheKey(inBaseline), context);
		synchronized(lock){
			if( cacheMap == null ){
				cacheMap = new HashMap<String, String>();
			}
			cacheMap.putAll(localMap);
			cache.updateResourceContent(TagOwnerCacheType.INSTANCE, new SimpleCacheEntry(cacheKey(inBaseline), cacheMap));
		}
	}
	
	private static String getTagQueryString(String inBaseline){
		StringBuilder builder = null;
		if(inBaseline == null){
			builder = new StringBuilder();
			builder.append("dc:isPartOf=<").append( Config.getInstance().getRDMFrontSideURL() +"/" + RRCConstants.Service.Tags.getName()  ).append( ">" );
		}else{
			builder = new StringBuilder();
			// This yields a query such as dc:isPartOf=<front/tags> and inBaseline=<baseline>.
			builder.append("dc:isPartOf=<").append( Config.getInstance().getRDMFrontSideURL() +"/" + RRCConstants.Service.Tags.getName()  ).append( "> and inBaseline=<" ).append(inBaseline).append(">");
		}
		
		return builder.toString();
	}
	
	private static String getId(String url){
		return url.substring(url.lastIndexOf("/")+1);
	}
}
