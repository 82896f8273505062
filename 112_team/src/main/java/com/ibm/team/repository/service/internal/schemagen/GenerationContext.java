/*
 * Turns an EMF package's model into relational naming decisions for one logical schema. It
 * classifies EClasses and references against the repository's built-in item types, and reads
 * schema-generation settings (queryable, unique, declared indices) from EAnnotations. It also
 * hands out physical names for the schema, tables, indices and keys. The physical schema name is
 * resolved once from the mapping service and cached. On the first name request, ensureInitialized
 * loads the persisted table, index and key names for that schema into one set of used names. Each
 * asValid*Name call reuses a persisted name when there is one, and otherwise asks the
 * DataTypeMapper for a fresh name, which it adds to the set so later calls in this context avoid
 * it.
 */
package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Key;
import com.ibm.team.repository.service.internal.rdbmodel.RdbFactory;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Implements ISchemaGenConstants so its annotation and keyword names are usable unqualified.
 */
public class GenerationContext implements ISchemaGenConstants {
    /**
     * Built-in repository classes taken from the RepositoryPackage singleton; the classification
     * methods below compare against them by identity and by isSuperTypeOf.
     */
    public static final EClass ITEM_HANDLE      = RepositoryPackage.eINSTANCE.getItemHandle();
    public static final EClass ITEM             = RepositoryPackage.eINSTANCE.getItem();
    public static final EClass SIMPLEITEM_HANDLE    = RepositoryPackage.eINSTANCE.getSimpleItemHandle();
    public static final EClass SIMPLEITEM        = RepositoryPackage.eINSTANCE.getSimpleItem();
    public static final EClass MANAGED_ITEM        = RepositoryPackage.eINSTANCE.getManagedItem();
    public static final EClass MANAGED_ITEM_HANDLE    = RepositoryPackage.eINSTANCE.getManagedItemHandle();
    public static final EClass AUDITABLE_HANDLE = RepositoryPackage.eINSTANCE.getAuditableHandle();
    public static final EClass AUDITABLE        = RepositoryPackage.eINSTANCE.getAuditable();
    public static final EClass UNMANAGED_ITEM_HANDLE    = RepositoryPackage.eINSTANCE.getUnmanagedItemHandle();
    public static final EClass UNMANAGED_ITEM        = RepositoryPackage.eINSTANCE.getUnmanagedItem();
    public static final EClass HELPER           = RepositoryPackage.eINSTANCE.getHelper();
    public static final EClass CONFIGURATION_AWARE_AUDITABLE_HANDLE = RepositoryPackage.eINSTANCE.getConfigurationAwareAuditableHandle();
    public static final EClass CONFIGURATION_AWARE_AUDITABLE = RepositoryPackage.eINSTANCE.getConfigurationAwareAuditable();
    public static final EClass CONFIGURATION_AWARE_SIMPLEITEM_HANDLE = RepositoryPackage.eINSTANCE.getConfigurationAwareSimpleItemHandle();
    public static final EClass CONFIGURATION_AWARE_SIMPLEITEM = RepositoryPackage.eINSTANCE.getConfigurationAwareSimpleItem();
    
    /**
     * Shared empty result for classes with no indices declaration, so callers receive the same
     * instance each time.
     */
    private static final IndexDescriptor[] NO_INDICES = new IndexDescriptor[0];
    /**
     * Used with matches() and without DOTALL, so it accepts any value except one containing a line
     * terminator, which parseIndices then rejects.
     */
    private static final Pattern INDICES_FORMAT = Pattern.compile(".*");
    private static final Pattern SEMICOLON_SPLITTER = Pattern.compile("\\;");
    /**
     * Group 1 is the text before the first '{' (name and unique flag) and group 2 is the text up
     * to the final '}' that has only whitespace after it (the columns); e.g. "byOwner : unique {
     * owner, name }" gives "byOwner : unique " and " owner, name ".
     */
    private static final Pattern INDEX_DECLARE_PATTERN = Pattern.compile("^([^{]*?)\\{(.*?)\\}\\s*$");
    private static final Pattern COLON_SPLITTER = Pattern.compile("\\:");
    private static final Pattern COMMA_SPLITTER = Pattern.compile("\\,");
    
    /**
     * Every physical table, index and key name known for the schema, whether persisted or
     * generated here; the mapper receives it so it does not produce a name already taken.
     */
    private final HashSet<String> schemaScopedNames = new HashSet<String>(100);
    /**
     * Live read-only view of schemaScopedNames, so names added later are visible to anyone holding
     * the view.
     */
    private final Set<String> unmodifiableScopedNames = Collections.unmodifiableSet(schemaScopedNames);
    /**
     * Null until ensureInitialized runs, and its being non-null is what marks the context as
     * initialized; keys are upper-cased logical table names.
     */
    private Map<String, String> schemaScopedLogicalToPhysicalMap;
    /**
     * Table db name mapped to a map from index descriptor to persisted physical index name.
     */
    private Map<String, Map<IndexDescriptor,String>> schemaScopedIndexMap;
    /**
     * Table db name mapped to its persisted physical key name.
     */
    private Map<String, String> schemaScopedKeyMap;
    
    private DataTypeMapper mapper;
    protected final String logicalSchemaName;
    /**
     * Filled lazily by getSchemaName, or overridden by createSchema(String).
     */
    protected String physicalSchemaName;
    private IPersistentMappingService mappingService;
    private String packageUri;


    /**
     * The DataTypeMapper is built here from the service's db provider, so the service must already
     * be able to supply one.
     */
    public GenerationContext(IPersistentMappingService mappingService, String logicalName, String packageUri) {
        this.mappingService = mappingService;
        this.logicalSchemaName = logicalName;
        this.packageUri = packageUri;
        this.mapper = new DataTypeMapper(mappingService.getDbProvider());
    }

    /**
     * The schema is virtual when the provider keeps everything in a single schema; a
     * TeamRepositoryException while resolving the physical name is rethrown as MappingException
     * naming the package URI.
     */
    public Schema createSchema() throws MappingException {
        Schema schema = RdbFactory.eINSTANCE.createSchema();
        IDbProvider dbProvider = mappingService.getDbProvider();
        schema.setDbProvider(dbProvider);
        if(dbProvider.useSingleSchema()) {
            schema.setVirtual(true);
        }
        
        schema.setLogicalName(logicalSchemaName);
        try {
            schema.setDbName(getSchemaName());
        } catch (TeamRepositoryException exp) {
            String message = NLS.bind("Failed to get schema name for packageUri = {0}", packageUri);
            throw new MappingException(message, exp);
        }
        return schema;
    }
    
    /**
     * Builds an empty Schema for this package in the given database schema (instead of the one the
     * mapping service names for the package).
     */
    public Schema createSchema(String dbName) throws MappingException {
        // The mapping service is still consulted, and may fail, before dbName replaces its answer.
        Schema schema = createSchema();
        schema.setDbName(dbName);
        // Caching dbName makes later getSchemaName calls, and so ensureInitialized, use this
        // schema, provided initialization has not already run.
        this.physicalSchemaName = dbName;
        return schema;
    }

    /**
     * Calls the mapping service until it returns a non-null name, then returns the cached value.
     */
    protected String getSchemaName() throws TeamRepositoryException {
        if (this.physicalSchemaName == null) {
            this.physicalSchemaName = mappingService.getSchemaNameForPackage(packageUri, logicalSchemaName);
        }
        return this.physicalSchemaName;
    }


    /**
     * @return true when the items of the class are configuration aware (versioned per configuration)
     */
    public boolean isConfigurationAware(EClass eClass) {
        // A class for which ItemUtil knows no item type counts as not configuration aware.
        ItemType type = ItemUtil.itemTypeFor(eClass);
        return type != null && type.isConfigurationAware();
    }

    public boolean isHandle(EReference ref) {
        return ItemUtil.isHandle(ref);
    }

    
    /**
     * The target is resolved through ItemUtil.getTargetClassIfFacade; it is subclassable when it
     * is a built-in item type or when another class of its own package extends it with the same
     * handle or non-handle kind.
     */
    public boolean isSubclassable(EReference ref) {
        EClass type = ItemUtil.getTargetClassIfFacade(ref);
        if ( isBuiltInItemType(type) || hasSubclassesInSamePackage(type)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBuiltInItemType(EReference ref) {
        return isBuiltInItemType(ItemUtil.getTargetClassIfFacade(ref));
    }

    /**
     * True for the listed base item and handle classes and, through the last test, for
     * UNMANAGED_ITEM_HANDLE and every class extending it.
     */
    public boolean isBuiltInItemType(EClass type) {
        if (type==ITEM ||
                type==ITEM_HANDLE ||
                type==SIMPLEITEM ||
                type==SIMPLEITEM_HANDLE ||
                type==MANAGED_ITEM ||
                type==MANAGED_ITEM_HANDLE ||
                type==AUDITABLE ||
                type==AUDITABLE_HANDLE ||
                type==UNMANAGED_ITEM ||
                type==UNMANAGED_ITEM_HANDLE ||
                type==CONFIGURATION_AWARE_AUDITABLE ||
                type==CONFIGURATION_AWARE_AUDITABLE_HANDLE ||
                type==CONFIGURATION_AWARE_SIMPLEITEM ||
                type==CONFIGURATION_AWARE_SIMPLEITEM_HANDLE ||
                UNMANAGED_ITEM_HANDLE.isSuperTypeOf(type)
        ) return true;
        else return false;
    }

    /**
     * Scans only the classifiers of type's own package and keeps proper subtypes of the same kind,
     * so subclasses in other packages are not found and type itself is never included.
     */
    public Set<EClass> getSubclassesInSamePackage(EClass type) {
        Set<EClass> subclasses = new HashSet<EClass>();

        EPackage pkg = type.getEPackage();
        List classifiers = pkg.getEClassifiers();

        EClassifier classifier = null;
        for (int i=0; i<classifiers.size(); i++) {
            classifier = (EClassifier)classifiers.get(i);

            if (classifier instanceof EClass && isSubclass(type, (EClass) classifier))
                subclasses.add((EClass)classifier);
        }
        
        return subclasses;
    }

    public boolean hasSubclassesInSamePackage(EClass type) {
        if (getSubclassesInSamePackage(type).isEmpty())
            return false;
        else
            return true;
    }

    private boolean isSubclass(EClass base, EClass test) {
        if (base!=test && base.isSuperTypeOf(test) && isSameKind(base, test))
            return true;
        else return false;
    }

    /**
     * True when both classes are handles or neither is; a mixed pair yields false from whichever
     * branch sees the handle.
     */
    private boolean isSameKind(EClass typeA, EClass typeB) {
        if (isHandle(typeA))
            return isHandle(typeB);
        else if (isHandle(typeB))
            return isHandle(typeA);
        else
            // neither is a handle
            return true;
    }

    /**
     * A class under both ITEM_HANDLE and ITEM is not a handle; the test runs on the class after
     * mapping it through ItemUtil.getTargetClassIfFacade.
     */
    public boolean isHandle(EClass eClass) {
        eClass = ItemUtil.getTargetClassIfFacade(eClass);
        if (ITEM_HANDLE.isSuperTypeOf(eClass) && !ITEM.isSuperTypeOf(eClass))
            return true;
        else return false;
    }

    
    public boolean isItemOrHandle(EReference ref) {
        EClass eClass = ItemUtil.getTargetClassIfFacade(ref);
        return isItemOrHandle(eClass);
    }

    
    /**
     * Unlike isHandle, this does not exclude classes that also extend ITEM.
     */
    public boolean isItemOrHandle(EClass eClass) {
        return ITEM_HANDLE.isSuperTypeOf(eClass);
    }

    
    public boolean isSimple(EClass eClass){
    	if (SIMPLEITEM!=null && SIMPLEITEM.isSuperTypeOf(eClass)) 
    		return true;
    	else return false;
    }
    
    
    public boolean isAuditable(EClass eClass){
        return AUDITABLE.isSuperTypeOf(eClass);
    }

    
    public boolean isUnmanaged(EClass eClass){
        return UNMANAGED_ITEM.isSuperTypeOf(eClass);
    }


    /**
     * True only for proper subclasses of ITEM other than the built-in base classes listed; e.g.
     * AUDITABLE itself is false, while a class extending AUDITABLE is true.
     */
    public boolean isItem(EClass eClass) {
        if (ITEM.isSuperTypeOf(eClass) &&
            ITEM != eClass &&
            SIMPLEITEM != eClass &&
            AUDITABLE != eClass &&
            UNMANAGED_ITEM != eClass &&
            MANAGED_ITEM != eClass &&
            CONFIGURATION_AWARE_AUDITABLE != eClass &&
            CONFIGURATION_AWARE_SIMPLEITEM != eClass)
            return true;
        else return false;
    }


    /**
     * A missing annotation (looked up by stereotype as its source) and a missing detail both yield
     * defaultValue.
     */
    public String getProperty(EModelElement element, String stereotype, String propertyName, String defaultValue) {
        String value = primGetProperty(element, stereotype, propertyName);
        return (value==null)? defaultValue : value;
    }

    public String primGetProperty(EModelElement element, String stereotype,
            String propertyName) {
        EAnnotation ann = element.getEAnnotation(stereotype);
        return ((ann==null)? null : ann.getDetails().get(propertyName) );
    }

    /**
     * Only a value equal to "true", ignoring case, gives true; any other present value, e.g.
     * "yes", gives false rather than defaultValue.
     */
    public boolean getBooleanProperty(EModelElement element, String stereotype,
            String propertyName, boolean defaultValue) {
        String prop = primGetProperty(element, stereotype, propertyName);
        return (prop==null)? defaultValue : prop.equalsIgnoreCase(Boolean.TRUE.toString());
    }

    /**
     * Only the presence of the annotation counts, whatever its details hold.
     */
    public boolean isQueryable(EStructuralFeature feature) {
        EAnnotation ann = feature.getEAnnotation(QUERYABLE_PROPERTY_STEREOTYPE);
        if (ann!=null)
            return true;
        else return false;
    }

    /**
     * True only when the queryableProperty annotation exists and its unique detail reads true in
     * any case.
     */
    public boolean isUnique(EStructuralFeature feature) {
        if (isQueryable(feature) &&
            getBooleanProperty(feature, QUERYABLE_PROPERTY_STEREOTYPE, UNIQUE_PROPERTY, false))
            return true;
        else return false;
    }

    public IndexDescriptor[] getDeclaredIndices(EClass type)
            throws MappingException {
        // The declaration lives in the indices detail of the teamClass annotation; a null or blank
        // value means no declared indices.
        String indices = primGetProperty(type, TEAM_CLASS_STEREOTYPE, INDICES_PROPERTY);
        if (indices == null || indices.trim().length() == 0)
            return NO_INDICES;
        else
            return parseIndices(indices);
    }

    /**
     * Each ';'-separated part becomes one descriptor in declaration order; split drops trailing
     * empty parts, but a whitespace-only part, as after "a{x}; ", fails the index pattern and
     * throws.
     */
    private IndexDescriptor[] parseIndices(String propertyValue) throws MappingException {
        if (!matchesPattern(propertyValue))
            throw new MappingException(
                    "indices attribute does not match expected pattern.\n");
        String[] indexDefs = SEMICOLON_SPLITTER.split(propertyValue);
        IndexDescriptor[] result = new IndexDescriptor[indexDefs.length];
        for (int i=0; i<indexDefs.length; i++) {
            result[i] = parseIndex(indexDefs[i]);
        }
        return result;
    }

    private IndexDescriptor parseIndex(String string) throws MappingException {
        // basic assumptions (given the regex-pattern above)
        // we can assume optional1 and optional2 are example names or keywords w/o : or {

        String name = null;
        boolean unique = false;

        // Because the pattern is anchored with ^ and $, find() still requires the whole
        // declaration to match.
        Matcher matcher = INDEX_DECLARE_PATTERN.matcher(string);
        if (!matcher.find())
            throw new MappingException(NLS.bind(
                "The index declaration \"{0}\" does not fit the required format \'\'\'optional1 : optional1 { attrib1, attrib2, ... }\'\'\'",
                string));
        String optionals = matcher.group(1);
        String columnDefs = matcher.group(2);

        // Traced outcomes for the text before '{': "" gives no name, "idx" gives name idx,
        // "unique" throws, "idx : unique" gives name idx and unique, ": unique" gives unique with
        // no name, and "idx : other" gives name idx, not unique.
        String[] optionalPieces = COLON_SPLITTER.split(optionals);
        // now either 0 (), 1 (name), 1 (unique), or 2 (name, unique) optionals
        if (optionalPieces.length > 0) { // not index yada : { ...}
            String firstOptional = optionalPieces[0].trim();
            if (optionalPieces.length == 1) { // no : in string
                if ("UNIQUE".equalsIgnoreCase(firstOptional))
                    throw new MappingException("Unique indicies require a name");
                else if (firstOptional.length() > 0) // 'index  { ... }'
                    name = firstOptional;
                // else 'unique { ... }'
            } else { // two or more pieces, only the first two are used
                if (firstOptional.length() > 0) // 'index : unique { ... }'
                    name = firstOptional;
                // else ':  unique { ... }
                String secondOpt = optionalPieces[1].trim();
                if ("UNIQUE".equalsIgnoreCase(secondOpt))
                    unique = true;
            }
        }

        // now verify the string is usable as an identifier
        // todo: check for other whitespace incl. \n :-(
        if (name != null && (name.indexOf(' ') != -1 || name.indexOf(',') != -1))
            throw new MappingException(NLS.bind(
                    "The index name \"{0}\" is not valid", name));

        // The unique flag comes only from the second colon piece, so it can be set only in the
        // "name : unique" or ": unique" forms.
        IndexDescriptor result = new IndexDescriptor();
        result.setName(name);
        result.setUnique(unique);

        // Column names are trimmed but otherwise kept as written and in order; an empty pair of
        // braces yields a single empty column name.
        String[] cols = COMMA_SPLITTER.split(columnDefs);
        for (int i=0; i<cols.length; i++) {
            result.addColumn(cols[i].trim());
        }
        return result;
    }

    private boolean matchesPattern(String indices) {
        return INDICES_FORMAT.matcher(indices).matches();
    }

    /**
     * Rewraps ItemUtil's IllegalArgumentException so callers handle only MappingException.
     */
    public EClass getLogicalSupertype(EClass eClass) throws MappingException {
        try {
            return ItemUtil.getLogicalSupertype(eClass);
        } catch (IllegalArgumentException e) {
            throw new MappingException(e.getMessage(), e);
        }
    }

    public DataTypeMapper getMapper() {
        return mapper;
    }

    public boolean isBuiltin(EClass eClass) {
        return ItemUtil.isBuiltinItem(eClass);
    }

    /**
     * Initializes first so the returned view already holds the persisted names.
     */
    protected Set<String> getUniqueNamesUsed() throws MappingException {
        ensureInitialized();
        return unmodifiableScopedNames;
    }
    
    /**
     * Loads persisted names once per context, for the schema name current at that moment; the
     * index and key maps are created here and filled by the mapping service, then every table,
     * index and key name is merged into schemaScopedNames.
     */
    protected void ensureInitialized() throws MappingException {
        if (schemaScopedLogicalToPhysicalMap != null) {
            return; // already initialized
        }
        try {
            String schemaName = getSchemaName();
            this.schemaScopedLogicalToPhysicalMap = mappingService.getTablesMapForSchema(schemaName);
            this.schemaScopedIndexMap = new HashMap<String, Map<IndexDescriptor, String>>();
            this.schemaScopedKeyMap = new HashMap<String, String>();
            mappingService.getIndexAndKeyMapForSchema(schemaName, schemaScopedIndexMap, schemaScopedKeyMap); 
        } catch (TeamRepositoryException e) {
            throw new MappingException(e.getMessage(), e);
        }
        this.schemaScopedNames.addAll(schemaScopedLogicalToPhysicalMap.values());
        for(Map<IndexDescriptor, String> m  : schemaScopedIndexMap.values()) {
            this.schemaScopedNames.addAll(m.values());
        }
        this.schemaScopedNames.addAll(schemaScopedKeyMap.values());
    }
    
    /**
     * Returns null when no persisted table exists for the logical name; upper-casing with
     * Locale.ENGLISH matches rememberUsedUniqueTableName, so "workItem" and "WORKITEM" reach the
     * same entry.
     */
    protected String getPhysicalNameForLogicalName(String logicalName) throws MappingException {
        ensureInitialized();
        return schemaScopedLogicalToPhysicalMap.get(logicalName.toUpperCase(Locale.ENGLISH));
    }
    
    /**
     * Writes to the map directly, so initialization must already have run; asValidTableName
     * ensures this by looking the name up first.
     */
    protected void rememberUsedUniqueTableName(String logicalName, String physicalName) {
       schemaScopedLogicalToPhysicalMap.put(logicalName.toUpperCase(Locale.ENGLISH), physicalName);
       rememberUsedUniqueName(physicalName);
    }
    
    protected void rememberUsedUniqueName(String physicalName) {
        schemaScopedNames.add(physicalName);
    }
    
    /**
     * Null when the table has no persisted indices or none with an equal descriptor; the lookup
     * relies on IndexDescriptor's equals and hashCode.
     */
    protected String getPhysicalNameForIndex(String tableName, IndexDescriptor desc) throws MappingException {
        ensureInitialized();
        Map<IndexDescriptor, String> tbMap = schemaScopedIndexMap.get(tableName);
        if (tbMap == null) {
            return null;
        }
        return tbMap.get(desc);
    }
    
    protected String getPhysicalNameForKey(String tableName) throws MappingException {
        ensureInitialized();
       return schemaScopedKeyMap.get(tableName); 
    }
    
    public String asValidIndexName(String base) throws MappingException {
        return asValidIndexName(base, null);
    }
    
    /**
     * Reuse order: first the persisted name for the same columns and unique flag; then the
     * persisted name for the same columns with the opposite flag, unless another index of the
     * model table already has that shape; otherwise a fresh mapper name. E.g. a model index unique
     * on (A,B) takes a persisted non-unique (A,B) name, unless the table also models a non-unique
     * (A,B) index.
     */
    public String asValidIndexName(String base, Index index) throws MappingException {
        String name = null;
        if (index != null) {
            IndexDescriptor desc = buildIndexDescriptor(index);
            name = getPhysicalNameForIndex(index.getTable().getDbName(), desc);
            if (name == null) {
               // see if the index in the database has a different unique flag 
                desc.setUnique(!index.isUnique());
                name = getPhysicalNameForIndex(index.getTable().getDbName(), desc);
                if (name != null) {
                    // see if there is an existing index that is not in the model
                    // that has the same unique flag and columns as what we just found, if so
                    // ignore it
                    for(Index indexSearch  : index.getTable().getIndices()) {
                        IndexDescriptor descSearch = buildIndexDescriptor(indexSearch);
                        if (descSearch.equals(desc)) {
                            // found in there, it is not good
                            name = null;
                            break;
                        }
                    }
                    
                }
            }
        }
        if (name == null) {
            // Only fresh names are recorded here; reused names were already added during
            // initialization.
            name = getMapper().asValidIndexName(logicalSchemaName, base, getUniqueNamesUsed());
            rememberUsedUniqueName(name);
        }
        return name;
    }

    /**
     * Columns are recorded by their db names in the index's order.
     */
    private IndexDescriptor buildIndexDescriptor(Index index) {
        IndexDescriptor desc = new IndexDescriptor();
        desc.setUnique(index.isUnique());
        List<String> cols = desc.getColumns();
        for(Column c  : index.getColumns()) {
            cols.add(c.getDbName());
        }
        return desc;
    }
    
    /**
     * One persisted key name is kept per table, found by the table's db name; with a null key or
     * none persisted, a fresh name comes from the mapper's index-name routine and is recorded.
     */
    public String asValidKeyName(String base, Key key) throws MappingException {
        String name = null;
        if (key != null) {
            name = getPhysicalNameForKey(key.getTable().getDbName());
        }
        if (name == null) {
            name = getMapper().asValidIndexName(logicalSchemaName, base, getUniqueNamesUsed());
            rememberUsedUniqueName(name);
        }
        return name;
    }
    
    /**
     * The persisted logical-to-physical mapping wins; otherwise a fresh name is generated and
     * stored under the logical name, so a second call with the same base returns it.
     */
    public String asValidTableName(String base) throws MappingException {
        String name = getPhysicalNameForLogicalName(base);
        if (name == null) {
           name = getMapper().asValidTableName(logicalSchemaName, base, getUniqueNamesUsed());
           rememberUsedUniqueTableName(base, name);
        }
        return name;
    }

 }
