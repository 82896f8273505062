package com.ibm.rdm.tag.util;

import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.tag.FolderTag;

import java.net.URL;

/**
 * Resource event for folder operations
 */
public class FolderEvent extends ResourceEvent {

    /**
     * Event type for resources added to a folder; keep it distinct from the numeric types TagEvent
     * and ResourceEvent use, since listeners tell events apart by this number.
     */
    public static final int CONTAINED_RESOURCES_ADDED = 7;
    private FolderTag folder;
    private URL[] resourceURLs;

    /**
     * Create a new FolderEvent
     * @param folder the folder
     * @param projectName the name of the project the folder is in
     * @param eventType the type of events
     * @param resourceURLs the urls of the resources that are contained in the folder
     */
    public FolderEvent(FolderTag folder, String projectName, int eventType, URL ...resourceURLs) {
        // folder must not be null, because its URL is read before any field is set; the content
        // type marks the event as a folder event for listeners.
        super(folder.getURL(), "application/x-com.ibm.rdm.folders+xml", eventType, projectName);
        setFolder(folder);
        // Passing no URLs gives an empty array, not null; the array is kept as given, not copied.
        setResourceUrls(resourceURLs);
    }

    /**
     * Set the urls of the resources contained in the change folder
     * @param resourceURLs the URLs of the resources contained in the changed folder
     */
    private void setResourceUrls(URL[] resourceURLs) {
        this.resourceURLs = resourceURLs;
    }
    
    /**
     * Get the URLs of the resources contained in the changed folder
     * @return the URLs of the resources contained in the changed folder
     */
    public URL[] getResourceUrls() {
        return resourceURLs;
    }

    /**
     * Set the folder that has changed in this event
     * @param folder the folder that has changed in this event
     */
    public void setFolder(FolderTag folder) {
        this.folder = folder;
    }

    /**
     * Get the folder that has changed in this event
     * @return the folder that has changed in this event
     */
    public FolderTag getFolder() {
        return folder;
    }
}
