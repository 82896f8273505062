package com.ibm.rdm.fronting.server.core.request.xhtml;

import com.ibm.rdm.fronting.server.common.validation.ValidationError;

import java.io.ByteArrayOutputStream;
import java.util.List;

public interface IXhtmlProcessingResult {
	/**
	 *@return list of errors that occurred during processing
	 */
	public List<ValidationError> getErrors();
	/**
	 * @return XHTML data 
	 */
	public ByteArrayOutputStream getXhtmlOut();
	
	/**
	 * @return XHTML data in string
	 */
	public String getXMLInString() throws Exception;
}
