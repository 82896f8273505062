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
import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.fronting.server.common.folder.ContainedFolder;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import com.ibm.rdm.fronting.server.common.folder.ContainedResource;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateProgress;
import junit.framework.AssertionFailedError;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectTypeExtension;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelation;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelationExtension;
import com.ibm.team.json.JSONObject;
import java.io.StringReader;
import com.ibm.rdm.fronting.server.common.reqif.Folder;
import com.ibm.rdm.fronting.server.common.reqif.FolderHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.CoreSpecObject;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import java.util.ArrayList;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.client.api.tests.RequirementServiceTest;
import com.ibm.rdm.client.api.tests.types.TypeServiceTest;
import com.ibm.rdm.fronting.server.common.jena.core.RRMAlternateID;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.ibm.rdm.client.api.tests.fixture.folders.FoldersFixture;
import com.ibm.rdm.client.api.tests.fixture.folders.IFoldersFixture;
import com.ibm.rdm.fronting.server.common.folder.Folders;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.DataType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfDataType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.modules.Module;
import java.util.Iterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.TagServiceClient;
import com.ibm.rdm.client.api.WrappedResourceServiceClient;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeString;
import com.ibm.rdm.fronting.server.common.reqif.TagAssociation;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.common.tag.TaggedResources;
import com.ibm.rdm.fronting.server.common.tag.Tags;
import java.util.Arrays;
import com.ibm.rdm.client.api.tests.LinkPreferencesServiceTest;
import com.ibm.rdm.client.api.tests.fixture.LinkFixture;
import com.ibm.rdm.client.api.tests.fixture.TypeFixture;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLinkPreferences;
import com.ibm.rdm.fronting.server.common.linkConstraints.LinkConstraints;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.reqif.LinkType;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectExtension;
import com.ibm.rdm.fronting.server.common.reqif.WrappedResource;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import java.math.BigInteger;
import com.ibm.rdm.client.api.tests.fixture.IOperationsFixture;
import com.ibm.rdm.client.api.tests.fixture.OperationsFixture;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.google.common.base.Optional;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import java.util.Collections;
import com.ibm.rdm.client.api.tests.views.fixture.LinkByAttributeFixture;
import java.util.HashSet;
import java.util.Set;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.ibm.rdm.client.api.tests.fixture.ITypeFixture;
import com.ibm.rdm.fronting.server.common.types.PreferredArtifactTypes;
import com.ibm.rdm.fronting.server.common.types.PreferredModuleContent;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;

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

    /*
     * Test for Exporting and Importing with options for 'Export folders' and
     * 'Export links'
     */
    @AcceptanceTest
    @MigrationAnnotation
    public void testIncludeLinksFoldersOption() throws Exception {
        String jkeProjectUrl = reqifFixture.getSmallestProject();

        /*
         * First export SimpleArtifact2 and SimpleArtifact3.
         */
        // Get SimpleArtifact2
        String[] artifactURIs = new String[2];

        String jazzArtifactTypeQuery = "dc:title=\"SimpleArtifact2\" and jazz:resourceContext=<" //$NON-NLS-1$
                + jkeProjectUrl + ">"; //$NON-NLS-1$

        // The query requests up to 512 results, but the title and project context are expected to
        // match exactly one artifact. The assertion fails if the title is duplicated or missing in
        // the smallest project.
        QueryResults queryResults = QueryServiceClient.query(
                jazzArtifactTypeQuery, null, null, 512,
                repository, new RestMethodObject(
                        getCurrentConfiguration()));
        assertEquals("Should only have one query result", 1, queryResults //$NON-NLS-1$
                .getResults().size());
        artifactURIs[0] = queryResults.getResults().get(0)
                .getBindingByName("resource").getUri(); //$NON-NLS-1$

        // Get SimpleArtifact3
        jazzArtifactTypeQuery = "dc:title=\"SimpleArtifact3\" and jazz:resourceContext=<" //$NON-NLS-1$
                + jkeProjectUrl + ">"; //$NON-NLS-1$

        queryResults = QueryServiceClient.query(jazzArtifactTypeQuery, null,
                null, 512, repository, new RestMethodObject(
                        getCurrentConfiguration()));
        assertEquals("Should only have one query result", 1, queryResults //$NON-NLS-1$
                .getResults().size());
        artifactURIs[1] = queryResults.getResults().get(0)
                .getBindingByName("resource").getUri(); //$NON-NLS-1$

        // Both artifacts are exported together. With folders and links included, the import is
        // expected to recreate one folder and at least one link between them.
        ReqIFDefinition reqifDef = reqifFixture
                .getDefaultReqIFDefinition(artifactURIs);
        // These two options drive the expected results below: exactly one folder and more than
        // zero links after the import.
        reqifDef.setIncludeFolders(true);
        reqifDef.setIncludeLinks(true);

        // Now Export the ReqIF package
        String reqifResourceURL = repository.getReqIfExportUrl();

        RestMethodObject object = createProjectContextRMO(jkeProjectUrl);
        // The model is serialised as UTF-8 twice, once for the body stream and once for its byte
        // length. Both must use the same encoding, or the declared length will not match the body.
        String location = ResourceServiceClient.createResource(reqifResourceURL,
                new ByteArrayInputStream(reqifDef.toModelString().getBytes(
                        "UTF-8")), reqifDef.toModelString().getBytes("UTF-8")
                        .length, HttpContentTypes.RdfXml.getMimeType(), null,
                repository, object);

        // Assert 202 (export service is asynchronous)
        assertEquals(202, object.getResponseCode());

        // Export runs asynchronously. The returned location is polled until the task finishes, and
        // the result URL is then resolved to the actual package URI within the source project.
        String resourceURL = reqifFixture.waitUntilTaskComplete(location);
        String uri = reqifFixture.retrievePackageUriFromMetadataUri(
                resourceURL, jkeProjectUrl);
        // The exported package is registered for cleanup as soon as its URI is known, so it is
        // removed even if a later assertion fails.
        trackAndDelete.add(uri);

        // Now GET the ReqIF package (zipped file)
        RestMethodObject rmo = new RestMethodObject(
                getDefaultConfiguration(repository, jkeProjectUrl));
        byte[] responseBytes = ResourceServiceClient.getResource(uri,
                repository, rmo);
        assertEquals(200, rmo.getResponseCode());

        /**
         * Now let's do an import of the exported package into a new project,
         * having selected 'Export folders' and 'Export links' options during
         * the export, so expect an import to be successful (and can check
         * presence of folders and links after the import)
         */
        resourceURL = createSecondaryProject().getUrl();
        // The current configuration is switched to the new project before the import. Later calls
        // built from getCurrentConfiguration, and the folder lookups, then run against the target
        // project rather than the source project.
        setCurrentConfiguration(getDefaultConfiguration(getRepository(),
                resourceURL));

        String reqifImportURL = repository.getReqIfImportUrl();

        object = createProjectContextRMO(resourceURL);
        // This first POST uploads the zipped package itself and answers 201 with a Location for
        // the uploaded package. The actual import is a second POST of a configuration model that
        // refers to that Location.
        InputStream instreamFullBody = ResourceServiceClient
                .createResourceReturnBody(reqifImportURL,
                        new ByteArrayInputStream(responseBytes),
                        responseBytes.length,
                        HttpContentTypes.ApplicationZip.getMimeType(), null,
                        repository, object);

        // Assert response code is 201
        assertEquals(201, object.getResponseCode());

        String responseLocationURI = object.getResponseHeaderAttributes().get(
                "Location"); //$NON-NLS-1$

        ReqIFPackageDescriptor
                .initializeFromModel(reqifFixture.getModel(instreamFullBody));
        // The import response body is parsed into the package descriptor before the Location value
        // is converted, and the converted form is both what gets deleted afterwards and what the
        // import configuration below refers to. In the second import, the unconverted Location is
        // passed to the configuration and only the deletion entry is converted, so the two flows
        // are not interchangeable.
        responseLocationURI = convertPackageDescriptorUriToStorageForm(responseLocationURI);

        trackAndDelete.add(responseLocationURI);

        // POST the default content
        ReqIFImportConfiguration configModel = reqifFixture
                .getDefaultConfigModel(responseLocationURI, resourceURL);
        // Only the first import sets the migration flag. The second import uses the default
        // configuration as returned.
        configModel.setIsMigration(isMigration);

        // Set the correct resource context for the import
        object = createProjectContextRMO(resourceURL);

        // The configuration POST starts the import asynchronously, so 202 is expected rather than
        // 201.
        location = ResourceServiceClient.createResource(reqifImportURL,
                new ByteArrayInputStream(configModel.toModelString().getBytes(
                        "UTF-8")), configModel.toModelString().getBytes("UTF-8")
                        .length, HttpContentTypes.RdfXml.getMimeType(), null,
                repository, object);

        // Assert response code is 202
        assertEquals(202, object.getResponseCode());

        reqifFixture.waitUntilTaskComplete(location);
        // The extra pause after the task completes gives the repository time to make the imported
        // folders and links visible to the folder and query services. Without it, the folder count
        // and link count that follow can read a partial import.
        thinkPlus(1000L);

        String rootFolderUrl = getRootFolder(repository, resourceURL);

        ContainedResources containedResources = FolderServiceClient
                .getContainedResources(rootFolderUrl, requirementsRepository,
                        object);

        List<ContainedFolder> containedFolderList = containedResources
                .getContainedFolder();

        // There should be 1 folder from the import
        assertEquals(1, containedFolderList.size());

        // Count the links that have been imported into 'project 2' - make sure
        // there are > 0 links imported:
        int linkCount = reqifFixture
                .countQueryResults("rdf:type=<" + RRS30.linkClass //$NON-NLS-1$
                        + "> and jazz:resourceContext=<" + resourceURL + ">"); //$NON-NLS-1$

        assertTrue(linkCount > 0);

        /**
         * Now let's export and import to another project but still leave the
         * default export options in which 'Export folders' and 'Export links'
         * are NOT selected. First export SimpleArtifact2 and SimpleArtifact3 as
         * above:
         */
        reqifDef = reqifFixture.getDefaultReqIFDefinition(artifactURIs);
        // With both options off, the same two artifacts must arrive with no folders and no links.
        // This is the counterpart of the first half.
        reqifDef.setIncludeFolders(false);
        reqifDef.setIncludeLinks(false);

        // The configuration is switched back to the source project because the previous import
        // step left it pointing at the second project, and this export reads from the source
        // project.
        setCurrentConfiguration(getDefaultConfiguration(getRepository(),
                jkeProjectUrl));

        object = createProjectContextRMO(jkeProjectUrl);
        // Now Export the ReqIF package
        location = ResourceServiceClient.createResource(reqifResourceURL,
                new ByteArrayInputStream(reqifDef.toModelString().getBytes(
                        "UTF-8")), reqifDef.toModelString().getBytes("UTF-8")
                        .length, HttpContentTypes.RdfXml.getMimeType(), null,
                repository, object);

        // Assert 202 (export service is asynchronous)
        assertEquals(202, object.getResponseCode());

        resourceURL = reqifFixture.waitUntilTaskComplete(location);
        uri = reqifFixture.retrievePackageUriFromMetadataUri(resourceURL,
                jkeProjectUrl);

        // Now GET the ReqIF package (zipped file)
        rmo = new RestMethodObject(getDefaultConfiguration(repository,
                jkeProjectUrl));
        responseBytes = ResourceServiceClient.getResource(uri, repository, rmo);
        assertEquals(200, rmo.getResponseCode());

        // Each import goes into a freshly created project, so the folder and link counts below
        // reflect only what this package brought in and not the earlier import.
        resourceURL = createSecondaryProject().getUrl();

        setCurrentConfiguration(getDefaultConfiguration(getRepository(),
                resourceURL));

        object = createProjectContextRMO(resourceURL);

        instreamFullBody = ResourceServiceClient.createResourceReturnBody(
                reqifImportURL, new ByteArrayInputStream(responseBytes),
                responseBytes.length,
                HttpContentTypes.ApplicationZip.getMimeType(), null,
                repository, object);

        // Assert response code is 201
        assertEquals(201, object.getResponseCode());

        responseLocationURI = object.getResponseHeaderAttributes().get(
                "Location"); // $NON-NLS-1$

        ReqIFPackageDescriptor.initializeFromModel(reqifFixture
                .getModel(instreamFullBody));
        trackAndDelete.add(convertPackageDescriptorUriToStorageForm(responseLocationURI));

        // POST the default content
        configModel = reqifFixture.getDefaultConfigModel(responseLocationURI,
                resourceURL);

        object = createProjectContextRMO(resourceURL);

        location = ResourceServiceClient.createResource(reqifImportURL,
                new ByteArrayInputStream(configModel.toModelString().getBytes(
                        "UTF-8")), configModel.toModelString().getBytes("UTF-8")
                        .length, HttpContentTypes.RdfXml.getMimeType(), null,
                repository, object);

        // Assert response code is 202
        assertEquals(202, object.getResponseCode());

        reqifFixture.waitUntilTaskComplete(location);

        // Allow the repository some time to do its import
        think();

        rootFolderUrl = getRootFolder(repository, resourceURL);

        containedResources = FolderServiceClient.getContainedResources(
                rootFolderUrl, requirementsRepository, object);

        containedFolderList = containedResources.getContainedFolder();

        // There should be no folders, since we did not choose 'export folders'
        assertEquals(0, containedFolderList
                .size());

        // Count the links that have been imported into 'project 3' - make sure
        // there are 0 links imported:
        linkCount = reqifFixture.countQueryResults("rdf:type=<" //$NON-NLS-1$
                + RRS30.linkClass + "> and jazz:resourceContext=<" //$NON-NLS-1$
                + resourceURL + ">"); //$NON-NLS-1$
        // A count of zero here shows that links were left out because the option was off. The
        // first half shows that links exist in the source data.
        assertEquals(0, linkCount);
    }

    /**
     * A collection is exported as a spec object whose extended metadata lists
     * the individual resources contained in the collection.
     */
    @AcceptanceTest
    public void testCollections() throws Exception {
        String jkeProjectUrl = reqifFixture.getSmallestProject();
        // Get collection called 'Collection1'
        String jazzArtifactTypeQuery = "dc:title=\"Collection1\" and jazz:resourceContext=<" + jkeProjectUrl + "> /limit=1"; //$NON-NLS-1$

        QueryResults queryResults = QueryServiceClient.query(null,
                jazzArtifactTypeQuery, null, null, 1, repository,
                new RestMethodObject(getCurrentConfiguration()));
        assertEquals(
                "Should only have one query result", 1, queryResults.getResults().size()); //$NON-NLS-1$

        String collectionResource = queryResults.getResults().get(0)
        .getBindingByName("resource").getUri();

        // Now find the resources contained in the collection:
        DescribeResult describeResource = QueryServiceClient.describeResource(
                collectionResource, repository, new RestMethodObject(
                        getCurrentConfiguration()));

        DescribeEntry[] artifactTypeDescribeEntries = describeResource
                .getDescribeEntries("artifact"); //$NON-NLS-1$
        // The number of artifact entries in the collection's description is the expected size of
        // the exported extended metadata. It must be greater than zero, or the later comparison
        // proves nothing.
        int containedArifactsCount = artifactTypeDescribeEntries.length;
        // There should be resources contained in 'Collection1':
        assertTrue(containedArifactsCount > 0);

        ReqIFDefinition reqifDef = reqifFixture
                .getDefaultReqIFDefinition(new String[] { collectionResource });
        String uri = reqifFixture.exportPackage(reqifDef, jkeProjectUrl);

        // The package goes through a full round trip: it is imported into a new project and then
        // exported again. The checks below inspect the re-exported package, not the first export.
        ReqIFFixture.FixtureData fd = reqifFixture
                .createProjAndImportExistingPackageThenExport(uri, jkeProjectUrl, true);

        ReqIfPackage reqifPackage = fd.reqIFPackages.get(0); // one file

        boolean gotCollection = false;

        // The collection is found by looking for a spec object value containing its title. Only
        // the first such value in each spec object is checked, and the loop then moves on to the
        // next spec object.
        for (SpecObject spec : reqifPackage.getSpecObjects()) {
            for (SpecObjectValue specValue : spec.getSpecObjectValues())
            {
                if (specValue.getValue() != null
                        && specValue.getValue().contains("Collection1")) //$NON-NLS-1$
                {
                    gotCollection = true;
                    // The contained-resource count must survive the round trip unchanged. This
                    // compares the count from the source repository with the count in the
                    // re-exported metadata.
                    assertEquals(containedArifactsCount, spec.getExtendedMetadata().getContainedResources().size());
                    break;
                }
            }
        }
        // This fails if no spec object carried the collection title, so the size check above
        // cannot be skipped silently.
        assertTrue(gotCollection);
    }

    /**
     * Import a package containing an attribute definition where the datatype is
     * DATE-TIME and export that attribute.
     */

    public void testDateDataTypes() throws Exception {
        ReqIFFixture.FixtureData fd = reqifFixture
                .createProjectAndImportPackageThenExportPackage("DateTimeTest.reqif");
        ReqIfPackage reqifPackage = fd.reqIFPackages.get(0); // one file
        // Each fixture package is expected to yield a single spec object, so only the first one
        // from the iterator is inspected.
        SpecObject spec = reqifPackage.getSpecObjects().iterator().next();
        String date_str = reqifFixture.getValueForSpecObjectAttribute(spec,
                "_7f0a1b5d-55fd-4831-96c9-272649a81630");

        // Accept either of the two possible exported values
        assertTrue( date_str.equals("2014-09-03T10:00:00+01:00") || date_str.equals("2014-09-03T10:30:00+01:00"));
    }

    /**
     * Import a package containing an attribute definition where the datatype is
     * DURATION and export that attribute.
     */
    public void testDurationDataType() throws Exception {
        ReqIFFixture.FixtureData fd = reqifFixture
                .createProjectAndImportPackageThenExportPackage("DurationTimeTest.reqif");
        ReqIfPackage reqifPackage = fd.reqIFPackages.get(0); // one file
        SpecObject spec = reqifPackage.getSpecObjects().iterator().next();
        String dtime_str = reqifFixture.getValueForSpecObjectAttribute(spec,
                "_170e349f-b1b0-4591-9e92-6a4662383aae");

        // The spec object value will be 'PT15H' which means a period of 15 hours
        assertEquals("PT15H", dtime_str);
    }

    /**
     * Import a package containing an attribute definition that is of type
     * Boolean and re-export it to check against the import data.
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void testExportAttributeValueBoolean() throws Exception {
        ReqIFFixture.FixtureData fd = reqifFixture
                .createProjectAndImportPackageThenExportPackage("MyBooleanDefn.reqifz");
        ReqIfPackage reqifPackage = fd.reqIFPackages.get(0); // one file
        SpecObject spec = reqifPackage.getSpecObjects().iterator().next();
        // Get Spec Object Value using the Defn ID
        String value = reqifFixture.getValueForSpecObjectAttribute(spec,
                "_4304aeec-8437-4014-b498-6307a2aecc88");
        // The value is compared as its exported string form, so "false" must round-trip exactly.
        assertEquals(value, "false");
        // Get type using the reference
        String type = null;
        // The type is found by matching the type reference against the same definition ID used to
        // read the value. If nothing matches, the type stays null and the assertion below fails.
        for (SpecObjectValue sov : spec.getSpecObjectValues()) {
            if (sov.getTypeRef().equals("_4304aeec-8437-4014-b498-6307a2aecc88"))
            {
                type = sov.getType();
                break;
            }
        }
        assertEquals("ATTRIBUTE-VALUE-BOOLEAN", type);
    }

    /**
     * Import a package containing an attribute definition that is of type
     * Integer and re-export it to check against the import data.
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void testExportAttributeValueInteger() throws Exception {
        ReqIFFixture.FixtureData fd = reqifFixture
                .createProjectAndImportPackageThenExportPackage("MyIntegerDefn.reqifz");
        ReqIfPackage reqifPackage = fd.reqIFPackages.get(0); // one file
        SpecObject spec = reqifPackage.getSpecObjects().iterator().next();
        // Get Spec Object Value using the Defn ID
        String value = reqifFixture.getValueForSpecObjectAttribute(spec,
                "_c919455c-b91d-4a64-99ad-e1757ce5a343");
        // The integer comes back as its string form. Here "4" is expected exactly, with no decimal
        // part.
        assertEquals(value, "4");
        // Get type using the reference
        String type = null;
        for (SpecObjectValue sov : spec.getSpecObjectValues()) {
            if (sov.getTypeRef().equals("_c919455c-b91d-4a64-99ad-e1757ce5a343"))
            {
                type = sov.getType();
                break;
            }
        }
        assertEquals("ATTRIBUTE-VALUE-INTEGER", type);
    }

    /**
     * Import a package containing an attribute definition that is of type Real
     * and re-export it to check against the import data.
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void testExportAttributeValueReal() throws Exception {
        ReqIFFixture.FixtureData fd = reqifFixture
                .createProjectAndImportPackageThenExportPackage("MyRealDefn.reqifz");
        ReqIfPackage reqifPackage = fd.reqIFPackages.get(0); // one file
        SpecObject spec = reqifPackage.getSpecObjects().iterator().next();
        // Get Spec Object Value using the Defn ID
        String value = reqifFixture.getValueForSpecObjectAttribute(spec,
                "_69bdf495-7dbf-46b9-9bc6-5228c4dace39");
        // The real number is compared as a string, so any change in formatting, such as adding
        // trailing zeros, would fail this check.
        assertEquals(value, "4.44");
        // Get type using the reference
        String type = null;
        for (SpecObjectValue sov : spec.getSpecObjectValues()) {
            if (sov.getTypeRef().equals("_69bdf495-7dbf-46b9-9bc6-5228c4dace39"))
            {
                type = sov.getType();
                break;
            }
        }
        assertEquals("ATTRIBUTE-VALUE-REAL", type);
    }

    /**
     * Import a package containing an attribute definition that is of type
     * String and re-export it to check against the import data.
     *
     * @throws Exception
     */

    @AcceptanceTest
    public void testExportAttributeValueString() throws Exception {
        ReqIFFixture.FixtureData fd = reqifFixture
                .createProjectAndImportPackageThenExportPackage("MyStringDefn.reqifz");
        ReqIfPackage reqifPackage = fd.reqIFPackages.get(0); // one file
        SpecObject spec = reqifPackage.getSpecObjects().iterator().next();
        // Get Spec Object Value using the Defn ID
        String value = reqifFixture.getValueForSpecObjectAttribute(spec,
                "_60477518-764f-41aa-9473-61fbbec1bc6a");
        // The string attribute's default value must survive import and export unchanged.
        assertEquals(value, "default value for MyString");
        // Get type using the reference
        String type = null;
        for (SpecObjectValue sov : spec.getSpecObjectValues()) {
            if (sov.getTypeRef().equals("_60477518-764f-41aa-9473-61fbbec1bc6a"))
            {
                type = sov.getType();
                break;
            }
        }
        assertEquals("ATTRIBUTE-VALUE-STRING", type);
    }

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

	/**
	 * Uploads a package into a secondary project, points the default folder of the import at a URI
	 * that does not exist, and checks that the import reports an error naming the folder while
	 * still placing modules in the root folder.
	 */
	@AcceptanceTest
	@MigrationAnnotation
	public void testImportIntoInvalidFolder() throws Exception {
		// A fresh secondary project keeps the counts below free of artifacts left by other tests.
		String project2Url = createSecondaryProject().getUrl();

		// setup
		String reqIfImportURI = repository.getReqIfImportUrl();

		// setup of the test content
		String reqIfXML = getXML(REQIF_DATA_DIR + "RifTestsAa-small.xml");
		RestMethodObject restMethodObject = createProjectContextRMO(project2Url);
		// upload the ReqIF XML
		{
			byte[] bytes = reqIfXML.getBytes(CharSet.Utf8.toString());
			ResourceServiceClient.createResourceReturnBody(reqIfImportURI, new ByteArrayInputStream(bytes),
					bytes.length, HttpContentTypes.ApplicationXml.getMimeType(), null, repository, restMethodObject);
		}
		// 201 confirms the package upload was stored; its Location header is the package metadata
		// URI that the import configuration refers to.
		assertEquals(201, restMethodObject.getResponseCode());
		String reqIFPackageMetadataUri = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		assertEquals(201, restMethodObject.getResponseCode());
		assertNotNull(reqIFPackageMetadataUri);
		think();

		RestMethodObject rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		byte[] resource = ResourceServiceClient.getResource(reqIFPackageMetadataUri, repository, rmo);
		assertEquals(200, rmo.getResponseCode());

		String projectUrl = project2Url;
		String rootFolder = getRootFolder(repository, projectUrl);

		String folder1 = createFolder(rootFolder, "folder1", projectUrl);
		
		// Appending a suffix to a freshly created folder URL gives a URI in the right project that
		// no folder answers to, so the import must hit the missing-default-folder path rather than
		// a permission or project error.
		folder1 = folder1 + "NON_EXISTENT_URI";

		// create the import configuration
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(reqIFPackageMetadataUri, project2Url);
		configModel.setIsMigration(isMigration);
		configModel.setDefaultFolderForNewResources(folder1);
		restMethodObject = createProjectContextRMO(projectUrl);

		// import the package
		String statusLocation = ResourceServiceClient.createResource(reqIfImportURI, new ByteArrayInputStream(
				configModel.toModelString().getBytes("UTF-8")),
				configModel.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(), null,
				repository, restMethodObject);
		// 202 means the import was accepted as an asynchronous task; statusLocation is polled
		// until it finishes.
		assertEquals(202, restMethodObject.getResponseCode());

		// The import is expected to fail: waitUntilTaskComplete reports a failed task by throwing
		// AssertionFailedError, and the message is checked for "taskCompletionStatus" to tell that
		// failure apart from other assertion failures. If the tracker ever reports success, fail()
		// runs and its message lacks that text, so the catch rethrows nothing and the test fails
		// on the contains check.
		try {
			reqifFixture.waitUntilTaskComplete(statusLocation);
			
			fail("Tracker should have reported a failure");
		} catch (AssertionFailedError e) {
			assertTrue(e.getMessage().contains("taskCompletionStatus"));
		}
		
		think();
		rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		resource = ResourceServiceClient.getResource(statusLocation, repository, rmo);
		assertEquals(200, rmo.getResponseCode());
		

		Model model = RRMModel.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(statusLocation, model, new ByteArrayInputStream(resource));
		Resource resource2 = model.getResource(statusLocation);
		Property property = model.createProperty(RRS30.getURI(), "taskResult");
		Statement statement = resource2.getProperty(property);
		// Even though the task failed, the status resource must still carry a taskResult link to a
		// report; statement is dereferenced below without a null check, so a missing report
		// surfaces as a NullPointerException.
		Statement status = resource2.getProperty(ProjectTemplateProgress.taskCompletionStatus);
		assertEquals("ERROR", status.getString());

		String reportUri = statement.getResource().getURI();

		getReport(reqIFPackageMetadataUri, reqifFixture);


		rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		resource = ResourceServiceClient.getResource(reportUri, repository, rmo);
		assertEquals(200, rmo.getResponseCode());

		String reportHtmlContent = new String(resource, "UTF-8");

		// The report must name the missing default folder as the cause, which shows the failure
		// came from the folder setting and not from the uploaded content.
		assertTrue(reportHtmlContent.contains("Specified default folder could not be found"));
		
				
		ReqIfPackage reqIFModel = reqifFixture.getReqIfModelFromString(reqIfXML);
		requirementsFixture.setRepository(repository);
		// check that no modules were created in the non-existent folder
		QueryResults queryResults = QueryServiceClient.query(
				new StringBuilder("rmTypes:ArtifactFormat=<")
						.append(requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository,
								project2Url)).append("#").append(RRMType.ArtifactFormats.Module.getName())
						.append("> and jazz:resourceContext=<").append(project2Url)
						.append("> and nav:parent=<").append(folder1).append(">").toString(), null, null, 512,
				repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		assertEquals(0, queryResults.getResults().size());

		// ensure that no requirements were imported into the non-existent folder
		queryResults = QueryServiceClient.query(
				new StringBuilder("rmTypes:ArtifactFormat=<")
						.append(requirementsFixture.getPredefinedFormatRequirementTypeUrl(repository, project2Url,
								getDefaultConfiguration(repository, project2Url))).append("> ")
						.append(" and jazz:resourceContext=<").append(project2Url).append("> and nav:parent=<")
						.append(folder1).append(">").toString(), null, null, repository, new RestMethodObject(
						getDefaultConfiguration(repository, project2Url)));
		assertEquals(0, queryResults.getResults().size());

		// pause briefly
		thinkPlus(1000);

		// same module query as above, but in the project root folder; this should yield all of the specs
		queryResults = QueryServiceClient
				.query(new StringBuilder("rmTypes:ArtifactFormat=<")
						.append(requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository,
								project2Url)).append("#").append(RRMType.ArtifactFormats.Module.getName())
						.append("> and jazz:resourceContext=<").append(project2Url)
						.append("> and nav:parent=<").append(rootFolder).append(">").toString(), null, null, 512,
						repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		// With the default folder unusable, the modules are expected in the project root instead,
		// one per ReqIF specification. The query asks for up to 512 results, so more
		// specifications than that would fail this count.
		assertEquals(reqIFModel.getSpecifications().size(), queryResults.getResults().size());
		// get the uri for the first module created
		String module1Url = queryResults.getResults().get(0).getBindingByName("resource").getUri();

		// query all imported requirements together with their parent folders
		queryResults = QueryServiceClient
				.query(new StringBuilder("rmTypes:ArtifactFormat=<")
						.append(requirementsFixture.getPredefinedFormatRequirementTypeUrl(repository, project2Url,
								getDefaultConfiguration(repository, project2Url))).append("> ")
						.append(" and jazz:resourceContext=<").append(project2Url).append(">").toString(),
						new String[] { "nav:parent" }, null, repository, new RestMethodObject(
								getDefaultConfiguration(repository, project2Url)));
		// Requirements are counted across the whole project, not one folder, because each lands in
		// its module's asset folder; the count must equal the number of spec objects in the source
		// file. This only holds because the secondary project starts with no requirements of this
		// format.
		assertEquals(reqIFModel.getSpecObjects().size(), queryResults.getResults().size());

		// load the first module to ensure that the asset folder URLs are as we expect
		Model model2 = BaseJenaServiceClient.getModel(module1Url, repository, new RestMethodObject(
				getDefaultConfiguration(repository, project2Url)));

		Resource resource3 = model2.getResource(module1Url);
		Statement property2 = resource3.getProperty(RRMModules.assetFolder);
		// this is the module's asset folder
		String moudule1CreatedAssetFolder = property2.getResource().getURI();

		// check that some requirement has the module asset folder as its parent
		boolean foundResourceWithParentModuleAssetFolder = false;
		// Only one requirement needs to sit in the first module's asset folder; the others may
		// belong to other modules' asset folders.
		for (Result r : queryResults.getResults()) {
			if (r.getBindingByName("parent").getUri().equals(moudule1CreatedAssetFolder)) {
				foundResourceWithParentModuleAssetFolder = true;
				break;
			}
		}
		assertTrue(foundResourceWithParentModuleAssetFolder);
	}

	/**
	 * Sends a valid import configuration with an Atom content type; the service must refuse it
	 * with 403 instead of starting a task.
	 */
	@AcceptanceTest
	@MigrationAnnotation
	public void testImportInvalidContentType() throws Exception {
		String reqIfImportURI = repository.getReqIfImportUrl();
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(repository.getRepoPath(),
				getProject());
		configModel.setIsMigration(isMigration);

		// verify that the service returns an error code when trying to import something without a valid content-type
		{
			// set the content-type to be invalid and ensure that you get a failure code
			RestMethodObject restMethodObject = createProjectContextRMO();

			ResourceServiceClient.createResource(reqIfImportURI, new ByteArrayInputStream(configModel.toModelString()
					.getBytes("UTF-8")),
					configModel.toModelString().getBytes("UTF-8").length, HttpContentTypes.AtomXml.getMimeType(), null,
					repository, restMethodObject);
			assertEquals(403, restMethodObject.getResponseCode());
		}
	}

	/**
	 * Utility, not run as a test by name: exports one fixed resource from a fixed server and waits
	 * for the export task. It only works where that server and resource exist.
	 */
	public void UTIL_testExportFolder() throws Exception {
		// utility: exports a fixed resource from a known server
		String requirementLocation = "https://rm-server.example:9444/rdm/resources/_wC0q4ULNEeGpf7xmvI0Upw";

		DescribeResult describe = QueryServiceClient.describeResource(requirementLocation, repository, new RestMethodObject(
				getCurrentConfiguration()));
		// The export request is sent in the context of the resource's own project, read from its
		// describe entry.
		String project = describe.getFirstDescribeEntry("resourceContext").getValue();

		ReqIFDefinition defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinition(new String[] { requirementLocation });

		String reqIfExportURI = repository.getReqIfExportUrl();
		RestMethodObject restMethodObject = createProjectContextRMO(project);
		String statusLocation = ResourceServiceClient.createResource(reqIfExportURI, new ByteArrayInputStream(
				defaultReqIFDefinition.toModelString().getBytes("UTF-8")),
				defaultReqIFDefinition.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(),
				null, repository, restMethodObject);
		assertEquals(202, restMethodObject.getResponseCode());
		reqifFixture.waitUntilTaskComplete(statusLocation);
	}

	/**
	 * Utility, not run as a test by name: exports two fixed modules in one request from a fixed
	 * server.
	 */
	public void UTIL_testExportModule() throws Exception {
		// utility: exports fixed modules from a known server
		String moduleLocation = "https://rm-server.example:9444/rdm/resources/_YAesYECBEeGop5WSFlFlUg";
		String moduleLocation2 = "https://rm-server.example:9444/rdm/resources/_dSqXsECBEeGop5WSFlFlUg";

		DescribeResult describe = QueryServiceClient.describeResource(moduleLocation, repository, new RestMethodObject(
				getCurrentConfiguration()));
		String project = describe.getFirstDescribeEntry("resourceContext").getValue();

		ReqIFDefinition defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinitionModules(new String[] { moduleLocation,
				moduleLocation2 });

		String reqIfExportURI = repository.getReqIfExportUrl();
		RestMethodObject restMethodObject = createProjectContextRMO(project);
		String statusLocation = ResourceServiceClient.createResource(reqIfExportURI, new ByteArrayInputStream(
				defaultReqIFDefinition.toModelString().getBytes("UTF-8")),
				defaultReqIFDefinition.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(),
				null, repository, restMethodObject);
		assertEquals(202, restMethodObject.getResponseCode());
		reqifFixture.waitUntilTaskComplete(statusLocation);
	}

	/**
	 * Parses a local sample ReqIF file without the server and checks that each main section of the
	 * package came through non-empty.
	 */
	public void testParse() throws Exception {
		// setup of the test content
		String reqIfXML = getXML("data/sample-reqif.xml");

		// check that the model can be read and parsed correctly by the util
		ReqIfPackage reqIFModel = reqifFixture.getReqIfModelFromString(reqIfXML);

		assertFalse(reqIFModel.getSpecObjects().isEmpty());
		assertFalse(reqIFModel.getSpecObjectTypes().isEmpty());
		assertFalse(reqIFModel.getSpecRelations().isEmpty());
		assertFalse(reqIFModel.getDataTypes().isEmpty());
		assertFalse(reqIFModel.getAttributeDefinitionExtensions().isEmpty());

		assertNotNull(reqIFModel.getHeader());
	}

	/**
	 * Imports a zipped ReqIF package holding formatted text into the current project; the
	 * uploadAndImport fixture does the checks.
	 */
	@MigrationAnnotation
	public void testFormattedTextModule() throws Exception {
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "formattedTextModule.reqifz");
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, getProject());
		configModel.setIsMigration(isMigration);
		reqifFixture.uploadAndImport(reqIfZip, "formattedTextModule.reqifz",
				HttpContentTypes.ApplicationZip.getMimeType(), configModel, getProject(), true);
	}

	/**
	 * Like the invalid-folder test but with a real nested folder as default: the import must
	 * succeed and put every module, and its asset folder, directly under that subfolder.
	 */
	@AcceptanceTest
	@MigrationAnnotation
	public void testImportIntoDefaultFolder() throws Exception {
		String project2Url = createSecondaryProject().getUrl();

		// setup
		String reqIfImportURI = repository.getReqIfImportUrl();

		// setup of the test content
		String reqIfXML = getXML(REQIF_DATA_DIR + "RifTestsAa-small.xml");
		RestMethodObject restMethodObject = createProjectContextRMO(project2Url);
		// upload the ReqIF XML
		byte[] bytes = reqIfXML.getBytes(CharSet.Utf8.toString());
		InputStream input = ResourceServiceClient.createResourceReturnBody(reqIfImportURI, new ByteArrayInputStream(bytes),
				bytes.length, HttpContentTypes.ApplicationXml.getMimeType(), null, repository, restMethodObject);
		assertEquals(201, restMethodObject.getResponseCode());
		String reqIFPackageMetadataUri = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		// read the package descriptor from the upload response body
		ReqIFPackageDescriptor.initializeFromModel(reqifFixture.getModel(input));

		assertEquals(201, restMethodObject.getResponseCode());
		assertNotNull(reqIFPackageMetadataUri);

		RestMethodObject rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		byte[] resource = ResourceServiceClient.getResource(reqIFPackageMetadataUri, repository, rmo);

		String projectUrl = project2Url;
		String rootFolder = getRootFolder(repository, projectUrl);
		
		

		String folder1 = createFolder(rootFolder, "folder1", projectUrl);
		// A subfolder rather than folder1 shows the default folder is honoured at any depth and
		// not just below the root.
		String subfolder = createFolder(folder1, "subfolder", projectUrl);

		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(reqIFPackageMetadataUri, project2Url);
		configModel.setIsMigration(isMigration);
		configModel.setDefaultFolderForNewResources(subfolder);
		restMethodObject = createProjectContextRMO(projectUrl);

		String statusLocation = ResourceServiceClient.createResource(reqIfImportURI, new ByteArrayInputStream(
				configModel.toModelString().getBytes("UTF-8")),
				configModel.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(), null,
				repository, restMethodObject);
		assertEquals(202, restMethodObject.getResponseCode());

		// Unlike the invalid-folder test, here the task must complete without the tracker
		// throwing.
		reqifFixture.waitUntilTaskComplete(statusLocation);

		rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		resource = ResourceServiceClient.getResource(statusLocation, repository, rmo);
		assertEquals(200, rmo.getResponseCode());

		Model model = RRMModel.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(statusLocation, model, new ByteArrayInputStream(resource));
		Resource resource2 = model.getResource(statusLocation);
		Property property = model.createProperty(RRS30.getURI(), "taskResult");
		Statement statement = resource2.getProperty(property);

		String reportUri = statement.getResource().getURI();

		getReport(reqIFPackageMetadataUri, reqifFixture);

		think();

		rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		resource = ResourceServiceClient.getResource(reportUri, repository, rmo);
		assertEquals(200, rmo.getResponseCode());

		// check that the model can be read and parsed correctly by the util
		ReqIfPackage reqIFModel = reqifFixture.getReqIfModelFromString(reqIfXML);
		// now check that the number of modules created in the default folder equals the number of
		// specifications in the imported data
		RequirementFixture reqFixture = new RequirementFixture(this);
		reqFixture.setRepository(repository);
		QueryResults queryResults = QueryServiceClient.query(
				new StringBuilder("rmTypes:ArtifactFormat=<")
						.append(reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, project2Url))
						.append("#").append(RRMType.ArtifactFormats.Module.getName())
						.append("> and jazz:resourceContext=<").append(project2Url).append("> and nav:parent=<")
						.append(subfolder).append(">").toString(), null, null, 512, repository, new RestMethodObject(
						getDefaultConfiguration(repository, project2Url)));
		// One module per specification must be under the subfolder; none should fall back to the
		// root.
		assertEquals(reqIFModel.getSpecifications().size(), queryResults.getResults().size());
		// get the uri for the first module created
		String module1Url = queryResults.getResults().get(0).getBindingByName("resource").getUri();

		ContainedResources containedResources = FolderServiceClient.getContainedResources(subfolder,
				requirementsRepository, restMethodObject);
		List<ContainedResource> containedResource = containedResources.getContainedResources();
		// The subfolder holds exactly the modules as resources and, separately, one asset folder
		// per module, so both counts equal the number of specifications.
		assertEquals(reqIFModel.getSpecifications().size(), containedResource.size());

		List<ContainedFolder> containedFolders = containedResources.getContainedFolder();
		assertEquals(reqIFModel.getSpecifications().size(), containedFolders.size());

		// query all imported requirements together with their parent folders
		queryResults = QueryServiceClient
				.query(new StringBuilder("rmTypes:ArtifactFormat=<")
						.append(reqFixture.getPredefinedFormatRequirementTypeUrl(repository, project2Url,
								getDefaultConfiguration(repository, project2Url))).append("> ")
						.append(" and jazz:resourceContext=<").append(project2Url).append(">").toString(),
						new String[] { "nav:parent" }, null, repository, new RestMethodObject(
								getDefaultConfiguration(repository, project2Url)));
		assertEquals(reqIFModel.getSpecObjects().size(), queryResults.getResults().size());

		// load the first module to ensure that the asset folder URLs are as we expect
		Model model2 = BaseJenaServiceClient.getModel(module1Url, repository, new RestMethodObject(
				getDefaultConfiguration(repository, project2Url)));

		Resource resource3 = model2.getResource(module1Url);
		Statement property2 = resource3.getProperty(RRMModules.assetFolder);
		// this is the module's asset folder
		String module1CreatedAssetFolder = property2.getResource().getURI();

		// The first module's asset folder must be one of the folders directly in the subfolder,
		// tying each module to its own asset folder.
		boolean containedFoldersContainsModuleAssetFolder = false;
		for (ContainedFolder containedFolder2 : containedFolders) {
			String resource4 = containedFolder2.getResource();
			if (resource4.equals(module1CreatedAssetFolder)) {
				containedFoldersContainsModuleAssetFolder = true;
				break;
			}
		}
		assertTrue(containedFoldersContainsModuleAssetFolder);

		// check that some requirement has the module asset folder as its parent
		boolean foundResourceWithParentModuleAssetFolder = false;
		for (Result r : queryResults.getResults()) {
			if (r.getBindingByName("parent").getUri().equals(module1CreatedAssetFolder)) {
				foundResourceWithParentModuleAssetFolder = true;
				break;
			}
		}
		assertTrue(foundResourceWithParentModuleAssetFolder);
	}
	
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
	
	
	/**
	 * Tests that the contents of an XHTML attribute are handled correctly.
	 */
	public void testXHTML() throws Exception {
		// The fixture creates a project, imports the package, then exports it again; only the
		// first exported package is examined.
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackageThenExportPackage("XHTML Test.reqifz");
		ReqIfPackage reqifPackage = returnData.reqIFPackages.get(0);
		// check the export
		{
			// The test package holds a single spec object, so the first one from the iterator is
			// the one under test.
			SpecObject specObj = reqifPackage.getSpecObjects().iterator().next();
			
			String value = reqifFixture.getValueForSpecObjectAttribute(specObj,
					"_3c2fad46-1a37-4733-9cb9-c6fe76be492b"); // PrimaryText
			// Line breaks are stripped before comparing, so the assertion holds whatever line
			// endings or wrapping the export produced inside the primary text.
			assertEquals("<div xmlns=\"http://www.w3.org/1999/xhtml\"><p>For comparison here is the primary text:</p><p>My &lt;OTHER&gt; Stinkin' Test!! &amp; Schtuff<br/></p></div>",
					value.replaceAll("\r", "").replaceAll("\n", ""));
			
			value = reqifFixture.getValueForSpecObjectAttribute(specObj,
					"_4aa795b9-d2d9-46af-b3e5-f087682116d8"); // ReqIf.Name; common attOfInterest -> reqif.title -> xhtml
			assertEquals("<div xmlns=\"http://www.w3.org/1999/xhtml\">My &lt;OTHER&gt; Stinkin' Test!! &amp; Schtuff</div>",
					value);
			// check the attribute value type
			String type = null;
			// The loop stops at the first value whose type ref matches; if none matches, type
			// stays null and the assertion below fails.
			for (SpecObjectValue sov : specObj.getSpecObjectValues()) {
				if (sov.getTypeRef().equals("_4aa795b9-d2d9-46af-b3e5-f087682116d8")) {
					type=sov.getType();
					break;
				}
			}
			// ReqIF.Name is exported as an XHTML attribute value even though it maps to a title,
			// matching the XHTML datatype its definition refers to.
			assertEquals("ATTRIBUTE-VALUE-XHTML", type);

			value = reqifFixture.getValueForSpecObjectAttribute(specObj,
			"_53d5b951-b271-4935-8ae4-9df5afc76b42"); // ReqIF.Description
			assertEquals("<div xmlns=\"http://www.w3.org/1999/xhtml\">This is 100% my &lt;b&gt; String description</div>",
					value);
			
			value = reqifFixture.getValueForSpecObjectAttribute(specObj,
					"_941ab00b-4089-4e53-b7f1-4fac23f11811"); // ReqIF.ExternalId
			// STRING values are not transformed, so the value stays the same even though it contains xhtml
			assertEquals("My <ORIGINAL> Stinkin' STRING!! & Schtuff", value);
		}
		
		// check that the datatypes have the right same-as and longname
		{
			DataType dt = reqifPackage.getDataTypeByIdentifier("_02362a4b-a353-4107-a061-853d3fc856c9");
			assertNotNull(dt);
			assertEquals("String", dt.getLongName());
			// Both the plain String datatype and the XHTML datatype are expected to declare the
			// XSD string URI as their same-as.
			assertEquals(XSDDatatype.XSDstring.getURI(), dt.getExtendedMetadata().getSameAs());
		}
		
		{ // check that the XHTML datatype has the right same-as and longname
			DataType dt = reqifPackage.getDataTypeByIdentifier("_4cedb1d2-ef9a-4619-ace2-b287ba998123");
			assertNotNull(dt);
			assertEquals("XHTMLString", dt.getLongName());
			assertEquals(XSDDatatype.XSDstring.getURI(), dt.getExtendedMetadata().getSameAs());
		}
		
		{ // check the attribute defs
			SpecObjectType specType = reqifPackage.getSpecObjectTypes().iterator().next();

			AttributeDefinition attDef = specType.getAttrDefByIdentifier("_53d5b951-b271-4935-8ae4-9df5afc76b42"); // ReqIF.Description
			assertEquals("_4cedb1d2-ef9a-4619-ace2-b287ba998123", attDef.getTypeRef());
			assertEquals(ReqIfDataType.XHTML, attDef.type);
			assertEquals("http://purl.org/dc/terms/description", attDef.getSameAs());
			assertFalse(attDef.isMultiValued());
			
			attDef = specType.getAttrDefByIdentifier("_4aa795b9-d2d9-46af-b3e5-f087682116d8"); // ReqIF.Name
			assertEquals("_4cedb1d2-ef9a-4619-ace2-b287ba998123", attDef.getTypeRef());
			assertEquals(ReqIfDataType.XHTML, attDef.type);
			assertEquals("http://purl.org/dc/terms/title", attDef.getSameAs());
			assertFalse(attDef.isMultiValued());
			
			attDef = specType.getAttrDefByIdentifier("_3c2fad46-1a37-4733-9cb9-c6fe76be492b"); // PrimaryText
			assertEquals("_4cedb1d2-ef9a-4619-ace2-b287ba998123", attDef.getTypeRef()); 
			// Only the suffix is checked, so the namespace in front of primaryText does not
			// matter.
			assertTrue(attDef.getSameAs().endsWith("#primaryText"));
			assertEquals(ReqIfDataType.XHTML, attDef.type);
			assertFalse(attDef.isMultiValued());
			
			attDef = specType.getAttrDefByIdentifier("_941ab00b-4089-4e53-b7f1-4fac23f11811"); // ReqIF.ExternalId
			// The ExternalId definition keeps the plain String datatype, unlike the other text
			// attributes which refer to the XHTML datatype.
			assertEquals("_02362a4b-a353-4107-a061-853d3fc856c9", attDef.getTypeRef()); // STRING allowed, since refers to EXTERNAL-ID, but otherwise xhtml should not be set in a STRING
			assertEquals(ReqIfDataType.STRING, attDef.type);
			assertFalse(attDef.isMultiValued());
			
			attDef = specType.getAttrDefByIdentifier("_522f4ac4-8c17-47c9-8f40-72a70f926c22"); // ReqIF.Format 
			assertEquals(ReqIfDataType.ENUMERATION, attDef.type);
			assertEquals("http://www.ibm.com/xmlns/rdm/types/ArtifactFormat", attDef.getSameAs());
			
			
			// These three attributes are found by their same-as URI rather than by identifier, so
			// they must be present whatever identifiers the export gives them.
			boolean haveCreated = false;
			boolean haveModified = false;
			boolean haveIdentifier = false;
			for (AttributeDefinition ad : specType.getAttributeDefinitions()) {
				System.out.println(ad.toString());
				if ("http://purl.org/dc/terms/created".equals(ad.getSameAs())) {
					haveCreated = true;
					assertEquals(ReqIfDataType.DATE, ad.type);
					assertFalse(ad.isMultiValued());
				}
				else if ("http://purl.org/dc/terms/modified".equals(ad.getSameAs())) {
					haveModified = true;
					assertEquals(ReqIfDataType.DATE, ad.type);
					assertFalse(ad.isMultiValued());
				}
				else if ("http://purl.org/dc/terms/identifier".equals(ad.getSameAs())) {
					haveIdentifier = true;
					assertEquals(ReqIfDataType.STRING, ad.type);
					assertFalse(ad.isMultiValued());
				}
			}
			// All three flags must be set; an attribute with another same-as URI is ignored by the
			// loop.
			assertTrue(haveCreated);
			assertTrue(haveModified);
			assertTrue(haveIdentifier);

		}
	}
	
	@MigrationAnnotation
	@AcceptanceTest
	public void testDeleteAndRecreateArtifact() throws Exception {
		// The imported package must yield exactly one artifact in the project for the later URI
		// comparison to be meaningful.
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("URD-failing-att2fixedReqifName.xml", true, false);
		String projUri = returnData.createdProjects.get(0);
		QueryResults queryResults = null;
		// The page size of 512 is far above the expected result counts, so every matching artifact
		// comes back in one page.
		queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
				null, null, 512, repository, createProjectContextRMO(projUri));
		assertEquals(1, queryResults.getResults().size());
		String requirementUri = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		
		// delete the artifact
		RestMethodObject rmo = createProjectContextRMO(projUri);
		// The delete must complete before the fetch below, which expects 410 for the removed URI.
		ResourceServiceClient.deleteResource(requirementUri, repository, rmo);
		
		// make sure we can't get it anymore
		think();
		// A fresh request object is made for each call so the response code read afterwards
		// belongs to that call alone.
		rmo = createProjectContextRMO(projUri);
		ResourceServiceClient.getResource(requirementUri, repository, rmo);
		// 410 means the resource is known to be gone, as opposed to never having existed.
		assertEquals(410, rmo.getResponseCode());
		
		// query for it -- should not appear
		queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
				null, null, 512, repository, createProjectContextRMO(projUri));
		assertEquals(0, queryResults.getResults().size());

		// re-import the same package so that the previously deleted URI is re-created
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "URD-failing-att2fixedReqifName.xml");
		// The configuration is built for the existing project so the re-import goes into it
		// instead of creating a new one.
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, projUri);
		// The migration flag comes from the test setup and decides whether the import runs in
		// migration mode.
		configModel.setIsMigration(isMigration);
		reqifFixture.uploadAndImport(reqIfZip,
				REQIF_DATA_DIR + "URD-failing-att2fixedReqifName.xml", reqifFixture.getMimeTypeFromFileExtension(REQIF_DATA_DIR + "URD-failing-att2fixedReqifName.xml"), configModel, projUri, true);
		{
			// The pause gives the re-import time to take effect before the URI is fetched again.
			think();
			rmo = createProjectContextRMO(projUri);
			ResourceServiceClient.getResource(requirementUri, repository, rmo);
			// A 200 here shows the deleted URI was brought back rather than a new one being made.
			assertEquals(200,rmo.getResponseCode());
		}		
		
		{// test that the queries still work
			queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
					new String[] {"dc:title"}, null, 512, repository, createProjectContextRMO(projUri));
			assertEquals(1, queryResults.getResults().size());
			// check (by URI) the re-imported requirement is the same that was deleted
			String requirementUri2 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
			// Only one artifact is expected, so the first binding is compared with the URI saved
			// before deletion.
			assertTrue(requirementUri.equals(requirementUri2)); 
			String title = queryResults.getResults().get(0).getBindingByName("title").getLiteral().getContent();
			// The title comes from the dc:title projection; the package gives this artifact a
			// generated placeholder title.
			assertEquals("[untitled artifact 1]", title);
		}

	}
	
	public void testDeleteAndRecreateLooseArtifact() throws Exception {
		// Same flow as the previous test, but with a package whose artifact is not inside a
		// module.
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("a1(16).reqifz", true, false);
		String projUri = returnData.createdProjects.get(0);
		think();

		QueryResults queryResults = null;
		queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
				null, null, 512, repository, createProjectContextRMO(projUri));
		assertEquals(1, queryResults.getResults().size());
		String requirementUri = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		
		// delete the artifact
		RestMethodObject rmo = createProjectContextRMO(projUri);
		ResourceServiceClient.deleteResource(requirementUri, repository, rmo);
		
		// make sure we can't get it anymore
		thinkPlus(5000L);
		think();
		rmo = createProjectContextRMO(projUri);
		ResourceServiceClient.getResource(requirementUri, repository, rmo);
		assertEquals(410, rmo.getResponseCode());
		
		// query for it -- should not appear
		queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
				null, null, 512, repository, createProjectContextRMO(projUri));
		assertEquals(0, queryResults.getResults().size());
		
		// re-import the same package so that the previously deleted URI is re-created
		reqifFixture.uploadAndImport("a1(16).reqifz", projUri, true);

		// it should be there now
		rmo = createProjectContextRMO(projUri);
		ResourceServiceClient.getResource(requirementUri, repository, rmo);
		assertEquals(200,rmo.getResponseCode());
		
		{// test that the queries still work
			queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
					new String[] {"dc:title"}, null, 512, repository, createProjectContextRMO(projUri));
			assertEquals(1, queryResults.getResults().size());
			// check (by URI) the re-imported requirement is the same that was deleted
			String requirementUri2 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
			assertTrue(requirementUri.equals(requirementUri2)); 
			String title = queryResults.getResults().get(0).getBindingByName("title").getLiteral().getContent();
			// Unlike the previous test, this artifact keeps the title given in the package.
			assertEquals("art1", title);
		}
		
	}
	
	@MigrationAnnotation
	@AcceptanceTest
	public void testDeleteAndRecreateFolders() throws Exception {
		FoldersFixture fixture = new FoldersFixture(this);
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("Folders.reqifz", true, false);
		String projUri = returnData.createdProjects.get(0);
		String folderUri = null;
		Folders folders = FolderServiceClient.getFolders(projUri, repository, new RestMethodObject(getCurrentConfiguration()));
		// The first folder whose title starts with JKE is picked; if none matches, folderUri stays
		// null for the recursive delete.
		for (com.ibm.rdm.fronting.server.common.folder.Folder f : folders.getFolder()) {
			if (f.getTitle().startsWith("JKE")) {
				folderUri = f.getUri();
				break;
			}
		}
		// The folder count is saved before deletion so it can be compared after the re-import.
		int originalFoldersSize = folders.getFolder().size();
		QueryResults queryResults = null;
		queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
				null, null, 512, repository, createProjectContextRMO(projUri));
		// The package holds two artifacts, both expected to sit under the deleted folder.
		assertEquals(2, queryResults.getResults().size());
		// Only the first artifact's URI is kept to check deletion and recreation.
		String requirementUri = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		
		// delete the folder
		((IFoldersFixture)fixture).doRecursiveDelete(folderUri, createProjectContextRMO(projUri));
		
		// make sure we can't get it anymore
		think();
		folders = FolderServiceClient.getFolders(projUri, repository, new RestMethodObject(getCurrentConfiguration()));
		// One folder is expected to remain once the JKE folder and its contents are gone.
		assertEquals(1, folders.getFolder().size());
		queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
				null, null, 512, repository, createProjectContextRMO(projUri));
		// No artifacts remaining shows the recursive delete reached both of them.
		assertEquals(0, queryResults.getResults().size());
		
		{// the deleted artifact is gone
			RestMethodObject rmo = createProjectContextRMO(projUri);
			ResourceServiceClient.getResource(requirementUri, repository, rmo);
			assertEquals(410, rmo.getResponseCode());
		}

		// re-import the same package so the previously deleted URIs are re-created
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "Folders.reqifz");
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, projUri);
		configModel.setIsMigration(isMigration);
		reqifFixture.uploadAndImport(reqIfZip,
				REQIF_DATA_DIR + "Folders.reqifz", reqifFixture.getMimeTypeFromFileExtension("Folders.reqifz"), configModel, projUri, true);
		
		// reqif artifact URI is back
		{
			think();
			RestMethodObject rmo = createProjectContextRMO(projUri);
			ResourceServiceClient.getResource(requirementUri, repository, rmo);
			assertEquals(200, rmo.getResponseCode());
		}

		{// test that the queries still work
			queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
					new String[] {"dc:title"}, null, 512, repository, createProjectContextRMO(projUri));
			assertEquals(2, queryResults.getResults().size());
		}

		// there are folders again and number of folders has the same count as before recreation.
		{
			folders = FolderServiceClient.getFolders(projUri, repository, new RestMethodObject(getCurrentConfiguration()));
			// More than the single remaining folder must exist again after the re-import.
			assertTrue(folders.getFolder().size() > 1);
			folderUri = null;
			for (com.ibm.rdm.fronting.server.common.folder.Folder f : folders.getFolder()) {
				if (f.getTitle().startsWith("JKE")) {
					folderUri = f.getUri();
					break;
				}
			}
			assertNotNull(folderUri);
			// The folder count must be back to what it was right after the first import.
			assertEquals(originalFoldersSize, folders.getFolder().size());
		}
	}
	

	
	public void testCommonAttributesRememberAssociations() throws Exception {
		// Uses a reference package whose identifiers are kept after export, so lookups by
		// identifier work.
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackageThenExportPackage("TC1100_E0000_S10_Reference.reqif");
		ReqIfPackage reqifPackage = returnData.reqIFPackages.get(0);
		// check that the location of the attribute definition remains the same and the same type definition remains
		{
			SpecObjectType type = reqifPackage.getSpecObjectTypeByIdentifier("ID_TC1100_SpecObjectType");

			AttributeDefinition attDef = type.getAttrDefByIdentifier("ID_TC1100_SpecObjectTypeAttributeDefinitionXhtml_ReqIF.Name"); // ReqIF.Name has xhtml value
			// If the identifier for the spec object type definition is not found, the one named
			// for the specification type is tried.
			if (attDef == null) {
				attDef = type.getAttrDefByIdentifier("ID_TC1100_SpecificationTypeAttributeDefinitionXHTML_ReqIF.Name"); // workaround: specification instead of object
			}
			String typeRef = attDef.getTypeRef();
			assertEquals("ID_TC18xx_DatatypeDefinitionXhtml", typeRef);
			// Both the element name and the enum are checked so the definition stays valid against
			// the schema.
			assertEquals("ATTRIBUTE-DEFINITION-XHTML", attDef.type.attrDefName);
			assertEquals(ReqIfDataType.XHTML, attDef.type);

			AttributeDefinition reqifTextAttDef = null;
			{
				// find the DataType for XHTML -- ensure that one still exists in the reqif package after export
				// and that The ReqIF.Text AttributeDefinition is still associated with it
				// find the ReqIf.Text attribute def and remember its typeref
				for (AttributeDefinition ad : type.getAttributeDefinitions()) {
					// ReqIF.Text is found by long name because its identifier may change across
					// the import and export.
					if ("ReqIF.Text".equals(ad.getLongName())) {
						reqifTextAttDef = ad;
						break;
					}
				}
				assertNotNull(reqifTextAttDef);
				// the XHTMLString dataType that is associated with the specobject Name
				DataType dt = reqifPackage.getDataTypeByIdentifier("ID_TC18xx_DatatypeDefinitionXhtml");
				assertNotNull(dt);
				// now, find the XHTMLString dataType -- it may have a different identifier after being re-imported
				// and verify that it is the one that is referenced by the reqiftext attrdef
				DataType xhtmlStringDataType = null;
				for (DataType xhdt : reqifPackage.getDataTypes()) {
					// The XHTML datatype is found by long name for the same reason; the first
					// match is taken.
					if ("XHTMLString".equals(xhdt.getLongName())) {
						xhtmlStringDataType = xhdt;
						break;
					}
				}
				assertNotNull(xhtmlStringDataType);
				// ReqIF.Text must still refer to the XHTML datatype after the round trip.
				assertEquals(xhtmlStringDataType.getIdentifier(), reqifTextAttDef.getTypeRef());
			}

			// also make sure that the values remain
			{
				SpecObject so = reqifPackage.getSpecObjectByIdentifier("ID_TC1100_SpecObject1");
				boolean hasReqIFName = false;
				boolean hasReqIfText = false;
				for (SpecObjectValue sov : so.getSpecObjectValues()) {
					// Either ReqIF.Name identifier is accepted, matching the fallback used for the
					// definition above.
					if ("ID_TC1100_SpecObjectTypeAttributeDefinitionXhtml_ReqIF.Name".equals(sov.getTypeRef())
							|| "ID_TC1100_SpecificationTypeAttributeDefinitionXHTML_ReqIF.Name".equals(sov.getTypeRef())) {
						// in order to validate it has the right type to satisfy the schema
						assertEquals("ATTRIBUTE-VALUE-XHTML", sov.getType());
						hasReqIFName = true;
					}
					else if (reqifTextAttDef.getIdentifier().equals(sov.getTypeRef())) {
						assertEquals("ATTRIBUTE-VALUE-XHTML", sov.getType());
						hasReqIfText = true;
					}
				}
				// Both values must be present on the spec object, and each as an XHTML attribute
				// value.
				assertTrue(hasReqIFName);
				assertTrue(hasReqIfText);
			}
			
		}
		
	}
	
	/*
	 * Foreign attribute names through an import and export round trip
	 */
	public void testCommonAttributesForeignNames() throws Exception {
		// Imports the reference package into a new project and exports it again. Index 0 of each
		// list is the only project and package made by this call.
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackageThenExportPackage("TC1100_E0000_S10_Reference.reqif");
		ReqIfPackage returnedPackage = returnData.reqIFPackages.get(0);
		String projURI = returnData.createdProjects.get(0);
	    // The trailing * in the title matches any type attribute whose name starts with Foreign,
	    // and the project context limits it to the new project.
	    String query = "dc:isPartOf=<"+repository.getTypesUrl()+"> and jazz:resourceContext=<" + projURI + "> and dc:title=\"Foreign*\"";
		String[] selectList = new String[] { "dc:title", "rm:matchingProperty"};
	    QueryResults queryResults = QueryServiceClient.query(query, selectList, null, 10, repository, new RestMethodObject(getCurrentConfiguration()));		
	    // Exactly four Foreign attributes are expected. A different count in the reference file
	    // means this number has to change too.
	    assertTrue(queryResults.getTotalResults() ==4);
	    List<Result> results = queryResults.getResults();	    
	    String foreignCreatedByMatchingProperty = null;
	    for (Result result : results) {
	    	String name = result.getBindingByName("title").getLiteral().getContent();
	    	if (name.equals("ForeignCreatedBy")) {
	    		// If several results are titled ForeignCreatedBy, the last one wins. If none
	    		// match, the variable stays null and the substring below throws.
	    		foreignCreatedByMatchingProperty = result.getBindingByName("matchingProperty").getUri();
	    		
	    	}
	    }
	    // Keeps the text after the last slash of the property URI. For example, a URI ending in
	    // /abc yields abc, which then serves as both the select name and the binding name.
	    String matchingPropertyValue = foreignCreatedByMatchingProperty.substring(foreignCreatedByMatchingProperty.lastIndexOf('/')+1);
	    
	    String typeUri = RRMRequirements.artifactType;
	    query = "rdf:type=<"+typeUri+"> and jazz:resourceContext=<"+projURI+"> "+
	    " and dc:title=\"Obj1.1.1*\"";

	    // The attUri prefix is bound to the attribute URI namespace, so "attUri:" plus the last
	    // path segment selects that property's value. The result limit is 1.
	    queryResults = QueryServiceClient.query(null, query, new String[] { "attUri:"+matchingPropertyValue }, new String[] { "attUri=http://www.ibm.com/xmlns/rdm/attributeuris/"}, 1, repository, new RestMethodObject(getCurrentConfiguration()));
	    assertEquals("Should only have one query result", 1, queryResults.getResults().size());
	    // The value given to ForeignCreatedBy in the reference file has to reach the imported
	    // artifact under the matching property.
	    assertEquals("Fulanito", queryResults.getResults().get(0).getBindingByName(matchingPropertyValue).getLiteral().getContent());
	    boolean foundDNGExportedReqifForeign = false;	    
	    boolean foundOrignatingForignVals = false;	    
	    SpecObjectType rootSpecObjectTypeByIdentifier = returnedPackage.getSpecObjectTypeByIdentifier("ID_TC1100_SpecObjectType");
		for (AttributeDefinition attributeDefinition: rootSpecObjectTypeByIdentifier.getAttributeDefinitions()){
			String longName = attributeDefinition.getLongName();
			// The export is expected to carry the foreign attributes under a ReqIF.Foreign prefix.
			// Because "ReqIF.Foreign..." does not start with "Foreign", the two checks are
			// independent.
			if (longName.startsWith("ReqIF.Foreign")) {
				foundDNGExportedReqifForeign = true;				
			}
			if (longName.startsWith("Foreign")) {
				foundOrignatingForignVals = true;				
			}			
		}
		assertTrue(foundDNGExportedReqifForeign);
		// No attribute definition may keep its original Foreign name after the round trip.
		assertFalse(foundOrignatingForignVals);
		
		SpecObject specOBject1 = returnedPackage.getSpecObjectByIdentifier("ID_TC1100_SpecObject1");
		ArrayList<SpecObjectValue> specObjectValues = specOBject1.getSpecObjectValues();
		boolean foundReqifForeignVal = false;	    
		for (SpecObjectValue specObjectValue : specObjectValues) {
			// "Fulanito".equals avoids a NullPointerException when a value is null.
			if ("Fulanito".equals(specObjectValue.getValue())) {
				foundReqifForeignVal = true;
			}
		}
		// The foreign value must not show up as a plain value on the exported spec object.
		assertFalse(foundReqifForeignVal);
	}

	
	/**
	 * This test checks that we generate errors if there is no matching attribute definition
	 * 
	 * @throws Exception
	 */
    @MigrationAnnotation
    @AcceptanceTest
	public void ditestModuleValidation() throws Exception {
		// The two false flags are passed as-is. The invalid file is expected to import nothing
		// into the new project.
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("RequirementsWithInvalidAttribute.reqif",
				false, false);		
		String projUri = returnData.createdProjects.get(0);
		String reqifPackageMetadataUri = returnData.reqIFPackageMetadatas.get(0);
		
		// For sanity let's query to make sure that we don't have anything in our project
		QueryResults results = QueryServiceClient.query(
				"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projUri + ">", null, null, 512,
				repository, createProjectContextRMO(projUri)); // types:Artifact query

		// The failed import must leave the project empty.
		assertEquals(0, results.getResults().size());

		String report = getReport(reqifPackageMetadataUri, reqifFixture);
		// The module identifier has to match the one inside
		// RequirementsWithInvalidAttribute.reqif.
		assertTrue(report, report.contains("Error importing Artifact into module rmf-b64d2ea1-e2bc-43e7-8b06-5fc39f70f9c0"));
		// The trailing space keeps the match on the message code followed by its text, not a
		// longer code that starts the same way.
		assertTrue(report, report.contains("CRRRS8663E ")); // An error message		

		// Test that we detect bogus resource URIs
		String doesNotExistUrl = repository.getUrl().toString();
		// Makes sure there is exactly one slash before "resources/" whether or not the repository
		// URL already ends with one.
		if (!doesNotExistUrl.endsWith("/")) {
			doesNotExistUrl = doesNotExistUrl + "/";
		}
		// Built from the repository URL because the report is expected to echo the unresolved
		// resource URI from the file under this server's base.
		doesNotExistUrl = (doesNotExistUrl + "resources/rmf-b9eb63e7-8764-4040-b8b9-3053a9db0b20DOESNOTEXIST");
		assertTrue("Does not contain expectedUrl: " + doesNotExistUrl + "\n"+ report,
				report.contains(doesNotExistUrl));

		// Now test that we can import a valid file without errors
		returnData = reqifFixture.createProjectAndImportPackage("DNG-demo-roundtrip1.reqifz",
				false, false);		
		projUri = returnData.createdProjects.get(0);
		reqifPackageMetadataUri = returnData.reqIFPackageMetadatas.get(0);
		// A valid package imported into a second project must report no errors.
		assertNoErrorsInReport(reqifPackageMetadataUri, reqifFixture);
		results = QueryServiceClient.query(
				"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projUri + ">", null, null, 512,
				repository, createProjectContextRMO(projUri)); // types:Artifact

		// More than one artifact proves the valid import actually created content before the
		// invalid file is imported on top of it.
		assertTrue(results.getResults().size() > 1);
		
		// Lastly import the invalid file into that project and check that the errors are reported again
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "RequirementsWithInvalidAttribute.reqif");
		// Targets the existing project, so the invalid import runs against a populated project
		// rather than an empty one.
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, projUri);
		// Applies the test's migration mode to this manual upload, as the fixture applies it to
		// its own imports.
		configModel.setIsMigration(isMigration);
		
		String secondUploadReqifPackageMetadata = reqifFixture.uploadAndImport(reqIfZip, "RequirementsWithInvalidAttribute.reqif",
				reqifFixture.getMimeTypeFromFileExtension("RequirementsWithInvalidAttribute.reqif"),
				configModel, projUri, false);
		assertNotNull(secondUploadReqifPackageMetadata);		
		report = getReport(secondUploadReqifPackageMetadata,reqifFixture);		
		// The lowercase "artifact" differs from the earlier check. That phrasing is expected when
		// importing into an existing project.
		assertTrue(report, report.contains("Error importing artifact"));
		assertTrue("Did not contain the expected error string CRRRS8663E: "+ report,report.contains("CRRRS8663E "));
		assertTrue("Does not contain expectedUrl: " + doesNotExistUrl + "\n"+ report,
				report.contains(doesNotExistUrl));		
	}
    /**
     * Delete the module and recreate it from the ReqIFZ file
     */
    @AcceptanceTest
    public void testDeleteAndRecreateModule() throws Exception {
    	// Creates the project and imports the module with the flags passed as-is.
    	ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("mod1_initial.reqifz", true, false);
    	String projectUrl = returnData.createdProjects.get(0);
    	// Gives the server time to index the import before querying.
    	think();
    	// Module format URIs are project-specific, so the format type is resolved through the
    	// project's same-as type first.
    	QueryResults results = QueryServiceClient.query(
    			"rmTypes:ArtifactFormat=<"
    					+ requirementsFixture.getSameAsTypeUrl(
    							RRMType.WellKnownTypes.Format.getURI(), repository,
    							projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()
    							+ ">", null, null, 512, repository, createProjectContextRMO(projectUrl));
    	assertEquals(1, results.getResults().size());
    	// This URI is kept so the later re-import can be checked to reuse it.
    	String moduleUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	
    	RestResponse response = deleteResource(moduleUri, repository,
    			projectUrl);
    	assertEquals(200, response.getResponseCode());	
    	// The pause lets the deletion show up in both resource lookups and queries before the
    	// checks that follow.
    	thinkPlus(5000);
    	// Check that the deleted module is now invalid
    	RestMethodObject getModule = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(moduleUri, repository,
    			getModule);
    	// A deleted resource answers 410 Gone, not 404, which shows the server remembers the URI.
    	assertEquals(410, getModule.getResponseCode());

		results = QueryServiceClient.query(
    			"rmTypes:ArtifactFormat=<"
    					+ requirementsFixture.getSameAsTypeUrl(
    							RRMType.WellKnownTypes.Format.getURI(), repository,
    							projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()
    							+ ">", null, null, 512, repository, createProjectContextRMO(projectUrl));
    	assertEquals(0, results.getResults().size());
    	
    	// Recreate the module
		reqifFixture.uploadAndImport("mod1_initial.reqifz", projectUrl, true);    	  			
    	think();
    	
    	// get the module using the old URL
		getModule = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(moduleUri, repository,
    			getModule);
    	// The module is back
    	assertEquals(200, getModule.getResponseCode());
    	
    	// query for the module again to double-check that the URL is the same
		results = QueryServiceClient.query(
    			"rmTypes:ArtifactFormat=<"
    					+ requirementsFixture.getSameAsTypeUrl(
    							RRMType.WellKnownTypes.Format.getURI(), repository,
    							projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()
    							+ ">", new String[] {"dc:title"}, null, 512, repository, createProjectContextRMO(projectUrl));
    	assertEquals(1, results.getResults().size());
    	String newModuleUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	// The module URI must be the same as before the delete.
    	assertTrue(moduleUri.equals(newModuleUri));
    	String title = results.getResults().get(0).getBindingByName("title").getLiteral().getContent();
    	assertEquals("mod1", title); // also check that the title of the recreated module is the same as that of the deleted module
    }
    
    /**
     * Delete an artifact from a module and add it back in
     */
    @AcceptanceTest
    public void testDeleteAndRecreateModuleArtifact() throws Exception {
    	// Deletes only the module artifact and leaves the bound artifact alone.
    	deleteModuleArtifact(true, false);
    }
    
    /**
     * Delete the module artifact and the bound artifact and recreate them.
     */
    @AcceptanceTest
    public void testDeleteAndRecreateModuleAndBoundArtifact() throws Exception {
    	// Deletes both the module artifact and its bound artifact.
    	deleteModuleArtifact(true, true);
    }
    
    /**
     * Do the work of deleteing a bound Artifact and/or a Module Artifact
     * @param deleteModuleArtifact should the ModuleArtifact be deleted
     * @param deleteBoundArtifact should the bound artifact be deleted
     * @throws Exception
     */
    protected void deleteModuleArtifact(boolean deleteModuleArtifact, boolean deleteBoundArtifact) throws Exception {
    	// The package is expected to hold one module with one artifact. The assertions below
    	// depend on that.
    	ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("mod1_initial.reqifz", true, false);
    	String projectUrl = returnData.createdProjects.get(0);
    	think();
    	// Query for the module
    	QueryResults results = QueryServiceClient.query(
    			"rmTypes:ArtifactFormat=<"
    					+ requirementsFixture.getSameAsTypeUrl(
    							RRMType.WellKnownTypes.Format.getURI(), repository,
    							projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()
    							+ ">", null, null, 512, repository, createProjectContextRMO(projectUrl));
    	assertEquals(1, results.getResults().size());
    	// get the module
    	String moduleUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	// get the artifacts in the module
    	results = QueryServiceClient.query(
    			"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projectUrl + ">" + " and rm:module=<" + moduleUri + ">", new String[] {"rm:boundIdentifier","rm:boundArtifact"}, null, 512, repository, createProjectContextRMO(projectUrl)); // types:Artifact query
    	// there should be a single artifact
    	assertEquals(1, results.getResults().size());
    	// get artifact's uri
    	String moduleArtifactUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	// The bound identifier and URI are taken before any deletion so the restored artifact can
    	// be compared against them.
    	String boundArtifactIdentifier = results.getResults().get(0).getBindingByName("boundIdentifier").getLiteral().getContent();
      	String boundArtifactUri = results.getResults().get(0).getBindingByName("boundArtifact").getUri();

    	// delete the artifact 
    	if (deleteModuleArtifact) { 
    		// The module artifact is deleted first, before its bound artifact.
    		RestResponse response = deleteResource(moduleArtifactUri, repository,
    				projectUrl);
    		assertEquals(200, response.getResponseCode());
    		thinkPlus(5000);
    	}
    	// delete the bound artifact 
    	if (deleteBoundArtifact) { 
    		RestResponse boundResponse = deleteResource(boundArtifactUri, repository,
    				projectUrl);
    		assertEquals(200, boundResponse.getResponseCode());
    		thinkPlus(5000);
    	}


    	// Check that the deleted ModuleArtifact is now invalid
    	RestMethodObject getModuleArtifact = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(moduleArtifactUri, repository,
    			getModuleArtifact);
    	// Each resource is expected to be Gone only if it was deleted. Otherwise it must still
    	// answer 200.
    	if (deleteModuleArtifact) { 
    		assertEquals(410, getModuleArtifact.getResponseCode());
    	} else {
    		assertEquals(200, getModuleArtifact.getResponseCode());    		
    	}
    	
    	// Check that the deleted bound artifact is now invalid
    	getModuleArtifact = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(boundArtifactUri, repository,
    			getModuleArtifact);
    	if (deleteBoundArtifact) { 
    		assertEquals(410, getModuleArtifact.getResponseCode());
    	} else {
    		assertEquals(200, getModuleArtifact.getResponseCode());    		
    	}

    	// query again and get no artifacts back
    	results = QueryServiceClient.query(
    			"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projectUrl + ">" + " and rm:module=<" + moduleUri + ">", null, null, 512, repository, createProjectContextRMO(projectUrl)); // types:Artifact query
    	// The module membership count is checked only when the module artifact was deleted. If
    	// only the bound artifact is removed, the count is not asserted.
    	if (deleteModuleArtifact) { 
    		assertEquals(0, results.getResults().size());
    	}
    	
    	// Recreate the module
		reqifFixture.uploadAndImport("mod1_initial.reqifz", projectUrl, true);
    	  		
    	
    	think();
    	
    	// get the module artifact using the old URL
		getModuleArtifact = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(moduleArtifactUri, repository,
    			getModuleArtifact);
    	// The module artifact is back
    	assertEquals(200, getModuleArtifact.getResponseCode());
    	
    	// query for the module artifacts again to double-check that the URL is the same
		results = QueryServiceClient.query(
    			"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projectUrl + ">" + " and rm:module=<" + moduleUri + ">", new String[] {"rm:boundIdentifier","rm:boundArtifact"}, null, 512, repository, createProjectContextRMO(projectUrl)); // types:Artifact
    	assertEquals(1, results.getResults().size());
    	String newModuleArtifactUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	assertTrue(moduleArtifactUri.equals(newModuleArtifactUri));
    	// check that the bound artifact is also the same
    	String newBoundArtifactIdentifier = results.getResults().get(0).getBindingByName("boundIdentifier").getLiteral().getContent();
      	String newBoundArtifactUri = results.getResults().get(0).getBindingByName("boundArtifact").getUri();
      	// Both the bound artifact URI and its identifier must survive the delete and re-import
      	// unchanged.
      	assertTrue(boundArtifactUri.equals(newBoundArtifactUri));
      	assertTrue(boundArtifactIdentifier.equals(newBoundArtifactIdentifier));
    }

    /**
     * Delete the DOORS module artifact and bound artifact and recreate them from the ReqIF file
     */
    @AcceptanceTest
    public void testDeleteAndRecreateDOORSModuleAndBoundArtifact() throws Exception {
    	// With the parameter order (deleteModule, deleteModuleArtifact, deleteBoundArtifact), this
    	// deletes the module artifact and the bound artifact but keeps the module.
    	deleteDOORSModuleArtifact(false, true, true);
    }
    
    /**
     * Delete the DOORS module and recreate it from the ReqIF file
     */
    public void testDeleteAndRecreateDOORSModule() throws Exception {
    	// Deletes only the DOORS module.
    	deleteDOORSModuleArtifact(true, false, false);
    }
    
    /**
     * Do the work of deleting a DOORS module and/or a bound Artifact and/or a Module Artifact
     * If deleteModule then delete the DOORS module.
     * If deleteBoundArtifact then delete the bound artifact .
     * If deleteModuleArtifact then delete the module artifact
     * If none of them is set then just reimport the module 
     * @param deleteModuleArtifact should the ModuleArtifact be deleted
     * @param deleteBoundArtifact should the bound artifact be deleted
     * @param deleteModule should the module be deleted
     * @throws Exception
     */
    protected void deleteDOORSModuleArtifact(boolean deleteModule, boolean deleteModuleArtifact, boolean deleteBoundArtifact) throws Exception {
    	// The DOORS file is expected to produce one module with one artifact, as the counts below
    	// assume.
    	ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("DOORS/DOORS9_5_2_0SimpleModuleOneArtifact.reqif", true, false);
    	String projectUrl = returnData.createdProjects.get(0);
    	think();
    	// Query for the module
    	QueryResults results = QueryServiceClient.query(
    			"rmTypes:ArtifactFormat=<"
    					+ requirementsFixture.getSameAsTypeUrl(
    							RRMType.WellKnownTypes.Format.getURI(), repository,
    							projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()
    							+ ">", null, null, 512, repository, createProjectContextRMO(projectUrl));
    	assertEquals(1, results.getResults().size());
    	// get the module
    	String moduleUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	// get the artifacts in the module
    	results = QueryServiceClient.query(
    			"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projectUrl + ">" + " and rm:module=<" + moduleUri + ">", new String[] {"rm:boundIdentifier","rm:boundArtifact"}, null, 512, repository, createProjectContextRMO(projectUrl)); // types:Artifact query
    	// there should be a single artifact
    	assertEquals(1, results.getResults().size());
    	// get artifact's uri
    	String moduleArtifactUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	String boundArtifactIdentifier = results.getResults().get(0).getBindingByName("boundIdentifier").getLiteral().getContent();
      	String boundArtifactUri = results.getResults().get(0).getBindingByName("boundArtifact").getUri();

    	// delete the artifact 
    	if (deleteModuleArtifact) { 
    		RestResponse response = deleteResource(moduleArtifactUri, repository,
    				projectUrl);
    		assertEquals(200, response.getResponseCode());
    		thinkPlus(5000);
    	}
    	// delete the bound artifact 
    	if (deleteBoundArtifact) { 
    		RestResponse boundResponse = deleteResource(boundArtifactUri, repository,
    				projectUrl);
    		assertEquals(200, boundResponse.getResponseCode());
    		thinkPlus(5000);
    	}
    	// delete the module
    	if (deleteModule) { 
    		// The module is deleted last, after any artifact deletions.
    		RestResponse moduleResponse = deleteResource(moduleUri, repository,
    				projectUrl);
    		assertEquals(200, moduleResponse.getResponseCode());
    		thinkPlus(5000);
    	}
    	
    	// Check that the deleted ModuleArtifact is now invalid
    	RestMethodObject getModuleArtifact = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(moduleArtifactUri, repository,
    			getModuleArtifact);
    	// Deleting the module is expected to make its module artifacts Gone as well.
    	if (deleteModuleArtifact || deleteModule) { 
    		assertEquals(410, getModuleArtifact.getResponseCode());
    	} else {
    		assertEquals(200, getModuleArtifact.getResponseCode());    		
    	}
    	
    	// Check that the deleted bound artifact is now invalid
    	getModuleArtifact = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(boundArtifactUri, repository,
    			getModuleArtifact);
    	// The bound artifact is checked only against its own flag. Deleting the module alone must
    	// leave it returning 200.
    	if (deleteBoundArtifact) { 
    		assertEquals(410, getModuleArtifact.getResponseCode());
    	} else {
    		assertEquals(200, getModuleArtifact.getResponseCode());    		
    	}
    	 
    	// Check again that the module artifact is gone along with the deleted DOORS module
    	if (deleteModule) {
    		getModuleArtifact = createProjectContextRMO(projectUrl);
    		ResourceServiceClient.getResource(moduleArtifactUri, repository,
    				getModuleArtifact);
    		assertEquals(410, getModuleArtifact.getResponseCode());
    	}

    	// query again and get no artifacts back
    	results = QueryServiceClient.query(
    			"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projectUrl + ">" + " and rm:module=<" + moduleUri + ">", null, null, 512, repository, createProjectContextRMO(projectUrl)); // types:Artifact query
    	// With either the module or the module artifact deleted, the module query must return no
    	// members.
    	if (deleteModuleArtifact || deleteModule) { 
    		assertEquals(0, results.getResults().size());
    	}
    	
    	// Recreate the module
		reqifFixture.uploadAndImport("DOORS/DOORS9_5_2_0SimpleModuleOneArtifact.reqif", projectUrl, true);
    	  		
    	
    	think();
    	
    	// get the module artifact using the old URL
		getModuleArtifact = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(moduleArtifactUri, repository,
    			getModuleArtifact);
    	// The module artifact is back
    	assertEquals(200, getModuleArtifact.getResponseCode());
    	
    	// query for the module artifacts again to double-check that the URL is the same
		results = QueryServiceClient.query(
    			"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projectUrl + ">" + " and rm:module=<" + moduleUri + ">", new String[] {"rm:boundIdentifier","rm:boundArtifact"}, null, 512, repository, createProjectContextRMO(projectUrl)); // types:Artifact
    	assertEquals(1, results.getResults().size());
    	String newModuleArtifactUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	assertTrue(moduleArtifactUri.equals(newModuleArtifactUri));
    	// check that the bound artifact is also the same
    	String newBoundArtifactIdentifier = results.getResults().get(0).getBindingByName("boundIdentifier").getLiteral().getContent();
      	String newBoundArtifactUri = results.getResults().get(0).getBindingByName("boundArtifact").getUri();
      	assertTrue(boundArtifactUri.equals(newBoundArtifactUri));
      	assertTrue(boundArtifactIdentifier.equals(newBoundArtifactIdentifier));
    }

	/**
	 * Returns the resource URI of the first result whose title equals tagName, or null when none
	 * match. A result without a title would throw here.
	 */
	private String getTagUriForName(List<Result> results, String tagName) {
		for (Result result : results) {
			String title = result.getString("title");
			if (title.equals(tagName)) {
				return result.getUri("resource");
			}
		}
		return null;
	}
	
	@AcceptanceTest
	public void testDeleteAndRecreateWrappedResources() throws Exception {
		
		ReqIFFixture.FixtureData fixtureData = this.reqifFixture.createProjectAndImportPackage("EmbeddedImg.reqifz", true, false);
		String project1Url = fixtureData.createdProjects.get(0);
		
		// Wait for the import work to finish before querying for wrapper resources.
		think();
		
		// Wrapper resources are found by their artifact format, built as the project's format type
		// URL plus "#" and the wrapper format name. A limit of 512 is far above the single match
		// expected here.
		QueryResults results = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, project1Url) + "#" + RRMType.ArtifactFormats.WrapperResource.getName() + ">", new String[] { "rm:wrappedResourceURI" }, null, 512, repository, createProjectContextRMO(project1Url));
		assertEquals(1, results.getResults().size());
		
		String wrapperResourceUri = results.getResults().get(0).getBindingByName("resource").getUri();
		
		String wrappedResourceUri = results.getResults().get(0).getBindingByName("wrappedResourceURI").getUri();
		
		RestMethodObject rmo = createProjectContextRMO(project1Url);
		// Delete only the wrapped content. The next steps check that its wrapper is then gone as
		// well (410) and is no longer returned by the query.
		WrappedResourceServiceClient.deleteResource(wrappedResourceUri, repository, rmo);

		// Give the server time to carry out the delete before checking that the wrapper is gone.
		think();		
		
		rmo = createProjectContextRMO(project1Url);
		ResourceServiceClient.getResource(wrapperResourceUri, repository, rmo);
		assertEquals(410, rmo.getResponseCode());
		
		results = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, project1Url) + "#" + RRMType.ArtifactFormats.WrapperResource.getName() + ">", new String[] { "rm:wrappedResourceURI" }, null, 512, repository, createProjectContextRMO(project1Url));
		assertEquals(0, results.getResults().size());
		
		// Import the same package again into the same project. The asserts below require the
		// earlier wrapper and wrapped URIs to be restored, not replaced by new resources.
		this.reqifFixture.uploadAndImport("EmbeddedImg.reqifz", project1Url, true);
		
		rmo = createProjectContextRMO(project1Url);
		ResourceServiceClient.getResource(wrapperResourceUri, repository, rmo);
		assertEquals(200, rmo.getResponseCode());
		
		results = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, project1Url) + "#" + RRMType.ArtifactFormats.WrapperResource.getName() + ">", new String[] { "rm:wrappedResourceURI", "dc:title"}, null, 512, repository, createProjectContextRMO(project1Url));
		assertEquals(1, results.getResults().size());
		
		String wrapperResourceUri2 = results.getResults().get(0).getBindingByName("resource").getUri();
		String wrappedResourceUri2 = results.getResults().get(0).getBindingByName("wrappedResourceURI").getUri();
		
		// Matching URIs show that the reimport reused the identity of the deleted resources.
		assertTrue(wrapperResourceUri.equals(wrapperResourceUri2));
		assertTrue(wrappedResourceUri.equals(wrappedResourceUri2));
		
		// The title comes only from the "dc:title" binding added to this query. The earlier
		// queries did not ask for it.
		String title = results.getResults().get(0).getBindingByName("title").getLiteral().getContent();
		assertEquals("ibm_logo_print.png", title);
	}
	
	@AcceptanceTest
	public void testImportOfMigratedPicture() throws Exception {
		// This config model is never passed to the import below. The call builds its own
		// configuration from its boolean flags.
		ReqIFImportConfiguration configModel = this.reqifFixture.getDefaultConfigModel(null, this.getProject());
		configModel.setIsMigration(this.isMigration);
		ReqIFFixture.FixtureData returnData = this.reqifFixture.createProjectAndImportPackage("MigrationPackage-withPicture.reqifz", false, true);
		String reqifPackageMetadataUri = returnData.reqIFPackageMetadatas.get(0);
		
		assertNoErrorsInReport(reqifPackageMetadataUri, reqifFixture);
	}
	
	public void testTags() throws Exception {
		
		// The package carries the tags checked below, and this test goes on to export them again.
		ReqIFFixture.FixtureData returnData = this.reqifFixture.createProjectAndImportPackage("TagsTest.reqifz", true, false);
		String projUri = returnData.createdProjects.get(0);
		
		String reqifPackageMetadataUri = returnData.reqIFPackageMetadatas.get(0);
		
		assertNoErrorsInReport(reqifPackageMetadataUri, reqifFixture);
		
		RequirementFixture reqFixture = new RequirementFixture(this);
		reqFixture.setRepository(repository);
		
		QueryResults queryResults = QueryServiceClient.query("dc:isPartOf=<" + repository.getTagsUrl() + "> and jazz:resourceContext=<" + projUri + ">"
				, new String[] { "dc:title" }, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));

		// This count covers every tag in the new project, so it includes any tags the project
		// starts with, not only the imported ones.
		assertEquals(7, queryResults.getResults().size());
		String tagUri = getTagUriForName(queryResults.getResults(),"Core Functionality");
		TaggedResources taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, taggedResources.getTaggedResource().size());
	
		tagUri = getTagUriForName(queryResults.getResults(),"Enterprise");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(2, taggedResources.getTaggedResource().size());
		
		tagUri = getTagUriForName(queryResults.getResults(),"Release 1");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, taggedResources.getTaggedResource().size());
		
		tagUri = getTagUriForName(queryResults.getResults(),"Private Banking & Securities");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, taggedResources.getTaggedResource().size());

		//some artifacts are created in an asynch job, so wait for them
		think();
		
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projUri) + "#"
				+ RRMType.ArtifactFormats.Text.getName() + "> and jazz:resourceContext=<" + projUri + ">" , null, null,
				512, repository,
				new RestMethodObject(getCurrentConfiguration()));
		
		assertEquals(3, queryResults.getResults().size());
		
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projUri) + "#"
				+ RRMType.ArtifactFormats.Text.getName() + "> and jazz:resourceContext=<" + projUri + "> and dc:title=\"Tom2*\"" , null, null,
				512, repository,
				new RestMethodObject(getCurrentConfiguration()));
		
		assertEquals(1, queryResults.getResults().size());
		String uri = queryResults.getResults().get(0).getUri("resource");
		
		Tags tagsForResource =TagServiceClient.getTagsForResource(uri, repository, new RestMethodObject(getCurrentConfiguration()));
		int size = tagsForResource.getTag().size();
		
		assertEquals(2, size);
		String tag1 = tagsForResource.getTag().get(0).getTitle();
		String tag2 = tagsForResource.getTag().get(1).getTitle();
		// Tag order is not fixed, so the check only needs two different titles, each one of the
		// two expected tags.
		assertTrue(!tag1.equals(tag2) && (tag1.equals("Core Functionality") || tag1.equals("Enterprise")) && (tag2.equals("Core Functionality") || tag2.equals("Enterprise")));		
		
		String importedGeneratedReqIFDefinitionUri = reqifFixture.getReqifDefinitionForPackageMetadata(reqifPackageMetadataUri);
		// Export the definition created by the import. This checks that tags and their
		// associations survive a round trip.
		String completedPackageMetadataUri = reqifFixture.exportPackage(importedGeneratedReqIFDefinitionUri, projUri);		
		assertNoErrorsInReport(completedPackageMetadataUri, reqifFixture);

		String reqifPackageUri = reqifFixture.retrievePackageUriFromMetadataUri(completedPackageMetadataUri, projUri);

		RestMethodObject rmo = new RestMethodObject(getDefaultConfiguration(repository, projUri));
		byte[] zippedPackage = ResourceServiceClient.getResource(reqifPackageUri, this.repository, rmo);
		
		assertEquals(200, rmo.getResponseCode());
		
		// The exported package comes back compressed and must be unpacked before it can be parsed
		// as ReqIF text.
		byte[] unGzippedBytes = ReqIFFixture.getUnzippedBytesForReqifPackage(zippedPackage);
		String ungzippedStr = new String(unGzippedBytes);
		
		ReqIfPackage reqIfModelFromString = reqifFixture.getReqIfModelFromString(ungzippedStr);
		
		Collection<Specification> specifications = reqIfModelFromString.getSpecifications();
		assertEquals(1, specifications.size());
		
		// Only four tags end up in the export, even though more tags exist in the project. They
		// are linked by four associations that cover five spec object references in total.
		assertEquals(4, reqIfModelFromString.getTags().size());
		assertEquals(4, reqIfModelFromString.getTagAssociations().size());
		
		int numOfAssociations = 0;
		for (TagAssociation tagAssociation: reqIfModelFromString.getTagAssociations()){
			String tagRef = tagAssociation.getTagRef();
			assertTrue(reqIfModelFromString.getTags().containsKey(tagRef));
			
			List<String> specObjectRefs = tagAssociation.getSpecObjectRefs();
			numOfAssociations += specObjectRefs.size();
		}
		// This sums references across all associations. An association can point at more than one
		// spec object.
		assertEquals(5, numOfAssociations);
	}
	
	@MigrationAnnotation
	public void testDuplicateTags() throws Exception {
		
		// The time suffix keeps the project name unique across runs, so the tags created below
		// meet no leftovers from earlier runs.
		ServerSetupTestCase.ProjectCreationData projData = createProjectAreaWithExtendedData("ReqifStep1"+System.currentTimeMillis());
		String projUri = projData.projectUrl;
		setCurrentProjectName(getProjectByUrl(projUri).getName());
		setCurrentConfiguration(projData.configurationUrl);
		
		// These tags have the same names as tags in the package. This makes the import clash with
		// them, so it must give the imported tags new names.
		String tagUrl = createTag("Core Functionality", "Core Functionality", Scope.PUBLIC, projUri);
		String tagUrl2 = createTag("Enterprise", "Enterprise", Scope.PUBLIC, projUri);
		
		// Tags and the project are recorded for cleanup after the test.
		trackAndDelete.add(tagUrl);
		trackAndDelete.add(tagUrl2);
		
		//now import a set containing those same tags
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "TagsTest.reqifz");

		ReqIFImportConfiguration configModel = this.reqifFixture.getDefaultConfigModel(null, projUri);
		configModel.setIsMigration(this.isMigration);
		
		String reqifPackageMetadataUri = this.reqifFixture.uploadAndImport(reqIfZip, "TagsTest.reqifz",
				this.reqifFixture.getMimeTypeFromFileExtension("TagsTest.reqifz"), configModel, projUri, true);
		
		trackAndDelete.add(projUri);

		think();
		
		assertNoErrorsInReport(reqifPackageMetadataUri, reqifFixture);
		
		RequirementFixture reqFixture = new RequirementFixture(this);
		reqFixture.setRepository(repository);
		
		QueryResults queryResults = QueryServiceClient.query("dc:isPartOf=<" + repository.getTagsUrl() + "> and jazz:resourceContext=<" + projUri + ">"
				, new String[] { "dc:title" }, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));

		// Nine is two more than testTags finds. The extra two are the tags created above, which
		// exist alongside their renamed imported copies.
		assertEquals(9, queryResults.getResults().size());
		String tagUri = getTagUriForName(queryResults.getResults(),"Core Functionality 2");
		TaggedResources taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, taggedResources.getTaggedResource().size());
	
		// The tag that existed before the import must receive no associations. The imported links
		// go to the copy with " 2" appended instead.
		tagUri = getTagUriForName(queryResults.getResults(),"Core Functionality");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(0, taggedResources.getTaggedResource().size());	
		
		tagUri = getTagUriForName(queryResults.getResults(),"Enterprise 2");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(2, taggedResources.getTaggedResource().size());	
		
		tagUri = getTagUriForName(queryResults.getResults(),"Enterprise");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(0, taggedResources.getTaggedResource().size());		
		
		tagUri = getTagUriForName(queryResults.getResults(),"Release 1");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, taggedResources.getTaggedResource().size());
		
		tagUri = getTagUriForName(queryResults.getResults(),"Private Banking & Securities");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, taggedResources.getTaggedResource().size());

		//some artifacts are created in an asynch job, so wait for them
		think();
		
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projUri) + "#"
				+ RRMType.ArtifactFormats.Text.getName() + "> and jazz:resourceContext=<" + projUri + ">" , null, null,
				512, repository,
				new RestMethodObject(getCurrentConfiguration()));
		
		assertEquals(3, queryResults.getResults().size());
		
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projUri) + "#"
				+ RRMType.ArtifactFormats.Text.getName() + "> and jazz:resourceContext=<" + projUri + "> and dc:title=\"Tom2*\"" , null, null,
				512, repository,
				new RestMethodObject(getCurrentConfiguration()));
		
		assertEquals(1, queryResults.getResults().size());
		String uri = queryResults.getResults().get(0).getUri("resource");
		
		Tags tagsForResource =TagServiceClient.getTagsForResource(uri, repository, new RestMethodObject(getCurrentConfiguration()));
		int size = tagsForResource.getTag().size();
		
		assertEquals(2, size);
		String tag1 = tagsForResource.getTag().get(0).getTitle();
		String tag2 = tagsForResource.getTag().get(1).getTitle();
		// Tag order is not fixed. The resource must carry the two renamed tags and not the tags
		// that existed before.
		assertTrue(!tag1.equals(tag2) && (tag1.equals("Core Functionality 2") || tag1.equals("Enterprise 2")) && (tag2.equals("Core Functionality 2") || tag2.equals("Enterprise 2")));		
	}
	
	public void testAttDefDefaultValuesSimple() throws Exception{
		ReqIFFixture.FixtureData returnData = this.reqifFixture.createProjectAndImportPackage("DefaultValuesPLESimple.reqifz", true, false);
		String projectUrl = returnData.createdProjects.get(0);
		
		String configuration = getDefaultConfiguration(projectUrl);
		
		String typeUrl = reqifFixture.fetchTypeByName("TestDateTime", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "2014-09-04T11:15:00");
		
		typeUrl = reqifFixture.fetchTypeByName("TestDouble", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "3.142");
		
		typeUrl = reqifFixture.fetchTypeByName("TestInt", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "3");
		
		typeUrl = reqifFixture.fetchTypeByName("TestString", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "foobar");
		
		typeUrl = reqifFixture.fetchTypeByName("TestBool", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "true");
	}
	
	public void testAttDefDefaultValuesEnums() throws Exception{
		ReqIFFixture.FixtureData returnData = this.reqifFixture.createProjectAndImportPackage("DefaultValuesPLEenums.reqifz", true, false);
		String projectUrl = returnData.createdProjects.get(0);
		
		String configuration = getDefaultConfiguration(projectUrl);
		
		String typeUrl = reqifFixture.fetchTypeByName("TestEnumMulti", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "Extracting", "Copying");
		
		typeUrl = reqifFixture.fetchTypeByName("TestEnum", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "Should");
	}
	
	
	public void testAttDefDefaultValuesXHTML() throws Exception{
		ReqIFFixture.FixtureData returnData = this.reqifFixture.createProjectAndImportPackage("DefaultValuesXhtml.reqif", true, false);
		String projectUrl = returnData.createdProjects.get(0);
		
		String configuration = getDefaultConfiguration(projectUrl);
		
		String typeUrl = reqifFixture.fetchTypeByName("attr_user_system_string", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "i am a string");
		
		typeUrl = reqifFixture.fetchTypeByName("attr_user_user_string", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "user defined string attr");
		
		typeUrl = reqifFixture.fetchTypeByName("attr_user_user_text", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "user defined text attr");
	}
	
	/**
	 * Retrieves the type details and checks the default values
	 * 
	 * @param typeUrl url of the type to fetch
	 * @param defaultValues expected default values
	 */
	protected void verifyDefaultValue(String typeUrl, String ... defaultValues) throws IllegalArgumentException, IOException {
		
		// Copy into a mutable list so each matched value can be removed; a repeated default then
		// needs a second matching argument instead of passing against the first. Values given as
		// arguments but never found as defaults are not reported, so this checks only that every
		// stored default was expected.
		ArrayList<String> valueList = new ArrayList<String>(Arrays.asList(defaultValues));
		
		Model typeModel = TypeServiceTest.getType(typeUrl, repository, this.getCurrentConfiguration());		
		Resource typeResource = typeModel.getResource(typeUrl);
		
		StmtIterator it = typeResource.listProperties(RRMType.defaultValue);
		
		while (it.hasNext()){
			Statement rmDefaultValue = it.next();
			
			assertNotNull(rmDefaultValue);
			
			Statement valueStatement = rmDefaultValue.getProperty(RDF.value);
			
			RDFNode defaultValueNode = valueStatement.getObject();
			assertNotNull(defaultValueNode);
			
			if(defaultValueNode.isLiteral()){
				String value = defaultValueNode.asLiteral().getString();
			
				assertTrue("Default value '" + value + "' not found in list arguments", valueList.contains(value));
				// Remove by index so only one occurrence goes. For example, with expected
				// ["Extracting", "Copying"], a match on "Copying" leaves ["Extracting"] for the
				// next default.
				valueList.remove(valueList.indexOf(value));
			}
			else if(defaultValueNode.isResource()){
				//default value should be an enum value name, so we must use its resource id to fetch that value's value.
				//We're doing this based on the range of the current type resource.
				String resourceUri = defaultValueNode.asResource().getURI();
				
				// Enum defaults point at a value resource, not a literal. The readable title lives
				// in the model of the type named by the range property, so that type is fetched.
				// This throws a NullPointerException if the type has no range.
				String rangeUri = typeResource.getProperty(RRMType.range).getResource().getURI();
				Model rangeModel = TypeServiceTest.getType(rangeUri, repository, this.getCurrentConfiguration());
				Resource rangeResource = rangeModel.getResource(resourceUri);
				assertNotNull(rangeResource);
				String value = rangeResource.getProperty(DCTerms.title).getString();
				
				assertTrue("Default enum value '" + value + "' not found in list arguments", valueList.contains(value));
				valueList.remove(valueList.indexOf(value));
			}
		}
	}
	
	public void testAttStringSizeBeingPersisted() throws Exception{		
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackageThenExportPackage("AttrStringSize.reqif");
		ReqIfPackage reqifPackage = returnData.reqIFPackages.get(0);
		
		for(DataType dt : reqifPackage.getDataTypes()){
			if (dt instanceof DataTypeString) {
				// Every string data type in the exported package must keep a maximum length of
				// 700. This shows that the imported size was stored and exported again.
				int stringLenght = ((DataTypeString)dt).getMaxLength();
				assertEquals(700, stringLenght);
			}
		}
	}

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
	
	/**
	 * Import 3 packages and make sure everything comes back the way it should
	 * @throws Exception
	 */
	public void testUpdateModuleTwice () throws Exception {				
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("mod1_initial.reqifz", true, false);
		String  projectUrl = (String) fixtureData.createdProjects.get(0);
		
		// Gives the server time to finish the first import before the same project is imported
		// into again.
		think();
		// upload a reqif package, thats going to be used as a second import into the same project
		reqifFixture.uploadAndImport("mod1_second_added.reqifz", projectUrl, true);
		
		RequirementFixture reqFixture = new RequirementFixture(this);
		reqFixture.setRepository(repository);						
		// Finds modules of the project by their same-as format type; only the first result is
		// used, so the test relies on the project holding a single module.
		QueryResults queryResults =
			QueryServiceClient.query(
					"rmTypes:ArtifactFormat=<" + reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()  + "> and jazz:resourceContext=<" + projectUrl + ">",
					null,
					null,						
					512,
					repository,
					new RestMethodObject()
					);
		 
		String module1Url =(((Result)  queryResults.getResults().get(0)).getBindingByName("resource").getUri());	    
	    String id = "m1";
	    
	    Module module = modules.getModule(module1Url, id);
	    Binding binding = modules.getBindingExpanded(module.getStructure().getUrl());
	    Binding structure = modules.getBinding(module.getStructure().getUrl(), new StatusCodeExpectation(new int[] {200}));
	    List<Binding> children = structure.getChildren();
	    assertEquals(2, children.size());
	    
	    Binding binding1 = modules.getBinding(children.get(0).getUrl(), new StatusCodeExpectation(new int[] {200}));
	    Binding binding2 = modules.getBinding(children.get(1).getUrl(), new StatusCodeExpectation(new int[] {200}));
	    
	    // check the identifiers of the module children bindings
	    BigInteger b1Identifier = binding.getChildren().get(0).getBoundIdentifier();
	    BigInteger b2Identifier = binding.getChildren().get(1).getBoundIdentifier();
	    // Identifiers must be positive; the first import yields the values later imports are
	    // checked against.
	    assertEquals(true, b1Identifier.longValue() > 0);
	    assertEquals(true, b2Identifier.longValue() > 0);
	    
	    // check the contents of all the bindings in the module
	    String predefinedPrimaryTextUrl = requirementsFixture.getPredefinedPrimaryTextUrl(projectUrl, getCurrentConfiguration());
	    Attribute b1PrimaryTextAttribute = binding1.getAttribute(predefinedPrimaryTextUrl);
	    Attribute b2PrimaryTextAttribute = binding2.getAttribute(predefinedPrimaryTextUrl);	    
	    
	    // get the actual SpecObject contents from the 2nd package
	    byte[] secondPackageZipBytes = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "mod1_second_added.reqifz");
	    ByteArrayInputStream zippedStream = new ByteArrayInputStream(secondPackageZipBytes);
	    HashMap<String, byte[]> allUnzippedBytesForReqifPackage = ReqIFFixture.getAllUnzippedBytesForReqifPackage(zippedStream);
	    byte[] secondPackageBytes = allUnzippedBytesForReqifPackage.get("Requirements.reqif");
	    ReqIfPackage secondPackage = reqifFixture.getReqIfModelFromString(new String(secondPackageBytes));
	    
	    // compare fields found in the 2nd imported package against the fields present in the imported bindings in the module,
	    // ignoring line breaks
	    SpecObject specObject = secondPackage.getSpecObjectByIdentifier("_a7ad8104-9a7f-407d-be07-f7faa0f96d69");
	    String primaryTextValue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_cbdc2bc0-9ea4-4a09-9fbc-034d20848c4c");
	    assertEquals(this.removeNewLines(primaryTextValue), this.removeNewLines(b1PrimaryTextAttribute.getAttrValue()));	    
	    specObject = secondPackage.getSpecObjectByIdentifier("_90d0ff8e-87f0-4ce3-9d47-963815079c99");
	    primaryTextValue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_cbdc2bc0-9ea4-4a09-9fbc-034d20848c4c");
	    // The server returns the self-closing break as an open and close tag pair, so the package
	    // text is rewritten the same way before comparing. Only the second spec object gets this
	    // rewrite.
	    primaryTextValue =primaryTextValue.replace("<br/>", "<br></br>");
	    assertEquals(this.removeNewLines(primaryTextValue), this.removeNewLines(b2PrimaryTextAttribute.getAttrValue()));
	    
	    // upload a reqif package, thats going to be used as a third import into the same project
		reqifFixture.uploadAndImport("mod1_secondEdit.reqifz", projectUrl, true);
		
		reqFixture = new RequirementFixture(this);
		reqFixture.setRepository(repository);						
		queryResults =
			QueryServiceClient.query(
					"rmTypes:ArtifactFormat=<" + reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()  + "> and jazz:resourceContext=<" + projectUrl + ">",
					null,
					null,						
					512,
					repository,
					new RestMethodObject()
					);
		 
		// Read again after the third import so the check runs against the module as the server now
		// sees it rather than the earlier URL.
		String module2Url =(((Result)  queryResults.getResults().get(0)).getBindingByName("resource").getUri());
	    module = modules.getModule(module2Url, id);
	    binding = modules.getBindingExpanded(module.getStructure().getUrl());
	    structure = modules.getBinding(module.getStructure().getUrl(), new StatusCodeExpectation(new int[] {200}));
	    children = structure.getChildren();
	    assertEquals(2, children.size());
	    binding1 = modules.getBinding(children.get(0).getUrl(), new StatusCodeExpectation(new int[] {200}));
	    binding2 = modules.getBinding(children.get(1).getUrl(), new StatusCodeExpectation(new int[] {200}));
	    
	    // check the identifiers of the module children bindings
	    assertEquals(b1Identifier.longValue(), binding.getChildren().get(0).getBoundIdentifier().longValue());
	    assertEquals(b2Identifier.longValue(), binding.getChildren().get(1).getBoundIdentifier().longValue());	   
	    
	    // check the contents of all the bindings in the module
	    predefinedPrimaryTextUrl = requirementsFixture.getPredefinedPrimaryTextUrl(projectUrl, getCurrentConfiguration());
	    b1PrimaryTextAttribute = binding1.getAttribute(predefinedPrimaryTextUrl);
	    b2PrimaryTextAttribute = binding2.getAttribute(predefinedPrimaryTextUrl);	    
	    
	    // get the actual SpecObject contents from the 3rd package
	    byte[] thirdPackageZipBytes = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "mod1_secondEdit.reqifz");
	    zippedStream = new ByteArrayInputStream(thirdPackageZipBytes);
	    allUnzippedBytesForReqifPackage = ReqIFFixture.getAllUnzippedBytesForReqifPackage(zippedStream);
	    byte[] thirdPackageBytes = allUnzippedBytesForReqifPackage.get("Requirements.reqif");	    
	    ReqIfPackage thirdPackage = reqifFixture.getReqIfModelFromString(new String(thirdPackageBytes));
	    	    
	    specObject = thirdPackage.getSpecObjectByIdentifier("_a7ad8104-9a7f-407d-be07-f7faa0f96d69");
	    primaryTextValue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_cbdc2bc0-9ea4-4a09-9fbc-034d20848c4c");
	    assertEquals(this.removeNewLines(primaryTextValue), this.removeNewLines(b1PrimaryTextAttribute.getAttrValue()));	    
	    specObject = thirdPackage.getSpecObjectByIdentifier("_90d0ff8e-87f0-4ce3-9d47-963815079c99");
	    primaryTextValue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_cbdc2bc0-9ea4-4a09-9fbc-034d20848c4c");
	    // Same break rewrite as after the second import; only the second spec object holds breaks
	    // that need it.
	    primaryTextValue =primaryTextValue.replace("<br/>", "<br></br>");
	    assertEquals(this.removeNewLines(primaryTextValue), this.removeNewLines(b2PrimaryTextAttribute.getAttrValue()));
	    
	}
	
	/**
	 * Returns null unchanged so a missing attribute value compares equal only to another null.
	 * Carriage returns and line feeds are both removed, so CRLF and LF text compare equal.
	 */
	protected static String removeNewLines(String str) {
		if (str == null) {
			return str;
		}
		
		return str.replaceAll("\r", "").replaceAll("\n", "");
	}
	
	
	@AcceptanceTest
	public void testExportModuleInACollection() throws Exception {		
		String jkeProjectUrl = reqifFixture.getSmallProject();		
		requirementsFixture.setRepository(repository);
		QueryResults queryResults =
			QueryServiceClient.query(
					"rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, jkeProjectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()  + "> and jazz:resourceContext=<" + jkeProjectUrl + ">",
					null,
					null,						
					512,
					repository,
					new RestMethodObject(getCurrentConfiguration())
					);
		
		Result result = (Result) queryResults.getResults().get(0);
		assertNotNull (result);
		
		String moduleUri = result.getBindingByName("resource").getUri();
		
		RequirementServiceTest reqsTest = new RequirementServiceTest();
		reqsTest.setCurrentConfiguration(getCurrentConfiguration());
		
		// create a collection with one module in it
		List <String> collectionArtifacts = Arrays.asList(new String [] {moduleUri});
		String collectionName = "My Collection";
		String collectionResource = reqsTest.createExampleCollection(collectionName, collectionArtifacts, jkeProjectUrl, getCurrentConfiguration());		
		
		think();
		
		// export a default reqif definition
		ReqIFDefinition defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinition(new String [] {collectionResource});
		
		String completedPackageMetadataUri1 = reqifFixture.exportPackage(defaultReqIFDefinition, jkeProjectUrl);
				
		String reqifDefinition = reqifFixture.getReqifDefinitionForPackageMetadata(completedPackageMetadataUri1);		
		byte[] resource = ResourceServiceClient.
				getResource(
						reqifDefinition,
						repository,
						new RestMethodObject(getCurrentConfiguration())
						);

		// Parsing the fetched definition checks it can be read back as a model; the result is not
		// kept.
		ReqIFDefinition.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));
				
		think();
		
		// import the exported package		
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjAndImportExistingPackageThenExport(completedPackageMetadataUri1, jkeProjectUrl, true);
		ReqIfPackage reqIfPackage = (ReqIfPackage) fixtureData.reqIFPackages.get(0);
		
		// get its reqif
		reqifDefinition = reqifFixture.getReqifDefinitionForPackageMetadata((String) fixtureData.reqIFPackageMetadatas.get(0));
		// The bytes from this request are discarded; the parse below reuses the resource fetched
		// after the first export.
		ResourceServiceClient.
				getResource(
						reqifDefinition,
						repository,
						new RestMethodObject(getCurrentConfiguration())
						);		
		ReqIFDefinition.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));

		// verify that the collection got exported as a specification
		Specification spec = (Specification) reqIfPackage.getSpecifications().iterator().next();
		String specId = spec.getIdentifier();
		assertEquals(1, reqIfPackage.getSpecifications().size());			
		
		// verify that there is a spec object extension that identifies the collection
		boolean foundCollectionInExtendedMetadata = false;
		// The first extension that has contained resources is taken as the collection marker; it
		// must hold exactly the one exported specification.
		for (SpecObjectExtension specObjectExtension2 : reqIfPackage.getSpecObjectExtensions()) {			
			if (specObjectExtension2.getContainedResources() != null && !specObjectExtension2.getContainedResources().isEmpty()) {				
				assertEquals(1, specObjectExtension2.getContainedResources().size());
				assertEquals(specId, specObjectExtension2.getContainedResources().get(0));
				
				// this spec object identifies the collection export, so lets get its spec identifier
				String specObjectRef = specObjectExtension2.getSpecObjectRef();
				
				SpecObject specObject = reqIfPackage.getSpecObjectByIdentifier(specObjectRef);
				ArrayList<SpecObjectValue> specObjectValues = specObject.getSpecObjectValues();								
				
				// verify that the collection name is present in one of the spec object values				
				boolean foundCollectionName = false;
				for (SpecObjectValue specObjectValue : specObjectValues) {
					// Values may be null, so they are checked before the substring test for the
					// collection name.
					if (specObjectValue.getValue() != null && specObjectValue.getValue().contains(collectionName)) {
						foundCollectionName = true;
						break;
					}
				}				
				assertTrue(foundCollectionName);
				foundCollectionInExtendedMetadata = true;
				break;
			}						
		}			
	
		// verify that there was a specObjectExtension that identified the collection
		assertTrue(foundCollectionInExtendedMetadata);	
	}
	
	public void testImportExportOLEWithAlternateImage() throws Exception {
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackageThenExportPackage("ModuleWithOleAltImages.reqifz");

		String  projectUrl = (String) returnData.createdProjects.get(0);
		
		String primaryTextvalue = null;		
		// Use the imported package from the create project to check contents after export
		ReqIfPackage reqifPackage = (ReqIfPackage) returnData.reqIFPackages.get(0);
		
		// Three OLE objects, each wrapped with an RTF part and a PNG alternate image, make six
		// wrapped resources.
		assertEquals(6, reqifPackage.getWrappedResourcesIds().size());
		WrappedResource wrappedResource = reqifPackage.getWrappedResource("105_Object_Text_0.ole");
		assertNotNull(wrappedResource);
		assertEquals("text/rtf", wrappedResource.getWrappedResourceContentType());
		wrappedResource = reqifPackage.getWrappedResource("105_Object_Text_0.png");
		assertNotNull(wrappedResource);
		assertEquals("image/png", wrappedResource.getWrappedResourceContentType());
		
		wrappedResource = reqifPackage.getWrappedResource("98_Object_Text_0.ole");
		assertNotNull(wrappedResource);
		assertEquals("text/rtf", wrappedResource.getWrappedResourceContentType());
		wrappedResource = reqifPackage.getWrappedResource("98_Object_Text_0.png");
		assertNotNull(wrappedResource);
		assertEquals("image/png", wrappedResource.getWrappedResourceContentType());

		wrappedResource = reqifPackage.getWrappedResource("114_Object_Text_0.ole");
		assertNotNull(wrappedResource);
		assertEquals("text/rtf", wrappedResource.getWrappedResourceContentType());
		wrappedResource = reqifPackage.getWrappedResource("114_Object_Text_0.png");
		assertNotNull(wrappedResource);
		assertEquals("image/png", wrappedResource.getWrappedResourceContentType());
		
		assertEquals(1, reqifPackage.getSpecifications().size());
		int indexOf = -1;
		int altImgIndexOf = -1;
		
		for (SpecObject specObject : reqifPackage.getSpecObjects()) {
			primaryTextvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_87a1d02ec3716c28cf78ea81bca9f931");
			// Falls back to a second attribute identifier when the first is absent; if both are
			// missing primaryTextvalue stays null and the contains call below throws.
			if (primaryTextvalue == null) {
				primaryTextvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_18bd4641-a4cf-4f55-a5ee-647204b1bdfe");
			}
			// Each search stops once its index is set, so the first spec object that mentions the
			// file wins. A spec object whose text names both the .ole and the .png only feeds the
			// .ole search because of the else branch.
			if (primaryTextvalue.contains("114_Object_Text_0.ole") && indexOf < 0 ) {
				indexOf = primaryTextvalue.indexOf("<object data=\"114_Object_Text_0.ole\" type=\"text/rtf\"");
			} else if (primaryTextvalue.contains("114_Object_Text_0.png") && altImgIndexOf < 0) {
				altImgIndexOf = primaryTextvalue.indexOf("<object data=\"114_Object_Text_0.png\" type=\"image/png\"");
			}			
		}
		
		assertTrue(indexOf > -1);
		assertTrue(altImgIndexOf > -1);	
		
		RequirementFixture reqFixture = new RequirementFixture(this);
		reqFixture.setRepository(repository);						
		QueryResults queryResults =
			QueryServiceClient.query(
					"rmTypes:ArtifactFormat=<" + reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()  + "> and jazz:resourceContext=<" + projectUrl + ">",
					null,
					null,						
					512,
					repository,
					new RestMethodObject(getCurrentConfiguration())
					);
		 
		String module1Url =(((Result)  queryResults.getResults().get(0)).getBindingByName("resource").getUri());	    		

		ModuleFixture moduleFixture = new ModuleFixture(this);
		Module module = moduleFixture.getModule(module1Url, null);

		Binding structure = module.getStructure();		
        Binding bindingExpanded = moduleFixture.getBindingExpanded(structure.getUrl());
        List<Binding> moduleChildren = bindingExpanded.getChildren();

        Binding binding = moduleChildren.get(0);
        String url = binding.getUrl();
        
        RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
        RestMethodObject restMethodObject = new RestMethodObject(getCurrentConfiguration());
        
		byte[] resourceBytes = ResourceServiceClient.getResource(url,
				repository, rmo);
		
		// Fetch the primary text. 
    	String val = new String(resourceBytes, "UTF-8");
		indexOf = val.indexOf("<img alt=\"Embedded image\" id=\"_");
		assertTrue (indexOf > -1);
		// Each search starts where the previous match was found, so the alt-image marker, its src
		// and the later OLE link must appear in this order in the primary text; a reordered
		// rendering fails the asserts even if every piece is present.
		indexOf = val.indexOf("_ALT_IMG_FOR_", indexOf);
		assertTrue (indexOf > -1);
		indexOf = val.indexOf("src=\"", indexOf);
		assertTrue (indexOf > -1);
		// The end quote is searched from one character past the opening quote, so the src value
		// must be at least one character long; imgSrc is the text between the two quotes.
		int lastIndexOf = val.indexOf("\"", indexOf + "src=\"".length() + 1);
		String imgSrc= val.substring(indexOf + "src=\"".length(), lastIndexOf);
		assertTrue (imgSrc.contains("?accept=none&amp;private"));
				
		// Fetch the img bytes referenced in the primary text
		restMethodObject = new RestMethodObject(getCurrentConfiguration());
		resourceBytes = ResourceServiceClient.getResource(imgSrc,
				repository, restMethodObject);
		assertNotNull (resourceBytes);
		assertEquals (200, restMethodObject.getResponseCode());		

		// Searching from lastIndexOf means the OLE link must come after the image src; the href is
		// cut between the opening quote and the "OLE Object" anchor text.
		indexOf = val.indexOf("<a href=\"", lastIndexOf);
		assertTrue (indexOf > -1);
		lastIndexOf = val.indexOf("\">OLE Object</a>", indexOf );
		assertTrue(lastIndexOf > -1);
		String oleHref = val.substring(indexOf + "<a href=\"".length(), lastIndexOf);
		
		restMethodObject = new RestMethodObject(getCurrentConfiguration());
		resourceBytes = ResourceServiceClient.getResource(oleHref,
				repository, restMethodObject);
		assertNotNull (resourceBytes);
		assertEquals (200, restMethodObject.getResponseCode());
		
	}
	
	public void testLinkLabelEncoding () throws Exception {
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackageThenExportPackage("LinkLabelEncoding.reqifz");

		ReqIfPackage reqifPackage = (ReqIfPackage) returnData.reqIFPackages.get(0);
		String projectUrl = (String) returnData.createdProjects.get(0);
		
		Collection<SpecRelation> specRelations = reqifPackage.getSpecRelations();
		assertEquals (1, specRelations.size());
		String tref = specRelations.iterator().next().getTypeRef();
		
		LinkType foundLinkType = null;
		List<LinkType> linkTypes = reqifPackage.getLinkTypes();
		for (LinkType linkType : linkTypes) {
			// If no link type matches the relation's type reference, foundLinkType stays null and
			// the label reads below throw.
			if (linkType.getIdentifier().equals(tref)) {
				foundLinkType = linkType;
				break;
			}
		}
		
		String subjectElementLabel = foundLinkType.getExtendedMetadata().getSubjectToObjectLabel();
		// Parsed labels hold the literal angle brackets, while the raw package text below must
		// hold them escaped as XML entities.
		assertEquals ("Technical < > Functional Specification", subjectElementLabel);

		String objectElementLabel = foundLinkType.getExtendedMetadata().getObjectToSubjectLabel();
		assertEquals ("Functional < > Technical Specification", objectElementLabel);

		// Let us check if the proper xml encoding has happened
		byte[] bs = (byte[]) returnData.reqIFPackageBytes.get(0);
		byte[] unzippedBytesForReqifPackage = ReqIFFixture.getUnzippedBytesForReqifPackage(bs);
		
		String reqifPackageStr = new String(unzippedBytesForReqifPackage, "UTF-8");
		assertTrue (reqifPackageStr.contains("<rm:SUBJECT-TO-OBJECT-LABEL>Technical &lt; &gt; Functional Specification</rm:SUBJECT-TO-OBJECT-LABEL>"));
		assertTrue (reqifPackageStr.contains("<rm:OBJECT-TO-SUBJECT-LABEL>Functional &lt; &gt; Technical Specification</rm:OBJECT-TO-SUBJECT-LABEL>"));
		
		// Let us check if the resource representation in RM has the label as well
		
		think();
		RestMethodObject rmo1 = new RestMethodObject(getCurrentConfiguration());
		QueryResults queryResults = QueryServiceClient.query(
				null,
				"rdf:type=<" + RRMType.LinkType.getURI() + "> and jazz:resourceContext=<" + projectUrl + "> and dc:title=\"Functional*\"",
				null,
				null,
				512,
				repository,
				rmo1
				);
		
		assertEquals (1, queryResults.getResults().size());
		String linktTypeUri = ((Result)  queryResults.getResults().get(0)).getBindingByName("resource").getUri();

		rmo1 = new RestMethodObject(getCurrentConfiguration());				
		Model model = BaseJenaServiceClient.getModel(linktTypeUri, getRepository(), rmo1);
		assertEquals(200, rmo1.getResponseCode());
		// The stored link type must keep the unescaped labels, showing the entities were decoded
		// on import.
		Statement property = model.getResource(linktTypeUri).getProperty(RRS30.subjectToObjectLabel);
		assertEquals ("Technical < > Functional Specification", property.getString());
		property = model.getResource(linktTypeUri).getProperty(RRS30.objectToSubjectLabel);
		assertEquals ("Functional < > Technical Specification", property.getString());
		
	}
	
	public void testArtifactFormats() throws Exception
	{
		// The resulting report for the single imported package must contain no errors; the two
		// flags are passed unchanged to the fixture.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("ArtifactFormats.reqifz", true, false);
		
		assertEquals(1,fixtureData.reqIFPackageMetadatas.size());
		
		assertNoErrorsInReport((String) fixtureData.reqIFPackageMetadatas.get(0), reqifFixture);
	}
	
	public void testInvalidEmptyUserAttributeValues() throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("InvalidEmptyUserAttributes.reqifz", true, false);
		
		assertEquals(1,fixtureData.reqIFPackageMetadatas.size());
		
		assertNoErrorsInReport((String) fixtureData.reqIFPackageMetadatas.get(0), reqifFixture);
	}
	
	public void testModuleArtifactANDCoreArtifactsIncludedSeparately() throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("ModuleReuse.reqifz", true, false);
		
		assertEquals(1,fixtureData.reqIFPackageMetadatas.size());
		
		assertNoErrorsInReport((String) fixtureData.reqIFPackageMetadatas.get(0), reqifFixture);
	}
	
	/**
	 * Ensures that the object type roles of artifact types (module heading, glossary term or none)
	 * are carried over into the exported reqif package as type extension metadata.
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testModuleHeadingExport() throws Exception
	{
		String projectUrl = getProject();
		
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository,projectUrl,getCurrentConfiguration());

		RequirementFixture reqFixture = new RequirementFixture(this);
		IOperationsFixture operationsFixture = new OperationsFixture(this);
		
		reqFixture.setRepository(repository);
		
		// look up the Text artifact format
		String artifactFormatType = typeSystem.getWellKnownArtifactFormatsValue(RRMType.ArtifactFormats.Text);

		// create a module heading artifact type
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		rmo.setResourceContext(projectUrl);
		
		// The last three boolean flags decide the object type roles the new type gets; the name
		// passed after the type system is the long name the loop below looks for in the exported
		// package.
		String moduleHeadingType = reqFixture.getPredefinedRequirementTypeUrl(repository, projectUrl, getCurrentConfiguration(), artifactFormatType, 0,false, false, true,typeSystem,"moduleHeadingType");

		// create a module heading and glossary term artifact type
		rmo = new RestMethodObject(getCurrentConfiguration());
		rmo.setResourceContext(projectUrl);

		String moduleHeadingAndGlossaryTermType = reqFixture.getPredefinedRequirementTypeUrl(repository, projectUrl, getCurrentConfiguration(), artifactFormatType,0,false, true, true,typeSystem,"moduleHeadingAndGlossaryTermType");

		//Create a type with no object roles
		rmo = new RestMethodObject(getCurrentConfiguration());
		rmo.setResourceContext(projectUrl);
		
		// Both role flags are false here, so the exported extension must carry an empty role list
		// rather than none at all.
		String noObjectRolesType = reqFixture.getPredefinedRequirementTypeUrl(repository, projectUrl, getCurrentConfiguration(), artifactFormatType, 0,false, false, false,typeSystem,"noObjectRolesType");

		ArrayList<String> artifacts = new ArrayList<String>();
		// The created folder holds the three artifacts; 201 is the status code each create call is
		// expected to return.
		String folder = operationsFixture.createFolder(repository, projectUrl, getRootFolder(repository), "", projectUrl, 201);

		artifacts.add(operationsFixture.createRequirementInFolder(repository, projectUrl, "", moduleHeadingType, folder, 201));
		artifacts.add(operationsFixture.createRequirementInFolder(repository, projectUrl, "", moduleHeadingAndGlossaryTermType, folder, 201));
		artifacts.add(operationsFixture.createRequirementInFolder(repository, projectUrl, "", noObjectRolesType, folder, 201));


		ReqIFDefinition defaultReqIfDef = reqifFixture.getDefaultReqIFDefinition(artifacts);

		String exportedPackageUri = reqifFixture.exportPackage(defaultReqIfDef, projectUrl);

		think();
		// The package exported above is imported into a new project and exported again, so the
		// roles checked below must survive a full export, import and export round trip.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjAndImportExistingPackageThenExport(exportedPackageUri, projectUrl, true);

		ReqIfPackage reqIfPackage = (ReqIfPackage) fixtureData.reqIFPackages.get(0);

		// Types other than the three created above, such as the project's own predefined types,
		// also pass through this loop and are ignored; only names matching one of the three
		// branches are counted.
		int found = 0;
		for (SpecObjectType s: reqIfPackage.getSpecObjectTypes())
		{
			if (s.getLongName().equals("moduleHeadingType"))
			{
				SpecObjectTypeExtension ext = s.getExtendedMetadata();
				assertEquals(ext.getObjectTypeRoles().size(),1);
				assertTrue(ext.getObjectTypeRoles().contains(RRMType.objectTypeRolesModuleHeading.getURI()));
				found++;
			}
			else if (s.getLongName().equals("moduleHeadingAndGlossaryTermType"))
			{
				SpecObjectTypeExtension ext = s.getExtendedMetadata();
				assertEquals(ext.getObjectTypeRoles().size(),2);
				assertTrue(ext.getObjectTypeRoles().contains(RRMType.objectTypeRolesModuleHeading.getURI()));
				assertTrue(ext.getObjectTypeRoles().contains(RRMType.objectTypeRolesGlossaryTerm.getURI()));
				found++;
			}
			else if (s.getLongName().equals("noObjectRolesType"))
			{
				SpecObjectTypeExtension ext = s.getExtendedMetadata();
				assertEquals(ext.getObjectTypeRoles().size(),0);
				found++;
			}
		}

		// found reaches 3 only if each of the three long names matched once; a type missing from
		// the package, or a name appearing twice, changes the count and fails here.
		assertEquals("One or more of the artifact types were not present in the req if pacakage",found, 3);
	}
	
	@AcceptanceTest
	public void testRepeatedFailingImportsDoNotDuplicateTypes() throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("RequirementsWithInvalidAttribute.reqif", false, false);
		String projectUrl = (String) fixtureData.createdProjects.get(0);
		
		think();
		
		// Counts are limited to this project through jazz:resourceContext, so types from other
		// projects in the repository cannot affect the comparison.
		int countArtifactTypes = reqifFixture.countQueryResults( " rdf:type=<"+RRMType.ObjectType+">"
				+ " and jazz:resourceContext=<"+projectUrl+">");
		
		int countAttributeDefinition = reqifFixture.countQueryResults( " rdf:type=<"+RRMType.AttributeDefinition+">"
				+ " and jazz:resourceContext=<"+projectUrl+">");
		
		int countAttributeTypes = reqifFixture.countQueryResults( " rdf:type=<"+RRMType.AttributeType+">"
				+ " and jazz:resourceContext=<"+projectUrl+">");

		// The second import of the same file into the same project is the repeated failing import;
		// the counts taken before it are the baseline it must not change.
		reqifFixture.uploadAndImport("RequirementsWithInvalidAttribute.reqif", projectUrl,false);
		
		int countArtifactTypesAfter = reqifFixture.countQueryResults( " rdf:type=<"+RRMType.ObjectType+">"
				+ " and jazz:resourceContext=<"+projectUrl+">");
		
		assertEquals("Unexpected extra artifact types found after second import", countArtifactTypes, countArtifactTypesAfter);
		
		int countAttributeDefinitionAfter = reqifFixture.countQueryResults( " rdf:type=<"+RRMType.AttributeDefinition+">"
				+ " and jazz:resourceContext=<"+projectUrl+">");
		
		assertEquals("Unexpected extra attribute definitions found after second import", countAttributeDefinition, countAttributeDefinitionAfter);
		
		int countAttributeTypesAfter = reqifFixture.countQueryResults( " rdf:type=<"+RRMType.AttributeType+">"
				+ " and jazz:resourceContext=<"+projectUrl+">");
		
		assertEquals("Unexpected extra attribute types found after second import", countAttributeTypes, countAttributeTypesAfter);
	}
	
	@AcceptanceTest
	public void testRepeatedFailingImportsDoNotDuplicateFolders() throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("RequirementsWithInvalidAttribute.reqif", false, false);
		String projectUrl = (String) fixtureData.createdProjects.get(0);
		
		think();
		
		int countFolders = reqifFixture.countQueryResults(" rdf:type=<http://com.ibm.rdm/navigation#folder>"
				+ " and jazz:resourceContext=<"+projectUrl+">");
		
		// The import runs again with the same flags as the first one, so any folder it creates
		// beyond the first import's set would be a duplicate.
		reqifFixture.uploadAndImport("RequirementsWithInvalidAttribute.reqif", projectUrl,false);
		
		int countFoldersAfter = reqifFixture.countQueryResults( " rdf:type=<http://com.ibm.rdm/navigation#folder>"
				+ " and jazz:resourceContext=<"+projectUrl+">");
		
		assertEquals("Unexpected extra folders found after second import", countFolders, countFoldersAfter);
		
		// Without this check, a project with no folders, or only the root folder, would pass the
		// equality test trivially.
		assertTrue(countFolders > 1);
	}
	
	public void testImportDataTypeWithEmptyEnumValueTitle()  throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("emptyEnumValueTitle.reqif", true, false);
		String projectUrl = (String) fixtureData.createdProjects.get(0);
		
		think();
		
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		// The types query is matched by title, so exactly one type titled "Approval Status" must
		// exist in the project for the index lookup below to be meaningful.
		QueryResults queryResults = QueryServiceClient.query("resourceContext = <"+projectUrl+"> and dc:isPartOf = <"+repository.getTypesUrl()+"> and dc:title=\"Approval Status\"", null, null, repository, rmo);
		
		assertEquals(1, queryResults.getResults().size());
		String uri = ((Result) queryResults.getResults().get(0)).getBindingByName("resource").getUri();
		
		byte[] resource = ResourceServiceClient.getResource(uri, repository, new RestMethodObject(getCurrentConfiguration()));
		String resourceText = new String(resource,"UTF-8");
		
		// An enum value with an empty title is expected to be stored as "[undefined]"; the two
		// checks below reject a title that is blank or made only of whitespace.
		assertTrue(resourceText.contains("<dcterms:title>[undefined]</dcterms:title>"));
		assertFalse(resourceText.contains(" <dcterms:title> </dcterms:title>"));
		assertFalse(resourceText.contains(" <dcterms:title></dcterms:title>"));
	}

	/**
	 * A module that binds the same artifact twice: after import there is one module with two
	 * bindings to the same artifact, and in the exported package both spec objects share the
	 * same wrapped resource.
	 */
	public void testImportModuleReferencingSameWrappedResourceTwice() throws Exception
	{
		ReqIFFixture.FixtureData originalfixtureData = reqifFixture.createProjectAndImportPackageThenExportPackage("samemodule.reqifz");
		String projectUrl = (String) originalfixtureData.createdProjects.get(0);

		think();

		requirementsFixture.setRepository(repository);

		// make sure only one module was created, with two children
		QueryResults queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<"+requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl)+"#"+RRMType.ArtifactFormats.Module.getName()+"> and jazz:resourceContext=<"+projectUrl+">",
				null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		// Exactly one module-format artifact must exist, which shows the duplicated binding did
		// not cause a second module to be created.
		assertEquals(1, queryResults.getResults().size());

		String moduleUri = ((Result) queryResults.getResults().get(0)).getBindingByName("resource").getUri();

		Module module = modules.getModule(moduleUri, "m1", new StatusCodeExpectation(200));
		Binding structure = modules.getBinding(module.getStructure().getUrl(), new StatusCodeExpectation(200));

		List<Binding> children = structure.getChildren();
		assertEquals(2, children.size());

		Binding binding1 = modules.getBinding( children.get(0).getUrl(), new StatusCodeExpectation(200));
		Binding binding2 = modules.getBinding( children.get(1).getUrl(), new StatusCodeExpectation(200));

		assertNotNull(binding1.getBoundArtifact());
		assertNotNull(binding2.getBoundArtifact());
		// Two separate bindings must point to one shared artifact, not to two copies of it.
		assertEquals(binding1.getBoundArtifact(), binding2.getBoundArtifact());

		// the reqif package should hold a single wrapped resource and three spec objects
		ReqIfPackage reqIfPackage = (ReqIfPackage) originalfixtureData.reqIFPackages.get(0);
		Collection<String> wrappedResources = reqIfPackage.getWrappedResourcesIds();
		assertEquals(1, wrappedResources.size());
		// Three spec objects are expected: the module and its two bound entries. The first two in
		// iteration order are the ones that share a wrapped resource ID.
		assertEquals(3, reqIfPackage.getSpecObjects().size());
		Iterator<SpecObject> it = reqIfPackage.getSpecObjects().iterator();
		SpecObjectExtension soe0 = it.next().getExtendedMetadata();
		SpecObjectExtension soe1 = it.next().getExtendedMetadata();
		// This depends on the package returning spec objects in an order where the two bindings
		// come first; a different ordering would make this comparison pick the wrong pair.
		assertEquals(soe0.getWrappedResourceID(), soe1.getWrappedResourceID());
	}


	public void testEnumReimport() throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("a1(16).reqifz", true, false);
		String projectUrl = (String) fixtureData.createdProjects.get(0);

		think();

		reqifFixture.uploadAndImport("a1(17).reqifz", projectUrl, true);

		RestMethodObject rmo = new RestMethodObject();
		QueryResults queryResults = QueryServiceClient.query("resourceContext = <"+projectUrl+"> and dc:isPartOf = <"+repository.getTypesUrl()+"> and dc:title=\"ChuckStringMultiEnumAttr\"", new String[]{"dc:title","rm:matchingProperty"}, null, repository, rmo);
		assertEquals(1, queryResults.getResults().size());

		String multiStrAttrMatchingProperty = ((Result) queryResults.getResults().get(0)).getBindingByName("matchingProperty").getUri();
		// Only the last path segment of the matching property URI is kept, because describe
		// entries are looked up by that short name; for a URI ending in "/abc" the key is "abc".
		String matchingPropertyValue = multiStrAttrMatchingProperty.substring(multiStrAttrMatchingProperty.lastIndexOf('/') + 1);

		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<"+requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl)+"#"
				+RRMType.ArtifactFormats.Text.getName()+"> and jazz:resourceContext=<"+projectUrl+"> and dc:title=\"art1*\"",
				null, null, 512, repository, new RestMethodObject());

		assertEquals(1, queryResults.getResults().size());
		String textResource = ((Result) queryResults.getResults().get(0)).getBindingByName("resource").getUri();

		DescribeResult describeResource = QueryServiceClient.describeResource(textResource, repository, new RestMethodObject());
		DescribeEntry[] describeEntries = describeResource.getDescribeEntries(matchingPropertyValue);
		// The multi-valued enum attribute must still hold four values after reimport, so values
		// are neither lost nor added.
		assertEquals(4, describeEntries.length);

		// The same package is imported a second time, and every lookup is repeated afterwards,
		// because reimporting unchanged data must leave the attribute and its four values as they
		// were.
		reqifFixture.uploadAndImport("a1(17).reqifz", projectUrl, true);
		rmo = new RestMethodObject();
		queryResults = QueryServiceClient.query("resourceContext = <"+projectUrl+"> and dc:isPartOf = <"+repository.getTypesUrl()+"> and dc:title=\"ChuckStringMultiEnumAttr\"", new String[]{"dc:title","rm:matchingProperty"}, null, repository, rmo);
		assertEquals(1, queryResults.getResults().size());

		multiStrAttrMatchingProperty = ((Result) queryResults.getResults().get(0)).getBindingByName("matchingProperty").getUri();
		matchingPropertyValue = multiStrAttrMatchingProperty.substring(multiStrAttrMatchingProperty.lastIndexOf('/') + 1);

		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<"
				+requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl)
				+"#"+RRMType.ArtifactFormats.Text.getName()+"> and jazz:resourceContext=<"+projectUrl+"> and dc:title=\"art1*\"",
				null, null, 512, repository, new RestMethodObject());

		assertEquals(1, queryResults.getResults().size());
		textResource = ((Result) queryResults.getResults().get(0)).getBindingByName("resource").getUri();

		describeResource = QueryServiceClient.describeResource(textResource, repository, new RestMethodObject());
		describeEntries = describeResource.getDescribeEntries(matchingPropertyValue);
		assertEquals(4, describeEntries.length);
	}

	/**
	 * Spec object leaves exist in the outer doc of reqif, not in any module. Should be 
	 * irrelevant if we are importing into module or not.
	 */
	public void testImportArtifactLoneAndAsBinding() throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("loneArtifact.reqif", true, false);
		String projectUrl = (String) fixtureData.createdProjects.get(0);

		think();

		//module with two artifacts, one already existing and one new
		reqifFixture.uploadAndImport("ModuleWith2ArtfsOneExistingAndOneNew.reqif", projectUrl, true);

		// Artifact titles are gathered together with an optional owl:sameAs value so that an
		// artifact imported standalone and the same artifact imported as a module binding can be
		// compared.
		Map<String,String> artifacts = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact>", 
				new String[]{"dc:title","owl:sameAs","OPTIONAL owl:sameAs"},
		"sameAs") ;

		//verify that there are no duplicates
		int countOne = 0;
		for( Iterator<Map.Entry<String,String>> r = artifacts.entrySet().iterator(); r.hasNext();){
			Map.Entry<String, String> currentItr = r.next();
			// A value of "one" marks an artifact that both packages describe; counting it exactly
			// once shows the second import reused the existing artifact instead of creating a
			// copy.
			if( currentItr.getValue().equals("one")){
				countOne++;
			}
		}
		assertEquals(1, countOne);
	}

	/**
	 * Checks that after importing an updated package the MyEnumAttr value of artifact r1
	 * resolves to the updated enum value title.
	 */
	public void testEnumUpdate() throws Exception{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("enumA.reqifz", true, false);
		String projectUrl = (String) fixtureData.createdProjects.get(0);

		think();

		reqifFixture.uploadAndImport("enumB.reqifz", projectUrl, true);
		
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		QueryResults queryResults = QueryServiceClient.query("resourceContext = <"+projectUrl+"> and dc:isPartOf = <"+repository.getTypesUrl()+"> and dc:title=\"MyEnumAttr\"", new String[]{"dc:title","rm:matchingProperty"}, null, repository, rmo);
		assertEquals(1, queryResults.getResults().size());

		String enumAttrMatchingProperty = ((Result) queryResults.getResults().get(0)).getBindingByName("matchingProperty").getUri();
		String matchingPropertyValue = enumAttrMatchingProperty.substring(enumAttrMatchingProperty.lastIndexOf('/') + 1);

		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<"+requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl)+"#"
				+RRMType.ArtifactFormats.Text.getName()+"> and jazz:resourceContext=<"+projectUrl+"> and dc:title=\"r1*\"",
				null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));

		assertEquals(1, queryResults.getResults().size());
		String textResource = ((Result) queryResults.getResults().get(0)).getBindingByName("resource").getUri();

		DescribeResult describeResource = QueryServiceClient.describeResource(textResource, repository, new RestMethodObject(getCurrentConfiguration()));
		DescribeEntry[] describeEntries = describeResource.getDescribeEntries(matchingPropertyValue);
		assertEquals(1, describeEntries.length);

		String enumValueUri = describeEntries[0].getValue();
		// The enum value URI is the type resource URI followed by "#" and a fragment; the text
		// before "#" is fetched to read the value's title. For "t#v" the type URI is "t".
		String typeUri = enumValueUri.substring(0, enumValueUri.indexOf("#"));

		byte[] typeResourceBytes = ResourceServiceClient.getResource(typeUri, repository, new RestMethodObject(getCurrentConfiguration()));

		Model model = reqifFixture.getModel(new ByteArrayInputStream(typeResourceBytes));

		Resource typeEnumResource = model.getResource(enumValueUri);
		// The title is read from the type model and not from the artifact, because the artifact
		// stores only a reference to the enum value.
		String enumValueName = typeEnumResource.getProperty(DCTerms.title).getLiteral().getString();
		
		// "DDDDD" is the title the updated package is expected to give the referenced value.
		assertEquals("DDDDD", enumValueName);
	}

	public void testCollectionTagUpdate() throws Exception {
		
		// The test walks through three package versions, collectionTagView, collectionTagView2 and
		// collectionTagView3, in order. Each reimport must add tags to feature1 rather than
		// replace them, so its tag count goes 1, 2, 3. The collection grows from 1 to 2 artifacts
		// and stays at 2 on the third import.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("collectionTagView.reqifz", true, false);
			
		String projectUrl = fixtureData.createdProjects.get(0);
		// wait for search index to update
		think();
		
		// The title pattern "feature1*" is a prefix match and the result limit is 512, so any
		// later fixture that adds a second title beginning with feature1 breaks the single-result
		// assertion.
		QueryResults queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
			 + RRMType.ArtifactFormats.Text.getName() + "> and " 
			 + "jazz:resourceContext=<" + projectUrl + "> and "
			 + "dc:title=\"" + "feature1*" + "\"", null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		String feature1 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		// lets describe the feature1 resource to determine its tags
		DescribeResult describeResource = QueryServiceClient.describeResource(feature1, repository, new RestMethodObject());
		DescribeEntry[] describeEntries = describeResource.getDescribeEntries("tag");
		assertEquals(1, describeEntries.length);
		
		// lets look at the collection which was imported at the same time.
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Collection.getName() + "> and " 
				 + "jazz:resourceContext=<" + projectUrl + "> and "
				 + "dc:title=\"" + "collection1*" + "\"", null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		String collection1 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		// determine the number of artifacts in the collection
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		byte[] resource = ResourceServiceClient.getResource(collection1, repository, rmo );
		assertEquals(200,rmo.getResponseCode());
		Model model = reqifFixture.getModel(new ByteArrayInputStream(resource));
		Artifact collection1Artifact = Artifact.fromModel(model, collection1);
		int numArtifactsInCollection = collection1Artifact.getContainedArtifacts().size();
		assertEquals(1, numArtifactsInCollection);
		
		// reimport with the second package
		reqifFixture.uploadAndImport("collectionTagView2.reqifz", projectUrl, true);
		// wait for search index to update
		think();
		
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Text.getName() + "> and " 
				 + "jazz:resourceContext=<" + projectUrl + "> and "
				 + "dc:title=\"" + "feature1*" + "\"", null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		feature1 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		// lets describe the feature1 resource to determine its tags
		describeResource = QueryServiceClient.describeResource(feature1, repository, new RestMethodObject());
		describeEntries = describeResource.getDescribeEntries("tag");
		// The second package adds a tag to feature1, and the first tag must survive the reimport,
		// giving 2.
		assertEquals(2, describeEntries.length);
		
		// lets look at the collection which was imported at the same time.
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Collection.getName() + "> and " 
				 + "jazz:resourceContext=<" + projectUrl + "> and "
				 + "dc:title=\"" + "collection1*" + "\"", null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		collection1 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		// determine the number of artifacts in the collection
		rmo = new RestMethodObject(getCurrentConfiguration());
		resource = ResourceServiceClient.getResource(collection1, repository, rmo );
		assertEquals(200,rmo.getResponseCode());
		model = reqifFixture.getModel(new ByteArrayInputStream(resource));
		collection1Artifact = Artifact.fromModel(model, collection1);
		numArtifactsInCollection = collection1Artifact.getContainedArtifacts().size();
		// The reimport also extends the collection that already exists, so exactly one collection
		// still matches and it now holds two artifacts.
		assertEquals(2, numArtifactsInCollection);

		// reimport with the third package
		reqifFixture.uploadAndImport("collectionTagView3.reqifz", projectUrl, true);
		// wait for search index to update
		think();
		
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Text.getName() + "> and " 
				 + "jazz:resourceContext=<" + projectUrl + "> and "
				 + "dc:title=\"" + "feature1*" + "\"", null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		feature1 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		// lets describe the feature1 resource to determine its tags
		describeResource = QueryServiceClient.describeResource(feature1, repository, new RestMethodObject());
		describeEntries = describeResource.getDescribeEntries("tag");
		// After the third import feature1 carries all three tags, which shows that tags build up
		// across every reimport.
		assertEquals(3, describeEntries.length);

		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Text.getName() + "> and " 
				 + "jazz:resourceContext=<" + projectUrl + "> and "
				 + "dc:title=\"" + "feature2*" + "\"", null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		String feature2 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		// lets describe the feature2 resource to determine its tags
		describeResource = QueryServiceClient.describeResource(feature2, repository, new RestMethodObject());
		describeEntries = describeResource.getDescribeEntries("tag");
		assertEquals(2, describeEntries.length);
		
		// lets look at the collection which was imported at the same time.
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Collection.getName() + "> and " 
				 + "jazz:resourceContext=<" + projectUrl + "> and "
				 + "dc:title=\"" + "collection1*" + "\"", null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, queryResults.getResults().size());
		collection1 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		// determine the number of artifacts in the collection
		rmo = new RestMethodObject(getCurrentConfiguration());
		resource = ResourceServiceClient.getResource(collection1, repository, rmo );
		assertEquals(200,rmo.getResponseCode());
		model = reqifFixture.getModel(new ByteArrayInputStream(resource));
		collection1Artifact = Artifact.fromModel(model, collection1);
		numArtifactsInCollection = collection1Artifact.getContainedArtifacts().size();
		// The third package adds nothing to the collection, so its count stays at 2.
		assertEquals(2, numArtifactsInCollection);
	}
	
	@AcceptanceTest
	public void testRecreateModule() throws Exception {
		// Importing a package that has not changed must report every module and type as unchanged
		// and create nothing new.
		uploadSameReqIFTwice("mod1_initial.reqifz");
	}
	
	@AcceptanceTest
	public void testRecreateModulesAMR() throws Exception {
		uploadSameReqIFTwice("amr1.reqifz");
	}
	
	@AcceptanceTest
	public void testRecreateModulesAndTypesUC() throws Exception {
		uploadSameReqIFTwice("uc1.reqifz");
	}

	@AcceptanceTest
	@MigrationAnnotation
	public void testNewAttributeDatatypeAfterImport() throws Exception {
		
		// In migration mode the import must also yield one more data type, "User 2", on top of the
		// five declared in newTypes.reqif.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("newTypes.reqif", true, isMigration());
		
		String projectUrl = fixtureData.createdProjects.get(0);
		think();
		
		List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList("MyBoolean","MyFloat","MyInteger","MyString", "MyUser"));
		if(isMigration()){
			expectedTypeNamesAfterImport.add("User 2");
		}
				
		Map<String, String> dataTypes = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeType>", new String[] {"dc:title", "owl:sameAs", "OPTIONAL owl:sameAs"}, "sameAs");
		List<String> existingNames = new ArrayList<String>(dataTypes.values());
		// Both lists are sorted before comparing because the query returns titles in no fixed
		// order. The assertion then checks the exact set, so a missing or extra type fails.
		Collections.sort(existingNames);
		Collections.sort(expectedTypeNamesAfterImport);
		assertEquals(expectedTypeNamesAfterImport,existingNames);
	}
	
	/**
	 * Records the modules, artifact types, attribute definitions and data types created by the
	 * first import, then imports the same file again. The report must list each recorded resource
	 * with one of the given "unchanged" messages. Data types may also be matched to an existing
	 * global type instead.
	 */
	private void uploadSameReqIFTwice(String reqifFile) throws Exception {
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage(reqifFile, true, false);
		String projectUrl = fixtureData.createdProjects.get(0);
		think();
		Map<String, String> modules = getResources(projectUrl, "rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Module.getName() + ">", null, null);
		Map<String, String> objectTypes = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/ObjectType>", null, null);
		Map<String, String> attributeDefinitions = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", new String[]{"owl:sameAs", "OPTIONAL owl:sameAs"}, "sameAs");
		Map<String, String> dataTypes = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeType>", new String[]{"owl:sameAs", "OPTIONAL owl:sameAs"}, "sameAs");
		// The snapshots above must be taken before this reimport, because the report is checked
		// against what the first import created.
		String reqIFPackageMetadataUri = reqifFixture.uploadAndImport(reqifFile, projectUrl, true);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		checkReport(report, modules, "module", new String[] {"Specification unchanged; ignoring."});
		checkReport(report, objectTypes, "Artifact Types", new String[] {"Type unchanged; ignoring."});
		checkReport(report, attributeDefinitions, "attribute definitions", new String[] {"Type unchanged; ignoring."});
		checkReport(report, dataTypes, "Data Types", new String[] {"Type unchanged; ignoring.", "Type matches existing global type"});
	}

	
	@AcceptanceTest
	public void testExternalLinksWithNoScheme() throws Exception {
		// These link targets must survive the import as they are, including a malformed URL and an
		// unknown scheme; none of them may be rewritten or dropped.
		String[] expectedUrlsAfterImport = new String[] {"http://www.example.com", "http://weu:/hweuiodhwiodwehj:''''dedediwehjwioh", "ioweru://juuerhfuiehfeui.com", "http://www.vendor-site.example/"};
		
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		String projectUrl = theProject.projectUrl;
		
		reqifFixture.importPackageIntoProject(theProject, "ExternalLinks_reqif.reqifz", true, false);
		
		think();

		// now extract all link targets
		List<String> targets = reqifFixture.getLinkTargets(projectUrl);
		
		// Each expected target is removed exactly once, and the list must end up empty, so
		// duplicates and unexpected targets both fail. The size check first pins the total at
		// four.
		assertEquals(4, targets.size());
		for(String expected : expectedUrlsAfterImport) {
			assertTrue(targets.remove(expected));
			// Fails if the same URL appeared twice in the targets.
			assertFalse(targets.contains(expected));
		}
		assertTrue(targets.isEmpty());
	}

	
	/**
	 * Drops every "descriptors/" segment, so a descriptor URI maps to the URI under which the
	 * package content is stored.
	 */
	private String convertPackageDescriptorUriToStorageForm(String descriptorUri) {
		return descriptorUri.replace("descriptors/", "");
	}
	
	/**
	 * Import the reqif package - SimpleAttributeExport_Package1.reqifz then export the package back and 
	 * verify that the attributes are present and the default value for the attribute with type enumeration.
	 * Similarly Import the reqif package - SimpleAttributeExport_Package2.reqifz then export the package back and 
	 * verify that the attributes are present and the default value for the attribute with type enumeration.
	 */
	@AcceptanceTest
	public void testSimpleImport_ImportSimplePackages() throws Exception {
		String attributeDefinitionUrl = null;
		
		final ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		String projectUrl = theProject.projectUrl;
		
		// import the first package
		ReqIFFixture.FixtureData firstImportResult = reqifFixture.importPackageThenExportPackage("SimpleAttributeExport_Package1.reqifz", theProject);
		
		// Importing into an existing project must not create a new one, so the first created
		// project is the one passed in.
		assertEquals(theProject.projectUrl, firstImportResult.createdProjects.get(0));
		
		// The attribute definition URL is looked up once and reused after the second import. This
		// assumes the second package updates this definition instead of creating a new one.
		attributeDefinitionUrl = reqifFixture.fetchTypeByName("CUSTOM_ENUM_ATTRIBUTE", projectUrl, theProject.configurationUrl);
		
		//verify the value of default value is persisted
		verifyDefaultValue(attributeDefinitionUrl, "VALUE_1");
		
		//verify that attribute exists in the Artifact 1
		Optional<Artifact> artifact1A = reqifFixture.getArtifactByTitle(projectUrl, "Artifact 1");
		assertTrue(artifact1A.isPresent());
		List<Attribute> attributes1 = artifact1A.get().getAttributes(attributeDefinitionUrl);
		assertEquals( 1, attributes1.size());
		
		//verify that attribute exists in the Artifact 2
		Optional<Artifact> artifact2A = reqifFixture.getArtifactByTitle(projectUrl, "Artifact 2");
		assertTrue(artifact2A.isPresent());
		List<Attribute> attributes2 = artifact2A.get().getAttributes(attributeDefinitionUrl);
		assertEquals( 1, attributes2.size());
		
		// import the second package
		reqifFixture.importPackageThenExportPackage("SimpleAttributeExport_Package2.reqifz", theProject);
		
		//verify the value of default value is persisted
		verifyDefaultValue(attributeDefinitionUrl, "VALUE_1");
		
		//verify that attribute exists in the Artifact 1
		Optional<Artifact> artifact1B = reqifFixture.getArtifactByTitle(projectUrl, "Artifact 1");
		assertTrue(artifact1B.isPresent());
		List<Attribute> attributes1B = artifact1B.get().getAttributes(attributeDefinitionUrl);
		assertEquals( 1, attributes1B.size());
		
		//verify that attribute exists in the Artifact 2
		Optional<Artifact> artifact2B = reqifFixture.getArtifactByTitle(projectUrl, "Artifact 2");
		assertTrue(artifact2B.isPresent());
		List<Attribute> attributes2B = artifact2B.get().getAttributes(attributeDefinitionUrl);
		assertEquals( 1, attributes2B.size());		  
	}


	@AcceptanceTest
	public void testSectionNumbersOnReimport() throws Exception {
		ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();
		
		// initial import
		reqifFixture.importPackageIntoProject(projectA, "DOORS-headings.reqifz", true, false);
		
		// reimport
		reqifFixture.importPackageIntoProject(projectA, "DOORS-headings.reqifz", true, false);
		
		// determine the module in the project
		String projectUrl = projectA.projectUrl;
		QueryResults queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#"
				 + RRMType.ArtifactFormats.Module.getName() + ">", null, null, 512, repository, createProjectContextRMO(projectUrl ));
		assertEquals(1, queryResults.getResults().size());
		String moduleUri = queryResults.getResults().get(0).getBindingByName("resource").getUri();

		// determine the module structure and verify sections numbers of some artifacts
		Module module = modules.getModule(moduleUri, null, new StatusCodeExpectation( HttpURLConnection.HTTP_OK ));
		Binding moduleStructure = modules.getBinding( module.getStructure().getUrl(), new StatusCodeExpectation( HttpURLConnection.HTTP_OK ));
		
		// The expected structure is five top-level sections; the children of section 1 and section
		// 5 are numbered "1.1" to "1.4" and "5.2".
		assertEquals(5, moduleStructure.getChildren().size());
		
		Binding binding1 = moduleStructure.getChildren().get(0);
		assertEquals("1", binding1.getSection());
		// Check sub sections 1
		Binding binding1_1 = binding1.getChildren().get(0);
		Binding binding1_4 = binding1.getChildren().get(3);
		assertEquals("1.1", binding1_1.getSection());
		assertEquals("1.4", binding1_4.getSection());
		
		Binding binding5 = moduleStructure.getChildren().get(4);
		assertEquals("5", binding5.getSection());
		// Check sub sections 5
		Binding binding5_2 = binding5.getChildren().get(1);
		assertEquals("5.2", binding5_2.getSection());
	}
	
	@AcceptanceTest
	public void testFolderRenameAndExport() throws Exception{
		
		String originalName = "OriginalFolderNameBAD";
		String testFolder = createFolder(null, originalName);
		think();
		
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(), getCurrentConfiguration());
		String type = createSimpleObjectType(typeSystem,"TestRequirement", new ServerTestCase.AttributeTypeValueObject[]{}, "en");
		IOperationsFixture operationsFixture = new OperationsFixture(this);
		String newReq = operationsFixture.createRequirementInFolder(repository,getProject(),"Sue", type, testFolder, HttpURLConnection.HTTP_CREATED);
		
		RestMethodObject restMethodObject = new RestMethodObject(getCurrentConfiguration());
		//Get the folder from server
		com.ibm.rdm.fronting.server.common.folder.Folder testFolderFolder = FolderServiceClient.getFolder(testFolder, requirementsRepository, restMethodObject);
		
		// The folder is renamed on the server before the export, and the export must use the new
		// name, not the one given at creation.
		testFolderFolder.setTitle("NewFolderNameGOOD");
		
		FolderServiceClient.updateFolder(testFolderFolder, requirementsRepository, restMethodObject);
		
		testFolderFolder = FolderServiceClient.getFolder(testFolder, requirementsRepository, restMethodObject);
		
		ReqIFDefinition defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinition(new String[]{newReq});
		String exportedPackageUri = reqifFixture.exportPackage(defaultReqIFDefinition,getProject());
		assertNotNull(exportedPackageUri);
		byte[] downloadedGzippedPackage = reqifFixture.downloadPackageContents(exportedPackageUri,getProject());
		assertNotNull(downloadedGzippedPackage);
		assertTrue(downloadedGzippedPackage.length > 1);
		
		byte[] unzippedBytesForReqifPackage = ReqIFFixture.getUnzippedBytesForReqifPackage(downloadedGzippedPackage);
		// The package content is decoded with the platform default charset.
		ReqIfPackage reqIfPackage = reqifFixture.getReqIfModelFromString(new String(unzippedBytesForReqifPackage));
		Map<String, Folder> folders = reqIfPackage.getFolder();
		boolean foundFolder = false;
		// The package must contain at least one folder whose long name equals the new title; other
		// folders in the package are ignored.
		for(String s : folders.keySet()){
			Folder currFolder = folders.get(s);
			if(currFolder.getLongName().equals("NewFolderNameGOOD")){
				foundFolder = true;
			}
		}
		assertTrue(foundFolder);
		
	}
	
	@AcceptanceTest
	public void testOLETypeInterpretation() throws Exception {
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackageThenExportPackage("OLEPreviewRenderTest.reqifz");
		
		think();
		
		ReqIfPackage reqifPackage = fixtureData.reqIFPackages.get(0);
		// The OLE object in the package must come back from the round trip with content type
		// text/rtf.
		WrappedResource wrappedResource = reqifPackage.getWrappedResource("OLE_ca0cc75b-ae01-bce5-9b45-9b6396da4e59.1.ole");
		assertNotNull(wrappedResource);
		assertEquals("text/rtf", wrappedResource.getWrappedResourceContentType());
	}


	@AcceptanceTest
	public void testImportOnlyAddsAttributesToArtifactTypes() throws Exception {
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		
		// initial import
		reqifFixture.importPackageIntoProject(theProject, "artifact type T1 with attrs A and B.reqifz", true, false);
		// reimport which adds attribute C, it should not remove A and B
		reqifFixture.importPackageIntoProject(theProject, "artifact type T1 with attrs A and C.reqifz", true, false);

   		// test resulting attrdefs
		Artifact artifact1 = reqifFixture.getArtifact(theProject.projectUrl, "Artifact 1");
		ObjectType t1 = reqifFixture.getFirstObjectType(artifact1);
		List<String> attrdefTitles = reqifFixture.getAttributeTitles(t1);
		assertTrue(attrdefTitles.contains("A"));
		assertTrue(attrdefTitles.contains("B"));
		assertTrue(attrdefTitles.contains("C"));
	}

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

	public void testModularReportStructureAttributeDefinitionCountInSummary() throws Exception {

		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		String projectUrl = theProject.projectUrl;
		// first call server get the set of unique attributeDefs.
		Map<String, String> attributeDefinitions = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", new String[]{"owl:sameAs", "OPTIONAL owl:sameAs"}, null);
		// Taken before the import so the import's additions can be worked out as a difference.
		int originalCount = attributeDefinitions.size(); // this may be zero.
		// end first call server
		ReqIFFixture.FixtureData returnData = reqifFixture.importPackageIntoProject(theProject, "migrationAttrDefs.reqifz", false, /*
																																															 * waitTillFinished
																																															 */false, null, null/*
																																																						 * selection
																																																						 * list
																																																						 */);

		// OK now get the report
		String reqifPackageMetadataUri = (String) returnData.reqIFPackageMetadatas.get(0);

		// The report is fetched before counting again, so the second count sees the definitions
		// the import created.
		String report = getReport(reqifPackageMetadataUri, reqifFixture);

		// now the new attributeDefs
		attributeDefinitions = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", new String[]{"owl:sameAs", "OPTIONAL owl:sameAs"}, null);

		int totalCount = attributeDefinitions.size();
		// Counting before and after the import gives the number the import added; with 10
		// definitions before and 14 after, the summary must read "Added 4 Attribute Definitions".
		// This holds only if nothing else adds definitions to the project in between.
		int importedCount = totalCount - originalCount;

		checkReportSummary(report, new StringBuilder("Added ").append(importedCount).append(" Attribute Definitions").toString());

	}

	public void testModuleFoldersFromD9AfterImportIntoEmptyProject() throws Exception {
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		String projectUrl = theProject.projectUrl;
		reqifFixture.importPackageIntoProject(theProject, "111372_2mods.reqifz", true/* waitTillFinished */, false /*
																																												 * do not
																																												 * allow
																																												 * errors
																																												 */);
		think();
		RestMethodObject restMethodObject = createProjectContextRMO(projectUrl);
		String rootFolder = getRootFolder(repository, projectUrl);
		ContainedResources containedResources = FolderServiceClient.getContainedResources(rootFolder, requirementsRepository, restMethodObject);

		List<ContainedFolder> containedFolder = containedResources.getContainedFolder();
		// The package holds two modules, and the empty project starts with no folders, so each
		// module yields exactly one folder.
		assertEquals(2, containedFolder.size());
	}

	public void testNoDuplicationOfD9ModuleFolders() throws Exception {
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		String projectUrl = theProject.projectUrl;
		reqifFixture.importPackageIntoProject(theProject, "111372.reqifz", true/* waitTillFinished */, false /*
																																										 * do not allow
																																										 * errors
																																										 */);
		think();
		reqifFixture.importPackageIntoProject(theProject, "111372_secondImport.reqifz", true/* waitTillFinished */, false /*
																																												 * do not allow
																																												 * errors
																																												 */);

		think();
		RestMethodObject restMethodObject = createProjectContextRMO(projectUrl);
		String rootFolder = getRootFolder(repository, projectUrl);
		ContainedResources containedResources = FolderServiceClient.getContainedResources(rootFolder, requirementsRepository, restMethodObject);

		List<ContainedFolder> containedFolder = containedResources.getContainedFolder();
		// Both packages map to the same module folder, so the second import must reuse it rather
		// than add one.
		assertEquals(1, containedFolder.size());
	}

	public void testImportOfDifferentSelectiveDataDoesNotClearDataNotInPackage() throws Exception {
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		reqifFixture.importPackageIntoProject(theProject, "CR_914_A1.reqifz", true, /*
																																								 * waitTillFinished
																																								 */false /*
																																													 * do not
																																													 * allow
																																													 * errors
																																													 */);
		reqifFixture.importPackageIntoProject(theProject, "CR_914_A2.reqifz", true, /*
																																								 * waitTillFinished
																																								 */false /*
																																													 * do not
																																													 * allow
																																													 * errors
																																													 */);
		// Artifact ONE must keep A1 from the first package and also get A2 from the second; losing
		// A1 would show the second import cleared data it did not carry.
		Artifact artifact = reqifFixture.getArtifact(theProject.projectUrl, "ONE");
		Map<String, String> attrValues = reqifFixture.getAttributeValues(artifact);
		assertEquals("A1-1", attrValues.get("A1"));
		assertEquals("A2-1", attrValues.get("A2"));
	}

	public void testUpdateOfAttributesForViewImport() throws Exception {
		ReqIfProjectDescriptor viewProject = reqifFixture.createTemplatedProject(3);
		Optional<Artifact> moduleB_Artifact = reqifFixture.getArtifactByTitle(viewProject.projectUrl, "Module B");
		String viewB_Uri = reqifFixture.getViewUri("ModuleB_View1", viewProject.projectUrl);
		ReqIFDefinition reqIfDefinition = reqifFixture.getDefaultReqIFDefinitionModuleAndView(moduleB_Artifact.get().getUrl(), viewB_Uri);
		String completedPackageMetadataUri = reqifFixture.performPackageExport(viewProject.projectUrl, reqIfDefinition);

		byte[] zippedReqIFPackage = reqifFixture.getReqIFZipFromExportedPackage(completedPackageMetadataUri, viewProject.projectUrl);

		// The package is imported back into the project it came from, so artifacts are updated;
		// Source Tag must then hold its text.
		reqifFixture.importReqIFZipIntoProject(viewProject.projectUrl, zippedReqIFPackage, true /* allow errors */);

		Artifact artifact = reqifFixture.getArtifact(viewProject.projectUrl, "artifact 3");
		Map<String, String> attrValues = reqifFixture.getAttributeValues(artifact);
		String sourceTagValue = attrValues.get("Source Tag");
		assertNotNull(sourceTagValue);
		assertEquals("Source Tag Text", sourceTagValue);
	}

	public void testD9ReqifImportNoErrorsIfSameAsExistsInProject() throws Exception {

		// The project name gets the current time in milliseconds so each run gets a project of its
		// own.
		String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("Testing of Imports_Template", "Testing_of_Imports_Template.archive", "testDefect111292_" + String.valueOf(System.currentTimeMillis()));
		think();

		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "ReqIf_111.reqifz");
		// Errors are allowed; the test passes when the import finishes, with no check on what it
		// produced.
		reqifFixture.importReqIFZipIntoProject(projectUrl, reqIfZip, true /* allow errors */);

	}

	public void testImportExistingAttributeWithDifferentDatatype() throws Exception {
		String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("AE_ReqIF_Import_Testing -Template", "Testing_of_Imports_Template_2.archive", "testEscalation60115_" + String.valueOf(System.currentTimeMillis()));
		think();
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "ReqIf_111.reqifz");
		reqifFixture.importReqIFZipIntoProject(projectUrl, reqIfZip, true /* allow errors */);
	}

	public void testNoDupDatatypesForD9ReqifImportIntoEmptyProject() throws Exception {
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("111624_a.reqifz", true, false);
		Map<String, String> dataTypes = this.getResourcesTitles((String) fixtureData.createdProjects.get(0),
				"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeType>",
				new String[] { "dc:title",
				"owl:sameAs", "OPTIONAL owl:sameAs" }, null);

		List<String> existingNames = new ArrayList<String>(dataTypes.values());

		assertTrue(existingNames.contains("String"));
		//the bug is adding the same datatype (String) again
		assertFalse(existingNames.contains("String 2"));
	}

	public void testUniqueForeignIdsForArtifactWithEmbeddedHyperLink() throws Exception {
		Set<String> foreignIds = new HashSet<String>();
		boolean dupForeignId = false;

		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackageThenExportPackage("hrefreqif.reqifz");
		think();
		int wrapperFoundCnt = 0;
		int foreignIdsCnt = 0;
		requirementsFixture.setRepository(repository);

		ReqIfPackage reqIFPackage = fixtureData.reqIFPackages.get(0);

		// assert that those two artifacts with external id are extracted
		Collection<String> wrappedResources = reqIFPackage.getWrappedResourcesIds();

		// Exactly the two artifacts with an external id are wrapped; each id must then match a
		// spec object extension below.
		assertEquals(2, wrappedResources.size());
		assertNotNull(reqIFPackage.getSpecObjectExtensions());

		for (String wrapperResourceId : wrappedResources) {
			for (SpecObjectExtension specObjectExtension : reqIFPackage.getSpecObjectExtensions()) {
				if (wrapperResourceId.equals(specObjectExtension.getWrappedResourceID())) {
					wrapperFoundCnt++;
					break;
				}
			}
		}
		// assertSame on two ints autoboxes them; it passes only because small Integer values come
		// from the shared cache, so it compares like assertEquals here.
		assertSame(2, wrapperFoundCnt);

		List<String> foerignIdRefList = new ArrayList<String>();

		for (SpecObjectType specObjectType : reqIFPackage.getSpecObjectTypes()) {
			for (AttributeDefinition attributeDefinition : specObjectType.getAttributeDefinitions()) {
				// The match ignores case, so definitions differing only in case are all counted.
				if (attributeDefinition.getLongName().equalsIgnoreCase("ReqIF.ForeignID")) {
					foreignIdsCnt++;
					foerignIdRefList.add(attributeDefinition.getIdentifier());
				}
			}
		}
		for (SpecObject specObject : reqIFPackage.getSpecObjects()) {
			for (SpecObjectValue specObjectValue : specObject.getSpecObjectValues()) {
				// A ForeignID value is a duplicate when Set.add returns false; the break only
				// leaves the inner loop, so later spec objects are still scanned.
				if (specObjectValue.getTypeRef() != null && foerignIdRefList.contains(specObjectValue.getTypeRef()) && !foreignIds.add(specObjectValue.getValue())) {
					dupForeignId = true;
					break;
				}
			}

		}

		// Same boxing as above: 2 is in the Integer cache, so assertSame holds when the count is
		// 2.
		assertSame(2, foreignIdsCnt);
		assertFalse(dupForeignId);

	}

	public void testCheckReqIfDefinitionName() throws Exception {
		String jkeProjectUrl = reqifFixture.getSmallProject();
		ReqIFPackageDescriptor packageDescriptor = null;
		String changedTitle = "NewTitle";
		ReqIFDefinition defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinition();
		String completedPackageMetadataUri1 = reqifFixture.exportPackage(defaultReqIFDefinition, jkeProjectUrl);
		packageDescriptor = reqifFixture.retrievePackageDescriptorFromMetadataUri(completedPackageMetadataUri1, jkeProjectUrl);

		// Compares the default title up to its first space with the package title up to its first
		// dot; for "ReqIF Export" and "ReqIF.reqifz" both sides are "ReqIF". A title with no
		// space, or a package title with no dot, makes indexOf return -1 and substring throw.
		assertEquals(defaultReqIFDefinition.getTitle().substring(0, defaultReqIFDefinition.getTitle().indexOf(" ")), packageDescriptor.getPackageTitle()
				.substring(0, packageDescriptor.getPackageTitle().indexOf(".")));

		defaultReqIFDefinition.setTitle(changedTitle);

		String completedPackageMetadataUri2 = reqifFixture.exportPackage(defaultReqIFDefinition, jkeProjectUrl);

		packageDescriptor = reqifFixture.retrievePackageDescriptorFromMetadataUri(completedPackageMetadataUri2, jkeProjectUrl);

		// After the rename the whole new title must equal the package title before its first dot,
		// so a title holding a dot would not match.
		assertEquals(defaultReqIFDefinition.getTitle(), packageDescriptor.getPackageTitle()
				.substring(0, packageDescriptor.getPackageTitle().indexOf(".")));
	}

	@AcceptanceTest
	public void testImportAndExportOfHyperlinkToMissingTargetPreservesHref()
			throws Exception {
		// The package holds a primary text that links to an artifact which is not part of the package
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackageThenExportPackage("hrefToMissingArtifact.reqif");
		ReqIfPackage reqifPackage = returnData.reqIFPackages.get(0);

		// Verify the export populated the href during export
		SpecObject specObject = reqifPackage.getSpecObjects().iterator().next();
		// Fixed identifier of the predefined primary text attribute definition in the exported
		// package.
		String predefinedPrimaryTextAttrDefIdentifier = "_a81d169a-20c6-4a4c-a29d-6f506fee5728";
		String primaryTextValue = reqifFixture.getValueForSpecObjectAttribute(specObject, predefinedPrimaryTextAttrDefIdentifier);
		// The link target is not part of the package, so its href must come through the round trip
		// unchanged.
		assertTrue(primaryTextValue.contains("href=\"_1eb61edb-cbd6-47d3-b282-c38942af829c\""));
	}

	protected void setArtifactAttributeValue(String projectUrl, String configurationUrl, Artifact art, String attributeDef, String value)
			throws Exception {
		art.setAttrVal(new Attribute(attributeDef, value));
		RestMethodObject rmo = new RestMethodObject(configurationUrl, projectUrl);
		Model model = art.getModel();
		// System properties are removed from the model first; the update is expected to fail if
		// they are sent back.
		model = RequirementServiceTest.removeSystemPropertiesInOrderToUpdate(model, art.getUrl(), projectUrl, configurationUrl);
		BaseJenaServiceClient.updateModel(repository, rmo, art.getUrl(), HttpContentTypes.RdfXml.getMimeType(), model);
		// The update is checked right away, so a failed write does not show up later as a stale
		// value.
		assertEquals("Update should be SC_OK", 200, rmo.getResponseCode());

		think();
	}

	protected static String addOuterXhtmlElementsForPrimaryText(String text) {
		// Primary text is stored inside an XHTML div, so expected values are wrapped the same way
		// before comparing.
		return new StringBuilder("<div xmlns=\"http://www.w3.org/1999/xhtml\">").append(text).append("</div>").toString();
	}

	protected String createArtifact(String title, String textWithoutOuterXhtmlElements) throws Exception {
		return requirementsFixture.createExampleRequirement(title, addOuterXhtmlElementsForPrimaryText(textWithoutOuterXhtmlElements), getProject(), getCurrentConfiguration());
	}

	protected String getPrimaryText(String project, String artifact) throws Exception {
		String config = getDefaultConfiguration(project);
		String primaryTextUrl = requirementsFixture.getPredefinedPrimaryTextUrl(project, config);
		return requirementsFixture.getArtifactAttributeValue(artifact, primaryTextUrl);
	}

	protected String getPrimaryTextByArtifactTitle(String project, String title) throws Exception {
		Artifact art = reqifFixture.getArtifact(project, title);
		return getPrimaryText(project, art.getUrl());
	}

	protected void setPrimaryTextForArtifactWithTitle(String project, String title, String text) throws Exception {
		Artifact art = reqifFixture.getArtifact(project, title);
		String config = getDefaultConfiguration(project);
		String primaryTextUrl = requirementsFixture.getPredefinedPrimaryTextUrl(project, config);
		setArtifactAttributeValue(project, config, art, primaryTextUrl, addOuterXhtmlElementsForPrimaryText(text));
	}

	protected ServerSetupTestCase.ProjectCreationData exportArtifactsAndImportIntoANewProject(String project, String... artifacts)
			throws Exception {
		ReqIFDefinition def;
		String pkg;
		def = reqifFixture.getDefaultReqIFDefinition(artifacts);
		pkg = reqifFixture.exportPackage(def, project);
		// The third argument is true, as in the other calls passing allow errors, so the import
		// into the new project may report errors.
		return reqifFixture.createProjectAndImportPackage(pkg, project, true);
	}

	protected void exportArtifactsByTitleAndImportIntoProject(String fromProject, String toProject, String... titles)
			throws Exception {
		ReqIFDefinition def;
		String pkg;
		List<String> artifacts = new ArrayList<String>();
		for(String title : titles) {
			Artifact artifact = reqifFixture.getArtifact(fromProject, title);
			artifacts.add(artifact.getUrl());
		}
		def = reqifFixture.getDefaultReqIFDefinition(artifacts);
		pkg = reqifFixture.exportPackage(def, fromProject);
		// The export is downloaded and imported into an existing project, so matching artifacts
		// there are updated, not created.
		reqifFixture.downloadPackageAndImport(pkg, fromProject, toProject, true);
	}

	/**
	 * During update, the id attribute of p elements is treated as meta data and differences in it are ignored.
	 * 
	 * The test creates three artifacts whose primary text holds a paragraph with an id attribute,
	 * exports them and imports them into a new project.
	 * In the new project the first artifact gets a different text and the second a different text
	 * with a b xhtml tag inside the paragraph. The third artifact does not vary.
	 * The three artifacts are then exported again and imported into the project that first
	 * exported them.
	 * 
	 * The first two artifacts should be updated, while the third should keep the paragraph id
	 * it was originally created with.
	 */
	@AcceptanceTest
	public void testUpdateIgnoresParagraphAttributeDifferences() throws Exception {
		String project1 = getProject();
		String art1 = createArtifact("art1", "<p id=\"_1001\">foo</p>");
		String art2 = createArtifact("art2", "<p id=\"_1002\">foo</p>");
		String art3 = createArtifact("art3", "<p id=\"_1003\">foo</p>");

		ServerSetupTestCase.ProjectCreationData newProject = exportArtifactsAndImportIntoANewProject(project1, art1, art2, art3);
		String project2 = newProject.projectUrl;
		setPrimaryTextForArtifactWithTitle(project2, "art1", "<p id=\"_1001\">bar</p>");
		setPrimaryTextForArtifactWithTitle(project2, "art2", "<p id=\"_1002\">f<b>oo</b></p>");
		// The import into the new project drops the p id, so art3 has no id here while art1 and
		// art2 are given texts that still carry theirs.
		assertEquals(addOuterXhtmlElementsForPrimaryText("<p>foo</p>"), getPrimaryTextByArtifactTitle(project2, "art3"));

		exportArtifactsByTitleAndImportIntoProject(project2, project1, "art1", "art2", "art3");

		// The reads below resolve against the first project's default configuration, not the one
		// left from the second project.
		setCurrentConfiguration(getDefaultConfiguration(project1));
		// Once the text differs, the update replaces it and the imported text carries no p id.
		assertEquals(addOuterXhtmlElementsForPrimaryText("<p>bar</p>"), getPrimaryText(project1, art1));
		assertEquals(addOuterXhtmlElementsForPrimaryText("<p>f<b>oo</b></p>"), getPrimaryText(project1, art2));
		// art3's text matched in both projects apart from the p id, so the update left it alone
		// and the original id stays.
		assertEquals(addOuterXhtmlElementsForPrimaryText("<p id=\"_1003\">foo</p>"), getPrimaryText(project1, art3));
	}

	/**
	 * Exports a module that references an attribute definition which is deleted afterwards.
	 * 
	 * The test first exports the artifacts of a module that has a 'Status' attribute, then deletes
	 * that attribute definition and exports the module again.
	 * 
	 * The test asserts that the GET on the deleted attribute definition returns 410 Gone.
	 * The test then asserts that the second export still completes.
	 */
	@AcceptanceTest
	public void testExportModuleWithDeletedAttributeReference()
			throws Exception {
		String agileProjectUrl = reqifFixture.getAgileProjectCreateIfNotExist();
		String attrDefToDelete = reqifFixture.fetchTypeByName("Status", agileProjectUrl, getCurrentConfiguration());

		// all of the below is to get a module that has a 'Status' attribute.
		requirementsFixture.setRepository(repository);
		// The query is capped at 512 results; if no module with a Status value is among them, the
		// assert below fails.
		QueryResults queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture
				.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, agileProjectUrl) + "#" + RRMType.ArtifactFormats.Module
				.getName() + "> and jazz:resourceContext=<" + agileProjectUrl + ">", null, null, 512, repository, new RestMethodObject(
						getCurrentConfiguration()));

		String moduleUri = null;
		for (Result result : queryResults.getResults()) {
			assertNotNull(result);
			String candidateUri = result.getBindingByName("resource").getUri();
			RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
			byte[] resource = ResourceServiceClient.getResource(candidateUri, repository, rmo);
			assertEquals(200, rmo.getResponseCode());
			Model model = reqifFixture.getModel(new ByteArrayInputStream(resource));
			Artifact moduleResource = Artifact.fromModel(model, candidateUri);
			// Only a module that holds a value for the attribute makes the later export reference
			// a deleted definition.
			if (moduleResource.getAttributeIfExists(attrDefToDelete) != null) // found a module with an instance of that
																				// attribute definition
			{
				moduleUri = candidateUri;
				break;
			}
		}
		// Without such a module the test would export nothing that refers to the deleted
		// attribute.
		assertNotNull("No modules with Status data found", moduleUri);
		// done finding a module with a 'Status' attribute.

		// now try the export
		ReqIFDefinition defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinition(moduleUri);
		String completedPackageMetadataUri = reqifFixture.exportPackage(defaultReqIFDefinition, agileProjectUrl);
		assertNotNull("ReqIF Package was not properly exported", completedPackageMetadataUri);

		// OK now delete the attribute
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		reqifFixture.doDelete(repository, rmo, attrDefToDelete);
		// The delete must succeed, or the second export would not exercise the deleted reference.
		assertEquals(200, rmo.getResponseCode());
		// can not retrieve it now
		rmo = new RestMethodObject(getCurrentConfiguration());
		// Confirms the definition is gone (410) before the second export runs.
		reqifFixture.doGet(rmo, attrDefToDelete, 410);

		// now export the package again .. make sure you get the full package !
		defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinition(moduleUri);
		// The definition is rebuilt so the export refers to the module as it is after the delete.
		completedPackageMetadataUri = reqifFixture.exportPackage(defaultReqIFDefinition, agileProjectUrl);
		assertNotNull("ReqIF Package was not properly exported", completedPackageMetadataUri);
	}

	// Tests that we only generate one Artifact Format attribute definition
	public void testTypeProliferationOnImport() throws Exception {
		ReqIFFixture.FixtureData fixtureData = reqifFixture
				.createProjectAndImportPackage("SourceSimpleProjectDefn.reqifz",
						true, false);

		// The package creates a single project, so the first created project URL is the one to
		// inspect.
		String projectUrl = fixtureData.createdProjects.get(0);

		// Pause before reading the type system
		think();

		// build the project type system
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder
				.buildProjectTypeSystem(repository, projectUrl,
						getCurrentConfiguration());
		Collection<com.ibm.rdm.fronting.server.common.types.AttributeDefinition> attrDefs = typeSystem
				.attributeDefinitions();


		// There is one counter per built-in attribute title. After the import, each must end at
		// exactly 1, because any extra definition with the same leading title means the import
		// created a duplicate instead of reusing the existing one.
		int numberOfArtifactFormat = 0;
		int numberOfDescription = 0;
		int numberOfPrimaryText = 0;
		int numberOfTitle = 0;
		int numberOfCreator = 0;
		int numberOfContributor = 0;
		int numberOfIdentifier = 0;
		int numberOfModifiedOn = 0;
		int numberOfCreatedOn = 0;
		int numberOfAltSpelling = 0;

		// validate that we have 1 artifact format type only etc
		for (com.ibm.rdm.fronting.server.common.types.AttributeDefinition type : attrDefs) {
			String title = type.getTitle();
			// Each check uses startsWith, so a title that only begins with a prefix also counts
			// toward that prefix. Duplicated copies whose titles carry a suffix are therefore
			// caught. One title can also increment more than one counter if it begins with more
			// than one prefix.
			if (title.startsWith("Artifact Format")) {
				numberOfArtifactFormat++;
			}
			if (title.startsWith("Description")) {
				numberOfDescription++;
			}
			if (title.startsWith("Primary Text")) {
				numberOfPrimaryText++;
			}
			if (title.startsWith("Title")) {
				numberOfTitle++;
			}
			if (title.startsWith("Creator")) {
				numberOfCreator++;
			}
			if (title.startsWith("Contributor")) {
				numberOfContributor++;
			}
			if (title.startsWith("Identifier")) {
				numberOfIdentifier++;
			}
			if (title.startsWith("Modified On")) {
				numberOfModifiedOn++;
			}
			if (title.startsWith("Created On")) {
				numberOfCreatedOn++;
			}
			if (title.startsWith("Alternative Spelling")) {
				numberOfAltSpelling++;
			}
		}

		assertTrue("Should be only one 'Artifact Format' attribute definition",
				numberOfArtifactFormat == 1);
		assertTrue("Should be only one 'Description' attribute definition",
				numberOfDescription == 1);
		assertTrue("Should be only one 'Primary Text' attribute definition",
				numberOfPrimaryText == 1);
		assertTrue("Should be only one 'Title' attribute definition",
				numberOfTitle == 1);
		assertTrue("Should be only one 'Creator' attribute definition",
				numberOfCreator == 1);
		assertTrue("Should be only one 'Contributor' attribute definition",
				numberOfContributor == 1);
		assertTrue("Should be only one 'Identifier' attribute definition",
				numberOfIdentifier == 1);
		assertTrue("Should be only one 'Modified On' attribute definition",
				numberOfModifiedOn == 1);
		assertTrue("Should be only one 'Created On' attribute definition",
				numberOfCreatedOn == 1);
		assertTrue("Should be only one 'Alt Spelling' attribute definition",
				numberOfAltSpelling == 1);

		Collection<ObjectType> objTypes = typeSystem.objectTypes();

		int numberOfModuleTypes = 0;
		int numberOfRequirementTypes = 0;

		// validate that we have 1 module and requirement type only - no proliferation
		for (ObjectType type : objTypes) {
			String title = type.getTitle();

			// Prefix matching again applies here, so a type titled "Module Copy" would also count
			// as a module type.
			if (title.startsWith("Module")) {
				numberOfModuleTypes++;
			}
			if (title.startsWith("Requirement")) {
				numberOfRequirementTypes++;
			}
		}

		// The package defines exactly two object types, so any third type fails here. This check
		// is separate from the per-prefix counts below.
		assertTrue("Package should contain only 2 object types",
				objTypes.size() == 2);
		assertTrue("Should be only one 'Module' object type",
				numberOfModuleTypes == 1);
		assertTrue("Should be only one 'Requirement' object type",
				numberOfRequirementTypes == 1);
	}

	@AcceptanceTest
	/*
	 * Ensure the imported artifact is populated with the foreign ID values.
	 */
	public void testWrappedResourceIsPopulatedWithValues() throws Exception
	{
		reqifFixture.createProjectAndImportPackage("PingPingRM1.reqifz", true, false);
		think();
		
		String name = "dontpanic.jpg";
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		
		// Query resources by title
		QueryResults results = QueryServiceClient.query("dc:title=\"" + name + "\"", null, null, repository, rmo);
		// This takes the first query hit and assumes the title is unique in the repository. An
		// empty result throws here instead of failing an assertion.
		com.ibm.rdm.fronting.server.common.query.Result result = results.getResults().get(0);
		com.ibm.rdm.fronting.server.common.query.Binding url = result.getBindingByName("resource");
			
		Artifact artifact = reqifFixture.getTest().getArtifact(url.getUri(), getCurrentConfiguration());
		Map<String,String> attrValues = reqifFixture.getAttributeValues(artifact);
		// The expected values are the foreign values stored in the imported package, not values
		// produced on this server.
		assertEquals("1135",attrValues.get("ForeignID"));
		assertEquals("alex",attrValues.get("ForeignCreatedBy"));
		assertEquals("2016-11-07T12:08:19.292Z",attrValues.get("ForeignCreatedOn"));
		assertEquals("alex",attrValues.get("ForeignModifiedBy"));
		assertEquals("2016-11-07T12:08:19.292Z",attrValues.get("ForeignModifiedOn"));
	}
	
	
	@AcceptanceTest
	public void testForeignIdIsImportedAsMasterInCleanProject() throws Exception {
		
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		// grab the project URL
		String projectUrl = theProject.projectUrl;
		
		
		reqifFixture.importPackageIntoProject(theProject, "master attribute tests - ForeignID with reqifid ABC.reqif", true, false);

		// fetch mapping
		HashMap<String, MappingValue> map = reqifFixture.retrieveMappingTable(repository,
				projectUrl);
		
		// The mapping table is keyed by reqifid. A missing "ABC" entry yields null, and the next
		// line then throws.
		MappingValue entry = map.get("ABC");
		
		// fetch attribute from server
		com.ibm.rdm.fronting.server.common.types.AttributeDefinition attrDef = getAttribute(projectUrl, entry.getUri());
		
		// assertions
		assertEquals("ReqIF.ForeignID", entry.getMasterAttribute());
		// A master ForeignID attribute is recognised through this sameAs URI rather than through
		// its title.
		assertEquals("http://galbenia.net/ns/rm/dng/attribute#masterForeignId", attrDef.getSameAs());		
	}
	
	
	@AcceptanceTest
	public void testForeignIdIsImportedAsMasterWhenExistingAttibuteHasSameReqifid() throws Exception {
		
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		// grab the project URL
		String projectUrl = theProject.projectUrl;
		
		
		// The first package creates an ordinary attribute with reqifid ABC but no ForeignID. The
		// second must turn that same attribute into the master, so these two imports must stay in
		// this order.
		reqifFixture.importPackageIntoProject(theProject, "master attribute tests - no ForeignID, attribute with reqifid ABC.reqif", true, false);
		reqifFixture.importPackageIntoProject(theProject, "master attribute tests - ForeignID with reqifid ABC.reqif", true, false);

		// fetch mapping
		HashMap<String, MappingValue> map = reqifFixture.retrieveMappingTable(repository,
				projectUrl);
		
		MappingValue entry = map.get("ABC");
		
		// fetch attribute from server
		com.ibm.rdm.fronting.server.common.types.AttributeDefinition attrDef = getAttribute(projectUrl, entry.getUri());
		
		// assertions
		assertEquals("ReqIF.ForeignID", entry.getMasterAttribute());
		assertEquals("http://galbenia.net/ns/rm/dng/attribute#masterForeignId", attrDef.getSameAs());
		// The title check confirms that the existing attribute was reused and renamed, rather than
		// a second attribute being created.
		assertEquals("ForeignID", attrDef.getTitle());
	}
	

	@AcceptanceTest
	public void testForeignIdIsImportedAsMasterWhenExistingParallelAttibuteHasSameReqifid() throws Exception {
		
		ReqIfProjectDescriptor projectDescriptor = reqifFixture.createEmptyProject();
		
		String projectUrl = projectDescriptor.projectUrl;
		
		// Configurations must be enabled before a default configuration can be read or a child
		// stream created.
		enableConfigurations(projectUrl);
		
		String mainStream = getDefaultConfiguration(projectUrl);
		String childStream = createChildConfiguration(projectDescriptor, mainStream);
		
		reqifFixture.uploadAndImport("master attribute tests - no ForeignID, attribute with reqifid ABC.reqif", projectUrl, mainStream, true);
		// The plain attribute exists only in the main stream, and the ForeignID package goes into
		// the child. The attribute must therefore be promoted to master within the child stream.
		reqifFixture.uploadAndImport("master attribute tests - ForeignID with reqifid ABC.reqif", projectUrl, childStream, true);
		
		// fetch mapping
		HashMap<String, MappingValue> map = reqifFixture.retrieveMappingTable(repository,
				projectUrl);
		
		MappingValue entry = map.get("ABC");
		
		// fetch attribute from server
		com.ibm.rdm.fronting.server.common.types.AttributeDefinition attrDef = getAttributeInConfiguration(projectUrl, childStream, entry.getUri());
		
		// assertions
		assertEquals("ReqIF.ForeignID", entry.getMasterAttribute());
		assertEquals("http://galbenia.net/ns/rm/dng/attribute#masterForeignId", attrDef.getSameAs());
		assertEquals("ForeignID", attrDef.getTitle());
	}
		
	
	@AcceptanceTest
	public void testForeignIdIsImportedUsingMasterFromParallelStream() throws Exception {
		
		ReqIfProjectDescriptor projectDescriptor = reqifFixture.createEmptyProject();
		
		String projectUrl = projectDescriptor.projectUrl;
		
		enableConfigurations(projectUrl);
		
		String mainStream = getDefaultConfiguration(projectUrl);
		String childStream = createChildConfiguration(projectDescriptor, mainStream);
		
		reqifFixture.uploadAndImport("master attribute tests - ForeignID with reqifid ABC.reqif", projectUrl, mainStream, true);
		reqifFixture.uploadAndImport("master attribute tests - ForeignID with reqifid DEF.reqif", projectUrl, childStream, true);
		
		// fetch mapping
		HashMap<String, MappingValue> map = reqifFixture.retrieveMappingTable(repository,
				projectUrl);
		
		// ABC is imported into the main stream and DEF into the child stream.
		MappingValue entry1 = map.get("ABC");
		MappingValue entry2 = map.get("DEF");
		
		// assertions
		assertEquals(entry1.getUri(), entry2.getUri());
		assertEquals("ReqIF.ForeignID", entry1.getMasterAttribute());
		
		// Only the reqifid that first created the master records the master attribute. The reusing
		// entry keeps null.
		assertNull(entry2.getMasterAttribute());
	}

	@AcceptanceTest
	public void testImportClearsLegacyForeignIdSameasValues() throws Exception {
		
		ReqIfProjectDescriptor projectDescriptor = reqifFixture.createEmptyProject();
		
		String projectUrl = projectDescriptor.projectUrl;
		
		enableConfigurations(projectUrl);
		
		String mainStream = getDefaultConfiguration(projectUrl);
		String childStream = createChildConfiguration(projectDescriptor, mainStream);
		
		// Use the data with legacy data to import the TEST attribute in the child stream
		reqifFixture.uploadAndImport("master attribute tests - TEST attribute with legacy ForeignID sameas.reqif", projectUrl, childStream, true);
		
		// fetch mapping
		HashMap<String, MappingValue> map = reqifFixture.retrieveMappingTable(repository,
				projectUrl);
		
		// The TEST attribute must exist in the mapping after the first import, otherwise this
		// throws before the ForeignID imports run.
		String testAttrUri = map.get("TEST").getUri();
		
		// Import two foreign ids into the server
		reqifFixture.uploadAndImport("master attribute tests - ForeignID with reqifid ABC.reqif", projectUrl, mainStream, true);
		// These two ForeignID imports establish a master in both streams. Importing into the child
		// stream is what clears the sameAs that the legacy TEST attribute still carries there.
		reqifFixture.uploadAndImport("master attribute tests - ForeignID with reqifid DEF.reqif", projectUrl, childStream, true);
		
		// Verify that the legacy TEST attribute's sameas value got cleared out
		com.ibm.rdm.fronting.server.common.types.AttributeDefinition testAttr = getAttributeInConfiguration(projectUrl, childStream, testAttrUri);
		
		// Null means the legacy sameAs was removed, so the master ForeignID identity now lives
		// only on the real master attribute.
		assertNull(testAttr.getSameAs());
	}
	
	
	private String createChildConfiguration(
			ReqIfProjectDescriptor projectDescriptor,
			String parentConfigurationUrl) throws Exception {
		// The child stream's name is derived from the project name, for example "P1" becomes
		// "P1_CHILDSTREAM".
		return ServerSetupTestCase.createChildConfiguration(repository, parentConfigurationUrl, projectDescriptor.projectName + "_CHILDSTREAM");
	}
	
	private com.ibm.rdm.fronting.server.common.types.AttributeDefinition getAttribute(String projectUrl, String uri) throws Exception {
		TypeFixture typeFixture = new TypeFixture(this, projectUrl);
		return typeFixture.getAttributeDefinition(uri, EXPECT_OK);
	}

	/**
	 * Unlike getAttribute, this reads the definition within a given configuration, which is needed
	 * where streams differ.
	 */
	private com.ibm.rdm.fronting.server.common.types.AttributeDefinition getAttributeInConfiguration(String projectUrl, String configurationUrl, String uri) throws Exception {
		TypeFixture typeFixture = new TypeFixture(this);
		return typeFixture.getAttributeDefinition(projectUrl, configurationUrl, uri, EXPECT_OK);
	}
	
	@AcceptanceTest
	public void testInitialValueNotClearedOnReImport() throws Exception {
		
		ReqIfProjectDescriptor project
			= reqifFixture.createTemplatedProject(6);
		
		// find literist attribute
		ITypeFixture projectFixture = new TypeFixture(this, project.projectUrl);
		String targetAttrDefLocation = findTypeURIByName(projectFixture, "Faction");
		com.ibm.rdm.fronting.server.common.types.AttributeDefinition attrDef = projectFixture.getAttributeDefinition(targetAttrDefLocation, EXPECT_OK);
		List<com.ibm.rdm.fronting.server.common.types.AttributeDefinition.DefaultValue> attDefaults = attrDef.getDefaultValues();
		// This is the baseline: the templated project must start with exactly one default on
		// "Faction". The value is compared after the re-import.
		assertEquals("Incorrect number of initial default values found.", 1, attDefaults.size());
		String originalDefault = attDefaults.get(0).value;
		
		// find module attribute
		String targetModuleDefLocation = findTypeURIByName(projectFixture, "Gestalt");
		ObjectType moduleDef = projectFixture.getObjectType(targetModuleDefLocation, EXPECT_OK);
		PreferredModuleContent prefContent = moduleDef.getPreferredModuleContent();
		// The baseline assumes the module type already has preferred content. A null here throws
		// rather than failing with a message.
		PreferredArtifactTypes prefTypes = prefContent.getPreferredArtifactTypes();		
		assertEquals("Incorrect number of preferred values found.", 1, prefTypes.getArtifactTypes().size());
		String modulePrefType = prefTypes.getArtifactTypes().get(0);
		
		// Find artifacts to export
		Optional<Artifact> artifactInstance = reqifFixture.getArtifactByTitle(project.projectUrl, "Optimus Prime");
		Optional<Artifact> moduleInstance = reqifFixture.getArtifactByTitle(project.projectUrl, "Devastator");
		
		// Guava's Optional.get throws if the title lookup found nothing, so both artifacts must
		// exist in the template.
		ReqIFDefinition reqIfDefinition = reqifFixture.getDefaultReqIFDefinition(new String[] {artifactInstance.get().getUrl(), moduleInstance.get().getUrl()});
		String completedPackageMetadataUri = reqifFixture.performPackageExport(project.projectUrl, reqIfDefinition);
		byte[] exportedPackage = reqifFixture.getReqIFZipFromExportedPackage(completedPackageMetadataUri, project.projectUrl);
		
		// The package is re-imported into the same project it was exported from. Both the default
		// value and the preferred type must survive that re-import.
		reqifFixture.importReqIFZipIntoProject(project.projectUrl, exportedPackage, true);
		
		// find literist attribute
		targetAttrDefLocation = findTypeURIByName(projectFixture, "Faction");
		attrDef = projectFixture.getAttributeDefinition(targetAttrDefLocation, EXPECT_OK);
		attDefaults = attrDef.getDefaultValues();
		assertEquals("Incorrect number of default values found post re-import.", 1, attDefaults.size());
		String postImportDefault = attDefaults.get(0).value;
		assertEquals("Default value has been modified.", originalDefault, postImportDefault);
		
		// find module attribute
		targetModuleDefLocation = findTypeURIByName(projectFixture, "Gestalt");
		moduleDef = projectFixture.getObjectType(targetModuleDefLocation, EXPECT_OK);
		prefContent = moduleDef.getPreferredModuleContent();		
		assertNotNull("Preferred module content not found.", prefContent);
		prefTypes = prefContent.getPreferredArtifactTypes();
		assertEquals("Incorrect number of preferred values found.", 1, prefTypes.getArtifactTypes().size());
		String postImportModulePrefType = prefTypes.getArtifactTypes().get(0);
		assertEquals("Preferred type has been modified.", modulePrefType, postImportModulePrefType);

		
		
	}
	
	@AcceptanceTest
	public void testPreferredContentNotClearedOnRoundtrip() throws Exception {
		
		ReqIfProjectDescriptor awayProject
		= reqifFixture.createEmptyProject();
		
		ReqIfProjectDescriptor project
			= reqifFixture.createTemplatedProject(6);
		
		ITypeFixture projectFixture = new TypeFixture(this, project.projectUrl);
		
		
		// find module attribute
		String targetModuleDefLocation = findTypeURIByName(projectFixture, "Gestalt");
		ObjectType moduleDef = projectFixture.getObjectType(targetModuleDefLocation, EXPECT_OK);
		PreferredModuleContent prefContent = moduleDef.getPreferredModuleContent();
		PreferredArtifactTypes prefTypes = prefContent.getPreferredArtifactTypes();		
		assertEquals("Incorrect number of preferred values found.", 1, prefTypes.getArtifactTypes().size());
		String modulePrefType = prefTypes.getArtifactTypes().get(0);
		
		List<String> artifactList = new ArrayList<String>();
		artifactList.add("Optimus Prime");
		artifactList.add("Devastator");
		
		// The round trip goes through a separate empty project and back. The preferred module
		// content must still hold exactly the same single type afterwards.
		performSimpleRoundTrip_NoEditsInAwayDatabase(reqifFixture, 
				artifactList, project.projectUrl, awayProject.projectUrl);

		// find module attribute
		targetModuleDefLocation = findTypeURIByName(projectFixture, "Gestalt");
		moduleDef = projectFixture.getObjectType(targetModuleDefLocation, EXPECT_OK);
		prefContent = moduleDef.getPreferredModuleContent();		
		assertNotNull("Preferred module content not found.", prefContent);
		prefTypes = prefContent.getPreferredArtifactTypes();
		assertEquals("Incorrect number of preferred values found.", 1, prefTypes.getArtifactTypes().size());
		String postImportModulePrefType = prefTypes.getArtifactTypes().get(0);
		assertEquals("Preferred type has been modified.", modulePrefType, postImportModulePrefType);

	}
	
	
	private String findTypeURIByName(ITypeFixture fixture, String title) throws Exception {
		
		// Types are matched by exact title in the type feed model.
		ResIterator iter = fixture.getTypeFeedModel().listResourcesWithProperty(RRMType.title, title);
		// next throws NoSuchElementException when no type has the title. When several types share
		// the title, the first one returned is used.
		Resource r = iter.next();
		return r.getURI();
	}

	
	@AcceptanceTest
	public void testExportAndImportArtifactWithUserTypeMultivaluedAttribute() throws Exception{

		// The helper creates a project, imports the package, and exports it again. The exported
		// bytes are then imported back below.
		ReqIFFixture.FixtureData returnData = reqifFixture
				.createProjectAndImportPackageThenExportPackage("toTestArtifactWithUserTypeMulitvaluedAttribute.reqifz");
		
		byte[] downloadPackageContents = returnData.reqIFPackageBytes.get(0);
		
		//Import the re-exported package back into the project
		
		reqifFixture.importReqIFZipIntoProject(returnData.createdProjects.get(0),
				downloadPackageContents, true);
		//now get the first imported artifact
		Artifact artifact1 = reqifFixture.getArtifact(returnData.createdProjects.get(0), "Artifact One");
		ObjectType t1 = reqifFixture.getFirstObjectType(artifact1);
		
		Map<String, String> uriTitleMap = reqifFixture.getAttributeUrisAndTitles(t1);

		String typeUri = null;
		
		//Find the 'Owner' type i.e.a user type attribute from the map of URIs and  titles
		
		for(String uri: uriTitleMap.keySet()){
			// Matching ignores case. If several attributes match, the last one in iteration order
			// wins. If none matches, typeUri stays null for the request below.
			if(uriTitleMap.get(uri).equalsIgnoreCase("Owner"))
				typeUri = uri;
		}

		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());

		// query the 'Owner' type rdfxml through rest api
		byte[] resource = ResourceServiceClient.getResource(typeUri, repository,
				rmo);

		Model model = RRMModel.initialiseRRMModel();
		// typeUri is passed as the base URI so that relative references in the returned RDF/XML
		// resolve against the type itself.
		model.read(new ByteArrayInputStream(resource), typeUri);

		//get the resource object for the type
		Resource objectType = model.getResource(typeUri);
		
   	    //get the 'multiValued' property
	    //and make sure that it is set to true.
	         
		Statement stm = objectType.getProperty(model.getProperty(RRMType.NS + "multiValued"));
		// getProperty returns null when the multiValued property is absent, so a missing property
		// surfaces as an exception here rather than a failed assertion.
		assertTrue(" Owner (User type) must be a mulitvalued attribute", stm.getBoolean());
	
	}
	
	
	
	@AcceptanceTest
	public void testModuleAssetFolder() throws Exception {
		
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		// grab the project URL
		String projectUrl = theProject.projectUrl;
		
		reqifFixture.importPackageIntoProject(theProject, "601-base.reqifz", true, false);

		//look for the module M1
		Optional<Artifact> artifactOne = reqifFixture.getArtifactByTitle(projectUrl,"M1");
		String moduleUrl = artifactOne.get().getUrl();
		
		//fetch the module 
		ModuleFixture moduleFixture = new ModuleFixture(this);
		Module module = moduleFixture.getModule(moduleUrl, null);
		
		//fetch the asset folder
		RestMethodObject restMethodObject = new RestMethodObject(getCurrentConfiguration());
		// The module's asset folder is resolved through the requirements repository, not the
		// general repository used elsewhere in these tests.
		com.ibm.rdm.fronting.server.common.folder.Folder folder = FolderServiceClient.getFolder(module.getAssetFolder(),
				requirementsRepository, restMethodObject);
		
		// The asset folder is expected to take the module title followed by " artifacts".
		assertEquals(folder.getTitle(),"M1 artifacts");
	
	}

	/**
	 * Checks that deleting a completed package export also removes its export
	 * history record.
	 */
	@AcceptanceTest
	public void testExportHistory_DeleteRecord() throws Exception {
		ReqIfProjectDescriptor projectInfo = reqifFixture.createTemplatedProject(2);

		Optional<Artifact> module4 = reqifFixture.getArtifactByTitle(projectInfo.projectUrl, "Module4");
		// Module4.get() throws if no artifact has that title, so the templated project must
		// contain Module4.
		ReqIFDefinition def4 = reqifFixture.getDefaultReqIFDefinition(new String[] { module4.get().getUrl() });
		String newReqifMetadata = reqifFixture.performPackageExport(projectInfo.projectUrl, def4);
		reqifFixture.doDelete(newReqifMetadata);
		// After the delete, the lookup must find no definition for this metadata; a non-null value
		// means the history record outlived its export.
		String metadataUrl = reqifFixture.getReqifDefinitionForPackageMetadata(newReqifMetadata);
		
		//WE want null since it won't exist in the history
		assertEquals("Export history was not deleted.", null, metadataUrl);
	}
}
