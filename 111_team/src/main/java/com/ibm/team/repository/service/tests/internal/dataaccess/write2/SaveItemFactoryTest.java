/*
 * Builds a suite with one test instance for each registered component that has a model descriptor,
 * and each instance carries that component's EPackage URI. The testSaveItem method of each
 * instance maps the package. Then, for every concrete EClass descending from SimpleItem, Auditable
 * or UnmanagedItem, it asks SaveItemFactory for an ISaveItem and saves a generated item into a
 * no-op receiver. Classes named JPISimpleItem are saved a second time with URL hashes on. The
 * URI-bearing constructor name and the rename in setUp together let JUnit list one distinct test
 * per package yet still dispatch to testSaveItem.
 */
package com.ibm.team.repository.service.tests.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.IComponentElementDescriptor;
import com.ibm.team.repository.common.internal.util.IModelElementDescriptor;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Item;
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

import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;

/**
 * SaveItemFactoryTest.java
 * <p>
 * Dynamic testing of the SaveItemFactory to detect structural errors for each component's defined EPackage.
 */
public class SaveItemFactoryTest extends AbstractRepositoryServiceTest {

    /**
     * EPackage URI checked by this instance, fixed at construction.
     */
    private String packageURI;
    
    
    /**
     * Components without a model descriptor are skipped. Two descriptors with the same URI would
     * produce two identical tests.
     */
    public static Test suite() {
        TestSuite suite = new TestSuite(SaveItemFactoryTest.class.getCanonicalName());
        List<IComponentElementDescriptor> descriptors = ComponentRegistry.INSTANCE.getComponentDescriptors();

        for (IComponentElementDescriptor descriptor : descriptors) {
            IModelElementDescriptor modelElementDescriptor = descriptor.getModelElementDescriptor();
            if (modelElementDescriptor == null) {
                continue;
            }
            String modelUri = modelElementDescriptor.getUriAttribute(); 
            Test test = new SaveItemFactoryTest(modelUri);
            suite.addTest(test);
        }

        return suite;
    }

    public SaveItemFactoryTest(String packageURI) {
        // The name gets the URI appended so that each component's test is listed separately. JUnit
        // 3's runTest looks up the method to call by this name, which is why setUp renames the
        // test before it runs.
        super(SaveItemFactoryTest.class.getCanonicalName() + ":" + packageURI);
        this.packageURI = packageURI;
    }
    
    /**
     * Give the test a nice name in Eclipse's JUnit UI
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // setUp runs before runTest, so after this rename runTest reflectively finds and calls
        // testSaveItem instead of looking for a method named after the URI.
        this.setName("testSaveItem");
    }

    /**
     * Get the schema map for the package under test and find
     * all of the (concrete) subtypes of the big three.  For each
     * of them ask the SaveItemFactory to give us an ISaveItem
     * object and call saveState with a basic item.
     */
    public void testSaveItem() {
        EPackage pack = EPackage.Registry.INSTANCE.getEPackage(packageURI);
        
        ComponentORMProvider provider = new ComponentORMProvider(getService(IComponentMetadataProviderManagerService.class),
                getService(IMappingService.class), pack);
        
        SchemaMap map;
        try {
            map = provider.getSchemaMap();
        } catch (MappingException e) {
            e.printStackTrace();
            fail("MappingException was thrown: " + e.getLocalizedMessage());
            // fail always throws, but the compiler does not know that, so this return is what lets
            // map count as definitely assigned below.
            return;
        }
        
        // Only classifiers declared directly in this package are visited. EEnums and EDataTypes
        // are filtered out by the instanceof check.
        EList classifiers = pack.getEClassifiers();
        for(int i=0; i<classifiers.size(); i++) {
            EClassifier classifier = (EClassifier) classifiers.get(i);
            if(classifier instanceof EClass) {
                EClass clazz = (EClass) classifier;
                if(shouldTestSave(clazz)) {
                    assertSaveWorks(map, clazz, false);                    
                }
                // A class can pass both checks, and a JPISimpleItem that is also a concrete
                // big-three subclass is saved twice, once without URL hashes and once with them.
                if(shouldTestSaveWithHashes(clazz)) {
                    assertSaveWorks(map, clazz, true);                                    
                }
            }
        }
    }

    /**
     * Gets the table map, obtains an ISaveItem from a fresh factory and saves one generated
     * initial state. The outer catch covers InternalRepositoryException thrown anywhere in the
     * block, including from the generator and saveState, while the inner catch covers the checked
     * TeamRepositoryException from saveState.
     */
    private void assertSaveWorks(SchemaMap map, EClass clazz, boolean useUrlHashes) {
        ItemTableMap tableMap = map.getTableMap(clazz);
        
        SaveItemFactory saveFactory = new SaveItemFactory();
        
        
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        IDbProvider provider = cmpms.getDbProvider();
        try {
            ISaveItem saveItem = saveFactory.getSaveItem(clazz, tableMap, false, provider, useUrlHashes);
                       
            BasicItemGenerator gen = new BasicItemGenerator(ItemUtil.itemTypeFor(clazz));
            Item item = gen.generateInitialState();
            
            try {
                saveItem.saveState(item, new BasicRowReceiver());
            } catch (TeamRepositoryException e) {
                e.printStackTrace();
                fail("Unexpected TeamRepositoryException: " + e.getLocalizedMessage());
            }
            
        } catch (InternalRepositoryException e) {
            e.printStackTrace();
            fail("Unexpected InternalRepositoryException: " + e.getLocalizedMessage());
        }
    }

    private boolean shouldTestSave(EClass clazz) {
        //An ISaveItem object should be constructable for any
        // class that is a sublclass of one of the Big Three AND
        // is not an abstract class
        if(isBigThreeSubclass(clazz) && !clazz.isAbstract()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches on the simple class name only, so a class of that name in any package qualifies,
     * whether or not it is abstract or a big-three subclass.
     */
    private boolean shouldTestSaveWithHashes(EClass clazz) {
        return clazz.getName().equals("JPISimpleItem");
    }

    /**
     * Depth-first walk up all declared supertypes that returns on the first hit. For example, if X
     * extends Y and Y extends Auditable, Y fails isBigThreeClass, the recursion reaches Auditable
     * and the result is true. The big-three classes themselves return false, because only their
     * supertypes are examined.
     */
    private boolean isBigThreeSubclass(EClass clazz) {
        EList superTypes = clazz.getESuperTypes();
        for(int i=0; i<superTypes.size(); i++) {
            EClass superType = (EClass) superTypes.get(i);
            if(isBigThreeClass(superType)) {
                return true;
            }
            if(isBigThreeSubclass(superType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares by identity against the EClass objects of the RepositoryPackage singleton, so a
     * class with the same name from another package does not match.
     */
    private boolean isBigThreeClass(EClass clazz) {
        if (clazz == RepositoryPackage.eINSTANCE.getSimpleItem()) {
            return true;
        }
        if (clazz == RepositoryPackage.eINSTANCE.getAuditable()) {
            return true;
        }
        if (clazz == RepositoryPackage.eINSTANCE.getUnmanagedItem()) {
            return true;
        }
        return false;
        
    }

}
