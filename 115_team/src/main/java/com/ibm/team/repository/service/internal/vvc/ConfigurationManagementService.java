/*
 * Manages configurations (root streams, child streams and baselines) and their components, and
 * keeps a per-project-area enablement cache in the PLEEnablementCache singleton. Creation methods
 * check server capabilities and arguments, then fill in type, parent, component and a creation
 * timestamp from UniqueTimestampProvider before saving through IRepositoryItemService. Child
 * streams, single-item copies, counts and the unreferenced-version scan work on raw rows through a
 * VersionTable built on the transaction connection inside runInTransaction. Activation must run
 * first: it starts DefaultConfigurationProviderRegistry and fills the cache, which the enablement
 * queries read without touching the database. Enabling a project area writes an opt-in item and
 * updates the cache, staging changes until commit when a transaction is in progress.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.UniqueTimestampProvider;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.VersionTable;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaId;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BasePLEEnabledProjectAreaIdQueryModel;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IDefaultConfigurationProvider;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * Seven of these types are looked up again through getService on every call by the private
 * accessors at the end of the class; none of the services is held in a field.
 */
@Service(
    requiredServices={
        IBaseServerDescriptionService.class,
        IComponentService.class,
        IComponentMetadataProviderManagerService.class,
        IConfigurationAwareRepositoryItemService.class,
        ICounterService.class,
        IInternalTransactionService.class,
        IRepositoryItemService.class,
        IServerQueryService.class
    }
)
public class ConfigurationManagementService extends AbstractService implements IConfigurationManagementService, IInternalConfigurationManagementService {

    // Used only once, to report at debug level how many milliseconds cache initialization took
    // during activation.
    private static final JazzLog logger = JazzLog.getLog(ConfigurationManagementService.class);

    // isConstraintViolation matches by prefix, so any SQLSTATE in this class, such as 23505,
    // counts as a constraint violation.
    private static final String SQLSTATE_CONSTRAINT_VIOLATION_CLASS = "23";  // first two digits of SQLSTATE from SQL Constraint Violation Exception

    // super.activate() runs first, then the provider registry is started, then the enablement
    // cache is filled by two server queries. A query failure during that fill escapes as a
    // RuntimeException and aborts activation.
    @Override
    protected void activate() {
        super.activate();
        DefaultConfigurationProviderRegistry.INSTANCE.start();
        initializePLEEnablementCache();
    }

    // Stops the registry before the superclass deactivates. The PLEEnablementCache entries filled
    // at activation are not cleared here.
    @Override
    protected void deactivate() {
        DefaultConfigurationProviderRegistry.INSTANCE.stop();
        super.deactivate();
    }

    // Requires a configuration-aware server and non-null arguments. A root stream gets no parent;
    // its type is set to stream and its creation time comes from UniqueTimestampProvider keyed on
    // the stream's own item id. Any component value already on the working copy is replaced by the
    // component argument. After the save, a stream whose component has no project area, or whose
    // project area has not opted in, is recorded in the cache as a disabled configuration.
    public IConfiguration createRootStream(final IConfiguration streamWorkingCopy, IComponentHandle component) throws TeamRepositoryException {
        if (!SimpleServerDescription.INSTANCE.isConfigurationAware())
            throw new IllegalStateException("Attempt to invoke configuration functionality on server that is not configuration-aware");

        if (streamWorkingCopy==null)
            throw new IllegalArgumentException("streamWorkingCopy must not be null");

        if (component==null)
            throw new IllegalArgumentException("component must not be null");

        // A component given only as a handle may yield null here and is then used unchanged. A
        // new, unsaved component is saved first and the handle returned by the save replaces the
        // argument, so the stream points at the stored component.
        final IComponent fullComponent = (IComponent)component.getFullState(); // check to see if we need to create it
        if (fullComponent!=null && fullComponent.isNewItem()) {
            component = getRepositoryItemService().saveItem(fullComponent);
        }

        // The working copy must be the internal Configuration class; any other IConfiguration
        // implementation fails this cast with ClassCastException.
        Configuration internalCopy = (Configuration)streamWorkingCopy;
        internalCopy.setComponent(component);
        internalCopy.setType(ConfigurationType.STREAM_LITERAL);
        internalCopy.setCreationTime(UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(streamWorkingCopy.getItemId()));
        final IConfiguration newStream = getRepositoryItemService().saveItem(internalCopy);

        // Only the disabled case touches the cache here; a stream in an opted-in project area
        // needs no entry.
        if (!isConfigurationManagementEnabledForConfiguration(newStream)) {
            PLEEnablementCache.INSTANCE.addDisabledConfiguration(newStream);
        }

        return newStream;
    }

    // Fetches the complete component to read its project area id. A null project area id answers
    // false without a cache lookup; otherwise the answer comes only from the cache, with no query
    // against the opt-in items.
    private boolean isConfigurationManagementEnabledForConfiguration(IConfiguration config) throws TeamRepositoryException {
        final IComponentHandle componentHandle = config.getComponent();
        final Component component = (Component)getRepositoryItemService().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
        final UUID projectAreaId = component.getProjectAreaId();
        return projectAreaId==null ? false : isConfigurationManagementEnabledForProjectAreaUUID(projectAreaId);
    }

    // Delegates with no excluded types and no progress monitor, so every version table is copied.
    public IConfiguration createStream(IConfiguration streamWorkingCopy, IConfigurationHandle parentBaseline) throws TeamRepositoryException {
        return createStreamExcludingTypes(streamWorkingCopy, parentBaseline, null, null);
    }

    // Requires a server enabled for multiple configurations. The parent must resolve to a baseline
    // that is not archived. Inside one transaction the new stream's version rows are duplicated
    // from the baseline's state and then the stream item is saved. Type names in typesToExclude
    // keep those version tables out of the copy; null excludes nothing. The monitor is handed to
    // the row duplication unchanged.
    public IConfiguration createStreamExcludingTypes(IConfiguration streamWorkingCopy, final IConfigurationHandle parentBaseline, final List<String> typesToExclude, IProgressMonitor monitor) throws TeamRepositoryException {
        if (!SimpleServerDescription.INSTANCE.isMultipleConfigurationsEnabled())
            throw new IllegalStateException("Attempt to create a child stream on server that is not enabled for multiple configurations");

        if (streamWorkingCopy==null)
            throw new IllegalArgumentException("streamWorkingCopy must not be null");

        if (parentBaseline==null)
            throw new IllegalArgumentException("parentBaseline must not be null.  Use createRootStream() to create a stream with no parent.");

        // Runs before the parent is fetched, so a failing transaction check stops the call before
        // any read.
        getInternalTransactionService().checkValidTransaction(1);

        Configuration fullParent = null;
        // A parent that already carries full state is used without fetching; the baseline and
        // archived checks below apply either way.
        if (parentBaseline.hasFullState())
            fullParent = (Configuration)parentBaseline;
        else
            fullParent = (Configuration)getRepositoryItemService().fetchItem(parentBaseline, IRepositoryItemService.COMPLETE);
        if (!fullParent.isBaseline())
            throw new IllegalArgumentException("Streams can only inherit from baselines");
        if (fullParent.isArchived())
            throw new IllegalArgumentException("Cannot create a new configuration with an archived parent");
        // Copies to final locals because the anonymous runnable below can only capture effectively
        // final values.
        final Configuration finalFullParent = fullParent;
        final IProgressMonitor finalmonitor = monitor;
        IRepositoryRunnable<IConfiguration> createStreamBlock = new IRepositoryRunnable<IConfiguration>() {
            public IConfiguration run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection c = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
                IDbProvider p = ((IRdbRepositoryDataMediator)txMediator).getProvider();

                // The timestamp is taken inside the transaction block and keyed on the new
                // stream's own id.
                Timestamp streamTimestamp = UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(streamWorkingCopy.getItemId());

                Configuration internalCopy = (Configuration)streamWorkingCopy;
                internalCopy.setParent(parentBaseline);
                internalCopy.setType(ConfigurationType.STREAM_LITERAL);
                internalCopy.setCreationTime(streamTimestamp);
                // The component always comes from the parent baseline, overwriting whatever the
                // working copy held.
                internalCopy.setComponent(finalFullParent.getComponent());

                // The VersionTable spans every version table of every registered component
                // package, minus the excluded types, and uses the counter service for new rows.
                VersionTable vt = new VersionTable(c, p, getAllVersionTables(typesToExclude), getCounterService());
                // Rows are copied from the baseline's own parent stream as of the baseline's
                // creation time. Example: baseline B cut from stream S1 at time t; a new stream S2
                // from B receives the rows of S1 as they stood at t, re-keyed to S2's id. The
                // baseline must have a parent; createBaseline always sets one.
                vt.duplicateRowsForStream(finalFullParent.getCreationTime(), internalCopy.getItemId(), finalFullParent.getParent().getItemId(), finalmonitor);

                return getRepositoryItemService().saveItem(internalCopy);
            }
        };
        // The flag is false here, where rows are written; the query-only methods below pass true.
        return getInternalTransactionService().runInTransaction(false, createStreamBlock);
    }

    // Requires a server enabled for multiple configurations, a non-null parent that is not the
    // common configuration, and no earlier saves or deletes in the current transaction. The parent
    // must resolve to a stream that is not archived. No version rows are copied: a baseline is
    // identified by its parent stream plus its creation time, which is how
    // createStreamExcludingTypes and copyToStream read it later.
    public IConfiguration createBaseline(IConfiguration baselineWorkingCopy, IConfigurationHandle parentStream)
            throws TeamRepositoryException {

        if (!SimpleServerDescription.INSTANCE.isMultipleConfigurationsEnabled())
            throw new IllegalStateException("Attempt to create a baseline on server that is not enabled for multiple configurations");

        if (baselineWorkingCopy==null)
            throw new IllegalArgumentException("streamWorkingCopy must not be null");

        if (parentStream==null)
            throw new IllegalArgumentException("parentStream must not be null");

        if (TeamServiceContext.COMMON_CONFIG_ID.equals(parentStream.getItemId()))
            throw new IllegalArgumentException("Creating a baseline of the common configuration is not permitted");

        // anyPendingStatesInTxn counts items of any type, so even an unrelated save earlier in the
        // same transaction makes this throw.
        if (anyPendingStatesInTxn())
            throw new IllegalStateException("Must not create a baseline while there are pending states within this transaction");

        Configuration fullParent = (Configuration)getRepositoryItemService().fetchItem(parentStream, IRepositoryItemService.COMPLETE);
        if (!fullParent.isStream())
            throw new IllegalArgumentException("Baselines can only inherit from streams");
        if (fullParent.isArchived())
            throw new IllegalArgumentException("Cannot create a new configuration with an archived parent");

        Configuration internalCopy = (Configuration)baselineWorkingCopy;
        internalCopy.setParent(parentStream);
        internalCopy.setType(ConfigurationType.BASELINE_LITERAL);
        // Unlike streams, the timestamp is keyed on the parent stream's id, so successive
        // baselines of one stream draw from the same key.
        internalCopy.setCreationTime(UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(fullParent.getItemId()));
        internalCopy.setComponent(fullParent.getComponent());

        return (IConfiguration)getRepositoryItemService().saveItem(internalCopy);
    }

    // Asks the repository item service to fill two lists with the items saved and deleted in the
    // current transaction, passing null as the first argument. Returns true as soon as either list
    // is non-empty.
    private boolean anyPendingStatesInTxn() throws TeamRepositoryException {
        List<IItemHandle> itemsSaved = new LinkedList<IItemHandle>();
        List<IItemHandle> itemsDeleted = new LinkedList<IItemHandle>();
        getRepositoryItemService().itemsModifiedInTxn(null, itemsSaved, itemsDeleted);
        if((itemsSaved.size() > 0) || (itemsDeleted.size() > 0)) {
            return true;
        } else {
            return false;
        }
    }

    // Saves the working copy as given: no check of its type, parent or archived flag, and no
    // change to the enablement cache.
    public IConfiguration updateConfiguration(IConfiguration workingCopy) throws TeamRepositoryException {
        if (!SimpleServerDescription.INSTANCE.isConfigurationAware())
            throw new IllegalStateException("Attempt to invoke configuration functionality on server that is not configuration-aware");

        if (workingCopy==null)
            throw new IllegalArgumentException("workingCopy must not be null");

        return (IConfiguration)getRepositoryItemService().saveItem(workingCopy);
    }

    public void deleteConfiguration(IConfigurationHandle configurationHandle) throws TeamRepositoryException {
        if (!SimpleServerDescription.INSTANCE.isConfigurationAware())
            throw new IllegalStateException("Attempt to invoke configuration functionality on server that is not configuration-aware");

        if (configurationHandle==null)
            throw new IllegalArgumentException("configurationHandle must not be null");
    
        throw new RuntimeException("Not yet implemented");
    }

    // Requires a configuration-aware server. Returns null when no provider is registered;
    // otherwise the registered provider alone decides the default configuration for the handle.
    public IConfiguration getDefaultConfiguration(IItemHandle itemHandle) throws TeamServiceRegistryException {
        if (!SimpleServerDescription.INSTANCE.isConfigurationAware())
            throw new IllegalStateException("Attempt to invoke configuration functionality on server that is not configuration-aware");
        IDefaultConfigurationProvider providerDescriptor = DefaultConfigurationProviderRegistry.INSTANCE.getProvider();
        if (providerDescriptor == null) {
            return null;
        } else {
            return providerDescriptor.getDefaultConfiguration(itemHandle);
        }
    }

    // Requires a configuration-aware server, a source that resolves to a baseline, a target that
    // resolves to a stream, and an item handle that is an IConfigurationAwareItemHandle; a null
    // item handle fails the instanceof test and gets the same IllegalArgumentException. In one
    // transaction it copies a single row of that item's version table from the baseline into the
    // stream, then drops the item from the mediator's cache as seen from the target stream.
    public void copyToStream(IConfigurationHandle sourceBaseline, IConfigurationHandle targetStream,
            IItemHandle uncastItemHandle) throws TeamRepositoryException {
        if (!SimpleServerDescription.INSTANCE.isConfigurationAware())
            throw new IllegalStateException("Attempt to invoke configuration functionality on server that is not configuration-aware");

        if (sourceBaseline==null)
            throw new IllegalArgumentException("sourceBaseline must not be null");

        if (targetStream==null)
            throw new IllegalArgumentException("targetStream must not be null");
        
        if (!(uncastItemHandle instanceof IConfigurationAwareItemHandle))
            throw new IllegalArgumentException("handle must be a IConfigurationAwareItemHandle");

        final IConfigurationAwareItemHandle itemHandle = (IConfigurationAwareItemHandle)uncastItemHandle;

        Configuration fullSourceBaseline = null;
        if (sourceBaseline.hasFullState())
            fullSourceBaseline = (Configuration)sourceBaseline;
        else
            fullSourceBaseline = (Configuration)getRepositoryItemService().fetchItem(sourceBaseline, IRepositoryItemService.COMPLETE);
        // The type is checked whether or not the configuration was fetched.
        if (!fullSourceBaseline.isBaseline())
            throw new IllegalArgumentException("sourceBaseline must be a baseline and not a stream");

        Configuration fullTargetStream = null;
        if (targetStream.hasFullState())
            fullTargetStream = (Configuration)targetStream;
        else
            fullTargetStream = (Configuration)getRepositoryItemService().fetchItem(targetStream, IRepositoryItemService.COMPLETE);
        if (!fullTargetStream.isStream())
            throw new IllegalArgumentException("targetStream must be a stream and not a baseline");

        final Configuration finalfullSourceBaseline = fullSourceBaseline;
        final Configuration finalfullTargetStream = fullTargetStream;
        IRepositoryRunnable<Object> copyToStreamBlock = new IRepositoryRunnable<Object>() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection c = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
                IDbProvider p = ((IRdbRepositoryDataMediator)txMediator).getProvider();
                // Only the version table for this item's type is needed, so the list holds exactly
                // one table.
                List<Table> vTables = new ArrayList<Table>(1);
                vTables.add(getVersionTable(itemHandle));
                VersionTable vt = new VersionTable(c, p, vTables, getCounterService());
                // The baseline's creation time and its parent stream id locate the version visible
                // in the baseline. Example: baseline B of stream S1 at time t; the item's S1 row
                // as of t is copied into target stream T, with B's id also passed along.
                vt.copyRowFromBaselineToStream(itemHandle, finalfullSourceBaseline.getCreationTime(), finalfullSourceBaseline.getParent().getItemId(), finalfullTargetStream.getItemId(), finalfullSourceBaseline.getItemId());
                // The cached item is invalidated while the thread's configuration is switched to
                // the target stream, so the entry for that stream is the one dropped; the finally
                // block restores the original configuration even if invalidation throws.
                IConfiguration originalConfig = TeamServiceContext.getCurrent().getConfiguration();
                TeamServiceContext.getCurrent().setConfiguration(finalfullTargetStream);
                try {
                    ((RdbRepositoryDataMediator)txMediator).invalidateCachedItem(itemHandle);
                } finally {
                    TeamServiceContext.getCurrent().setConfiguration(originalConfig);
                }
                return null;
            }
        };
        getInternalTransactionService().runInTransaction(false, copyToStreamBlock);
    }

    // Saves the component working copy as given after the configuration-aware and null checks;
    // nothing else is adjusted.
    public IComponent updateComponent(IComponent componentWorkingCopy) throws TeamRepositoryException {
        if (!SimpleServerDescription.INSTANCE.isConfigurationAware())
            throw new IllegalStateException("Attempt to invoke configuration functionality on server that is not configuration-aware");

        if (componentWorkingCopy==null)
            throw new IllegalArgumentException("workingCopy must not be null");

        return (IComponent)getRepositoryItemService().saveItem(componentWorkingCopy);
    }


    // Unlike most public methods here, there is no configuration-aware check, and a null handle
    // fails at hasFullState() with NullPointerException. A handle with full state is used as is;
    // otherwise the complete configuration is fetched. The count covers every version table of
    // every component package.
    public int getTotalVersionsInConfiguration(IConfigurationHandle configurationHandle) throws TeamRepositoryException {
        final IConfiguration configuration = (IConfiguration)(configurationHandle.hasFullState() ? configurationHandle:
                getRepositoryItemService().fetchItem(configurationHandle, IRepositoryItemService.COMPLETE));
        IRepositoryRunnable<Integer> createBaselineBlock = new IRepositoryRunnable<Integer>() {
            public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection c = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
                IDbProvider p = ((IRdbRepositoryDataMediator)txMediator).getProvider();
                VersionTable vt = new VersionTable(c, p, getAllVersionTables(null), getCounterService());
                return vt.getTotalVersionsInConfiguration(configuration);
            }
        };
        return getInternalTransactionService().runInTransaction(true, createBaselineBlock).intValue();
    }

    // A null exclusion list becomes an empty one. For each component package the metadata provider
    // registered under its namespace URI supplies its version tables, and these are concatenated
    // in package order.
    private List<Table> getAllVersionTables(List<String> typesToExclude) throws MappingException {
        if(typesToExclude == null){
            typesToExclude = Collections.<String>emptyList();
        }

        List<Table> buildAllVersionTables = new LinkedList<Table>();
        for (Iterator<EPackage> iterator = getComponentService().getComponentPackages().iterator(); iterator.hasNext();) {
            EPackage aPackage = iterator.next();
            IComponentMetadataProvider provider = getComponentMetadataProviderManagerService().getProviderForPackage(aPackage.getNsURI());
            buildAllVersionTables.addAll(provider.getAllVersionTables(typesToExclude));
        }
        return buildAllVersionTables;
    }

    // Same package walk as getAllVersionTables, but returns the table maps, which also carry each
    // item class and its item table as needed by the unreferenced-version scan.
    private List<ItemTableMap> getAllTableMapsWithVersionTables() throws MappingException {
        List<ItemTableMap> itemTableMaps = new LinkedList<ItemTableMap>();
        for (Iterator<EPackage> iterator = getComponentService().getComponentPackages().iterator(); iterator.hasNext();) {
            EPackage aPackage = iterator.next();
            IComponentMetadataProvider provider = getComponentMetadataProviderManagerService().getProviderForPackage(aPackage.getNsURI());
            itemTableMaps.addAll(provider.getAllTableMapsWithVersionTables());
        }
        return itemTableMaps;
    }

    // The provider is chosen by the item type's namespace URI, and the EClass for the item type
    // selects the table map whose version table is returned.
    private Table getVersionTable(IItemHandle itemHandle) throws MappingException {
        IComponentMetadataProvider provider = getComponentMetadataProviderManagerService().getProviderForPackage(itemHandle.getItemType().getNamespaceURI());
        EClass eClass = ItemUtil.getItemEClass((ItemType)itemHandle.getItemType());
        ItemTableMap map = provider.getSchemaMap().getTableMap(eClass);
        return map.getVersionTable();
    }

    // Same behavior as enableConfigurationManagementForProjectArea.
    public void enableConfigurationManagementForProjectId(IItemHandle projectAreaHandle) throws TeamRepositoryException {
        enableConfigurationManagementForProjectArea( projectAreaHandle );
    }

    // Returns at once when the cache already lists the project area as opted in. Otherwise it
    // saves a public PLEEnabledProjectAreaId item for the area, updates the cache, and enables
    // every configuration whose component belongs to that project area.
    public void enableConfigurationManagementForProjectArea(IItemHandle projectAreaHandle) throws TeamRepositoryException {
        if (projectAreaHandle==null)
            throw new IllegalArgumentException("projectAreaHandle must not be null");

        if (isConfigurationManagementEnabledForProjectArea(projectAreaHandle))
            return;

        final UUID projectAreaId = projectAreaHandle.getItemId();

        // The opt-in item type is looked up by its EClass name under the namespace
        // com.ibm.team.vvc.
        final IItemType type = IItemType.IRegistry.INSTANCE.getItemType(
                                VvcmodelPackage.eINSTANCE.getPLEEnabledProjectAreaId().getName(), "com.ibm.team.vvc");
        final PLEEnabledProjectAreaId newItem = (PLEEnabledProjectAreaId)type.createItem();
        newItem.setProjectAreaId(projectAreaId);
        newItem.setContextId(IContext.PUBLIC);
        try {
            getRepositoryItemService().saveItem(newItem);  // save will fail if we are trying to create a row which violates the key constraint
        }
        catch (TeamRepositoryException e) {
            // Any other repository failure is rethrown, so the cache is left untouched when the
            // opt-in item could not be stored.
            if (isConstraintViolation(e))
                ; // ignore a constraint violation; another transaction may be enabling the same project area
            else
                throw e;
        }
        
        // When currentTransactionType() returns anything other than 1, cache changes go through
        // the InTxn variants and are settled by a queued post-outermost executor; when it returns
        // 1 they are applied immediately.
        boolean inTx = getInternalTransactionService().currentTransactionType()!=1;
        if(inTx){
            PLEEnablementCache.INSTANCE.addOptedInProjectAreaInTxn(projectAreaId);
            // A new executor is queued on every call, including one per configuration in the loop
            // below. Example: a project area with three configurations queues four executors, each
            // forwarding the same outcome to the cache.
            addPostOutermostTask();
        }
        else{
            PLEEnablementCache.INSTANCE.addOptedInProjectArea(projectAreaId);
        }

        // Finds configurations whose component's project area id equals the single UUID argument.
        BaseConfigurationQueryModel.ConfigurationQueryModel m = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.component().projectAreaId()._eq(q.newUUIDArg()));
        IItemQueryResult result =
            getServerQueryService().queryItems(q, new Object[] {projectAreaId});

        // The finally block closes the query result even when a cache update throws.
        try {
            while (result.hasNext()) {
                ConfigurationHandle confHandle = (ConfigurationHandle)result.nextHandle();
                if (inTx) {
                    PLEEnablementCache.INSTANCE.enableConfigurationInTxn(confHandle);  // executed at commit time
                    addPostOutermostTask();
                }
                else
                    PLEEnablementCache.INSTANCE.enableConfiguration(confHandle); // executed immediately
            }
        }
        finally {
            result.close();
        }
    }

    // Walks the cause chain starting from the cause of e, not e itself. SQLExceptions with a null
    // state or a state outside class 23 are passed over and the walk continues. Example: a
    // repository exception wrapping an exception that wraps an SQLException with state 23505
    // returns true; with state 40001 the walk reaches null and returns false.
    private boolean isConstraintViolation(TeamRepositoryException e) {
        Throwable cause = e.getCause();

        while (cause!=null) {
            if(cause instanceof SQLException) {
                SQLException sqle = (SQLException) cause;
                String sqlState = sqle.getSQLState();
                if(sqlState != null && sqlState.startsWith(SQLSTATE_CONSTRAINT_VIOLATION_CLASS))
                    return true;
            }
            cause = cause.getCause();
        }

        return false;
    }

    // The queued executor only forwards the outcome of the outermost transaction to the cache; the
    // wasReadOnly flag is ignored.
    private void addPostOutermostTask() {
        getInternalTransactionService().queuePostOutermostTransactionSyncExecutor( new IPostOutermostTransactionSyncExecutor() {
            public void transactionFailed() {
                PLEEnablementCache.INSTANCE.currentTransactionFailed();
            }
            public void transactionSucceeded(boolean wasReadOnly) {
                PLEEnablementCache.INSTANCE.currentTransactionSucceeded();
            }
        });
    }

    // Same behavior as isConfigurationManagementEnabledForProjectArea.
    public boolean isConfigurationManagementEnabledForProjectId(IItemHandle projectAreaHandle) throws TeamRepositoryException {
        return isConfigurationManagementEnabledForProjectArea( projectAreaHandle );
    }

    // Answers only from the cache, which activation fills and the enable method updates; no
    // repository query is made.
    public boolean isConfigurationManagementEnabledForProjectArea(IItemHandle projectAreaHandle) throws TeamRepositoryException {
        if (projectAreaHandle==null)
            throw new IllegalArgumentException("projectAreaId must not be null");
        final UUID projectAreaId = projectAreaHandle.getItemId();
        return isConfigurationManagementEnabledForProjectAreaUUID(projectAreaId);
    }

    private boolean isConfigurationManagementEnabledForProjectAreaUUID(final UUID projectAreaUUID) {
        return PLEEnablementCache.INSTANCE.isProjectAreaOptedIn(projectAreaUUID);
    }

    // Returns one flag per input state, in input order. A null state yields false; a non-null
    // state must carry a state id and be configuration-aware, or the whole call throws. For each
    // state the service lists the configurations containing it, and the flag turns true when any
    // of them has the same item id as a non-null entry in configurations. Example: states [s1,
    // null] with configurations [c1], where s1 is in c2 and c1, gives [true, false].
    public boolean[] isInConfigurations(IItemHandle[] states, IConfigurationHandle[] configurations) throws TeamRepositoryException {
        if (!SimpleServerDescription.INSTANCE.isConfigurationAware())
            throw new TeamRepositoryException("Attempt to invoke configuration functionality on server that is not configuration-aware");

        if (states==null)
            throw new IllegalArgumentException("states must not be null");

        if (configurations==null)
            throw new IllegalArgumentException("configurations must not be null");

        // Java initializes a new boolean array to false, so every slot starts false even before
        // the explicit assignment below.
        boolean[] returnValues = new boolean[states.length];

        for (int i=0; i<states.length; i++) {
            returnValues[i] = false;
            IItemHandle state = states[i];
            if (state==null)
                continue;
            if (!state.hasStateId())
                throw new IllegalArgumentException("Item handles must include full state.  "+state);
            if (!(state instanceof IConfigurationAwareItemHandle))
                throw new IllegalArgumentException("Item handles must be instances of IConfigurationAwareItemHandle.  "+state);
            IConfigurationAwareItemHandle configAwareState = (IConfigurationAwareItemHandle)state;
            List<IConfigurationHandle> configsContainingState = getConfigurationAwareRepositoryItemService().getConfigurationsContainingState(configAwareState, true);
            // The labeled break leaves both loops at the first match, so later containing
            // configurations are not compared.
            containingLoop:
            for (IConfigurationHandle configContainingState: configsContainingState) {
                for (IConfigurationHandle configuration: configurations) {
                    if (configuration==null)
                        continue;
                    if (configuration.sameItemId(configContainingState)) {
                        returnValues[i] = true; // found a match for this pair
                        break containingLoop;
                    }
                }
            }
        }
        return returnValues;
    }

    // Replaces each handle with the original state found through its own version table, then
    // answers with isInConfigurations on those states. A null handle leaves a null slot, which
    // isInConfigurations turns into false. The check runs inside the transaction, so the
    // original-state lookups and the containment checks share one call.
    public boolean[] isPrimordialStateInConfigurations(final IItemHandle[] handles, final IConfigurationHandle[] configurations) throws TeamRepositoryException {
        if (!SimpleServerDescription.INSTANCE.isConfigurationAware())
            throw new TeamRepositoryException("Attempt to invoke configuration functionality on server that is not configuration-aware");

        if (handles==null)
            throw new IllegalArgumentException("handles must not be null");

        if (configurations==null)
            throw new IllegalArgumentException("configurations must not be null");

        IRepositoryRunnable<boolean[]> block = new IRepositoryRunnable<boolean[]>() {
            public boolean[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection c = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
                IDbProvider p = ((IRdbRepositoryDataMediator)txMediator).getProvider();

                IItemHandle[] primordialStates = new IItemHandle[handles.length];

                for (int i=0; i<handles.length; i++) {
                    final IItemHandle handle = handles[i];
                    if (handle==null)
                        continue;
                    if (!(handle instanceof IConfigurationAwareItemHandle))
                        throw new IllegalArgumentException("Item handles must be instances of IConfigurationAwareItemHandle.  "+handle);

                    // A separate VersionTable per handle, because handles in one call may be of
                    // different item types with different version tables.
                    List<Table> vTables = new ArrayList<Table>(1);
                    vTables.add(getVersionTable(handle));
                    VersionTable vt = new VersionTable(c, p, vTables, getCounterService());
                    primordialStates[i] = vt.getOriginalState((IConfigurationAwareItemHandle)handle);
                }

                return isInConfigurations(primordialStates, configurations);
            }
        };
        return getInternalTransactionService().runInTransaction(true, block);
    }

    // Both millisecond bounds must be non-negative, with zero accepted, and since may equal until.
    // Every concrete item class that has a version table is scanned for versions unreferenced
    // within the window, and the handles from all classes are concatenated.
    public List<IItemHandle> getUnreferencedHandlesByModifiedSince(final long sinceTimestamp, final long untilTimestamp) throws TeamRepositoryException {
        if (!SimpleServerDescription.INSTANCE.isConfigurationAware())
            throw new TeamRepositoryException("Attempt to invoke configuration functionality on server that is not configuration-aware");
    
        if (sinceTimestamp<0 || untilTimestamp<0)
            throw new IllegalArgumentException("timestamps must be positive");
    
        if (sinceTimestamp>untilTimestamp)
            throw new IllegalArgumentException("sinceTimestamp must come before untilTimestamp");

        IRepositoryRunnable<List<IItemHandle>> block = new IRepositoryRunnable<List<IItemHandle>>() {
            public List<IItemHandle> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection c = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
                IDbProvider p = ((IRdbRepositoryDataMediator)txMediator).getProvider();
    
                List<IItemHandle> unreferencedHandles = new LinkedList<IItemHandle>();
    
                VersionTable vt = null;
                Table itemStatesTable = getItemStatesTable();
                List<ItemTableMap> tableMaps = getAllTableMapsWithVersionTables();
                for(Iterator<ItemTableMap> e=tableMaps.iterator(); e.hasNext();) {
                    ItemTableMap tableMap = e.next();
                    EClass itemClass = tableMap.getItemClass();
                    // Abstract classes have no items of their own, so they are skipped and no DBID
                    // is looked up for them.
                    if(itemClass.isAbstract()) {
                        continue;
                    }
                    int dbid = ItemTypesToDBIDs.INSTANCE.getDBID(itemClass);
                    Table versionTable = tableMap.getVersionTable();
                    Table queryableTable = tableMap.getTable();
    
                    // Only one VersionTable is built, from the first concrete class's version
                    // table and with no counter service; later classes reuse it and pass their own
                    // tables explicitly to getUnreferencedVersions.
                    if(vt == null) {
                        List<Table> versionTableList = new ArrayList<Table>(1);
                        versionTableList.add(versionTable);
                        vt = new VersionTable(c, p, versionTableList, null);
                    }
    
                    unreferencedHandles.addAll(
                            vt.getUnreferencedVersions(versionTable, queryableTable, itemStatesTable, dbid, new Timestamp(sinceTimestamp), new Timestamp(untilTimestamp), itemClass));
                }
                return unreferencedHandles;
            }
        };
        return getInternalTransactionService().runInTransaction(true, block);
    }
    
    // The ITEM_STATES table comes from the schema of the provider registered for the
    // com.ibm.team.repository package.
    private Table getItemStatesTable() throws MappingException {
        IComponentMetadataProvider repoMetadataProvider =
            getComponentMetadataProviderManagerService().getProviderForPackage("com.ibm.team.repository");
        return repoMetadataProvider.getSchemaMap().getSchema().getTable("ITEM_STATES");
    }
    
    // Fills the cache in two passes: first it marks as disabled every configuration whose
    // component's project area has no opt-in item, then it records every stored opted-in project
    // area id. A TeamRepositoryException from either query is rethrown as RuntimeException, and
    // elapsed milliseconds are logged only after both passes complete.
    private void initializePLEEnablementCache() {
        final long startTime = System.currentTimeMillis();

        try {
            // record all configurations whose component's project area has not opted in as disabled
            BaseConfigurationQueryModel.ConfigurationQueryModel configModel =
                BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;

            BasePLEEnabledProjectAreaIdQueryModel.PLEEnabledProjectAreaIdQueryModel optInModel =
                BasePLEEnabledProjectAreaIdQueryModel.PLEEnabledProjectAreaIdQueryModel.ROOT;

            IItemQuery configQuery = IItemQuery.FACTORY.newInstance(configModel);
            // The exists test joins the configuration's component project area id to the opt-in
            // item's project area id, and the negation keeps configurations with no match.
            configQuery.filter(configModel._exists(optInModel,
                          configModel.component().projectAreaId(), optInModel.projectAreaId(), null)._not());

            IItemQueryResult configResult =
                getServerQueryService().queryItems(configQuery, IServerQueryService.EMPTY_PARAMETERS);
            try {
                while (configResult.hasNext()) {
                    IConfigurationHandle handle = (IConfigurationHandle)configResult.nextHandle();
                    PLEEnablementCache.INSTANCE.addDisabledConfiguration(handle);
                }
            }
            finally {
                configResult.close();
            }

            // iterate over PLEEnabledProjectAreaId instances and initially populate ple enablement cache accordingly
            IDataQuery projectAreaIdQuery = IDataQuery.FACTORY.newInstance(optInModel);
            // Selecting only the project area id makes it column 0 of each data row, which the
            // loop below reads.
            projectAreaIdQuery.select(optInModel.projectAreaId());

            IDataQueryResult projectAreaIdResult =
                getServerQueryService().queryData(projectAreaIdQuery, IServerQueryService.EMPTY_PARAMETERS);

            try {
                while (projectAreaIdResult.hasNext()) {
                    IDataRow row = projectAreaIdResult.nextDataRow();
                    UUID projectAreaId = row.getUUID(0);
                    PLEEnablementCache.INSTANCE.addOptedInProjectArea(projectAreaId);
                }
            }
            finally {
                projectAreaIdResult.close();
            }

        }
        catch (TeamRepositoryException e) {
            throw new RuntimeException(e);
        }

        long elapsedTime = System.currentTimeMillis()-startTime;
        logger.debug("Completed initialization of PLE Enablement Cache in {0} ms", new Object[] { elapsedTime });
    }

    // The accessors below call getService on every use, so each call sees the service registered
    // at that moment.
    private IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
        return getService(IComponentMetadataProviderManagerService.class);
    }

    private IComponentService getComponentService() {
        return getService(IComponentService.class);
    }

    private IConfigurationAwareRepositoryItemService getConfigurationAwareRepositoryItemService() {
        return getService(IConfigurationAwareRepositoryItemService.class);
    }

    private ICounterService getCounterService() {
        return getService(ICounterService.class);
    }

    private IInternalTransactionService getInternalTransactionService() {
        return getService(IInternalTransactionService.class);
    }

    private IRepositoryItemService getRepositoryItemService() {
        return getService(IRepositoryItemService.class);
    }

    private IServerQueryService getServerQueryService() {
        return getService(IServerQueryService.class);
    }
}
