/*
 * Tests that ChangeEvent timestamps saved through the item service come back unchanged from data
 * queries. testDefectForTimestamp saves one fixed instant with one JVM default time zone and reads
 * it back with another. assertTimestampInTimezone retries doAssertTimestampInTimezone until the
 * default zone holds steady through both the save and the query. Two more tests store a named
 * timestamp extension, one null and one set, and check the key/value rows returned. Each saved
 * event is deleted in a finally block, and the default zone is cleared after every attempt.
 */
package com.ibm.team.repository.service.tests.internal.dataaccess.write2;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel.ChangeEventQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.util.TimeZoneUtils;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimestampQueryTests extends AbstractRepositoryServiceTest {

    public TimestampQueryTests(String name) {
        super(name);
    }

    public void testDefectForTimestamp() throws TeamRepositoryException {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, so 10 is November. set leaves the milliseconds from
        // getInstance in place, so ts also carries the current millisecond.
        c.set(2009, 10, 1, 1, 44, 16);
        Timestamp ts = new Timestamp(c.getTimeInMillis());
        
        // get a timezone that is currently in day-light-time and one that is not
        // in order to ensure that we cover all scenarios.
        TimeZone daylightTimeZone = findTimezoneInDaylightTimeNow();
        TimeZone nonDSTTimeZone = TimeZoneUtils.getTimeZoneWithoutDST(daylightTimeZone);
        System.out.println(NLS.bind(
            "The timezone {0} is currently in DST, and {1} is the non-DST eqivalent", 
            daylightTimeZone.getDisplayName(), nonDSTTimeZone.getDisplayName()));
        
        // Each pair runs in both directions, so writing in DST and reading outside it is covered,
        // and so is the reverse.
        assertTimestampInTimezone(ts, daylightTimeZone, nonDSTTimeZone);
        assertTimestampInTimezone(ts, nonDSTTimeZone, daylightTimeZone);
        
        assertTimestampInTimezone(ts, getTz("America/New_York"), getTz("GMT-5:00"));
        assertTimestampInTimezone(ts, getTz("GMT-5:00"), getTz("America/New_York"));
        // UTC has the same rules as GMT, so getTz would throw for it; the zone is fetched directly
        // instead.
        assertTimestampInTimezone(ts, TimeZone.getTimeZone("UTC"), TimeZone.getTimeZone("UTC"));
    }

    /**
     * Checks zones in the order getAvailableIDs gives them and returns the first one in DST at
     * this instant. The default-zone fallback is not checked for DST.
     */
    private TimeZone findTimezoneInDaylightTimeNow() {
        String[] availableIDs = TimeZone.getAvailableIDs();
        for (String avaiableID : availableIDs) {
            TimeZone timeZone = TimeZone.getTimeZone(avaiableID);
            if (timeZone.inDaylightTime(new Date())) {
                return timeZone;
            }
        }
        // this code shouldn't happen
        return TimeZone.getDefault();
    }

    private TimeZone getTz(String id) {
        TimeZone tz = TimeZone.getTimeZone(id);
        // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so GMT rules signal a
        // bad ID. An ID that really means GMT is rejected as well.
        if (tz.hasSameRules(TimeZone.getTimeZone("GMT"))) {
            throw new IllegalArgumentException(NLS.bind("The timezone with id {0} could not be found", id));
        }
        return tz;
    }

    private void assertTimestampInTimezone(Timestamp ts, TimeZone writeTimezone, TimeZone readTimezone) throws TeamRepositoryException {
        
        // if the default timezone is in the wrong state due to fluctuation on the 
        // system running the test then simply retry the test.
        boolean testWasValid = false;
        
        // The count is checked after every attempt, including a successful one, so the 5001st
        // attempt fails the test whatever its outcome.
        int count = 0;
        do {
            // A false result means the default zone changed during the attempt. Assertion failures
            // throw instead and are not retried.
            testWasValid = doAssertTimestampInTimezone(ts, writeTimezone, readTimezone);
            if (++count > 5000) {
                fail("Too many attempts to set the default TimeZone failed.");
            }
        } while (!testWasValid);
    }

    private boolean doAssertTimestampInTimezone(Timestamp ts, TimeZone writeTimezone, TimeZone readTimezone) throws TeamRepositoryException {
        try {
            // setDefault affects the whole JVM, so the save converts ts using writeTimezone.
            TimeZone.setDefault(writeTimezone);
            IUnlockedRepositoryItemService itemService = getService(IUnlockedRepositoryItemService.class);
            
            ChangeEvent event = (ChangeEvent) ChangeEvent.ITEM_TYPE.createItem();
            event.setContextId(IContext.PUBLIC);
            event.setEventTime(ts);
            
            ChangeEvent savedItem = (ChangeEvent)itemService.saveItem(event);
            
            // the timezone which writes to the database may have changed during
            // the save operation because the test system is not resiliant to 
            // the system time changing.
            TimeZone currentDefault = TimeZone.getDefault();
            // If the zone changed during the save, the write did not happen under writeTimezone.
            // Returning false makes the caller run the attempt again.
            if (!currentDefault.equals(writeTimezone)) {
                return false;
            }
            
            try {
                // Reading under a different default zone exposes any offset that is applied on
                // write but not reversed on read.
                TimeZone.setDefault(readTimezone);
                IServerQueryService queryService = getService(IServerQueryService.class);
                
                ChangeEventQueryModel root = ChangeEventQueryModel.ROOT;
                IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(root);
                IItemHandleInputArg handleArg = query.newItemHandleArg();
                // The handle argument is bound to savedItem by the argument array passed to
                // queryData, so at most the saved event should match.
                query.filter(root._eq(handleArg));
                query.select(root.eventTime());
                
                IDataQueryResult result = queryService.queryData(query, new Object[]{savedItem});
                try {
                    if (!result.hasNext()) {
                        fail("At least a single row should have been found");
                    }
                    IDataRow dataRow = result.nextDataRow();
                    
                    // Column 0 is the only selected column, eventTime.
                    Timestamp timestamp = dataRow.getTimestamp(0);
                    
                    currentDefault = TimeZone.getDefault();
                    // This check runs after the read but before the assertion, so a zone change
                    // during the read causes a retry rather than a false failure.
                    if (!currentDefault.equals(readTimezone)) {
                        return false;
                    }
                    
                    // Timestamp.equals also compares nanoseconds, so the value must round-trip
                    // exactly.
                    assertEquals("Timestamps", ts, timestamp);
                    if (result.hasNext()) {
                        fail("More than one row was found, but only one should have been found");
                    }
                } finally {
                    result.close();
                }
            } finally {
                // Deletes the event even when the read-side check returns false or an assertion
                // throws.
                itemService.deleteItem(event);
            }
        } finally {
            // clear the settings of the timezone
            TimeZone.setDefault(null);
        }
        return true;
    }
    
    public void testDataQueryForNullTimestamp() throws Exception {
        IUnlockedRepositoryItemService itemService = getService(IUnlockedRepositoryItemService.class);
        
        ChangeEvent event = (ChangeEvent) ChangeEvent.ITEM_TYPE.createItem();
        event.setContextId(IContext.PUBLIC);
        event.setEventTime(new Timestamp(System.currentTimeMillis()));
        
        String extensionName = "Test";
        
        // Stores the key with a null value. The query must still return a row for this key, with a
        // null timestamp.
        event.getTimestampExtensions().put(extensionName, null);
        
        event = (ChangeEvent) itemService.saveItem(event);
        try {
        ChangeEventQueryModel r = ChangeEventQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(r);
        IItemHandleInputArg itemArg = query.newItemHandleArg();
        query.filter(r._eq(itemArg));
        // Each extension entry yields one row, with the key in column 0 and the value in column 1.
        // Rows for other keys are skipped in the loop.
        query.select(r.timestampExtensions().key(), r.timestampExtensions().value());
        
        IDataQueryResult result = getService(IServerQueryService.class).queryData(query, new Object[] {event});
        try {
            boolean found = false;
            while (result.hasNext()) {
                IDataRow row = result.nextDataRow();
                if (row.getString(0).equals(extensionName)) {
                    found = true;
                    assertEquals("Null extension value", null, row.getTimestamp(1));
                }              
            }
            // Without this check, an empty result would pass silently.
            assertTrue("Expected extension found", found);
        } finally {
            result.close();
        }
        } finally {
            itemService.deleteItem(event);
        }
    }
    
    public void testDataQueryForTimestampStateExtension() throws Exception {
        IUnlockedRepositoryItemService itemService = getService(IUnlockedRepositoryItemService.class);
        
        ChangeEvent event = (ChangeEvent) ChangeEvent.ITEM_TYPE.createItem();
        event.setContextId(IContext.PUBLIC);
        event.setEventTime(new Timestamp(System.currentTimeMillis()));
        
        String extensionName = "Test";
        
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        // The value comes from the current clock, so the equality check below needs
        // millisecond-exact storage.
        event.getTimestampExtensions().put(extensionName, ts);
        
        event = (ChangeEvent) itemService.saveItem(event);
        try {
        ChangeEventQueryModel r = ChangeEventQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(r);
        IItemHandleInputArg itemArg = query.newItemHandleArg();
        query.filter(r._eq(itemArg));
        query.select(r.timestampExtensions().key(), r.timestampExtensions().value());
        
        IDataQueryResult result = getService(IServerQueryService.class).queryData(query, new Object[] {event});
        try {
            boolean found = false;
            while (result.hasNext()) {
                IDataRow row = result.nextDataRow();
                if (row.getString(0).equals(extensionName)) {
                    found = true;
                    assertEquals("extension value", ts, row.getTimestamp(1));
                }              
            }
            assertTrue("Expected extension found", found);
        } finally {
            result.close();
        }
        } finally {
            // Deletes the event whether or not the query assertions pass.
            itemService.deleteItem(event);
        }
    }
}
