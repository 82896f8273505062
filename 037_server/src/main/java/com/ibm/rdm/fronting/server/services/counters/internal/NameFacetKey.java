package com.ibm.rdm.fronting.server.services.counters.internal;

/**
 * A counter is uniquely identified by its name and facet. NameFacetKey extends
 * Object to provide equals() and hashCode() methods for keys in a NameFacetMap.
 */
class NameFacetKey {

	String name;
	
	String facet;

	int hashCode;

	/**
	 * The hash is precomputed from name and facet joined by "/". A null name or facet hashes as
	 * "null", but equals then throws.
	 */
	NameFacetKey(String name, String facet) {
		this.name = name;
		this.facet = facet;
		this.hashCode = (name + "/" + facet).hashCode();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object object) {
		// The cast assumes the argument is always a NameFacetKey. Any other type throws
		// ClassCastException rather than returning false.
		NameFacetKey other = (NameFacetKey) object;
		if (!this.name.equals(other.name))
			return false;
		if (!this.facet.equals(other.facet))
			return false;
		return true;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return hashCode;
	}
}
