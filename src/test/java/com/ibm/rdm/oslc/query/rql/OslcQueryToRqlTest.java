/*
 * Builds OslcQueryToRql from the query part of an OSLC URL and checks the RQL it yields, as simple
 * text or as a query object. Malformed input is expected to fail in the constructor.
 */
package com.ibm.rdm.oslc.query.rql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.oslc.query.parser.select.ParseException;
import com.ibm.rdm.rql.expr.RqlQuery;

import org.junit.jupiter.api.Test;

class OslcQueryToRqlTest {

	/**
	 * Bound to the dcterms prefix through oslc.prefix in every query, so the RQL shows full IRIs
	 * in angle brackets.
	 */
	private static final String DC = "http://purl.org/dc/terms/";

	@Test
	void fullQueryBecomesRqlText() {
		// %2B is an encoded '+', since a bare '+' in a query string decodes to a space.
		OslcQueryToRql query = new OslcQueryToRql("http://server/views?oslc.prefix=dcterms=<" + DC + ">"
				+ "&oslc.select=dcterms:title,dcterms:creator{dcterms:name}"
				+ "&oslc.searchTerms=\"spec\""
				+ "&oslc.where=dcterms:title=\"Spec\" and dcterms:identifier>=\"5\"^^xsd:integer"
				+ "&oslc.orderBy=-dcterms:modified,%2Bdcterms:title");
		// Traced: R1 and its ArtifactFormat lead the select; the nested name becomes a chained
		// path; searchTerms becomes a matches term; the integer literal 5 loses its quotes; '-'
		// gives desc and '+' gives asc.
		assertEquals("select R1, R1.<http://www.ibm.com/xmlns/rdm/types/ArtifactFormat>, R1.<" + DC + "title>,"
				+ " R1.<" + DC + "creator>.<" + DC + "name>\n"
				+ "where R1 matches(\"(content:spec)\", \"t\")\n"
				+ "R1.<" + DC + "title>=\"Spec\" and R1.<" + DC + "identifier>>=5\n"
				+ "order by R1.<" + DC + "modified> desc, R1.<" + DC + "title> asc\n",
				query.toRqlSimpleText());
	}

	@Test
	void bothRequirementTypesBesideAnotherTermParse() {
		// %23 encodes the '#' that ends each namespace and type IRI.
		RqlQuery rql = new OslcQueryToRql("?oslc.prefix=dcterms=<" + DC + ">,rdf=<http://www.w3.org/1999/02/22-rdf-syntax-ns%23>"
				+ "&oslc.where=rdf:type in [<http://open-services.net/ns/rm%23Requirement>,"
				+ "<http://open-services.net/ns/rm%23RequirementCollection>] and dcterms:title=\"Spec\"").toRql();
		assertEquals(1, rql.getWhere().getOps().size());
	}

	@Test
	void nestedSelectAndScopedOrderByGiveOnePathPerLeaf() {
		RqlQuery rql = new OslcQueryToRql("?oslc.prefix=dcterms=<" + DC + ">"
				+ "&oslc.select=dcterms:creator{dcterms:name,dcterms:title}"
				+ "&oslc.orderBy=dcterms:creator{-dcterms:name,%2Bdcterms:title}").toRql();
		// As in the first test, R1 and its format come first, then one path per nested leaf: 2 + 2
		// = 4.
		assertEquals(4, rql.getSelect().getFields().size());
		assertEquals("desc", rql.getSort().getFields().get(0).getOrder());
		assertEquals("asc", rql.getSort().getFields().get(1).getOrder());
	}

	@Test
	void malformedClauseFailsTheConversionWithTheParseException() {
		// The where clause has a property but no operator or value; the test expects the parse to
		// happen in the constructor and its ParseException to be wrapped.
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> new OslcQueryToRql("?oslc.prefix=dcterms=<" + DC + ">&oslc.where=dcterms:title"));
		assertInstanceOf(ParseException.class, e.getCause());
	}
}
