/*
 * Both tests build a throwaway EMF package at runtime, add item classes that hold an unbounded
 * reference, derive a schema map through ComponentORMProvider, ask SaveItemFactory for an
 * ISaveItem for the class's table map and save a generated initial state into a BasicRowReceiver.
 * Because that receiver discards every row, a test passes exactly when mapping and saving throw
 * nothing. No rows or stored values are checked. The two tests differ only in whether the
 * referenced type is a class from the new package or the built-in Auditable.
 */
package com.ibm.team.repository.service.tests.internal.dataaccess.write2;

import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.ISaveItem;
import com.ibm.team.repository.service.internal.dataaccess.write2.SaveItemFactory;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.generic.BasicItemGenerator;
import com.ibm.team.repository.service.tests.mapping.Helpers;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;

public class SaveCollectionTest extends AbstractRepositoryServiceTest {

    public SaveCollectionTest(String name) {
        super(name);
    }
    
    /**
     * Saves a subclass item holding a many-valued reference to its own superclass.
     */
    public void testItemHierarchyCollection() {
        String nsURI = getClass().getCanonicalName();
        EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
        pack.setNsURI(nsURI);
        pack.setName(getName());
        // The package is registered globally under the test class's canonical name, which both
        // tests share, so the second test to run replaces the package the first one registered.
        EPackage.Registry.INSTANCE.put(nsURI, pack);

        EClass parent = Helpers.createSimpleItem(pack, "parent");
        EClass child = Helpers.createSubclass(pack, "child", parent);

        EReference ref = Helpers.createReference(child, "ref", parent);
        // An upper bound of -1 is EMF's unbounded multiplicity, which makes ref a many-valued
        // collection. Because child extends parent, the collection can hold instances of child's
        // own supertype.
        ref.setUpperBound(-1);

        ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class),getService(IMappingService.class), pack);
        SchemaMap schemaMap = null;
        try {
            schemaMap = provider.getSchemaMap();
        } catch (MappingException exp) {
            exp.printStackTrace();
            // fail throws, so when mapping fails the test stops here and schemaMap is never
            // dereferenced while null.
            fail("An exception was thrown when one wasn't expected");
        }
        ItemTableMap tableMap = schemaMap.getTableMap(child);        
                
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        IDbProvider dbProvider = cmpms.getDbProvider();
        
        try {
            // The last argument is the URL-hash flag, left off here; SaveItemFactoryTest turns it
            // on for one class.
            ISaveItem saveItem = new SaveItemFactory().getSaveItem(child, tableMap, false, dbProvider, false);
           
            BasicItemGenerator gen = new BasicItemGenerator(ItemUtil.itemTypeFor(child));
            saveItem.saveState(gen.generateInitialState(), new BasicRowReceiver());
            
        } catch (Exception e) {
            e.printStackTrace();
            fail("Unexpected Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Saves an item holding a many-valued reference to the built-in Auditable type.
     */
    public void testItemBuiltinCollection() {
        String nsURI = getClass().getCanonicalName();
        EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
        pack.setNsURI(nsURI);
        pack.setName(getName());
        EPackage.Registry.INSTANCE.put(nsURI, pack);

        EClass clazz = Helpers.createSimpleItem(pack, "clazz");
        // The reference targets Auditable from the built-in repository package rather than a class
        // in the new package, so the mapping has to handle a collection whose element type is
        // defined outside the package.
        EReference ref = Helpers.createReference(clazz, "ref", RepositoryPackage.eINSTANCE.getAuditable());
        ref.setUpperBound(-1);

        ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class),
                getService(IMappingService.class), pack);
        SchemaMap schemaMap = null;
        try {
            schemaMap = provider.getSchemaMap();
        } catch (MappingException exp) {
            exp.printStackTrace();
            fail("An exception was thrown when one wasn't expected");
        }
        ItemTableMap tableMap = schemaMap.getTableMap(clazz);
        
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        IDbProvider dbProvider = cmpms.getDbProvider();
        
        try {
            ISaveItem saveItem = new SaveItemFactory().getSaveItem(clazz, tableMap, false, dbProvider, false);
            
            BasicItemGenerator gen = new BasicItemGenerator(ItemUtil.itemTypeFor(clazz));
            saveItem.saveState(gen.generateInitialState(), new BasicRowReceiver());
            
        } catch (Exception e) {
            e.printStackTrace();
            fail("Unexpected Exception: " + e.getLocalizedMessage());
        }
    }

}
