// Stand-in for the exception of the document-generation engine's data-extraction (ETL) library,
// which no registry serves. Only what the plug-ins call is here.
package com.ibm.rational.etl.common.exception;

/**
 * Raised when a data configuration cannot be changed as asked.
 */
public class ETLException extends Exception {
	private static final long serialVersionUID = 1L;

	public ETLException(String message) {
		super(message);
	}
}
