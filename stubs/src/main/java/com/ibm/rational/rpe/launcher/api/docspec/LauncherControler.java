/*
 * Stand-in for the document-generation engine's launcher (com.ibm.rational.rpe), a program with windows of its own in which the user builds a document
 * specification from the template libraries and publishes it. This stand-in has no windows: it keeps the current specification and publishes it as it
 * is, prepared by the host's configurator, through the local document generator (itself a stand-in, which fails for want of an engine); a failed
 * publishing is written to the error output, where the launcher would show it in its window.
 */
package com.ibm.rational.rpe.launcher.api.docspec;

import com.ibm.rational.rpe.api.docgen.LocalDocumentGenerator;
import com.ibm.rational.rpe.api.docspec.DocumentSpecificationBuilder;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.api.docspec.RPEVariable;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.launcher.ext.IPublishWizardConfigurator;

public class LauncherControler {

	private static RPEDocumentSpecification current;

	private LauncherControler() {
	}

	/**
	 * Replaces the current document specification with a new one, without templates or outputs.
	 * 
	 * @param askToSave whether the user is asked to save the current one first; the stand-in has
	 *            no windows and drops it unasked
	 */
	public static synchronized void newDocumentSpecification(boolean askToSave) {
		try {
			current = new DocumentSpecificationBuilder().create(new LocalDocumentGenerator().getConfigurationPath(null));
		} catch (RPEException e) {
			System.err.println("No new document specification: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Publishes the current document specification (a new one if there is none): the configurator
	 * prepares its data sources and outputs, sets the values of its templates' variables and
	 * finalizes it, then the local document generator generates the documents.
	 */
	public static synchronized void publish(IPublishWizardConfigurator configurator) {
		if (current == null) {
			newDocumentSpecification(false);
		}
		RPEDocumentSpecification docSpec = current;
		configurator.prepareDataSources(docSpec);
		configurator.prepareOutputs(docSpec);
		for (RPETemplate template : docSpec.getRuntime().getTemplates()) {
			for (RPEVariable variable : template.getVariables()) {
				Property name = variable.getProperty("name"); //$NON-NLS-1$
				String value = name == null ? null : configurator.configureVariable(docSpec, name.getValue().getRawValue());
				if (value != null) {
					variable.addProperty(PropertyUtils.makeProperty("value", "", value)); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		configurator.finalizeDocumentSpecification(docSpec);
		try {
			new LocalDocumentGenerator().publishSync(docSpec);
		} catch (RPEException e) {
			System.err.println("Publishing failed: " + e.getMessage()); //$NON-NLS-1$
		}
	}
}
