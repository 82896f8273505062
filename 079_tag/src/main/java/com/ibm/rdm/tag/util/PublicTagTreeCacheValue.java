/*
 * Holds the folder and tag maps for one URL, keyed by string.
 */
package com.ibm.rdm.tag.util;

import com.ibm.rdm.tag.ex.ExtendedFolderTag;
import com.ibm.rdm.tag.ex.ExtendedTag;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PublicTagTreeCacheValue {
	Map<String, ExtendedFolderTag> folderTreeMap;
	Map<String, ExtendedTag> tagTreeMap;
	URL url;
	
	/**
	 * Both maps are copied here and again by each getter, so later changes to the caller's maps or
	 * to a returned map never reach the stored maps; the tag objects inside are shared, not
	 * copied.
	 */
	public PublicTagTreeCacheValue(Map<String, ExtendedFolderTag> folderTreeMap, Map<String, ExtendedTag> tagTreeMap, URL url) {		
		this.folderTreeMap = new HashMap<String, ExtendedFolderTag>();
		this.tagTreeMap = new HashMap<String, ExtendedTag>();
		
		this.folderTreeMap.putAll(folderTreeMap);
		this.tagTreeMap.putAll(tagTreeMap);
		
		this.url = url;
	}
	
	public Map<String, ExtendedFolderTag> getFolderTreeMap() {
		Map<String, ExtendedFolderTag> localMap = new HashMap<String, ExtendedFolderTag>();
		localMap.putAll(folderTreeMap);
		
		return localMap;
	}

	public Map<String, ExtendedTag> getTagTreeMap() {
		Map<String, ExtendedTag> localMap = new HashMap<String, ExtendedTag>();
		localMap.putAll(tagTreeMap);
		return localMap;
	}
}
