package com.ibm.team.repository.service.feed.internal;

/**
 * An element added to a feed (not to its entries), rendered in both feed formats.
 */
public interface IFeedAttribute {

    /**
     * @return the element in Atom form
     */
    String toAtom();

    /**
     * @return the element in RSS form
     */
    String toRSS();

    String getName();

    String getValue();
}
