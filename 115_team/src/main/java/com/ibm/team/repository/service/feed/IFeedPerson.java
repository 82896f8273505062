package com.ibm.team.repository.service.feed;

/**
 * The author or a contributor of an entry.
 */
public interface IFeedPerson {

    /**
     * Persons come from contributors through IFeedFactory.createPerson.
     */
    String getName();

    String getEmail();
}
