/*
 * Exercises the SQL generator for the query AST against the repository's test models. Most tests
 * follow one pattern: build an AstQuery from a model root through the IItemQuery or IDataQuery
 * factory, add select and filter expressions, check how many paths allPaths reports, print the SQL
 * from sqlGenerator(q).generate(), then run the query through queryItems or queryData. The result
 * size is printed only when isShowingData is on. The generic tests repeat this for every model
 * that allPathModels or allDynamicPathModels returns. Tests with input arguments pass an Object
 * array holding one entry per newUUIDArg or newStringArg placeholder, and the inherited start and
 * stop fields are set around each query call.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.common.tests.utils.AssertExceptionUtil;
import com.ibm.team.repository.internal.tests.query.BaseLogContributorQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseLogQueryModel;
import com.ibm.team.repository.internal.tests.query.BasePartyQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel;
import com.ibm.team.repository.internal.tests.refpatterns.query.BaseRefItemQueryModel;
import com.ibm.team.repository.service.internal.query.sqlgen.Path;
import com.ibm.team.repository.service.internal.query.sqlgen.SqlQuery;
import com.ibm.team.repository.service.internal.query.sqlgen.SqlQueryGenerator;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SqlGenBasicTestCase extends AbstractSqlGenTestCase
{
    /**
     * Takes the test name and hands it unchanged to AbstractSqlGenTestCase.
     */
    public SqlGenBasicTestCase(String aName)
    {
        super(aName);
    }

    public void testPath() throws TeamRepositoryException
    {
        // The path string begins with a parenthesized qualified type name, followed by a dotted
        // field chain, and it is resolved against the first item type that ItemUtil returns for
        // ChangeEvent.
        Path aPath = 
            new Path(mappingService, "(com.ibm.team.repository.tests#LogContributor)eventProcessArea.emailAddress", 
                     (IItemType) ItemUtil.itemTypeFor("ChangeEvent").get(0));
        // The test checks only that the terminal and its map are resolved to non-null values, not
        // what they contain.
        assertTrue(aPath.getPathTerminal() != null);
        assertTrue(aPath.getPathTerminalMap() != null);
    }
    
    public void testNullQuery() 
    {
        try
        {
            // A null AST is given as the query, so generate must reject it by throwing a
            // TeamRepositoryException instead of returning.
            new SqlQueryGenerator(cmpms, mappingService, null).generate();
            // Reached only if generate returned normally, which fails the test.
            assertFalse("should not be here", true);
        }
        catch (TeamRepositoryException aProblem)
        {
            // The message must contain this text, so a TeamRepositoryException with other wording
            // fails here, and exceptions of other types escape the catch and fail the test as
            // well.
            AssertExceptionUtil.assertExceptionMessageContains(aProblem, "AST query cannot be null");
        }
    }

    public void testGenericItemQuery() throws TeamRepositoryException
    {
        // Each model from allPathModels(false) gets its own item query with no select and no
        // filter.
        Iterator<IDynamicItemQueryModel> it = allPathModels(false).iterator();
        while (it.hasNext())
        {
            IItemQueryModel m = (IItemQueryModel) it.next();
            IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
            AstQuery q = (AstQuery) itemQuery;
            print(q.allPaths());
            // A bare item query selects and filters nothing, so it must report no paths; the SQL
            // is still generated to show that an empty path set produces a statement.
            assertTrue(q.allPaths().isEmpty());
            // The SQL is generated and printed before queryItems is called, so a generator failure
            // surfaces before the query is run.
            print(sqlGenerator(q).generate());
            print(q);
            // start and stop surround only queryItems, which leaves SQL generation and printing
            // outside that span.
            start = now();
            List aList = queryItems(q);
            stop = now();
            // Output is printed only when data display is on, and nothing is asserted on the
            // result size.
            if (isShowingData())
            {
                print(q.getQueryString());
                print(" returned => " + aList.size());
                showTime();
            }
        }
    }
    
    public void testGenericDistinctItemQuery() throws TeamRepositoryException
    {
        Iterator<IDynamicItemQueryModel> it = allPathModels(false).iterator();
        while (it.hasNext())
        {
            IItemQueryModel m = (IItemQueryModel) it.next();
            IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
            AstQuery q = (AstQuery) itemQuery;
            q.distinct();  // There should be no difference between a distinct query and a non-distinct query.
            print(q.allPaths());
            // Calling distinct must not add a path: the count stays zero, the same as in the
            // non-distinct test above.
            assertTrue(q.allPaths().isEmpty());
            print(sqlGenerator(q).generate());
            print(q);
            start = now();
            List aList = queryItems(q);
            stop = now();
            if (isShowingData())
            {
                print(q.getQueryString());
                print(" returned => " + aList.size());
                showTime();
            }
        }
    }

    public void testGeneric1To1NavigationItemQuery() throws TeamRepositoryException
    {
        // Dynamic models are navigated by field name here, so getReference("modifiedBy") is called
        // on every model the helper returns.
        Iterator<IDynamicQueryModel> it = allDynamicPathModels(false).iterator();
        while (it.hasNext())
        {
            IDynamicQueryModel m = it.next();
            IDynamicQueryModel dqm2 = m.getReference("modifiedBy");
            // The query is rooted at the referenced model rather than the source model, and the
            // cast needs that reference to also be an IItemQueryModel.
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dqm2);
            print(q.allPaths());
            // Rooting the query at the reference must yield exactly one path, where the bare root
            // queries above yielded none.
            assertTrue(q.allPaths().size() == 1);
            print(sqlGenerator(q).generate());
            print(q);
            start = now();
            List aList = queryItems(q);
            stop = now();
            if (isShowingData())
            {
                print(q.getQueryString());
                print(" returned => " + aList.size());
                showTime();
            }
        }
    }
    
    
    public void testGenericDataQuery() throws TeamRepositoryException
    {
        Iterator<IDynamicItemQueryModel> it = allPathModels(false).iterator();
        while (it.hasNext())
        {
            IDynamicItemQueryModel m = it.next();
            IItemQueryModel im = (IItemQueryModel) m; 
            // The same object m is used both as an IItemQueryModel, for the factory, and as an
            // IDynamicQueryModel, to look up fields by name, so every model returned must
            // implement both.
            IDynamicQueryModel d = (IDynamicQueryModel) m; 
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(im);
            // Selecting itemId and modified by name turns the result into data rows with two
            // columns.
            q.select(d.getField("itemId"), d.getField("modified"));
            print(q.allPaths());
            // Each selected field counts as one path: two fields give 2.
            assertTrue(q.allPaths().size() == 2);
            print(sqlGenerator(q).generate());
            print(q);
            // getDataFieldNames lists the selected columns and is printed for inspection only.
            print(q.getDataFieldNames());
            start = now();
            IDataQueryPage data = queryData(q);
            stop = now();
            if (isShowingData())
            {
                print(q.getQueryString());
                print(" returned => " + data.getResultSize());
                showTime();
            }
        }
    }

    
    public void testGenericAggFunctionQuery() throws TeamRepositoryException
    {
        Iterator<IDynamicItemQueryModel> it = allPathModels(false).iterator();
        while (it.hasNext())
        {
            IDynamicItemQueryModel m = it.next();
            IItemQueryModel im = (IItemQueryModel) m; 
            IDynamicQueryModel d = (IDynamicQueryModel) m; 
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(im);
            // count() takes no field and adds no path, while max over modified adds one, so the
            // expected total is 1.
            q.select(q.count(), q.max( d.getField("modified")));
            print(q.allPaths());
            assertTrue(q.allPaths().size() == 1);
            print(sqlGenerator(q).generate());
            print(q);
            print(q.getDataFieldNames());
            start = now();
            IDataQueryPage data = queryData(q);
            stop = now();
            if (isShowingData())
            {
                print(q.getQueryString());
                print(" returned => " + data.getResultSize());
                showTime();
            }
        }
    }
    
    public void testGenericAggFunctionQuery2() throws TeamRepositoryException
    {
        Iterator<IDynamicItemQueryModel> it = allPathModels(false).iterator();
        while (it.hasNext())
        {
            IDynamicItemQueryModel m = it.next();
            IItemQueryModel im = (IItemQueryModel) m; 
            IDynamicQueryModel d = (IDynamicQueryModel) m; 
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(im);
            // count with an argument counts the itemId values, and that single field reference
            // gives one path.
            q.select(q.count(d.getField("itemId")));
            print(q.allPaths());
            assertTrue(q.allPaths().size() == 1);
            print(sqlGenerator(q).generate());
            print(q);
            print(q.getDataFieldNames());
            start = now();
            IDataQueryPage data = queryData(q);
            stop = now();
            if (isShowingData())
            {
                print(q.getQueryString());
                print(" returned => " + data.getResultSize());
                showTime();
            }
        }
    }
    
    
    public void testAbstractQuery() throws TeamRepositoryException
    {
        BasePartyQueryModel.PartyQueryModel t = BasePartyQueryModel.PartyQueryModel.ROOT;
        // The query comes from the IDataQuery factory yet runs through queryItems below, and with
        // no select or filter it must report zero paths.
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t); 
        print(q.allPaths());
        assertTrue(q.allPaths().size() == 0);
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }
    
    public void testIsNullOnSingleRefQuery() throws TeamRepositoryException
    {
        BaseRefItemQueryModel.RefItemQueryModel refItemQueryModel = BaseRefItemQueryModel.RefItemQueryModel.ROOT;
        IItemQuery singleItemForRefItemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(refItemQueryModel);
        // _isNull is applied to the singleItem reference itself, and navigating to singleItem is
        // the one path counted.
        IPredicate rhs = refItemQueryModel.singleItem()._isNull();
        singleItemForRefItemQuery.filter(rhs);
        AstQuery q = (AstQuery) singleItemForRefItemQuery;
        print(q.allPaths());
        assertTrue(q.allPaths().size() == 1);
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }

    public void testIsNullOnSingleRefTargetPKQuery1() throws TeamRepositoryException
    {
        BaseRefItemQueryModel.RefItemQueryModel refItemQueryModel = BaseRefItemQueryModel.RefItemQueryModel.ROOT;
        IItemQuery singleItemForRefItemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(refItemQueryModel);
        // Testing the target's itemId instead of the reference itself still counts as one path,
        // the same count as in the previous test.
        IPredicate rhs = refItemQueryModel.singleItem().itemId()._isNull();
        singleItemForRefItemQuery.filter(rhs);
        AstQuery q = (AstQuery) singleItemForRefItemQuery;
        print(q.allPaths());
        assertTrue(q.allPaths().size() == 1);
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }

    public void testIsNullOnSingleRefTargetPKQuery2() throws TeamRepositoryException
    {
        BaseLogContributorQueryModel.LogContributorQueryModel qm = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT;
        IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(qm);
        // Compares modifiedBy's itemId with a freshly generated UUID given as a literal, which
        // counts as one path.
        IPredicate rhs = qm.modifiedBy().itemId()._eq(UUID.generate());
        itemQuery.filter(rhs);
        AstQuery q = (AstQuery) itemQuery;
        print(q.allPaths());
        assertTrue(q.allPaths().size() == 1);
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }
    
    public void testIsNullOnSingleRefTargetPKQuery3() throws TeamRepositoryException
    {
        BaseLogContributorQueryModel.LogContributorQueryModel qm = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT;
        IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(qm);
        IPredicate rhs = qm.modifiedBy().itemId()._eq(UUID.generate());
        // A second condition through the same modifiedBy reference, this time on name, adds a
        // second path even though both conditions cross the same reference, giving 2.
        rhs = rhs._and(qm.modifiedBy().name()._eq("fred"));
        itemQuery.filter(rhs);
        AstQuery q = (AstQuery) itemQuery;
        print(q.allPaths());
        assertTrue(q.allPaths().size() == 2);
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }

    public void testIsNullOnSingleRefTargetPKQuery4() throws TeamRepositoryException
    {
        BaseLogContributorQueryModel.LogContributorQueryModel qm = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(qm);
        IPredicate rhs = qm.modifiedBy().itemId()._eq(UUID.generate());
        q.select(qm.modifiedBy().name());
        q.filter(rhs);
        print(q.allPaths());
        // One path from the selected modifiedBy name plus one from the filtered modifiedBy itemId
        // gives 2.
        assertTrue(q.allPaths().size() == 2);
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        // Because a column is selected, the result is read through queryData as a page instead of
        // as a list of items.
        IDataQueryPage data = queryData(q);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showTime();
        }
    }

    public void testSQLGenWithArgs1() throws TeamRepositoryException
    {
        // parms is sized for the one UUID placeholder created below, and with no team ids the test
        // returns early without asserting anything.
        Object[] parms = new Object[1];
        if (allTeamIds().isEmpty())
        {
            return;
        }
        // allTeamIds is called again here, and index 0 exists because the list was just found to
        // be non-empty.
        parms[0] = allTeamIds().get(0);
        BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        // The placeholder is created from q itself, and parms[0] supplies its value when
        // queryItems runs.
        q.filter(t.itemId()._eq(q.newUUIDArg()));
        print(q.allPaths());
        print(q.allPaths());
        // The itemId reference is the only path counted.
        assertTrue(q.allPaths().size() == 1);
 
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q, parms);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }

    public void testSQLGenWithArgs2() throws TeamRepositoryException
    {
        Object[] parms = new Object[3];
        // three team ids are needed for the arguments below
        if (allTeamIds().size() < 3)
        {
            return;
        }
        // The first three team ids supply the three UUID placeholders, and because the conditions
        // are ORed, which id lands in which placeholder does not change the result.
        parms[0] = allTeamIds().get(0);
        parms[1] = allTeamIds().get(1);
        parms[2] = allTeamIds().get(2);
        BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t); 
        // WWW we are doing itemId here, but could be anything!
        q.filter(t.itemId()._eq(q.newUUIDArg())._or(t.itemId()._eq(q.newUUIDArg()))._or(t.itemId()._eq(q.newUUIDArg())));
        print(q.allPaths());
        // Each of the three itemId comparisons counts as its own path, so the same field
        // referenced three times gives 3.
        assertTrue(q.allPaths().size() == 3);
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q, parms);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }

    public void testSQLGenWithArgs3() throws TeamRepositoryException
    {
        Object[] parms = new Object[3];
        // three team ids are needed for the arguments below
        if (allTeamIds().size() < 3)
        {
            return;
        }
        parms[0] = allTeamIds().get(0);
        parms[1] = allTeamIds().get(1);
        parms[2] = allTeamIds().get(2);
        BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        IUUIDInputArg[] args = { q.newUUIDArg(), q.newUUIDArg(), q.newUUIDArg() };
        // All three placeholders sit in one _in list that references itemId once, so only one path
        // is counted, against three for the OR form above.
        q.filter(t.itemId()._in(args));
        print(q.allPaths());
        assertTrue(q.allPaths().size() == 1);
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q, parms);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }

    public void testLongPathDataQuery() throws TeamRepositoryException
    {
        //modifiedBy/ContributorHandle#itemId/itemId
        BaseLogQueryModel.LogQueryModel t = BaseLogQueryModel.LogQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        q.select(t.modifiedBy().name());
        print(q.allPaths());
        // Only one path is counted for modifiedBy().name(), even though it crosses a reference to
        // reach name.
        assertTrue(q.allPaths().size() == 1);
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        IDataQueryPage data = queryData(q);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showTime();
        }
    }
    
    public void testMojoDataQuery() throws TeamRepositoryException
    {
        BaseLogQueryModel.LogQueryModel t = BaseLogQueryModel.LogQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        // Columns come from the root, from logEntries and from stringExtensions, and select is
        // called a second time below; no path count is asserted, so the test checks only that
        // generation and execution succeed.
        q.select(t.name(), t.logEntries().who().itemId(), t.stringExtensions().key());
        q.select(t.stringExtensions().value());
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        IDataQueryPage data = queryData(q);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showTime();
        }
    }

    public void testDataQuery() throws TeamRepositoryException
    {
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(BaseTeamQueryModel.TeamQueryModel.ROOT);
        // Selects members' itemId with distinct set, and no path count is asserted.
        q.select(BaseTeamQueryModel.TeamQueryModel.ROOT.members().itemId());
        q.distinct();
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        IDataQueryPage data = queryData(q);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showTime();
        }
    }

    public void testDataQuery2() throws TeamRepositoryException
    {
        IDataQuery dataquery = (IDataQuery) IDataQuery.FACTORY.newInstance(BaseTeamQueryModel.TeamQueryModel.ROOT);
        // The filter on members' itemId uses a placeholder, while the selected column below is the
        // team's own name, so the filter and the column sit on different sides of the members
        // relationship.
        dataquery.filter(BaseTeamQueryModel.TeamQueryModel.ROOT.members().itemId()._eq(dataquery.newUUIDArg()));
        dataquery.select(BaseTeamQueryModel.TeamQueryModel.ROOT.name());
        AstQuery q = (AstQuery)dataquery;
        // The single placeholder is bound to a freshly generated UUID, and nothing is asserted
        // about the rows returned.
        Object[] parms = { UUID.generate() };
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        // queryData takes the argument values as its second parameter, the same way queryItems
        // does elsewhere.
        IDataQueryPage data = queryData(q, parms);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showTime();
        }
    }

    public void testDataQuery3() throws TeamRepositoryException
    {
        BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t);
        // Both the selected name and the filtered itemId go through members, so the same
        // relationship is used twice in one query.
        q.select(t.members().name());
        q.filter(t.members().itemId()._eq(q.newUUIDArg()));
        Object[] parms = { UUID.generate() };
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        IDataQueryPage data = queryData(q, parms);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showTime();
        }
}

    public void testDataQuery4() throws TeamRepositoryException
    {
        BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t.members());
        // The query is rooted at t.members(), while the filter tests t.itemId() on the team root
        // above it; parms binds a freshly generated UUID to that placeholder.
        q.filter(t.itemId()._eq(q.newUUIDArg()));
        Object[] parms = { UUID.generate() };
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q, parms);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }
    
    public void testNonWellFormedQuery()
    {
        BaseTeamQueryModel.TeamQueryModel r = BaseTeamQueryModel.TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);
        // The filter passes a null search string to _indexOf and null to _and, giving an AST that
        // the query cannot run.
        q.filter(r.name()._indexOf((String) null,Integer.valueOf(2))._gt(0)._and(null));
        print(q);
        try
        {
            start = now();
            // queryItems must throw; if it returns, assertFalse fails, and that failure is a JUnit
            // Error rather than an Exception, so the catch below does not swallow it.
            List aList = queryItems(q);
            assertFalse("failed non well formed test", true);
            stop = now();
            if (isShowingData())
            {
                print(q.getQueryString());
                print(" returned => " + aList.size());
                showTime();
            }
        }
        catch (Exception ex)
        {
            // Any Exception, checked or runtime, counts as the expected rejection.
            assertTrue(true);
        }
    }
    
    
    public void testComplexRelationshipDataQuery() throws TeamRepositoryException
    {
        BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        // Four columns are selected across two select calls: team name, members' name, team
        // modifiedBy name and members' modifiedBy name.
        q.select(t.name(), t.members().name(), t.modifiedBy().name());
        q.select(t.members().modifiedBy().name());
        print(q.allPaths());
        // Each of the four selected columns counts as one path, so the total is 4.
        assertTrue(q.allPaths().size() == 4);
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        IDataQueryPage data = queryData(q);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showTime();
        }
    }
    
    public void testEmptyString1() throws TeamRepositoryException
    {
        // The test passes if the query runs, or if it throws UnsupportedOperationException with
        // exactly the message checked below; any other exception fails it.
        try
        {
            BaseLogContributorQueryModel.LogContributorQueryModel c = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT;
            AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(c);
            q.select(c.emailAddress(), c.name());

            // The filter compares emailAddress with a string literal, not with a placeholder.
            q.filter(c.emailAddress()._eq(""));
        
            print(q.allPaths());
            print(sqlGenerator(q).generate());
            print(q);
 
            start = now();
            IDataQueryPage data = queryData(q);
            stop = now();
            if (isShowingData())
            {
                print(q.getQueryString());
                print(" returned => " + data.getResultSize());
                showTime();
                // showData prints the returned rows, and this is the only test in the file that
                // calls it.
                showData(data);
            }
        }
        catch (UnsupportedOperationException ex)
        {
            // The message is compared with equals, not contains, so any change to its wording
            // breaks this test.
            assertTrue( ex.getMessage().equals("must be of generic type: ItemHandle, Item, Auditable, SimpleItem!"));
        }
    }
    
    public void testTwoPaths() throws TeamRepositoryException
    {
        BaseContributorQueryModel.ContributorQueryModel r = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);
        // Three ORed conditions: name on the root, name through modifiedBy and modified through
        // details; the first two use string placeholders filled from parms.
        q.filter(r.name()._like(q.newStringArg())._or(r.modifiedBy().name()._like(q.newStringArg())._or(
                r.details().modified()._lt(new Date()))));

        // Two strings, one for each newStringArg placeholder in the filter.
        Object[] parms = { "dasdfas", "dasiuiuijasdfdfas" };

        print(q.allPaths());
        SqlQuery sql = sqlGenerator(q).generate();

        print(sql);
        // Of the three conditions, only the modifiedBy and details ones leave the root, and the
        // generated SQL must contain exactly two left outer joins.
        assertTrue(numberOfLeftOuterJoins(sql.query()) == 2);

        start = now();
        List aList = queryItems(q, parms);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }
    
    /**
     * Runs a query whose only input argument is null.
     * @throws TeamRepositoryException
     */
    public void testNullInputArgs() throws TeamRepositoryException
    {
        BaseTeamQueryModel.TeamQueryModel r = BaseTeamQueryModel.TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);
        // An _in list holding one string placeholder, which is bound below to null.
        q.filter(
            r.name()._in(new IStringInputArg[]{
               q.newStringArg()
            }));

        // The single entry is null, and the test asserts nothing about the result; it only needs
        // generation and the query to finish without throwing.
        Object[] parms = { null };

        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);

        start = now();
        List aList = queryItems(q, parms);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }
    
    /**
     * Runs a query that compares two input arguments with each other.
     * @throws TeamRepositoryException
     */
    public void testComparisonOfTwoInputArgs() throws TeamRepositoryException
    {
        BaseTeamQueryModel.TeamQueryModel r = BaseTeamQueryModel.TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);
        // Both sides of _notEq are placeholders, so the filter touches no field of the team model.
        q.filter(
            q.newStringArg()._notEq(
               q.newStringArg()));

        // The two strings differ, so the inequality holds and the filter places no restriction on
        // the teams returned.
        Object[] parms = { "foo", "bar" };

        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);

        start = now();
        List aList = queryItems(q, parms);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }

    public void testManyRelationshipQuery() throws TeamRepositoryException
    {
        BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
        // Rooted at members with no filter and no path count asserted, unlike testDataQuery4,
        // which filters the same root.
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t.members());
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List aList = queryItems(q);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();
        }
    }
    
    public void testUnicode1() throws TeamRepositoryException
    {
        BaseContributorQueryModel.ContributorQueryModel model = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        String UNICODE_NAME = "\u0631\u0642";
        // The escaped non-ASCII name is placed directly into the like pattern as a literal, with %
        // appended as a wildcard.
        query.filter(model.name()._like(UNICODE_NAME + "%"));
        AstQuery q = (AstQuery)query;
        // The query is printed in three forms, toJavaString, its own string form and the generated
        // SQL, before it runs.
        print(q.toJavaString());
        print(q);
        print(sqlGenerator(q).generate());
        start = now();
        List data = queryItems(q);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();
        }
    }
    
    public void testUnicode2() throws TeamRepositoryException
    {
        BaseContributorQueryModel.ContributorQueryModel model = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        String UNICODE_NAME = "\u0631\u0642";
        // Follows testUnicode1, but the pattern is passed through a string placeholder, so the
        // non-ASCII text reaches the query as a bound value instead of a literal in the AST.
        query.filter(model.name()._like(query.newStringArg()));
        Object[] parms = new Object[] { (UNICODE_NAME + "%")};
        AstQuery q = (AstQuery)query;
        print(q.toJavaString());
        print(q);
        print(sqlGenerator(q).generate());
        start = now();
        List data = queryItems(q, parms);
        stop = now();
        if (isShowingData())
        {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();
        }
    }
    
}
