/*
 * Declares the two feed operations: adding a comment to a resource's comments feed and returning
 * the comment's number, and removing a comment from every feed that lists it.
 */
package com.ibm.rdm.fronting.server.services.comments;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;

public interface ICommentsFeedHelper {
	
	public int createOrUpdateResourceCommentsFeed(String commentURL, IInternalHttpServiceExecutionContext context, ProjectContext projContext, String resourceUrl)throws Exception;
	
	public void deleteCommentFromAllCommentsFeeds(String commentUrl,IInternalHttpServiceExecutionContext context, ProjectContext projContext)throws Exception;
}
