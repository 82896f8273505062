/*
 * Builds a JUnit suite of three tests for each DB-persistable item type, skipping types whose
 * package namespace starts with the scm or filesystem prefixes and types that are
 * configuration-aware, and runs them against the mediator service for that type's EClass. testSave
 * takes one generated item through a first write, a series of successor updates and attempts to
 * rewrite earlier states, then reads every state back and deletes the item. testMultiSave writes
 * new and updated items in batches over three rounds, and testMultiSaveNew writes several states
 * of one new item in a single call. The private write, writeNew and update helpers send a copy to
 * the superclass. When success is expected, they record the copy's modified time in
 * lastModifiedTime, which later queries for modified item ids use as their threshold.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.repository.service.tests.generic.BasicItemGenerator;
import com.ibm.team.repository.service.tests.generic.IItemGenerator;
import com.ibm.team.repository.service.tests.utils.ModelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Writes, updates, reads and deletes generated items of every DB-persistable item type
 * through the raw mediator service and verifies the stored states.
 */
public class RawMediatorSaveTest extends AbstractRawMediatorServiceTest {
    
    /**
     * Sorting by name gives the generated tests the same order on every run, whatever order the
     * registry returns.
     */
    public static Test suite() {
        TestSuite suite = new TestSuite(RawMediatorSaveTest.class.getCanonicalName());
        IItemType[] allTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
        Arrays.sort(allTypes, new Comparator<IItemType>() {
            public int compare(IItemType o1, IItemType o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        for (int i = 0; i < allTypes.length; i++) {
            ItemType type = (ItemType) allTypes[i];
            EClass eClass = (EClass) type.getAdapter(EClass.class);
            String className = eClass.getInstanceClassName();
            if (ItemUtil.isDBPersistable(eClass) &&
                    !eClass.getEPackage().getNsURI().startsWith("com.ibm.team.scm") &&
                    !eClass.getEPackage().getNsURI().startsWith("com.ibm.team.filesystem")) {
                if (type.isConfigurationAware()) {
                    continue;
                }
                // The test name is built as the method name, a space, then the instance class
                // name; the single-String constructor splits it back on that space.
                Test t = new RawMediatorSaveTest("testSave", className, type);
                suite.addTest(t);
                Test t1 = new RawMediatorSaveTest("testMultiSave", className, type);
                suite.addTest(t1);
                Test t2 = new RawMediatorSaveTest("testMultiSaveNew", className, type);
                suite.addTest(t2);
            }
        }
        return suite;
    }

    /**
     * Unseeded, so the earlier states chosen for rewrite attempts in testSave differ from run to
     * run.
     */
    private final Random rand = new Random();
    private final ItemType itemType;
    private final EClass eClass;
    private final String instanceClassName;

    protected IMediatorService service;
    private String testMethod;

    /**
     * Zero until the first write that is expected to succeed, so the first modified-id query
     * counts from the start of time.
     */
    private long lastModifiedTime = 0;

    
    public RawMediatorSaveTest(String testMethod, String className, IItemType itemType) {
        super(testMethod + " " + className);
        this.itemType = (ItemType) itemType;
        this.eClass = (EClass) itemType.getAdapter(EClass.class);
        this.instanceClassName = className;
        this.testMethod = testMethod;
    }

    /**
     * Relies on the name containing at least one space, with the method first and the instance
     * class name second, as produced by suite().
     */
    public RawMediatorSaveTest(String name) {
        super(name);
        String[] parts = name.split(" ");
        this.testMethod = parts[0];
        this.instanceClassName = parts[1];
        this.eClass = ModelUtils.instanceClassNameToEClass(instanceClassName);
        this.itemType = ItemUtil.itemTypeFor(eClass);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // JUnit 3 looks up the method to run by the test's name, so the combined "method class"
        // name is swapped for the bare method name for the run and restored in tearDown.
        super.setName(testMethod);
        IComponentMetadataProviderManagerService metadataService = getService(IComponentMetadataProviderManagerService.class);
        this.service = metadataService.getMediatorService(eClass);
    }
    
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        super.setName(testMethod + " " + instanceClassName);
    }

    public void testSave() throws Exception {
        IItemGenerator generator = new BasicItemGenerator(itemType);

        // The handle is built from the generator's item id before any state exists, so it can be
        // used to check for records before the first write.
        ItemHandle itemHandle = (ItemHandle) itemType.createItemHandle(generator.getItemId(), null);

        Item currentState = null;
        
        ArrayList<Item> allStates = new ArrayList<Item>();
        
        Item item = generator.generateInitialState();
        
        // assert 1 - assert there is no current record for this item id
        findModifiedItemIds(itemHandle, 0);
        
        if (item.isAuditable()) {
            Auditable auditable = (Auditable) ItemEmfUtils.copyPersistent((EObject) item);
            auditable.setPredecessor(UUID.generate());
            // The initial state is passed to write rather than writeNew, and this write is
            // expected to fail.
            write(item, false);
        }
        if (!item.isUnmanaged()) {
            // assert 2 - check that we can't write an item with modified time of zero (non-auditable)
            write(item, false);
        }
           
        // should do nothing since no records yet exist
        ContributorHandle contributor = RepositoryFactory.eINSTANCE.createContributorHandle();
        contributor.setItemId(TeamServiceContext.getCurrent().getContributorUUID());
        delete(itemHandle, true, contributor, false);
        
        // With nothing written yet, the delete above must leave no deleted and no modified records
        // for the id.
        findDeletedItemIds(itemHandle, 0, 0);
        findModifiedItemIds(itemHandle, 0);
        
        // assert 4 - write a first state, verify database extancy and that we can resolve it and its subparts sucessfully
        writeNew(item, true);
        
        currentState = item;
        allStates.add(currentState);
        
        // loop caps the number of cycles; allSet counts cycles after the generator reported every
        // field set, so the item gets one more successor before the loop stops.
        int loop = 0;
        int allSet = 0;
        
        // Trace: if generateSuccessor yields an all-set state S1, allSet becomes 1. The next cycle
        // verifies S1, writes S2 and raises allSet to 2, and the cycle after verifies S2 and
        // breaks. The loop > 10 guard allows at most ten successors.
        while (true) {
            loop++;
            // assert 4 - write a first state, verify database extancy and that we can resolve it and its subparts sucessfully
            readLatestAndVerify(itemHandle, currentState);
                            
            findModifiedItemIds(itemHandle, lastModifiedTime);
            
            // assert - try to rewrite the old item
            Set<Item> testedStates = new HashSet<Item>();
                            
            // Tries up to two distinct earlier states per cycle; the j < size bound keeps the
            // do-while from spinning when only one state exists. Each of these old states must be
            // rejected as a new write and, for non-simple types, as a plain write.
            for (int j = 0; j < 2 && j < allStates.size(); j++) {
                // Pick a state not yet tried in this round
                Item item2;
                do {
                    item2 = (Item) allStates.get(rand.nextInt(allStates.size()));
                } while (testedStates.contains(item2));
                testedStates.add(item2);
                writeNew(item2, false);
                if (!itemType.isSimple()) {
                    write(item2, false);
                }
            }
    
            if (loop > 10 || allSet >= 2) {
                break;
            }
    
            item = generator.generateSuccessor();
            if (item.isUnmanaged()) {
                write(item, true);
            } else {
                // assert 5: update with correct predecessor
                update(currentState, item, true);            
            }
            currentState = item;
            allStates.add(currentState);
            
            // go through one more cycle to try to resolve all subparts
            if (allSet > 0) {
                allSet++;
                continue;
            }
            
            // Checked only while allSet is still zero, so the count starts with the first
            // successor that has every field set.
            if (generator.allSet(currentState)) {
                allSet = 1;
            }
            
        }
    
        fetchAllStatesAndVerify(itemHandle, allStates);
        
    	// For simple types only the latest state is read back; other types also read every prior
    	// state, fully and partially.
    	if (itemType.isSimple()) {
        	// we do not support prior states from deleted items for this type
    		readLatestAndVerify(currentState, currentState);
    	} else {
	        readAndVerifyStates(allStates);
	        
	        readStatePartial(itemHandle, allStates);               
    	}

        //delete
        delete(itemHandle, true, contributor, true);
    }
    
    /**
     * Each round, every existing generator yields one successor and two new generators yield
     * initial states. The rounds write 2, 4 and 6 states, so non-simple types end with 12 saved
     * states for 6 handles.
     */
    public void testMultiSave() throws Exception {
        List<IItemGenerator> generators = new ArrayList<IItemGenerator>();
        List<ItemHandle> handles = new ArrayList<ItemHandle>();
        List<Item> savedStates = new ArrayList<Item>();
        
        Map<UUID, Item> currentStates = new HashMap<UUID, Item>();
        
        for (int i = 0; i < 3; i++) {
            List<Item> newItems = new ArrayList<Item>();
            List<Item> updatedItems = new ArrayList<Item>();
            
            if (itemType.isSimple()) {
            	// For simple types only the states written in the final round are kept for the
            	// final read.
            	savedStates.clear();
            }
            
            for (IItemGenerator generator : generators) {
                Item newState = generator.generateSuccessor();
                updatedItems.add(newState);
                savedStates.add(newState);
            }
            for (int j = 0; j < 2; j++) {
                IItemGenerator newGenerator = new BasicItemGenerator(itemType);
                generators.add(newGenerator);
                Item newItem = newGenerator.generateInitialState(); 
                handles.add((ItemHandle) newItem.getItemHandle());
                newItems.add(newItem);
                savedStates.add(newItem);
            }
            
            // currentStates is passed before it is refreshed below, so it still holds each item's
            // state from the previous round.
            writeStates(newItems, updatedItems, currentStates, true);

			// Unmanaged types skip tracking and reading the current state per item id.
			if (!itemType.isUnmanaged()) {
				for (Item item : newItems) {
					currentStates.put(item.getItemId(), item);
				}
				for (Item item : updatedItems) {
					currentStates.put(item.getItemId(), item);
				}
				List<Item> currentStatesList = new ArrayList<Item>(
						currentStates.values());
				readMultipleCurrents(serviceFor(eClass), currentStatesList);
			}
			// assert 10 verification of existance
			// retrieve items

			readMultipleStatesAndVerify(newItems);
			readMultipleStatesAndVerify(updatedItems);
        }
       
        // assert 11 - read all states as a multi-read and verify.
        readAndVerifyStates(savedStates);

        ContributorHandle contributorHandle = RepositoryFactory.eINSTANCE.createContributorHandle();
        contributorHandle.setItemId(TeamServiceContext.getCurrent().getContributorUUID());
        
        // assert 12 - delete all states
        delete(handles, true, contributorHandle, true);

    }
    
    public void testMultiSaveNew() throws Exception 
    {
        ContributorHandle contributorHandle = (ContributorHandle) getAuthenticatedContributorHandle();
        List<Item> statesOfNewItem = new ArrayList<Item>();
        
        // assert 13 new state of an invalid state is rejected
        writeNew(statesOfNewItem, false);
        
        // Runs with two and then three states of one new item; for simple types both runs are
        // expected to fail.
        for (int numToCreate = 2; numToCreate <= 3; numToCreate++) {
            IItemGenerator generator = new BasicItemGenerator(itemType);
            statesOfNewItem = new ArrayList<Item>();
            
            ItemHandle handle = null;
            // assert 14 batch write of new items
            for (int i = 0; i < numToCreate; i++)
            {
                if (i == 0)
                {
                    Item newItem = generator.generateInitialState();
                    statesOfNewItem.add(newItem);
                    handle = (ItemHandle) newItem.getItemHandle();
                } else
                {
                    Item newState = generator.generateSuccessor();
                    statesOfNewItem.add(newState);
                }
            }

            // writing several states of a new simple item at once is expected to fail
            boolean expectSuccess = true;
            if (numToCreate > 1 && itemType.isSimple()) {
                expectSuccess = false;
            }
            writeNew(statesOfNewItem, expectSuccess);

            // assert 15 - verify that we can retrieve these items
            if (expectSuccess) {
                readMultipleStatesAndVerify(statesOfNewItem);
                
                // assert - we can delete the items
                delete(handle, true, contributorHandle, false);
                            
            } else {
            	// After a rejected batch, no record may exist for the new item's id.
            	findModifiedItemIds(handle, 0);
            }
        }

        
    }
    
    private void writeNew(Item item, boolean expectSuccess) throws Exception {
        Item copy = (Item) ItemEmfUtils.copyPersistent((EObject) item);
        if (item.isSimple()) {
            ((SimpleItem) copy).setPredecessor(((SimpleItem) item).getPredecessor());
        }
        // The copy is what the service receives, and lastModifiedTime is read from that copy after
        // the write.
        super.writeNew(service, copy, expectSuccess);
        if (expectSuccess) {
            lastModifiedTime = copy.getModified().getTime();
        }
    }

    /**
     * Unlike the single-item form, this clears the working-copy flag on the caller's items and
     * does not update lastModifiedTime.
     */
    private void writeNew(List<Item> statesOfNewItem, boolean expectSuccess) throws Exception {
    	// make sure workingcopy field not set
    	for (Item stateOfNewItem : statesOfNewItem) {
    		stateOfNewItem.setWorkingCopy(false);
    	}
        super.writeNew(service, statesOfNewItem, expectSuccess);
    }


    private void write(Item item, boolean expectSuccess) throws Exception {
        Item copy = (Item) ItemEmfUtils.copyPersistent((EObject) item);
        if (item.isSimple()) {
            ((SimpleItem) copy).setPredecessor(((SimpleItem) item).getPredecessor());
        }
        super.write(service, copy, expectSuccess);
        if (expectSuccess) {
            lastModifiedTime = copy.getModified().getTime();
        }
    }

    private void update(Item predecessor, Item item, boolean expectSuccess) throws Exception {
        Item copy = (Item) ItemEmfUtils.copyPersistent((EObject) item);
        
        // A null predecessor or an unmanaged item falls back to a plain write.
        if (predecessor == null || item.isUnmanaged()) {
            // without a predecessor, or for unmanaged items, the item is simply written
            super.write(service, copy, expectSuccess);
        } else {
            super.update(service, predecessor, copy, expectSuccess);
        }
        if (expectSuccess) {
            lastModifiedTime = copy.getModified().getTime();
        }
    }


}
