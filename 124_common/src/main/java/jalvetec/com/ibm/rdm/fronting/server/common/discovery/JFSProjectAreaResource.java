/*
 * Holds one project area's name, texts, archive flag and related URLs as given at construction,
 * and derives the area's ID lazily from its URL.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.discovery;

public class JFSProjectAreaResource {
	/**
	 * Not set by the constructor; it is filled on the first call to getId.
	 */
	private String id;
	private String name;
	private String summary;
	private String description;
	private String url;
	private String rolesUrl;
	private String linksUrl;
	private String membersUrl;
	private boolean isArchived;
	
	public JFSProjectAreaResource(String name, String summary,
			String description, String url, String rolesUrl, String linksUrl,
			String membersUrl, boolean isArchived) {
		super();

		this.name = name;
		this.summary = summary;
		this.description = description;
		this.url = url;
		this.rolesUrl = rolesUrl;
		this.linksUrl = linksUrl;
		this.membersUrl = membersUrl;
		this.isArchived = isArchived;

	}
	
	/**
	 * Takes everything after the last slash in url, so "a/b/c" gives "c". A url with no slash is
	 * used whole, a trailing slash gives an empty ID, and a null url throws. The first result is
	 * cached.
	 */
	public String getId() {
		if (id == null) {
			id = url.substring(url.lastIndexOf("/") + 1); 
		}
		return id;
	}

	public String getName() {
		return name;
	}
	
	public String getSummary() {
		return summary;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public String getRolesUrl() {
		return rolesUrl;
	}

	public String getLinksUrl() {
		return linksUrl;
	}

	public String getMembersUrl() {
		return membersUrl;
	}

	public boolean isArchived() {
		return isArchived;
	}
}
