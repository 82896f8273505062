/*
 * Catalog entry for the recent-comments viewlet. Its constructor sets the id, message keys, image
 * paths and definition. WidgetEntry turns these into URLs and serves the definition from the
 * bundle path unchanged.
 */
package com.ibm.rdm.web.viewlet.internal;

public class RecentCommentsEntry extends WidgetEntry
{
	public RecentCommentsEntry (String urlRoot)
	{
		super(urlRoot);
		this.id = "com.ibm.rdm.web.viewlet.RecentComments";

		this.descriptionMsgKey = "page.recentCommentsDescription";
		this.titleMsgKey = "page.recenetComments";

		this.iconPath = "/graphics/MyProjects/icons/obj16/comments.gif";
		this.previewPath = "/graphics/MyProjects/images/v3/comments/preview.png";
		this.thumbnailPath = "/graphics/MyProjects/images/v3/comments/thumbnail.png";

		this.definitionPath = "/RecentCommentsDefinition.json";
	}
}
