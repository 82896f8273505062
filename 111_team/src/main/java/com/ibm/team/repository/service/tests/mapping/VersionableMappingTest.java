/*
 * Checks how ComponentORMProvider treats unmanaged item classes: an unmanaged class gets no table
 * map of its own, while a simple item that references it still gets a feature map for that
 * reference. setUp gives every test a fresh package, so classes added in one test never appear in
 * another.
 */
package com.ibm.team.repository.service.tests.mapping;

import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;

public class VersionableMappingTest extends AbstractRepositoryServiceTest {
	/**
	 * Recreated in setUp before each test; each test adds its classes to it and then maps it.
	 */
	private EPackage pack;
	
	public VersionableMappingTest(String name) {
		super(name);
	}
	
	protected void setUp() throws Exception {
		super.setUp();
		String nsURI = getClass().getCanonicalName();
		pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());
	}
	
	/**
	 * Mapping errors are not caught here; a MappingException makes the test end in error rather
	 * than in a failed assertion.
	 */
	public void testUnmanagedItem() throws MappingException{
		EClass versionable = Helpers.createUnmanagedItem(pack, "newversionable");
		Helpers.createAttribute(versionable, "attrib");
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		SchemaMap map = provider.getSchemaMap();
		
		// A null table map is the expected result, meaning the unmanaged class is not given a
		// table.
		assertNull(map.getTableMap(versionable));
	}

	public void testUnmanagedItemReference() throws MappingException{
		EClass versionable = Helpers.createUnmanagedItem(pack, "newversionable");
		Helpers.createAttribute(versionable, "attrib");
		
		EClass clazz = Helpers.createSimpleItem(pack, "newsimple");
		EReference ref = Helpers.createReference(clazz, "versionableref", versionable);
				
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		SchemaMap map = provider.getSchemaMap();
		
		ItemTableMap tableMap = map.getTableMap(clazz);
		// Only the presence of the reference's feature map is asserted; if the simple item had no
		// table map, this line would throw a NullPointerException instead.
		assertNotNull(tableMap.getFeatureMap(ref));
	}
}
