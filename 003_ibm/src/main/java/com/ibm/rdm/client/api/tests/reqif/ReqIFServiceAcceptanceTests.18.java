package com.ibm.rdm.client.api.tests.reqif;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.fixture.ITypeFixture;
import com.ibm.rdm.client.api.tests.fixture.TypeFixture;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.client.api.tests.modules.ModuleFixture;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.types.PreferredArtifactTypes;
import com.ibm.rdm.fronting.server.common.types.PreferredModuleContent;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {

	/**
	 * Any status code other than 200 fails the request expectation.
	 */
	private static StatusCodeExpectation EXPECT_OK = new StatusCodeExpectation(
			new int[]{200});
	ExtendedReqIFFixture reqifFixture = null;

	// Tests that we only generate one Artifact Format attribute definition
	public void testTypeProliferationOnImport() throws Exception {
		ReqIFFixture.FixtureData fixtureData = reqifFixture
				.createProjectAndImportPackage("SourceSimpleProjectDefn.reqifz",
						true, false);

		// The package creates a single project, so the first created project URL is the one to
		// inspect.
		String projectUrl = fixtureData.createdProjects.get(0);

		// Pause before reading the type system
		think();

		// build the project type system
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder
				.buildProjectTypeSystem(repository, projectUrl,
						getCurrentConfiguration());
		Collection<AttributeDefinition> attrDefs = typeSystem
				.attributeDefinitions();


		// There is one counter per built-in attribute title. After the import, each must end at
		// exactly 1, because any extra definition with the same leading title means the import
		// created a duplicate instead of reusing the existing one.
		int numberOfArtifactFormat = 0;
		int numberOfDescription = 0;
		int numberOfPrimaryText = 0;
		int numberOfTitle = 0;
		int numberOfCreator = 0;
		int numberOfContributor = 0;
		int numberOfIdentifier = 0;
		int numberOfModifiedOn = 0;
		int numberOfCreatedOn = 0;
		int numberOfAltSpelling = 0;

		// validate that we have 1 artifact format type only etc
		for (AttributeDefinition type : attrDefs) {
			String title = type.getTitle();
			// Each check uses startsWith, so a title that only begins with a prefix also counts
			// toward that prefix. Duplicated copies whose titles carry a suffix are therefore
			// caught. One title can also increment more than one counter if it begins with more
			// than one prefix.
			if (title.startsWith("Artifact Format")) {
				numberOfArtifactFormat++;
			}
			if (title.startsWith("Description")) {
				numberOfDescription++;
			}
			if (title.startsWith("Primary Text")) {
				numberOfPrimaryText++;
			}
			if (title.startsWith("Title")) {
				numberOfTitle++;
			}
			if (title.startsWith("Creator")) {
				numberOfCreator++;
			}
			if (title.startsWith("Contributor")) {
				numberOfContributor++;
			}
			if (title.startsWith("Identifier")) {
				numberOfIdentifier++;
			}
			if (title.startsWith("Modified On")) {
				numberOfModifiedOn++;
			}
			if (title.startsWith("Created On")) {
				numberOfCreatedOn++;
			}
			if (title.startsWith("Alternative Spelling")) {
				numberOfAltSpelling++;
			}
		}

		assertTrue("Should be only one 'Artifact Format' attribute definition",
				numberOfArtifactFormat == 1);
		assertTrue("Should be only one 'Description' attribute definition",
				numberOfDescription == 1);
		assertTrue("Should be only one 'Primary Text' attribute definition",
				numberOfPrimaryText == 1);
		assertTrue("Should be only one 'Title' attribute definition",
				numberOfTitle == 1);
		assertTrue("Should be only one 'Creator' attribute definition",
				numberOfCreator == 1);
		assertTrue("Should be only one 'Contributor' attribute definition",
				numberOfContributor == 1);
		assertTrue("Should be only one 'Identifier' attribute definition",
				numberOfIdentifier == 1);
		assertTrue("Should be only one 'Modified On' attribute definition",
				numberOfModifiedOn == 1);
		assertTrue("Should be only one 'Created On' attribute definition",
				numberOfCreatedOn == 1);
		assertTrue("Should be only one 'Alt Spelling' attribute definition",
				numberOfAltSpelling == 1);

		Collection<ObjectType> objTypes = typeSystem.objectTypes();

		int numberOfModuleTypes = 0;
		int numberOfRequirementTypes = 0;

		// validate that we have 1 module and requirement type only - no proliferation
		for (ObjectType type : objTypes) {
			String title = type.getTitle();

			// Prefix matching again applies here, so a type titled "Module Copy" would also count
			// as a module type.
			if (title.startsWith("Module")) {
				numberOfModuleTypes++;
			}
			if (title.startsWith("Requirement")) {
				numberOfRequirementTypes++;
			}
		}

		// The package defines exactly two object types, so any third type fails here. This check
		// is separate from the per-prefix counts below.
		assertTrue("Package should contain only 2 object types",
				objTypes.size() == 2);
		assertTrue("Should be only one 'Module' object type",
				numberOfModuleTypes == 1);
		assertTrue("Should be only one 'Requirement' object type",
				numberOfRequirementTypes == 1);
	}

	@AcceptanceTest
	/*
	 * Ensure the imported artifact is populated with the foreign ID values.
	 */
	public void testWrappedResourceIsPopulatedWithValues() throws Exception
	{
		reqifFixture.createProjectAndImportPackage("PingPingRM1.reqifz", true, false);
		think();
		
		String name = "dontpanic.jpg";
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		
		// Query resources by title
		QueryResults results = QueryServiceClient.query("dc:title=\"" + name + "\"", null, null, repository, rmo);
		// This takes the first query hit and assumes the title is unique in the repository. An
		// empty result throws here instead of failing an assertion.
		com.ibm.rdm.fronting.server.common.query.Result result = results.getResults().get(0);
		com.ibm.rdm.fronting.server.common.query.Binding url = result.getBindingByName("resource");
			
		Artifact artifact = reqifFixture.getTest().getArtifact(url.getUri(), getCurrentConfiguration());
		Map<String,String> attrValues = reqifFixture.getAttributeValues(artifact);
		// The expected values are the foreign values stored in the imported package, not values
		// produced on this server.
		assertEquals("1135",attrValues.get("ForeignID"));
		assertEquals("alex",attrValues.get("ForeignCreatedBy"));
		assertEquals("2016-11-07T12:08:19.292Z",attrValues.get("ForeignCreatedOn"));
		assertEquals("alex",attrValues.get("ForeignModifiedBy"));
		assertEquals("2016-11-07T12:08:19.292Z",attrValues.get("ForeignModifiedOn"));
	}
	
	
	@AcceptanceTest
	public void testForeignIdIsImportedAsMasterInCleanProject() throws Exception {
		
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		// grab the project URL
		String projectUrl = theProject.projectUrl;
		
		
		reqifFixture.importPackageIntoProject(theProject, "master attribute tests - ForeignID with reqifid ABC.reqif", true, false);

		// fetch mapping
		HashMap<String, MappingValue> map = reqifFixture.retrieveMappingTable(repository,
				projectUrl);
		
		// The mapping table is keyed by reqifid. A missing "ABC" entry yields null, and the next
		// line then throws.
		MappingValue entry = map.get("ABC");
		
		// fetch attribute from server
		AttributeDefinition attrDef = getAttribute(projectUrl, entry.getUri());
		
		// assertions
		assertEquals("ReqIF.ForeignID", entry.getMasterAttribute());
		// A master ForeignID attribute is recognised through this sameAs URI rather than through
		// its title.
		assertEquals("http://galbenia.net/ns/rm/dng/attribute#masterForeignId", attrDef.getSameAs());		
	}
	
	
	@AcceptanceTest
	public void testForeignIdIsImportedAsMasterWhenExistingAttibuteHasSameReqifid() throws Exception {
		
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		// grab the project URL
		String projectUrl = theProject.projectUrl;
		
		
		// The first package creates an ordinary attribute with reqifid ABC but no ForeignID. The
		// second must turn that same attribute into the master, so these two imports must stay in
		// this order.
		reqifFixture.importPackageIntoProject(theProject, "master attribute tests - no ForeignID, attribute with reqifid ABC.reqif", true, false);
		reqifFixture.importPackageIntoProject(theProject, "master attribute tests - ForeignID with reqifid ABC.reqif", true, false);

		// fetch mapping
		HashMap<String, MappingValue> map = reqifFixture.retrieveMappingTable(repository,
				projectUrl);
		
		MappingValue entry = map.get("ABC");
		
		// fetch attribute from server
		AttributeDefinition attrDef = getAttribute(projectUrl, entry.getUri());
		
		// assertions
		assertEquals("ReqIF.ForeignID", entry.getMasterAttribute());
		assertEquals("http://galbenia.net/ns/rm/dng/attribute#masterForeignId", attrDef.getSameAs());
		// The title check confirms that the existing attribute was reused and renamed, rather than
		// a second attribute being created.
		assertEquals("ForeignID", attrDef.getTitle());
	}
	

	@AcceptanceTest
	public void testForeignIdIsImportedAsMasterWhenExistingParallelAttibuteHasSameReqifid() throws Exception {
		
		ReqIfProjectDescriptor projectDescriptor = reqifFixture.createEmptyProject();
		
		String projectUrl = projectDescriptor.projectUrl;
		
		// Configurations must be enabled before a default configuration can be read or a child
		// stream created.
		enableConfigurations(projectUrl);
		
		String mainStream = getDefaultConfiguration(projectUrl);
		String childStream = createChildConfiguration(projectDescriptor, mainStream);
		
		reqifFixture.uploadAndImport("master attribute tests - no ForeignID, attribute with reqifid ABC.reqif", projectUrl, mainStream, true);
		// The plain attribute exists only in the main stream, and the ForeignID package goes into
		// the child. The attribute must therefore be promoted to master within the child stream.
		reqifFixture.uploadAndImport("master attribute tests - ForeignID with reqifid ABC.reqif", projectUrl, childStream, true);
		
		// fetch mapping
		HashMap<String, MappingValue> map = reqifFixture.retrieveMappingTable(repository,
				projectUrl);
		
		MappingValue entry = map.get("ABC");
		
		// fetch attribute from server
		AttributeDefinition attrDef = getAttributeInConfiguration(projectUrl, childStream, entry.getUri());
		
		// assertions
		assertEquals("ReqIF.ForeignID", entry.getMasterAttribute());
		assertEquals("http://galbenia.net/ns/rm/dng/attribute#masterForeignId", attrDef.getSameAs());
		assertEquals("ForeignID", attrDef.getTitle());
	}
		
	
	@AcceptanceTest
	public void testForeignIdIsImportedUsingMasterFromParallelStream() throws Exception {
		
		ReqIfProjectDescriptor projectDescriptor = reqifFixture.createEmptyProject();
		
		String projectUrl = projectDescriptor.projectUrl;
		
		enableConfigurations(projectUrl);
		
		String mainStream = getDefaultConfiguration(projectUrl);
		String childStream = createChildConfiguration(projectDescriptor, mainStream);
		
		reqifFixture.uploadAndImport("master attribute tests - ForeignID with reqifid ABC.reqif", projectUrl, mainStream, true);
		reqifFixture.uploadAndImport("master attribute tests - ForeignID with reqifid DEF.reqif", projectUrl, childStream, true);
		
		// fetch mapping
		HashMap<String, MappingValue> map = reqifFixture.retrieveMappingTable(repository,
				projectUrl);
		
		// ABC is imported into the main stream and DEF into the child stream.
		MappingValue entry1 = map.get("ABC");
		MappingValue entry2 = map.get("DEF");
		
		// assertions
		assertEquals(entry1.getUri(), entry2.getUri());
		assertEquals("ReqIF.ForeignID", entry1.getMasterAttribute());
		
		// Only the reqifid that first created the master records the master attribute. The reusing
		// entry keeps null.
		assertNull(entry2.getMasterAttribute());
	}

	@AcceptanceTest
	public void testImportClearsLegacyForeignIdSameasValues() throws Exception {
		
		ReqIfProjectDescriptor projectDescriptor = reqifFixture.createEmptyProject();
		
		String projectUrl = projectDescriptor.projectUrl;
		
		enableConfigurations(projectUrl);
		
		String mainStream = getDefaultConfiguration(projectUrl);
		String childStream = createChildConfiguration(projectDescriptor, mainStream);
		
		// Use the data with legacy data to import the TEST attribute in the child stream
		reqifFixture.uploadAndImport("master attribute tests - TEST attribute with legacy ForeignID sameas.reqif", projectUrl, childStream, true);
		
		// fetch mapping
		HashMap<String, MappingValue> map = reqifFixture.retrieveMappingTable(repository,
				projectUrl);
		
		// The TEST attribute must exist in the mapping after the first import, otherwise this
		// throws before the ForeignID imports run.
		String testAttrUri = map.get("TEST").getUri();
		
		// Import two foreign ids into the server
		reqifFixture.uploadAndImport("master attribute tests - ForeignID with reqifid ABC.reqif", projectUrl, mainStream, true);
		// These two ForeignID imports establish a master in both streams. Importing into the child
		// stream is what clears the sameAs that the legacy TEST attribute still carries there.
		reqifFixture.uploadAndImport("master attribute tests - ForeignID with reqifid DEF.reqif", projectUrl, childStream, true);
		
		// Verify that the legacy TEST attribute's sameas value got cleared out
		AttributeDefinition testAttr = getAttributeInConfiguration(projectUrl, childStream, testAttrUri);
		
		// Null means the legacy sameAs was removed, so the master ForeignID identity now lives
		// only on the real master attribute.
		assertNull(testAttr.getSameAs());
	}
	
	
	private String createChildConfiguration(
			ReqIfProjectDescriptor projectDescriptor,
			String parentConfigurationUrl) throws Exception {
		// The child stream's name is derived from the project name, for example "P1" becomes
		// "P1_CHILDSTREAM".
		return ServerSetupTestCase.createChildConfiguration(repository, parentConfigurationUrl, projectDescriptor.projectName + "_CHILDSTREAM");
	}
	
	private AttributeDefinition getAttribute(String projectUrl, String uri) throws Exception {
		TypeFixture typeFixture = new TypeFixture(this, projectUrl);
		AttributeDefinition attrDef = typeFixture.getAttributeDefinition(uri, EXPECT_OK);
		return attrDef;
	}

	/**
	 * Unlike getAttribute, this reads the definition within a given configuration, which is needed
	 * where streams differ.
	 */
	private AttributeDefinition getAttributeInConfiguration(String projectUrl, String configurationUrl, String uri) throws Exception {
		TypeFixture typeFixture = new TypeFixture(this);
		AttributeDefinition attrDef = typeFixture.getAttributeDefinition(projectUrl, configurationUrl, uri, EXPECT_OK);
		return attrDef;
	}
	
	@AcceptanceTest
	public void testInitialValueNotClearedOnReImport() throws Exception {
		
		ReqIfProjectDescriptor project
			= reqifFixture.createTemplatedProject(6);
		
		// find literist attribute
		ITypeFixture projectFixture = new TypeFixture(this, project.projectUrl);
		String targetAttrDefLocation = findTypeURIByName(projectFixture, "Faction");
		AttributeDefinition attrDef = projectFixture.getAttributeDefinition(targetAttrDefLocation, EXPECT_OK);
		List<AttributeDefinition.DefaultValue> attDefaults = attrDef.getDefaultValues();
		// This is the baseline: the templated project must start with exactly one default on
		// "Faction". The value is compared after the re-import.
		assertEquals("Incorrect number of initial default values found.", 1, attDefaults.size());
		String originalDefault = attDefaults.get(0).value;
		
		// find module attribute
		String targetModuleDefLocation = findTypeURIByName(projectFixture, "Gestalt");
		ObjectType moduleDef = projectFixture.getObjectType(targetModuleDefLocation, EXPECT_OK);
		PreferredModuleContent prefContent = moduleDef.getPreferredModuleContent();
		// The baseline assumes the module type already has preferred content. A null here throws
		// rather than failing with a message.
		PreferredArtifactTypes prefTypes = prefContent.getPreferredArtifactTypes();		
		assertEquals("Incorrect number of preferred values found.", 1, prefTypes.getArtifactTypes().size());
		String modulePrefType = prefTypes.getArtifactTypes().get(0);
		
		// Find artifacts to export
		Optional<Artifact> artifactInstance = reqifFixture.getArtifactByTitle(project.projectUrl, "Optimus Prime");
		Optional<Artifact> moduleInstance = reqifFixture.getArtifactByTitle(project.projectUrl, "Devastator");
		
		// Guava's Optional.get throws if the title lookup found nothing, so both artifacts must
		// exist in the template.
		ReqIFDefinition reqIfDefinition = reqifFixture.getDefaultReqIFDefinition(new String[] {artifactInstance.get().getUrl(), moduleInstance.get().getUrl()});
		String completedPackageMetadataUri = reqifFixture.performPackageExport(project.projectUrl, reqIfDefinition);
		byte[] exportedPackage = reqifFixture.getReqIFZipFromExportedPackage(completedPackageMetadataUri, project.projectUrl);
		
		// The package is re-imported into the same project it was exported from. Both the default
		// value and the preferred type must survive that re-import.
		reqifFixture.importReqIFZipIntoProject(project.projectUrl, exportedPackage, true);
		
		// find literist attribute
		targetAttrDefLocation = findTypeURIByName(projectFixture, "Faction");
		attrDef = projectFixture.getAttributeDefinition(targetAttrDefLocation, EXPECT_OK);
		attDefaults = attrDef.getDefaultValues();
		assertEquals("Incorrect number of default values found post re-import.", 1, attDefaults.size());
		String postImportDefault = attDefaults.get(0).value;
		assertEquals("Default value has been modified.", originalDefault, postImportDefault);
		
		// find module attribute
		targetModuleDefLocation = findTypeURIByName(projectFixture, "Gestalt");
		moduleDef = projectFixture.getObjectType(targetModuleDefLocation, EXPECT_OK);
		prefContent = moduleDef.getPreferredModuleContent();		
		assertNotNull("Preferred module content not found.", prefContent);
		prefTypes = prefContent.getPreferredArtifactTypes();
		assertEquals("Incorrect number of preferred values found.", 1, prefTypes.getArtifactTypes().size());
		String postImportModulePrefType = prefTypes.getArtifactTypes().get(0);
		assertEquals("Preferred type has been modified.", modulePrefType, postImportModulePrefType);

		
		
	}
	
	@AcceptanceTest
	public void testPreferredContentNotClearedOnRoundtrip() throws Exception {
		
		ReqIfProjectDescriptor awayProject
		= reqifFixture.createEmptyProject();
		
		ReqIfProjectDescriptor project
			= reqifFixture.createTemplatedProject(6);
		
		ITypeFixture projectFixture = new TypeFixture(this, project.projectUrl);
		
		
		// find module attribute
		String targetModuleDefLocation = findTypeURIByName(projectFixture, "Gestalt");
		ObjectType moduleDef = projectFixture.getObjectType(targetModuleDefLocation, EXPECT_OK);
		PreferredModuleContent prefContent = moduleDef.getPreferredModuleContent();
		PreferredArtifactTypes prefTypes = prefContent.getPreferredArtifactTypes();		
		assertEquals("Incorrect number of preferred values found.", 1, prefTypes.getArtifactTypes().size());
		String modulePrefType = prefTypes.getArtifactTypes().get(0);
		
		List<String> artifactList = new ArrayList<String>();
		artifactList.add("Optimus Prime");
		artifactList.add("Devastator");
		
		// The round trip goes through a separate empty project and back. The preferred module
		// content must still hold exactly the same single type afterwards.
		performSimpleRoundTrip_NoEditsInAwayDatabase(reqifFixture, 
				artifactList, project.projectUrl, awayProject.projectUrl);

		// find module attribute
		targetModuleDefLocation = findTypeURIByName(projectFixture, "Gestalt");
		moduleDef = projectFixture.getObjectType(targetModuleDefLocation, EXPECT_OK);
		prefContent = moduleDef.getPreferredModuleContent();		
		assertNotNull("Preferred module content not found.", prefContent);
		prefTypes = prefContent.getPreferredArtifactTypes();
		assertEquals("Incorrect number of preferred values found.", 1, prefTypes.getArtifactTypes().size());
		String postImportModulePrefType = prefTypes.getArtifactTypes().get(0);
		assertEquals("Preferred type has been modified.", modulePrefType, postImportModulePrefType);

	}
	
	
	private String findTypeURIByName(ITypeFixture fixture, String title) throws Exception {
		
		// Types are matched by exact title in the type feed model.
		ResIterator iter = fixture.getTypeFeedModel().listResourcesWithProperty(RRMType.title, title);
		// next throws NoSuchElementException when no type has the title. When several types share
		// the title, the first one returned is used.
		Resource r = iter.next();
		return r.getURI();
	}

	
	@AcceptanceTest
	public void testExportAndImportArtifactWithUserTypeMultivaluedAttribute() throws Exception{

		// The helper creates a project, imports the package, and exports it again. The exported
		// bytes are then imported back below.
		ReqIFFixture.FixtureData returnData = reqifFixture
				.createProjectAndImportPackageThenExportPackage("toTestArtifactWithUserTypeMulitvaluedAttribute.reqifz");
		
		byte[] downloadPackageContents = returnData.reqIFPackageBytes.get(0);
		
		//Import the re-exported package back into the project
		
		reqifFixture.importReqIFZipIntoProject(returnData.createdProjects.get(0),
				downloadPackageContents, true);
		//now get the first imported artifact
		Artifact artifact1 = reqifFixture.getArtifact(returnData.createdProjects.get(0), "Artifact One");
		ObjectType t1 = reqifFixture.getFirstObjectType(artifact1);
		
		Map<String, String> uriTitleMap = reqifFixture.getAttributeUrisAndTitles(t1);

		String typeUri = null;
		
		//Find the 'Owner' type i.e.a user type attribute from the map of URIs and  titles
		
		for(String uri: uriTitleMap.keySet()){
			// Matching ignores case. If several attributes match, the last one in iteration order
			// wins. If none matches, typeUri stays null for the request below.
			if(uriTitleMap.get(uri).equalsIgnoreCase("Owner"))
				typeUri = uri;
		}

		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());

		// query the 'Owner' type rdfxml through rest api
		byte[] resource = ResourceServiceClient.getResource(typeUri, repository,
				rmo);

		Model model = RRMModel.initialiseRRMModel();
		// typeUri is passed as the base URI so that relative references in the returned RDF/XML
		// resolve against the type itself.
		model.read(new ByteArrayInputStream(resource), typeUri);

		//get the resource object for the type
		Resource objectType = model.getResource(typeUri);
		
   	    //get the 'multiValued' property
	    //and make sure that it is set to true.
	         
		Statement stm = objectType.getProperty(model.getProperty(RRMType.NS + "multiValued"));
		// getProperty returns null when the multiValued property is absent, so a missing property
		// surfaces as an exception here rather than a failed assertion.
		assertTrue(" Owner (User type) must be a mulitvalued attribute", stm.getBoolean());
	
	}
	
	
	
	@AcceptanceTest
	public void testModuleAssetFolder() throws Exception {
		
		ServerSetupTestCase.ProjectCreationData theProject = reqifFixture.createProjectData();
		// grab the project URL
		String projectUrl = theProject.projectUrl;
		
		reqifFixture.importPackageIntoProject(theProject, "601-base.reqifz", true, false);

		//look for the module M1
		Optional<Artifact> artifactOne = reqifFixture.getArtifactByTitle(projectUrl,"M1");
		String moduleUrl = artifactOne.get().getUrl();
		
		//fetch the module 
		ModuleFixture moduleFixture = new ModuleFixture(this);
		Module module = moduleFixture.getModule(moduleUrl, null);
		
		//fetch the asset folder
		RestMethodObject restMethodObject = new RestMethodObject(getCurrentConfiguration());
		// The module's asset folder is resolved through the requirements repository, not the
		// general repository used elsewhere in these tests.
		Folder folder = FolderServiceClient.getFolder(module.getAssetFolder(),
				requirementsRepository, restMethodObject);
		
		// The asset folder is expected to take the module title followed by " artifacts".
		assertEquals(folder.getTitle(),"M1 artifacts");
	
	}

}
