/*
 * Builds an object-relational schema map for one EMF package on demand, and hands out mediator
 * services for that package's classes. Mapping starts in getSchemaMap, which runs under a lock and
 * walks the package's managed item classes. Each root item type gets its own table. A same-package
 * subclass adds its features to its parent's table through a subclass contribution plus a
 * discriminator column. Attributes become columns; multi-valued references become child tables
 * with parent and root key columns, relationships and indexes. Every create and add helper writes
 * into the shared schemaMap field, so they only work after initSchemaMap. Mediator services are
 * cached per EClass, and client package names are derived from "teamPackage" annotations found up
 * the package chain.
 */
package com.ibm.team.repository.service.internal.verticalRegistry;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.Adoptions;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.DocumentMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.FlushingMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.FullORMappingMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.GenericDocumentMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.QueryableDocumentMediatorService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnKind;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureKind;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemKind;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.RdbmapFactory;
import com.ibm.team.repository.service.internal.rdbmap.Relationship;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.RdbFactory;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.DataTypeMapper;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;
import com.ibm.team.repository.service.internal.schemagen.TableCreationHelper;
import com.ibm.team.repository.service.internal.schemagen.util.ServerCodeGenUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Provides the ORM metadata (schema map and mediator services) for the
 * EPackage of a component.
 */
public class ComponentORMProvider implements IComponentMetadataProvider {

    private static final RdbFactory RDB_FACTORY = RdbFactory.eINSTANCE;

    private static final RdbmapFactory RDBMAP_FACTORY = RdbmapFactory.eINSTANCE;

    private static final RepositoryPackage REPO_PKG = RepositoryPackage.eINSTANCE;

    /**
     * Item id attribute of ItemHandle. It is the primary key column of every item table, the
     * foreign key column of every handle reference, and half of the composite key of handle
     * collection tables.
     */
    private static final EAttribute ITEM_ID_FEATURE = REPO_PKG.getItemHandle_ItemId();

    /**
     * Internal id attribute of Helper. It is the primary key of helper collection tables and the
     * parent-side column when a collection hangs directly off a single-valued helper.
     */
    public static final EAttribute INTERNAL_ID_FEATURE = REPO_PKG.getHelper_InternalId();

    /**
     * Built-in classes from ItemHandle down to AuditableHandle, then from Item down to Auditable,
     * in supertype-first order, filled once by the static initializer. doMapItemHierarchy uses the
     * list both to test whether a superclass is a root and to map the built-in features of each
     * new auditable table.
     */
    private static final List<EClass> AUDITABLE_ROOTS = new ArrayList<EClass>();

    /**
     * Built-in handle and item chains for unmanaged items, ordered supertype first like
     * AUDITABLE_ROOTS.
     */
    private static final List<EClass> VERSIONABLE_ROOTS = new ArrayList<EClass>();

    /**
     * Built-in handle and item chains for simple items, ordered supertype first like
     * AUDITABLE_ROOTS.
     */
    private static final List<EClass> SIMPLE_ITEM_ROOTS = new ArrayList<EClass>();

    /**
     * Helper base class. Its features are mapped into every helper feature map before the helper's
     * own features.
     */
    private static final EClass HELPER = REPO_PKG.getHelper();

    static {
        // Static initializers run in textual order, so this block must stay after the three root
        // lists and REPO_PKG are assigned; moved above them it would add to null lists.
        initializeRoots();
    }

    private static void initializeRoots() {
        // Each kind gets its handle chain appended first and its item chain second, so ItemHandle
        // is always the first entry of every roots list.
        pushHierarchy(AUDITABLE_ROOTS, REPO_PKG.getAuditableHandle(), true);
        pushHierarchy(AUDITABLE_ROOTS, REPO_PKG.getAuditable(), false);
        pushHierarchy(VERSIONABLE_ROOTS, REPO_PKG.getUnmanagedItemHandle(), true);
        pushHierarchy(VERSIONABLE_ROOTS, REPO_PKG.getUnmanagedItem(), false);
        pushHierarchy(SIMPLE_ITEM_ROOTS, REPO_PKG.getSimpleItemHandle(), true);
        pushHierarchy(SIMPLE_ITEM_ROOTS, REPO_PKG.getSimpleItem(), false);
    }

    /**
     * Recursively appends the same-side supertypes of eClass before eClass itself, so a chain ends
     * up ordered from the root downwards. The recursion stops at ItemHandle when handle is true
     * and at Item when it is false; those roots are appended, but their own supertypes are never
     * visited.
     */
    private static void pushHierarchy(List<EClass> roots, EClass eClass, boolean handle) {
        EClass root = handle ? REPO_PKG.getItemHandle() : REPO_PKG.getItem();

        if (eClass != root) {
            List supertypes = eClass.getESuperTypes();
            EClass supertype = null;
            for (int i = 0; i < supertypes.size(); i++) {
                supertype = (EClass) supertypes.get(i);
                // Only supertypes on the requested side are followed. A class that extends both a
                // handle type and an item type contributes only its handle branch to a handle
                // chain and only its item branch to an item chain.
                if (isHandle(supertype) && handle) {
                    pushHierarchy(roots, supertype, handle);
                } else if (!isHandle(supertype) && !handle) {
                    pushHierarchy(roots, supertype, handle);
                }
            }
        }

        roots.add(eClass);
    }

    private static boolean isHandle(EClass eClass) {
        // isSuperTypeOf is reflexive in EMF, so ItemHandle itself counts as a handle, while Item
        // and anything extending Item never do, even if they also extend a handle type.
        if (REPO_PKG.getItemHandle().isSuperTypeOf(eClass) && !REPO_PKG.getItem().isSuperTypeOf(eClass)) {
            return true;
        }
        return false;
    }


    private static final Log LOG = LogFactory.getLog(ComponentORMProvider.class);

    private static final String PARENT_ID = "JZ_PARENT_ID"; //$NON-NLS-1$

    private static final String ROOT_ID = "JZ_ROOT_ID"; //$NON-NLS-1$

    private static final String POSITION = "JZ_POSITION"; //$NON-NLS-1$

    private static final String DISCRIMINATOR_BASE_NAME = "JZ_DISCRIMINATOR"; //$NON-NLS-1$

    /**
     * Combined with a reference name and DISCRIMINATOR to name per-reference discriminator
     * columns: a feature "owner" gives "JZ_owner_DISCRIMINATOR".
     */
    private static final String JZ = "JZ_";//$NON-NLS-1$

    private static final String DISCRIMINATOR = "_DISCRIMINATOR";//$NON-NLS-1$

    /**
     * Suffixes 141 to 145 are appended to table or column database names to form index base names,
     * for example "T_DISC_IDX", "T_HNDL_IDX" or "T_C_IDX".
     */
    private static final String DISCRIM_IDX = "_DISC_IDX";//$NON-NLS-1$

    private static final String HANDLE_IDX = "_HNDL_IDX";//$NON-NLS-1$

    private static final String _IDX = "_IDX";//$NON-NLS-1$

    /**
     * One mediator service per EClass. It is concurrent so getMediatorService needs no lock;
     * putIfAbsent settles races between threads creating the same entry.
     */
    private final ConcurrentMap<EClass, IMediatorService> mediatorServices = new ConcurrentHashMap<EClass, IMediatorService>();

    private final boolean flushOnWrite = true;

    private final EPackage verticalPackage;

    /**
     * Obtained once per provider for this package's name and namespace URI. Answers item-kind,
     * queryability, uniqueness and naming questions and supplies the type mapper.
     */
    protected GenerationContext genContext;

    /**
     * Map being built or already finished. It stays null until a mapping succeeds with at least
     * one classifier. All mapping helpers add tables and maps into it, so they require
     * initSchemaMap to have run first.
     */
    private SchemaMap schemaMap;

    /**
     * Guards schemaMap in getSchemaMap and getSchemaMapForCustomTables;
     * getSchemaMapForCustomTables swaps the field temporarily.
     */
    private final Object schemaMapLock = new Object();

    protected IMappingService mappingService;

    protected IComponentMetadataProviderManagerService cmpms;

    /**
     * Shares genContext with the provider and performs the actual column, primary key and index
     * creation.
     */
    private final TableCreationHelper tableHelper;

    public ComponentORMProvider(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService,
            String packageURI) {
        // EPackage.Registry returns null for an unregistered URI; the delegated constructor then
        // throws NullPointerException at epackage.getName().
        this(cmpms, mappingService, EPackage.Registry.INSTANCE.getEPackage(packageURI));
    }

    public ComponentORMProvider(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService,
            EPackage epackage) {
        this.cmpms = cmpms;
        this.mappingService = mappingService;
        this.verticalPackage = epackage;
        // genContext must be fetched before tableHelper is built, because the helper is
        // constructed from it.
        genContext = cmpms.getGenerationContext(epackage.getName(), epackage.getNsURI());
        tableHelper = new TableCreationHelper(genContext);
    }

    /**
     * {@inheritDoc}
     */
    public EPackage getEPackage() {
        return this.verticalPackage;
    }

    /**
     * {@inheritDoc}
     */
    public IRepositoryInitializer getInitializer() {
        // This provider contributes no repository initializer, so callers receive null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getComponentVersion() {
        return getModelVersion();
    }

    /*
     *  Retrieve the model version for this generated model
     */
    private String getModelVersion() {
        EPackage pkg = getEPackage();
        String modelUri = pkg.getNsURI();
        // The version is keyed by the package namespace URI in the component registry, not by the
        // package name.
        return ComponentRegistry.INSTANCE.getModelVersion(modelUri);
    }

    /**
     * {@inheritDoc}
     */
    public IMediatorService getMediatorService(EClass eClass) {
        // Fast path for a cached service, taken without any locking.
        IMediatorService svc = mediatorServices.get(eClass);
        if (svc != null) {
            return svc;
        }

        // Two threads can both reach this point and create a service for the same class; only the
        // first one stored is kept.
        svc = createMediatorService(eClass);
        // A null result is not cached, so an override that returns null is asked again on every
        // call.
        if (svc == null) {
            return null;
        }

        // putIfAbsent returns the already stored service when another thread won, so every caller
        // sees one instance per EClass.
        IMediatorService oldSvc = mediatorServices.putIfAbsent(eClass, svc);
        if (oldSvc != null) {
            return oldSvc;
        }
        return svc;
    }

    /**
     * Default strategy is the document mediator. Subclasses can override this to use
     * createObjectRelationalMediatorService instead.
     */
    protected IMediatorService createMediatorService(EClass eClass) {
        return createDocumentMediatorService(eClass);
    }

    private boolean isFlushOnWriteOn() {
        // Read from the repository properties each time it is called and defaults to true when
        // unset. Services already cached keep the wrapping they were created with.
        return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.flushOnWrite", //$NON-NLS-1$
                true);
    }

    /**
     * Unmanaged classes get a plain document mediator with no table map. Other classes need their
     * ItemTableMap from the mapping service. Any exception, checked or not, including a failed
     * cast, is rethrown wrapped in RuntimeException.
     */
    protected IMediatorService createDocumentMediatorService(EClass eClass) {
        try {
            GenericDocumentMediatorService genericMediator = cmpms.getGenericMediatorService();
            IMediatorService svc;

            if (genContext.isUnmanaged(eClass)) {
                svc = new DocumentMediatorService(cmpms.getMediatorDependencies(), eClass, genericMediator);
            } else {
                ItemTableMap map = (ItemTableMap) mappingService.getTableMapForEClass(eClass);
                svc = new QueryableDocumentMediatorService(cmpms.getMediatorDependencies(), genericMediator, map, eClass);
            }

            boolean flushOnWrite = isFlushOnWriteOn();
            if (flushOnWrite) {
                svc = new FlushingMediatorService(svc);
            }

            return svc;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Unlike the document variant, this service is always wrapped for flushing, whatever the
     * flushOnWrite property says. Only InternalRepositoryException is wrapped; the table map
     * lookup and cast sit outside the try block.
     */
    protected IMediatorService createObjectRelationalMediatorService(EClass eClass) {
        ItemTableMap map = (ItemTableMap) mappingService.getTableMapForEClass(eClass);
        try {
            IMediatorService svc = new FullORMappingMediatorService(map, cmpms.getMediatorDependencies());

            svc = new FlushingMediatorService(svc);
            return svc;
        } catch (InternalRepositoryException ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getTeamPackageStereoTypeProperty(String propertyName) {
        // Searches the "teamPackage" annotation of this package and then of each enclosing
        // package.
        return getPackageStereoTypeProperty("teamPackage", propertyName); //$NON-NLS-1$
    }

    /**
     * Walks from this package up through its super packages and returns the first non-empty value
     * found. An empty string is treated like a missing detail, so the search continues upward.
     * Returns null when no package in the chain defines the property.
     */
    private String getPackageStereoTypeProperty(String stereoType, String propertyName) {
        EPackage parent = this.verticalPackage;
        String result = null;
        do {
            EAnnotation ann = parent.getEAnnotation(stereoType);
            if (ann != null) {
                String value = (String) ann.getDetails().get(propertyName);
                if (value != null && value.length() > 0) {
                    result = value;
                    break;
                }
            }
            parent = parent.getESuperPackage();
        } while (parent != null);

        return result;
    }

    private String getClientPackagePrefix() {
        // A missing or empty annotation falls back to the EMF package name.
        String clientPackagePrefix = getTeamPackageStereoTypeProperty("clientPackagePrefix"); //$NON-NLS-1$
        if (clientPackagePrefix == null || clientPackagePrefix.length() == 0)
            clientPackagePrefix = this.verticalPackage.getName();
        return clientPackagePrefix;
    }

    private String getClientPackageSuffix() {
        // Uses the same fallback as the prefix: the package name when the suffix annotation is
        // missing or empty.
        String clientPackagePrefix = getTeamPackageStereoTypeProperty("clientPackageSuffix"); //$NON-NLS-1$
        if (clientPackagePrefix == null || clientPackagePrefix.length() == 0)
            clientPackagePrefix = this.verticalPackage.getName();
        return clientPackagePrefix;
    }

    /**
     * Turns the generated client package name into a slash-separated path and appends the EMF
     * package class name. For example, a generated package "a.b.c" with prefix p gives "a/b/c/"
     * followed by asValidJavaTypeName(p) and "Package".
     */
    public String getJavaURI() {
        String generatedBasePackageName = getGeneratedClientPackageName() + '.';

        // The dot appended just above becomes the trailing '/' that separates the path from the
        // class name.
        generatedBasePackageName = generatedBasePackageName.replace('.', '/');

        String clientPackagePrefix = getClientPackagePrefix();

        String emfPackageName = ServerCodeGenUtilities.INSTANCE.asValidJavaTypeName(clientPackagePrefix) + "Package"; //$NON-NLS-1$
        return generatedBasePackageName + emfPackageName;
    }

    /**
     * Builds the name as optional base package, then the EMF package name, then the suffix. For
     * example, base "org.x", package "work" and no suffix annotation give "org.x.work.work",
     * because the suffix falls back to the package name. The result is then passed through
     * asValidJavaPackageName.
     */
    public String getGeneratedClientPackageName() {
        String clientBasePackageName = getTeamPackageStereoTypeProperty("clientBasePackage"); //$NON-NLS-1$
        // getPackageStereoTypeProperty never returns an empty string, so an empty annotation
        // cannot produce a leading dot here.
        if (null == clientBasePackageName) {
            clientBasePackageName = ""; //$NON-NLS-1$
        } else {
            clientBasePackageName = clientBasePackageName + '.';
        }
        clientBasePackageName = clientBasePackageName + this.verticalPackage.getName() + '.';

        String clientPackageSuffix = getClientPackageSuffix();
        if (null != clientPackageSuffix) {
            clientBasePackageName = clientBasePackageName + clientPackageSuffix;
        }

        return ServerCodeGenUtilities.INSTANCE.asValidJavaPackageName(clientBasePackageName);
    }

    private void doTopDownMapping() throws MappingException {
        // A package with no classifiers leaves schemaMap null, so getSchemaMap returns null and
        // tries again on its next call.
        if (this.verticalPackage.getEClassifiers().isEmpty()) {
            return;
        }

        // Must run first: every later step adds tables and maps into the map created here.
        initSchemaMap();

        LOG.debug(NLS.bind("***Beginning mapping for package {0}***", verticalPackage));
        mapItemTypes();
        LOG.debug(NLS.bind("***Finished mapping for package {0}***", verticalPackage));

        // Custom tables go into the same schema, after all generated item tables.
        addCustomTables();
    }

    /**
     * Overridable location for adding tables that are not generated from the
     * model itself.
     */
    protected void addCustomTables() throws MappingException {
        // Do nothing by default.
    }

    /**
     * Replaces the field with a fresh map bound to a new schema from genContext. Whatever the
     * field held before is dropped from it.
     */
    private void initSchemaMap() throws MappingException {
        SchemaMap map = RDBMAP_FACTORY.createSchemaMap();
        Schema schema = genContext.createSchema();
        map.setSchema(schema);
        map.setEPackage(getEPackage());

        this.schemaMap = map;
    }

    /**
     * Only classes that genContext reports as items, and that are not unmanaged, get tables here.
     * Helper classes and data types are mapped only when a reference reaches them. Table creation
     * follows classifier declaration order.
     */
    private void mapItemTypes() throws MappingException {
        EClassifier classifier = null;
        List classifiers = verticalPackage.getEClassifiers();

        for (int i = 0; i < classifiers.size(); i++) {
            classifier = (EClassifier) classifiers.get(i);
            if (classifier instanceof EClass) {
                EClass clazz = (EClass) classifier;

                if (genContext.isItem(clazz)) {
                    if (!genContext.isUnmanaged(clazz)) {
                        mapItemType(clazz);
                    }
                }
            }
        }
    }

    /**
     * Looks up the map registered for an item class; it is null before that class is mapped.
     */
    protected ItemTableMap getExistingTableMap(EClass itemClass) {
        return (ItemTableMap) schemaMap.getTableMap(itemClass);
    }

    protected void mapItemType(EClass itemClass) throws MappingException {
        // Skips classes that already have a table map, so a class reached earlier through a
        // subclass's recursion is not mapped twice.
        ItemTableMap existing = getExistingTableMap(itemClass);
        if (existing == null) {
            doMapItemType(itemClass);
        }
    }

    /**
     * Chooses the item kind and roots list, checking auditable first, then unmanaged, then simple;
     * a class matching none of them is rejected. The walk then starts from the class's logical
     * supertype as reported by genContext.
     */
    protected ItemTableMap doMapItemType(EClass eClass) throws MappingException {
        ItemKind itemKind = null;
        List<EClass> roots = null;
        if (genContext.isAuditable(eClass)) {
            itemKind = ItemKind.AUDITABLE_LITERAL;
            roots = AUDITABLE_ROOTS;
        } else if (genContext.isUnmanaged(eClass)) {
            itemKind = ItemKind.UNMANAGED_LITERAL;
            roots = VERSIONABLE_ROOTS;
        } else if (genContext.isSimple(eClass)) {
            itemKind = ItemKind.SIMPLE_LITERAL;
            roots = SIMPLE_ITEM_ROOTS;
        } else {
            throw new MappingException(NLS.bind(
                    "Item subclasses should extend one of {0}, {1} or {2}: {3}",
                            GenerationContext.AUDITABLE.getName(), GenerationContext.SIMPLEITEM.getName(),
                            GenerationContext.UNMANAGED_ITEM.getName(), eClass.getName()));
        }
        EClass supertype = genContext.getLogicalSupertype(eClass);

        return doMapItemHierarchy(null, supertype, eClass, itemKind, roots);
    }

    /**
     * Case one: the superclass is a built-in root, so the subclass gets a new table holding the
     * built-in features and then its own. Case two: the superclass must be in the same package and
     * have a root as its logical supertype. The superclass's table is mapped or reused, and the
     * subclass's features go into a contribution on that table. Example: Auditable, then A, then B
     * maps B into A's table. Auditable, then A, then B, then C fails at C.
     */
    protected ItemTableMap doMapItemHierarchy(ItemTableMap tableMap, EClass superclass, EClass subclass, ItemKind kind, List<EClass> roots) throws MappingException {
        // Only a call with no table map given looks for an existing map; the top-level call always
        // passes null.
        if (tableMap == null) {
            tableMap = getExistingTableMap(subclass);
            if (tableMap != null) {
                return tableMap;
            }
        }

        EClass grandParentType = null;
        if (roots.contains(superclass)) {
            tableMap = createItemTableMap(subclass, kind);

            mapBuiltinFeatures(roots, tableMap);
            mapType(subclass, tableMap);
        } else {
            if (!superclass.getEPackage().equals(subclass.getEPackage())) {
                throw new MappingException(NLS.bind(
                    "A the superclass ({0}) of ({1}) is not in the same package", superclass.getName(),
                        subclass.getName()));
            }

            grandParentType = genContext.getLogicalSupertype(superclass);

            if (!roots.contains(grandParentType)) {
                throw new MappingException(NLS.bind(
                    "Item hierarchies are only allowed to be two levels below the root types: {0}", subclass
                        .getName()));
            }

            // Recursion maps the superclass as the table owner, or returns its existing table when
            // the superclass was mapped earlier.
            tableMap = doMapItemHierarchy(tableMap, grandParentType, superclass, kind, roots);

            // The discriminator column is added once per table, just before the first contribution
            // is created; done after createSubclassContribution, the list would no longer be empty
            // and the column would never be added.
            if (tableMap.getSubclassContributions().isEmpty()) {
                addInheritanceDiscriminatorColumn(tableMap);
            }

            SubclassContributionMap childMap = createSubclassContribution(tableMap, subclass);
            mapType(subclass, childMap);
        }

        return tableMap;
    }

    /**
     * The contribution is attached to the table map, so the subclass's columns land in the same
     * physical table as its parent's.
     */
    protected SubclassContributionMap createSubclassContribution(ItemTableMap tableMap, EClass subclass) {
        SubclassContributionMap child = RDBMAP_FACTORY.createSubclassContributionMap();
        child.setSubClass(subclass);
        tableMap.getSubclassContributions().add(child);
        return child;
    }

    /**
     * The new table is named after the class and registered as a root of the schema map. Depth 1
     * marks an item table; direct child tables get depth 2.
     */
    protected ItemTableMap createItemTableMap(EClass eClass, ItemKind kind) throws MappingException {
        Table aTable = createNewTable(eClass.getName());
        ItemTableMap map = RDBMAP_FACTORY.createItemTableMap();
        schemaMap.getRoots().add(map);
        map.setItemClass(eClass);
        map.setTable(aTable);
        map.setDepth(1);
        map.setKind(kind);
        return map;
    }

    /**
     * The column name is the feature path relative to the owning table: the
     * owning table's own path is stripped off the front of the feature path.
     */
    protected String getDesiredNameForAttributeColumn(FeatureMap featureMap, EAttribute attr) {
        TableMap owningTable = featureMap.getTableMap();
        String owningTablePath = owningTable.computeFeaturePath();
        String featurePath = featureMap.computeFeaturePath();
        // Example: an owning path "a.b" and a feature path "a.b.c" give column name "c". A path
        // without that prefix is used unchanged.
        if (featurePath.startsWith(owningTablePath + '.')) {
            featurePath = featurePath.substring(owningTablePath.length() + 1);
        }
        return featurePath;
    }

    /**
     * Item references get ITEM_BUILTIN when they target a built-in item type, ITEM_HIERARCHY when
     * the target class has subclasses in the same package, and ITEM otherwise. Helper references
     * get HELPER_HIERARCHY or HELPER by the same subclass test. Facade targets are resolved first.
     */
    protected FeatureKind getFeatureKind(EReference ref) {
        FeatureKind kind;
        boolean isItemRef = genContext.isItemOrHandle(ref);

        if (isItemRef) {
            if (genContext.isBuiltInItemType(ref)) {
                kind = FeatureKind.ITEM_BUILTIN_LITERAL;
            } else if (genContext.hasSubclassesInSamePackage(ItemUtil.getTargetClassIfFacade(ref))) {
                kind = FeatureKind.ITEM_HIERARCHY_LITERAL;
            } else {
                kind = FeatureKind.ITEM_LITERAL;
            }
        } else {
            if (genContext.hasSubclassesInSamePackage(ItemUtil.getTargetClassIfFacade(ref))) {
                kind = FeatureKind.HELPER_HIERARCHY_LITERAL;
            } else {
                kind = FeatureKind.HELPER_LITERAL;
            }
        }

        return kind;
    }

    protected MultivaluedFeatureMap createMultiValuedFeatureMap(EReference ref, AbstractORMap parentMap)
            throws MappingException {
        FeatureKind kind = getFeatureKind(ref);
        return createMultiValuedFeatureMap(ref, parentMap, kind);
    }

    /**
     * Attribute collections always get ATTRIBUTE kind; references get their kind from
     * getFeatureKind in the overload above.
     */
    protected MultivaluedFeatureMap createMultiValuedFeatureMap(EAttribute attr, AbstractORMap parentMap)
            throws MappingException {
        return createMultiValuedFeatureMap(attr, parentMap, FeatureKind.ATTRIBUTE_LITERAL);
    }

    protected MultivaluedFeatureMap createMultiValuedFeatureMap(EStructuralFeature feature,
            AbstractORMap parentMap, FeatureKind kind) throws MappingException {
        MultivaluedFeatureMap featureMap = RDBMAP_FACTORY.createMultivaluedFeatureMap();
        featureMap.setFeature(feature);
        featureMap.setKind(kind);
        // The feature map joins its parent before its child table is created, and that child table
        // immediately receives its system columns.
        parentMap.getFeatureMaps().add(featureMap);
        createChildTableMap(parentMap, featureMap);
        return featureMap;
    }

    protected Table createNewTable(String baseName) throws MappingException {
        Table table = RDB_FACTORY.createTable();
        // The table joins the schema before it is named. Its logical name keeps the base name,
        // while the database name comes from genContext.asValidTableName.
        schemaMap.getSchema().getTables().add(table);

        final String uniqueName = genContext.asValidTableName(baseName);

        table.setLogicalName(baseName);
        table.setDbName(uniqueName);

        return table;
    }

    protected ChildTableMap primCreateChildTableMap(AbstractORMap parentMap, MultivaluedFeatureMap featureMap) throws MappingException {
        // Child tables are named from the full feature path, not from the feature name alone.
        Table childTable = createNewTable(featureMap.computeFeaturePath());
        ChildTableMap childTableMap = RDBMAP_FACTORY.createChildTableMap();
        childTableMap.setTable(childTable);
        // Depth counts nesting from the item table: an item table at 1 gives a child table at 2,
        // and a collection inside that child's helper gives 3.
        childTableMap.setDepth(parentMap.getTableMap().getDepth() + 1);
        featureMap.setChildTableMap(childTableMap);
        return childTableMap;
    }

    protected ChildTableMap createChildTableMap(AbstractORMap parentMap, MultivaluedFeatureMap featureMap) throws MappingException {
        ChildTableMap childTableMap = primCreateChildTableMap(parentMap, featureMap);
        // System columns are added right after the table is created, so they come before any
        // feature columns.
        addSystemColumns(childTableMap, parentMap.getTableMap());

        return childTableMap;
    }

    /**
     * Links a collection's child table to its parent table. The parent side is the helper's
     * internal id column when the parent map is a helper reference, and the parent table's primary
     * key columns otherwise. The child side is always the parent key column. The parent key
     * columns must already exist; mapBuiltinFeatures and mapHelperFeatures create primary keys
     * before mapping declared features.
     */
    protected void createRelationship(AbstractORMap parentMap, MultivaluedFeatureMap childMap) {
        TableMap parentTableMap = parentMap.getTableMap();
        ChildTableMap childTableMap = childMap.getChildTableMap();

        List parentColumns;
        if (parentMap instanceof FeatureMap && ((FeatureMap) parentMap).isHelperRef()) {
            // The relationship is a direct relationship to the parent helper.
            parentColumns = parentMap.getFeatureMap(RepositoryPackage.eINSTANCE.getHelper_InternalId()).getColumnMaps();
        } else {
            parentColumns = parentTableMap.getPrimaryKeyColumns();
        }

        Relationship relationship = RDBMAP_FACTORY.createRelationship();
        childMap.setOwningRelationship(relationship);

        relationship.setParent(parentTableMap);
        relationship.getParentColumns().addAll(parentColumns);
        relationship.setChild(childTableMap);
        relationship.getChildColumns().add(childTableMap.getParentKeyColumn());
    }

    /**
     * Adds the parent key column to a child table, the root key column for
     * tables nested deeper than two levels and, if positions are persisted, a
     * position column with a unique index on parent key and position.
     */
    protected void addSystemColumns(ChildTableMap childTableMap, TableMap parentTableMap)
            throws MappingException {
        addParentIDColumn(childTableMap);

        // Only tables nested below a first-level child table, at depth 3 or more, carry a root
        // key, so a depth-2 table has a parent key alone.
        if (childTableMap.getDepth() > 2) {
            addRootIDColumn(childTableMap);
        }

        // shouldPersistPosition returns false here, so no position column or index is created
        // unless a subclass overrides it.
        if (shouldPersistPosition(childTableMap)) {
            addPositionColumn(childTableMap);
            addIndex(childTableMap, new ColumnMap[] { childTableMap.getParentKeyColumn(),
                childTableMap.getPositionColumn() }, "POSITION_INDX", true);
        }
    }

    protected boolean shouldPersistPosition(ChildTableMap childTableMap) {
        // false by default right now.
        return false;
    }

    /**
     * Adds the column holding the id of the parent row.
     *
     * @param ownerMap
     */
    protected void addParentIDColumn(AbstractORMap ownerMap) throws MappingException {
        // Parent keys are non-nullable UUID columns named JZ_PARENT_ID.
        ColumnMap discrimColMap = primCreateColumnMap(ownerMap, DataTypeMapper.UUID, PARENT_ID, false);
        discrimColMap.setKind(ColumnKind.PARENT_KEY_LITERAL);
    }

    /**
     * Adds the column holding the id of the root row.
     *
     * @param ownerMap
     */
    protected void addRootIDColumn(ChildTableMap ownerMap) throws MappingException {
        // Root keys are non-nullable UUID columns named JZ_ROOT_ID.
        ColumnMap discrimColMap = primCreateColumnMap(ownerMap, DataTypeMapper.UUID, ROOT_ID, false);
        discrimColMap.setKind(ColumnKind.ROOT_KEY_LITERAL);
    }

    /**
     * A column that keeps track of the order of entries within collections
     *
     * @param ownerMap
     */
    protected void addPositionColumn(ChildTableMap ownerMap) throws MappingException {
        // Positions are non-nullable integer columns named JZ_POSITION.
        ColumnMap discrimColMap = primCreateColumnMap(ownerMap, EcorePackage.eINSTANCE.getEInt(), POSITION, false);
        discrimColMap.setKind(ColumnKind.POSITION_LITERAL);
    }

    protected ColumnMap getTargetIdColumnForReference(AbstractORMap ownerMap, EReference ref) {
        FeatureMap featureMap = ownerMap.getFeatureMap(ref);
        // Finds the item id column nested inside the reference's feature map, that is, the foreign
        // key column of the reference.
        return getAttributeColumn(featureMap, ITEM_ID_FEATURE);
    }

    protected ColumnMap getAttributeColumn(AbstractORMap ownerMap, EAttribute keyAttr) {
        FeatureMap featureMap = ownerMap.getFeatureMap(keyAttr);
        // Attribute feature maps carry their single column as their first attribute column.
        return featureMap.getFirstAttributeColumn();
    }

    protected void addPrimaryKey(ItemTableMap tableMap) throws MappingException {
        ColumnMap colMap = getAttributeColumn(tableMap, ITEM_ID_FEATURE);
        // Item tables are keyed by the item id column alone. That column comes from ItemHandle,
        // the first class in every roots list.
        addPrimaryKey(tableMap, new ColumnMap[] { colMap });
    }

    protected void addPrimaryKey(Table table, Column ... columns) throws MappingException {
        tableHelper.addPrimaryKey(table, columns);
    }

    protected void addPrimaryKey(TableMap tableMap, ColumnMap[] colMaps) throws MappingException {
        Column[] cols = new Column[colMaps.length];
        for (int i = 0; i < cols.length; i++) {
            // Every column map is checked before the key is added, so a missing column fails with
            // IllegalStateException and leaves no partial key.
            if (colMaps[i].getColumn() == null) {
                throw new IllegalStateException("Column should not be null");
            }
            cols[i] = colMaps[i].getColumn();
        }
        addPrimaryKey(tableMap.getTable(), cols);
    }

    protected void addPrimaryKeyForHelper(ChildTableMap tableMap) throws MappingException {
        // Helper collection rows are keyed by the helper's own internal id.
        ColumnMap colMap = getAttributeColumn(tableMap.getFeatureMap(), INTERNAL_ID_FEATURE);
        addPrimaryKey(tableMap, new ColumnMap[] { colMap });
    }

    /**
     * Handle collection rows are keyed by the pair of parent key and target item id, so a target
     * can appear only once per parent.
     */
    protected void addPrimaryKeyForHandle(ChildTableMap tableMap) throws MappingException {
        ColumnMap parentKey = tableMap.getParentKeyColumn();
        ColumnMap childKey = getAttributeColumn(tableMap.getFeatureMap(), ITEM_ID_FEATURE);
        addPrimaryKey(tableMap, new ColumnMap[] { parentKey, childKey });
    }

    /**
     * Adds the column that tells which subclass a row belongs to.
     *
     * @param ownerMap
     */
    protected void addInheritanceDiscriminatorColumn(AbstractORMap ownerMap) throws MappingException {
        // Uses the base name JZ_DISCRIMINATOR, because a table holds at most one inheritance
        // discriminator. The column is nullable exactly when the owner map is inlined.
        ColumnMap discrimColMap = primCreateColumnMap(ownerMap, EcorePackage.eINSTANCE.getEInt(), DISCRIMINATOR_BASE_NAME, ownerMap.isInlined());
        discrimColMap.setKind(ColumnKind.INHERITANCE_DISCRIMINATOR_LITERAL);
    }

    /**
     * Adds the column that tells the target type of a reference. Every
     * single-valued reference gets its own discriminator column.
     *
     * @param ownerMap
     */
    protected void addReferenceDiscriminatorColumn(FeatureMap ownerMap) throws MappingException {
        String discrimName;
        // A collection's discriminator lives in its own child table, so the base name cannot clash
        // there. Single-valued references share the owner's table, so each gets a distinct name,
        // for example "JZ_owner_DISCRIMINATOR".
        if (ownerMap.isMany()) {
            discrimName = DISCRIMINATOR_BASE_NAME;
        } else {
            discrimName = JZ + ownerMap.getFeature().getName() + DISCRIMINATOR;
        }
        // A null feature counts as required, so the column is nullable only when the reference map
        // is not required in its table.
        boolean nullable = getIsNullableNecessary(ownerMap, null);
        ColumnMap discrimColMap = primCreateColumnMap(ownerMap, EcorePackage.eINSTANCE.getEInt(), discrimName, nullable);
        discrimColMap.setKind(ColumnKind.REFERENCE_TARGET_DISCRIMINATOR_LITERAL);
    }

    protected void mapBuiltinFeatures(List<EClass> roots, ItemTableMap tableMap) throws MappingException {
        // Each built-in type is mapped in root-to-leaf order, followed by a primary key on the
        // item id column.
        for (EClass builtInType : roots) {
            mapType(builtInType, tableMap);
            addPrimaryKey(tableMap);
        }
    }

    /**
     * Features are mapped before any index, because index creation looks up the columns those
     * features produced. Errors are rewrapped with the type name, so nested helper types yield a
     * chain of messages.
     */
    protected void mapType(EClass eClass, AbstractORMap parentMap) throws MappingException {
        try {

            mapFeatures(eClass, parentMap);

            addDeclaredIndices(eClass, parentMap);

            addCustomIndices(eClass, parentMap);
        } catch (MappingException exp) {
            String msg = NLS.bind("Mapping the \"{0}\" type failed", eClass.getName());
            throw new MappingException(msg, exp);
        }
    }

    protected void mapFeatures(EClass eClass, AbstractORMap parentMap) throws MappingException {
        List features = eClass.getEStructuralFeatures();
        mapFeatures(parentMap, features);
    }

    /**
     * Columns are created in the order the features are declared.
     */
    protected void mapFeatures(AbstractORMap parentMap, List features) throws MappingException {
        EStructuralFeature feature = null;
        for (int i = 0; i < features.size(); i++) {
            feature = (EStructuralFeature) features.get(i);
            mapFeature(feature, parentMap);
        }
    }

    /**
     * Only direct supertypes are checked for Helper. Helper types with same-package subclasses and
     * recursive helpers are rejected. Helper's own features, including the internal id, are mapped
     * before the helper's declared features, so a collection's primary key exists before any
     * nested collection needs it for its relationship.
     */
    protected void mapHelperFeatures(EClass helperClass, FeatureMap childMap) throws MappingException {
        EList list = helperClass.getESuperTypes();
        if (!list.contains(RepositoryPackage.eINSTANCE.getHelper())) {
            throw new MappingException(NLS.bind(
                "All helper classes must have Helper as a supertype: \"{0}\" at \"{1}\"", helperClass.getName(), //$NON-NLS-1$
                    childMap.computeFeaturePath()));
        }
        // Block out helper hierarchies
        if (genContext.hasSubclassesInSamePackage(helperClass)) {
            throw new MappingException(NLS.bind(
                "Inheritance is not supported in helper types:  \"{0}\" at \"{1}\"", helperClass.getName(), //$NON-NLS-1$
                    childMap.computeFeaturePath()));
        }

        // Block circular references
        verifyNoCircularReferences(helperClass, childMap);

        mapType(HELPER, childMap);

        if (childMap.isMany()) {
            addPrimaryKeyForHelper(((MultivaluedFeatureMap) childMap).getChildTableMap());
        }

        mapType(helperClass, childMap);
    }

    /**
     * Walks up the chain of enclosing feature maps and stops at the first map that is not a
     * feature map. It fails if any enclosing reference targets the same helper class. Example:
     * helper H with a reference to H fails when the inner H is mapped. Without this check, mapping
     * would recurse forever.
     */
    private void verifyNoCircularReferences(EClass helperClass, FeatureMap childMap)
            throws MappingException {
        AbstractORMap parent = childMap.getParent();
        while (parent != null) {
            if (parent instanceof FeatureMap) {
                FeatureMap parentFeatureMap = (FeatureMap) parent;
                EStructuralFeature feature = parentFeatureMap.getFeature();
                if (feature instanceof EReference
                        && ItemUtil.getTargetClassIfFacade(((EReference) feature)).equals(helperClass)) {
                    throw new MappingException(NLS.bind("A recursive helper reference was detected: {0}",
                        childMap.computeFeaturePath()));
                }
                parent = parentFeatureMap.getParent();
            } else {
                parent = null;
            }
        }
    }

    protected void mapFeatures(EReference reference, FeatureMap childMap, boolean isItemRef) throws MappingException {
        if (isItemRef) {
            mapHandleFeatures(childMap);
        } else {
            // Helper references map the target class itself, resolved through its facade if it has
            // one.
            EClass helperClass = ItemUtil.getTargetClassIfFacade(reference);
            mapHelperFeatures(helperClass, childMap);
        }

    }

    /**
     * Maps the item id of a handle reference, plus a discriminator column when
     * the target type can be subclassed.
     */
    protected void mapHandleFeatures(FeatureMap childMap) throws MappingException {
        // The item id becomes the foreign key column of the reference.
        mapAttribute(ITEM_ID_FEATURE, childMap);

        // A discriminator is added only when the target type can be subclassed. It is indexed only
        // when the whole chain of enclosing features is queryable.
        boolean usesDiscrimintor = genContext.isSubclassable((EReference) childMap.getFeature());
        if (usesDiscrimintor) {
            addReferenceDiscriminatorColumn(childMap);

            if (isQueryable(childMap.getFeature(), childMap)) {
                addDiscrimintatorIndexForHandle(childMap);
            }
        }

        // Handle collections get a composite primary key of parent key and item id, plus an index
        // on item id then parent key for lookups from the target side.
        if (childMap.isMany()) {
            addPrimaryKeyForHandle(((MultivaluedFeatureMap) childMap).getChildTableMap());
            addChildIdIndex(((MultivaluedFeatureMap) childMap).getChildTableMap());
        }
    }

    protected void addChildIdIndex(ChildTableMap tableMap) throws MappingException {
        ColumnMap parentKey = tableMap.getParentKeyColumn();
        ColumnMap childKey = getAttributeColumn(tableMap.getFeatureMap(), ITEM_ID_FEATURE);
        // Index base name is the child table's database name plus "_HNDL_IDX".
        String baseName = tableMap.getDbName() + HANDLE_IDX;
        addIndex(tableMap, new ColumnMap[] { childKey, parentKey }, baseName, false);
    }

    protected void addRootKeyIndex(ChildTableMap childMap) throws MappingException {
        // Matches addSystemColumns, which creates the root key column only above depth 2.
        if (childMap.getDepth() > 2) {
            ColumnMap rootKey = childMap.getRootKeyColumn();
            addIndex(childMap, rootKey, false);
        }
    }

    protected void addParentKeyIndex(ChildTableMap childMap) throws MappingException {
        // Only helper collections get this index; handle collections already have a primary key
        // whose first column is the parent key.
        if (childMap.getFeatureMap().isHelperRef()) {
            // add this index to assist with all children in a collection
            ColumnMap parentKey = childMap.getParentKeyColumn();
            addIndex(childMap, parentKey, false);
        }
    }

    protected String generateIndexBaseName(TableMap tableMap, ColumnMap aCol) {
        // Example: table "T" and column "C" give "T_C_IDX".
        return tableMap.getDbName() + '_' + aCol.getDbName() + _IDX;
    }

    protected void addDiscrimintatorIndexForHandle(FeatureMap childMap) throws MappingException {
        ColumnMap discrim = childMap.getReferenceDiscriminatorColumn();
        String baseName = null;
        TableMap tableMap = childMap.getTableMap();
        // In a collection the column is always JZ_DISCRIMINATOR in its own table, so the table
        // name alone suffices. A single-valued reference gives a name such as
        // "T_JZ_owner_DISCRIMINATOR_IDX".
        if (childMap.isMany()) {
            baseName = tableMap.getDbName() + DISCRIM_IDX;
        } else {
            baseName = generateIndexBaseName(tableMap, discrim);
        }
        addIndex(tableMap, new ColumnMap[] { discrim }, baseName, false);
    }

    protected void addIndex(TableMap tableMap, ColumnMap col, boolean unique) throws MappingException {
        String baseName = generateIndexBaseName(tableMap, col);
        addIndex(tableMap, new ColumnMap[] { col }, baseName, unique);
    }

    /**
     * A unique attribute is rejected when its parent map is not required in the table, for example
     * a subclass contribution. Otherwise the index is delegated with a base name built from the
     * table and column.
     */
    protected void addIndexForQueryableAttribute(AbstractORMap parentMap, boolean isUnique, ColumnMap qpCol) throws MappingException {
        String baseName = generateIndexBaseName(parentMap.getTableMap(), qpCol);
        if (isUnique && !parentMap.isRequiredInTable()) {
            throw new MappingException(
                "The feature {0} is not supported because unique attributes on subclasses are not supported yet");
        } else {
            addIndexForQueryableProperty(parentMap, isUnique, qpCol, baseName);
        }
    }

    protected void addIndexForQueryableProperty(AbstractORMap parentMap, boolean isUnique, ColumnMap qpCol, String baseName) throws MappingException {
        TableMap tblMap = parentMap.getTableMap();
        ColumnMap[] cols = null;
        // Example: a unique column "C" in a helper collection gives a unique index on the pair of
        // parent key and C.
        if (isUnique && tblMap.isHelperCollection()) {
            // In order to allow unique columns on a helper in a collection the
            // columns must be unique together with their parent, as the parent
            // is always a different for each row in the children.
            ColumnMap parentKey = ((ChildTableMap) tblMap).getParentKeyColumn();
            cols = new ColumnMap[] { parentKey, qpCol };
        } else {
            cols = new ColumnMap[] { qpCol };
        }

        addIndex(parentMap.getTableMap(), cols, baseName, isUnique);
    }

    protected void addIndexForQueryableReference(FeatureMap childMap, boolean unique) throws MappingException {
        // The index covers the reference's foreign key, its item id column. Uniqueness comes from
        // the reference's unique tag.
        FeatureMap idMap = childMap.getFeatureMap(ITEM_ID_FEATURE);
        ColumnMap fkMap = idMap.getFirstAttributeColumn();
        String baseName = generateIndexBaseName(childMap.getTableMap(), fkMap);
        addIndexForQueryableProperty(childMap, unique, fkMap, baseName);

    }

    protected void addDeclaredIndices(EClass eClass, AbstractORMap parentMap) throws MappingException {
        IndexDescriptor[] descriptors = genContext.getDeclaredIndices(eClass);
        // Nothing happens when genContext declares no indices, whether it returns null or an empty
        // array.
        if (descriptors == null || descriptors.length == 0) {
            return;
        }
        for (int i = 0; i < descriptors.length; i++) {
            addDeclaredIndex(descriptors[i], eClass, parentMap);
        }
    }

    protected void addCustomIndices(EClass eClass, AbstractORMap parentMap) throws MappingException {
        // do nothing
    }

    /**
     * For subclasses overriding addCustomIndices. Features are looked up directly, without the
     * checks findMapForIndexableFeature applies to declared indices.
     */
    protected void addCustomIndex(AbstractORMap parentMap, EStructuralFeature[] features, String baseName, boolean unique) throws MappingException {
        FeatureMap featureMap = null;
        List<ColumnMap> allCols = new ArrayList<ColumnMap>(features.length);
        for (EStructuralFeature feature : features) {
            featureMap = parentMap.getFeatureMap(feature);
            collectColumnsForIndexableFeature(featureMap, parentMap, allCols);
        }

        ColumnMap[] indexedCols = allCols.toArray(new ColumnMap[allCols.size()]);
        addIndex(parentMap.getTableMap(), indexedCols, baseName, unique);
    }

    /**
     * Index column names are feature names of eClass, each validated and expanded into columns.
     * The descriptor's name becomes the index base name, and its unique flag is passed through.
     */
    protected void addDeclaredIndex(IndexDescriptor descriptor, EClass eClass, AbstractORMap parentMap) throws MappingException {
        List<String> colNames = descriptor.getColumns();
        FeatureMap featureMap = null;
        List<ColumnMap> allCols = new ArrayList<ColumnMap>(colNames.size());
        for (String name : colNames) {
            featureMap = findMapForIndexableFeature(name, eClass, parentMap);
            collectColumnsForIndexableFeature(featureMap, parentMap, allCols);
        }

        ColumnMap[] indexedCols = allCols.toArray(new ColumnMap[allCols.size()]);
        addIndex(parentMap.getTableMap(), indexedCols, descriptor.getName(), descriptor.isUnique());
    }

    protected void collectColumnsForIndexableFeature(FeatureMap featureMap, AbstractORMap parentMap, List<ColumnMap> columnMaps) {
        // Item references contribute the columns of their nested feature maps, such as the item id
        // column, rather than their own column maps.
        if (featureMap.isItemRef()) {
            // We are a reference to an item, so we only want the
            // foreign key and discriminator (if there is one)
            List childMaps = featureMap.getFeatureMaps();
            FeatureMap childMap = null;
            for (int i = 0; i < childMaps.size(); i++) {
                childMap = (FeatureMap) childMaps.get(i);
                columnMaps.addAll(childMap.getColumnMaps());
            }
        } else {
            columnMaps.addAll(featureMap.getColumnMaps());
        }

    }

    /**
     * Rejects, in this order: a missing feature, a many-valued feature, a feature that is
     * transient, derived or not queryable, a feature that produced no map, and a helper reference.
     */
    protected FeatureMap findMapForIndexableFeature(String name, EClass eClass, AbstractORMap parentMap) throws MappingException {
        EStructuralFeature feature = eClass.getEStructuralFeature(name);
        if (feature == null) {
            throw new MappingException(NLS.bind("Feature for indexable column not found: {0}",
                NLS.bind("{0}#{1}", eClass.getName(), name)));
        }

        if (feature.isMany()) {
            throw new MappingException(NLS.bind("Invalid many valued feature referenced in index: {0}",
                getFeatureMessageLabel(eClass, feature)));
        }
        if (!shouldMapFeature(feature)) {
            throw new MappingException(NLS.bind("Invalid non-persistent feature referenced in index: {0}",
                getFeatureMessageLabel(eClass, feature)));
        }

        FeatureMap result = parentMap.getFeatureMap(feature);
        if (result == null) {
            throw new MappingException(NLS.bind("The indexable feature did not get mapped: {0}",
                getFeatureMessageLabel(eClass, feature)));
        }

        if (result.isHelperRef()) {
            throw new MappingException(NLS.bind("Invalid helper reference in index: {0}",
                getFeatureMessageLabel(eClass, feature)));
        }

        return result;
    }

    protected void addIndex(Table table, Column[] cols, String baseName, boolean unique)
            throws MappingException {
        tableHelper.addIndex(table, cols, baseName, unique);
    }

    protected void addIndex(TableMap tableMap, ColumnMap[] colMaps, String baseName, boolean unique) throws MappingException {
        // Without a base name, the index is named after the table's database name.
        if (baseName == null) {
            baseName = tableMap.getDbName();
        }
        Column[] cols = new Column[colMaps.length];
        for (int i = 0; i < cols.length; i++) {
            // Every column is checked before the index is created, so a null map or column fails
            // with IllegalStateException and no index is added.
            if (colMaps[i] == null || colMaps[i].getColumn() == null) {
                throw new IllegalStateException("Column should not be null");
            }
            cols[i] = colMaps[i].getColumn();
        }

        addIndex(tableMap.getTable(), cols, baseName, unique);
    }

    protected void mapFeature(EStructuralFeature feature, AbstractORMap parentMap) throws MappingException {
        // Containment problems are only logged; mapping continues either way.
        warnOnIncorrectContainment(feature);
        if (ItemUtil.isStateExtensionsFeature(feature)) {
            // The state extensions feature is skipped unless the table's item class, or one of its
            // same-package subclasses, allows state extensions.
            if (!needsStateExtensionTables(parentMap)) {
                return;
            }
        }

        if (!shouldMapFeature(feature)) {
            return;
        }

        if (feature instanceof EAttribute) {
            mapAttribute((EAttribute) feature, parentMap);
        } else {
            mapReference((EReference) feature, parentMap);
        }
    }

    private void warnOnIncorrectContainment(EStructuralFeature feature) {
        if (feature instanceof EReference) {
            EReference reference = (EReference) feature;
            EClass target = ItemUtil.getTargetClassIfFacade(reference);
            if (target == RepositoryPackage.eINSTANCE.getContent()) {
                // Validate the Content reference remains a containment
                if (!reference.isContainment()) {
                    EClass clazz = feature.getEContainingClass();
                    LOG.warn(NLS.bind("The Content reference at {0} is not marked as a containment reference but it should be.  Content references that are not containment will not be saved correctly. Please update your model so that the containment is correct.", getFeatureMessageLabel(clazz, feature)));
                }
            } else {
                if (RepositoryPackage.eINSTANCE.getItemHandle().isSuperTypeOf(target)) {
                    if (reference.isContainment()) {
                        EClass clazz = feature.getEContainingClass();
                        LOG.warn(NLS.bind("The Item reference at {0} is marked as a containment reference but it should not be. All Item references should be marked as non-containment. Please update your model so that the containment is correct.", getFeatureMessageLabel(clazz, feature)));
                    }
                } else if (RepositoryPackage.eINSTANCE.getHelper().isSuperTypeOf(target)) {
                    if (!reference.isContainment()) {
                        EClass clazz = feature.getEContainingClass();
                        LOG.warn(NLS.bind("The Helper reference at {0} is marked not as a containment reference but it should be. All Helper references should be marked as containment. Please update your model so that the containment is correct.", getFeatureMessageLabel(clazz, feature)));
                    }
                }
            }
        }
    }

    protected boolean shouldMapFeature(EStructuralFeature feature) {
        // Features get columns only when they are persistent, meaning neither transient nor
        // derived, and genContext tags them queryable.
        boolean shouldMap = !feature.isTransient() && !feature.isDerived();
        return shouldMap && genContext.isQueryable(feature);
    }

    /**
     * Both the database type and the JDBC type must be known; either one missing throws before the
     * column is changed.
     */
    protected void setColumnTypes(Column column, EDataType type) throws MappingException {
        final String dbType = genContext.getMapper().getColumnType(type);
        if (dbType == null) {
            throw new MappingException(NLS.bind("Unable to map type to DB type: {0}",
                type.getName()));
        }
        column.setDbType(dbType);
        final Integer jdbcType = genContext.getMapper().getJDBCType(type);
        if (jdbcType == null) {
            throw new MappingException(NLS.bind("Unable to map type to DB type: {0}",
                type.getName()));
        }
        column.setJdbcType(jdbcType.intValue());
    }

    /**
     * Treats the parent's table map as an item table and checks its item class, then every
     * same-package subclass of it.
     */
    private boolean needsStateExtensionTables(AbstractORMap parentMap) {
        // Search for an extendable type within the item's hierarchy in the same package
        ItemTableMap tableMap = (ItemTableMap) parentMap.getTableMap();
        EClass eClass = tableMap.getItemClass();

        if (ItemUtil.allowsStateExtensions(eClass)) {
            return true;
        }
        Set<EClass> subclassesInSamePackage = genContext.getSubclassesInSamePackage(eClass);
        for (EClass child : subclassesInSamePackage) {
            if (ItemUtil.allowsStateExtensions(child)) {
                return true;
            }
        }

        return false;
    }

    protected void mapAttribute(EAttribute attr, AbstractORMap parentMap) throws MappingException {
        boolean isUnique = genContext.isUnique(attr);
        boolean isQueryable = isQueryable(attr, parentMap);

        // Validation runs before any map or column exists, so a rejected attribute leaves nothing
        // behind in the schema.
        validateMappedAttribute(attr, isUnique, isQueryable);

        FeatureMap featureMap = createSingleValuedFeatureMap(attr, parentMap);

        String desiredName = getDesiredNameForAttributeColumn(featureMap, attr);
        boolean nullable = getIsNullableNecessary(featureMap, attr);
        // The column is created as an integer placeholder; setTypes then replaces its database and
        // JDBC types with the attribute's own.
        ColumnMap colMap = primCreateColumnMap(featureMap, EcorePackage.eINSTANCE.getEInt(), desiredName, nullable);
        colMap.setKind(ColumnKind.ATTRIBUTE_LITERAL);
        setTypes(attr, colMap);

        if (isQueryable) {
            // Key attributes are indexed through their primary keys.
            if (!isKeyAttribute(attr)) {
                if (genContext.getMapper().okToIndex(colMap.getColumn().getDbType())) {
                    // Only index column types the mapper allows to be indexed.
                    addIndexForQueryableAttribute(parentMap, isUnique, colMap);
                }
            }
        }

    }

    /**
     * True only when the feature and every enclosing feature are tagged queryable. Example:
     * attribute x inside helper reference h is queryable only if both x and h are tagged. The item
     * id attribute returns true as soon as it is tagged, ending the walk.
     */
    protected boolean isQueryable(EStructuralFeature feature, AbstractORMap map) {
        // The feature has been tagged as queryable by the model designer
        boolean isTaggedQueryable = genContext.isQueryable(feature);
        if (!isTaggedQueryable) {
            return false;
        }

        if (feature == RepositoryPackage.eINSTANCE.getItemHandle_ItemId()) {
            return true;
        }

        // Every enclosing feature must be queryable as well.
        if (map instanceof FeatureMap) {
            // Recursion climbs through feature maps only; reaching a table map or contribution
            // ends the walk with true.
            return isQueryable(((FeatureMap) map).getFeature(), ((FeatureMap) map).getParent());
        }

        return true;
    }

    protected boolean isKeyAttribute(EAttribute attr) {
        // Only the item id and the helper internal id count as key attributes.
        if (ITEM_ID_FEATURE != attr && INTERNAL_ID_FEATURE != attr) {
            return false;
        }
        return true;

    }

    protected void setTypes(EAttribute attr, ColumnMap colMap) throws MappingException {
        String type = genContext.getMapper().getColumnType(attr);

        // handleInvalidDataType and handleInvalidJDBCType always throw, so the column is never
        // given a null type.
        if (type == null) {
            handleInvalidDataType(attr);
        }

        Integer jdbcType = genContext.getMapper().getJDBCType(attr);
        if (jdbcType == null) {
            handleInvalidJDBCType(attr);
        }

        colMap.getColumn().setJdbcType(jdbcType.intValue());
        colMap.getColumn().setDbType(type);
    }

    private void validateMappedAttribute(EAttribute attr, boolean isUnique, boolean isQueryable) throws MappingException {
        // Unique attributes must be queryable. Multi-valued attributes are not supported. A
        // queryable LARGE string is logged as an error and throws only when
        // Adoptions.shouldFailForNonAdoptions is true.
        if (isUnique && !isQueryable) {
            throw new MappingException(NLS.bind("Unique properties must be queryable: {0}",
                getFeatureMessageLabel(attr.getEContainingClass(), attr)));
        }

        if (attr.isMany()) {
            throw new MappingException(NLS.bind("Multi-valued attributes are not supported: {0}",
                getAttributeMessageLabel(attr)));
        }

        if (isQueryable && attr.getEType() == EcorePackage.eINSTANCE.getEString()) {
            // Report on invalid large string properties which were tagged as
            // queryable.
            ItemUtil.StringSize size = ItemUtil.getStringSize(attr);
            if (size == ItemUtil.StringSize.LARGE) {
                String msg = "LARGE string attribute \"{0}\" can not be queryable.\n" +//$NON-NLS-1$
                "  The storage model for package \"{1}\" must be updated and regenerated."; //$NON-NLS-1$ 
                msg = NLS.bind(msg, getAttributeMessageLabel(attr), getEPackage().getNsURI());

                LOG.error(msg);

                if (Adoptions.shouldFailForNonAdoptions()) {
                    throw new MappingException(msg);
                }
            }
        }
    }

    private void handleInvalidJDBCType(EAttribute attr) throws MappingException {
        throw new MappingException(
            NLS.bind("Unable to map attribute because the data type is not mapped to a JDBC type: {0}",
                getAttributeMessageLabel(attr)));
    }

    private void handleInvalidDataType(EAttribute attr) throws MappingException {
        throw new MappingException(
            NLS.bind("Unable to map attribute because the data type is not recognized or supported: {0}",
                getAttributeMessageLabel(attr)));
    }

    protected FeatureMap createSingleValuedFeatureMap(EReference ref, AbstractORMap parentMap) {
        // The reference's kind is derived from its target by getFeatureKind.
        return createSingleValuedFeatureMap(ref, parentMap, getFeatureKind(ref));
    }

    protected FeatureMap createSingleValuedFeatureMap(EAttribute attr, AbstractORMap parentMap) {
        return createSingleValuedFeatureMap(attr, parentMap, FeatureKind.ATTRIBUTE_LITERAL);
    }

    protected FeatureMap createSingleValuedFeatureMap(EStructuralFeature feature, AbstractORMap parentMap,
            FeatureKind kind) {
        FeatureMap featureMap = RDBMAP_FACTORY.createSingleValuedFeatureMap();
        featureMap.setFeature(feature);
        featureMap.setKind(kind);
        // The map joins its parent's feature list; single-valued features share their parent's
        // table.
        parentMap.getFeatureMaps().add(featureMap);
        return featureMap;
    }

    protected ColumnMap primCreateColumnMap(AbstractORMap parentMap, EDataType type, String columnName,
            boolean nullable) throws MappingException {
        // The column is created in the table behind parentMap, which subclass contributions and
        // single-valued feature maps share with their owner. The column map itself is registered
        // on parentMap.
        Table owningTable = parentMap.getTableMap().getTable();
        Column aCol = createColumn(owningTable, type, columnName, nullable);
        ColumnMap colMap = RDBMAP_FACTORY.createColumnMap();
        colMap.setColumn(aCol);
        parentMap.getColumnMaps().add(colMap);
        return colMap;
    }

    protected Column createColumn(Table owningTable, EDataType type, String columnName, boolean nullable) throws MappingException {
        return tableHelper.createColumn(owningTable, type, columnName, nullable);
    }

    protected Column createStringColumn(Table table, String string, int i, boolean nullable) throws MappingException {
        return tableHelper.createStringColumn(table, string, i, nullable);
    }

    protected boolean getIsNullableNecessary(AbstractORMap parentMap, EStructuralFeature feature) {
        // A null feature counts as required. Optional features are always nullable. A required
        // feature inside a map that is not required in the table, such as a subclass contribution,
        // is nullable too.
        boolean featureRequired = feature == null || feature.isRequired();
        if (!featureRequired) {
            return true;
        }
        // A required feature is still nullable if its parent is not required in the table
        return !parentMap.isRequiredInTable();
    }

    protected void mapReference(EReference reference, AbstractORMap parentMap) throws MappingException {
        boolean isItemRef = genContext.isItemOrHandle(reference);
        // validate either throws or returns true, so this early return is not taken with the shown
        // implementation.
        if (!validate(reference, isItemRef)) {
            return;
        }

        FeatureMap childMap = null;

        if (reference.isMany()) {
            childMap = createMultiValuedFeatureMap(reference, parentMap);
        } else {
            childMap = createSingleValuedFeatureMap(reference, parentMap);
        }

        // The target's features are mapped before the relationship is created, so key columns such
        // as the helper's internal id already exist.
        mapFeatures(reference, childMap, isItemRef);

        if (reference.isMany()) {
            createRelationship(parentMap, (MultivaluedFeatureMap) childMap);
            addParentKeyIndex(((MultivaluedFeatureMap) childMap).getChildTableMap());
            addRootKeyIndex(((MultivaluedFeatureMap) childMap).getChildTableMap());
        } else {
            // Single-valued item references get a foreign key index only when the whole chain of
            // enclosing features is queryable.
            if (isQueryable(reference, childMap) && childMap.isItemRef()) {
                addIndexForQueryableReference(childMap, genContext.isUnique(reference));
            }
        }
    }

    protected boolean validate(EReference reference, boolean isItemRef) throws MappingException {
        // Item references must not be containment, and helper references must be. A non-unique
        // collection only logs a warning.
        if (reference.isContainment()) {
            if (isItemRef) {
                throw new MappingException(NLS.bind("A reference to an Item must not be containment: {0}",
                    getFeatureMessageLabel(reference.getEContainingClass(), reference)));
            }
        } else {
            if (!isItemRef) {
                throw new MappingException(NLS.bind("A reference to a helper must be containment: {0}",
                    getFeatureMessageLabel(reference.getEContainingClass(), reference)));
            }
        }

        if (reference.isMany() && !reference.isUnique()) {
            // Warn on non-unique -- allow the generator to continue by
            // returning true.
            warnAboutNonUniqueReference(reference);
        }

        return true;
    }

    protected void warnAboutNonUniqueReference(EReference reference) {
        LOG.warn("Reference should be marked unique, because duplicates will cause runtime exceptions: " +//$NON-NLS-1$
                getFeatureMessageLabel(reference.getEContainingClass(), reference));
    }

    public String getAttributeMessageLabel(EAttribute attribute) {
        EClass containingClass = attribute.getEContainingClass();
        // Example: attribute "name" of type EString in class "Task" gives "Task#name (EString)".
        return NLS.bind("{0} ({1})", getFeatureMessageLabel(containingClass, attribute),
                attribute.getEAttributeType().getName());
    }

    private String getFeatureMessageLabel(EClass eClass, EStructuralFeature feature) {
        return NLS.bind("{0}#{1}", eClass.getName(), feature.getName());
    }

    /**
     * {@inheritDoc}
     */
    public SchemaMap getSchemaMap() throws MappingException {
        // Callers are serialized, so concurrent first calls map only once, and later calls return
        // the stored map.
        synchronized (schemaMapLock) {
            if (this.schemaMap == null) {
                boolean mapped = false;
                try {
                    doTopDownMapping();
                    mapped = true;
                } finally {
                    // A failed mapping resets the field, so a partly built map is never returned
                    // and the next call starts over.
                    if (!mapped) {
                        // Drop the partly built map so the next call maps again.
                        this.schemaMap = null;
                    }
                }
            }
            return this.schemaMap;
        }
    }

    public SchemaMap getSchemaMapForCustomTables() throws MappingException {
        synchronized (schemaMapLock) {
            // Builds a temporary schema holding only the custom tables and returns it. The finally
            // block restores the previous field value after the return value is computed, so a
            // cached full map is unaffected. Each call builds a new map.
            final SchemaMap rememberedSchemaMap = schemaMap;
            try {
                initSchemaMap();

                addCustomTables();

                return schemaMap;
            } finally {
                schemaMap = rememberedSchemaMap;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public String[] getObsoleteCustomTableNames() {
        // This provider reports no obsolete custom tables.
        return new String[0];
    }

    @Override
	public String toString() {
        // Identifies the provider by its package namespace URI.
        return NLS.bind("ComponentORMProvider({0})", this.verticalPackage.getNsURI()); //$NON-NLS-1$
    }
}
