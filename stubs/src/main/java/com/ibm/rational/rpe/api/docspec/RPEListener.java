/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): receives the engine's progress messages.
 */
package com.ibm.rational.rpe.api.docspec;

public interface RPEListener {

	public void progress(String message);
}
