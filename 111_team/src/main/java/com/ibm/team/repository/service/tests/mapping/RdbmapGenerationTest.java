/*
 * Runs one mapping check per registered component model package, optionally writing DDL and map
 * files. suite() adds an instance for each component with a model descriptor and puts the package
 * URI in the test name, which the constructor parses back. setUp renames the test so JUnit runs
 * testGenerateMap and resolves the package's metadata provider. The check validates tables,
 * columns, keys and unique names, then requires a table map for each concrete item class and a
 * feature map for each mapped feature. When generateFiles is set, it writes an XML map and a
 * shorthand listing with DB2 DDL into repository_maps under java.io.tmpdir.
 */
package com.ibm.team.repository.service.tests.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.IComponentElementDescriptor;
import com.ibm.team.repository.common.internal.util.IModelElementDescriptor;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Key;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.DbProviderRegistry;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.File;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 *  Test that verifies the resulting mapping model is correct and generates the DDL 
 *  This will be run as part of the JUnit build to verify DDL/mappings for every component package
 *  To save the DDL/map files -DgenerateFiles=true must be present on the command line.
 */
public class RdbmapGenerationTest extends AbstractRemoteServiceTestCase {
    /**
     * Key passed to DbProviderRegistry in writeDdl to choose the dialect of the printed create
     * statements.
     */
    private static final String DB_VENDOR = "DB2"; //$NON-NLS-1$
    private static final String OUTPUT_DIR;
    /**
     * Boolean.getBoolean is true only when the generateFiles system property equals "true"
     * ignoring case; any other value or no property leaves file output off.
     */
    private static final boolean GENERATE_FILES;
    /**
     * Parsed from the test name in the constructor and used in setUp, doTestGenerateMap and
     * verifyPrimaryKey.
     */
    private String packageURI;
    private IComponentMetadataProvider provider;
    /**
     * Set at the start of doTestGenerateMap and read by shouldHaveFeatureMap, so it must be
     * assigned before the feature checks run.
     */
    private boolean optedIn;
    
    static {
        // get the test output directory from java.io.tmpdir
        String tmpdirProp = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
        File tmpdirFile = new File(tmpdirProp);
        File outputDir = new File(tmpdirFile, "repository_maps"); //$NON-NLS-1$
        OUTPUT_DIR = outputDir.getAbsolutePath();

        // Set this to True to have the JUnits generate DDL and Shorthand map files
        GENERATE_FILES = Boolean.getBoolean("generateFiles"); //$NON-NLS-1$
    }
    
    /**
     * Returns true only when the package has a teamPackage annotation whose
     * dbMapQueryablePropertiesOnly detail equals "true" ignoring case; a missing annotation or
     * detail gives false.
     */
    private boolean onlyQueryableFeatures(EPackage epackage) {
    	// packages may opt in to mapping only queryable properties
    	EAnnotation teamPackage = epackage.getEAnnotation("teamPackage"); //$NON-NLS-1$
    	if (teamPackage != null) {
    		String val = (String) teamPackage.getDetails().get("dbMapQueryablePropertiesOnly"); //$NON-NLS-1$
    		if (val != null && val.equalsIgnoreCase("true")) { //$NON-NLS-1$
	    		return true;
    		}
    	}
    	return false;
    }	
    
    /**
     * Components without a model element descriptor get no test, so the suite may hold fewer tests
     * than there are components.
     */
    public static Test suite() {
        TestSuite suite = new TestSuite(RdbmapGenerationTest.class.getCanonicalName());
        List<IComponentElementDescriptor> descriptors = ComponentRegistry.INSTANCE.getComponentDescriptors();
        
        for (IComponentElementDescriptor descriptor : descriptors) {
            IModelElementDescriptor modelElementDescriptor = descriptor.getModelElementDescriptor();
            if (modelElementDescriptor == null) {
                // No model extension for this component
                continue;
            }
            String modelUri = modelElementDescriptor.getUriAttribute();
            // The name is the class name, a colon, then the model URI, e.g.
            // "...RdbmapGenerationTest:com.ibm.team.scm", which the constructor splits apart
            // again.
            Test test = new RdbmapGenerationTest(getTestName(modelUri));
            suite.addTest(test);
        }
        return suite;
    }
    
    public static String getTestName(String packageURI) {
        return RdbmapGenerationTest.class.getCanonicalName() + ':' + packageURI;
    }

    public RdbmapGenerationTest(String name) {
        super(name);
        
        StringTokenizer tokenizer = new StringTokenizer(name, ":"); //$NON-NLS-1$
        // Skips the class-name token; the next token, up to the following colon, becomes
        // packageURI.
        tokenizer.nextElement(); // class name
        packageURI = tokenizer.nextToken();
    }
    
    @Override
    protected void setUp() throws Exception {
    	super.setUp();
    	
    	// JUnit's runBare calls setUp before runTest, and runTest picks the method by the current
    	// name. Renaming here makes every instance run testGenerateMap instead of looking up the
    	// synthetic suite name.
    	setName("testGenerateMap"); //$NON-NLS-1$
        
        IComponentMetadataProviderManagerService service = getService(IComponentMetadataProviderManagerService.class);
        IComponentMetadataProvider metadataProvider = service.getProviderForPackage(packageURI);
        // Without a provider the test cannot run, so setUp throws and JUnit reports an error
        // rather than a failure.
        if (metadataProvider == null) {
            String message = MessageFormat.format("Failed to create IComponentMetadataProvider for package \"{0}\"", packageURI); //$NON-NLS-1$
            throw new IllegalArgumentException(message);
        }
        provider = metadataProvider;
    }
    
    public void testGenerateMap() throws Exception {
        doTestGenerateMap(packageURI);
    }
    
    public void doTestGenerateMap(String packageURIString) throws Exception {
    	// optedIn must be computed before verifyThatAllFreaturesAreRepresented, because
    	// shouldHaveFeatureMap consults it for every feature.
    	optedIn = onlyQueryableFeatures(provider.getEPackage());
        SchemaMap map = provider.getSchemaMap();
        verifyValidMap(map);

        // The package for the coverage check comes from the global EPackage registry by URI, not
        // from the provider.
        EPackage pack = EPackage.Registry.INSTANCE.getEPackage(packageURIString);
        verifyThatAllFreaturesAreRepresented(pack, map);

        if (GENERATE_FILES) {
            saveToXMLResource(map);
            saveShorthand(map);
        }

        // The copy is discarded; the call only checks that the whole map can be deep-copied
        // without throwing.
        EcoreUtil.copy(map);
    }

    /**
     * Only classifiers declared directly in the package are checked, and non-class classifiers
     * such as data types are skipped.
     */
    private void verifyThatAllFreaturesAreRepresented(EPackage pack, SchemaMap map) {
        EList classifiers = pack.getEClassifiers();
        for (Iterator iter = classifiers.iterator(); iter.hasNext(); ) {
            EClassifier classifier = (EClassifier) iter.next();
            if (classifier instanceof EClass) {
                EClass clazz = (EClass) classifier;
                if (shouldHaveTableMap(clazz)) {
                    TableMap tableMap = map.getTableMap(clazz);
                    if (tableMap == null) {
                        fail("The EClass \"" + clazz.getName() + "\" does not have a TableMap associated with it");
                    }
                    verifyThatAllStructuralFeaturesAreRepresented(clazz, tableMap);
                }
            }
        }
    }

    private void verifyThatAllStructuralFeaturesAreRepresented(EClass clazz, TableMap tableMap) {
        // getEAllStructuralFeatures includes inherited features, so the table map must also cover
        // features declared in superclasses.
        EList features = clazz.getEAllStructuralFeatures();
        for (Iterator iter = features.iterator(); iter.hasNext(); ) {
            EStructuralFeature feature = (EStructuralFeature) iter.next();
            if (shouldHaveFeatureMap(feature)) {
                FeatureMap featureMap = tableMap.getFeatureMap(feature);
                if (featureMap == null) {
                    fail("The EStructuralFeature \"" + feature.getName() + "\" does not have a FeatureMap associated with it");
                }
            }
        }
    }

    /**
     * Exclusions are tried in order: derived, transient, unannotated features when the package
     * opted into queryable-only mapping, state-extension features of classes that disallow them,
     * and the item handle's stateId. Everything else needs a feature map.
     */
    private boolean shouldHaveFeatureMap(EStructuralFeature feature) {
        if (feature.isDerived()) {
        	return false;
        }
        if (feature.isTransient()) {
        	return false;
        }
    	if ((optedIn) && (!isQueryable(feature))) {
    		return false;
    	}
    	
        if (ItemUtil.isStateExtensionsFeature(feature)) {
            // The decision uses the feature's declaring class, not the class whose table map is
            // being checked.
            EClass clazz = feature.getEContainingClass();
            return ItemUtil.allowsStateExtensions(clazz);
        }
        if (feature == RepositoryPackage.eINSTANCE.getItemHandle_StateId()) {
            return false;
        }
        return true;
    }
    
    /**
     * Only the presence of a queryableProperty annotation counts; its details are not read.
     */
    private boolean isQueryable(EStructuralFeature feature) {
    	if (feature.getEAnnotation("queryableProperty") != null) { //$NON-NLS-1$
    		return true;
    	}
    	return false;
    }	

    /**
     * Only concrete proper subclasses of Item qualify, minus Auditable, SimpleItem, UnmanagedItem
     * and any UnmanagedItem subclass. Item itself fails isItemSubclass, because a class is never
     * its own subclass here.
     */
    private boolean shouldHaveTableMap(EClass clazz) {
        if (!isItemSubclass(clazz)) {
            return false;
        }
        if (clazz.isAbstract()) {
            return false;
        }
        if (clazz == RepositoryPackage.eINSTANCE.getAuditable()) {
            return false;
        }
        if (clazz == RepositoryPackage.eINSTANCE.getSimpleItem()) {
            return false;
        }
        if (clazz == RepositoryPackage.eINSTANCE.getUnmanagedItem()) {
            return false;
        }
        if (isSubclass(clazz, RepositoryPackage.eINSTANCE.getUnmanagedItem())) {
            return false;
        }
        return true;
    }

    private boolean isItemSubclass(EClass clazz) {
        return isSubclass(clazz, RepositoryPackage.eINSTANCE.getItem());
    }

    /**
     * Depth-first search over direct supertypes; true only for a proper ancestor. Example: C
     * extends B extends Item gives supertypes [B]; B is not Item, so recurse into B, whose
     * supertype Item matches.
     */
    private boolean isSubclass(EClass clazz, EClass parentType) {
        EList supertypes = clazz.getESuperTypes();
        for (Iterator iter = supertypes.iterator(); iter.hasNext(); ) {
            EClass supertype = (EClass) iter.next();
            if (supertype == parentType) {
                return true;
            } else if (isSubclass(supertype, parentType)) {
                // it's not the type we want, but check its supertypes too
                return true;
            }
        }
        return false;
    }

    /**
     * The per-table checks run before index names are checked, so a bad table is reported first.
     */
    private void verifyValidMap(SchemaMap map) {
        Schema schema = map.getSchema();
        assertNotNull(schema);
        Helpers.assertTableNamesAreUnique(schema);
        EList tables = schema.getTables();
        for (Iterator iter = tables.iterator(); iter.hasNext(); ) {
            Table table = (Table) iter.next();
            verifyValidTable(table);
        }
        assertIndexNamesAreUnique(schema);
    }

    /**
     * Index names must be unique across the whole schema, not just within each table.
     */
    private void assertIndexNamesAreUnique(Schema schema) {
        Set indexNames = new HashSet();
        EList tables = schema.getTables();
        for (Iterator iter = tables.iterator(); iter.hasNext(); ) {
            Table table = (Table) iter.next();
            EList indicies = table.getIndices();
            for (Iterator iterator = indicies.iterator(); iterator.hasNext(); ) {
                Index index = (Index) iterator.next();
                String indexName = index.getDbName();
                if (indexNames.contains(indexName)) {
                    fail("Index name \"" + indexName + "\" is not unique"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                indexNames.add(indexName);
            }
        }
    }

    /**
     * A jdbc type of 0 fails the column check.
     */
    private void verifyValidTable(Table table) {
        assertNotNull("table name", table.getDbName()); //$NON-NLS-1$
        Helpers.assertColumnNamesAreUnique(table);
        verifyPrimaryKey(table.getPrimaryKey());
        EList columns = table.getColumns();
        for (Iterator iterator = columns.iterator(); iterator.hasNext(); ) {
            Column column = (Column) iterator.next();
            assertNotNull("column name", column.getDbName()); //$NON-NLS-1$
            assertNotNull("column db type", column.getDbType()); //$NON-NLS-1$
            assertTrue("column jdbc type", column.getJdbcType() != 0); //$NON-NLS-1$
        }
        // Checked after the loop, so a table with no columns passes the loop but fails here.
        assertTrue("more than 0 columns", columns.size() > 0); //$NON-NLS-1$
    }
    
    private void verifyPrimaryKey(Key key) {
    	// For this package the primary key is not checked at all: neither its presence nor the
    	// nullability of its columns.
    	if ("com.ibm.team.scm".equals(packageURI)) { //$NON-NLS-1$
    		// primary keys are not verified for this package
    		return;
    	}
        assertNotNull("table#primaryKey", key); //$NON-NLS-1$
        assertNotNull("primaryKey#dbName", key.getDbName()); //$NON-NLS-1$
        assertFalse("there should be key columns", key.getColumns().isEmpty()); //$NON-NLS-1$
        List cols = key.getColumns();
        Column aCol = null;
        // Every key column must be non-nullable; the message names the column's path.
        for (int i=0;i<cols.size();i++) {
        	aCol = (Column) cols.get(i);
        	assertFalse("Key column should not be nullable:" + aCol.getDbPath(), aCol.isNullable()); //$NON-NLS-1$
        }
	}

	/**
	 * Writes several sections into one stream: the serialized schema, the DDL, the map's own line,
	 * and an indented tree of the root table maps.
	 */
	private void saveShorthand(SchemaMap map) throws Exception {
        String baseName = map.getEPackage().getName();
        URI uri = URI.createFileURI(OUTPUT_DIR + File.separator + baseName + "_shorthand_map.txt"); //$NON-NLS-1$

        ResourceSet set = new ResourceSetImpl();
        Resource resource = set.createResource(uri);
        // Adding an EObject to a resource removes it from its previous resource, so a copy is
        // added and map.getSchema() stays where it is.
        Schema copy = (Schema) EcoreUtil.copy(map.getSchema());
        resource.getContents().add(copy);
        
        // save the copy
        PrintStream out = new PrintStream(set.getURIConverter().createOutputStream(uri));
        // The resource serializes into the same stream that the text listing below is appended to.
        resource.save(out, null);

        // now write out useful tabular listing
        writeDdl(map, out);
        // Indent 0 prints the map's string form with no prefix.
        write(map, out, 0);
        writeTableMaps(map, out);
    }

    private void writeDdl(SchemaMap map, PrintStream out) throws TeamRepositoryException {
        String vendor = DB_VENDOR;
        IDbProvider dbProvider = DbProviderRegistry.INSTANCE.getProvider(vendor);
        
        out.println("**************************DDL*************************"); //$NON-NLS-1$
        // The provider turns the schema into an array of create statements, printed one per line
        // between the banner lines.
        String[] statements = dbProvider.getCreateStatements(map.getSchema());
        for (int i = 0; i < statements.length; i++) {
            out.println(statements[i]);
        }
        out.println("**************************END DDL*********************"); //$NON-NLS-1$
    }

    private void writeTableMaps(SchemaMap map, PrintStream out) {
        List roots = map.getRoots();
        ItemTableMap tableMap = null;
        for (int i=0;i<roots.size();i++) {
            tableMap = (ItemTableMap) roots.get(i);
            writeItemTableMap(tableMap, out);
        }
    }

    /**
     * Each indent level adds four spaces, except the last, which becomes "   + ". Example: indent
     * 3 prints two four-space blocks, then "   + ", then the value.
     */
    private void write(Object value, PrintStream out, int indent) {
        for (int i=0;i<indent;i++) {
            if (i == indent -1) {
                out.print("   + "); //$NON-NLS-1$
            } else {
                out.print("    "); //$NON-NLS-1$
            }
        }
        out.println(value);
    }

    /**
     * Root item table maps sit at level 1 and their contents at level 2.
     */
    private void writeItemTableMap(ItemTableMap tableMap, PrintStream out) {
        write(tableMap, out, 1);
        writeChildren(tableMap, out, 2);
    }

    private void writeChildTableMap(ChildTableMap tableMap, PrintStream out, int indent) {
        write(tableMap, out, indent);
        writeColumnMaps(tableMap, out, indent +1);
    }
    
    /**
     * Prints column maps, then feature maps, then subclass contributions at the same level; the
     * latter two recurse one level deeper.
     */
    private void writeChildren(AbstractORMap parent, PrintStream out, int indent) {
        writeColumnMaps(parent, out, indent);
        writeFeatureMaps(parent, out, indent);
        writeSubclassContributionMaps(parent, out, indent);
    }

    private void writeColumnMaps(AbstractORMap parent, PrintStream out, int indent) {
        List colMaps = parent.getColumnMaps();
        for (int i=0;i<colMaps.size();i++) {
            write(colMaps.get(i), out, indent);
        }
    }

    private void writeFeatureMaps(AbstractORMap parent, PrintStream out, int indent) {
        List featureMaps = parent.getFeatureMaps();
        FeatureMap featureMap = null;
        for (int i=0;i<featureMaps.size();i++) {
            featureMap = (FeatureMap) featureMaps.get(i);
            write(featureMap, out, indent);
            // A many-valued feature also lists its child table map and owning relationship one
            // level deeper, before the feature's own children. The casts rely on isMany being true
            // only for MultivaluedFeatureMap.
            if (featureMap.isMany()) {
                writeChildTableMap(((MultivaluedFeatureMap) featureMap).getChildTableMap(), out, indent +1);
                write(((MultivaluedFeatureMap) featureMap).getOwningRelationship(), out, indent +1);
            }
            writeChildren(featureMap, out, indent +1);
        }
    }

    private void writeSubclassContributionMaps(AbstractORMap parent, PrintStream out, int indent) {
        List subclassContributions = parent.getSubclassContributions();
        SubclassContributionMap subclassContribution = null;
        for (int i=0;i<subclassContributions.size();i++) {
            subclassContribution = (SubclassContributionMap) subclassContributions.get(i);
            write(subclassContribution, out, indent);
            writeChildren(subclassContribution, out, indent +1);
        }
    }

    /**
     * The map itself, not a copy, is added to a new resource and saved with default options,
     * before the shorthand output and the copy check.
     */
    private void saveToXMLResource(SchemaMap map) throws Exception {
        String baseName = map.getEPackage().getName();
        URI uri = URI.createFileURI(OUTPUT_DIR + File.separator + baseName + "_map.xml"); //$NON-NLS-1$

        ResourceSet set = new ResourceSetImpl();

        Resource resource = set.createResource(uri);
        resource.getContents().add(map);
        resource.save(null);
    }

}
