package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.repository.client.Repository;

import java.net.URL;

/**
 * Counts, per tag, the bookmarks that carry it: those of one bookmark list, or the private
 * bookmarks of one user. Each result entry is a tag, by URL, with its count in
 * {@link NavigationProperties#COUNT}.
 */
public class BookmarkCountQuery extends NavigationQuery {

	/**
	 * The same variable name is used by the conditions and by the for/let clause; the two must
	 * match.
	 */
	private static final String BOOKMARK_VARIABLE = "$bookmark"; //$NON-NLS-1$

	private final URL bookmarkListUrl;
	private boolean calculatePrivate;
	private String userPath;

	/**
	 * Counts over all the bookmarks the conditions set later select.
	 */
	public BookmarkCountQuery(Repository repository) {
		// With no list URL, no collection condition is added.
		this(repository, null);
	}

	/**
	 * Counts over the bookmarks of the bookmark list at this URL.
	 */
	public BookmarkCountQuery(Repository repository, URL bookmarkListUrl) {
		super(repository);
		this.bookmarkListUrl = bookmarkListUrl;
		addProperty(NavigationProperties.COUNT);
	}

	/**
	 * @param calculatePrivate true to count the private bookmarks of the user only
	 * @param userPath the path of the user's resource, e.g. "/jazz/users/bob"
	 */
	public void setCalcuatePrivate(boolean calculatePrivate, String userPath) {
		this.calculatePrivate = calculatePrivate;
		this.userPath = userPath;
	}

	/**
	 * The conditions on one bookmark, written against the bookmark variable.
	 */
	QueryNode getBookmarkConditions() {
		// All conditions are ANDed, and archived bookmarks are always excluded.
		QueryNode conditions = new QueryNode(QueryNode.Operation.and);
		if (bookmarkListUrl != null) {
			conditions.addNodes(withVariable(XStringParameter.newResourceCollectionParameter(bookmarkListUrl.getPath())));
		}
		if (calculatePrivate) {
			conditions.addNodes(withVariable(new NavigationParameter.NavigationPrivateScopeParameter()));
			// Compared as a string, so userPath must have the exact form stored in dc:creator.
			XStringParameter creator = new XStringParameter("dc:creator/@rdf:resource"); //$NON-NLS-1$
			creator.is(userPath);
			conditions.addNodes(withVariable(creator));
		}
		conditions.addNodes(withVariable(XStringParameter.newArchivedParameter(false)));
		return conditions;
	}

	private static XStringParameter withVariable(XStringParameter parameter) {
		parameter.setVariable(BOOKMARK_VARIABLE);
		return parameter;
	}

	/**
	 * One rdf:Description per tag of the selected bookmarks, its about the tag and its
	 * nav:navigation-count the number of those bookmarks that carry it.
	 */
	String constructXQuery() {
		StringBuffer buf = new StringBuffer();
		// The prefix and namespace declarations must come before the expression that uses rdf: and
		// nav:.
		buf.append(xquery);
		buf.append(processNamespaces());
		// The selected bookmarks are bound once with let, so every tag is counted over the same
		// set.
		buf.append("let $bookmarks := for ").append(BOOKMARK_VARIABLE).append(" in collection('JRS_RDF_INDEX')/rdf:Description \n"); //$NON-NLS-1$ //$NON-NLS-2$
		buf.append("where ").append(getBookmarkConditions().evaluateXQuery()).append(" \n"); //$NON-NLS-1$ //$NON-NLS-2$
		buf.append("return ").append(BOOKMARK_VARIABLE).append(" \n"); //$NON-NLS-1$ //$NON-NLS-2$
		// distinct-values gives one result per tag. For example, bookmarks tagged {a, b} and {a}
		// give a with 2 and b with 1.
		buf.append("for $tag in distinct-values($bookmarks/nav:tag) \n"); //$NON-NLS-1$
		buf.append("return <rdf:Description rdf:about=\"{$tag}\"><nav:navigation-count>{count($bookmarks[nav:tag = $tag])}</nav:navigation-count></rdf:Description>"); //$NON-NLS-1$
		return buf.toString();
	}
}
