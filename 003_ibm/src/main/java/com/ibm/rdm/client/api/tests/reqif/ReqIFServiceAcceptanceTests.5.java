package com.ibm.rdm.client.api.tests.reqif;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectTypeExtension;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelation;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelationExtension;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFPackageDescriptor;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {

	final private static String REQIF_DATA_DIR = ReqIFFixture.REQIF_DATA_DIR;
	ExtendedReqIFFixture reqifFixture = null;
	
	@AcceptanceTest
	public void testUploadAndImportWithErrors() throws Exception
	{
		String reqIfImportURI = repository.getReqIfImportUrl();
		String reqIfXML = getXML ("data/sample-reqif-test.xml");
		RestMethodObject restMethodObject = createProjectContextRMO();
		byte[] bytes = reqIfXML.getBytes(CharSet.Utf8.toString());
		InputStream is = ResourceServiceClient.createResourceReturnBody(reqIfImportURI, new ByteArrayInputStream(bytes), bytes.length, HttpContentTypes.ApplicationXml.getMimeType(), null, repository, restMethodObject);		
		assertEquals(201, restMethodObject.getResponseCode());

		// The Location header of the 201 reply names the package metadata resource, and the import
		// configuration below points at it.
		String reqIFPackageMetadataUri = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		// The body has to be parsed before the stream goes out of scope; the descriptor that comes
		// back is not used further.
		ReqIFPackageDescriptor.initializeFromModel(reqifFixture.getModel(is));
		assertEquals(HttpURLConnection.HTTP_CREATED, restMethodObject.getResponseCode());
		assertNotNull(reqIFPackageMetadataUri);

		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		byte[] resource = ResourceServiceClient.getResource(reqIFPackageMetadataUri, repository, rmo);

		// The configuration model is the second request to the same import URI, now sent as
		// RDF/XML, and it starts an asynchronous task that is answered with 202.
		String config = reqifFixture.getDefaultConfigModelString(reqIFPackageMetadataUri, getProject());
		
		// Uses a fresh method object so that the response code checked below comes only from the
		// configuration post.
		restMethodObject = createProjectContextRMO();
		String statusLocation = ResourceServiceClient.createResource(reqIfImportURI, new ByteArrayInputStream(config.getBytes("UTF-8")), config.getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(), null, repository, restMethodObject);		
		assertEquals(HttpURLConnection.HTTP_ACCEPTED, restMethodObject.getResponseCode());
		
		// the import task is expected to fail
		try {
			reqifFixture.waitUntilTaskComplete(statusLocation);
			// Reached only when the wait returns normally; a failed task has to show up as an
			// AssertionError that mentions taskCompletionStatus.
			throw new Exception ("Error should have been reported by tracker");
		} catch (AssertionError e){
			assertTrue("Tracker should have reported error on taskCompletionStatus: " + e.getMessage(), e.getMessage().contains("taskCompletionStatus"));
		}
		
		// read the status location
		RestMethodObject restObject = new RestMethodObject(getCurrentConfiguration());
		resource = ResourceServiceClient.getResource(statusLocation, repository, restObject);
		assertEquals(200, restObject.getResponseCode());		
		
		Model model = RRMModel.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(statusLocation, model , new ByteArrayInputStream(resource));
		
		Resource r = model.getResource(statusLocation);
		Property eProp = model.createProperty(RRS30.getURI(), "taskResult");
		// taskResult points at the report resource; if the status has no such property, s1 is null
		// and the next line throws.
		Statement s1 = r.getProperty(eProp);

		// get the report
		String reportUri = s1.getResource().getURI();
		getReport(reqIFPackageMetadataUri, reqifFixture);
		
		restObject = new RestMethodObject(getCurrentConfiguration());
		resource = ResourceServiceClient.getResource(reportUri, repository, restObject);			
		assertEquals(200, restObject.getResponseCode());
	}
	
	@AcceptanceTest
	public void testPackagesFeed() throws Exception
	{
		String reqIfImportURI = repository.getReqIfImportUrl();
		// The same bytes are uploaded three times, and each upload must create a separate package
		// descriptor with its own Location.
		String reqIfXML = this.getXML(REQIF_DATA_DIR + "tempAway.xml");
		byte[] bytes = reqIfXML.getBytes(CharSet.Utf8.toString());
					
		RestMethodObject restMethodObject = new RestMethodObject(getCurrentConfiguration());
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());
		restMethodObject.setRequestHeaderAttributes(requestHeaderAttributes);
		
		String location1 = ResourceServiceClient.createResource(reqIfImportURI, new ByteArrayInputStream(bytes), bytes.length, HttpContentTypes.ApplicationXml.getMimeType(), null, repository,restMethodObject);		
		assertEquals(HttpURLConnection.HTTP_CREATED, restMethodObject.getResponseCode());

		// Locations are converted to the form the feed uses as subjects, so the model.getResource
		// lookups below match, and trackAndDelete gets URIs it can remove.
		location1 = convertPackageDescriptorUriToStorageForm(location1);
		trackAndDelete.add(location1);		
		
		String location2 = ResourceServiceClient.createResource(reqIfImportURI, new ByteArrayInputStream(bytes), bytes.length, HttpContentTypes.ApplicationXml.getMimeType(), null, repository,restMethodObject);		
		assertEquals(HttpURLConnection.HTTP_CREATED, restMethodObject.getResponseCode());

		location2 = convertPackageDescriptorUriToStorageForm(location2);
		trackAndDelete.add(location2);		
		
		String location3 = ResourceServiceClient.createResource(reqIfImportURI, new ByteArrayInputStream(bytes), bytes.length, HttpContentTypes.ApplicationXml.getMimeType(), null, repository,restMethodObject);		
		assertEquals(HttpURLConnection.HTTP_CREATED, restMethodObject.getResponseCode());

		location3 = convertPackageDescriptorUriToStorageForm(location3);
		trackAndDelete.add(location3);	
	
		// Gives the server time to list the new packages before the feed is read.
		think();
		
		RestMethodObject restObject = new RestMethodObject(getCurrentConfiguration());
		// The resourceContext parameter limits the feed to this project, which is where the three
		// uploads were made through the owning-context header.
		byte[] resource = ResourceServiceClient.getResource(repository.getReqIfPackagesUrl() + "?resourceContext=" + getProject(), repository, restObject);
		assertEquals(HttpURLConnection.HTTP_OK, restObject.getResponseCode());
		
		Model model = RRMModel.initialiseRRMModel();
		// The feed is read with a placeholder base URI; every lookup below uses an absolute
		// location, so the base has no effect on the checks.
		BaseJenaServiceClient.readStreamIntoModel("http://emptyAboutUrlWorkaround", model , new ByteArrayInputStream(resource));
		
		Resource r1 = model.getResource(location1);
		Resource r2 = model.getResource(location2);
		Resource r3 = model.getResource(location3);
		
		// just checking they are in the feed
		assertTrue(r1.hasProperty(RRMReqIF.reqifPackageContentURI));
		assertTrue(r2.hasProperty(RRMReqIF.reqifPackageContentURI));
		assertTrue(r3.hasProperty(RRMReqIF.reqifPackageContentURI));
		
		assertTrue(r1.hasProperty(DCTerms.title));
		assertTrue(r1.hasProperty(RRMReqIF.generatedBy));		
		assertTrue(r1.hasProperty(RRMReqIF.packageSize));
		
		// Any of the uploads would serve here; a package created through the import URI records
		// reqIfPackageImport as its generator.
		Statement s1 = r2.getProperty(RRMReqIF.generatedBy);
		assertEquals(RRMReqIF.reqIfPackageImport.getURI(), s1.getResource().getURI());
	}
		
	
	public void test_TODO_Operations_NOT_IMPLEMENTED(){
	}
	
	public void testInvalidZippedFileUpload() throws Exception
	{
		String reqIfImportURI = repository.getReqIfImportUrl();
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "RifTestsAa.xml.gz");
		byte[] unGzippedBytes = ReqIFFixture.getUnGzippedBytes(reqIfZip);
		
		HashMap<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());
	
		Map<String, String> keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("userMimeType", HttpContentTypes.GZip.getMimeType());	
		keyValuePairs.put("vvc.configuration", getCurrentConfiguration());
		
		// The attachment is sent ungzipped while userMimeType still claims GZip, so the server
		// should reject it with a Status Code of 400 inside a 200 reply body.
		RestResponse restResponse = makeHttpPostRequestWithAttachement(reqIfImportURI, keyValuePairs, requestHeaderAttributes, "latest_REQIF_2011_10_05_B/RifTestsAa.xml.gz", unGzippedBytes);
		assertEquals(HttpURLConnection.HTTP_OK, restResponse.getResponseCode());
		InputStream stream = restResponse.getStream();
		String response = StreamUtil.readStream(stream);

		// Keeps only the text from the first "{" to the last "}", so the reply must hold a JSON
		// object; if either brace is missing, indexOf or lastIndexOf returns -1 and substring
		// throws.
		response = response.substring(response.indexOf("{"),response.lastIndexOf("}") + 1); //process out just the json part of the payload
		StringReader sWriter = new StringReader(response);
		JSONObject parse = JSONObject.parse(sWriter);
		Object code = ((JSONObject)parse.get("Status")).get("Code");
		
		assertTrue(code != null && code.toString().equals("400"));
		
		RestMethodObject restMethodObject = createProjectContextRMO();
		// The same gzip bytes are then posted directly but labelled as a zip archive, and this
		// mismatch is expected to give a plain HTTP 400.
		ResourceServiceClient.createResourceReturnBody(reqIfImportURI, new ByteArrayInputStream(reqIfZip), reqIfZip.length, HttpContentTypes.ApplicationZip.getMimeType(), null, repository, restMethodObject);		
		assertEquals(400, restMethodObject.getResponseCode());
	}
	
	public void testLinkElementInfo() throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackageThenExportPackage("linkObject.reqifz");
		// linkObject.reqifz holds one package with exactly two relations, and each one refers to a
		// Hyperlink element on only one end.
		ReqIfPackage reqIfPackage = (ReqIfPackage) fixtureData.reqIFPackages.get(0);
		assertEquals(2, reqIfPackage.getSpecRelationExtensionSize());
		Collection<SpecRelation> specRelations = reqIfPackage.getSpecRelations();
		assertEquals(2, specRelations.size());
		
		boolean first = false;
		boolean second = false;
		// Any relation other than the two known identifiers fails the test, and the flags below
		// check that both were seen.
		for ( SpecRelation relation : specRelations)
		{
			if (relation.getIdentifier().equals("_df82e429-4692-4610-97c4-564c0d86cbaf"))
			{
				SpecRelationExtension ext2 = reqIfPackage.getSpecRelationExtension("_df82e429-4692-4610-97c4-564c0d86cbaf");
				assertNotNull(ext2);
				assertEquals("_1354044252129", ext2.getSubjectElementId());
				assertEquals("Hyperlink", ext2.getSubjectElementLabel());
				assertNull(ext2.getObjectElementLabel());
				assertNull(ext2.getObjectElementId());
				first = true;
			} else if (relation.getIdentifier().equals("_42939486-acfd-4221-88a9-026f8ea39d80"))
			{
				SpecRelationExtension ext2 = reqIfPackage.getSpecRelationExtension("_42939486-acfd-4221-88a9-026f8ea39d80");
				assertNotNull(ext2);
				assertEquals("_1354044304821", ext2.getObjectElementId());
				assertEquals("Hyperlink", ext2.getObjectElementLabel());				
				assertNull(ext2.getSubjectElementLabel());
				assertNull(ext2.getSubjectElementId());
				second = true;				
			} else {
				fail ("Unexpected spec relation");
			}
		}
		
		assertTrue (first);
		assertTrue (second);
	}
	
	
	public void testSpecObjectTypeIconRef() throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackageThenExportPackage("linkObject.reqifz");
		ReqIfPackage reqIfPackage = (ReqIfPackage) fixtureData.reqIFPackages.get(0);

		Map<String, SpecObjectTypeExtension> specObjectTypeExtension = reqIfPackage.getSpecObjectTypeExtension();
		assertEquals(2, specObjectTypeExtension.size());
		assertEquals(2, reqIfPackage.getSpecObjectTypes().size());
		
		// get returns null for a missing type identifier, so a missing extension shows up as a
		// NullPointerException on the next line.
		SpecObjectTypeExtension typeExtension = specObjectTypeExtension.get("_c40eb878-09bf-4592-a713-46587d41b00c");
		assertEquals(true, typeExtension.isInCreationMenu());
		assertEquals("_136208e9-47e6-42b7-bcdd-db7748496a24", typeExtension.getDefaultFormat());
		assertEquals("http://www.ibm.com/rdm/images/behavioral-requirement", typeExtension.getIconReference());
		
		typeExtension = specObjectTypeExtension.get("_42aa4951-d0b9-4c19-9c82-5de5582167be");
		assertEquals(true, typeExtension.isInCreationMenu());
		assertEquals("_136208e9-47e6-42b7-bcdd-db7748496a24", typeExtension.getDefaultFormat());
		assertEquals("http://www.ibm.com/rdm/images/user-stories", typeExtension.getIconReference());
	}
	
	public void testExternalLinksNotModified() throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackageThenExportPackage("ExternalLink.reqifz");
		ReqIfPackage reqIfPackage = (ReqIfPackage) fixtureData.reqIFPackages.get(0);
		
		SpecObject so = reqIfPackage.getSpecObjectByIdentifier ("_ca8cf109-9535-4598-bd67-b29f6fc2abc6");
		boolean foundLinks = false;
		// Stops at the first value of the link attribute type; foundLinks shows that the attribute
		// was present at all.
		for (SpecObjectValue sov : so.getSpecObjectValues())
		{
			if (sov.getTypeRef().equals("_77295ee6-4c7c-4182-bee3-4090a71edce6"))
			{
				foundLinks = true;
				// The external href has to come back through import and export unchanged,
				// including its &amp; escaping, and the internal identifier link has to stay as it
				// was.
				assertTrue(sov.getValue().contains("<a href=\"https://www.ibm.com/developerworks/mydeveloperworks/blogs/requirementsmanagement/entry/food_for_thought_the_systems_engineering_club_sandwich8?cmp=dw&amp;cpb=dwrat&amp;ct=dwnew&amp;cr=dwnen&amp;ccy=zz&amp;csr=082412&amp;lang=en\""));
				assertTrue(sov.getValue().contains("<a href=\"_83627363-6cd6-4066-9a8e-60d5d9da300b\""));
				break;
			}			
		}
		
		assertTrue(foundLinks);
	}

	
	public void testPackagesXMLandGZIP() throws Exception
	{
		String reqIfImportURI = repository.getReqIfImportUrl();
		String reqIfXML = this.getXML(REQIF_DATA_DIR + "tempAway.xml");
		byte[] bytes = reqIfXML.getBytes(CharSet.Utf8.toString());
					
		RestMethodObject restMethodObject = new RestMethodObject(getCurrentConfiguration());
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());
		restMethodObject.setRequestHeaderAttributes(requestHeaderAttributes);
		
		InputStream is = ResourceServiceClient.createResourceReturnBody(reqIfImportURI, new ByteArrayInputStream(bytes), bytes.length, HttpContentTypes.ApplicationXml.getMimeType(), null, repository,restMethodObject);		
		assertEquals(HttpURLConnection.HTTP_CREATED, restMethodObject.getResponseCode());

		ReqIFPackageDescriptor packageDescriptor = ReqIFPackageDescriptor.initializeFromModel(reqifFixture.getModel(is));
		String reqIFPackageUri = packageDescriptor.getReqIFPackageContentUri();
		
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		// With no Accept header the package content is returned gzipped and is unpacked here so it
		// can be compared.
		byte[] zippedResource = ResourceServiceClient.getResource(reqIFPackageUri, repository, rmo);
		assertEquals(200, rmo.getResponseCode());
		
		byte[] unGzippedBytes = ReqIFFixture.getUnGzippedBytes(zippedResource);
		
		
		// Both strings use the platform default charset, so the comparison holds as long as both
		// sides are decoded the same way.
		String ungzippedStr = new String(unGzippedBytes);
	
		rmo = new RestMethodObject(getCurrentConfiguration());
		Map<String, String> hdrs = new HashMap<String, String>();
		hdrs.put("Accept", HttpContentTypes.ApplicationXml.getMimeType());		
		rmo.setRequestHeaderAttributes(hdrs);
		// Asking for application/xml has to return the same document uncompressed.
		byte[] unzippedResource = ResourceServiceClient.getResource(reqIFPackageUri, repository, rmo);
		assertEquals(200, rmo.getResponseCode());
		String ungzippedStr2 = new String(unzippedResource);
		
		assertEquals(ungzippedStr, ungzippedStr2);
		
		
		// The second round imports an upload that is already gzipped and expects the same two
		// representations to match.
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "doors9sample.xml.gz");
		
		is = ResourceServiceClient.createResourceReturnBody(reqIfImportURI, new ByteArrayInputStream(reqIfZip), reqIfZip.length, HttpContentTypes.GZip.getMimeType(), null, repository,restMethodObject);		
		assertEquals(201, restMethodObject.getResponseCode());

		packageDescriptor = ReqIFPackageDescriptor.initializeFromModel(reqifFixture.getModel(is));
		reqIFPackageUri = packageDescriptor.getReqIFPackageContentUri();
		
		rmo = new RestMethodObject(getCurrentConfiguration());
		zippedResource = ResourceServiceClient.getResource(reqIFPackageUri, repository, rmo);
		assertEquals(200, rmo.getResponseCode());
		
		unGzippedBytes = ReqIFFixture.getUnGzippedBytes(zippedResource);		
		
		ungzippedStr = new String(unGzippedBytes);
	
		rmo = new RestMethodObject(getCurrentConfiguration());
		hdrs = new HashMap<String, String>();
		hdrs.put("Accept", HttpContentTypes.ApplicationXml.getMimeType());		
		rmo.setRequestHeaderAttributes(hdrs);
		unzippedResource = ResourceServiceClient.getResource(reqIFPackageUri, repository, rmo);
		assertEquals(200, rmo.getResponseCode());
		ungzippedStr2 = new String(unzippedResource);
		
		assertEquals(ungzippedStr, ungzippedStr2);
	}	
}
