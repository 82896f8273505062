package com.ibm.rdm.fronting.server.rrs.migration;

/**
 * A {@link RuntimeException} carrying the transformation task whose execution failed.
 *
 */
public class TransformationTaskExecutionException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Held as Object; callers must cast to the task type they expect, and the value may be null.
	 */
	private final Object transformationTask;
	
	public TransformationTaskExecutionException(Object transformationTask) {
		// No message or cause is set, so the task object is the only detail carried.
		this.transformationTask = transformationTask;
	}
	
	public Object getTransformationTask() {
		return transformationTask;
	}
}
