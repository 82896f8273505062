/*
 * Checks that the schema generated for a package of two item classes contains no two tables with
 * the same name. Each test adds two classes with SimpleItem as supertype, each carrying a
 * reference back to its own class, maps the package through ComponentORMProvider and passes the
 * whole schema to Helpers.assertTableNamesAreUnique.
 */
package com.ibm.team.repository.service.tests.mapping;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;

public class UniqueTableNameTests extends AbstractRepositoryServiceTest {
	public UniqueTableNameTests(String name) {
		super(name);
	}
	
	public void testUniqueTableName(){
		String nsURI = getClass().getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());
		
		EClass clazz = EcoreFactory.eINSTANCE.createEClass();
		// Class ChangeSet here and class Change with a reference named set below: joining Change
		// and set gives the letters of ChangeSet, so any table named from class plus feature would
		// collide with this class's table.
		clazz.setName("ChangeSet");
		Helpers.createReference(clazz, "random", clazz);
		clazz.getESuperTypes().add(RepositoryPackage.eINSTANCE.getSimpleItem());
		pack.getEClassifiers().add(clazz);
		
		EClass clazz2 = EcoreFactory.eINSTANCE.createEClass();
		clazz2.setName("Change");
		clazz2.getESuperTypes().add(RepositoryPackage.eINSTANCE.getSimpleItem());
		EReference ref = Helpers.createReference(clazz2, "set", clazz2);
		// An upper bound of -1 means unbounded in EMF, which makes set a many-valued reference.
		ref.setUpperBound(-1);		
		pack.getEClassifiers().add(clazz2);
		
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		SchemaMap schemaMap = null;
		try{
			schemaMap = provider.getSchemaMap();
		}catch(MappingException exp){
			exp.printStackTrace();
			fail("An exception was thrown when one wasn't expected");
		}
		
		assertNotNull(schemaMap);
		// The whole schema is checked rather than one table map, because clashing tables can come
		// from different classes.
		Helpers.assertTableNamesAreUnique(schemaMap.getSchema());
	}
	
	public void testEvilNaming(){
		String nsURI = getClass().getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());
		
		EClass clazz = EcoreFactory.eINSTANCE.createEClass();
		// A 190-character class name (19 letters repeated ten times) next to a 19-character class
		// whose many-valued reference name is 152 characters, so long identifiers from both
		// classes must still map to distinct tables.
		clazz.setName("BcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxz");
		Helpers.createReference(clazz, "random", clazz);
		clazz.getESuperTypes().add(RepositoryPackage.eINSTANCE.getSimpleItem());
		pack.getEClassifiers().add(clazz);
		
		EClass clazz2 = EcoreFactory.eINSTANCE.createEClass();
		clazz2.setName("Bcdfhjklmnpqrstvwxz");
		clazz2.getESuperTypes().add(RepositoryPackage.eINSTANCE.getSimpleItem());
		EReference ref = Helpers.createReference(clazz2, "BcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxzBcdfhjklmnpqrstvwxz", clazz2);
		ref.setUpperBound(-1);		
		pack.getEClassifiers().add(clazz2);
		
		
		ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class), getService(IMappingService.class), pack);
		SchemaMap schemaMap = null;
		try{
			schemaMap = provider.getSchemaMap();
		}catch(MappingException exp){
			exp.printStackTrace();
			fail("An exception was thrown when one wasn't expected");
		}
		
		assertNotNull(schemaMap);
		Helpers.assertTableNamesAreUnique(schemaMap.getSchema());
	}
}
