/*
 * Publishes actor resources. It declares the actor namespace prefix on the datasource element. It
 * renders each resource at /resources/resource by first preparing a div for it and then running
 * the shared content pass with actor-named prefixes.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import org.w3c.dom.Document;

public class  PubActors extends PubResourceBase {

	@Override
	public void addMoreNameSpaces(PubElement datasource) {
    	datasource.addAttribute("xmlns:actor", "http://galbenia.net/xmlns/alm/rm/actor/v0.1");
	}
	@Override
	public void doContent(PubElement artifact,
			PubResourceContext context, int index,Document srcDom,String resourceId,String projectArea) throws Exception{
        // Runs before the shared doContent call so that the div for this index already exists in
        // the source DOM.
        createDiv(srcDom,PubType.ACTOR,index,"/resources/resource");
        PubResourceBase.doContent(context, //context,
	                              artifact,
	                              index,//index,
	                              srcDom,
	                              PubType.ACTOR.singular.toLowerCase(),//resourceTitlePrefix,
	                              PubType.ACTOR.singular.toLowerCase(),//resourceContentPrefix,
	                              "/resources/resource",
	                              PubType.ACTOR.singular.toLowerCase(),//divTag,
	                              PubType.ACTOR.singular.toLowerCase(),//divClass,
	                              resourceId,
	                              projectArea
	                              );
	}
}
