/*
 * Runs ReqIF acceptance tests that move requirements between two projects and check what survives.
 * Most tests create a "home" project from numbered template 1 and an empty "away" project. They
 * take a module or standalone artifact through the inherited round-trip helper. Then they compare
 * each side's Created On, Modified On, Creator and Contributor values with the Foreign* attributes
 * on the other side. The remaining tests change type definitions before exporting, check the
 * exported package contents, or re-import an away package into change sets. Each test builds its
 * own projects, and setUp makes fresh fixtures, so tests share no server objects except the static
 * EXPECT_OK.
 */
package com.ibm.rdm.client.api.tests.reqif;

import com.google.common.base.Optional;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.calm.OslcAutomationResult;
import com.ibm.rdm.client.api.tests.fixture.ITypeFixture;
import com.ibm.rdm.client.api.tests.fixture.RMDeliverySessionsFixture;
import com.ibm.rdm.client.api.tests.fixture.TypeFixture;
import com.ibm.rdm.client.api.tests.fixture.WorkflowFixture;
import com.ibm.rdm.client.api.tests.fixture.expectation.Expectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.OslcAutomation;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReqIFRoundTripTests extends ReqIfAcceptanceTestCase {

    /**
     * Rebuilt in setUp before every test; every project, artifact lookup, attribute read and
     * export or import in this class goes through it.
     */
    private ExtendedReqIFFixture fixture = null;
	/**
	 * Display titles of the attributes being compared. Each local title pairs with the Foreign*
	 * title that, after a round trip, the other project is expected to hold with the same value.
	 */
	private static final String CREATED_ON_ATTRIBUTE = "Created On";
	private static final String FOREIGN_CREATED_ON_ATTRIBUTE = "ForeignCreatedOn";
	private static final String MODIFIED_ON_ATTRIBUTE = "Modified On";
	private static final String FOREIGN_MODIFIED_ON_ATTRIBUTE = "ForeignModifiedOn";
	private static final String MODIFIED_BY_ATTRIBUTE = "Contributor";
	private static final String FOREIGN_MODIFIED_BY_ATTRIBUTE = "ForeignModifiedBy";
	private static final String CREATED_BY_ATTRIBUTE = "Creator";
	private static final String FOREIGN_CREATED_BY_ATTRIBUTE = "ForeignCreatedBy";
	
    /**
     * Built in setUp without a project URL. The tests that read or update types build their own
     * TypeFixture bound to the home project instead.
     */
    public ITypeFixture typeFixture;
    /**
     * Only the change-set re-import test uses this, to deliver its first change set.
     */
    public RMDeliverySessionsFixture deliverySessionsFixture;
    public ReqIFRoundTripTests(String name) {
        super(name);
    }

    /**
     * super.setUp() runs first, then the fixtures are constructed from this test instance, so each
     * test method starts with its own fixture objects.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        typeFixture = new TypeFixture(this);
        fixture = new ExtendedReqIFFixture(this);
        deliverySessionsFixture = new RMDeliverySessionsFixture(this);
    }
    
    /**
     * Reads a user-valued attribute, such as Creator or Contributor, and keeps only the last path
     * segment of its URI. Those values differ between projects in the part before the final
     * segment, so comparing only the final segment keeps the comparison from depending on it.
     */
    private String getValue(String attrName, Artifact initialArtifact, ReqIfProjectDescriptor project) throws Exception{
		String[] splittedUri = null;
		String uri = this.fixture.getAttributeValue(attrName, initialArtifact, project.projectUrl);
		// Fails the test here, rather than with a NullPointerException in split, when the artifact
		// has no value for the attribute.
		assertNotNull(uri);
		// String.split drops trailing empty strings, so "…/users/u1/" still yields "u1" as the
		// last element. A value with no "/" at all comes back whole.
		splittedUri = uri.split("/");
		return splittedUri[splittedUri.length - 1];
    }
    
    /**
     * Uses the module titled "EmptyModule_1" from template 1. The only check is that the
     * round-trip helper completes for a module with no content.
     */
    public void test_moduleWithNoArtifacts() throws Exception {
        ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
        ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
        List<String> artifactList = new ArrayList<String>();
        artifactList.add("EmptyModule_1");
        this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);
    }

	/**
	 * The home Created On value is read before the trip so that it is the value from before
	 * anything was imported back into home.
	 */
	public void test_verifyForeignCreatedOnAttributeValues_Module_SingleRoundTrip() throws Exception {
		ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
		ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
		Artifact initialArtifact = this.fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		String HomeCreatedOnValue = this.fixture.getAttributeValue(CREATED_ON_ATTRIBUTE, initialArtifact, homeProject.projectUrl);
		List<String> artifactList = new ArrayList<String>();
		artifactList.add("EmptyModule_1");
		
		// The artifact is passed by title. The helper receives the home URL first and the away URL
		// second, and the reads below find the same title in both projects afterwards.
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);

		Artifact awayArtifact = this.fixture.getArtifact(awayProject.projectUrl, "EmptyModule_1");
		String AwayCreatedOnValue = this.fixture.getAttributeValue(CREATED_ON_ATTRIBUTE, awayArtifact, awayProject.projectUrl);
		String AwayForeignCreatedOnValue = this.fixture.getAttributeValue(FOREIGN_CREATED_ON_ATTRIBUTE, awayArtifact, awayProject.projectUrl);
		
		Artifact homeArtifact = this.fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		String HomeForeignCreatedOnValue = this.fixture.getAttributeValue(FOREIGN_CREATED_ON_ATTRIBUTE, homeArtifact, homeProject.projectUrl);
		
		// Away is expected to record, as its foreign value, the Created On that the artifact had
		// in home.
		assertEquals("Away ForeignCreatedOn value does not match Home CreatedOn value", HomeCreatedOnValue,AwayForeignCreatedOnValue);
		// Home carries a ForeignCreatedOn only if the trip brings the away copy's data back into
		// home. The assertion requires that value to equal the away copy's own Created On.
		assertEquals("Home ForeignCreatedOn value does not match Away CreatedOn value", AwayCreatedOnValue,HomeForeignCreatedOnValue);
	}

	/**
	 * Same checks as the single-trip module test, then a second identical trip. The foreign values
	 * must still equal the values captured after the first trip, so repeated trips may not
	 * overwrite them with newer timestamps.
	 */
	public void test_verifyForeignCreatedOnAttributeValues_Module_ContinuousRoundTrip() throws Exception {
		ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
		ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
		Artifact initialArtifact = this.fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		String HomeCreatedOnValue = this.fixture.getAttributeValue(CREATED_ON_ATTRIBUTE, initialArtifact, homeProject.projectUrl);
		List<String> artifactList = new ArrayList<String>();
		artifactList.add("EmptyModule_1");
		
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);

		Artifact awayArtifact = this.fixture.getArtifact(awayProject.projectUrl, "EmptyModule_1");
		String AwayCreatedOnValue = this.fixture.getAttributeValue(CREATED_ON_ATTRIBUTE, awayArtifact, awayProject.projectUrl);
		String AwayForeignCreatedOnValue = this.fixture.getAttributeValue(FOREIGN_CREATED_ON_ATTRIBUTE, awayArtifact, awayProject.projectUrl);
		
		Artifact homeArtifact = this.fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		String HomeForeignCreatedOnValue = this.fixture.getAttributeValue(FOREIGN_CREATED_ON_ATTRIBUTE, homeArtifact, homeProject.projectUrl);
		
		assertEquals("Away ForeignCreatedOn value does not match Home CreatedOn value", HomeCreatedOnValue,AwayForeignCreatedOnValue);
		assertEquals("Home ForeignCreatedOn value does not match Away CreatedOn value", AwayCreatedOnValue,HomeForeignCreatedOnValue);
		
		// Second trip over the same projects and title. The away copy now already exists, so this
		// runs the path for a repeated import rather than a first import.
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);
		
		Artifact awayArtifact_2 = this.fixture.getArtifact(awayProject.projectUrl, "EmptyModule_1");
		String AwayForeignCreatedOnValue_2 = this.fixture.getAttributeValue(FOREIGN_CREATED_ON_ATTRIBUTE, awayArtifact_2, awayProject.projectUrl);
		
		Artifact homeArtifact_2 = this.fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		String HomeForeignCreatedOnValue_2 = this.fixture.getAttributeValue(FOREIGN_CREATED_ON_ATTRIBUTE, homeArtifact_2, homeProject.projectUrl);
		
		// Compared against the values captured before or after the first trip, not re-read ones. A
		// drift of either foreign value on the second trip would fail here.
		assertEquals("Away ForeignCreatedOn value does not match original Home CreatedOn value", HomeCreatedOnValue,AwayForeignCreatedOnValue_2);
		assertEquals("Home ForeignCreatedOn value does not match original Away CreatedOn value", AwayCreatedOnValue,HomeForeignCreatedOnValue_2);
	}
	
	/**
	 * Same checks as the single-trip module test, applied to the standalone artifact
	 * "StandaloneArtifact_1" from template 1, which belongs to no module.
	 */
	public void test_verifyForeignCreatedOnAttributeValues_Artifact_SingleRoundTrip() throws Exception {
		ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
		ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
		
		Artifact initialArtifact = this.fixture.getArtifact(homeProject.projectUrl, "StandaloneArtifact_1");
		String HomeCreatedOnValue = this.fixture.getAttributeValue(CREATED_ON_ATTRIBUTE, initialArtifact, homeProject.projectUrl);
		
		List<String> artifactList = new ArrayList<String>();
		artifactList.add("StandaloneArtifact_1");
		
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);

		Artifact awayArtifact = this.fixture.getArtifact(awayProject.projectUrl, "StandaloneArtifact_1");
		String AwayCreatedOnValue = this.fixture.getAttributeValue(CREATED_ON_ATTRIBUTE, awayArtifact, awayProject.projectUrl);
		String AwayForeignCreatedOnValue = this.fixture.getAttributeValue(FOREIGN_CREATED_ON_ATTRIBUTE, awayArtifact, awayProject.projectUrl);
		
		Artifact homeArtifact = this.fixture.getArtifact(homeProject.projectUrl, "StandaloneArtifact_1");
		String HomeForeignCreatedOnValue = this.fixture.getAttributeValue(FOREIGN_CREATED_ON_ATTRIBUTE, homeArtifact, homeProject.projectUrl);
		
		assertEquals("Away ForeignCreatedOn value does not match Home CreatedOn value", HomeCreatedOnValue, AwayForeignCreatedOnValue);
		assertEquals("Home ForeignCreatedOn value does not match Away CreatedOn value", AwayCreatedOnValue, HomeForeignCreatedOnValue);
	}
	
	/**
	 * Two consecutive trips of the standalone artifact. After the second trip, both foreign
	 * Created On values must still equal the values recorded before or after the first trip.
	 */
	public void test_verifyForeignCreatedOnAttributeValues_Artifact_ContinuousRoundTrip() throws Exception {
		ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
		ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
		
		Artifact initialArtifact = this.fixture.getArtifact(homeProject.projectUrl, "StandaloneArtifact_1");
		String HomeCreatedOnValue = this.fixture.getAttributeValue(CREATED_ON_ATTRIBUTE, initialArtifact, homeProject.projectUrl);
		
		List<String> artifactList = new ArrayList<String>();
		artifactList.add("StandaloneArtifact_1");
		
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);

		Artifact awayArtifact = this.fixture.getArtifact(awayProject.projectUrl, "StandaloneArtifact_1");
		String AwayCreatedOnValue = this.fixture.getAttributeValue(CREATED_ON_ATTRIBUTE, awayArtifact, awayProject.projectUrl);
		String AwayForeignCreatedOnValue = this.fixture.getAttributeValue(FOREIGN_CREATED_ON_ATTRIBUTE, awayArtifact, awayProject.projectUrl);
		
		Artifact homeArtifact = this.fixture.getArtifact(homeProject.projectUrl, "StandaloneArtifact_1");
		String HomeForeignCreatedOnValue = this.fixture.getAttributeValue(FOREIGN_CREATED_ON_ATTRIBUTE, homeArtifact, homeProject.projectUrl);
		
		assertEquals("Away ForeignCreatedOn value does not match Home CreatedOn value", HomeCreatedOnValue, AwayForeignCreatedOnValue);
		assertEquals("Home ForeignCreatedOn value does not match Away CreatedOn value", AwayCreatedOnValue, HomeForeignCreatedOnValue);
		
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);
		
		Artifact awayArtifact_2 = this.fixture.getArtifact(awayProject.projectUrl, "StandaloneArtifact_1");
		String AwayForeignCreatedOnValue_2 = this.fixture.getAttributeValue(FOREIGN_CREATED_ON_ATTRIBUTE, awayArtifact_2, awayProject.projectUrl);
		
		Artifact homeArtifact_2 = this.fixture.getArtifact(homeProject.projectUrl, "StandaloneArtifact_1");
		String HomeForeignCreatedOnValue_2 = this.fixture.getAttributeValue(FOREIGN_CREATED_ON_ATTRIBUTE, homeArtifact_2, homeProject.projectUrl);
		
		assertEquals("Away ForeignCreatedOn value does not match original Home CreatedOn value", HomeCreatedOnValue,AwayForeignCreatedOnValue_2);
		assertEquals("Home ForeignCreatedOn value does not match original Away CreatedOn value", AwayCreatedOnValue,HomeForeignCreatedOnValue_2);
	}
	
	/**
	 * Only one trip is made, and only the module is checked. Home's own Modified On may change
	 * when data is imported back, so the pre-trip value is kept for the comparison.
	 */
	public void test_verifyForeignModifiedOnAttributeValues() throws Exception {
		ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
		ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();

		Artifact initialArtifact = this.fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		// Captured before the trip, because the comparison must use the timestamp the module had
		// when it was sent to away.
		String homeModifiedOnValue = this.fixture.getAttributeValue(MODIFIED_ON_ATTRIBUTE, initialArtifact, homeProject.projectUrl);
		
		List<String> artifactList = new ArrayList<String>();
		artifactList.add("EmptyModule_1");
		
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);
		
		Artifact awayArtifact = this.fixture.getArtifact(awayProject.projectUrl, "EmptyModule_1");
		String awayModifiedOnValue = this.fixture.getAttributeValue(MODIFIED_ON_ATTRIBUTE, awayArtifact, awayProject.projectUrl); 
		String awayForeignModifiedOnValue = this.fixture.getAttributeValue(FOREIGN_MODIFIED_ON_ATTRIBUTE, awayArtifact, awayProject.projectUrl);
		
		Artifact homeArtifact = this.fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		String homeForeignModifiedOnValue = this.fixture.getAttributeValue(FOREIGN_MODIFIED_ON_ATTRIBUTE, homeArtifact, homeProject.projectUrl);
		
		// Both directions are checked: away's foreign value against home's pre-trip Modified On,
		// and home's foreign value against away's Modified On after the trip.
		assertEquals("Away ForeignModifiedOn value does not match Home ModifiedOn value", homeModifiedOnValue, awayForeignModifiedOnValue);
		assertEquals("Home ForeignModifiedOn value does not match Away ModifiedOn value", awayModifiedOnValue, homeForeignModifiedOnValue);
	}

	/**
	 * Checks that bringing the artifact back into home leaves home's own Created On unchanged. Any
	 * import that replaced it with the import time would fail the assertion.
	 */
	public void test_verifyArtifactCreatedOnMaintained() throws Exception {
		ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
		ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
		Artifact homeArtifact = this.fixture.getArtifact(homeProject.projectUrl, "StandaloneArtifact_1");
		String HomeCreatedOnValue_Initial = this.fixture.getAttributeValue(CREATED_ON_ATTRIBUTE, homeArtifact, homeProject.projectUrl);
		List<String> artifactList = new ArrayList<String>();
		artifactList.add("StandaloneArtifact_1");
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);
		// Re-read after the trip, because the Artifact captured earlier still holds the values
		// from before the round trip.
		Artifact roundTrippedArtifact = this.fixture.getArtifact(homeProject.projectUrl, "StandaloneArtifact_1");
		String RoundTrippedCreatedOnValue = this.fixture.getAttributeValue(CREATED_ON_ATTRIBUTE, roundTrippedArtifact, homeProject.projectUrl);
		assertEquals("CreatedOn values don't match after roundtrip", HomeCreatedOnValue_Initial,RoundTrippedCreatedOnValue);
	}
	
	/**
	 * Module variant of the Created On preservation check, using "EmptyModule_1".
	 */
	public void test_verifyModuleCreatedOnMaintained() throws Exception {
		ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
		ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
		Artifact moduleArtifact = this.fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		String HomeCreatedOnValue_Initial = this.fixture.getAttributeValue(CREATED_ON_ATTRIBUTE, moduleArtifact, homeProject.projectUrl);
		List<String> artifactList = new ArrayList<String>();
		artifactList.add("EmptyModule_1");
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);
		Artifact roundTrippedModuleArtifact = fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		String RoundTrippedCreatedOnValue = this.fixture.getAttributeValue(CREATED_ON_ATTRIBUTE, roundTrippedModuleArtifact, homeProject.projectUrl);
		assertEquals("CreatedOn values don't match after roundtrip", HomeCreatedOnValue_Initial,RoundTrippedCreatedOnValue);
	}
		
	/**
	 * Creator values go through getValue and keep only their last URI segment. The foreign values
	 * are read raw, so each assertion passes only when the foreign attribute holds exactly that
	 * trailing segment.
	 */
	public void test_verifyForeignCreatedByAttributeValues_Module_SingleRoundTrip() throws Exception {
		ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
		ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
		Artifact initialArtifact = this.fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		// Read before the trip, mirroring the Created On tests, so that the value reflects home
		// before any import.
		String homeCreatedByValue = getValue(CREATED_BY_ATTRIBUTE, initialArtifact, homeProject);
		List<String> artifactList = new ArrayList<String>();
		artifactList.add("EmptyModule_1");
		
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);
		
		Artifact awayArtifact = this.fixture.getArtifact(awayProject.projectUrl, "EmptyModule_1");
		String awayCreatedByValue = getValue(CREATED_BY_ATTRIBUTE, awayArtifact, awayProject); 
		String awayForeignCreatedByValue = this.fixture.getAttributeValue(FOREIGN_CREATED_BY_ATTRIBUTE, awayArtifact, awayProject.projectUrl);
		
		Artifact homeArtifact = this.fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		String homeForeignCreatedByValue = this.fixture.getAttributeValue(FOREIGN_CREATED_BY_ATTRIBUTE, homeArtifact, homeProject.projectUrl);
		
		// Both Created By directions must match: away's foreign value against home's creator, and
		// home's foreign value against away's creator.
		assertEquals("Away ForeignCreatedBy value does not match Home CreatedBy value", homeCreatedByValue, awayForeignCreatedByValue);
		assertEquals("Home ForeignCreatedBy value does not match Away CreatedBy value", awayCreatedByValue, homeForeignCreatedByValue);
	}
	
	/**
	 * Standalone-artifact version of the single-trip Created By check.
	 */
	public void test_verifyForeignCreatedByAttributeValues_Artifact_SingleRoundTrip() throws Exception {
		ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
		ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
		Artifact initialArtifact = this.fixture.getArtifact(homeProject.projectUrl, "StandaloneArtifact_1");
		String homeCreatedByValue = getValue(CREATED_BY_ATTRIBUTE, initialArtifact, homeProject);
		List<String> artifactList = new ArrayList<String>();
		artifactList.add("StandaloneArtifact_1");
		
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);
		
		Artifact awayArtifact = fixture.getArtifact(awayProject.projectUrl, "StandaloneArtifact_1");
		String awayCreatedByValue = getValue(CREATED_BY_ATTRIBUTE, awayArtifact, awayProject);
		String awayForeignCreatedByValue = this.fixture.getAttributeValue(FOREIGN_CREATED_BY_ATTRIBUTE, awayArtifact, awayProject.projectUrl);
		
		Artifact homeArtifact = this.fixture.getArtifact(homeProject.projectUrl, "StandaloneArtifact_1");
		String homeForeignCreatedByValue = this.fixture.getAttributeValue(FOREIGN_CREATED_BY_ATTRIBUTE, homeArtifact, homeProject.projectUrl);
		
		assertEquals("Away ForeignCreatedBy value does not match Home CreatedBy value", homeCreatedByValue, awayForeignCreatedByValue);
		assertEquals("Home ForeignCreatedBy value does not match away CreatedBy value", awayCreatedByValue, homeForeignCreatedByValue);
	}
	
	/**
	 * Module version of the two-trip Created By check. After the second trip, the foreign values
	 * must still match the creator segments taken before or after the first trip.
	 */
	public void test_verifyForeignCreatedByAttributeValues_Module_ContinuousRoundTrip() throws Exception {
		ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
		ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
		Artifact initialArtifact = this.fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		String homeCreatedByValue = getValue(CREATED_BY_ATTRIBUTE, initialArtifact, homeProject);
		List<String> artifactList = new ArrayList<String>();
		artifactList.add("EmptyModule_1");
		
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);
		
		Artifact awayArtifact = this.fixture.getArtifact(awayProject.projectUrl, "EmptyModule_1");
		String awayCreatedByValue = getValue(CREATED_BY_ATTRIBUTE, awayArtifact, awayProject); 
		String awayForeignCreatedByValue = this.fixture.getAttributeValue(FOREIGN_CREATED_BY_ATTRIBUTE, awayArtifact, awayProject.projectUrl);
		
		Artifact homeArtifact = this.fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		String homeForeignCreatedByValue = this.fixture.getAttributeValue(FOREIGN_CREATED_BY_ATTRIBUTE, homeArtifact, homeProject.projectUrl);
		
		assertEquals("Away ForeignCreatedBy value does not match Home CreatedBy value", homeCreatedByValue, awayForeignCreatedByValue);
		assertEquals("Home ForeignCreatedBy value does not match Away CreatedBy value", awayCreatedByValue, homeForeignCreatedByValue);
		
		// The second trip reuses the same artifact list and projects. Only the foreign values are
		// re-read afterwards, not the local creators.
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);
		
		Artifact awayArtifact_2 = this.fixture.getArtifact(awayProject.projectUrl, "EmptyModule_1");
		String awayForeignCreatedByValue_2 = this.fixture.getAttributeValue(FOREIGN_CREATED_BY_ATTRIBUTE, awayArtifact_2, awayProject.projectUrl);
		
		Artifact homeArtifact_2 = this.fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		String homeForeignCreatedByValue_2 = this.fixture.getAttributeValue(FOREIGN_CREATED_BY_ATTRIBUTE, homeArtifact_2, homeProject.projectUrl);
		
		assertEquals("Away ForeignCreatedBy value does not match original Home CreatedBy value", homeCreatedByValue, awayForeignCreatedByValue_2);
		assertEquals("Home ForeignCreatedBy value does not match original Away CreatedBy value", awayCreatedByValue,homeForeignCreatedByValue_2);
	}
	
	/**
	 * Standalone-artifact version of the two-trip Created By check.
	 */
	public void test_verifyForeignCreatedByAttributeValues_Artifact_ContinuousRoundTrip() throws Exception {
		ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
		ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
		Artifact initialArtifact = fixture.getArtifact(homeProject.projectUrl, "StandaloneArtifact_1");
		String homeCreatedByValue = getValue(CREATED_BY_ATTRIBUTE, initialArtifact, homeProject);
		List<String> artifactList = new ArrayList<String>();
		artifactList.add("StandaloneArtifact_1");
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);

		Artifact awayArtifact = this.fixture.getArtifact(awayProject.projectUrl, "StandaloneArtifact_1");
		String awayCreatedByValue = getValue(CREATED_BY_ATTRIBUTE, awayArtifact, awayProject);
		String awayForeignCreatedByValue = this.fixture.getAttributeValue(FOREIGN_CREATED_BY_ATTRIBUTE, awayArtifact, awayProject.projectUrl);
		
		Artifact homeArtifact = this.fixture.getArtifact(homeProject.projectUrl, "StandaloneArtifact_1");
		String homeForeignCreatedByValue = this.fixture.getAttributeValue(FOREIGN_CREATED_BY_ATTRIBUTE, homeArtifact, homeProject.projectUrl);
		
		assertEquals("Away ForeignCreatedBy value does not match Home CreatedBy value", homeCreatedByValue, awayForeignCreatedByValue);
		assertEquals("Home ForeignCreatedBy value does not match Away CreatedBy value", awayCreatedByValue, homeForeignCreatedByValue);
		
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);
		
		Artifact awayArtifact_2 = fixture.getArtifact(awayProject.projectUrl, "StandaloneArtifact_1");
		String awayForeignCreatedByValue_2 = this.fixture.getAttributeValue(FOREIGN_CREATED_BY_ATTRIBUTE, awayArtifact_2, awayProject.projectUrl);
		
		Artifact homeArtifact_2 = fixture.getArtifact(homeProject.projectUrl, "StandaloneArtifact_1");
		String homeForeignCreatedByValue_2 = this.fixture.getAttributeValue(FOREIGN_CREATED_BY_ATTRIBUTE, homeArtifact_2, homeProject.projectUrl);
		
		assertEquals("Away ForeignCreatedBy value does not match original Home CreatedBy value", homeCreatedByValue, awayForeignCreatedByValue_2);
		assertEquals("Home ForeignCreatedBy value does not match original Away CreatedBy value", awayCreatedByValue,homeForeignCreatedByValue_2);
	}

	/**
	 * Contributor is the local attribute paired with ForeignModifiedBy. As in the Created By
	 * tests, it goes through getValue for its last segment, while the foreign value is compared as
	 * stored.
	 */
	public void test_verifyForeignModifiedByAttributeValues() throws Exception {
		ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
		ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
		
		Artifact initialArtifact = this.fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		String homeModifiedByValue = getValue(MODIFIED_BY_ATTRIBUTE, initialArtifact, homeProject);
		List<String> artifactList = new ArrayList<String>();
		artifactList.add("EmptyModule_1");
		
		this.performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);
		
		Artifact awayArtifact = this.fixture.getArtifact(awayProject.projectUrl, "EmptyModule_1");
		String awayModifiedByValue = getValue(MODIFIED_BY_ATTRIBUTE, awayArtifact, awayProject); 
		String awayForeignModifiedByValue = this.fixture.getAttributeValue(FOREIGN_MODIFIED_BY_ATTRIBUTE, awayArtifact, awayProject.projectUrl);
		
		Artifact homeArtifact = this.fixture.getArtifact(homeProject.projectUrl, "EmptyModule_1");
		String homeForeignModifiedByValue = this.fixture.getAttributeValue(FOREIGN_MODIFIED_BY_ATTRIBUTE, homeArtifact, homeProject.projectUrl);
		
		assertEquals("Away ForeignModifiedBy value does not match Home ModifiedBy value", homeModifiedByValue, awayForeignModifiedByValue);
		assertEquals("Home ForeignModifiedBy value does not match Away ModifiedBy value", awayModifiedByValue, homeForeignModifiedByValue);
	}
		
	/**
	 * Expectation passed to type fixture calls. It accepts status 200 only, so any other status
	 * from those calls counts as a failure there.
	 */
	static StatusCodeExpectation EXPECT_OK = new StatusCodeExpectation(new int[] { 200 });

	/**
	 * Uses template 4, which provides artifacts and modules whose titles name default and custom
	 * workflows. The method first requires every one of their types to name a workflow attribute,
	 * and every artifact to carry that attribute. It then round-trips all four and repeats both
	 * checks against home.
	 */
	public void disabledtest_verifyWorkflowTypesUnchanged() throws Exception {
        ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(4);
        ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
		// The home configuration is read once and reused for all type lookups, including those
		// after the trip.
		String homeProjectConfiguration = getDefaultConfiguration(homeProject.projectUrl);
		ITypeFixture sourceTypeFixture = new TypeFixture(this, homeProject.projectUrl);

        List<String> artifactList = new ArrayList<String>();			
		artifactList.add("DefaultWorkflowArtifact");
		artifactList.add("DefaultWorkflowModule");
		artifactList.add("CustomWorkflowArtifact");
		artifactList.add("CustomWorkflowModule");
		
		Artifact defaultWorkflowArtifact = this.fixture.getArtifact(homeProject.projectUrl,"DefaultWorkflowArtifact");
		Artifact defaultWorkflowModule = this.fixture.getArtifact(homeProject.projectUrl,"DefaultWorkflowModule");
		Artifact customWorkflowArtifact = this.fixture.getArtifact(homeProject.projectUrl,"CustomWorkflowArtifact");
		Artifact customWorkflowModule = this.fixture.getArtifact(homeProject.projectUrl,"CustomWorkflowModule");
		// The type is taken from the first entry of the artifact's type list, cast to String. An
		// artifact with an empty list would throw IndexOutOfBoundsException here.
		ObjectType defaultWorkflowArtifactType = sourceTypeFixture.getObjectType(homeProject.projectUrl, homeProjectConfiguration, (String) defaultWorkflowArtifact.getOfTypeList().get(0), new Expectation[] { EXPECT_OK });
		ObjectType defaultWorkflowModuleType = sourceTypeFixture.getObjectType(homeProject.projectUrl, homeProjectConfiguration, (String) defaultWorkflowModule.getOfTypeList().get(0), new Expectation[] { EXPECT_OK });
		ObjectType customWorkflowArtifactType = sourceTypeFixture.getObjectType(homeProject.projectUrl, homeProjectConfiguration, (String) customWorkflowArtifact.getOfTypeList().get(0), new Expectation[] { EXPECT_OK });
		ObjectType customWorkflowModuleType = sourceTypeFixture.getObjectType(homeProject.projectUrl, homeProjectConfiguration, (String) customWorkflowModule.getOfTypeList().get(0), new Expectation[] { EXPECT_OK });
		
		String defaultWorkflowAttribute_ArtifactType = defaultWorkflowArtifactType.getHasWorkflowAttribute();
		String defaultWorkflowAttribute_ModuleType = defaultWorkflowModuleType.getHasWorkflowAttribute();
		String customWorkflowAttribute_ArtifactType = customWorkflowArtifactType.getHasWorkflowAttribute();
		String customWorkflowAttribute_ModuleType = customWorkflowModuleType.getHasWorkflowAttribute();
		
		assertTrue(defaultWorkflowAttribute_ArtifactType != null);
		assertTrue(defaultWorkflowAttribute_ModuleType != null);
		assertTrue(customWorkflowAttribute_ArtifactType != null);
		assertTrue(customWorkflowAttribute_ModuleType != null);
		
		// Looks up the attribute by the URI the type reported. A null return means the artifact
		// has no value for its type's workflow attribute.
		Attribute defaultWorkflowAttribute_Artifact = defaultWorkflowArtifact.getAttributeIfExists(defaultWorkflowAttribute_ArtifactType);
		Attribute customWorkflowAttribute_Artifact = customWorkflowArtifact.getAttributeIfExists(customWorkflowAttribute_ArtifactType);
		Attribute defaultWorkflowAttribute_Module = defaultWorkflowModule.getAttributeIfExists(defaultWorkflowAttribute_ModuleType);
		Attribute customWorkflowAttribute_Module = customWorkflowModule.getAttributeIfExists(customWorkflowAttribute_ModuleType);
		
		assertTrue(defaultWorkflowAttribute_Artifact != null);
		assertTrue(customWorkflowAttribute_Artifact != null);
		assertTrue(defaultWorkflowAttribute_Module != null);
		assertTrue(customWorkflowAttribute_Module != null);
		
		// All four titles go through one trip, so the single exported package mixes artifacts and
		// modules with default and custom workflows.
		performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);

		// Re-check the workflow attributes after the round trip
		defaultWorkflowArtifact = this.fixture.getArtifact(homeProject.projectUrl,"DefaultWorkflowArtifact");
		defaultWorkflowModule = this.fixture.getArtifact(homeProject.projectUrl,"DefaultWorkflowModule");
		customWorkflowArtifact = this.fixture.getArtifact(homeProject.projectUrl,"CustomWorkflowArtifact");
		customWorkflowModule = this.fixture.getArtifact(homeProject.projectUrl,"CustomWorkflowModule");
		
		defaultWorkflowArtifactType = sourceTypeFixture.getObjectType(homeProject.projectUrl, homeProjectConfiguration, (String) defaultWorkflowArtifact.getOfTypeList().get(0), new Expectation[] { EXPECT_OK });
		defaultWorkflowModuleType = sourceTypeFixture.getObjectType(homeProject.projectUrl, homeProjectConfiguration, (String) defaultWorkflowModule.getOfTypeList().get(0), new Expectation[] { EXPECT_OK });
		customWorkflowArtifactType = sourceTypeFixture.getObjectType(homeProject.projectUrl, homeProjectConfiguration, (String) customWorkflowArtifact.getOfTypeList().get(0), new Expectation[] { EXPECT_OK });
		customWorkflowModuleType = sourceTypeFixture.getObjectType(homeProject.projectUrl, homeProjectConfiguration, (String) customWorkflowModule.getOfTypeList().get(0), new Expectation[] { EXPECT_OK });
		
		assertTrue(defaultWorkflowArtifactType.getHasWorkflowAttribute() != null);
		assertTrue(defaultWorkflowModuleType.getHasWorkflowAttribute() != null);
		assertTrue(customWorkflowArtifactType.getHasWorkflowAttribute() != null);
		assertTrue(customWorkflowModuleType.getHasWorkflowAttribute() != null);
		
		// These lookups use the attribute URIs captured before the trip, not the re-read types.
		// They pass only if the workflow attribute URIs did not change during the round trip.
		defaultWorkflowAttribute_Artifact = defaultWorkflowArtifact.getAttributeIfExists(defaultWorkflowAttribute_ArtifactType);
		customWorkflowAttribute_Artifact = customWorkflowArtifact.getAttributeIfExists(customWorkflowAttribute_ArtifactType);
		defaultWorkflowAttribute_Module = defaultWorkflowModule.getAttributeIfExists(defaultWorkflowAttribute_ModuleType);
		customWorkflowAttribute_Module = customWorkflowModule.getAttributeIfExists(customWorkflowAttribute_ModuleType);
		
		assertTrue(defaultWorkflowAttribute_Artifact != null);
		assertTrue(customWorkflowAttribute_Artifact != null);
		assertTrue(defaultWorkflowAttribute_Module != null);
		assertTrue(customWorkflowAttribute_Module != null);
	}

	/**
	 * Finds a type definition by exact title with a query service search in the project's JTS
	 * project area, scoped by the given configuration. Returns the first result, or null when
	 * nothing matches. The title is placed inside double quotes without escaping, so it must not
	 * itself contain a double quote.
	 */
	public static ObjectType getObjectTypeByTitle(String project, String title, String configurationUrl) {
		// Converts the component project URI to the JTS project area URI, because the query
		// filters on jazz:resourceContext by that URI.
		String jtsProjectUrl = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(project);
		
		// Matches resources of type ObjectType within that project area whose dc:title equals the
		// given title exactly.
		String query = "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/ObjectType> and jazz:resourceContext=<" + jtsProjectUrl
				+ "> " + "and dc:title=\"" + title + "\"";
		// Requests dc:title and rm:actionId. The third argument binds the rm prefix used in that
		// projection to the RRS30 namespace. The RestMethodObject carries the configuration and
		// project so the query runs in that context.
		final QueryResults queryResults = QueryServiceClient.query(query, new String[] { "dc:title", "rm:actionId" },
				new String[] { "rm=" + XmlNamespaces.RRS30.getURL() }, repository, new RestMethodObject(configurationUrl, project));

		// Only the first matching type is returned
		Iterator iterator = queryResults.getResults().iterator();
		// With several matches, which type is returned depends on the order of the results.
		if (iterator.hasNext()) {
			Result result = (Result) iterator.next();
			// Builds a partial ObjectType with only URL, title and action id set. Callers that
			// need attributes fetch the full type by this URL.
			ObjectType objectType = new ObjectType();
			objectType.setUrl(result.getBindingByName("resource").getUri());
			objectType.setTitle(result.getBindingByName("title").getLiteral().getContent());
			objectType.setActionId(result.getBindingByName("actionId").getLiteral().getContent());
			return objectType;
		}
		// Callers in this class use the result without a null check, so a missing title surfaces
		// as a NullPointerException in the caller.
		return null;
	}

	/**
	 * Removes the workflow association from the two module types in home, then round-trips both
	 * modules. No assertion follows the trip, so after the two OK checks the outcome depends only
	 * on the round-trip helper completing without throwing.
	 */
	public void disabledtest_verifyRemovedWorkflowAttributeNotExportedOnModule() throws Exception {
		WorkflowFixture workflowFixture = new WorkflowFixture(this);
        ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(4);
        ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
        String homeProjectConfiguration = getDefaultConfiguration(homeProject.projectUrl);
        List<String> artifactList = new ArrayList<String>();			
		artifactList.add("DefaultWorkflowModule");
		artifactList.add("CustomWorkflowModule");
		
		// Types are found by title through the query above, because these steps need the type
		// resource rather than an artifact.
		ObjectType defaultWorkflowModuleType = getObjectTypeByTitle(homeProject.projectUrl, "DefaultWorkflowModuleType", homeProjectConfiguration);
		ObjectType customWorkflowModuleType = getObjectTypeByTitle(homeProject.projectUrl, "CustomWorkflowModuleType", homeProjectConfiguration);
		
		// Each disassociation must return OK before the export. Otherwise the trip would run
		// against types that still have their workflow.
		RestResponse response1 = workflowFixture.disassociateTypeWithWorkflow(repository, defaultWorkflowModuleType, homeProject.projectUrl, homeProjectConfiguration);
		assertOK(response1);
		RestResponse response2 = workflowFixture.disassociateTypeWithWorkflow(repository, customWorkflowModuleType, homeProject.projectUrl, homeProjectConfiguration);
		assertOK(response2);
		
		performSimpleRoundTrip_NoEditsInAwayDatabase(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);
	}
    
    /**
     * Deletes the "Priority" attribute from the "ModifiedRequirement" type, then exports an
     * artifact that still has a Priority value. None of its exported values may contain that
     * value's text.
     */
    public void test_verifyPackageWithDeletedAttributeDoesntExportAttribute() throws Exception {
        ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
        // Bound to the home project URL so the update below goes to that project's type.
        ITypeFixture sourceTF = new TypeFixture(this, homeProject.projectUrl);

        String homeProjectConfiguration = getDefaultConfiguration(homeProject.projectUrl);
        // The query result only gives the type's URL. getObjectType then fetches the full
        // definition, including its attributes, which the delete below needs.
        ObjectType sparseObjectType = getObjectTypeByTitle(homeProject.projectUrl, "ModifiedRequirement", homeProjectConfiguration);
        ObjectType sourceOT = sourceTF.getObjectType(sparseObjectType.getUrl(), new Expectation[] { EXPECT_OK });
        Map<String, String> urisAndTitles = this.fixture.getAttributeUrisAndTitles(sourceOT);
        
        String attributeDefUri = null;
        
        // Picks the attribute definition whose title is exactly "Priority", taking the first match
        // the map's iteration yields. If none matches, attributeDefUri stays null and is passed to
        // the delete as it is.
        for (Map.Entry<String, String> entry : urisAndTitles.entrySet()) {
            if (entry.getValue().equals("Priority")) {
                attributeDefUri = entry.getKey();
                break;
            }
        }

        // Changes only the local ObjectType object. The server sees the change only after
        // updateObjectType returns OK.
        sourceOT.deleteNonSystemAttribute(attributeDefUri);
        sourceTF.updateObjectType(sourceOT, new Expectation[] { EXPECT_OK });

        List<String> artifactList = new ArrayList<String>();
        artifactList.add("artifactWithAttributeNotOnType");
        
        // Exports from home only. No import follows, and the package URI is used to read the
        // exported ReqIF content back.
        String homePackageUri = this.generateAndExportReqIFDefinition(this.fixture, artifactList, homeProject.projectUrl, true);
        ReqIfPackage exportedPackage = this.fixture.getReqIfPackageClassFromExportedPackage(homePackageUri, homeProject.projectUrl);
        
        // Takes the first spec object with this title. If the export contains none, get(0) throws
        // IndexOutOfBoundsException before any value is checked.
        SpecObject artifactSpecObject = (SpecObject) exportedPackage.getSpecObjectByTitle("artifactWithAttributeNotOnType").get(0);
        ArrayList<SpecObjectValue> specObjectValues = artifactSpecObject.getSpecObjectValues();
        // A substring check on every value the spec object carries. Any value still holding the
        // deleted attribute's text fails, whichever attribute it is exported under.
        for(SpecObjectValue attribute : specObjectValues) {
            assertTrue(!attribute.getValue().contains("Some Priority Or Other"));
        }
    }
    
    /**
     * Re-imports an away export into a home change set, and in that change set removes the
     * ForeignID attribute from the module's type. After delivering, it imports the same away
     * package twice more into a second change set, so those imports meet a type without that
     * attribute.
     */
    public void test_verifyReImportIntoAChangesetAndOntoDeletedAttributes() throws Exception {
        ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
        // Configurations are enabled on home before anything else, because the rest of the test
        // creates change sets there and delivers them.
        enableConfigurations(homeProject.projectUrl);
        ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();

        ITypeFixture homeTypeFixture = new TypeFixture(this, homeProject.projectUrl);

        String homeProjectConfiguration = getDefaultConfiguration(homeProject.projectUrl);

        List<String> artifactList = new ArrayList<String>();     
        artifactList.add("EmptyModule_1");
           
        // One export from home and one import into away. This gives away its own copy of the
        // module, which is exported back below.
        performSingleExportAndImport(this.fixture, artifactList, homeProject.projectUrl, awayProject.projectUrl);
        
        // Appending the current time in milliseconds makes the change set name different on each
        // run.
        String changeset_CS1 = "CS1_" + System.currentTimeMillis();
        String createdChangeSetUrl_CS1 = createChangeset(ServerSetupTestCase.repository, homeProjectConfiguration, changeset_CS1, homeProject.projectUrl);
        assertNotNull(createdChangeSetUrl_CS1);
        
		// Packages the away copy of the module, found by title in the away project, and checks the
		// export report for errors before the zip is read.
		ReqIFDefinition awayDefinition = this.fixture.generateReqIFDefinition(artifactUrlsFromTitles(this.fixture, artifactList, awayProject.projectUrl));
		String awayPackageUri = this.fixture.exportPackage(awayDefinition, awayProject.projectUrl);
		this.assertNoErrorsInReport(awayPackageUri, this.fixture);
		// The zip is kept so the same bytes can be imported into home. It is fetched again from
		// the same package URI before each later import.
		byte[] zippedReqIFPackage = this.fixture.getReqIFZipFromExportedPackage(awayPackageUri, awayProject.projectUrl);
        
        // Imports into change set CS1 instead of the default configuration. The lookups below must
        // therefore pass the change set URL to see the result.
        String homeReImportPackageUri = this.fixture.importReqIFZipIntoProject(homeProject.projectUrl, createdChangeSetUrl_CS1, zippedReqIFPackage, true);
        this.assertNoErrorsInReport(homeReImportPackageUri, this.fixture);
        
        // Looked up within CS1, where the import placed it. The assertion fails if the import did
        // not produce an artifact with this title there.
        Optional<Artifact> theArtifact = this.fixture.getArtifactByTitle(homeProject.projectUrl, "EmptyModule_1", createdChangeSetUrl_CS1);
        assertTrue(theArtifact.isPresent());
		Artifact emptyModule = theArtifact.get();
        // Uses the module's first type, as seen in CS1, which is the type whose attributes are
        // searched next.
        ObjectType moduleType = this.fixture.getFirstObjectType(emptyModule, createdChangeSetUrl_CS1);
        Map<String, String> urisAndTitles = this.fixture.getAttributeUrisAndTitles(moduleType, createdChangeSetUrl_CS1);

        String foreignIDAttrDefURI = "";
        
        // Finds the attribute definition titled "ForeignID". If no title matches, the initial
        // value is passed on unchanged to the delete and update calls below.
        for (Map.Entry<String, String> entry : urisAndTitles.entrySet()) {
        	// Prints every attribute title to standard output as the loop scans them, stopping
        	// after ForeignID if it is found.
        	System.out.println(entry.getValue());
            if (entry.getValue().equals("ForeignID")) {
                foreignIDAttrDefURI = entry.getKey();
                break;
            }
        }
        
        // Removes the attribute from the type locally. The update below writes the type within CS1
        // and expects 200.
        moduleType.deleteNonSystemAttribute(foreignIDAttrDefURI);
        homeTypeFixture.updateObjectType(moduleType, homeProject.projectUrl, createdChangeSetUrl_CS1, new Expectation[] { EXPECT_OK });
		
		// Scopes the next request to CS1 with home as resource context, so the delete happens
		// inside the change set.
		RestMethodObject restMethodObject = new RestMethodObject(createdChangeSetUrl_CS1);
		restMethodObject.setResourceContext(homeProject.projectUrl);
		
		// Deletes the attribute definition resource itself, in addition to removing its reference
		// from the type. Both changes are in CS1 when it is delivered.
		BaseJenaServiceClient.delete(ServerSetupTestCase.repository, restMethodObject, foreignIDAttrDefURI);
		
		// Delivers CS1 into the home default configuration, and requires an OSLC automation
		// verdict of PASSED.
		this.assertDeliveryPassed(deliverySessionsFixture.deliver(createdChangeSetUrl_CS1, homeProjectConfiguration));
		
        String changeset_CS2 = "CS2_" + System.currentTimeMillis();
		// CS2 is created after the delivery, in the same configuration, with the three-argument
		// overload, which is not given the project URL.
		String createdChangeSetUrl_CS2 = createChangeset(repository, homeProjectConfiguration, changeset_CS2);
		assertNotNull(createdChangeSetUrl_CS2);
		
		// The same away package as before, exported while the module still had ForeignID. It is
		// now imported against the type from which the attribute was deleted.
		zippedReqIFPackage = this.fixture.getReqIFZipFromExportedPackage(awayPackageUri, awayProject.projectUrl);
        
        // The report must show no errors, even though the package carries a ForeignID value that
        // home's type no longer has.
        homeReImportPackageUri = this.fixture.importReqIFZipIntoProject(homeProject.projectUrl, createdChangeSetUrl_CS2, zippedReqIFPackage, true);
        this.assertNoErrorsInReport(homeReImportPackageUri, this.fixture);
        
		// A second identical import into the same change set. This covers importing onto the state
		// the previous import just left in CS2.
		zippedReqIFPackage = this.fixture.getReqIFZipFromExportedPackage(awayPackageUri, awayProject.projectUrl);
        
        homeReImportPackageUri = this.fixture.importReqIFZipIntoProject(homeProject.projectUrl, createdChangeSetUrl_CS2, zippedReqIFPackage, true);
        this.assertNoErrorsInReport(homeReImportPackageUri, this.fixture);
    }
    
	/**
	 * Compares the verdict of the delivery automation result. Any verdict other than PASSED fails
	 * with the given message.
	 */
	private void assertDeliveryPassed(OslcAutomationResult result) {
		assertEquals("delivery should have passed", OslcAutomation.Verdict.PASSED, result.getVerdict());
	}

	/**
	 * Marked as an acceptance test, unlike the other methods here.
	 */
	@AcceptanceTest
	public void testFailingReqIFPackageWithCorrectUserAttributeButIncorrectSystemAttribute() throws Exception {
		// Template 7 provides the artifact titled "artifact1". Only one project is created.
		ReqIfProjectDescriptor theProject = this.fixture.createTemplatedProject(7);
		List<String> artifactList = new ArrayList<String>();
		artifactList.add("artifact1");
		// Passes the same project URL as both source and target, so the package is imported back
		// into the project it was exported from.
		performSingleExportAndImport(this.fixture, artifactList, theProject.projectUrl, theProject.projectUrl);
	}

}
