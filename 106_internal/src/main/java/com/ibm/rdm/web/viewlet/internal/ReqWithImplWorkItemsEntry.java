/*
 * Catalog entry for the requirements-tracing viewlet. Its definition is routed through
 * ViewletService, which fills in localized labels for the collection, link type, status and
 * test-result options.
 */
package com.ibm.rdm.web.viewlet.internal;

public class ReqWithImplWorkItemsEntry extends WidgetEntry
{
	public ReqWithImplWorkItemsEntry (String urlRoot)
	{
		super(urlRoot);
		this.id = "com.ibm.rdm.web.viewlet.ReqWithImplWorkItems";

		this.descriptionMsgKey = "page.reqWithImplWorkItemsDescription";
		this.titleMsgKey = "page.requirementsTracing";

		this.iconPath = "/graphics/MyProjects/icons/obj16/requirements.gif";
		this.previewPath = "/graphics/MyProjects/images/v3/tracing/preview.png";
		this.thumbnailPath = "/graphics/MyProjects/images/v3/tracing/thumbnail.png";

		this.definitionPath = "/ReqWithImplWorkItemsDefinition.json";
	}
}
