package com.ibm.rdm.fronting.server.services.storedqueries.internal.runtime;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;

import java.util.List;

/**
 * Finds the tags of a set of resources: one result per resource and tag, with the bindings
 * "resourceUrl" (the resource) and "tagTitle" (the tag's dcterms:title).
 */
public class FindTagsForResourcesQuery {

	private FindTagsForResourcesQuery() {
	}

	/**
	 * A resource with no tag, or whose tag has no dcterms:title, gives no row, since both patterns
	 * must match.
	 */
	public static QueryResults executeFindTagsForResourcesQuery(IInternalHttpServiceExecutionContext context,
			List<String> resourceUrls) throws Exception {
		return QueryServiceUtil.querySparql(buildQuery(resourceUrls), context, true);
	}

	/**
	 * The resources are selected with one OR-ed equality per URL, as the grid views select their
	 * objects: "FILTER (?resourceUrl = <a> || ?resourceUrl = <b>)".
	 */
	static String buildQuery(List<String> resourceUrls) {
		String nav = XmlNamespaces.RRMNavigation.getPrefix();
		StringBuilder sb = new StringBuilder();
		// The two prefixes declare nav: and dcterms:, which the tag and title patterns below use.
		sb.append("PREFIX ").append(nav).append(": <").append(XmlNamespaces.RRMNavigation.getURL()).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb.append("PREFIX ").append(XmlNamespaces.DcTerms.getPrefix()).append(": <").append(XmlNamespaces.DcTerms.getURL()).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb.append("SELECT ?resourceUrl ?tagTitle\n"); //$NON-NLS-1$
		sb.append("WHERE {\n"); //$NON-NLS-1$
		sb.append("  ?resourceUrl ").append(nav).append(":tag ?tag .\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("  ?tag ").append(XmlNamespaces.DcTerms.getPrefix()).append(":title ?tagTitle .\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("  FILTER ("); //$NON-NLS-1$
		// The separator goes before every URL but the first: [a, b] gives "?resourceUrl = <a> ||
		// ?resourceUrl = <b>".
		for (int i = 0; i < resourceUrls.size(); i++) {
			if (i > 0) {
				sb.append(" || "); //$NON-NLS-1$
			}
			sb.append("?resourceUrl = <").append(escapeIri(resourceUrls.get(i))).append('>'); //$NON-NLS-1$
		}
		sb.append(")\n}\n"); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Percent-encodes the characters an IRI reference may not hold (controls, space and
	 * <>"{}|^`\), so a resource URL cannot end the IRI early.
	 */
	private static String escapeIri(String iri) {
		StringBuilder escaped = new StringBuilder(iri.length());
		for (char c : iri.toCharArray()) {
			// Anything up to 0x20 is a control character or the space. Any other character not in
			// the list, non-ASCII included, passes unchanged.
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) { //$NON-NLS-1$
				// "%%" is a literal percent and "%02X" two upper-case hex digits: a space gives
				// "%20", '>' gives "%3E".
				escaped.append(String.format("%%%02X", (int) c)); //$NON-NLS-1$
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
