/*
 * Acceptance tests that check how glossary terms behave across version-controlled configurations.
 * Each test finds or creates named child workspaces under the configuration that was current at
 * setUp, switches the current configuration, and drives a GlossaryFixture bound to that
 * configuration through create, get, put, delete and terms-lookup calls. The tests then check
 * visibility between parent, child, sibling and changeset scopes, for example that a term created
 * in a child answers 410 when read from its parent. setUp records the starting configuration in a
 * field, and tearDown switches back to it whenever a test left another configuration current.
 * Calls to think and waitForQueryScopeEvent sit between writes and the reads or lookups that
 * depend on them.
 */
package com.ibm.rdm.client.api.tests.vvc;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.fixture.GlossaryFixture;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;

import java.util.Arrays;
import java.util.Map;

public class VVCGlossaryTests extends VVCTestCase {

	/**
	 * Name of the child workspace that all tests share. Each test calls getChildConfiguration
	 * before createChildConfiguration, so a later test reuses the workspace an earlier one created
	 * instead of making a second one with the same name.
	 */
	static final String glossaryTestWorkspace = "GlossaryTestWorkspace_f";
	/**
	 * Name of a grandchild workspace, created under glossaryTestWorkspace rather than under the
	 * starting configuration, for the parent/child visibility tests.
	 */
	static final String anotherChildWorkspace = "AnotherChildWorkspace_f"; 
	/**
	 * URL of the configuration that was current after base setup. Top-level workspaces are looked
	 * up beneath it, and tearDown restores it.
	 */
	private String configurationUrl = null;

	public VVCGlossaryTests(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Read after super.setUp() so that it records the configuration the base setup leaves
		// current.
		configurationUrl = getCurrentConfiguration();
	}

	@Override
	public void tearDown() throws Exception { 
		// The restore runs after super.tearDown(), and only when the current configuration differs
		// from the one recorded in setUp. Tests that never switch therefore skip the query-scope
		// wait.
		super.tearDown();
		//return to the original configuration
		if(!getCurrentConfiguration().equals(configurationUrl)){
			setCurrentConfiguration(configurationUrl);
			waitForQueryScopeEvent();
		}
	} 

	@AcceptanceTest
	public void testCreateAndDeleteGlossaryTermInAConfig() throws Exception {
		// The title is a stack-frame method name followed by System.currentTimeMillis(). Runs in
		// different milliseconds therefore get different titles, so startsWith lookups on the full
		// title do not match terms left by earlier runs.
		String generatedTermTitle = new StringBuilder(Thread.currentThread().getStackTrace()[2].getMethodName()).append(Long.toString(System.currentTimeMillis())).toString();
		
		// Find-or-create: a null result means no child with this name exists yet. Only a fresh
		// creation is followed by waitForQueryScopeEvent.
		String glossaryTestWorkspaceUrl = getChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
		if(glossaryTestWorkspaceUrl == null){			
			glossaryTestWorkspaceUrl = createChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
			this.waitForQueryScopeEvent();
		}
		assertNotNull(glossaryTestWorkspaceUrl);
		// Makes the workspace current before the fixture writes into it, so that the later lookup
		// runs in the same scope.
		setCurrentConfiguration(glossaryTestWorkspaceUrl);

		GlossaryFixture glossaryFixture = new GlossaryFixture(this.repository, this.getProject(), this, glossaryTestWorkspaceUrl);
		// Builds the RDF model for the new term from the generated title and a fixed description.
		// createGlossaryTerm posts it and returns the response headers as a map.
		Model createModel = glossaryFixture.createModel(false, false, generatedTermTitle, "my term desc", null);

		Map<String,String> glossaryTermResponseHeaderAttributes = glossaryFixture.createGlossaryTerm(createModel);
		// The Location header of the create response is the term's URI. Every later get, delete
		// and 410 check uses it.
		String glossaryTermUri = glossaryTermResponseHeaderAttributes.get("Location");
		assertNotNull(glossaryTermUri);
		
		// think receives the create response's X-Last-Modified-XSD value, so the reads below are
		// preceded by it.
		think(glossaryTermResponseHeaderAttributes.get("X-Last-Modified-XSD"), true, this.repository);
		
		// doGet loads the term into the fixture first. The no-argument doDelete used throughout
		// this class always follows a doGet on the same fixture.
		glossaryFixture.doGet(glossaryTermUri);
		glossaryFixture.doDelete();
		
		think(true);
		
		// After the delete, a startsWith lookup on the full unique title must return zero terms
		// and must not contain this term.
		Model termsResponseModel = glossaryFixture.executeTermsLookup("termMatch=startsWith", generatedTermTitle,null);
		GlossaryFixture.assertExpectedTermsCountInQueryResponse(termsResponseModel, 0);
		glossaryFixture.assertNotInQueryResponse(termsResponseModel);
		
		// The deleted term's URI must now answer 410 rather than 200.
		glossaryFixture.doGet(glossaryTermUri, 410);
		
	}

	@AcceptanceTest
	public void testCreateModifyAndDeleteGlossaryTermInAConfig() throws Exception {
		String generatedTermTitle = new StringBuilder(Thread.currentThread().getStackTrace()[2].getMethodName()).append(Long.toString(System.currentTimeMillis())).toString();
		
		String glossaryTestWorkspaceUrl = getChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
		if(glossaryTestWorkspaceUrl == null){			
			glossaryTestWorkspaceUrl = createChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
		}
		assertNotNull(glossaryTestWorkspaceUrl);
		setCurrentConfiguration(glossaryTestWorkspaceUrl);
		// Unlike the first test, this one waits for the query-scope event every time, after
		// switching, not only when the workspace was just created.
		this.waitForQueryScopeEvent();
		
		GlossaryFixture glossaryFixture = new GlossaryFixture(this.repository, this.getProject(), this, 
				glossaryTestWorkspaceUrl);
		Model createModel = glossaryFixture.createModel(false, false, generatedTermTitle, "my term desc", null);

		Map<String,String> glossaryTermResponseHeaderAttributes = glossaryFixture.createGlossaryTerm(createModel);
		String glossaryTermUri = glossaryTermResponseHeaderAttributes.get("Location");
		assertNotNull(glossaryTermUri);
		
		think(glossaryTermResponseHeaderAttributes.get("X-Last-Modified-XSD"), true, this.repository);
		
		glossaryFixture.doGet(glossaryTermUri);

		// The title is changed on the model loaded by the preceding doGet, then sent with doPut.
		// The term is fetched again before the delete.
		glossaryFixture.modifyTitle(generatedTermTitle+"_modified");
		glossaryFixture.doPut();
		
		think(true);		
		
		glossaryFixture.doGet(glossaryTermUri);
		glossaryFixture.doDelete();
		
		think(true);		
        
		Model termsResponseModel = glossaryFixture.executeTermsLookup("termMatch=startsWith", generatedTermTitle, null);
		GlossaryFixture.assertExpectedTermsCountInQueryResponse(termsResponseModel, 0);
		glossaryFixture.assertNotInQueryResponse(termsResponseModel);
		
		glossaryFixture.doGet(glossaryTermUri, 410);
		
	}
	
	@AcceptanceTest
	public void testCreateModifyTwiceGlossaryTermInAChangeset() throws Exception {
		// The term is created through a fixture bound to the workspace URL before any switch. The
		// changeset is then made from that workspace, and two renames are checked inside it.
		String generatedTermTitle = new StringBuilder(Thread.currentThread().getStackTrace()[2].getMethodName()).append(Long.toString(System.currentTimeMillis())).toString();

		String glossaryTestWorkspaceUrl = getChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
		if(glossaryTestWorkspaceUrl == null){			
			glossaryTestWorkspaceUrl = createChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
		}
		assertNotNull(glossaryTestWorkspaceUrl);
		
		GlossaryFixture glossaryFixture = new GlossaryFixture(this.repository, this.getProject(), this,
				glossaryTestWorkspaceUrl);
		Model createModel = glossaryFixture.createModel(false, false, generatedTermTitle, "my term desc", null);

		Map<String,String> glossaryTermResponseHeaderAttributes = glossaryFixture.createGlossaryTerm(createModel);
		String glossaryTermUri = glossaryTermResponseHeaderAttributes.get("Location");
		assertNotNull(glossaryTermUri);
		
		think(glossaryTermResponseHeaderAttributes.get("X-Last-Modified-XSD"), true, this.repository);
		
		// The changeset name carries a millisecond suffix, so each run creates a new changeset.
		String changesetName = new StringBuilder("testCreateModifyTwiceGlossaryTermInAChangeset changeset ").append(System.currentTimeMillis()).toString();
		String changesetUri = createChangeset(this.repository, glossaryTestWorkspaceUrl, changesetName);
		assertNotNull(changesetUri);
		 
		// The changeset becomes the current configuration, and a new fixture bound to the
		// changeset URI replaces the workspace one, so later reads and puts go to the changeset.
		setCurrentConfiguration(changesetUri);
		this.waitForQueryScopeEvent();
		
		glossaryFixture = new GlossaryFixture(this.repository, this.getProject(), this, 
				changesetUri);
		
		Model termsResponseModel = glossaryFixture.executeTermsLookup("termMatch=startsWith", generatedTermTitle, null);
		// The term created in the workspace before the changeset existed must be found exactly
		// once from within the changeset.
		GlossaryFixture.assertExpectedTermsCountInQueryResponse(termsResponseModel, 1); 
		glossaryFixture.doGet(glossaryTermUri);
		// Prefixing "aa" changes the title's start, so the next lookup can search by that short
		// prefix alone.
		glossaryFixture.modifyTitle("aa"+generatedTermTitle);
		glossaryFixture.doPut();
		
		think(true);
		
		// Expects exactly one match for the bare prefix "aa". The count holds only while no other
		// term visible in the changeset starts with "aa".
		termsResponseModel = glossaryFixture.executeTermsLookup("termMatch=startsWith", "aa", null);
		GlossaryFixture.assertExpectedTermsCountInQueryResponse(termsResponseModel, 1);

		glossaryFixture.doGet(glossaryTermUri);
		// The second rename replaces the "aa" prefix with "bb". The term is re-read first so the
		// put starts from the state left by the first put.
		glossaryFixture.modifyTitle("bb"+generatedTermTitle);
		glossaryFixture.doPut();
		
		think(true);
		
		termsResponseModel = glossaryFixture.executeTermsLookup("termMatch=startsWith", "bb", null);
		GlossaryFixture.assertExpectedTermsCountInQueryResponse(termsResponseModel, 1);
	}
	
	@AcceptanceTest
	public void testCreateGlossaryTermInAChildConfigIsNotVisibleInParentConfig() throws Exception {
		String generatedTermTitle = new StringBuilder(Thread.currentThread().getStackTrace()[2].getMethodName()).append(Long.toString(System.currentTimeMillis())).toString();
		String glossaryTestWorkspaceUrl = getChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
		if(glossaryTestWorkspaceUrl == null){			
			glossaryTestWorkspaceUrl = createChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
			this.waitForQueryScopeEvent();
		}
		assertNotNull(glossaryTestWorkspaceUrl);
		
		// The grandchild is looked up beneath the glossary workspace URL, not beneath the starting
		// configuration.
		String anotherChildWorkspaceUrl = getChildConfiguration(this.repository, glossaryTestWorkspaceUrl, anotherChildWorkspace);
		if(anotherChildWorkspaceUrl == null){			
			anotherChildWorkspaceUrl = createChildConfiguration(this.repository, glossaryTestWorkspaceUrl, anotherChildWorkspace);
			this.waitForQueryScopeEvent();
		}
		assertNotNull(anotherChildWorkspaceUrl);
		setCurrentConfiguration(anotherChildWorkspaceUrl);

		GlossaryFixture glossaryFixtureChildConfig = new GlossaryFixture(this.repository, this.getProject(), this, 
				anotherChildWorkspaceUrl);
		Model createModel = glossaryFixtureChildConfig.createModel(false, false, generatedTermTitle, "my term desc", null);

		Map<String,String> glossaryTermResponseHeaderAttributes = glossaryFixtureChildConfig.createGlossaryTerm(createModel);
		String glossaryTermUri = glossaryTermResponseHeaderAttributes.get("Location");
		assertNotNull(glossaryTermUri);
		
		think(glossaryTermResponseHeaderAttributes.get("X-Last-Modified-XSD"), true, this.repository);

		// Switches to the parent and builds a second fixture bound to its URL, so the get and
		// lookup are issued in the parent's scope.
		setCurrentConfiguration(glossaryTestWorkspaceUrl);
		GlossaryFixture glossaryFixtureParentConfig = new GlossaryFixture(this.repository, this.getProject(), this, 
				glossaryTestWorkspaceUrl);

		glossaryFixtureParentConfig.doGet(glossaryTermUri, 410);

		Model termsResponseModel = glossaryFixtureParentConfig.executeTermsLookup("termMatch=startsWith", generatedTermTitle, null);
		glossaryFixtureParentConfig.assertNotInQueryResponse(termsResponseModel);
		
		// Cleanup must happen in the configuration that holds the term, so the test switches back
		// to the grandchild and deletes through the fixture that created it.
		setCurrentConfiguration(anotherChildWorkspaceUrl);
		this.waitForQueryScopeEvent();

		glossaryFixtureChildConfig.doGet(glossaryTermUri);
		glossaryFixtureChildConfig.doDelete();
		
		think(true);
		
	}

	@AcceptanceTest
	public void testCreateGlossaryTermInParentConfigIsVisibleInChildConfig() throws Exception {
		String generatedTermTitle = new StringBuilder(Thread.currentThread().getStackTrace()[2].getMethodName()).append(Long.toString(System.currentTimeMillis())).toString();
		String glossaryTestWorkspaceUrl = getChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
		if(glossaryTestWorkspaceUrl == null){			
			glossaryTestWorkspaceUrl = createChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
			this.waitForQueryScopeEvent();
		}
		assertNotNull(glossaryTestWorkspaceUrl);

		String anotherChildWorkspaceUrl = getChildConfiguration(this.repository, glossaryTestWorkspaceUrl, anotherChildWorkspace);
		if(anotherChildWorkspaceUrl == null){			
			anotherChildWorkspaceUrl = createChildConfiguration(this.repository, glossaryTestWorkspaceUrl, anotherChildWorkspace);
		}
		assertNotNull(anotherChildWorkspaceUrl);
		
		setCurrentConfiguration(glossaryTestWorkspaceUrl);

		GlossaryFixture glossaryFixtureParentConfig = new GlossaryFixture(this.repository, this.getProject(), this, 
				glossaryTestWorkspaceUrl);
		Model createModel = glossaryFixtureParentConfig.createModel(false, false, generatedTermTitle, "my term desc", null);

		Map<String,String> glossaryTermResponseHeaderAttributes = glossaryFixtureParentConfig.createGlossaryTerm(createModel);
		String glossaryTermUri = glossaryTermResponseHeaderAttributes.get("Location");
		assertNotNull(glossaryTermUri);
		
		think(glossaryTermResponseHeaderAttributes.get("X-Last-Modified-XSD"), true, this.repository);

		// Delivers the term resource itself into the grandchild, passing the term URI as both of
		// its last two arguments.
		deliverVersion(repository, anotherChildWorkspaceUrl, glossaryTermUri, glossaryTermUri);

		glossaryFixtureParentConfig.doGet(glossaryTermUri);
		// getGlossaryTermInfoUriWithSparql is called right after doGet of the term. That term-info
		// resource is delivered as well, so the child sees more than the bare term.
		String termInfoUri = glossaryFixtureParentConfig.getGlossaryTermInfoUriWithSparql();
		deliverVersion(repository, anotherChildWorkspaceUrl, termInfoUri, termInfoUri);

		setCurrentConfiguration(anotherChildWorkspaceUrl);

		GlossaryFixture glossaryFixtureChildConfig = new GlossaryFixture(this.repository, this.getProject(), this, 
				anotherChildWorkspaceUrl);

		glossaryFixtureChildConfig.doGet(glossaryTermUri);
		// After both deliveries, the grandchild must return 200 for the URI created in the parent
		// and list the term in a lookup.
		glossaryFixtureChildConfig.assertResposeCode(200);

		Model termsResponseModel = glossaryFixtureChildConfig.executeTermsLookup("termMatch=startsWith", generatedTermTitle, null);
		glossaryFixtureChildConfig.assertInQueryResponse(termsResponseModel);
		
		// The term is deleted in the grandchild first, then again in the parent after switching
		// back. Each configuration holds its own copy to remove.
		glossaryFixtureChildConfig.doDelete();

		think(true);
		
		setCurrentConfiguration(glossaryTestWorkspaceUrl);
		glossaryFixtureParentConfig.doGet(glossaryTermUri);
		glossaryFixtureParentConfig.doDelete();

		think(true);
	}
	
	@AcceptanceTest
	public void testCreateGlossaryTermInAConfigIsNotVisibleInSiblingConfig() throws Exception {
		String generatedTermTitle = new StringBuilder(Thread.currentThread().getStackTrace()[2].getMethodName()).append(Long.toString(System.currentTimeMillis())).toString();
		String glossaryTestWorkspaceUrl2 = getChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
		if(glossaryTestWorkspaceUrl2 == null){			
			glossaryTestWorkspaceUrl2 = createChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
			this.waitForQueryScopeEvent();
		}
		assertNotNull(glossaryTestWorkspaceUrl2);

		// The sibling workspace's name is the shared name plus "_sibling", with the same parent as
		// glossaryTestWorkspace.
		String glossaryTestWorkspaceUrl3 = getChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace+"_sibling");
		if(glossaryTestWorkspaceUrl3 == null){			
			glossaryTestWorkspaceUrl3 = createChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace+"_sibling");
			this.waitForQueryScopeEvent();
		}
		assertNotNull(glossaryTestWorkspaceUrl3);

		setCurrentConfiguration(glossaryTestWorkspaceUrl2);
		
		GlossaryFixture glossaryFixtureConfig2 = new GlossaryFixture(this.repository, this.getProject(), this, 
				glossaryTestWorkspaceUrl2);
		Model createModel = glossaryFixtureConfig2.createModel(false, false, generatedTermTitle, "my term desc", null);

		Map<String,String> glossaryTermResponseHeaderAttributes = glossaryFixtureConfig2.createGlossaryTerm(createModel);
		String glossaryTermUri = glossaryTermResponseHeaderAttributes.get("Location");
		assertNotNull(glossaryTermUri);
		
		think(glossaryTermResponseHeaderAttributes.get("X-Last-Modified-XSD"), true, this.repository);

		glossaryFixtureConfig2.doGet(glossaryTermUri);
		
		setCurrentConfiguration(glossaryTestWorkspaceUrl3);
		GlossaryFixture glossaryFixtureConfig3 = new GlossaryFixture(this.repository, this.getProject(), this, 
				glossaryTestWorkspaceUrl3);

		// The sibling fixture must get 410 for a URI that was created only in the other workspace.
		glossaryFixtureConfig3.doGet(glossaryTermUri, 410);

		Model termsResponseModel = glossaryFixtureConfig3.executeTermsLookup("termMatch=startsWith", generatedTermTitle, null);
		glossaryFixtureConfig2.assertNotInQueryResponse(termsResponseModel);
		
		// Switches back to the creating workspace before deleting, so the delete targets the
		// configuration that holds the term.
		setCurrentConfiguration(glossaryTestWorkspaceUrl2);
		glossaryFixtureConfig2.doDelete();

		think(true);
		
	}
	
	@AcceptanceTest
	public void testModifyGlossaryTermInChildConfigIsNotVisibleInParentConfig() throws Exception {
		String generatedTermTitle = new StringBuilder(Thread.currentThread().getStackTrace()[2].getMethodName()).append(Long.toString(System.currentTimeMillis())).toString();
		String glossaryTestWorkspaceUrl = getChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
		if(glossaryTestWorkspaceUrl == null){			
			glossaryTestWorkspaceUrl = createChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
			this.waitForQueryScopeEvent();
		}
		assertNotNull(glossaryTestWorkspaceUrl);

		String anotherChildWorkspaceUrl = getChildConfiguration(this.repository, glossaryTestWorkspaceUrl, anotherChildWorkspace);
		if(anotherChildWorkspaceUrl == null){			
			anotherChildWorkspaceUrl = createChildConfiguration(this.repository, glossaryTestWorkspaceUrl, anotherChildWorkspace);
			this.waitForQueryScopeEvent();
		}
		assertNotNull(anotherChildWorkspaceUrl);
		
		setCurrentConfiguration(glossaryTestWorkspaceUrl);

		GlossaryFixture glossaryFixtureParentConfig = new GlossaryFixture(this.repository, this.getProject(), this, glossaryTestWorkspaceUrl);
		
		Model createModel = glossaryFixtureParentConfig.createModel(false, false, generatedTermTitle, "my term desc", null);

		Map<String,String> glossaryTermResponseHeaderAttributes = glossaryFixtureParentConfig.createGlossaryTerm(createModel);
		String glossaryTermUri = glossaryTermResponseHeaderAttributes.get("Location");
		assertNotNull(glossaryTermUri);
		
		think(glossaryTermResponseHeaderAttributes.get("X-Last-Modified-XSD"), true, this.repository);
		
		deliverVersion(repository, anotherChildWorkspaceUrl, glossaryTermUri, glossaryTermUri);

		glossaryFixtureParentConfig.doGet(glossaryTermUri);		
		String termInfoUri = glossaryFixtureParentConfig.getGlossaryTermInfoUriWithSparql();
		deliverVersion(repository, anotherChildWorkspaceUrl, termInfoUri, termInfoUri);
		
		// One think after both deliveries, before switching, so the grandchild's first read comes
		// after them.
		think(true);
		
		setCurrentConfiguration(anotherChildWorkspaceUrl);
		GlossaryFixture glossaryFixtureChildConfig = new GlossaryFixture(this.repository, this.getProject(), this, 
				anotherChildWorkspaceUrl);
		
		String modifiedGlossaryTitle = generatedTermTitle+"_updated";
		glossaryFixtureChildConfig.doGet(glossaryTermUri);
		
		glossaryFixtureChildConfig.modifyTitle(modifiedGlossaryTitle);
		// This put passes the new title and the new title with "_alt" appended, unlike the
		// no-argument doPut used elsewhere.
		glossaryFixtureChildConfig.doPut(modifiedGlossaryTitle, modifiedGlossaryTitle+"_alt");
		
		think(true);

		setCurrentConfiguration(glossaryTestWorkspaceUrl);
		glossaryFixtureParentConfig.doGet(glossaryTermUri);
		
		glossaryFixtureParentConfig.assertResposeCode(200);
		// Resolves the URI of the well-known Title attribute definition from the fixture's type
		// system. The next line asserts that the parent's copy still holds the original generated
		// title under it.
		String dcTitleAttrDefUri = glossaryFixtureParentConfig.getTypeSystem().getWellKnownType(RRMType.WellKnownAttributeDefinition.Title).getURI();
		glossaryFixtureParentConfig.assertExpectedAttributeDefinitionValue(dcTitleAttrDefUri, generatedTermTitle);
		vvcThink();
		
		Model termsResponseModel = glossaryFixtureParentConfig.executeTermsLookup("termMatch=startsWith", modifiedGlossaryTitle, null);
		// A lookup in the parent for the grandchild's new title must return zero terms.
		GlossaryFixture.assertExpectedTermsCountInQueryResponse(termsResponseModel, 0);

		// Deletes the term in the parent, then switches to the grandchild and deletes it there
		// through its own fixture.
		glossaryFixtureParentConfig.doDelete();
		
		think(true);
		
		setCurrentConfiguration(anotherChildWorkspaceUrl);
		glossaryFixtureChildConfig.doDelete();

		think(true);		
		
	}

	@AcceptanceTest
	public void testModifyGlossaryTermInParentConfigIsNotVisibleInChildConfig() throws Exception {
		String generatedTermTitle = new StringBuilder(Thread.currentThread().getStackTrace()[2].getMethodName()).append(Long.toString(System.currentTimeMillis())).toString();
		String glossaryTestWorkspaceUrl = getChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
		if(glossaryTestWorkspaceUrl == null){			
			glossaryTestWorkspaceUrl = createChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
			this.waitForQueryScopeEvent();
		}
		assertNotNull(glossaryTestWorkspaceUrl);

		String anotherChildWorkspaceUrl = getChildConfiguration(this.repository, glossaryTestWorkspaceUrl, anotherChildWorkspace);
		if(anotherChildWorkspaceUrl == null){			
			anotherChildWorkspaceUrl = createChildConfiguration(this.repository, glossaryTestWorkspaceUrl, anotherChildWorkspace);
			this.waitForQueryScopeEvent();
		}
		assertNotNull(anotherChildWorkspaceUrl);
		
		setCurrentConfiguration(glossaryTestWorkspaceUrl);

		GlossaryFixture glossaryFixtureParentConfig = new GlossaryFixture(this.repository, this.getProject(), this, 
				glossaryTestWorkspaceUrl);
		Model createModel = glossaryFixtureParentConfig.createModel(false, false, generatedTermTitle, "my term desc", null);

		Map<String,String> glossaryTermResponseHeaderAttributes = glossaryFixtureParentConfig.createGlossaryTerm(createModel);
		String glossaryTermUri = glossaryTermResponseHeaderAttributes.get("Location");
		assertNotNull(glossaryTermUri);
		
		think(glossaryTermResponseHeaderAttributes.get("X-Last-Modified-XSD"), true, this.repository);
		deliverVersion(repository, anotherChildWorkspaceUrl, glossaryTermUri, glossaryTermUri);

		glossaryFixtureParentConfig.doGet(glossaryTermUri);		
		String termInfoUri = glossaryFixtureParentConfig.getGlossaryTermInfoUriWithSparql();
		deliverVersion(repository, anotherChildWorkspaceUrl, termInfoUri, termInfoUri);

		think(true);		
		
		String modifiedGlossaryTitle = generatedTermTitle+"_updated";
		
		// Changes the model already loaded by the doGet before the term-info lookup, without
		// fetching the term again.
		glossaryFixtureParentConfig.modifyTitle(modifiedGlossaryTitle);
		glossaryFixtureParentConfig.doPut();
		
		think(true);

		
		setCurrentConfiguration(anotherChildWorkspaceUrl);
		GlossaryFixture glossaryFixtureChildConfig = new GlossaryFixture(this.repository, this.getProject(), this, 
				anotherChildWorkspaceUrl);
		
		glossaryFixtureChildConfig.doGet(glossaryTermUri);		
		glossaryFixtureChildConfig.assertResposeCode(200);
		
		// The lookup in the grandchild uses the parent's new title. Because the child keeps the
		// delivered version, the term must be absent.
		Model termsResponseModel = glossaryFixtureChildConfig.executeTermsLookup("termMatch=startsWith", modifiedGlossaryTitle,null);
		glossaryFixtureChildConfig.assertNotInQueryResponse(termsResponseModel);

		setCurrentConfiguration(glossaryTestWorkspaceUrl);
		glossaryFixtureParentConfig.doDelete();

		think(true);
		
	} 

	@AcceptanceTest
	public void testGlossaryTermQueryResultsAreAllConceptUris() throws Exception {
		String generatedTermTitle = new StringBuilder(Thread.currentThread().getStackTrace()[2].getMethodName()).append(Long.toString(System.currentTimeMillis())).toString();
		String glossaryTestWorkspaceUrl = getChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
		if(glossaryTestWorkspaceUrl == null){			
			glossaryTestWorkspaceUrl = createChildConfiguration(this.repository, this.configurationUrl, glossaryTestWorkspace);
			this.waitForQueryScopeEvent();
		}
		assertNotNull(glossaryTestWorkspaceUrl);
		
		//create glossary terms
		setCurrentConfiguration(glossaryTestWorkspaceUrl);
		GlossaryFixture glossaryFixture = new GlossaryFixture(this.repository, this.getProject(), this, glossaryTestWorkspaceUrl);
		
		String[] glossaryTerms = new String[4];
		String[] glossaryTermUris = new String[4];
		
		for(int i=0; i<4; i++){
			// Titles get suffixes 0 to 3, and each description carries the same index, so the four
			// terms differ.
			String generatedTitle = new StringBuilder(generatedTermTitle).append(Integer.toString(i)).toString();
			glossaryTerms[i] = generatedTitle;
			Model createModel = glossaryFixture.createModel(false, false, generatedTitle, "my term desc "+Integer.toString(i), null);
			Map<String,String> glossaryTermResponseHeaderAttributes = glossaryFixture.createGlossaryTerm(createModel);
			glossaryTermUris[i] = glossaryTermResponseHeaderAttributes.get("Location");
		}
		
		// A single think follows all four creates, before the first read.
		think(true);
		
		//update glossary terms
		String newTermTitle = generatedTermTitle+"updated";
		int count = 0;
		for(String glossaryTermUri : glossaryTermUris){
			glossaryFixture.doGet(glossaryTermUri);		
			glossaryFixture.assertResposeCode(200);
			// count numbers the new titles in URI order, for example newTermTitle followed by "0"
			// through "3".
			glossaryFixture.modifyTitle(newTermTitle+Integer.toString(count++));
			glossaryFixture.doPut();
		}

		think(true);
		
		// Drops the last four characters of the "updated" suffix, so the prefix ends in "upd". It
		// still matches all four titles, such as prefix "Tupd" for "Tupdated0" through
		// "Tupdated3", while excluding titles that lack that suffix.
		Model termsResponseModel = glossaryFixture.executeTermsLookup("termMatch=startsWith", newTermTitle.substring(0, newTermTitle.length()-4), null);
		
		GlossaryFixture.assertExpectedTermsCountInQueryResponse(termsResponseModel, 4);
		// The four URIs in the lookup must equal the Location URIs returned at creation.
		GlossaryFixture.assertExpectedGlossaryTermUrisInQueryResponse(Arrays.asList(glossaryTermUris), termsResponseModel);
		
		for(String glossaryTermUri : glossaryTermUris){
			// Deletes by URI with no preceding doGet, using the one-argument overload.
			glossaryFixture.doDelete(glossaryTermUri);
		}
		
		think(true);
		
		// Deletes the whole project returned by getProject() after its terms are removed.
		this.deleteProject(this.getProject());		
	} 	
}
