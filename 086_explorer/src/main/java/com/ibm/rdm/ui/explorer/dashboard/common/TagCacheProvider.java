/*
 * Supplies folder tags and tags, each in a map keyed by string.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;

import java.util.Map;

public interface TagCacheProvider {
	public Map<String, FolderTag> getFolderCache();
	public Map<String, Tag> getTagCache();
}
