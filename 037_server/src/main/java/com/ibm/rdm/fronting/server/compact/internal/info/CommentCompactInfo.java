/*
 * Loads a comment for compact rendering by running the comments service in-process and reading the
 * first entry it returns. After the superclass initialize, the comment's text becomes the
 * description, the resources it is on are resolved against the comment URI and summarised, and its
 * author, age and recipients are gathered into CommentParties. When the service returns no entries
 * or the entry has no comment, these fields keep their earlier values, which for
 * commentedOnResources and commentParties means null.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.comment.Content;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.comments.internal.CommentsServiceInternal;
import com.ibm.rdm.fronting.server.util.InternalContextUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;

public class CommentCompactInfo extends ResourceCompactInfo {

    protected static final String COMMENT_IMG = "comment.gif";

    private List<ResourceSummary> commentedOnResources;

    private CommentParties commentParties;

    public String getIconName() {
        return COMMENT_IMG;
    }

    @Override
    public String getCompactTitle() {
        return title;
    }

    @Override
    public void initialize(boolean summaryOnly, boolean large, String uri, Model resourceGraph,
            IInternalHttpServiceExecutionContext c, String contentType) throws Exception {

        super.initialize(summaryOnly, large, uri, resourceGraph, c, contentType);

        // Runs after super.initialize; the steps below read getContributor(), getModified() and
        // the inherited uri field, not the method's own arguments.
        CommentEntry commentEntry = loadComment(c);

        if (commentEntry != null) {
            Content content = commentEntry.getContent();
            Comment comment = content.getComment();
            
            if (comment != null) {

                description = comment.getText();

                // Relative resource URIs in the comment are resolved against the uri argument
                // before their summaries are built.
                commentedOnResources = buildCommentOn(c, uri, comment.getResourceUri());

                commentParties = new CommentParties(c, getContributor(), getModified(), comment.getDirectedTo());
            }
        }
    }

    /**
     * Build the list of resources the comment is on.
     */

    protected List<ResourceSummary> buildCommentOn(IInternalHttpServiceExecutionContext c, String baseUri,
            List<String> resources) throws Exception {

        // convert all the comment URIs to absolute URIs

        List<String> absoluteResources = new ArrayList<String>();

        // Resolves each entry separately, so the result keeps the order of resources; a null
        // resources list throws here.
        for (String resource : resources) {
            absoluteResources.add(RelativeUriUtil.resolveRelativeUri(baseUri, resource));
        }
        return buildResourceSummaryList(c, absoluteResources);
    }

    /**
     * Joins the Atom namespace URL and "#title" into one identifier string.
     */
    public String getElementNameRepresentingCompactTitle() {
        return XmlNamespaces.Atom.getURL() + "#" + "title";
    }

    public List<ResourceSummary> getCommentedOnResources() {

        return commentedOnResources;
    }

    public CommentParties getCommentParties() {
        return commentParties;
    }

    private CommentEntry loadComment(IInternalHttpServiceExecutionContext c) throws Exception {

        // Derives a GET context for this comment's URI from the caller's context, so
        // CommentsServiceInternal can be called directly and its response read from
        // commentContext.
        IInternalHttpServiceExecutionContext commentContext = InternalContextUtil.createContext(c,
                HttpConstants.HttpMethod.GET, uri);

        new CommentsServiceInternal().doGetInternal(commentContext);

        HttpResponse service_response = commentContext.getResponse();

        try {

            InputStream is = service_response.getEntity().getContent();
            List<CommentEntry> entries = RecentFeedsUtil.deserializeCommentEntries(is);
            // A null or empty result gives null, which initialize treats as no comment; when there
            // are several entries, only the first is used.
            if (entries == null || entries.size() == 0) {
                return null;
            } else {
                return entries.get(0);
            }
        } finally {
            // Runs even when reading or parsing fails, so the response is finalized on every path.
            HttpResponseUtil.finalize(service_response);
        }
    }
}
