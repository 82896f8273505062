package com.ibm.rdm.client.api.tests.migration_doors;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.reqif.ReqIFFixture;
import com.ibm.rdm.client.api.tests.reqif.ReqIfAcceptanceTestCase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tests that import ReqIF packages, alone or one after another into the same project, and compare
 * the resulting attribute definition, spec object type and link type names with fixed expected
 * lists.
 */
public class MigrationAcceptanceTests extends ReqIfAcceptanceTestCase {

	/**
	 * Starts as null, so it must be assigned before any test runs; every test calls it first and
	 * would otherwise fail with a NullPointerException.
	 */
	private ReqIFFixture reqifFixture = null;

	/**
	 * Selects which kind of project type checkTypes compares; only ATTR_DEFS, SPEC_OBJ_TYPES and
	 * LINK_TYPES are used in this class.
	 */
	enum Types {
		DATATYPES, ATTR_DEFS, SPEC_OBJ_TYPES, LINK_TYPES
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
		// The first entry is the project the import just created; get(0) throws if the fixture
		// reports no created project.
		String projectUrl = fixtureData.createdProjects.get(0);

		// Runs after the import and before any check, as in every test here, so the checks see the
		// state the import left.
		think();
		// Wrapped in an ArrayList so the list can change size; Arrays.asList alone returns a
		// fixed-size view of the array.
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
		// Attribute definition checks pass null as the third argument, while the spec object type
		// and link type checks pass "sameAs".
		checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);

		// Looked up once and reused for both later imports, so both target the same project by its
		// name and URL.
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
		// Checked again with the full list, not only the added names, so a name that was dropped
		// or changed by the second import also shows up here.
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
		checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
	}

	/*
	 * Imports a package with user attribute definitions in different spec types and checks the resulting attribute
	 * definition names.
	 */
	@AcceptanceTest
	public void testMigrationMultipleUserAttrDefsInDiffSpecTypes() throws Exception {
		// The package name says the attribute definitions share an identifier; the expected result
		// still holds seven separate definitions, "My Text 0" to "My Text 6".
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
		// The expected list is the same as in the next test, so attribute definitions with the
		// same identifier and with different identifiers must give the same names.
		checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
	}

	/*
	 * Same as above, with a package whose attribute definitions use different identifiers.
	 */
	@AcceptanceTest
	public void testMigrationMultipleUserAttrDefsInDiffSpecTypesWithDifferentIdentifiers() throws Exception {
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
		checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
	}

	/*
	 * Imports two packages into the same project. After the second import, "Status" and "Status 2" are expected to be
	 * two different attribute definitions.
	 */
	@AcceptanceTest
	public void testMigrationAttrDefsHandleDuplicates() throws Exception {

		// This package is an .xml file and yields a shorter list with no "Migration." or "ReqIF."
		// names, with "Status" as the only user attribute definition.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage(
				"_migration_handling_duplicate_attr_defs1.xml", true, true);
		String projectUrl = fixtureData.createdProjects.get(0);

		think();

		List<String> expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] {
				"Alternative Spelling", "Artifact Format", "Contributor", "Created On", "Creator", "Description",
				"Identifier", "Modified On", "Primary Text", "Status", "Title" }));
		checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);

		Project project = getProjectByUrl(projectUrl);
		fixtureData = reqifFixture.importPackageIntoProject(
				new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
				"_migration_handling_duplicate_attr_defs2.xml", true, true);

		// After the second import "Status" must still be there and "Status 2" must be added, so a
		// duplicate name gets a " 2" suffix instead of merging or replacing.
		expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays
				.asList(new String[] { "Alternative Spelling", "Artifact Format", "Contributor", "Created On", "Creator",
						"Description", "Identifier", "Modified On", "Primary Text", "Status", "Status 2", "Title" }));
		checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
	}

	/*
	 * Imports a package with duplicate attribute definitions; "MyTextString" and "MyTextString 2" are expected.
	 */
	@AcceptanceTest
	public void testMigrationAttrDefAfterMigrationWithDuplicates() throws Exception {

		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage(
				"migrationAttDefDoubleDuplicate.reqif", true, true);
		String projectUrl = fixtureData.createdProjects.get(0);

		think();

		// Of the duplicates in this single package, only "MyTextString" and "MyTextString 2" are
		// expected, both from the same import.
		List<String> expectedAttrDefNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] {
				"Alternative Spelling", "Artifact Format", "Contributor", "Created On", "Creator", "Description",
				"ForeignID", "Identifier", "Modified On", "Primary Text", "Title", "Migration.CreatedBy",
				"Migration.CreatedOn", "Migration.DOORS URI", "Migration.ModifiedBy", "Migration.ModifiedOn",
				"Migration.Object Identifier", "ReqIF.ChapterName", "ReqIF.ForeignDeleted", "ReqIF.Name",
				"ReqIF.Prefix", "My Text 0", "My Text 1", "My Text 2", "My Text 3", "My Text 4", "My Text 5",
				"MyTextString", "MyTextString 2" }));
		checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);

	}


	/*
	 * Tests whether spec object types are imported likewise into the project as they come from the package.
	 */
	@AcceptanceTest
	public void testMigrationSpecObjTypesAfterCleanImport() throws Exception {
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_migrationSpecObjTypes.xml",
				true, true);
		String projectUrl = fixtureData.createdProjects.get(0);

		think();

		// Expected names keep the folder path and the " - Module" or " - Object" suffix as they
		// come from the package.
		List<String> expectedSpecObjTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] {
				"/101685_GeneralTester/Module1 - Module", "/101685_GeneralTester/Module1 - Object",
				"/101685_GeneralTester/Module2_copiedFromModule1 - Object", "/101685_GeneralTester/Module3 - Module",
				"/101685_GeneralTester/Module3 - Object" }));

		// Spec object types and link types are both checked after the same import.
		checkTypes(expectedSpecObjTypeNamesAfterImport, Types.SPEC_OBJ_TYPES, "sameAs", projectUrl);

		List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "LinkModule" }));
		checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
	}

	/*
	 * Tests whether spec object types are imported rightly when importing into an existing populated project whose
	 * spec object types all match the package.
	 */
	@AcceptanceTest
	public void testMigrationSpecObjTypesAfterMigrationIntoExistingPopulatedProject_allMatching() throws Exception {
		// Starts from the project returned by getMigrationTypesProject, not a new one; the three
		// "ExistingPopulatedProject" tests below all do this.
		String projectUrl = reqifFixture.getMigrationTypesProject();

		think();

		Project project = getProjectByUrl(projectUrl);
		// The returned fixture data is not needed here, since the project URL is already known.
		reqifFixture.importPackageIntoProject(
				new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
				"_migrationSpecObjTypes.xml", true, true);

		// Only the project's own "MyModule" names are expected: when all spec object types match,
		// none of the package's path-style names may be added.
		List<String> expectedSpecObjTypeNamesAfterImport = new ArrayList<String>(
				Arrays.asList(new String[] { "MyModule1-Module", "MyModule1-Object", "MyModule2-Object",
						"MyModule3-Module", "MyModule3-Object" }));
		checkTypes(expectedSpecObjTypeNamesAfterImport, Types.SPEC_OBJ_TYPES, "sameAs", projectUrl);

		List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "LinkModule" }));
		checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);

	}


	/*
	 * Tests whether spec object types are imported rightly when importing into an existing populated project that has
	 * none of the package's spec object types.
	 */
	@AcceptanceTest
	public void testMigrationSpecObjTypesAfterMigrationIntoExistingPopulatedProject_noMatching() throws Exception {
		String projectUrl = reqifFixture.getMigrationTypesProject();

		think();

		Project project = getProjectByUrl(projectUrl);
		reqifFixture.importPackageIntoProject(
				new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
				"_migrationSpecObjectTypes_noMatch.xml", true, true);

		// With no match, all six of the package's spec object types are added after the project's
		// five, 11 in all.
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
		String projectUrl = reqifFixture.getMigrationTypesProject();

		think();

		Project project = getProjectByUrl(projectUrl);
		reqifFixture.importPackageIntoProject(
				new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
				"_migrationSpecObjectTypes_mixed.xml", true, true);

		// In the mixed case only three of the package's types are expected to be added; the rest
		// must be matched to the project's "MyModule" types.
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
		// The first import creates the project, so the second import meets types that came from a
		// package, not from a prepared project.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_migrationSpecObjTypes.xml",
				true, true);
		String projectUrl = fixtureData.createdProjects.get(0);

		think();

		Project project = getProjectByUrl(projectUrl);
		fixtureData = reqifFixture.importPackageIntoProject(
				new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
				"_migrationMatchingSpecObjTypesDiffDb.xml", true, true);

		// Unchanged from the first import's list: matching spec object types from the second
		// database must not add new names.
		List<String> expectedSpecObjTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] {
				"/101685_GeneralTester/Module1 - Module", "/101685_GeneralTester/Module1 - Object",
				"/101685_GeneralTester/Module2_copiedFromModule1 - Object", "/101685_GeneralTester/Module3 - Module",
				"/101685_GeneralTester/Module3 - Object" }));

		checkTypes(expectedSpecObjTypeNamesAfterImport, Types.SPEC_OBJ_TYPES, "sameAs", projectUrl);

		// The link type still gets added even though all spec object types matched.
		List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "LinkModule",
				"LinkModule-Box" }));
		checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
	}

	/*
	 * Imports a second package with non-matching spec object types from a different database into the same project;
	 * its spec object types are added next to the existing ones.
	 */
	@AcceptanceTest
	public void testMigrationSpecObjTypesAfterMigrationFromDifferentDatabases_noMatching() throws Exception {
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_migrationSpecObjTypes.xml",
				true, true);
		String projectUrl = fixtureData.createdProjects.get(0);

		think();

		Project project = getProjectByUrl(projectUrl);
		fixtureData = reqifFixture.importPackageIntoProject(
				new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
				"_migrationNoMatchingSpecObjTypesDiffDb.xml", true, true);

		// The second database's six spec object types are added after the first import's five, 11
		// in all, each keeping its own folder path.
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

		checkTypes(expectedSpecObjTypeNamesAfterImport, Types.SPEC_OBJ_TYPES, "sameAs", projectUrl);

		List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "LinkModule",
				"LinkModule-Box" }));
		checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
	}
	// endregion

}
