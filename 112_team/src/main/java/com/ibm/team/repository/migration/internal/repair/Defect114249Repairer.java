/*
 * Finds managed item types whose state extension data may be missing from the database and repairs
 * them by creating the missing extension tables and writing extension rows for each item. repair
 * collects the affected types from every component package. For each type it runs
 * createMissingTables and then populateTablesWithData, each in its own transaction, while the
 * thread's read-permission setting is overridden. A type qualifies only when it is DB persistable,
 * allows state extensions, has a logical supertype that is neither a built-in Item type nor allows
 * state extensions itself, and its main table already exists. Items whose extension rows can
 * already be counted by query are skipped, so running the repair again does not write them twice.
 */
package com.ibm.team.repository.migration.internal.repair;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.write2.ISaveCollection;
import com.ibm.team.repository.service.internal.dataaccess.write2.SaveItemFactory;
import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.internal.rdb.PluggableJdbcDbBuilder;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.repair.Repairer;
import com.ibm.team.repository.service.internal.replication.util.ReplicationUtil;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Uses transactionService, persistentMappingService and logger from Repairer, since none of them
 * is declared here.
 */
public class Defect114249Repairer extends Repairer {

    /**
     * Switches the read-permission override for the current thread around the whole repair.
     */
    private final IInternalContextManagerService internalContextService;

    private final IComponentService componentService;

    /**
     * Runs the item query that lists every item of a type, and the count queries that decide
     * whether an item is already repaired.
     */
    private final IServerQueryService queryService;

    /**
     * Supplies the table maps that tie a type and its state extension features to database tables.
     */
    private final IMappingService mappingService;

    public Defect114249Repairer(IInternalTransactionService txService, IComponentService componentService, IInternalContextManagerService internalContextService,
            IPersistentMappingService persistentMappingService, IServerQueryService queryService, IMappingService mappingService) {
        super(txService, persistentMappingService);
        this.internalContextService = internalContextService;
        this.componentService = componentService;
        this.queryService = queryService;
        this.mappingService = mappingService;
    }

    /**
     * Passes false to the read-permission override and returns the previous setting, which the
     * caller must hand back to restoreOverrideReadAccessControlForThisThread afterwards.
     */
    private Boolean disableReadAccessControlForThisThread() {
        return internalContextService.overrideReadPermissionConfiguration(false);
    }

    private void restoreOverrideReadAccessControlForThisThread(Boolean oldValue) {
        internalContextService.overrideReadPermissionConfiguration(oldValue);
    }

    private Set<IItemType> collectAffectedTypes() throws TeamRepositoryException {
        Set<IItemType> typesNeedingRepair = new HashSet<IItemType>();
        for (EPackage componentPackage : this.componentService.getComponentPackages()) {
            List<ItemType> managedItemTypes = new ArrayList<ItemType>();
            List<ItemType> unmanagedItemTypes = new ArrayList<ItemType>();
            // The same list is passed as both the managed and the client-managed output, so types
            // reported in either group go through the check below together. Unmanaged types are
            // collected but never checked.
            List<ItemType> clientManagedItemTypes = managedItemTypes;
            ReplicationUtil.INSTANCE.computeItemTypes(componentPackage, managedItemTypes, unmanagedItemTypes, clientManagedItemTypes);
            for (ItemType type : managedItemTypes) {
                if (typeNeedsRepair(type)) {
                    // A HashSet is used, so a type reported more than once is repaired only once.
                    typesNeedingRepair.add(type);
                }
            }
        }

        return typesNeedingRepair;
    }

    /**
     * The checks run from cheapest to most costly, and the first one that fails returns false. The
     * table-existence check comes last because it opens a transaction. For example, a persistable
     * type that allows extensions and whose non-built-in parent does not allow them passes the
     * first five checks, and then qualifies only if its table already exists.
     */
    private boolean typeNeedsRepair(ItemType type) throws TeamRepositoryException {
        logger.debug(NLS.bind("Checking type {0} for the possibility of defect 114249", ItemUtil.itemType2String(type))); //$NON-NLS-1$
        EClass associatedEClass = type.getAssociatedEClass();
        if (!ItemUtil.isDBPersistable(associatedEClass)) {
            logger.debug(NLS.bind("Type {0} is not affected by defect 114249 becasue it is not DB persistable", ItemUtil.itemType2String(type))); //$NON-NLS-1$
            return false;
        }

        if (!ItemUtil.allowsStateExtensions(associatedEClass)) {
            logger.debug(NLS.bind("Type {0} is not affected by defect 114249 becasue it does not allow state extensions", ItemUtil.itemType2String(type))); //$NON-NLS-1$
            return false;
        }

        EClass superType = ItemUtil.getLogicalSupertype(associatedEClass);
        if (superType == null) {
            logger.debug(NLS.bind("Type {0} is not affected by defect 114249 becasue it has no supertype", ItemUtil.itemType2String(type))); //$NON-NLS-1$
            return false;
        }

        if (ItemUtil.isBuiltinItem(superType)) {
            logger.debug(NLS.bind("Type {0} is not affected by defect 114249 becasue it's parent, {1}, is a built-in Item type", ItemUtil.itemType2String(type), //$NON-NLS-1$
                    ItemUtil.itemType2String(superType)));
            return false;
        }

        if (ItemUtil.allowsStateExtensions(superType)) {
            logger.debug(NLS.bind("Type {0} is not affected by defect 114249 becasue it's parent, {1}, also allows state extensions", ItemUtil.itemType2String(type), //$NON-NLS-1$
                    ItemUtil.itemType2String(superType)));
            return false;
        }

        // Only the type's main table is checked here. The extension tables may be absent, and
        // createMissingTables creates them later.
        ItemTableMap tableMap = this.mappingService.getTableMapFor(type);
        final Table table = tableMap.getTable();
        if (!doesTableExist(table)) {
            logger.debug(NLS.bind("Type {0} is not affected by defect 114249 becasue it's tables don't exist yet", ItemUtil.itemType2String(type))); //$NON-NLS-1$
            return false;
        }

        logger.debug(NLS.bind("Type {0} is affected by defect 114249", ItemUtil.itemType2String(type))); //$NON-NLS-1$
        return true;
    }

    private boolean doesTableExist(final Table table) throws TeamRepositoryException {
        // Opens a separate transaction for each lookup and asks the database provider directly
        // whether the table exists.
        return this.transactionService.runInTransaction(false, new IRepositoryRunnable<Boolean>() {
            public Boolean run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                IDbProvider provider = mediator.getProvider();
                Connection connection = mediator.getTxConnection();
                return provider.doesTableExist(table, connection);
            }
        });
    }

    @Override
    public void repair() throws TeamRepositoryException {
        // The finally block puts the saved setting back even if collecting or repairing throws, so
        // the thread does not keep the changed permission setting.
        Boolean oldValue = disableReadAccessControlForThisThread();
        try {
            Set<IItemType> affectedTypes = collectAffectedTypes();
            for (IItemType type : affectedTypes) {
                repairType(type);
            }
        } finally {
            restoreOverrideReadAccessControlForThisThread(oldValue);
        }
    }

    /**
     * Tables must be created before population, because the save rows written by
     * populateTablesWithData target the extension tables.
     */
    private void repairType(IItemType type) throws TeamRepositoryException {
        logger.info(NLS.bind("@ID@I The tables associated with item type \"{0}\" is being repaired to allow for correct query results when using state extensions.", //$NON-NLS-1$
                ItemUtil.itemType2String(type)));

        createMissingTables(type);

        populateTablesWithData(type);

        logger.info(NLS.bind("@ID@I The tables associated with item type \"{0}\" have been repaired successfully.", //$NON-NLS-1$
                ItemUtil.itemType2String(type)));
    }

    private void createMissingTables(IItemType type) throws TeamRepositoryException {
        // The tables are collected outside the transaction. Only the creation work runs inside it.
        final Set<Table> tables = collectExtensionTables(type);
        this.transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                IDbProvider provider = mediator.getProvider();
                Connection connection = mediator.getTxConnection();
                JdbcDB jdbcDB = new JdbcDB(connection);
                PluggableJdbcDbBuilder builder = new PluggableJdbcDbBuilder(jdbcDB, null, provider);
                for (Table table : tables) {
                    // Tables that already exist are skipped, so a second run creates nothing new.
                    if (!provider.doesTableExist(table, connection)) {
                        try {
                            builder.createTable(table);
                            builder.createIndicesForTable(table, false);
                            // The new table's name is recorded in the persistent mapping on the
                            // same connection as the table and its indices.
                            persistentMappingService.saveTableName(connection, table.getSchema().getName(), table);
                        } catch (SQLException e) {
                            String message = NLS
                                    .bind(
                                            "@ID@E The state extension table {0} failed to be created for schema {1}. The server will not work correctly without this table. Please resolve the nested error and retry.", table.getName(), table.getSchema().getName()); //$NON-NLS-1$
                            // A creation failure is wrapped and rethrown, which ends this type's
                            // transaction and stops the remaining types in repair.
                            throw new TeamRepositoryException(message, e);
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Several extension features can map to the same table, and the Set keeps each such table
     * once.
     */
    private Set<Table> collectExtensionTables(IItemType type) {
        Set<Table> result = new HashSet<Table>();

        ItemTableMap tableMap = this.mappingService.getTableMapFor(type);

        Set<EStructuralFeature> featureSet = ItemUtil.getStateExtensionsFeatureSet();
        for (EStructuralFeature feature : featureSet) {
            FeatureMap featureMap = tableMap.getFeatureMap(feature);
            // Every feature is assumed to have a feature map in the type's table map; a missing
            // one would fail here.
            result.add(featureMap.getTableMap().getTable());
        }

        return result;
    }

    private void populateTablesWithData(final IItemType type) throws TeamRepositoryException {
        ItemTableMap tableMap = this.mappingService.getTableMapFor(type);

        Set<EStructuralFeature> featureSet = ItemUtil.getStateExtensionsFeatureSet();
        final List<ISaveCollection> extensionSavers = new ArrayList<ISaveCollection>(featureSet.size());
        for (EStructuralFeature feature : featureSet) {
            // Each state extension feature must be mapped as multivalued, or this cast throws
            // before any transaction starts. One saver is built per feature and reused for every
            // item.
            MultivaluedFeatureMap featureMap = (MultivaluedFeatureMap) tableMap.getFeatureMap(feature);
            ISaveCollection collectionSaver = SaveItemFactory.createSaveCollection(featureMap);
            extensionSavers.add(collectionSaver);
        }

        this.transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                IRowReceiver rr = IRowReceiver.Locator.getRowReceiver(mediator.getTxConnection(), mediator.getDependencies());

                IDynamicItemQueryModel qm = type.getQueryModel();
                IItemQuery query = IItemQuery.FACTORY.newInstance(qm);
                // Empty parameters are passed because the query has no filter, so it returns every
                // item of the type.
                IItemQueryResult queryResult = Defect114249Repairer.this.queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
                try {
                    while (queryResult.hasNext()) {
                        IItemHandle handle = queryResult.nextHandle();
                        // State is fetched past the cache so the extension maps reflect what is
                        // stored in the repository.
                        Item fetchedItem = txMediator.fetchStateBypassCache(handle);

                        // All items of a type are written in this one transaction.
                        if (!isItemAlreadyRepaired(fetchedItem)) {
                            populateTablesWithDataFromItem(rr, extensionSavers, fetchedItem);
                        }
                    }
                } finally {
                    queryResult.close();
                }
                return null;
            }
        });
    }

    /**
     * An item counts as repaired when at least one of its non-empty extension maps already has
     * rows found by a count query on its item id. When every count is zero, or the item has no
     * non-empty maps, the result is false and the item gets populated.
     */
    private boolean isItemAlreadyRepaired(Item item) throws TeamRepositoryException {
        IItemType itemType = item.getItemType();
        IDynamicItemQueryModel qm = itemType.getQueryModel();

        // The item-id field of the query model is the filter for every count query below.
        IUUIDField itemIdField = (IUUIDField) qm.getField(RepositoryPackage.eINSTANCE.getItemHandle_ItemId().getName());

        IField[] stateExtensionKeyFields = getCountStateExtensionKeyFields((EObject) item, itemType);

        // A fresh data query is built for each key field, because each one counts through a
        // different extension reference.
        for (IField extensionKeyField : stateExtensionKeyFields) {
            IDataQuery query = IDataQuery.FACTORY.newInstance(qm);
            IUUIDInputArg arg = query.newUUIDArg();
            query.filter(itemIdField._eq(arg));
            query.select(query.count(extensionKeyField));

            IDataQueryResult result = this.queryService.queryData(query, new Object[] { item.getItemId() });
            try {
                IDataRow row = result.nextDataRow();
                // The count is read from the single result row. A zero moves on to the next map,
                // and the finally block still closes the result first.
                if (row.getInt(0) == 0) {
                    continue;
                }
            } finally {
                result.close();
            }
            // The first non-zero count is enough to treat the item as repaired.
            return true;
        }

        return false;
    }

    /**
     * Returns the key field of each extension reference whose map on the item has at least one
     * entry. For example, an item with one non-empty map and one empty map yields an array of
     * length 1, and an item with no entries yields an empty array. It has package visibility
     * rather than private.
     */
    IField[] getCountStateExtensionKeyFields(EObject item, IItemType type) {
        IDynamicItemQueryModel qm = type.getQueryModel();
        Set<EStructuralFeature> featureSet = ItemUtil.getStateExtensionsFeatureSet();
        List<IField> allKeyFields = new ArrayList<IField>(featureSet.size());
        for (EStructuralFeature feature : featureSet) {
            EMap extensionsMap = (EMap) item.eGet(feature);
            // Empty or null maps add no field, since there would be no rows to find for them
            // anyway.
            if (extensionsMap == null || extensionsMap.size() == 0) {
                continue;
            }
            IDynamicQueryModel extensionReference = qm.getReference(feature.getName());
            // Counting this key field through the reference counts the extension entries stored
            // for the item.
            IField extensionKeyField = extensionReference.getField(RepositoryPackage.eINSTANCE.getStringExtensionEntry_Key().getName());
            allKeyFields.add(extensionKeyField);
        }

        return allKeyFields.toArray(new IField[allKeyFields.size()]);
    }

    private void populateTablesWithDataFromItem(IRowReceiver rr, List<ISaveCollection> extensionSavers, Item fetchedItem) throws TeamRepositoryException {
        UUID ownerUUID = fetchedItem.getItemId();
        for (ISaveCollection extensionSaver : extensionSavers) {
            // The item's id is passed as both UUID arguments, and each saver writes its feature's
            // rows through the shared row receiver.
            extensionSaver.generateSaveRows((EObject) fetchedItem, ownerUUID, ownerUUID, rr);
        }
    }
}
