/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): a URL a server rename may have to
 * map, with a description of where it comes from.
 */
package com.ibm.team.jfs.app.util.renameurlprovider;

public class URLInfo {

	private final String url;
	private final String description;

	public URLInfo(String url, String description) {
		this.url = url;
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}
}
