package com.ibm.rdm.client.api.tests.reqif;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.ContainedFolder;
import com.ibm.rdm.fronting.server.common.folder.ContainedResource;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.reqif.CoreSpecObject;
import com.ibm.rdm.fronting.server.common.reqif.Folder;
import com.ibm.rdm.fronting.server.common.reqif.FolderHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFPackageDescriptor;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acceptance tests for importing a ReqIF package through the REST import service and exporting it
 * again. The folder tree from the import (f1 to f6, f3_sub_empty, with R1 to R5 and module M1) is
 * checked both in the repository and in the exported package.
 */
public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {

	private static final String REQIF_DATA_DIR = ReqIFFixture.REQIF_DATA_DIR;

	ExtendedReqIFFixture reqifFixture = null;

	/**
	 * Upload-and-import utility for the current project and configuration. It does only the
	 * upload, the import request and the wait, and makes no assertions on the resulting folders.
	 */
	@MigrationAnnotation
	public void UTIL_Upload_Zip() throws Exception {
		String reqIfImportURI = repository.getReqIfImportUrl();

		//On the next step code imports a test data to prepare expectation of further processing
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "folder-export3.xml.gz");

		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		// The owning-context header ties the uploaded package to the target project; the import
		// below uses the same project.
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());

		Map<String, String> keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("userMimeType", HttpContentTypes.GZip.getMimeType());
		keyValuePairs.put("vvc.configuration", getCurrentConfiguration());

		RestResponse restResponse = makeHttpPostRequestWithAttachement(reqIfImportURI, keyValuePairs, requestHeaderAttributes, "folder-export.xml.gz", reqIfZip);
		// The Location header holds the package metadata URI, which the import configuration is
		// built from. It is read before the status check, so on a failed upload the 201 assertion
		// is what reports the problem.
		String reqIFPackageMetadataUri = (String) restResponse.getResponseHeaders().get("Location");
		assertEquals(201, restResponse.getResponseCode());
		assertNotNull(reqIFPackageMetadataUri);

		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		ResourceServiceClient.getResource(reqIFPackageMetadataUri, repository, rmo);
		assertEquals(200, rmo.getResponseCode());

		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(reqIFPackageMetadataUri, getProject());
		// The migration flag must be set before the model is serialized, because toModelString()
		// is called after this point.
		configModel.setIsMigration(isMigration);

		RestMethodObject restMethodObject = new RestMethodObject(getCurrentConfiguration());
		// The stated length is the UTF-8 byte count of the same serialized model. It must match
		// the stream contents, not the character count of the string.
		String statusLocation = ResourceServiceClient.createResource(reqIfImportURI,
				new ByteArrayInputStream(configModel.toModelString().getBytes("UTF-8")),
				configModel.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(), null, repository, restMethodObject);

		// 202 means the import was accepted as a background task. statusLocation is the task to
		// poll, so nothing in the project can be checked until waitUntilTaskComplete returns.
		assertEquals(202, restMethodObject.getResponseCode());

		reqifFixture.waitUntilTaskComplete(statusLocation);
	}

	/**
	 * End-to-end round trip: import into a fresh secondary project, walk the folder tree over
	 * REST, export the module, then walk the same tree in the exported package.
	 */
	@AcceptanceTest
	@MigrationAnnotation
	public void testFoldersComplete() throws Exception {
		//Prepare test data
		String project2Url = createSecondaryProject().getUrl();

		String reqIfImportURI = repository.getReqIfImportUrl();

		//On the next step code imports a test data to prepare expectation of further processing
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "folder-export.xml.gz");

		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		// The data goes into a secondary project rather than the current one, so the root folder
		// starts out holding only what this import creates. That lets the exact count assertions
		// below hold.
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", project2Url);

		Map<String, String> keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("userMimeType", HttpContentTypes.GZip.getMimeType());
		keyValuePairs.put("vvc.configuration", getDefaultConfiguration(repository, project2Url));

		RestResponse restResponse = makeHttpPostRequestWithAttachement(reqIfImportURI, keyValuePairs, requestHeaderAttributes, "folder-export.xml.gz", reqIfZip);
		String reqIFPackageMetadataUri = (String) restResponse.getResponseHeaders().get("Location");
		assertEquals(201, restResponse.getResponseCode());
		assertNotNull(reqIFPackageMetadataUri);

		RestMethodObject rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		byte[] metaDataModelStream = ResourceServiceClient.getResource(reqIFPackageMetadataUri, repository, rmo);
		// A failed metadata fetch is only printed and does not fail the test. The import step that
		// follows is what asserts success.
		if (rmo.getResponseCode() == 200)
			ReqIFPackageDescriptor.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(metaDataModelStream)));
		else
			System.out.print("ReqIFPackageDescriptor not retrieved:  code == " + rmo.getResponseCode());

		think();

		//On the next step code imports the uploaded package into the project
		String projectUrl = project2Url;
		// The root folder is looked up before the import, so it refers to the project root that
		// the import fills.
		String rootFolder = getRootFolder(repository, projectUrl);

		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(reqIFPackageMetadataUri, project2Url);
		configModel.setIsMigration(isMigration);

		RestMethodObject restMethodObject = createProjectContextRMO(projectUrl);
		String statusLocation = ResourceServiceClient.createResource(reqIfImportURI,
				new ByteArrayInputStream(configModel.toModelString().getBytes("UTF-8")),
				configModel.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(), null, repository, restMethodObject);

		assertEquals(202, restMethodObject.getResponseCode());

		reqifFixture.waitUntilTaskComplete(statusLocation);
		think();

		//Next code tests results of import
		//Get Status document - this should be a model version of
		//the completion record
		rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		// The completion record is fetched from the same status location that was polled, so it is
		// only read once the task has finished.
		byte[] result = ResourceServiceClient.getResource(statusLocation, repository, rmo);
		assertEquals(200, rmo.getResponseCode());

		Model m = RRMModel.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(statusLocation, m, new ByteArrayInputStream(result));

		thinkPlus(1000L);

		//Validation of results
		//========================================================================
		//Find the contained resources to validate installation
		//Contained resources should have 1 resource and 1 folder contained
		String moduleUrl = null;
		// Expected tree under the root: R5 and f1; f1 holds M1 and f2; f2 holds R1 and f3; f3
		// holds R2 and f3_sub_empty; f3_sub_empty holds f4 and f5; f4 holds R3; f5 holds f6; f6
		// holds R4.
		ContainedResources containedResources = FolderServiceClient.getContainedResources(rootFolder, requirementsRepository, restMethodObject);
		List<ContainedResource> containedResource = containedResources.getContainedResources();
		assertEquals(1, containedResource.size());
		String url = containedResource.get(0).getResource();
		DescribeResult describe = QueryServiceClient.describeResource(url, repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		String name = describe.getFirstDescribeEntry("title").getValue();
		assertEquals("R5", name);

		List<ContainedFolder> containedFolder = containedResources.getContainedFolder();
		assertEquals(1, containedFolder.size());
		url = containedFolder.get(0).getResource();
		describe = QueryServiceClient.describeResource(url, repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		name = describe.getFirstDescribeEntry("title").getValue();
		assertEquals("f1", name);

		containedResources = FolderServiceClient.getContainedResources(url, requirementsRepository, restMethodObject);
		containedResource = containedResources.getContainedResources();
		assertEquals(1, containedResource.size());
		url = containedResource.get(0).getResource();
		describe = QueryServiceClient.describeResource(url, repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		name = describe.getFirstDescribeEntry("title").getValue();
		assertEquals("M1", name);
		// The module URL is kept because the export step later in this test exports exactly this
		// module.
		moduleUrl = url;
		String processArea = describe.getFirstDescribeEntry("processArea").getValue();
		assertNotNull(processArea);
		// The process area of imported artifacts is expected to be the JTS project area derived
		// from the component project URI, not the component project URI itself.
		String projectJtsUtl = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(project2Url);
		assertEquals(projectJtsUtl, processArea);
		
		containedFolder = containedResources.getContainedFolder();
		assertEquals(1, containedFolder.size());
		url = containedFolder.get(0).getResource();
		describe = QueryServiceClient.describeResource(url, repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		name = describe.getFirstDescribeEntry("title").getValue();
		assertEquals("f2", name);
		processArea = describe.getFirstDescribeEntry("processArea").getValue();
		assertNotNull(processArea);
		assertEquals(projectJtsUtl, processArea);
		
		containedResources = FolderServiceClient.getContainedResources(url, requirementsRepository, restMethodObject);
		containedResource = containedResources.getContainedResources();
		assertEquals(1, containedResource.size());
		url = containedResource.get(0).getResource();
		describe = QueryServiceClient.describeResource(url, repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		name = describe.getFirstDescribeEntry("title").getValue();
		assertEquals("R1", name);
		processArea = describe.getFirstDescribeEntry("processArea").getValue();
		assertNotNull(processArea);
		assertEquals(projectJtsUtl, processArea);
		
		containedFolder = containedResources.getContainedFolder();
		assertEquals(1, containedFolder.size());
		url = containedFolder.get(0).getResource();
		describe = QueryServiceClient.describeResource(url, repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		name = describe.getFirstDescribeEntry("title").getValue();
		assertEquals("f3", name);

		containedResources = FolderServiceClient.getContainedResources(url, requirementsRepository, restMethodObject);
		containedResource = containedResources.getContainedResources();
		assertEquals(1, containedResource.size());
		url = containedResource.get(0).getResource();
		describe = QueryServiceClient.describeResource(url, repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		name = describe.getFirstDescribeEntry("title").getValue();
		assertEquals("R2", name);

		containedFolder = containedResources.getContainedFolder();
		assertEquals(1, containedFolder.size());
		url = containedFolder.get(0).getResource();
		describe = QueryServiceClient.describeResource(url, repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		name = describe.getFirstDescribeEntry("title").getValue();
		assertEquals("f3_sub_empty", name);

		containedResources = FolderServiceClient.getContainedResources(url, requirementsRepository, restMethodObject);
		containedResource = containedResources.getContainedResources();
		// f3_sub_empty holds no resources, only folders. It checks that an intermediate folder
		// with no artifacts still survives the import.
		assertEquals(0, containedResource.size());

		containedFolder = containedResources.getContainedFolder();
		assertEquals(2, containedFolder.size());
		url = containedFolder.get(0).getResource();
		describe = QueryServiceClient.describeResource(url, repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		name = describe.getFirstDescribeEntry("title").getValue();

		// The order of sibling folders is not fixed, so either name is accepted at each index. The
		// two not-null checks afterwards make sure both f4 and f5 were seen, and not the same name
		// twice.
		assertTrue("f4".equals(name) || "f5".equals(name));

		String f5Url = null;
		String f4Url = null;
		if ("f5".equals(name)) {
			f5Url = url;
		} else if ("f4".equals(name)) {
			f4Url = url;
		}

		url = containedFolder.get(1).getResource();
		describe = QueryServiceClient.describeResource(url, repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		name = describe.getFirstDescribeEntry("title").getValue();
		assertTrue("f4".equals(name) || "f5".equals(name));
		if (name.equals("f5")) {
			f5Url = url;
		} else if (name.equals("f4")) {
			f4Url = url;
		}
		assertNotNull(f4Url);
		assertNotNull(f5Url);

		containedResources = FolderServiceClient.getContainedResources(f4Url, requirementsRepository, restMethodObject);
		containedResource = containedResources.getContainedResources();
		assertEquals(1, containedResource.size());
		url = containedResource.get(0).getResource();
		describe = QueryServiceClient.describeResource(url, repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		name = describe.getFirstDescribeEntry("title").getValue();
		assertEquals("R3", name);

		containedFolder = containedResources.getContainedFolder();
		assertEquals(0, containedFolder.size());

		containedResources = FolderServiceClient.getContainedResources(f5Url, requirementsRepository, restMethodObject);
		containedResource = containedResources.getContainedResources();
		assertEquals(0, containedResource.size());

		containedFolder = containedResources.getContainedFolder();
		assertEquals(1, containedFolder.size());
		url = containedFolder.get(0).getResource();
		describe = QueryServiceClient.describeResource(url, repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		name = describe.getFirstDescribeEntry("title").getValue();
		assertEquals("f6", name);

		containedResources = FolderServiceClient.getContainedResources(url, requirementsRepository, restMethodObject);
		containedResource = containedResources.getContainedResources();
		assertEquals(1, containedResource.size());
		url = containedResource.get(0).getResource();
		describe = QueryServiceClient.describeResource(url, repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		name = describe.getFirstDescribeEntry("title").getValue();
		assertEquals("R4", name);

		containedFolder = containedResources.getContainedFolder();
		assertEquals(0, containedFolder.size());

		// Only M1 is exported, yet the assertions below expect the whole folder tree. The export
		// is expected to carry the full folder hierarchy along with the module.
		ReqIFDefinition defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinitionModules(new String[] { moduleUrl });
		String reqIfExportURI = repository.getReqIfExportUrl();
		restMethodObject = createProjectContextRMO(project2Url);
		statusLocation = ResourceServiceClient.createResource(reqIfExportURI,
				new ByteArrayInputStream(defaultReqIFDefinition.toModelString().getBytes("UTF-8")),
				defaultReqIFDefinition.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(), null, repository, restMethodObject);

		assertEquals(202, restMethodObject.getResponseCode());

		// The completed export task yields a package metadata URI, which is then resolved to the
		// URI of the package itself.
		String completedPackageMetadataUri = reqifFixture.waitUntilTaskComplete(statusLocation);
		think();
		String reqifPackageUri = reqifFixture.retrievePackageUriFromMetadataUri(completedPackageMetadataUri, project2Url);

		rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));

		//Get the exported ReqIFZ as a zipped binary stream
		byte[] zippedPackage = ResourceServiceClient.getResource(reqifPackageUri, repository, rmo);
		assertEquals(200, rmo.getResponseCode());

		//Uncompress the package stream, then parse and validate model
		byte[] unGzippedBytes = ReqIFFixture.getUnzippedBytesForReqifPackage(zippedPackage);
		// The decompressed bytes are decoded with the platform default charset.
		String ungzippedStr = new String(unGzippedBytes);
		ReqIfPackage reqIfModelFromString = reqifFixture.getReqIfModelFromString(ungzippedStr);

		//Verify that the exported package has all the objects from the import
		assertEquals(8, reqIfModelFromString.getFolder().size());
		assertEquals(5, reqIfModelFromString.getSpecObjects().size());
		assertEquals(1, reqIfModelFromString.getSpecifications().size());

		FolderHierarchy folderHierarchy = reqIfModelFromString.getRootFolderHierarchy();

		List<String> childrenSpecObjs = folderHierarchy.getChildrenSpecObjs();
		List<FolderHierarchy> childrenFolder = folderHierarchy.getChildrenFolder();
		assertEquals(1, childrenSpecObjs.size());
		assertEquals(1, childrenFolder.size());
		verifySpecObjName(reqIfModelFromString, childrenSpecObjs, "R5");
		verifyFolderName(reqIfModelFromString, childrenFolder, "f1");

		// Each step goes down into the only child folder, which follows the same path as the
		// repository walk above.
		folderHierarchy = folderHierarchy.getChildrenFolder().get(0);
		childrenSpecObjs = folderHierarchy.getChildrenSpecObjs();
		childrenFolder = folderHierarchy.getChildrenFolder();
		assertEquals(1, childrenSpecObjs.size());
		assertEquals(1, childrenFolder.size());
		// M1 is listed among the spec-object children but is a Specification, so it is checked by
		// name through verifySpecName.
		verifySpecName(reqIfModelFromString, childrenSpecObjs, "M1");
		verifyFolderName(reqIfModelFromString, childrenFolder, "f2");

		folderHierarchy = folderHierarchy.getChildrenFolder().get(0);
		childrenSpecObjs = folderHierarchy.getChildrenSpecObjs();
		childrenFolder = folderHierarchy.getChildrenFolder();
		assertEquals(1, childrenSpecObjs.size());
		assertEquals(1, childrenFolder.size());
		verifySpecObjName(reqIfModelFromString, childrenSpecObjs, "R1");
		verifyFolderName(reqIfModelFromString, childrenFolder, "f3");

		folderHierarchy = folderHierarchy.getChildrenFolder().get(0);
		childrenSpecObjs = folderHierarchy.getChildrenSpecObjs();
		childrenFolder = folderHierarchy.getChildrenFolder();
		assertEquals(1, childrenSpecObjs.size());
		assertEquals(1, childrenFolder.size());
		verifySpecObjName(reqIfModelFromString, childrenSpecObjs, "R2");
		verifyFolderName(reqIfModelFromString, childrenFolder, "f3_sub_empty");

		folderHierarchy = folderHierarchy.getChildrenFolder().get(0);
		childrenSpecObjs = folderHierarchy.getChildrenSpecObjs();
		childrenFolder = folderHierarchy.getChildrenFolder();
		assertEquals(0, childrenSpecObjs.size());
		assertEquals(2, childrenFolder.size());
		// As in the repository walk, f4 and f5 may come in either order, so each child folder is
		// resolved by its long name.
		String folderRef = childrenFolder.get(0).getFolderRef();
		Folder folder = (Folder) reqIfModelFromString.getFolder().get(folderRef);
		String longName = folder.getLongName();
		assertTrue(longName.equals("f4") || longName.equals("f5"));

		FolderHierarchy f5 = null;
		FolderHierarchy f4 = null;
		if (longName.equals("f5"))
			f5 = childrenFolder.get(0);
		else if (longName.equals("f4"))
			f4 = childrenFolder.get(0);

		folderRef = childrenFolder.get(1).getFolderRef();
		folder = (Folder) reqIfModelFromString.getFolder().get(folderRef);
		longName = folder.getLongName();
		assertTrue(longName.equals("f4") || longName.equals("f5"));

		if (longName.equals("f5"))
			f5 = childrenFolder.get(1);
		else if (longName.equals("f4"))
			f4 = childrenFolder.get(1);

		assertNotNull(f4);
		assertNotNull(f5);

		folderHierarchy = f4;
		childrenSpecObjs = folderHierarchy.getChildrenSpecObjs();
		childrenFolder = folderHierarchy.getChildrenFolder();
		assertEquals(1, childrenSpecObjs.size());
		assertEquals(0, childrenFolder.size());
		verifySpecObjName(reqIfModelFromString, childrenSpecObjs, "R3");

		folderHierarchy = f5;
		childrenSpecObjs = folderHierarchy.getChildrenSpecObjs();
		childrenFolder = folderHierarchy.getChildrenFolder();
		assertEquals(0, childrenSpecObjs.size());
		assertEquals(1, childrenFolder.size());
		verifyFolderName(reqIfModelFromString, childrenFolder, "f6");

		folderHierarchy = folderHierarchy.getChildrenFolder().get(0);
		childrenSpecObjs = folderHierarchy.getChildrenSpecObjs();
		childrenFolder = folderHierarchy.getChildrenFolder();
		assertEquals(1, childrenSpecObjs.size());
		assertEquals(0, childrenFolder.size());
		verifySpecObjName(reqIfModelFromString, childrenSpecObjs, "R4");
	}

	/**
	 * Checks only the first child reference. The caller asserts earlier that exactly one is
	 * present.
	 */
	private void verifySpecObjName(ReqIfPackage reqIfModelFromString, List<String> childrenSpecObjs, String expectedName) {
		String specOb = childrenSpecObjs.get(0);
		// A null result means the identifier is not a plain spec object, so it is resolved as a
		// core spec object instead.
		SpecObject specObject = reqIfModelFromString.getSpecObjectByIdentifier(specOb);
		boolean found = false;
		if (specObject != null) {
			ArrayList<SpecObjectValue> specObjectValues = specObject.getSpecObjectValues();
			for (SpecObjectValue specObjectValue : specObjectValues) {
				// A plain spec object matches only when one of its values equals the name exactly.
				if (specObjectValue.getValue() != null && specObjectValue.getValue().equals(expectedName)) {
					found = true;
					break;
				}
			}
			assertTrue(found);
		}

		else {
			// Not a plain spec object: look up the spec object whose extended metadata refers to this core spec object
			CoreSpecObject coreSpecObject = reqIfModelFromString.getCoreSpecObjectByIdentifier(specOb);
			assertNotNull(coreSpecObject);
			// Scans all spec objects for the one whose extended metadata points back to this core
			// spec object. The name is read from that object's values.
			for (SpecObject specObject2 : reqIfModelFromString.getSpecObjects()) {
				if (specObject2.getExtendedMetadata() != null) {
					String coreSpecObjectRef = specObject2.getExtendedMetadata().getCoreSpecObjectRef();
					if (coreSpecObjectRef.equals(specOb)) {
						for (SpecObjectValue specObjectValue : specObject2.getSpecObjectValues()) {
							if (specObjectValue.getValue() != null && (specObjectValue.getValue().equals(expectedName)
									|| specObjectValue.getValue().startsWith("<div xmlns=\"http://www.w3.org/1999/xhtml\">" + expectedName))) {
								found = true;
								break;
							}
						}
						// Only the first spec object that refers to the core object is examined,
						// whether or not its values matched.
						break;
					}
				}
			}
			assertTrue(found);
		}
	}

	private void verifySpecName(ReqIfPackage reqIfModelFromString, List<String> childrenSpecObjs, String expectedName) {
		String specOb = childrenSpecObjs.get(0);
		boolean found = false;
		Specification spec = reqIfModelFromString.getSpecificationByIdentifier(specOb);
		for (SpecObjectValue specObjectValue : spec.getSpecObjectValues()) {
			if (specObjectValue.getValue() != null && (specObjectValue.getValue().equals(expectedName)
					|| specObjectValue.getValue().startsWith("<div xmlns=\"http://www.w3.org/1999/xhtml\">" + expectedName + "<"))) {
				found = true;
				break;
			}
		}
		assertTrue(found);
	}

}
