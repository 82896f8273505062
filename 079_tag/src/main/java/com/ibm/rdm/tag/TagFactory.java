package com.ibm.rdm.tag;

import java.net.URL;

/**
 *
 * A factory used to create {@link Tag} and {@link FolderTag} objects.
 */

public class TagFactory {

	  /**
	   * Builds a tag from a URL alone; name, project and description stay unset until fetched.
	   */
	  public static FolderTag createFolderTag(URL url) {
		return new FolderTag(url);
	}

	public static Tag createTag(URL url) {
		return new Tag(url);
	}
}
