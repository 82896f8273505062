/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): generates documents in this process. The engine is not installed here, so generation
 * fails with RPEException after telling the listeners why. A generation can be paused and stopped between its steps: a stopped generation ends with
 * RPEException before its next step.
 */
package com.ibm.rational.rpe.api.docgen;

import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.RPEException;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalDocumentGenerator {

	private final List<RPEListener> listeners = new CopyOnWriteArrayList<RPEListener>();
	private boolean paused;
	private boolean stopped;

	public void addStatusListener(RPEListener listener) {
		listeners.add(listener);
	}

	/**
	 * @return the path of the configuration folder; for null the default one, the product home
	 *         (null when none is set)
	 */
	public String getConfigurationPath(URI configurationFolder) {
		if (configurationFolder == null) {
			return AppUtils.getProductHome();
		}
		return new File(configurationFolder).getAbsolutePath();
	}

	/**
	 * Always ends in RPEException after passing the message to each listener, whereas the engine
	 * itself would generate the document here.
	 */
	public void publishSync(RPEDocumentSpecification docSpec) throws RPEException {
		nextStep();
		String message = "ERROR: no document generation engine is installed"; //$NON-NLS-1$
		for (RPEListener listener : listeners) {
			listener.progress(message);
		}
		nextStep();
		throw new RPEException(message);
	}

	/**
	 * Holds the generation before its next step until it is stopped.
	 */
	public synchronized void pause() {
		paused = true;
	}

	/**
	 * Ends the generation before its next step (a paused one at once); the generator publishes
	 * nothing more.
	 */
	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	/**
	 * Waits while the generation is paused; fails if it was stopped.
	 */
	private synchronized void nextStep() throws RPEException {
		try {
			while (paused && !stopped) {
				wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			stopped = true;
		}
		if (stopped) {
			throw new RPEException("The document generation was stopped"); //$NON-NLS-1$
		}
	}
}
