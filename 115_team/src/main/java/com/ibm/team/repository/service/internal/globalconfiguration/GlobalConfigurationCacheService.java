/*
 * Stores each global configuration as a persisted item: a root GlobalConfiguration holding a tree
 * of UriPair children that are referenced by handle. The service rebuilds these trees or searches
 * them on request. URIs map to root handles through GlobalConfigurationCache, and pair handles map
 * to items through UrlPairCache; both caches are created in activate, so activate must run before
 * any lookup. A fair read-write lock lets the tree and local-configuration queries run
 * concurrently, while add, delete and update hold the write lock exclusively. Update calls delete
 * and then add while already holding the write lock, which works because the lock is reentrant.
 */
package com.ibm.team.repository.service.internal.globalconfiguration;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.globalconfiguration.IGlobalConfigurationCacheService;
import com.ibm.team.repository.service.globalconfiguration.model.ContributionPair;
import com.ibm.team.repository.service.globalconfiguration.model.ContributionTree;
import com.ibm.team.repository.service.globalconfiguration.model.IContributionTree;
import com.ibm.team.repository.service.globalconfiguration.model.IContributionUriPair;
import com.ibm.team.repository.service.globalconfiguration.model.IGlobalConfiguration;
import com.ibm.team.repository.service.globalconfiguration.model.IUriPair;
import com.ibm.team.repository.service.globalconfiguration.model.IUriPairHandle;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfiguration;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfigurationHandle;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfigurationModelPackage;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.UriPair;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.query.BaseGlobalConfigurationQueryModel.GlobalConfigurationQueryModel;
import com.ibm.team.repository.service.internal.globalconfiguration.nls.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GlobalConfigurationCacheService extends AbstractService implements IGlobalConfigurationCacheService {

    /**
     * Maps a configuration URI to its root handle. Entries are evicted on delete.
     */
    private GlobalConfigurationCache globalConfigurationCache;
    /**
     * Maps a pair handle to the complete UriPair item. Entries are evicted as pairs are deleted.
     */
    private UrlPairCache urlPairsCache;
    private ReentrantReadWriteLock readWriteLock;

    public GlobalConfigurationCacheService() {
        // The lock is built in fair mode, so waiting threads acquire it roughly in arrival order,
        // and a waiting writer is not starved by a stream of readers.
        readWriteLock = new ReentrantReadWriteLock(true);
    }

    @Override
    protected void activate() {
        super.activate();
        // Both caches share the counter service; each uses its own backing service to fill misses.
        globalConfigurationCache = new GlobalConfigurationCache(getService(ICounterService.class), getService(IServerQueryService.class));
        urlPairsCache = new UrlPairCache(getService(ICounterService.class), getService(IRepositoryItemService.class));
    }

    /**
     * Depth-first, pre-order walk. A pair's configuration URI is appended when its component URI
     * is in the set, and the walk descends into the children either way. For example, pair A
     * (component X, configuration C1) with child B (component Y, configuration C2) and the set {Y}
     * gives [C2]. Duplicates are kept.
     */
    private void collectConfiguration(List<String> configurations, List<IUriPairHandle> pairs, Set<String> componentUris)
            throws TeamRepositoryException {
        for (IUriPairHandle handle : pairs) {
            IUriPair pair = urlPairsCache.get(handle);
            if (componentUris.contains(pair.getComponentURI()))
                configurations.add(pair.getConfigurationURI());
            // getChildren returns a raw List; its entries are taken as IUriPairHandle.
            collectConfiguration(configurations, (List<IUriPairHandle>) pair.getChildren(), componentUris);
        }
    }

    /**
     * Mirrors the persisted pair tree into in-memory ContributionPair nodes. Sibling order follows
     * each pair's child list, and every level is resolved through the pair cache.
     */
    private void buildInMemoryTree(List<IContributionUriPair> parent, List<IUriPairHandle> pairs)
            throws TeamRepositoryException {
        for (IUriPairHandle handle : pairs) {
            IUriPair pair = urlPairsCache.get(handle);
            IContributionUriPair inMemoryPair = new ContributionPair(pair.getComponentURI(),
                    pair.getConfigurationURI());
            parent.add(inMemoryPair);
            buildInMemoryTree(inMemoryPair.getChildren(), (List<IUriPairHandle>) pair.getChildren());
        }
    }

    public IContributionTree getContributionTree(String globalConfigurationUri) throws TeamRepositoryException,
            IllegalArgumentException, ItemNotFoundException {
        try {
            readWriteLock.readLock().lock();
            // The null check runs after the lock is taken; the finally block still releases the
            // lock when this throws.
            if (globalConfigurationUri == null)
                throw new IllegalArgumentException(Messages.getServerString("GlobalConfigurationCacheService.callValidation")); //$NON-NLS-1$

            // An unknown URI surfaces here as ItemNotFoundException from the URI cache.
            IGlobalConfiguration globalConfiguration = getGlobalConfiguration(globalConfigurationUri);
            IContributionTree contribution = new ContributionTree(globalConfiguration.getComponentURI(),
                    globalConfiguration.getConfigurationURI(), globalConfiguration.getEtag(), globalConfiguration.isMutable());
            List<IUriPairHandle> pairs = (List<IUriPairHandle>) globalConfiguration.getChildren();
            // A root with no children yields a tree that carries only the root's URIs, etag and
            // mutability.
            if (pairs == null || pairs.isEmpty())
                return contribution;
            
            buildInMemoryTree(contribution.getChildren(), pairs);
            return contribution;
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    public List<String> getLocalConfigurations(String globalConfigurationUri, Set<String> componentUris, boolean all)
            throws TeamRepositoryException, IllegalArgumentException, ItemNotFoundException {
        try {
            readWriteLock.readLock().lock();

            ArrayList<String> configurations = new ArrayList<String>();
            if (globalConfigurationUri == null)
                throw new IllegalArgumentException(Messages.getServerString("GlobalConfigurationCacheService.callValidation")); //$NON-NLS-1$
            
            IGlobalConfiguration globalConfiguration = getGlobalConfiguration(globalConfigurationUri);
            // Rejects a null set, an empty set, or a set containing the empty string. This runs
            // after the lookup, so an unknown URI fails with ItemNotFoundException first. For
            // example, root (X, C0) with child (Y, C1) and the set {X, Y} give [C0, C1].
            if (componentUris == null || componentUris.isEmpty() || componentUris.contains("")) //$NON-NLS-1$
                throw new IllegalArgumentException(Messages.getServerString("GlobalConfigurationCacheService.callValidation")); //$NON-NLS-1$
            if (componentUris.contains(globalConfiguration.getComponentURI()))
                configurations.add(globalConfiguration.getConfigurationURI());
            List<IUriPairHandle> pairs = (List<IUriPairHandle>) globalConfiguration.getChildren();
            if (pairs == null || pairs.isEmpty())
                return configurations;
            collectConfiguration(configurations, pairs, componentUris);
            return configurations;
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * Takes no lock. Pages through all root handles 2048 at a time, fetches each page complete,
     * and collects their configuration URIs in result order. No query produces an empty list.
     */
    public List<String> getGlobalConfigurations() throws TeamRepositoryException {
        List<String> configIds = new ArrayList<String>();

        IItemQueryResult queryResult = getService(IServerQueryService.class).queryItems(
                queryAllGlobalConfigurationsQuery(), new Object[0]);
        while (queryResult.hasNext()) {
            IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
            IItem[] allConfigurations = getService(IRepositoryItemService.class).fetchItems(configurationHandles,
                    IRepositoryItemService.COMPLETE);
            for (IItem configurationItem : allConfigurations) {
                GlobalConfiguration configuration = (GlobalConfiguration) configurationItem;
                configIds.add(configuration.getConfigurationURI());
            }
        }
        return configIds;
    }

    /**
     * Shared by the lookups. A null return occurs only if the cache yields a null handle, and
     * callers treat that as absent.
     */
    private IGlobalConfiguration getGlobalConfiguration(String globalConfigurationUri) throws TeamRepositoryException,
            ItemNotFoundException {
        GlobalConfigurationHandle handle = globalConfigurationCache.get(globalConfigurationUri);
        if (handle != null)
            return (GlobalConfiguration) getService(IRepositoryItemService.class).fetchItem(handle,
                    IRepositoryItemService.COMPLETE);
        return null;
    }

    /**
     * Returns null instead of throwing when the configuration is missing. The null-argument check
     * sits outside the try, so IllegalArgumentException still reaches the caller.
     */
    public String getGlobalConfigurationEtag(String globalConfigurationUri) throws TeamRepositoryException {
        if (globalConfigurationUri == null)
            throw new IllegalArgumentException(Messages.getServerString("GlobalConfigurationCacheService.callValidation")); //$NON-NLS-1$

        try {
            GlobalConfigurationHandle handle = globalConfigurationCache.get(globalConfigurationUri);
            if (handle == null)
                return null;
            IGlobalConfiguration conf = (GlobalConfiguration) getService(IRepositoryItemService.class).fetchItem(handle,
                    IRepositoryItemService.COMPLETE);
            return conf.getEtag();
        } catch (ItemNotFoundException e) {
            return null;
        }
    }

    /**
     * A missing configuration fails either through the cache's ItemNotFoundException or through
     * the null check below.
     */
    public boolean isMutable(String globalConfigurationUri) throws TeamRepositoryException, ItemNotFoundException {
        if (globalConfigurationUri == null)
            throw new IllegalArgumentException(Messages.getServerString("GlobalConfigurationCacheService.callValidation")); //$NON-NLS-1$

        IGlobalConfiguration globalConfiguration = getGlobalConfiguration(globalConfigurationUri);
        if (globalConfiguration == null)
            throw new ItemNotFoundException("GlobalConfigurationCacheService.ConfigurationNotFound"); //$NON-NLS-1$
        
        return globalConfiguration.isMutable();
    }
    
    /**
     * Post-order delete: each pair's subtree is removed before the pair itself. Every pair is
     * evicted from the pair cache right after its item is deleted, so stale pairs are not served.
     */
    private void deleteConfiguration(List<IUriPairHandle> pairs) throws TeamRepositoryException {
        for (IUriPairHandle handle : pairs) {
            IUriPair pair = urlPairsCache.get(handle);
            deleteConfiguration((List<IUriPairHandle>) pair.getChildren());
            getService(IRepositoryItemService.class).deleteItem(handle);
            urlPairsCache.remove(handle);
        }
    }
    
    /**
     * Deletes the root item and its whole pair tree in one transaction, then evicts the URI so
     * that later lookups query again.
     */
    public void deleteGlobalConfiguration(String globalConfigurationId) throws TeamRepositoryException,
            IllegalArgumentException, ItemNotFoundException {
        try {
            readWriteLock.writeLock().lock();

            if (globalConfigurationId == null)
                throw new IllegalArgumentException(Messages.getServerString("GlobalConfigurationCacheService.callValidation")); //$NON-NLS-1$

            // The lookup runs before the transaction, so an unknown id throws
            // ItemNotFoundException and nothing is deleted.
            final IGlobalConfiguration globalConfiguration = getGlobalConfiguration(globalConfigurationId);
            getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Void>() {

                @Override
                public Void run() throws TeamRepositoryException {
                    getService(IRepositoryItemService.class).deleteItem(globalConfiguration.getItemHandle());
                    if (globalConfiguration.getChildren() != null)
                        deleteConfiguration((List<IUriPairHandle>) globalConfiguration.getChildren());
                    globalConfigurationCache.remove(globalConfiguration.getConfigurationURI());
                    return null;
                }
            });
            
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Creates a UriPair item for each contribution, attaches it to the parent's child list, and
     * recurses. Each node is saved after its own subtree, so children are persisted before the
     * parents that reference them.
     */
    private void buildTree(IContributionUriPair parentPair, List<IContributionUriPair> pairs)
            throws TeamRepositoryException {
        if (pairs != null) {
            for (IContributionUriPair pair : pairs) {
                IItemType uriPairType = IItemType.IRegistry.INSTANCE.getItemType(GlobalConfigurationModelPackage.eINSTANCE.getUriPair().getName(), "com.ibm.team.globalconfiguration"); //$NON-NLS-1$
                UriPair modelPair = (UriPair) uriPairType.createItem();
                modelPair.setComponentURI(pair.getComponentURI());
                modelPair.setConfigurationURI(pair.getConfigurationURI());
                modelPair.setContextId(IContext.PUBLIC);
                parentPair.getChildren().add(modelPair);
                buildTree(modelPair, pair.getChildren());
            }
        }
        // The root GlobalConfiguration is not saved here; addGlobalConfigurations saves it after
        // setting the etag and the mutable flag.
        if (!(parentPair instanceof IGlobalConfiguration))
            getService(IRepositoryItemService.class).saveItem((IUriPair) parentPair);
    }

    /**
     * Adds a new configuration tree. A URI that already resolves is rejected with
     * IllegalArgumentException.
     */
    public void addGlobalConfigurations(final IContributionTree contibutions) throws TeamRepositoryException,
            IllegalArgumentException {
        try {
            readWriteLock.writeLock().lock();
            if (contibutions == null)
                throw new IllegalArgumentException(Messages.getServerString("GlobalConfigurationCacheService.callValidation")); //$NON-NLS-1$

            try {
                // An ItemNotFoundException from this lookup means the URI is free, so it is
                // swallowed.
                if (getGlobalConfiguration(contibutions.getConfigurationURI()) != null)
                    throw new IllegalArgumentException(NLS.bind(
                            Messages.getServerString("GlobalConfigurationCacheService.ConfigurationAlreadyCached"), //$NON-NLS-1$                        
                            contibutions.getConfigurationURI()));
            } catch (ItemNotFoundException e) {
                // doesn't exist, ok
            }

            getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Void>() {

                @Override
                public Void run() throws TeamRepositoryException {
                    // Builds the root, lets buildTree persist the pair subtree, and saves the root
                    // last, all within one transaction.
                    IItemType type = IItemType.IRegistry.INSTANCE.getItemType(GlobalConfigurationModelPackage.eINSTANCE.getGlobalConfiguration().getName(), "com.ibm.team.globalconfiguration");  //$NON-NLS-1$
                    GlobalConfiguration gc = (GlobalConfiguration) type.createItem();
                    gc.setComponentURI(contibutions.getComponentURI());
                    gc.setConfigurationURI(contibutions.getConfigurationURI());
                    gc.setContextId(IContext.PUBLIC);
                    buildTree(gc, contibutions.getChildren());
                    gc.setEtag(contibutions.getEtag());
                    gc.setMutable(contibutions.isMutable());
                    gc.setContextId(IContext.PUBLIC);
                    getService(IRepositoryItemService.class).saveItem(gc);
                    return null;
                }
            });
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    private IItemQuery queryAllGlobalConfigurationsQuery() {
        GlobalConfigurationQueryModel gcQuery = GlobalConfigurationQueryModel.ROOT;
        return IItemQuery.FACTORY.newInstance(gcQuery);
    }

    /**
     * Replaces a configuration by deleting it and adding the new tree inside a transaction. Both
     * nested calls take the write lock again, reentrantly. When the URI is absent, delete throws
     * ItemNotFoundException and the add never runs.
     */
    public void updateCachedGlobalConfiguration(final IContributionTree contribution) throws TeamRepositoryException,
            IllegalArgumentException, ItemNotFoundException {
        try {
            readWriteLock.writeLock().lock();
            getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Void>() {

                @Override
                public Void run() throws TeamRepositoryException {
                    deleteGlobalConfiguration(contribution.getConfigurationURI());
                    addGlobalConfigurations(contribution);
                    return null;
                }
            });
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

}
