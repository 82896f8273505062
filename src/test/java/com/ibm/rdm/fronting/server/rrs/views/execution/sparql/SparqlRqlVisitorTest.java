/*
 * Checks the SPARQL text that SparqlRqlVisitor produces from RQL view queries. It uses a stub type
 * model in which every attribute is a single-valued, well-known xsd:string and no type is an enum,
 * a link or multi-valued. toSparql fills a GenContext with the model, the parsed query and its
 * params, then lets the query accept the visitor. The tests compare the whole tail of the output,
 * or cut out the WHERE block, the link graph or the last FILTER.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.visitor.Context;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SparqlRqlVisitorTest {

	private static final String TITLE = "http://purl.org/dc/terms/title";

	/** The type system of a project whose attributes are all single-valued strings. */
	private static class StringAttributes implements IViewExecutionTypeModel {
		/**
		 * Every field gets a definition whose URL is the field itself and whose type is
		 * xsd:string, marked well-known and physical. The title comparison is therefore rendered
		 * as a string filter.
		 */
		public AttributeDefinitionDetails getAttributeDefinition(FieldValue fv, Context context) {
			AttributeDefinitionDetails ad = new AttributeDefinitionDetails();
			ad.setUrl(fv.getField());
			ad.setWellKnown(true);
			ad.setPhysicalAttributeDefinition(true);
			ad.setType(XSDDatatype.XSDstring.getURI());
			return ad;
		}
		public boolean isEnumType(FieldValue fv, Context context) { return false; }
		public boolean isEnumType(String internalUri, Context context) { return false; }
		public boolean isLinkType(String internalUri, Context context) { return false; }
		public boolean isMultiValuedType(String internalUri, Context context) { return false; }
		public String getAttributeDefinitionRangeType(String internalUri, Context context) { return XSDDatatype.XSDstring.getURI(); }
		public List<String> getAllAttributeDefintionUrisForProject(Context context) { return Collections.emptyList(); }
		public Set<String> getWellKnownJfsIndexProperties(Context context) { return Collections.emptySet(); }
		public boolean isProjectLevelTypeUrl(String uri) { return false; }
		public List<String> getProjectUrlsForWellKnownUrl(Context context, String wellKnownUrl) { return Collections.emptyList(); }
		/**
		 * Returns the URI unchanged, so no field is mapped to another type.
		 */
		public String getMostWellKnownType(Context context, String uri) { return uri; }
		public boolean isMultiValued(Context context, FieldValue field) { return false; }
	}

	/**
	 * ViewNs is set up once, before any test runs, with the server's base URL.
	 */
	@BeforeAll
	static void serverConfigured() {
		// done by the server's configuration when it starts
		ViewNs.initialise("https://rm.example/rm");
	}

	/** As ViewExecutor.queryToSparql turns a view's query into SPARQL (cross-project view). */
	private static String toSparql(String rql) {
		Model model = ModelFactory.createDefaultModel();
		RqlQuery query = RqlQuery.parse(model, rql);
		GenContext context = new GenContext(null);
		context.setModel(model);
		context.setQuery(query);
		context.setParams(new Params(model));
		SparqlRqlVisitor visitor = new SparqlRqlVisitor();
		visitor.setTypeModel(new StringAttributes());
		// The visitor's result is returned as text through toString.
		return query.accept(context, visitor).toString();
	}

	@Test
	void aViewQueryBecomesSparql() {
		String sparql = toSparql("select R1, R1.<" + TITLE + ">\nwhere R1.<" + TITLE + "> = \"Brakes\"\norder by R1.<" + TITLE + "> asc\n");

		// The prefix declarations come first, each ending in a newline.
		assertTrue(sparql.startsWith("PREFIX "), sparql);
		assertTrue(sparql.contains("PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>\n"), sparql);
		// The selected title is bound to ?R1_v1, the first value variable of R1. The filter casts
		// it with xsd:string, the artifact type triple follows the filter, and ORDER BY uses the
		// same variable.
		assertTrue(sparql.endsWith("SELECT DISTINCT ?R1 ?R1_v1 \n"
				+ "WHERE {\n"
				+ "  ?R1 <" + TITLE + "> ?R1_v1 .\n"
				+ "  FILTER (xsd:string(?R1_v1) = \"Brakes\") .\n"
				+ "  ?R1 rdf:type rm:Artifact .\n"
				+ "}\n"
				+ "ORDER BY asc(?R1_v1)"), sparql);
	}

	@Test
	void theTriplesOfALinkAreGroupedInTheLinksGraph() {
		String sparql = toSparql("select R1, R2\nwhere R1 links R2\n");

		// Only the WHERE part is checked. It must hold no @graph marker, because such markers are
		// turned into GRAPH blocks.
		String where = sparql.substring(sparql.indexOf("WHERE {"));
		assertFalse(where.contains("@graph"), where);
		// split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
		// the exact count of "GRAPH " occurrences: one.
		assertEquals(1, where.split("GRAPH ", -1).length - 1, where);
		// Cuts from "GRAPH ?g1 {" to the first "}\n" after it. The expected text therefore ends
		// with the two spaces of indentation before the closing brace.
		String graph = where.substring(where.indexOf("GRAPH ?g1 {\n"), where.indexOf("}\n", where.indexOf("GRAPH ?g1 {")));
		// The link node ?L1 joins R1 and R2 through two unnamed predicate variables and exposes
		// its rdf:subject and rdf:object.
		assertEquals("GRAPH ?g1 {\n"
				+ "  ?L1 ?L1_subjObj1 ?R1 .\n"
				+ "  ?L1 ?L1_subjObj2 ?R2 .\n"
				+ "  ?L1 rdf:subject ?L1_subject .\n"
				+ "  ?L1 rdf:object ?L1_object .\n  ", graph);
		assertTrue(where.contains("?L1 rdf:type rm:Link"), where);
	}

	@Test
	void eachRoleOfALinkConstraintIsClosed() {
		String sparql = toSparql("select R1, R2\nwhere R1 links R2\nconstrain roles(<http://rm.example/types/Satisfies>.out)\n");

		// The role constraint ends up in the last FILTER, which is cut at its closing " .\n".
		String filter = sparql.substring(sparql.lastIndexOf("FILTER"));
		filter = filter.substring(0, filter.indexOf(" .\n"));
		// The counts of opening and closing parentheses must be equal. For example, "((a) || b)"
		// has two of each.
		assertEquals(filter.chars().filter(c -> c == '(').count(), filter.chars().filter(c -> c == ')').count(), filter);
		// The .out role ties the link's subject to R1.
		assertTrue(filter.contains("?L1_subject = ?R1)"), filter);
	}
}
