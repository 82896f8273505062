/*
 * Finds timestamp attributes that were added by model evolution and carry a default value, then
 * rewrites queryable table cells where an item's serialized value equals that default but the
 * table holds something else. repairTables drives the work: it walks component packages, their
 * classes and their features to pick candidate features. For each feature it reads the item ids in
 * one transaction, fetches and checks each item, and applies the collected RepairRow updates in a
 * second transaction. A RepairMarker keyed by REPAIR_MARKER records completion through
 * hasRepairBeenDone and markRepairDone, but repairTables never consults it, so the caller decides
 * whether to run.
 */
package com.ibm.team.repository.migration.internal.repair;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.querypath.DateTimeField;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.repair.RepairMarker;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * This class repairs the queryable table entries of items where 
 * incorrect information is in an evolved timestamp attribute.
 * 
 * <br><br>
 * Incorrect information means that the attribute's value is:
 * <ol>
 *   <li>The default value of the field in the serialized item</li>
 *   <li>Different from the value stored in the queryable table</li>
 * </ol>
 */
public class Defect141489Repairer {

    /**
     * Key under which RepairMarker records whether this repair has run.
     */
    private static final String REPAIR_MARKER = "com.ibm.team.repository.defect141489.repaired"; //$NON-NLS-1$

	/**
	 * Services are assigned only in the constructor; the persistent mapping service is passed
	 * straight to the RepairMarker and is not kept.
	 */
	private IInternalTransactionService transactionService;
	private IComponentService componentService;
	private IMappingService mappingService;
	private IRepositoryItemService itemService;
	private IServerQueryService serverQueryService;
    private RepairMarker repairMarker;
	
	private final Log logger = LogFactory.getLog(getClass());
	
    /**
     * Builds the marker here, so both marker methods can be called before or after repairTables.
     */
    public Defect141489Repairer(IInternalTransactionService transactionService, IComponentService componentService, IMappingService mappingService, 
    		IPersistentMappingService persistentMappingService, IRepositoryItemService itemService, IServerQueryService serverQueryService) {
    	this.transactionService = transactionService;
    	this.componentService = componentService;
    	this.mappingService = mappingService;
    	this.itemService = itemService;
    	this.serverQueryService = serverQueryService;
        this.repairMarker = new RepairMarker(REPAIR_MARKER, transactionService, persistentMappingService);
    }

    /**
     * Delegates to the marker; the repair itself is not checked or run here.
     */
    public boolean hasRepairBeenDone() throws TeamRepositoryException {
        return repairMarker.hasRepairBeenDone();
    }

    /**
     * Delegates to the marker; passing false records the repair as not done.
     */
    public void markRepairDone(boolean repairDone) throws TeamRepositoryException {
        repairMarker.markRepairDone(repairDone);
    }

    
    /**
     * Features are repaired one after another, each update batch in its own transaction, so an
     * exception on a later feature leaves earlier features' updates in place.
     */
    public void repairTables() throws TeamRepositoryException {
    	List<EStructuralFeature> features = findFeaturesWithEvolvedTimestampAttributeAndDefaultValue();
    	for (EStructuralFeature feature : features) {
    		repairQueryableTableTimestampsForItemsWithFeature(feature);
    	}
		
	}

	/**
	 * The capacity of 20 is only a sizing hint; the list grows as needed and is empty when no
	 * feature qualifies.
	 */
	private List<EStructuralFeature> findFeaturesWithEvolvedTimestampAttributeAndDefaultValue() {
    	final List<EStructuralFeature> result = new ArrayList<EStructuralFeature>(20);
    	
    	// loop over packages (either product or vertical component)
    	// loop over classes
    	// loop over features
    	Collection<EPackage> verticalPackages = componentService.getComponentPackages();
    	for (EPackage aPackage : verticalPackages) {
    		searchForFeaturesWithinPackage(result, aPackage);
    	}
		return result;
	}

	/**
	 * Only EClass classifiers can own structural features, so data types and enums are skipped.
	 */
	private void searchForFeaturesWithinPackage(List<EStructuralFeature> results, EPackage aPackage) {
		for (EClassifier classifier : aPackage.getEClassifiers()) {
    		if (classifier instanceof EClass) {
    			EClass eClass = (EClass) classifier;
    			searchForFeaturesWithinEClass(results, aPackage, eClass);
    		}
    	}
	}

	/**
	 * getEAllStructuralFeatures includes inherited features; the filter's containing-class check
	 * keeps only those declared on eClass itself.
	 */
	private void searchForFeaturesWithinEClass(List<EStructuralFeature> results, EPackage aPackage, EClass eClass) {
		for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
			if (isFeatureWithEvolvedTimestampAttributeAndDefaultValue(aPackage, eClass, feature)) {
				results.add(feature);
				logger.debug("Found feature that might need repair for "+getLogFileIdentification(feature)); //$NON-NLS-1$ 
			}
		}
	}
	
	/**
	 * This is the main logic that filters features that we want to repair.
	 * @param aPackage the package containing the class
	 * @param eClass the class being searched
	 * @param feature the feature to check
	 * @return true if feature needs repair
	 */
	private boolean isFeatureWithEvolvedTimestampAttributeAndDefaultValue(EPackage aPackage, EClass eClass, EStructuralFeature feature) {
		// make sure the feature is in the class
		if (!feature.getEContainingClass().equals(eClass)) {
			// Rejects inherited features, so a superclass feature is not collected once per
			// subclass.
			return false;
		}
		// verify feature type is java.sql.Timestamp
		if (feature.getEType().getInstanceClass() != java.sql.Timestamp.class) {
			// The comparison is by exact instance class, so other date types are not candidates.
			return false;
		}
		// verify it has a default value
		String defaultValueLiteral = feature.getDefaultValueLiteral();
		// A null or empty literal means the feature has no default to compare against.
		if (defaultValueLiteral == null || defaultValueLiteral.length() == 0) {
			return false;
		}
		// verify this feature is added by evolution
		if (!isFeatureAddedByEvolution(feature, aPackage)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Resolves the component descriptor by the package namespace URI, then asks whether the
	 * attribute evolved, keyed by the containing class's instance type name and the feature name.
	 */
	private boolean isFeatureAddedByEvolution(EStructuralFeature feature, EPackage aPackage) {
    	String modelURI = aPackage.getNsURI();  
    	String attribName = feature.getName();
		String className = feature.getEContainingClass().getInstanceTypeName();
		return ComponentRegistry.INSTANCE.getComponentDescriptorForModelUri(modelURI).getModelElementDescriptor().hasAttributeEvolved(className, attribName);
    }

	


	private void repairQueryableTableTimestampsForItemsWithFeature(EStructuralFeature feature) throws TeamRepositoryException {
		// we can't just blindly look for records with the default value
		// since that's a legitimate default value and they may really have meant it.
		// So what we need to do is look for records that have an incorrect queryable
		// table entry for the feature.
		
		List<RepairRow> rows = getRowsNeedingRepair(feature);
		
		// Logged at debug level, like every other message in this class.
		logger.debug(NLS.bind("Found {0} items to repair for {1}", rows.size(), getLogFileIdentification(feature))); //$NON-NLS-1$
		
		repairRows(rows);
		logger.debug("Repair complete for "+getLogFileIdentification(feature)); //$NON-NLS-1$
	}


	/**
	 * Runs in two phases: all item ids are read first, then each item is checked, so the id
	 * transaction has ended before any item is fetched.
	 */
	private List<RepairRow> getRowsNeedingRepair(EStructuralFeature feature) throws TeamRepositoryException {
		List<UUID> allItemIds = getAllItemIdsForFeature(feature);
		return rowsNeedingRepair(allItemIds, feature);
	}

	/**
	 * The braced names are logical and are turned into physical SQL by the mediator's query
	 * rewriter. The query keeps current items that have at least one state row of the given item
	 * type DBID.
	 */
	private static final String ALL_ITEM_IDS_FOR_DBID_SQL = "SELECT {C.ITEM_UUID} FROM {REPOSITORY.ITEM_CURRENTS C} WHERE {C.ITEM_UUID} IN (SELECT DISTINCT {A.ITEM_UUID} FROM {REPOSITORY.ITEM_STATES A} WHERE {A.ITEM_TYPE_DBID}=?)";

	/**
	 * Get all the item uuids (as opposed to state uuids) of the feature's containing class.
	 */
	private List<UUID> getAllItemIdsForFeature(EStructuralFeature feature) throws TeamRepositoryException {
		// The DBID for the containing class must be known; without it the SQL parameter cannot be
		// bound, so the method throws instead.
		final EClass eClass = feature.getEContainingClass();
		final Integer dbid = ItemTypesToDBIDs.INSTANCE.getDBID(eClass);
		if (dbid == null) {
			throw new TeamRepositoryException("Could not find dbid for "+eClass.getName()+" "+feature.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		IRepositoryRunnable<List<UUID>> runnable = new IRepositoryRunnable<List<UUID>>() {
			public List<UUID> run(IRepositoryDataMediator txMediator)
					throws TeamRepositoryException {
				
				IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
				
				IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
				// Rewriting has to happen before prepareStatement, because the raw text still
				// holds braced logical names.
				String sql = mediator.getDependencies().getQueryRewriter().rewriteQuery(ALL_ITEM_IDS_FOR_DBID_SQL);
				Connection c = rdbMediator.getTxConnection();
				List<UUID> list = new ArrayList<UUID>(50);
				try {
					// Nested finally blocks close the result set and then the statement even when
					// reading fails; any SQLException is rethrown wrapped in
					// TeamRepositoryException.
					PreparedStatement ps = c.prepareStatement(sql);
					ps.setInt(1, dbid);
					try {
						ResultSet rs = ps.executeQuery();
						try {
							while (rs.next()) {
								String uuidValue = rs.getString(1);
								// Each string column value is parsed into a UUID.
								list.add(UUID.valueOf(uuidValue));
							}
						}
						finally {
							rs.close();
						}
					}
					finally {
						ps.close();
					}
					return list;
				}
				catch (SQLException e) {
					throw new TeamRepositoryException(e);
				}
			}
		};
		// The runnable's list becomes this method's result.
		return transactionService.runInTransaction(true, runnable);
	}

	/**
	 * The capacity is sized to the worst case in which every item is corrupt. Each id costs one
	 * item fetch, and possibly one data query.
	 */
	private List<RepairRow> rowsNeedingRepair(List<UUID> allItemIds, EStructuralFeature feature) throws TeamRepositoryException {
		List<RepairRow>  corruptRows = new ArrayList<RepairRow>(allItemIds.size());
		for (UUID itemId : allItemIds) {
			if (isItemIdCorrupt(itemId, feature)) {
				corruptRows.add(buildRepairRow(itemId, feature));
			}
		}
		return corruptRows;
	}


	/**
	 * Check to see if the item with the passed item id needs repair.
	 * 
	 * This is done by getting the serialized value of the feature and comparing it
	 * to the default value.  If it is the default value but the queryable table
	 * holds a different value, the queryable table entry is corrupt.
	 * 
	 * @param itemId the id
	 * @param feature the feature of interest
	 * @return true if the item needs repair.
	 */
	private boolean isItemIdCorrupt(UUID itemId, EStructuralFeature feature) throws TeamRepositoryException {
		EClass eClass = feature.getEContainingClass();
		Item item = getItemForItemId(itemId, eClass);
		// The serialized value is read by feature name. A null or non-Timestamp value throws,
		// which aborts the whole repairTables call.
		Object uncastSerializedTimestamp = item.getPropertyValue(feature.getName());
		if (!(uncastSerializedTimestamp instanceof Timestamp)) {
			throw new TeamRepositoryException("Unexpected non-timestamp value"); //$NON-NLS-1$
		}
		Timestamp serializedTimestamp = (Timestamp) uncastSerializedTimestamp;
		Object uncastDefaultTimestamp = feature.getDefaultValue();
		if (!(uncastDefaultTimestamp instanceof Timestamp)) {
			throw new TeamRepositoryException("Unexpected non-timestamp default value"); //$NON-NLS-1$
		}
		Timestamp defaultTimestamp = (Timestamp) uncastDefaultTimestamp;
		// Only items whose serialized value equals the default can be affected. Any other value is
		// treated as correct without querying the table.
		if (!serializedTimestamp.equals(defaultTimestamp)) {
			// has some value, so it's good.
			return false;
		}

		Timestamp queryableTimestamp =  getTimestampFromQueryableTable(itemId, eClass, feature);
		// Timestamp.equals returns false for null. If the serialized value equals the default and
		// the table holds null, the item is reported as corrupt. If the table also holds the
		// default, it is left alone.
		if (serializedTimestamp.equals(queryableTimestamp)) {
			return false;
		}
		return true;
	}

	private Item getItemForItemId(UUID itemId, EClass eClass)
			throws TeamRepositoryException {
		ItemHandle genericHandle = ItemUtil.createItemHandle(eClass, itemId, null);
		// Fetches the current item for the handle built from the class and item id, and casts it
		// to Item to read properties by name.
		return (Item) itemService.fetchItem(genericHandle, null);
	}

	/**
	 * Builds a data query over the item type's query model that filters on the item id and selects
	 * only the feature's column. The field is found by feature name and cast to DateTimeField.
	 */
	private Timestamp getTimestampFromQueryableTable(UUID itemId, EClass eClass, EStructuralFeature feature) throws TeamRepositoryException {
		ItemType type = ItemUtil.itemTypeFor(eClass);
		IDynamicQueryModel model = type.getQueryModel();
		IDataQuery q = IDataQuery.FACTORY.newInstance((IItemQueryModel) model);
		
		UUIDField itemIdField = (UUIDField) model.getField(RepositoryPackage.eINSTANCE.getItemHandle_ItemId().getName());
		DateTimeField dateTimeField = (DateTimeField) model.getField(feature.getName());
		q.filter(itemIdField._eq(itemId));
		q.select(dateTimeField);
		IDataQueryResult queryResult = serverQueryService.queryData(q, IServerQueryService.EMPTY_PARAMETERS);
		try {
			// A second row means the item id is not unique in the queryable view, and the method
			// throws rather than pick one.
			IDataRow resultRow = queryResult.nextDataRow();
			if (queryResult.hasNext()) {
				throw new TeamRepositoryException("Found more than one item in queryable table"); //$NON-NLS-1$
			}
			// Index 0 is the only selected column; its value may be null.
			return resultRow.getTimestamp(0);
		}
		finally {
			// The result is closed in finally, so it is released on both the normal and the
			// exception paths.
			queryResult.close();
		}
	}

	/**
	 * All rows for one feature are handed to a row receiver bound to this transaction's
	 * connection. With an empty list the transaction still runs but nothing is sent.
	 */
	private void repairRows(final List<RepairRow> rows) throws TeamRepositoryException {
		IRepositoryRunnable<Object> runnable = new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator)
					throws TeamRepositoryException {
				IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
				IRowReceiver rr = IRowReceiver.Locator.getRowReceiver(mediator.getTxConnection(), mediator.getDependencies());
				for (RepairRow update : rows) {
					rr.receiveUpdate(update);
				}
				return null;
			}
		};
		transactionService.runInTransaction(false, runnable);
	}

	/**
	 * The three format slots are table, column to set and item id column, in that order. The two
	 * question marks are bound by RepairRow.setParameters.
	 */
	private static final String REPAIR_SQL = "UPDATE %s SET %s=? WHERE %s=?"; //$NON-NLS-1$
	
	/**
	 * Table and column names come from the mapping service, using each feature's first attribute
	 * column. The value written is the feature default, which isItemIdCorrupt has already shown
	 * equals the serialized value. For a table T, feature column C and id column I, the format
	 * yields "UPDATE T SET C=? WHERE I=?".
	 */
	private RepairRow buildRepairRow(UUID itemId, EStructuralFeature feature) {
		EClass eClass = feature.getEContainingClass();
		ItemTableMap tableMap = mappingService.getTableMapForEClass(eClass);
		String tableName = tableMap.getQualifiedName();
		FeatureMap featureMap = tableMap.getFeatureMap(feature);
		String repairColumnName = featureMap.getFirstAttributeColumn().getDbName();
		Timestamp correctTimestamp = (Timestamp) feature.getDefaultValue();
		String itemIdColumnName = tableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getFirstAttributeColumn().getDbName();
		String sql = String.format(REPAIR_SQL, tableName, repairColumnName, itemIdColumnName);
		ItemHandle handle = ItemUtil.createItemHandle(eClass, itemId, null);
		return new RepairRow(sql, handle, correctTimestamp);
	}

	/**
	 * Produces the class instance type name followed by the feature name, for debug messages.
	 */
	private String getLogFileIdentification(EStructuralFeature feature) {
		EClass eClass = feature.getEContainingClass();
		return eClass.getInstanceTypeName()+" "+feature.getName();  //$NON-NLS-1$
	}
	
	/**
	 * Carries the prebuilt update SQL and the timestamp to write. The handle passed to the
	 * superclass supplies the item id.
	 */
	private static class RepairRow extends AbstractRow {
		private final String sql;
		private final java.sql.Timestamp ts;
		
		public RepairRow(String sql, ItemHandle handle, java.sql.Timestamp ts) {
			super(handle);
			this.sql = sql;
			this.ts = ts;
		}

		public String getSQL() {
			return sql;
		}

		/**
		 * Parameter indexes follow REPAIR_SQL: the timestamp fills the SET placeholder first, then
		 * the item id fills the WHERE placeholder.
		 */
		public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
			setTimestamp(ps, "timestamp", 1, ts); //$NON-NLS-1$
			setUUID(ps, "itemID", 2, getHandle().getItemId()); //$NON-NLS-1$
		}
	}
}
