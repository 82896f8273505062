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
import com.ibm.rdm.fronting.server.common.reqif.Folder;
import com.ibm.rdm.fronting.server.common.reqif.FolderHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFPackageDescriptor;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {

    private static final String REQIF_DATA_DIR = ReqIFFixture.REQIF_DATA_DIR;
	ExtendedReqIFFixture reqifFixture = null;
	
	/**
	 * Imports TestHeadings.reqif into a new project, exports it again and checks how heading,
	 * primary text and title are carried over for three spec objects.
	 */
	public void testHeadings() throws Exception {
		// Only the first exported package is read; the test assumes the round trip yields at least
		// one.
		com.ibm.rdm.client.api.tests.reqif.ReqIFFixture.FixtureData returnData  = reqifFixture.createProjectAndImportPackageThenExportPackage("TestHeadings.reqif");
        ReqIfPackage reqifPackage = returnData.reqIFPackages.get(0);
        SpecObject specObject = reqifPackage.getSpecObjectByIdentifier("_c08fe311-7e73-4460-82de-f328be689912");
        // Each attribute is looked up under one identifier and, when that yields null, under a
        // second one, so the test passes whichever of the two definitions the exported package
        // uses.
        String headingvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_7080ce2d-a529-41cd-9408-0409fa1c71ac");
        if ( headingvalue == null ) {
        	headingvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_753ee65c-0a67-4979-a510-bd5086e025ac");
        }
        String primaryTextvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_1c7b5461-f2e0-4230-8f1c-c6bc56f59fa9");
        if ( primaryTextvalue == null ) {
        	primaryTextvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_fc7f8af9-05bf-41c8-9db2-d7659a27aa0f");
        }
        
        String titleValue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_23fc0f62-62dd-4796-8783-76b425191e8a");
        if ( titleValue == null ) {
        	titleValue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_a46d7215-e24b-4e00-a50b-58cf67b2f9c6");
        }
        
        assertEquals("<div xmlns=\"http://www.w3.org/1999/xhtml\">Heading is text and primary Text too!</div>" ,headingvalue);
        // Line breaks are stripped before comparing because the exported XHTML may be wrapped
        // differently by the server.
        assertEquals("<div xmlns=\"http://www.w3.org/1999/xhtml\"><p>Here's teh primary text<br/></p></div>",primaryTextvalue.replaceAll("\r", "").replaceAll("\n", ""));
        assertEquals("<div xmlns=\"http://www.w3.org/1999/xhtml\">Unique Title but still heading</div>" , titleValue);
        
        specObject = reqifPackage.getSpecObjectByIdentifier("_18cf6135-1839-417e-8502-5b0ff2f632f8");
        headingvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_7080ce2d-a529-41cd-9408-0409fa1c71ac");
        if ( headingvalue == null ) {
        	headingvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_753ee65c-0a67-4979-a510-bd5086e025ac");
        }
        primaryTextvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_1c7b5461-f2e0-4230-8f1c-c6bc56f59fa9");
        if ( primaryTextvalue == null ) {
        	primaryTextvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_fc7f8af9-05bf-41c8-9db2-d7659a27aa0f");
        }
        
        titleValue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_23fc0f62-62dd-4796-8783-76b425191e8a");
        if ( titleValue == null ) {
        	titleValue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_a46d7215-e24b-4e00-a50b-58cf67b2f9c6");
        }
        
        assertEquals(        		"<div xmlns=\"http://www.w3.org/1999/xhtml\"><p><i>Super Sub Heading</i> with <b>XHTML</b><br/></p></div>" , headingvalue.replaceAll("\r", "").replaceAll("\n", ""));
        // This object has no primary text; the next check also proves the attribute is absent from
        // the package, not merely present and empty.
        assertEquals(       null ,primaryTextvalue);
        assertFalse(reqifFixture.checkDoesSpecObjectAttributeExist(specObject, "_1c7b5461-f2e0-4230-8f1c-c6bc56f59fa9"));
        assertEquals("<div xmlns=\"http://www.w3.org/1999/xhtml\">SubHeading</div>" , titleValue);
        
        specObject = reqifPackage.getSpecObjectByIdentifier("_832e6865-129b-477d-a8b4-f0a80d796c52");
        headingvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_7080ce2d-a529-41cd-9408-0409fa1c71ac");
        if ( headingvalue == null ) {
        	headingvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_753ee65c-0a67-4979-a510-bd5086e025ac");
        }
        primaryTextvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_1c7b5461-f2e0-4230-8f1c-c6bc56f59fa9");
        if ( primaryTextvalue == null ) {
        	primaryTextvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_fc7f8af9-05bf-41c8-9db2-d7659a27aa0f");
        }
        
        titleValue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_23fc0f62-62dd-4796-8783-76b425191e8a");
        if ( titleValue == null ) {
        	titleValue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_a46d7215-e24b-4e00-a50b-58cf67b2f9c6");
        }
        
        assertEquals(        		"<div xmlns=\"http://www.w3.org/1999/xhtml\"><p>This is the heading<br/></p><p>Here's teh primary text<br/></p></div>" , primaryTextvalue.replaceAll("\r", "").replaceAll("\n", ""));
        // The reverse case: this object keeps all of its text in the primary text and carries no
        // heading attribute at all.
        assertEquals(       null ,headingvalue);
        assertFalse(reqifFixture.checkDoesSpecObjectAttributeExist(specObject, "_7080ce2d-a529-41cd-9408-0409fa1c71ac"));
        assertEquals("<div xmlns=\"http://www.w3.org/1999/xhtml\">NonHeader3</div>" , titleValue);
	}
	
	/**
	 * Imports a gzipped folder export into a second project, walks the resulting folder tree by
	 * title, then exports module M1 and checks that the exported package rebuilds the same tree.
	 */
	@AcceptanceTest
	public  void testModuleWithSharedBoundArtifacts() throws Exception {

        String project2Url = createSecondaryProject().getUrl();
        String reqIfImportURI = repository.getReqIfImportUrl();
        byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR
                + "folder-export.xml.gz");
        Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
        // The owning-context header ties the uploaded package to the second project rather than
        // the default one.
        requestHeaderAttributes.put("net.galbenia.jfs.owning-context", project2Url);
        Map<String, String> keyValuePairs = new HashMap<String, String>();
        keyValuePairs.put("userMimeType", HttpContentTypes.GZip.getMimeType());
        keyValuePairs.put("vvc.configuration",  getDefaultConfiguration(
                repository, project2Url));
        RestResponse restResponse = makeHttpPostRequestWithAttachement(
                reqIfImportURI, keyValuePairs, requestHeaderAttributes,
                "folder-export.xml.gz", reqIfZip);
        // The Location header of the 201 response is the package metadata URI, which every later
        // import step is built from.
        String reqIFPackageMetadataUri = ( String ) restResponse
                .getResponseHeaders().get("Location");
        assertEquals(201, restResponse.getResponseCode());
        assertNotNull(reqIFPackageMetadataUri);
        think();

        // #################################### import configuration
        RestMethodObject rmo = new RestMethodObject(getDefaultConfiguration(
                repository, project2Url));
        byte[] resource = ResourceServiceClient.getResource(
                reqIFPackageMetadataUri, repository, rmo);
        // A failed metadata fetch is only logged here; the import below still runs and fails there
        // if the package is missing.
        if (rmo.getResponseCode() == 200) {
            ReqIFPackageDescriptor.initializeFromModel(reqifFixture
                    .getModel(new ByteArrayInputStream(resource)));
        } else {
            System.out.println("ReqIFPackageDescriptor not retreived: "
                    + " code == " + rmo.getResponseCode());
        }
        think();
        String projectUrl = project2Url;
        String rootFolder = getRootFolder(repository, projectUrl);
        ReqIFImportConfiguration configModel = reqifFixture
                .getDefaultConfigModel(reqIFPackageMetadataUri, project2Url);
        // The migration flag comes from the test case setup, so the same test covers both
        // migration and plain import.
        configModel.setIsMigration(isMigration);
        RestMethodObject restMethodObject = createProjectContextRMO(project2Url);
        // The configuration is serialised twice, once for the stream and once for its byte length;
        // both must come from the same string or the declared length will not match the body.
        String statusLocation = ResourceServiceClient.createResource(
                reqIfImportURI,
                new ByteArrayInputStream(configModel.toModelString().getBytes(
                        "UTF-8")),
                configModel.toModelString().getBytes("UTF-8").length,
                HttpContentTypes.RdfXml.getMimeType(), null, repository, restMethodObject);
        // 202 means the import was only queued; the status location must be polled before any
        // folder exists.
        assertEquals(202, restMethodObject.getResponseCode());

        // #################################### import and wait status
        reqifFixture.waitUntilTaskComplete(statusLocation);
        think();

        // #################################### validate import status
        rmo = new RestMethodObject(getDefaultConfiguration(repository,
                project2Url));
        // The status document is loaded into a model only to prove it parses as RDF; its content
        // is not asserted.
        resource = ResourceServiceClient.getResource(statusLocation, repository, rmo);
        assertEquals(200, rmo.getResponseCode());
        Model model = 
                RRMModel.initialiseRRMModel();
        BaseJenaServiceClient.readStreamIntoModel(statusLocation, model, new ByteArrayInputStream(resource));
        think();

        // #################################### test processing - validate imported Folder structure
        String moduleUrl = null;
        // The root folder holds exactly R5 and the folder f1; each level below repeats this check
        // one step deeper.
        ContainedResources containedResources = FolderServiceClient
                .getContainedResources(rootFolder, requirementsRepository, restMethodObject);
        List<ContainedResource> containedResource = containedResources
                .getContainedResources();
        assertEquals(1, containedResource.size());

        String url = containedResource.get(0).getResource();
        DescribeResult describe = QueryServiceClient.describeResource(url,
                repository, new RestMethodObject(getDefaultConfiguration(
                        repository, project2Url)));
        String name = describe.getFirstDescribeEntry("title").getValue();
        assertEquals("R5", name);

        List<ContainedFolder> containedFolder = containedResources
                .getContainedFolder();
        assertEquals(1, containedFolder.size());
        url = containedFolder.get(0).getResource();
        describe = QueryServiceClient.describeResource(url, repository,
                new RestMethodObject(getDefaultConfiguration(repository,
                        project2Url)));
        name = describe.getFirstDescribeEntry("title").getValue();
        assertEquals("f1", name);

        containedResources = FolderServiceClient.getContainedResources(url,
                requirementsRepository, restMethodObject);
        containedResource = containedResources.getContainedResources();

        assertEquals(1, containedResource.size());
        url = containedResource.get(0).getResource();
        describe = QueryServiceClient.describeResource(url, repository,
                new RestMethodObject(getDefaultConfiguration(repository,
                        project2Url)));
        name = describe.getFirstDescribeEntry("title").getValue();
        assertEquals("M1", name);
        // The URL of M1 is kept because it is the only module passed to the export below.
        moduleUrl = url;

        containedFolder = containedResources.getContainedFolder();
        assertEquals(1, containedFolder.size());
        url = containedFolder.get(0).getResource();
        describe = QueryServiceClient.describeResource(url, repository,
                new RestMethodObject(getDefaultConfiguration(repository,
                        project2Url)));
        name = describe.getFirstDescribeEntry("title").getValue();
        assertEquals("f2", name);

        containedResources = FolderServiceClient.getContainedResources(url,
                requirementsRepository, restMethodObject);
        containedResource = containedResources.getContainedResources();

        assertEquals(1, containedResource.size());
        url = containedResource.get(0).getResource();
        describe = QueryServiceClient.describeResource(url, repository,
                new RestMethodObject(getDefaultConfiguration(repository,
                        project2Url)));
        name = describe.getFirstDescribeEntry("title").getValue();
        assertEquals("R1", name);

        containedFolder = containedResources.getContainedFolder();
        assertEquals(1, containedFolder.size());
        url = containedFolder.get(0).getResource();
        describe = QueryServiceClient.describeResource(url, repository,
                new RestMethodObject(getDefaultConfiguration(repository,
                        project2Url)));
        name = describe.getFirstDescribeEntry("title").getValue();
        assertEquals("f3", name);

        containedResources = FolderServiceClient.getContainedResources(url,
                requirementsRepository, restMethodObject);
        containedResource = containedResources.getContainedResources();

        assertEquals(1, containedResource.size());
        url = containedResource.get(0).getResource();
        describe = QueryServiceClient.describeResource(url, repository,
                new RestMethodObject(getDefaultConfiguration(repository,
                        project2Url)));
        name = describe.getFirstDescribeEntry("title").getValue();
        assertEquals("R2", name);

        containedFolder = containedResources.getContainedFolder();
        assertEquals(1, containedFolder.size());
        url = containedFolder.get(0).getResource();
        describe = QueryServiceClient.describeResource(url, repository,
                new RestMethodObject(getDefaultConfiguration(repository,
                        project2Url)));
        name = describe.getFirstDescribeEntry("title").getValue();
        // f3_sub_empty has no artifacts of its own, yet it must still be imported and listed,
        // since f4 and f5 hang under it.
        assertEquals("f3_sub_empty", name);

        containedResources = FolderServiceClient.getContainedResources(url,
                requirementsRepository, restMethodObject);
        containedResource = containedResources.getContainedResources();

        assertEquals(0, containedResource.size());

        containedFolder = containedResources.getContainedFolder();
        assertEquals(2, containedFolder.size());


        // The two child folders of f3_sub_empty come back in no fixed order, so each entry is
        // matched by title and the URL kept for f4 or f5 rather than assuming position 0 is f4.
        url = containedFolder.get(0).getResource();
        describe = QueryServiceClient.describeResource(url, repository,
                new RestMethodObject(getDefaultConfiguration(repository,
                        project2Url)));
        name = describe.getFirstDescribeEntry("title").getValue();
        assertTrue(name.equals("f4") || name.equals("f5"));
        String f5Url = null;
        String f4Url = null;
        if ("f5".equals(name)) {
            f5Url = url;
        } else if ("f4".equals(name)) {
            f4Url = url;
        }

        url = containedFolder.get(1).getResource();
        describe = QueryServiceClient.describeResource(url, repository,
                new RestMethodObject(getDefaultConfiguration(repository,
                        project2Url)));
        name = describe.getFirstDescribeEntry("title").getValue();
        assertTrue("f4".equals(name) || "f5".equals(name));
        if (name.equals("f5")) {
            f5Url = url;
        } else if (name.equals("f4")) {
            f4Url = url;
        }
        // Both URLs must be set after the two lookups; this fails if the listing held two folders
        // with the same title, say f4 twice, since one slot would then stay null.
        assertNotNull(f4Url);
        assertNotNull(f5Url);

        containedResources = FolderServiceClient.getContainedResources(f4Url,
                requirementsRepository, restMethodObject);
        containedResource = containedResources.getContainedResources();

        assertEquals(1, containedResource.size());

        url = containedResource.get(0).getResource();
        describe = QueryServiceClient.describeResource(url, repository,
                new RestMethodObject(getDefaultConfiguration(repository,
                        project2Url)));
        name = describe.getFirstDescribeEntry("title").getValue();
        assertEquals("R3", name);

        containedFolder = containedResources.getContainedFolder();
        assertEquals(0, containedFolder.size());

        containedResources = FolderServiceClient.getContainedResources(f5Url,
                requirementsRepository, restMethodObject);
        containedResource = containedResources.getContainedResources();

        assertEquals(0, containedResource.size());
        containedFolder = containedResources.getContainedFolder();
        assertEquals(1, containedFolder.size());
        url = containedFolder.get(0).getResource();
        describe = QueryServiceClient.describeResource(url, repository,
                new RestMethodObject(getDefaultConfiguration(repository,
                        project2Url)));
        name = describe.getFirstDescribeEntry("title").getValue();
        assertEquals("f6", name);

        containedResources = FolderServiceClient.getContainedResources(url,
                requirementsRepository, restMethodObject);
        containedResource = containedResources.getContainedResources();

        assertEquals(1, containedResource.size());
        url = containedResource.get(0).getResource();
        describe = QueryServiceClient.describeResource(url, repository,
                new RestMethodObject(getDefaultConfiguration(repository,
                        project2Url)));
        name = describe.getFirstDescribeEntry("title").getValue();
        assertEquals("R4", name);
        containedFolder = containedResources.getContainedFolder();
        assertEquals(0, containedFolder.size());

        // ######################################## test processing -  export Module
        ReqIFDefinition defaultReqIFDefinition = reqifFixture
                .getDefaultReqIFDefinitionModules(new String[] { moduleUrl });
        String reqIfExportURI = repository.getReqIfExportUrl();
        restMethodObject = createProjectContextRMO(project2Url);
        statusLocation = ResourceServiceClient.createResource(
                reqIfExportURI,
                new ByteArrayInputStream(defaultReqIFDefinition.toModelString()
                        .getBytes("UTF-8")),
                defaultReqIFDefinition.toModelString().getBytes("UTF-8").length,
                HttpContentTypes.RdfXml.getMimeType(), null, repository, restMethodObject);
        assertEquals(202, restMethodObject.getResponseCode());

        // The export task's completion result is the package metadata URI, and the package itself
        // is then resolved from it in a second step; the import wait above discards that return
        // value.
        String completedPackageMetadataUri = reqifFixture.waitUntilTaskComplete(statusLocation);

        think();
        String reqifPackageUri = reqifFixture.retrievePackageUriFromMetadataUri(
                completedPackageMetadataUri, project2Url);

        rmo = new RestMethodObject(getDefaultConfiguration(repository,
                project2Url));
        byte[] zippedPackage = ResourceServiceClient.getResource(
                reqifPackageUri, repository, rmo);
        assertEquals(200, rmo.getResponseCode());

        // The exported package comes back gzipped and must be unzipped before it is parsed into a
        // ReqIfPackage.
        byte[] unGzippedBytes = ReqIFFixture
                .getUnzippedBytesForReqifPackage(zippedPackage);
        // This decodes with the platform default charset, not UTF-8, so names outside ASCII may
        // not survive the round trip on some hosts.
        String ungzippedStr = new String(unGzippedBytes);

        ReqIfPackage reqIfModelFromString = reqifFixture
                .getReqIfModelFromString(ungzippedStr);

        // The counts follow from the imported tree: folders f1, f2, f3, f3_sub_empty, f4, f5 and
        // f6 are seven, plus one root folder makes eight; R1 to R5 are five spec objects; M1 is
        // the one specification.
        assertEquals(8, reqIfModelFromString.getFolder().size());
        assertEquals(5, reqIfModelFromString.getSpecObjects().size());
        assertEquals(1, reqIfModelFromString.getSpecifications().size());

        FolderHierarchy folderHierarchy = reqIfModelFromString
                .getRootFolderHierarchy();
        List<String> childrenSpecObjs = folderHierarchy.getChildrenSpecObjs();
        List<FolderHierarchy> childrenFolder = folderHierarchy
                .getChildrenFolder();
        assertEquals(1, childrenSpecObjs.size());
        assertEquals(1, childrenFolder.size());
        verifySpecObjName(reqIfModelFromString, childrenSpecObjs, "R5");
        verifyFolderName(reqIfModelFromString, childrenFolder, "f1");

        folderHierarchy = folderHierarchy.getChildrenFolder().get(0);
        childrenSpecObjs = folderHierarchy.getChildrenSpecObjs();
        childrenFolder = folderHierarchy.getChildrenFolder();
        assertEquals(1, childrenSpecObjs.size());
        assertEquals(1, childrenFolder.size());
        // At this level the child is the module M1, so it is checked as a specification name, not
        // as a spec object like R1 to R5.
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

        // empty folder
        folderHierarchy = folderHierarchy.getChildrenFolder().get(0);
        childrenSpecObjs = folderHierarchy.getChildrenSpecObjs();
        childrenFolder = folderHierarchy.getChildrenFolder();
        assertEquals(0, childrenSpecObjs.size());
        assertEquals(2, childrenFolder.size());

        // The exported hierarchy gives no fixed order for these siblings either, so the long name
        // is resolved through the folder map by reference before f4 and f5 are picked.
        String folderRef = childrenFolder.get(0).getFolderRef();
        Folder folder = reqIfModelFromString.getFolder().get(folderRef);
        String longName = folder.getLongName();
        assertTrue(longName.equals("f4") || longName.equals("f5"));
        FolderHierarchy f5 = null;
        FolderHierarchy f4 = null;
        if (longName.equals("f5")) {
            f5 = childrenFolder.get(0);
        } else if (longName.equals("f4")) {
            f4 = childrenFolder.get(0);
        }

        folderRef = childrenFolder.get(1).getFolderRef();
        folder = reqIfModelFromString.getFolder().get(folderRef);
        longName = folder.getLongName();
        assertTrue(longName.equals("f4") || longName.equals("f5"));
        if (longName.equals("f5")) {
            f5 = childrenFolder.get(1);
        } else if (longName.equals("f4")) {
            f4 = childrenFolder.get(1);
        }
        assertNotNull(f4);
        assertNotNull(f5);

        // need to get both f4 f5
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
}
