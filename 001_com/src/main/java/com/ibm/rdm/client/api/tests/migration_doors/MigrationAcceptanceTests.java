/*
 * Acceptance tests that upload requirements-interchange packages to a test server and then check
 * what the import created: data types, attribute definitions, artifact and link types, the type
 * and attribute values of each artifact, links, folders and the HTML import report. Nearly all of
 * them set the migration flag. setUp builds new requirements and ReqIF fixtures before each test.
 * A test then creates or reuses a project, imports one or more packages into it through
 * reqifFixture, and passes the project URL to the private helpers at the end of the class. Those
 * helpers turn query results into sorted title lists or title-to-type maps for exact comparison,
 * and search named report sections for fixed sentences or regular expressions built from
 * Artifact_Module text. checkProgress instead drives the import over raw HTTP and polls the task
 * tracker, asserting that the reported percentage never falls.
 */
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
import java.util.HashMap;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import java.util.regex.Pattern;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.tests.reqif.ExtendedReqIFFixture;
import com.ibm.rdm.client.api.tests.reqif.ReqIfProjectDescriptor;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase.ProjectCreationData;
import com.ibm.rdm.client.api.tests.reqif.ReqIFFixture.FixtureData;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.fronting.server.common.folder.ContainedFolder;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.tasks.TaskModel;
import com.ibm.rdm.fronting.server.exception.RRSException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;

/**
 * The test methods use inherited members such as repository, getProject, getProjectByUrl,
 * getReport, getReportSection, getResourcesTitles, checkReport and checkReportSummary. The private
 * helpers near the end of the class add the comparisons that many tests share, so a change to a
 * report sentence or a query usually belongs in one helper rather than in each test.
 */
public class MigrationAcceptanceTests extends ReqIfAcceptanceTestCase
{

	
      /**
         * Possible RDF types to inspect type lists for
         */
        enum Types { DATATYPES, ATTR_DEFS, SPEC_OBJ_TYPES, LINK_TYPES };
	
	/**
	 * Directory prefix under which the package files read through TestDataHelper lie. The tests
	 * and importAndCheckFoldersAndArtifacts write the same prefix as a literal in each path, so
	 * moving the data means changing those literals as well.
	 */
	public static final String MIGRATION_DATA_DIR = "data/migration_doors/";
	/**
	 * Exclusion value that tests pass as a literal to the queryExclude argument of checkTypes and
	 * getResourcesTitles. Where it is passed, the expected lists hold only the package's own
	 * types. Built-in names such as "Title" or the nineteen system link types then never appear,
	 * while the calls that pass null list them.
	 */
	private static final String SAMEAS = "sameAs";

	/**
	 * Format for a wrong attribute value. The first %s takes the attribute definition URI from the
	 * project type system and the second takes the artifact's resource URI. The attribute-value
	 * loops in the tests build this same sentence inline as the assertion message.
	 */
	private static final String ATTR_DEF_VALUE_FAIL_MESSAGE = "The value for attribute definition %s was incorrect for artifact %s.";
	/**
	 * Text of the assertion in checkArtifactsTypes, which fires when the map of artifact titles to
	 * type titles differs from the expected map in any key or value.
	 */
	private static final String ARTIFACT_TYPES_FAIL_MESSAGE = "Imported artifacts and their types do not match the expected.";
	/**
	 * The %s takes an Artifact_Module value, whose toString gives "artifacts" or "modules". The
	 * tests format the same sentence inline and pass it to checkReportSummary; for example, it
	 * ends "migration options for artifacts." when the chosen artifact attribute does not exist in
	 * the package.
	 */
	private static final String NO_SINGLE_ENUM_REPORT_MESSAGE = "A single-valued, enumerated attribute could not be found that matches the attribute specified in the migration options for %s.";
	/**
	 * Used as a regular expression. The second %s takes the ReqIF id, and the doubled backslash
	 * leaves \. in the pattern, so the closing full stop matches only a literal dot.
	 * checkReportInvalidAttrDefFound builds the same text and searches the Summary section with
	 * it.
	 */
	private static final String INV_ATTR_DEF_REPORT_MESSAGE = "An attribute that matches the attribute specified in the migration options for %s was found. ID: %s\\.";
	/**
	 * Also used as a regular expression. The trailing </td></tr> forces the artifact-type value to
	 * be the last text in its table cell, so a pattern for "Type a" cannot be found inside "Type
	 * ab". checkReportMultipleSpecObjTypeMatch formats the same text with the section kind and one
	 * value.
	 */
	private final static String ATTR_DEF_VALUE_MULTI_MATCH_MESSAGE = 
		    "The value of the attribute specified in the migration options for %s matched more than one existing artifact type: %s</td></tr>";
	/**
	 * This pattern has no closing markup, so in checkReportNoSpecObjTypeMatch the value acts as a
	 * prefix: a pattern for "Type b" is also found in a line that reads "Type b_mod1".
	 */
	private final static String ATTR_DEF_VALUE_NO_MATCH_MESSAGE = 
		    "The value of the attribute specified in the migration options for %s does not match any existing artifact types: %s";
	/**
	 * The first %s is "This module's" or "The artifact" and the second is the Artifact_Module
	 * text. For an artifact the sentence starts "The artifact type was not changed because it did
	 * not match". checkReportArtifactNoMatch looks for it with String.contains, not as a pattern.
	 */
	private final static String ARTIFACT_NO_TYPE_CHANGE_MESSAGE =
		    "%s type was not changed because it did not match an existing artifact type based on the attribute specified in the migration options for %s.";
	/**
	 * Counterpart of the sentence above for a type that did change. checkReportArtifactChangedType
	 * formats it the same way, for example "This module's type was changed based on the attribute
	 * specified in the migration options for modules."
	 */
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
		// The superclass set-up runs first, so that what it prepares, including the repository
		// given to the requirements fixture below, is in place before either fixture is built.
		super.setUp();
		// A new fixture is built for each test and owned by this test case, so no requirement
		// state carries over from the previous test method.
		requirementsFixture = new RequirementFixture(this);
		// Binds the fixture to the test repository. The type-system tests later ask it for
		// artifact attribute values using resource and attribute definition URIs from that
		// repository.
		requirementsFixture.setRepository(repository);
		// The ReqIF fixture performs every upload, import, project creation and report lookup in
		// the tests below, and it also counts query results and reads links.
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
		// Turns the default import configuration into a migration import.
		// testPackageWithFatalError shows that the server reports an error when this flag
		// disagrees with the way the package itself is marked.
		configModel.setIsMigration(true);
		
		// Upload and import package
		String reqIFPackageMetadataUri = reqifFixture.uploadAndImport(
				migrationZip, "MigrationSimplePackage.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, getProject(), true);
		// The package metadata URI is what the report lookup needs. The final true passed above
		// sits in the position that importAndCheckFoldersAndArtifacts fills with its
		// assertNoErrors argument.
		assertNotNull(reqIFPackageMetadataUri);
		
		// Reads the import report through the package metadata and asserts that it records no
		// errors. A package that imports but logs errors in its report still fails here.
		assertNoErrorsInReport(reqIFPackageMetadataUri, reqifFixture);
	}

	public void testMigrationImportWithInvalidPackage() throws Exception
	{
		// Read in regular reqif file data
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/REQIF-OUTPUT.migiz");

		// Set up import configuration. Use default configuration but turn on migration
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, getProject());
		// Same migration configuration as the valid case. Only the package content differs, and
		// that content is expected to make the import task fail.
		configModel.setIsMigration(true);
		
		// The fixture reports the failed import task by throwing an AssertionError, so the
		// expected outcome is caught here instead of being read from a return value.
		try
		{
			// Upload and import package
			reqifFixture.uploadAndImport(
					reqIfZip, "REQIF-OUTPUT.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, getProject(), true);
			// Reached only if the import succeeded. A plain Exception is not caught by the
			// AssertionError handler below, so the test then ends in error with this message.
			throw new Exception("Error should have been reported by tracker");
		}
		catch (AssertionError e)
		{
			// The failure must name the tracker's taskCompletionStatus. An AssertionError with any
			// other message makes the assertion below fail, so an unrelated failure is not
			// accepted.
			boolean isExpected = e.getMessage().contains("taskCompletionStatus");
			assertTrue("Tracker should have reported error on taskCompletionStatus: " + e.getMessage(), isExpected);
			// Returning from the handler ends the test as passed, since nothing follows the try
			// block.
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
	    // Both packages are read before either import runs, so a missing data file fails the test
	    // before the project changes.
	    byte[] reqIfZip2 = TestDataHelper.getByteArrayFromFile("data/migration_doors/M2-X.migiz");

	    // Set up import configuration. Use default configuration but turn on migration
	    ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, getProject());
	    // One configuration model serves both imports below, and both go into the project returned
	    // by getProject.
	    configModel.setIsMigration(true);
	    
            // Upload and import package
            reqifFixture.uploadAndImport(
                            reqIfZip1, "M1.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, getProject(), true);
	    
            // M2-X goes into the same project right after M1. The test has no explicit checks, so
            // it passes when both calls return without the fixture raising on an import error.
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
	    // Imports M2-T alone into the test project, without the M1 package that the previous test
	    // loads first.
	    configModel.setIsMigration(true);

            // As in the previous test, the only check is that the fixture accepts the import
            // without error.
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
                // Migration flag on, as in the other single-package tests. The checks that follow
                // look at both the report and the converted artifact text.
                configModel.setIsMigration(true);
                
                // Upload and import package
                String reqIFPackageMetadataUri = reqifFixture.uploadAndImport(migrationZip, "MyTabMig.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, getProject(), true);
                // There is no report to read without a metadata URI, so this null check comes
                // before assertNoErrorsInReport.
                assertNotNull(reqIFPackageMetadataUri);
                
                // A clean report is required before the text comparison, so an import that logs
                // conversion errors fails here rather than in the string checks.
                assertNoErrorsInReport(reqIFPackageMetadataUri, reqifFixture);
                
                // check the attribute values against expected
                QueryResults queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact>",
                                new String[] { "rmTypes:queryPrimaryText" }, null, 512, repository, createProjectContextRMO(getProject()));
                // Collects the primary text of every artifact in the test project as an XHTML
                // string. The query selects rmTypes:queryPrimaryText, which comes back under the
                // binding name queryPrimaryText read below.
                List<String> artifactPrimaryTextList = new ArrayList<String>();
                // The assertions after the loop show each tab turned into four &#160; entities:
                // the single-tab text starts with four, and the double-tab text starts with eight.
                for (Result result : queryResults.getResults())
                {
                        // Takes the literal content of the binding. The assertions compare whole
                        // strings, so each expected entry must equal one artifact's text exactly,
                        // including the div wrapper and its namespace.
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
                // Same migration configuration as the other single-package tests. Here the package
                // holds tables inside rich-text attributes.
                configModel.setIsMigration(true);
                
                // Upload and import package
                String reqIFPackageMetadataUri = reqifFixture.uploadAndImport(migrationZip, "tables.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, getProject(), true);
                assertNotNull(reqIFPackageMetadataUri);
                
                // Only a successful import and an error-free report are checked; the converted
                // table markup is not compared.
                assertNoErrorsInReport(reqIFPackageMetadataUri, reqifFixture);
        }

    /**
     * Imports dataTypeTest1 into a new project, then dataTypeTest2 into that same project, and
     * requires the exact set of data type titles after each step. There are 14 titles at first and
     * 24 after the second package adds ten more, so an import that drops or duplicates a type
     * fails.
     */
    @AcceptanceTest
    public void testNewAndExistingAttributeDatatypeAfterImport() throws Exception
    {        
        // createdProjects holds the projects the fixture made for this import, and index 0 is the
        // one the package went into.
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("dataTypeTest1.reqif", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);
        think();
        List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Mapping", "Text", "DOORS URI" }));
        // DATATYPES queries AttributeType resources. With no exclusion the list also holds the
        // built-in types such as Boolean, String and User.
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, null, projectUrl);

        // ProjectCreationData needs the project name as well as its URL, so the project is looked
        // up by URL first.
        Project project = getProjectByUrl(projectUrl);
        // The second package goes into the same project. The third ProjectCreationData argument is
        // null in every such call in this class.
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "dataTypeTest2.reqif",
                true, true);
        // check after import
        List<String> expectedTypeNamesAfterSecondImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Mapping", "Text", "TableCellAlign",
                "TableEdgeType", "TableType", "UserTypeDate", "UserTypeEnum", "UserTypeInteger", "UserTypeName", "UserTypeReal", "UserTypeString",
                "UserTypeText", "DOORS URI" }));
        // The ten extra titles include the table and user types from the second package. The 14
        // titles from the first import must all still be present.
        checkTypes(expectedTypeNamesAfterSecondImport, Types.DATATYPES, null, projectUrl);
    }
    
    /**
     * Runs uploadSameMigizTwice on the attribute-definitions package. All checks happen inside
     * that helper, and the project URL it returns is not needed here.
     */
    @AcceptanceTest
    public void testUploadSameMigrationTwice() throws Exception
    {
        uploadSameMigizTwice("_migrationAttrDefs.xml");
    }
    
    /**
     * Shared by two tests. It imports a package into a new project, takes snapshots of four kinds
     * of types, imports the same file again, and checks that the second report names each
     * snapshotted type with one of the accepted messages. It returns the project URL so that a
     * caller can run further checks on the same project.
     */
    private String uploadSameMigizTwice(String migizFile) throws Exception
    {
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage(migizFile, true, true);
        String projectUrl = fixtureData.createdProjects.get(0);
        //check after first migration
        think();
        // The select list carries owl:sameAs twice, once plain and once OPTIONAL. The map is taken
        // before the second import so that checkReport below compares against the state the first
        // import left.
        Map<String, String> dataTypes = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeType>", new String[] { "owl:sameAs", "OPTIONAL owl:sameAs" }, null);

        // Same query shape for attribute definitions. This map later goes to the Attribute
        // Definitions section check, which accepts five different messages.
        Map<String, String> attributeDefinitions = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", new String[] { "owl:sameAs", "OPTIONAL owl:sameAs" }, null);

        // Object types taken from the first import. Their section must report them as unchanged
        // after the second import.
        Map<String, String> specObjTypes = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/ObjectType>", new String[] { "owl:sameAs", "OPTIONAL owl:sameAs" }, null);

        // Link types taken from the first import. They are checked under the "Object Types"
        // section name with the import success message.
        Map<String, String> linkTypes = getResources(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/LinkType>", new String[] { "owl:sameAs", "OPTIONAL owl:sameAs" }, null);
        
        //upload the same miz file second time
        Project project = getProjectByUrl(projectUrl);
        // Same file into the same project, so every type in the package already exists there. The
        // report checks below depend on that.
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), migizFile,
                  true, true);
        //check the report
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        // The report comes from the second import's package metadata, because fixtureData was
        // reassigned above.
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        // Each checkReport call takes the report, a snapshot map, a section name and one or more
        // accepted messages. Data types must be reported as matching an existing system type.
        checkReport(report, dataTypes, "Data Types", "Data Type matches existing system type"); 
        //accept alternatives for attribute definitions
        checkReport(report, attributeDefinitions, "Attribute Definitions", "Attribute Definition matches existing type", "Attribute Definition matches existing system type", "Attribute Definition matches existing global type", "Type unchanged; ignoring.", "Attribute Definition unchanged; ignoring.");
        // Object types that already exist must be reported as unchanged and ignored.
        checkReport(report, specObjTypes, "Object Types", "Type unchanged; ignoring.");  
        // Link types use the success message even though they already exist, and they are searched
        // in the same section as the object types.
        checkReport(report, linkTypes, "Object Types", "Successfully imported Link Type");  
        // Returned so that testMigrationSpecObjTypesAfterRepeatedImport can query the project that
        // was imported twice.
        return projectUrl;
    }
    
    /**
     * Three imports of bounds packages into one project. The second package leaves the 15 data
     * type titles unchanged, and the third adds "MyIntBounds 2" and "MyRealBounds 2" for 17.
     * Throughout these tests, a " 2" suffix marks a second type created next to an existing one
     * with the same base name.
     */
    @AcceptanceTest
    public void testMigrationBoundsMatching() throws Exception
    {
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationBounds1.reqif", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);
        think();
        List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "MyIntBounds", "MyRealBounds", "MyRealNoBounds" }));
        // The 15 titles are the twelve built-in ones plus MyIntBounds, MyRealBounds and
        // MyRealNoBounds.
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, null, projectUrl);
        
        //import same project again
        Project project = getProjectByUrl(projectUrl);
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "migrationBounds2.reqif",
                true, true);
        // Reusing the same list is fine even though checkTypes sorted it in place in the previous
        // call, because checkTypes sorts both lists again before comparing.
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, null, projectUrl);
        
        //import different same project again
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "migrationBounds3.reqif",
                true, true);
        List<String> expectedTypeNamesAfterDifferingImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "MyIntBounds", "MyRealBounds", "MyRealNoBounds", 
                "MyIntBounds 2", "MyRealBounds 2"}));
        // The two " 2" titles are new types. The earlier ones must remain, so the third package
        // may not change an existing type in place.
        checkTypes(expectedTypeNamesAfterDifferingImport, Types.DATATYPES, null, projectUrl);
    }
    
    /**
     * Four enum packages into one project, with 17 titles after the first import and after the
     * second. The third import adds five more for 22, and the fourth adds another five for 27.
     */
    @AcceptanceTest
    public void testMigrationEnumMatching() throws Exception
    {
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationEnums1.reqif", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);
        think();
        List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "MyEnum", "MyEnum 2", "MyEnum 3", "MyEnum 4444", "MyEnumType" }));
        // The 17 titles are the twelve built-in ones plus five enum types.
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, null, projectUrl);
        
        //import same project again
        Project project = getProjectByUrl(projectUrl);
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "migrationEnums2.reqif",
                true, true);
        // The second package leaves the 17 titles unchanged, so none of its enum types creates a
        // new one.
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, null, projectUrl);
        
     // import different same project again
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "migrationEnums3.reqif",
                true, true);
        List<String> expectedTypeNamesAfterDifferingNamesImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "MyEnum", "MyEnum 2", "MyEnum 3", "MyEnum 4444", "MyEnumType",
                "MyEnum 1", "MyEnum 4", "MyEnum 77", "MyEnum 999", "MyEnumType 1"}));
        // The five added names carry other number suffixes, such as "MyEnum 77" and "MyEnumType
        // 1", rather than a " 2" copy.
        checkTypes(expectedTypeNamesAfterDifferingNamesImport, Types.DATATYPES, null, projectUrl);
        
        // import different same project again with different entries
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "migrationEnums4.reqif",
                true, true);
        List<String> expectedTypeNamesAfterDifferingEntryImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "MyEnum", "MyEnum 2", "MyEnum 3", "MyEnum 4444", "MyEnumType",
                "MyEnum 1", "MyEnum 4", "MyEnum 77", "MyEnum 999", "MyEnumType 1",
                "MyEnum 5", "MyEnum 2 2", "MyEnum 3 2", "MyEnum 4444 2", "MyEnumType 2"}));
        // Suffixes stack: a type already named "MyEnum 2" gains a second copy named "MyEnum 2 2".
        // The list grows from 22 to 27 titles.
        checkTypes(expectedTypeNamesAfterDifferingEntryImport, Types.DATATYPES, null, projectUrl);
    }
    
    
    /**
     * Compares data type titles directly instead of through checkTypes, then checks that three new
     * attribute definitions point at the " 2" types. Both title lists hold 21 names.
     */
    @AcceptanceTest
    public void testMigrationMatchingRenamedExistingType() throws Exception
    {
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationNames1.reqif", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);
        think();
        List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "MyEnum", "MyEnum 2", "MyEnum 543553", "MyInt", "MyInt 2",
                "MyInt 9889", "MyReal", "MyReal 2", "MyReal 2323" }));
        // Maps each type URI to its title. It is read again after the second import because
        // getURIsFromNames below needs the URIs as they are then.
        Map<String, String> dataTypes = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeType>", new String[] { "dc:title", "owl:sameAs", "OPTIONAL owl:sameAs" }, null);
        List<String> existingNames = new ArrayList<String>(dataTypes.values());
        Collections.sort(existingNames);
        Collections.sort(expectedTypeNamesAfterImport);
        // Both lists are sorted first, so only the multiset of titles matters and not the order in
        // which the query returned them.
        assertEquals(expectedTypeNamesAfterImport, existingNames);
        
        //import same project again
        Project project = getProjectByUrl(projectUrl);
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "migrationNames2.reqif",
                true, true);
        List<String> expectedTypeNamesAfterDifferingImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean", "Date",
                "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "MyEnum", "MyEnum 2", "MyEnum 543553", "MyInt", "MyInt 2",
                "MyInt 9889", "MyReal", "MyReal 2", "MyReal 2323"}));
        // Refreshed after the second import. The same 21 titles are expected, so the second
        // package must reuse the renamed existing types and add none.
        dataTypes = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeType>", new String[] { "dc:title", "owl:sameAs", "OPTIONAL owl:sameAs" }, null);
        existingNames = new ArrayList<String>(dataTypes.values());
        Collections.sort(existingNames);
        Collections.sort(expectedTypeNamesAfterDifferingImport);
        // The list name mentions a differing import, but its content equals the first list.
        assertEquals(expectedTypeNamesAfterDifferingImport,existingNames);
        
        // Maps each attribute definition URI to its title, so the three new definitions can be
        // found by name below.
        Map<String, String> attributesNames = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", new String[] {"dc:title", "owl:sameAs", "OPTIONAL owl:sameAs"}, null); 
        // Maps each attribute definition URI to the value bound as "range", which is its data type
        // URI. The loop below looks that up per attribute.
        Map<String,String> attributesTypes = getResourcesURI(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", new String[] { "dc:title", "rm:range" }, null, "range");
        // getURIsFromNames returns one URI for every map entry whose title matches, so a
        // duplicated title would change the size that is asserted next.
        List<String> attrURIs = getURIsFromNames(attributesNames,"MyNewAttrThatPointsAtMyEnum", "MyNewAttrThatPointsAtMyInt", "MyNewAttrThatPointsAtMyReal");
        //check size
        assertEquals(attrURIs.size(),3);
        // These three types must each be used exactly once. A range is removed when it matches, so
        // two attributes with the same type cannot both pass, and the empty check at the end
        // requires all three to be taken. The code does not pair a particular attribute with a
        // particular type.
        List<String> typesToCheck = getURIsFromNames(dataTypes, "MyEnum 2", "MyInt 2", "MyReal 2");
        for(String attrURI : attrURIs) {
            // remove returns false when the attribute's range is not one of the remaining types,
            // including a range that another attribute already took.
            assertTrue(typesToCheck.remove(attributesTypes.get(attrURI)));
        }
        // An empty list means the three ranges were exactly "MyEnum 2", "MyInt 2" and "MyReal 2",
        // one each.
        assertTrue(typesToCheck.isEmpty());
        
    }

    /**
     * Imports a package with bounded and unbounded real types into an existing project and
     * checks the resulting data types.
     */
    @AcceptanceTest
    public void testMigrationRealPrecision() throws Exception
    {
        // reuse self created project
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("initialSetup.reqif", true, false);
        // The project comes from initialSetup, and the package whose result is checked follows as
        // a second import.
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        Project project = getProjectByUrl(projectUrl);

        // The precision package goes into the project created just above.
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
                "boundsPrecision.reqif", true, true);

        List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean",
                "Date", "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "UserTypeRealBoundedNoDecimals",
                "UserTypeRealBoundedOneDec", "UserTypeRealBoundedThreeDec", "UserTypeRealBoundedTwoDec",
                "UserTypeRealUnbounded" }));

        // 17 titles: the twelve built-in ones plus five UserTypeReal variants that differ in
        // bounds and decimals. Each variant must become its own type.
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, null, projectUrl);

    }

    @AcceptanceTest
    public void testMigrationUsers() throws Exception
    {

        // reuse self created project
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("initialSetupUsers.reqif", true, false);
        // Same two-step pattern as the precision test, with a set-up package for users.
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        Project project = getProjectByUrl(projectUrl);

        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
                "migrationUsers.reqif", true, true);

        List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean",
                "Date", "DateTime", "Duration", "Float", "Integer", "String", "Time", "Created Thru", "Text", "User", "User 2", "User name", "UserTypeUser1",
                "UserTypeUser2", "UserTypeUser3" }));

        // 17 titles, among them "User", "User 2" and "User name". A second type with the base name
        // User is expected next to the built-in one.
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, null, projectUrl);

    }

    @AcceptanceTest
    public void testMigrationAttrDefsAfterCleanImport() throws Exception
    {

        // import _migrationAttrDefs to empty project
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_migrationAttrDefs.xml", true, true);
        // Imports the attribute-definitions package into a new empty project.
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        List<String> expectedAttrDefsNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "UserAttrDateTimeBoundedDefault",
                "UserAttrDateTimeBoundedNoDefault", "UserAttrDateTimeUnboundedDefault", "UserAttrDateTimeUnboundedNoDefault",
                "UserAttrEnumMultipleDefault", "UserAttrEnumMultipleNoDefault", "UserAttrEnumSingleDefault", "UserAttrEnumSingleNoDefault",
                "UserAttrIntBoundedDefault", "UserAttrIntBoundedNoDefault", "UserAttrIntUnboundedDefault", "UserAttrIntUnboundedNoDefault",
                "UserAttrRealBoundedDefault", "UserAttrRealBoundedNoDefault", "UserAttrRealUnboundedDefault",
                "UserAttrRealUnboundedNoDefault", "UserAttrStringDefault", "UserAttrStringNoDefault", "UserAttrTextDefault",
                "UserAttrTextNoDefault", "UserAttrUsernameDefault", "UserAttrUsernameNoDefault" }));

        // With the "sameAs" exclusion only the 22 UserAttr definitions are expected and no
        // built-in ones. The names cover date-time, enum, integer, real, string, text and user
        // attributes, each with and without a default value.
        checkTypes(expectedAttrDefsNamesAfterImport, Types.ATTR_DEFS, "sameAs", projectUrl);
    }

    @AcceptanceTest
    public void testMigrationAttrDefsAfterImportWithNoChanges() throws Exception
    {

        // creates and import migrationTotalMatchSetUp.reqifz
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationTotalMatchSetUp.reqifz", true, false);
        // The set-up package already holds the same attribute definitions as _migrationAttrDefs,
        // so the second import must change nothing.
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        Project project = getProjectByUrl(projectUrl);

        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
                "_migrationAttrDefs.xml", true, true);

        List<String> expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "Alternative Spelling",
                "Artifact Format", "Contributor", "Created On", "Creator", "Description", "ForeignCreatedBy", "ForeignCreatedOn", "ForeignID",
                "ForeignModifiedBy", "ForeignModifiedOn", "Identifier", "Modified On", "Primary Text", "Title",
                "UserAttrDateTimeBoundedDefault", "UserAttrDateTimeBoundedNoDefault", "UserAttrDateTimeUnboundedDefault",
                "UserAttrDateTimeUnboundedNoDefault", "UserAttrEnumMultipleDefault", "UserAttrEnumMultipleNoDefault", "UserAttrEnumSingleDefault",
                "UserAttrEnumSingleNoDefault", "UserAttrIntBoundedDefault", "UserAttrIntBoundedNoDefault", "UserAttrIntUnboundedDefault",
                "UserAttrIntUnboundedNoDefault", "UserAttrRealBoundedDefault", "UserAttrRealBoundedNoDefault", "UserAttrRealUnboundedDefault",
                "UserAttrRealUnboundedNoDefault", "UserAttrStringDefault", "UserAttrStringNoDefault", "UserAttrTextDefault",
                "UserAttrTextNoDefault", "UserAttrUsernameDefault", "UserAttrUsernameNoDefault", "Migration.CreatedBy",
                "Migration.CreatedOn", "Migration.DOORS URI", "Migration.ModifiedBy", "Migration.ModifiedOn", "Migration.Object Identifier",
                "ReqIF.ChapterName", "ReqIF.ForeignDeleted", "ReqIF.ForeignCreatedThru", "ReqIF.Name", "ReqIF.Prefix" }));

        // With no exclusion the list has 48 titles: fifteen built-in ones, the 22 UserAttr
        // definitions, six Migration ones and five ReqIF ones. No " 2" copy may appear.
        checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
    }

    @AcceptanceTest
    public void testMigrationAttrDefsAfterImportDataTypeChanges() throws Exception
    {

        // creates and import migrationDataTypeChangesSetUp.reqifz
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationDataTypeChangesSetUp.reqifz", true, false);
        // The set-up package defines the same attributes with different data types from those in
        // _migrationAttrDefs.
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        Project project = getProjectByUrl(projectUrl);

        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
                "_migrationAttrDefs.xml", true, true);

        List<String> expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "Alternative Spelling",
                "Artifact Format", "Contributor", "Created On", "Creator", "Description", "ForeignCreatedBy", "ForeignCreatedOn", "ForeignID",
                "ForeignModifiedBy", "ForeignModifiedOn", "Identifier", "Modified On", "Primary Text", "Title",
                "UserAttrDateTimeBoundedDefault", "UserAttrDateTimeBoundedNoDefault", "UserAttrDateTimeUnboundedDefault",
                "UserAttrDateTimeUnboundedNoDefault", "UserAttrEnumMultipleDefault", "UserAttrEnumMultipleNoDefault", "UserAttrEnumSingleDefault",
                "UserAttrEnumSingleNoDefault", "UserAttrIntBoundedDefault", "UserAttrIntBoundedNoDefault", "UserAttrIntUnboundedDefault",
                "UserAttrIntUnboundedNoDefault", "UserAttrRealBoundedDefault", "UserAttrRealBoundedNoDefault", "UserAttrRealUnboundedDefault",
                "UserAttrRealUnboundedNoDefault", "UserAttrStringDefault", "UserAttrStringNoDefault", "UserAttrTextDefault",
                "UserAttrTextNoDefault", "UserAttrUsernameDefault", "UserAttrUsernameNoDefault", "Migration.CreatedBy",
                "Migration.CreatedOn", "Migration.DOORS URI", "Migration.ModifiedBy", "Migration.ModifiedOn", "Migration.Object Identifier",
                "ReqIF.ChapterName", "ReqIF.ForeignDeleted", "ReqIF.ForeignCreatedThru", "ReqIF.Name", "ReqIF.Prefix",
                "UserAttrEnumMultipleDefault 2", "UserAttrEnumMultipleNoDefault 2", "UserAttrEnumSingleDefault 2", "UserAttrEnumSingleNoDefault 2",
                "UserAttrRealBoundedDefault 2", "UserAttrRealBoundedNoDefault 2", "UserAttrRealUnboundedDefault 2",
                "UserAttrRealUnboundedNoDefault 2" }));

        // 56 titles, which is the 48 above plus eight " 2" copies for the enum and real attributes
        // whose data types differ from the set-up project.
        checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
    }

    @AcceptanceTest
    public void testMigrationAttrDefsAfterImportRenamingChanges() throws Exception
    {

        // creates and import migrationRenamedAttrDefsSetUp.reqifz
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationRenamedAttrDefsSetUp.reqifz", true, false);
        // The set-up package holds renamed versions of some attribute definitions.
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        Project project = getProjectByUrl(projectUrl);

        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
                "_migrationAttrDefs.xml", true, true);

        List<String> expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "Alternative Spelling",
                "Artifact Format", "Contributor", "Created On", "Creator", "Description", "ForeignCreatedBy", "ForeignCreatedOn", "ForeignID",
                "ForeignModifiedBy", "ForeignModifiedOn", "Identifier", "Modified On", "Primary Text", "Title",
                "UserAttrDateTimeBoundedDefault 2", "UserAttrDateTimeBoundedNoDefault", "UserAttrDateTimeUnboundedDefault",
                "UserAttrDateTimeUnboundedNoDefault", "UserAttrEnumMultipleDefault", "UserAttrEnumMultipleNoDefault", "UserAttrEnumSingleDefault 5654",
                "UserAttrEnumSingleNoDefault", "UserAttrIntBoundedDefault", "UserAttrIntBoundedNoDefault", "UserAttrIntUnboundedDefault",
                "UserAttrIntUnboundedNoDefault", "UserAttrRealBoundedDefault 7", "UserAttrRealBoundedNoDefault", "UserAttrRealUnboundedDefault",
                "UserAttrRealUnboundedNoDefault", "UserAttrStringDefault", "UserAttrStringNoDefault", "UserAttrTextDefault", "UserAttrTextNoDefault",
                "UserAttrUsernameDefault", "UserAttrUsernameNoDefault", "Migration.CreatedBy", "Migration.CreatedOn", "Migration.DOORS URI",
                "Migration.ModifiedBy", "Migration.ModifiedOn", "Migration.Object Identifier", "ReqIF.ChapterName", "ReqIF.ForeignDeleted",
                "ReqIF.ForeignCreatedThru", "ReqIF.Name", "ReqIF.Prefix", "UserAttrDateTimeUnboundedNoDefaultRenamed", "MyUserAttrEnumMultipleDefault",
                "IntUnboundedNoDefault", "CompletelyDifferentAttrName" }));

        // 52 titles. Three existing names keep their own suffixes ("2", "5654" and "7") in place
        // of the bare name, and four differently named definitions are added.
        checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
    }

    @AcceptanceTest
    public void testMigrationAttrDefsAfterImportWithAttrDefTypeChanges() throws Exception
    {

        // creates and import migrationAttrDefTypeChangesSetUp.reqifz
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationAttrDefTypeChangesSetUp.reqifz", true, false);
        // The set-up package gives some attribute definitions a different kind of type.
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        Project project = getProjectByUrl(projectUrl);

        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
                "_migrationAttrDefs.xml", true, true);

        List<String> expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "Alternative Spelling",
                "Artifact Format", "Contributor", "Created On", "Creator", "Description", "ForeignCreatedBy", "ForeignCreatedOn", "ForeignID",
                "ForeignModifiedBy", "ForeignModifiedOn", "Identifier", "Modified On", "Primary Text", "Title",
                "UserAttrDateTimeBoundedDefault", "UserAttrDateTimeBoundedNoDefault", "UserAttrDateTimeUnboundedDefault",
                "UserAttrDateTimeUnboundedNoDefault", "UserAttrEnumMultipleDefault", "UserAttrEnumMultipleNoDefault", "UserAttrEnumSingleDefault",
                "UserAttrEnumSingleNoDefault", "UserAttrIntBoundedDefault", "UserAttrIntBoundedNoDefault", "UserAttrIntUnboundedDefault",
                "UserAttrIntUnboundedNoDefault", "UserAttrRealBoundedDefault", "UserAttrRealBoundedNoDefault", "UserAttrRealUnboundedDefault",
                "UserAttrRealUnboundedNoDefault", "UserAttrStringDefault", "UserAttrStringNoDefault", "UserAttrTextDefault", "UserAttrTextNoDefault",
                "UserAttrUsernameDefault", "UserAttrUsernameNoDefault", "Migration.CreatedBy", "Migration.CreatedOn", "Migration.DOORS URI",
                "Migration.ModifiedBy", "Migration.ModifiedOn", "Migration.Object Identifier", "ReqIF.ChapterName", "ReqIF.ForeignDeleted",
                "ReqIF.ForeignCreatedThru", "ReqIF.Name", "ReqIF.Prefix", "UserAttrDateTimeBoundedNoDefault 2", "UserAttrEnumSingleNoDefault 2",
                "UserAttrIntBoundedDefault 2", "UserAttrRealUnboundedDefault 2", "UserAttrUsernameDefault 2" }));

        // 53 titles, which is the base 48 plus five " 2" copies for the definitions whose type
        // changed.
        checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
    }

    @AcceptanceTest
    public void testMigrationAttrDefsAfterImportWithAttrDefEnumMultiSingleChanges() throws Exception
    {

        // creates and import migrationAttrDefEnumMultiSingleChangesSetUp.reqifz
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationAttrDefEnumMultiSingleChangesSetUp.reqifz", true, false);
        // The set-up package switches some enum attributes between single and multiple values.
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        Project project = getProjectByUrl(projectUrl);

        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
                "_migrationAttrDefs.xml", true, true);

        List<String> expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "Alternative Spelling",
                "Artifact Format", "Contributor", "Created On", "Creator", "Description", "ForeignCreatedBy", "ForeignCreatedOn", "ForeignID",
                "ForeignModifiedBy", "ForeignModifiedOn", "Identifier", "Modified On", "Primary Text", "Title", "UserAttrDateTimeBoundedDefault",
                "UserAttrDateTimeBoundedNoDefault", "UserAttrDateTimeUnboundedDefault", "UserAttrDateTimeUnboundedNoDefault",
                "UserAttrEnumMultipleDefault", "UserAttrEnumMultipleNoDefault", "UserAttrEnumSingleDefault", "UserAttrEnumSingleNoDefault",
                "UserAttrIntBoundedDefault", "UserAttrIntBoundedNoDefault", "UserAttrIntUnboundedDefault", "UserAttrIntUnboundedNoDefault",
                "UserAttrRealBoundedDefault", "UserAttrRealBoundedNoDefault", "UserAttrRealUnboundedDefault", "UserAttrRealUnboundedNoDefault",
                "UserAttrStringDefault", "UserAttrStringNoDefault", "UserAttrTextDefault", "UserAttrTextNoDefault", "UserAttrUsernameDefault",
                "UserAttrUsernameNoDefault", "Migration.CreatedBy", "Migration.CreatedOn", "Migration.DOORS URI", "Migration.ModifiedBy",
                "Migration.ModifiedOn", "Migration.Object Identifier", "ReqIF.ChapterName", "ReqIF.ForeignDeleted", "ReqIF.ForeignCreatedThru",
                "ReqIF.Name", "ReqIF.Prefix", "UserAttrEnumMultipleDefault 2", "UserAttrEnumMultipleNoDefault 2", "UserAttrEnumSingleDefault 2",
                "UserAttrEnumSingleNoDefault 2" }));

        // 52 titles, which is the base 48 plus " 2" copies of the four enum attributes.
        checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
    }

    @AcceptanceTest
    public void testMigrationAttrDefsAfterImportWithAttrDefDefaultValueChanges() throws Exception
    {

        // creates and import migrationAttrDefDefaultValueChangesSetUp.reqifz
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationAttrDefDefaultValueChangesSetUp.reqifz", true, false);
        // The set-up package gives the attributes different default values.
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        Project project = getProjectByUrl(projectUrl);

        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
                "_migrationAttrDefs.xml", true, true);

        List<String> expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "Alternative Spelling",
                "Artifact Format", "Contributor", "Created On", "Creator", "Description", "ForeignCreatedBy", "ForeignCreatedOn", "ForeignID",
                "ForeignModifiedBy", "ForeignModifiedOn", "Identifier", "Modified On", "Primary Text", "Title",
                "UserAttrDateTimeBoundedDefault", "UserAttrDateTimeBoundedNoDefault", "UserAttrDateTimeUnboundedDefault",
                "UserAttrDateTimeUnboundedNoDefault", "UserAttrEnumMultipleDefault", "UserAttrEnumMultipleNoDefault", "UserAttrEnumSingleDefault",
                "UserAttrEnumSingleNoDefault", "UserAttrIntBoundedDefault", "UserAttrIntBoundedNoDefault", "UserAttrIntUnboundedDefault",
                "UserAttrIntUnboundedNoDefault", "UserAttrRealBoundedDefault", "UserAttrRealBoundedNoDefault", "UserAttrRealUnboundedDefault",
                "UserAttrRealUnboundedNoDefault", "UserAttrStringDefault", "UserAttrStringNoDefault", "UserAttrTextDefault", "UserAttrTextNoDefault",
                "UserAttrUsernameDefault", "UserAttrUsernameNoDefault", "Migration.CreatedBy", "Migration.CreatedOn", "Migration.DOORS URI",
                "Migration.ModifiedBy", "Migration.ModifiedOn", "Migration.Object Identifier", "ReqIF.ChapterName", "ReqIF.ForeignDeleted",
                "ReqIF.ForeignCreatedThru", "ReqIF.Name", "ReqIF.Prefix", "UserAttrDateTimeBoundedDefault 2", "UserAttrDateTimeBoundedNoDefault 2",
                "UserAttrDateTimeUnboundedDefault 2", "UserAttrEnumMultipleDefault 2", "UserAttrEnumMultipleNoDefault 2",
                "UserAttrEnumSingleDefault 2", "UserAttrIntBoundedDefault 2", "UserAttrIntUnboundedDefault 2", "UserAttrIntUnboundedNoDefault 2",
                "UserAttrRealBoundedDefault 2", "UserAttrRealUnboundedDefault 2", "UserAttrStringDefault 2", "UserAttrTextNoDefault 2" }));

        // 61 titles, which is the base 48 plus thirteen " 2" copies. A different default value
        // alone is enough to create a new definition.
        checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
    }

	// **************************************************************************
	// region *************** Tests **********************************************
	// **************************************************************************

	/*
	 * Imports _migrationImport1.reqif into a new project, then _migrationImport2.reqif and _migrationImport3.reqif
	 * into the same project, and checks the attribute definition names after each import.
	 */
	@AcceptanceTest
	public void testMigrationAttrDefMultipleImports() throws Exception {
		// Create the project and import the package1
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_migrationImport1.reqif", true,
				true);
		// Three packages go into one project in turn, and the full list of attribute definition
		// titles is checked after each.
		String projectUrl = fixtureData.createdProjects.get(0);

		think();
		// 43 titles. This set has no ForeignCreatedBy family and no ReqIF.ForeignCreatedThru,
		// unlike the _migrationAttrDefs tests.
		List<String> expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] {
				"Alternative Spelling", "Artifact Format", "Contributor", "Created On", "Creator", "Description",
				"ForeignID", "Identifier", "Modified On", "Primary Text", "Title", "UserAttrDateTimeBoundedDefault",
				"UserAttrDateTimeBoundedNoDefault", "UserAttrDateTimeUnboundedDefault",
				"UserAttrDateTimeUnboundedNoDefault", "UserAttrEnumMultipleDefault", "UserAttrEnumMultipleNoDefault",
				"UserAttrEnumSingleDefault", "UserAttrEnumSingleNoDefault", "UserAttrIntBoundedDefault",
				"UserAttrIntBoundedNoDefault", "UserAttrIntUnboundedDefault", "UserAttrIntUnboundedNoDefault",
				"UserAttrRealBoundedDefault", "UserAttrRealBoundedNoDefault", "UserAttrRealUnboundedDefault",
				"UserAttrRealUnboundedNoDefault", "UserAttrStringDefault", "UserAttrStringNoDefault",
				"UserAttrTextDefault", "UserAttrTextNoDefault", "UserAttrUsernameDefault",
				"UserAttrUsernameNoDefault", "Migration.CreatedBy", "Migration.CreatedOn", "Migration.DOORS URI",
				"Migration.ModifiedBy", "Migration.ModifiedOn", "Migration.Object Identifier", "ReqIF.ChapterName",
				"ReqIF.ForeignDeleted", "ReqIF.Name", "ReqIF.Prefix" }));
		checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);

		// Looked up once; the same project object serves both later imports.
		Project project = getProjectByUrl(projectUrl);
		// Import the second package into the same project
		fixtureData = reqifFixture.importPackageIntoProject(
				new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
				"_migrationImport2.reqif", true, true);

		// The second import adds renamed and numbered attribute definitions
		expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] {
				"Alternative Spelling", "Artifact Format", "Contributor", "Created On", "Creator", "Description",
				"ForeignID", "Identifier", "Modified On", "Primary Text", "Title", "UserAttrDateTimeBoundedDefault",
				"UserAttrDateTimeBoundedNoDefault", "UserAttrDateTimeUnboundedDefault",
				"UserAttrDateTimeUnboundedNoDefault", "UserAttrEnumMultipleDefault", "UserAttrEnumMultipleNoDefault",
				"UserAttrEnumSingleDefault", "UserAttrEnumSingleNoDefault", "UserAttrIntBoundedDefault",
				"UserAttrIntBoundedNoDefault", "UserAttrIntUnboundedDefault", "UserAttrIntUnboundedNoDefault",
				"UserAttrRealBoundedDefault", "UserAttrRealBoundedNoDefault", "UserAttrRealUnboundedDefault",
				"UserAttrRealUnboundedNoDefault", "UserAttrStringDefault", "UserAttrStringNoDefault",
				"UserAttrTextDefault", "UserAttrTextNoDefault", "UserAttrUsernameDefault",
				"UserAttrUsernameNoDefault", "Migration.CreatedBy", "Migration.CreatedOn", "Migration.DOORS URI",
				"Migration.ModifiedBy", "Migration.ModifiedOn", "Migration.Object Identifier", "ReqIF.ChapterName",
				"ReqIF.ForeignDeleted", "ReqIF.Name", "ReqIF.Prefix", "UserAttrDateTimeBoundedDefault 2",
				"UserAttrDateTimeBoundedNoDefaultRenamed", "UserAttrEnumMultipleDefault 2",
				"UserAttrEnumMultipleNoDefault 2", "UserAttrEnumSingleDefault 2", "UserAttrEnumSingleNoDefault 2",
				"UserAttrIntBoundedNoDefault 2", "UserAttrRealBoundedDefault 2", "UserAttrTextDefault 2",
				"UserAttrUsernameDefault 2" }));
		// 53 titles, adding nine " 2" copies and one renamed definition to the first 43.
		checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);

		// Import the third package into the same project
		fixtureData = reqifFixture.importPackageIntoProject(
				new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
				"_migrationImport3.reqif", true, true);

		// The third import adds the Module3 attribute definitions
		expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] {
				"Alternative Spelling", "Artifact Format", "Contributor", "Created On", "Creator", "Description",
				"ForeignID", "Identifier", "Modified On", "Primary Text", "Title", "UserAttrDateTimeBoundedDefault",
				"UserAttrDateTimeBoundedNoDefault", "UserAttrDateTimeUnboundedDefault",
				"UserAttrDateTimeUnboundedNoDefault", "UserAttrEnumMultipleDefault", "UserAttrEnumMultipleNoDefault",
				"UserAttrEnumSingleDefault", "UserAttrEnumSingleNoDefault", "UserAttrIntBoundedDefault",
				"UserAttrIntBoundedNoDefault", "UserAttrIntUnboundedDefault", "UserAttrIntUnboundedNoDefault",
				"UserAttrRealBoundedDefault", "UserAttrRealBoundedNoDefault", "UserAttrRealUnboundedDefault",
				"UserAttrRealUnboundedNoDefault", "UserAttrStringDefault", "UserAttrStringNoDefault",
				"UserAttrTextDefault", "UserAttrTextNoDefault", "UserAttrUsernameDefault",
				"UserAttrUsernameNoDefault", "Migration.CreatedBy", "Migration.CreatedOn", "Migration.DOORS URI",
				"Migration.ModifiedBy", "Migration.ModifiedOn", "Migration.Object Identifier", "ReqIF.ChapterName",
				"ReqIF.ForeignDeleted", "ReqIF.Name", "ReqIF.Prefix", "UserAttrDateTimeBoundedDefault 2",
				"UserAttrDateTimeBoundedNoDefaultRenamed", "UserAttrEnumMultipleDefault 2",
				"UserAttrEnumMultipleNoDefault 2", "UserAttrEnumSingleDefault 2", "UserAttrEnumSingleNoDefault 2",
				"UserAttrIntBoundedNoDefault 2", "UserAttrRealBoundedDefault 2", "UserAttrTextDefault 2",
				"UserAttrUsernameDefault 2", "Module3 Enum Attr", "Module3 Int Attr", "Module3 Real" }));
		// 56 titles. The third package adds only its three Module3 definitions and may not touch
		// the 53 already present.
		checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
	}

	/*
	 * Imports a package with user attribute definitions in different spec types and checks the resulting attribute
	 * definition names.
	 */
	@AcceptanceTest
	public void testMigrationMultipleUserAttrDefsInDiffSpecTypes() throws Exception {
		// Attribute definitions named "My Text" that sit in different spec types of one package.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage(
				"migrationMultiAttDefSameId.reqif", true, true);
		String projectUrl = fixtureData.createdProjects.get(0);

		think();

		List<String> expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] {
				"Alternative Spelling", "Artifact Format", "Contributor", "Created On", "Creator", "Description",
				"ForeignID", "Identifier", "Modified On", "Primary Text", "Title", "Migration.CreatedBy",
				"Migration.CreatedOn", "Migration.DOORS URI", "Migration.ModifiedBy", "Migration.ModifiedOn",
				"Migration.Object Identifier", "ReqIF.ChapterName", "ReqIF.ForeignDeleted", "ReqIF.Name",
				"ReqIF.Prefix", "My Text 0", "My Text 1", "My Text 2", "My Text 3", "My Text 4", "My Text 5",
				"My Text 6" }));
		// 28 titles: 21 built-in, Migration and ReqIF titles plus "My Text 0" to "My Text 6".
		checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
	}

	/*
	 * Same as above, with a package whose attribute definitions use different identifiers.
	 */
	@AcceptanceTest
	public void testMigrationMultipleUserAttrDefsInDiffSpecTypesWithDifferentIdentifiers() throws Exception {
		// Same package shape, but the definitions use different identifiers.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage(
				"migrationMultiAttDefDifferentId.reqif", true, true);
		String projectUrl = fixtureData.createdProjects.get(0);

		think();

		List<String> expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] {
				"Alternative Spelling", "Artifact Format", "Contributor", "Created On", "Creator", "Description",
				"ForeignID", "Identifier", "Modified On", "Primary Text", "Title", "Migration.CreatedBy",
				"Migration.CreatedOn", "Migration.DOORS URI", "Migration.ModifiedBy", "Migration.ModifiedOn",
				"Migration.Object Identifier", "ReqIF.ChapterName", "ReqIF.ForeignDeleted", "ReqIF.Name",
				"ReqIF.Prefix", "My Text 0", "My Text 1", "My Text 2", "My Text 3", "My Text 4", "My Text 5",
				"My Text 6" }));
		// The expected list equals the previous test's, so the import must give the same seven
		// titles whether or not the identifiers are shared.
		checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
	}

	/*
	 * Imports two packages into the same project. After the second import, "Status" and "Status 2" are expected to be
	 * two different attribute definitions.
	 */
	@AcceptanceTest
	public void testMigrationAttrDefsHandleDuplicates() throws Exception {

		// The first package adds one user definition named "Status" to the ten built-in ones.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage(
				"_migration_handling_duplicate_attr_defs1.xml", true, true);
		String projectUrl = fixtureData.createdProjects.get(0);

		think();

		List<String> expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] {
				"Alternative Spelling", "Artifact Format", "Contributor", "Created On", "Creator", "Description",
				"Identifier", "Modified On", "Primary Text", "Status", "Title" }));
		// 11 titles with no exclusion, including the built-in ones.
		checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);

		Project project = getProjectByUrl(projectUrl);
		// The second package brings another definition titled "Status" that does not match the
		// first.
		fixtureData = reqifFixture.importPackageIntoProject(
				new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
				"_migration_handling_duplicate_attr_defs2.xml", true, true);

		expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays
				.asList(new String[] { "Alternative Spelling", "Artifact Format", "Contributor", "Created On", "Creator",
						"Description", "Identifier", "Modified On", "Primary Text", "Status", "Status 2", "Title" }));
		// 12 titles. The new definition is named "Status 2" instead of replacing the existing one.
		checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
	}

	/*
	 * Imports a package with duplicate attribute definitions; "MyTextString" and "MyTextString 2" are expected.
	 */
	@AcceptanceTest
	public void testMigrationAttrDefAfterMigrationWithDuplicates() throws Exception {

		// One package that carries duplicated definitions.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage(
				"migrationAttDefDoubleDuplicate.reqif", true, true);
		String projectUrl = fixtureData.createdProjects.get(0);

		think();

		List<String> expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] {
				"Alternative Spelling", "Artifact Format", "Contributor", "Created On", "Creator", "Description",
				"ForeignID", "Identifier", "Modified On", "Primary Text", "Title", "Migration.CreatedBy",
				"Migration.CreatedOn", "Migration.DOORS URI", "Migration.ModifiedBy", "Migration.ModifiedOn",
				"Migration.Object Identifier", "ReqIF.ChapterName", "ReqIF.ForeignDeleted", "ReqIF.Name",
				"ReqIF.Prefix", "My Text 0", "My Text 1", "My Text 2", "My Text 3", "My Text 4", "My Text 5",
				"MyTextString", "MyTextString 2" }));
		// 29 titles, with "MyTextString" and "MyTextString 2" for the duplicated definition.
		checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);

	}


	/*
	 * Tests whether spec object types are imported likewise into the project as they come from the package.
	 */
	@AcceptanceTest
	public void testMigrationSpecObjTypesAfterCleanImport() throws Exception {
		// Imports the spec-object-types package into a new project.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_migrationSpecObjTypes.xml",
				true, true);
		String projectUrl = fixtureData.createdProjects.get(0);

		think();

		List<String> expectedSpecObjTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] {
				"/101685_GeneralTester/Module1 - Module", "/101685_GeneralTester/Module1 - Object",
				"/101685_GeneralTester/Module2_copiedFromModule1 - Object", "/101685_GeneralTester/Module3 - Module",
				"/101685_GeneralTester/Module3 - Object" }));

		// With the "sameAs" exclusion the five module and object types come back under their
		// path-and-suffix titles.
		checkTypes(expectedSpecObjTypeNamesAfterImport, Types.SPEC_OBJ_TYPES, "sameAs", projectUrl);

		List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "LinkModule" }));
		// Exactly one link type, named LinkModule, is expected from the same package.
		checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
	}

	/*
	 * Tests whether spec object types are imported rightly when importing into an existing populated project whose
	 * spec object types all match the package.
	 */
	@AcceptanceTest
	public void testMigrationSpecObjTypesAfterMigrationIntoExistingPopulatedProject_allMatching() throws Exception {
		// This test and the next two import into the project that this fixture call returns, which
		// already holds types named MyModule1-Module and so on.
		String projectUrl = reqifFixture.getMigrationTypesProject();

		think();

		Project project = getProjectByUrl(projectUrl);
		reqifFixture.importPackageIntoProject(
				new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
				"_migrationSpecObjTypes.xml", true, true);

		// Every type in the package matches an existing one, so the five existing titles stay and
		// none are added.
		List<String> expectedSpecObjTypeNamesAfterImport = new ArrayList<String>(
				Arrays.asList(new String[] { "MyModule1-Module", "MyModule1-Object", "MyModule2-Object",
						"MyModule3-Module", "MyModule3-Object" }));
		checkTypes(expectedSpecObjTypeNamesAfterImport, Types.SPEC_OBJ_TYPES, "sameAs", projectUrl);

		List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "LinkModule" }));
		// The link type from the package is still expected as well.
		checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);

	}


	/*
	 * Tests whether spec object types are imported rightly when importing into an existing populated project that has
	 * none of the package's spec object types.
	 */
	@AcceptanceTest
	public void testMigrationSpecObjTypesAfterMigrationIntoExistingPopulatedProject_noMatching() throws Exception {
		// Same project source as the all-matching test.
		String projectUrl = reqifFixture.getMigrationTypesProject();

		think();

		Project project = getProjectByUrl(projectUrl);
		reqifFixture.importPackageIntoProject(
				new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
				"_migrationSpecObjectTypes_noMatch.xml", true, true);

		// 11 titles, which is the five existing ones plus six new path-titled types from the
		// non-matching package.
		List<String> expectedSpecObjTypeNamesAfterImport = new ArrayList<String>(
				Arrays.asList(new String[] { "MyModule1-Module", "MyModule1-Object", "MyModule2-Object",
						"MyModule3-Module", "MyModule3-Object", "/101685_GeneralTester2/Module1 - Module",
						"/101685_GeneralTester2/Module1 - Object", "/101685_GeneralTester2/Module2_copiedFromModule1 - Module",
						"/101685_GeneralTester2/Module2_copiedFromModule1 - Object",
						"/101685_GeneralTester2/Module3 - Module", "/101685_GeneralTester2/Module3 - Object" }));

		checkTypes(expectedSpecObjTypeNamesAfterImport, Types.SPEC_OBJ_TYPES, "sameAs", projectUrl);

		List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "LinkModule" }));
		checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);

	}


	/*
	 * Tests whether spec object types are imported rightly when importing into an existing populated project with a
	 * package that mixes matching and non-matching spec object types.
	 */
	@AcceptanceTest
	public void testMigrationSpecObjTypesAfterMigrationIntoExistingPopulatedProject_mixed() throws Exception {
		// Same project source as the two tests above.
		String projectUrl = reqifFixture.getMigrationTypesProject();

		think();

		Project project = getProjectByUrl(projectUrl);
		reqifFixture.importPackageIntoProject(
				new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
				"_migrationSpecObjectTypes_mixed.xml", true, true);

		// Eight titles. Only three of the package's types are new; the others match existing types
		// and add nothing.
		List<String> expectedSpecObjTypeNamesAfterImport = new ArrayList<String>(
				Arrays.asList(new String[] { "MyModule1-Module", "MyModule1-Object", "MyModule2-Object",
						"MyModule3-Module", "MyModule3-Object", "/101685_GeneralTester3/Module1 - Module",
						"/101685_GeneralTester2/Module3 - Module", "/101685_GeneralTester2/Module3 - Object" }));

		checkTypes(expectedSpecObjTypeNamesAfterImport, Types.SPEC_OBJ_TYPES, "sameAs", projectUrl);

		List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "LinkModule" }));
		checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);

	}

	/*
	 * Imports a second package with matching spec object types from a different database into the same project; the
	 * spec object types stay the same and the link type "LinkModule-Box" is added.
	 */
	@AcceptanceTest
	public void testMigrationSpecObjTypesAfterMigrationFromDifferentDatabases_allMatching() throws Exception {
		// The second package comes from another source database but describes matching spec object
		// types.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_migrationSpecObjTypes.xml",
				true, true);
		String projectUrl = fixtureData.createdProjects.get(0);

		think();

		Project project = getProjectByUrl(projectUrl);
		fixtureData = reqifFixture.importPackageIntoProject(
				new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
				"_migrationMatchingSpecObjTypesDiffDb.xml", true, true);

		List<String> expectedSpecObjTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] {
				"/101685_GeneralTester/Module1 - Module", "/101685_GeneralTester/Module1 - Object",
				"/101685_GeneralTester/Module2_copiedFromModule1 - Object", "/101685_GeneralTester/Module3 - Module",
				"/101685_GeneralTester/Module3 - Object" }));

		// The five spec object types stay as they were.
		checkTypes(expectedSpecObjTypeNamesAfterImport, Types.SPEC_OBJ_TYPES, "sameAs", projectUrl);

		List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "LinkModule",
				"LinkModule-Box" }));
		// The second package still adds its own link type, LinkModule-Box, next to LinkModule.
		checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
	}

	/*
	 * Imports a second package with non-matching spec object types from a different database into the same project;
	 * its spec object types are added next to the existing ones.
	 */
	@AcceptanceTest
	public void testMigrationSpecObjTypesAfterMigrationFromDifferentDatabases_noMatching() throws Exception {
		// The second package's spec object types match none of the existing ones.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_migrationSpecObjTypes.xml",
				true, true);
		String projectUrl = fixtureData.createdProjects.get(0);

		think();

		Project project = getProjectByUrl(projectUrl);
		fixtureData = reqifFixture.importPackageIntoProject(
				new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
				"_migrationNoMatchingSpecObjTypesDiffDb.xml", true, true);

		List<String> expectedSpecObjTypeNamesAfterImport = new ArrayList<String>(
				Arrays.asList(new String[] { "/101685_GeneralTester/Module1 - Module",
						"/101685_GeneralTester/Module1 - Object", "/101685_GeneralTester/Module2_copiedFromModule1 - Object",
						"/101685_GeneralTester/Module3 - Module", "/101685_GeneralTester/Module3 - Object",
						"/GeneralTesterFromDifferentDatabase2/Module1-Box - Module",
						"/GeneralTesterFromDifferentDatabase2/Module1-Box - Object",
						"/GeneralTesterFromDifferentDatabase2/Module2-Box_copiedFromModule1-Box - Module",
						"/GeneralTesterFromDifferentDatabase2/Module2-Box_copiedFromModule1-Box - Object",
						"/GeneralTesterFromDifferentDatabase2/Module3-Box - Module",
						"/GeneralTesterFromDifferentDatabase2/Module3-Box - Object" }));

		// 11 titles, which is the five first-import types plus six types from the second package.
		checkTypes(expectedSpecObjTypeNamesAfterImport, Types.SPEC_OBJ_TYPES, "sameAs", projectUrl);

		List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "LinkModule",
				"LinkModule-Box" }));
		// Both link types are expected, as in the all-matching case.
		checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
	}

    /**
     * Picks the report sentences for artifacts or for modules. The overridden toString values fill
     * the trailing %s of the report formats, so the ordinary enum names never appear in the text.
     */
    enum Artifact_Module {
        /**
         * Its text "artifacts" gives sentences such as "migration options for artifacts."
         */
        ARTIFACT {
            @Override
            public String toString() {
                // Changing this text changes every expected artifact report sentence in the class.
                return "artifacts";
            }
        },
        /**
         * Its text "modules" is used in the module sentences, which the helpers search in the
         * "Artifact Types" section.
         */
        MODULE {
            @Override
            public String toString() {
                // Same for the module form of every report sentence.
                return "modules";
            }
        }
    }

    /**
     * The second package mixes full and partial matches with the first package's types. The
     * expected seven titles are the five first-import types plus two new ones.
     */
    @AcceptanceTest
    public void testMigrationSpecObjTypesAfterMigrationFromDifferentDatabases_mixed() throws Exception {

        // Creates a new project, and goes through the migration flow
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_migrationSpecObjTypes.xml", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);

        think();

        // Now let's do a new migration with an archive with mixed full/partial matches of existing imported artifact types (which comes from a different database), and let's check that
        // the final list of types is as expected.
        Project project = getProjectByUrl(projectUrl);
        // The mixed package goes into the same project.
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
            "_migrationmixedMatchingSpecObjTypesDiffDb.xml", true, true);

        // list needs to match what is in the archive file plus non-sameAs-linked object types
        List<String> expectedSpecObjTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { 
            "/101685_GeneralTester/Module1 - Module", 
            "/101685_GeneralTester/Module1 - Object", 
            "/101685_GeneralTester/Module2_copiedFromModule1 - Object", 
            "/101685_GeneralTester/Module3 - Module", 
            "/101685_GeneralTester/Module3 - Object", 
            "/GeneralTesterFromDifferentDatabase3/Module2-Box_copiedFromModule1-Box - Module", 
            "/GeneralTesterFromDifferentDatabase3/Module3-Box - Object"
        }));
        // Only the two types that do not match are added.
        checkTypes(expectedSpecObjTypeNamesAfterImport, Types.SPEC_OBJ_TYPES, "sameAs", projectUrl);

        List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { 
            "LinkModule", 
            "LinkModule-Box" 
        }));
        // The mixed package also adds LinkModule-Box.
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
    }

    @AcceptanceTest
    public void testMigrationSpecObjTypesAfterRepeatedImport() throws Exception {

        // The project comes from uploadSameMigizTwice, which has already imported the
        // spec-object-types package twice and checked its second report.
        String projectUrl = uploadSameMigizTwice("_migrationSpecObjTypes.xml");

        think();

        // say we're importing this archive for the 2nd time (so our archive file here describes the same project attr defs)
        // then list needs to match what is in the archive file (ONLY THE MODULE SPEC OBJ TYPES, ignoring non-sameAs-linked object types).
        // NOTE: do NOT include "/GeneralTesterFromDifferentDatabase/Module2-Box_copiedFromModule1-Box - Module" because this was
        //       not also used in the project structure used by this test. Instead we will use what was in that structure:
        List<String> expectedSpecObjTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { 
            "/101685_GeneralTester/Module1 - Module", 
            "/101685_GeneralTester/Module1 - Object", 
            "/101685_GeneralTester/Module2_copiedFromModule1 - Object", 
            "/101685_GeneralTester/Module3 - Module", 
            "/101685_GeneralTester/Module3 - Object"
        }));

        List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { 
            "LinkModule" 
        }));

        // Titles are read directly with the "sameAs" exclusion rather than through checkTypes, but
        // they are compared the same way after sorting.
        Map<String, String> specObjTypes = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/ObjectType>", new String[] { "dc:title", "owl:sameAs", "OPTIONAL owl:sameAs" }, "sameAs");

        Map<String, String> linkTypes = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/LinkType>", new String[] { "dc:title", "owl:sameAs", "OPTIONAL owl:sameAs" }, "sameAs");

        List<String> existingNames = new ArrayList<String>(specObjTypes.values());
        Collections.sort(existingNames);
        Collections.sort(expectedSpecObjTypeNamesAfterImport);
        // Still five titles, so the repeated import must not create copies of the module or object
        // types.
        assertEquals(expectedSpecObjTypeNamesAfterImport, existingNames);

        existingNames = new ArrayList<String>(linkTypes.values());
        Collections.sort(existingNames);
        Collections.sort(expectedLinkTypeNamesAfterImport);
        // Still only LinkModule.
        assertEquals(expectedLinkTypeNamesAfterImport, existingNames);

    }

    /**
     * The project starts with user and system link types, and the package's link types all match
     * them by title. With no exclusion the expected list is three user types plus the nineteen
     * system types, 22 titles in all.
     */
    @AcceptanceTest
    public void testMigrationLinkTypes_allMatchingWithSystemAndUserTypes() throws Exception {
        // Init from a project with user and system-only types
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_linkTypesDNGProj.xml", true, false);
        String projectUrl = fixtureData.createdProjects.get(0);

        think();
        
        // Import the archive with same titled system and user types.
        // Should not create any types: final list of all imported but matching types
        Project project = getProjectByUrl(projectUrl);
        // The package carries link types with the same titles as those already in the project.
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "_migrationMatchingD9LinkTypes.xml", true, true);
        List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { 
            "UserLinkTypeA",
            "UserLinkTypeB",
            "UserLinkTypeC"
        }));
        // The system link type names are added because this query has no exclusion and so returns
        // them too.
        expectedLinkTypeNamesAfterImport.addAll(Arrays.asList(systemLinkTypes));
        // A copy of any matching type would add a title and fail the comparison.
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, null, projectUrl);
    }
    
    /**
     * The project starts with only system link types. Five non-matching user types must be
     * created, and the titles that match system types must create nothing, for 24 titles.
     */
    @AcceptanceTest
    public void testMigrationLinkTypes_mixedMatchingWithSystemTypes() throws Exception {
        // Init from a project with system-only types
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_linkTypesDNGProj_onlySystem.xml", true, false);
        String projectUrl = fixtureData.createdProjects.get(0);

        think();
        
        // Import the archive with mixed system/user types, with some matching system titles. 
        // Should only create the non-matching user types : final list of all imported but non-matching + system types
        Project project = getProjectByUrl(projectUrl);
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "_migrationMixedMatchingD9LinkTypes_SystemTypes.xml", true, true);
        List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { 
            "Non-matching Type 1",
            "Non-matching Type 2",
            "Non-matching Type 3",
            "Non-matching Type 4",
            "Non-matching Type 5"
        }));
        expectedLinkTypeNamesAfterImport.addAll(Arrays.asList(systemLinkTypes));
        // 24 titles, which is five new ones plus the nineteen system ones.
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, null, projectUrl);
    }
    
    /**
     * The project starts with twelve user link types. The package adds four non-matching ones, so
     * the list holds 16 titles. The query uses the "sameAs" exclusion, so no system names are
     * listed.
     */
    @AcceptanceTest
    public void testMigrationLinkTypes_mixedMatchingWithUserTypes() throws Exception {
        // Init from a project with user types
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_linkTypesDNGProj2.xml", true, false);
        String projectUrl = fixtureData.createdProjects.get(0);

        think();
        
        // Import the archive with both mixed user/system types. 
        // Should only create the non-matching user types
        // Final list of all imported but non-matching + all user-provided but non-matching types
        Project project = getProjectByUrl(projectUrl);
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "_migrationMixedMatchingD9LinkTypes_UserTypes.xml", true, true);
        List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { 
            "UserLinkTypeA",
            "UserLinkTypeB",
            "UserLinkTypeC",
            "UserLinkTypeD",
            "UserLinkTypeE",
            "UserLinkTypeF",
            "UserLinkTypeG",
            "UserLinkTypeH",
            "UserLinkTypeI",
            "UserLinkTypeJ",
            "UserLinkTypeK",
            "UserLinkTypeL",
            "NonmatchingLinkTypeA",
            "NonmatchingLinkTypeB",
            "NonmatchingLinkTypeC",
            "NonmatchingLinkTypeD"
        }));
        // The sixteen names must be exactly the twelve existing ones plus the four new ones.
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
    }
    
    /**
     * Two imports of link types from the same source. The second fully matches the first, so the
     * same eight titles are expected both times.
     */
    @AcceptanceTest
    public void testMigrationLinkTypes_twoMigrationImports_fullMatch() throws Exception {
        // Init from a D9 migiz archive
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_linkTypesFromD9.xml", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);

        think();
        List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { 
                "LinkTypeA",
                "LinkTypeB",
                "LinkTypeC",
                "LinkTypeD",
                "LinkTypeE",
                "LinkTypeF",
                "LinkTypeG",
                "LinkTypeH"
            }));
        // Eight titles, from LinkTypeA to LinkTypeH.
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
        
        // Import a fully matching archive. Should not create any new types: final list of all imported but matching types
        Project project = getProjectByUrl(projectUrl);
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "_migrationFullMatchingD9LinkTypes.xml", true, true);
        // The list sorted in the first call is reused, and checkTypes sorts it again.
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
    }
    
    /**
     * The second package has the same link type definitions under different names, so four new
     * types are expected.
     */
    @AcceptanceTest
    public void testMigrationLinkTypes_twoMigrationImports_sameAttrDefsDiffName() throws Exception {
        // Init from a D9 migiz archive
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_linkTypesFromD9.xml", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);
        think();
        List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { 
                "LinkTypeA",
                "LinkTypeB",
                "LinkTypeC",
                "LinkTypeD",
                "LinkTypeE",
                "LinkTypeF",
                "LinkTypeG",
                "LinkTypeH"
            }));
        // The first call sorts this list in place. addAll below appends to the sorted list, and
        // the next checkTypes sorts it again.
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
        
        // Import an archive with the same attr def with a different name. Should create new ones in this case!
        // Final list of all imported but ones with different names
        Project project = getProjectByUrl(projectUrl);
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "_migrationNoMatchingD9LinkTypes.xml", true, true);
        // Twelve titles follow: the eight existing ones and the four new ones.
        expectedLinkTypeNamesAfterImport.addAll(Arrays.asList(new String[] { 
                "NonmatchingLinkTypeA",
                "NonmatchingLinkTypeB",
                "NonmatchingLinkTypeC",
                "NonmatchingLinkTypeD"
            }));
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
    }
    
    /**
     * A partial match: some link types match by name and attributes and some do not, so four new
     * ones are expected.
     */
    @AcceptanceTest
    public void testMigrationLinkTypes_twoMigrationImports_mixedMatch() throws Exception {
        // Init from a D9 migiz archive
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_linkTypesFromD9.xml", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);
        think();
        List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { 
                "LinkTypeA",
                "LinkTypeB",
                "LinkTypeC",
                "LinkTypeD",
                "LinkTypeE",
                "LinkTypeF",
                "LinkTypeG",
                "LinkTypeH"
            }));
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
        
        // Import an archive with a partially matching types (some have same names and similar attr, but some don't).
        // Should create new ones for the non-matching ones only.
        // Final list of all imported but non-matching types
        Project project = getProjectByUrl(projectUrl);
        // The mixed package goes into the same project.
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "_migrationMixedMatchingD9LinkTypes.xml", true, true);
        // LinkTypeW to LinkTypeZ are created and the rest match, giving twelve titles.
        expectedLinkTypeNamesAfterImport.addAll(Arrays.asList(new String[] { 
                "LinkTypeW",
                "LinkTypeX",
                "LinkTypeY",
                "LinkTypeZ"
            }));
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
    }
    
    /**
     * One package holds two data types with the same name. The second one must be renamed with the
     * " 2" suffix instead of being merged.
     */
    @AcceptanceTest
    public void testMigrationPackageWithTwoDatatypesWithSameName() throws Exception {
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_migrationRenamingTest1.xml", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);
        
        think();
        
        List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { 
                "UserCreatedType",
                "UserCreatedType 2"
            }));
        
        // Only these two titles are listed because of the "sameAs" exclusion.
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, "sameAs", projectUrl);
    }
    
    /**
     * The fourth argument names the attribute whose value chooses each artifact's type, and the
     * fifth names the one for modules. Every pair of tests that checks the "artifacts" and
     * "modules" sentences uses them this way.
     */
    @AcceptanceTest
    public void testAttrDefForTypeSys_NoMatchForTypeSysAttrDef() throws Exception {
        // Init from a project with user types (including type sys attr def of interest)
        // Import with new attr def mapped; no attr def altered but attr def references changed
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_SingleModule_AllSet.xml", true, true, "Nonexistent Type", null);
        think();
        
        // Import report should have error.
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        // The report of the only import the fixture ran.
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        // The Summary must state that no single-valued enumerated attribute was found for
        // artifacts.
        checkReportSummary(report, String.format("A single-valued, enumerated attribute could not be found that matches the attribute specified in the migration options for %s.", Artifact_Module.ARTIFACT.toString()));
    }
    
    /**
     * Same missing-attribute case, but on an existing project. The artifacts must keep their types
     * as the report sentence is checked.
     */
    @AcceptanceTest
    public void testAttrDefForTypeSys_NoMatchForTypeSysAttrDef2() throws Exception {
        String typeMod1 = "/MultipleModules_DiffAttrDefs_SomeSet/Module1 - Object";
        String typeMod2 = "/MultipleModules_DiffAttrDefs_SomeSet/Module2 - Object";

        // Twelve artifacts with the types they have before the import. checkArtifactsTypes below
        // is given 14, so two more results are counted that have "Module" in their titles and are
        // left out of the map.
        Map<String, String> expectedSpecObjsAndTypes = new HashMap<String, String>();
        expectedSpecObjsAndTypes.put("aaaa", typeMod1);
        expectedSpecObjsAndTypes.put("bbbb", typeMod1);
        expectedSpecObjsAndTypes.put("bbbb2", typeMod1);
        expectedSpecObjsAndTypes.put("cccc", typeMod1);
        expectedSpecObjsAndTypes.put("dddd", typeMod1);
        expectedSpecObjsAndTypes.put("dddd2", typeMod1);
        expectedSpecObjsAndTypes.put("eeee", typeMod1);
        expectedSpecObjsAndTypes.put("ffff", typeMod1);
        expectedSpecObjsAndTypes.put("req1_mod2", typeMod2);
        expectedSpecObjsAndTypes.put("req2_mod2", typeMod2);
        expectedSpecObjsAndTypes.put("req3_mod2", typeMod2);
        expectedSpecObjsAndTypes.put("req4_mod2", typeMod2);
        
        // Creates project without mapping attr defs in import settings
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("MultipleModules_DiffAttrDefs_SomeSet", "MultipleModules_DiffAttrDefs_SomeSet.archive", 
                "MigrationTypeSysAttrDef_NoMatchWithGiver" + System.currentTimeMillis());
        
        // The project name gets the current time in milliseconds appended, so that each run asks
        // for a distinct name.
        think();
        
        // Looked up so that the import below can pass the project name with its URL.
        Project project = getProjectByUrl(projectUrl);
        
        // Import with type sys attr def mapped to a nonexistent attr def
        ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), 
                "_MultipleModules_DiffAttrDefs_SomeSet.xml", true, true, "Nonexistent Type", null);
        
        // Artifacts should still exist as before
        checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 14);
        
        // The import also ran checkArtifactsTypes before this point, so both the types and the
        // report must fit the missing-attribute case.
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        // The same Summary sentence as in the new-project variant.
        checkReportSummary(report, String.format("A single-valued, enumerated attribute could not be found that matches the attribute specified in the migration options for %s.", Artifact_Module.ARTIFACT.toString()));
        
    }
    
    /**
     * The chosen attribute exists but is an integer, not an enumeration. The report must name it
     * with its ReqIF id and also give the Summary sentence.
     */
    @AcceptanceTest
    public void testAttrDefForTypeSys_MatchesNonEnumAttrDef () throws Exception {
        // Init from a project with user types (including type sys attr def of interest)
        // Import with new attr def mapped; no attr def altered but attr def references changed
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_SingleModule_AllSet.xml", true, true, "MyInteger", null);
        think();
        
        // Import report should have error.
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        // Regular-expression search of the Summary for the found-attribute sentence. The attribute
        // name is used only in the failure message.
        checkReportInvalidAttrDefFound(report, "MyInteger", "_de477a63-71cc-4516-9ae6-85949a4f4e22", Artifact_Module.ARTIFACT );
        // Both sentences are required, so an invalid match is also reported as finding no usable
        // attribute.
        checkReportSummary(report,String.format("A single-valued, enumerated attribute could not be found that matches the attribute specified in the migration options for %s.", Artifact_Module.ARTIFACT.toString()));
    }
    
    /**
     * The chosen attribute is an enumeration with multiple values, which is also not accepted.
     */
    @AcceptanceTest
    public void testAttrDefForTypeSys_MatchesMultiValuedEnum () throws Exception {
        // Init from a project with user types (including type sys attr def of interest)
        // Import with new attr def mapped; no attr def altered but attr def references changed
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_SingleModule_MatchMultiEnum.xml", true, true, "D9 Type", null);
        think();
        
        // Import report should have error.
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        
        // The id given is the one the report names for the multi-valued attribute.
        checkReportInvalidAttrDefFound(report, "D9 Type", "_afa1fe7d-d8e5-498a-975c-3a7d8fddbfca", Artifact_Module.ARTIFACT );
        checkReportSummary(report,String.format("A single-valued, enumerated attribute could not be found that matches the attribute specified in the migration options for %s.", Artifact_Module.ARTIFACT.toString()));
    }

    /**
     * After the import no artifact uses one of the package's artifact types, and the report must
     * list that type as unused.
     */
    @AcceptanceTest
    public void testAttrDefForTypeSys_ReportUnusedArtifactTypes () throws Exception {
        // Init from a project with user types (including type sys attr def of interest)
        // Import with new attr def mapped; no attr def altered but attr def references changed
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_unusedTypes.xml", true, true, "DOORS Object Type", null);
        think();
        
        // Import report should list the unused artifact type.
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        // The check needs the exact two-row table markup that checkReportUnusedArtifactType
        // builds.
        checkReportUnusedArtifactType(report, "/UnusedTypes/module1 - Object");
    }



	/**
	 * Each artifact's type is chosen by the value of "Type of Object", and the test checks types,
	 * three attribute values and the report entries. The 14 artifacts are mapped to five target
	 * types, and each must appear with the changed-type sentence.
	 */
	@AcceptanceTest
	public void testAttrDefForTypeSys_SingleModule_AllSet() throws Exception {

		// expected artifact type for each artifact title
		Map<String, String> expectedSpecObjsAndTypes = new HashMap<String, String>();
		// Keys are artifact titles and values are artifact type titles after the import. Titles
		// containing "Module" are not listed because the helper skips them.
		expectedSpecObjsAndTypes.put("Artifact1", "Type 2");
		expectedSpecObjsAndTypes.put("Artifact1.1", "Type 5");
		expectedSpecObjsAndTypes.put("Artifact2", "Type 1");
		expectedSpecObjsAndTypes.put("Artifact2.1", "Type 3");
		expectedSpecObjsAndTypes.put("Artifact2.1.1", "Type 4");
		expectedSpecObjsAndTypes.put("Artifact2.1.1.1", "Type 5");
		expectedSpecObjsAndTypes.put("Artifact2.1.1.1.1", "Type 1");
		expectedSpecObjsAndTypes.put("Artifact3", "Type 5");
		expectedSpecObjsAndTypes.put("Artifact3.1", "Type 5");
		expectedSpecObjsAndTypes.put("Artifact3.2", "Type 2");
		expectedSpecObjsAndTypes.put("Artifact3.3", "Type 5");
		expectedSpecObjsAndTypes.put("Artifact3.4", "Type 5");
		expectedSpecObjsAndTypes.put("Artifact3.5", "Type 4");
		expectedSpecObjsAndTypes.put("Artifact3.6", "Type 3");

		// The project name gets the current time in milliseconds appended, so that each run asks
		// for a distinct name.
		String projectUrl = reqifFixture
				.getAnyProject_CreateIfNotExist(
						"SingleModule_AllSet",
						"SingleModule_AllSet.archive",
						"MigrationTypeSysAttrDef_SM_AS"
								+ String.valueOf(System.currentTimeMillis()));

		think();

		Project project = getProjectByUrl(projectUrl);
		// Imports the package with "Type of Object" as the artifact attribute and no module
		// attribute.
		ReqIFFixture.FixtureData fixtureData = reqifFixture
				.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project
						.getName(), projectUrl, null),
						"_SingleModule_AllSet.xml", true, true,
						"Type of Object", null);

		// 15 results, which is the 14 mapped artifacts plus one module result.
		QueryResults artifactsQueryResults = checkArtifactsTypes(projectUrl,
				expectedSpecObjsAndTypes, 15);

		// check that the attributes got initialised correctly
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder
				.buildProjectTypeSystem(repository, projectUrl,
						getCurrentConfiguration());

		// The type system is built after the import, so these URIs are the definitions the
		// artifacts now point at.
		String myBooleanUrl = typeSystem.getAttributeDefinition("MyBoolean")
				.getURI();
		String myIntegerUrl = typeSystem.getAttributeDefinition("MyInteger")
				.getURI();
		String myTextUrl = typeSystem.getAttributeDefinition("MyText").getURI();

		// The loop walks the same results that checkArtifactsTypes checked.
		for (Result curr : artifactsQueryResults.getResults()) {
			// Module results are skipped here as they are in getArtifactTypeMap.
			if (curr.getString("title").contains("Module")) {
				continue;
			}

			// Every remaining artifact must carry all three values: true, 1234 and "Text text".
			// Values are compared as strings.
			assertEquals(String.format(
					"The value for attribute definition %s was incorrect for artifact %s.",
					myBooleanUrl, curr.getUri("resource")), "true",
					requirementsFixture.getArtifactAttributeValue(
							curr.getUri("resource"), myBooleanUrl));
			assertEquals(String.format(
					"The value for attribute definition %s was incorrect for artifact %s.",
					myIntegerUrl, curr.getUri("resource")), "1234",
					requirementsFixture.getArtifactAttributeValue(
							curr.getUri("resource"), myIntegerUrl));
			assertEquals(String.format(
					"The value for attribute definition %s was incorrect for artifact %s.",
					myTextUrl, curr.getUri("resource")), "Text text",
					requirementsFixture.getArtifactAttributeValue(
							curr.getUri("resource"), myTextUrl));
		}

		// get the report
		String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas
				.get(0);
		// The report of the one import above.
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		// check there are type changes for the artifacts
		String[] reqifIds = { "_1_8e237671-c96b-4845-b1fb-81a2778704c1",
				"_2_a6600644-ed1b-40f2-94d1-6978ef7a7293",
				"_3_8ee0cf19-a99e-4c57-8d9e-b96871c9b62c",
				"_4_08a3fa56-d24a-4a97-b696-e34da46c578e",
				"_5_7757e4ad-4999-477b-824b-4de1fe6f32d5",
				"_6_a4d57807-c0f9-4513-9ee7-8bb467293f32",
				"_7_0f2c1328-b82a-4ea8-9050-8df8f3ad34e4",
				"_8_960b2e6a-1c94-4778-9482-4bce6b4cb7c6",
				"_9_321b9fc8-b599-4f4e-b492-468f577d6f58",
				"_10_0fd7a289-d806-4cec-8541-cd2685adce3b",
				"_11_b0cc3c3b-b687-4fcf-92d4-351f348a77fa",
				"_12_96d71f2e-6065-4461-b173-7966b304a9c6",
				"_13_021bfe8b-e1c4-406b-8d11-81e68d77d24f",
				"_14_7a7747bb-a855-4a1d-a16d-a3a4fa4dccd2" };

		// Fourteen ReqIF ids, one per artifact in the map, and each needs the changed-type
		// sentence in the Artifacts section. The module object type from the package must then be
		// listed as unused, since every artifact moved to another type.
		checkReportArtifactChangedType(report, reqifIds,
				Artifact_Module.ARTIFACT);
		
		// check there is the correct info about there being an unused artifact type
		checkReportUnusedArtifactType(report, "/SingleModule_AllSet/Module1 - Object");

	}

	/**
	 * The chosen attribute gives no match, so all twelve artifacts keep their module object type,
	 * and every one must have the no-match sentence.
	 */
	@AcceptanceTest
	public void testAttrDefForTypeSys_SingleModule_NoSet() throws Exception {

		// expected artifact type for each artifact title
		String type = "/SingleModule_NoSet/Module1 - Object";
		// All twelve titles share one expected type.
		Map<String, String> expectedSpecObjsAndTypes = new HashMap<String, String>();
		expectedSpecObjsAndTypes.put("aa", type);
		expectedSpecObjsAndTypes.put("bb", type);
		expectedSpecObjsAndTypes.put("cc", type);
		expectedSpecObjsAndTypes.put("dd", type);
		expectedSpecObjsAndTypes.put("ee", type);
		expectedSpecObjsAndTypes.put("ff", type);
		expectedSpecObjsAndTypes.put("gg", type);
		expectedSpecObjsAndTypes.put("hh", type);
		expectedSpecObjsAndTypes.put("ii", type);
		expectedSpecObjsAndTypes.put("jj", type);
		expectedSpecObjsAndTypes.put("kk", type);
		expectedSpecObjsAndTypes.put("ll", type);

		// Distinct project name for each run.
		String projectUrl = reqifFixture
				.getAnyProject_CreateIfNotExist(
						"SingleModule_NoSet",
						"SingleModule_NoSet.archive",
						"MigrationTypeSysAttrDef_SM_NS"
								+ String.valueOf(System.currentTimeMillis()));

		think();

		Project project = getProjectByUrl(projectUrl);
		// The chosen attribute exists in the package but no value matches an artifact type in the
		// project.
		ReqIFFixture.FixtureData fixtureData = reqifFixture
				.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project
						.getName(), projectUrl, null),
						"_SingleModule_NoSet.xml", true, true, "D9 Type", null);

		// 13 results, which is the twelve mapped artifacts plus one module result.
		QueryResults artifactsQueryResults = checkArtifactsTypes(projectUrl,
				expectedSpecObjsAndTypes, 13);

		// check that the attributes got initialised correctly
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder
				.buildProjectTypeSystem(repository, projectUrl,
						getCurrentConfiguration());

		String myBooleanUrl = typeSystem.getAttributeDefinition("MyBoolean")
				.getURI();
		String myDateUrl = typeSystem.getAttributeDefinition("MyDate").getURI();
		String myRealUrl = typeSystem.getAttributeDefinition("MyReal").getURI();

		// The attribute values must still be set even though no type changed.
		for (Result curr : artifactsQueryResults.getResults()) {
			if (curr.getString("title").contains("Module")) {
				continue;
			}

			assertEquals(String.format(
					"The value for attribute definition %s was incorrect for artifact %s.",
					myBooleanUrl, curr.getUri("resource")), "false",
					requirementsFixture.getArtifactAttributeValue(
							curr.getUri("resource"), myBooleanUrl));
			// The date attribute comes back as a date-time string with no zone suffix.
			assertEquals(String.format(
					"The value for attribute definition %s was incorrect for artifact %s.",
					myDateUrl, curr.getUri("resource")), "2016-06-01T00:00:00",
					requirementsFixture.getArtifactAttributeValue(
							curr.getUri("resource"), myDateUrl));
			// The real value comes back with six decimals, so "1.987600" is compared and not
			// "1.9876".
			assertEquals(String.format(
					"The value for attribute definition %s was incorrect for artifact %s.",
					myRealUrl, curr.getUri("resource")), "1.987600",
					requirementsFixture.getArtifactAttributeValue(
							curr.getUri("resource"), myRealUrl));
		}

		// get the report
		String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas
				.get(0);
		// The report of the import above.
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		// check there are no matches for the artifacts
		String[] reqifIds = { "_1_edf138b0-7bd6-470a-b9a6-c6fdd48e9222",
				"_2_389d5eb5-c067-473a-981b-a250eb3491e2",
				"_3_12005ae6-8fff-4e99-8373-cbf5bbaa3ba9",
				"_4_77710391-c547-451b-92eb-ff7148aa495c",
				"_5_05cc7fc6-c125-4c98-9904-6958d6619b0e",
				"_6_839dce31-dc19-4177-848a-2c681ac6e2e0",
				"_7_89cd6cb3-1ac2-46e0-abf8-ab20b10006c0",
				"_8_f074d47b-25c4-4754-b13c-b521c1eaf118",
				"_9_0cfcc8ff-ad76-42d8-9f1b-896caa2a746a",
				"_10_8dc9f7d1-82d1-4bde-9923-2968db4c9284",
				"_11_f1579768-fef9-4a65-9f31-6981e6ab4663",
				"_12_7f548e0a-58bd-4e4b-a58e-d0a839d5c543" };

		// Twelve ids, one for each artifact, with the no-match sentence.
		checkReportArtifactNoMatch(report, reqifIds, Artifact_Module.ARTIFACT);
	}

	/**
	 * Some artifacts match and some do not: five move to types aaaa, bbbb or cccc, and five keep
	 * the module object type. The report arrays list those same five and five ids.
	 */
	@AcceptanceTest
	public void testAttrDefForTypeSys_SingleModule_SomeSet() throws Exception {
		// expected artifact type for each artifact title
		String type = "/SingleModule_SomeSet/Module1 - Object";
		// The artifacts in the map are split five and five between changed types and the module
		// object type.
		Map<String, String> expectedSpecObjsAndTypes = new HashMap<String, String>();
		expectedSpecObjsAndTypes.put("aaaaaaa", "aaaa");
		expectedSpecObjsAndTypes.put("bbbbbbb", type);
		expectedSpecObjsAndTypes.put("ccccccc", type);
		expectedSpecObjsAndTypes.put("ddddddd", "bbbb");
		expectedSpecObjsAndTypes.put("eeeeeee", type);
		expectedSpecObjsAndTypes.put("fffffff", "cccc");
		expectedSpecObjsAndTypes.put("ggggggg", type);
		expectedSpecObjsAndTypes.put("hhhhhhh", type);
		expectedSpecObjsAndTypes.put("iiiiiii", "cccc");
		expectedSpecObjsAndTypes.put("jjjjjjj", "aaaa");

		// Distinct project name for each run.
		String projectUrl = reqifFixture
				.getAnyProject_CreateIfNotExist(
						"SingleModule_SomeSet",
						"SingleModule_SomeSet.archive",
						"MigrationTypeSysAttrDef_SM_SS"
								+ String.valueOf(System.currentTimeMillis()));

		think();

		Project project = getProjectByUrl(projectUrl);
		// "Object Type" is the attribute whose values choose the type.
		ReqIFFixture.FixtureData fixtureData = reqifFixture
				.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project
						.getName(), projectUrl, null),
						"_SingleModule_SomeSet.xml", true, true,
						"Object Type", null);

		// 11 results, which is ten artifacts plus one module result.
		QueryResults artifactsQueryResults = checkArtifactsTypes(projectUrl,
				expectedSpecObjsAndTypes, 11);

		// check that the attributes got initialised correctly
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder
				.buildProjectTypeSystem(repository, projectUrl,
						getCurrentConfiguration());

		String myIntegerUrl = typeSystem.getAttributeDefinition("MyInteger")
				.getURI();
		String myStringUrl = typeSystem.getAttributeDefinition("MyString")
				.getURI();
		String myUserUrl = typeSystem.getAttributeDefinition("MyUser").getURI();

		// Each non-module artifact must carry the integer, string and user values whether or not
		// its type changed.
		for (Result curr : artifactsQueryResults.getResults()) {
			if (curr.getString("title").contains("Module")) {
				continue;
			}

			assertEquals(String.format(
					"The value for attribute definition %s was incorrect for artifact %s.",
					myIntegerUrl, curr.getUri("resource")), "12345",
					requirementsFixture.getArtifactAttributeValue(
							curr.getUri("resource"), myIntegerUrl));
			assertEquals(String.format(
					"The value for attribute definition %s was incorrect for artifact %s.",
					myStringUrl, curr.getUri("resource")), "String string",
					requirementsFixture.getArtifactAttributeValue(
							curr.getUri("resource"), myStringUrl));
			// The user attribute value is compared as the plain user name string.
			assertEquals(String.format(
					"The value for attribute definition %s was incorrect for artifact %s.",
					myUserUrl, curr.getUri("resource")), "Administrator",
					requirementsFixture.getArtifactAttributeValue(
							curr.getUri("resource"), myUserUrl));
		}

		// get the report
		String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas
				.get(0);
		// The report of the import above.
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		// check which artifacts changed type and which had no match
		String[] changedReqifIds = { "_1_999d6f62-c687-4368-ab9a-f7839cc5403f",
				"_4_725b3be9-3711-4791-a2ca-a7437746ec21",
				"_6_534d2d2d-114f-4849-b13a-f3b20130df9b",
				"_9_b371415d-36ef-4d31-804f-de51543cf23f",
				"_10_9b3e8585-b36d-4782-b95d-dc8089536e5b" };
		String[] noMatchReqifIds = { 
				"_2_23c2fbcb-093e-4137-97a8-de856dc3e9e6",
				"_3_17906484-9a73-4cf3-ae23-bddedbed169a",
				"_5_bd379c3d-5ab9-40cf-85a1-946b7b6e9922",
				"_7_2be6e07c-3fb0-42d4-b2b6-441eacf6962b",
				"_8_66e83d70-8737-41a1-9589-718772786e95" };

		// Changed-type and no-match ids are checked separately; an id that has both sentences
		// would pass both checks.
		checkReportArtifactChangedType(report, changedReqifIds,
				Artifact_Module.ARTIFACT);
		checkReportArtifactNoMatch(report, noMatchReqifIds,
				Artifact_Module.ARTIFACT);
	}

	/**
	 * Imports a package of two modules that share attribute definitions and
	 * checks the resulting artifact types, attribute values and report.
	 */
	@AcceptanceTest
	public void testAttrDefForTypeSys_MultipleModule_SameAttrDef_AllSet()
			throws Exception {
		// expected artifact type for each artifact title
		Map<String, String> expectedSpecObjsAndTypes = new HashMap<String, String>();
		// 22 artifacts across two modules that share attribute definitions. Titles ending in _mod2
		// belong to the second module.
		expectedSpecObjsAndTypes.put("artifact1", "type a");
		expectedSpecObjsAndTypes.put("artifact2", "type b");
		expectedSpecObjsAndTypes.put("artifact3", "type c");
		expectedSpecObjsAndTypes.put("artifact4", "type c");
		expectedSpecObjsAndTypes.put("artifact5", "type d");
		expectedSpecObjsAndTypes.put("artifact6", "type c");
		expectedSpecObjsAndTypes.put("artifact7", "type c");
		expectedSpecObjsAndTypes.put("artifact8", "type a");
		expectedSpecObjsAndTypes.put("artifact9", "type b");
		expectedSpecObjsAndTypes.put("artifact10", "type c");
		expectedSpecObjsAndTypes.put("artifact11", "type d");
		expectedSpecObjsAndTypes.put("artifact1_mod2", "type b");
		expectedSpecObjsAndTypes.put("artifact2_mod2", "type c");
		expectedSpecObjsAndTypes.put("artifact3_mod2", "type d");
		expectedSpecObjsAndTypes.put("artifact4_mod2", "type d");
		expectedSpecObjsAndTypes.put("artifact5_mod2", "type a");
		expectedSpecObjsAndTypes.put("artifact6_mod2", "type d");
		expectedSpecObjsAndTypes.put("artifact7_mod2", "type d");
		expectedSpecObjsAndTypes.put("artifact8_mod2", "type b");
		expectedSpecObjsAndTypes.put("artifact9_mod2", "type c");
		expectedSpecObjsAndTypes.put("artifact10_mod2", "type d");
		expectedSpecObjsAndTypes.put("artifact11_mod2", "type a");

		// Distinct project name for each run.
		String projectUrl = reqifFixture
				.getAnyProject_CreateIfNotExist(
						"MultipleModule_AllSet",
						"MultipleModuleAllSet.archive",
						"MigrationTypeSysAttrDef_MM_SAD_AS"
								+ String.valueOf(System.currentTimeMillis()));

		think();

		Project project = getProjectByUrl(projectUrl);
		// "DOORS Object Type" is the artifact attribute.
		ReqIFFixture.FixtureData fixtureData = reqifFixture
				.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project
						.getName(), projectUrl, null),
						"_MultipleModule_AllSet.xml", true, true,
						"DOORS Object Type", null);

		// 24 results, which is 22 artifacts plus two module results.
		QueryResults artifactsQueryResults = checkArtifactsTypes(projectUrl,
				expectedSpecObjsAndTypes, 24);

		// check that the attributes got initialised correctly
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder
				.buildProjectTypeSystem(repository, projectUrl,
						getCurrentConfiguration());

		// Only two attribute definitions are looked up, because each module's artifacts carry a
		// different one.
		String myIntegerUrl = typeSystem.getAttributeDefinition("MyInteger")
				.getURI();
		String myStringUrl = typeSystem.getAttributeDefinition("MyString")
				.getURI();

		// Values depend on the module: titles containing "mod2" must have the string value and all
		// others the integer 9999.
		for (Result curr : artifactsQueryResults.getResults()) {
			if (curr.getString("title").contains("Module")) {
				continue;
			}
			// artifacts of the second module carry the string value, the others the integer value
			if (curr.getString("title").contains("mod2")) {
				assertEquals(String
						.format("The value for attribute definition %s was incorrect for artifact %s.",
								myStringUrl, curr.getUri("resource")),
						"This is a string.",
						requirementsFixture.getArtifactAttributeValue(
								curr.getUri("resource"), myStringUrl));
			} else {
				assertEquals(String
						.format("The value for attribute definition %s was incorrect for artifact %s.",
								myIntegerUrl, curr.getUri("resource")), "9999",
						requirementsFixture.getArtifactAttributeValue(
								curr.getUri("resource"), myIntegerUrl));

			}
		}

		// get the report
		String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas
				.get(0);
		// The report of the import above.
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		// check that there are some unused artifact types
		checkReportUnusedArtifactType(report, "/MultipleModule_SameAttrDef_AllSet/Module1 - Object");
		// The object types of both source modules end up unused, since every artifact moves to one
		// of types a to d.
		checkReportUnusedArtifactType(report, "/MultipleModule_SameAttrDef_AllSet/Module2 - Object");

		
		// check there are changed types for the artifacts
		String[] changedReqifIds = { "_1_cc8230ec-778c-4604-832d-163e1a86aca5",
				"_7_4abaafc4-c162-47e7-86bc-fa5dbe32fcb1",
				"_10_2278b0bd-b0c4-40ba-870c-5638451527e8",
				"_2_33113a35-157a-49fc-bf70-b9d25c78a9b9",
				"_5_97d15dbe-061b-4d64-8e0a-123b764a8535",
				"_8_ca9e0c24-35d9-4960-af44-5a073c6a89f3", };
		
		// Six ids are checked for the changed-type sentence. Ids not listed are not examined, so a
		// change reported for other artifacts does not affect the result.
		checkReportArtifactChangedType(report, changedReqifIds,
				Artifact_Module.ARTIFACT);
	}
    
    
    /**
     *   Migrating file with multiple modules and same attribute definitions, none of the attribute definitions will be set.
     */
    @AcceptanceTest
    public void testAttrDefForTypeSys_MultipleModule_SameAttrDef_NoSet() throws Exception {

        //Module1 types
        String typeMod1 = "/MultipleModule_SameAttrDef_NoSet/Module1 - Object";
        
        //Expected types found in packages
        Map<String, String> expectedSpecObjsAndTypes = new HashMap<String, String>();
        // The four artifacts all keep the first module's object type, even those from the second
        // module.
        expectedSpecObjsAndTypes.put("Artifact1", typeMod1);
        expectedSpecObjsAndTypes.put("Artifact2", typeMod1);
        
        expectedSpecObjsAndTypes.put("Artifact21", typeMod1);
        expectedSpecObjsAndTypes.put("Artifact22", typeMod1);
        
        // Create a project to perform the actions in
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist(
                "MultipleModule_SameAttrDef_NoSet", "MultipleModule_SameAttrDef_NoSet.archive",
                new StringBuilder("MigrationTypeSysAttrDef_MM_SAD_NS").append(String.valueOf(System.currentTimeMillis())).toString());
        
        // Project setup for the no-set case.
        think();
                
        // Looked up so that the import can pass the project name with its URL.
        Project project = getProjectByUrl(projectUrl);

        /** Importing reqif file into project */
        ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), 
                "_MultipleModule_SameAttrDef_NoSet.xml", true, true, "object type", null);
        
        //check contents of imported project
        checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 6);
        
        //get and check report
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        // The report of the import above.
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        
        // Four ids, one for each artifact, with the no-match sentence.
        String[] noMatchReqifIds = {
                "_1_377d6cff-74dd-4bbd-9694-164edfef4f2b",
                "_2_067b532d-7dc7-4053-8f2a-81ddca62db6d",
                "_1_219508df-2aac-49dc-869a-d30d99ae9317",
                "_2_e940ece7-58e9-4227-8926-9f32db6fa9d3"
               
        };
        
        // All four were left on their source type.
        checkReportArtifactNoMatch(report, noMatchReqifIds, Artifact_Module.ARTIFACT);
    }
    
    /**
     *   Migrating file with multiple modules and same attribute definitions, some attribute definitions will be set.
     */
    @AcceptanceTest
    public void testAttrDefForTypeSys_MultipleModule_SameAttrDef_SomeSet() throws Exception {

        //Module1 types
        String typeMod1 = "/MultipleModule_SameAttrDef_SomeSet/Module1 - Object";
        //Module2 types
        String typeMod2 = "/MultipleModule_SameAttrDef_SomeSet/Module2 - Object";
        
        //Expected types found in packages
        Map<String, String> expectedSpecObjsAndTypes = new HashMap<String, String>();
        // 40 artifacts across two modules. Some take types a to d, and the rest keep their
        // module's object type.
        expectedSpecObjsAndTypes.put("a", "type a");
        expectedSpecObjsAndTypes.put("aa", "type d");
        expectedSpecObjsAndTypes.put("aaa", typeMod1);
        expectedSpecObjsAndTypes.put("aaaa", "type b");
        expectedSpecObjsAndTypes.put("aaaaa", typeMod1);
        expectedSpecObjsAndTypes.put("aaaaaa", "type c");
        expectedSpecObjsAndTypes.put("aaaaaaa", typeMod1);
        expectedSpecObjsAndTypes.put("aaaaaaaa", "type c");
        expectedSpecObjsAndTypes.put("aaaaaaaaa", typeMod1);
        expectedSpecObjsAndTypes.put("aaaaaaaaaa", typeMod1);
        expectedSpecObjsAndTypes.put("aaaaaaaaaaa", "type b");
        expectedSpecObjsAndTypes.put("aaaaaaaaaaaa", typeMod1);
        expectedSpecObjsAndTypes.put("bbbbbbbbbbbb", typeMod1);
        expectedSpecObjsAndTypes.put("cccccccccccc", typeMod1);
        expectedSpecObjsAndTypes.put("dddddddddddd", "type d");
        expectedSpecObjsAndTypes.put("eeeeeeeeeeee", typeMod1);
        expectedSpecObjsAndTypes.put("ffffffffffff", typeMod1);
        expectedSpecObjsAndTypes.put("gggggggggggg", typeMod1);
        expectedSpecObjsAndTypes.put("hhhhhhhhhhhh", "type a");
        expectedSpecObjsAndTypes.put("jjjjjjjjjjjj", typeMod1);
        
        
        expectedSpecObjsAndTypes.put("1_mod2", typeMod2);
        expectedSpecObjsAndTypes.put("11_mod2", typeMod2);
        expectedSpecObjsAndTypes.put("111_mod2", "type a");
        expectedSpecObjsAndTypes.put("1111_mod2", typeMod2);
        expectedSpecObjsAndTypes.put("11111_mod2", "type b");
        expectedSpecObjsAndTypes.put("111111_mod2", typeMod2);
        expectedSpecObjsAndTypes.put("1111111_mod2", "type d");
        expectedSpecObjsAndTypes.put("11111111_mod2", "type c");
        expectedSpecObjsAndTypes.put("111111111_mod2", "type a");
        expectedSpecObjsAndTypes.put("1111111111_mod2", "type b");
        expectedSpecObjsAndTypes.put("11111111111_mod2", typeMod2);
        expectedSpecObjsAndTypes.put("111111111111_mod2", typeMod2);
        expectedSpecObjsAndTypes.put("222222222222_mod2", "type d");
        expectedSpecObjsAndTypes.put("333333333333_mod2", typeMod2);
        expectedSpecObjsAndTypes.put("444444444444_mod2", "type a");
        expectedSpecObjsAndTypes.put("555555555555_mod2", typeMod2);
        expectedSpecObjsAndTypes.put("666666666666_mod2", "type b");
        expectedSpecObjsAndTypes.put("777777777777_mod2", typeMod2);
        expectedSpecObjsAndTypes.put("888888888888_mod2", typeMod2);
        expectedSpecObjsAndTypes.put("999999999999_mod2", "type d");
        
        // Create a project to perform the actions in
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist(
                "MultipleModule_SameAttrDef_SomeSet", "MultipleModule_SameAttrDef_SomeSet.archive",
                new StringBuilder("MigrationTypeSysAttrDef_MM_SAD_SS").append(String.valueOf(System.currentTimeMillis())).toString());
        
        // Project setup for the some-set case.
        think();
                
        Project project = getProjectByUrl(projectUrl);

        /** Importing reqif file into project */
        ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), 
                "_MultipleModule_SameAttrDef_SomeSet.xml", true, true, "Type", null);
        
        //check contents of imported project
        QueryResults artifactsQueryResults = checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 42);
        
        
        // The result passed to the loop comes from checkArtifactsTypes, which was given 42: the 40
        // mapped artifacts plus two module results.
        TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectUrl, getCurrentConfiguration());
        String myRealUrl = typeSystem.getAttributeDefinition("MyReal").getURI();
        String myIntegerUrl = typeSystem.getAttributeDefinition("MyInteger").getURI();
        String myTextUrl = typeSystem.getAttributeDefinition("MyText").getURI();
        
        // MyReal is checked on every artifact. Besides that, titles with "mod2" must carry the
        // integer and all others the text value.
        for (Result curr : artifactsQueryResults.getResults()) {
            if (curr.getString("title").contains("Module")) {
                continue;
            }
            // Six decimal places again, so "9.876000" is the expected string.
            assertEquals(String.format( "The value for attribute definition %s was incorrect for artifact %s.", myRealUrl, curr.getUri("resource")), "9.876000", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myRealUrl));
            if (curr.getString("title").contains("mod2")) {
                assertEquals(String.format( "The value for attribute definition %s was incorrect for artifact %s.", myIntegerUrl, curr.getUri("resource")), "3333", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myIntegerUrl));
            } else {
                assertEquals(String.format( "The value for attribute definition %s was incorrect for artifact %s.", myTextUrl, curr.getUri("resource")), "Text text text....", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myTextUrl));
            }
        }
        
        
        //get and check report
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        // The report of the import above.
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        
        // Only four ids of each kind are checked, so the arrays are samples rather than full
        // lists.
        String[] changedTypeReqifIds = {
                "_2_3dd233a8-6dc2-48dc-b4d3-fafbe55ab464",  //wrong type
                "_15_048dce71-d7e7-47f6-ada8-caae7959d90e", //wrong type
                "_7_5dc9920a-e86a-46e6-8048-3139c663659b",  //wrong type
                "_15_45ab5c30-8740-4e03-a3ca-36092279ed65"  //wrong type
        };
        
        String[] noMatchReqifIds = {
                 "_3_3170c872-4ab8-47a2-95ab-d19d0caf8291",
                 "_16_eabfc04a-6387-4c0e-a291-121e6000e77d",
                 "_11_83408e30-199e-426f-9581-af34bad97e17",
                 "_19_85d4d7bd-fb69-42f1-baa6-a998f61b2880"
        };
        
        // No-match and changed-type checks run independently; a failure names the first id without
        // its sentence.
        checkReportArtifactNoMatch(report, noMatchReqifIds, Artifact_Module.ARTIFACT);
        checkReportArtifactChangedType(report, changedTypeReqifIds, Artifact_Module.ARTIFACT);
    }
    
    /**
     *   Migrating file with multiple modules and different attribute definitions, all the attribute definitions will be set.
     */
    @AcceptanceTest
    public void testAttrDefForTypeSys_MultipleModule_DiffAttrDef_AllSet() throws Exception {

        //Module1 types
        String typeMod1 = "/MultipleModules_DiffAttrDefs_AllSet/Module1 - Object";
        //Module2 types
        String typeMod2 = "/MultipleModules_DiffAttrDefs_AllSet/Module2 - Object";
        
        //Expected types found in packages
        Map<String, String> expectedSpecObjsAndTypes = new HashMap<String, String>();
        // Fourteen artifacts over three modules. The seven from the first two modules keep their
        // module object types, and seven others move to t1 to t4.
        expectedSpecObjsAndTypes.put("artifact 1", typeMod1);
        expectedSpecObjsAndTypes.put("artifact 2", typeMod1);
        expectedSpecObjsAndTypes.put("one", typeMod2);
        expectedSpecObjsAndTypes.put("two", typeMod2);
        expectedSpecObjsAndTypes.put("three", typeMod2);
        expectedSpecObjsAndTypes.put("four", typeMod2);
        expectedSpecObjsAndTypes.put("four one", typeMod2);
        
        expectedSpecObjsAndTypes.put("first", "t4");
        expectedSpecObjsAndTypes.put("first one", "t2");
        expectedSpecObjsAndTypes.put("first one one", "t4");
        expectedSpecObjsAndTypes.put("second", "t1");
        expectedSpecObjsAndTypes.put("second one", "t4");
        expectedSpecObjsAndTypes.put("third", "t3");
        expectedSpecObjsAndTypes.put("fourth", "t4");
        
        // Create a project to perform the actions in
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist(
                "MultipleModule_DiffAttrDef_AllSet", "MultipleModule_DiffAttrDef_AllSet.archive",
                new StringBuilder("MigrationTypeSysAttrDef_MM_DAD_AS").append(String.valueOf(System.currentTimeMillis())).toString());
        
        // Project setup for the different-definitions, all-set case.
        think();
                
        // Looked up so that the import can pass the project name with its URL.
        Project project = getProjectByUrl(projectUrl);

        /** Importing reqif file into project */
        ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), 
                "_MultipleModule_DiffAttrDef_AllSet.xml", true, true, "DOORS type", null);
        
        //check contents of imported project
        checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 17);
        
        //get and check report
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        // The report of the import above.
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        
        //the type of the third module is used by no artifact, so it is expected among the unused types
        checkReportUnusedArtifactType(report, "/MultipleModules_DiffAttrDefs_AllSet/Module3 - Object");
        // Four no-match ids and four changed ids, checked in the next lines.
        String[] noMatchReqifIds = {
                "_2_75c50c15-d0c4-4ef0-bb04-0c62601b19ac",
                "_2_0f35fddc-2462-4d66-8a6e-ceaf9b60c0c7",
                "_4_406b9bf4-09da-4bda-b24d-749f16a34478",
                "_5_3773003b-580b-47b1-acaf-d7658c4b243c"
        };
        
        String[] changedTypeReqifIds = {
                "_2_80e1eb28-05f0-4b25-9ea7-5691914bd363",
                "_5_ffc49cb6-c459-4fc2-8ccb-704f4c966201",
                "_7_0ec87c1b-ce65-495b-b993-813fdb1f8d60",
                "_3_7ed514b4-f2c1-4da4-b72d-f5ad04f86224"
        };
        
        // The report checks follow the checkArtifactsTypes call above, which was given 17:
        // fourteen artifacts plus three module results.
        checkReportArtifactNoMatch(report, noMatchReqifIds, Artifact_Module.ARTIFACT);
        checkReportArtifactChangedType(report, changedTypeReqifIds, Artifact_Module.ARTIFACT);
    }

    /**
     *   Migrating file with multiple modules and different attribute definitions, none of the attribute definitions will be set.
     */
    @AcceptanceTest
    public void testAttrDefForTypeSys_MultipleModules_DiffAttrDefs_NoSet() throws Exception {

        //Module1 types
        String typeMod1 = "/MultipleModules_DiffAttrDefs_NoSet/Module1 - Object";
        //Module2 types
        String typeMod2 = "/MultipleModules_DiffAttrDefs_NoSet/Module2 - Object";
        //Module3 types
        String typeMod3 = "/MultipleModules_DiffAttrDefs_NoSet/Module3 - Object";
        
        //Expected types found in packages
        Map<String, String> expectedSpecObjsAndTypes = new HashMap<String, String>();
        // Fourteen artifacts over three modules, all keeping their own module's object type.
        expectedSpecObjsAndTypes.put("doc", typeMod1);
        expectedSpecObjsAndTypes.put("req", typeMod1);
        expectedSpecObjsAndTypes.put("spec", typeMod1);
        
        expectedSpecObjsAndTypes.put("doc1", typeMod2);
        expectedSpecObjsAndTypes.put("doc2", typeMod2);
        
        expectedSpecObjsAndTypes.put("1", typeMod3);
        expectedSpecObjsAndTypes.put("2", typeMod3);
        expectedSpecObjsAndTypes.put("3", typeMod3);
        expectedSpecObjsAndTypes.put("4", typeMod3);
        expectedSpecObjsAndTypes.put("5", typeMod3);
        expectedSpecObjsAndTypes.put("6", typeMod3);
        expectedSpecObjsAndTypes.put("7", typeMod3);
        expectedSpecObjsAndTypes.put("8", typeMod3);
        expectedSpecObjsAndTypes.put("9", typeMod3);
        
        // Create a project to perform the actions in
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist(
                "MultipleModules_DiffAttrDefs_NoSet", "MultipleModules_DiffAttrDefs_NoSet.archive",
                new StringBuilder("MigrationTypeSysAttrDef_MM_DAD_NS").append(String.valueOf(System.currentTimeMillis())).toString());
        
        // Project setup for the different-definitions, no-set case.
        think();
                
        // Looked up so that the import can pass the project name with its URL.
        Project project = getProjectByUrl(projectUrl);

        /** Importing reqif file into project */
        ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), 
                "_MultipleModules_DiffAttrDefs_NoSet.xml", true, true, "type", null);
        
        //check contents of imported project
        checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 17);
        
        //get and check report
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        // The report of the import above.
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        
        // Fourteen ids, which is three, two and nine for the three modules, so every artifact is
        // checked.
        String[] noMatchReqifIds = {
                 "_1_c70b16bd-acbd-4c16-855c-1bc72a8ccd8e",
                 "_2_1a46076c-d395-4a02-856c-bc429790957a",
                 "_3_eb8bc6dd-7c07-4d25-a834-0d67e0a283af",
                 "_1_6db1293a-18c0-4f45-9eeb-0262bead1566",
                 "_2_2dfac488-3dcb-4bc5-bd83-0bd616ce766d",
                 "_1_59e17ab2-e977-4e99-bb4c-8668decff9c9",
                 "_2_38d35dcc-14ba-46b2-8891-1a9eda4af0c8",
                 "_3_82111fe2-a248-4fde-8a4a-6f8b0dee1f51",
                 "_4_4c528458-9f20-4577-876d-1ae25d7ef10f",
                 "_5_5cf5e875-9252-4ef7-973c-58cd7bdae521",
                 "_6_9d38855a-4d52-435d-8c14-ead363b554c4",
                 "_7_5dba166e-571e-4c4d-b863-b8dd9167a7ca",
                 "_8_682fd631-b419-43a2-abf1-9a9ed3307a85",
                 "_9_b32d662e-3c31-4b66-94ca-407c1e81d9f6"
        };
        
        // Each of the fourteen must carry the no-match sentence.
        checkReportArtifactNoMatch(report, noMatchReqifIds, Artifact_Module.ARTIFACT);
    }

	/**
	 * Imports 'MultipleModules_DiffAttrDefs_SomeSet' into a project, using "Module1 object type"
	 * as the attribute for the artifact types.
	 * 
	 * Checks:
	 * - the artifact types of the 14 imported artifacts
	 * - the attribute values of the imported artifacts
	 * - the report entries for artifacts with no match and with a changed type
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	 public void testAttrDefForTypeSys_MultipleModules_DiffAttrDefs_SomeSet() throws Exception
	 {	
		 // expected spec objs and their corresponding artifact types		
		 String typeMod1 = "/MultipleModules_DiffAttrDefs_SomeSet/Module1 - Object"; 
		 // Twelve artifacts. Three take types a, b and c, and nine keep their module object type.
		 String typeMod2= "/MultipleModules_DiffAttrDefs_SomeSet/Module2 - Object";
		 Map<String, String> expectedSpecObjsAndTypes = new HashMap<String, String>();
		 expectedSpecObjsAndTypes.put("aaaa", typeMod1);
		 expectedSpecObjsAndTypes.put("bbbb", typeMod1);	 
		 expectedSpecObjsAndTypes.put("bbbb2", "a");
		 expectedSpecObjsAndTypes.put("cccc", typeMod1);
		 expectedSpecObjsAndTypes.put("dddd", typeMod1);
		 expectedSpecObjsAndTypes.put("dddd2", "b");
		 expectedSpecObjsAndTypes.put("eeee", typeMod1);
		 expectedSpecObjsAndTypes.put("ffff", "c");
		 // 4 artifacts in module 2 have the module 2 object type
		 expectedSpecObjsAndTypes.put("req1_mod2", typeMod2);
		 expectedSpecObjsAndTypes.put("req2_mod2", typeMod2);
		 expectedSpecObjsAndTypes.put("req3_mod2", typeMod2);
		 expectedSpecObjsAndTypes.put("req4_mod2", typeMod2);
		 
		 // Distinct project name for each run.
		 String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("MultipleModules_DiffAttrDefs_SomeSet", 
				 	"MultipleModules_DiffAttrDefs_SomeSet.archive",
				 	"MigrationTypeSysAttrDef_MM_DAD_SS" + String.valueOf(System.currentTimeMillis()));
		 think();
		 
		 Project project = getProjectByUrl(projectUrl);
		 // Built once and passed to the import below.
		 ServerSetupTestCase.ProjectCreationData pcd = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);
		 		 
		 // "Module1 object type" is the artifact attribute.
		 ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(pcd, "_MultipleModules_DiffAttrDefs_SomeSet.xml", 
				 true, true, 
				 "Module1 object type", null);			
		 
		 // 14 results, which is twelve artifacts plus two module results.
		 QueryResults artifactsQueryResults = checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 14);
		 
		 // Checking attribute def mapping
		 TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectUrl, getCurrentConfiguration());
		 
		 // Four definitions are looked up because the two modules carry different attribute sets.
		 String myBooleanUrl = typeSystem.getAttributeDefinition("MyBoolean").getURI();
		 String myRealUrl = typeSystem.getAttributeDefinition("MyReal").getURI();
		 String myIntegerUrl	= typeSystem.getAttributeDefinition("MyInteger").getURI();
		 String myStringUrl	= typeSystem.getAttributeDefinition("MyString").getURI();
		 
		 // Check attribute values
		 for (Result curr : artifactsQueryResults.getResults())
		 {
			 // Do not check the module artifacts
			 if (curr.getString("title").contains("Module"))
			 {
				 // Module results are skipped as in the other value loops.
				 continue;
			 }
			 
			 // All have MyBoolean assigned
			 assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myBooleanUrl, curr.getUri("resource")), 
					 "false", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myBooleanUrl));
			 
			 // All have MyInteger assigned
			 assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myIntegerUrl, curr.getUri("resource")), 
					 "1199", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myIntegerUrl));
			 
			 
			 // Second-module artifacts must have MyReal 99.110000. First-module artifacts must
			 // have MyString and no MyReal value at all.
			 if(curr.getString("title").contains("mod2"))
			 {
				 assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myRealUrl, curr.getUri("resource")), 
						 "99.110000", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myRealUrl));
			 }
			 else
			 {
				 // Module 1 artifacts have MyString assigned
				 assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myStringUrl, curr.getUri("resource")), 
						 "String here", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myStringUrl));
				 
				 // Module 1 artifacts do NOT have MyReal assigned
				 try
				 {
					 // The fixture is expected to throw a RuntimeException when the artifact has
					 // no value for MyReal. Getting a value means the attribute was set, and the
					 // fail below is reached.
					 requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myRealUrl);
					 // fail throws an Error subtype, not a RuntimeException, so the catch below
					 // does not swallow it.
					 fail(String.format("The value for attribute definition %s was incorrect for artifact %s.", myRealUrl, curr.getUri("resource")));
				 }
				 catch (RuntimeException e) {}
			 }
		 }
		 
		 // The report of the import above.
		 String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
		 String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		 // Nine no-match ids matching the nine artifacts that keep their module type.
		 String[] noMatchReqifIds = new String[]{"_1_84ee7c02-f428-458a-9bd0-7eac16bda0bf", "_2_01f3765c-19c8-4197-9bd9-77d9c14eb8b2", "_3_20c5ba18-661f-481b-9e90-6b9db32bfdaa",
			 									"_4_990bcb64-f650-44eb-a8e3-290b9033e1af", "_5_80843ac5-8a81-46f9-830a-b87b4c4cfe05",
			 									"_1_a5fde586-f840-469e-8718-b6435dc44747", "_2_6d8eac06-cbb6-49e3-a2ee-d63b90f14f86", "_3_8a07ed22-baef-4885-9411-1bd920261077", "_4_9635332e-f0e7-436e-9f44-7209c564baa0" }; // no matching
		 // Three changed ids for the artifacts that move to a, b and c.
		 String[] changedTypeReqifIds = new String[]{"_7_c0de1306-064f-4cc5-878e-f3bccbdb9125", "_8_321c8397-4900-45ae-9b96-d7482dc99ab5",
			 										"_6_2f39f195-1810-4929-86fc-f65e3bacb37b" }; // changed type
		 
		 // Together the two arrays cover all twelve artifacts.
		 checkReportArtifactNoMatch(report, noMatchReqifIds, Artifact_Module.ARTIFACT);
		 checkReportArtifactChangedType(report, changedTypeReqifIds, Artifact_Module.ARTIFACT);
	 
	 }
	 
	/**
	 * Imports 'MultipleModules_DiffAttrDefs_SomeSet' into a project in which the values "a" and "c"
	 * each match more than one existing artifact type.
	 * 
	 * Checks:
	 * - the artifact types of the 14 imported artifacts
	 * - the report entries for the multiple type matches, for artifacts with no match and with a changed type
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testAttrDefForTypeSys_MultipleModules_DiffAttrDefs_SomeSet_DuplicateSpecObjTypes() throws Exception
	{	
		// expected spec objs and their corresponding artifact types		
		String typeMod1 = "/MultipleModules_DiffAttrDefs_SomeSet/Module1 - Object"; 
		// Same package and artifact attribute as the previous test, but the project holds two
		// artifact types whose value is "a" and two whose value is "c". Only the "b" artifact
		// changes type, and the rest stay on their module types.
		String typeMod2= "/MultipleModules_DiffAttrDefs_SomeSet/Module2 - Object";
		Map<String, String> expectedSpecObjsAndTypes = new HashMap<String, String>();
		expectedSpecObjsAndTypes.put("aaaa", typeMod1);
		expectedSpecObjsAndTypes.put("bbbb", typeMod1);		
		expectedSpecObjsAndTypes.put("bbbb2", typeMod1);
		expectedSpecObjsAndTypes.put("cccc", typeMod1);
		expectedSpecObjsAndTypes.put("dddd", typeMod1);
		expectedSpecObjsAndTypes.put("dddd2", "b");
		expectedSpecObjsAndTypes.put("eeee", typeMod1);
		expectedSpecObjsAndTypes.put("ffff", typeMod1);
		// 4 artifacts in module 2 have the module 2 object type
		expectedSpecObjsAndTypes.put("req1_mod2", typeMod2);
		expectedSpecObjsAndTypes.put("req2_mod2", typeMod2);
		expectedSpecObjsAndTypes.put("req3_mod2", typeMod2);
		expectedSpecObjsAndTypes.put("req4_mod2", typeMod2);

		// A project whose types contain the duplicate values.
		String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("DupSpecObjTypes", 
				"DupSpecObjTypes.archive",
				"MigrationTypeSysAttrDef_MM_DAD_SS_DSOTs" + String.valueOf(System.currentTimeMillis()));
		think();

		Project project = getProjectByUrl(projectUrl);
		ServerSetupTestCase.ProjectCreationData pcd = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);

		// Same import as the previous test, into the duplicate-type project.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(pcd, "_MultipleModules_DiffAttrDefs_SomeSet.xml", 
				true, true, 
				"Module1 object type", null);			

		// Only dddd2 moves, to type "b". bbbb2 and ffff keep the module type because their values
		// are ambiguous.
		checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 14);

		String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		// Both ambiguous values must appear in the multiple-match sentence in the Artifact Types
		// section.
		checkReportMultipleSpecObjTypeMatch(report, new String[]{"a", "c"}, Artifact_Module.ARTIFACT);

		// Eleven no-match ids. Compared with the previous test, the artifacts with values "a" and
		// "c" move into this list.
		String[] noMatchReqifIds = new String[]{"_1_84ee7c02-f428-458a-9bd0-7eac16bda0bf", "_2_01f3765c-19c8-4197-9bd9-77d9c14eb8b2", "_3_20c5ba18-661f-481b-9e90-6b9db32bfdaa",
				"_4_990bcb64-f650-44eb-a8e3-290b9033e1af", "_5_80843ac5-8a81-46f9-830a-b87b4c4cfe05", "_7_c0de1306-064f-4cc5-878e-f3bccbdb9125", 
				"_6_2f39f195-1810-4929-86fc-f65e3bacb37b", "_3_8a07ed22-baef-4885-9411-1bd920261077", "_4_9635332e-f0e7-436e-9f44-7209c564baa0",
				"_1_a5fde586-f840-469e-8718-b6435dc44747", "_2_6d8eac06-cbb6-49e3-a2ee-d63b90f14f86" }; // no matching
		// Only the "b" artifact's id has the changed-type sentence.
		String[] changedTypeReqifIds = new String[]{"_8_321c8397-4900-45ae-9b96-d7482dc99ab5"}; // changed type

		checkReportArtifactNoMatch(report, noMatchReqifIds, Artifact_Module.ARTIFACT);
		checkReportArtifactChangedType(report, changedTypeReqifIds, Artifact_Module.ARTIFACT);
	}

	/**
	 * Asserts, for each value, that the Artifact Types section has the multiple-match sentence for
	 * the given kind. The text is a regular expression ending in </td></tr>, so the value must
	 * close its cell; a value containing regex characters would need quoting.
	 */
	private void checkReportMultipleSpecObjTypeMatch(String report, String[] attrDefs, Artifact_Module type)
	{
		// Both kinds use this section, so a module and an artifact sentence with the same value
		// cannot be told apart here.
		String reportSection = getReportSection(report, "Artifact Types");
		
		// Each value is checked separately, and the first missing one fails with that value in the
		// message.
		for(String attrDef : attrDefs)
		{
			// find succeeds anywhere in the section, so the sentence does not have to start a
			// line.
			assertTrue(String.format("The multiple spec obj type match text was not displayed for reqif id %s", attrDef), 
					Pattern.compile(String.format("The value of the attribute specified in the migration options for %s matched more than one existing artifact type: %s</td></tr>", type, attrDef)).matcher(reportSection).find());
		}
	}

	/**
	 * Asserts, for each value, that the Artifact Types section has the no-match sentence for the
	 * given kind. The pattern stops right after the value, so it also matches when more text
	 * follows, such as a longer value that starts the same way.
	 */
	private void checkReportNoSpecObjTypeMatch(String report, String[] attrDefs, Artifact_Module type)
	{
		// Same section for modules and artifacts, as in the multiple-match check.
		String reportSection = getReportSection(report, "Artifact Types");
		
		for(String attrDef : attrDefs)
		{
			// Regular-expression search with the value inserted unquoted.
			assertTrue(String.format("The no spec obj type match text was not displayed for reqif id %s", attrDef), 
					Pattern.compile(String.format("The value of the attribute specified in the migration options for %s does not match any existing artifact types: %s", type, attrDef)).matcher(reportSection).find());
		}
	}

	/**
	 * Imports a single module twice into the same project; the second package changes the
	 * artifact types and attribute values of the artifacts.
	 * 
	 * Checks the artifact types and attribute values after each import, and the report of the
	 * second import.
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testAttrDefForTypeSys_SingleModule_TwoImportsWithChanges() throws Exception
	{
		// expected spec objs and their corresponding artifact types after the 1st import
		Map<String, String> expectedSpecObjsAndTypes = new HashMap<String, String>();
		// After the first import aaa and bbb take Type 1 and Type 2, and ccc keeps the module
		// object type. The second import moves aaa back to the module type, bbb to Type 1 and ccc
		// to Type 2.
		expectedSpecObjsAndTypes.put("aaa", "Type 1");
		expectedSpecObjsAndTypes.put("bbb", "Type 2");
		expectedSpecObjsAndTypes.put("ccc", "/SingleModule_TwoImportsWithChanges/Module1 - Object");

		// Distinct project name for each run.
		String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("SingleModule_TwoImportsWithChanges", 
				"SingleModule_TwoImportsWithChanges.archive",
				"MigrationTypeSysAttrDef_SM_AS_2imports" + String.valueOf(System.currentTimeMillis()));
		think();

		Project project = getProjectByUrl(projectUrl);
		// The same ProjectCreationData is used for both imports below.
		ServerSetupTestCase.ProjectCreationData pcd = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);

		// 1st import
		reqifFixture.importPackageIntoProject(pcd, "_SingleModule_TwoImportsWithChanges1.xml", 
				true, true, 
				"Object Type", null);

		// Four results, which is three artifacts plus one module result.
		QueryResults artifactsQueryResults = checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 4);

		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectUrl, getCurrentConfiguration());

		// The definition URIs are looked up once, after the first import, and reused after the
		// second. The second check therefore also requires the second import to write to these
		// same definitions.
		String myIntegerUrl = typeSystem.getAttributeDefinition("MyInteger").getURI();
		// This variable holds the MyString definition's URI despite its name.
		String myTextUrl = typeSystem.getAttributeDefinition("MyString").getURI();

		for (Result curr : artifactsQueryResults.getResults())
		{
			// Do not check the module artifacts
			if (curr.getString("title").contains("Module"))
			{
				continue;
			}

			// First-import values are 11111 and "aaaaa" for every artifact.
			assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myIntegerUrl, curr.getUri("resource")), 
					"11111", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myIntegerUrl));
			assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myTextUrl, curr.getUri("resource")), 
					"aaaaa", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myTextUrl));
		}

		// expected spec objs and their corresponding artifact types after the 2nd import
		expectedSpecObjsAndTypes.clear();
		// The map is cleared and refilled rather than replaced. checkArtifactsTypes compares it
		// whole, so every key must be given again.
		expectedSpecObjsAndTypes.put("aaa", "/SingleModule_TwoImportsWithChanges/Module1 - Object");
		expectedSpecObjsAndTypes.put("bbb", "Type 1");
		expectedSpecObjsAndTypes.put("ccc", "Type 2");

		// 2nd import into the same project
		ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(pcd, "_SingleModule_TwoImportsWithChanges2.xml", 
				true, true, 
				"Object Type", null);

		// Still four results, so the second import adds no artifacts.
		artifactsQueryResults = checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 4);

		for (Result curr : artifactsQueryResults.getResults())
		{
			// Do not check the module artifacts
			if (curr.getString("title").contains("Module"))
			{
				continue;
			}

			// Second-import values are 99999 and "bbbbb", which shows that existing artifacts are
			// updated in place.
			assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myIntegerUrl, curr.getUri("resource")), 
					"99999", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myIntegerUrl));
			assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myTextUrl, curr.getUri("resource")), 
					"bbbbb", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myTextUrl));
		}

		// The report of the second import, since fixtureData holds only that import's result.
		String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		// One artifact (aaa) moved back to its source type and gets the no-match sentence.
		checkReportArtifactNoMatch(report, new String[]{"_1_0d4fdb10-1e53-46ce-9190-b3e53e1e4494"}, Artifact_Module.ARTIFACT);
		// Two artifacts whose type changed in the second import.
		checkReportArtifactChangedType(report, 
				new String[]{"_2_b8c4dcc4-2202-4e73-8dba-d8d5ab99007e", "_3_8610f5bd-b75f-4895-be34-6dbf5a69ae1c"}, 
				Artifact_Module.ARTIFACT);

		// getReportSection returns the Summary part of the report, and the check below uses
		// contains.
		String summarySection = getReportSection(report, "Summary");
		// The text "Updated 3 Artifact" is also found inside "Updated 3 Artifacts", so either
		// wording passes.
		assertTrue(summarySection.contains("Updated 3 Artifact"));
	}

	/**
	 * Imports 'MultipleModule_AllSet' into a project and checks that the report lists the
	 * module object types of both modules as unused artifact types.
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testAttrDefForTypeSys_ReportUnusedArtifactTypes2() throws Exception
	{
		// Same archive as the all-set multi-module test, but a new project name, so the two tests
		// do not share an import.
		String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("MultipleModule_AllSet", 
				"MultipleModuleAllSet.archive",
				"MigrationTypeSysAttrDef_ReportUnused" + String.valueOf(System.currentTimeMillis()));
		think();

		Project project = getProjectByUrl(projectUrl);
		ServerSetupTestCase.ProjectCreationData pcd = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);

		// Only the report is checked, not the artifact types or values.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(pcd, "_MultipleModule_AllSet.xml", 
				true, true, 
				"DOORS Object Type", null);

		String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		// Both source module object types must be reported as unused.
		checkReportUnusedArtifactType(report, "/MultipleModule_SameAttrDef_AllSet/Module1 - Object");
		checkReportUnusedArtifactType(report, "/MultipleModule_SameAttrDef_AllSet/Module2 - Object");
	}

	/**
	 * Imports two modules that have a same named attribute definition with different enum values.
	 * 
	 * Checks the artifact types and attribute values of the imported artifacts, and the report
	 * entries for the unused type, the artifact with no match and the artifacts with a changed type.
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testAttrDefForTypeSys_MultipleModules_SameNamedAttrDef_DifferentEnumValues() throws Exception
	{
		// expected spec objs and their corresponding artifact types
		Map<String, String> expectedSpecObjsAndTypes = new HashMap<String, String>();
		// Nine artifacts. Module-one artifacts take Type 1 to Type 3 except Artifact4, and
		// module-two artifacts take aaaa, bbbb and cccc.
		expectedSpecObjsAndTypes.put("Artifact1", "Type 1");
		expectedSpecObjsAndTypes.put("Artifact2", "Type 2");
		expectedSpecObjsAndTypes.put("Artifact3", "Type 3");
		expectedSpecObjsAndTypes.put("Artifact4", "/MultipleModules_SameNamedAttrDef_DifferentEnumValues/Module1 - Object");
		expectedSpecObjsAndTypes.put("Artifact5", "Type 1");
		expectedSpecObjsAndTypes.put("Artifact6", "Type 2");
		expectedSpecObjsAndTypes.put("Artifact1_mod2", "aaaa");
		expectedSpecObjsAndTypes.put("Artifact2_mod2", "bbbb");
		expectedSpecObjsAndTypes.put("Artifact3_mod2", "cccc");

		// Distinct project name for each run.
		String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("MultipleModules_SameNamedAttrDef_DifferentEnumValues", 
				"MultipleModules_SameNamedAttrDef_DifferentEnumValues.archive",
				"MigrationTypeSysAttrDef_MM_SNAD_DEV" + String.valueOf(System.currentTimeMillis()));
		think();

		Project project = getProjectByUrl(projectUrl);
		ServerSetupTestCase.ProjectCreationData pcd = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);

		// The package file name is spelled "Mulitple" and must match the data file as written.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(pcd, "_MulitpleModules_SameNamedAttrDef_DifferentEnumValues.xml", 
				true, true, 
				"Object Type", null);

		// Eleven results, which is nine artifacts plus two module results.
		QueryResults artifactsQueryResults = checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 11);

		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectUrl, getCurrentConfiguration());

		String myIntegerUrl = typeSystem.getAttributeDefinition("MyInteger").getURI();
		String myStringUrl = typeSystem.getAttributeDefinition("MyString").getURI();

		for (Result curr : artifactsQueryResults.getResults())
		{
			// Do not check the module artifacts
			if (curr.getString("title").contains("Module"))
			{
				continue;
			}

			// Module-two artifacts must have MyString, and all others MyInteger 123.
			if(curr.getString("title").contains("mod2"))
			{
				// Module 2 artifacts have MyString assigned
				assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myStringUrl, curr.getUri("resource")), 
						"String string string", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myStringUrl));
			}
			else
			{
				// Module 1 artifacts have MyInteger assigned
				assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myIntegerUrl, curr.getUri("resource")), 
						"123", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myIntegerUrl));
			}
		}

		String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		// Only the second module's object type is unused, because Artifact4 keeps the first
		// module's type.
		checkReportUnusedArtifactType(report, "/MultipleModules_SameNamedAttrDef_DifferentEnumValues/Module2 - Object");
		// Artifact4 is the only no-match id.
		checkReportArtifactNoMatch(report, new String[]{"_4_146955a6-045a-4be0-bd86-4699a67eaad6"}, Artifact_Module.ARTIFACT);

		// Eight changed ids for the other eight artifacts.
		String[] changedTypeReqifIds = new String[]{"_1_a0429ea4-7049-4b6b-aa76-6f8fb4f2379d", "_2_449ac558-4b30-4cf4-b203-634275cb9888", "_3_a8f62f72-1930-4422-aeb5-22598152d744",
				"_5_af92a95e-abf3-487b-90f8-d269e7e0d01a", "_6_56f21659-dcd4-40d8-8823-72a1cb3d635b",
				"_1_b94b90d9-05e0-4434-bd79-43c349b8450f", "_2_bc8ca1f2-48da-4799-9696-9067cdbb645e", "_3_1c0a09d1-6819-4079-8d91-da686f6026db" }; // changed type

		// With the no-match id this covers all nine artifacts.
		checkReportArtifactChangedType(report, changedTypeReqifIds, Artifact_Module.ARTIFACT);
	}
	
	/**
	 * Checks the report's lists of attribute definitions dropped when artifacts changed type.
	 * checkDroppedAttrDefs stops at the first info line that has the dropped sentence, so each
	 * call tests the names in that one line.
	 */
	@AcceptanceTest
	public void testAttrDefForTypeSys_ReportDropAttrDefs () throws Exception {
		
		// Imports a package into a project and verifies that the report lists the unused
		// artifact type and the dropped attribute definitions.
	
		String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("DroppedAttrDefReporting", "DroppedAttrDefReporting.archive", 
				new StringBuilder("MigrationTypeSysAttrDef_DroppedAttrDefReporting").append(String.valueOf(System.currentTimeMillis())).toString());
		
		// Project setup for the dropped-definitions case.
		think();
		
		Project project = getProjectByUrl(projectUrl);
		
		ServerSetupTestCase.ProjectCreationData pcd = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);	
		
		// "D9 Object Type" is the artifact attribute.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject (pcd, "_DroppedAttrDefReporting.xml", true, true, 
				"D9 Object Type", null);
		
		String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
		// The report of the import above.
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		// 1. The artifact type that has not been used.
		
		checkReportUnusedArtifactType(report, "/DroppedAttrDefReporting/Module1 - Object");
		
		// 2. The attribute definitions at the artifact level that have been dropped.
		
		checkDroppedAttrDefs(report, "_1_e0b05648-8f72-4f13-bc53-6fde72d2daaf", 
				new String[] {"MyInteger", "MyString", "MyReal", "MyDate", "MyBoolean"}, Artifact_Module.ARTIFACT);
		
		// The second artifact lost four attributes and not MyBoolean. MyBoolean is not checked to
		// be absent, only the four listed are checked to be present.
		checkDroppedAttrDefs(report, "_2_bbfc9064-b36f-484d-b9d9-f4ce1d1f532c", 
				new String[] {"MyInteger", "MyString", "MyReal", "MyDate"}, Artifact_Module.ARTIFACT);
			
		// A subset of the first call's names for the same id, so it passes whenever the first call
		// does.
		checkDroppedAttrDefs(report, "_1_e0b05648-8f72-4f13-bc53-6fde72d2daaf", 
				new String[] {"MyReal", "MyDate"}, Artifact_Module.ARTIFACT);
		
	}
	
	
	/**
	* Import a package with 2 files
	* @throws Exception
	*/ 
	@AcceptanceTest
	public void testPackageWithTwoFiles() throws Exception {
		// Two modules without links in one migration package.
		String filename = "TwoModulesNoLinks.migiz";
		// Two top-level folders and twelve artifacts, with the error check on.
		String reqIFPackageMetadataUri = importAndCheckFoldersAndArtifacts(filename, 2, 12, true /* assertNoErrors */);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		
		// One report heading per imported content configuration, as the definition check below
		// shows with the same count.
		assertEquals(2, getHeadingOccurences(report));
		
		// The ReqIF definition resource is read through the package metadata.
		String reqifDefinition = reqifFixture
				.getReqifDefinitionForPackageMetadata(reqIFPackageMetadataUri);
		// Get and load the reqifdefinition's model
		final byte[] resource = ResourceServiceClient.getResource(reqifDefinition,
				repository, new RestMethodObject(getCurrentConfiguration()));
		// The definition is rebuilt from the fetched RDF bytes, using the fixture's model reader.
		final ReqIFDefinition def = ReqIFDefinition.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));
		// Two content configurations, one for each file in the package.
		assertEquals(2, def.getContentConfigurations().size());
	}
	
	  
	/**
	* Import a package with 4 files
	* @throws Exception
	*/ 
	@AcceptanceTest
	public void testPackageWithFourFiles() throws Exception {
		String filename = "FourModulesNoLinks.migiz";
		// Four folders and fifty artifacts for four modules.
		String reqIFPackageMetadataUri = importAndCheckFoldersAndArtifacts(filename, 4, 50, true /* assertNoErrors */);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		
		// Four headings, matching the four content configurations asserted below.
		assertEquals(4, getHeadingOccurences(report));
		
		String reqifDefinition = reqifFixture
				.getReqifDefinitionForPackageMetadata(reqIFPackageMetadataUri);
		// Get and load the reqifdefinition's model
		final byte[] resource = ResourceServiceClient.getResource(reqifDefinition,
				repository, new RestMethodObject(getCurrentConfiguration()));
		final ReqIFDefinition def = ReqIFDefinition.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));
		assertEquals(4, def.getContentConfigurations().size());
    }
	

	/**
	* Import a package with folder nesting
	* @throws Exception
	*/ 
	@AcceptanceTest
	public void testPackageWithNestedFolder() throws Exception {
		String filename = "LotsOfNests.migiz";
		// Four top-level folders and 33 artifacts.
		String reqIFPackageMetadataUri = importAndCheckFoldersAndArtifacts(filename, 4, 33, true /* assertNoErrors */);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		
		// Eleven headings against four top-level folders. The heading count tracks content
		// configurations, which the definition also reports as eleven, not folders.
		assertEquals(11, getHeadingOccurences(report));
		
		String reqifDefinition = reqifFixture
				.getReqifDefinitionForPackageMetadata(reqIFPackageMetadataUri);
		// Get and load the reqifdefinition's model
		final byte[] resource = ResourceServiceClient.getResource(reqifDefinition,
				repository, new RestMethodObject(getCurrentConfiguration()));
		final ReqIFDefinition def = ReqIFDefinition.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));
		// Eleven, the same count as the headings.
		assertEquals(11, def.getContentConfigurations().size());
	}
	
	/**
	* Import a package and validate its import messages
	* @throws Exception
	*/ 
	@AcceptanceTest	
	public void testPackageImportMessages() throws Exception {
		
		// The type message that must appear in the types section and not in the module section.
		String typesErrorMsg = "Type already exists with the RDF URI \"http://www.w3.org/2001/XMLSchema#float\" so imported type \"Real\" will not maintain RDF URI.";
		
		String filename = "testPackageImportMessages.migiz";
		// Two folders and six artifacts, with the error check on; the type message is not an
		// error.
		String reqIFPackageMetadataUri = importAndCheckFoldersAndArtifacts(filename, 2, 6, true /* assertNoErrors */);
		
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		// One heading, although the report lists two added modules.
		assertEquals(1, getHeadingOccurences(report));
		assertTrue(report.contains("Added Module : Copy of mod1"));
		assertTrue(report.contains("Added Module : mod1"));
		
		String moduleSection = getReportSection(report, "module");
		// getReportSection with "module" returns the part of the report for modules. The message
		// must not leak into it.
		assertFalse(moduleSection.contains(typesErrorMsg));
		
		String dataTypeSection = getReportSection(report, "types");
		// The same message must be present in the types section.
		assertTrue(dataTypeSection.contains(typesErrorMsg));
	}

	/**
	 * Import a migiz package and make sure that the report summary states the number of attribute
	 * definitions that the import added to the project.
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testPackageAttributeDefinitionCount() throws Exception {
		// A new empty project. The definitions are counted before and after the import in that
		// project.
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		
		// get all the attr defs before
		Map<String, String> attributeDefinitions = getResources(projectUrl, 
				"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", 
				new String []{"owl:sameAs", "OPTIONAL owl:sameAs"},
				null);
		// Count before the import, taken with sameAs in the select list and no exclusion.
		int initialCount = attributeDefinitions.size();
		
		String filename = "MigrationAttrDefs.migiz";
		// One folder and three artifacts, with the error check on.
		String reqIFPackageMetadataUri = importAndCheckFoldersAndArtifacts(filename, 1, 3, true /* assertNoErrors */, projectUrl);
		think();
		
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		assertEquals(1, getHeadingOccurences(report));
		
		String reqifDefinition = reqifFixture
				.getReqifDefinitionForPackageMetadata(reqIFPackageMetadataUri);
		// Get and load the reqifdefinition's model
		final byte[] resource = ResourceServiceClient.getResource(reqifDefinition,
				repository, new RestMethodObject(getCurrentConfiguration()));
		final ReqIFDefinition def = ReqIFDefinition.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));
		// The package holds one content configuration.
		assertEquals(1, def.getContentConfigurations().size());
		
		// get all the attr defs after
		attributeDefinitions = getResources(projectUrl, 
				"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>", 
				null,
				"sameAs");
		// Count after the import, taken with no select list and the "sameAs" exclusion, a
		// different query shape from the first count.
		int totalCount = attributeDefinitions.size();
		// The difference is the number expected in the Summary. For example, 15 before and 22
		// after gives 7.
		int importedCount = totalCount - initialCount;
		
		// With that example the Summary must contain "Added 7 Attribute Definitions".
		checkReportSummary(report, new StringBuilder("Added ").append(importedCount).append(" Attribute Definitions").toString());
	}
	
	/**
	* Import a package that violates the fatal error rule 
	* that all the resources in one import need to be either all reqif or all migration.
	* @throws Exception
	*/ 
	@AcceptanceTest	
	public void testPackageWithFatalError() throws Exception {
		// The package mixes plain ReqIF resources with migration ones, which the import rejects.
		String filename = "FatalError.migiz";
		// assertNoErrors is false here, so the failed import does not stop the test. The counts of
		// one folder and seven artifacts must still hold.
		String reqIFPackageMetadataUri = importAndCheckFoldersAndArtifacts(filename, 1, 7, false /* assertNoErrors */);
		
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		// The report must carry this exact error sentence about the mismatch between the migration
		// flag and the package kind.
		assertTrue(report.contains("Error : The import configuration is marked for Migration, while the package is marked "+
		"as a ReqIf package."));
	}
	
	/**
	 * Import a multi-file migiz package and check the import progress.
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testProgressForMultiFilePackage() throws Exception{
		// The upload name passed below differs from the file read here. Only the bytes come from
		// this file.
		byte[] migizZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/FourModulesNoLinks.migiz");
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, projectUrl);
		configModel.setIsMigration(true);
		// checkProgress drives the whole import and asserts that the progress never falls.
		checkProgress(migizZip, "old_RRDGNoLinks.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, projectUrl);
	}
	
	/**
	 * Import a multi-file migiz package and make sure that all expected links are present.
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testMultifilePackageWithLinks() throws Exception{
		// A package with several modules and links between them.
		byte[] migizZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/MultipleModulesWithLinks.migiz");
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, projectUrl);
		configModel.setIsMigration(true);
		// The import runs through checkProgress, so the progress checks apply here too.
		checkProgress(migizZip, "MultipleModulesWithLinks.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, projectUrl);

		// Check all links present
		int linksCount = reqifFixture.countQueryResults(
				"rdf:type=<" + RRMType.Link.toString() + "> and jazz:resourceContext=<" + projectUrl + ">");
		// Links are counted with a query limited to this project, and 46 are expected.
		assertEquals(46, linksCount);			
	}

	/**
	 * Import two migiz packages into the same project and check the attribute definitions
	 * of the module and of one of its artifacts.
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testRepeatedImportWithAttrDefScopedToModuleAndObject() throws Exception{
		// Two packages into one project. The attribute definition scoped to both module and object
		// must be reused on the second import.
		byte[] migizZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/109376_module1.migiz");
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, projectUrl);
		configModel.setIsMigration(true);
		// First module.
		checkProgress(migizZip, "109376_module1.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, projectUrl);
		migizZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/109376_module2.migiz");
		// Second module with the same configuration model; its package URI is replaced inside
		// checkProgress.
		checkProgress(migizZip, "109376_module2.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, projectUrl);

		// The module artifact, found by title.
		Artifact artifact1 = reqifFixture.getArtifact(projectUrl, "Module 1");
		// The first object type of the module is where the definition is expected.
		ObjectType t1 = reqifFixture.getFirstObjectType(artifact1);
		List<String> attrdefTitles = reqifFixture.getAttributeTitles(t1);
		assertTrue(attrdefTitles.contains("UserAttr1"));
		// No " 2" copy, so the second import matched the existing UserAttr1.
		assertFalse(attrdefTitles.contains("UserAttr1 2"));
		
		artifact1 = reqifFixture.getArtifact(projectUrl, "Artifact 1_1");
		t1 = reqifFixture.getFirstObjectType(artifact1);
		attrdefTitles = reqifFixture.getAttributeTitles(t1);
		// The object-level artifact's type also holds UserAttr1.
		assertTrue(attrdefTitles.contains("UserAttr1"));
	}
	
	/**
	 * Import a multifile migiz package and check the attribute definitions of the module
	 * and of one of its artifacts.
	 * 
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testMultifileImportWithAttrDefScopedToModuleAndObject() throws Exception{
		// The same two modules in a single multi-file package.
		byte[] migizZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/109376_multifile.migiz");
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, projectUrl);
		configModel.setIsMigration(true);
		// One import through checkProgress.
		checkProgress(migizZip, "109376_multifile.migiz", HttpContentTypes.ApplicationZip.getMimeType(), configModel, projectUrl);

		Artifact artifact1 = reqifFixture.getArtifact(projectUrl, "Module 1");
		ObjectType t1 = reqifFixture.getFirstObjectType(artifact1);
		List<String> attrdefTitles = reqifFixture.getAttributeTitles(t1);
		assertTrue(attrdefTitles.contains("UserAttr1"));
		// No " 2" copy inside a single import either.
		assertFalse(attrdefTitles.contains("UserAttr1 2"));
		
		artifact1 = reqifFixture.getArtifact(projectUrl, "Artifact 1_1");
		t1 = reqifFixture.getFirstObjectType(artifact1);
		attrdefTitles = reqifFixture.getAttributeTitles(t1);
		// The object-level artifact's type also holds UserAttr1.
		assertTrue(attrdefTitles.contains("UserAttr1"));
	}
	

	/**
	 * Import two migiz packages with links and artifacts one after the other into the same
	 * project and check the number of links after each import.
	 * 
	 * @throws Exception
	 */
	 @AcceptanceTest
	 public void testReintroductionOfDoorsUriTwoImportsWith2WayLink() throws Exception {
		// Two packages with two-way links into the same project.
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		// Importing single package
		importAndCheckFoldersAndArtifacts("_LinksAnd2Mod1.migiz", 1, 3, true, projectUrl);
		int linksCount = reqifFixture.countQueryResults(
				"rdf:type=<" + RRMType.Link.toString() + "> and jazz:resourceContext=<" + projectUrl + ">");
		// Two links after the first package.
		assertEquals(2, linksCount);
		
		// Importing the other package into the same project
		importAndCheckFoldersAndArtifacts("_LinksAnd2Mod2.migiz", 2, 6, true, projectUrl);
		linksCount = reqifFixture.countQueryResults(
				"rdf:type=<" + RRMType.Link.toString() + "> and jazz:resourceContext=<" + projectUrl + ">");
		// Four links after the second. Folder and artifact counts are for the whole project, so
		// they rise to two and six.
		assertEquals(4, linksCount);
	 }

	 /**
	 * Import a multifile migiz package with links and artifacts into a project, then check
	 * the number of links.
	 * 
	 * @throws Exception
	 */
	 @AcceptanceTest
	 public void testReintroductionOfDoorsUriMultifileImport2WayLink() throws Exception {
		// The same content as one multi-file package.
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		importAndCheckFoldersAndArtifacts("LinksAnd2Mod.migiz", 2, 6, true, projectUrl);
		int linksCount = reqifFixture.countQueryResults(
				"rdf:type=<" + RRMType.Link.toString() + "> and jazz:resourceContext=<" + projectUrl + ">");
		// Four links, the same total as the two-import sequence.
		assertEquals(4, linksCount);
	 }

	 /**
	 * Import two migiz packages with one side links one after the other into the same
	 * project and check the number of links after each import.
	 * 
	 * @throws Exception
	 */
	 @AcceptanceTest
	 public void testReintroductionOfDoorsUriTwoImportsWith1WayLink() throws Exception {
		// Two packages with one-way links.
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		
		// Importing single package
		importAndCheckFoldersAndArtifacts("OneWayLinkAnd2Mod1.migiz", 1, 3, true, projectUrl);
		int linksCount = reqifFixture.countQueryResults(
				"rdf:type=<" + RRMType.Link.toString() + "> and jazz:resourceContext=<" + projectUrl + ">");
		// Two links after the first package.
		assertEquals(2, linksCount);
		
		// Importing the other package into the same project
		importAndCheckFoldersAndArtifacts("OneWayLinkAnd2Mod2.migiz", 2, 6, true, projectUrl);
		linksCount = reqifFixture.countQueryResults(
				"rdf:type=<" + RRMType.Link.toString() + "> and jazz:resourceContext=<" + projectUrl + ">");
		// Three links after the second, one fewer than the two-way case.
		assertEquals(3, linksCount);
	 }

	 /**
	 * Import a multifile migiz package with one side links into a project, then check the
	 * number of links.
	 * 
	 * @throws Exception
	 */
	 @AcceptanceTest
	 public void testReintroductionOfDoorsUriMultifileImport1WayLink() throws Exception {
		// The same one-way content as one multi-file package.
		String projectUrl = reqifFixture.createProjectData().projectUrl;
		importAndCheckFoldersAndArtifacts("OneWayLinksAnd2Mod.migiz", 2, 6, true, projectUrl);
		int linksCount = reqifFixture.countQueryResults(
				"rdf:type=<" + RRMType.Link.toString() + "> and jazz:resourceContext=<" + projectUrl + ">");
		// Three links, matching the two-import total.
		assertEquals(3, linksCount);
	 }
	 
	 /**
	  * Import a package into a new project, and verify that its external links (uris without 
	  * proper uri formatting - no scheme) are imported, and do not throw an exception.
	  * 
	  */
	 @AcceptanceTest
	 public void testExternalLinksWithNoScheme() throws Exception {
		 
		 // The external targets expected after the import.
		 String [] expectedUrlsAfterImport =
		 {"http://www.example.com",
		  "http://weu:/hweuiodhwiodwehj:''''dedediwehjwioh",
		  "ioweru://juuerhfuiehfeui.com",
		  "http://www.vendor.example/"};
		 
		 // A new project for the external-link package.
		 String projectUrl = reqifFixture.createProjectData().projectUrl;
		 
		 // One folder and nine artifacts, with the error check on; the unusual URIs must not fail
		 // the import.
		 importAndCheckFoldersAndArtifacts("ExternalLinks_migiz.migiz", 1, 9, true, projectUrl);
		 // All link targets in the project, as strings.
		 List<String> targets = reqifFixture.getLinkTargets(projectUrl);
		 
		 // The expected URIs above plus doors:// URIs.
		 assertEquals(8, targets.size());
		 
		 // Checks to make sure that all the argument expected URIs are in the list, then removes them
		 for (String expected : expectedUrlsAfterImport)
		 {
			 // List.remove deletes only the first occurrence, so checking contains afterwards
			 // proves each expected target appears exactly once.
			 assertTrue(targets.remove(expected));
			 // Fails if an expected target appears a second time.
			 assertFalse(targets.contains(expected));
		 }
		 
		 // The only remaining targets should be the doors:// URIs 
		 for (String target : targets)
		 {
			// The four targets left after removing the four expected ones must all start with the
			// scheme checked here.
			assertTrue(target.startsWith("doors://"));
		 }
	 }
	 
	 /**
	  * Import a package with pictures into a child stream and check that the images
	  * in the primary text can be retrieved.
	  */
	 public
	 void testImageImportInSecondaryStream() throws Exception {
		 // A fixture that creates an empty project and uploads by file name with a configuration.
		 ExtendedReqIFFixture extendedReqIFFixture = new ExtendedReqIFFixture(this);
		 ReqIfProjectDescriptor project = extendedReqIFFixture.createEmptyProject();
		 // Configurations must be enabled on the project before a child stream can be made.
		 enableConfigurations (project.projectUrl);
		 // The child is created from the current configuration before it is switched, so it
		 // derives from the project's base configuration.
		 String streamOne = createChildConfiguration (repository, getCurrentConfiguration(), "Stream1", false);
		 // Later calls use this stream as their configuration.
		 setCurrentConfiguration(streamOne);
		 // The package with pictures is imported into the child stream.
		 extendedReqIFFixture.uploadAndImport("ModuleWithPictures.migiz", project.projectUrl, streamOne, true, true);
		 // The primary-text query is built for the project area that the component URI maps to.
		 String jtsProjectUri = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(project.projectUrl);
		 String queryString = extendedReqIFFixture.buildPrimaryTextRetrievalQuery(jtsProjectUri);
		 
		 // The query runs in the project context and in the child stream, so only that stream's
		 // artifacts are read.
		 InputStream inputStream = getResource(buildQueryWithContext(queryString, project.projectUrl) , streamOne);
		 final QueryResultsParser qp = new QueryResultsParser(inputStream);
    	 final QueryResults queryResults = qp.getQueryResults();
    	 final List<Result> results = queryResults.getResults();
    	 // Only texts that mention png or jpg are checked. Text with no picture passes without a
    	 // check.
    	 for (Result curr : results){
    		String content = curr.getBindingByName("primaryText").getLiteral().getContent();
    		if (content.contains("png") || content.contains("jpg")){
    			// Cuts the text between src=" and the closing "/></div>. For example, <div><img
    			// src="X?"/></div> gives X?.
    			String imageUrl = content.substring(content.indexOf("src=\"")+5, content.indexOf("\"/></div>"));
    			// The image address must end with "?".
    			assertTrue (imageUrl.endsWith("?"));
    			// Fetching the image in the same stream must return HTTP 200.
    			assertEquals (200, getResourceResponse(imageUrl, streamOne).getResponseCode());
    		}
		 }
	 }
	 
	 /**
	  * Import the same migiz package into two streams of the same component.
	  * 
	  */
	 public
	 void testSameMigizIntoTwoStreams() throws Exception {
		 // Creates two child streams and imports the same package into each.
		 ExtendedReqIFFixture extendedReqIFFixture = new ExtendedReqIFFixture(this);
		 ReqIfProjectDescriptor project = extendedReqIFFixture.createEmptyProject();
		 enableConfigurations (project.projectUrl);
		 String streamOne = createChildConfiguration (repository, getCurrentConfiguration(), "Stream1", false);
		 // Both children are made before the current configuration changes, so both derive from
		 // the same base.
		 String streamTwo = createChildConfiguration (repository, getCurrentConfiguration(), "Stream2", false);
		 setCurrentConfiguration(streamOne);
		 // Each import runs while its own stream is current.
		 extendedReqIFFixture.uploadAndImport("StreamFail.migiz", project.projectUrl, streamOne, true, true);
		 setCurrentConfiguration(streamTwo);
		 // The test passes if both imports succeed.
		 extendedReqIFFixture.uploadAndImport("StreamFail.migiz", project.projectUrl, streamTwo, true, true);
	 }
	 
	 /**
	  * Import a package with link labels into a new project, and verify that the link label are stored correctly.
	  * This will also check that none of the target link are invalid.
	  * 
	  */
	 @AcceptanceTest
	 public void testMigrationLinkLabels() throws Exception {
		 // Format with %d for the source number; the loop below fills it with 1 to 5. The string
		 // is compared whole, not parsed.
		 final String doorsSourceUri = "doors://localhost:36677/?version=2&prodID=0&urn=urn:telelogic::1-57e8e9d751bb1301-O-%d-00000041";
		 final String doorsSourceLabel = "DOORS source %d";

		 // Initialise our expected mapping of link -> label
		 Map<String,String> expected = new HashMap<String,String>();
		 expected.put("http://www.bbc.co.uk", "External Link to BBC");
		 expected.put("https://www.vendor.example/", "External Link from Vendor");
		 // Adds five entries, so the expected map holds seven in total with the two external
		 // links.
		 for (int i = 1; i<6; i++) {
			 expected.put(String.format(doorsSourceUri, i), String.format(doorsSourceLabel, i));
		 }
		 
		 // A new project for the link-label package.
		 String projectUrl = reqifFixture.createProjectData().projectUrl;

		 // Import the resources, no errors expected.
		 importAndCheckFoldersAndArtifacts("LinkLabelsForMigration_a.migiz", 1, 11, true /* assertNoErrors */, projectUrl);

		 // Retrieve the link labels from the package
		 Map<String,String> targets = reqifFixture.getLinkLabelAndTargets(projectUrl);
		 // Seven links, the same as the number of expected entries.
		 assertEquals(7, targets.size());

		 // Now checks to make sure that all the argument expected URIs have the correct labels, then removes them	 
		 for (Map.Entry<String,String> link : targets.entrySet()) {
			// Each link's label must equal the expected label for its target. Removing the entry
			// as it is checked means every expected target is used once.
			assertTrue(expected.remove(link.getKey()).equals(link.getValue()));				
		 }
		 // Empty only if every expected link was found with its label.
		 assertTrue(expected.isEmpty());
	 }
	
	/**
	 * The fifth argument names the module attribute. Here it does not exist, so the Summary must
	 * report it for modules.
	 */
	@AcceptanceTest
	public void testModuleAttrDefForTypeSys_NoMatchForTypeSysAttrDef() throws Exception {
			//we have a module with a type system attr def specified in the import options, but the type system
			//does not include this attribute, confirm that this is reflected in the report
			FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_107260_oneMod_modAttrDefOnly.xml", true, true, null, "Nonexistent Type");
		
			// The report is read after the import finishes.
			think();
			
			String uri = fixtureData.reqIFPackageMetadatas.get(0);
			
			String report = getReport(uri, reqifFixture);
			// The same sentence as for artifacts, ending "for modules.".
			checkReportSummary(report, String.format("A single-valued, enumerated attribute could not be found that matches the attribute " +
					  "specified in the migration options for %s.", Artifact_Module.MODULE));
	}
	
	/**
	 * The module attribute exists and is valid, so the Summary must not carry the not-found
	 * sentence.
	 */
	public void testModuleAttrDefForTypeSys_NoMatchMessageNotDisplayed() throws Exception {	
		//when the attribute is found - there is no message displayed in the summary
		FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_107260_oneMod_modAttrDefOnly.xml", true, true, null, "Module Type");
	
		think();
		
		String uri = fixtureData.reqIFPackageMetadatas.get(0);
		
		String report = getReport(uri, reqifFixture);
		// Only the Summary part is searched.
		String summary = getReportSection(report, "Summary");
		assertFalse(summary.contains(String.format("A single-valued, enumerated attribute could not be found that matches the attribute " +
				  "specified in the migration options for %s.", Artifact_Module.MODULE)));
	}
	
	/**
	 * The module attribute is a real number, not an enumeration.
	 */
	@AcceptanceTest
	public void testModuleAttrDefForTypeSys_MatchesNonEnumAttrDef() throws Exception {
		//we have a module with a module attr def specified in the import options, but the attribute is not of 
		//enumerated type
		FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_107260_noValidAttrDef.xml", true, true, null, "MyReal");
	
		think();
		
		String uri = fixtureData.reqIFPackageMetadatas.get(0);
		
		String report = getReport(uri, reqifFixture);
		// The id ends with a module marker, since module ReqIF ids take that form in this package.
		checkReportInvalidAttrDefFound(report, "MyReal", "_541a2f05-bb50-42ee-b87e-4f718b309966-DOORS-MODULE", 
				Artifact_Module.MODULE);
		checkReportSummary(report, String.format("A single-valued, enumerated attribute could not be found that matches the attribute " +
				  "specified in the migration options for %s.", Artifact_Module.MODULE));
	}
	
	/**
	 * The module attribute is a multi-valued enumeration.
	 */
	@AcceptanceTest
	public void testModuleAttrDefForTypeSys_MatchesMultiValuedEnum() throws Exception {
		//we have a module with a module attr def specified in the import options, but the attribute is not single-value
		FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_107260_noValidAttrDef.xml", true, true, null, "myMultiValuedEnum");

		think();
		
		String uri = fixtureData.reqIFPackageMetadatas.get(0);
		
		String report = getReport(uri, reqifFixture);
		// The report names it together with its module id.
		checkReportInvalidAttrDefFound(report, "myMultiValuedEnum", "_03992f44-1d87-43cf-9fef-8ba266d4f78d-DOORS-MODULE", 
				Artifact_Module.MODULE);
		checkReportSummary(report, String.format("A single-valued, enumerated attribute could not be found that matches the attribute " +
				  "specified in the migration options for %s.", Artifact_Module.MODULE));
	}
	
	/**
	 * The target project has two artifact types whose values match the module's value.
	 */
	@AcceptanceTest
	public void testModuleAttrDefForTypeSys_MultipleMatchesValue() throws Exception {
		//we have a module with a module attr def specified in the import options, but that the type system has two 
		//artifact types that have a value that matches
		String location = "dupArtifactTypes";
		String file = "dupArtifactTypes.archive";
		String projectName = "MigrationMultipleTypeMatches" + System.currentTimeMillis();
		// Distinct project name for each run.
		String uri = reqifFixture.getAnyProject_CreateIfNotExist(location, file, projectName);
		think();
		Project project = getProjectByUrl(uri);
		ProjectCreationData projectCreationData = new ProjectCreationData(project.getName(), uri, null);
		
		// Only the module attribute is given, and the artifact attribute is null.
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_oneMod_modAttrDefOnly.xml", 
				true, true, null, "Module Type");

		think();
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		
		String report = getReport(reqIFPackageUri, reqifFixture);
		// Both values must be reported as matching more than one type for modules.
		checkReportMultipleSpecObjTypeMatch(report, new String[]{"Type a", "Type b"}, Artifact_Module.MODULE);
	}
	
	/**
	 * A new project whose types match none of the module's values.
	 */
	public void testModuleAttrDefForTypeSys_NoValueMatches() throws Exception {
		//we have a module with a module attr def specified in the import options, but that the type system does
		//not have any type that has a value that matches
		FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_107260_oneMod_modAttrDefOnly.xml", true, true, null, "Module Type");

		think();
		
		String uri = fixtureData.reqIFPackageMetadatas.get(0);
		
		String report = getReport(uri, reqifFixture);
		// Both values must get the no-match sentence for modules.
		checkReportNoSpecObjTypeMatch(report, new String[]{"Type a", "Type b"}, Artifact_Module.MODULE);
	}
	
	
	/**
	 * Both attributes are given, and neither the module nor the artifacts match any type.
	 */
	public void testAttrDefForTypeSys_NoValueMatches() throws Exception {
		//we have a module with an attr def and an artifact with an attr def specified in the import options
		//but that neither the module nor the artifact can be matched to any of their targeted types
		FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_107260_oneMod_bothAttrDefs_diffName_diffValues.xml", true, true, "Object Type", "Module Type");

		think();
		
		String uri = fixtureData.reqIFPackageMetadatas.get(0);
	
		String report = getReport(uri, reqifFixture);
		// Module values are checked with the module form of the sentence.
		checkReportNoSpecObjTypeMatch(report, new String[]{"Module", "Grouping"}, Artifact_Module.MODULE);
		// Artifact values are checked with the artifact form.
		checkReportNoSpecObjTypeMatch(report, new String[]{"Type a", "Type b"}, Artifact_Module.ARTIFACT);
				
	}
	
	
	/**
	 * The module takes type "Module", two artifacts take object types 1 and 3, and two keep their
	 * source type.
	 */
	@AcceptanceTest
	public void testModuleAttrDefForTypeSys_differentTypeFormats() throws Exception {
		//difference cases:
		//1) An artifact or module can not be matched to a type in the type system since the attributes value does not match 
		//   any of the valid values in the type system.
		//2) The artifact or module can not be found in the ReqIF package.
		//3) The new objects type in the target project is not the expected type based on the ReqIF file.
		//   The target project may have a different type system than the source project.
		
		Map<String, String> updatedArtifactsAndTypes = new HashMap<String, String>();
		// The module is titled "Mod1", which has no "Module" in it, so it is part of the map and
		// of the count below.
		updatedArtifactsAndTypes.put("Mod1", "Module");
		updatedArtifactsAndTypes.put("artifact1", "/107260_oneMod_bothAttrDefs_diffName_sameValues/Mod1 - Object");
		updatedArtifactsAndTypes.put("artifact2", "Object type 1");
		updatedArtifactsAndTypes.put("artifact3", "/107260_oneMod_bothAttrDefs_diffName_sameValues/Mod1 - Object");
		updatedArtifactsAndTypes.put("artifact4", "Object type 3");
			
		String location = "107260_differentFormats";
		String file = "107260_differentFormats.archive";
		String projectName = "MigrationFormatDifferences" + System.currentTimeMillis();
		// Distinct project name for each run.
		String uri = reqifFixture.getAnyProject_CreateIfNotExist(location, file, projectName);
		think();
		Project project = getProjectByUrl(uri);
		ProjectCreationData projectCreationData = new ProjectCreationData(project.getName(), uri, null);
		
		// Both attributes are set.
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_oneMod_bothAttrDefs_diffName_sameValues.xml", 
				true, true, "Object Type", "Module Type");

		think();
		
		// Five results, matching five map entries, because no title contains "Module".
		checkArtifactsTypes(uri, updatedArtifactsAndTypes, 5);
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageUri, reqifFixture);
		
		// The module's source type is unused once the module moves to "Module".
		checkReportUnusedArtifactType(report, "/107260_oneMod_bothAttrDefs_diffName_sameValues/Mod1 - Module");
		String[] artifactsNotFound = {"_1_fde0ef40-05c5-4d8d-826a-51241b4749e5", "_3_a81f30f1-7239-48d4-a5b0-b3545be32ccd"};
		String[] artifactsTypeChanged = {"_2_30886d21-cd78-41b1-9ffb-0b76257d1c62", "_4_4c707fc7-96ac-4c75-a93a-37305f6d1d64"};
		checkReportArtifactNoMatch(report, artifactsNotFound, Artifact_Module.ARTIFACT);
		String[] modulesTypeChanged = {"_6fafd7c6-1828-4d9e-9699-f4aeb3011fa6"};
		// The changed-type sentence for modules is searched in the Artifact Types section.
		checkReportArtifactChangedType(report, modulesTypeChanged, Artifact_Module.MODULE);
		checkReportArtifactChangedType(report, artifactsTypeChanged, Artifact_Module.ARTIFACT);
	}
	
	/**
	 * Only the module attribute is set. The module takes Type b, and its artifact keeps the
	 * project's object type.
	 */
	public void testModuleAttrDefForTypeSys_singleMod() throws Exception {
		//a single module with only a module import option set is imported into a project with a different type system;
		//the module is expected to be matched as "Type b"

		Map<String, String> updatedArtifactsAndTypes = new HashMap<String, String>();
		// Two entries: one module and one artifact.
		updatedArtifactsAndTypes.put("Mod1", "Type b");
		updatedArtifactsAndTypes.put("artifact1", "/107260_2/Module 1 - Object");

		String location = "ModTypeSys_singleMod";
		String file = "ModTypeSys_singleMod.archive";
		String projectName = "MigrationModuleTypeSysAttrDef_SM" + System.currentTimeMillis();
		String uri = reqifFixture.getAnyProject_CreateIfNotExist(location, file, projectName);
		think();
		Project project = getProjectByUrl(uri);
		ProjectCreationData projectCreationData = new ProjectCreationData(project.getName(), uri, null);
		
		// Module attribute only.
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_oneMod_modAttrDefOnly.xml", 
				true, true, null, "Module Type");

		// Two results, since neither title contains "Module".
		checkArtifactsTypes(uri, updatedArtifactsAndTypes, 2);
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageUri, reqifFixture);
		
		checkReportUnusedArtifactType(report, "/107260_oneMod_modAttrDefOnly/Mod1 - Module");
		String[] modulesTypeChanged = {"_bb9115a4-5724-41a6-af2e-f9cac541dfbc"};
		// One module id with the changed-type sentence.
		checkReportArtifactChangedType(report, modulesTypeChanged, Artifact_Module.MODULE);
	}
		
	/**
	 * Three modules with the same name and values. The first keeps its source type, and the others
	 * take Type b and Type a.
	 */
	public void testModuleAttrDefForTypeSys_multiMod_sameName_sameValues() throws Exception {
		//We have multiple modules with the same name and same values; the first module keeps its source type,
		//the following modules should match to different types.
		
		Map<String, String> updatedArtifactsAndTypes = new HashMap<String, String>();
		// Six entries: three modules and three artifacts.
		updatedArtifactsAndTypes.put("Mod1", "/107260_oneMod_modAttrDefOnly/Mod1 - Module");
		updatedArtifactsAndTypes.put("Mod2", "Type b");
		updatedArtifactsAndTypes.put("Mod3", "Type a");
		updatedArtifactsAndTypes.put("artifact 1_1", "/107260_2/Module 1 - Object");
		updatedArtifactsAndTypes.put("artifact2_1", "/107260_2/Module 1 - Object");
		updatedArtifactsAndTypes.put("artifact3_1", "/107260_2/Module 1 - Object");

		String location = "ModTypeSys_singleMod";
		String file = "ModTypeSys_singleMod.archive";
		String projectName = "MigrationModuleTypeSysAttrDef_MM_SN_SV" + System.currentTimeMillis();
		String uri = reqifFixture.getAnyProject_CreateIfNotExist(location, file, projectName);
		think();
		Project project = getProjectByUrl(uri);
		ProjectCreationData projectCreationData = new ProjectCreationData(project.getName(), uri, null);
		
		// Module attribute only.
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_multiMod_sameName_sameValues.xml", 
				true, true, null, "Module Type");

		// Six results.
		checkArtifactsTypes(uri, updatedArtifactsAndTypes, 6);
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageUri, reqifFixture);
		
		String[] modulesNoMatch = {"_9bab8e30-0831-4ff2-8f84-90f36f70d800"};
		// The first module is the no-match one.
		checkReportArtifactNoMatch(report, modulesNoMatch, Artifact_Module.MODULE);

		String[] modulesTypeChanged = {"_cbae4ab8-1e2c-4c75-934d-f507d18a8441", "_f20d90c9-0ba3-4c5a-b481-15bf4f1a64a4"};
		// The other two modules changed type.
		checkReportArtifactChangedType(report, modulesTypeChanged, Artifact_Module.MODULE);
	}
	
	/**
	 * Three modules with the same name and different values. One keeps its source type, and two
	 * take Type b_mod2 and Type a.
	 */
	public void testModuleAttrDefForTypeSys_multiMod_sameName_diffValues() throws Exception {
		//We have multiple modules with the same name and different values, in this case we expect each module to match
		//to a different type
		
		Map<String, String> updatedArtifactsAndTypes = new HashMap<String, String>();
		// Six entries, as in the same-values test.
		updatedArtifactsAndTypes.put("Mod1", "/107260_multiMod_sameName_diffValues/Mod1 - Module");
		updatedArtifactsAndTypes.put("Mod2", "Type b_mod2");
		updatedArtifactsAndTypes.put("Mod3", "Type a");
		updatedArtifactsAndTypes.put("artifact 1_1", "/107260_2/Module 1 - Object");
		updatedArtifactsAndTypes.put("artifact2_1", "/107260_2/Module 1 - Object");
		updatedArtifactsAndTypes.put("artifact3_1", "/107260_2/Module 1 - Object");

		String location = "ModTypeSys_multiMod_sameName_diffValues";
		String file = "ModTypeSys_multiMod_sameName_diffValues.archive";
		String projectName = "MigrationModuleTypeSysAttrDef_MM_SN_DV" + System.currentTimeMillis();
		String uri = reqifFixture.getAnyProject_CreateIfNotExist(location, file, projectName);
		think();
		Project project = getProjectByUrl(uri);
		ProjectCreationData projectCreationData = new ProjectCreationData(project.getName(), uri, null);
		
		// Module attribute only.
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_multiMod_sameName_diffValues.xml", 
				true, true, null, "Module Type");

		checkArtifactsTypes(uri, updatedArtifactsAndTypes, 6);
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageUri, reqifFixture);
		
		// These values must each have the no-match sentence. With the prefix behaviour of that
		// check, "Type b" is also satisfied by a line with "Type b_mod1".
		String[] modulesNoMatch = {"Type a_mod2", "Type a_mod1", "Type b_mod1", "Type b"};
		String[] modulesNotFound = {"_3c60f46d-47e6-42e7-98d0-f201c9dfa9e1"};
		// Searched in the Artifact Types section.
		checkReportNoSpecObjTypeMatch(report, modulesNoMatch, Artifact_Module.MODULE);
		// One module that keeps its source type.
		checkReportArtifactNoMatch(report, modulesNotFound, Artifact_Module.MODULE);
		
		String[] modulesTypeChanged = {"_5642b962-04ba-4e3d-b976-c9e096e08702", "_1b95c420-5b0f-4889-a37a-40ae603ec1cb"};
		// Two modules changed type.
		checkReportArtifactChangedType(report, modulesTypeChanged, Artifact_Module.MODULE);
	}
	
	/**
	 * Same values, but the target project uses different definition and type names, so only the
	 * third module matches.
	 */
	public void testModuleAttrDefForTypeSys_multiMod_diffName_sameValues() throws Exception {
		//In this case we have multiple modules with the same values,
		//but in the target project they have different attr def and type names
		
		Map<String, String> updatedArtifactsAndTypes = new HashMap<String, String>();
		updatedArtifactsAndTypes.put("Mod1", "/107260_multiMod_diffName_sameValues/Mod1 - Module");
		updatedArtifactsAndTypes.put("Mod2", "/107260_multiMod_diffName_sameValues/Mod2 - Module");
		updatedArtifactsAndTypes.put("Mod3", "Type a");
		updatedArtifactsAndTypes.put("artifact 1_1", "/107260_2/Module 1 - Object");
		updatedArtifactsAndTypes.put("artifact2_1", "/107260_2/Module 1 - Object");
		updatedArtifactsAndTypes.put("artifact3_1", "/107260_2/Module 1 - Object");

		String location = "ModTypeSys_singleMod";
		String file = "ModTypeSys_singleMod.archive";
		String projectName = "MigrationModuleTypeSysAttrDef_MM_DN_SV" + System.currentTimeMillis();
		String uri = reqifFixture.getAnyProject_CreateIfNotExist(location, file, projectName);
		think();
		Project project = getProjectByUrl(uri);
		ProjectCreationData projectCreationData = new ProjectCreationData(project.getName(), uri, null);
		
		// The module attribute name used for the third module.
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_multiMod_diffName_sameValues.xml", 
				true, true, null, "Module Type For Mod 3");

		// Six results.
		checkArtifactsTypes(uri, updatedArtifactsAndTypes, 6);
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageUri, reqifFixture);
		
		// The third module's source type is unused.
		checkReportUnusedArtifactType(report, "/107260_multiMod_diffName_sameValues/Mod3 - Module");
		
		String[] modulesNotFound = {"_061ff808-1b9e-42f6-ba12-3d04b4d90b9c", "_16d29a0e-26aa-484f-b8cf-706dd2232462"};
		// Two modules stay on their source types.
		checkReportArtifactNoMatch(report, modulesNotFound, Artifact_Module.MODULE);	
		String[] modulesTypeChanged = {"_c1e42797-a906-4d64-92c2-1bcc0cba6d32"};
		// One module changed type.
		checkReportArtifactChangedType(report, modulesTypeChanged, Artifact_Module.MODULE);
	}
	
	/**
	 * Both attributes are set under the same name "Type". The module and three artifacts match,
	 * and the fourth artifact keeps its source type.
	 */
	public void testModuleAttrDefForTypeSys_bothAttrDefs_oneMod_sameName_sameValues() throws Exception {
		//we have specified both an artifact and module import option in this case
		//we expect the module to match, as well as the first three artifacts;
		//the fourth artifact keeps its source type
		
		Map<String, String> updatedArtifactsAndTypes = new HashMap<String, String>();
		// Five entries, since the module title "Mod1" is kept.
		updatedArtifactsAndTypes.put("Mod1", "Module");
		updatedArtifactsAndTypes.put("artifact1", "Object type 1");
		updatedArtifactsAndTypes.put("artifact2", "Object type 2");
		updatedArtifactsAndTypes.put("artifact3", "Object type 3");
		updatedArtifactsAndTypes.put("artifact4", "/107260_oneMod_bothAttrDefs_sameName_sameValues/Mod1 - Object");

		String location = "ModTypeSys_singleMod_bothAttrDefs";
		String file = "ModTypeSys_singleMod_bothAttrDefs.archive";
		String projectName = "MigrationModuleTypeSysAttrDef_SM_BAD_SN_SV" + System.currentTimeMillis();
		String uri = reqifFixture.getAnyProject_CreateIfNotExist(location, file, projectName);
		think();
		Project project = getProjectByUrl(uri);
		ProjectCreationData projectCreationData = new ProjectCreationData(project.getName(), uri, null);
		
		// The same attribute name for artifacts and modules.
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_oneMod_bothAttrDefs_sameName_sameValues.xml", 
				true, true, "Type", "Type");

		checkArtifactsTypes(uri, updatedArtifactsAndTypes, 5);
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageUri, reqifFixture);
		
		//source unused type: Module
		checkReportUnusedArtifactType(report, "/107260_oneMod_bothAttrDefs_sameName_sameValues/Mod1 - Module");
		
		//type changed modules
		String[] modulesTypeChanged = {"_134fb1f5-c343-4046-954b-b0cfb0105e6b"};
		// The module changed type.
		checkReportArtifactChangedType(report, modulesTypeChanged, Artifact_Module.MODULE);
		
		//type changed artifacts, three of the four artifacts have different types in the source versus target
		String[] artifactsTypeChanged = {"_1_807a3b2d-b6e8-4574-8874-d0ff33a0c472", "_2_22127147-c0ef-4bcd-9520-9f9526f3b7cd", "_3_e319fe78-6d9e-4600-80be-3e25d70d2770"};
		// Three artifacts changed type.
		checkReportArtifactChangedType(report, artifactsTypeChanged, Artifact_Module.ARTIFACT);
		
		//fourth artifact not matched
		String[] artifactsNotFound = {"_4_4768ecc0-9d7b-410a-a80d-74fbba14db83"};
		// The fourth artifact did not match.
		checkReportArtifactNoMatch(report, artifactsNotFound, Artifact_Module.ARTIFACT);
	}
	
	/**
	 * The module attribute is set but the artifact attribute is null, so only the module moves and
	 * all four artifacts keep their source type.
	 */
	public void testModuleAttrDefForTypeSys_bothAttrDefs_oneMod_sameName_sameValues_noObjAttrSetOnImport() throws Exception {
		//we have specified a module attr def and matching type in the import options, but no matching object attribute
		//we expect the module to match properly, while the artifacts keep their source type
		
		Map<String, String> updatedArtifactsAndTypes = new HashMap<String, String>();
		// Five entries with all artifacts on the source object type.
		updatedArtifactsAndTypes.put("Mod1", "Module");
		updatedArtifactsAndTypes.put("artifact1", "/107260_oneMod_bothAttrDefs_sameName_sameValues/Mod1 - Object");
		updatedArtifactsAndTypes.put("artifact2", "/107260_oneMod_bothAttrDefs_sameName_sameValues/Mod1 - Object");
		updatedArtifactsAndTypes.put("artifact3", "/107260_oneMod_bothAttrDefs_sameName_sameValues/Mod1 - Object");
		updatedArtifactsAndTypes.put("artifact4", "/107260_oneMod_bothAttrDefs_sameName_sameValues/Mod1 - Object");

		String location = "ModTypeSys_singleMod_bothAttrDefs";
		String file = "ModTypeSys_singleMod_bothAttrDefs.archive";
		String projectName = "MigrationModuleTypeSysAttrDef_SM_BAD_SN_SV" + System.currentTimeMillis();
		String uri = reqifFixture.getAnyProject_CreateIfNotExist(location, file, projectName);
		think();
		Project project = getProjectByUrl(uri);
		ProjectCreationData projectCreationData = new ProjectCreationData(project.getName(), uri, null);
		
		// Artifact attribute null.
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_oneMod_bothAttrDefs_sameName_sameValues.xml", 
				true, true, null, "Type");

		// Five results.
		checkArtifactsTypes(uri, updatedArtifactsAndTypes, 5);
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageUri, reqifFixture);
		
		//source unused type: Module
		checkReportUnusedArtifactType(report, "/107260_oneMod_bothAttrDefs_sameName_sameValues/Mod1 - Module");
		
		//type changed modules
		String[] modulesTypeChanged = {"_134fb1f5-c343-4046-954b-b0cfb0105e6b"};
		// Only the module's change is reported here; artifact sentences are not checked.
		checkReportArtifactChangedType(report, modulesTypeChanged, Artifact_Module.MODULE);
	}

    /*
     *   Module Migration: Module with similar (both exists version name different but same values) Objects attribute definitions are present in import package - single 
     *   module.
     */
    public void testModuleAttrDefForTypeSys_bothAttrDefs_oneMod_diffName_sameValues() throws Exception
    {
        //Identify each artifact type along with its artifact name for future reference in test
        Map<String, String> expectedSpecAndTypes = new HashMap<String, String>();
        // The module takes "Module", artifacts 2 and 4 take object types 1 and 3, and 1 and 3 keep
        // their source type.
        expectedSpecAndTypes.put("Mod1"    , "Module");
        expectedSpecAndTypes.put("artifact1",  "/107260_oneMod_bothAttrDefs_diffName_sameValues/Mod1 - Object");
        expectedSpecAndTypes.put("artifact2", "Object type 1");
        expectedSpecAndTypes.put("artifact3",  "/107260_oneMod_bothAttrDefs_diffName_sameValues/Mod1 - Object");
        expectedSpecAndTypes.put("artifact4" , "Object type 3");

        //Create a project
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("ModTypeSys_singleMod_bothAttrDefs", "ModTypeSys_singleMod_bothAttrDefs.archive",
                                                                        "MigrationModuleTypeSysAttrDef_SM_BAD_DN_SV"
                                                                            + String.valueOf(System.currentTimeMillis()));
        think();
        Project project = getProjectByUrl(projectUrl);
        ServerSetupTestCase.ProjectCreationData projectData = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);
        // Both attributes set, with names different from the same-name test.
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectData, "_107260_oneMod_bothAttrDefs_diffName_sameValues.xml", true, true, "Object Type",
                                                                 "Module Type");

        //check created artifact types
        checkArtifactsTypes(projectUrl, expectedSpecAndTypes, 5);

        String reqIFPackageMetadataUri = data.reqIFPackageMetadatas.get(0);

        String report = getReport(reqIFPackageMetadataUri, reqifFixture);

        // Verify that ArtifactType is not shown as created.
        String artifactType = "/107260_oneMod_bothAttrDefs_diffName_sameValues/Mod1 - Module";
        // The module's source type is unused.
        checkReportUnusedArtifactType(report, artifactType);

        // Verify that matched module is not re-created in report.
        checkReportArtifactChangedType(report, new String[] { "_6fafd7c6-1828-4d9e-9699-f4aeb3011fa6" },
                                       Artifact_Module.MODULE);

        // Verify that matched objects are not re-created in report.
        checkReportArtifactChangedType(report, new String[] { "_2_30886d21-cd78-41b1-9ffb-0b76257d1c62",
                                                              "_4_4c707fc7-96ac-4c75-a93a-37305f6d1d64" },
                                       Artifact_Module.ARTIFACT);

        // Verify that non-matched objects are created in report.
        checkReportArtifactNoMatch(report, new String[] { "_1_fde0ef40-05c5-4d8d-826a-51241b4749e5",
                                                          "_3_a81f30f1-7239-48d4-a5b0-b3545be32ccd" },
                                   Artifact_Module.ARTIFACT);
    }

    /*
     * Module Migration: Module with different (both exists version name different and different values) Objects attribute definitions are present in import package - single
     * module.
     */
    public void testModuleAttrDefForTypeSys_bothAttrDefs_oneMod_diffName_diffValues() throws Exception
    {
        // Identify each artifact type along with its artifact name for future reference in test
        Map<String, String> expectedSpecAndTypes = new HashMap<String, String>();
        // The module takes "Grouping", three artifacts take Type a or Type b, and one keeps its
        // source type.
        expectedSpecAndTypes.put("Mod1", "Grouping");
        expectedSpecAndTypes.put("artifact1", "Type a");
        expectedSpecAndTypes.put("artifact2", "Type b");
        expectedSpecAndTypes.put("artifact3", "/107260_oneMod_bothAttrDefs_diffName_diffValues/Mod1 - Object");
        expectedSpecAndTypes.put("artifact4", "Type b");

        // Create a project
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("107260_oneMod_bothAttrDefs_diffName_diffValues",
                                                                        "107260_oneMod_bothAttrDefs_diffName_diffValues.archive",
                                                                        "MigrationModuleTypeSysAttrDef_SM_BAD_DN_DV"
                                                                            + String.valueOf(System.currentTimeMillis()));
        think();
        Project project = getProjectByUrl(projectUrl);
        ServerSetupTestCase.ProjectCreationData projectData = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);
        // Both attributes set.
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectData, "_107260_oneMod_bothAttrDefs_diffName_diffValues.xml", true, true, "Object Type", "Module Type");

        // check created artifact types
        checkArtifactsTypes(projectUrl, expectedSpecAndTypes, 5);

        String reqIFPackageMetadataUri = data.reqIFPackageMetadatas.get(0);

        String report = getReport(reqIFPackageMetadataUri, reqifFixture);

        // Verify that ArtifactType is not shown as created.
        String artifactType = "/107260_oneMod_bothAttrDefs_diffName_diffValues/Mod1 - Module";
        // The module's source type is unused.
        checkReportUnusedArtifactType(report, artifactType);

        // Verify that matched module is not re-created in report.
        checkReportArtifactChangedType(report, new String[] { "_a7ad3a3f-f1cb-43a6-acc6-79b619e61de2" },
                                       Artifact_Module.MODULE);

        // Verify that matched objects are not re-created in report.
        checkReportArtifactChangedType(report, new String[] { "_1_e72ef4aa-74d6-48e0-9031-9285870d7847",
                                                              "_2_53e58446-1683-4b72-8f7c-50dc5a7c24a4",
                                                              "_4_1e51a6ea-03d7-41d5-8b6b-d683eedcf142"
        }, Artifact_Module.ARTIFACT);

        // Verify that non-matched objects are created in report.
        checkReportArtifactNoMatch(report, new String[] { "_3_3461a50d-58bd-48e4-90f1-43b8e586547e" },
                                   Artifact_Module.ARTIFACT);
    }

    /*
     * Module Migration: Missing Objects/Module(both) Attribute Definitions in :
     * import pkg(Mod & Objs), in existing RM
     */
    public void testModuleAttrDefForTypeSys_droppedAttrs() throws Exception {
        // The same project setup as the previous test under a fresh name.
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("107260_oneMod_bothAttrDefs_diffName_diffValues",
                                                                        "107260_oneMod_bothAttrDefs_diffName_diffValues.archive",
                                                                        "MigrationModuleTypeSysAttrDef_SM_BAD_DN_DV"
                                                                            + String.valueOf(System.currentTimeMillis()));
        think();
        Project project = getProjectByUrl(projectUrl);
        ServerSetupTestCase.ProjectCreationData projectData = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);

        // no mod type attribute definition in package
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectData, "_107260_droppedAttributes.xml", true, true, null, "Module Type");

        // The report of the import that sets only the module attribute.
        String reqIFPackageMetadataUri = data.reqIFPackageMetadatas.get(0);
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        // The module must list modaaaaa and modbbb as dropped, searched in the Artifact Types
        // section.
        checkDroppedAttrDefs(report, "_37aad888-acd6-418f-891d-b7d037792ae6", new String[] { "modaaaaa", "modbbb" },
                             Artifact_Module.MODULE);
    }

    /*
     * Module Migration: Missing Objects/Module(both) Attribute Definitions in :
     * import pkg(Mod & Objs), in existing RM
     */
    public void testModuleAttrDefForTypeSys_bothAttrDefs_droppedAttrs() throws Exception
    {
        // Same setup as the previous test.
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("107260_oneMod_bothAttrDefs_diffName_diffValues",
                                                                        "107260_oneMod_bothAttrDefs_diffName_diffValues.archive",
                                                                        "MigrationModuleTypeSysAttrDef_SM_BAD_DN_DV"
                                                                            + String.valueOf(System.currentTimeMillis()));
        think();
        Project project = getProjectByUrl(projectUrl);
        ServerSetupTestCase.ProjectCreationData projectData = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);

        // no mod type attribute definition in package
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectData, "_107260_droppedAttributes.xml", true, true, "Object Type", "Module Type");
        // The import sets both attributes this time.
        String reqIFPackageMetadataUri = data.reqIFPackageMetadatas.get(0);
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        // The module's dropped definitions as in the previous test.
        checkDroppedAttrDefs(report, "_37aad888-acd6-418f-891d-b7d037792ae6", new String[] { "modaaaaa", "modbbb" },
                             Artifact_Module.MODULE);

        // no object type attribute definition in package
        checkDroppedAttrDefs(report, "_1_fc1b9827-ae70-474e-a868-f5dc2711e60e", new String[] { "a", "b", "c" },
                Artifact_Module.ARTIFACT);
        // The second artifact lists the same three dropped names as the first.
        checkDroppedAttrDefs(report, "_2_7fe3969f-ff9b-43df-a87c-0be00a770598", new String[] { "a", "b", "c" },
                Artifact_Module.ARTIFACT);
    }

    /*
     * Module Migration: Common Module/Objects attribute definitions present in :
     * import pkg (multiple mods and obj spread over mods), in existing RM.
     */
    public void testModuleAttrDefForTypeSys_bothAttrDefs_multiMod_sameName_sameValues() throws Exception
    {
        // Identify each artifact type along with its artifact name for future reference in test
        Map<String, String> expectedSpecAndTypes = new HashMap<String, String>();
        // Nine entries over three modules. Two modules take "Module" and the third keeps its
        // source type.
        expectedSpecAndTypes.put("Mod1", "Module");
        expectedSpecAndTypes.put("Mod2", "Module");
        expectedSpecAndTypes.put("Mod3", "/107260_multiMod_bothAttrDefs_sameName_sameValues/Mod3 - Module");
        expectedSpecAndTypes.put("artifact1_1","Type a");
        expectedSpecAndTypes.put("artifact1_2","Type b");
        expectedSpecAndTypes.put("Artifact2_1","/107260_multiMod_bothAttrDefs_sameName_sameValues/Mod2 - Object");
        expectedSpecAndTypes.put("Artifact2_2","/107260_multiMod_bothAttrDefs_sameName_sameValues/Mod2 - Object");
        expectedSpecAndTypes.put("Artifact3_1", "Type b");
        expectedSpecAndTypes.put("Artifact3_2", "/107260_multiMod_bothAttrDefs_sameName_sameValues/Mod3 - Object");

        // Create a project
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("107260_oneMod_bothAttrDefs_diffName_diffValues",
                                                                        "107260_oneMod_bothAttrDefs_diffName_diffValues.archive",
                                                                        "MigrationModuleTypeSysAttrDef_MM_BAD_SN_SV"
                                                                            + String.valueOf(System.currentTimeMillis()));
        think();
        Project project = getProjectByUrl(projectUrl);
        ServerSetupTestCase.ProjectCreationData projectData = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);
        // Both attributes set under the same name "Type".
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectData, "_107260_multiMod_bothAttrDefs_sameName_sameValues.xml", true, true, "Type", "Type");

        // check created artifact types
        checkArtifactsTypes(projectUrl, expectedSpecAndTypes, 9);

        String reqIFPackageMetadataUri = data.reqIFPackageMetadatas.get(0);

        // The report of the import above.
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);

        // Verify that ArtifactType is not shown as created.
        String artifactType = "/107260_multiMod_bothAttrDefs_sameName_sameValues/Mod2 - Module";
        // Only the second module's source type is listed as unused.
        checkReportUnusedArtifactType(report, artifactType);

        // Verify that matched module is not re-created in report.
        checkReportArtifactChangedType(report, new String[] { "_3bf4571c-00dd-4dd3-adff-a49f2eeb7467",
                                                              "_ac644d80-90d7-4de9-b785-70b1b078710c"
        }, Artifact_Module.MODULE);

        // Verify that non-matched module is created in report.
        checkReportArtifactNoMatch(report, new String[] { "_2e401e37-7dd4-4718-bb75-a6d305e7e352", },
                                   Artifact_Module.MODULE);

        // Verify that matched objects are not re-created in report.
        checkReportArtifactChangedType(report, new String[] { "_1_610bda86-febc-4b83-8173-b005df2839a9",
                                                              "_1_0f7bd869-e40b-46e1-a076-44cc6fc9f96e",
                                                              "_2_210b4381-fb48-48f9-9c8f-e22c17960972"
        }, Artifact_Module.ARTIFACT);

        // Verify that non-matched objects are created in report.
        checkReportArtifactNoMatch(report, new String[] { "_2_35a78c53-3454-44e6-824c-bbba90b1b9a4", 
                                                          "_1_a8bea508-a538-46f1-9c1b-0a85d6ff5c87",
                                                          "_2_734e441e-174c-49ff-a605-166eb1aead0a"
        }, Artifact_Module.ARTIFACT);
    }

    /*
     * Module Migration: Common Object attribute definitions are present at top- level (spanning across modules) in import pkg - 2 modules.
     * Both types(Module / Object) exists on Server.
     */
    public void testModuleAttrDefForTypeSys_bothAttrDefs_multiMod_sameAttrDef_diffScope() throws Exception
    {
        // Identify each artifact type along with its artifact name for future reference in test
        Map<String, String> expectedSpecAndTypes = new HashMap<String, String>();
        // Eight entries. Mod1 and its artifacts take type a, b and c, and Mod2 with its artifacts
        // keeps the source types.
        expectedSpecAndTypes.put("Mod1", "type a");
        expectedSpecAndTypes.put("Mod2", "/107260_multiMod_commonAttrDefs_varyingScope/Mod2 - Module");
        expectedSpecAndTypes.put("aaaa", "type a");
        expectedSpecAndTypes.put("bbbb", "type b");
        expectedSpecAndTypes.put("cccc", "type c");
        expectedSpecAndTypes.put("aaaa_mod2", "/107260_multiMod_commonAttrDefs_varyingScope/Mod2 - Object");
        expectedSpecAndTypes.put("bbbb_mod2", "/107260_multiMod_commonAttrDefs_varyingScope/Mod2 - Object");
        expectedSpecAndTypes.put("cccc_mod2",  "/107260_multiMod_commonAttrDefs_varyingScope/Mod2 - Object");

        // Create a project
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("107260_multiMod_commonAttrDefs_varyingScope",
                                                                        "107260_multiMod_commonAttrDefs_varyingScope.archive",
                                                                        "MigrationModuleTypeSysAttrDef_MM_BAD_SAD_DS"
                                                                            + String.valueOf(System.currentTimeMillis()));
        think();
        Project project = getProjectByUrl(projectUrl);
        ServerSetupTestCase.ProjectCreationData projectData = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);
        // Both attributes set.
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectData, "_107260_multiMod_commonAttrDefs_varyingScope.xml", true, true, "Object Type", "Module Type");

        // check created artifact types
        checkArtifactsTypes(projectUrl, expectedSpecAndTypes, 8);

        String reqIFPackageMetadataUri = data.reqIFPackageMetadatas.get(0);

        String report = getReport(reqIFPackageMetadataUri, reqifFixture);

        // Verify that ArtifactType is not shown as created.
        checkReportUnusedArtifactType(report, "/107260_multiMod_commonAttrDefs_varyingScope/Mod1 - Object");
        // Both of Mod1's source types are unused.
        checkReportUnusedArtifactType(report, "/107260_multiMod_commonAttrDefs_varyingScope/Mod1 - Module");

        // Verify that matched module is not re-created in report.
        checkReportArtifactChangedType(report, new String[] { "_ca586d70-1233-4a00-8c37-07887a71e1a9" },
                                       Artifact_Module.MODULE);

        // Verify that non-matched module is created in report.
        checkReportArtifactNoMatch(report, new String[] { "_649c2d35-1059-4e9c-a03e-790c616b8af1"},
                                   Artifact_Module.MODULE);

        // Verify that matched objects are not re-created in report.
        checkReportArtifactChangedType(report, new String[] { "_1_0414d664-92b2-422e-84d6-3b01b45cce59",
                                                              "_2_c3036261-eb28-4855-b9f4-005531ef67d5",
                                                              "_3_b923a10b-bd3e-4d63-855a-c69e9bb034b2",
 }, Artifact_Module.ARTIFACT);

        // Verify that non-matched objects are created in report.
        checkReportArtifactNoMatch(report, new String[] { "_1_dbb1c9ed-fc57-42d9-97e3-dc469a573b0f",
                                                          "_2_fc708b3c-b830-4758-9bb5-4daca27768e9",
                                                          "_3_18cb4e6e-5ae7-46b9-984b-c134d2ce1359"
        }, Artifact_Module.ARTIFACT);
    }

    /**
     * A package whose module holds a picture object.
     */
    @AcceptanceTest
    public void testReportIsGeneratedForWrappedResource() throws Exception {
        String fileName = "ModuleWithPictureObject.migiz";
        // One folder and six artifacts, with the error check on.
        String importedPkgFullPath = importAndCheckFoldersAndArtifacts(fileName, 1, 6, true);
        String report = getReport(importedPkgFullPath, reqifFixture);
        // The Summary counts four added artifacts, although the project query found six.
        String msg = "Added 4 Artifacts";
        // Searched in the Summary part of the report.
        checkReportSummary(report, msg);
    }
		
	/**
	 * Uploads a package over raw HTTP, starts its import with configModel, then polls the task
	 * tracker until it reports done. It fails if an upload does not return 201, if a tracker GET
	 * does not return 200, or if a parsed percentage falls below the previous one. Nothing is
	 * returned; callers query the project afterwards.
	 */
	private void checkProgress(byte []reqIfZip, String fileName, String contentType, 
			ReqIFImportConfiguration configModel, String project) throws Exception{
		
		// The import endpoint takes the upload and, further down, the configuration.
		String reqIfImportURI = ServerSetupTestCase.getRepository().getReqIfImportUrl();
		
		Map<String, String> requestHeaderAttributes = 
				new HashMap<String, String>();
		// The two headers send the project URL and that project's default configuration with the
		// upload.
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", 
				project);
		// use default configuration of each project
		requestHeaderAttributes.put("vvc.configuration", 
		ServerTestCase.getDefaultConfiguration(ServerSetupTestCase.repository, project));
		// The MIME type of the upload is sent as a form field next to the file.
		Map<String, String> keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("userMimeType", 
				contentType);
		
		// A multipart POST of the package bytes under the given file name.
		RestResponse restResponse = this.makeHttpPostRequestWithAttachement(reqIfImportURI, keyValuePairs, requestHeaderAttributes, 
				fileName, reqIfZip);
		// Any response other than 201 Created stops the test with an RRSException that carries the
		// code and file name.
		if (201 != restResponse.getResponseCode()) {
			throw RRSException.newException(restResponse.getResponseCode()).setMessage(
					"MigrationAcceptanceTests.checkProgress(\"" + fileName + "\") POST failed: "+ restResponse.getResponseCode());
		}
		// The Location header names the uploaded package's metadata, which the configuration must
		// carry before it is posted.
		String reqIFPackageMetadataUri = (String)restResponse.getResponseHeaders().get("Location");
		
		reqIfImportURI = ServerSetupTestCase.getRepository().getReqIfImportUrl();
		// configModel is changed here, so a caller that reuses it for a second package gets the
		// newer package URI each time.
		configModel.setReqifPackageURI(reqIFPackageMetadataUri);
		RestMethodObject restMethodObject = null;
		restMethodObject = this.createProjectContextRMO(project);	

		// Posts the configuration as RDF/XML and gets the tracker URL back. The length is taken
		// from the UTF-8 bytes rather than the String, so non-ASCII text in the model still gives
		// the right byte count.
		String trackerUrl = ResourceServiceClient.createResource(reqIfImportURI, 
				new ByteArrayInputStream(configModel.toModelString().getBytes("UTF-8")), 
				configModel.toModelString().getBytes("UTF-8").length, 
				HttpContentTypes.RdfXml.getMimeType(), null, ServerSetupTestCase.getRepository(), restMethodObject);

		RRCRestClient getTrackerClient = new RRCRestClient();
		// Only the Accept header is sent, asking for RDF/XML.
		Map<String, String> headers = new Hashtable<String, String>();
		headers.put("Accept", HttpContentTypes.RdfXml.getMimeType());
		// Holds the previous poll's taskProgress statement as a fallback source for the
		// percentage.
		Statement taskProgress = null;
		Model trackerModel = null;
		// Starts at zero, so the first parsed percentage can be anything from 0 upward.
		int lastProgressPercent = 0;
		boolean trackerFinished = false;
		int currProgressPercent;
		String val = "";
		String trackerTitle = null;
		// Each pass is one GET on the tracker, and there is no pause between passes.
		while(!trackerFinished) {
			RestResponse getTrackerResponse = getTrackerClient.performGet(ServerSetupTestCase.repository, trackerUrl, headers);
			// A tracker that stops answering 200 fails the test.
			assertEquals("GET on task tracker returns 200 OK.", 200, getTrackerResponse.getResponseCode());
			byte[] trackerBytes = StreamUtil.toBytes(getTrackerResponse.getStream());
			ByteArrayInputStream trackerBis = new ByteArrayInputStream(trackerBytes); 
			// The model is read with the tracker URL as base, so relative references in the RDF
			// resolve against it.
			trackerModel = RRMModel.initialiseRRMModel().read(trackerBis, trackerUrl);
			
			// TrackerResult is an inner class instance created on this test object; it picks the
			// tracker resource out of the model.
			Resource tracker = this.new TrackerResult(trackerUrl, trackerModel).getTracker();
			String progress = null;
			// The percentage sits on the resource that TaskModel.progress points to.
			if(tracker.hasProperty(TaskModel.progress)){
				Resource resource = tracker.getPropertyResourceValue(TaskModel.progress);
				progress = trimRdfValue(resource.getProperty(TaskModel.percentage));
			}
			// The fallback uses taskProgress from the previous pass, because taskProgress is
			// assigned further down. On the first pass it is null.
			if (null == progress && null != taskProgress) {
				progress = trimRdfValue(taskProgress);
			}
			// With no percentage at all, the whole model is printed to stderr and the loop goes
			// on.
			if (null == progress) {
				System.err.println("Failed to find tracker percent completion within:");
				StmtIterator it= trackerModel.listStatements();
				while (it.hasNext()) {
					System.err.println(it.next().toString());
				}
			}
			try {
				// A null progress also throws NumberFormatException, so it is skipped the same way
				// as a non-number.
				currProgressPercent = Integer.parseInt(progress);
				// assuming tracker progress is increasing
				assertTrue(lastProgressPercent <= currProgressPercent);
				// Only parsed values move the baseline. For example, 20, 40, "100%", 35 fails on
				// 35 because 40 was the last parsed value.
				lastProgressPercent = currProgressPercent;
			}
			// "100%" for example will throw this exception
			catch (NumberFormatException nfe) {
				
			}

			// NONE and COMPLETE both end the polling
			String taskState = trimRdfValue(tracker.getProperty(TaskModel.state));
			// Saved for the fallback on the next pass.
			taskProgress = tracker.getProperty(RRMType.taskProgress);
			// NONE or COMPLETE ends the loop, and the OR-assignment keeps it ended once set.
			trackerFinished |= "NONE".equals(taskState) || "COMPLETE".equals(taskState);
			// WAITING starts the next poll at once, without reading the percentage a second time.
			if (trackerFinished || "WAITING".equals(taskState))
				continue;

			// Reads the percentage again for the running state, this time also taking the tracker
			// title.
			progress =  null;
			if(tracker.hasProperty(TaskModel.progress)){
				Resource resource = tracker.getPropertyResourceValue(TaskModel.progress);
				progress = trimRdfValue(resource.getProperty(TaskModel.percentage));
				// A non-null title replaces the previous one, and a missing title keeps the last
				// one seen.
				if ((val = trimRdfValue(resource.getProperty(DCTerms.title))) != null)
					trackerTitle = val;
			}
			if (null == progress && null != taskProgress) {
				progress = trimRdfValue(taskProgress);
			}
			if (null == progress) {
				System.err.println("Failed to find tracker percent completion within:");
				StmtIterator it= trackerModel.listStatements();
				while (it.hasNext()) {
					System.err.println(it.next().toString());
				}
			} else {
				// When the percentage text starts with the title, the title is cut off. For
				// example, title "Import" with progress "Import 100" gives "100".
				if (trackerTitle != null && progress.startsWith(trackerTitle)) {
					progress = progress.substring(trackerTitle.length()).trim();
				}
				// Progress ending in "100" also ends polling, even before the state reads
				// COMPLETE.
				trackerFinished = progress.endsWith("100");
			}
		}
		
	}

	/** These statements commonly have rdf:value "<number>^^http://www.w3.org/2001/XMLSchema#int" */
	private static String trimRdfValue(Statement stmt) {
		// A null statement gives null, so callers can pass getProperty results directly.
		if (stmt == null) return null;
		final RDFNode node = stmt.getObject();
		// Jena's toString of a literal gives its lexical form, plus ^^ and the datatype URI for a
		// typed one.
		String rdfValue= node != null ? node.toString() : null;
		if (rdfValue != null) {
			int pos;
			if ((pos = rdfValue.indexOf("^^"))>=0)
				rdfValue = rdfValue.substring(0, pos);

			// strip surrounding double quotes
			int len;
			// Drops one pair of surrounding quotes. The assignment inside the substring call also
			// leaves len holding the new length for the tests below.
			if ((len= rdfValue.length()) >= 2 && rdfValue.charAt(0) == '"' && '"' == rdfValue.charAt(len-1))
				rdfValue = rdfValue.substring(1, (len -= 2) + 1);

			// A value that starts with http is treated as a URI, possibly followed by a word.
			if (rdfValue.startsWith("http")) {
				// just a URI: use its fragment if it has one
				if ((pos= rdfValue.indexOf(' ')) < 0 && rdfValue.contains("#")) {
					try {
						// A URI with no space and a # becomes its fragment, so a state given as a
						// URI ending in #COMPLETE gives "COMPLETE".
						rdfValue= new URI(rdfValue).getFragment();
					}
					catch (URISyntaxException e) {
						// ignore and use full rdfValue
					}
					
				} else if (pos>0 && pos < len-1 && (rdfValue.indexOf(' ', pos+1) < 0)) {
					// URI followed by a single word: use what follows
					rdfValue= rdfValue.substring(pos+1);
				}
			}
			
			// An empty result, such as an empty fragment, becomes null, which callers treat as "no
			// value".
			if (rdfValue.isEmpty()) rdfValue = null;
		}
		return rdfValue;
	}

	/**
	 * Imports into a new project. The five-argument form below does the work.
	 */
	private String importAndCheckFoldersAndArtifacts(String filename, int expectedFolders, int expectedArtifacts, 
			boolean assertNoErrors) throws Exception{
		// Passing null as projectUrl is what makes the other overload create the project.
		return this.importAndCheckFoldersAndArtifacts(filename, expectedFolders, expectedArtifacts, assertNoErrors, null);		
	}

	// Imports the migration package into the project (a new one when projectUrl is null) and checks
	// the number of folders in the root folder and the number of artifacts in the project.
	private String importAndCheckFoldersAndArtifacts(String filename, int expectedFolders, int expectedArtifacts, 
			boolean assertNoErrors, String projectUrl) throws Exception{
		// Files are read from the migration data directory, so filename is given without a path.
		byte[] migizZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/"+filename);
		// A null URL means a new project is created first.
		if (null == projectUrl)
			projectUrl = reqifFixture.createProjectData().projectUrl;
		// Default configuration with the migration flag on.
		ReqIFImportConfiguration configModel= reqifFixture.getDefaultConfigModel(null, projectUrl);
		configModel.setIsMigration(true);
				
		// assertNoErrors is passed on, so a test that expects a failed import can still run the
		// count checks.
		String reqIFPackageMetadataUri = reqifFixture.uploadAndImport(migizZip, filename, HttpContentTypes.ApplicationZip.getMimeType(), 
						configModel, projectUrl, assertNoErrors);

		// check that the root folder has expectedFolders contained folders
		RestMethodObject restMethodObject= this.createProjectContextRMO(projectUrl);
		// The root folder of the project.
		String rootFolder = 	this.getRootFolder(repository, projectUrl);
 
		// The contained resources are read in the project context.
		ContainedResources containedResources = FolderServiceClient.getContainedResources(rootFolder, requirementsRepository, restMethodObject);
		List<ContainedFolder> containedFolder = containedResources.getContainedFolder();
		// Only folders directly in the root are counted, so nested folders do not add to the
		// count.
		assertEquals(expectedFolders, containedFolder.size());

		// All artifacts in the project are counted, module artifacts included.
		QueryResults queryResults = QueryServiceClient.query(new String(
				"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and " +
				"jazz:resourceContext=<"+projectUrl+">"), 
				null, null, 512, repository, restMethodObject);
		// In the two-import tests this is the project total, which is why the second call expects
		// the sum.
		assertEquals(expectedArtifacts, queryResults.getResults().size());

		// Returned for the report lookup.
		return reqIFPackageMetadataUri;
	}
	
	/**
	 * Counts how often the migration report heading appears. The index moves past each hit, so
	 * hits cannot overlap and the loop ends when indexOf returns -1.
	 */
	private int getHeadingOccurences(String report){
		String heading = "Report for import of Migration Package: ";
		int lastIndex = 0;
		int count = 0;

		// A report with no heading gives 0.
		while(lastIndex != -1){

		    lastIndex = report.indexOf(heading,lastIndex);

		    if(lastIndex != -1){
		        count ++;
		        // Moves past the heading just found. For example, two headings give 2.
		        lastIndex += heading.length();
		    }
		}
		return count;
	}
	
	/**
	 * Return a List of URI's that match all the given names
	 * Takes in a Map where the key is the URI and value is the name
	 * e.g. This will match names "Module A", "Module B" in List of URI's etc etc
	 */
	private List<String> getURIsFromNames(Map<String, String> map, String ... names){
		// Builds the URI list in the order of the given names. For each name, map entries come in
		// the map's iteration order.
		List<String> toBeReturned = new ArrayList<String>();  
		
		// The loop variable holds a name and not a URI. A name that matches no entry adds nothing,
		// so callers compare sizes.
		for(String uri : names){
			for(Map.Entry<String, String> entry : map.entrySet()){
				// Exact, case-sensitive title comparison. A title shared by two entries adds both
				// URIs.
				if(entry.getValue().equals(uri)){
					toBeReturned.add(entry.getKey());
				}		
			}
		}
	
		// Returns a new mutable list, which callers may remove from.
		return toBeReturned;
	}
	
	/**
	 * Queries one kind of type in the project and asserts that its titles equal the expected list
	 * as a multiset. Order does not matter, but duplicates do.
	 */
	private void checkTypes(List<String> expected, Types typeToQuery, String queryExclude, String projectUrl) throws Exception{
		String queryType = null;
		switch (typeToQuery){
			case DATATYPES: queryType = "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeType>"; break;
			case ATTR_DEFS: queryType = "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>"; break;
			case SPEC_OBJ_TYPES: queryType = "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/ObjectType>"; break;
			// LINK_TYPES is handled by this default branch.
			default: queryType = "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/LinkType>";
		}
		
		// queryExclude is passed through unchanged. The tests use "sameAs" or null.
		Map<String,String> existingTypes = getResourcesTitles(projectUrl, queryType, new String[] { "dc:title", "owl:sameAs", "OPTIONAL owl:sameAs"}, queryExclude);
		List<String> existingNames = new ArrayList<String>(existingTypes.values());
		// Both lists are sorted in place, so the caller's expected list is sorted when this
		// returns.
		Collections.sort(existingNames);
		Collections.sort(expected);
		
		// A duplicate or a missing title on either side fails this equality.
		assertEquals(expected, existingNames);
		
	}
	
	/**
	 * Helper method. Check the reports summary section for a message informing us that an attribute definition has not been imported. 
	 * @param report The report returned by calling download
	 * @param attrDefName The name of the attribute definition that was not imported
	 * @param matchingId The reqif id specified in the migration options for this attr def
	 */
	private void checkReportInvalidAttrDefFound(String report, String attrDefName, String matchingId, Artifact_Module type){
		
		// Only the Summary section is searched.
		String reportSection = getReportSection(report, "Summary");
		// The attribute name is not part of the pattern; the kind and ReqIF id identify the
		// sentence.
		String attrDefPiece = String.format("An attribute that matches the attribute specified in the migration options for %s was found. ID: %s\\.", type, matchingId);
		Pattern attrDefPattern = Pattern.compile(attrDefPiece);
		// A regular-expression find, so the sentence may appear anywhere in the section.
		assertTrue(String.format("Could not find the 'Found invalid attr def' text for \"%s\"", attrDefName), attrDefPattern.matcher(reportSection).find()); 
	}
	
	/**
	 * Helper method. Check the reports "Artifact Types" section for a message saying that an artifact type wasn't used.
	 * @param report The report returned by calling download
	 * @param artifactType The name of the artifact type
	 */
	private void checkReportUnusedArtifactType(String report, String artifactType){
		
		// Both artifact and module types are listed in this section.
		String reportSection = getReportSection(report, "Artifact Types");
		
		// The pattern spans two table rows joined by a newline, with the escaped dot matching only
		// a literal dot.
		String expectedText = "The artifact type was imported, but no artifacts use that type\\.</td></tr>\n" +
				  			  "<tr><td class=\"label\">Name</td>" +
				  			  "<td class=\"labelValue\">%s</td></tr>";
		// The type name is inserted unquoted, so regex characters in a name would change the
		// pattern.
		expectedText = String.format(expectedText, artifactType);
		
		Pattern pattern = Pattern.compile(expectedText);
		// Fails with the type name in the message.
		assertTrue(String.format("Unused artifact message was not displayed for %s", artifactType), pattern.matcher(reportSection).find()); 
	}
	
	/**
	 * Helper method. Check that the report says that an artifact's type was successfully changed on account of migration option attribute.
	 * This is with regard to the artifacts lists of each type
	 * @param report The report
	 * @param reqifIds The array of reqif ids whose artifacts type has changed.
	 */
	private void checkReportArtifactChangedType(String report, String[] reqifIds, Artifact_Module type){
		
		// For each id, the info lines are read from "Artifacts" for artifacts or "Artifact Types"
		// for modules.
		for(String reqifId : reqifIds){
			boolean match = false;
			String reportSectionToCheck = "Artifacts";
			if(type.equals(Artifact_Module.MODULE)){
				reportSectionToCheck = "Artifact Types";
			}
			
			// Returns the status lines that the report gives for that id.
			List<String> infoStrings = getReportInfoStatusById(report, reportSectionToCheck, reqifId);
			
			for(String infoString : infoStrings){
				// The sentence for an artifact starts "The artifact type was changed" and the one
				// for a module starts "This module's type was changed".
				if(infoString.contains(String.format("%s type was changed based on the attribute specified in the migration options for %s.", 
						Artifact_Module.MODULE.equals(type) ? "This module's":"The artifact", type))){
					match = true;
					break;
				}
			}
			
			if(!match){
				// Fails at the first id without the sentence. Later ids are then not checked.
				fail(String.format("The change type text was not displayed for reqif id %s", reqifId));
			}
			
		}
		
	}
	
	/**
	 * Helper method. Check that the report says that an artifact's type was not changed on account of migration option attribute.
	 * This is with regard to the artifacts lists of each type
	 * @param report The report
	 * @param reqIfIds The array of reqif ids whose artifacts type has not changed.
	 */
	private void checkReportArtifactNoMatch(String report, String[] reqIfIds, Artifact_Module type){
		
		// The same section choice as the changed-type check.
		for(String reqifId : reqIfIds){
			boolean match = false;
			String reportSectionToCheck = "Artifacts";
			if(type.equals(Artifact_Module.MODULE)){
				reportSectionToCheck = "Artifact Types";
			}
			// The info lines for that id.
			List<String> infoStrings = getReportInfoStatusById(report, reportSectionToCheck, reqifId);
			
			for(String infoString : infoStrings){
				// A contains check on the no-match sentence, with the subject phrase and kind
				// filled in.
				if(infoString.contains(String.format("%s type was not changed because it did not match an existing artifact type based on the attribute " +
										"specified in the migration options for %s.", Artifact_Module.MODULE.equals(type) ? "This module's":"The artifact", type))){
					match = true;
					break;
				}
			}
			
			if(!match){
				// Fails at the first id without the sentence.
				fail(String.format("The no match text was not displayed for reqif id %s", reqifId));
			}
			
		}
		
	}
	
	/**
	 * Helper method. Check that the report displays a message indicating which attribute definitions were dropped for an artifact, during migration.
	 * @param report The report returned after doing a download.
	 * @param reqifId The reqifId of the artifact whose attributes were dropped.
	 * @param attrDefs The names of the attr defs which should be dropped (e.g. Number, Boolean, float...)
	 */
	private void checkDroppedAttrDefs(String report, String reqifId, String[] attrDefs, Artifact_Module type){
		
		// MODULE uses "module" in the sentence, and ARTIFACT uses "artifact".
		String expectedTypeString = type.equals(Artifact_Module.MODULE) ? "module":"artifact";
		// The section follows the kind, as in the other per-id checks.
		String reportSectionToCheck = type.equals(Artifact_Module.MODULE) ? "Artifact Types":"Artifacts";
		
		// The info lines for the one id.
		List<String> infoStrings = getReportInfoStatusById(report, reportSectionToCheck, reqifId);
		
		for(String infoString : infoStrings){
			
			// If no info line contains the dropped-attributes sentence, the method fails after the
			// loop. Only the listed names inside a matching line are asserted.
			if(infoString.contains(String.format("Because the %1$s type changed, the %1$s's original attributes were not retained:", expectedTypeString))){
				// Every listed name must be in the same line. Names not listed are not checked.
				for(String attrDef : attrDefs){
					assertTrue(String.format("The dropped attr text was not correctly displayed for reqif id %s", reqifId), infoString.contains(attrDef));
				}
				// Returns after the first matching line, so later lines for the id are not
				// examined.
				return;
			}
		}
		// No matching line at all.
		fail(String.format("The dropped attr text was not displayed for reqif id %s", reqifId));
		
	
	}
	
	/**
	 * Builds a map from artifact title to the title of its artifact type. It first asserts the
	 * total result count, modules included.
	 */
	private Map<String, String> getArtifactTypeMap(String projectUrl, QueryResults results, int expectedArtifactsNo)  
	throws Exception{

		//Now, find out what types those specs actually have
		//In the artifactTypes Map, the key is the resource URI, the value is the name
		Map<String,String> artifactTypes = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/ObjectType>", new String[] { "dc:title"}, null);

		//Check there is the right number of artifacts
		assertEquals(expectedArtifactsNo, results.getTotalResults());

		//Get the actual type of each artifact from the query results
		Map<String, String> actualSpecObjsAndTypes = new HashMap<String, String>();
		// Results whose titles contain "Module" are counted in the total but left out of the map.
		// For example, 14 artifacts and one module need an expected count of 15.
		for(Result curr : results.getResults()){
			//Don't check the type of modules in this map
			if(curr.getString("title").contains("Module")){
				// A module titled "Mod1" has no "Module" in it, so it stays in the map.
				continue;
			}
			// The type URI is looked up among the ObjectType titles. An unknown URI gives null,
			// which no expected title equals. A repeated artifact title keeps only the last type.
			actualSpecObjsAndTypes.put(curr.getString("title"), artifactTypes.get(curr.getUri("ofType")));
		}

		// A new HashMap built for each call.
		return actualSpecObjsAndTypes;
	}
	
	/**
	 * Queries the project's artifacts with their titles and types, then requires the title-to-type
	 * map to equal the expected map exactly.
	 */
	private QueryResults checkArtifactsTypes(String projectUrl, Map<String,String> expectedSpecObjsAndTypes, int expectedNumber) throws Exception{
	
		// The select list gives the title and ofType bindings that getArtifactTypeMap reads.
		QueryResults artifactsQueryResults = QueryServiceClient.query(new String(
				"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and " +
				"jazz:resourceContext=<"+projectUrl+">"), 
				new String[] {"dc:title", "rm:ofType"}, null, 512, repository, createProjectContextRMO(projectUrl));
		
		// The count is checked inside getArtifactTypeMap before the map is built.
		Map<String,String> actualSpecObjsAndTypes = getArtifactTypeMap(projectUrl, artifactsQueryResults, expectedNumber);
		// HashMap equality: same keys with equal values, in any order. A missing, extra or
		// differently typed artifact fails.
		assertTrue("Imported artifacts and their types do not match the expected.", expectedSpecObjsAndTypes.equals(actualSpecObjsAndTypes));
		
		// Returned so that tests can check attribute values on the same results.
		return artifactsQueryResults;
	}
	
	/**
	 * Two packages into one project with names containing square brackets.
	 */
	public void testNameMatchingWithBrackets_Defect() throws Exception{
		ProjectCreationData project = reqifFixture.createProjectData();
		// The first package goes into the new project.
		reqifFixture.importPackageIntoProject(project, "MIG-29.migiz", true, true);
		// The second goes into the same project.
		reqifFixture.importPackageIntoProject(project, "MIG-31.migiz", true, true);
		
		// No type titled "Thing [3] 2" may exist, so the second package's bracketed name must not
		// produce a numbered copy.
		assertNull(reqifFixture.fetchTypeByName("Thing [3] 2", project.projectUrl, this.getDefaultConfiguration(project.projectUrl)));
	}
}
