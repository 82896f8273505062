package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.UUID;

/**
 * One page of a query's results. A page with a token can be followed by the next page.
 */
public interface IQueryPage {

    /** The token that names the result on the server, or null when no page follows. */
    UUID getToken();

    /** The position of the first result of this page. */
    int getStartPosition();

    /** The number of results on this page. */
    int getSize();

    /** The number of results of the whole query. */
    int getResultSize();

    /** The position of the first result of the next page. */
    int getNextStartPosition();

    /** Whether a page follows this one. */
    boolean hasNext();
}
