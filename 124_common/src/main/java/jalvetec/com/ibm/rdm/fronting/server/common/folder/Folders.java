/*
 * Holds a list of Folder objects, created on the first getFolder call so it is never returned as
 * null.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.folder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Folders  implements Serializable{
	protected List<Folder> folder;

	public List<Folder> getFolder() {
		if (folder == null) {
			folder = new ArrayList<Folder>();
		}
		return this.folder;
	}

	
}
