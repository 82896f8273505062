/*
 * Acceptance tests that check whether an attribute definition named ReusedAttrDef, carried by two
 * module types, ends up as one shared attribute type after ReqIF import into an empty project.
 * Each test builds a templated home project and an empty away project through the ReqIF fixture,
 * exports module types chosen by title, and asserts that the export and import reports hold no
 * errors. It then reads the imported artifacts' types through the type fixture. One helper scans
 * an exported package by long name, and the other fetches a type's attributes one by one until a
 * title matches. Each test ends by comparing the URLs of the two attribute types found.
 */
package com.ibm.rdm.client.api.tests.reqif;

import com.ibm.rdm.client.api.tests.fixture.ITypeFixture;
import com.ibm.rdm.client.api.tests.fixture.TypeFixture;
import com.ibm.rdm.client.api.tests.fixture.expectation.Expectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.types.ObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReqIfReuseTests extends ReqIfAcceptanceTestCase 
{
	/**
	 * Built in the constructor with this test instance, as is typeFixture, so both are ready
	 * before any test method runs.
	 */
	private ExtendedReqIFFixture fixture = null;
	public ITypeFixture typeFixture = null;
	
	/**
	 * Lists 200 as the only accepted status and is passed to every type lookup in this class.
	 */
	static StatusCodeExpectation EXPECT_OK = new StatusCodeExpectation(new int[] {200});

	public ReqIfReuseTests(String name) 
	{
		super(name);
		fixture = new ExtendedReqIFFixture(this);
		typeFixture = new TypeFixture(this);		
	}
	
	/**
	 * Walks every spec object type in the package and collects each attribute definition whose
	 * long name equals attrDefName exactly, in iteration order. The same name on two types yields
	 * two entries, not one. The result is an empty list when nothing matches.
	 */
	public List<AttributeDefinition> findAttributeDefinitionsInPackage(ReqIfPackage reqIfPackage, String attrDefName) 
	{
		List<AttributeDefinition> attrDefs = new ArrayList<AttributeDefinition>();
		
		Collection<SpecObjectType> specObjectTypes = reqIfPackage.getSpecObjectTypes();
		for(SpecObjectType specObjectType : specObjectTypes)
		{
			for(AttributeDefinition attrDef : specObjectType.getAttributeDefinitions())
			{
				if (attrDef.getLongName().equals(attrDefName))
				{
					attrDefs.add(attrDef);
				}
			}
		}
		
		return attrDefs;
	}
	
	/**
	 * Each entry of getHasAttributes is fetched from the server as its own object type, one
	 * request per attribute, until the first whose title equals attrDefName. For example, with
	 * attributes [x, y, z] where y matches, two requests are made and y's type is returned. The
	 * result is null when objectType is null or no title matches.
	 */
	public ObjectType findAttributeDefinitionOnType(String projectUrl, String configuration, ObjectType objectType, String attrDefName) throws Exception
	{
		ObjectType attributeType = null;
		
		if (objectType != null)
		{
			for(String attribute : objectType.getHasAttributes())
			{
				ObjectType attributeDefinition = typeFixture.getObjectType(projectUrl, configuration, attribute, new Expectation[] {EXPECT_OK});
				
				if (attributeDefinition.getTitle().equals(attrDefName))
				{
					attributeType = attributeDefinition;
					// Stops at the first match, so a second attribute with the same title is never
					// fetched.
					break;
				}
			}
		}
		
		return attributeType;
	}
	
	// export both module types in a single reqif package
	// import into an empty project
	// validate that the attribute definition was reused by both types
	public void testAttributeDefinitionReuse_reuseInSingleImport() throws Exception
	{
		// create project with templates
		ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
		// Starting empty means any ReusedAttrDef found later can only have come from the import.
		ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
		// Every type read in the away project below uses this one configuration.
		String awayProjectConfiguration = getDefaultConfiguration(awayProject.projectUrl);
		
		// export single reqif package
		List<String> artifactList = new ArrayList<String>();
		
		artifactList.add("Module_Type_REUSE_A");
		artifactList.add("Module_Type_REUSE_B");

		// The titles are resolved to artifact URLs in the home project before the definition is
		// generated.
		ReqIFDefinition homeDefinition = this.fixture.generateReqIFDefinition(artifactUrlsFromTitles(this.fixture, artifactList, homeProject.projectUrl));
		
		String homePackageUri = this.fixture.exportPackage(homeDefinition, homeProject.projectUrl);
		assertNoErrorsInReport(homePackageUri, this.fixture);
		ReqIfPackage exportedPackage = this.fixture.getReqIfPackageClassFromExportedPackage(homePackageUri, homeProject.projectUrl);
		
		List<AttributeDefinition> attributeDefinitions = findAttributeDefinitionsInPackage(exportedPackage, "ReusedAttrDef");
		
		//Validate 2 AttributeDefinitions exported on the package
		assertTrue((attributeDefinitions.size()==2));
		
		// Two distinct identifiers show that the package carries two separate definitions. Any
		// sharing seen after import must therefore be done by the importer merging them.
		assertFalse((attributeDefinitions.get(0).getIdentifier().equals(attributeDefinitions.get(1).getIdentifier())));
		
		// import away
		String awayImportUri = this.fixture.downloadPackageAndImport(homePackageUri, homeProject.projectUrl, awayProject.projectUrl, false);
		assertNoErrorsInReport(awayImportUri, this.fixture);
		
		// validate if we reused the attrdef
		Artifact moduleReuseA = this.fixture.getArtifact(awayProject.projectUrl, "Module_Type_REUSE_A");
		Artifact moduleReuseB = this.fixture.getArtifact(awayProject.projectUrl, "Module_Type_REUSE_B");
		
		// Only the first entry of each artifact's type list is read.
		ObjectType moduleReuseAType = typeFixture.getObjectType(awayProject.projectUrl, awayProjectConfiguration, moduleReuseA.getOfTypeList().get(0), new Expectation[] {EXPECT_OK});
		ObjectType moduleReuseBType = typeFixture.getObjectType(awayProject.projectUrl, awayProjectConfiguration, moduleReuseB.getOfTypeList().get(0), new Expectation[] {EXPECT_OK});
		
		// these should be the same
		ObjectType attrDefTypeA = findAttributeDefinitionOnType(awayProject.projectUrl, awayProjectConfiguration, moduleReuseAType, "ReusedAttrDef");
		ObjectType attrDefTypeB = findAttributeDefinitionOnType(awayProject.projectUrl, awayProjectConfiguration, moduleReuseBType, "ReusedAttrDef");
		
		// Both must be found before their URLs are compared, or the final check would throw
		// instead of failing.
		assertTrue((attrDefTypeA != null));
		assertTrue((attrDefTypeB != null));

		//these will share the same url if reused in the single import
		assertTrue((attrDefTypeA.getUrl().equals(attrDefTypeB.getUrl())));
	}
	
	
	// export the module types in 2 separate packages
	// import each package home -> away in turn
	// validate if we reused the attrdef
	public void testAttributeDefinitionReuse_reuseInSuccessiveImports() throws Exception
	{
		// create project with templates
		ReqIfProjectDescriptor homeProject = this.fixture.createTemplatedProject(1);
		// The away project starts empty, so the first import creates the attribute type that the
		// second import may reuse.
		ReqIfProjectDescriptor awayProject = this.fixture.createEmptyProject();
		String awayProjectConfiguration = getDefaultConfiguration(awayProject.projectUrl);
		
		
		List<String> artifactListPackage1 = new ArrayList<String>();
		List<String> artifactListPackage2 = new ArrayList<String>();
		
		// export first reqif package
		artifactListPackage1.add("Module_Type_REUSE_A");
		ReqIFDefinition homeDefinition = this.fixture.generateReqIFDefinition(artifactUrlsFromTitles(this.fixture, artifactListPackage1, homeProject.projectUrl));
		String homePackageUri = this.fixture.exportPackage(homeDefinition, homeProject.projectUrl);
		assertNoErrorsInReport(homePackageUri, this.fixture);
		// The parsed package is not kept, since this test makes no assertions on the exported
		// content.
		this.fixture.getReqIfPackageClassFromExportedPackage(homePackageUri, homeProject.projectUrl);
		
		// import home -> away
		String awayImportUri = this.fixture.downloadPackageAndImport(homePackageUri, homeProject.projectUrl, awayProject.projectUrl, false);
		assertNoErrorsInReport(awayImportUri, this.fixture);
		
		// export second reqif package and import home -> away
		artifactListPackage2.add("Module_Type_REUSE_B");
		ReqIFDefinition homeDefinition2 = this.fixture.generateReqIFDefinition(artifactUrlsFromTitles(this.fixture, artifactListPackage2, homeProject.projectUrl));
		String homePackageUri2 = this.fixture.exportPackage(homeDefinition2, homeProject.projectUrl);
		assertNoErrorsInReport(homePackageUri2, this.fixture);
		this.fixture.getReqIfPackageClassFromExportedPackage(homePackageUri, homeProject.projectUrl);
		// This second import goes into the same away project, which already holds type A and its
		// attribute. Reuse here means B is bound to that existing attribute type rather than a new
		// one.
		String awayImportUri2 = this.fixture.downloadPackageAndImport(homePackageUri2, homeProject.projectUrl, awayProject.projectUrl, false);
		assertNoErrorsInReport(awayImportUri2, this.fixture);
		
		// validate if we reused the attrdef
		Artifact moduleReuseA = this.fixture.getArtifact(awayProject.projectUrl, "Module_Type_REUSE_A");
		Artifact moduleReuseB = this.fixture.getArtifact(awayProject.projectUrl, "Module_Type_REUSE_B");
		
		// As in the single-import test, only the first type of each artifact is used.
		ObjectType moduleReuseAType = typeFixture.getObjectType(awayProject.projectUrl, awayProjectConfiguration, moduleReuseA.getOfTypeList().get(0), new Expectation[] {EXPECT_OK});
		ObjectType moduleReuseBType = typeFixture.getObjectType(awayProject.projectUrl, awayProjectConfiguration, moduleReuseB.getOfTypeList().get(0), new Expectation[] {EXPECT_OK});
		
		// these should be the same
		ObjectType attrDefTypeA = findAttributeDefinitionOnType(awayProject.projectUrl, awayProjectConfiguration, moduleReuseAType, "ReusedAttrDef");
		ObjectType attrDefTypeB = findAttributeDefinitionOnType(awayProject.projectUrl, awayProjectConfiguration, moduleReuseBType, "ReusedAttrDef");
		
		assertTrue((attrDefTypeA != null));
		assertTrue((attrDefTypeB != null));

		//these will share the same url if successfully reused
		assertTrue((attrDefTypeA.getUrl().equals(attrDefTypeB.getUrl())));
	}
}
