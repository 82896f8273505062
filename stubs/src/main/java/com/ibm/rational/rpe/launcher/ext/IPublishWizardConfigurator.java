/*
 * Stand-in for the document-generation engine's launcher (com.ibm.rational.rpe): what a host application gives the launcher's publishing to prepare the
 * document specification before the document is generated.
 */
package com.ibm.rational.rpe.launcher.ext;

import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;

public interface IPublishWizardConfigurator {

	public void prepareDataSources(RPEDocumentSpecification docSpec);

	public void prepareOutputs(RPEDocumentSpecification docSpec);

	/**
	 * @return the value of the template variable, or null to keep the one it has
	 */
	public String configureVariable(RPEDocumentSpecification docSpec, String varName);

	/**
	 * The last change to the specification before it is generated.
	 */
	public void finalizeDocumentSpecification(RPEDocumentSpecification docSpec);
}
