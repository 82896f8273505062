/*
 * Supplies the fixed key under which project template initialization data is grouped in the cache,
 * through one shared instance created when the class loads.
 */
package com.ibm.rdm.fronting.server.cache.projecttemplateApplication;

import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheType;

public class ProjectTemplateInitializationCacheType extends SimpleCacheType {

	private static String PROJECT_TEMPLATE_INITIALIZATION_CACHE = "PROJECT_TEMPLATE_INITIALIZATION_CACHE";
	public static ProjectTemplateInitializationCacheType INSTANCE = new ProjectTemplateInitializationCacheType ();
	public String getTypeKey() {
		return PROJECT_TEMPLATE_INITIALIZATION_CACHE;
	}
}
