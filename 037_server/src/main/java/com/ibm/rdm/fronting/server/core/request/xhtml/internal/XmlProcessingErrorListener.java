package com.ibm.rdm.fronting.server.core.request.xhtml.internal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Error collecting utility that uses a List to store errors reported during 
 * transformation.  The list can then be returned to the caller.
 */
public class XmlProcessingErrorListener implements ErrorListener {
	private final static Log log = LogFactory.getLog(XmlProcessingErrorListener.class);
	
	private final List<XhtmlXsdValidationError> errors = new ArrayList<XhtmlXsdValidationError>();

	/**
	 * Errors and fatal errors are both recorded and logged at debug level without throwing, so the
	 * transform keeps going; warnings are dropped.
	 */
	public void error(TransformerException exception) throws TransformerException {
		errors.add(new XhtmlXsdValidationError(exception));
		log.debug(exception);
	}

	public void fatalError(TransformerException exception) throws TransformerException {
		errors.add(new XhtmlXsdValidationError(exception));
		log.debug(exception);
	}

	public void warning(TransformerException exception) throws TransformerException {
	}

	public List<XhtmlXsdValidationError> getErrors() {
		return errors;
	}
}
