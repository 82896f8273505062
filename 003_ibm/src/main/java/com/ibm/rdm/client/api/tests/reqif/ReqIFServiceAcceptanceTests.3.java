package com.ibm.rdm.client.api.tests.reqif;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFPackageDescriptor;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {

    private final static String REQIF_DATA_DIR = ReqIFFixture.REQIF_DATA_DIR;
    ExtendedReqIFFixture reqifFixture = null;

    @MigrationAnnotation
    public void _testLinkFixupRRCx() throws Exception {

        String jkeProjectUrl = reqifFixture.getJKEProjectCreateIfNotExist();

        QueryResults queryResults = QueryServiceClient.query("dc:title=\"Home page frame\" and jazz:resourceContext=<" + jkeProjectUrl + ">", null, null, 512, repository,
                new RestMethodObject(getCurrentConfiguration()));
        assertEquals("Should only have one query result", 1, queryResults.getResults().size());
        String sketchUri = ((Result) queryResults.getResults().get(0)).getBindingByName("resource").getUri();

        // get resource content
        RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
        byte[] resource = ResourceServiceClient.getResource(sketchUri, repository, rmo);
        assertEquals(200, rmo.getResponseCode());
        String resourceContents = new String(resource, "UTF-8");
        String searchStr = "ui:UserImage src=\"";

        int indexOf = resourceContents.indexOf(searchStr);
        int lastIndex = resourceContents.indexOf("\"", indexOf + searchStr.length() + 1);
        String embeddedResourceOrig1 = resourceContents.substring(indexOf + searchStr.length(), lastIndex);

        indexOf = resourceContents.indexOf(searchStr, lastIndex);
        lastIndex = resourceContents.indexOf("\"", indexOf + searchStr.length() + 1);
        String embeddedResourceOrig2 = resourceContents.substring(indexOf + searchStr.length(), lastIndex);

        // get first reuse
        searchStr = "part:Reuse key=\"_CwFIITYoEeCe3omoyNRabg\" ref=\"";
        indexOf = resourceContents.indexOf(searchStr);
        lastIndex = resourceContents.indexOf("\"", indexOf + searchStr.length() + 1);
        String reuseResourceOrig1 = resourceContents.substring(indexOf + searchStr.length(), lastIndex);

        // get second reuse
        searchStr = "part:Reuse key=\"_cqSAUDYoEeCe3omoyNRabg\" ref=\"";
        indexOf = resourceContents.indexOf(searchStr);
        lastIndex = resourceContents.indexOf("\"", indexOf + searchStr.length() + 1);
        String reuseResourceOrig2 = resourceContents.substring(indexOf + searchStr.length(), lastIndex);

        // ------------------------------
        // export
        // ------------------------------
        ReqIFDefinition reqifModel = reqifFixture.getDefaultReqIFDefinition(new String[] { sketchUri });
        String reqIfExportURI = repository.getReqIfExportUrl();

        RestMethodObject restMethodObject = createProjectContextRMO(jkeProjectUrl);
        String statusLocation = ResourceServiceClient.createResource(reqIfExportURI, new ByteArrayInputStream(reqifModel.toModelString()
                .getBytes("UTF-8")), reqifModel.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(), null, repository, restMethodObject);
        assertEquals(202, restMethodObject.getResponseCode());
        String completedPackageMetadataUri = reqifFixture.waitUntilTaskComplete(statusLocation);
        String reqifPackageUri = reqifFixture.retrievePackageUriFromMetadataUri(completedPackageMetadataUri, jkeProjectUrl);

        // ------------------------------
        // retrieve exported package and convert into ReqIfModel
        // ------------------------------
        rmo = new RestMethodObject(getCurrentConfiguration());
        byte[] zippedPackage = ResourceServiceClient.getResource(reqifPackageUri, repository, rmo);
        assertEquals(200, rmo.getResponseCode());
        byte[] unGzippedBytes = ReqIFFixture.getUnzippedBytesForReqifPackage(zippedPackage);
        String ungzippedStr = new String(unGzippedBytes);
        ReqIfPackage reqIfModelFromString = reqifFixture.getReqIfModelFromString(ungzippedStr);
        assertEquals(8, reqIfModelFromString.getSpecObjects().size());

        String project2Url = createSecondaryProject().getUrl();

        ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, project2Url);
        configModel.setIsMigration(isMigration);
        reqifFixture.uploadAndImport(zippedPackage, "refifFile.zip", HttpContentTypes.ApplicationZip.getMimeType(), configModel, project2Url, true);

        think();

        String artifact1 = reqifFixture.queryForResource("dc:title=\"Home page frame*\" and jazz:resourceContext=<" + project2Url + ">", project2Url);
        assertNotNull(artifact1);

        rmo = new RestMethodObject(getCurrentConfiguration());
        resource = ResourceServiceClient.getResource(artifact1, repository, rmo);
        assertEquals(200, rmo.getResponseCode());
        resourceContents = new String(resource, "UTF-8");

        searchStr = "ui:UserImage src=\"";
        indexOf = resourceContents.indexOf(searchStr);
        lastIndex = resourceContents.indexOf("\"", indexOf + searchStr.length() + 1);
        String embeddedResource = resourceContents.substring(indexOf + searchStr.length(), lastIndex);

        assertFalse(embeddedResourceOrig1.equals(embeddedResource));

        String resolvedUri = RelativeUriUtil.resolveRelativeUri(repository.getResourcesUrl() + "/" + "RESOURCE_PLACEHOLDER", embeddedResource);
        rmo = new RestMethodObject(getCurrentConfiguration());
        resource = ResourceServiceClient.getResource(resolvedUri, repository, rmo);
        assertTrue(resource.length > 1);
        assertEquals(200, rmo.getResponseCode());

        assertFalse(embeddedResource.startsWith("http"));

        indexOf = resourceContents.indexOf(searchStr, lastIndex);
        lastIndex = resourceContents.indexOf("\"", indexOf + searchStr.length() + 1);
        String embeddedResource2 = resourceContents.substring(indexOf + searchStr.length(), lastIndex);

        assertFalse(embeddedResourceOrig2.equals(embeddedResource2));

        resolvedUri = RelativeUriUtil.resolveRelativeUri(repository.getResourcesUrl() + "/" + "RESOURCE_PLACEHOLDER", embeddedResource2);
        rmo = new RestMethodObject(getCurrentConfiguration());
        resource = ResourceServiceClient.getResource(resolvedUri, repository, rmo);
        assertTrue(resource.length > 1);
        assertEquals(200, rmo.getResponseCode());

        // get first reuse
        String reuseResource1;

        searchStr = "part:Reuse key=\"_CwFIITYoEeCe3omoyNRabg\" ref=\"";
        indexOf = resourceContents.indexOf(searchStr);
        lastIndex = resourceContents.indexOf("\"", indexOf + searchStr.length() + 1);
        reuseResource1 = resourceContents.substring(indexOf + searchStr.length(), lastIndex);

        assertFalse(reuseResourceOrig1.equals(reuseResource1));

        resolvedUri = RelativeUriUtil.resolveRelativeUri(repository.getResourcesUrl() + "/" + "RESOURCE_PLACEHOLDER", reuseResource1);
        resolvedUri = resolvedUri.substring(0, resolvedUri.indexOf("#"));
        rmo = new RestMethodObject(getCurrentConfiguration());
        resource = ResourceServiceClient.getResource(resolvedUri, repository, rmo);
        assertEquals(200, rmo.getResponseCode());
        assertTrue(resource.length > 1);

        // get second reuse
        String reuseResource2;

        searchStr = "part:Reuse key=\"_cqSAUDYoEeCe3omoyNRabg\" ref=\"";
        indexOf = resourceContents.indexOf(searchStr);
        lastIndex = resourceContents.indexOf("\"", indexOf + searchStr.length() + 1);
        reuseResource2 = resourceContents.substring(indexOf + searchStr.length(), lastIndex);

        assertFalse(reuseResourceOrig2.equals(reuseResource2));

        assertFalse(reuseResource2.startsWith("http"));

        resolvedUri = RelativeUriUtil.resolveRelativeUri(repository.getResourcesUrl() + "/" + "RESOURCE_PLACEHOLDER", reuseResource2);
        resolvedUri = resolvedUri.substring(0, resolvedUri.indexOf("#"));
        rmo = new RestMethodObject(getCurrentConfiguration());
        resource = ResourceServiceClient.getResource(resolvedUri, repository, rmo);
        assertEquals(200, rmo.getResponseCode());
        assertTrue(resource.length > 1);
    }

    private class TimeStampedType {
        public String timestamp;
        public String title;
        public final static String keyDescription = "description";
        public final static String keyModified = "modified";
        public final static String keyTitle = "title";

        public TimeStampedType(Result result ) {
            super();
            timestamp = result.getString( TimeStampedType.keyModified );
            title = result.getString( TimeStampedType.keyTitle );
        }
    }

    private Map< String, TimeStampedType > getTypes( String projectUrl, String typesUrl ) {
        QueryResults queryResults = QueryServiceClient.query(
                String.format("resourceContext=<%s> and dc:isPartOf=<%s>", projectUrl, typesUrl),
                new String [] { "dc:modified", "dc:title", "OPTIONAL dc:description" }, null,
                500, repository, new RestMethodObject(getCurrentConfiguration()));
        Map< String, TimeStampedType > projectTypes = new HashMap<>();
        for( Result result : queryResults.getResults() ) {
            projectTypes.put( result.getBindingByName("resource").getUri(), new TimeStampedType( result ) );
        }
        return projectTypes;
    }
    /**
     * Imports a package, re-imports its types unchanged and then with changes, and checks which types were updated.
     */
    @AcceptanceTest
    public void testReImport() throws Exception {
        ReqIFFixture.FixtureData fd = reqifFixture.createProjectAndImportPackage ("RifTestsAa.xml", true, false );
        String project = (String) fd.createdProjects.get( 0 );

        think();

        String typesUrl = repository.getTypesUrl();
        Map< String, TimeStampedType > initialTypes = getTypes (project,typesUrl );

        reqifFixture.uploadAndImport( "RifTestsAa-typesOnly.xml", project, true );

        Map< String, TimeStampedType > reimportTypes = getTypes (project, typesUrl );
        int skipped = 0;
        for( Map.Entry< String, TimeStampedType > e : reimportTypes.entrySet() ) {
            TimeStampedType prv = initialTypes.get( e.getKey() );
            if( prv == null ) {
                fail( "Re-import type missing from initial import " + e.getKey() );
            }
            TimeStampedType cur = e.getValue();
            if( ! prv.timestamp.equals( cur.timestamp ) ) {
                fail( "Update of type when all should have been skipped " + cur.title);
            }
            ++skipped;
        }
        assertTrue( skipped > 0 );

        reqifFixture.uploadAndImport( "RifTestsAa-typesOnlyWithChanges.xml", project, true );

        reimportTypes = getTypes (project, typesUrl );
        int reimported = 0;
        for( Map.Entry< String, TimeStampedType > e : reimportTypes.entrySet() ) {
            TimeStampedType prv = initialTypes.get( e.getKey() );
            if( prv == null ) {
                fail( "Re-import type missing from initial import " + e.getKey() );
            }
            TimeStampedType cur = e.getValue();
            if( ! prv.timestamp.equals( cur.timestamp ) ) {
                ++reimported;
                if( ! ( cur.title.contains( "Booolean" ) || cur.title.contains( "Type-integer" )|| cur.title.contains( "TableCellAlign" )
                        ||cur.title.contains( "Created Thru" )) )
                    fail( "unexpected reimport of " + cur.title);
            }
        }
        assertEquals( 4, reimported );
    }
    @AcceptanceTest
    public void testUploadAndImport() throws Exception {

        String reqIfImportURI = repository.getReqIfImportUrl();
        String reqIfXML = getXML(REQIF_DATA_DIR + "RifTestsAa-small.xml");

        RestMethodObject restMethodObject = createProjectContextRMO();

        byte[] bytes = reqIfXML.getBytes(CharSet.Utf8.toString());

        InputStream input = ResourceServiceClient.createResourceReturnBody(reqIfImportURI, new ByteArrayInputStream(bytes), bytes.length,
                HttpContentTypes.ApplicationXml.getMimeType(), null, repository, restMethodObject);

        assertEquals(201, restMethodObject.getResponseCode());

        String reqIFPackageMetadataUri = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
        ReqIFPackageDescriptor.initializeFromModel(reqifFixture.getModel(input));

        assertEquals(201, restMethodObject.getResponseCode());

        assertNotNull(reqIFPackageMetadataUri);

        reqifFixture.retrievePackageUriFromMetadataUri(reqIFPackageMetadataUri, getProject());

        String config = reqifFixture.getDefaultConfigModelString(reqIFPackageMetadataUri, getProject());

        restMethodObject = createProjectContextRMO();
        String statusLocation = ResourceServiceClient.createResource(reqIfImportURI, new ByteArrayInputStream(config.getBytes("UTF-8")), config.getBytes("UTF-8").length,
                HttpContentTypes.RdfXml.getMimeType(), null, repository, restMethodObject);
        assertEquals(202, restMethodObject.getResponseCode());
        reqifFixture.waitUntilTaskComplete(statusLocation);

        RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
        byte[] resource = ResourceServiceClient.getResource(statusLocation, repository, rmo);
        assertEquals(200, rmo.getResponseCode());

        Model model = RRMModel.initialiseRRMModel();
        BaseJenaServiceClient.readStreamIntoModel(statusLocation, model, new ByteArrayInputStream(resource));

        Resource resource2 = model.getResource(statusLocation);
        Property property = model.createProperty(RRS30.getURI(), "taskResult");
        Statement statement = resource2.getProperty(property);
        statement.getResource().getURI();

        getReport(reqIFPackageMetadataUri, reqifFixture);

    }

    @AcceptanceTest
    public void testImportZip() throws Exception {

        byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "Water Meter_new-OLE-attachments2.zip");

        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();
        ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, projectA.projectUrl);
        reqifFixture.uploadAndImport(reqIfZip, "Water Meter_new-OLE-attachments2.zip", HttpContentTypes.ApplicationZip.getMimeType(), configModel, projectA.projectUrl, true);
    }

    @AcceptanceTest
    public void testDOORSOLE_Embeds() throws Exception {

        String project2Url = createSecondaryProject().getUrl();

        String reqIfImportURI = repository.getReqIfImportUrl();

        byte[] bytes = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "Water Meter_new-OLE-attachments - SINGLE-two-embedded.zip");

        RestMethodObject restMethodObject = createProjectContextRMO(project2Url);
        InputStream input = ResourceServiceClient.createResourceReturnBody(reqIfImportURI, new ByteArrayInputStream(bytes), bytes.length,
                HttpContentTypes.ApplicationZip.getMimeType(), null, repository, restMethodObject);
        assertEquals(201, restMethodObject.getResponseCode());
        String reqIFPackageMetadataUri = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
        ReqIFPackageDescriptor.initializeFromModel(reqifFixture.getModel(input));
        assertEquals(201, restMethodObject.getResponseCode());
        assertNotNull(reqIFPackageMetadataUri);

        reqifFixture.retrievePackageUriFromMetadataUri(reqIFPackageMetadataUri, project2Url);
        String config = reqifFixture.getDefaultConfigModelString(reqIFPackageMetadataUri, project2Url);
        restMethodObject = createProjectContextRMO(project2Url);
        String statusLocation = ResourceServiceClient.createResource(reqIfImportURI, new ByteArrayInputStream(config.getBytes("UTF-8")), config.getBytes("UTF-8").length,
                HttpContentTypes.RdfXml.getMimeType(), null, repository, restMethodObject);
        assertEquals(202, restMethodObject.getResponseCode());
        reqifFixture.waitUntilTaskComplete(statusLocation);

        reqifFixture.assertImportCompletedWithoutError(statusLocation, project2Url);
        RestMethodObject rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
        byte[] resource = ResourceServiceClient.getResource(statusLocation, repository, rmo);
        assertEquals(200, rmo.getResponseCode());
        Model model = RRMModel.initialiseRRMModel();
        BaseJenaServiceClient.readStreamIntoModel(statusLocation, model, new ByteArrayInputStream(resource));

        Resource resource2 = model.getResource(statusLocation);
        Property property = model.createProperty(RRS30.getURI(), "taskResult");
        Statement statement = resource2.getProperty(property);
        String reportUri = statement.getResource().getURI();

        getReport(reqIFPackageMetadataUri, reqifFixture);

        rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
        resource = ResourceServiceClient.getResource(reportUri, repository, rmo);
        assertEquals(200, rmo.getResponseCode());
        assertFalse(new String(resource).contains("error"));
        assertFalse(new String(resource).contains("Error"));

        QueryResults queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + project2Url + ">", null, null,
                512, repository, createProjectContextRMO(project2Url));
        assertEquals(5, queryResults.getResults().size());

        /*
         * export package to verify that embedded resources come out
         */
        think();

        List<String> reqifDefinitionsForProject = reqifFixture.getReqifDefinitionsForProject(project2Url);
        assertEquals(1, reqifDefinitionsForProject.size());
        String reqifDefinitionUri = reqifDefinitionsForProject.get(0);

        String reqIfExportURI = repository.getReqIfExportUrl();

        restMethodObject = createProjectContextRMO(project2Url);
        statusLocation = ResourceServiceClient.createResource(reqIfExportURI + "?reqIFDataDefinition=" + reqifDefinitionUri, new ByteArrayInputStream("".getBytes("UTF-8")),
                "".getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(), null, repository, restMethodObject);
        assertEquals(202, restMethodObject.getResponseCode());
        String completedPackageMetadataUri = reqifFixture.waitUntilTaskComplete(statusLocation);
        String reqifPackageUri = reqifFixture.retrievePackageUriFromMetadataUri(completedPackageMetadataUri, project2Url);
        byte[] zippedPackage = ResourceServiceClient.getResource(reqifPackageUri, repository, rmo);

        assertEquals(200, rmo.getResponseCode());
        byte[] unGzippedBytes = ReqIFFixture.getUnzippedBytesForReqifPackage(zippedPackage);
        String ungzippedStr = new String(unGzippedBytes);
        ReqIfPackage reqIfModelFromString = reqifFixture.getReqIfModelFromString(ungzippedStr);
        Collection<SpecObject> specObjects = reqIfModelFromString.getSpecObjects();
        assertEquals(3, specObjects.size());

        SpecObject specObject = null;
        for (SpecObject specObj : specObjects) {
            String rdfToString = rdfToString(specObj.getArtifactModel(null).getModel());
            if (!rdfToString.contains("OLE_AB_")) {
                specObject = specObj;
                break;
            }
            for (String wrappedResourceID : reqIfModelFromString.getWrappedResourcesIds()) {
                if (rdfToString.contains("data=\"" + wrappedResourceID + "\"")) {

                }
            }
            assertFalse(rdfToString.contains("<href "));
        }
        int origCount = specObject.getSpecObjectValues().size();
        SpecObject copy = specObject.copy();
        copy.getSpecObjectValues().remove(0);
        assertEquals(origCount - 1, copy.getSpecObjectValues().size());
        assertEquals(origCount, specObject.getSpecObjectValues().size());

        String rdfToString = rdfToString(specObject.getArtifactModel(null).getModel());
        assertTrue(rdfToString.contains("Please see the associated attachment"));
    }

    public String rdfToString(Model m) {
        if( m == null )
            return null;
        String base = "https://BASE";

        ByteArrayOutputStream modelBos = new ByteArrayOutputStream();
        RDFWriter writer = m.getWriter();
        writer.setProperty("showXmlDeclaration", true);
        writer.setProperty("showDoctypeDeclaration", true);
        writer.setProperty("allowBadURIs", "true");
        writer.setProperty("relativeURIs", "");
        writer.write(m, new PrintWriter(modelBos), base);
        return modelBos.toString();
    }

}
