/*
 * Exercises SQL generation and execution for order-by, distinct, locale-sensitive order-by and
 * group-by queries built on the team query model. Most tests follow one path: build an AstQuery
 * from the factory, print its Java form, its AST and the SQL from sqlGenerator, then run it
 * through queryData or queryItems while the inherited start and stop fields bracket the run.
 * Negative tests expect a failure and check its message instead of the results. The locale tests
 * generate SQL with an explicit locale and run the raw string through executeRead, which borrows
 * the JDBC connection of a transaction and turns each row into an Object array via setArg and
 * toList.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.tests.utils.AssertExceptionUtil;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel.TeamQueryModel;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.query.sqlgen.SqlQuery;
import com.ibm.team.repository.service.internal.query.sqlgen.SqlQueryGenerator;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tests order by and group by queries.
 * 
 */
public class SqlGenOrderAndGroupByTestCase extends AbstractSqlGenTestCase {


    public SqlGenOrderAndGroupByTestCase(String name) {
        super(name);
    }


    //data order by queries
    public void testDataQueryWithOrderBy1() throws TeamRepositoryException {
        // select name, modified order by modified
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t);
        q.select(t.name(), t.modified());
        // Ordering on a column that is also selected; the test only requires that generation and
        // execution raise no exception.
        q.orderByAsc(t.modified());
        print(q.toJavaString());
        print(q);
        print(sqlGenerator(q).generate());
        // start and stop bracket only the queryData call, so SQL generation and printing are left
        // out of the timed span.
        start = now();
        IDataQueryPage data = queryData(q);
        stop = now();
        // Results are printed only when data display is on; otherwise nothing about the returned
        // rows is checked.
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showTime();
        }

    }

    public void testDataQueryWithOrderBy2() throws TeamRepositoryException {
        // select distinct name, modified order by modified
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t);        
        q.select(t.name(), t.modified());
        // Same query as the previous test with distinct added, so the order-by column is part of
        // the distinct select list.
        q.distinct();
        q.orderByAsc(t.modified());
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

    public void testDataQueryWithOrderBy3() throws TeamRepositoryException {
        // select name order by modified
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t); 
        q.select(t.name());
        // The order-by column modified is not in the select list; without distinct this is
        // expected to run.
        q.orderByAsc(t.modified());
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

    public void testDataQueryWithOrderBy4() throws TeamRepositoryException {
        // select distinct name order by modified
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t); 
        q.select(t.name());
        // Distinct combined with an order-by column that is not selected; this test still declares
        // success on any non-throwing run.
        q.distinct();
        q.orderByAsc(t.modified());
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

    public void testDataQueryWithOrderBy5() {
        // select distinct name order by name, name, name
        try {
            TeamQueryModel t = TeamQueryModel.ROOT;
            AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t); 
            q.select(t.name());
            q.distinct();
            // Ordering by the same column three times must be rejected with a
            // TeamRepositoryException containing "ast query not well formed", raised somewhere
            // between generation and execution.
            q.orderByAsc(t.name());
            q.orderByAsc(t.name());
            q.orderByAsc(t.name());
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

            // Reached only when nothing threw; the assertion error it raises is not a
            // TeamRepositoryException, so the catch below does not absorb it and the test fails.
            assertTrue("well formedness test failed for duplicate order bys", false);
        } catch (TeamRepositoryException e) {
            AssertExceptionUtil.assertExceptionMessageContains(e, "ast query not well formed");
        }
    }

    public void testDataQueryWithOrderBy6() {
        // select distinct name order by name, modified, name
        try {
            TeamQueryModel t = TeamQueryModel.ROOT;
            AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t); 
            q.select(t.name());
            q.distinct();
            q.orderByAsc(t.name());
            q.orderByAsc(t.modified());
            // Duplicates need not be adjacent: name, modified, name is expected to be rejected the
            // same way.
            q.orderByAsc(t.name());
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
            assertTrue("well formedness test failed for duplicate order bys", false);
        } catch (TeamRepositoryException e) {
            AssertExceptionUtil.assertExceptionMessageContains(e, "ast query not well formed");
        }
    }


    //item order by queries
    public void testItemQueryWithOrderBy1() throws TeamRepositoryException {
        //order by modified
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t); 
        // With no select list this is an item query, so queryItems returns a List and its size is
        // printed.
        q.orderByAsc(t.modified());
        print(q.toJavaString());
        print(q);
        print(sqlGenerator(q).generate());
        start = now();
        List data = queryItems(q);
        stop = now();
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();
        }
    }

    public void testItemQueryWithOrderBy2() throws TeamRepositoryException {
        //select distinct order by modified
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t); 
        q.orderByAsc(t.modified());
        // distinct on an item query ordered by modified, called after the order-by was added.
        q.distinct();
        print(q.toJavaString());
        print(q);
        print(sqlGenerator(q).generate());
        start = now();
        List data = queryItems(q);
        stop = now();
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();
        }
    }

    //data orderByUsingLocale queries
    public void testDataQueryWithOrderByWithLocale1() throws TeamRepositoryException {
        // select name orderByUsingLocale name
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t); 
        q.select(t.name());
        // Locale-aware ordering on the selected column, using whatever locale sqlGenerator(q)
        // applies.
        q.orderByAscUsingLocale(t.name());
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

    public void testDataQueryWithOrderByWithLocale2() throws TeamRepositoryException {
        // select name orderByUsingLocale name distinct
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t); 
        q.select(t.name());
        q.orderByAscUsingLocale(t.name());
        q.distinct();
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


     public void testDataQueryWithOrderByWithLocale3() throws TeamRepositoryException {
        // select itemId, stateId orderByUsingLocale name distinct
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t); 
        q.select(t.itemId(), t.stateId());
        // The locale-aware order key name is not selected, and distinct is applied to itemId and
        // stateId only.
        q.orderByAscUsingLocale(t.name());
        q.distinct();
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


    public void testItemQueryWithOrderByWithLocale1()  throws TeamRepositoryException {
        // A null locale skips qGen.locale, so the generator keeps the locale it already has.
        itemQueryWithOrderByWithLocale(null, true);
    }

    public void testItemQueryWithOrderByWithLocale2()  throws TeamRepositoryException {
        itemQueryWithOrderByWithLocale(Locale.GERMAN, true);
    }

    public void testItemQueryWithOrderByWithLocale3()  throws TeamRepositoryException {
        itemQueryWithOrderByWithLocale(Locale.JAPAN, true);
    }

    public void testItemQueryWithOrderByWithLocale4()  throws TeamRepositoryException {
        itemQueryWithOrderByWithLocale(Locale.CHINESE, true);
    }

    /**
     * Generates locale-sensitive descending-by-name SQL for the given locale and runs it as raw
     * SQL, returning the rows as Object arrays. With assertFlag true a failure becomes a failed
     * assertion that names the SQL; with assertFlag false the exception is rethrown so a caller
     * can collect failures.
     */
    private List itemQueryWithOrderByWithLocale(Locale aLocale, boolean assertFlag)  throws TeamRepositoryException {
             //order by name descending using the locale
        SqlQuery aGenQuery = null;
        List aList = null;
        try {
            TeamQueryModel t = TeamQueryModel.ROOT;
            AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t); 
            q.orderByDscUsingLocale(t.name());
            print(q.toJavaString());
            print(q);
            SqlQueryGenerator qGen = sqlGenerator(q, false);
            if (aLocale != null) {
                // The locale is set on the generator before generate() is called, so the SQL
                // produced below is built with it.
                qGen.locale(aLocale);
            }
            aGenQuery = qGen.generate();
            print(aGenQuery);
            // The generated SQL has no bound parameters here, so null is passed and executeRead
            // skips binding.
            aList = executeRead(aGenQuery.query(), null);
            if (assertFlag) {
                assertTrue("locale sensitive query worked", true);
            }
        } catch (TeamRepositoryException e) {
            // Rethrowing when assertFlag is false lets the all-locales test catch the failure and
            // move on to the next locale.
            if (!assertFlag) {
                throw e;
            }
            // aGenQuery is still null when the failure happened before generate() returned, hence
            // the placeholder text in the message.
            assertFalse("locale sensitive query failed: " + ((aGenQuery != null) ? aGenQuery.query() : "<no query generatored>"), true);
        }
        return aList;
    }
    
    public void testCollationTables() throws TeamRepositoryException {
        // Derby and DB2i are skipped before any lookup is done.
        if (isDerby() || isDB2i()) { // skip this test for Derby and DB2i
            return;
        }
        
        Locale[] locales = Locale.getAvailableLocales();
        List<Locale> failedList = new ArrayList<Locale>();

        for (int i = 0 ; i < locales.length ; ++i) {
            String collation = null;
            // Takes the first two letters of the language code in upper case, e.g. "en" becomes
            // "EN". A language code shorter than two characters, such as the empty language of the
            // root locale, is used whole.
            String language = locales[i].getLanguage();
            String code = language.substring(0, Math.min(2, language.length())).toUpperCase();
            // A language without an entry in the provider's collation map is recorded and printed,
            // not failed; for example a locale whose code has no key lands in failedList.
            collation = (String) cmpms.getDbProvider().getISO639LanguageToCollationNames().get(code);
            if (collation == null) {
                failedList.add(locales[i]);
            }

            // The "UNKNOWN" entry must exist; it does not depend on the locale, so it is checked
            // again on every pass of the loop.
            collation = (String) cmpms.getDbProvider().getISO639LanguageToCollationNames().get("UNKNOWN");
            assertTrue(collation != null);
        }

        print("locales without a proper collation => ");
        // Numbering of the printed list starts at 1.
        int i = 0;
        for (Locale each : failedList) {
            ++i;
            print(i, ". ", each.getDisplayLanguage());
        }
    }

    public void testItemQueryWithOrderByWithAllKnownLocales() {
        Locale[] locales = Locale.getAvailableLocales();
        List<Locale> failedList = new ArrayList<Locale>();

        print("locales to test => ");
        for (int i = 0 ; i < locales.length ; ++i) {
            // The printed index is i + 1, so the first locale is shown as 1.
            print(i + 1, ". ", locales[i]);
        }

        for (int i = 0 ; i < locales.length ; ++i) {
            try {
                // assertFlag is false, so a failure arrives here as an exception; catching it lets
                // the remaining locales run, and the final assertion fails if any locale was
                // recorded.
                itemQueryWithOrderByWithLocale(locales[i], false);
            } catch (Exception e) {
                print(e);
                failedList.add(locales[i]);
            }
        }

        print("failing locales => ");
        int i = 0;
        for (Locale each : failedList) {
            ++i;
            print(i, ". ", each);
        }
        assertTrue(failedList.isEmpty());
    }

    //data group by queries
    public void testDataQueryWithGroupBy1() {
        // !!! negative test - group by column must be selected
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t); 
        q.select(t.name(), t.itemId());
        // Grouping by modified while selecting only name and itemId; any Throwable from generation
        // or execution must carry exactly this message.
        q.groupBy(t.modified());
        print(q.toJavaString());
        print(q);
        try {
            print(sqlGenerator(q).generate());
            start = now();
            IDataQueryPage data = queryData(q);
            stop = now();
            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + data.getResultSize());
                showTime();
            }
        } catch (Throwable e) {
            assertTrue(e.getMessage().equals("A data query with \"group bys\" must include them in the select list."));
        }
    }

    public void testDataQueryWithGroupBy2() throws TeamRepositoryException {
        //group by simple column including an aggregate
        TeamQueryModel t = TeamQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t); 
        // count() is an aggregate, so name is the grouping key and each result row pairs a name
        // with its count.
        q.select(t.name(), q.count());
        q.groupBy(t.name());
        // The having clause keeps groups whose name is longer than 2 characters: "abc" (length 3)
        // stays, "ab" (length 2) is dropped.
        q.having(t.name()._length()._gt(2));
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

    /**
     * Runs one SQL string inside a transaction and returns the result rows as a List of Object
     * arrays; SQL errors come back as TeamRepositoryException.
     */
    private List executeRead(final String q, final Object[] parms) throws TeamRepositoryException {
        Object runResult = getService(IInternalTransactionService.class).runInTransaction(true, new IRepositoryRunnable() {
            @Override
            public List run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // The cast requires a relational mediator; any other mediator type fails here with
                // a ClassCastException.
                Connection connection = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();

                PreparedStatement ps = null;
                ResultSet rs = null;

                List result = null;

                try {

                    ps = connection.prepareStatement(q);
                    if (parms != null) {
                        for (int i = 0 ; i < parms.length ; ++i) {
                            // JDBC positions start at 1, so parms[0] binds to position 1 and
                            // parms[n] to position n + 1.
                            setArg(ps, i + 1, parms[i]);
                        }
                    }
                    rs = ps.executeQuery();
                    // toList reads every row and closes the result set itself, so only the
                    // statement is closed in this method.
                    result = toList(rs);
                } catch (SQLException e) {
                    print(e);
                    // The wrapped exception message includes the SQL text, which helps identify
                    // the failing query in the all-locales run.
                    throw TeamRepositoryExceptionHelper.wrapException("read failed => " + q, e);
                } finally {
                    // The statement is closed on both success and failure; an error from close is
                    // ignored so it cannot replace the result or the original exception.
                    try {
                        if (ps != null)
                            ps.close();
                    } catch (SQLException e) {}
                }
                return result;
            }
        });
        // runInTransaction returns the value of run, which is the List built by toList.
        return (List)runResult;
    }

    /**
     * Picks the typed JDBC setter from the value's runtime class; null matches none of the
     * instanceof checks and goes to setObject.
     */
    private void setArg(PreparedStatement ps, int position, Object value) throws SQLException {
        if (value instanceof Integer) {
            ps.setInt(position, ((Integer) value).intValue());
        } else if (value instanceof String) {
            ps.setString(position, (String)value);
        } else if (value instanceof BigDecimal) {
            ps.setBigDecimal(position, (BigDecimal)value);
        } else if (value instanceof Long) {
            ps.setLong(position, (Long)value);
        } else {
            ps.setObject(position, value);
        }
    }

    /**
     * Copies every row into a new Object array of columnCount entries; an empty result set yields
     * an empty list.
     */
    private List toList(ResultSet rs) throws SQLException {
        try {
            List aList = new ArrayList();
            int columnCount = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[columnCount];
                for (int i = 0 ; i < columnCount ; ++i) {
                    Object value = rs.getObject(i + 1);
                    if (value instanceof BigDecimal) {
                        // BigDecimal values become Long through longValue, which drops any
                        // fraction: 12.9 becomes 12, and values outside the long range keep only
                        // their low-order 64 bits.
                        row[i] = Long.valueOf(((BigDecimal)value).longValue());
                    } else {
                        row[i] = value;
                    }
                }
                aList.add(row);
            }
            return aList;
        } finally {
            // The result set is closed whether or not reading succeeded, and a close failure is
            // ignored.
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException e) {}
        }
    }

}
