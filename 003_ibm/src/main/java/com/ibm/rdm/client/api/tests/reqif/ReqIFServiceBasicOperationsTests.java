package com.ibm.rdm.client.api.tests.reqif;

import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.query.SparqlQueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.DataType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfDataType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * A collection of basic ReqIF service tests, these tests are executed within one or more project areas depending on
 * their configuration.
 */

public class ReqIFServiceBasicOperationsTests extends ReqIfAcceptanceTestCase {

    ExtendedReqIFFixture reqifFixture = null;


    /**
     * Only the tests listed here run when this suite is used. Tests not listed, such as the
     * workflow and ForeignID tests, are left out of it.
     */
    public static Test _suite() {
        TestSuite suite = new TestSuite();
        suite.addTest(new ReqIFServiceAcceptanceTests("testSimpleImport_UpdateEnumsWithSameAsValuesPresent"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testSimpleImport_ImportTwoPackagesIntoTheSameProjectArea"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testSimpleImport_ImportD9AndDNGPackagesIntoTheSameProjectArea"));

        suite.addTest(new ReqIFServiceAcceptanceTests("testSimpleImport_ImportD9AndD9eXchangePackagesIntoTheSameProjectArea"));

        suite.addTest(new ReqIFServiceAcceptanceTests("testSimpleImport_ForeignAttributeCount_DOORSPackageInput"));
        suite.addTest(new ReqIFServiceAcceptanceTests("testSimpleImport_ForeignAttributeCount_VendorUnknownPackageInput"));

        suite.addTest(new ReqIFServiceAcceptanceTests("testImportOfArtifactFormatsEnumOnD9RoundtripSucceedsWithoutError"));

        suite.addTest(new ReqIFServiceAcceptanceTests("testPersistedPackageResourceHasCorrectLocationPath"));

        return suite;
    }

    /**
     * Default constructor
     */
    public ReqIFServiceBasicOperationsTests() {
    }

    /**
     * Convenience constructor
     *
     * @param name the test name
     */
    public ReqIFServiceBasicOperationsTests(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        super.setUp();
        // A new fixture is built for each test after the base setup runs, so projects and import
        // data are not shared between tests.
        reqifFixture = new ExtendedReqIFFixture(this);
    }

    /**
     * Tests importing 2 packages in the same project area where the package contains Custom Data Types (Enumerations)
     * defined in the SpecTypes collection but not in the Data Type collection
     *
     * @throws Exception
     */
    @AcceptanceTest
    @MigrationAnnotation
    public void testSimpleImport_UpdateEnumsWithSameAsValuesPresent() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // Import first package
        reqifFixture.importPackageIntoProject(projectA, "Test1.reqifz", true, false);

        // Import second package
        reqifFixture.importPackageIntoProject(projectA, "Test2.reqifz", true, false);

    }

    /**
     * Tests importing 2 packages in the same project area
     *
     * @throws Exception
     */
    @AcceptanceTest
    @MigrationAnnotation
    public void testSimpleImport_ImportTwoPackagesIntoTheSameProjectArea() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // Import first package
        reqifFixture.importPackageIntoProject(projectA, "SimpleDefinition1.reqifz", true, false);

        // Import second package
        reqifFixture.importPackageIntoProject(projectA, "SimpleDefinition2.reqifz", true, false);

    }

    /**
     * Tests importing a DNG package followed by a D9 package in the same project area
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void testSimpleImport_ImportD9AndDNGPackagesIntoTheSameProjectArea() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // Import DNG package
        reqifFixture.importPackageIntoProject(projectA, "TestD9AfterDNG_fromDNG_withUserType.reqifz", true, false);

        // Import D9 package
        reqifFixture.importPackageIntoProject(projectA, "TestD9AfterDNG_fromD9.reqifz", true, false);

    }

    /**
     * Tests importing a mix of D9 and D9 eXchange packages into the same project area, in two different orders across
     * two projects
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void testSimpleImport_ImportD9AndD9eXchangePackagesIntoTheSameProjectArea() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // Import package
        reqifFixture.importPackageIntoProject(projectA, "TestFromD9AndD9eXchange_mod1_eXchange.reqif", true, false);

        // Import package
        reqifFixture.importPackageIntoProject(projectA, "TestFromD9AndD9eXchange_mod2_eXchange.reqif", true, false);

        // Import package
        reqifFixture.importPackageIntoProject(projectA, "TestFromD9AndD9eXchange_mod3_D9.reqif", true, false);

        // Import package
        reqifFixture.importPackageIntoProject(projectA, "TestFromD9AndD9eXchange_mod4_D9.reqif", true, false);

        // new project
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectB = reqifFixture.createProjectData();

        // Import package
        reqifFixture.importPackageIntoProject(projectB, "TestFromD9AndD9eXchange_mod3_D9.reqif", true, false);

        // Import package
        reqifFixture.importPackageIntoProject(projectB, "TestFromD9AndD9eXchange_mod1_eXchange.reqif", true, false);

    }

    /**
     * Checks that each of the five Foreign* attribute definitions is created exactly once
     *
     * @throws Exception
     */
    @AcceptanceTest
    @MigrationAnnotation
    public void testSimpleImport_ForeignAttributeCount_DOORSPackageInput() throws Exception {
        // Each expected attribute name starts with an empty list. A key is then found here only if
        // it was set up in advance, and get would return null for any name not put in this map.
        Map<String, List<Result>> foreignAttributeMap = new HashMap<String, List<Result>>();
        foreignAttributeMap.put("ForeignID", new ArrayList<Result>());
        foreignAttributeMap.put("ForeignCreatedOn", new ArrayList<Result>());
        foreignAttributeMap.put("ForeignModifiedOn", new ArrayList<Result>());
        foreignAttributeMap.put("ForeignModifiedBy", new ArrayList<Result>());
        foreignAttributeMap.put("ForeignCreatedBy", new ArrayList<Result>());

        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // Import package
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectA, "SimpleDefinition1.reqifz", true, false);

        // The project URL is taken from the first created project. The query below is scoped to
        // it, so types from other projects in the repository are not counted.
        String projectUrl = data.createdProjects.get(0);

        // create the query to retrieve the resources of interest
        QueryResults queryResults = QueryServiceClient.query(
                "dc:isPartOf=<" + repository.getTypesUrl() + "> and jazz:resourceContext=<" + projectUrl
                        + "> and dc:title=\"Foreign*\"", new String[] { "dc:title", "rm:matchingProperty" }, null, 10,
                this.repository, new RestMethodObject(this.getCurrentConfiguration()));

        List<Result> results = queryResults.getResults();
        for (Result result : results) {
            String name = result.getBindingByName("title").getLiteral().getContent();
            // Titles are matched by substring rather than equality, and the first branch that
            // matches wins. A title containing two of the names counts only under the earlier one,
            // so this branch order decides which key collects it.
            if (name.contains("ForeignID")) {
                foreignAttributeMap.get("ForeignID").add(result);
            } else if (name.contains("ForeignCreatedOn")) {
                foreignAttributeMap.get("ForeignCreatedOn").add(result);
            } else if (name.contains("ForeignModifiedOn")) {
                foreignAttributeMap.get("ForeignModifiedOn").add(result);
            } else if (name.contains("ForeignModifiedBy")) {
                foreignAttributeMap.get("ForeignModifiedBy").add(result);
            } else if (name.contains("ForeignCreatedBy")) {
                foreignAttributeMap.get("ForeignCreatedBy").add(result);
            }
        }

        // The query matches titles with the Foreign* pattern, so this total covers every
        // Foreign-prefixed type in the project, not only the five keys above. A sixth
        // Foreign-prefixed definition, or a duplicate of one of the five, makes the count differ
        // from 5 even when each map list holds one entry.
        assertEquals(5, queryResults.getTotalResults());

        // Each of the five keys must have exactly one matching result. An empty list means the
        // import did not create that definition, and two or more means it was created twice. Both
        // the total and this per-key check are needed, because five results could still be two
        // copies of one name plus three others.
        for (Map.Entry<String, List<Result>> entry : foreignAttributeMap.entrySet()) {
            List<Result> keyResults = entry.getValue();
            assertEquals(1, keyResults.size());
        }

    }

    @AcceptanceTest
    @MigrationAnnotation
    public void testSimpleImport_ForeignAttributeCount_VendorUnknownPackageInput() throws Exception {
        Map<String, List<Result>> foreignAttributeMap = new HashMap<String, List<Result>>();
        foreignAttributeMap.put("ForeignID", new ArrayList<Result>());
        foreignAttributeMap.put("ForeignCreatedBy", new ArrayList<Result>());
        foreignAttributeMap.put("ForeignCreatedOn", new ArrayList<Result>());
        foreignAttributeMap.put("ForeignModifiedBy", new ArrayList<Result>());

        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // Import package
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectA, "TC1100_E0000_S10_Reference.reqifz", true,
                false);

        String projectUrl = data.createdProjects.get(0);

        // create the query to retrieve the resources of interest
        QueryResults queryResults = QueryServiceClient.query(
                "dc:isPartOf=<" + repository.getTypesUrl() + "> and jazz:resourceContext=<" + projectUrl
                        + "> and dc:title=\"Foreign*\"", new String[] { "dc:title", "rm:matchingProperty" }, null, 10,
                this.repository, new RestMethodObject(this.getCurrentConfiguration()));

        List<Result> results = queryResults.getResults();
        for (Result result : results) {
            String name = result.getBindingByName("title").getLiteral().getContent();
            // ForeignModifiedOn has no branch here. A title containing it is not added to any
            // list, but it still raises the total checked below.
            if (name.contains("ForeignID")) {
                foreignAttributeMap.get("ForeignID").add(result);
            } else if (name.contains("ForeignCreatedOn")) {
                foreignAttributeMap.get("ForeignCreatedOn").add(result);
            } else if (name.contains("ForeignModifiedBy")) {
                foreignAttributeMap.get("ForeignModifiedBy").add(result);
            } else if (name.contains("ForeignCreatedBy")) {
                foreignAttributeMap.get("ForeignCreatedBy").add(result);
            }
        }

        // This package has four Foreign attribute definitions, with no ForeignModifiedOn. That
        // name is therefore absent from both the map and the branches, and the total of 4 would
        // fail if the import created a ForeignModifiedOn type.
        assertEquals(4, queryResults.getTotalResults());

        for (Map.Entry<String, List<Result>> entry : foreignAttributeMap.entrySet()) {
            List<Result> keyResults = entry.getValue();
            assertEquals(1, keyResults.size());
        }

    }

    /**
     * A second import of a D9 round-trip package into the same project must succeed without error on the Artifact
     * Formats enumeration.
     */
    @AcceptanceTest
    @MigrationAnnotation
    public void testImportOfArtifactFormatsEnumOnD9RoundtripSucceedsWithoutError() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // Import first package
        reqifFixture.importPackageIntoProject(projectA, "dummy01.reqifz", true, false);

        // Import second package
        reqifFixture.importPackageIntoProject(projectA, "dummy02.reqifz", true, false);

    }

    @AcceptanceTest
    public void testPersistedPackageResourceHasCorrectLocationPath() throws Exception {

        ReqIFFixture.FixtureData returnData = reqifFixture
                .createProjectAndImportPackageThenExportPackage("DiagramWithMultipleSameImage.reqifz");

        // should be 2 packages exported

        String firstPackageDescriptorUri = returnData.reqIFPackageMetadatas.get(0);
        // Two package descriptors are expected. get(1) throws an exception if the export produced
        // only one.
        String secondPackageDescriptorUri = returnData.reqIFPackageMetadatas.get(1);

        // Both exported package descriptors must be stored under the descriptors path. Each URI is
        // checked on its own, so either one in the wrong place fails the test.
        assertTrue((firstPackageDescriptorUri.contains("/reqif/descriptors/")
                && secondPackageDescriptorUri.contains("/reqif/descriptors/")));

        ReqIfPackage reqifPackage = returnData.reqIFPackages.get(0);

        // The first exported package must hold exactly two spec objects, although the source
        // package refers to the same image more than once.
        assertEquals(2, reqifPackage.getSpecObjects().size());

    }

    /**
     * Tests the import of a package with workflow definitions
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void testWorkFlowDefinitionImport() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // Import package
        reqifFixture.importPackageIntoProject(projectA, "WorkflowDefinition1.reqifz", true, false);

    }

    /**
     * Tests the import of a package with workflow requirements
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void test602WorkFlowDefinitionImport() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // This test only checks that the import completes. Any exception thrown by the fixture
        // fails it.
        reqifFixture.importPackageIntoProject(projectA, "WorkflowReqs.reqifz", true, false);

    }

    /**
     * Tests the import of a package with custom workflow data types that have #SameAs values
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void test603WorkFlowDefinitionImport_CustomWithSameAs() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        reqifFixture.importPackageIntoProject(projectA, "WorkflowCustom603.reqifz", true, false);

    }

    /**
     * Tests the import of a package with custom workflow data types without #SameAs values
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void test603WorkFlowDefinitionImport_CustomNoSameAs() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        reqifFixture.importPackageIntoProject(projectA, "WorkflowCustom603NoSameAs.reqifz", true, false);

    }

    /**
     * Tests the import of a second package with custom workflow data types that have #SameAs values
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void test603WorkFlowDefinitionImport_Package2_CustomWithSameAs() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        reqifFixture.importPackageIntoProject(projectA, "WorkflowCustom603_2.reqifz", true, false);

    }

    /**
     * Tests the import of a second package with custom workflow data types without #SameAs values
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void test603WorkFlowDefinitionImport_Package2_CustomNoSameAs() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        reqifFixture.importPackageIntoProject(projectA, "WorkflowCustom603_2NoSameAs.reqifz", true, false);

    }

    /**
     * Tests the import of the default 604 workflow attribute definitions
     *
     * @throws Exception
     */
    public void test604DefaultWorkFlowAttributeImport() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // This method has no AcceptanceTest annotation, unlike most tests in this class.
        reqifFixture.importPackageIntoProject(projectA, "DefaultWorkFlowDefinition_604.reqifz", true, false);

    }

    /**
     * Tests the import of custom 604 workflow attribute definitions
     *
     * @throws Exception
     */
    public void test604CustomWorkFlowAttributeImport() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        reqifFixture.importPackageIntoProject(projectA, "CustomWorkFlowDefinition_604.reqifz", true, false);

    }

    /**
     * Checks that a package exported from a project with workflow artifacts contains exactly one workflow data type.
     *
     * @throws Exception
     */
    public void disabled_test604WorkflowAttribute_ChecksOnSameAs() throws Exception {
        // Create project data
        ReqIfProjectDescriptor homeProject = reqifFixture.createTemplatedProject(5);

        // list of artifacts we will create in the Home project
        List<String> artifactList = new ArrayList<String>();
        // These two artifact names decide what the generated package contains. The workflow data
        // type count below depends on both being created in the home project.
        artifactList.add("DefaultWorkflowArtifact");
        artifactList.add("DefaultWorkflowModule");

        // Generate and export a package from the home project
        String homePackageUri = generateAndExportReqIFDefinition(reqifFixture, artifactList, homeProject.projectUrl, true);

        ReqIfPackage exportedPackage = reqifFixture.getReqIfPackageClassFromExportedPackage(homePackageUri,
                homeProject.projectUrl);

        Collection<DataType> dataTypes = exportedPackage.getDataTypes();

        int workflowDataTypeCount = 0;

        Iterator<DataType> dataTypeIterator = dataTypes.iterator();

        while (dataTypeIterator.hasNext()) {
            DataType theDataType = dataTypeIterator.next();

            // A data type counts as a workflow type when its SameAs value contains the workflow
            // namespace. Types with no SameAs are skipped before contains is called.
            if (theDataType.getSameAs() != null
                    && theDataType.getSameAs().contains("http://www.ibm.com/xmlns/rdm/workflow")) {
                workflowDataTypeCount++;

            }
        }

        // Exactly one workflow data type is expected, even though two workflow artifacts were
        // generated. A count of two would mean each artifact carried its own copy.
        assertEquals(1, workflowDataTypeCount);
    }

    /**
     * Tests the import of two D9 reqif packages into a new project, the first of which contains an integer datatype on
     * RRDG ForeignID. The second contains a string type on RRDG ForeignID. The RRDG ForeignID datatype should be set to
     * Integer for RM attribute definition in both cases
     *
     * @throws Exception
     */
    public void testForeignID_DataTypeOnReqIFImport_IntegerFirst_StringLater() throws Exception {

        // This stays null until a result row is read. If the query returned no rows, the equality
        // check below would fail against null.
        String ForeignIDDatatype = null;
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // The first package must be the Integer one, since the order of the two imports is what
        // this test checks.
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectA, "ReqIF_Integer_ForeignID_onExport_d9.reqif",
                true, false);

        String projectUrl = data.createdProjects.get(0);

        // query the datatype title of the ForeignID attribute definition
        StringBuilder querySB = new StringBuilder();
        querySB.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
        querySB.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");

        querySB.append("SELECT ?title\n");
        querySB.append("  WHERE {\n");
        // The title is matched exactly, not with a wildcard, so only the attribute definition
        // named ForeignID is selected. Its range is then followed to read the data type title.
        querySB.append("   ?resource dc:title \"ForeignID\".\n");
        querySB.append("   ?resource rm:range ?range.\n");
        querySB.append("   ?range dc:title ?title");
        querySB.append("}");

        QueryResults results = SparqlQueryServiceClient.runQuery(repository, querySB.toString(),
                getCurrentConfiguration(), projectUrl, null);

        assertNotNull(results);
        assertEquals(1, results.getTotalResults());

        // The query returns one row, as asserted above, so the loop keeps the only title. If more
        // rows came back, the last one would win.
        for (Result result : results.getResults()) {
            ForeignIDDatatype = result.getBindingByName("title").getLiteral().getContent();

        }

        // After the first import the ForeignID attribute definition must have an Integer range.
        // This is the baseline that the second import must not change.
        assertEquals("Integer", ForeignIDDatatype);

        //
        // Now import second package which has String type on ReqIF.ForeignID attribute definition
        //
        data = reqifFixture.importPackageIntoProject(projectA, "ReqIF_String_ForeignID_onExport.reqif", true, false);

        // The same query text is reused against the same project URL, so the two results can be
        // compared directly. The project URL comes from the first import; the data returned by the
        // second import is not consulted.
        results = SparqlQueryServiceClient.runQuery(repository, querySB.toString(), getCurrentConfiguration(),
                projectUrl, null);

        assertNotNull(results);
        assertEquals(1, results.getTotalResults());

        for (Result result : results.getResults()) {
            ForeignIDDatatype = result.getBindingByName("title").getLiteral().getContent();

        }

        // The second package declares ForeignID as a String, yet the range must still be Integer.
        // The type set by the first import wins. The single-result check above also makes sure no
        // second ForeignID definition was created alongside it.
        assertEquals("Integer", ForeignIDDatatype);

    }

    /**
     * Tests the import of a String RRDG ForeignID attribute definition type followed by an Integer. The datatype should
     * remain String after the second import
     *
     * @throws Exception
     */
    public void testForeignID_DataTypeOnReqIFImport_StringFirst_IntegerLater() throws Exception {

        String ForeignIDDatatype = null;
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // The String package is imported first here, the reverse of the Integer-first test.
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectA, "ReqIF_String_ForeignID_onExport.reqif",
                true, false);

        String projectUrl = data.createdProjects.get(0);

        // query the datatype title of the ForeignID attribute definition
        StringBuilder querySB = new StringBuilder();
        querySB.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
        querySB.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");

        querySB.append("SELECT ?title\n");
        querySB.append("  WHERE {\n");
        querySB.append("   ?resource dc:title \"ForeignID\".\n");
        querySB.append("   ?resource rm:range ?range.\n");
        querySB.append("   ?range dc:title ?title");
        querySB.append("}");

        QueryResults results = SparqlQueryServiceClient.runQuery(repository, querySB.toString(),
                getCurrentConfiguration(), projectUrl, null);

        assertNotNull(results);
        assertEquals(1, results.getTotalResults());

        for (Result result : results.getResults()) {
            ForeignIDDatatype = result.getBindingByName("title").getLiteral().getContent();

        }

        assertEquals("String", ForeignIDDatatype);

        //
        // Now import second package which has Integer type on ReqIF.ForeignID attribute definition
        //
        data = reqifFixture.importPackageIntoProject(projectA, "ReqIF_Integer_ForeignID_onExport_d9.reqif", true,
                false);

        results = SparqlQueryServiceClient.runQuery(repository, querySB.toString(), getCurrentConfiguration(),
                projectUrl, null);

        assertNotNull(results);
        assertEquals(1, results.getTotalResults());

        for (Result result : results.getResults()) {
            ForeignIDDatatype = result.getBindingByName("title").getLiteral().getContent();

        }

        // This mirrors the Integer-first test. The String range from the first import stays after
        // an Integer package is imported, so neither type overrides the one already present.
        assertEquals("String", ForeignIDDatatype);

    }

    /**
     * An imported integer ForeignID attribute is exported as a single-valued string attribute
     *
     * @throws Exception
     */
    public void testForeignID_Datatype_onReqIFExport() throws Exception {
        ReqIFFixture.FixtureData returnData = reqifFixture
                .createProjectAndImportPackageThenExportPackage("ReqIF_Integer_ForeignID_onExport_d9.reqif");

        ReqIfPackage reqifPackage = returnData.reqIFPackages.get(0);

        // Only the first spec object type of the exported package is inspected. Which type that is
        // depends on the iteration order of the returned collection.
        SpecObjectType specObjectType = reqifPackage.getSpecObjectTypes().iterator().next();

        for (AttributeDefinition ad : specObjectType.getAttributeDefinitions()) {
            // The name match ignores case, and the loop stops at the first match. If no attribute
            // definition is named ReqIF.ForeignID, nothing is asserted and the test passes.
            if (ad.getLongName().equalsIgnoreCase("ReqIF.ForeignID")) {

                // validate it is a string type
                assertEquals(ReqIfDataType.STRING, ad.type);
                assertFalse(ad.isMultiValued());
                // The exported definition must keep a SameAs value ending in identifier. Besides
                // the string type and single value, this is what marks the exported attribute as
                // the ForeignID mapping.
                assertTrue(ad.getSameAs().endsWith("identifier"));

                break;
            }
        }
    }

    /**
     * This package is technically incorrect. It has an attribute definition on resource linked to the RRDG ForeignID
     * datatype
     *
     * @throws Exception
     */
    public void testFailingReqIFPackageWithIncorrectUserAttribute() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // This assigns a static field on the fixture class, so the data directory stays changed
        // for every later test in the same run that reads it.
        ReqIFFixture.REQIF_DATA_DIR = "data/reqif/";

        reqifFixture.importPackageIntoProject(projectA, "PackageWithFailingUserAttribute.reqif", true, false);

    }

    /**
     * Tests importing two packages with the same picture reference into the same project
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void testSimpleModuleUpdateWithPictureArtifact() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // import package with picture reference
        reqifFixture.importPackageIntoProject(projectA, "testPictureModuleImport3.reqifz", true, false);

        // import package with same picture reference
        reqifFixture.importPackageIntoProject(projectA, "testPictureModuleImport4.reqifz", true, false);

    }

    /**
     * Ensures we can import a package with a linked picture followed by a package where the picture is no longer
     * linked, so that the existing picture is removed.
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void testImportPictureModulePictureRemoved() throws Exception {
        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // import package with picture reference
        reqifFixture.importPackageIntoProject(projectA, "testPictureModuleImport1.reqifz", true, false);

        // import package with same picture reference but with missing reference in the SpecObject
        reqifFixture.importPackageIntoProject(projectA, "testPictureModuleImport2.reqifz", true, false);

    }

    /**
     * Convenience test to ensure we can import a package with diagrams
     *
     * @throws Exception if an error occurs
     */
    @AcceptanceTest
    public void testImportOfFailingDiagramEditorPackage() throws Exception {

        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // import package with picture reference
        reqifFixture.importPackageIntoProject(projectA, "PingPingRM1.reqifz", true, false);

        // confirm the image was imported by querying for it by title
        String name = "dontpanic.jpg";

        // The query runs in the new project's configuration, so an image with the same title in
        // another project does not satisfy the check.
        RestMethodObject rmo = new RestMethodObject(projectA.configurationUrl);

        QueryResults queryResults = QueryServiceClient.query("dc:title=\"" + name + "\"", null, null, this.repository,
                rmo);

        // Any number of matches above zero passes. The test proves the image was imported, but not
        // that it was imported only once.
        assertTrue(queryResults.getTotalResults() > 0);
    }

    /**
     * Convenience test to ensure we can import an RRDG package
     *
     * @throws Exception if an error occurs
     */
    @AcceptanceTest
    public void testImportOfFailing_Saved_WrapperResources_Untyped_Package() throws Exception {

        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // Only the completion of the import is checked here.
        reqifFixture.importPackageIntoProject(projectA, "RRDG_REQIF.reqifz", true, false);

    }

    /**
     * Convenience test to ensure we can import a package with integer datatype limits out of bounds
     *
     * @throws Exception if an error occurs
     */
    @AcceptanceTest
    public void testImportPackage_IntegerDatatypeLimitsOutwithBounds() throws Exception {

        // Create project data
        ServerSetupTestCase.ProjectCreationData projectA = reqifFixture.createProjectData();

        // This passes as long as the import finishes without an exception. The stored limits are
        // not checked.
        reqifFixture.importPackageIntoProject(projectA, "IntegerLimits.reqifz", true, false);

    }

}
