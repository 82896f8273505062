/*
 * Builds the collection-review variant of the manage-review section. The superclass calls its two
 * factory methods: one makes the body composite and one makes the header banner. Both are bound to
 * the same review and resource manager.
 */
package com.ibm.rdm.review.ui.editor.collection;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.editor.ManageReviewSection;
import com.ibm.rdm.review.ui.editor.ReviewComposite;
import com.ibm.rdm.review.ui.editor.ReviewSectionBanner;
import com.ibm.rdm.review.ui.util.ReviewUtil;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Composite;

public class ManageCollectionReviewSection extends ManageReviewSection {

  public ManageCollectionReviewSection(Composite parent,
      ClientSideReview review, boolean isEditable,
      ResourceManager resourceManager, boolean expandable) {
    super(parent, review, isEditable, resourceManager, expandable);
  }

  @Override
  protected ReviewComposite createContent() {
    return new ManageCollectionReviewComposite(this, getReview(), isEditable(), getResourceManager());
  }

  @Override
  protected ReviewSectionBanner createBanner() {
    // Whether the current user may manage the review is worked out once, when the banner is built,
    // and is passed as the banner's editable flag.
    boolean canManage = ReviewUtil.canCurrentUserManageReview(getReview());
    return new ManageCollectionReviewSectionBanner(this, getReview(), getResourceManager(), canManage, isExpandable());
  }

}
