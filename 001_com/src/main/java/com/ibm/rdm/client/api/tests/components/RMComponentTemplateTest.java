/*
 * Builds requirement-management content in component projects, captures it as project templates
 * and applies those templates to other components, checking what was created. Each apply test
 * first obtains a template URL, either by querying a predefined template by name or by building
 * content in cmp1 and capturing it. It then snapshots six totals with TypeSystemTestData, applies
 * the template, snapshots again and asserts the per-kind differences. Every template builder reads
 * the stored template back from the server, deserializes it and compares it with
 * verifyCreatedProjectTemplate before returning its URL. setUp must run first, because both
 * fixtures held in fields are created there.
 */
package com.ibm.rdm.client.api.tests.components;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.RequirementServiceTest;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.client.api.tests.TemplateServiceTest;
import com.ibm.rdm.client.api.tests.fixture.IProjectTemplateFixture;
import com.ibm.rdm.client.api.tests.fixture.ITypeFixture;
import com.ibm.rdm.client.api.tests.fixture.LocalContextInfo;
import com.ibm.rdm.client.api.tests.fixture.ProjectTemplateFixture;
import com.ibm.rdm.client.api.tests.fixture.TypeFixture;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplate;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateUtil;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields such as repository, cmpProjectFixture, gcFixture, rootProjectContextInfo,
 * rootLocalContextInfo, cmp1LocalContextInfo and trackAndDelete, and helpers such as
 * setUpComponentProjects, createFolder and think, are not declared here, so they come from the
 * superclass chain that every test relies on.
 */
public class RMComponentTemplateTest extends RMComponentServiceTestBase {

	/**
	 * Used only to apply a template to a given component through applyTemplateAndWaitForTracker;
	 * every apply test and the chained test go through it.
	 */
	private ComponentProjectsFixture cpf;
	/**
	 * Used only by createAndVerifyProjectTemplate to wait on the asynchronous creation task; the
	 * builder helpers create their own per-component fixtures instead.
	 */
	private IProjectTemplateFixture projectTemplateFixture;

	/**
	 * Passes the test method name to the superclass, in the JUnit 3 style where each instance runs
	 * one named test.
	 */
	public RMComponentTemplateTest(String name) {
		super(name);
	}

	@Override
	public void setUp() throws Exception {
		// The superclass setup runs before the fixtures below are created, so they are built
		// against a test case that has already been prepared.
		super.setUp();
		cpf = new ComponentProjectsFixture(this);
		// Bound to this test case with a null first argument, unlike the per-component fixtures in
		// the builders, which take the component's types test case.
		this.projectTemplateFixture = new ProjectTemplateFixture(null, this);
	}

	/**
	 * Compares the template that was sent with the copy read back from the server: title,
	 * description and project URL must match, and the read-back copy must carry an archive. Each
	 * assertFalse fails when its expression is true, that is, when the values differ.
	 */
	private void verifyCreatedProjectTemplate(ProjectTemplate template , ProjectTemplate targetTemplate){
		assertFalse( "Title verify fail", ((template.getTitle() == null) && (targetTemplate.getTitle() != null)) || (!template.getTitle().equals(targetTemplate.getTitle())) ) ;
		assertFalse("Description verify fail", ((template.getDescription() == null) && (targetTemplate.getDescription() != null)) || (!template.getDescription().equals(targetTemplate.getDescription())));
		// Only targetTemplate is checked for an archive; the archive of the locally held template
		// is not compared.
		assertFalse("Archive verify fail", targetTemplate.getArchive() == null );
		assertFalse("Project verify fail", ((template.getProjectUrl() == null) && (targetTemplate.getProjectUrl() != null)) || (!template.getProjectUrl().equals(targetTemplate.getProjectUrl())));
	}

	// Test to apply RequirementsTemplateForTesters
	// Expected results: New Object Types, New Attribute Definitions, Attribute Types
	public void testApplyRequirementsTemplateForTesters() throws Exception {
		// One component is enough here because the predefined template is applied straight to
		// cmp1.
		setUpComponentProjects(1);
		String projectTemplateUrl;
		// A predefined server template is looked up by name instead of being built, so the exact
		// amounts it adds are not fixed. That is why the checks below only require growth (> 0) or
		// no change.
		projectTemplateUrl = cmpProjectFixture.queryForProjectTemplate(ProjectTemplateUtil.ProjectTemplates.RequirementsTemplateForTesters.getTemplateName(), repository);
		// Snapshot of the component's totals before applying; each assertion subtracts it from the
		// later snapshot. Example: 12 object types before and 15 after gives a delta of 3, which
		// passes the > 0 check.
		TypeSystemTestData preTestData = new TypeSystemTestData(this, cmp1LocalContextInfo);
		// The second snapshot has to be taken after this call returns, or the post totals could
		// still equal the pre totals.
		cpf.applyTemplateAndWaitForTracker(cmp1LocalContextInfo, projectTemplateUrl);
		TypeSystemTestData postTestData = new TypeSystemTestData(this, cmp1LocalContextInfo);
		assertTrue("Expecting new attribute types to be created", (postTestData.attributeTypeTotal - preTestData.attributeTypeTotal) > 0);
		assertTrue("Expecting new attribute defs to be created", (postTestData.attributeDefTotal - preTestData.attributeDefTotal) > 0);
		assertTrue("Expecting new object types to be created", (postTestData.objectTypeTotal - preTestData.objectTypeTotal) > 0);
		// This template is expected to add types only, so link types, artifacts and folders must
		// keep exactly the same totals.
		assertEquals("Not expecting any new link types to be created", 0, (postTestData.linkTypeTotal - preTestData.linkTypeTotal));	
		assertEquals("Not expecting any new artifacts to be created", 0, (postTestData.artifactTotal - preTestData.artifactTotal));	
		assertEquals("Not expecting new folders to be created", 0, (postTestData.folderTotal - preTestData.folderTotal));
	}
	
	public void testApplyAMRTemplate() throws Exception {
		setUpComponentProjects(1);
		String projectTemplateUrl;
		// Same flow as the test above, but with another predefined template; here every counted
		// kind, including link types, artifacts and folders, must grow.
		projectTemplateUrl = cmpProjectFixture.queryForProjectTemplate(ProjectTemplateUtil.ProjectTemplates.AMR.getTemplateName(), repository);
		TypeSystemTestData preTestData = new TypeSystemTestData(this, cmp1LocalContextInfo);
		cpf.applyTemplateAndWaitForTracker(cmp1LocalContextInfo, projectTemplateUrl);
		TypeSystemTestData postTestData = new TypeSystemTestData(this, cmp1LocalContextInfo);
		assertTrue("Expecting new attribute types to be created", (postTestData.attributeTypeTotal - preTestData.attributeTypeTotal) > 0);
		assertTrue("Expecting new attribute defs to be created", (postTestData.attributeDefTotal - preTestData.attributeDefTotal) > 0);
		assertTrue("Expecting new object types to be created", (postTestData.objectTypeTotal - preTestData.objectTypeTotal) > 0);
		assertTrue("Expecting new link types to be created", (postTestData.linkTypeTotal - preTestData.linkTypeTotal) > 0);	
		assertTrue("Expecting new artifacts to be created", (postTestData.artifactTotal - preTestData.artifactTotal) > 0);	
		assertTrue("Expecting new folders to be created", (postTestData.folderTotal - preTestData.folderTotal) > 0);
	}
	
	public void testApplyJKETemplate() throws Exception {
		setUpComponentProjects(1);
		String projectTemplateUrl;
		// Same pre/apply/post flow with the JKEClassic template, and all six totals must grow.
		projectTemplateUrl = cmpProjectFixture.queryForProjectTemplate(ProjectTemplateUtil.ProjectTemplates.JKEClassic.getTemplateName(), repository);
		TypeSystemTestData preTestData = new TypeSystemTestData(this, cmp1LocalContextInfo);
		cpf.applyTemplateAndWaitForTracker(cmp1LocalContextInfo, projectTemplateUrl);
		TypeSystemTestData postTestData = new TypeSystemTestData(this, cmp1LocalContextInfo);
		assertTrue("Expecting new attribute types to be created", (postTestData.attributeTypeTotal - preTestData.attributeTypeTotal) > 0);
		assertTrue("Expecting new attribute defs to be created", (postTestData.attributeDefTotal - preTestData.attributeDefTotal) > 0);
		assertTrue("Expecting new object types to be created", (postTestData.objectTypeTotal - preTestData.objectTypeTotal) > 0);
		assertTrue("Expecting new link types to be created", (postTestData.linkTypeTotal - preTestData.linkTypeTotal) > 0);	
		assertTrue("Expecting new artifacts to be created", (postTestData.artifactTotal - preTestData.artifactTotal) > 0);	
		assertTrue("Expecting new folders to be created", (postTestData.folderTotal - preTestData.folderTotal) > 0);
	}
	
	// Test to apply a Template with one new artifact type, attribute type, attribute def and link type
	// Expected results: New Object Types, New Attribute Definitions, Attribute Types, Link Types
	public void testApplyCreateAndCheckOneNewTypeTemplate() throws Exception {
		// Two components are set up so that the template can be built in cmp1 and applied to a
		// different component, where the new types are not already present.
		setUpComponentProjects(2);
		String projectTemplateUrl;
		// Builds exactly one attribute type, one attribute definition, one object type and one
		// link type in cmp1 and captures them, which is why every type delta below is exactly 1.
		projectTemplateUrl = createTemplateWithOneNewItemForEachType(cmp1LocalContextInfo);
		// Picks a component that is neither the initial component nor cmp1, so the template lands
		// in a project that does not already hold the source content.
		LocalContextInfo cmp2LocalContextInfo = RootProjectContextInfo.getOtherComponentNotInitialAndNotThisOne(rootProjectContextInfo, cmp1LocalContextInfo);
		TypeSystemTestData preTestData = new TypeSystemTestData(this, cmp2LocalContextInfo);
		cpf.applyTemplateAndWaitForTracker(cmp2LocalContextInfo, projectTemplateUrl);
		TypeSystemTestData postTestData = new TypeSystemTestData(this, cmp2LocalContextInfo);
		assertEquals("Expecting new attribute type to be created", 1, (postTestData.attributeTypeTotal - preTestData.attributeTypeTotal));
		assertEquals("Expecting new attr defs to be created", 1, (postTestData.attributeDefTotal - preTestData.attributeDefTotal));
		assertEquals("Expecting new object types to be created", 1, (postTestData.objectTypeTotal - preTestData.objectTypeTotal));
		assertEquals("Expecting new link types to be created", 1, (postTestData.linkTypeTotal - preTestData.linkTypeTotal));	
		// The template was captured without requirement or folder content, so the artifact and
		// folder totals must stay unchanged.
		assertEquals("Not expecting new artifacts to be created", 0, (postTestData.artifactTotal - preTestData.artifactTotal));	
		assertEquals("Not expecting new folders to be created", 0, (postTestData.folderTotal - preTestData.folderTotal));
	}
	
	// Test to apply a templated root component project and check results were created in a second component project.
	// Expected results: 1 new Object Type, 1 new artifact, 1 new folder
	public void testApplyOneFolderWithOneRequirementTemplate() throws Exception {
		setUpComponentProjects(2);
		String projectTemplateUrl;
		// The source holds one folder and one requirement of a new text artifact type, with no new
		// attribute types or link types.
		projectTemplateUrl = createTemplateWithOneFolderAndOneRequirement(cmp1LocalContextInfo);
		LocalContextInfo cmp2LocalContextInfo = RootProjectContextInfo.getOtherComponentNotInitialAndNotThisOne(rootProjectContextInfo, cmp1LocalContextInfo);
		TypeSystemTestData preTestData = new TypeSystemTestData(this, cmp2LocalContextInfo);
		cpf.applyTemplateAndWaitForTracker(cmp2LocalContextInfo, projectTemplateUrl);
		TypeSystemTestData postTestData = new TypeSystemTestData(this, cmp2LocalContextInfo);
		assertEquals("Not expecting new attribute type to be created", 0, (postTestData.attributeTypeTotal - preTestData.attributeTypeTotal));
		assertEquals("Not expecting new attr defs to be created", 0, (postTestData.attributeDefTotal - preTestData.attributeDefTotal));
		// The artifact type created in cmp1 arrives as exactly one new object type; no attribute
		// types or definitions were created in the source, so those deltas are 0.
		assertEquals("Expecting new object types to be created", 1, (postTestData.objectTypeTotal - preTestData.objectTypeTotal));
		assertEquals("Not expecting any new link types to be created", 0, (postTestData.linkTypeTotal - preTestData.linkTypeTotal));	
		// One artifact and one folder, matching the single requirement and the single folder in
		// the source.
		assertEquals("Expecting new artifacts to be created", 1, (postTestData.artifactTotal - preTestData.artifactTotal));	
		assertEquals("Expecting new folders to be created", 1, (postTestData.folderTotal - preTestData.folderTotal));
	}
	
	// Test to apply a templated root component project and check results were created in a second component project.
	// Expected results: 1 new Object Type, Attribute Type, Attribute Definition and Link Type, 1 new artifact, 1 new folder
	public void testApplyOneFolderWithOneRequirementWithNewTypesTemplate() throws Exception {
		setUpComponentProjects(2);
		String projectTemplateUrl;
		// Combines both earlier setups: the four new types plus a folder holding one requirement
		// of the new object type, so every delta is exactly 1.
		projectTemplateUrl = createTemplateWithOneFolderAndOneRequirementAndRequirementTypes(cmp1LocalContextInfo);
		LocalContextInfo cmp2LocalContextInfo = RootProjectContextInfo.getOtherComponentNotInitialAndNotThisOne(rootProjectContextInfo, cmp1LocalContextInfo);
		TypeSystemTestData preTestData = new TypeSystemTestData(this, cmp2LocalContextInfo);
		cpf.applyTemplateAndWaitForTracker(cmp2LocalContextInfo, projectTemplateUrl);
		TypeSystemTestData postTestData = new TypeSystemTestData(this, cmp2LocalContextInfo);
		assertEquals("Expecting new attribute type to be created", 1, (postTestData.attributeTypeTotal - preTestData.attributeTypeTotal));
		assertEquals("Expecting new attr defs to be created", 1, (postTestData.attributeDefTotal - preTestData.attributeDefTotal));
		assertEquals("Expecting new object types to be created", 1, (postTestData.objectTypeTotal - preTestData.objectTypeTotal));
		assertEquals("Expecting new link types to be created", 1, (postTestData.linkTypeTotal - preTestData.linkTypeTotal));	
		assertEquals("Expecting new artifacts to be created", 1, (postTestData.artifactTotal - preTestData.artifactTotal));	
		assertEquals("Expecting new folders to be created", 1, (postTestData.folderTotal - preTestData.folderTotal));
	}
	
	// Test to apply a templated root component project that has a module without any artifacts
	// Expected results: 1 new Object Type, 1 new Artifact (that is a module), 1 new folder
	public void testApplyEmptyModuleTemplate() throws Exception {
		setUpComponentProjects(2);
		String projectTemplateUrl;
		// The source holds a folder containing a module with no children; the template captures
		// module templates instead of requirement types.
		projectTemplateUrl = createTemplateWithEmptyModule(cmp1LocalContextInfo);
		LocalContextInfo cmp2LocalContextInfo = RootProjectContextInfo.getOtherComponentNotInitialAndNotThisOne(rootProjectContextInfo, cmp1LocalContextInfo);
		TypeSystemTestData preTestData = new TypeSystemTestData(this, cmp2LocalContextInfo);
		cpf.applyTemplateAndWaitForTracker(cmp2LocalContextInfo, projectTemplateUrl);
		TypeSystemTestData postTestData = new TypeSystemTestData(this, cmp2LocalContextInfo);
		assertEquals("Not expecting new attribute type to be created", 0, (postTestData.attributeTypeTotal - preTestData.attributeTypeTotal));
		assertEquals("Not expecting new attr defs to be created", 0, (postTestData.attributeDefTotal - preTestData.attributeDefTotal));
		// One new object type is still expected, even though hasRequirementTypes is not in this
		// template's content list.
		assertEquals("Expecting new object types to be created", 1, (postTestData.objectTypeTotal - preTestData.objectTypeTotal));
		assertEquals("Not expecting new link types to be created", 0, (postTestData.linkTypeTotal - preTestData.linkTypeTotal));	
		// The module itself is the single new artifact.
		assertEquals("Expecting new artifacts to be created", 1, (postTestData.artifactTotal - preTestData.artifactTotal));	
		assertEquals("Expecting new folders to be created", 1, (postTestData.folderTotal - preTestData.folderTotal));
	}
	
	
	// Test to apply a templated root component project that has a module and a child artifact
	// Expected results: 2 new Object Types, 3 new Artifacts, 1 new folder
	public void testApplyModuleTemplate() throws Exception {
		setUpComponentProjects(2);
		String projectTemplateUrl;
		// The source holds a folder with a module and a child artifact; the template uses the same
		// content list as the empty-module case.
		projectTemplateUrl = createTemplateWithModule(cmp1LocalContextInfo);
		LocalContextInfo cmp2LocalContextInfo = RootProjectContextInfo.getOtherComponentNotInitialAndNotThisOne(rootProjectContextInfo, cmp1LocalContextInfo);
		TypeSystemTestData preTestData = new TypeSystemTestData(this, cmp2LocalContextInfo);
		cpf.applyTemplateAndWaitForTracker(cmp2LocalContextInfo, projectTemplateUrl);
		TypeSystemTestData postTestData = new TypeSystemTestData(this, cmp2LocalContextInfo);
		assertEquals("Not expecting new attribute type to be created", 0, (postTestData.attributeTypeTotal - preTestData.attributeTypeTotal));
		assertEquals("Not expecting new attr defs to be created", 0, (postTestData.attributeDefTotal - preTestData.attributeDefTotal));
		// Compared with the empty-module case, one more object type and two more artifacts are
		// expected, giving 2 object types and 3 artifacts in total.
		assertEquals("Expecting new object types to be created", 2, (postTestData.objectTypeTotal - preTestData.objectTypeTotal));
		assertEquals("Not expecting any new link types to be created", 0, (postTestData.linkTypeTotal - preTestData.linkTypeTotal));	
		assertEquals("Expecting new artifacts to be created", 3, (postTestData.artifactTotal - preTestData.artifactTotal));	
		assertEquals("Expecting new folders to be created", 1, (postTestData.folderTotal - preTestData.folderTotal));
	}
	
	
	// Setup first component project with a type of each type
	private String createTemplateWithOneNewItemForEachType(LocalContextInfo localContextInfo) throws Exception {
		// Types are created through a test case tied to this component, so the type fixture is
		// built from that test case and the component's project URL.
		ServerTestCase testCase = ComponentProjectsFixture.testCaseForTypesFixture(localContextInfo);
		ITypeFixture typeFixture = new TypeFixture(testCase, localContextInfo.getProjectUrl());

		// Create test Type System
		AttributeType attrType1 = cmpProjectFixture.verifyCreateUpdateAttributeType(typeFixture, localContextInfo);
		// Order matters: the definition is created from the attribute type, and the object type
		// from the definition.
		AttributeDefinition attrDef1 = cmpProjectFixture.verifyCreateUpdateAttributeDefinition(typeFixture, attrType1, localContextInfo);
		cmpProjectFixture.verifyCreateUpdateObjectType(typeFixture, attrDef1, localContextInfo);
		// The link type takes none of the types above, so its place in this sequence is free.
		cmpProjectFixture.verifyCreateUpdateLinkType(typeFixture, localContextInfo);

		// create template from the CMP
		IProjectTemplateFixture cmp1ProjectTemplateFixture = new ProjectTemplateFixture(null, ComponentProjectsFixture.testCaseForTypesFixture(localContextInfo));

		// Only requirement types and link types are captured, with no requirements or folders; the
		// caller relies on this when it expects zero new artifacts and folders.
		Property[] hasContent = { RRMProjectTemplates.hasRequirementTypes, RRMProjectTemplates.hasLinkTypes };
		// The project URL, component URI and local configuration URL scope the capture to this
		// component; the returned template supplies the URL of the stored template.
		ProjectTemplate template = cmp1ProjectTemplateFixture.createProjectTemplate(localContextInfo.getProjectUrl(), localContextInfo.getComponentUri(), false, localContextInfo.getLocalConfigUrl(), hasContent);
		String projectTemplateUrl = template.getResourceURL();

		// The read-back request is scoped to the component's local configuration, with the project
		// URL set as the resource context, which matches the context used for creation.
		RestMethodObject cmp1RestMethodObject = new RestMethodObject(localContextInfo.getLocalConfigUrl(), localContextInfo.getProjectUrl());
		cmp1RestMethodObject.setResourceContext(localContextInfo.getProjectUrl());
		// Fetches the raw bytes of the stored template so they can be compared with the object
		// returned at creation.
		byte[] resource = ResourceServiceClient.getResource(projectTemplateUrl, repository, cmp1RestMethodObject);

		// A fresh ProjectTemplate is given the URL and then filled from the fetched bytes, giving
		// a separate server-side copy to verify against.
		ProjectTemplate targetTemplate = new ProjectTemplate();
		targetTemplate.setResourceURL(projectTemplateUrl);
		targetTemplate.deserialize(new ByteArrayInputStream(resource));
		// Fails the test if the title, description or project URL differ, or if the stored copy
		// has no archive.
		verifyCreatedProjectTemplate(template, targetTemplate);
		// Callers apply this URL to a different component.
		return projectTemplateUrl;
	}	
	
	// Setup first component project with a new folder and one artifact with new artifact type and artifact attribute type, attribute def
	private String createTemplateWithOneFolderAndOneRequirementAndRequirementTypes(LocalContextInfo localContextInfo) throws Exception {
		ServerTestCase testCase = ComponentProjectsFixture.testCaseForTypesFixture(localContextInfo);
		ITypeFixture typeFixture = new TypeFixture(testCase, localContextInfo.getProjectUrl());

		// Create test Type System
		AttributeType attrType1 = cmpProjectFixture.verifyCreateUpdateAttributeType(typeFixture, localContextInfo);
		AttributeDefinition attrDef1 = cmpProjectFixture.verifyCreateUpdateAttributeDefinition(typeFixture, attrType1, localContextInfo);
		// The object type is kept because the artifact created below uses it as its type.
		ObjectType objectType1 = cmpProjectFixture.verifyCreateUpdateObjectType(typeFixture, attrDef1, localContextInfo);
		cmpProjectFixture.verifyCreateUpdateLinkType(typeFixture, localContextInfo);
		// Create a folder
		String newFolderUri = createFolder(localContextInfo, "Folder 1 in CMP From TEMPLATE " + getDateTimeFormatted());
		// Create an artifact
		Map<String, Artifact> artifacts = gcFixture.createArtifacts(localContextInfo, 1, objectType1, newFolderUri, 201);
		// Exactly one artifact must exist before the capture, since the apply test expects an
		// artifact delta of 1.
		assertEquals(1, artifacts.size());

		// create template from the CMP
		IProjectTemplateFixture cmp1ProjectTemplateFixture = new ProjectTemplateFixture(null, ComponentProjectsFixture.testCaseForTypesFixture(localContextInfo));

		// All four content kinds are captured: requirement types, requirements, folders and link
		// types.
		Property[] hasContent = { RRMProjectTemplates.hasRequirementTypes, RRMProjectTemplates.hasRequirements, RRMProjectTemplates.hasFolders, RRMProjectTemplates.hasLinkTypes };
		ProjectTemplate template = cmp1ProjectTemplateFixture.createProjectTemplate(localContextInfo.getProjectUrl(), localContextInfo.getComponentUri(), false, localContextInfo.getLocalConfigUrl(), hasContent);
		String projectTemplateUrl = template.getResourceURL();

		RestMethodObject cmp1RestMethodObject = new RestMethodObject(localContextInfo.getLocalConfigUrl(), localContextInfo.getProjectUrl());
		cmp1RestMethodObject.setResourceContext(localContextInfo.getProjectUrl());
		// Same read-back and comparison as in the other builders, so the returned URL points at a
		// verified template.
		byte[] resource = ResourceServiceClient.getResource(projectTemplateUrl, repository, cmp1RestMethodObject);

		ProjectTemplate targetTemplate = new ProjectTemplate();
		targetTemplate.setResourceURL(projectTemplateUrl);
		targetTemplate.deserialize(new ByteArrayInputStream(resource));
		verifyCreatedProjectTemplate(template, targetTemplate);
		// The URL is returned for the caller to apply to a second component.
		return projectTemplateUrl;		
	}		
	
	// Setup first component project with a new folder and one artifact with new artifact type
	private String createTemplateWithOneFolderAndOneRequirement(LocalContextInfo localContextInfo) throws Exception {
		// Create a folder
		String newFolderUri = createFolder(localContextInfo, "Folder 1 in CMP From TEMPLATE " + getDateTimeFormatted());
		// Create an artifact type
		ObjectType objectType1 = gcFixture.createTextArtifactType(localContextInfo, "My Artifact Type_" + System.currentTimeMillis());
		// Create an artifact
		Map<String, Artifact> artifacts = gcFixture.createArtifacts(localContextInfo, 1, objectType1, newFolderUri, 201);
		// Guards the single-artifact precondition that the apply test's delta of 1 depends on.
		assertEquals(1, artifacts.size());

		// create template from the CMP
		IProjectTemplateFixture cmp1ProjectTemplateFixture = new ProjectTemplateFixture(null, ComponentProjectsFixture.testCaseForTypesFixture(localContextInfo));

		// Link types are left out, which matches the zero link-type delta the caller asserts.
		Property[] hasContent = { RRMProjectTemplates.hasRequirementTypes, RRMProjectTemplates.hasRequirements, RRMProjectTemplates.hasFolders };
		ProjectTemplate template = cmp1ProjectTemplateFixture.createProjectTemplate(localContextInfo.getProjectUrl(), localContextInfo.getComponentUri(), false, localContextInfo.getLocalConfigUrl(), hasContent);
		String projectTemplateUrl = template.getResourceURL();

		RestMethodObject cmp1RestMethodObject = new RestMethodObject(localContextInfo.getLocalConfigUrl(), localContextInfo.getProjectUrl());
		cmp1RestMethodObject.setResourceContext(localContextInfo.getProjectUrl());
		// Reads the stored template back in the component's own configuration and project context.
		byte[] resource = ResourceServiceClient.getResource(projectTemplateUrl, repository, cmp1RestMethodObject);

		ProjectTemplate targetTemplate = new ProjectTemplate();
		targetTemplate.setResourceURL(projectTemplateUrl);
		targetTemplate.deserialize(new ByteArrayInputStream(resource));
		// Verified before returning, so an apply test never starts from a template whose metadata
		// was not stored as sent.
		verifyCreatedProjectTemplate(template, targetTemplate);
		return projectTemplateUrl;
	}	

	// Setup project with a new folder and an empty module 
	private String createTemplateWithEmptyModule(LocalContextInfo localContextInfo) throws Exception {
		// Create a folder
		String newFolderUri = createFolder(localContextInfo, "Folder 1 in CMP From TEMPLATE " + getDateTimeFormatted());
		// Create an artifact that is an empty module 
		gcFixture.createEmptyModuleOnServer(localContextInfo, newFolderUri, "My Empty Module " + System.currentTimeMillis());

		// create template from the CMP
		IProjectTemplateFixture cmp1ProjectTemplateFixture = new ProjectTemplateFixture(null, ComponentProjectsFixture.testCaseForTypesFixture(localContextInfo));

		// hasModuleTemplates takes the place of hasRequirementTypes here; requirements and folders
		// are still captured, so the module and its folder are carried over.
		Property[] hasContent = { RRMProjectTemplates.hasModuleTemplates, RRMProjectTemplates.hasRequirements, RRMProjectTemplates.hasFolders };
		ProjectTemplate template = cmp1ProjectTemplateFixture.createProjectTemplate(localContextInfo.getProjectUrl(), localContextInfo.getComponentUri(), false, localContextInfo.getLocalConfigUrl(), hasContent);
		String projectTemplateUrl = template.getResourceURL();

		RestMethodObject cmp1RestMethodObject = new RestMethodObject(localContextInfo.getLocalConfigUrl(), localContextInfo.getProjectUrl());
		cmp1RestMethodObject.setResourceContext(localContextInfo.getProjectUrl());
		// Same read-back step as in the other builders, scoped to this component.
		byte[] resource = ResourceServiceClient.getResource(projectTemplateUrl, repository, cmp1RestMethodObject);

		ProjectTemplate targetTemplate = new ProjectTemplate();
		targetTemplate.setResourceURL(projectTemplateUrl);
		targetTemplate.deserialize(new ByteArrayInputStream(resource));
		// Same metadata and archive check as in the other builders.
		verifyCreatedProjectTemplate(template, targetTemplate);
		return projectTemplateUrl;
	}		
	
	// Setup project with a folder, a module and a child artifact of the module
	private String createTemplateWithModule(LocalContextInfo localContextInfo) throws Exception {
		// Create a folder
		String newFolderUri = createFolder(localContextInfo, "Folder 1 in CMP From TEMPLATE " + getDateTimeFormatted());
		// Create a module and child artifact
		gcFixture.createModuleOnServer(localContextInfo, newFolderUri, "My Module " + System.currentTimeMillis());

		// create template from the CMP
		IProjectTemplateFixture cmp1ProjectTemplateFixture = new ProjectTemplateFixture(null, ComponentProjectsFixture.testCaseForTypesFixture(localContextInfo));

		// Same content list as the empty-module builder; the two sources differ only in whether
		// the module has a child artifact.
		Property[] hasContent = { RRMProjectTemplates.hasModuleTemplates, RRMProjectTemplates.hasRequirements, RRMProjectTemplates.hasFolders };
		ProjectTemplate template = cmp1ProjectTemplateFixture.createProjectTemplate(localContextInfo.getProjectUrl(), localContextInfo.getComponentUri(), false, localContextInfo.getLocalConfigUrl(), hasContent);
		String projectTemplateUrl = template.getResourceURL();

		RestMethodObject cmp1RestMethodObject = new RestMethodObject(localContextInfo.getLocalConfigUrl(), localContextInfo.getProjectUrl());
		cmp1RestMethodObject.setResourceContext(localContextInfo.getProjectUrl());
		// Reads the stored template back in the component's configuration and project context.
		byte[] resource = ResourceServiceClient.getResource(projectTemplateUrl, repository, cmp1RestMethodObject);

		ProjectTemplate targetTemplate = new ProjectTemplate();
		targetTemplate.setResourceURL(projectTemplateUrl);
		targetTemplate.deserialize(new ByteArrayInputStream(resource));
		// Same verification step before the URL is handed to the apply test.
		verifyCreatedProjectTemplate(template, targetTemplate);
		return projectTemplateUrl;
	}		
	
	/**
	 * Chains two captures. Root content, including three artifact templates, is templated without
	 * artifact templates and applied to cmp1. cmp1 then gets its own requirement and a fourth
	 * artifact template, is templated with module and artifact templates, and that template is
	 * applied to cmp2. In cmp2 a format query and a templates listing are checked.
	 */
	public void testCreateAndValidateArtifactTemplateForCompoents() throws Exception {
		
		// Besides the root, two components are needed: cmp1 as the intermediate target and one
		// more as the final target.
		setUpComponentProjects(2);
		
		// construct urls for the configuration and project that the test is done with
		String projectConfig = rootProjectContextInfo.getInitialConfigurationUri();
		// The service test classes are used as plain helper objects, scoped by setting the current
		// configuration instead of running their own JUnit setup.
		TemplateServiceTest templateService = new TemplateServiceTest();
		templateService.setCurrentConfiguration(projectConfig);
		String defaultProjectUrl = rootProjectContextInfo.getInitialComponentProjectUri();


		// Shares the root configuration with the template service helper, so the requirement and
		// templates created from it live in the same configuration.
		RequirementServiceTest requirementsTest = new RequirementServiceTest();
		requirementsTest.setCurrentConfiguration(projectConfig);
		//get our requirement type
		String requirementTypeURL = RequirementServiceTest.getPredefinedRequirementTypeUrl(defaultProjectUrl, projectConfig);
		
		//create a requirement
		String sourceRequirementURL = requirementsTest.createExampleRequirement(requirementTypeURL, "Source Requirement", "this will be templated", TestDataHelper.examplePrimaryText, defaultProjectUrl, projectConfig);
		
		// schedule the source requirement to be deleted
		trackAndDelete.add(sourceRequirementURL);
		think();

		// set up expected template title and description
		String expectedTemplateTitle = "TestTemplate Title 1";
		// Three distinct title and description pairs give three separate artifact templates from
		// the same source requirement.
		String expectedTemplateDesc = "TestTemplate Description 1";
		
		String expectedTemplateTitle1 = "TestTemplate Title 2";
		String expectedTemplateDesc1 = "TestTemplate Description 2";

		String expectedTemplateTitle2 = "TestTemplate Title 3";
		String expectedTemplateDesc2 = "TestTemplate Description 3";

		
		// create a artifact template resource at the particular config
		String createdTemplateUrl = templateService.createTemplate(defaultProjectUrl, 
																projectConfig, 
																sourceRequirementURL, 
																expectedTemplateTitle, 
																expectedTemplateDesc, false); 

		// create a artifact template resource at the particular config
		String createdTemplateUrl1 = templateService.createTemplate(defaultProjectUrl, 
				projectConfig, 
				sourceRequirementURL, 
				expectedTemplateTitle1, 
				expectedTemplateDesc1, false); 

		// create a artifact template resource at the particular config
		String createdTemplateUrl2 = templateService.createTemplate(defaultProjectUrl, 
				projectConfig, 
				sourceRequirementURL, 
				expectedTemplateTitle2, 
				expectedTemplateDesc2, false); 


		// schedule the new template to be deleted
		trackAndDelete.add(createdTemplateUrl);
		// Every created template URL is registered for deletion, like the source requirement.
		trackAndDelete.add(createdTemplateUrl1);
		trackAndDelete.add(createdTemplateUrl2);
		think();
		// Reused: it first holds the root project template URL and is later overwritten with the
		// cmp1 project template URL.
		String projectTemplateUrl;
		// create template from the root project
		projectTemplateUrl = createAndVerifyProjectTemplate(defaultProjectUrl, projectConfig, false);

		// Do apply template to cmp1
		cpf.applyTemplateAndWaitForTracker(cmp1LocalContextInfo, projectTemplateUrl);
		//get our requirement type
		String requirementTypeURLForCmp1 = RequirementServiceTest.getPredefinedRequirementTypeUrl(cmp1LocalContextInfo.getProjectUrl(), cmp1LocalContextInfo.getLocalConfigUrl());
		
		//create a requirement in cmp1 
		String sourceRequirementURLForCmp1 = requirementsTest.createExampleRequirement(requirementTypeURLForCmp1, "Source Requirement For Cmp1", "this will be templated For Cmp1", TestDataHelper.examplePrimaryText, cmp1LocalContextInfo.getProjectUrl(), cmp1LocalContextInfo.getLocalConfigUrl());

		//create a artifact template from the cmp1	
		// set up expected template title and description
		String expectedTemplateTitle4 = "TestTemplate Title 4";
		// The root template was created without hasTemplates, so the three root artifact templates
		// are not part of it. This fourth one is therefore the only artifact template cmp1 adds to
		// its own template, matching the single artifact template expected in cmp2.
		String expectedTemplateDesc4 = "TestTemplate Description 4";
		// create a artifact template resource on a particular config
		String createdTemplateUrl4 = templateService.createTemplate(cmp1LocalContextInfo.getProjectUrl(), 
																	cmp1LocalContextInfo.getLocalConfigUrl(), 
																	sourceRequirementURLForCmp1, 
																	expectedTemplateTitle4, 
																	expectedTemplateDesc4, false); 

		// schedule the new template to be deleted
		trackAndDelete.add(createdTemplateUrl4);

		// find another component project of the root project for the test
		LocalContextInfo cmp2LocalContextInfo = null;
		// Scans every local context under the root project for one that is neither cmp1 nor the
		// root. If several match, the last one in list order wins; if none match,
		// cmp2LocalContextInfo stays null.
		List<LocalContextInfo> localContextInfos = cmpProjectFixture.buildLocalContextInfo(rootProjectContextInfo.getUri());
		for (LocalContextInfo localContext : localContextInfos) {
			if (!localContext.equals(cmp1LocalContextInfo) && !localContext.equals(rootLocalContextInfo)){
				cmp2LocalContextInfo = localContext;  // A new CMP for the test
			}
		}
		
		// create a project template from cmp1 including module and artifact templates
		projectTemplateUrl = createAndVerifyProjectTemplate(cmp1LocalContextInfo.getProjectUrl(), cmp1LocalContextInfo.getLocalConfigUrl(), true);

		// Do apply template to cmp2
		cpf.applyTemplateAndWaitForTracker(cmp2LocalContextInfo, projectTemplateUrl);
		
		// query the resources of the predefined format type in cmp2
		QueryResults queryResults =  QueryServiceClient.query("rmTypes:ArtifactFormat=<" 
				+ requirementsTest.getPredefinedFormatRequirementTypeUrl(cmp2LocalContextInfo.getProjectUrl(), cmp2LocalContextInfo.getLocalConfigUrl()) 
				+ "> ", 
				null , null , repository, new RestMethodObject());
		
		// The query hits are split by URL prefix: resource URLs count as artifacts and template
		// URLs count as templates. A URL matching neither prefix is counted in neither.
		int artifactCount = 0;
		int templateCount = 0;
		for (Result result : queryResults.getResults()) {
			// Each result exposes the matched resource through the binding named resource.
			Binding b = result.getBindingByName("resource");
			String url = b.getUri();
			// The two prefix checks are independent ifs, so a URL starting with both prefixes
			// would be counted under both.
			if (url.startsWith(repository.getResourcesUrl())) {
				artifactCount++;
			}
			if (url.startsWith(repository.getTemplatesUrl())) {
				templateCount++;
			}
		}
		// Expected split: 3 hits in total, 2 under the resources URL and 1 under the templates
		// URL.
		assertEquals(3, queryResults.getResults().size());
		assertEquals("Expected 1 Artifact Resource", 2, artifactCount);
		assertEquals("Expected 1 Template Resource", 1, templateCount);
		
		
		// A second, independent check lists templates directly: the templates URL is filtered by
		// the cmp2 project, passed as resourceContext and URL-encoded as UTF-8.
		String templateQueryUrl = repository.getTemplatesUrl(); 
		templateQueryUrl += "?resourceContext=" + URLEncoder.encode(cmp2LocalContextInfo.getProjectUrl(), CharSet.Utf8.getJavaNioCanonicalForm());
		RRCRestClient client = new RRCRestClient();
		
		// An empty header map, so the GET carries no extra request headers.
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		RestResponse templatesQueryResponse = client.performGet(
				repository, 
				templateQueryUrl, 
				requestHeaderAttributes);
		
		assertNotNull(templatesQueryResponse);
		// A 200 response is required before the body is parsed.
		assertEquals(200, templatesQueryResponse.getResponseCode());		
		// The response body is read as RDF into a new model with an empty base URI; resources
		// whose rdf:type is ArtifactTemplateGraphClass are then counted.
		Model resultsModel = RRS30.createModel();
		resultsModel.read(templatesQueryResponse.getStream(), "");
		ResIterator templateResources = resultsModel.listResourcesWithProperty(RDF.type, RRS30.ArtifactTemplateGraphClass);
		int artifactTemplateResourceCount = 0;
		while (templateResources.hasNext()){
			Resource templateResource = templateResources.nextResource();
			// Each non-null typed resource adds one to the count.
			if (templateResource != null)
				artifactTemplateResourceCount++;
		}
		// Only cmp1's artifact template should reach cmp2, so exactly one is expected.
		assertEquals("Expected 1 artifact template", 1, artifactTemplateResourceCount);
	}
	
	/** 
	 * create a project template. Must pass in two params of project url or config uri in order to scope the project  
	 */
	public String createAndVerifyProjectTemplate(String projectUrl, String congfigurationUrl, boolean isModuleAndArtifactTemplatesRequired) throws Exception {
		// Builds the template request locally, posts it, waits for the server task, then reads the
		// stored template back and compares it with the request.
		ProjectTemplate projectTemplate = new ProjectTemplate();
		projectTemplate.setProjectUrl(projectUrl);
		// The true branch adds hasModuleTemplates and hasTemplates to the seven content kinds used
		// otherwise. The chained test passes true only for the cmp1 capture, so artifact templates
		// travel only to cmp2.
		if (isModuleAndArtifactTemplatesRequired){
			projectTemplate.addContent(RRMProjectTemplates.hasRequirementTypes,
					RRMProjectTemplates.hasRequirements,
					RRMProjectTemplates.hasFolders,
					RRMProjectTemplates.hasTags,
					RRMProjectTemplates.hasLinks,
					RRMProjectTemplates.hasLinkTypes,
					RRMProjectTemplates.hasViews,
					RRMProjectTemplates.hasModuleTemplates,
					RRMProjectTemplates.hasTemplates);
		}
		else{
			projectTemplate.addContent(RRMProjectTemplates.hasRequirementTypes,
					RRMProjectTemplates.hasRequirements,
					RRMProjectTemplates.hasFolders,
					RRMProjectTemplates.hasTags,
					RRMProjectTemplates.hasLinks,
					RRMProjectTemplates.hasLinkTypes,
					RRMProjectTemplates.hasViews);
		}

		// Title and description come from the current time in milliseconds in two separate calls,
		// so they may or may not be equal; verification only needs the server copy to echo them
		// back.
		String title = String.valueOf(System.currentTimeMillis());
		projectTemplate.setTitle(title);
		String description = String.valueOf(System.currentTimeMillis());
		projectTemplate.setDescription(description);
		// The template is serialized to XML and posted as RDF/XML to the project templates
		// collection.
		String templateContents = projectTemplate.getXmlString();
		String projectTemplatesUrl = repository.getProjectTemplatesUrl();
		// The configuration URL plus the project as resource context scope the request; the same
		// object is reused for the read-back.
		RestMethodObject restMethodObject = new RestMethodObject(congfigurationUrl);
		restMethodObject.setResourceContext(projectUrl);
		think();
		String projectTemplateStatus = ResourceServiceClient.createResource(projectTemplatesUrl, templateContents.getBytes(CharSet.Utf8.toString()), HttpContentTypes.RdfXml.getMimeType(), null, repository, restMethodObject);
		// A 202 response means creation runs asynchronously, so the returned value is a status to
		// track rather than the template URL.
		assertEquals(202, restMethodObject.getResponseCode());
		// Waits on that status until the task finishes and takes the created template's URL from
		// the result.
		String projectTemplateUrl = projectTemplateFixture.waitUntilTaskTrackerComplete(projectTemplateStatus);
		// Registered for cleanup as soon as its URL is known, before verification can fail.
		trackAndDelete.add(projectTemplateUrl);

		byte[] resource = ResourceServiceClient.getResource(projectTemplateUrl, repository, restMethodObject);

		ProjectTemplate targetTemplate = new ProjectTemplate();
		targetTemplate.setResourceURL(projectTemplateUrl);
		targetTemplate.deserialize(new ByteArrayInputStream(resource));
		// The comparison is against the locally built request, so title, description and project
		// URL must come back exactly as they were sent.
		verifyCreatedProjectTemplate(projectTemplate, targetTemplate);
		return projectTemplateUrl;
	}
	
}
