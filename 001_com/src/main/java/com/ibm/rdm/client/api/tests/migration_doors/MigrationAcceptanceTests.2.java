package com.ibm.rdm.client.api.tests.migration_doors;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.reqif.ReqIFFixture;
import com.ibm.rdm.client.api.tests.reqif.ReqIfAcceptanceTestCase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Acceptance tests that import ReqIF packages into a project and then compare the resulting
 * data types and attribute definitions against expected name lists.
 */
public class MigrationAcceptanceTests extends ReqIfAcceptanceTestCase
{

    /**
     * Imports a package with bounded and unbounded real types into an existing project and
     * checks the resulting data types.
     */
    @AcceptanceTest
    public void testMigrationRealPrecision() throws Exception
    {
        // reuse self created project
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("initialSetup.reqif", true, false);
        // Only the first created project is used; the second import below targets it by name and
        // URL.
        String projectUrl = fixtureData.createdProjects.get(0);
        // think() runs between creating the project and reading it back, the same pause used after
        // each set-up import in this class.
        think();

        Project project = getProjectByUrl(projectUrl);

        // Both imports use the same project URL, so the data types checked below come from the
        // first and second packages together.
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
                "boundsPrecision.reqif", true, true);

        // The list is copied into an ArrayList so checkTypes receives a modifiable list;
        // Arrays.asList alone returns a fixed-size view.
        List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean",
                "Date", "DateTime", "Duration", "Float", "Integer", "String", "Time", "User", "Created Thru", "Text", "UserTypeRealBoundedNoDecimals",
                "UserTypeRealBoundedOneDec", "UserTypeRealBoundedThreeDec", "UserTypeRealBoundedTwoDec",
                "UserTypeRealUnbounded" }));

        // Expected names include the built-in types as well as the five UserTypeReal* types from
        // boundsPrecision.reqif.
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, null, projectUrl);

    }

    @AcceptanceTest
    public void testMigrationUsers() throws Exception
    {

        // reuse self created project
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("initialSetupUsers.reqif", true, false);
        // The set-up uses a separate users package, so the later user type names come only from
        // these two imports.
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        Project project = getProjectByUrl(projectUrl);

        // The second import goes into the existing project rather than a new one, so its user
        // types are merged with those already present.
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
                "migrationUsers.reqif", true, true);

        List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "ArtifactFormats", "Boolean",
                "Date", "DateTime", "Duration", "Float", "Integer", "String", "Time", "Created Thru", "Text", "User", "User 2", "User name", "UserTypeUser1",
                "UserTypeUser2", "UserTypeUser3" }));

        // Besides User, the names "User 2" and "User name" are expected; "User 2" would be a
        // second user type given a numeric suffix.
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, null, projectUrl);

    }

    @AcceptanceTest
    public void testMigrationAttrDefsAfterCleanImport() throws Exception
    {

        // import _migrationAttrDefs to empty project
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_migrationAttrDefs.xml", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        // The project is created fresh from _migrationAttrDefs.xml, so only the user attributes of
        // that package are listed, none of the built-in, Migration.* or ReqIF.* names the two-step
        // tests expect.
        List<String> expectedAttrDefsNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { "UserAttrDateTimeBoundedDefault",
                "UserAttrDateTimeBoundedNoDefault", "UserAttrDateTimeUnboundedDefault", "UserAttrDateTimeUnboundedNoDefault",
                "UserAttrEnumMultipleDefault", "UserAttrEnumMultipleNoDefault", "UserAttrEnumSingleDefault", "UserAttrEnumSingleNoDefault",
                "UserAttrIntBoundedDefault", "UserAttrIntBoundedNoDefault", "UserAttrIntUnboundedDefault", "UserAttrIntUnboundedNoDefault",
                "UserAttrRealBoundedDefault", "UserAttrRealBoundedNoDefault", "UserAttrRealUnboundedDefault",
                "UserAttrRealUnboundedNoDefault", "UserAttrStringDefault", "UserAttrStringNoDefault", "UserAttrTextDefault",
                "UserAttrTextNoDefault", "UserAttrUsernameDefault", "UserAttrUsernameNoDefault" }));

        // Unlike the other attribute-definition checks, this one passes "sameAs" as the third
        // argument, which is otherwise always null here.
        checkTypes(expectedAttrDefsNamesAfterImport, Types.ATTR_DEFS, "sameAs", projectUrl);
    }

    @AcceptanceTest
    public void testMigrationAttrDefsAfterImportWithNoChanges() throws Exception
    {

        // creates and import migrationTotalMatchSetUp.reqifz
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationTotalMatchSetUp.reqifz", true, false);
        // The project URL from the set-up import is needed, as the expected names are checked in
        // this same project.
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        Project project = getProjectByUrl(projectUrl);

        // Re-importing _migrationAttrDefs.xml into the prepared project is the step under test;
        // every later test repeats it with a different set-up package.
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

        // The set-up package matches _migrationAttrDefs.xml, so the re-import is expected to add
        // no definitions; no name carries a numeric suffix here.
        checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
    }

    @AcceptanceTest
    public void testMigrationAttrDefsAfterImportDataTypeChanges() throws Exception
    {

        // creates and import migrationDataTypeChangesSetUp.reqifz
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationDataTypeChangesSetUp.reqifz", true, false);
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        Project project = getProjectByUrl(projectUrl);

        // The set-up package differs from _migrationAttrDefs.xml in its data types, so this import
        // must decide whether existing attributes can be reused.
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

        // After the data-type changes, eight enum and real attributes appear a second time with
        // the suffix " 2", next to their unsuffixed originals, so the list grows from 48 to 56
        // names.
        checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
    }

    @AcceptanceTest
    public void testMigrationAttrDefsAfterImportRenamingChanges() throws Exception
    {

        // creates and import migrationRenamedAttrDefsSetUp.reqifz
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationRenamedAttrDefsSetUp.reqifz", true, false);
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        Project project = getProjectByUrl(projectUrl);

        // The set-up package holds renamed attribute definitions; this import shows how they are
        // matched against the original names.
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null),
                "_migrationAttrDefs.xml", true, true);

        // Here some names keep custom suffixes (" 2", " 5654", " 7") and four renamed names appear
        // alone, so the list keeps 52 entries; the check depends on these exact strings.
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

        checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
    }

    @AcceptanceTest
    public void testMigrationAttrDefsAfterImportWithAttrDefTypeChanges() throws Exception
    {

        // creates and import migrationAttrDefTypeChangesSetUp.reqifz
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationAttrDefTypeChangesSetUp.reqifz", true, false);
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        Project project = getProjectByUrl(projectUrl);

        // The set-up package changes the type of some attribute definitions before this import.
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

        // Five attributes whose definition type changed are expected twice, once plain and once
        // with " 2".
        checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
    }

    @AcceptanceTest
    public void testMigrationAttrDefsAfterImportWithAttrDefEnumMultiSingleChanges() throws Exception
    {

        // creates and import migrationAttrDefEnumMultiSingleChangesSetUp.reqifz
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationAttrDefEnumMultiSingleChangesSetUp.reqifz", true, false);
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        Project project = getProjectByUrl(projectUrl);

        // The set-up package flips enum attributes between single and multiple selection before
        // this import.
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

        // Only the four enum attributes gain a " 2" copy, as switching between single and multiple
        // selection is expected to give a separate definition.
        checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
    }

    @AcceptanceTest
    public void testMigrationAttrDefsAfterImportWithAttrDefDefaultValueChanges() throws Exception
    {

        // creates and import migrationAttrDefDefaultValueChangesSetUp.reqifz
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("migrationAttrDefDefaultValueChangesSetUp.reqifz", true, false);
        String projectUrl = fixtureData.createdProjects.get(0);
        think();

        Project project = getProjectByUrl(projectUrl);

        // The set-up package changes only default values before this import.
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

        // Default-value changes give the widest duplication: sixteen attributes gain a " 2" copy,
        // so the list grows to 64 names.
        checkTypes(expectedAttrDefNamesAfterImport, Types.ATTR_DEFS, null, projectUrl);
    }

    /**
     * Every test calls reqifFixture methods, but this class only declares the field as null, so it
     * must be assigned before any test runs or the first call throws NullPointerException.
     */
    private ReqIFFixture reqifFixture = null;

    enum Types
    {
        /**
         * Only DATATYPES and ATTR_DEFS are used by these tests.
         */
        DATATYPES, ATTR_DEFS, SPEC_OBJ_TYPES, LINK_TYPES
    }
}
