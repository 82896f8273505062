/*
 * Builds, for one EMF package, the relational schema map that stores its Item types, and hands out
 * the mediator services that read and write them. getSchemaMap runs the top-down mapping lazily
 * under a lock. Each managed Item class becomes an ItemTableMap whose table first receives the
 * built-in root features of its kind and then its own features, while a same-package subclass
 * shares its parent's table through a discriminator column and a subclass contribution. Features
 * are mapped recursively: attributes become columns, item references become handle columns or
 * child tables, helper references become nested feature maps or child tables, and keys and indexes
 * are added as each piece appears. Mediator services are built per EClass from the
 * configuration-aware and flush-on-write settings and are cached in a concurrent map until
 * cleared.
 */
package com.ibm.team.repository.service.internal.verticalRegistry;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.internal.Adoptions;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.ConfigurationAwareMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ConfigurationAwareMigrationMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ConfigurationAwareQueryableDocumentMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.DocumentMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.FlushingMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.FullORMappingMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.GenericDocumentMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IMigrationMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.QueryableDocumentMediatorService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnKind;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureKind;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemKind;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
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
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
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
 * A component which provides metadata, including runtime settings, for
 * managing a particular domain model. 
 */
public class ComponentORMProvider implements IComponentMetadataProvider {
	/**
	 * RDB_FACTORY builds the physical model (tables, columns); RDBMAP_FACTORY below builds the
	 * mapping objects that tie EMF features to that model.
	 */
	private static final RdbFactory RDB_FACTORY = RdbFactory.eINSTANCE;
	private static final RdbmapFactory RDBMAP_FACTORY = RdbmapFactory.eINSTANCE;
	
	private static final RepositoryPackage REPO_PKG = RepositoryPackage.eINSTANCE;
	/**
	 * Key attribute of a handle: the primary key column of a table for a class that is not
	 * configuration-aware, and the target column of every item reference.
	 */
	private static final EAttribute ITEM_ID_FEATURE = REPO_PKG.getItemHandle_ItemId();
	/**
	 * Primary key attribute of an ItemTableMap whose class is configuration-aware; see
	 * addPrimaryKey(ItemTableMap).
	 */
	private static final EAttribute STATE_ID_FEATURE = REPO_PKG.getItemHandle_StateId();
	/**
	 * A helper's key attribute: its primary key in helper collection tables, and the parent-side
	 * column of non-config-aware helper relationships.
	 */
	public static final EAttribute INTERNAL_ID_FEATURE = REPO_PKG.getHelper_InternalId();
	/**
	 * Each list holds one item kind's built-in classes, supertypes before subtypes, with the
	 * handle chain followed by the item chain. doMapItemHierarchy uses a list as a membership test
	 * to spot the top of a hierarchy, and mapBuiltinFeatures walks it in order to map the
	 * inherited columns.
	 */
	private static final List<EClass> AUDITABLE_ROOTS = new ArrayList<EClass>();
	private static final List<EClass> VERSIONABLE_ROOTS = new ArrayList<EClass>();
	private static final List<EClass> SIMPLE_ITEM_ROOTS = new ArrayList<EClass>();

	/**
	 * Mapped into every helper feature map before the helper's own class, so the internal id
	 * column exists before the helper's key is added.
	 */
	private static final EClass HELPER = REPO_PKG.getHelper();

	private static final Log LOG = LogFactory.getLog(ComponentORMProvider.class);
	
	/**
	 * Fixed names of the system columns added to child tables; the first three are created as
	 * non-null columns.
	 */
	private static final String PARENT_ID = "JZ_PARENT_ID";
	private static final String ROOT_ID = "JZ_ROOT_ID";
	private static final String POSITION = "JZ_POSITION";
	/**
	 * Also recognised as a pseudo column name in declared indices, where it resolves to the
	 * inheritance discriminator column.
	 */
	private static final String DISCRIMINATOR_BASE_NAME = "JZ_DISCRIMINATOR";

	/**
	 * Fragments for generated names: a single-valued reference "owner" gets the discriminator
	 * column "JZ_owner_DISCRIMINATOR", and an index on column C of table T is named "T_C_IDX".
	 */
	private static final String JZ = "JZ_";
	private static final String DISCRIMINATOR = "_DISCRIMINATOR";
	private static final String DISCRIM_IDX = "_DISC_IDX";
	private static final String HANDLE_IDX = "_HNDL_IDX";
	private static final String _IDX = "_IDX";

	static {
		// Static initializers run in textual order, so the three root lists declared above already
		// exist when they are filled here.
		initializeRoots();
	}
	
	/**
	 * One mediator service per EClass; putIfAbsent in getMediatorService keeps a single winner
	 * when threads race to create one.
	 */
	private final ConcurrentMap<EClass, IMediatorService> mediatorServices = new ConcurrentHashMap<EClass, IMediatorService>();

	
	/**
	 * Default used only when the flushOnWrite repository property is not set.
	 */
	private final boolean flushOnWrite = true;

	/**
	 * The package being mapped; its classifiers, annotations and super packages drive every
	 * mapping and naming decision.
	 */
	private final EPackage verticalPackage;

	/**
	 * Obtained from the manager service for this package; answers every model question (item kind,
	 * queryable, unique, subclasses) and supplies the type mapper and table-name rules.
	 */
	protected GenerationContext genContext;
	
	/**
	 * Null until getSchemaMap maps successfully. createNewTable and getExistingTableMap read this
	 * field, so it must be set before any table is created; getSchemaMapForCustomTables points it
	 * at a temporary map and then restores it.
	 */
	private SchemaMap schemaMap;
	
	/**
	 * Guards schemaMap both for lazy mapping and for the temporary swap in
	 * getSchemaMapForCustomTables.
	 */
	private final Object schemaMapLock = new Object();

	protected IMappingService mappingService;

	protected IComponentMetadataProviderManagerService cmpms;

	/**
	 * Performs the physical work of creating columns, primary keys and indexes; built from
	 * genContext in the constructor.
	 */
	private final TableCreationHelper tableHelper;

	
	/**
	 * For each item kind the handle chain is pushed first and the item chain second, so every list
	 * starts at ItemHandle-side classes and then continues with Item-side classes.
	 */
	private static void initializeRoots() {
		
		 pushHierarchy(AUDITABLE_ROOTS, REPO_PKG.getConfigurationAwareAuditableHandle(), true);
		 pushHierarchy(AUDITABLE_ROOTS, REPO_PKG.getConfigurationAwareAuditable(), false);
		 
		 pushHierarchy(VERSIONABLE_ROOTS, REPO_PKG.getUnmanagedItemHandle(), true);
		 pushHierarchy(VERSIONABLE_ROOTS, REPO_PKG.getUnmanagedItem(), false);

		 pushHierarchy(SIMPLE_ITEM_ROOTS, REPO_PKG.getConfigurationAwareSimpleItemHandle(), true);
		 pushHierarchy(SIMPLE_ITEM_ROOTS, REPO_PKG.getConfigurationAwareSimpleItem(), false);
	}
	
	/**
	 * Adds eClass after recursively adding its supertypes of the same flavour, so supertypes come
	 * first. Recursion ends at ItemHandle when handle is true and at Item otherwise. Example: a
	 * handle class C whose supertype B extends ItemHandle yields ItemHandle, B, C. In the item
	 * pass, any supertype that isHandle rejects is followed. A supertype reachable along two paths
	 * is added once per path.
	 */
	private static void pushHierarchy(List<EClass> roots, EClass eClass, boolean handle) {
		EClass root = (handle ? REPO_PKG.getItemHandle() : REPO_PKG.getItem());
		if (eClass != root) {
			List<EClass> supertypes = eClass.getESuperTypes();
			EClass supertype = null;
			for (int i = 0; i < supertypes.size(); i++) {
				supertype = supertypes.get(i);
				if (isHandle(supertype) && handle)
					pushHierarchy(roots, supertype, handle);
				else if (!isHandle(supertype) && !handle)
					pushHierarchy(roots, supertype, handle);
			}
		}
		roots.add(eClass);
	}
	
	private static boolean isHandle(EClass eClass) {
		// isSuperTypeOf also returns true for the class itself, so ItemHandle counts as a handle;
		// any class that is also an Item subtype does not.
		return (REPO_PKG.getItemHandle().isSuperTypeOf(eClass) && !REPO_PKG.getItem().isSuperTypeOf(eClass));
	}
	
	public ComponentORMProvider(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService, String packageURI) {
		// The URI must name a package already in the global EMF registry, since the delegated
		// constructor reads the package's name and namespace URI straight away.
		this(cmpms, mappingService, EPackage.Registry.INSTANCE.getEPackage(packageURI));
	}
		
	public ComponentORMProvider(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService, EPackage epackage) {
		this.cmpms = cmpms;
		this.mappingService = mappingService;
		this.verticalPackage = epackage;
		// The generation context is looked up by both the package name and the namespace URI;
		// tableHelper on the next line depends on it, so this assignment must come first.
		genContext = cmpms.getGenerationContext(epackage.getName(), epackage.getNsURI());
		this.tableHelper = new TableCreationHelper(genContext);
	}
	
    @Override
    public EPackage getEPackage() {
    	return verticalPackage;
    }

    @Override
    public IRepositoryInitializer getInitializer() {
		// No initializer is contributed for this package.
		return null;
	}

	@Override
	public String getComponentVersion() {
		// The component version is the model version registered for this package's namespace URI.
		return getModelVersion();
	}

	private String getModelVersion() {
		EPackage pkg = getEPackage();
		String modelUri = pkg.getNsURI();
		return ComponentRegistry.INSTANCE.getModelVersion(modelUri);
	}
	
    /**
     * Looks up the cache first and builds on a miss. If two threads miss together, both build, but
     * putIfAbsent keeps the first stored service and the other caller returns that one, so every
     * caller sees the same instance. A null result is not cached, so a later call tries again.
     */
    @Override
    public IMediatorService getMediatorService(EClass eClass) {
    	IMediatorService svc = mediatorServices.get(eClass);
		if (svc != null)
			return svc;
		svc = createMediatorService(eClass);
		
		if (svc == null)
			return null;
		
		IMediatorService oldSvc = mediatorServices.putIfAbsent(eClass, svc);
		if (oldSvc != null)
			return oldSvc;
		return svc;
    }
    
    @Override
    public void clearMediatorServices() {
    	// The next getMediatorService call for each class builds a new service and reads the
    	// current repository properties again.
    	mediatorServices.clear();
    }
    
	/**
	 * Adds an index afterwards only to URL attributes that must be indexed for hashing. The
	 * attribute must also be queryable through its whole path and must not be a key attribute;
	 * anything else returns without change. The column is found again by the same logical name
	 * that mapAttribute gave it.
	 */
	@Override
	public void updateConditionalIndexes(TableMap parentMap, FeatureMap feature) throws InternalRepositoryException {
		if (! (feature.getFeature() instanceof EAttribute))
			return;
		EAttribute attr = (EAttribute) feature.getFeature();
		if (!isForcedIndexedUrlColumn(attr))
			return;
		if (!isQueryable(attr, parentMap))
			return;
		if (isKeyAttribute(attr))
			return;

		String desiredName = getDesiredNameForAttributeColumn(feature, attr);
		ColumnMap colMap = null;
		for (ColumnMap candidateColMap: feature.getColumnMaps()) {
			if (candidateColMap.getColumn().getLogicalName().equals(desiredName)) {
				colMap = candidateColMap;
				break;
			}
		}
		// The feature map was expected to hold a column under the desired name; if none matches,
		// the mapping no longer fits this attribute.
		if (colMap == null)
			throw new InternalRepositoryException("Did not find column " + desiredName + " in table " + parentMap.getTableMap().getTable().getLogicalName());

		
		// Always a non-unique index, whatever the attribute's unique flag.
		this.addIndexForQueryableAttribute(parentMap, false, colMap);
	}

	/**
	 * Hook for subclasses; by default every class gets a document mediator.
	 */
	protected IMediatorService createMediatorService(EClass eClass) {
		return createDocumentMediatorService(eClass);
	}

	/**
	 * The flushOnWrite repository property overrides the default held in flushOnWrite.
	 */
	private boolean isFlushOnWriteOn() {
		return RepositoryServiceProperties.INSTANCE.getBooleanProperty(
				"com.ibm.team.repository.service.internal.flushOnWrite", flushOnWrite);
	}
	
	/**
	 * Decision order: unmanaged classes get a plain document mediator; configuration-aware classes
	 * get the migration variant while add-tables is running and the normal config-aware service
	 * otherwise; all others get a queryable document service. Any exception, checked or not, is
	 * rethrown wrapped in a RuntimeException.
	 */
	protected IMediatorService createDocumentMediatorService(EClass eClass) {
		try {
			GenericDocumentMediatorService genericMediator = cmpms.getGenericMediatorService();
			IMediatorService svc;
			
			if (genContext.isUnmanaged(eClass)) {
	    		svc =  new DocumentMediatorService(cmpms.getMediatorDependencies(), eClass, genericMediator);
	    	} else if (shouldBeConfigurationAware(eClass)) {
	    		if (isAddTablesInProgress()) {
	    			svc = buildConfigAwareMigrationMediatorService(eClass);
	    		} else
    				svc = buildConfigAwareMediatorService(eClass);
	    	} else {
	    		svc = buildMediatorService(eClass);
	    	}
			
			boolean flushOnWriteEnabled = isFlushOnWriteOn();
			if (flushOnWriteEnabled) {
	            // The flushing wrapper goes outermost, so it sees every call before the chosen
	            // service.
	            svc = new FlushingMediatorService(svc);
	        }

	    	return svc;
		} catch (Exception ex) {
    		throw new RuntimeException(ex);
    	}

	}

	private boolean isAddTablesInProgress() {
		// Property read on every build; services already cached keep the variant chosen when they
		// were created until clearMediatorServices is called.
		return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.executingAddTables", false);
	}

	/**
	 * The same ItemTableMap is passed to both the inner config-aware service and the queryable
	 * wrapper around it.
	 */
	private IMediatorService buildConfigAwareMediatorService(EClass eClass) throws InternalRepositoryException {
		ItemTableMap map = mappingService.getTableMapForEClass(eClass);
		IMediatorService wrappedService = new ConfigurationAwareMediatorService(cmpms.getMediatorDependencies(), 
				map, 
				eClass);
		return new ConfigurationAwareQueryableDocumentMediatorService(wrappedService, cmpms.getMediatorDependencies(), map, eClass);
	}

	private IMediatorService buildMediatorService(EClass eClass)
			throws InternalRepositoryException {
		// The table map comes from the mapping service, so building this service depends on the
		// schema mapping for the class being available there.
		ItemTableMap map = mappingService.getTableMapForEClass(eClass);
		GenericDocumentMediatorService genericMediator = cmpms.getGenericMediatorService();
		IMediatorService wrappedService = new DocumentMediatorService(cmpms.getMediatorDependencies(), 
											  				          eClass, genericMediator);
		return new QueryableDocumentMediatorService(wrappedService, cmpms.getMediatorDependencies(), map, eClass);
	}
	
	/**
	 * Builds both a configuration-unaware and a configuration-aware service for the same class.
	 * The unaware one also serves as the migration service, so the cast succeeds only if the
	 * service built by buildMediatorService implements IMigrationMediatorService; a
	 * ClassCastException is wrapped by createDocumentMediatorService.
	 */
	private IMediatorService buildConfigAwareMigrationMediatorService(EClass eClass) throws InternalRepositoryException {
		IMediatorService unawareService = buildMediatorService(eClass);
		IMediatorService awareService = buildConfigAwareMediatorService(eClass);
		
		IMigrationMediatorService migrationService = (IMigrationMediatorService) unawareService;
		return new ConfigurationAwareMigrationMediatorService(unawareService, awareService, migrationService);
	}


	private boolean shouldBeConfigurationAware(EClass eClass) {
		// Both must hold: the server as a whole is configuration-aware and the model marks this
		// class as such.
		if (SimpleServerDescription.INSTANCE.isConfigurationAware() && genContext.isConfigurationAware(eClass))
			return true;
		else 
			return false;
	}

	/**
	 * Unlike createDocumentMediatorService, this always adds the flushing wrapper and ignores the
	 * flushOnWrite property.
	 */
	protected IMediatorService createObjectRelationalMediatorService(EClass eClass) {
		ItemTableMap map = mappingService.getTableMapForEClass(eClass);
		try {
			IMediatorService svc = new FullORMappingMediatorService(map, cmpms.getMediatorDependencies());
			svc = new FlushingMediatorService(svc);
			return svc;
		} catch (InternalRepositoryException ex) {
			throw new RuntimeException(ex);
		}

	}

	public String getTeamPackageStereoTypeProperty(String propertyName) {
		return getPackageStereoTypeProperty("teamPackage", propertyName);
	}

	/**
	 * Walks from this package up through its super packages and returns the first non-empty value
	 * of the property in an annotation with the given source. Empty values are skipped and the
	 * search goes on, so the result is null or non-empty.
	 */
	private String getPackageStereoTypeProperty(String stereoType,
			String propertyName) {
		EPackage parent = verticalPackage;
		String result = null;
		do {
			EAnnotation ann = parent.getEAnnotation(stereoType);
			if (ann != null) {
				String value = ann.getDetails().get(propertyName);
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
	    // Falls back to the EMF package name when no package up the chain sets a prefix.
	    String clientPackagePrefix = getTeamPackageStereoTypeProperty("clientPackagePrefix");
        if (clientPackagePrefix == null || clientPackagePrefix.length() == 0)
            clientPackagePrefix = verticalPackage.getName();	    
	    return clientPackagePrefix;
	}

	private String getClientPackageSuffix() {
	    // Same fallback as for the prefix: without a suffix property the package name is used.
	    String clientPackagePrefix = getTeamPackageStereoTypeProperty("clientPackageSuffix");
        if (clientPackagePrefix == null || clientPackagePrefix.length() == 0)
            clientPackagePrefix = verticalPackage.getName();        
        return clientPackagePrefix;
	}
	
	@Override
	public String getJavaURI() {
	    // Example: with clientBasePackage "base", package name "model" and no prefix or suffix
	    // set, the package name is "base.model.model", which becomes "base/model/model/" here, and
	    // the result is that path followed by the valid type name made from "model" plus
	    // "Package".
	    String generatedBasePackageName = getGeneratedClientPackageName() + '.';
	    generatedBasePackageName = generatedBasePackageName.replace('.', '/');

        String clientPackagePrefix = getClientPackagePrefix();

        String emfPackageName = ServerCodeGenUtilities.INSTANCE
                .asValidJavaTypeName(clientPackagePrefix) + "Package";

        return generatedBasePackageName + emfPackageName;
	}

	public String getGeneratedClientPackageName() {
		// Never an empty string: getPackageStereoTypeProperty skips empty values, so an unset base
		// gives null and the name starts directly with the package name.
		String clientBasePackageName = getTeamPackageStereoTypeProperty("clientBasePackage");

		if (clientBasePackageName == null) {
			clientBasePackageName = "";
		} else {
		    clientBasePackageName += '.';
		}
		// The EMF package name is always inserted between the base and the suffix.
		clientBasePackageName += verticalPackage.getName() + '.';

		String clientPackageSuffix = getClientPackageSuffix();
		if (clientPackageSuffix != null) {
			clientBasePackageName += clientPackageSuffix;
		}

		// The assembled dotted string is passed through the package-name rules of
		// ServerCodeGenUtilities before it is returned.
		return ServerCodeGenUtilities.INSTANCE.asValidJavaPackageName(clientBasePackageName);
	}

	/**
	 * A package without classifiers returns before initSchemaMap, leaving schemaMap null, so
	 * getSchemaMap returns null and tries again on its next call. Otherwise the schema map is
	 * created, all Item types are mapped, and custom tables are added last into the same schema.
	 */
	private void doTopDownMapping() throws MappingException {
		if (verticalPackage.getEClassifiers().isEmpty()) {
			return;
		}
		initSchemaMap();
		LOG.debug(NLS.bind("***Beginning mapping for package {0}***",
				verticalPackage));
		mapItemTypes();
		LOG.debug(NLS.bind("***Finished mapping for package {0}***",
				verticalPackage));
		addCustomTables();
	}
	
	/**
	 * Hook for subclasses to add tables to the schema after all Item types are mapped.
	 */
	protected void addCustomTables() throws MappingException {
		// do nothing; derived classes can override as necessary
	}

	/**
	 * A new schema and map are created on each call and replace the current field, which
	 * getSchemaMapForCustomTables relies on and later undoes.
	 */
	private void initSchemaMap() throws MappingException {
		SchemaMap map = RDBMAP_FACTORY.createSchemaMap();
		Schema schema = createSchema();
		map.setSchema(schema);
		map.setEPackage(getEPackage());
		schemaMap = map;
	}

	protected Schema createSchema() throws MappingException {
        return genContext.createSchema();
	}

	/**
	 * Map all of the Items in the package.
	 */
	private void mapItemTypes() throws MappingException  {
		// Classifiers are visited in package order; unmanaged Items and non-Item classes get no
		// tables here.
		EClassifier classifier = null;
		List<EClassifier> classifiers = verticalPackage.getEClassifiers();
		for (int i = 0; i < classifiers.size(); i++) {
			classifier = classifiers.get(i);
			if (classifier instanceof EClass) {
				EClass clazz = (EClass) classifier;
				if (genContext.isItem(clazz) && !genContext.isUnmanaged(clazz))
					mapItemType(clazz);
			}
		}
	}

	/**
	 * Lookup in the schema map being built; null when no table map exists yet for the class.
	 */
	protected ItemTableMap getExistingTableMap(EClass itemClass) {
		return schemaMap.getTableMap(itemClass);
	}
	
	protected void mapItemType(EClass itemClass) throws MappingException {
		// A class may already be mapped because mapping one of its subclasses maps it first;
		// mapping it twice would add a second table.
		ItemTableMap existing = getExistingTableMap(itemClass);
		if (existing == null) {
			doMapItemType(itemClass);
		} 
	}

	/**
	 * Map an Item that has not already been mapped.
	 */
	protected ItemTableMap doMapItemType(EClass eClass)
			throws MappingException {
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
			throw new MappingException(NLS.bind("Item subclasses should extend one of {0}, {1} or {2}: {3}",
					GenerationContext.AUDITABLE.getName(),
					new Object[] { GenerationContext.SIMPLEITEM.getName(), GenerationContext.UNMANAGED_ITEM.getName(),
					eClass.getName() }));
		}

		// Starts the hierarchy walk at the class's logical supertype, with no table map yet.
		EClass supertype = genContext.getLogicalSupertype(eClass);
		return doMapItemHierarchy(null, supertype, eClass, itemKind, roots);
	}

	/**
	 * Builds the "V" table holding one row per state of a configuration-aware item in a
	 * configuration. Only PREV_CONFIG_ID may be null.
	 */
	private Table doCreateVersionTable(EClass eClass) throws MappingException {
		Table versionTable = createNewTable(versionTableNameForEClass(eClass));
		Column itemIdColumn = createColumn(versionTable,
				DataTypeMapper.UUID, "ITEM_ID", false);
		Column stateIdColumn = createColumn(versionTable,
				DataTypeMapper.UUID, "STATE_ID", false);
		Column configIdColumn = createColumn(versionTable,
				DataTypeMapper.UUID, "CONFIG_ID", false);
		Column isCurrentColumn = createColumn(versionTable, EcorePackage.eINSTANCE.getEBoolean(), "IS_CURRENT", false);
		Column createdColumn = createColumn(versionTable, DataTypeMapper.TIMESTAMP, "CREATED", false);
		Column prevConfigIdColumn = createColumn(versionTable,
				DataTypeMapper.UUID, "PREV_CONFIG_ID", true);

		// Primary key is (STATE_ID, CONFIG_ID, CREATED); the same state can appear in several
		// configurations and at several creation times.
		addPrimaryKey(versionTable, stateIdColumn, configIdColumn, createdColumn);
		// ensure we can efficiently find current item in the given configuration
		addIndex(versionTable, new Column[] { configIdColumn, isCurrentColumn }, "config_id_current", false);
		// ensure we can query for things by created
		addIndex(versionTable, new Column[] { createdColumn }, "created", false, true);
		// ensure we can quickly find next state
		addIndex(versionTable, new Column[] { prevConfigIdColumn }, "prev_config_id", false);
		// ensure we can quickly look up by ItemId and ConfigId
		addIndex(versionTable, new Column[] { itemIdColumn, configIdColumn, createdColumn }, "item_config_created", false);

		return versionTable;
	}


	private String versionTableNameForEClass(EClass eClass) {
		// Example: class "Task" gets version table "VTask".
		return "V" + eClass.getName();
	}

	/**
	 * Handles three cases. When the superclass is a root, a new table is created. When the
	 * superclass sits in the same package and its own supertype is a root, the superclass is
	 * mapped (or reused) and the subclass is added to its table behind a discriminator. Anything
	 * deeper or in another package fails. Example: Sub extends Base extends a root; mapping Sub
	 * maps Base first, so both share Base's table.
	 */
	protected ItemTableMap doMapItemHierarchy(ItemTableMap tableMap,
			EClass superclass, EClass subclass, ItemKind kind, List<EClass> roots)
			throws MappingException {
		if (tableMap == null) {
			// The existence check runs only on the first call; the recursive call from below also
			// passes null, so an already mapped superclass is reused rather than built twice.
			tableMap = getExistingTableMap(subclass);
			if (tableMap != null)
				return tableMap;
		}
		
		EClass grandParentType = null;
		if (roots.contains(superclass)) {
			tableMap = createItemTableMap(subclass, kind);
			// Built-in root features come first, so the key columns exist before the class's own
			// features and indices are added.
			mapBuiltinFeatures(roots, tableMap);
			mapType(subclass, tableMap);
			// The version table is only added for the top class of a hierarchy, since subclasses
			// share this table map.
			if(shouldBeConfigurationAware(subclass))
				tableMap.setVersionTable(doCreateVersionTable(subclass));
		} else if (!superclass.getEPackage().equals(subclass.getEPackage())) {
			throw new MappingException(NLS.bind(
					"The superclass ({0}) of ({1}) is not in the same package",
					superclass.getName(), subclass.getName()));
		} else {
			grandParentType = genContext.getLogicalSupertype(superclass);
			if (roots.contains(grandParentType)) {
				tableMap = doMapItemHierarchy(tableMap, grandParentType,
						superclass, kind, roots);
				// Reuses an existing discriminator column, so several subclasses of the same
				// parent share one.
				addInheritanceDiscriminatorColumn(tableMap);
				SubclassContributionMap childMap = createSubclassContribution(
						tableMap, subclass);
				mapType(subclass, childMap);
			} else {
				throw new MappingException(
						NLS
								.bind(
										"Item hierarchies are only allowed to be two levels below the root types: {0}",
										subclass.getName()));
			}
		}
		return tableMap;
	}

	protected SubclassContributionMap createSubclassContribution(
			ItemTableMap tableMap, EClass subclass) {
		// A subclass contribution holds the subclass's feature maps while its columns go into the
		// parent's table.
		SubclassContributionMap child = RDBMAP_FACTORY
				.createSubclassContributionMap();
		child.setSubClass(subclass);
		tableMap.getSubclassContributions().add(child);
		return child;
	}

	protected ItemTableMap createItemTableMap(EClass eClass, ItemKind kind)
			throws MappingException {
		// Table logical name is the class name; the DB name comes from createNewTable.
		Table aTable = createNewTable(eClass.getName());
		ItemTableMap map = RDBMAP_FACTORY.createItemTableMap();
		schemaMap.getRoots().add(map);
		map.setItemClass(eClass);
		map.setTable(aTable);
		// Depth 1 marks an item table; child tables count up from here.
		map.setDepth(1);
		map.setKind(kind);
		return map;
	}

	/**
	 * Strips the owning table's path from the feature path. Example: table path "T" and feature
	 * path "T.a.b" give "a.b"; a path not starting with "T." is kept whole.
	 */
	protected String getDesiredNameForAttributeColumn(FeatureMap featureMap,
			EAttribute attr) {
		TableMap owningTable = featureMap.getTableMap();
		String owningTablePath = owningTable.computeFeaturePath();
		String featurePath = featureMap.computeFeaturePath();
		if (featurePath.startsWith(owningTablePath + '.')) // chop off first leg
														   // of path
			featurePath = featurePath.substring(owningTablePath.length() + 1);
		return featurePath;
	}

	/**
	 * Item references are built-in, hierarchy (target has same-package subclasses) or plain;
	 * helper references are hierarchy or plain. Facade references are judged by their target
	 * class.
	 */
	protected FeatureKind getFeatureKind(EReference ref) {
		boolean isItemRef = genContext.isItemOrHandle(ref);
		if (isItemRef) {
			if (genContext.isBuiltInItemType(ref)) {
				return FeatureKind.ITEM_BUILTIN_LITERAL;
			} else if (genContext.hasSubclassesInSamePackage(ItemUtil.getTargetClassIfFacade(ref))) {
				return FeatureKind.ITEM_HIERARCHY_LITERAL;
			} else {
				return FeatureKind.ITEM_LITERAL;
			}
		} else {
			if (genContext.hasSubclassesInSamePackage(ItemUtil.getTargetClassIfFacade(ref))) {
				return FeatureKind.HELPER_HIERARCHY_LITERAL;
			} else {
				return FeatureKind.HELPER_LITERAL;
			}
		}
	}

	protected MultivaluedFeatureMap createMultiValuedFeatureMap(EReference ref,
			AbstractORMap parentMap) throws MappingException {
		FeatureKind kind = getFeatureKind(ref);
		return createMultiValuedFeatureMap(ref, parentMap, kind);
	}

	protected MultivaluedFeatureMap createMultiValuedFeatureMap(EAttribute attr,
			AbstractORMap parentMap) throws MappingException {
		return createMultiValuedFeatureMap(attr, parentMap, FeatureKind.ATTRIBUTE_LITERAL);
	}

	/**
	 * The feature map is attached to its parent before the child table is created, since naming
	 * and depth read the path and table depth through the parent.
	 */
	protected MultivaluedFeatureMap createMultiValuedFeatureMap(
			EStructuralFeature feature, AbstractORMap parentMap, FeatureKind kind)
			throws MappingException {
		MultivaluedFeatureMap featureMap = RDBMAP_FACTORY
				.createMultivaluedFeatureMap();
		featureMap.setFeature(feature);
		featureMap.setKind(kind);
		parentMap.getFeatureMaps().add(featureMap);
		createChildTableMap(parentMap, featureMap);
		return featureMap;
	}

	/**
	 * The table is added to the current schemaMap, so initSchemaMap must have run. The logical
	 * name stays as given, while the DB name is whatever genContext.asValidTableName makes of it.
	 */
	protected Table createNewTable(String baseName) throws MappingException  {
		Table table = RDB_FACTORY.createTable();
		schemaMap.getSchema().getTables().add(table);

		String uniqueName = genContext.asValidTableName(baseName);
		table.setLogicalName(baseName);
		table.setDbName(uniqueName);
		return table;
	}

	protected ChildTableMap primCreateChildTableMap(AbstractORMap parentMap,
			MultivaluedFeatureMap featureMap) throws MappingException {
		// The child table is named after the full feature path of the multi-valued feature.
		Table childTable = createNewTable(featureMap.computeFeaturePath());
		ChildTableMap childTableMap = RDBMAP_FACTORY.createChildTableMap();
		childTableMap.setTable(childTable);
		// Example: a collection on an item table (depth 1) gets depth 2, and a collection inside a
		// helper in that collection gets depth 3.
		childTableMap.setDepth(parentMap.getTableMap().getDepth() + 1);
		featureMap.setChildTableMap(childTableMap);
		return childTableMap;
	}

	/**
	 * Every child table gets its system columns right after creation, before any feature columns.
	 */
	protected ChildTableMap createChildTableMap(AbstractORMap parentMap,
			MultivaluedFeatureMap featureMap) throws MappingException {
		ChildTableMap childTableMap = primCreateChildTableMap(parentMap,
				featureMap);
		addSystemColumns(childTableMap, parentMap.getTableMap());

		return childTableMap;
	}

	/**
	 * The child side is always the child table's parent key column. On the parent side, a subclass
	 * contribution is replaced by its parent map. A helper reference under a configuration-aware
	 * item, or a configuration-aware item itself, uses the collection id column; other helper
	 * references use the helper's internal id columns, and everything else uses the parent table's
	 * primary key.
	 */
	protected void createRelationship(AbstractORMap parentMap,
			MultivaluedFeatureMap childMap) {
		// mapReference calls this only after mapFeatures, which adds the child-collection-id
		// column for configuration-aware owners.
		TableMap parentTableMap = parentMap.getTableMap();
		ChildTableMap childTableMap = childMap.getChildTableMap();

		Relationship relationship = RDBMAP_FACTORY.createRelationship();
		childMap.setOwningRelationship(relationship);
		relationship.setParent(parentTableMap);
		relationship.setChild(childTableMap);
		relationship.getChildColumns().add(childTableMap.getParentKeyColumn());
		List parentColumns;
		AbstractORMap mapToCheck = parentMap instanceof SubclassContributionMap ? ((SubclassContributionMap)parentMap).getParent() : parentMap;
		
		if (mapToCheck instanceof FeatureMap && ((FeatureMap)mapToCheck).isHelperRef()) {
			AbstractORMap mapToCheckParent = ((FeatureMap)mapToCheck).getParent();
			if (mapToCheckParent instanceof ItemTableMap && shouldBeConfigurationAware(((ItemTableMap)mapToCheckParent).getItemClass())) {
				parentColumns = (Collections.singletonList(childMap.getCollectionIdColumn()));	
			} else {
				parentColumns = mapToCheck.getFeatureMap(RepositoryPackage.eINSTANCE.getHelper_InternalId()).getColumnMaps();	
			}
		} else if (mapToCheck instanceof ItemTableMap && shouldBeConfigurationAware(((ItemTableMap)mapToCheck).getItemClass())) {
			parentColumns = (Collections.singletonList(childMap.getCollectionIdColumn()));
		} else {
			parentColumns = parentTableMap.getPrimaryKeyColumns();
		}
		
		relationship.getParentColumns().addAll(parentColumns);
	}

	protected void addSystemColumns(ChildTableMap childTableMap,
			TableMap parentTableMap) throws MappingException {
		// Every child table gets a parent id; only tables nested below a child (depth above 2)
		// also carry the id of their root row.
		addParentIDColumn(childTableMap);
		if (childTableMap.getDepth() > 2) {// special column is added to
			// support index on root
			addRootIDColumn(childTableMap);
		}

		// The position column and its unique index on (parent key, position) are added only when
		// the hook below returns true.
		if (shouldPersistPosition(childTableMap)) {
			addPositionColumn(childTableMap);
			addIndex(
					childTableMap,
					new ColumnMap[] { childTableMap.getParentKeyColumn(),
							childTableMap.getPositionColumn() },
					"POSITION_INDX", true);
		}
	}
	
	/**
	 * Hook; by default no position column is stored.
	 */
	protected boolean shouldPersistPosition(ChildTableMap childTableMap) {
		return false;
	}

	/**
	 * Non-null UUID column tagged as the parent key; addPrimaryKeyForHandle, addParentKeyIndex and
	 * createRelationship find it through getParentKeyColumn.
	 */
	protected void addParentIDColumn(AbstractORMap ownerMap)
			throws MappingException {

		ColumnMap discrimColMap = primCreateColumnMap(ownerMap,
				DataTypeMapper.UUID, PARENT_ID, false);
		discrimColMap.setKind(ColumnKind.PARENT_KEY_LITERAL);
	}

	/**
	 * Non-null UUID column tagged as the root key; addRootKeyIndex and addPrimaryKeyForHandle look
	 * it up at depths above 2.
	 */
	protected void addRootIDColumn(ChildTableMap ownerMap)
			throws MappingException  {

		ColumnMap discrimColMap = primCreateColumnMap(ownerMap,
				DataTypeMapper.UUID, ROOT_ID, false);
		discrimColMap.setKind(ColumnKind.ROOT_KEY_LITERAL);
	}

	protected void addPositionColumn(ChildTableMap ownerMap)
			throws MappingException {

		ColumnMap discrimColMap = primCreateColumnMap(ownerMap,
				EcorePackage.eINSTANCE.getEInt(), POSITION, false);
		discrimColMap.setKind(ColumnKind.POSITION_LITERAL);
	}

	/**
	 * The target id of an item reference is the item id column in the reference's own feature map.
	 */
	protected ColumnMap getTargetIdColumnForReference(AbstractORMap ownerMap,
			EReference ref) {
		FeatureMap featureMap = ownerMap.getFeatureMap(ref);
		return getAttributeColumn(featureMap, ITEM_ID_FEATURE);
	}

	/**
	 * The feature must already be mapped on ownerMap; only its first attribute column is returned.
	 */
	protected ColumnMap getAttributeColumn(AbstractORMap ownerMap,
			EAttribute keyAttr) {
		FeatureMap featureMap = ownerMap.getFeatureMap(keyAttr);
		return featureMap.getFirstAttributeColumn();
	}

	
	/**
	 * Configuration-aware tables are keyed by state id, others by item id; configuration-aware
	 * tables also get a non-unique item id index. mapBuiltinFeatures calls this once per root
	 * class, so the key attribute's feature map must exist after the first root is mapped.
	 */
	protected void addPrimaryKey(ItemTableMap tableMap) throws MappingException {
		EAttribute primaryKeyAttrib = (shouldBeConfigurationAware(tableMap.getItemClass()) ? STATE_ID_FEATURE : ITEM_ID_FEATURE); 
		ColumnMap colMap = getAttributeColumn(tableMap, primaryKeyAttrib);
		addPrimaryKey(tableMap, new ColumnMap[] { colMap });
		if (shouldBeConfigurationAware(tableMap.getItemClass())) {
			ColumnMap itemIdColumn = getAttributeColumn(tableMap, ITEM_ID_FEATURE);
			addIndex(tableMap, itemIdColumn, false);
		}
	}
	
	protected void addPrimaryKey(Table table, Column... columns) throws MappingException {
		tableHelper.addPrimaryKey(table, columns);
	}

	/**
	 * Fails with IllegalStateException before touching the table if any column map has no column.
	 */
	protected void addPrimaryKey(TableMap tableMap, ColumnMap[] colMaps) throws MappingException {
		Column[] cols = new Column[colMaps.length];
		for (int i = 0; i < cols.length; i++) {
			if (colMaps[i].getColumn() == null)
				throw new IllegalStateException("Column should not be null");
			else
				cols[i] = colMaps[i].getColumn();
		}
		addPrimaryKey(tableMap.getTable(), cols);
	}

	/**
	 * Helper collection rows are keyed by internal id, joined by the parent key when the owning
	 * item is configuration-aware.
	 */
	protected void addPrimaryKeyForHelper(ChildTableMap tableMap, boolean configAware)
			throws MappingException {
		ColumnMap idKey = getAttributeColumn(tableMap.getFeatureMap(), INTERNAL_ID_FEATURE);
		ColumnMap[] columnMaps;
		if (configAware) {
			columnMaps = new ColumnMap[] { idKey, tableMap.getParentKeyColumn() };
		} else {
			columnMaps = new ColumnMap[] { idKey };
		}
		addPrimaryKey(tableMap, columnMaps);
	}

	/**
	 * Handle collection rows are keyed by (parent, target item id); below depth 2 in
	 * configuration-aware items the root key is added as well.
	 */
	protected void addPrimaryKeyForHandle(ChildTableMap tableMap)
			throws MappingException {
		ColumnMap parentKey = tableMap.getParentKeyColumn();
		ColumnMap childKey = getAttributeColumn(
				tableMap.getFeatureMap(), ITEM_ID_FEATURE);
		EClass containingClass = tableMap.getTopLevelEClass();
		ColumnMap indexColumns[] = (tableMap.getDepth() > 2 && shouldBeConfigurationAware(containingClass)) ? 
				new ColumnMap[] { parentKey, childKey, tableMap.getRootKeyColumn() } :
			    new ColumnMap[] { parentKey, childKey };
		addPrimaryKey(tableMap, indexColumns);
	}

	/**
	 * Returns the existing discriminator when present, so the call is idempotent. A new column is
	 * nullable only when the owner map is inlined.
	 */
	protected ColumnMap addInheritanceDiscriminatorColumn(AbstractORMap ownerMap)
			throws MappingException  {
		// 1 is the inheritance discriminator column kind
		ColumnMap discrimColMap = ownerMap
				.findColumnByKind(1);
		if (discrimColMap == null) {
			discrimColMap = primCreateColumnMap(ownerMap, EcorePackage.eINSTANCE
					.getEInt(), DISCRIMINATOR_BASE_NAME, ownerMap.isInlined());
			discrimColMap.setKind(ColumnKind.INHERITANCE_DISCRIMINATOR_LITERAL);
		}
		return discrimColMap;
	}

	/**
	 * A many-valued reference names the column in its own child table, while a single-valued one
	 * names it after the feature in the shared table. Passing no feature makes nullability depend
	 * only on whether the owner is required in its table.
	 */
	protected void addReferenceDiscriminatorColumn(FeatureMap ownerMap)
			throws MappingException {
		String discrimName;
		if (ownerMap.isMany())
			discrimName = DISCRIMINATOR_BASE_NAME;
		else
			discrimName = JZ + ownerMap.getFeature().getName() + DISCRIMINATOR;
		boolean nullable = getIsNullableNecessary(ownerMap, null);
		ColumnMap discrimColMap = primCreateColumnMap(ownerMap,
				EcorePackage.eINSTANCE.getEInt(), discrimName, nullable);
		discrimColMap.setKind(ColumnKind.REFERENCE_TARGET_DISCRIMINATOR_LITERAL);
	}

	/**
	 * Roots are in supertype-first order, so inherited key features are mapped before the primary
	 * key is added for each root.
	 */
	protected void mapBuiltinFeatures(List<EClass> roots, ItemTableMap tableMap)
			throws MappingException {
		for (EClass builtInType : roots) {
			mapType(builtInType, tableMap);
			addPrimaryKey(tableMap);
		}
	}

	/**
	 * Features, then declared indices, then custom indices: indices need the columns to exist. A
	 * failure is rewrapped with the type name, so nested types give a chain of messages.
	 */
	protected void mapType(EClass eClass, AbstractORMap parentMap)
			throws MappingException  {
		try {
			mapFeatures(eClass, parentMap);
			addDeclaredIndices(eClass, parentMap);
			addCustomIndices(eClass, parentMap);
		} catch (MappingException exp) {
			String msg = NLS.bind(
					"Mapping the \"{0}\" type failed", eClass.getName());
			throw new MappingException(msg, exp);
		}
	}

	protected void mapFeatures(EClass eClass, AbstractORMap parentMap)
			throws MappingException {
		List features = eClass.getEStructuralFeatures();
		mapFeatures(parentMap, features);
	}

	protected void mapFeatures(AbstractORMap parentMap, List features) throws MappingException {
		EStructuralFeature feature = null;
		for (int i = 0; i < features.size(); i++) {
			feature = (EStructuralFeature) features.get(i);
			mapFeature(feature, parentMap);
		}
	}

	protected void mapHelperFeatures(EClass helperClass, FeatureMap childMap)
			throws MappingException {
		// Only direct supertypes are checked, so Helper must be named as an immediate supertype.
		EList list = helperClass.getESuperTypes();
		if (!list.contains(REPO_PKG.getHelper())) {
			throw new MappingException(
					NLS
							.bind(
									"All helper classes must have Helper as a supertype: \"{0}\" at \"{1}\"",
									helperClass.getName(), childMap
											.computeFeaturePath()));
		}

		if (genContext.hasSubclassesInSamePackage(helperClass)) {
			throw new MappingException(
					NLS
							.bind(
									"Inheritance is not supported in helper types:  \"{0}\" at \"{1}\"",
									helperClass.getName(), childMap
											.computeFeaturePath()));
		}
		// Must run before any mapping of this helper, so a self-referencing helper cannot recurse
		// forever.
		verifyNoCircularReferences(helperClass, childMap);
		// Helper's own features, including the internal id, are mapped first because the primary
		// key below needs that column.
		mapType(HELPER, childMap);
		if (childMap.isMany()) {
			boolean configAware = shouldBeConfigurationAware(childMap.getTableMap().getTopLevelEClass());
			addPrimaryKeyForHelper(((MultivaluedFeatureMap) childMap)
					.getChildTableMap(), configAware);
			addChildCollectionIdColumn(childMap);
		}
		// The helper class's own features go in last, after the key and collection id exist.
		mapType(helperClass, childMap);
	}

	/**
	 * Walks up through enclosing feature maps only and stops at the first table map or subclass
	 * contribution. Mapping fails if any enclosing reference targets the same helper class, such
	 * as a helper that contains itself.
	 */
	private void verifyNoCircularReferences(EClass helperClass,
			FeatureMap childMap) throws MappingException {
		AbstractORMap parent = childMap.getParent();
		while (parent != null ) {
			if (parent instanceof FeatureMap) {
				FeatureMap parentFeatureMap = (FeatureMap) parent;
				EStructuralFeature feature = parentFeatureMap.getFeature();
				if (feature instanceof EReference) {
					if (ItemUtil.getTargetClassIfFacade( (EReference) feature).equals(helperClass)) {
						throw new MappingException(
								NLS
										.bind(
												"A recursive helper reference was detected: {0}",
												childMap
														.computeFeaturePath()));
					}
				}
				parent = parentFeatureMap.getParent();
			} else {
				parent = null;
			}
		}

	}

	/**
	 * Item references get handle columns; helper references get the helper's features, with
	 * facades resolved to their target class.
	 */
	protected void mapFeatures(EReference reference, FeatureMap childMap,
			boolean isItemRef) throws MappingException {

		if (isItemRef) {
			mapHandleFeatures(childMap);
		} else {
			EClass helperClass = ItemUtil.getTargetClassIfFacade(reference);
			mapHelperFeatures(helperClass, childMap);
		}
	}

	/**
	 * Every handle gets an item id column. A discriminator column is added when the target class
	 * can be subclassed, with an index if queryable. A collection also gets its primary key, a
	 * child-id index and, when configuration-aware, a collection id column.
	 */
	protected void mapHandleFeatures(FeatureMap childMap) throws MappingException {
		mapAttribute(ITEM_ID_FEATURE, childMap);

		boolean usesDiscrimintor = genContext
				.isSubclassable( (EReference) childMap.getFeature());
		if (usesDiscrimintor) {
			addReferenceDiscriminatorColumn(childMap);
			if (isQueryable(childMap.getFeature(), childMap)) {
				addDiscrimintatorIndexForHandle(childMap);
			}
		}

		if (childMap.isMany()) {
			addPrimaryKeyForHandle(((MultivaluedFeatureMap) childMap)
					.getChildTableMap());
			addChildIdIndex(((MultivaluedFeatureMap) childMap).getChildTableMap());
			addChildCollectionIdColumn(childMap);
		}
	}
	
	/**
	 * Only for configuration-aware items: adds a nullable UUID column to the table that owns the
	 * collection, plus a non-unique index on it. Column names: feature "items" directly on the
	 * table gives "items"; on subclass "Sub" gives "SubItems"; inside helper feature "details"
	 * gives "details.items".
	 */
	private void addChildCollectionIdColumn(FeatureMap childMap) throws MappingException {
		boolean configAware = shouldBeConfigurationAware(childMap.getTableMap().getTopLevelEClass());
		if (configAware) {
			TableMap parent;
			String columnName;
			if (childMap.getParent() instanceof TableMap) {
				parent = (TableMap)childMap.getParent();
				columnName = childMap.getFeature().getName();
			} else if (childMap.getParent() instanceof SubclassContributionMap) {
				parent = (TableMap)((SubclassContributionMap)childMap.getParent()).getParent();
				String subclassNamePart = ((SubclassContributionMap)childMap.getParent()).getSubClass().getName();
				String featureNamePart = childMap.getFeature().getName();
				// Locale.ROOT keeps the upper-casing the same under any default locale.
				columnName = subclassNamePart + featureNamePart.substring(0, 1).toUpperCase(Locale.ROOT);  
				if (featureNamePart.length() > 1)
					columnName += featureNamePart.substring(1);
			} else if (childMap.getParent() instanceof FeatureMap) {
				parent = ((FeatureMap)childMap.getParent()).getTableMap();
				String parentName = ((FeatureMap)childMap.getParent()).getFeature().getName();
				columnName = parentName + "." + childMap.getFeature().getName();
			} else {
				throw new MappingException("Unexpected parent type:  " + childMap.getParent());
			}
			ColumnMap childCollectionIdMap = primCreateColumnMap(parent,
					DataTypeMapper.UUID, columnName, true);
			childCollectionIdMap.setKind(ColumnKind.CHILD_COLLECTION_ID_LITERAL);
			addIndex(parent, childCollectionIdMap, false);
		}
	}

	/**
	 * Index named "<table>_HNDL_IDX" leading with the target item id, the reverse of the primary
	 * key's column order.
	 */
	protected void addChildIdIndex(ChildTableMap tableMap)
			throws MappingException  {
		ColumnMap parentKey = tableMap.getParentKeyColumn();
		ColumnMap childKey = getAttributeColumn(tableMap
				.getFeatureMap(), ITEM_ID_FEATURE);
		String baseName = tableMap.getDbName() + HANDLE_IDX;
		addIndex(tableMap, new ColumnMap[] { childKey, parentKey }, baseName, false);
	}

	protected void addRootKeyIndex(ChildTableMap childMap)
			throws MappingException  {
		// Only child tables deeper than 2 have a root key column, as added by addSystemColumns.
		if (childMap.getDepth() > 2) {
			ColumnMap rootKey = childMap.getRootKeyColumn();
			addIndex(childMap, rootKey, false);
		}
	}

	protected void addParentKeyIndex(ChildTableMap childMap)
			throws MappingException {

		// Only helper collection tables get a separate parent key index.
		if (childMap.getFeatureMap().isHelperRef()) {
			ColumnMap parentKey = childMap.getParentKeyColumn();
			addIndex(childMap, parentKey, false);
		}
	}

	protected String generateIndexBaseName(TableMap tableMap, ColumnMap aCol) {
		// Example: table "T" and column "C" give "T_C_IDX".
		return tableMap.getDbName() + '_' + aCol.getDbName() + _IDX;
	}

	protected void addDiscrimintatorIndexForHandle(FeatureMap childMap)
			throws MappingException {
		ColumnMap discrim = childMap.getReferenceDiscriminatorColumn();
		String baseName = null;
		TableMap tableMap = childMap.getTableMap();
		// A collection's discriminator lives in its own child table, so one fixed "_DISC_IDX" name
		// per table is enough; a single-valued one is named after its column.
		if (childMap.isMany()) {
			baseName = tableMap.getDbName() + DISCRIM_IDX;
		} else {
			baseName = generateIndexBaseName(tableMap, discrim);
		}
		addIndex(tableMap, new ColumnMap[] { discrim }, baseName, false);
	}

	protected void addIndex(TableMap tableMap, ColumnMap col, boolean unique)
			throws MappingException {
		// Single-column index named after table and column.
		String baseName = generateIndexBaseName(tableMap, col);
		addIndex(tableMap, new ColumnMap[] { col }, baseName, unique);
	}

	protected void addIndexForQueryableAttribute(AbstractORMap parentMap,
			boolean isUnique, ColumnMap qpCol) throws MappingException {
			String baseName = generateIndexBaseName(parentMap.getTableMap(),
					qpCol);
			// A unique index is allowed only where the map is required in its table, so subclass
			// columns cannot be unique.
			if (isUnique && !parentMap.isRequiredInTable())
				throw new MappingException("The feature {0} is not supported because unique attributes on subclasses are not supported yet");
			addIndexForQueryableProperty(parentMap, isUnique, qpCol, baseName);
	}

	protected void addIndexForQueryableProperty(AbstractORMap parentMap,
			boolean isUnique, ColumnMap qpCol, String baseName)
			throws MappingException {
		TableMap tblMap = parentMap.getTableMap();
		ColumnMap[] cols = (ColumnMap[]) null;

		// A unique value in a helper collection is unique per parent: the index is (parent key,
		// value).
		if (isUnique && tblMap.isHelperCollection()) {
			ColumnMap parentKey = ((ChildTableMap) tblMap).getParentKeyColumn();
			cols = new ColumnMap[] { parentKey, qpCol };
		} else {
			cols = new ColumnMap[] { qpCol };
		}
		addIndex(parentMap.getTableMap(), cols, baseName, isUnique);
	}

	protected void addIndexForQueryableReference(FeatureMap childMap, boolean unique)
			throws MappingException  {
		// Indexes the item id column of the referenced handle, not the discriminator.
		FeatureMap idMap = childMap.getFeatureMap(ITEM_ID_FEATURE);
		ColumnMap fkMap = idMap.getFirstAttributeColumn();
		String baseName = generateIndexBaseName(childMap.getTableMap(), fkMap);
		addIndexForQueryableProperty(childMap, unique, fkMap, baseName);
	}

	protected void addDeclaredIndices(EClass eClass, AbstractORMap parentMap)
			throws MappingException {
		IndexDescriptor[] descriptors = genContext.getDeclaredIndices(eClass);
		// A class with no declared indices adds nothing.
		if (descriptors == null || descriptors.length == 0)
			return;
		for (int i = 0; i < descriptors.length; i++) {
			addDeclaredIndex(descriptors[i], eClass, parentMap);
		}
	}
	
	/**
	 * Hook for subclasses; does nothing by default.
	 */
	protected void addCustomIndices(EClass eClass, AbstractORMap parentMap) throws MappingException {
		
	}

	/**
	 * Each feature must already be mapped on parentMap; item references add their handle columns.
	 * Column order follows the features array.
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
	
	protected void addDeclaredIndex(IndexDescriptor descriptor, EClass eClass,
			AbstractORMap parentMap) throws MappingException {

		// Columns are collected in the descriptor's order, which becomes the index column order.
		List<String> colNames = descriptor.getColumns();
		FeatureMap featureMap = null;

		List<ColumnMap> allCols = new ArrayList<ColumnMap>(colNames.size());
		
		for (String name : colNames) {
			// The pseudo name JZ_DISCRIMINATOR adds or reuses the inheritance discriminator column
			// instead of looking up a feature.
			if (DISCRIMINATOR_BASE_NAME.equals(name)) {
				ColumnMap discrim = addInheritanceDiscriminatorColumn(parentMap);
				allCols.add(discrim);
			} else {
				featureMap = findMapForIndexableFeature(name, eClass, parentMap);
				collectColumnsForIndexableFeature(featureMap, parentMap, allCols);
			}
		}

		ColumnMap[] indexedCols = allCols.toArray(new ColumnMap[allCols.size()]);
		addIndex(parentMap.getTableMap(), indexedCols, descriptor.getName(), descriptor.isUnique());
	}
	
	/**
	 * Plain features add their own columns. Item references add the columns of their nested
	 * feature maps, such as the item id; a reference discriminator, held on the reference's own
	 * map, is not included.
	 */
	protected void collectColumnsForIndexableFeature(FeatureMap featureMap,
			AbstractORMap parentMap, List<ColumnMap> columnMaps) {
		
		// Check whether the feature is a handle reference or not
		if (!featureMap.isItemRef()) {
			// Add the columns of this feature to the list, they are not a composite type
			columnMaps.addAll(featureMap.getColumnMaps());
		} else {
			// Add all composite columns for the feature to the list to be indexed
			List childMaps = featureMap.getFeatureMaps();
			FeatureMap childMap = null;
			for (int i = 0; i < childMaps.size(); i++) {
				childMap = (FeatureMap) childMaps.get(i);
				columnMaps.addAll(childMap.getColumnMaps());
			}
		}
	}
	
	/**
	 * Checks in order: the feature exists, is single-valued, is persistent and queryable, has been
	 * mapped, and is not a helper reference. Each failure names class#feature.
	 */
	protected FeatureMap findMapForIndexableFeature(String name, EClass eClass,
			AbstractORMap parentMap) throws MappingException {
		EStructuralFeature feature = eClass.getEStructuralFeature(name);
		if (feature == null) {
			throw new MappingException(NLS.bind("Feature for indexable column not found: {0}#{1}", eClass.getName(), name));
		}
		if (feature.isMany()) {
			throw new MappingException(
					NLS
							.bind(
									"Invalid many valued feature referenced in index: {0}",
									getFeatureMessageLabel(eClass, feature)));
		}
		if (!shouldMapFeature(feature)) {
			throw new MappingException(
					NLS
							.bind(
									"Invalid non-persistent feature referenced in index: {0}",
									getFeatureMessageLabel(eClass, feature)));
		}
		FeatureMap result = parentMap.getFeatureMap(feature);
		if (result == null) {
			throw new MappingException(
					NLS
							.bind(
									"The indexable feature did not get mapped: {0}",
									getFeatureMessageLabel(eClass, feature)));
		}
		if (result.isHelperRef()) {
			throw new MappingException(
					NLS.bind("Invalid helper reference in index: {0}", getFeatureMessageLabel(eClass, feature)));
		}
		return result;
	}

	protected void addIndex(    Table table, 
		                        Column[] cols, 
		                        String baseName, 
		                        boolean unique ) throws MappingException 
    {
        tableHelper.addIndex( table, cols, baseName, unique );
    }


	protected void addIndex(    Table table, 
		                        Column[] cols, 
		                        String baseName, 
		                        boolean unique,
		                        boolean clustered ) throws MappingException 
	{
	    tableHelper.addIndex( table, cols, baseName, unique, clustered ); 
    }

    /**
     * A null base name defaults to the table's DB name. A missing column map or column fails with
     * IllegalStateException.
     */
    protected void addIndex(TableMap tableMap, ColumnMap[] colMaps,
			String baseName, boolean unique) throws MappingException {
		if (baseName == null) {
			baseName = tableMap.getDbName();
		}
		Column[] cols = new Column[colMaps.length];
		for (int i = 0; i < cols.length; i++) {
			if (colMaps[i] == null || colMaps[i].getColumn() == null)
				throw new IllegalStateException("Column should not be null");
			else
				cols[i] = colMaps[i].getColumn();
		}
		addIndex(tableMap.getTable(), cols, baseName, unique);
	}
	
	/**
	 * The containment check only logs warnings. State-extension features are skipped unless the
	 * table's class or a same-package subclass allows them, and transient, derived or
	 * non-queryable features get no columns.
	 */
	protected void mapFeature(EStructuralFeature feature, AbstractORMap parentMap) throws MappingException {
		checkForIncorrectContainment(feature);
		if (ItemUtil.isStateExtensionsFeature(feature) && !needsStateExtensionTables(parentMap)) {
			return;
		}
		if (!shouldMapFeature(feature))
			return;
		if (feature instanceof EAttribute) {
			mapAttribute((EAttribute) feature, parentMap);
		} else {
			mapReference((EReference) feature, parentMap);
		}
	}

	/**
	 * Only logs: Content must be containment, Item handles must not be, Helpers must be. Other
	 * targets and attributes are not checked.
	 */
	private void checkForIncorrectContainment(EStructuralFeature feature) {
		if (feature instanceof EReference) {
			EReference reference = (EReference)feature;
			EClass target = ItemUtil.getTargetClassIfFacade(reference);
			if (target == REPO_PKG.getContent()) {
				if (!reference.isContainment()) {
					EClass clazz = feature.getEContainingClass();
					warnAboutIncorrectContainment(feature, clazz, "The Content reference at {0} is not marked as a containment reference but it should be.  Content references that are not containment will not be saved correctly. Please update your model so that the containment is correct.");
				}
			} else if (REPO_PKG.getItemHandle().isSuperTypeOf(target)) {
				if (reference.isContainment()) {
					EClass clazz = feature.getEContainingClass();
					warnAboutIncorrectContainment(feature, clazz, "The Item reference at {0} is marked as a containment reference but it should not be. All Item references should be marked as non-containment. Please update your model so that the containment is correct.");
				}
			} else if (REPO_PKG.getHelper().isSuperTypeOf(target)) {
				if (!reference.isContainment()) {
					EClass clazz = feature.getEContainingClass();
					warnAboutIncorrectContainment(feature, clazz, "The Helper reference at {0} is marked not as a containment reference but it should be. All Helper references should be marked as containment. Please update your model so that the containment is correct.");
				}
			}
		}
	}

	protected void warnAboutIncorrectContainment(EStructuralFeature feature, EClass containingClass, String msg) {
		LOG.warn(NLS.bind(
					msg, 
					getFeatureMessageLabel(containingClass, feature)));
	}

	protected boolean shouldMapFeature(EStructuralFeature feature) {
		// Beyond not being transient or derived, a feature must be tagged queryable to be stored
		// in columns at all.
		if (feature.isTransient() || feature.isDerived())
			return false;
		return genContext.isQueryable(feature);
	}

	/**
	 * Both the DB type name and the JDBC type must resolve; either one missing fails mapping with
	 * the type's name.
	 */
	protected void setColumnTypes(Column column, EDataType type) throws MappingException {
		String dbType = this.genContext.getMapper().getColumnType(type);
		if (dbType == null) {
			throw new MappingException(NLS
					.bind(
							"Unable to map type to DB type: {0}",
							type.getName()));
		} else {
			column.setDbType(dbType);
		}
		Integer jdbcType = this.genContext.getMapper().getJDBCType(type);
		if (jdbcType == null) {
			throw new MappingException(NLS
					.bind(
							"Unable to map type to DB type: {0}",
							type.getName()));
		} else {
			column.setJdbcType(jdbcType); 
		}
	}

	private boolean needsStateExtensionTables(AbstractORMap parentMap) {
		// Assumes the owner's table map is an ItemTableMap.
		ItemTableMap tableMap = (ItemTableMap) parentMap.getTableMap();
		EClass eClass = tableMap.getItemClass();
		// True when this class or any of its same-package subclasses, which share the table,
		// allows state extensions.
		if (ItemUtil.allowsStateExtensions(eClass)) {
			return true;
		} else {
			Set<EClass> subclassesInSamePackage = genContext.getSubclassesInSamePackage(eClass);
			for (EClass child: subclassesInSamePackage) {
				if (ItemUtil.allowsStateExtensions(child))
					return true;
			}
			return false;
		}
	}
	
	/**
	 * Validates, creates a single-valued feature map with one column named from its path, sets the
	 * column types from the attribute, then may add an index. The index needs a queryable, non-key
	 * attribute whose DB type the mapper allows to index, or a URL column that must be indexed.
	 */
	protected void mapAttribute(EAttribute attr, AbstractORMap parentMap)
			throws MappingException {
		// Configuration-aware classes never get unique attribute indices, whatever the model says.
		boolean isUnique = shouldBeConfigurationAware(attr.getEContainingClass()) ? false : genContext.isUnique(attr);
		boolean isQueryable = isQueryable(attr, parentMap);
		validateMappedAttribute(attr, isUnique, isQueryable);

		FeatureMap featureMap = createSingleValuedFeatureMap(attr, parentMap);

		String desiredName = getDesiredNameForAttributeColumn(featureMap, attr);
		boolean nullable = getIsNullableNecessary(featureMap, attr);
		// The column is created with the EInt type and setTypes then replaces its DB and JDBC
		// types with those mapped for the attribute.
		ColumnMap colMap = primCreateColumnMap(featureMap, EcorePackage.eINSTANCE.getEInt(), desiredName, nullable);
		colMap.setKind(ColumnKind.ATTRIBUTE_LITERAL);
		setTypes(attr, colMap);
		try {
			if (isQueryable && !isKeyAttribute(attr) && 
					 (this.genContext.getMapper().okToIndex(colMap.getColumn().getDbType()) || isForcedIndexedUrlColumn(attr))) {
				addIndexForQueryableAttribute(parentMap, isUnique, colMap);
			} 
		} catch (InternalRepositoryException e) {
			// Failures reading the DB provider or mediator dependencies surface as mapping errors.
			throw new MappingException(e.getMessage(), e);
		}
	}

	/**
	 * True only when the DB provider needs URL hashes, the attribute is a URL to hash, and the
	 * mediator dependencies report JPI mappings.
	 */
	private boolean isForcedIndexedUrlColumn(EStructuralFeature feature) throws InternalRepositoryException {
		if (!cmpms.getDbProvider().needsUrlHashes())
			return false;
		if (!ItemUtil.isURLAttributeToHash(feature))
			return false;
		return cmpms.getMediatorDependencies().hasJPIMappings();
	}

	/**
	 * Every feature on the path must be tagged queryable; the item id of a handle counts as
	 * queryable once tagged, without checking further up. Example: attribute "name" in helper
	 * feature "details" is queryable only if both are tagged.
	 */
	protected boolean isQueryable(EStructuralFeature feature, AbstractORMap map) {
		boolean isTaggedQueryable = genContext.isQueryable(feature);
		if (!isTaggedQueryable)
			return false;
		if (feature == REPO_PKG.getItemHandle_ItemId())
			return true;
		if (map instanceof FeatureMap) {
			return isQueryable(((FeatureMap)map).getFeature(), ((FeatureMap)map).getParent());
		} else
			return true;
	}

	/**
	 * Only the item id and the helper internal id are key attributes.
	 */
	protected boolean isKeyAttribute(EAttribute attr) {
		if (ITEM_ID_FEATURE != attr && INTERNAL_ID_FEATURE != attr)
			return false;
		else
			return true;
	}

	/**
	 * Both lookups must succeed; handleInvalid* throws, so the column is never given a null type.
	 */
	protected void setTypes(EAttribute attr, ColumnMap colMap) throws MappingException {
		String type = genContext.getMapper().getColumnType(attr);
		if ( type == null ) 
			handleInvalidDataType( attr );
		Integer jdbcType = genContext.getMapper().getJDBCType(attr);
		if (jdbcType == null)  
			handleInvalidJDBCType(attr);
		colMap.getColumn().setJdbcType(jdbcType);
		colMap.getColumn().setDbType(type);
	}
	    
    /**
     * Rejects unique but non-queryable attributes and multi-valued attributes. A queryable LARGE
     * string is logged as an error and fails only when adoptions are enforced.
     */
    private void validateMappedAttribute(EAttribute attr, boolean isUnique,
            boolean isQueryable) throws MappingException {
		if (isUnique && !isQueryable)
			throw new MappingException(NLS.bind("Unique properties must be queryable: {0}", getFeatureMessageLabel(attr.getEContainingClass(), attr)));
		else if (attr.isMany()) 
            throw new MappingException(NLS.bind("Multi-valued attributes are not supported: {0}", getAttributeMessageLabel(attr)));
        else if (isQueryable && attr.getEType() == EcorePackage.eINSTANCE.getEString()) {
        	// Only log this unless adoptions are enforced, so that mapping can go on
        	// and add all of the columns
       		ItemUtil.StringSize size = ItemUtil.getStringSize(attr);
        	if (size == ItemUtil.StringSize.LARGE) {
				String msg = "LARGE string attribute \"{0}\" can not be queryable.\n" +
    			             "  The storage model for package \"{1}\" must be updated and regenerated.";
        		msg = NLS.bind(msg, getAttributeMessageLabel(attr), getEPackage().getNsURI());
				LOG.error(msg);
				if (Adoptions.shouldFailForNonAdoptions())
	        		throw new MappingException(msg);
        	}
        }

    }

    private void handleInvalidJDBCType(EAttribute attr) throws MappingException {
        throw new MappingException(NLS.bind("Unable to map attribute because the data type is not mapped to a JDBC type: {0}", 
                                       getAttributeMessageLabel(attr)));

    }
    
    private void handleInvalidDataType(EAttribute attr) throws MappingException {
        throw new MappingException(NLS.bind("Unable to map attribute because the data type is not recognized or supported: {0}", 
                                       getAttributeMessageLabel(attr)));
    }
	
	protected FeatureMap createSingleValuedFeatureMap(EReference ref,
			AbstractORMap parentMap) {
		return createSingleValuedFeatureMap(ref, parentMap, getFeatureKind(ref));
	}

	protected FeatureMap createSingleValuedFeatureMap(EAttribute attr,
			AbstractORMap parentMap) {
		return createSingleValuedFeatureMap(attr, parentMap, FeatureKind.ATTRIBUTE_LITERAL);
	}

	/**
	 * The feature map joins its parent now; its columns are added by the caller.
	 */
	protected FeatureMap createSingleValuedFeatureMap( EStructuralFeature feature,
			                                           AbstractORMap parentMap, 
			                                           FeatureKind kind) 
	{
		FeatureMap featureMap = RDBMAP_FACTORY.createSingleValuedFeatureMap();
		featureMap.setFeature(feature);
		featureMap.setKind(kind);
		parentMap.getFeatureMaps().add(featureMap);
		return featureMap;
	}

	/**
	 * The column goes into the table of parentMap's table map, but the ColumnMap is held by
	 * parentMap itself, which may be a feature map nested inside that table.
	 */
	protected ColumnMap primCreateColumnMap( AbstractORMap parentMap, 
			                                 EDataType type, 
			                                 String columnName,
			                                 boolean nullable ) throws MappingException {
		Table owningTable = parentMap.getTableMap().getTable();
		Column aCol = createColumn(owningTable, type, columnName, nullable );

		ColumnMap colMap = RDBMAP_FACTORY.createColumnMap();
		colMap.setColumn(aCol);
		parentMap.getColumnMaps().add(colMap);
		return colMap;
	}

	/**
	 * createColumn and the string column helpers delegate to tableHelper.
	 */
	protected Column createColumn(Table owningTable, EDataType type, String columnName,
			boolean nullable) throws MappingException {
	    return tableHelper.createColumn(owningTable, type, columnName, nullable);
	}
	
	protected Column createStringColumn(Table table, String columnName, int size, boolean nullable) throws MappingException {
        return tableHelper.createStringColumn(table, columnName, size, nullable);
    }
	
	protected Column createStringColumn(Table table, String columnName, int size, boolean nullable, String defaultLiteralValue) throws MappingException {
        return tableHelper.createStringColumn(table, columnName, size, nullable, defaultLiteralValue);
    }	

	/**
	 * Nullable when the feature is optional, otherwise when the owner is not required in its
	 * table. Example: a required attribute of a subclass sharing its parent's table is nullable;
	 * the item id on the item's own table is not.
	 */
	protected boolean getIsNullableNecessary(AbstractORMap parentMap, EStructuralFeature feature) {
		// a key column (the item id, a helper's internal id) has a value in every row of its table
		boolean featureRequired = feature == null || feature.isRequired()
				|| (feature instanceof EAttribute && isKeyAttribute((EAttribute) feature));
		if (!featureRequired)
			return true;
		return !parentMap.isRequiredInTable();
	}

	/**
	 * Validates, creates a single- or multi-valued feature map, maps its contents, and only then
	 * links a collection to its parent and indexes its keys. A single item reference gets an index
	 * when queryable through its path.
	 */
	protected void mapReference(EReference reference, AbstractORMap parentMap)
			throws MappingException {
		boolean isItemRef = genContext.isItemOrHandle(reference);
		if (!validate(reference, isItemRef))
			return;

		FeatureMap childMap = null;
		if (reference.isMany()) {
			childMap = createMultiValuedFeatureMap( reference, parentMap );
		} else {
			childMap = createSingleValuedFeatureMap( reference, parentMap );
		}

		mapFeatures(reference, childMap, isItemRef);

		if (reference.isMany()) {
			createRelationship(parentMap, (MultivaluedFeatureMap) childMap);
			addParentKeyIndex(((MultivaluedFeatureMap) childMap)
					.getChildTableMap());
			addRootKeyIndex(((MultivaluedFeatureMap) childMap).getChildTableMap());
		} else if (isQueryable(reference, childMap) && childMap.isItemRef()) {
			addIndexForQueryableReference(childMap, genContext.isUnique(reference));
		}
	}

	/**
	 * Item references must not be containment and helper references must be; a violation throws,
	 * so the method returns true otherwise.
	 */
	protected boolean validate(EReference reference, boolean isItemRef)
			throws MappingException {
		if (reference.isContainment()) {
			if (isItemRef)
				throw new MappingException(
						NLS.bind("A reference to an Item "
								+ "must not be containment: {0}", 
								getFeatureMessageLabel(reference.getEContainingClass(), reference)));
		} else if (!isItemRef) {
			throw new MappingException(
					NLS.bind("A reference to a helper "
							+ "must be containment: {0}", getFeatureMessageLabel(reference.getEContainingClass(), reference)));
		}
		// Many-valued, non-unique, queryable references only produce a warning.
		if (reference.isMany() && !reference.isUnique() &&
				ItemUtil.isQueryable(reference)) {
			warnAboutNonUniqueReference(reference);
		}
		return true;
	}

	protected void warnAboutNonUniqueReference(EReference reference) {
		LOG.warn("Reference should be marked unique, because duplicates will cause runtime exceptions: " + getFeatureMessageLabel(reference.getEContainingClass(), reference));
	}

	public String getAttributeMessageLabel(EAttribute attribute) {
		EClass containingClass = attribute.getEContainingClass();
		// Example: attribute "size" of class "File" with type "EInt" gives "File#size (EInt)".
		return NLS.bind("{0} ({1})", getFeatureMessageLabel(containingClass, attribute), attribute.getEAttributeType().getName());
	}

	private String getFeatureMessageLabel(EClass eClass, EStructuralFeature feature) {
		return NLS.bind("{0}#{1}", eClass.getName(), feature.getName());
	}

	/**
	 * Maps at most once while holding the lock; concurrent callers wait and then get the same map.
	 * If mapping throws, the partly built map is discarded. An empty package yields null.
	 */
	@Override
	public SchemaMap getSchemaMap() throws MappingException {
		synchronized (schemaMapLock) {
			if (schemaMap == null) {
				boolean mapped = false;
				try {
					doTopDownMapping();
					mapped = true;
				} finally {
					if (!mapped) {
						// Drop the partly built map so the next call maps again.
						schemaMap = null;
					}
				}
			}
			return schemaMap;
		}
	}
	
	/**
	 * Builds a new schema containing only custom tables and returns it. The previous map is
	 * restored afterwards, even on failure, so the cached full mapping stays as it was.
	 */
	@Override
	public SchemaMap getSchemaMapForCustomTables() throws MappingException {
		synchronized (schemaMapLock) {
			SchemaMap rememberedSchemaMap = schemaMap; 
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
	 * Maps first if needed. Item classes whose instance type name is in typesToExclude are
	 * skipped; non-config-aware tables have no version table and add nothing.
	 */
	@Override
	public List<Table> getAllVersionTables(List<String> typesToExclude) throws MappingException {
		SchemaMap map = getSchemaMap();
		List<ItemTableMap> tableMaps = map.getRoots();
		List<Table> versionTables = new ArrayList<Table>(10);
		for (ItemTableMap tableMap : tableMaps) {
			if (!typesToExclude.isEmpty()) {
				String className = tableMap.getItemClass().getInstanceTypeName();
				if (typesToExclude.contains(className)){
					continue;
				}
			}
			Table versionTable = tableMap.getVersionTable();
			if (versionTable != null)
				versionTables.add(versionTable);
		}
		return versionTables;
	}
	
	/**
	 * Same walk as getAllVersionTables without exclusions, returning the table maps rather than
	 * the tables.
	 */
	@Override
	public List<ItemTableMap> getAllTableMapsWithVersionTables() throws MappingException {
		SchemaMap map = getSchemaMap();
		List<ItemTableMap> tableMaps = map.getRoots();
		List<ItemTableMap> mapsWithVersionTables = new LinkedList<ItemTableMap>();
		for (ItemTableMap tableMap : tableMaps) {
			Table versionTable = tableMap.getVersionTable();
			if (versionTable != null) {
				mapsWithVersionTables.add(tableMap);
			}
		}
		return mapsWithVersionTables;
	}
	
	/**
	 * This component reports no obsolete custom tables.
	 */
	@Override
	public String[] getObsoleteCustomTableNames() {
		return new String[0];
	}

	@Override
	public String toString() {
		return NLS.bind("ComponentORMProvider({0})", verticalPackage.getNsURI());
	}

}
