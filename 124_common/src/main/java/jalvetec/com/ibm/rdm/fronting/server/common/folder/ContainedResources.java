/*
 * Groups a folder's child folders and child resources; each list is created on its first get, so
 * callers never receive null.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.folder;

import java.util.ArrayList;
import java.util.List;

public class ContainedResources {
	protected List<ContainedFolder> containedFolder;
	protected List<ContainedResource> containedResource;

	public List<ContainedFolder> getContainedFolder() {
		if (containedFolder == null) {
			containedFolder = new ArrayList<ContainedFolder>();
		}
		return this.containedFolder;
	}

	public List<ContainedResource> getContainedResource() {
		if (containedResource == null) {
			containedResource = new ArrayList<ContainedResource>();
		}
		return this.containedResource;
	}

	/**
	 * Exact string match against child resources only, not child folders; resourceToCheck must be
	 * non-null or the equals call throws.
	 */
	public boolean containsResource(String resourceToCheck){
		for (ContainedResource res : getContainedResource()) {
			if (resourceToCheck.equals(res.getResource())){
				return true;
			}
		}
		return false;
	}

}
