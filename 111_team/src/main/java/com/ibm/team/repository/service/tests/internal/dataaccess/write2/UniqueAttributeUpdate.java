package com.ibm.team.repository.service.tests.internal.dataaccess.write2;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.internal.tests.DbProviderTestModel;
import com.ibm.team.repository.internal.tests.TestsFactory;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.QueryableDocumentMediatorService;
import com.ibm.team.repository.service.internal.rdb.ConnectionRunnable;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import java.sql.Connection;
import java.sql.Timestamp;

/**
 * This test attempts to update two items with unique attributes such that they
 * swap attribute values.
 */
public class UniqueAttributeUpdate extends AbstractRepositoryServiceTest {

    public UniqueAttributeUpdate(String name) {
        super(name);
    }

    /**
     * Creates and saves a new test model with random attribute values.
     * 
     * @throws TeamRepositoryException
     */
    DbProviderTestModel getNewTestModel() throws TeamRepositoryException {
        // Each unique-valued field gets a fresh UUID so repeated runs never collide with values
        // left by earlier models.
        DbProviderTestModel tm = TestsFactory.eINSTANCE.createDbProviderTestModel();
        tm.initNew();
        tm.setContextId(IContext.PUBLIC);
        tm.setTestAddColumn(UUID.generate().toString());
        tm.setQueryable(UUID.generate().toString());
        tm.setNotQueryable(UUID.generate().toString());
        tm.setQueryableUnique(UUID.generate().toString());
        tm.setMakeNullable(UUID.generate().toString());
        tm = (DbProviderTestModel) getLogService().save(tm);
        return tm;
    }

    public void testUniqueAttributeUpdate() throws TeamRepositoryException {
        DbProviderTestModel savedContrib1 = getNewTestModel();
        DbProviderTestModel savedContrib2 = getNewTestModel();
        swapIds(savedContrib1, savedContrib2);
    }

    /**
     * Gets the Db Provider from the connection pool service.
     * 
     * @return IDbProvider
     */
    public IDbProvider getProvider() {
        return getService(IConnectionPoolService.class).getProvider();
    }

    /**
     * Attempts to exchange the unique values of two test models within a
     * single transaction.
     * 
     * @param contrib1
     *            first test model
     * @param contrib2
     *            second test model
     * @throws TeamRepositoryException 
     */
    private void swapIds(DbProviderTestModel contrib1, DbProviderTestModel contrib2) throws TeamRepositoryException {
        // The two unique values are read before either item is changed, so each can be handed to
        // the other.
        String userId1 = contrib1.getQueryableUnique();
        String userId2 = contrib2.getQueryableUnique();
        
        DbProviderTestModel new1 = changeUserId(contrib1, userId2);
        DbProviderTestModel new2 = changeUserId(contrib2, userId1);
        
        // use the mediator directly so that it is done inside a single jdbc transaction to avoid problems
        // with autocommit
        IMappingService mapping = getService(IMappingService.class);
        ItemTableMap tableMap = mapping.getTableMapForEClass(TestsPackage.eINSTANCE.getDbProviderTestModel());
        IDbProvider provider = getProvider();
        assertNotNull("The Db provider is null", provider);
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        // The mediator is bound to the test model's table map, letting both updates share the one
        // connection handed to the runnable.
        final QueryableDocumentMediatorService mediator
            = new QueryableDocumentMediatorService(cmpms.getMediatorDependencies(), 
                cmpms.getGenericMediatorService(), tableMap, RepositoryPackage.eINSTANCE.getContributor());
        
        IInternalTransactionService transactionService = getService(IInternalTransactionService.class);
        // Both updates run on one connection in one transaction; the test passes only if the
        // database tolerates the duplicate value that exists between the two statements.
        transactionService.runInTransaction(false, new ConnectionRunnable() {

            @Override
            public void run(Connection connection) throws TeamRepositoryException {
                // the first update temporarily gives both items the same unique value
                mediator.update(connection, contrib1, new Item[] {new1});
                // This second update restores uniqueness by giving the other item the first item's
                // old value.
                mediator.update(connection, contrib2, new Item[] {new2});
            }
            
        });
    }

    /**
     * Edits the test model given to have a different unique value and <b>does
     * not</b> save it. The returned working copy is a detached original with
     * changes from the working copy and is suitable for saving with the
     * mediator.
     * 
     * @param contrib
     *            test model to change
     * @param userId
     *            new unique value to give the test model
     * @return returns the working copy with the unique value updated and is
     *         unsaved
     * @throws TeamRepositoryException
     */
    private DbProviderTestModel changeUserId(DbProviderTestModel contrib, String userId) throws TeamRepositoryException {
        // Returns a detached copy carrying the new unique value plus a fresh state id, the
        // original modifier and the current time, which the mediator can write over the stored
        // original.
        DbProviderTestModel working = (DbProviderTestModel) contrib.getWorkingCopy();
        working.setQueryableUnique(userId);

        // generate a new state id so that the item can be saved
        working.setStateId(UUID.generate());
        working.setModifiedBy(contrib.getModifiedBy());
        Timestamp currentTime = getService(ITimeService.class).getCurrentTimestamp();
        working.setModified(currentTime);
        // Clearing the working-copy flag makes the copy usable as the new state passed to the
        // mediator.
        working.unsetWorkingCopy();
        return working;
    }
}
