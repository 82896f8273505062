package com.ibm.rdm.client.api.tests.reqif;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.client.api.tests.fixture.IOperationsFixture;
import com.ibm.rdm.client.api.tests.fixture.OperationsFixture;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.client.api.tests.modules.ModuleFixture;
import com.ibm.rdm.client.api.tests.requirements.RequirementFixture;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.Folder;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.WrappedResource;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.ObjectType;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Acceptance tests that import ReqIF packages into fresh projects, then verify the resulting
 * artifacts, types, modules and folders by querying the server or exporting the package again.
 */
public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase { 

	ExtendedReqIFFixture reqifFixture = null;
	
	private ModuleFixture modules;
	private RequirementFixture requirementsFixture;

	public void testCollectionTagUpdate() throws Exception {
		
		// The test walks through three package versions, collectionTagView, collectionTagView2 and
		// collectionTagView3, in order. Each reimport must add tags to feature1 rather than
		// replace them, so its tag count goes 1, 2, 3. The collection grows from 1 to 2 artifacts
		// and stays at 2 on the third import.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("collectionTagView.reqifz", true, false);
			
		String projectUrl = fixtureData.createdProjects.get(0);
		// wait for search index to update
		think();
		
		// The title pattern "feature1*" is a prefix match and the result limit is 512, so any
		// later fixture that adds a second title beginning with feature1 breaks the single-result
		// assertion.
		QueryResults queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
			 + RRMType.ArtifactFormats.Text.getName() + "> and " 
			 + "jazz:resourceContext=<" + projectUrl + "> and "
			 + "dc:title=\"" + "feature1*" + "\"", null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		String feature1 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		// lets describe the feature1 resource to determine its tags
		DescribeResult describeResource = QueryServiceClient.describeResource(feature1, repository, new RestMethodObject());
		DescribeEntry[] describeEntries = describeResource.getDescribeEntries("tag");
		assertEquals(1, describeEntries.length);
		
		// lets look at the collection which was imported at the same time.
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Collection.getName() + "> and " 
				 + "jazz:resourceContext=<" + projectUrl + "> and "
				 + "dc:title=\"" + "collection1*" + "\"", null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		String collection1 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		// determine the number of artifacts in the collection
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		byte[] resource = ResourceServiceClient.getResource(collection1, repository, rmo );
		assertEquals(200,rmo.getResponseCode());
		Model model = reqifFixture.getModel(new ByteArrayInputStream(resource));
		Artifact collection1Artifact = Artifact.fromModel(model, collection1);
		int numArtifactsInCollection = collection1Artifact.getContainedArtifacts().size();
		assertEquals(1, numArtifactsInCollection);
		
		// reimport with the second package
		reqifFixture.uploadAndImport("collectionTagView2.reqifz", projectUrl, true);
		// wait for search index to update
		think();
		
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Text.getName() + "> and " 
				 + "jazz:resourceContext=<" + projectUrl + "> and "
				 + "dc:title=\"" + "feature1*" + "\"", null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		feature1 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		// lets describe the feature1 resource to determine its tags
		describeResource = QueryServiceClient.describeResource(feature1, repository, new RestMethodObject());
		describeEntries = describeResource.getDescribeEntries("tag");
		// The second package adds a tag to feature1, and the first tag must survive the reimport,
		// giving 2.
		assertEquals(2, describeEntries.length);
		
		// lets look at the collection which was imported at the same time.
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Collection.getName() + "> and " 
				 + "jazz:resourceContext=<" + projectUrl + "> and "
				 + "dc:title=\"" + "collection1*" + "\"", null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		collection1 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		// determine the number of artifacts in the collection
		rmo = new RestMethodObject(getCurrentConfiguration());
		resource = ResourceServiceClient.getResource(collection1, repository, rmo );
		assertEquals(200,rmo.getResponseCode());
		model = reqifFixture.getModel(new ByteArrayInputStream(resource));
		collection1Artifact = Artifact.fromModel(model, collection1);
		numArtifactsInCollection = collection1Artifact.getContainedArtifacts().size();
		// The reimport also extends the collection that already exists, so exactly one collection
		// still matches and it now holds two artifacts.
		assertEquals(2, numArtifactsInCollection);

		// reimport with the third package
		reqifFixture.uploadAndImport("collectionTagView3.reqifz", projectUrl, true);
		// wait for search index to update
		think();
		
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Text.getName() + "> and " 
				 + "jazz:resourceContext=<" + projectUrl + "> and "
				 + "dc:title=\"" + "feature1*" + "\"", null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		feature1 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		// lets describe the feature1 resource to determine its tags
		describeResource = QueryServiceClient.describeResource(feature1, repository, new RestMethodObject());
		describeEntries = describeResource.getDescribeEntries("tag");
		// After the third import feature1 carries all three tags, which shows that tags build up
		// across every reimport.
		assertEquals(3, describeEntries.length);

		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Text.getName() + "> and " 
				 + "jazz:resourceContext=<" + projectUrl + "> and "
				 + "dc:title=\"" + "feature2*" + "\"", null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		String feature2 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		// lets describe the feature2 resource to determine its tags
		describeResource = QueryServiceClient.describeResource(feature2, repository, new RestMethodObject());
		describeEntries = describeResource.getDescribeEntries("tag");
		assertEquals(2, describeEntries.length);
		
		// lets look at the collection which was imported at the same time.
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Collection.getName() + "> and " 
				 + "jazz:resourceContext=<" + projectUrl + "> and "
				 + "dc:title=\"" + "collection1*" + "\"", null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		collection1 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		// determine the number of artifacts in the collection
		rmo = new RestMethodObject(getCurrentConfiguration());
		resource = ResourceServiceClient.getResource(collection1, repository, rmo );
		assertEquals(200,rmo.getResponseCode());
		model = reqifFixture.getModel(new ByteArrayInputStream(resource));
		collection1Artifact = Artifact.fromModel(model, collection1);
		numArtifactsInCollection = collection1Artifact.getContainedArtifacts().size();
		// The third package adds nothing to the collection, so its count stays at 2.
		assertEquals(2, numArtifactsInCollection);
	}
	
	@AcceptanceTest
	public void testRecreateModule() throws Exception {
		// Importing a package that has not changed must report every module and type as unchanged
		// and create nothing new.
		uploadSameReqIFTwice("mod1_initial.reqifz");
	}
	
	@AcceptanceTest
	public void testRecreateModulesAMR() throws Exception {
		uploadSameReqIFTwice("amr1.reqifz");
	}
	
	@AcceptanceTest
	public void testRecreateModulesAndTypesUC() throws Exception {
		uploadSameReqIFTwice("uc1.reqifz");
	}

	@AcceptanceTest
	@MigrationAnnotation
	public void testNewAttributeDatatypeAfterImport() throws Exception {
		
		// In migration mode the import must also yield one more data type, "User 2", on top of the
		// five declared in newTypes.reqif.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("newTypes.reqif", true, isMigration());
		
		String projectUrl = fixtureData.createdProjects.get(0);
		think();
		
		List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList("MyBoolean","MyFloat","MyInteger","MyString", "MyUser"));
		if(isMigration()){
			expectedTypeNamesAfterImport.add("User 2");
		}
				
		Map<String, String> dataTypes = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeType>", new String[] {"dc:title", "owl:sameAs", "OPTIONAL owl:sameAs"}, "sameAs");
		List<String> existingNames = new ArrayList<String>(dataTypes.values());
		// Both lists are sorted before comparing because the query returns titles in no fixed
		// order. The assertion then checks the exact set, so a missing or extra type fails.
		Collections.sort(existingNames);
		Collections.sort(expectedTypeNamesAfterImport);
		assertEquals(expectedTypeNamesAfterImport,existingNames);
	}
	
	/**
	 * Records the modules, artifact types, attribute definitions and data types created by the
	 * first import, then imports the same file again. The report must list each recorded resource
	 * with one of the given "unchanged" messages. Data types may also be matched to an existing
	 * global type instead.
	 */
	private void uploadSameReqIFTwice(String reqifFile) throws Exception {
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage(reqifFile, true, false);
		String projectUrl = fixtureData.createdProjects.get(0);
		think();
		Map<String, String> modules = getResources(projectUrl, "rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Module.getName() + ">", null, null);
		Map<String, String> objectTypes = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/ObjectType>", null, null);
		Map<String, String> attributeDefinitions = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", new String[]{"owl:sameAs", "OPTIONAL owl:sameAs"}, "sameAs");
		Map<String, String> dataTypes = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeType>", new String[]{"owl:sameAs", "OPTIONAL owl:sameAs"}, "sameAs");
		// The snapshots above must be taken before this reimport, because the report is checked
		// against what the first import created.
		String reqIFPackageMetadataUri = reqifFixture.uploadAndImport(reqifFile, projectUrl, true);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		checkReport(report, modules, "module", new String[] {"Specification unchanged; ignoring."});
		checkReport(report, objectTypes, "Artifact Types", new String[] {"Type unchanged; ignoring."});
		checkReport(report, attributeDefinitions, "attribute definitions", new String[] {"Type unchanged; ignoring."});
		checkReport(report, dataTypes, "Data Types", new String[] {"Type unchanged; ignoring.", "Type matches existing global type"});
	}

	
	@AcceptanceTest
	public void testExternalLinksWithNoScheme() throws Exception {
		// These link targets must survive the import as they are, including a malformed URL and an
		// unknown scheme; none of them may be rewritten or dropped.
		String[] expectedUrlsAfterImport = new String[] {"http://www.example.com", "http://weu:/hweuiodhwiodwehj:''''dedediwehjwioh", "ioweru://juuerhfuiehfeui.com", "http://www.vendor-site.example/"};
		
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		String projectUrl = theProject.projectUrl;
		
		reqifFixture.importPackageIntoProject(theProject, "ExternalLinks_reqif.reqifz", true, false);
		
		think();

		// now extract all link targets
		List<String> targets = reqifFixture.getLinkTargets(projectUrl);
		
		// Each expected target is removed exactly once, and the list must end up empty, so
		// duplicates and unexpected targets both fail. The size check first pins the total at
		// four.
		assertEquals(4, targets.size());
		for(String expected : expectedUrlsAfterImport) {
			assertTrue(targets.remove(expected));
			// Fails if the same URL appeared twice in the targets.
			assertFalse(targets.contains(expected));
		}
		assertTrue(targets.isEmpty());
	}

	
	/**
	 * Drops every "descriptors/" segment, so a descriptor URI maps to the URI under which the
	 * package content is stored.
	 */
	private String convertPackageDescriptorUriToStorageForm(String descriptorUri) {
		return descriptorUri.replace("descriptors/", "");
	}
	
	/**
	 * Import the reqif package - SimpleAttributeExport_Package1.reqifz then export the package back and 
	 * verify that the attributes are present and the default value for the attribute with type enumeration.
	 * Similarly Import the reqif package - SimpleAttributeExport_Package2.reqifz then export the package back and 
	 * verify that the attributes are present and the default value for the attribute with type enumeration.
	 */
	@AcceptanceTest
	public void testSimpleImport_ImportSimplePackages() throws Exception {
		String attributeDefinitionUrl = null;
		
		final ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		String projectUrl = theProject.projectUrl;
		
		// import the first package
		ReqIFFixture.FixtureData firstImportResult = reqifFixture.importPackageThenExportPackage("SimpleAttributeExport_Package1.reqifz", theProject);
		
		// Importing into an existing project must not create a new one, so the first created
		// project is the one passed in.
		assertEquals(theProject.projectUrl, firstImportResult.createdProjects.get(0));
		
		// The attribute definition URL is looked up once and reused after the second import. This
		// assumes the second package updates this definition instead of creating a new one.
		attributeDefinitionUrl = reqifFixture.fetchTypeByName("CUSTOM_ENUM_ATTRIBUTE", projectUrl, theProject.configurationUrl);
		
		//verify the value of default value is persisted
		verifyDefaultValue(attributeDefinitionUrl, "VALUE_1");
		
		//verify that attribute exists in the Artifact 1
		Optional<Artifact> artifact1A = reqifFixture.getArtifactByTitle(projectUrl, "Artifact 1");
		assertTrue(artifact1A.isPresent());
		List<Attribute> attributes1 = artifact1A.get().getAttributes(attributeDefinitionUrl);
		assertEquals( 1, attributes1.size());
		
		//verify that attribute exists in the Artifact 2
		Optional<Artifact> artifact2A = reqifFixture.getArtifactByTitle(projectUrl, "Artifact 2");
		assertTrue(artifact2A.isPresent());
		List<Attribute> attributes2 = artifact2A.get().getAttributes(attributeDefinitionUrl);
		assertEquals( 1, attributes2.size());
		
		// import the second package
		reqifFixture.importPackageThenExportPackage("SimpleAttributeExport_Package2.reqifz", theProject);
		
		//verify the value of default value is persisted
		verifyDefaultValue(attributeDefinitionUrl, "VALUE_1");
		
		//verify that attribute exists in the Artifact 1
		Optional<Artifact> artifact1B = reqifFixture.getArtifactByTitle(projectUrl, "Artifact 1");
		assertTrue(artifact1B.isPresent());
		List<Attribute> attributes1B = artifact1B.get().getAttributes(attributeDefinitionUrl);
		assertEquals( 1, attributes1B.size());
		
		//verify that attribute exists in the Artifact 2
		Optional<Artifact> artifact2B = reqifFixture.getArtifactByTitle(projectUrl, "Artifact 2");
		assertTrue(artifact2B.isPresent());
		List<Attribute> attributes2B = artifact2B.get().getAttributes(attributeDefinitionUrl);
		assertEquals( 1, attributes2B.size());		  
	}


	@AcceptanceTest
	public void testSectionNumbersOnReimport() throws Exception {
		ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();
		
		// initial import
		reqifFixture.importPackageIntoProject(projectA, "DOORS-headings.reqifz", true, false);
		
		// reimport
		reqifFixture.importPackageIntoProject(projectA, "DOORS-headings.reqifz", true, false);
		
		// determine the module in the project
		String projectUrl = projectA.projectUrl;
		QueryResults queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Module.getName() + ">", null, null, 512, repository, createProjectContextRMO(projectUrl ));
		assertEquals(1, queryResults.getResults().size());
		String moduleUri = queryResults.getResults().get(0).getBindingByName("resource").getUri();

		// determine the module structure and verify sections numbers of some artifacts
		Module module = modules.getModule(moduleUri, null, new StatusCodeExpectation( HttpURLConnection.HTTP_OK ));
		Binding moduleStructure = modules.getBinding( module.getStructure().getUrl(), new StatusCodeExpectation( HttpURLConnection.HTTP_OK ));
		
		// The expected structure is five top-level sections; the children of section 1 and section
		// 5 are numbered "1.1" to "1.4" and "5.2".
		assertEquals(5, moduleStructure.getChildren().size());
		
		Binding binding1 = moduleStructure.getChildren().get(0);
		assertEquals("1", binding1.getSection());
		// Check sub sections 1
		Binding binding1_1 = binding1.getChildren().get(0);
		Binding binding1_4 = binding1.getChildren().get(3);
		assertEquals("1.1", binding1_1.getSection());
		assertEquals("1.4", binding1_4.getSection());
		
		Binding binding5 = moduleStructure.getChildren().get(4);
		assertEquals("5", binding5.getSection());
		// Check sub sections 5
		Binding binding5_2 = binding5.getChildren().get(1);
		assertEquals("5.2", binding5_2.getSection());
	}
	
	@AcceptanceTest
	public void testFolderRenameAndExport() throws Exception{
		
		String originalName = "OriginalFolderNameBAD";
		String testFolder = createFolder(null, originalName);
		think();
		
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(), getCurrentConfiguration());
		String type = createSimpleObjectType(typeSystem,"TestRequirement", new ServerTestCase.AttributeTypeValueObject[]{}, "en");
		IOperationsFixture operationsFixture = new OperationsFixture(this);
		String newReq = operationsFixture.createRequirementInFolder(repository,getProject(),"Sue", type, testFolder, HttpURLConnection.HTTP_CREATED);
		
		RestMethodObject restMethodObject = new RestMethodObject(getCurrentConfiguration());
		//Get the folder from server
		com.ibm.rdm.fronting.server.common.folder.Folder testFolderFolder = FolderServiceClient.getFolder(testFolder, requirementsRepository, restMethodObject);
		
		// The folder is renamed on the server before the export, and the export must use the new
		// name, not the one given at creation.
		testFolderFolder.setTitle("NewFolderNameGOOD");
		
		FolderServiceClient.updateFolder(testFolderFolder, requirementsRepository, restMethodObject);
		
		testFolderFolder = FolderServiceClient.getFolder(testFolder, requirementsRepository, restMethodObject);
		
		ReqIFDefinition defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinition(new String[]{newReq});
		String exportedPackageUri = reqifFixture.exportPackage(defaultReqIFDefinition,getProject());
		assertNotNull(exportedPackageUri);
		byte[] downloadedGzippedPackage = reqifFixture.downloadPackageContents(exportedPackageUri,getProject());
		assertNotNull(downloadedGzippedPackage);
		assertTrue(downloadedGzippedPackage.length > 1);
		
		byte[] unzippedBytesForReqifPackage = ReqIFFixture.getUnzippedBytesForReqifPackage(downloadedGzippedPackage);
		// The package content is decoded with the platform default charset.
		ReqIfPackage reqIfPackage = reqifFixture.getReqIfModelFromString(new String(unzippedBytesForReqifPackage));
		Map<String, Folder> folders = reqIfPackage.getFolder();
		boolean foundFolder = false;
		// The package must contain at least one folder whose long name equals the new title; other
		// folders in the package are ignored.
		for(String s : folders.keySet()){
			Folder currFolder = folders.get(s);
			if(currFolder.getLongName().equals("NewFolderNameGOOD")){
				foundFolder = true;
			}
		}
		assertTrue(foundFolder);
		
	}
	
	@AcceptanceTest
	public void testOLETypeInterpretation() throws Exception {
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackageThenExportPackage("OLEPreviewRenderTest.reqifz");
		
		think();
		
		ReqIfPackage reqifPackage = fixtureData.reqIFPackages.get(0);
		// The OLE object in the package must come back from the round trip with content type
		// text/rtf.
		WrappedResource wrappedResource = reqifPackage.getWrappedResource("OLE_ca0cc75b-ae01-bce5-9b45-9b6396da4e59.1.ole");
		assertNotNull(wrappedResource);
		assertEquals("text/rtf", wrappedResource.getWrappedResourceContentType());
	}


	@AcceptanceTest
	public void testImportOnlyAddsAttributesToArtifactTypes() throws Exception {
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		
		// initial import
		reqifFixture.importPackageIntoProject(theProject, "artifact type T1 with attrs A and B.reqifz", true, false);
		// reimport which adds attribute C, it should not remove A and B
		reqifFixture.importPackageIntoProject(theProject, "artifact type T1 with attrs A and C.reqifz", true, false);

   		// test resulting attrdefs
		Artifact artifact1 = reqifFixture.getArtifact(theProject.projectUrl, "Artifact 1");
		ObjectType t1 = reqifFixture.getFirstObjectType(artifact1);
		List<String> attrdefTitles = reqifFixture.getAttributeTitles(t1);
		assertTrue(attrdefTitles.contains("A"));
		assertTrue(attrdefTitles.contains("B"));
		assertTrue(attrdefTitles.contains("C"));
	}
}
