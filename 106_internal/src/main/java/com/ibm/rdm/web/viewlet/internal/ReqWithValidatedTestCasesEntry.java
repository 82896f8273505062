/*
 * Catalog entry for the validated-test-cases viewlet. No thumbnailPath is set, so getThumbnail
 * returns null, and the definition is served from the bundle path without placeholder
 * substitution.
 */
package com.ibm.rdm.web.viewlet.internal;

public class ReqWithValidatedTestCasesEntry extends WidgetEntry
{
	public ReqWithValidatedTestCasesEntry (String urlRoot)
	{
		super(urlRoot);

		this.id = "com.ibm.rdm.web.viewlet.ReqWithValidatedTestCases";

		this.descriptionMsgKey = "page.reqWithValidatedTestCasesDescription";
		this.titleMsgKey = "page.reqWithValidatedTestCases";

		this.iconPath = "/graphics/MyProjects/icons/obj16/requirements.gif";
		this.previewPath = "/graphics/MyProjects/images/preview-rqmts-tescases-rrc.png";

		this.definitionPath = "/ReqWithValidatedTestCasesDefinition.json";
	}
}
