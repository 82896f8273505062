/*
 * Publishes document resources. It declares the document namespace prefix and renders each
 * resource at /resources/resource as text content.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import org.w3c.dom.Document;

public   class PubDocuments extends PubResourceBase{
	@Override
	public void addMoreNameSpaces(PubElement datasource) {
    	datasource.addAttribute("xmlns:document", "http://galbenia.net/xmlns/alm/rm/document/v0.1");
	}
	@Override
	public void doContent(PubElement artifact,
			PubResourceContext context, int index,Document srcDom,String resourceId,String projectArea) throws Exception{
        createDiv(srcDom,PubType._TEXT,index,"/resources/resource");
        // Titles use the prefix "h" and content the prefix "text", while the div tag and class
        // both come from the lowercased TEXT singular name; the div itself is created from _TEXT
        // just above.
        PubResourceBase.doContent(context, //context,
	                              artifact,
	                              index,//index,
	                              srcDom,
	                              "h",//resourceTitlePrefix,
	                              "text",//resourceContentPrefix,
	                              "/resources/resource",
	                              PubType.TEXT.singular.toLowerCase(),//divTag,
	                              PubType.TEXT.singular.toLowerCase(),//divClass,
	                              resourceId,
	                              projectArea
	                              );
	}
}
