package com.ibm.rdm.client.api.tests.reqif;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.WrappedResourceServiceClient;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.LinkPreferencesServiceTest;
import com.ibm.rdm.client.api.tests.fixture.LinkFixture;
import com.ibm.rdm.client.api.tests.fixture.TypeFixture;
import com.ibm.rdm.client.api.tests.modules.ModuleFixture;
import com.ibm.rdm.client.api.tests.requirements.RequirementFixture;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLinkPreferences;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.linkConstraints.LinkConstraints;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.LinkType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectTypeExtension;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {
	private final static String REQIF_DATA_DIR = ReqIFFixture.REQIF_DATA_DIR;

	ExtendedReqIFFixture reqifFixture = null;

	@MigrationAnnotation
	public void testLinkConstraints() throws Exception
	{
		/*
		 * Tests the impact of link constraints on links import.
		 * 
		 * We begin by uploading ReqIf_LinkConstraints.reqifz to a new project.
		 */

		// create a project, import a reqif module
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackageThenExportPackage("ReqIf_LinkConstraints.reqifz");
		setCurrentProjectName(getProjectByUrl(returnData.createdProjects.get(0)).getName());

		// find the URLs of Feature01 and Feature02 types
		QueryResults queryResults;
		String proj = returnData.createdProjects.get(0); // context
		// The trailing asterisk makes the title match a prefix, so each query must match exactly
		// one type in this project or the assertion below fails.
		queryResults = QueryServiceClient.query("dc:isPartOf=<" + repository.getTypesUrl() + ">" //$NON-NLS-1$ //$NON-NLS-2$
				+ " and jazz:resourceContext=<" + proj + ">" //$NON-NLS-1$ //$NON-NLS-2$
				+ " and dc:title=\"FEAT01*\"", //$NON-NLS-1$
				null, null, 10, repository,
				new RestMethodObject(this.getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		String feature01TypeUri = queryResults.getResults().get(0).getUri("resource");

		queryResults = QueryServiceClient.query("dc:isPartOf=<" + repository.getTypesUrl() + ">" //$NON-NLS-1$ //$NON-NLS-2$
				+ " and jazz:resourceContext=<" + proj + ">" //$NON-NLS-1$ //$NON-NLS-2$
				+ " and dc:title=\"FEAT02*\"", //$NON-NLS-1$
				null, null, 10, repository,
				new RestMethodObject(this.getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		String feature02TypeUri = queryResults.getResults().get(0).getUri("resource");

		// The link type is found by owl:sameAs to the well-known Link type rather than by title,
		// because its title may differ per project.
		queryResults = QueryServiceClient.query("resourceContext = <" + proj
				+ "> and dc:isPartOf = <" + repository.getTypesUrl() + ">"
				+ " and owl:sameAs = <http://www.ibm.com/xmlns/rdm/types/Link>",
				null, null, repository, new RestMethodObject(this
						.getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());

		String linkTypeURL = queryResults.getResults().get(0).getUri("resource");

		// find the URLs of the link instances
		queryResults = QueryServiceClient.query("dc:isPartOf=<" + repository.getLinks20Url() + ">"
				+ " and jazz:resourceContext=<" + proj + ">",
				null, null, 10,
				repository, new RestMethodObject(this.getCurrentConfiguration()));
		// The package creates exactly two links; both are deleted below so that the re-import has
		// to create them again and meet the constraints.
		assertEquals(2, queryResults.getTotalResults());

		LinkFixture linkFixture = new LinkFixture(this);
		// Only the first page of up to 10 results is iterated, which covers both expected links.
		for (Result result : queryResults.getResults()) {
			linkFixture.doDelete(this.repository, new RestMethodObject(this.getCurrentConfiguration()), result.getUri("resource"));
		}
		
		// enable link constraints for this project
        String linkConstraintsUrl = repository.getLinkConstraintsUrl();
		// Link constraints are scoped to a project by the resourceContext query parameter; without
		// it the POST would not be tied to the project under test.
		linkConstraintsUrl += "?" + "resourceContext" + "=" + proj;
		
		LinkConstraints newLinkConstraints = new LinkConstraints();
		// The single allowed triple is FEAT01 type, generic Link type, FEAT02 type; any imported
		// link outside this triple is expected to be rejected with a warning.
		newLinkConstraints.addSubjectPredicateObjectTriple(feature01TypeUri,
		        linkTypeURL, feature02TypeUri);

		String xml = RDFWriterUtil.serializeModelToString(newLinkConstraints.getModel());
		// The expected status 201 is passed in, and the response code and Location header are
		// asserted again below so that a failure names the link constraints.
		RestResponse response = postResourceWithProjectContextReturnResponse(linkConstraintsUrl, xml,
				HttpContentTypes.RdfXml.getMimeType(), null, null, 201);
		String location = (String) response.getResponseHeaders().get("Location");
		assertTrue("Links Constraints can not be created", response
				.getResponseCode() == 201);
		assertTrue("Links Constraints can not be created", location != null);

		/*
		 * now we attempt the import. Link instances violating the above link
		 * constraints should fail to be created
		 */
		byte[] downloadPackageContents = returnData.reqIFPackageBytes.get(0); // get a previously exported ReqIF Package
		ReqIFImportConfiguration configModelProj = reqifFixture
				.getDefaultConfigModel(null, proj);
		configModelProj.setIsMigration(isMigration); 
		String reqIFPackageMetadataUriProj = reqifFixture.uploadAndImport(
		        downloadPackageContents, "ReqIf_LinkConstraints.reqifz",
		        HttpContentTypes.ApplicationZip.getMimeType(), configModelProj,
		        proj, false); // send the package

		// The import runs on the server after uploadAndImport returns; the extra pause lets it
		// finish before the report is read.
		thinkPlus(1000); // wait just a little bit more for all the processing
		// to complete

		assertNotNull(reqIFPackageMetadataUriProj);

		String report = this.getReport(reqIFPackageMetadataUriProj,
				reqifFixture);

		// Both messages must appear in the report: the warning for at least one link rejected by
		// the constraints, and the success text for at least one link that was allowed.
		assertTrue("Did not contain the expected error string CRRRS4510W: "
				+ report, report.contains("CRRRS4510W")); //$NON-NLS-1$ //$NON-NLS-2$

		assertTrue("Did not contain the expected error string \"Successfully imported Link\" " //$NON-NLS-1$
				+ report, report.contains("Successfully imported Link")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void testObjectTypeLinkPreferences() throws Exception {
		// create a project, import a reqif module
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackageThenExportPackage("LinkPrefs.reqifz");
		setCurrentProjectName(getProjectByUrl(fixtureData.createdProjects.get(0)).getName());
		ReqIfPackage reqifPackage = fixtureData.reqIFPackages.get(0); 
		// find URLs of interest
		String proj = fixtureData.createdProjects.get(0);

		// get canBeObjectOf and canBeSubject of object type extensions
		SpecObjectTypeExtension specObjectTypeExtension = reqifPackage.getSpecObjectTypeExtension().get("_83f3ab91-9e16-487d-ae60-b4ea2165fbc9");
		List<String> canBeObjectOfList = specObjectTypeExtension.getCanBeObjectOfList();
		List<String> canBeSubjectOfList = specObjectTypeExtension.getCanBeSubjectOfList();
		assertEquals(1, canBeObjectOfList.size());
		// One link type is listed under canBeObjectOf at the start, and adding the new link type
		// below should raise the count to 2, while canBeSubjectOf stays at 3.
		assertEquals(3, canBeSubjectOfList.size());
		assertEquals("_edaf698f-9243-4f6e-a35b-64b0185dae4a", canBeObjectOfList.get(0));
		assertTrue(canBeSubjectOfList.contains("_3a00e9c8-8f62-4c20-b357-7c04262edf67"));
		assertTrue(canBeSubjectOfList.contains("_097f7f08-d65a-4d96-8c7c-41ef194ff7bc"));
		assertTrue(canBeSubjectOfList.contains("_edaf698f-9243-4f6e-a35b-64b0185dae4a"));

		// find a ReqIF artifact type in the RM project
		QueryResults queryResults;
		queryResults = QueryServiceClient.query("dc:isPartOf=<" + repository.getTypesUrl() + ">" //$NON-NLS-1$ //$NON-NLS-2$
				+ " and jazz:resourceContext=<" + proj + ">" //$NON-NLS-1$ //$NON-NLS-2$
				+ " and dc:title=\"Feature*\"", //$NON-NLS-1$
				null, null, 10, repository,
				new RestMethodObject(this.getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		String featureTypeUri = queryResults.getResults().get(0).getUri("resource");

		// create a link type
		TypeFixture typeFixture = new TypeFixture(this);
		String linkTypeUri = typeFixture.doPostLinkType();

		// GET current link preferences
		think();
		String requestUri = LinkPreferencesServiceTest
				.buildRequestUriWithArtifactAndProjectUrls(proj, featureTypeUri);
		Model linkPrefsModel = LinkPreferencesServiceTest
				.getLinkPreferencesModel(requestUri, this
						.getCurrentConfiguration());
		assertTrue(!linkPrefsModel.isEmpty());

		// modify canBeObjectOf list
	    linkPrefsModel.add(
	            LinkPreferencesServiceTest.getURIResourceFromModel(linkPrefsModel),
	            RRMLinkPreferences.canBeObjectOf,
	            linkPrefsModel.createResource(linkTypeUri));

		LinkPreferencesServiceTest
				.putLinkPreferences(requestUri, linkPrefsModel, proj, this
						.getCurrentConfiguration());

		// Reads the preferences back, so the assertion checks what the server stored and not the
		// local model.
		linkPrefsModel = LinkPreferencesServiceTest.getLinkPreferencesModel(
				requestUri, this.getCurrentConfiguration());

		assertTrue(linkPrefsModel.contains(
				LinkPreferencesServiceTest.getURIResourceFromModel(linkPrefsModel),
				RRMLinkPreferences.canBeObjectOf));

		// Export ReqIF again
		ReqIFFixture.FixtureData fixtureData2 = reqifFixture.exportAndDownloadReqIFPackage(
				fixtureData.reqIFPackageMetadatas.get(0),
				fixtureData, proj);
		// Index 1 is taken because exportAndDownloadReqIFPackage appends to the same fixture data,
		// which already holds the first export at index 0.
		ReqIfPackage reqifPackage2 = fixtureData2.reqIFPackages.get(1);
		
		// get canBeObjectOf and canBeSubject of object type extensions
		// and check to ensure it has been added
		specObjectTypeExtension = reqifPackage2.getSpecObjectTypeExtension().get("_83f3ab91-9e16-487d-ae60-b4ea2165fbc9");
		canBeObjectOfList = specObjectTypeExtension.getCanBeObjectOfList();
		canBeSubjectOfList = specObjectTypeExtension.getCanBeSubjectOfList();
		
		final DescribeResult describe = QueryServiceClient.describeResource(linkTypeUri, repository,
				new RestMethodObject(getCurrentConfiguration()));
        final String createdLinkTypeTitle = describe.getFirstDescribeEntry("title").getValue();
        assertEquals(2, canBeObjectOfList.size());
        String obj1 = canBeObjectOfList.get(0);
        String obj2 = canBeObjectOfList.get(1);
        boolean found = false;
        // The export renames link types to ReqIF identifiers, so the new one is matched by its
        // long name against the title of the created type; either of the two canBeObjectOf entries
        // may be the new one.
        for (LinkType linkType : reqifPackage2.getLinkTypes()) 
        {
            if ((linkType.getIdentifier().equals(obj1) || linkType.getIdentifier().equals(obj2)) && 
            		linkType.getLongName().equals(createdLinkTypeTitle)) 
            {
            	found = true;
            }
        }
        
        assertTrue("Could not find the newly created LinkType in the list of link types", found);      
		assertEquals(3, canBeSubjectOfList.size());

	}
	
	@AcceptanceTest
	@MigrationAnnotation
	public void testUpdateOle() throws Exception
	{
		// create a project, import a reqif module
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("OLEBinaryUpdatesTest1.reqifz", true, false);

		//import via update mode
		byte[] olebinaryupdateBytes = TestDataHelper
				.getByteArrayFromFile(REQIF_DATA_DIR + "OLEBinaryUpdatesTest - updatedbinaries.reqifz"); //$NON-NLS-1$

		String projectUrl = returnData.createdProjects.get(0);
		ReqIFImportConfiguration configModel = reqifFixture
				.getDefaultConfigModel(null, projectUrl);
		configModel.setIsMigration(isMigration);

		reqifFixture.uploadAndImport(
				olebinaryupdateBytes, "OLEBinaryUpdatesTest - updatedbinaries.reqifz",
				reqifFixture
						.getMimeTypeFromFileExtension("OLEBinaryUpdatesTest - updatedbinaries.reqifz"), configModel, projectUrl, true); //$NON-NLS-1$

		think();

		//get the module
		RequirementFixture reqFixture = new RequirementFixture(this);
		reqFixture.setRepository(repository);
		// Only the first module returned is used, so the imported package is expected to produce
		// exactly one module in the project.
		QueryResults queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat" 
				+ "=<" + reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName() + ">" //$NON-NLS-1$ //$NON-NLS-2$
				+ " and jazz:resourceContext=<"+ projectUrl + ">", null, null, 512, repository, 
				new RestMethodObject(this.getCurrentConfiguration()));
		
		String module1Url = queryResults.getResults().get(0).getBindingByName("resource").getUri(); //get the module
		ModuleFixture moduleFixture = new ModuleFixture(this);
		final Module module = moduleFixture.getModule(module1Url, null);
		
		// get module structure and child bindings
		Binding structure = module.getStructure();
		
		Binding bindingExpanded = moduleFixture.getBindingExpanded(structure
				.getUrl());
		List<Binding> children = bindingExpanded.getChildren();
		
		//find the binding of interest
		Binding firstBinding = children.get(0);
		String firstBindingUrl = firstBinding.getUrl();

		RestMethodObject rmo = new RestMethodObject(this.getCurrentConfiguration());
		RestMethodObject restMethodObject = new RestMethodObject(this.getCurrentConfiguration());

		//get resource
		InputStream resourceAsStream = ResourceServiceClient.getResourceAsStream(firstBindingUrl, this.repository, rmo);
		String uriFromResponse = WrappedResourceServiceClient.getWrappedResourceURIFromResponse(firstBindingUrl, resourceAsStream);		
		byte[] firstBindingBytes =  WrappedResourceServiceClient.getResource(uriFromResponse, repository, restMethodObject);		
		
		//check if embedded image is updated
		byte[] updatedBinaryFile = TestDataHelper.getByteArrayFromFile(
				REQIF_DATA_DIR + "skull_image.jpg"); //$NON-NLS-1$
		
		// Matches the updated image byte for byte, which shows that the update import replaced the
		// binary and did not keep the original.
		assertTrue(Arrays.equals(firstBindingBytes, updatedBinaryFile));
		
		//find the binding of interest
		Binding thirdBinding = children.get(2);
		String thirdBindingUrl = thirdBinding.getUrl();
		
		rmo = new RestMethodObject(this.getCurrentConfiguration());
		restMethodObject = new RestMethodObject(this.getCurrentConfiguration());

		//get resource
		byte[] resource = ResourceServiceClient.getResource(thirdBindingUrl, this.repository, rmo);
		// Uses the platform default charset, which is enough to find the ASCII anchor markup.
		String content = new String(resource);
		
		// extract the URL of the embedded object from the first link
		String startSearch = "<a href=\""; //$NON-NLS-1$
		String endSearch = "\">"; //$NON-NLS-1$
				
		// Takes the href of the first anchor only; if there is no anchor, indexOf returns -1 and
		// substring throws, which fails the test.
		int idx1 = content.indexOf(startSearch);		
		// The search for the closing quote starts at the anchor, so an earlier quote-and-bracket
		// pair in the content cannot be picked up.
		int idx2 = content.indexOf(endSearch, idx1);
		String embeddedUrl = content.substring(idx1 + startSearch.length(), idx2);
				
		// The same rmo instance is used for both calls on the third binding, but a fresh
		// RestMethodObject was made for each binding above.
		resourceAsStream = ResourceServiceClient.getResourceAsStream(embeddedUrl, this.repository, rmo);
		uriFromResponse = WrappedResourceServiceClient.getWrappedResourceURIFromResponse(embeddedUrl, resourceAsStream);		
		byte[] thirdBindingBytes =  WrappedResourceServiceClient.getResource(uriFromResponse, repository, restMethodObject);				

		//check if embedded file is updated
		updatedBinaryFile = TestDataHelper.getByteArrayFromFile(
				REQIF_DATA_DIR + "OLE_AB_4ffb2d3a65c33da8_23_210000004f_2800000003_ff00000006_00000004_0"); //$NON-NLS-1$
		
		assertTrue(Arrays.equals(thirdBindingBytes, updatedBinaryFile));
	}

	/**
	 * (DOORS) ReqIF XHTML Elements Simplified
	 * 
	 * Imports and exports ReqIF data and checks which XHTML values are
	 * marked as simplified.
	 */
	public void testNonPrimaryTextOLEIsSimplified() throws Exception {

		final ReqIFFixture.FixtureData returnDatas = reqifFixture
				.createProjectAndImportPackageThenExportPackage("DOORSNonPrimaryTextOLE-IS-SIMPLIFIED.reqifz");
		final ReqIfPackage reqifPackage = returnDatas.reqIFPackages.get(0);
		final SpecObject specObject1 = reqifPackage
				.getSpecObjectByIdentifier("_3_4912663e-c184-4396-89cd-0e14044ff11c");
		assertNotNull(specObject1);

		// Referenced ReqIF Value
		final SpecObjectValue sov1 = specObject1.getSpecObjectValueByTypeRef("_2621669f-e77d-43e3-b259-073bdc5feb4e");
		// Both values must be XHTML div elements; the only expected difference between them is the
		// simplified flag.
		assertTrue(sov1.getXhtmlValue().startsWith("<div xmlns=\"http://www.w3.org/1999/xhtml\">"));
		// The value that is referenced is expected to be marked simplified after the round trip,
		// and the one that is not referenced is not.
		assertTrue("isSimplifed should be true", sov1.isSimplified());

		// Non Referenced ReqIF Value
		final SpecObjectValue sov2 = specObject1.getSpecObjectValueByTypeRef("_1d88ebec-bf78-4e35-b3ff-ef670ef8bca0");
		assertTrue(sov2.getXhtmlValue().startsWith("<div xmlns=\"http://www.w3.org/1999/xhtml\">"));
		assertFalse("isSimplifed should be false", sov2.isSimplified());
	}

}
