/*
 * Renders the same compact-rendering settings as an OSLC core RDF/XML document, reusing the
 * parent's fields and buildPreviewUrl. Element names are the local names of OslcCoreV10 properties
 * under the oslc prefix, which is declared in the root element. Each enabled preview becomes a
 * property holding a nested Preview with a document link and optional size hints. openOslc and
 * closeOslc write every tag with tab indentation.
 */
package com.ibm.rdm.fronting.server.common.compact;

import com.hp.hpl.jena.rdf.model.Property;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.OslcCoreV10;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("nls")
public class OSLCCompactRendering extends CompactRendering {

	/**
	 * Must match the prefix bound to OslcCoreV10.NS in the root element, because openOslc and
	 * closeOslc write it into every tag name.
	 */
	private static final String OSLC = "oslc";
	
	@Override
	public String getRdfXmlString() throws UnsupportedEncodingException {
		String smallPreviewUrl = buildPreviewUrl(HOVER_QUERY_VALUE_SMALL);
		String largePreviewUrl = buildPreviewUrl(HOVER_QUERY_VALUE_LARGE);

		StringBuffer xmlContent = new StringBuffer();
		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<rdf:RDF\n")
				.append("	xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n")
				.append("	xmlns:dcterms=\"http://purl.org/dc/terms/\"\n")
				.append("	xmlns:").append(OSLC).append("=\"").append(OslcCoreV10.NS).append("\">\n")
				.append(openOslc(0, OslcCoreV10.Compact, "rdf:about=\"" + escapeXml(getAboutUrl()) +"\""));

		if (dcTitle != null) {
			// The title is declared with a Literal parse type, and its text is escaped.
			xmlContent.append("	<dcterms:title rdf:parseType=\"Literal\">").append(escapeXml(dcTitle)).append("</dcterms:title>\n");
		}

		if (iconUrl != null) {
			xmlContent.append(openOslc(1, OslcCoreV10.icon, rdfResourceAttribute(escapeXml(iconUrl)), true, true));
		}

		if (supportsSmallPreview) {
			// Tags open and close in strict nesting order: the preview property, then Preview,
			// then a self-closing document link and the hints, then the two closes in reverse
			// order.
			xmlContent.append(openOslc(1, OslcCoreV10.smallPreview, rdfParseTypeAttribute("Resource")))
					.append(openOslc(2, OslcCoreV10.Preview, rdfParseTypeAttribute("Resource")))
					.append(openOslc(3, OslcCoreV10.document, rdfResourceAttribute(smallPreviewUrl), true, true))
					.append(buildSizes(getSmallPreferredWidth(), getSmallPreferredHeight(), getSmallInitialHeight()))
					.append(closeOslc(2, OslcCoreV10.Preview))
					.append(closeOslc(1, OslcCoreV10.smallPreview));
		}

		if (supportsLargePreview) {
			xmlContent.append(openOslc(1, OslcCoreV10.largePreview, rdfParseTypeAttribute("Resource")))
					.append(openOslc(2, OslcCoreV10.Preview, rdfParseTypeAttribute("Resource")))
					.append(openOslc(3, OslcCoreV10.document, rdfResourceAttribute(largePreviewUrl), true, true))
					.append(buildSizes(getLargePreferredWidth(), getLargePreferredHeight(), getLargeInitialHeight()))
					.append(closeOslc(2, OslcCoreV10.Preview))
					.append(closeOslc(1, OslcCoreV10.largePreview));
		}

		xmlContent.append(closeOslc(0, OslcCoreV10.Compact))
				.append("</rdf:RDF>\n");

		return xmlContent.toString();
	}

	/** Build elements for the hints for width, height, and initial height. */
	private String buildSizes(int width, int height, int initialHeight) {
		// Each hint takes one line: the start tag is indented three tabs with no newline, and the
		// end tag has no indent but ends the line. For example, width 300 gives 300 between the
		// hintWidth tags. Unlike the parent's buildSize, initial height is written even when width
		// and height are 0.
		StringBuilder xmlContent = new StringBuilder();
		
		if (width > 0) {
			xmlContent.append(openOslc(3, OslcCoreV10.hintWidth, null, false, false))
					.append(width).append(closeOslc(0, OslcCoreV10.hintWidth));
		}
		if (height > 0) {
			xmlContent.append(openOslc(3, OslcCoreV10.hintHeight, null, false, false))
					.append(height).append(closeOslc(0, OslcCoreV10.hintHeight));
		}
		if (initialHeight > 0) {
			xmlContent.append(openOslc(3, OslcCoreV10.initialHeight, null, false, false))
					.append(initialHeight).append(closeOslc(0, OslcCoreV10.initialHeight));
		}
		
		return xmlContent.toString();
	}

	@Override
	public HttpContentTypes getContentType() {
		return HttpContentTypes.OslcCompactrendering;
	}
	
	/**
	 * Shortcut for a start tag that ends the line and is not self-closing.
	 */
	private String openOslc(int indent, Property property, String attributes) {
		return openOslc(indent, property, attributes, true, false);
	}

	/**
	 * Writes the given number of tabs, then <oslc: and the local name, the attributes after a
	 * space when non-null, a slash when cleanClose, then > and an optional newline. Indent 1 with
	 * rdf:resource="x" and both flags true gives a tab, then the tag ending in rdf:resource="x"/>,
	 * then a newline.
	 */
	private String openOslc(int indent, Property property, String attributes, boolean newline, boolean cleanClose) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indent; i++) {
			sb.append("\t");
		}
		sb.append("<").append(OSLC).append(":").append(property.getLocalName());
		if (attributes != null) {
			sb.append(" ").append(attributes);
		}
		if (cleanClose) {
			sb.append("/");
		}
		sb.append(">");
		if (newline) {
			sb.append("\n");
		}
		return sb.toString();
	}

	private String closeOslc(int indent, Property property) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indent; i++) {
			sb.append("\t");
		}
		sb.append("</").append(OSLC).append(":").append(property.getLocalName()).append(">\n");
		return sb.toString();
	}

	/**
	 * Does no escaping of its own; callers pass iconUrl after escapeXml, and the preview URLs are
	 * already escaped by buildPreviewUrl.
	 */
	private String rdfResourceAttribute(String url) {
		return new StringBuilder("rdf:resource=\"").append(url).append("\"").toString();
	}

	private String rdfParseTypeAttribute(String type) {
		return new StringBuilder("rdf:parseType=\"").append(type).append("\"").toString();
	}

	/**
	 * This class keeps its own copy of the five-character entity escaping because the parent's
	 * copy is private; null returns null.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
