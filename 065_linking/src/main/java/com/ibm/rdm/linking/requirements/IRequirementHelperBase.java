/*
 * Holds the relation value that marks links as requirement artifact links.
 */
package com.ibm.rdm.linking.requirements;

public interface IRequirementHelperBase {

	static final String REQ_ARTIFACT = "reqArtifact"; //$NON-NLS-1$
}
