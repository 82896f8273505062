package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.service.feed.IFeedLink;

/**
 * A link, rendered as the link element of a feed or entry.
 */
public class FeedLink implements IFeedLink {

    private final String href;

    public FeedLink(String href) {
        this.href = href;
    }

    public String getHref() {
        return this.href;
    }

    String toAtom() {
        return "<link href=\"" + FeedUtils.quote(this.href) + "\"/>"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    String toRSS() {
        return "<link>" + FeedUtils.quote(this.href) + "</link>"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @return an object with the link under the given key
     */
    JSONObject toActivityStream(String key) {
        JSONObject result = new JSONObject();
        result.put(key, this.href == null ? "" : this.href); //$NON-NLS-1$
        return result;
    }
}
