/*
 * Exercises the internal mapping-event service end to end: creating events from URL pairs,
 * fetching all events or those after a given event id, updating through working copies, deleting,
 * clearing, reading the etag and last-modified values, and Java-serializing the metadata object.
 * Every test starts from an empty store, because setUp clears all events and tearDown clears them
 * again and asserts none remain. Events are usually made by createMappingEvent, which calls the
 * service and asserts that the returned event echoes the requested id and URL pairs. Fetched
 * events are then compared either position by position with assertCorrectFetchedMappingEvent, or
 * in any order with assertCorrectMappingsInURLChangeEvents.
 */
package com.ibm.team.repository.service.tests.internal.urlmapping;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.AppRenameStatus;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.URLChangeEvent;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.mapping.NonexistentMappingEventId;
import com.ibm.team.repository.service.mapping.internal.IInternalMappingEventService;
import com.ibm.team.repository.service.mapping.internal.MappingMetaData;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

@Secure
public class MappingEventServiceTest extends AbstractRemoteServiceTestCase {

    /**
     * When true, tearDown asserts that the store is empty after its clear; since this is a
     * compile-time constant, setting it false drops that check entirely.
     */
    private static final boolean VERIFY_MAPPING_EVENT_CLEANUP = true;

    public MappingEventServiceTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        // The base setup runs first, then the clear gives each test an empty store; the tests that
        // expect exactly one fetched event depend on this.
        super.setUp();
        // clear the data store
        getInternalMappingEventService().clearMappingEvents();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // Clearing here removes whatever the test created, so the next test and the emptiness
        // check below both start from nothing.
        getInternalMappingEventService().clearMappingEvents();
        if (VERIFY_MAPPING_EVENT_CLEANUP) {
            // verify the cleanup
            assertFalse(hasMappingEvents());
        }
    }

    /**
     * Runs the shared create-and-fetch check with one non-derived URL pair.
     */
    public void testCreateMappingEvent_EventId() throws Exception {
        boolean isDerived = false;
        doTestCreateMappingEvent(isDerived);
    }

    /**
     * Same check as the non-derived variant, but the single generated pair carries the derived
     * flag.
     */
    public void testCreateMappingEvent_Derived() throws Exception {
        boolean isDerived = true;
        doTestCreateMappingEvent(isDerived);
    }

    /**
     * Creates one event with one pair, keeps the item id and change list from the returned event,
     * then fetches all events by passing null. Exactly one must come back, because setUp emptied
     * the store, and it must match the created event position by position.
     */
    private void doTestCreateMappingEvent(boolean isDerived) throws Exception {
        List<URIPair> urlMappings = getRandomURLMappings(1, isDerived);
        UUID mappingEventId = getRandomMappingEventId();
        MappingEvent mappingEvent = createMappingEvent(urlMappings, mappingEventId);

        UUID itemId = mappingEvent.getItemId();
        List<URLChangeEvent> urlChangeEvents = mappingEvent.getURLChanges();

        // now lets fetch the events and check
        List<MappingEvent> fetchedEvents = getInternalMappingEventService().getMappingEvents(null);
        assertNotNull(fetchedEvents);
        assertEquals(1, fetchedEvents.size());
        for (MappingEvent fetchedEvent : fetchedEvents) {
            assertCorrectFetchedMappingEvent(fetchedEvent, itemId, mappingEventId, urlChangeEvents);
        }
    }

    /**
     * Checks that a derived change appended to an existing event through a working copy is saved
     * after the original change, with both kept in order.
     */
    public void testCreateMappingEvent_UpdateWithDerived() throws Exception {
        URIPair url = new URIPair("https://localhost:9443/jazz/secure", "https://127.0.0.1:9443/jazz/secure", false);
        // The derived pair's source is the first pair's target, so the two changes form a chain
        // from the first URL to the derived one.
        URIPair derivedUrl = new URIPair("https://127.0.0.1:9443/jazz/secure", "unknown.https://127.0.0.1:9443/jazz/secure", true);

        UUID mappingEventId = getRandomMappingEventId();
        doCreateMappingEvent(Collections.singletonList(url), mappingEventId);

        // validate mapping event got created
        MappingEvent fetchedEvent = getInternalMappingEventService().getMappingEvent(mappingEventId);
        // validate there is one url was created
        List<URLChangeEvent> urlChanges = fetchedEvent.getURLChanges();
        assertEquals(1, urlChanges.size());
        URLChangeEvent urlChange1 = urlChanges.get(0);
        assertEquals(url.sourceUri, urlChange1.getOldURL());
        assertEquals(url.targetUri, urlChange1.getNewURL());
        assertEquals(url.derived, urlChange1.isDerived());
        
        // Update the mapping event with derived url
        MappingEvent workingCopy = (MappingEvent) fetchedEvent.getWorkingCopy();
        // Built by hand, field for field as createURLChangeEvent does it; the new change is
        // appended to the working copy's list, and saving that copy is what persists it.
        URLChangeEvent newChangeEvent = RepositoryFactory.eINSTANCE.createURLChangeEvent();
        newChangeEvent.setOldURL(derivedUrl.sourceUri);
        newChangeEvent.setNewURL(derivedUrl.targetUri);
        newChangeEvent.setDerived(derivedUrl.derived);
        workingCopy.getURLChanges().add(newChangeEvent);
        getInternalMappingEventService().saveMappingEvent(workingCopy);
        // validate the two urls are there
        fetchedEvent = getInternalMappingEventService().getMappingEvent(mappingEventId);
        urlChanges = fetchedEvent.getURLChanges();
        // After the save the event holds two changes, and the assertions below require the
        // original at index 0 and the appended one at index 1.
        assertEquals(2, urlChanges.size());
        urlChange1 = urlChanges.get(0);
        assertEquals(url.sourceUri, urlChange1.getOldURL());
        assertEquals(url.targetUri, urlChange1.getNewURL());
        assertEquals(url.derived, urlChange1.isDerived());
        URLChangeEvent urlChange2 = urlChanges.get(1);
        assertEquals(derivedUrl.sourceUri, urlChange2.getOldURL());
        assertEquals(derivedUrl.targetUri, urlChange2.getNewURL());
        assertEquals(derivedUrl.derived, urlChange2.isDerived());
    }
    
    /**
     * fail throws AssertionFailedError, which in JUnit 3 is an Error rather than an Exception, so
     * the catch below does not hide it; the test passes only if some Exception escapes the create
     * call.
     */
    public void testCreateMappingEvent_NullURLMappings() throws Exception {
        UUID mappingEventId = UUID.generate();
        try {
            createMappingEvent(null, mappingEventId);
            fail("a null urlMappings should throw an exception");
        } catch (Exception e) {
            // expected            
        }
    }

    /**
     * Same pattern as the null-mappings test, but here the event id is the null argument.
     */
    public void testCreateMappingEvent_NullMappingEventId() throws Exception {
        List<URIPair> urlMappings = getRandomURLMappings(1);
        try {
            createMappingEvent(urlMappings, null);
            fail("a null mappingEventId should throw an exception");
        } catch (Exception e) {
            // expected
        }
    }

    /**
     * Builds and saves the event directly instead of through createMappingEvent, so it can check
     * the app rename status the service assigns on first save and then change it through a working
     * copy.
     */
    public void testUpdateMappingEventUpdateStatus() throws Exception {
        List<URIPair> urlMappings = getRandomURLMappings(1);
        UUID mappingEventId = getRandomMappingEventId();
        
        MappingEvent newMappingEvent = (MappingEvent)MappingEvent.ITEM_TYPE.createItem();
        
        // Each hand-built event in these tests is given the public context before it is saved.
        newMappingEvent.setContextId(IContext.PUBLIC);
        
        // With the shown getRandomMappingEventId the id comes from UUID.generate, so this branch
        // is taken.
        if(mappingEventId != null) {
            newMappingEvent.setEventId(mappingEventId);
        }
        for(URIPair urlPair : urlMappings) {
            URLChangeEvent newChangeEvent = RepositoryFactory.eINSTANCE.createURLChangeEvent();
            newChangeEvent.setOldURL(urlPair.sourceUri);
            newChangeEvent.setNewURL(urlPair.targetUri);
            // No derived flag is set on these changes, so they keep whatever value the factory
            // gives them.
            newMappingEvent.getURLChanges().add(newChangeEvent);
        }
        MappingEvent savedMappingEvent = getInternalMappingEventService().saveMappingEvent(newMappingEvent);
        
        // The status was never set on the new item, so NOT_STARTED here is the value the service
        // assigned during the save.
        assertEquals(AppRenameStatus.NOT_STARTED_LITERAL, savedMappingEvent.getAppRenameStatus());
        
        // now make an update
        MappingEvent mappingEventWorkingCopy = (MappingEvent)savedMappingEvent.getWorkingCopy();
        mappingEventWorkingCopy.setAppRenameStatus(AppRenameStatus.COMPLETED_LITERAL);
        MappingEvent updatedMappingEvent = getInternalMappingEventService().saveMappingEvent(mappingEventWorkingCopy);
        
        // The returned item shows the update, and the fetch below checks that it was also stored.
        assertEquals(AppRenameStatus.COMPLETED_LITERAL, updatedMappingEvent.getAppRenameStatus());
        
        // now lets fetch the event list and check
        List<MappingEvent> fetchedEvents = getInternalMappingEventService().getMappingEvents(null);
        assertNotNull(fetchedEvents);
        assertEquals(1, fetchedEvents.size());
        assertEquals(AppRenameStatus.COMPLETED_LITERAL, fetchedEvents.get(0).getAppRenameStatus());
    }
    
    /**
     * Saves two non-derived pairs, then appends two derived pairs through a working copy. It
     * checks the change list three times: after the first save, after the update, and after a
     * fresh fetch of all events.
     */
    public void testUpdateMappingEventAddUrls() throws Exception {
        List<URIPair> initialUrlMappings = getRandomURLMappings(2, false);
        List<URIPair> additionalUrlMappings = getRandomURLMappings(2, true);
        
        // capture the all event urls as a list
        List<URIPair> allUrlMappings = new ArrayList<URIPair>();
        // The combined expected list holds the four pairs; the comparisons ignore order, so its
        // sequence does not matter.
        allUrlMappings.addAll(initialUrlMappings);
        allUrlMappings.addAll(additionalUrlMappings);
        
        UUID mappingEventId = getRandomMappingEventId();
        
        MappingEvent newMappingEvent = (MappingEvent)MappingEvent.ITEM_TYPE.createItem();
        
        newMappingEvent.setContextId(IContext.PUBLIC);
        
        if(mappingEventId != null) {
            newMappingEvent.setEventId(mappingEventId);
        }
        newMappingEvent.getURLChanges().addAll(createURLChangeEvents(initialUrlMappings));

        // save the mapping event
        MappingEvent savedMappingEvent = getInternalMappingEventService().saveMappingEvent(newMappingEvent);
        // verify
        List urlChangeEvents = savedMappingEvent.getURLChanges();
        // At this point only the two initial pairs should be on the saved event.
        assertCorrectMappingsInURLChangeEvents(initialUrlMappings, urlChangeEvents);
        
        // now make an update
        MappingEvent mappingEventWorkingCopy = (MappingEvent)savedMappingEvent.getWorkingCopy();
        
        // add additional url mappings
        mappingEventWorkingCopy.getURLChanges().addAll(createURLChangeEvents(additionalUrlMappings));
        
        // save the updated event
        MappingEvent updatedMappingEvent = getInternalMappingEventService().saveMappingEvent(mappingEventWorkingCopy);
        // verify
        urlChangeEvents = updatedMappingEvent.getURLChanges();
        // The saved working copy must now carry all four pairs, initial and additional.
        assertCorrectMappingsInURLChangeEvents(allUrlMappings, urlChangeEvents);
        
        // now lets fetch the event list and check
        List<MappingEvent> fetchedEvents = getInternalMappingEventService().getMappingEvents(null);
        // Updating must not create a second event; the store still holds exactly one.
        assertEquals(1, fetchedEvents.size());
        MappingEvent fetchedEvent = fetchedEvents.get(0);
        // check the url change events
        urlChangeEvents = fetchedEvent.getURLChanges();
        assertCorrectMappingsInURLChangeEvents(allUrlMappings, urlChangeEvents);
    }
    
    /**
     * Converts each pair to a new change event in the same order; an empty input gives an empty
     * list.
     */
    private List<URLChangeEvent> createURLChangeEvents(List<URIPair> urlPairs) throws Exception {
        List<URLChangeEvent> newChangeEvents = new ArrayList<URLChangeEvent>();
        for(URIPair urlPair : urlPairs) {
            URLChangeEvent newChangeEvent = createURLChangeEvent(urlPair);
            newChangeEvents.add(newChangeEvent);
        }
        return newChangeEvents;
    }

	/**
	 * Maps a pair's source to the old URL, its target to the new URL, and copies its derived flag.
	 */
	private URLChangeEvent createURLChangeEvent(URIPair urlPair)
			throws Exception {
		URLChangeEvent newChangeEvent = RepositoryFactory.eINSTANCE.createURLChangeEvent();
		newChangeEvent.setOldURL(urlPair.sourceUri);
		newChangeEvent.setNewURL(urlPair.targetUri);
		newChangeEvent.setDerived(urlPair.derived);
		return newChangeEvent;
	}

    /**
     * Tests fetching all mapping events and the events following a given event id
     * 
     * @throws Exception
     */
    public void testGetMappings() throws Exception {

        // Three events with one pair each; the half-second sleeps between creations keep their
        // modification times distinct, which the ordered sub-list checks below depend on.
        int mappingEventCount = 3;
        int urlMappingCount = 1;

        List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();
        List<UUID> mappingEventIds = new ArrayList<UUID>();
        // create some mapping events and remember their id
        for (int i = 0; i < mappingEventCount; i++) {
            UUID mappingEventId = getRandomMappingEventId();
            mappingEventIds.add(mappingEventId);
            List<URIPair> urlMappings = getRandomURLMappings(urlMappingCount);
            MappingEvent mappingEvent = createMappingEvent(urlMappings, mappingEventId);
            mappingEvents.add(mappingEvent);
            // Make sure they their modification times are different
            Thread.sleep(500);
        }

        // now fetch sub lists to make sure we can get all event lists
        for (int i = 0; i <= mappingEventCount; i++) {
            // Pass 0 fetches everything; pass i fetches the events after the event at index i-1,
            // so the expected list starts at index i.
            List<MappingEvent> fetchedMappings;
            int startIndex;
            if (i == 0) { // fetch all which is null
                fetchedMappings = getInternalMappingEventService().getMappingEvents(null);
                startIndex = 0;
            } else { // fetch the sub
                int eventIdIndex = i - 1;
                UUID mappingEventId = mappingEventIds.get(eventIdIndex);
                fetchedMappings = getInternalMappingEventService().getMappingEvents(mappingEventId);
                // For example, with i = 2 the id at index 1 is passed, only the event at index 2
                // should return, and index moves from 2 to 3. With i = 3 the last id gives an
                // empty list and index stays 3.
                startIndex = i;
            }

            int index = startIndex;

            for (MappingEvent fetchedMapping : fetchedMappings) {
                MappingEvent expectedMapping = mappingEvents.get(index);
                assertCorrectFetchedMappingEvent(expectedMapping, fetchedMapping);
                index++;
            }
            // Whatever the start, index must end at 3, which proves each fetched list ran exactly
            // to the newest event with nothing missing or extra.
            assertEquals(mappingEventCount, index);
        }

        // also we should get an exception when trying to query for a non existent mapping event - e.g an etag get
        // addititonal mapping events
        try {
            // An id that was never created must raise NonexistentMappingEventId rather than return
            // an empty list.
            getInternalMappingEventService().getMappingEvents(UUID.generate());
            fail("Querying for a non-existent etag should cause an exception");
        } catch (NonexistentMappingEventId id) {
            // this is expected
        }

    }

    /**
     * Creates a single event with five pairs, deletes it, and checks that the store is empty
     * again.
     */
    public void testDeleteMappings() throws Exception {

        // generated mapping events
        int urlMappingCount = 5;

        List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();

            UUID mappingEventId = getRandomMappingEventId();
            List<URIPair> urlMappings = getRandomURLMappings(urlMappingCount);
            MappingEvent mappingEvent = createMappingEvent(urlMappings, mappingEventId);
            mappingEvents.add(mappingEvent);
            // delete the mapping event with the above id
            getInternalMappingEventService().deleteMappingEvent(mappingEvent);
            // verify that it was deleted
            assertFalse(hasMappingEvents());
    }

    /**
     * Creates five events of five pairs each, then checks that one clear removes them all.
     */
    public void testClearMappings() throws Exception {

        // generated mapping events
        int mappingEventCount = 5;
        int urlMappingCount = 5;

        List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();
        // create some mapping events and remember their id
        for (int i = 0; i < mappingEventCount; i++) {
            UUID mappingEventId = getRandomMappingEventId();
            List<URIPair> urlMappings = getRandomURLMappings(urlMappingCount);
            MappingEvent mappingEvent = createMappingEvent(urlMappings, mappingEventId);
            mappingEvents.add(mappingEvent);
        }

        getInternalMappingEventService().clearMappingEvents();
        // verify they were cleared
        assertFalse(hasMappingEvents());
    }

    public void testEtagAndLastModified() throws Exception {

        // The store is cleared again here so both values are read from a store known to be empty.
        getInternalMappingEventService().clearMappingEvents();

        // verify etag and last modified is null
        assertNull(getInternalMappingEventService().getMappingsEtag());
        // On an empty store both the etag and the last-modified value are null.
        assertNull(getInternalMappingEventService().getMappingsLastModified());

        // generated mapping events
        int count = 3;
        for (int i = 0; i < count; i++) {

            List<URIPair> urlMappings = getRandomURLMappings(1);
            UUID mappingEventId = getRandomMappingEventId();
            MappingEvent mappingEvent = createMappingEvent(urlMappings, mappingEventId);

            // get the item id - this becomes the etag
            String expectedEtag = mappingEvent.getItemId().getUuidValue();
            // verify it matches the id of the mapping event
            String actualEtag = getInternalMappingEventService().getMappingsEtag();
            assertEquals(expectedEtag, actualEtag);
        }

        // Clearing must reset both values back to null.
        getInternalMappingEventService().clearMappingEvents();
        // verify etag and last modified is null
        assertNull(getInternalMappingEventService().getMappingsEtag());
        assertNull(getInternalMappingEventService().getMappingsLastModified());

    }

    /**
     * Tests whether serialization works.
     * 
     * @throws Exception
     */
    public void testMappingEventMetadata_IsSerializable() throws Exception {

        // The metadata holds an etag string and a last-modified Long.
        MappingMetaData metaData = new MappingMetaData(UUID.generate().getUuidValue(), 100L);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        ObjectOutputStream oos = new ObjectOutputStream(out);

        // writeObject throws NotSerializableException if any part of the object graph cannot be
        // serialized, so getting past this line is the main check.
        oos.writeObject(metaData);

        // Closing flushes the stream's buffered bytes into the byte array before it is read.
        oos.close();

        Assert.assertTrue(out.toByteArray().length > 0);

    }

    /**
     * Tests whether serialization and deserialization of the metadata works.
     * 
     * @throws Exception
     */
    public void testMappingEventMetadata_Serialization() throws Exception {

        // Round-trips the metadata through Java serialization and checks that both fields survive
        // unchanged.
        UUID uuid = UUID.generate();
        Long lastModified = 100L;
        MappingMetaData originalMetaData = new MappingMetaData(uuid.getUuidValue(), lastModified);

        // write the metadata
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        ObjectOutputStream oos = new ObjectOutputStream(out);

        oos.writeObject(originalMetaData);

        // The stream must be closed or flushed before toByteArray, or part of the object could
        // still sit in its buffer.
        oos.close();

        byte[] bytes = out.toByteArray();

        // read the metadata
        InputStream in = new ByteArrayInputStream(bytes);

        ObjectInputStream ois = new ObjectInputStream(in);

        Object o = ois.readObject();

        // The cast fails with ClassCastException if readObject returns any other type.
        MappingMetaData serializedMappingMetaData = (MappingMetaData) o;

        // verify the values
        assertEquals(uuid.getUuidValue(), serializedMappingMetaData.getEtag());
        assertEquals(lastModified, serializedMappingMetaData.getLastModified());

    }

    /**
     * Fetches all events by passing a null id and reports whether at least one is present.
     */
    private boolean hasMappingEvents() throws TeamRepositoryException {
        Iterable<MappingEvent> mappingEvents = getInternalMappingEventService().getMappingEvents(null);
        return mappingEvents.iterator().hasNext();
    }

    /**
     * Pairs made by this overload are never derived.
     */
    private List<URIPair> getRandomURLMappings(int count) {
	    	return getRandomURLMappings(count, false);
    }
    
    /**
     * Each pair gets two newly generated random URIs, and every pair shares the same derived flag;
     * a count of zero gives an empty list.
     */
    private List<URIPair> getRandomURLMappings(int count, boolean isDerived) {
    	List<URIPair> urlPairs = new ArrayList<URIPair>();
        
        
        for(int i=0; i<count; i++) {
        		String oldUrl = getRandomHostPublicUri();
        		String newUrl = getRandomHostPublicUri();

            // create a url pair
        		URIPair urlPair = new URIPair(oldUrl, newUrl, isDerived);
            urlPairs.add(urlPair);
        }
        return urlPairs;
    }

    private MappingEvent createMappingEvent(List<URIPair> urlMappings, UUID mappingEventId)
            throws TeamRepositoryException {
        // Plain delegation; both names run the same service call and assertions.
        return doCreateMappingEvent(urlMappings, mappingEventId);
    }

    private MappingEvent doCreateMappingEvent(List<URIPair> urlMappings, UUID mappingEventId)
            throws TeamRepositoryException {
        // The assertions that follow check that the service returned an item with an id, set the
        // requested event id, and stored one change for each requested pair.
        MappingEvent mappingEvent = getInternalMappingEventService().createMappingEvent(urlMappings, mappingEventId);

        assertNotNull(mappingEvent);
        assertNotNull(mappingEvent.getItemId());
        assertEquals(mappingEventId, mappingEvent.getEventId());

        List<URLChangeEvent> urlEvents = mappingEvent.getURLChanges();
        assertCorrectMappingsInURLChangeEvents(urlMappings, urlEvents);
  
        return mappingEvent;
    }

    /**
     * Reorders arguments for the main overload, which takes the fetched item first and the
     * expected values after it.
     */
    private void assertCorrectFetchedMappingEvent(MappingEvent expectedItem, MappingEvent fetchedItem) {
        assertCorrectFetchedMappingEvent(fetchedItem, expectedItem.getItemId(), expectedItem.getEventId(),
                expectedItem.getURLChanges());
    }

    /**
     * Changes are compared index by index, so unlike assertCorrectMappingsInURLChangeEvents this
     * check fails if the service reorders them.
     */
    private void assertCorrectFetchedMappingEvent(MappingEvent fetchedItem, UUID expectedItemId, UUID expectedEventId,
            List<URLChangeEvent> expectedUrlEvents) {

        assertEquals(expectedItemId, fetchedItem.getItemId());
        assertEquals(expectedEventId, fetchedItem.getEventId());

        List<URLChangeEvent> actualURLChangeEvents = fetchedItem.getURLChanges();
        assertNotNull(actualURLChangeEvents);
        assertEquals(expectedUrlEvents.size(), actualURLChangeEvents.size());

        for (int i = 0; i < actualURLChangeEvents.size(); i++) {
            String actualOldUrl = actualURLChangeEvents.get(i).getOldURL();
            String actualNewUrl = actualURLChangeEvents.get(i).getNewURL();
            boolean actualDerived = actualURLChangeEvents.get(i).isDerived();

            String expectedOldUrl = expectedUrlEvents.get(i).getOldURL();
            String expectedNewUrl = expectedUrlEvents.get(i).getNewURL();
            boolean expectedDerived = expectedUrlEvents.get(i).isDerived();

            assertEquals(expectedOldUrl, actualOldUrl);
            assertEquals(expectedNewUrl, actualNewUrl);
            assertEquals(expectedDerived, actualDerived);
        }
    }

    private void assertCorrectMappingsInURLChangeEvents(List<URIPair> expectedUrlMappings, List<URLChangeEvent> actualUrlMappings) {
    		// Equal sizes plus a match for each expected pair is the whole check; the order of
    		// actual changes does not matter.
    		assertEquals(expectedUrlMappings.size(), actualUrlMappings.size());

    		// verify that for each expected change event, one actual mapping exists
        boolean found = false;
        // A pair matches when the old URL, the new URL and the derived flag all agree. The loop
        // stops at the first expected pair with no match, leaving found false. An empty expected
        // list also leaves found false, so the assertion fails for it.
        for (URIPair expectedUrlMapping: expectedUrlMappings) {
        		found = false;
        		String oldUrl = expectedUrlMapping.sourceUri;
        		String newUrl = expectedUrlMapping.targetUri;
        		boolean isDerived = expectedUrlMapping.derived;
    			for (URLChangeEvent actualUrlMapping: actualUrlMappings) {
    				if (actualUrlMapping.getOldURL().equals(oldUrl) && 
    					actualUrlMapping.getNewURL().equals(newUrl) &&
    					actualUrlMapping.isDerived() == isDerived) {
    					found = true;
    					break;
    				}
    			}
    			if (!found) {
    				break;
    			}
    		}
        assertTrue(found);
    }
    
    private IInternalMappingEventService getInternalMappingEventService() {
        // Looks up the service through the base class on every call rather than caching it.
        return getService(IInternalMappingEventService.class);
    }
    
    /**
     * Builds an https URI on port 9443 with path /jts, using a freshly generated UUID string as
     * the host, so every call yields a distinct URL.
     */
    protected String getRandomHostPublicUri() {
        StringBuffer sb = new StringBuffer();
        sb.append("https://"); //$NON-NLS-1$
        sb.append(UUID.generate().getUuidValue());
        sb.append(":9443"); //$NON-NLS-1$
        
        sb.append("/jts"); //$NON-NLS-1$
        
        return sb.toString();
    }
    
    /**
     * Each call returns a newly generated id, so every event in a test gets its own id.
     */
    protected UUID getRandomMappingEventId() {
        return UUID.generate();
    }
}
