/*
 * Turns a user's search text and an optional mime type into a full-text query string, and
 * afterwards drops result entries whose content type does not match. The constructors store the
 * inputs, build the string through buildTextSearchString, set the project context when a project
 * is given, and sort by score. The cleaned text is split into terms, and each term is given a
 * trailing wildcard and searched in the weighted field, plus the content field when searchContent
 * is true. A format clause for the mime type is then added. postProcess filters entries after the
 * base processing, and setSearchString rebuilds the string from the stored mime type and
 * searchContent flag.
 */
package com.ibm.rdm.repository.client.query.model;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.repository.client.query.model.properties.FullTextSearchProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * 
 *	Represents a full text search query.
 *
 */
public class FullTextSearchQuery extends Query {

	/**
	 * Any of these characters is deleted from the search text before escaping, so "a-b" becomes
	 * "ab".
	 */
	private static String punctuationChars = "'()[]{}<>:,-!.?\";/";
	private String searchString;
	private String mimeType;
	private boolean searchContent = true;

	// short-hand query matching the format of every composer resource
	private static String ALL_TYPES;

	static {
		// Joins every composer mime type, with its symbols removed, into one quoted OR group, so
		// two types give ("a" OR "b").
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		boolean first = true;

		for (String mime : ResourceQueryUtil.ALL_COMPOSER_MIME_TYPES) {
			if (!first)
				sb.append(" OR ");
			first = false;
			sb.append("\"");
			sb.append(removeSpecialCharacters(mime));
			sb.append("\"");
		}
		sb.append(")");
		ALL_TYPES = sb.toString();
	}

	public FullTextSearchQuery(String searchString, String mimeType, Project project) {
		this(searchString, mimeType, project, true);
	}

	public FullTextSearchQuery(String searchString, String mimeType, Project project, boolean searchContent) {
		this.searchString = searchString;
		this.mimeType = mimeType;
		this.searchContent = searchContent;
		// The built string is null when nothing is left of the search text after cleanup.
		setTextSearchString(buildTextSearchString());

		if (project != null)
			setResourceContext(project);

		// The score is requested as a property so that it can serve as the sort key.
		addProperty(FullTextSearchProperties.SCORE);
		setSortBy(FullTextSearchProperties.SCORE);
	}

	@Override
	protected void postProcess(Results results) {
		super.postProcess(results);

		Iterator<Entry> iter = results.getEntries().iterator();
		// Removes entries through the iterator so the list can shrink while it is walked; a
		// missing content type keeps the entry.
		while (iter.hasNext())
			if (!acceptMimeType(iter.next().getProperty(ResourceProperties.CONTENT_TYPE)))
				iter.remove();
	}

	private String buildTextSearchString() {
		return buildTextSearchString(searchString, mimeType, true, searchContent);
	}

	public static String buildTextSearchString(String searchString, String mimeType, boolean includeMimeType, boolean searchContent) {
		// Strips only leading and trailing asterisks, so "**req*" becomes "req" while "r*q" stays
		// as it is.
		searchString = searchString.replaceAll("^[\\*]+", ""); //$NON-NLS-1$ //$NON-NLS-2$
		searchString = searchString.replaceAll("[\\*]+$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		searchString = stripPunctuation(searchString);
		searchString = escapeControlCharacters(searchString);

		// Text such as "***" or "()" cleans down to nothing, and the method then returns null, not
		// a query.
		if (searchString.length() == 0)
			return null;

		StringBuffer query = new StringBuffer();
		query.append("(");

		String searchStr = searchString.trim();

		// Input like " * " keeps its asterisk because it starts with a space; once trimmed it
		// clears the text, and only the format clause remains.
		if (searchStr.length() == 1) {
			if ("*".equals(searchStr) || "?".equals(searchStr)) { //$NON-NLS-1$ //$NON-NLS-2$
				searchString = ""; //$NON-NLS-1$
				searchStr = ""; //$NON-NLS-1$
			}
		}

		boolean conditionsSet = false;
		boolean searchStringEmpty = searchString == null || searchString.length() == 0;

		if (!searchStringEmpty) {
			conditionsSet = true;
			String wildcard = "*"; //$NON-NLS-1$

			if (searchStr.startsWith("\"") && searchStr.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
				query.append("("); //$NON-NLS-1$
				if (searchContent) {
					query.append("content:"); //$NON-NLS-1$
					query.append(searchStr);
					query.append(" OR "); //$NON-NLS-1$
				}
				query.append("weighted:"); //$NON-NLS-1$
				query.append(searchStr);
				query.append(")"); //$NON-NLS-1$
			} else {
				// The TreeSet sorts and removes duplicate terms, so "b a_a" yields {a, b}.
				Set<String> terms = new TreeSet<String>();
				StringTokenizer st = new StringTokenizer(searchStr, " _"); //$NON-NLS-1$

				while (st.hasMoreTokens())
					terms.add(st.nextToken());

				query.append("("); //$NON-NLS-1$

				if (searchContent) {
					appendField(query, terms, "content", wildcard); //$NON-NLS-1$
					query.append(" OR "); //$NON-NLS-1$
				}

				appendField(query, terms, "weighted", wildcard); //$NON-NLS-1$
				query.append(")"); //$NON-NLS-1$
			}
		}

		if (includeMimeType) {
			// The plus sign makes the format clause required whenever text conditions come before
			// it.
			if (conditionsSet)
				query.append("+"); //$NON-NLS-1$

			query.append("format:"); //$NON-NLS-1$

			// With no mime type, any composer format matches; a known composer type matches only
			// itself; any other type is replaced by the reference format.
			if (mimeType == null)
				query.append(ALL_TYPES);
			else if (ResourceQueryUtil.ALL_COMPOSER_MIME_TYPES.contains(mimeType))
				query.append(removeSpecialCharacters(mimeType));
			else
				query.append(removeSpecialCharacters("x-com.ibm.rdm.reference/rdf+xml")); //$NON-NLS-1$
		}

		query.append(")");
		return query.toString();
	}

	/**
	 * Joins the terms with AND, adding the wildcard unless a term already ends with it, so {req,
	 * spec} gives (content:req* AND content:spec*).
	 */
	private static void appendField(StringBuffer query, Collection<String> terms, String fieldName, String wildcard) {
		query.append("(");

		Iterator<String> iter = terms.iterator();

		while (iter.hasNext()) {
			String next = iter.next();

			query.append(fieldName);
			query.append(":"); //$NON-NLS-1$
			query.append(next);

			if (!next.endsWith(wildcard))
				query.append(wildcard);

			if (iter.hasNext())
				query.append(" AND "); //$NON-NLS-1$
		}

		query.append(")");
	}

	private boolean acceptMimeType(String mimeType) {
		// Matching is by prefix, so a stored type matches content types that begin with it and add
		// a suffix.
		if (mimeType == null || this.mimeType == null)
			return true;

		return mimeType.startsWith(this.mimeType);

	}

	private static String stripPunctuation(String str) {
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < str.length(); i++) {
			if (!isPunctuation(str.charAt(i))) {
				result.append(str.charAt(i));
			}
		}

		return result.toString();
	}

	private static boolean isPunctuation(char charToCheck) {
		return punctuationChars.indexOf(charToCheck) >= 0;
	}

	/**
	 * Runs after punctuation has been stripped, so each operator that is left is escaped, for
	 * example "a+b" becomes "a\+b".
	 */
	private static String escapeControlCharacters(String str) {
		// Escape Lucene query syntax control characters
		str = str.replaceAll("\\+", "\\\\+"); //$NON-NLS-1$ //$NON-NLS-2$
		str = str.replaceAll("&&", "\\\\&&"); //$NON-NLS-1$ //$NON-NLS-2$
		str = str.replaceAll("\\|\\|", "\\\\||"); //$NON-NLS-1$ //$NON-NLS-2$
		str = str.replaceAll("\\^", "\\\\^"); //$NON-NLS-1$ //$NON-NLS-2$
		str = str.replaceAll("\\~", "\\\\~"); //$NON-NLS-1$ //$NON-NLS-2$
		return str;
	}

	/**
	 * Drop any character from a mime type that isn't a letter or number.
	 */
	private static String removeSpecialCharacters(String mimeType) {
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < mimeType.length(); i++) {
			char ch = mimeType.charAt(i);
			if (Character.isLetterOrDigit(ch))
				result.append(ch);
		}

		return result.toString();
	}

    /**
     * Set the search string for this query
     * @param searchString the search string
     */
    public void setSearchString(String searchString) {
        this.searchString = searchString;
        // Only the text query string is rebuilt here; the project context and the sort key stay as
        // the constructor set them.
        setTextSearchString(buildTextSearchString());
    }
    
}
