/*
 * Creates and drives sessions that deliver or compare change sets between configurations (streams,
 * baselines and change set configurations). Deliver sessions are saved as repository items and own
 * a target change set in the target stream, while compare sessions live only in the in-memory
 * compareSessions map, which every session lookup checks before the repository. A deliver session
 * from a stream or baseline normally goes through createSession, setSessionSelectedChangeSets
 * (which makes it scoped), getSessionDeltas, applySessionDeltas and finally commitSession, which
 * commits the target change set, records primal change sets and deletes the session. Most public
 * methods run inside CounterHelper under COUNTER_GROUP, and database work goes through
 * transactions and a DeliveryServiceDAO built on the transaction's connection.
 */
package com.ibm.team.repository.service.cm.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IConfigurationData;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.ItemHandleMap;
import com.ibm.team.repository.common.util.ItemHandleSet;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.cm.Delta;
import com.ibm.team.repository.service.cm.IConfigurationAwareItemChange;
import com.ibm.team.repository.service.cm.IDeliverSession;
import com.ibm.team.repository.service.cm.IDeliverSessionHandle;
import com.ibm.team.repository.service.cm.IDeliveryService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.CounterHelper;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.DeliveryServiceDAO;
import com.ibm.team.repository.service.internal.vvc.ConfigurationManagementService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverOperationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliverSessionQueryModel;
import com.ibm.team.repository.service.vvc.IChangeSetService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IPLEEnablementCacheProvider;
import com.ibm.team.repository.service.vvc.model.IChangeSet;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services this class reads through getService; activate looks up most of them, and
 * getDeliveryServiceDAO looks up IComponentMetadataProviderManagerService on each call.
 * repositoryItemService and counterService, used throughout, are inherited rather than declared
 * here.
 */
@Service(requiredServices = {
        IRepositoryItemService.class,
        IComponentService.class,
        IComponentMetadataProviderManagerService.class,
        IPLEEnablementCacheProvider.class,
        ICounterService.class,
        ITransactionService.class,
        IInternalTransactionService.class,
        IServerQueryService.class,
        IChangeSetService.class,
        IInternalChangeSetService.class,
        IConfigurationAwareRepositoryItemService.class,
        IConfigurationManagementService.class
})
@ServiceName("Delivery Service for 0.6 configuration-aware change sets")
@ServiceDescription("This service provides an API to create and manage delivery sessions for applications that use 0.6 configuration-aware item persistence. See <link>repository:com.ibm.team.repository.service.cm.IDeliveryService</link>")
@ServiceMotivation("This service has APIs to compare or deliver one or more change sets from a stream or baseline to a stream or to commit a changeset to its target stream.")
@Visibility("public")
@Comment("A service to create and manage delivery sessions for 0.6 configuration-aware change sets.")
public class DeliveryService extends AbstractConfigurationAwareService
implements IDeliveryService, IInternalDeliveryService
{
    // Collaborator references are null before activate and after deactivate, so every public
    // method depends on the service being active.
    private ITransactionService transactionService;
    private IInternalTransactionService internalTransactionService;
    private IServerQueryService serverQueryService;
    private IChangeSetService changeSetService;
    private IInternalChangeSetService internalChangeSetService;
    private IConfigurationAwareRepositoryItemService configurationAwareRepositoryItemService;
    private IConfigurationManagementService configurationManagementService;

    /**
     * Compare sessions are not persisted but kept in memory.
     */
    private Map<UUID,DeliverSession> compareSessions;

    // deleteSession makes at most this many deletion attempts on StaleDataException, pausing 100
    // ms between them: with 5, that is four pauses, about 400 ms of waiting, before the fifth
    // failure is rethrown.
    private static final int MAX_DELETE_ATTEMPTS = 5;

    /**
     * The deletes running with the component check relaxed, and the value the property had before
     * the first of them; the property is shared by all threads, so both are guarded by the class.
     */
    private static int relaxedDeletes;
    // A null value means the property was unset before the first relaxed delete, so the last one
    // to finish clears it instead of restoring a value.
    private static String previousValue;

    // Group name under which CounterHelper records each operation; every operation adds its own
    // name, such as "createSession" or "getChangeSetsDelta".
    public static final String COUNTER_GROUP = "DeliveryService";


    // Calls super.activate() first, then resolves each collaborator. The compare session map is
    // created anew, so compare sessions never outlive one activation of the service.
    @Override
    protected void activate()
    {
        super.activate();
        transactionService = (ITransactionService) getService(ITransactionService.class);
        internalTransactionService = (IInternalTransactionService) getService(IInternalTransactionService.class);
        serverQueryService = (IServerQueryService) getService(IServerQueryService.class);
        changeSetService = (IChangeSetService) getService(IChangeSetService.class);
        internalChangeSetService = (IInternalChangeSetService) getService(IInternalChangeSetService.class);
        configurationAwareRepositoryItemService = (IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class);
        configurationManagementService = (IConfigurationManagementService) getService(IConfigurationManagementService.class);

        // A concurrent map, because requests on different threads add, read and remove compare
        // sessions without any other locking.
        compareSessions = new ConcurrentHashMap<UUID,DeliverSession>();
    }

    // Drops every collaborator and all in-memory compare sessions before super.deactivate(), the
    // reverse order of activate.
    @Override
    protected void deactivate()
    {
        transactionService = null;
        internalTransactionService = null;
        serverQueryService = null;
        changeSetService = null;
        internalChangeSetService = null;
        configurationAwareRepositoryItemService = null;
        configurationManagementService = null;

        compareSessions = null;

        super.deactivate();
    }

    // Validates the arguments, resolves and checks both configurations, then picks the starting
    // state and selection before building the session. Deliver sessions also get a target change
    // set and are saved in a transaction; compare sessions get a generated id and stay in memory
    // only. For example, a deliver session whose source is a change set configuration starts
    // scoped with that change set selected and reuses it as its target change set, so no new
    // change set is created.
    @Override
    public IDeliverSession createSession(
            final IDeliverSession.Type type,
            final IConfigurationHandle sourceConfigurationHandle,
            final IConfigurationHandle targetConfigurationHandle,
            final String title) throws TeamRepositoryException
    {
        return CounterHelper.call(counterService, COUNTER_GROUP, "createSession",
                new CounterHelper.Callable<IDeliverSession, TeamRepositoryException>()
                {
            @Override
            public IDeliverSession call(CounterHelper helper) throws TeamRepositoryException
            {
                // Only deliver and compare are accepted; any other type fails here before a
                // configuration is fetched.
                if (type == null)
                    throw new IllegalArgumentException("type must not be null");
                if (
                        !(type == IDeliverSession.Type.deliver
                        || type == IDeliverSession.Type.compare))
                    throw new IllegalArgumentException("invalid type: " + type);

                if (title == null)
                    throw new IllegalArgumentException("title must not be null");

                // The source is checked first because the target rules, and whether the target
                // handle may be null, depend on whether the source is a change set configuration.
                final Configuration sourceConfiguration = getValidSourceConfiguration(sourceConfigurationHandle, type);
                final Configuration targetConfiguration = getValidTargetConfiguration(targetConfigurationHandle, type, sourceConfiguration);

                // Default for a deliver from a stream or baseline: initialized with nothing
                // selected, which stays so until setSessionSelectedChangeSets is called.
                DeliverSessionState tempInitialState = DeliverSessionState.INITIALIZED_LITERAL;
                Collection<IChangeSetHandle> tempInitialSelectedChangeSets = Collections.emptyList();

                // A change set source is scoped at once, for either session type, with its own
                // change set as the only selection.
                if (sourceConfiguration.isChangeSet())
                {
                    tempInitialState = DeliverSessionState.SCOPED_LITERAL;
                    tempInitialSelectedChangeSets = Collections.singletonList(sourceConfiguration.getChangeSet());
                }
                else if (type == IDeliverSession.Type.compare)
                {
                    // A compare between a stream or baseline and a target is scoped at creation
                    // with every change set in the source and not in the target, so a compare
                    // session needs no later selection step.
                    tempInitialState = DeliverSessionState.SCOPED_LITERAL;
                    tempInitialSelectedChangeSets = getChangeSetsDelta(sourceConfiguration, targetConfiguration, true);
                }

                final DeliverSessionState initialState = tempInitialState;
                final Collection<IChangeSetHandle> initialSelectedChangeSets = tempInitialSelectedChangeSets;

                // The session is built in memory here; for compare sessions it is never saved,
                // which is why the item id and modified time are set by hand further down.
                final DeliverSession session = (DeliverSession) DeliverSessionHandle.ITEM_TYPE.createItem();
                // Creation time comes from ConfigurationManagementService.getNextTimestamp, and
                // compare sessions reuse the same value as their modified time.
                Timestamp now = ConfigurationManagementService.getNextTimestamp();
                session.setCreationTime(now);
                session.setCreator(getAuthenticatedContributor());
                session.setContextId(IContext.PUBLIC);
                // Deliver sessions store the deliver operation type; compare sessions leave the
                // type unset, and fetchSessions relies on the stored type when it queries
                // persisted sessions.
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
                session.setSource(sourceConfiguration);
                session.setTarget(targetConfiguration);
                session.setTitle(title);
                session.setState(initialState);
                session.getSelectedChangeSets().addAll(initialSelectedChangeSets);

                // A deliver needs a change set in the target to collect the delivered states: a
                // change set source reuses its own change set, otherwise a change set named after
                // the title and marked as not user created is made in the target configuration.
                if (type == IDeliverSession.Type.deliver)
                {
                    IChangeSetHandle targetChangeSetHandle;

                    if (sourceConfiguration.isChangeSet())
                        targetChangeSetHandle = sourceConfiguration.getChangeSet();
                    else
                    {
                        IChangeSet changeSet = (IChangeSet) ChangeSet.ITEM_TYPE.createItem();
                        changeSet.setName(title);
                        changeSet.setUserCreated(false);
                        // The new change set is created by changeSetService before, and outside,
                        // the transaction that saves the session.
                        targetChangeSetHandle = changeSetService.createChangeSet(changeSet, targetConfiguration);
                    }
                    session.setTargetChangeSet(targetChangeSetHandle);
                }

                if (type == IDeliverSession.Type.deliver)
                {
                    // Only deliver sessions reach the repository; the returned item is the saved
                    // copy, not the local session object.
                    return (IDeliverSession) transactionService.runInTransaction(false, new ITransactionRunnable<IDeliverSession>()
                            {
                        @Override
                        public IDeliverSession run() throws TeamRepositoryException
                        {
                            return (IDeliverSession) repositoryItemService.saveItem(session);
                        }
                            });
                }
                else
                {
                    // Compare sessions get a locally generated id and are stored under it, so
                    // fetchSession, deleteSession and the other lookups find them in the map
                    // rather than in the repository.
                    assert type == IDeliverSession.Type.compare;
                    session.setItemId(UUID.generate());
                    session.setModified(now);
                    compareSessions.put(session.getItemId(), session);

                    return session;
                }
            }
                });
    }

    // Fetches the source and accepts only a stream, baseline or change set configuration that is
    // not archived. A change set configuration must point to an existing change set, and for a
    // deliver that change set must not be committed already; a committed one may still be
    // compared. All failures are IllegalArgumentException.
    private Configuration getValidSourceConfiguration(IConfigurationHandle sourceConfigurationHandle, IDeliverSession.Type type) throws TeamRepositoryException
    {
        if (sourceConfigurationHandle == null)
            throw new IllegalArgumentException("sourceConfigurationHandle must not be null");

        Configuration source = (Configuration) fetchItem(sourceConfigurationHandle);
        if (!source.isStream() && !source.isBaseline() && !source.isChangeSet())
            throw new IllegalArgumentException("sourceConfigurationHandle must refer to a stream, baseline or change set configuration: " + sourceConfigurationHandle);

        if (source.isArchived())
            throw new IllegalArgumentException("sourceConfigurationHandle must not refer to an archived configuration: " + source);

        if (source.isChangeSet())
        {
            IChangeSetHandle changeSetHandle = source.getChangeSet();
            if (changeSetHandle == null)
                throw new IllegalArgumentException("sourceConfigurationHandle as a change set configuration must refer to a change set: " + sourceConfigurationHandle);

            IChangeSet changeSet;
            try
            {
                // A missing change set is reported as an illegal argument rather than letting
                // ItemNotFoundException escape.
                changeSet = (IChangeSet) fetchItem(changeSetHandle);
            }
            catch (ItemNotFoundException exception)
            {
                throw new IllegalArgumentException("sourceConfigurationHandle as a change set configuration must refer to an existing change set: " + sourceConfigurationHandle);
            }

            if (type == IDeliverSession.Type.deliver && changeSet.getState() == ChangeSetState.COMMITTED_LITERAL)
                throw new IllegalArgumentException("sourceConfigurationHandle must not refer to an already committed change set: " + sourceConfigurationHandle);
        }

        return source;
    }

    // Resolves the target from the already validated source. For a change set source the target is
    // always the source's parent stream, so the handle may be null or must name that parent; for
    // example, passing any other stream fails. For a stream or baseline source the handle is
    // required, must differ from the source, and must be a stream for a deliver or a stream or
    // baseline for a compare, and not archived.
    private Configuration getValidTargetConfiguration(IConfigurationHandle targetConfigurationHandle, IDeliverSession.Type type, Configuration sourceConfiguration) throws TeamRepositoryException
    {
        assert type == IDeliverSession.Type.deliver || type == IDeliverSession.Type.compare;
        assert sourceConfiguration != null;
        assert sourceConfiguration.isStream() || sourceConfiguration.isBaseline() || sourceConfiguration.isChangeSet();
        assert !sourceConfiguration.isArchived();

        if (sourceConfiguration.isChangeSet())
        {
            if (targetConfigurationHandle != null && !targetConfigurationHandle.sameItemId(sourceConfiguration.getParent()))
                throw new IllegalArgumentException("targetConfigurationHandle must either be null or refer to the source configuration's parent stream if source configuration is a change set configuration");

            // The parent is fetched even when the caller passed its handle, so the returned
            // configuration is always a full item.
            return (Configuration) fetchItem(sourceConfiguration.getParent());
        }
        else
        {
            if (targetConfigurationHandle == null)
                throw new IllegalArgumentException("targetConfigurationHandle must not be null if source configuration is a stream or baseline");

            // Compared by item id before fetching, so naming the source as its own target fails
            // without a repository read.
            if (targetConfigurationHandle.getItemId().equals(sourceConfiguration.getItemId()))
                throw new IllegalArgumentException("targetConfigurationHandle must not refer to the same configuration as source configuration: " + targetConfigurationHandle);

            Configuration target = (Configuration) fetchItem(targetConfigurationHandle);

            switch (type)
            {
            case deliver:
                if (!target.isStream())
                    throw new IllegalArgumentException("target configuration must be a stream if type is \"deliver\": " + target);
                break;

            case compare:
                if (!target.isStream() && !target.isBaseline())
                    throw new IllegalArgumentException("target configuration must be a stream or baseline if type is \"compare\": " + target);
                break;

            default:
                throw new IllegalArgumentException("unexpected deliver session type: " + type);
            }

            if (target.isArchived())
                throw new IllegalArgumentException("target configuration must not be archived: " + target);

            return target;
        }
    }

    // Removes a compare session from the map, or deletes a persisted session, retrying on
    // StaleDataException. A handle that matches nothing is not an error, because
    // deletePersistedSession returns quietly on ItemNotFoundException.
    @Override
    public void deleteSession(final IDeliverSessionHandle sessionHandle) throws TeamRepositoryException
    {
        CounterHelper.run(counterService, COUNTER_GROUP, "deleteSession", new CounterHelper.Runnable<TeamRepositoryException>()
                {
            @Override
            public void run(CounterHelper helper) throws TeamRepositoryException
            {
                if (sessionHandle == null)
                    throw new IllegalArgumentException("sessionHandle must not be null");

                // Map.remove returns the removed session, so a non-null result means it was a
                // compare session and nothing persisted needs deleting.
                if (compareSessions.remove(sessionHandle.getItemId()) != null)
                    return;

                // Attempts count from 1; on StaleDataException attempts 1 to 4 pause and retry,
                // and the exception from attempt 5 is rethrown to the caller.
                int attempt = 1;
                while (true)
                {
                    try
                    {
                        deletePersistedSession(sessionHandle);
                        return;
                    }
                    catch (StaleDataException e)
                    {
                        if (attempt == MAX_DELETE_ATTEMPTS)
                            throw e;
                    }

                    try
                    {
                        // An interrupt only cuts the pause short; the loop carries on with the
                        // next attempt.
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                    }

                    ++attempt;
                }
            }
                });
    }

    // Fetches the session and leaves it alone if it no longer exists or its state value is 3.
    // Otherwise, in one transaction, it may delete the target change set, clears the selected
    // change sets with a save, and then deletes the session item.
    private void deletePersistedSession(final IDeliverSessionHandle sessionHandle) throws TeamRepositoryException
    {
        final DeliverSession session;
        try
        {
            session = (DeliverSession) fetchItem(sessionHandle);
        }
        catch (ItemNotFoundException exception)
        {
            return;
        }

        // Returns before opening a transaction when the state value is 3, so such a session is
        // never removed here.
        if (session.getState().getValue() == 3)
            return;

        transactionService.runInTransaction(false, new ITransactionRunnable<Void>()
                {
            @Override
            public Void run() throws TeamRepositoryException
            {
                // The same state test is repeated inside the transaction on the session fetched
                // before it.
                if (session.getState().getValue() != 3)
                {
                    IChangeSet targetChangeSet = null;
                    try
                    {
                        // A target change set that no longer exists is treated as nothing to
                        // delete.
                        targetChangeSet = (IChangeSet) fetchItem(session.getTargetChangeSet());
                    }
                    catch (ItemNotFoundException e)
                    {
                    }

                    // The target change set is deleted only if it still exists, its state value is
                    // not 2, and its configuration differs from the session's source
                    // configuration.
                    if
                    (
                            targetChangeSet != null
                            && targetChangeSet.getState().getValue() != 2
                            && !session.getSource().sameItemId(targetChangeSet.getConfiguration())
                    )
                        changeSetService.deleteChangeSet(session.getTargetChangeSet());
                }

                // The selection is emptied and saved through a working copy before the delete,
                // inside the same transaction; an empty selection skips that save.
                if (!session.getSelectedChangeSets().isEmpty())
                {
                    DeliverSession sessionWorkingCopy = (DeliverSession) session.getWorkingCopy();
                    sessionWorkingCopy.getSelectedChangeSets().clear();
                    repositoryItemService.saveItem(sessionWorkingCopy);
                }

                repositoryItemService.deleteItem(session);

                return null;
            }
                });
    }

    // Returns a compare session from memory when present, otherwise the persisted session. A
    // persisted session in the delivered state is reported as ItemNotFoundException, so callers
    // see it as gone.
    @Override
    public IDeliverSession fetchSession(final IDeliverSessionHandle sessionHandle) throws TeamRepositoryException
    {
        return (IDeliverSession) CounterHelper.call(counterService, COUNTER_GROUP, "fetchSession",
                new CounterHelper.Callable<IDeliverSession, TeamRepositoryException>()
                {
            @Override
            public IDeliverSession call(CounterHelper helper) throws TeamRepositoryException
            {
                if (sessionHandle == null)
                    throw new IllegalArgumentException("sessionHandle must not be null");

                DeliverSession session = compareSessions.get(sessionHandle.getItemId());
                if (session != null)
                    return session;

                session = (DeliverSession) fetchItem(sessionHandle);

                if (session.getState().equals(DeliverSessionState.DELIVERED_LITERAL))
                    throw new ItemNotFoundException(sessionHandle);

                return session;
            }
                });
    }

    // A null type returns both kinds and a null creator returns every creator. Persisted deliver
    // sessions come from a query on state value not 3 and type value 1, with an optional creator
    // filter, and are added before any compare sessions from memory.
    @SuppressWarnings("resource")
    @Override
    public Collection<IDeliverSession> fetchSessions(final IDeliverSession.Type type, final IContributorHandle creatorHandle) throws TeamRepositoryException
    {
        return CounterHelper.call(counterService, COUNTER_GROUP, "fetchSessions",
                new CounterHelper.Callable<Collection<IDeliverSession>, TeamRepositoryException>()
                {
            @Override
            public Collection<IDeliverSession> call(CounterHelper helper) throws TeamRepositoryException
            {
                Collection<IDeliverSession> sessions = new ArrayList<IDeliverSession>();

                if (type == null || type == IDeliverSession.Type.deliver)
                {
                    BaseDeliverSessionQueryModel.DeliverSessionQueryModel model = BaseDeliverSessionQueryModel.DeliverSessionQueryModel.ROOT;
                    IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

                    IPredicate predicate = model.state()._eq(3)._not()._and(model.type()._eq(1));
                    Object[] parameters;
                    if (creatorHandle != null)
                    {
                        // The creator is passed as a query argument rather than built into the
                        // predicate, so parameters must hold exactly the one handle here and be
                        // empty otherwise.
                        predicate = predicate._and(model.creator()._eq(query.newItemHandleArg()));
                        parameters = new Object[] { creatorHandle };
                    }
                    else
                    {
                        parameters = IQueryService.EMPTY_PARAMETERS;
                    }
                    query.filter(predicate);

                    // The result is closed by try-with-resources, which is why the resource
                    // warning is suppressed on the method.
                    try (IItemQueryResult result = serverQueryService.queryItems(query, parameters);)
                    {
                        while (result.hasNext())
                        {
                            // Handles are fetched and turned into complete items in batches of at
                            // most 2048, so a large result never needs all items at once.
                            IItemHandle[] handles = result.nextHandles(2048);
                            IItem[] items = repositoryItemService.fetchItems(handles, IRepositoryItemService.COMPLETE);
                            for (IItem item : items)
                                sessions.add((IDeliverSession) item);
                        }
                    }
                }

                if (type == null || type == IDeliverSession.Type.compare)
                {
                    if (creatorHandle != null)
                    {
                        // Compare sessions are matched to the creator by item id of their stored
                        // creator.
                        for (DeliverSession session : compareSessions.values())
                            if (session.getCreator().getItemId().equals(creatorHandle.getItemId()))
                                sessions.add(session);
                    }
                    else
                        sessions.addAll(compareSessions.values());
                }

                return sessions;
            }
                });
    }

    // Fetches the session, so a missing or delivered session fails first, then reports which
    // change sets it may deliver.
    @Override
    public Collection<IChangeSetHandle> getSessionDeliverableChangeSets(final IDeliverSessionHandle sessionHandle) throws TeamRepositoryException
    {
        return CounterHelper.call(counterService, COUNTER_GROUP, "getSessionDeliverableChangeSets",
                new CounterHelper.Callable<Collection<IChangeSetHandle>, TeamRepositoryException>()
                {
            @Override
            public Collection<IChangeSetHandle> call(CounterHelper helper) throws TeamRepositoryException
            {
                IDeliverSession session = fetchSession(sessionHandle);

                return getDeliverableChangeSets(session);
            }
                });
    }

    // For a deliver session the answer is computed afresh on each call: a change set source yields
    // only its own change set, and a stream or baseline source yields every change set in the
    // source and not in the target. For a compare session it is the selection fixed at creation.
    private Collection<IChangeSetHandle> getDeliverableChangeSets(
            IDeliverSession session) throws TeamRepositoryException
    {
        switch (session.getSessionType())
        {
        case deliver:
            IConfiguration source = (IConfiguration) fetchItem(session.getSource());
            if (source.isChangeSet())
                return Collections.singletonList(source.getChangeSet());

            return getChangeSetsDelta(source, session.getTarget(), true);

        case compare:
            return session.getSelectedChangeSets();

        default:
            throw new IllegalArgumentException("unknown session type: " + session.getSessionType());
        }
    }

    // Checks the session before the change set argument, so a bad session is reported even when
    // changeSetHandles is empty. For a change set source the only accepted input is exactly its
    // own change set, returned with no dependencies. Otherwise each given change set maps to the
    // change sets it depends on that are not in the target stream.
    @Override
    public Map<IChangeSet, Collection<IChangeSet>> getSessionChangeSetDependencies(final IDeliverSessionHandle sessionHandle, final Collection<IChangeSetHandle> changeSetHandles) throws TeamRepositoryException
    {
        return CounterHelper.call(counterService, COUNTER_GROUP, "getSessionChangeSetDependencies",
                new CounterHelper.Callable<Map<IChangeSet, Collection<IChangeSet>>, TeamRepositoryException>()
                {
            @Override
            public Map<IChangeSet, Collection<IChangeSet>> call(CounterHelper helper) throws TeamRepositoryException
            {
                IDeliverSession session = fetchSession(sessionHandle);

                if (changeSetHandles == null || changeSetHandles.isEmpty())
                    throw new IllegalArgumentException("changeSetHandles must not be null or empty");

                // Records how many change sets were asked for on this call's counter.
                helper.setValue("changeSetHandles", changeSetHandles.size());

                Configuration source = (Configuration) fetchItem(session.getSource());
                if (source.isChangeSet())
                {
                    IChangeSet changeSet = (IChangeSet) fetchItem(source.getChangeSet());
                    // a change set source only accepts its own single change set
                    if (changeSetHandles.size() > 1 || !source.getChangeSet().sameItemId(changeSetHandles.iterator()
                            .next()))
                        throw new TeamRepositoryException("unexpected changeSetHandles");

                    return Collections.singletonMap(changeSet, Collections.<IChangeSet> emptyList());
                }

                Map<IChangeSet, Collection<IChangeSet>> dependencies = internalChangeSetService.getAllChangeSetDependenciesNotInStream(
                        session.getTarget(), changeSetHandles, true);

                // A map with fewer entries than inputs means some handles had no change set; for
                // example, three handles yielding two entries fail with ItemNotFoundException.
                if (dependencies.size() < changeSetHandles.size())
                    throw new ItemNotFoundException("one or more of the change sets do not exist");

                return dependencies;
            }
                });
    }

    // Replaces a deliver session's selection after strict checks and marks it scoped. Only deliver
    // sessions with a stream or baseline source are accepted; each handle must be non-null, exist
    // and be deliverable, and the selection must contain every dependency that the target stream
    // lacks. Nothing is saved unless every check passes.
    @Override
    public void setSessionSelectedChangeSets(
            final IDeliverSessionHandle sessionHandle,
            final Collection<IChangeSetHandle> changeSetHandles)
                    throws TeamRepositoryException
                    {
        CounterHelper.run(counterService, COUNTER_GROUP, "setSessionSelectedChangeSets",
                new CounterHelper.Runnable<TeamRepositoryException>()
                {
            @Override
            public void run(CounterHelper helper) throws TeamRepositoryException
            {
                // The session is fetched before the argument checks, so an unknown or delivered
                // session fails first.
                final IDeliverSession session = fetchSession(sessionHandle);

                if (changeSetHandles == null || changeSetHandles.isEmpty())
                    throw new IllegalArgumentException("changeSetHandles must not be null or empty");
                helper.setValue("changeSetHandles", changeSetHandles.size());

                if (session.getSessionType() != IDeliverSession.Type.deliver)
                    throw new IllegalArgumentException("sessionHandle must refer to a deliver session");

                Configuration source = (Configuration) fetchItem(session.getSource());
                if (source.isChangeSet())
                    throw new IllegalArgumentException("source must not be a change set configuration");

                // Deliverable change sets are computed once and held in an ItemHandleSet so each
                // selected handle is checked against the same snapshot.
                Set<IChangeSetHandle> deliverables = new ItemHandleSet(getDeliverableChangeSets(session));

                for (IChangeSetHandle changeSetHandle : changeSetHandles)
                {
                    if (changeSetHandle == null)
                        throw new IllegalArgumentException("changeSetHandles must not contain null");

                    if (!repositoryItemService.itemExists(changeSetHandle))
                        throw new ItemNotFoundException(changeSetHandle);

                    if (!deliverables.contains(changeSetHandle))
                        throw new IllegalArgumentException("change set is not deliverable: " + changeSetHandle);
                }

                Set<IChangeSetHandle> changeSetHandlesSet = new ItemHandleSet(changeSetHandles);
                Map<IChangeSet, Collection<IChangeSet>> dependencies =
                        internalChangeSetService.getAllChangeSetDependenciesNotInStream(session.getTarget(), changeSetHandles, true);

                // Each missing dependency fails the call; for example, selecting only B where B
                // depends on A, and A is not in the target, fails with a message naming B and A,
                // while selecting both A and B passes.
                for (Map.Entry<IChangeSet, Collection<IChangeSet>> dependency : dependencies.entrySet())
                    for (IChangeSet dep : dependency.getValue())
                        if (!changeSetHandlesSet.contains(dep))
                            throw new IllegalArgumentException("changeSetHandles is missing dependency of\n" + dependency.getKey() + " on\n" + dep);

                // The previous selection is replaced wholesale, not merged, and the state is set
                // to scoped even when it already was.
                transactionService.runInTransaction(false, new ITransactionRunnable<Void>()
                        {
                    @Override
                    public Void run() throws TeamRepositoryException
                    {
                        DeliverSession sessionWorkingCopy = (DeliverSession) session.getWorkingCopy();
                        sessionWorkingCopy.getSelectedChangeSets().clear();
                        sessionWorkingCopy.getSelectedChangeSets().addAll(changeSetHandles);
                        sessionWorkingCopy.setState(DeliverSessionState.SCOPED_LITERAL);
                        repositoryItemService.saveItem(sessionWorkingCopy);
                        return null;
                    }
                        });
            }
                });
                    }

    // Fetches the session, which checks the compare map first, then computes its deltas.
    @Override
    public Collection<Delta> getSessionDeltas(final IDeliverSessionHandle sessionHandle) throws TeamRepositoryException
    {
        return CounterHelper.call(counterService, COUNTER_GROUP, "getSessionDeltas",
                new CounterHelper.Callable<Collection<Delta>, TeamRepositoryException>()
                {
            @Override
            public Collection<Delta> call(CounterHelper helper) throws TeamRepositoryException
            {
                IDeliverSession session = fetchSession(sessionHandle);

                return getSessionDeltas(session);
            }
                });
    }

    // Requires a scoped session. Collects the source changes per item in one of three ways
    // depending on the source kind and session type, fetches the target's current change for the
    // same items, marks conflicts, and turns every item whose source and target differ into a
    // DeltaWithChangeData. An empty list is returned when no source changes are found, for example
    // a scoped deliver with an empty selection.
    private Collection<Delta> getSessionDeltas(IDeliverSession session) throws TeamRepositoryException
    {
        if (session.getSessionState() != IDeliverSession.State.scoped)
            throw new IllegalArgumentException("Session must be in scoped state: " + session);

        IConfiguration source = (IConfiguration) fetchItem(session.getSource());
        IConfiguration target = (IConfiguration) fetchItem(session.getTarget());

        trace(">getSessionDeltas: source: %s", source);
        trace(">getSessionDeltas: target: %s", target);

        // Both stay null when no branch below applies, which happens for a deliver from a stream
        // or baseline with no selected change sets.
        Map<IConfigurationAwareItemHandle, List<IConfigurationAwareItemChange>> deltaSourceChanges = null;
        Set<IConfigurationAwareItemHandle> conflictCheckHandles = null;

        if (source.isChangeSet())
        {
            assert session.getSelectedChangeSets().size() == 1;
            assert source.getChangeSet().sameItemId(session.getSelectedChangeSets().get(0));

            // For a change set source only the latest change of each item is taken, each with its
            // previous state attached.
            deltaSourceChanges = getChangesRelativeToState(session.getSelectedChangeSets(), IChangeSetService.ChangesScope.latest, true);

            // Only need to check for conflicts against the item-state versions we need to deliver
            conflictCheckHandles = deltaSourceChanges.keySet();
        }
        else if (session.getSessionType() == IDeliverSession.Type.compare)
        {
            // All changes of each item in the selection are collected, so one item may map to
            // several changes.
            deltaSourceChanges = getChangesRelativeToState(session.getSelectedChangeSets(), IChangeSetService.ChangesScope.all, true);

            // To check for conflicts we keep track of ALL item-state versions comprising each
            // change set in the session regardless of how few item-state versions are returned
            // in the deltas.
            conflictCheckHandles = new ItemHandleSet(deltaSourceChanges.keySet());

            // Items changed only by incoming change sets are added to the deltas with
            // their current state in the source.
            Collection<IChangeSetHandle> incomingChangeSets = getChangeSetsDelta(target, source, true);
            // Incoming change sets are those in the target and not in the source; only their item
            // handles are used below, so previous states are not requested.
            Map<IConfigurationAwareItemHandle, List<IConfigurationAwareItemChange>> incomingChanges = getChangesRelativeToState(incomingChangeSets, IChangeSetService.ChangesScope.latest, false);

            if (!incomingChanges.isEmpty())
            {
                // Additional handles are items touched only by incoming change sets; they were
                // never added to conflictCheckHandles, so they take no part in conflict checks.
                List<IConfigurationAwareItemHandle> additionalHandles = new ArrayList<IConfigurationAwareItemHandle>();
                for (IConfigurationAwareItemHandle handle : incomingChanges.keySet())
                {
                    if (!conflictCheckHandles.contains(handle))
                    {
                        additionalHandles.add(handle);
                    }
                }

                if (!additionalHandles.isEmpty())
                {
                    // These items take the source's current state, which for an item deleted in
                    // the source may be no change at all.
                    Map<IConfigurationAwareItemHandle, IConfigurationAwareItemChange> additionalChanges = getChanges(source, additionalHandles, IConfigurationAwareRepositoryItemService.ConfigurationChangesScope.current, true);

                    for (IConfigurationAwareItemHandle configurationAwareItemHandle : additionalHandles)
                    {
                        // getChangesRelativeToState returns Collections.emptyMap() when nothing is
                        // found, which cannot be modified, so a HashMap replaces it before the
                        // first put.
                        if (deltaSourceChanges.isEmpty())
                        {
                            deltaSourceChanges = new HashMap<IConfigurationAwareItemHandle, List<IConfigurationAwareItemChange>>();
                        }
                        IConfigurationAwareItemChange additionalItemChange = additionalChanges.get(configurationAwareItemHandle);
                        // A null list marks an item with no current state in the source; it later
                        // yields a delete delta if the target has the item, and no delta if it
                        // does not.
                        deltaSourceChanges.put(configurationAwareItemHandle,
                                additionalItemChange == null ? null : Collections
                                        .singletonList(additionalItemChange));
                    }
                }
            }
        }
        else if (!session.getSelectedChangeSets().isEmpty())
        {
            // For a deliver from a stream or baseline the live key set is used, so conflict checks
            // cover every item the selected change sets touch.
            deltaSourceChanges = getChangesRelativeToState(session.getSelectedChangeSets(), IChangeSetService.ChangesScope.all, true);

            // In this case we do not want the conflictCheckHandles to be restricted to the item-state
            // versions we will be delivering. This is because our definition of a conflict is not restricted to
            // the item-state versions that we will be delivering.
            conflictCheckHandles = deltaSourceChanges.keySet();
        }

        if (deltaSourceChanges == null || deltaSourceChanges.isEmpty())
        {
            trace("<getSessionDeltas: []");
            return Collections.<Delta> emptyList();
        }

        // The target's current state of each item, with its previous state, keyed the same way as
        // the source changes.
        Map<IConfigurationAwareItemHandle, IConfigurationAwareItemChange> deltaTargetChanges =  getChanges(target, deltaSourceChanges.keySet(), IConfigurationAwareRepositoryItemService.ConfigurationChangesScope.current, true);

        Set<IConfigurationAwareItemHandle> conflictingHandles = new ItemHandleSet();

        // For a change set source only the first change in each list is compared, and the conflict
        // is recorded under its state handle.
        if (source.isChangeSet())
        {
            for (List<IConfigurationAwareItemChange> deltaSourceChangeList : deltaSourceChanges.values())
            {
                IConfigurationAwareItemChange deltaSourceChange = deltaSourceChangeList.get(0);
                IConfigurationAwareItemHandle deltaSourceHandle = deltaSourceChange.getStateHandle();

                if (isChangeSetConflict(deltaSourceChange, deltaTargetChanges.get(deltaSourceHandle)))
                    conflictingHandles.add(deltaSourceHandle);
            }
        }
        else
        {
            // Every handle here came from the source change lists, so sourceChanges is never null;
            // the conflict is recorded under the first change's state handle.
            for (IConfigurationAwareItemHandle outgoingHandle : conflictCheckHandles)
            {
                List<IConfigurationAwareItemChange> sourceChanges = deltaSourceChanges.get(outgoingHandle);
                if (isStreamConflict(sourceChanges, deltaTargetChanges.get(outgoingHandle), source))
                    conflictingHandles.add(sourceChanges.get(0).getStateHandle());
            }
        }

        // One delta per source item, skipping items whose delta type is Null, that is absent on
        // both sides or at the same state id on both.
        List<Delta> deltas = new ArrayList<Delta>();

        for (Map.Entry<IConfigurationAwareItemHandle, List<IConfigurationAwareItemChange>> entry : deltaSourceChanges.entrySet())
        {
            IConfigurationAwareItemHandle sourceHandle = entry.getKey();
            // A null list gives a null source change; otherwise the list is collapsed into one
            // change, as createSourceChange describes.
            IConfigurationAwareItemChange sourceChange = entry.getValue() == null ? null : createSourceChange(entry.getValue());
            IConfigurationAwareItemChange targetChange = deltaTargetChanges.get(sourceHandle);

            Delta.Type deltaType = getDeltaTypeFromSourceToTarget(sourceChange, targetChange);
            if (deltaType == Delta.Type.Null)
                continue;


            DeltaWithChangeData delta = new DeltaWithChangeData();
            delta.type = deltaType;
            delta.itemHandle = (IConfigurationAwareItemHandle) ItemUtil.newItemHandle(sourceHandle, false);
            delta.sourceState = ConfigurationAwareItemChange.getStateHandle(sourceChange);
            // sourceType and targetType describe the step from each side's previous state to its
            // current one, computed by getDeltaTypeFromPrevious.
            delta.sourceType = getDeltaTypeFromPrevious(sourceChange);
            delta.targetState = ConfigurationAwareItemChange.getStateHandle(targetChange);
            delta.targetType = getDeltaTypeFromPrevious(targetChange);
            delta.isConflict = conflictingHandles.contains(sourceHandle);

            // The configuration data carries the source change's change set id, ignored and
            // internal flags and configuration id; applySessionDeltas reads it back when copying
            // the state. Deltas with no source change carry no data.
            if (sourceChange != null)
            {
                // Create the configuration data from the sourceChange and pass it into the delta
                IChangeSetHandle changeSetHandle = (sourceChange.getChangeSetHandle() == null) ? null
                        : sourceChange.getChangeSetHandle();
                UUID changeSetId = changeSetHandle == null ? null : changeSetHandle.getItemId();

                IConfigurationHandle configuration = sourceChange.getConfiguration();
                UUID configId = null;
                if (configuration != null)
                {
                    configId = configuration.getItemId();
                }

                IConfigurationData configData = IConfigurationData.FACTORY.makeIgnoredInternal(changeSetId,
                        sourceChange.isIgnored(), sourceChange.isInternal(), configId);
                delta.setConfigurationData(configData);
            }

            deltas.add(delta);
        }

        trace("<getSessionDeltas: %s", deltas);
        return deltas;
    }

    // For example, [ignored, ignored] gives true, [ignored, not ignored] gives false, and null or
    // an empty list gives false.
    private boolean ignoreSourceChange(List<IConfigurationAwareItemChange> changes)
    {
        // True only when there are changes and every one of them is ignored
        if (changes == null || changes.isEmpty())
            return false;

        for (IConfigurationAwareItemChange change : changes)
        {
            if (!change.isIgnored())
                return false;
        }

        return true;
    }

    // The returned change is a new ConfigurationAwareItemChange built from the first change's
    // fields, so the lists in the delta map keep their own flags; only the ignored flag reflects
    // the whole list.
    private IConfigurationAwareItemChange createSourceChange(List<IConfigurationAwareItemChange> changes)
    {
        // Wrap the source changes in the top level item change to put out in the delta and pass
        // down along with chain ItemState.ignored if all changes in list are ignored
        IConfigurationAwareItemChange baseChange = changes.get(0);
        boolean ingore = ignoreSourceChange(changes);

        IConfigurationAwareItemChange configAwareChange = new ConfigurationAwareItemChange(baseChange.getStateHandle(), baseChange.getConfiguration(),
                baseChange.getChangeSetHandle(), baseChange.getContributorHandle(), baseChange.getTimestamp(),
                baseChange.isCurrent(), baseChange.isDeleted(), ingore, baseChange.isInternal(), baseChange.getPrevious());

        return configAwareChange;
    }

    // Returns false on the first source change whose state, previous state or item predecessor the
    // target already holds, or whose previous state is ignored, and true as soon as the target is
    // deleted while that source change is not. An ignored target change is never a conflict. If no
    // source change decides it, the last test, ConfigurationAwareItemChange.hasStateHandle with a
    // null handle, decides: a match gives false, anything else true.
    private boolean isStreamConflict(List<IConfigurationAwareItemChange> sourceChanges, IConfigurationAwareItemChange targetChange, IConfiguration source) throws TeamRepositoryException
    {
        trace(">isStreamConflict: targetChange: %s", targetChange);

        if (targetChange != null && targetChange.isIgnored())
        {
            trace("<isStreamConflict: false - targetChange is null or ignored");
            return false;
        }

        for (IConfigurationAwareItemChange sourceChange : sourceChanges)
        {
            trace(">isStreamConflict: sourceChange: %s", sourceChange);

            // A target already at this source state means the source adds nothing new for the
            // item.
            if (ConfigurationAwareItemChange.hasStateHandle(targetChange, sourceChange.getStateHandle()))
            {
                trace("<isStreamConflict: false - targetChange and sourceChange have equivalent state handles");
                return false;
            }

            // A target at the state this change started from means the target has not moved since,
            // so the change applies cleanly.
            if (sourceChange.getPrevious() != null && ConfigurationAwareItemChange.hasStateHandle(targetChange, sourceChange.getPrevious().getStateHandle()))
            {
                trace("<isStreamConflict: false - targetChange and sourceChange.previous have equivalent state handles");
                return false;
            }

            if (sourceChange.getPrevious() != null && sourceChange.getPrevious().isIgnored())
            {
                trace("<isStreamConflict: false - sourceChange.previous is ignored");
                return false;
            }

            // The source state is read from the repository, in the source configuration, only
            // after the cheaper handle comparisons have failed, since each call costs a fetch.
            IConfigurationAwareItem sourceItem = fetchState(sourceChange.getStateHandle(), source);
            trace(">isStreamConflict: sourceItem: %s", sourceItem);

            // Only auditable items have a predecessor state; simple items skip this check.
            if (sourceItem.isAuditable())
            {
                IAuditableHandle sourceItemPredecessorState = ((IAuditable) sourceItem).getPredecessorState();
                if (sourceItemPredecessorState != null && ConfigurationAwareItemChange.hasStateHandle(targetChange, (IConfigurationAwareItemHandle) sourceItemPredecessorState))
                {
                    trace("<isStreamConflict: false - targetChange and sourceItem.predecessorState have equivalent state handles");
                    return false;
                }
            }

            if (targetChange != null && targetChange.isDeleted() && !sourceChange.isDeleted())
            {
                trace("<isStreamConflict: true - targetChange and change are differently deleted");
                return true;
            }
        }

        if (ConfigurationAwareItemChange.hasStateHandle(targetChange, (IConfigurationAwareItemHandle) null))
        {
            trace("<isStreamConflict: false - targetChange is null or deleted");
            return false;
        }
        else
        {
            trace("<isStreamConflict: true");
            return true;
        }
    }

    // Decides a conflict for one change from a change set source. No conflict when the target
    // change is ignored or equal to the source. A source with no previous state conflicts only if
    // the target has a state. Otherwise it conflicts when the target differs from the source's
    // previous state and is newer; for example, a previous state at time 10 and a different target
    // state at time 12 conflict, while one at time 8 does not.
    private boolean isChangeSetConflict(IConfigurationAwareItemChange sourceChange, IConfigurationAwareItemChange targetChange)
    {
        trace(">isChangeSetConflict: targetChange: %s", targetChange);

        if (targetChange != null && targetChange.isIgnored())
        {
            trace("<isChangeSetConflict: false - targetChange is null or ignored");
            return false;
        }

        trace(">isChangeSetConflict: sourceChange: %s", sourceChange);

        if (ConfigurationAwareItemChange.itemStatesEqual(sourceChange, targetChange))
        {
            trace("<isChangeSetConflict: false - targetChange and sourceChange states are equivalent");
            return false;
        }

        if (sourceChange.getPrevious() == null)
        {
            boolean isConflict = targetChange != null && targetChange.getStateHandle() != null;
            trace("<isChangeSetConflict: %s - source state has no predecessor and target state %s", isConflict, (isConflict ? "exists" : "does not exist"));
            return isConflict;
        }

        if
        (
                targetChange != null
                && !ConfigurationAwareItemChange.itemStatesEqual(sourceChange.getPrevious(), targetChange)
                && targetChange.getTimestamp().after(sourceChange.getPrevious().getTimestamp())
        )
        {
            trace("<isChangeSetConflict: true - target state is newer than source.previous state and source.previous & target states differ");
            return true;
        }

        trace("<isChangeSetConflict: false");
        return false;
    }

    // Asks for the changes of the given items in one configuration and keys each returned change
    // by its state handle. Empty input or no returned changes give an immutable empty map without
    // a call or map allocation.
    private Map<IConfigurationAwareItemHandle, IConfigurationAwareItemChange> getChanges(
            IConfigurationHandle configurationHandle,
            Collection<IConfigurationAwareItemHandle> itemHandles,
            IConfigurationAwareRepositoryItemService.ConfigurationChangesScope scope,
            boolean includePrevious) throws TeamRepositoryException
            {
        if (itemHandles.isEmpty())
            return Collections.emptyMap();

        IConfigurationAwareItemChange[] changes = configurationAwareRepositoryItemService.getChangesInConfiguration(configurationHandle, itemHandles, scope, includePrevious);
        if (changes.length == 0)
            return Collections.emptyMap();

        ItemHandleMap map = new ItemHandleMap();
        for (IConfigurationAwareItemChange change : changes)
            map.put(change.getStateHandle(), change);

        return map;
            }

    // Groups the changes of the given change sets by state handle into lists kept in the order the
    // service returns them; for example, changes c1 on item A, c2 on item B and c3 on item A give
    // {A: [c1, c3], B: [c2]}. An empty collection of change sets skips the service call and gives
    // an immutable empty map.
    private Map<IConfigurationAwareItemHandle, List<IConfigurationAwareItemChange>> getChangesRelativeToState(
            Collection<? extends IChangeSetHandle> changeSetHandles,
            IChangeSetService.ChangesScope scope,
            boolean includePrevious) throws TeamRepositoryException
            {
        if (changeSetHandles.isEmpty())
            return Collections.emptyMap();

        IConfigurationAwareItemChange[] changes = changeSetService.getChangesRelativeToState(changeSetHandles, scope, includePrevious);
        if (changes.length == 0)
            return Collections.emptyMap();

        ItemHandleMap map = new ItemHandleMap();
        for (IConfigurationAwareItemChange change : changes)
        {
            List<IConfigurationAwareItemChange> list = (List<IConfigurationAwareItemChange>) map.get(change.getStateHandle());
            if (list == null)
            {
                list = new ArrayList<IConfigurationAwareItemChange>();
                map.put(change.getStateHandle(), list);
            }
            list.add(change);
        }

        return map;
            }

    // Null when both sides are absent or deleted, or share a state id; Delete when only the target
    // has a state; Add when only the source has one; Change when both have different states.
    private Delta.Type getDeltaTypeFromSourceToTarget(IConfigurationAwareItemChange sourceChange, IConfigurationAwareItemChange targetChange)
    {
        if (ConfigurationAwareItemChange.isNullOrDeleted(sourceChange))
        {
            if (ConfigurationAwareItemChange.isNullOrDeleted(targetChange))
                return Delta.Type.Null;
            else
                return Delta.Type.Delete;
        }
        else if (ConfigurationAwareItemChange.isNullOrDeleted(targetChange))
            return Delta.Type.Add;

        else if (sourceChange.getStateHandle().sameStateId(targetChange.getStateHandle()))
            return Delta.Type.Null;

        else
            return Delta.Type.Change;
    }

    // Compares a change with its own previous state: a state with no previous gives Add, a
    // deletion of an existing state gives Delete, a new state over an older one gives Change, and
    // a null change gives Null.
    private Delta.Type getDeltaTypeFromPrevious(IConfigurationAwareItemChange sourceChange)
    {
        return getDeltaTypeFromSourceToTarget(sourceChange, sourceChange == null ? null : sourceChange.getPrevious());
    }

    // Returns a list the same length and order as itemHandles, holding for each item the newest
    // state shared by the session's selected change sets and the target, or null. For example,
    // input [A, B, C] with ancestors found only for A and C gives [ancestorA, null, ancestorC].
    // The session must be scoped.
    @Override
    public List<IConfigurationAwareItemHandle> getSessionCommonAncestors(final IDeliverSessionHandle sessionHandle,
            final List<IConfigurationAwareItemHandle> itemHandles)
                    throws TeamRepositoryException
                    {
        return CounterHelper.call(counterService, COUNTER_GROUP, "getSessionCommonAncestors",
                new CounterHelper.Callable<List<IConfigurationAwareItemHandle>, TeamRepositoryException>()
                {
            @Override
            public List<IConfigurationAwareItemHandle> call(CounterHelper helper) throws TeamRepositoryException
            {
                if (sessionHandle == null)
                    throw new IllegalArgumentException("Delivery session is null");

                if (itemHandles == null)
                    throw new IllegalArgumentException("ItemHandles is null");

                // Records the number of items asked for on this call's counter.
                helper.setValue("itemHandles", itemHandles.size());

                final IDeliverSession session = fetchSession(sessionHandle);

                if (session.getSessionState() != IDeliverSession.State.scoped)
                    throw new TeamRepositoryException("sessionHandle must refer to a session that is in scoped state");

                // The ancestor search runs inside a transaction because it reads state data
                // through the transaction's mediator.
                List<IConfigurationAwareItemHandle> ancestorVersions = internalTransactionService.runInTransaction(true,
                        new IRepositoryRunnable<List<IConfigurationAwareItemHandle>>()
                        {
                            @Override
                            public List<IConfigurationAwareItemHandle> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
                            {
                                List<IConfigurationAwareItemHandle> ancVersions = new ArrayList<IConfigurationAwareItemHandle>();
                                RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
                                IConfigurationAwareItemChange sourceItemChanges[] = txMediator.getChangesInChangeSets(
                                        session.getSelectedChangeSets(),
                                        itemHandles,
                                        IChangeSetService.ChangesScope.latest,
                                        false);

                                // One entry per latest change found in the selected change sets;
                                // items with no change there produce no entry, and non-auditable
                                // states produce a null entry.
                                for (IConfigurationAwareItemChange sourceItemChange : sourceItemChanges)
                                    ancVersions.add(getLowestCommonAncestor(sourceItemChange.getStateHandle(), session, mediator));

                                return ancVersions;
                            }
                        });

                // Construct finalAncestorVersions that is
                // sorted appropriately with the input itemHandles
                //
                List<IConfigurationAwareItemHandle> finalAncestorVersions = new ArrayList<IConfigurationAwareItemHandle>(
                        itemHandles.size());
                // Results are matched back to the input by item id with a nested scan, and the
                // first non-null ancestor for the item wins.
                for (IConfigurationAwareItemHandle itemHandle : itemHandles)
                {
                    boolean found = false;
                    for (IConfigurationAwareItemHandle ancestorVersion : ancestorVersions)
                    {
                        if (ancestorVersion != null && itemHandle.getItemId().equals(ancestorVersion.getItemId()))
                        {
                            found = true;
                            finalAncestorVersions.add(ancestorVersion);
                            break;
                        }
                    }
                    if (!found)
                    {
                        finalAncestorVersions.add(null);
                    }
                }

                return finalAncestorVersions;
            }
                });

                    }

    // A non-auditable state has no history, so it yields null. If the target already holds the
    // same state, the source state is the answer. Otherwise both histories are walked newest
    // first: the newest pending state is taken and its predecessor and merge predecessor are added
    // to its lineage, until a state is reached from both sides or one lineage runs out. For
    // example, if the red walk takes S3 with predecessor S2, and S2 was already reached from the
    // target, S2 is returned.
    private IConfigurationAwareItemHandle getLowestCommonAncestor(IConfigurationAwareItemHandle sourceStateHandle, IDeliverSession session, RdbRepositoryDataMediator mediator) throws TeamRepositoryException
    {
        if (!sourceStateHandle.isAuditable())
            return null;

        IConfiguration configuration = (IConfiguration) fetchItem(session.getTarget());
        // The item's state in the target is found by fetching the state handle under the target
        // configuration.
        IConfigurationAwareItemHandle targetItemHandle = (IConfigurationAwareItemHandle) fetchStateHandle(sourceStateHandle, configuration);
        if (sourceStateHandle.sameStateId(targetItemHandle))
            return sourceStateHandle;

        // Walk the source (red) and target (blue) lineages back, newest state first,
        // until a state is reached from both sides
        ItemContainer itemContainer = new ItemContainer(mediator);
        IConfigurationAwareItemHandle[] itemHandles = new IConfigurationAwareItemHandle[2];
        itemContainer.putAndCheck(LineageColor.RED, sourceStateHandle);
        // A non-null result here would mean the target state was already seen on the source side.
        IConfigurationAwareItemHandle commonAncestor = itemContainer.putAndCheck(LineageColor.BLUE, targetItemHandle);
        while (itemContainer.shouldProceed() && commonAncestor == null)
        {
            ItemWithLineage itemWithLineage = itemContainer.pollLast();
            // An empty queue ends the search with no ancestor.
            if (itemWithLineage == null)
                return commonAncestor;

            IAuditable auditableItem = (IAuditable) itemWithLineage.configAwareItem;
            itemHandles[0] = (IConfigurationAwareItemHandle) auditableItem.getPredecessorState();
            itemHandles[1] = (IConfigurationAwareItemHandle) auditableItem.getMergePredecessorState();
            commonAncestor = itemContainer.putAndCheck(itemWithLineage.color, itemHandles);
        }

        return commonAncestor;
    }

    // Marks which history a state was reached from: RED for the source side and BLUE for the
    // target side.
    private static enum LineageColor
    {
        RED,
        BLUE;
    }

    // Pairs a fetched state with the lineage that reached it, so the walk knows which side a
    // polled state extends.
    static class ItemWithLineage
    {
        IConfigurationAwareItem configAwareItem;

        LineageColor color;

        ItemWithLineage(IConfigurationAwareItem configAwareItem, LineageColor color)
        {
            this.configAwareItem = configAwareItem;
            this.color = color;
        }
    }

    // Holds the pending frontier of the two-sided history walk for one item, fetching states
    // through the transaction's mediator. It remembers the colour of each queued state and counts
    // pending states per colour.
    static class ItemContainer
    {
        /**
         * State id to colour for states queued and not yet polled.
         */
        private Map<UUID, LineageColor> lineageMap;

        /**
         * Pending states ordered by modified time, oldest first, so pollLast always returns the
         * newest.
         */
        private TreeSet<ItemWithLineage> itemWithLineageSet;

        private RdbRepositoryDataMediator mediator;

        /**
         * Number of pending states per colour, kept in step with additions and polls.
         */
        private int blueCount = 0;

        private int redCount = 0;

        /**
         * Only modified time and the two predecessor links are fetched, which is all the ordering
         * and the walk read.
         */
        private String[] properties = { IItem.MODIFIED_PROPERTY, IAuditable.PREDECESSOR_STATE_PROPERTY, IAuditable.MERGE_PREDECESSOR_STATE_PROPERTY };

        ItemContainer(RdbRepositoryDataMediator mediator)
        {
            this.mediator = mediator;
            lineageMap = new HashMap<UUID, LineageColor>(5);
            itemWithLineageSet = new TreeSet<ItemWithLineage>(new Comparator<ItemWithLineage>()
                    {
                public int compare(ItemWithLineage o1, ItemWithLineage o2)
                {
                    if (o1.configAwareItem.modified().getTime() == o2.configAwareItem.modified().getTime())
                        return 0;
                    else
                        return o1.configAwareItem.modified().getTime() < o2.configAwareItem.modified().getTime()
                        ? -1
                                : 1;
                }
                    });
        }

        /**
         * Once either lineage has no pending states, polled states are no longer in lineageMap, so
         * no further meeting can be detected and the walk stops.
         */
        public boolean shouldProceed()
        {
            if (blueCount != 0 && redCount != 0)
                return true;

            return false;
        }

        private void incrementCount(LineageColor color)
        {
            if (color.equals(LineageColor.BLUE))
                blueCount++;
            else
                redCount++;
        }

        private void decrementCount(LineageColor color)
        {
            if (color.equals(LineageColor.BLUE))
                blueCount--;
            else
                redCount--;
        }

        /**
         * Removes the newest pending state, forgets its colour and lowers that colour's count;
         * returns null when nothing is pending.
         */
        public ItemWithLineage pollLast()
        {
            ItemWithLineage itemWithLineage = itemWithLineageSet.pollLast();
            if (itemWithLineage != null)
            {
                LineageColor color = lineageMap.remove(itemWithLineage.configAwareItem.getStateId());
                decrementCount(color);
            }

            return itemWithLineage;
        }

        /**
         * Each non-null handle is fetched; a state not yet seen is queued under the given colour,
         * one already queued under the other colour becomes a candidate, and one already queued
         * under the same colour is ignored. Among several candidates the one with the latest
         * modified time is returned, or null if none.
         */
        public IConfigurationAwareItemHandle putAndCheck(LineageColor color, IConfigurationAwareItemHandle... configAwareitemHandles)
                throws TeamRepositoryException
                {
            // newest state already seen in the other lineage
            IConfigurationAwareItem candidateMatch = null;

            for (IConfigurationAwareItemHandle configAwareitemHandle : configAwareitemHandles)
            {
                if (configAwareitemHandle != null)
                {
                    IConfigurationAwareItem configurationAwareItem = (IConfigurationAwareItem) mediator.fetchState(configAwareitemHandle,
                            properties);
                    LineageColor existingColor = lineageMap.get(configAwareitemHandle.getStateId());

                    if (existingColor == null)
                    {
                        lineageMap.put(configurationAwareItem.getStateId(), color);
                        itemWithLineageSet.add(new ItemWithLineage(configurationAwareItem, color));
                        incrementCount(color);
                    }
                    else if (existingColor != color)
                    {
                        // candidate match found
                        // return the max
                        if (candidateMatch == null || candidateMatch.modified().getTime() < configurationAwareItem.modified().getTime())
                            candidateMatch = configurationAwareItem;
                    }
                }
            }

            return candidateMatch;
                }
    }

    // Resolves an item's state handle as seen from the given configuration by running the fetch
    // under a duplicated service context with that configuration set. The previous context is
    // restored in finally, so the caller's context is unchanged even when the fetch throws.
    IItemHandle fetchStateHandle(IItemHandle itemHandle, IConfiguration configuration) throws TeamRepositoryException
    {
        TeamServiceContext context = TeamServiceContext.duplicateContext();
        TeamServiceContext savedContext = TeamServiceContext.setCurrent(context);
        try
        {
            context.setConfiguration(configuration);
            return repositoryItemService.fetchStateHandle(itemHandle);
        }
        finally
        {
            TeamServiceContext.setCurrent(savedContext);
        }
    }

    // Commits a scoped deliver session and returns the committed change set. Compare sessions are
    // rejected by id before any fetch. A change set source commits that change set directly, while
    // a stream or baseline source commits the target change set and records its provenance.
    @Override
    public IChangeSetHandle commitSession(final IDeliverSessionHandle sessionHandle) throws TeamRepositoryException
    {
        return CounterHelper.call(counterService, COUNTER_GROUP, "commitSession",
                new CounterHelper.Callable<IChangeSetHandle, TeamRepositoryException>()
                {
            @Override
            public IChangeSetHandle call(CounterHelper helper) throws TeamRepositoryException
            {
                if (sessionHandle == null)
                    throw new IllegalArgumentException("sessionHandle must not be null");

                if (compareSessions.containsKey(sessionHandle.getItemId()))
                    throw new IllegalArgumentException("sessionHandle must refer to a session that is of type deliver");

                final IDeliverSession session = fetchSession(sessionHandle);

                if (session.getSessionState() != IDeliverSession.State.scoped)
                    throw new IllegalArgumentException("sessionHandle must refer to a session that is in scoped state");

                final Configuration source = (Configuration) fetchItem(session.getSource());

                if (source.isChangeSet())
                    return handleCommitSessionChangeSet(session, source);

                return handleCommitSessionStreamOrBaseline(session, source);
            }
                });
    }

    // Computes the deltas and whether the target change set matches them exactly before the
    // transaction opens. In one transaction it commits the target change set, adds the selected
    // change sets to its merged-from list, copies their primal change sets to it, possibly adds
    // itself as a primal in the target stream, and deletes the session.
    private IChangeSetHandle handleCommitSessionStreamOrBaseline(final IDeliverSession session, final Configuration source) throws TeamRepositoryException
    {
        assert source.isStream() || source.isBaseline();
        assert source.sameItemId(session.getSource());

        final IChangeSet targetChangeSet = (IChangeSet) fetchItem(session.getTargetChangeSet());

        Collection<Delta> deltas = getSessionDeltas(session);
        final boolean areAllChangesAccepted = areAllChangesAccepted(targetChangeSet, deltas);

        IRepositoryRunnable<IChangeSetHandle> txBlock = new IRepositoryRunnable<IChangeSetHandle>()
        {
            @Override
            public IChangeSetHandle run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
            {
                IChangeSetHandle changeSetHandle = changeSetService.commitChangeSet(session.getTargetChangeSet());

                // The committed change set is fetched again after the commit and edited through a
                // working copy, so the merged-from list is saved on the committed item.
                IChangeSet targetChangeSetWorkingCopy = (IChangeSet) fetchItem(changeSetHandle).getWorkingCopy();
                targetChangeSetWorkingCopy.getMergedFrom().addAll(session.getSelectedChangeSets());
                repositoryItemService.saveItemInTxn(targetChangeSetWorkingCopy);

                // Get Primal ChangeSet IDs and add them to the target change set
                Set<UUID> primals = getDeliveryServiceDAO(txMediator).getChangeSetPrimals(session.getSelectedChangeSets(), source);

                // Primals are recorded against a stream: a baseline source uses its parent
                // stream's id, and a stream source uses its own id.
                UUID configId = source.isBaseline() ? source.getParent().getItemId() : source.getItemId();

                getDeliveryServiceDAO(txMediator).addChangeSetPrimals(targetChangeSet.getItemId(), primals, configId);

                // If the target change set does not match the delivered changes exactly,
                // it is also recorded as its own primal in the target stream
                if (!areAllChangesAccepted)
                    getDeliveryServiceDAO(txMediator).addChangeSetPrimals(targetChangeSet.getItemId(),
                            targetChangeSet.getItemId(), session.getTarget().getItemId());

                // delete the session
                repositoryItemService.deleteItemInTxn(session.getItemHandle());

                return changeSetHandle;
            }
        };

        return (IChangeSetHandle) internalTransactionService.runInTransaction(false, txBlock);
    }

    // True when the target change set's latest changes match the deltas: each change for an item
    // with a delta must be at that delta's source state, and each change for an item without a
    // delta must be null or deleted. Fewer changes than deltas fails at once; for example, three
    // deltas against two changes gives false.
    private boolean areAllChangesAccepted(IChangeSet targetChangeSet, Collection<Delta> deltas) throws TeamRepositoryException
    {
        IConfigurationAwareItemChange[] changes = changeSetService.getChangesRelativeToState(Collections.singleton(targetChangeSet), IChangeSetService.ChangesScope.latest, false);
        if (changes.length < deltas.size())
            return false;

        ItemHandleMap map = new ItemHandleMap();
        for (Delta delta : deltas)
            map.put(delta.itemHandle, delta);

        for (IConfigurationAwareItemChange change : changes)
        {
            Delta delta = (Delta) map.get(change.getStateHandle());
            if (delta == null)
            {
                if (!ConfigurationAwareItemChange.isNullOrDeleted(change))
                    return false;
            }
            else
            {
                if (!ConfigurationAwareItemChange.hasStateHandle(change, delta.sourceState))
                    return false;
            }
        }

        return true;
    }

    // Deletes the session and commits the source's own change set in one transaction, returning
    // the committed change set; no deltas, primals or merged-from data are recorded on this path.
    private IChangeSetHandle handleCommitSessionChangeSet(final IDeliverSession session, final Configuration source) throws TeamRepositoryException
    {
        assert source.isChangeSet();
        assert session.getSource().sameItemId(source);
        assert session.getTargetChangeSet().sameItemId(source.getChangeSet());

        return (IChangeSetHandle) transactionService.runInTransaction(false, new ITransactionRunnable<IChangeSetHandle>()
                {
            @Override
            public IChangeSetHandle run() throws TeamRepositoryException
            {
                repositoryItemService.deleteItem(session);
                return changeSetService.commitChangeSet(source.getChangeSet());
            }
                });
    }

    // Applies a scoped deliver session's deltas to its target change set. For a stream or baseline
    // source, the target change set's current changes are snapshotted before the transaction, and
    // inside it conflicting items already in the change set are removed, while non-conflicting
    // deltas for items not yet in the change set are applied as deletes or copies of the source
    // state. Items the change set already holds without a conflict are left unchanged. For a
    // change set source, conflicting items are only removed from the change set.
    @Override
    public void applySessionDeltas(final IDeliverSessionHandle sessionHandle) throws TeamRepositoryException
    {
        CounterHelper.run(counterService, COUNTER_GROUP, "applySessionDeltas", new CounterHelper.Runnable<TeamRepositoryException>()
                {
            @Override
            public void run(final CounterHelper helper) throws TeamRepositoryException
            {
                if (sessionHandle == null)
                    throw new IllegalArgumentException("sessionHandle must not be null");

                if (compareSessions.containsKey(sessionHandle.getItemId()))
                    throw new IllegalArgumentException("sessionHandle must refer to a session that is of type deliver");

                final IDeliverSession session = fetchSession(sessionHandle);
                if (session.getSessionState() != IDeliverSession.State.scoped)
                    throw new IllegalArgumentException("sessionHandle must refer to a session that is in scoped state");

                // Edits are made in the configuration of the target change set, not in the target
                // stream itself.
                final IConfigurationHandle targetChangeSetConfigurationHandle =
                        ((IChangeSet) fetchItem(session.getTargetChangeSet())).getConfiguration();
                final IConfiguration targetChangeSetConfiguration =
                        (IConfiguration) fetchItem(targetChangeSetConfigurationHandle);

                final IConfiguration source = (IConfiguration) fetchItem(session.getSource());

                final ItemHandleMap changes;
                if (!source.isChangeSet())
                {
                    changes = new ItemHandleMap();
                    for (IConfigurationAwareItemChange change : changeSetService.getChangesRelativeToState(Collections
                            .singleton(session.getTargetChangeSet()), IChangeSetService.ChangesScope.latest, false))
                        changes.put(change.getStateHandle(), change);
                }
                else
                {
                    changes = null;
                }
                // Records the size of the snapshot on the counter; for a change set source the
                // snapshot is null.
                helper.setValueSize("changes", changes);

                transactionService.runInTransaction(false, new ITransactionRunnable<Void>()
                        {
                    @Override
                    public Void run() throws TeamRepositoryException
                    {
                        // Deltas are recomputed inside the transaction rather than passed in, so
                        // they reflect the state at apply time.
                        Collection<Delta> deltas = getSessionDeltas(session);
                        helper.setValue("deltas", deltas.size());

                        if (source.isChangeSet())
                        {
                            for (Delta delta : deltas)
                            {
                                if (delta.isConflict)
                                    configurationAwareRepositoryItemService.removeFromChangeSet(
                                            delta.itemHandle, targetChangeSetConfigurationHandle);
                            }
                            return null;
                        }

                        for (Delta delta : deltas)
                        {
                            IConfigurationAwareItemChange change = (IConfigurationAwareItemChange) changes.get(delta.itemHandle);

                            // Conflicting items are never applied; they are only taken out of the
                            // change set if it already holds a change for them.
                            if (delta.isConflict)
                            {
                                // Conflicting items are taken out of the target change set and not applied
                                if (change != null)
                                    configurationAwareRepositoryItemService.removeFromChangeSet(
                                            delta.itemHandle, targetChangeSetConfigurationHandle);

                                continue;
                            }

                            // Only items the change set does not touch yet are applied, so
                            // repeating the call leaves already applied items unchanged.
                            if (change == null)
                            {
                                if (delta.type == Delta.Type.Delete)
                                    deleteItem(delta.itemHandle, targetChangeSetConfiguration);
                                else if (delta.type == Delta.Type.Add || delta.type == Delta.Type.Change)
                                {
                                    IConfigurationData configurationData = null;

                                    if (delta instanceof DeliveryService.DeltaWithChangeData)
                                    {
                                        configurationData = ((DeliveryService.DeltaWithChangeData) delta).getConfigurationData();
                                    }

                                    // Deltas built outside getSessionDeltas may lack configuration
                                    // data, so default data is used for the copy.
                                    if (configurationData == null)
                                    {
                                        configurationData = IConfigurationData.FACTORY.make(null, false, false, false,
                                                false, null);
                                    }

                                    configurationManagementService.copyItemStateWithConfigurationData(session.getSource(),
                                            targetChangeSetConfigurationHandle, delta.sourceState, configurationData);
                                }
                                else
                                    throw new IllegalStateException("unsupported Delta.Type: " + delta.type);
                            }
                        }

                        return null;
                    }
                });
            }
                });
    }

    // Deletes an item in the given configuration with the component check property set for the
    // duration of the delete. The relaxedDeletes count makes overlapping deletes on different
    // threads share one set and one restore: for example, thread one sets the property and saves
    // the old value, thread two raises the count to 2, thread one's finish lowers it to 1 and
    // changes nothing, and thread two's finish lowers it to 0 and restores the saved value, or
    // clears the property if it was unset.
    private void deleteItem(final IConfigurationAwareItemHandle itemHandle, IConfiguration configuration) throws TeamRepositoryException
    {
        runWithActiveConfiguration(new Callable<Void>()
                {
            @Override
            public Void call() throws Exception
            {
                synchronized (DeliveryService.class)
                {
                    if (relaxedDeletes++ == 0)
                        previousValue = System.setProperty("com.ibm.team.repository.service.internal.ComponentRepositoryItemService.checkComponentPermission.ignoreComponentId",
                            Boolean.TRUE.toString());
                }
                // The finally block keeps the count balanced, so the property is restored even
                // when the delete throws.
                try
                {
                    repositoryItemService.deleteItemInTxn(itemHandle);
                }
                finally
                {
                    synchronized (DeliveryService.class)
                    {
                        if (--relaxedDeletes == 0)
                        {
                            if (previousValue == null)
                            {
                                System.clearProperty("com.ibm.team.repository.service.internal.ComponentRepositoryItemService.checkComponentPermission.ignoreComponentId");
                            }
                            else
                            {
                                System.setProperty("com.ibm.team.repository.service.internal.ComponentRepositoryItemService.checkComponentPermission.ignoreComponentId", previousValue);
                            }
                        }
                    }
                }
                return null;
            }
                }, configuration);
    }

    // Fetches a full item state while the given configuration is active. Simple items are fetched
    // as the current item and compared by state id, so a request for an older state fails with
    // ItemNotFoundException; all other handles are fetched by state as auditables.
    @SuppressWarnings("unchecked")
    private <T extends IConfigurationAwareItem> T fetchState(final IConfigurationAwareItemHandle stateHandle, IConfiguration configuration) throws TeamRepositoryException
    {
        return (T) runWithActiveConfiguration(new Callable<T>()
                {
            @Override
            public T call() throws Exception
            {
                if (stateHandle instanceof ISimpleItem)
                {
                    // Simple items are fetched as the current item, which must match the requested state
                    @SuppressWarnings("unchecked")
                    T item = (T) repositoryItemService.fetchItem(stateHandle, IRepositoryItemService.COMPLETE);
                    if (!item.sameStateId(stateHandle))
                        throw new ItemNotFoundException(stateHandle);

                    return item;
                }

                return (T) repositoryItemService.fetchState((IAuditableHandle) stateHandle, IRepositoryItemService.COMPLETE);
            }
                }, configuration);
    }

    // Returns the change sets in the source and not in the target, computed by the DAO in a
    // transaction. Both handles must be non-null and name a stream or baseline, so change set
    // configurations are rejected here with TeamRepositoryException rather than
    // IllegalArgumentException.
    private Collection<IChangeSetHandle> getChangeSetsDelta(final IConfigurationHandle sourceHandle, final IConfigurationHandle targetHandle, final boolean includeEffective) throws TeamRepositoryException
    {
        return CounterHelper.call(counterService, COUNTER_GROUP, "getChangeSetsDelta", new CounterHelper.Callable<Collection<IChangeSetHandle>, TeamRepositoryException>()
                {
            @Override
            public Collection<IChangeSetHandle> call(CounterHelper helper) throws TeamRepositoryException
            {
                if (sourceHandle == null)
                    throw new TeamRepositoryException("sourceHandle is null");

                if (targetHandle == null)
                    throw new TeamRepositoryException("targetHandle is null");

                final IConfiguration source = (IConfiguration) fetchItem(sourceHandle);
                if (!source.isStream() && !source.isBaseline())
                    throw new TeamRepositoryException("sourceHandle does not refer to a stream or baseline: " + source);

                final IConfiguration target = (IConfiguration) fetchItem(targetHandle);
                if (!target.isStream() && !target.isBaseline())
                    throw new TeamRepositoryException("targetHandle does not refer to a stream or baseline: " + target);


                IRepositoryRunnable<Collection<IChangeSetHandle>> txBlock = new IRepositoryRunnable<Collection<IChangeSetHandle>>()
                        {
                    @Override
                    public Collection<IChangeSetHandle> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
                    {
                        return getDeliveryServiceDAO(txMediator).getChangeSetsDelta(source, target, includeEffective);
                    }
                        };

                return (Collection<IChangeSetHandle>) internalTransactionService.runInTransaction(true, txBlock);
            }
                });
    }

    // Asks the DAO, inside a transaction, for every stream the change set was delivered to; unlike
    // most public methods it is not wrapped in CounterHelper and does no argument checks of its
    // own.
    @Override
    public Collection<IConfigurationHandle> getAllStreamsChangeSetWasDeliveredTo(final IChangeSetHandle changeSetHandle) throws TeamRepositoryException
    {
        IRepositoryRunnable<Collection<IConfigurationHandle>> txBlock = new IRepositoryRunnable<Collection<IConfigurationHandle>>()
                {
            @Override
            public Collection<IConfigurationHandle> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
            {
                return getDeliveryServiceDAO(txMediator).getAllStreamsChangeSetWasDeliveredTo(changeSetHandle);
            }
                };

        return (Collection<IConfigurationHandle>) internalTransactionService.runInTransaction(true, txBlock);
    }

    // Builds a new DAO on the transaction's own connection for each call, so the DAO must not be
    // kept beyond the transaction; the mediator must be an IRdbRepositoryDataMediator or the cast
    // fails.
    private DeliveryServiceDAO getDeliveryServiceDAO(IRepositoryDataMediator txMediator) throws TeamRepositoryException
    {
        final IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;

        DeliveryServiceDAO typedMediator = new DeliveryServiceDAO(
                mediator.getTxConnection(),
                (IComponentMetadataProviderManagerService) getService(IComponentMetadataProviderManagerService.class));

        return typedMediator;
    }

    // A Delta that also carries the source change's configuration data, which applySessionDeltas
    // passes on when it copies an added or changed state into the target change set.
    public static class DeltaWithChangeData extends Delta
    {
        IConfigurationData configurationData;

        public IConfigurationData getConfigurationData()
        {
            return configurationData;
        }

        public void setConfigurationData(IConfigurationData configurationData)
        {
            this.configurationData = configurationData;
        }

        @Override
        public String toString()
        {
            // Appends the configuration data to the base Delta text, which also shows in the
            // getSessionDeltas trace output.
            return String.format("%s (configurationData: %s)", super.toString(), configurationData);
        }
    }

}
