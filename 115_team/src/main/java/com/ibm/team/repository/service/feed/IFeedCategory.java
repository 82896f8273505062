package com.ibm.team.repository.service.feed;

/**
 * A category of an entry.
 */
public interface IFeedCategory {

    /**
     * FeedCategory always writes the term; scheme and label are optional and written only when
     * set.
     */
    String getTerm();
}
