package com.ibm.rdm.client.api.tests.migration_doors;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.reqif.ExtendedReqIFFixture;
import com.ibm.rdm.client.api.tests.reqif.ReqIFFixture;
import com.ibm.rdm.client.api.tests.reqif.ReqIfAcceptanceTestCase;
import com.ibm.rdm.client.api.tests.reqif.ReqIfProjectDescriptor;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MigrationAcceptanceTests extends ReqIfAcceptanceTestCase {
	
	private ReqIFFixture reqifFixture = null;

	/**
	 * toString gives the plural word passed to checkDroppedAttrDefs, "artifacts" or "modules",
	 * rather than the constant name.
	 */
	enum Artifact_Module { 
		ARTIFACT {
			public String toString() {
				return "artifacts";
			}				
		},
		MODULE {
			public String toString() {
				return "modules";
			}				
		};
	}
	
	@AcceptanceTest
	public void testAttrDefForTypeSys_ReportDropAttrDefs () throws Exception {
		
		// Imports a package into a project and verifies that the report lists the unused
		// artifact type and the dropped attribute definitions.
	
		String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("DroppedAttrDefReporting", "DroppedAttrDefReporting.archive", 
				new StringBuilder("MigrationTypeSysAttrDef_DroppedAttrDefReporting").append(String.valueOf(System.currentTimeMillis())).toString());
		
		think();
		
		Project project = getProjectByUrl(projectUrl);
		
		ServerSetupTestCase.ProjectCreationData pcd = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);	
		
		ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject (pcd, "_DroppedAttrDefReporting.xml", true, true, 
				"D9 Object Type", null);
		
		// Only the first package metadata is used; this import produces the report checked below.
		String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		// 1. The artifact type that has not been used.
		
		checkReportUnusedArtifactType(report, "/DroppedAttrDefReporting/Module1 - Object");
		
		// 2. The attribute definitions at the artifact level that have been dropped.
		
		checkDroppedAttrDefs(report, "_1_e0b05648-8f72-4f13-bc53-6fde72d2daaf", 
				new String[] {"MyInteger", "MyString", "MyReal", "MyDate", "MyBoolean"}, Artifact_Module.ARTIFACT);
		
		// Each artifact identifier is checked against its own list of dropped attribute
		// definitions.
		checkDroppedAttrDefs(report, "_2_bbfc9064-b36f-484d-b9d9-f4ce1d1f532c", 
				new String[] {"MyInteger", "MyString", "MyReal", "MyDate"}, Artifact_Module.ARTIFACT);
			
		checkDroppedAttrDefs(report, "_1_e0b05648-8f72-4f13-bc53-6fde72d2daaf", 
				new String[] {"MyReal", "MyDate"}, Artifact_Module.ARTIFACT);
		
	}
	
	
	/**
	* Import a package with 2 files
	* @throws Exception
	*/ 
	@AcceptanceTest
	public void testPackageWithTwoFiles() throws Exception {
		String filename = "TwoModulesNoLinks.migiz";
		// The 2 and 12 are the folder and artifact counts expected from this package.
		String reqIFPackageMetadataUri = importAndCheckFoldersAndArtifacts(filename, 2, 12, true /* assertNoErrors */);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		
		// One heading per imported file is expected, matching the 2 content configurations checked
		// below.
		assertEquals(2, getHeadingOccurences(report));
		
		String reqifDefinition = reqifFixture
				.getReqifDefinitionForPackageMetadata(reqIFPackageMetadataUri);
		// Get and load the reqifdefinition's model
		final byte[] resource = ResourceServiceClient.getResource(reqifDefinition,
				repository, new RestMethodObject(getCurrentConfiguration()));
		final ReqIFDefinition def = ReqIFDefinition.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));
		// The stored definition must hold one content configuration per file in the package.
		assertEquals(2, def.getContentConfigurations().size());
	}
	
	  
	/**
	* Import a package with 4 files
	* @throws Exception
	*/ 
	@AcceptanceTest
	public void testPackageWithFourFiles() throws Exception {
		String filename = "FourModulesNoLinks.migiz";
		String reqIFPackageMetadataUri = importAndCheckFoldersAndArtifacts(filename, 4, 50, true /* assertNoErrors */);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		
		assertEquals(4, getHeadingOccurences(report));
		
		String reqifDefinition = reqifFixture
				.getReqifDefinitionForPackageMetadata(reqIFPackageMetadataUri);
		// Get and load the reqifdefinition's model
		final byte[] resource = ResourceServiceClient.getResource(reqifDefinition,
				repository, new RestMethodObject(getCurrentConfiguration()));
		final ReqIFDefinition def = ReqIFDefinition.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));
		assertEquals(4, def.getContentConfigurations().size());
    }	

	/**
	* Import a package with folder nesting
	* @throws Exception
	*/ 
	@AcceptanceTest
	public void testPackageWithNestedFolder() throws Exception {
		String filename = "LotsOfNests.migiz";
		String reqIFPackageMetadataUri = importAndCheckFoldersAndArtifacts(filename, 4, 33, true /* assertNoErrors */);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		
		// The nested package gives 11 headings and 11 content configurations although only 4
		// folders are checked.
		assertEquals(11, getHeadingOccurences(report));
		
		String reqifDefinition = reqifFixture
				.getReqifDefinitionForPackageMetadata(reqIFPackageMetadataUri);
		// Get and load the reqifdefinition's model
		final byte[] resource = ResourceServiceClient.getResource(reqifDefinition,
				repository, new RestMethodObject(getCurrentConfiguration()));
		final ReqIFDefinition def = ReqIFDefinition.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));
		assertEquals(11, def.getContentConfigurations().size());
	}
	
	/**
	* Import a package and validate its import messages
	* @throws Exception
	*/ 
	@AcceptanceTest	
	public void testPackageImportMessages() throws Exception {
		
		String typesErrorMsg = "Type already exists with the RDF URI \"http://www.w3.org/2001/XMLSchema#float\" so imported type \"Real\" will not maintain RDF URI.";
		
		String filename = "testPackageImportMessages.migiz";
		String reqIFPackageMetadataUri = importAndCheckFoldersAndArtifacts(filename, 2, 6, true /* assertNoErrors */);
		
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		assertEquals(1, getHeadingOccurences(report));
		// Both module names must show in the report, including the copy.
		assertTrue(report.contains("Added Module : Copy of mod1"));
		assertTrue(report.contains("Added Module : mod1"));
		
		String moduleSection = getReportSection(report, "module");
		// The RDF URI message must show only in the types section, not the module section.
		assertFalse(moduleSection.contains(typesErrorMsg));
		
		String dataTypeSection = getReportSection(report, "types");
		assertTrue(dataTypeSection.contains(typesErrorMsg));
	}

	/**
	 * Import a migiz package and make sure that the report summary states the number of attribute
	 * definitions that the import added to the project.
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testPackageAttributeDefinitionCount() throws Exception {
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		
		// get all the attr defs before
		Map<String, String> attributeDefinitions = getResources(projectUrl, 
				"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", 
				new String []{"owl:sameAs", "OPTIONAL owl:sameAs"},
				null);
		// This baseline is taken before the import so the later count can be reduced to just what
		// the import added.
		int initialCount = attributeDefinitions.size();
		
		String filename = "MigrationAttrDefs.migiz";
		String reqIFPackageMetadataUri = importAndCheckFoldersAndArtifacts(filename, 1, 3, true /* assertNoErrors */, projectUrl);
		think();
		
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		assertEquals(1, getHeadingOccurences(report));
		
		String reqifDefinition = reqifFixture
				.getReqifDefinitionForPackageMetadata(reqIFPackageMetadataUri);
		// Get and load the reqifdefinition's model
		final byte[] resource = ResourceServiceClient.getResource(reqifDefinition,
				repository, new RestMethodObject(getCurrentConfiguration()));
		final ReqIFDefinition def = ReqIFDefinition.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));
		assertEquals(1, def.getContentConfigurations().size());
		
		// get all the attr defs after
		attributeDefinitions = getResources(projectUrl, 
				"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", 
				null,
				"sameAs");
		int totalCount = attributeDefinitions.size();
		// The difference is taken against the count read before the import. It is only right if
		// nothing else adds attribute definitions to this project in between.
		int importedCount = totalCount - initialCount;
		
		// The summary must state exactly the number of definitions that appeared in the project.
		checkReportSummary(report, new StringBuilder("Added ").append(importedCount).append(" Attribute Definitions").toString());
	}
	
	/**
	* Import a package that violates the fatal error rule 
	* that all the resources in one import need to be either all reqif or all migration.
	* @throws Exception
	*/ 
	@AcceptanceTest	
	public void testPackageWithFatalError() throws Exception {
		String filename = "FatalError.migiz";
		// Errors are expected here, so the import is not asserted to be error-free.
		String reqIFPackageMetadataUri = importAndCheckFoldersAndArtifacts(filename, 1, 7, false /* assertNoErrors */);
		
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		assertTrue(report.contains("Error : The import configuration is marked for Migration, while the package is marked "+
		"as a ReqIf package."));
	}
	
	/**
	 * Import a multi-file migiz package and check the import progress.
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testProgressForMultiFilePackage() throws Exception{
		byte[] migizZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/FourModulesNoLinks.migiz");
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, projectUrl);
		// The configuration must be marked as migration, since a migiz package is imported.
		configModel.setIsMigration(true);
		checkProgress(migizZip, "old_RRDGNoLinks.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, projectUrl);
	}
	
	/**
	 * Import a multi-file migiz package and make sure that all expected links are present.
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testMultifilePackageWithLinks() throws Exception{
		byte[] migizZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/MultipleModulesWithLinks.migiz");
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, projectUrl);
		configModel.setIsMigration(true);
		checkProgress(migizZip, "MultipleModulesWithLinks.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, projectUrl);

		// Check all links present
		int linksCount = reqifFixture.countQueryResults(
				"rdf:type=<" + RRMType.Link.toString() + "> and jazz:resourceContext=<" + projectUrl + ">");
		// 46 is the link count expected in this project after importing this package.
		assertEquals(46, linksCount);			
	}

	/**
	 * Import two migiz packages into the same project and check the attribute definitions
	 * of the module and of one of its artifacts.
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testRepeatedImportWithAttrDefScopedToModuleAndObject() throws Exception{
		byte[] migizZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/109376_module1.migiz");
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, projectUrl);
		configModel.setIsMigration(true);
		checkProgress(migizZip, "109376_module1.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, projectUrl);
		// The second package goes into the same project with the same migration configuration, so
		// the second import meets definitions left by the first.
		migizZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/109376_module2.migiz");
		checkProgress(migizZip, "109376_module2.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, projectUrl);

		Artifact artifact1 = reqifFixture.getArtifact(projectUrl, "Module 1");
		ObjectType t1 = reqifFixture.getFirstObjectType(artifact1);
		List<String> attrdefTitles = reqifFixture.getAttributeTitles(t1);
		assertTrue(attrdefTitles.contains("UserAttr1"));
		// A title with a " 2" suffix would mean the attribute definition was created a second time
		// instead of being reused.
		assertFalse(attrdefTitles.contains("UserAttr1 2"));
		
		artifact1 = reqifFixture.getArtifact(projectUrl, "Artifact 1_1");
		t1 = reqifFixture.getFirstObjectType(artifact1);
		attrdefTitles = reqifFixture.getAttributeTitles(t1);
		// The artifact-level type must keep the same attribute definition as the module.
		assertTrue(attrdefTitles.contains("UserAttr1"));
	}
	
	/**
	 * Import a multifile migiz package and check the attribute definitions of the module
	 * and of one of its artifacts.
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testMultifileImportWithAttrDefScopedToModuleAndObject() throws Exception{
		byte[] migizZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/109376_multifile.migiz");
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, projectUrl);
		configModel.setIsMigration(true);
		checkProgress(migizZip, "109376_multifile.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, projectUrl);

		Artifact artifact1 = reqifFixture.getArtifact(projectUrl, "Module 1");
		ObjectType t1 = reqifFixture.getFirstObjectType(artifact1);
		List<String> attrdefTitles = reqifFixture.getAttributeTitles(t1);
		assertTrue(attrdefTitles.contains("UserAttr1"));
		// The multi-file package must give the same result as the two separate imports in the test
		// above.
		assertFalse(attrdefTitles.contains("UserAttr1 2"));
		
		artifact1 = reqifFixture.getArtifact(projectUrl, "Artifact 1_1");
		t1 = reqifFixture.getFirstObjectType(artifact1);
		attrdefTitles = reqifFixture.getAttributeTitles(t1);
		assertTrue(attrdefTitles.contains("UserAttr1"));
	}
	

	/**
	 * Import two migiz packages with links and artifacts one after the other into the same
	 * project and check the number of links after each import.
	 * 
	 * @throws Exception
	 */
	 @AcceptanceTest
	 public void testReintroductionOfDoorsUriTwoImportsWith2WayLink() throws Exception {
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		// Importing single package
		importAndCheckFoldersAndArtifacts("_LinksAnd2Mod1.migiz", 1, 3, true, projectUrl);
		int linksCount = reqifFixture.countQueryResults(
				"rdf:type=<" + RRMType.Link.toString() + "> and jazz:resourceContext=<" + projectUrl + ">");
		// After the first package alone, the project holds 2 links.
		assertEquals(2, linksCount);
		
		// Importing the other package into the same project
		importAndCheckFoldersAndArtifacts("_LinksAnd2Mod2.migiz", 2, 6, true, projectUrl);
		linksCount = reqifFixture.countQueryResults(
				"rdf:type=<" + RRMType.Link.toString() + "> and jazz:resourceContext=<" + projectUrl + ">");
		// The second import brings the two-way links to 4.
		assertEquals(4, linksCount);
	 }

	 /**
	 * Import a multifile migiz package with links and artifacts into a project, then check
	 * the number of links.
	 * 
	 * @throws Exception
	 */
	 @AcceptanceTest
	 public void testReintroductionOfDoorsUriMultifileImport2WayLink() throws Exception {
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		importAndCheckFoldersAndArtifacts("LinksAnd2Mod.migiz", 2, 6, true, projectUrl);
		int linksCount = reqifFixture.countQueryResults(
				"rdf:type=<" + RRMType.Link.toString() + "> and jazz:resourceContext=<" + projectUrl + ">");
		// Importing both modules in one package must give the same 4 links as the two separate
		// imports.
		assertEquals(4, linksCount);
	 }

	 /**
	 * Import two migiz packages with one side links one after the other into the same
	 * project and check the number of links after each import.
	 * 
	 * @throws Exception
	 */
	 @AcceptanceTest
	 public void testReintroductionOfDoorsUriTwoImportsWith1WayLink() throws Exception {
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		
		// Importing single package
		importAndCheckFoldersAndArtifacts("OneWayLinkAnd2Mod1.migiz", 1, 3, true, projectUrl);
		int linksCount = reqifFixture.countQueryResults(
				"rdf:type=<" + RRMType.Link.toString() + "> and jazz:resourceContext=<" + projectUrl + ">");
		// After the first package, the project holds 2 links.
		assertEquals(2, linksCount);
		
		// Importing the other package into the same project
		importAndCheckFoldersAndArtifacts("OneWayLinkAnd2Mod2.migiz", 2, 6, true, projectUrl);
		linksCount = reqifFixture.countQueryResults(
				"rdf:type=<" + RRMType.Link.toString() + "> and jazz:resourceContext=<" + projectUrl + ">");
		// With one-way links the second import adds only one, for 3 in total.
		assertEquals(3, linksCount);
	 }

	 /**
	 * Import a multifile migiz package with one side links into a project, then check the
	 * number of links.
	 * 
	 * @throws Exception
	 */
	 @AcceptanceTest
	 public void testReintroductionOfDoorsUriMultifileImport1WayLink() throws Exception {
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		importAndCheckFoldersAndArtifacts("OneWayLinksAnd2Mod.migiz", 2, 6, true, projectUrl);
		int linksCount = reqifFixture.countQueryResults(
				"rdf:type=<" + RRMType.Link.toString() + "> and jazz:resourceContext=<" + projectUrl + ">");
		// The single multi-file import must match the 3 links of the two-step import.
		assertEquals(3, linksCount);
	 }
	 
	 /**
	  * Import a package into a new project, and verify that its external links (uris without 
	  * proper uri formatting - no scheme) are imported, and do not throw an exception.
	  * 
	  */
	 @AcceptanceTest
	 public void testExternalLinksWithNoScheme() throws Exception {
		 
		 // The external targets expected after the import.
		 String [] expectedUrlsAfterImport =
		 {"http://www.example.com",
		  "http://weu:/hweuiodhwiodwehj:''''dedediwehjwioh",
		  "ioweru://juuerhfuiehfeui.com",
		  "http://www.vendor.example/"};
		 
		 String projectUrl = reqifFixture.createProjectData().projectUrl;
		 
		 importAndCheckFoldersAndArtifacts("ExternalLinks_migiz.migiz", 1, 9, true, projectUrl);
		 List<String> targets = reqifFixture.getLinkTargets(projectUrl);
		 
		 // The expected URIs above plus doors:// URIs.
		 assertEquals(8, targets.size());
		 
		 // Checks to make sure that all the argument expected URIs are in the list, then removes them
		 for (String expected : expectedUrlsAfterImport)
		 {
			 // remove is true only if the target was present. The contains check after it fails if
			 // the same URI appeared more than once.
			 assertTrue(targets.remove(expected));
			 assertFalse(targets.contains(expected));
		 }
		 
		 // The only remaining targets should be the doors:// URIs 
		 for (String target : targets)
		 {
			// After the four expected URIs are removed, the other 4 of the 8 targets must all be
			// DOORS URIs.
			assertTrue(target.startsWith("doors://"));
		 }
	 }
	 
	 /**
	  * Import a package with pictures into a child stream and check that the images
	  * in the primary text can be retrieved.
	  */
	 public
	 void testImageImportInSecondaryStream() throws Exception {
		 ExtendedReqIFFixture extendedReqIFFixture = new ExtendedReqIFFixture(this);
		 ReqIfProjectDescriptor project = extendedReqIFFixture.createEmptyProject();
		 enableConfigurations (project.projectUrl);
		 String streamOne = createChildConfiguration (repository, getCurrentConfiguration(), "Stream1", false);
		 // The current configuration is switched before importing, so later reads and image
		 // fetches run against the child stream.
		 setCurrentConfiguration(streamOne);
		 extendedReqIFFixture.uploadAndImport("ModuleWithPictures.migiz", project.projectUrl, streamOne, true, true);
		 String jtsProjectUri = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(project.projectUrl);
		 String queryString = extendedReqIFFixture.buildPrimaryTextRetrievalQuery(jtsProjectUri);
		 
		 // The query is run in streamOne, where the import put the artifacts.
		 InputStream inputStream = getResource(buildQueryWithContext(queryString, project.projectUrl) , streamOne);
		 final QueryResultsParser qp = new QueryResultsParser(inputStream);
    	 final QueryResults queryResults = qp.getQueryResults();
    	 final List<Result> results = queryResults.getResults();
    	 for (Result curr : results){
    		String content = curr.getBindingByName("primaryText").getLiteral().getContent();
    		// Only results whose primary text mentions a png or jpg are checked; others are
    		// skipped.
    		if (content.contains("png") || content.contains("jpg")){
    			// The URL is cut from just after `src="` (5 characters, hence the +5) up to the
    			// closing `"/></div>`. Both markers must be in the primary text, or indexOf
    			// returns -1 and substring throws or cuts the wrong range.
    			String imageUrl = content.substring(content.indexOf("src=\"")+5, content.indexOf("\"/></div>"));
    			// Each imported image URL is expected to end with "?".
    			assertTrue (imageUrl.endsWith("?"));
    			// The image must be served with HTTP 200 in the same stream it was imported into.
    			assertEquals (200, getResourceResponse(imageUrl, streamOne).getResponseCode());
    		}
		 }
	 }
	 
	 /**
	  * Import the same migiz package into two streams of the same component.
	  * 
	  */
	 public
	 void testSameMigizIntoTwoStreams() throws Exception {
		 ExtendedReqIFFixture extendedReqIFFixture = new ExtendedReqIFFixture(this);
		 ReqIfProjectDescriptor project = extendedReqIFFixture.createEmptyProject();
		 enableConfigurations (project.projectUrl);
		 String streamOne = createChildConfiguration (repository, getCurrentConfiguration(), "Stream1", false);
		 String streamTwo = createChildConfiguration (repository, getCurrentConfiguration(), "Stream2", false);
		 setCurrentConfiguration(streamOne);
		 // Both streams get the same package. The test passes as long as neither import throws.
		 extendedReqIFFixture.uploadAndImport("StreamFail.migiz", project.projectUrl, streamOne, true, true);
		 // The current configuration must be switched before the second import so it lands in
		 // streamTwo.
		 setCurrentConfiguration(streamTwo);
		 extendedReqIFFixture.uploadAndImport("StreamFail.migiz", project.projectUrl, streamTwo, true, true);
	 }
	 
	 /**
	  * Import a package with link labels into a new project, and verify that the link label are stored correctly.
	  * This will also check that none of the target link are invalid.
	  * 
	  */
	 @AcceptanceTest
	 public void testMigrationLinkLabels() throws Exception {
		 // %d is replaced with the object number by String.format in the loop below.
		 final String doorsSourceUri = "doors://localhost:36677/?version=2&prodID=0&urn=urn:telelogic::1-57e8e9d751bb1301-O-%d-00000041";
		 final String doorsSourceLabel = "DOORS source %d";

		 // Initialise our expected mapping of link -> label
		 Map<String,String> expected = new HashMap<String,String>();
		 expected.put("http://www.bbc.co.uk", "External Link to BBC");
		 expected.put("https://www.vendor.example/", "External Link from Vendor");
		 // i runs 1 to 5, giving five DOORS URIs and labels whose number fills the %d in both
		 // format strings.
		 for (int i = 1; i<6; i++) {
			 expected.put(String.format(doorsSourceUri, i), String.format(doorsSourceLabel, i));
		 }
		 
		 String projectUrl = reqifFixture.createProjectData().projectUrl;

		 // Import the resources, no errors expected.
		 importAndCheckFoldersAndArtifacts("LinkLabelsForMigration_a.migiz", 1, 11, true /* assertNoErrors */, projectUrl);

		 // Retrieve the link labels from the package
		 Map<String,String> targets = reqifFixture.getLinkLabelAndTargets(projectUrl);
		 // 7 = the 2 external links plus the 5 DOORS links built in the loop above.
		 assertEquals(7, targets.size());

		 // Now checks to make sure that all the argument expected URIs have the correct labels, then removes them	 
		 for (Map.Entry<String,String> link : targets.entrySet()) {
			// remove returns null for a target not in the expected map, so an unexpected link
			// throws a NullPointerException and fails the test. Removing each match also means a
			// label is checked only once.
			assertTrue(expected.remove(link.getKey()).equals(link.getValue()));				
		 }
		 // An empty map proves every expected link was found. Together with the size check above,
		 // the import produced exactly the 7 expected links.
		 assertTrue(expected.isEmpty());
	 }
}
