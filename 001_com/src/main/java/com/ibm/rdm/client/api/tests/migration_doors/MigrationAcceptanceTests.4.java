package com.ibm.rdm.client.api.tests.migration_doors;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.reqif.ReqIFFixture;
import com.ibm.rdm.client.api.tests.reqif.ReqIfAcceptanceTestCase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MigrationAcceptanceTests extends ReqIfAcceptanceTestCase {

    private ReqIFFixture reqifFixture = null;

    /**
     * Each constant overrides toString() to give the plural word that appears in report messages,
     * so it can be passed straight to String.format.
     */
    enum Artifact_Module {
        ARTIFACT {
            @Override
            public String toString() {
                return "artifacts";
            }
        },
        MODULE {
            @Override
            public String toString() {
                return "modules";
            }
        }
    }

    /**
     * The kind of type that checkTypes queries and compares.
     */
    enum Types {
        DATATYPES, 
        ATTR_DEFS, 
        SPEC_OBJ_TYPES, 
        LINK_TYPES; 
    }

    @AcceptanceTest
    public void testMigrationSpecObjTypesAfterMigrationFromDifferentDatabases_mixed() throws Exception {

        // Creates a new project, and goes through the migration flow
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_migrationSpecObjTypes.xml", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);

        // think() is called between the import and the queries, so the checks run against a
        // project that has finished processing the import.
        think();

        // Now let's do a new migration with an archive with mixed full/partial matches of existing imported artifact types (which comes from a different database), and let's check that
        // the final list of types is as expected.
        Project project = getProjectByUrl(projectUrl);
        // The third argument of ProjectCreationData is null here, as it is in every import into an
        // existing project in this class.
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
        checkTypes(expectedSpecObjTypeNamesAfterImport, Types.SPEC_OBJ_TYPES, "sameAs", projectUrl);

        List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { 
            "LinkModule", 
            "LinkModule-Box" 
        }));
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
    }

    @AcceptanceTest
    public void testMigrationSpecObjTypesAfterRepeatedImport() throws Exception {

        // The same archive is imported twice, so the second import should match every type from
        // the first one and add no new ones.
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

        // The trailing "sameAs" argument and the OPTIONAL owl:sameAs projection are passed the
        // same way checkTypes is called with "sameAs" elsewhere, so both queries look at the same
        // set of types the other tests check.
        Map<String, String> specObjTypes = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/ObjectType>", new String[] { "dc:title", "owl:sameAs", "OPTIONAL owl:sameAs" }, "sameAs");

        Map<String, String> linkTypes = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/LinkType>", new String[] { "dc:title", "owl:sameAs", "OPTIONAL owl:sameAs" }, "sameAs");

        // The map values are copied into a new list so they can be sorted; a values() view of a
        // map cannot be sorted in place.
        List<String> existingNames = new ArrayList<String>(specObjTypes.values());
        // Both lists are sorted before assertEquals, because the map values come back in no
        // guaranteed order and List equality depends on order as well as content.
        Collections.sort(existingNames);
        Collections.sort(expectedSpecObjTypeNamesAfterImport);
        assertEquals(expectedSpecObjTypeNamesAfterImport, existingNames);

        existingNames = new ArrayList<String>(linkTypes.values());
        Collections.sort(existingNames);
        Collections.sort(expectedLinkTypeNamesAfterImport);
        assertEquals(expectedLinkTypeNamesAfterImport, existingNames);

    }

    @AcceptanceTest
    public void testMigrationLinkTypes_allMatchingWithSystemAndUserTypes() throws Exception {
        // Init from a project with user and system-only types
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_linkTypesDNGProj.xml", true, false);
        String projectUrl = fixtureData.createdProjects.get(0);

        think();
        
        // Import the archive with same titled system and user types.
        // Should not create any types: final list of all imported but matching types
        Project project = getProjectByUrl(projectUrl);
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "_migrationMatchingD9LinkTypes.xml", true, true);
        List<String> expectedLinkTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { 
            "UserLinkTypeA",
            "UserLinkTypeB",
            "UserLinkTypeC"
        }));
        // systemLinkTypes is appended so that the expected list covers the project's built-in link
        // types, which checkTypes sees together with the user types.
        expectedLinkTypeNamesAfterImport.addAll(Arrays.asList(systemLinkTypes));
        // A null filter is passed here instead of "sameAs", so system link types that have no
        // sameAs link are still counted.
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, null, projectUrl);
    }
    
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
        // The system types are added because archive types whose titles match a system type reuse
        // it rather than creating a copy, so only the five non-matching types are new.
        expectedLinkTypeNamesAfterImport.addAll(Arrays.asList(systemLinkTypes));
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, null, projectUrl);
    }
    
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
        // The expected list holds the project's twelve user types plus the four new non-matching
        // ones (12 + 4 = 16); matching archive types must not add duplicates.
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
    }
    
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
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
        
        // Import a fully matching archive. Should not create any new types: final list of all imported but matching types
        Project project = getProjectByUrl(projectUrl);
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "_migrationFullMatchingD9LinkTypes.xml", true, true);
        // The expected list is reused unchanged, because a fully matching second import must leave
        // the same eight link types.
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
    }
    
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
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
        
        // Import an archive with the same attr def with a different name. Should create new ones in this case!
        // Final list of all imported but ones with different names
        Project project = getProjectByUrl(projectUrl);
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "_migrationNoMatchingD9LinkTypes.xml", true, true);
        // The eight original types stay and four new ones are added (8 + 4 = 12), because types
        // with the same attr defs but different names are not matched.
        expectedLinkTypeNamesAfterImport.addAll(Arrays.asList(new String[] { 
                "NonmatchingLinkTypeA",
                "NonmatchingLinkTypeB",
                "NonmatchingLinkTypeC",
                "NonmatchingLinkTypeD"
            }));
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
    }
    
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
        fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), "_migrationMixedMatchingD9LinkTypes.xml", true, true);
        // Only the four non-matching types W to Z are new; archive types that match the existing A
        // to H add nothing.
        expectedLinkTypeNamesAfterImport.addAll(Arrays.asList(new String[] { 
                "LinkTypeW",
                "LinkTypeX",
                "LinkTypeY",
                "LinkTypeZ"
            }));
        checkTypes(expectedLinkTypeNamesAfterImport, Types.LINK_TYPES, "sameAs", projectUrl);
    }
    
    @AcceptanceTest
    public void testMigrationPackageWithTwoDatatypesWithSameName() throws Exception {
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_migrationRenamingTest1.xml", true, true);
        String projectUrl = fixtureData.createdProjects.get(0);
        
        think();
        
        // The archive holds two datatypes with the same name; the second one is imported under a
        // numbered suffix so that titles stay unique.
        List<String> expectedTypeNamesAfterImport = new ArrayList<String>(Arrays.asList(new String[] { 
                "UserCreatedType",
                "UserCreatedType 2"
            }));
        
        checkTypes(expectedTypeNamesAfterImport, Types.DATATYPES, "sameAs", projectUrl);
    }
    
    @AcceptanceTest
    public void testAttrDefForTypeSys_NoMatchForTypeSysAttrDef() throws Exception {
        // Init from a project with user types (including type sys attr def of interest)
        // Import with new attr def mapped; no attr def altered but attr def references changed
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_SingleModule_AllSet.xml", true, true, "Nonexistent Type", null);
        think();
        
        // Import report should have error.
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        // Artifact_Module.toString() supplies the lower-case plural that the report text uses,
        // here "artifacts".
        checkReportSummary(report, String.format("A single-valued, enumerated attribute could not be found that matches the attribute specified in the migration options for %s.", Artifact_Module.ARTIFACT.toString()));
    }
    
    @AcceptanceTest
    public void testAttrDefForTypeSys_NoMatchForTypeSysAttrDef2() throws Exception {
        String typeMod1 = "/MultipleModules_DiffAttrDefs_SomeSet/Module1 - Object";
        String typeMod2 = "/MultipleModules_DiffAttrDefs_SomeSet/Module2 - Object";

        // The keys are artifact titles and the values are the type each artifact must still have
        // after the failed attr def mapping.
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
        
        think();
        
        Project project = getProjectByUrl(projectUrl);
        
        // Import with type sys attr def mapped to a nonexistent attr def
        ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), 
                "_MultipleModules_DiffAttrDefs_SomeSet.xml", true, true, "Nonexistent Type", null);
        
        // Artifacts should still exist as before
        checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 14);
        
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        checkReportSummary(report, String.format("A single-valued, enumerated attribute could not be found that matches the attribute specified in the migration options for %s.", Artifact_Module.ARTIFACT.toString()));
        
    }
    
    @AcceptanceTest
    public void testAttrDefForTypeSys_MatchesNonEnumAttrDef () throws Exception {
        // Init from a project with user types (including type sys attr def of interest)
        // Import with new attr def mapped; no attr def altered but attr def references changed
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_SingleModule_AllSet.xml", true, true, "MyInteger", null);
        think();
        
        // Import report should have error.
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        // The id identifies the rejected attr def in the report and must match the one in the
        // imported package.
        checkReportInvalidAttrDefFound(report, "MyInteger", "_de477a63-71cc-4516-9ae6-85949a4f4e22", Artifact_Module.ARTIFACT );
        checkReportSummary(report,String.format("A single-valued, enumerated attribute could not be found that matches the attribute specified in the migration options for %s.", Artifact_Module.ARTIFACT.toString()));
    }
    
    @AcceptanceTest
    public void testAttrDefForTypeSys_MatchesMultiValuedEnum () throws Exception {
        // Init from a project with user types (including type sys attr def of interest)
        // Import with new attr def mapped; no attr def altered but attr def references changed
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_SingleModule_MatchMultiEnum.xml", true, true, "D9 Type", null);
        think();
        
        // Import report should have error.
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        
        checkReportInvalidAttrDefFound(report, "D9 Type", "_afa1fe7d-d8e5-498a-975c-3a7d8fddbfca", Artifact_Module.ARTIFACT );
        checkReportSummary(report,String.format("A single-valued, enumerated attribute could not be found that matches the attribute specified in the migration options for %s.", Artifact_Module.ARTIFACT.toString()));
    }

    @AcceptanceTest
    public void testAttrDefForTypeSys_ReportUnusedArtifactTypes () throws Exception {
        // Init from a project with user types (including type sys attr def of interest)
        // Import with new attr def mapped; no attr def altered but attr def references changed
        ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_unusedTypes.xml", true, true, "DOORS Object Type", null);
        think();
        
        // Import report should list the unused artifact type.
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        // The type title follows the "/<project>/<module> - Object" form used by the other
        // expected types.
        checkReportUnusedArtifactType(report, "/UnusedTypes/module1 - Object");
    }
   
}
