package com.ibm.rdm.client.api.tests.migration_doors;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.reqif.ReqIFFixture;
import com.ibm.rdm.client.api.tests.reqif.ReqIfAcceptanceTestCase;
import com.ibm.rdm.client.api.tests.requirements.RequirementFixture;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MigrationAcceptanceTests extends ReqIfAcceptanceTestCase
{

	
      /**
         * Possible RDF types to inspect type lists for
         */
        enum Types { DATATYPES, ATTR_DEFS, SPEC_OBJ_TYPES, LINK_TYPES };
	
	public static final String MIGRATION_DATA_DIR = "data/migration_doors/";
	private static final String SAMEAS = "sameAs";

	private static final String ATTR_DEF_VALUE_FAIL_MESSAGE = "The value for attribute definition %s was incorrect for artifact %s.";
	private static final String ARTIFACT_TYPES_FAIL_MESSAGE = "Imported artifacts and their types do not match the expected.";
	private static final String NO_SINGLE_ENUM_REPORT_MESSAGE = "A single-valued, enumerated attribute could not be found that matches the attribute specified in the migration options for %s.";
	private static final String INV_ATTR_DEF_REPORT_MESSAGE = "An attribute that matches the attribute specified in the migration options for %s was found. ID: %s\\.";
	private final static String ATTR_DEF_VALUE_MULTI_MATCH_MESSAGE = 
		    "The value of the attribute specified in the migration options for %s matched more than one existing artifact type: %s</td></tr>";
	private final static String ATTR_DEF_VALUE_NO_MATCH_MESSAGE = 
		    "The value of the attribute specified in the migration options for %s does not match any existing artifact types: %s";
	private final static String ARTIFACT_NO_TYPE_CHANGE_MESSAGE =
		    "%s type was not changed because it did not match an existing artifact type based on the attribute specified in the migration options for %s.";
	private final static String ARTIFACT_CHANGED_TYPE_MESSAGE =
		    "%s type was changed based on the attribute specified in the migration options for %s.";

        /** fixture for importing packages */
        private ReqIFFixture reqifFixture = null;

        /** fixture for requirements, bound to the test repository */
        private RequirementFixture requirementsFixture = null;

        /** names of the link types the system provides */
        private String[] systemLinkTypes = { "Affected By", "Artifact Term Reference", "Decomposition",
                "Derives Architecture Element", "Elaborated By", "Elaborates", "Embeds", "Extraction", "Implemented By",
                "Link", "References", "Refines Architecture Element", "Satisfy Architecture Element", "Specified By",
                "Specifies", "Synonym", "Trace Architecture Element", "Tracked By", "Validated By" };


	public MigrationAcceptanceTests()
	{
	        super();
	}

	public MigrationAcceptanceTests(String name)
	{
	        super(name);
	}

	/**
	 * Set up the requirements and ReqIF fixtures before each test method
	 */
	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		requirementsFixture = new RequirementFixture(this);
		// The requirements fixture needs the repository that super.setUp() created, so this call
		// must come after it.
		requirementsFixture.setRepository(repository);
		reqifFixture = new ReqIFFixture(this);
	}

	// --------------------------------------------------------------------------------------------
	//   
	//                               Test Cases
	//
	// --------------------------------------------------------------------------------------------
	public void testMigrationImportWithValidPackage() throws Exception
	{
		// Read in migration file data
		byte[] migrationZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/MigrationSimplePackage.migiz");

		// Set up import configuration. Use default configuration but turn on migration
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, getProject());
		// Without migration mode this would be a plain ReqIF import, and the migration-specific
		// handling under test would not run.
		configModel.setIsMigration(true);
		
		// Upload and import package
		String reqIFPackageMetadataUri = reqifFixture.uploadAndImport(
				migrationZip, "MigrationSimplePackage.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, getProject(), true);
		assertNotNull(reqIFPackageMetadataUri);
		
		assertNoErrorsInReport(reqIFPackageMetadataUri, reqifFixture);
	}

	public void testMigrationImportWithInvalidPackage() throws Exception
	{
		// Read in regular reqif file data
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/REQIF-OUTPUT.migiz");

		// Set up import configuration. Use default configuration but turn on migration
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, getProject());
		configModel.setIsMigration(true);
		
		try
		{
			// Upload and import package
			reqifFixture.uploadAndImport(
					reqIfZip, "REQIF-OUTPUT.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, getProject(), true);
			// This runs only if the import returned normally. Because it throws Exception and not
			// AssertionError, the catch below does not swallow it, and the test fails.
			throw new Exception("Error should have been reported by tracker");
		}
		catch (AssertionError e)
		{
			// Only an AssertionError whose message mentions taskCompletionStatus counts as the
			// expected failure. Any other exception propagates and fails the test.
			boolean isExpected = e.getMessage().contains("taskCompletionStatus");
			assertTrue("Tracker should have reported error on taskCompletionStatus: " + e.getMessage(), isExpected);
			// Returning here ends the test as passed once the expected tracker error has been
			// confirmed.
			return;
		}
	}
	
	/**
	 * Imports the M1 package and then the M2-X package with migration turned on.
	 */
	public void testMigration_LinkEndsMissing() throws Exception
	{
	    // Read in M1 and M2-X migration file data
	    byte[] reqIfZip1 = TestDataHelper.getByteArrayFromFile("data/migration_doors/M1.migiz");
	    byte[] reqIfZip2 = TestDataHelper.getByteArrayFromFile("data/migration_doors/M2-X.migiz");

	    // Set up import configuration. Use default configuration but turn on migration
	    ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, getProject());
	    configModel.setIsMigration(true);
	    
            // Upload and import package
            reqifFixture.uploadAndImport(
                            reqIfZip1, "M1.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, getProject(), true);
	    
            // The second package relies on artifacts from the first one, so M1 must be imported
            // first into the same project. The test passes as long as neither import throws or
            // fails its tracker check.
            reqifFixture.uploadAndImport(
                            reqIfZip2, "M2-X.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, getProject(), true);
	}
	
	/**
	 * Imports the M2-T package with migration turned on.
	 */
	public void testMigration_LinkTypeMissing() throws Exception
	{
            // Read in M2-T migration file data
	    byte[] reqIfZip2 = TestDataHelper.getByteArrayFromFile("data/migration_doors/M2-T.migiz");

            // Set up import configuration. Use default configuration but turn on migration
	    ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, getProject());
	    configModel.setIsMigration(true);

            // This test passes only if the import completes; no report or artifacts are inspected.
            reqifFixture.uploadAndImport(
                            reqIfZip2, "M2-T.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, getProject(), true);
	}
	
	
        /**
         * Text attributes in the import should have tabs converted to non-breaking spaces.
         */
        public void testMigrationImportTextWithTabCharacters() throws Exception
        {
                // Read in migration file data
                byte[] migrationZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/MyTabMig.migiz");

                // Set up import configuration. Use default configuration but turn on migration
                ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, getProject());
                configModel.setIsMigration(true);
                
                // Upload and import package
                String reqIFPackageMetadataUri = reqifFixture.uploadAndImport(migrationZip, "MyTabMig.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, getProject(), true);
                assertNotNull(reqIFPackageMetadataUri);
                
                assertNoErrorsInReport(reqIFPackageMetadataUri, reqifFixture);
                
                // check the attribute values against expected
                QueryResults queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact>",
                                new String[] { "rmTypes:queryPrimaryText" }, null, 512, repository, createProjectContextRMO(getProject()));
                List<String> artifactPrimaryTextList = new ArrayList<String>();
                for (Result result : queryResults.getResults())
                {
                        // Assumes every artifact has a primary-text binding with a literal; one
                        // without it would cause a NullPointerException here.
                        String pText = result.getBindingByName("queryPrimaryText").getLiteral().getContent();
                        artifactPrimaryTextList.add(pText);
                }
                // assert cases where there were tabs between words
                assertTrue(artifactPrimaryTextList.contains("<div xmlns=\"http://www.w3.org/1999/xhtml\">sometext&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;textafterMiddleTab</div>"));
                // assert cases where there were double tabs
                assertTrue(artifactPrimaryTextList.contains("<div xmlns=\"http://www.w3.org/1999/xhtml\">&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;DoubleTab</div>"));
                // assert cases where there were single tabs
                assertTrue(artifactPrimaryTextList.contains("<div xmlns=\"http://www.w3.org/1999/xhtml\">&#160;&#160;&#160;&#160;SingleTab</div>"));
        }

        /**
         * Importing data which contains various D9 tables in Rich Text attributes.
         */
        public void testMigrationImportOfD9Tables() throws Exception
        {
                // Read in migration file data
                byte[] migrationZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/tables.migiz");

                // Set up import configuration. Use default configuration but turn on migration
                ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, getProject());
                configModel.setIsMigration(true);
                
                // Upload and import package
                String reqIFPackageMetadataUri = reqifFixture.uploadAndImport(migrationZip, "tables.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, getProject(), true);
                assertNotNull(reqIFPackageMetadataUri);
                
                assertNoErrorsInReport(reqIFPackageMetadataUri, reqifFixture);
        }

    @AcceptanceTest
    public void testNewAndExistingAttributeDatatypeAfterImport() throws Exception
    {        
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("dataTypeTest1.reqif", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);
        // Waits before querying, because the types created by the import may not be queryable
        // right away.
        think();
        List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Mapping", "Text", "DOORS URI" }));
        // The built-in data types are included in the expected list because checkTypes compares
        // against every data type in the project.
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, null, projectUrl);

        Project project = getProjectByUrl(projectUrl);
        // The second package goes into the same project, so the expected list below is the first
        // list plus the newly added types. Existing types must not be duplicated.
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "dataTypeTest2.reqif",
                true, true);
        // check after import
        List<String> expectedTypeNamesAfterSecondImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Mapping", "Text", "TableCellAlign",
                "TableEdgeType", "TableType", "UserTypeDate", "UserTypeEnum", "UserTypeInteger", "UserTypeName", "UserTypeReal", "UserTypeString",
                "UserTypeText", "DOORS URI" }));
        // "DOORS URI" appears in both lists, so the second import must reuse it and not create a
        // copy.
        checkTypes(expectedTypeNamesAfterSecondImport, Types.DATATYPES, null, projectUrl);
    }
    
    @AcceptanceTest
    public void testUploadSameMigrationTwice() throws Exception
    {
        uploadSameMigizTwice("_migrationAttrDefs.xml");
    }
    
    /**
     * Imports the same file twice into one project. It records the types after the first import so
     * the second import's report can be checked against them, then returns the project URL.
     */
    private String uploadSameMigizTwice(String migizFile) throws Exception
    {
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage(migizFile, true, true);
        String projectUrl = fixtureData.createdProjects.get(0);
        //check after first migration
        think();
        // Captures the data types produced by the first import. checkReport then expects each of
        // them to be reported as matched on the second import.
        Map<String, String> dataTypes = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeType>", new String[] { "owl:sameAs", "OPTIONAL owl:sameAs" }, null);

        Map<String, String> attributeDefinitions = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", new String[] { "owl:sameAs", "OPTIONAL owl:sameAs" }, null);

        Map<String, String> specObjTypes = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/ObjectTypes>", new String[] { "owl:sameAs", "OPTIONAL owl:sameAs" }, null);

        Map<String, String> linkTypes = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/LinkTypes>", new String[] { "owl:sameAs", "OPTIONAL owl:sameAs" }, null);
        
        //upload the same miz file second time
        Project project = getProjectByUrl(projectUrl);
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), migizFile,
                  true, true);
        //check the report
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        checkReport(report, dataTypes, "Data Types", "Data Type matches existing system type"); 
        //accept alternatives for attribute definitions
        checkReport(report, attributeDefinitions, "Attribute Definitions", "Attribute Definition matches existing type", "Attribute Definition matches existing system type", "Attribute Definition matches existing global type", "Type unchanged; ignoring.", "Attribute Definition unchanged; ignoring.");
        checkReport(report, specObjTypes, "Object Types", "Type unchanged; ignoring.");  
        // Link types are checked under the "Object Types" section with an import message, not an
        // "unchanged" one.
        checkReport(report, linkTypes, "Object Types", "Successfully imported Link Type");  
        return projectUrl;
    }
    
    @AcceptanceTest
    public void testMigrationBoundsMatching() throws Exception
    {
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationBounds1.reqif", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);
        think();
        List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "MyIntBounds", "MyRealBounds", "MyRealNoBounds" }));
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, null, projectUrl);
        
        //import same project again
        Project project = getProjectByUrl(projectUrl);
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "migrationBounds2.reqif",
                true, true);
        // The second bounds package must match the existing types, so the expected set stays
        // unchanged.
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, null, projectUrl);
        
        //import different same project again
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "migrationBounds3.reqif",
                true, true);
        List<String> expectedTypeNamesAfterDifferingImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "MyIntBounds", "MyRealBounds", "MyRealNoBounds", 
                "MyIntBounds 2", "MyRealBounds 2"}));
        checkTypes(expectedTypeNamesAfterDifferingImport, Types.DATATYPES, null, projectUrl);
    }
    
    @AcceptanceTest
    public void testMigrationEnumMatching() throws Exception
    {
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationEnums1.reqif", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);
        think();
        List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "MyEnum", "MyEnum 2", "MyEnum 3", "MyEnum 4444", "MyEnumType" }));
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, null, projectUrl);
        
        //import same project again
        Project project = getProjectByUrl(projectUrl);
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "migrationEnums2.reqif",
                true, true);
        // Enums identical to the existing ones are reused, so the type set must not grow.
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, null, projectUrl);
        
     // import different same project again
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "migrationEnums3.reqif",
                true, true);
        List<String> expectedTypeNamesAfterDifferingNamesImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "MyEnum", "MyEnum 2", "MyEnum 3", "MyEnum 4444", "MyEnumType",
                "MyEnum 1", "MyEnum 4", "MyEnum 77", "MyEnum 999", "MyEnumType 1"}));
        checkTypes(expectedTypeNamesAfterDifferingNamesImport, Types.DATATYPES, null, projectUrl);
        
        // import different same project again with different entries
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "migrationEnums4.reqif",
                true, true);
        List<String> expectedTypeNamesAfterDifferingEntryImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "MyEnum", "MyEnum 2", "MyEnum 3", "MyEnum 4444", "MyEnumType",
                "MyEnum 1", "MyEnum 4", "MyEnum 77", "MyEnum 999", "MyEnumType 1",
                "MyEnum 5", "MyEnum 2 2", "MyEnum 3 2", "MyEnum 4444 2", "MyEnumType 2"}));
        checkTypes(expectedTypeNamesAfterDifferingEntryImport, Types.DATATYPES, null, projectUrl);
    }
    
    
    @AcceptanceTest
    public void testMigrationMatchingRenamedExistingType() throws Exception
    {
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationNames1.reqif", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);
        think();
        List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "MyEnum", "MyEnum 2", "MyEnum 543553", "MyInt", "MyInt 2",
                "MyInt 9889", "MyReal", "MyReal 2", "MyReal 2323" }));
        Map<String, String> dataTypes = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeType>", new String[] { "dc:title", "owl:sameAs", "OPTIONAL owl:sameAs" }, null);
        List<String> existingNames = new ArrayList<String>(dataTypes.values());
        // Both lists are sorted before the comparison because the query gives no order and
        // equality between lists depends on order.
        Collections.sort(existingNames);
        // The expected list is sorted in place, which is why it is built as a mutable ArrayList
        // and not a fixed-size view.
        Collections.sort(expectedTypeNamesAfterImport);
        assertEquals(expectedTypeNamesAfterImport, existingNames);
        
        //import same project again
        Project project = getProjectByUrl(projectUrl);
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "migrationNames2.reqif",
                true, true);
        // This list is identical to the one after the first import: re-importing with renamed
        // types must add no new data types.
        List<String> expectedTypeNamesAfterDifferingImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "MyEnum", "MyEnum 2", "MyEnum 543553", "MyInt", "MyInt 2",
                "MyInt 9889", "MyReal", "MyReal 2", "MyReal 2323"}));
        dataTypes = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeType>", new String[] { "dc:title", "owl:sameAs", "OPTIONAL owl:sameAs" }, null);
        existingNames = new ArrayList<String>(dataTypes.values());
        Collections.sort(existingNames);
        Collections.sort(expectedTypeNamesAfterDifferingImport);
        assertEquals(expectedTypeNamesAfterDifferingImport,existingNames);
        
        Map<String, String> attributesNames = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", new String[] {"dc:title", "owl:sameAs", "OPTIONAL owl:sameAs"}, null); 
        Map<String,String> attributesTypes = getResourcesURI(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", new String[] { "dc:title", "rm:range" }, null, "range");
        // Looks up the URIs of the attributes created by the second import. If a name is not
        // found, the list comes back shorter and the size check below fails.
        List<String> attrURIs = getURIsFromNames(attributesNames,"MyNewAttrThatPointsAtMyEnum", "MyNewAttrThatPointsAtMyInt", "MyNewAttrThatPointsAtMyReal");
        //check size
        assertEquals(attrURIs.size(),3);
        // These "2" variants are the renamed types that the existing types were expected to match.
        // The attributes from the second import must point at them.
        List<String> typesToCheck = getURIsFromNames(dataTypes, "MyEnum 2", "MyInt 2", "MyReal 2");
        for(String attrURI : attrURIs) {
            // Each attribute's range must be one of the "2"-suffixed types, and remove() consumes
            // it, so no two attributes may share a range. A false result means the range was wrong
            // or already claimed.
            assertTrue(typesToCheck.remove(attributesTypes.get(attrURI)));
        }
        // Three attributes consume three types, so the list must end empty. Anything left over
        // means a type was never pointed at by any attribute.
        assertTrue(typesToCheck.isEmpty());
        
    }
    
}
