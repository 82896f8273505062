/*
 * Renders the revision history and comments of one source resource into publish XML through hooks
 * that PubResourceBase overrides. doContent reads the resource picked by resIdx from srcDom with
 * XPath. It turns each revisions entry, then each comments entry, into a revision:revision element
 * under a single ds:content element. Revisions get an action derived from their content and link
 * children, while comments always get COMMENT. doCollaboration keeps the base collaboration output
 * but strips its revisions elements, and doTraceability returns the artifact's document unchanged.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.PubUtils;

import java.text.ParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PubRevisions extends PubResourceBase {

	@Override
	public void addMoreNameSpaces(PubElement datasource) {
		// Binds the prefixes that appear in the element names this class writes, such as
		// ds:content and revision:revision.
		datasource.addAttribute("xmlns:ds", "http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
		datasource.addAttribute("xmlns:rrm", "http://www.ibm.com/xmlns/rrm/1.0/");
		datasource.addAttribute("xmlns:h", "http://www.w3.org/1999/xhtml");
		datasource.addAttribute("xmlns:revision", "http://galbenia.net/xmlns/alm/rm/revision/v0.1");
	}

	@Override
	public void doAggregatedContent(PubElement artifact, PubResourceContext context, int resIdx, Document srcDom, String typeName,
			String resType) {
	}

	@Override
	public void doContent(PubElement artifact, PubResourceContext context, int resIdx, Document srcDom, String typeName) {
		PubElement content = artifact.addPubElement("ds:content", null);
		// XPath positions are 1-based while resIdx is 0-based, so resIdx 0 selects the first
		// resource; local-name() matching lets entries match whatever namespace they carry.
		NodeList list = PublishServiceUtil.xPathQuery(srcDom, "/resources/resource[position()=" + (resIdx + 1)
				+ "]/revisions/*[local-name()='entry']");

		for (int i = 0; i < list.getLength(); i++) {
			String title = "";
			String author = "";
			String id = "";
			String updated = "";
			String action = "";
			String versionLabel = "";

			// Each field comes from a fresh XPath query on entry position i + 1, so the loop index
			// must follow the same order as the list counted above.
			title = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resIdx + 1)
					+ "]/revisions/*[local-name()='entry'][position()=" + (i + 1) + "]/*[local-name()='title']/node()");
			author = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resIdx + 1)
					+ "]/revisions/*[local-name()='entry'][position()=" + (i + 1)
					+ "]/*[local-name()='author']/*[local-name()='name']/node()");
			id = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resIdx + 1)
					+ "]/revisions/*[local-name()='entry'][position()=" + (i + 1) + "]/*[local-name()='id']/node()");
			updated = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resIdx + 1)
					+ "]/revisions/*[local-name()='entry'][position()=" + (i + 1) + "]/*[local-name()='updated']/node()");
			// The version label is read only when the context asks for it, and a blank label is
			// skipped again when the output is written.
			if (context.shouldDisplayVersionLabel())
				versionLabel = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resIdx + 1)
						+ "]/revisions/*[local-name()='entry'][position()=" + (i + 1) + "]/*[local-name()='versionLabel']/node()");

			// CREATE, MODIFY, DELETE
			NodeList nl = PublishServiceUtil.xPathQuery(srcDom, "/resources/resource[position()=" + (resIdx + 1)
					+ "]/revisions/*[local-name()='entry'][position()=" + (i + 1)
					+ "]/*[local-name()='content'][@*[local-name()='type']]");
			if (nl.getLength() == 0) { // doesn't have content, so say it's a delete revision
				action = "DELETE";
			} else {
				// This collects the rel values of links that carry rel, type and href attributes,
				// and the next checks strip everything up to the last '#', so a rel ending in
				// '#successor' counts as successor.
				nl = PublishServiceUtil.xPathQuery(srcDom, "/resources/resource[position()=" + (resIdx + 1)
						+ "]/revisions/*[local-name()='entry'][position()=" + (i + 1)
						+ "]/*[local-name()='link'][@*[local-name()='rel']][@*[local-name()='type']][@*[local-name()='href']]/@*[local-name()='rel']");

				// One successor link gives CREATE; one predecessor link or any two links give
				// MODIFY; any other case, such as three links or a single link with another rel,
				// leaves action empty.
				if (nl.getLength() == 1 && nl.item(0).getNodeValue().replaceAll(".*#", "").equals("successor")) {
					action = "CREATE";
				} else if (nl.getLength() == 1 && nl.item(0).getNodeValue().replaceAll(".*#", "").equals("predecessor")) {
					action = "MODIFY";
				} else if (nl.getLength() == 2) {
					action = "MODIFY";
				}
			}

			try {
				// If parsing fails, the raw updated text stays in the output and only a warning is
				// logged.
				updated = PubUtils.getInstance().convertDateToLocale(updated);// convert date
			} catch (ParseException e) {
				PublishService.logger.warn("CRRRS04120I - Date " + updated + "could not be converted to a valid locale date");
			}

			PubElement revisturi = content.addPubElement("revision:revision", null);
			revisturi.addAttribute("action", action);
			revisturi.addPubElement("revision:title", title);
			revisturi.addPubElement("revision:author", author);
			revisturi.addPubElement("revision:id", id);
			revisturi.addPubElement("revision:updated", updated);

			if (context.shouldDisplayVersionLabel()) {
				if (!CharUtil.isNullOrBlank(versionLabel))
					revisturi.addPubElement("revision:versionLabel", versionLabel);
			}
		}

		//Collect the artifact's comments
		list = PublishServiceUtil.xPathQuery(srcDom, "/resources/resource[position()=" + (resIdx + 1)
				+ "]/comments/*[local-name()='entry']");

		// for each comment
		for (int i = list.getLength(); i > 0; i--) {
			// i runs from the last comment position down to 1, so comments follow all revisions in
			// reverse document order; with three comments the positions are 3, 2, 1.
			String title = "";
			String author = "";
			String id = "";
			String updated = "";
			String action = "";

			title = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resIdx + 1)
					+ "]/comments/*[local-name()='entry'][position()=" + (i) + "]/*[local-name()='title']/node()");
			author = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resIdx + 1)
					+ "]/comments/*[local-name()='entry'][position()=" + (i)
					+ "]/*[local-name()='author']/*[local-name()='name']/node()");
			id = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resIdx + 1)
					+ "]/comments/*[local-name()='entry'][position()=" + (i) + "]/*[local-name()='link']/@*[local-name()='href']")
					.replaceFirst(".*/", "");
			updated = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resIdx + 1)
					+ "]/comments/*[local-name()='entry'][position()=" + (i) + "]/*[local-name()='updated']/node()");

			try {
				// Comment dates go through DateFormatUtil with a fixed pattern instead of the
				// locale conversion used for revisions; on any exception the raw text is kept.
				updated = DateFormatUtil.format("yyyy-MM-dd'T'HH:mm:ssZ", updated);// convert date
			} catch (Exception e) {
				PublishService.logger.warn("CRRRS04120I - Date " + updated + "could not be converted to a valid locale date");
			}
			action = "COMMENT";

			PubElement revisturi = content.addPubElement("revision:revision", null);
			revisturi.addAttribute("action", action);
			revisturi.addPubElement("revision:title", title);
			revisturi.addPubElement("revision:author", author);
			revisturi.addPubElement("revision:id", id);
			revisturi.addPubElement("revision:updated", updated);
		}
	}

	@Override
	protected void doCollaboration(PubElement artifact, PubResourceContext context, int resIdx, Document srcDom, String typeName,
			String resType, DescribeInfo moduleInfo) {
		try {
			// The base collaboration output is built first with null module info; a failure there
			// is logged and the revisions cleanup below still runs.
			super.doCollaboration(artifact, context, resIdx, srcDom, typeName, resType, null);
		} catch (Exception e) {
			PublishService.logger.error(e.getMessage(), e);
		}

		NodeList nl = null;

		// remove added "revision" collaboration stuff
		nl = PublishServiceUtil.xPathQuery(artifact.getDocument(),
				"/*[local-name()='dataSource']/" + "*[local-name()='artifact']/" + "*[local-name()='collaboration']/"
						+ "*[local-name()='revisions']");
		// Each match is removed through its own parent, so every revisions element found under
		// dataSource/artifact/collaboration is detached from the artifact's document.
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			e.getParentNode().removeChild(e);
		}
	}

	@Override
	protected Document doTraceability(PubElement artifact, PubResourceContext pubResourceContext, int i, Document srcDom, String resType) {
		// No traceability content is added for revisions.
		return artifact.getDocument();
	}
}
