package com.ibm.rdm.repository.client.query.model.properties;

import com.ibm.rdm.repository.client.query.model.QueryNamespace;
import com.ibm.rdm.repository.client.query.model.Results;

/**
 * Properties of text search results.
 */
public class FullTextSearchProperties {

	/**
	 * How well a resource matches the search text; the server binds it as RRS_weight. Higher
	 * scores sort first.
	 */
	public static final QueryProperty<Double> SCORE = new QueryProperty<Double>(QueryNamespace.JFS, "RRS_weight") { //$NON-NLS-1$
		// Asked for by the bare id RRS_weight, with no namespace prefix.
		public String getQueryPropertyName() {
			return getId();
		}

		public Double parseValue(Results results, String value) {
			try {
				// Text that is not a number gives null, which compares as no value.
				return Double.valueOf(value.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}

		public int compare(com.ibm.rdm.repository.client.query.model.Entry e1, com.ibm.rdm.repository.client.query.model.Entry e2) {
			// Negated, so higher scores sort first and entries without a score sort last.
			return -super.compare(e1, e2);
		}
	};

	private FullTextSearchProperties() {
	}
}
