/*
 * Shared base for change records that stores the resource and property URIs fixed at construction
 * and makes each subclass supply its own toString.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.diff;

public abstract class RDFChangeBase implements IRDFChange {

	private String resourceUri;
	private String propertyUri;
	
	protected RDFChangeBase(String resourceUri, String propertyUri) {
		this.resourceUri = resourceUri;
		this.propertyUri = propertyUri;
	}

	public String getResourceUri() {
		return resourceUri;
	}

	public String getPropertyUri() {
		return propertyUri;
	}
	
	public abstract String toString();
}
