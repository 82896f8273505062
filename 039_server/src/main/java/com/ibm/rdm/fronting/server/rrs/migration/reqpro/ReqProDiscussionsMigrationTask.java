/*
 * Turns one ReqPro discussion into comments in the server's comment service and runs as a
 * Callable. Each requirement linked to the discussion gets its own comment, or the project
 * document gets one when there are no links. Each comment is built as a CommentEntry, rendered
 * into the Atom template and posted in-process to the comments service. The created comment URL is
 * stored in the shared migratedDiscs map under the discussion ID, and parent and root links are
 * read from the same map, so a parent discussion must already be migrated for its link to be
 * filled in.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.comment.Content;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.DiscReq;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.DiscUser;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Discussion;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.rrs.migration.BaseTransformationTask;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.internal.CommentsServiceInternal;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.ByteArrayInputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class ReqProDiscussionsMigrationTask extends BaseTransformationTask implements Callable<DiscussionMigrationResult> {
	protected final IInternalHttpServiceExecutionContext context;
	protected final Discussion discussion;
	/**
	 * Shared with other tasks: maps a discussion ID to its created comment URL, written after each
	 * successful post and read for parent and root comments.
	 */
	private final Map<String, String> migratedDiscs;
	protected final ReqProProjectMigrationResults migratedData;
	
	private static Log logger = LogFactory.getLog(ReqProDiscussionsMigrationTask.class);
	
	/**
	 * ReqPro priority codes: 1 is High, 2 is Medium and 3 is Low, matched to the names below in
	 * getPriority.
	 */
	private final String medPriority ="2"; 
	private final String lowPriority ="3";
	private final String highPriority ="1";
	
	private final String MED_PRIORITY ="Medium"; 
	private final String LOW_PRIORITY ="Low";
	private final String HIGH_PRIORITY ="High";
	
	/**
	 * Discussion status code that counts as resolved.
	 */
	private final String closedStatus = "2";
	
	/**
	 * Placeholders are filled by getCommentXML; COMMENT_RESOURCE and COMMENT_DIRECTEDTO expand to
	 * zero or more whole elements, the others to element text.
	 */
	public static final String commentResource = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		+ "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
		+ "<title>${COMMENT_TITLE}</title><category scheme=\"http://com.ibm.rdm/category/comment/\" term=\"comment\" />"
		+ "<content lang=\"english\" type=\"application/xml\">"
		+ "<comment xmlns=\"http://com.ibm.rdm.comments\">${COMMENT_RESOURCE}"
		+ "<locationId>${LOCATION}</locationId>"
		+ "<text>${COMMENT_TEXT}</text>"
		+ "<priority>${COMMENT_PRIORITY}</priority>"
		+ "${COMMENT_DIRECTEDTO}"
		+ "<parentComment>${PARENT_COMMENT}</parentComment>"
		+ "<rootComment>${ROOT_COMMENT}</rootComment>"
		+ "<isResolved>${COMMENT_IS_RESOLVED}</isResolved>"
		+ "<reviewId>${REVIEW_ID}</reviewId>"
		+ "</comment>"
		+ "</content>"
		+ "</entry>";

	public ReqProDiscussionsMigrationTask(IInternalHttpServiceExecutionContext context, Writer statusWriter, Discussion discussion,ReqProProjectMigrationResults migratedData,IInternalDomainService domainService,Map<String,String>migratedDiscussions) {
		super(statusWriter);
		this.context = context;
		this.discussion = discussion;
		this.migratedData = migratedData;
		this.migratedDiscs=migratedDiscussions;
	}
	
	@Override
	public DiscussionMigrationResult call() {
		DiscussionMigrationResult discResult = new DiscussionMigrationResult();
		discResult.setDiscID(String.valueOf(discussion.getDiscID()));
		try {
			tranformDiscussion();
		} catch (Exception e) {
			logger.debug("Exception occurred while transforming the discussion to comment",e);
			addException(e);
			discResult.setSuccess(false);
			discResult.addException(e);
			return discResult;
		}
		
		
		
		discResult.setSuccess(true);
		return discResult;
	}
	
	
	/**
	 * A requirement GUID missing from reqsGuidsMap gives a null resource URL, which is passed on
	 * unchanged. With several linked requirements each post overwrites the migratedDiscs entry, so
	 * the last created comment is the one later replies point to.
	 */
	private boolean tranformDiscussion() throws Exception{

		
		List<DiscReq> discReqs =discussion.getDiscReqs();
		if(discReqs.size() > 0){
			for(DiscReq discReq:discReqs){
				String resUrl = migratedData.getReqsGuidsMap().get(discReq.getDiscReqGuid());
				createCommentFromDiscussion(resUrl);
			}
		}
		else
		{
			// discussions without requirement links are attached to the project document
			createCommentFromDiscussion(migratedData.getReqproProjectDoc());
		}
		
		return true;
	}
	
	private void createCommentFromDiscussion(String resUrl) throws Exception{
		
		// The description is XML-escaped and wrapped in an XHTML div here because getCommentXML
		// inserts the text unescaped; parent and root are null when not yet migrated and become
		// empty strings later.
		CommentEntry buildComment = buildComment(
				discussion.getSubject(),
				resUrl,
				getDirectedTo(discussion),
				"<div xmlns=\"http://www.w3.org/1999/xhtml\">"
						+ XMLUtil.escapeStringForXML(discussion.getDescription())
						+ "</div>",
				// no locationId for now
				null,
				getPriority(discussion),
				isResolved(discussion),
				migratedDiscs.get(discussion.getParentID()),
				migratedDiscs.get(discussion
						.getRootID()),
				// no review id
				null);

		// --- attempt to create the comment
		String commentXML = getCommentXML(buildComment);
		HttpResponse postComment = null;
		String commentLoc =null;
		try {
			postComment = postComment(commentXML,
					resUrl);

			// Only 201 Created counts as success; any other status, including the initial 200 when
			// the service leaves it unchanged, is logged and raised.
			if (HttpStatus.SC_CREATED != postComment.getStatusLine().getStatusCode()) {
				logger.debug("Exception occurred while creating the object type for RequisitePro requirement type: "+postComment
						.getStatusLine());
				statusWriter
						.append("Exception occurred while migrating the discussion to comment: "+postComment
								.getStatusLine()+"...\n");		
				throw new Exception(postComment
						.getStatusLine().toString());
			}
			// The Location header of the created comment is the URL recorded for this discussion.
			commentLoc = postComment
					.getFirstHeader("Location").getValue();
			migratedDiscs.put(String.valueOf(discussion.getDiscID()),commentLoc);

		} catch (Exception e) {

			// An exception thrown after a 201 status is rethrown here, for example when the
			// Location header is missing.
			if (postComment != null) {
				// only a 201 response means the comment was created
				int statusCode = postComment.getStatusLine()
						.getStatusCode();
				// A non-201 response is rethrown with only its reason phrase as the message.
				if ((statusCode != HttpStatus.SC_CREATED)) {
					throw new Exception(postComment
							.getStatusLine().getReasonPhrase());
				}
			}
			throw e;

		} finally {
			// Runs on success and failure alike to release the response.
			HttpResponseUtil.finalize(postComment);
		}
		
	}
	/**
	 * Each discussion user is mapped to a user URL; unmapped users are dropped, so three users
	 * with one unknown give two directedTo entries.
	 */
	private List<String> getDirectedTo(Discussion disc){
		List<String> users = new ArrayList<String>();
		
        List<DiscUser> discUsers =disc.getDiscUsers();
        for(DiscUser discUser:discUsers){
        	String discUserID = discUser.getDiscUserID();
        	String userUrl = migratedData.getUserGUIDsMap().get(discUserID);
        	if(userUrl!=null)
        	users.add(userUrl);
        }
        
		return users;
		
		
	}

	/**
	 * Example: code "1" gives High, "3" gives Low, and "7" falls through to Medium.
	 */
	private String getPriority(Discussion discussion) {
		// The default is "Medium"; null or unknown codes map to it.
		String priority = MED_PRIORITY;
		
		String discPriority = discussion.getPriority();
		if(discPriority==null) return priority;
		
		if(discPriority.equalsIgnoreCase(medPriority)){
			priority =MED_PRIORITY;
		}
		else if(discPriority.equalsIgnoreCase(lowPriority)){
			priority = LOW_PRIORITY;
		}else if(discPriority.equalsIgnoreCase(highPriority)){
			priority = HIGH_PRIORITY;
		}
		
		return priority;
	}
	
	/**
	 * Returns "true" only for the closed code "2" and "false" otherwise, as a string because the
	 * template inserts it directly.
	 */
	private String isResolved(Discussion discussion) {
		String resolved = "false";
		
		String discStatus = discussion.getStatus();
		if(discStatus==null) return resolved;
		//check if the status of the discussion is closed
		if(discStatus.equalsIgnoreCase(closedStatus)){
			resolved = "true";
		}
		
		return resolved;
	}
	
	/**
	 * Null location, parent, root and review IDs become empty strings so the template yields empty
	 * elements; title, text and priority are used as given, and the one resource becomes the
	 * comment's only resourceUri.
	 */
	private CommentEntry buildComment(String title, String resource,
			List<String> directedTo, String text, String locationId,
			String priority, String isResolved, String parentComment,
			String rootComment, String reviewId) {
		CommentEntry commentEntry = new CommentEntry();
		commentEntry.setTitle(title);
		Content entryContent = new Content();
		Comment commentData = new Comment();
		
		commentData.setIsResolved(isResolved);
		
		if (locationId != null) {
			commentData.setLocationId(locationId);
		} else {
			commentData.setLocationId("");
		}
		
		if (parentComment != null) {
			commentData.setParentComment(parentComment);
		} else {
			commentData.setParentComment("");
		}
		
		commentData.setPriority(priority);
		
		if (reviewId != null) {
			commentData.setReviewId(reviewId);
		} else {
			commentData.setReviewId("");
		}
		
		if (rootComment != null) {
			commentData.setRootComment(rootComment);
		} else {
			commentData.setRootComment("");
		}
		
		commentData.setText(text);
		
		commentData.getResourceUri().add(resource);
		
		if(directedTo!=null)
			commentData.getDirectedTo().addAll(directedTo);
	
		entryContent.setComment(commentData);
		commentEntry.setContent(entryContent);
		
		return commentEntry;
	}	

	/**
	 * Builds a POST to the comments URL with the resource as the resourceURI query parameter and
	 * hands it straight to CommentsServiceInternal.doPostInternal in a temporary execution
	 * context. The response returned is the same object passed into that call, so its status and
	 * headers are whatever the service left there.
	 */
	public HttpResponse postComment(String commentXML, String resUrl)
			throws Exception {
		 byte [] bytes = commentXML.getBytes("UTF-8");
	        String url = Config.getInstance().getRDMFrontSideURL()
				+ "/"
				+RRCConstants.Service.Comments.getName()
				+ "?resourceURI="
				+ resUrl;

			// The token from the current request is forwarded only if it is an OAuthAccessToken;
			// otherwise null is set on the new request.
			Object object = context.getRequest().getParams().getParameter("accessToken");
			OAuthAccessToken accessToken = null;
			if (object instanceof OAuthAccessToken) {
				accessToken = (OAuthAccessToken) object;
			}
			
		 IInternalServiceProvider serviceProvider = Activator.getInstance();
		 HttpEntity entity = new InputStreamEntity(new ByteArrayInputStream(bytes), bytes.length);
		 BasicHttpEntityEnclosingRequest a_oRequest = new BasicHttpEntityEnclosingRequest("POST",url);

		 a_oRequest.addHeader(new BasicHeader("Content-Type", HttpContentTypes.Comment.getMimeType()));
		 
		 a_oRequest.addHeader(new BasicHeader(
 				"net.galbenia.jfs.owning-context", migratedData.getProjUrl()));
		 // marks the request as private
		 a_oRequest.addHeader(new BasicHeader(
	 				"DoorsRP-Request-Type", "private"));
		 
		 // The discussion author, when mapped to a user URL, is sent as both creator and
		 // contributor.
		 String creatorUser = migratedData.getUserGUIDsMap().get(discussion.getAuthorID());
		 
		 if(creatorUser!=null){
			 a_oRequest.addHeader("X-Jazz-Creator", creatorUser);
			 a_oRequest.addHeader("X-Jazz-Contributor", creatorUser);
		 }
			
		 a_oRequest.setEntity(entity);
		 // Starting status of 200; the caller treats anything but 201 as failure, so a status the
		 // service never changes counts as failed.
		 StatusLine basicStatusLine = new BasicStatusLine(new ProtocolVersion("https" , 1, 1),HttpStatus.SC_OK,"Trying to create the comment"); 		 
		 HttpResponse a_oResponse = new BasicHttpResponse(basicStatusLine);
		 a_oRequest.getParams().setParameter("accessToken", accessToken);
		 // Query parameters parsed from the URL are attached under the request parameter-map key,
		 // alongside the access token.
		 Map<String, String[]> uriParams = RequestUtils.getQueryParameterMapFromUrl(url);
		 a_oRequest.getParams().setParameter("com.ibm.team.jfs.request.parameter.map", uriParams);
		 IInternalHttpServiceExecutionContext tempContext = new InternalHttpExecutionContext(serviceProvider, a_oRequest, a_oResponse);
		 new CommentsServiceInternal().doPostInternal(tempContext);
		 return a_oResponse;
	}

	/**
	 * Fills each template placeholder once. Title, resource URIs, directed-to IDs, location,
	 * parent, root and review ID are escaped; text, priority and the resolved flag go in as given.
	 * Example: resources [R] and directedTo [U1, U2] yield one resourceUri element holding R and
	 * two directedTo elements, and empty lists make those placeholders disappear.
	 */
	private static String getCommentXML(CommentEntry newCommentEntry) {

		String commentXML = null;

		String resourcesXml = "";
		String directedToXml = "";
		String resource = null;
		String directedToId = null;
		commentXML = commentResource;
		commentXML = commentXML
				.replace(
						"${COMMENT_TITLE}",
						newCommentEntry.getTitle() != null ? escapeStringForXML(newCommentEntry
								.getTitle()) : "");
		if (newCommentEntry.getContent().getComment().getResourceUri() != null
				&& newCommentEntry.getContent().getComment().getResourceUri()
						.size() > 0) {
			Iterator<String> resourceIterator = newCommentEntry.getContent()
					.getComment().getResourceUri().iterator();

			while (resourceIterator.hasNext()) {
				resource = escapeStringForXML(resourceIterator.next());
				resourcesXml += "<resourceUri>" + resource + "</resourceUri>";
			}
		}
		if (resourcesXml != null)
			commentXML = commentXML.replace("${COMMENT_RESOURCE}", resourcesXml);
		else
			commentXML = commentXML.replace("${COMMENT_RESOURCE}", "");
		commentXML = commentXML
				.replace(
						"${LOCATION}",
						escapeStringForXML(newCommentEntry.getContent()
								.getComment().getLocationId()));
		commentXML = commentXML.replace("${COMMENT_TEXT}", newCommentEntry
				.getContent().getComment().getText());
		commentXML = commentXML.replace("${COMMENT_PRIORITY}",
				newCommentEntry.getContent().getComment().getPriority());

		if (newCommentEntry.getContent().getComment().getDirectedTo() != null
				&& newCommentEntry.getContent().getComment().getDirectedTo()
						.size() > 0) {
			Iterator<String> directedToIterator = newCommentEntry.getContent()
					.getComment().getDirectedTo().iterator();
			while (directedToIterator.hasNext()) {
				directedToId = escapeStringForXML(directedToIterator.next());
				directedToXml += "<directedTo>" + directedToId
						+ "</directedTo>";
			}
		}
		if (directedToXml != null)
			commentXML = commentXML.replace("${COMMENT_DIRECTEDTO}",
					directedToXml);
		else
			commentXML = commentXML.replace("${COMMENT_DIRECTEDTO}", "");

		if (newCommentEntry.getContent().getComment().getParentComment() != null)
			commentXML = commentXML
					.replace(
							"${PARENT_COMMENT}",
							escapeStringForXML(newCommentEntry.getContent()
									.getComment().getParentComment()));
		else
			commentXML = commentXML.replace("${PARENT_COMMENT}", "");

		if (newCommentEntry.getContent().getComment().getRootComment() != null)
			commentXML = commentXML
					.replace(
							"${ROOT_COMMENT}",
							escapeStringForXML(newCommentEntry.getContent()
									.getComment().getRootComment()));
		else
			commentXML = commentXML.replace("${ROOT_COMMENT}", "");

		commentXML = commentXML.replace("${COMMENT_IS_RESOLVED}",
				newCommentEntry.getContent().getComment().getIsResolved());

		if (newCommentEntry.getContent().getComment().getReviewId() != null)
			commentXML = commentXML
					.replace(
							"${REVIEW_ID}",
							escapeStringForXML(newCommentEntry.getContent()
									.getComment().getReviewId()));
		else
			commentXML = commentXML.replace("${REVIEW_ID}", "");
		
		return commentXML;
	}

	private static String escapeStringForXML(String inputString) {
		return XMLUtil.escapeStringForXML(inputString);

	}
}
