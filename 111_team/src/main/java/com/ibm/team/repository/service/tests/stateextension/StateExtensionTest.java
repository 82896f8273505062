/*
 * Exercises typed key/value state extensions on Log items against a running repository: string,
 * medium string, large string, int, long, boolean, timestamp and BigDecimal. It covers local set
 * and unset, persistence through the log service, partial and complete fetches, per-key type
 * locking, and queries through both the generated LogQueryModel and the dynamic query model. setUp
 * resolves four services that every test method then reads through fields. Most tests save a fresh
 * Log with a generated name or generated keys, change a working copy, save it, and then refetch it
 * or query for it, narrowing each query by that name or key so exactly this item is expected back.
 * The eight fixed keys and their key predicates are instance fields shared with the assert
 * helpers, which check each value at the EMF feature level, at the key level and through its
 * getter; the example snippet methods at the end are not named as test cases.
 */
package com.ibm.team.repository.service.tests.stateextension;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IExtensibleItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.ImmutablePropertyException;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IBooleanInputArg;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IFilterElement;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IString;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.tests.Log;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.internal.tests.query.BaseLogQueryModel.LogQueryModel;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.tests.common.ILogVerticalFactory;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * getService, getRepoItemService and uniqueName are not declared here, so they come from the
 * superclass chain; the tests treat each uniqueName result as distinct, for example by expecting
 * exactly one hit when a query is keyed on such a string.
 */
public class StateExtensionTest extends AbstractRemoteServiceTestCase
{
    /**
     * The four service fields are null until setUp has run; every test method reads them, so none
     * may be called before setUp.
     */
    private ILogService logService;
    private IContributorService contributorService;
    private IRepositoryItemService repoItemService;
    private IQueryService queryService;

    /**
     * Fixed keys, one per extension type, shared by the assert helpers and the key predicates
     * below. Because they are the same on every run, logs saved by other tests or earlier runs can
     * carry them too, which is why queries built on them also filter by the log's generated name.
     */
    private String stringKey = "log.example.string";
    private String intKey = "log.example.int";
    private String longKey = "log.example.long";
    private String booleanKey = "log.example.boolean";
    private String timestampKey = "log.example.timestamp";
    private String mediumStringKey = "log.example.mediumString";
    private String largeStringKey = "log.example.largeString";
    private String bigDecimalKey = "log.example.bigDecimal";

    /**
     * Root of the generated query model; tests later use this same static instance under the local
     * names l and model.
     */
    private LogQueryModel logQuery = LogQueryModel.ROOT;
    /**
     * Each key predicate embeds its key as a literal, so it adds no positional query argument;
     * argument arrays used with these predicates list only the values for newXxxArg placeholders,
     * e.g. {uniqueName, stringValue} for a name check plus a string value check. They are built
     * once per test instance, when its fields are initialised.
     */
    private IPredicate stringKeyPred = logQuery.stringExtensions().key()._eq(stringKey);
    private IPredicate largeStringKeyPred = logQuery.largeStringExtensions().key()._eq(largeStringKey);
    private IPredicate mediumStringKeyPred = logQuery.mediumStringExtensions().key()._eq(mediumStringKey);
    private IPredicate intKeyPred = logQuery.intExtensions().key()._eq(intKey);
    private IPredicate longKeyPred = logQuery.longExtensions().key()._eq(longKey);
    private IPredicate timestampKeyPred = logQuery.timestampExtensions().key()._eq(timestampKey);
    private IPredicate booleanKeyPred = logQuery.booleanExtensions().key()._eq(booleanKey);
    private IPredicate bigDecimalKeyPred = logQuery.bigDecimalExtensions().key()._eq(bigDecimalKey);

    public StateExtensionTest()
    {
    }

    /**
     * Passes the test case name up to the superclass.
     */
    public StateExtensionTest(String name)
    {
        super(name);
    }

    /**
     * Builds a Timestamp from the millisecond clock, so its nanosecond field holds only whole
     * milliseconds; values made here are later compared for equality after a save and fetch, which
     * they can only pass if storage keeps that precision.
     */
    protected Timestamp now()
    {
        return new Timestamp(System.currentTimeMillis());
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        logService = (ILogService)getService(ILogService.class);
        contributorService = (IContributorService)getService(IContributorService.class);
        // The item service comes from getRepoItemService rather than getService; several tests
        // call getRepoItemService() directly instead of using this field.
        repoItemService = getRepoItemService();
        queryService = (IQueryService)getService(IQueryService.class);
        // Asserting every lookup here makes a missing service fail in setup rather than as a
        // NullPointerException partway through a test.
        assertNotNull(logService);
        assertNotNull(repoItemService);
        assertNotNull(contributorService);
        assertNotNull(queryService);
    }

    /**
     * Saves a Log with all eight extension types set, then shows that a fetch limited to the
     * all-state-extensions property returns an incomplete item whose extensions are all readable,
     * while a fetch limited to the name property leaves every extension feature unset and makes
     * each extension setter on its working copy throw ImmutablePropertyException.
     */
    public void testPartialItemStateExtensions() throws TeamRepositoryException
    {
        IItemType logType = ILogVerticalFactory.LOG_ITEM_TYPE;
        Log log = (Log)logType.createItem();
        // A generated name so this log can be told apart from logs saved by other tests or runs.
        String uniqueName = uniqueName("Log");
        log.setName(uniqueName);
        log.setContextId(IContext.PUBLIC);

        // The returned object is the saved state; its handle is kept so the later fetches address
        // the same item whichever copy is in hand.
        Log savedLog = (Log) logService.save(log);
        assertNotNull(savedLog);
        IItemHandle logHandle = savedLog.getItemHandle();
        
        String stringValue = "Test Value ";
        String mediumStringValue = "Medium";
        String largeStringValue = 
            "The contract is different from the existing state extensions, in that " +
            "the value for a given key can be \"set\" to null, which is different " + 
            "from removing the key, or unsetting it.  For the getters on boolean " +
            "and int types, if the keys do not exist, default values of false and zero " +
            "will be returned, respectively.  For a client to differentiate this " +
            "from a state where the extension key does not exist, they would need " +
            "to use the \"isXxxExtension\" method.  This not really any different from " + 
            "determining if a null return value is a set value or the non-existence of " + 
            "the key.";
        int intValue = 5;
        // The current time in milliseconds is far above Integer.MAX_VALUE (2147483647), so this
        // value only comes back intact if the long extension keeps all 64 bits.
        long longValue = System.currentTimeMillis();
        boolean booleanValue = true;
        Timestamp timestampValue = now();
        // BigDecimal.valueOf(double) goes through Double.toString, so this is exactly 3.14 with
        // scale 2, not the long binary expansion that new BigDecimal(3.14) would produce.
        BigDecimal bigDecimalValue = BigDecimal.valueOf(3.14);
        
        // Extensions are written to a working copy of the saved log; the asserts right after the
        // setters check the in-memory copy before anything is stored.
        Log workingCopy = (Log) savedLog.getWorkingCopy();
        workingCopy.setStringExtension(stringKey, stringValue);
        workingCopy.setIntExtension(intKey, intValue);
        workingCopy.setLongExtension(longKey, longValue);
        workingCopy.setBooleanExtension(booleanKey, booleanValue);
        workingCopy.setMediumStringExtension(mediumStringKey, mediumStringValue);
        workingCopy.setLargeStringExtension(largeStringKey, largeStringValue);
        workingCopy.setTimestampExtension(timestampKey, timestampValue);
        workingCopy.setBigDecimalExtension(bigDecimalKey, bigDecimalValue);
        assertBooleanExtensionSet(workingCopy, booleanValue);
        assertStringExtensionSet(workingCopy,  stringValue);
        assertIntExtensionSet(workingCopy,  intValue);
        assertLongExtensionSet(workingCopy, longValue);
        assertMediumStringExtensionSet(workingCopy, mediumStringValue);
        assertLargeStringExtensionSet(workingCopy, largeStringValue);
        assertTimestampExtensionSet(workingCopy, timestampValue);
        assertBigDecimalExtensionSet(workingCopy, bigDecimalValue);

        // The save result is overwritten by the fetch below; from here on only the stored state is
        // checked.
        savedLog = (Log) logService.save(workingCopy);
        
        // fetch only the state extensions
        savedLog = (Log) getRepoItemService().fetchItem(logHandle, new String[]{"com.ibm.team.repository.item.allStateExtensions"});
        // Fetching only the extension property gives an incomplete item, yet every helper below
        // still passes, so that property alone brings back all eight extension maps with their
        // values.
        assertFalse(savedLog.isComplete());
        assertBooleanExtensionSet(savedLog, booleanValue);
        assertStringExtensionSet(savedLog, stringValue);
        assertIntExtensionSet(savedLog, intValue);
        assertLongExtensionSet(savedLog, longValue);
        assertMediumStringExtensionSet(savedLog, mediumStringValue);
        assertLargeStringExtensionSet(savedLog, largeStringValue);
        assertTimestampExtensionSet(savedLog, timestampValue);
        assertBigDecimalExtensionSet(savedLog, bigDecimalValue);

        // test immutable partial copy fetch
        savedLog = (Log) getRepoItemService().fetchItem(logHandle, new String[]{TestsPackage.eINSTANCE.getLog_Name().getName()});
        // A name-only fetch must carry no extension feature at all; the helper also asserts that
        // the item is incomplete.
        assertNoNewExtensionsFeaturesSet(savedLog);

        // test contract for immutable objects
        workingCopy = (Log) savedLog.getWorkingCopy();
        // The working copy of that partial item lacks the extension features, so a write to one
        // throws ImmutablePropertyException; reaching fail() means the write was wrongly accepted.
        try
        {
            workingCopy.setStringExtension(stringKey, stringValue);
            fail();
        }
        catch (ImmutablePropertyException ex)
        {
            // expected
        }

        // Each remaining setter is tried on a freshly fetched name-only copy, so every case starts
        // from the same partial state as the string case above.
        savedLog = (Log) getRepoItemService().fetchItem(logHandle, new String[]{TestsPackage.eINSTANCE.getLog_Name().getName()});
        workingCopy = (Log) savedLog.getWorkingCopy();
        try
        {
            workingCopy.setIntExtension(intKey, intValue);
            fail();
        }
        catch (ImmutablePropertyException ex)
        {
            // expected
        }

        savedLog = (Log) getRepoItemService().fetchItem(logHandle, new String[]{TestsPackage.eINSTANCE.getLog_Name().getName()});
        workingCopy = (Log) savedLog.getWorkingCopy();
        try
        {
            workingCopy.setLongExtension(longKey, longValue);
            fail();
        }
        catch (ImmutablePropertyException ex)
        {
            // expected
        }

        savedLog = (Log) getRepoItemService().fetchItem(logHandle, new String[]{TestsPackage.eINSTANCE.getLog_Name().getName()});
        workingCopy = (Log) savedLog.getWorkingCopy();
        try
        {
            workingCopy.setBooleanExtension(booleanKey, booleanValue);
            fail();
        }
        catch (ImmutablePropertyException ex)
        {
            // expected
        }
        savedLog = (Log) getRepoItemService().fetchItem(logHandle, new String[]{TestsPackage.eINSTANCE.getLog_Name().getName()});
        workingCopy = (Log) savedLog.getWorkingCopy();
        try
        {
            workingCopy.setMediumStringExtension(mediumStringKey, mediumStringValue);
            fail();
        }
        catch (ImmutablePropertyException ex)
        {
            // expected
        }

        savedLog = (Log) getRepoItemService().fetchItem(logHandle, new String[]{TestsPackage.eINSTANCE.getLog_Name().getName()});
        workingCopy = (Log) savedLog.getWorkingCopy();
        try
        {
            workingCopy.setLargeStringExtension(largeStringKey, largeStringValue);
            fail();
        }
        catch (ImmutablePropertyException ex)
        {
            // expected
        }

        savedLog = (Log) getRepoItemService().fetchItem(logHandle, new String[]{TestsPackage.eINSTANCE.getLog_Name().getName()});
        workingCopy = (Log) savedLog.getWorkingCopy();
        try
        {
            workingCopy.setTimestampExtension(timestampKey, timestampValue);
            fail();
        }
        catch (ImmutablePropertyException ex)
        {
            // expected
        }

        savedLog = (Log) getRepoItemService().fetchItem(logHandle, new String[]{TestsPackage.eINSTANCE.getLog_Name().getName()});
        workingCopy = (Log) savedLog.getWorkingCopy();
        try
        {
            workingCopy.setBigDecimalExtension(bigDecimalKey, bigDecimalValue);
            fail();
        }
        catch (ImmutablePropertyException ex)
        {
            // expected
        }

    }

    /**
     * Checks the EMF isSet flag of each of the eight extension map features rather than single
     * keys, so it fails if a fetch brings any extension data at all, under any key.
     */
    private void assertNoNewExtensionsFeaturesSet(Log savedLog)
    {
        assertFalse(savedLog.isComplete());
        assertFalse(savedLog.isSetBooleanExtensions());
        assertFalse(savedLog.isSetIntExtensions());
        assertFalse(savedLog.isSetLargeStringExtensions());
        assertFalse(savedLog.isSetLongExtensions());
        assertFalse(savedLog.isSetMediumStringExtensions());
        assertFalse(savedLog.isSetStringExtensions());
        assertFalse(savedLog.isSetTimestampExtensions());
        assertFalse(savedLog.isSetBigDecimalExtensions());
    }

    /**
     * Sets five of the eight types on one log, confirms getExtensionKeys reports exactly those
     * five keys after a complete fetch, and then shows that a key already holding one type cannot
     * be written through the setter of another type.
     */
    public void testExtensionKeys() throws Exception
    {
        IItemType logType = ILogVerticalFactory.LOG_ITEM_TYPE;
        Log log = (Log)logType.createItem();
        String uniqueName = uniqueName("Log");
        log.setName(uniqueName);
        log.setContextId(IContext.PUBLIC);

        Log savedLog = (Log) logService.save(log);
        assertNotNull(savedLog);
        IItemHandle logHandle = savedLog.getItemHandle();
        
        String stringValue = "Test Value ";
        int intValue = 5;
        long longValue = System.currentTimeMillis();
        boolean booleanValue = true;
        double value = 1.1119;
        // valueOf goes through Double.toString, so the stored value is exactly 1.1119.
        BigDecimal bigDecimal = BigDecimal.valueOf(value);

        Log workingCopy = (Log) savedLog.getWorkingCopy();
        workingCopy.setStringExtension(stringKey, stringValue);
        workingCopy.setIntExtension(intKey, intValue);
        workingCopy.setLongExtension(longKey, longValue);
        workingCopy.setBooleanExtension(booleanKey, booleanValue);
        workingCopy.setBigDecimalExtension(bigDecimalKey, bigDecimal);
        assertBooleanExtensionSet(workingCopy, booleanValue);
        assertStringExtensionSet(workingCopy,  stringValue);
        assertIntExtensionSet(workingCopy,  intValue);
        assertLongExtensionSet(workingCopy, longValue);
        assertBigDecimalExtensionSet(workingCopy,bigDecimal);
        // The three types never written report their fixed key as not set on the working copy.
        assertFalse(workingCopy.isTimestampExtensionSet(timestampKey));
        assertFalse(workingCopy.isLargeStringExtensionSet(largeStringKey));
        assertFalse(workingCopy.isMediumStringExtensionSet(mediumStringKey));

        savedLog = (Log) logService.save(workingCopy);
        
        // A COMPLETE fetch returns every property, so getExtensionKeys can see all stored
        // extension maps.
        savedLog = (Log) getRepoItemService().fetchItem(logHandle, IRepositoryItemService.COMPLETE);
        assertBooleanExtensionSet(savedLog, booleanValue);
        assertStringExtensionSet(savedLog, stringValue);
        assertIntExtensionSet(savedLog, intValue);
        assertLongExtensionSet(savedLog, longValue);
        assertBigDecimalExtensionSet(workingCopy,bigDecimal);
        assertFalse(savedLog.isTimestampExtensionSet(timestampKey));
        assertFalse(savedLog.isLargeStringExtensionSet(largeStringKey));
        assertFalse(workingCopy.isMediumStringExtensionSet(mediumStringKey));
        
        // The key set spans all typed maps: booleanKey, stringKey, intKey, longKey and
        // bigDecimalKey make 5, while timestamp, medium string and large string were never written
        // and add nothing.
        Set<String> keys = savedLog.getExtensionKeys();
        assertEquals(5, keys.size());
        assertTrue(keys.contains(booleanKey));
        assertTrue(keys.contains(stringKey));
        assertTrue(keys.contains(intKey));
        assertTrue(keys.contains(longKey));
        assertTrue(keys.contains(bigDecimalKey));
        
        // setting boolean with string key
        workingCopy = (Log) savedLog.getWorkingCopy();
        try
        {
        	// stringKey already maps to a string, so writing it as a boolean throws
        	// IllegalStateException; once stored, a key keeps a single type on the item.
        	workingCopy.setBooleanExtension(stringKey, false);
        	fail();
        }
        catch (IllegalStateException e)
        {
        	//should fail
        }
        
        // setting string with boolean key
        try
        {
        	// A null value is refused as well, so the check is on the type the key already has,
        	// not on the value passed in.
        	workingCopy.setStringExtension(booleanKey, null);
        	fail();
        }
        catch (IllegalStateException e)
        {
        	//should fail
        }
        
        
        // setting int with boolean key 
        try
        {
        	workingCopy.setIntExtension(booleanKey, 0);
        	fail();
        }
        catch (IllegalStateException e)
        {
        	//should fail
        }
        
        // setting long with string key 
        try
        {
        	// A long setter with value 0 also fails on a string key; passing a default-looking
        	// value does not get round the type check.
        	workingCopy.setLongExtension(stringKey, 0);
        	fail();
        }
        catch (IllegalStateException e)
        {
        	//should fail
        }
        
        // setting mediumString with string key 
        try
        {
        	workingCopy.setMediumStringExtension(stringKey, null);
        	fail();
        }
        catch (IllegalStateException e)
        {
        	//should fail
        }
        
        // setting largeString with string key 
        try
        {
        	workingCopy.setLargeStringExtension(stringKey, null);
        	fail();
        }
        catch (IllegalStateException e)
        {
        	//should fail
        }
     // setTimestamp with string key 
        try
        {
        	workingCopy.setTimestampExtension(stringKey, null);
        	fail();
        }
        catch (IllegalStateException e)
        {
        	//should fail
        }
        
        // setBigDecimal with string key 
        try
        {
        	workingCopy.setBigDecimalExtension(stringKey, null);
        	fail();
        }
        catch (IllegalStateException e)
        {
        	//should fail
        }     
    }
    
    /**
     * Runs three save-and-fetch rounds on one log. Round one sets four types and queries them by
     * key and value while the other four keys are shown absent; round two adds the other four,
     * sets the string value to null and unsets the boolean; round three sets the five object types
     * to null. The queries show that a null value still leaves its key findable while an unset key
     * is not.
     */
    public void testStateExtensionsForLog() throws TeamRepositoryException
    {
        IItemType logType = ILogVerticalFactory.LOG_ITEM_TYPE;
        Log log = (Log)logType.createItem();
        String uniqueName = uniqueName("Log");
        log.setName(uniqueName);
        log.setContextId(IContext.PUBLIC);

        Log savedLog = (Log) logService.save(log);
        assertNotNull(savedLog);
        IItemHandle logHandle = savedLog.getItemHandle();
        
        String stringValue = "Test Value ";
        String mediumStringValue = "Medium";
        String largeStringValue = 
            "The contract is different from the existing state extensions, in that " +
            "the value for a given key can be \"set\" to null, which is different " + 
            "from removing the key, or unsetting it.  For the getters on boolean " +
            "and int types, if the keys do not exist, default values of false and zero " +
            "will be returned, respectively.  For a client to differentiate this " +
            "from a state where the extension key does not exist, they would need " +
            "to use the \"isXxxExtension\" method.  This not really any different from " + 
            "determining if a null return value is a set value or the non-existence of " + 
            "the key.";
        int intValue = 5;
        long longValue = System.currentTimeMillis();
        boolean booleanValue = true;
        Timestamp timestampValue = now();
        BigDecimal bigDecimalValue = BigDecimal.valueOf(3.14);

        Log workingCopy = (Log) savedLog.getWorkingCopy();
        workingCopy.setStringExtension(stringKey, stringValue);
        workingCopy.setIntExtension(intKey, intValue);
        workingCopy.setLongExtension(longKey, longValue);
        workingCopy.setBooleanExtension(booleanKey, booleanValue);
        assertBooleanExtensionSet(workingCopy, booleanValue);
        assertStringExtensionSet(workingCopy,  stringValue);
        assertIntExtensionSet(workingCopy,  intValue);
        assertLongExtensionSet(workingCopy, longValue);
        assertFalse(workingCopy.isTimestampExtensionSet(timestampKey));
        assertFalse(workingCopy.isLargeStringExtensionSet(largeStringKey));
        assertFalse(workingCopy.isMediumStringExtensionSet(mediumStringKey));
        assertFalse(workingCopy.isBigDecimalExtensionSet(bigDecimalKey));

        savedLog = (Log) logService.save(workingCopy);
        
        savedLog = (Log) getRepoItemService().fetchItem(logHandle, IRepositoryItemService.COMPLETE);
        assertBooleanExtensionSet(savedLog, booleanValue);
        assertStringExtensionSet(savedLog, stringValue);
        assertIntExtensionSet(savedLog, intValue);
        assertLongExtensionSet(savedLog, longValue);
        assertFalse(savedLog.isTimestampExtensionSet(timestampKey));
        assertFalse(savedLog.isLargeStringExtensionSet(largeStringKey));
        assertFalse(savedLog.isMediumStringExtensionSet(mediumStringKey));
        assertFalse(savedLog.isBigDecimalExtensionSet(bigDecimalKey));

        // lets query based on key / value.
        LogQueryModel l = LogQueryModel.ROOT;
        // Each newStringArg, newBooleanArg or similar call on q appends a positional placeholder;
        // queryItems fills them in creation order from the Object array, so that array must match
        // both their count and their order.
        IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // The placeholders here are the name and then the string value; stringKeyPred carries its
        // key as a literal, so the arguments are {uniqueName, stringValue}. A page of 100 is ample
        // because the name narrows the result to this log.
        q.filter(l.name()._eq(q.newStringArg())._and(stringKeyPred._and(l.stringExtensions().value()._eq(q.newStringArg()))));
        IItemQueryPage page = queryService.queryItems(q, new Object[]{uniqueName,stringValue}, 100);
        // assertExpectedHandleFound requires exactly one hit and that it is this log.
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // booleanValue is autoboxed to Boolean to fill the boolean placeholder.
        q.filter(l.name()._eq(q.newStringArg())._and(booleanKeyPred._and(l.booleanExtensions().value()._eq(q.newBooleanArg()))));
        page = queryService.queryItems(q, new Object[]{uniqueName,booleanValue}, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // intValue is autoboxed to Integer for the integer placeholder.
        q.filter(l.name()._eq(q.newStringArg())._and(intKeyPred._and(l.intExtensions().value()._eq(q.newIntegerArg()))));
        page = queryService.queryItems(q, new Object[]{uniqueName,intValue}, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // longValue is autoboxed to Long for the long placeholder.
        q.filter(l.name()._eq(q.newStringArg())._and(longKeyPred._and(l.longExtensions().value()._eq(q.newLongArg()))));
        page = queryService.queryItems(q, new Object[]{uniqueName,longValue}, 100);
        assertExpectedHandleFound(logHandle, page);

        // this result set should be zero, since timestamp has not been set yet
        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // With no value clause the key predicate alone decides; the timestamp key has not been
        // written yet, so no log with this name matches.
        q.filter(l.name()._eq(q.newStringArg())._and(timestampKeyPred));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertTrue(page.getSize() == 0);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // The medium string key is likewise unwritten, so the page is empty.
        q.filter(l.name()._eq(q.newStringArg())._and(mediumStringKeyPred));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertTrue(page.getSize() == 0);

        // this result set should be zero, since bigDecimal extension has not been set.
        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        q.filter(l.name()._eq(q.newStringArg())._and(bigDecimalKeyPred));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertTrue(page.getSize() == 0);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        q.filter(l.name()._eq(q.newStringArg())._and(largeStringKeyPred));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertTrue(page.getSize() == 0);

        // The round-two working copy comes from the complete fetch, so it keeps the four round-one
        // keys beside the four being added.
        workingCopy = (Log) savedLog.getWorkingCopy();
        workingCopy.setTimestampExtension(timestampKey, timestampValue);
        workingCopy.setLargeStringExtension(largeStringKey, largeStringValue);
        workingCopy.setMediumStringExtension(mediumStringKey, mediumStringValue);
        workingCopy.setBigDecimalExtension(bigDecimalKey, bigDecimalValue);
        
        // unset and set to null
        workingCopy.setStringExtension(stringKey, null);
        workingCopy.unsetBooleanExtension(booleanKey);
        savedLog = (Log) logService.save(workingCopy);
        savedLog = (Log) getRepoItemService().fetchItem(logHandle, IRepositoryItemService.COMPLETE);

        assertFalse(savedLog.isBooleanExtensionSet(booleanKey));
        // After unset the boolean getter falls back to false instead of failing.
        assertEquals(false, savedLog.getBooleanExtension(booleanKey));

        // assertStringExtensionSet still passes with an expected null: the feature and key exist
        // and the getter returns null.
        assertStringExtensionSet(savedLog, null);

        // Keys not touched in round two keep their round-one values through the save.
        assertIntExtensionSet(savedLog, intValue);
        assertLongExtensionSet(savedLog, longValue);
        assertTimestampExtensionSet(savedLog, timestampValue);
        assertLargeStringExtensionSet(savedLog, largeStringValue);
        assertMediumStringExtensionSet(savedLog, mediumStringValue);
        assertBigDecimalExtensionSet(savedLog, bigDecimalValue);

        // Test extensionKey
        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // Nothing restricts this by name, so any Log holding stringKey matches, including those
        // from other tests or earlier runs; only a non-empty page is required.
        q.filter(l.stringExtensions()._keyExists(q.newStringArg()));
        page = queryService.queryItems(q, new Object[]{stringKey}, 100);
        assertTrue(page.getSize() > 0);

        // Test extensionKey
        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // _keyExists with a literal key adds no placeholder, so the name is the only argument.
        q.filter(l.name()._eq(q.newStringArg())._and(l.intExtensions()._keyExists(intKey)));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // Here the key is a placeholder created after the name placeholder, so the arguments are
        // {uniqueName, longKey}.
        q.filter(l.name()._eq(q.newStringArg())._and(l.longExtensions()._keyExists(q.newStringArg())));
        page = queryService.queryItems(q, new Object[]{uniqueName, longKey }, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // Like the stringKey check above, no name filter is applied, so only a non-empty page is
        // required.
        q.filter(l.timestampExtensions()._keyExists(q.newStringArg()));
        page = queryService.queryItems(q, new Object[]{ timestampKey }, 100);
        assertTrue(page.getSize() > 0);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // A key never written on this log yields no rows even though the log does hold another
        // medium string key.
        q.filter(l.name()._eq(q.newStringArg())._and(l.mediumStringExtensions()._keyExists("bogus key name")));
        page = queryService.queryItems(q, new Object[]{ uniqueName }, 100);
        assertTrue(page.getSize() == 0); // bogus key name

        // Test bigDecimalExtension extensionKey
        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        q.filter(l.name()._eq(q.newStringArg())._and(l.bigDecimalExtensions()._keyExists(bigDecimalKey)));
        page = queryService.queryItems(q, new Object[]{ uniqueName }, 100);
        assertExpectedHandleFound(logHandle, page);

        // Test largeStringExtension extensionKey
        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // LogQueryModel.ROOT is the same object as l, so this filter is equivalent to using
        // l.largeStringExtensions().
        q.filter(l.name()._eq(q.newStringArg())._and(LogQueryModel.ROOT.largeStringExtensions()._keyExists(largeStringKey)));
        page = queryService.queryItems(q, new Object[]{ uniqueName }, 100);
        assertExpectedHandleFound(logHandle, page);

        // non-exists extension
        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // A large string key that no item was given finds nothing for this name.
        q.filter( l.name()._eq(q.newStringArg())._and(LogQueryModel.ROOT.largeStringExtensions()._keyExists("non existent key")));
        page = queryService.queryItems(q, new Object[]{ uniqueName }, 100);
        assertTrue(page.getSize() == 0);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // stringKey was set to null in round two, so the value-is-null clause matches while the
        // key predicate still requires the key to exist.
        q.filter(l.name()._eq(q.newStringArg())._and(stringKeyPred._and(l.stringExtensions().value()._isNull())));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertExpectedHandleFound(logHandle, page);

        //lets query based on key / value still works 
        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // The int and long values from round one were carried through round two, so their
        // key/value queries still find the log.
        q.filter(l.name()._eq(q.newStringArg())._and(intKeyPred._and(l.intExtensions().value()._eq(q.newIntegerArg()))));
        page = queryService.queryItems(q, new Object[]{uniqueName,intValue}, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        q.filter(l.name()._eq(q.newStringArg())._and(longKeyPred._and(l.longExtensions().value()._eq(q.newLongArg()))));
        page = queryService.queryItems(q, new Object[]{uniqueName,longValue}, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // The timestamp came from now() with millisecond precision and must compare equal after
        // storage for this exact-match query to find the log.
        q.filter(l.name()._eq(q.newStringArg())._and(timestampKeyPred._and(l.timestampExtensions().value()._eq(q.newDateTimeArg()))));
        page = queryService.queryItems(q, new Object[]{uniqueName,timestampValue}, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // _inValues takes its key and candidate list as literals, and mediumStringKeyPred is
        // literal too, so the name is the only argument.
        q.filter(l.name()._eq(q.newStringArg())._and(mediumStringKeyPred._and(l.mediumStringExtensions()._inValues(mediumStringKey, new String[]{mediumStringValue}))));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        q.filter(l.name()._eq(q.newStringArg())._and(l.mediumStringExtensions()._keyExists(mediumStringKey)));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // The same medium string value matched through a placeholder instead of a literal list.
        q.filter(l.name()._eq(q.newStringArg())._and(mediumStringKeyPred._and(l.mediumStringExtensions().value()._eq(q.newStringArg()))));
        page = queryService.queryItems(q, new Object[]{uniqueName,mediumStringValue}, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // The BigDecimal stored as 3.14 is matched through an exact-value placeholder filled with
        // the same object.
        q.filter(l.name()._eq(q.newStringArg())._and(bigDecimalKeyPred._and(l.bigDecimalExtensions().value()._eq(q.newBigDecimalArg()))));
        page = queryService.queryItems(q, new Object[]{uniqueName,bigDecimalValue}, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        q.filter(l.name()._eq(q.newStringArg())._and(bigDecimalKeyPred._and(l.bigDecimalExtensions().value()._eq(q.newBigDecimalArg()))));
        page = queryService.queryItems(q, new Object[]{uniqueName,bigDecimalValue}, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // For the large string type only key presence is queried here, with no value comparison.
        q.filter(l.name()._eq(q.newStringArg())._and(largeStringKeyPred));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertExpectedHandleFound(logHandle, page);

        // boolean extension has been unset
        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // booleanKey was unset in round two, so requiring the key excludes this log entirely.
        q.filter(l.name()._eq(q.newStringArg())._and(booleanKeyPred));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertTrue(page.getSize() == 0);

        // set to null
        workingCopy = (Log) savedLog.getWorkingCopy();
        workingCopy.setTimestampExtension(timestampKey, null);
        workingCopy.setLargeStringExtension(largeStringKey, null);
        workingCopy.setMediumStringExtension(mediumStringKey, null);
        workingCopy.setStringExtension(stringKey, null);
        workingCopy.setBigDecimalExtension(bigDecimalKey, null);
        savedLog = (Log) logService.save(workingCopy);
        savedLog = (Log) getRepoItemService().fetchItem(logHandle, IRepositoryItemService.COMPLETE);

        // Each key set to null still reports its feature and key as set, with null from the
        // getter.
        assertStringExtensionSet(savedLog, null);
        assertTimestampExtensionSet(savedLog, null);
        assertLargeStringExtensionSet(savedLog, null);
        assertMediumStringExtensionSet(savedLog, null);
        assertBigDecimalExtensionSet(savedLog, null);
        
        // keys set to null values can still be queried
        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        q.filter(l.name()._eq(q.newStringArg())._and(stringKeyPred._and(l.stringExtensions().value()._isNull())));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        q.filter(l.name()._eq(q.newStringArg())._and(timestampKeyPred._and(l.timestampExtensions().value()._isNull())));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        q.filter(l.name()._eq(q.newStringArg())._and(mediumStringKeyPred._and(l.mediumStringExtensions().value()._isNull())));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        q.filter(l.name()._eq(q.newStringArg())._and(bigDecimalKeyPred._and(l.bigDecimalExtensions().value()._isNull())));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertExpectedHandleFound(logHandle, page);

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // The large string key stays present after its value was set to null.
        q.filter(l.name()._eq(q.newStringArg())._and(largeStringKeyPred));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertExpectedHandleFound(logHandle, page);

        // boolean extension is still unset
        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // Round three did not touch booleanKey, so it stays absent.
        q.filter(l.name()._eq(q.newStringArg())._and(booleanKeyPred));
        page = queryService.queryItems(q, new Object[]{uniqueName}, 100);
        assertTrue(page.getSize() == 0);
    }

    /**
     * Checks three levels: the EMF feature for the medium string map is set, the fixed
     * mediumStringKey is present in it, and its value equals the expected one; an expected null
     * passes only when the getter returns null for a key that exists.
     */
    private void assertMediumStringExtensionSet(Log savedLog, String mediumStringValue)
    {
        assertTrue(((EObject) savedLog).eIsSet(RepositoryPackage.eINSTANCE.getItem_MediumStringExtensions()));
        assertTrue(savedLog.isMediumStringExtensionSet(mediumStringKey));
        assertEquals(mediumStringValue, savedLog.getMediumStringExtension(mediumStringKey));
    }
    /**
     * The same three-level check for the large string map under largeStringKey.
     */
    private void assertLargeStringExtensionSet(Log savedLog, String largeStringValue)
    {
        assertTrue(((EObject) savedLog).eIsSet(RepositoryPackage.eINSTANCE.getItem_LargeStringExtensions()));
        assertTrue(savedLog.isLargeStringExtensionSet(largeStringKey));
        assertEquals(largeStringValue, savedLog.getLargeStringExtension(largeStringKey));
    }
    /**
     * BigDecimal.equals also compares scale, so 3.14 and 3.140 would differ here; the value must
     * come back with the scale it was saved with.
     */
    private void assertBigDecimalExtensionSet(Log savedLog, BigDecimal bigDecimalValue)
    {
        assertTrue(((EObject) savedLog).eIsSet(RepositoryPackage.eINSTANCE.getItem_BigDecimalExtensions()));
        assertTrue(savedLog.isBigDecimalExtensionSet(bigDecimalKey));
        assertEquals(bigDecimalValue, savedLog.getBigDecimalExtension(bigDecimalKey));
    }
    /**
     * Timestamp equality includes the nanosecond field, so the stored value must return with the
     * same millisecond-derived nanos that were written.
     */
    private void assertTimestampExtensionSet(Log savedLog, Timestamp timestampValue)
    {
        assertTrue(((EObject) savedLog).eIsSet(RepositoryPackage.eINSTANCE.getItem_TimestampExtensions()));
        assertTrue(savedLog.isTimestampExtensionSet(timestampKey));
        assertEquals(timestampValue, savedLog.getTimestampExtension(timestampKey));
    }
    /**
     * The long overload of assertEquals compares the exact primitive values.
     */
    private void assertLongExtensionSet(Log savedLog, long longValue)
    {
        assertTrue(((EObject) savedLog).eIsSet(RepositoryPackage.eINSTANCE.getItem_LongExtensions()));
        assertTrue(savedLog.isLongExtensionSet(longKey));
        assertEquals(longValue, savedLog.getLongExtension(longKey));
    }
    /**
     * Only the fixed intKey is inspected; other int keys on the item are ignored.
     */
    private void assertIntExtensionSet(Log savedLog, int intValue)
    {
        assertTrue(((EObject) savedLog).eIsSet(RepositoryPackage.eINSTANCE.getItem_IntExtensions()));
        assertTrue(savedLog.isIntExtensionSet(intKey));
        assertEquals(intValue, savedLog.getIntExtension(intKey));
    }
    /**
     * An expected null passes only when stringKey exists and maps to null, not when the key is
     * missing, because the isStringExtensionSet check comes first.
     */
    private void assertStringExtensionSet(Log savedLog, String stringValue)
    {
        assertTrue(((EObject) savedLog).eIsSet(RepositoryPackage.eINSTANCE.getItem_StringExtensions()));
        assertTrue(savedLog.isStringExtensionSet(stringKey));
        assertEquals(stringValue, savedLog.getStringExtension(stringKey));
    }
    /**
     * An unset key would give false from the getter, so the isBooleanExtensionSet check is what
     * separates a stored false from a missing key.
     */
    private void assertBooleanExtensionSet(Log savedLog, boolean booleanValue)
    {
        assertTrue(((EObject) savedLog).eIsSet(RepositoryPackage.eINSTANCE.getItem_BooleanExtensions()));
        assertTrue(savedLog.isBooleanExtensionSet(booleanKey));
        assertEquals(booleanValue, savedLog.getBooleanExtension(booleanKey));
    }
    /**
     * Uses getSize, the number of handles on this page, and requires exactly one, so the query
     * must already be narrowed to this log; the single handle is compared by item id, not by saved
     * state.
     */
    private void assertExpectedHandleFound(IItemHandle logHandle, IItemQueryPage page)
    {
        assertTrue(page.getSize() == 1);
        IItemHandle actual = (IItemHandle)page.getItemHandles().get(0);
        assertTrue(logHandle.sameItemId(actual));
    }

    /**
     * Tries every extension setter and unsetter on a contributor working copy, tolerating
     * UnsupportedOperationException from each, then saves and fetches it. The closing asserts
     * require that none of the eight extension features is set on the fetched contributor, whether
     * the calls threw or not.
     */
    public void testContributorStateExtensions() throws TeamRepositoryException
    {
        IContributor contributor = (IContributor) IContributor.ITEM_TYPE.createItem();
        // The millisecond clock makes the name distinct, and it is reused for the user id and
        // email address, which are therefore distinct too.
        contributor.setName("contributor" + System.currentTimeMillis());
        contributor.setUserId(contributor.getName());
        contributor.setEmailAddress(contributor.getName());
        IContributor savedContributor = (IContributor)contributorService.saveContributor(contributor);
        assertNotNull(savedContributor);

        // The cast to IExtensibleItem gives access to the extension setters declared there.
        IExtensibleItem contributorWorkingCopy = (IExtensibleItem)savedContributor.getWorkingCopy();
        try
        {
            // An UnsupportedOperationException is swallowed; any other exception type propagates
            // and ends the test.
            contributorWorkingCopy.setStringExtension("Test Key1", "Test Value 1");
        }
        catch (UnsupportedOperationException e)
        {
        }
        try
        {
            contributorWorkingCopy.setMediumStringExtension("Test Key2", "Test Value 2");
        }
        catch (UnsupportedOperationException e)
        {
        }
        try
        {
            contributorWorkingCopy.setIntExtension("Test Key3", 5);
        }
        catch (UnsupportedOperationException e)
        {
        }
        try
        {
            contributorWorkingCopy.setLongExtension("Test Key4", 5l);
        }
        catch (UnsupportedOperationException e)
        {
        }
        try
        {
            contributorWorkingCopy.setLargeStringExtension("Test Key5", "Test Value 3");
        }
        catch (UnsupportedOperationException e)
        {
        }
        try
        {
            contributorWorkingCopy.setBooleanExtension("Test Key6", true);
        }
        catch (UnsupportedOperationException e)
        {
        }
        try
        {
            contributorWorkingCopy.setTimestampExtension("Test Key7", now());
        }
        catch (UnsupportedOperationException e)
        {
        }
        try
        {
            contributorWorkingCopy.setBigDecimalExtension("Test Key8", BigDecimal.valueOf(3.14));
        }
        catch (UnsupportedOperationException e)
        {
        }

        //unset
        try
        {
            // The unset calls are also each wrapped, so a refusal of one does not stop the rest.
            contributorWorkingCopy.unsetStringExtension("Test Key1");
        }
        catch (UnsupportedOperationException e)
        {
        }
        try
        {
            contributorWorkingCopy.unsetIntExtension("Test Key2");
        }
        catch (UnsupportedOperationException e)
        {
        }
        try
        {
            contributorWorkingCopy.unsetLongExtension("Test Key2");
        }
        catch (UnsupportedOperationException e)
        {
        }
        try
        {
            contributorWorkingCopy.unsetLargeStringExtension("Test Key3");
        }
        catch (UnsupportedOperationException e)
        {
        }
        try
        {
            contributorWorkingCopy.unsetBooleanExtension("Test Key4");
        }
        catch (UnsupportedOperationException e)
        {
        }
        try
        {
            contributorWorkingCopy.unsetTimestampExtension("Test Key5");
        }
        catch (UnsupportedOperationException e)
        {
        }
        try
        {
            contributorWorkingCopy.unsetBigDecimalExtension("Test Key5");
        }
        catch (UnsupportedOperationException e)
        {
        }
        try
        {
            contributorWorkingCopy.unsetMediumStringExtension("Test Key5");
        }
        catch (UnsupportedOperationException e)
        {
        }
        // Saved after all attempts so that anything the calls did manage to store would show up in
        // the fetch.
        contributorService.saveContributor((IContributor)contributorWorkingCopy);

        IContributor fetchedContributor = (IContributor)repoItemService.fetchItem(contributor, null);
        assertNotNull(fetchedContributor);
        // Each assert reads the raw EMF feature flag, so it does not depend on the contributor
        // exposing extension getters.
        assertFalse(((EObject) fetchedContributor).eIsSet(RepositoryPackage.eINSTANCE.getItem_StringExtensions()));
        assertFalse(((EObject) fetchedContributor).eIsSet(RepositoryPackage.eINSTANCE.getItem_IntExtensions()));
        assertFalse(((EObject) fetchedContributor).eIsSet(RepositoryPackage.eINSTANCE.getItem_LongExtensions()));
        assertFalse(((EObject) fetchedContributor).eIsSet(RepositoryPackage.eINSTANCE.getItem_BooleanExtensions()));
        assertFalse(((EObject) fetchedContributor).eIsSet(RepositoryPackage.eINSTANCE.getItem_TimestampExtensions()));
        assertFalse(((EObject) fetchedContributor).eIsSet(RepositoryPackage.eINSTANCE.getItem_LargeStringExtensions()));
        assertFalse(((EObject) fetchedContributor).eIsSet(RepositoryPackage.eINSTANCE.getItem_MediumStringExtensions()));
        assertFalse(((EObject) fetchedContributor).eIsSet(RepositoryPackage.eINSTANCE.getItem_BigDecimalExtensions()));
    }

    /**
     * Stores one string extension under a generated key with a generated value, then queries by
     * key alone and by value alone with no name filter; both strings are generated for this call,
     * so exactly one log is expected from either query.
     */
    public void testStateExtensionsQuery() throws Exception
    {
        IItemType logType = ILogVerticalFactory.LOG_ITEM_TYPE;
        Log log = (Log)logType.createItem();
        log.setName(uniqueName("Log"));
        log.setContextId(IContext.PUBLIC);

        Log savedLog = (Log) logService.save(log);
        assertNotNull(savedLog);
        
        Log workingCopy = (Log) savedLog.getWorkingCopy();
        String key = uniqueName("Test Key");
        String value = uniqueName("Test Value");
        workingCopy.setStringExtension(key, value);
        // The saved result is not kept; the queries below compare against savedLog by item id
        // only.
        logService.save(workingCopy);

        LogQueryModel l = LogQueryModel.ROOT;
        IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        q.filter(l.stringExtensions().key()._eq(q.newStringArg()));
        
        IItemQueryPage page = queryService.queryItems(q, new Object[]{key}, 512);
        // A count of one relies on the generated key appearing on no other item.
        assertTrue(page.getResultSize() == 1);
        // sameItemId compares item identity, so the earlier handle matches even though a newer
        // state was saved afterwards.
        assertTrue(((IItemHandle)page.getItemHandles().get(0)).sameItemId(savedLog));

        q = (IItemQuery) IItemQuery.FACTORY.newInstance(l);
        // The value placeholder is compared against every string extension entry, whatever its
        // key.
        q.filter(l.stringExtensions().value()._eq(q.newStringArg()));
        
        page = queryService.queryItems(q, new Object[]{value}, 512);
        assertTrue(page.getResultSize() == 1);
        assertTrue(((IItemHandle)page.getItemHandles().get(0)).sameItemId(savedLog));
    }
    
    /**
     * Creates and saves a public Log with a generated name and returns the saved item; callers
     * take a working copy before setting extensions on it.
     */
    private Log getLog() throws TeamRepositoryException {
        IItemType logType = ILogVerticalFactory.LOG_ITEM_TYPE;
        Log log = (Log)logType.createItem();
        log.setName(uniqueName("Log"));
        log.setContextId(IContext.PUBLIC);

        return (Log) logService.save(log);
    }
    
    /**
     * Puts two generated keys with generated values on one log and ANDs one predicate per key,
     * running each operator with the key, the value, both or neither as placeholders, first on the
     * generated model and then on the dynamic model. The generated keys exist only on this log, so
     * each two-key filter that holds for it should return just this log.
     */
    public void testMultiStringStateExtensionQuery() throws TeamRepositoryException {
    	Log savedLog = getLog();
        Log workingCopy = (Log) savedLog.getWorkingCopy();
        
        String key1 = uniqueName("Key1");
        String value1 = uniqueName("Value1");
        workingCopy.setStringExtension(key1, value1);
        
        String key2 = uniqueName("Key2");
        String value2 = uniqueName("Value2");
        workingCopy.setStringExtension(key2, value2);
        logService.save(workingCopy);
        LogQueryModel model = LogQueryModel.ROOT;
        
        // exists, eq, neq, inValues, isNull and wildcards (like, ignoreCaseLike)

        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Java evaluates arguments left to right, so the placeholders are created as key and value
        // for k1Filter and then the key for k2Filter; the array {key1, value1, key2} follows that
        // order.
        IPredicate k1Filter =  model.stringExtensions()._eqKeyValue(query.newStringArg(), query.newStringArg());
        IPredicate k2Filter = model.stringExtensions()._eqKeyValue(query.newStringArg(), value2);
        query.filter(k1Filter
                		._and(k2Filter));

        // value2 is a literal inside k2Filter, so it is absent from the argument array.
        IItemQueryPage page = queryService.queryItems(query, new Object[]{key1, value1, key2}, 512);
        assertTrue(page.getSize() > 0);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // stringKey is a shared fixed key, so this matches any log saved with it by any test; the
        // test asks only for a non-empty page and passes no arguments.
        k1Filter = model.stringExtensions()._keyExists(stringKey);
        query.filter(k1Filter);
        page = queryService.queryItems(query, new Object[]{}, 512);
        assertTrue(page.getSize() > 0);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Negated existence of a key no item uses matches every Log, so at least this test's log
        // qualifies.
        k1Filter = model.stringExtensions()._keyExists(query.newStringArg())._not();
        query.filter(k1Filter);
        page = queryService.queryItems(query, new Object[]{"a non-existent key"}, 512);
        assertTrue(page.getSize() > 0);

        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // A literal key with a value placeholder, so value1 is the only argument.
        k1Filter =  model.stringExtensions()._eqKeyValue(key1, query.newStringArg());
        k2Filter = model.stringExtensions()._eqKeyValue(key2, value2);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{value1}, 512);
        // assertResults requires exactly this one log.
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Worked case: key1 holds value1 and is required not to equal value2, which holds; key2
        // holds value2 and is required not to equal value1, which holds; so both sides are true
        // for this log.
        k1Filter =  model.stringExtensions()._notEqKeyValue(query.newStringArg(), query.newStringArg());
        k2Filter = model.stringExtensions()._notEqKeyValue(query.newStringArg(), value1);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1,value2, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // The same inequalities with literal keys, leaving value2 as the only placeholder.
        k1Filter =  model.stringExtensions()._notEqKeyValue(key1, query.newStringArg());
        k2Filter = model.stringExtensions()._notEqKeyValue(key2, value1);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // The first pattern is a literal and matches only if the generated value under key1 begins
        // with Val. The second pattern is a placeholder filled with value2 itself, which has no
        // wildcard and so acts as an exact match; arguments are key1, key2, value2.
        k1Filter =  model.stringExtensions()._like(query.newStringArg(), "Val%");
        k2Filter = model.stringExtensions()._like(query.newStringArg(), query.newStringArg());
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1, key2, value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // As above with a lower-case pattern, which still matches because case is ignored.
        k1Filter =  model.stringExtensions()._ignoreCaseLike(query.newStringArg(), "val%");
        k2Filter = model.stringExtensions()._ignoreCaseLike(query.newStringArg(), query.newStringArg());
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1, key2, value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
      
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Placeholders in creation order: the key of k1, its two candidates ("foo", value1), then
        // the key of k2, whose candidates "bar" and value2 are literals; value1 and value2 are
        // each among their key's candidates.
        k1Filter =  model.stringExtensions()._inValues(query.newStringArg(), new IString[]{query.newStringArg(), query.newStringArg()});
        k2Filter = model.stringExtensions()._inValues(query.newStringArg(), new String[]{"bar", value2});
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1, "foo", value1, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // With literal keys only the two k1 candidates remain as placeholders, filled with "foo"
        // and value1.
        k1Filter =  model.stringExtensions()._inValues(key1, new IString[]{query.newStringArg(), query.newStringArg()});
        k2Filter = model.stringExtensions()._inValues(key2, new String[]{"bar", value2});
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{"foo", value1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Negated isNullValue requires the key to hold a non-null value; key1 is the only argument
        // and key2 is literal.
        k1Filter =  model.stringExtensions()._isNullValue(query.newStringArg())._not();
        k2Filter = model.stringExtensions()._isNullValue(key2)._not();
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        // dynamic model
        IDynamicQueryModel dModel = ILogVerticalFactory.LOG_ITEM_TYPE.getQueryModel();

        // getReference returns the nested model for string extensions; predicates built on it
        // address the same key/value entries as model.stringExtensions().
        IDynamicQueryModel extensions = 
        	(IDynamicQueryModel)dModel.getReference(IExtensibleItem.STRING_EXTENSIONS_QUERY_PROPERTY);
        IItemQuery dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._eqKeyValue(dQuery.newStringArg(), dQuery.newStringArg());
        // key2 is literal and its value a placeholder, so the arguments are key1, value1, then
        // value2.
        k2Filter = extensions._eqKeyValue(key2, dQuery.newStringArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, value1, value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        // Worked case: key1 is required not to equal value2 and key2 not to equal value1; both
        // hold for this log.
        k1Filter =  extensions._notEqKeyValue(dQuery.newStringArg(), dQuery.newStringArg());
        k2Filter = extensions._notEqKeyValue(key2, dQuery.newStringArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1,value2, value1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        // Casting through Object gives the array the static type IFilterElement[], which decides
        // the _inValues overload the compiler selects; arguments run key1, value1, "foo", then the
        // two key2 candidates value2 and "bar".
        k1Filter =  extensions._inValues(dQuery.newStringArg(), (IFilterElement[]) (Object) new IString[]{dQuery.newStringArg(), dQuery.newStringArg()});
        k2Filter = extensions._inValues(key2, (IFilterElement[]) (Object) new IString[]{dQuery.newStringArg(), dQuery.newStringArg()});
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, value1, "foo", value2, "bar"}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        // The same non-null check as on the generated model, through the dynamic one.
        k1Filter =  extensions._isNullValue(dQuery.newStringArg())._not();
        k2Filter = extensions._isNullValue(key2)._not();
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
    }
    
    /**
     * Uses two logs: one with both generated large string keys and one with only key2. Existence
     * checks then pick out each log alone: key1 and key2 both present gives the first, key1 absent
     * and key2 present gives the second, on both query models.
     */
    public void testMultiLargeStringStateExtensionQuery() throws TeamRepositoryException {
    	Log savedLog = getLog();
        Log workingCopy = (Log) savedLog.getWorkingCopy();
        
        String key1 = uniqueName("Key1");
        String value1 = uniqueName("Value1");
        workingCopy.setLargeStringExtension(key1, value1);
        
        String key2 = uniqueName("Key2");
        String value2 = uniqueName("Value2");
        workingCopy.setLargeStringExtension(key2, value2);
        logService.save(workingCopy);
        
        // The second log shares key2 but lacks key1, which is what lets the negated existence
        // check tell the two apart.
        Log savedLogWithoutKey1 = getLog();
        Log workingLogWithoutKey1 = (Log) savedLogWithoutKey1.getWorkingCopy();
        workingLogWithoutKey1.setLargeStringExtension(key2, value2);
        logService.save(workingLogWithoutKey1);
        
        LogQueryModel model = LogQueryModel.ROOT;

        // simple test: exists

        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate k1Filter =  model.largeStringExtensions()._keyExists(query.newStringArg());
        IPredicate k2Filter = model.largeStringExtensions()._keyExists(key2);
        query.filter(k1Filter
                		._and(k2Filter));

        // key2 exists on both logs, so key1 decides, and only savedLog has it.
        IItemQueryPage page = queryService.queryItems(query, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Lacking key1 matches every log except savedLog; requiring key2 then narrows that to
        // savedLogWithoutKey1.
        k1Filter =  model.largeStringExtensions()._keyExists(query.newStringArg())._not();
        k2Filter = model.largeStringExtensions()._keyExists(key2);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLogWithoutKey1}, page);

        // dynamic model
        IDynamicQueryModel dModel = ILogVerticalFactory.LOG_ITEM_TYPE.getQueryModel();

        IItemQuery dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        // The nested model for large string extensions, reached by its property constant.
        IDynamicQueryModel extensions = 
        	(IDynamicQueryModel)dModel.getReference(IExtensibleItem.LARGE_STRING_EXTENSIONS_QUERY_PROPERTY);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._keyExists(dQuery.newStringArg());
        k2Filter = extensions._keyExists(key2);
        dQuery.filter(k1Filter
                		._and(k2Filter));

        // Same two-log split as above, through the dynamic model: only savedLog has both keys.
        page = queryService.queryItems(dQuery, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._keyExists(dQuery.newStringArg())._not();
        k2Filter = extensions._keyExists(key2);
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLogWithoutKey1}, page);
    }
    /**
     * Mirrors the string extension query test for medium strings, covering equality, inequality,
     * candidate lists and non-null checks without patterns or key existence, on both query models.
     */
    public void testMultiMediumStringStateExtensionQuery() throws TeamRepositoryException {
    	Log savedLog = getLog();
        Log workingCopy = (Log) savedLog.getWorkingCopy();
        
        String key1 = uniqueName("Key1");
        String value1 = uniqueName("Value1");
        workingCopy.setMediumStringExtension(key1, value1);
        
        String key2 = uniqueName("Key2");
        String value2 = uniqueName("Value2");
        workingCopy.setMediumStringExtension(key2, value2);
        logService.save(workingCopy);
        
        LogQueryModel model = LogQueryModel.ROOT;

        // eq, neq, inValues and isNull

        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Placeholders in order: key1, value1, key2; value2 is literal.
        IPredicate k1Filter =  model.mediumStringExtensions()._eqKeyValue(query.newStringArg(), query.newStringArg());
        IPredicate k2Filter = model.mediumStringExtensions()._eqKeyValue(query.newStringArg(), value2);
        query.filter(k1Filter
                		._and(k2Filter));

        IItemQueryPage page = queryService.queryItems(query, new Object[]{key1, value1, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);

        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Literal keys, with value1 the only placeholder.
        k1Filter =  model.mediumStringExtensions()._eqKeyValue(key1, query.newStringArg());
        k2Filter = model.mediumStringExtensions()._eqKeyValue(key2, value2);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{value1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // key1 holds value1, not value2, and key2 holds value2, not value1, so both inequalities
        // hold.
        k1Filter =  model.mediumStringExtensions()._notEqKeyValue(query.newStringArg(), query.newStringArg());
        k2Filter = model.mediumStringExtensions()._notEqKeyValue(query.newStringArg(), value1);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1,value2, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.mediumStringExtensions()._notEqKeyValue(key1, query.newStringArg());
        k2Filter = model.mediumStringExtensions()._notEqKeyValue(key2, value1);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Arguments: key1, then "foo" and value1 as its candidates, then key2, whose literal
        // candidates include value2.
        k1Filter =  model.mediumStringExtensions()._inValues(query.newStringArg(), new IString[]{query.newStringArg(), query.newStringArg()});
        k2Filter = model.mediumStringExtensions()._inValues(query.newStringArg(), new String[]{"bar", value2});
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1, "foo", value1, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.mediumStringExtensions()._inValues(key1, new IString[]{query.newStringArg(), query.newStringArg()});
        k2Filter = model.mediumStringExtensions()._inValues(key2, new String[]{"bar", value2});
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{"foo", value1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);

        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Both keys must hold non-null values; key1 is passed, key2 is literal.
        k1Filter =  model.mediumStringExtensions()._isNullValue(query.newStringArg())._not();
        k2Filter = model.mediumStringExtensions()._isNullValue(key2)._not();
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        // dynamic model
        IDynamicQueryModel dModel = ILogVerticalFactory.LOG_ITEM_TYPE.getQueryModel();

        IItemQuery dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        IDynamicQueryModel extensions = 
        	(IDynamicQueryModel)dModel.getReference(IExtensibleItem.MEDIUM_STRING_EXTENSIONS_QUERY_PROPERTY);
        // On the dynamic model, key2 is literal and its value is a placeholder, so arguments are
        // key1, value1, value2.
        k1Filter =  extensions._eqKeyValue(dQuery.newStringArg(), dQuery.newStringArg());
        k2Filter = extensions._eqKeyValue(key2, dQuery.newStringArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, value1, value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._notEqKeyValue(dQuery.newStringArg(), dQuery.newStringArg());
        k2Filter = extensions._notEqKeyValue(key2, dQuery.newStringArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, value2, value1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        // The same overload-selecting cast as in the string test; arguments key1, value1, "foo",
        // value2, "bar".
        k1Filter =  extensions._inValues(dQuery.newStringArg(), (IFilterElement[]) (Object) new IString[]{dQuery.newStringArg(), dQuery.newStringArg()});
        k2Filter = extensions._inValues(key2, (IFilterElement[]) (Object) new IString[]{dQuery.newStringArg(), dQuery.newStringArg()});
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, value1, "foo", value2, "bar"}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._isNullValue(dQuery.newStringArg())._not();
        k2Filter = extensions._isNullValue(key2)._not();
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
    }
    /**
     * Stores 17 under key1 and 42 under key2 and checks equality, inequality, candidate lists,
     * non-null and the four ordering operators, with every mix of literal and placeholder key and
     * value, then repeats them on the dynamic model.
     */
    public void testMultiIntStateExtensionQuery() throws TeamRepositoryException {
    	Log savedLog = getLog();
        Log workingCopy = (Log) savedLog.getWorkingCopy();
        
        String key1 = uniqueName("Key1");
        int value1 = 17;
        workingCopy.setIntExtension(key1, value1);
        
        String key2 = uniqueName("Key2");
        int value2 = 42;
        workingCopy.setIntExtension(key2, value2);
        logService.save(workingCopy);
        
        LogQueryModel model = LogQueryModel.ROOT;

        // eq, neq, inValues, isNull and comparisons (lt, gt, ltOrEq, gtOrEq)

        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // newIntegerArg placeholders take boxed Integer arguments; the order is key1, 17, key2,
        // with 42 given as a literal.
        IPredicate k1Filter =  model.intExtensions()._eqKeyValue(query.newStringArg(), query.newIntegerArg());
        IPredicate k2Filter = model.intExtensions()._eqKeyValue(query.newStringArg(), value2);
        query.filter(k1Filter
                		._and(k2Filter));

        IItemQueryPage page = queryService.queryItems(query, new Object[]{key1, value1, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);

        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Literal keys leave only the first value as a placeholder, filled with 17.
        k1Filter =  model.intExtensions()._eqKeyValue(key1, query.newIntegerArg());
        k2Filter = model.intExtensions()._eqKeyValue(key2, value2);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{value1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // 17 is not 42 and 42 is not 17, so both inequalities hold.
        k1Filter =  model.intExtensions()._notEqKeyValue(query.newStringArg(), query.newIntegerArg());
        k2Filter = model.intExtensions()._notEqKeyValue(query.newStringArg(), value1);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1,value2, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.intExtensions()._notEqKeyValue(key1, query.newIntegerArg());
        k2Filter = model.intExtensions()._notEqKeyValue(key2, value1);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Arguments: key1, then candidates 17 and 7, then key2, whose literal candidates are 24
        // and 42; 17 and 42 are each among their key's candidates.
        k1Filter =  model.intExtensions()._inValues(query.newStringArg(), new INumericInputArg[]{query.newIntegerArg(), query.newIntegerArg()});
        k2Filter = model.intExtensions()._inValues(query.newStringArg(), new Integer[]{24, value2});
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1, value1, 7, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // key1 candidates 17 and 7 from the arguments; key2 literal candidates 24 and 42.
        k1Filter =  model.intExtensions()._inValues(key1, new INumericInputArg[]{query.newIntegerArg(), query.newIntegerArg()});
        k2Filter = model.intExtensions()._inValues(key2, new Integer[]{24, value2});
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{value1, 7}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Both int keys hold values, so neither is null.
        k1Filter =  model.intExtensions()._isNullValue(query.newStringArg())._not();
        k2Filter = model.intExtensions()._isNullValue(key2)._not();
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Worked case: 17 < 18 and 42 > 41, so the log matches; arguments run key1, 18, key2, 41.
        k1Filter = model.intExtensions()._ltKeyValue(query.newStringArg(), query.newIntegerArg());
        k2Filter = model.intExtensions()._gtKeyValue(query.newStringArg(), query.newIntegerArg());
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1, 18, key2, 41}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Same bounds as literals, leaving only the two keys as arguments.
        k1Filter = model.intExtensions()._ltKeyValue(query.newStringArg(), 18);
        k2Filter = model.intExtensions()._gtKeyValue(query.newStringArg(), 41);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1,key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Literal keys with the bounds 18 and 41 as placeholders.
        k1Filter = model.intExtensions()._ltKeyValue(key1, query.newIntegerArg());
        k2Filter = model.intExtensions()._gtKeyValue(key2, query.newIntegerArg());
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{18, 41}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Everything literal, so the argument array is empty.
        k1Filter = model.intExtensions()._ltKeyValue(key1, 18);
        k2Filter = model.intExtensions()._gtKeyValue(key2, 41);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Boundary case: 17 <= 18 and 42 >= 42, where equality must count for the inclusive
        // operator.
        k1Filter = model.intExtensions()._ltOrEqKeyValue(query.newStringArg(), query.newIntegerArg());
        k2Filter = model.intExtensions()._gtOrEqKeyValue(query.newStringArg(), query.newIntegerArg());
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1, 18, key2, 42}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // The inclusive bounds 18 and 42 as literals, keys as arguments.
        k1Filter = model.intExtensions()._ltOrEqKeyValue(query.newStringArg(), 18);
        k2Filter = model.intExtensions()._gtOrEqKeyValue(query.newStringArg(), 42);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.intExtensions()._ltOrEqKeyValue(key1, query.newIntegerArg());
        k2Filter = model.intExtensions()._gtOrEqKeyValue(key2, query.newIntegerArg());
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{18, 42}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Fully literal inclusive case with no arguments.
        k1Filter = model.intExtensions()._ltOrEqKeyValue(key1, 18);
        k2Filter = model.intExtensions()._gtOrEqKeyValue(key2, 42);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);

        // dynamic model
        IDynamicQueryModel dModel = ILogVerticalFactory.LOG_ITEM_TYPE.getQueryModel();

        IItemQuery dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        IDynamicQueryModel extensions = 
        	(IDynamicQueryModel)dModel.getReference(IExtensibleItem.INT_EXTENSIONS_QUERY_PROPERTY);
        // Dynamic model: key1 and 17 as placeholders, key2 literal with its value 42 as a
        // placeholder.
        k1Filter =  extensions._eqKeyValue(dQuery.newStringArg(), dQuery.newIntegerArg());
        k2Filter = extensions._eqKeyValue(key2, dQuery.newIntegerArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, value1, value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._notEqKeyValue(dQuery.newStringArg(), dQuery.newIntegerArg());
        k2Filter = extensions._notEqKeyValue(key2, dQuery.newIntegerArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, value2, value1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        // Candidates 17 and 111 for key1, 42 and 222 for key2.
        k1Filter =  extensions._inValues(dQuery.newStringArg(), new INumericInputArg[]{dQuery.newIntegerArg(), dQuery.newIntegerArg()});
        k2Filter = extensions._inValues(key2, new INumericInputArg[]{dQuery.newIntegerArg(), dQuery.newIntegerArg()});
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, value1, 111, value2, 222}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._isNullValue(dQuery.newStringArg())._not();
        k2Filter = extensions._isNullValue(key2)._not();
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        // The same strict bounds on the dynamic model: 17 < 18, 42 > 41.
        k1Filter = extensions._ltKeyValue(dQuery.newStringArg(), dQuery.newIntegerArg());
        k2Filter = extensions._gtKeyValue(dQuery.newStringArg(), dQuery.newIntegerArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, 18, key2, 41}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter = extensions._ltKeyValue(key1, dQuery.newIntegerArg());
        k2Filter = extensions._gtKeyValue(key2, dQuery.newIntegerArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{18, 41}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        // 42 >= 42 checks the inclusive bound on the dynamic model.
        k1Filter = extensions._ltOrEqKeyValue(dQuery.newStringArg(), dQuery.newIntegerArg());
        k2Filter = extensions._gtOrEqKeyValue(dQuery.newStringArg(), dQuery.newIntegerArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, 18, key2, 42}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        

        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter = extensions._ltOrEqKeyValue(key1, dQuery.newIntegerArg());
        k2Filter = extensions._gtOrEqKeyValue(key2, dQuery.newIntegerArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{18, 42}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
    }
    

    /**
     * Long counterpart of the int test with the same values 17 and 42 and the same operator
     * matrix, on both query models.
     */
    public void testMultiLongStateExtensionQuery() throws TeamRepositoryException {
    	Log savedLog = getLog();
        Log workingCopy = (Log) savedLog.getWorkingCopy();
        
        String key1 = uniqueName("Key1");
        // Declared long so that, boxed into the argument arrays, it becomes a Long rather than an
        // Integer.
        long value1 = 17;
        workingCopy.setLongExtension(key1, value1);
        
        String key2 = uniqueName("Key2");
        long value2 = 42;
        workingCopy.setLongExtension(key2, value2);
        logService.save(workingCopy);
        
        LogQueryModel model = LogQueryModel.ROOT;

        // eq, neq, inValues, isNull and comparisons (lt, gt, ltOrEq, gtOrEq)

        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // newLongArg placeholders; arguments key1, 17 as Long, key2.
        IPredicate k1Filter =  model.longExtensions()._eqKeyValue(query.newStringArg(), query.newLongArg());
        IPredicate k2Filter = model.longExtensions()._eqKeyValue(query.newStringArg(), value2);
        query.filter(k1Filter
                		._and(k2Filter));

        IItemQueryPage page = queryService.queryItems(query, new Object[]{key1, value1, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);

        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.longExtensions()._eqKeyValue(key1, query.newLongArg());
        k2Filter = model.longExtensions()._eqKeyValue(key2, value2);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{value1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        

        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // 17 is not 42 and 42 is not 17, so both inequalities hold.
        k1Filter =  model.longExtensions()._notEqKeyValue(query.newStringArg(), query.newLongArg());
        k2Filter = model.longExtensions()._notEqKeyValue(query.newStringArg(), value1);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1,value2, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.longExtensions()._notEqKeyValue(key1, query.newLongArg());
        k2Filter = model.longExtensions()._notEqKeyValue(key2, value1);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // The l suffix on 7l makes the boxed argument a Long like the other long placeholders; a
        // plain 7 would box to Integer.
        k1Filter =  model.longExtensions()._inValues(query.newStringArg(), new INumericInputArg[]{query.newLongArg(), query.newLongArg()});
        // The literal candidate array is typed Long[], with 42 among the candidates for key2.
        k2Filter = model.longExtensions()._inValues(query.newStringArg(), new Long[]{24l, value2});
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1, value1, 7l, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.longExtensions()._inValues(key1, new INumericInputArg[]{query.newLongArg(), query.newLongArg()});
        k2Filter = model.longExtensions()._inValues(key2, new Long[]{24l, value2});
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{value1, 7l}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.longExtensions()._isNullValue(query.newStringArg())._not();
        k2Filter = model.longExtensions()._isNullValue(key2)._not();
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Worked case: 17 < 18 and 42 > 41; the bounds are passed as 18l and 41l.
        k1Filter = model.longExtensions()._ltKeyValue(query.newStringArg(), query.newLongArg());
        k2Filter = model.longExtensions()._gtKeyValue(query.newStringArg(), query.newLongArg());
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1, 18l, key2, 41l}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.longExtensions()._ltKeyValue(query.newStringArg(), 18l);
        k2Filter = model.longExtensions()._gtKeyValue(query.newStringArg(), 41l);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.longExtensions()._ltKeyValue(key1, query.newLongArg());
        k2Filter = model.longExtensions()._gtKeyValue(key2, query.newLongArg());
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{18l, 41l}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Fully literal strict bounds, so no arguments are passed.
        k1Filter = model.longExtensions()._ltKeyValue(key1, 18l);
        k2Filter = model.longExtensions()._gtKeyValue(key2, 41l);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // 42 >= 42 at the inclusive bound.
        k1Filter = model.longExtensions()._ltOrEqKeyValue(query.newStringArg(), query.newLongArg());
        k2Filter = model.longExtensions()._gtOrEqKeyValue(query.newStringArg(), query.newLongArg());
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1, 18l, key2, 42l}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.longExtensions()._ltOrEqKeyValue(query.newStringArg(), 18l);
        k2Filter = model.longExtensions()._gtOrEqKeyValue(query.newStringArg(), 42l);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.longExtensions()._ltOrEqKeyValue(key1, query.newLongArg());
        k2Filter = model.longExtensions()._gtOrEqKeyValue(key2, query.newLongArg());
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{18l, 42l}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.longExtensions()._ltOrEqKeyValue(key1, 18l);
        k2Filter = model.longExtensions()._gtOrEqKeyValue(key2, 42l);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);

        // dynamic model
        IDynamicQueryModel dModel = ILogVerticalFactory.LOG_ITEM_TYPE.getQueryModel();

        IItemQuery dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        IDynamicQueryModel extensions = 
        	(IDynamicQueryModel)dModel.getReference(IExtensibleItem.LONG_EXTENSIONS_QUERY_PROPERTY);
        // Dynamic model with key2 literal; arguments key1, 17, 42.
        k1Filter =  extensions._eqKeyValue(dQuery.newStringArg(), dQuery.newLongArg());
        k2Filter = extensions._eqKeyValue(key2, dQuery.newLongArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, value1, value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._notEqKeyValue(dQuery.newStringArg(), dQuery.newLongArg());
        k2Filter = extensions._notEqKeyValue(key2, dQuery.newLongArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, value2, value1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        // Candidates 17 and 111 for key1, 42 and 222 for key2.
        k1Filter =  extensions._inValues(dQuery.newStringArg(), new INumericInputArg[]{dQuery.newLongArg(), dQuery.newLongArg()});
        k2Filter = extensions._inValues(key2, new INumericInputArg[]{dQuery.newLongArg(), dQuery.newLongArg()});
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, value1, 111l, value2, 222l}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._isNullValue(dQuery.newStringArg())._not();
        k2Filter = extensions._isNullValue(key2)._not();
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter = extensions._ltKeyValue(dQuery.newStringArg(), dQuery.newLongArg());
        k2Filter = extensions._gtKeyValue(dQuery.newStringArg(), dQuery.newLongArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, 18l, key2, 41l}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter = extensions._ltKeyValue(key1, dQuery.newLongArg());
        k2Filter = extensions._gtKeyValue(key2, dQuery.newLongArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{18l, 41l}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        // Inclusive bounds 18 and 42 on the dynamic model.
        k1Filter = extensions._ltOrEqKeyValue(dQuery.newStringArg(), dQuery.newLongArg());
        k2Filter = extensions._gtOrEqKeyValue(dQuery.newStringArg(), dQuery.newLongArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, 18l, key2, 42l}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        

        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter = extensions._ltOrEqKeyValue(key1, dQuery.newLongArg());
        k2Filter = extensions._gtOrEqKeyValue(key2, dQuery.newLongArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{18l, 42l}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
    }
    
    /**
     * Stores 100.100 and 200.200 (scale 3) and queries them with values of other scales; the
     * inclusive bounds 100.1 and 200.2 below can only hold if ordering compares numeric value
     * rather than scale. Both query models are covered.
     */
    public void testMultiBigDecimalStateExtensionQuery() throws TeamRepositoryException {
    	Log savedLog = getLog();
        Log workingCopy = (Log) savedLog.getWorkingCopy();
        
        String key1 = uniqueName("Key1");
        // The string constructor keeps trailing zeros, giving unscaled value 100100 with scale 3.
        BigDecimal bigDecimal1 = new BigDecimal("100.100");
        workingCopy.setBigDecimalExtension(key1, bigDecimal1);
        
        String key2 = uniqueName("Key2");
        BigDecimal bigDecimal2 = new BigDecimal("200.200");
        workingCopy.setBigDecimalExtension(key2, bigDecimal2);
        logService.save(workingCopy);
        
        LogQueryModel model = LogQueryModel.ROOT;

        // eq, neq, inValues, isNull and comparisons (lt, gt, ltOrEq, gtOrEq)

        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // An exact-value placeholder filled with bigDecimal1; key2 is compared with bigDecimal2 as
        // a literal.
        IPredicate k1Filter =  model.bigDecimalExtensions()._eqKeyValue(query.newStringArg(), query.newBigDecimalArg());
        IPredicate k2Filter = model.bigDecimalExtensions()._eqKeyValue(query.newStringArg(), bigDecimal2);
        query.filter(k1Filter
                		._and(k2Filter));

        IItemQueryPage page = queryService.queryItems(query, new Object[]{key1, bigDecimal1, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);

        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.bigDecimalExtensions()._eqKeyValue(key1, query.newBigDecimalArg());
        k2Filter = model.bigDecimalExtensions()._eqKeyValue(key2, bigDecimal2);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{bigDecimal1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        

        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // 100.100 is not 200.200 and 200.200 is not 100.100, so both inequalities hold.
        k1Filter =  model.bigDecimalExtensions()._notEqKeyValue(query.newStringArg(), query.newBigDecimalArg());
        k2Filter = model.bigDecimalExtensions()._notEqKeyValue(query.newStringArg(), bigDecimal1);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1,bigDecimal2, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.bigDecimalExtensions()._notEqKeyValue(key1, query.newBigDecimalArg());
        k2Filter = model.bigDecimalExtensions()._notEqKeyValue(key2, bigDecimal1);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{bigDecimal2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.bigDecimalExtensions()._inValues(query.newStringArg(), new INumericInputArg[]{query.newBigDecimalArg(), query.newBigDecimalArg()});
        // The candidate 300.300000000 is irrelevant; bigDecimal2 itself is in the list.
        k2Filter = model.bigDecimalExtensions()._inValues(query.newStringArg(), new BigDecimal[]{new BigDecimal("300.300000000"), bigDecimal2});
        query.filter(k1Filter
                		._and(k2Filter));

        // Arguments: key1, its candidates 100.100 and 400.40000000000, then key2.
        page = queryService.queryItems(query, new Object[]{key1, bigDecimal1, new BigDecimal("400.40000000000"), key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.bigDecimalExtensions()._inValues(key1, new INumericInputArg[]{query.newBigDecimalArg(), query.newBigDecimalArg()});
        k2Filter = model.bigDecimalExtensions()._inValues(key2, new BigDecimal[]{new BigDecimal("400.400"), bigDecimal2});
        query.filter(k1Filter
                		._and(k2Filter));

        // key1 candidates 100.100 and 400.450; key2 literal candidates include 200.200.
        page = queryService.queryItems(query, new Object[]{bigDecimal1, new BigDecimal("400.450")}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Both keys hold non-null decimals.
        k1Filter =  model.bigDecimalExtensions()._isNullValue(query.newStringArg())._not();
        k2Filter = model.bigDecimalExtensions()._isNullValue(key2)._not();
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.bigDecimalExtensions()._ltKeyValue(query.newStringArg(), query.newBigDecimalArg());
        k2Filter = model.bigDecimalExtensions()._gtKeyValue(query.newStringArg(), query.newBigDecimalArg());
        query.filter(k1Filter
                		._and(k2Filter));

        // valueOf(400.45) and valueOf(199.45) go through Double.toString, so they are exactly
        // 400.45 and 199.45; 100.100 < 400.45 and 200.200 > 199.45.
        page = queryService.queryItems(query, new Object[]{key1, BigDecimal.valueOf(400.45), key2, BigDecimal.valueOf(199.45)}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.bigDecimalExtensions()._ltKeyValue(query.newStringArg(), BigDecimal.valueOf(400.45));
        k2Filter = model.bigDecimalExtensions()._gtKeyValue(query.newStringArg(), BigDecimal.valueOf(199.45));
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1,key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.bigDecimalExtensions()._ltKeyValue(key1, query.newBigDecimalArg());
        k2Filter = model.bigDecimalExtensions()._gtKeyValue(key2, query.newBigDecimalArg());
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{BigDecimal.valueOf(400.45), BigDecimal.valueOf(199.45)}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.bigDecimalExtensions()._ltKeyValue(key1, BigDecimal.valueOf(400.45));
        k2Filter = model.bigDecimalExtensions()._gtKeyValue(key2, BigDecimal.valueOf(199.45));
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.bigDecimalExtensions()._ltOrEqKeyValue(query.newStringArg(), query.newBigDecimalArg());
        k2Filter = model.bigDecimalExtensions()._gtOrEqKeyValue(query.newStringArg(), query.newBigDecimalArg());
        query.filter(k1Filter
                		._and(k2Filter));

        // 200.200 >= 200.2 holds only as numeric equality, since the scales are 3 and 1.
        page = queryService.queryItems(query, new Object[]{key1, BigDecimal.valueOf(400.45), key2, BigDecimal.valueOf(200.2)}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.bigDecimalExtensions()._ltOrEqKeyValue(query.newStringArg(), BigDecimal.valueOf(400.45));
        k2Filter = model.bigDecimalExtensions()._gtOrEqKeyValue(query.newStringArg(), BigDecimal.valueOf(200.2));
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.bigDecimalExtensions()._ltOrEqKeyValue(key1, query.newBigDecimalArg());
        k2Filter = model.bigDecimalExtensions()._gtOrEqKeyValue(key2, query.newBigDecimalArg());
        query.filter(k1Filter
                		._and(k2Filter));

        // 100.100 <= 200.2 and 200.200 >= 199.199999.
        page = queryService.queryItems(query, new Object[]{BigDecimal.valueOf(200.2), BigDecimal.valueOf(199.199999)}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // 100.100 <= 100.1 by numeric equality, and 200.200 >= 200.199 by one thousandth.
        k1Filter = model.bigDecimalExtensions()._ltOrEqKeyValue(key1, BigDecimal.valueOf(100.1));
        k2Filter = model.bigDecimalExtensions()._gtOrEqKeyValue(key2, BigDecimal.valueOf(200.199));
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);

        // dynamic model
        IDynamicQueryModel dModel = ILogVerticalFactory.LOG_ITEM_TYPE.getQueryModel();

        IItemQuery dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        IDynamicQueryModel extensions = 
        	(IDynamicQueryModel)dModel.getReference(IExtensibleItem.BIG_DECIMAL_EXTENSIONS_QUERY_PROPERTY);
        // Dynamic model: key1 and bigDecimal1 as placeholders, then key2's value bigDecimal2.
        k1Filter =  extensions._eqKeyValue(dQuery.newStringArg(), dQuery.newBigDecimalArg());
        k2Filter = extensions._eqKeyValue(key2, dQuery.newBigDecimalArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, bigDecimal1, bigDecimal2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._notEqKeyValue(dQuery.newStringArg(), dQuery.newBigDecimalArg());
        k2Filter = extensions._notEqKeyValue(key2, dQuery.newBigDecimalArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, bigDecimal2, bigDecimal1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._inValues(dQuery.newStringArg(), new INumericInputArg[]{dQuery.newBigDecimalArg(), dQuery.newBigDecimalArg()});
        k2Filter = extensions._inValues(key2, new INumericInputArg[]{dQuery.newBigDecimalArg(), dQuery.newBigDecimalArg()});
        dQuery.filter(k1Filter
                		._and(k2Filter));

        // key1 candidates 100.100 and 200.199999999; key2 candidates 200.200 and 1200.19.
        page = queryService.queryItems(dQuery, new Object[]{key1, bigDecimal1, BigDecimal.valueOf(200.199999999), bigDecimal2, BigDecimal.valueOf(1200.19)}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._isNullValue(dQuery.newStringArg())._not();
        k2Filter = extensions._isNullValue(key2)._not();
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter = extensions._ltKeyValue(dQuery.newStringArg(), dQuery.newBigDecimalArg());
        k2Filter = extensions._gtKeyValue(dQuery.newStringArg(), dQuery.newBigDecimalArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        // 100.100 < 100.99 and 200.200 > 200.1.
        page = queryService.queryItems(dQuery, new Object[]{key1, BigDecimal.valueOf(100.99), key2, BigDecimal.valueOf(200.1)}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter = extensions._ltKeyValue(key1, dQuery.newBigDecimalArg());
        k2Filter = extensions._gtKeyValue(key2, dQuery.newBigDecimalArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        // 100.100 < 101.1 and 200.200 > 200.1.
        page = queryService.queryItems(dQuery, new Object[]{BigDecimal.valueOf(101.1), BigDecimal.valueOf(200.1)}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter = extensions._ltOrEqKeyValue(dQuery.newStringArg(), dQuery.newBigDecimalArg());
        k2Filter = extensions._gtOrEqKeyValue(dQuery.newStringArg(), dQuery.newBigDecimalArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        // 100.100 <= 100.101 and 200.200 >= 200.1.
        page = queryService.queryItems(dQuery, new Object[]{key1, BigDecimal.valueOf(100.101), key2, BigDecimal.valueOf(200.1)}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        

        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter = extensions._ltOrEqKeyValue(key1, dQuery.newBigDecimalArg());
        k2Filter = extensions._gtOrEqKeyValue(key2, dQuery.newBigDecimalArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        // 100.100 <= 100.1 at numeric equality, and 200.200 >= 200.199.
        page = queryService.queryItems(dQuery, new Object[]{BigDecimal.valueOf(100.1), BigDecimal.valueOf(200.199)}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
    }
    
    /**
     * Saves 3.123 under a generated key, finds the log by key and value, overwrites the value with
     * 6.456, saves again, and reruns the same query object with new arguments; one result each
     * time shows the query sees the current value.
     */
    public void testUpdateBigDecimalExtension() throws TeamRepositoryException {
    	Log log = getLog();
    	// getLog returns a saved item, so a working copy is taken before setting.
    	log = (Log)log.getWorkingCopy();
    	
    	String key1 = uniqueName("Key1");
    	BigDecimal bigDecimal1 = new BigDecimal("3.123");
        log.setBigDecimalExtension(key1, bigDecimal1);
        
        // Reassigned to the save result so the next getWorkingCopy starts from the stored state.
        log = (Log)logService.save(log);

        IDynamicQueryModel dModel = ILogVerticalFactory.LOG_ITEM_TYPE.getQueryModel();
        IItemQuery dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        IDynamicQueryModel extensions = 
        	(IDynamicQueryModel)dModel.getReference(IExtensibleItem.BIG_DECIMAL_EXTENSIONS_QUERY_PROPERTY);
        
        IPredicate filter = extensions._eqKeyValue(dQuery.newStringArg(), dQuery.newBigDecimalArg());
        dQuery.filter(filter);
        IItemQueryPage page = queryService.queryItems(dQuery, new Object[]{key1, bigDecimal1}, 512);
        // The key is generated, so one match is expected.
        assertEquals(1, page.getResultSize());
        IItemHandle returnedLog = (IItemHandle) page.getItemHandles().get(0);
        assertTrue(returnedLog.sameItemId(log));
        
        
        bigDecimal1 = new BigDecimal("6.456");
        log = (Log)log.getWorkingCopy();
        log.setBigDecimalExtension(key1, bigDecimal1);
        
        log = (Log)logService.save(log);
        
        // The same query with its two placeholders is reused; only the argument array changes.
        page = queryService.queryItems(dQuery, new Object[]{key1, bigDecimal1}, 512);
        assertEquals(1, page.getResultSize());
        returnedLog = (IItemHandle) page.getItemHandles().get(0);
        assertTrue(returnedLog.sameItemId(log));
        
    }

    /**
     * Boolean update: true is found, then the key is overwritten with false and found again by the
     * reused query.
     */
    public void testUpdateBooleanExtension() throws TeamRepositoryException {
    	Log log = getLog();
    	log = (Log)log.getWorkingCopy();
    	
    	String key1 = uniqueName("Key1");
        log.setBooleanExtension(key1, true);
        
        log = (Log)logService.save(log);

        IDynamicQueryModel dModel = ILogVerticalFactory.LOG_ITEM_TYPE.getQueryModel();
        IItemQuery dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        IDynamicQueryModel extensions = 
        	(IDynamicQueryModel)dModel.getReference(IExtensibleItem.BOOLEAN_EXTENSIONS_QUERY_PROPERTY);
        
        IPredicate filter = extensions._eqKeyValue(dQuery.newStringArg(), dQuery.newBooleanArg());
        dQuery.filter(filter);
        IItemQueryPage page = queryService.queryItems(dQuery, new Object[]{key1, true}, 512);
        assertEquals(1, page.getResultSize());
        IItemHandle returnedLog = (IItemHandle) page.getItemHandles().get(0);
        assertTrue(returnedLog.sameItemId(log));
        
        
        log = (Log)log.getWorkingCopy();
        log.setBooleanExtension(key1, false);
        
        log = (Log)logService.save(log);
        
        page = queryService.queryItems(dQuery, new Object[]{key1, false}, 512);
        assertEquals(1, page.getResultSize());
        returnedLog = (IItemHandle) page.getItemHandles().get(0);
        assertTrue(returnedLog.sameItemId(log));
        
    }
    
    /**
     * Int update from 5678 to 1234, with the same query reused for both lookups.
     */
    public void testUpdateIntExtension() throws TeamRepositoryException {
    	Log log = getLog();
    	log = (Log)log.getWorkingCopy();
    	
        String key1 = uniqueName("Key1");
        log.setIntExtension(key1, 5678);
        
        log = (Log)logService.save(log);

        IDynamicQueryModel dModel = ILogVerticalFactory.LOG_ITEM_TYPE.getQueryModel();
        IItemQuery dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        IDynamicQueryModel extensions = 
        	(IDynamicQueryModel)dModel.getReference(IExtensibleItem.INT_EXTENSIONS_QUERY_PROPERTY);
        
        IPredicate filter = extensions._eqKeyValue(dQuery.newStringArg(), dQuery.newIntegerArg());
        dQuery.filter(filter);
        IItemQueryPage page = queryService.queryItems(dQuery, new Object[]{key1, 5678}, 512);
        assertEquals(1, page.getResultSize());
        IItemHandle returnedLog = (IItemHandle) page.getItemHandles().get(0);
        assertTrue(returnedLog.sameItemId(log));
        
        
        log = (Log)log.getWorkingCopy();
        log.setIntExtension(key1, 1234);
        
        log = (Log)logService.save(log);
        
        page = queryService.queryItems(dQuery, new Object[]{key1, 1234}, 512);
        assertEquals(1, page.getResultSize());
        returnedLog = (IItemHandle) page.getItemHandles().get(0);
        assertTrue(returnedLog.sameItemId(log));
    }

    /**
     * The values 12345678901 and 9876543210 both exceed Integer.MAX_VALUE (2147483647), so either
     * match needs the full long width to be stored.
     */
    public void testUpdateLongExtension() throws TeamRepositoryException {
    	Log log = getLog();
    	log = (Log)log.getWorkingCopy();
    	
        String key1 = uniqueName("Key1");
        log.setLongExtension(key1, 12345678901L);
        
        log = (Log)logService.save(log);

        IDynamicQueryModel dModel = ILogVerticalFactory.LOG_ITEM_TYPE.getQueryModel();
        IItemQuery dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        IDynamicQueryModel extensions = 
        	(IDynamicQueryModel)dModel.getReference(IExtensibleItem.LONG_EXTENSIONS_QUERY_PROPERTY);
        
        IPredicate filter = extensions._eqKeyValue(dQuery.newStringArg(), dQuery.newLongArg());
        dQuery.filter(filter);
        IItemQueryPage page = queryService.queryItems(dQuery, new Object[]{key1, 12345678901L}, 512);
        assertEquals(1, page.getResultSize());
        IItemHandle returnedLog = (IItemHandle) page.getItemHandles().get(0);
        assertTrue(returnedLog.sameItemId(log));
        
        
        log = (Log)log.getWorkingCopy();
        log.setLongExtension(key1, 9876543210L);
        
        log = (Log)logService.save(log);
        
        page = queryService.queryItems(dQuery, new Object[]{key1, 9876543210L}, 512);
        assertEquals(1, page.getResultSize());
        returnedLog = (IItemHandle) page.getItemHandles().get(0);
        assertTrue(returnedLog.sameItemId(log));
    }
    
    /**
     * Medium string overwrite; both values contain an apostrophe, which must pass through storage
     * and the query argument unchanged.
     */
    public void testUpdateMediumStringExtension() throws TeamRepositoryException {
    	Log log = getLog();
    	log = (Log)log.getWorkingCopy();
    	
        String key1 = uniqueName("Key1");
        log.setMediumStringExtension(key1, "what's up doc");
        
        log = (Log)logService.save(log);

        IDynamicQueryModel dModel = ILogVerticalFactory.LOG_ITEM_TYPE.getQueryModel();
        IItemQuery dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        IDynamicQueryModel extensions = 
        	(IDynamicQueryModel)dModel.getReference(IExtensibleItem.MEDIUM_STRING_EXTENSIONS_QUERY_PROPERTY);
        
        IPredicate filter = extensions._eqKeyValue(dQuery.newStringArg(), dQuery.newStringArg());
        dQuery.filter(filter);
        IItemQueryPage page = queryService.queryItems(dQuery, new Object[]{key1, "what's up doc"}, 512);
        assertEquals(1, page.getResultSize());
        IItemHandle returnedLog = (IItemHandle) page.getItemHandles().get(0);
        assertTrue(returnedLog.sameItemId(log));

        
        log = (Log)log.getWorkingCopy();
        log.setMediumStringExtension(key1, "sufferin' succotash");
        
        log = (Log)logService.save(log);
        
        page = queryService.queryItems(dQuery, new Object[]{key1, "sufferin' succotash"}, 512);
        assertEquals(1, page.getResultSize());
        returnedLog = (IItemHandle) page.getItemHandles().get(0);
        assertTrue(returnedLog.sameItemId(log));
    }
   
    /**
     * The same overwrite check for the plain string type.
     */
    public void testUpdateStringExtension() throws TeamRepositoryException {
    	Log log = getLog();
    	log = (Log)log.getWorkingCopy();
    	
        String key1 = uniqueName("Key1");
        log.setStringExtension(key1, "what's up doc");
        
        log = (Log)logService.save(log);

        IDynamicQueryModel dModel = ILogVerticalFactory.LOG_ITEM_TYPE.getQueryModel();
        IItemQuery dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        IDynamicQueryModel extensions = 
        	(IDynamicQueryModel)dModel.getReference(IExtensibleItem.STRING_EXTENSIONS_QUERY_PROPERTY);
        
        IPredicate filter = extensions._eqKeyValue(dQuery.newStringArg(), dQuery.newStringArg());
        dQuery.filter(filter);
        IItemQueryPage page = queryService.queryItems(dQuery, new Object[]{key1, "what's up doc"}, 512);
        assertEquals(1, page.getResultSize());
        IItemHandle returnedLog = (IItemHandle) page.getItemHandles().get(0);
        assertTrue(returnedLog.sameItemId(log));

        
        log = (Log)log.getWorkingCopy();
        log.setStringExtension(key1, "sufferin' succotash");
        
        log = (Log)logService.save(log);
        
        page = queryService.queryItems(dQuery, new Object[]{key1, "sufferin' succotash"}, 512);
        assertEquals(1, page.getResultSize());
        returnedLog = (IItemHandle) page.getItemHandles().get(0);
        assertTrue(returnedLog.sameItemId(log));
    }
    
    /**
     * Timestamp overwrite; the second value is one minute (60000 ms) after the first.
     */
    public void testUpdateTimestampExtension() throws TeamRepositoryException {
    	Log log = getLog();
    	log = (Log)log.getWorkingCopy();
    	
        String key1 = uniqueName("Key1");
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        log.setTimestampExtension(key1, ts);
        
        log = (Log)logService.save(log);

        IDynamicQueryModel dModel = ILogVerticalFactory.LOG_ITEM_TYPE.getQueryModel();
        IItemQuery dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        IDynamicQueryModel extensions = 
        	(IDynamicQueryModel)dModel.getReference(IExtensibleItem.TIMESTAMP_EXTENSIONS_QUERY_PROPERTY);
        
        IPredicate filter = extensions._eqKeyValue(dQuery.newStringArg(), dQuery.newDateTimeArg());
        dQuery.filter(filter);
        IItemQueryPage page = queryService.queryItems(dQuery, new Object[]{key1, ts}, 512);
        assertEquals(1, page.getResultSize());
        IItemHandle returnedLog = (IItemHandle) page.getItemHandles().get(0);
        assertTrue(returnedLog.sameItemId(log));

        log = (Log)log.getWorkingCopy();
        ts = new Timestamp(System.currentTimeMillis() + 60000);
        log.setTimestampExtension(key1, ts);
        
        log = (Log)logService.save(log);
        
        page = queryService.queryItems(dQuery, new Object[]{key1, ts}, 512);
        assertEquals(1, page.getResultSize());
        returnedLog = (IItemHandle) page.getItemHandles().get(0);
        assertTrue(returnedLog.sameItemId(log));
    }
    
    /**
     * Saves two BigDecimals with 24 and 23 integer digits (28 and 27 digits with the four
     * fractional ones) and finds both by exact value; a value with 25 integer digits then makes
     * the save throw TeamRepositoryException.
     */
    public void testLargeBigDecimalStateExtension() throws TeamRepositoryException {
    	Log savedLog = getLog();
        Log workingCopy = (Log) savedLog.getWorkingCopy();
        
        String key1 = uniqueName("Key1");
        BigDecimal bigDecimal1 = new BigDecimal("123456789012345678901234.1234");
        workingCopy.setBigDecimalExtension(key1, bigDecimal1);
        
        String key2 = uniqueName("Key2");
        BigDecimal bigDecimal2 = new BigDecimal("12345678901234567890123.9999");
        workingCopy.setBigDecimalExtension(key2, bigDecimal2);
        logService.save(workingCopy);
        
        
        LogQueryModel model = LogQueryModel.ROOT;

        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate k1Filter =  model.bigDecimalExtensions()._eqKeyValue(query.newStringArg(), query.newBigDecimalArg());
        IPredicate k2Filter = model.bigDecimalExtensions()._eqKeyValue(query.newStringArg(), bigDecimal2);
        query.filter(k1Filter
                		._and(k2Filter));

        IItemQueryPage page = queryService.queryItems(query, new Object[]{key1, bigDecimal1, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);

        // A fresh log receives the oversized value; reusing key1 is fine because it sits on a
        // different item.
        savedLog = getLog();
        workingCopy = (Log) savedLog.getWorkingCopy();
        
        bigDecimal1 = new BigDecimal("1234567890123456789012345.1234");
        workingCopy.setBigDecimalExtension(key1, bigDecimal1);

        try { 
        	logService.save(workingCopy);
        	fail("should not be able to save a value that is greater than 10 power 27");
        }
        catch(TeamRepositoryException e) {
        	// expected
        }
    }
    
    
    
    /**
     * Stores true under key1 and false under key2 and checks equality and non-null on the
     * generated model, then equality, inequality, one-element candidate lists and non-null on the
     * dynamic model.
     */
    public void testMultiBooleanStateExtensionQuery() throws TeamRepositoryException {
    	Log savedLog = getLog();
        Log workingCopy = (Log) savedLog.getWorkingCopy();
        
        String key1 = uniqueName("Key1");
        workingCopy.setBooleanExtension(key1, true);
        
        String key2 = uniqueName("Key2");
        workingCopy.setBooleanExtension(key2, false);
        logService.save(workingCopy);
        
        LogQueryModel model = LogQueryModel.ROOT;

        // eq, neq, inValues and isNull

        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate k1Filter =  model.booleanExtensions()._eqKeyValue(query.newStringArg(), query.newBooleanArg());
        // false is a literal value for key2, so the arguments are key1, true, key2.
        IPredicate k2Filter = model.booleanExtensions()._eqKeyValue(query.newStringArg(), false);
        query.filter(k1Filter
                		._and(k2Filter));

        IItemQueryPage page = queryService.queryItems(query, new Object[]{key1, true, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);

        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.booleanExtensions()._eqKeyValue(key1, query.newBooleanArg());
        // Literal keys leave only true as an argument.
        k2Filter = model.booleanExtensions()._eqKeyValue(key2, false);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{true}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);

        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.booleanExtensions()._isNullValue(query.newStringArg())._not();
        k2Filter = model.booleanExtensions()._isNullValue(key2)._not();
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        // dynamic model
        IDynamicQueryModel dModel = ILogVerticalFactory.LOG_ITEM_TYPE.getQueryModel();

        IItemQuery dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        IDynamicQueryModel extensions = 
        	(IDynamicQueryModel)dModel.getReference(IExtensibleItem.BOOLEAN_EXTENSIONS_QUERY_PROPERTY);
        k1Filter =  extensions._eqKeyValue(dQuery.newStringArg(), dQuery.newBooleanArg());
        k2Filter = extensions._eqKeyValue(key2, dQuery.newBooleanArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, true, false}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        // key1 holds true, not false, and key2 holds false, not true.
        k1Filter =  extensions._notEqKeyValue(dQuery.newStringArg(), dQuery.newBooleanArg());
        k2Filter = extensions._notEqKeyValue(key2, dQuery.newBooleanArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, false, true}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        // Each key gets a one-element candidate list; arguments key1, true, false.
        k1Filter =  extensions._inValues(dQuery.newStringArg(), new IBooleanInputArg[]{dQuery.newBooleanArg()});
        k2Filter = extensions._inValues(key2, new IBooleanInputArg[]{dQuery.newBooleanArg()});
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, true, false}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._isNullValue(dQuery.newStringArg())._not();
        k2Filter = extensions._isNullValue(key2)._not();
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
    }
    
    /**
     * Stores a timestamp at the current millisecond under key1 and one 12345 ms later under key2,
     * then runs the operator matrix with bounds derived from the same base time.
     */
    public void testMultiTimestampStateExtensionQuery() throws TeamRepositoryException {
    	Log savedLog = getLog();
        Log workingCopy = (Log) savedLog.getWorkingCopy();
        
        // One clock reading anchors every timestamp below, so offsets such as +1000 and +12345
        // stay exact relative to each other.
        long currentTime = System.currentTimeMillis();
        
        String key1 = uniqueName("Key1");
        Timestamp value1 = new Timestamp(currentTime);
        workingCopy.setTimestampExtension(key1, value1);
        
        String key2 = uniqueName("Key2");
        Timestamp value2 = new Timestamp(currentTime + 12345);
        workingCopy.setTimestampExtension(key2, value2);
        logService.save(workingCopy);
        
        LogQueryModel model = LogQueryModel.ROOT;

        // eq, neq, inValues, isNull and comparisons (gt, lt, gte, lte)

        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // newDateTimeArg placeholders take Timestamp arguments; order key1, value1, key2.
        IPredicate k1Filter =  model.timestampExtensions()._eqKeyValue(query.newStringArg(), query.newDateTimeArg());
        IPredicate k2Filter = model.timestampExtensions()._eqKeyValue(query.newStringArg(), value2);
        query.filter(k1Filter
                		._and(k2Filter));

        IItemQueryPage page = queryService.queryItems(query, new Object[]{key1, value1, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);

        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.timestampExtensions()._eqKeyValue(key1, query.newDateTimeArg());
        k2Filter = model.timestampExtensions()._eqKeyValue(key2, value2);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{value1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        

        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // value1 is not value2 and the other way round, so both inequalities hold.
        k1Filter =  model.timestampExtensions()._notEqKeyValue(query.newStringArg(), query.newDateTimeArg());
        k2Filter = model.timestampExtensions()._notEqKeyValue(query.newStringArg(), value1);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1,value2, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.timestampExtensions()._notEqKeyValue(key1, query.newDateTimeArg());
        k2Filter = model.timestampExtensions()._notEqKeyValue(key2, value1);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        // t1 is 1000 ms and t2 2000 ms after value1, so value1 < t1 and value2, 12345 ms after, is
        // > t2.
        Timestamp t1 = new Timestamp(currentTime + 1000);
        Timestamp t2 = new Timestamp(currentTime + 2000);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.timestampExtensions()._inValues(query.newStringArg(), new IDateTimeInputArg[]{query.newDateTimeArg(), query.newDateTimeArg()});
        k2Filter = model.timestampExtensions()._inValues(query.newStringArg(), new Timestamp[]{t1, value2});
        query.filter(k1Filter
                		._and(k2Filter));

        // key1 candidates value1 and t2; key2 literal candidates t1 and value2.
        page = queryService.queryItems(query, new Object[]{key1, value1, t2, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.timestampExtensions()._inValues(key1, new IDateTimeInputArg[]{query.newDateTimeArg(), query.newDateTimeArg()});
        k2Filter = model.timestampExtensions()._inValues(key2, new Timestamp[]{t1, value2});
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{value1, t2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter =  model.timestampExtensions()._isNullValue(query.newStringArg())._not();
        k2Filter = model.timestampExtensions()._isNullValue(key2)._not();
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.timestampExtensions()._ltKeyValue(query.newStringArg(), query.newDateTimeArg());
        k2Filter = model.timestampExtensions()._gtKeyValue(query.newStringArg(), query.newDateTimeArg());
        query.filter(k1Filter
                		._and(k2Filter));

        // Worked case: value1 < t1 and value2 > t2.
        page = queryService.queryItems(query, new Object[]{key1, t1, key2, t2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.timestampExtensions()._ltKeyValue(query.newStringArg(), t1);
        k2Filter = model.timestampExtensions()._gtKeyValue(query.newStringArg(), t2);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1,key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.timestampExtensions()._ltKeyValue(key1, query.newDateTimeArg());
        k2Filter = model.timestampExtensions()._gtKeyValue(key2, query.newDateTimeArg());
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{t1, t2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.timestampExtensions()._ltKeyValue(key1, t1);
        k2Filter = model.timestampExtensions()._gtKeyValue(key2, t2);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.timestampExtensions()._ltOrEqKeyValue(query.newStringArg(), query.newDateTimeArg());
        k2Filter = model.timestampExtensions()._gtOrEqKeyValue(query.newStringArg(), query.newDateTimeArg());
        query.filter(k1Filter
                		._and(k2Filter));

        // value1 <= t1, and value2 >= value2 at the inclusive bound.
        page = queryService.queryItems(query, new Object[]{key1, t1, key2, value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.timestampExtensions()._ltOrEqKeyValue(query.newStringArg(), t1);
        k2Filter = model.timestampExtensions()._gtOrEqKeyValue(query.newStringArg(), value2);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{key1, key2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.timestampExtensions()._ltOrEqKeyValue(key1, query.newDateTimeArg());
        k2Filter = model.timestampExtensions()._gtOrEqKeyValue(key2, query.newDateTimeArg());
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{t1, value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        k1Filter = model.timestampExtensions()._ltOrEqKeyValue(key1, t1);
        k2Filter = model.timestampExtensions()._gtOrEqKeyValue(key2, value2);
        query.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(query, new Object[]{}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);

        // dynamic model
        IDynamicQueryModel dModel = ILogVerticalFactory.LOG_ITEM_TYPE.getQueryModel();

        IItemQuery dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        IDynamicQueryModel extensions = 
        	(IDynamicQueryModel)dModel.getReference(IExtensibleItem.TIMESTAMP_EXTENSIONS_QUERY_PROPERTY);
        // Dynamic model: arguments key1, value1, value2.
        k1Filter =  extensions._eqKeyValue(dQuery.newStringArg(), dQuery.newDateTimeArg());
        k2Filter = extensions._eqKeyValue(key2, dQuery.newDateTimeArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, value1, value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._notEqKeyValue(dQuery.newStringArg(), dQuery.newDateTimeArg());
        k2Filter = extensions._notEqKeyValue(key2, dQuery.newDateTimeArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, value2, value1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._inValues(dQuery.newStringArg(), new IDateTimeInputArg[]{dQuery.newDateTimeArg(), dQuery.newDateTimeArg()});
        k2Filter = extensions._inValues(key2, new IDateTimeInputArg[]{dQuery.newDateTimeArg(), dQuery.newDateTimeArg()});
        dQuery.filter(k1Filter
                		._and(k2Filter));

        // key1 candidates value1 and t1, key2 candidates value2 and t2.
        page = queryService.queryItems(dQuery, new Object[]{key1, value1, t1, value2, t2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter =  extensions._isNullValue(dQuery.newStringArg())._not();
        k2Filter = extensions._isNullValue(key2)._not();
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter = extensions._ltKeyValue(dQuery.newStringArg(), dQuery.newDateTimeArg());
        k2Filter = extensions._gtKeyValue(dQuery.newStringArg(), dQuery.newDateTimeArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        // The strict bounds t1 and t2 again, through the dynamic model.
        page = queryService.queryItems(dQuery, new Object[]{key1, t1, key2, t2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter = extensions._ltKeyValue(key1, dQuery.newDateTimeArg());
        k2Filter = extensions._gtKeyValue(key2, dQuery.newDateTimeArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{t1, t2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        
        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter = extensions._ltOrEqKeyValue(dQuery.newStringArg(), dQuery.newDateTimeArg());
        k2Filter = extensions._gtOrEqKeyValue(dQuery.newStringArg(), dQuery.newDateTimeArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{key1, t1, key2, value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
        

        dQuery = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel)dModel);
        k1Filter = extensions._ltOrEqKeyValue(key1, dQuery.newDateTimeArg());
        k2Filter = extensions._gtOrEqKeyValue(key2, dQuery.newDateTimeArg());
        dQuery.filter(k1Filter
                		._and(k2Filter));

        page = queryService.queryItems(dQuery, new Object[]{t1, value2}, 512);
        assertResults(new IItemHandle[]{savedLog}, page);
    }
    
    /**
     * Compares the total result count with the expected array length, then each returned handle
     * positionally by item id, so with several expected items the query's return order would
     * matter.
     */
    private void assertResults(IItemHandle[] items, IItemQueryPage page) {
		assertEquals("Wrong number of results", items.length, page.getResultSize());
		for ( int i=0; i<items.length; i++ ) {
			assertTrue("Wrong item returned", ((IItemHandle)page.getItemHandles().get(i)).sameItemId(items[i]));
		}
	}
    

	/**
	 * Runs the reflective set/get/unset check once per extension type; the last argument is what
	 * the getter returns after unset: null for object types, false for boolean, 0 for int and
	 * long.
	 */
	public void testUnsetStateExtension() throws Exception
	{
		assertUnsetStateExtension(BigDecimal.class, "BigDecimal", new BigDecimal(1), null);
		// boolean.class, Integer.TYPE and Long.TYPE are primitive class objects, needed so
		// getMethod finds setters declared with primitive parameters.
		assertUnsetStateExtension(boolean.class, "Boolean", false, false);
		assertUnsetStateExtension(Integer.TYPE, "Int", 1, 0);
		assertUnsetStateExtension(String.class, "LargeString", "value", null);
		assertUnsetStateExtension(Long.TYPE, "Long", 1l, 0l);
		assertUnsetStateExtension(String.class, "MediumString", "value", null);
		assertUnsetStateExtension(String.class, "String", "value", null);
		assertUnsetStateExtension(Timestamp.class, "Timestamp", new Timestamp(1), null);

	}

	/**
	 * Looks up setXxxExtension, getXxxExtension and unsetXxxExtension by name on a new unsaved
	 * Log, then checks the value after set, the default after unset, and that unset rejects a null
	 * or empty key with IllegalArgumentException.
	 */
	private <T> void assertUnsetStateExtension(Class<T> extensionClass,
			String extensionTypeName, T value, T unsetValue)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException
	{
		IItemType logType = ILogVerticalFactory.LOG_ITEM_TYPE;
		Log log = (Log) logType.createItem();
		
		// For "Int" this resolves setIntExtension(String, int); getMethod needs exact parameter
		// types, so a wrapper class here would not find that method.
		Method setExtensionMethod = log.getClass().getMethod(String.format("set%sExtension", extensionTypeName), String.class, extensionClass);
		Method getExtensionMethod = log.getClass().getMethod(String.format("get%sExtension", extensionTypeName), String.class);
		Method unsetExtensionMethod = log.getClass().getMethod(String.format("unset%sExtension", extensionTypeName), String.class);
		
		// Method.invoke unboxes wrapper values such as Integer 1 for primitive parameters.
		setExtensionMethod.invoke(log, "test", value);
        // Getter results come back boxed, so for Int the boxed 1 is compared with a boxed Integer.
        assertEquals(String.format("%s value after set", extensionTypeName), value, getExtensionMethod.invoke(log, "test"));
		unsetExtensionMethod.invoke(log, "test");
        assertEquals(String.format("%s value after unset", extensionTypeName), unsetValue, getExtensionMethod.invoke(log, "test"));
		
		try{
		    // Wrapping null in an array passes one null argument; a bare null would be taken as
		    // the argument array itself.
		    unsetExtensionMethod.invoke(log, new Object[] { null });
		    fail(String.format("%s unset with null should have failed.", extensionTypeName));
		} catch(InvocationTargetException test)
		{
		    // Reflection wraps the thrown exception in InvocationTargetException; the exact class
		    // of the cause is compared, so a subclass of IllegalArgumentException would not pass.
		    assertEquals(IllegalArgumentException.class, test.getTargetException().getClass());
		}
		
		try{
		    // An empty key is expected to be rejected the same way as null.
		    unsetExtensionMethod.invoke(log, "");
		    fail(String.format("%s unset with empty string should have failed.", extensionTypeName));
		} catch(InvocationTargetException test)
		{
		    assertEquals(IllegalArgumentException.class, test.getTargetException().getClass());
		}
	}

	/**
	 * Example snippet: setting state extensions on an item and saving it.
	 */
	public void extensionSnippet() throws Exception
	{
		// Creates a contributor-details item through the EMF factory and uses it through the
		// extensible and managed item interfaces.
		IExtensibleItem riskWorkItem = (IExtensibleItem) RepositoryFactory.eINSTANCE.createContributorDetails();

		String longTextMitigation = "random";
		// Three extension types on one item, each under its own key.
		riskWorkItem.setStringExtension("org.example.adm.risk.impact", "low");
		riskWorkItem.setIntExtension("org.example.adm.risk.probability", 85);
		riskWorkItem.setLargeStringExtension("org.example.adm.risk.mitigation", longTextMitigation);
		
		// save
		getRepoItemService().saveItem((IManagedItem)riskWorkItem);
	}

	/**
	 * Example snippet: querying on extension keys and values through the
	 * generated query model.
	 */
	public void extensionQuerySnippet1() throws Exception
	{
		// the model is left null; this snippet is not run as a test
		LogQueryModel w = null;
		IItemQuery riskQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(w);

		// All keys and bounds are literals, so the query has no placeholders; the filter ANDs a
		// key match and value bound on int extensions with a large string key match and a string
		// value pattern.
		riskQuery.filter(w.intExtensions()
				        .key()._eq("org.example.adm.risk.probability")
				  ._and(w.intExtensions()
				         .value()._gt(50))
		           ._and(w.largeStringExtensions()
		        		  .key()._eq("org.example.adm.risk.impact")
				    ._and(w.stringExtensions()
				           .value()._like("%defer%"))));

		// query with zero arguments.
		IItemQueryPage result = queryService.queryItems(riskQuery, new Object[]{}, 100);
		result.toString();

	}
	
	/**
	 * Example snippet: an unfiltered item query.
	 */
	public void extensionQuerySnippet2() throws Exception
	{
	    // the model is left null; this snippet is not run as a test
	    BaseItemQueryModel.ItemQueryModel w = null;
	    // The base item query model, with no filter added.
	    IItemQuery riskQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(w);

	    
	    // query with zero arguments.
	    IItemQueryPage result = queryService.queryItems(riskQuery, new Object[]{}, 100);
	    result.toString();

	}
	
	/**
	 * Example snippet: querying on extension key and value fields through the
	 * dynamic (reflective) query model.
	 */
	public void extensionQuerySnippetReflective() throws Exception
	{
		IDynamicItemQueryModel itemQueryModel = null;
		
		// Navigating to the extensions nested query model
		IDynamicQueryModel intExtensions = 
			itemQueryModel.getReference(IExtensibleItem.INT_EXTENSIONS_QUERY_PROPERTY);
		
		// The nested int extension model exposes its key and value as named fields; the casts give
		// them string and numeric operators.
		IStringField f1 = (IStringField) intExtensions.getField("key");
		INumericField f2 = (INumericField) intExtensions.getField("value");
		
		IItemQuery riskQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(itemQueryModel);

		// Key equality and a value bound, both literals, combined with _and.
		riskQuery.filter(f1._eq("org.example.adm.risk.probability")
		    ._and(f2._gt(50)));

		// query with zero arguments.
		IItemQueryPage result = queryService.queryItems(riskQuery, new Object[]{}, 100);
		result.toString();

	}
}
