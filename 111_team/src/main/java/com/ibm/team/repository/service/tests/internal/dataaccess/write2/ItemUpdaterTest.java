/*
 * Tests how UpdateItem turns the differences between an old and a new RefItem into database row
 * changes. Each test builds an old item, derives the new one with makeCopy so both share one item
 * id, edits one side, and runs generateChanges, which drives UpdateItem and returns the rows it
 * emitted in order. The expected rows are rebuilt from the mapping service's table and feature
 * maps, so the tests check both the kind of each row and its order. Root attributes, single
 * helpers, item references with type discriminators, unordered many-valued helpers and sorted
 * helpers are covered, including nested child tables that must be cleared when a parent entry
 * goes.
 */
package com.ibm.team.repository.service.tests.internal.dataaccess.write2;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.Type;
import com.ibm.team.repository.internal.tests.refpatterns.NoRefs;
import com.ibm.team.repository.internal.tests.refpatterns.RefHelper;
import com.ibm.team.repository.internal.tests.refpatterns.RefItem;
import com.ibm.team.repository.internal.tests.refpatterns.RefpatternsFactory;
import com.ibm.team.repository.internal.tests.refpatterns.RefpatternsPackage;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.IRow;
import com.ibm.team.repository.service.internal.dataaccess.ISaveItem;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.write2.ColumnChange;
import com.ibm.team.repository.service.internal.dataaccess.write2.DeleteBlockEntry;
import com.ibm.team.repository.service.internal.dataaccess.write2.DeleteChange;
import com.ibm.team.repository.service.internal.dataaccess.write2.DeleteListEntry;
import com.ibm.team.repository.service.internal.dataaccess.write2.IRowGenerator;
import com.ibm.team.repository.service.internal.dataaccess.write2.RowChange;
import com.ibm.team.repository.service.internal.dataaccess.write2.SaveItemFactory;
import com.ibm.team.repository.service.internal.dataaccess.write2.SaveObjectFactory;
import com.ibm.team.repository.service.internal.dataaccess.write2.UpdateItem;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Test case with JUnit 3 conventions: every public void method named test... runs as a test, and
 * the String name picks it.
 */
public class ItemUpdaterTest extends AbstractRepositoryServiceTest {

    public ItemUpdaterTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        // Both lookups below discard their results; they only make sure the refpatterns metadata
        // provider and the transaction service are obtained before any test maps RefItem types.
        super.setUp();
        getService(IComponentMetadataProviderManagerService.class).getProviderForPackage(RefpatternsPackage.eINSTANCE.getNsURI());
        getService(ITransactionService.class);
    }

	
	/**
	 * Item type resolved from the refpatterns package by EClass name and namespace URI; it is the
	 * root type every test creates and the one whose table map all expectations use.
	 */
	private static IItemType REF_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RefpatternsPackage.eINSTANCE.getRefItem().getName(),
			RefpatternsPackage.eINSTANCE.getNsURI());
	
	/**
	 * Subclass item type, used only where a reference must change its target type so that the
	 * discriminator column changes too.
	 */
	private static IItemType REF_ITEM_SUBCLASS_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RefpatternsPackage.eINSTANCE.getRefItemSubclass().getName(), RefpatternsPackage.eINSTANCE.getNsURI());
	
	/**
	 * Runs one update diff: builds the save item and UpdateItem for the RefItem table map with the
	 * current DB provider, then feeds oldItem and newItem to it. Rows are collected in emission
	 * order, which is why tests can check changes.get(0) and get(1) by position.
	 */
	private List<IRow> generateChanges(RefItem oldItem, RefItem newItem)
			throws TeamRepositoryException {
		ItemTableMap map = getRefPatternTableMap();
		EClass eClass = ItemUtil.getTypeEClass((Type) REF_ITEM_TYPE);
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		IDbProvider provider = cmpms.getDbProvider();
		// The save item is built from the same EClass and map as the updater, so both describe the
		// RefItem table the same way.
		ISaveItem saveItem = new SaveItemFactory().getSaveItem(eClass, map, true, provider, false);

		UpdateItem updater = new UpdateItem(map, eClass,
				saveItem, IDbProvider.ConstraintValidation.onEachBatch, provider, false);
		CollectingRowReciever rr = new CollectingRowReciever();
		updater.updateItem(oldItem, newItem, rr);
		return rr.getRows();
	}

	/**
	 * Looked up from the mapping service on every call, so each test and helper compares against
	 * the maps the updater itself uses.
	 */
	private ItemTableMap getRefPatternTableMap() {
		return getService(IMappingService.class).getTableMapFor(REF_ITEM_TYPE);
	}
	
	/**
	 * Copies the persistent state through the EObject adapter, so the copy keeps the item id and
	 * any helpers already added, with their internal ids. Edits made after the copy affect only
	 * one side.
	 */
	private RefItem makeCopy(RefItem oldItem) {
		EObject obj = (EObject) oldItem.getAdapter(EObject.class);
		return (RefItem) ItemEmfUtils.copyPersistent(obj);
	}
	
	
	/**
	 * Expected change for a column mapped directly on the root table, such as RefItem.name.
	 */
	private ColumnChange getChange(EStructuralFeature feature, Object oldValue, Object newValue) {
		FeatureMap map = getRefPatternTableMap().getFeatureMap(feature);
		return getChange(map, oldValue, newValue);
	}
	
	/**
	 * Expected change for a column of a feature nested one level down, such as singleHelper.name:
	 * the parent's feature map is asked for the child's map, so the column belongs to the parent's
	 * embedded layout.
	 */
	private ColumnChange getChange(EStructuralFeature parentFeature, EStructuralFeature childFeature, Object oldValue, Object newValue) {
		FeatureMap parentFeatureMap = getRefPatternTableMap().getFeatureMap(parentFeature);
		FeatureMap childFeatureMap = parentFeatureMap.getFeatureMap(childFeature);
		return getChange(childFeatureMap, oldValue, newValue);
	}

	/**
	 * All the getChange overloads end here; equality with the real change depends on ColumnChange
	 * comparing feature map and both values.
	 */
	private ColumnChange getChange(FeatureMap feature, Object oldValue,
			Object newValue) {
		return new ColumnChange(feature, oldValue, newValue);
	}
	
	/**
	 * Walks a dotted path such as "singleHelper.manyHelpers" from RefItem. For that path,
	 * "singleHelper" is resolved on RefItem, and because a token remains its target class becomes
	 * the current class; "manyHelpers" is then resolved on that class and its map taken from the
	 * singleHelper map. Every segment except the last must be an EReference, or the cast fails.
	 */
	private FeatureMap getRefItemFeature(String featurePath) {
		EClass currentClass = RefpatternsPackage.eINSTANCE.getRefItem();
		AbstractORMap currentMap = getRefPatternTableMap();
		StringTokenizer segments = new StringTokenizer(featurePath, ".");
		while (segments.hasMoreTokens()) {
			String segment = segments.nextToken();
			EStructuralFeature feature = currentClass.getEStructuralFeature(segment);
			// The class is advanced only when another segment follows; after the last segment it
			// is set to null because nothing more is resolved.
			currentClass = segments.hasMoreTokens() ? 
							ItemUtil.getTargetClassIfFacade((EReference) feature) :
								null;
			// Maps descend in step with classes, so the final map is the one nested under each
			// earlier segment, not a top-level lookup.
			currentMap = currentMap.getFeatureMap(feature);
		}
		// An empty path skips the loop and casts the table map itself; callers always pass at
		// least one segment.
		return (FeatureMap) currentMap;
	}
	
	
	public void testRootAttributeChanged() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		// The copy is taken before any edit, so the only difference the updater sees is the name
		// set on each side.
		RefItem newItem = makeCopy(oldItem);

		oldItem.setName("oldName");
		newItem.setName("newName");

		List<IRow> changes = generateChanges(oldItem, newItem);
		// A plain attribute difference gives exactly one RowChange on the root table with one
		// column; no child table rows appear.
		assertEquals("num of row changes", 1, changes.size());
		RowChange change = (RowChange) changes.get(0);
		assertEquals("root table", getRefPatternTableMap().getTableMap(),
				change.getTable());
		List<ColumnChange> columns = change.getChanges();
		assertEquals("num of columns", 1, columns.size());
		ColumnChange expectedChange = getChange(RefpatternsPackage.eINSTANCE.getRefItem_Name(),"oldName","newName");
		assertEquals("column change", expectedChange, columns.get(0));
	}
	
	public void testRootAttributeSet() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		RefItem newItem = makeCopy(oldItem);

		// Null to a value still counts as one column change, with null kept as the old value
		// rather than dropped.
		oldItem.setName(null);
		newItem.setName("newName");

		List<IRow> changes = generateChanges(oldItem, newItem);
		assertEquals("num of row changes", 1, changes.size());
		RowChange change = (RowChange) changes.get(0);
		assertEquals("root table", getRefPatternTableMap().getTableMap(),
				change.getTable());
		List<ColumnChange> columns = change.getChanges();
		assertEquals("num of columns", 1, columns.size());
		ColumnChange expectedChange = getChange(RefpatternsPackage.eINSTANCE.getRefItem_Name(),null,"newName");
		assertEquals("column change", expectedChange, columns.get(0));
	}
	
	public void testRootAttributeUnset() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		RefItem newItem = makeCopy(oldItem);

		oldItem.setName("oldName");
		// The reverse case: a value to null gives one column change whose new value is null.
		newItem.setName(null);

		List<IRow> changes = generateChanges(oldItem, newItem);
		assertEquals("num of row changes", 1, changes.size());
		RowChange change = (RowChange) changes.get(0);
		assertEquals("root table", getRefPatternTableMap().getTableMap(),
				change.getTable());
		List<ColumnChange> columns = change.getChanges();
		assertEquals("num of columns", 1, columns.size());
		ColumnChange expectedChange = getChange(RefpatternsPackage.eINSTANCE.getRefItem_Name(),"oldName", null);
		assertEquals("column change", expectedChange, columns.get(0));
	}

	public void testNestedHelperAttributeChanged() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		RefItem newItem = makeCopy(oldItem);

		// Both sides get a fresh helper, and neither sets an internal id, so only the name differs
		// and the helper's other columns produce no change.
		oldItem.setSingleHelper(RefpatternsFactory.eINSTANCE.createRefHelper());
		oldItem.getSingleHelper().setName("oldName");
		
		newItem.setSingleHelper(RefpatternsFactory.eINSTANCE.createRefHelper());
		newItem.getSingleHelper().setName("newName");

		List<IRow> changes = generateChanges(oldItem, newItem);
		assertEquals("num of row changes", 1, changes.size());
		RowChange change = (RowChange) changes.get(0);
		assertEquals("root table", getRefPatternTableMap().getTableMap(),
				change.getTable());
		List<ColumnChange> columns = change.getChanges();
		assertEquals("num of columns", 1, columns.size());
		// The helper's name lives in the root row, since the expected column is on the root table,
		// reached through the singleHelper feature map.
		ColumnChange expectedNameChange = getChange(
				RefpatternsPackage.eINSTANCE.getRefItem_SingleHelper(),
				RefpatternsPackage.eINSTANCE.getRefHelper_Name(), "oldName", "newName");
		assertEquals("name change", expectedNameChange, columns.get(0));
	}
	
	public void testRootHelperReferenceSet() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		RefItem newItem = makeCopy(oldItem);
		// A generated id is used so that the expected internal-id column change can name the exact
		// value.
		UUID helperId = UUID.generate();

		oldItem.setSingleHelper(null);
		newItem.setSingleHelper(RefpatternsFactory.eINSTANCE.createRefHelper());
		newItem.getSingleHelper().setInternalId(helperId);
		newItem.getSingleHelper().setName("newName");

		List<IRow> changes = generateChanges(oldItem, newItem);
		assertEquals("num of row changes", 1, changes.size());
		RowChange change = (RowChange) changes.get(0);
		assertEquals("root table", getRefPatternTableMap().getTableMap(),
				change.getTable());
		List<ColumnChange> columns = change.getChanges();
		// Adding a helper where there was none changes three root columns, in this order: internal
		// id, name, and the optional attribute.
		assertEquals("num of columns", 3, columns.size());
		ColumnChange expectedUUIDChange = getChange(
				RefpatternsPackage.eINSTANCE.getRefItem_SingleHelper(), 
				RepositoryPackage.eINSTANCE.getHelper_InternalId(), null, helperId);
		assertEquals("uuid change", expectedUUIDChange, columns.get(0));
		ColumnChange expectedNameChange = getChange(
				RefpatternsPackage.eINSTANCE.getRefItem_SingleHelper(),
				RefpatternsPackage.eINSTANCE.getRefHelper_Name(), null, "newName");
		assertEquals("name change", expectedNameChange, columns.get(1));
		// The new helper was never given this attribute, yet its new value is "default", so a
		// freshly created RefHelper carries that default and it is written as a change from null.
		ColumnChange expectedAttrChange = getChange(
				RefpatternsPackage.eINSTANCE.getRefItem_SingleHelper(),
				RefpatternsPackage.eINSTANCE.getRefHelper_OptionalAttributeWithDefault(),
				null, "default");
		assertEquals("attr change", expectedAttrChange, columns.get(2));
	}
	
	public void testRootHelperReferenceUnset() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		RefItem newItem = makeCopy(oldItem);
		UUID helperId = UUID.generate();

		oldItem.setSingleHelper(RefpatternsFactory.eINSTANCE.createRefHelper());
		oldItem.getSingleHelper().setInternalId(helperId);
 		oldItem.getSingleHelper().setName("newName");
 		// Removing the helper mirrors the set case: the same three columns in the same order, each
 		// going to null, including the attribute's "default" value.
 		newItem.setSingleHelper(null);

		List<IRow> changes = generateChanges(oldItem, newItem);
		assertEquals("num of row changes", 1, changes.size());
		RowChange change = (RowChange) changes.get(0);
		assertEquals("root table", getRefPatternTableMap().getTableMap(),
				change.getTable());
		List<ColumnChange> columns = change.getChanges();
		assertEquals("num of columns", 3, columns.size());
		ColumnChange expectedChange = getChange(
				RefpatternsPackage.eINSTANCE.getRefItem_SingleHelper(), 
				RepositoryPackage.eINSTANCE.getHelper_InternalId(), helperId, null);
		assertEquals("id change", expectedChange, columns.get(0));
		ColumnChange expectedNameChange = getChange(
				RefpatternsPackage.eINSTANCE.getRefItem_SingleHelper(),
				RefpatternsPackage.eINSTANCE.getRefHelper_Name(), "newName", null);
		assertEquals("name change", expectedNameChange, columns.get(1));
		ColumnChange expectedAttrChange = getChange(
				RefpatternsPackage.eINSTANCE.getRefItem_SingleHelper(),
				RefpatternsPackage.eINSTANCE.getRefHelper_OptionalAttributeWithDefault(),
				"default", null);
		assertEquals("attr change", expectedAttrChange, columns.get(2));
	}
	
	/**
	 * Both references have the same item type, so only the referenced item id should differ.
	 */
	public void testItemRefChanged() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		RefItem newItem = makeCopy(oldItem);
		
		RefItem oldRef = (RefItem) REF_ITEM_TYPE.createItem();
		RefItem newRef = (RefItem) REF_ITEM_TYPE.createItem();
		
		oldItem.setSingleItem(oldRef);
		newItem.setSingleItem(newRef);

		List<IRow> changes = generateChanges(oldItem, newItem);
		assertEquals("num of row changes", 1, changes.size());
		RowChange change = (RowChange) changes.get(0);
		assertEquals("root table", getRefPatternTableMap().getTableMap(),
				change.getTable());
		List<ColumnChange> columns = change.getChanges();
		// One column only: when the target type is unchanged the discriminator column emits no
		// change.
		assertEquals("num of columns", 1, columns.size());
		ColumnChange expectedChange = getChange(
				RefpatternsPackage.eINSTANCE.getRefItem_SingleItem(), 
				RepositoryPackage.eINSTANCE.getItemHandle_ItemId(),
				oldRef.getItemId(), newRef.getItemId());
		assertEquals("itemId ref change", expectedChange, columns.get(0));

	}
	
	public void testItemRefSet() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		RefItem newItem = makeCopy(oldItem);
		
		RefItem newRef = (RefItem) REF_ITEM_TYPE.createItem();
		
		// Setting a reference where there was none writes two columns: the referenced item id,
		// then the type discriminator.
		oldItem.setSingleItem(null);
		newItem.setSingleItem(newRef);

		List<IRow> changes = generateChanges(oldItem, newItem);
		assertEquals("num of row changes", 1, changes.size());
		RowChange change = (RowChange) changes.get(0);
		assertEquals("root table", getRefPatternTableMap().getTableMap(),
				change.getTable());
		List<ColumnChange> columns = change.getChanges();
		assertEquals("num of columns", 2, columns.size());
		ColumnChange expectedChange = getChange(
				RefpatternsPackage.eINSTANCE.getRefItem_SingleItem(), 
				RepositoryPackage.eINSTANCE.getItemHandle_ItemId(),
				null, newRef.getItemId());
		assertEquals("itemId ref change", expectedChange, columns.get(0));
		
		FeatureMap singleItemFeatureMap = getRefPatternTableMap().getFeatureMap(RefpatternsPackage.eINSTANCE.getRefItem_SingleItem());
		// The discriminator column is compared as an EInt whose new value is the database id of
		// REF_ITEM_TYPE; old is null because there was no reference.
		ColumnChange expectedDiscrimChange = new ColumnChange(singleItemFeatureMap.getReferenceDiscriminatorColumn(), EcorePackage.eINSTANCE.getEInt(), 
																	null, ItemTypesToDBIDs.INSTANCE.getDBID(REF_ITEM_TYPE));
		assertEquals("discrim column change", expectedDiscrimChange, columns.get(1));
	}


	public void testItemRefTypeChanged() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		RefItem newItem = makeCopy(oldItem);
		
		// The old reference points at the subclass type and the new one at the base type, so both
		// the id and the discriminator change.
		RefItem oldRef = (RefItem) REF_ITEM_SUBCLASS_TYPE.createItem();
		oldItem.setSingleItem(oldRef);
		
		RefItem newRef = (RefItem) REF_ITEM_TYPE.createItem();		
		newItem.setSingleItem(newRef);

		List<IRow> changes = generateChanges(oldItem, newItem);
		assertEquals("num of row changes", 1, changes.size());
		RowChange change = (RowChange) changes.get(0);
		assertEquals("root table", getRefPatternTableMap().getTableMap(),
				change.getTable());
		List<ColumnChange> columns = change.getChanges();
		assertEquals("num of columns", 2, columns.size());
		ColumnChange expectedChange = getChange(
				RefpatternsPackage.eINSTANCE.getRefItem_SingleItem(), 
				RepositoryPackage.eINSTANCE.getItemHandle_ItemId(),
				oldRef.getItemId(), newRef.getItemId());
		assertEquals("itemId ref change", expectedChange, columns.get(0));
		
		FeatureMap singleItemFeatureMap = getRefPatternTableMap().getFeatureMap(RefpatternsPackage.eINSTANCE.getRefItem_SingleItem());
		// Expected discriminator values come from ItemTypesToDBIDs, so the test does not depend on
		// what the numbers are, only that they are read from the same table for each type.
		int oldDBID = ItemTypesToDBIDs.INSTANCE.getDBID(REF_ITEM_SUBCLASS_TYPE); 
		int newDBID = ItemTypesToDBIDs.INSTANCE.getDBID(REF_ITEM_TYPE); 
		ColumnChange expectedDiscrimChange = new ColumnChange(singleItemFeatureMap.getReferenceDiscriminatorColumn(), EcorePackage.eINSTANCE.getEInt(), 
																	oldDBID, newDBID);
		assertEquals("discrim column change", expectedDiscrimChange, columns.get(1));
	} 
	
	
	public void testItemRefUnset() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		RefItem newItem = makeCopy(oldItem);
		
		RefItem oldRef = (RefItem) REF_ITEM_TYPE.createItem();
		oldItem.setSingleItem(oldRef);
		
		// Clearing the reference clears both columns: the item id and the discriminator, whose old
		// value is REF_ITEM_TYPE's database id.
		newItem.setSingleItem(null);

		List<IRow> changes = generateChanges(oldItem, newItem);
		assertEquals("num of row changes", 1, changes.size());
		RowChange change = (RowChange) changes.get(0);
		assertEquals("root table", getRefPatternTableMap().getTableMap(),
				change.getTable());
		List<ColumnChange> columns = change.getChanges();
		assertEquals("num of columns", 2, columns.size());
		ColumnChange expectedChange = getChange(
				RefpatternsPackage.eINSTANCE.getRefItem_SingleItem(), 
				RepositoryPackage.eINSTANCE.getItemHandle_ItemId(),
				oldRef.getItemId(), null);
		assertEquals("itemId ref change", expectedChange, columns.get(0));
		
		FeatureMap singleItemFeatureMap = getRefPatternTableMap().getFeatureMap(RefpatternsPackage.eINSTANCE.getRefItem_SingleItem());
		ColumnChange expectedDiscrimChange = new ColumnChange(singleItemFeatureMap.getReferenceDiscriminatorColumn(), EcorePackage.eINSTANCE.getEInt(), 
																	ItemTypesToDBIDs.INSTANCE.getDBID(REF_ITEM_TYPE), null);
		assertEquals("discrim change", expectedDiscrimChange, columns.get(1));
	}

	public void testHelperRefUnsetWithMultiValuedList() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		RefItem newItem = makeCopy(oldItem);
		
		// A NoRefs helper nested in the single helper's manyHelpers list; clearing the single
		// helper must remove that child row too.
		UUID helperId = UUID.generate();
		NoRefs helper = RefpatternsFactory.eINSTANCE.createNoRefs();
		helper.setInternalId(helperId);

		oldItem.setSingleHelper(RefpatternsFactory.eINSTANCE.createRefHelper());
		oldItem.getSingleHelper().setInternalId(UUID.generate());
		oldItem.getSingleHelper().getManyHelpers().add(helper);
		
		newItem.setSingleHelper(null);

		List<IRow> changes = generateChanges(oldItem, newItem);
		// Two rows: first the delete of the nested list, then the root row update.
		assertEquals("num of row changes", 2, changes.size());
		// The nested list lives in its own child table; the delete is keyed by the owning helper's
		// internal id, not by the item id.
		ChildTableMap manyHelperTable = ((MultivaluedFeatureMap) getRefItemFeature("singleHelper.manyHelpers")).getChildTableMap();
		DeleteChange expectedDelete = new DeleteChange(manyHelperTable,
				 oldItem.getSingleHelper().getInternalId(), (EObject)newItem);
		assertEquals("Multi-valued helpers delete", expectedDelete, changes.get(0));
		RowChange change = (RowChange) changes.get(1);
		assertEquals("root table", getRefPatternTableMap().getTableMap(),
				change.getTable());
		List<ColumnChange> columns = change.getChanges();
		// Two columns, not three: the helper's name was null on both sides, so only the id and the
		// defaulted attribute go to null.
		assertEquals("num of columns", 2, columns.size());
		ColumnChange expectedChange = getChange(
				RefpatternsPackage.eINSTANCE.getRefItem_SingleHelper(),
				RepositoryPackage.eINSTANCE.getHelper_InternalId(),
				oldItem.getSingleHelper().getInternalId(), null);
		assertEquals("itemId ref change", expectedChange, columns.get(0));
		ColumnChange expectedAttrChange = getChange(
				RefpatternsPackage.eINSTANCE.getRefItem_SingleHelper(),
				RefpatternsPackage.eINSTANCE.getRefHelper_OptionalAttributeWithDefault(),
				"default", null);
		assertEquals("attr change", expectedAttrChange, columns.get(1));
	}
	
	/**
	 * The copy is made before the helper is added, so the old item has one helper and the new item
	 * has none.
	 */
	public void testManyValuedHelpers_Remove() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		RefItem newItem = makeCopy(oldItem);
		
		UUID helperId = UUID.generate();
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		helper.setInternalId(helperId);

		oldItem.getManyHelpers().add(helper);
		
		List<IRow> changes = generateChanges(oldItem, newItem);
		// Emptying the list gives one DeleteChange for the whole child table, keyed by the item
		// id, rather than a per-entry delete.
		assertEquals("num of row changes", 1, changes.size());
		ChildTableMap manyHelperTable = ((MultivaluedFeatureMap) getRefItemFeature("manyHelpers")).getChildTableMap();
		DeleteChange expectedDelete = new DeleteChange(manyHelperTable, oldItem.getItemId(), (EObject)newItem);
		assertEquals("Multi-valued helpers delete", expectedDelete, changes.get(0));
	}

	public void testManyValuedHelpers_AddFirst() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		RefItem newItem = makeCopy(oldItem);
		
		UUID helperId = UUID.generate();
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		helper.setInternalId(helperId);

		// Here only the new item has the helper; one row is emitted, and its contents are not
		// checked.
		newItem.getManyHelpers().add(helper);
		
		List<IRow> changes = generateChanges(oldItem, newItem);
		assertEquals("num of row changes", 1, changes.size());
	}

	
	/**
	 * Helpers are added before the copy, so both items start with the same two entries and
	 * internal ids; setting the id after add still works because the same object is in the list.
	 */
	public void testManyValuedHelpers_DeleteOne() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		
		UUID helperId = UUID.generate();
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		oldItem.getManyHelpers().add(helper);
		helper.setInternalId(helperId);
		
		UUID helperId2 = UUID.generate();
		RefHelper helper2 = RefpatternsFactory.eINSTANCE.createRefHelper();
		oldItem.getManyHelpers().add(helper2);
		helper2.setInternalId(helperId2);

		RefItem newItem = makeCopy(oldItem);
		// Removes the second entry only from the new item, leaving helperId2 as the single
		// difference.
		newItem.getManyHelpers().remove(1);
		
		List<IRow> changes = generateChanges(oldItem, newItem);
		assertEquals("num of row changes", 1, changes.size());
		
		ChildTableMap manyHelperTable = ((MultivaluedFeatureMap) getRefItemFeature("manyHelpers")).getChildTableMap();
		
		FeatureMap idMap = manyHelperTable.getFeatureMap(RepositoryPackage.eINSTANCE.getHelper_InternalId());
		// In an unordered many-valued list, one removed entry becomes a DeleteListEntry found by
		// its internal id column within the owning item's rows, so the remaining entry is not
		// rewritten.
		DeleteListEntry deleteEntry = new DeleteListEntry(manyHelperTable, idMap, helperId2, oldItem.getItemId(), (EObject)helper2);
		assertEquals("Single row deleted", deleteEntry, changes.get(0));
	}

	/**
	 * Like the single delete, but the removed helper owns its own NoRefs list, stored in a deeper
	 * child table.
	 */
	public void testManyValuedHelpers_DeleteWithSubtables() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		
		UUID helperId = UUID.generate();
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		oldItem.getManyHelpers().add(helper);
		helper.setInternalId(helperId);
		
		UUID helperId2 = UUID.generate();
		RefHelper helper2 = RefpatternsFactory.eINSTANCE.createRefHelper();
		oldItem.getManyHelpers().add(helper2);
		helper2.setInternalId(helperId2);
		
		UUID subhelperId = UUID.generate();
		NoRefs subhelper = RefpatternsFactory.eINSTANCE.createNoRefs();
		helper2.getManyHelpers().add(subhelper);
		subhelper.setInternalId(subhelperId);

		RefItem newItem = makeCopy(oldItem);
		newItem.getManyHelpers().remove(1);
		
		List<IRow> changes = generateChanges(oldItem, newItem);
		// Two rows: the list entry delete, then a delete of the removed helper's nested list.
		assertEquals("num of row changes", 2, changes.size());
		
		ChildTableMap manyHelperTable = ((MultivaluedFeatureMap) getRefItemFeature("manyHelpers")).getChildTableMap();
		
		FeatureMap idMap = manyHelperTable.getFeatureMap(RepositoryPackage.eINSTANCE.getHelper_InternalId());
		DeleteListEntry deleteEntry = new DeleteListEntry(manyHelperTable, idMap, helperId2, oldItem.getItemId(), (EObject)oldItem);
		assertEquals("Single row deleted", deleteEntry, changes.get(0));

		ChildTableMap subHelperTable = ((MultivaluedFeatureMap) getRefItemFeature("manyHelpers.manyHelpers")).getChildTableMap();
		// The nested table delete is keyed by the removed helper's internal id, since that helper
		// owns the sub-list rows.
		DeleteChange expectedDelete = new DeleteChange(subHelperTable, helperId2, (EObject)oldItem);
		assertEquals("Multi-valued helpers delete", expectedDelete, changes.get(1));
	}
	
	
	public void testManyValuedHelpers_AppendSecond() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		UUID helperId = UUID.generate();
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		oldItem.getManyHelpers().add(helper);
		helper.setInternalId(helperId);

		// The copy keeps the first helper, so appending gives one new entry to write; only the row
		// count is checked.
		RefItem newItem = makeCopy(oldItem);
		UUID newHelperId = UUID.generate();
		RefHelper newHelper = RefpatternsFactory.eINSTANCE.createRefHelper();
		newItem.getManyHelpers().add(newHelper);
		newHelper.setInternalId(newHelperId);
		
		List<IRow> changes = generateChanges(oldItem, newItem);
		assertEquals("num of row changes", 1, changes.size());
	}
	
	
	/**
	 * Both helpers exist on both sides; only the second one's name is edited after the copy.
	 */
	public void testManyValuedHelpers_EntryChanged() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		UUID helperId = UUID.generate();
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		oldItem.getManyHelpers().add(helper);
		helper.setInternalId(helperId);

		UUID helperId2 = UUID.generate();
		RefHelper helper2 = RefpatternsFactory.eINSTANCE.createRefHelper();
		oldItem.getManyHelpers().add(helper2);
		helper2.setInternalId(helperId2);
		helper2.setName("oldname");

		RefItem newItem = makeCopy(oldItem);
		((RefHelper)newItem.getManyHelpers().get(1)).setName("newname");
		
		List<IRow> changes = generateChanges(oldItem, newItem);
		// An in-place attribute edit gives one RowChange on the child table found by the entry's
		// internal id, not a delete and re-insert.
		assertEquals("num of row changes", 1, changes.size());
		ChildTableMap manyHelperTable = ((MultivaluedFeatureMap) getRefItemFeature("manyHelpers")).getChildTableMap();
		FeatureMap idMap = manyHelperTable.getFeatureMap(RepositoryPackage.eINSTANCE.getHelper_InternalId());
		RowChange changedEntry = new RowChange(manyHelperTable, idMap, helperId2, (EObject)newItem);
		changedEntry.addColumn(new ColumnChange(getRefItemFeature("manyHelpers.name"), "oldname", "newname"));
		// The cast makes the local RowChange overload run, comparing table and columns rather than
		// relying on RowChange equality.
		assertEquals("Single entry in list changed", changedEntry, (RowChange) changes.get(0));
	}

	/**
	 * Sorted helpers use position, so the appended helper is expected at index 1 after the
	 * existing entry at index 0.
	 */
	public void testSortedHelpers_AppendSecond() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		UUID helperId = UUID.generate();
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		oldItem.getSortedHelpers().add(helper);
		helper.setInternalId(helperId);

		RefItem newItem = makeCopy(oldItem);
		UUID newHelperId = UUID.generate();
		RefHelper newHelper = RefpatternsFactory.eINSTANCE.createRefHelper();
		newItem.getSortedHelpers().add(newHelper);
		newHelper.setInternalId(newHelperId);

		List<IRow> changes = generateChanges(oldItem, newItem);
		assertEquals("num of row changes", 1, changes.size());
        // The expected row is made by the same save-collection generator the updater uses, so the
        // check does not need to know that row's columns.
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        IDbProvider provider = cmpms.getDbProvider();
        MultivaluedFeatureMap sortedFeature = (MultivaluedFeatureMap) getRefItemFeature("sortedHelpers");
		IRowGenerator generator = SaveObjectFactory.createSaveCollectionGenerator(sortedFeature, provider, false);
		CollectingRowReciever rr = new CollectingRowReciever();
		// Position 1 is passed because one sorted entry already exists; the item id is given for
		// both id arguments.
		generator.generateSaveRows((EObject)newHelper, null, newItem.getItemId(), newItem.getItemId(), 1, rr);
		assertEquals("expected change", rr.getRows().get(0), changes.get(0));
	}
	
	/**
	 * Same edit as the many-valued EntryChanged case; an in-place name change in a sorted list is
	 * also a single row update by internal id.
	 */
	public void testSortedHelpers_EntryChanged() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		UUID helperId = UUID.generate();
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		oldItem.getSortedHelpers().add(helper);
		helper.setInternalId(helperId);

		UUID helperId2 = UUID.generate();
		RefHelper helper2 = RefpatternsFactory.eINSTANCE.createRefHelper();
		oldItem.getSortedHelpers().add(helper2);
		helper2.setInternalId(helperId2);
		helper2.setName("oldname");

		RefItem newItem = makeCopy(oldItem);
		((RefHelper)newItem.getSortedHelpers().get(1)).setName("newname");
		
		List<IRow> changes = generateChanges(oldItem, newItem);
		assertEquals("num of row changes", 1, changes.size());
		ChildTableMap manyHelperTable = ((MultivaluedFeatureMap) getRefItemFeature("sortedHelpers")).getChildTableMap();
		FeatureMap idMap = manyHelperTable.getFeatureMap(RepositoryPackage.eINSTANCE.getHelper_InternalId());
		RowChange changedEntry = new RowChange(manyHelperTable, idMap, helperId2, (EObject)newItem);
		changedEntry.addColumn(new ColumnChange(getRefItemFeature("sortedHelpers.name"), "oldname", "newname"));
		assertEquals("Single entry in list changed", changedEntry, (RowChange) changes.get(0));
	}
	
	
	/**
	 * The second sorted entry is replaced by a new helper with a new id, not edited in place.
	 */
	public void testSortedHelpers_EntryReplaced() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		UUID helperId = UUID.generate();
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		oldItem.getSortedHelpers().add(helper);
		helper.setInternalId(helperId);

		UUID helperId2 = UUID.generate();
		RefHelper helper2 = RefpatternsFactory.eINSTANCE.createRefHelper();
		
		oldItem.getSortedHelpers().add(helper2);
		helper2.setInternalId(helperId2);
		helper2.setName("oldname");

		RefItem newItem = makeCopy(oldItem);
		
		UUID helperId3 = UUID.generate();
		RefHelper helper3 = RefpatternsFactory.eINSTANCE.createRefHelper();
		helper3.setInternalId(helperId3);
		helper3.setName("newname");
		
		newItem.getSortedHelpers().set(1, helper3);
		
		List<IRow> changes = generateChanges(oldItem, newItem);
		// Replacing an entry in a sorted list gives two rows: a block delete, then an insert of
		// the replacement.
		assertEquals("num of row changes", 2, changes.size());

		MultivaluedFeatureMap sortedFeature = (MultivaluedFeatureMap) getRefItemFeature("sortedHelpers");		
		// The block delete is built with 1 and 2, matching the replaced index and the old list
		// length of two.
		DeleteBlockEntry deleteEntry = new DeleteBlockEntry(sortedFeature, 1, 2, oldItem.getItemId());
		assertEquals("second helper deleted", deleteEntry, changes.get(0));
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        IDbProvider provider = cmpms.getDbProvider();
		IRowGenerator generator = SaveObjectFactory.createSaveCollectionGenerator(sortedFeature, provider, false);
		CollectingRowReciever rr = new CollectingRowReciever();
		// The expected insert is generated for helper3 at position 1, the slot the deleted entry
		// held.
		generator.generateSaveRows((EObject)helper3, null, newItem.getItemId(), newItem.getItemId(), 1, rr);
		assertEquals("expected change", rr.getRows().get(0), changes.get(1));
		
	}

	
	
	/**
	 * Unlike the unordered list, removing the last sorted entry is not found by internal id.
	 */
	public void testSortedHelpers_DeleteLast() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		
		UUID helperId = UUID.generate();
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		oldItem.getSortedHelpers().add(helper);
		helper.setInternalId(helperId);
		
		UUID helperId2 = UUID.generate();
		RefHelper helper2 = RefpatternsFactory.eINSTANCE.createRefHelper();
		oldItem.getSortedHelpers().add(helper2);
		helper2.setInternalId(helperId2);

		RefItem newItem = makeCopy(oldItem);
		newItem.getSortedHelpers().remove(1);
		
		List<IRow> changes = generateChanges(oldItem, newItem);
		assertEquals("num of row changes", 1, changes.size());
		
		MultivaluedFeatureMap sortedHelperMap = ((MultivaluedFeatureMap) getRefItemFeature("sortedHelpers"));
		// One DeleteBlockEntry, again built with 1 and 2: the removed index and the old length.
		DeleteBlockEntry deleteEntry = new DeleteBlockEntry(sortedHelperMap, 1, 2, newItem.getItemId());
		assertEquals("Single row deleted", deleteEntry, changes.get(0));
	}

	/**
	 * Overload used only when both arguments are statically RowChange, as in the EntryChanged
	 * tests; calls passing IRow values go to the inherited Object version. It checks the table,
	 * the column count, then each column by index, so column order matters.
	 */
	private void assertEquals(String failure, RowChange expected, RowChange actual) {
		assertEquals(failure+": tables match", expected.getTable(), actual.getTable());
		// The counts are checked before the loop, so the loop cannot run past the end of the
		// actual list.
		assertEquals(failure+": num columns", expected.getNumChanged(), actual.getNumChanged());
		for (int i = 0; i < expected.getNumChanged(); i++) {
			ColumnChange expectedColumn = (ColumnChange) expected.getChanges().get(i);
			ColumnChange actualColumn = (ColumnChange) actual.getChanges().get(i);
			assertEquals(failure + ": column "+i, expectedColumn, actualColumn);
		}
	}



	
	/**
	 * Sorted version of the subtable case: the removed second entry owns a nested NoRefs list.
	 */
	public void testSortedHelpers_DeleteWithSubtables() throws TeamRepositoryException {
		RefItem oldItem = (RefItem) REF_ITEM_TYPE.createItem();
		
		UUID helperId = UUID.generate();
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		oldItem.getSortedHelpers().add(helper);
		helper.setInternalId(helperId);
		
		UUID helperId2 = UUID.generate();
		RefHelper helper2 = RefpatternsFactory.eINSTANCE.createRefHelper();
		oldItem.getSortedHelpers().add(helper2);
		helper2.setInternalId(helperId2);
                
		UUID subhelperId = UUID.generate();
		NoRefs subhelper = RefpatternsFactory.eINSTANCE.createNoRefs();
		helper2.getManyHelpers().add(subhelper);
		subhelper.setInternalId(subhelperId);
		RefItem newItem = makeCopy(oldItem);
		newItem.getSortedHelpers().remove(1);
		
		List<IRow> changes = generateChanges(oldItem, newItem);
		// Two rows: the block delete of the sorted entry, then the delete of its nested list.
		assertEquals("num of row changes", 2, changes.size());
		
		MultivaluedFeatureMap sortedHelpersMap = ((MultivaluedFeatureMap) getRefItemFeature("sortedHelpers"));
		DeleteBlockEntry deleteEntry = new DeleteBlockEntry(sortedHelpersMap, 1, 2, newItem.getItemId());
		assertEquals("Single row deleted", deleteEntry, changes.get(0));

		ChildTableMap subHelperTable = ((MultivaluedFeatureMap) getRefItemFeature("sortedHelpers.manyHelpers")).getChildTableMap();
		// The nested table delete is keyed by the removed helper's internal id, so it removes only
		// that helper's sub-list rows.
		DeleteChange expectedDelete = new DeleteChange(subHelperTable, helperId2, (EObject)newItem);
		assertEquals("Multi-valued helpers delete", expectedDelete, changes.get(1));
	}


}
