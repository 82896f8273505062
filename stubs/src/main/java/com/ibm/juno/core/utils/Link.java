/*
 * Part of the stand-in for the maker's REST/serialization framework, which can't be had:
 * a hyperlink value. Text formats write its text; the HTML serializer writes an anchor.
 */
package com.ibm.juno.core.utils;

public final class Link {

	private final String text;
	private final String href;

	public Link(String text, String href) {
		this.text = text;
		this.href = href;
	}

	public String getText() {
		return text;
	}

	public String getHref() {
		return href;
	}

	@Override
	public String toString() {
		return text;
	}
}
