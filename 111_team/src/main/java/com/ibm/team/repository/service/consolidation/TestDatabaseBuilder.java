/*
 * Builds the tar exports that RepositoryConsolidationTests imports and consolidates. Each builder
 * first saves a contributor with USER_ID and the original email, plus a public change event
 * authored by it. It then exports the repository. Some builders then change the contributor,
 * either its email or its archived flag, and export again, so the two tars differ only in that
 * change. All saves go through the unlocked item service obtained in setUp.
 */
package com.ibm.team.repository.service.consolidation;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.internal.service.IMigrationService;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.service.tests.internal.AbstractRawDatabaseTest;

/**
 * Tests which construct a repository with well-known (consolidation friendly) characteristics.
 */
public class TestDatabaseBuilder extends AbstractRawDatabaseTest {
    
    /**
     * Used for every save in this class; set in setUp, so it is available before any test body
     * runs.
     */
    private IUnlockedRepositoryItemService unlockedSvc;

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        this.unlockedSvc = getService(IUnlockedRepositoryItemService.class);        
    }
    
    public void testCreateIdenticalContributors() throws TeamRepositoryException {
        buildOriginalDatabase();
        
        // export the same database twice to get two identical repositories
        exportDatabase(RepositoryConsolidationTests.UNMODIFIED_TAR_1);
        // Two exports of one unchanged state give the identical pair used by xtestUnmodified.
        exportDatabase(RepositoryConsolidationTests.UNMODIFIED_TAR_2);
    }

    public void xtestCreateOneSideModifiedContributor() throws TeamRepositoryException {
        IContributor contrib = buildOriginalDatabase();
        // The export must come before the modification so that the first tar captures the original
        // state.
        exportDatabase(RepositoryConsolidationTests.CONTRIB_ORIG_TAR);
        
        modifyDatabaseA(contrib);
        exportDatabase(RepositoryConsolidationTests.CONTRIB_MOD_TAR);
    }

    /**
     * The two DiffUUID builders each create a fresh contributor item, so their exports hold
     * separately created items for the same user id.
     */
    public void xtestCreateContribDiffUUID1() throws TeamRepositoryException {
        buildOriginalDatabase();
        exportDatabase(RepositoryConsolidationTests.CONTRIB_DIFFERENT_UUID_1);
    }
    
    public void xtestCreateContribDiffUUID2() throws TeamRepositoryException {
        buildOriginalDatabase();
        exportDatabase(RepositoryConsolidationTests.CONTRIB_DIFFERENT_UUID_2);
    }
    
    public void xtestCreateOneSideArchivedContributor() throws TeamRepositoryException {
        IContributor contrib = buildOriginalDatabase();
        exportDatabase(RepositoryConsolidationTests.CONTRIB_ARCHIVED_ORIG_TAR);
        
        modifyDatabaseE(contrib);
        exportDatabase(RepositoryConsolidationTests.CONTRIB_ARCHIVED_MOD_TAR);
    }


    /**
     * The contributor is saved before the event so that the event can name the saved item as its
     * author.
     */
    private IContributor buildOriginalDatabase() throws TeamRepositoryException {
        IContributor contrib = createContributor();
        createChangeEvent(contrib);
        return contrib;
    }

    private IContributor createContributor() throws TeamRepositoryException {
        IContributor contrib = (IContributor) IContributor.ITEM_TYPE.createItem();
        contrib.setName(RepositoryConsolidationTests.USER_ID);
        contrib.setUserId(RepositoryConsolidationTests.USER_ID);
        contrib.setEmailAddress(RepositoryConsolidationTests.ORIG_EMAIL_ADDRESS);

        // The saved item is returned; later changes take a working copy of this returned state.
        return (IContributor) this.unlockedSvc.saveItem(contrib);
    }
    
    private void createChangeEvent(IContributor contrib) throws TeamRepositoryException {
        IChangeEvent ce = IChangeEvent.FACTORY.newInstance(null);
        // The event is placed in the public context and gets a fixed title, so it can be
        // recognized in printDbContents output.
        ce.setContextId(IContext.PUBLIC);
        ce.setAuthor(contrib);
        ce.setTitle("Original DB event");
        
        this.unlockedSvc.saveItem(ce);
    }

    private void exportDatabase(String tarName) throws TeamRepositoryException {
        IMigrationService service = getService(IMigrationService.class);
        // Writes the current repository to tarName; the flag values are passed as the migration
        // service expects them.
        service.exportRepository(tarName, false, true);
    }

    private IContributor modifyDatabaseA(IContributor contrib) throws TeamRepositoryException {
        return modifyContribEmail(contrib);
    }

    private IContributor modifyDatabaseE(IContributor contrib) throws TeamRepositoryException {
        return archiveContrib(contrib);
    }

    private IContributor archiveContrib(IContributor contrib) throws TeamRepositoryException {
        // A working copy is edited and saved, leaving the passed contributor as it was.
        IContributor copy = (IContributor) contrib.getWorkingCopy();
        copy.setArchived(true);

        return (IContributor) this.unlockedSvc.saveItem(copy);
    }

    private IContributor modifyContribEmail(IContributor contrib) throws TeamRepositoryException {
        IContributor copy = (IContributor) contrib.getWorkingCopy();
        // Sets the email that xtestTarModifiedContributor and xtestDBModifiedContributor expect
        // after consolidation.
        copy.setEmailAddress(RepositoryConsolidationTests.NEW_EMAIL_ADDRESS);

        return (IContributor) this.unlockedSvc.saveItem(copy);
    }

}
