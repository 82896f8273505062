package com.ibm.rdm.repository.client.cache;

/**
 * Decides which resources a caching scheme keeps. A policy is saved as its class name and its
 * memento, and made again from them with {@link #create(String, String)}.
 */
public abstract class AcceptancePolicy {

	/**
	 * Whether a resource of this content type (parameters such as the charset are ignored) is
	 * kept.
	 */
	public abstract boolean accept(String contentType);

	/**
	 * The policy's settings as text, or null when it has none.
	 */
	public abstract String getMemento();

	/**
	 * The policy of the named class, built from the memento (through its String constructor), or
	 * with its no-argument constructor when the memento is null.
	 * 
	 * @throws IllegalArgumentException when no such policy can be made
	 */
	public static AcceptancePolicy create(String className, String memento) {
		// Throws IllegalArgumentException for a null class name, an unknown class, a class that is
		// not an AcceptancePolicy, or a missing constructor.
		return PolicyFactory.create(AcceptancePolicy.class, className, memento);
	}

	/**
	 * The content type without parameters, in lower case.
	 */
	static String baseType(String contentType) {
		// A missing content type maps to null, and MimeTypeAcceptancePolicy then rejects it.
		if (contentType == null) {
			return null;
		}
		int i = contentType.indexOf(';');
		// E.g. " Text/HTML; charset=UTF-8" becomes "text/html".
		return (i >= 0 ? contentType.substring(0, i) : contentType).trim().toLowerCase();
	}
}
