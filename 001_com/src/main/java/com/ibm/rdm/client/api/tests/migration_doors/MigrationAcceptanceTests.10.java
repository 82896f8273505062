package com.ibm.rdm.client.api.tests.migration_doors;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.reqif.ReqIFFixture;
import com.ibm.rdm.client.api.tests.reqif.ReqIfAcceptanceTestCase;
import java.util.HashMap;
import java.util.Map;

public class MigrationAcceptanceTests extends ReqIfAcceptanceTestCase
{
    /**
     * The check helpers receive these constants, so each overrides toString to give a lowercase
     * plural ("artifacts", "modules") instead of the constant name. Any report text built from a
     * constant uses that word, so renaming the constants alone changes nothing there, but changing
     * these strings does.
     */
    enum Artifact_Module
    {
        ARTIFACT
        {
            public String toString()
            {
                return "artifacts";
            }
        },
        MODULE
        {
            public String toString()
            {
                return "modules";
            }
        }
    };

    /**
     * Every test calls through this field, so it must be assigned before any test runs; nothing in
     * this class sets it.
     */
    private ReqIFFixture reqifFixture = null;

    /*
     *   Module Migration: Module with similar (both exists version name different but same values) Objects attribute definitions are present in import package - single 
     *   module.
     */
    public void testModuleAttrDefForTypeSys_bothAttrDefs_oneMod_diffName_sameValues() throws Exception
    {
        //Identify each artifact type along with its artifact name for future reference in test
        Map<String, String> expectedSpecAndTypes = new HashMap<String, String>();
        // The map holds nine-or-fewer artifact names, each with the type name expected after
        // import. Some types are existing ones ("Module", "Object type 1"). Others are types the
        // import creates, named "/<package>/<module> - Object" or "- Module".
        expectedSpecAndTypes.put("Mod1"    , "Module");
        expectedSpecAndTypes.put("artifact1",  "/107260_oneMod_bothAttrDefs_diffName_sameValues/Mod1 - Object");
        expectedSpecAndTypes.put("artifact2", "Object type 1");
        expectedSpecAndTypes.put("artifact3",  "/107260_oneMod_bothAttrDefs_diffName_sameValues/Mod1 - Object");
        // Five entries here must agree with the count of 5 passed to checkArtifactsTypes below.
        // Adding an artifact means raising both.
        expectedSpecAndTypes.put("artifact4" , "Object type 3");

        //Create a project
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("ModTypeSys_singleMod_bothAttrDefs", "ModTypeSys_singleMod_bothAttrDefs.archive",
                                                                        "MigrationModuleTypeSysAttrDef_SM_BAD_DN_SV"
                                                                            + String.valueOf(System.currentTimeMillis()));
        think();
        // The project is looked up again by URL so its display name can be passed into
        // ProjectCreationData. The third argument is left null.
        Project project = getProjectByUrl(projectUrl);
        ServerSetupTestCase.ProjectCreationData projectData = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);
        // The trailing "Object Type" and "Module Type" name the existing object and module types
        // on the server that the import may match against.
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectData, "_107260_oneMod_bothAttrDefs_diffName_sameValues.xml", true, true, "Object Type",
                                                                 "Module Type");

        //check created artifact types
        checkArtifactsTypes(projectUrl, expectedSpecAndTypes, 5);

        // Only the first package metadata URI is used, so the import is expected to yield at least
        // one. An empty list throws here before any report check.
        String reqIFPackageMetadataUri = data.reqIFPackageMetadatas.get(0);

        String report = getReport(reqIFPackageMetadataUri, reqifFixture);

        // Verify that ArtifactType is not shown as created.
        String artifactType = "/107260_oneMod_bothAttrDefs_diffName_sameValues/Mod1 - Module";
        // The module type generated for this package must be listed as unused, because the module
        // matched an existing type instead.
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
        // Unlike the same-values case, here the module maps to "Grouping" and most objects map to
        // existing types. Only artifact3 gets the generated object type.
        expectedSpecAndTypes.put("Mod1", "Grouping");
        expectedSpecAndTypes.put("artifact1", "Type a");
        expectedSpecAndTypes.put("artifact2", "Type b");
        expectedSpecAndTypes.put("artifact3", "/107260_oneMod_bothAttrDefs_diffName_diffValues/Mod1 - Object");
        // Five entries here, matching the count of 5 passed below.
        expectedSpecAndTypes.put("artifact4", "Type b");

        // Create a project
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("107260_oneMod_bothAttrDefs_diffName_diffValues",
                                                                        "107260_oneMod_bothAttrDefs_diffName_diffValues.archive",
                                                                        "MigrationModuleTypeSysAttrDef_SM_BAD_DN_DV"
                                                                            + String.valueOf(System.currentTimeMillis()));
        think();
        Project project = getProjectByUrl(projectUrl);
        ServerSetupTestCase.ProjectCreationData projectData = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectData, "_107260_oneMod_bothAttrDefs_diffName_diffValues.xml", true, true, "Object Type", "Module Type");

        // check created artifact types
        checkArtifactsTypes(projectUrl, expectedSpecAndTypes, 5);

        String reqIFPackageMetadataUri = data.reqIFPackageMetadatas.get(0);

        String report = getReport(reqIFPackageMetadataUri, reqifFixture);

        // Verify that ArtifactType is not shown as created.
        String artifactType = "/107260_oneMod_bothAttrDefs_diffName_diffValues/Mod1 - Module";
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
        // This reuses the same project key and archive as the diffName_diffValues test. The name
        // suffix comes from currentTimeMillis, so each run asks for a distinct project name.
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("107260_oneMod_bothAttrDefs_diffName_diffValues",
                                                                        "107260_oneMod_bothAttrDefs_diffName_diffValues.archive",
                                                                        "MigrationModuleTypeSysAttrDef_SM_BAD_DN_DV"
                                                                            + String.valueOf(System.currentTimeMillis()));
        think();
        Project project = getProjectByUrl(projectUrl);
        ServerSetupTestCase.ProjectCreationData projectData = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);

        // no mod type attribute definition in package
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectData, "_107260_droppedAttributes.xml", true, true, null, "Module Type");

        String reqIFPackageMetadataUri = data.reqIFPackageMetadatas.get(0);
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        // The identifier names the module whose attribute definitions "modaaaaa" and "modbbb" must
        // be reported as dropped.
        checkDroppedAttrDefs(report, "_37aad888-acd6-418f-891d-b7d037792ae6", new String[] { "modaaaaa", "modbbb" },
                             Artifact_Module.MODULE);
    }

    /*
     * Module Migration: Missing Objects/Module(both) Attribute Definitions in :
     * import pkg(Mod & Objs), in existing RM
     */
    public void testModuleAttrDefForTypeSys_bothAttrDefs_droppedAttrs() throws Exception
    {
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("107260_oneMod_bothAttrDefs_diffName_diffValues",
                                                                        "107260_oneMod_bothAttrDefs_diffName_diffValues.archive",
                                                                        "MigrationModuleTypeSysAttrDef_SM_BAD_DN_DV"
                                                                            + String.valueOf(System.currentTimeMillis()));
        think();
        Project project = getProjectByUrl(projectUrl);
        ServerSetupTestCase.ProjectCreationData projectData = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);

        // no mod type attribute definition in package
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectData, "_107260_droppedAttributes.xml", true, true, "Object Type", "Module Type");
        String reqIFPackageMetadataUri = data.reqIFPackageMetadatas.get(0);
        String report = getReport(reqIFPackageMetadataUri, reqifFixture);
        checkDroppedAttrDefs(report, "_37aad888-acd6-418f-891d-b7d037792ae6", new String[] { "modaaaaa", "modbbb" },
                             Artifact_Module.MODULE);

        // no object type attribute definition in package
        checkDroppedAttrDefs(report, "_1_fc1b9827-ae70-474e-a868-f5dc2711e60e", new String[] { "a", "b", "c" },
                Artifact_Module.ARTIFACT);
        // Both objects are expected to drop the same three attribute definitions "a", "b" and "c".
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
        expectedSpecAndTypes.put("Mod1", "Module");
        expectedSpecAndTypes.put("Mod2", "Module");
        // Mod3 has no existing match and keeps its generated module type. Mod1 and Mod2 match the
        // existing "Module" type.
        expectedSpecAndTypes.put("Mod3", "/107260_multiMod_bothAttrDefs_sameName_sameValues/Mod3 - Module");
        expectedSpecAndTypes.put("artifact1_1","Type a");
        expectedSpecAndTypes.put("artifact1_2","Type b");
        expectedSpecAndTypes.put("Artifact2_1","/107260_multiMod_bothAttrDefs_sameName_sameValues/Mod2 - Object");
        expectedSpecAndTypes.put("Artifact2_2","/107260_multiMod_bothAttrDefs_sameName_sameValues/Mod2 - Object");
        expectedSpecAndTypes.put("Artifact3_1", "Type b");
        // This map has nine entries (three modules and six objects), matching the count of 9
        // passed below.
        expectedSpecAndTypes.put("Artifact3_2", "/107260_multiMod_bothAttrDefs_sameName_sameValues/Mod3 - Object");

        // Create a project
        String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("107260_oneMod_bothAttrDefs_diffName_diffValues",
                                                                        "107260_oneMod_bothAttrDefs_diffName_diffValues.archive",
                                                                        "MigrationModuleTypeSysAttrDef_MM_BAD_SN_SV"
                                                                            + String.valueOf(System.currentTimeMillis()));
        think();
        Project project = getProjectByUrl(projectUrl);
        ServerSetupTestCase.ProjectCreationData projectData = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);
        // Both type arguments are the bare "Type" here, unlike the other tests, which use "Object
        // Type" and "Module Type".
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectData, "_107260_multiMod_bothAttrDefs_sameName_sameValues.xml", true, true, "Type", "Type");

        // check created artifact types
        checkArtifactsTypes(projectUrl, expectedSpecAndTypes, 9);

        String reqIFPackageMetadataUri = data.reqIFPackageMetadatas.get(0);

        String report = getReport(reqIFPackageMetadataUri, reqifFixture);

        // Verify that ArtifactType is not shown as created.
        String artifactType = "/107260_multiMod_bothAttrDefs_sameName_sameValues/Mod2 - Module";
        // Mod2's generated module type is expected to be unused. Note that Mod3's generated module
        // type is listed as used in the map above.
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
        // This map has eight entries (two modules and six objects), matching the count of 8 passed
        // below. The Mod1 objects map to existing types, while the Mod2 objects map to types
        // generated for Mod2.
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
        ReqIFFixture.FixtureData data = reqifFixture.importPackageIntoProject(projectData, "_107260_multiMod_commonAttrDefs_varyingScope.xml", true, true, "Object Type", "Module Type");

        // check created artifact types
        checkArtifactsTypes(projectUrl, expectedSpecAndTypes, 8);

        String reqIFPackageMetadataUri = data.reqIFPackageMetadatas.get(0);

        String report = getReport(reqIFPackageMetadataUri, reqifFixture);

        // Verify that ArtifactType is not shown as created.
        checkReportUnusedArtifactType(report, "/107260_multiMod_commonAttrDefs_varyingScope/Mod1 - Object");
        // Both generated types for Mod1 must be unused, because Mod1 and its objects matched
        // existing types.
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

    @AcceptanceTest
    public void testReportIsGeneratedForWrappedResource() throws Exception {
        String fileName = "ModuleWithPictureObject.migiz";
        // The call imports a .migiz file instead of a .xml one and checks the folder and artifact
        // counts passed as 1 and 6. It returns the path used to fetch the report.
        String importedPkgFullPath = importAndCheckFoldersAndArtifacts(fileName, 1, 6, true);
        String report = getReport(importedPkgFullPath, reqifFixture);
        // The summary text is matched against this literal, so it reports 4 added artifacts, fewer
        // than the 6 counted during the import check.
        String msg = "Added 4 Artifacts";
        checkReportSummary(report, msg);
    }
}
