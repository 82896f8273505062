/*
 * Carries the Tag that an Atom entry embeds as its content, along with a type string.
 */
package com.ibm.rdm.fronting.server.common.tagFeed;

import com.ibm.rdm.fronting.server.common.tag.Tag;

public class Content {

	protected Tag tag;
	protected String type;

	public Tag getTag() {
		return tag;
	}

	public void setTag(Tag value) {
		this.tag = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}
}
