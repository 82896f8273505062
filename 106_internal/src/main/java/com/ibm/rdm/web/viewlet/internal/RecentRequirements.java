/*
 * Catalog entry for the recent-requirements viewlet. Its definition is one of three that
 * WidgetEntry.getWidgetUri routes through ViewletService, where the placeholders are replaced with
 * localized preference labels.
 */
package com.ibm.rdm.web.viewlet.internal;

public class RecentRequirements extends WidgetEntry
{
	public RecentRequirements (String urlRoot)
	{
		super(urlRoot);
		this.id = "com.ibm.rdm.web.viewlet.RecentRequirements";

		this.descriptionMsgKey = "page.requirementsDescription";
		this.titleMsgKey = "page.recentChanges";

		this.iconPath = "/graphics/MyProjects/icons/obj16/requirements.gif";
		this.previewPath = "/graphics/MyProjects/images/v3/recentchanges/preview.png";
		this.thumbnailPath = "/graphics/MyProjects/images/v3/recentchanges/thumbnail.png";

		this.definitionPath = "/RecentRequirementsDefinition.json";
	}
}
