/*
 * Writes the model default into the queryable helper tables for optional queryable helper
 * attributes that have a non-null default but are stored as null in items where they were never
 * set. Candidate attribute paths come from walking the managed item types of every component
 * package. For each path, a query lists items whose field is null, ordered by modified time. Each
 * call handles the group of items sharing one modified timestamp and sends batched SQL updates in
 * separate transactions. Progress is persisted as three timestamp markers (started, latest
 * handled, done), so the work can be split across time-limited runs and resumed.
 */
package com.ibm.team.repository.service.internal.repair;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.replication.util.ReplicationUtil;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The three marker keys are read and written through the inherited getTimestampMarker and
 * setTimestampMarker. The started marker caps the modified window so a run can finish even while
 * items keep changing.
 */
public class Defect140238Repairer extends Repairer {

    /**
     * Written by markRepairStarted and setRepairStarted. It is cleared by markRepairDone(false),
     * which makes the next repairItems call begin a fresh pass.
     */
    private static final String REPAIR_STARTED_MARKER =
            "com.ibm.team.repository.defect140238.repairStarted";

    /**
     * Holds the resume point, the earliest per-path timestamp still pending when a time-limited
     * run stopped. It is null before any progress and once every path has run dry.
     */
    private static final String REPAIR_LATEST_MARKER =
            "com.ibm.team.repository.defect140238.repairLatest";

    /**
     * Any non-null value here makes hasRepairBeenDone true, and repairItems then returns at once
     * without querying.
     */
    private static final String REPAIR_DONE_MARKER =
            "com.ibm.team.repository.defect140238.repairDone";

    /**
     * Used both to read matches inside a transaction and to run each update batch in a new
     * transaction of its own.
     */
    private final IInternalTransactionService transactionService;

    private final IServerQueryService queryService;

    /**
     * Overrides the read-permission configuration for the current thread while items are queried
     * and fetched.
     */
    private final IInternalContextManagerService internalContextService;

    private final IComponentService componentService;

    private final IMappingService mappingService;

    /**
     * Helper class used to store the data for the tables that need to be repaired.  For example,
     * it stores the item handle, the helper id, and the value that needs to be set.
     */
    static final class RepairRow extends AbstractRow {

        /**
         * The id that selects one helper row, or the item id when the unset attribute sits on the
         * item itself (see returnUUIDForEObject). It binds the fourth parameter.
         */
        private final UUID helperUUID;

        /**
         * The shared UPDATE statement from generateRepairStatement, whose four placeholders
         * setParameters fills in order.
         */
        private final String sql;

        /**
         * The model default of the attribute. It must be a Timestamp, String, UUID or Integer, or
         * setParameters throws.
         */
        private final Object value;

        public RepairRow(String sql, ItemHandle handle, UUID helperUUID, Object value) {
            super(handle);
            this.sql = sql;
            this.helperUUID = helperUUID;
            this.value = value;
        }

        @Override
        public String getSQL() {
            return sql;
        }

        @Override
        public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
            // Parameter 1 is the SET value. Its branch is chosen by runtime type, and any other
            // type ends in an InternalRepositoryException.
            if(value instanceof Timestamp)
                setTimestamp(ps, "value", 1, (Timestamp) value);
            else if(value instanceof String) {
                // Strings go through the database provider's input conversion before binding. The
                // other types are bound as they are.
                String newString = getDbProvider().convertInputStringData((String) value);
                setString(ps, "value", 1, newString);
            }
            else if(value instanceof UUID)
                setUUID(ps, "value", 1, (UUID) value);
            else if(value instanceof Integer)
                setInt(ps, "value", 1, (Integer) value);
            else
                throw new InternalRepositoryException(NLS.bind("The value type \"{0}\" is not a supported type.", value.getClass().getName()));

            // Parameters 2 and 3 match the item id and state id in the subselect, so only the
            // fetched state of the item is targeted. Parameter 4 narrows the update to one helper
            // row.
            setUUID(ps, "itemId", 2, getHandle().getItemId());
            setUUID(ps, "stateId", 3, getHandle().getStateId());
            setUUID(ps, "helperId", 4, helperUUID);
        }
    }

    public Defect140238Repairer(IInternalTransactionService transactionService, IServerQueryService queryService, IComponentService componentService, IInternalContextManagerService internalContextService, IMappingService mappingService, IPersistentMappingService persistentMappingService) {
        super(transactionService, persistentMappingService);
        this.transactionService = transactionService;
        this.queryService = queryService;
        this.internalContextService = internalContextService;
        this.componentService = componentService;
        this.mappingService = mappingService;
    }

    /**
     * Returns false when any contributed "type" element's name attribute equals the string form of
     * the item type. Types with no contribution are repaired.
     */
    private boolean shouldRepairType(ItemType itemType) {
        // Types listed by contributions to the dontRepairDefect140238 extension point are skipped.
        IExtensionRegistry registry = RegistryFactory.getRegistry();
        IExtensionPoint extensionPoint = registry.getExtensionPoint("com.ibm.team.repository.service.dontRepairDefect140238");
        IExtension[] extensionPoints = extensionPoint.getExtensions();
        for (IExtension extension : extensionPoints) {
            IConfigurationElement[] configurationElements = extension.getConfigurationElements();
            for (IConfigurationElement element : configurationElements) {
                if("type".equals(element.getName())) {
                    String name = element.getAttribute("name");
                    if(ItemUtil.itemType2String(itemType).equals(name))
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Passes false and returns the value it replaced. The caller must hand that value to
     * restoreOverrideReadAccessControlForThisThread in a finally block so the thread's setting is
     * put back.
     */
    private Boolean disableReadAccessControlForThisThread() {
        return internalContextService.overrideReadPermissionConfigurationForThisThread(false);
    }

    private void restoreOverrideReadAccessControlForThisThread(Boolean oldValue) {
        internalContextService.overrideReadPermissionConfigurationForThisThread(oldValue);
    }

    /**
     * Looks for and repairs queryable helper attributes that are unset and were left null in the
     * queryable tables instead of holding their non-null default values.
     *
     * @param maxTimeInMillis
     *            The maximum amount of time the repair routine is allowed to run, in milliseconds.
     *            If the routine runs longer than the amount of time allotted, it finishes the
     *            details of the repair it's working on at that moment and then exits. This enables
     *            callers of this routine to facilitate sporadic repairs. A negative value means
     *            no limit.
     * @return <code>true</code> if the routine actually ran to completion, <code>false</code> if it
     *         needs to run again. This enables callers of this method to know whether to reschedule
     *         another repair to bring the repository into an error-free state.
     * @throws TeamRepositoryException
     */
    public boolean repairItems(long maxTimeInMillis) throws TeamRepositoryException {
        // A completed repair short-circuits even if new broken items appeared later.
        // markRepairDone(false) is the way to run again.
        if(hasRepairBeenDone())
            return true;

        // The first run records the current time as the upper bound and clears the other markers.
        // Later runs reuse the stored bound, so items modified after it are never chased.
        Timestamp started = getWhenRepairStarted();
        if(started == null)
            started = markRepairStarted();

        Set<TypeAndFeaturePath> affectedAttributePaths = collectAffectedAtributePaths();
        // The resume point from the last run, or null to start from the oldest matches.
        Timestamp latestRepaired = getLatestRepaired();

        latestRepaired = queryForAndRepairBrokenAttributes(affectedAttributePaths, maxTimeInMillis, latestRepaired, started);
        // Persisted before the done check, so an interrupted schedule resumes here. A null value
        // clears the marker at the same moment the repair is marked done.
        setLatestRepaired(latestRepaired);

        // A null result means no path returned any more matching items within the window. That
        // includes the case of no candidate paths at all.
        if(latestRepaired == null) {
            markRepairDone(true);
            return true;
        }

        return false;
    }

    /**
     * Repeats passes over all paths, each pass advancing every path by one modified-timestamp
     * group. It stops when all paths are exhausted or the time budget is used up. It returns the
     * earliest pending timestamp as the overall resume point, or null when finished.
     */
    private Timestamp queryForAndRepairBrokenAttributes(Set<TypeAndFeaturePath> affectedAttributePaths, long maxTimeInMillis, Timestamp latestRepaired, Timestamp repairStarted) throws TeamRepositoryException {
        Boolean oldValue = disableReadAccessControlForThisThread();
        try {
            // The budget is checked only after a full pass, so a run can overrun maxTimeInMillis
            // by up to one pass. A budget of 0 still runs exactly one pass.
            long start = System.currentTimeMillis();
            Timestamp earliestRepaired;

            // Holds each path's own resume point. A null value marks a path as finished. The
            // capacity avoids rehashing for this many entries under the default load factor.
            Map<TypeAndFeaturePath, Timestamp> latestMap = new HashMap<TypeAndFeaturePath, Timestamp>(affectedAttributePaths.size() * 4 / 3);

            do {
                for (TypeAndFeaturePath path : affectedAttributePaths) {
                    // On the first pass every path starts from the persisted resume point. That
                    // point is the earliest across paths, so no path skips items beyond where it
                    // stopped.
                    Timestamp latest = latestRepaired;

                    if(latestMap.containsKey(path)) {
                        latest = latestMap.get(path);
                        if(latest == null) {
                            // There is no more to do for this one
                            continue;
                        }
                    }

                    // Returns the modified timestamp of the group just repaired for this path, or
                    // null when the query found nothing more.
                    Timestamp latestRepaiedForPath = queryForAndRepairBrokenAttributes(path, latest, repairStarted);
                    latestMap.put(path, latestRepaiedForPath);
                }

                // Example: entries {A: 10:05, B: null, C: 10:02} give 10:02, so the loop
                // continues. When all entries are null, the result is null and the loop ends.
                earliestRepaired = findEarliestTimestamp(latestMap);
            } while (earliestRepaired != null && (maxTimeInMillis < 0 || System.currentTimeMillis() - start < maxTimeInMillis));

            return earliestRepaired;
        }
        finally
        {
            restoreOverrideReadAccessControlForThisThread(oldValue);
        }

    }

    /**
     * Returns the earliest non-null value. It returns null only if the map is empty or every value
     * is null. A leading null is replaced by the next value because the first branch runs again
     * while the result is still null.
     */
    private Timestamp findEarliestTimestamp(Map<?, Timestamp> latestMap) {
        Timestamp earliestRepaired = null;

        for (Timestamp latest : latestMap.values()) {
            if(earliestRepaired == null)
                earliestRepaired = latest;
            else if(latest != null && latest.before(earliestRepaired))
                earliestRepaired = latest;
        }

        return earliestRepaired;
    }

    /**
     * Each non-final feature of the path steps into the query model's reference of that name. The
     * final feature is looked up as a field. Example: path addr.city resolves
     * getReference("addr").getField("city").
     */
    private IField getFieldForFeaturePath(IDynamicQueryModel queryModel, FeaturePath featurePath) {
        if(featurePath.tail == null) {
            return queryModel.getField(featurePath.feature.getName());
        }

        queryModel = queryModel.getReference(featurePath.feature.getName());
        return getFieldForFeaturePath(queryModel, featurePath.tail);
    }

    /**
     * Only the final attribute's model default matters. Intermediate references are skipped by
     * recursing down the tail.
     */
    private Object getDefaultValue(FeaturePath attributePathWithoutType) {
        if(attributePathWithoutType.tail == null)
            return attributePathWithoutType.feature.getDefaultValue();

        return getDefaultValue(attributePathWithoutType.tail);
    }

    /**
     * Handles a single timestamp group for one path and returns that group's modified time, or
     * null when no item matches. The caller passes the returned value back as latestRepaired so
     * that the next call starts strictly after it.
     */
    private Timestamp queryForAndRepairBrokenAttributes(TypeAndFeaturePath affectedAttributePath, Timestamp latestRepaired, Timestamp repairStarted) throws TeamRepositoryException {
        logger.debug(NLS.bind("Repairing items in {0} from {1} to {2}", affectedAttributePath, latestRepaired, repairStarted));

        final ItemType itemType = affectedAttributePath.type;
        final FeaturePath attributePathWithoutType = affectedAttributePath.tail;
        final String sql = generateRepairStatement(affectedAttributePath);
        final Object defaultValue = getDefaultValue(attributePathWithoutType);

        logger.debug("The repair statement for this attribute would be: " + sql);

        IDynamicItemQueryModel itemQueryModel = itemType.getQueryModel();

        IField attributeField = getFieldForFeaturePath(itemQueryModel, attributePathWithoutType);
        // The item's modified field drives both the window filter and the ascending order that
        // makes timestamp-by-timestamp progress possible.
        IDateTimeField modifiedField = (IDateTimeField) itemQueryModel.getField(RepositoryPackage.eINSTANCE.getItem_Modified().getName());

        final IDataQuery query = IDataQuery.FACTORY.newInstance(itemQueryModel);

        // The argument order follows the order in which the date arguments are created:
        // repairStarted binds dateArg1, and latestRepaired, when present, binds dateArg2.
        Object[] args = new Object[] { repairStarted };

        IDateTimeInputArg dateArg1 = query.newDateTimeArg();
        // The window is field null AND modified <= repairStarted. A resume point adds modified >
        // latestRepaired. Example: started 12:00, latest 10:02 selects items modified in (10:02,
        // 12:00].
        IPredicate pred = attributeField._isNull()._and(modifiedField._ltOrEq(dateArg1));

        if(latestRepaired != null) {
            IDateTimeInputArg dateArg2 = query.newDateTimeArg();
            pred = pred._and(modifiedField._gt(dateArg2));
            args = new Object[] { repairStarted, latestRepaired };
        }

        final Object[] finalArgs = args;

        query.filter(pred);
        // Only the item id and modified time are read. The full item is fetched below, bypassing
        // the cache.
        query.select(itemQueryModel.getField(RepositoryPackage.eINSTANCE.getItemHandle_ItemId().getName()), modifiedField);
        query.orderByAsc(modifiedField);
        query.distinct();

        return transactionService.runInTransaction(true, new IRepositoryRunnable<Timestamp>() {
            @SuppressWarnings("hiding")
            public Timestamp run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // Set to the modified time of the first row. Because rows are ordered ascending,
                // this is the earliest remaining time, and it becomes the return value.
                Timestamp firstFound = null;
                // Updates are flushed every 1000 rows and once more after the loop.
                List<RepairRow> pendingUpdates = new ArrayList<RepairRow>(1000);

                IDataQueryResult queryResult = queryService.queryData(query, finalArgs);

                try {
                    while(queryResult.hasNext()) {
                        IDataRow row = queryResult.nextDataRow();
                        UUID itemUUID = row.getUUID(0);
                        Timestamp modified = row.getTimestamp(1);

                        // Only the items sharing the earliest modified timestamp are handled per call
                        if(firstFound == null)
                            firstFound = modified;
                        else if(modified.after(firstFound))
                            break;

                        // The handle is built with a null state id so that the fetch returns the
                        // item's current state. Its state handle then keys the update.
                        ItemHandle itemHandle = ItemUtil.createItemHandle(itemType, itemUUID, null);
                        IItem fetchedItem = txMediator.fetchStateBypassCache( itemHandle );

                        EObject eObject = (EObject) fetchedItem;
                        Set<UUID> uuids = new HashSet<UUID>();
                        // One item can yield several ids when the path crosses a many-valued
                        // helper reference. Each helper with the attribute unset is recorded.
                        collectUnsetAttributes(eObject, attributePathWithoutType, uuids);

                        for (UUID uuid : uuids) {
                            // Each RepairRow shares the same SQL and default and differs only in
                            // the item state and owner id.
                            pendingUpdates.add(new RepairRow(sql, (ItemHandle) fetchedItem.getStateHandle(), uuid, defaultValue));

                            logger.debug(NLS.bind("The object with UUID {0} has the incorrect value in the queryable tables for attribute path: {1}",
                                    uuid, affectedAttributePath ));
                        }

                        // Writing in chunks of 1000 keeps the pending list bounded for large
                        // groups. Each chunk commits in its own new transaction, independent of
                        // the reading transaction.
                        if(pendingUpdates.size() >= 1000) {
                            repairItems(pendingUpdates);
                            pendingUpdates.clear();
                        }
                    }

                    // Flushes the remainder. An empty list just runs a transaction that sends
                    // nothing.
                    repairItems(pendingUpdates);

                    return firstFound;
                }
                finally {
                    // The result is closed whether the loop ends normally, breaks or throws.
                    queryResult.close();
                }
            }
        });
    }

    /**
     * Builds the UPDATE from the persistent mapping. The helper column is set only where the
     * helper's join column appears in a subselect over the item table keyed by item id and state
     * id, and the helper id matches. The placeholder order must stay aligned with
     * RepairRow.setParameters.
     */
    private String generateRepairStatement(TypeAndFeaturePath affectedAttributePath) {
        ItemTableMap tableMap = mappingService.getTableMapFor(affectedAttributePath.type);

        AbstractORMap featureMap = findMapForFeature(tableMap, affectedAttributePath.tail);
        String helperTable = featureMap.getTableMap().getQualifiedName();
        // The attribute's first mapped column is taken as the one to set.
        String attributeCol = featureMap.getColumnMaps().get(0).getDbName();
        String joinCol = getItemJoinCol(featureMap).getDbName();
        String itemIdCol = tableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getFirstAttributeColumn().getDbName();
        String itemTable = tableMap.getQualifiedName();
        String stateIdCol = tableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_StateId()).getFirstAttributeColumn().getDbName();
        String helperIdCol = getHeperIdCol(featureMap).getDbName();

        // Sets the attribute column of one helper row belonging to the given item state
        return String.format("UPDATE %s SET %s = ? WHERE %s IN (SELECT %s FROM %s WHERE %s = ? AND %s = ?) AND %s = ?",
                                     helperTable, attributeCol,
                                     joinCol, itemIdCol, itemTable, itemIdCol, stateIdCol,
                                     helperIdCol
                                   );
    }

    /**
     * Casts to FeatureMap and reads the internal-id column from the map's parent, the table
     * holding the helper rows for this attribute.
     */
    private ColumnMap getHeperIdCol(AbstractORMap attributeMap) {
        FeatureMap featureMap = (FeatureMap) attributeMap;
        return featureMap.getParent().getFeatureMap(RepositoryPackage.eINSTANCE.getHelper_InternalId()).getColumnMaps().get(0);
    }

    /**
     * Chooses which column of the attribute's table relates it to the item, based on the table's
     * depth in the mapping hierarchy.
     */
    private ColumnMap getItemJoinCol(AbstractORMap featureMap) {
        TableMap tableMap = featureMap.getTableMap();
        if(tableMap.getDepth() == 1) {
            // The join is happening to the Item table and the key is the itemId
            return tableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getColumnMaps().get(0);
        } else if(tableMap.getDepth() == 2) {
            // The join is happening to the second level table (the parent table)
            return ((ChildTableMap) tableMap).getParentKeyColumn();
        }

        // Deeper tables join on the root key column
        return ((ChildTableMap) tableMap).getRootKeyColumn();
    }

    /**
     * Descends the object-relational maps one feature at a time, in the same way as the
     * query-model walk, and returns the map of the final attribute.
     */
    private AbstractORMap findMapForFeature(AbstractORMap currentMap, FeaturePath attributePath) {
        AbstractORMap map = currentMap.getFeatureMap(attributePath.feature);

        if(attributePath.tail == null)
            return map;

        return findMapForFeature(map, attributePath.tail);
    }

    /**
     * Runs the updates in a new transaction, with an inner transaction that provides the database
     * connection. Each row goes through a row receiver built on that connection.
     */
    private void repairItems(final List<RepairRow> pendingUpdates) throws TeamRepositoryException {
        transactionService.runInNewTransaction(false, new ITransactionRunnable() {
            @SuppressWarnings("hiding")
            public Object run() throws TeamRepositoryException {
                return transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
                    public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                        IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                        IRowReceiver rr = IRowReceiver.Locator.getRowReceiver(mediator.getTxConnection(), mediator.getDependencies());

                        for (RepairRow update : pendingUpdates) {
                            rr.receiveUpdate(update);
                        }

                        return null;
                    }
                });
            }
        });
    }

    /**
     * Walks the fetched object along the path and adds the owner id of every object at the end of
     * the path whose attribute is not set. Null objects and unset single-valued references end the
     * walk quietly.
     */
    private void collectUnsetAttributes(EObject eObject, FeaturePath attributePathWithoutType, Set<UUID> unsetOwners) {
        if (eObject == null)
            return;
        
        EStructuralFeature feature = attributePathWithoutType.feature;
        
        if(attributePathWithoutType.tail == null) {
            // eIsSet separates "never set" from an explicit value. Only never-set attributes are
            // recorded, even when the stored value equals the default.
            if(!eObject.eIsSet(feature)) {
                // Record this object as having an unset value.
                unsetOwners.add( returnUUIDForEObject(eObject) );
            }
        } else {
            // Many-valued references are followed into every element. Single-valued references are
            // followed only when set.
            if(feature.isMany()) {
                EList helpers = (EList) eObject.eGet(feature);
                
                for (int i = 0; i < helpers.size(); i++) {
                    EObject helper = (EObject) helpers.get(i);
                    collectUnsetAttributes(helper, attributePathWithoutType.tail, unsetOwners);
                }
            }
            else if (eObject.eIsSet(feature)) {
                EObject helper = (EObject) eObject.eGet(feature);
                collectUnsetAttributes(helper, attributePathWithoutType.tail, unsetOwners);
            }
        }
    }

    /**
     * Items are identified by their item id and helpers by their internal id. These are the ids
     * matched by the helper-id column of the update.
     */
    private UUID returnUUIDForEObject(EObject eObject) {
        if(RepositoryPackage.eINSTANCE.getItemHandle().isSuperTypeOf(eObject.eClass()))
            return (UUID) eObject.eGet(RepositoryPackage.eINSTANCE.getItemHandle_ItemId());

        return (UUID) eObject.eGet(RepositoryPackage.eINSTANCE.getHelper_InternalId());
    }

    /**
     * Gathers candidate paths across all component packages. Only the managed item types produced
     * by computeItemTypes are inspected, and types excluded by the extension point are skipped.
     */
    private Set<TypeAndFeaturePath> collectAffectedAtributePaths() {
        Set<TypeAndFeaturePath> allAttributes = new HashSet<TypeAndFeaturePath>();
        for (EPackage componentPackage : componentService.getComponentPackages()) {
            List<ItemType> managedItemTypes = new ArrayList<ItemType>();
            List<ItemType> unmanagedItemTypes = new ArrayList<ItemType>();
            ReplicationUtil.INSTANCE.computeItemTypes(componentPackage, managedItemTypes, unmanagedItemTypes, managedItemTypes);

            for (ItemType type : managedItemTypes) {
                if (!shouldRepairType(type)) {
                    logger.debug(NLS.bind("Skipping the repair of type {0}.", ItemUtil.itemType2String(type)));
                    continue;
                }
                
                logger.debug(NLS.bind("Checking type {0} for the possibility of defect 140238", ItemUtil.itemType2String(type)));

                EClass associatedEClass = type.getAssociatedEClass();
                Set<TypeAndFeaturePath> possiblyBrokenAttributes = new HashSet<TypeAndFeaturePath>();
                
                ItemType itemType = ItemUtil.itemTypeFor(associatedEClass);
                // The walk starts from a path holding only the item type. Features are appended as
                // the walk descends into helper references.
                collectNullableQueryableHelperAttributesWithNonNullDefault(associatedEClass, new TypeAndFeaturePath(itemType, null), possiblyBrokenAttributes);
                
                for (TypeAndFeaturePath path : possiblyBrokenAttributes) {
                    logger.debug(NLS.bind("The following attribute is a queryable nullable helper attribute with a non-null default value: {0}", path));
                }

                allAttributes.addAll(possiblyBrokenAttributes);
            }
        }
        return allAttributes;
    }

    /**
     * Scans every structural feature, including inherited ones, and keeps only queryable ones. An
     * attribute qualifies when it is optional, has a non-null default and belongs to a Helper
     * class, so attributes declared on the item class itself are never collected. References whose
     * target, after facade resolution, is a Helper are searched recursively with the reference
     * appended to the path.
     */
    private void collectNullableQueryableHelperAttributesWithNonNullDefault(EClass eclass, TypeAndFeaturePath currentPath, Set<TypeAndFeaturePath> foundPaths) {
        for (EStructuralFeature feature : eclass.getEAllStructuralFeatures()) {
            if(ItemUtil.isQueryable(feature)) {
                if(feature instanceof EAttribute) {
                    logger.debug(NLS.bind("Checking attribute {0} for the possibility of defect 140238", feature.getName()));

                    if(!feature.isRequired() &&
                       RepositoryPackage.eINSTANCE.getHelper().isSuperTypeOf(eclass) &&
                       feature.getDefaultValue() != null) {
                        foundPaths.add(currentPath.append(feature));
                    }
                }
                else if (feature instanceof EReference) {
                    EReference reference = (EReference) feature;

                    EClass referencedType = ItemUtil.getTargetClassIfFacade(reference);
                    if(RepositoryPackage.eINSTANCE.getHelper().isSuperTypeOf(referencedType)) {
                        logger.debug(NLS.bind("Starting to check Helper reference {0} for the possibility of defect 140238", feature.getName()));
                        try {
                            collectNullableQueryableHelperAttributesWithNonNullDefault(referencedType, currentPath.append(feature), foundPaths);
                        }
                        finally {
                            logger.debug(NLS.bind("Done checking Helper reference {0} for the possibility of defect 140238", feature.getName()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the timestamp that this class started an attempt to repair defect 140238, or
     * <code>null</code> if it hasn't done so.  This is used so that once a repair is started, it
     * never goes past this time so that it can finish eventually.
     * @return the timestamp that this class started an attempt to repair defect 140238, or
     *         <code>null</code> if it hasn't done so.
     * @throws TeamRepositoryException
     */
    private Timestamp getWhenRepairStarted() throws TeamRepositoryException {
        return getTimestampMarker(REPAIR_STARTED_MARKER);
    }

    /**
     * Sets the timestamp that this class started an attempt to repair defect 140238. Passing in
     * <code>null</code> makes the next repair start a new repair process.
     * @param ts the timestamp to set, or <code>null</code> to clear it.
     * @throws TeamRepositoryException
     */
    public void setRepairStarted(Timestamp ts) throws TeamRepositoryException {
        setTimestampMarker(REPAIR_STARTED_MARKER, ts);
    }

    /**
     * Sets the timestamp that this class started an attempt to repair defect 140238. It also resets
     * the {@link #REPAIR_LATEST_MARKER} to null and {@link #REPAIR_DONE_MARKER} to null
     * 
     * @return the timestamp that was set.
     * @throws TeamRepositoryException
     */
    private Timestamp markRepairStarted() throws TeamRepositoryException {
        // Also clears the latest and done markers, so a fresh start never resumes from an older
        // run's position.
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        setTimestampMarker(REPAIR_STARTED_MARKER, ts);
        setTimestampMarker(REPAIR_LATEST_MARKER, null);
        setTimestampMarker(REPAIR_DONE_MARKER, null);
        return ts;
    }

    /**
     * Gets the modified timestamp up to which items have been repaired. The next repair only
     * looks at items modified after this timestamp.
     * @return the timestamp up to which items have been repaired, or <code>null</code> if the
     *         code has not done any repair yet.
     * @throws TeamRepositoryException
     */
    private Timestamp getLatestRepaired() throws TeamRepositoryException {
        return getTimestampMarker(REPAIR_LATEST_MARKER);
    }

    /**
     * Only the presence of the done marker matters, not its time.
     */
    public boolean hasRepairBeenDone() throws TeamRepositoryException {
        if(getTimestampMarker(REPAIR_DONE_MARKER) != null)
            return true;
        return false;
    }

    /**
     * Sets the modified timestamp up to which items have been repaired. The next repair only
     * looks at items modified after this timestamp.
     * @param latestRepaired the timestamp up to which items have been repaired, or <code>null</code>
     *           to clear it.
     * @throws TeamRepositoryException
     */
    public void setLatestRepaired(Timestamp latestRepaired) throws TeamRepositoryException {
        setTimestampMarker(REPAIR_LATEST_MARKER, latestRepaired);
    }

    /**
     * Passing true stamps the done marker with the current time and leaves the other markers as
     * they are. Passing false clears all three, so the next repairItems call records a new start
     * time and scans from the oldest item.
     */
    public void markRepairDone(boolean repairDone) throws TeamRepositoryException {
        if(repairDone) {
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            setTimestampMarker(REPAIR_DONE_MARKER, ts);
        }
        else {
            // Clear all markers so that the repair runs again from the beginning.
            setTimestampMarker(REPAIR_STARTED_MARKER, null);
            setTimestampMarker(REPAIR_LATEST_MARKER, null);
            setTimestampMarker(REPAIR_DONE_MARKER, null);
        }
    }
}
