/*
 * Describes a publish/reporting task that holds its request URL and, once setDocument is called,
 * the result DOM. toResource adds to the base task's RDF model. If a document is present, it flags
 * the task as an ETL task and stores the serialized document, starting at "<ds:dataSource", as the
 * response feed. Each property is added only when it is not already present.
 */
package com.ibm.rdm.fronting.server.rrs.publish.utils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.jena.core.RRMTaskReport;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PublishServiceUtil;
import com.ibm.rdm.fronting.server.rrs.publish.internal.URLDisector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public abstract class ETLTask extends Task {
	
	private static final Log _logger = LogFactory.getLog(ETLTask.class);
	private Document document = null;
	private URLDisector requestUrl;

	public ETLTask(URLDisector requestUrl) {
		this.requestUrl = requestUrl;
	}
	
	public String getName() {
		return "Publish/reporting task";
	}
	
	public String getComment() {
		// The task comment is the request URL's query string.
		return requestUrl.getQuery();
	}
	
	@Override
	protected Model toResource(String taskUri) {
		Model model = super.toResource(taskUri);
		
		// Before setDocument is called, the base model is returned without the ETL properties.
		if (document == null) 
			return model;
		
		try {
			Resource taskResource = model.getResource(taskUri);

			if (!taskResource.hasProperty(RRMTaskReport.etlTask)) {
				taskResource.addProperty(RRMTaskReport.etlTask, model.createLiteral(Boolean.TRUE.toString()));	
			}
			
			String resultDocument = PublishServiceUtil.domToString(document);
			if (!taskResource.hasProperty(RRMTaskReport.responseFeed)) {
				// The substring drops everything before the first "<ds:dataSource", such as an XML
				// declaration.
				taskResource.addProperty(RRMTaskReport.responseFeed, model.createLiteral(resultDocument.substring(resultDocument.indexOf("<ds:dataSource")), true));
			}
		
		} catch (UnsupportedOperationException e) {
			// Only UnsupportedOperationException is caught here, and the model built so far is
			// still returned.
			_logger.error("Exception while serializing request result ", e); //$NON-NLS-1$
		}
		
		return model;
	}
	
	

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}
}
