/*
 * Manages deliver and compare sessions between configurations: a session holds a source (stream,
 * baseline or change set), a target stream or baseline, a title, a state and the selected change
 * sets. Deliver sessions are repository items that move from INITIALIZED through SCOPED and
 * RESOLVING to DELIVERED as callers select change sets, read computed deltas, choose a version per
 * concept and commit. Compare sessions are never saved; they live in an in-memory map keyed by
 * their generated id. Committing writes the chosen versions into the target, or back into a source
 * change set, and for stream sources queues a task that later calls updateDeliveredChanges to
 * record DeliveredChange items and delete the session. Version comparisons throughout treat a
 * missing version, a null version and the deleted marker as the same thing, and the service
 * methods record their elapsed time in range counters created at activation.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.RepositoryItemService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverOperationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliverSessionQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliverSessionVersionInfoQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliveredChangeQueryModel;
import com.ibm.team.repository.service.vvc.ChangeSetInfo;
import com.ibm.team.repository.service.vvc.Delta;
import com.ibm.team.repository.service.vvc.IDeliveryService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.LocalConfigurationManagementParticipant;
import com.ibm.team.repository.service.vvc.SelectedVersionInfo;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EObject;

/**
 * Stateless apart from the counter map and the compare-session map; all repository state is
 * reached through services looked up on each call.
 */
public class DeliveryService extends AbstractService implements IDeliveryService, IInternalDeliveryService
{
    /**
     * Counter keys are a prefix plus a method name, for example the external prefix plus
     * "createSession"; public interface methods use this prefix so their keys match those built
     * from the interface's declared methods.
     */
    private static final String EXTERNAL_INTERFACE_NAME = IDeliveryService.class.getName() + ".";
    
    /**
     * Prefix for the keys of methods declared on the internal interface, such as the public
     * updateDeliveredChanges and getInternalSession.
     */
    private static final String INTERNAL_INTERFACE_NAME = IInternalDeliveryService.class.getName() + ".";
    
    /**
     * Prefix for the keys of private methods marked with the Counter annotation; createCounters
     * builds these keys from the class's own declared methods.
     */
    private static final String INTERNAL_CLASS_NAME = DeliveryService.class.getName() + ".";
    
    /**
     * Group and facet names passed unchanged to createRangeCounter for every counter this service
     * creates.
     */
    private static final String DELIVERY_SERVICE_GROUP = "Delivery Service";
    private static final String DELIVERY_SERVICE_FACET_TIME = "Elapsed time (in ms)";
    
    /**
     * Shared with the cache manager and compared with equals, so a version info read from the
     * configuration service is recognised as a deletion when it is this object.
     */
    private static final IVersionInfo DELETED_MARKER = LocalConfigMgmtCacheManager.DELETED_MARKER;
    /**
     * Version info with null fields; getSessionDeltas puts it in place of a null or deleted
     * version, so a Delta never holds null and its getVersion returns null for a deletion.
     */
    private static final IVersionInfo NULL_MARKER = new VersionInfoInternal(null, null);
    
    /**
     * Both item types are resolved once from the model's class names; they are used to create new
     * sessions and version infos and to build session handles from id strings.
     */
    private static final IItemType DELIVER_SESSION_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getDeliverSession().getName(), "com.ibm.team.vvc"); //$NON-NLS-1$
    private static final IItemType DELIVER_SESSION_VERSION_INFO_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getDeliverSessionVersionInfo().getName(), "com.ibm.team.vvc"); //$NON-NLS-1$
    
    /**
     * Marks a private method that gets its own counter in createCounters; runtime retention is
     * required because the marking is read by reflection, and a timed method without it only
     * produces a "no counter" warning when it finishes.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    private @interface Counter { }
    
    private static final Logger logger = Logger.getLogger(DeliveryService.class);
    
    /**
     * String.format runs only when debug is enabled, so disabled logging costs no formatting; the
     * arguments are still evaluated by the caller.
     */
    private static final void debug(String format, Object... args)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(String.format(format, args));
        }
    }
    
    /**
     * Same pattern as debug, for warnings.
     */
    private static final void warn(String format, Object... args)
    {
        if (logger.isEnabledFor(Level.WARN))
        {
            logger.warn(String.format(format, args));
        }
    }
    
    /**
     * Written only during activation and read afterwards by updateCounter; a key holds one counter
     * even when several overloads share a method name.
     */
    private final Map<String, IRangeCounter> counters = new HashMap<String, IRangeCounter>();
    
    /**
     * Compare sessions exist only here, keyed by the UUID string returned from createSession;
     * entries are removed only by the public deleteSession, and a concurrent map lets request
     * threads read and change it at the same time.
     */
    private final Map<String, DeliverSession> compareSessions = new ConcurrentHashMap<String, DeliverSession>();
    
    @Override
    protected void activate()
    {
        createCounters();
    }
    
    @Override
    public Collection<String> getAllConfigurations() throws TeamRepositoryException
    {
        // The start time is taken before the try so the finally block records the elapsed time
        // even when the call throws; the same pattern appears in every timed method below.
        long startTime = System.currentTimeMillis();
        try
        {
            return getLocalConfigurationManagementService().getAllConfigurations();
        }
        finally
        {
            updateCounter(EXTERNAL_INTERFACE_NAME + "getAllConfigurations", startTime);
        }
    }
    
    @Override
    public String createSession(com.ibm.team.repository.service.vvc.DeliverSession.Type type,
            String sourceId, String targetId, String title) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            // check arguments
            if (type == null)
            {
                throw new TeamRepositoryException("type is null");
            }
            if (type != com.ibm.team.repository.service.vvc.DeliverSession.Type.deliver &&
                type != com.ibm.team.repository.service.vvc.DeliverSession.Type.compare)
            {
                throw new TeamRepositoryException("unsupported type: " + type);
            }
            if (title == null)
            {
                throw new TeamRepositoryException("title is null");
            }
            if (sourceId == null)
            {
                throw new TeamRepositoryException("sourceId is null");
            }
            if (targetId == null)
            {
                throw new TeamRepositoryException("targetId is null");
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("Creating delivery session of type: " + type +
                    " with sourceId: " + sourceId +
                    " targetId: " + targetId +
                    " title: " + title);
            }
            // Only the id strings are compared here; setSessionSource and setSessionTarget later
            // compare item ids instead.
            if (sourceId.equals(targetId))
            {
                throw new TeamRepositoryException("sourceId and targetId are the same");
            }
            
            // retrieve source and target configurations
            Configuration source = getValidSourceConfiguration(sourceId);
            Configuration target = getValidTargetConfiguration(targetId, type);

            // for change sets, ensure that the change set's parent matches the target stream
            if ( isChangeSet(source) )
            {
                if (!source.getParent().getItemId().equals(target.getItemId()))
                {
                    throw new TeamRepositoryException("target stream is not source change set's parent");
                }
            }
            
            // we may have default values for the initial session state and the initial selected change sets
            DeliverSessionState tempInitialState = DeliverSessionState.INITIALIZED_LITERAL;
            // A deliver session from a stream or baseline keeps these defaults: INITIALIZED and no
            // selection until setSessionSelectedChangeSets is called.
            Collection<ChangeSet> tempInitialSelectedChangeSets = Collections.emptyList();
            
            // for a change set source, the change set itself is the initial selected set; for a compare
            // session, the deliverable change sets between the source and target streams are used
            
            if ( isChangeSet(source) )
            {
                // A change-set source skips selection: the session starts SCOPED with the source
                // change set as its only selected change set.
                tempInitialState = DeliverSessionState.SCOPED_LITERAL;
                tempInitialSelectedChangeSets = Collections.singletonList(getExistingInternalChangeSet(sourceId));
            }
            else if ( type == com.ibm.team.repository.service.vvc.DeliverSession.Type.compare )
            {
                // A compare session is also scoped at once, with the effective delta change sets
                // from source to target as its selection; getDeliverableChangeSets later returns
                // exactly this list.
                tempInitialState = DeliverSessionState.SCOPED_LITERAL;
                tempInitialSelectedChangeSets = calculateEffectiveDeltaChangeSetsBetweenStreams(source.getId(), target.getId());
            }
            
            // all done with calculating the session initialization; save these as final objects
            final DeliverSessionState initialState = tempInitialState;
            final Collection<ChangeSet> initialSelectedChangeSets = tempInitialSelectedChangeSets;
            
            // now we can create the final object
            final DeliverSession session = (DeliverSession) DELIVER_SESSION_ITEM_TYPE.createItem();
            // The timestamp comes from the configuration service, so it orders consistently with
            // configuration creation times; updateDeliveredChanges compares a session's creation
            // time with its target's.
            session.setCreationTime(getNextTimestamp());
            session.setContextId(IContext.PUBLIC);
            // A compare session is marked only by leaving the type unset; isCompareSession tests
            // isSetType, so setting a type here would turn it into a deliver session everywhere
            // else.
            switch (type)
            {
                case deliver:
                    session.setType(DeliverOperationType.DELIVER_LITERAL);
                    break;
                case compare:
                    session.unsetType();
                    break;
                default:
                    throw new TeamRepositoryException("unsupported type: " + type);
            }
            session.setSource(source);
            session.setTarget(target);
            session.setTitle(title);
            
            session.setState(initialState);
            session.getSelectedChangeSets().addAll(initialSelectedChangeSets);
            
            if ( type == com.ibm.team.repository.service.vvc.DeliverSession.Type.deliver )
            {
                // Only deliver sessions are saved; the save assigns the item id read back below.
                getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>()
                {
                    @Override
                    public Void run() throws TeamRepositoryException
                    {
                        getRepositoryItemService().saveItem(session);
                        return null;
                    }
                });
            }
            else
            {
                assert type == com.ibm.team.repository.service.vvc.DeliverSession.Type.compare;
                // A compare session is never saved, so its id and modification time are assigned
                // here and the object itself becomes the map value.
                UUID sessionUuid = UUID.generate();
                session.setItemId(sessionUuid);
                session.setModified(getNextTimestamp());
                compareSessions.put(sessionUuid.getUuidValue(), session);
            }
            
            return session.getItemId().getUuidValue();
        }
        finally
        {
            updateCounter(EXTERNAL_INTERFACE_NAME + "createSession", startTime);
        }
    }
    
    @Override
    public void deleteSession(String sessionId) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (sessionId == null)
            {
                throw new TeamRepositoryException("sessionId is null");
            }
            if (compareSessions.remove(sessionId) != null)
            {
                return;
            }
            final DeliverSession session = getExistingPersistedSession(sessionId);
            deleteSession(session);
        }
        finally
        {
            updateCounter(EXTERNAL_INTERFACE_NAME + "deleteSession", startTime);
        }
    }
    
    @Counter
    private void deleteSession(final DeliverSession session) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>()
            {
                @Override
                public Void run() throws TeamRepositoryException
                {
                    IRepositoryItemService repositoryService = getRepositoryItemService();
                    
                    BaseDeliverSessionVersionInfoQueryModel.DeliverSessionVersionInfoQueryModel model = BaseDeliverSessionVersionInfoQueryModel.DeliverSessionVersionInfoQueryModel.ROOT;
                    IItemQuery query = IItemQuery.FACTORY.newInstance(model);
                    // The query's single handle argument is bound to the session below, selecting
                    // only version infos that belong to it.
                    query.filter( model.deliverSession()._eq(query.newItemHandleArg()) );
                
                    IItemQueryResult queryResult = getServerQueryService().queryItems(query, new Object[] { session });
                    try
                    {
                        while (queryResult.hasNext())
                        {
                            // Handles are read and deleted in batches of up to 2048, so a session
                            // with many version infos never loads all handles at once.
                            IItemHandle[] handles = queryResult.nextHandles(2048);
                            for (IItemHandle handle : handles)
                            {
                                repositoryService.deleteItem(handle);
                            }
                        }
                    }
                    finally
                    {
                        // The result is closed in finally so an error while deleting still
                        // releases it.
                        queryResult.close();
                    }
                    
                    // first clear the change sets collection, then delete the session
                    DeliverSession sessionWorkingCopy = (DeliverSession) session.getWorkingCopy();
                    sessionWorkingCopy.getSelectedChangeSets().clear();
                    repositoryService.saveItem(sessionWorkingCopy);
                    repositoryService.deleteItem(sessionWorkingCopy);
                    
                    return null;
                }
            });
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "deleteSession", startTime);
        }
    }
    
    @Override
    public com.ibm.team.repository.service.vvc.DeliverSession getSession(String sessionId) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (sessionId == null)
            {
                throw new TeamRepositoryException("sessionId is null");
            }
            DeliverSession internalSession = compareSessions.get(sessionId);
            if (internalSession == null)
            {
                internalSession = getExistingPersistedSession(sessionId);
            }
            
            final com.ibm.team.repository.service.vvc.DeliverSession externalSession = new com.ibm.team.repository.service.vvc.DeliverSession();
            externalSession.setId(internalSession.getItemId().getUuidValue());
            externalSession.setType(getExternalType(internalSession));
            // SCOPED and RESOLVING both appear to callers as scoped, see getState.
            externalSession.setState(getState(internalSession.getState()));
            externalSession.setTitle(internalSession.getTitle());
            // The handles are resolved through the configuration service so the view can carry
            // names as well as ids; a configuration that no longer exists throws
            // ItemNotFoundException.
            Configuration source = getExistingConfiguration(internalSession.getSource());
            externalSession.setSource(source.getId());
            externalSession.setSourceName(source.getName());
            Configuration target = getExistingConfiguration(internalSession.getTarget());
            externalSession.setTarget(target.getId());
            externalSession.setTargetName(target.getName());
            // States are compared by integer value, with INITIALIZED below SCOPED below RESOLVING
            // as resetState's downward walk shows; an INITIALIZED session has no meaningful
            // selection and reports an empty list.
            if (internalSession.getState().getValue() >= DeliverSessionState.SCOPED)
            {
                // The session holds only handles, so the change sets are fetched in full before
                // their states and creators can be read.
                Collection<ChangeSet> selectedChangeSets = fetchItems(internalSession.getSelectedChangeSets());
                externalSession.setSelectedChangeSets(getChangeSetInfos(selectedChangeSets));
            }
            else
            {
                externalSession.setSelectedChangeSets( Collections.<ChangeSetInfo>emptyList() );
            }
            return externalSession;
        }
        finally
        {
            updateCounter(EXTERNAL_INTERFACE_NAME + "getSession", startTime);
        }
    }
    
    @Override
    public Collection<SelectedVersionInfo> getSessionSelectedVersionInfos(String sessionId) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (sessionId == null)
            {
                throw new TeamRepositoryException("sessionId is null");
            }
            DeliverSession internalSession = compareSessions.get(sessionId);
            if (internalSession == null)
            {
                internalSession = getExistingPersistedSession(sessionId);
            }
            return getExternalVersionInfos(internalSession);
        }
        finally
        {
            updateCounter(EXTERNAL_INTERFACE_NAME + "getSessionSelectedVersionInfos", startTime);
        }
    }
    
    private Collection<SelectedVersionInfo> getExternalVersionInfos(DeliverSession session) throws TeamRepositoryException
    {
        // Compare sessions never have version infos, so they report an empty list without touching
        // the repository.
        if (isCompareSession(session))
        {
            return Collections.emptyList();
        }
        // Passing true makes a SCOPED session save its defaults, so later reads fetch the same
        // infos instead of rebuilding them.
        Collection<DeliverSessionVersionInfo> internalInfos = getInternalVersionInfos(session, true);
        if ( !internalInfos.isEmpty() )
        {
            List<SelectedVersionInfo> externalInfos = new ArrayList<SelectedVersionInfo>(internalInfos.size());
            for (DeliverSessionVersionInfo internalInfo : internalInfos)
            {
                SelectedVersionInfo externalInfo = new SelectedVersionInfo();
                // Flags are tested in a fixed order, so an info with both accepted and rejected
                // set is reported as accepted; an info with no flag set throws.
                if ( internalInfo.isAccepted() )
                {
                    externalInfo.status = SelectedVersionInfo.Status.accepted;
                }
                else if ( internalInfo.isRejected() )
                {
                    externalInfo.status = SelectedVersionInfo.Status.rejected;
                }
                else
                {
                    if (!internalInfo.isMerged())
                    {
                        throw new TeamRepositoryException("deliver session version info is not accepted, rejected or merged: " + internalInfo);
                    }

                    externalInfo.status = SelectedVersionInfo.Status.merged;
                }
                externalInfo.concept = internalInfo.getConcept();
                externalInfo.version = internalInfo.getVersion();
                externalInfos.add(externalInfo);
            }
            return externalInfos;
        }
        else
        {
            return Collections.emptyList();
        }
    }

    @Counter
    private Collection<DeliverSessionVersionInfo> getInternalVersionInfos(DeliverSession session, boolean persistDefaults) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (isCompareSession(session))
            {
                throw new TeamRepositoryException("session is a compare session");
            }
            
            switch (session.getState().getValue())
            {
                case DeliverSessionState.INITIALIZED:
                    return Collections.emptyList();
                case DeliverSessionState.SCOPED:
                    // With persistDefaults false the defaults are only computed, which the commit
                    // paths use so that committing does not change the session's state first.
                    return buildDefaultInternalVersionInfos(session, persistDefaults);
                case DeliverSessionState.RESOLVING:
                    return fetchInternalVersionInfos(session);
                default: // DeliverSessionState.DELIVERED
                    throw new TeamRepositoryException("unexpected internal session state: " + session.getState());
            }
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "getInternalVersionInfos", startTime);
        }
    }
    
    @Counter
    private Collection<DeliverSessionVersionInfo> buildDefaultInternalVersionInfos(final DeliverSession session, boolean persist) throws TeamRepositoryException
    {
        // Callers reach this only from the SCOPED branch of getInternalVersionInfos.
        assert session.getState().equals(DeliverSessionState.SCOPED_LITERAL);
        
        long startTime = System.currentTimeMillis();
        try
        {
            // Deltas are recomputed from the current source and target each time, so defaults
            // built at different times can differ.
            Collection<Delta> deltas = getSessionDeltas(session);
            
            final Collection<DeliverSessionVersionInfo> infos;
            if ( !deltas.isEmpty() )
            {
                infos = new ArrayList<DeliverSessionVersionInfo>();
                // For example, three deltas of which one is a conflict give two infos, both
                // accepted and neither merged nor rejected.
                for (Delta delta : deltas)
                {
                    if ( !delta.isConflict )
                    {
                        DeliverSessionVersionInfo info = (DeliverSessionVersionInfo) DELIVER_SESSION_VERSION_INFO_ITEM_TYPE.createItem();
                        info.setContextId(IContext.PUBLIC);
                        info.setDeliverSession(session);
                        info.setConcept(delta.concept);
                        // For a deletion the delta's source version is the null marker, so the
                        // info stores a null version; the commit paths read a null version as
                        // removal of the concept.
                        info.setVersion(delta.sourceVersion.getVersion());
                        info.setAccepted(true);
                        info.setMerged(false);
                        info.setRejected(false);
                        infos.add(info);
                    }
                }
            }
            else
            {
                infos = Collections.emptyList();
            }
            
            // Infos and the move to RESOLVING are saved together in one transaction, so a session
            // is never RESOLVING without its default infos.
            if (persist)
            {
                getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>()
                {
                @Override
                public Void run() throws TeamRepositoryException
                {
                    if (infos != null)
                    {
                        for (DeliverSessionVersionInfo info : infos)
                        {
                            getRepositoryItemService().saveItemInTxn(info);
                        }
                    }
                    
                    DeliverSession sessionWorkingCopy = (DeliverSession) session.getWorkingCopy();
                    // RESOLVING tells later reads to fetch the stored infos instead of building
                    // defaults again.
                    sessionWorkingCopy.setState(DeliverSessionState.RESOLVING_LITERAL);
                    getRepositoryItemService().saveItemInTxn(sessionWorkingCopy);
                    
                    return null;
                }
                });
            }
            
            return infos;
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "buildDefaultInternalVersionInfos", startTime);
        }
    }
    
    @Counter
    private Collection<DeliverSessionVersionInfo> fetchInternalVersionInfos(DeliverSession session) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            BaseDeliverSessionVersionInfoQueryModel.DeliverSessionVersionInfoQueryModel model = BaseDeliverSessionVersionInfoQueryModel.DeliverSessionVersionInfoQueryModel.ROOT;
            IItemQuery query = IItemQuery.FACTORY.newInstance(model);
            query.filter( model.deliverSession()._eq(query.newItemHandleArg()) );
        
            IItemQueryResult queryResult = getServerQueryService().queryItems(query, new Object[] { session });
            if (queryResult != null)
            {
                try
                {
                    if (queryResult.hasNext())
                    {
                        List<DeliverSessionVersionInfo> versionInfos = null;
                        while (queryResult.hasNext())
                        {
                            IItemHandle[] handles = queryResult.nextHandles(2048);
                            // Each batch of handles is fetched in full in one call, so the
                            // returned items are complete version infos.
                            IItem[] items = getRepositoryItemService().fetchItems(handles, IRepositoryItemService.COMPLETE);
                            if (versionInfos == null)
                            {
                                versionInfos = new ArrayList<DeliverSessionVersionInfo>(items.length);
                            }
                            for (IItem infoItem : items)
                            {
                                versionInfos.add((DeliverSessionVersionInfo) infoItem);
                            }
                        }
                        // Returned from inside the try, so the finally still closes the result.
                        return versionInfos;
                    }
                }
                finally
                {
                    queryResult.close();
                }
            }
            
            return Collections.emptyList();
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "fetchInternalVersionInfos", startTime);
        }
    }
    
    /**
     * Looks up a change set by id and turns a null answer into ItemNotFoundException, so callers
     * always get a non-null change set.
     */
    private ChangeSet getExistingInternalChangeSet(String changeSetId) throws TeamRepositoryException
    {
        ChangeSet changeSet = getInternalConfigurationManagementService().getInternalChangeSet(changeSetId);
        if (changeSet == null)
        {
            throw new ItemNotFoundException("change set not found: " + changeSetId);
        }
        return changeSet;
    }
    
    /**
     * RESOLVING is internal bookkeeping meaning version infos are stored; callers see it as
     * scoped, like SCOPED.
     */
    private com.ibm.team.repository.service.vvc.DeliverSession.State getState(DeliverSessionState state) throws TeamRepositoryException
    {
        switch (state.getValue())
        {
            case DeliverSessionState.INITIALIZED:
                return com.ibm.team.repository.service.vvc.DeliverSession.State.initialized;
            case DeliverSessionState.SCOPED:
            case DeliverSessionState.RESOLVING:
                return com.ibm.team.repository.service.vvc.DeliverSession.State.scoped;
            case DeliverSessionState.DELIVERED:
                return com.ibm.team.repository.service.vvc.DeliverSession.State.delivered;
            default:
                throw new TeamRepositoryException("unexpected internal session state: " + state);
        }
    }
    
    /**
     * A session whose type was never set is a compare session; createSession leaves the type unset
     * only for that kind.
     */
    private boolean isCompareSession(DeliverSession session) {
        return !session.isSetType();
    }
    
    /**
     * Maps an internal session to its external type; a set type other than DELIVER throws.
     */
    private com.ibm.team.repository.service.vvc.DeliverSession.Type getExternalType(DeliverSession internalSession) throws TeamRepositoryException
    {
        if ( isCompareSession(internalSession) )
        {
            return com.ibm.team.repository.service.vvc.DeliverSession.Type.compare;
        }
        switch (internalSession.getType().getValue())
        {
            case DeliverOperationType.DELIVER:
                return com.ibm.team.repository.service.vvc.DeliverSession.Type.deliver;
            default:
                throw new TeamRepositoryException("unknown type: " + internalSession.getType());
        }
    }

    @Override
    public void setSessionSource(String sessionId, String sourceId) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (sessionId == null)
            {
                throw new TeamRepositoryException("sessionId is null");
            }
            if (sourceId == null)
            {
                throw new TeamRepositoryException("sourceId is null");
            }
            // Compare sessions are not stored, so changes to them are refused before any
            // repository lookup.
            if ( compareSessions.containsKey(sessionId) )
            {
                throw new TeamRepositoryException("session is of type compare: " + sessionId);
            }
            DeliverSession session = getExistingPersistedSession(sessionId);
            
            // The new source passes the same checks as at creation: it must exist, must not be
            // archived and must not be a committed change set.
            final Configuration source = getValidSourceConfiguration(sourceId);
            // Item ids are compared, so passing a different id string for the current source still
            // counts as no change.
            if (!source.getItemId().equals(session.getSource().getItemId()))
            {
                // the session target can't be the new source either
                if (source.getItemId().equals(session.getTarget().getItemId()))
                {
                    throw new TeamRepositoryException("sourceId same as current targetId");
                }
                
                getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>()
                {
                    @Override
                    public Void run() throws TeamRepositoryException
                    {
                        DeliverSession sessionWorkingCopy = (DeliverSession) session.getWorkingCopy();
                        sessionWorkingCopy.setSource(source);
                        // The old selection and version infos belong to the previous source and
                        // would describe the wrong deltas, so the session falls back to
                        // INITIALIZED.
                        resetState(sessionWorkingCopy, DeliverSessionState.INITIALIZED_LITERAL);
                        getRepositoryItemService().saveItem(sessionWorkingCopy);
                        return null;
                    }
                });
            }
        }
        finally
        {
            updateCounter(EXTERNAL_INTERFACE_NAME + "setSessionSource", startTime);
        }
    }
    
    /**
     * Lowers a session working copy one state per loop pass until it reaches the target state,
     * undoing what each state added; for example RESOLVING to INITIALIZED takes two passes, first
     * deleting the stored version infos, then clearing the selection.
     */
    private void resetState(DeliverSession sessionWorkingCopy, DeliverSessionState targetState) throws TeamRepositoryException
    {
        // Only a working copy can be changed and saved by the caller, and the callers run this
        // inside their transaction because it deletes version infos.
        if ( !sessionWorkingCopy.isWorkingCopy() )
        {
            throw new TeamRepositoryException("sessionWorkingCopy is not a working copy");
        }
        // The target must lie between INITIALIZED and RESOLVING; a session above RESOLVING reaches
        // the default case and throws, so a delivered session cannot be reset.
        if (targetState.getValue() > DeliverSessionState.RESOLVING || targetState.getValue() < DeliverSessionState.INITIALIZED)
        {
            throw new TeamRepositoryException("invalid targetState: " + targetState);
        }
        while (sessionWorkingCopy.getState().getValue() > targetState.getValue())
        {
            switch (sessionWorkingCopy.getState().getValue())
            {
                case DeliverSessionState.RESOLVING:
                {
                    // The infos are found by querying for this session's handle, so the working
                    // copy serves as well as the stored session.
                    Collection<DeliverSessionVersionInfo> infos = fetchInternalVersionInfos(sessionWorkingCopy);
                    for (DeliverSessionVersionInfo info : infos)
                    {
                        getRepositoryItemService().deleteItem(info);
                    }
                    sessionWorkingCopy.setState(DeliverSessionState.SCOPED_LITERAL);
                    break;
                }
                case DeliverSessionState.SCOPED:
                    sessionWorkingCopy.getSelectedChangeSets().clear();
                    sessionWorkingCopy.setState(DeliverSessionState.INITIALIZED_LITERAL);
                    break;
                default:
                    throw new TeamRepositoryException("unexpected session state: " + sessionWorkingCopy.getState());
            }
        }
    }

    @Override
    public void setSessionTarget(String sessionId, String targetId) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (sessionId == null)
            {
                throw new TeamRepositoryException("sessionId is null");
            }
            if (targetId == null)
            {
                throw new TeamRepositoryException("targetId is null");
            }
            if ( compareSessions.containsKey(sessionId) )
            {
                throw new TeamRepositoryException("session is of type compare: " + sessionId);
            }
            DeliverSession session = getExistingPersistedSession(sessionId);
            
            final Configuration target = getValidTargetConfiguration(targetId, getExternalType(session));
            if (!target.getItemId().equals(session.getTarget().getItemId()))
            {
                // the session source can't be the new target either
                if (target.getItemId().equals(session.getSource().getItemId()))
                {
                    throw new TeamRepositoryException("targetId same as current sourceId");
                }
                
                // for change sets, ensure that the change set's parent matches the target stream
                Configuration source = getExistingConfiguration(session.getSource());
                if ( isChangeSet(source) )
                {
                    if (!source.getParent().getItemId().equals(target.getItemId()))
                    {
                        throw new TeamRepositoryException("target stream is not source change set's parent");
                    }
                }
                
                getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>()
                {
                    @Override
                    public Void run() throws TeamRepositoryException
                    {
                        DeliverSession sessionWorkingCopy = (DeliverSession) session.getWorkingCopy();
                        sessionWorkingCopy.setTarget(target);
                        resetState(sessionWorkingCopy, DeliverSessionState.INITIALIZED_LITERAL);
                        getRepositoryItemService().saveItem(sessionWorkingCopy);
                        return null;
                    }
                });
            }
        }
        finally
        {
            updateCounter(EXTERNAL_INTERFACE_NAME + "setSessionTarget", startTime);
        }
    }
    
    @Override
    public void setSessionTitle(String sessionId, final String title) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (sessionId == null)
            {
                throw new TeamRepositoryException("sessionId is null");
            }
            if (title == null)
            {
                throw new TeamRepositoryException("title is null");
            }
            if ( compareSessions.containsKey(sessionId) )
            {
                throw new TeamRepositoryException("session is of type compare: " + sessionId);
            }
            final DeliverSession session = getExistingPersistedSession(sessionId);
            
            // An unchanged title causes no save.
            if (!title.equals(session.getTitle()))
            {
                if ( isCompareSession(session) )
                {
                    session.setTitle(title);
                }
                else
                {
                    getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>()
                    {
                        @Override
                        public Void run() throws TeamRepositoryException
                        {
                            DeliverSession sessionWorkingCopy = (DeliverSession) session.getWorkingCopy();
                            sessionWorkingCopy.setTitle(title);
                            getRepositoryItemService().saveItem(sessionWorkingCopy);
                            return null;
                        }
                    });
                }
            }
        }
        finally
        {
            updateCounter(EXTERNAL_INTERFACE_NAME + "setSessionTitle", startTime);
        }
    }
    
    @Override
    public Collection<ChangeSetInfo> getSessionDeliverableChangeSets(String sessionId) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (sessionId == null)
            {
                throw new TeamRepositoryException("sessionId is null");
            }
            DeliverSession session = getExistingSession(sessionId);
            return getDeliverableChangeSets(session);
        }
        finally
        {
            updateCounter(EXTERNAL_INTERFACE_NAME + "getSessionDeliverableChangeSets", startTime);
        }
    }
    
    @Counter
    private Collection<ChangeSetInfo> getDeliverableChangeSets(DeliverSession session) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            Collection<ChangeSet> changeSets = null;
            if ( isCompareSession(session) ) // it's a compare session
            {
                changeSets = session.getSelectedChangeSets();
            }
            else
            {
                Configuration source = getExistingConfiguration(session.getSource());
                if ( isChangeSet(source) ) // source is a change set
                {
                    changeSets = Collections.singletonList(getExistingInternalChangeSet(source.getId()));
                }
                else
                {
                    Configuration target = getExistingConfiguration(session.getTarget());
                    changeSets = calculateDeltaChangeSetsBetweenStreams(source, target);
                }
            }
            // Change sets are converted to infos with their creators fetched together, see
            // getChangeSetInfos.
            return getChangeSetInfos( changeSets );
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "getDeliverableChangeSets", startTime);
        }
    }
    
    @Counter
    private Collection<ChangeSet> calculateEffectiveDeltaChangeSetsBetweenStreams(Configuration source, Configuration target) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            // The target is brought up to date before the source, with the same pair of calls as
            // calculateDeltaChangeSetsBetweenStreams below.
            updateDeliveredChanges(target);
            updateDeliveredChanges(source);
            return getInternalConfigurationManagementService().calculateEffectiveDeltaChangeSetsBetweenStreams(source.getId(), target.getId());
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "calculateEffectiveDeltaChangeSetsBetweenStreams", startTime);
        }
    }
    
    @Counter
    private Collection<ChangeSet> calculateDeltaChangeSetsBetweenStreams(Configuration source, Configuration target) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            updateDeliveredChanges(target);
            updateDeliveredChanges(source);
            return getInternalConfigurationManagementService().calculateDeltaChangeSetsBetweenStreams(source.getId(), target.getId());
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "calculateDeltaChangeSetsBetweenStreams", startTime);
        }
    }
    
    @Override
    public Collection<ChangeSet> calculateEffectiveDeltaChangeSetsBetweenStreams(String source, String target) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (source == null)
            {
                throw new TeamRepositoryException("source is null");
            }
            if (target == null)
            {
                throw new TeamRepositoryException("target is null");
            }
            Configuration sourceConfiguration = getExistingConfiguration(source);
            Configuration targetConfiguration = getExistingConfiguration(target);
            return calculateEffectiveDeltaChangeSetsBetweenStreams(sourceConfiguration, targetConfiguration);
        }
        finally
        {
            updateCounter(INTERNAL_INTERFACE_NAME + "calculateEffectiveDeltaChangeSetsBetweenStreams", startTime);
        }
    }
    
    @Counter
    private void updateDeliveredChanges(Configuration stream) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            BaseDeliverSessionQueryModel.DeliverSessionQueryModel model = BaseDeliverSessionQueryModel.DeliverSessionQueryModel.ROOT;
            IDataQuery query = IDataQuery.FACTORY.newInstance(model);
            IPredicate typePredicate = model.type()._eq(DeliverOperationType.DELIVER);
            IPredicate statePredicate = model.state()._eq(DeliverSessionState.DELIVERED);
            IPredicate targetPredicate = model.target()._eq(stream);
            // All three conditions must hold: type DELIVER, state DELIVERED and this target.
            query.filter(typePredicate._and(statePredicate)._and(targetPredicate));
            query.distinct();
            // Only item ids are selected, and distinct keeps each session once even if the join
            // repeats it.
            query.select(model.itemId());
            List<String> sessionIds = new ArrayList<String>();
            // The predicate values are given inline, so the query takes no parameters.
            IDataQueryResult result = getServerQueryService().queryData(query, new Object[0]);
            try
            {
                while (result.hasNext())
                {
                    IDataRow row = result.nextDataRow();
                    sessionIds.add(row.getUUID(0).getUuidValue());
                }
            }
            finally
            {
                result.close();
            }
            if ( logger.isDebugEnabled() )
            {
                debug("updateDeliveredChanges: found %d sessions for %s", sessionIds.size(), stream);
            }
            
            if ( !sessionIds.isEmpty() )
            {
                for (String sessionId : sessionIds)
                {
                    // Each session is handled in its own transaction inside the public method, so
                    // one session that fails does not undo the sessions already processed.
                    updateDeliveredChanges(sessionId);
                }
            }
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "updateDeliveredChanges", startTime);
        }
    }
    
    /**
     * Fetches complete items for a collection of handles: up to 2048 handles go in one call, more
     * are streamed through a fetch iterator; for example 3000 handles use the iterator. The
     * element type is chosen by the caller through an unchecked cast.
     */
    private <I extends IItem,H extends IItemHandle> Collection<I> fetchItems(Collection<H> handles)
            throws TeamRepositoryException
    {
        List<I> items = new ArrayList<I>(handles.size());
        if (handles.size() <= 2048)
        {
            IItem[] itemArray = getRepositoryItemService().fetchItems(handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
            
            for (IItem item : itemArray)
            {
                items.add((I) item);
            }
        } else
        {
            IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE
                    .createFetchItemsIterator(getRepositoryItemService(),
                            handles.toArray(new IItemHandle[handles.size()]),
                            RepositoryItemService.COMPLETE);
            while (iterator.hasNext())
            {
                items.add((I) iterator.next());
            }
        }
        return items;
    }
    
    /**
     * Fetches one complete item, cast to the type the caller expects.
     */
    private <I extends IItem,H extends IItemHandle> I fetchItem(H handle)
            throws TeamRepositoryException
    {
        return (I) getRepositoryItemService().fetchItem(handle, RepositoryItemService.COMPLETE);
    }
    
    /**
     * Converts change sets to external infos with their creator contributors attached; creators
     * are gathered in a set and fetched in one call, then matched back by item id, and the infos
     * follow the order of the input.
     */
    private Collection<ChangeSetInfo> getChangeSetInfos(Collection<ChangeSet> changeSets) throws TeamRepositoryException
    {
        Set<IContributorHandle> creatorHandles = new HashSet<IContributorHandle>();
        for (ChangeSet changeSet : changeSets)
        {
            creatorHandles.add(changeSet.getCreator());
        }
        Collection<IContributor> creators = fetchItems(creatorHandles);
        Map<UUID,IContributor> creatorMap = new HashMap<UUID,IContributor>(creators.size());
        for (IContributor creator : creators)
        {
            creatorMap.put(creator.getItemId(), creator);
        }
        
        List<ChangeSetInfo> infos = new ArrayList<ChangeSetInfo>(changeSets.size());
        for (ChangeSet changeSet : changeSets)
        {
            ChangeSetInfo.State state = null;
            // Each internal state has an external counterpart; any other value throws before an
            // info is built.
            switch (changeSet.getState().getValue())
            {
                case ChangeSetState.OPEN:
                    state = ChangeSetInfo.State.open;
                    break;
                case ChangeSetState.COMPLETED:
                    state = ChangeSetInfo.State.completed;
                    break;
                case ChangeSetState.COMMITTED:
                    state = ChangeSetInfo.State.committed;
                    break;
                case ChangeSetState.DISCARDED:
                    state = ChangeSetInfo.State.discarded;
                    break;
                default:
                    throw new TeamRepositoryException("unexpected ChangeSet state: " + changeSet.getState());
            }
            // Looked up by item id rather than by handle, so the contributor is found whichever
            // handle object was used in the fetch.
            IContributor contributor = creatorMap.get(changeSet.getCreator().getItemId());
            infos.add(new ChangeSetInfo(changeSet.getId(), changeSet.getName(), state, contributor));
        }
        
        return infos;
    }
    
    @Override
    public Map<ChangeSetInfo, Collection<ChangeSetInfo>> getSessionChangeSetDependencies(String sessionId, Collection<String> changeSetIds)
            throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (sessionId == null)
            {
                throw new TeamRepositoryException("sessionId is null");
            }
            if (changeSetIds == null || changeSetIds.isEmpty())
            {
                throw new TeamRepositoryException("changeSetIds is null or empty");
            }
            
            DeliverSession session = getExistingSession(sessionId);
            Configuration source = getExistingConfiguration(session.getSource());
            // A change-set source can only deliver itself, so the only id accepted is its own, and
            // it has no dependencies to report.
            if ( isChangeSet(source) )
            {
                if (changeSetIds.size() > 1 || !source.getId().equals(changeSetIds.iterator().next()))
                {
                    throw new TeamRepositoryException("unexpected changeSetIds");
                }
                ChangeSet changeSet = getExistingInternalChangeSet(changeSetIds.iterator().next());
                ChangeSetInfo changeSetInfo = getChangeSetInfos(Arrays.asList(changeSet)).iterator().next();
                return Collections.singletonMap(changeSetInfo, Collections.<ChangeSetInfo>emptyList());
            }
            Configuration target = getExistingConfiguration(session.getTarget());

            Map<String,Collection<ChangeSet>> internalMap = getInternalConfigurationManagementService().getAllChangeSetDependenciesNotInStream(target.getId(), changeSetIds, true);
            // Every requested id is expected to come back as a key; fewer keys than requested ids
            // is reported as a missing change set.
            if ( internalMap.size() < changeSetIds.size() )
            {
                throw new ItemNotFoundException("one or more change sets do not exist");
            }
            // Keys and dependencies are collected into one map by id, so each change set appears
            // once when the infos are built.
            Map<String,ChangeSet> changeSetMap = new HashMap<String,ChangeSet>();
            for (Collection<ChangeSet> changeSets : internalMap.values())
            {
                for (ChangeSet changeSet : changeSets)
                {
                    changeSetMap.put(changeSet.getId(), changeSet);
                }
            }
            // A requested change set that is not itself a dependency of another is not in the map
            // yet, so it is fetched here.
            for (String changeSetId : changeSetIds)
            {
                if ( !changeSetMap.containsKey(changeSetId) )
                {
                    changeSetMap.put(changeSetId, getExistingInternalChangeSet(changeSetId));
                }
            }
            Collection<ChangeSetInfo> infos = getChangeSetInfos(changeSetMap.values());
            Map<String,ChangeSetInfo> infoMap = new HashMap<String,ChangeSetInfo>(changeSetIds.size());
            for (ChangeSetInfo info : infos)
            {
                infoMap.put(info.getChangeSetId(), info);
            }

            Map<ChangeSetInfo, Collection<ChangeSetInfo>> externalMap = new HashMap<ChangeSetInfo, Collection<ChangeSetInfo>>(changeSetIds.size());
            for (String changeSetId : changeSetIds)
            {
                ChangeSetInfo keyInfo = infoMap.get(changeSetId);
                Collection<ChangeSet> dependencyChangeSets = internalMap.get(changeSetId);
                // Keys with no dependencies map to an immutable empty list; the others get a list
                // of infos in the order the service returned the dependencies.
                if ( dependencyChangeSets.isEmpty() )
                {
                    externalMap.put(keyInfo, Collections.<ChangeSetInfo>emptyList());
                }
                else
                {
                    Collection<ChangeSetInfo> value = new ArrayList<ChangeSetInfo>(dependencyChangeSets.size());
                    for (ChangeSet dep : internalMap.get(changeSetId))
                    {
                        value.add(infoMap.get(dep.getId()));
                    }
                    externalMap.put(keyInfo, value);
                }
            }
            return externalMap;
        }
        finally
        {
            updateCounter(EXTERNAL_INTERFACE_NAME + "getSessionChangeSetDependencies", startTime);
        }
    }
    
    @Override
    public void setSessionSelectedChangeSets(String sessionId, Collection<String> changeSetIds) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            // check arguments
            if (sessionId == null)
            {
                throw new TeamRepositoryException("sessionId is null");
            }
            if (changeSetIds == null)
            {
                throw new TeamRepositoryException("changeSetIds is null");
            }
            if (changeSetIds.isEmpty())
            {
                throw new TeamRepositoryException("changeSetIds is empty");
            }
            if ( compareSessions.containsKey(sessionId) )
            {
                throw new TeamRepositoryException("session is of type compare: " + sessionId);
            }
            final DeliverSession session = getExistingPersistedSession(sessionId);
            Configuration source = getExistingConfiguration(session.getSource());
            if ( isChangeSet(source) )
            {
                throw new TeamRepositoryException("source is a change set");
            }
            
            // check that all change set ids passed in are deliverable
            Collection<ChangeSetInfo> deliverables = getDeliverableChangeSets(session);
            Set<String> deliverableIds = new HashSet<String>(deliverables.size());
            for (ChangeSetInfo deliverable : deliverables)
            {
                deliverableIds.add(deliverable.getChangeSetId());
            }
            for (String changeSetId : changeSetIds)
            {
                if (!deliverableIds.contains(changeSetId))
                {
                    throw new TeamRepositoryException("change set is not deliverable: " + changeSetId);
                }
            }
            
            // check that all dependencies are included
            Set<String> changeSetIdSet = new HashSet<String>(changeSetIds);
            Configuration target = getExistingConfiguration(session.getTarget());
            Map<String,Collection<ChangeSet>> dependencies = getInternalConfigurationManagementService().getAllChangeSetDependenciesNotInStream(target.getId(),
                changeSetIds, true);
            // For example selecting only A when A depends on C, which is not in the target, throws
            // and names both A and C.
            for (Map.Entry<String,Collection<ChangeSet>> dependency : dependencies.entrySet())
            {
                for (ChangeSet dep : dependency.getValue())
                {
                    if (!changeSetIdSet.contains(dep.getId()))
                    {
                        throw new TeamRepositoryException("changeSetIds is missing dependency of "
                            + dependency.getKey() + ": " + dep.getId());
                    }
                }
            }
            
            // create a list of change sets to store
            final List<ChangeSet> selectedChangeSets = new ArrayList<ChangeSet>(changeSetIds.size());
            // Each change set is fetched before the transaction, so an unknown id throws before
            // anything is saved.
            for (String changeSetId : changeSetIds)
            {
                selectedChangeSets.add(getExistingInternalChangeSet(changeSetId));
            }
            
            getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>()
            {
                @Override
                public Void run() throws TeamRepositoryException
                {
                    DeliverSession sessionWorkingCopy = (DeliverSession) session.getWorkingCopy();
                    // A RESOLVING session loses its version infos here, because they were built
                    // for the previous selection.
                    resetState(sessionWorkingCopy, DeliverSessionState.SCOPED_LITERAL);
                    sessionWorkingCopy.getSelectedChangeSets().clear();
                    sessionWorkingCopy.getSelectedChangeSets().addAll(selectedChangeSets);
                    // resetState only moves a session downward, so an INITIALIZED session is
                    // raised to SCOPED by this explicit set.
                    sessionWorkingCopy.setState(DeliverSessionState.SCOPED_LITERAL);
                    getRepositoryItemService().saveItem(sessionWorkingCopy);
                    return null;
                }
            });
        }
        finally
        {
            updateCounter(EXTERNAL_INTERFACE_NAME + "setSessionSelectedChangeSets", startTime);
        }
    }
    
    @Override
    public Collection<Delta> getSessionDeltas(String sessionId)
            throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (sessionId == null)
            {
                throw new TeamRepositoryException("sessionId is null");
            }
            return getSessionDeltas( getExistingSession(sessionId) );
        }
        finally
        {
            updateCounter(EXTERNAL_INTERFACE_NAME + "getSessionDeltas", startTime);
        }
    }
    
    @Counter
    private Collection<Delta> getSessionDeltas(DeliverSession session)
            throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            // An INITIALIZED session has no scope, so there is nothing to compare yet.
            if (session.getState().getValue() < DeliverSessionState.SCOPED)
            {
                throw new TeamRepositoryException("invalid session state " + session.getState() + ": " + session.getItemId());
            }
            
            Map<String,VersionInfoInternal> deltaSourceVersions;
            Set<String> outgoingConcepts = null;
            Collection<ChangeSet> incomingChangeSets = null;
            Configuration source = getExistingConfiguration(session.getSource());
            Configuration target = getExistingConfiguration(session.getTarget());
            if ( isChangeSet(source) )
            {
                // A change-set source contributes the versions it holds itself; the flags differ
                // from the stream case, which leaves out initial parent versions and keeps
                // committed change sets only.
                deltaSourceVersions = getInternalConfigurationManagementService().getVersionsInChangeSet(
                    Collections.singletonList(source.getId()), true, false);
            }
            else if ( isCompareSession(session) )
            {
                // A compare session looks both ways: outgoing versions come from change sets in
                // the source but not the target, incoming ones from change sets in the target but
                // not the source.
                Collection<ChangeSet> outgoingChangeSets = calculateEffectiveDeltaChangeSetsBetweenStreams(source, target);
                Map<String,VersionInfoInternal> outgoingVersions = getVersionsInChangeSets(outgoingChangeSets, false, true);
                outgoingConcepts = new HashSet<String>(outgoingVersions.keySet());
                
                // query source version info for both sets of concepts
                Set<String> sourceConcepts = new HashSet<String>(outgoingConcepts);
                incomingChangeSets = calculateEffectiveDeltaChangeSetsBetweenStreams(target, source);
                Map<String,VersionInfoInternal> incomingVersions = getVersionsInChangeSets(incomingChangeSets, false, true);
                sourceConcepts.addAll(incomingVersions.keySet());
                deltaSourceVersions = getVersions(source.getId(), sourceConcepts);
            }
            else if ( !session.getSelectedChangeSets().isEmpty() )
            {
                // A deliver session from a stream or baseline compares only the versions carried
                // by its selected change sets, fetched in full first.
                deltaSourceVersions = getVersionsInChangeSets(
                    fetchItems(session.getSelectedChangeSets()), false, true);
            }
            else
            {
                // A SCOPED deliver session with no selection has no deltas.
                return Collections.emptyList();
            }

            if ( (deltaSourceVersions == null) || deltaSourceVersions.isEmpty() )
            {
                // no versions
                return Collections.emptyList();
            }
            if (outgoingConcepts == null)
            {
                // Outside compare sessions every concept with a source version counts as outgoing,
                // which limits the stream conflict check below.
                outgoingConcepts = deltaSourceVersions.keySet();
            }
            
            // check for conflicting versions
            Map<String,VersionInfoInternal> deltaTargetVersions = getVersions(target.getId(), deltaSourceVersions.keySet());
            Set<String> conflictingConcepts = null;
            
            if ( isChangeSet(source) )
            {
                for (Map.Entry<String,VersionInfoInternal> sourceEntry : deltaSourceVersions.entrySet())
                {
                    String concept = sourceEntry.getKey();
                    // Change sets are checked concept by concept against what the target now
                    // holds, see isChangeSetConflict.
                    if ( isChangeSetConflict(sourceEntry.getValue(), deltaTargetVersions.get(concept)) )
                    {
                        if (conflictingConcepts == null)
                        {
                            conflictingConcepts = new HashSet<String>();
                        }
                        conflictingConcepts.add(concept);
                    }
                }
            }
            else
            {
                if ( incomingChangeSets == null )
                {
                    // Arguments are reversed, so these are change sets in the target that the
                    // source does not have, the incoming side.
                    incomingChangeSets = calculateDeltaChangeSetsBetweenStreams(target, source);
                }
                
                if ( !incomingChangeSets.isEmpty() ) // if there are incoming change sets on source
                {
                    List<String> incomingChangeSetIds = new ArrayList<String>(incomingChangeSets.size());
                    for (ChangeSet incomingChangeSet : incomingChangeSets)
                    {
                        incomingChangeSetIds.add(incomingChangeSet.getId());
                    }
                    
                    // Only the concept names touched by incoming change sets matter; an outgoing
                    // concept is a conflict when its versions differ and an incoming change set
                    // also touched it.
                    Set<String> incomingConcepts = getInternalConfigurationManagementService().getVersionsInChangeSet(
                        incomingChangeSetIds, true, true).keySet();
                    
                    // For example with outgoing concept x at v2 in source and v3 in target, and x
                    // touched by an incoming change set, x is a conflict; if no incoming change
                    // set touched x it is a plain Change.
                    for (String concept : outgoingConcepts)
                    {
                        if ( isStreamConflict(
                            deltaSourceVersions.get(concept),
                            deltaTargetVersions.get(concept),
                            concept, incomingConcepts) )
                        {
                            if (conflictingConcepts == null)
                            {
                                conflictingConcepts = new HashSet<String>();
                            }
                            conflictingConcepts.add(concept);
                        }
                    }
                }
            }
            
            if (conflictingConcepts == null)
            {
                // An empty set keeps the loop below free of null checks.
                conflictingConcepts = Collections.emptySet();
            }
            
            List<Delta> deltas = new ArrayList<Delta>();
            for (Map.Entry<String, VersionInfoInternal> sourceEntry : deltaSourceVersions.entrySet())
            {
                String concept = sourceEntry.getKey();
                VersionInfoInternal sourceVersion = sourceEntry.getValue();
                VersionInfoInternal targetVersion = deltaTargetVersions.get(concept); // null ok
                Delta.Type deltaType = getDeltaType(sourceVersion, targetVersion);
                // Concepts whose source and target agree, or are both absent, produce no Delta.
                if ( deltaType != Delta.Type.Null )
                {
                    Delta delta = new Delta();
                    delta.type = deltaType;
                    delta.concept = concept;
                    // The markers replace null and deleted versions so callers can call getVersion
                    // on both sides without a null check.
                    delta.sourceVersion = isNullOrDeleted(sourceVersion) ? NULL_MARKER : sourceVersion;
                    delta.sourceType = getSourceDeltaType(sourceVersion);
                    delta.targetVersion = isNullOrDeleted(targetVersion) ? NULL_MARKER : targetVersion;
                    delta.targetType = getTargetDeltaType(targetVersion);
                    // Conflicting deltas are still returned; buildDefaultInternalVersionInfos
                    // skips them when it makes default choices.
                    delta.isConflict = conflictingConcepts.contains(concept);
                    deltas.add(delta);
                }
            }
            
            return deltas;
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "getSessionDeltas", startTime);
        }
    }
    
    @Counter
    private Map<String, VersionInfoInternal> getVersionsInChangeSets(Collection<ChangeSet> changeSets,
        boolean includeInitialParentVersions, boolean includeCommittedChangeSetsOnly)
            throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (changeSets.isEmpty())
            {
                return Collections.emptyMap();
            }
            // Ids go into a set, so a change set passed twice is asked for once.
            Collection<String> changeSetIds = new HashSet<String>(changeSets.size());
            for (ChangeSet changeSet : changeSets)
            {
                changeSetIds.add(changeSet.getId());
            }
            return getInternalConfigurationManagementService().getVersionsInChangeSet(changeSetIds,
                includeInitialParentVersions, includeCommittedChangeSetsOnly);
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "getVersionsInChangeSets", startTime);
        }
    }
    
    /**
     * Decides whether a change set's version of a concept clashes with the target: equal versions
     * never clash; a concept new in the change set clashes if the target has any version;
     * otherwise it clashes when the target differs from the version the change set started from
     * and was created after it. For example starting version v1 at time t1 and target v3 created
     * at t2 later than t1 is a conflict.
     */
    private boolean isChangeSetConflict(VersionInfoInternal sourceVersion, VersionInfoInternal targetVersion)
    {
        if (versionsEqual(sourceVersion, targetVersion))
        {
            return false;
        }
        if (sourceVersion.previousVersion == null)
        {
            if (targetVersion != null && targetVersion.getVersion() != null)
            {
                return true;
            }
        }
        else
        {
            if (targetVersion != null && !versionsEqual(sourceVersion.previousVersion,
                targetVersion) && targetVersion.creationTime.after(sourceVersion.previousVersion.creationTime))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * In stream deliveries a concept conflicts only when both sides differ and the concept was
     * also touched by a change set arriving from the target.
     */
    private boolean isStreamConflict(VersionInfoInternal sourceVersion, VersionInfoInternal targetVersion,
        String concept, Set<String> incomingConcepts)
    {
        if (versionsEqual(sourceVersion, targetVersion))
        {
            return false;
        }
        return incomingConcepts.contains(concept);
    }
    
    @Override
    public void setSessionSelectedVersionInfos(String sessionId, Collection<SelectedVersionInfo> selectedVersionInfos)
            throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (sessionId == null)
            {
                throw new TeamRepositoryException("sessionId is null");
            }
            if (selectedVersionInfos == null)
            {
                throw new TeamRepositoryException("selectedVersionInfos is null");
            }
            if ( compareSessions.containsKey(sessionId) )
            {
                throw new TeamRepositoryException("session is of type compare: " + sessionId);
            }
            final DeliverSession session = getExistingPersistedSession(sessionId);
            // INITIALIZED sessions have no scope to resolve, so choices are refused until change
            // sets are selected.
            if (session.getState().getValue() < DeliverSessionState.SCOPED)
            {
                throw new TeamRepositoryException("invalid operation on deliver session in state " + session.getState() + ": " + sessionId);
            }
            
            // check that external version infos are constructed as desired
            final Map<String,SelectedVersionInfo> externalInfos = new HashMap<String,SelectedVersionInfo>(selectedVersionInfos.size());
            for (SelectedVersionInfo selectedVersionInfo : selectedVersionInfos)
            {
                if (selectedVersionInfo == null)
                {
                    throw new TeamRepositoryException("selectedVersionInfo is null");
                }
                if (selectedVersionInfo.concept == null)
                {
                    throw new TeamRepositoryException("selectedVersionInfo.concept is null");
                }
                if (selectedVersionInfo.status == null)
                {
                    throw new TeamRepositoryException("selectedVersionInfo.status is null");
                }
                
                // check uniqueness of concept
                SelectedVersionInfo existingInfo = externalInfos.put(selectedVersionInfo.concept, selectedVersionInfo);
                if (existingInfo != null)
                {
                    throw new TeamRepositoryException("selectedVersionInfo.concept is duplicate: " + selectedVersionInfo.concept);
                }
            }
            
            getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>()
            {
                @Override
                public Void run() throws TeamRepositoryException
                {
                    // fetch all currently selected version infos
                    Collection<DeliverSessionVersionInfo> internalInfos = fetchInternalVersionInfos(session);
                
                    // update internal version infos to match external ones
                    for (DeliverSessionVersionInfo internalInfo : internalInfos)
                    {
                        // Removing the concept both finds the matching choice and leaves only
                        // unmatched choices in the map, for example stored a and b with supplied b
                        // and c delete a, update b if it differs and leave c to be created.
                        SelectedVersionInfo externalInfo = externalInfos.remove(internalInfo.getConcept());
                        if (externalInfo == null)
                        {
                            getRepositoryItemService().deleteItem(internalInfo);
                        }
                        else
                        {
                            // Unchanged infos are not saved again.
                            if ( needsUpdateFrom(internalInfo, externalInfo) )
                            {
                                DeliverSessionVersionInfo workingCopy = (DeliverSessionVersionInfo) internalInfo.getWorkingCopy();
                                workingCopy.setVersion(externalInfo.version);
                                // Exactly one flag is set true from the supplied status; a null
                                // version means the concept is to be removed on commit.
                                workingCopy.setAccepted(externalInfo.status == SelectedVersionInfo.Status.accepted);
                                workingCopy.setRejected(externalInfo.status == SelectedVersionInfo.Status.rejected);
                                workingCopy.setMerged(externalInfo.status == SelectedVersionInfo.Status.merged);
                                getRepositoryItemService().saveItem(workingCopy);
                            }
                        }
                    }
                
                    // create any remaining version infos
                    for (SelectedVersionInfo externalInfo : externalInfos.values())
                    {
                        DeliverSessionVersionInfo internalInfo = (DeliverSessionVersionInfo) DELIVER_SESSION_VERSION_INFO_ITEM_TYPE.createItem();
                        internalInfo.setContextId(IContext.PUBLIC);
                        internalInfo.setConcept(externalInfo.concept);
                        internalInfo.setVersion(externalInfo.version);
                        internalInfo.setAccepted(externalInfo.status == SelectedVersionInfo.Status.accepted);
                        internalInfo.setRejected(externalInfo.status == SelectedVersionInfo.Status.rejected);
                        internalInfo.setMerged(externalInfo.status == SelectedVersionInfo.Status.merged);
                        internalInfo.setDeliverSession(session);
                        getRepositoryItemService().saveItem(internalInfo);
                    }
                
                    // make session.state match that of version infos
                    if (!session.getState().equals(DeliverSessionState.RESOLVING_LITERAL)) {
                        DeliverSession sessionWorkingCopy = (DeliverSession) session.getWorkingCopy();
                        sessionWorkingCopy.setState(DeliverSessionState.RESOLVING_LITERAL);
                        getRepositoryItemService().saveItem(sessionWorkingCopy);
                    }
                    
                    return null;
                }
            });
        }
        finally
        {
            updateCounter(EXTERNAL_INTERFACE_NAME + "setSessionSelectedVersionInfos", startTime);
        }
    }
    
    /**
     * An info needs saving when its version differs, with two nulls counting as equal, or when its
     * flag for the supplied status is not set.
     */
    private boolean needsUpdateFrom(DeliverSessionVersionInfo internalInfo, SelectedVersionInfo externalInfo)
    {
        assert internalInfo.getConcept().equals(externalInfo.concept);
        if ( equals(internalInfo.getVersion(), externalInfo.version )
                && isStatusEquivalent(internalInfo, externalInfo) )
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Only the flag named by the supplied status is checked, so an info with that flag set counts
     * as equivalent whatever its other flags hold.
     */
    private boolean isStatusEquivalent(DeliverSessionVersionInfo internalInfo, SelectedVersionInfo externalInfo)
    {
        switch (externalInfo.status)
        {
            case accepted:
                return internalInfo.isAccepted();
            case rejected:
                return internalInfo.isRejected();
            case merged:
                return internalInfo.isMerged();
        }
        // Reached only for a status value outside the three handled cases.
        throw new IllegalStateException(); // we should never get here
    }

    /**
     * Null-safe equality: two nulls are equal, one null is not, otherwise the first object's
     * equals decides.
     */
    private boolean equals(Object object1, Object object2)
    {
        if (object1 == null)
        {
            if (object2 == null)
            {
                return true;
            }
            return false;
        }
        else
        {
            if (object2 == null)
            {
                return false;
            }
            return object1.equals(object2);
        }
    }
    
    /**
     * Compares versions by string, treating a missing info, a null version and the deleted marker
     * as the same absent value; for example null and the deleted marker are equal, while the
     * deleted marker and v1 are not.
     */
    private boolean versionsEqual(IVersionInfo info1, IVersionInfo info2)
    {
        if ( isNullOrDeleted(info1) )
        {
            return isNullOrDeleted(info2);
        }
        if ( isNullOrDeleted(info2) )
        {
            return false;
        }
        return equals(info1.getVersion(), info2.getVersion());
    }
    
    /**
     * True for a missing info, an info without a version, or the deleted marker.
     */
    private boolean isNullOrDeleted(IVersionInfo info)
    {
        if ( info == null || info.getVersion() == null || info.equals(DELETED_MARKER) )
        {
            return true;
        }
        return false;
    }
    
    /**
     * Classifies a pair by presence: absent on both sides is Null, absent only in source is
     * Delete, absent only in target is Add, and present on both is Null when the infos are equal
     * and Change otherwise.
     */
    private Delta.Type getDeltaType(IVersionInfo sourceVersion, IVersionInfo targetVersion)
    {
        if ( isNullOrDeleted(sourceVersion) )
        {
            if ( isNullOrDeleted(targetVersion) )
            {
                return Delta.Type.Null;
            }
            else
            {
                return Delta.Type.Delete;
            }
        }
        else
        {
            if ( isNullOrDeleted(targetVersion) )
            {
                return Delta.Type.Add;
            }
            else
            {
                // This step uses the infos' own equals rather than versionsEqual, so it depends on
                // how IVersionInfo defines equality.
                if ( sourceVersion.equals(targetVersion) )
                {
                    return Delta.Type.Null;
                }
                else
                {
                    return Delta.Type.Change;
                }
            }
        }
    }
    
    /**
     * Describes what happened on the source side by comparing a version with its own previous
     * version: for example v2 with previous v1 is a Change, and a version without a previous one
     * is an Add.
     */
    private Delta.Type getSourceDeltaType(VersionInfoInternal version)
    {
        if (version == null)
        {
            return Delta.Type.Null;
        }
        
        return getDeltaType(version, version.previousVersion);
    }
    
    /**
     * Reports only whether the target holds the concept: absent is Null, the deleted marker is
     * Delete, and anything else is Change.
     */
    private Delta.Type getTargetDeltaType(VersionInfoInternal version)
    {
        if (version == null)
        {
            return Delta.Type.Null;
        }
        
        if (version.equals(DELETED_MARKER))
        {
            return Delta.Type.Delete;
        }
        else
        {
            return Delta.Type.Change;
        }
    }
    
    @Override
    public String commitSession(String sessionId, String title) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            // check arguments
            if (sessionId == null)
            {
                throw new TeamRepositoryException("sessionId is null");
            }
            if ( compareSessions.containsKey(sessionId) )
            {
                throw new TeamRepositoryException("Invalid operation on deliver session of type compare: " + sessionId);
            }
            debug("Committing session %s", sessionId);
            final DeliverSession session = getExistingPersistedSession(sessionId);
            if (session.getState().getValue() == DeliverSessionState.SCOPED ||
                session.getState().getValue() == DeliverSessionState.RESOLVING)
            {
                Configuration source = getExistingConfiguration(session.getSource());
                if ( isChangeSet(source) )
                {
                    // A change-set source is finished by writing the choices back into the change
                    // set and committing it.
                    return handleCommitSessionChangeSet(session, source);
                }
                else
                {
                    // A stream or baseline source produces a new change set on the target, named
                    // by the given title.
                    return handleCommitSessionStreamOrBaseline(session, source, title);
                }
            }
            throw new TeamRepositoryException("Invalid operation on deliver session in state " + session.getState() + ": " + sessionId);
            
        }
        finally
        {
            updateCounter(EXTERNAL_INTERFACE_NAME + "commitSession", startTime);
        }
    }
    
    @Counter
    private String handleCommitSessionChangeSet(final DeliverSession session, final Configuration source) throws TeamRepositoryException
    {
        assert isChangeSet(source);
        assert session.getSource().getItemId().equals(source.getItemId());
        
        long startTime = System.currentTimeMillis();
        try
        {
            // Get the versions to add and delete back to the source change set
            // based on what has been selected/rejected in conflict resolution
            Collection<DeliverSessionVersionInfo> selectedInfos= getInternalVersionInfos(session, false);
            List<String> selectedInfoConcepts = new ArrayList<String>(selectedInfos.size());
            for (DeliverSessionVersionInfo selectedInfo : selectedInfos)
            {
                selectedInfoConcepts.add(selectedInfo.getConcept());
            }
            
            final Map<String,String> versionsToAdd = new HashMap<String,String>();
            final Set<String> conceptsToRemove = new HashSet<String>();
            final Set<String> conceptsToIgnore = new HashSet<String>();
            // Starts with every concept the change set names explicitly; each non-rejected choice
            // is removed below, so rejected concepts and concepts with no info end up ignored at
            // commit.
            final Set<String> unselectedConcepts = new HashSet<String>(getLocalConfigurationManagementService().getExplicitConceptsInConfiguration(source.getId()));
            
            // Versions are read for the chosen concepts from both the change set and its target
            // stream, to decide what the change set still lacks.
            final Map<String,VersionInfoInternal> changeSetInfos = getVersions(source.getId(), selectedInfoConcepts);
            final Configuration target = getExistingConfiguration(session.getTarget());
            final Map<String,VersionInfoInternal> targetInfos = getVersions(target.getId(), selectedInfoConcepts);
            
            // Figure out what versions or deletions actually need to be processed
            for (DeliverSessionVersionInfo selectedInfo : selectedInfos)
            {
                if (!selectedInfo.isRejected())
                {
                    String concept = selectedInfo.getConcept();
                    unselectedConcepts.remove(concept);
                    String selectedVersion = selectedInfo.getVersion();
                    VersionInfoInternal targetInfo = targetInfos.get(concept);
                    VersionInfoInternal changeSetInfo = changeSetInfos.get(concept);
                    
                    // A null choice means removal: when the target lacks the concept it is removed
                    // only if the change set holds a live version, and when the target has it the
                    // change set must record a deletion unless it already does.
                    if (selectedVersion == null)
                    {
                        if (targetInfo == null || targetInfo.equals(DELETED_MARKER))
                        {
                            if (changeSetInfo != null && !changeSetInfo.equals(DELETED_MARKER))
                            {
                                conceptsToRemove.add(concept);
                            }
                        } 
                        else if (changeSetInfo == null || !changeSetInfo.equals(DELETED_MARKER))
                        {
                            conceptsToRemove.add(concept);
                        }
                        continue;
                    } 
                    
                    // A chosen version not already in the target is added unless the change set
                    // holds exactly that version.
                    if (targetInfo == null || targetInfo.equals(DELETED_MARKER) || 
                            !targetInfo.version.equals(selectedVersion))
                    {
                        if (changeSetInfo == null || changeSetInfo.equals(DELETED_MARKER) || 
                                !changeSetInfo.version.equals(selectedVersion))
                        {
                            versionsToAdd.put(concept, selectedVersion);
                        }
                    }
                    else
                    {
                        // Here the target already holds the chosen version; it is still written to
                        // the change set when the change set holds another version.
                        assert (targetInfo != null && targetInfo.version.equals(selectedVersion));
                        if (changeSetInfo == null || !changeSetInfo.version.equals(selectedVersion))
                        {
                            versionsToAdd.put(concept, selectedVersion);
                        }
                    }
                }
            }
            
            // After applying selected versions and deletions, unselected concepts need to be added to the ignore list.
            conceptsToIgnore.addAll(unselectedConcepts);
            
            // The change set is updated only when something differs, but it is committed in either
            // case.
            if (!versionsToAdd.isEmpty() || !conceptsToRemove.isEmpty())
            {
                // Get Url for versions to add
                final Map<String, IVersionInfo> infosToAdd;
                // The participant turns concept and version strings into full version infos; this
                // lookup runs outside the update transaction.
                infosToAdd = getVersionsFromParticipant(source.getId(), versionsToAdd);
                
                // Update source CS
                getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>()
                {
                    @Override
                    public Void run() throws TeamRepositoryException
                    {
                        getInternalConfigurationManagementService().updateConfigurationDuringDelivery(source.getId(), infosToAdd, conceptsToRemove);
                        
                        return null;
                    }
                });
            }
            
            // Commit the source CS during delivery in its own transaction
            getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>()
            {
                @Override
                public Void run() throws TeamRepositoryException
                {
                    getInternalConfigurationManagementService().commitChangeSetDuringDelivery(source.getId(), conceptsToIgnore);
    
                    // Delete the session since it's done;
                    deleteSession(session);
                    
                    return null;
                }
            });
            
            return source.getId();
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "handleCommitSessionChangeSet", startTime);
        }
    }
    
    @Counter
    private String handleCommitSessionStreamOrBaseline(final DeliverSession session, final Configuration source, String title) throws TeamRepositoryException
    {
        assert source.isStream() || source.isBaseline();
        assert source.getItemId().equals(session.getSource().getItemId());

        long startTime = System.currentTimeMillis();
        try
        {
            // The title names the new target change set, so it is required here although
            // commitSession accepts null for change-set sources.
            if (title == null)
            {
                throw new TeamRepositoryException("title is null");
            }
            
            return getTransactionService().runInTransaction(false, new ITransactionRunnable<String>()
            {
                @Override
                public String run() throws TeamRepositoryException
                {
                    // As in the change-set path, defaults are used without being saved when the
                    // session is still SCOPED.
                    Collection<DeliverSessionVersionInfo> selectedInfos = getInternalVersionInfos(session, false);
                    List<String> selectedInfoConcepts = new ArrayList<String>(selectedInfos.size());
                    for (DeliverSessionVersionInfo selectedInfo : selectedInfos)
                    {
                        selectedInfoConcepts.add(selectedInfo.getConcept());
                    }
                    
                    Map<String,IVersionInfo> addedVersions = new HashMap<String,IVersionInfo>();
                    Map<String,String> addedVersionsNeedInfo = new HashMap<String,String>();
                    Set<String> removedConcepts = new HashSet<String>();
                    Configuration target = getExistingConfiguration(session.getTarget());
                    Map<String,VersionInfoInternal> targetInfos = getVersions(target.getId(), selectedInfoConcepts);
                    
                    Collection<ChangeSet> sourceChangeSets = fetchItems(session.getSelectedChangeSets());
                    // Versions carried by the selected change sets are reused as full infos when
                    // the choice matches them, which avoids asking the participant.
                    Map<String,VersionInfoInternal> sourceInfos = getVersionsInChangeSets(sourceChangeSets, false, true);
                    for (DeliverSessionVersionInfo selectedInfo : selectedInfos)
                    {
                        if (!selectedInfo.isRejected())
                        {
                            String concept = selectedInfo.getConcept();
                            String selectedVersion = selectedInfo.getVersion();
                            IVersionInfo sourceInfo = sourceInfos.get(concept);
                            IVersionInfo targetInfo = targetInfos.get(concept);
                            // A deleted or missing target version becomes null, so it compares
                            // equal to a null choice.
                            String targetVersion = ( (targetInfo == null || targetInfo.equals(DELETED_MARKER)) ? null : targetInfo.getVersion() );
                            
                            // For example a null choice with target v1 removes the concept; choice
                            // v2 with target v1 adds v2, taken from the source change sets if they
                            // carry v2 and otherwise resolved through the participant.
                            if (selectedVersion == null)
                            {
                                if (targetVersion != null)
                                {
                                    removedConcepts.add(concept);
                                }
                            }
                            else
                            {
                                if (!selectedVersion.equals(targetVersion))
                                {
                                    if (sourceInfo != null && selectedVersion.equals(sourceInfo.getVersion()))
                                    {
                                        addedVersions.put(concept, sourceInfo);
                                    }
                                    else
                                    {
                                        addedVersionsNeedInfo.put(concept, selectedVersion);
                                    }
                                }
                            }
                        }
                    }

                    if (!addedVersionsNeedInfo.isEmpty())
                    {
                        // Choices that matched no source version are resolved against the target
                        // configuration.
                        addedVersions.putAll(getVersionsFromParticipant(target.getId(), addedVersionsNeedInfo));
                    }
                    
                    // backpointer model awareness
                    Collection<Delta> deltas = getSessionDeltas(session);
                    boolean areAllChangesAccepted = areAllChangesAccepted(selectedInfos, deltas);
                    // Writes the additions and removals to the target as one change set named by
                    // the title; the returned data carries that change set's id and handle.
                    UnReferencedVersionsToConsider update = getInternalConfigurationManagementService().internalUpdateThatReturnsBackgroundJobData(
                        target.getId(), addedVersions, removedConcepts, null, title, false);
                    String targetChangeSetId = update.changeSetId;
                    IChangeSetHandle targetChangeSet = update.changeSetHandle;
                    
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Adding backpointers to " + session.getSelectedChangeSets().size() + " change sets");
                    }
                    
                    // perform the backpointer deed
                    ChangeSet targetChangeSetWorkingCopy = (ChangeSet) fetchItem(targetChangeSet).getWorkingCopy();
                    // The new change set records the selected change sets as merged from;
                    // updateDeliveredChangesForDeliveredChangeSets follows these links later.
                    targetChangeSetWorkingCopy.getMergedFrom().addAll(session.getSelectedChangeSets());
                    
                    getRepositoryItemService().saveItemInTxn(targetChangeSetWorkingCopy);
                    DeliverSession sessionWorkingCopy = (DeliverSession) session.getWorkingCopy();
                    sessionWorkingCopy.setState(DeliverSessionState.DELIVERED_LITERAL);
                    // The target change set is remembered only when every delta was taken
                    // unchanged; its presence is what makes later delivered-change processing also
                    // update the source and other linked streams.
                    if (areAllChangesAccepted)
                    {
                        sessionWorkingCopy.setTargetChangeSet(targetChangeSet);
                    }
                    getRepositoryItemService().saveItemInTxn(sessionWorkingCopy);
                    
                    // schedule async task to update delivered changes for this session
                    DeliveredChangeUpdatesTaskInput taskInput = new DeliveredChangeUpdatesTaskInput(session.getItemId().getUuidValue());
                    // The task runs after the outermost transaction ends, so it finds the session
                    // already saved as DELIVERED.
                    getInternalTransactionService().queuePostOutermostTransactionTask(
                            "com.ibm.team.repository.vvc",
                            "DeliveredChangeUpdatesAsyncTask",
                            new EObject[]{taskInput});
                    
                    // The new target change set's id is returned to commitSession's caller.
                    return targetChangeSetId;
                }
            });
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "handleCommitSessionStreamOrBaseline", startTime);
        }
    }

    /**
     * True when the infos match the deltas one to one: the counts must be equal and each info's
     * version must equal its delta's source version, with an info that has no delta allowed only
     * for a null version.
     */
    private boolean areAllChangesAccepted(Collection<DeliverSessionVersionInfo> selectedInfos, Collection<Delta> deltas)
    {
        if ( selectedInfos.size() != deltas.size() )
        {
            return false;
        }
        Map<String,Delta> deltaMap = new HashMap<String,Delta>(deltas.size());
        for (Delta delta : deltas)
        {
            deltaMap.put(delta.concept, delta);
        }
        for (DeliverSessionVersionInfo selectedInfo : selectedInfos)
        {
            Delta delta = deltaMap.get(selectedInfo.getConcept());
            if ( delta == null )
            {
                if ( selectedInfo.getVersion() != null )
                {
                    return false;
                }
                else
                {
                    continue;
                }
            }
            // For a deletion the delta holds the null marker, so a null choice matches it; for
            // example deltas a at v2 and b deleted match infos a at v2 and b null, while a at v1
            // does not.
            if ( !equals(selectedInfo.getVersion(), delta.sourceVersion.getVersion()) )
            {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void updateDeliveredChanges(final String sessionId) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (sessionId == null)
            {
                throw new TeamRepositoryException("sessionId is null");
            }
            
            debug("updateDeliveredChanges %s", sessionId);
            
            getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
                @Override
                public Void run() throws TeamRepositoryException
                {
                    DeliverSession session;
                    try
                    {
                        // The session may already have been processed and deleted by another
                        // caller, so a missing session is not an error.
                        session = getInternalSession(sessionId);
                    }
                    catch (ItemNotFoundException e1)
                    {
                        debug("updateDeliveredChanges %s finished: session does not exist", sessionId);
                        return null;
                    }
                    // session is of type deliver and in state delivered
                    if (session.getType().getValue() != DeliverOperationType.DELIVER)
                    {
                        throw new TeamRepositoryException("unexpected deliver session type: " + session.getType());
                    }
                    if (session.getState().getValue() != DeliverSessionState.DELIVERED)
                    {
                        throw new TeamRepositoryException("unexpected deliver session state: " + session.getState());
                    }
                    
                    try
                    {
                        // Saving an unchanged working copy still changes the session's stored
                        // state, so another run working on the same session can fail with
                        // StaleDataException, which the outer catch turns into a warning.
                        DeliverSession sessionWorkingCopy = (DeliverSession) session.getWorkingCopy();
                        getRepositoryItemService().saveItem(sessionWorkingCopy);
                        // The session is fetched again so the objects used below match the state
                        // just saved.
                        session = (DeliverSession) getRepositoryItemService().fetchItem(session, IRepositoryItemService.COMPLETE);
                    }
                    catch (ItemNotFoundException e1)
                    {
                        debug("updateDeliveredChanges %s finished: session save reported that it does not exist", sessionId);
                        return null;
                    }
                    getRepositoryItemService().abortTxnIfModified(session);

                    // get source configuration
                    Configuration source = getConfiguration(session.getSource());
                    // A change-set source or a source that no longer exists records nothing, but
                    // the session is still deleted.
                    if (source == null || isChangeSet(source))
                    {
                        warn("updateDeliveredChanges %s: source was/is a change set configuration: %s", sessionId, source);
                    }
                    else
                    {
                        Configuration target = getExistingConfiguration(session.getTarget());
                        // A baseline source whose target is a stream created from it, with the
                        // same creation time as the session, is treated as a new stream: every
                        // change set in the baseline counts as delivered to it.
                        if (source.isBaseline() && target.isStream() && target.getParent() != null
                                && target.getParent().getItemId().equals(source.getItemId())
                                && session.getCreationTime().equals(target.getCreationTime()))
                        {
                            // target is a new stream created from the source baseline
                            updateDeliveredChangesForNewStream(target, source);
                        }
                        else
                        {
                            updateDeliveredChangesForDeliveredChangeSets(session, source, target);
                        }
                    }
                    
                    // everything saved OK, delete the session
                    debug("updateDeliveredChanges %s: deleting session", sessionId);
                    try
                    {
                        // Deletion runs in the same transaction, so the records and the deletion
                        // are saved together; an already deleted session is only logged.
                        deleteSession(session);
                        debug("updateDeliveredChanges %s: deleted", sessionId);
                    }
                    catch (ItemNotFoundException e1)
                    {
                        debug("updateDeliveredChanges %s: did not exist", sessionId);
                    }
                    
                    return null;
                }
            });
        }
        catch (StaleDataException e)
        {
            warn("I lost the race!");
        }
        finally
        {
            updateCounter(INTERNAL_INTERFACE_NAME + "updateDeliveredChanges", startTime);
        }
    }
    
    @Counter
    private void updateDeliveredChangesForNewStream(Configuration newStream, Configuration parentBaseline) throws TeamRepositoryException
    {
        assert newStream != null;
        assert newStream.getType().getValue() == 0;
        assert parentBaseline != null;
        assert parentBaseline.getType().getValue() == 1;
        assert newStream.getParent().getItemId().equals(parentBaseline.getItemId());
        
        long startTime = System.currentTimeMillis();
        try
        {
            IItemType deliverChangeItemType = IItemType.IRegistry.INSTANCE.getItemType(
                VvcmodelPackage.eINSTANCE.getDeliveredChange().getName(), "com.ibm.team.vvc");
            
            BaseChangeSetQueryModel.ChangeSetQueryModel csModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
            // The predicate comes from the configuration service and selects the change sets in
            // the baseline.
            IPredicate predicate = getInternalConfigurationManagementService().getPredicateChangeSetsInConfiguration(parentBaseline, true);
            IItemQuery query = IItemQuery.FACTORY.newInstance(csModel);
            query.filter(predicate);

            IItemQueryResult result = getServerQueryService().queryItems(query, IQueryService.EMPTY_PARAMETERS);
            try
            {
                while (result.hasNext())
                {
                    IItemHandle[] changeSetHandles = result.nextHandles(2048);
                    for (IItemHandle changeSetHandle : changeSetHandles)
                    {
                        DeliveredChange deliverChangeWorkingCopy = (DeliveredChange) deliverChangeItemType.createItem();
                        deliverChangeWorkingCopy.setCreationTime(newStream.getCreationTime());
                        deliverChangeWorkingCopy.setChangeSet((IChangeSetHandle) changeSetHandle);
                        deliverChangeWorkingCopy.setTargetStream(newStream);
                        deliverChangeWorkingCopy.setContextId(IContext.PUBLIC);
                        // Saved within the caller's transaction, so a failure here also keeps the
                        // session from being deleted.
                        getRepositoryItemService().saveItemInTxn(deliverChangeWorkingCopy);
                    }
                }
            }
            finally
            {
                result.close();
            }
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "updateDeliveredChangesForNewStream", startTime);
        }
    }

    @Counter
    private void updateDeliveredChangesForDeliveredChangeSets(DeliverSession session, Configuration source, Configuration target) throws TeamRepositoryException
    {
        assert source.isStream() || source.isBaseline();
        assert target.isStream();
        assert source.getItemId().equals(session.getSource().getItemId());
        assert target.getItemId().equals(session.getTarget().getItemId());
        
        long startTime = System.currentTimeMillis();
        try
        {
            // get set of selected change sets
            Collection<IChangeSetHandle> deliveredChanges = session.getSelectedChangeSets();
            // A session without selected change sets has nothing to record.
            if ( deliveredChanges.isEmpty() )
            {
                return;
            }
            
            // start building up list of effective change sets
            ItemHandleSet<IChangeSetHandle> effectiveChanges = new ItemHandleSet<IChangeSetHandle>();
            
            // initialize the effective configurations iff the delivery is backpointed
            ItemHandleSet<IConfigurationHandle> backpointedConfigurations = null;
            // A non-null set means the delivery produced a target change set that must also be
            // recorded elsewhere.
            if ( session.getTargetChangeSet() != null )
            {
                backpointedConfigurations = new ItemHandleSet<IConfigurationHandle>();
            }
            
            // start a work loop by processing the initial set of change sets
            ItemHandleSet<IChangeSetHandle> changesToBeProcessed = new ItemHandleSet<IChangeSetHandle>(deliveredChanges);
            while ( !changesToBeProcessed.isEmpty() )
            {
                // Takes an arbitrary pending change set; the order does not affect the final set.
                IChangeSetHandle changeSet = changesToBeProcessed.remove();
                // we want all backpointed change sets, for backpointed configurations
                if ( effectiveChanges.add(changeSet) )
                {
                    // add any merged-from change sets to the work list
                    Collection<IChangeSetHandle> backpointedChangeSets = getBackpointedChangeSets(changeSet);
                    if ( !backpointedChangeSets.isEmpty() )
                    {
                        changesToBeProcessed.addAll(backpointedChangeSets);
                        // if present, add backpointed configurations to effective list
                        if (backpointedConfigurations != null)
                        {
                            // The type arguments are given explicitly because nothing in the loop
                            // lets the compiler infer them.
                            for (ChangeSet backpointedChangeSet : this.<ChangeSet, IChangeSetHandle>fetchItems(backpointedChangeSets))
                            {
                                // The stream each linked change set was created on is a candidate
                                // for receiving the target change set.
                                backpointedConfigurations.add(backpointedChangeSet.getParentStream());
                            }
                        }
                    }
                }
            }
            
            // now we want to add the unprocessed changes from the list to the target
            
            // first, remove all change sets already delivered to the target
            Collection<IChangeSetHandle> newEffectiveChanges = queryMissingDeliveredChanges(target, effectiveChanges);

            // next, add these to the set of delivered changes
            addDeliveredChanges(newEffectiveChanges, target);
            
            // if backpointed, incrementally process configurations for their missing changes
            if (backpointedConfigurations != null)
            {
                // apply the delivered change set to the source
                IChangeSetHandle targetChange = session.getTargetChangeSet();
                Collection<IChangeSetHandle> targetChangeSingleton = Collections.singleton(targetChange);
                // The source gets the target change set because the delivery's result now matches
                // it; for a baseline source the record goes to the baseline's parent, see
                // addDeliveredChanges.
                addDeliveredChanges(targetChangeSingleton, source);
                
                // remove any configuration that is still missing some of the delivered change sets
                for (Iterator<IConfigurationHandle> iterator = backpointedConfigurations.iterator(); iterator.hasNext();)
                {
                    IConfigurationHandle backpointedConfiguration = iterator.next();
                    // Checked against the selected change sets only, not the whole expanded set.
                    Collection<IChangeSetHandle> undeliveredChanges = queryMissingDeliveredChanges(backpointedConfiguration, deliveredChanges);
                    if ( !undeliveredChanges.isEmpty() )
                    {
                        iterator.remove();
                    }
                }
                
                // if there are any backpointed configurations remaining, they need to have the target change set added to them
                if ( !backpointedConfigurations.isEmpty() )
                {
                    // The remaining handles are fetched in full because addDeliveredChanges needs
                    // to know whether each is a baseline.
                    Collection<Configuration> configurations = fetchItems(backpointedConfigurations);
                    for (Configuration backpointedConfiguration : configurations)
                    {
                        addDeliveredChanges(targetChangeSingleton, backpointedConfiguration);
                    }
                }
            }
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "updateDeliveredChangesForDeliveredChangeSets", startTime);
        }
    }
    
    @Counter
    private void addDeliveredChanges(final Collection<IChangeSetHandle> changeSetHandles, final Configuration configuration)
            throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (changeSetHandles.isEmpty())
            {
                return;
            }
            
            // for a baseline, the delivered changes are recorded on the baseline's parent
            final IConfigurationHandle configurationHandle = configuration.isBaseline() ? configuration.getParent() : configuration;
            
            // for a baseline, use the baseline's timestamp, otherwise the next timestamp
            final Timestamp creationTime = configuration.isBaseline() ? configuration.getCreationTime() : getNextTimestamp();
            
            if (logger.isDebugEnabled())
            {
                debug("Adding %d DeliveredChanges for %s:", changeSetHandles.size(), configuration);
            }

            getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {    
                @Override
                public Void run() throws TeamRepositoryException
                {
                    Collection<ChangeSet> changeSets = fetchItems(changeSetHandles);
                    // The handle iterator advances alongside the fetched items only to name the
                    // change set in the error message.
                    Iterator<IChangeSetHandle> changeSetHandleIterator = changeSetHandles.iterator();
                    for (ChangeSet changeSet : changeSets) 
                    {
                        if (logger.isDebugEnabled())
                        {
                            debug("  Adding %s", changeSet);
                        }
                        IChangeSetHandle changeSetHandle = changeSetHandleIterator.next();
                        
                        // only committed change sets can be recorded as delivered
                        if ((changeSet == null) || !changeSet.getState().equals(ChangeSetState.COMMITTED_LITERAL)) {
                            throw new TeamRepositoryException("Source changeset is not in a valid state: " + changeSetHandle);
                        }
                        
                        IItemType deliverChangeItemType = IItemType.IRegistry.INSTANCE.getItemType(
                            VvcmodelPackage.eINSTANCE.getDeliveredChange().getName(), "com.ibm.team.vvc");
                        DeliveredChange deliverChangeWorkingCopy = (DeliveredChange) deliverChangeItemType.createItem();
                        deliverChangeWorkingCopy.setChangeSet(changeSet);
                        deliverChangeWorkingCopy.setTargetStream(configurationHandle);
                        deliverChangeWorkingCopy.setCreationTime(creationTime);
                        deliverChangeWorkingCopy.setContextId(IContext.PUBLIC);
                        getRepositoryItemService().saveItemInTxn(deliverChangeWorkingCopy);
                    }
                    return null;
                };        
            });           
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "addDeliveredChanges", startTime);
        }
    }
    
    @Counter
    private Collection<IChangeSetHandle> queryMissingDeliveredChanges(IConfigurationHandle configurationHandle,
        final Collection<IChangeSetHandle> changeSets) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            // A handle may carry no full state, in which case the configuration is fetched.
            Configuration configuration = (Configuration) configurationHandle.getFullState();
            if (configuration == null)
            {
                configuration = (Configuration) fetchItem(configurationHandle);
            }

            BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel model = BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel.ROOT;
            IDataQuery query = IDataQuery.FACTORY.newInstance(model);
            final IPredicate predicate;
            if ( configuration.isBaseline() )
            {
                predicate = model.targetStream()._eq(configuration.getParent())._and(model.creationTime()._ltOrEq(configuration.getCreationTime()));
            }
            else
            {
                predicate = model.targetStream()._eq(configuration);
            }
            // The helper builds the membership predicate and its parameter values for the change
            // set ids.
            LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(model.changeSet().itemId(), query, changeSets);
            query.filter(predicate._and(inHandleList.predicate));
            query.distinct();
            query.select(model.changeSet().itemId());
            Set<UUID> changeSetUuids = new HashSet<UUID>();
            IDataQueryResult result = getServerQueryService().queryData(query, inHandleList.values.toArray());
            try
            {
                while (result.hasNext())
                {
                    changeSetUuids.add(result.nextDataRow().getUUID(0));
                }
            }
            finally
            {
                result.close();
            }
            
            List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
            // Matching is by item id, so any handle object for the same change set counts as
            // delivered.
            for (IChangeSetHandle changeSet : changeSets)
            {
                if (!changeSetUuids.contains(changeSet.getItemId()))
                {
                    changeSetHandles.add(changeSet);
                }
            }
            return changeSetHandles;
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "queryMissingDeliveredChanges", startTime);
        }
    }
    
    /**
     * Fetches the change set to read its merged-from handles, the links written at commit time.
     */
    private Collection<IChangeSetHandle> getBackpointedChangeSets(IChangeSetHandle changeSetHandle) throws TeamRepositoryException
    {
        ChangeSet changeSet = (ChangeSet) fetchItem(changeSetHandle);
        return changeSet.getMergedFrom();
    }

    @Override
    public DeliverSession getInternalSession(String sessionId, com.ibm.team.repository.service.vvc.DeliverSession.Type type)
            throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (sessionId == null)
            {
                throw new TeamRepositoryException("sessionId is null");
            }
            if (type == null)
            {
                throw new TeamRepositoryException("type is null");
            }
            switch (type)
            {
                case deliver:
                    return getInternalSession(sessionId);
                case compare:
                {
                    DeliverSession session = compareSessions.get(sessionId);
                    if (session == null)
                    {
                        throw new ItemNotFoundException("compare session does not exist: " + sessionId);
                    }
                    return session;
                }
                default:
                    throw new TeamRepositoryException("unsupported type: " + type);
            }
        }
        finally
        {
            updateCounter(INTERNAL_INTERFACE_NAME + "getInternalSession", startTime);
        }
    }
    
    @Counter
    private Map<String, VersionInfoInternal> getVersions(String configurationId, Collection<String> concepts) throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            if (concepts.isEmpty())
            {
                return Collections.emptyMap();
            }
            return getInternalConfigurationManagementService().getVersions(configurationId, concepts);
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "getVersions", startTime);
        }
    }
    
    @Counter
    private Map<String, IVersionInfo> getVersionsFromParticipant(String configurationId, Map<String, String> versionsToAdd)
            throws TeamRepositoryException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            LocalConfigurationManagementParticipant participant = getInternalConfigurationManagementService().getParticipant();
            if (participant == null)
            {
                throw new TeamRepositoryException("Could not get participant");
            }
            return participant.getConceptAndVersionURIs(configurationId, versionsToAdd);
        }
        finally
        {
            updateCounter(INTERNAL_CLASS_NAME + "getVersionsFromParticipant", startTime);
        }
    }
    
    private Configuration getValidSourceConfiguration(String sourceId) throws TeamRepositoryException
    {
        Configuration source = getInternalConfigurationManagementService().getConfiguration(sourceId);
        if (source == null)
        {
            // check for a committed change set
            ChangeSet changeSet = getInternalConfigurationManagementService().getInternalChangeSet(sourceId);
            if (changeSet == null)
            {
                throw new ItemNotFoundException("source configuration does not exist: " + sourceId);
            }
            else
            {
                assert (changeSet.getState().getValue() == ChangeSetState.COMMITTED);
                throw new TeamRepositoryException("source change set is already committed: " + sourceId);
            }
        }
        
        if (source.isArchived())
        {
            throw new TeamRepositoryException("source configuration is archived: " + sourceId);
        }
        return source;
    }
    
    /**
     * Configuration type values 2 and 3 count as change sets; every other value is treated as a
     * stream or baseline by the callers.
     */
    private boolean isChangeSet(Configuration configuration)
    {
        if (configuration.getType().getValue() == 2 ||
                configuration.getType().getValue() == 3)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the target, which must exist, be a stream or baseline and not be archived; a
     * baseline is accepted only for compare sessions.
     */
    private Configuration getValidTargetConfiguration(String targetId, com.ibm.team.repository.service.vvc.DeliverSession.Type sessionType)
            throws TeamRepositoryException
    {
        
        Configuration target = getInternalConfigurationManagementService().getConfiguration(targetId);
        if (target == null)
        {
            throw new ItemNotFoundException("target configuration does not exist: " + targetId);
        }
        if ( !(target.isStream() || target.isBaseline()) )
        {
            throw new TeamRepositoryException("target configuration is not a stream or a baseline: " + targetId);
        }
        if (sessionType == com.ibm.team.repository.service.vvc.DeliverSession.Type.deliver && target.isBaseline())
        {
            throw new TeamRepositoryException("target configuration is a baseline: " + targetId);
        }
        if (target.isArchived())
        {
            throw new TeamRepositoryException("target configuration is archived: " + targetId);
        }
        return target;
    }
    
    /**
     * Fetches a persisted session and reports a delivered one as not found, so external calls
     * cannot change a session that is waiting for its delivered changes to be recorded.
     */
    private DeliverSession getExistingPersistedSession(String sessionId)
            throws TeamRepositoryException
    {
        DeliverSession session = getInternalSession(sessionId);
        if ( session.getState().equals(DeliverSessionState.DELIVERED_LITERAL) )
        {
            throw new ItemNotFoundException("deliver session is already delivered: " + sessionId);
        }
        return session;
    }

    /**
     * Compare sessions are looked up first; any other id goes to the repository with the
     * delivered-state check.
     */
    private DeliverSession getExistingSession(String sessionId)
            throws TeamRepositoryException
    {
        DeliverSession session = compareSessions.get(sessionId);
        if (session == null)
        {
            session = getExistingPersistedSession(sessionId);
        }
        return session;
    }
    
    /**
     * Builds a handle from the id string and fetches the complete session; an unknown id throws
     * ItemNotFoundException from the fetch.
     */
    private DeliverSession getInternalSession(String sessionId)
        throws TeamRepositoryException
    {
        UUID sessionUuid = UUID.valueOf(sessionId);
        DeliverSessionHandle sessionHandle = (DeliverSessionHandle) DELIVER_SESSION_ITEM_TYPE.createItemHandle(sessionUuid, null);
        assert (sessionHandle != null);
        return (DeliverSession) fetchItem(sessionHandle);
    }
    
    /**
     * Turns a null answer from the configuration service into ItemNotFoundException naming the
     * handle.
     */
    private Configuration getExistingConfiguration(IConfigurationHandle configurationHandle) throws TeamRepositoryException
    {
        Configuration configuration = getInternalConfigurationManagementService().getConfigurationByHandle(configurationHandle);
        if (configuration == null)
        {
            throw new ItemNotFoundException(configurationHandle);
        }
        return configuration;
    }
    
    /**
     * Unlike getExistingConfiguration this returns null both for a null answer and for
     * ItemNotFoundException, so updateDeliveredChanges can go on when the source is gone.
     */
    private Configuration getConfiguration(IConfigurationHandle configurationHandle) throws TeamRepositoryException
    {
        try
        {
            return getInternalConfigurationManagementService().getConfigurationByHandle(configurationHandle);
        }
        catch (ItemNotFoundException e)
        {
            return null;
        }
    }
    
    /**
     * Same as the handle overload, for an id string.
     */
    private Configuration getExistingConfiguration(String configurationId) throws TeamRepositoryException
    {
        Configuration configuration = getInternalConfigurationManagementService().getConfiguration(configurationId);
        if (configuration == null)
        {
            throw new ItemNotFoundException(configurationId);
        }
        return configuration;
    }
                
    /**
     * Timestamps come from the configuration service so sessions and delivered changes order
     * consistently with configuration times.
     */
    private Timestamp getNextTimestamp()
    {
        return getInternalConfigurationManagementService().getNextTimestamp();
    }
    
    /**
     * Creates one counter per method name: every method declared on the external and internal
     * interfaces, plus this class's methods marked Counter; overloads share a name, so the later
     * put replaces the earlier counter under one key.
     */
    private void createCounters()
    {
        Method[] publicMethods = IDeliveryService.class.getDeclaredMethods();
        for (Method publicMethod : publicMethods)
        {
            String qualifiedName = EXTERNAL_INTERFACE_NAME + publicMethod.getName();
            IRangeCounter counter = getCounterService().createRangeCounter(DELIVERY_SERVICE_GROUP, qualifiedName, DELIVERY_SERVICE_FACET_TIME);
            counters.put(qualifiedName, counter);
        }
        
        Method[] internalMethods = IInternalDeliveryService.class.getDeclaredMethods();
        for (Method internalMethod : internalMethods)
        {
            String qualifiedName = INTERNAL_INTERFACE_NAME + internalMethod.getName();
            IRangeCounter counter = getCounterService().createRangeCounter(DELIVERY_SERVICE_GROUP, qualifiedName, DELIVERY_SERVICE_FACET_TIME);
            counters.put(qualifiedName, counter);
        }
        
        Method[] classMethods = this.getClass().getDeclaredMethods();
        for (Method method : classMethods)
        {
            if (method.isAnnotationPresent(Counter.class))
            {
                String qualifiedName = INTERNAL_CLASS_NAME + method.getName();
                IRangeCounter counter = getCounterService().createRangeCounter(DELIVERY_SERVICE_GROUP, qualifiedName, DELIVERY_SERVICE_FACET_TIME);
                counters.put(qualifiedName, counter);
            }
        }
    }
    
    /**
     * Adds the elapsed milliseconds to the counter for the given key; an unknown key is logged as
     * a warning and the call otherwise goes on.
     */
    private void updateCounter(String methodName, long startTime)
    {
        long endTime = System.currentTimeMillis();
        IRangeCounter counter = counters.get(methodName);
        if (counter == null)
        {
            logger.warn("no counter for " + methodName);
        }
        else
        {
            getCounterService().updateCounter(counter, endTime - startTime);
        }
    }

    /**
     * Services are looked up on every call rather than cached in fields.
     */
    private ILocalConfigurationManagementService getLocalConfigurationManagementService()
    {
        return getService(ILocalConfigurationManagementService.class);
    }
    
    private com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService getInternalConfigurationManagementService()
    {
        return getService(com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService.class);
    }
    
    private ICounterService getCounterService()
    {
        return getService(ICounterService.class);
    }
    
    private ITransactionService getTransactionService()
    {
        return getService(ITransactionService.class);
    }
    
    private IInternalTransactionService getInternalTransactionService()
    {
        return getService(IInternalTransactionService.class);
    }
    
    private IServerQueryService getServerQueryService()
    {
        return getService(IServerQueryService.class);
    }
    
    private IRepositoryItemService getRepositoryItemService()
    {
        return getService(IRepositoryItemService.class);
    }
    
    /**
     * A set of item handles keyed by item id, so two handle objects for the same item count as one
     * element; adding a second handle for an item replaces the stored handle but returns false.
     */
    private static class ItemHandleSet<T extends IItemHandle> extends AbstractSet<T> implements Set<T>, Cloneable
    {
        private final HashMap<UUID,T> map;
        
        /**
         * Elements are added one by one, so duplicates in the collection collapse by item id.
         */
        public ItemHandleSet(Collection<? extends T> collection)
        {
            map = new HashMap<UUID,T>(collection.size());
            addAll(collection);
        }
        
        public ItemHandleSet()
        {
            map = new HashMap<UUID,T>();
        }
        
        /**
         * Returns and removes the first object in this set's iteration order.
         */
        public T remove()
        {
            // Throws NoSuchElementException when the set is empty; the work loop checks isEmpty
            // before calling it.
            T next = iterator().next();
            map.remove(next.getItemId());
            return next;
        }
        
        @Override
        public Iterator<T> iterator()
        {
            return map.values().iterator();
        }
        
        @Override
        public int size()
        {
            return map.size();
        }
        
        @Override
        public boolean add(T handle)
        {
            // The map's put replaces the stored handle even when the item was already present.
            if (map.put(handle.getItemId(), handle) == null)
            {
                return true;
            }
            return false;
        }
        
        @Override
        public void clear()
        {
            map.clear();
        }
        
        @Override
        public Object clone()
        {
            // Builds a new set from the stored handles instead of using Object.clone.
            return new ItemHandleSet<T>(map.values());
        }
        
        @Override
        public boolean contains(Object object)
        {
            try
            {
                // An object that is not an item handle is reported as absent rather than throwing.
                return map.containsKey(((IItemHandle) object).getItemId());
            }
            catch (ClassCastException e)
            {
                return false;
            }
        }
        
        @Override
        public boolean isEmpty()
        {
            return map.isEmpty();
        }
        
        @Override
        public boolean remove(Object object)
        {
            try
            {
                // Removal is by item id, so any handle for the same item removes the stored one.
                if (map.remove(((IItemHandle) object).getItemId()) != null)
                {
                    return true;
                }
                return false;
            }
            catch (ClassCastException e)
            {
                return false;
            }
        }
    }
}
