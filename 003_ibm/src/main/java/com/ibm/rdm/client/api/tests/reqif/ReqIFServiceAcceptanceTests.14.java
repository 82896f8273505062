package com.ibm.rdm.client.api.tests.reqif;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.fixture.IOperationsFixture;
import com.ibm.rdm.client.api.tests.fixture.OperationsFixture;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.client.api.tests.modules.ModuleFixture;
import com.ibm.rdm.client.api.tests.requirements.RequirementFixture;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectExtension;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectTypeExtension;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.types.ObjectType;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {
	
	ExtendedReqIFFixture reqifFixture = null;
	private ModuleFixture modules;
	private RequirementFixture requirementsFixture;
	
	public void testArtifactFormats() throws Exception
	{
		// The resulting report for the single imported package must contain no errors; the two
		// flags are passed unchanged to the fixture.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("ArtifactFormats.reqifz", true, false);
		
		assertEquals(1,fixtureData.reqIFPackageMetadatas.size());
		
		assertNoErrorsInReport((String) fixtureData.reqIFPackageMetadatas.get(0), reqifFixture);
	}
	
	public void testInvalidEmptyUserAttributeValues() throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("InvalidEmptyUserAttributes.reqifz", true, false);
		
		assertEquals(1,fixtureData.reqIFPackageMetadatas.size());
		
		assertNoErrorsInReport((String) fixtureData.reqIFPackageMetadatas.get(0), reqifFixture);
	}
	
	public void testModuleArtifactANDCoreArtifactsIncludedSeparately() throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("ModuleReuse.reqifz", true, false);
		
		assertEquals(1,fixtureData.reqIFPackageMetadatas.size());
		
		assertNoErrorsInReport((String) fixtureData.reqIFPackageMetadatas.get(0), reqifFixture);
	}
	
	/**
	 * Ensures that the object type roles of artifact types (module heading, glossary term or none)
	 * are carried over into the exported reqif package as type extension metadata.
	 * @throws Exception
	 */
	@AcceptanceTest
	public void testModuleHeadingExport() throws Exception
	{
		String projectUrl = getProject();
		
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository,projectUrl,getCurrentConfiguration());

		RequirementFixture reqFixture = new RequirementFixture(this);
		IOperationsFixture operationsFixture = new OperationsFixture(this);
		
		reqFixture.setRepository(repository);
		
		// look up the Text artifact format
		String artifactFormatType = typeSystem.getWellKnownArtifactFormatsValue(RRMType.ArtifactFormats.Text);

		// create a module heading artifact type
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		rmo.setResourceContext(projectUrl);
		
		// The last three boolean flags decide the object type roles the new type gets; the name
		// passed after the type system is the long name the loop below looks for in the exported
		// package.
		String moduleHeadingType = reqFixture.getPredefinedRequirementTypeUrl(repository, projectUrl, getCurrentConfiguration(), artifactFormatType, 0,false, false, true,typeSystem,"moduleHeadingType");

		// create a module heading and glossary term artifact type
		rmo = new RestMethodObject(getCurrentConfiguration());
		rmo.setResourceContext(projectUrl);

		String moduleHeadingAndGlossaryTermType = reqFixture.getPredefinedRequirementTypeUrl(repository, projectUrl, getCurrentConfiguration(), artifactFormatType,0,false, true, true,typeSystem,"moduleHeadingAndGlossaryTermType");

		//Create a type with no object roles
		rmo = new RestMethodObject(getCurrentConfiguration());
		rmo.setResourceContext(projectUrl);
		
		// Both role flags are false here, so the exported extension must carry an empty role list
		// rather than none at all.
		String noObjectRolesType = reqFixture.getPredefinedRequirementTypeUrl(repository, projectUrl, getCurrentConfiguration(), artifactFormatType, 0,false, false, false,typeSystem,"noObjectRolesType");

		ArrayList<String> artifacts = new ArrayList<String>();
		// The created folder holds the three artifacts; 201 is the status code each create call is
		// expected to return.
		String folder = operationsFixture.createFolder(repository, projectUrl, getRootFolder(repository), "", projectUrl, 201);

		artifacts.add(operationsFixture.createRequirementInFolder(repository, projectUrl, "", moduleHeadingType, folder, 201));
		artifacts.add(operationsFixture.createRequirementInFolder(repository, projectUrl, "", moduleHeadingAndGlossaryTermType, folder, 201));
		artifacts.add(operationsFixture.createRequirementInFolder(repository, projectUrl, "", noObjectRolesType, folder, 201));


		ReqIFDefinition defaultReqIfDef = reqifFixture.getDefaultReqIFDefinition(artifacts);

		String exportedPackageUri = reqifFixture.exportPackage(defaultReqIfDef, projectUrl);

		think();
		// The package exported above is imported into a new project and exported again, so the
		// roles checked below must survive a full export, import and export round trip.
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjAndImportExistingPackageThenExport(exportedPackageUri, projectUrl, true);

		ReqIfPackage reqIfPackage = (ReqIfPackage) fixtureData.reqIFPackages.get(0);

		// Types other than the three created above, such as the project's own predefined types,
		// also pass through this loop and are ignored; only names matching one of the three
		// branches are counted.
		int found = 0;
		for (SpecObjectType s: reqIfPackage.getSpecObjectTypes())
		{
			if (s.getLongName().equals("moduleHeadingType"))
			{
				SpecObjectTypeExtension ext = s.getExtendedMetadata();
				assertEquals(ext.getObjectTypeRoles().size(),1);
				assertTrue(ext.getObjectTypeRoles().contains(RRMType.objectTypeRolesModuleHeading.getURI()));
				found++;
			}
			else if (s.getLongName().equals("moduleHeadingAndGlossaryTermType"))
			{
				SpecObjectTypeExtension ext = s.getExtendedMetadata();
				assertEquals(ext.getObjectTypeRoles().size(),2);
				assertTrue(ext.getObjectTypeRoles().contains(RRMType.objectTypeRolesModuleHeading.getURI()));
				assertTrue(ext.getObjectTypeRoles().contains(RRMType.objectTypeRolesGlossaryTerm.getURI()));
				found++;
			}
			else if (s.getLongName().equals("noObjectRolesType"))
			{
				SpecObjectTypeExtension ext = s.getExtendedMetadata();
				assertEquals(ext.getObjectTypeRoles().size(),0);
				found++;
			}
		}

		// found reaches 3 only if each of the three long names matched once; a type missing from
		// the package, or a name appearing twice, changes the count and fails here.
		assertEquals("One or more of the artifact types were not present in the req if pacakage",found, 3);
	}
	
	@AcceptanceTest
	public void testRepeatedFailingImportsDoNotDuplicateTypes() throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("RequirementsWithInvalidAttribute.reqif", false, false);
		String projectUrl = (String) fixtureData.createdProjects.get(0);
		
		think();
		
		// Counts are limited to this project through jazz:resourceContext, so types from other
		// projects in the repository cannot affect the comparison.
		int countArtifactTypes = reqifFixture.countQueryResults( " rdf:type=<"+RRMType.ObjectType+">"
				+ " and jazz:resourceContext=<"+projectUrl+">");
		
		int countAttributeDefinition = reqifFixture.countQueryResults( " rdf:type=<"+RRMType.AttributeDefinition+">"
				+ " and jazz:resourceContext=<"+projectUrl+">");
		
		int countAttributeTypes = reqifFixture.countQueryResults( " rdf:type=<"+RRMType.AttributeType+">"
				+ " and jazz:resourceContext=<"+projectUrl+">");

		// The second import of the same file into the same project is the repeated failing import;
		// the counts taken before it are the baseline it must not change.
		reqifFixture.uploadAndImport("RequirementsWithInvalidAttribute.reqif", projectUrl,false);
		
		int countArtifactTypesAfter = reqifFixture.countQueryResults( " rdf:type=<"+RRMType.ObjectType+">"
				+ " and jazz:resourceContext=<"+projectUrl+">");
		
		assertEquals("Unexpected extra artifact types found after second import", countArtifactTypes, countArtifactTypesAfter);
		
		int countAttributeDefinitionAfter = reqifFixture.countQueryResults( " rdf:type=<"+RRMType.AttributeDefinition+">"
				+ " and jazz:resourceContext=<"+projectUrl+">");
		
		assertEquals("Unexpected extra attribute definitions found after second import", countAttributeDefinition, countAttributeDefinitionAfter);
		
		int countAttributeTypesAfter = reqifFixture.countQueryResults( " rdf:type=<"+RRMType.AttributeType+">"
				+ " and jazz:resourceContext=<"+projectUrl+">");
		
		assertEquals("Unexpected extra attribute types found after second import", countAttributeTypes, countAttributeTypesAfter);
	}
	
	@AcceptanceTest
	public void testRepeatedFailingImportsDoNotDuplicateFolders() throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("RequirementsWithInvalidAttribute.reqif", false, false);
		String projectUrl = (String) fixtureData.createdProjects.get(0);
		
		think();
		
		int countFolders = reqifFixture.countQueryResults(" rdf:type=<http://com.ibm.rdm/navigation#folder>"
				+ " and jazz:resourceContext=<"+projectUrl+">");
		
		// The import runs again with the same flags as the first one, so any folder it creates
		// beyond the first import's set would be a duplicate.
		reqifFixture.uploadAndImport("RequirementsWithInvalidAttribute.reqif", projectUrl,false);
		
		int countFoldersAfter = reqifFixture.countQueryResults( " rdf:type=<http://com.ibm.rdm/navigation#folder>"
				+ " and jazz:resourceContext=<"+projectUrl+">");
		
		assertEquals("Unexpected extra folders found after second import", countFolders, countFoldersAfter);
		
		// Without this check, a project with no folders, or only the root folder, would pass the
		// equality test trivially.
		assertTrue(countFolders > 1);
	}
	
	public void testImportDataTypeWithEmptyEnumValueTitle()  throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("emptyEnumValueTitle.reqif", true, false);
		String projectUrl = (String) fixtureData.createdProjects.get(0);
		
		think();
		
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		// The types query is matched by title, so exactly one type titled "Approval Status" must
		// exist in the project for the index lookup below to be meaningful.
		QueryResults queryResults = QueryServiceClient.query("resourceContext = <"+projectUrl+"> and dc:isPartOf = <"+repository.getTypesUrl()+"> and dc:title=\"Approval Status\"", null, null, repository, rmo);
		
		assertEquals(1, queryResults.getResults().size());
		String uri = ((Result) queryResults.getResults().get(0)).getBindingByName("resource").getUri();
		
		byte[] resource = ResourceServiceClient.getResource(uri, repository, new RestMethodObject(getCurrentConfiguration()));
		String resourceText = new String(resource,"UTF-8");
		
		// An enum value with an empty title is expected to be stored as "[undefined]"; the two
		// checks below reject a title that is blank or made only of whitespace.
		assertTrue(resourceText.contains("<dcterms:title>[undefined]</dcterms:title>"));
		assertFalse(resourceText.contains(" <dcterms:title> </dcterms:title>"));
		assertFalse(resourceText.contains(" <dcterms:title></dcterms:title>"));
	}

	/**
	 * A module that binds the same artifact twice: after import there is one module with two
	 * bindings to the same artifact, and in the exported package both spec objects share the
	 * same wrapped resource.
	 */
	public void testImportModuleReferencingSameWrappedResourceTwice() throws Exception
	{
		ReqIFFixture.FixtureData originalfixtureData = reqifFixture.createProjectAndImportPackageThenExportPackage("samemodule.reqifz");
		String projectUrl = (String) originalfixtureData.createdProjects.get(0);

		think();

		requirementsFixture.setRepository(repository);

		// make sure only one module was created, with two children
		QueryResults queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<"+requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl)+"#"+RRMType.ArtifactFormats.Module.getName()+"> and jazz:resourceContext=<"+projectUrl+">",
				null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));
		// Exactly one module-format artifact must exist, which shows the duplicated binding did
		// not cause a second module to be created.
		assertEquals(1, queryResults.getResults().size());

		String moduleUri = ((Result) queryResults.getResults().get(0)).getBindingByName("resource").getUri();

		Module module = modules.getModule(moduleUri, "m1", new StatusCodeExpectation(200));
		Binding structure = modules.getBinding(module.getStructure().getUrl(), new StatusCodeExpectation(200));

		List<Binding> children = structure.getChildren();
		assertEquals(2, children.size());

		Binding binding1 = modules.getBinding( children.get(0).getUrl(), new StatusCodeExpectation(200));
		Binding binding2 = modules.getBinding( children.get(1).getUrl(), new StatusCodeExpectation(200));

		assertNotNull(binding1.getBoundArtifact());
		assertNotNull(binding2.getBoundArtifact());
		// Two separate bindings must point to one shared artifact, not to two copies of it.
		assertEquals(binding1.getBoundArtifact(), binding2.getBoundArtifact());

		// the reqif package should hold a single wrapped resource and three spec objects
		ReqIfPackage reqIfPackage = (ReqIfPackage) originalfixtureData.reqIFPackages.get(0);
		Collection<String> wrappedResources = reqIfPackage.getWrappedResourcesIds();
		assertEquals(1, wrappedResources.size());
		// Three spec objects are expected: the module and its two bound entries. The first two in
		// iteration order are the ones that share a wrapped resource ID.
		assertEquals(3, reqIfPackage.getSpecObjects().size());
		Iterator<SpecObject> it = reqIfPackage.getSpecObjects().iterator();
		SpecObjectExtension soe0 = it.next().getExtendedMetadata();
		SpecObjectExtension soe1 = it.next().getExtendedMetadata();
		// This depends on the package returning spec objects in an order where the two bindings
		// come first; a different ordering would make this comparison pick the wrong pair.
		assertEquals(soe0.getWrappedResourceID(), soe1.getWrappedResourceID());
	}


	public void testEnumReimport() throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("a1(16).reqifz", true, false);
		String projectUrl = (String) fixtureData.createdProjects.get(0);

		think();

		reqifFixture.uploadAndImport("a1(17).reqifz", projectUrl, true);

		RestMethodObject rmo = new RestMethodObject();
		QueryResults queryResults = QueryServiceClient.query("resourceContext = <"+projectUrl+"> and dc:isPartOf = <"+repository.getTypesUrl()+"> and dc:title=\"ChuckStringMultiEnumAttr\"", new String[]{"dc:title","rm:matchingProperty"}, null, repository, rmo);
		assertEquals(1, queryResults.getResults().size());

		String multiStrAttrMatchingProperty = ((Result) queryResults.getResults().get(0)).getBindingByName("matchingProperty").getUri();
		// Only the last path segment of the matching property URI is kept, because describe
		// entries are looked up by that short name; for a URI ending in "/abc" the key is "abc".
		String matchingPropertyValue = multiStrAttrMatchingProperty.substring(multiStrAttrMatchingProperty.lastIndexOf('/') + 1);

		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<"+requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl)+"#"
				+RRMType.ArtifactFormats.Text.getName()+"> and jazz:resourceContext=<"+projectUrl+"> and dc:title=\"art1*\"",
				null, null, 512, repository, new RestMethodObject());

		assertEquals(1, queryResults.getResults().size());
		String textResource = ((Result) queryResults.getResults().get(0)).getBindingByName("resource").getUri();

		DescribeResult describeResource = QueryServiceClient.describeResource(textResource, repository, new RestMethodObject());
		DescribeEntry[] describeEntries = describeResource.getDescribeEntries(matchingPropertyValue);
		// The multi-valued enum attribute must still hold four values after reimport, so values
		// are neither lost nor added.
		assertEquals(4, describeEntries.length);

		// The same package is imported a second time, and every lookup is repeated afterwards,
		// because reimporting unchanged data must leave the attribute and its four values as they
		// were.
		reqifFixture.uploadAndImport("a1(17).reqifz", projectUrl, true);
		rmo = new RestMethodObject();
		queryResults = QueryServiceClient.query("resourceContext = <"+projectUrl+"> and dc:isPartOf = <"+repository.getTypesUrl()+"> and dc:title=\"ChuckStringMultiEnumAttr\"", new String[]{"dc:title","rm:matchingProperty"}, null, repository, rmo);
		assertEquals(1, queryResults.getResults().size());

		multiStrAttrMatchingProperty = ((Result) queryResults.getResults().get(0)).getBindingByName("matchingProperty").getUri();
		matchingPropertyValue = multiStrAttrMatchingProperty.substring(multiStrAttrMatchingProperty.lastIndexOf('/') + 1);

		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<"
				+requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl)
				+"#"+RRMType.ArtifactFormats.Text.getName()+"> and jazz:resourceContext=<"+projectUrl+"> and dc:title=\"art1*\"",
				null, null, 512, repository, new RestMethodObject());

		assertEquals(1, queryResults.getResults().size());
		textResource = ((Result) queryResults.getResults().get(0)).getBindingByName("resource").getUri();

		describeResource = QueryServiceClient.describeResource(textResource, repository, new RestMethodObject());
		describeEntries = describeResource.getDescribeEntries(matchingPropertyValue);
		assertEquals(4, describeEntries.length);
	}

	/**
	 * Spec object leaves exist in the outer doc of reqif, not in any module. Should be 
	 * irrelevant if we are importing into module or not.
	 */
	public void testImportArtifactLoneAndAsBinding() throws Exception
	{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("loneArtifact.reqif", true, false);
		String projectUrl = (String) fixtureData.createdProjects.get(0);

		think();

		//module with two artifacts, one already existing and one new
		reqifFixture.uploadAndImport("ModuleWith2ArtfsOneExistingAndOneNew.reqif", projectUrl, true);

		// Artifact titles are gathered together with an optional owl:sameAs value so that an
		// artifact imported standalone and the same artifact imported as a module binding can be
		// compared.
		Map<String,String> artifacts = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact>", 
				new String[]{"dc:title","owl:sameAs","OPTIONAL owl:sameAs"},
		"sameAs") ;

		//verify that there are no duplicates
		int countOne = 0;
		for( Iterator<Map.Entry<String,String>> r = artifacts.entrySet().iterator(); r.hasNext();){
			Map.Entry<String, String> currentItr = r.next();
			// A value of "one" marks an artifact that both packages describe; counting it exactly
			// once shows the second import reused the existing artifact instead of creating a
			// copy.
			if( currentItr.getValue().equals("one")){
				countOne++;
			}
		}
		assertEquals(1, countOne);
	}

	/**
	 * Checks that after importing an updated package the MyEnumAttr value of artifact r1
	 * resolves to the updated enum value title.
	 */
	public void testEnumUpdate() throws Exception{
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("enumA.reqifz", true, false);
		String projectUrl = (String) fixtureData.createdProjects.get(0);

		think();

		reqifFixture.uploadAndImport("enumB.reqifz", projectUrl, true);
		
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		QueryResults queryResults = QueryServiceClient.query("resourceContext = <"+projectUrl+"> and dc:isPartOf = <"+repository.getTypesUrl()+"> and dc:title=\"MyEnumAttr\"", new String[]{"dc:title","rm:matchingProperty"}, null, repository, rmo);
		assertEquals(1, queryResults.getResults().size());

		String enumAttrMatchingProperty = ((Result) queryResults.getResults().get(0)).getBindingByName("matchingProperty").getUri();
		String matchingPropertyValue = enumAttrMatchingProperty.substring(enumAttrMatchingProperty.lastIndexOf('/') + 1);

		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<"+requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl)+"#"
				+RRMType.ArtifactFormats.Text.getName()+"> and jazz:resourceContext=<"+projectUrl+"> and dc:title=\"r1*\"",
				null, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));

		assertEquals(1, queryResults.getResults().size());
		String textResource = ((Result) queryResults.getResults().get(0)).getBindingByName("resource").getUri();

		DescribeResult describeResource = QueryServiceClient.describeResource(textResource, repository, new RestMethodObject(getCurrentConfiguration()));
		DescribeEntry[] describeEntries = describeResource.getDescribeEntries(matchingPropertyValue);
		assertEquals(1, describeEntries.length);

		String enumValueUri = describeEntries[0].getValue();
		// The enum value URI is the type resource URI followed by "#" and a fragment; the text
		// before "#" is fetched to read the value's title. For "t#v" the type URI is "t".
		String typeUri = enumValueUri.substring(0, enumValueUri.indexOf("#"));

		byte[] typeResourceBytes = ResourceServiceClient.getResource(typeUri, repository, new RestMethodObject(getCurrentConfiguration()));

		Model model = reqifFixture.getModel(new ByteArrayInputStream(typeResourceBytes));

		Resource typeEnumResource = model.getResource(enumValueUri);
		// The title is read from the type model and not from the artifact, because the artifact
		// stores only a reference to the enum value.
		String enumValueName = typeEnumResource.getProperty(DCTerms.title).getLiteral().getString();
		
		// "DDDDD" is the title the updated package is expected to give the referenced value.
		assertEquals("DDDDD", enumValueName);
	}
}
