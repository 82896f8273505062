/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): builds document specifications. Reading templates and stored specifications needs the
 * engine itself, which this installation does not have: those calls fail with RPEException.
 */
package com.ibm.rational.rpe.api.docspec;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.RPEException;

public class DocumentSpecificationBuilder {

	/**
	 * A new specification without templates or outputs; its metadata holds the "client" and
	 * "output locale" properties, both empty.
	 */
	public RPEDocumentSpecification create(String configuration) throws RPEException {
		RPEDocumentSpecification docSpec = new RPEDocumentSpecification();
		RPEMetadata metadata = docSpec.getRuntime().getMetadata();
		metadata.addProperty(new Property("client", new Value(null, ""))); //$NON-NLS-1$ //$NON-NLS-2$
		metadata.addProperty(new Property("output locale", new Value(null, ""))); //$NON-NLS-1$ //$NON-NLS-2$
		return docSpec;
	}

	/**
	 * Adds an output of the given type to the specification.
	 * 
	 * @param path where the document is written; null when it is set later
	 */
	public RPEOutput addOutput(RPEDocumentSpecification docSpec, String type, String path) {
		RPEOutput output = new RPEOutput();
		output.addProperty(new Property("type", new Value(null, type))); //$NON-NLS-1$
		if (path != null) {
			output.addProperty(new Property("path", new Value(null, path))); //$NON-NLS-1$
		}
		docSpec.getRuntime().getOutputs().add(output);
		return output;
	}

	/**
	 * Always throws in this stub, whereas the engine reads and returns the template; load below
	 * likewise refuses every stored specification.
	 */
	public RPETemplate loadTemplate(String configuration, String templateUrl, Credential credential) throws RPEException {
		throw new RPEException("No document generation engine is installed: the template " + templateUrl + " cannot be read"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public RPEDocumentSpecification load(String configuration, String docSpecUri) throws RPEException {
		throw new RPEException("No document generation engine is installed: the document specification " + docSpecUri + " cannot be read"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
