/*
 * Checks that AbstractMultiValueFetchTransformer.transform, given rows that bind R2 to the same
 * artifact, writes the fetched value into every row under the column key "R2.<title>". A stub
 * subclass turns fetching on, asks for that one column and answers every requested URI with the
 * literal "Brakes". Each row is then read back by that key.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.multifetch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQuerySolution;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AbstractMultiValueFetchTransformerTest {

	private static final String ARTIFACT = "https://rm.example/rm/resources/A";
	private static final String TITLE = "<http://purl.org/dc/terms/title>";

	/** Fetches one title for every artifact asked for, as the fetch query would. */
	private static class TitleFetch extends AbstractMultiValueFetchTransformer {
		TitleFetch() {
			super(null, null, null, null, null, null);
		}
		protected boolean isFetchEnabled() { return true; }
		/**
		 * The column key is the variable name, a dot and the bracketed predicate. It is the key
		 * the test reads back.
		 */
		protected List<String> getTypesToFetch() { return Arrays.asList("R2." + TITLE); }
		protected List<FetchData> fetchFromSolution(ViewQuerySolution solution) { return null; }
		/**
		 * One MultiFetchData is added per requested URI, each with predicate TITLE and the literal
		 * "Brakes", so the answer is the same however many URIs are asked for.
		 */
		protected FetchDataGroup fetch(Set<String> uris, Set<FieldValue> fields) {
			FetchDataGroup group = new FetchDataGroup();
			for (String uri : uris) {
				Literal literal = new Literal();
				literal.setContent("Brakes");
				Binding value = new Binding();
				value.setBindingType(Binding.BINDING_TYPE.LITERAL);
				value.setLiteral(literal);
				group.add(new MultiFetchData(uri, TITLE, value));
			}
			return group;
		}
	}

	private static ViewQuerySolution row(String r1) {
		ViewQuerySolution solution = new ViewQuerySolution();
		// Each row binds R1 to its own URI and R2 to the shared ARTIFACT, so both rows must
		// receive the same fetched value.
		for (String[] var : new String[][] { { "R1", r1 }, { "R2", ARTIFACT } }) {
			Binding binding = new Binding();
			binding.setName(var[0]);
			binding.setBindingType(Binding.BINDING_TYPE.URI);
			binding.setUri(var[1]);
			solution.setValue(var[0], binding);
		}
		return solution;
	}

	@Test
	void rowsSharingAnArtifactGetItsValueInTheSameColumn() {
		List<ViewQuerySolution> rows = new ArrayList<ViewQuerySolution>(Arrays.asList(
				row("https://rm.example/rm/resources/X"), row("https://rm.example/rm/resources/Y")));

		// transform works on the list in place. It is wrapped in an ArrayList, so it can be
		// changed.
		new TitleFetch().transform(rows);

		for (ViewQuerySolution solution : rows) {
			Binding title = (Binding) solution.get("R2." + TITLE);
			// A missing binding is turned into null, so the assertion fails with the row's text
			// instead of a NullPointerException.
			assertEquals("Brakes", title == null ? null : title.getLiteral().getContent(), solution.toString());
		}
	}
}
