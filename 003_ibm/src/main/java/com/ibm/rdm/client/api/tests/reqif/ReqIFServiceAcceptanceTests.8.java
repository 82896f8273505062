package com.ibm.rdm.client.api.tests.reqif;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.RequirementServiceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.types.TypeServiceTest;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMAlternateID;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.reqif.Folder;
import com.ibm.rdm.fronting.server.common.reqif.FolderHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Acceptance tests for ReqIF import and export against a live repository. Most tests import a
 * package into one project, export it, re-import it into a second project, and compare what the
 * server holds in each.
 */
public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {


private static final String REQIF_DATA_DIR = ReqIFFixture.REQIF_DATA_DIR;

ExtendedReqIFFixture reqifFixture = null;

	/**
	 * Checks only the first child folder. The list must be non-empty and its folder reference must
	 * resolve in the package's folder map, or the cast or lookup fails before the assertion.
	 */
	private void verifyFolderName(ReqIfPackage reqIfModelFromString, List<FolderHierarchy> childrenFolders, String expectedName) {
		String folderRef = childrenFolders.get(0).getFolderRef();
		Folder folder = (Folder)reqIfModelFromString.getFolder().get(folderRef);
		assertEquals(expectedName, folder.getLongName());
	}	
	
	/**
	 * Imports rich text with an embedded link and image, exports it, re-imports it into a
	 * second project and checks that the embedded references point to new resources.
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	@MigrationAnnotation
	public void testLinkFixupComplete() throws Exception {
		
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "richtext-embed.xml.gz");
		
			ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, getProject());
			configModel.setIsMigration(isMigration);
			reqifFixture.uploadAndImport(reqIfZip, "richtext-embed.xml.gz", HttpContentTypes.GZip.getMimeType(), configModel, getProject(), true);
		
		String artifact1 = reqifFixture.queryForResource("dc:title=\"Artifact1*\" and " + 
			"jazz:resourceContext=<" + getProject() + ">", getProject());
		assertNotNull(artifact1);
	
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		byte[] resource = ResourceServiceClient.getResource(artifact1, repository, rmo);
		assertEquals(200, rmo.getResponseCode());
		String resourceContents = new String(resource, "UTF-8");
		
		String searchStr = "<a class=\"embedded\" href=\"";
		int indexOf = resourceContents.indexOf(searchStr);
		// The closing quote is searched from one character past the start of the attribute value,
		// so the value must be at least one character long. For example, if the marker starts at
		// 10 and is 26 characters long, the value starts at 36 and the search for the closing
		// quote starts at 37.
		int lastIndex = resourceContents.indexOf("\"", indexOf + searchStr.length() + 1);
		String embeddedResource = resourceContents.substring(indexOf + searchStr.length(), lastIndex);
		
		DescribeResult describeResource = QueryServiceClient.describeResource(embeddedResource, repository, new RestMethodObject(getCurrentConfiguration()));
		DescribeEntry firstDescribeEntry = describeResource.getFirstDescribeEntry(DCTerms.title.getLocalName());
		assertEquals("Artifact2", firstDescribeEntry.getValue());
		
		// The image is located by its exact alt text and id as stored in the test data file. If
		// either changes in the data, this lookup no longer matches.
		searchStr = "<img alt=\"Embedded image\" id=\"_1326998806288\" src=\"";
		indexOf = resourceContents.indexOf(searchStr);
		lastIndex = resourceContents.indexOf("\"", indexOf + searchStr.length() + 1);
		String embeddedImg = resourceContents.substring(indexOf + searchStr.length(), lastIndex);
		
		rmo = new RestMethodObject(getCurrentConfiguration());
		resource = ResourceServiceClient.getResource(artifact1, repository, rmo);
		assertEquals(200, rmo.getResponseCode());
		// Re-reads the artifact after the embedded references were resolved, so the test proves
		// the artifact is still served with a non-empty body.
		assertTrue(resource != null && resource.length > 1);
		
		ReqIFDefinition defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinition(new String[] {artifact1});
		String exportedPackageUri = reqifFixture.exportPackage(defaultReqIFDefinition, getProject());
		assertNotNull(exportedPackageUri);
		
		byte[] downloadedGzippedPackage =  reqifFixture.downloadPackageContents(exportedPackageUri, getProject());
		assertNotNull(downloadedGzippedPackage);
		assertTrue(downloadedGzippedPackage.length > 1);

		// The target project is created only after the export has been downloaded, so the
		// re-import runs into a project with no prior content.
		String project2Url = createSecondaryProject().getUrl();
		
		
		configModel = reqifFixture.getDefaultConfigModel(null, project2Url);
		reqifFixture.uploadAndImport(downloadedGzippedPackage, "reqifFile.zip", HttpContentTypes.ApplicationZip.getMimeType(), configModel, project2Url, true);
		
		artifact1 = reqifFixture.queryForResource("dc:title=\"Artifact1*\" and " +
			"jazz:resourceContext=<" + project2Url + ">", project2Url);
		assertNotNull(artifact1);
	
		// The second project is read through its own default configuration. The current
		// configuration still belongs to the first project.
		rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		resource = ResourceServiceClient.getResource(artifact1, repository, rmo);
		assertEquals(200, rmo.getResponseCode());
		resourceContents = new String(resource, "UTF-8");
		
		searchStr = "<a class=\"embedded\" href=\"";
		indexOf = resourceContents.indexOf(searchStr);
		lastIndex = resourceContents.indexOf("\"", indexOf + searchStr.length() + 1);
		String embeddedResource2 = resourceContents.substring(indexOf + searchStr.length(), lastIndex);
		
		// After re-import the embedded link must point to a different URI. It must still resolve
		// to a resource titled Artifact2, so the link now targets the copy created in the second
		// project rather than the original.
		assertFalse(embeddedResource.equals(embeddedResource2));
		describeResource = QueryServiceClient.describeResource(embeddedResource2, repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		firstDescribeEntry = describeResource.getFirstDescribeEntry(DCTerms.title.getLocalName());
		assertEquals("Artifact2", firstDescribeEntry.getValue());
		
		searchStr = "<img alt=\"Embedded image\" id=\"_1326998806288\" src=\"";
		indexOf = resourceContents.indexOf(searchStr);
		lastIndex = resourceContents.indexOf("\"", indexOf + searchStr.length() + 1);
		String embeddedImg2 = resourceContents.substring(indexOf + searchStr.length(), lastIndex);
		
		// The embedded image must also be rewritten on re-import. An equal src here would mean it
		// still references the first project's image.
		assertFalse(embeddedImg.equals(embeddedImg2));

		rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		resource = ResourceServiceClient.getResource(artifact1, repository, rmo);
		assertEquals(200, rmo.getResponseCode());
		assertTrue(resource != null && resource.length > 1);
		
	}
	
		
	/**
	 * Imports module links, round-trips them into a second project and checks the link count there.
	 * 
	 * @throws Exception
	 */
	public void testModuleLinks() throws Exception {
		
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjAndImportThenExportAndImportToSecondProj("ModuleLinkTest.reqif.gz", true);
		// Index 1 is the second project, the one that received the re-imported package.
		String proj2 = (String) returnData.createdProjects.get(1);
		
		think();
		
		QueryResults queryResults = QueryServiceClient.query("dc:isPartOf=<" + repository.getLinks20Url() + "> and jazz:resourceContext=<" + proj2 + ">", 
			null, null, 10, repository, new RestMethodObject(getCurrentConfiguration()));
		// The expected count of three is the number of module links the package yields once it is
		// round-tripped into the second project. It is counted through the links service together
		// with the second project's resource context.
		assertEquals(3, queryResults.getTotalResults());
	
	}
		
	/**
	 * Imports the same module link package twice into one project and checks that neither import reports errors.
	 * 
	 * @throws Exception
	 */
	@MigrationAnnotation
	public void testUpdateModuleLinksTest() throws Exception {

		String fileToUpload;
		byte[] reqIfZip ;
		String reqIFPackageMetadataUri;
		// The timestamp suffix keeps project names distinct across runs. The project is registered
		// in trackAndDelete so it is removed afterwards.
		ServerSetupTestCase.ProjectCreationData project1Data = createProjectAreaWithExtendedData("ReqifStep1" + String.valueOf(System.currentTimeMillis()));
		// Later requests that use the current configuration are scoped to this project.
		this.setCurrentConfiguration(project1Data.configurationUrl);
		String project1 = project1Data.projectUrl;
		this.trackAndDelete.add(project1);
		
		fileToUpload = "ModuleLinkTest.reqif.gz";
		reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + fileToUpload);
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, project1);
		configModel.setIsMigration(isMigration);
		reqIFPackageMetadataUri =
			reqifFixture.uploadAndImport(reqIfZip, fileToUpload, reqifFixture.getMimeTypeFromFileExtension(fileToUpload), configModel, project1, true);

		think();
		
		assertNotNull(reqIFPackageMetadataUri);
		assertNoErrorsInReport(reqIFPackageMetadataUri, reqifFixture);

		//Import the same package again.
		fileToUpload = "ModuleLinkTest.reqif.gz";
		reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + fileToUpload);
		configModel = reqifFixture.getDefaultConfigModel(null, project1);
		reqIFPackageMetadataUri =
			reqifFixture.uploadAndImport(reqIfZip, fileToUpload, reqifFixture.getMimeTypeFromFileExtension(fileToUpload), configModel, project1, true);
	
		think();

		assertNotNull(reqIFPackageMetadataUri);
		assertNoErrorsInReport(reqIFPackageMetadataUri, reqifFixture);

	}
	
	@AcceptanceTest
	public void testImportExternalLinksFromD9() throws Exception {
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("D9_ExternalLink.reqif", true, false);
		String proj = (String) returnData.createdProjects.get(0);
		think();
		
		int linksCount = reqifFixture.countQueryResults("rdf:type=<" + RRS30.linkClass + "> and jazz:resourceContext=<" + proj + ">");
		assertEquals(1, linksCount);
	}
	
	public void testAlternateIDPersistence() throws Exception {
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("OLEBinaryUpdatesTest1.reqifz", true, false);

		TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "OLEBinaryUpdatesTest - updatedbinaries.reqifz");
		
		String projectUrl = (String) fixtureData.createdProjects.get(0);
		RequirementServiceTest reqsTest = new RequirementServiceTest();
		TypeServiceTest typeService = new TypeServiceTest();

		//create a type and use it in the example requirement model
		RestMethodObject rmo = createProjectContextRMO(projectUrl);
		rmo.setResourceContext(projectUrl);
		String type1 = typeService.createPrimitiveType(XSD.xstring, rmo);
		rmo = createProjectContextRMO(projectUrl);
		String definition1 = typeService.createAttributeDefinition(type1, rmo);
		
		String type2 = typeService.createEnumType(XSD.xstring, createProjectContextRMO(projectUrl));
		rmo = createProjectContextRMO(projectUrl);
		String definition2 = typeService.createAttributeDefinition(type2, rmo);
		
		String artifactFormat = RequirementServiceTest.getPredefinedArtifactFormatDefinitionUrl(projectUrl, getCurrentConfiguration());

		rmo = createProjectContextRMO(projectUrl);
		String typeLocation = typeService.createObjectType(rmo, new String[]{definition1, definition2, artifactFormat});
		Model reqModel = reqsTest.createExampleRequirementModel(typeLocation, projectUrl, getCurrentConfiguration());
		String requirementLocation = reqsTest.postRequirement(reqModel, projectUrl, getCurrentConfiguration(), 201);
		
		String reqIFPackageMetadataUri = (String) fixtureData.reqIFPackageMetadatas.get(0);
		String reqifDefinition = reqifFixture.getReqifDefinitionForPackageMetadata(reqIFPackageMetadataUri);
		rmo = new RestMethodObject(getCurrentConfiguration());
		byte[] resource = ResourceServiceClient.getResource(reqifDefinition, repository, rmo);
		// The definition is fetched from the server and parsed. A new content configuration
		// holding the locally created requirement is added, and the whole definition is written
		// back with a PUT, which must return 200.
		ReqIFDefinition updatedDefinition = ReqIFDefinition.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));
		
		//add the new artifacts to the definition
		ContentConfiguration config = new ContentConfiguration();
		updatedDefinition.getContentConfigurations().add(config);
		config.getArtifacts().add(requirementLocation);
		
		RestMethodObject restMethodObject = createProjectContextRMO(projectUrl);
		byte[] bytes2 = updatedDefinition.toModelString().getBytes("UTF-8");
		ResourceServiceClient.updateResource(reqifDefinition, new ByteArrayInputStream(bytes2), bytes2.length, HttpContentTypes.RdfXml.getMimeType(), null, repository, restMethodObject);
		assertEquals(200, restMethodObject.getResponseCode());
		
		String exportedPackageUri = reqifFixture.exportPackage(reqifDefinition, projectUrl);
		byte[] downloadedGzippedPackage = reqifFixture.downloadPackageContents(exportedPackageUri, projectUrl);
		byte[] unGzippedBytes = ReqIFFixture.getUnzippedBytesForReqifPackage(downloadedGzippedPackage);
		String ungzippedStr = new String (unGzippedBytes);
		// Parsing the unzipped export checks that it is readable ReqIF. The result itself is not
		// inspected.
		reqifFixture.getReqIfModelFromString(ungzippedStr);
		
		// The debug endpoint is enabled first because the alternate ID mappings below are read
		// through the debug?uri= resource.
		setServerProp("debug.enabled", "true");
		
		rmo = new RestMethodObject(getCurrentConfiguration());
		InputStream resourceAsStream = ResourceServiceClient.getResourceAsStream(repository.getUrlString()+"debug?uri=" + repository.getUrlString()+  RRCConstants.Service.UID.getFrontingName() +  "/" + "alternateIDServices", repository, rmo);
		Model model = BaseJenaServiceClient.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(repository.getUrlString() +  RRCConstants.Service.UID.getFrontingName() +  "/" + "alternateIDServices", model, resourceAsStream);
		
		Resource projMapping = model.getResource(repository.getUrlString() +  RRCConstants.Service.UID.getFrontingName() +  "/" + "alternateIDServices");
		StmtIterator mappings = projMapping.listProperties(RRMAlternateID.mapping);
		String foundProjMappingUri = null;
		while (mappings.hasNext()){
			Statement mapping = (Statement) mappings.next();
			String resourceUri = null;
			String projectUri = null;
			StmtIterator it = mapping.getResource().listProperties();
			while (it.hasNext()){
				Statement s = (Statement) it.next();
				System.out.println(s.toString());
			}
			if (mapping.getResource().hasProperty(RRMAlternateID.resource)){
				resourceUri = mapping.getResource().getProperty(RRMAlternateID.resource).getResource().getURI();
			}
			
			if (mapping.getResource().hasProperty(RRMAlternateID.component)){
				String componentUri = mapping.getResource().getProperty(RRMAlternateID.component).getResource().getURI();
				// A mapping stores a component, not a project. The component is combined with this
				// project's area to rebuild a component project URI that can be compared with
				// projectUrl.
				String jtsProject = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectUrl);
				projectUri = ComponentProjectUris.componentProjectUriFromJtsProjectArea(jtsProject, componentUri);
			}
			// The first mapping whose rebuilt project equals the test project supplies the URI of
			// that project's mapping resource.
			if (projectUri != null && projectUri.equals(projectUrl)){
				foundProjMappingUri = resourceUri;
				break;
			}
			
		}
		// With no matching project mapping, the rest of the test has nothing to inspect.
		assertNotNull(foundProjMappingUri);

		rmo = new RestMethodObject(getCurrentConfiguration());
		resourceAsStream = ResourceServiceClient.getResourceAsStream(repository.getUrlString() +"debug?uri=" + foundProjMappingUri, repository, rmo);
		model = BaseJenaServiceClient.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(foundProjMappingUri, model, resourceAsStream);
		
		Resource projMapping1 = model.getResource(foundProjMappingUri);

		boolean type1Found = false;
		boolean definition1Found = false;
		boolean type2Found = false;
		boolean definition2Found = false;
		boolean artifactFormatFound = false;
		boolean typeLocationFound = false;
		boolean requirementLocationFound = false;
		
		boolean foundImportedSpecificationId = false;
		boolean foundImportedSpecObjectId = false;
		boolean foundImportedSpecTypeId = false;
		boolean foundImportedAttDefId = false;
		boolean foundImportedDataTypeId = false;
		
		StmtIterator mappings1 = projMapping1.listProperties(RRMAlternateID.mapping);
		while (mappings1.hasNext()){
			Statement mapping = (Statement) mappings1.next();
			String resourceUri = null;
			String id = null;

			if (mapping.getResource().hasProperty(RRMAlternateID.resource)){
				resourceUri = mapping.getResource().getProperty(RRMAlternateID.resource).getResource().getURI();
			}
			if (mapping.getResource().hasProperty(DCTerms.identifier)){
				id = mapping.getResource().getProperty(DCTerms.identifier).getString();
			}
			
			// Each mapping is expected to carry both a resource and an identifier, because both
			// are dereferenced below without null checks.
			boolean startsWithResources = resourceUri.startsWith(repository.getResourcesUrl());
			boolean startsWithTypes = resourceUri.startsWith(repository.getTypesUrl());
			boolean startsWithLinks = resourceUri.startsWith(repository.getLinksUrl());
			boolean startsWithFolders = resourceUri.startsWith(repository.getFoldersUrl());
			boolean startsWithWrapped = resourceUri.startsWith(repository.getWrappedResourceUrl());
			boolean startsWithXHTMLString = resourceUri.startsWith(RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI);
			boolean startsWithHeading = resourceUri.startsWith(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI);
			// Every mapped resource must live under one of the repository services or be one of
			// the two well-known ReqIF URIs.
			assertTrue("Resource URI did not start with expected service URI: " + resourceUri, startsWithResources || startsWithTypes || startsWithLinks || startsWithFolders || startsWithWrapped || startsWithXHTMLString || startsWithHeading);
			
			// Each resource created locally before the export must have received a mapping, so
			// export assigns alternate IDs to new artifacts, types and definitions.
			if (resourceUri.equals(type1)){
				type1Found = true;
			} else if (resourceUri.equals(definition1)){
				definition1Found = true;
			}else if (resourceUri.equals(type2)){
				type2Found =true;
			}else if (resourceUri.equals(definition2)){
				definition2Found = true;
			}else if (resourceUri.equals(artifactFormat)){
				artifactFormatFound = true;
			}else if (resourceUri.equals(typeLocation)){
				typeLocationFound = true;
			}else if (resourceUri.equals(requirementLocation)){
				requirementLocationFound = true;
			}
			
			// These identifiers come from the originally imported package. Finding them shows that
			// the IDs recorded at import time persist after the definition is updated and
			// exported.
			if (id.equals("_b45a5398-2e01-4244-9e30-7a2a6d7b6010")){
				foundImportedSpecificationId = true;
			}
			if (id.equals("_b497c3fc-bf6f-40e3-93c9-7275191e4f6d")){
				foundImportedSpecObjectId = true;
			}
			if (id.equals("_ed4b946b-b62b-46b2-b080-c43ec0077f23")){
				foundImportedSpecTypeId = true;
			}
			if (id.equals("_2c2eb377-a9b9-46ab-95b5-86b6f54632a3")){
				foundImportedAttDefId = true;
			}
			if (id.equals("_53c86dcb-e215-4c50-bc7d-4651ee693a63")){
				foundImportedDataTypeId = true;
			}
		}
		assertTrue(type1Found);
		assertTrue(definition1Found);
		assertTrue(type2Found);
		assertTrue(definition2Found);
		assertTrue(artifactFormatFound);
		assertTrue(typeLocationFound);
		assertTrue(requirementLocationFound);
		assertTrue(foundImportedSpecificationId);
		assertTrue(foundImportedSpecObjectId);
		assertTrue(foundImportedSpecTypeId);
		assertTrue(foundImportedAttDefId);
		assertTrue(foundImportedDataTypeId);
	}
	
}
