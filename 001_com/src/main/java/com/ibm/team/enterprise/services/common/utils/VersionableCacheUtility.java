/*
 * Caches SCM versionables, their paths and their project folders, with each cache keyed first by
 * component item ID and then by versionable item ID. fetchPath and fetchProject try the item
 * itself, then its parent when the handle carries full state, and otherwise ask the configuration
 * utility for an ancestor report; fillProjectPathCache then fills the path and project caches from
 * it. fetchVersionables and fetchVersionable serve stored copies whose state matches and fetch the
 * rest; a null versionable map turns that caching off. The static factories keep one instance in
 * EnterpriseThreadCache under a fixed subcache and key while that subcache is enabled, and
 * otherwise build a new instance on each call.
 */
package com.ibm.team.enterprise.services.common.utils;

import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.common.EnterpriseThreadCache;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * This class caches versionables, their paths and their projects per component.
 */
public class VersionableCacheUtility {

	protected static final EnterpriseLog logger = new EnterpriseLog(VersionableCacheUtility.class);	
	/**
	 * Component item ID to (versionable item ID to full versionable). The constructor stores the
	 * caller's map without copying it, so both see the same entries. A null map makes
	 * fetchVersionable and fetchVersionables go to the server every time.
	 */
	private Map<UUID, Map<UUID, IVersionable>> fCachedVersionablesPerComponent;	
	/**
	 * Paths are relative to the project folder: the first named ancestor is left out, and folder
	 * paths end in '/', so a child path is just the parent path plus the child's name.
	 */
	private Map<UUID, Map<UUID, String>> fCachedPathPerComponent;
	/**
	 * Maps each item, including the project folder itself, to the project folder that holds it.
	 */
	private Map<UUID, Map<UUID, IFolder>> fCachedProjectPerComponent;
	
    /**
     * The path and project caches always start empty; only the versionable cache can be handed in.
     */
    public VersionableCacheUtility(Map<UUID, Map<UUID, IVersionable>> versionablesCache){
    	fCachedVersionablesPerComponent = versionablesCache;
    	fCachedPathPerComponent = new HashMap<UUID, Map<UUID, String>>();
    	fCachedProjectPerComponent = new HashMap<UUID, Map<UUID, IFolder>>();
    }
    
    /**
     * Returns the live map, not a copy, so the map-taking factory can merge entries into it with
     * putAll; the result may be null.
     */
    public Map<UUID, Map<UUID, IVersionable>> getVersionableCache(){
    	return fCachedVersionablesPerComponent;
    }
	    
    /**
     * Fetch full path of versionable and try to resolve with cache if possible
     * 
     * @throws TeamRepositoryException
     */
	public String fetchPath(IConfigurationUtility configurationUtility, IVersionableHandle versionable) throws TeamRepositoryException {
		
		// A name is only known when the handle is a full IVersionable, and it is used only in log
		// text.
		String name = ""; //$NON-NLS-1$
		if (versionable instanceof IVersionable) {
			name = ((IVersionable) versionable).getName();
		}
		
		logger.debug(new StringBuilder("Fetch Path: '").append(name)
				.append("' with item UUID: ").append(versionable.getItemId())
				.append(" and state ").append(versionable.getStateId()).toString());
		
		// Per-component maps are created on first use, so later lookups for the same component
		// share one map.
		Map<UUID, String> paths = fCachedPathPerComponent.get(configurationUtility.getComponentHandle().getItemId());
		if (paths == null) {
			paths = new HashMap<UUID, String>();
			fCachedPathPerComponent.put(configurationUtility.getComponentHandle().getItemId(), paths);
		}
		
		if (paths.containsKey(versionable.getItemId())) {
			if (logger.isDebugEnabled()) {
				logger.debug(NLS.bind("(fetchPath) Cache hit for versionable - {1} - with state - {2}", new Object[]{versionable.getItemId(), versionable.getStateId()}));
			}
			String temp = paths.get(versionable.getItemId());
			logger.debug(new StringBuilder("Found cache for self: '").append(name)
					.append("' --> ").append(temp).toString());
			return temp;
		} else if (versionable.hasFullState() && paths.containsKey(((IVersionable)versionable).getParent().getItemId())) {
            // This branch is reached only when hasFullState() is true, which makes the cast to
            // IVersionable and the getParent() call valid; because && short-circuits, bare handles
            // never reach the cast.
            IVersionable v = (IVersionable)versionable;
            if (logger.isDebugEnabled()) {
                logger.debug(NLS.bind("(fetchPath) Cache hit for parent of versionable - {0} ({1}) - with state - {2}", new Object[]{v.getName(), v.getItemId(), v.getStateId()}));
            }
			String path = paths.get(((IVersionable)versionable).getParent().getItemId());
			// The parent's cached path already ends in '/', so plain appending works: parent
			// "src/" with name "a.cbl" gives "src/a.cbl".
			path =  new StringBuilder(path).append(v.getName()).toString();
			// A folder keeps a trailing '/' so that its own children can later be built from it in
			// the same way: "src/" plus "com" gives "src/com/".
			if (versionable instanceof IFolderHandle)
				path =  new StringBuilder(path).append('/').toString();
			// Caching the derived path lets later calls for this item hit the first branch, and
			// calls for its children hit the parent branch.
			paths.put(v.getItemId(), path);

			return path;
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(NLS.bind("(fetchPath) Cache miss for versionable - {1} - with state - {2}", new Object[]{versionable.getItemId(), versionable.getStateId()}));
			}
			// fillProjectPathCache writes into the same per-component map held in paths, so the
			// read below sees what it added. The result is null if the item is the project folder
			// itself, because the project is never given a path, or if the report does not list
			// the item.
			fillProjectPathCache(configurationUtility, versionable);
			String temp = paths.get(versionable.getItemId());
			logger.debug(new StringBuilder("Could not find in the cache.  Resolve '").append(name)
					.append("' --> ").append(temp).toString());
			return temp;
		}
		
	}
	
	/**
	 * Fetch the project of versionable and try to resolve with cache if possible
	 * 
	 * @throws TeamRepositoryException
	 */
	public IFolder fetchProject(IConfigurationUtility configurationUtility, IVersionableHandle versionable) throws TeamRepositoryException {
		
		// Uses the same lookup order as fetchPath: the item, then its parent with full state, then
		// an ancestor report.
		Map<UUID, IFolder> projects = fCachedProjectPerComponent.get(configurationUtility.getComponentHandle().getItemId());
		if (projects == null) {
			projects = new HashMap<UUID, IFolder>();
			fCachedProjectPerComponent.put(configurationUtility.getComponentHandle().getItemId(), projects);
		}
		
		if (projects.containsKey(versionable.getItemId())) {
			if (logger.isDebugEnabled()) {
				logger.debug(NLS.bind("(fetchProject) Cache hit for versionable - {1} - with state - {2}", new Object[]{versionable.getItemId(), versionable.getStateId()}));
			}
			
			return projects.get(versionable.getItemId());
		} else if (versionable.hasFullState() && projects.containsKey(((IVersionable)versionable).getParent().getItemId())) {
            IVersionable v = (IVersionable)versionable;
            if (logger.isDebugEnabled()) {
                logger.debug(NLS.bind("(fetchProject) Cache hit for parent of versionable - {0} ({1}) - with state - {2}", new Object[]{v.getName(), v.getItemId(), v.getStateId()}));
            }
			// A child belongs to the same project as its parent, so the parent's entry is copied
			// to the child without asking the server.
			IFolder project = projects.get(((IVersionable)versionable).getParent().getItemId());
			projects.put(v.getItemId(), project);
			return project;
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(NLS.bind("(fetchProject) Cache miss for versionable - {1} - with state - {2}", new Object[]{versionable.getItemId(), versionable.getStateId()}));
			}
			// After filling, the project folder maps to itself. Items whose first named ancestor
			// was not a folder get no entry, so this returns null for them.
			fillProjectPathCache(configurationUtility, versionable);
			return projects.get(versionable.getItemId());
		}
	}
	
	/**
	 * Fetch project and path of target versionable from SCM server and fill the cache
	 * 
	 * @throws TeamRepositoryException
	 */
	protected void fillProjectPathCache(IConfigurationUtility configurationUtility, IVersionableHandle versionable) throws TeamRepositoryException {

		// Asks for a report for a single handle and uses element 0 of the returned array as that
		// handle's report.
		fillProjectPathCache(configurationUtility, configurationUtility.fetchAncestorReports(Arrays.asList(new IVersionableHandle[] {versionable}))[0]);
	
	}
	
	/**
	 * Fill the cache
	 * 
	 * @throws TeamRepositoryException
	 */
	protected void fillProjectPathCache(IConfigurationUtility configurationUtility, IAncestorReport report) throws TeamRepositoryException {
		
		// Both per-component maps are created if missing, so this method can be called directly
		// with a report.
		Map<UUID, IFolder> projectCache = fCachedProjectPerComponent.get(configurationUtility.getComponentHandle().getItemId());
		if (projectCache == null) {
			projectCache = new HashMap<UUID, IFolder>();
			fCachedProjectPerComponent.put(configurationUtility.getComponentHandle().getItemId(), projectCache);
		}
		
		Map<UUID, String> pathCache = fCachedPathPerComponent.get(configurationUtility.getComponentHandle().getItemId());
		if (pathCache == null) {
			pathCache = new HashMap<UUID, String>();
			fCachedPathPerComponent.put(configurationUtility.getComponentHandle().getItemId(), pathCache);
		}
	
		// The pairs run from the outermost ancestor down to the item. For example, ("", root),
		// ("proj", folder), ("src", folder), ("a.cbl", file) yields project proj, paths src→"src/"
		// and a.cbl→"src/a.cbl", and proj as the project of all three.
		final List<INameItemPair> pathnamePairs = report.getNameItemPairs();
		StringBuilder pathBuilder = new StringBuilder();
		boolean foundProject = false;
		IVersionable project = null;
		
		//the first named element of the list is taken as the project
		
		for (INameItemPair pair : pathnamePairs) {		    
		    // Entries with a null or empty name are skipped entirely, so an unnamed root entry is
		    // never taken as the project and adds nothing to any path.
		    if ((pair.getName() == null) || pair.getName().isEmpty()) continue;
		    logger.debug(new StringBuilder("pair.getItem() ").append(pair.getName())
                    .append(" - ").append(pair.getItem().getClass().getName()).toString());

			if (!foundProject){
				// The project candidate is fetched through this class's versionable cache, so
				// repeated reports for the same project cost one server fetch at most while
				// caching is on.
				project = fetchVersionable(configurationUtility, pair.getItem());
				if (project instanceof IFolder) {
					projectCache.put(project.getItemId(), (IFolder)project);
				}
				else {
					// A first named element that is not a folder is not cached as a project, and
					// no later entry gets a project either.
					project=null;
				}
				// Set even when the candidate was not a folder, so only the first named element is
				// ever considered as the project.
				foundProject=true;
				continue;
			}
			


			// pathBuilder is never reset, so each entry's path holds the names of every earlier
			// entry after the project.
			pathBuilder.append(pair.getName());
			if (pair.getItem() instanceof IFolderHandle) {
			    logger.debug(new StringBuilder("Is folder ").append(pair.getName()).toString());
				pathBuilder.append("/");
			}
			// Every named entry below the project is cached, including the target's ancestors, so
			// later fetchPath calls on siblings hit the parent branch.
			pathCache.put(pair.getItem().getItemId(),pathBuilder.toString());
			if (project != null) {
				projectCache.put(pair.getItem().getItemId(), (IFolder)project);
			}
		}
	}
	
	/**
	 * Fetch versionables passed in as a list and try to resolve with UUID/State Id if cached copies are available
	 * 
	 * @throws TeamRepositoryException
	 */
	public List<IVersionable> fetchVersionables(IConfigurationUtility configurationUtility, List<IVersionableHandle> versionableHandles) throws TeamRepositoryException {
		
		// With no versionable map, nothing is looked up or stored.
		if (fCachedVersionablesPerComponent == null) {
			logger.debug("(fetchVersionables) Not using cache");
			return configurationUtility.fetchCompleteItems(versionableHandles);
		} else if (fCachedVersionablesPerComponent.containsKey(configurationUtility.getComponentHandle().getItemId())) {
			Map<UUID, IVersionable> versionables = fCachedVersionablesPerComponent.get(configurationUtility.getComponentHandle().getItemId());
			List<IVersionable> vs = new ArrayList<IVersionable>();
			// Misses are grouped by whether they should be stored: true holds items not cached at
			// all, and false holds items whose stored copy has a different state; those are
			// fetched but do not replace the stored copy.
			Map<Boolean, List<IVersionableHandle>> vToFetchIfStore = new HashMap<Boolean, List<IVersionableHandle>>();
			for (IVersionableHandle versionableHandle : versionableHandles) {
				if (versionables.containsKey(versionableHandle.getItemId())) {
					IVersionable storedV = versionables.get(versionableHandle.getItemId());
					// A handle with a null state ID accepts whatever state is stored, so it always
					// counts as a hit when its item is cached.
					if (versionableHandle.getStateId() != null && !storedV.getStateId().equals(versionableHandle.getStateId())) {
						List<IVersionableHandle> vNotStore = vToFetchIfStore.get(false);
						if (vNotStore == null) {
							vNotStore = new ArrayList<IVersionableHandle>();
							vToFetchIfStore.put(false, vNotStore);
						}
						if (logger.isDebugEnabled()) {
							logger.debug(NLS.bind("(fetchVersionables) Cache miss. No state match for versionable - {0} ({1}) - with state - {2}", 
									new Object[]{storedV.getName(), storedV.getItemId(), storedV.getStateId()}));
						}
						vNotStore.add(versionableHandle);
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug(NLS.bind("(fetchVersionables) Cache hit with state for versionable - {0} ({1}) - with state - {2}", 
									new Object[]{storedV.getName(), storedV.getItemId(), storedV.getStateId()}));
						}
						vs.add(versionables.get(versionableHandle.getItemId()));
					}
				} else {
					List<IVersionableHandle> vStore = vToFetchIfStore.get(true);
					if (vStore == null) {
						vStore = new ArrayList<IVersionableHandle>();
						vToFetchIfStore.put(true, vStore);
					}
					
					vStore.add(versionableHandle);
					if (logger.isDebugEnabled()) {
						logger.debug(NLS.bind("(fetchVersionables) Cache miss for versionable with UUID - {0}", versionableHandle.getItemId()));
					}
				}
			}
			
			//fetching these versionables store them if true in vToFetchIfStore
			for (Map.Entry<Boolean, List<IVersionableHandle>> entry : vToFetchIfStore.entrySet()) {
				// There are at most two groups, so at most two fetchCompleteItems calls are made
				// however many handles miss.
				List<IVersionableHandle> handles = entry.getValue();
				if (handles != null) {
					List<IVersionable> fetchedVersionables = configurationUtility.fetchCompleteItems(handles);
					// Only the never-cached group is written back, keyed by the fetched item's own
					// ID.
					if (entry.getKey().equals(true)) {
						for (IVersionable v : fetchedVersionables) {
							versionables.put(v.getItemId(), v);
						}
					}
					// Hits come first and fetched groups follow in HashMap iteration order, so the
					// result order need not match the input order.
					vs.addAll(fetchedVersionables);
				}
			}
			return vs;
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(NLS.bind("(fetchVersionables) Cache miss for versionables in component - {0}",configurationUtility.getComponentHandle().getItemId()));
			}
			// When the component has no map yet, every handle is fetched, and the results become
			// that component's new map.
			List<IVersionable> vs = configurationUtility.fetchCompleteItems(versionableHandles);
			if (vs != null) {
				Map<UUID, IVersionable> versionables = new HashMap<UUID, IVersionable>();
				for (IVersionable v : vs) {
					versionables.put(v.getItemId(), v);
				}
				 fCachedVersionablesPerComponent.put(configurationUtility.getComponentHandle().getItemId(), versionables);
				 return vs;
				
			} else {
				// A null result from fetchCompleteItems is returned unchanged, and no map is
				// created for the component.
				return vs;
			}
		}
	}
	
	/**
	 * Fetch versionable passed in as an item and try to resolve with UUID/State Id if cached copy is available
	 * 
	 * @throws TeamRepositoryException
	 */
	public IVersionable fetchVersionable(IConfigurationUtility configurationUtility, IVersionableHandle versionableHandle) throws TeamRepositoryException {
		
		if (fCachedVersionablesPerComponent == null) {
			logger.debug("(fetchVersionable) Not using cache");
			return configurationUtility.fetchCompleteItem(versionableHandle);
		} else if (fCachedVersionablesPerComponent.containsKey(configurationUtility.getComponentHandle().getItemId())) {
			Map<UUID, IVersionable> versionables = fCachedVersionablesPerComponent.get(configurationUtility.getComponentHandle().getItemId());
			if (versionables.containsKey(versionableHandle.getItemId())) {
				IVersionable storedV = versionables.get(versionableHandle.getItemId());
				// As in fetchVersionables, a null handle state accepts any stored state; a
				// different state is fetched fresh and does not replace the stored copy.
				if (versionableHandle.getStateId() != null && !storedV.getStateId().equals(versionableHandle.getStateId())) {
					if (logger.isDebugEnabled()) {
						logger.debug(NLS.bind("(fetchVersionable) Cache miss. No state match for versionable - {0} ({1}) - with state - {2}", 
								new Object[]{storedV.getName(), storedV.getItemId(), storedV.getStateId()}));
					}
					return configurationUtility.fetchCompleteItem(versionableHandle);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(NLS.bind("(fetchVersionable) Cache hit with state for versionable - {0} ({1}) - with state - {2}", 
								new Object[]{storedV.getName(), storedV.getItemId(), storedV.getStateId()}));
					}
					return versionables.get(versionableHandle.getItemId());
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(NLS.bind("(fetchVersionable) Cache miss for versionable with UUID - {0}", versionableHandle.getItemId()));
				}
				IVersionable v = configurationUtility.fetchCompleteItem(versionableHandle);
				if (v != null) {
					// Unlike fetchVersionables, the new copy is keyed by the handle's item ID and
					// not by the fetched item's ID; a null result is not cached.
					versionables.put(versionableHandle.getItemId(), v);
				}
				return v;
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(NLS.bind("(fetchVersionable) Cache miss for versionable in component - {0}",configurationUtility.getComponentHandle().getItemId()));
			}
			// The component's map is created only when the fetch returns a versionable, so a null
			// result leaves the component uncached.
			IVersionable v = configurationUtility.fetchCompleteItem(versionableHandle);
			if (v != null) {
				Map<UUID, IVersionable> versionables = new HashMap<UUID, IVersionable>();
				versionables.put(versionableHandle.getItemId(), v);
				 fCachedVersionablesPerComponent.put(configurationUtility.getComponentHandle().getItemId(), versionables);
			}
			return v;
		}	
	}

	/**
	 * Creates or gets cache utility for current thread
	 */
	public final static VersionableCacheUtility getVersionableCacheUtility() {
		
		// The subcache name and key are fixed strings, so both factories find and share the same
		// stored instance.
		if (EnterpriseThreadCache.isSubcacheEnabled("com.ibm.team.enterprise.build.preprocess.common.IEnterpriseBuildPreprocService")) {
			VersionableCacheUtility util = (VersionableCacheUtility)EnterpriseThreadCache.get("com.ibm.team.enterprise.build.preprocess.common.IEnterpriseBuildPreprocService", "VersionableCacheUtility");
			if (util == null) {
				// A fresh empty map turns versionable caching on for the stored instance.
				util = new VersionableCacheUtility(new HashMap<UUID, Map<UUID, IVersionable>>());
				EnterpriseThreadCache.put("com.ibm.team.enterprise.build.preprocess.common.IEnterpriseBuildPreprocService", "VersionableCacheUtility", util);
			}
			
			return util;
		} else {
			// The null map turns versionable caching off, and the path and project caches last
			// only as long as the returned instance.
			return new VersionableCacheUtility(null);
		}
	}
	
	/**
	 * Creates or gets cache utility for current thread
	 */
	public final static VersionableCacheUtility getVersionableCacheUtility(Map<UUID, Map<UUID, IVersionable>> initialCache) {
		if (EnterpriseThreadCache.isSubcacheEnabled("com.ibm.team.enterprise.build.preprocess.common.IEnterpriseBuildPreprocService")) {
			VersionableCacheUtility util = (VersionableCacheUtility)EnterpriseThreadCache.get("com.ibm.team.enterprise.build.preprocess.common.IEnterpriseBuildPreprocService", "VersionableCacheUtility");
			if (util == null) {
				util = new VersionableCacheUtility(initialCache);
				EnterpriseThreadCache.put("com.ibm.team.enterprise.build.preprocess.common.IEnterpriseBuildPreprocService", "VersionableCacheUtility", util);
			} else {
				// putAll replaces the whole inner map for any component ID already present; it
				// does not merge entries item by item.
				util.getVersionableCache().putAll(initialCache);
			}
			
			return util;
		} else {
			// With the subcache disabled, nothing is shared, and each call builds an instance
			// around the given map.
			return new VersionableCacheUtility(initialCache);
		}
	}
}
