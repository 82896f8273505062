/*
 * Drives generic round-trip tests for repository item types. It picks registered item types from
 * the item type registry (auditable, unmanaged or simple, optionally narrowed to namespaces),
 * builds instances whose attributes and references are filled with random values through the EMF
 * reflective API, saves them through a replaceable persister, then fetches them back and compares
 * them feature by feature with the copies it kept. Created and saved items are recorded in shared
 * maps keyed by item type, item id and state id. The fetch-and-validate steps read only those
 * maps, so a create or save step has to run before them. Comparison skips a fixed list of
 * bookkeeping features and, for handles, the state id, and mismatches fail through the JUnit
 * assertions inherited from Assert.
 */
package com.ibm.team.repository.service.tests.generic;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.IUnmanagedItem;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import junit.framework.Assert;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public class GenericHelper2 extends Assert {

    /**
     * EClass of the repository item handle. setValue uses it to skip attributes declared on the
     * handle base class, and the list comparison uses it to detect references whose targets are
     * item handles, which are sorted before a positional comparison.
     */
    private static final EClass ITEM_HANDLE = RepositoryPackage.eINSTANCE.getItemHandle();

    /**
     * Defaults for how many items of each type one create call makes and how many values go into
     * each many-valued attribute or reference. The setters below change them for later calls.
     */
    protected static final int DEFAULT_NUM_ITEMS = 2;
    protected static final int DEFAULT_NUM_ATTRIBUTE_VALUES = 2;
    protected static final int DEFAULT_NUM_REFERENCE_VALUES = 2;

    /**
     * State id to the item object that carried it when cached. Filled by cacheAuditable and
     * cacheVersionable and read by getItem; an object without a state id (created but not yet
     * saved) is never entered, so the map only points at saved copies.
     */
    protected final Map stateIdToItemMap = new HashMap();
    /**
     * Item type to an insertion-ordered set of auditables, created lazily by getAuditables. Both
     * the unsaved objects from createAuditable and the saved copies returned by save are added, so
     * one set can hold several objects for the same item id. Its key set is also the list of types
     * that createAuditables and fetchAndValidateStates walk.
     */
    protected final Map itemTypeToAuditablesMap = new LinkedHashMap();
    /**
     * Versionable counterpart of itemTypeToAuditablesMap, filled through getVersionables and
     * cacheVersionable.
     */
    protected final Map itemTypeToVersionablesMap = new LinkedHashMap();
    /**
     * Seeded from the clock, so the generated attribute values, content texts and enum choices
     * differ from run to run.
     */
    protected final Random rand = new Random(System.currentTimeMillis());
    /**
     * Item id to the state id of the latest cached save of that item. A later save of the same
     * item overwrites the entry, so getCurrentStateId points at the newest state the helper knows
     * of. Insertion order fixes the order in which getAllItemIds returns ids.
     */
    protected final Map itemIdToCurrentStateIdMap = new LinkedHashMap();

    /**
     * Services handed in by the constructor. Here itemService saves and fetches items,
     * queryService runs the item queries and contentService stores the bytes behind content
     * references.
     */
    protected final IUnlockedRepositoryItemService itemService;
    protected final IQueryService queryService;
    protected final ICounterService counterService;
    protected final IRepositoryImportService importService;
    protected final IContentService contentService;
    /**
     * Supertype that isSimpleItem looks for among a class's supertypes when routing references to
     * simple item types.
     */
    protected static final EClass SIMPLE_ITEM_HANDLE = RepositoryPackage.eINSTANCE.getSimpleItemHandle();

    /**
     * Current counts used by the create loops and the reference and attribute fillers; start at
     * the defaults above.
     */
    protected int numberOfItems = DEFAULT_NUM_ITEMS;
    protected int numberOfAttributeValues = DEFAULT_NUM_ATTRIBUTE_VALUES;
    protected int numberOfReferenceValues = DEFAULT_NUM_REFERENCE_VALUES;

    /**
     * Default strategy behind save. A managed item is saved through the unlocked item service and
     * the object the service returns, which carries the new state id, is handed back; any other
     * item yields null. Tests can swap it with setPrimitveItemPersister.
     */
    protected PrimitiveItemPersister itemPersister = new PrimitiveItemPersister() {
        @SuppressWarnings("unchecked")
        public <T extends IItem> T saveItem(IUnlockedRepositoryItemService repository, T item) throws TeamRepositoryException {
            if (item instanceof IManagedItem) {
                IManagedItem mi = (IManagedItem) item;
                mi = repository.saveItem(mi);
                // The cast back to T is unchecked, so a service result of another class would only
                // surface as a ClassCastException where the caller uses it.
                item = (T)mi;
                return item;
            }
            return null;
        }
    };
    /**
     * Per item type, a list of single-fetch durations in milliseconds. Created lazily by the fetch
     * loops only while recordPerf is true, and exposed through getReadTimeData.
     */
    protected Map readTimeData;
    protected Map readStatesTimeData;
    /**
     * When true, fetchAndValidateCurrents and fetchAndValidateSimpleItems time each single fetch
     * into readTimeData.
     */
    protected boolean recordPerf;

    /**
     * Returned by shouldShowData to gate the console output of the query checks; because the field
     * is final, output can only be switched on by overriding shouldShowData.
     */
    protected final boolean showData = false;

    /**
     * Features that fillEObject never fills with generated data. The constructor seeds it with the
     * handle state id and addFeatureExclusions appends to it.
     */
    protected EStructuralFeature[] featureExclusions = new EStructuralFeature[0];
    /**
     * Reference target classes that setReference leaves unset; compared with equals against the
     * target EClass of each reference.
     */
    protected EClass[] classExclusions = new EClass[0];
    /**
     * Features verifySimilar ignores in every comparison: modification time and author, the
     * working-copy flag, the immutable flag, merge and working-copy predecessor links and the
     * helper internal id.
     */
    protected EStructuralFeature[] compareExclusions = new EStructuralFeature[] {
        RepositoryPackage.eINSTANCE.getItem_Modified(),
        RepositoryPackage.eINSTANCE.getItem_ModifiedBy(),
        RepositoryPackage.eINSTANCE.getAuditable_MergePredecessor(),
        RepositoryPackage.eINSTANCE.getItem_WorkingCopy(),
        RepositoryPackage.eINSTANCE.getItemHandle_Immutable(),
        RepositoryPackage.eINSTANCE.getAuditable_WorkingCopyMergePredecessor(),
        RepositoryPackage.eINSTANCE.getAuditable_WorkingCopyPredecessor(),
        RepositoryPackage.eINSTANCE.getHelper_InternalId(),
    };
    /**
     * Orders handles by item id and breaks ties by state id; when both ids being compared are null
     * they count as equal. Used to sort both sides of an unordered multi-valued handle reference
     * so they can be compared position by position.
     */
    protected final Comparator HANDLE_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            IItemHandle h1 = (IItemHandle)o1;
            IItemHandle h2 = (IItemHandle)o2;
            int compare = 0;
            if (h1.getItemId() == null) {
                compare = h2.getItemId() == null ? 0 : h2.getItemId().compareTo(h1.getItemId());
            } else {
                compare = h1.getItemId().compareTo(h2.getItemId());
            }
            // The state id only decides when item ids match, so two handles to the same item at
            // different states end up next to each other, ordered by state.
            if (compare == 0) {
                if (h1.getStateId() == null) {
                    compare = h2.getStateId() == null ? 0 : h2.getStateId().compareTo(h1.getStateId());
                } else {
                    compare = h1.getStateId().compareTo(h2.getStateId());
                }
            }
            return compare;
        }
    };

    /**
     * Simple items are tracked apart from auditables: by type in insertion-ordered sets, and by
     * item id to the latest cached object, so caching a resaved copy replaces the entry for that
     * id.
     */
    protected final Map itemTypeToSimpleItemsMap = new LinkedHashMap();
    protected final Map itemIdToSimpleItemMap = new LinkedHashMap();
    
    /**
     * Stores the services and adds the handle state id to featureExclusions, so fillEObject skips
     * that feature wherever it appears in a filled class.
     */
    public GenericHelper2(IUnlockedRepositoryItemService repo, ICounterService counters, IQueryService query, IContentService content, IRepositoryImportService repoImport){
        this.itemService = repo;
        this.queryService = query;
        this.counterService = counters;
        this.contentService = content;
        this.importService = repoImport;
        EStructuralFeature[] stateIdFeature = {
            RepositoryPackage.eINSTANCE.getItemHandle_StateId(),
            RepositoryPackage.eINSTANCE.getItemHandle_StateId(),
        };
        addFeatureExclusions(stateIdFeature);
    }

    /**
     * Read by the create loops on each call; with the value n, every create call makes n items of
     * each listed type.
     */
    public void setNumberOfItems(int numberOfItems){
        this.numberOfItems = numberOfItems;
    }

    /**
     * Replaces the strategy save delegates to; every later save, including those inside
     * createAuditables and createNewStates, goes through the new persister.
     */
    public void setPrimitveItemPersister(PrimitiveItemPersister persister) {
        itemPersister = persister;
    }

    public void setNumberOfAttributeValues(int numberOfAttributeValues){
        this.numberOfAttributeValues = numberOfAttributeValues;
    }

    public void setNumberOfReferenceValues(int numberOfReferenceValues){
        this.numberOfReferenceValues = numberOfReferenceValues;
    }

    /**
     * Appends instead of replacing: the old and new features are joined into a fresh array, and
     * duplicates are kept, which isExcluded tolerates because it only tests membership.
     */
    public void addFeatureExclusions(EStructuralFeature[] exclusions){
        List oldFeatureExclusions = Arrays.asList(featureExclusions);
        List newFeatureExclusions = Arrays.asList(exclusions);
        List allFeatureExclusions = new ArrayList(oldFeatureExclusions.size() + newFeatureExclusions.size());
        allFeatureExclusions.addAll(oldFeatureExclusions);
        allFeatureExclusions.addAll(newFeatureExclusions);
        featureExclusions = (EStructuralFeature[]) allFeatureExclusions.toArray(new EStructuralFeature[allFeatureExclusions.size()]);
    }

    /**
     * Same joining as addFeatureExclusions, for the classes setReference skips as reference
     * targets.
     */
    public void addClassExclusions(EClass[] exclusions){
        List oldClassExclusions = Arrays.asList(classExclusions);
        List newClassExclusions = Arrays.asList(exclusions);
        List allClassExclusions = new ArrayList(oldClassExclusions.size() + newClassExclusions.size());
        allClassExclusions.addAll(oldClassExclusions);
        allClassExclusions.addAll(newClassExclusions);
        classExclusions = (EClass[]) allClassExclusions.toArray(new EClass[allClassExclusions.size()]);
    }

    /**
     * Runs the auditable scenario over every auditable type in the registry; unlike the namespace
     * variants it does not drop types that ItemUtil reports as not database persistable.
     */
    public void testAllAuditableItemTypes() throws Exception {

        //Get list of provider namesspaces
        IItemType[] allTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
        List auditableTypes = new ArrayList();
        for (int i = 0; i < allTypes.length; i++) {
            if (allTypes[i].isAuditable()) {
                auditableTypes.add(allTypes[i]);
            }
        }
        testAuditableItemTypes(auditableTypes);
    }

    /**
     * Selects the types whose isUnmanaged flag is set and runs the versionable scenario over them,
     * with no namespace or persistability filter.
     */
    public void testAllVersionableItemTypes() throws Exception {

        //Get list of provider namesspaces
        IItemType[] allTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
        List versionableTypes = new ArrayList();
        for (int i = 0; i < allTypes.length; i++) {
            if (allTypes[i].isUnmanaged()) {
                versionableTypes.add(allTypes[i]);
            }
        }
        testVersionableItemTypes(versionableTypes);
    }

    /**
     * Selects every type flagged simple and runs the simple-item scenario over them, with no
     * namespace or persistability filter.
     */
    public void testAllSimpleItemTypes() throws Exception {

        //Get list of provider namesspaces
        IItemType[] allTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
        List simpleTypes = new ArrayList();
        for (int i = 0; i < allTypes.length; i++) {
            if (allTypes[i].isSimple()) {
                simpleTypes.add(allTypes[i]);
            }
        }
        testSimpleItemTypes(simpleTypes);
    }
    
    /**
     * Runs the auditable scenario and then the simple-item scenario over the whole registry;
     * versionable types are not part of this call.
     */
    public void testAllItemTypes() throws Exception {
        testAllAuditableItemTypes();
        testAllSimpleItemTypes();
    }

    /**
     * Fails when the namespace yields no auditable, persistable types, so a mistyped namespace
     * shows up as a failure rather than as a test that checked nothing.
     */
    public void testAuditableItemTypes(String nsURI) throws Exception {
        List auditableTypes = getAuditableItemTypes(nsURI);
        if (auditableTypes.isEmpty())
            fail(nsURI + "has no registered item types");
        testAuditableItemTypes(auditableTypes);
    }

    public void testVersionableItemTypes(String nsURI) throws Exception {
        List versionableTypes = getVersionableItemTypes(nsURI);
        if (versionableTypes.isEmpty())
            fail(nsURI + "has no registered item types");
        testVersionableItemTypes(versionableTypes);
    }

    public void testSimpleItemTypes(String nsURI) throws Exception {
        List simpleTypes = getSimpleItemTypes(nsURI);
        if (simpleTypes.isEmpty())
            fail(nsURI + "has no registered item types");
        testSimpleItemTypes(simpleTypes);
    }

    /**
     * Runs the three scenarios one after another on the same caches, so later scenarios also walk
     * items created by earlier ones; for example createNewStates in the versionable step makes new
     * states for the auditables from the first step.
     */
    public void testItemTypes(String nsURI) throws Exception {
        testAuditableItemTypes(nsURI);
        testVersionableItemTypes(nsURI);
        testSimpleItemTypes(nsURI);
    }

    /**
     * Unlike the other namespace entry points this does not fail on an empty type list; the create
     * steps then make nothing and the final query assertion sees no failures.
     */
    public void testItemQueries(String nsURI) throws Exception {
        List auditableTypes = getAuditableItemTypes(nsURI);
        testItemQueries(auditableTypes);
    }

    /**
     * Same as the single-namespace form, but a type qualifies when its namespace is any member of
     * the set.
     */
    public void testAuditableItemTypes(Set nsURIs) throws Exception {
        List auditableTypes = getAuditableItemTypes(nsURIs);
        if (auditableTypes.isEmpty())
            fail(nsURIs + " has no registered item types");
        testAuditableItemTypes(auditableTypes);
    }

    public void testVersionableItemTypes(Set nsURIs) throws Exception {
        List versionableTypes = getVersionableItemTypes(nsURIs);
        if (versionableTypes.isEmpty())
            fail(nsURIs + " has no registered item types");
        testVersionableItemTypes(versionableTypes);
    }

    public void testSimpleItemTypes(Set nsURIs) throws Exception {
        List simpleTypes = getSimpleItemTypes(nsURIs);
        if (simpleTypes.isEmpty())
            fail(nsURIs + " has no registered item types");
        testSimpleItemTypes(simpleTypes);
    }

    public void testItemTypes(Set nsURIs) throws Exception {
        testAuditableItemTypes(nsURIs);
        testVersionableItemTypes(nsURIs);
        testSimpleItemTypes(nsURIs);
    }

    public void testItemQueries(Set nsURIs) throws Exception {
        List auditableTypes = getAuditableItemTypes(nsURIs);
        testItemQueries(auditableTypes);
    }

    /**
     * Each fetch step validates against the caches the create step before it filled, so the order
     * matters. The first round saves items created in bulk, the second saves each item as it is
     * created, and createNewStates saves a changed working copy of every current auditable so that
     * the state checks see more than one state per item.
     */
    public void testAuditableItemTypes(List auditableTypes) throws Exception {
        createAuditables(auditableTypes);
        fetchAndValidateCurrents();
        fetchAndValidateAllCurrents();

        createMoreAuditables(auditableTypes);
        fetchAndValidateCurrents();
        fetchAndValidateAllCurrents();

        createNewStates();
        fetchAndValidateCurrents();
        fetchAndValidateAllCurrents();
        fetchAndValidateStates();
        fetchAndValidateAllStates();
    }

    /**
     * Versionables are checked only through state fetches, since the current-item checks only look
     * at auditables and groupHandlesByType rejects unmanaged types.
     */
    public void testVersionableItemTypes(List versionableTypes) throws Exception {
        createVersionables(versionableTypes);
        createMoreVersionables(versionableTypes);
        createNewStates();
        fetchAndValidateStates();
        fetchAndValidateAllStates();
    }

    /**
     * Simple items are validated by single fetches before and after a second state of each is
     * saved.
     */
    public void testSimpleItemTypes(List simpleTypes) throws Exception {
        createSimpleItems(simpleTypes);
        fetchAndValidateSimpleItems();

        createNewSimpleItemStates();
        fetchAndValidateSimpleItems();
    }

    /**
     * Three create rounds give each type at least 3 × numberOfItems saved items (6 with the
     * default of 2) before the queries run.
     */
    public void testItemQueries(List auditableTypes) throws Exception, TeamRepositoryException {
        createAuditables(auditableTypes);
        createMoreAuditables(auditableTypes);
        createMoreAuditables(auditableTypes);

        fetchAndValidateItemQuery(auditableTypes);
    }

    /**
     * Fails at the first difference; both arguments must also be EObjects, since the check walks
     * their EMF features.
     */
    public void verifySimilar(IItemHandle actual, IItemHandle expected){
        verifySimilar(actual, expected, (EObject)actual, (EObject)expected, true);
    }

    public Map getReadTimeData() {
        return readTimeData;
    }

    public Map getReadStatesTimeData() {
        return readStatesTimeData;
    }

    public void setRecordPerf(boolean recordPerf) {
        this.recordPerf = recordPerf;
    }

    /**
     * @return Returns only a list of IItemType for the specific namspace that are auditable.
     */
    protected List getAuditableItemTypes(String nsURI) throws Exception {
        //Return a list of the item for a given provider
        IItemType[] allTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
        // Collects every auditable type first; filterItemTypes then keeps those in the namespace
        // whose EClass is database persistable.
        List auditableTypes = new ArrayList();
        for (int i = 0; i < allTypes.length; i++) {
            if (allTypes[i].isAuditable()) {
                auditableTypes.add(allTypes[i]);
            }
        }

        return filterItemTypes(nsURI, auditableTypes);
    }

    /**
     * @return Returns only a list of IItemType based on the list of namesspaces that are auditable.
     */
    protected List getAuditableItemTypes(Set nsURIs) throws Exception {
        //Return a list of the item for a given provider
        IItemType[] allTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
        List auditableTypes = new ArrayList();
        for (int i = 0; i < allTypes.length; i++) {
            if (allTypes[i].isAuditable()) {
                auditableTypes.add(allTypes[i]);
            }
        }

        return filterItemTypes(nsURIs, auditableTypes);
    }

    /**
     * @return Returns only a list of IItemType for the specific namspace that are versionable.
     */
    protected List getVersionableItemTypes(String nsURI) throws Exception {
        //Return a list of the item for a given provider
        IItemType[] allTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
        // Versionable here means the isUnmanaged flag, the same test testAllVersionableItemTypes
        // uses.
        List versionableTypes = new ArrayList();
        for (int i = 0; i < allTypes.length; i++) {
            if (allTypes[i].isUnmanaged()) {
                versionableTypes.add(allTypes[i]);
            }
        }

        return filterItemTypes(nsURI, versionableTypes);
    }

    /**
     * @return Returns only a list of IItemType based on the list of namesspaces that are versionable.
     */
    protected List getVersionableItemTypes(Set nsURIs) throws Exception {
        //Return a list of the item for a given provider
        IItemType[] allTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
        List versionableTypes = new ArrayList();
        for (int i = 0; i < allTypes.length; i++) {
            if (allTypes[i].isUnmanaged()) {
                versionableTypes.add(allTypes[i]);
            }
        }

        return filterItemTypes(nsURIs, versionableTypes);
    }

    /**
     * @return Returns only a list of IItemType for the specific namspace that are simple.
     */
    protected List getSimpleItemTypes(String nsURI) throws Exception {
        //Return a list of the item for a given provider
        IItemType[] allTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
        List simpleTypes = new ArrayList();
        for (int i = 0; i < allTypes.length; i++) {
            if (allTypes[i].isSimple()) {
                simpleTypes.add(allTypes[i]);
            }
        }

        return filterItemTypes(nsURI, simpleTypes);
    }

    /**
     * @return Returns only a list of IItemType based on the list of namesspaces that are simple.
     */
    protected List getSimpleItemTypes(Set nsURIs) throws Exception {
        //Return a list of the item for a given provider
        IItemType[] allTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
        List simpleTypes = new ArrayList();
        for (int i = 0; i < allTypes.length; i++) {
            if (allTypes[i].isSimple()) {
                simpleTypes.add(allTypes[i]);
            }
        }

        return filterItemTypes(nsURIs, simpleTypes);
    }

    /**
     * Keeps a type only when its namespace URI equals nsURI exactly and ItemUtil reports its
     * EClass as database persistable; other types are dropped without notice. The cast to ItemType
     * means a registry entry of another class would throw ClassCastException.
     */
    protected List filterItemTypes(String nsURI, List itemTypes) throws Exception {
        List result = new ArrayList();

        Iterator i = itemTypes.iterator();
        IItemType itemtype = null;

        while (i.hasNext()) {
            itemtype = (IItemType)i.next();
            if (itemtype.getNamespaceURI().equals(nsURI) && ItemUtil.isDBPersistable(ItemUtil.getTypeEClass((ItemType)itemtype))) {
                result.add(itemtype);
            }
        }

        return result;
    }

    /**
     * Membership uses the set's contains, so namespace strings must match exactly.
     */
    protected List filterItemTypes(Set nsURIs, List itemTypes) throws Exception {
        List result = new ArrayList();

        Iterator i = itemTypes.iterator();
        IItemType itemtype = null;

        while (i.hasNext()) {
            itemtype = (IItemType)i.next();
            if (nsURIs.contains(itemtype.getNamespaceURI()) && ItemUtil.isDBPersistable(ItemUtil.getTypeEClass((ItemType)itemtype))) {
                result.add(itemtype);
            }
        }

        return result;
    }


    /**
     * Runs the query twice with an empty parameter array, timing each run and printing the page
     * size and time only when shouldShowData is true. Nothing is asserted about the pages, so a
     * problem surfaces only as an exception, which fetchAndValidateItemQuery records for the type.
     */
    protected void executeAndValidateQuery(IItemQuery query, List featuresToSelect) throws TeamRepositoryException {
        long start = System.currentTimeMillis();

        IItemQueryPage page1 = queryService.queryItems(query, new Object[0], 50);

        long stop = System.currentTimeMillis();
        if (shouldShowData()) {

            System.out.print("\n returned using partial => " + page1.getSize() + " items returned");
            System.out.println("Time = " + (stop - start));

        }

        start = System.currentTimeMillis();

        IItemQueryPage page2 = queryService.queryItems(query, new Object[0], 50);

        stop = System.currentTimeMillis();
        if (shouldShowData()) {
            System.out.print("\n Full State returned => " + page2.getSize() + " items returned");
            System.out.println("Time : " + (stop - start));
        }



    }

    //Item Handle comparison routines

    //compares two itemHandles: case is of two items or two handles
    protected boolean verifySimilar(IItemHandle actualItem, IItemHandle expectedItem, EObject actual, EObject expected, boolean failIfDifferent) {
        // actualItem and expectedItem are the top-level items, used only in failure messages,
        // while actual and expected are the EObjects compared at this depth of the recursion. With
        // failIfDifferent false every mismatch returns false instead of failing, which the
        // unordered list search relies on to try candidates one after another.
        boolean comparingHandles = false;
        // When the actual side is a bare handle and the expected side a full item, the expected
        // side becomes a handle of the same type and item id, so both share an EClass;
        // comparingHandles then stops the state id from being compared.
        expected = convertToHandleIfNecessary(actual, expected);
        if (expected instanceof IItemHandle && !(expected instanceof IItem)) {
            comparingHandles = true;
        }
        EClass actualEClass = actual.eClass();
        // Only the actual side is checked: an incomplete fetched item counts as a mismatch
        // whatever the expected side holds, so fetches must return complete items.
        if (actual instanceof IItem && !((IItem)actual).isComplete()) {
            if (! failIfDifferent) {
                return false;
            }
            fail("isComplete different: " + display(actualItem, expectedItem));
        }
        // EClass equality comes first because the loop below reads the actual class's features
        // from both objects.
        if (! expected.eClass().equals(actualEClass)) {
            if (! failIfDifferent) {
                return false;
            }
            fail("EClasses different: " + expected.eClass().getName() + " and " + ((EClass)actualEClass).getName() + display(actualItem, expectedItem));
        }

        EStructuralFeature feature = null;
        List iFeatures = actualEClass.getEAllStructuralFeatures();

        // Features come in EMF order, inherited ones included, and the loop stops at the first one
        // that differs.
        for (int j = 0; j < iFeatures.size(); j++) {
            feature = (EStructuralFeature)iFeatures.get(j);
            if (! verifySimilar(actualItem, expectedItem, actual, expected, comparingHandles, feature, failIfDifferent)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A feature passes without comparison when it is the state id during a handle comparison, is
     * listed in compareExclusions, or is not persistent for the actual class.
     */
    protected boolean verifySimilar(IItemHandle actualItem, IItemHandle expectedItem, EObject actual, EObject expected, boolean comparingHandles, EStructuralFeature feature, boolean failIfDifferent) {
        boolean excluded = false;
        if (comparingHandles) {
            if (feature == RepositoryPackage.eINSTANCE.getItemHandle_StateId()) {
                excluded = true;
            }
        }
        if (!excluded) {
            excluded = isExcluded(feature, compareExclusions);
        }
        if (!excluded) {
            excluded = !ItemUtil.isPersistent(actual.eClass(), feature);
        }
        if (!excluded) {
            Object actualValue = actual.eGet(feature);
            Object expectedValue = expected.eGet(feature);
            // With both values present, a single value is wrapped in a one-element list so one
            // routine handles single and many-valued features; the routine gets copies, so the
            // live EMF lists are never reordered.
            if (actualValue != null && expectedValue != null) {
                List actualValues = null;
                List expectedValues = null;
                if (actualValue instanceof List) {
                    actualValues = (List)actualValue;
                    expectedValues = (List)expectedValue;
                } else {
                    actualValues = Collections.singletonList(actualValue);
                    expectedValues = Collections.singletonList(expectedValue);
                }
                return verifySimilar(actualItem, expectedItem, expected.eClass(), feature, new ArrayList(actualValues), new ArrayList(expectedValues), failIfDifferent);
            } else if (expectedValue != actualValue) {
                if (! failIfDifferent) {
                    return false;
                }
                fail("different values for feature: " + expected.eClass().getName() + '#' + feature.getName() + " actual: " + actual + " expected: " + expected + display(actualItem, expectedItem));
            }
        }

        return true;
    }

    /**
     * Sizes must match first. A positional comparison is used when there is a single value, the
     * feature is ordered, or the elements are item handles (both lists are then sorted by
     * HANDLE_COMPARATOR); otherwise each actual value is searched for among all expected values.
     * Example: unordered handle lists [h2, h1] and [h1, h2] line up after sorting, while unordered
     * helper lists [A, B] and [B, A] pass through the search.
     */
    protected boolean verifySimilar(IItemHandle actualItem, IItemHandle expectedItem, EClass eClass, EStructuralFeature feature, List actualValues, List expectedValues, boolean failIfDifferent) {
        int actualSize = actualValues.size();
        int expectedSize = expectedValues.size();
        if (expectedSize != actualSize) {
            if (! failIfDifferent) {
                return false;
            }
            fail("different collection sizes " + eClass.getName() + '#' + feature.getName() + display(actualItem, expectedItem));
        }
        boolean fastCompare = false;
        if (actualSize == 1) {
            fastCompare = true;
        } else if (feature.isOrdered()) {
            fastCompare = true;
        }
        else if (feature instanceof EReference && ITEM_HANDLE.isSuperTypeOf(ItemUtil.getTargetClassIfFacade((EReference)feature))) {
            actualValues = new ArrayList(actualValues);
            Collections.sort(actualValues, HANDLE_COMPARATOR);
            expectedValues = new ArrayList(expectedValues);
            Collections.sort(expectedValues, HANDLE_COMPARATOR);
            fastCompare = true;
        }
        if (fastCompare) {
            // The size check above has already returned or failed on unequal sizes, so count
            // equals both sizes here.
            int count = actualSize < expectedSize ? actualSize : expectedSize;
            for (int i = 0; i < count; i++) {
                Object actualObject = (Object)actualValues.get(i);
                Object expectedObject = (Object)expectedValues.get(i);
                // Nested EObjects such as helpers and handles are compared recursively; plain
                // values go through objectsEquals so byte arrays compare by content.
                if (actualObject instanceof EObject && expectedObject instanceof EObject) {
                    if (! verifySimilar(actualItem, expectedItem, (EObject)actualObject, (EObject)expectedObject, failIfDifferent)) {
                        return false;
                    }
                } else {
                    if (! objectsEquals(expectedObject, actualObject)) {
                        if (! failIfDifferent) {
                            return false;
                        }
                        fail("different values for feature " + eClass.getName() + '#' + feature.getName() + " actual: " + actualObject + " expected: " + expectedObject + display(actualItem, expectedItem));
                    }
                }
            }
        } else {
            // Nested candidates are probed with failIfDifferent false so that one non-matching
            // candidate does not end the test. Matching is not one-to-one: two actual values may
            // both be matched by the same expected value.
            for (int i = 0; i < actualSize; i++) {
                Object actualObject = (Object)actualValues.get(i);
                boolean found = false;
                for (int j = 0; j < expectedSize && !found; j++) {
                    Object expectedObject = (Object)expectedValues.get(j);
                    if (actualObject instanceof EObject && expectedObject instanceof EObject) {
                        if (verifySimilar(actualItem, expectedItem, (EObject)actualObject, (EObject)expectedObject, false)) {
                            found = true;
                        }
                    } else {
                        if (objectsEquals(expectedObject, actualObject)) {
                            found = true;
                        }
                    }
                }
                if (!found) {
                    if (! failIfDifferent) {
                        return false;
                    }
                    fail("different values for feature " + eClass.getName() + '#' + feature.getName() + display(actualItem, expectedItem));
                }
            }
        }
        return true;
    }

    /**
     * Identity comparison: a feature counts as excluded only if that very EStructuralFeature
     * object is in the array.
     */
    protected boolean isExcluded(EStructuralFeature feature, EStructuralFeature[] exclusions) {
        boolean excluded = false;
        for (int i = 0; i < exclusions.length && !excluded; i++) {
            if (feature == exclusions[i]) {
                excluded = true;
            }
        }
        return excluded;
    }

    /**
     * expected is returned unchanged unless actual is a bare handle and expected a full item; the
     * replacement handle keeps the item id and gets a null state id.
     */
    protected EObject convertToHandleIfNecessary(EObject actual, EObject expected){
        //Need to add a conversion in case an IItemhandle in compared to IItem
        if (actual instanceof IItemHandle && !(actual instanceof IItem)) {
            if (expected instanceof IItem) {
                IItem expectedItem = (IItem)expected;
                expected = (EObject)expectedItem.getItemType().createItemHandle(expectedItem.getItemId(), null);
            }
        }
        return expected;
    }

    /**
     * Two phases. First numberOfItems unsaved auditables per listed type are created and cached,
     * and filling them may create and cache further auditables for containment references. Then
     * every cached auditable of every type in the cache, including those cached by earlier calls,
     * is passed to save and the saved copy cached, which records its state id and makes it the
     * item's current state.
     */
    protected void createAuditables(List auditableTypes) throws Exception {
        for (int i = 0; i < numberOfItems; i++) {
            Iterator j = auditableTypes.iterator();
            while (j.hasNext()) {
                IItemType itemType = (IItemType)j.next();
                createAuditable(itemType);
            }
        }

        //Save the new auditables
        Iterator i = getAllItemTypes().iterator();
        while (i.hasNext()) {
            IItemType itemType = (IItemType)i.next();
            Collection auditables = getAuditables(itemType);

            Iterator j = auditables.iterator();
            while (j.hasNext()) {
                IAuditable auditable = (IAuditable)j.next();
                IAuditable saved = null;
                try {
                    saved = save(auditable);
                    cacheAuditable(saved);
                } catch (Exception e) {
                    throw e;
                }
            }
        }
    }

    /**
     * Same two-phase pattern as createAuditables over the versionable caches; saved versionables
     * are indexed by state id but never recorded as current states.
     */
    protected void createVersionables(List versionableTypes) throws Exception {

        for (int i = 0; i < numberOfItems; i++) {
            Iterator j = versionableTypes.iterator();
            while (j.hasNext()) {
                IItemType itemType = (IItemType)j.next();
                createVersionable(itemType);
            }
        }

        //Save the new versionables
        Iterator i = getAllItemTypes().iterator();
        while (i.hasNext()) {
            IItemType itemType = (IItemType)i.next();
            Collection versionables = getVersionables(itemType);

            Iterator j = versionables.iterator();
            while (j.hasNext()) {
                IUnmanagedItem versionable = (IUnmanagedItem)j.next();
                IUnmanagedItem saved = save(versionable);
                cacheVersionable(saved);
            }
        }

    }

    /**
     * Same two-phase pattern as createAuditables over the simple-item caches; each saved copy
     * replaces the unsaved object as the entry for its item id.
     */
    protected void createSimpleItems(List simpleTypes) throws Exception {
        for (int i = 0; i < numberOfItems; i++) {
            Iterator j = simpleTypes.iterator();
            while (j.hasNext()) {
                IItemType itemType = (IItemType)j.next();
                createSimpleItem(itemType);
            }
        }

        //Save the new simple items
        Iterator i = getAllSimpleItemTypes().iterator();
        while (i.hasNext()) {
            IItemType itemType = (IItemType)i.next();
            Collection simpleItems = getSimpleItems(itemType);
            // Modifying the underlying collection for the duration of the loop
            // leads to ConcurrentModificationException
            simpleItems = new ArrayList(simpleItems);
            
            Iterator j = simpleItems.iterator();
            while (j.hasNext()) {
                ISimpleItem simpleItem = (ISimpleItem)j.next();
                ISimpleItem saved = null;
                try {
                    saved = save(simpleItem);
                    cacheSimpleItem(saved);
                } catch (Exception e) {
                    throw e;
                }
            }
        }
    }

    /**
     * Adds the item to its type set and makes it the entry for its item id, replacing any earlier
     * copy; it is called for each new unsaved item and again for each saved copy.
     */
    private void cacheSimpleItem(ISimpleItem simpleItem) {
        assertNotNull("null itemId for type:" + simpleItem.getItemType().getName(), simpleItem);
        Collection simpleItems = getSimpleItems(simpleItem.getItemType());
        simpleItems.add(simpleItem);
        itemIdToSimpleItemMap.put(simpleItem.getItemId(), simpleItem);
    }

    /**
     * Lazily creates the per-type set; creating it also adds the type to the keys
     * getAllSimpleItemTypes returns.
     */
    private Collection getSimpleItems(IItemType itemType) {
        Collection simpleItems = (Collection)itemTypeToSimpleItemsMap.get(itemType);
        if (simpleItems == null) {
            simpleItems = new LinkedHashSet();
            itemTypeToSimpleItemsMap.put(itemType, simpleItems);
        }
        return simpleItems;
    }

    /**
     * Returns the live key set, so types added while iterating it change the view.
     */
    private Collection getAllSimpleItemTypes() {
        return itemTypeToSimpleItemsMap.keySet();
    }

    /**
     * Caching before fillItem means that when the fill reaches a containment reference to this
     * same type, setSimpleReference finds a non-empty collection and reuses this item instead of
     * creating further items of the type again and again.
     */
    private ISimpleItem createSimpleItem(IItemType itemType) throws TeamRepositoryException {
        ISimpleItem simpleItem = (ISimpleItem)itemType.createItem();
        assertNotNull(itemType.getName() + " could not be created",simpleItem);
        // cache before filling in the data
        cacheSimpleItem(simpleItem);
        fillItem(simpleItem);
        simpleItem.setContextId(IContext.PUBLIC);
        return simpleItem;
    }

    /**
     * For each cached item id, looks up its latest state id and fetches the current item using the
     * cached copy as the handle; only auditables are checked. Example: an item saved twice has its
     * second state id recorded, so the fetched current is compared with the second saved copy.
     */
    protected void fetchAndValidateCurrents() throws Exception {
        Iterator i = getAllItemIds().iterator();
        while (i.hasNext()) {
            UUID itemId = (UUID)i.next();
            UUID stateId = getCurrentStateId(itemId);
            IItem item = getItem(stateId);
            if(item instanceof IAuditable){
                IItem current = null;
                if (recordPerf) {
                    if (readTimeData == null) {
                        readTimeData = new HashMap();
                    }
                    List aList = (List)readTimeData.get(item.getItemType());
                    if (aList == null) {
                        aList = new ArrayList(numberOfItems);
                        readTimeData.put(item.getItemType(), aList);
                    }
                    // Only the fetch lies between the two clock reads, so the comparison below is
                    // not part of the recorded time.
                    long beginTime = System.currentTimeMillis();
                    current = itemService.fetchItem(item, IRepositoryItemService.COMPLETE);
                    aList.add(Integer.valueOf((int)(System.currentTimeMillis() - beginTime)));
                } else {
                    current = itemService.fetchItem(item, IRepositoryItemService.COMPLETE);
                }

                //Here we only compare the similarity of the item fetched with the
                //item expected.
                verifySimilar(current,item);
            }
        }
    }

    /**
     * Same pattern as fetchAndValidateCurrents, but keyed by item id in the simple-item map, which
     * holds the last cached copy of each item; timings go into the same readTimeData map, keyed by
     * item type.
     */
    protected void fetchAndValidateSimpleItems() throws Exception {
        Iterator i = getAllSimpleItemIds().iterator();
        while (i.hasNext()) {
            UUID itemId = (UUID)i.next();
            IItem item = getSimpleItem(itemId);
            if(item instanceof ISimpleItem){
                IItem current = null;
                if (recordPerf) {
                    if (readTimeData == null) {
                        readTimeData = new HashMap();
                    }
                    List aList = (List)readTimeData.get(item.getItemType());
                    if (aList == null) {
                        aList = new ArrayList(numberOfItems);
                        readTimeData.put(item.getItemType(), aList);
                    }
                    long beginTime = System.currentTimeMillis();
                    current = itemService.fetchItem(item, IRepositoryItemService.COMPLETE);
                    aList.add(Integer.valueOf((int)(System.currentTimeMillis() - beginTime)));
                } else {
                    current = itemService.fetchItem(item, IRepositoryItemService.COMPLETE);
                }

                //Here we only compare the similarity of the item fetched with the
                //item expected.
                verifySimilar(current,item);
            }
        }
    }

    /**
     * Returns a copy because callers cache items while iterating, and filling a working copy may
     * add new simple items to the map.
     */
    private List getAllSimpleItemIds() {
        return new ArrayList(itemIdToSimpleItemMap.keySet());
    }

    private IItem getSimpleItem(UUID itemId) {
        return (IItem)itemIdToSimpleItemMap.get(itemId);
    }

    /**
     * Batch counterpart of fetchAndValidateCurrents: it gathers the latest cached auditable of
     * every item, groups the handles by item type and fetches each group in one permission-aware
     * call. Each group must come back with no missing or denied items and with the same count; the
     * results are then paired with the requested handles by position, which relies on the service
     * returning them in request order.
     */
    protected void fetchAndValidateAllCurrents() throws Exception {
        List auditables = new ArrayList();
        Iterator i = getAllItemIds().iterator();
        while (i.hasNext()) {
            UUID itemId = (UUID)i.next();
            UUID stateId = getCurrentStateId(itemId);
            IItem auditable = getItem(stateId);
            if (auditable instanceof IAuditable) {
                auditables.add(auditable);
            }
        }

        //fetch all the item

        Object[] objects = auditables.toArray();

        IItemHandle[] handles = new IItemHandle[objects.length];
        for (int i1 = 0; i1 < objects.length; i1++) {
            handles[i1] = (IItemHandle)objects[i1];
        }
        IFetchResult result;

        // groupHandlesByType throws IllegalArgumentException for null or unmanaged handles, but
        // only cached auditables reach it here.
        Map handlesByType = groupHandlesByType(handles);
        Iterator iter = handlesByType.values().iterator();
        List aList = null;
        IItemHandle[] likeHandles = null;

        while (iter.hasNext()) {
            aList = (List)iter.next();
            likeHandles = (IItemHandle[])aList.toArray(new IItemHandle[aList.size()]);
            result = itemService.fetchItemsPermissionAware(likeHandles, IRepositoryItemService.COMPLETE);

            //Here we only compare the similarity of the item fetched with the
            //item expected.
            assertNotNull("Currents null for auditables", result);
            assertEquals("Unexpected item not found", 0, result.getNotFoundItems().size());
            assertEquals("Unexpected permission denied", 0, result.getPermissionDeniedItems().size());
            List<IAuditable> currents = result.getRetrievedItems();
            assertEquals("Currents size is wrong", likeHandles.length, currents.size());

            int index = 0;
            for(IAuditable current:currents){
                verifySimilar((IItemHandle)current,likeHandles[index]);
                index++;
            }

        }
    }

    /**
     * Maps the given list of item handles into list of handles with same item type. If an item handle is null or of a
     * versionable type an exception is thrown
     *
     * @param itemHandles List of IItemHandle objects
     * @return Hashmap with items types as keys and lists of handles of the same item type as values.
     */
    private Map groupHandlesByType(IItemHandle[] itemHandles) {
        // Within each list the handles keep their input order; the order of the groups follows the
        // HashMap and is not defined.
        Map result = new HashMap(5);
        List likeHandles = null;
        IItemHandle aHandle = null;
        IItemType type = null;
        for (int i = 0; i < itemHandles.length; i++) {
            aHandle = itemHandles[i];
            if (aHandle == null) {
                throw new IllegalArgumentException("Fetch or Refresh must not contain null values");
            }
            type = aHandle.getItemType();
            if (type.isUnmanaged()) {
                throw new IllegalArgumentException("Fetch or Refresh is not applicable to Versionable items");
            }
            likeHandles = (List)result.get(type);
            if (likeHandles == null) {
                likeHandles = new ArrayList();
                result.put(type, likeHandles);
            }
            likeHandles.add(aHandle);
        }
        return result;
    }

    /**
     * Unlike createAuditables, each new auditable is saved right after it is created, so no
     * earlier cached item is saved again; any referenced auditables its fill creates are only
     * cached, without a state id.
     */
    protected void createMoreAuditables(List auditableTypes) throws Exception {
        for (int i = 0; i < numberOfItems; i++) {
            Iterator j = auditableTypes.iterator();
            while (j.hasNext()) {
                IItemType itemType = (IItemType)j.next();
                IAuditable auditable = createAuditable(itemType);
                IAuditable saved = save(auditable);
                cacheAuditable(saved);
            }
        }
    }

    /**
     * Versionable counterpart of createMoreAuditables: each new versionable is saved right after
     * creation and the saved copy cached.
     */
    protected void createMoreVersionables(List versionableTypes) throws Exception {

        for (int i = 0; i < numberOfItems; i++) {
            Iterator j = versionableTypes.iterator();
            while (j.hasNext()) {
                IItemType itemType = (IItemType)j.next();
                IUnmanagedItem versionable = createVersionable(itemType);
                IUnmanagedItem saved = save(versionable);
                cacheVersionable(saved);
            }
        }
    }

    /**
     * For every cached item id whose latest state is auditable, fetches the current item, fills a
     * working copy with fresh random values and saves it, so its new state id replaces the old one
     * in itemIdToCurrentStateIdMap. The earlier saved copy stays in stateIdToItemMap and in the
     * type set, so fetchAndValidateStates still checks the older state as well.
     */
    protected void createNewStates() throws Exception {
        Iterator i = getAllItemIds().iterator();
        while (i.hasNext()) {
            UUID itemId = (UUID)i.next();
            UUID stateId = getCurrentStateId(itemId);
            IItem item = getItem(stateId);
            if (item instanceof IAuditable) {
                IAuditable current = (IAuditable)itemService.fetchItem(item, IRepositoryItemService.COMPLETE);
                IAuditable workingCopy = (IAuditable)current.getWorkingCopy();
                fillItem(workingCopy);
                IAuditable saved = save(workingCopy);
                cacheAuditable(saved);
            }
        }
    }

    /**
     * Same as createNewStates for simple items; cacheSimpleItem makes the new saved copy the entry
     * for its item id, which fetchAndValidateSimpleItems then compares against.
     */
    protected void createNewSimpleItemStates() throws Exception {
        Iterator i = getAllSimpleItemIds().iterator();
        while (i.hasNext()) {
            UUID itemId = (UUID)i.next();
            IItem item = getSimpleItem(itemId);
            if (item instanceof ISimpleItem) {
                ISimpleItem current = (ISimpleItem)itemService.fetchItem(item, IRepositoryItemService.COMPLETE);
                ISimpleItem workingCopy = (ISimpleItem)current.getWorkingCopy();
                fillItem(workingCopy);
                ISimpleItem saved = save(workingCopy);
                cacheSimpleItem(saved);
            }
        }
    }

    /**Fetches the state of each cached auditable and validates it*/
    protected void fetchAndValidateStates() throws Exception {

        // Walks every cached auditable, older states included; objects without a state id, which
        // were created but never saved, are skipped, and the rest are fetched by state and
        // compared with the cached copy.
        Iterator i = getAllItemTypes().iterator();
        while (i.hasNext()) {
            IItemType itemType = (IItemType)i.next();
            Collection auditables = getAuditables(itemType);
            IAuditable auditable = null;

            Iterator j = auditables.iterator();
            while (j.hasNext()) {
                auditable = (IAuditable)j.next();
                if (auditable.hasStateId()) {
                    IAuditable state = (IAuditable)itemService.fetchState(auditable, IRepositoryItemService.COMPLETE);
                    verifySimilar(state, auditable);
                }
            }
        }

    }

    protected void fetchAndValidateAllStates() throws Exception {
    }

    /**
     * Exceptions from building or running a type's query are caught and the type name recorded, so
     * every type is tried and one assertion at the end lists all failing types. Types without a
     * query model give a null query and are skipped without counting as failures.
     */
    protected void fetchAndValidateItemQuery(List itemTypes){
        Iterator it = itemTypes.iterator();
        List failures = new ArrayList();
        while (it.hasNext()) {
            ItemType itemType = (ItemType)it.next();
            EClass classz = ItemUtil.getTypeEClass((ItemType)itemType);
            IItemQuery query = null;
            try {

                query = createGenericItemQuery(itemType);
                if (query != null) {
                    if (shouldShowData()) {
                        // The cast to AstQuery is reached only when shouldShowData returns true.
                        System.out.println(((AstQuery)query).toJavaString());
                    }
                    executeAndValidateQuery(query, classz);
                }
            }

            catch (Exception e) {
                failures.add(itemType.getName());
                if (shouldShowData()) {
                    System.out.println(">>>>ERROR ->" + itemType.getName());
                }
            }

        }
        assertEquals("Queries failed for types: " + failures, 0, failures.size());
    }

    /**
     * Returns null when the type has no dynamic query model; otherwise the query factory builds
     * the query from that model.
     */
    protected IItemQuery createGenericItemQuery(ItemType itemType) {

        IDynamicItemQueryModel qm = itemType.getQueryModel();
        if (qm == null) {
            return null;
        }

        return (IItemQuery)IItemQuery.FACTORY.newInstance(qm);
    }

    /**
     * Runs the query once per selection: all persistent non-transient attributes, all
     * single-valued persistent features, and the features at even positions plus the
     * state-extensions feature.
     */
    protected void executeAndValidateQuery(IItemQuery query, EClass classz) throws TeamRepositoryException {
        List featuresToSelect = getAllAttributes(classz);
        executeAndValidateQuery(query, featuresToSelect);

        featuresToSelect = getAllSingleValuedFeatures(classz);
        executeAndValidateQuery(query, featuresToSelect);

        featuresToSelect = getEvenFeatures(classz);
        executeAndValidateQuery(query, featuresToSelect);

    }

    /**
     * Returned unsaved, so callers decide when to save. Caching before filling lets a containment
     * reference to its own type find this item and reuse it instead of creating more items of the
     * type recursively.
     */
    protected IAuditable createAuditable(IItemType itemType) throws TeamRepositoryException {
        IAuditable auditable = (IAuditable)itemType.createItem();
        assertNotNull(itemType.getName() + " could not be created",auditable);
        // cache before filling in the data
        cacheAuditable(auditable);
        fillItem(auditable);

        auditable.setContextId(IContext.PUBLIC);

        return auditable;
    }

    /**
     * Same as createAuditable for unmanaged items, cached before filling for the same reason.
     */
    protected IUnmanagedItem createVersionable(IItemType itemType) throws TeamRepositoryException {
        IUnmanagedItem versionable = (IUnmanagedItem)itemType.createItem();
        assertNotNull(itemType.getName() + " could not be created",versionable);
        // cache before filling in the data
        cacheVersionable(versionable);
        fillItem(versionable);

        versionable.setContextId(IContext.PUBLIC);

        return versionable;
    }

    /**
     * The cast to EObject means every item passed in must be an EMF object for the reflective fill
     * to work.
     */
    protected void fillItem(IItem item) throws TeamRepositoryException {
        EObject eObject = (EObject)item;
        fillEObject(eObject);
    }

    /**
     * Attributes are filled before references, both lists include inherited features, and each
     * feature in featureExclusions is left as created. Helper objects made for containment
     * references are filled by recursion into this method.
     */
    protected void fillEObject(EObject eObject) throws TeamRepositoryException {

        Iterator i = eObject.eClass().getEAllAttributes().iterator();
        while (i.hasNext()) {
            EAttribute eAttribute = (EAttribute)i.next();
            //If applicable set the value of the item
            if (!isExcluded(eAttribute, featureExclusions)) {
                setValue(eObject, eAttribute);
            }
        }

        i = eObject.eClass().getEAllReferences().iterator();
        while (i.hasNext()) {
            EReference eReference = (EReference)i.next();
            if (!isExcluded(eReference, featureExclusions)) {
                setReference(eObject, eReference);
            }
        }
    }

    /**
     * Non-persistent attributes and those declared on the base auditable, item, handle and helper
     * classes are skipped, so ids and other base fields keep their current values.
     */
    protected void setValue(EObject eObject, EAttribute eAttribute) {
        if (!ItemUtil.isPersistent(eObject.eClass(), eAttribute)) {
            return;
        }
        EClass eClass = (EClass)eAttribute.eContainer();
        // Do not set base class attributes
        if (eClass == RepositoryPackage.eINSTANCE.getAuditable() ||
            eClass == RepositoryPackage.eINSTANCE.getAuditableHandle() ||
            eClass == RepositoryPackage.eINSTANCE.getItem() ||
            eClass == ITEM_HANDLE) {
            return;
        }
        if (eClass == RepositoryPackage.eINSTANCE.getHelper()) {
            return;
        }
        // Many-valued attributes get numberOfAttributeValues new values appended to the live EMF
        // list; values already in the list stay.
        if (eAttribute.isMany()) {
            for (int i = 0; i < numberOfAttributeValues; i++) {
                ((List)eObject.eGet(eAttribute)).add(nextValue(eAttribute));
            }
        } else {
            // Up to 10 attempts: if nextValue returns null or eSet throws anything, the value is
            // discarded and another is tried. After 10 failed attempts the attribute gets its
            // declared default value instead.
            Object value = null;
            for (int i = 0; i < 10 && value == null; i++) {
                value = nextValue(eAttribute);
                try {
                    eObject.eSet(eAttribute, value);
                } catch (Throwable e) {
                    value = null;
                }
            }
            if (value == null) {
                Object defaultValue = eAttribute.getDefaultValue();
                eObject.eSet(eAttribute, defaultValue);
            }
        }
    }

    /**
     * Chooses a generator by the data type's name, not its Java class, so any data type with a
     * matching name gets the same generator. ELong uses the clock rather than the random source,
     * so two calls within one millisecond return equal values. An unknown type name fails the
     * test.
     */
    protected Object nextValue(EAttribute eAttribute) {
        EDataType type = (EDataType)eAttribute.getEType();
        String name = type.getName();
        if (name.equals("EInt")) {
            return rand.nextInt();
        } else if (name.equals("ELong")) {
            return System.currentTimeMillis();
        } else if (name.equals("EString")) {
            return eAttribute.getName() + rand.nextInt();
        } else if (name.equals("EBoolean")) {
            return rand.nextBoolean();
        } else if (name.equals("EDouble")) {
            return new Double(rand.nextDouble());
        } else if (name.equals("EFloat")) {
            return new Float(rand.nextFloat());
        } else if (name.equals("EBigDecimal")) {
            return new BigDecimal(rand.nextInt());
        } else if (name.equals("EIntegerObject")) {
            return rand.nextInt();
        } else if (name.equals("ELongObject")) {
            return rand.nextLong();
        } else if (name.equals("EBooleanObject")) {
            return rand.nextBoolean();
        } else if (name.equals("EDate")) {
            // rand.nextInt() milliseconds lies within about ±24.8 days of the epoch (2^31 ms); the
            // value is then rebuilt from its getYear, getMonth and getDay results, which drops the
            // time of day.
            Date value = new Date(rand.nextInt());
            return new Date(value.getYear(), value.getMonth(), value.getDay());
        } else if (name.equals("UUID")) {
            return UUID.generate();
        } else if (name.equals("Timestamp")) {
            // Uses the same ±2^31 ms range around the epoch as the date case, keeping the time of
            // day.
            return new Timestamp(rand.nextInt());
        } else if (type instanceof EEnum) {
            EEnum eEnum = (EEnum)type;
            List literals = eEnum.getELiterals();
            // Picks a literal uniformly at random; an enum with no literals would make
            // rand.nextInt(0) throw IllegalArgumentException.
            EEnumLiteral literal = (EEnumLiteral)literals.get(rand.nextInt(literals.size()));
            return literal.getInstance();
        } else if (name.equals("EByteArray")) {
            // Byte arrays are later compared by content through objectsEquals, not by identity.
            return ("RandomBytes" + rand.nextInt()).getBytes();
        } else {
            fail(name + " type not supported");
        }
        return null;
    }

    /**
     * Non-containment references get fresh handles with random item and state ids that no saved
     * item has. Containment references reuse the cached versionables of the target type, creating
     * numberOfReferenceValues of them (one for a single-valued reference) when none exist yet. A
     * many-valued reference then receives every cached versionable of that type, not just the new
     * ones.
     */
    protected void setVersionableReference(EObject eObject, EReference eReference) throws TeamRepositoryException {
        EClass eType = ItemUtil.getTargetClassIfFacade(eReference);
        IItemType itemType = getType(eType);
        assertNotNull(eType.getName() + " could not be found", itemType);
        // Look for an existing item (handle)

        if (!eReference.isContainment()) {
            setReference(eObject, eReference, itemType);
        }
        else {
            Collection versionables = getVersionables(itemType);
            if (versionables.isEmpty()) {
                // Create a number of items
                int limit = eReference.isMany() ? numberOfReferenceValues : 1;
                for (int i = 0; i < limit; i++) {
                    createVersionable(itemType);
                }
            }
            // createVersionable adds each item it makes to this same collection, so the collection
            // stays empty only when the limit is zero, for example when numberOfReferenceValues is
            // 0 and the reference is many-valued.
            if (versionables.isEmpty()) {
                fail("could not create " + itemType.getName());
            }
            if (eReference.isMany()) {
                addReferences(eObject, eReference, versionables);
            } else {
                eObject.eSet(eReference, versionables.iterator().next());
            }
        }
    }

    /**
     * Same scheme as setVersionableReference over the simple-item caches: random handles for
     * non-containment references, cached or newly created simple items for containment ones.
     */
    protected void setSimpleReference(EObject eObject, EReference eReference) throws TeamRepositoryException {
        EClass eType = ItemUtil.getTargetClassIfFacade(eReference);
        IItemType itemType = getType(eType);
        assertNotNull(eType.getName() + " could not be found", itemType);
        // Look for an existing item (handle)

        if (!eReference.isContainment()) {
            setReference(eObject, eReference, itemType);
        }
        else {
            Collection simpleItems = getSimpleItems(itemType);
            if (simpleItems.isEmpty()) {
                // Create a number of items
                int limit = eReference.isMany() ? numberOfReferenceValues : 1;
                for (int i = 0; i < limit; i++) {
                    createSimpleItem(itemType);
                }
            }
            if (simpleItems.isEmpty()) {
                fail("could not create " + itemType.getName());
            }
            if (eReference.isMany()) {
                addReferences(eObject, eReference, simpleItems);
            } else {
                eObject.eSet(eReference, simpleItems.iterator().next());
            }
        }
    }

    /**
     * Same scheme over the auditable caches; setReference also sends plain item types here, so
     * their containment targets are created through createAuditable.
     */
    protected void setAuditableReference(EObject eObject, EReference eReference) throws TeamRepositoryException {
        EClass eType = ItemUtil.getTargetClassIfFacade(eReference);
        IItemType itemType = getType(eType);
        assertNotNull(eType.getName() + " could not be found", itemType);
        // Look for an existing item (handle)

        if (!eReference.isContainment()) {
            setReference(eObject, eReference, itemType);
        }
        else {
            Collection auditables = getAuditables(itemType);
            if (auditables.isEmpty()) {
                // Create a number of items
                int limit = eReference.isMany() ? numberOfReferenceValues : 1;
                for (int i = 0; i < limit; i++) {
                    createAuditable(itemType);
                }
            }
            if (auditables.isEmpty()) {
                fail("could not create " + itemType.getName());
            }
            if (eReference.isMany()) {
                addReferences(eObject, eReference, auditables);
            } else {
                eObject.eSet(eReference, auditables.iterator().next());
            }
        }
    }

    /**
     * Each handle carries two fresh random UUIDs, so it names an item and state that were never
     * saved; for many-valued references addReferences keeps them all because their item ids
     * differ.
     */
    private void setReference(EObject eObject, EReference eReference, IItemType itemType) {
        int limit = eReference.isMany() ? numberOfReferenceValues : 1;
        List itemHandles = new ArrayList(limit);
        for (int i = 0; i < limit; i++) {
            IItemHandle handle = (IItemHandle)itemType.createItemHandle(UUID.generate(), UUID.generate());
            itemHandles.add(handle);
        }
        if (eReference.isMany()) {
            addReferences(eObject, eReference, itemHandles);
        } else {
            eObject.eSet(eReference, itemHandles.iterator().next());
        }
    }

    /**
     * The checks run in a fixed order: auditable before versionable and simple, and the general
     * item case goes to the auditable path, so a type that passes several tests takes the first.
     * Content targets get real stored content, and every remaining target is treated as a
     * contained helper object.
     */
    protected void setReference(EObject eObject, EReference eReference) throws TeamRepositoryException {
        if (!ItemUtil.isPersistent(eObject.eClass(), eReference)) {
            return;
        }
        EClass eClass = (EClass)eReference.eContainer();
        String className = eClass.getName();
        EClass eType = ItemUtil.getTargetClassIfFacade(eReference);
        for (int i = 0; i < classExclusions.length; i++) {
            if (eType.equals(classExclusions[i])) {
                return;
            }
        }
        // References declared directly on the base item classes, matched by class name, are left
        // as they are.
        if ((className.equals("IAuditable")) ||
            (className.equals("AuditableHandle")) ||
            (className.equals("Item")) ||
            (className.equals("ItemHandle"))) {
            // Do nothing
        } else if (isAuditable(eType)) {
            setAuditableReference(eObject, eReference);
        } else if (isVersionable(eType)) {
            setVersionableReference(eObject, eReference);
        } else if (isSimpleItem(eType)) {
            setSimpleReference(eObject, eReference);
        } else if (isItem(eType)) {
            setAuditableReference(eObject, eReference);
        } else if (eType == RepositoryPackage.eINSTANCE.getContent()) {
            setContentReference(eObject, eReference);
        } else {
            setHelperReference(eObject, eReference);
        }
    }

    /**
     * HashCode.createHashCode reads the stream to its end, and reset rewinds the
     * ByteArrayInputStream to its start so storeContent3 reads the same bytes. The text holds only
     * ASCII letters, digits and possibly a minus sign, so its character length equals its byte
     * length.
     */
    protected void setContentReference(EObject eObject, EReference eReference) throws TeamRepositoryException {
        // Create a few content instances
        Collection contents = new ArrayList();
        int limit = eReference.isMany() ? numberOfReferenceValues : 1;
        for (int i = 0; i < limit; i++) {
            String contentText = "RandomBytes" + rand.nextInt();
            ByteArrayInputStream inStream = new ByteArrayInputStream(contentText.getBytes());
            HashCode contentHashCode;
            try {
                contentHashCode = HashCode.createHashCode(inStream);
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            }
            inStream.reset();
            IContent content = contentService.storeContent3("text/plain", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, inStream,
                contentText.length(), null, contentHashCode);
            contents.add(content);
        }
        if (eReference.isMany()) {
            addReferences(eObject, eReference, contents);
        } else {
            eObject.eSet(eReference, contents.iterator().next());
        }
    }

    /**
     * Only containment references are supported. Each helper is created through its package's
     * factory and filled by fillEObject, so nested helpers get random data as well.
     */
    protected void setHelperReference(EObject eObject, EReference eReference) throws TeamRepositoryException {
        if (!eReference.isContainment()) {
            fail("non contained helper classes not supported: " +  eObject.eClass().getName() + '#' +  eReference.getName());
        }
        EClass eType = ItemUtil.getTargetClassIfFacade(eReference);
        ArrayList helpers = new ArrayList();
        int limit = eReference.isMany() ? numberOfReferenceValues : 1;
        for (int i = 0; i < limit; i++) {
            EObject helper = eType.getEPackage().getEFactoryInstance().create(eType);
            fillEObject(helper);
            helpers.add(helper);
        }
        if (eReference.isMany()) {
            addReferences(eObject, eReference, helpers);
        }
        else {
            eObject.eSet(eReference, helpers.get(0));
        }
    }

    /**
     * Adds into the live EMF list of the reference. A handle is skipped when the list already
     * holds a handle with the same item id, whatever its state id, while non-handle values are
     * always added. Example: adding handles for items X, Y and X appends X and Y only, because the
     * first X is already in the list when the second is checked.
     */
    protected void addReferences(EObject eObject, EReference eReference, Collection references){
        @SuppressWarnings("unchecked")
        Collection<EObject> eObjects = (Collection<EObject>)eObject.eGet(eReference); //this is the collection
        Iterator i = references.iterator();
        while (i.hasNext()) {
            EObject referenced = (EObject)i.next();
            //Check whether the reference being added is a handle and has
            //another handle with the same itemId, if so, do not add the
            //handle to the list.

            if(referenced instanceof IItemHandle){
                IItemHandle itemHandle = (IItemHandle)referenced;
                boolean skip = false;
                Iterator j = eObjects.iterator();
                while(j.hasNext()){
                    EObject object = (EObject) j.next();
                    if(object instanceof IItemHandle){
                        if(itemHandle.getItemId().equals(((IItemHandle)object).getItemId())){
                            skip = true;
                            break; //do not add the item to the list
                        }
                    }
                }
                if(! skip){
                    eObjects.add(referenced);
                }
            }
            else{
                eObjects.add(referenced);
            }
        }
    }

    /**
     * Removes every occurrence of "Handle" from the class name and looks that name up in the
     * class's package namespace, so FooHandle is looked up as Foo. If nothing is registered or the
     * type is abstract, it returns the type of the first registered concrete EClass that eClass is
     * a supertype of, in registry order; when none exists it returns the original lookup, which
     * may be null or abstract.
     */
    protected IItemType getType(EClass eClass) {
        String className = eClass.getName();
        if (className.indexOf("Handle") != -1) {
            className = className.replace("Handle", "");
        }
        IItemType itemType = IItemType.IRegistry.INSTANCE.getItemType(className, eClass.getEPackage().getNsURI());
        if(itemType == null || itemType.isAbstract()){
            List types = Arrays.asList(IItemType.IRegistry.INSTANCE.getAllItemTypes());
            for(int i=0; i<types.size();i++){
                IItemType type = (IItemType)types.get(i);
                EClass c = ItemUtil.getTypeEClass((ItemType) type);
                if(eClass.isSuperTypeOf(c) && ! c.isAbstract()){
                    return ItemUtil.itemTypeFor(c);
                }
            }
            return itemType;
        }
        else{
            return itemType;
        }
    }

    /**
     * True when the class or any ancestor is named Auditable or AuditableHandle; matching is by
     * simple name through a recursive walk of the supertypes.
     */
    protected boolean isAuditable(EClass eClass) {
        String className = eClass.getName();
        if (className.equals("Auditable") || className.equals("AuditableHandle")) {
            return true;
        }
        Iterator i = eClass.getESuperTypes().iterator();
        while (i.hasNext()) {
            EClass superClass = (EClass)i.next();
            if (isAuditable(superClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same recursive name test as isAuditable, for the names Versionable and VersionableHandle.
     */
    protected boolean isVersionable(EClass eClass) {
        String className = eClass.getName();
        if (className.equals("Versionable") || className.equals("VersionableHandle")) {
            return true;
        }
        Iterator i = eClass.getESuperTypes().iterator();
        while (i.hasNext()) {
            EClass superClass = (EClass)i.next();
            if (isVersionable(superClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same recursive name test for Item and ItemHandle; auditable and versionable classes pass it
     * as well, which is why setReference checks those first.
     */
    protected boolean isItem(EClass eClass) {
        String className = eClass.getName();
        if (className.equals("Item") || className.equals("ItemHandle")) {
            return true;
        }
        Iterator i = eClass.getESuperTypes().iterator();
        while (i.hasNext()) {
            EClass superClass = (EClass)i.next();
            if (isItem(superClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the name-based tests this checks EClass identity among all supertypes; the class
     * itself is not among them, so the simple item handle class alone returns false.
     */
    protected static boolean isSimpleItem(EClass clazz) {
        return clazz.getEAllSuperTypes().contains(SIMPLE_ITEM_HANDLE);
    }

    /**
     * Returns null for an unknown or null state id; callers then skip the entry because the
     * instanceof checks fail on null.
     */
    protected IItem getItem(UUID stateId){
        return (IItem)stateIdToItemMap.get(stateId);
    }

    protected Collection getAuditables(IItemType itemType) {
        Collection auditables = (Collection)itemTypeToAuditablesMap.get(itemType);
        if (auditables == null) {
            auditables = new LinkedHashSet();
            itemTypeToAuditablesMap.put(itemType, auditables);
        }
        return auditables;
    }

    protected Collection getVersionables(IItemType itemType) {
        Collection versionables = (Collection)itemTypeToVersionablesMap.get(itemType);
        if (versionables == null) {
            versionables = new LinkedHashSet();
            itemTypeToVersionablesMap.put(itemType, versionables);
        }
        return versionables;
    }

    protected UUID getCurrentStateId(UUID itemId) {
        return (UUID)itemIdToCurrentStateIdMap.get(itemId);
    }

    /**
     * Returns a copy so createNewStates can cache new states, and filling can cache new items,
     * while the ids are iterated.
     */
    protected Collection getAllItemIds(){
        return new ArrayList(itemIdToCurrentStateIdMap.keySet());
    }

    /**
     * Returns the live key set of the auditable map; getAuditables adds a key the first time a
     * type is asked for.
     */
    protected Collection getAllItemTypes(){
        return itemTypeToAuditablesMap.keySet();
    }

    /**
     * Every call adds the object to its type set, but only objects with a state id, which are
     * saved copies, are indexed by state and made the item's current state; unsaved objects from
     * createAuditable appear only in the type set.
     */
    protected void cacheAuditable(IAuditable auditable) {
        assertNotNull("null itemId for type:" + auditable.getItemType().getName(), auditable);
        Collection auditables = getAuditables(auditable.getItemType());
        auditables.add(auditable);

        if (auditable.getStateId() != null) {
            stateIdToItemMap.put(auditable.getStateId(), auditable);
            // This might replace an existing entry if a second state is persisted
            itemIdToCurrentStateIdMap.put(auditable.getItemId(), auditable.getStateId());
        }
    }

    /**
     * Versionables are indexed by state id but never recorded in itemIdToCurrentStateIdMap, so the
     * current-item checks and createNewStates never reach them.
     */
    protected void cacheVersionable(IUnmanagedItem versionable) {
        assertNotNull("null itemId for type:" + versionable.getItemType().getName(), versionable);
        Collection versionables = getVersionables(versionable.getItemType());
        versionables.add(versionable);

        if (versionable.getStateId() != null) {
            stateIdToItemMap.put(versionable.getStateId(), versionable);
        }
    }

    /**
     * Compares two values, byte arrays element by element.
     */
    protected boolean objectsEquals(Object o1, Object o2) {
        // Identity first, so two nulls are equal and a single null is not; anything other than two
        // byte arrays falls back to equals on the first argument.
        if (o1 == o2) return true;
        if (o1 == null) return false;
        if (o2 == null) return false;
        if (o1 instanceof byte[] && o2 instanceof byte[]) {
            byte[] a1 = (byte[]) o1;
            byte[] a2 = (byte[]) o2;
            if (a1.length != a2.length) return false;
            for (int i=0; i<a1.length; ++i) {
                if (a1[i] != a2[i]) {
                    return false;
                }
            }
            return true;
        }
        return o1.equals(o2);
    }

    // just for debugging.

    protected String display(IItemHandle actual, IItemHandle expected) {
        // Builds the multi-line dump of both items used in failure messages; each item gets its
        // own visited map, so numbering restarts at 1 for the expected item.
        StringBuffer buffer = new StringBuffer();
        nl(buffer);
        appendln(buffer, "Actual item:");
        append(buffer, display(actual));
        appendln(buffer, "Expected item:");
        append(buffer, display(expected));
        return buffer.toString();
    }

    protected String display(IItemHandle item) {
        StringBuffer buffer = new StringBuffer();
        display(buffer, (EObject)item, new HashMap(), 0);
        return buffer.toString();
    }

    /**
     * Each EObject gets a number the first time it is printed, and a later encounter prints only
     * "(n) ClassName", which keeps cycles between objects from recursing forever. Only features
     * for which eIsSet is true are printed. Example: an item whose helper refers back to the item
     * prints the item as (1), the helper as (2), and the back-reference as "(1)" with the item's
     * class name.
     */
    protected void display(StringBuffer buffer, EObject eObject, Map visited, int indent) {
        Integer index = (Integer)visited.get(eObject);
        if (index != null) {
            appendln(buffer, "(" + index + ") " +  eObject.eClass().getName());
            return;
        }
        index = visited.size() + 1;
        visited.put(eObject, index);
        appendln(buffer, "(" + index + ") " +  eObject.eClass().getName());
        indent++;
        Iterator i = eObject.eClass().getEAllStructuralFeatures().iterator();
        while (i.hasNext()) {
            EStructuralFeature feature = (EStructuralFeature)i.next();
            if (eObject.eIsSet(feature)) {
                spaces(buffer, indent);
                append(buffer, feature.getName() + " : ");
                List values = null;
                if (feature.isMany()) {
                    values = (List)eObject.eGet(feature);
                } else {
                    values = Collections.singletonList(eObject.eGet(feature));
                }
                boolean first = true;
                indent++;
                for (Iterator j = values.iterator(); j.hasNext(); ) {
                    Object value = j.next();
                    // Values go on their own indented lines when there are several or when a value
                    // is an EObject; a single plain value stays on the feature's line.
                    if (values.size() > 1 || value instanceof EObject) {
                        if (first) {
                            first = false;
                            nl(buffer);
                        }
                        spaces(buffer, indent);
                    }
                    if (value instanceof EObject) {
                        display(buffer, (EObject)value, visited, indent);
                    } else {
                        appendln(buffer, value);
                    }
                }
                indent--;
            }
        }
        indent--;
    }

    protected void nl(StringBuffer buffer) {
        buffer.append('\n');
    }

    /**
     * Four spaces per indent level.
     */
    protected void spaces(StringBuffer buffer, int indent) {
        for (int i = 0; i < indent; i++) {
            buffer.append("    ");
        }
    }

    protected void append(StringBuffer buffer, Object obj) {
        buffer.append(obj);
    }

    protected void appendln(StringBuffer buffer, Object obj) {
        append(buffer, obj);
        nl(buffer);
    }

    /**
     * Persistent, non-transient attributes only; references of every kind are left out.
     */
    protected List getAllAttributes(EClass eClass){
        List featuresToSelect = new ArrayList();
        List structuralFeatures = ItemUtil.getPersistentStructuralFeatures(eClass);
        for (Iterator i = structuralFeatures.iterator(); i.hasNext();) {
            EStructuralFeature structuralFeature = (EStructuralFeature)i.next();
            if (!structuralFeature.isTransient() && structuralFeature instanceof EAttribute) {
                featuresToSelect.add(structuralFeature);
            }
        }
        return featuresToSelect;
    }

    protected List getAllSingleValuedFeatures(EClass classz){
        List featuresToSelect = new ArrayList();
        List structuralFeatures = ItemUtil.getPersistentStructuralFeatures(classz);
        for (Iterator i = structuralFeatures.iterator(); i.hasNext();) {
            EStructuralFeature structuralFeature = (EStructuralFeature)i.next();
            if (!structuralFeature.isMany()) {
                featuresToSelect.add(structuralFeature);
            }
        }
        return featuresToSelect;
    }

    protected List getAllManyValuedFeatures(EClass classz){
        List featuresToSelect = new ArrayList();
        List structuralFeatures = ItemUtil.getPersistentStructuralFeatures(classz);
        for (Iterator i = structuralFeatures.iterator(); i.hasNext();) {
            EStructuralFeature structuralFeature = (EStructuralFeature)i.next();
            if (structuralFeature.isMany()) {
                featuresToSelect.add(structuralFeature);
            }
        }
        return featuresToSelect;
    }

    /**
     * Picks features at even positions (0, 2, 4 ...) of the persistent feature list, plus the
     * state-extensions feature wherever it sits. Example: features [a, b, c, d] with d as the
     * state-extensions feature give [a, c, d].
     */
    protected List getEvenFeatures(EClass classz){
        List featuresToSelect = new ArrayList();
        List structuralFeatures = ItemUtil.getPersistentStructuralFeatures(classz);
        for (int i = 0; i < structuralFeatures.size(); i++) {
            EStructuralFeature structuralFeature = (EStructuralFeature)structuralFeatures.get(i);
            if (i % 2 == 0 || ItemUtil.isStateExtensionsFeature(structuralFeature)) {
                featuresToSelect.add(structuralFeature);
            }
        }
        return featuresToSelect;
    }

    /**
     * Mirror of getEvenFeatures for odd positions. Example: features [a, b, c, d] with a as the
     * state-extensions feature give [a, b, d].
     */
    protected List getOddFeatures(EClass classz){
        List featuresToSelect = new ArrayList();
        List structuralFeatures = ItemUtil.getPersistentStructuralFeatures(classz);
        for (int i = 0; i < structuralFeatures.size(); i++) {
            EStructuralFeature structuralFeature = (EStructuralFeature)structuralFeatures.get(i);
            if (i % 2 == 1 || ItemUtil.isStateExtensionsFeature(structuralFeature)) {
                featuresToSelect.add(structuralFeature);
            }
        }
        return featuresToSelect;
    }

    /**
     * Convert a list of structural features into an array of strings
     */
    protected String[] getProperties(List structuralFeatures) {
        // A null list gives null; otherwise the result holds the feature names in list order.
        if (structuralFeatures == null) {
            return null;
        }
        String[] properties = new String[structuralFeatures.size()];
        for (int i = 0; i < structuralFeatures.size(); i++) {
            EStructuralFeature structuralFeature = (EStructuralFeature)structuralFeatures.get(i);
            properties[i] = structuralFeature.getName();
        }
        return properties;
    }

    /**
     * Requires an exact match: each persistent feature in setFeatures must be set and each other
     * persistent feature must be unset. Mismatches fail the test rather than returning false, so
     * the method returns true whenever it returns at all.
     */
    protected boolean verifyFeaturesSet(IItem item, EObject eObject, List setFeatures) {
        List allFeatures = ItemUtil.getPersistentStructuralFeatures(eObject.eClass());
        EStructuralFeature feature = null;
        for (int j = 0; j < allFeatures.size(); j++) {
            feature = (EStructuralFeature)allFeatures.get(j);
            if (setFeatures.contains(feature)) {
                if (!eObject.eIsSet(feature)) {
                    fail(feature.getName() + "should be set " + item.getItemType());
                }

            } else {
                if (eObject.eIsSet(feature)) {
                    fail(feature.getName() + "should not be set " + item.getItemType());
                }
            }
        }
        return true;
    }

    /**
     * Ensures item id, state id and context id are in the selection, appending any that are
     * missing without duplicating those already there.
     */
    protected void addRequiredFeatures(IItem item, List structuralFeatures) {
        //add mandatory features to the list of features being selected
        addFeatureIfNecessary(structuralFeatures, RepositoryPackage.eINSTANCE.getItemHandle_ItemId());
        addFeatureIfNecessary(structuralFeatures, RepositoryPackage.eINSTANCE.getItemHandle_StateId());
        addFeatureIfNecessary(structuralFeatures, RepositoryPackage.eINSTANCE.getItem_ContextId());
    }

    /**
     * contains uses equals on the features, so an already listed feature is not added a second
     * time.
     */
    protected void addFeatureIfNecessary(List structuralFeatures, EStructuralFeature structuralFeature) {
        if (!structuralFeatures.contains(structuralFeature)) {
            structuralFeatures.add(structuralFeature);
        }
    }

    /**
     * Overridable switch for the diagnostic console output; the field it returns is final.
     */
    protected boolean shouldShowData() {
        return showData;
    }

    /**
     * Fails the test for unmanaged items, then delegates to itemPersister. With the default
     * persister the result is the saved copy for managed items and null for anything else.
     */
    @SuppressWarnings("unchecked")
    protected <T extends IItem> T save(T item) throws TeamRepositoryException {
        if (item instanceof IUnmanagedItem) {
            fail("generic tests supponeed a versionable persister");
        }
        return itemPersister.saveItem(itemService, item);
    }

    /**
     * Strategy for persisting one item; the object it returns is what the callers cache, including
     * its new state id.
     */
    private interface PrimitiveItemPersister {
        <T extends IItem> T saveItem(IUnlockedRepositoryItemService repository, T item) throws TeamRepositoryException;
    }
}
