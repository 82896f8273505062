/*
 * Checks isSameQuery on item and data queries built from the factories. Pairs with the same root
 * or traversal, filters and selects should match. A different root, filter presence, operator,
 * select list, select count or distinct flag should make them differ.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.model.query.BaseContributorQueryModel.ContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.internal.tests.query.BaseLogContributorQueryModel.LogContributorQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel.TeamQueryModel;

import junit.framework.TestCase;

public class QueryEqualityTests extends TestCase {

    /**
     * The two queries are separate instances, so a true result shows isSameQuery compares content
     * rather than references.
     */
    public void testEqual() {
    	ContributorQueryModel c = ContributorQueryModel.ROOT;
        IItemQuery q1 = IItemQuery.FACTORY.newInstance(c);
        IItemQuery q2 = IItemQuery.FACTORY.newInstance(c);
        assertTrue("Trivial queries", q1.isSameQuery(q2));
    }

    public void testEqual2() {
    	ContributorQueryModel c = ContributorQueryModel.ROOT;
        IItemQuery q1 = IItemQuery.FACTORY.newInstance(c);
        // Each filter comes from its own _eq call with the same literal, so the predicates must
        // compare equal by value.
        q1.filter(c.name()._eq("Test"));
        IItemQuery q2 = IItemQuery.FACTORY.newInstance(c);
        q2.filter(c.name()._eq("Test"));
        assertTrue("Queries with filters", q1.isSameQuery(q2));
    }
    
    public void testEqual3() {
    	ContributorQueryModel c = ContributorQueryModel.ROOT;
        // The query starts from the modifiedBy() traversal off the root instead of the root
        // itself, and building it twice must still compare equal.
        IItemQuery q1 = IItemQuery.FACTORY.newInstance(c.modifiedBy());
        IItemQuery q2 = IItemQuery.FACTORY.newInstance(c.modifiedBy());
        assertTrue("Traversed root", q1.isSameQuery(q2));
    }

    public void testEqual4() {
    	ContributorQueryModel c = ContributorQueryModel.ROOT;
        IDataQuery q1 = IDataQuery.FACTORY.newInstance(c);
        q1.select(c.itemId());
        IDataQuery q2 = IDataQuery.FACTORY.newInstance(c);
        q2.select(c.itemId());
        assertTrue("Trivial data queries", q1.isSameQuery(q2));
    }
    
    public void testNotEqual() {
    	IItemQuery q1 = IItemQuery.FACTORY.newInstance(LogContributorQueryModel.ROOT);
    	IItemQuery q2 = IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
        assertFalse("Differing roots", q1.isSameQuery(q2));
    }

    public void testNotEqual2() {
    	ContributorQueryModel c = ContributorQueryModel.ROOT;
        IItemQuery q1 = IItemQuery.FACTORY.newInstance(c);
        // q1 has no filter and q2 has one; everything else matches, yet the result must be false.
        IItemQuery q2 = IItemQuery.FACTORY.newInstance(c);
        q2.filter(c.name()._eq("Test"));
        assertFalse("One missing filter", q1.isSameQuery(q2));
    }

    public void testNotEqual3() {
    	ContributorQueryModel c = ContributorQueryModel.ROOT;
        IItemQuery q1 = IItemQuery.FACTORY.newInstance(c);
        // Field and literal are the same and only the operator differs (_notEq vs _eq), so the
        // comparison must include the operator.
        q1.filter(c.name()._notEq("Test"));
        IItemQuery q2 = IItemQuery.FACTORY.newInstance(c);
        q2.filter(c.name()._eq("Test"));
        assertFalse("Differing filters", q1.isSameQuery(q2));
    }
    
    public void testNotEqual4() {
    	// Both queries use the same modifiedBy traversal, but it starts from two different root
    	// models.
    	IItemQuery q1 = IItemQuery.FACTORY.newInstance(ContributorQueryModel.ROOT.modifiedBy());
    	IItemQuery q2 = IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT.modifiedBy());
        assertFalse("Differing traveresed roots", q1.isSameQuery(q2));
    }
    
    public void testEqual5() {
    	LogContributorQueryModel c = LogContributorQueryModel.ROOT;
        IDataQuery q1 = IDataQuery.FACTORY.newInstance(c);
        q1.select(c.itemId());
        TeamQueryModel t = TeamQueryModel.ROOT;
        IDataQuery q2 = IDataQuery.FACTORY.newInstance(t);
        q2.select(t.itemId());
        assertFalse("Differing roots data queries", q1.isSameQuery(q2));
    }

    public void testEqual6() {
    	LogContributorQueryModel c = LogContributorQueryModel.ROOT;
        IDataQuery q1 = IDataQuery.FACTORY.newInstance(c);
        q1.select(c.itemId());
        TeamQueryModel t = TeamQueryModel.ROOT;
        IDataQuery q2 = IDataQuery.FACTORY.newInstance(t);
        // q2 is rooted at the team model but selects stateId from the log contributor model, so it
        // differs from q1 in both root and selected field.
        q2.select(c.stateId());
        assertFalse("Differing selects data queries", q1.isSameQuery(q2));
    }

    public void testEqual7() {
    	LogContributorQueryModel c = LogContributorQueryModel.ROOT;
        IDataQuery q1 = IDataQuery.FACTORY.newInstance(c);
        q1.select(c.itemId());
        TeamQueryModel t = TeamQueryModel.ROOT;
        IDataQuery q2 = IDataQuery.FACTORY.newInstance(t);
        // q2 selects itemId plus stateId against q1's single itemId, so the number of selects
        // differs.
        q2.select(c.itemId(), c.stateId());
        assertFalse("Differing select multiplicity data queries", q1.isSameQuery(q2));
    }
    
    public void testNotEqual8() {
    	ContributorQueryModel c = ContributorQueryModel.ROOT;
        IItemQuery q1 = IItemQuery.FACTORY.newInstance(c);
        IItemQuery q2 = IItemQuery.FACTORY.newInstance(c);
        // distinct() is the only change to q2, so a false result shows the distinct flag is part
        // of the comparison.
        q2.distinct();
        assertFalse("Differing distinct", q1.isSameQuery(q2));
    }
}
