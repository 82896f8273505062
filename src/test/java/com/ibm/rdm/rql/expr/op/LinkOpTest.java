/*
 * Stores a generic op named "link", with from, link and to properties, in a Jena model. Checks
 * that Op.create reads the node back as a LinkOp holding those three values.
 */
package com.ibm.rdm.rql.expr.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;

import org.junit.jupiter.api.Test;

class LinkOpTest {

	/**
	 * The property names from, link and to are appended to this namespace.
	 */
	private static final String RQL = "http://www.ibm.com/xmlns/rdm/rql/";

	@Test
	void storedLinkOpIsReadBackAsLinkOp() {
		Model model = ModelFactory.createDefaultModel();
		GenericOp stored = new GenericOp(model);
		stored.setOp("link");
		// The node GenericOp created is where the properties are added and what Op.create reads.
		Resource node = (Resource) stored.getResource();
		node.addProperty(model.createProperty(RQL + "from"), "R1");
		node.addProperty(model.createProperty(RQL + "link"), "L1");
		node.addProperty(model.createProperty(RQL + "to"), "R2");

		Op op = Op.create(model, node);

		assertTrue(op instanceof LinkOp);
		LinkOp link = (LinkOp) op;
		assertEquals("R1", link.getFrom());
		assertEquals("L1", link.getLink());
		assertEquals("R2", link.getTo());
		// visitors see it as a generic op
		assertTrue(op.toString().contains("link"));
	}
}
