package com.ibm.team.repository.service.tests.serverrename;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.urlmapping.IURLMappingEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIAuditable;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItem;
import com.ibm.team.repository.service.mapping.internal.IdempotentMappingsException;
import com.ibm.team.repository.service.tests.internal.urlmapping.AbstractJPIMappingServiceTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Test server rename with JPI items.
 * Items are created with JPI URIs; after server rename, the items are verified
 * under their renamed URIs while the database keeps the original URI.
 */

@Secure
public class BasicServerRenameTest extends AbstractJPIMappingServiceTest
{
    public BasicServerRenameTest(String name) {
        super(name);
    }

    /**
     * Do server rename for JPI items of every item type (simple/auditable) and
     * verify them afterwards.<br>
     * 
     * First create JPI auditable and simple items, some under two randomly mapped
     * server URIs and some under URIs that are not mapped, then rename by mapping
     * each source URI to its target URI.
     */
    public void testServerRename() throws Exception {
        // Two source/target pairs, each built from fresh random hosts, so this run's mappings do
        // not collide with earlier runs.
        final List<URIPair> urlMappings = getRandomURLMappings(2);
        final UUID mappingEventId = UUID.generate();
        
        final String jpi1 = urlMappings.get(0).sourceUri;
        final String url1 = urlMappings.get(0).targetUri;
        final String jpi2 = urlMappings.get(1).sourceUri;
        final String url2 = urlMappings.get(1).targetUri;

        // These hosts appear in no mapping, so items under them act as controls that the rename
        // must leave alone.
        final String jpiThatWillNotBeMapped1 = getRandomHostPublicUri();
        final String jpiThatWillNotBeMapped2 = getRandomHostPublicUri();

        final String artifactJPI1 = getRandomArtifactUri(jpi1); 
        final String artifactJPI2 = getRandomArtifactUri(jpi2); 

        // The target artifact URI is the source artifact URI with only the server prefix swapped,
        // matching what the rename is expected to produce.
        final String artifactURL1 = artifactJPI1.replace(jpi1, url1); 
        final String artifactURL2 = artifactJPI2.replace(jpi2, url2); 

        final String artifactJPIThatWillNotBeMapped1 = getRandomArtifactUri(jpiThatWillNotBeMapped1); 
        final String artifactJPIThatWillNotBeMapped2 = getRandomArtifactUri(jpiThatWillNotBeMapped2); 
        
        // save the JPI items.
        final JPIAuditable itemToSave = createJPIAuditable(artifactJPI1);
        getUnlockedRepositoryItemService().saveItem(itemToSave);

        final JPIAuditable itemToSave2 = createJPIAuditable(artifactJPIThatWillNotBeMapped1);
        getUnlockedRepositoryItemService().saveItem(itemToSave2);

        final JPISimpleItem simpleItemTosave = createJPISimpleItem(artifactJPIThatWillNotBeMapped2);
        getUnlockedRepositoryItemService().saveItem(simpleItemTosave);

        final JPISimpleItem simpleItemTosave2 = createJPISimpleItem(artifactJPI2);
        getUnlockedRepositoryItemService().saveItem(simpleItemTosave2);
        
        // The mapping event is created first; its id and modified time are then handed to
        // serverRename.
        final MappingEvent mappingEvent = createMappingEvent(urlMappings, mappingEventId);
        
        // perform server rename by events 
        serverRename(mappingEvent.getEventId().getUuidValue(), urlMappings, mappingEvent.getModified().getTime());
        
        // mapped items are found under their new URIs, unmapped items under their old ones
        JPIAuditable fetchedItem = fetchJPIAuditable(artifactURL1, true);
        assertNotNull(fetchedItem);
        assertEquals(artifactURL1, fetchedItem.getUri());
        JPIAuditable fetchedItem2 = fetchJPIAuditable(artifactJPIThatWillNotBeMapped1, true);
        assertNotNull(fetchedItem2);
        assertEquals(artifactJPIThatWillNotBeMapped1, fetchedItem2.getUri());
        
        // The database column still holds the original JPI URI; only the URI seen through the
        // fetch is renamed.
        String dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
        assertEquals(artifactJPI1, dbUriValue);

        dbUriValue = getDbUriValueForItem(fetchedItem2, "uri");
        assertEquals(artifactJPIThatWillNotBeMapped1, dbUriValue);

        JPISimpleItem simpleFetchedItem = fetchJPISimpleItem(artifactURL2, true);
        assertNotNull(simpleFetchedItem);
        assertEquals(artifactURL2, simpleFetchedItem.getUri());

        JPISimpleItem simpleFetchedItem2 = fetchJPISimpleItem(artifactJPIThatWillNotBeMapped2, true);
        assertNotNull(simpleFetchedItem2);
        assertEquals(artifactJPIThatWillNotBeMapped2, simpleFetchedItem2.getUri());

        dbUriValue = getDbUriValueForItem(simpleFetchedItem, "uri");
        assertEquals(artifactJPI2, dbUriValue);

        dbUriValue = getDbUriValueForItem(simpleFetchedItem2, "uri");
        assertEquals(artifactJPIThatWillNotBeMapped2, dbUriValue);
    }
    
    /**
     * Test basic server rename using SimpleItem.
     */
    public void testServerRenameBasicSimpleItem() throws Exception {
        final String serverUrlA = getRandomHostPublicUri();
        final String serverUrlB = getRandomHostPublicUri();
        final String artifactA = getRandomArtifactUri(serverUrlA); 
        final String artifactB = artifactA.replace(serverUrlA, serverUrlB); 
        // Filled but never compared in this test.
        Map<String, String> expectedQueryableMappings = new HashMap<String, String>(1);
        JPISimpleItem fetchedItem = null;
        
        // create
        JPISimpleItem simpleItemToSave = createJPISimpleItem(artifactA);
        getUnlockedRepositoryItemService().saveItem(simpleItemToSave);
        fetchedItem = fetchJPISimpleItem(artifactA, false);
        
        // rename A to B
        final List<URIPair> urlMappings = new ArrayList<URIPair>(1);
        urlMappings.add(new URIPair(serverUrlA, serverUrlB));
        
        final MappingEvent mappingEvent = createMappingEvent(urlMappings, getRandomMappingEventId());
        serverRename(mappingEvent.getEventId().getUuidValue(), urlMappings, mappingEvent.getModified().getTime());

        // After the rename the item must no longer be reachable under its old URI.
        fetchedItem = fetchJPISimpleItem(artifactA, false);
        assertNull(fetchedItem);
        
        // verify that the item has the new URI (B)
        fetchedItem = fetchJPISimpleItem(artifactB, false);
        assertNotNull(fetchedItem);
        assertEquals(artifactB, fetchedItem.getUri());
        
        // verify that we capture the old URI (A)
        String dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
        assertEquals(artifactA, dbUriValue);
        
        // prepare item artifacts for queryable mapping check
        expectedQueryableMappings.put(artifactA, artifactB);
    }
    
    /**
     * Test basic server rename using AuditableItem.
     */
    public void testServerRenameBasicAuditable() throws Exception {
        final String serverUrlA = getRandomHostPublicUri();
        final String serverUrlB = getRandomHostPublicUri();
        final String artifactA = getRandomArtifactUri(serverUrlA); 
        final String artifactB = artifactA.replace(serverUrlA, serverUrlB); 
        Map<String, String> expectedQueryableMappings = new HashMap<String, String>(1);

        JPIAuditable fetchedItem = null;
        
        JPIAuditable auditableItemToSave = createJPIAuditable(artifactA);
        getUnlockedRepositoryItemService().saveItem(auditableItemToSave);
        fetchedItem = fetchJPIAuditable(artifactA, false);

        final List<URIPair> urlMappings = new ArrayList<URIPair>(1);
        urlMappings.add(new URIPair(serverUrlA, serverUrlB));
        
        // rename A to B
        final MappingEvent mappingEvent = createMappingEvent(urlMappings, getRandomMappingEventId());
        serverRename(mappingEvent.getEventId().getUuidValue(), urlMappings, mappingEvent.getModified().getTime());

        fetchedItem = fetchJPIAuditable(artifactA, false);
        assertNull(fetchedItem);
        
        // verify that the item has the new URI (B)
        fetchedItem = fetchJPIAuditable(artifactB, false);
        assertNotNull(fetchedItem);
        assertEquals(artifactB, fetchedItem.getUri());
        
        // verify that we capture the old URI (A)
        String dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
        assertEquals(artifactA, dbUriValue);
        
        // prepare item artifacts for queryable mapping check
        expectedQueryableMappings.put(artifactA, artifactB);
    }
    
    /**
     * When the server is renamed back, the URI stored in the DB stays the
     * original one.
     * 
     * Server rename is tested both ways (from A to B then B to A).
     */
    public void testServerRenameBack() throws Exception {
        final String serverUrlA = getRandomHostPublicUri();
        final String serverUrlB = getRandomHostPublicUri();
        final String artifactA = getRandomArtifactUri(serverUrlA); 
        final String artifactB = artifactA.replace(serverUrlA, serverUrlB); 
        List<URIPair> urlMappings = new ArrayList<URIPair>(1);
        MappingEvent mappingEvent = null;
        Map<String, String> actualQueryableMappings = new HashMap<String, String>(1);
        Map<String, String> expectedQueryableMappings = new HashMap<String, String>(1);
        JPIAuditable fetchedItem;

        // Expected mapping after the first rename: original artifact A maps to B.
        expectedQueryableMappings.put(artifactA, artifactB);
        
        // Create item. This is the item that we'll rename twice.
        JPIAuditable itemToSave = createJPIAuditable(artifactA);
        getUnlockedRepositoryItemService().saveItem(itemToSave);

        // Rename from A to B
        urlMappings.clear();
        urlMappings.add(new URIPair(serverUrlA, serverUrlB));
        
        mappingEvent = createMappingEvent(urlMappings, getRandomMappingEventId());
        serverRename(mappingEvent.getEventId().getUuidValue(), urlMappings, mappingEvent.getModified().getTime());

        fetchedItem = fetchJPIAuditable(artifactA, true);
        assertNull(fetchedItem);
        
        fetchedItem = fetchJPIAuditable(artifactB, true);
        assertNotNull(fetchedItem);
        assertEquals(artifactB, fetchedItem.getUri());
        
        String dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
        assertEquals(artifactA, dbUriValue);
        
        // check that URIMapping has the A to B mapping
        actualQueryableMappings = getQueryablePropertyMappings();
        verifyArtifactsInMappings(expectedQueryableMappings, actualQueryableMappings);

        // Rename from B to A
        urlMappings.clear();
        urlMappings.add(new URIPair(serverUrlB, serverUrlA));
        
        mappingEvent = createMappingEvent(urlMappings, getRandomMappingEventId());
        serverRename(mappingEvent.getEventId().getUuidValue(), urlMappings, mappingEvent.getModified().getTime());

        fetchedItem = fetchJPIAuditable(artifactB, true);
        assertNull(fetchedItem);
        
        fetchedItem = fetchJPIAuditable(artifactA, true);
        assertNotNull(fetchedItem);
        assertEquals(artifactA, fetchedItem.getUri());
        
        dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
        // After renaming back, the stored value and the visible URI are both A.
        assertEquals(artifactA, dbUriValue);

        // as we've renamed back, the mapping should be A to A
        expectedQueryableMappings.clear();
        // The mapping entry is keyed by the original URI, so renaming back leaves A mapped to
        // itself rather than removing the entry.
        expectedQueryableMappings.put(artifactA, artifactA);
        actualQueryableMappings = getQueryablePropertyMappings();

        verifyArtifactsInMappings(expectedQueryableMappings, actualQueryableMappings);
        
        // clean up - delete item
        getUnlockedRepositoryItemService().deleteItem(fetchedItem);        
    }
    
    /**
     * Test with debugging enabled.
     * 
     * @throws Exception
     */
    public void testServerRenameBackDebug() throws Exception {
        // The previous value is kept, defaulting to false when unset, so the finally block can
        // restore it and later tests are unaffected.
        String previousDebugSetting = System.getProperty("com.ibm.team.serverrename.debug", Boolean.FALSE.toString());
        try {
            System.setProperty("com.ibm.team.serverrename.debug", Boolean.TRUE.toString());
            // Runs the same scenario, only with rename debugging switched on.
            testServerRenameBack();
        } finally {
            // reset system property
            System.setProperty("com.ibm.team.serverrename.debug", previousDebugSetting);
        }
    }
    
    /**
     * Server rename from A (original server) to B (renamed server), then
     * from B to A, then from A to B again. The URIMapping is validated after
     * each rename.
     */
    public void testServerRenameFlipFlop() throws Exception {
        final String serverUrlA = getRandomHostPublicUri();
        final String serverUrlB = getRandomHostPublicUri();
        final String artifactA = getRandomArtifactUri(serverUrlA); 
        final String artifactB = artifactA.replace(serverUrlA, serverUrlB); 
        List<URIPair> urlMappings = new ArrayList<URIPair>(1);
        MappingEvent mappingEvent = null;
        Map<String, String> actualQueryableMappings = new HashMap<String, String>(1);
        Map<String, String> expectedQueryableMappings = new HashMap<String, String>(1);
        JPIAuditable fetchedItem;
        
        // Create item. This is the item that we'll rename three times.
        JPIAuditable itemToSave = createJPIAuditable(artifactA);
        getUnlockedRepositoryItemService().saveItem(itemToSave);

        // Rename from A to B
        urlMappings.clear();
        urlMappings.add(new URIPair(serverUrlA, serverUrlB));
        
        mappingEvent = createMappingEvent(urlMappings, getRandomMappingEventId());
        serverRename(mappingEvent.getEventId().getUuidValue(), urlMappings, mappingEvent.getModified().getTime());

        fetchedItem = fetchJPIAuditable(artifactA, true);
        assertNull(fetchedItem);
        
        fetchedItem = fetchJPIAuditable(artifactB, true);
        assertNotNull(fetchedItem);
        assertEquals(artifactB, fetchedItem.getUri());
        
        String dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
        assertEquals(artifactA, dbUriValue);
        
        // check that URIMapping has the A to B mapping
        expectedQueryableMappings.put(artifactA, artifactB);
        actualQueryableMappings = getQueryablePropertyMappings();
        verifyArtifactsInMappings(expectedQueryableMappings, actualQueryableMappings);

        // Rename from B to A
        urlMappings.clear();
        urlMappings.add(new URIPair(serverUrlB, serverUrlA));
        
        mappingEvent = createMappingEvent(urlMappings, getRandomMappingEventId());
        serverRename(mappingEvent.getEventId().getUuidValue(), urlMappings, mappingEvent.getModified().getTime());

        fetchedItem = fetchJPIAuditable(artifactB, true);
        assertNull(fetchedItem);
        
        fetchedItem = fetchJPIAuditable(artifactA, true);
        assertNotNull(fetchedItem);
        assertEquals(artifactA, fetchedItem.getUri());
        
        dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
        assertEquals(artifactA, dbUriValue);

        // as we've renamed back, the mapping should be A to A
        expectedQueryableMappings.clear();
        expectedQueryableMappings.put(artifactA, artifactA);
        actualQueryableMappings = getQueryablePropertyMappings();
        verifyArtifactsInMappings(expectedQueryableMappings, actualQueryableMappings);
        
        // rename from A to B again
        urlMappings.clear();
        urlMappings.add(new URIPair(serverUrlA, serverUrlB));
        
        mappingEvent = createMappingEvent(urlMappings, getRandomMappingEventId());
        serverRename(mappingEvent.getEventId().getUuidValue(), urlMappings, mappingEvent.getModified().getTime());

        fetchedItem = fetchJPIAuditable(artifactA, true);
        assertNull(fetchedItem);
        
        fetchedItem = fetchJPIAuditable(artifactB, true);
        assertNotNull(fetchedItem);
        assertEquals(artifactB, fetchedItem.getUri());
        
        dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
        // The stored URI stays A through all three renames; only the mapping target changes.
        assertEquals(artifactA, dbUriValue);

        // Validate that the URIMapping entry matches the expected A to B mapping
        expectedQueryableMappings.clear();
        expectedQueryableMappings.put(artifactA, artifactB);
        actualQueryableMappings = getQueryablePropertyMappings();
        verifyArtifactsInMappings(expectedQueryableMappings, actualQueryableMappings);

        // clean up - delete item
        getUnlockedRepositoryItemService().deleteItem(fetchedItem);        
    }
    
    /**
     * Test server rename flip flop with debugging enabled.
     * 
     * @throws Exception
     */
    public void testServerRenameFlipFlopDebug() throws Exception {
        String previousDebugSetting = System.getProperty("com.ibm.team.serverrename.debug", Boolean.FALSE.toString());
        try {
            System.setProperty("com.ibm.team.serverrename.debug", Boolean.TRUE.toString());
            testServerRenameFlipFlop();
        } finally {
            // reset system property
            System.setProperty("com.ibm.team.serverrename.debug", previousDebugSetting);
        }
    }
    
    /**
     * Server rename from A to B, then from B to C. The URIMapping is expected
     * to be updated to map A to C.
     */
    public void testServerRenameUpdate() throws Exception {
        final String serverUrlA = getRandomHostPublicUri();
        final String serverUrlB = getRandomHostPublicUri();
        final String serverUrlC = getRandomHostPublicUri();
        final String artifactA = getRandomArtifactUri(serverUrlA); 
        final String artifactB = artifactA.replace(serverUrlA, serverUrlB); 
        // Derived from B, so C holds the same artifact path under the third host.
        final String artifactC = artifactB.replace(serverUrlB, serverUrlC); 
        List<URIPair> urlMappings = new ArrayList<URIPair>(1);
        MappingEvent mappingEvent = null;
        Map<String, String> actualQueryableMappings = new HashMap<String, String>(1);
        Map<String, String> expectedQueryableMappings = new HashMap<String, String>(1);
        JPIAuditable fetchedItem;
        
        // Create item. This is the item that we'll rename twice.
        JPIAuditable itemToSave = createJPIAuditable(artifactA);
        getUnlockedRepositoryItemService().saveItem(itemToSave);

        // Rename from A to B
        urlMappings.clear();
        urlMappings.add(new URIPair(serverUrlA, serverUrlB));
        
        mappingEvent = createMappingEvent(urlMappings, getRandomMappingEventId());
        serverRename(mappingEvent.getEventId().getUuidValue(), urlMappings, mappingEvent.getModified().getTime());

        fetchedItem = fetchJPIAuditable(artifactA, true);
        assertNull(fetchedItem);
        
        fetchedItem = fetchJPIAuditable(artifactB, true);
        assertNotNull(fetchedItem);
        assertEquals(artifactB, fetchedItem.getUri());
        
        String dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
        assertEquals(artifactA, dbUriValue);
        
        // check that URIMapping has the A to B mapping
        expectedQueryableMappings.put(artifactA, artifactB);
        actualQueryableMappings = getQueryablePropertyMappings();
        verifyArtifactsInMappings(expectedQueryableMappings, actualQueryableMappings);

        // Rename from B to C
        urlMappings.clear();
        urlMappings.add(new URIPair(serverUrlB, serverUrlC));
        
        mappingEvent = createMappingEvent(urlMappings, getRandomMappingEventId());
        serverRename(mappingEvent.getEventId().getUuidValue(), urlMappings, mappingEvent.getModified().getTime());

        fetchedItem = fetchJPIAuditable(artifactB, true);
        assertNull(fetchedItem);
        
        fetchedItem = fetchJPIAuditable(artifactC, true);
        assertNotNull(fetchedItem);
        assertEquals(artifactC, fetchedItem.getUri());
        
        dbUriValue = getDbUriValueForItem(fetchedItem, "uri");
        // Even after two hops the database keeps the very first URI A, not the intermediate B.
        assertEquals(artifactA, dbUriValue);

        // as we've renamed to C, the mapping should be A to C
        expectedQueryableMappings.clear();
        expectedQueryableMappings.put(artifactA, artifactC);
        actualQueryableMappings = getQueryablePropertyMappings();
        verifyArtifactsInMappings(expectedQueryableMappings, actualQueryableMappings);
        
        // finally, validate that the mapping no longer points to artifactB
        expectedQueryableMappings.clear();
        expectedQueryableMappings.put(artifactA, artifactB);
        // Checks the mapping for A no longer points at B, so the B-to-C rename replaced the old
        // target rather than adding a second entry.
        verifyArtifactURLSNotSameInMappings(expectedQueryableMappings, actualQueryableMappings);

        // clean up - delete item
        getUnlockedRepositoryItemService().deleteItem(fetchedItem);        
    }

    /** 
     * Calling process mapping events twice with the same map fails. Here we test that the
     * second is detected as an error.
     */
    public void testServerRenameSameMappingFileTwice() throws Exception {
        // Counted before processing so the assertions below can check that exactly one event was
        // added.
        final List<MappingEvent> mappingEvents = getInternalMappingEventService().getMappingEvents(null);
        final int mappingEventCountBefore = mappingEvents.size();
        
        // create random mapping event and process it by way of the Internal
        // Server Rename Service
        final int count = 4;
        final List<URIPair> urlMappings = createRandomURLMappings(count);
        final UUID mappingEventId1 = getRandomMappingEventId();
        IURLMappingEvent urlMappingEvent1 = createURLMappingEvent(mappingEventId1.getUuidValue(), urlMappings, System.currentTimeMillis());
        
        String originalServerMode = null;
        try {
            originalServerMode = getServerModeService().getServerModeString();
            // Mapping events are processed here with the server mode set to APPLICATION and the
            // database heartbeat disabled; both are restored in finally.
            getInternalServerRenameService().setServerModeForTesting("APPLICATION");
            getDbHeartbeatService().disable();
            getInternalServerRenameService().processMappingEvents(Collections.singletonList(urlMappingEvent1));
        } finally {
            // Restore errors are swallowed so they do not hide the outcome of the test itself.
            try {
                getDbHeartbeatService().enable();
                getInternalServerRenameService().setServerModeForTesting(originalServerMode);
            } catch (TeamRepositoryException e) {
                // can't do much
            }
        }

        // mapping event was processed
        List<MappingEvent> mappingEvents2 = getInternalMappingEventService().getMappingEvents(null);
        assertEquals(mappingEventCountBefore+1, mappingEvents2.size());
        // The newest event is expected at the end of the returned list.
        assertEquals(mappingEventId1, mappingEvents2.get(mappingEvents2.size()-1).getEventId());
        
        final UUID mappingEventId2 = getRandomMappingEventId();
        // A new event id but the same URL pairs, so the mappings repeat those already applied.
        IURLMappingEvent urlMappingEvent2 = createURLMappingEvent(mappingEventId2.getUuidValue(), urlMappings, System.currentTimeMillis());
        
        originalServerMode = null;
        try {
            originalServerMode = getServerModeService().getServerModeString();
            getDbHeartbeatService().disable();
            getInternalServerRenameService().setServerModeForTesting("APPLICATION");
            getInternalServerRenameService().processMappingEvents(Collections.singletonList(urlMappingEvent2));
            // Reached only if processing accepted the repeated mappings, which counts as a test
            // failure.
            fail("The second mapping event should have caused an IdempotentMappingsException");
        } catch (IdempotentMappingsException e) {
            // expected
        } finally {
            try {
                getInternalServerRenameService().setServerModeForTesting(originalServerMode);
            } catch (TeamRepositoryException e) {
                // can't do much
            }
            // Enabled outside the inner try, so a failure here is not swallowed.
            getDbHeartbeatService().enable();
        }
        
        // No new mapping event created
        List<MappingEvent> mappingEvents3 = getInternalMappingEventService().getMappingEvents(null);
        // The rejected event must leave the count and the latest event unchanged.
        assertEquals(mappingEventCountBefore+1, mappingEvents3.size());
        assertEquals(mappingEventId1, mappingEvents3.get(mappingEvents3.size()-1).getEventId());
    }
    
    /**
     * this method returns a list of URL mappings
     * each URL mapping is a pair of random server URIs: source URI, target URI
     */
    private  List<URIPair> getRandomURLMappings(int count) {
        
        List<URIPair> urlPairs = new ArrayList<URIPair>();
        // Source and target are drawn independently, so a pair never shares a host with another
        // pair in practice.
        for(int i=0; i<count; i++)
        {
            String oldUrl = getRandomHostPublicUri();
            String newUrl = getRandomHostPublicUri();
            URIPair urlPair = new URIPair(oldUrl, newUrl);
            urlPairs.add(urlPair);
        }
        
        return urlPairs;
    }


    
    private String removeUnderscores(String uri) {
        // Each underscore becomes the letter U; for example a_b becomes aUb.
        return uri.replace('_', 'U');
    }
    
    /**
     * return JTS server URI in format https://&lt;random UUID&gt;:9443/jts
     */
    @Override
    protected String getRandomHostPublicUri() {
        StringBuffer sb = new StringBuffer();
        sb.append("https://"); //$NON-NLS-1$
        // Underscores in the UUID value are replaced so the host part contains no underscore.
        sb.append(removeUnderscores(UUID.generate().getUuidValue())); // remove characters that cause trouble
        sb.append(":9443"); //$NON-NLS-1$
        sb.append("/jts"); //$NON-NLS-1$
        return sb.toString();
    }
    
    /**
     * Return JTS uri in format https://com.ibm.test&lt;random number&gt;:9443/jts
     */
    @Override
    protected String getRandomHostPublicUri2() {
        StringBuffer sb = new StringBuffer();
        sb.append("https://"); //$NON-NLS-1$
        // Only 10000 possible hosts, so two calls can return the same URI.
        sb.append("com.ibm.test").append(new Random().nextInt(10000)); //$NON-NLS-1$
        sb.append(":9443"); //$NON-NLS-1$
        sb.append("/jts"); //$NON-NLS-1$
        return sb.toString();
    }
}
