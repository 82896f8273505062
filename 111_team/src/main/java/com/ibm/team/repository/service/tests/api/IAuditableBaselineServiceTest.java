/*
 * Drives the auditable baseline service through creating baselines, comparing them and building
 * them from a query, over a fixed set of contributor items. setUp saves four new contributors and
 * then saves each once more, recording in the handles grid each one's item handle, first state,
 * second state and latest state. Tests build baselines from chosen cells of that grid and check
 * how compareBaselines and compareBaselinesQuery sort members into identical, added, removed and
 * changed lists. newState saves a further state and moves only the CURRENT cell, so STATE2 stays
 * fixed while CURRENT can move on within a test.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IAuditableBaseline;
import com.ibm.team.repository.common.IAuditableBaselineHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IBaselineComparison;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.BaselineMemberComparison;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IUUID;
import com.ibm.team.repository.common.service.IAuditableBaselineService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class IAuditableBaselineServiceTest extends AbstractRepositoryServiceTest {
    
    /**
     * Set in setUp together with handles and threeContributorQuery; its null check decides whether
     * that fixture is built.
     */
    private IAuditableBaselineService theService;
    
    /**
     * This maintains 4 handles for 4 sample contributor items.
     * For item at index 'it':
     *   handle[it][ITEM_INDEX] is the item's handle
     *   handle[it][STATE1_INDEX] is the handle of the item's first state
     *   handle[it][STATE2_INDEX] is the handle of the item's second state
     *   handle[it][CURRENT_INDEX] is the handle of the item's current state
     */
    private IAuditableHandle[][] handles;
    
    /**
     * Row indices into handles, one per sample contributor; NUM_ITEM_IDX is the row count and the
     * upper bound that newState checks.
     */
    private final static int ITEM_A = 0;
    private final static int ITEM_B = 1;
    private final static int ITEM_C = 2;
    private final static int ITEM_D = 3;
    private final static int NUM_ITEM_IDX = 4;
    
    /**
     * Column indices into each row of handles; NUM_STATE_IDX is the column count. STATE2 and
     * CURRENT hold the same state right after setUp and drift apart once newState runs for that
     * row.
     */
    private final static int ITEM_INDEX   = 0;
    private final static int STATE1_INDEX = 1;
    private final static int STATE2_INDEX = 2;
    private final static int CURRENT_INDEX = 3;
    private final static int NUM_STATE_IDX = 4;
    
    
    /**
     * Passes only when ItemUtil.itemIdComparator returns 0; used where the item identity matters,
     * such as the baseline owner.
     */
    private void assertSameItem(Object o1, Object o2) {
        assertEquals("Item handles are not the same", 0, ItemUtil.itemIdComparator.compare( o1, o2 ));
    }
    /**
     * Passes only when ItemUtil.stateIdComparator returns 0; used to pin down which saved state a
     * baseline member or comparison entry refers to.
     */
    private void assertSameState(Object o1, Object o2) {
        assertEquals("State handles are not the same", 0, ItemUtil.stateIdComparator.compare( o1, o2 ));
    }
    
    /**
     * Each baseline gets its own name from the inherited uniqueName with the prefix "baseline".
     */
    private String aName() {
        return uniqueName("baseline");
    }
    
    /**
     * Every baseline here is owned by the base class's test contributor, which assertSameItem
     * later checks against getOwner.
     */
    private IContributorHandle anOwner() throws TeamRepositoryException {
        return getTestContrib();
    }
    
    public IAuditableBaselineServiceTest(String name) {
        super(name);
    }
    
    /**
     * Sets up pre-existing contributor items to use within this test. 
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        
        // Only the first setUp on an instance builds the fixture; a later setUp on the same
        // instance reuses the service, the grid and the query.
        if( theService == null ) {
            theService = getService(IAuditableBaselineService.class);
            assertNotNull("Cannot continue without an IBaselineService",theService);
            assertNotNull("Cannot continue without an IContributorService",getContributorService());
            
            // Create the sample contributor items, each with a first and a second state
            handles = new IAuditableHandle[ NUM_ITEM_IDX ][ NUM_STATE_IDX ];
            // For each row, getNewContrib supplies the contributor and its item and state handles
            // fill ITEM and STATE1. newState then saves it again into CURRENT, and STATE2 copies
            // CURRENT so it keeps that second state after later newState calls move CURRENT.
            for( int it=0; it<NUM_ITEM_IDX; it++ ) {
                IContributor c = getNewContrib();
                handles[it][ITEM_INDEX]   = (IAuditableHandle) toItemHandle(c);
                handles[it][STATE1_INDEX] = (IAuditableHandle) toStateHandle(c);

                // Now advance the item it onto the next state
                newState(it);
                handles[it][STATE2_INDEX] = handles[it][CURRENT_INDEX];
            }

            // Built once with the fixture; it holds three UUID placeholders, and every query test
            // supplies three item ids for them.
            threeContributorQuery = newItemQuery();
        }
    }


    /**
     * Saves a new state of the given row's contributor and records it in CURRENT only; STATE1 and
     * STATE2 are left alone. For item 0 after setUp, STATE2 and CURRENT both hold its second
     * state; newState(0) moves CURRENT to a third state while STATE2 keeps the second.
     */
    private void newState(int itemIndex) throws TeamRepositoryException {
        // Rejects rows outside 0 to NUM_ITEM_IDX - 1 before indexing handles.
        if( itemIndex<0 || itemIndex>=NUM_ITEM_IDX ) throw new IllegalArgumentException("itemIndex out of range");
        IContributor c = (IContributor) getRepoItemService().fetchItem(handles[itemIndex][ITEM_INDEX], IRepositoryItemService.COMPLETE );
        // Edits a working copy of the fully fetched item; the email gets a value built from now()
        // so the saved copy differs from the previous state.
        c = (IContributor) c.getWorkingCopy();
        c.setEmailAddress("newState@"+now());
        c = getContributorService().saveContributor(c);
        // The contributor returned by saveContributor carries the new state, so its state handle
        // becomes CURRENT.
        handles[itemIndex][CURRENT_INDEX] = (IAuditableHandle) toStateHandle(c);
    }
    
    
    /**
     * Creates a baseline and verifies its contents.
     * Then validate that the desired behaviour of baseline is seen by fetching
     * the newly created item and inspecting it for correctness.
     */
    public void testCreateBaseline() throws TeamRepositoryException {
        String name = aName();
        IContributorHandle    owner = anOwner();
        // Mixes item A at its first state with item B at its second, so the checks below show that
        // each member keeps the exact state passed in.
        IAuditableHandle[] items = new IAuditableHandle[] { handles[0][STATE1_INDEX], handles[1][STATE2_INDEX] };
        Collection expectedItems = Arrays.asList(items);

        IAuditableBaseline b  = theService.createBaseline( name, owner, items );
        
        // Now verify that all input parameters were maintained
        assertEquals(name,b.getName());
        assertSameItem(owner,b.getOwner());
        Collection actualItems = b.getMemberStates();
        // Checks item ids first, then state ids; a baseline holding the right items at other
        // states would pass the first check and fail the second.
        assertTrue(ItemUtil.isSame(ItemUtil.itemIdComparator,expectedItems,actualItems));
        assertTrue(ItemUtil.isSame(ItemUtil.stateIdComparator,expectedItems,actualItems));
        
        // Now do a round trip to be sure created item was persisted correctly
        IItemHandle i = toItemHandle(b);
        // Fetching by item handle with the COMPLETE profile reads the baseline back from the
        // repository, so the asserts below check the stored copy rather than the object
        // createBaseline returned.
        IAuditableBaseline bClone = (IAuditableBaseline) getRepoItemService().fetchItem(i, IRepositoryItemService.COMPLETE);
        assertEquals(name,bClone.getName());
        assertSameItem(owner,bClone.getOwner());
        actualItems = bClone.getMemberStates();
        assertTrue(ItemUtil.isSame(ItemUtil.stateIdComparator,expectedItems,actualItems));
    }
    
    
    public void testCreateBaseline_Currents() throws TeamRepositoryException {
        // bCR is built from item A's CURRENT state handle and bIT from its bare item handle, both
        // before newState(0) below.
        IAuditableBaseline bCR = theService.createBaseline( aName(), anOwner(), new IAuditableHandle[] { handles[0][CURRENT_INDEX] });
        IAuditableBaseline bIT = theService.createBaseline( aName(), anOwner(), new IAuditableHandle[] { handles[0][ITEM_INDEX] });
        
        // now change 0 to get one difference
        newState(0);
        
        // Now compare and verify results
        IBaselineComparison report = theService.compareBaselines(bCR, bIT);
        // Both baselines count A as identical even after the new save, so a bare item handle must
        // be resolved to the state that was current at createBaseline time rather than followed to
        // later states.
        assertEquals( 1, report.getIdenticalItems().size());
        assertEquals( 0, report.getAddedItems().size());
        assertEquals( 0, report.getRemovedItems().size());
        assertEquals( 0, report.getChangedItems().size());
    }
    
    
    public void testCreateBaseline_Empty() throws TeamRepositoryException {
        // Service should allow baseline with no items
        IAuditableBaseline empty = theService.createBaseline( aName(), anOwner(), new IAuditableHandle[0]);
        // An empty handle array is accepted and yields a baseline with no members.
        assertEquals(0,empty.getMemberStates().size());
    }

    
    public void testCreateBaseline_Mixed() {
    }
    
    public void testCreateBaseline_Big() {
    }
    
    
    /**
     * Expects createBaseline to throw an exception assignable to expectedException, so subclasses
     * also pass. The fail on success throws a JUnit assertion error, which is not an Exception, so
     * it escapes this catch and is never mistaken for the expected failure.
     */
    private void createBaselineNeg(String name, IContributorHandle owner, IAuditableHandle[] items, Class expectedException) {
        try {
            theService.createBaseline( name, owner, items );
            fail("createBaseline should have thrown an exception of type: "+expectedException.getName());
        } catch( Exception ex ) {
            if( !expectedException.isAssignableFrom(ex.getClass()) ) // indicate the failure
                fail("Wrong exception thrown by service; expecting type "+expectedException.getName()+"; got:\n"+ex);
        }
    }
    
    /**
     * Each call repeats item A in some form, and the service must reject the array each time; this
     * first call passes A's item handle twice.
     */
    public void testCreateBaselineNeg_Duplicates() throws TeamRepositoryException {
        // Duplicate items (as input) should not be allowed
        createBaselineNeg( aName(), anOwner(), new IAuditableHandle[] { handles[0][ITEM_INDEX], handles[1][ITEM_INDEX], handles[0][ITEM_INDEX] }, IllegalArgumentException.class);
        // The same state handle of A appears twice.
        createBaselineNeg( aName(), anOwner(), new IAuditableHandle[] { handles[0][STATE1_INDEX], handles[1][ITEM_INDEX], handles[0][STATE1_INDEX] }, IllegalArgumentException.class);
        // The item handle and a state handle of the same item A appear together.
        createBaselineNeg( aName(), anOwner(), new IAuditableHandle[] { handles[0][ITEM_INDEX], handles[1][ITEM_INDEX], handles[0][STATE1_INDEX] }, IllegalArgumentException.class);
        // Two different states of A, so duplicates are judged by item and not only by identical
        // handles.
        createBaselineNeg( aName(), anOwner(), new IAuditableHandle[] { handles[0][STATE1_INDEX], handles[1][ITEM_INDEX], handles[0][STATE2_INDEX] }, IllegalArgumentException.class);
    }
    
    public void testCreateBaselineNeg_BogusArgs() throws TeamRepositoryException {
        // Invalid parameters should make the creation fail
        IAuditableHandle[] items =  new IAuditableHandle[] { handles[0][STATE1_INDEX], handles[1][STATE2_INDEX] };
        createBaselineNeg( null, anOwner(), items, IllegalArgumentException.class);  // no name
        createBaselineNeg( "", anOwner(), items, IllegalArgumentException.class);  // empty name
        createBaselineNeg( aName(), null, items, IllegalArgumentException.class);  // no owner
        createBaselineNeg( aName(), anOwner(), null, IllegalArgumentException.class);  // no items list
    }
    
   
    public void testUpdateBaseline() {
    }
    
    public void testUpdateBaselineNeg() {
        // Any Exception counts as the expected failure; fail throws an assertion error, which this
        // catch does not swallow.
        try {
            theService.updateBaseline(null);
            fail("Call with bad handle should have failed.");
        } catch (Exception e) {
            // expected
        }
    }
    
    public void testDeleteBaseline() {
    }
    
    public void testDeleteBaselineNeg() {
       // Same pattern as testUpdateBaselineNeg: any Exception passes, while the assertion error
       // from fail is not caught.
       try {
           theService.deleteBaseline(null);
           fail("Call with bad handle should have failed.");
       } catch (Exception e) {
           // expected
       }
    }
    
    
    /**
     * The left argument is always b. Added means present only in the right baseline, removed means
     * present only in b, and changed means the same item at another state, reported with the left
     * state as prior and the right state as after.
     */
    public void testCompareBaselines() throws TeamRepositoryException {
        // Proper input 
        
        // Create trivial baseline for multiple tests
        IAuditableBaselineHandle b = theService.createBaseline( aName(), anOwner(), new IAuditableHandle[] { handles[0][STATE1_INDEX], handles[1][STATE1_INDEX], handles[2][STATE1_INDEX] });

        // 0. same baseline for right/ left arguments to compareBaselines method gives all identical items
        IBaselineComparison report = theService.compareBaselines(b,b);
        // Comparing b with itself: all 3 members are identical.
        assertEquals( 3, report.getIdenticalItems().size());
        assertEquals( 0, report.getAddedItems().size());
        assertEquals( 0, report.getRemovedItems().size());
        assertEquals( 0, report.getChangedItems().size());
        
        // 1. create another trivial baseline with same contents gives identical item comparison
        IAuditableBaselineHandle bCopy = theService.createBaseline( aName(), anOwner(), new IAuditableHandle[] { handles[0][STATE1_INDEX], handles[1][STATE1_INDEX], handles[2][STATE1_INDEX] });
        // A second baseline with the same states compares as identical even though it is a
        // separate baseline item.
        report = theService.compareBaselines(b,bCopy);
        assertEquals( 3, report.getIdenticalItems().size());
        assertEquals( 0, report.getAddedItems().size());
        assertEquals( 0, report.getRemovedItems().size());
        assertEquals( 0, report.getChangedItems().size());
        
        // 2. have element added 
        IAuditableBaselineHandle bAdd = theService.createBaseline( aName(), anOwner(), new IAuditableHandle[] { handles[0][STATE1_INDEX], handles[1][STATE1_INDEX], handles[2][STATE1_INDEX], handles[3][STATE1_INDEX] });
        // bAdd holds b's three members plus D at STATE1, so D is the single added entry.
        report = theService.compareBaselines(b,bAdd);
        assertEquals( 3, report.getIdenticalItems().size());
        assertEquals( 1, report.getAddedItems().size());
        assertEquals( 0, report.getRemovedItems().size());
        assertEquals( 0, report.getChangedItems().size());
        assertSameState(handles[3][STATE1_INDEX],report.getAddedItems().get(0));
        
        // 3. have element removed 
        IAuditableBaselineHandle bSub = theService.createBaseline( aName(), anOwner(), new IAuditableHandle[] { handles[0][STATE1_INDEX], handles[1][STATE1_INDEX] });
        // bSub lacks C, so C's first state is reported as removed while A and B stay identical.
        report = theService.compareBaselines(b,bSub);
        assertEquals( 2, report.getIdenticalItems().size());
        assertEquals( 0, report.getAddedItems().size());
        assertEquals( 1, report.getRemovedItems().size());
        assertEquals( 0, report.getChangedItems().size());
        assertSameState(handles[2][STATE1_INDEX],report.getRemovedItems().get(0));
        
        // 4. have element modified 
        IAuditableBaselineHandle bMod = theService.createBaseline( aName(), anOwner(), new IAuditableHandle[] { handles[0][STATE1_INDEX], handles[1][STATE2_INDEX], handles[2][STATE2_INDEX] });
        // bMod keeps A at STATE1 and moves B and C to STATE2, giving 1 identical and 2 changed.
        report = theService.compareBaselines(b,bMod);
        assertEquals( 1, report.getIdenticalItems().size());
        assertEquals( 0, report.getAddedItems().size());
        assertEquals( 0, report.getRemovedItems().size());
        assertEquals( 2, report.getChangedItems().size());
        // The order of changed entries is not assumed; each one is matched by item id to B or C
        // before its prior and after states are checked.
        for( Iterator bms=report.getChangedItems().iterator(); bms.hasNext(); ) {
            BaselineMemberComparison bmc = (BaselineMemberComparison) bms.next();
            if( ItemUtil.itemIdComparator.compare(bmc.getItem(),handles[1][ITEM_INDEX])==0 ) {    // element 1
                assertSameState(handles[1][STATE1_INDEX],bmc.getPriorState());
                assertSameState(handles[1][STATE2_INDEX],bmc.getAfterState());
            } else {
                assertSameItem( handles[2][ITEM_INDEX], bmc.getItem());
                assertSameState(handles[2][STATE1_INDEX],bmc.getPriorState());
                assertSameState(handles[2][STATE2_INDEX],bmc.getAfterState());
            }
        }
        
        // 5. have element added, modified and removed
        IAuditableBaselineHandle bAll = theService.createBaseline( aName(), anOwner(), new IAuditableHandle[] { handles[0][STATE1_INDEX], handles[1][STATE2_INDEX], handles[3][STATE1_INDEX] });
        // bAll against b: A identical, B changed from STATE1 to STATE2, C removed, D added; each
        // list has exactly one entry, so get(0) picks it.
        report = theService.compareBaselines(b, bAll);
        assertEquals( 1, report.getIdenticalItems().size());
        assertEquals( 1, report.getAddedItems().size());
        assertEquals( 1, report.getRemovedItems().size());
        assertEquals( 1, report.getChangedItems().size());
        assertSameState(handles[0][STATE1_INDEX],report.getIdenticalItems().get(0));
        assertSameState(handles[3][STATE1_INDEX],report.getAddedItems().get(0));
        assertSameState(handles[2][STATE1_INDEX],report.getRemovedItems().get(0));
        assertSameState(handles[1][STATE1_INDEX],((BaselineMemberComparison) report.getChangedItems().get(0)).getPriorState());
        assertSameState(handles[1][STATE2_INDEX],((BaselineMemberComparison) report.getChangedItems().get(0)).getAfterState());
    }
    
    
    /**
     * Each null combination must throw; any Exception type is accepted and the empty catches let
     * the test go on.
     */
    public void testCompareBaselinesNeg() throws TeamRepositoryException {
        // 0. Proper baseline handle but invalid other parameter
        IAuditableBaselineHandle b = theService.createBaseline( aName(), anOwner(), new IAuditableHandle[] { handles[0][STATE1_INDEX], handles[1][STATE1_INDEX], handles[2][STATE1_INDEX] });
        try {
            theService.compareBaselines(b,null);
            fail("Call with bad handle should have failed.");
        } catch (Exception e) { }
        try {
            theService.compareBaselines(null,b);
            fail("Call with bad handle should have failed.");
        } catch (Exception e) { }
        try {
            theService.compareBaselines(null,null);
            fail("Call with bad handle should have failed.");
        } catch (Exception e) { }
    }
    

    ////////////////////////////////
    // Now for the baseline query methods
    ////////////////////////////////

    private IItemQuery threeContributorQuery;
    
    /**
     * Builds a contributor query whose filter keeps items with an id in three UUID placeholders;
     * it is a query, not a result, so the same object is reused with different id arrays.
     */
    private IItemQuery newItemQuery() {
        BaseContributorQueryModel.ContributorQueryModel contributorQueryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        IItemQuery ia = (IItemQuery) IItemQuery.FACTORY.newInstance(contributorQueryModel);
        IUUID[] uuidInputArgs = new IUUID[] { ia.newUUIDArg(), ia.newUUIDArg(), ia.newUUIDArg() };
        ia.filter( contributorQueryModel.itemId()._in(uuidInputArgs) );
        return ia;
    }
    
    /**
     * Creates a baseline from a query over three contributors and checks its size.
     */
    public void testCreateBaselineQuery() throws TeamRepositoryException {
        // Passes item ids, not state ids, so the baseline takes whatever state the query yields
        // for each contributor; the three ids fill the three placeholders.
        UUID[]  queryParameters =   new UUID[] {handles[0][ITEM_INDEX].getItemId(), handles[1][ITEM_INDEX].getItemId(), handles[2][ITEM_INDEX].getItemId() };
        
        IAuditableBaseline b= theService.createBaselineQuery( aName(), anOwner(), 
                threeContributorQuery , queryParameters);
        
        assertEquals( 3, b.getMemberStates().size() );
    }
    
    public void testCompareBaselinesQuery() throws TeamRepositoryException {
        // b1 covers A, B and C while b2 covers A, B and D, so they share two items.
        UUID[]  queryParameters1 =   new UUID[] {handles[0][ITEM_INDEX].getItemId(), handles[1][ITEM_INDEX].getItemId(), handles[2][ITEM_INDEX].getItemId() };
        UUID[]  queryParameters2 =  new UUID[] {handles[0][ITEM_INDEX].getItemId(), handles[1][ITEM_INDEX].getItemId(), handles[3][ITEM_INDEX].getItemId() };
        
        IAuditableBaseline b1= theService.createBaselineQuery( aName(), anOwner(), 
                threeContributorQuery , queryParameters1);
        
        IAuditableBaseline b2= theService.createBaselineQuery( aName(), anOwner(), 
                threeContributorQuery , queryParameters2);
        
        IBaselineComparison report;
        
        // Verify that identical queries yield the same baseline comparisons
        report = theService.compareBaselinesQuery( b1, threeContributorQuery, queryParameters1);
        
        // Comparing b1 with the live result of its own query gives all three identical, since
        // nothing was saved in between.
        assertEquals( 3, report.getIdenticalItems().size());
        assertEquals( 0, report.getAddedItems().size());
        assertEquals( 0, report.getRemovedItems().size());
        assertEquals( 0, report.getChangedItems().size());

        // Compare the two query-built baselines directly
        report = theService.compareBaselines( b1, b2);
        
        // b1 against b2: A and B identical, D added, C removed. The states checked are CURRENT
        // because query-built members take the contributors' latest saves.
        assertEquals( 2, report.getIdenticalItems().size());
        assertEquals( 1, report.getAddedItems().size());
        assertEquals( 1, report.getRemovedItems().size());
        assertEquals( 0, report.getChangedItems().size());
        assertSameState(handles[3][CURRENT_INDEX],report.getAddedItems().get(0));
        assertSameState(handles[2][CURRENT_INDEX],report.getRemovedItems().get(0));
        
        // Now verify that a different query returns a different result
        report = theService.compareBaselinesQuery( b1, threeContributorQuery, queryParameters2);
        
        // Running the query with b2's ids against b1 gives the same result shape as comparing with
        // b2 directly.
        assertEquals( 2, report.getIdenticalItems().size());
        assertEquals( 1, report.getAddedItems().size());
        assertEquals( 1, report.getRemovedItems().size());
        assertEquals( 0, report.getChangedItems().size());
        assertSameState(handles[3][CURRENT_INDEX],report.getAddedItems().get(0));
        assertSameState(handles[2][CURRENT_INDEX],report.getRemovedItems().get(0));
    }
}
