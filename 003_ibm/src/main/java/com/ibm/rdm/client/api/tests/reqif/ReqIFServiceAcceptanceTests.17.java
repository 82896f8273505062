package com.ibm.rdm.client.api.tests.reqif;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.RequirementServiceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.requirements.RequirementFixture;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.ContainedFolder;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectExtension;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFPackageDescriptor;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {

	private static final String REQIF_DATA_DIR = ReqIFFixture.REQIF_DATA_DIR;
	ExtendedReqIFFixture reqifFixture = null;
	private RequirementFixture requirementsFixture;

	public void testModularReportStructureAttributeDefinitionCountInSummary() throws Exception {

		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		String projectUrl = theProject.projectUrl;
		// first call server get the set of unique attributeDefs.
		Map<String, String> attributeDefinitions = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", new String[]{"owl:sameAs", "OPTIONAL owl:sameAs"}, null);
		// Taken before the import so the import's additions can be worked out as a difference.
		int originalCount = attributeDefinitions.size(); // this may be zero.
		// end first call server
		ReqIFFixture.FixtureData returnData = reqifFixture.importPackageIntoProject(theProject, "migrationAttrDefs.reqifz", false, /*
																																															 * waitTillFinished
																																															 */false, null, null/*
																																																						 * selection
																																																						 * list
																																																						 */);

		// OK now get the report
		String reqifPackageMetadataUri = (String) returnData.reqIFPackageMetadatas.get(0);

		// The report is fetched before counting again, so the second count sees the definitions
		// the import created.
		String report = getReport(reqifPackageMetadataUri, reqifFixture);

		// now the new attributeDefs
		attributeDefinitions = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", new String[]{"owl:sameAs", "OPTIONAL owl:sameAs"}, null);

		int totalCount = attributeDefinitions.size();
		// Counting before and after the import gives the number the import added; with 10
		// definitions before and 14 after, the summary must read "Added 4 Attribute Definitions".
		// This holds only if nothing else adds definitions to the project in between.
		int importedCount = totalCount - originalCount;

		checkReportSummary(report, new StringBuilder("Added ").append(importedCount).append(" Attribute Definitions").toString());

	}

	public void testModuleFoldersFromD9AfterImportIntoEmptyProject() throws Exception {
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		String projectUrl = theProject.projectUrl;
		reqifFixture.importPackageIntoProject(theProject, "111372_2mods.reqifz", true/* waitTillFinished */, false /*
																																												 * do not
																																												 * allow
																																												 * errors
																																												 */);
		think();
		RestMethodObject restMethodObject = createProjectContextRMO(projectUrl);
		String rootFolder = getRootFolder(repository, projectUrl);
		ContainedResources containedResources = FolderServiceClient.getContainedResources(rootFolder, requirementsRepository, restMethodObject);

		List<ContainedFolder> containedFolder = containedResources.getContainedFolder();
		// The package holds two modules, and the empty project starts with no folders, so each
		// module yields exactly one folder.
		assertEquals(2, containedFolder.size());
	}

	public void testNoDuplicationOfD9ModuleFolders() throws Exception {
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		String projectUrl = theProject.projectUrl;
		reqifFixture.importPackageIntoProject(theProject, "111372.reqifz", true/* waitTillFinished */, false /*
																																										 * do not allow
																																										 * errors
																																										 */);
		think();
		reqifFixture.importPackageIntoProject(theProject, "111372_secondImport.reqifz", true/* waitTillFinished */, false /*
																																												 * do not allow
																																												 * errors
																																												 */);

		think();
		RestMethodObject restMethodObject = createProjectContextRMO(projectUrl);
		String rootFolder = getRootFolder(repository, projectUrl);
		ContainedResources containedResources = FolderServiceClient.getContainedResources(rootFolder, requirementsRepository, restMethodObject);

		List<ContainedFolder> containedFolder = containedResources.getContainedFolder();
		// Both packages map to the same module folder, so the second import must reuse it rather
		// than add one.
		assertEquals(1, containedFolder.size());
	}

	public void testImportOfDifferentSelectiveDataDoesNotClearDataNotInPackage() throws Exception {
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		reqifFixture.importPackageIntoProject(theProject, "CR_914_A1.reqifz", true, /*
																																								 * waitTillFinished
																																								 */false /*
																																													 * do not
																																													 * allow
																																													 * errors
																																													 */);
		reqifFixture.importPackageIntoProject(theProject, "CR_914_A2.reqifz", true, /*
																																								 * waitTillFinished
																																								 */false /*
																																													 * do not
																																													 * allow
																																													 * errors
																																													 */);
		// Artifact ONE must keep A1 from the first package and also get A2 from the second; losing
		// A1 would show the second import cleared data it did not carry.
		Artifact artifact = reqifFixture.getArtifact(theProject.projectUrl, "ONE");
		Map<String, String> attrValues = reqifFixture.getAttributeValues(artifact);
		assertEquals("A1-1", attrValues.get("A1"));
		assertEquals("A2-1", attrValues.get("A2"));
	}

	public void testUpdateOfAttributesForViewImport() throws Exception {
		ReqIfProjectDescriptor viewProject = reqifFixture.createTemplatedProject(3);
		Optional<Artifact> moduleB_Artifact = reqifFixture.getArtifactByTitle(viewProject.projectUrl, "Module B");
		String viewB_Uri = reqifFixture.getViewUri("ModuleB_View1", viewProject.projectUrl);
		ReqIFDefinition reqIfDefinition = reqifFixture.getDefaultReqIFDefinitionModuleAndView(moduleB_Artifact.get().getUrl(), viewB_Uri);
		String completedPackageMetadataUri = reqifFixture.performPackageExport(viewProject.projectUrl, reqIfDefinition);

		byte[] zippedReqIFPackage = reqifFixture.getReqIFZipFromExportedPackage(completedPackageMetadataUri, viewProject.projectUrl);

		// The package is imported back into the project it came from, so artifacts are updated;
		// Source Tag must then hold its text.
		reqifFixture.importReqIFZipIntoProject(viewProject.projectUrl, zippedReqIFPackage, true /* allow errors */);

		Artifact artifact = reqifFixture.getArtifact(viewProject.projectUrl, "artifact 3");
		Map<String, String> attrValues = reqifFixture.getAttributeValues(artifact);
		String sourceTagValue = attrValues.get("Source Tag");
		assertNotNull(sourceTagValue);
		assertEquals("Source Tag Text", sourceTagValue);
	}

	public void testD9ReqifImportNoErrorsIfSameAsExistsInProject() throws Exception {

		// The project name gets the current time in milliseconds so each run gets a project of its
		// own.
		String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("Testing of Imports_Template", "Testing_of_Imports_Template.archive", "testDefect111292_" + String.valueOf(System.currentTimeMillis()));
		think();

		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "ReqIf_111.reqifz");
		// Errors are allowed; the test passes when the import finishes, with no check on what it
		// produced.
		reqifFixture.importReqIFZipIntoProject(projectUrl, reqIfZip, true /* allow errors */);

	}

	public void testImportExistingAttributeWithDifferentDatatype() throws Exception {
		String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("AE_ReqIF_Import_Testing -Template", "Testing_of_Imports_Template_2.archive", "testEscalation60115_" + String.valueOf(System.currentTimeMillis()));
		think();
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "ReqIf_111.reqifz");
		reqifFixture.importReqIFZipIntoProject(projectUrl, reqIfZip, true /* allow errors */);
	}

	public void testNoDupDatatypesForD9ReqifImportIntoEmptyProject() throws Exception {
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("111624_a.reqifz", true, false);
		Map<String, String> dataTypes = this.getResourcesTitles((String) fixtureData.createdProjects.get(0),
				"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeType>",
				new String[] { "dc:title",
				"owl:sameAs", "OPTIONAL owl:sameAs" }, null);

		List<String> existingNames = new ArrayList<String>(dataTypes.values());

		assertTrue(existingNames.contains("String"));
		//the bug is adding the same datatype (String) again
		assertFalse(existingNames.contains("String 2"));
	}

	public void testUniqueForeignIdsForArtifactWithEmbeddedHyperLink() throws Exception {
		Set<String> foreignIds = new HashSet<String>();
		boolean dupForeignId = false;

		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackageThenExportPackage("hrefreqif.reqifz");
		think();
		int wrapperFoundCnt = 0;
		int foreignIdsCnt = 0;
		requirementsFixture.setRepository(repository);

		ReqIfPackage reqIFPackage = fixtureData.reqIFPackages.get(0);

		// assert that those two artifacts with external id are extracted
		Collection<String> wrappedResources = reqIFPackage.getWrappedResourcesIds();

		// Exactly the two artifacts with an external id are wrapped; each id must then match a
		// spec object extension below.
		assertEquals(2, wrappedResources.size());
		assertNotNull(reqIFPackage.getSpecObjectExtensions());

		for (String wrapperResourceId : wrappedResources) {
			for (SpecObjectExtension specObjectExtension : reqIFPackage.getSpecObjectExtensions()) {
				if (wrapperResourceId.equals(specObjectExtension.getWrappedResourceID())) {
					wrapperFoundCnt++;
					break;
				}
			}
		}
		// assertSame on two ints autoboxes them; it passes only because small Integer values come
		// from the shared cache, so it compares like assertEquals here.
		assertSame(2, wrapperFoundCnt);

		List<String> foerignIdRefList = new ArrayList<String>();

		for (SpecObjectType specObjectType : reqIFPackage.getSpecObjectTypes()) {
			for (AttributeDefinition attributeDefinition : specObjectType.getAttributeDefinitions()) {
				// The match ignores case, so definitions differing only in case are all counted.
				if (attributeDefinition.getLongName().equalsIgnoreCase("ReqIF.ForeignID")) {
					foreignIdsCnt++;
					foerignIdRefList.add(attributeDefinition.getIdentifier());
				}
			}
		}
		for (SpecObject specObject : reqIFPackage.getSpecObjects()) {
			for (SpecObjectValue specObjectValue : specObject.getSpecObjectValues()) {
				// A ForeignID value is a duplicate when Set.add returns false; the break only
				// leaves the inner loop, so later spec objects are still scanned.
				if (specObjectValue.getTypeRef() != null && foerignIdRefList.contains(specObjectValue.getTypeRef()) && !foreignIds.add(specObjectValue.getValue())) {
					dupForeignId = true;
					break;
				}
			}

		}

		// Same boxing as above: 2 is in the Integer cache, so assertSame holds when the count is
		// 2.
		assertSame(2, foreignIdsCnt);
		assertFalse(dupForeignId);

	}

	public void testCheckReqIfDefinitionName() throws Exception {
		String jkeProjectUrl = reqifFixture.getSmallProject();
		ReqIFPackageDescriptor packageDescriptor = null;
		String changedTitle = "NewTitle";
		ReqIFDefinition defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinition();
		String completedPackageMetadataUri1 = reqifFixture.exportPackage(defaultReqIFDefinition, jkeProjectUrl);
		packageDescriptor = reqifFixture.retrievePackageDescriptorFromMetadataUri(completedPackageMetadataUri1, jkeProjectUrl);

		// Compares the default title up to its first space with the package title up to its first
		// dot; for "ReqIF Export" and "ReqIF.reqifz" both sides are "ReqIF". A title with no
		// space, or a package title with no dot, makes indexOf return -1 and substring throw.
		assertEquals(defaultReqIFDefinition.getTitle().substring(0, defaultReqIFDefinition.getTitle().indexOf(" ")), packageDescriptor.getPackageTitle()
				.substring(0, packageDescriptor.getPackageTitle().indexOf(".")));

		defaultReqIFDefinition.setTitle(changedTitle);

		String completedPackageMetadataUri2 = reqifFixture.exportPackage(defaultReqIFDefinition, jkeProjectUrl);

		packageDescriptor = reqifFixture.retrievePackageDescriptorFromMetadataUri(completedPackageMetadataUri2, jkeProjectUrl);

		// After the rename the whole new title must equal the package title before its first dot,
		// so a title holding a dot would not match.
		assertEquals(defaultReqIFDefinition.getTitle(), packageDescriptor.getPackageTitle()
				.substring(0, packageDescriptor.getPackageTitle().indexOf(".")));
	}

	@AcceptanceTest
	public void testImportAndExportOfHyperlinkToMissingTargetPreservesHref()
			throws Exception {
		// The package holds a primary text that links to an artifact which is not part of the package
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackageThenExportPackage("hrefToMissingArtifact.reqif");
		ReqIfPackage reqifPackage = returnData.reqIFPackages.get(0);

		// Verify the export populated the href during export
		SpecObject specObject = reqifPackage.getSpecObjects().iterator().next();
		// Fixed identifier of the predefined primary text attribute definition in the exported
		// package.
		String predefinedPrimaryTextAttrDefIdentifier = "_a81d169a-20c6-4a4c-a29d-6f506fee5728";
		String primaryTextValue = reqifFixture.getValueForSpecObjectAttribute(specObject, predefinedPrimaryTextAttrDefIdentifier);
		// The link target is not part of the package, so its href must come through the round trip
		// unchanged.
		assertTrue(primaryTextValue.contains("href=\"_1eb61edb-cbd6-47d3-b282-c38942af829c\""));
	}

	protected void setArtifactAttributeValue(String projectUrl, String configurationUrl, Artifact art, String attributeDef, String value)
			throws Exception {
		art.setAttrVal(new Attribute(attributeDef, value));
		RestMethodObject rmo = new RestMethodObject(configurationUrl, projectUrl);
		Model model = art.getModel();
		// System properties are removed from the model first; the update is expected to fail if
		// they are sent back.
		model = RequirementServiceTest.removeSystemPropertiesInOrderToUpdate(model, art.getUrl(), projectUrl, configurationUrl);
		BaseJenaServiceClient.updateModel(repository, rmo, art.getUrl(), HttpContentTypes.RdfXml.getMimeType(), model);
		// The update is checked right away, so a failed write does not show up later as a stale
		// value.
		assertEquals("Update should be SC_OK", 200, rmo.getResponseCode());

		think();
	}

	protected static String addOuterXhtmlElementsForPrimaryText(String text) {
		// Primary text is stored inside an XHTML div, so expected values are wrapped the same way
		// before comparing.
		return new StringBuilder("<div xmlns=\"http://www.w3.org/1999/xhtml\">").append(text).append("</div>").toString();
	}

	protected String createArtifact(String title, String textWithoutOuterXhtmlElements) throws Exception {
		return requirementsFixture.createExampleRequirement(title, addOuterXhtmlElementsForPrimaryText(textWithoutOuterXhtmlElements), getProject(), getCurrentConfiguration());
	}

	protected String getPrimaryText(String project, String artifact) throws Exception {
		String config = getDefaultConfiguration(project);
		String primaryTextUrl = requirementsFixture.getPredefinedPrimaryTextUrl(project, config);
		return requirementsFixture.getArtifactAttributeValue(artifact, primaryTextUrl);
	}

	protected String getPrimaryTextByArtifactTitle(String project, String title) throws Exception {
		Artifact art = reqifFixture.getArtifact(project, title);
		return getPrimaryText(project, art.getUrl());
	}

	protected void setPrimaryTextForArtifactWithTitle(String project, String title, String text) throws Exception {
		Artifact art = reqifFixture.getArtifact(project, title);
		String config = getDefaultConfiguration(project);
		String primaryTextUrl = requirementsFixture.getPredefinedPrimaryTextUrl(project, config);
		setArtifactAttributeValue(project, config, art, primaryTextUrl, addOuterXhtmlElementsForPrimaryText(text));
	}

	protected ServerSetupTestCase.ProjectCreationData exportArtifactsAndImportIntoANewProject(String project, String... artifacts)
			throws Exception {
		ReqIFDefinition def;
		String pkg;
		def = reqifFixture.getDefaultReqIFDefinition(artifacts);
		pkg = reqifFixture.exportPackage(def, project);
		// The third argument is true, as in the other calls passing allow errors, so the import
		// into the new project may report errors.
		return reqifFixture.createProjectAndImportPackage(pkg, project, true);
	}

	protected void exportArtifactsByTitleAndImportIntoProject(String fromProject, String toProject, String... titles)
			throws Exception {
		ReqIFDefinition def;
		String pkg;
		List<String> artifacts = new ArrayList<String>();
		for(String title : titles) {
			Artifact artifact = reqifFixture.getArtifact(fromProject, title);
			artifacts.add(artifact.getUrl());
		}
		def = reqifFixture.getDefaultReqIFDefinition(artifacts);
		pkg = reqifFixture.exportPackage(def, fromProject);
		// The export is downloaded and imported into an existing project, so matching artifacts
		// there are updated, not created.
		reqifFixture.downloadPackageAndImport(pkg, fromProject, toProject, true);
	}

	/**
	 * During update, the id attribute of p elements is treated as meta data and differences in it are ignored.
	 * 
	 * The test creates three artifacts whose primary text holds a paragraph with an id attribute,
	 * exports them and imports them into a new project.
	 * In the new project the first artifact gets a different text and the second a different text
	 * with a b xhtml tag inside the paragraph. The third artifact does not vary.
	 * The three artifacts are then exported again and imported into the project that first
	 * exported them.
	 * 
	 * The first two artifacts should be updated, while the third should keep the paragraph id
	 * it was originally created with.
	 */
	@AcceptanceTest
	public void testUpdateIgnoresParagraphAttributeDifferences() throws Exception {
		String project1 = getProject();
		String art1 = createArtifact("art1", "<p id=\"_1001\">foo</p>");
		String art2 = createArtifact("art2", "<p id=\"_1002\">foo</p>");
		String art3 = createArtifact("art3", "<p id=\"_1003\">foo</p>");

		ServerSetupTestCase.ProjectCreationData newProject = exportArtifactsAndImportIntoANewProject(project1, art1, art2, art3);
		String project2 = newProject.projectUrl;
		setPrimaryTextForArtifactWithTitle(project2, "art1", "<p id=\"_1001\">bar</p>");
		setPrimaryTextForArtifactWithTitle(project2, "art2", "<p id=\"_1002\">f<b>oo</b></p>");
		// The import into the new project drops the p id, so art3 has no id here while art1 and
		// art2 are given texts that still carry theirs.
		assertEquals(addOuterXhtmlElementsForPrimaryText("<p>foo</p>"), getPrimaryTextByArtifactTitle(project2, "art3"));

		exportArtifactsByTitleAndImportIntoProject(project2, project1, "art1", "art2", "art3");

		// The reads below resolve against the first project's default configuration, not the one
		// left from the second project.
		setCurrentConfiguration(getDefaultConfiguration(project1));
		// Once the text differs, the update replaces it and the imported text carries no p id.
		assertEquals(addOuterXhtmlElementsForPrimaryText("<p>bar</p>"), getPrimaryText(project1, art1));
		assertEquals(addOuterXhtmlElementsForPrimaryText("<p>f<b>oo</b></p>"), getPrimaryText(project1, art2));
		// art3's text matched in both projects apart from the p id, so the update left it alone
		// and the original id stays.
		assertEquals(addOuterXhtmlElementsForPrimaryText("<p id=\"_1003\">foo</p>"), getPrimaryText(project1, art3));
	}

	/**
	 * Exports a module that references an attribute definition which is deleted afterwards.
	 * 
	 * The test first exports the artifacts of a module that has a 'Status' attribute, then deletes
	 * that attribute definition and exports the module again.
	 * 
	 * The test asserts that the GET on the deleted attribute definition returns 410 Gone.
	 * The test then asserts that the second export still completes.
	 */
	@AcceptanceTest
	public void testExportModuleWithDeletedAttributeReference()
			throws Exception {
		String agileProjectUrl = reqifFixture.getAgileProjectCreateIfNotExist();
		String attrDefToDelete = reqifFixture.fetchTypeByName("Status", agileProjectUrl, getCurrentConfiguration());

		// all of the below is to get a module that has a 'Status' attribute.
		requirementsFixture.setRepository(repository);
		// The query is capped at 512 results; if no module with a Status value is among them, the
		// assert below fails.
		QueryResults queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture
				.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, agileProjectUrl) + "#" + RRMType.ArtifactFormats.Module
				.getName() + "> and jazz:resourceContext=<" + agileProjectUrl + ">", null, null, 512, repository, new RestMethodObject(
						getCurrentConfiguration()));

		String moduleUri = null;
		for (Result result : queryResults.getResults()) {
			assertNotNull(result);
			String candidateUri = result.getBindingByName("resource").getUri();
			RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
			byte[] resource = ResourceServiceClient.getResource(candidateUri, repository, rmo);
			assertEquals(200, rmo.getResponseCode());
			Model model = reqifFixture.getModel(new ByteArrayInputStream(resource));
			Artifact moduleResource = Artifact.fromModel(model, candidateUri);
			// Only a module that holds a value for the attribute makes the later export reference
			// a deleted definition.
			if (moduleResource.getAttributeIfExists(attrDefToDelete) != null) // found a module with an instance of that
																				// attribute definition
			{
				moduleUri = candidateUri;
				break;
			}
		}
		// Without such a module the test would export nothing that refers to the deleted
		// attribute.
		assertNotNull("No modules with Status data found", moduleUri);
		// done finding a module with a 'Status' attribute.

		// now try the export
		ReqIFDefinition defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinition(moduleUri);
		String completedPackageMetadataUri = reqifFixture.exportPackage(defaultReqIFDefinition, agileProjectUrl);
		assertNotNull("ReqIF Package was not properly exported", completedPackageMetadataUri);

		// OK now delete the attribute
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		reqifFixture.doDelete(repository, rmo, attrDefToDelete);
		// The delete must succeed, or the second export would not exercise the deleted reference.
		assertEquals(200, rmo.getResponseCode());
		// can not retrieve it now
		rmo = new RestMethodObject(getCurrentConfiguration());
		// Confirms the definition is gone (410) before the second export runs.
		reqifFixture.doGet(rmo, attrDefToDelete, 410);

		// now export the package again .. make sure you get the full package !
		defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinition(moduleUri);
		// The definition is rebuilt so the export refers to the module as it is after the delete.
		completedPackageMetadataUri = reqifFixture.exportPackage(defaultReqIFDefinition, agileProjectUrl);
		assertNotNull("ReqIF Package was not properly exported", completedPackageMetadataUri);
	}
}
