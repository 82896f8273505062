/*
 * Exercises SQL generation and execution for queries over the typed key/value extensions of log
 * items (string, medium string, int, long, boolean, decimal and timestamp): key/value equality, IN
 * lists, null checks, an exists subquery and ordering by extension keys. Each test builds an
 * AstQuery from a query model, prints its paths, generated SQL and query form, runs it between the
 * inherited start/stop timestamps, and prints the result size only when isShowingData() is true.
 * The tests after testCreateData read static fields it fills: 110 saved logs, 100 of them carrying
 * extensions chosen by die rolls, plus a count per extension key. Those tests compare result sizes
 * with the counts, and most of them also fetch the full logs and check that the extension values
 * come back in ascending order. testLast deletes the created logs.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel.ContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IString;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.internal.tests.Log;
import com.ibm.team.repository.internal.tests.query.BaseLogQueryModel.LogQueryModel;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.tests.util.randomdata.DecimalGenerator;
import com.ibm.team.repository.service.tests.util.randomdata.LongGenerator;
import com.ibm.team.repository.service.tests.util.randomdata.MultiSidedDie;
import com.ibm.team.repository.service.tests.util.randomdata.RandomTextGenerator;
import com.ibm.team.repository.service.tests.util.randomdata.TrueOrFalse;
import com.ibm.team.repository.tests.common.ILogVerticalFactory;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SqlGenStateExtensionTestCase extends AbstractSqlGenTestCase {
    
    /**
     * Obtained in setUp and used to save logs in createStateExtensionsForLog and to delete them in
     * removeLogs.
     */
    private ILogService logService;

    public SqlGenStateExtensionTestCase(String name) {
        super(name);
    }
    
    public void setUp() {
        // The base setup runs first so that getService can be used on the next line.
        super.setUp();
        logService = (ILogService) getService(ILogService.class);
    }
    
    /**
     * A data query that selects the log name plus each string extension's key and value, with no
     * filter. Like the other tests up to testCreateData, it asserts nothing and fails only if SQL
     * generation or execution throws.
     */
    public void testQueryWithStateExtension() throws TeamRepositoryException {
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IDataQuery.FACTORY.newInstance(t);
        
        // Selecting both key and value of the extension collection yields a row per extension
        // entry rather than one per log; the printed SQL shows how the join is generated.
        q.select(t.name(), t.stringExtensions().key(), t.stringExtensions().value());
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        // The span between start and now() after the query is what showTime reports, so only the
        // query call sits inside it.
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
     * Two key/value equality filters on the same extension collection joined with AND, so a
     * matching log must carry both pairs. This exercises the generator emitting separate joins or
     * subqueries per filter.
     */
    public void testQueryWithStateExtension2() throws TeamRepositoryException {
        LogQueryModel l = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(l);
        
        IPredicate k1Filter = l.stringExtensions()._eqKeyValue(q.newStringArg(), q.newStringArg());
        IPredicate k2Filter = l.stringExtensions()._eqKeyValue(q.newStringArg(), q.newStringArg());

        q.filter(k1Filter._and(k2Filter));
        
        String key = uniqueName("Test Key");
        String value = uniqueName("Test Value");
        String key2 = uniqueName("Test Key2");
        String value2 = uniqueName("Test Value2");
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        // The four values fill the parameters in the order the newStringArg calls created them:
        // key and value for k1Filter, then key2 and value2 for k2Filter.
        List data = queryItems(q, new Object[]{key, value, key2, value2});
        
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }        
    }
    
    
    /**
     * Same AND of two key/value filters as the previous test, but run as a data query that also
     * selects the name and extension key and value columns, so the projection and the filter both
     * touch the extension table.
     */
    public void testQueryWithStateExtension3() throws TeamRepositoryException {
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.select(t.name(), t.stringExtensions().key(), t.stringExtensions().value());
        
        IPredicate k1Filter = t.stringExtensions()._eqKeyValue(q.newStringArg(), q.newStringArg());
        IPredicate k2Filter = t.stringExtensions()._eqKeyValue(q.newStringArg(), q.newStringArg());

        q.filter(k1Filter._and(k2Filter));
        
        String key = uniqueName("Test Key");
        String value = uniqueName("Test Value");
        String key2 = uniqueName("Test Key2");
        String value2 = uniqueName("Test Value2");
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        
        IDataQueryPage data = queryData(q, new Object[]{key, value, key2, value2});
        
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showTime();        
        }        
    }    
    
    /**
     * A single parameterized key/value filter with only the name selected, so the extension
     * appears in the WHERE clause alone.
     */
    public void testQueryWithStateExtension4() throws TeamRepositoryException {
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.select(t.name());
        
        IPredicate k1Filter = t.stringExtensions()._eqKeyValue(q.newStringArg(), q.newStringArg());

        q.filter(k1Filter);
        
        String key = uniqueName("Test Key");
        String value = uniqueName("Test Value");
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        
        IDataQueryPage data = queryData(q, new Object[]{key, value});
        
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showTime();        
        }        
    }
    
    
    
    
    
    /**
     * Mixes parameterized and literal forms: (k1 AND k2) OR a filter on the literal key "Test
     * Key3", which checks that the generator keeps the grouping of AND inside OR. Only four values
     * are bound because the literal needs none.
     */
    public void testQueryWithStateExtension5() throws TeamRepositoryException {
        LogQueryModel l = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(l);
        
        IPredicate k1Filter = l.stringExtensions()._eqKeyValue(q.newStringArg(), q.newStringArg());
        IPredicate k2Filter = l.stringExtensions()._eqKeyValue(q.newStringArg(), q.newStringArg());

        IPredicate k3Filter = l.stringExtensions().key()._eq("Test Key3");
        
        q.filter(k1Filter._and(k2Filter)._or(k3Filter));
        
        String key = uniqueName("Test Key");
        String value = uniqueName("Test Value");
        String key2 = uniqueName("Test Key2");
        String value2 = uniqueName("Test Value2");
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        List data = queryItems(q, new Object[]{key, value, key2, value2});
        
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }        
    }
    
    /**
     * Orders by a plain attribute followed by the key and then the value of the string extensions,
     * with no filter, so every log is a candidate row.
     */
    public void testStateExtOrderBy() throws TeamRepositoryException {
        LogQueryModel l = LogQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(l);

        q.orderByAsc(l.name()).orderByAsc(l.stringExtensions().key()).orderByAsc(l.stringExtensions().value());
        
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
     * Orders contributors by the string extension keyed "test" on their nested details, so the
     * extension join must go through the details path rather than the root item.
     */
    public void testQueryOrderByNestedStringExtensionNoFilter() throws TeamRepositoryException {
        ContributorQueryModel c = ContributorQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
        q.orderByAsc(c.details().stringExtensions(), "test");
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
     * The IN form with the key and both values given as literals, so no parameters are bound at
     * execution.
     */
    public void testStateExtInPredicate1() throws TeamRepositoryException {
        LogQueryModel l = LogQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(l);
        
        String[] range = new String[]{"v1", "Test Value"};
        
         IPredicate k1Filter = l.stringExtensions()._inValues("log.example.string", range);
         q.filter(k1Filter);
         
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
     * IN form with the key as a parameter and the value list as literals; the single bound value
     * is the key.
     */
    public void testStateExtInPredicate2() throws TeamRepositoryException {
        LogQueryModel l = LogQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(l);

        String[] range = new String[]{"Test Value", "v2"};
        
        IPredicate k1Filter = l.stringExtensions()._inValues(q.newStringArg(), range);
        q.filter(k1Filter);

        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
         
        List aList = queryItems(q, new Object[] {"log.example.string "});
        
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();        
        }            
    }
    
    /**
     * IN form with a literal key and both IN values as parameters, bound in creation order.
     */
    public void testStateExtInPredicate3() throws TeamRepositoryException {
        LogQueryModel l = LogQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(l);
        
        IPredicate k1Filter = l.stringExtensions()._inValues("log.example.string", new IString[] {q.newStringArg(), q.newStringArg()});
        
        q.filter(k1Filter);
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
         
        List aList = queryItems(q, new Object[] {"Test Value", "Test Value2"});
        
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();        
        }            
    }
    
    /**
     * Key/value equality with both sides as literals, so queryItems is called without arguments.
     */
    public void testStateEqPredicate1() throws TeamRepositoryException {
        LogQueryModel l = LogQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(l);
        
        IPredicate k1Filter = l.stringExtensions()._eqKeyValue("log.example.string", "Test Value");
        q.filter(k1Filter);
        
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
     * Same predicate as testStateEqPredicate1 but with both operands passed as parameters.
     */
    public void testStateExtPredicate2() throws TeamRepositoryException {
        LogQueryModel l = LogQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(l);
        
        IPredicate k1Filter = l.stringExtensions()._eqKeyValue(q.newStringArg(), q.newStringArg());
        q.filter(k1Filter);
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
         
        List aList = queryItems(q, new Object[] {"log.example.string", "Test Value"});
        
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();        
        }            
    }
    
    /**
     * The negated form of the key/value equality predicate, both operands as parameters.
     */
    public void testStateExtPredicate3() throws TeamRepositoryException {
        LogQueryModel l = LogQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(l);
        
        IPredicate k1Filter = l.stringExtensions()._notEqKeyValue(q.newStringArg(), q.newStringArg());
        q.filter(k1Filter);
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
         
        List aList = queryItems(q, new Object[] {"log.example.string", "Test Value"});
        
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();        
        }            
    }
    
    /**
     * Filters on the extension value being null for a key supplied as the single parameter.
     */
    public void testStateExtPredicate4() throws TeamRepositoryException {
        LogQueryModel l = LogQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(l);
        
        IPredicate k1Filter = l.stringExtensions()._isNullValue(q.newStringArg());
        q.filter(k1Filter);
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
         
        List aList = queryItems(q, new Object[] {"log.example.string"});
        
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + aList.size());
            showTime();        
        }            
    }  
    
    
    /**
     * Orders by three extension keys across two typed collections while selecting a string
     * extension value; each orderByAsc with a key adds one sort column, applied in call order.
     */
    public void testQueryWithStateExtensionOrderBy() throws TeamRepositoryException {
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.select(t.name(), t.stringExtensions().value());
        
        q.orderByAsc(t.stringExtensions(), "my key 1");
        q.orderByAsc(t.stringExtensions(), "my key 2");
        q.orderByAsc(t.intExtensions(), "my key 3");
        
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
    
    /**
     * Same three sort keys as the previous test, but only the name is selected, so the sort joins
     * are the only place the extensions appear.
     */
    public void testQueryWithStateExtensionOrderBy2() throws TeamRepositoryException {
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.select(t.name());
        
        q.orderByAsc(t.stringExtensions(), "my key 1");
        q.orderByAsc(t.stringExtensions(), "my key 2");
        q.orderByAsc(t.intExtensions(), "my key 3");
        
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

    /**
     * Shared across test methods because each JUnit test runs on a fresh instance; testCreateData
     * assigns the generators and later tests read them.
     */
    static MultiSidedDie fDie;
    static LongGenerator fLongGen;
    static DecimalGenerator fDecimalGen;
    static TrueOrFalse fBooleanGen;
    static RandomTextGenerator fShortTextGen;
    static RandomTextGenerator fMedTextGen;
    /**
     * Number of created logs per extension key, filled lazily by numbers() and incremented by
     * incrCount; the order-by tests compare query sizes against it.
     */
    static Map<String,Integer> fNumbers;
    /**
     * Logs created by testCreateData, held as fully fetched items; read by chooseLogWithExt and
     * counted in testQueryWithRegularAndTimeStateExtensionOrderBy1, then deleted by testLast.
     */
    static List fLogsCreated;
    /**
     * Count of logs that existed before testCreateData, so tests matching all logs can add it to
     * the number created.
     */
    static int fPreviousLogs;
                        
    
    /**
     * Creates the logs, with and without extensions, that the following tests query.
     */
    public void testCreateData() throws TeamRepositoryException {
        // The die drives both the SIZE value and every optional-extension decision in
        // createExtensions.
        fDie = new MultiSidedDie(10);
        fLongGen = new LongGenerator();
        fBooleanGen = new TrueOrFalse();
        fDecimalGen = new DecimalGenerator();        
        fShortTextGen = new RandomTextGenerator(200);
        fMedTextGen = new RandomTextGenerator(800);
        
        // Counted before any creation so the total expected by unfiltered queries is this plus
        // fLogsCreated.size().
        fPreviousLogs = numberOfLogs();
        print("number of previous logs => " , fPreviousLogs);
        
        // 100 logs with extensions, then 10 without; addAll keeps all 110 in one list for later
        // lookup and deletion.
        fLogsCreated = createStateExtensionsForLog(100, true);
        fLogsCreated.addAll(createStateExtensionsForLog(10, false));
        
        // Printing numbers() also creates the count map if no log with extensions had been made.
        print(numbers());
    }
            
    
    /**
     * SIZE is set on every log created with extensions, so the filter keeps exactly those and the
     * size assertion expects fNumbers.get(SIZE) rows.
     */
    public void testQueryWithIntStateExtensionOrderBy() throws TeamRepositoryException {
       
        final String ext = SIZE;
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        // Excluding null values keeps the result size equal to the stored count, since only logs
        // with the key have a non-null value.
        q.filter(t.intExtensions()._isNullValue(ext)._not());
        q.orderByAsc(t.intExtensions(), ext);
        
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        List data = queryItems(q);
        
        stop = now();
        
        // fNumbers must already be filled by testCreateData; comparing an int with the Integer
        // from get unboxes it.
        assertTrue(data.size() == fNumbers.get(ext));
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }
        
        // collectExtData with ignoreNulls false keeps any nulls in the list, and checkOrderAsc
        // then skips the comparisons touching them.
        checkOrderAsc(collectExtData(ext, data, false));
        
        
    }

    
    /**
     * The long extension is set only when a roll exceeds 4, so the expected count is whatever
     * createExtensions tallied for LONG.
     */
    public void testQueryWithLongStateExtensionOrderBy() throws TeamRepositoryException {
        final String ext = LONG;
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.filter(t.longExtensions()._isNullValue(ext)._not());
        
        q.orderByAsc(t.longExtensions(), ext);
        
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        List data = queryItems(q);
        
        stop = now();
        
        assertTrue(data.size() == fNumbers.get(ext));
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }
        
        checkOrderAsc(collectExtData(ext, data, false));
        
        
    }
    
    /**
     * Uses _keyExists on the decimal collection instead of a negated null check; the size
     * assertion expects exactly the logs given a DECIMAL value.
     */
    public void testQueryWithBigDecimalStateExtensionOrderBy() throws TeamRepositoryException {
        final String ext = DECIMAL;
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.filter(t.bigDecimalExtensions()._keyExists(ext));
        
        q.orderByAsc(t.bigDecimalExtensions(), ext);
        
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        List data = queryItems(q);
        
        stop = now();
        
        assertTrue(data.size() == fNumbers.get(ext));
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }
        
        checkOrderAsc(collectExtData(ext, data, false));
        
        
    }
    
    /**
     * FLAG is set on every log with extensions, so all 100 of them should match; ascending order
     * puts false before true as checked by Boolean.compareTo.
     */
    public void testQueryWithBooleanStateExtensionOrderBy() throws TeamRepositoryException {
        final String ext = FLAG;
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.filter(t.booleanExtensions()._isNullValue(ext)._not());
        
        q.orderByAsc(t.booleanExtensions(), ext);
        
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        List data = queryItems(q);
        
        stop = now();
        
        assertTrue(data.size() == fNumbers.get(ext));
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }
        
        checkOrderAsc(collectExtData(ext, data, false));
        
        
    }
    
    /**
     * The timestamp is set from now() at creation whenever a roll exceeds 1, so ascending order
     * should roughly follow creation order.
     */
    public void testQueryWithTimestampStateExtensionOrderBy() throws TeamRepositoryException {
        final String ext = TIME;
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.filter(t.timestampExtensions()._isNullValue(ext)._not());
        
        q.orderByAsc(t.timestampExtensions(), ext);
        
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        List data = queryItems(q);
        
        stop = now();
        
        assertTrue(data.size() == fNumbers.get(ext));
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }
        
        checkOrderAsc(collectExtData(ext, data, false));
        
        
    }
    
    /**
     * String values are compared with String.compareTo in checkOrderAsc, so this passes only where
     * the database orders these random strings the same way as Java does.
     */
    public void testQueryWithStringStateExtensionOrderBy() throws TeamRepositoryException {
        final String ext = SHORT_STR;
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.filter(t.stringExtensions()._isNullValue(ext)._not());
        
        q.orderByAsc(t.stringExtensions(), ext);
        
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        List data = queryItems(q);
        
        stop = now();
        
        assertTrue(data.size() == fNumbers.get(ext));
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }
        
        checkOrderAsc(collectExtData(ext, data, false));
        
        
    }
    
    /**
     * Runs as a named test user; the same row count as the unrestricted run is expected, so the
     * logs, created in the public context, must all stay visible to that user.
     */
    @Secure(userid = "TestJazzUser1")
    public void testQueryWithStringStateExtensionOrderByAsUser() throws TeamRepositoryException {
        final String ext = SHORT_STR;
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.filter(t.stringExtensions()._isNullValue(ext)._not());
        
        q.orderByAsc(t.stringExtensions(), ext);
        
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        List data = queryItems(q);
        
        stop = now();
        
        assertTrue(data.size() == fNumbers.get(ext));
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }
        
        checkOrderAsc(collectExtData(ext, data, false));
        
        
    }
    
    /**
     * Same check on the medium string collection, set only when a roll exceeds 8, so few logs are
     * expected to match.
     */
    public void testQueryWithMedStringStateExtensionOrderBy() throws TeamRepositoryException {
        final String ext = MED_STR;
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.filter(t.mediumStringExtensions()._isNullValue(ext)._not());
        
        
        q.orderByAsc(t.mediumStringExtensions(), ext);
        
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        List data = queryItems(q);
        
        stop = now();
        
        assertTrue(data.size() == fNumbers.get(ext));
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }
        
        checkOrderAsc(collectExtData(ext, data, false));
    }
    
    /**
     * Orders by SIZE and then by TIME; the size is asserted, but the order is not checked because
     * SIZE values repeat and the secondary key is not compared.
     */
    public void testQueryWithIntAndTimeStateExtensionOrderBy() throws TeamRepositoryException {
       
        final String ext = SIZE;
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.filter(t.intExtensions()._isNullValue(ext)._not());
        
        q.orderByAsc(t.intExtensions(), ext);
        q.orderByAsc(t.timestampExtensions(), TIME);
        
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        List data = queryItems(q);
        
        stop = now();
        
        assertTrue(data.size() == fNumbers.get(ext));
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }
    }
    
    /**
     * No filter, so the assertion requires every log, including those lacking the TIME extension
     * and those that existed before, to come back despite ordering on that extension.
     */
    public void testQueryWithRegularAndTimeStateExtensionOrderBy1() throws TeamRepositoryException {
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.orderByAsc(t.name());      

        q.orderByAsc(t.timestampExtensions(), TIME);
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        List data = queryItems(q);
        
        stop = now();
        assertTrue(data.size() == fLogsCreated.size() + fPreviousLogs);
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }
    }

    /**
     * Filters to logs with TIME and puts the extension sort before the name sort; numbers() is
     * used here, so a missing testCreateData gives a count of zero instead of an exception.
     */
    public void testQueryWithRegularAndTimeStateExtensionOrderBy2() throws TeamRepositoryException {
        final String ext = TIME;
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);


        q.filter(t.timestampExtensions()._isNullValue(ext)._not());

        q.orderByAsc(t.timestampExtensions(), TIME);
        q.orderByAsc(t.name());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();

        List data = queryItems(q);

        stop = now();
        assertTrue(data.size() == numbers().get(TIME));
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }
    }
    
    /**
     * Restricts to one created log that has SIZE, picked by chooseLogWithExt, so exactly one row
     * is expected and the order check trivially holds.
     */
    public void testQueryWithIntStateExtensionOrderByOneItem() throws TeamRepositoryException {
        final String ext = SIZE;
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.filter(t.itemId()._eq(chooseLogWithExt(SIZE).getItemId()));
        
        q.orderByAsc(t.intExtensions(), ext);
        q.orderByAsc(t.name());
        
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        List data = queryItems(q);
        
        stop = now();
        assertTrue(data.size() == 1);
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }
        
        checkOrderAsc(collectExtData(ext, data, false));
        
        
    }
    

    /**
     * The filter is name equal to the first parameter OR NOT an exists subquery over contributors
     * correlated on itemId with a like on the log name, while ordering by the SIZE extension. Both
     * parameters are "%", so the equality matches only a log literally named "%" and the like
     * matches any name.
     */
    public void testExistsWithStateExtOrderBy() throws TeamRepositoryException {
        final String ext = SIZE;
        ContributorQueryModel c = ContributorQueryModel.ROOT;
        LogQueryModel l = LogQueryModel.ROOT;
        AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(l);
        q.filter(l.name()._eq(q.newStringArg())._or(l._exists(c, c.itemId(), l.itemId(), l.name()._like(q.newStringArg()))._not()));
        
        q.orderByAsc(l.intExtensions(), ext);
        
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        start = now();


        List data = queryItems(q, new Object[] {"%", "%" });
        
        stop = now();
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }
        
        // ignoreNulls is true because this query is not filtered on SIZE, so logs without it are
        // dropped before checking order.
        checkOrderAsc(collectExtData(ext, data, true)); 
    }
    
    /**
     * Two select calls add columns to the same projection; the int extension value is selected and
     * also used as the sort key.
     */
    public void testDataQueryWithStateExtOrderBy() throws TeamRepositoryException {
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IDataQuery.FACTORY.newInstance(t);
        
        q.select(t.name(), t.stringExtensions().key(), t.stringExtensions().value());
        q.select(t.intExtensions().value());
        
        q.orderByAsc(t.intExtensions(), SIZE);
        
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
    
    // orders by the same extension twice
    public void testQueryWithIntStateExtensionOrderByBogus() throws TeamRepositoryException {
       
        // The size assertion expects the duplicate sort column not to change which rows are
        // returned.
        final String ext = SIZE;
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.filter(t.intExtensions()._isNullValue(ext)._not());
        
        q.orderByAsc(t.intExtensions(), ext);
        q.orderByAsc(t.intExtensions(), ext);
        
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        List data = queryItems(q);
        
        stop = now();
        
        assertTrue(data.size() == fNumbers.get(ext));
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }
        
        checkOrderAsc(collectExtData(ext, data, false));
        
        
    }
    
    /**
     * Orders by all seven extension types at once; only SIZE is filtered, so every other sort key
     * may be missing on a row, and only the SIZE order is checked.
     */
    public void testQueryWithAllStateExtensionOrderBy() throws TeamRepositoryException {
       
        final String ext = SIZE;
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
        
        q.filter(t.intExtensions()._isNullValue(ext)._not());
        
        q.orderByAsc(t.intExtensions(), SIZE);
        q.orderByAsc(t.longExtensions(), LONG);
        q.orderByAsc(t.booleanExtensions(), FLAG);
        q.orderByAsc(t.stringExtensions(), SHORT_STR);
        q.orderByAsc(t.mediumStringExtensions(), MED_STR);
        q.orderByAsc(t.bigDecimalExtensions(), DECIMAL);
        q.orderByAsc(t.timestampExtensions(), TIME);
        
        
        print(sqlGenerator(q).generate());
        print(q);
        start = now();
        
        List data = queryItems(q);
        
        stop = now();
        
        assertTrue(data.size() == fNumbers.get(ext));
        
        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.size());
            showTime();        
        }
        
        checkOrderAsc(collectExtData(ext, data, false));
        
    }
    
    // returns the first created log whose extension value is set
    private Log chooseLogWithExt(String ext) {
        // Scans in creation order and stops at the first log whose extension is present; returns
        // null when no created log has it.
        Iterator it = fLogsCreated.iterator();
        while (it.hasNext()) {
            Log each = (Log) it.next();
            Object o = getExtFrom(each, ext);
            // For SIZE a stored Integer of 0 fails this test but, being non-null, still returns
            // the log through the last branch.
            if (o instanceof Integer && ((Integer) o).intValue() != 0) {
                return each;
            } else if ((o instanceof Long) && ((Long) o).intValue() != 0) {
                return each;
            } else if (null != getExtFrom(each, ext)) {
                return each;
            } 
        }
        return null;
    }


    public void testLast() throws TeamRepositoryException {
        // Deletes every log made by testCreateData; logs that existed before are untouched.
        removeLogs(fLogsCreated);

    }
    
    
    
      
    /**
     * common extensions
     */
    static String SIZE = "size";
    /**
     * These keys are the ones createExtensions sets and getExtFrom dispatches on.
     */
    static String LONG = "random long";
    static String DECIMAL = "random decimal";
    static String SHORT_STR = "short str";
    static String MED_STR = "med str";
    static String FLAG = "flag";
    static String TIME = "time";
    
    private Object getExtFrom(Log aLog, String ext) {
        // Dispatches on the key name to the typed getter; any key not listed here, DECIMAL
        // included, is read as a big decimal extension.
        if (ext.equals(SIZE)) {
            return aLog.getIntExtension(ext);
        } else if (ext.equals(LONG)) {
            return aLog.getLongExtension(ext);
        } else if (ext.equals(TIME)) {
            return aLog.getTimestampExtension(ext);
        } else if (ext.equals(FLAG)) {
            return aLog.getBooleanExtension(ext);
        } else if (ext.equals(SHORT_STR)) {
            return aLog.getStringExtension(ext);
        } else if (ext.equals(MED_STR)) {
            return aLog.getMediumStringExtension(ext);
        } else {
            return aLog.getBigDecimalExtension(ext);
        }
    }

    /**
     * Turns query results into the extension values in result order: each entry is fetched in
     * full, then its value for ext is read with getExtFrom.
     */
    private List collectExtData(String ext, List data, boolean ignoreNulls) throws TeamRepositoryException {
        List fullLogs = getFullLogs(data);
        Iterator it = fullLogs.iterator();
        List extData = new ArrayList();
        while (it.hasNext()) {
            Object o = getExtFrom((Log) it.next(), ext);
            // A present value is always kept; with ignoreNulls false a missing one is kept as null
            // so the list stays aligned with the query result.
            if (o != null) {
                extData.add(o);
            } else if (ignoreNulls || o != null) {
                continue;
            } else {
                extData.add(null);
            }
        }
        return extData;
    }

    /**
     * Checks each adjacent pair that has both values present; a null resets the previous value, so
     * a list such as [3, null, 1] passes because neither pair around the null is compared.
     */
    private void checkOrderAsc(List sizes) {
        Iterator it = sizes.iterator();
        Object nextSize = null;
        Object prevSize = null;
        while(it.hasNext()) {
            nextSize = it.next();
            if (nextSize != null && prevSize != null) {
                // greaterThanOrEqual(next, prev) means the later value may equal the earlier, so
                // repeated values such as equal SIZE rolls pass.
                assertTrue(greaterThanOrEqual(nextSize, prevSize));
            }
            prevSize = nextSize;
        }        
    }
    
    /**
     * Both arguments are expected to have the same runtime type. Types not listed here pass only
     * if the two values are equal.
     */
    private boolean greaterThanOrEqual(Object i1, Object i2) {
        // A cast fails with ClassCastException if i2 is of a different type than i1; both come
        // from one extension key, so they share a type.
        if (i1 instanceof Integer) {
            if (((Integer) i1).intValue() >= ((Integer) i2).intValue()) {
                return true;
            } else {
                return false;
            }
        } else if (i1 instanceof Long) {
            if (((Long) i1).longValue() >= ((Long) i2).longValue()) {
                return true;
            } else {
                return false;
            }
        } else if (i1 instanceof BigDecimal) {
            if (((BigDecimal) i1).compareTo((BigDecimal) i2) >= 0) {
                return true;
            } else {
                return false;
            }
        } else if (i1 instanceof Timestamp) {
            if (((Timestamp) i1).compareTo((Timestamp) i2) >= 0) {
                return true;
            } else {
                return false;
            }
        } else if (i1 instanceof Boolean) {
            // Boolean.compareTo ranks false below true, so (true, false) is ascending and (false,
            // true) is not.
            return ((Boolean) i1).compareTo((Boolean) i2) >= 0;
        } else if (i1 instanceof String) {
            if (((String) i1).compareTo((String) i2) >= 0) {
                return true;
            } else {
                return false;
            }
        } else {
            // For any other type only equal values pass; the extension types read by getExtFrom
            // are all handled above.
            return i1.equals(i2);
        }
        
    }


    /**
     * Runs a count query over all logs; the single row's first column holds the count.
     */
    private int numberOfLogs() throws TeamRepositoryException {
        LogQueryModel t = LogQueryModel.ROOT;
        AstQuery q = (AstQuery)IDataQuery.FACTORY.newInstance(t);
        
        q.select(q.count());
        
        IDataQueryPage data = queryData(q);
        
        return data.getRow(0).getInt(0);
    }

    /**
     * Fetches each handle in full from the repository item service, one call per element, keeping
     * list order; the elements must be item handles or the cast fails.
     */
    private List getFullLogs(List aList) throws TeamRepositoryException {
        Iterator it = aList.iterator();
        List newList = new ArrayList();
        while (it.hasNext()) {
            newList.add(getRepoItemService().fetchItem((IItemHandle) it.next(), IRepositoryItemService.COMPLETE));
        }
        return newList;
    }
    
    
    /**
     * Creates n public logs, each with a unique name, saved once bare and then again from a
     * working copy, extensions added to the copy only when withExt is true.
     */
    private List createStateExtensionsForLog(int n, boolean withExt) throws TeamRepositoryException {
        List aList = new ArrayList();
        for (int i = 0; i < n; i++) {
            IItemType logType = ILogVerticalFactory.LOG_ITEM_TYPE;
            Log log = (Log) logType.createItem();
            String uniqueName = uniqueName("Log");
            log.setName(uniqueName);
            log.setContextId(IContext.PUBLIC);

            // The first save gives an item that has a handle and from which a working copy can be
            // taken; extensions go on that copy.
            Log savedLog = (Log) logService.save(log);
            
            assertNotNull(savedLog);
            IItemHandle logHandle = savedLog.getItemHandle();
            
            Log workingCopy = (Log) savedLog.getWorkingCopy();
            if (withExt) {
                createExtensions(workingCopy);
            }
            
            savedLog = (Log) logService.save(workingCopy);
            // Fetching the handle again with COMPLETE after the second save makes the list hold
            // the latest saved state, extensions included, which chooseLogWithExt and getExtFrom
            // read.
            aList.add(getRepoItemService().fetchItem(logHandle, IRepositoryItemService.COMPLETE));
        }       

        return aList;
        
    }
    
    /**
     * Creates the map on first use with a zero for each of the seven keys, so incrCount and the
     * size assertions always find an entry.
     */
    private Map<String,Integer> numbers() {
        if (fNumbers == null) {
            fNumbers = new HashMap<String, Integer>();
            fNumbers.put(SIZE, 0);
            fNumbers.put(LONG, 0);
            fNumbers.put(TIME, 0);
            fNumbers.put(FLAG, 0);
            fNumbers.put(SHORT_STR, 0);
            fNumbers.put(MED_STR, 0);
            fNumbers.put(DECIMAL, 0);
        }
        return fNumbers;
    }
    
    private void incrCount(String anExt) {
        // Reads the current count and writes it back plus one; for example a SIZE count of 3
        // becomes 4 after one more log.
        numbers().put(anExt, ((Integer) numbers().get(anExt)) + 1);
    }
    
    /**
     * Each nextRoll call draws a fresh roll, so the decisions below are independent of each other
     * and of the SIZE value. SIZE and FLAG are set on every call; the other five depend on their
     * roll passing a threshold.
     */
    private void createExtensions(Log workingCopy) {
        // The SIZE value is itself a die roll, so many logs share a size and ties are common in
        // the order tests.
        workingCopy.setIntExtension(SIZE,   nextRoll());
        incrCount(SIZE);
        
        
        // For example a roll of 7 here sets LONG, while a roll of 3 leaves it unset and its count
        // unchanged.
        if (nextRoll() > 4) {
            workingCopy.setLongExtension(LONG,  ((Long) fLongGen.next()).longValue());
            incrCount(LONG);
        }
        
        // The lowest threshold, so TIME is set on most logs; the value is the current time.
        if (nextRoll() > 1) {
            workingCopy.setTimestampExtension(TIME, now());
            incrCount(TIME);
        }
        

        if (nextRoll() > 5) {
            workingCopy.setStringExtension(SHORT_STR, (String) fShortTextGen.next());
            incrCount(SHORT_STR);
        }
        
        // The highest threshold, so medium strings appear on the fewest logs.
        if (nextRoll() > 8) {
            workingCopy.setMediumStringExtension(MED_STR, (String) fMedTextGen.next());
            incrCount(MED_STR);            
        }
        
        // The count is incremented with every value set so fNumbers matches what the repository
        // stores.
        workingCopy.setBooleanExtension(FLAG,  ((Boolean) fBooleanGen.next()).booleanValue());
        incrCount(FLAG);
                    
        if (nextRoll() > 4) {
            workingCopy.setBigDecimalExtension(DECIMAL, (BigDecimal) fDecimalGen.next());
            incrCount(DECIMAL);            
        }
    }

    protected void removeLogs(final List<IItemHandle> itemHandles) throws TeamRepositoryException {
            // All deletions run in a single transaction runnable, which returns null because no
            // result is needed.
            runInTransaction(false, new ITransactionRunnable() {
                public Object run() throws TeamRepositoryException {
                    for (IItemHandle itemHandle : itemHandles) {
                        logService.delete(itemHandle);
                    }
                    return null;
                }
            });
    }   

    private int nextRoll() {
        // The die returns boxed values, unboxed here for the threshold comparisons in
        // createExtensions.
        return ((Integer) fDie.next()).intValue();
    }

}
