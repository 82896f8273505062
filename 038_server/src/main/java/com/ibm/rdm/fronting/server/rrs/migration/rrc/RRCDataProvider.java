/*
 * Defines the source a migration task reads from: flags for what to create, project names and
 * URLs, folder and containment lookups, resource streams with their headers and bookmarks, URL
 * listing by content type, and notices for moved or removed resources.
 */
package com.ibm.rdm.fronting.server.rrs.migration.rrc;

import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.util.Bookmark;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface RRCDataProvider {
	boolean isCreateFolders();
	boolean isCreateProject();
	boolean isMigrateResources();
	String[] getProjectNames();
	String getProjectUrl(String folderName);
	Folder getFolder(String url) throws IOException;
	Folder getRootFolder(String projectUrl);
	InputStream getResourceStream(String resourceUrl) throws IOException;
	ContainedResources getContainedResources(String folderUrl);
	void resourceMoved(String resourceUrl, String newResourceUrl);
	void resourceRemoved(String resourceUrl);
	Bookmark getBookmark(String resourceUrl) throws IOException; 
	Map<String, String> getHeaders(String resourceUrl) throws IOException;
	List<String> getUrls(String contentType);
	String getResourceContextId(String resourceUrl);
	/**
	 * Takes a resource id, not a URL as getResourceStream does.
	 */
	InputStream getWrapperResourceStream(String resourceId) throws IOException;
}
