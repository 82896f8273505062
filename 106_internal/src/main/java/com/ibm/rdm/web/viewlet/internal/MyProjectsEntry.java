/*
 * Catalog entry for the my-projects viewlet. Its constructor sets every field that WidgetEntry
 * reads. WidgetEntry prefixes the image paths, and because this definition has no placeholders it
 * is served straight from the bundle path.
 */
package com.ibm.rdm.web.viewlet.internal;

public class MyProjectsEntry extends WidgetEntry
{
	public MyProjectsEntry (String urlRoot)
	{
		super(urlRoot);
		this.id = "com.ibm.rdm.web.viewlet.MyProjects";

		this.descriptionMsgKey = "page.myRequirementsProjectsDescription";
		this.titleMsgKey = "page.myRequirementsProjects";

		this.iconPath = "/graphics/MyProjects/icons/obj16/rrc-project-viewlet.gif";
		this.previewPath = "/graphics/MyProjects/images/v3/myprojects/preview.png";
		this.thumbnailPath = "/graphics/MyProjects/images/v3/myprojects/thumbnail.png";

		this.definitionPath = "/MyProjectsDefinition.json";
	}
}
