package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.util.PubUtils;

import java.text.ParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * processes xml output for the revisions publish type.
 */
public class PubRevisions extends PubResourceBase {

	/**
	 * adds necessary namespaces to the datasource element
	 */
	@Override
	public void addMoreNameSpaces(PubElement datasource) {

		datasource.addAttribute("xmlns:ds",
		"http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
		datasource.addAttribute("xmlns:rrm", "http://www.ibm.com/xmlns/rrm/1.0/");
		datasource.addAttribute("xmlns:h", "http://www.w3.org/1999/xhtml");
		// management namespaces
		datasource.addAttribute("xmlns:revision",
		"http://galbenia.net/xmlns/alm/rm/revision/v0.1");
	}

	/**
	 * overrides doContent to add any specific content that is needed for
	 * revisions datasource
	 */
	@Override
	public void doContent(PubElement artifact, PubResourceContext context, int i, final Document srcDom,
			String resourceURI) 
	{
		PubElement content = artifact.addPubElement("ds:content", null);

		/*
		 *   ds:content output
		 *   
		 *   <ds:content>
		 *       <!-- A Managed Properties element to represent the change properties of this particular revision entry -->
		 *       <revision:revision action="MODIFY">
		 *          <revision:author>author name</revision:author>
		 *          <revision:title>New title</revision:title>
		 *          <revision:updated>2010-07-07T08:00Z</revision:updated>
		 *          <revision:id>1</revision:id>  
		 *       </revision:revision>
		 *       
		 *       <revision:revision action="CREATE">
		 *          <revision:author>author name</revision:author>
		 *          <revision:title>First created title</revision:title>
		 *          <revision:updated>2010-01-01T08:00Z</revision:updated>
		 *          <revision:id>0</revision:id>
		 *       </revision:revision>
		 *   </ds:content>
		 */

		NodeList entryNodeList = PublishServiceUtil.xPathQuery(srcDom,
				"/resources/resource[position()=" + (i+1) + "]/revisions/*[local-name()='entry']");

		for (int j = 0; j < entryNodeList.getLength(); j++)
		{
			String id = "";
			String authorName = "";
			String title = "";
			String createDate = "";
			String action = "";
	
			title = PublishServiceUtil.getNodeValue(srcDom,
					"/resources/resource[position()=" + (i+1) + "]/revisions/*[local-name()='entry'][position()=" + (j+1)
					+ "]/*[local-name()='title']/node()");
			authorName = PublishServiceUtil.getNodeValue(srcDom,
					"/resources/resource[position()=" + (i+1) + "]/revisions/*[local-name()='entry'][position()=" + (j+1)
					+ "]/*[local-name()='author']/*[local-name()='name']/node()");
			id = PublishServiceUtil.getNodeValue(srcDom,
					"/resources/resource[position()=" + (i+1) + "]/revisions/*[local-name()='entry'][position()=" + (j+1)
					+ "]/*[local-name()='id']/node()");
			createDate = PublishServiceUtil.getNodeValue(srcDom,
					"/resources/resource[position()=" + (i+1) + "]/revisions/*[local-name()='entry'][position()=" + (j+1)
					+ "]/*[local-name()='updated']/node()");
	
			//Get its <content> items
			NodeList linkNodeList = PublishServiceUtil.xPathQuery(srcDom,
					"/resources/resource[position()=" + (i+1) + "]/revisions/*[local-name()='entry'][position()=" + (j+1)
					+ "]/*[local-name()='content'][@*[local-name()='type']][@*[local-name()='src']]");
			if(linkNodeList.getLength()==0){
				// No content means the data has been deleted
				action = "DELETE";
			}else{
				NodeList relNodeList = PublishServiceUtil.xPathQuery(srcDom,
						"/resources/resource[position()=" + (i+1) + "]/revisions/*[local-name()='entry'][position()=" + (j+1)
						+ "]/*[local-name()='link'][@*[local-name()='rel']][@*[local-name()='type']][@*[local-name()='href']]/@*[local-name()='rel']");

				// If there is a a 'successor' rel link, we know it is a CREATE
				if(relNodeList.getLength()==1 && relNodeList.item(0).getNodeValue().replaceAll(".*#", "").equals("successor") ){
					//then it should be a create
					action = "CREATE";
				}else if(relNodeList.getLength()==1 && relNodeList.item(0).getNodeValue().replaceAll(".*#", "").equals("predecessor") ){
					//We have a modify with a single rels elements
					action = "MODIFY";
				}else if(relNodeList.getLength()==2 ){
					//We have a modify with 2 rels elements
					action = "MODIFY";
				}
			}

			// The date string may be date-localized for use in the UI.
			try
			{
				createDate = PubUtils.getInstance().convertDateToLocale(createDate);
			}
			catch(ParseException pe)
			{ // If the date can't be converted to a locale date, just use Atom-encoded as-is.
				PublishService.logger.debug("CRRRS04120I - Date " + createDate + "could not be converted to a valid locale date");
			}
	
			PubElement pubRevision = content
			   .addPubElement("revision:revision",null);
			pubRevision.addAttribute("action",action);
			pubRevision.addPubElement("revision:title",title);
			pubRevision.addPubElement("revision:author", authorName);
			pubRevision.addPubElement("revision:id", id);
			pubRevision.addPubElement("revision:updated", createDate);

		}
		
		
		// Comments
		// Don't create action field for comment, instead use uniform action="COMMENT"
		entryNodeList = PublishServiceUtil.xPathQuery(srcDom,
				"/resources/resource[position()=" + (i+1) + "]/comments/*[local-name()='entry']");
		
		// Go through the comments of this resource
		for (int j = entryNodeList.getLength(); j > 0; j--)
		{
			String commentID = "";
			String commentAuthorName = "";
			String commentTitle = "";
			String commentCreateDate = "";
			String commentAction = "";
		
			commentTitle = PublishServiceUtil.getNodeValue(srcDom,
					"/resources/resource[position()=" + (i+1) + "]/comments/*[local-name()='entry'][position()=" + j
					+ "]/*[local-name()='title']/node()");
			commentAuthorName = PublishServiceUtil.getNodeValue(srcDom,
					"/resources/resource[position()=" + (i+1) + "]/comments/*[local-name()='entry'][position()=" + j
					+ "]/*[local-name()='author']/*[local-name()='name']/node()");
			commentID = PublishServiceUtil.getNodeValue(srcDom,
					"/resources/resource[position()=" + (i+1) + "]/comments/*[local-name()='entry'][position()=" + j
					+ "]/*[local-name()='link']/@*[local-name()='href']").replaceFirst(".*/", ""); // Just want the comment ID/path part - strip to after last slash
			commentCreateDate = PublishServiceUtil.getNodeValue(srcDom,
					"/resources/resource[position()=" + (i+1) + "]/comments/*[local-name()='entry'][position()=" + j
					+ "]/*[local-name()='updated']/node()");
		
			commentAction = "COMMENT";


			// The date string may be date-localized for use in the UI.
			try
			{
				commentCreateDate = DateFormatUtil.format("yyyy-MM-dd'T'HH:mm:ssZ", commentCreateDate);
			}
			catch(Exception pe)
			{ // If the date can't be converted to a locale date, just use Atom-encoded as-is.
				PublishService.logger.debug("CRRRS04120I - Date " + commentCreateDate + "could not be converted to a valid locale date");
			}
		
			PubElement pubCommentRevision = content
			   .addPubElement("revision:revision",null);
			pubCommentRevision.addAttribute("action",commentAction);
			pubCommentRevision.addPubElement("revision:title",commentTitle);
			pubCommentRevision.addPubElement("revision:author", commentAuthorName);
			pubCommentRevision.addPubElement("revision:id", commentID);
			pubCommentRevision.addPubElement("revision:updated", commentCreateDate);
		}
	}

	/**
	 * Overrides doCollaboration to remove the revisions elements from the
	 * collaboration section
	 * 
	 * @param artifact
	 */
	@Override
	protected void doCollaboration(PubElement artifact, PubResourceContext context, int i, final Document srcDom,
			String resourceURI, String prjAreaURL) {
		try {
			super.doCollaboration(artifact, context, i, srcDom, resourceURI, prjAreaURL);
		} catch(Exception e) {
			PublishService.logger.error(e.getMessage(),e);
		}

		NodeList revisionCollaborationNodeList = PublishServiceUtil.xPathQuery(artifact.getDocument(),
			"/*[local-name()='dataSource']/*[local-name()='artifact']/*[local-name()='collaboration']/*[local-name()='revisions']");

		for (int j = 0; j < revisionCollaborationNodeList.getLength(); j++)
		{
			Element revEle = (Element) revisionCollaborationNodeList.item(j);

			revEle.getParentNode().removeChild(revEle);
		}
	}

	/**
	 * Overrides doTraceability because resource types page_REVISIONS doesn't
	 * have traceability
	 * 
	 * @param artifact
	 * 
	 * @return
	 */
	@Override
	protected Document doTraceability(PubElement artifact, PubResourceContext pubResourceContext, int index,
			final Document srcDom, String resourceURI) {
		return artifact.getDocument();//nothing to do
	}

	/**
	 * doAggregatedContent is a no-op. The content is already taken care of in
	 * the doContent method.
	 */
	@Override
	public void  doAggregatedContent(PubElement artifact, PubResourceContext context, int i, 
			final Document srcDom, String resourceURI, String prjAreaURL) {
	}// doAggregatedContent
}
