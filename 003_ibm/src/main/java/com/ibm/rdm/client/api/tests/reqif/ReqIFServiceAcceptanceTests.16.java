package com.ibm.rdm.client.api.tests.reqif;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.fixture.LinkFixture;
import com.ibm.rdm.client.api.tests.requirements.RequirementFixture;
import com.ibm.rdm.client.api.tests.views.fixture.LinkByAttributeFixture;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelation;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {

	ExtendedReqIFFixture reqifFixture = null;
	private RequirementFixture requirementsFixture;

    /**
     * Test that when importing a package, info is set only if it is in the imported package.
     */
    @AcceptanceTest
    public void testImportOnlyModifiesValuesOfAttributesInThePackage() throws Exception {
        ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();

        // import 2 packages P1 & P2
        reqifFixture.importPackageIntoProject(theProject, "artifact with attrs A and B plus values.reqifz", true, false);
        reqifFixture.importPackageIntoProject(theProject, "artifact with attrs A and C plus values.reqifz", true, false);

        // check attributes are set by all packages
        Artifact artifact1 = reqifFixture.getArtifact(theProject.projectUrl, "Artifact 1");
        Map<String, String> attrValues = reqifFixture.getAttributeValues(artifact1);
        // "21" comes from the second package, showing the later import overwrote A.
        assertEquals("21", attrValues.get("A"));
        // B exists only in the first package and must survive the second import.
        assertEquals("12", attrValues.get("B"));
        assertEquals("23", attrValues.get("C"));
    }
    

    /**
     * Test that when importing a package, info is set only if it is in the imported package.
     */
    @AcceptanceTest
    public void testImportOnlyChangesPrimaryTextValuesIfInThePackage() throws Exception {
        ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();

        // import 2 packages P1 & P2
        reqifFixture.importPackageIntoProject(theProject, "artifact with text.reqif", true, false);
        // The second package has no primary text, so importing it must not clear the text set by
        // the first.
        reqifFixture.importPackageIntoProject(theProject, "artifact with no text.reqif", true, false);

        // check attributes are set by all packages
        Artifact artifact1 = reqifFixture.getArtifact(theProject.projectUrl, "Artifact 1");
        assertNotNull(artifact1);
        Map<String, String> attrValues = reqifFixture.getAttributeValues(artifact1);
        assertEquals("edited value", attrValues.get("Other Attribute"));

        // Importing a package with blank text must update the same artifact rather than create a
        // new one.
        reqifFixture.importPackageIntoProject(theProject, "artifact with blank text.reqif", true, false);

        // should have the same artifact
        Artifact updatedArtifact1 = reqifFixture.getArtifact(theProject.projectUrl, "");
        assertNotNull(updatedArtifact1);
        assertEquals(artifact1.getUrl(), updatedArtifact1.getUrl());
    }

    /**
     * Test that a link is exported for the source artifact in a project
     * @throws Exception
     */
    @AcceptanceTest
    public void testLinkIsExportedWithSourceArtifact() throws Exception{
        ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
        String projectUrl = theProject.projectUrl;
        // create 2 artifacts
        String sourceArtifact = requirementsFixture.createExampleRequirement("Source artifact", projectUrl, getCurrentConfiguration());
        String targetArtifact = requirementsFixture.createExampleRequirement("Target artifact", projectUrl, getCurrentConfiguration());

        // create link between them
        LinkFixture linkFixture = new LinkFixture(this);
        // Use the project's well-known "Link" type, looked up by its title in the current
        // configuration.
        String linkType = LinkByAttributeFixture.getLinkTypeByTitle(projectUrl, getCurrentConfiguration() ,RRMType.WellKnownLinkType.Link.name()).getUrl();
        linkFixture.createLink(linkType, sourceArtifact, targetArtifact, "link label", projectUrl, getCurrentConfiguration());
        ReqIFDefinition definition = reqifFixture.getDefaultReqIFDefinition();

       // A fresh content configuration restricted to the source artifact only; the link must still
       // be exported with it.
       ContentConfiguration config = new ContentConfiguration();
       // Add the configuration to the definition before filling it, then put the artifact into the
       // configuration.
       definition.getContentConfigurations().add(config);
       config.getArtifacts().add(sourceArtifact);

       //export from project
       String completedPackageMetadataUri = reqifFixture.exportPackage(definition, projectUrl);
       byte[] exportedPackageContents = reqifFixture.downloadPackageContents(completedPackageMetadataUri, projectUrl);
       // The downloaded package is zipped; unzip it before parsing the ReqIF model.
       byte[] unzippedBytesForReqifPackage = ReqIFFixture.getUnzippedBytesForReqifPackage(exportedPackageContents);
       // new String(byte[]) decodes with the platform default charset.
       ReqIfPackage reqIfPackage = reqifFixture.getReqIfModelFromString(new String(unzippedBytesForReqifPackage));

       // Exactly one relation is expected: the single link created above.
       assertEquals("should be one link", 1, reqIfPackage.getSpecRelations().size());
       Collection<SpecRelation> specRelation = reqIfPackage.getSpecRelations();
       Iterator<SpecRelation> iterator = specRelation.iterator();
       //check link details
       while (iterator.hasNext()) {
    	   SpecRelation spec = iterator.next();
    	   String source = spec.getSource();
    	   String targt = spec.getTarget();
    	   assertNotNull(source);
    	   assertNotNull(targt);
		
	}
       
   }

    public void testArtifactToArtifactLink() throws Exception {
        // Create a project in RDNG for import
        ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
        String projectUrl = theProject.projectUrl;

        // Import a reqif file that contains a Spec Relation
        reqifFixture.importPackageIntoProject(theProject, "ArtifactToArtifactLinkSource.reqifz", true, true);
        // think() runs before the first link query in each of these link tests, between the import
        // and the count.
        think();
        
        // Queries to query for the number of links present in RDNG
        StringBuilder queryStr = new StringBuilder(100);
        // Count links in this project only: resources that are part of the repository's links
        // container and whose resource context is the project URL.
        queryStr.append("dc:isPartOf=<").append(repository.getLinks20Url()).append(">");
        queryStr.append(" and jazz:resourceContext=<").append(projectUrl).append(">");
        QueryResults queryResults = QueryServiceClient.query(queryStr.toString(), null, null, 10, repository, new RestMethodObject(getCurrentConfiguration()));
        // The number of links that has imported. Only 1 in this case
        assertEquals(1, queryResults.getTotalResults());


        // Import the package holding the link target
        reqifFixture.importPackageIntoProject(theProject, "ArtifactToArtifactLinkTarget.reqifz", true, true);

        // Queries to query for the number of links
        queryStr = new StringBuilder(100);
        queryStr.append("dc:isPartOf=<").append(repository.getLinks20Url()).append(">");
        queryStr.append(" and jazz:resourceContext=<").append(projectUrl).append(">");
        queryResults = QueryServiceClient.query(queryStr.toString(), null, null, 10, repository, new RestMethodObject(getCurrentConfiguration()));
        
        // The number of links that has imported. Now we can see that we have 3 links present in RDNG
        assertEquals(3, queryResults.getTotalResults());
 }

    public void testArtifactToModuleLink() throws Exception {
        // Create a project in RDNG for import
        ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
        String projectUrl = theProject.projectUrl;

        // Import the package holding the link target
        reqifFixture.importPackageIntoProject(theProject, "ArtifactToModuleLinkTarget.reqifz", true, true);
        think();
        
        // Queries to query for the number of links present in RDNG
        StringBuilder queryStr = new StringBuilder(100);
        queryStr.append("dc:isPartOf=<").append(repository.getLinks20Url()).append(">");
        queryStr.append(" and jazz:resourceContext=<").append(projectUrl).append(">");
        QueryResults queryResults = QueryServiceClient.query(queryStr.toString(), null, null, 10, repository, new RestMethodObject(getCurrentConfiguration()));

        // No link has been imported yet
        assertEquals(-1, queryResults.getTotalResults());


        // Import the package holding the link source
        reqifFixture.importPackageIntoProject(theProject, "ArtifactToModuleLinkSource.reqifz", true, true);

        // Queries to query for the number of links imported.
        queryStr = new StringBuilder(100);
        queryStr.append("dc:isPartOf=<").append(repository.getLinks20Url()).append(">");
        queryStr.append(" and jazz:resourceContext=<").append(projectUrl).append(">");
        queryResults = QueryServiceClient.query(queryStr.toString(), null, null, 10, repository, new RestMethodObject(getCurrentConfiguration()));
        
        // The number of links that has imported. 1 link has been imported.
        assertEquals(1, queryResults.getTotalResults());
	 }

    public void testModuleToModuleLink() throws Exception {
        // Create a project in RDNG for import
        ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
        String projectUrl = theProject.projectUrl;

        // Import a reqif file that contains a Spec Relation
        reqifFixture.importPackageIntoProject(theProject, "ModuleToModuleLinkSource.reqifz", true, true);
        think();
        
        // Queries to query for the number of links present in RDNG
        StringBuilder queryStr = new StringBuilder(100);
        queryStr.append("dc:isPartOf=<").append(repository.getLinks20Url()).append(">");
        queryStr.append(" and jazz:resourceContext=<").append(projectUrl).append(">");
        QueryResults queryResults = QueryServiceClient.query(queryStr.toString(), null, null, 10, repository, new RestMethodObject(getCurrentConfiguration()));

        // The number of links that has imported. Only 1 in this case
        assertEquals(1, queryResults.getTotalResults());


        // Import the package holding the link target
        reqifFixture.importPackageIntoProject(theProject, "ModuleToModuleLinkTarget.reqifz", true, true);

        // Queries to query for the number of links imported.
        queryStr = new StringBuilder(100);
        queryStr.append("dc:isPartOf=<").append(repository.getLinks20Url()).append(">");
        queryStr.append(" and jazz:resourceContext=<").append(projectUrl).append(">");
        queryResults = QueryServiceClient.query(queryStr.toString(), null, null, 10, repository, new RestMethodObject(getCurrentConfiguration()));
        
        // The number of links that has imported. 3 links in total now.
        assertEquals(3, queryResults.getTotalResults());
	 }

    public void testCollectionToCollectionLink() throws Exception {
        // Create a project in RDNG for import
        ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
        String projectUrl = theProject.projectUrl;

        // Import a reqif file that contains a Spec Relation
        reqifFixture.importPackageIntoProject(theProject, "CollectionToCollectionLinkSource.reqifz", true, true);
        think();
        
        // Queries to query for the number of links present in RDNG
        StringBuilder queryStr = new StringBuilder(100);
        queryStr.append("dc:isPartOf=<").append(repository.getLinks20Url()).append(">");
        queryStr.append(" and jazz:resourceContext=<").append(projectUrl).append(">");
        QueryResults queryResults = QueryServiceClient.query(queryStr.toString(), null, null, 10, repository, new RestMethodObject(getCurrentConfiguration()));

        // The number of links that has imported. Only 1 in this case
        assertEquals(1, queryResults.getTotalResults());


        // Import the package holding the link target
        reqifFixture.importPackageIntoProject(theProject, "CollectionToCollectionLinkTarget.reqifz", true, true);

        // Queries to query for the number of links imported.
        queryStr = new StringBuilder(100);
        queryStr.append("dc:isPartOf=<").append(repository.getLinks20Url()).append(">");
        queryStr.append(" and jazz:resourceContext=<").append(projectUrl).append(">");
        queryResults = QueryServiceClient.query(queryStr.toString(), null, null, 10, repository, new RestMethodObject(getCurrentConfiguration()));
        
        // The number of links that has imported. 3 links in total now.
        assertEquals(3, queryResults.getTotalResults());
	 }

    public void testArtifactToCollectionLink() throws Exception {
        // Create a project in RDNG for import
        ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
        String projectUrl = theProject.projectUrl;

        // Import a reqif file that contains a Spec Relation
        reqifFixture.importPackageIntoProject(theProject, "ArtifactToCollectionLinkSource.reqifz", true, true);
        think();
        
        // Queries to query for the number of links present in RDNG
        StringBuilder queryStr = new StringBuilder(100);
        queryStr.append("dc:isPartOf=<").append(repository.getLinks20Url()).append(">");
        queryStr.append(" and jazz:resourceContext=<").append(projectUrl).append(">");
        QueryResults queryResults = QueryServiceClient.query(queryStr.toString(), null, null, 10, repository, new RestMethodObject(getCurrentConfiguration()));

        // The number of links that has imported. Only 1 in this case
        assertEquals(1, queryResults.getTotalResults());


        // Import the package holding the link target
        reqifFixture.importPackageIntoProject(theProject, "ArtifactToCollectionLinkTarget.reqifz", true, true);

        // Queries to query for the number of links imported.
        queryStr = new StringBuilder(100);
        queryStr.append("dc:isPartOf=<").append(repository.getLinks20Url()).append(">");
        queryStr.append(" and jazz:resourceContext=<").append(projectUrl).append(">");
        queryResults = QueryServiceClient.query(queryStr.toString(), null, null, 10, repository, new RestMethodObject(getCurrentConfiguration()));
        
        // The number of links that has imported. 2 links in total now.
        assertEquals(2, queryResults.getTotalResults());
	 }

    public void testModuleToCollectionLink() throws Exception {
        // Create a project in RDNG for import
        ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
        String projectUrl = theProject.projectUrl;

        // Import a reqif file that contains a Spec Relation
        reqifFixture.importPackageIntoProject(theProject, "CollectionToModuleLinkSource.reqifz", true, true);
        think();
        
        // Queries to query for the number of links present in RDNG
        StringBuilder queryStr = new StringBuilder(100);
        queryStr.append("dc:isPartOf=<").append(repository.getLinks20Url()).append(">");
        queryStr.append(" and jazz:resourceContext=<").append(projectUrl).append(">");
        QueryResults queryResults = QueryServiceClient.query(queryStr.toString(), null, null, 10, repository, new RestMethodObject(getCurrentConfiguration()));

        // The number of links that has imported. Only 1 in this case
        assertEquals(1, queryResults.getTotalResults());


        // Import the package holding the link target
        reqifFixture.importPackageIntoProject(theProject, "CollectionToModuleLinkTarget.reqifz", true, true);

        // Queries to query for the number of links imported.
        queryStr = new StringBuilder(100);
        queryStr.append("dc:isPartOf=<").append(repository.getLinks20Url()).append(">");
        queryStr.append(" and jazz:resourceContext=<").append(projectUrl).append(">");
        queryResults = QueryServiceClient.query(queryStr.toString(), null, null, 10, repository, new RestMethodObject(getCurrentConfiguration()));
        
        // The number of links that has imported. 2 links in total now.
        assertEquals(2, queryResults.getTotalResults());
	 }
    

    public void testModularReportStructure() throws Exception {
		// One package holding two modules and one artifact; its report must carry every top-level
		// section.
		final ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("TwoModuleOneArt.reqifz", false, false);
		// One metadata URI is recorded per imported package; this test uses the first.
		String reqifPackageMetadataUri = (String) returnData.reqIFPackageMetadatas.get(0);
		String report = this.getReport(reqifPackageMetadataUri, reqifFixture);
		String modularReportSummary = this.getReportSection(report, "Summary");
		assertNotNull(modularReportSummary);
		String modularReportDataTypes = this.getReportSection(report, "Data Types");
		assertNotNull(modularReportDataTypes);
		// check artifact types section is present
		String modularReportArtifactTypes = this.getReportSection(report, "Artifact Types");
		assertNotNull(modularReportArtifactTypes);
		// Check all modules are added
		String allModules = this.getReportSection(report, "module");
		assertNotNull(allModules);
		// Both modules appear as added on a first import into a new project.
		assertTrue(allModules.contains("Added Module : Module1"));
		assertTrue(allModules.contains("Added Module : Module2"));
		// Check artifacts not in module
		String modularReportArtifactsNotInModule = this.getReportSection(report, "Artifacts Not In Module");
		assertNotNull(modularReportArtifactsNotInModule);
		// Check Folders
		String modularReportFolder = this.getReportSection(report, "Folders");
		assertNotNull(modularReportFolder);
    }
    
    public void testSingularArtifactAddUpdateinModularReport() throws Exception {
		final ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("module_artifact.reqifz", false, false);
		String reqifPackageMetadataUri = (String) returnData.reqIFPackageMetadatas.get(0);
		String report = this.getReport(reqifPackageMetadataUri, reqifFixture);
		String modularReportSummary = this.getReportSection(report, "Summary");
		assertNotNull(modularReportSummary);
		// The summary text is singular for one artifact: "Added 1 Artifact".
		assertTrue(modularReportSummary.contains("Added 1 Artifact"));
		// Import a new reqif file with same artifacts
		reqifPackageMetadataUri = reqifFixture.uploadAndImport("module_artifactUpdate.reqifz", (String) returnData.createdProjects.get(0), false); 
		report = this.getReport(reqifPackageMetadataUri, reqifFixture);
		modularReportSummary = this.getReportSection(report, "Summary");
		assertNotNull(modularReportSummary);
		assertTrue(modularReportSummary.contains("Updated 1 Artifact"));
	}
    
    public void testModularReportOnModuleArtifactUpdate() throws Exception {
		// Import project with one module & 2 artifact within
		final ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("moduleartifact1.reqifz", false, false);
		String reqifPackageMetadataUri = (String) returnData.reqIFPackageMetadatas.get(0);
		String report = this.getReport(reqifPackageMetadataUri, reqifFixture);
		String modularReportSummary = this.getReportSection(report, "Summary");
		assertNotNull(modularReportSummary);
		// The plural form is used for two: "Added 2 Artifacts".
		assertTrue(modularReportSummary.contains("Added 2 Artifacts"));
		// check data types section is present
		String modularReportDataTypes = this.getReportSection(report, "Data Types");
		assertNotNull(modularReportDataTypes);
		// check artifact types section is present
		String modularReportArtifactTypes = this.getReportSection(report, "Artifact Types");
		assertNotNull(modularReportArtifactTypes);
		String allModules = this.getReportSection(report, "module");
		assertNotNull(allModules);
		assertTrue(allModules.contains("Added Module : mod1"));
		String modularReportFolder = this.getReportSection(report, "Folders");
		assertNotNull(modularReportFolder);
		// Import a new reqif file with modified module structure and artifacts
		reqifPackageMetadataUri = reqifFixture.uploadAndImport("moduleartifact2.reqifz",
				(String) returnData.createdProjects.get(0), false);
		report = this.getReport(reqifPackageMetadataUri, reqifFixture);
		modularReportSummary = this.getReportSection(report, "Summary");
		assertNotNull(modularReportSummary);
		assertTrue(modularReportSummary.contains("Updated 2 Artifacts"));
		// Check artifact types section lists both types
		modularReportArtifactTypes = this.getReportSection(report, "Artifact Types");
		assertNotNull(modularReportArtifactTypes);
		assertTrue(modularReportArtifactTypes.contains("_1b0f02f8-9d65-40a6-9ae8-fc0c9347eb6e"));
		assertTrue(modularReportArtifactTypes.contains("_cf6e959a-390c-4155-93b9-7bc910753f23"));
		// start and end are offsets into the current section; they are reused for the artifact
		// split further down, so both are reassigned before each use.
		int start = 0;
		int end = 0;
		int one = 0;
		int two = 0;
		// indexOf returns -1 when an id is absent, which would make substring throw; the contains
		// checks above guarantee both ids are present.
		one = modularReportArtifactTypes.indexOf("_1b0f02f8-9d65-40a6-9ae8-fc0c9347eb6e");
		two = modularReportArtifactTypes.indexOf("_cf6e959a-390c-4155-93b9-7bc910753f23");
		// Split the section at the two type ids
		if (one > two) {
			start = two;
			end = one;
		} else {
			start = one;
			end = two;
		}
		// Text before the first id is the entry of the type listed first, and text from the first
		// id up to the second is the entry of the type listed second; both entries must say the
		// type was unchanged.
		String artifactType1 =  modularReportArtifactTypes.substring(0,start);
		String artifactType2 = modularReportArtifactTypes.substring(start,end);
		assertTrue(artifactType1.contains("Type unchanged; ignoring."));
		assertTrue(artifactType2.contains("Type unchanged; ignoring."));
		// Check where we updated module 
		allModules = this.getReportSection(report, "module");
		assertNotNull(allModules);
		assertTrue(allModules.contains("Updated Module : mod1"));
		// The module must not be reported as unchanged once its structure changed.
		assertFalse(allModules.contains("Unchanged Module : mod1"));
		String artifactsInModule = this.getReportSection(report, "Artifacts");
		// Split the section at the two artifact ids
		one = artifactsInModule.indexOf("_a628c31d-2b75-4036-8eaf-7d6fa34d5d46");
		two = artifactsInModule.indexOf("_78276279-6236-476a-823f-8c93b7a867b2");
		if (one > two) {
			start = two;
			end = one;
		} else {
			start = one;
			end = two;
		}
		// These contains checks come after the indexOf calls, so a missing id shows up first as a
		// -1 offset and a substring exception rather than as this assertion failing.
		assertTrue(artifactsInModule.contains("_a628c31d-2b75-4036-8eaf-7d6fa34d5d46"));
		assertTrue(artifactsInModule.contains("_78276279-6236-476a-823f-8c93b7a867b2"));
		// The slice before the first artifact id and the slice between the two ids must each
		// report the artifact as imported into the module.
		String artifact1 =  artifactsInModule.substring(0,start);
		String artifact2 = artifactsInModule.substring(start,end);
		assertTrue(artifact1.contains("Successfully imported Artifact into module"));
		assertTrue(artifact2.contains("Successfully imported Artifact into module"));

		// Check the types section of the updated module
		String artifactTypesInModule = this.getReportSection(report.substring(report.indexOf("Updated Module : mod1"),report.indexOf("Artifacts Not In Module")), "Types");
		assertTrue(artifactTypesInModule.contains("_cf6e959a-390c-4155-93b9-7bc910753f23"));
		// The mod1 types section must name the type, mention the module, and report the type as
		// unchanged.
		assertTrue(artifactTypesInModule.contains("module"));
		assertTrue(artifactTypesInModule.contains("Type unchanged; ignoring."));
	}
    
    /**
     * Import modules from doors into a project, then import further packages into it.
     *
     */
    public void testModularReportStructureImportReqifFromDoors() throws Exception {
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		// import 1st reqif file
		ReqIFFixture.FixtureData returnData = reqifFixture.importPackageIntoProject(theProject, "OneModuleOneArtifact.reqifz", true, false);
		// Each import in this test is followed by think() before its report is read.
		this.think();
		String reqifPackageMetadataUri = (String) returnData.reqIFPackageMetadatas.get(0);
		String report = this.getReport(reqifPackageMetadataUri, reqifFixture);
		String modularReportSummary = this.getReportSection(report, "Summary");
		assertNotNull(modularReportSummary);
		// Check Data types section is present
		String modularReportDataTypes = this.getReportSection(report, "Data Types");
		assertNotNull(modularReportDataTypes);
		// check artifact types section is present
		String modularReportArtifactTypes = this.getReportSection(report, "Artifact Types");
		assertNotNull(modularReportArtifactTypes);
		// Check all modules are added
		String allModules = this.getALLModulesAndArtifactsFromReport(report);
		assertNotNull(allModules);
		assertTrue(allModules.contains("Added Module : Module1"));
		// Check artifacts within module
		String module = this.getModule(allModules, "Module1");
		assertNotNull(module);
		assertTrue(module.contains("Successfully imported Artifact into module"));
		String modularReportFolder = this.getReportSection(report, "Folders");
		assertNotNull(modularReportFolder);
		// Import reqif file with 2 modules & 3 artifacts
		ReqIFFixture.FixtureData returnDataAfterImportFromD9 = reqifFixture.importPackageIntoProject(theProject, "TwoModuleThreeArtifact.reqifz", true, false);
		this.think();
		reqifPackageMetadataUri = (String) returnDataAfterImportFromD9.reqIFPackageMetadatas.get(0);
		report = this.getReport(reqifPackageMetadataUri, reqifFixture);
		modularReportSummary = this.getReportSection(report, "Summary");
		assertNotNull(modularReportSummary);
		assertTrue(modularReportSummary.contains("Added 2 Artifacts"));
		// Only Module2 is new, hence "Added 1 Module".
		assertTrue(modularReportSummary.contains("Added 1 Module"));
		modularReportDataTypes = this.getReportSection(report, "Data Types");
		assertNotNull(modularReportDataTypes);
		// check artifact types section is present
		modularReportArtifactTypes = this.getReportSection(report, "Artifact Types");
		assertNotNull(modularReportArtifactTypes);
		// Check all modules are added and updated
		allModules = this.getALLModulesAndArtifactsFromReport(report);
		assertNotNull(allModules);
		assertTrue(allModules.contains("Updated Module : Module1"));
		assertTrue(allModules.contains("Added Module : Module2"));
		// Check artifacts within module
		module = this.getModule(allModules, "Module1");
		assertNotNull(module);
		assertTrue(module.contains("Successfully imported Artifact into module"));
		module = this.getModule(allModules, "Module2");
		assertNotNull(module);
		assertTrue(module.contains("Successfully imported Artifact into module"));
		modularReportFolder = this.getReportSection(report, "Folders");
		assertNotNull(modularReportFolder);
		// Import a simple file with module & its artifacts outside modules
		ReqIFFixture.FixtureData returnDataAfterImport = reqifFixture.importPackageIntoProject(theProject, "OneModuleOneStandaloneArtifact.reqifz", true, false);
		this.think();
		reqifPackageMetadataUri = (String) returnDataAfterImport.reqIFPackageMetadatas.get(0);
		report = this.getReport(reqifPackageMetadataUri, reqifFixture);
		modularReportSummary = this.getReportSection(report, "Summary");
		assertNotNull(modularReportSummary);
		assertTrue(modularReportSummary.contains("Added 2 Artifacts"));
		assertTrue(modularReportSummary.contains("Added 1 Module"));
		// Check data types are added
		modularReportDataTypes = this.getReportSection(report, "Data Types");
		assertNotNull(modularReportDataTypes);
		// Check artifact types are added
		modularReportArtifactTypes = this.getReportSection(report, "Artifact Types");
		assertNotNull(modularReportArtifactTypes);
		// Check all modules are added
		allModules = this.getALLModulesAndArtifactsFromReport(report);
		assertNotNull(allModules);
		assertTrue(allModules.contains("Added Module : Module3"));
		// Check artifacts within module
		module = this.getModule(allModules, "Module3");
		assertNotNull(module);
		assertTrue(module.contains("Successfully imported Artifact into module"));
		// Check artifacts NOT within module
		module = this.getModule(allModules, "Artifacts Not In Module");
		// Standalone artifacts report "Successfully imported Artifact", without "into module".
		assertTrue(module.contains("Successfully imported Artifact"));
		// Check Folders
		modularReportFolder = this.getReportSection(report, "Folders");
		assertNotNull(modularReportFolder);
    }
    
}
