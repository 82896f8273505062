/*
 * Builds a menu holding one email action addressed to a comment's author or to a given user. The
 * action comes from adapting the user's project repository to IEmailProvider, and the menu stays
 * empty when the user has no project or no adapter exists. For a comment, getEntries adds one link
 * entry titled with the comment.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.actions.EmailEntry;
import com.ibm.rdm.ui.actions.IEmailProvider;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.osgi.util.NLS;

class UserActionMenu extends MenuManager {
	
	/**
	 * Placeholders: {0} is the repository base URL, {1} the encoded artifact URI and {2} the
	 * encoded comment URL.
	 */
	private final static String OPEN_COMMENT_WEB_URL = "{0}web/rrc#action=com.ibm.rdm.web.pages.showArtifact&artifactURI={1}&commentURI={2}";
	
	Comment comment;
	private String resourceUri;
	
	public UserActionMenu(Comment comment, String resourceUri) {
		this(comment, resourceUri, comment.fromUser, comment.title);
	}
	
	public UserActionMenu(Comment comment, String resourceUri, User to, String subject) {
		super("UserActionMenu");
		this.comment = comment;
		this.resourceUri = resourceUri;
		
		IEmailProvider action  = null;
		if (to.getProject() != null) {
			action = Platform.getAdapterManager().getAdapter(to
																.getProject()
																.getRepository(), IEmailProvider.class);
		}
		
		if(action != null) {
			action.setEntries(getEntries());			
			action.setSubject(comment.title);
			action.addToUser(to);
			action.setEntries(getEntries());
			add(action);
		}
	}
	
	private List<EmailEntry> getEntries() {
		List<EmailEntry> entries = new ArrayList<EmailEntry>();
		if(comment!=null)
		{
			try {
				String urlString = comment.commentURL;
				
				if (resourceUri!=null) {
					//When here in resource context (Artifact/Req), then we should open the comment in RRC
					Repository repo = RepositoryList.getInstance().findRepositoryForResource(urlString);
					if(repo!=null)
					{
						String resourceUrl = DocumentUtil.trimRRCParameters(URI.createURI(resourceUri)).toString();
						resourceUrl = java.net.URLEncoder.encode(resourceUrl, "UTF-8");
						// Turns an encoded "?revision=" into a literal "&" followed by the
						// still-encoded "revision=", e.g. "...%3Frevision%3D5" becomes
						// "...&revision%3D5".
						resourceUrl = resourceUrl.replaceAll("%3Frevision%3D", "&revision%3D");
						urlString =NLS.bind(OPEN_COMMENT_WEB_URL , new String[] {repo.getJFSRepository().getUrlString(),
								resourceUrl, java.net.URLEncoder.encode(comment.commentURL, "UTF-8")});
					}
					
				}
				
				// A malformed URL or an encoding failure is logged, and the list is returned
				// empty.
				URL commentURL = new URL(urlString);
				entries.add(new EmailEntry(comment.title, commentURL));
			} catch (MalformedURLException e) {
				RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e);
			} catch (UnsupportedEncodingException e) {
				RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e);
			}
		}
		return entries;
	}
	
	/**
	 * Builds a menu with no comment entry; it returns early, leaving the menu empty, when no email
	 * action can be obtained.
	 */
	public UserActionMenu(User user, String title) {
		super("UserActionMenu");
		if (user.getProject() == null) {
			return;
		}
		IEmailProvider action = Platform.getAdapterManager().getAdapter(user
			.getProject()
			.getRepository(), IEmailProvider.class);
		if (action == null) {
			return;
		}
		
		action.setSubject(title);
		action.addToUser(user);
		add(action);
	}	

}
