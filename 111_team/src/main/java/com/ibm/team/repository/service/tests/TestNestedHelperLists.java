/*
 * Saves an item whose collection holds Level1 objects, each holding Level2 objects, each holding
 * Level3 objects, through the unlocked item service, then edits a working copy and saves again.
 * Each test builds the same chain one element deep, saves it and takes a working copy of the
 * returned item. It then reads the first element at each level and appends a new element at every
 * level, either newly created or an EcoreUtil copy of an existing one. assertHelperIdsAreSet walks
 * all three levels and requires an internal id on every element it finds. The item type is looked
 * up in the registry by the model class name.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.internal.tests.nestedhelperlists.Level1;
import com.ibm.team.repository.internal.tests.nestedhelperlists.Level2;
import com.ibm.team.repository.internal.tests.nestedhelperlists.Level3;
import com.ibm.team.repository.internal.tests.nestedhelperlists.NestedHelperLists;
import com.ibm.team.repository.internal.tests.nestedhelperlists.NestedhelperlistsFactory;
import com.ibm.team.repository.internal.tests.nestedhelperlists.NestedhelperlistsPackage;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class TestNestedHelperLists extends AbstractRepositoryServiceTest {

    public TestNestedHelperLists(String name) {
        super(name);
    }
    
    public void testUpdate() throws TeamRepositoryException {
    	NestedHelperLists item = (NestedHelperLists) getItemType().createItem();
    	Level1 level1 = NestedhelperlistsFactory.eINSTANCE.createLevel1();
    	item.getCollection().add(level1);
    	Level2 level2 = NestedhelperlistsFactory.eINSTANCE.createLevel2();
    	level1.getCollection().add(level2);
    	Level3 level3 = NestedhelperlistsFactory.eINSTANCE.createLevel3();
    	level2.getCollection().add(level3);
    	IUnlockedRepositoryItemService itemService = getService(IUnlockedRepositoryItemService.class);
    	// The saved result replaces the local object, so the working copy below comes from what
    	// the service returned.
    	item = (NestedHelperLists) itemService.saveItem(item);
    	
    	// The lists read below belong to this copy, so adding to them changes what the next save
    	// writes.
    	item = (NestedHelperLists) item.getWorkingCopy();
    	level1 = (Level1) item.getCollection().get(0);
    	level2 = (Level2) level1.getCollection().get(0);
    	
    	// One new element at each depth means the second save must add nested members at all three
    	// levels at once.
    	item.getCollection().add(NestedhelperlistsFactory.eINSTANCE.createLevel1());
    	level1.getCollection().add(NestedhelperlistsFactory.eINSTANCE.createLevel2());
    	level2.getCollection().add(NestedhelperlistsFactory.eINSTANCE.createLevel3());
    	
    	item = (NestedHelperLists) itemService.saveItem(item);
    }
    
    public void testHelperIdsAreSet() throws TeamRepositoryException {
    	NestedHelperLists item = (NestedHelperLists) getItemType().createItem();
    	Level1 level1 = NestedhelperlistsFactory.eINSTANCE.createLevel1();
    	item.getCollection().add(level1);
    	Level2 level2 = NestedhelperlistsFactory.eINSTANCE.createLevel2();
    	level1.getCollection().add(level2);
    	Level3 level3 = NestedhelperlistsFactory.eINSTANCE.createLevel3();
    	level2.getCollection().add(level3);
    	IUnlockedRepositoryItemService itemService = getService(IUnlockedRepositoryItemService.class);
    	item = (NestedHelperLists) itemService.saveItem(item);
    	assertHelperIdsAreSet(item);
    	
    	item = (NestedHelperLists) item.getWorkingCopy();
    	// Ids are checked on the working copy too, so making the copy must keep them.
    	assertHelperIdsAreSet(item);
    	
    	level1 = (Level1) item.getCollection().get(0);
    	level2 = (Level2) level1.getCollection().get(0);
    	
    	item.getCollection().add(NestedhelperlistsFactory.eINSTANCE.createLevel1());
    	level1.getCollection().add(NestedhelperlistsFactory.eINSTANCE.createLevel2());
    	level2.getCollection().add(NestedhelperlistsFactory.eINSTANCE.createLevel3());
    	
    	item = (NestedHelperLists) itemService.saveItem(item);
    	// The elements added before this save must also have ids once it returns.
    	assertHelperIdsAreSet(item);
    }
    
    /*
     * Returned graph could have null helper ids
     */
    public void testCopyHelper() throws TeamRepositoryException {
    	NestedHelperLists item = (NestedHelperLists) getItemType().createItem();
    	Level1 level1 = NestedhelperlistsFactory.eINSTANCE.createLevel1();
    	item.getCollection().add(level1);
    	Level2 level2 = NestedhelperlistsFactory.eINSTANCE.createLevel2();
    	level1.getCollection().add(level2);
    	Level3 level3 = NestedhelperlistsFactory.eINSTANCE.createLevel3();
    	level2.getCollection().add(level3);
    	IUnlockedRepositoryItemService itemService = getService(IUnlockedRepositoryItemService.class);
    	item = (NestedHelperLists) itemService.saveItem(item);
    	assertHelperIdsAreSet(item);
    	
    	item = (NestedHelperLists) item.getWorkingCopy();
    	
    	level1 = (Level1) item.getCollection().get(0);
    	// EcoreUtil.copy also copies the contained lists. level1copy is taken before level2copy is
    	// added, so it holds one Level2 with one Level3, and each level ends up with a duplicated
    	// subtree.
    	Level1 level1copy = (Level1) EcoreUtil.copy((EObject) level1);
    	item.getCollection().add(level1copy);
    	
    	level2 = (Level2) level1.getCollection().get(0);
    	Level2 level2copy = (Level2) EcoreUtil.copy((EObject) level2);
    	level1.getCollection().add(level2copy);
    	
    	level3 = (Level3) level2.getCollection().get(0);
    	Level3 level3copy = (Level3) EcoreUtil.copy((EObject) level3);
    	level2.getCollection().add(level3copy);
    	
    	// The save must accept the copied subtrees, and every element, copies included, must come
    	// back with an id.
    	item = (NestedHelperLists) itemService.saveItem(item);
    	assertHelperIdsAreSet(item);
    }
    
    @SuppressWarnings("unchecked")
	private void assertHelperIdsAreSet(NestedHelperLists item) {
        List<Level1> level1 = item.getCollection();
        for (Level1 l1 : level1) {
        	assertNotNull("level 1", l1.getInternalId());
            List<Level2> level2 = l1.getCollection();
            for (Level2 l2 : level2) {
            	assertNotNull("level 2", l2.getInternalId());
                List<Level3> level3 = l2.getCollection();
                for (Level3 l3 : level3) {
                	assertNotNull("level 3", l3.getInternalId());    
                }
            }
        }		
	}
    
    /**
     * Looks up the registered type by the model class name and the namespace string. createItem on
     * this type gives the NestedHelperLists instance that the tests cast.
     */
    private IItemType getItemType(){
    	return IItemType.IRegistry.INSTANCE.getItemType(NestedhelperlistsPackage.eINSTANCE.getNestedHelperLists().getName(), "com.ibm.team.repository.tests.nestedhelperlists");
    }
}
