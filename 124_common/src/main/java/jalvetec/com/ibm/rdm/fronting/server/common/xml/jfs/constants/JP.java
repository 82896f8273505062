/*
 * Holds string constants for one XML vocabulary: its namespace prefix and URI, names for link,
 * rendering, preview and project-area content, and a separate set of attribute names. The
 * spellings mix camelCase, hyphens and underscores, so each value must be matched exactly as
 * written.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.jfs.constants;

/**
 * Constants for Jazz Presentation (JP).
 */
public interface JP {
	
	public static final String NAMESPACE = "jp"; //$NON-NLS-1$
	public static final String NAMESPACE_URI = "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/"; //$NON-NLS-1$
	public static final String LINK = "link";
	public static final String LINK_TYPE = "link-type";
	public static final String URL = "url";
	public static final String COMPACT_RENDERING = "CompactRendering";
	public static final String ICON = "icon";
	public static final String SMALL_PREVIEW = "smallPreview";
	public static final String LARGE_PREVIEW = "largePreview";
	public static final String PROJECT_AREA = "project-area";
	public static final String ROLES_URL = "roles-url";
	public static final String LINKS_URL = "links-url";
	public static final String MEMBERS_URL = "members-url";
	public static final String ARCHIVED = "archived";
	
	/**
	 * The ATTR_ prefix sets these four apart as attribute names.
	 */
	public static final String ATTR_PROJECT_AREA = "projectArea";
	public static final String ATTR_PREFERRED_WIDTH = "preferred_width";
	public static final String ATTR_PREFERRED_HEIGHT = "preferred_height";
	public static final String ATTR_NAME = "name";
}
