package com.ibm.rdm.client.api.tests.migration_doors;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.reqif.ReqIFFixture;
import com.ibm.rdm.client.api.tests.reqif.ReqIfAcceptanceTestCase;
import com.ibm.rdm.client.api.tests.requirements.RequirementFixture;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import java.util.HashMap;
import java.util.Map;

/**
 * Acceptance tests that import a ReqIF file with several modules into a fresh project, then check
 * artifact types, attribute values and the import report.
 */
public class MigrationAcceptanceTests extends ReqIfAcceptanceTestCase {
    
    private ReqIFFixture reqifFixture = null;
    private RequirementFixture requirementsFixture = null;

    /**
     * Each constant overrides toString, so its string form is the lowercase plural ("artifacts" or
     * "modules"), not the constant name.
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
     *   Migrating file with multiple modules and same attribute definitions, none of the attribute definitions will be set.
     */
    @AcceptanceTest
    public void testAttrDefForTypeSys_MultipleModule_SameAttrDef_NoSet() throws Exception {

        //Module1 types
        String typeMod1 = "/MultipleModule_SameAttrDef_NoSet/Module1 - Object";
        
        //Expected types found in packages
        Map<String, String> expectedSpecObjsAndTypes = new HashMap<String, String>();
        // Keys are artifact titles and values are expected type names. Keys must be unique because
        // a repeated put silently replaces the earlier expectation.
        expectedSpecObjsAndTypes.put("Artifact1", typeMod1);
        expectedSpecObjsAndTypes.put("Artifact2", typeMod1);
        
        expectedSpecObjsAndTypes.put("Artifact21", typeMod1);
        expectedSpecObjsAndTypes.put("Artifact22", typeMod1);
        
        // Create a project to perform the actions in
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist(
                "MultipleModule_SameAttrDef_NoSet", "MultipleModule_SameAttrDef_NoSet.archive",
                new StringBuilder("MigrationTypeSysAttrDef_MM_SAD_NS").append(String.valueOf(System.currentTimeMillis())).toString());
        
        // The project was just created or reused, so this runs before the project is looked up and
        // the package is imported into it.
        think();
                
        Project project = getProjectByUrl(projectUrl);

        /** Importing reqif file into project */
        ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), 
                "_MultipleModule_SameAttrDef_NoSet.xml", true, true, "object type", null);
        
        //check contents of imported project
        checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 6);
        
        //get and check report
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        // Only the first entry of reqIFPackageMetadatas is read, so only that package's report is
        // checked. An empty list throws here.
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        
        // These ReqIF identifiers come from the imported XML and must appear in the report as
        // having no matching type. Editing the XML means updating this list.
        String[] noMatchReqifIds = {
                "_1_377d6cff-74dd-4bbd-9694-164edfef4f2b",
                "_2_067b532d-7dc7-4053-8f2a-81ddca62db6d",
                "_1_219508df-2aac-49dc-869a-d30d99ae9317",
                "_2_e940ece7-58e9-4227-8926-9f32db6fa9d3"
               
        };
        
        // All four artifacts are expected in the report as no-match, which fits every artifact
        // above falling back to the Module1 object type.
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
        // Titles in this map are distinct only by length or by the "_mod2" suffix. The attribute
        // loop below relies on "mod2" appearing only in Module2 titles.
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
        
        
        // Module2 artifacts fall back to the Module2 object type unless their own type was
        // matched.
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
        
        think();
                
        Project project = getProjectByUrl(projectUrl);

        /** Importing reqif file into project */
        ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), 
                "_MultipleModule_SameAttrDef_SomeSet.xml", true, true, "Type", null);
        
        //check contents of imported project
        QueryResults artifactsQueryResults = checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 42);
        
        
        // The attribute definitions are resolved by name from the project's type system after
        // import, so the import must have created MyReal, MyInteger and MyText.
        TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectUrl, getCurrentConfiguration());
        String myRealUrl = typeSystem.getAttributeDefinition("MyReal").getURI();
        String myIntegerUrl = typeSystem.getAttributeDefinition("MyInteger").getURI();
        String myTextUrl = typeSystem.getAttributeDefinition("MyText").getURI();
        
        // artifactsQueryResults holds more results than the map has entries (42 checked against
        // 40). Titles containing "Module" are skipped so only the listed artifacts are checked.
        for (Result curr : artifactsQueryResults.getResults()) {
            // The match is case-sensitive. Any artifact whose title contains "Module" would also
            // be skipped and go unchecked.
            if (curr.getString("title").contains("Module")) {
                continue;
            }
            // Every checked artifact must carry the same MyReal value. The comparison is on the
            // exact string, so "9.876000" must match with all six decimals.
            assertEquals(String.format( "The value for attribute definition %s was incorrect for artifact %s.", myRealUrl, curr.getUri("resource")), "9.876000", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myRealUrl));
            // Artifacts from Module2 (titles containing "mod2") are checked for MyInteger, and all
            // others for MyText. Each artifact is checked for only one of the two.
            if (curr.getString("title").contains("mod2")) {
                assertEquals(String.format( "The value for attribute definition %s was incorrect for artifact %s.", myIntegerUrl, curr.getUri("resource")), "3333", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myIntegerUrl));
            } else {
                assertEquals(String.format( "The value for attribute definition %s was incorrect for artifact %s.", myTextUrl, curr.getUri("resource")), "Text text text....", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myTextUrl));
            }
        }
        
        
        //get and check report
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        // The report is checked for two separate lists: artifacts whose type was changed and
        // artifacts with no matching type.
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        
        // Identifiers the report must list as having a changed type. They are kept apart from the
        // no-match list below.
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
        
        // The no-match check runs before the changed-type check, but each check looks at the same
        // report string on its own.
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
        // The first seven titles fall back to a module object type. The titles from line 220 on
        // are expected to keep the matched types t1 to t4.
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
        
        think();
                
        Project project = getProjectByUrl(projectUrl);

        /** Importing reqif file into project */
        ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), 
                "_MultipleModule_DiffAttrDef_AllSet.xml", true, true, "DOORS type", null);
        
        //check contents of imported project
        checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 17);
        
        //get and check report
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        // Besides the per-artifact lists, this report must also list the Module3 object type as
        // unused.
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        
        //the type of the third module is used by no artifact, so it is expected among the unused types
        checkReportUnusedArtifactType(report, "/MultipleModules_DiffAttrDefs_AllSet/Module3 - Object");
        // Of the 17 results counted, these artifacts must be reported as having no matching type.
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
        // None of these titles get a matched type, so each one keeps the object type of its own
        // module.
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
        
        think();
                
        Project project = getProjectByUrl(projectUrl);

        /** Importing reqif file into project */
        ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null), 
                "_MultipleModules_DiffAttrDefs_NoSet.xml", true, true, "type", null);
        
        //check contents of imported project
        checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 17);
        
        //get and check report
        String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
        // In this case every artifact listed in the map is expected in the no-match section of the
        // report.
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        
        // The fourteen identifiers here line up with the fourteen titles in the map: three from
        // Module1, two from Module2 and nine from Module3.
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
        
        checkReportArtifactNoMatch(report, noMatchReqifIds, Artifact_Module.ARTIFACT);
    }
}
