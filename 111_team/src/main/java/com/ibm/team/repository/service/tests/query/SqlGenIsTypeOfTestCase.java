/*
 * Tests that the item query layer accepts and runs `_isTypeOf` predicates on reference paths. Each
 * test builds an AstQuery on a query model's ROOT, adds one `_isTypeOf` filter, and prints the
 * query's paths, its generated SQL and the query. It then runs the query between the inherited
 * start and stop fields and prints the row count and time only when data display is on. The type
 * to match is either a literal or an item-type argument bound from a parameter array at run time.
 * Four tests expect the query to be rejected with a message naming the type. Two tests save real
 * items, check whether a holder is returned, and delete the items in finally blocks.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.tests.utils.AssertExceptionUtil;
import com.ibm.team.repository.internal.tests.PartyReferenceHolder;
import com.ibm.team.repository.internal.tests.query.BasePartyQueryModel;
import com.ibm.team.repository.internal.tests.query.BasePartyReferenceHolderQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel;
import com.ibm.team.repository.internal.tests.refpatterns.query.BaseRefItemQueryModel;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.tests.common.ILogContributor;
import com.ibm.team.repository.tests.common.ITeam;

import java.util.List;

/**
 * Timing uses the inherited start and stop fields, and each test sets both before calling
 * showTime. A new test should keep the order filter, SQL generation, start, query, stop.
 */
public class SqlGenIsTypeOfTestCase extends AbstractSqlGenTestCase
{

    /**
     * Passes the test name to the superclass, JUnit-style, so one test method can be picked by
     * name.
     */
    public SqlGenIsTypeOfTestCase(String name) {
        super(name);
    }
    
    /**
     * Filters on a single-valued reference: teams whose modifiedBy item is a Contributor, with the
     * type given as a literal.
     */
    public void testIsTypeOfQuery1() throws TeamRepositoryException {

        // ROOT is the query model for the item type being queried, and building paths from it such
        // as t.modifiedBy() ties each predicate to that root.
        final BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
        final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        // getRepoItemType resolves a type name to a concrete item type, so the predicate carries a
        // fixed type rather than an argument.
        q.filter(t.modifiedBy()._isTypeOf(getRepoItemType("Contributor")));
        Object[] parms = new Object[]{UUID.generate()};
        
        // Printing allPaths and the SQL first shows the generated statement even when the query
        // later fails at run time.
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        // No argument array is passed because the only type in the predicate is a literal.
        List aList = queryItems(q);       
        stop = now();
        
        // Output is gated so a quiet run still runs and times the query but prints nothing
        // further.
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }
    
    /**
     * Same check as testIsTypeOfQuery1, but on the members path, so the predicate applies to a
     * reference with several values per team.
     */
    public void testIsTypeOfQuery1b() throws TeamRepositoryException {

        final BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
        final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        q.filter(t.members()._isTypeOf(getRepoItemType("Contributor")));
        Object[] parms = new Object[]{UUID.generate()};
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q);       
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }
    
    /**
     * Matches modifiedBy against ChangeEvent rather than Contributor; the test only checks that
     * the query builds and runs, not how many rows come back.
     */
    public void testIsTypeOfQuery1a() throws TeamRepositoryException {

        final BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
        final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        q.filter(t.modifiedBy()._isTypeOf(getRepoItemType("ChangeEvent")));
        Object[] parms = new Object[]{UUID.generate()};
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q);       
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }

    /**
     * Moves the type from a literal into a query argument, so the generated SQL has a placeholder
     * filled at run time.
     */
    public void testIsTypeOfQuery2() throws TeamRepositoryException {

        final BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
        final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        // newItemTypeArg creates the placeholder, and the first entry of parms is bound to it when
        // the query runs.
        q.filter(t.modifiedBy()._isTypeOf(q.newItemTypeArg()));
        // The array holds one value for the one argument; if a second newItemTypeArg were added, a
        // second value would be needed in matching order.
        Object[] parms = new Object[]{getRepoItemType("Contributor")};
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        // parms must be passed here, because the argument created above has no value otherwise.
        List aList = queryItems(q, parms);       
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }
    
    /**
     * Argument form of the members test: a many-valued path combined with a type bound at run
     * time.
     */
    public void testIsTypeOfQuery2b() throws TeamRepositoryException {

        final BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
        final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        q.filter(t.members()._isTypeOf(q.newItemTypeArg()));
        Object[] parms = new Object[]{getRepoItemType("Contributor")};
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q, parms);       
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }
    
    /**
     * Argument form with LogEvent bound to the placeholder in place of Contributor, using the same
     * query shape as testIsTypeOfQuery2.
     */
    public void testIsTypeOfQuery2a() throws TeamRepositoryException {

        final BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
        final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        q.filter(t.modifiedBy()._isTypeOf(q.newItemTypeArg()));
        Object[] parms = new Object[]{getRepoItemType("LogEvent")};
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q, parms);       
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }
    
    /**
     * Negates the type test, so teams pass when their modifiedBy item is not a Contributor.
     */
    public void testIsTypeOfQuery3() throws TeamRepositoryException {

        final BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
        final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        // _not wraps the whole _isTypeOf predicate, not the path, so the negation applies to the
        // result of the type check.
        q.filter(t.modifiedBy()._isTypeOf(getRepoItemType("Contributor"))._not());
        Object[] parms = new Object[]{UUID.generate()};
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q);       
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }
    
    /**
     * Party is passed as the literal type, and the query layer is expected to reject it as an
     * `_isTypeOf` argument.
     */
    public void testIsTypeOfAbstractLiteral() {
        
        try {
            final BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
            final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
            // getTestItemType is used because Party is resolved as a test item type rather than
            // through getRepoItemType.
            q.filter(t.modifiedBy()._isTypeOf(getTestItemType("Party")));
            
            print(q.allPaths());
            print(sqlGenerator(q).generate());
            print(q);
            start = now();
            List aList = queryItems(q);       
            stop = now();
            
            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + aList.size());
                showTime();
            }
            
            // Only reached if no step above threw, which means the invalid type was accepted.
            fail("The test should have thrown an exception");
        }
        catch (Exception e) {
            // check the error message
            // we can't guarantee the exact items (namespaces etc) that will be identified in the message, but
            // we can check that it contains part of the expected text
            AssertExceptionUtil.assertExceptionMessageContains(e, "'Party' cannot be used as the argument to an _isTypeOf predicate");        
        }
    }
    
    /**
     * Same rejection check with Item as the literal type.
     */
    public void testIsTypeOfAbstractLiteral2() {
        
        try {
            final BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
            final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
            q.filter(t.modifiedBy()._isTypeOf(getRepoItemType("Item")));
            
            print(q.allPaths());
            print(sqlGenerator(q).generate());
            print(q);
            start = now();
            List aList = queryItems(q);       
            stop = now();
            
            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + aList.size());
                showTime();
            }
            
            fail("The test should have thrown an exception");
        }
        catch (Exception e) {
            // check the error message
            // we can't guarantee the exact items (namespaces etc) that will be identified in the message, but
            // we can check that it contains part of the expected text
            AssertExceptionUtil.assertExceptionMessageContains(e, "'Item' cannot be used as the argument to an _isTypeOf predicate");        
        }
    }
    
    /**
     * Party is bound through an argument instead of a literal; the same message is expected, so
     * the check is not confined to literal types.
     */
    public void testIsTypeOfAbstractArgument() {
        
        try {
            final BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
            final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
            q.filter(t.modifiedBy()._isTypeOf(q.newItemTypeArg()));
            // The invalid type is in parms, so it reaches the query only when the query runs with
            // that array.
            Object[] parms = new Object[]{getTestItemType("Party")};
            
            print(q.allPaths());
            print(sqlGenerator(q).generate());
            print(q);
            start = now();
            List aList = queryItems(q, parms);       
            stop = now();
            
            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + aList.size());
                showTime();
            }
            
            fail("The test should have thrown an exception");
        }
        catch (Exception e) {
            // check the error message
            // we can't guarantee the exact items (namespaces etc) that will be identified in the message, but
            // we can check that it contains part of the expected text
            AssertExceptionUtil.assertExceptionMessageContains(e, "'Party' cannot be used as the argument to an _isTypeOf predicate");        
        }
    }
    
    /**
     * Argument form of the Item rejection.
     */
    public void testIsTypeOfAbstractArgument2() {
        
        try {
            final BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
            final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
            q.filter(t.modifiedBy()._isTypeOf(q.newItemTypeArg()));
            Object[] parms = new Object[]{getRepoItemType("Item")};
            
            print(q.allPaths());
            print(sqlGenerator(q).generate());
            print(q);
            start = now();
            List aList = queryItems(q, parms);       
            stop = now();
            
            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + aList.size());
                showTime();
            }
            
            fail("The test should have thrown an exception");
        }
        catch (Exception e) {
            // check the error message
            // we can't guarantee the exact items (namespaces etc) that will be identified in the message, but
            // we can check that it contains part of the expected text
            AssertExceptionUtil.assertExceptionMessageContains(e, "'Item' cannot be used as the argument to an _isTypeOf predicate");        
        }
    }
    
    /**
     * The path is the root itself: parties are filtered to those that are teams, so `_isTypeOf` is
     * applied to the queried type rather than to a reference.
     */
    public void testIsTypeOfRootAbstract() throws TeamRepositoryException {

        final BasePartyQueryModel.PartyQueryModel p = BasePartyQueryModel.PartyQueryModel.ROOT;
        final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(p);
        // ITEM_TYPE is used directly here instead of a name lookup through getRepoItemType.
        q.filter(p._isTypeOf(ITeam.ITEM_TYPE));
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q);       
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }
    
    /**
     * Saves a log contributor and a holder that references it, then checks that filtering the
     * holder's party reference by the log contributor type returns that holder.
     */
    public void testIsTypeOfAbstractReferenceFound() throws TeamRepositoryException {
        
        // Items are created and deleted through this service.
        IUnlockedRepositoryItemService itemService = getService(IUnlockedRepositoryItemService.class);
        
        ILogContributor logContributor = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
        // Fresh UUID strings give the name and user id values that differ on each run.
        logContributor.setName(UUID.generate().getUuidValue());
        logContributor.setUserId(UUID.generate().getUuidValue());
        logContributor.setContextId(IContext.PUBLIC);
        // The returned saved copy replaces the local object, and that copy is what the holder
        // references and what is deleted later.
        logContributor = (ILogContributor) itemService.saveItem(logContributor);
        
        try {
            
            PartyReferenceHolder holder = (PartyReferenceHolder) PartyReferenceHolder.ITEM_TYPE.createItem();
            holder.setContextId(IContext.PUBLIC);
            // The holder points at the saved contributor, so the party reference's target type is
            // the log contributor type the query filters on.
            holder.setParty(logContributor);
            // Reassigned so holder.getItemId() below is the id of the stored item.
            holder = (PartyReferenceHolder) itemService.saveItem(holder);
            
            try {
        
                // Each try nests the next, so an item is deleted only if it was saved.
                final BasePartyReferenceHolderQueryModel.PartyReferenceHolderQueryModel p = BasePartyReferenceHolderQueryModel.PartyReferenceHolderQueryModel.ROOT;
                final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(p);
                // The filter runs against the party path, so the test checks that the type test on
                // the party reference matches the concrete log contributor type.
                q.filter(p.party()._isTypeOf(ILogContributor.ITEM_TYPE));
                
                print(q.allPaths());
                print(sqlGenerator(q).generate());
                print(q);
                start = now();
                // The result may include holders left by other tests, so the loop looks for this
                // holder's id rather than checking the count.
                List<PartyReferenceHolder> aList = queryItems(q);       
                stop = now();
                
                boolean found = false;
                // For example, if three holders come back and the second has the saved holder's
                // id, found becomes true; the loop goes on to the end.
                for (PartyReferenceHolder ref : aList) {
                    if (ref.getItemId().equals(holder.getItemId()))
                        found = true;
                }
                
                // Runs before the data is printed, so a miss fails the test before any output.
                assertTrue("The reference holder should have been found, but was not", found);
                
                if (isShowingData()) {
                    print(q.getQueryString());
                    print(" returned => " + aList.size());
                    showTime();
                }
        
            } finally {
                // Runs first, so the holder is deleted before the contributor it references.
                itemService.deleteItem(holder);    
            }
    
        } finally {
            // Runs after the inner finally, even when the query or an assertion failed.
            itemService.deleteItem(logContributor);    
        }
    }
    
    /**
     * Same setup as the found case, but the filter asks for a team, so the holder whose party is a
     * log contributor must be left out.
     */
    public void testIsTypeOfAbstractReferenceNotFound() throws TeamRepositoryException {
        
        IUnlockedRepositoryItemService itemService = getService(IUnlockedRepositoryItemService.class);
        
        ILogContributor logContributor = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
        logContributor.setName(UUID.generate().getUuidValue());
        logContributor.setUserId(UUID.generate().getUuidValue());
        logContributor.setContextId(IContext.PUBLIC);
        logContributor = (ILogContributor) itemService.saveItem(logContributor);
        
        try {
            
            PartyReferenceHolder holder = (PartyReferenceHolder) PartyReferenceHolder.ITEM_TYPE.createItem();
            holder.setContextId(IContext.PUBLIC);
            holder.setParty(logContributor);
            holder = (PartyReferenceHolder) itemService.saveItem(holder);
            
            try {
        
                final BasePartyReferenceHolderQueryModel.PartyReferenceHolderQueryModel p = BasePartyReferenceHolderQueryModel.PartyReferenceHolderQueryModel.ROOT;
                final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(p);
                // The only change from the found test is ITeam.ITEM_TYPE in place of the log
                // contributor type.
                q.filter(p.party()._isTypeOf(ITeam.ITEM_TYPE));
                
                print(q.allPaths());
                print(sqlGenerator(q).generate());
                print(q);
                start = now();
                List<PartyReferenceHolder> aList = queryItems(q);       
                stop = now();
                
                // For example, if the result holds two other holders and not this one, found stays
                // false and the assertion passes.
                boolean found = false;
                for (PartyReferenceHolder ref : aList) {
                    if (ref.getItemId().equals(holder.getItemId()))
                        found = true;
                }
                
                // Only this holder's absence is checked; other holders in the result do not
                // matter.
                assertFalse("The reference holder should not have been found, but was", found);
                
                if (isShowingData()) {
                    print(q.getQueryString());
                    print(" returned => " + aList.size());
                    showTime();
                }
        
            } finally {
                // Deletion happens in the same order as in the found test.
                itemService.deleteItem(holder);    
            }
    
        } finally {
            itemService.deleteItem(logContributor);    
        }
    }

    /**
     * Applies `_isTypeOf` to the single-valued eventProcessArea reference of a change event with
     * the log contributor type, and checks only that the query builds and runs.
     */
    public void testIsTypeOfSingleGeneric() throws TeamRepositoryException {

        final BaseChangeEventQueryModel.ChangeEventQueryModel c = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
        q.filter(c.eventProcessArea()._isTypeOf(ILogContributor.ITEM_TYPE));
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q);       
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }
    
    /**
     * Applies `_isTypeOf` to the many-valued manyAbstract reference of a ref item, which checks
     * SQL generation for a type test on a collection path.
     */
    public void testIsTypeOfManyGeneric() throws TeamRepositoryException {

        final BaseRefItemQueryModel.RefItemQueryModel c = BaseRefItemQueryModel.RefItemQueryModel.ROOT;
        final AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
        // Unlike the members tests, this reference is declared with an abstract target type, so
        // the concrete log contributor type narrows it.
        q.filter(c.manyAbstract()._isTypeOf(ILogContributor.ITEM_TYPE));
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q);       
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }
 
}
