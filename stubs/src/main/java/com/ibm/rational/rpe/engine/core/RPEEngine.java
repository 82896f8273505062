/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): runs document specifications on a thread of its own. The engine is not installed here,
 * so a run is refused with RPEException and the status stays "idle".
 */
package com.ibm.rational.rpe.engine.core;

import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.api.docspec.RPEResult;
import com.ibm.rational.rpe.common.utils.RPEException;

import java.util.ArrayList;
import java.util.List;

public class RPEEngine {

	public enum EngineStatus {
		idle, running, finished, failed
	}

	private final boolean unlicensed;
	private boolean debugMode;
	private final List<RPEListener> listeners = new ArrayList<RPEListener>();
	private final List<RPEResult> results = new ArrayList<RPEResult>();
	private EngineStatus status = EngineStatus.idle;

	/**
	 * @param unlicensed whether the engine runs in the mode that needs no licence of its own
	 */
	public RPEEngine(boolean unlicensed) {
		this.unlicensed = unlicensed;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public void registerListener(RPEListener listener) {
		listeners.add(listener);
	}

	public Thread runDocumentSpecification(RPEDocumentSpecification docSpec) throws RPEException {
		String message = "ERROR: no document generation engine is installed"; //$NON-NLS-1$
		for (RPEListener listener : listeners) {
			listener.progress(message);
		}
		throw new RPEException(message);
	}

	public EngineStatus getStatus() {
		return status;
	}

	/**
	 * @return the documents of the last finished run
	 */
	public List<RPEResult> getOutResults() {
		return results;
	}
}
