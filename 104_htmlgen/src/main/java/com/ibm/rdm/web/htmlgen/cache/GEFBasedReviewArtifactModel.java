/*
 * A GEF-based model that also records the start time of its review in milliseconds, so a cached
 * model can be compared against the review's current start time.
 */
package com.ibm.rdm.web.htmlgen.cache;

import com.ibm.rdm.ui.image.GraphicalViewerHandle;

import java.net.URL;

public class GEFBasedReviewArtifactModel extends GEFBasedArtifactModel {    

    private long reviewTimestamp;
    
    /**
     * Leaves reviewTimestamp at 0, so any later start time compares as newer until
     * setReviewTimestamp is called.
     */
    public GEFBasedReviewArtifactModel(URL artifactURL, String eTag, GraphicalViewerHandle graphicalViewerHandle) {
        super(artifactURL, eTag, graphicalViewerHandle);
    }

    public GEFBasedReviewArtifactModel(URL artifactURL, String eTag, GraphicalViewerHandle graphicalViewerHandle, long reviewTimestamp) {
        super(artifactURL, eTag, graphicalViewerHandle);
        this.reviewTimestamp = reviewTimestamp;
    }
    
    public long getReviewTimestamp() {
        return reviewTimestamp;
    }
    
    public void setReviewTimestamp(long reviewTimestamp) {
        this.reviewTimestamp = reviewTimestamp;
    }
}
