/*
 * Declares comment helpers that work on feed RDF as text: building a new feed for a resource and
 * comment, adding or removing a comment given the counter and count read from the feed, mapping a
 * resource URL to its feed location, plus other comment lookups and mail notification.
 * CommentsFeedHelper calls the first four.
 */
package com.ibm.rdm.fronting.server.services.comments;

import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public interface ICommentsHelper {
    
    public String generateCommentFeedRDF(String resourceUrl, String commentUri);
    
    public String addcommentsToCommentFeedRDF(String feedContent, String resourceContextUrl, String commentUrl, int commentNumber, int commentsCount);
    
    public String removeCommentFromCommentFeedRDF(String feedContent, String commentUrl, int commentsCount);
    
    public String getLocationForCommentsFeed(String resourceUrl);
    
    public String getLocationOfRequestedCommentUri(String resourceUrl, String commentUrl, IInternalHttpServiceExecutionContext context);
    
    public String getCommentsForResource(String resourceUrl, IHttpClientWrapperService httpClient, IInternalHttpServiceExecutionContext context)throws Exception;
        
    public void sendMailNotification(IInternalHttpServiceExecutionContext context, byte[] rdfContent, boolean isBegin)throws Exception;

}
