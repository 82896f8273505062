/*
 * Callable that initializes one project's cache entry, suited to running on another thread. It
 * passes projectEntry.init the project's list from the helper's shared hits map while holding that
 * map's monitor. Any exception is printed and turned into false; otherwise the result is whether
 * the entry reports itself initialized.
 */
package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class UpdatedResourceEntryInitializerTask<T extends UpdatedResourcesProjectEntry<E>,E> implements Callable<Boolean> {

	private final T projectEntry;
	private final UpdatedResourcesCacheHelper<T,E> cacheHelper;
	/**
	 * Package-visible and not final, unlike the other fields, but set only in the constructor.
	 */
	IInternalHttpServiceExecutionContext context;
	private String projectUrl;

	public UpdatedResourceEntryInitializerTask(UpdatedResourcesCacheHelper<T,E> cacheHelper, IInternalHttpServiceExecutionContext context, String projectUrl, T projEntry) {
		this.cacheHelper = cacheHelper;
		this.projectUrl = projectUrl;
		this.projectEntry = projEntry;
		this.context = context;
	}

	@Override
	public Boolean call() {
		try {

			Map<String, List<String>> recentResourcesHitsForProjects = cacheHelper.getRecentResourcesHitsForProjects();
			// Holding the map's lock for the whole init keeps its lists steady while they are
			// read; get returns null for a project with no recorded hits.
			synchronized (recentResourcesHitsForProjects) {
				projectEntry.init(context, recentResourcesHitsForProjects.get(projectUrl));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Reports the entry's own state, so an init that completes without becoming initialized
		// also yields false.
		return projectEntry.isInitialized();
	}

}
