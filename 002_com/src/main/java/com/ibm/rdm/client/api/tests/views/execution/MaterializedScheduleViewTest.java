package com.ibm.rdm.client.api.tests.views.execution;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.client.api.HTTP;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.AcceptanceTestCategory;
import com.ibm.rdm.client.api.tests.calm.OSLCV2Test;
import com.ibm.rdm.client.api.tests.fixture.expectation.RestExpectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.client.api.tests.modules.ModuleServiceTestCase;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.jena.core.OslcRmV20;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

/**
 * Tests OSLC access to materialized views of views set up by the fixture m. View 1 is a public,
 * module-specific view whose materialized form has five oslc_rm:uses members. Views 2, 3 and 4 are
 * the private or non-module-specific cases, which must answer 403 over OSLC. Plain non-OSLC
 * requests to view 1 are also expected to be refused.
 */
public class MaterializedScheduleViewTest extends ModuleServiceTestCase {

    private OSLCV2Test oslcV2Test;


    public MaterializedScheduleViewTest(String name) {
        super(name);
    }


    @Override
    public void setUp() throws Exception {
        super.setUp();
        // A fresh OSLCV2Test per test keeps header flags and the last response from leaking
        // between tests.
        oslcV2Test = new OSLCV2Test(getName());

    }


    @AcceptanceTestCategory("Regression")
    public void testGetModuleSpecificPublicMaterialisedViewOSLC() throws Exception {
        String mvUrl = viewPersist.convertViewUrlToMaterializedViewUrl(m.getView(1));
        Resource collectionResource = oslcV2Test.doOSLCGetModel(mvUrl, "application/rdf+xml");
        String etag1 = oslcV2Test.getRmo().getEtag();
        Assert.assertNotNull(etag1);
        List<String> contained = new ArrayList<String>();
        StmtIterator stmtIterator = collectionResource.listProperties(OslcRmV20.uses);
        while (stmtIterator.hasNext()) {
            Statement statement = (Statement) stmtIterator.next();
            contained.add(statement.getObject().asResource().getURI());
        }
        // Make sure all its content is there
        assertEquals(5, contained.size());
        Module m1 = this.modules.getModule(m.getModule(1).getUrl(), m.getModule(1).getId(), new RestExpectation[] { new StatusCodeExpectation(new int[] { 200 }) });
        Binding structure = this.modules.getBindingExpanded(m1.getRoot().getUrl(), new RestExpectation[] { new StatusCodeExpectation(new int[] { 200 }) });
        List<String> bindings = structure.toUrlsDepthFirst();
        // The first item in the list of bindings is the module itself, remove it
        bindings = bindings.subList(1, bindings.size());
        for (String binding : bindings) {
            // Only containment is checked, so the earlier size check of 5 is what guarantees no
            // extra members; together they require exactly the module's bound artifacts.
            assertTrue(contained.contains(binding));
        }

        // Change the view query so that it matches nothing
        String rowQuery = new StringBuilder("select R1\n").append("where R1.<").append(DCTerms.title).append("> = \"notitle\" \n").toString();
        viewPersist.updateModulePublicView(m.getView(1), rowQuery, "Module 1 Public View", new Module[] { m.getModule(1) });

        // The materialized view is refreshed after the query change, so the test pauses before
        // re-reading; reading immediately could still show the old five members.
        think();
        collectionResource = oslcV2Test.doOSLCGetModel(mvUrl, "application/rdf+xml");
        contained = new ArrayList<String>();
        stmtIterator = collectionResource.listProperties(OslcRmV20.uses);
        while (stmtIterator.hasNext()) {
            Statement statement = (Statement) stmtIterator.next();
            contained.add(statement.getObject().asResource().getURI());
        }
        // Nothing should match the new query
        assertEquals(0, contained.size());

        // Put the original query back
        String originalQuery = new StringBuilder("select R1\n").append("where\n").append("order by R1.<").append(RRMModules.bookOrder).append("> asc").toString();
        viewPersist.updateModulePublicView(m.getView(1), originalQuery, "Module 1 Public View", new Module[] { m1 });

        // The pause lets the restored query take effect before the next test reads view 1.
        think();
    }


    @AcceptanceTestCategory("Regression")
    public void testGetModuleSpecificPublicMaterialisedViewOSLCNoOSLCHeader() throws Exception {
        String mvUrl = viewPersist.convertViewUrlToMaterializedViewUrl(m.getView(1));
        // The header flag is switched off in finally because oslcV2Test is shared by the whole
        // test; leaving it on would strip the OSLC version header from later requests if the GET
        // throws.
        oslcV2Test.setRemoveCoreVersionHeaderForGET(true);
        Resource collectionResource;
        try {
            collectionResource = oslcV2Test.doOSLCGetModel(mvUrl, "application/rdf+xml");
        } finally {
            oslcV2Test.setRemoveCoreVersionHeaderForGET(false);
        }
        // getRmo reflects the last request made, so the etag must be read right after the GET,
        // before any other call through oslcV2Test.
        String etag1 = oslcV2Test.getRmo().getEtag();
        Assert.assertNotNull(etag1);
        List<String> contained = new ArrayList<String>();
        StmtIterator stmtIterator = collectionResource.listProperties(OslcRmV20.uses);
        while (stmtIterator.hasNext()) {
            Statement statement = (Statement) stmtIterator.next();
            contained.add(statement.getObject().asResource().getURI());
        }
        // Make sure all its content is there
        assertEquals(5, contained.size());
        Module m1 = this.modules.getModule(m.getModule(1).getUrl(), m.getModule(1).getId(), new RestExpectation[] { new StatusCodeExpectation(new int[] { 200 }) });
        Binding structure = this.modules.getBindingExpanded(m1.getRoot().getUrl(), new RestExpectation[] { new StatusCodeExpectation(new int[] { 200 }) });
        List<String> bindings = structure.toUrlsDepthFirst();
        // The first item in the list of bindings is the module itself, remove it
        bindings = bindings.subList(1, bindings.size());
        for (String binding : bindings) {
            assertTrue(contained.contains(binding));
        }
    }


    public void testGetModuleSpecificPrivateMaterialisedViewOSLCForbidden() throws Exception {
        String mvUrl = viewPersist.convertViewUrlToMaterializedViewUrl(m.getView(2));
        oslcV2Test.doOSLCGet(mvUrl, "application/rdf+xml", 403);
    }


    public void testGetNonModuleSpecificPublicMaterialisedViewOSLCForbidden() throws Exception {
        String mvUrl = viewPersist.convertViewUrlToMaterializedViewUrl(m.getView(3));
        oslcV2Test.doOSLCGet(mvUrl, "application/rdf+xml", 403);
    }


    public void testGetNonModuleSpecificPrivateMaterialisedViewOSLCForbidden() throws Exception {
        String mvUrl = viewPersist.convertViewUrlToMaterializedViewUrl(m.getView(4));
        oslcV2Test.doOSLCGet(mvUrl, "application/rdf+xml", 403);
    }


    public void testGetMaterializedViewPrivateForbidden() throws Exception {
        String mvUrl = viewPersist.convertViewUrlToMaterializedViewUrl(m.getView(1));
        // Without OSLC headers a GET of the materialized view is refused even though OSLC GETs of
        // the same URL succeed.
        getResourceResponse(mvUrl, 403, this.getCurrentConfiguration());
    }


    public void testHeadMaterializedViewPrivateForbidden() throws Exception {
        String mvUrl = viewPersist.convertViewUrlToMaterializedViewUrl(m.getView(1));
        headResource(mvUrl, 403);

    }


    public void testCreateMaterializedViewOSLCForbidden() throws Exception {
        String mvUrl = viewPersist.convertViewUrlToMaterializedViewUrl(m.getView(1));
        // Get an existing one and change it a bit
        String collection = oslcV2Test.doOSLCGet(mvUrl, "application/rdf+xml");
        // Clearing the about URI turns the fetched collection into a body for creating a new
        // resource, which the service URL below must refuse.
        String mvToPost = RdfXmlConv.replaceAbout(collection, "");

        // Create should be forbidden
        String mvService = mvUrl.substring(0, mvUrl.lastIndexOf("/"));
        // The first boolean differs from the private create test, which also passes OSLC request
        // headers; this one sends an empty header map, so both with and without OSLC headers a
        // POST must return 403.
        doPostResourceBytesReturnResponse(this.requirementsRepository, mvService, mvToPost.getBytes(), "application/rdf+xml", null, m.getProject(1), 403, true, true,
                new HashMap<String, String>(), getCurrentConfiguration());
    }


    public void testCreateMaterializedViewPrivateForbidden() throws Exception {
        String mvUrl = viewPersist.convertViewUrlToMaterializedViewUrl(m.getView(1));
        // Get an existing one and change it a bit
        String collection = oslcV2Test.doOSLCGet(mvUrl, "application/rdf+xml");
        String mvToPost = RdfXmlConv.replaceAbout(collection, "");

        // Create should be forbidden
        String mvService = mvUrl.substring(0, mvUrl.lastIndexOf("/"));
        doPostResourceBytesReturnResponse(this.requirementsRepository, mvService, mvToPost.getBytes(), "application/rdf+xml", null, m.getProject(1), 403, false, true,
                oslcV2Test.getRequestHeaderAttributes(HTTP.Method.POST, "application/rdf+xml"), getCurrentConfiguration());
    }


    public void testDeleteMaterializedViewOSLCFobidden() throws Exception {
        String mvUrl = viewPersist.convertViewUrlToMaterializedViewUrl(m.getView(1));
        oslcV2Test.doOSLCDel(mvUrl, "application/rdf+xml", 403);
    }


    public void testDeleteMaterializedViewPrivateFobidden() throws Exception {
        String mvUrl = viewPersist.convertViewUrlToMaterializedViewUrl(m.getView(1));
        RestResponse resp = deleteResourceAndReturnResponse(mvUrl, this.repository, m.getProject(1));
        Assert.assertEquals(403, resp.getResponseCode());

    }


    public void testUpdateMaterializedViewOSLCRmUsesDoesNotUpdate() throws Exception {
        String mvUrl = viewPersist.convertViewUrlToMaterializedViewUrl(m.getView(1));
        Resource collectionResource = oslcV2Test.doOSLCGetModel(mvUrl, "application/rdf+xml");
        StmtIterator stmtIterator = collectionResource.listProperties(OslcRmV20.uses);
        int n = 0;
        while (stmtIterator.hasNext()) {
            stmtIterator.next();
            n++;
        }
        // Make sure all its content is there
        assertEquals(5, n);

        // Now remove all the oslc_rm:uses, put and check there is no change
        collectionResource.removeAll(OslcRmV20.uses);
        String collectionWithoutUses = RdfXmlConv.getInstance().fromModel(collectionResource.getModel());
        // The "*" argument is passed as the match value so the PUT does not depend on a specific
        // etag.
        RestResponse resp = oslcV2Test.doOSLCPut(mvUrl, collectionWithoutUses, "application/rdf+xml", "*");
        assertEquals(200, resp.getResponseCode());

        // Now re-get and make sure that the oslc_rm:uses did not change - they should come back
        Resource collectionResourceAfterPut = oslcV2Test.doOSLCGetModel(mvUrl, "application/rdf+xml");
        stmtIterator = collectionResourceAfterPut.listProperties(OslcRmV20.uses);
        n = 0;
        while (stmtIterator.hasNext()) {
            stmtIterator.next();
            n++;
        }
        // Make sure all its content is there
        assertEquals(5, n);

    }


    /*
     * This test validates that a client can add a link (in this case an oslc:references) to the Materialized View.
     * 
     * Then it tests that the client can also remove the link from the Materialized View.
     * 
     * It also tests that the oslc_rm:uses links do not change
     */
    public void testUpdateMaterializedViewAddAndRemoveLink() throws Exception {
        String mvUrl = viewPersist.convertViewUrlToMaterializedViewUrl(m.getView(1));
        Resource collectionResource = oslcV2Test.doOSLCGetModel(mvUrl, "application/rdf+xml");
        StmtIterator stmtIterator = collectionResource.listProperties(OslcRmV20.uses);
        int n = 0;
        while (stmtIterator.hasNext()) {
            stmtIterator.next();
            n++;
        }
        // Make sure all its content is there
        assertEquals(5, n);

        // Now add an oslc:references link
        Property linkProperty = collectionResource.getModel().getProperty(OSLCLinkType.References.getWellKnownURI());
        // The link is added to the locally fetched model, which is reused below; the later
        // removeAll therefore sends the original content without the link.
        collectionResource.addProperty(linkProperty, collectionResource.getModel().getResource(m.getReq(1)));

        // Put it back
        String collectionWithLink = RdfXmlConv.getInstance().fromModel(collectionResource.getModel());
        RestResponse resp = oslcV2Test.doOSLCPut(mvUrl, collectionWithLink, "application/rdf+xml", "*");
        assertEquals(200, resp.getResponseCode());

        // Now re-get and make sure that the added link is present and the oslc_rm:uses did not change
        Resource collectionResourceAfterPut = oslcV2Test.doOSLCGetModel(mvUrl, "application/rdf+xml");
        // Make sure all its content is there - including the added link
        stmtIterator = collectionResourceAfterPut.listProperties(OslcRmV20.uses);
        n = 0;
        while (stmtIterator.hasNext()) {
            stmtIterator.next();
            n++;
        }
        assertEquals(5, n);
        stmtIterator = collectionResourceAfterPut.listProperties(linkProperty);
        n = 0;
        while (stmtIterator.hasNext()) {
            stmtIterator.next();
            n++;
        }
        // Exactly one link is expected, so a duplicate written by the server would also fail here.
        assertEquals(1, n);

        // Now remove the link again from the Materialized View and make sure that the delete happened correctly
        collectionResource.removeAll(linkProperty);

        // Put it back
        String collectionWithoutLink = RdfXmlConv.getInstance().fromModel(collectionResource.getModel());
        resp = oslcV2Test.doOSLCPut(mvUrl, collectionWithoutLink, "application/rdf+xml", "*");
        assertEquals(200, resp.getResponseCode());

        // Now re-get and make sure that the link not present any more and the oslc_rm:uses not changed
        Resource collectionResourceAfterPut2 = oslcV2Test.doOSLCGetModel(mvUrl, "application/rdf+xml");
        stmtIterator = collectionResourceAfterPut2.listProperties(OslcRmV20.uses);
        n = 0;
        while (stmtIterator.hasNext()) {
            stmtIterator.next();
            n++;
        }
        // Make sure all its content is there
        assertEquals(5, n);
        stmtIterator = collectionResourceAfterPut2.listProperties(linkProperty);
        n = 0;
        while (stmtIterator.hasNext()) {
            stmtIterator.next();
            n++;
        }
        assertEquals(0, n);

    }


    public void testUpdateMaterializedViewPrivateForbidden() throws Exception {
        String mvUrl = viewPersist.convertViewUrlToMaterializedViewUrl(m.getView(1));
        // Get it so we have the etag to use
        String collection = oslcV2Test.doOSLCGet(mvUrl, "application/rdf+xml");

        // Put should be forbidden
        RestResponse resp = this.updateResourceWithResponse(mvUrl, collection, "application/rdf+xml", "*");
        assertEquals(403, resp.getResponseCode());
    }

}
