package com.ibm.team.social.service.internal;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.social.common.JTextUtil;
import com.ibm.team.social.common.contentlibrary.ContentSiteConnection;
import com.ibm.team.social.common.contentlibrary.SiteCredentials;
import com.ibm.team.social.common.contentlibrary.SiteNetworkCredential;
import com.ibm.team.social.common.contentlibrary.social.ICommunity;
import com.ibm.team.social.common.contentlibrary.social.ISocialSite;
import com.ibm.team.social.common.contentlibrary.utils.ICache;
import com.ibm.team.social.common.contentlibrary.utils.ICachedData;
import com.ibm.team.social.common.contentlibrary.utils.IExpirationCache;
import com.ibm.team.social.common.contentlibrary.utils.IHostCache;
import com.ibm.team.social.common.contentlibrary.utils.ITask;
import com.ibm.team.social.common.contentlibrary.utils.ITaskManager;
import com.ibm.team.social.common.contentlibrary.utils.SimpleCacheItem;
import com.ibm.team.social.common.crypto.Crypto;
import com.ibm.team.social.common.crypto.StringEncrypter;
import com.ibm.team.social.common.internal.ISocialRestService;
import com.ibm.team.social.common.internal.model.LinkedCommunity;
import com.ibm.team.social.common.internal.model.LinkedCommunityHandle;
import com.ibm.team.social.common.internal.model.SocialPackage;
import com.ibm.team.social.common.internal.model.SocialSiteCredential;
import com.ibm.team.social.common.internal.model.SocialSiteCredentialHandle;
import com.ibm.team.social.common.internal.model.query.BaseLinkedCommunityQueryModel;
import com.ibm.team.social.common.internal.model.query.BaseSocialSiteCredentialQueryModel;
import com.ibm.team.social.common.win32.WebProxySettings;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public abstract class SocialServiceBase extends AbstractService
{
    static final int c_ServerCacheDurationMin = 300;      // 5hr
    static final int c_UserCacheDurationMin = 30;        // 30 minutes

    protected Map<String, SimpleCacheItem> _perSNServerCache = new HashMap<String, SimpleCacheItem>(3);
    protected Map<String, SimpleCacheItem> _perUserCache = new HashMap<String, SimpleCacheItem>(100);
    private ConcurrentMap<String, SimpleCacheItem> _globalCacheMap = new ConcurrentHashMap<String, SimpleCacheItem>(100);
    private IHostCache _hostCache = new IHostCache()
    {
        private ICache sessionCache = new ICache()
        {
            public Object getItem(String key) {
                // get the session attribute
                TeamServiceContext serviceContext = TeamServiceContext.getCurrent();
                // A session exists only while a servlet request is active on this thread. Without
                // one, reads return null and writes are silently dropped, for example in
                // background tasks that run with a duplicated context that has no request.
                if( (serviceContext != null) && (serviceContext.getHttpServletRequest()) != null && (serviceContext.getHttpServletRequest().getSession() != null) ) {
                    return serviceContext.getHttpServletRequest().getSession().getAttribute(key);
                }
                return null;
            }
            public void setItem(String key, Object item) {
                // set the session attribute
                TeamServiceContext serviceContext = TeamServiceContext.getCurrent();
                if( (serviceContext != null) && (serviceContext.getHttpServletRequest()) != null && (serviceContext.getHttpServletRequest().getSession() != null) ) {
                    serviceContext.getHttpServletRequest().getSession().setAttribute(key, item);
                }
            }
        };

        private IExpirationCache globalCache = new IExpirationCache()
        {
            private long cacheSizeInBytes = 0;
            private long lastPurgeTimeMillis = System.currentTimeMillis();

            // Size estimate used for the byte budget: the UTF-8 length of the key plus the item's
            // own reported size. For example, key "abc" (3 bytes) with sizeBytes 1000 gives 1003.
            // When the item reports no size, the result is 0 and the key is not counted.
            private int calculatedEntrySize(String key, SimpleCacheItem item) {
                // Calculate the entry size in bytes.  
                // The entry key is a String - # of bytes is its UTF-8 encoded length.
                // If the SimpleCacheItem has a sizeBytes value > 0, this value is added 
                // to the key size to estimate the total size of the cache entry.
                int itemSize = item.getSizeBytes();
                if (itemSize > 0) {
                    try {
                        int keySize = key.getBytes("UTF-8").length;
                        return (keySize + itemSize);
                    } catch (UnsupportedEncodingException e) {
                        // No size calculated.  Just return 0.
                        return 0;
                    }
                }
                // no size calculated
                return 0;
            }

            public SimpleCacheItem getItem(String key) {
                // All access takes the map's own monitor, so the running byte total and the map
                // contents change together. Without this lock, the concurrent map alone would not
                // keep cacheSizeInBytes consistent.
                synchronized (_globalCacheMap)
                {
                    return _globalCacheMap.get(key);
                }
            }

            public void setItem(String key, SimpleCacheItem item) {
                synchronized (_globalCacheMap)
                {
                    if (item != null) {
                        int totalSize = calculatedEntrySize(key, item);
                        // Items that report no size (sizeBytes of zero or less) are never stored
                        // in the global cache, because a zero size is taken to mean the entry
                        // cannot be counted.
                        if (totalSize > 0) {
                            // Get the maximum cache size allowed in Megabytes
                            int maxCacheSize = getIntegerConfigProperty("maxCacheSize");
                            // The limit check uses the new entry's full size even when it would
                            // replace an existing key, so a replacement can be refused near the
                            // limit although the net growth is smaller. The maxCacheSize property
                            // is in megabytes; for example, 10 gives a limit of 10 * 1048576 =
                            // 10485760 bytes. When the entry does not fit it is dropped without
                            // notice, and any older value under the same key stays.
                            if (cacheSizeInBytes + totalSize < maxCacheSize * (1024 * 1024)) {
                                int totalPreviousSize = 0;
                                SimpleCacheItem previousItem = _globalCacheMap.put(key, item);
                                if (previousItem != null) {
                                    // Get the previously allocated size if an item was replaced
                                    totalPreviousSize = calculatedEntrySize(key, previousItem);
                                }
                                // Only the net change is added, so replacing a 500-byte entry with
                                // an 800-byte entry raises the running total by 300. The total
                                // stays equal to the sum of calculatedEntrySize over all live
                                // entries only as long as every insert and removal goes through
                                // this class.
                                int deltaSize = totalSize - totalPreviousSize;
                                cacheSizeInBytes += deltaSize;
                            }
                        }
                    } else {
                        SimpleCacheItem itemToRemove = _globalCacheMap.remove(key);
                        if (itemToRemove != null) {
                            int totalSize = calculatedEntrySize(key, itemToRemove);
                            cacheSizeInBytes -= totalSize;
                        }
                    }
                }
            }

            public void purgeInvalidItems() {
                // remove every item from the cache that has expired
                synchronized (_globalCacheMap)
                {
                    // Get the default cache expiration timeout in minutes
                    int defaultCacheDurationMinutes = getIntegerConfigProperty("defaultCacheDurationMinutes");

                    // Don't purge if it hasn't been long enough (same as cache expiration timeout)
                    if (System.currentTimeMillis() - lastPurgeTimeMillis > defaultCacheDurationMinutes * 60 * 1000) {
                        Iterator<String> iterator = _globalCacheMap.keySet().iterator();
                        while (iterator.hasNext())
                        {
                            String key = iterator.next();
                            SimpleCacheItem item = _globalCacheMap.get(key);
                            // Removal goes through the iterator so that the map can be changed
                            // during the walk, and the byte total is reduced by the same estimate
                            // that was added when the entry was inserted.
                            if (item.isExpired())
                            {
                                int totalSize = calculatedEntrySize(key, item);
                                cacheSizeInBytes -= totalSize;
                                iterator.remove();
                            }
                        }
                        lastPurgeTimeMillis = System.currentTimeMillis();
                    }
                }
            }

            public void clear() {
                synchronized (_globalCacheMap)
                {
                    _globalCacheMap.clear();
                    cacheSizeInBytes = 0;
                }
            }
        };

        public ICache getSessionCache() {
            return sessionCache;
        }

        public IExpirationCache getGlobalCache()
        {
            return globalCache;
        }
    };

    /**
     * With an unbounded queue, the pool never grows past its 2 core threads; the maximum of 150 is
     * not reached, and tasks beyond two wait in the queue.
     */
    private ExecutorService _executorService = new ThreadPoolExecutor(2, 150, 60, TimeUnit.SECONDS, new LinkedBlockingQueue());
    private ITaskManager _taskManager = new ITaskManager()
    {
        public void submit(final ITask task) {

            // The caller's service context is copied now, while it is still current, because the
            // pool thread has no context of its own. createSite relies on it to find the
            // authenticated contributor.
            final TeamServiceContext context = TeamServiceContext.duplicateContext();
 
            _executorService.submit(new Runnable(){
                public void run() {
                    try {
                        TeamServiceContext.setCurrent(context);
                        // The site is built for the logged-in user of the copied context; if that
                        // user has no credentials, the task fails and only the error is logged.
                        task.run(createSite());                        
                    } catch (TeamRepositoryException e) {
                        SocialLogger.instance().error("CacheRefresh failed", e);
                    } catch (Exception e) {
                        SocialLogger.instance().error("CacheRefresh failed", e);
                    }
                }
            });
        }
    };

    private boolean injectFault = false;

    public boolean toggleFaultInjection() {
        injectFault = !injectFault;
        return injectFault;
    }

    public SocialServiceBase()
    {
        SocialLogger.instance().setJazzLogger(getLog());
    }

    /**
     * @return the social site credentials corresponding to the authenticated contributor on the current service call
     * @throws TeamRepositoryException
     */
    public SocialSiteCredential getLoggedInUserCredentials() throws TeamRepositoryException {
        // get the current loggedin user
        IContributorHandle contributor = this.getAuthenticatedContributor();
        // A null result means the contributor has never stored credentials; no blank item is
        // created for a read-only lookup.
        SocialSiteCredential snCred = getSocialSiteCredentialByContributor(contributor, false);
        if( snCred == null ) {
            // we have no credentials associated with this contributor
            throw new TeamRepositoryException("NoCredsForLoggedInUser" + contributor.getItemId().getUuidValue()); //$NON-NLS-1$
        }
        return snCred;
    }

    public ISocialSite createSite() throws TeamRepositoryException
    {
        return createSite("");
    }

    protected ISocialSite createSite(String serverUrl) throws TeamRepositoryException
    {
        return createSite(getLoggedInUserCredentials(), serverUrl, false);
    }

    protected ISocialSite createSite(SocialSiteCredential snCred) throws TeamRepositoryException
    {
        return createSite(snCred, "", false);
    }

    protected ISocialSite createSite(SocialSiteCredential snCred, String serverUrl, boolean dontUseCache) throws TeamRepositoryException
    {   
        // get the Social Network server URL
        String url = JTextUtil.IsNullOrEmpty(serverUrl)
                            ? snCred.getUrl()
                            : serverUrl;
        if( JTextUtil.IsNullOrEmpty(url) ) {
            throw new TeamRepositoryException(Messages.SocialServiceBase_UrlIsNotSet);
        }

        // get the Social Network server type
        final String serverType = snCred.getServerType();
        if( JTextUtil.IsNullOrEmpty(serverType) ) {
            throw new TeamRepositoryException(Messages.SocialServiceBase_ServerTypeIsNotSet);
        }

        // get the Social Network username
        final String username = snCred.getUsername();
        if( JTextUtil.IsNullOrEmpty(username) ) {
            throw new TeamRepositoryException(Messages.SocialServiceBase_UsernameIsNotSet);
        }

        // get the Social Network password
        final String password = Crypto.decrypt(snCred.getPassword());
        // is password using the new encryption?
        String password1 = snCred.getPassword() ;
        new StringEncrypter();
        // A stored password without the "AES1::" prefix is treated as using the older scheme: it
        // was already decrypted above, is re-encrypted with the current Crypto scheme and saved,
        // so later calls find the prefix and skip this step. The save happens on every site
        // creation until it succeeds.
        if( !password1.startsWith("AES1::") ) {
            // password using old encryption. Need to enc w/ new mech
            String encryptedPswd = Crypto.encrypt(password);
            // saveItem needs a working copy; a shared fetched item is replaced here by its working
            // copy, and the rest of this method then reads from that copy.
            if( !snCred.isWorkingCopy() ) {
                snCred = (SocialSiteCredential)snCred.getWorkingCopy();
            }
            snCred.setPassword(encryptedPswd);
            // update repo
            IRepositoryItemService itemService = (IRepositoryItemService) this
                                                    .getService(IRepositoryItemService.class);
            itemService.saveItem(snCred);            
        }

        // Store site credentials
        SiteCredentials credential = new SiteCredentials()
        {
            public SiteNetworkCredential getCredential(String realm, String scheme)
            {
                return ContentSiteConnection.createNetworkCredential(serverType, username, password, scheme);
            }

        };

        try
        {
            // First check if the per-SNServer cache has entries for this sitehostUrl
            Object perServerCachedData = null;
            // An entry is dropped when it has expired or when the cached data reports itself
            // invalid, so the site is then initialized without server data and produces fresh
            // data.
            synchronized(_perSNServerCache) {
                SimpleCacheItem cacheItem = _perSNServerCache.get(url);
                if (cacheItem != null) {
                    if (cacheItem.isExpired()) {
                        // Invalidate any expired cache data
                        _perSNServerCache.remove(url);
                    } else {
                        // check if cached data is invalid
                        ICachedData cd = (ICachedData) cacheItem.getCachedObject();
                        if(  cd.isCachedDataInvalid() ) {
                            // Invalidate
                            _perSNServerCache.remove(url);
                            // leave perServerCachedData = null;
                        } else {                            
                            perServerCachedData = cacheItem.getCachedObject();
                        }
                    }
                }
            }

            // Then check if the per-user cache has entries for this user
            Object perUserCachedData = null;
            String userid = snCred.getUserId();
            String userKey = null;
            if( !JTextUtil.IsNullOrEmpty(userid))
            {
                // concatenate the sitehostUrl and the userid to construct the userKey.
                userKey = url + userid;
            }
            synchronized(_perUserCache) {
                if( !JTextUtil.IsNullOrEmpty(userKey) ) {   
                    SimpleCacheItem cacheItem = _perUserCache.get(userKey);
                    if (cacheItem != null) {
                        if (cacheItem.isExpired()) {
                            // Invalidate any expired cache data
                            _perUserCache.remove(userKey);
                        } else {
                            perUserCachedData = cacheItem.getCachedObject();
                        }
                    }
                }
            }

            ISocialSite site = (ISocialSite)ContentSiteConnection.createSocialSite(serverType, url, credential,
                                                                                    WebProxySettings.GetProxyData(url));
            // If the client wants to force the use of fresh server data, make sure that the 
            // cachedobject arguments are null.
            if (dontUseCache) {
                perUserCachedData = null;
                perServerCachedData = null;
            }
            // site.initialize returns a two-element array: slot 0 holds server data and slot 1
            // holds user data, matching the order of the arguments passed in.
            Object arrCacheData[] = (Object[]) site.initialize(new Object[] {perServerCachedData, perUserCachedData}, 
                                                _hostCache, _taskManager, getIntegerConfigProperty("defaultCacheDurationMinutes"), injectFault);
            synchronized (_perSNServerCache) {
                // Update the per-SNServer cache with the returned data
                if (arrCacheData[0] != null && _perSNServerCache.get(url) == null) {
                    _perSNServerCache.put(url, new SimpleCacheItem(c_ServerCacheDurationMin, arrCacheData[0]));
                }
            }

            synchronized (_perUserCache) {
                // Update the per-user cache with the returned data
                if (!JTextUtil.IsNullOrEmpty(userKey) && arrCacheData[1] != null && _perUserCache.get(userKey) == null) {
                    _perUserCache.put(userKey, new SimpleCacheItem(c_UserCacheDurationMin, arrCacheData[1]));
                }
            }

            return site;
        } catch( Exception e ) {
            // did we fail due to an unknown site?
            Throwable cause = e.getCause();
            // Connection failures are reported through the wrapped cause: an unknown host names
            // the site, and a socket error appends the URL. Any other failure is wrapped
            // unchanged.
            if( cause instanceof UnknownHostException ) {
                throw new TeamRepositoryException(Messages.SocialServiceBase_UnknownSiteUrl + ": " + cause.getMessage(), cause);
            }
            else if (cause instanceof SocketException) {
                throw new TeamRepositoryException(cause.getMessage() + ":\n\n" + url, cause);
            } else {
                throw new TeamRepositoryException(e);
            }
        }
    }

    protected SocialSiteCredential getSocialSiteCredential(IPredicate filterPredicate, boolean workingCopy, IAuditableHandle owner)
                        throws TeamRepositoryException
    {
        // query for any social site credential config item matching filterPredicate
        BaseSocialSiteCredentialQueryModel.SocialSiteCredentialQueryModel queryDescriptor = BaseSocialSiteCredentialQueryModel.SocialSiteCredentialQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryDescriptor);
        query.filter(filterPredicate);

        // execute query, only the first result is used
        IQueryService queryService = (IQueryService) this.getService(IQueryService.class);
        // Only one result is fetched, so if several credentials match, an arbitrary one is used.
        IItemQueryPage page = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 1);

        SocialSiteCredential snCred = null;
        
        // we have no existing credentials so create a new one if a working copy is wanted
        if( page.getResultSize() == 0 ) {
            if( workingCopy ) {
                snCred = (SocialSiteCredential) IItemType.IRegistry.INSTANCE.getItemType(
                    SocialPackage.eINSTANCE.getSocialSiteCredential().getName(), "com.ibm.team.social").createItem(); //$NON-NLS-1$
                snCred.setOwner(owner);
                String url = getStringConfigProperty("socialSiteUrl");
                if( url != null ) {
                    url = JTextUtil.normalizeUrl(url);
                    snCred.setUrl(url);
                }
                String serverType = getStringConfigProperty("socialServerType");
                if( serverType != null ) {
                    snCred.setServerType(serverType);
                }
            }
        } else {
            // we have existing credentials
            SocialSiteCredentialHandle handle = (SocialSiteCredentialHandle) page.getItemHandles().get(0);
            IRepositoryItemService itemService = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
            snCred =  (SocialSiteCredential)itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
            if( workingCopy ) {
                snCred = (SocialSiteCredential)snCred.getWorkingCopy();
            }
        }

        return snCred;
    }

    protected SocialSiteCredential getSocialSiteCredentialByContributor (IAuditableHandle owner, boolean workingCopy) throws TeamRepositoryException
    {        
        // query for any social site credential config item owned by contributor
        BaseSocialSiteCredentialQueryModel.SocialSiteCredentialQueryModel queryDescriptor = BaseSocialSiteCredentialQueryModel.SocialSiteCredentialQueryModel.ROOT;

        IPredicate filterPredicate = queryDescriptor.owner()._eq(owner);

        return getSocialSiteCredential(filterPredicate, workingCopy, owner);        
    }

    protected SocialSiteCredential getSocialSiteCredentialByLCUserId (String userId) throws TeamRepositoryException
    {
        // query for any social site credential config item with the given social network user id
        BaseSocialSiteCredentialQueryModel.SocialSiteCredentialQueryModel queryDescriptor = BaseSocialSiteCredentialQueryModel.SocialSiteCredentialQueryModel.ROOT;

        IPredicate filterPredicate = queryDescriptor.userId()._eq(userId);

        return getSocialSiteCredential(filterPredicate, false, null);        
    }

    protected LinkedCommunity getLinkedCommunity(IAuditableHandle owner, boolean workingCopy)
                                             throws TeamRepositoryException
    {
        // query for any linked community entry owned by the owner      
        BaseLinkedCommunityQueryModel.LinkedCommunityQueryModel queryDescriptor = BaseLinkedCommunityQueryModel.LinkedCommunityQueryModel.ROOT;

        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryDescriptor);
        IPredicate filterPredicate = queryDescriptor.owner()._eq(owner);
        query.filter(filterPredicate);

        // execute query, only the first result is used
        IQueryService queryService = (IQueryService) this.getService(IQueryService.class);
        IItemQueryPage page = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 1);

        LinkedCommunity row = null;
    
        // A new linked community is created unsaved with the public context; nothing is persisted
        // here.
        if( page.getResultSize() == 0 ) {
            if( workingCopy ) {
                row = (LinkedCommunity) IItemType.IRegistry.INSTANCE.getItemType(
                    SocialPackage.eINSTANCE.getLinkedCommunity().getName(), "com.ibm.team.social").createItem(); //$NON-NLS-1$
                row.setOwner(owner);
                row.setContextId(IContext.PUBLIC);
            }
        } else {
            // we have existing linked community entry
            LinkedCommunityHandle handle = (LinkedCommunityHandle) page.getItemHandles().get(0);
            IRepositoryItemService itemService = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
            row =  (LinkedCommunity)itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
            if( workingCopy ) {
                row = (LinkedCommunity)row.getWorkingCopy();
            }
        }

        return row;
    }

    public void asyncAddProjectMembersToCommunity(final IProcessAreaHandle hTeamOrproject, final IContributorHandle author) {
        // 1. A project area has ( one to many ) team areas
        // 2. A team has (one to many) contributors
        // 3. We want to add all project area members to a community
        // 4. Thus we queue up a job to run in background and call execute.

        final TeamServiceContext context = TeamServiceContext.duplicateContext();

        // Create a job to wait for and handle the request
        Job job = new Job("syncContributorsWithCommunity Job") { //$NON-NLS-1$
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    TeamServiceContext.setCurrent(context);
                    syncContributorsWithCommunity(hTeamOrproject, author);
                } catch (TeamRepositoryException e) {
                    // Failures are logged only at debug level and the job always reports OK, so
                    // callers never see a sync failure.
                    SocialLogger.instance().debug("syncContributorsWithCommunity failed", e); //$NON-NLS-1$
                }
                return Status.OK_STATUS;
            }
        };

        job.schedule();
    }
    

    protected void syncContributorsWithCommunity(IProcessAreaHandle hTeamOrproject, IContributorHandle author) throws TeamRepositoryException {
        SocialSiteCredential snCred = getSocialSiteCredentialByContributor(author, false);
        if( snCred == null ) {
            // we have no credentials associated with the author
            throw new TeamRepositoryException("NoCredsForAuthor" + author.getItemId().getUuidValue()); //$NON-NLS-1$
        }

        // get the project area and iterate the team areas

        IRepositoryItemService itemService = (IRepositoryItemService)this.getService(IRepositoryItemService.class);

        IProjectAreaHandle hProject = null;

        // Any handle that is not a team area handle is cast as a project area; other process area
        // kinds would fail here with a ClassCastException.
        if (hTeamOrproject  instanceof ITeamAreaHandle) {
            ITeamArea team = (ITeamArea)itemService.fetchItem(hTeamOrproject, IRepositoryItemService.COMPLETE);
            hProject = team.getProjectArea();
        }
        else {
            hProject = (IProjectAreaHandle) hTeamOrproject;
        }
        LinkedCommunity row = getLinkedCommunity(hProject, false);
        // Projects without a linked community entry, or without its entry URI, are skipped
        // silently.
        if (row == null || row.getEntryUri() == null)
            return;

        IProjectArea project = (IProjectArea)itemService.fetchItem(hProject, IRepositoryItemService.COMPLETE);
        // The set removes members who belong to several teams or to both a team and the project,
        // so each contributor is added once.
        Set<IContributorHandle> allMembers = new HashSet<IContributorHandle>(100);

        for (Object oTeamArea : project.getTeamAreas())
        {
            ITeamAreaHandle hTeamArea = (ITeamAreaHandle)oTeamArea;
            ITeamArea teamArea = (ITeamArea)itemService.fetchItem(hTeamArea, IRepositoryItemService.COMPLETE);
            IContributorHandle[] members = teamArea.getMembers();
            allMembers.addAll(Arrays.asList(members));
        }

        allMembers.addAll(Arrays.asList(project.getMembers()));

        // Add them to the linked community
        ISocialSite site = createSite(snCred);

        try {
            ICommunity community = (ICommunity)site.getListEntry(row.getEntryUri());
            // add each contributor..
            for( IContributorHandle member : allMembers) {
                    SocialSiteCredential cred = getSocialSiteCredentialByContributor(member, false);
                    // Is this user logged in to s.n? Anyway it should be OK to just call addMemberById.
                    // Contributors will be added to the community even if they are not logged in s.n.
                    // However, if the contributor is not existing user in s.n, then we will fail.
                    // So, just put a try and eat it.
                    try{
                        // Without a stored social user id, the member is added by the email
                        // address of the contributor; errors per member are caught below so one
                        // failure does not stop the rest.
                        if ((cred == null) || JTextUtil.IsNullOrEmpty(cred.getUserId())) {
                            // failed to get SocialSiteCredential which has user id. Let's try by email
                            IContributor contributor = (IContributor) itemService.fetchItem(member, IRepositoryItemService.COMPLETE);
                            SocialLogger.instance().debug("Before community.addMemberByEmail: jazz userid="+contributor.getUserId()+" contributor.getEmailAddress() : "+contributor.getEmailAddress()); //$NON-NLS-1$ //$NON-NLS-2$
                            community.addMemberByEmail(contributor.getEmailAddress());       
                        }
                        else  {
                            if (SocialLogger.instance().isDebugEnabled()) {
                                IContributor contributor = (IContributor) itemService.fetchItem(member, IRepositoryItemService.COMPLETE);
                                SocialLogger.instance().debug("Before community.addMemberById: jazz userid="+contributor.getUserId()+" s.n user id : "+ cred.getUserId() + " s.n user name : " + cred.getUsername()); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                            community.addMemberById(cred.getUserId());
                        }
                    } catch (Exception ex) {
                        // Suppress all the case when we can not add somone as a community member.
                        // Just log, and continue.
                        SocialLogger.instance().info("Failed to add a contributor as an social network community member.\nPossible reasons: 1) Already added to community\n2)Logged in user doesn't have premissions in L.C to add a member " + member.getItemId().toString(), ex); //$NON-NLS-1$
                    }
            }
        } catch (Exception ex) {
            // snCred may be null if the author has no credentials; in that case the method
            // has already thrown above, so this handler is reached only with a non-null value.
            SocialLogger.instance().info("Failed to fetch community with s.n user: " + snCred.getUsername() //$NON-NLS-1$ 
                                               + " user id: " + snCred.getUserId() + " server url: " + snCred.getUrl(), ex); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    protected void fillCompleteUserInfo(ISocialRestService.ParmsGetCredential params) throws TeamRepositoryException {
        // we have to have sufficient information to identify the user
        // if we have a userId use that, else we use the contributor uuid or the contributor user id

        if( JTextUtil.IsNullOrEmpty(params.userId) && JTextUtil.IsNullOrEmpty(params.email)) {
            // we have no userId or email, so look up the contributor
            IAuditableHandle handle = null;
            // The user id lookup is used only when no UUID is given; otherwise,
            // params.contributorUuid must parse as a UUID.
            if (JTextUtil.IsNullOrEmpty(params.contributorUuid) && !JTextUtil.IsNullOrEmpty(params.contributorUserId)){
                IContributorService contribService = (IContributorService)getService(IContributorService.class);
                handle = contribService.fetchContributorByUserId(params.contributorUserId);
            }
            else {
                handle = (IAuditableHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(params.contributorUuid), null);
            }
            // Passing true means a missing credential comes back as a new unsaved item, so cred is
            // non-null here and an empty user id leads to the email path.
            SocialSiteCredential cred = getSocialSiteCredentialByContributor(handle, true);
            if (cred != null) {
                if (JTextUtil.IsNullOrEmpty(cred.getUserId())) {
                    IRepositoryItemService itemService = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
                    IContributor contributor = (IContributor) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
                    String emailAddress = contributor.getEmailAddress();
                    if (JTextUtil.IsNullOrEmpty(emailAddress)) {
                        // A contributor without an email address cannot be identified, so the
                        // lookup fails with an empty message.
                        throw new TeamRepositoryException(""); //$NON-NLS-1$
                    }
                    params.email = emailAddress;
                }
                else {
                    params.userId = cred.getUserId();
                    params.contributorUuid = cred.getOwner().getItemId().getUuidValue();
                }
            }
        } else if (!JTextUtil.IsNullOrEmpty(params.userId)) {
            // if we have a userId, then we can also get our contributor xid
            SocialSiteCredential cred = getSocialSiteCredentialByLCUserId(params.userId);
            if (cred != null) {
                params.contributorUuid = cred.getOwner().getItemId().getUuidValue();
                // Get userId
                IRepositoryItemService itemService = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
                IContributor contributor;
                contributor = (IContributor)itemService.fetchItem(cred.getOwner(), IRepositoryItemService.COMPLETE);
                params.contributorUserId = contributor.getUserId();                    
            }
        }
    }
}
