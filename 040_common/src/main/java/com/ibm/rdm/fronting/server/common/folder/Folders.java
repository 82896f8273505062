/*
 * Wraps a list of Folder objects; getFolder creates the list lazily and returns that same list, so
 * callers add folders through it.
 */
package com.ibm.rdm.fronting.server.common.folder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Folders implements Serializable {

	protected List<Folder> folder;

    /**
     * Gets the value of the folder property.
     */
    public List<Folder> getFolder() {
        if (folder == null) {
            folder = new ArrayList<Folder>();
        }
        return this.folder;
    }

}
