/*
 * A template entry: a plain holder for a template's name, URL and content type. Two entries are
 * equal when their names match, and entries sort by content type first and by name second.
 */
package com.ibm.rdm.template;

import java.net.URL;
import java.text.Collator;

public class TemplateEntry implements Comparable<TemplateEntry> {
	private String name;

	private URL url;

	private String contentType;

	public TemplateEntry() {
	}

	public TemplateEntry(String name) {
		this.name = name;
	}

	public TemplateEntry(String name, URL url, String contentType) {
		this.name = name;
		this.url = url;
		this.contentType = contentType;
	}

	public String getShortName() {
		return name;
	}

	public void setShortName(String name) {
		this.name = name;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public String getMimeType() {
		return contentType;
	}

	public void setMimeType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public boolean equals(Object o) {
		// When both names are non-null, only the names decide equality. If either name is null,
		// this falls back to identity.
		if (o instanceof TemplateEntry) {
			TemplateEntry t = (TemplateEntry) o;
			if (name != null && t.getShortName() != null)
				return name.equals(t.getShortName());
		}
		return super.equals(o);
	}

	/**
	 * Compares content types with the default locale's Collator. On a tie, or when either type is
	 * null, it compares names instead, and if either name is also null the result is 0. For
	 * example, two entries of the same type named "Alpha" and "Beta" give a negative result.
	 */
	public int compareTo(TemplateEntry o) {
		if (getMimeType() != null && o.getMimeType() != null) {
			int ct = Collator.getInstance().compare(getMimeType(),
					o.getMimeType());
			if (ct != 0)
				return ct;
			// else fall through and compare by name
		}
		if (getShortName() != null && o.getShortName() != null)
			return Collator.getInstance().compare(getShortName(),
					o.getShortName());
		else
			return 0;
	}
}
