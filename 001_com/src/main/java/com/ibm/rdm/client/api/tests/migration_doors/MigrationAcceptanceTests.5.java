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
 * These acceptance tests import DOORS-migration ReqIF packages into projects. Each test then
 * checks three things: the type assigned to each artifact, the attribute values set on every
 * non-module artifact, and the entries in the import report.
 */
public class MigrationAcceptanceTests extends ReqIfAcceptanceTestCase {

	private ReqIFFixture reqifFixture = null;
	private RequirementFixture requirementsFixture = null;

	/**
	 * toString is overridden so each constant renders as the lowercase plural word, "artifacts" or
	 * "modules", not as its constant name.
	 */
	enum Artifact_Module {
		ARTIFACT {
			public String toString() {
				return "artifacts";
			}
		},
		MODULE {
			public String toString() {
				return "modules";
			}
		};
	}



	/**
	 * This package has every artifact's type attribute set, so every artifact gets a named type
	 * and the module's default type is left unused.
	 */
	@AcceptanceTest
	public void testAttrDefForTypeSys_SingleModule_AllSet() throws Exception {

		// expected artifact type for each artifact title
		Map<String, String> expectedSpecObjsAndTypes = new HashMap<String, String>();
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

		// The timestamp suffix gives each run a different third argument, so two runs never pass
		// the same name even when the project is created fresh.
		String projectUrl = reqifFixture
				.getAnyProject_CreateIfNotExist(
						"SingleModule_AllSet",
						"SingleModule_AllSet.archive",
						"MigrationTypeSysAttrDef_SM_AS"
								+ String.valueOf(System.currentTimeMillis()));

		think();

		Project project = getProjectByUrl(projectUrl);
		ReqIFFixture.FixtureData fixtureData = reqifFixture
				.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project
						.getName(), projectUrl, null),
						"_SingleModule_AllSet.xml", true, true,
						"Type of Object", null);

		// The expected count of 15 is one more than the 14 titles in the map. The extra result is
		// the module itself, which the loop below skips by its title.
		QueryResults artifactsQueryResults = checkArtifactsTypes(projectUrl,
				expectedSpecObjsAndTypes, 15);

		// check that the attributes got initialised correctly
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder
				.buildProjectTypeSystem(repository, projectUrl,
						getCurrentConfiguration());

		String myBooleanUrl = typeSystem.getAttributeDefinition("MyBoolean")
				.getURI();
		String myIntegerUrl = typeSystem.getAttributeDefinition("MyInteger")
				.getURI();
		String myTextUrl = typeSystem.getAttributeDefinition("MyText").getURI();

		for (Result curr : artifactsQueryResults.getResults()) {
			// The match is case-sensitive and checks for "Module" anywhere in the title, so any
			// artifact whose title contains that word would also be skipped.
			if (curr.getString("title").contains("Module")) {
				continue;
			}

			// Every non-module artifact must carry the same three values, so each one gets
			// identical expectations. The values are compared as strings, as the fixture returns
			// them.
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

		checkReportArtifactChangedType(report, reqifIds,
				Artifact_Module.ARTIFACT);
		
		// check there is the correct info about there being an unused artifact type
		checkReportUnusedArtifactType(report, "/SingleModule_AllSet/Module1 - Object");

	}

	/**
	 * This package sets no artifact's type attribute, so every artifact keeps the default type and
	 * is reported as "no match".
	 */
	@AcceptanceTest
	public void testAttrDefForTypeSys_SingleModule_NoSet() throws Exception {

		// expected artifact type for each artifact title
		String type = "/SingleModule_NoSet/Module1 - Object";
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

		String projectUrl = reqifFixture
				.getAnyProject_CreateIfNotExist(
						"SingleModule_NoSet",
						"SingleModule_NoSet.archive",
						"MigrationTypeSysAttrDef_SM_NS"
								+ String.valueOf(System.currentTimeMillis()));

		think();

		Project project = getProjectByUrl(projectUrl);
		ReqIFFixture.FixtureData fixtureData = reqifFixture
				.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project
						.getName(), projectUrl, null),
						"_SingleModule_NoSet.xml", true, true, "D9 Type", null);

		// The expected count of 13 is the 12 titles plus the module result.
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

		for (Result curr : artifactsQueryResults.getResults()) {
			if (curr.getString("title").contains("Module")) {
				continue;
			}

			assertEquals(String.format(
					"The value for attribute definition %s was incorrect for artifact %s.",
					myBooleanUrl, curr.getUri("resource")), "false",
					requirementsFixture.getArtifactAttributeValue(
							curr.getUri("resource"), myBooleanUrl));
			assertEquals(String.format(
					"The value for attribute definition %s was incorrect for artifact %s.",
					myDateUrl, curr.getUri("resource")), "2016-06-01T00:00:00",
					requirementsFixture.getArtifactAttributeValue(
							curr.getUri("resource"), myDateUrl));
			assertEquals(String.format(
					"The value for attribute definition %s was incorrect for artifact %s.",
					myRealUrl, curr.getUri("resource")), "1.987600",
					requirementsFixture.getArtifactAttributeValue(
							curr.getUri("resource"), myRealUrl));
		}

		// get the report
		String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas
				.get(0);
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

		checkReportArtifactNoMatch(report, reqifIds, Artifact_Module.ARTIFACT);
	}

	/**
	 * This package sets the type attribute on only some artifacts. Those artifacts change type and
	 * the rest are reported as "no match".
	 */
	@AcceptanceTest
	public void testAttrDefForTypeSys_SingleModule_SomeSet() throws Exception {
		// expected artifact type for each artifact title
		String type = "/SingleModule_SomeSet/Module1 - Object";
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

		String projectUrl = reqifFixture
				.getAnyProject_CreateIfNotExist(
						"SingleModule_SomeSet",
						"SingleModule_SomeSet.archive",
						"MigrationTypeSysAttrDef_SM_SS"
								+ String.valueOf(System.currentTimeMillis()));

		think();

		Project project = getProjectByUrl(projectUrl);
		ReqIFFixture.FixtureData fixtureData = reqifFixture
				.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project
						.getName(), projectUrl, null),
						"_SingleModule_SomeSet.xml", true, true,
						"Object Type", null);

		// The expected count of 11 is the 10 titles plus the module result.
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
			assertEquals(String.format(
					"The value for attribute definition %s was incorrect for artifact %s.",
					myUserUrl, curr.getUri("resource")), "Administrator",
					requirementsFixture.getArtifactAttributeValue(
							curr.getUri("resource"), myUserUrl));
		}

		// get the report
		String reqIFPackageMetadataUri = fixtureData.reqIFPackageMetadatas
				.get(0);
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

		// Both checks run against the same report, so the two id lists must not overlap and must
		// together cover all ten artifacts.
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
		// The titles without a suffix belong to the first module and the "_mod2" titles to the
		// second. Both modules share the same attribute definitions.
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

		String projectUrl = reqifFixture
				.getAnyProject_CreateIfNotExist(
						"MultipleModule_AllSet",
						"MultipleModuleAllSet.archive",
						"MigrationTypeSysAttrDef_MM_SAD_AS"
								+ String.valueOf(System.currentTimeMillis()));

		think();

		Project project = getProjectByUrl(projectUrl);
		ReqIFFixture.FixtureData fixtureData = reqifFixture
				.importPackageIntoProject(new ServerSetupTestCase.ProjectCreationData(project
						.getName(), projectUrl, null),
						"_MultipleModule_AllSet.xml", true, true,
						"DOORS Object Type", null);

		// The expected count of 24 is the 22 titles plus one result for each of the two modules.
		QueryResults artifactsQueryResults = checkArtifactsTypes(projectUrl,
				expectedSpecObjsAndTypes, 24);

		// check that the attributes got initialised correctly
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder
				.buildProjectTypeSystem(repository, projectUrl,
						getCurrentConfiguration());

		String myIntegerUrl = typeSystem.getAttributeDefinition("MyInteger")
				.getURI();
		String myStringUrl = typeSystem.getAttributeDefinition("MyString")
				.getURI();

		for (Result curr : artifactsQueryResults.getResults()) {
			if (curr.getString("title").contains("Module")) {
				continue;
			}
			// artifacts of the second module carry the string value, the others the integer value
			if (curr.getString("title").contains("mod2")) {
				// Second-module artifacts are checked only for the string value, and first-module
				// artifacts only for the integer value. An attribute that is wrongly set on the
				// other module's artifacts is not detected.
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
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);

		// check that there are some unused artifact types
		checkReportUnusedArtifactType(report, "/MultipleModule_SameAttrDef_AllSet/Module1 - Object");
		checkReportUnusedArtifactType(report, "/MultipleModule_SameAttrDef_AllSet/Module2 - Object");

		
		// check there are changed types for the artifacts
		String[] changedReqifIds = { "_1_cc8230ec-778c-4604-832d-163e1a86aca5",
				"_7_4abaafc4-c162-47e7-86bc-fa5dbe32fcb1",
				"_10_2278b0bd-b0c4-40ba-870c-5638451527e8",
				"_2_33113a35-157a-49fc-bf70-b9d25c78a9b9",
				"_5_97d15dbe-061b-4d64-8e0a-123b764a8535",
				"_8_ca9e0c24-35d9-4960-af44-5a073c6a89f3", };
		
		checkReportArtifactChangedType(report, changedReqifIds,
				Artifact_Module.ARTIFACT);
	}

}
