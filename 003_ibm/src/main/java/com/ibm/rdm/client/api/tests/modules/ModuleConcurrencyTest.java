package com.ibm.rdm.client.api.tests.modules;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.client.api.MultiRequestServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.AcceptanceTestCategory;
import com.ibm.rdm.client.api.tests.bulk.MultiRequestServiceTest;
import com.ibm.rdm.client.api.tests.fixture.GlobalConfigurationFixture;
import com.ibm.rdm.client.api.tests.fixture.LocalContextInfo;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMMultiRequest;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.test.model.IRRMTestProjectTypeModel;
import com.ibm.rdm.fronting.server.rrs.modules.internal.CompositeETag;
import com.ibm.rdm.fronting.server.services.internal.http.HTTP;
import com.ibm.rdm.fronting.server.services.multiRequest.internal.BulkUpdateRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Tests ETag handling on module-scoped artifacts: 304 on GET, 412 on stale PUT, and multi-request
 * PUT with a tampered ETag.
 */
@AcceptanceTest
public class ModuleConcurrencyTest extends ModuleServiceTestCase {

    private Module mX;
    String mX_r1_url;

    public ModuleConcurrencyTest(String label) {
	super(label);
    }

    @Override
    public void setUp() throws Exception {
	super.setUp();
	// Each test gets a new Layout1 module, so ETags do not carry over between tests.
	mX = modules.createModuleLayout1InTestModel(m.getProject(1), m.getNextModuleId(),
		m.getFolder(1));
	// The first artifact binding's id is the module id plus "_r1"; tests rely on it existing in
	// Layout1.
	mX_r1_url = m.getLocationFromId(mX.getId() + "_r1"); //$NON-NLS-1$
    }

    /*
     * get binding http://localhost:9080/rdm/rrs/modules/ma.module.0/ma.r1.0
     * confirm 304 when requesting a module-scoped binding with a matching etag
     */
    public void testNotModifiedOnModuleScopedArtifactGET() throws Exception {
	modules.getModuleArtifact(mX_r1_url, mX.getId() + "_r1", //$NON-NLS-1$
	    new StatusCodeExpectation(200));

	String bindingEtag = modules.getETag();

	// Sending back the just-read ETag must yield 304 Not Modified.
	modules.getModuleArtifact(mX_r1_url, mX.getId() + "_r1", bindingEtag, new StatusCodeExpectation( //$NON-NLS-1$
		304));
    }

    /*
     * put binding http://localhost:9080/rdm/rrs/modules/ma.module.0/ma.r1.0
     * confirm correct response (200, 412) with matching/mismatched etags
     */
    @AcceptanceTestCategory("Regression")
    public void testIfMatchModuleScopedArtifactPUT() throws Exception {
	String firstChildUrl = ((Binding) mX.getRoot().getChildren().get(0)).getUrl();
	Binding mX_r1 = modules.getModuleArtifact(firstChildUrl, mX.getId() + "_r1"); //$NON-NLS-1$

	String mX_r1_etag = modules.getETag();

	modules.removeSystemAttributes(m.getProject(1), mX_r1);
	// removeSystemAttributes runs before every PUT because the server rejects or overwrites system
	// attributes sent by the client.
	modules.putModuleArtifact(mX_r1, mX_r1_etag, new StatusCodeExpectation(200));

	String freshEtag = modules.getETag();

	modules.removeSystemAttributes(m.getProject(1), mX_r1);
	// The first PUT changed the ETag, so reusing the original one must fail with 412.
	modules.putModuleArtifact(mX_r1, mX_r1_etag, new StatusCodeExpectation(
		412));

	modules.removeSystemAttributes(m.getProject(1), mX_r1);
	// The ETag from the successful PUT is current and must be accepted.
	modules.putModuleArtifact(mX_r1, freshEtag, new StatusCodeExpectation(200));
    }


    @AcceptanceTestCategory("Regression")
    public void testIfMatchModuleScopedArtifactMultiRequestPUT() throws Exception {
    String bindingId = mX.getId() + "_r1"; //$NON-NLS-1$
        String firstChildUrl = ((Binding) mX.getRoot().getChildren().get(0)).getUrl();

        Binding mX_r1 = modules.getModuleArtifact(firstChildUrl, bindingId);

        // Get the original ETag, update without system attributes and check
        String mX_r1_initialEtag = modules.getETag();
        modules.removeSystemAttributes(m.getProject(1), mX_r1);
        modules.putModuleArtifact(mX_r1, mX_r1_initialEtag, new StatusCodeExpectation(200));

        // Get the updated ETag; a PUT with the original ETag must now fail
        String freshEtag = modules.getETag();
        modules.removeSystemAttributes(m.getProject(1), mX_r1);
        modules.putModuleArtifact(mX_r1, mX_r1_initialEtag, new StatusCodeExpectation(412));

        // Remove the children from the Binding and check PUT and multi-request again
        mX_r1.getNumChildren();
        // Clearing children changes the structure; the stale ETag must still give 412 while the
        // fresh one gives 200.
        mX_r1.getChildren().clear();

        // Put the updated binding with old etag, should fail
        modules.removeSystemAttributes(m.getProject(1), mX_r1);
        modules.putModuleArtifact(mX_r1, mX_r1_initialEtag, new StatusCodeExpectation( 412));

        // Put the updated binding with the updated etag, should succeed.
        modules.putModuleArtifact(mX_r1, freshEtag, new StatusCodeExpectation( 200));

        String etagAftertructureUpdate = modules.getETag();
        String decodedEtag = URLDecoder.decode(etagAftertructureUpdate, "UTF-8");

        // The ETag is a composite of several ETags and must be URL-decoded before it can be split.
        CompositeETag cEtag = CompositeETag.fromComposite(decodedEtag);

        // Index 1 is taken as the binding part; only that segment is altered so a mismatch there
        // alone must produce 412.
        String bindingSegment = (String) cEtag.getETags().get(1);
        String bindingSegmentOrig = bindingSegment.replace("\"", "");
        // Lower-casing yields a different ETag only if the segment has upper-case characters;
        // otherwise the string is unchanged and the expected 412 would not come.
        String bindingSegmentChanged = bindingSegmentOrig.toLowerCase();
        String etagBindingAltered = etagAftertructureUpdate.replace(bindingSegmentOrig, bindingSegmentChanged);

        // print the real and the altered etag
        System.out.println(etagAftertructureUpdate);
        System.out.println(etagBindingAltered);
        // The artifact is sent through the multi-request service with the altered ETag and must be
        // refused with 412.
        updateModuleArtifactWithMultiRequest(mX_r1, this.getCurrentConfiguration(), this.getProject(), etagBindingAltered, 412);

        // get the updated binding 
        modules.getModuleArtifact(mX_r1.getUrl(), bindingId, new StatusCodeExpectation(200));
        // Re-reading gives the current ETag, which must still be accepted after the rejected
        // multi-request.
        String etagAfterMultiRequest = modules.getETag();

        // put it with the updated etag, should of worked
        modules.removeSystemAttributes(m.getProject(1), mX_r1);
        modules.putModuleArtifact(mX_r1, etagAfterMultiRequest, new StatusCodeExpectation( 200));
    }

    /*
     * put binding http://localhost:9080/rdm/rrs/modules/ma.module.0/ma.r1.0
     * confirm that changing some properties on the Core Layer artifact does not modify other
     * module, binding etags
     */
    public void testUpdatedModuleScopedArtifactPropertiesDoesNotChangeOtherEtags() throws Exception {
	// Get the module, note the etag
	mX = modules.getModule(mX.getUrl(), mX.getId());
	// Module and structure ETags are recorded before the core-artifact update and compared after
	// it.
	String mX_etagBeforeUpdate = modules.getETag();

	// Get the structure, note the etag
	Binding rootStructureBinding = modules.getBindingExpanded(mX.getRoot().getUrl(), new StatusCodeExpectation(
		200));
	String mX_structureEtagBeforeUpdate = modules.getETag();

	mX.setRoot(rootStructureBinding);

	// make sure that a binding that was newly created and added to the module
	// behaves as expected
	String firstChildUrl = ((Binding) mX.getRoot().getChildren().get(0)).getUrl();
	Binding mX_r1 = modules.getModuleArtifact(firstChildUrl, mX.getId() + "_r1"); //$NON-NLS-1$
	String mX_r1_etag = modules.getETag();

	// the description attribute is a user layer attribute so it should "work"
	mX_r1.setAttrVal(new Attribute(
		m.getAttrDef(IRRMTestProjectTypeModel.ArtifactProperty.Description), "Updated Description")); //$NON-NLS-1$

	modules.removeSystemAttributes(m.getProject(1), mX_r1);
	// Only the Description attribute changes; module and structure ETags must stay the same.
	modules.putModuleArtifact(mX_r1, mX_r1_etag);

	// Get the module, note the etag
	mX = modules.getModule(mX.getUrl(), mX.getId());
	String mX_etagAfterUpdate = modules.getETag();
	// Get the structure, note the etag
	rootStructureBinding = modules
		.getBindingExpanded(mX.getRoot().getUrl(), new StatusCodeExpectation(200));
	String mX_structureEtagAfterUpdate = modules.getETag();

	mX.setRoot(rootStructureBinding);

	assertEquals("Etags should not change on Module Artifact after Updates", mX_etagBeforeUpdate, mX_etagAfterUpdate); //$NON-NLS-1$
	assertEquals("Etags should not change on Module Structure after Updates", mX_structureEtagBeforeUpdate, mX_structureEtagAfterUpdate); //$NON-NLS-1$

    }

        /**
         * Sends one PUT of the bound core artifact through the multi-request service and asserts
         * the status of that sub-request.
         */
        private void updateModuleArtifactWithMultiRequest (Binding b1, String currentConfiguration, String currentProject, String b1Etag, int expectedStatus) throws IOException {
            String origConfig = this.getCurrentConfiguration();


            try {
                // The fixture reads the current configuration, so it is switched for the call and
                // restored in finally even if an assertion fails.
                this.setCurrentConfiguration(currentConfiguration);
                GlobalConfigurationFixture gc = new GlobalConfigurationFixture(this);
                LocalContextInfo lci = new LocalContextInfo();
                lci.setLocalConfigUrl(currentConfiguration);
                lci.setProjectUrl(currentProject);

                Artifact ar = gc.getArtifact(b1.getBoundArtifact(), lci);
                // A timestamped title makes the PUT a real change each time.
                String updatedTitleAr = "UPDATE_" + System.currentTimeMillis();
                ar.getAttribute(m.getAttrDef(IRRMTestProjectTypeModel.ArtifactProperty.Title)).setAttrValue(updatedTitleAr);
                this.modules.removeSystemAttributes(currentProject, ar);
                String moduleContent = ar.toRdfXml();

                RestMethodObject rmo = new RestMethodObject(currentConfiguration, currentProject);
                BulkUpdateRequest bulkReq = new BulkUpdateRequest(b1.getUrl());
                // The owning-context header tells the service which project the bulk request
                // belongs to.
                bulkReq.addHeader("net.galbenia.jfs.owning-context", currentProject);

                ArrayList<MultiRequestServiceTest.RequestInfo> putInfos = new ArrayList<MultiRequestServiceTest.RequestInfo>();
                putInfos.add(new MultiRequestServiceTest.RequestInfo( b1.getUrl(), b1Etag, HttpContentTypes.RdfXml.getMimeType(), moduleContent));

                Model requestModel = RRMMultiRequest.initialiseRRMModel();
                MultiRequestServiceTest.addMultiRequestsToModel(putInfos, currentProject, requestModel, HTTP.Method.PUT.name());

                Model responseModel = MultiRequestServiceClient.postMultiRequest(this.repository, rmo, requestModel);
                Resource responseRes = responseModel.getResource( b1.getUrl());

                // Status is read from the response resource keyed by the binding URL, since the
                // multi-request gives a status per sub-request.
                String status = responseRes.getProperty( RRMMultiRequest.statusCode).getObject().toString();
                assertEquals( "Expected Status from PUT Module sub-requests", Integer.toString(expectedStatus), status);
                think();
            } finally {
                    this.setCurrentConfiguration(origConfig);
            }
    }


    protected byte[] serialiseModel(Model model, String baseURI) {
	// RDF/XML-ABBREV is the default format.
	return serialiseModel(model, baseURI, "RDF/XML-ABBREV");
    }


    /**
     * @param model
     *            the model that will be written to byte []
     * @param type
     *            RDF/XML-ABBREV | RDF/XML | RDF/N3 ...
     * @return RDF model, as byte[]
     */
    protected byte[] serialiseModel(Model model, String baseURI, String type) {
	RDFWriter w = model.getWriter(type);
	// URIs inside the document are written relative to baseURI.
	w.setProperty("relativeURIs", "same-document"); //$NON-NLS-1$ //$NON-NLS-2$
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	w.write(model, bos, baseURI);
	return bos.toByteArray();
    }

}
