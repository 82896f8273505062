package com.ibm.team.repository.service.tests.vvc;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.MigrationVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tests the local configuration management service implementation
 */
@Secure
public class LocalConfigurationManagementServiceTests extends AbstractVVCServiceTest {
    /**
     * Set up outside these methods; both fields are used without null checks, so they must be
     * assigned before any test runs.
     */
    ILocalConfigurationManagementService configService;
    IInternalConfigurationManagementService internalConfigService;
    
    /**
     * Raw HashMap and ArrayList constructors are assigned to generic types, which would otherwise
     * produce unchecked warnings.
     */
    @SuppressWarnings("unchecked")
    public void testAddRemoveChangeSetVersion() throws TeamRepositoryException {
        String changeSetId = getUniqueName("testAddRemoveChangeSetVersion_changeset");
        String workspaceId = getUniqueName("testAddRemoveChangeSetVersion_workspace");
        String conceptAId = getUniqueName("testAddRemoveChangeSetVersion_conceptA");
        String versionA1Id = getUniqueName("testAddRemoveChangeSetVersion_versionA1");
        String versionA2Id = getUniqueName("testAddRemoveChangeSetVersion_versionA2");
        
        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, 
                null);
        String rootStream = configService.createRootStream(rootComponent, workspaceId, "");
        String changeSet = configService.createChangeSet(rootStream, changeSetId, changeSetId);
        
        // Version info is keyed by concept id, so a second put for the same concept would replace
        // the earlier version.
        Map<String, IVersionInfo> addedVersions = new HashMap(1);
        addedVersions.put(conceptAId, new VersionInfo(versionA1Id, versionA1Id));
        configService.updateConfiguration(changeSet, "Adding new versions", addedVersions, null, null);
        
        Collection<String> removedVersions = new ArrayList(1);
        // The map is reused for the second update, so it is cleared first; otherwise the A1 entry
        // for the same concept would be sent again.
        addedVersions.clear();
        addedVersions.put(conceptAId, new VersionInfo(versionA2Id, versionA2Id));
        removedVersions.add(conceptAId);
        // The concept is both removed and given a new version in the same update; the assertion
        // below expects the added version A2 to be the one left in the change set.
        configService.updateConfiguration(changeSet, "Adding and removing versions", addedVersions, removedVersions, null);
        String returnedVersion = configService.getVersionInConfiguration(changeSet, conceptAId);
        assertTrue(returnedVersion.equals(versionA2Id));
    }

    
    /**
     * Exercises the historical API. Every create or update call is first tried with migration mode
     * off and must throw, then repeated with it on. The dates are deliberately not in creation
     * order, so the checks show the stored timestamps come from the arguments.
     */
    public void testMigrationChangeSetVersion() throws TeamRepositoryException {
        String changeSetId = getUniqueName("testAddRemoveChangeSetVersion_changeset");
        String workspaceId = getUniqueName("testAddRemoveChangeSetVersion_workspace");
        String conceptAId = getUniqueName("testAddRemoveChangeSetVersion_conceptA");
        String conceptBId = getUniqueName("testAddRemoveChangeSetVersion_conceptB");
        
        String versionA1Id = getUniqueName("testAddRemoveChangeSetVersion_versionA1");
        String versionA2Id = getUniqueName("testAddRemoveChangeSetVersion_versionA2");
        String versionA3Id = getUniqueName("testAddRemoveChangeSetVersion_versionA3");
        String versionB1Id = getUniqueName("testAddRemoveChangeSetVersion_versionB1");
        
        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, 
                null);        
        
        // The finally block resets the migration property to FALSE, so a failed assertion cannot
        // leave the shared repository property switched on for later tests.
        try {
            // test that we have to be migrating the repository in order to create historical changesets
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.FALSE);
            
            // Month and day are parsed leniently, so "1980/1/20" and "2004/12/1" work with single
            // digits.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            Date backDateRoot = dateFormat.parse("1980/1/20");
            Date backDate = dateFormat.parse("1990/12/12");
            IContributorService contributorService = getService(IContributorService.class);
            IContributorHandle creator = contributorService.fetchContributorByUserId("ADMIN");
            // The empty catch is the expected outcome; only reaching fail() means the call was
            // wrongly accepted outside migration mode.
            try {
            	configService.createHistoricalRootStream(rootComponent, workspaceId, "", creator, new Timestamp(backDateRoot.getTime()));
            	fail("must be in migration mode");
            } catch (TeamRepositoryException ex)
            {
            	
            }
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.TRUE);
            String rootStream = configService.createHistoricalRootStream(rootComponent, workspaceId, "", creator, new Timestamp(backDateRoot.getTime()));
            Map <String, IConfigurationDetails > rootDetails = configService.getConfigurationDetails(Collections.singleton(rootStream));
            // The creation time must equal the supplied back-dated value exactly, not the time the
            // call was made.
            assertEquals(backDateRoot, rootDetails.get(rootStream).getCreationTime());
            assertTrue(creator.getItemId().getUuidValue().equals(rootDetails.get(rootStream).getCreator().getItemId().getUuidValue()));
            
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.FALSE);
            try {
                configService.createHistoricalChangeSet(rootStream, changeSetId, changeSetId, new Timestamp(backDate.getTime()), creator);
                fail("Must be in migration mode");
            } catch (TeamRepositoryException ex)
            {
            	
            }
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.TRUE);
            String changeSet = configService.createHistoricalChangeSet(rootStream, changeSetId, changeSetId, new Timestamp(backDate.getTime()), creator);

            Map<String, MigrationVersionInfo> updatedVersions = new HashMap();
            // The two boolean flags differ per step: (false, true) here and for A2, (true, false)
            // for the deletion of A3, and (false, false) for B1. The deleted entry later reads
            // back as DELETED_MARKER.
            updatedVersions.put(conceptAId, new MigrationVersionInfo(versionA1Id, versionA1Id, new Timestamp(backDate.getTime()), creator, false, true));
            // check the migration mode
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.FALSE);
            try {
                configService.updateConfigurationHistorical2(changeSet, "something", updatedVersions, null, new Timestamp(backDate.getTime()), creator);
                fail("must be in migration mode");
            } catch (TeamRepositoryException ex)
            {
            	
            }            
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.TRUE);            
            configService.updateConfigurationHistorical2(changeSet, "something", updatedVersions, null, new Timestamp(backDate.getTime()), creator);
            // Historical change sets need an explicit commit before the baseline below, so the
            // baseline captures version A1.
            configService.commitHistoricalChangeSet(changeSet);

            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.FALSE);
            try {
                // Uses uniqueName, not getUniqueName as elsewhere; the same name is reused in the
                // successful call after migration mode is switched on.
                configService.createHistoricalBaseline(rootStream, uniqueName("historical baseline 1"), "", new Timestamp(backDate.getTime()),
                        creator, true);
                fail("must be in migration mode");
            } catch (TeamRepositoryException ex)
            {
            	
            }            
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.TRUE);
            String baseline1 = configService.createHistoricalBaseline(rootStream, uniqueName("historical baseline 1"), "", new Timestamp(backDate.getTime()),
                    creator, true);
            
            // Cleared so entries from the previous step are not resubmitted with the next change
            // set.
            updatedVersions.clear();
//          how many versions 
            List<IVersionHistoryEntry> versionHistoryInConfiguration = configService.getVersionHistoryInConfiguration(rootStream, conceptAId);
            // After one committed change set the history of concept A holds exactly one entry, A1.
            assertEquals(1, versionHistoryInConfiguration.size());
            
//          let's create a new stream off an old baseline
            Date backDateStreamOffBaseline = dateFormat.parse("1992/12/10");
            
            String childStreamid = getUniqueName("testAddRemoveChangeSetVersion_childStream");            
            try {
            	// Passing false for the last argument must fail because baseline1 was archived;
            	// the retry with true succeeds and yields an archived stream.
            	configService.createHistoricalStreamFromBaseline(baseline1, childStreamid, "nothing", new Timestamp(backDateStreamOffBaseline.getTime()), creator, false);
            	fail("can't create live stream off archived baseline");
            } catch (TeamRepositoryException e)
            {
            	
            }

            String childStream1 = configService.createHistoricalStreamFromBaseline(baseline1, childStreamid, "nothing", new Timestamp(backDateStreamOffBaseline.getTime()), creator, true);
            IConfigurationDetails childDetails = configService.getConfigurationDetails(Collections.<String>singleton(childStream1)).get(childStream1);
            assertEquals("wrong date", backDateStreamOffBaseline.getTime(), childDetails.getCreationTime().getTime());
            assertTrue(creator.getItemId().getUuidValue().equals(childDetails.getCreator().getItemId().getUuidValue()));
            assertEquals (true, childDetails.isArchived());
            assertTrue(childDetails.isStream());
            
            // let's commit another version of the concept in that stream
            Date backDate2 = dateFormat.parse("1991/12/12");            
            String changeSetId2 = getUniqueName("testAddRemoveChangeSetVersion_changeset");
            // This change set targets rootStream, not the child stream, so the history counts
            // below come from the root stream only.
            String changeSet2 = configService.createHistoricalChangeSet(rootStream, changeSetId2, changeSetId2, new Timestamp(backDate2.getTime()), creator);
            updatedVersions.put(conceptAId, new MigrationVersionInfo(versionA2Id, versionA2Id, new Timestamp(backDate2.getTime()), creator, false, true));
            configService.updateConfigurationHistorical2(changeSet2, "something", updatedVersions, null, new Timestamp(backDate2.getTime()), creator);
            configService.commitHistoricalChangeSet(changeSet2);
            // now a baseline after the commit to make sure this is captured correctly
            
            String baseline2 = configService.createHistoricalBaseline(rootStream, uniqueName("historical baseline 2"), "", new Timestamp(backDate2.getTime()),
                    creator, true);
            
            updatedVersions.clear();
//          how many versions 
            versionHistoryInConfiguration = configService.getVersionHistoryInConfiguration(rootStream, conceptAId);
            assertEquals(2, versionHistoryInConfiguration.size());
            
            
// let's now destroy the concept
            Date backDate3 = dateFormat.parse("2003/12/12");            
            String changeSetId3 = getUniqueName("testAddRemoveChangeSetVersion_changeset");
            String changeSet3 = configService.createHistoricalChangeSet(rootStream, changeSetId3, changeSetId3, new Timestamp(backDate3.getTime()), creator);
            updatedVersions.put(conceptAId, new MigrationVersionInfo(versionA3Id, versionA3Id, new Timestamp(backDate3.getTime()), creator, true, false));
            configService.updateConfigurationHistorical2(changeSet3, "something", updatedVersions, null, new Timestamp(backDate3.getTime()), creator);
            configService.commitHistoricalChangeSet(changeSet3);
            
            // now a baseline after the commit to make sure this is captured correctly            
            String baseline3 = configService.createHistoricalBaseline(rootStream, uniqueName("historical baseline 3"), "", new Timestamp(backDate3.getTime()),
                    creator, true);
            

            // add a version of the other concept directly to the stream
            updatedVersions.clear();           
            Date backDate4 = dateFormat.parse("2004/12/1");
            // Written directly to the stream with no change set or commit; it must not alter
            // concept A's history, which stays at three entries.
            updatedVersions.put(conceptBId, new MigrationVersionInfo(versionB1Id, versionB1Id, new Timestamp(backDate4.getTime()), creator, false, false));
            configService.updateConfigurationHistorical2(rootStream, "something", updatedVersions, null, new Timestamp(backDate4.getTime()), creator);
            versionHistoryInConfiguration = configService.getVersionHistoryInConfiguration(rootStream, conceptAId);
            // Three entries: A1 (1990), A2 (1991) and the deletion (2003).
            assertEquals(3, versionHistoryInConfiguration.size());

            //let's check the creators and timestamps are correct (as well as order nearest first)
            IVersionHistoryEntry versionHistoryEntry = versionHistoryInConfiguration.get(0);
            // getCreator on a history entry is compared through fetchContributorByUserId, unlike
            // the item handle on configuration details.
            assertTrue (creator.getItemId().getUuidValue().equals(contributorService.fetchContributorByUserId(versionHistoryEntry.getCreator()).getItemId().getUuidValue()));
            assertTrue (new Timestamp(backDate3.getTime()).equals(versionHistoryEntry.getCreationTime()));
            assertTrue (LocalConfigMgmtCacheManager.DELETED_MARKER.getVersion().equals(versionHistoryEntry.getVersion()));
            
            versionHistoryEntry = versionHistoryInConfiguration.get(1);
            assertTrue (creator.getItemId().getUuidValue().equals(contributorService.fetchContributorByUserId(versionHistoryEntry.getCreator()).getItemId().getUuidValue()));
            assertTrue (new Timestamp(backDate2.getTime()).equals(versionHistoryEntry.getCreationTime()));
            assertTrue (versionA2Id.equals(versionHistoryEntry.getVersion()));
            
            versionHistoryEntry = versionHistoryInConfiguration.get(2);
            assertTrue (creator.getItemId().getUuidValue().equals(contributorService.fetchContributorByUserId(versionHistoryEntry.getCreator()).getItemId().getUuidValue()));
            assertEquals(versionA1Id, versionHistoryEntry.getVersion());
            assertEquals (new Timestamp(backDate.getTime()), versionHistoryEntry.getCreationTime());

            //check the other concept too
            versionHistoryInConfiguration = configService.getVersionHistoryInConfiguration(rootStream, conceptBId);            
            assertEquals (1, versionHistoryInConfiguration.size());
            IVersionHistoryEntry versionBHistoryEntry = versionHistoryInConfiguration.get(0);
            assertTrue (creator.getItemId().getUuidValue().equals(contributorService.fetchContributorByUserId(versionBHistoryEntry.getCreator()).getItemId().getUuidValue()));
            assertEquals (new Timestamp(backDate4.getTime()), versionBHistoryEntry.getCreationTime());
            assertEquals (versionB1Id, versionBHistoryEntry.getVersion());

            // check that the changeset resolution from the version works
            ChangeSet [] changeSetforVersionMapping = internalConfigService.getChangeSetforVersionMapping(rootStream, versionB1Id);
            assertNotNull(changeSetforVersionMapping);
            assertEquals(1, changeSetforVersionMapping.length);
            assertEquals(new Timestamp(backDate4.getTime()), changeSetforVersionMapping[0].getCreationTime());
            
            changeSetforVersionMapping = internalConfigService.getChangeSetforVersionMapping(rootStream, versionA2Id);
            assertNotNull(changeSetforVersionMapping);
            assertEquals(1, changeSetforVersionMapping.length);
            assertEquals(new Timestamp(backDate2.getTime()), changeSetforVersionMapping[0].getCreationTime());
            
	        // assertions about the creation time of changesets
	        ChangeSet internalChangeSet = internalConfigService.getInternalChangeSet(changeSet);
	        // Each internal change set keeps the back-dated creation time given when it was
	        // created.
	        assertEquals("Wrong time stamp", new Timestamp(backDate.getTime()), internalChangeSet.getCreationTime());
	        internalChangeSet = internalConfigService.getInternalChangeSet(changeSet2);
	        assertEquals("Wrong time stamp", new Timestamp(backDate2.getTime()), internalChangeSet.getCreationTime());
                internalChangeSet = internalConfigService.getInternalChangeSet(changeSet3);
                assertEquals("Wrong time stamp", new Timestamp(backDate3.getTime()), internalChangeSet.getCreationTime());
                
                // check the creation times of baseline 1-3
                List<String> baselines = new ArrayList();
                baselines.add(baseline1);
                baselines.add(baseline2);
                baselines.add(baseline3);
                // Fetched in one call; every baseline id in the list is expected as a key in the
                // returned map.
                final Map<String, IConfigurationDetails> configurationDetails = configService.getConfigurationDetails(baselines);

                assertEquals("Wrong timestamp", backDate.getTime(), configurationDetails.get(baseline1).getCreationTime().getTime());
                assertEquals("Wrong timestamp", backDate2.getTime(), configurationDetails.get(baseline2).getCreationTime().getTime());
                assertEquals("Wrong timestamp", backDate3.getTime(), configurationDetails.get(baseline3).getCreationTime().getTime());

        } catch (ParseException e) {
            // Only reachable if a literal date string fails to parse.
            fail();
        } finally {
            // Migration mode must end up off whatever the outcome.
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.FALSE);
        }
    }
}
