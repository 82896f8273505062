/*
 * Checks how items come back from the repository item service. A fetched item is immutable and not
 * a working copy, and its setters throw ImmutablePropertyException. An older state can still be
 * fetched by an item handle after a new state has been saved. Each test builds an unsaved
 * contributor with createContributor and saves it through IUnlockedRepositoryItemService.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.ImmutablePropertyException;
import com.ibm.team.repository.internal.tests.LogContributor;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.tests.common.ILogContributor;

public class CacheImmutableItemTest extends AbstractRepositoryServiceTest {
    
    public CacheImmutableItemTest(String name) {
        super(name);
    }

    /**
     * The item is saved first and then made immutable locally, so the fetch uses an immutable
     * handle object and asks only for the name property. The test passes if something is returned.
     */
    public void testImmutableCachedItem() throws TeamRepositoryException {
        ILogContributor contributor = createContributor();
        
        IUnlockedRepositoryItemService itemService = getService(IUnlockedRepositoryItemService.class);
        
        itemService.saveItem(contributor);
        contributor.makeImmutable();
        
        IItem item1 = itemService.fetchItem(contributor, new String[] {"name"});
        assertNotNull(item1);
    }
    
    /**
     * Each setter call sits in its own try block. fail() is reached only when the setter returns
     * normally, so both name and email have to be protected for the test to pass.
     */
    public void testIsItemFetchProtected() throws TeamRepositoryException {
        ILogContributor contributor = createContributor();
        
        IUnlockedRepositoryItemService itemService = getService(IUnlockedRepositoryItemService.class);
        
        itemService.saveItem(contributor);
        
        IItem item1 = itemService.fetchItem(contributor, new String[] {"name"});
        assertTrue(item1.isImmutable());
        assertFalse(item1.isWorkingCopy());
        
        
        // The fetched item is cast to the concrete LogContributor class so that its setters can be
        // called directly.
        LogContributor contributor2 = (LogContributor) item1;
        
        try {
            contributor2.setName("bogus");
            fail("Item should be protected");
        } catch (ImmutablePropertyException e) {
            // expected
        }
        
        try {
            contributor2.setEmailAddress("bogus@bogus.example");
            fail("Item should be protected");
        } catch (ImmutablePropertyException e) {
            // expected
        }
    }
    
    /**
     * Verifies that an older state of a simple item can still be fetched
     * after the item has been saved again.
     * 
     * @throws TeamRepositoryException
     */
    public void testIsOldSimpleItemStateAccessible() throws TeamRepositoryException {
        ILogContributor contrib = createContributor();
        
        IUnlockedRepositoryItemService itemService = getService(IUnlockedRepositoryItemService.class);
        
        // saveItem returns the saved state, which replaces the local reference, so the item id and
        // state id read next are the ones the repository assigned.
        contrib = (ILogContributor) itemService.saveItem(contrib);
        
        // The handle records this first state's item id and state id before the item changes, so
        // the state can be fetched again after the second save.
        IItemHandle oldHandle = ILogContributor.ITEM_TYPE.createItemHandle(contrib.getItemId(), contrib.getStateId());
        
        // The saved item is immutable, so it must be turned into a working copy before setName can
        // be called on it.
        contrib = (ILogContributor) contrib.getWorkingCopy();
        contrib.setName(uniqueName("mySecondName"));
        
        contrib = (ILogContributor) itemService.saveItem(contrib);
        // A second save keeps the item id and gives the item a new state id, which is why the
        // handle still points at the older state.
        assertEquals(contrib.getItemId(), oldHandle.getItemId());
        assertNotSame(contrib.getStateId(), oldHandle.getStateId());
        
        // Passing null as the property list fetches the old state through its handle. This happens
        // before the item is deleted.
        ILogContributor oldState = (ILogContributor) itemService.fetchItem(oldHandle, null);
        
        itemService.deleteItem(contrib);
        
        assertNotSame(oldState.getStateId().getUuidValue(), oldHandle.getStateId().getUuidValue());
    }

    /**
     * Builds a contributor in memory without saving it. The name comes from uniqueName and is also
     * used as the user id, the email address is fixed, and the contributor goes into the public
     * context.
     */
    private ILogContributor createContributor() {
        ILogContributor contributor = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
        assertNotNull(contributor);
        
        String name = uniqueName("NewContributor");
        contributor.setName(name);
        contributor.setUserId(name);
        contributor.setEmailAddress("NewContributor" + "@mail.example"); //$NON-NLS-1$ //$NON-NLS-2$
        contributor.setContextId(IContext.PUBLIC);
        return contributor;
    }
}
