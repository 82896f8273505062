/*
 * Holds the values of one Atom entry for a tag: title, id, author and contributor, publish and
 * update times, and a Content wrapping the Tag. TagFeedUtil reads the author and contributor URIs,
 * the id, both times and the content when it writes the entry element.
 */
package com.ibm.rdm.fronting.server.common.tagFeed;

import javax.xml.datatype.XMLGregorianCalendar;

public class Entry {

	protected String title;
	protected Author author;
	protected Contributor contributor;
	protected String id;
	/**
	 * Calendar values rather than strings, so the serializer can write them in XML Schema lexical
	 * form with toXMLFormat.
	 */
	protected XMLGregorianCalendar published;
	protected XMLGregorianCalendar updated;
	protected com.ibm.rdm.fronting.server.common.tagFeed.Content content;

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public Author getAuthor() {
		return author;
	}

	public void setAuthor(Author value) {
		this.author = value;
	}

	public Contributor getContributor() {
		return contributor;
	}

	public void setContributor(Contributor value) {
		this.contributor = value;
	}

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public XMLGregorianCalendar getPublished() {
		return published;
	}

	public void setPublished(XMLGregorianCalendar value) {
		this.published = value;
	}

	public XMLGregorianCalendar getUpdated() {
		return updated;
	}

	public void setUpdated(XMLGregorianCalendar value) {
		this.updated = value;
	}

	public Content getContent() {
		return content;
	}

	public void setContent(Content value) {
		this.content = value;
	}
}
