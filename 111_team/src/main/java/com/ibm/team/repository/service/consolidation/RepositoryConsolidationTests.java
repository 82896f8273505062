/*
 * Each test imports one tar export as the underlying repository and then consolidates a second tar
 * into it. It resets the database location and then checks the result through service queries. The
 * checks cover the total contributor count, plus the archive state and email of the contributor
 * with USER_ID. The order of the two tars decides which side holds a change, so swapped pairs test
 * the same change coming from the database side and from the tar side. The services obtained in
 * setUp are shared by all the assertion helpers.
 */
package com.ibm.team.repository.service.consolidation;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.consolidation.IConsolidationHandler;
import com.ibm.team.repository.consolidation.internal.registry.RepoConsolidationHandlerRegistry;
import com.ibm.team.repository.consolidation.internal.service.IRepositoryConsolidationService;
import com.ibm.team.repository.migration.internal.service.IMigrationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.tests.internal.AbstractRawDatabaseTest;
import com.ibm.team.repository.service.tests.utils.DbLocationUtil;

import java.util.Iterator;
import java.util.List;

public class RepositoryConsolidationTests extends AbstractRawDatabaseTest {
    // these tests expect an underlying DB to be created using the TestDatabaseBuilder test case.
    private static final String ROOT_TESTDATA_DIR = "/home/testuser/tmp/testdata/";
    
    /**
     * The paths below are the tar files that TestDatabaseBuilder writes; they must exist before
     * these tests run.
     */
    protected static final String UNMODIFIED_TAR_1 = ROOT_TESTDATA_DIR + "unmodified1.tar";
    protected static final String UNMODIFIED_TAR_2 = ROOT_TESTDATA_DIR + "unmodified2.tar";
    
    protected static final String CONTRIB_ORIG_TAR = ROOT_TESTDATA_DIR + "contribModOrig.tar";
    protected static final String CONTRIB_MOD_TAR = ROOT_TESTDATA_DIR + "contribModNew.tar";

    protected static final String CONTRIB_DIFFERENT_UUID_1 = ROOT_TESTDATA_DIR + "contribDiffUUID1.tar";
    protected static final String CONTRIB_DIFFERENT_UUID_2 = ROOT_TESTDATA_DIR + "contribDiffUUID2.tar";
    
    protected static final String CONTRIB_ARCHIVED_ORIG_TAR = ROOT_TESTDATA_DIR + "contribArchivedOrig.tar";
    protected static final String CONTRIB_ARCHIVED_MOD_TAR = ROOT_TESTDATA_DIR + "contribArchivedNew.tar";
    
    /**
     * The same user id, email values and tar paths are read by TestDatabaseBuilder, so changing
     * them here changes what gets built.
     */
    protected static final String USER_ID = "ConsolidationTestContrib";
    protected static final String ORIG_EMAIL_ADDRESS = "ConsolidationTestContrib@example.org";
    protected static final String NEW_EMAIL_ADDRESS = "mod_ConsolidationTestContrib@example.org";

    
    private IQueryService querySvc;
    private IContributorService contribSvc;
    private IRepositoryItemService itemSvc;

    /**
     * The three services are fetched after super.setUp so that the base class's environment is
     * ready first.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        this.querySvc = getService(IQueryService.class);
        this.contribSvc = getService(IContributorService.class);
        this.itemSvc = getService(IRepositoryItemService.class);
    }
    
    public void xtestUnmodified() throws TeamRepositoryException {
        executeConsolidation(UNMODIFIED_TAR_1, UNMODIFIED_TAR_2);

        assertNumberOfContributors(3);
        assertContribArchived(USER_ID, false);
        assertContribEmail(USER_ID, ORIG_EMAIL_ADDRESS);
    }
    
    /**
     * Import and consolidate with modification to a contributor
     * in the *tar file*.
     */
    public void xtestTarModifiedContributor() throws TeamRepositoryException {
        // The database holds the original email and the tar holds the new one; the new email is
        // expected to survive.
        executeConsolidation(CONTRIB_ORIG_TAR, CONTRIB_MOD_TAR);

        assertNumberOfContributors(3);
        assertContribArchived(USER_ID, false);
        assertContribEmail(USER_ID, NEW_EMAIL_ADDRESS);
    }
    
    /**
     * Import and consolidate with modification to a contributor
     * in the *underlying repository*.
     */
    public void xtestDBModifiedContributor() throws TeamRepositoryException {
        // The reverse of xtestTarModifiedContributor: here the change sits in the database, and
        // the new email is again expected.
        executeConsolidation(CONTRIB_MOD_TAR, CONTRIB_ORIG_TAR);
        
        assertNumberOfContributors(3);
        assertContribArchived(USER_ID, false);
        assertContribEmail(USER_ID, NEW_EMAIL_ADDRESS);
    }
    
    /**
     * Import and consolidate two separately built exports of the same contributor.
     */
    public void testContribDiffUUID() throws TeamRepositoryException {
        // Both tars were built separately, so each holds its own contributor item for USER_ID; the
        // checks expect one consolidated contributor state with the original email.
        executeConsolidation(CONTRIB_DIFFERENT_UUID_1, CONTRIB_DIFFERENT_UUID_2);

        printDbContents();
        assertNumberOfContributors(3);
        assertContribArchived(USER_ID, false);
        assertContribEmail(USER_ID, ORIG_EMAIL_ADDRESS);
    }
    
    /**
     * Import and consolidate with archiving performed in the *tar file*.
     */
    public void xtestTarArchivedContributor() throws TeamRepositoryException {
        executeConsolidation(CONTRIB_ARCHIVED_ORIG_TAR, CONTRIB_ARCHIVED_MOD_TAR); 
      
        assertNumberOfContributors(3);
        // Archiving made on the tar side is expected not to carry over: the contributor stays
        // unarchived.
        assertContribArchived(USER_ID, false); 
        assertContribEmail(USER_ID, ORIG_EMAIL_ADDRESS);
        
        printDbContents();
    }
    
    /**
     * Import and consolidate with archiving performed in the 
     * *underlying repository*.
     */
    public void xtestDBArchivedContributor() throws TeamRepositoryException {
        executeConsolidation(CONTRIB_ARCHIVED_MOD_TAR, CONTRIB_ARCHIVED_ORIG_TAR);
        
        assertNumberOfContributors(3);
        // With the archived state on the database side, the contributor is still expected to be
        // unarchived.
        assertContribArchived(USER_ID, false);
        assertContribEmail(USER_ID, ORIG_EMAIL_ADDRESS);
        
        printDbContents();
    }
    
    public void xtestPrintDbContents() throws TeamRepositoryException {
        printDbContents();
    }
    
    /**
     * Relies on getAllContributors, which sees only the first page of up to 10 handles, so no
     * count above 10 can be observed.
     */
    private void assertNumberOfContributors(int expectedNumber) throws TeamRepositoryException {
        List<IContributorHandle> contribs = getAllContributors();
        assertEquals("Unexpected number of contributors in consolidated DB", expectedNumber, contribs.size());
    }

    private void assertContribArchived(String userId, boolean expected) throws TeamRepositoryException {
        IContributor contrib = getContributor(userId);
        assertEquals("Unexpected archive state", expected, contrib.isArchived());
    }
    
    private void assertContribEmail(String userId, String expected) throws TeamRepositoryException {
        IContributor contrib = getContributor(userId);
        assertEquals("Unexpected email", expected, contrib.getEmailAddress());
    }
    
    /**
     * Resolves the user id to a handle first and then fetches the full item, because archive state
     * and email are read from the item rather than the handle.
     */
    private IContributor getContributor(String userId) throws TeamRepositoryException {
        IContributorHandle contribHandle = this.contribSvc.fetchContributorByUserId(userId);        
        return (IContributor) this.itemSvc.fetchItem(contribHandle, null);
    }
    
    private List<IContributorHandle> getAllContributors() throws TeamRepositoryException {
        IItemQuery q = IItemQuery.FACTORY.newInstance(BaseContributorQueryModel.ContributorQueryModel.ROOT);
        // The page size is 10, and only this first page is returned; later pages are never
        // requested.
        IItemQueryPage result = this.querySvc.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);

        return result.getItemHandles();
    }

    /**
     * The order is fixed: the import creates the base repository, the consolidation merges the
     * second export into it, and the reset comes last so the assertions run against the location
     * it sets.
     */
    private void executeConsolidation(String dbExportLoc, String tarExportLoc) throws TeamRepositoryException {
        doImport(dbExportLoc);
        doConsolidate(tarExportLoc);
        resetConnection();
    }

    private void doImport(String importTar) throws TeamRepositoryException {
        IMigrationService service = getService(IMigrationService.class);
        service.importRepository(importTar);
    }

    private void doConsolidate(String consolidateTar) throws TeamRepositoryException {
        IRepositoryConsolidationService service = getService(IRepositoryConsolidationService.class);
        service.consolidate(consolidateTar);        
    }
    
    private void resetConnection() throws TeamRepositoryException {
        // Points the Derby database location at the base class's tempRepoDB path.
        DbLocationUtil.updateDb("DERBY", tempRepoDB.getAbsolutePath());        
    }

    /**
     * Prints contributors and then change events to standard output, for inspection during test
     * runs.
     */
    public void printDbContents() throws TeamRepositoryException {
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);

        System.out.println("========================== DB Contents");
        IItemQuery q = IItemQuery.FACTORY.newInstance(BaseContributorQueryModel.ContributorQueryModel.ROOT);
        // getResultSize may report more items than the 10-item page iterated below.
        IItemQueryPage result = this.querySvc.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);
        System.out.println("Num contributors: " + result.getResultSize());
        for (IContributorHandle contribHandle : result.getItemHandles()) {
            IContributor contrib = (IContributor) itemService
                    .fetchItem(contribHandle, null);
            System.out.println(contrib.getItemId().getUuidValue() + " email = " + contrib.getEmailAddress() 
                    + ", archived =  " + contrib.isArchived());
        }

        System.out.println();
        q = IItemQuery.FACTORY.newInstance(BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT);
        result = this.querySvc.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);
        System.out.println("Num change events: " + result.getResultSize());
        for (IChangeEventHandle eventHandle : result.getItemHandles()) {
            // A handle returned by the query can point to an item that is missing; such events are
            // reported and skipped instead of fetched.
            if (!itemService.itemExists(eventHandle)) {
                System.out.println("item that does not exist :(");
                continue;
            }
            IChangeEvent event = (IChangeEvent) itemService.fetchItem(eventHandle, null);
            IContributorHandle ownerHandle = event.getAuthor();
            // An event without an author is printed with a note and skipped, because fetchItem
            // needs a handle.
            if (ownerHandle == null) {
                System.out.println(event.getTitle() + ", null owner");
                continue;
            }
            try {
                IContributor owner = (IContributor)itemService.fetchItem(ownerHandle, null);
                System.out.println(event.getTitle() + ", owned by " + owner.getItemId().getUuidValue());
            } catch (ItemNotFoundException e) {
                System.out.println(event.getTitle() + ", owner not found:  " + ownerHandle);
            }
        }
        
        System.out.println("========================== End DB Contents");
    }

    @Secure
    public void xtestRepositoryConsolidationExtensionReader() {
        // Checks the consolidation handler registry: a handler for the tests component must be
        // registered and retrievable by name.
        List<IConsolidationHandler> consolidationHandlers = RepoConsolidationHandlerRegistry.INSTANCE
                .getConsolidationHandlers();

        assertNotNull(consolidationHandlers);
        assertTrue(consolidationHandlers.size() >= 1);

        // Make sure we have our consolidation handler
        boolean found = false;
        Iterator iterator = consolidationHandlers.iterator();
        while (iterator.hasNext()) {
            IConsolidationHandler handler = (IConsolidationHandler) iterator.next();
            if (handler.getComponent().equals(
                    "com.ibm.team.repository.service.tests")) {
                found = true;
            }
        }
        if (!found) {
            fail("Problem with consolidation handler registry");
        }

        IConsolidationHandler testsConsolidationHandler = RepoConsolidationHandlerRegistry.INSTANCE
                .getConsolidationHandler("com.ibm.team.repository.service.tests");
        assertNotNull(testsConsolidationHandler);
        
        // A component with no registered handler yields null rather than an empty list.
        List<String> collisionItemTypes = RepoConsolidationHandlerRegistry.INSTANCE
                .getPotentialDuplicateItemTypes("com.ibm.team.repository.service.tests2");
        assertNull(collisionItemTypes);
        
        collisionItemTypes = RepoConsolidationHandlerRegistry.INSTANCE
                .getPotentialDuplicateItemTypes("com.ibm.team.repository.service.tests");
        assertNotNull(collisionItemTypes);
        // The tests component declares exactly one potential duplicate item type, "Log".
        assertTrue(collisionItemTypes.size() == 1);
        assertTrue(collisionItemTypes.get(0).equals("Log"));
    }

}
