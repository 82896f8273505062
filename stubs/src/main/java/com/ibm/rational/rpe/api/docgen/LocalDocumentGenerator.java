/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): generates documents in this process. The engine is not installed here, so generation
 * fails with RPEException after telling the listeners why.
 */
package com.ibm.rational.rpe.api.docgen;

import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.common.utils.RPEException;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalDocumentGenerator {

	private final List<RPEListener> listeners = new CopyOnWriteArrayList<RPEListener>();

	public void addStatusListener(RPEListener listener) {
		listeners.add(listener);
	}

	/**
	 * @return the path of the configuration folder
	 */
	public String getConfigurationPath(URI configurationFolder) {
		return new File(configurationFolder).getAbsolutePath();
	}

	public void publishSync(RPEDocumentSpecification docSpec) throws RPEException {
		String message = "ERROR: no document generation engine is installed"; //$NON-NLS-1$
		for (RPEListener listener : listeners) {
			listener.progress(message);
		}
		throw new RPEException(message);
	}
}
