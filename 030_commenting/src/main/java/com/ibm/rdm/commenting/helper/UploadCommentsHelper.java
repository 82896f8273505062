/*
 * Rebuilds a set of exported comments inside a project, reading the comments from a stream in one
 * of two formats. uploadComments parses a query-results feed, and uploadNewComments parses
 * serialized CommentEntry data; after parsing, both follow the same steps. Each entry becomes a
 * Comment, and comments are grouped by the location id of the element they annotate. A reply whose
 * parent is also in the feed is moved under that parent. Comments are then created one by one in
 * ascending number order, each with rewritten rich-text content. Each created comment's new URL is
 * copied onto its replies before those replies are created.
 */
package com.ibm.rdm.commenting.helper;

import com.ibm.rdm.client.api.Role;
import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.model.CommentElementGroup;
import com.ibm.rdm.commenting.model.CommentGroup;
import com.ibm.rdm.commenting.ui.Messages;
import com.ibm.rdm.commenting.ui.RDMCommentsPlugin;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.impl.UserImpl;
import com.ibm.rdm.repository.client.query.CommentsQuery;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.JRSResultsParser;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.XQueryCommentsParser;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.ex.DocumentRoot;
import com.ibm.rdm.richtext.model.ex.util.RichExtensionsResourceFactoryImpl;
import com.ibm.rdm.ui.upload.IUploadCommentsHelper;
import com.ibm.rdm.ui.upload.UploadHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Node;

public class UploadCommentsHelper implements IUploadCommentsHelper {

	/**
	 * Creates one rich-text resource per comment in updateCommentContent, so the rewritten body
	 * can be parsed, edited and saved again.
	 */
	private static final RichExtensionsResourceFactoryImpl RESOURCE_FACTORY = new RichExtensionsResourceFactoryImpl();
	/**
	 * Filled once in the static block and shared by all instances; used only when a rewritten
	 * comment body is saved back into comment.text.
	 */
	private static final Map<String, Object> SAVE_OPTIONS = new HashMap<String, Object>();
	
	static {
		// Without the declaration, the saved text starts directly with the root element.
		SAVE_OPTIONS.put(XMLResource.OPTION_DECLARE_XML, Boolean.FALSE);
		SAVE_OPTIONS.put(XMLResource.OPTION_ENCODING, "UTF-8"); //$NON-NLS-1$
		SAVE_OPTIONS.put(XMLResource.OPTION_LINE_WIDTH, 80);
		SAVE_OPTIONS.put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
	}
	
	/**
	 * If reading or parsing the feed fails, the exception is logged and the result set stays
	 * empty, so nothing is created and no exception propagates. A null feed has the same effect.
	 */
	public void uploadComments(Project project, URL newResourceURL,
			InputStream stream, Map<String, URI> nameToIdMap) throws IOException {
		
		
		ResultSet results = new ResultSet(new HashMap<>(),
                Entry.class);
		
		try{
	        Node feed = JRSResultsParser.read(stream);
	        if (feed != null)
				XQueryCommentsParser.parseFeed(feed, results);
		} catch (Exception e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		
		// populate comments
		HashMap<String, ArrayList<Comment>> elements = new HashMap<String, ArrayList<Comment>>();
		HashMap<String, Comment> commentsTable = new HashMap<String, Comment>();	
		for(Entry commentEntry : results.getEntries())
		{
			Comment comment = new Comment();
			populateCommentUsingEntry(comment, commentEntry, project);
					
			// Group comments based on the artifact element for which the comments are created
			String elementId = commentEntry.getProperty(CommentsQuery.LOCATION_ID);
	        //update last modified time
			Date lastModified = commentEntry.getProperty(ResourceProperties.LAST_MODIFIED);
			comment.lastModifiedDate = lastModified;
			
			// A missing location id gives a null key, which HashMap accepts, so all such comments
			// share one group.
			ArrayList<Comment> elementGroup = elements.get(elementId);
			if(elementGroup == null)
			{
				elementGroup = new ArrayList<Comment>();
				elements.put(elementId, elementGroup);
			}	
			elementGroup.add(comment);
			// Comments are keyed by their source URL so that replies can find their parent. If two
			// entries share a URL, the later one replaces the earlier in this table, and only
			// comments in this table are created.
			commentsTable.put(comment.commentURL, comment);
		}		
			
		
		// make the groups of comments based on the element to which the comments are associated
		Iterator iter = elements.entrySet().iterator();
		ArrayList<CommentGroup> elementCommentGroups = new ArrayList<CommentGroup>();

		URI resourceURI = URI.createURI(newResourceURL.toString());

		while (iter.hasNext()) {
			java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();
			String locationId = (String)entry.getKey();
			String groupName = locationId;
			CommentElementGroup group = new CommentElementGroup(groupName, groupName);
			// Dropping the query leaves a plain resource URI, which updateCommentContent later
			// uses to create the rich-text resource.
			group.resourceURI = resourceURI.trimQuery();
			group.locationId = groupName;
			ArrayList<Comment> comments = (ArrayList<Comment>) entry.getValue();
			for (Comment comment : comments) {
				comment.parent = group;
				group.addComment(comment);
				
			}
			elementCommentGroups.add(group);
		}
		

		// search for the reply comments and make the group adjustments, so that
		// all of them are moved to the comment (parent) group
		Collection<Comment> comments = commentsTable.values();
		for (Comment comment : comments) {
			// The parent is looked up only among comments in this same feed. If it is not found,
			// the reply stays in its element group as a top-level comment.
			if (comment.parentComment != null && !comment.parentComment.equals(""))//$NON-NLS-1$
			{
				CommentElementGroup group = (CommentElementGroup) comment.parent;
				Comment parentComment = commentsTable.get(comment.parentComment);
				if (parentComment != null) {
					comment.parent = parentComment;
					parentComment.getReplies().add(comment);
					// The reply is taken out of its element group so that it appears only under
					// its parent.
					group.removeComment(comment);
				}
			}
		}
		
		// created the comments for the group
		List<Comment> c = new ArrayList<Comment>(comments);
		
		// Ascending by number: for 3 and 7 the result is -4, so 3 comes first.
		Comparator<Comment> comparator = new Comparator<Comment>() {
			@Override
			public int compare(Comment o1, Comment o2) {
				return o1.number - o2.number;
			}
		};
		// Sorting by number means a parent is created before any reply with a higher number. The
		// loop below can then give those replies the parent's new URL before the replies
		// themselves are created.
		Collections.sort(c, comparator);
		for (Comment current : c) {
			updateCommentContent(current, nameToIdMap);
			Comment created = CommentHelper.getInstance().createComment(current, project);
			// Example: comment 5 is created with new URL X, and its reply 8 gets parentComment X.
			// The reply's root becomes X if the created parent has no root, or the parent's root
			// otherwise.
			for (Comment reply : current.getReplies()) {
				reply.parent = created;
				reply.parentComment = created.commentURL;
				if (created.rootComment == null) {
					reply.rootComment = created.commentURL;
				}
				else {
					reply.rootComment = created.rootComment;
				}
			}
		}
	}
		

	/**
	 * Deserialization errors are thrown to the caller here, not logged. Entries are filled by
	 * CommentHelper's own populate method instead of the one in this class.
	 */
	public void uploadNewComments(Project project, URL newResourceURL,
			InputStream stream, Map<String, URI> nameToIdMap) throws IOException {

		List<CommentEntry> entries = Collections.emptyList();
		entries = RecentFeedsUtil.deserializeCommentEntries(stream);

		// populate comments
		HashMap<String, ArrayList<Comment>> elements = new HashMap<String, ArrayList<Comment>>();
		HashMap<String, Comment> commentsTable = new HashMap<String, Comment>();
		for (CommentEntry commentEntry : entries) {
			Comment comment = new Comment();

			CommentHelper.getInstance().populateCommentUsingEntry(comment, commentEntry, project);

			// Group comments based on the artifact element for which the
			// comments are created
			com.ibm.rdm.fronting.server.common.comment.Comment commentResourceData = commentEntry
					.getContent().getComment();
			// The location id comes from the comment data nested in the entry's content, not from
			// a top-level property.
			String elementId = commentResourceData.getLocationId();

			ArrayList<Comment> elementGroup = elements.get(elementId);
			if (elementGroup == null) {
				elementGroup = new ArrayList<Comment>();
				elements.put(elementId, elementGroup);
			}
			elementGroup.add(comment);
			commentsTable.put(comment.commentURL, comment);
		}

		// make the groups of comments based on the element to which the
		// comments are associated
		Iterator iter = elements.entrySet().iterator();
		ArrayList<CommentGroup> elementCommentGroups = new ArrayList<CommentGroup>();

		URI resourceURI = URI.createURI(newResourceURL.toString());

		while (iter.hasNext()) {
			java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();
			String locationId = (String) entry.getKey();
			String groupName = locationId;
			CommentElementGroup group = new CommentElementGroup(groupName,
					groupName);
			group.resourceURI = resourceURI.trimQuery();
			group.locationId = groupName;
			ArrayList<Comment> comments = (ArrayList<Comment>) entry.getValue();
			for (Comment comment : comments) {
				comment.parent = group;
				group.addComment(comment);

			}
			elementCommentGroups.add(group);
		}

		// search for the reply comments and make the group adjustments, so that
		// all of them are moved to the comment (parent) group
		Collection<Comment> comments = commentsTable.values();
		for (Comment comment : comments) {
			if (comment.parentComment != null
					&& !comment.parentComment.equals("")) {//$NON-NLS-1$
				CommentElementGroup group = (CommentElementGroup) comment.parent;
				Comment parentComment = commentsTable.get(comment.parentComment);
				if (parentComment != null) {
					comment.parent = parentComment;
					parentComment.getReplies().add(comment);
					group.removeComment(comment);
				}
			}
		}

		// created the comments for the group
		List<Comment> c = new ArrayList<Comment>(comments);

		Comparator<Comment> comparator = new Comparator<Comment>() {
			@Override
			public int compare(Comment o1, Comment o2) {
				return o1.number - o2.number;
			}
		};
		Collections.sort(c, comparator);
		for (Comment current : c) {
			updateCommentContent(current, nameToIdMap);
			Comment created = CommentHelper.getInstance().createComment(
					current, project);
			for (Comment reply : current.getReplies()) {
				reply.parent = created;
				reply.parentComment = created.commentURL;
				if (created.rootComment == null) {
					reply.rootComment = created.commentURL;
				} else {
					reply.rootComment = created.rootComment;
				}
			}
		}
	}
	
	/**
	 * Parses comment.text as rich-text XML and rewrites its links through nameToIdMap. It then
	 * adds a first paragraph naming the original author and the last-modified time, and saves the
	 * result back into comment.text. The formatter needs lastModifiedDate to be set. On
	 * IOException the error is logged and the text is left unchanged.
	 */
	private void updateCommentContent(Comment comment, Map<String, URI> nameToIdMap){
		String body = comment.text;	
		URI uri = comment.getGroup().resourceURI;
		
        Resource resource = RESOURCE_FACTORY.createResource(uri);
               
     try {
    	 // The text is encoded as UTF-8, the same encoding SAVE_OPTIONS uses when writing it back.
    	 resource.load(new ByteArrayInputStream(body.getBytes("UTF-8")), null); //$NON-NLS-1$
    	 UploadHelper.getInstance().fixLinks(resource, nameToIdMap);
    	 // add a paragraph to textbox with comment details
			String headerString = NLS.bind(
					Messages.Comment_OriginallyWrittenBy, new Object[] {
							comment.fromUser.getName(),
							DateFormat.getDateTimeInstance().format(
									comment.lastModifiedDate) });
			addCommentHeader(resource, headerString);
    	 StringWriter writer = new StringWriter();
         ((XMLResource) resource).save(writer, SAVE_OPTIONS);
         comment.text = writer.getBuffer().toString();
    	} catch (IOException e) {
			RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e.getMessage(),
					e, 1);
    	}
    	 finally {
             // The resource is unloaded in finally, so its contents are released even when loading
             // or saving fails.
             if (resource.isLoaded())
                 resource.unload();
         }
		}
	
	/**
	 * Expects the resource's first root object to be a DocumentRoot whose text has a body.
	 * Inserting at index 0 puts the header ahead of all existing paragraphs.
	 */
	private void addCommentHeader(Resource resource, String header)
	{
		Body body = ((DocumentRoot)resource.getContents().get(0)).getText().getBody();
		Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
		TextRun run = RichtextFactory.eINSTANCE.createTextRun(); 
		run.setText(header);
		para.getChildren().add(run);
		body.getChildren().add(0, para);	
		
	}
	

	
	/**
	 * Copies one feed entry's properties onto the comment. When the author or recipient is not a
	 * project user, a placeholder user built from the id is used, so fromUser is never null
	 * afterwards.
	 */
	public void populateCommentUsingEntry(Comment comment, Entry commentEntry,
			Project project) {
			comment.title = commentEntry.getProperty(ResourceProperties.TITLE);
			comment.lastModifiedDate = commentEntry.getProperty(ResourceProperties.LAST_MODIFIED);
			comment.createdDate = commentEntry.getProperty(ResourceProperties.CREATED);
			String userID = commentEntry.getProperty(ResourceProperties.LAST_MODIFIED_BY);
			comment.fromUser = project.getUser(userID);
			if (comment.fromUser == null)
			{
				comment.fromUser = new UserImpl(project, userID, null, userID,
						"", null); //$NON-NLS-1$
			}	
				
			String isResolved = commentEntry.getProperty(CommentsQuery.IS_RESOLVED);
			comment.isResolved = "true".equals(isResolved); //$NON-NLS-1$
			
			comment.setPriority(commentEntry.getProperty(CommentsQuery.PRIORITY));
			
			// Extract comment number from the last segment of the comment URL
			String commentURL = commentEntry.getProperty(CommentsQuery.TERM);
			comment.commentURL = commentURL;
			// Example: for ".../comments/42" the text after the last '/' is "42", giving number
			// 42. A last segment that is not numeric throws NumberFormatException.
			int index = commentURL.lastIndexOf('/');
			comment.number = Integer.parseInt(commentURL.substring(index + 1));
			
			comment.text = commentEntry
					.getProperty(CommentsQuery.TEXT);
			
			// The text is converted here, before the upload methods pass it to
			// updateCommentContent, which loads it as rich-text XML.
			CommentHelper.getInstance().convertPlainTextCommentToRichText(comment);
			
			String recipientID = commentEntry
					.getProperty(CommentsQuery.DIRECTED_TO);
			// Clearing first leaves the single DIRECTED_TO recipient as the only one. A null or
			// empty id adds no recipient.
			comment.getToUsers().clear();
			User recipient  = project.getUser(recipientID);
			if (recipient  == null && recipientID!=null && !recipientID.equals("")){ //$NON-NLS-1$
				// create a placeholder for a recipient not found in the project
				recipient  = new UserImpl(project, recipientID, null, recipientID, "", null); //$NON-NLS-1$
				// The placeholder gets an explicit empty role list.
				List<Role> roles = Collections.emptyList();
				recipient.setRoles(roles);
			}
			if (recipient  != null)
			{
				comment.getToUsers().add(recipient);
			}
			
			// These source URLs are what the upload methods use to rebuild reply threads.
			comment.parentComment = commentEntry.getProperty(CommentsQuery.PARENT);
			comment.rootComment = commentEntry.getProperty(CommentsQuery.ROOT);
            comment.reviewId = commentEntry.getProperty(CommentsQuery.REVIEW_ID);
					
		}

	
}
