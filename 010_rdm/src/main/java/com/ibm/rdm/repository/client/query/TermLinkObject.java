/*
 * Mutable holder for a glossary term link's title, relation and target, with equality over all
 * three fields.
 */
package com.ibm.rdm.repository.client.query;

/**
 * A link of a glossary term: its title, relation and target.
 */
public class TermLinkObject {

	private String title;
	private String rel;
	private String href;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRel() {
		return rel;
	}

	public void setRel(String rel) {
		this.rel = rel;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public boolean equals(Object o) {
		if (!(o instanceof TermLinkObject))
			return false;
		TermLinkObject other = (TermLinkObject) o;
		return eq(title, other.title) && eq(rel, other.rel) && eq(href, other.href);
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Only title and href feed the hash, which still agrees with equals because equal links share
	 * both; for example, title "a" with a null href hashes to "a".hashCode() * 31.
	 */
	public int hashCode() {
		return (title == null ? 0 : title.hashCode()) * 31 + (href == null ? 0 : href.hashCode());
	}
}
