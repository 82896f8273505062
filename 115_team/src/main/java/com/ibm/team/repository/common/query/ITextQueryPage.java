package com.ibm.team.repository.common.query;

import java.util.List;

/**
 * A page of a text search's results.
 */
public interface ITextQueryPage extends IQueryPage {

    /** The results on this page, best first. */
    List getScoredResults();
}
