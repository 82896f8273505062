package com.ibm.rdm.client.api.tests.modules.bulk;

import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.fixture.expectation.BulkHttpResponseExpectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.RestExpectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.client.api.tests.modules.ModuleServiceTestCase;
import com.ibm.rdm.client.api.tests.url.bulk.BulkUrlAllocationFixture;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.services.multiRequest.internal.BulkUpdateRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpRequest;

/**
 * Acceptance tests that send binding DELETE requests in one bulk multi-request against a module
 * and check the aggregate and per-item status codes.
 */
@AcceptanceTest
public class ModuleMultiDeleteServiceTest extends ModuleServiceTestCase {

    protected BulkUrlAllocationFixture bulkUrls;

    protected Map<String, Binding> bindingsBySlug = new HashMap<String, Binding>();


    public ModuleMultiDeleteServiceTest(String name) {
        super(name);
    }

    @Override
    public void setUp() throws Exception{
        // A new fixture and an empty map are set up before super.setUp, so no state carries over
        // from the previous test.
        bulkUrls = new BulkUrlAllocationFixture(this);
        this.bindingsBySlug.clear();
        super.setUp();
    }

    private BulkUpdateRequest createBulkRequest(Module mX) {
        return new BulkUpdateRequest(mX.getUrl());
    }

    public void testSingleBindingDelete() throws Exception {
        // GIVEN A MODULE WITH A SINGLE HEADING WITH NO CHILDREN
        Module mX = this.createStandardModule();
        // AND a new bulk request object
        BulkUpdateRequest bulkReq = createBulkRequest(mX);
        // Takes the binding at book order 1, the single heading the standard module is built with.
        Binding targetBinding = mX.getRoot().findByBookOrder(1);

        // GIVEN a new post-creation binding object
        targetBinding = modules.getModuleArtifact(targetBinding.getUrl(), null);

		// AND a DELETE request for the binding to delete
        HttpRequest updateRequest = BulkUpdateRequest.buildDELETE(targetBinding.getUrl());
        // If-Match carries the ETag from the latest fetch; an out-of-date value would make the
        // sub-request fail its precondition.
        updateRequest.setHeader("If-Match", modules.getETag());
        // The returned content id is replaced below. The test expects the first sub-response under
        // "DummyMulti1" instead of the id that was assigned here.
        String contentId = bulkReq.addUpdateRequest(updateRequest);
        // AND the sub-response is expected under the dummy content id
        contentId = "DummyMulti1";

        // THEN, WHEN we perform the given updates against the target module
        // DOING THE MULTI-DELETE YIELDS an Aggregate 200-ok Response
        // AND includes for each delete a sub-response containing a 200-OK result
        BulkHttpResponseExpectation subResponse1Expectations = new BulkHttpResponseExpectation(contentId,
            new RestExpectation[] { new StatusCodeExpectation(200) });
        modules.rmMultiRequestBulkUpdate(bulkReq, new StatusCodeExpectation(200), subResponse1Expectations);
    }

    public void testSingleBindingDelete_DeleteArtifact() throws Exception {
        // GIVEN A MODULE WITH A SINGLE HEADING WITH NO CHILDREN
        Module mX = this.createStandardModule();
        // AND a new bulk request object
        BulkUpdateRequest bulkReq = createBulkRequest(mX);
        // The DeleteArtifact variants send the current configuration on the bulk request, while
        // the plain delete tests do not.
        bulkReq.addHeader("vvc.configuration", getCurrentConfiguration());
        Binding targetBinding = mX.getRoot().findByBookOrder(1);
        targetBinding = modules.getModuleArtifact(targetBinding.getUrl(), null);

		// AND a DELETE request for the binding to delete
        HttpRequest  updateRequest = BulkUpdateRequest.buildDELETE(targetBinding.getUrl() + "?" + "reportUnboundArtifacts");
        updateRequest.setHeader("If-Match", modules.getETag());
        String contentId = bulkReq.addUpdateRequest(updateRequest);
        // AND the sub-response is expected under the dummy content id
        contentId = "DummyMulti1";

        // THEN, WHEN we perform the given updates against the target module
        // DOING THE MULTI-DELETE YIELDS an Aggregate 200-ok Response
        // AND includes for each delete a sub-response containing a 200-OK result
        BulkHttpResponseExpectation subResponse1Expectations = new BulkHttpResponseExpectation(contentId,
            new RestExpectation[] { new StatusCodeExpectation(200) });
        modules.rmMultiRequestBulkUpdate(bulkReq, new StatusCodeExpectation(200), subResponse1Expectations);
    }

    public void testMultiBindingDelete() throws Exception {
        // GIVEN A MODULE WITH MANY TOP LEVEL BINDINGS
        Module mX = this.createFlatModule(10);
        // AND a new bulk request object
        BulkUpdateRequest bulkReq = createBulkRequest(mX);
        // AND a list of expectations
        ArrayList<RestExpectation> responseExpectations = new ArrayList<RestExpectation>();
        // The first expectation is for the aggregate response. Sub-response expectations follow in
        // the order the deletes were added.
        responseExpectations.add(new StatusCodeExpectation(200));
        // Sub-response ids are expected to run DummyMulti1, DummyMulti2, and so on, one per child
        // in order. With 10 bindings that gives DummyMulti1 through DummyMulti10.
        int dummyCount = 1;
		// AND a DELETE request for each binding to delete
        for (Binding bindingToDelete : mX.getRoot().getChildren()) {
            // The result is not used; the fetch is made so that getETag below returns this
            // binding's ETag.
            modules.getModuleArtifact(bindingToDelete.getUrl(), null);

            // ..and MultiUpdate Request Content for the delete
            HttpRequest updateRequest = BulkUpdateRequest.buildDELETE(bindingToDelete.getUrl());
            updateRequest.setHeader("If-Match", modules.getETag());
            bulkReq.addUpdateRequest(updateRequest);

            // ..and RestExpectation
            responseExpectations.add(new BulkHttpResponseExpectation("DummyMulti" + dummyCount, new RestExpectation[] { new StatusCodeExpectation(200) }));
            dummyCount++;
        }

        // THEN, WHEN we perform the given updates against the target module
        // DOING THE MULTI-DELETE YIELDS an Aggregate 200-ok Response
        // AND includes for each delete a sub-response containing a 200-OK result
        RestExpectation[] exp = new RestExpectation[responseExpectations.size()];
        // This passes the whole list as varargs, so the aggregate expectation is the first element
        // and is not passed separately.
        modules.rmMultiRequestBulkUpdate(bulkReq, responseExpectations.toArray(exp));

    }

    public void testMultiBindingDelete_DeleteArtifact() throws Exception {
        // GIVEN A MODULE WITH MANY TOP LEVEL BINDINGS
        Module mX = this.createFlatModule(10);
        // AND a new bulk request object
        BulkUpdateRequest bulkReq = createBulkRequest(mX);
        // Same as testMultiBindingDelete, but with the configuration header and the
        // reportUnboundArtifacts flag on each delete.
        bulkReq.addHeader("vvc.configuration", getCurrentConfiguration());
        // AND a list of expectations
        ArrayList<RestExpectation> responseExpectations = new ArrayList<RestExpectation>();
        responseExpectations.add(new StatusCodeExpectation(200));
        int dummyCount = 1;
		// AND a DELETE request for each binding to delete
        for (Binding bindingToDelete : mX.getRoot().getChildren()) {
            modules.getModuleArtifact(bindingToDelete.getUrl(), null);

            // ..and MultiUpdate Request Content for the delete
            HttpRequest updateRequest = BulkUpdateRequest.buildDELETE(bindingToDelete.getUrl() + "?" + "reportUnboundArtifacts");
            updateRequest.setHeader("If-Match", modules.getETag());
            bulkReq.addUpdateRequest(updateRequest);

            // ..and RestExpectation
            responseExpectations.add(new BulkHttpResponseExpectation("DummyMulti" + dummyCount, new RestExpectation[] { new StatusCodeExpectation(200) }));
            dummyCount++;
        }

        // THEN, WHEN we perform the given updates against the target module
        // DOING THE MULTI-DELETE YIELDS an Aggregate 200-ok Response
        // AND includes for each delete a sub-response containing a 200-OK result
        RestExpectation[] exp = new RestExpectation[responseExpectations.size()];
        modules.rmMultiRequestBulkUpdate(bulkReq, responseExpectations.toArray(exp));
    }


    /**
     * Builds a module with one heading and no children in new folders, then reloads it with its
     * structure expanded so that book order lookups work.
     */
    private Module createStandardModule() throws Exception {
        //  AND the project-scoped folder to which our module can be attached
        Long ts = System.currentTimeMillis();
        // The timestamp suffix keeps folder names apart across runs.
        String moduleParentFolder = createFolderInModel(null, "moduleFolder_" + ts, m.getProject(1));
        String presetAssetFolder = createFolderInModel(null, "assetFolder" + ts, m.getProject(1));
        // AND a module bound to a blank artifact with NO CHILDREN
        Module mX = modules.createModuleLayout1InTestModel(m.getProject(1), m.getNextModuleId(),presetAssetFolder);

        // AND the module has been added to its parent folder
        modules.addToFolder(mX.getUrl(), moduleParentFolder, m.getProject(1));
        // Reloaded after being added to the folder, so the state reflects that change.
        mX = modules.getModule(mX.getUrl(), mX.getId());
        // AND its structure has been EXPANDED
        Binding mXStructure = modules.getBindingExpanded(mX.getStructure().getUrl(), new StatusCodeExpectation(200));
        mX.setRoot(mXStructure);

        return mX;
    }

    /**
     * Builds a module with topLevelBindingCount headings directly under the root and expands it,
     * so getRoot().getChildren() returns them all.
     */
    private Module createFlatModule(int topLevelBindingCount) throws Exception {
        // GIVEN A MODULE with a HEADING for each of n component bindings:
        Module mX = modules.createModuleLayout3InTestModel(m.getProject(1), m.getNextModuleId(), null, topLevelBindingCount, true);
        // GIVEN the module has been EXPANDED
        mX = modules.getModule(mX.getUrl(), mX.getId());
        Binding mXStructure = modules.getBindingExpanded(mX.getStructure().getUrl(), new StatusCodeExpectation(200));
        mX.setRoot(mXStructure);

        return mX;
    }




}
