/*
 * Converts between client-side Comment objects and the server's CommentEntry records, and sends
 * them through ClientComments. createComment and updateComment find the comment's owning
 * CommentElementGroup to get the resource URL, then build or edit a CommentEntry using the
 * convertOnSave helpers and call the server. populateCommentUsingEntry then copies the server-side
 * fields back into the Comment, applying the convertOnLoad helpers. On save, URIs are shortened to
 * relative or last-segment forms, and on load they are expanded again against the repository's
 * comments URL. Failures are logged and reported through error dialogs, and createComment(Comment,
 * Project) and updateComment return null instead of throwing.
 */
package com.ibm.rdm.commenting.helper;

import com.ibm.rdm.client.api.Role;
import com.ibm.rdm.client.api.comments.ClientComments;
import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.model.CommentElementGroup;
import com.ibm.rdm.commenting.model.ICommentElement;
import com.ibm.rdm.commenting.ui.Messages;
import com.ibm.rdm.commenting.ui.RDMCommentsPlugin;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.comment.Author;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.comment.Content;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.impl.UserImpl;
import com.ibm.rdm.repository.client.query.CommentsCollectionUtil;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.richtext.model.util.RelativeUriUtil;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Helper for creating, updating and loading comments stored in the repository.
 */
public class CommentHelper {
	
	/**
	 * Created lazily on the first getInstance call and shared afterwards; the private constructor
	 * stops other classes from making more.
	 */
	private static CommentHelper instance;

	public static CommentHelper getInstance() {
		if (instance == null)
			instance = new CommentHelper();
		return instance;
	}

	private CommentHelper() {
	}

	private static final char SEGMENT_SEPARATOR = '/';

	/**
	 * Update an existing comment to the server.
	 * @param comment
	 * @return comment (with updated fields), provided to this method. Will return null if the comment was not updated.
	 */
	public Comment updateComment(Comment comment) {
		// Any exception in the steps below, including one caused by a comment with no group, is
		// logged and turned into the update-error dialog, so the caller gets null rather than the
		// exception.
		try {
			String resourceURLString = (getCommentGroup(comment)).resourceURI.toString();
			URL resourceURL = new URL(resourceURLString);
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(resourceURL);
			String projectName = ProjectUtil.getInstance().getProjectName(resourceURL);
			Project project = repository.getProject(projectName); 
			// The current server copy is fetched first and edited in place, so fields this class
			// never writes on update, such as the author, keep their stored values.
			CommentEntry commentEntry = ClientComments.getComment(comment.commentURL);
			
			updateCommentEntry(commentEntry, comment, resourceURLString);
			
			//now, update the comment. Then, read the updated comment to use the values to update the comment in client. 
			int responseCode = ClientComments.updateComment(comment.commentURL, commentEntry, null, null);
			
			// The entry is read back whatever the response code was, and the comment is refreshed
			// from it before the code is checked, so even an unsuccessful update overwrites the
			// comment's fields with the server's values.
			commentEntry = ClientComments.getComment(comment.commentURL);
			
			populateCommentUsingEntry(comment, commentEntry, project);
			
			// Only HTTP 200 counts as success; any other code shows the error dialog and falls
			// through to return null.
			if(responseCode == 200){
				return comment;
			}
			else{
				notifyCommentUpdateError();
			}
	
		} catch (Exception e1) {
			RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e1.getMessage(), e1, 4);
			notifyCommentUpdateError();
		} 
	
		return null;
	}
	
	/**
	 * Uses the same date pattern that createCommentEntry and updateCommentEntry write into the
	 * entry's updated field, so saved stamps parse back.
	 */
	public void populateCommentUsingEntry(Comment comment, CommentEntry commentEntry, Project project) {
		populateCommentUsingEntry(comment, commentEntry, project, "EEE, dd MMM yyyy kk:mm:ss z");
	}

	/**
	 * Update the provided comment based on the provided comment entry.
	 * 
	 * @param project specifies the owning project of the comment. May be null in which case the owning
	 *                repository is determined from the comment entry resource URI.
	 * @param dateFormat format for the date. The default behavior is to use "EEE, dd MMM yyyy kk:mm:ss z"
	 */
	public void populateCommentUsingEntry(Comment comment, CommentEntry commentEntry, Project project, String dateFormat) {
		com.ibm.rdm.fronting.server.common.comment.Comment commentResourceData = commentEntry.getContent().getComment();

		// With no project, the repository is looked up from the entry's link, so in that case the
		// entry must carry a link.
		Repository repository = (project == null)
			? RepositoryList.getInstance().findRepositoryForResource(commentEntry.getLink().getHref())
			: project.getRepository();
		
		comment.title 		= commentEntry.getTitle();
		// A missing updated stamp falls back to the current time instead of leaving the date
		// unset.
		comment.lastModifiedDate = (commentEntry.getUpdated() == null)
				? Calendar.getInstance().getTime()
				: DateFormatUtil.parse(dateFormat, commentEntry.getUpdated(), Locale.US);

		// Without an author, the comment is attributed to the repository's current user.
		String userID  	= (commentEntry.getAuthor() != null)
			? commentEntry.getAuthor().getName()
			: repository.getUserId();
		
		//Drop repository/project qualifiers from the user id.
		userID = convertOnLoadUserId(userID);
		
		// A project member is preferred; with no project or no matching member, a placeholder
		// UserImpl is built from the short user id alone.
		comment.fromUser	= (project == null) ? null : project.getUser(userID);
		if(comment.fromUser == null)
			comment.fromUser = new UserImpl(project,userID,null,userID,"",null);
		
		String isResolved = commentResourceData.getIsResolved();
		
		// Only the exact string "true" marks the comment resolved; null, empty or any other casing
		// reads as unresolved.
		comment.isResolved  = "true".equals(isResolved);
		comment.setPriority( commentResourceData.getPriority() );
		
		// We have to handle a missing link.
		comment.commentURL				= (commentEntry.getLink() == null)
			? ""
			: commentEntry.getLink().getHref();
		
		//Convert the comment URL to an absolute comment URI
		com.ibm.rdm.client.api.Repository jfsRepo = repository == null ? null : repository.getJFSRepository();
		comment.commentURL = convertOnLoadCommentURI( comment.commentURL, jfsRepo);
		
		comment.number		= commentResourceData.getCommentNumber();
		comment.text		= commentResourceData.getText();
		// Plain text from the server is wrapped here, so after loading, comment.text always starts
		// with the rich text root element.
		convertPlainTextCommentToRichText(comment);
		
		// The recipient list is rebuilt from scratch, so reloading an existing comment does not
		// duplicate recipients.
		comment.getToUsers().clear();
		for(String recipientID : commentResourceData.getDirectedTo()){
			String rawId = recipientID;
			recipientID = convertOnLoadUserId(recipientID);
			User recipient = 
				(project == null)
				? null
				: project.getUser(recipientID);
			// An id the project cannot resolve still yields a recipient: a placeholder user whose
			// URL is the raw id resolved against the repository's comments URL, with an empty role
			// list. A null or empty id adds nobody.
			if(recipient == null && recipientID != null && !recipientID.equals("")){
				String recipientUrl = "";
				if(repository != null){
					URI commentsURI = URI.createURI(repository.getJFSRepository().getCommentsUrl());
					URI rawUri = URI.createURI(rawId);
					recipientUrl = rawUri.resolve(commentsURI).toString();
				}
				recipient = new UserImpl(project,recipientID,recipientUrl,recipientID,"",null);
				List<Role> roles = Collections.emptyList();
				recipient.setRoles(roles);
			}
			if(recipient != null)
				comment.getToUsers().add(recipient);
		}
		
		comment.parentComment			= convertOnLoadCommentURI( commentResourceData.getParentComment(), jfsRepo);
		comment.rootComment				= convertOnLoadCommentURI( commentResourceData.getRootComment(), jfsRepo);
		// Reviews are kept only as their last path segment, the inverse of convertOnSaveReviewURI:
		// "../reviews/r7" loads back as "r7".
		comment.reviewId				= convertOnLoadReviewURI( commentResourceData.getReviewId());
		
	}
	
	// Wraps plain comment text in a rich text envelope, escaping it for XML.
	public void convertPlainTextCommentToRichText(Comment comment) {
		// Null text becomes empty so that the prefix check and the escaping below cannot fail; an
		// empty comment is still wrapped in the envelope.
		if (comment.text == null) {
			comment.text = ""; 
		}

		// Text that already starts with the rich text root is left untouched, so repeated calls do
		// not wrap it twice.
		if  (!comment.text.startsWith("<rte:text")) {
			String startRT = "<rte:text xmlns:base=\"http://galbenia.net/xmlns/alm/rm/Base/v0.1\" " +
					"xmlns:h=\"http://www.w3.org/TR/REC-html40\" xmlns:rte=\"http://galbenia.net/xmlns/alm/rm/RichText/v0.1\" " +
					"base:name=\"dummy\"> " +
					"<h:body><h:p>";
			String endRT = "</h:p></h:body></rte:text>";
		
			// Escaping before wrapping keeps characters such as < and & in the user's text from
			// being read as markup inside the envelope.
			String encodedText = ClientComments.escapeStringForXML( comment.text );
			comment.text = startRT+encodedText+endRT;
		}
	}
	
	
	/**
	 * Walks up the parent chain through nested replies until it reaches a CommentElementGroup, and
	 * returns null when the chain ends without one. Any parent that is not a group is cast to
	 * Comment, so the chain may hold only those two kinds.
	 */
	public CommentElementGroup getCommentGroup(Comment comment) {
		ICommentElement commentParent = comment.parent;
		
		if (commentParent == null)
			return null;
		else if (commentParent instanceof CommentElementGroup)
			return (CommentElementGroup)commentParent;
		else 
			return getCommentGroup((Comment) commentParent);
	}
	
	/**
	 * Commenting depends only on a resource URI being present; any non-null URI enables it.
	 */
	public boolean isCommentingEnabled(org.eclipse.emf.common.util.URI resourceURI) {
		if (resourceURI != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This is to notify that commenting is not allowed.
	 */
	public void notifyCommentingNotAllowed() {
		notify(Messages.CommentHelper_NotAllowed ,  Messages.CommentHelper_NoPermission );
	}

	/**
	 * This is to notify in case of any error while trying to create comment.
	 */
	public void notifyUnableToCreate() {
		notify(Messages.CommentHelper_Create_Error , Messages.CommentHelper_Unable_To_Crate);
	}


	/**
	 * This is to notify in case of any error while trying to update comment.
	 */
	public void notifyCommentUpdateError() {
		notify(Messages.CommentHelper_Update_Error , Messages.CommentHelper_Unable_To_Update);
	}
	
	private void notify(String title, String message){
		// A dialog is opened only on a thread that has an SWT Display; on any other thread the
		// notification is silently dropped.
		if (Display.findDisplay(Thread.currentThread()) != null) {
			Shell parent = PlatformUI.getWorkbench().getDisplay().getActiveShell();
			// Falls back to the active workbench window's shell when no shell is currently active.
			if(parent == null)
				parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			MessageDialog.openError(parent, title, message);
		}

	}

	/**
	 * @return the new comment.
	 */
	public Comment createComment(Comment comment, Project project) {
		// Errors inside this block, including a comment with no group or a null project, are
		// logged and reported with the create-error dialog, and the method then returns null.
		try {
			String resourceURLString = (getCommentGroup(comment)).resourceURI.toString();
				
			// The author is set to the repository's current user, replacing any fromUser the
			// caller set.
			comment.fromUser = project.getUser(project.getRepository().getUserId());
			
			final CommentEntry commentEntry = createCommentEntry(comment, resourceURLString);
			// ClientComments is pointed at this project's repository and project before the create
			// call below.
			ClientComments.init(project.getRepository().getJFSRepository(), project.getJFSProject());
			
			// A one-element array lets the anonymous Runnable hand back the status code; if run
			// never assigns it, the code stays 0 and is treated as a failure.
			final int[] return_code = new int[1];
			RepositoryConnectionFailedDialog.safeRun(project.getRepository(), new RepositoryConnectionFailedDialog.Runnable(){
				public void run() throws IOException{
					return_code[0] = ClientComments.createComment(commentEntry);
				}
			});
			
			// HTTP 201 (Created) is the only success code.
			if(return_code[0] == 201){
				//Increment comment count. When the comments are refreshed, we will get the actual saved data.
				CommentsCollectionUtil.getInstance().incrementCommentCount(resourceURLString);
				// The comment is filled from the locally built entry rather than from a server
				// copy, and the resource's cached comments are then dropped so that the next load
				// fetches what was saved.
				populateCommentUsingEntry(comment, commentEntry, project);
				CommentsCollectionUtil.getInstance().clearCachedCommentsForURL(resourceURLString);
				return comment;	
			}
			else{
				notifyUnableToCreate();
			}
		} catch (Exception e1) {
			RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e1.getMessage(), e1, 4);
			notifyUnableToCreate();
		}
		
		return null;
	}
	
	/**
	 * @return the new comment.
	 */
	public Comment createComment(Comment comment) {
		// Derives the project from the resource URL of the comment's group and delegates. Unlike
		// the two-argument form, a missing group or repository here throws instead of showing a
		// dialog.
		String resourceURLString = (getCommentGroup(comment)).resourceURI.toString();
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(resourceURLString);
		String projectName = ProjectUtil.getInstance().getProjectName(resourceURLString);
		Project project = repository.getProject(projectName); 
		return createComment(comment, project);
	}

	/**
	 * A resource URI with segments a/b/c/d is saved as "../c/d", so the URI needs at least two
	 * segments. Null or empty input becomes an empty string.
	 */
	private String convertOnSaveResourceURI(String resourceURI) {
		if (resourceURI == null || resourceURI.length() == 0) {
			return "";
		} else {
			URI uri = URI.createURI(resourceURI);
			//Keep only the last two segments of the resource URI, relative to the parent: ../<segment>/<last>
			int count = uri.segmentCount(); 
			StringBuffer collapsed = new StringBuffer("..");
			collapsed.append(SEGMENT_SEPARATOR);
			collapsed.append(uri.segment(count - 2));
			collapsed.append(SEGMENT_SEPARATOR);
			collapsed.append(uri.lastSegment());
			return collapsed.toString();
		}
	}

	/**
	 * Prefixes the bare review id with the reviews folder, so "r7" becomes "../reviews/r7"; null
	 * or empty input gives an empty string.
	 */
	private String convertOnSaveReviewURI(String resourceID) {
		if (resourceID == null || resourceID.length() == 0) {
			return "";
		} else {
			StringBuffer relative = new StringBuffer("../reviews/");
			relative.append(resourceID);
			return relative.toString();
		}
	}

	/**
	 * Applied to every loaded author and recipient id.
	 */
	private String convertOnLoadUserId(String userID) {
		return RepositoryUtil.getInstance().getShortUserId(userID);
	}
	/**
	 * Makes the user URL relative to the resource URL through RelativeUriUtil.deresolve, so saved
	 * recipients and authors are stored relative to the commented resource. Null or empty input
	 * gives an empty string.
	 */
	private String convertOnSaveUserId(String userUrl, String resourceUrl) {
				
		if (userUrl == null || userUrl.length() == 0) {
			return "";
		} else {
			URI baseUri = URI.createURI(resourceUrl);
			URI userUri = URI.createURI(userUrl);
			return RelativeUriUtil.deresolve(userUri, baseUri).toString();
		}
	}
	/**
	 * A URI ending in comments/42 is saved as "42", which convertOnLoadCommentURI later appends
	 * back onto the comments URL; null or empty input gives an empty string.
	 */
	private String convertOnSaveCommentURI(String commentURI) {
		if (commentURI == null || commentURI.length() == 0) {
			return "";
		} else {
			URI uri = URI.createURI(commentURI);
			//Only the last segment of the comment URI is stored
			return uri.lastSegment();
		}
	}

	private String convertOnLoadReviewURI(String resourceURI) {
		if (resourceURI == null || resourceURI.length() == 0) {
			return "";
		} else {
			URI uri = URI.createURI(resourceURI);
			return uri.lastSegment();
		}
	}

	/**
	 * Turns a saved id back into an absolute URI: "42" is appended as a segment to the
	 * repository's comments URL. Null or empty input becomes an empty string.
	 */
	private String convertOnLoadCommentURI(String commentURI, com.ibm.rdm.client.api.Repository repository) {
		if(commentURI == null || commentURI.length() == 0)
			return "";
		//Resolve the comment id against the repository's comments endpoint when a repository is known.
		if(repository == null)
			return commentURI;
		else{
			URI uri = URI.createURI(commentURI);
			URI commentsURI = URI.createURI(repository.getCommentsUrl());
			return commentsURI.appendSegment(uri.lastSegment()).toString();
		}
	}

	/**
	 * Builds a fresh entry for a new comment. Besides the fields that updateCommentEntry also
	 * writes, it sets an author. comment.priority must be non-null because its toString value is
	 * stored.
	 */
	private CommentEntry createCommentEntry(Comment comment, String resourceURI){
		CommentEntry commentEntry = new CommentEntry();
		
		Content entryContent = new Content();
		com.ibm.rdm.fronting.server.common.comment.Comment commentToCreate = new com.ibm.rdm.fronting.server.common.comment.Comment();
		entryContent.setComment(commentToCreate);
		
		// The stamp uses the pattern that populateCommentUsingEntry parses by default, so the two
		// stay in step.
		commentEntry.setUpdated(DateFormatUtil.format("EEE, dd MMM yyyy kk:mm:ss z", Calendar.getInstance().getTime()));
		commentToCreate.setLocationId(comment.getGroup().locationId);
		commentToCreate.setPriority(comment.priority.toString());
		
		commentToCreate.setParentComment(convertOnSaveCommentURI(comment.parentComment));
		commentToCreate.setRootComment(convertOnSaveCommentURI(comment.rootComment));
		commentToCreate.setIsResolved(String.valueOf(comment.isResolved));
		commentToCreate.setText(comment.text);
		commentToCreate.setReviewId(convertOnSaveReviewURI(comment.reviewId));
		commentToCreate.getResourceUri().add(convertOnSaveResourceURI(resourceURI));
		
		for (User user : comment.getToUsers()) {
			String userId = convertOnSaveUserId(user.getURL(), (getCommentGroup(comment)).resourceURI.toString());
			commentToCreate.getDirectedTo().add(userId);
		}
		
		Author author = new Author();
		author.setName(convertOnSaveUserId(comment.fromUser.getUserId(), (getCommentGroup(comment)).resourceURI.toString()));
		
		commentEntry.setContent(entryContent);
		commentEntry.setAuthor(author);
		commentEntry.setTitle(comment.title);
		
		return commentEntry;
	}
	
	/**
	 * Edits the fetched entry in place and returns the same object; unlike createCommentEntry, it
	 * does not touch the author.
	 */
	private CommentEntry updateCommentEntry(CommentEntry commentEntry, Comment comment, String resourceURI){
		
		Content entryContent = commentEntry.getContent();
		com.ibm.rdm.fronting.server.common.comment.Comment commentToUpdate = entryContent.getComment();
		
		commentEntry.setUpdated(DateFormatUtil.format("EEE, dd MMM yyyy kk:mm:ss z", Calendar.getInstance().getTime()));
		commentToUpdate.setLocationId(comment.getGroup().locationId);
		commentToUpdate.setPriority(comment.priority.toString());
		
		commentToUpdate.setParentComment(convertOnSaveCommentURI(comment.parentComment));
		commentToUpdate.setRootComment(convertOnSaveCommentURI(comment.rootComment));
		commentToUpdate.setIsResolved(String.valueOf(comment.isResolved));
		commentToUpdate.setText(comment.text);
		commentToUpdate.setReviewId(convertOnSaveReviewURI(comment.reviewId));
		// The resource and recipient lists are cleared before they are refilled; adding alone
		// would keep the server's old values beside the new ones.
		commentToUpdate.getResourceUri().clear();
		commentToUpdate.getResourceUri().add(convertOnSaveResourceURI(resourceURI));
		
		commentToUpdate.getDirectedTo().clear();
		
		for (User user : comment.getToUsers()) {
			String userId = convertOnSaveUserId(user.getURL(), resourceURI);
			commentToUpdate.getDirectedTo().add(userId);
		}
		commentEntry.setTitle(comment.title);
		
		return commentEntry;
	}
}
