/*
 * Checks how index declarations attached to a model class become table indices when a schema map
 * is built. Each test adds classes to the package that setUp creates, stores index text in a class
 * annotation through addIndex, then builds a ComponentORMProvider over the whole package and reads
 * back the table map for the class. The assertions fix the expected results for declarations of
 * the form "NAME[:TAG] {columns}": the automatic index for an attribute with no declaration, how
 * overlapping declarations are merged, and which malformed declarations must raise
 * MappingException.
 */
package com.ibm.team.repository.service.tests.mapping;

import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import java.util.List;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

public class IndexMappingTests extends AbstractRepositoryServiceTest {

	/**
	 * Annotation source and detail key under which addIndex stores the index declarations of a
	 * class.
	 */
	public final static String TEAM_CLASS_STEREOTYPE = "teamClass"; //$NON-NLS-1$
	public final static String INDICES_PROPERTY = "indices"; //$NON-NLS-1$
	
	private EPackage pack;

	public IndexMappingTests(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		// The namespace comes from the test class and the package name from the running test
		// method. Since JUnit runs setUp before each test method, every test starts from an empty
		// package.
		String nsURI= this.getClass().getCanonicalName();
		pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(this.getName());
	}
	
	/**
	 * Creates the teamClass annotation on the first call and appends to any existing declarations
	 * with "; ". For example, calling it with "A {x}" and then "B {y}" stores "A {x}; B {y}".
	 */
	private void addIndex(EClass clazz, String indexDef) {
		EAnnotation annotation = clazz.getEAnnotation(TEAM_CLASS_STEREOTYPE);
		if(annotation == null) {
			annotation = EcoreFactory.eINSTANCE.createEAnnotation();
			annotation.setSource(TEAM_CLASS_STEREOTYPE);
			clazz.getEAnnotations().add(annotation);
		}
		
		String value = annotation.getDetails().get(INDICES_PROPERTY);
		if(value == null) {
			value = indexDef;
		} else {
			value += "; " + indexDef; //$NON-NLS-1$
		}
		
		annotation.getDetails().put(INDICES_PROPERTY, value);
	}
	
	/**
	 * Test that if no explicit index is defined for an attribute,
	 * There will be some automatic index created for that attribute
	 * on the table.
	 */
	public void testNoDeclaredIndex() throws MappingException {
		EClass newtype = Helpers.createSimpleItem(pack, "newtype"); //$NON-NLS-1$
		Helpers.createAttribute(newtype, "attrib", EcorePackage.eINSTANCE.getEInt()); //$NON-NLS-1$
		
		// The provider is built only after the class and its attribute are in the package, so the
		// schema map is derived from the finished model.
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		
		SchemaMap schemaMap = provider.getSchemaMap();
		ItemTableMap tableMap = schemaMap.getTableMap(newtype);
				
		List<Index> indicies = Helpers.findIndicesFor(tableMap, "attrib"); //$NON-NLS-1$
		// Exactly one index is expected, even though no index was declared for the attribute.
		assertEquals(1, indicies.size());
	}
	
	private ItemTableMap buildTypeWithIndicies(String[] attributes, String indexDecl) throws MappingException {
		// The class name is the hex hash of the declaration. testMergedIndicies calls this several
		// times on one shared package, and this gives each call a differently named class. Every
		// call builds a fresh provider over the whole package, including classes added by earlier
		// calls.
		EClass newtype = Helpers.createSimpleItem(pack, Integer.toHexString(indexDecl.hashCode()));
		for(String attribute : attributes) {
			Helpers.createAttribute(newtype, attribute, EcorePackage.eINSTANCE.getEInt());
		}
		addIndex(newtype, indexDecl);
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		
		SchemaMap schemaMap = provider.getSchemaMap();
		return schemaMap.getTableMap(newtype);
	}
	
	/**
	 * Builds a one-attribute class and requires exactly one index covering that attribute, with
	 * the given logical name and uniqueness.
	 */
	private void assertSingleAttributeIndex(String attribute, String indexDecl, String name, boolean unique) throws MappingException {
		ItemTableMap tableMap = buildTypeWithIndicies(new String[] {attribute}, indexDecl);
		List<Index> indicies = Helpers.findIndicesFor(tableMap, attribute);
		
		assertEquals(1, indicies.size());
		assertEquals("index name", name, indicies.get(0).getLogicalName()); //$NON-NLS-1$
		assertEquals("index unique", unique, indicies.get(0).isUnique()); //$NON-NLS-1$
	}
	
	public void testDeclaredIndex() throws MappingException {
		// A bare name gives a non-unique index, and ":UNIQUE" makes it unique. An empty or
		// unrecognised tag after the colon leaves the index non-unique. Spaces around the colon
		// and inside the braces are tolerated, as are trailing spaces.
		assertSingleAttributeIndex("attrib", "TEST {attrib}", "TEST", false); //$NON-NLS-1$ //$NON-NLS-2$
		assertSingleAttributeIndex("attrib", "TEST2:UNIQUE {attrib}", "TEST2", true); //$NON-NLS-1$ //$NON-NLS-2$
	
		assertSingleAttributeIndex("attrib", "TEST3: {attrib}", "TEST3", false); //$NON-NLS-1$ //$NON-NLS-2$
		assertSingleAttributeIndex("attrib", "TEST4 : {attrib}", "TEST4", false); //$NON-NLS-1$ //$NON-NLS-2$
	
		assertSingleAttributeIndex("attrib", "TEST5 : random {attrib}", "TEST5", false); //$NON-NLS-1$ //$NON-NLS-2$
	
		assertSingleAttributeIndex("attrib", "TEST6{ attrib }  ", "TEST6", false); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@SuppressWarnings("nls")
	public void testMergedIndicies() throws MappingException {
		// A single-column non-unique index on attrib1 is expected to be absorbed by a composite
		// that also covers attrib1, so only the composite is reported, whichever is declared
		// first.
		ItemTableMap map = buildTypeWithIndicies(new String[] {"attrib1", "attrib2", "attrib3"}, "A1 {attrib1}; A2 {attrib1, attrib2}");
		List<Index> indices = Helpers.findIndicesFor(map, "attrib1");
		assertEquals("size 1", 1, indices.size());
		assertEquals("index name 1", "A2", indices.get(0).getLogicalName());
		
		map = buildTypeWithIndicies(new String[] {"attrib1", "attrib2", "attrib3"}, "B2 {attrib1, attrib2}; B1 {attrib1}");
		indices = Helpers.findIndicesFor(map, "attrib1");
		assertEquals("size 2", 1, indices.size());
		assertEquals("index name 2", "B2", indices.get(0).getLogicalName());
		
		// A unique single-column index is not absorbed by a non-unique composite: both remain and
		// keep their own uniqueness, in either declaration order.
		map = buildTypeWithIndicies(new String[] {"attrib1", "attrib2", "attrib3"}, "B2 {attrib1, attrib2}; B1:UNIQUE {attrib1}");
		indices = Helpers.findIndicesFor(map, "attrib1");
		assertEquals("size 3", 2, indices.size());
		assertEquals("index unique 1", true, Helpers.findIndex(indices, "B1").isUnique());
		assertEquals("index unique 2", false, Helpers.findIndex(indices, "B2").isUnique());

		map = buildTypeWithIndicies(new String[] {"attrib1", "attrib2", "attrib3"}, "B1:UNIQUE {attrib1}; B2 {attrib1, attrib2}");
		indices = Helpers.findIndicesFor(map, "attrib1");
		assertEquals("size 4", 2, indices.size());
		assertEquals("index unique 3", true, Helpers.findIndex(indices, "B1").isUnique());
		assertEquals("index unique 4", false, Helpers.findIndex(indices, "B2").isUnique());

		// Here a non-unique single-column index is absorbed by a unique composite, leaving only
		// B1.
		map = buildTypeWithIndicies(new String[] {"attrib1", "attrib2"}, "B2 {attrib1}; B1:UNIQUE {attrib1, attrib2}");
		indices = Helpers.findIndicesFor(map, "attrib1");
		assertEquals("size 5", 1, indices.size());
		assertEquals("index name 3", "B1", indices.get(0).getLogicalName());

		// With attrib1 in a unique single-column index and also second in a unique composite, both
		// indices are expected, but only B2 is reported unique. This holds in either declaration
		// order.
		map = buildTypeWithIndicies(new String[] {"attrib1", "attrib2"}, "B2:UNIQUE {attrib1}; B1:UNIQUE {attrib2, attrib1}");
		indices = Helpers.findIndicesFor(map, "attrib1");
		assertEquals("size 6", 2, indices.size());
		assertEquals("index unique 5", false, Helpers.findIndex(indices, "B1").isUnique());
		assertEquals("index unique 6", true, Helpers.findIndex(indices, "B2").isUnique());

		map = buildTypeWithIndicies(new String[] {"attrib1", "attrib2"}, "B1:UNIQUE {attrib2, attrib1}; B2:UNIQUE {attrib1}");
		indices = Helpers.findIndicesFor(map, "attrib1");
		assertEquals("size 7", 2, indices.size());
		assertEquals("index unique 7", false, Helpers.findIndex(indices, "B1").isUnique());
		assertEquals("index unique 8", true, Helpers.findIndex(indices, "B2").isUnique());

		// A unique composite that starts with attrib1 absorbs the non-unique single-column B1, and
		// stays unique.
		map = buildTypeWithIndicies(new String[] {"attrib1", "attrib2", "attrib3"}, "B2:UNIQUE {attrib1, attrib2}; B1 {attrib1}");
		indices = Helpers.findIndicesFor(map, "attrib1");
		assertEquals("size 8", 1, indices.size());
		assertEquals("index unique 9", true, Helpers.findIndex(indices, "B2").isUnique());
	}
	
	/**
	 * Each declaration must be rejected: one has no braced column list, one is unique but has no
	 * name, and two separate the name from the tag with a space or a comma instead of a colon.
	 * Each call must throw MappingException before its assertions run, and reaching fail means the
	 * declaration was accepted.
	 */
	public void testInvalidDeclaredIndex() {
		try {
			assertSingleAttributeIndex("attrib", "UNIQUE", "", true); //$NON-NLS-1$ //$NON-NLS-2$
			fail("Indicies must reference columns"); //$NON-NLS-1$
		} catch(MappingException e) {
			// expected
		}
		
		try {
			assertSingleAttributeIndex("attrib", "UNIQUE {attrib}", "", true); //$NON-NLS-1$ //$NON-NLS-2$
			fail("Unique indicies must have a name"); //$NON-NLS-1$
		} catch(MappingException e) {
			// expected
		}
		
		try {
			assertSingleAttributeIndex("attrib", "NAME UNIQUE {attrib}", "", true); //$NON-NLS-1$ //$NON-NLS-2$
			fail("Optional tag with space"); //$NON-NLS-1$
		} catch(MappingException e) {
			// expected
		}
				
		try {
			assertSingleAttributeIndex("attrib", "NAME,UNIQUE {attrib}", "", true); //$NON-NLS-1$ //$NON-NLS-2$
				fail("Optional tag with space"); //$NON-NLS-1$
		} catch(MappingException e) {
			// expected
		}
		
	}
	
}
