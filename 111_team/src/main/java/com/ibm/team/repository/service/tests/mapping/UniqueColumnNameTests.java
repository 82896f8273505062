/*
 * Builds small EMF packages in memory, maps each through ComponentORMProvider, and asserts that
 * the table produced for the item class has no duplicate column names. Each test sets up a
 * different way two features could end up wanting one column: two helpers with a same-named
 * attribute, one helper contained twice, a helper that also refers back to the item, two
 * subclasses declaring the same attribute, and a subclass whose name matches a containment
 * reference. Every test follows one order: build the package, construct the provider over it, call
 * getSchemaMap, then fetch the item's table map and pass its table to
 * Helpers.assertColumnNamesAreUnique.
 */
package com.ibm.team.repository.service.tests.mapping;

import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

public class UniqueColumnNameTests extends AbstractRepositoryServiceTest {
	public UniqueColumnNameTests(String name) {
		super(name);
	}
		
	public void testTwoHelpersWithSameAttributes(){
		// The namespace URI is the test class's canonical name and the package name comes from
		// getName(), so each test builds its own package instead of sharing one.
		String nsURI = getClass().getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());
		
		// Both helpers are given an attribute named notUnique, so once both are contained in the
		// item below, two features with one name are mapped for the same item.
		EClass helper1 = Helpers.createHelper(pack, "helper1", "notUnique");
		EClass helper2 = Helpers.createHelper(pack, "helper2", "notUnique");
		
		EClass clazz = Helpers.createSimpleItem(pack, "test");
		
		// Each helper is held by its own containment reference, giving the item two paths that
		// each end in an attribute called notUnique.
		EReference helper1ref = EcoreFactory.eINSTANCE.createEReference();
		helper1ref.setName("helper1");
		helper1ref.setEType(helper1);
		helper1ref.setContainment(true);
		clazz.getEStructuralFeatures().add(helper1ref);
		
		EReference helper2ref = EcoreFactory.eINSTANCE.createEReference();
		helper2ref.setName("helper2");
		helper2ref.setEType(helper2);
		helper2ref.setContainment(true);
		clazz.getEStructuralFeatures().add(helper2ref);
		
		// The provider combines the two looked-up services with the package; getSchemaMap below is
		// where a naming collision would surface as a MappingException.
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		SchemaMap schemaMap = null;
		try{
			schemaMap = provider.getSchemaMap();
		}catch(MappingException exp){
			// The stack trace is printed before fail so the mapping error's cause appears in the
			// test output; fail throws, so the still-null schemaMap is never dereferenced.
			exp.printStackTrace();
			fail("An exception was thrown when one wasn't expected");
		}
		
		// assertNotNull makes a missing mapping fail here with a clear message instead of as a
		// NullPointerException on getTable().
		ItemTableMap map = schemaMap.getTableMap(clazz);
		assertNotNull(map);
		Helpers.assertColumnNamesAreUnique(map.getTable());
	}	
	
	public void testTwoInstancesOfAHelper(){
		String nsURI = getClass().getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());
		
		// One helper type reached through two containment references, helper1 and helper2, so the
		// same attribute set appears twice under one item and only the reference names differ.
		EClass helper = Helpers.createHelper(pack, "helper");
		
		EClass clazz = Helpers.createSimpleItem(pack, "test");
		
		EReference helper1 = EcoreFactory.eINSTANCE.createEReference();
		helper1.setName("helper1");
		helper1.setEType(helper);
		helper1.setContainment(true);
		clazz.getEStructuralFeatures().add(helper1);
		
		EReference helper2 = EcoreFactory.eINSTANCE.createEReference();
		helper2.setName("helper2");
		helper2.setEType(helper);
		helper2.setContainment(true);
		clazz.getEStructuralFeatures().add(helper2);
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		SchemaMap schemaMap = null;
		try{
			schemaMap = provider.getSchemaMap();
		}catch(MappingException exp){
			exp.printStackTrace();
			fail("An exception was thrown when one wasn't expected");
		}
		
		ItemTableMap map = schemaMap.getTableMap(clazz);
		assertNotNull(map);
		Helpers.assertColumnNamesAreUnique(map.getTable());
	}
	
	public void testTwoInstancesOfAHelperWithAnItemReference(){
		String nsURI = getClass().getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());
		
		EClass clazz = Helpers.createSimpleItem(pack, "test");
		EClass helper = Helpers.createHelper(pack, "helper1");
		// The helper gets a reference named ref1 whose target is the item class, so each of the
		// two contained copies adds a reference-typed feature as well as plain attributes.
		Helpers.createReference(helper, "ref1", clazz);
		Helpers.createContainedReference(clazz, "helper1", helper);
		Helpers.createContainedReference(clazz, "helper2", helper);
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		SchemaMap schemaMap = null;
		try{
			schemaMap = provider.getSchemaMap();
		}catch(MappingException exp){
			exp.printStackTrace();
			fail("An exception was thrown when one wasn't expected");
		}
		
		ItemTableMap map = schemaMap.getTableMap(clazz);
		assertNotNull(map);
		Helpers.assertColumnNamesAreUnique(map.getTable());
	}
	
	public void testTwoSubclassesWithSameNameAttribute(){
		String nsURI = getClass().getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());
		
		EClass clazz = Helpers.createSimpleItem(pack, "parent");		
		// The parent is abstract and both subclasses below add an int attribute named notUnique;
		// the uniqueness check runs on the parent's table map.
		clazz.setAbstract(true);
		
		EClass child1 = Helpers.createSubclass(pack, "Child1", clazz);		
		EAttribute attrib = EcoreFactory.eINSTANCE.createEAttribute();
		attrib.setName("notUnique");
		attrib.setEType(EcorePackage.eINSTANCE.getEInt());
		child1.getEStructuralFeatures().add(attrib);		
		
		EClass child2 = Helpers.createSubclass(pack, "Child2", clazz);		
		EAttribute attrib2 = EcoreFactory.eINSTANCE.createEAttribute();
		attrib2.setName("notUnique");
		attrib2.setEType(EcorePackage.eINSTANCE.getEInt());
		child2.getEStructuralFeatures().add(attrib2);
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		SchemaMap schemaMap = null;
		try{
			schemaMap = provider.getSchemaMap();
		}catch(MappingException exp){
			exp.printStackTrace();
			fail("An exception was thrown when one wasn't expected");
		}
		
		ItemTableMap map = schemaMap.getTableMap(clazz);
		assertNotNull(map);
		Helpers.assertColumnNamesAreUnique(map.getTable());
	}

	public void testSubclassNameColidesWithHelperFieldName(){
		String nsURI = getClass().getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());
		
		EClass clazz = Helpers.createSimpleItem(pack, "parent");
		clazz.setAbstract(true);
		
		EClass child1 = Helpers.createSubclass(pack, "child", clazz);
		// The subclass is named child and the containment reference added below is also named
		// child, and both the subclass and the helper carry an attribute called matches, so a
		// column name formed from child plus matches could arise twice.
		Helpers.createAttribute(child1, "matches");
		
		EClass helper = Helpers.createHelper(pack, "helper", "matches");
		Helpers.createContainedReference(clazz, "child", helper);
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		SchemaMap schemaMap = null;
		try{
			schemaMap = provider.getSchemaMap();
		}catch(MappingException exp){
			exp.printStackTrace();
			fail("An exception was thrown when one wasn't expected");
		}
		
		ItemTableMap map = schemaMap.getTableMap(clazz);
		assertNotNull(map);
		Helpers.assertColumnNamesAreUnique(map.getTable());
	}
	
	public void testEvilNaming(){
		String nsURI = getClass().getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());
		
		EClass clazz = Helpers.createSimpleItem(pack, "parent");
		clazz.setAbstract(true);
		
		EClass child1 = Helpers.createSubclass(pack, "child", clazz);
		// The attribute name is 19 letters repeated four times, 76 characters, and the helper
		// below uses the same name; combined with the child/child clash of the previous test, the
		// long names must still yield distinct columns.
		Helpers.createAttribute(child1, "BcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxz");
		
		EClass helper = Helpers.createHelper(pack, "helper", "BcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxz");
		Helpers.createContainedReference(clazz, "child", helper);
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		SchemaMap schemaMap = null;
		try{
			schemaMap = provider.getSchemaMap();
		}catch(MappingException exp){
			exp.printStackTrace();
			fail("An exception was thrown when one wasn't expected");
		}
		
		ItemTableMap map = schemaMap.getTableMap(clazz);
		assertNotNull(map);
		Helpers.assertColumnNamesAreUnique(map.getTable());
	}
}
