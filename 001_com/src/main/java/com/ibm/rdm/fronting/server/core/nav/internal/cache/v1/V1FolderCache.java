/*
 * Keeps folder trees cached per configuration in a two-level Guava cache: the outer cache maps a
 * configuration URI to an inner loading cache, which maps an RM folder URL to its
 * FolderTreeCacheValue. Reads through get load missing entries at both levels on demand. The
 * folder change callbacks (create, delete, update, orphan reparent) invalidate the affected parent
 * folders. When a parent's child-folder count crosses zero, they also invalidate the grandparent,
 * unless that grandparent is the project. Every invalidation goes through the private invalidate,
 * which clears the entry in the configuration and in each of its change sets.
 */
package com.ibm.rdm.fronting.server.core.nav.internal.cache.v1;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.folder.ContainedFolder;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.nav.folder.FolderParams;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderService;
import com.ibm.rdm.fronting.server.core.nav.folder.isrs.DeleteFolder;
import com.ibm.rdm.fronting.server.core.nav.internal.FolderHelper;
import com.ibm.rdm.fronting.server.core.nav.internal.RMFolderService;
import com.ibm.rdm.fronting.server.core.nav.internal.cache.CacheSnapshot;
import com.ibm.rdm.fronting.server.core.nav.internal.cache.FolderCache;
import com.ibm.rdm.fronting.server.core.nav.internal.cache.IFolderTreeChangeListener;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.JAFLocalConfigurationService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches folder contents in a 2-level cache of configuration-uri to map of folder URI -> contents
 */
@SuppressWarnings("restriction")
public class V1FolderCache extends FolderCache <FolderTreeCacheValue>{

	/**
	 * Runs when the outer cache misses on a configuration URL. It builds a fresh inner cache
	 * holding at most 1000 folder entries, whose folder loader is bound to that configuration URL,
	 * so inner misses load folders of that configuration.
	 */
	@SuppressWarnings("serial")
	private static class FolderCachesLoader extends CacheLoader<String,LoadingCache<String,FolderTreeCacheValue>> {
		public LoadingCache<String, FolderTreeCacheValue> load(String configurationUrl) throws Exception {
			// RepositoryVersion.is06Aware() is evaluated each time an inner cache is built, so
			// each inner cache keeps the loader kind chosen at its creation.
			return CacheBuilder.newBuilder()
			        .maximumSize(1000)
			        .build(RepositoryVersion.is06Aware() ? new FolderLoader06(configurationUrl) : new FolderLoaderJAF(configurationUrl));
		}
	}

	/**
	 * Shared by all instances and written to only inside isDebugEnabled checks in the grandparent
	 * invalidation paths.
	 */
	static Log logger = LogFactory.getLog(V1FolderCache.class);
		
	// config uri -> (folder uri -> folder tree)
	private LoadingCache<String,LoadingCache<String,FolderTreeCacheValue>> folderTreesCache = null;
	
	/**
	 * Outer size limit and access expiration, in minutes, come from JAFLocalConfigurationService.
	 * A configuration idle longer than that expiration loses its whole inner cache at once.
	 */
	public V1FolderCache() {
		folderTreesCache = CacheBuilder.newBuilder()
		        .maximumSize(JAFLocalConfigurationService.getTypeCacheSize())
		        .recordStats()
		        .expireAfterAccess(JAFLocalConfigurationService.getTypeCacheExpiration(), TimeUnit.MINUTES)
		        .build(
		            new FolderCachesLoader()
		        );
		// Registers the outer cache with RRSConcurrency under the simple class name of
		// IFolderService.
		RRSConcurrency.registerLoadingCache(folderTreesCache, IFolderService.class.getSimpleName());
	}	 
			
	/**
	 * Given a FolderParms, return the cached value, loading it if it is not cached yet
	 * 
	 * @param params
	 * @return the folder tree for the folder and configuration of the params
	 */
	public FolderTreeCacheValue get(FolderParams params) {
		String folderUrl = params.getConceptUri();
		String configUrl = params.getConfigurationUri();
		try {
			// The outer get creates an empty inner cache if the configuration is not cached yet;
			// the inner get then loads the folder tree if that folder is missing.
			return folderTreesCache.get(configUrl).get(folderUrl);
		} catch (ExecutionException e) {
			// Throwables.propagate always throws here, wrapping the checked ExecutionException in
			// a RuntimeException, so a load failure reaches the caller as an unchecked exception.
			Throwables.propagate(e);
			return null;
		}
	}
			
	/**
	 * Copies the parent configuration's cached folder entries into a new inner cache for the child
	 * configuration. Each copy is a new FolderTreeCacheValue with the same location URI and
	 * folders value. The new cache's loader is bound to the child URI, so later misses load from
	 * the child configuration, not the parent.
	 */
	@SuppressWarnings("unchecked")
	public void prePopulateFromParentConfiguration(
			String configurationUri, String parentConfigurationUri) {
		try {
			// If the parent is not cached, this get creates an empty inner cache for it, and then
			// nothing is copied.
			LoadingCache <String,FolderTreeCacheValue> existingCache = folderTreesCache.get(parentConfigurationUri);
			
			ConcurrentMap<String, FolderTreeCacheValue> cacheMap = existingCache.asMap();
	
			LoadingCache<String, FolderTreeCacheValue> newCache = CacheBuilder.newBuilder()
							        .maximumSize(1000).build(RepositoryVersion.is06Aware() ? new FolderLoader06(configurationUri) : new FolderLoaderJAF(configurationUri));
	
			// Iterates over a live concurrent view of the parent's inner cache, so entries added
			// or evicted during the loop may or may not be seen.
			for (String key: cacheMap.keySet() ) {
				FolderTreeCacheValue existingValue = cacheMap.get(key);
				FolderTreeCacheValue newValue = new FolderTreeCacheValue();
				newValue.setLocationURI(existingValue.getLocationURI());
				newValue.setFolders(existingValue.getFolders());
				newCache.put(key, newValue);
			}
			// Replaces any inner cache already held for configurationUri, dropping its entries.
			folderTreesCache.put(configurationUri,  newCache);
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}


	
	/**
	 * Flattens both levels into one map keyed "configuration#folder"; for example, configuration
	 * "c1" with folder "f1" gives key "c1#f1". Reading through asMap views does not trigger any
	 * loads.
	 */
	public CacheSnapshot<FolderTreeCacheValue> getSnapshot() {
		Map<String,LoadingCache<String,FolderTreeCacheValue>> localCaches = folderTreesCache.asMap();
		Map<String,FolderTreeCacheValue> localCacheContent = Maps.newHashMap();
		for (String key : localCaches.keySet()) {
			Map<String,FolderTreeCacheValue> thisCache = localCaches.get(key).asMap();
			for (String thisCacheKey : thisCache.keySet()) {
				localCacheContent.put(key+"#"+thisCacheKey, thisCache.get(thisCacheKey));
			}
		}		
		return new CacheSnapshot<FolderTreeCacheValue>(localCacheContent);
	}

	/**
	 * Drops every configuration's inner cache; they are rebuilt empty on the next access.
	 */
	public void clear() {
		folderTreesCache.invalidateAll();			
	}
	
	/**
	 * Removes only this configuration's inner cache; unlike invalidate, the inner caches of its
	 * change sets keep their entries.
	 */
	public void clear(String configurationUrl) {
		folderTreesCache.invalidate(configurationUrl);
	}
	
	/**
	 * The parent is always invalidated. The grandparent is invalidated only when the parent had no
	 * child folders before the create and the parent URL lies under the folders fronting URL.
	 */
	public void onFolderCreated(IFolderTreeChangeListener.FolderCreatedEvent event) {
		// If the parent folder had no child folders before the POST,
		// the cache entry of its grandparent must also be invalidated.
		ContainedResources containedResourcesBeforeCreate = event.getContainedResourcesBeforeCreate();
		Folder folder = event.getFolder();
		FolderHelper folderHelper = new FolderHelper();
		String parentFolderUrl = RMFolderService.getRMFolderUrl(folder.getParent().getResource());
		invalidate(event.getConfiguration(), parentFolderUrl);
		
		// Taken from the contained resources captured before the create, so it excludes the new
		// folder. Example: 0 before gives 1 after and triggers the grandparent check; 2 before
		// skips it.
		int numOfCurrentChildrenBeforeCreate = containedResourcesBeforeCreate.getContainedFolder().size();
		
		if (numOfCurrentChildrenBeforeCreate == 0 && parentFolderUrl.startsWith(RRCConstants.Service.Folders.getFrontingUrl())) {
			folderHelper.debugGrandparentShouldBeInvalidated(parentFolderUrl);
			invalidateGrandparentCacheEntry(event.getConfiguration(), parentFolderUrl, "[POST]");
		}
	}
	
	/**
	 * Retrieves the parent folder as a preauthorized user through IFolderService.RETRIEVE to find
	 * the grandparent. If the grandparent is the project, nothing more is invalidated; otherwise
	 * its RM folder URL is invalidated. operation only prefixes the debug message.
	 */
	private void invalidateGrandparentCacheEntry(String configuration,
			String parentFolderUrl, String operation) {
		
		FolderParams getParentParams = new FolderParams();
		getParentParams.setPreauthorizedUser();
		getParentParams.setConceptUri(parentFolderUrl);
		getParentParams.setConfigurationUri(configuration);

		IServiceResponse getFolderResponse = IFolderService.RETRIEVE.create(getParentParams).execute();
		Folder parentFolder = (Folder) getFolderResponse.getAdapter(Folder.class);
		
		String grandParentUrl = parentFolder.getParent().getResource();
		// grandparent result to discover if it is the top of the workspace tree (project)	
		
		if (grandParentUrl.equals(getParentParams.getProjectContext()))	{
			if (logger.isDebugEnabled()) {
				StringBuilder logMsg = new StringBuilder();
				if (operation != null) {
					logMsg.append(operation).append(" ");
				}
				logMsg.append("Grandparent was Project URL [").append(grandParentUrl).append("]. No invalidation required.");
				logger.debug(logMsg.toString());
			}
		} else {
			String grandparentFolderUrl = RMFolderService.getRMFolderUrl(parentFolder.getParent().getResource());			
			if (logger.isDebugEnabled()) {
				StringBuilder logMsg = new StringBuilder();
				if (operation != null) {
					logMsg.append(operation).append(" ");
				}
				logMsg.append("Invalidating Folder Tree Cache for grandparent Folder [").append(grandparentFolderUrl).append("]");
				logger.debug(logMsg.toString());
			}
			invalidate(configuration, grandparentFolderUrl);
		}
	}
	
	/**
	 * Invalidates the parent, then applies the deletion to the event's contained resources to
	 * count the remaining child folders. The grandparent is considered only when that count goes
	 * from above zero to exactly zero.
	 */
	public void onFolderDeleted(IFolderTreeChangeListener.FolderDeletedEvent event) {
		ContainedResources containedResources = event.getContainedResources();
		List<ContainedFolder> containedFolderRemoveList = event.getContainedFolderRemoveList();
		Folder folderToBeDeleted = event.getFolder();
		// Use the RM folder URL under which the parent folder was cached.
		String parentFolderUrl = DeleteFolder.getRMFolderUrl(folderToBeDeleted.getParent().getResource());
		invalidate(event.getConfiguration(), parentFolderUrl);
		int numOfCurrentChildrenBeforeDelete = containedResources.getContainedFolder().size();
		// Mutates the list held by the event. Example: 2 child folders with both in the remove
		// list leaves 0 and triggers the grandparent check; removing 1 of 2 leaves 1 and skips it.
		containedResources.getContainedFolder().removeAll(containedFolderRemoveList);
		int numOfChildrenAfterDelete = containedResources.getContainedFolder().size();
		
		
		if (numOfCurrentChildrenBeforeDelete > 0 && numOfChildrenAfterDelete == 0) {			
			if (logger.isDebugEnabled()) {
				StringBuilder logMsg = new StringBuilder();
				logMsg.append("[DELETE] Child Folder count dropped to 0 for parent Folder [").append(parentFolderUrl).append("]. Grandparent should also be invalidated.");
				logger.debug(logMsg.toString());					
			}
			FolderParams getParentParams = new FolderParams();
			getParentParams.setPreauthorizedUser();
			getParentParams.setConceptUri(parentFolderUrl);
			getParentParams.setConfigurationUri(event.getConfiguration());
			if (getParentParams.getConceptUri() == null) {
				getParentParams.setConceptUri(parentFolderUrl);
			}
			IServiceResponse execute = IFolderService.RETRIEVE.create(getParentParams).execute();
			Folder parentFolder = (Folder) execute.getAdapter(Folder.class);

			// grandparent result to discover if it is the top of the workspace tree (project)
			
			String grandParentUrl = parentFolder.getParent().getResource();
			
			// Project URL means the parent sits at the top of the workspace tree, so there is no
			// grandparent folder entry to clear.
			if (grandParentUrl.equals(execute.getProjectContext()))	{
				if (logger.isDebugEnabled()) {
					StringBuilder logMsg = new StringBuilder();
					logMsg.append("[DELETE] Grandparent was Project URL [").append(grandParentUrl).append("]. No invalidation required.");
					logger.debug(logMsg.toString());					
				}
				return;
			}	
			// Converted with DeleteFolder.getRMFolderUrl first; invalidate then converts the
			// result again through RMFolderService.
			String grandparentFolderUrl = DeleteFolder.getRMFolderUrl(grandParentUrl);			
			invalidate(event.getConfiguration(), grandparentFolderUrl);
		}
	}
	
	
	/**
	 * The child counts on the event are taken before the update. The current parent is always
	 * invalidated. The new parent and both grandparent checks apply only on a move, when the new
	 * parent differs from the current one.
	 */
	public void onFolderUpdated(IFolderTreeChangeListener.FolderUpdatedEvent event) {
		String currentParentFromStorage = event.getCurrentParentFromStorage();
		String newParentForSubmittedFolder = event.getNewParentForSubmittedFolder();
		int currentParentsChildFoldersBeforeUpdate = event.getCurrentParentCRBeforeUpdate();
		int newParentsChildFoldersBeforeUpdate = event.getNewParentCRBeforeUpdate();

		// Only the current parent is tested here; the new parent is tested on its own below.
		boolean parentIsAFolder = currentParentFromStorage.startsWith(RRCConstants.Service.Folders.getFrontingUrl());
		FolderHelper folderHelper = new FolderHelper();
		// we should invalidate the original grandparent if the original parent has only one child before the PUT
		// parent folder WILL have zero children after successful PUT
		boolean shouldInvaidateOriginalGrandparent = (currentParentsChildFoldersBeforeUpdate == 1 && parentIsAFolder);
		
        // we should invalidate the new parent if the new parent has zero children before the PUT
		// new parent folder will have only one child after PUT was successful
		boolean shouldInvalidateNewGrandparent = (newParentsChildFoldersBeforeUpdate == 0 && newParentForSubmittedFolder.startsWith(RRCConstants.Service.Folders.getFrontingUrl()));

		
		
		// invalidate original parent folder because its children changed
		folderHelper.debugInvalidateFolder(currentParentFromStorage, "original");
		invalidate(event.getConfiguration(), currentParentFromStorage);
		// With an unchanged parent, the grandparent flags are ignored. Example: moving the only
		// child folder of folder A into folder B, which had none, checks the grandparents of both
		// B and A.
		if (!newParentForSubmittedFolder.equals(currentParentFromStorage)) {
			// if move, also invalidate new parent 
			folderHelper.debugInvalidateFolder(newParentForSubmittedFolder, "new");
			invalidate(event.getConfiguration(), newParentForSubmittedFolder);		
			
			// in only cases of MOVE operations
			invalidate(event.getConfiguration(), currentParentFromStorage);
			
			// The new parent's grandparent is checked before the original parent's. Each check
			// issues its own RETRIEVE call.
			if (shouldInvalidateNewGrandparent) {
				invalidateGrandparentCacheEntry(event.getConfiguration(), newParentForSubmittedFolder, "[PUT]");		
			}
			if (shouldInvaidateOriginalGrandparent) {
				invalidateGrandparentCacheEntry(event.getConfiguration(), currentParentFromStorage, "[PUT]");
			}
		}
	}
	
	/**
	 * Only the new parent's pre-update child count decides the grandparent check. Unlike
	 * onFolderUpdated, the new parent URL is not checked against the folders fronting URL.
	 */
	public void onOrphanFolderReparented(IFolderTreeChangeListener.OrphanFolderReparentedEvent event) {
		
		String newParentForSubmittedFolder = event.getNewParentForSubmittedFolder();
		int newParentsChildFoldersBeforeUpdate = event.getNewParentCRBeforeUpdate();

		// Unlike onFolderUpdated, the original parent is not checked here; only the new parent's child count decides
		boolean shouldInvalidateNewGrandparent = (newParentsChildFoldersBeforeUpdate == 0);
	
		// Invalidate the new parent folder.
		invalidate(event.getConfiguration(), newParentForSubmittedFolder);
		
		if (shouldInvalidateNewGrandparent) {		
			invalidateGrandparentCacheEntry(event.getConfiguration(), newParentForSubmittedFolder, "[PUT]");
		} 
	}
	
	/**
	 * Converts the URL to the RM folder URL that the inner caches use as their key. The entry is
	 * removed from the configuration's inner cache and from the inner cache of every change set
	 * returned by IConfigurationCacheService. Because the outer get loads, this creates empty
	 * inner caches for configurations or change sets not yet cached.
	 */
	private void invalidate(String configurationUri, String folderUrl) {
		String rmFolderUrl = RMFolderService.getRMFolderUrl(folderUrl);
		try {
			folderTreesCache.get(configurationUri).invalidate(rmFolderUrl);
			List<String> changeSets = ((IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class)).getAllChangeSets(configurationUri, false);
			for (String changeSet: changeSets) {
				folderTreesCache.get(changeSet).invalidate(rmFolderUrl);
			}
		} catch (ExecutionException e) {
			// Rethrows the failure as an unchecked exception, so the remaining change sets are
			// left uninvalidated.
			Throwables.propagate(e);
		}
	}
}
