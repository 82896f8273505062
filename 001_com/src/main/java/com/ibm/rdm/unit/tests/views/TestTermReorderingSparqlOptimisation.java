/*
 * Tests that TermReorderingSparqlOptimisation reorders the top-level terms of a SPARQL WHERE
 * clause, by comparing its output for a fixed input query with an expected query string. Each test
 * builds a Query from text, runs optimise from the base test case, and asserts the exact rendered
 * text, so whitespace, prefixes and term order all have to match. The expected strings show that
 * terms are moved, not removed or merged: duplicate triples survive, and the contents of OPTIONAL
 * blocks keep their order.
 */
package com.ibm.rdm.unit.tests.views;

import com.ibm.rdm.fronting.server.rrs.views.execution.Optimisation;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations.TermReorderingSparqlOptimisation;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Query;

public class TestTermReorderingSparqlOptimisation extends OptimisationTestCase<Query> {

	/**
	 * Supplies the optimisation under test for a given query, built over that query's WHERE
	 * clause; the first constructor argument is passed as null.
	 */
	@Override
	protected Optimisation createOptimisation(Query query) {
		return new TermReorderingSparqlOptimisation(null, query.getWhere());
	}

	/**
	 * Uses prefixed predicates. Comparing expected with input: the collection triple (<c1>
	 * rrmCollection:artifact ?R1) moves to the head of the clause, followed by the rrmNav:parent
	 * triple and its FILTER on ?R1_v2. The other four triples before the OPTIONAL
	 * (resourceContext, rdf:type, resourceContext, resourceContext) follow in their original
	 * relative order. The OPTIONAL block and the last rdf:type stay where they were.
	 */
	public void test() {

		// The expected text keeps all nine top-level lines of the input, including the three
		// identical resourceContext triples, so this case checks that reordering never
		// deduplicates.
		assertEquals(
			
				"WHERE {\n"  + 
				"  <https://localhost:9443/rdm/resources/c1> rrmCollection:artifact ?R1 .\n" + 
				"  ?R1 rrmNav:parent ?R1_v2 .\n" + 
				"  FILTER (?R1_v2 = <https://localhost:9443/rdm/folders/r3Folder>) .\n" + 
				"  ?R1 jfs:resourceContext <https://localhost:9443/rdm/resources/project1> .\n" + 
				"  ?R1 rdf:type rm:Artifact .\n" + 
				"  ?R1 jfs:resourceContext <https://localhost:9443/rdm/resources/project1> .\n" + 
				"  ?R1 jfs:resourceContext <https://localhost:9443/rdm/resources/project1> .\n" + 
				"  OPTIONAL {\n" + 
				"    ?R1 jfs:resourceContext <https://localhost:9443/rdm/resources/project1> .\n" + 
				"    ?R1 rm:hasAttrVal ?R1_av1 .\n" + 
				"    ?R1_av1 rm:hasAttrDef <https://localhost:9443/rdm/types/p1/dayswork> .\n" + 
				"    ?R1 rdf:type rm:Artifact .\n" + 
				"    ?R1_av1 rdf:value ?R1_v1 .\n" + 
				"    ?R1 jfs:resourceContext <https://localhost:9443/rdm/resources/project1> .\n" + 
				"  }\n" + 
				"  ?R1 rdf:type rm:Artifact .\n" + 
				"}\n",
			
			optimise(
				new Query(
						
					"WHERE {\n" + 
					"  ?R1 jfs:resourceContext <https://localhost:9443/rdm/resources/project1> .\n" + 
					"  ?R1 rdf:type rm:Artifact .\n" + 
					"  <https://localhost:9443/rdm/resources/c1> rrmCollection:artifact ?R1 .\n" + 
					"  ?R1 jfs:resourceContext <https://localhost:9443/rdm/resources/project1> .\n" + 
					"  ?R1 rrmNav:parent ?R1_v2 .\n" + 
					"  ?R1 jfs:resourceContext <https://localhost:9443/rdm/resources/project1> .\n" + 
					"  FILTER (?R1_v2 = <https://localhost:9443/rdm/folders/r3Folder>) .\n" + 
					"  OPTIONAL {\n" + 
					"    ?R1 jfs:resourceContext <https://localhost:9443/rdm/resources/project1> .\n" + 
					"    ?R1 rm:hasAttrVal ?R1_av1 .\n" + 
					"    ?R1_av1 rm:hasAttrDef <https://localhost:9443/rdm/types/p1/dayswork> .\n" + 
					"    ?R1 rdf:type rm:Artifact .\n" + 
					"    ?R1_av1 rdf:value ?R1_v1 .\n" + 
					"    ?R1 jfs:resourceContext <https://localhost:9443/rdm/resources/project1> .\n" + 
					"  }\n" + 
					"  ?R1 rdf:type rm:Artifact .\n" +
					"}\n"						
				)
			)
			
		);
		
	}

	
	public void testWithFullNamespace() {

		// The three trailing OPTIONAL blocks and the final rdf:type line are identical in input
		// and expected output, so only terms before them change position here.
		assertEquals(
			
				"WHERE {\n" +
				"  ?R1 <http://com.ibm.rdm/navigation#parent> ?R1_v16 .\n" + 
				"  FILTER (?R1_v16 = <https://rm-server.example:9444/rdm/folders/_HpRQkfvQEd-iou05652Fqw>) .\n" + 
				"  ?R1 <http://www.ibm.com/xmlns/rdm/types/ArtifactFormat> ?R1_fv1 .\n" + 
				"  OPTIONAL {\n" + 
				"    ?R1 <http://www.ibm.com/xmlns/rdm/rdf/wrappedResourceMimeType> ?R1_mtv1 .\n" + 
				"  }\n" + 
				"  FILTER ((?R1_fv1 = <http://www.ibm.com/xmlns/rdm/types/ArtifactFormat#Text> || ?R1_fv1 = <http://www.ibm.com/xmlns/rdm/types/ArtifactFormat#Collection>) || (?R1_fv1 != <http://www.ibm.com/xmlns/rdm/types/ArtifactFormat#WrapperResource> || ?R1_mtv1 = \"image/jpeg\")) .\n" + 
				"  ?R1 jfs:resourceContext <https://rm-server.example:9443/jts/process/project-areas/_OXKeMvvLEd-iou05652Fqw> .\n" + 
				"  OPTIONAL {\n" + 
				"    ?R1 <http://purl.org/dc/terms/contributor> ?R1_v1 .\n" + 
				"  }\n" + 
				"  OPTIONAL {\n" + 
				"    ?R1 <https://rm-server.example:9444/rdm/types/_O-zF8vvLEd-iou05652Fqw> ?R1_v5 .\n" + 
				"    ?R1_v5 rdf:value ?R1_uv3 .\n" + 
				"  }\n" + 
				"  OPTIONAL {\n" + 
				"    ?R1 <https://rm-server.example:9444/rdm/types/_PB75gPvLEd-iou05652Fqw> ?R1_v9 .\n" + 
				"  }\n" + 
				"  ?R1 rdf:type rm:Artifact .\n" + 
				"}\n",
			
			optimise(
				new Query(
						"WHERE {\n" + 
						"  ?R1 <http://www.ibm.com/xmlns/rdm/types/ArtifactFormat> ?R1_fv1 .\n" + 
						"  OPTIONAL {\n" + 
						"    ?R1 <http://www.ibm.com/xmlns/rdm/rdf/wrappedResourceMimeType> ?R1_mtv1 .\n" + 
						"  }\n" + 
						"  FILTER ((?R1_fv1 = <http://www.ibm.com/xmlns/rdm/types/ArtifactFormat#Text> || ?R1_fv1 = <http://www.ibm.com/xmlns/rdm/types/ArtifactFormat#Collection>) || (?R1_fv1 != <http://www.ibm.com/xmlns/rdm/types/ArtifactFormat#WrapperResource> || ?R1_mtv1 = \"image/jpeg\")) .\n" + 
						"  ?R1 <http://com.ibm.rdm/navigation#parent> ?R1_v16 .\n" + 
						"  ?R1 jfs:resourceContext <https://rm-server.example:9443/jts/process/project-areas/_OXKeMvvLEd-iou05652Fqw> .\n" + 
						"  FILTER (?R1_v16 = <https://rm-server.example:9444/rdm/folders/_HpRQkfvQEd-iou05652Fqw>) .\n" + 
						"  OPTIONAL {\n" + 
						"    ?R1 <http://purl.org/dc/terms/contributor> ?R1_v1 .\n" + 
						"  }\n" + 
						"  OPTIONAL {\n" + 
						"    ?R1 <https://rm-server.example:9444/rdm/types/_O-zF8vvLEd-iou05652Fqw> ?R1_v5 .\n" + 
						"    ?R1_v5 rdf:value ?R1_uv3 .\n" + 
						"  }\n" + 
						"  OPTIONAL {\n" + 
						"    ?R1 <https://rm-server.example:9444/rdm/types/_PB75gPvLEd-iou05652Fqw> ?R1_v9 .\n" + 
						"  }\n" + 
						"  ?R1 rdf:type rm:Artifact .\n" + 
						"}\n"				
						
							
					)
			)
			
		);
		
	}
	
	
}
