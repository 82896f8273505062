/*
 * Holds the outcome of one XHTML processing run: the input stream, the produced output and the
 * validation errors. The constructor copies the given errors into its own list, so a null list
 * throws, and later changes to the caller's list do not show here. getXMLInString reads the stored
 * input stream into a string each time it is called.
 */
package com.ibm.rdm.fronting.server.core.request.xhtml.internal;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.request.xhtml.IXhtmlProcessingResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class XhtmlProcessingResult implements IXhtmlProcessingResult {
	private List<ValidationError> errors = new ArrayList<ValidationError>();
	private ByteArrayOutputStream xhtmlStreamOut; 
	private InputStream xhtmlStreamIn;
	
	public XhtmlProcessingResult(InputStream xhtmlStreamIn, ByteArrayOutputStream xhtmlStreamOut, List<ValidationError> errors) {
		this.xhtmlStreamIn = xhtmlStreamIn;
		this.xhtmlStreamOut = xhtmlStreamOut;
		this.errors.addAll(errors);
	}

	public List<ValidationError> getErrors() {
		return this.errors;
	}

	public String getXMLInString() throws Exception {
		return StreamUtil.inputStreamToString(xhtmlStreamIn);
	}

	public ByteArrayOutputStream getXhtmlOut() {
		return xhtmlStreamOut;
	}
}
