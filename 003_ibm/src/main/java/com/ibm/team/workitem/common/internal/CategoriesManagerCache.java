/*
 * Holds one categories manager per project area, keyed by the area's item id. The base class
 * drives refresh: updateCache builds a fresh manager and stores it, doFlushCache drops it, and
 * getCategoriesManager first has the base class check the cache and then reads the map. Entries
 * are added only by updateCache, so reads return whatever it last stored.
 */
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.util.CacheHelper;
import com.ibm.team.workitem.common.internal.util.CacheState;
import com.ibm.team.workitem.common.internal.util.CategoriesManager;
import com.ibm.team.workitem.common.model.ICategory;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Caches a categories manager per project area. The cache state combines the
 * process configuration and the category item type.
 */
@SuppressWarnings("nls")
public class CategoriesManagerCache extends CacheHelper {
	/**
	 * Keyed by item id, so separate handle objects for the same project area share one entry.
	 */
	private final Map<UUID, CategoriesManager> fCachedCategoriesManagers = new HashMap<UUID, CategoriesManager>();

	public CategoriesManagerCache(IAuditableCommon auditableCommon) {
		super(auditableCommon);
	}

	/** no expiration time, rely on flush cache mechanism */
	@Override
	protected long getCacheExpiration() {
		return -1; // never expire
	}

	@Override
	protected void updateCache(IProjectAreaHandle projectAreaHandle,
			IAuditableCommon auditableCommon, IProgressMonitor monitor)
			throws TeamRepositoryException {
		CategoriesManager manager = CategoriesManager.createInstance(
				auditableCommon, false, projectAreaHandle, monitor);
		// Replaces any manager already stored for this area.
		fCachedCategoriesManagers.put(projectAreaHandle.getItemId(), manager);
	}
	
	@Override
	protected void doFlushCache(IProjectAreaHandle projectArea) {
		fCachedCategoriesManagers.remove(projectArea.getItemId());
	}

	public CategoriesManager getCategoriesManager(IProjectAreaHandle projectAreaHandle, IProgressMonitor monitor) throws TeamRepositoryException {
		checkCache(projectAreaHandle, monitor);
		// Returns null if no manager has been stored for this area.
		return fCachedCategoriesManagers.get(projectAreaHandle.getItemId());
	}
	
	@Override
	protected CacheState getCacheState(IProjectAreaHandle projectAreaHandle, IAuditableCommon auditableCommon, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return getCombinedCacheState(new CacheState[]{
				getCacheStateForProcessConfiguration(projectAreaHandle, auditableCommon, monitor),
				getCacheStateForItemType(ICategory.ITEM_TYPE, projectAreaHandle, auditableCommon, monitor)
		});
	}

}
