/*
 * Validation error tied to a URL whose message is the text given at construction; the URL is
 * visible only to subclasses and this package.
 */
package com.ibm.rdm.fronting.server.common.validation;

import java.net.URL;

public class URLValidationError extends ValidationError {
    private URL url;
    private String errorMessage;
	public URLValidationError(URL url, String errorMessage) {
	    this.url = url;
	    this.errorMessage = errorMessage;
	}
    protected URL getURL() {
        return url;
    }
	@Override
	public String getMessage() {
		return errorMessage;
	}
	
	

}
