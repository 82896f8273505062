/*
 * Holds the URI of one non-folder resource listed in a folder's contents.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.folder;

public class ContainedResource {
	protected String resource;

	public String getResource() {
		return resource;
	}

	public void setResource(String value) {
		this.resource = value;
	}
}
