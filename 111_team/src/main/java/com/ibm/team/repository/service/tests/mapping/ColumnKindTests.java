/*
 * Builds small Ecore packages in memory, runs each one through a ComponentORMProvider, and checks
 * the kinds and extra columns of the resulting table and feature maps. Every test follows the same
 * order: it creates a package whose nsURI is this class's canonical name and whose name is the
 * test name, adds classes and features through Helpers, and wraps the package in a provider built
 * from the metadata-provider manager and mapping services that getService returns. It then asks
 * the provider for the schema map and inspects the table map of one class.
 */
package com.ibm.team.repository.service.tests.mapping;

import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureKind;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmap.SingleValuedFeatureMap;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;

public class ColumnKindTests extends AbstractRepositoryServiceTest
{

	/**
	 * The name goes to the base class, and each test later reads it back through getName() as its
	 * package name.
	 */
	public ColumnKindTests(String name)
	{
		super(name);
	}

	/**
	 * A single int attribute on a SimpleItem subclass is expected to map to a single-valued
	 * feature map of kind ATTRIBUTE_LITERAL. That map should have an attribute column and no
	 * reference discriminator column.
	 */
	public void testAttributeColumn()
	{
		String nsURI = getClass().getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());

		EClass clazz = Helpers.createSimpleItem(pack, "test");
		EAttribute attrib = Helpers.createAttribute(clazz, "attrib");

		ComponentORMProvider provider = new ComponentORMProvider(
				getService(IComponentMetadataProviderManagerService.class),
				getService(IMappingService.class), pack);
		SchemaMap schemaMap = null;
		// If mapping throws, fail() throws an assertion error, so the null schemaMap below is
		// never dereferenced.
		try {
			schemaMap = provider.getSchemaMap();
		} catch (MappingException exp) {
			exp.printStackTrace();
			fail("An exception was thrown when one wasn't expected");
		}

		ItemTableMap map = schemaMap.getTableMap(clazz);
		assertNotNull(map);
		// The cast makes the test error with a ClassCastException, rather than fail an assertion,
		// if the mapper returns another feature map type.
		SingleValuedFeatureMap featureMap = (SingleValuedFeatureMap) map.getFeatureMap(attrib);
		assertEquals("Feature map kind", FeatureKind.ATTRIBUTE_LITERAL, featureMap.getKind());
		assertNotNull("attribute column", featureMap.getFirstAttributeColumn());
		assertNull("discriminator column", featureMap.getReferenceDiscriminatorColumn());
	}
	
	/**
	 * The reference is declared on child but its type is parent, a class that has a subclass of
	 * its own. The test expects an ITEM_HIERARCHY_LITERAL feature map that carries a reference
	 * discriminator column.
	 */
	public void testReferenceDiscriminatorColumnKind()
	{
		String nsURI = getClass().getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());

		EClass parent = Helpers.createSimpleItem(pack, "parent");
		Helpers.createAttribute(parent, "attrib");
		EClass child =  Helpers.createSubclass(pack, "child", parent);
		EReference attrib2 = Helpers.createReference(child, "ref", parent);
		
		ComponentORMProvider provider = new ComponentORMProvider(
				getService(IComponentMetadataProviderManagerService.class),
				getService(IMappingService.class), pack);
		SchemaMap schemaMap = null;
		try {
			schemaMap = provider.getSchemaMap();
		} catch (MappingException exp) {
			exp.printStackTrace();
			fail("An exception was thrown when one wasn't expected");
		}

		// The feature map is looked up on child's table map because the reference belongs to
		// child, not to parent.
		ItemTableMap map = schemaMap.getTableMap(child);
		assertNotNull(map);
		FeatureMap featureMap = map.getFeatureMap(attrib2);
		assertEquals("Feature map kind", FeatureKind.ITEM_HIERARCHY_LITERAL, featureMap.getKind());
		ColumnMap descriminiatorColumn = featureMap.getReferenceDiscriminatorColumn();
		assertNotNull("discriminatorColumn",descriminiatorColumn);
	}
	
	/**
	 * Builds an ordered, many-valued self-reference and expects a MultivaluedFeatureMap of kind
	 * ITEM_LITERAL. The expected map has exactly one parent join column and no position column.
	 */
	public void testPositionAndParentColumns()
	{
		String nsURI = getClass().getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());

		EClass clazz = Helpers.createSimpleItem(pack, "test");
		EReference ref = Helpers.createReference(clazz, "attrib", clazz);
		// An upper bound of -1 is Ecore's unbounded multiplicity, which makes the reference
		// many-valued.
		ref.setUpperBound(-1);
		ref.setOrdered(true);
		
		ComponentORMProvider provider = new ComponentORMProvider(
				getService(IComponentMetadataProviderManagerService.class),
				getService(IMappingService.class), pack);
		SchemaMap schemaMap = null;
		try {
			schemaMap = provider.getSchemaMap();
		} catch (MappingException exp) {
			exp.printStackTrace();
			fail("An exception was thrown when one wasn't expected");
		}

		ItemTableMap map = schemaMap.getTableMap(clazz);
		assertNotNull(map);
		MultivaluedFeatureMap featureMap = (MultivaluedFeatureMap) map.getFeatureMap(ref);
		assertEquals("Feature map kind", FeatureKind.ITEM_LITERAL, featureMap.getKind());
		assertEquals("parent column list size", 1, featureMap.getParentJoinColumns().size());
		assertNull("position column", featureMap.getPositionColumn());
	}
	
	/**
	 * Has the same shape as the previous test except that the reference is unordered. The expected
	 * kind, parent join column count and null position column are identical.
	 */
	public void testMultiValuedReferenceWithoutPosition()
	{
		String nsURI = getClass().getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());

		EClass clazz = Helpers.createSimpleItem(pack, "test");
		EReference ref = Helpers.createReference(clazz, "attrib", clazz);
		ref.setUpperBound(-1);
		ref.setOrdered(false);
		
		ComponentORMProvider provider = new ComponentORMProvider(
				getService(IComponentMetadataProviderManagerService.class),
				getService(IMappingService.class), pack);
		SchemaMap schemaMap = null;
		try {
			schemaMap = provider.getSchemaMap();
		} catch (MappingException exp) {
			exp.printStackTrace();
			fail("An exception was thrown when one wasn't expected");
		}

		ItemTableMap map = schemaMap.getTableMap(clazz);
		assertNotNull(map);
		MultivaluedFeatureMap featureMap = (MultivaluedFeatureMap) map.getFeatureMap(ref);
		assertEquals("Feature map kind", FeatureKind.ITEM_LITERAL, featureMap.getKind());
		assertEquals("parent column list size", 1, featureMap.getParentJoinColumns().size());
		assertNull("position column", featureMap.getPositionColumn());
	}
	
	/**
	 * Creates a SimpleItem subclass with one subclass of its own. The parent's table map is
	 * expected to carry an inheritance discriminator column.
	 */
	public void testInheritanceDiscriminatorColumn()
	{
		String nsURI = getClass().getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());

		EClass parent = Helpers.createSimpleItem(pack,"parent");
		Helpers.createAttribute(parent,"attrib");
		Helpers.createSubclass(pack,"child",parent);
		// attrib2 is added to parent after child exists, but it still belongs to parent, whose
		// table map is the one inspected.
		Helpers.createAttribute(parent,"attrib2");
		
		ComponentORMProvider provider = new ComponentORMProvider(
				getService(IComponentMetadataProviderManagerService.class),
				getService(IMappingService.class), pack);

		SchemaMap schemaMap = null;
		try {
			schemaMap = provider.getSchemaMap();
		} catch (MappingException exp) {
			exp.printStackTrace();
			fail("An exception was thrown when one wasn't expected");
		}

		ItemTableMap map = schemaMap.getTableMap(parent);
		assertNotNull(map);
		assertNotNull("inheritance disciminator", map.getInheritanceDiscriminatorColumn());

	}
	
	/**
	 * Nests three levels of many-valued containment below the item: test holds helper1 values,
	 * each helper1 holds helper2 values, and each helper2 holds helper3 values. A root join column
	 * is expected to be absent at the first level and present at the second and third.
	 */
	public void testRootIDColumn()
	{
		String nsURI = getClass().getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());

		EClass helper1 = Helpers.createHelper(pack, "helper1");
		EClass helper2 = Helpers.createHelper(pack,"helper2");
		EClass helper3 = Helpers.createHelper(pack,"helper3");
		
		EReference ref2 = Helpers.createContainedReference(helper1, "helper2", helper2);
		ref2.setUpperBound(-1);
		
		EReference ref3 = Helpers.createContainedReference(helper2, "helper3", helper3);
		ref3.setUpperBound(-1);
		
		EClass parent = Helpers.createSimpleItem(pack,"test");
		EReference ref1 = Helpers.createContainedReference(parent, "helper1", helper1);
		ref1.setUpperBound(-1);
		
		ComponentORMProvider provider = new ComponentORMProvider(
				getService(IComponentMetadataProviderManagerService.class),
				getService(IMappingService.class), pack);
		
		SchemaMap schemaMap = null;
		try {
			schemaMap = provider.getSchemaMap();
		} catch (MappingException exp) {
			exp.printStackTrace();
			fail("An exception was thrown when one wasn't expected");
		}

		ItemTableMap map = schemaMap.getTableMap(parent);
		// Nested maps are reached one containment level at a time, first from the item table map
		// and then through each MultivaluedFeatureMap's own getFeatureMap. Any level that maps to
		// a different type ends the test with a ClassCastException.
		MultivaluedFeatureMap featureMap1 = (MultivaluedFeatureMap) map.getFeatureMap(ref1);
		MultivaluedFeatureMap featureMap2 = (MultivaluedFeatureMap) featureMap1.getFeatureMap(ref2);
		MultivaluedFeatureMap featureMap3 = (MultivaluedFeatureMap) featureMap2.getFeatureMap(ref3);
		
		assertNull(featureMap1.getRootJoinColumn());
		assertNotNull(featureMap2.getRootJoinColumn());
		assertNotNull(featureMap3.getRootJoinColumn());

	}
}
