package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.service.feed.IFeedText;

/**
 * A text rendered as an element of the given name.
 */
public class FeedText implements IFeedText {

    private final String text;

    private final Type type;

    public FeedText(String text) {
        this(text, Type.TEXT);
    }

    public FeedText(String text, Type type) {
        this.text = text;
        this.type = type == null ? Type.TEXT : type;
    }

    public String getText() {
        return this.text;
    }

    public Type getType() {
        return this.type;
    }

    /**
     * @return <code>&lt;name type="text|html"&gt;text&lt;/name&gt;</code>
     */
    String toAtom(String elementName) {
        return "<" + elementName + " type=\"" + (this.type == Type.HTML ? "html" : "text") + "\">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            + FeedUtils.quote(this.text) + "</" + elementName + ">"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @return <code>&lt;name&gt;text&lt;/name&gt;</code>
     */
    String toRSS(String elementName) {
        return "<" + elementName + ">" + FeedUtils.quote(this.text) + "</" + elementName + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * @return an object with the text under the given key
     */
    JSONObject toActivityStream(String key) {
        JSONObject result = new JSONObject();
        result.put(key, this.text == null ? "" : this.text); //$NON-NLS-1$
        return result;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
