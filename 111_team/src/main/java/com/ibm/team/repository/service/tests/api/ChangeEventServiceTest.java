/*
 * Tests the change event service, mostly how change events expire and get scrubbed, plus field
 * accessors, save and delete, string extensions and query read permissions. setUp saves the
 * service's expiration settings and replaces them with known durations: a default, one per item
 * type and one per category. tearDown restores the saved settings. Most scrub tests follow one
 * path: clear the events of the categories they use with deleteAllChangeEvents, create and save
 * events with createChangeEvents, call scrubWithTime at now plus some number of days, then count
 * what survives with fetchAllChangeEvents. Together the tests show which duration applies: an
 * explicit expiration beats the item type, the type beats the category, and the category beats the
 * default.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IString;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.utils.ConfigUpdate;
import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.readaccess.tests.util.ReadAccessControlUtil;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.ChangeEventScrubTask;
import com.ibm.team.repository.service.internal.IInternalChangeEventService;
import com.ibm.team.repository.service.tests.readaccess.RepositoryReadAccessTestsInitializer;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Unit tests for the IChangeEventService service.
 */
@Secure
public class ChangeEventServiceTest extends AbstractRepositoryServiceTest {

    // Local variables
    private IRepositoryItemService _itemService = null;
    /**
     * Public change event API, used for save, delete, scrub, scrubWithTime and findByQuery.
     */
    private IChangeEventService _changeEventService = null;
    /**
     * Internal view of the same service, used to read and set the expiration configuration and to
     * ask for an event's scrub duration.
     */
    private IInternalChangeEventService _internalChangeEventService = null;
    /**
     * Used only by the delete helper, which ignores its failures.
     */
    private IUnlockedRepositoryItemService _unlockedRepoItemService = null;
    /**
     * Used only by fetchAllChangeEvents, to page through change event query results.
     */
    private IQueryService _queryService = null;
    /**
     * The three settings as they were before setUp changed them; tearDown passes all three back to
     * setExpiration together.
     */
    private Integer _savedExpiration;
    private String _savedExpirationByCategory;
    private String _savedExpirationByType;

    /**
     * Durations are in seconds, and the tests multiply them by 1000l to get milliseconds. The
     * values rise by one day each (1, 2, 3, 4, 5 days), so a test can scrub at now plus one of
     * them and know which groups of events must be past their expiration and which must not.
     */
    final int eventContributorDetailsExpiration = 345600;   // 4  days
    final int eventContributorExpiration        = 259200;   // 3  days
    final int eventCategoryExpiration           = 172800;   // 2  days
    final int eventDefaultExpiration            =  86400;   // 1  day
    final int eventCustomExpiration             = 432000;   // 5  days
    /**
     * Other tests also use this name as a literal inside maxEntries values such as
     * "ToBeScrubbed,5", so it must match in both places.
     */
    final String eventCategory = "ToBeScrubbed"; // scrubbable type for testing

    /**
     * Constructor for ChangeEventServiceTest.
     * @param name
     */
    public ChangeEventServiceTest(String name) {
        // JUnit 3 style constructor; the name picks the test method to run.
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        // super.setUp runs first so that the service lookups below have a test host to query.
        super.setUp();
        _itemService = getRepoItemService();
        _changeEventService = getService(IChangeEventService.class);
        // Reached through the test host's getServiceToTest and cast, because the expiration
        // getters and setters belong to the internal interface and not to IChangeEventService.
        _internalChangeEventService = (IInternalChangeEventService) getTestHostService().getServiceToTest(IInternalChangeEventService.class);
        _queryService = (IQueryService) getService(IQueryService.class);
        _unlockedRepoItemService = getService(IUnlockedRepositoryItemService.class);
        
        // Save current values to reset them on tearDown
        _savedExpiration = _internalChangeEventService.getExpiration();
        _savedExpirationByType = _internalChangeEventService.getExpirationByType();
        // setExpiration below gets a default of 86400, a by-type string of space-separated
        // "typeName:seconds" pairs (Contributor:259200 and ContributorDetails:345600), and the
        // category string "ToBeScrubbed:172800".
        _savedExpirationByCategory = _internalChangeEventService.getExpirationByCategory();
        
        // setup change events expiration  parameters
        // Note: these are arbitrarily set to different values to verify that internalChangeEvent methods return correct values
        // factoring that into their day by day breakdown
        String expirationByType = ItemUtil.typeToName(IContributor.ITEM_TYPE) + ":"          + 
                                  eventContributorExpiration                   + " "             +
                                  ItemUtil.typeToName(IContributorDetails.ITEM_TYPE) + ":"  +
                                  eventContributorDetailsExpiration;                                            
        
        // note: the format of expirationByCategory is:
        //  <category 1 name>:eventCategoryExpiration <category 2 name>:eventCategoryExpiration ...
        //                    
        _internalChangeEventService.setExpiration( eventDefaultExpiration,
                                      expirationByType,
                                      eventCategory + ":" + eventCategoryExpiration );
     }

    @Override
    protected void tearDown() throws Exception {
        // Filter out expected error messages from ScrubberUtils
        EliminateExpectedLogs.ILogFilter filter = EliminateExpectedLogs.filterByLoggerName("ScrubberUtils", null);
        // The filter hides ScrubberUtils log messages only while the saved settings are written
        // back. The finally block removes it even if setExpiration throws, so it does not hide
        // messages in later tests.
        EliminateExpectedLogs.installFilter(filter);
        try {
            // Restore settings as found on setup
            _internalChangeEventService.setExpiration(_savedExpiration,_savedExpirationByType,_savedExpirationByCategory);
        }finally {
            EliminateExpectedLogs.uninstallFilter(filter);
        }
        // Called last, after the internal service has been used for the last time in this test.
        super.tearDown();
    }

    
    /**
     * Each getter returns a duration wrapped in a Timestamp, measured in milliseconds since the
     * epoch. For the contributor type that is 259200 * 1000 = 259,200,000. The 1000l literal makes
     * the product a long. The int product would still fit for these values, but a setting above
     * about 2,147,483 seconds (about 24.8 days) would overflow as an int.
     */
    public void testScrubParms01() throws Exception 
    {
      Timestamp t1 = _internalChangeEventService.changeEventExpirationByType(IContributor.ITEM_TYPE);
      Timestamp t2 = new Timestamp(eventContributorExpiration*1000l);
    	
      assertEquals(t2, t1);
    	
      t1 = _internalChangeEventService.changeEventExpirationByCategory(eventCategory);
      t2 = new Timestamp(eventCategoryExpiration*1000l);
    	
      assertEquals(t2, t1);
    	
      t1 = _internalChangeEventService.changeEventExpirationDefault();
      t2 = new Timestamp(eventDefaultExpiration*1000l);
    	
      assertEquals(t2, t1);
    }

    
    // Adds '10' change events and verifies that the scrubber with default limits removes none.
    // Then it sets the max change events to '5' and verifies that the scrubber reduces the count
    // to the desired max.
    public void testScrubLimits_1() throws Exception 
    {
        // Clearing the category first makes the count of exactly 10 below independent of events
        // left behind by earlier tests.
        deleteAllChangeEvents(eventCategory);
        createChangeEvents(10, eventCategory, null, null);
        assertEquals(10, fetchAllChangeEvents(eventCategory).size());
        
        // The scrub task is looked up as the ChangeEventScrubTask extension of IAsynchronousTask,
        // and executeTask runs one pass of it directly.
        IAsynchronousTask service = (IAsynchronousTask) getTestHostService().getExtensionServiceToTest(IAsynchronousTask.class, ChangeEventScrubTask.class);
        
        // scrub with default limits
        service.executeTask();
        // The events were just created and expire only after 2 days, so this pass shows that the
        // default entry limit removes nothing from a category of 10.
        assertEquals(10, fetchAllChangeEvents(eventCategory).size());    // verify that nothing was scrubbed
        
        // scrub again with 5 limit
        ConfigUpdate config = new ConfigUpdate("ChangeEventScrubber.maxEntries", "ToBeScrubbed,5", ChangeEventScrubTask.class.getName());
        updateLocalConfig(config);
        service.executeTask();
        // Exactly 5 must remain, so the task trims down to the limit and no further.
        assertEquals(5, fetchAllChangeEvents(eventCategory).size());
    }
    
    // Test with spaces around the category name and the limit
    public void testScrubLimits_2() throws Exception 
    {
        // Same setup as testScrubLimits_1, but the limit equals the number of events.
        deleteAllChangeEvents(eventCategory);
        createChangeEvents(10, eventCategory, null, null);
        assertEquals(10, fetchAllChangeEvents(eventCategory).size());
        
        IAsynchronousTask service = (IAsynchronousTask) getTestHostService().getExtensionServiceToTest(IAsynchronousTask.class, ChangeEventScrubTask.class);
        
        // scrub with 10 limit.  Note spaces before and after the separator
        ConfigUpdate config = new ConfigUpdate("ChangeEventScrubber.maxEntries", eventCategory + "   ,   10", ChangeEventScrubTask.class.getName());
        updateLocalConfig(config);
        service.executeTask();
        assertEquals(10, fetchAllChangeEvents(eventCategory).size());
    }
    
    public void testScrubLimits_InvalidPropertyValue() throws Exception 
    {
        // Each inner block sends a malformed maxEntries value and expects updateLocalConfig to
        // reject it with TeamServiceException. If the update succeeds, fail throws an assertion
        // error, which the catch clauses do not catch, so the test fails.
        try {
            ConfigUpdate config = null;
            try {
                // A category with no comma and no limit.
                config = new ConfigUpdate("ChangeEventScrubber.maxEntries", eventCategory, ChangeEventScrubTask.class.getName());
                updateLocalConfig(config);
                fail("Should have failed with invalid value");
            }catch (TeamServiceException e) {
                
            }
            try {
                // A limit that is not a number.
                config = new ConfigUpdate("ChangeEventScrubber.maxEntries", eventCategory+ ",abc", ChangeEventScrubTask.class.getName());
                updateLocalConfig(config);
                fail("Should have failed with invalid value");
            }catch (TeamServiceException e) {
            
                
            }

            try {
                // A blank limit after the comma.
                config = new ConfigUpdate("ChangeEventScrubber.maxEntries", eventCategory + ",  ", ChangeEventScrubTask.class.getName());
                updateLocalConfig(config);
                fail("Should have failed with invalid value");
            }catch (TeamServiceException e) {
            
                
            }
            
            try {
                // Both the category and the limit are blank.
                config = new ConfigUpdate("ChangeEventScrubber.maxEntries", "  ,  ", ChangeEventScrubTask.class.getName());
                updateLocalConfig(config);
                fail("Should have failed with invalid value");
            }catch (TeamServiceException e) {
            
                
            }
        }
        finally {
            // Reset the changed config parms to a valid value
            ConfigUpdate config = new ConfigUpdate("ChangeEventScrubber.maxEntries", eventCategory + "   ,   10", ChangeEventScrubTask.class.getName());
            // The finally block puts back a valid limit whichever inner block failed, so later
            // scrub task passes see a parsable value.
            updateLocalConfig(config);
        }
    }

    public void testScrub01() throws Exception {
        // Baseline for category expiration: events in the configured category with no item.
        deleteAllChangeEvents(eventCategory);
        IChangeEvent ce = createChangeEvents(10, eventCategory, null, null);
        assertEquals(10, fetchAllChangeEvents(eventCategory).size());

        // The last event created stands in for all 10, which share the same settings. Its scrub
        // duration must be the category's 172800 s, or 172,800,000 ms.
        Timestamp t1 = getScrubTime(ce);
        Timestamp t2 = new Timestamp(eventCategoryExpiration*1000l);
        assertEquals(t2, t1);

        // Each event was saved before this now(), so creation time plus 2 days is no later than
        // the scrub time, and all 10 must be removed.
        Timestamp scrubTime = new Timestamp(now().getTime() + t1.getTime());
        _changeEventService.scrubWithTime(scrubTime);
        assertTrue(fetchAllChangeEvents(eventCategory).isEmpty());
    }

    public void testScrub01a() throws Exception {
        // "foo" has no per-category entry, so these events fall back to the default of 86400 s
        // (86,400,000 ms) and are all gone at now plus 1 day.
        deleteAllChangeEvents("foo");
        IChangeEvent ce = createChangeEvents(10, "foo", null, null);
        assertEquals(10, fetchAllChangeEvents("foo").size());

        Timestamp t1 = getScrubTime(ce);
        Timestamp t2 = new Timestamp(eventDefaultExpiration*1000l);
        assertEquals(t2, t1);

        Timestamp scrubTime = new Timestamp(now().getTime() + t1.getTime());
        _changeEventService.scrubWithTime(scrubTime);
        assertTrue(fetchAllChangeEvents("foo").isEmpty());
    }

    /**
     * Category events scrubbed at now plus the default 1 day must all survive, because their own
     * duration is 2 days.
     */
    public void testScrub01b() throws Exception {
        deleteAllChangeEvents(eventCategory);
        createChangeEvents(10, eventCategory, null, null);
        assertEquals(10, fetchAllChangeEvents(eventCategory).size());

        Timestamp scrubTime = new Timestamp(eventDefaultExpiration*1000l);
        scrubTime = new Timestamp(now().getTime() + scrubTime.getTime());
        _changeEventService.scrubWithTime(scrubTime);
        assertEquals(10, fetchAllChangeEvents(eventCategory).size());
    }

    public void testScrub02() throws Exception {
        // The cast picks the varargs overload with one null entry, which fetchAllChangeEvents
        // turns into a match on the empty category that saved events without a category get.
        deleteAllChangeEvents((String) null);
        // No category, but every event references the test contributor, so the Contributor type
        // duration of 3 days applies.
        IChangeEvent ce = createChangeEvents(10, null, getTestContrib(), null);
        assertEquals(10, fetchAllChangeEvents((String) null).size());

        Timestamp t1 = getScrubTime(ce);
        Timestamp t2 = new Timestamp(eventContributorExpiration*1000l);
        assertEquals(t2, t1);

        Timestamp scrubTime = new Timestamp(now().getTime() + t1.getTime());
        _changeEventService.scrubWithTime(scrubTime);
        assertTrue(fetchAllChangeEvents((String) null).isEmpty());
    }

    public void testScrub02a() throws Exception {
        // An event of the change event type is saved first and then used as the item of 10 more,
        // giving 11 uncategorized events. The change event type has no per-type entry, so the
        // scrub duration is the default and one day removes all 11.
        deleteAllChangeEvents((String) null);
        IChangeEvent ce = (IChangeEvent) IChangeEvent.FACTORY.newInstance(null);
        ce.setContextId( IContext.PUBLIC );
        ce = _changeEventService.save(ce);
        ce = createChangeEvents(10, null, ce, null);
        assertEquals(11, fetchAllChangeEvents((String) null).size());

        Timestamp t1 = getScrubTime(ce);
        Timestamp t2 = new Timestamp(eventDefaultExpiration*1000l);
        assertEquals(t2, t1);

        Timestamp scrubTime = new Timestamp(now().getTime() + t1.getTime());
        _changeEventService.scrubWithTime(scrubTime);
        assertTrue(fetchAllChangeEvents((String) null).isEmpty());
    }

    public void testScrub02b() throws Exception {
        // Contributor events (3 days) must all survive a scrub at now plus 1 day.
        deleteAllChangeEvents((String) null);
        createChangeEvents(10, null, getTestContrib(), null);
        assertEquals(10, fetchAllChangeEvents((String) null).size());

        Timestamp scrubTime = new Timestamp(eventDefaultExpiration*1000l);
        scrubTime = new Timestamp(now().getTime() + scrubTime.getTime());
        _changeEventService.scrubWithTime(scrubTime);
        assertEquals(10, fetchAllChangeEvents((String) null).size());
    }

    public void testScrub02c() throws Exception {
        // Clears both the configured category and the uncategorized events, because the test
        // creates both kinds and counts them together.
        deleteAllChangeEvents(eventCategory, null);
        createChangeEvents(10, null, getTestContrib(), null);
        createChangeEvents(10, eventCategory, null, null);
        assertEquals(20, fetchAllChangeEvents(eventCategory, null).size());

        Timestamp scrubTime = new Timestamp(eventDefaultExpiration*1000l);
        scrubTime = new Timestamp(now().getTime() + scrubTime.getTime());
        // Neither group has a duration as short as 1 day (contributor 3, category 2), so all 20
        // remain.
        _changeEventService.scrubWithTime(scrubTime);
        assertEquals(20, fetchAllChangeEvents(eventCategory, null).size());
    }

    public void testScrub03() throws Exception {
        // No category and no item, so only the default duration can apply.
        deleteAllChangeEvents((String) null);
        IChangeEvent ce = createChangeEvents(10, null, null, null);
        assertEquals(10, fetchAllChangeEvents((String) null).size());

        Timestamp t1 = getScrubTime(ce);
        Timestamp t2 = new Timestamp(eventDefaultExpiration*1000l);
        assertEquals(t2, t1);

        Timestamp scrubTime = new Timestamp(now().getTime() + t1.getTime());
        _changeEventService.scrubWithTime(scrubTime);
        assertTrue(fetchAllChangeEvents((String) null).isEmpty());
    }

     public void testScrub04() throws Exception {
        // Creates default, category and contributor events. The shortest duration is 1 day, so a
        // scrub at the current time must remove none of the 30.
        deleteAllChangeEvents(eventCategory, null);
        createChangeEvents(10, null, null, null);
        createChangeEvents(10, eventCategory, null, null);
        createChangeEvents(10, null, getTestContrib(), null);
        assertEquals(30, fetchAllChangeEvents(eventCategory, null).size());

        _changeEventService.scrubWithTime(now());
        assertEquals(30, fetchAllChangeEvents(eventCategory, null).size());
    }

    public void testScrub05() throws Exception {
        // uniqueName gives a category with no configured duration, so cat1 uses the default 1 day.
        // The ToBeScrubbed events have 2 days.
        String cat1 = uniqueName("category1-");
        deleteAllChangeEvents(cat1, eventCategory);
        IChangeEvent ce = createChangeEvents(10, cat1, null, null);
        createChangeEvents(10, eventCategory, null, null);

        Timestamp t1 = getScrubTime(ce);
        Timestamp t2 = new Timestamp(eventDefaultExpiration*1000l);
        assertEquals(t2, t1);

        Timestamp scrubTime = new Timestamp(now().getTime() + t1.getTime());
        _changeEventService.scrubWithTime(scrubTime);
        // Only full items expose getCategory, so the handles are fetched. The 10 survivors must
        // all be the ToBeScrubbed ones, which shows that the 1-day scrub removed exactly the cat1
        // group.
        Collection<IChangeEvent> events = fetchAllItems(fetchAllChangeEvents(cat1, eventCategory));
        assertEquals(10, events.size());
        for (IChangeEvent event: events) {
            assertEquals(eventCategory, event.getCategory());
        }
    }

    public void testScrub06() throws Exception {
        // The same split as testScrub05, but the survivors are told apart by their item. After 1
        // day, the uncategorized contributor events (3 days) must be the only ones left.
        String cat1 = uniqueName("category1-");
        deleteAllChangeEvents(cat1, null);
        IChangeEvent ce = createChangeEvents(10, cat1, null, null);
        createChangeEvents(10, null, getTestContrib(), null);

        Timestamp t1 = getScrubTime(ce);
        Timestamp t2 = new Timestamp(eventDefaultExpiration*1000l);
        assertEquals(t2, t1);

        Timestamp scrubTime = new Timestamp(now().getTime() + t1.getTime());
        _changeEventService.scrubWithTime(scrubTime);
        Collection<IChangeEvent> events = fetchAllItems(fetchAllChangeEvents(cat1, null));
        assertEquals(10, events.size());
        for (IChangeEvent event: events) {
            assertTrue(event.getItem().sameItemId(getTestContrib()));
        }
    }

    public void testScrub07() throws Exception {
        // With no arguments, every change event of every category is deleted before the scrub.
        deleteAllChangeEvents();
        long beforeScrubTime = System.currentTimeMillis();
        Timestamp beforeScrub = new Timestamp(beforeScrubTime);
        // scrub takes no time argument. The loop below allows only events whose expiration is
        // after beforeScrub to survive, so any that remains, including one created by other
        // activity after the delete, must not yet be expired.
        _changeEventService.scrub();
        Collection<IChangeEvent> events = fetchAllItems(fetchAllChangeEvents());

        // remove events that expire after the time the scrub was invoked from the list of events that still exist
        // all other events should have been removed
        for (Iterator<IChangeEvent> iter = events.iterator(); iter.hasNext();) {
            IChangeEvent event = iter.next();
            if (event.getExpiration().after(beforeScrub)) {
                iter.remove();
            }
        }

        if (!events.isEmpty()) {
            // MessageFormat fills {0} with the number of leftover events and {1} with the first
            // one, to help diagnose the failure.
            fail(MessageFormat.format("{0} ChangeEvent(s) still exist when 0 were expeceted.  The first event is: {1}", events.size(), events.iterator().next()));
        }
    }

    public void testScrub08() throws Exception {
        // Each event has both the configured category (2 days) and a contributor item (3 days).
        // The assertions show that the type wins: the events survive the 1-day and 2-day scrubs
        // and are removed only by the 3-day one.
        deleteAllChangeEvents(eventCategory);
        createChangeEvents(10, eventCategory, getTestContrib(), null);
        assertEquals(10, fetchAllChangeEvents(eventCategory).size());
        
        long timeOffset = eventDefaultExpiration*1000l;            // scrubtime after 1st day => nothing is scrubbed
        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + timeOffset ));
        assertEquals(10, fetchAllChangeEvents(eventCategory).size());

        
        timeOffset = eventCategoryExpiration*1000l;                // scrubtime after 2nd day => again, nothing is scrubbed
        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + timeOffset));
        assertEquals(10, fetchAllChangeEvents(eventCategory).size());

        
        // 259,200,000 ms is the first offset that reaches the contributor expiration, so only this
        // scrub removes the events.
        timeOffset = eventContributorExpiration*1000l;
        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + timeOffset ));
        assertTrue(fetchAllChangeEvents(eventCategory).isEmpty());
     }

    public void testScrub09() throws Exception {
        // Without a configured category the type still decides: a contributor item keeps "foo"
        // events through 1 and 2 days until the 3-day scrub.
        deleteAllChangeEvents("foo");
        createChangeEvents(10, "foo", getTestContrib(), null);
        assertEquals(10, fetchAllChangeEvents("foo").size());

        long timeOffset =  eventDefaultExpiration*1000l;     // default time for day one
        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + timeOffset ));
        assertEquals(10, fetchAllChangeEvents("foo").size());

        timeOffset = eventCategoryExpiration*1000l;          // category related for day two time (not specified in this test)
        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + timeOffset));
        assertEquals(10, fetchAllChangeEvents("foo").size());

        timeOffset = eventContributorExpiration*1000l;       // type related for day 3 
        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + timeOffset));
        assertTrue(fetchAllChangeEvents("foo").isEmpty());
    }

    public void testScrub10() throws Exception {
        deleteAllChangeEvents(eventCategory, null);
        // The single event with no category and no item (default 1 day) becomes the item of 10
        // category events. The change event type has no per-type entry, so those 10 follow the
        // category's 2 days.
        IChangeEvent ce = createChangeEvents(1, null, null, null);
        createChangeEvents(10, eventCategory, ce, null);
        assertEquals(11, fetchAllChangeEvents(eventCategory, null).size());

        long timeOffset =  eventDefaultExpiration*1000l;
        // After 1 day only the one default event is gone, 11 to 10. Deleting it does not remove
        // the 10 events that reference it.
        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + timeOffset));
        assertEquals(10, fetchAllChangeEvents(eventCategory, null).size());

        timeOffset =  eventCategoryExpiration*1000l;
        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + timeOffset));
        assertTrue(fetchAllChangeEvents(eventCategory, null).isEmpty());
    }

    public void testScrub11() throws Exception {
        // As in testScrub10, but "foo" has no configured duration, so all 11 events use the
        // default and one 1-day scrub removes them all.
        deleteAllChangeEvents("foo", null);
        IChangeEvent ce = createChangeEvents(1, null, null, null);
        createChangeEvents(10, "foo", ce, null);
        assertEquals(11, fetchAllChangeEvents("foo", null).size());

        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + eventDefaultExpiration*1000l));
        assertTrue(fetchAllChangeEvents("foo", null).isEmpty());
    }

    public void testScrub12() throws Exception {
        deleteAllChangeEvents((String) null);
        // An explicit expiration of now plus 5 days is set on each event, instead of having the
        // service derive one.
        createChangeEvents(10, null, null, new Timestamp(now().getTime() + (eventCustomExpiration*1000l) ));
        assertEquals(10, fetchAllChangeEvents((String) null).size());

        // This scrub's now() comes later than the one used when the events were created, so the
        // scrub time is not earlier than each explicit expiration and all 10 go.
        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + (eventCustomExpiration*1000l) ));
        assertTrue(fetchAllChangeEvents((String) null).isEmpty());
    }

    public void testScrub13() throws Exception {
        // With an explicit expiration of 5 days, scrubs at 3, 2 and 1 days must all leave the
        // events, so the explicit value overrides the default. The order of the offsets does not
        // matter, because each is measured from a fresh now().
        deleteAllChangeEvents((String) null);
        createChangeEvents(10, null, null, new Timestamp(now().getTime() + (eventCustomExpiration*1000l) ));
        assertEquals(10, fetchAllChangeEvents((String) null).size());

        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + (eventContributorExpiration*1000l) ));
        assertEquals(10, fetchAllChangeEvents((String) null).size());

        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + (eventCategoryExpiration*1000l) ));
        assertEquals(10, fetchAllChangeEvents((String) null).size());

        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + (eventDefaultExpiration*1000l) ));
        assertEquals(10, fetchAllChangeEvents((String) null).size());
    }

    public void testScrub14() throws Exception {
        // The 10 category events carry an explicit expiration of 5 days, which must override the
        // category's 2 days. Only the single default event, which they reference, goes at the
        // first scrub.
        deleteAllChangeEvents(eventCategory, null);
        IChangeEvent ce = createChangeEvents(1, null, null, null);
        createChangeEvents(10, eventCategory, ce, new Timestamp(now().getTime() + (eventCustomExpiration*1000l)));
        assertEquals(11, fetchAllChangeEvents(eventCategory, null).size());

        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + (eventContributorExpiration*1000l) ));
        assertEquals(10, fetchAllChangeEvents(eventCategory, null).size());

        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + (eventCategoryExpiration*1000l) ));
        assertEquals(10, fetchAllChangeEvents(eventCategory, null).size());

        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + (eventDefaultExpiration*1000l) ));
        assertEquals(10, fetchAllChangeEvents(eventCategory, null).size());
    }


    public void testScrub15() throws Exception {
        // The events have the category, a contributor item and an explicit expiration of 5 days.
        // Every scrub up to 3 days keeps them, so the explicit value beats both the type and the
        // category.
        deleteAllChangeEvents(eventCategory);
        createChangeEvents(10, eventCategory, getTestContrib(), new Timestamp(now().getTime() + (eventCustomExpiration*1000l)));
        assertEquals(10, fetchAllChangeEvents(eventCategory).size());

        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + (eventContributorExpiration*1000l)));
        assertEquals(10, fetchAllChangeEvents(eventCategory).size());

        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + (eventCategoryExpiration*1000l)));
        assertEquals(10, fetchAllChangeEvents(eventCategory).size());

        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + (eventDefaultExpiration*1000l)));
        assertEquals(10, fetchAllChangeEvents(eventCategory).size());
    }


    public void testScrub16() throws Exception {
        // Test events for two item types that have different expirations by type.
        deleteAllChangeEvents((String) null);
        createChangeEvents(10, null, getTestContrib(), null);
        // The contributor details item is only created locally and never saved; its item type is
        // enough to pick the 4-day duration.
        IContributorDetails detailsItem = (IContributorDetails)IContributorDetails.ITEM_TYPE.createItem();
        createChangeEvents(10, null, detailsItem, null);
        assertEquals(20, fetchAllChangeEvents((String) null).size());

        long scrubTime = eventDefaultExpiration*1000l;
        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + scrubTime));
        assertEquals(20, fetchAllChangeEvents((String) null).size());

        scrubTime  = eventContributorExpiration*1000l;

        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + scrubTime));
        assertEquals(10, fetchAllChangeEvents((String) null).size());   // events for testContrib scrubbed at this point

        scrubTime  = eventContributorDetailsExpiration*1000l;

        _changeEventService.scrubWithTime(new Timestamp(now().getTime() + scrubTime));
        assertTrue(fetchAllChangeEvents((String) null).isEmpty());
    }
    
    /**
     * Empty test that always passes.
     */
    public void testScrub17() throws Exception 
    {
    	// NO-OP
    }
    
    // Accessor to unmodified item
    public void testAccessors01() throws Exception {
        // Every attribute is set to null before reading, so the getters' null handling is tested
        // independently of what createItem sets.
        IChangeEvent ce = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
        // set all the values to null before main tests
        ce.setAuthor(null);
        ce.setCategory(null);
        ce.setContributors(null);
        ce.setDescription(null);
        ce.setItem(null);
        ce.setOwnerNamespace(null);
        ce.setPriority(null);
        ce.setTitle(null);
        ce.setTime(null);
        ce.setExpiration(null);
        ce.setContextId( null );

        assertNull(ce.getAuthor());
        assertNull(ce.getCategory());
        // The contributors list is not null even after setContributors(null), unlike the other
        // attributes.
        assertNotNull(ce.getContributors());
        assertNull(ce.getDescription());
        assertNull(ce.getItem());
        assertNull(ce.getOwnerNamespace());
        assertNull(ce.getPriority());
        assertNull(ce.getTitle());
        assertNull(ce.getTime());
        assertNull(ce.getExpiration());
        assertNull( ce.getContextId() );
    }

    // Accessor with data
    public void testAccessors02() throws Exception {
        IContributor contrib = (IContributor) IContributor.ITEM_TYPE.createItem();
        Timestamp ts = new Timestamp(new Date().getTime());
        IContributor author = contrib;
        // Raw list kept only to compare with getContributors by item id through
        // ItemUtil.listsEqual.
        ArrayList contributors = new ArrayList();
        contributors.add(contrib);
        UUID contextId = UUID.generate();
        
        IChangeEvent ce = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
        ce.setAuthor(author);
        ce.setCategory("Create");
        ce.setContributors(Collections.singletonList(contrib));
        ce.setDescription("Member added to team");
        ce.setItem(author);
        ce.setOwnerNamespace("com.ibm.team.repository");
        ce.setPriority("Low");
        ce.setTitle("Contributor Create");
        ce.setTime(ts);
        ce.setContextId( contextId );

        assertTrue(author.sameItemId(ce.getAuthor()));
        assertEquals("Create", ce.getCategory());

        assertTrue(ItemUtil.listsEqual(contributors, ce.getContributors(), ItemUtil.itemIdComparator));

        assertEquals("Member added to team", ce.getDescription());
        assertTrue(author.sameItemId(ce.getItem()));
        assertNull(ce.getItem().getStateId());	// make sure that it is a handle

        assertEquals("com.ibm.team.repository", ce.getOwnerNamespace());
        assertEquals("Low", ce.getPriority());
        assertEquals("Contributor Create", ce.getTitle());
        assertEquals(ts, ce.getTime());
        assertEquals( contextId, ce.getContextId() );
    }

    // Unset attributes of a saved change event default to empty values
    public void testAccessors03() throws Exception {
        // Only the time and context are set before saving. The save must turn the unset string
        // attributes into "" rather than null, while the author and item stay null. The empty
        // category here is what the null entry in fetchAllChangeEvents looks for.
        IChangeEvent ce = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        ce.setTime(ts);
        ce.setContextId( IContext.PUBLIC );
        ce = _changeEventService.save(ce);
        
        assertNull(ce.getAuthor());
        assertEquals(ce.getCategory(), "");
        assertTrue(ce.getContributors().isEmpty());
        assertEquals(ce.getCategory(), "");
        assertNull(ce.getItem());
        assertEquals(ce.getOwnerNamespace(), "");
        assertEquals(ce.getPriority(), "");
        assertEquals(ce.getTitle(), "");
        assertEquals(ts, ce.getTime());
        assertNotNull( ce.getContextId() );
    }
    
    public void testNullTime() throws Exception
    {
        IChangeEvent ce = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
        ce.setContextId( IContext.PUBLIC );
        // now is taken before the save. When no time is set, the server supplies one, so it must
        // be at least this value. This assumes the server and test clocks agree.
        long now = System.currentTimeMillis();
        ce = _changeEventService.save( ce );

        // System time should happen after now in the API server
        long serverTime = ce.getTime().getTime();
        assertTrue( serverTime >= now );
        
        // Create another change event with no setTime but with IItemHandle having been setItem.  Server will take the ModifiedDate as the time
        IContributorHandle contributorHandle = getContributorService().fetchContributorByUserId("TestJazzUser1");
        IContributor contributor = (IContributor)_itemService.fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
        Date modifiedDate = contributor.modified();
        
        ce = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
        ce.setItem( contributorHandle );
        ce.setContextId( IContext.PUBLIC );
        ce = _changeEventService.save( ce );
        
        assertEquals( modifiedDate, ce.getTime() );
    }

    // Test direct factory creation
    public void testManagerCreate01() throws Exception {
        // A saved contributor, so that it has a modified date, a modifiedBy and a state id for the
        // factory to copy.
        IContributor contrib = createContributor();		// contributor should be saved
        
        String desc = new StringBuilder("Created contributor - name: ").
        append(contrib.getName()).
        append(" email: ").append(contrib.getEmailAddress()).toString();
        // When given an item, the factory fills in the event's item, author (the item's
        // modifiedBy), owner namespace (the item type's namespace URI) and time (the item's
        // modified date). The assertions below check each one before saving.
        IChangeEvent ce = (IChangeEvent)IChangeEvent.FACTORY.newInstance(contrib);

        assertTrue(contrib.sameItemId(ce.getItem()));
        assertTrue(contrib.getModifiedBy().sameItemId(ce.getAuthor()));
        assertEquals(contrib.getItemType().getNamespaceURI(), ce.getOwnerNamespace());
        assertEquals(((Item) contrib).getModified(), ce.getTime());

        ce.setDescription(desc);
        ce.setCategory("Create");
        ce.setTitle("Contributor Create");
        // The contributor is also used as the process area; the check after the reload only
        // compares item ids.
        ce.setProcessArea( contrib );
        ce.setContextId( IContext.PUBLIC );
        
        ce = _changeEventService.save(ce);
        ce = (IChangeEvent) _itemService.fetchItem(ce, null);
        assertTrue(contrib.getModifiedBy().sameItemId(ce.getAuthor()));
        assertEquals("Create", ce.getCategory());
        assertTrue(ce.getContributors().isEmpty());
        assertEquals(desc, ce.getDescription());
        assertTrue(contrib.sameItemId(ce.getItem()));
        assertEquals(contrib.getItemType().getNamespaceURI(), ce.getOwnerNamespace());
        assertEquals(ce.getPriority(), "");
        assertEquals("Contributor Create", ce.getTitle());
        assertEquals(((Item) contrib).getModified(), ce.getTime());
        assertTrue( ce.getProcessArea().sameItemId( contrib ) );
        // The item reference saved from a stored contributor keeps a state id, unlike the unsaved
        // contributor in testAccessors02.
        assertNotNull( ce.getItem().getStateId() );
        delete(ce);
    }

    // Basic server time test
    public void testTime01() throws Exception {
        // Saving with neither a time nor an item must still produce a non-null time.
        IChangeEvent ce = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
        ce.setContextId( IContext.PUBLIC );
        ce = _changeEventService.save(ce);
        ce = (IChangeEvent) _itemService.fetchItem(ce, null);
        assertNotNull(ce.getTime());
        delete(ce);
    }

    // Check if matching modified time is preserved when auto created
    public void testTime02() throws Exception {
        // Like the second part of testNullTime: a saved item with no explicit time gives the event
        // its item's modified date.
        IContributor contrib = createContributor();
        IChangeEvent ce = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
        ce.setItem(contrib);
        ce.setContextId( IContext.PUBLIC );
        ce = _changeEventService.save(ce);
        ce = (IChangeEvent) _itemService.fetchItem(ce, null);
        assertEquals(((Item) contrib).getModified(), ce.getTime());
        delete(ce);
    }

    // Check if different modified times don't match
    public void testTime03() throws Exception {
        // The contributor is created locally and never saved, so the time the server gives the
        // event must not equal that contributor's modified value.
        IContributor contrib = (IContributor) IContributor.ITEM_TYPE.createItem();
        IChangeEvent ce = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
        ce.setContextId( IContext.PUBLIC );
        ce.setItem(contrib);
        ce = _changeEventService.save(ce);
        ce = (IChangeEvent) _itemService.fetchItem(ce, null);
        assertNotNull(ce.getTime());
        assertFalse(ce.getTime().equals(((Item) contrib).getModified()));
        delete(ce);
    }
    
    public void testExpiration05() throws Exception
    {
    	// Create a change event with a custom expiration time, and 
    	// confirm expiration time is as expected.

    	long now = now().getTime();
    	long exp = now + (eventCustomExpiration*1000l); 
    	
        // set category, contrib and expiration time (variety is the spice of life)
        IChangeEvent ce = createChangeEvents(1, eventCategory, getTestContrib(), new Timestamp(exp) );        
 
        Timestamp t = ce.getExpiration();
        
        assertEquals("Expiration time is expected to that as explicitly set", exp, t.getTime());
        
        delete( ce );
    }
    
    public void testExpiration06() throws Exception
    {
    	// Create a change event with a custom expiration time, and 
    	// confirm expiration time is as expected.

    	long now = now().getTime();
    	// Same check with only the expiration set, where the default would otherwise give 1 day.
    	long exp = now + (eventCustomExpiration*1000l); 
    	
        // set only the expiration time
        IChangeEvent ce = createChangeEvents(1, null, null, new Timestamp(exp) );        
 
        Timestamp t = ce.getExpiration();
        
        assertEquals("Expiration time is expected to that as explicitly set", exp, t.getTime());
        
        delete( ce );
    }

    
    // Test deletion of a saved change event
    public void testManagerDelete01() throws Exception {
        // The event is deleted through the service. The local object still identifies it because
        // the save's return value is not needed for that.
        IContributor contrib = createContributor();
        IChangeEvent ce = (IChangeEvent) IChangeEvent.FACTORY.newInstance(contrib);
        ce.setContextId( IContext.PUBLIC );
        _changeEventService.save( ce );
        _changeEventService.delete( ce );

        // All three fetches make the same call with null options, and each must throw
        // ItemNotFoundException.
        try {
            ce = (IChangeEvent) _itemService.fetchItem(ce, null);
            fail("Unexpected success on retrieving deleted item using ItemManager.DEFAULT");
        } catch (ItemNotFoundException e) {
            // Pass
        }
        try {
            ce = (IChangeEvent) _itemService.fetchItem(ce, null);
            fail("Unexpected success on retrieving deleted item using ItemManager.REFRESH");
        } catch (ItemNotFoundException e) {
            // Pass
        }
        try {
            ce = (IChangeEvent) _itemService.fetchItem(ce, null);
            fail("Unexpected success on retrieving deleted item using ItemManager.UNSHARED");
        } catch (ItemNotFoundException e) {
            // Pass
        }
    }

    public void testChangeEventContributors01() throws Exception {
        IContributor contrib0 = createContributor();
        IContributor contrib1 = createContributor();
        IContributor contrib2 = createContributor();

        // Three saved contributors are stored in order. After a reload, the indexes 0, 1 and 2
        // must match that order, so the list order is kept.
        IChangeEvent ce0 = (IChangeEvent)IChangeEvent.FACTORY.newInstance(contrib0);
        ArrayList contribs = new ArrayList();
        contribs.add(contrib0);
        contribs.add(contrib1);
        contribs.add(contrib2);
        ce0.setContributors(contribs);
        ce0.setContextId( IContext.PUBLIC );
        
        ce0 = _changeEventService.save(ce0);
        assertNotNull(ce0);
        ce0 = (IChangeEvent) _itemService.fetchItem(ce0, null);
        assertNotNull(ce0);
        assertTrue(contrib0.sameItemId((IContributorHandle) ce0.getContributors().get(0)));
        assertTrue(contrib1.sameItemId((IContributorHandle) ce0.getContributors().get(1)));
        assertTrue(contrib2.sameItemId((IContributorHandle) ce0.getContributors().get(2)));
        delete(ce0);
    }

    public void testChangeEventContributors02() throws Exception {
        IContributor contrib0 = createContributor();
        IContributor contrib1 = createContributor();
        IContributor contrib2 = createContributor();

        IChangeEvent ce0 = (IChangeEvent)IChangeEvent.FACTORY.newInstance(contrib0);
        ArrayList contribs = new ArrayList();
        contribs.add(contrib0);
        contribs.add(contrib1);
        contribs.add(contrib2);
        ce0.setContributors(contribs);
        ce0.setContextId( IContext.PUBLIC );

        ce0 = _changeEventService.save(ce0);
        assertNotNull(ce0);

        IContributor contrib3 = createContributor();
        IContributor contrib4 = createContributor();
        IContributor contrib5 = createContributor();

        ArrayList newContribs = new ArrayList();
        newContribs.add(contrib3);
        newContribs.add(contrib4);
        newContribs.add(contrib5);
        // A saved event must be changed through a working copy. setContributors then replaces the
        // whole list, so none of the first three contributors may remain and all three new ones
        // must be present.
        ce0 = (IChangeEvent)ce0.getWorkingCopy();
        ce0.setContributors(newContribs);
        ce0 = _changeEventService.save(ce0);

        assertNotNull(ce0);
        List latestContribs = ce0.getContributors();
        assertTrue(!ItemUtil.itemInCollection(contrib0, latestContribs));
        assertTrue(!ItemUtil.itemInCollection(contrib1, latestContribs));
        assertTrue(!ItemUtil.itemInCollection(contrib2, latestContribs));
        assertTrue(ItemUtil.itemInCollection(contrib3, latestContribs));
        assertTrue(ItemUtil.itemInCollection(contrib4, latestContribs));
        assertTrue(ItemUtil.itemInCollection(contrib5, latestContribs));

        delete(ce0);
    }

    public void testUpdate01() throws Exception {
        IContributor contrib = createContributor();
        IChangeEvent ce = (IChangeEvent)IChangeEvent.FACTORY.newInstance(contrib);
        ce.setContextId( IContext.PUBLIC );
        ce = _changeEventService.save(ce);
        // A working copy of the saved event is changed and saved again. The title changes, and the
        // item reference keeps both the item id and the state id of the contributor it was created
        // from.
        ce = (IChangeEvent) ce.getWorkingCopy();

        ce.setTitle("Contributor Create");
        ce = _changeEventService.save(ce);

        assertEquals(ce.getTitle(), "Contributor Create");
        assertTrue(ce.getItem().sameItemId(contrib));
        assertTrue(ce.getItem().sameStateId(contrib));
        delete(ce);
    }

    public void testSaveNeg01() throws Exception {
        IContributor contrib = createContributor();
        IChangeEvent ce = (IChangeEvent)IChangeEvent.FACTORY.newInstance(contrib);
        ce.setContextId( IContext.PUBLIC );
        ce = _changeEventService.save(ce);
        // The event is deleted before its working copy is saved, so the save must throw
        // TeamRepositoryException.
        _changeEventService.delete( ce );
        ce = (IChangeEvent) ce.getWorkingCopy();
        ce.setTitle("Deleted");
        try {
            ce = _changeEventService.save(ce);
            fail("Unexpected success on updating a deleted object");
        } catch (TeamRepositoryException e) {
            // Pass
        }
    }

    public void testStateExtensions01() throws Exception {
        IContributor contrib = createContributor();
        IChangeEvent ce = (IChangeEvent)IChangeEvent.FACTORY.newInstance(contrib);
        ce.setContextId( IContext.PUBLIC );
        ce = _changeEventService.save(ce);
        // A string extension added on a working copy after the first save must survive the second
        // save and a reload.
        ce = (IChangeEvent) ce.getWorkingCopy();

        ce.setStringExtension("PropName", "PropValue");
        ce = _changeEventService.save(ce);
        ce = (IChangeEvent) _itemService.fetchItem(ce, null);
        assertEquals(ce.getStringExtension("PropName"), "PropValue");
        delete(ce);
    }

    public void testStateExtensions02() throws Exception {
        IContributor contrib = createContributor();
        IChangeEvent ce = (IChangeEvent)IChangeEvent.FACTORY.newInstance(contrib);

        // Extensions set before the first save are stored with it; two keys check that one does
        // not overwrite the other.
        ce.setStringExtension("PropName1", "PropValue1");
        ce.setStringExtension("PropName2", "PropValue2");
        ce.setContextId( IContext.PUBLIC );
        ce = _changeEventService.save(ce);
        ce = (IChangeEvent) _itemService.fetchItem(ce, null);

        assertEquals(ce.getStringExtension("PropName1"), "PropValue1");
        assertEquals(ce.getStringExtension("PropName2"), "PropValue2");

        delete(ce);
    }

    public void testStateExtensions03() throws Exception {
        IContributor contrib = createContributor();
        IChangeEvent ce = (IChangeEvent)IChangeEvent.FACTORY.newInstance(contrib);

        ce.setStringExtension("PropName1", "PropValue1");
        ce.setStringExtension("PropName2", "PropValue2");
        ce.setContextId( IContext.PUBLIC );
        ce = _changeEventService.save(ce);
        ce = (IChangeEvent) _itemService.fetchItem(ce, null);

        // The extensions are read through the ChangeEvent model class, whose map must hold the
        // same key-value pairs as the individual getters.
        Map props = ((ChangeEvent) ce).getStringExtensions();
        assertEquals(props.get("PropName1"), "PropValue1");
        assertEquals(props.get("PropName2"), "PropValue2");

        delete(ce);
    }

    public void testStateExtensionsNeg01() throws Exception {
        IContributor contrib = createContributor();
        IChangeEvent ce = (IChangeEvent)IChangeEvent.FACTORY.newInstance(contrib);
        ce.setStringExtension("PropName1", "PropValue1");
        ce.setStringExtension("PropName2", "PropValue2");
        ce.setContextId( IContext.PUBLIC );
        ce = _changeEventService.save(ce);
        ce = (IChangeEvent) _itemService.fetchItem(ce, null);

        assertEquals(ce.getStringExtension("PropName1"), "PropValue1");
        assertEquals(ce.getStringExtension("PropName2"), "PropValue2");
        ce = (IChangeEvent) ce.getWorkingCopy();

        // Setting an extension to null removes it: after the save PropName2 reads as null and
        // PropName1 is unchanged.
        ce.setStringExtension("PropName2", null);
        ce = _changeEventService.save(ce);
        ce = (IChangeEvent) _itemService.fetchItem(ce, null);

        assertEquals(ce.getStringExtension("PropName1"), "PropValue1");
        assertNull(ce.getStringExtension("PropName2"));
        delete(ce);
    }

    public void testStateExtensionsNeg02() throws Exception {
        IContributor contrib = createContributor();
        IChangeEvent ce = (IChangeEvent)IChangeEvent.FACTORY.newInstance(contrib);
        ce.setContextId( IContext.PUBLIC );
        ce = _changeEventService.save(ce);
        ce = (IChangeEvent) _itemService.fetchItem(ce, null);

        // An event saved with no extensions returns an empty map rather than null.
        Map map = ((ChangeEvent) ce).getStringExtensions();
        assertTrue(map.isEmpty());
        delete(ce);
    }
    
    
    /**
     * Test permission aware read access for the FindByQuery() service 
     * 
     * @throws TeamRepositoryException 
     */
    @Secure (userid="TestJazzUser1")
    public void testFindByQueryReadPermissions() throws TeamRepositoryException
    {
            // Each block below saves one event by user1 in a different context, queries by author
            // user1 with a limit of 10, and expects 1 when user1 can read that context and 0 when
            // not. Each block's finally deletes the event and resets ce so that the next block
            // starts clean.
            IChangeEvent ce = null;

        // Note: retrieve the contributor handles we are going to use in the createChangeEvent() calls
        //       before overriding the read access permission config
        IContributorHandle user1 = getContributorService().fetchContributorByUserId("TestJazzUser1");
        IContributorHandle user2 = getContributorService().fetchContributorByUserId("TestJazzUser2");
 
        // override the read acces permission config and return the previous value
        boolean previousReadPermissionValue = false;

    	try {
    		// overrideReadPermissionConfiguration returns the previous setting, which the outer
    		// finally passes back so that later tests see the original configuration.
    		previousReadPermissionValue = ReadAccessControlUtil.getInstance().overrideReadPermissionConfiguration(true);
    		{
    			try {
    				ce = createChangeEventWithGivenContext(user1,IContext.PUBLIC);
    				
    				List queryResults = _changeEventService.findByQuery(null, null, user1, null, false, null, null, 10);
    				assertEquals("Query should have found public change event",1,queryResults.size());
    			} finally {
    				delete(ce);
    				ce = null;
    			}

    			try {
    				// A context the test expects user1 to be able to read, so the event counts.
    				ce = createChangeEventWithGivenContext(user1,RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
    				
    				List queryResults = _changeEventService.findByQuery(null, null, user1, null, false, null, null, 10);
    				assertEquals("Query should have returned protected change event",1,queryResults.size());
    			} finally {
    				delete(ce);
    				ce = null;
    			}

    			try {
    				// The permission-aware helper is used because saving in this context may be
    				// denied. If so, it returns the unsaved event, the query finds nothing, and
    				// delete swallows the failure on the unsaved item.
    				ce = createChangeEventWithGivenContextPermissionAware(user1,RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID);
    				
    				List queryResults = _changeEventService.findByQuery(null, null, user1, null, false, null, null, 10);
    				assertEquals("Query should not have returned protected change event",0,queryResults.size());
    			} finally {
    				delete(ce);
    				ce = null;
    			}
    			
    			try {
    				// A context equal to user1's own item id must be readable by user1.
    				ce = createChangeEventWithGivenContext(user1,user1.getItemId());
    				
    				List queryResults = _changeEventService.findByQuery(null, null, user1, null, false, null, null, 10);
    				assertEquals("Query should have returned private change event",1,queryResults.size());
    			} finally {
    				delete(ce);
    				ce = null;
    			}

    			try {
    				// A context equal to user2's item id: user1 must not get this event back from
    				// the query, and its save may be denied.
    				ce = createChangeEventWithGivenContextPermissionAware(user1,user2.getItemId());
    				
    				List queryResults = _changeEventService.findByQuery(null, null, user1, null, false, null, null, 10);
    				assertEquals("Query should not have returned private change event",0,queryResults.size());
    			} finally {
    				delete(ce);
    				ce = null;
    			}
    		}

    	} finally {            		
    		// now restore the original value
    		ReadAccessControlUtil.getInstance().overrideReadPermissionConfiguration(previousReadPermissionValue);
    	}
    }

    public void testFindByQueryAuthorAndContrib() throws Exception {
    	// false runs the shared checks with author and contributor combined as AND;
    	// testFindByQueryAuthorOrContrib passes true for OR.
    	findByQueryAllParameters(false);
    }

    public void testFindByQueryAuthorOrContrib() throws Exception {
    	findByQueryAllParameters(true);
    }

    /**
     * Saves one public event with author user1, category "testCategory", item user1 and
     * contributor user2, then queries it with different filters. With author user1 and contributor
     * user3 (who is not on the event), the flag decides the count: 1 when true (OR), 0 when false
     * (AND).
     */
    public void findByQueryAllParameters(boolean isAuthorOrContribAnd) throws Exception
    {
        // The timestamp is taken before the save, so the event's time is not earlier than it;
        // later queries pass it as the time filter.
        Timestamp timestamp = now();
        
    	// create objects to search for
    	IContributorHandle user1 = getContributorService().fetchContributorByUserId("TestJazzUser1");
    	IContributorHandle user2 = getContributorService().fetchContributorByUserId("TestJazzUser2");
    	IContributorHandle user3 = getContributorService().fetchContributorByUserId("TestJazzAdmin1");
    	
    	String testCategory = "testCategory";
    	List<String>categoryList = new ArrayList<String>();
    	categoryList.add(testCategory);
    	
    	List<IContributorHandle>contribList = new ArrayList<IContributorHandle>();
    	contribList.add(user2);

        IChangeEvent ce = (IChangeEvent)IChangeEvent.FACTORY.newInstance(null);
        ce.setAuthor( user1 );
        ce.setContextId( IContext.PUBLIC );
        ce.setCategory( testCategory );
        ce.setItem( user1 );
        ce.setContributors( contribList );
        _changeEventService.save( ce );
        try 
        {
            // first test finding our change event with all parameters
            List queryResults = _changeEventService.findByQuery(categoryList, user1.getItemType(), user1, user2, isAuthorOrContribAnd, null, timestamp, 10);
            
            // should find matching change event
            assertEquals("Full query failed", 1, queryResults.size());
            
            // try again, contributor was wrong but author was correct, should still be found if isAuthorOrContribAnd is true
            queryResults = _changeEventService.findByQuery(categoryList, user1.getItemType(), user1, user3, isAuthorOrContribAnd, null, timestamp, 10);
            // user3 is not a contributor, so only the OR form can match through the author alone.
            assertEquals("Full query failed with different contributor ", (isAuthorOrContribAnd) ? 1 : 0, queryResults.size());
            
            // now try with null timestamp
            queryResults = _changeEventService.findByQuery(categoryList, user1.getItemType(), user1, user3, isAuthorOrContribAnd, null, null, 10);
            assertEquals("Query should have found public change event without timestamp", (isAuthorOrContribAnd) ? 1 : 0, queryResults.size());

            // now try without item type
            queryResults = _changeEventService.findByQuery(categoryList, null, user1, user3, isAuthorOrContribAnd, null, null, 10);
            assertEquals("Query should have found public change event without item type", (isAuthorOrContribAnd) ? 1 : 0, queryResults.size());

            // now try without categories
            queryResults = _changeEventService.findByQuery(null, null, user1, user3, isAuthorOrContribAnd, null, null, 10);
            assertEquals("Query should have found public change event without categories", (isAuthorOrContribAnd) ? 1 : 0, queryResults.size());

            // finally check all options null
            queryResults = _changeEventService.findByQuery(null, null, null, null, isAuthorOrContribAnd, null, null, 10);

            // and now try each test individually
            queryResults = _changeEventService.findByQuery(categoryList, null, null, null, isAuthorOrContribAnd, null, null, 10);
            assertEquals("Query should have found public change event by category list", 1, queryResults.size());

            // Other events may also have a contributor item, so only a count above zero is
            // checked.
            queryResults = _changeEventService.findByQuery(null, user1.getItemType(), null, null, isAuthorOrContribAnd, null, null, 10);
            assertTrue("Query should have found public change event by item type", queryResults.size() > 0);

            queryResults = _changeEventService.findByQuery(null, null, user1, null, isAuthorOrContribAnd, null, null, 10);
            assertEquals("Query should have found public change event by author", 1, queryResults.size());

            queryResults = _changeEventService.findByQuery(null, null, null, user2, isAuthorOrContribAnd, null, null, 10);
            assertEquals("Query should have found public change event by contributor", 1, queryResults.size());

            // Any event saved at or after the timestamp may match, so again only a non-zero count
            // is checked.
            queryResults = _changeEventService.findByQuery(null, null, null, null, isAuthorOrContribAnd, null, timestamp, 10);
            assertTrue("Query should have found public change event by timestamp", queryResults.size() > 0);

        }
        finally
        {
            // The finally block deletes the event even if an assertion fails, so it does not
            // affect later author or category queries.
            delete(ce);
            ce = null;
        }
    }

    // Utility methods

    /**
     * Utility method to create and save a change event with the given author and context.
     * 
     * @param author the author of the change event
     * @param contextId the context of the change event
     * @return the saved change event
     * @throws TeamRepositoryException if unable to save the change event
     */
    private IChangeEvent createChangeEventWithGivenContext(IContributorHandle author, UUID contextId) throws TeamRepositoryException
    {
		// Passing null to the factory leaves the item, time and other attributes for the save to
		// fill in. Any exception from the save, permission errors included, reaches the caller.
		IChangeEvent ce = (IChangeEvent)IChangeEvent.FACTORY.newInstance(null);
		ce.setAuthor( author );
		
        ce.setContextId( contextId );
		
        ce = _changeEventService.save( ce );
        
        return ce;
        
    }
    
	/**
	 * 
     * Utility method to create and save a change event with the given author and context.
     * If the user does not have permission to save the change event, this doesn't 
     * let that bubble up as an exception.
     * 
     * @param author the author of the change event
     * @param contextId the context of the change event
     * @return the saved change event, or the unsaved one if permission was denied
     * @throws TeamRepositoryException if unable to save the change event
     */
    private IChangeEvent createChangeEventWithGivenContextPermissionAware(IContributorHandle author, UUID contextId) throws TeamRepositoryException
    {
		// Only PermissionDeniedException is absorbed, by returning the unsaved event; other
		// TeamRepositoryExceptions still propagate. The caller cannot tell saved from unsaved by
		// the return value alone.
		IChangeEvent ce = (IChangeEvent)IChangeEvent.FACTORY.newInstance(null);
		ce.setAuthor( author );
		
        ce.setContextId( contextId );
        
        try {
        ce = _changeEventService.save( ce );
        } catch (PermissionDeniedException e) {
        	// don't let this bubble up
        	return ce;
        }
        return ce;
    }
    
    private IContributor createContributor() throws TeamRepositoryException
    {
		// Delegates to the inherited getNewContrib, which the tests treat as returning a saved
		// contributor.
		return getNewContrib();
	}
    
    /**
     * Utility method to delete a change event.  Failures are ignored.
     *
     * @param changeEvent The change event to be deleted.  If <code>null</code>, do nothing.
     */
    private void delete(IChangeEventHandle changeEvent)
    {
        // Any exception from the unlocked item service is swallowed, so cleanup in a finally block
        // never hides the test's own failure.
        if (changeEvent == null) return;
        try {
            _unlockedRepoItemService.deleteItem(changeEvent);
        } catch (Exception e) {
            // passed
        }
    }

    /**
     * Utility method to delete all change events in the given categories using the change event service.
     * <p>
     * This method assumes that the change events may be large in quantity.
     * 
     * @throws Exception if query and/or delete fail
     */
    private void deleteAllChangeEvents(String... filterValues) throws Exception {
        // Fetches every matching handle first and then deletes them one at a time through the
        // service. Passing no arguments deletes the change events of every category, and a null
        // entry targets the events saved without a category.
        for (IChangeEventHandle ceh: fetchAllChangeEvents(filterValues)) {
            _changeEventService.delete(ceh);
        }
    }

    /**
     * Fetch all change events.
     * <p>
     * This method assumes that the change events may be large in quantity.
     * 
     * @param categories the categories to search.  If no argument is given, then ALL change events will be returned.
     * If null is given, then only those without category will be returned.
     * @return the sequence of change event handles.
     * @throws TeamRepositoryException if the fetch fails
     */
    private Collection<IChangeEventHandle> fetchAllChangeEvents(String... categories) throws TeamRepositoryException {
        // With no categories there is no filter and every change event is returned. Otherwise the
        // query adds one string parameter per category and filters with eventCategory in that
        // list.
        BaseChangeEventQueryModel.ChangeEventQueryModel r = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
        Object[] queryParmValues = new Object[0];
        if (categories.length > 0) {
            IString[] categoryStrings = new IString[categories.length];
            queryParmValues = new Object[categories.length];
            for (int i = 0; i < categories.length; ++i) {
                categoryStrings[i] = query.newStringArg();
                // A null category becomes "", because saved events with no category store an empty
                // string. For example, ("ToBeScrubbed", null) gives the parameters
                // ["ToBeScrubbed", ""].
                if (categories[i] != null) {
                    queryParmValues[i] = categories[i];
                } else {
                    queryParmValues[i] = "";
                }
            }

            IPredicate pred = r.eventCategory()._in(categoryStrings);
            query.filter(pred);
        }
        // The first page holds up to 100 handles. The list is sized from getResultSize, which is
        // taken to be the total number of results.
        IItemQueryPage page = _queryService.queryItems(query, queryParmValues, 100);

        Collection<IChangeEventHandle> changeEvents = new ArrayList<IChangeEventHandle>(page.getResultSize());
        changeEvents.addAll(page.getItemHandles());

        // Each later page is fetched with the previous page's token, next start position and size,
        // until hasNext is false, so more than 100 events are all collected.
        while (page.hasNext()) {
            page = (IItemQueryPage) _queryService.fetchPage(page.getToken(), page.getNextStartPosition(), page.getSize());
            changeEvents.addAll(page.getItemHandles());
        }
        return changeEvents;
    }

    /**
     * Fetch all of the items for the given handles.
     * <p>
     * Note: this method assumes that all of the requested items will be found
     * 
     * @param handles the handles to fetch
     * @return the items
     * @throws TeamRepositoryException
     */
    private Collection<IChangeEvent> fetchAllItems(Collection<IChangeEventHandle> handles) throws TeamRepositoryException {
        // Fails fast on null. An empty collection becomes an empty array fetch.
        if (handles == null) {
            throw new IllegalArgumentException("handles cannot be null");
        }

        // The permission-aware fetch reports missing and unreadable items separately instead of
        // throwing. The two assertions below turn either case into a test failure, so every handle
        // must resolve.
        IFetchResult result = _itemService.fetchItemsPermissionAware(handles.toArray(new IChangeEventHandle[handles.size()]),
            IRepositoryItemService.COMPLETE);

        assertEquals("Unexpected item not found", 0, result.getNotFoundItems().size());
        assertEquals("Unexpected permission denied", 0, result.getPermissionDeniedItems().size());

        // Unchecked cast: the retrieved items are the change events for the given handles.
        return (Collection<IChangeEvent>) result.getRetrievedItems();
    }

    /**
     * Creates the given number of change events.
     * <p>
     * Note: it is assumed that the caller will delete the items.
     * 
     * @param num the number of change events to create
     * @param category the category (optional, can be null)
     * @param item the item associated with the change events (optional, can be null)
     * @param expirationDate explicit expiration Date optional, can be null.
     * @return the last change event created.  Note: if more then one change event is created,
     * the last entry will also be the most recent.
     * @throws Exception
     */
    private IChangeEvent createChangeEvents(int num, String category, IItemHandle item, Timestamp expirationDate) throws Exception {
        // Rejects zero as well as negative counts, so the loop always runs and the returned event
        // is never null.
        if (num < 1) {
            throw new IllegalArgumentException("num must not be negative");
        }
        IChangeEvent ce = null;
        for (int i = 0; i < num; ++i) {
            // A new event is built on each pass. A null category, item or expiration is left
            // unset, so the save applies the configured defaults: an empty category, no item, and
            // an expiration derived from the service settings.
            ce = IChangeEvent.FACTORY.newInstance(null);
            if (category != null) {
                ce.setCategory(category);
            }
            if (item != null) {
                ce.setItem(item);
            }
            if ( expirationDate != null )
            {
            	ce.setExpiration(expirationDate);
            }
            // Every event is public, so queries and fetches by other users in the tests can see
            // it.
            ce.setContextId( IContext.PUBLIC );
            ce = _changeEventService.save(ce);
        }
        // Returns the last saved event; the callers use it either as a sample of its batch or as
        // the item for a second batch.
        return ce;
    }


    /**
     * Utility method to get the scrub time of a change event from the internal change event service.
     * 
     * @param event the change event
     * @return the scrub time
     */
    private Timestamp getScrubTime(IChangeEvent event) {
        // Returns a duration, not an absolute time: for a default event it is new
        // Timestamp(86,400,000). Callers add it to now() to get a scrub time.
        return _internalChangeEventService.getScrubTime(event);
    }

}
