/*
 * Acceptance tests that send bulk DELETE requests for module bindings and check the overall and
 * per-request status codes, then the link counts and GET results for bindings and their core
 * artifacts. Each test builds a module with createStandardModule or createFlatModule, which
 * re-read the module and its expanded binding tree so book-order lookups match the server. Some
 * tests first copy a binding with copyBindingUnderTarget, which adds LinkTo links between copy and
 * original. A BulkUpdateRequest is then addressed to the module URL and filled with DELETE
 * sub-requests. Each sub-request's If-Match ETag is read from modules right after that binding is
 * fetched, so the fetch must come first.
 */
package com.ibm.rdm.client.api.tests.modules.bulk;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.common.ConfigurationContext;
import com.ibm.rdm.client.api.tests.fixture.expectation.BulkHttpResponseExpectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.RestExpectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.client.api.tests.modules.ModuleServiceTestCase;
import com.ibm.rdm.client.api.tests.url.bulk.BulkUrlAllocationFixture;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCopy;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.modules.ArtifactCopy;
import com.ibm.rdm.fronting.server.common.modules.ArtifactToBeCopied;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.modules.ModuleCopyPolicy;
import com.ibm.rdm.fronting.server.common.test.model.IRRMTestProjectTypeModel.ArtifactProperty;
import com.ibm.rdm.fronting.server.services.multiRequest.internal.BulkUpdateRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpRequest;

@AcceptanceTest
public class ModuleMultiDeleteServiceTest extends ModuleServiceTestCase {

	/**
	 * Recreated for each test in setUp.
	 */
	protected BulkUrlAllocationFixture bulkUrls;
	
	/**
	 * Cleared in setUp so no entries carry over from an earlier test.
	 */
	protected Map<String,Binding> bindingsBySlug = new HashMap<String,Binding>();
	
	public ModuleMultiDeleteServiceTest(String name) {
		super(name);
	}
	
	@Override
	public void setUp() throws Exception {
		bulkUrls = new BulkUrlAllocationFixture(this);
		bindingsBySlug.clear();
		
		super.setUp();
	}	
	
	
	/**
	 * The bulk request is addressed to the module's URL; callers add any headers and the DELETE
	 * sub-requests afterwards.
	 */
	private BulkUpdateRequest createBulkRequest(Module module)
	{
		BulkUpdateRequest bulkReq = new BulkUpdateRequest(module.getUrl());
		
		return bulkReq;
	}

	/** Bulk Delete a single binding request */
	public void testSingleBindingDelete() throws Exception
	{
		Module module = createStandardModule();
		
		BulkUpdateRequest bulkReq = createBulkRequest(module);

		// Delete the first binding
		Binding targetBinding = module.getRoot().findByBookOrder(1);
		targetBinding = modules.getModuleArtifact(targetBinding.getUrl(), null);
		HttpRequest updateRequest = BulkUpdateRequest.buildDELETE(targetBinding.getUrl());
		updateRequest.setHeader("If-Match",modules.getETag());
		
		// Sub-responses are expected under "DummyMulti" plus a 1-based position, so this lone
		// request is matched as "DummyMulti1".
		String contentId = bulkReq.addUpdateRequest(updateRequest); 
		contentId = "DummyMulti1";
				
		// The bulk call as a whole and the single sub-response must both return 200.
		BulkHttpResponseExpectation subResponse1Expectations = new BulkHttpResponseExpectation(contentId, new RestExpectation[] {new StatusCodeExpectation(HttpServletResponse.SC_OK)});
		modules.rmMultiRequestBulkUpdate(bulkReq, new StatusCodeExpectation(HttpServletResponse.SC_OK), subResponse1Expectations);
	}
	
	/** Bulk Delete a single binding and artifact request */
	public void testSingleBindingDelete_DeleteArtifact() throws Exception
	{
		Module module = createStandardModule();
		
		BulkUpdateRequest bulkReq = createBulkRequest(module);
		// Every request here that uses reportUnboundArtifacts also carries the current
		// configuration in the vvc.configuration header.
		bulkReq.addHeader("vvc.configuration", getCurrentConfiguration());

		// Delete the first binding
		Binding targetBinding = module.getRoot().findByBookOrder(1);
		targetBinding = modules.getModuleArtifact(targetBinding.getUrl(), null);
		
		// With reportUnboundArtifacts, the delete also removes core artifacts left with no
		// binding, as bulkDeleteBinding's doc states.
		HttpRequest updateRequest = BulkUpdateRequest.buildDELETE(targetBinding.getUrl() + "?" + "reportUnboundArtifacts");
		updateRequest.setHeader("If-Match",modules.getETag());
		
		String contentId = bulkReq.addUpdateRequest(updateRequest); 
		contentId = "DummyMulti1";
				
		BulkHttpResponseExpectation subResponse1Expectations = new BulkHttpResponseExpectation(contentId, new RestExpectation[] {new StatusCodeExpectation(HttpServletResponse.SC_OK)});
		modules.rmMultiRequestBulkUpdate(bulkReq, new StatusCodeExpectation(HttpServletResponse.SC_OK), subResponse1Expectations);
	}
	
	/** Bulk Delete a single binding and artifact request  */
	public void testSingleBindingDelete_DeleteArtifact_WithLinks() throws Exception
	{
		// b4 is copied below b5, giving a new binding b6 linked to b4; deleting b6 must remove its
		// binding and core artifact and the link on both ends.
		Module module = createStandardModule();
		
		Binding b4 = module.getRoot().findByBookOrder(4);
		Binding b5 = module.getRoot().findByBookOrder(5);
		
		module = copyBindingUnderTarget(module,b4,b5);
		
		// The copy placed below b5 is found at book order 6.
		Binding b6 = module.getRoot().findByBookOrder(6);
	
		// Preconditions
		// Verify binding and core artifact 
		verifyGetResponseCodes(b6, HttpServletResponse.SC_OK);
		// The copy policy links the copy to its original, so b4 and b6 each have exactly one
		// LinkTo link on binding and core artifact.
		verifyLinkCounts(b4, ArtifactProperty.LinkTo, 1, 1);
		verifyLinkCounts(b6, ArtifactProperty.LinkTo, 1, 1);
		
		// Delete
		bulkDeleteBinding(module,b6);
		
		// Verify binding and core artifact
		verifyGetResponseCodes(b6, HttpServletResponse.SC_GONE);
		// b4's only link went to the deleted copy, so its counts fall from 1 to 0.
		verifyLinkCounts(b4, ArtifactProperty.LinkTo, 0, 0);
		verifyLinkCounts(b6, ArtifactProperty.LinkTo, 0, 0);
	}
	
	/** Bulk Delete a sub tree request */
	public void testSingleBindingDelete_DeleteArtifactSubTree_WithLinks() throws Exception
	{
		// b1 is copied below b5, and the whole copied subtree is deleted through its top binding
		// b6.
		Module module = createStandardModule();

		Binding b1 = module.getRoot().findByBookOrder(1);
		Binding b5 = module.getRoot().findByBookOrder(5);
		
		module = copyBindingUnderTarget(module,b1,b5);

		Binding b6 = module.getRoot().findByBookOrder(6);
		Binding b7 = module.getRoot().findByBookOrder(6);
		Binding b8 = module.getRoot().findByBookOrder(6);
		
		// Preconditions
		// Verify binding and core artifact 
		verifyLinkCounts(b1, ArtifactProperty.LinkTo, 1, 1);
		verifyLinkCounts(b6, ArtifactProperty.LinkTo, 1, 1);
		verifyLinkCounts(b7, ArtifactProperty.LinkTo, 1, 1);
		verifyLinkCounts(b8, ArtifactProperty.LinkTo, 1, 1);
		
		// Delete
		bulkDeleteBinding(module,b6);
	
		// Verify bindings and core artifacts
		verifyGetResponseCodes(b6, HttpServletResponse.SC_GONE);
		// Bindings below the deleted top binding must be gone too.
		verifyGetResponseCodes(b7, HttpServletResponse.SC_GONE);
		verifyGetResponseCodes(b8, HttpServletResponse.SC_GONE);
		
		verifyLinkCounts(b1, ArtifactProperty.LinkTo, 0, 0);
		verifyLinkCounts(b6, ArtifactProperty.LinkTo, 0, 0);
		verifyLinkCounts(b7, ArtifactProperty.LinkTo, 0, 0);
		verifyLinkCounts(b8, ArtifactProperty.LinkTo, 0, 0);
	}


	/**
	 * m2 gets a second binding to m1's first core artifact; deleting m1's binding must leave that
	 * artifact alive because m2 still binds it.
	 */
	public void testSingleBindingDelete_SharedCoreArtifact() throws Exception
	{
		Module m1 = createStandardModule();
		Module m2 = createStandardModule();
		
		
		Binding m1B1 = m1.getRoot().findByBookOrder(1);
		
		// Add a binding
		Binding m2b6 = new Binding();
		m2b6.setBoundArtifact(m1B1.getBoundArtifact());
		
		// The new binding is posted into m2's structure and must be created with 201.
		modules.postModuleArtifact(m2.getStructure().getUrl(),m2b6, null, "uncontrolled", null, null, new StatusCodeExpectation(HttpServletResponse.SC_CREATED));
		
		// Re-reading m2 picks up the new binding, which lands at book order 6.
		m2 = refresh(m2);
		
		m2b6 = m2.getRoot().findByBookOrder(6);
		
		// Preconditions
		// Verify binding and core artifact 
		assertEquals("Core Artifact is shared.",m1B1.getBoundArtifact(),m2b6.getBoundArtifact());
		
		// Delete
		bulkDeleteBinding(m1,m1B1);
		
		// Verify bindings and core artifacts
		verifyGetResponseCodes(m2b6, HttpServletResponse.SC_OK);
		// The deleted binding returns 410 while its shared core artifact still returns 200.
		modules.doGet(m1B1.getUrl(), HttpServletResponse.SC_GONE);
		modules.doGet(m1B1.getBoundArtifact(), HttpServletResponse.SC_OK);
	}
	
	/** Bulk Delete multi binding request */
	public void testMultiBindingDelete() throws Exception
	{
		// Ten top-level bindings, so the bulk request below carries ten DELETE sub-requests.
		Module module = createFlatModule(10);
		
		BulkUpdateRequest bulkReq = createBulkRequest(module);

		// The first expectation is the overall 200, followed by one expectation per sub-request in
		// the order they are added.
		List<RestExpectation> responseExpectations = new ArrayList<RestExpectation>();
		responseExpectations.add(new StatusCodeExpectation(HttpServletResponse.SC_OK));
		
		// Delete all top level bindings
		int dummyCount = 1;
		// For each child, a re-get, then a DELETE with the fresh ETag, then an expectation named
		// "DummyMulti" plus the running count from 1 to 10.
		for (Binding bindingToDelete: module.getRoot().getChildren())
		{
			modules.getModuleArtifact(bindingToDelete.getUrl(), null); // re-get to allow delete of binding
			
			HttpRequest updateRequest = BulkUpdateRequest.buildDELETE(bindingToDelete.getUrl());
			updateRequest.setHeader("If-Match", modules.getETag());
			
			bulkReq.addUpdateRequest(updateRequest);
			responseExpectations.add(new BulkHttpResponseExpectation("DummyMulti"+dummyCount, new RestExpectation[] {new StatusCodeExpectation(HttpServletResponse.SC_OK)}));
			
			dummyCount++;
		}
		// The array is sized to the list, so toArray fills it: 11 entries for 10 bindings.
		RestExpectation[] exp = new RestExpectation[responseExpectations.size()]; 
		modules.rmMultiRequestBulkUpdate(bulkReq, responseExpectations.toArray(exp));
	}
	
	/** Bulk Delete multi binding and artifact request */
	public void testMultiBindingDelete_DeleteArtifact() throws Exception
	{
		// Same as testMultiBindingDelete, but each delete also reports unbound artifacts and the
		// request carries the configuration header.
		Module module = createFlatModule(10);
		
		BulkUpdateRequest bulkReq = createBulkRequest(module);
		bulkReq.addHeader("vvc.configuration", getCurrentConfiguration());
		
		List<RestExpectation> responseExpectations = new ArrayList<RestExpectation>();
		responseExpectations.add(new StatusCodeExpectation(HttpServletResponse.SC_OK));

		// Delete all top level bindings
		int dummyCount = 1;
		for (Binding bindingToDelete: module.getRoot().getChildren())
		{
			modules.getModuleArtifact(bindingToDelete.getUrl(), null); // re-get to allow delete of binding
			HttpRequest updateRequest = BulkUpdateRequest.buildDELETE(bindingToDelete.getUrl() + "?" + "reportUnboundArtifacts");
			updateRequest.setHeader("If-Match", modules.getETag());
			
			bulkReq.addUpdateRequest(updateRequest);
			responseExpectations.add(new BulkHttpResponseExpectation("DummyMulti"+dummyCount, new RestExpectation[] {new StatusCodeExpectation(HttpServletResponse.SC_OK)}));
			
			dummyCount++;
		}
		
		RestExpectation[] exp = new RestExpectation[responseExpectations.size()]; 
		modules.rmMultiRequestBulkUpdate(bulkReq, responseExpectations.toArray(exp));
	}
	
	private Module createStandardModule() throws Exception
	{
		// The timestamp keeps folder names distinct between runs.
		Long ts = System.currentTimeMillis();
		// Add a folder and asset folder
		String moduleParentFolder = createFolderInModel(null, "moduleFolder_" + ts, m.getProject(1));
		String presetAssetFolder = createFolderInModel(null, "assetFolder" + ts, m.getProject(1));
		
		// The module is created in project 1 with its assets in the new asset folder, then added
		// to the module folder.
		Module module = modules.createModuleLayout1InTestModel(m.getProject(1), m.getNextModuleId(),presetAssetFolder);
		
		//Add the module to a folder
		modules.addToFolder(module.getUrl(), moduleParentFolder, m.getProject(1));
		
		//Re-read the module to get correct etag
		module = refresh(module);
		
		return module;
	}
	
	/**
	 * topLevelBindingCount is passed straight to the layout builder, which fixes how many children
	 * the root has.
	 */
	private Module createFlatModule(int topLevelBindingCount) throws Exception
	{
		Module module = modules.createModuleLayout3InTestModel(m.getProject(1), m.getNextModuleId(), null, topLevelBindingCount, true);
		
		//Re-read the module to get correct etag
		module = refresh(module);

		return module;
	}
	/**
	 * The module is fetched again and its expanded binding tree, which must return 200, replaces
	 * the root, so findByBookOrder and getChildren see server state.
	 */
	private Module refresh(Module module) throws Exception
	{
		module = modules.getModule(module.getUrl(), module.getId());
		Binding bindingStructure = modules.getBindingExpanded(module.getStructure().getUrl(),new StatusCodeExpectation(HttpServletResponse.SC_OK));
		module.setRoot(bindingStructure);
		return module;
	}
	
	/** Copy a binding below the target binding, using the copier service */
	private Module copyBindingUnderTarget(Module parentModule, Binding bindingToBeCopied, Binding targetBinding) throws MalformedURLException, Exception
	{
		List<ArtifactToBeCopied> copyItems = new ArrayList<ArtifactToBeCopied>();
		
		copyItems.add(new ArtifactToBeCopied(bindingToBeCopied.getUrl(), null));
		
		// Every artifact in the copy is duplicated.
		ModuleCopyPolicy copyPolicy = new ModuleCopyPolicy(null, null, new URL(RRMCopy.duplicateAll.getURI()), true);
		String linkType = m.getLinkType(ArtifactProperty.LinkTo);
		
		// Links from each duplicate point out to its original, are made for all duplicates and use
		// the project's LinkTo type.
		copyPolicy.setLinkDirForLinksWithOriginal(RRMModules.linkDirectionOut.getURI());
		copyPolicy.setLinkPolicyWithOriginalUrl(RRMModules.linkAllduplicated.getURI());
		copyPolicy.setLinkTypeForLinksWithOriginal(linkType);

		// The target binding's URL is used for both target fields, with placement below it.
		ArtifactCopy copyRequest = new ArtifactCopy(copyPolicy, targetBinding.getUrl(), RRMModules.targetBelow.getURI(), targetBinding.getUrl(), copyItems);
		
		ArtifactCopy returnedCopyRequest = modules.postToCopier(copyRequest,m.getProject(1), true);
		
		// Check the copy request that is returned.
		assertNotNull(returnedCopyRequest);
		// Exactly one copy item went in, so exactly one must come back, and it must carry the URL
		// of the created copy.
		assertEquals(1, returnedCopyRequest.getCopyItems().size());
		assertNotNull(((ArtifactToBeCopied)returnedCopyRequest.getCopyItems().get(0)).getTargetUrl());

		// Get the module root for the source module
		parentModule = modules.getModule(parentModule.getUrl(), null);
		Binding structure = modules.getBindingExpanded(parentModule.getStructure().getUrl(),new StatusCodeExpectation(HttpServletResponse.SC_OK));
		parentModule.setRoot(structure);

		return parentModule;
	}	
	
	/**
	 * Both the binding URL and its bound core artifact must answer a GET with expCode.
	 */
	private void verifyGetResponseCodes(Binding b, int expCode) throws Exception
	{
		modules.doGet(b.getUrl(), expCode);
		modules.doGet(b.getBoundArtifact(), expCode);
	}
	
	/**
	 * Counts links of the given type where the binding, then its core artifact, is source or
	 * target in the current configuration, and checks each count on its own.
	 */
	private void verifyLinkCounts(Binding b, ArtifactProperty linkTypeProp, int expBindingLinkCount, int expCoreLinkCount)
	{
		Map<String, Resource> bindingLinks  = links.linkQuerySourceOrTarget(b.getUrl(), m.getLinkType(linkTypeProp), new ConfigurationContext(getCurrentConfiguration(), null, null));
		Map<String, Resource> coreLinks  = links.linkQuerySourceOrTarget(b.getBoundArtifact(), m.getLinkType(linkTypeProp), new ConfigurationContext(getCurrentConfiguration(), null, null));
		assertEquals("Binding Link Count",expBindingLinkCount, bindingLinks.size());
		assertEquals("Core Artifact Link Count",expCoreLinkCount, coreLinks.size());
	}
	
	/**
	 * Create and execute a bulk delete binding request.
	 * 
	 * Request will be to delete the specified binding and any core artifacts that have no more bindings.
	 * Expected Result will be 200
	 */
	private void bulkDeleteBinding(Module targetModule, Binding bindingToDelete) throws Exception
	{
		BulkUpdateRequest bulkReq = createBulkRequest(targetModule);
		bulkReq.addHeader("vvc.configuration", getCurrentConfiguration());
		
		// reportUnboundArtifacts also removes core artifacts left without a binding.
		HttpRequest updateRequest = BulkUpdateRequest.buildDELETE(bindingToDelete.getUrl() + "?" + "reportUnboundArtifacts");
		// The ETag comes from modules' last response; callers such as the tests above re-read the
		// module first through refresh or copyBindingUnderTarget.
		updateRequest.setHeader("If-Match", modules.getETag());
		
		String contentId = bulkReq.addUpdateRequest(updateRequest); 
		contentId = "DummyMulti1";
				
		BulkHttpResponseExpectation subResponse1Expectations = new BulkHttpResponseExpectation(contentId, new RestExpectation[] {new StatusCodeExpectation(HttpServletResponse.SC_OK)});
		// The bulk call and its single sub-response, matched as "DummyMulti1", must both return
		// 200.
		modules.rmMultiRequestBulkUpdate(bulkReq, new StatusCodeExpectation(HttpServletResponse.SC_OK), subResponse1Expectations);
	}

}
