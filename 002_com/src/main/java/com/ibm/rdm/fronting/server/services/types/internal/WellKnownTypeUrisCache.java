/*
 * Caches, per project URL, a map from a well-known type URI to the project's own type URI declared
 * sameAs it. Single loads query one project; bulk loads query all projects once and pick out the
 * requested keys. Both go through loadSameAsTypeUris, which keeps only rows whose sameAs target
 * one of four well-known-type lookups recognises. The loader returns an empty map, not null, for a
 * project without matches. Calling add only logs an error.
 */
package com.ibm.rdm.fronting.server.services.types.internal;

import com.google.common.cache.CacheLoader;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.exception.NotImplementedException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * Sub class of {@link SameAsTypeUrisCache} that keeps only the sameAs
 * mappings whose target is a well-known type.
 */
public class WellKnownTypeUrisCache extends SameAsTypeUrisCache {
	
	private static final Log log = LogFactory.getLog(WellKnownTypeUrisCache.class);
	/**
	 * The single instance is created eagerly, and the constructor is private.
	 */
	private static WellKnownTypeUrisCache INSTANCE = new WellKnownTypeUrisCache();
	
	public static WellKnownTypeUrisCache getInstance(){
		return INSTANCE;
	}
	
	private WellKnownTypeUrisCache(){
		
	}

	
	protected CacheLoader<String, Map<String, String>> getCacheLoader(){
		return new CacheLoader<String, Map<String, String>>() {
			@Override
			public Map<String, String> load(String project) throws Exception {
				// The per-project query still returns a map keyed by project, so the entry is
				// taken out by the same key. A Guava CacheLoader must not return null, hence the
				// empty map.
				Map<String,Map<String, String>> projectMap = loadSameAsTypeUris(project);
				Map<String, String> map = projectMap.get(project);
				if(map == null){
					return Collections.emptyMap();
				} else {
					return Collections.unmodifiableMap(map);
				}
			};
			public Map<String, Map<String, String>> loadAll(Iterable<? extends String> keys) throws Exception {
				// A null argument queries all projects, so a bulk load costs one query however
				// many keys are requested.
				Map<String,Map<String, String>> allProjectsMap = loadSameAsTypeUris(null);
				Map<String, Map<String, String>> filteredProjectMap = new HashMap<String, Map<String, String>>();
				for(String projectUrl : keys){
					// Null keys are skipped and get no entry in the returned map.
					if(projectUrl==null){
						continue;
					}
					Map<String, String> map = allProjectsMap.get(projectUrl);
					if(map == null){
						map = Collections.emptyMap();
					}
					// These maps are stored as built, without the unmodifiable wrapper that load
					// applies.
					filteredProjectMap.put(projectUrl, map);
				}
				
				return filteredProjectMap;
			};
		};
	}
	
	protected Map<String, Map<String,String>> loadSameAsTypeUris(String projectUrl) throws Exception{
		debug("Getting sameAs type uris for "+ (projectUrl == null ? "all projects.\n" : "project " + projectUrl));
		long t1 = System.currentTimeMillis();
		List<Result> results = queryForSameAsTypeUris(projectUrl);
		Map<String, Map<String,String>> sameAsTypeUrisMap = null;
		// A null or empty result returns an immutable empty map at once, skipping the timing logs.
		if(results!=null && !results.isEmpty()){
			
			if(log.isDebugEnabled()){
				long latency = System.currentTimeMillis()-t1;
				// The arguments bind in order: {0} is the row count and {1} the latency.
				log.debug(NLS.bind("Query for sameAs type uris took : {1}ms and found {0} types", 
						results.size(), latency));
			}
			t1 = System.currentTimeMillis();
			sameAsTypeUrisMap = new HashMap<String,Map<String, String>>();
			for(Result result : results){
				Binding uriBinding = result.getBindingByName("uri");
				Binding sameAsUriBinding = result.getBindingByName("sameAsUri");
				// Rows missing either binding are skipped.
				if(uriBinding == null || sameAsUriBinding == null){
					continue;
				}
				String uri = uriBinding.getUri();
				String wellknownUri = sameAsUriBinding.getUri();
				// A row is kept only if any of the four lookups recognises its sameAs target. A
				// row whose target none of them knows is dropped.
				if((RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(wellknownUri)!=null)||
				   (RRMType.WellKnownLinkType.findWellKnownLinktType(wellknownUri)!=null)	||
				   (RRMType.WellKnownAttributeType.findWellKnownAttributeType(wellknownUri)!=null) ||
				   (OSLCLinkType.findWellKnownType(wellknownUri)!=null)
				){
					if(uri!=null && wellknownUri!=null){
						Binding projectBinding = result.getBindingByName("project");
						// Rows without a project binding are dropped, since the map is keyed by
						// project.
						if(projectBinding!=null){
							String project = projectBinding.getUri();
							Map<String, String> sameAsToProjectUrl = sameAsTypeUrisMap.get(project);
							if(sameAsToProjectUrl == null){
								sameAsToProjectUrl = new HashMap<String, String>();
								sameAsTypeUrisMap.put(project,sameAsToProjectUrl);
							}
							// The key is the well-known URI and the value is the project's type
							// URI. If two types in one project are sameAs the same well-known URI,
							// the later row overwrites the earlier one.
							sameAsToProjectUrl.put(wellknownUri, uri);
						}
					}
				}
			}
			
			if(log.isDebugEnabled()){
				long latency = System.currentTimeMillis()-t1;
				log.debug(NLS.bind("Store sameAs type uris in hash map took : {0}ms", 
						latency));
			}
		} else {
			return Collections.emptyMap();
		}
		
		return sameAsTypeUrisMap;
	}
	
	/**
	 * Unsupported (not implemented). 
	 * The internal map is immutable, so this only logs an error.
	 */
	public void add(String projectUri, String sameAsUri, String typeUri){
		// The exception is thrown and caught locally so that a stack trace gets logged. The caller
		// receives no exception, and nothing is added to the cache.
		NotImplementedException notImplExcep;
		try {
			throw new NotImplementedException();
		} catch (NotImplementedException e) {
			notImplExcep = e;
		}
		String msg = "Add(..) not implemented, not allowed for WellKnownTypeUrisCache class. The internal map is immutable.";
		log.error(msg, notImplExcep);
	}
}
