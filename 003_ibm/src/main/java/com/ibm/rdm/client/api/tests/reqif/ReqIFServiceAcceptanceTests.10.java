package com.ibm.rdm.client.api.tests.reqif;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.requirements.RequirementFixture;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acceptance tests for ReqIF import and export against a live repository. The fixtures create a
 * fresh project for each import, so the counts asserted below assume nothing else exists in that
 * project.
 */
public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {

    /**
     * Shared with ReqIFFixture so files read directly with TestDataHelper come from the same
     * folder the fixture imports from.
     */
    private static final String REQIF_DATA_DIR = ReqIFFixture.REQIF_DATA_DIR;	
    
    /**
     * Starts as null, so every test dereferencing it needs it assigned before running.
     */
    ExtendedReqIFFixture reqifFixture = null;
	private RequirementFixture requirementsFixture;
	
	/*
	 * Foreign attribute names through an import and export round trip
	 */
	public void testCommonAttributesForeignNames() throws Exception {
		// Imports the reference package into a new project and exports it again. Index 0 of each
		// list is the only project and package made by this call.
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackageThenExportPackage("TC1100_E0000_S10_Reference.reqif");
		ReqIfPackage returnedPackage = returnData.reqIFPackages.get(0);
		String projURI = returnData.createdProjects.get(0);
	    // The trailing * in the title matches any type attribute whose name starts with Foreign,
	    // and the project context limits it to the new project.
	    String query = "dc:isPartOf=<"+repository.getTypesUrl()+"> and jazz:resourceContext=<" + projURI + "> and dc:title=\"Foreign*\"";
		String[] selectList = new String[] { "dc:title", "rm:matchingProperty"};
	    QueryResults queryResults = QueryServiceClient.query(query, selectList, null, 10, repository, new RestMethodObject(getCurrentConfiguration()));		
	    // Exactly four Foreign attributes are expected. A different count in the reference file
	    // means this number has to change too.
	    assertTrue(queryResults.getTotalResults() ==4);
	    List<Result> results = queryResults.getResults();	    
	    String foreignCreatedByMatchingProperty = null;
	    for (Result result : results) {
	    	String name = result.getBindingByName("title").getLiteral().getContent();
	    	if (name.equals("ForeignCreatedBy")) {
	    		// If several results are titled ForeignCreatedBy, the last one wins. If none
	    		// match, the variable stays null and the substring below throws.
	    		foreignCreatedByMatchingProperty = result.getBindingByName("matchingProperty").getUri();
	    		
	    	}
	    }
	    // Keeps the text after the last slash of the property URI. For example, a URI ending in
	    // /abc yields abc, which then serves as both the select name and the binding name.
	    String matchingPropertyValue = foreignCreatedByMatchingProperty.substring(foreignCreatedByMatchingProperty.lastIndexOf('/')+1);
	    
	    String typeUri = RRMRequirements.artifactType;
	    query = "rdf:type=<"+typeUri+"> and jazz:resourceContext=<"+projURI+"> "+
	    " and dc:title=\"Obj1.1.1*\"";

	    // The attUri prefix is bound to the attribute URI namespace, so "attUri:" plus the last
	    // path segment selects that property's value. The result limit is 1.
	    queryResults = QueryServiceClient.query(null, query, new String[] { "attUri:"+matchingPropertyValue }, new String[] { "attUri=http://www.ibm.com/xmlns/rdm/attributeuris/"}, 1, repository, new RestMethodObject(getCurrentConfiguration()));
	    assertEquals("Should only have one query result", 1, queryResults.getResults().size());
	    // The value given to ForeignCreatedBy in the reference file has to reach the imported
	    // artifact under the matching property.
	    assertEquals("Fulanito", queryResults.getResults().get(0).getBindingByName(matchingPropertyValue).getLiteral().getContent());
	    boolean foundDNGExportedReqifForeign = false;	    
	    boolean foundOrignatingForignVals = false;	    
	    SpecObjectType rootSpecObjectTypeByIdentifier = returnedPackage.getSpecObjectTypeByIdentifier("ID_TC1100_SpecObjectType");
		for (AttributeDefinition attributeDefinition: rootSpecObjectTypeByIdentifier.getAttributeDefinitions()){
			String longName = attributeDefinition.getLongName();
			// The export is expected to carry the foreign attributes under a ReqIF.Foreign prefix.
			// Because "ReqIF.Foreign..." does not start with "Foreign", the two checks are
			// independent.
			if (longName.startsWith("ReqIF.Foreign")) {
				foundDNGExportedReqifForeign = true;				
			}
			if (longName.startsWith("Foreign")) {
				foundOrignatingForignVals = true;				
			}			
		}
		assertTrue(foundDNGExportedReqifForeign);
		// No attribute definition may keep its original Foreign name after the round trip.
		assertFalse(foundOrignatingForignVals);
		
		SpecObject specOBject1 = returnedPackage.getSpecObjectByIdentifier("ID_TC1100_SpecObject1");
		ArrayList<SpecObjectValue> specObjectValues = specOBject1.getSpecObjectValues();
		boolean foundReqifForeignVal = false;	    
		for (SpecObjectValue specObjectValue : specObjectValues) {
			// "Fulanito".equals avoids a NullPointerException when a value is null.
			if ("Fulanito".equals(specObjectValue.getValue())) {
				foundReqifForeignVal = true;
			}
		}
		// The foreign value must not show up as a plain value on the exported spec object.
		assertFalse(foundReqifForeignVal);
	}

	
	/**
	 * This test checks that we generate errors if there is no matching attribute definition
	 * 
	 * @throws Exception
	 */
    @MigrationAnnotation
    @AcceptanceTest
	public void ditestModuleValidation() throws Exception {
		// The two false flags are passed as-is. The invalid file is expected to import nothing
		// into the new project.
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("RequirementsWithInvalidAttribute.reqif",
				false, false);		
		String projUri = returnData.createdProjects.get(0);
		String reqifPackageMetadataUri = returnData.reqIFPackageMetadatas.get(0);
		
		// For sanity let's query to make sure that we don't have anything in our project
		QueryResults results = QueryServiceClient.query(
				"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projUri + ">", null, null, 512,
				repository, createProjectContextRMO(projUri)); // types:Artifact query

		// The failed import must leave the project empty.
		assertEquals(0, results.getResults().size());

		String report = getReport(reqifPackageMetadataUri, reqifFixture);
		// The module identifier has to match the one inside
		// RequirementsWithInvalidAttribute.reqif.
		assertTrue(report, report.contains("Error importing Artifact into module rmf-b64d2ea1-e2bc-43e7-8b06-5fc39f70f9c0"));
		// The trailing space keeps the match on the message code followed by its text, not a
		// longer code that starts the same way.
		assertTrue(report, report.contains("CRRRS8663E ")); // An error message		

		// Test that we detect bogus resource URIs
		String doesNotExistUrl = repository.getUrl().toString();
		// Makes sure there is exactly one slash before "resources/" whether or not the repository
		// URL already ends with one.
		if (!doesNotExistUrl.endsWith("/")) {
			doesNotExistUrl = doesNotExistUrl + "/";
		}
		// Built from the repository URL because the report is expected to echo the unresolved
		// resource URI from the file under this server's base.
		doesNotExistUrl = (doesNotExistUrl + "resources/rmf-b9eb63e7-8764-4040-b8b9-3053a9db0b20DOESNOTEXIST");
		assertTrue("Does not contain expectedUrl: " + doesNotExistUrl + "\n"+ report,
				report.contains(doesNotExistUrl));

		// Now test that we can import a valid file without errors
		returnData = reqifFixture.createProjectAndImportPackage("DNG-demo-roundtrip1.reqifz",
				false, false);		
		projUri = returnData.createdProjects.get(0);
		reqifPackageMetadataUri = returnData.reqIFPackageMetadatas.get(0);
		// A valid package imported into a second project must report no errors.
		assertNoErrorsInReport(reqifPackageMetadataUri, reqifFixture);
		results = QueryServiceClient.query(
				"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projUri + ">", null, null, 512,
				repository, createProjectContextRMO(projUri)); // types:Artifact

		// More than one artifact proves the valid import actually created content before the
		// invalid file is imported on top of it.
		assertTrue(results.getResults().size() > 1);
		
		// Lastly import the invalid file into that project and check that the errors are reported again
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "RequirementsWithInvalidAttribute.reqif");
		// Targets the existing project, so the invalid import runs against a populated project
		// rather than an empty one.
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, projUri);
		// Applies the test's migration mode to this manual upload, as the fixture applies it to
		// its own imports.
		configModel.setIsMigration(isMigration);
		
		String secondUploadReqifPackageMetadata = reqifFixture.uploadAndImport(reqIfZip, "RequirementsWithInvalidAttribute.reqif",
				reqifFixture.getMimeTypeFromFileExtension("RequirementsWithInvalidAttribute.reqif"),
				configModel, projUri, false);
		assertNotNull(secondUploadReqifPackageMetadata);		
		report = getReport(secondUploadReqifPackageMetadata,reqifFixture);		
		// The lowercase "artifact" differs from the earlier check. That phrasing is expected when
		// importing into an existing project.
		assertTrue(report, report.contains("Error importing artifact"));
		assertTrue("Did not contain the expected error string CRRRS8663E: "+ report,report.contains("CRRRS8663E "));
		assertTrue("Does not contain expectedUrl: " + doesNotExistUrl + "\n"+ report,
				report.contains(doesNotExistUrl));		
	}
    /**
     * Delete the module and recreate it from the ReqIFZ file
     */
    @AcceptanceTest
    public void testDeleteAndRecreateModule() throws Exception {
    	// Creates the project and imports the module with the flags passed as-is.
    	ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("mod1_initial.reqifz", true, false);
    	String projectUrl = returnData.createdProjects.get(0);
    	// Gives the server time to index the import before querying.
    	think();
    	// Module format URIs are project-specific, so the format type is resolved through the
    	// project's same-as type first.
    	QueryResults results = QueryServiceClient.query(
    			"rmTypes:ArtifactFormat=<"
    					+ requirementsFixture.getSameAsTypeUrl(
    							RRMType.WellKnownTypes.Format.getURI(), repository,
    							projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()
    							+ ">", null, null, 512, repository, createProjectContextRMO(projectUrl));
    	assertEquals(1, results.getResults().size());
    	// This URI is kept so the later re-import can be checked to reuse it.
    	String moduleUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	
    	RestResponse response = deleteResource(moduleUri, repository,
    			projectUrl);
    	assertEquals(200, response.getResponseCode());	
    	// The pause lets the deletion show up in both resource lookups and queries before the
    	// checks that follow.
    	thinkPlus(5000);
    	// Check that the deleted module is now invalid
    	RestMethodObject getModule = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(moduleUri, repository,
    			getModule);
    	// A deleted resource answers 410 Gone, not 404, which shows the server remembers the URI.
    	assertEquals(410, getModule.getResponseCode());

		results = QueryServiceClient.query(
    			"rmTypes:ArtifactFormat=<"
    					+ requirementsFixture.getSameAsTypeUrl(
    							RRMType.WellKnownTypes.Format.getURI(), repository,
    							projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()
    							+ ">", null, null, 512, repository, createProjectContextRMO(projectUrl));
    	assertEquals(0, results.getResults().size());
    	
    	// Recreate the module
		reqifFixture.uploadAndImport("mod1_initial.reqifz", projectUrl, true);    	  			
    	think();
    	
    	// get the module using the old URL
		getModule = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(moduleUri, repository,
    			getModule);
    	// The module is back
    	assertEquals(200, getModule.getResponseCode());
    	
    	// query for the module again to double-check that the URL is the same
		results = QueryServiceClient.query(
    			"rmTypes:ArtifactFormat=<"
    					+ requirementsFixture.getSameAsTypeUrl(
    							RRMType.WellKnownTypes.Format.getURI(), repository,
    							projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()
    							+ ">", new String[] {"dc:title"}, null, 512, repository, createProjectContextRMO(projectUrl));
    	assertEquals(1, results.getResults().size());
    	String newModuleUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	// The module URI must be the same as before the delete.
    	assertTrue(moduleUri.equals(newModuleUri));
    	String title = results.getResults().get(0).getBindingByName("title").getLiteral().getContent();
    	assertEquals("mod1", title); // also check that the title of the recreated module is the same as that of the deleted module
    }
    
    /**
     * Delete an artifact from a module and add it back in
     */
    @AcceptanceTest
    public void testDeleteAndRecreateModuleArtifact() throws Exception {
    	// Deletes only the module artifact and leaves the bound artifact alone.
    	deleteModuleArtifact(true, false);
    }
    
    /**
     * Delete the module artifact and the bound artifact and recreate them.
     */
    @AcceptanceTest
    public void testDeleteAndRecreateModuleAndBoundArtifact() throws Exception {
    	// Deletes both the module artifact and its bound artifact.
    	deleteModuleArtifact(true, true);
    }
    
    /**
     * Do the work of deleteing a bound Artifact and/or a Module Artifact
     * @param deleteModuleArtifact should the ModuleArtifact be deleted
     * @param deleteBoundArtifact should the bound artifact be deleted
     * @throws Exception
     */
    protected void deleteModuleArtifact(boolean deleteModuleArtifact, boolean deleteBoundArtifact) throws Exception {
    	// The package is expected to hold one module with one artifact. The assertions below
    	// depend on that.
    	ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("mod1_initial.reqifz", true, false);
    	String projectUrl = returnData.createdProjects.get(0);
    	think();
    	// Query for the module
    	QueryResults results = QueryServiceClient.query(
    			"rmTypes:ArtifactFormat=<"
    					+ requirementsFixture.getSameAsTypeUrl(
    							RRMType.WellKnownTypes.Format.getURI(), repository,
    							projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()
    							+ ">", null, null, 512, repository, createProjectContextRMO(projectUrl));
    	assertEquals(1, results.getResults().size());
    	// get the module
    	String moduleUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	// get the artifacts in the module
    	results = QueryServiceClient.query(
    			"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projectUrl + ">" + " and rm:module=<" + moduleUri + ">", new String[] {"rm:boundIdentifier","rm:boundArtifact"}, null, 512, repository, createProjectContextRMO(projectUrl)); // types:Artifact query
    	// there should be a single artifact
    	assertEquals(1, results.getResults().size());
    	// get artifact's uri
    	String moduleArtifactUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	// The bound identifier and URI are taken before any deletion so the restored artifact can
    	// be compared against them.
    	String boundArtifactIdentifier = results.getResults().get(0).getBindingByName("boundIdentifier").getLiteral().getContent();
      	String boundArtifactUri = results.getResults().get(0).getBindingByName("boundArtifact").getUri();

    	// delete the artifact 
    	if (deleteModuleArtifact) { 
    		// The module artifact is deleted first, before its bound artifact.
    		RestResponse response = deleteResource(moduleArtifactUri, repository,
    				projectUrl);
    		assertEquals(200, response.getResponseCode());
    		thinkPlus(5000);
    	}
    	// delete the bound artifact 
    	if (deleteBoundArtifact) { 
    		RestResponse boundResponse = deleteResource(boundArtifactUri, repository,
    				projectUrl);
    		assertEquals(200, boundResponse.getResponseCode());
    		thinkPlus(5000);
    	}


    	// Check that the deleted ModuleArtifact is now invalid
    	RestMethodObject getModuleArtifact = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(moduleArtifactUri, repository,
    			getModuleArtifact);
    	// Each resource is expected to be Gone only if it was deleted. Otherwise it must still
    	// answer 200.
    	if (deleteModuleArtifact) { 
    		assertEquals(410, getModuleArtifact.getResponseCode());
    	} else {
    		assertEquals(200, getModuleArtifact.getResponseCode());    		
    	}
    	
    	// Check that the deleted bound artifact is now invalid
    	getModuleArtifact = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(boundArtifactUri, repository,
    			getModuleArtifact);
    	if (deleteBoundArtifact) { 
    		assertEquals(410, getModuleArtifact.getResponseCode());
    	} else {
    		assertEquals(200, getModuleArtifact.getResponseCode());    		
    	}

    	// query again and get no artifacts back
    	results = QueryServiceClient.query(
    			"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projectUrl + ">" + " and rm:module=<" + moduleUri + ">", null, null, 512, repository, createProjectContextRMO(projectUrl)); // types:Artifact query
    	// The module membership count is checked only when the module artifact was deleted. If
    	// only the bound artifact is removed, the count is not asserted.
    	if (deleteModuleArtifact) { 
    		assertEquals(0, results.getResults().size());
    	}
    	
    	// Recreate the module
		reqifFixture.uploadAndImport("mod1_initial.reqifz", projectUrl, true);
    	  		
    	
    	think();
    	
    	// get the module artifact using the old URL
		getModuleArtifact = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(moduleArtifactUri, repository,
    			getModuleArtifact);
    	// The module artifact is back
    	assertEquals(200, getModuleArtifact.getResponseCode());
    	
    	// query for the module artifacts again to double-check that the URL is the same
		results = QueryServiceClient.query(
    			"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projectUrl + ">" + " and rm:module=<" + moduleUri + ">", new String[] {"rm:boundIdentifier","rm:boundArtifact"}, null, 512, repository, createProjectContextRMO(projectUrl)); // types:Artifact
    	assertEquals(1, results.getResults().size());
    	String newModuleArtifactUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	assertTrue(moduleArtifactUri.equals(newModuleArtifactUri));
    	// check that the bound artifact is also the same
    	String newBoundArtifactIdentifier = results.getResults().get(0).getBindingByName("boundIdentifier").getLiteral().getContent();
      	String newBoundArtifactUri = results.getResults().get(0).getBindingByName("boundArtifact").getUri();
      	// Both the bound artifact URI and its identifier must survive the delete and re-import
      	// unchanged.
      	assertTrue(boundArtifactUri.equals(newBoundArtifactUri));
      	assertTrue(boundArtifactIdentifier.equals(newBoundArtifactIdentifier));
    }

    /**
     * Delete the DOORS module artifact and bound artifact and recreate them from the ReqIF file
     */
    @AcceptanceTest
    public void testDeleteAndRecreateDOORSModuleAndBoundArtifact() throws Exception {
    	// With the parameter order (deleteModule, deleteModuleArtifact, deleteBoundArtifact), this
    	// deletes the module artifact and the bound artifact but keeps the module.
    	deleteDOORSModuleArtifact(false, true, true);
    }
    
    /**
     * Delete the DOORS module and recreate it from the ReqIF file
     */
    public void testDeleteAndRecreateDOORSModule() throws Exception {
    	// Deletes only the DOORS module.
    	deleteDOORSModuleArtifact(true, false, false);
    }
    
    /**
     * Do the work of deleting a DOORS module and/or a bound Artifact and/or a Module Artifact
     * If deleteModule then delete the DOORS module.
     * If deleteBoundArtifact then delete the bound artifact .
     * If deleteModuleArtifact then delete the module artifact
     * If none of them is set then just reimport the module 
     * @param deleteModuleArtifact should the ModuleArtifact be deleted
     * @param deleteBoundArtifact should the bound artifact be deleted
     * @param deleteModule should the module be deleted
     * @throws Exception
     */
    protected void deleteDOORSModuleArtifact(boolean deleteModule, boolean deleteModuleArtifact, boolean deleteBoundArtifact) throws Exception {
    	// The DOORS file is expected to produce one module with one artifact, as the counts below
    	// assume.
    	ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("DOORS/DOORS9_5_2_0SimpleModuleOneArtifact.reqif", true, false);
    	String projectUrl = returnData.createdProjects.get(0);
    	think();
    	// Query for the module
    	QueryResults results = QueryServiceClient.query(
    			"rmTypes:ArtifactFormat=<"
    					+ requirementsFixture.getSameAsTypeUrl(
    							RRMType.WellKnownTypes.Format.getURI(), repository,
    							projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()
    							+ ">", null, null, 512, repository, createProjectContextRMO(projectUrl));
    	assertEquals(1, results.getResults().size());
    	// get the module
    	String moduleUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	// get the artifacts in the module
    	results = QueryServiceClient.query(
    			"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projectUrl + ">" + " and rm:module=<" + moduleUri + ">", new String[] {"rm:boundIdentifier","rm:boundArtifact"}, null, 512, repository, createProjectContextRMO(projectUrl)); // types:Artifact query
    	// there should be a single artifact
    	assertEquals(1, results.getResults().size());
    	// get artifact's uri
    	String moduleArtifactUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	String boundArtifactIdentifier = results.getResults().get(0).getBindingByName("boundIdentifier").getLiteral().getContent();
      	String boundArtifactUri = results.getResults().get(0).getBindingByName("boundArtifact").getUri();

    	// delete the artifact 
    	if (deleteModuleArtifact) { 
    		RestResponse response = deleteResource(moduleArtifactUri, repository,
    				projectUrl);
    		assertEquals(200, response.getResponseCode());
    		thinkPlus(5000);
    	}
    	// delete the bound artifact 
    	if (deleteBoundArtifact) { 
    		RestResponse boundResponse = deleteResource(boundArtifactUri, repository,
    				projectUrl);
    		assertEquals(200, boundResponse.getResponseCode());
    		thinkPlus(5000);
    	}
    	// delete the module
    	if (deleteModule) { 
    		// The module is deleted last, after any artifact deletions.
    		RestResponse moduleResponse = deleteResource(moduleUri, repository,
    				projectUrl);
    		assertEquals(200, moduleResponse.getResponseCode());
    		thinkPlus(5000);
    	}
    	
    	// Check that the deleted ModuleArtifact is now invalid
    	RestMethodObject getModuleArtifact = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(moduleArtifactUri, repository,
    			getModuleArtifact);
    	// Deleting the module is expected to make its module artifacts Gone as well.
    	if (deleteModuleArtifact || deleteModule) { 
    		assertEquals(410, getModuleArtifact.getResponseCode());
    	} else {
    		assertEquals(200, getModuleArtifact.getResponseCode());    		
    	}
    	
    	// Check that the deleted bound artifact is now invalid
    	getModuleArtifact = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(boundArtifactUri, repository,
    			getModuleArtifact);
    	// The bound artifact is checked only against its own flag. Deleting the module alone must
    	// leave it returning 200.
    	if (deleteBoundArtifact) { 
    		assertEquals(410, getModuleArtifact.getResponseCode());
    	} else {
    		assertEquals(200, getModuleArtifact.getResponseCode());    		
    	}
    	 
    	// Check again that the module artifact is gone along with the deleted DOORS module
    	if (deleteModule) {
    		getModuleArtifact = createProjectContextRMO(projectUrl);
    		ResourceServiceClient.getResource(moduleArtifactUri, repository,
    				getModuleArtifact);
    		assertEquals(410, getModuleArtifact.getResponseCode());
    	}

    	// query again and get no artifacts back
    	results = QueryServiceClient.query(
    			"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projectUrl + ">" + " and rm:module=<" + moduleUri + ">", null, null, 512, repository, createProjectContextRMO(projectUrl)); // types:Artifact query
    	// With either the module or the module artifact deleted, the module query must return no
    	// members.
    	if (deleteModuleArtifact || deleteModule) { 
    		assertEquals(0, results.getResults().size());
    	}
    	
    	// Recreate the module
		reqifFixture.uploadAndImport("DOORS/DOORS9_5_2_0SimpleModuleOneArtifact.reqif", projectUrl, true);
    	  		
    	
    	think();
    	
    	// get the module artifact using the old URL
		getModuleArtifact = createProjectContextRMO(projectUrl);
    	ResourceServiceClient.getResource(moduleArtifactUri, repository,
    			getModuleArtifact);
    	// The module artifact is back
    	assertEquals(200, getModuleArtifact.getResponseCode());
    	
    	// query for the module artifacts again to double-check that the URL is the same
		results = QueryServiceClient.query(
    			"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projectUrl + ">" + " and rm:module=<" + moduleUri + ">", new String[] {"rm:boundIdentifier","rm:boundArtifact"}, null, 512, repository, createProjectContextRMO(projectUrl)); // types:Artifact
    	assertEquals(1, results.getResults().size());
    	String newModuleArtifactUri = results.getResults().get(0).getBindingByName("resource").getUri();
    	assertTrue(moduleArtifactUri.equals(newModuleArtifactUri));
    	// check that the bound artifact is also the same
    	String newBoundArtifactIdentifier = results.getResults().get(0).getBindingByName("boundIdentifier").getLiteral().getContent();
      	String newBoundArtifactUri = results.getResults().get(0).getBindingByName("boundArtifact").getUri();
      	assertTrue(boundArtifactUri.equals(newBoundArtifactUri));
      	assertTrue(boundArtifactIdentifier.equals(newBoundArtifactIdentifier));
    }

	/**
	 * Returns the resource URI of the first result whose title equals tagName, or null when none
	 * match. A result without a title would throw here.
	 */
	private String getTagUriForName(List<Result> results, String tagName) {
		for (Result result : results) {
			String title = result.getString("title");
			if (title.equals(tagName)) {
				return result.getUri("resource");
			}
		}
		return null;
	}
}
