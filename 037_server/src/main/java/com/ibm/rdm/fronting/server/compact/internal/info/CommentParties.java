/*
 * Gathers who wrote a comment, how long ago, and who it is directed to. Each value is computed
 * once in the constructor and only read through getters afterwards. The author comes from
 * UserDataLoader, the age from DateDifference, and the recipients from
 * UserDataLoader.buildUserList.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.compact.internal.loader.UserDataLoader;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentParties extends CompactInfoBean {

    private UserDetails fromUser;

    private String timeAgo;

    private String directedTo;

    public CommentParties(IInternalHttpServiceExecutionContext c, String from, Date modified, List<String> directedTo)
            throws Exception {

        this.fromUser = UserDataLoader.getInstance().load(c, from);

        this.timeAgo = buildTimeAgo(modified);

        this.directedTo = buildDirectedTo(c, directedTo);

    }

    /**
     * A null list gives ""; otherwise the text starts with " to " and the users are joined by ",
     * ", so it can be appended after other text.
     */
    protected String buildDirectedTo(IInternalHttpServiceExecutionContext c, List<String> directedTo) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (directedTo != null) {
            sb.append(" to ").append(UserDataLoader.buildUserList(c, directedTo, ", "));

        }
        return sb.toString();
    }

    /**
     * Adds a leading space to the DateDifference text so it can be appended directly to preceding
     * text.
     */
    protected String buildTimeAgo(Date date) {
        return new StringBuilder().append(" ").append(DateDifference.diff(date)).toString();
    }

    /**
     * Resolves each relative URI against baseUri in list order, then summarises them all against
     * one baseline through buildResourceSummaryList.
     */
    protected List<ResourceSummary> buildCommentOn(IInternalHttpServiceExecutionContext c, String baseUri,
            List<String> resources) throws Exception {

        // convert all the comment URIs to absolute URIs

        List<String> absoluteResources = new ArrayList<String>();

        for (String resource : resources) {
            absoluteResources.add(RelativeUriUtil.resolveRelativeUri(baseUri, resource));
        }
        return buildResourceSummaryList(c, absoluteResources);
    }

    public UserDetails getFromUser() {
        return fromUser;
    }

    public String getTimeAgo() {
        return timeAgo;
    }

    public String getDirectedTo() {
        return directedTo;
    }
    
    
}
