/*
 * Holds one member's details as set at construction: URL, user ID, FOAF name, mailbox and image
 * values, and role URLs.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.discovery;

import java.util.List;

public class JFSMemberResource {
	private String url;
	private String userId;
	private String foafName;
	private String foafMbox;
	private String foafImg;
	private List<String> roleUrls;
	
	public JFSMemberResource(String url, String userId, String foafName,
			String foafMbox, String foafImg, List<String> roleUrls) {
		super();
		this.url = url;
		this.userId = userId;
		this.foafName = foafName;
		this.foafMbox = foafMbox;
		this.foafImg = foafImg;
		this.roleUrls = roleUrls;
	}

	public String getUrl() {
		return url;
	}

	public String getUserId() {
		return userId;
	}

	public String getFoafName() {
		return foafName;
	}

	public String getFoafMbox() {
		return foafMbox;
	}

	public String getFoafImg() {
		return foafImg;
	}

	/**
	 * Returns the list passed to the constructor rather than a copy, so changes made through it
	 * are seen by every holder.
	 */
	public List<String> getRoleUrls() {
		return roleUrls;
	}
	
	
}
