/*
 * Identifies an artifact by its resource context URI, title and artifact URI, all fixed at
 * construction. Equality and hashing use only the context URI and title, so two identifiers that
 * differ only in artifact URI count as the same key in hashed collections.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

public class ArtifactIdentifier {
	private final String resourceContextUri;
	private final String artifactTitle;	
	private final String artifactUri;

	public ArtifactIdentifier( String resourceContextUri, String artifactUri, String artifactTitle) {
		this.resourceContextUri = resourceContextUri;
		this.artifactUri = artifactUri;
		this.artifactTitle = artifactTitle;
	}

	public String getResourceContextUri() {
		return resourceContextUri;
	}
	
	public String getArtifactTitle() {
		return artifactTitle;
	}
	
	public String getArtifactUri() {
		return artifactUri;
	}

	/**
	 * The artifact URI is left out here to match equals; a null field contributes 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((artifactTitle == null) ? 0 : artifactTitle.hashCode());
		result = prime * result + ((resourceContextUri == null) ? 0 : resourceContextUri.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, unlike sequals, which also accepts subclasses.
		if (getClass() != obj.getClass())
			return false;
		ArtifactIdentifier other = (ArtifactIdentifier) obj;
		if (artifactTitle == null) {
			if (other.artifactTitle != null)
				return false;
		} else if (!artifactTitle.equals(other.artifactTitle))
			return false;
		if (resourceContextUri == null) {
			if (other.resourceContextUri != null)
				return false;
		} else if (!resourceContextUri.equals(other.resourceContextUri))
			return false;
		return true;
	}
	
	/**
	 * Compares the same two fields as equals. It throws NullPointerException when this object's
	 * context URI or title is null, and returns false when the argument's field is null while this
	 * one's is not.
	 */
	public boolean sequals(Object object) {
		if ( ! (object instanceof ArtifactIdentifier)) return false;
		ArtifactIdentifier ai = (ArtifactIdentifier)object;
		if (resourceContextUri.equals(ai.getResourceContextUri()) && artifactTitle.equals(ai.getArtifactTitle())) return true;
		return false;
		
	}
}
