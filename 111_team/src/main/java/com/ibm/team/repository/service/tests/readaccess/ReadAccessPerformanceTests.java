/*
 * Benchmarks repository queries and item fetches with read access control on or off, driven by JVM
 * system properties that share one prefix. setUp applies the read permission setting from a
 * property, and tearDown calls the same override with null. testPerformance may create sample data
 * in the chosen contexts, repeats singleRun the configured number of times and prints an average
 * time for each operation. Each timed step uses the startTimer/stopTimer pair, which keeps one
 * start time in timerVal, so timings cannot nest. Each run's timings are keyed by a label, summed
 * by mergeResults and divided by the repeat count in computeAverages.
 */
package com.ibm.team.repository.service.tests.readaccess;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.internal.tests.readaccess.query.BaseBookQueryModel.BookQueryModel;
import com.ibm.team.repository.internal.tests.readaccess.query.BaseLibraryQueryModel.LibraryQueryModel;
import com.ibm.team.repository.internal.tests.readaccess.query.BasePersonQueryModel.PersonQueryModel;
import com.ibm.team.repository.readaccess.tests.util.ReadAccessControlUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.tests.common.service.ILibraryService;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ReadAccessPerformanceTests extends AbstractRepositoryServiceTest {
    // String constants used to configure test execution from the command line

    private static final String PROPERTY_PREFIX = "com.ibm.team.repository.service.tests.readaccess.ReadAccessPerformanceTests.";

    // If true, read access control is enabled.  A test failure will result if the server
    // property that enables read access control is not set.
    private static final String READ_ACCESS_ENABLED_PROPERTY = PROPERTY_PREFIX + "readAccessEnabled";

    // If true, a single test run executes only the queries and skips the fetch tests.
    private static final String RUN_QUERIES_ONLY_PROPERTY = PROPERTY_PREFIX + "runQueriesOnly";

    // The scale of data to be generated.  Irrelevant when only running the tests.
    private static final String DATA_SCALE_PROPERTY = PROPERTY_PREFIX + "dataScale";

    // The number of times to repeat the test runs.  Irrelevant when only creating the database.
    private static final String TIMES_REPEAT_PROPERTY = PROPERTY_PREFIX + "timesRepeat";

    // Three options: run both createDB and runTests sequentially, or just one or the other componant
    private static final String TEST_EXECUTION_PROPERTY = PROPERTY_PREFIX + "testExecution";

    // Specifies if the new constrained query APIs should be used for the performance tests or not
    private static final String USE_NEW_API_PROPERTY = PROPERTY_PREFIX + "useNewApi";

    // Specifies if number of contexts used if using the new apis
    private static final String NUM_CONTEXTS_PROPERTY = PROPERTY_PREFIX + "numContexts";

    // Default values for each of these parameters.
    private static final boolean READ_ACCESS_ENABLED_DEFAULT = true;

    /**
     * True by default, so the fetch benchmarks run only when this property is set to false.
     */
    private static final boolean RUN_QUERIES_ONLY_DEFAULT = true;

    private static final int DATA_SCALE_DEFAULT = 1;

    private static final int TIMES_REPEAT_DEFAULT = 10;

    private static final String EXECUTION_RUN_BOTH = "both";

    private static final String EXECUTION_CREATE_DATABASE_ONLY = "createDB";

    private static final String EXECUTION_RUN_TESTS_ONLY = "runTests";

    /**
     * By default a single execution both creates the sample data and times the queries against it.
     */
    private static final String TEST_EXECUTION_DEFAULT = EXECUTION_RUN_BOTH;

    /**
     * By default the unconstrained query calls are timed, and contexts is only used for data
     * creation and statistics.
     */
    private static final boolean USE_NEW_API_DEFAULT = false;

    private static final int NUM_CONTEXTS_DEFAULT = 1;

    // Page size used for the queries
    private static final int PAGE_SIZE = 10;

    // Times to fetch individual items during a run
    private static final int NUM_SINGLE_FETCHES = 300;

    // Number of subsets to fetch
    private static final int NUM_SUBSET_FETCHES = 100;

    // Size of each subset being fetched
    private static final int SUBSET_SIZE = 5;

    public ReadAccessPerformanceTests(String name){
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        // Applies the readAccessEnabled property before each test, so the whole run uses that read
        // permission setting.
        ReadAccessControlUtil.
            getInstance().
            overrideReadPermissionConfiguration(getReadAccessEnabled());
    }

    @Override
    protected void tearDown() throws Exception {
        // Calls the same override with null after each test, so the value chosen in setUp does not
        // carry over to later tests.
        ReadAccessControlUtil.
            getInstance().
            overrideReadPermissionConfiguration(null);
    }

    /**
     * Start time in milliseconds of the measurement in progress; null means no timer is running,
     * and startTimer and stopTimer both check this.
     */
    private Long timerVal = null;

    /**
     * Created lazily by randomInt with no seed, so the books picked for fetching differ from run
     * to run.
     */
    private Random random;

    /**
     * Looked up once by getLibraryService and reused after that.
     */
    private ILibraryService libraryService;

    /**
     * Filled by testPerformance from the well-known test UUIDs and read by the in-context query
     * calls and by collectDatabaseStatistics, so it must be set before either runs.
     */
    private UUID[] contexts;

    private ILibraryService getLibraryService(){
        if (libraryService == null){
            libraryService = (ILibraryService)getService(ILibraryService.class);
        }
        return libraryService;
    }

    @Secure(userid="TestJazzUser1")
    public void testPerformance() throws TeamRepositoryException {
        Map<String, Integer> runningTotals = null;

        reportTestParameters();

        // Set up array of contexts from the well known values.
        contexts = new UUID[getNumContexts()];
        // getNumContexts must not exceed the length of PERF_TEST_UUIDS, or this copy throws
        // ArrayIndexOutOfBoundsException; with the default of 1 only the first UUID is used.
        for (int i=0; i<contexts.length; i++){
            contexts[i] = RepositoryReadAccessTestsInitializer.PERF_TEST_UUIDS[i];
        }


        try{
        	// The createDB and both modes generate sample data at the configured scale across the
        	// chosen contexts; runTests mode reuses data left by an earlier execution.
        	if (doCreateDatabase()){
            	getLibraryService().createSampleData(getDataScale(), contexts);
        	}

	        if (doRunTests()){
		        // Each pass returns a fresh map of labelled timings; the first one becomes the
		        // running totals and later ones are added into it.
		        for (int i=0; i< getTimesRepeat(); i++){
		            Map<String, Integer> theseResults = singleRun();
		            runningTotals = mergeResults(theseResults, runningTotals);
		        }
	    	    // Row counts are printed only after all timed runs, so the counting queries do not
	    	    // affect the measurements.
	    	    collectDatabaseStatistics();
	        }
        } finally {
	        // doDeleteDatabase returns false, so the finally block leaves the sample data in place
	        // even when a run throws.
	        if (doDeleteDatabase())
	        	getLibraryService().deleteSampleData();
        }

        // runningTotals is non-null here only if getTimesRepeat returned at least 1.
        if (doRunTests()){
	        Map<String, Float> averages = computeAverages(runningTotals);
	        reportResults(averages);
        }
    }

    /**
     * Counts every instance of the model's item type with a select-count data query; the single
     * result row holds the count in column 0.
     */
    private int getInstanceCount(IQueryModel m) throws TeamRepositoryException {
        IDataQuery q = (IDataQuery) IDataQuery.FACTORY.newInstance(m);
        q.select(q.count());
        IDataQueryPage results = getQueryService().queryData(q, IQueryService.EMPTY_PARAMETERS, PAGE_SIZE);
        IDataRow row = results.getRow(0);
        return row.getInt(0);
    }

    /**
     * Same count as getInstanceCount, but filtered on the item's context id, which shows how the
     * sample data is spread over one context.
     */
    private int getContextInstanceCount(BaseItemQueryModel m, UUID context) throws TeamRepositoryException {
    	IDataQuery q = (IDataQuery) IDataQuery.FACTORY.newInstance((IQueryModel)m);
    	q.filter(m.contextId()._eq(context));
    	q.select(q.count());
    	IDataQueryPage results = getQueryService().queryData(q, IQueryService.EMPTY_PARAMETERS, PAGE_SIZE);
    	IDataRow row = results.getRow(0);
    	return row.getInt(0);
    }

    private void collectDatabaseStatistics() throws TeamRepositoryException {
        System.out.println("Number of libraries: " +
                String.valueOf(getInstanceCount(LibraryQueryModel.ROOT)));
        System.out.println("Number of books: " +
                String.valueOf(getInstanceCount(BookQueryModel.ROOT)));
        System.out.println("Number of people: " +
                String.valueOf(getInstanceCount(PersonQueryModel.ROOT)));

        // Adds three counting queries per configured context, each a separate call to the query
        // service.
        for (int i=0; i<contexts.length;i++){
        	System.out.println("Context " + i + " has " + getContextInstanceCount(LibraryQueryModel.ROOT, contexts[i]) + " libraries");
        	System.out.println("Context " + i + " has " + getContextInstanceCount(BookQueryModel.ROOT, contexts[i]) + " books");
        	System.out.println("Context " + i + " has " + getContextInstanceCount(PersonQueryModel.ROOT, contexts[i]) + " people");
        }
    }

    private Map<String, Integer> singleRun() throws TeamRepositoryException {

        // The cache is flushed before the first timed query and again after each timed query
        // below, so no query benefits from cached work left by the one before it.
        flushQueryCache();
    	flushQueryCache();

        Map<String, Integer> result = new HashMap<String, Integer>();

        // Must come first, because the book handles it returns feed all six fetch benchmarks.
        IItemHandle[] books = runSimpleQuery(result);

        flushQueryCache();

        // With runQueriesOnly true (the default), books is null and the fetch benchmarks are
        // skipped, so their labels never appear in the results.
        if (!getRunQueriesOnly()){
            runFetchItem(result, books);
            runFetchItems(result, books);
            runFetchItems2(result, books);
            runFetchState(result, books);
            runFetchStates(result, books);
            runFetchStates3(result, books);
        }

        runItemQuery(result);
        flushQueryCache();

        runQueryWithParameters(result);
        flushQueryCache();

        runQueryWithParameters2(result);
        flushQueryCache();

        runDataQuery(result);
        flushQueryCache();

        runDataQuery2(result);
        flushQueryCache();

        return result;
    }


    // Forces the query execution cache to be flushed.  A query is crafted to do this and is executed 100 times with
    // different parameters.
    private void flushQueryCache() throws TeamRepositoryException{
      	BookQueryModel m = BookQueryModel.ROOT;

    	// Each title gets a freshly generated UUID appended, so all 100 queries differ and fill
    	// the cache with entries that no benchmark query reuses; a page size of 1 keeps each call
    	// small.
    	for (int i=0; i<100; i++){
    		IItemQuery q = (IItemQuery)IItemQuery.FACTORY.newInstance(m);
    		q.filter(m.title()._eq("Book Title" + UUID.generate()));
    		getQueryService().queryItems(q, IQueryService.EMPTY_PARAMETERS, 1);
    	}
    }

    private IItemHandle[] runSimpleQuery(Map<String, Integer> resultHolder) throws TeamRepositoryException{
    	BookQueryModel m = BookQueryModel.ROOT;
        IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
        q.filter(m.title()._like("Book Title"));

        // The timer also covers the progress message printed just below, not only the query call;
        // the filter is built before timing starts.
        startTimer();
        IItemQueryPage queryResult;
        System.out.print("Executing simple item query : All books with title like...");

        // The new API receives the contexts array; otherwise the same query runs through the call
        // that takes no contexts.
        if (getUseNewApi()){
        	queryResult = getQueryService().queryItemsInContext(q, IQueryService.EMPTY_PARAMETERS, PAGE_SIZE, contexts);
        }else {
        	queryResult = getQueryService().queryItems(q, IQueryService.EMPTY_PARAMETERS, PAGE_SIZE);
        }

        int executionTime = stopTimer();
        System.out.print("result size: " + queryResult.getResultSize());
        System.out.println(" Time Taken : " + executionTime);
        resultHolder.put("Simple book query", executionTime);

        // Handles come from the page returned with PAGE_SIZE; when only queries run, null is
        // returned because no fetch benchmark will use them.
        return getRunQueriesOnly()?null:queryResult.handlesAsArray();
    }

    /**
     * Times 300 single fetches of randomly chosen books with the COMPLETE profile; the stored
     * value is the total in milliseconds for all fetches, not a per-fetch time.
     */
    private void runFetchItem(Map<String, Integer> resultHolder, IItemHandle[] books) throws TeamRepositoryException {
        startTimer();
        for (int i=0; i<NUM_SINGLE_FETCHES; i++){
            // Books are picked with replacement; an empty books array would make Random.nextInt(0)
            // throw IllegalArgumentException.
            getRepoItemService().fetchItem(books[randomInt(books.length)], IRepositoryItemService.COMPLETE);
        }
        int executionTime = stopTimer();
        resultHolder.put("IRepositoryItemService fetchItem", executionTime);
    }

    private void runFetchItems(Map<String, Integer> resultHolder, IItemHandle[] books) throws TeamRepositoryException {
        // One array is reused for all 100 batches; each batch overwrites all 5 slots, and the same
        // book can appear more than once in a batch.
        IItemHandle[] fetchItems = new IItemHandle[SUBSET_SIZE];
        startTimer();
        for (int i=0; i<NUM_SUBSET_FETCHES; i++){
            for (int j=0; j<SUBSET_SIZE; j++){
                fetchItems[j] = books[randomInt(books.length)];
            }
            getRepoItemService().fetchItems(fetchItems, IRepositoryItemService.COMPLETE);
        }
        int executionTime = stopTimer();
        resultHolder.put("IRepositoryItemService fetchItems", executionTime);
    }

    private void runFetchItems2(Map<String, Integer> resultHolder, IItemHandle[] books) throws TeamRepositoryException {
        startTimer();
        // Same 100 batches of 5 as runFetchItems but through the permission-aware call, so the two
        // labels can be compared; here the array is allocated after startTimer, so its allocation
        // falls inside the timing.
        IItemHandle[] fetchItems = new IItemHandle[SUBSET_SIZE];
        for (int i=0; i<NUM_SUBSET_FETCHES; i++){
            for (int j=0; j<SUBSET_SIZE; j++){
                fetchItems[j] = books[randomInt(books.length)];
            }
            getRepoItemService().fetchItemsPermissionAware(fetchItems, IRepositoryItemService.COMPLETE);
        }
        int executionTime = stopTimer();
        resultHolder.put("IRepositoryItemService fetchItemsPermissionsAware", executionTime);
    }

    private void runFetchState(Map<String, Integer> resultHolder, IItemHandle[] books) throws TeamRepositoryException {
        startTimer();
        for (int i=0; i<NUM_SINGLE_FETCHES; i++){
            // Each book handle is cast to IAuditableHandle; a handle of any other kind would throw
            // ClassCastException.
            getRepoItemService().fetchState((IAuditableHandle)books[randomInt(books.length)],
                    IRepositoryItemService.COMPLETE);
        }
        int executionTime = stopTimer();
        resultHolder.put("IRepositoryItemService fetchState", executionTime);
    }

    /**
     * Batched counterpart of runFetchState: 100 calls, each fetching the states of 5 random books.
     */
    private void runFetchStates(Map<String, Integer> resultHolder, IItemHandle[] books) throws TeamRepositoryException {
        IAuditableHandle[] fetchStates = new IAuditableHandle[SUBSET_SIZE];
        startTimer();
        for (int i=0; i<NUM_SUBSET_FETCHES; i++){
            for (int j=0; j<SUBSET_SIZE; j++){
                fetchStates[j] = (IAuditableHandle)books[randomInt(books.length)];
            }
            getRepoItemService().fetchStates(fetchStates, IRepositoryItemService.COMPLETE);
        }
        int executionTime = stopTimer();
        resultHolder.put("IRepositoryItemService fetchStates", executionTime);
    }

    /**
     * Same batches as runFetchStates, timed through the permission-aware fetch so the two totals
     * can be compared.
     */
    private void runFetchStates3(Map<String, Integer> resultHolder, IItemHandle[] books) throws TeamRepositoryException {
        IAuditableHandle[] fetchStates = new IAuditableHandle[SUBSET_SIZE];
        startTimer();
        for (int i=0; i<NUM_SUBSET_FETCHES; i++){
            for (int j=0; j<SUBSET_SIZE; j++){
                fetchStates[j] = (IAuditableHandle)books[randomInt(books.length)];
            }
            getRepoItemService().fetchStatesPermissionAware(fetchStates, IRepositoryItemService.COMPLETE);
        }
        int executionTime = stopTimer();
        resultHolder.put("IRepositoryItemService fetchStatesPermissionAware", executionTime);
    }

    private void runItemQuery(Map<String, Integer> resultHolder) throws TeamRepositoryException{
        LibraryQueryModel m = LibraryQueryModel.ROOT;
        IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
        // Goes from library through its books to the borrower's name, so the query spans three
        // item types; distinct keeps each library once even when several of its books match.
        q.filter(m.books().checkedOutBy().name()._like("Checkout"));
        q.distinct();

        startTimer();
        IItemQueryPage queryResult;
        System.out.print("Executing item query : Books checked out by a particular person....");

        if (getUseNewApi()){
        	queryResult = getQueryService().queryItemsInContext(q, IQueryService.EMPTY_PARAMETERS, PAGE_SIZE, contexts);
        }else{
          	queryResult = getQueryService().queryItems(q, IQueryService.EMPTY_PARAMETERS, PAGE_SIZE);
        }
        int executionTime = stopTimer();

        System.out.print("Result size: " + queryResult.getResultSize());
        System.out.println(" Time Taken : " + executionTime);
        resultHolder.put("Item query", executionTime);
    }

    private void runQueryWithParameters(Map<String, Integer> resultHolder) throws TeamRepositoryException{
        LibraryQueryModel m = LibraryQueryModel.ROOT;
        IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
        // The like pattern is bound at execution time from the Object array, giving the same
        // filter as runItemQuery with a parameter in place of the literal.
        IStringInputArg stringInputArg = q.newStringArg();
        q.filter(m.books().checkedOutBy().name()._like(stringInputArg));
        q.distinct();

        startTimer();

        IItemQueryPage queryResult;
        System.out.print("Executing query with parameters : Books checked out by a particular person using parameters ....");

        if (getUseNewApi()){
        	queryResult = getQueryService().queryItemsInContext(q, new Object[]{"Checkout"}, PAGE_SIZE, contexts);
        }else{
        	queryResult = getQueryService().queryItems(q, new Object[]{"Checkout"}, PAGE_SIZE);
        }
        int executionTime = stopTimer();
        System.out.print("Result size: " + queryResult.getResultSize());
        System.out.println(" Time Taken : " + executionTime);
        resultHolder.put("Query with parameters", executionTime);
    }

    private void runQueryWithParameters2(Map<String, Integer> resultHolder) throws TeamRepositoryException{
        PersonQueryModel m = PersonQueryModel.ROOT;
        IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
        IStringInputArg stringInputArg = q.newStringArg();
        // Filters people through their address to the street, with the street pattern supplied as
        // a parameter at execution time.
        q.filter(m.address().street()._like(stringInputArg));

        startTimer();

        IItemQueryPage queryResult;
        System.out.print("Executing query with parameters 2 : Person street name like query ....");

        if (getUseNewApi()){
        	queryResult = getQueryService().queryItemsInContext(q, new Object[]{"1 Jazz Road"}, PAGE_SIZE, contexts);
        } else {
        	queryResult = getQueryService().queryItems(q, new Object[]{"1 Jazz Road"}, PAGE_SIZE);
        }

        int executionTime = stopTimer();
        System.out.print("result size: " + queryResult.getResultSize());
        System.out.println(" Time Taken : " + executionTime);
        resultHolder.put("Query with parameters 2", executionTime);
    }

    private void runDataQuery(Map<String, Integer> resultHolder) throws TeamRepositoryException{
        LibraryQueryModel m = LibraryQueryModel.ROOT;
        IDataQuery q = (IDataQuery) IDataQuery.FACTORY.newInstance(m);
        q.filter(m.books().checkedOutBy().name()._like("Checkout"));
        // A data query returns the selected book title column instead of library handles, and
        // unlike runItemQuery it does not ask for distinct results.
        q.select(m.books().title());

        startTimer();
        IDataQueryPage queryResult;
        System.out.print("Executing data query : Books checked out by person like....");

        if (getUseNewApi()){
        	queryResult = getQueryService().queryDataInContext(q, IQueryService.EMPTY_PARAMETERS, PAGE_SIZE, contexts);
        }else{
        	queryResult = getQueryService().queryData(q, IQueryService.EMPTY_PARAMETERS, PAGE_SIZE);
        }
        int executionTime = stopTimer();
        System.out.print("result size: " + queryResult.getResultSize());
        System.out.println(" Time Taken : " + executionTime);
        resultHolder.put("Data query", executionTime);
    }
    private void runDataQuery2(Map<String, Integer> resultHolder) throws TeamRepositoryException{
        PersonQueryModel m = PersonQueryModel.ROOT;
        IDataQuery q = (IDataQuery) IDataQuery.FACTORY.newInstance(m);
        q.filter(m.address().city()._like("Springfield"));
        // Selects the street of each matching person, filtering on city through the same address
        // path as runQueryWithParameters2.
        q.select(m.address().street());

        startTimer();
        IDataQueryPage queryResult;
        System.out.print("Executing data query : Person address (city) like ....");

        if (getUseNewApi()){
        	queryResult = getQueryService().queryDataInContext(q, IQueryService.EMPTY_PARAMETERS, PAGE_SIZE, contexts);
        }else {
        	queryResult = getQueryService().queryData(q, IQueryService.EMPTY_PARAMETERS, PAGE_SIZE);
        }

        int executionTime = stopTimer();
        System.out.print("result size: " + queryResult.getResultSize());
        System.out.println(" Time Taken : " + executionTime);
        resultHolder.put("Data query 2", executionTime);
    }


    /**
     * Returns a value from 0 to n-1; n must be positive.
     */
    private int randomInt(int n){
        if (random == null)
            random = new Random();
        return random.nextInt(n);
    }

    /**
     * Only one measurement can run at a time; calling startTimer twice without stopTimer throws.
     */
    private void startTimer(){
        if (timerVal != null)
            throw new RuntimeException("Attempt to start already started timer");

        timerVal = System.currentTimeMillis();
    }

    private int stopTimer(){
        long endTime = System.currentTimeMillis();
        if (timerVal == null)
            throw new RuntimeException("Attempt to stop unstarted timer");

        // Elapsed wall-clock milliseconds narrowed to int, e.g. start 1000 and end 1250 give 250;
        // clearing timerVal allows the next startTimer.
        int result = (int)(endTime - timerVal);
        timerVal = null;
        return result;
    }

    private Map<String, Integer> mergeResults(Map<String, Integer> theseResults, Map<String, Integer> runningTotals){
        // The first call returns theseResults itself, and that map then serves as the accumulator
        // for later runs.
        if (runningTotals == null){
            // This is the first set of results... just return them
            return theseResults;
        }

        for (Map.Entry<String, Integer> e : theseResults.entrySet()){
            // Every key must already be in runningTotals, since a label missing from the first run
            // would unbox null and throw NullPointerException; e.g. a total of 250 plus 30 from
            // this run stores 280.
            runningTotals.put(e.getKey(), runningTotals.get(e.getKey()) + e.getValue());
        }

        return runningTotals;
    }

    private Map<String, Float> computeAverages(Map<String, Integer> runningTotals){
        Map<String, Float> result = new HashMap<String, Float>();

        for (Map.Entry<String, Integer> e : runningTotals.entrySet()){
            // Divides by the configured repeat count, e.g. 2800 ms over 10 repeats gives 280.0.
            result.put(e.getKey(), new Float(e.getValue())/getTimesRepeat());
        }
        return result;
    }

    private void reportTestParameters(){
        System.out.println("\n*************** Test Parameters ***********************************");

        // getTestExecution validates the property here, so a bad mode value fails before any data
        // is created.
        if (getTestExecution().equals(EXECUTION_CREATE_DATABASE_ONLY)){
        	System.out.println("Data scale: " + getDataScale());
        	System.out.println("Number of contexts: " + getNumContexts());
        	System.out.println("Creating database only, not running tests");
        }else {
	        System.out.println("Data scale: " + getDataScale());
	        System.out.println("Read access enabled: " + getReadAccessEnabled());
	        System.out.println("Repeat level: " + getTimesRepeat());
	        System.out.println("Use new API: " + getUseNewApi());
	        System.out.println("Number of contexts: " + getNumContexts());
        }
        System.out.println("**********************************************************************");
    }

    private void reportResults(Map<String, Float> averages){
        System.out.println("\n****************** Results ********************************");
        // HashMap order is unspecified, so the result lines print in no fixed order.
        for (Map.Entry e : averages.entrySet()){
            System.out.println(e.getKey() + " " + e.getValue());
        }
        System.out.println("**************************************************");
    }

    // Start of the methods that retrieve test parameters from the command line

    private boolean getReadAccessEnabled(){
        // Boolean.valueOf gives true only for "true" in any letter case; any other value turns
        // read access off.
        String userProperty = System.getProperty(READ_ACCESS_ENABLED_PROPERTY);
        if (userProperty == null)
            return READ_ACCESS_ENABLED_DEFAULT;
        return Boolean.valueOf(userProperty).booleanValue();
    }

    private boolean getRunQueriesOnly(){
        String userProperty = System.getProperty(RUN_QUERIES_ONLY_PROPERTY);
        if (userProperty == null)
            return RUN_QUERIES_ONLY_DEFAULT;
        return Boolean.valueOf(userProperty).booleanValue();
    }

    private int getDataScale(){
        String userProperty = System.getProperty(DATA_SCALE_PROPERTY);
        if (userProperty == null)
            return DATA_SCALE_DEFAULT;
        // A non-numeric value throws NumberFormatException; the same holds for the other integer
        // properties.
        return (new Integer(userProperty)).intValue();
    }

    private int getTimesRepeat(){
        String userProperty = System.getProperty(TIMES_REPEAT_PROPERTY);
        if (userProperty == null)
            return TIMES_REPEAT_DEFAULT;
        return (new Integer(userProperty)).intValue();
    }

    private String getTestExecution(){
        String userProperty = System.getProperty(TEST_EXECUTION_PROPERTY);
        String setProperty;
        if (userProperty == null)
            setProperty = TEST_EXECUTION_DEFAULT;
        else
            setProperty = userProperty;

        // Only the three known modes pass, compared case-sensitively; anything else throws.
        if (!setProperty.equals(EXECUTION_RUN_BOTH) && !setProperty.equals(EXECUTION_CREATE_DATABASE_ONLY) && !setProperty.equals(EXECUTION_RUN_TESTS_ONLY)){
            throw new RuntimeException("Illegal property setting for " + TEST_EXECUTION_PROPERTY + ":  " + setProperty);
        }

        return setProperty;
    }

    private boolean getUseNewApi(){
    	String userProperty = System.getProperty(USE_NEW_API_PROPERTY);
    	if (userProperty == null)
    		return USE_NEW_API_DEFAULT;
    	return Boolean.valueOf(userProperty).booleanValue();
    }

    private int getNumContexts(){
    	String userProperty = System.getProperty(NUM_CONTEXTS_PROPERTY);
    	if (userProperty == null)
    		return NUM_CONTEXTS_DEFAULT;
    	return (new Integer(userProperty)).intValue();
    }

    private boolean doCreateDatabase() {
	    // getTestExecution reads and validates the property again on each call, so this also
	    // throws on an invalid mode.
	    if (getTestExecution().equals(EXECUTION_RUN_BOTH) || getTestExecution().equals(EXECUTION_CREATE_DATABASE_ONLY)){
	    	return true;
    	}else
    		return false;
    }

    private boolean doRunTests() {
	    if (getTestExecution().equals(EXECUTION_RUN_BOTH) || getTestExecution().equals(EXECUTION_RUN_TESTS_ONLY)){
	    	return true;
    	} else
    		return false;
    }

    // The sample data is kept after the run
    private boolean doDeleteDatabase(){
    	// Fixed at false, so the sample data stays for later runTests executions.
    	return false;
    }
}
