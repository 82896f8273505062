package com.ibm.rdm.tag.internal.debug;

import com.ibm.rdm.core.Tracing;

/**
 * Constants used for tracing / debugging
 */
public interface Debug {
	public static final String PLUGIN_ID = "com.ibm.rdm.tag";
	/**
	 * Read once when the interface is initialised, so the trace options in effect at class load
	 * apply for the whole session.
	 */
	public static final boolean DEBUG = Tracing.getDebugBoolean(PLUGIN_ID +  "/debug");

	/**
	* Debug flag used to trace cache loading and priming for the folders/tags views
	*/
	public static final boolean TRACE_FOLDER_CACHE_PRIME = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/folder/prime");
	
	/**
	* Debug flag used to trace cache hits / misses for the folders/tags views
	*/
	public static final boolean TRACE_FOLDER_CACHE_HIT_MISS = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/folder/hit");
	
	/**
	* Debug flag used to trace cache hits / misses for the folders/tags views contents page
	*/
	public static final boolean TRACE_FOLDER_CONTENTS_HIT_MISS = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/folder/contents/hit");
	

	/**
	* Debug flag used to trace cache hits / misses for the folders/tags views
	*/
	public static final boolean TRACE_FOLDER_BOOKMARKS_HIT_MISS = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/folder/bookmarks/hit");
	
	/**
	* Debug flag used to trace cache hits / misses for the folders/tags views
	*/
	public static final boolean TRACE_BOOKMARKS_CACHE_HIT_MISS = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/bookmarks/hit");
		
	/**
	* Debug flag used to trace cache hits / misses for the folders/tags views
	*/
	public static final boolean TRACE_PUBLIC_TAG_CACHE_HIT_MISS = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/tag/public/hit");

	/**
	* Debug flag used to trace cache hits / misses for the folders/tags views
	*/
	public static final boolean TRACE_PRIVATE_TAG_CACHE_HIT_MISS = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/tag/private/hit");

}
