package com.ibm.team.enterprise.promotion.service;

import com.ibm.team.build.common.model.IBuildConfigurationElement;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildDefinitionInstance;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.common.model.IConfigurationProperty;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.query.BaseBuildMapQueryModel;
import com.ibm.team.enterprise.internal.promotion.common.PromotionParameters;
import com.ibm.team.enterprise.promotion.common.IPromotableResource;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.build.ComponentListPropertyParser;
import com.ibm.team.enterprise.promotion.common.build.IComponentListProperty;
import com.ibm.team.enterprise.promotion.common.build.PromotionBuildPropertyFactory;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfoUtil;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.util.ThreadHelper;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PromotionService extends AbstractService 
   implements IPromotionService
{
    
    /**
     * the logger
     */
    public static Log logger = LogFactory.getLog(PromotionService.class);
    
    private Map<String, Thread> finalizeBMThreadMap;
    private Map<String, Throwable> finalizeBMErrorMap;
    private Map<String, String> finalizeBMResultMap;
    // guards the finalize build map thread, error and result maps
    private final Object finalizeBMLock = new Object();

    /**
     * {@inheritDoc}
     */
    public String finalizeTargetBuildMaps4(final String promotionInfoXML, final IBuildResultHandle promotionBuildResult) throws TeamRepositoryException {
        final String methodName = "finalizeTargetBuildMaps4";
        start(methodName);
        
        // create maps
        if (finalizeBMThreadMap == null) {
            finalizeBMThreadMap = new HashMap<String, Thread>();
        }
        if (finalizeBMErrorMap == null) {
            finalizeBMErrorMap = new HashMap<String, Throwable>();
        }
        if (finalizeBMResultMap == null) {
            finalizeBMResultMap = new HashMap<String, String>();
        }
        
        // create a unique request id
        IContributorHandle contributorHandle = getAuthenticatedContributor();
        final String userId = getContributorId(contributorHandle);
        // The request id is the user id followed by the current time in milliseconds, for example
        // "jdoe" and 1234 give "jdoe1234". Two calls by the same user in the same millisecond get
        // the same id, and the later thread replaces the earlier one in the map.
        final String requestId = new StringBuilder().append(userId).append(System.currentTimeMillis()).toString();
        debug("User ID: " + userId);
        debug("request ID: " + requestId);

        // Duplicate our Context so that it can be applied on the target thread.
        // Remove any reference to the HttpServletRequest stored in the ServiceContext.
        final TeamServiceContext tc = TeamServiceContext.duplicateContext();
        // The worker thread can outlive the HTTP call that started it, so the copied context keeps
        // no reference to that request.
        tc.setHttpServletRequest(null);

        Thread thread = ThreadHelper.createThread(new Runnable() {
            @Override
            public void run() {
                // The worker runs under the caller's duplicated context. The thread's previous
                // context is saved so the finally block can restore it.
                TeamServiceContext savedContext = TeamServiceContext.setCurrent(tc);
                String result = null;
                try {
                    result = doFinalizeTargetBuildMaps(promotionInfoXML, promotionBuildResult);
                    
                    // add result
                    synchronized (finalizeBMLock) {
                        finalizeBMResultMap.put(requestId, result);
                    }
                } catch (Throwable t) {
                    synchronized (finalizeBMLock) {
                        // remove result as this status is an error
                        finalizeBMErrorMap.put(requestId, t);
                        // After a failure the id holds only an error, so the status call throws
                        // instead of returning a partial result.
                        finalizeBMResultMap.remove(requestId);
                    }
                    error("An error occurred during finalize target build maps (3)", t);
                } finally {
                    TeamServiceContext.setCurrent(savedContext);
                }
            }
        }, "Finalize Build Maps", (IBaseServerDescriptionService)getService(IBaseServerDescriptionService.class));

        // add thread to thread manager and remove any previous error
        synchronized (finalizeBMLock) {
            // The thread is registered before it starts, so a status call made right after this
            // method returns already sees it as in progress. Clearing the error and result drops
            // stale entries left under a reused id.
            finalizeBMThreadMap.put(requestId, thread);
            finalizeBMErrorMap.remove(requestId);
            finalizeBMResultMap.remove(requestId);
        }
        
        // This method returns at once with the id. Callers poll getFinalizeBuildMapStatus for the
        // outcome.
        thread.start();
        
        finish(methodName);
        return requestId;
    }

    /**
     * {@inheritDoc}
     */
    public String getFinalizeBuildMapStatus(final String requestId, final boolean isSuppressBuildMapLinks) throws TeamRepositoryException {
        final String methodName = "getFinalizeBuildMapStatus";
        start(methodName);
        debug("Get status for request '" + requestId + "' with suppress build map links = " + isSuppressBuildMapLinks);
        
        boolean inProgress = false;
        Throwable error = null;
        Thread finalizeBMThread = null;
        String result = null;
        
        synchronized (finalizeBMLock) {
            finalizeBMThread = finalizeBMThreadMap.get(requestId);
            // An unknown id has no thread, so it counts as not in progress. It then falls through
            // to "done" with a null result.
            inProgress = (finalizeBMThread != null) && finalizeBMThread.isAlive();
            error = finalizeBMErrorMap.get(requestId);
            result = finalizeBMResultMap.get(requestId);
        }
        
        // check for error
        if (error != null) {
            // The error is checked before progress. Entries are not removed on this path, so every
            // later call for the same id throws again.
            throw new TeamRepositoryException(error);
        }
        
        // check if job done already
        if (inProgress) {
            finish(methodName + " - Still in progress...");
            // Null means "still running". Callers must tell this apart from a finished request.
            return null;
        }
        
        // remove finalizing job map entry and return result
        synchronized (finalizeBMLock) {
            // All entries for the id are dropped once it is reported done. A second status call
            // for the same id returns null.
            finalizeBMThreadMap.remove(requestId);
            finalizeBMErrorMap.remove(requestId);
            finalizeBMResultMap.remove(requestId);
        }
        finish(methodName + " - DONE");
        if (isSuppressBuildMapLinks) {
            // With links suppressed, an empty string, not null, is returned, so a finished request
            // is still distinguishable from one in progress.
            return ""; //$NON-NLS-1$
        } else {
            return result;
        }
    }
    
    /**
     * @param contributorHandle
     *          the contributor handle
     * @return
     *          the contributor ID
     * @throws TeamRepositoryException
     */
    protected String getContributorId(IContributorHandle contributorHandle) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IContributor contributor = (IContributor)itemService.fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
        return contributor.getUserId();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String simulateComponentPromotion(IBuildRequest promotionBuildRequest, PromotionInfo.PromotionBuildType promotionBuildType) throws TeamRepositoryException {
        // our promotion info class to hold all the info that gets passed around
        PromotionInfo promotionInfo;
        
        // Get build definition properties for the promotion build
        IBuildDefinitionInstance promotionBuildDefinitionInstance = promotionBuildRequest.getBuildDefinitionInstance();
        String promotionConfigurationId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", promotionBuildDefinitionInstance);
        IBuildConfigurationElement promotionConfigurationElement = promotionBuildDefinitionInstance.getConfigurationElement(promotionConfigurationId);
        
        // Source Build Definition
        String sourceBuildDefinitionUuid = 
            promotionConfigurationElement.getConfigurationProperty("team.enterprise.promotion.sourceDefinition").getValue();
        // The property value must be a valid UUID string, or UUID.valueOf fails. The handle is
        // created with no state, so only its item id is meaningful.
        IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(sourceBuildDefinitionUuid), null);
    
        // Target Build Definition
        String targetBuildDefinitionUuid = 
            promotionConfigurationElement.getConfigurationProperty("team.enterprise.promotion.targetDefinition").getValue();
        IBuildDefinitionHandle targetBuildDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(targetBuildDefinitionUuid), null);
        
        // Promoting Component List
        IComponent[] promotingComponents = getPromotingComponents(promotionBuildDefinitionInstance, promotionConfigurationElement);
        if (logger.isDebugEnabled()) {
            logger.debug("Number of promoting components: " + promotingComponents.length);
        }
    
        // Resolve promotable resources map and target build maps. The promotableResources is the Map that will
        // be populated with PromotableResource objects and the targetBuildMaps is the new List to contain all the new
        // BuildMap slugs that will be linked by the target build result.
        Map<String, IPromotableResource> promotableResources = new HashMap<String, IPromotableResource>();
        List<PromotionInfo.BuildMapEntry> targetBuildMaps = new ArrayList<PromotionInfo.BuildMapEntry>();
        
        // The build maps are looked up by the source build definition and each promoting
        // component.
        List<IBuildMapHandle> promotingBuildMaps = getPromotingBuildMaps(promotingComponents, sourceBuildDefinitionHandle);
        
        // copy maps.
        PromotionParameters params = copyBuildMaps(promotionBuildRequest.getBuildDefinitionProperties(),
                                                   sourceBuildDefinitionHandle, targetBuildDefinitionHandle,
                                                   promotingBuildMaps, promotableResources,
                                                   targetBuildMaps);
        
        promotionInfo = new PromotionInfo(promotableResources, null, promotionBuildType, PromotionInfo.PromotionType.component);
        // The source directory comes from the source build result properties, while the target
        // directory comes from the target build definition properties.
        promotionInfo.setSourceHFSDir((String) params.getSourceBuildResultProperties().get("team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
        promotionInfo.setTargetHFSDir((String) params.getTargetBuildDefinitionProperties().get("team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
        promotionInfo.setFinalBuildMaps(targetBuildMaps);
        
        // resolve version IDs
        resolveVersionIDs(promotionInfo);
        
        // convert to XML
        try {
            return PromotionInfoUtil.getXmlString(promotionInfo);
        } catch (Exception e) {
            // Any failure while writing the XML is rethrown as a TeamRepositoryException.
            throw new TeamRepositoryException(e);
        }
    }
    
    /**
     * @param promotionBuildDefinitionInstance
     *            Build definition of promotion build
     * @param promotionConfigurationElement
     *            Build configuration element of promotion build
     * @return Array of promotion components
     * @throws TeamRepositoryException
     */
    private IComponent[] getPromotingComponents(
            IBuildDefinitionInstance promotionBuildDefinitionInstance,
            IBuildConfigurationElement promotionConfigurationElement) throws TeamRepositoryException {
        String componentUuidValues;
        
        IBuildProperty componentListBuildProperty = promotionBuildDefinitionInstance.getProperty("team.enterprise.promotion.componentList");
        // A component list set on the build request takes precedence over the one stored in the
        // configuration element.
        if (componentListBuildProperty == null) {
            // runtime component list build property not found so get config element component list
            IConfigurationProperty componentListProp = 
                promotionConfigurationElement.getConfigurationProperty("team.enterprise.promotion.componentList");
            componentUuidValues = componentListProp.getValue();
        } else {
            componentUuidValues = componentListBuildProperty.getValue();
        }
        
        // add handles
        List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>();
        // Each decoded entry must carry a valid component UUID string.
        List<IComponentListProperty> propertyList = ComponentListPropertyParser.getInstance().decodeString(componentUuidValues);
        for (IComponentListProperty componentListProperty : propertyList) {
            String uuid = componentListProperty.getComponentUUID();
            componentHandles.add((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null));
        }
        
        // convert all to components
        IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IItem[] items = Utils.getItemsFromRepository(repositoryItemService, componentHandles.toArray(new IComponentHandle[componentHandles.size()]), IRepositoryItemService.COMPLETE);
        IComponent[] components = new IComponent[items.length];
        // The fetched items are copied into a typed IComponent array for the callers.
        System.arraycopy(items, 0, components, 0, items.length);
        
        // return list
        return components;
    }
    
    /**
     * @param promotingComponents
     *          the promoting components
     * @param sourceBuildDefinitionHandle
     *          the source build definition handle
     * @return
     *          the list of build map handles
     * @throws TeamRepositoryException
     *          if the query fails
     */
    private List<IBuildMapHandle> getPromotingBuildMaps(IComponent[] promotingComponents, IBuildDefinitionHandle sourceBuildDefinitionHandle) throws TeamRepositoryException {
        final String methodName = "getPromotingBuildMapSlugs";
        start(methodName);
        List<IBuildMapHandle> promotingBuildMaps = new ArrayList<IBuildMapHandle>();
        try {
            for (IComponent promotingComponent : promotingComponents) {
                logger.debug("Get promoting buildmap handles for component: " + promotingComponent.getName());
                // The count is reset for every component, so the log line reports per-component
                // numbers despite its wording.
                int totalSlugs = 0;
                
                // query BuildMapService
                IQueryService queryService = (IQueryService) getService(IQueryService.class);
                // The argument order must match the order in which the query created its UUID
                // arguments: build definition first, then component. Pages are fetched 512 handles
                // at a time.
                IItemQueryPage results = queryService.queryItems(
                        getPromotingBuildMapsQuery(),
                        new Object[] { 
                                sourceBuildDefinitionHandle.getItemId(), 
                                promotingComponent.getItemId() }, 512);
                
                // cycle through results
                while (true) {
                    Iterable<?> handles = results.getItemHandles();
                    for (Object handle : handles) {
                        // Only build map handles are kept. Any other handle types in a page are
                        // skipped.
                        if (handle instanceof IBuildMapHandle) {
                            promotingBuildMaps.add((IBuildMapHandle)handle);
                        }
                    }
                    
                    if (results.hasNext()) {
                        // Paging continues until no further page exists, so every match across all
                        // pages is collected.
                        results = (IItemQueryPage)queryService.fetchPage(results.getToken(), results.getNextStartPosition(), 512);
                    } else {
                        break;
                    }
                }
                // The size is read from the last page object once paging has finished.
                totalSlugs += results.getResultSize();
                logger.debug("Retrieve " + totalSlugs + " promoting buildmap slugs so far.");
            }

        } catch (Exception e) {
            logger.error("An exception occurred while " + methodName, e);
            // Any failure, including an unexpected runtime exception, is logged and rethrown as a
            // TeamRepositoryException.
            throw new TeamRepositoryException(e);
        }
        
        finish(methodName);
        return promotingBuildMaps;
    }

    // cache query
    static IItemQuery promotingBuildMapsQuery = null;
    /**
     * @return IItemQuery the item query
     */
    private IItemQuery getPromotingBuildMapsQuery(){
        // The query is static and built once, then shared by every caller. Only its UUID arguments
        // differ from call to call.
        if (promotingBuildMapsQuery == null) {
            BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
            // The query matches build maps that are neither temporary nor archived and that belong
            // to the given build definition and component.
            query.filter(
                model.temporary()._isFalse()
                    ._and(model.archived()._isFalse())
                        ._and(model.buildDefinition().itemId()
                                ._eq(query.newUUIDArg())
                    ._and(model.self().component().itemId()
                            ._eq(query.newUUIDArg()))));
            promotingBuildMapsQuery = query;
        }
        return promotingBuildMapsQuery;
    }
    
    /**
     * @param buildRequestProperties
     *          the target build request properties map
     * @param sourceBuildDefinitionHandle
     *          the source build definition
     * @param targetBuildDefinitionHandle
     *          the target build definition
     * @param sourceBuildMaps
     *          the list of source build maps
     * @param promotableResources
     *          the promotable resources map
     * @param targetBuildMaps
     *          the new target build maps entries list
     * @return
     *          the promotion parameters
     * @throws TeamRepositoryException
     */
    private PromotionParameters copyBuildMaps(Map buildRequestProperties,
            IBuildDefinitionHandle sourceBuildDefinitionHandle, IBuildDefinitionHandle targetBuildDefinitionHandle,
            List<IBuildMapHandle> sourceBuildMaps, Map<String, IPromotableResource> promotableResources,
            List<PromotionInfo.BuildMapEntry> targetBuildMaps) throws TeamRepositoryException {
    
        PromotionParameters params = null;
        try {
            // Get promotion parameters
            params = createPromotionParameters(sourceBuildDefinitionHandle, targetBuildDefinitionHandle, buildRequestProperties);
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    
        // Get the buildmap service
        IBuildMapService buildMapService = (IBuildMapService)this.getService(IBuildMapService.class);
        
        // A single thread is used unless the property below parses to a value greater than 1.
        int numThreads = 1; // default single thread
        
        // see if the simulation threads property is specified.
        Object numThreadsProp = buildRequestProperties.get("team.enterprise.promotion.simulationThreads");
        // Only String values are parsed. A missing value, a non-String value or an unparseable
        // value leaves one thread. Zero or negative numbers also take the single-threaded path.
        if (numThreadsProp instanceof String) {
            try {
                numThreads = Integer.parseInt((String)numThreadsProp);
            } catch (NumberFormatException nfe) {
                logger.debug("Property team.enterprise.promotion.simulationThreads" +
                             " value \"" + numThreadsProp + 
                             "\" cannot be parsed to an integer. Multithreading will not be enabled.");
            }
        }
        
        String targetBuildDefinitionUuid = targetBuildDefinitionHandle.getItemId().getUuidValue();
        // Copy the buildmaps for each promotable build map slug
    
        int count = 0;                           // the number of buildmaps copied
        
        if (numThreads > 1) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using " + numThreads + " threads to copy buildmaps");
            }
            
            // Integer division. For example, 10 maps over 3 threads gives 3 per thread. If there
            // are fewer maps than threads, this is 0 and the last thread takes every map.
            final int mapsPerThread = sourceBuildMaps.size() / numThreads;
            final int[] totalCount = new int[1];                          // hack: use final int[] so we can 
                                                                        // update from within Runnable
            final TeamRepositoryException[] caughtEx = new TeamRepositoryException[1];
            final PromotionParameters promotionParams = params;
    
            // create thread pool. Executor constructor doesn't throw any exceptions, 
            // so no need to check for them here
            ExecutorService executor = Executors.newFixedThreadPool(numThreads);
            
            for (int i=0; i<numThreads; i++) {
                final int threadNumber = i;
                
                int listStart = mapsPerThread * i;
                int listEnd   = listStart + mapsPerThread;
                
                // make sure the last thread copies any "spillover" (i.e. if 
                // numThreads doesn't divide evenly into the number of 
                // sourceBuildMaps) by having the last thread go to the end
                // of the sourceBuildMaps list
                if ((i == numThreads-1) && (listEnd < sourceBuildMaps.size())) {
                    // Continuing the example, the last thread covers indexes 6 to 10, so it copies
                    // 4 maps instead of 3.
                    listEnd = sourceBuildMaps.size();
                }
                
                // Duplicate our Context so that it can be applied on the target thread.
                // Remove any reference to the HttpServletRequest stored in the ServiceContext.
                final TeamServiceContext tc = TeamServiceContext.duplicateContext();
                // Each task gets its own duplicated context with no servlet request attached.
                tc.setHttpServletRequest(null);
                
                // Sublist of slugs for this thread
                final List<IBuildMapHandle> slugsForThisThread = sourceBuildMaps.subList(listStart, listEnd);
                
                // Queue up a Runnable
                executor.execute(new Runnable()
                {
                    @Override
                    public void run() {
                    TeamServiceContext previousContext = TeamServiceContext.setCurrent(tc);
                    try {
                        int count = 0;
                        for (IBuildMapHandle sourceBuildMap : slugsForThisThread) {
                            
                            // To avoid concurrent processing of the buildMapEntries list,
                            // if an exception is thrown by another thread then exit.
                            if (caughtEx[0] != null) {
                                logger.debug("Thread " + threadNumber +
                                    " is exiting early due to another thread throwing an exception");
                                return;
                            }
                            
                            count++;
                    
                            // Every task passes the same promotableResources map and
                            // targetBuildMaps list.
                            copyBuildMap(sourceBuildMap, targetBuildDefinitionUuid, promotionParams, promotableResources, 
                                targetBuildMaps, buildMapService);
                    
                            if (logger.isDebugEnabled() && (count % 100 == 0)) {
                                logger.debug("Thread " + threadNumber + 
                                    " copied " + count + " buildmaps so far.");
                            }
                        }
                        
                        // The array itself serves as the lock, so concurrent tasks add to the
                        // total one at a time.
                        synchronized (totalCount) {
                            // total up total count (synchronized since all
                            // threads will be updating)
                            totalCount[0] += count;
                        }
                    }
                    catch (TeamRepositoryException e) {
                        // Only a TeamRepositoryException is recorded. If several tasks fail, one
                        // of their exceptions remains to be rethrown.
                        caughtEx[0] = e;
                    } finally {
                        // reset our context
                        TeamServiceContext.setCurrent(previousContext);
                    }
                }});
            }
            
            // shut down the executor and wait until all threads complete
            try {
                executor.shutdown();
                // The timeout is effectively unbounded, so this waits for every task to finish. An
                // interrupt is rethrown as a TeamRepositoryException.
                executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                throw new TeamRepositoryException(ie);
            }
            
            // after threads complete, check whether any errors were thrown
            // and throw if necessary
            if (caughtEx[0] != null) {
                // The exception is rethrown only after all tasks have stopped, so no copy is still
                // running when the caller sees it.
                throw caughtEx[0];
            }
            
            // Tasks that left early or failed added nothing to the total, so this counts only maps
            // copied by tasks that completed.
            count = totalCount[0];
        } else {
            // single-threaded copy
            for (IBuildMapHandle sourceBuildMap : sourceBuildMaps) {
                count++;
                
                copyBuildMap(sourceBuildMap, targetBuildDefinitionUuid, params, promotableResources, 
                    targetBuildMaps, buildMapService);
        
                if (logger.isDebugEnabled() && (count % 100 == 0)) {
                    logger.debug("Copied " + count + " buildmaps so far.");
                }
            }
        }
            
        if (logger.isDebugEnabled()) {
            logger.debug("Copied " + count + " buildmaps total.");
        }
        // The parameters are returned so the caller can read the source and target properties from
        // them.
        return params;
    }
    
}
