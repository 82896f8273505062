/*
 * Customizes the generic ORM provider for the repository component's EMF package. ChangeEvent gets
 * its base mediator service wrapped, and the Contributor class gets a dedicated mediator service.
 * The ChangeEvent item table gets three composite indices, and several fixed tables are declared
 * in the REPOSITORY logical schema. Contributor is given no item table of its own; instead, a SQL
 * view is assembled over the ContributorRecord table and its Identities and UserIds child tables.
 * That view filters both child tables on their position columns, so shouldPersistPosition forces
 * those columns to exist.
 */
package com.ibm.team.repository.service.internal.db.metadata;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SingleValuedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.RdbFactory;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.rdbmodel.View;
import com.ibm.team.repository.service.internal.schemagen.DataTypeMapper;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Component metadata provider for the repository component.
 */
public class RepositoryComponentMetadataProvider extends ComponentORMProvider {

    /**
     * EMF metadata cached once. The CHANGE_EVENT and CONTRIBUTOR classes are compared by identity
     * (==) in createMediatorService, addCustomIndices and mapItemType, so those checks only
     * succeed for these exact instances from RepositoryPackage.eINSTANCE.
     */
    private static final EClass CHANGE_EVENT = RepositoryPackage.eINSTANCE.getChangeEvent();
    private static final EClass CONTRIBUTOR = RepositoryPackage.eINSTANCE.getContributor();

    /**
     * These features locate the ChangeEvent columns that feed the custom indices. ITEM_ID is the
     * item id inside a referenced handle, and MODIFIED is the item's own modification timestamp.
     */
    private static final EReference CHANGE_EVENT_ITEM = RepositoryPackage.eINSTANCE.getChangeEvent_Item();
    private static final EReference CHANGE_EVENT_PROCESS_AREA = RepositoryPackage.eINSTANCE.getChangeEvent_EventProcessArea();
    private static final EReference CHANGE_EVENT_AUTHOR = RepositoryPackage.eINSTANCE.getChangeEvent_EventAuthor();
    private static final EAttribute CHANGE_EVENT_CATEGORY = RepositoryPackage.eINSTANCE.getChangeEvent_EventCategory();
    private static final EAttribute ITEM_ID = RepositoryPackage.eINSTANCE.getItemHandle_ItemId();
    private static final EAttribute MODIFIED = RepositoryPackage.eINSTANCE.getItem_Modified();

    // Matches "SCHEMA.TABLE" qualified table names
    private static Pattern TABLE_PATTERN;

    static {
        // Two runs of word characters separated by one literal dot, and matches() requires the
        // whole string to fit. For example, "REPOSITORY.ALL_TYPES" yields the groups REPOSITORY
        // and ALL_TYPES, while "ALL_TYPES" or "A.B.C" fail, and so does any name containing a
        // hyphen.
        TABLE_PATTERN = Pattern.compile("(\\w+)\\.(\\w+)");
    }

    /**
     * Creates the repository component metadata provider for the given package.
     */
    public RepositoryComponentMetadataProvider(IComponentMetadataProviderManagerService cmpms,
                                               IMappingService mappingService,
                                               EPackage epackage) {
        super(cmpms, mappingService, epackage);
    }

    /**
     * Same as the other constructor, but the package is identified by its URI rather than by an
     * EPackage instance.
     */
    public RepositoryComponentMetadataProvider(IComponentMetadataProviderManagerService cmpms,
                                               IMappingService mappingService,
                                               String packageURI) {
        super(cmpms, mappingService, packageURI);
    }

    /**
     * For a given eClass, returns the corresponding mediator service, or
     * <code>null</code> if none. The service for ChangeEvent is wrapped in a
     * change event mediator.
     */
    @Override
    public IMediatorService getMediatorService(EClass eClass) {
        // ChangeEvent is recognized by class name rather than by identity with CHANGE_EVENT, so
        // any EClass named "ChangeEvent" is wrapped.
        if (eClass.getName().equals("ChangeEvent")) return createChangeEventMediatorService(eClass);

        return super.getMediatorService(eClass);
    }

    /**
     * For a given eClass, creates the corresponding mediator service. Contributor
     * gets its own mediator service.
     */
    @Override
    protected IMediatorService createMediatorService(EClass eClass) {
        // Only the exact Contributor EClass instance gets a ContributorMediatorService; every
        // other class falls back to the base creation logic.
        if (eClass == CONTRIBUTOR) return createContributorMediatorService();
        return super.createMediatorService(eClass);
    }

    private IMediatorService createChangeEventMediatorService(EClass eClass) {
        // When the base provider has no service, null is returned rather than wrapping null. A new
        // wrapper is built on every call, so callers should not rely on getting the same instance
        // twice.
        IMediatorService ms = super.getMediatorService(eClass);
        if (ms == null) return null;
        return new ChangeEventMediatorService(ms);
    }

    private IMediatorService createContributorMediatorService() {
        // Hands the new service this provider plus the inherited cmpms and mappingService fields.
        return new ContributorMediatorService(this, cmpms, mappingService);
    }

    /**
     * Callback method to add any custom indices that the component provider
     * needs to provide.
     */
    @Override
    protected void addCustomIndices(EClass eClass, AbstractORMap parentMap) throws MappingException {
        // Only the ChangeEvent class gets extra indices; for every other class this hook adds
        // nothing.
        if (eClass == CHANGE_EVENT) addChangeEventCustomIndices(parentMap);
    }

    private void addChangeEventCustomIndices(AbstractORMap parentMap) throws MappingException {
        // Precondition for the cast on the next line. A non-item table map is rejected with
        // IllegalArgumentException rather than MappingException.
        if (!parentMap.getTableMap().isItem()) throw new IllegalArgumentException("Parent Map must reference an item map");
        ItemTableMap itemTableMap = (ItemTableMap) parentMap.getTableMap();
        addChangeEventByTypeIndex1(itemTableMap);
        addChangeEventByTypeIndex2(itemTableMap);
        addChangeEventByProcessAreaIndex(itemTableMap);
    }

    /**
     * Index column order is the referenced item's type discriminator, then modified, then the
     * referenced item id. Because type is the leading column, lookups by item type, optionally
     * narrowed by time, can use this index.
     */
    private void addChangeEventByTypeIndex1(ItemTableMap tableMap) throws MappingException {
        ColumnMap itemIdCol = getSubColumn(tableMap, CHANGE_EVENT_ITEM, ITEM_ID);
        // Returns the column holding the type of the item the Item reference points to, not the
        // type of the ChangeEvent itself.
        ColumnMap typeCol = getDiscriminatorColumn(tableMap, CHANGE_EVENT_ITEM);
        ColumnMap modifiedCol = getColumn(tableMap, MODIFIED);
        ColumnMap[] cols = new ColumnMap[] { typeCol, modifiedCol, itemIdCol };
        addIndex(tableMap, cols, "CHANGE_EVENT_BY_TYPE1", false);
    }

    /**
     * Index column order is process area id, author id, type discriminator, modified, item id.
     * This extends the first index with two leading filter columns taken from handle references.
     */
    private void addChangeEventByTypeIndex2(ItemTableMap tableMap) throws MappingException {
        ColumnMap itemIdCol = getSubColumn(tableMap, CHANGE_EVENT_ITEM, ITEM_ID);
        ColumnMap typeCol = getDiscriminatorColumn(tableMap, CHANGE_EVENT_ITEM);
        ColumnMap processAreaCol = getSubColumn(tableMap, CHANGE_EVENT_PROCESS_AREA, ITEM_ID);
        ColumnMap authorCol = getSubColumn(tableMap, CHANGE_EVENT_AUTHOR, ITEM_ID);
        ColumnMap modifiedCol = getColumn(tableMap, MODIFIED);
        ColumnMap[] cols = new ColumnMap[] { processAreaCol, authorCol, typeCol, modifiedCol, itemIdCol };
        addIndex(tableMap, cols, "CHANGE_EVENT_BY_TYPE2", false);
    }

    /**
     * Index column order is process area id, modified, category. Category is a plain attribute of
     * ChangeEvent, so getColumn is used rather than getSubColumn.
     */
    private void addChangeEventByProcessAreaIndex(ItemTableMap tableMap) throws MappingException {
        ColumnMap processAreaCol = getSubColumn(tableMap, CHANGE_EVENT_PROCESS_AREA, ITEM_ID);
        ColumnMap modifiedCol = getColumn(tableMap, MODIFIED);
        ColumnMap categoryCol = getColumn(tableMap, CHANGE_EVENT_CATEGORY);
        ColumnMap[] cols = new ColumnMap[] { processAreaCol, modifiedCol, categoryCol };
        addIndex(tableMap, cols, "CHANGE_EVENT_BY_PROCESS_AREA", false);
    }

    /**
     * Validates the schema prefix and creates a table from the unqualified part only. For example,
     * with a current logical schema of "REPOSITORY", the input "repository.ALL_TYPES" passes (the
     * comparison ignores case) and creates "ALL_TYPES". A different prefix, or a name without
     * exactly one dot, throws MappingException.
     */
    protected Table createQualifiedTable(String qualifiedTableName) throws MappingException {
        Matcher m = TABLE_PATTERN.matcher(qualifiedTableName);
        if (m.matches()) {
            String logicalSchema = m.group(1);
            String logicalTable = m.group(2);
            // The logical name of the schema that this provider is currently populating.
            String currentLogicalSchema = getSchemaMap().getSchema().getLogicalName();
            if (!logicalSchema.equalsIgnoreCase(currentLogicalSchema)) {
                String message = NLS.bind("The table was qualified with the \"{0}\" logical schema but was being put in the \"{1}\" logical schema", logicalSchema, new Object[] { currentLogicalSchema });
                throw new MappingException(message);
            }
            return createNewTable(logicalTable);
        }

        String message = NLS.bind("The table \"{0}\" is not match the required pattern", qualifiedTableName, new Object[] {});
        throw new MappingException(message);
    }

    /**
     * Callback method that defines the repository's additional tables and the
     * contributor view.
     */
    @Override
    protected void addCustomTables() throws MappingException {
        // These calls run in sequence. defineContributorView comes last and reads the
        // ContributorRecord table map from the schema map; if that map is absent when this runs,
        // no view is created and no error is raised.
        defineAllTypesTable();
        defineDeletedItemsTable();
        defineItemToTypesTable();
        defineCurrentsTable();
        defineItemStatesTable();
        defineContentStorageTable();
        defineUserContextTable();
        defineContextURLMappingTable();
        defineContributorView();
    }

    /**
     * The ALL_TYPES table maps an int id to an item type string.
     */
    private void defineAllTypesTable() throws MappingException {

        // ALL_TYPES is keyed by an int DBID, with item type names of up to 1000 characters.
        Table table = createQualifiedTable("REPOSITORY.ALL_TYPES");

        Column dbidCol = createColumn(table, EcorePackage.eINSTANCE.getEInt(), "DBID", false);
        createStringColumn(table, "ITEM_TYPE", 1000, false);

        addPrimaryKey(table, dbidCol);
    }

    /**
     * The DeleteItems table stores metadata about deleted items
     */
    private void defineDeletedItemsTable() throws MappingException {

        // Keyed by item UUID, so each deleted item has at most one row. The index leads with type
        // DBID, then deletion time, which supports listing deletions of one type in time order.
        Table table = createQualifiedTable("REPOSITORY.DELETED_ITEMS");

        Column uuidColumn = createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), "ITEM_UUID", false);
        Column deletedWhenColumn = createColumn(table, RepositoryPackage.eINSTANCE.getTimestamp(), "DELETED_WHEN", false);
        createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), "DELETED_BY", false);

        // ITEM_TYPE_DBID has the same int type as ALL_TYPES.DBID, but no foreign key is declared
        // here.
        Column dbidColumn = createColumn(table, EcorePackage.eINSTANCE.getEInt(), "ITEM_TYPE_DBID", false);

        createColumn(table, EcorePackage.eINSTANCE.getEBoolean(), "CONTENT_DELETED", false);
        createColumn(table, EcorePackage.eINSTANCE.getEBoolean(), "STATES_DELETED", false);

        addPrimaryKey(table, uuidColumn);

        addIndex(table, new Column[] { dbidColumn, deletedWhenColumn }, "DELETED_ITEMS_BY_TYPE_WHEN", false);

    }

    /**
     * The ITEM_TYPES table maps an item's uuid to its ITEM_TYPE_DBID.
     */
    private void defineItemToTypesTable() throws MappingException {

        // One row per item UUID. The ITEM_TYPES_IT index on the type DBID supports finding all
        // items of one type.
        Table table = createQualifiedTable("REPOSITORY.ITEM_TYPES");

        Column uuidColumn = createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), "ITEM_UUID", false);

        Column dbidColumn = createColumn(table, EcorePackage.eINSTANCE.getEInt(), "ITEM_TYPE_DBID", false);

        addPrimaryKey(table, uuidColumn);

        addIndex(table, new Column[] { dbidColumn }, "ITEM_TYPES_IT", false);
    }

    /**
     * ITEM_CURRENTS maps an item's uuid to the uuid of its current state.
     */
    private void defineCurrentsTable() throws MappingException {

        // The primary key is the item UUID alone, so each item maps to exactly one current state
        // row.
        Table table = createQualifiedTable("REPOSITORY.ITEM_CURRENTS");

        Column itemColumn = createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), "ITEM_UUID", false);

        createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), "STATE_UUID", false);

        addPrimaryKey(table, itemColumn);
    }

    /**
     * ITEM_STATES contains the actual state information for the items.
     */
    private void defineItemStatesTable() throws MappingException {

        // The primary key is KEY_UUID rather than ITEM_UUID, so an item can have many state rows.
        // The two indices serve lookups by type and modification time, and lookups by item.
        Table table = createQualifiedTable("REPOSITORY.ITEM_STATES");

        Column itemColumn = createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), "ITEM_UUID", false);

        Column keyColumn = createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), "KEY_UUID", false);

        Column modifiedColumn = createColumn(table, RepositoryPackage.eINSTANCE.getTimestamp(), "MODIFIED", false);

        Column dbidColumn = createColumn(table, EcorePackage.eINSTANCE.getEInt(), "ITEM_TYPE_DBID", false);

        createColumn(table, EcorePackage.eINSTANCE.getEInt(), "VAL_ENCODING", false);

        createColumn(table, EcorePackage.eINSTANCE.getEByteArray(), "ITEM_VALUE", false);

        addPrimaryKey(table, keyColumn);

        addIndex(table, new Column[] { dbidColumn, modifiedColumn, itemColumn }, "ITEM_STATES_MOD", false);

        addIndex(table, new Column[] { itemColumn }, "ITEM_STATES_ITEMID", false);
    }

    /**
     * CONTENT_STORAGE stores the content information for an item.
     */
    private void defineContentStorageTable() throws MappingException {

        // Unlike the other tables here, column and index names are lower case. Rows are keyed by
        // content UUID, with an index on the owning item and one on the delta parent.
        Table table = createQualifiedTable("REPOSITORY.CONTENT_STORAGE");

        Column uuidColumn = createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), "uuid", false);
        createColumn(table, EcorePackage.eINSTANCE.getEBoolean(), "claimed", false);

        Column ownerColumn = createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), "owner_item_uuid", false);

        createColumn(table, EcorePackage.eINSTANCE.getEInt(), "owner_item_type_dbid", false);

        createColumn(table, EcorePackage.eINSTANCE.getELong(), "file_size", false);

        createStringColumn(table, "mime_type", 255, true);

        createColumn(table, RepositoryPackage.eINSTANCE.getTimestamp(), "modified", false);

        Column deltaParentColumn = createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), "delta_parent", true);

        createColumn(table, EcorePackage.eINSTANCE.getEInt(), "compression_method", false);

        createColumn(table, EcorePackage.eINSTANCE.getEInt(), "line_delimiter", false);

        createColumn(table, EcorePackage.eINSTANCE.getELong(), "content_hash_code", false);

        createStringColumn(table, "character_encoding", 255, true);

        createColumn(table, EcorePackage.eINSTANCE.getELong(), "stored_length", false);

        createColumn(table, EcorePackage.eINSTANCE.getEByteArray(), "content_bytes", true);

        addPrimaryKey(table, uuidColumn);

        addIndex(table, new Column[] { ownerColumn }, "content_of_item", false);

        addIndex(table, new Column[] { deltaParentColumn }, "CONTENT_STORAGE_DELTA_PARENT", false);

    }

    /**
     * CONTEXT_MEMBERS links contexts to members, with one row per (context, member) pair enforced
     * by the composite primary key. Each side also gets its own single-column index.
     */
    private void defineUserContextTable() throws MappingException {

        Table table = createQualifiedTable("REPOSITORY.CONTEXT_MEMBERS");

        Column contextIdColumn = createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), "CONTEXT_UUID", false);
        Column memberIdColumn = createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), "MEMBER_UUID", false);

        addPrimaryKey(table, contextIdColumn, memberIdColumn);

        addIndex(table, new Column[] { contextIdColumn }, "CONTEXT_ITEMID", false);
        addIndex(table, new Column[] { memberIdColumn }, "CONTEXT_MEMBER_ITEMID", false);
    }

    /**
     * Rows are keyed by the (URL, context) pair. These two indices are the only ones in this class
     * created with the final flag set to true.
     */
    private void defineContextURLMappingTable() throws MappingException{

        Table table = createQualifiedTable("REPOSITORY.CONTEXT_URL_MAPPING");

        Column contextURLColumn = createStringColumn(table, "CONTEXT_URL", 1000, false);
        Column contextIdColumn = createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), "CONTEXT_UUID", false);

        addPrimaryKey(table, contextURLColumn, contextIdColumn);

        addIndex(table, new Column[] { contextIdColumn }, "CONTEXT_ID_INDEX", true);
        addIndex(table, new Column[] { contextURLColumn }, "CONTEXT_URL_INDEX", true);
    }

    /**
     * Internalize the specified ItemType. Contributor is skipped; it is exposed
     * through a view instead.
     */
    @Override
    protected void mapItemType(EClass itemClass) throws MappingException {
        // Contributor is skipped so that it gets no item table of its own; its data is exposed
        // through the view built in defineContributorView.
        if (itemClass != CONTRIBUTOR) super.mapItemType(itemClass);
    }

    @Override
    protected boolean shouldPersistPosition(ChildTableMap childTableMap) {
        // Positions are forced on for these two child features because the contributor view
        // filters both child tables on position = 0. Without stored positions, getPositionColumn
        // would have no column to supply.
        EStructuralFeature feature = childTableMap.getFeatureMap().getFeature();
        if (feature == RepositoryPackage.eINSTANCE.getContributorRecord_UserIds() ||
            feature == RepositoryPackage.eINSTANCE.getContributorRecord_Identities()) return true;
        return super.shouldPersistPosition(childTableMap);
    }

    private void defineContributorView() throws MappingException {
        // Without a mapped ContributorRecord there is nothing to select from, so the method
        // returns before anything is added to the schema.
        TableMap crTableMap = getSchemaMap().getTableMap(RepositoryPackage.eINSTANCE.getContributorRecord());
        if (crTableMap == null) return;
        // The view is added to the current schema. Its logical name is the Contributor EClass
        // name, and its database name passes through genContext.asValidTableName.
        View contributorView = RdbFactory.eINSTANCE.createView();
        contributorView.setSchema(getSchemaMap().getSchema());
        getSchemaMap().getSchema().getViews().add(contributorView);
        contributorView.setLogicalName(RepositoryPackage.eINSTANCE.getContributor().getName());
        contributorView.setDbName(genContext.asValidTableName(contributorView.getLogicalName()));
        StringBuilder q = new StringBuilder();
        DataTypeMapper mapper = genContext.getMapper();
        // Each alias produced by asValidColumnName is added to this set immediately afterwards, so
        // every later alias is generated distinct from the earlier ones. The last alias, for
        // archived, is not added because the set is discarded on the next use.
        HashSet<String> usedNames = new HashSet<String>(16);
        // The record's own item id column; both child tables are joined back to the record on it.
        FeatureMap crItemIdMap = crTableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId());
        FeatureMap crIdentitiesTableMap = crTableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getContributorRecord_Identities());
        // stateId and itemId for the view come from the Identities child rows, not from the
        // record, so the view exposes the identity's handle values.
        FeatureMap crIdentitiesStateIdMap = crIdentitiesTableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getContributorIdentity_StateId());
        String itemHandleStateIdColumnName = mapper.asValidColumnName(RepositoryPackage.eINSTANCE.getItemHandle_StateId().getName(), usedNames);
        usedNames.add(itemHandleStateIdColumnName);
        FeatureMap crIdentitiesItemIdMap = crIdentitiesTableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getContributorIdentity_Id());
        String itemHandleItemIdColumnName = mapper.asValidColumnName(RepositoryPackage.eINSTANCE.getItemHandle_ItemId().getName(), usedNames);
        usedNames.add(itemHandleItemIdColumnName);
        FeatureMap crContextIdMap = crTableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getItem_ContextId());
        String itemContextIdColumnName = mapper.asValidColumnName(RepositoryPackage.eINSTANCE.getItem_ContextId().getName(), usedNames);
        usedNames.add(itemContextIdColumnName);
        FeatureMap crModifiedMap = crTableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getItem_Modified());
        String itemModifiedColumnName = mapper.asValidColumnName(RepositoryPackage.eINSTANCE.getItem_Modified().getName(), usedNames);
        usedNames.add(itemModifiedColumnName);
        // modifiedBy is a handle reference, so its sub-feature map is needed to reach the item id
        // column inside it. Its alias is the reference name and the ItemHandle itemId name joined
        // with a dot, as is done for details below.
        FeatureMap crModifiedById = crTableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getItem_ModifiedBy()).getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId());
        String itemModifiedByIdColumnName = mapper.asValidColumnName(
            RepositoryPackage.eINSTANCE.getItem_ModifiedBy().getName() + "." + RepositoryPackage.eINSTANCE.getItemHandle_ItemId().getName(),
            usedNames);
        usedNames.add(itemModifiedByIdColumnName);
        FeatureMap crEmailAddressMap = crTableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getContributorRecord_EmailAddress());
        String contributorEmailAddressColumnName = mapper.asValidColumnName(RepositoryPackage.eINSTANCE.getContributor_EmailAddress().getName(),
            usedNames);
        usedNames.add(contributorEmailAddressColumnName);
        FeatureMap crUserIdsTableMap = crTableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getContributorRecord_UserIds());
        // The user id value lives in the UserIds child table, not in the record table.
        FeatureMap crUserIdsUserIdMap = crUserIdsTableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getContributorUserId_UserId());
        String contributorUserIdColumnName = mapper.asValidColumnName(RepositoryPackage.eINSTANCE.getContributor_UserId().getName(), usedNames);
        usedNames.add(contributorUserIdColumnName);
        FeatureMap crNameMap = crTableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getContributorRecord_Name());
        String contributorNameColumnName = mapper.asValidColumnName(RepositoryPackage.eINSTANCE.getContributor_Name().getName(), usedNames);
        usedNames.add(contributorNameColumnName);
        FeatureMap crDetailsItemIdMap = crTableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getContributorRecord_Details()).getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId());
        String contributorDetailsItemIdColumnName = mapper.asValidColumnName(
            RepositoryPackage.eINSTANCE.getContributor_Details().getName() + "." + RepositoryPackage.eINSTANCE.getItemHandle_ItemId().getName(),
            usedNames);
        usedNames.add(contributorDetailsItemIdColumnName);
        FeatureMap crArchivedMap = crTableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getContributorRecord_Archived());
        String contributorArchivedColumnName = mapper.asValidColumnName(RepositoryPackage.eINSTANCE.getContributor_Archived().getName(), usedNames);
        usedNames = null;
        // The query takes the form SELECT i.<stateId> <alias>, ..., cr.<archived> <alias> FROM
        // <record> cr JOIN <identities> i ON i.<parentKey> = cr.<itemId> LEFT OUTER JOIN <userIds>
        // user_id ON user_id.<parentKey> = cr.<itemId> WHERE user_id.<position> = 0 and
        // i.<position> = 0. Every source column uses only the first column map of its feature.
        q.append("SELECT i.");
        q.append(crIdentitiesStateIdMap.getColumnMaps().get(0).getDbName());
        q.append(" ");
        q.append(itemHandleStateIdColumnName);
        q.append(", i.");
        q.append(crIdentitiesItemIdMap.getColumnMaps().get(0).getDbName());
        q.append(" ");
        q.append(itemHandleItemIdColumnName);
        q.append(", cr.");
        q.append(crContextIdMap.getColumnMaps().get(0).getDbName());
        q.append(" ");
        q.append(itemContextIdColumnName);
        q.append(", cr.");
        q.append(crModifiedMap.getColumnMaps().get(0).getDbName());
        q.append(" ");
        q.append(itemModifiedColumnName);
        q.append(", cr.");
        q.append(crModifiedById.getColumnMaps().get(0).getDbName());
        q.append(" ");
        q.append(itemModifiedByIdColumnName);
        q.append(", cr.");
        q.append(crEmailAddressMap.getColumnMaps().get(0).getDbName());
        q.append(" ");
        q.append(contributorEmailAddressColumnName);
        q.append(", user_id.");
        q.append(crUserIdsUserIdMap.getColumnMaps().get(0).getDbName());
        q.append(" ");
        q.append(contributorUserIdColumnName);
        q.append(", cr.");
        q.append(crNameMap.getColumnMaps().get(0).getDbName());
        q.append(" ");
        q.append(contributorNameColumnName);
        q.append(", cr.");
        q.append(crDetailsItemIdMap.getColumnMaps().get(0).getDbName());
        q.append(" ");
        q.append(contributorDetailsItemIdColumnName);
        q.append(", cr.");
        q.append(crArchivedMap.getColumnMaps().get(0).getDbName());
        q.append(" ");
        q.append(contributorArchivedColumnName);
        q.append(" FROM ");
        // The parent table is reached through getTable(), while the child tables are reached
        // through the FeatureMap's getTableMap().
        q.append(crTableMap.getTable().getQualifiedName());
        q.append(" cr");
        q.append(" JOIN ");
        q.append(crIdentitiesTableMap.getTableMap().getQualifiedName());
        q.append(" i ON i.");
        // The Identities and UserIds features must map to child tables; if they do not, this cast
        // throws ClassCastException.
        q.append(((ChildTableMap) crIdentitiesTableMap.getTableMap()).getParentKeyColumn().getDbName());
        q.append(" = cr.");
        q.append(crItemIdMap.getColumnMaps().get(0).getDbName());
        q.append(" LEFT OUTER JOIN ");
        q.append(crUserIdsTableMap.getTableMap().getQualifiedName());
        q.append(" user_id ON user_id.");
        q.append(((ChildTableMap) crUserIdsTableMap.getTableMap()).getParentKeyColumn().getDbName());
        q.append(" = cr.");
        q.append(crItemIdMap.getColumnMaps().get(0).getDbName());
        // The WHERE clause keeps only the position-0 user id row and the position-0 identity row
        // of each record.
        q.append(" WHERE user_id.");
        q.append(((ChildTableMap) crUserIdsTableMap.getTableMap()).getPositionColumn().getDbName());
        q.append(" = 0");
        q.append(" and i.");
        q.append(((ChildTableMap) crIdentitiesTableMap.getTableMap()).getPositionColumn().getDbName());
        q.append(" = 0");
        // Only the SQL text is stored on the view model here; nothing is executed at this point.
        contributorView.setDbSelect(q.toString());
    }

    /**
     * Returns the discriminator column for a single-valued reference. A multi-valued mapping has
     * no single column to index, so it throws IllegalArgumentException.
     */
    private ColumnMap getDiscriminatorColumn(ItemTableMap map, EReference feature) {
        FeatureMap featureMap = map.getFeatureMap(feature);
        if (featureMap instanceof SingleValuedFeatureMap) {
            return featureMap.getReferenceDiscriminatorColumn();
        }
        throw new IllegalArgumentException("Only single valued features map directly to a single column");
    }

    /**
     * Returns the first attribute column of a single-valued attribute, and throws
     * IllegalArgumentException otherwise.
     */
    private ColumnMap getColumn(ItemTableMap map, EAttribute feature) {
        FeatureMap featureMap = map.getFeatureMap(feature);
        if (featureMap instanceof SingleValuedFeatureMap) {
            return featureMap.getFirstAttributeColumn();
        }
        throw new IllegalArgumentException("Only single valued features map directly to a single column");
    }

    /**
     * Resolves a column nested inside a reference, such as the itemId of a handle, by looking up
     * the sub-feature map under the reference's map. Only the sub map is checked for being single
     * valued.
     */
    private ColumnMap getSubColumn(ItemTableMap map, EReference ref, EAttribute subFeature) {

        FeatureMap featureMap = map.getFeatureMap(ref);
        FeatureMap subFeatureMap = featureMap.getFeatureMap(subFeature);
        if (subFeatureMap instanceof SingleValuedFeatureMap) {
            return subFeatureMap.getFirstAttributeColumn();
        }
        throw new IllegalArgumentException("Only single valued features map directly to a single column");
    }
}
