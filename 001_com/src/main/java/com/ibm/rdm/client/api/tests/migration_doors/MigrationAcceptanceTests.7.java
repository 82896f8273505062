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
import java.util.regex.Pattern;

public class MigrationAcceptanceTests extends ReqIfAcceptanceTestCase
{
	private ReqIFFixture reqifFixture = null;
	private RequirementFixture requirementsFixture = null;
	
	/**
	 * The toString overrides return the plural words used in the report text, so the constants are
	 * formatted straight into the expected sentences of the report checks.
	 */
	enum Artifact_Module
	{
		ARTIFACT
		{
			@Override
			public String toString()
			{
				return "artifacts";
			}
		},
		
		MODULE
		{
			@Override
			public String toString()
			{
				return "modules";
			}
		}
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
		 
		 String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("MultipleModules_DiffAttrDefs_SomeSet", 
				 	"MultipleModules_DiffAttrDefs_SomeSet.archive",
				 	"MigrationTypeSysAttrDef_MM_DAD_SS" + String.valueOf(System.currentTimeMillis()));
		 think();
		 
		 Project project = getProjectByUrl(projectUrl);
		 ServerSetupTestCase.ProjectCreationData pcd = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);
		 		 
		 ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(pcd, "_MultipleModules_DiffAttrDefs_SomeSet.xml", 
				 true, true, 
				 "Module1 object type", null);			
		 
		 // 14 is the expected total of query results. The map holds 12 artifacts, so the other two
		 // results are the module artifacts, which the loop below skips by title.
		 QueryResults artifactsQueryResults = checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 14);
		 
		 // Checking attribute def mapping
		 TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectUrl, getCurrentConfiguration());
		 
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
				 // Module artifacts have "Module" in their title and hold none of the checked
				 // attribute values.
				 continue;
			 }
			 
			 // All have MyBoolean assigned
			 assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myBooleanUrl, curr.getUri("resource")), 
					 "false", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myBooleanUrl));
			 
			 // All have MyInteger assigned
			 assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myIntegerUrl, curr.getUri("resource")), 
					 "1199", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myIntegerUrl));
			 
			 
			 // Only module 2 artifacts carry "mod2" in their title; every other non-module
			 // artifact here is treated as a module 1 artifact.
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
					 // Reading an attribute the artifact lacks must throw a RuntimeException. If
					 // the read returns anything, the fail call marks the test as failed.
					 requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myRealUrl);
					 // fail throws an AssertionError, which is not a RuntimeException, so the
					 // empty catch below does not swallow it.
					 fail(String.format("The value for attribute definition %s was incorrect for artifact %s.", myRealUrl, curr.getUri("resource")));
				 }
				 catch (RuntimeException e) {}
			 }
		 }
		 
		 // Only the first package metadata entry is read, since this import produces one report.
		 String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
		 String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		 // These ids are the nine artifacts whose attribute value matched no artifact type.
		 // Together with the three changed-type ids below they cover the 12 non-module artifacts.
		 String[] noMatchReqifIds = new String[]{"_1_84ee7c02-f428-458a-9bd0-7eac16bda0bf", "_2_01f3765c-19c8-4197-9bd9-77d9c14eb8b2", "_3_20c5ba18-661f-481b-9e90-6b9db32bfdaa",
			 									"_4_990bcb64-f650-44eb-a8e3-290b9033e1af", "_5_80843ac5-8a81-46f9-830a-b87b4c4cfe05",
			 									"_1_a5fde586-f840-469e-8718-b6435dc44747", "_2_6d8eac06-cbb6-49e3-a2ee-d63b90f14f86", "_3_8a07ed22-baef-4885-9411-1bd920261077", "_4_9635332e-f0e7-436e-9f44-7209c564baa0" }; // no matching
		 // These three are the artifacts mapped to the existing types "a", "b" and "c" in the
		 // expected-type map above.
		 String[] changedTypeReqifIds = new String[]{"_7_c0de1306-064f-4cc5-878e-f3bccbdb9125", "_8_321c8397-4900-45ae-9b96-d7482dc99ab5",
			 										"_6_2f39f195-1810-4929-86fc-f65e3bacb37b" }; // changed type
		 
		 // Both checks use ARTIFACT, so the report sentences are expected to read "for artifacts".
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
		// The same package as the first test is imported, but into a project built from a
		// different archive. Because "a" and "c" each match more than one type there, "bbbb2" and
		// "ffff" fall back to the module 1 object type.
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

		String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("DupSpecObjTypes", 
				"DupSpecObjTypes.archive",
				"MigrationTypeSysAttrDef_MM_DAD_SS_DSOTs" + String.valueOf(System.currentTimeMillis()));
		think();

		Project project = getProjectByUrl(projectUrl);
		ServerSetupTestCase.ProjectCreationData pcd = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);

		ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(pcd, "_MultipleModules_DiffAttrDefs_SomeSet.xml", 
				true, true, 
				"Module1 object type", null);			

		// The returned results are not needed because this test checks no attribute values.
		checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 14);

		String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		// "a" and "c" are the attribute values that matched several artifact types, so the report
		// lists each of them once.
		checkReportMultipleSpecObjTypeMatch(report, new String[]{"a", "c"}, Artifact_Module.ARTIFACT);

		// These eleven ids include the former "a" and "c" artifacts that changed type in the first
		// test, because an ambiguous match counts as no match.
		String[] noMatchReqifIds = new String[]{"_1_84ee7c02-f428-458a-9bd0-7eac16bda0bf", "_2_01f3765c-19c8-4197-9bd9-77d9c14eb8b2", "_3_20c5ba18-661f-481b-9e90-6b9db32bfdaa",
				"_4_990bcb64-f650-44eb-a8e3-290b9033e1af", "_5_80843ac5-8a81-46f9-830a-b87b4c4cfe05", "_7_c0de1306-064f-4cc5-878e-f3bccbdb9125", 
				"_6_2f39f195-1810-4929-86fc-f65e3bacb37b", "_3_8a07ed22-baef-4885-9411-1bd920261077", "_4_9635332e-f0e7-436e-9f44-7209c564baa0",
				"_1_a5fde586-f840-469e-8718-b6435dc44747", "_2_6d8eac06-cbb6-49e3-a2ee-d63b90f14f86" }; // no matching
		// Only the artifact mapped to the single type "b" still has its type changed.
		String[] changedTypeReqifIds = new String[]{"_8_321c8397-4900-45ae-9b96-d7482dc99ab5"}; // changed type

		checkReportArtifactNoMatch(report, noMatchReqifIds, Artifact_Module.ARTIFACT);
		checkReportArtifactChangedType(report, changedTypeReqifIds, Artifact_Module.ARTIFACT);
	}

	private void checkReportMultipleSpecObjTypeMatch(String report, String[] attrDefs, Artifact_Module type)
	{
		String reportSection = getReportSection(report, "Artifact Types");
		
		for(String attrDef : attrDefs)
		{
			// String.format puts the enum's toString ("artifacts" or "modules") and the value into
			// a regular expression, so any regex metacharacter in a value changes what is matched.
			// find() looks anywhere in the section, and the trailing "</td></tr>" makes "a" fail
			// to match a longer value such as "ab".
			assertTrue(String.format("The multiple spec obj type match text was not displayed for reqif id %s", attrDef), 
					Pattern.compile(String.format("The value of the attribute specified in the migration options for %s matched more than one existing artifact type: %s</td></tr>", type, attrDef)).matcher(reportSection).find());
		}
	}

	private void checkReportNoSpecObjTypeMatch(String report, String[] attrDefs, Artifact_Module type)
	{
		String reportSection = getReportSection(report, "Artifact Types");
		
		for(String attrDef : attrDefs)
		{
			// Unlike the multiple-match check, this pattern has no closing "</td></tr>", so a
			// value that is a prefix of another listed value, such as "a" before "ab", also
			// passes.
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
		// The expected types hold only after the first import. Another import into this project
		// changes them, as the second map shows.
		expectedSpecObjsAndTypes.put("aaa", "Type 1");
		expectedSpecObjsAndTypes.put("bbb", "Type 2");
		expectedSpecObjsAndTypes.put("ccc", "/SingleModule_TwoImportsWithChanges/Module1 - Object");

		String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("SingleModule_TwoImportsWithChanges", 
				"SingleModule_TwoImportsWithChanges.archive",
				"MigrationTypeSysAttrDef_SM_AS_2imports" + String.valueOf(System.currentTimeMillis()));
		think();

		Project project = getProjectByUrl(projectUrl);
		ServerSetupTestCase.ProjectCreationData pcd = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);

		// 1st import
		reqifFixture.importPackageIntoProject(pcd, "_SingleModule_TwoImportsWithChanges1.xml", 
				true, true, 
				"Object Type", null);

		// 4 results are expected: three artifacts plus the module artifact.
		QueryResults artifactsQueryResults = checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 4);

		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectUrl, getCurrentConfiguration());

		// The attribute URIs are resolved once, after the first import, and reused after the
		// second import. This relies on the second import keeping the same attribute definitions.
		String myIntegerUrl = typeSystem.getAttributeDefinition("MyInteger").getURI();
		String myTextUrl = typeSystem.getAttributeDefinition("MyString").getURI();

		for (Result curr : artifactsQueryResults.getResults())
		{
			// Do not check the module artifacts
			if (curr.getString("title").contains("Module"))
			{
				continue;
			}

			assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myIntegerUrl, curr.getUri("resource")), 
					"11111", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myIntegerUrl));
			assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myTextUrl, curr.getUri("resource")), 
					"aaaaa", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myTextUrl));
		}

		// expected spec objs and their corresponding artifact types after the 2nd import
		expectedSpecObjsAndTypes.clear();
		// The second package rotates the types: "aaa" now falls back to the module object type and
		// the other two move to existing types.
		expectedSpecObjsAndTypes.put("aaa", "/SingleModule_TwoImportsWithChanges/Module1 - Object");
		expectedSpecObjsAndTypes.put("bbb", "Type 1");
		expectedSpecObjsAndTypes.put("ccc", "Type 2");

		// 2nd import into the same project
		ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(pcd, "_SingleModule_TwoImportsWithChanges2.xml", 
				true, true, 
				"Object Type", null);

		artifactsQueryResults = checkArtifactsTypes(projectUrl, expectedSpecObjsAndTypes, 4);

		for (Result curr : artifactsQueryResults.getResults())
		{
			// Do not check the module artifacts
			if (curr.getString("title").contains("Module"))
			{
				continue;
			}

			assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myIntegerUrl, curr.getUri("resource")), 
					"99999", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myIntegerUrl));
			assertEquals(String.format("The value for attribute definition %s was incorrect for artifact %s.", myTextUrl, curr.getUri("resource")), 
					"bbbbb", requirementsFixture.getArtifactAttributeValue(curr.getUri("resource"), myTextUrl));
		}

		String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		// Only "aaa" lost its match, so it is the one no-match entry. The other two artifacts are
		// reported as changed type.
		checkReportArtifactNoMatch(report, new String[]{"_1_0d4fdb10-1e53-46ce-9190-b3e53e1e4494"}, Artifact_Module.ARTIFACT);
		checkReportArtifactChangedType(report, 
				new String[]{"_2_b8c4dcc4-2202-4e73-8dba-d8d5ab99007e", "_3_8610f5bd-b75f-4895-be34-6dbf5a69ae1c"}, 
				Artifact_Module.ARTIFACT);

		String summarySection = getReportSection(report, "Summary");
		// All three artifacts were updated by the second import.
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
		String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("MultipleModule_AllSet", 
				"MultipleModuleAllSet.archive",
				"MigrationTypeSysAttrDef_ReportUnused" + String.valueOf(System.currentTimeMillis()));
		think();

		Project project = getProjectByUrl(projectUrl);
		ServerSetupTestCase.ProjectCreationData pcd = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);

		ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(pcd, "_MultipleModule_AllSet.xml", 
				true, true, 
				"DOORS Object Type", null);

		String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas.get(0);
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		// With every artifact mapped to an existing type, neither module's object type is used, so
		// both appear in the unused list.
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
		expectedSpecObjsAndTypes.put("Artifact1", "Type 1");
		expectedSpecObjsAndTypes.put("Artifact2", "Type 2");
		expectedSpecObjsAndTypes.put("Artifact3", "Type 3");
		expectedSpecObjsAndTypes.put("Artifact4", "/MultipleModules_SameNamedAttrDef_DifferentEnumValues/Module1 - Object");
		expectedSpecObjsAndTypes.put("Artifact5", "Type 1");
		expectedSpecObjsAndTypes.put("Artifact6", "Type 2");
		// Module 2 artifacts map to types named after their enum values; the "aaaa", "bbbb" and
		// "cccc" types come from the project archive.
		expectedSpecObjsAndTypes.put("Artifact1_mod2", "aaaa");
		expectedSpecObjsAndTypes.put("Artifact2_mod2", "bbbb");
		expectedSpecObjsAndTypes.put("Artifact3_mod2", "cccc");

		String projectUrl = reqifFixture.getAnyProject_CreateIfNotExist("MultipleModules_SameNamedAttrDef_DifferentEnumValues", 
				"MultipleModules_SameNamedAttrDef_DifferentEnumValues.archive",
				"MigrationTypeSysAttrDef_MM_SNAD_DEV" + String.valueOf(System.currentTimeMillis()));
		think();

		Project project = getProjectByUrl(projectUrl);
		ServerSetupTestCase.ProjectCreationData pcd = new ServerSetupTestCase.ProjectCreationData(project.getName(), projectUrl, null);

		ReqIFFixture.FixtureData fixtureData = reqifFixture.importPackageIntoProject(pcd, "_MulitpleModules_SameNamedAttrDef_DifferentEnumValues.xml", 
				true, true, 
				"Object Type", null);

		// 11 results are expected: the nine artifacts in the map plus the two module artifacts.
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

		// Module 2's object type is unused because all three of its artifacts matched an existing
		// type.
		checkReportUnusedArtifactType(report, "/MultipleModules_SameNamedAttrDef_DifferentEnumValues/Module2 - Object");
		checkReportArtifactNoMatch(report, new String[]{"_4_146955a6-045a-4be0-bd86-4699a67eaad6"}, Artifact_Module.ARTIFACT);

		// Eight ids are listed: the five module 1 artifacts other than Artifact4, plus the three
		// module 2 artifacts.
		String[] changedTypeReqifIds = new String[]{"_1_a0429ea4-7049-4b6b-aa76-6f8fb4f2379d", "_2_449ac558-4b30-4cf4-b203-634275cb9888", "_3_a8f62f72-1930-4422-aeb5-22598152d744",
				"_5_af92a95e-abf3-487b-90f8-d269e7e0d01a", "_6_56f21659-dcd4-40d8-8823-72a1cb3d635b",
				"_1_b94b90d9-05e0-4434-bd79-43c349b8450f", "_2_bc8ca1f2-48da-4799-9696-9067cdbb645e", "_3_1c0a09d1-6819-4079-8d91-da686f6026db" }; // changed type

		checkReportArtifactChangedType(report, changedTypeReqifIds, Artifact_Module.ARTIFACT);
	}
}
