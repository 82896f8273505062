package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ActiveContentProcessorException;

/**
 * Wraps a failure of the parser or of the processing pipeline.
 */
public class ACPExceptionImpl extends ActiveContentProcessorException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message comes from the cause, so it shows the parser's error.
	 */
	public ACPExceptionImpl(Throwable cause) {
		super(cause);
	}
}
