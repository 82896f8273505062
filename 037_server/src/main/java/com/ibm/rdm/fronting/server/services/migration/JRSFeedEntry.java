package com.ibm.rdm.fronting.server.services.migration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One entry of an Atom feed read from a Jazz Requirements Server: its Atom fields (id, title,
 * author, updated, category, content and links) and, for navigation entries such as folders,
 * tags and bookmarks, the navigation data (the resource it is about, its parent, its tags, its
 * scope and summary).
 */
public class JRSFeedEntry {

	/** Orders entries by title, case-insensitively; entries without a title come first. */
	public static final Comparator<JRSFeedEntry> TitleComparitor = new Comparator<JRSFeedEntry>() {
		// A null title compares as "", so entries without a title sort first. Titles that differ
		// only in case compare as equal.
		public int compare(JRSFeedEntry e1, JRSFeedEntry e2) {
			String t1 = e1.getTitle() == null ? "" : e1.getTitle(); //$NON-NLS-1$
			String t2 = e2.getTitle() == null ? "" : e2.getTitle(); //$NON-NLS-1$
			return t1.compareToIgnoreCase(t2);
		}
	};

	/**
	 * All fields are null until the parser sets them.
	 */
	private String id;
	private String title;
	private String author;
	private String updated;
	private String categoryTerm;
	private String content;
	private String contentSrc;
	private String self;
	private String about;
	private String parent;
	private String scope;
	private String navigationSummary;
	/**
	 * Created once; there is no setter, and the getter hands out this live list.
	 */
	private List<String> navigationTags = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The author's user URL, or the name when the feed gives no URL. */
	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/** The Atom updated date, e.g. 2009-11-18T06:40:32-08:00. */
	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public String getCategoryTerm() {
		return categoryTerm;
	}

	public void setCategoryTerm(String categoryTerm) {
		this.categoryTerm = categoryTerm;
	}

	/** The inline content of the entry as XML text (or plain text). */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/** The link to the entry's content (the src of its content element). */
	public String getContentSrc() {
		return contentSrc;
	}

	public void setContentSrc(String contentSrc) {
		this.contentSrc = contentSrc;
	}

	/** The link to the entry itself. */
	public String getSelf() {
		return self;
	}

	public void setSelf(String self) {
		this.self = self;
	}

	/** For a bookmark: the link of the resource it points at. */
	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	/** For a folder or bookmark: the link of the folder it is in; null at the top level. */
	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	/** For a tag or bookmark: its scope, "public" or "private". */
	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getNavigationSummary() {
		return navigationSummary;
	}

	public void setNavigationSummary(String navigationSummary) {
		this.navigationSummary = navigationSummary;
	}

	/** For a bookmark: the links of the tags on it. */
	public List<String> getNavigationTags() {
		// Callers add tags through the returned list itself.
		return navigationTags;
	}
}
