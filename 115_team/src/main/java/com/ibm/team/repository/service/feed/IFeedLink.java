package com.ibm.team.repository.service.feed;

/**
 * A link of a feed or entry.
 */
public interface IFeedLink {

    /**
     * The link target as given to IFeedFactory.createLink.
     */
    String getHref();
}
