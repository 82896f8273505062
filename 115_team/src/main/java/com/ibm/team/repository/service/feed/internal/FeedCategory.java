/*
 * An immutable category that writes itself as an Atom or RSS category element, quoting every value
 * through FeedUtils.
 */
package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.repository.service.feed.IFeedCategory;

/**
 * A category of an entry: its term, and optionally the scheme the term belongs to and a label.
 */
public class FeedCategory implements IFeedCategory {

    private final String term;

    /**
     * May be null; in that case neither format writes a scheme or domain attribute.
     */
    private final String scheme;

    private final String label;

    public FeedCategory(String term, String scheme, String label) {
        this.term = term;
        this.scheme = scheme;
        this.label = label;
    }

    public String getTerm() {
        return this.term;
    }

    /**
     * Atom form: the term attribute is always written, while scheme and label are written only
     * when they are non-null. For example, term a and scheme s give a self-closing element with
     * term and scheme attributes but no label attribute.
     */
    String toAtom() {
        StringBuilder b = new StringBuilder("<category term=\"").append(FeedUtils.quote(this.term)).append('"'); //$NON-NLS-1$
        if (this.scheme != null) {
            b.append(" scheme=\"").append(FeedUtils.quote(this.scheme)).append('"'); //$NON-NLS-1$
        }
        if (this.label != null) {
            b.append(" label=\"").append(FeedUtils.quote(this.label)).append('"'); //$NON-NLS-1$
        }
        return b.append("/>").toString(); //$NON-NLS-1$
    }

    /**
     * RSS form drops the label entirely: the scheme becomes the domain attribute and the term
     * becomes the element's text.
     */
    String toRSS() {
        StringBuilder b = new StringBuilder("<category"); //$NON-NLS-1$
        if (this.scheme != null) {
            b.append(" domain=\"").append(FeedUtils.quote(this.scheme)).append('"'); //$NON-NLS-1$
        }
        return b.append('>').append(FeedUtils.quote(this.term)).append("</category>").toString(); //$NON-NLS-1$
    }
}
