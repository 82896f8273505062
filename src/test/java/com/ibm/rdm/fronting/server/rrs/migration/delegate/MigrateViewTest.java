/*
 * Builds a grid view in the old form, a row query with a link-type test plus a generic link op,
 * and runs MigrateView.migrate on it. The tests check that the link and the type test end up as
 * one LinksOp. The LinksOp's role direction follows the resource the link starts from.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.op.GenericOp;
import com.ibm.rdm.rql.expr.op.LinksOp;
import com.ibm.rdm.rql.expr.op.Op;

import java.util.List;

import org.junit.jupiter.api.Test;

class MigrateViewTest {

	/**
	 * Namespace of the from, link and to properties written onto the generic op.
	 */
	private static final String RQL = "http://www.ibm.com/xmlns/rdm/rql/";

	/** A view as stored before link types became roles of a links op. */
	private static GridView oldView(String linkFrom) {
		// The RQL tests link L1 against two link types, which the migration turns into the roles.
		return oldView(linkFrom, "select R1 where L1 is <http://h/rm/types/T1>, <http://h/rm/types/T2>");
	}

	private static GridView oldView(String linkFrom, String rql) {
		Model model = RRMViews.initialiseRRMModel();
		GridView view = new GridView(model, model.createResource("http://h/rm/views/v1"));
		view.setType(GridView.VIEW_TYPE);
		view.setTitle("traced");
		view.setOfType("http://h/rm/types/req");
		view.setScope("public");
		RqlQuery rowQuery = RqlQuery.parse(model, rql);
		GenericOp link = new GenericOp(model);
		link.setOp("link");
		Resource node = (Resource) link.getResource();
		// From, link and to are plain literals naming query variables; to is whichever of R1 and
		// R2 the link does not start from.
		node.addProperty(model.createProperty(RQL + "from"), linkFrom);
		node.addProperty(model.createProperty(RQL + "link"), "L1");
		node.addProperty(model.createProperty(RQL + "to"), linkFrom.equals("R1") ? "R2" : "R1");
		rowQuery.getWhere().addOp(link);
		view.setRowQuery(rowQuery);
		view.setLinkFromQuery(RqlQuery.parse(model, "select R1 where R1 links R2"));
		return view;
	}

	@Test
	void linkAndLinkTypeTestsBecomeALinksOpWithOutgoingRoles() throws Exception {
		GridView migrated = new MigrateView().migrate(oldView("R1"));

		List<Op> ops = migrated.getRowQuery().getWhere().getOps();
		// The link op and the type test on L1 merge into this one op.
		assertEquals(1, ops.size());
		LinksOp links = (LinksOp) ops.get(0);
		String text = links.toString();
		assertTrue(text.contains("<http://h/rm/types/T1>.out"), text);
		assertTrue(text.contains("<http://h/rm/types/T2>.out"), text);
		// the link-from query gives way to the basic link query
		assertNull(migrated.getLinkFromQuery());
		assertTrue(migrated.getLinkQuery().toString().contains("links"));
	}

	@Test
	void linkFromTheSecondResourceIsIncoming() throws Exception {
		GridView migrated = new MigrateView().migrate(oldView("R2"));

		String text = migrated.getRowQuery().getWhere().getOps().get(0).toString();
		// Starting from R2, the second resource, makes the roles incoming.
		assertTrue(text.contains("<http://h/rm/types/T1>.in"), text);
	}

	@Test
	void linkWithoutALinkTypeTestBecomesALinksOp() throws Exception {
		GridView migrated = new MigrateView().migrate(oldView("R1", "select R1 where R1 is <http://h/rm/types/req>"));

		List<Op> ops = migrated.getRowQuery().getWhere().getOps();
		// Without a test on L1, the type test on R1 is kept beside it, and only the link op
		// becomes a LinksOp.
		assertEquals(2, ops.size());
		assertTrue(ops.get(1) instanceof LinksOp, ops.get(1).toString());
	}
}
