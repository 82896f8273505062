/*
 * Holds the hash value and the bound concept and version of one artifact revision.
 * RMContentHashProvider reads value and boundVersion directly.
 */
package com.ibm.rdm.fronting.server.services.validity;

public class ValidityHashCacheEntry {
	
	public String value;
	public String boundConcept;
	public String boundVersion;
	
	public ValidityHashCacheEntry(String value, String boundConcept, String boundVersion) {
		this.value = value;
		this.boundConcept = boundConcept;
		this.boundVersion= boundVersion;
	}
}
