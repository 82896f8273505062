/*
 * Exercises SQL generation and execution for query filters: each test builds an AstQuery from a
 * query model through the IItemQuery or IDataQuery factory, attaches a filter and sometimes a
 * select, and prints the query's paths, the generated SQL and the query itself. It then runs the
 * query through queryItems or queryData, with or without an argument array. Several tests also
 * assert how many paths allPaths reports for the filter. The inherited start and stop fields are
 * overwritten around each query call, and the query string, result count and timing are printed
 * only when isShowingData() is true. The empty-`_in` tests check which combinations of
 * placeholders, literal arrays and argument arrays must raise an Exception and which must run
 * through.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel.ContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IString;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.internal.tests.query.BaseLogExContributionQueryModel.LogExContributionQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel.TeamQueryModel;
import com.ibm.team.repository.internal.tests.refpatterns.query.BaseRefItemQueryModel.RefItemQueryModel;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Every test overwrites the inherited start and stop fields just before and just after its query
 * call, so the timing covers execution only, not SQL generation or printing.
 */
public class SqlGenPredicateTestCase extends AbstractSqlGenTestCase {

    public SqlGenPredicateTestCase(String name) {
        super(name);
    }
    
    /**
     * Filters each model that passes isPartyOrSubclass with a literal prefix LIKE on its name
     * field; other models are skipped. A single comparison must produce exactly one path.
     */
    public void testGenericItemQueryWithSimplePredicate1() throws TeamRepositoryException {
        // Elements come back raw and are cast to both IItemQueryModel and IDynamicQueryModel, so a
        // model implementing only one of them would fail with ClassCastException here.
        for (Iterator it = allPathModels().iterator();it.hasNext();) {
            IItemQueryModel m = (IItemQueryModel) it.next();
            IDynamicQueryModel p = (IDynamicQueryModel) m;
            if (!isPartyOrSubclass(p))
                continue;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(m);
            // The field is looked up by its string name on the dynamic model rather than through a
            // typed accessor, so the same code works across every model in the loop.
            q.filter(toString(p, "name")._like("bob%"));
            print(q.allPaths());
            // One comparison on one field means one path; the tests further down show the count
            // growing with each comparison.
            assertTrue(q.allPaths().size() == 1);
            print(sqlGenerator(q).generate());
            print(q);
            // Timing starts only after the SQL has already been generated and printed above, so it
            // measures the query round trip alone.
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

    /**
     * Same loop and path check as the LIKE test, but with exact equality on the name, so both
     * comparison operators must yield a single path.
     */
    public void testGenericItemQueryWithSimplePredicate2() throws TeamRepositoryException {
        for (Iterator it = allPathModels().iterator();it.hasNext();) {
            IItemQueryModel m = (IItemQueryModel) it.next();
            IDynamicQueryModel p = (IDynamicQueryModel) m;
            if (!isPartyOrSubclass(p))
                continue;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(m);
            q.filter(toString(p, "name")._eq("bob"));
            print(q.allPaths());
            assertTrue(q.allPaths().size() == 1);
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
    
    /**
     * Unlike the other generic tests, takes its models from allPathModels(false) and applies no
     * isPartyOrSubclass check. The date lookup on "modified" therefore runs against every model
     * returned.
     */
    public void testGenericItemQueryWithSimplePredicate3() throws TeamRepositoryException {
        for (Iterator it = allPathModels(false).iterator();it.hasNext();) {
            IItemQueryModel m = (IItemQueryModel) it.next();
            IDynamicQueryModel d = (IDynamicQueryModel) m;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(m);
            // The Date is taken when the filter is built, so only items modified at or after that
            // instant qualify.
            q.filter(toDate(d, "modified")._gtOrEq(new Date()));
            print(q.allPaths());
            assertTrue(q.allPaths().size() == 1);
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
    
    /**
     * Repeats the modified-date filter, but restricted to the models that pass isPartyOrSubclass
     * and drawn from allPathModels() without an argument.
     */
    public void testGenericItemQueryWithSimplePredicate4() throws TeamRepositoryException {
        Object[] parms = new Object[]{1};
        for (Iterator it = allPathModels().iterator();it.hasNext();) {
            IItemQueryModel m = (IItemQueryModel) it.next();
            IDynamicQueryModel p = (IDynamicQueryModel) m;
            if (!isPartyOrSubclass(p))
                continue;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(m);
            q.filter(toDate(p, "modified")._gtOrEq(new Date()));
            print(q.allPaths());
            assertTrue(q.allPaths().size() == 1);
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

    /**
     * Replaces the literal pattern with a string placeholder bound at execution time; the single
     * placeholder takes the single value in parms.
     */
    public void testGenericItemQueryWithPredicateInputArg() throws TeamRepositoryException {
        Object[] parms = new Object[]{"B%"};
        for (Iterator it = allPathModels().iterator();it.hasNext();) {
            IItemQueryModel m = (IItemQueryModel) it.next();
            IDynamicQueryModel p = (IDynamicQueryModel) m;
            if (!isPartyOrSubclass(p))
                continue;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(m);
            // newStringArg registers the placeholder with this query, so it has to come from q
            // itself and not from another query instance.
            q.filter(toString(p, "name")._like(q.newStringArg()));
            print(q.allPaths());
            assertTrue(q.allPaths().size() == 1);
            print(sqlGenerator(q).generate());
            print(q);
            start = now();
            // parms holds one value because the filter creates exactly one placeholder.
            List aList = queryItems(q, parms);
            stop = now();
            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + aList.size());
                showTime();
            }
        }
    }
    
    /**
     * Two LIKE comparisons on the same field are joined with OR, each with its own placeholder,
     * and the two values in parms fill them.
     */
    public void testGenericItemQueryWithPredicateInputArg2() throws TeamRepositoryException {
        Object[] parms = new Object[]{"B%", "T%"};
        for (Iterator it = allPathModels().iterator();it.hasNext();) {
            IItemQueryModel m = (IItemQueryModel) it.next();
            IDynamicQueryModel p = (IDynamicQueryModel) m;
            if (!isPartyOrSubclass(p))
                continue;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(m);
            // The field comes straight from getField with a cast rather than through the toString
            // helper; the path count below must not depend on which lookup is used.
            IStringField aName = (IStringField) p.getField("name");
            q.filter(aName._like(q.newStringArg())._or((aName._like(q.newStringArg()))));
            print(q.allPaths());
            // Two comparisons give two paths even though both reference the same name field, so
            // paths are counted per comparison, not per distinct field.
            assertTrue(q.allPaths().size() == 2);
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
    }
    
    /**
     * Same OR of two placeholders as the previous test, but toString is called separately for each
     * side, so two field objects are involved; the expected count stays at two.
     */
    public void testGenericItemQueryWithPredicateInputArg3() throws TeamRepositoryException {
        Object[] parms = new Object[]{"B%", "T%"};
        for (Iterator it = allPathModels().iterator();it.hasNext();) {
            IItemQueryModel m = (IItemQueryModel) it.next();
            IDynamicQueryModel p = (IDynamicQueryModel) m;
            if (!isPartyOrSubclass(p))
                continue;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(m);
            q.filter(toString(p, "name")._like(q.newStringArg())._or((toString(p, "name")._like(q.newStringArg()))));
            print(q.allPaths());
            assertTrue(q.allPaths().size() == 2);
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
    }
    
    /**
     * Builds (name LIKE in1 OR name LIKE arg2) AND NOT (name = in1), which has three comparisons,
     * so allPaths must report three.
     */
    public void testGenericItemQueryWithPredicateInputArg4() throws TeamRepositoryException {
        Object[] parms = new Object[]{"B%","T%"};
        for (Iterator it = allPathModels().iterator();it.hasNext();) {
            IItemQueryModel m = (IItemQueryModel) it.next();
            IDynamicQueryModel p = (IDynamicQueryModel) m;
            if (!isPartyOrSubclass(p))
                continue;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(m);
            // in1 is kept in a variable so it can appear twice, in the first LIKE and in the
            // negated equality, while only two placeholders exist in total, matching the two
            // entries in parms.
            IStringInputArg in1 = q.newStringArg();
            IStringField aName = toString(p, "name");
            // _and is applied to the result of _or, so the OR groups first and the negated
            // equality then constrains the whole OR.
            q.filter(aName._like(in1)._or(aName._like(q.newStringArg()))._and(aName._eq(in1)._not()));
            print(q.allPaths()); 
            assertTrue(q.allPaths().size() == 3);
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
    }
    
    /**
     * Selects teams whose members relationship has no entries; an emptiness test on a to-many
     * relationship still counts as one path.
     */
    public void testIsEmptyRelationshipQuery() throws TeamRepositoryException {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        q.filter(t.members()._isEmpty());
        print(q.allPaths());
        assertTrue(q.allPaths().size() == 1);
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
     * Negates the emptiness test; _not wraps the predicate without adding a path, so the count
     * stays at one.
     */
    public void testIsEmptyRelationshipQuery2() throws TeamRepositoryException {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        q.filter(t.members()._isEmpty()._not());
        print(q.allPaths());
        assertTrue(q.allPaths().size() == 1);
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
     * Requires a non-empty members relationship and a member whose name matches "fred". The
     * relationship test and the member name give two paths. With no wildcard, the LIKE matches
     * only the exact name.
     */
    public void testIsEmptyRelationshipQuery3() throws TeamRepositoryException {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        q.filter(t.members()._isEmpty()._not()._and(t.members().name()._like("fred")));
        print(q.allPaths());
        assertTrue(q.allPaths().size() == 2);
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
     * Selects member names and filters on a non-empty members relationship, so the selected path
     * and the filter path add up to two. The query is created through the IItemQuery factory but
     * is run with queryData, and its size is read from the page.
     */
    public void testIsEmptyRelationshipQuery4() throws TeamRepositoryException {
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);
        q.select(t.members().name());
        q.filter(t.members()._isEmpty()._not());
        print(q.allPaths());
        assertTrue(q.allPaths().size() == 2);
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        IDataQueryPage data = queryData(q);
        stop = now();
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showTime();
        }
    }
    
    /**
     * Ten placeholders are created but no argument values are supplied; the test expects this
     * mismatch to raise an Exception at execution.
     */
    public void testEmptyInPredicate() {
        try {
            ContributorQueryModel c = ContributorQueryModel.ROOT;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
            IStringInputArg[] inputArgs = new IStringInputArg[10];
            for (int i=0; i<10; i++) {
                // Each placeholder is registered on q, so the query carries ten string arguments
                // before the filter is even attached.
                inputArgs[i] = q.newStringArg();
            }
            q.filter(c.name()._in(inputArgs));
            Object[] parms = new Object[]{};
            print(q.allPaths());
            print(sqlGenerator(q).generate());
            print(q);
            start = now();
            List data = queryItems(q, parms);
            // Reached only if queryItems returned normally despite the empty argument array.
            assertFalse(true);
            stop = now();
            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + data.size());
                showTime();
            }
        } catch(Exception e) {
            assertTrue(true);
        }
    }
    
    /**
     * Ten placeholders receive ten values that are all null. There is no try block, so this
     * combination must run without throwing.
     */
    public void testEmptyInPredicate2() throws TeamRepositoryException{
        ContributorQueryModel c = ContributorQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
        IStringInputArg[] inputArgs = new IStringInputArg[10];
        for (int i=0; i<10; i++) {
            inputArgs[i] = q.newStringArg();
        }
        q.filter(c.name()._in(inputArgs));
        Object[] parms = new Object[10];
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List data = queryItems(q, parms);
        stop = now();
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();
        }
    }

    /**
     * The array has twenty slots but only the first ten get placeholders, leaving slots 10 to 19
     * null when it is passed to _in.
     */
    public void testEmptyInPredicate2b() {
        try {
            ContributorQueryModel c = ContributorQueryModel.ROOT;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
            IStringInputArg[] inputArgs = new IStringInputArg[20];
            for (int i=0; i<10; i++) {
                inputArgs[i] = q.newStringArg();
            }
            q.filter(c.name()._in(inputArgs));
            Object[] parms = new Object[10];
            // Placed before any printing or execution, so the test expects _in or filter to reject
            // the partly null array itself.
            assertTrue(false);            
            print(q.allPaths());
            print(sqlGenerator(q).generate());
            print(q);
            start = now();
            List data = queryItems(q, parms);
            stop = now();
            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + data.size());
                showTime();
            }
        } catch(Exception e) {
            assertTrue(true);
        }
    }
   
    /**
     * Ten placeholders are paired with twenty argument slots; the test expects the surplus values
     * to be rejected during execution.
     */
    public void testEmptyInPredicate2c() {
        try {
            ContributorQueryModel c = ContributorQueryModel.ROOT;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
            IStringInputArg[] inputArgs = new IStringInputArg[10];
            for (int i=0; i<10; i++) {
                inputArgs[i] = q.newStringArg();
            }
            q.filter(c.name()._in(inputArgs));
            Object[] parms = new Object[20];
            print(q.allPaths());
            print(sqlGenerator(q).generate());
            print(q);
            start = now();
            List data = queryItems(q, parms);
            // Reached only if queryItems accepted twice as many values as there are placeholders.
            assertFalse(true);
            stop = now();
            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + data.size());
                showTime();
            }
        } catch(Exception e) {
            assertTrue(true);
        }
    }
    
    /**
     * Uses the same half-filled twenty-slot array as the 2b case, but the forced failure comes
     * directly after filter, so the rejection must happen while the predicate is built.
     */
    public void testEmptyInPredicate2d() {
        try {
            ContributorQueryModel c = ContributorQueryModel.ROOT;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
            IStringInputArg[] inputArgs = new IStringInputArg[20];
            for (int i=0; i<10; i++) {
                inputArgs[i] = q.newStringArg();
            }
            q.filter(c.name()._in(inputArgs));
            assertFalse(true);                        
            Object[] parms = new Object[20];
            print(q.allPaths());
            print(sqlGenerator(q).generate());
            print(q);
            start = now();
            List data = queryItems(q, parms);
            stop = now();
            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + data.size());
                showTime();
            }
        } catch(Exception e) {
            assertTrue(true);
        }
    }
    
    /**
     * Passes a zero-length placeholder array to _in; the exception is expected from building the
     * predicate, before any SQL is generated.
     */
    public void testEmptyInPredicate3() {
        try {
            ContributorQueryModel c = ContributorQueryModel.ROOT;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
            IStringInputArg[] inputArgs = new IStringInputArg[0];
            q.filter(c.name()._in(inputArgs));
            assertTrue(false);
            Object[] parms = new Object[]{};
            print(q.allPaths());
            print(sqlGenerator(q).generate());
            print(q);
            start = now();
            List data = queryItems(q, parms);
            stop = now();
            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + data.size());
                showTime();
            }
        } catch(Exception e) {
            assertTrue(true);
        }
    }
    
    /**
     * The cast on null selects the IString[] overload of _in at compile time. A null array must be
     * rejected when the predicate is built.
     */
    public void testEmptyInPredicate4() {
        try {
            ContributorQueryModel c = ContributorQueryModel.ROOT;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
            IString[] values = (IString[]) null;
            q.filter(c.name()._in(values));
            assertTrue(false);
            Object[] parms = new Object[0];
            print(q.allPaths());
            print(sqlGenerator(q).generate());
            print(q);
            start = now();
            List data = queryItems(q, parms);
            stop = now();
            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + data.size());
                showTime();
            }
        } catch(Exception e) {
            assertTrue(true);
        }
    }
    
    public void testEmptyInPredicate5() {
        try {
            ContributorQueryModel c = ContributorQueryModel.ROOT;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
            // A zero-length IString[] differs from the null case above only in being an actual
            // array; it too is expected to fail at _in or filter.
            IString[] values = new IString[0];
            q.filter(c.name()._in(values));
            assertTrue(false);
            print(q.allPaths());
            print(sqlGenerator(q).generate());
            print(q);
            start = now();
            List data = queryItems(q);
            stop = now();
            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + data.size());
                showTime();
            }
        } catch(Exception e) {
            assertTrue(true);
        }
    }
    
    /**
     * Two placeholders and a trailing null element share one IString[]. The two values in parms
     * would fill the placeholders, but the null element is expected to cause a failure before
     * execution.
     */
    public void testEmptyInPredicate6a() {
        try {
            ContributorQueryModel c = ContributorQueryModel.ROOT;
            AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
            IString[] values = new IString[]{q.newStringArg(), q.newStringArg(), null};
            q.filter(c.name()._in(values));
            Object[] parms = new Object[]{"asdfaf", "jkjkj"};
            assertTrue(false); 
            print(q.allPaths());
            print(sqlGenerator(q).generate());
            print(q);
            start = now();
            List data = queryItems(q, parms);
            stop = now();
            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + data.size());
                showTime();
            }
        } catch(Exception e) {
            assertTrue(true);
        }
    }
    
    /**
     * Uses the String[] overload with literal values, one of them null. With no try block, this
     * combination must build, generate SQL and execute without an exception.
     */
    public void testEmptyInPredicate6b() throws TeamRepositoryException {
        ContributorQueryModel c = ContributorQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
        String[] values = new String[]{"asdfafd", "asdfas", null};
        q.filter(c.name()._in(values));
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List data = queryItems(q);
        stop = now();
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();
        }
    }
    
    /**
     * The literal LIKE pattern contains a single quote between wildcards; the printed SQL shows
     * how that quote is carried into the statement.
     */
    public void testSingleEscapingSingleQuote() throws TeamRepositoryException {
        TeamQueryModel r = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);
        q.filter(r.name()._like("%D'Examplo%"));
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
    
    public void testSingleEscapingSingleQuote2() throws TeamRepositoryException {
        TeamQueryModel r = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);
        // With backslash as the escape character and no backslash in "James'%", nothing is
        // escaped: the quote is an ordinary character and % stays a wildcard, compared without
        // regard to case.
        q.filter(r.name()._ignoreCaseLike("James'%", '\\'));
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
     * Same case-insensitive pattern and escape character as the previous test, but the pattern
     * with the quote arrives as a bound argument instead of a literal.
     */
    public void testSingleEscapingSingleQuote3() throws TeamRepositoryException {
        TeamQueryModel r = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);
        q.filter(r.name()._ignoreCaseLike(q.newStringArg(), '\\'));
        Object[] parms = new Object[]{"James'%"};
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
    
    public void testEscapingLiteral() throws TeamRepositoryException {
        TeamQueryModel r = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);
        // The Java literal evaluates to \\src\\% ; with backslash as the escape character, each
        // doubled backslash stands for one literal backslash, so the pattern is \src\ followed by
        // anything.
        q.filter(r.name()._like("\\\\src\\\\%", '\\')); // should match on items such as foo\src\bar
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
    
    public void testEscapingLiteral2() throws TeamRepositoryException {
        TeamQueryModel r = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);
        // The escape character is a single quote, so '% is a literal percent sign while the first
        // % stays a wildcard: for example "template-x.prop%erties" matches, but
        // "template-x.properties" does not.
        q.filter(r.name()._like("template%.prop'%erties", '\''));
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        List data = queryItems(q);
        stop = now();
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();
        }
    }
    
    /**
     * Data query that selects only the name and filters with a case-insensitive LIKE without
     * wildcards; toJavaString output is printed along with the SQL, and showData prints the
     * returned rows.
     */
    public void testIgnoreCase1() throws TeamRepositoryException {
        ContributorQueryModel model = ContributorQueryModel.ROOT;
        IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(model);
        query.select(model.name());
        query.filter(model.name()._ignoreCaseLike("admin"));
        AstQuery q = (AstQuery) query;
        print(q.toJavaString());
        print(q);
        print(sqlGenerator(q).generate());
        start = now();
        IDataQueryPage data = queryData(q);
        stop = now();
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showData(data);
            showTime();
        }
    }
    
    public void testIgnoreCase2() throws TeamRepositoryException {
        ContributorQueryModel model = ContributorQueryModel.ROOT;
        IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(model);
        query.select(model.name());
        // The pattern is a placeholder here, and "aDmin" is supplied in mixed case at execution to
        // check case folding on bound values as well as literals.
        query.filter(model.name()._ignoreCaseLike(query.newStringArg()));
        AstQuery q = (AstQuery) query;
        print(q.toJavaString());
        print(q);
        print(sqlGenerator(q).generate());
        start = now();
        IDataQueryPage data = queryData(q, new String[]{"aDmin"});
        stop = now();
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showData(data);
            showTime();
        }
    }
    
    /**
     * The apostrophe sits inside a wildcard pattern, and the predicate is held in an IPredicate
     * variable before filter receives it, so no query-specific type is needed for it.
     */
    public void testItemQueryWithQuote() throws TeamRepositoryException {
        TeamQueryModel r = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);
        IPredicate predicate = r.name()._like("%hasn't%");
        q.filter(predicate);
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
     * Keeps teams whose members relationship contains the handle stored in the same team's
     * modifiedBy reference, comparing a to-many relationship with a single reference from the same
     * root.
     */
    public void testIsMemberQuery() throws TeamRepositoryException{
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t);
        q.select(t.name());
        q.filter(t.members()._contains(t.modifiedBy()));
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        IDataQueryPage data = queryData(q);
        stop = now();
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showTime();
        }
    }
    
    public void testIsMemberQuery2() throws TeamRepositoryException{
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t);
        q.select(t.name());
        // The item handle placeholder is filled at execution from args, which holds a Contributor
        // handle built from a newly generated UUID and a null third argument to createItemHandle.
        q.filter(t.members()._contains(q.newItemHandleArg()));
        Object[] args = new Object[]{ItemUtil.createItemHandle(getEClass("Contributor"), UUID.generate(), null)};
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        IDataQueryPage data = queryData(q, args);
        stop = now();
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showTime();
        }
    }
    
    /**
     * Tests membership across a reference: the owning team's members relationship is checked for
     * the owning team's own handle, so both sides start from the contribution's owningTeam.
     */
    public void testLogEx1() throws TeamRepositoryException{
        LogExContributionQueryModel r = LogExContributionQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);
        q.filter(r.owningTeam().members()._contains(r.owningTeam()));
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
   
    public void testLogEx2() throws TeamRepositoryException{
        LogExContributionQueryModel r = LogExContributionQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);
        // Both conditions go through owningTeam: its members relationship must be empty and its
        // itemId null, combined with AND.
        q.filter(r.owningTeam().members()._isEmpty()._and(r.owningTeam().itemId()._isNull()));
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
     * Selects the itemId and stateId of each contributor's modifiedBy reference and keeps only
     * rows where that reference is reported missing by _isMissing.
     */
    public void testIsMissingData() throws TeamRepositoryException {
    	ContributorQueryModel model = ContributorQueryModel.ROOT;
    	IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(model);
    	query.select(model.modifiedBy().itemId(), model.modifiedBy().stateId());
    	query.filter(model.modifiedBy()._isMissing());
    	AstQuery q = (AstQuery) query;
    	print(q.toJavaString());
    	print(q);
    	print(sqlGenerator(q).generate());
    	start = now();
    	IDataQueryPage data = queryData(q);
    	stop = now();
    	if (isShowingData()) {
        	print(q.getQueryString());
        	print(" returned => " + data.getResultSize());
        	showTime();
    	}
    }
    
    public void testIsMissingData2() throws TeamRepositoryException {
    	ContributorQueryModel model = ContributorQueryModel.ROOT;
    	IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(model);
    	query.select(model.modifiedBy().itemId(), model.modifiedBy().stateId());
    	// The missing check is two references deep, on the modifier's own modifiedBy, while the
    	// select still reads the first-level reference.
    	query.filter(model.modifiedBy().modifiedBy()._isMissing());
    	AstQuery q = (AstQuery) query;
    	print(q.toJavaString());
    	print(q);
    	print(sqlGenerator(q).generate());
    	start = now();
    	IDataQueryPage data = queryData(q);
    	stop = now();
    	if (isShowingData()) {
        	print(q.getQueryString());
        	print(" returned => " + data.getResultSize());
        	showTime();
    	}
    }
    
    public void testIsMissingOnHelper() throws TeamRepositoryException {
    	RefItemQueryModel model = RefItemQueryModel.ROOT;
    	IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(model);
    	// The filter is attached before the select here, the reverse of the other data queries,
    	// and the missing check is on a helper-typed reference rather than an item reference.
    	query.filter(model.singleHelper()._isMissing());
    	query.select(model.itemId());
    	AstQuery q = (AstQuery) query;
    	print(q.toJavaString());
    	print(q);
    	print(sqlGenerator(q).generate());
    	start = now();
    	IDataQueryPage data = queryData(q);
    	stop = now();
    	if (isShowingData()) {
        	print(q.getQueryString());
        	print(" returned => " + data.getResultSize());
        	showTime();
    	}
    }
    
    public void testIsMissingOnAbstractItem() throws TeamRepositoryException {
        RefItemQueryModel model = RefItemQueryModel.ROOT;
        IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(model);
        // Same shape as the helper test, with _isMissing applied to a reference whose declared
        // type is an abstract item.
        query.filter(model.singleAbstract()._isMissing());
        query.select(model.itemId());
        AstQuery q = (AstQuery) query;
        print(q.toJavaString());
        print(q);
        print(sqlGenerator(q).generate());
        start = now();
        IDataQueryPage data = queryData(q);
        stop = now();
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showTime();
        }
    }
}
