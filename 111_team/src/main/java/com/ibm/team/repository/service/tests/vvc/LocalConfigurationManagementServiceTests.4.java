package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Secure
public class LocalConfigurationManagementServiceTests extends AbstractVVCServiceTest 
{
	ILocalConfigurationManagementService configService;
	IInternalConfigurationManagementService internalConfigService;


    public void testChangeSetDependencyAndVersionsImplicitChangeSets() throws TeamRepositoryException
    {
    	// Local versioning is disabled. No need to run the test.
    	if (!internalConfigService.isLocalVersioningEnabled())
    		return;

    	// JUnit mode stays on for the whole test and is turned off only at the end, so a failed
    	// assertion leaves it on for later tests.
    	setTasksinJunitMode(true);

        // Create a component
        String rootComponentName = getUniqueName(getName()+"_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null); 

        // Create a root content stream
        String rootStreamName = getUniqueName(getName()+"_rootStream");
        String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");

        String concept1 = "C1";
        VersionInfoInternal concept1Info = new VersionInfoInternal("C1V1", "C1S1");
        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
        ((Map) addedVersions).put(concept1, concept1Info);
        
        // Now add version C1V1 of concept C1 directly to the root stream.
        String changeSet1 = internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, null,  "Adding C1V1");
        ArrayList<String> changeSetIds = new ArrayList<String>(1);
        changeSetIds.add(changeSet1);

        // We need to wait for the change set tasks to actually calculate dependencies
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);

        Map<String, Collection<ChangeSet>> changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, true);
        // A change set with no earlier changes to the same concepts still gets a key, mapped to an
        // empty collection.
        assertTrue(changeSetInfo != null && changeSetInfo.size() == 1);
        assertTrue(changeSetInfo.containsKey(internalConfigService.getInternalChangeSet(changeSet1).getId()));
        Collection<ChangeSet> collection = changeSetInfo.get(internalConfigService.getInternalChangeSet(changeSet1).getId());
        assertTrue(collection.isEmpty());
        // Both values of the last flag must give the same single C1V1 entry for the first change
        // set.
        Map<String, VersionInfoInternal> mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true);
        assertTrue(mappings != null && mappings.size() == 1);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, false);
        assertTrue(mappings != null && mappings.size() == 1);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        
        
        ChangeSet internalChangeSet1 = internalConfigService.getInternalChangeSet(changeSet1);
        // The first change set must have an empty dependents list that is not null.
        assertTrue(internalChangeSet1 != null && internalChangeSet1.getDependents() != null && internalChangeSet1.getDependents().isEmpty());
        
        Set<String> ignoredList = new HashSet<String>();

        Set<String> internalList = new HashSet<String>();
        // Now add version C2V1 of concept C2, C1V2 of concept C1 and an internal concept to the root stream
        String concept2 = "C2"; // non-internal concept
        String internalConcept = "internalConcept"; // internal concept
        VersionInfoInternal concept2Info = new VersionInfoInternal("C2V1", "C2S1");
        VersionInfoInternal internalConceptInfo = new VersionInfoInternal("internalV1", "internalS1");
        concept1Info = new VersionInfoInternal("C1V2", "C1S2");
        addedVersions.clear();
        ((Map) addedVersions).put(concept1, concept1Info);
        ((Map) addedVersions).put(concept2, concept2Info);
        
        // Associate the versions with change sets
        String changeSet2 = internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, new ConceptFilters(ignoredList, internalList), "Adding C1V2 and C2V1");
        addedVersions.clear();
        ((Map) addedVersions).put(internalConcept, internalConceptInfo);
        // The internal set is filled only after changeSet2 was created, so the filter passed with
        // changeSet2 was empty; because ConceptFilters receives the set itself, any later change
        // to internalList is also seen by code that still holds that filter.
        internalList.add(internalConcept);
        // Add the internal concept in its own update
       internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, new ConceptFilters(ignoredList, internalList), "Adding internal");
        
       // Validate the change sets 
        changeSetIds.clear();
        changeSetIds.add(changeSet2);
        
        // We need to wait for the change set tasks to actually calculate dependencies
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, true);
        // One entry is expected, keyed by changeSet2, whose dependency is changeSet1 through the
        // shared concept C1.
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1);
        assertTrue(validate(changeSetInfo, changeSet2, changeSet1));
        
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true); 
        // Two entries, not three: the internal concept went in through a separate update, so
        // changeSet2 carries only C1 and C2.
        assertTrue(mappings != null && mappings.size() == 2);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        assertTrue(mappings.containsKey(concept2) && mappings.containsValue(concept2Info));

        changeSetIds.add(changeSet1);
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true);
        // Adding changeSet1 leaves two entries, because C1 is keyed once and the newer C1V2 from
        // changeSet2 wins over C1V1.
        assertTrue(mappings != null && mappings.size() == 2);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        assertTrue(mappings.containsKey(concept2) && mappings.containsValue(concept2Info));
        
        // The internal concept is not returned among change set versions, yet the stream
        // configuration still resolves it to internalV1.
        String internalReult = configService.getVersionInConfiguration(rootStream, internalConcept);
        assertTrue (internalReult !=null && internalReult.equals("internalV1"));

        // Now add version C3V1 of concept C3, C1V3 of concept C1 to the root stream
        String concept3 = "C3";
        VersionInfoInternal concept3Info = new VersionInfoInternal("C3V1", "C3S1");
        concept1Info = new VersionInfoInternal("C1V3", "C1S3");
        addedVersions.clear();
        ((Map) addedVersions).put(concept1, concept1Info);
        ((Map) addedVersions).put(concept3, concept3Info);
        String changeSet3 = internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, null,  "Adding C1V3 and C3V1");

        // Validate the change sets 
        changeSetIds.clear();
        changeSetIds.add(changeSet3);
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        // With the flag false, only direct dependencies are expected: changeSet3 touches C1 last
        // changed in changeSet2, so changeSet2 is the dependency. The true call below also reaches
        // changeSet1 through that chain.
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, false);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1);
        assertTrue(validate(changeSetInfo, changeSet3, changeSet2));
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true); 
        assertTrue(mappings != null && mappings.size() == 2);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        assertTrue(mappings.containsKey(concept3) && mappings.containsValue(concept3Info));
        
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, true);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1);
        assertTrue(validate(changeSetInfo, changeSet3, changeSet1));
        assertTrue(validate(changeSetInfo, changeSet3, changeSet2));
        
        
        
        // Check for multiple change sets
        changeSetIds.add(changeSet1);
        changeSetIds.add(changeSet2);
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, true);
        // One entry per requested id, three in total; changeSet1 maps to an empty collection
        // because nothing came before it, not to a missing key.
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 3);
        assertTrue(validate(changeSetInfo, changeSet2, changeSet1));
        assertTrue(validate(changeSetInfo, changeSet3, changeSet2));
        assertTrue(validate(changeSetInfo, changeSet3, changeSet1));
        collection  = changeSetInfo.get(changeSet1);
        assertTrue(collection.isEmpty());
        
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true); 
        assertTrue(mappings != null && mappings.size() == 3);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        assertTrue(mappings.containsKey(concept2) && mappings.containsValue(concept2Info));
        assertTrue(mappings.containsKey(concept3) && mappings.containsValue(concept3Info));
        
        // Now add version C2V2 of concept C2, C3V2 of concept C3 to the root stream, but with C3 ignored
        concept2Info = new VersionInfoInternal("C2V2", "C2S2");
        concept3Info = new VersionInfoInternal("C3V2", "C3S2");
        addedVersions.clear();
        ((Map) addedVersions).put(concept2, concept2Info);
        ((Map) addedVersions).put(concept3, concept3Info);
        // The internal concept was recorded by its own update; clearing the set keeps this
        // update's filter to the ignored C3 alone.
        internalList.clear();
        ignoredList.add(concept3);
        // C3 is in the ignored set here, yet the assertions below still find C3V2 in changeSet4's
        // versions and still make changeSet4 depend on changeSet3, so ignoring a concept here
        // leaves the recorded change set content and dependencies in place.
        String changeSet4 = internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, new ConceptFilters(ignoredList, internalList),  "Adding C2V2 and C3V2 (ignored)");

        // Validate the change sets 
        changeSetIds.clear();
        changeSetIds.add(changeSet4);
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        // changeSet4 depends directly on changeSet2, through C2, and on changeSet3, through C3,
        // even though C3 was ignored in this update.
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, false);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1);
        assertTrue(validate(changeSetInfo, changeSet4, changeSet3));
        assertTrue(validate(changeSetInfo, changeSet4, changeSet2));
        
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, true);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1);
        assertTrue(validate(changeSetInfo, changeSet4, changeSet3));
        assertTrue(validate(changeSetInfo, changeSet4, changeSet2));
        assertTrue(validate(changeSetInfo, changeSet4, changeSet1));
        
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true); 
        assertTrue(mappings != null && mappings.size() == 2);
        assertTrue(mappings.containsKey(concept2) && mappings.containsValue(concept2Info));
        assertTrue(mappings.containsKey(concept3) && mappings.containsValue(concept3Info));

        // Check for multiple change sets
        changeSetIds.add(changeSet1);
        changeSetIds.add(changeSet2);
        changeSetIds.add(changeSet3);
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true); 
        // Across all four change sets each concept keeps its latest version: C1V3 from changeSet3,
        // C2V2 and C3V2 from changeSet4.
        assertTrue(mappings != null && mappings.size() == 3);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        assertTrue(mappings.containsKey(concept2) && mappings.containsValue(concept2Info));
        assertTrue(mappings.containsKey(concept3) && mappings.containsValue(concept3Info));
        
        // Now add versions C1V4 and C3V3 for concept C1 and C3
        concept1Info = new VersionInfoInternal("C1V4", "C1S4");
        concept3Info = new VersionInfoInternal("C3V3", "C3S3");
        addedVersions.clear();
        ((Map) addedVersions).put(concept1, concept1Info);
        ((Map) addedVersions).put(concept3, concept3Info);
        String changeSet5 = internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, null,  "Adding C1V4 and C3V3");

        // Validate the change sets 
        changeSetIds.clear();
        changeSetIds.add(changeSet5);
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, false);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1);
        // C1 and C3 were last changed in changeSet3 and changeSet4, but only changeSet3 is
        // asserted as a direct dependency; the transitive check below adds changeSet2 and
        // changeSet1.
        assertTrue(validate(changeSetInfo, changeSet5, changeSet3));

        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true); 
        assertTrue(mappings != null && mappings.size() == 2);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        assertTrue(mappings.containsKey(concept3) && mappings.containsValue(concept3Info));
        
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, true);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1);
        assertTrue(validate(changeSetInfo, changeSet5, changeSet3));
        assertTrue(validate(changeSetInfo, changeSet5, changeSet2));
        assertTrue(validate(changeSetInfo, changeSet5, changeSet1));
        
        // Check for multiple change sets
        changeSetIds.add(changeSet1);
        changeSetIds.add(changeSet2);
        changeSetIds.add(changeSet3);
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true); 
        assertTrue(mappings != null && mappings.size() == 3);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        // C2's newest version is C2V2, from changeSet4, which is not in this id list, so the
        // merged mapping falls back to C2V1 from changeSet2; a fresh equal object is compared
        // because concept2Info now holds C2V2.
        assertTrue(mappings.containsKey(concept2) && mappings.containsValue(new VersionInfoInternal("C2V1", "C2S1")));
        assertTrue(mappings.containsKey(concept3) && mappings.containsValue(concept3Info));
        
        // Put back so later tests run with the normal task mode.
        this.setTasksinJunitMode(false);
	}

    /**
     * Ensure internal concepts only appear in content versions, not change sets
     */
    public void testDoNotReturnInternalVersions() throws Exception {
        // Local versioning is disabled. No need to run the test.
        if (!internalConfigService.isLocalVersioningEnabled())
            return;

        setTasksinJunitMode(true);

        // Create a component
        String componentName = getUniqueName(getName()+"_component");
        String componentId = configService.createComponent(componentName, componentName, null);

        // Create a root content stream
        String stream1Name = getUniqueName(getName()+"_stream1");
        String stream1Id = configService.createRootStream(componentId, stream1Name, "");

        // Create an empty change set
        String change1Title = getUniqueName(getName()+"_change1");
        // The change set is created empty and is filled by updateConfiguration before being
        // committed.
        String change1Id = configService.createChangeSet(stream1Id, change1Title, change1Title);

        // Add a new configuration element
        Map<String, IVersionInfo> addedVersions = new HashMap<String,IVersionInfo>();
        String bar = "bar";
        IVersionInfo bar1 = new VersionInfo("barv1", "bars1");
        addedVersions.put(bar, bar1);

        configService.updateConfiguration(change1Id, null, addedVersions, null, null);
        configService.commitChangeSet(change1Id);

        waitForChangeSetDependenciesToBeCalculated(Collections.singletonList(change1Id));

        Map<String, VersionInfoInternal> versionInfo = internalConfigService.getVersionsInChangeSet(
                Collections.singletonList(change1Id), true, true);
        // bar is not internal, so exactly one version is expected for this change set.
        assertTrue(versionInfo.size() == 1);

        // Create a new change set with an internal concept only
        String cs1 = configService.createChangeSet(stream1Id, getUniqueName(getName() + "_cs1"), "");

        addedVersions.clear();
        String foo = "foo";
        IVersionInfo foo1 = new VersionInfo("foov1", "foos1");
        addedVersions.put(foo, foo1);
        Set<String> internalConcepts = new HashSet<String>();
        internalConcepts.add(foo);

        // foo is marked internal, so cs1 holds only internal content.
        configService.updateConfiguration(cs1, "", addedVersions, null, new ConceptFilters(null, internalConcepts));

        // cs1 only has internal changes, so the commit should fail
        try {
            // A change set holding only internal concepts counts as having no content, so the
            // commit must throw; any exception type passes.
            configService.commitChangeSet(cs1);
            fail("Should not be able to commit change set with no content");
        } catch (Exception e) {
        }

        // Even asked for the uncommitted change set, the internal concept must not appear among
        // its versions.
        versionInfo = internalConfigService.getVersionsInChangeSet(Collections.singletonList(cs1), true, false);
        assertTrue(versionInfo.get(foo) == null);

        // cs1 could not be committed, so it is discarded to leave no open change set on the
        // stream.
        configService.discardChangeSet(cs1);

        this.setTasksinJunitMode(false);
    }

    /**
     * Test that we properly track dependencies between explicit change sets
     * @throws Exception
     */
    public void testExplicitChangeSetDependencies() throws Exception {
        // Local versioning is disabled. No need to run the test.
        if (!internalConfigService.isLocalVersioningEnabled())
            return;

        setTasksinJunitMode(true);

        // Create a component
        String componentName = getUniqueName(getName()+"_component");
        String componentId = configService.createComponent(componentName, componentName, null);

        // Create a root content stream
        String stream1Name = getUniqueName(getName()+"_stream1");
        String stream1Id = configService.createRootStream(componentId, stream1Name, "");

        // Create an empty change set
        String change1Title = getUniqueName(getName()+"_change1");
        String change1Id = configService.createChangeSet(stream1Id, change1Title, change1Title);

        // Add a new configuration element
        Map<String, IVersionInfo> addedVersions = new HashMap<String,IVersionInfo>();
        String foo = "foo";
        IVersionInfo foo1 = new VersionInfo("foov1", "foos1");
        addedVersions.put(foo, foo1);
        String bar = "bar";
        IVersionInfo bar1 = new VersionInfo("barv1", "bars1");
        addedVersions.put(bar, bar1);

        // Now add versions for concepts foo and bar
        configService.updateConfiguration(change1Id, null, addedVersions, null, null);
        configService.commitChangeSet(change1Id);

        // We need to wait for the change set tasks to actually calculate dependencies
        waitForChangeSetDependenciesToBeCalculated(Collections.singletonList(change1Id));

        // Validate the change sets
        Map<String, Collection<ChangeSet>> changeSetInfo = internalConfigService.getAllChangeSetDependencies(Collections.singletonList(change1Id), true);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1 && changeSetInfo.containsKey(change1Id));
        Collection<ChangeSet> dependencies = changeSetInfo.get(change1Id);
        // change1 is the first change set on a new stream, so it has no dependencies, only an
        // empty collection.
        assertTrue(dependencies.isEmpty());

        // Now create other change sets
        String change2Title = getUniqueName(getName()+"_change2");
        String change2Id = configService.createChangeSet(stream1Id, change2Title, change2Title);

        // Add a new configuration element
        addedVersions.clear();
        IVersionInfo foo2 = new VersionInfo("foov2", "foos2");
        addedVersions.put(foo, foo2);
        String baz = "baz";
        IVersionInfo baz2 = new VersionInfo("bazv1", "bazs1");
        addedVersions.put(baz, baz2);

        // Now add versions for concepts foo and baz
        configService.updateConfiguration(change2Id, null, addedVersions, null, null);
        configService.commitChangeSet(change2Id);

        // We need to wait for the change set tasks to actually calculate dependencies
        waitForChangeSetDependenciesToBeCalculated(Collections.singletonList(change2Id));

        // Validate the change sets
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(Collections.singletonList(change2Id), true);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1 && changeSetInfo.containsKey(change2Id));
        // change2 shares concept foo with change1, which makes change1 its dependency; baz is new
        // and adds none.
        assertTrue(validate(changeSetInfo, change2Id, change1Id)); // Change2 should now be dependent on change1

        this.setTasksinJunitMode(false);
    }

	}
