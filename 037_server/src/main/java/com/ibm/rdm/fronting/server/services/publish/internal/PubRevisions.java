/*
 * Publishes the change history of a resource as a list of revision:revision elements. doContent
 * reads the resource's revision feed entries in document order and classifies each one as a
 * create, modify or delete. It then appends the resource's comment entries in reverse document
 * order with the action COMMENT. Collaboration output from the base class is kept except for its
 * revisions elements, and traceability and aggregated content are left out.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.services.publish.PublishService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubRevisions extends PubResourceBase {

	@Override
	public void addMoreNameSpaces(PubElement datasource) {
		datasource.addAttribute("xmlns:ds",
				"http://galbenia.net/xmlns/alm/rm/datasource/v0.1"); //$NON-NLS-1$ //$NON-NLS-2$
		datasource.addAttribute("xmlns:rrm",
				"http://www.ibm.com/xmlns/rrm/1.0/"); //$NON-NLS-1$ //$NON-NLS-2$		
		datasource.addAttribute("xmlns:h",
				"http://www.w3.org/1999/xhtml"); //$NON-NLS-1$ //$NON-NLS-2$
		datasource.addAttribute("xmlns:revision",
				"http://galbenia.net/xmlns/alm/rm/revision/v0.1"); //$NON-NLS-1$ //$NON-NLS-2$
	}
    
    /**
     * Adds nothing, so revision artifacts carry no aggregated content section.
     */
    @Override
    public void doAggregatedContent(PubElement artifact, PubResourceContext context, int resourcePos, Document srcDom, String projectId, String projectArea) {
    }

    @Override
    public void doContent(PubElement artifact, PubResourceContext context,
            int resourcePos, Document srcDom, String projectId, String projectArea) {

        PubElement dseContentElement = artifact.addPubElement("ds:content", null); //$NON-NLS-1$


        // XPath positions start at 1, so the zero-based resourcePos is shifted by one here and in
        // every query below.
        NodeList revision = PublishServiceUtil.xPathQuery(srcDom, "/resources/resource[position()=" + (resourcePos + 1) + "]/revisions/*[local-name()='entry']");

        for(int i = 0; i < revision.getLength(); i++) {
            String titleString = "";
            String authorString = "";
            String idString = "";
            String updateString = "";
            String actionString = "";
            // Each field is read through its own query on the (i+1)-th entry; the values start as
            // empty strings before these reads.
            titleString = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resourcePos + 1) + "]/revisions/*[local-name()='entry'][position()=" + (i + 1) + "]/*[local-name()='title']/node()");
            authorString = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resourcePos + 1) + "]/revisions/*[local-name()='entry'][position()=" + (i + 1) + "]/*[local-name()='author']/*[local-name()='name']/node()");
            idString = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resourcePos + 1) + "]/revisions/*[local-name()='entry'][position()=" + (i + 1) + "]/*[local-name()='id']/node()");
            updateString = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resourcePos + 1) + "]/revisions/*[local-name()='entry'][position()=" + (i + 1) + "]/*[local-name()='updated']/node()");
            // An entry with no content element carrying both type and src attributes is treated as
            // a deletion.
            NodeList content1 = PublishServiceUtil.xPathQuery(srcDom, "/resources/resource[position()=" + (resourcePos + 1) + "]/revisions/*[local-name()='entry'][position()=" + (i + 1) + "]/*[local-name()='content'][@*[local-name()='type']][@*[local-name()='src']]");
            if (content1.getLength() == 0) {
                actionString = "DELETE";
            } else {
                // Selects the rel attribute of each link that carries rel, type and href.
                content1 = PublishServiceUtil.xPathQuery(srcDom, "/resources/resource[position()=" + (resourcePos + 1) + "]/revisions/*[local-name()='entry'][position()=" + (i + 1) + "]/*[local-name()='link'][@*[local-name()='rel']][@*[local-name()='type']][@*[local-name()='href']]/@*[local-name()='rel']");
                // The greedy ".*#" strips everything up to the last '#', so a rel ending in
                // "#successor" compares as "successor". One successor link means a create, and one
                // predecessor link or two links mean a modify; any other count leaves the action
                // empty.
                if (content1.getLength() == 1 && content1.item(0).getNodeValue().replaceAll(".*#", "").equals("successor")) {
                    actionString = "CREATE";
                } else if (content1.getLength() == 1 && content1.item(0).getNodeValue().replaceAll(".*#", "").equals("predecessor")) {
                    actionString = "MODIFY";
                } else if (content1.getLength() == 2) {
                    actionString = "MODIFY";
                }
            }

            // Revisions and comments go into the same ds:content element with the same child
            // layout, told apart only by the action attribute.
            PubElement revisionElement = dseContentElement.addPubElement("revision:revision", null); //$NON-NLS-1$
            revisionElement.addAttribute("action", actionString);
            revisionElement.addPubElement("revision:title", titleString); //$NON-NLS-1$
            revisionElement.addPubElement("revision:author", authorString); //$NON-NLS-1$
            revisionElement.addPubElement("revision:id", idString); //$NON-NLS-1$
            revisionElement.addPubElement("revision:updated", updateString); //$NON-NLS-1$
        }


        NodeList comment = PublishServiceUtil.xPathQuery(srcDom, "/resources/resource[position()=" + (resourcePos + 1) + "]/comments/*[local-name()='entry']");

        // Walks comments from the last entry to the first, so they come out in reverse document
        // order; i is already 1-based here, so it is used as is.
        for(int i = comment.getLength(); i > 0; i--) {
            String titleString = "";
            String authorString = "";
            String idString = "";
            String updateString = "";
            String actionString = "";
            titleString = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resourcePos + 1) + "]/comments/*[local-name()='entry'][position()=" + i + "]/*[local-name()='title']/node()");
            authorString = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resourcePos + 1) + "]/comments/*[local-name()='entry'][position()=" + i + "]/*[local-name()='author']/*[local-name()='name']/node()");
            // Keeps only the part of the link href after its last slash; for example, a href
            // ending in "/comments/42" gives the id "42".
            idString = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resourcePos + 1) + "]/comments/*[local-name()='entry'][position()=" + i + "]/*[local-name()='link']/@*[local-name()='href']").replaceFirst(".*/", "");
            updateString = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resourcePos + 1) + "]/comments/*[local-name()='entry'][position()=" + i + "]/*[local-name()='updated']/node()");
            try {
				// Only comment dates are reformatted; the revision dates above are copied as read.
				updateString = DateFormatUtil.format(DateFormatUtil.DATE_FORMAT, updateString);
			} catch (Exception e) {
				// keep date string as it is
			}
            actionString = "COMMENT";

            PubElement reviewElement = dseContentElement.addPubElement("revision:revision", null); //$NON-NLS-1$
            reviewElement.addAttribute("action", actionString);
            reviewElement.addPubElement("revision:title", titleString); //$NON-NLS-1$
            reviewElement.addPubElement("revision:author", authorString); //$NON-NLS-1$
            reviewElement.addPubElement("revision:id", idString); //$NON-NLS-1$
            reviewElement.addPubElement("revision:updated", updateString); //$NON-NLS-1$
        }

    }

    @Override
    protected void doCollaboration(PubElement artifact, PubResourceContext context, int resourcePos, Document srcDom, String projectId, String projectArea) {
    	
    	try {
			// A failure in the base collaboration step is logged and swallowed, so the revision
			// removal below still runs and publishing continues.
			super.doCollaboration(artifact, context, resourcePos, srcDom, projectId, projectArea);
		} catch (Exception e) {
			PublishService.logger.error(e.getMessage(), e);
		}
    	
		/*
		 * Remove the revisions from the collaboration output.
		 */

		NodeList revisions = PublishServiceUtil.xPathQuery(artifact.getDocument(), "/*[local-name()='dataSource']/*[local-name()='artifact']/*[local-name()='collaboration']/*[local-name()='revisions']");		
		// Detaches each matched revisions element from its parent collaboration element.
		for (int i = 0; i < revisions.getLength(); i++) {
			Element revision = (Element) revisions.item(i);
			Node parent = revision.getParentNode();
			parent.removeChild(revision);
		}
    	
    }
    
	/**
	 * Suppresses traceability for revisions.
	 */
	@Override
	protected Document doTraceability(PubElement artifact, PubResourceContext pubResourceContext, int resourcePos, Document srcDom, String projectId) {
		return artifact.getDocument();
	}
}
