package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

/**
 * Thrown when an artifact is not found in the index.
 */
public class ArtifactNotIndexed extends Exception {

	/**
	 * Fixed serial version keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 3477085870758530766L;

	public ArtifactNotIndexed() {
	}

	public ArtifactNotIndexed(String message, Throwable cause) {
		super(message, cause);
	}

	public ArtifactNotIndexed(String message) {
		super(message);
	}

	public ArtifactNotIndexed(Throwable cause) {
		super(cause);
	}
}
