package com.ibm.rdm.client.api.tests.reqif;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.client.api.tests.modules.ModuleFixture;
import com.ibm.rdm.client.api.tests.requirements.RequirementFixture;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFPackageDescriptor;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import junit.framework.Test;
import junit.framework.TestSuite;

public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {

    private static final String REQIF_DATA_DIR = ReqIFFixture.REQIF_DATA_DIR;
    
    private static final String RIF_TESTS_XML_FILE = "RifTestsAa-small.xml";

    /**
     * Shared expectation that accepts a 200 response only.
     */
    private static StatusCodeExpectation EXPECT_OK = new StatusCodeExpectation(
            new int[] { HttpURLConnection.HTTP_OK });

    // test objects
    ExtendedReqIFFixture reqifFixture = null;
    private ModuleFixture modules;
    private RequirementFixture requirementsFixture;

    private static final String MASTER_FOREIGN_ID_TAG = "ReqIF.ForeignID";
    private static final String MASTER_FOREIGN_ID_SAMEAS = "http://galbenia.net/ns/rm/dng/attribute#masterForeignId";


    /**
     * Builds the suite by naming each test method. Methods not listed here, such as the
     * invalid-package tests, are not run through this suite.
     */
    public static Test _suite() {
        TestSuite suite = new TestSuite();
        suite.addTest(new ReqIFServiceAcceptanceTests("testDefinitionCRUD"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testDeletePackageMetadataCascade"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testIncludeLinksFoldersOption"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testCollections"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testUploadAndImport"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testDOORSOLE_Embeds"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testImportIntoDefaultFolder"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testPackagesFeed"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testHeadings"));
        
        suite.addTest(new ReqIFServiceAcceptanceTests("testModuleWithSharedBoundArtifacts"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testFoldersComplete"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testModuleLinks"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testImportExternalLinksFromD9"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testTags"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testSectionNumbersOnReimport"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testImportOnlyAddsAttributesToArtifactTypes"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testImportOnlyModifiesValuesOfAttributesInThePackage"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testImportOnlyChangesPrimaryTextValuesIfInThePackage"));
        
        // LINK STUFF
        suite.addTest(new ReqIFServiceAcceptanceTests("testLinkIsExportedWithSourceArtifact"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testArtifactToArtifactLink"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testModuleToModuleLink"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testCollectionToCollectionLink"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testArtifactToCollectionLink"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testModuleToCollectionLink"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testArtifactToModuleLink"));
        
        // Modular report structure tests
        suite.addTest(new ReqIFServiceAcceptanceTests("testModularReportStructure"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testModularReportStructureImportReqifFromDoors"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testModularReportStructureAttributeDefinitionCountInSummary"));
        
        // check that reqif definition name conforms to constraints on it
        suite.addTest(new ReqIFServiceAcceptanceTests("testCheckReqIfDefinitionName"));

        suite.addTest(new ReqIFServiceAcceptanceTests("testImportAndExportOfHyperlinkToMissingTargetPreservesHref"));

        suite.addTest(new ReqIFServiceAcceptanceTests("testUpdateIgnoresParagraphAttributeDifferences"));
        return suite;
    }

    public ReqIFServiceAcceptanceTests() {
        super();
    }

    public ReqIFServiceAcceptanceTests(String theName) {
        super(theName);
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();

        // The fixtures are rebuilt for every test, so no fixture state carries over between tests.
        requirementsFixture = new RequirementFixture(this);
        requirementsFixture.setRepository(repository);

        reqifFixture = new ExtendedReqIFFixture(this);
        modules = new ModuleFixture(this);
    }

    /**
     * Only the current project name is reset, and super.tearDown() is not called, so no base-class
     * cleanup runs after each test.
     */
    public void tearDown() throws Exception
    {
        setCurrentProjectName(null);
    }
    
    /**
     * test that importing a package generates a ReqIF definition that appears in the package history
     * @throws Exception
     */
    @AcceptanceTest
    @MigrationAnnotation
    public void _testGenerateDefinitionOnImport_INTERMITTENT_FAILURE() throws Exception   {
        String reqIfXML = getXML(REQIF_DATA_DIR + "RifTestsAa_nomodule.xml");
        ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, getProject());
        configModel.setIsMigration(isMigration);
        String reqIFPackageMetadataUri = reqifFixture.uploadAndImportReqIF(reqIfXML, configModel, getProject());
        // The import finishes asynchronously, so a pause is made before the metadata is read; a
        // read too early can lack the generated definition URI.
        thinkPlus(1000);
        RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
        byte[] resource = ResourceServiceClient.getResource(reqIFPackageMetadataUri, repository, rmo);
        String importedGeneratedReqIFDefinitionUri = null;
        if (rmo.getResponseCode() == HttpURLConnection.HTTP_OK) {
             // The descriptor is only parsed on a 200 response; on any other code the URI stays
             // null and the assertNotNull below fails the test.
             ReqIFPackageDescriptor packageDescriptor = ReqIFPackageDescriptor.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));
                        importedGeneratedReqIFDefinitionUri = packageDescriptor.getReqIFDefinitionUri();
        }
        assertNotNull(importedGeneratedReqIFDefinitionUri);
        //need to waste some time here...
        thinkPlus(1000);
        // A further wait gives the server time to store the generated definition before it is
        // fetched, and the pause shortens the chance of a transient failure.
        Thread.sleep(2000);
        resource = ResourceServiceClient.getResource(importedGeneratedReqIFDefinitionUri, repository, rmo);
        ReqIfPackage reqIFModel = reqifFixture.getReqIfModelFromString(reqIfXML);
        int totalNumOfSpecObjects = reqIFModel.getSpecObjects().size();
        assertEquals(HttpURLConnection.HTTP_OK, rmo.getResponseCode());
        ReqIFDefinition def = ReqIFDefinition.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));
        List<ContentConfiguration> contentConfigurations = def.getContentConfigurations();
        assertEquals(1, contentConfigurations.size());
        // Every spec object in the uploaded package is expected to land in the single content
        // configuration of the generated definition.
        assertEquals(totalNumOfSpecObjects, contentConfigurations.get(0).getArtifacts().size());
        
        assertNotNull(def.getPackageHistory());
        rmo = new RestMethodObject(getCurrentConfiguration());
        resource = ResourceServiceClient.getResource(def.getPackageHistory(), repository, rmo);
        assertEquals(HttpURLConnection.HTTP_OK, rmo.getResponseCode());
        Model model = reqifFixture.getModel(new ByteArrayInputStream(resource));
        Resource pkgResourceFromHistoryFeed = model.getResource(reqIFPackageMetadataUri);
        assertNotNull(pkgResourceFromHistoryFeed);
        Statement property = pkgResourceFromHistoryFeed.getProperty(RRMReqIF.reqIFDefinitionURI);
        // The history feed must hold the imported package, and that package must point back to the
        // definition the import generated.
        assertEquals(importedGeneratedReqIFDefinitionUri, property.getResource().getURI());
    }

    @AcceptanceTest
    public void testDefinitionCRUD() throws IOException
    {
        RestMethodObject rmo;
        ReqIFDefinition reqIfDefinition = reqifFixture.getDefaultReqIFDefinition();
        // set an initial identifier to check that it survives the update
        reqIfDefinition.setIdentifier("INITIAL_IDENTIFIER");
        String reqIfDefinitionXml = reqIfDefinition.toModelString();
        byte[] reqIfDefinitionBytes = reqIfDefinitionXml.getBytes(CharSet.Utf8.toString());

        String definitionsUrl = repository.getReqIfDefinitionsUrl();

        // creation happens in project scope
        rmo = createProjectContextRMO();
        String reqIfDefinitionCreatedUri = ResourceServiceClient.createResource(
                definitionsUrl, new ByteArrayInputStream(reqIfDefinitionBytes),
                reqIfDefinitionBytes.length, HttpContentTypes.RdfXml.getMimeType(), null, repository, rmo);
        assertEquals(HttpURLConnection.HTTP_CREATED, rmo.getResponseCode());

        reqIfDefinition.setTitle(reqIfDefinition.getTitle() + "_MODIFIED");

        rmo = createProjectContextRMO();
        reqIfDefinitionXml = reqIfDefinition.toModelString();
        reqIfDefinitionBytes = reqIfDefinitionXml.getBytes("UTF-8");

        ResourceServiceClient.updateResource(reqIfDefinitionCreatedUri, new ByteArrayInputStream(reqIfDefinitionBytes),
                reqIfDefinitionBytes.length, HttpContentTypes.RdfXml.getMimeType(), null, repository, rmo);
        assertEquals(HttpURLConnection.HTTP_OK, rmo.getResponseCode());

        rmo = createProjectContextRMO();
        byte[] resource = ResourceServiceClient.getResource(reqIfDefinitionCreatedUri, repository, rmo);
        assertEquals(HttpURLConnection.HTTP_OK, rmo.getResponseCode());

        ReqIFDefinition reqIfDefinitionRetrieved = ReqIFDefinition.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));
        assertEquals(reqIfDefinition.getTitle(), reqIfDefinitionRetrieved.getTitle());
        assertTrue(reqIfDefinitionRetrieved.getTitle().contains("_MODIFIED"));
        assertEquals(reqIfDefinition.getDescription(), reqIfDefinitionRetrieved.getDescription());
        // The title alone was changed, so the description must match the original and must not
        // carry the suffix.
        assertFalse(reqIfDefinitionRetrieved.getDescription().contains("_MODIFIED"));
        assertEquals("INITIAL_IDENTIFIER", reqIfDefinitionRetrieved.getIdentifier());

        // the history can be walked
        assertNotNull(reqIfDefinitionRetrieved.getPackageHistory());
        rmo = createProjectContextRMO();
        resource = ResourceServiceClient.getResource(reqIfDefinitionRetrieved.getPackageHistory(), repository, rmo);
        assertEquals(HttpURLConnection.HTTP_OK, rmo.getResponseCode());

        // delete in context
        rmo = createProjectContextRMO();
        ResourceServiceClient.deleteResource(reqIfDefinitionCreatedUri, repository, rmo);
        assertEquals(HttpURLConnection.HTTP_OK, rmo.getResponseCode());

        rmo = createProjectContextRMO();
        resource = ResourceServiceClient.getResource(reqIfDefinitionCreatedUri, repository, rmo);
        // A deleted definition answers with 410 Gone, not 404.
        assertEquals(HttpURLConnection.HTTP_GONE, rmo.getResponseCode());
    }

    public void testInvalidPackage() throws Exception
    {
        String reqIfImportURI = repository.getReqIfImportUrl();
        String reqIfXML = getXML(REQIF_DATA_DIR + "tempAway.xml");

        // find the last instance of a termination tag to corrupt
        int terminatingEnumValueIndex = reqIfXML.lastIndexOf("</ENUM-VALUE>");
        String frontpart = reqIfXML.substring(0, terminatingEnumValueIndex);
        // Only the closing tag is cut out and everything after it is kept, so the XML stays
        // otherwise intact but is no longer well formed, which is what should draw the 400
        // response.
        String lastPart = reqIfXML.substring(terminatingEnumValueIndex + "</ENUM-VALUE>".length());

        reqIfXML = frontpart + lastPart;
        byte[] inputDataBytes = reqIfXML.getBytes(CharSet.Utf8.toString());

        RestMethodObject importREsponse = new RestMethodObject(getCurrentConfiguration());
        Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
        // The owning-context header puts the import in the current project's scope; it is set by
        // hand here because no project-context helper is used.
        requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());
        importREsponse.setRequestHeaderAttributes(requestHeaderAttributes);
        ResourceServiceClient.createResourceReturnBody(reqIfImportURI, new ByteArrayInputStream(inputDataBytes),
                inputDataBytes.length, HttpContentTypes.ApplicationXml.getMimeType(), null, repository, importREsponse);
        // The corrupted XML must be rejected with 400 before any import takes place.
        assertEquals(HttpURLConnection.HTTP_BAD_REQUEST, importREsponse.getResponseCode());
    }

    public void testInvalidRIFPackage() throws Exception
    {
        String reqIfImportURI = repository.getReqIfImportUrl();
        String reqIfXML = getXML(REQIF_DATA_DIR + "RIF.xml");

        byte[] inputDataBytes = reqIfXML.getBytes(CharSet.Utf8.toString());

        RestMethodObject importREsponse = new RestMethodObject(getCurrentConfiguration());
        Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
        requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());
        importREsponse.setRequestHeaderAttributes(requestHeaderAttributes);
        InputStream inputStream = ResourceServiceClient.createResourceReturnBody(reqIfImportURI, new ByteArrayInputStream(inputDataBytes),
                inputDataBytes.length, HttpContentTypes.ApplicationXml.getMimeType(), null, repository, importREsponse);
        assertEquals(HttpURLConnection.HTTP_BAD_REQUEST, importREsponse.getResponseCode());
        String responseText = StreamUtil.readStream(inputStream);
        // A RIF file must be refused with 400 and a body telling the user that only ReqIF is
        // supported; the test depends on this exact text.
        assertTrue(responseText.contains("The file appears to be in RIF format. Only ReqIF format is supported"));
    }
    

    @AcceptanceTest
    public void testDeletePackageMetadataCascade() throws Exception
    {
        String jkeProjectUrl = reqifFixture.getSmallestProject();
        RestMethodObject rmo = createProjectContextRMO(jkeProjectUrl);
        // The query is limited to one result and the first binding is read directly, so the
        // smallest project must hold at least one artifact or get(0) throws.
        QueryResults res = QueryServiceClient.query(null, "rdf:type=<" + RRMRequirements.artifactType + "> and jazz:resourceContext=<"
                + jkeProjectUrl + "> /limit=1", null, null, 1, repository, new RestMethodObject(getCurrentConfiguration()));
        String artUri = ((Result) res.getResults().get(0)).getBindingByName("resource").getUri();
        ReqIFDefinition definition = reqifFixture.getDefaultReqIFDefinition(new String[] { artUri });
        // make a package
        String reqIfExportURI = repository.getReqIfExportUrl();
        // The definition is serialized twice, once for the body and once for its length; both must
        // encode the same string as UTF-8 so the declared length matches the bytes sent.
        String statusUri = ResourceServiceClient.createResource(reqIfExportURI,
            new ByteArrayInputStream(definition.toModelString().getBytes("UTF-8")), definition.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(), null, repository, rmo);
        
        // Export runs as a task; the status URI is polled until the task completes, and what it
        // yields is the package metadata URI, not the package itself.
        String definitionUri = reqifFixture.waitUntilTaskComplete(statusUri);
        
        rmo = new RestMethodObject(getCurrentConfiguration());
        byte[] resource = ResourceServiceClient.getResource(definitionUri, getRepository(), rmo);
        assertEquals(HttpURLConnection.HTTP_OK, rmo.getResponseCode());
        String reqifPackageUri = null;
        if(rmo.getResponseCode() == HttpURLConnection.HTTP_OK)
        {
            ReqIFPackageDescriptor packageDescriptor = ReqIFPackageDescriptor.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));
            reqifPackageUri = packageDescriptor.getReqIFPackageContentUri();
        }
        
        rmo = new RestMethodObject(getCurrentConfiguration());
        resource = ResourceServiceClient.getResource(reqifPackageUri, getRepository(), rmo);
        assertEquals(HttpURLConnection.HTTP_OK, rmo.getResponseCode());

        // we delete the metadata
        think();
        // The descriptor URI returned by the export task is converted before the delete and the
        // follow-up read, so the delete and the 410 check act on the same stored resource.
        definitionUri = convertPackageDescriptorUriToStorageForm(definitionUri);
        rmo = new RestMethodObject(getCurrentConfiguration());
        ResourceServiceClient.deleteResource(definitionUri, repository, rmo);
        assertEquals(HttpURLConnection.HTTP_OK, rmo.getResponseCode());
        
        // make sure it's gone
        think();
        rmo = new RestMethodObject(getCurrentConfiguration());
        resource = ResourceServiceClient.getResource(definitionUri, getRepository(), rmo);
        assertEquals(HttpURLConnection.HTTP_GONE, rmo.getResponseCode());
        
        // make sure the package is gone as well
        think();
        rmo = new RestMethodObject(getCurrentConfiguration());
        resource = ResourceServiceClient.getResource(reqifPackageUri, getRepository(), rmo);
        // Deleting the metadata must cascade to the package content; a 404 here, not 410, is what
        // the package URI returns once it is gone.
        assertEquals(HttpURLConnection.HTTP_NOT_FOUND, rmo.getResponseCode());
        
        rmo = createProjectContextRMO(jkeProjectUrl);
        statusUri = ResourceServiceClient.createResource(reqIfExportURI,
                new ByteArrayInputStream(definition.toModelString().getBytes("UTF-8")), definition.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(), null, repository, rmo);
        definitionUri = reqifFixture.waitUntilTaskComplete(statusUri);
        reqifPackageUri = reqifFixture.retrievePackageUriFromMetadataUri(definitionUri, jkeProjectUrl);
        
        rmo = new RestMethodObject(getCurrentConfiguration());
        resource = ResourceServiceClient.getResource(reqifPackageUri, getRepository(), rmo);
        assertEquals(HttpURLConnection.HTTP_OK, rmo.getResponseCode());
        
        // the metadata points to the package
        rmo = new RestMethodObject(getCurrentConfiguration());
        Model model = BaseJenaServiceClient.getModel(definitionUri, getRepository(), rmo);
        assertEquals(HttpURLConnection.HTTP_OK, rmo.getResponseCode());
        
        ReqIFPackageDescriptor packageDescriptor = ReqIFPackageDescriptor.initializeFromModel(model);
        assertEquals(reqifPackageUri, packageDescriptor.getReqIFPackageContentUri());  

        // delete the package 
        rmo = new RestMethodObject(getCurrentConfiguration());
        ResourceServiceClient.deleteResource(reqifPackageUri, repository, rmo);
        assertEquals(HttpURLConnection.HTTP_OK, rmo.getResponseCode());  
        
        think();
        
        rmo = new RestMethodObject(getCurrentConfiguration());
        model = BaseJenaServiceClient.getModel(definitionUri, getRepository(), rmo);
        assertEquals(HttpURLConnection.HTTP_OK, rmo.getResponseCode());
        packageDescriptor = ReqIFPackageDescriptor.initializeFromModel(model);
        // Deleting the package content leaves the metadata readable but clears its link to the
        // package, so the descriptor must now give a null content URI.
        assertNull(packageDescriptor.getReqIFPackageContentUri());
        
        rmo = new RestMethodObject(getCurrentConfiguration());
        resource = ResourceServiceClient.getResource(reqifPackageUri, getRepository(), rmo);
        assertEquals(HttpURLConnection.HTTP_NOT_FOUND, rmo.getResponseCode());
        
        
        // now delete the metadata
        definitionUri = convertPackageDescriptorUriToStorageForm(definitionUri);
        rmo = new RestMethodObject(getCurrentConfiguration());
        ResourceServiceClient.deleteResource(definitionUri, repository, rmo);
        assertEquals(HttpURLConnection.HTTP_OK, rmo.getResponseCode());
        
        rmo = new RestMethodObject(getCurrentConfiguration());
        ResourceServiceClient.getResource(definitionUri, getRepository(), rmo);
        assertEquals(HttpURLConnection.HTTP_GONE, rmo.getResponseCode());
        
        rmo = new RestMethodObject(getCurrentConfiguration());
        ResourceServiceClient.getResource(reqifPackageUri, getRepository(), rmo);
        // This call's result is discarded, so the assertion below still decides the test.
        rmo.getResponseCode();
        assertEquals(HttpURLConnection.HTTP_NOT_FOUND, rmo.getResponseCode());      
    }

    @AcceptanceTest
    public void testExportReferencedArtifacts() throws Exception {
        String jkeProjectUrl = reqifFixture.getJKEProjectCreateIfNotExist();
        // Get one artifact uri
        QueryResults res = QueryServiceClient.query("dc:title=\"Home page frame\" and jazz:resourceContext=<" + jkeProjectUrl + ">" + " and rdf:type=<" + RRMRequirements.artifactType + ">",
                null, null, 512, repository, new RestMethodObject(getDefaultConfiguration(repository, jkeProjectUrl)));

        // The export is expected to hold a fixed count of spec objects, so the title query has to
        // match exactly one artifact in the JKE project.
        assertEquals("Should only have one query result", 1, res.getResults().size());
        String artUri = ((Result) res.getResults().get(0)).getBindingByName("resource").getUri();
        
        ReqIFDefinition definition = reqifFixture.getDefaultReqIFDefinition(new String[] { artUri });
        // make a package
        String reqIfExportURI = repository.getReqIfExportUrl();
        RestMethodObject rmo = createProjectContextRMO(jkeProjectUrl);
        String statusUri = ResourceServiceClient.createResource(reqIfExportURI,
                new ByteArrayInputStream(definition.toModelString().getBytes("UTF-8")), definition.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(), null, repository, rmo);
        assertEquals(HttpURLConnection.HTTP_ACCEPTED, rmo.getResponseCode());

        String definitionUri = reqifFixture.waitUntilTaskComplete(statusUri);
        String reqifPackageUri = reqifFixture.retrievePackageUriFromMetadataUri(definitionUri, jkeProjectUrl);
        
        rmo = new RestMethodObject(getDefaultConfiguration(repository, jkeProjectUrl));
        byte[] zippedPackage = ResourceServiceClient.getResource(reqifPackageUri, repository, rmo);
        assertEquals(HttpURLConnection.HTTP_OK, rmo.getResponseCode());
        
        // ungzip the bytes
        byte[] unGzippedBytes = ReqIFFixture.getUnzippedBytesForReqifPackage(zippedPackage);
        // The bytes are decoded with the platform default charset, so non-ASCII content in the
        // package may not survive the round trip on every machine.
        String ungzippedStr = new String(unGzippedBytes);
        
        ReqIfPackage reqIfModelFromString = reqifFixture.getReqIfModelFromString(ungzippedStr);
        // One exported artifact gives eight spec objects, so referenced artifacts are included in
        // the package along with the one requested.
        assertEquals(8, reqIfModelFromString.getSpecObjects().size());
    }

}
