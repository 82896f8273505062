/*
 * Validation error reporting that a resource lacks a property it is expected to have. It stores
 * both URLs and builds a localized message from them on each getMessage call, which toString also
 * returns.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.validation;

import org.eclipse.osgi.util.NLS;

import jalvetec.com.ibm.rdm.fronting.server.common.CommonMessages;

public class ExpectedPropertyValidatonError extends ValidationError {

    private String associatedResourceUrl;
    private String expectedPropertyUrl;

    public ExpectedPropertyValidatonError(String resourceUrl,String expectedPropertyUrl) {
        super();
        this.associatedResourceUrl = resourceUrl;
        this.expectedPropertyUrl = expectedPropertyUrl;
    }
 
    public String getMessage() {
		// The property URL fills placeholder {0} of the template and the resource URL fills {1}.
		return NLS.bind(CommonMessages.Error_Expected_Property_Message,new String[]{expectedPropertyUrl, associatedResourceUrl});
    }

    public String toString(){
    	return getMessage();
    }

    public String getAssociatedResourceUrl() {
		return associatedResourceUrl;
	}

	public String getExpectedProperyUrl(){
		return expectedPropertyUrl; 
	}
}
