package com.ibm.rdm.fronting.server.common.folder;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the contained resource of a particular folder
 */
public class ContainedResources {
    protected List<ContainedFolder> containedFolder;
    protected List<ContainedResource> containedResource;

    public ContainedResources() {
    }

    /**
     * Gets the value of the containedFolder property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the containedFolder property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getContainedFolder().add(vNewFolder);
     * </pre>
     *
     * @return a List of ContainedFolder
     */
    public List<ContainedFolder> getContainedFolder() {
        // Created on first access, so the getter never returns null and an instance with nothing
        // added still yields an empty list.
        if (containedFolder == null) {
            containedFolder = new ArrayList<ContainedFolder>();
        }
        return this.containedFolder;
    }

    /**
     * Gets the value of the containedResource property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the containedResource property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getContainedResource().add(vNewResource);
     * </pre>
     *
     * @return a List of ContainedResource
     */
    public List<ContainedResource> getContainedResource() {
        // Same lazy creation as the folder list: callers can add straight to the returned list
        // without a null check.
        if (containedResource == null) {
            containedResource = new ArrayList<ContainedResource>();
        }
        return this.containedResource;
    }

    /**
     * Returns if one of the resources contained in an instance of this class matches the provided URL
     *
     * @param resourceUrl the URL of a resource
     * @return true if there is a matching resource, false if not
     */
    public boolean containsResource(String resourceUrl) {
        // Only contained resources are compared, never contained folders. Comparison is exact
        // string equality, so a relative and an absolute form of the same URL do not match. A null
        // resourceUrl throws once the list is non-empty.
        for (ContainedResource resource : getContainedResource()) {
            if (resourceUrl.equals(resource.getResource())) {
                return true;
            }
        }
        return false;
    }

}
