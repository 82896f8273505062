/*
 * Checks how SparqlOptimiser rewrites the text of a WHERE block. It covers folder terms moving to
 * the front, @graph-tagged terms being grouped into GRAPH blocks, optional terms that repeat
 * required ones being removed, and an equality filter being left alone. Each result is compared as
 * exact text.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;

import org.junit.jupiter.api.Test;

class SparqlOptimiserTest {

	private static String optimise(String where) {
		return new SparqlOptimiser().optimise(new GenContext(null), where);
	}

	@Test
	void folderTermsComeFirstAndTheTermsOfAGraphStandTogether() {
		// Input order is type, graph subject, title, graph object, parent. The output puts the
		// parent term first. The two @graph:1 terms become one GRAPH ?g1 block in their original
		// order, placed before the title term.
		assertEquals("WHERE {\n"
				+ "  ?R1 rrmNav:parent <https://rm.example/rm/folders/F1> .\n"
				+ "  ?R1 rdf:type rm:Artifact .\n"
				+ "  GRAPH ?g1 {\n"
				+ "  ?L1 rdf:subject ?R1 .\n"
				+ "  ?L1 rdf:object ?R2 .\n"
				+ "  }\n"
				+ "  ?R1 dcterms:title ?t .\n"
				+ "}\n",
				optimise("WHERE {\n"
						+ "  ?R1 rdf:type rm:Artifact .\n"
						+ "  @graph:1 ?L1 rdf:subject ?R1 .\n"
						+ "  ?R1 dcterms:title ?t .\n"
						+ "  @graph:1 ?L1 rdf:object ?R2 .\n"
						+ "  ?R1 rrmNav:parent <https://rm.example/rm/folders/F1> .\n"
						+ "}\n"));
	}

	@Test
	void anOptionalTermAlsoRequiredOutsideIsDropped() {
		// The title triple inside OPTIONAL repeats a required one and is removed. The block
		// remains for the description.
		assertEquals("WHERE {\n"
				+ "  ?R1 rdf:type rm:Artifact .\n"
				+ "  ?R1 dcterms:title ?t .\n"
				+ "  OPTIONAL {\n"
				+ "    ?R1 dcterms:description ?d .\n"
				+ "  }\n"
				+ "}\n",
				optimise("WHERE {\n"
						+ "  ?R1 rdf:type rm:Artifact .\n"
						+ "  ?R1 dcterms:title ?t .\n"
						+ "  OPTIONAL {\n"
						+ "    ?R1 dcterms:title ?t .\n"
						+ "    ?R1 dcterms:description ?d .\n"
						+ "  }\n"
						+ "}\n"));
	}

	@Test
	void anEqualityFilterOnAVariableThatIsAlsoASubjectStays() {
		String where = "WHERE {\n"
				+ "  ?R1 rdf:type rm:Artifact .\n"
				+ "  ?L1 rdf:subject ?R1 .\n"
				+ "  ?L1 rdf:object ?R2 .\n"
				+ "  ?R2 dcterms:title ?t .\n"
				+ "  FILTER (?R2 = <https://rm.example/rm/resources/A>) .\n"
				+ "}\n";
		// The output must equal the input exactly, because ?R2 is also the subject of the title
		// triple.
		assertEquals(where, optimise(where));
	}
}
