/*
 * Measures how save time grows as a RefItem's many-valued helper collection gets longer. setUp
 * obtains the unlocked item service. The test saves a base item, then 1000 times takes a working
 * copy, appends one helper and saves it, printing the iteration index and the elapsed
 * milliseconds. It finally deletes the last saved state.
 */
package com.ibm.team.repository.service.tests.internal.dataaccess.write2;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.internal.tests.refpatterns.RefHelper;
import com.ibm.team.repository.internal.tests.refpatterns.RefItem;
import com.ibm.team.repository.internal.tests.refpatterns.RefpatternsFactory;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

public class ItemSaveBenchmarks extends AbstractRepositoryServiceTest {

    private IUnlockedRepositoryItemService itemService;
    
    public ItemSaveBenchmarks(String name) {
        super(name);
    }
    
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        
        itemService = getService(IUnlockedRepositoryItemService.class);
    }
    
    
    /**
     * Appends helpers to a collection one save at a time and prints
     * how long each save takes.
     */
    public void testCollectionAppend() throws TeamRepositoryException {
        RefItem ref = (RefItem) RefItem.ITEM_TYPE.createItem();
        ref.setName("test");
        // saveItem returns the stored state, which must replace ref because each later working
        // copy has to come from the latest saved version.
        ref = (RefItem) itemService.saveItem(ref);
        try {
            for(int i=0; i<1000; i++) {
                ref = (RefItem) ref.getWorkingCopy();
                RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
                helper.setName("helper" + i);
                ref.getManyHelpers().add(helper);
                long start = System.currentTimeMillis();
                // Only the save call is timed, so copying and creating the helper fall outside the
                // window. An output line of "42, 15" means the 43rd save, holding 43 helpers, took
                // 15 ms.
                ref = (RefItem) itemService.saveItem(ref);
                long end = System.currentTimeMillis();
                System.out.println(String.format("%d, %d", i, (end - start)));
            }
        } finally {
            // Deletes whatever ref last held. If a save throws partway through, that is the last
            // state saved successfully.
            itemService.deleteItem(ref);
        }

    }

}
