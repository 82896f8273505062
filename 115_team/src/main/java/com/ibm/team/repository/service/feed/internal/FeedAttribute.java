package com.ibm.team.repository.service.feed.internal;

/**
 * A feed level element with a text value: <code>&lt;name&gt;value&lt;/name&gt;</code> in both feed formats.
 */
class FeedAttribute implements IFeedAttribute {

    private final String name;
    private final String value;

    FeedAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The value is quoted but the name is written as is, so it must be a valid element name. For
     * example, name "ttl" with value "60" gives <ttl>60</ttl>.
     */
    public String toAtom() {
        return "<" + name + ">" + FeedUtils.quote(value) + "</" + name + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Atom and RSS use identical markup for these elements.
     */
    public String toRSS() {
        return toAtom();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
