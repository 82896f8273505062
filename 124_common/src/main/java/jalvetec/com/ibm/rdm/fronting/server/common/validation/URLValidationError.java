/*
 * Validation error for a URL that returns its stored message unchanged; the URL is exposed only to
 * subclasses and the package.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.validation;

import java.net.URL;

public class URLValidationError  extends ValidationError  {


	private URL url;
	private String errorMessage;

	public URLValidationError(URL url, String errorMessage) {
		super();
		this.url = url;
		this.errorMessage = errorMessage;
	}
	
	protected URL getURL(){
		return url;
	}

	@Override
	public String getMessage() {
		return errorMessage;
	}
}
