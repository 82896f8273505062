/*
 * Catalog entry for the reviews viewlet. Its constructor fills the fields that WidgetEntry reads.
 * The definition is served from the bundle path, not rewritten by ViewletService.
 */
package com.ibm.rdm.web.viewlet.internal;

public class MyReviewsEntry extends WidgetEntry
{
	public MyReviewsEntry (String urlRoot)
	{
		super(urlRoot);
		this.id = "com.ibm.rdm.web.viewlet.MyReviews";

		this.descriptionMsgKey = "page.reviewsDescription";
		this.titleMsgKey = "page.myReviews";

		this.iconPath = "/graphics/MyProjects/icons/obj16/reviews.gif";
		this.previewPath = "/graphics/MyProjects/images/v3/reviews/preview.png";
		this.thumbnailPath = "/graphics/MyProjects/images/v3/reviews/thumbnail.png";

		this.definitionPath = "/MyReviewsDefinition.json";
	}
}
