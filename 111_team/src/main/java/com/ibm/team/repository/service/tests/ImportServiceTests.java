/*
 * Times imports of generated items of growing size through the repository import service and
 * prints each duration. setUp looks up the unlocked item service and the import service.
 * testConfigurationImport runs warm-up imports and then sweeps of sizes, each going through doSize
 * and measureSize, which records every generated id in a shared list. deleteItems then removes all
 * of them. suite() places the database-creation suite ahead of these tests.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.service.tests.generic.BasicItemGenerator;
import com.ibm.team.repository.service.tests.utils.ModelUtils;

import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

import junit.framework.TestSuite;

import org.eclipse.emf.ecore.EClass;

/**
 * The unit tests for IRepositoryImportService
 */
public class ImportServiceTests extends AbstractRemoteServiceTestCase
									
{
	
	/**
	 * Used only to delete the imported items at the end of the test.
	 */
	private IUnlockedRepositoryItemService itemService;
	/**
	 * The service under test, which receives each generated item.
	 */
	private IRepositoryImportService importService;
	
	/**
	 * Adds AllTestsCreateDB first, so the database is created before the import tests run against
	 * it.
	 */
	public static TestSuite suite()
	{
		TestSuite suite = new TestSuite();
		
		suite.addTest(  AllTestsCreateDB.suite()     ); // Ensure that the DB is newly created
		suite.addTestSuite(ImportServiceTests.class);
		
		return suite;
	}
	
	public ImportServiceTests(String name) 
    {
		super(name);
    }
	
	/**
	 * Both service lookups are asserted non-null, so a missing service fails in setup rather than
	 * later in the test.
	 */
	protected void setUp() throws Exception
	{
	    super.setUp();

        itemService = getService(IUnlockedRepositoryItemService.class);
        assertNotNull("Cannot continue without an Item service", itemService);
        
        importService = getService(IRepositoryImportService.class);
        assertNotNull("Cannot continue without an Import service", importService);
	}

    public void testConfigurationImport() throws Exception
    {

    	// The item type is found by its model instance class name, and the generator builds items
    	// of that type.
    	String instanceClassName = "com.ibm.team.scm.common.internal.Configuration";
        EClass eClass = ModelUtils.instanceClassNameToEClass(instanceClassName);

        // Collects every imported id, warm-up imports included, so deleteItems can remove them
        // all.
        List<UUID> createdItemIds = new LinkedList<UUID>();
        ItemType itemType = ItemUtil.itemTypeFor(eClass);
        BasicItemGenerator itemGenerator = new BasicItemGenerator(itemType);
        
        // Warm-up, measure 20 repetitions of one specific configuration size
        int warmUpSize = 5000;
        // Twenty imports of size 5000 whose durations are thrown away; only the timings from
        // doSize are printed.
        for (int i = 0; i < 20; i++)
            measureSize(warmUpSize, itemGenerator, createdItemIds);

        // Just the very low end, one by one
        for (int i = 1; i <= 1 * 10 - 1; i++)
            doSize(i, itemGenerator, createdItemIds);

        // Then some low level in steps of 10
        for (int i = 1 * 10; i <= 10 * 10 - 1; i += 1 * 10)
            doSize(i, itemGenerator, createdItemIds);
        
        // The sweeps run 1 to 9 one at a time, then 10 to 90 in steps of 10, and this loop covers
        // 100 to 900 in steps of 100.
        for (int i = 10 * 10; i <= 100 * 10 - 1; i += 10 * 10)
            doSize(i, itemGenerator, createdItemIds);

        // Covers 1000 to 9000 in steps of 1000. The final loop then runs 10000 to 100000 inclusive
        // in steps of 10000.
        for (int i = 100 * 10; i <= 1000 * 10 - 1; i += 100 * 10)
            doSize(i, itemGenerator, createdItemIds);
        
        // And up to the max in steps of 10K
        for (int i = 1000 * 10; i <= 10000 * 10; i += 1000 * 10)
            doSize(i, itemGenerator, createdItemIds);
        
        deleteItems(itemType, createdItemIds);
    }

    /**
     * Builds a handle from each recorded id and deletes that item one call at a time.
     */
    private void deleteItems(ItemType itemType,
                             List<UUID> createdItemIds) throws TeamRepositoryException
    {
        for (UUID id : createdItemIds)
        {
            ItemHandle handle = (ItemHandle)itemType.createItemHandle(id, null);
            itemService.deleteItem(handle);
        }
    }

    /**
     * Imports one item of the given size and prints its duration together with the milliseconds
     * per size unit.
     */
    private void doSize(int itemSize, BasicItemGenerator itemGenerator, List<UUID> createdItemIds) throws TeamRepositoryException
    {
        long duration = measureSize(itemSize, itemGenerator, createdItemIds);

        // Rounds half up: a 2500 ms import of size 1000 gives 2.5 + 0.5 = 3.0, which is cast to 3.
        int msPerSize = (int)((double)duration / itemSize + 0.5);

        System.out.print("size = ");
        System.out.print(itemSize);
        System.out.print(", duration (ms) = ");
        System.out.print(duration);
        System.out.print(" \t (");
        System.out.print(msPerSize);
        System.out.println(" ms per size)");
    }

    /**
     * Generates an item of the requested size and gives it a fresh id, which is recorded before
     * the import is attempted. The import is timed with the server time service, and the elapsed
     * milliseconds are returned.
     */
    private long measureSize(int itemSize, BasicItemGenerator itemGenerator, List<UUID> createdItemIds) throws TeamRepositoryException
    {
    	Item newItem = itemGenerator.generateAnonymousItem(itemSize);
        UUID itemId = com.ibm.team.repository.common.UUID.generate();
        newItem.setItemId(itemId);
        createdItemIds.add(itemId);
    
        long startTime= getService(ITimeService.class).getCurrentTimeMillis();
        // The item's modified timestamp is set to the same start time that the measurement uses.
        newItem.setModified( new Timestamp(startTime) );
        importService.importSimpleItem( (ISimpleItem)newItem);
        long stopTime = getService(ITimeService.class).getCurrentTimeMillis();
    
        return stopTime - startTime;
    }


}
