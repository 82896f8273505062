package com.ibm.rdm.client.api.tests.vvc;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.components.ComponentProjectsFixture;
import com.ibm.rdm.client.api.tests.components.RootProjectContextInfo;
import com.ibm.rdm.client.api.tests.fixture.GlobalConfigurationFixture;
import com.ibm.rdm.client.api.tests.fixture.GlossaryFixture;
import com.ibm.rdm.client.api.tests.fixture.LocalContextInfo;
import com.ibm.rdm.client.api.tests.storage06.Storage06Test;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.services.vvc.IConfiguration;
import com.ibm.rdm.fronting.server.services.vvc.vvcclasses.GlobalConfiguration;

import java.util.Arrays;
import java.util.Map;

/**
 * These tests test various scenarios involving second components.
 * (Other scenarios involving second component are distributed across tests associated
 * with individual artifact types (glossary, UMLs etc.)
 */

public class VVCGlossaryTests_SecondComponent extends VVCTestCase
{

	private ComponentProjectsFixture cmpProjectFixture = null;
	private GlossaryFixture glossaryFixtureCmp1 = null;
	private GlossaryFixture glossaryFixtureCmp2 = null;
	private LocalContextInfo cmp1 = null;
	private LocalContextInfo cmp2 = null;
	private String cmp1Uri = null;
	private String cmp2Uri = null;
	
	private String configurationUrl = null;

	public VVCGlossaryTests_SecondComponent( String name ){
		super(name);
	}

	@Override
	public void tearDown() throws Exception
	{
		super.tearDown();
		// Base teardown runs first, then the current configuration is put back to the one captured
		// in setUp when a test left another one selected, so later tests start from the same
		// context.
		if (! getCurrentConfiguration().equals(configurationUrl)){
			setCurrentConfiguration(configurationUrl);
			// Switching configuration changes the query scope, so the next test must not start
			// until the scope event has arrived.
			waitForQueryScopeEvent();
		}
	}

	@Override
	public void setUp() throws Exception
	{
		super.setUp();
		cmpProjectFixture = new ComponentProjectsFixture(this);

		GlobalConfigurationFixture.ProjectDescriptor p1Descriptor = 
			new GlobalConfigurationFixture.ProjectDescriptor("P1_"+(System.currentTimeMillis()));

		// Create P1, the root component project ...
		RootProjectContextInfo rp = cmpProjectFixture.createProject(p1Descriptor, 1);
		enableConfigurations( repository, rp.getUri());

		cmp1 = rp.getInitialLocalContextInfo();
		cmp2 = RootProjectContextInfo.getSecondComponent(rp);
		cmp1Uri = cmp1.getProjectUrl();
		cmp2Uri = cmp2.getProjectUrl();
		
		// Captured after the project is created and configurations are enabled, so tearDown
		// restores this value and glossaryFixtureCmp1 is bound to it.
		configurationUrl = getCurrentConfiguration();

		// Built on cmp2Uri with cmp2's default configuration;
		// writes through it land in that configuration.
		this.glossaryFixtureCmp2= new GlossaryFixture(repository, cmp2Uri, this, ServerSetupTestCase.getDefaultConfiguration( repository, cmp2Uri));
		// Uses the test's own project and the captured configuration, so these terms sit in the
		// main component, apart from the ones created through glossaryFixtureCmp2.
		this.glossaryFixtureCmp1 = new GlossaryFixture(repository, this.getProject(), this, configurationUrl);	
	}

	@AcceptanceTest
	public void testGlossaryTermQueryInSecondComponent() throws Exception{
		// Create 4 glossary terms with similar name (differing only in the trailing number) in a Component, not the main artifacts component in the repository ...
		// Update all (which creates a new glossary terms), then query the second component to ensure that an older version is not returned in the query.
		final String generatedTermTitle = new StringBuilder().append(Thread.currentThread().getStackTrace()[2].getMethodName()).append(Long.toString(System.currentTimeMillis())).toString();

		String[] glossaryTermUrisCmp = new String[4];
		String[] glossaryTermUrisMain = new String[4];
		// Titles follow the pattern generatedTermTitle + 0..3, one per index shared with the two
		// URI arrays.
		java.lang.String[] glossaryTerms = new String[4];
		
		for(int i = 0; i < 4; i++){
			String term = new StringBuilder().append(generatedTermTitle).append(Integer.toString(i)).toString();
			glossaryTerms[i] = term;
			
			// Create in the second component
			Model glossaryTermModelCmp = glossaryFixtureCmp2.createModel(false, false, term, new StringBuilder().append("my term desc ").append(Integer.toString(i)).toString(), null);
			Map<String, String> glossaryTermResponseHeaderAttributesCmp = glossaryFixtureCmp2.createGlossaryTerm(glossaryTermModelCmp);
			// Create the same Terms, but in the "main" component
			Model glossaryTermModelMain = glossaryFixtureCmp1.createModel(false, false, term, new StringBuilder().append("my term desc ").append(Integer.toString(i)).toString(), null);
			Map<String, String> glossaryTermResponseHeaderAttributesMain = glossaryFixtureCmp1.createGlossaryTerm(glossaryTermModelMain);
			glossaryTermUrisCmp[i] = glossaryTermResponseHeaderAttributesCmp.get("Location");
			glossaryTermUrisMain[i] = glossaryTermResponseHeaderAttributesMain.get("Location");
		}
		assertEquals(glossaryTermUrisCmp.length, glossaryTermUrisMain.length);
		
		final boolean waitForCacheToBeUpdated = true;
		// Lets the query cache catch up after creation, so the updates below act on indexed terms.
		think(waitForCacheToBeUpdated);
		
		final String newTitle = new StringBuilder().append(generatedTermTitle).append("updated").toString();
		int titleSuffix = 0;
		
		for(String glossaryTermUri : glossaryTermUrisCmp){
			glossaryFixtureCmp2.doGet(glossaryTermUri);
			glossaryFixtureCmp2.assertResposeCode(200);

			// Update the title in the glossary term
			final String nextTitle = new StringBuilder().append(newTitle).append(Integer.toString(titleSuffix++)).toString();
			glossaryFixtureCmp2.modifyTitle(nextTitle);
			glossaryFixtureCmp2.doPut();
			// Expects 410 when the component term URI is requested through the main-component
			// fixture after the update.
			glossaryFixtureCmp1.doGet(glossaryTermUri, 410);
			glossaryFixtureCmp1.assertResposeCode(410);
		}
		
		think(waitForCacheToBeUpdated);
		
		// Now do the query, and count how many results we get ...
		Model termsResponseModel = glossaryFixtureCmp2.executeTermsLookup("termMatch=startsWith", newTitle.substring(0, newTitle.length() -4), null);
		
		// Assert that the correct number of glossary term URIs are returned (if versions across the VVC store are included ie mislabled then there can be duplicates of more recent versions or older versions ...)
		GlossaryFixture.assertExpectedTermsCountInQueryResponse(termsResponseModel, /*all added, and updated glossary terms in the componet*/4);
		GlossaryFixture.assertExpectedGlossaryTermUrisInQueryResponse( Arrays.asList(glossaryTermUrisCmp), termsResponseModel);

		//cleanup the glossary terms
		for(String glossaryTermUri : glossaryTermUrisCmp){
			// Deleting the terms keeps later startsWith queries in this repository from picking
			// them up.
			glossaryFixtureCmp2.doDelete(glossaryTermUri);
		}
		think(waitForCacheToBeUpdated);
	}

	/**
	 * Test that earlier titles of a glossary term changed in a Cmp1 changeset are not preserved:
	 * queries in the personal global configuration only find the latest title.
	 * 
	 * Steps:
	 *  1- Create a global configuration with Cmp1 and Cmp2 and add a Cmp1 changeset to its personal configuration
	 *  2- Create a glossary term in the Cmp1 changeset
	 *  3- Change the title of the glossary term four times
	 *  4- Query the personal configuration for each title prefix, expecting only the latest title to be found
	 */
	@AcceptanceTest
	@Storage06Test
	public void testGlossaryTermModifiedInChangesetIsNotPreserved() throws Exception{
		// Index 2 of the stack trace is used as the caller's method name; the timestamp keeps the
		// base title unique per run.
		final String generatedTermTitle = new StringBuilder().append(Thread.currentThread().getStackTrace()[2].getMethodName()).append(Long.toString(System.currentTimeMillis())).toString();
		
		final String cmp1Config = ServerSetupTestCase.getDefaultConfiguration( repository, cmp1Uri);
		final String cmp2Config = ServerSetupTestCase.getDefaultConfiguration( repository, cmp2Uri);
		GlobalConfigurationFixture gcf = new GlobalConfigurationFixture(this);
		
		GlobalConfiguration gc = gcf.createGC("GC_VVCGlossaryTest");
		// The third argument is "0" for cmp1 and "1" for cmp2, giving one value per contribution.
		gc.getContributionMembers().add(new IConfiguration.Contribution(GlobalConfigurationFixture.generateUniqueContributionUrl(), cmp1Config, "0"));
		gc.getContributionMembers().add(new IConfiguration.Contribution(GlobalConfigurationFixture.generateUniqueContributionUrl(), cmp2Config, "1"));
		// The GC has to be saved with both contributions before its personal configuration is
		// fetched, so the personal GC is derived from the two-component GC.
		gcf.updateGC(gc, false);
		String globalConfiguration = gc.getUri();
		GlobalConfiguration personalGC = gcf.getPersonalGC(globalConfiguration);

		// 1- Add a Cmp1 changeset to the personal configuration of the GC
		final String changesetUrl = createChangeset( repository, cmp1Config,
				new StringBuilder().append("Cmp1 Changeset ").append(System.currentTimeMillis()).toString(), cmp1Uri );
		// Adding the changeset with "0", the same value as cmp1, is what puts work in the
		// changeset into the scope of personalGC queries.
		personalGC.getContributionMembers().add(new IConfiguration.Contribution(GlobalConfigurationFixture.generateUniqueContributionUrl(), changesetUrl, "0"));
		gcf.updateGC(personalGC, false);

		// 2- create a glossary term in the Cmp1 changeset
		final GlossaryFixture glossaryFixtureCmp1Changeset = new GlossaryFixture(repository, cmp1Uri, this, changesetUrl);
		// The term is created only in the changeset, not in cmp1's default configuration.
		Model glossaryTermModel = glossaryFixtureCmp1Changeset.createModel(false, false, generatedTermTitle, "my term desc2", null);
		Map<String, String> glossaryTermResponseHeaderAttributes = glossaryFixtureCmp1Changeset.createGlossaryTerm(glossaryTermModel);
		String glossaryTermUri = glossaryTermResponseHeaderAttributes.get("Location");
		assertNotNull(glossaryTermUri);
		
		final boolean waitForCacheToBeUpdated = true;
		// Wait for cache to be updated
		think(glossaryTermResponseHeaderAttributes.get( "X-Last-Modified-XSD"), waitForCacheToBeUpdated, repository);

		// 3-Make a change to the glossary term, then query later to confirm the change is NOT preserved
		String titlePrefix1 = "mmmmm";
		// The distinct letter prefixes mmmmm, nnnn, oooo and pppp let each startsWith lookup below
		// target exactly one revision of the title.
		String newTitle1 = new StringBuilder().append(titlePrefix1).append(generatedTermTitle).toString();
		
		glossaryFixtureCmp1Changeset.doGet(glossaryTermUri);
		glossaryFixtureCmp1Changeset.modifyTitle(newTitle1);
		// Each PUT supplies the new title and an "_alt" variant; the same pattern repeats for all
		// four edits.
		glossaryFixtureCmp1Changeset.doPut(newTitle1, newTitle1+"_alt");
		
		// Wait for cache to be updated
		think(waitForCacheToBeUpdated);

		// 3-Make another change to the glossary term
		String titlePrefix2 = "nnnn";
		String newTitle2 = new StringBuilder().append(titlePrefix2).append(generatedTermTitle).toString();
		
		glossaryFixtureCmp1Changeset.doGet(glossaryTermUri);
		glossaryFixtureCmp1Changeset.modifyTitle(newTitle2);
		glossaryFixtureCmp1Changeset.doPut(newTitle2, newTitle2+"_alt");
		
		// Wait for cache to be updated
		think(waitForCacheToBeUpdated);
		
		// 3-Make another change to the glossary term
		String titlePrefix3 = "oooo";
		String newTitle3 = new StringBuilder().append(titlePrefix3).append(generatedTermTitle).toString();
		
		glossaryFixtureCmp1Changeset.doGet(glossaryTermUri);
		glossaryFixtureCmp1Changeset.modifyTitle(newTitle3);
		glossaryFixtureCmp1Changeset.doPut(newTitle3, newTitle3+"_alt");
		
		// Wait for cache to be updated
		think(waitForCacheToBeUpdated);
		
		// 3-Make the last change to the glossary term
		String titlePrefix4 = "pppp";
		String newTitle4 = new StringBuilder().append(titlePrefix4).append(generatedTermTitle).toString();
		
		glossaryFixtureCmp1Changeset.doGet(glossaryTermUri);
		glossaryFixtureCmp1Changeset.modifyTitle(newTitle4);
		glossaryFixtureCmp1Changeset.doPut(newTitle4, newTitle4+"_alt");
		
		// Wait for cache to be updated
		think(waitForCacheToBeUpdated);
		
		// confirm the updated title is reflected now
		glossaryFixtureCmp1Changeset.doGet(glossaryTermUri);
		glossaryFixtureCmp1Changeset.assertResposeCode(200);
		final String dcTitleAttrDefUri = glossaryFixtureCmp1Changeset.getTypeSystem().getWellKnownType(RRMType.WellKnownAttributeDefinition.Title).getURI();
		// Confirms the changeset itself holds the fourth title before the GC queries, so a zero
		// count below is about stale titles and not about a failed update.
		glossaryFixtureCmp1Changeset.assertExpectedAttributeDefinitionValue(dcTitleAttrDefUri, newTitle4);
		
		// 4- Now query the personal GC for the earlier titles. Expect to get nothing
		Model termsResponseModel = glossaryFixtureCmp1Changeset.executeTermsLookup("termMatch=startsWith", "nnnn", personalGC.getUri());
		GlossaryFixture.assertExpectedTermsCountInQueryResponse(termsResponseModel, /*earlier title is not preserved*/0);

		termsResponseModel = glossaryFixtureCmp1Changeset.executeTermsLookup("termMatch=startsWith", "mmmm", personalGC.getUri());
		GlossaryFixture.assertExpectedTermsCountInQueryResponse(termsResponseModel, /*earlier title is not preserved*/0);
		
		termsResponseModel = glossaryFixtureCmp1Changeset.executeTermsLookup("termMatch=startsWith", "oooo", personalGC.getUri());
		GlossaryFixture.assertExpectedTermsCountInQueryResponse(termsResponseModel, /*earlier title is not preserved*/0);

		// 4- Query the personal GC for the latest title. Expect to get the term
		termsResponseModel = glossaryFixtureCmp1Changeset.executeTermsLookup("termMatch=startsWith", "pppp", personalGC.getUri());
		// Exactly one hit for the latest prefix shows the term is visible through the personal GC
		// at all, so the zero counts above are meaningful.
		GlossaryFixture.assertExpectedTermsCountInQueryResponse(termsResponseModel, /*latest title*/1);

		//cleanup the glossary term
		glossaryFixtureCmp1Changeset.doDelete();
		
		think(waitForCacheToBeUpdated);
	}

}
