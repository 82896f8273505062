/*
 * Checks that building a schema map rejects model shapes the mapping does not support. Each test
 * builds classes, attributes and references in a package, constructs a ComponentORMProvider over
 * it and calls getSchemaMap. A test returns as soon as MappingException is thrown and fails
 * otherwise. Several tests also require the message of the exception, or of one of its causes, to
 * name the offending class or the reference path; assertExceptionContains checks this. Most tests
 * use the package that setUp creates fresh for each test method, and one test builds its own.
 */
package com.ibm.team.repository.service.tests.mapping;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;

public class InvalidModelTests extends AbstractRepositoryServiceTest {
	
	private EPackage pack;

	public InvalidModelTests(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		// The namespace comes from the test class and the name from the current test method, so no
		// model state carries over between tests.
		String nsURI= this.getClass().getCanonicalName();
		pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(this.getName());
	}
	
	public void testNonContainedHelper() {		
		EClass helper = Helpers.createHelper(pack, "helper");		 //$NON-NLS-1$
		EClass clazz = Helpers.createSimpleItem(pack, "test"); //$NON-NLS-1$
		EReference helper1 = Helpers.createReference(clazz, "helper", helper); //$NON-NLS-1$
		// The reference from the item to the helper is made non-containment, and a helper reached
		// this way must be rejected.
		helper1.setContainment(false);
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		
		try {
			provider.getSchemaMap();
		} catch(MappingException e) {
			return;
		}
		
		fail("An exception was not thrown for a mapping a non-contained helper"); //$NON-NLS-1$
	}
	
	public void testMultiValuedAttribute() {		
		EClass clazz = Helpers.createSimpleItem(pack, "test"); //$NON-NLS-1$
		EAttribute attrib = Helpers.createAttribute(clazz, "multiValue"); //$NON-NLS-1$
		
		// An upper bound of -1 is EMF's unbounded multiplicity, which makes the attribute
		// multi-valued.
		attrib.setUpperBound(-1);
		
		clazz.getEStructuralFeatures().add(attrib);
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		
		try {
			provider.getSchemaMap();
		} catch(MappingException e) {
			return;
		}
		
		fail("An exception was not thrown for a multi-valued attribute"); //$NON-NLS-1$
	}
	
	/**
	 * The item contains a reference whose target is a subclass of a helper, and this reference
	 * must be rejected.
	 */
	public void testMOJOInheritance() {
		EClass clazz = Helpers.createHelper(pack, "helperParent"); //$NON-NLS-1$
		EClass childHelper = Helpers.createSubclass(pack, "child", clazz); //$NON-NLS-1$
		EClass clazz2 = Helpers.createSimpleItem(pack, "test");			 //$NON-NLS-1$
		Helpers.createContainedReference(clazz2, "helper", childHelper); //$NON-NLS-1$
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		
		try {
			provider.getSchemaMap();
		} catch(MappingException e) {
			return;
		}
		
		fail("An exception was not thrown for a reference to a helper subclass"); //$NON-NLS-1$
	}

	/**
	 * Here the reference targets the parent helper itself. The mapping must still fail, because a
	 * subclass of that helper exists in the same package.
	 */
	public void testHelperHasSubclasses() {
		EClass clazz = Helpers.createHelper(pack, "helperParent"); //$NON-NLS-1$
		Helpers.createSubclass(pack, "child", clazz); //$NON-NLS-1$
		EClass clazz2 = Helpers.createSimpleItem(pack, "test");			 //$NON-NLS-1$
		Helpers.createContainedReference(clazz2, "helper", clazz); //$NON-NLS-1$
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		
		try {
			provider.getSchemaMap();
		} catch(MappingException e) {
			return;
		}
		
		fail("An exception was not thrown for a reference to a helper type with subclasses in the package"); //$NON-NLS-1$
	}

	/**
	 * A three-level item chain is built, and the error must name the deepest class, "child".
	 */
	public void testDeepItemHierarchy() {
		EClass grandparent = Helpers.createSimpleItem(pack, "grandparent"); //$NON-NLS-1$
		EClass parent = Helpers.createSubclass(pack, "parent", grandparent); //$NON-NLS-1$
		EClass child = Helpers.createSubclass(pack, "child", parent); //$NON-NLS-1$
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		
		try {
			provider.getSchemaMap();
		} catch(MappingException exp) {
			assertExceptionContains("Exception should contain invalid class name", exp, child.getName()); //$NON-NLS-1$
			return;
		}
		
		fail("An exception was not thrown for a Item hierarchy that was too deep"); //$NON-NLS-1$
	}
	
	/**
	 * The helper contains a reference to its own type. The expected path
	 * "CircularHelperItem.ref.ref" is the item name, then its reference, then the helper's
	 * self-reference where the cycle closes.
	 */
	public void testCircularHelperRef() {
		EClass helper = Helpers.createHelper(pack, "CircularHelper");		 //$NON-NLS-1$
		Helpers.createContainedReference(helper, "ref", helper); //$NON-NLS-1$
		 
		EClass type = Helpers.createSimpleItem(pack, "CircularHelperItem");		 //$NON-NLS-1$
		Helpers.createContainedReference(type, "ref", helper); //$NON-NLS-1$
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		
		try {
			provider.getSchemaMap();
		} catch(MappingException exp) {
			assertExceptionContains("Exception should contain cicular reference path", exp, "CircularHelperItem.ref.ref");				 //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		
		fail("An exception was not thrown for a circular references to a contained helper"); //$NON-NLS-1$
	}
	
	/**
	 * Same cycle as above, but the self-reference is multi-valued, so the reported path ends in
	 * "mvRef".
	 */
	public void testCircularMultiValuedHelperRef() {
		EClass helper = Helpers.createHelper(pack, "CircularHelper");		 //$NON-NLS-1$
		EReference ref = Helpers.createContainedReference(helper, "mvRef", helper); //$NON-NLS-1$
		ref.setUpperBound(-1);
		 
		EClass type = Helpers.createSimpleItem(pack, "CircularHelperItem");		 //$NON-NLS-1$
		Helpers.createContainedReference(type, "ref", helper); //$NON-NLS-1$
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		
		try {
			provider.getSchemaMap();
		} catch(MappingException exp) {
			assertExceptionContains("Exception should contain cicular reference path", exp, "CircularHelperItem.ref.mvRef"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		
		fail("An exception was not thrown for a circular references to a multi-valued helper"); //$NON-NLS-1$
	}
	
	/**
	 * Helper A contains B and B contains A. The expected path follows the item's ref into A, then
	 * refB, then refA back to A.
	 */
	public void testMutuallyCircularHelperRef() {
		EClass helperA = Helpers.createHelper(pack, "CircularHelperA");		 //$NON-NLS-1$
		EClass helperB = Helpers.createHelper(pack, "CircularHelperB");		 //$NON-NLS-1$
		Helpers.createContainedReference(helperA, "refB", helperB); //$NON-NLS-1$
		Helpers.createContainedReference(helperB, "refA", helperA); //$NON-NLS-1$
		 
		EClass type = Helpers.createSimpleItem(pack, "CircularHelperItem");		 //$NON-NLS-1$
		Helpers.createContainedReference(type, "ref", helperA); //$NON-NLS-1$
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		
		try {
			provider.getSchemaMap();
		} catch(MappingException exp) {
			assertExceptionContains("Exception should contain cicular reference path", exp, "CircularHelperItem.ref.refB.refA");				 //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		
		fail("An exception was not thrown for mutually recursive helpers"); //$NON-NLS-1$
	}

	/**
	 * A simple item is given Auditable as an additional supertype, and the error must name the
	 * class that has more than one parent.
	 */
	public void testMutipleItemSupertypes() {
		EClass type = Helpers.createSimpleItem(pack, "MultipleParents"); //$NON-NLS-1$
		type.getESuperTypes().add(RepositoryPackage.eINSTANCE.getAuditable());
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		
		try {
			provider.getSchemaMap();
		} catch(MappingException exp) {
			assertExceptionContains("Exception should contain name of bad class", exp, type.getName()); //$NON-NLS-1$
			return;
		}
		
		fail("An exception was not thrown for having multiple parent classes"); //$NON-NLS-1$
	}
	
	/**
	 * This class extends Contributor from RepositoryPackage, which is a different package from the
	 * one being mapped.
	 */
	public void testSupertypeInDifferentPackage() {
		EClass type = Helpers.createSubclass(pack, "ContributorSubclass", RepositoryPackage.eINSTANCE.getContributor()); //$NON-NLS-1$
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		
		try {
			provider.getSchemaMap();
		} catch(MappingException exp) {
			assertExceptionContains("Exception should contain name of bad class", exp, type.getName()); //$NON-NLS-1$
			return;
		}
		
		fail("An exception was not thrown for a subclass of an item in a different package"); //$NON-NLS-1$
	}
	
	/**
	 * Extending Item directly is expected to be rejected, with the subclass named in the message.
	 */
	public void testDirectItemSubclass() {
		EClass type = Helpers.createSubclass(pack, "ItemSubclass", RepositoryPackage.eINSTANCE.getItem()); //$NON-NLS-1$
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		
		try {
			provider.getSchemaMap();
		} catch(MappingException exp) {
			assertExceptionContains("Exception should contain name of bad class", exp, type.getName()); //$NON-NLS-1$
			return;
		}
		
		fail("An exception was not thrown for a direct subclass of Item"); //$NON-NLS-1$
	}

	/**
	 * Extending ManagedItem directly is expected to be rejected in the same way.
	 */
	public void testDirectManagedItemSubclass() {
		EClass type = Helpers.createSubclass(pack, "ItemSubclass", RepositoryPackage.eINSTANCE.getManagedItem()); //$NON-NLS-1$
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		
		try {
			provider.getSchemaMap();
		} catch(MappingException exp) {
			assertExceptionContains("Exception should contain name of bad class", exp, type.getName()); //$NON-NLS-1$
			return;
		}
		
		fail("An exception was not thrown for a direct subclass of HistoriedItem"); //$NON-NLS-1$
	}
	
	/**
	 * A unique queryable attribute added only by a subclass is expected to be reported with the
	 * subclass name. The test fails when no exception is thrown.
	 */
	public void testSubclassesContributesUniqueAttribute() {
		// A separate package is built here instead of using pack, but with the same namespace and
		// name scheme as setUp.
		String nsURI= this.getClass().getCanonicalName();
		EPackage ePackage = EcoreFactory.eINSTANCE.createEPackage();
		ePackage.setNsURI(nsURI);
		ePackage.setName(this.getName());
		EClass parent = Helpers.createSimpleItem(ePackage, "parent"); //$NON-NLS-1$
		EClass child2 = Helpers.createSubclass(ePackage, "child2", parent); //$NON-NLS-1$
		EAttribute name2 = Helpers.createAttribute(child2, "name"); //$NON-NLS-1$
		// The queryableProperty annotation is read back from the new attribute and must already
		// exist, because its details are written to without a null check.
		EAnnotation queryableAnnotation = name2.getEAnnotation("queryableProperty"); //$NON-NLS-1$
		queryableAnnotation.getDetails().put("unique", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), ePackage);
		
		try {
			provider.getSchemaMap();
		} catch(MappingException exp) {
			assertExceptionContains("Exception should contain name of bad class", exp, child2.getName()); //$NON-NLS-1$
			return;
		}
		
		fail("An exception was not thrown for a unique attribute contributed by a subclass"); //$NON-NLS-1$
	}
	
	/**
	 * Walks the exception and then each cause in turn, and returns at the first message that
	 * contains the substring. For example, a wrapper whose cause's message includes "child"
	 * passes. The test fails only when the whole chain is exhausted without a match.
	 */
	private void assertExceptionContains(String error, Throwable t, String contains) {
		while(t != null) {
			if(t.getLocalizedMessage().contains(contains)) {
				return;
			}
			t = t.getCause();
		}
		
		fail(error);
	}
	

}
