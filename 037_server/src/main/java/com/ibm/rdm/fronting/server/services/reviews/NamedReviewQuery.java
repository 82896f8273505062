package com.ibm.rdm.fronting.server.services.reviews;

/**
 * The predefined review queries a client can ask for with the "namedQuery" request parameter.
 */
public enum NamedReviewQuery {

	/** Active reviews in which the current user still has a task. */
	MyActiveReviews("myActiveReviews"),
	/** All reviews that are not finished. */
	AllActiveReviews("allActiveReviews"),
	/** Every review. */
	AllReviews("allReviews");

	private final String literal;

	private NamedReviewQuery(String literal) {
		this.literal = literal;
	}

	/** The value of the "namedQuery" parameter that selects this query. */
	public String getLiteral() {
		return literal;
	}

	/**
	 * Returns the query whose literal is the given parameter value.
	 *
	 * @throws IllegalArgumentException if no query has that literal
	 */
	public static NamedReviewQuery findByLiteralValue(String literal) {
		for (NamedReviewQuery query : values()) {
			if (query.literal.equals(literal)) {
				return query;
			}
		}
		throw new IllegalArgumentException("Unknown named review query: " + literal); //$NON-NLS-1$
	}
}
