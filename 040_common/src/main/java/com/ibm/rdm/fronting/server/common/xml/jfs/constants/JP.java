/*
 * Groups string constants for one XML vocabulary: its prefix and namespace URI, the local names of
 * its elements, and a separate set of attribute local names. As interface fields they are
 * implicitly public, static and final, and each value is only a local name that must be paired
 * with NAMESPACE_URI for namespace-aware matching.
 */
package com.ibm.rdm.fronting.server.common.xml.jfs.constants;

public interface JP {

	public static final String NAMESPACE = "jp"; //$NON-NLS-1$
	public static final String NAMESPACE_URI = "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/"; //$NON-NLS-1$
	//Elements
	public static final String LINK = "link"; //$NON-NLS-1$
	public static final String LINK_TYPE = "link-type"; //$NON-NLS-1$
	public static final String URL = "url"; //$NON-NLS-1$
	/**
	 * Starts with a capital letter; XML names are case-sensitive, so "compactRendering" would not
	 * match.
	 */
	public static final String COMPACT_RENDERING = "CompactRendering"; //$NON-NLS-1$
	public static final String ICON = "icon"; //$NON-NLS-1$
	public static final String SMALL_PREVIEW= "smallPreview"; //$NON-NLS-1$
	public static final String LARGE_PREVIEW= "largePreview"; //$NON-NLS-1$
	public static final String PROJECT_AREA = "project-area"; //$NON-NLS-1$
	public static final String ROLES_URL = "roles-url"; //$NON-NLS-1$
	public static final String LINKS_URL = "links-url"; //$NON-NLS-1$
	public static final String MEMBERS_URL = "members-url"; //$NON-NLS-1$
	public static final String ARCHIVED = "archived"; //$NON-NLS-1$
	
	//Attributes
	public static final String ATTR_PROJECT_AREA = "projectArea";
	/**
	 * Uses an underscore, while the element names above use hyphens; matching is exact.
	 */
	public static final String ATTR_PREFERRED_WIDTH = "preferred_width";
	public static final String ATTR_PREFERRED_HEIGHT = "preferred_height";
	public static final String ATTR_NAME = "name";
}
