package com.ibm.rdm.fronting.server.compact.internal.info;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A user as shown in a compact rendering: the user resource URL and, where the user's FOAF data
 * has them, the name and the image URL.
 */
public class UserDetails extends CompactInfoBean {

	private String url;
	private String name;
	private String image;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The name, or the URL when the user has no name. */
	public String getName() {
		return name != null ? name : url;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * The user as an HTML link to the user resource, with the name as its text; a user without
	 * a URL gives just the name, and one with neither gives "".
	 */
	public String getLink() {
		// Text is null only when both name and url are null, the one case that gives an empty
		// string.
		String text = getName();
		if (text == null) {
			return ""; //$NON-NLS-1$
		}
		if (url == null) {
			return StringEscapeUtils.escapeHtml(text);
		}
		// Both url and text are HTML-escaped, so quotes or angle brackets cannot break the markup;
		// a name a<b renders as a&lt;b.
		return "<a href=\"" + StringEscapeUtils.escapeHtml(url) + "\">" + StringEscapeUtils.escapeHtml(text) + "</a>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
