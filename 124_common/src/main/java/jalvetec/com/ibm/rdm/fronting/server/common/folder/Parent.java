/*
 * Holds a folder's parent URI; FolderUtil writes a null one as an empty reference.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.folder;

import java.io.Serializable;

public class Parent implements Serializable{
	protected String resource;

	public String getResource() {
		return resource;
	}

	public void setResource(String value) {
		this.resource = value;
	}

}
