package com.ibm.rdm.client.api.tests.migration_doors;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase.ProjectCreationData;
import com.ibm.rdm.client.api.tests.reqif.ReqIFFixture;
import com.ibm.rdm.client.api.tests.reqif.ReqIFFixture.FixtureData;
import com.ibm.rdm.client.api.tests.reqif.ReqIfAcceptanceTestCase;
import java.util.HashMap;
import java.util.Map;

/**
 * Acceptance tests for a ReqIF import with migration options, where the import options name an
 * attribute used to match modules and artifacts to types in the target project's type system. Each
 * test imports a package, waits, and then checks the type each object ends up with and the wording
 * of the import report.
 */
public class MigrationAcceptanceTests extends ReqIfAcceptanceTestCase{
	/**
	 * Nothing here assigns this field, so every test depends on it being set before the test runs.
	 * Any test run against a null fixture fails with a NullPointerException on its first call.
	 */
	private ReqIFFixture reqifFixture = null;

	/**
	 * The toString overrides give the plural words "artifacts" and "modules" that the report uses.
	 * The tests format these words into the expected message text, so renaming a constant is safe
	 * but changing a returned string breaks every report check that uses it.
	 */
	enum Artifact_Module {ARTIFACT {
								@Override
								public String toString() {
									return "artifacts";
								}
							}, MODULE {
								@Override
								public String toString() {
									return "modules";
								}
							}};
	
	/**
	 * The last two arguments to the import are the artifact attribute name, null here, and the
	 * module attribute name. The module attribute "Nonexistent Type" is absent from the type
	 * system, so the summary must say that no matching attribute was found.
	 */
	@AcceptanceTest
	public void testModuleAttrDefForTypeSys_NoMatchForTypeSysAttrDef() throws Exception {
			//we have a module with a type system attr def specified in the import options, but the type system
			//does not include this attribute, confirm that this is reflected in the report
			FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_107260_oneMod_modAttrDefOnly.xml", true, true, null, "Nonexistent Type");
		
			// The import finishes in the background, so this pause has to come before the report
			// is read. Without it the report may not exist yet or may be only partly written.
			think();
			
			// Only the first package metadata URI is used, because each test imports a single
			// package.
			String uri = fixtureData.reqIFPackageMetadatas.get(0);
			
			String report = getReport(uri, reqifFixture);
			// The text must match the summary message word for word, including the plural from the
			// enum. A rewording of the report message makes this check fail.
			checkReportSummary(report, String.format("A single-valued, enumerated attribute could not be found that matches the attribute " +
					  "specified in the migration options for %s.", Artifact_Module.MODULE));
	}
	
	public void testModuleAttrDefForTypeSys_NoMatchMessageNotDisplayed() throws Exception {	
		//when the attribute is found - there is no message displayed in the summary
		FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_107260_oneMod_modAttrDefOnly.xml", true, true, null, "Module Type");
	
		think();
		
		String uri = fixtureData.reqIFPackageMetadatas.get(0);
		
		String report = getReport(uri, reqifFixture);
		String summary = getReportSection(report, "Summary");
		assertFalse(summary.contains(String.format("A single-valued, enumerated attribute could not be found that matches the attribute " +
				  "specified in the migration options for %s.", Artifact_Module.MODULE)));
	}
	
	/**
	 * "MyReal" exists but is not an enumerated attribute, so the report must list it as an invalid
	 * attribute definition for that module identifier. The report must also still give the
	 * no-match summary.
	 */
	@AcceptanceTest
	public void testModuleAttrDefForTypeSys_MatchesNonEnumAttrDef() throws Exception {
		//we have a module with a module attr def specified in the import options, but the attribute is not of 
		//enumerated type
		FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_107260_noValidAttrDef.xml", true, true, null, "MyReal");
	
		think();
		
		String uri = fixtureData.reqIFPackageMetadatas.get(0);
		
		String report = getReport(uri, reqifFixture);
		checkReportInvalidAttrDefFound(report, "MyReal", "_541a2f05-bb50-42ee-b87e-4f718b309966-DOORS-MODULE", 
				Artifact_Module.MODULE);
		checkReportSummary(report, String.format("A single-valued, enumerated attribute could not be found that matches the attribute " +
				  "specified in the migration options for %s.", Artifact_Module.MODULE));
	}
	
	/**
	 * "myMultiValuedEnum" is enumerated but multi-valued, and only single-valued enumerations
	 * qualify. The report is expected to reject it in the same way as the non-enumerated
	 * attribute.
	 */
	@AcceptanceTest
	public void testModuleAttrDefForTypeSys_MatchesMultiValuedEnum() throws Exception {
		//we have a module with a module attr def specified in the import options, but the attribute is not single-value
		FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_107260_noValidAttrDef.xml", true, true, null, "myMultiValuedEnum");

		think();
		
		String uri = fixtureData.reqIFPackageMetadatas.get(0);
		
		String report = getReport(uri, reqifFixture);
		checkReportInvalidAttrDefFound(report, "myMultiValuedEnum", "_03992f44-1d87-43cf-9fef-8ba266d4f78d-DOORS-MODULE", 
				Artifact_Module.MODULE);
		checkReportSummary(report, String.format("A single-valued, enumerated attribute could not be found that matches the attribute " +
				  "specified in the migration options for %s.", Artifact_Module.MODULE));
	}
	
	@AcceptanceTest
	public void testModuleAttrDefForTypeSys_MultipleMatchesValue() throws Exception {
		//we have a module with a module attr def specified in the import options, but that the type system has two 
		//artifact types that have a value that matches
		String location = "dupArtifactTypes";
		String file = "dupArtifactTypes.archive";
		// The timestamp suffix gives each run a new project name, so a project left behind by an
		// earlier run cannot be reused by mistake.
		String projectName = "MigrationMultipleTypeMatches" + System.currentTimeMillis();
		// The project is built from a stored archive, so its type system contains the duplicate
		// types "Type a" and "Type b" that this test relies on.
		String uri = reqifFixture.getAnyProject_CreateIfNotExist(location, file, projectName);
		think();
		Project project = getProjectByUrl(uri);
		// The third argument is null. Only the project name and URI are needed to import into the
		// existing project.
		ProjectCreationData projectCreationData = new ProjectCreationData(project.getName(), uri, null);
		
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_oneMod_modAttrDefOnly.xml", 
				true, true, null, "Module Type");

		think();
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		
		String report = getReport(reqIFPackageUri, reqifFixture);
		// Both types carry a matching value. The report must name both as competing matches rather
		// than silently picking one.
		checkReportMultipleSpecObjTypeMatch(report, new String[]{"Type a", "Type b"}, Artifact_Module.MODULE);
	}
	
	public void testModuleAttrDefForTypeSys_NoValueMatches() throws Exception {
		//we have a module with a module attr def specified in the import options, but that the type system does
		//not have any type that has a value that matches
		FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_107260_oneMod_modAttrDefOnly.xml", true, true, null, "Module Type");

		think();
		
		String uri = fixtureData.reqIFPackageMetadatas.get(0);
		
		String report = getReport(uri, reqifFixture);
		// This uses the same package and option as the positive case, but in a new project without
		// matching type values. Both candidate types must appear in the report as non-matching.
		checkReportNoSpecObjTypeMatch(report, new String[]{"Type a", "Type b"}, Artifact_Module.MODULE);
	}
	
	
	public void testAttrDefForTypeSys_NoValueMatches() throws Exception {
		//we have a module with an attr def and an artifact with an attr def specified in the import options
		//but that neither the module nor the artifact can be matched to any of their targeted types
		FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("_107260_oneMod_bothAttrDefs_diffName_diffValues.xml", true, true, "Object Type", "Module Type");

		think();
		
		String uri = fixtureData.reqIFPackageMetadatas.get(0);
	
		String report = getReport(uri, reqifFixture);
		// The two attribute options are reported separately. The module check names the module
		// types, and the artifact check names the artifact types.
		checkReportNoSpecObjTypeMatch(report, new String[]{"Module", "Grouping"}, Artifact_Module.MODULE);
		checkReportNoSpecObjTypeMatch(report, new String[]{"Type a", "Type b"}, Artifact_Module.ARTIFACT);
				
	}	
	
	/**
	 * This one import exercises all three report cases at once: an object with no match, an object
	 * missing from the package, and an object whose type changed. The counts and identifiers below
	 * depend on the contents of this archive.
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
		updatedArtifactsAndTypes.put("Mod1", "Module");
		// An unmatched artifact keeps the type created from its source module, named as "/<package
		// name>/<module> - <kind>". Artifact3 falls into this case too.
		updatedArtifactsAndTypes.put("artifact1", "/107260_oneMod_bothAttrDefs_diffName_sameValues/Mod1 - Object");
		updatedArtifactsAndTypes.put("artifact2", "Object type 1");
		updatedArtifactsAndTypes.put("artifact3", "/107260_oneMod_bothAttrDefs_diffName_sameValues/Mod1 - Object");
		updatedArtifactsAndTypes.put("artifact4", "Object type 3");
			
		String location = "107260_differentFormats";
		String file = "107260_differentFormats.archive";
		String projectName = "MigrationFormatDifferences" + System.currentTimeMillis();
		String uri = reqifFixture.getAnyProject_CreateIfNotExist(location, file, projectName);
		think();
		Project project = getProjectByUrl(uri);
		ProjectCreationData projectCreationData = new ProjectCreationData(project.getName(), uri, null);
		
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_oneMod_bothAttrDefs_diffName_sameValues.xml", 
				true, true, "Object Type", "Module Type");

		think();
		
		// The expected total is 5, one module and four artifacts, which is the size of the map.
		// Change the count whenever entries are added or removed.
		checkArtifactsTypes(uri, updatedArtifactsAndTypes, 5);
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageUri, reqifFixture);
		
		// The source module type goes unused because the module was matched to the target's
		// "Module" type.
		checkReportUnusedArtifactType(report, "/107260_oneMod_bothAttrDefs_diffName_sameValues/Mod1 - Module");
		// The "_N_" prefixes look like the artifact number followed by its identifier. Artifacts 1
		// and 3 end up in the not-found list, and 2 and 4 in the type-changed list, which matches
		// the map above.
		String[] artifactsNotFound = {"_1_fde0ef40-05c5-4d8d-826a-51241b4749e5", "_3_a81f30f1-7239-48d4-a5b0-b3545be32ccd"};
		String[] artifactsTypeChanged = {"_2_30886d21-cd78-41b1-9ffb-0b76257d1c62", "_4_4c707fc7-96ac-4c75-a93a-37305f6d1d64"};
		checkReportArtifactNoMatch(report, artifactsNotFound, Artifact_Module.ARTIFACT);
		String[] modulesTypeChanged = {"_6fafd7c6-1828-4d9e-9699-f4aeb3011fa6"};
		checkReportArtifactChangedType(report, modulesTypeChanged, Artifact_Module.MODULE);
		checkReportArtifactChangedType(report, artifactsTypeChanged, Artifact_Module.ARTIFACT);
	}
	
	public void testModuleAttrDefForTypeSys_singleMod() throws Exception {
		//a single module with only a module import option set is imported into a project with a different type system;
		//the module is expected to be matched as "Type b"

		Map<String, String> updatedArtifactsAndTypes = new HashMap<String, String>();
		updatedArtifactsAndTypes.put("Mod1", "Type b");
		updatedArtifactsAndTypes.put("artifact1", "/107260_2/Module 1 - Object");

		String location = "ModTypeSys_singleMod";
		String file = "ModTypeSys_singleMod.archive";
		String projectName = "MigrationModuleTypeSysAttrDef_SM" + System.currentTimeMillis();
		String uri = reqifFixture.getAnyProject_CreateIfNotExist(location, file, projectName);
		think();
		Project project = getProjectByUrl(uri);
		ProjectCreationData projectCreationData = new ProjectCreationData(project.getName(), uri, null);
		
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_oneMod_modAttrDefOnly.xml", 
				true, true, null, "Module Type");

		// Unlike the tests above, there is no pause after the import here. The type check depends
		// on the import having finished by the time this call runs.
		checkArtifactsTypes(uri, updatedArtifactsAndTypes, 2);
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageUri, reqifFixture);
		
		checkReportUnusedArtifactType(report, "/107260_oneMod_modAttrDefOnly/Mod1 - Module");
		String[] modulesTypeChanged = {"_bb9115a4-5724-41a6-af2e-f9cac541dfbc"};
		checkReportArtifactChangedType(report, modulesTypeChanged, Artifact_Module.MODULE);
	}
		
	public void testModuleAttrDefForTypeSys_multiMod_sameName_sameValues() throws Exception {
		//We have multiple modules with the same name and same values; the first module keeps its source type,
		//the following modules should match to different types.
		
		Map<String, String> updatedArtifactsAndTypes = new HashMap<String, String>();
		// The first module keeps its source type and is reported as unmatched. The later modules
		// with the same values are matched to the target types "Type b" and "Type a".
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
		
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_multiMod_sameName_sameValues.xml", 
				true, true, null, "Module Type");

		// The expected total of 6 counts three modules and three artifacts. All the artifacts keep
		// the object type from the existing project.
		checkArtifactsTypes(uri, updatedArtifactsAndTypes, 6);
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageUri, reqifFixture);
		
		String[] modulesNoMatch = {"_9bab8e30-0831-4ff2-8f84-90f36f70d800"};
		checkReportArtifactNoMatch(report, modulesNoMatch, Artifact_Module.MODULE);

		String[] modulesTypeChanged = {"_cbae4ab8-1e2c-4c75-934d-f507d18a8441", "_f20d90c9-0ba3-4c5a-b481-15bf4f1a64a4"};
		checkReportArtifactChangedType(report, modulesTypeChanged, Artifact_Module.MODULE);
	}
	
	public void testModuleAttrDefForTypeSys_multiMod_sameName_diffValues() throws Exception {
		//We have multiple modules with the same name and different values, in this case we expect each module to match
		//to a different type
		
		Map<String, String> updatedArtifactsAndTypes = new HashMap<String, String>();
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
		
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_multiMod_sameName_diffValues.xml", 
				true, true, null, "Module Type");

		checkArtifactsTypes(uri, updatedArtifactsAndTypes, 6);
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageUri, reqifFixture);
		
		// These type names all belong to the module check in this package, where each module has
		// its own values. They must appear as types with no matching value.
		String[] modulesNoMatch = {"Type a_mod2", "Type a_mod1", "Type b_mod1", "Type b"};
		String[] modulesNotFound = {"_3c60f46d-47e6-42e7-98d0-f201c9dfa9e1"};
		checkReportNoSpecObjTypeMatch(report, modulesNoMatch, Artifact_Module.MODULE);
		checkReportArtifactNoMatch(report, modulesNotFound, Artifact_Module.MODULE);
		
		String[] modulesTypeChanged = {"_5642b962-04ba-4e3d-b976-c9e096e08702", "_1b95c420-5b0f-4889-a37a-40ae603ec1cb"};
		checkReportArtifactChangedType(report, modulesTypeChanged, Artifact_Module.MODULE);
	}
	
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
		
		// The module attribute is named "Module Type For Mod 3". Only Mod3 is expected to match
		// ("Type a"), while Mod1 and Mod2 keep their source types and are reported as not found.
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_multiMod_diffName_sameValues.xml", 
				true, true, null, "Module Type For Mod 3");

		checkArtifactsTypes(uri, updatedArtifactsAndTypes, 6);
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageUri, reqifFixture);
		
		checkReportUnusedArtifactType(report, "/107260_multiMod_diffName_sameValues/Mod3 - Module");
		
		String[] modulesNotFound = {"_061ff808-1b9e-42f6-ba12-3d04b4d90b9c", "_16d29a0e-26aa-484f-b8cf-706dd2232462"};
		checkReportArtifactNoMatch(report, modulesNotFound, Artifact_Module.MODULE);	
		String[] modulesTypeChanged = {"_c1e42797-a906-4d64-92c2-1bcc0cba6d32"};
		checkReportArtifactChangedType(report, modulesTypeChanged, Artifact_Module.MODULE);
	}
	
	public void testModuleAttrDefForTypeSys_bothAttrDefs_oneMod_sameName_sameValues() throws Exception {
		//we have specified both an artifact and module import option in this case
		//we expect the module to match, as well as the first three artifacts;
		//the fourth artifact keeps its source type
		
		Map<String, String> updatedArtifactsAndTypes = new HashMap<String, String>();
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
		
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_oneMod_bothAttrDefs_sameName_sameValues.xml", 
				true, true, "Type", "Type");

		checkArtifactsTypes(uri, updatedArtifactsAndTypes, 5);
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageUri, reqifFixture);
		
		//source unused type: Module
		checkReportUnusedArtifactType(report, "/107260_oneMod_bothAttrDefs_sameName_sameValues/Mod1 - Module");
		
		//type changed modules
		String[] modulesTypeChanged = {"_134fb1f5-c343-4046-954b-b0cfb0105e6b"};
		checkReportArtifactChangedType(report, modulesTypeChanged, Artifact_Module.MODULE);
		
		//type changed artifacts, three of the four artifacts have different types in the source versus target
		String[] artifactsTypeChanged = {"_1_807a3b2d-b6e8-4574-8874-d0ff33a0c472", "_2_22127147-c0ef-4bcd-9520-9f9526f3b7cd", "_3_e319fe78-6d9e-4600-80be-3e25d70d2770"};
		checkReportArtifactChangedType(report, artifactsTypeChanged, Artifact_Module.ARTIFACT);
		
		//fourth artifact not matched
		String[] artifactsNotFound = {"_4_4768ecc0-9d7b-410a-a80d-74fbba14db83"};
		// The fourth artifact's value matches no target type, so it keeps its source type, as the
		// map above expects.
		checkReportArtifactNoMatch(report, artifactsNotFound, Artifact_Module.ARTIFACT);
	}
	
	public void testModuleAttrDefForTypeSys_bothAttrDefs_oneMod_sameName_sameValues_noObjAttrSetOnImport() throws Exception {
		//we have specified a module attr def and matching type in the import options, but no matching object attribute
		//we expect the module to match properly, while the artifacts keep their source type
		
		Map<String, String> updatedArtifactsAndTypes = new HashMap<String, String>();
		updatedArtifactsAndTypes.put("Mod1", "Module");
		updatedArtifactsAndTypes.put("artifact1", "/107260_oneMod_bothAttrDefs_sameName_sameValues/Mod1 - Object");
		updatedArtifactsAndTypes.put("artifact2", "/107260_oneMod_bothAttrDefs_sameName_sameValues/Mod1 - Object");
		updatedArtifactsAndTypes.put("artifact3", "/107260_oneMod_bothAttrDefs_sameName_sameValues/Mod1 - Object");
		updatedArtifactsAndTypes.put("artifact4", "/107260_oneMod_bothAttrDefs_sameName_sameValues/Mod1 - Object");

		String location = "ModTypeSys_singleMod_bothAttrDefs";
		String file = "ModTypeSys_singleMod_bothAttrDefs.archive";
		// This reuses the project name prefix of the test above. The timestamp suffix is the only
		// thing that keeps the two names apart.
		String projectName = "MigrationModuleTypeSysAttrDef_SM_BAD_SN_SV" + System.currentTimeMillis();
		String uri = reqifFixture.getAnyProject_CreateIfNotExist(location, file, projectName);
		think();
		Project project = getProjectByUrl(uri);
		ProjectCreationData projectCreationData = new ProjectCreationData(project.getName(), uri, null);
		
		FixtureData fixtureData = reqifFixture.importPackageIntoProject(projectCreationData, "_107260_oneMod_bothAttrDefs_sameName_sameValues.xml", 
				true, true, null, "Type");

		checkArtifactsTypes(uri, updatedArtifactsAndTypes, 5);
		
		String reqIFPackageUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageUri, reqifFixture);
		
		//source unused type: Module
		checkReportUnusedArtifactType(report, "/107260_oneMod_bothAttrDefs_sameName_sameValues/Mod1 - Module");
		
		//type changed modules
		String[] modulesTypeChanged = {"_134fb1f5-c343-4046-954b-b0cfb0105e6b"};
		checkReportArtifactChangedType(report, modulesTypeChanged, Artifact_Module.MODULE);
	}
	
}
