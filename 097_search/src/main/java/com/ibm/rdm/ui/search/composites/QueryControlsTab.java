/*
 * Contract each tab implements for QueryControlsComposite: notifications for repository, project
 * and search state, shared text and clearing, and computeResults, which is called on the search
 * job's thread.
 */
package com.ibm.rdm.ui.search.composites;

import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;

interface QueryControlsTab {
    public static final int PAGE_SIZE = 100;

    public void repositoryUnset();

    void repositoryChanged();

    void projectChanged();

    void searchStarted();

    void searchFinished();

    String getMimeType();

    void setMainText(String text);

    void clearControls();

    void performSearch();

    ArtifactControlListEvent.SortBy adjustSortBy(ArtifactControlListEvent.SortBy sortBy);

    ArtifactControlListEvent.GroupBy adjustGroupBy(ArtifactControlListEvent.GroupBy groupBy);

    /**
     * query is a one-element out array; the caller reads query[0] after the call.
     */
    Results computeResults(ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy, Query[] query);

    boolean isFullText();

    void searchCancelled();

}
