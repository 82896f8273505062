/*
 * Gives the collection-review banner a start-review operation whose two hooks are replaced:
 * artifact revisions load through a collection-specific operation, and no artifacts are ever
 * reported as changed.
 */
package com.ibm.rdm.review.ui.editor.collection;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.editor.ManageReviewSectionBanner;
import com.ibm.rdm.review.ui.editor.ReviewSection;
import com.ibm.rdm.review.ui.editor.banner.LoadArtifactRevisionsOperation;
import com.ibm.rdm.review.ui.editor.banner.StartReviewOperation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ResourceManager;

public class ManageCollectionReviewSectionBanner extends ManageReviewSectionBanner {

  public ManageCollectionReviewSectionBanner(ReviewSection parent,
      ClientSideReview review, ResourceManager resourceManager,
      boolean editable, boolean expandable) {
    super(parent, review, resourceManager, editable, expandable);
  }

  @Override
  protected StartReviewOperation getStartReviewOperation(
      boolean restart) {
    // The anonymous subclass reaches the banner's editor and review through the qualified outer
    // this, and reads restart from the operation itself.
    return new StartReviewOperation(getEditor(), getReview(), restart) {

      @Override
      protected LoadArtifactRevisionsOperation getLoadArtifactsOperation() {
        // The third argument is true only when this start is not a restart, and the fourth is
        // always false.
        return new LoadCollectionRevisionsOperation(ManageCollectionReviewSectionBanner.this.getEditor(),
            ManageCollectionReviewSectionBanner.this.getReview(), !this.restart, false);
      }
      @Override
      protected List<Entry> getChangedArtifacts() {
        // A new empty list each call, so the start operation sees no changed artifacts for a
        // collection review.
        return new ArrayList<Entry>();
      }
    };
  }
}
