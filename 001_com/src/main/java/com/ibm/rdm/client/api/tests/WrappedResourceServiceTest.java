/*
 * Acceptance tests, run against a live repository, for wrapped resources. A wrapped resource is
 * uploaded binary content such as an image, text or HTML. The server pairs it with an RDF wrapper
 * resource whose wrappedResourceURI, wrappedResourceRevisionURI and wrappedResourceMimeType
 * properties point back at the binary. Each test sends a request through a static client call or a
 * raw multipart POST. It then reads the status code and the Location and Content-Location headers
 * from the same RestMethodObject or RestResponse, parsing the body into a Jena model when wrapper
 * properties are needed. setUp creates a fresh object type whose URL later serves as artifactType,
 * and created URIs go into the inherited trackAndDelete collection.
 */
package com.ibm.rdm.client.api.tests;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.BaseResourceServiceClient;
import com.ibm.rdm.client.api.MultiFetchServiceClient;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.WrappedResourceServiceClient;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.fixture.ITypeFixture;
import com.ibm.rdm.client.api.tests.fixture.LinkFixture;
import com.ibm.rdm.client.api.tests.fixture.TypeFixture;
import com.ibm.rdm.client.api.tests.fixture.expectation.Expectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.client.api.tests.storage06.Storage06Test;
import com.ibm.rdm.client.api.tests.types.TypeServiceTest;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.multifetch.MultiFetchUtil;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import junit.framework.Assert;

/**
 * Each of the three annotations takes one comma-separated string: query path segments, request
 * header names and response header names.
 */
@AcceptanceTestQueryPathFilterIn("folders,resources,wrappedResources")
@AcceptanceTestRequestHeaders("net.galbenia.jfs.owning-context,Content-Type")
@AcceptanceTestResponseHeaders("Location")
public class WrappedResourceServiceTest extends AcceptanceTestCase {
	/**
	 * Read from disk through the inherited getByteArrayFromFile. testCRUD and testMultiPartWeb
	 * upload this file first and then replace it with DEFAULT_EXTERNAL_FILE2. testMultiPartWeb
	 * also asserts that the stored bytes changed, so the two files must differ in content.
	 */
	public static final String DEFAULT_EXTERNAL_FILE = "data/image1.jpg";

	public static final String DEFAULT_EXTERNAL_FILE2  = "data/image2.jpg";

	/**
	 * Sent as the declared MIME type of uploaded images and expected back unchanged in the
	 * wrapper's wrappedResourceMimeType literal and in the binary's Content-Type.
	 */
	public static final String DEFAULT_EXTERNAL_CONTENT_TYPE = "image/jpeg";
	/**
	 * Built in setUp and used only by the cascade-delete test to create links whose subject or
	 * object is a wrapper.
	 */
	private LinkFixture linkFixture;
	/**
	 * Set by setUp to the URL of a newly created object type. The multipart tests send it as the
	 * artifactType query parameter, and the Base64 and copy tests pass it as the type argument.
	 */
	private String objectTypeUrl = null;
	/**
	 * Jena writer language name used by serializeModelToString.
	 */
	public static final String RDF_XML_ABBREV = "RDF/XML-ABBREV";
	/**
	 * Set as the URL of the attribute type and definition in testCreateWithEmptyDefaultValue
	 * before the fixture creates them; the URL read back afterwards feeds the next step.
	 */
	public static final String EMPTY_URL_PLACEHOLDER = "http://emptyAboutUrlWorkaround";

	public WrappedResourceServiceTest(String string) {
		super(string);
	}

	public WrappedResourceServiceTest() {
	}

	/**
	 * linkFixture is built before super.setUp() and the object type after it, because the type
	 * creation goes through the fixture against the set-up repository. Each test therefore starts
	 * with its own object type.
	 */
	protected void setUp() throws Exception {
		linkFixture = new LinkFixture(this);
		super.setUp();

		ITypeFixture typesFixture = new TypeFixture(this);

		//create object type
		ObjectType objectType = new ObjectType();
		// The millisecond timestamp makes the title differ between runs, so repeated runs against
		// the same repository do not collide on type names.
		objectType.setTitle("TestObjectType_"+System.currentTimeMillis());
		objectType.setDescription("TestObjectType_"+System.currentTimeMillis());
		// The expectation array makes the fixture check that the server answers 201 Created; the
		// created type's URL is then read from the returned object.
		ObjectType myType = typesFixture.createObjectType(objectType, new Expectation[] {new StatusCodeExpectation(new int[] {
				HttpServletResponse.SC_CREATED})});
		objectTypeUrl =myType.getUrl();
	}
	
	/**
	 * Removes at most one leading and one trailing double quote, as found around ETag values. For
	 * example, "\"abc\"" becomes "abc", "\"abc" becomes "abc", and a lone "\"" becomes "" because
	 * the first strip leaves nothing for the second. An empty string is returned as is, and a null
	 * argument throws NullPointerException on startsWith.
	 */
	public static String trimQuotes(String etag) {
		if (etag.startsWith("\"")) {
			etag = etag.substring(1);
		}
		if (etag.endsWith("\"")) {
			etag = etag.substring(0, etag.length()-1);
		}
		return etag;
	}

	/**
	 * Full lifecycle check. It creates the wrapper in a new folder and checks the three wrapper
	 * properties against live GETs. It then updates the binary and rechecks the revision, queries
	 * the folder, deletes the binary and expects both the binary and its wrapper to answer 410
	 * Gone.
	 */
	public void testCRUD() throws Exception {
		byte[] byteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE);
		
		String folderUrl = createFolder(null);
		String type = RequirementServiceTest.getPredefinedRequirementTypeUrl(getProject(), getCurrentConfiguration());
		RestMethodObject restMethodObject = createProjectContextRMO();
		String binarycontentType = DEFAULT_EXTERNAL_CONTENT_TYPE;
		//create the wrapper and get the wrapped resource URI from the response.
		InputStream response = WrappedResourceServiceClient.createWrappedResourceInFolder(byteArray, binarycontentType, repository, folderUrl, getProject(), type, restMethodObject);
		// The client stores response headers and the status code on the RestMethodObject that was
		// passed in. That is why each request below gets a fresh object before its headers and
		// code are read.
		String wrapperLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		String contentLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Content-Location");
		assertEquals(HttpServletResponse.SC_CREATED, restMethodObject.getResponseCode());
		assertNotNull(wrapperLocation);
		// The wrapper is created under the resources collection, not under the wrapped-resources
		// upload URL, and this check pins that.
		assertTrue(wrapperLocation.contains(repository.getResourcesUrl()));
		
		// Registered so the inherited cleanup removes it if an assertion fails partway; the end of
		// the test removes it again after deleting it itself.
		trackAndDelete.add(wrapperLocation);

		// The response body of the create call is the wrapper's RDF. It is parsed into a model
		// prepared by RRMWrapperResource, then printed to standard output for the test log.
		Model wrapperResourceModel = RRMWrapperResource.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(wrapperLocation, wrapperResourceModel, response);
		RRMRequirements.getUpdateWriter(wrapperResourceModel).write(wrapperResourceModel, System.out, null);

		// The wrapper location passed to the reader is also the subject under which the wrapper
		// properties are looked up.
		Resource resource = wrapperResourceModel.getResource(wrapperLocation);
		Statement prop = resource.getProperty(RRMWrapperResource.wrappedResourceURI);
		String wrappedResourceURI = prop.getResource().getURI();
		assertNotNull(wrappedResourceURI);

		restMethodObject = createProjectContextRMO();
		// A GET on the binary URI must succeed, and its Content-Location header names the current
		// revision. That header is compared with the wrapper's revision property below.
		BaseResourceServiceClient.getResource(wrappedResourceURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());
		String wrappedRevision = (String) restMethodObject.getResponseHeaderAttributes().get("Content-Location");

		prop = resource.getProperty(RRMWrapperResource.wrappedResourceRevisionURI);
		String wrappedResourceRevisionURI = prop.getResource().getURI();
		assertNotNull(wrappedResourceRevisionURI);
		// The revision URI stored on the wrapper already carries a query string but lacks the
		// vvc.version flag that the server adds to Content-Location. Appending "&vvc.version=true"
		// makes the two strings comparable with assertEquals.
		wrappedResourceRevisionURI+="&vvc.version=true";
		assertEquals(wrappedRevision, wrappedResourceRevisionURI);

		restMethodObject = createProjectContextRMO();
		BaseResourceServiceClient.getResource(wrappedResourceRevisionURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());

		// The MIME type is stored as a plain literal and must equal the type declared at upload.
		prop = resource.getProperty(RRMWrapperResource.wrappedResourceMimeType);
		String mimeType = prop.getLiteral().getString();
		assertEquals(binarycontentType, mimeType);

		// The second image replaces the content of the same wrapped resource, so the URI stays the
		// same while its revision changes.
		byteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE2);

		//update resource
		think();
		restMethodObject = createProjectContextRMO();
		// The update answers 200, and its Content-Location is the new revision. The wrapper must
		// now reference that revision.
		WrappedResourceServiceClient.updateWrappedResource(wrappedResourceURI, byteArray, binarycontentType, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());
		String updatedRevision = (String) restMethodObject.getResponseHeaderAttributes().get("Content-Location");

		restMethodObject = createProjectContextRMO();
		// The wrapper is fetched again from the server because the local model still holds the
		// revision from the create response.
		Model updatedWrapperResourceModel = BaseJenaServiceClient.getModel(wrapperLocation, repository, restMethodObject);
		resource = updatedWrapperResourceModel.getResource(wrapperLocation);
		prop = resource.getProperty(RRMWrapperResource.wrappedResourceURI);
		wrappedResourceURI = prop.getResource().getURI();
		assertNotNull(wrappedResourceURI);

		restMethodObject = createProjectContextRMO();
		BaseResourceServiceClient.getResource(wrappedResourceURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());

		prop = resource.getProperty(RRMWrapperResource.wrappedResourceRevisionURI);
		wrappedResourceRevisionURI = prop.getResource().getURI();
		assertNotNull(wrappedResourceRevisionURI);
		wrappedResourceRevisionURI+="&vvc.version=true";
		// Passing here shows that the server rewrote the wrapper's revision pointer as part of
		// updating the binary.
		assertEquals(updatedRevision, wrappedResourceRevisionURI);

		restMethodObject = createProjectContextRMO();
		BaseResourceServiceClient.getResource(wrappedResourceRevisionURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());

		prop = resource.getProperty(RRMWrapperResource.wrappedResourceMimeType);
		mimeType = prop.getLiteral().getString();
		assertEquals(binarycontentType, mimeType);
		//query to make sure we only get the wrapper not the wrapped
		think();
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		// Lists the folder's children in the current configuration. The wrapper appears as a
		// child, while the binary it points to does not.
		QueryResults queryResults = QueryServiceClient.query("nav:parent=<"+folderUrl+">", null, null, repository, rmo);
		assertResultFound(wrapperLocation, queryResults);
		assertResultNotFound(wrappedResourceURI, queryResults);

		//delete the wrapped resource
		restMethodObject = createProjectContextRMO();
		// Deleting goes through the wrapped-resource client on the binary URI. The direct delete
		// of a wrapper is expected to be refused, as testValidateCannotDeleteWrapperDirectly
		// shows.
		WrappedResourceServiceClient.deleteResource(wrappedResourceURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());

		restMethodObject = createProjectContextRMO();
		byte[] wrappedResource = WrappedResourceServiceClient.getResource(wrappedResourceURI, repository, restMethodObject);
		// After deletion the binary answers 410 Gone, and the client returns null instead of a
		// byte array.
		assertEquals(HttpServletResponse.SC_GONE, restMethodObject.getResponseCode());
		assertNull(wrappedResource);

		restMethodObject = createProjectContextRMO();
		// The wrapper is gone as well, so deleting the binary removes its wrapper too.
		byte[] wrapperResource = WrappedResourceServiceClient.getResource(wrapperLocation, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_GONE, restMethodObject.getResponseCode());
		assertNull(wrapperResource);

		
		// Both URIs were deleted above, so they are removed from the cleanup list.
		trackAndDelete.remove(wrappedResourceURI);
		trackAndDelete.remove(wrapperLocation);
	}

	/**
	 * Uploads image2 as a single multipart part named "upload" with setUp's object type and no
	 * folder. It then reads the binary back and requires identical bytes.
	 */
	public void testMultiPartUploadBase64() throws Exception {
		RestMethodObject restMethodObject = createProjectContextRMO();

		byte[] byteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE2);
		WrappedResourceServiceClient.MultiPartData data = new WrappedResourceServiceClient.MultiPartData("image2.jpg",DEFAULT_EXTERNAL_CONTENT_TYPE,byteArray, true,true);
		InputStream response =WrappedResourceServiceClient.createWrappedResourceMultipart(Collections.<String,WrappedResourceServiceClient.MultiPartData>singletonMap(
				"upload", data), objectTypeUrl, repository, restMethodObject);
		
		String wrapperLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		String contentLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Content-Location");
		assertEquals(HttpServletResponse.SC_CREATED, restMethodObject.getResponseCode());
		assertNotNull(wrapperLocation);
		
		// Parses the create response body against the wrapper location and returns the value of
		// the wrapper's wrappedResourceURI.
		String wrappedResourceURI = WrappedResourceServiceClient.getWrappedResourceURIFromResponse(wrapperLocation,response);
		
		//make sure its the same thing.
		
		byte[] bytes = BaseResourceServiceClient.getResource(wrappedResourceURI, repository, restMethodObject);
		// Arrays.equals checks both length and every byte, so any change in encoding or truncation
		// on the server fails here.
		Assert.assertTrue("byte[] content doesn't match", Arrays.equals(bytes, byteArray));
		// Only the binary URI is tracked; testCRUD shows that deleting the binary also removes the
		// wrapper.
		trackAndDelete.add(wrappedResourceURI);

	}
	
	/**
	 * Creates a wrapper for image2 in a new folder with the predefined requirement type through
	 * the direct create call. It then checks that the binary read back is byte-identical to the
	 * upload.
	 */
	@Storage06Test
	public void testDirectUploadBase64() throws Exception {
		RestMethodObject restMethodObject = createProjectContextRMO();
		String folder  = createFolder(null);
		String type = RequirementServiceTest.getPredefinedRequirementTypeUrl(getProject(),getCurrentConfiguration());
		byte[] byteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE2);
		WrappedResourceServiceClient.MultiPartData data = new WrappedResourceServiceClient.MultiPartData("image2.jpg",DEFAULT_EXTERNAL_CONTENT_TYPE,byteArray, true,true);
		InputStream response =WrappedResourceServiceClient.createWrappedResourceInFolder(byteArray, DEFAULT_EXTERNAL_CONTENT_TYPE, repository, folder, getProject(), type,  restMethodObject);

		
		String wrapperLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		String contentLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Content-Location");
		assertEquals(HttpServletResponse.SC_CREATED, restMethodObject.getResponseCode());
		assertNotNull(wrapperLocation);
		
		String wrappedResourceURI = WrappedResourceServiceClient.getWrappedResourceURIFromResponse(wrapperLocation,response);
		
		//make sure its the same thing.
		
		byte[] bytes = BaseResourceServiceClient.getResource(wrappedResourceURI, repository, restMethodObject);
		Assert.assertTrue("byte[] content doesn't match", Arrays.equals(bytes, byteArray));
		trackAndDelete.add(wrappedResourceURI);

	}

	/**
	 * Ten empty uploads in one folder. Each must still yield 201, a wrapper under the resources
	 * URL, a readable binary and revision, and the declared MIME type, so an empty body never
	 * drops the wrapper properties.
	 */
	public void testUploadZeroBytes() throws Exception {
		int maxNumberToTest = 10;
		 String folder  = createFolder(null);
		 String type = RequirementServiceTest.getPredefinedRequirementTypeUrl(getProject(), getCurrentConfiguration());
		for (int i=0;i<maxNumberToTest;i++) {

			RestMethodObject restMethodObject = createProjectContextRMO();
			String binarycontentType = DEFAULT_EXTERNAL_CONTENT_TYPE;
			//create the wrapper and get the wrapped resource URI from the response.
			InputStream response = WrappedResourceServiceClient.createWrappedResourceInFolder(new byte[0], binarycontentType, repository, folder, getProject(), type, restMethodObject);
			// The status is checked before the headers are read, so a failed create stops the pass
			// before a missing Location is used.
			assertEquals(HttpServletResponse.SC_CREATED, restMethodObject.getResponseCode());

			String wrapperLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
			String contentLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Content-Location");
			assertNotNull(wrapperLocation);
			assertTrue(wrapperLocation.contains(repository.getResourcesUrl()));

			trackAndDelete.add(wrapperLocation);

			Model wrapperResourceModel = RRMWrapperResource.initialiseRRMModel();
			BaseJenaServiceClient.readStreamIntoModel(wrapperLocation, wrapperResourceModel, response);
			RRMRequirements.getUpdateWriter(wrapperResourceModel).write(wrapperResourceModel, System.out, null);

			Resource resource = wrapperResourceModel.getResource(wrapperLocation);
			Statement prop = resource.getProperty(RRMWrapperResource.wrappedResourceURI);
			String wrappedResourceURI = prop.getResource().getURI();
			assertNotNull(wrappedResourceURI);

			restMethodObject = createProjectContextRMO();
			BaseResourceServiceClient.getResource(wrappedResourceURI, repository, restMethodObject);
			assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());
			String wrappedRevision = (String) restMethodObject.getResponseHeaderAttributes().get("Content-Location");

			prop = resource.getProperty(RRMWrapperResource.wrappedResourceRevisionURI);
			String wrappedResourceRevisionURI = prop.getResource().getURI();
			wrappedResourceRevisionURI+="&vvc.version=true";
			assertNotNull(wrappedResourceRevisionURI);
			assertEquals(wrappedRevision, wrappedResourceRevisionURI);

			restMethodObject = createProjectContextRMO();
			BaseResourceServiceClient.getResource(wrappedResourceRevisionURI, repository, restMethodObject);
			assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());

			prop = resource.getProperty(RRMWrapperResource.wrappedResourceMimeType);
			String mimeType = prop.getLiteral().getString();
			assertEquals(binarycontentType, mimeType);
			
			trackAndDelete.remove(wrappedResourceURI);
			
			trackAndDelete.remove(wrapperLocation);
		}
	}

	/**
	 * Uploads the same JPEG bytes twice, the second time declaring PNG. The wrapper's MIME
	 * property must then follow the type declared on update rather than any detected from the
	 * content.
	 */
	public void testUpdateWrappedResourceUpdatesMimeTypesOnWrapper() throws Exception {
		RestMethodObject restMethodObject = createProjectContextRMO();
		String type = RequirementServiceTest.getPredefinedRequirementTypeUrl(getProject(), getCurrentConfiguration());
		String folder  = createFolder(null);
		
		String binarycontentType = DEFAULT_EXTERNAL_CONTENT_TYPE;
		byte[] fileByteArray = getByteArrayFromFile(WrappedResourceServiceTest.DEFAULT_EXTERNAL_FILE);

		WrappedResourceServiceClient.createWrappedResourceInFolder(fileByteArray, binarycontentType, repository, folder, getProject(), type, restMethodObject);
		assertEquals(HttpServletResponse.SC_CREATED, restMethodObject.getResponseCode());
		
		//get the wrappedResource
		String wrapperLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		// The wrapper's last-modified timestamp in XSD form is read here and handed to think
		// before the update.
		String wrapperLastModifiedXSD = (String) restMethodObject.getResponseHeaderAttributes().get("X-Last-Modified-XSD");
		
		restMethodObject = createProjectContextRMO();
		Model wrapperModel = BaseJenaServiceClient.getModel(wrapperLocation, repository, restMethodObject);
		// The binary URI is read from a fresh GET of the wrapper rather than from the create
		// response, whose body this test ignores.
		String wrappedResourceURI = wrapperModel.getResource(wrapperLocation).getProperty(RRMWrapperResource.wrappedResourceURI)
				.getResource().getURI();
		
		//Verify initial mime type
		String wrappedResourceMimeTypeInitially = wrapperModel.getResource(wrapperLocation).getProperty(RRMWrapperResource.wrappedResourceMimeType)
				.getString();
		
		think(wrapperLastModifiedXSD);
		
		//update the wrapped resource.
		WrappedResourceServiceClient.updateWrappedResource(wrappedResourceURI, fileByteArray, HttpContentTypes.PNG.getMimeType(), repository, restMethodObject);
		
		//verify updated mime type.
		restMethodObject = createProjectContextRMO();
		// The wrapper is read again after the update. The initial value was captured before, so
		// both assertions below compare values from different points in time.
		wrapperModel = BaseJenaServiceClient.getModel(wrapperLocation, repository, restMethodObject);
		String wrappedResourceMimeTypeUpdated = wrapperModel.getResource(wrapperLocation).getProperty(RRMWrapperResource.wrappedResourceMimeType)
				.getString();
		
		// Guards the setup: if the first upload had not stored JPEG, the PNG comparison below
		// would prove nothing.
		assertTrue("initial mime type is not correct" , wrappedResourceMimeTypeInitially.equals(DEFAULT_EXTERNAL_CONTENT_TYPE));
		
		assertEquals( "The mime type was not updated properly", HttpContentTypes.PNG.getMimeType() , wrappedResourceMimeTypeUpdated);
		
		
	}

	/**
	 * Note that a wrapperResource object has nothing to do with the type of the object that it represents.
	 * The type of the image in the following test will be a requirement type, while the image itself is a 
	 * wrapperResource
	 */
	public void testQueryWrapperAndRequirement() throws Exception{
		// Places a wrapper and an ordinary text requirement with the same title in one folder.
		// Four different queries must each return both of them and never the binary behind the
		// wrapper.
		String projectUrl = getProject();
		// The type system resolves well-known attribute definitions, such as title, to this
		// project's URIs.
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectUrl,getCurrentConfiguration());
		byte[] byteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE);
		//create wrapped resource
		String name = "TEST" + System.currentTimeMillis();
		// The new folder is the shared parent for the wrapper and the moved requirement.
		String folder = createFolder(null);
		String type = RequirementServiceTest.getPredefinedRequirementTypeUrl(projectUrl,getCurrentConfiguration());
		RestMethodObject restMethodObject = createProjectContextRMO();
		String binarycontentType = DEFAULT_EXTERNAL_CONTENT_TYPE;
		//create the wrapper and get the wrapped resource URI from the response.
		InputStream response = WrappedResourceServiceClient.createWrappedResourceInFolder(byteArray, binarycontentType, repository, folder, projectUrl,type, restMethodObject);
		
		String wrapperLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		String contentLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Content-Location");
		assertEquals(HttpServletResponse.SC_CREATED, restMethodObject.getResponseCode());
		assertNotNull(wrapperLocation);
		assertTrue(wrapperLocation.contains(repository.getResourcesUrl()));
		// The body stream of the create call is consumed here, so the response cannot be parsed a
		// second time.
		String wrappedResourceURI = WrappedResourceServiceClient.getWrappedResourceURIFromResponse(wrapperLocation,response);
		trackAndDelete.add(wrappedResourceURI);

		//update the wrapper resource title
		updateNewWrapperResourceWithTitle(wrapperLocation, name, typeSystem, getProject());
		
		//create a requirement
		RequirementServiceTest requirementService = new RequirementServiceTest();
		// The requirement gets the same title as the wrapper, so the title query matches both. It
		// is moved into the folder so the parent query matches both too.
		String requirementLocation = requirementService.createExampleRequirement(name, getProject(),getCurrentConfiguration());
		moveResourceToFolder(requirementLocation, folder);
		
		think();
		//query to make sure we only get the wrapper not the wrapped
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		// Parent query: both artifacts are children of the folder, but the binary is not.
		QueryResults queryResults = QueryServiceClient.query("nav:parent=<"+folder+">", null, null, repository, rmo);
		assertResultFound(wrapperLocation, queryResults);
		assertResultFound(requirementLocation, queryResults);
		assertResultNotFound(wrappedResourceURI, queryResults);
		
		//query on the attributes of both.
		typeSystem.getWellKnownType("http://purl.org/dc/terms/title").getURI();
		typeSystem.getWellKnownType("http://purl.org/dc/terms/description").getURI();
		rmo = new RestMethodObject(getCurrentConfiguration());
		// Title query in the current configuration; the quotes around the name make it a literal
		// match.
		queryResults = QueryServiceClient.query("dc:title=\""+name+"\"", null, null, repository, rmo);
		assertResultFound(wrapperLocation, queryResults);
		assertResultFound(requirementLocation, queryResults);
		assertResultNotFound(wrappedResourceURI, queryResults);
		
		//query on artifact format
		String wrapperFormat = RequirementServiceTest.getPredefinedFormatTypeUrl(getProject(),getCurrentConfiguration())+"#"+RRMType.ArtifactFormats.WrapperResource.getName();
		String textFormat =RequirementServiceTest.getPredefinedFormatTypeUrl(getProject(),getCurrentConfiguration()) + "#" + RRMType.ArtifactFormats.Text.getName();
		RequirementServiceTest.getPredefinedArtifactFormatDefinitionUrl(getProject(),getCurrentConfiguration());
		
		rmo = new RestMethodObject(getCurrentConfiguration());
		// Parent restricted to either format: the wrapper matches through its wrapper format and
		// the requirement through text.
		queryResults = QueryServiceClient.query("nav:parent=<"+folder+"> and rmTypes:ArtifactFormat in [ <"+wrapperFormat+">, <"+textFormat+">" +" ]", null, null, repository, rmo);
		assertResultFound(wrapperLocation, queryResults);
		assertResultFound(requirementLocation, queryResults);
		assertResultNotFound(wrappedResourceURI, queryResults);

		rmo = new RestMethodObject(getCurrentConfiguration());
		// A union of two branches. The first is title plus text format, which finds the
		// requirement. The second is title plus wrapper format plus a MIME type of image/jpeg on
		// the wrapper's mime property, which finds the wrapper.
		queryResults = QueryServiceClient.query("dc:title=\""+name+"\" and rmTypes:ArtifactFormat =  <"+textFormat+"> union dc:title=\""+name+"\" and rmTypes:ArtifactFormat = <"+wrapperFormat+"> and rm:" + RRMWrapperResource.wrappedResourceMimeType.getLocalName() +" = \"image/jpeg\"", null, null, repository, rmo);
		assertResultFound(wrapperLocation, queryResults);
		assertResultFound(requirementLocation, queryResults);
		assertResultNotFound(wrappedResourceURI, queryResults);
		
		// Multi-fetch condition: all children of the folder whose URIs lie in the resources
		// namespace.
		String queryForAllChildren = "parentFolder=<" +folder+"> and namespace in [<" + repository.getResourcesUrl() +">]";
		
		// EXTENDED mode with MAY conditions on both constraint slots; the leading and trailing
		// null arguments are left unset.
		MultiFetchUtil.MultiFetchSettings queryForAllChildrenSettings = MultiFetchUtil.newMultiFetchSettings(null, queryForAllChildren , null, MultiFetchUtil.MultiFetchSettings.MODE.EXTENDED, MultiFetchUtil.MultiFetchSettings.CONSTRAINT_CONDITIONS.MAY, MultiFetchUtil.MultiFetchSettings.CONSTRAINT_CONDITIONS.MAY);
		restMethodObject = createProjectContextRMO();
		setResourceContextHeader(restMethodObject);
		// The result map is keyed by resource URI, so each artifact's description is looked up by
		// its location.
		Map<String, DescribeResult> describe = MultiFetchServiceClient.fetch(queryForAllChildrenSettings, repository, restMethodObject, true);
		DescribeResult describeResult = describe.get(requirementLocation);
		// The requirement's description must contain at least one parent entry, which shows the
		// move into the folder took effect.
		DescribeEntry[] describeEntries = describeResult.getDescribeEntries("parent");
		assertTrue(describeEntries.length > 0);
		
		describeResult = describe.get(wrapperLocation);
		// The wrapper's description must contain at least one title entry, set earlier through
		// updateNewWrapperResourceWithTitle.
		describeEntries = describeResult.getDescribeEntries("title");
		assertTrue(describeEntries.length > 0);
	
	}
	
	/**
	 * Builds an artifact model with the wrapper format and adds the three wrapper properties by
	 * hand. Posting it through the generic RDF create must be refused with 403, so wrappers can
	 * only come from the wrapped-resource upload path.
	 */
	@Storage06Test
	public void testValidateCannotCreateWrapperDirectly() throws Exception {
		new RequirementServiceTest();
		String requirementTypeURL = RequirementServiceTest.getPredefinedRequirementTypeUrl(getProject(),getCurrentConfiguration());
		// The XHTML body is produced by String.format with an empty argument for its single
		// placeholder.
		Model wrapperResourceModel = RequirementServiceTest.createExampleArtifactModel(
				RequirementServiceTest.getPredefinedFormatTypeUrl(getProject(),getCurrentConfiguration())+"#"+RRMType.ArtifactFormats.WrapperResource,
				requirementTypeURL, "my name",
				"my description", String.format("<div xmlns=\"http://www.w3.org/1999/xhtml\"><div>"
						+ "We Go Deeper " + "D" + "iving" + "C" + "o. %s "+"</div></div>","")
				,getProject(),getCurrentConfiguration());
		Resource wrapperResource = wrapperResourceModel.getResource("");
		// The wrapper properties point at arbitrary URIs; the request must be refused whatever
		// they reference.
		wrapperResource.addProperty(RRMWrapperResource.wrappedResourceURI, wrapperResourceModel.createResource("http://foo"));
		wrapperResource.addProperty(RRMWrapperResource.wrappedResourceRevisionURI, wrapperResourceModel.createResource("http://foo?revision=addd"));
		wrapperResource.addProperty(RRMWrapperResource.wrappedResourceMimeType, "image/jpg");
		RRMRequirements.getUpdateWriter(wrapperResourceModel).write(wrapperResourceModel, System.out, null);

		RestMethodObject rmo = createProjectContextRMO();

		// Plain RDF/XML POST to the resources collection, the same route used for ordinary
		// artifacts.
		BaseJenaServiceClient.createModel(repository,rmo,repository.getResourcesUrl(),wrapperResourceModel, HttpContentTypes.RdfXml.getMimeType());

		assertEquals(HttpServletResponse.SC_FORBIDDEN, rmo.getResponseCode());
	}

	/**
	 * Changes only the wrapper's title through a generic RDF PUT that omits the three wrapper
	 * properties. The server must accept it with 200 and still report all three properties
	 * afterwards, with the original MIME type.
	 */
	@Storage06Test
	public void testUpdateWrapperDirectly() throws Exception {
		byte[] byteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE);
		
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository,getProject(),getCurrentConfiguration());
		new RequirementServiceTest();
		String folder  = createFolder(null);
		
		String type = RequirementServiceTest.getPredefinedRequirementTypeUrl(getProject(), getCurrentConfiguration());
		RestMethodObject restMethodObject = createProjectContextRMO();
		String binarycontentType = DEFAULT_EXTERNAL_CONTENT_TYPE;
		//create the wrapper and get the wrapped resource URI from the response.
		InputStream response = WrappedResourceServiceClient.createWrappedResourceInFolder(byteArray, binarycontentType, repository, folder, getProject(), type, restMethodObject);
		
		String wrapperLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		assertEquals(HttpServletResponse.SC_CREATED, restMethodObject.getResponseCode());
		assertNotNull(wrapperLocation);
		assertTrue(wrapperLocation.contains(repository.getResourcesUrl()));
		Model wrapperResourceModel = RRMWrapperResource.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(wrapperLocation, wrapperResourceModel, response);

		Resource wrapperResource = wrapperResourceModel.getResource(wrapperLocation);
		String dcTitleAttrDefUrl = typeSystem.getWellKnownType(RRMType.WellKnownAttributeDefinition.Title).getURI();
		// The existing title value is removed first so the model carries exactly one title after
		// the new one is added.
		RequirementServiceTest.removeAttribute(wrapperResourceModel, wrapperLocation, dcTitleAttrDefUrl);
		Resource reqResource = RequirementServiceTest.getBaseResource(wrapperResourceModel);
		
		// add a new title
		Resource hasAttrDefResource = wrapperResourceModel.createResource();
		// An attribute value is a node linked from the artifact by hasAttrVal. It carries
		// hasAttrDef, which names the definition, and rdf:value, which holds the value.
		reqResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
		hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, wrapperResourceModel.createResource(dcTitleAttrDefUrl));
		String NAME = "new title";
		hasAttrDefResource.addProperty(RDF.value, NAME);
		
		// remove helpful properties prior to update.
		wrapperResourceModel = RequirementServiceTest.removeSystemPropertiesInOrderToUpdate(wrapperResourceModel, wrapperLocation, getProject(), getCurrentConfiguration());

		// Each wrapper property is removed only if present, so the PUT body holds none of them.
		// The checks below then show that the server kept its own values.
		if(wrapperResource.hasProperty(RRMWrapperResource.wrappedResourceURI)) {
			wrapperResourceModel.remove(wrapperResource.getProperty(RRMWrapperResource.wrappedResourceURI));
		}
		if(wrapperResource.hasProperty(RRMWrapperResource.wrappedResourceRevisionURI)) {
			wrapperResourceModel.remove(wrapperResource.getProperty(RRMWrapperResource.wrappedResourceRevisionURI));
		}
		if(wrapperResource.hasProperty(RRMWrapperResource.wrappedResourceMimeType)) {
			wrapperResourceModel.remove(wrapperResource.getProperty(RRMWrapperResource.wrappedResourceMimeType));
		}
		RRMRequirements.getUpdateWriter(wrapperResourceModel).write(wrapperResourceModel, System.out, null);
		RestMethodObject rmo = createProjectContextRMO();

		// The update is sent in RDF/XML to the wrapper location and must answer 200.
		BaseJenaServiceClient.updateModel(repository, rmo, wrapperLocation,HttpContentTypes.RdfXml.getMimeType() ,wrapperResourceModel);
		assertEquals(HttpServletResponse.SC_OK, rmo.getResponseCode());

		restMethodObject = createProjectContextRMO();
		// Re-read from the server: the binary URI, revision URI and MIME type survive an update
		// that did not send them.
		Model updatedWrapperResourceModel = BaseJenaServiceClient.getModel(wrapperLocation, repository, restMethodObject);
		Resource updatedWrapperResource = updatedWrapperResourceModel.getResource(wrapperLocation);
		Statement prop = updatedWrapperResource.getProperty(RRMWrapperResource.wrappedResourceURI);
		String wrappedResourceURI = prop.getResource().getURI();
		assertNotNull(wrappedResourceURI);

		prop = updatedWrapperResource.getProperty(RRMWrapperResource.wrappedResourceRevisionURI);
		String wrappedResourceRevisionURI = prop.getResource().getURI();
		assertNotNull(wrappedResourceRevisionURI);

		prop = updatedWrapperResource.getProperty(RRMWrapperResource.wrappedResourceMimeType);
		String mimeType = prop.getLiteral().getString();
		// The MIME type is still the one given at upload, since nothing in this update touched the
		// binary.
		assertEquals(binarycontentType, mimeType);

	}

	/**
	 * A generic resource delete on a wrapper must be refused with 403; the wrapper goes away only
	 * when its binary is deleted, as in testCRUD.
	 */
	public void testValidateCannotDeleteWrapperDirectly() throws Exception {
		byte[] byteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE);
		
		 String folder  = createFolder(null);
		 String type = RequirementServiceTest.getPredefinedRequirementTypeUrl(getProject(), getCurrentConfiguration());
		RestMethodObject restMethodObject = createProjectContextRMO();
		String binarycontentType = DEFAULT_EXTERNAL_CONTENT_TYPE;
		//create the wrapper
		WrappedResourceServiceClient.createWrappedResourceInFolder(byteArray, binarycontentType, repository, folder, getProject(), type, restMethodObject);

		String wrapperLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		assertEquals(HttpServletResponse.SC_CREATED, restMethodObject.getResponseCode());
		assertNotNull(wrapperLocation);
		assertTrue(wrapperLocation.contains(repository.getResourcesUrl()));

		// The same RestMethodObject as the create is reused, so the code read below is the
		// delete's.
		ResourceServiceClient.deleteResource(wrapperLocation, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_FORBIDDEN, restMethodObject.getResponseCode());

	}

	/**
	 * Convenience form that uploads the default JPEG and returns only the wrapper location, using
	 * the predefined requirement type and the current configuration.
	 */
	public String createWrappedResourceInFolder(String projectUrl, String folderUrl) throws Exception {
		return createWrappedResource(DEFAULT_EXTERNAL_FILE, DEFAULT_EXTERNAL_CONTENT_TYPE, projectUrl, folderUrl);
	}

	/**
	 * Sets the wrapper's title attribute through a read, modify and write cycle. The model is
	 * fetched in the given project's context, the title value is replaced, and server-managed
	 * properties are stripped. The result is PUT back and must answer 200. Both copies of the
	 * model are printed for the log.
	 */
	public void updateNewWrapperResourceWithTitle(String wrapperLocation, String title, TestProjectTypeSystem typeSystem, String projectUrl) throws Exception {
		//verify it can be retrieved
		Model model = BaseJenaServiceClient.getModel(wrapperLocation, repository, createProjectContextRMO(projectUrl));
		// The wrapper's own resource in the fetched model is the subject whose title is changed.
		Resource wrapperResource = model.getResource(wrapperLocation);
		String dcTitleAttrDefUrl = typeSystem.getWellKnownType(RRMType.WellKnownAttributeDefinition.Title).getURI();
		// A throwaway RequirementServiceTest instance supplies the attribute-editing helper; the
		// wrapper is edited like any other artifact.
		new RequirementServiceTest().updateAttributeValue(model, wrapperResource, dcTitleAttrDefUrl, title);
		RRMRequirements.getUpdateWriter(model).write(model, System.out, null);
		// System properties are removed before the PUT, since the update is only accepted without
		// them.
		model = RequirementServiceTest.removeSystemPropertiesInOrderToUpdate(model, wrapperLocation, typeSystem);
		RestMethodObject rmo = createProjectContextRMO(projectUrl);
		RRMRequirements.getUpdateWriter(model).write(model, System.out, null);
		BaseJenaServiceClient.updateModel(repository, rmo, wrapperLocation,HttpContentTypes.RdfXml.getMimeType(), model);
		assertEquals(HttpServletResponse.SC_OK, rmo.getResponseCode());
	}

	/**
	 * Returns only the wrapper half of createWrapperAndWrappedResource, with the type left null so
	 * the predefined requirement type is used.
	 */
	public String createWrappedResource(String filePath, String binaryContentType, String projectUrl, String folderUrl) throws IOException {
		return createWrapperAndWrappedResource(filePath, binaryContentType, projectUrl, folderUrl, null).wrapper;
	}

	/**
	 * Plain pair of locations returned by the create helpers: wrapper is the wrapper resource URL
	 * and wrapped is the binary's URI.
	 */
	public static class WrapperAndWrapped {
		public String wrapper, wrapped;
		/**
		 * Static factory that fills both public fields; no check is made on either value.
		 */
		public static WrapperAndWrapped create(String wrapperLocation, String wrappedResourceLocation) {
			WrapperAndWrapped wrapperAndWrapped = new WrapperAndWrapped();
			wrapperAndWrapped.wrapper = wrapperLocation;
			wrapperAndWrapped.wrapped = wrappedResourceLocation;
			return wrapperAndWrapped;
		}
	}

	/**
	 * Uses the current configuration
	 */
	public WrapperAndWrapped createWrapperAndWrappedResource(String filePath, String binaryContentType, String projectUrl, String folderUrl, String typeLocation) throws IOException {
		// Uses getCurrentConfiguration() as the configuration for the type lookup and the create
		// request.
		return createWrapperAndWrappedResource(filePath, binaryContentType, projectUrl, folderUrl, typeLocation, getCurrentConfiguration());
	}

	/**
	 * Reads the file, resolves a type if none was given, and creates the wrapper in the folder
	 * under the given project and configuration. It parses the binary URI from the response, waits
	 * on the returned last-modified value, tracks the binary and returns both locations.
	 */
	public WrapperAndWrapped createWrapperAndWrappedResource(String filePath, String binaryContentType, String projectUrl, String folderUrl, String typeLocation, String configuration) throws IOException {
		byte[] byteArray = getByteArrayFromFile(filePath);
		// A null typeLocation falls back to the project's predefined requirement type in the same
		// configuration.
		if (typeLocation == null) {
			try {
				typeLocation =  RequirementServiceTest.getPredefinedRequirementTypeUrl(projectUrl, configuration);
			} catch (Exception e) {
				// If the lookup throws, the trace is printed and typeLocation stays null, and that
				// null is passed on to the create call.
				e.printStackTrace();
			}
		}
		// The request object is built with the explicit configuration and project instead of
		// createProjectContextRMO, so callers can target a configuration other than the current
		// one.
		RestMethodObject restMethodObject = new RestMethodObject(configuration);
		restMethodObject.setResourceContext(projectUrl);
		InputStream response = WrappedResourceServiceClient.createWrappedResourceInFolder(byteArray, binaryContentType, repository, folderUrl, projectUrl, typeLocation, restMethodObject);

		String wrapperLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		String wrapperLastModifiedXSD = (String) restMethodObject.getResponseHeaderAttributes().get("X-Last-Modified-XSD");
		// Parses the create response body for the wrapper's wrappedResourceURI.
		String wrappedResourceLocation = WrappedResourceServiceClient.getWrappedResourceURIFromResponse(wrapperLocation,response);
		assertNotNull(wrapperLocation);
		assertNotNull(wrappedResourceLocation);
		// Ensure that we have a new lastModified date
		think(wrapperLastModifiedXSD);
		// Only the binary is tracked, matching the other tests, since deleting it also removes the
		// wrapper.
		trackAndDelete.add(wrappedResourceLocation);
		return WrapperAndWrapped.create(wrapperLocation, wrappedResourceLocation);
	}

	/**
	 * Test to ensure a malicious html file can be properly uploaded and retrieved
	 * @throws Exception
	 */
	public void testUploadMaliciousHtmlMultiPartWeb() throws Exception {
		// This variant sends the HTML through the browser-style multipart form. The project and
		// configuration travel as request headers, and the artifact type is a query parameter.
		createFolder(null);

		// The header names in this map are the same ones listed in the class-level request header
		// annotation.
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());
		requestHeaderAttributes.put("vvc.configuration", getCurrentConfiguration());

		// Form fields give the declared MIME type and display name of the upload. The attachment's
		// own file name differs from userName on purpose, and only userName names the file as
		// HTML.
		Map<String,String> keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("userMimeType", "text/html");
		keyValuePairs.put("userName", "malicious.html");
		String attachmentName = "Small-Text.txt";

		byte[] byteArray = getByteArrayFromFile("data/malicious.html");
		String s_byteArray= new String(byteArray);
		// Confirms that the source file really contains the script markers, so the absence checks
		// later are meaningful.
		assertTrue(s_byteArray.contains("<script>"));
		assertTrue(s_byteArray.contains("javascript:"));

		// Raw multipart POST to the wrapped-resource upload URL; the returned RestResponse holds
		// status, headers and body.
		RestResponse restResponse = makeHttpPostRequestWithAttachement(
				repository.getWrappedResourceUrl()+ "?" 
				+"artifactType=" + objectTypeUrl 
				, keyValuePairs, requestHeaderAttributes, attachmentName, byteArray);
		assertEquals(HttpServletResponse.SC_CREATED, restResponse.getResponseCode());

		String wrapperLocation = (String) restResponse.getResponseHeaders().get("Location");
		assertNotNull(wrapperLocation);
		Model wrapperResourceModel = RRMWrapperResource.initialiseRRMModel();
		// The body of the multipart response is wrapper RDF, parsed exactly like the direct-create
		// response.
		BaseJenaServiceClient.readStreamIntoModel(wrapperLocation, wrapperResourceModel, restResponse.getStream());
		RRMRequirements.getUpdateWriter(wrapperResourceModel).write(wrapperResourceModel, System.out, null);

		Resource resource = wrapperResourceModel.getResource(wrapperLocation);
		Statement prop = resource.getProperty(RRMWrapperResource.wrappedResourceURI);
		String wrappedResourceURI = prop.getResource().getURI();
		assertNotNull(wrappedResourceURI);

		RestMethodObject restMethodObject = createProjectContextRMO();
		// Reads back the stored binary, not the uploaded bytes.
		byte[] binaryResource = BaseResourceServiceClient.getResource(wrappedResourceURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());

		s_byteArray = new String(binaryResource);
		// The stored HTML must have lost both script markers while keeping its ordinary text,
		// which shows that content is rewritten rather than discarded. The same three checks
		// repeat after the update in testUploadMaliciousHtml.
		assertFalse(s_byteArray.contains("<script>"));
		assertFalse(s_byteArray.contains("javascript:"));
		assertTrue(s_byteArray.contains("Artifact Format"));
	}


	/**
	 * Same check as the multipart variant but through the direct create call with text/html. It
	 * also re-uploads the same file as an update and checks that the stored result is rewritten
	 * again.
	 */
	@Storage06Test
	public void testUploadMaliciousHtml() throws Exception {
		byte[] byteArray = getByteArrayFromFile("data/malicious.html");
		 String folder  = createFolder(null);
		 String type = RequirementServiceTest.getPredefinedRequirementTypeUrl(getProject(), getCurrentConfiguration());
		
		String s_byteArray = new String(byteArray);
		assertTrue(s_byteArray.contains("<script>"));
		assertTrue(s_byteArray.contains("javascript:"));

		RestMethodObject restMethodObject = createProjectContextRMO();
		// Declaring text/html is what routes the content through the HTML handling checked below.
		String binarycontentType = "text/html";
		InputStream response = WrappedResourceServiceClient.createWrappedResourceInFolder(byteArray, binarycontentType, repository, folder, getProject(), type, restMethodObject);

		String wrapperLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		assertEquals(HttpServletResponse.SC_CREATED, restMethodObject.getResponseCode());
		assertNotNull(wrapperLocation);
		assertTrue(wrapperLocation.contains(repository.getResourcesUrl()));
		Model wrapperResourceModel = RRMWrapperResource.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(wrapperLocation, wrapperResourceModel, response);
		RRMRequirements.getUpdateWriter(wrapperResourceModel).write(wrapperResourceModel, System.out, null);

		Resource resource = wrapperResourceModel.getResource(wrapperLocation);
		Statement prop = resource.getProperty(RRMWrapperResource.wrappedResourceURI);
		String wrappedResourceURI = prop.getResource().getURI();
		assertNotNull(wrappedResourceURI);

		//get the file and make sure its scrubbed.
		restMethodObject = createProjectContextRMO();
		think();
		byte[] binaryResource = BaseResourceServiceClient.getResource(wrappedResourceURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());

		s_byteArray = new String(binaryResource);
		assertFalse(s_byteArray.contains("<script>"));
		assertFalse(s_byteArray.contains("javascript:"));
		assertTrue(s_byteArray.contains("Artifact Format"));

		//test that an update to the resource also scrubs it
		byteArray = getByteArrayFromFile("data/malicious.html");

		think();
		restMethodObject = createProjectContextRMO();
		// The update must also answer 200, and the stored content must pass the same three checks
		// as after the create.
		WrappedResourceServiceClient.updateWrappedResource(wrappedResourceURI, byteArray, binarycontentType, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());
		String contentLocation = (String) restMethodObject.getResponseHeaderAttributes().get(
				"Content-Location");

		//get the file and make sure its scrubbed.
		think();
		restMethodObject = createProjectContextRMO();
		binaryResource = BaseResourceServiceClient.getResource(wrappedResourceURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());

		s_byteArray = new String(binaryResource);
		assertFalse(s_byteArray.contains("<script>"));
		assertFalse(s_byteArray.contains("javascript:"));
		assertTrue(s_byteArray.contains("Artifact Format"));


	}

	/**
	 * Ten multipart uploads of an empty text attachment, each of which must still answer 201
	 * Created.
	 */
	public void testMultiPartWebWithSizeZero() throws Exception {
		int maxRuns = 10;
		for (int i = 0;i<maxRuns;i++) {
			Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
			requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());
			requestHeaderAttributes.put("vvc.configuration", getCurrentConfiguration());

			Map<String,String> keyValuePairs = new HashMap<String, String>();
			keyValuePairs.put("userMimeType", "text/plain");
			keyValuePairs.put("userName", "Small-Text.txt");
			String attachmentName = "Small-Text.txt";
			// A zero-length attachment; the form fields still declare text/plain and a file name.
			byte[] byteArray = new byte[0];
			RestResponse restResponse = makeHttpPostRequestWithAttachement(
					repository.getWrappedResourceUrl()+ "?" 
					+"artifactType=" + objectTypeUrl 
					, keyValuePairs, requestHeaderAttributes, attachmentName, byteArray);
			assertEquals(HttpServletResponse.SC_CREATED, restResponse.getResponseCode());

		}
	}

	/**
	 * Uploads an image, reads its ETag and repeats the GET with If-None-Match. The server must
	 * answer 304 Not Modified.
	 */
	public void testNotModifiedGET() throws Exception {
		String folderUrl = createFolder(null);
		String projectArea = getProject();
		byte[] byteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE);
		RestMethodObject restMethodObject = createProjectContextRMO();
		String binarycontentType = DEFAULT_EXTERNAL_CONTENT_TYPE;
		String typeUrl = RequirementServiceTest.getPredefinedRequirementTypeUrl(projectArea, getCurrentConfiguration());
		
		//create the wrapper and get the wrapped resource URI from the response.
		InputStream response = WrappedResourceServiceClient.createWrappedResourceInFolder(byteArray, binarycontentType, repository, folderUrl, projectArea, typeUrl, restMethodObject);
		
		String wrapperLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		
		assertEquals(HttpServletResponse.SC_CREATED, restMethodObject.getResponseCode());
		assertNotNull(wrapperLocation);
		assertTrue(wrapperLocation.contains(repository.getResourcesUrl()));
		
		Model wrapperResourceModel = RRMWrapperResource.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(wrapperLocation, wrapperResourceModel, response);

		Resource resource = wrapperResourceModel.getResource(wrapperLocation);
		Statement prop = resource.getProperty(RRMWrapperResource.wrappedResourceURI);
		String wrappedResourceURI = prop.getResource().getURI();
		assertNotNull(wrappedResourceURI);
		trackAndDelete.add(wrappedResourceURI);
		
		restMethodObject = createProjectContextRMO();
		BaseResourceServiceClient.getResource(wrappedResourceURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());
		String contentLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Content-Location");
		// The ETag is passed back as received, quotes included; trimQuotes is not applied.
		String eTag = (String) restMethodObject.getResponseHeaderAttributes().get("ETag");
		
		Map<String, String> additonalHeaders = new HashMap<String, String>();
		// If the server sent no ETag, no header is added and the request becomes a plain GET,
		// which the 304 assertion would then fail.
		if (eTag != null) {
			additonalHeaders.put("If-None-Match", eTag);
		}
		//a GET with the current etag must answer "not modified"
		restMethodObject = new RestMethodObject();
		RRCRestClient client = new RRCRestClient();
		// The conditional GET goes through RRCRestClient directly with an explicit header map, so
		// only If-None-Match is added to the request.
		RestResponse restResponse = client.performGet(ServerSetupTestCase.repository, wrappedResourceURI, additonalHeaders);
		int statusCode = restResponse.getResponseCode();
		Assert.assertEquals(HttpServletResponse.SC_NOT_MODIFIED, statusCode);
		
	}

	/**
	 * Uploads a text file and then an image through the multipart form, checking the image's
	 * Content-Type and wrapper MIME type. It replaces the image with a second one through a form
	 * POST flagged PUT=true, then checks the new bytes, revision and types.
	 */
	public void testMultiPartWeb() throws Exception {
		createFolder(null);
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		// For the first upload the context and configuration travel as headers; the second passes
		// them as query parameters with an empty header map, so both routes are exercised.
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());
		requestHeaderAttributes.put("vvc.configuration", getCurrentConfiguration());


		Map<String,String> keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("userMimeType", "text/plain");
		keyValuePairs.put("userName", "Small-Text.txt");
		String attachmentName = "Small-Text.txt";

		String attachment = "This is a file for testing multipart form data.\n" +
				"This is a test for uploading files.";

		RestResponse restResponse = makeHttpPostRequestWithAttachement(
				repository.getWrappedResourceUrl()+ "?" 
				+"artifactType=" + objectTypeUrl 
				, keyValuePairs, requestHeaderAttributes, attachmentName, attachment.getBytes());
		assertEquals(HttpServletResponse.SC_CREATED, restResponse.getResponseCode());
		
		//now upload an image
		byte[] imageByteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE);
		int length = imageByteArray.length;
		
		String binaryMimeType =  DEFAULT_EXTERNAL_CONTENT_TYPE;

		//now make it
		keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("userMimeType", binaryMimeType);
		keyValuePairs.put("userName", "image1.jpg");
		attachmentName = "image1.jpg";

		requestHeaderAttributes = new HashMap<String, String>();

		// The query string carries artifactType, resourceContext and vvc.configuration together.
		restResponse = makeHttpPostRequestWithAttachement(
				repository.getWrappedResourceUrl()+ "?" 
				+"artifactType=" + objectTypeUrl 
				+ "&" + "resourceContext"
				+ "=" + getProject() + "&" + "vvc.configuration" + "=" + getCurrentConfiguration()
				, keyValuePairs, requestHeaderAttributes, attachmentName, imageByteArray);

		assertEquals(HttpServletResponse.SC_CREATED, restResponse.getResponseCode());
		String wrapperLocation = (String) restResponse.getResponseHeaders().get("Location");
		assertNotNull(wrapperLocation);
		String wrappedResourceURI = WrappedResourceServiceClient.getWrappedResourceURIFromResponse(wrapperLocation,restResponse.getStream());
		
		trackAndDelete.add(wrappedResourceURI);

		//now read it and test mime type
		RestMethodObject restMethodObject = createProjectContextRMO();
		BaseResourceServiceClient.getResource(wrappedResourceURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());
		String contentType = (String) restMethodObject.getResponseHeaderAttributes().get("Content-Type");
		// Content-Type may carry parameters after a semicolon, for example "image/jpeg;
		// charset=x". Only the part before the first ';' is compared, and a value without ';' is
		// kept whole.
		int index = contentType.indexOf(";");
		if (index != -1) {
			contentType = contentType.substring(0,index);
		}
		
		assertEquals(binaryMimeType,contentType);

		restMethodObject = createProjectContextRMO();
		// The wrapper's MIME literal must match the declared upload type as well as the binary's
		// served Content-Type.
		Model updatedWrapperResourceModel = BaseJenaServiceClient.getModel(wrapperLocation, repository, restMethodObject);
		Resource wrapperResource = updatedWrapperResourceModel.getResource(wrapperLocation);
		Statement prop = wrapperResource.getProperty(RRMWrapperResource.wrappedResourceMimeType);
		String retrievedMimeType = prop.getLiteral().getString();
		assertEquals(binaryMimeType,retrievedMimeType);


		// now update the wrapped resource with another image.
		think();
		byte[] updatedImageByteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE2);
		//now make it

		keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("userMimeType", binaryMimeType);
		keyValuePairs.put("userName", "image2.jpg");
		attachmentName = "image2.jpg";
		think();


		requestHeaderAttributes = new HashMap<String, String>();

		// The update targets the binary URI itself. The form POST with PUT=true replaces the
		// existing content instead of creating a new wrapper.
		restResponse = makeHttpPostRequestWithAttachement(
				wrappedResourceURI+ "?" 
				+"artifactType=" + objectTypeUrl 
				+ "&" + "resourceContext"
				+ "=" + getProject() + "&" + "PUT" + "=" + "true" + "&" + 
				"vvc.configuration" + "=" +getCurrentConfiguration()
				
				, keyValuePairs, requestHeaderAttributes, attachmentName, updatedImageByteArray);

		// This form-based update answers 201, unlike the client update in testCRUD which answers
		// 200.
		assertEquals(HttpServletResponse.SC_CREATED, restResponse.getResponseCode());
		
		
		
		think();
		restMethodObject = createProjectContextRMO();
		// The wrapper is fetched again, so the revision and MIME properties below reflect the
		// update.
		updatedWrapperResourceModel = BaseJenaServiceClient.getModel(wrapperLocation, repository, restMethodObject);
		wrapperResource = updatedWrapperResourceModel.getResource(wrapperLocation);
		prop = wrapperResource.getProperty(RRMWrapperResource.wrappedResourceURI);
		wrappedResourceURI = prop.getResource().getURI();
		assertNotNull(wrappedResourceURI);

		restMethodObject = createProjectContextRMO();
		byte[] updatedImageBytes = BaseResourceServiceClient.getResource(wrappedResourceURI, repository, restMethodObject);		
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());
		
		//make sure that the resource is the same thing.
		
		assertEquals(updatedImageByteArray.length, updatedImageBytes.length);
		// Byte-by-byte equality with the second image, after the lengths were checked equal.
		for (int i = 0; i < updatedImageByteArray.length; i++) {
			assertEquals(updatedImageByteArray[i], updatedImageBytes[i]);
		}
		
		//and make sure it was changed
		boolean differs = false;
		// Stops at the first byte that differs from the first image. differs stays false only if
		// every compared position matches, which would mean the content did not change.
		for (int i = 0; i < updatedImageByteArray.length; i++) {
			if (imageByteArray[i] != updatedImageBytes[i])  {
				differs = true;
				break;
			}
		}
		assertTrue(differs);

		prop = wrapperResource.getProperty(RRMWrapperResource.wrappedResourceRevisionURI);
		String wrappedResourceRevisionURI = prop.getResource().getURI();
		assertNotNull(wrappedResourceRevisionURI);
		// Same revision suffix as in testCRUD so the revision URI can be fetched as a versioned
		// GET.
		wrappedResourceRevisionURI+="&vvc.version=true";
		restMethodObject = createProjectContextRMO();
		BaseResourceServiceClient.getResource(wrappedResourceRevisionURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());

		prop = wrapperResource.getProperty(RRMWrapperResource.wrappedResourceMimeType);
		String mimeType = prop.getLiteral().getString();
		assertEquals(binaryMimeType, mimeType);
		
		restMethodObject = createProjectContextRMO();
		BaseResourceServiceClient.getResource(wrappedResourceURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());

		// Content-Type is rechecked after the update, with parameters stripped as before.
		contentType = (String) restMethodObject.getResponseHeaderAttributes().get("Content-Type");
		index = contentType.indexOf(";");
		if (index != -1) {
			contentType = contentType.substring(0,index);
		}
		
		assertEquals(binaryMimeType,contentType);

		
	}

	/**
	 * Uploads an image, then creates a second wrapper from it with the original binary URI as the
	 * source. Both get a title, and the copy's bytes must match the original's.
	 */
	public void testCopyWrappedResource() throws Exception {
		createFolder(null);
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());


		Map<String,String> keyValuePairs = new HashMap<String, String>();
		byte[] imageByteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE);
		String binaryMimeType = DEFAULT_EXTERNAL_CONTENT_TYPE;

		keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("userMimeType", binaryMimeType);
		keyValuePairs.put("userName", "image1.jpg");
		String attachmentName = "image1.jpg";
		
		requestHeaderAttributes = new HashMap<String, String>();

		// resourceContext, artifactType and vvc.configuration are all sent in the query string,
		// with no request headers.
		RestResponse restResponse  = makeHttpPostRequestWithAttachement(
				repository.getWrappedResourceUrl()+ "?" 
				+"resourceContext" + "=" + getProject()
				+ "&" + "artifactType=" + objectTypeUrl 
				+ "&" + "vvc.configuration" + "=" + getCurrentConfiguration()
				
				, keyValuePairs, requestHeaderAttributes, attachmentName, imageByteArray);
		
		assertEquals(HttpServletResponse.SC_CREATED, restResponse.getResponseCode());

		String wrapperLocation = (String) restResponse.getResponseHeaders().get("Location");
		assertNotNull(wrapperLocation);

		String wrappedResourceURI = WrappedResourceServiceClient.getWrappedResourceURIFromResponse(wrapperLocation,restResponse.getStream());
		
		trackAndDelete.add(wrappedResourceURI);

		String name = "my name " + System.currentTimeMillis();

		//update the wrapper title
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(),getCurrentConfiguration());
		
		// The original wrapper gets a timestamped title before the copy is made.
		updateNewWrapperResourceWithTitle(wrapperLocation, name, typeSystem, getProject());
		//now copy it.

		RestMethodObject rmo = createProjectContextRMO();
		// The source is the existing binary URI with an explicit MIME type; the response is a new
		// wrapper with its own binary.
		InputStream response = WrappedResourceServiceClient.createWrappedResourceFromSourceUri(wrappedResourceURI, binaryMimeType, objectTypeUrl, repository, rmo);
		assertEquals(HttpServletResponse.SC_CREATED, rmo.getResponseCode());

		String copyOfWrapperLocation = (String) rmo.getResponseHeaderAttributes().get("Location");
		assertNotNull(copyOfWrapperLocation);
		String copyOfwrappedResourceURI = WrappedResourceServiceClient.getWrappedResourceURIFromResponse(copyOfWrapperLocation,response);
		trackAndDelete.add(copyOfwrappedResourceURI);

		// The copy is given the same title as the original.
		updateNewWrapperResourceWithTitle(copyOfWrapperLocation, name, typeSystem, getProject());

		// compare the content of the original and the copy
		rmo = createProjectContextRMO();
		byte[] resource = BaseResourceServiceClient.getResource(wrappedResourceURI, repository, rmo);
		assertEquals(HttpServletResponse.SC_OK, rmo.getResponseCode());

		rmo = createProjectContextRMO();
		byte[] resourceCopy = BaseResourceServiceClient.getResource(copyOfwrappedResourceURI, repository, rmo);
		assertEquals(HttpServletResponse.SC_OK, rmo.getResponseCode());

		// Iterates over the original's length and compares each byte with the copy's byte at the
		// same index.
		for (int i=0;i<resource.length;i++) {
			assertEquals(resource[i], resourceCopy[i]);
		}

	}

	/**
	 * Links the wrapper into two links, once as subject and once as object. It then deletes the
	 * binary and expects both links to answer 410 Gone.
	 */
	public void testLinkToWrappedResourceCascadeDelete() throws Exception {

		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());


		Map<String,String> keyValuePairs = new HashMap<String, String>();
		byte[] imageByteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE);
		String binaryMimeType = DEFAULT_EXTERNAL_CONTENT_TYPE;

		keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("userMimeType", binaryMimeType);
		keyValuePairs.put("userName", "image1.jpg");
		String attachmentName = "image1.jpg";
		
		requestHeaderAttributes = new HashMap<String, String>();

		RestResponse restResponse = makeHttpPostRequestWithAttachement(
				repository.getWrappedResourceUrl()+ "?" 
				+"artifactType=" + objectTypeUrl +"&"
				+ "resourceContext"	+ "=" + getProject() +"&" +
				
						"vvc.configuration" + "=" + getCurrentConfiguration()
				, keyValuePairs,
		
				requestHeaderAttributes, attachmentName, imageByteArray);

		assertEquals(HttpServletResponse.SC_CREATED, restResponse.getResponseCode());

		String wrapperLocation = (String) restResponse.getResponseHeaders().get("Location");
		assertNotNull(wrapperLocation);

		// Resolves the project's type equivalent to the well-known Link type in the current
		// configuration.
		String linkType = getSameAsTypeUrl(RRMType.WellKnownLinkType.Link.getResource().getURI(), getProject(),getCurrentConfiguration());
		// The other end of each link is a plain URI that is not a repository resource; only the
		// wrapper end matters here.
		String subjectLink = linkFixture.createLink(linkType, wrapperLocation, "http://test_object", "Link where wrapper is subject", getProject(), getCurrentConfiguration());
		String objectLink = linkFixture.createLink(linkType, "http://test_subject", wrapperLocation, "Link where wrapper is object", getProject(), getCurrentConfiguration());

		// Both links must be readable before the delete, so the 410 answers later come from the
		// delete.
		RestResponse subjectLinkResponse = getResourceResponse(subjectLink, getCurrentConfiguration());
		assertEquals(HttpServletResponse.SC_OK, subjectLinkResponse.getResponseCode());
		RestResponse objectLinkResponse = getResourceResponse(objectLink,getCurrentConfiguration());
		assertEquals(HttpServletResponse.SC_OK, objectLinkResponse.getResponseCode());

		//delete the wrapped resource and make sure the links are removed.

		String wrappedResourceURI = WrappedResourceServiceClient.getWrappedResourceURIFromResponse(wrapperLocation,restResponse.getStream());
		// The binary URI comes from the create response's stream, parsed after the links were
		// made. The delete goes through the inherited helper in the project context.
		RestResponse deleteResponse = deleteResourceAndReturnResponse(wrappedResourceURI, repository, getProject(), true);		
		assertEquals(HttpServletResponse.SC_OK, deleteResponse.getResponseCode());
		// This overload expects the given status, so both links must now answer 410 Gone.
		getResourceResponse(subjectLink, HttpServletResponse.SC_GONE,getCurrentConfiguration());
		getResourceResponse(objectLink, HttpServletResponse.SC_GONE,getCurrentConfiguration());

	}
	/**
	 * Seeds a wrapper from an external image URL over the network, then fetches the source and the
	 * copy and compares them byte by byte. As the name says, the test needs outside network
	 * access.
	 */
	public void testSeedWrapperWithExternalSourceResource_FAILS_WITHOUT_INTERNET_CONNECTION() throws Exception {
		createFolder(null);
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());


		new HashMap<String, String>();

		String binaryMimeType =  DEFAULT_EXTERNAL_CONTENT_TYPE;
		RestMethodObject rmo = createProjectContextRMO();

		String sourceUri = "https://media.example/_images/rss-banner-project.gif";
		// The server itself fetches the source URI and stores its content as a new binary behind a
		// new wrapper.
		InputStream response = WrappedResourceServiceClient.createWrappedResourceFromSourceUri(sourceUri, binaryMimeType, objectTypeUrl, repository, rmo);
		assertEquals(HttpServletResponse.SC_CREATED, rmo.getResponseCode());

		String copyOfWrapperLocation = (String) rmo.getResponseHeaderAttributes().get("Location");
		assertNotNull(copyOfWrapperLocation);
		String copyOfwrappedResourceURI = WrappedResourceServiceClient.getWrappedResourceURIFromResponse(copyOfWrapperLocation,response);
		trackAndDelete.add(copyOfwrappedResourceURI);
		//update the wrapper title
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(),getCurrentConfiguration());
		updateNewWrapperResourceWithTitle(copyOfWrapperLocation, "Hello", typeSystem, getProject());

		// compare the content of the source and the copy
		rmo = createProjectContextRMO();
		// The source is also fetched through the same repository client so the comparison uses
		// identical access.
		byte[] resource = BaseResourceServiceClient.getResource(sourceUri, repository, rmo);
		assertEquals(HttpServletResponse.SC_OK, rmo.getResponseCode());

		rmo = createProjectContextRMO();
		byte[] resourceCopy = BaseResourceServiceClient.getResource(copyOfwrappedResourceURI, repository, rmo);
		assertEquals(HttpServletResponse.SC_OK, rmo.getResponseCode());

		for (int i=0;i<resource.length;i++) {
			assertEquals(resource[i], resourceCopy[i]);
		}

	}


	/**
	 * Same as testCopyWrappedResource but with a null MIME type on the copy call. The test asserts
	 * only that the copy is created and that its bytes match the original's.
	 */
	public void testCopyWrappedResourceNoContentType() throws Exception {
		createFolder(null);
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());


		Map<String,String> keyValuePairs = new HashMap<String, String>();
		byte[] imageByteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE);
		String binaryMimeType =  DEFAULT_EXTERNAL_CONTENT_TYPE;

		keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("userMimeType", binaryMimeType);
		keyValuePairs.put("userName", "image1.jpg");
		String attachmentName = "image1.jpg";
		
		requestHeaderAttributes = new HashMap<String, String>();

		RestResponse restResponse = makeHttpPostRequestWithAttachement(
				repository.getWrappedResourceUrl()+ "?" 
				+"artifactType=" + objectTypeUrl +"&"
				+ "resourceContext"	+ "=" + getProject() +
						"&" + "vvc.configuration" + "=" + getCurrentConfiguration()
				, keyValuePairs, requestHeaderAttributes, attachmentName, imageByteArray);

		assertEquals(HttpServletResponse.SC_CREATED, restResponse.getResponseCode());

		String wrapperLocation = (String) restResponse.getResponseHeaders().get("Location");
		assertNotNull(wrapperLocation);

		String wrappedResourceURI = WrappedResourceServiceClient.getWrappedResourceURIFromResponse(wrapperLocation,restResponse.getStream());
		trackAndDelete.add(wrappedResourceURI);

		String name = "my name " + System.currentTimeMillis();

		//update the wrapper title
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(),getCurrentConfiguration());
		updateNewWrapperResourceWithTitle(wrapperLocation, name, typeSystem, getProject());
		//now copy it without a content type.

		RestMethodObject rmo = createProjectContextRMO();
		// A null content type is passed through to the client; the server still answers 201
		// Created.
		InputStream response = WrappedResourceServiceClient.createWrappedResourceFromSourceUri(wrappedResourceURI, null, objectTypeUrl, repository, rmo);
		assertEquals(HttpServletResponse.SC_CREATED, rmo.getResponseCode());

		String copyOfWrapperLocation = (String) rmo.getResponseHeaderAttributes().get("Location");
		assertNotNull(copyOfWrapperLocation);
		String copyOfwrappedResourceURI = WrappedResourceServiceClient.getWrappedResourceURIFromResponse(copyOfWrapperLocation,response);
		trackAndDelete.add(copyOfwrappedResourceURI);

		updateNewWrapperResourceWithTitle(copyOfWrapperLocation, name, typeSystem, getProject());

		// compare the content of the original and the copy
		rmo = createProjectContextRMO();
		byte[] resource = BaseResourceServiceClient.getResource(wrappedResourceURI, repository, rmo);
		assertEquals(HttpServletResponse.SC_OK, rmo.getResponseCode());

		rmo = createProjectContextRMO();
		byte[] resourceCopy = BaseResourceServiceClient.getResource(copyOfwrappedResourceURI, repository, rmo);
		assertEquals(HttpServletResponse.SC_OK, rmo.getResponseCode());

		for (int i=0;i<resource.length;i++) {
			assertEquals(resource[i], resourceCopy[i]);
		}

	}


	/**
	 * Four source URIs that must each be rejected with 400 when seeding a wrapper: a relative path
	 * climbing parent directories, a server-relative path, an absolute URL with ".." segments
	 * after the upload path, and a file-scheme URI.
	 */
	@Storage06Test
	public void testSecurity_validateSeedWrapperWithImproperSource() throws Exception {
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());


		new HashMap<String, String>();

		String binaryMimeType =  DEFAULT_EXTERNAL_CONTENT_TYPE;
		RestMethodObject rmo = createProjectContextRMO();

		// A relative path with ".." steps and no scheme.
		String sourceUri = "../../../secretRecords.txt";
		WrappedResourceServiceClient.createWrappedResourceFromSourceUri(sourceUri, binaryMimeType, objectTypeUrl, repository, rmo);
		assertEquals(HttpServletResponse.SC_BAD_REQUEST, rmo.getResponseCode());

		rmo = createProjectContextRMO();

		// A path without scheme or host.
		sourceUri = "/resources/RRC1" ;
		WrappedResourceServiceClient.createWrappedResourceFromSourceUri(sourceUri, binaryMimeType, objectTypeUrl, repository, rmo);
		assertEquals(HttpServletResponse.SC_BAD_REQUEST, rmo.getResponseCode());

		rmo = createProjectContextRMO();

		// An absolute local URL whose ".." segments climb out of the wrapped-resources path.
		sourceUri = "https://localhost:9444/rdm/wrappedResources/../../../../../secretRecords.xml" ;
		WrappedResourceServiceClient.createWrappedResourceFromSourceUri(sourceUri, binaryMimeType, objectTypeUrl, repository, rmo);
		assertEquals(HttpServletResponse.SC_BAD_REQUEST, rmo.getResponseCode());

		rmo = createProjectContextRMO();

		// A file-scheme URI naming a local file.
		sourceUri = "file://c:/documents/secretRecords.xml" ;
		WrappedResourceServiceClient.createWrappedResourceFromSourceUri(sourceUri, binaryMimeType, objectTypeUrl, repository, rmo);
		assertEquals(HttpServletResponse.SC_BAD_REQUEST, rmo.getResponseCode());

	}

	/**
	 * Creates a wrapper in a folder and checks its process area, binary URI, revision against
	 * Content-Location and MIME type.
	 */
	@AcceptanceTest
	public void testCreateWrappedResourceInFolder() throws Exception {
		String folderUrl = createFolder(null);
		String projectArea = getProject();
		byte[] byteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE);
		RestMethodObject restMethodObject = createProjectContextRMO();
		String binarycontentType = DEFAULT_EXTERNAL_CONTENT_TYPE;
		String typeUrl = RequirementServiceTest.getPredefinedRequirementTypeUrl(projectArea, getCurrentConfiguration());
		
		//create the wrapper and get the wrapped resource URI from the response.
		InputStream response = WrappedResourceServiceClient.createWrappedResourceInFolder(byteArray, binarycontentType, repository, folderUrl, projectArea, typeUrl, restMethodObject);
		
		String wrapperLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		
		assertEquals(HttpServletResponse.SC_CREATED, restMethodObject.getResponseCode());
		assertNotNull(wrapperLocation);
		assertTrue(wrapperLocation.contains(repository.getResourcesUrl()));
		
		Model wrapperResourceModel = RRMWrapperResource.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(wrapperLocation, wrapperResourceModel, response);
		
		//check that process area is project area
		String processArea1 = wrapperResourceModel.getResource(wrapperLocation)
				.getProperty(RRMOperation.processArea).getResource().getURI();
		String jtsProjectArea = projectArea;
		// The wrapper's processArea must be the JTS project area derived from the component
		// project URI, not that URI itself.
		jtsProjectArea = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectArea);
		assertTrue(processArea1.equals(jtsProjectArea));
		
		RRMRequirements.getUpdateWriter(wrapperResourceModel).write(wrapperResourceModel, System.out, null);

		Resource resource = wrapperResourceModel.getResource(wrapperLocation);
		Statement prop = resource.getProperty(RRMWrapperResource.wrappedResourceURI);
		String wrappedResourceURI = prop.getResource().getURI();
		assertNotNull(wrappedResourceURI);
		
		trackAndDelete.add(wrappedResourceURI);

		restMethodObject = createProjectContextRMO();
		BaseResourceServiceClient.getResource(wrappedResourceURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());
		String wrappedRevision = (String) restMethodObject.getResponseHeaderAttributes().get("Content-Location");

		prop = resource.getProperty(RRMWrapperResource.wrappedResourceRevisionURI);
		String wrappedResourceRevisionURI = prop.getResource().getURI();
		wrappedResourceRevisionURI+="&vvc.version=true";
		assertNotNull(wrappedResourceRevisionURI);
		assertEquals(wrappedRevision, wrappedResourceRevisionURI);

		restMethodObject = createProjectContextRMO();
		BaseResourceServiceClient.getResource(wrappedResourceRevisionURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());

		prop = resource.getProperty(RRMWrapperResource.wrappedResourceMimeType);
		String mimeType = prop.getLiteral().getString();
		assertEquals(binarycontentType, mimeType);
	}
	
	
	/**
	 * Same checks as testCreateWrappedResourceInFolder through the WithAllParams variant, which
	 * takes no project argument; the project comes from the request object built by
	 * createProjectContextRMO.
	 */
	@AcceptanceTest
	public void testCreateWrappedResourceInFolderWithAllParams() throws Exception {
		String folderUrl = createFolder(null);
		String projectArea = getProject();
		byte[] byteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE);
		RestMethodObject restMethodObject = createProjectContextRMO();
		String binarycontentType = DEFAULT_EXTERNAL_CONTENT_TYPE;
		// The predefined requirement type is passed as the artifact type.
		String OfType = RequirementServiceTest.getPredefinedRequirementTypeUrl(getProject(), getCurrentConfiguration());
		
		//create the wrapper and get the wrapped resource URI from the response.
		InputStream response = WrappedResourceServiceClient.createWrappedResourceInFolderWithAllParams(byteArray, binarycontentType, 
				repository, folderUrl, restMethodObject, OfType);
		
		
		String wrapperLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		String contentLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Content-Location");
		assertEquals(HttpServletResponse.SC_CREATED, restMethodObject.getResponseCode());
		assertNotNull(wrapperLocation);
		assertTrue(wrapperLocation.contains(repository.getResourcesUrl()));
		Model wrapperResourceModel = RRMWrapperResource.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(wrapperLocation, wrapperResourceModel, response);
		
		//check that process area is project area
		String processArea1 = wrapperResourceModel.getResource(wrapperLocation)
				.getProperty(RRMOperation.processArea).getResource().getURI();
		String jtsProjectArea = projectArea;
		jtsProjectArea = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectArea);
		assertTrue(processArea1.equals(jtsProjectArea));
		
		RRMRequirements.getUpdateWriter(wrapperResourceModel).write(wrapperResourceModel, System.out, null);

		Resource resource = wrapperResourceModel.getResource(wrapperLocation);
		Statement prop = resource.getProperty(RRMWrapperResource.wrappedResourceURI);
		String wrappedResourceURI = prop.getResource().getURI();
		assertNotNull(wrappedResourceURI);
		
		trackAndDelete.add(wrappedResourceURI);

		restMethodObject = createProjectContextRMO();
		BaseResourceServiceClient.getResource(wrappedResourceURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());
		String wrappedRevision = (String) restMethodObject.getResponseHeaderAttributes().get("Content-Location");

		prop = resource.getProperty(RRMWrapperResource.wrappedResourceRevisionURI);
		String wrappedResourceRevisionURI = prop.getResource().getURI();
		wrappedResourceRevisionURI+="&vvc.version=true";
		assertNotNull(wrappedResourceRevisionURI);
		assertEquals(wrappedRevision, wrappedResourceRevisionURI);

		restMethodObject = createProjectContextRMO();
		BaseResourceServiceClient.getResource(wrappedResourceRevisionURI, repository, restMethodObject);
		assertEquals(HttpServletResponse.SC_OK, restMethodObject.getResponseCode());

		prop = resource.getProperty(RRMWrapperResource.wrappedResourceMimeType);
		String mimeType = prop.getLiteral().getString();
		assertEquals(binarycontentType, mimeType);
	}
	
	/**
	 * Builds an object type with a string attribute whose default is "DefaultValue" and an enum
	 * attribute defaulting to both its first and second entries. It creates a wrapper of that type
	 * and checks that all defaults appear as attribute values in the create response.
	 */
	@AcceptanceTest
	public void testCreateWrappedResourceWithDefaultValueAttribute() throws Exception {
		
		String folderUrl = createFolder(null);
		byte[] byteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE);
		RestMethodObject restMethodObject = createProjectContextRMO();
		String binaryContentType = DEFAULT_EXTERNAL_CONTENT_TYPE;
		
		TypeServiceTest typeService = new TypeServiceTest();
		
		// Create a string attribute definition with a default value
		
		String defaultAttributeStringValue = "DefaultValue";
		// The string default is typed with XSD string so it is stored as a string literal.
		List<AttributeDefinition.DefaultValue> defaultValues = new ArrayList<AttributeDefinition.DefaultValue>();
		defaultValues.add(new AttributeDefinition.DefaultValue(defaultAttributeStringValue, XSDDatatype.XSDstring));
		// The attribute definition's range is a new primitive type over XSD string; the two
		// booleans are passed as given.
		String attributeDefinitionString = typeService.createAttributeDefinition(typeService.createPrimitiveType(XSD.xstring), true, false, defaultValues);
		
		// Create an attribute definition with the enum attribute type
		defaultValues = new ArrayList<AttributeDefinition.DefaultValue>();
		// Creates an enum type over XSD int. Its entries are read back by membership index below.
		String enumTypeUri = typeService.createEnumType(XSD.xint, restMethodObject);
		
		
		//get enum value 1 uri
		Model enumTypeModel = BaseJenaServiceClient.getModel(enumTypeUri, repository, restMethodObject);
		// RDF.li(1) is the container property rdf:_1, so this lists the enum's first entry.
		NodeIterator enumEntries = enumTypeModel.listObjectsOfProperty(RDF.li(1));
		String enumEntry1 = null;
		// If several objects matched, the loop keeps the last URI; if none matched, enumEntry1
		// stays null.
		while (enumEntries.hasNext()) {
			enumEntry1 = enumEntries.next().asResource().getURI();
		}
		
		//get enum value 2 uri
		enumEntries = enumTypeModel.listObjectsOfProperty(RDF.li(2));
		String enumEntry2 = null;
		while (enumEntries.hasNext()) {
			enumEntry2 = enumEntries.next().asResource().getURI();
		}
		
		// Both enum entries are given as defaults for the same definition, so the wrapper should
		// carry two values for it.
		defaultValues.add(new AttributeDefinition.DefaultValue(enumEntry1, true));
		defaultValues.add(new AttributeDefinition.DefaultValue(enumEntry2, true));
		String attributeDefinitionEnum = typeService.createAttributeDefinition(enumTypeUri, true, true, defaultValues);
		
		// Create a object type with the attribute definitions 
		String ofType = typeService.createObjectType(restMethodObject, new String[] {attributeDefinitionString, attributeDefinitionEnum});
		
		//create the wrapper and get the wrapped resource URI from the response.
		InputStream response = WrappedResourceServiceClient.createWrappedResourceInFolderWithAllParams(byteArray, binaryContentType, 
				repository, folderUrl, restMethodObject, ofType);
		
		String wrapperLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		assertEquals(HttpServletResponse.SC_CREATED, restMethodObject.getResponseCode());
		assertNotNull(wrapperLocation);
		assertTrue(wrapperLocation.contains(repository.getResourcesUrl()));
		Model wrapperResourceModel = RRMWrapperResource.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(wrapperLocation, wrapperResourceModel, response);
		
		//check that default values exist and correct for attributes in wrapper resource
		boolean hasAttributeWithDefaultStringValue = false;
		boolean hasAttributeWithDefaultEnumValue = false;
		boolean hasAttributeWithDefaultEnumValue1 = false;
		boolean hasAttributeWithDefaultEnumValue2 = false;
		
		// Walks every attribute value node on the wrapper and matches each by the URI of its
		// hasAttrDef.
		StmtIterator wrapperResourceProperties = wrapperResourceModel.getResource(wrapperLocation).listProperties(RRMType.hasAttrVal);
		while (wrapperResourceProperties.hasNext()) {
			Statement wrapperResourceProperty = wrapperResourceProperties.nextStatement();
			// The string attribute's value must be present and equal to the configured default.
			if (attributeDefinitionString.equals(wrapperResourceProperty.getResource().getProperty(RRMType.hasAttrDef).getResource().getURI())) {
				hasAttributeWithDefaultStringValue = true;
				String wrapperResourceDefaultAttributeValue = RDFUtil.getValue(wrapperResourceProperty.getResource(), RDF.value);
				assertNotNull(new StringBuilder("Default value is not set for attribute \"").append(attributeDefinitionString).append("\" for wrapper resource \"").append(wrapperLocation).append("\"").toString(), wrapperResourceDefaultAttributeValue);
				assertEquals(new StringBuilder("Default value is incorrect for attribute \"").append(attributeDefinitionString).append("\" for wrapper resource \"").append(wrapperLocation).append("\"").toString(), defaultAttributeStringValue, wrapperResourceDefaultAttributeValue);
				// Exits early once the string value has been seen and both enum values were
				// already found.
				if (hasAttributeWithDefaultEnumValue1 && hasAttributeWithDefaultEnumValue2) {
					break;
				}
			} else if (attributeDefinitionEnum.equals(wrapperResourceProperty.getResource().getProperty(RRMType.hasAttrDef).getResource().getURI())) {
				hasAttributeWithDefaultEnumValue = true;
				String wrapperResourceDefaultAttributeValue = RDFUtil.getValue(wrapperResourceProperty.getResource(), RDF.value);
				assertNotNull(new StringBuilder("Default value is not set for attribute \"").append(attributeDefinitionEnum).append("\" for wrapper resource \"").append(wrapperLocation).append("\"").toString(), wrapperResourceDefaultAttributeValue);
				// Each enum value must be one of the two entry URIs; anything else fails at once.
				if (!wrapperResourceDefaultAttributeValue.equals(enumEntry1) && !wrapperResourceDefaultAttributeValue.equals(enumEntry2)) {
					fail(new StringBuilder("Default value is incorrect for attribute \"").append(attributeDefinitionString).append("\" for wrapper resource \"").append(wrapperLocation).append("\", ").append("it should either be \"").append(enumEntry1).append("\" or \"").append(enumEntry2).append("\"").toString());
				}
				if (wrapperResourceDefaultAttributeValue.equals(enumEntry1)) {
					hasAttributeWithDefaultEnumValue1 = true;
				} else if (wrapperResourceDefaultAttributeValue.equals(enumEntry2)) {
					hasAttributeWithDefaultEnumValue2 = true;
				}
				// Exits early once all three expected values have been seen.
				if (hasAttributeWithDefaultStringValue && hasAttributeWithDefaultEnumValue1 && hasAttributeWithDefaultEnumValue2) {
					break;
				}
			}
		}
		// After the loop, each flag must be set. This catches a missing attribute as well as a
		// missing one of the two enum defaults.
		assertTrue(new StringBuilder("Missing attribute \"").append(attributeDefinitionString).append("\" for wrapper resource \"").append(wrapperLocation).append("\"").toString(), hasAttributeWithDefaultStringValue);
		assertTrue(new StringBuilder("Missing attribute \"").append(attributeDefinitionEnum).append("\" for wrapper resource \"").append(wrapperLocation).append("\"").toString(), hasAttributeWithDefaultEnumValue);
		assertTrue(new StringBuilder("Missing default value \"").append(enumEntry1).append("\" for attribute \"").append(attributeDefinitionEnum).append("\" for wrapper resource \"").append(wrapperLocation).append("\"").toString(), hasAttributeWithDefaultEnumValue1);
		assertTrue(new StringBuilder("Missing default value \"").append(enumEntry2).append("\" for attribute \"").append(attributeDefinitionEnum).append("\" for wrapper resource \"").append(wrapperLocation).append("\"").toString(), hasAttributeWithDefaultEnumValue2);
		RRMRequirements.getUpdateWriter(wrapperResourceModel).write(wrapperResourceModel, System.out, null);

		Resource resource = wrapperResourceModel.getResource(wrapperLocation);
		Statement prop = resource.getProperty(RRMWrapperResource.wrappedResourceURI);
		String wrappedResourceURI = prop.getResource().getURI();
		assertNotNull(wrappedResourceURI);
		
		trackAndDelete.add(wrappedResourceURI);

	}
	
	
	
	/**
	 * Creates an attribute definition whose single default value has neither value nor datatype,
	 * puts it on a new object type and creates a wrapper of that type. The create must still
	 * answer 201 Created.
	 */
	@Storage06Test
	public void testCreateWithEmptyDefaultValue() throws Exception {
		byte[] byteArray = getByteArrayFromFile(DEFAULT_EXTERNAL_FILE);
		String folderUrl = createFolder(null);
		ITypeFixture typesFixture = new TypeFixture(this);
		
		//create attr type
		AttributeType attrType = new AttributeType();
		String title = "TestAttrType_"+System.currentTimeMillis();
		attrType.setTitle(title);
		attrType.setValueType(XSD.xstring);
		// The placeholder URL is set before creation; the URL read from attrType afterwards
		// becomes the definition's range.
		attrType.setUrl(EMPTY_URL_PLACEHOLDER);
		typesFixture.createAttributeType(attrType, 
			new Expectation[] {new StatusCodeExpectation(new int[] {HttpServletResponse.SC_CREATED})});
		String attributeTypeUrl = attrType.getUrl();
		
		//create attr definitions
		AttributeDefinition attributeDefinition = new AttributeDefinition();
		attributeDefinition.setUrl(EMPTY_URL_PLACEHOLDER);
		attributeDefinition.setTitle("TestAttrDef_"+System.currentTimeMillis());
		attributeDefinition.setDescription("TestAttrDef_"+System.currentTimeMillis());
		// Both constructor arguments are null, so the definition carries a default value with no
		// content.
		AttributeDefinition.DefaultValue emptyDefaultValue = new AttributeDefinition.DefaultValue(null, null);
		attributeDefinition.setDefaultValues(Arrays.asList(new AttributeDefinition.DefaultValue[] {emptyDefaultValue}));
		attributeDefinition.setRange(attributeTypeUrl);		
		typesFixture.createAttributeDefinition(attributeDefinition, 
				new Expectation[] {new StatusCodeExpectation(new int[] {HttpServletResponse.SC_CREATED})});
		
		
		//create object type
		ObjectType objectType = new ObjectType();
		objectType.setTitle("TestObjectType_"+System.currentTimeMillis());
		objectType.setDescription("TestObjectType_"+System.currentTimeMillis());
		// The object type is built from the definition's URL as read after creation.
		objectType.addHasAttributes(new String[] {attributeDefinition.getUrl()});
		typesFixture.createObjectType(objectType, new Expectation[] {new StatusCodeExpectation(new int[] {
				HttpServletResponse.SC_CREATED})});

		RestMethodObject restMethodObject = createProjectContextRMO();
		String binarycontentType = DEFAULT_EXTERNAL_CONTENT_TYPE;
		//create the wrapper
		WrappedResourceServiceClient.createWrappedResourceInFolder(byteArray, binarycontentType, repository, folderUrl, getProject(), 
				objectType.getUrl(), restMethodObject);
		// Only status and location are checked; the test's goal is that creation does not fail on
		// the empty default.
		String wrapperLocation = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		String contentLocation00 = (String) restMethodObject.getResponseHeaderAttributes().get("Content-Location");
		assertEquals(HttpServletResponse.SC_CREATED, restMethodObject.getResponseCode());
		assertNotNull(wrapperLocation);
		assertTrue(wrapperLocation.contains(repository.getResourcesUrl()));
	}
	

	/**
	 * Writes the model in abbreviated RDF/XML to an in-memory buffer and decodes the bytes as
	 * UTF-8.
	 */
	public static String serializeModelToString(Model rrmModel){
		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
		rrmModel.write(newModelContent, RDF_XML_ABBREV);
		byte[] newModelBytes = (newModelContent.toByteArray());
		String newModelContentString = null;
		try {
			// If UTF-8 were unsupported, the trace is printed and the method returns null.
			newModelContentString = new String(newModelBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return newModelContentString;

	}
}
