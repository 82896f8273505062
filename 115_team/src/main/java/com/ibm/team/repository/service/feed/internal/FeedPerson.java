package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorDetails;
import com.ibm.team.repository.service.feed.IFeedPerson;

/**
 * A person of a feed (author or contributor of an entry), made from a contributor.
 */
public class FeedPerson implements IFeedPerson {

    private final String name;

    private final String email;

    private final String userId;

    public FeedPerson(FeedFactory factory, Contributor contributor) {
        this.name = contributor.getName();
        this.email = contributor.getEmailAddress();
        this.userId = contributor.getUserId();
    }

    /**
     * The details (photo...) add nothing to the rendered person.
     */
    public FeedPerson(FeedFactory factory, Contributor contributor, ContributorDetails details) {
        this(factory, contributor);
    }

    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    /**
     * @return <code>&lt;name&gt;&lt;name&gt;...&lt;/name&gt;&lt;email&gt;...&lt;/email&gt;&lt;/name&gt;</code>
     */
    String toAtom(String elementName) {
        StringBuilder b = new StringBuilder("<").append(elementName).append('>'); //$NON-NLS-1$
        b.append("<name>").append(FeedUtils.quote(this.name)).append("</name>"); //$NON-NLS-1$ //$NON-NLS-2$
        if (this.email != null && this.email.length() > 0) {
            b.append("<email>").append(FeedUtils.quote(this.email)).append("</email>"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return b.append("</").append(elementName).append('>').toString(); //$NON-NLS-1$
    }

    /**
     * @return the RSS form "email (name)" as the element's text
     */
    String toRSS(String elementName) {
        String text = this.email == null || this.email.length() == 0 ? this.name : this.email + " (" + this.name + ')'; //$NON-NLS-1$
        return "<" + elementName + ">" + FeedUtils.quote(text) + "</" + elementName + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * @return the person as an activity stream object
     */
    JSONObject toActivityStream() {
        JSONObject result = new JSONObject();
        result.put("objectType", "person"); //$NON-NLS-1$ //$NON-NLS-2$
        result.put("displayName", this.name == null ? "" : this.name); //$NON-NLS-1$ //$NON-NLS-2$
        if (this.userId != null) {
            result.put("id", this.userId); //$NON-NLS-1$
        }
        if (this.email != null) {
            result.put("email", this.email); //$NON-NLS-1$
        }
        return result;
    }
}
