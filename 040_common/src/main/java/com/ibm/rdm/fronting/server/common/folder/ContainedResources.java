/*
 * Holds the contained-folder and contained-resource entries of a folder listing as two separate
 * lists. Each getter creates its list on first call and returns that same list, so callers add
 * entries through it.
 */
package com.ibm.rdm.fronting.server.common.folder;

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

}
