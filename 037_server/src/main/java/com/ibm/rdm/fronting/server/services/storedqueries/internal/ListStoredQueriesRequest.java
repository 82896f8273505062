/*
 * Renders a collection of stored queries, supplied at construction, as one RDF/XML response body.
 * The static create factory builds the command with the queries already loaded. execute adds each
 * query to a freshly initialised requirements model, turns the model's URIs absolute and writes
 * the bytes into the context's buffered response. validate does nothing, so no input is checked
 * before execute.
 */
package com.ibm.rdm.fronting.server.services.storedqueries.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.IHttpRepeatableContentProvider;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.model.StoredQueryModel;

import java.util.Collection;

public class ListStoredQueriesRequest extends RRSHttpCommandBase {

	private Collection<StoredQueryModel> storedQueries;
	
	protected ListStoredQueriesRequest(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService,
			Collection<StoredQueryModel> storedQueries) {
		super(context, domainService);
		this.storedQueries = storedQueries;
	}

	public static IRRSServiceCommand create(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService,
			Collection<StoredQueryModel> storedQueries) {
		
		return new ListStoredQueriesRequest(context, domainService, storedQueries);
	}
	
	@Override
	protected void execute() throws Exception {
		final IHttpRepeatableContentProvider responseBuffer = httpContext.getBufferedContentProvider();
		Model responseModel = RRMRequirements.initialiseRRMModel();
		// An empty collection still writes a body, built from the initialised model alone.
		for (StoredQueryModel storedQuery : this.storedQueries) {
			// The flag is false here, while the single-query GET passes true, so list entries and
			// a single query are appended differently.
			storedQuery.appendToModel(responseModel, false);
		}
		
		// Same call and base string as the single-query GET path, so both responses resolve URIs
		// the same way.
		final byte[] byteAry = RRMModelUtil.convertModelURIsToAbsolute((IInternalHttpServiceExecutionContext) context, "http://emptyAboutUrlWorkaround", responseModel);
		responseBuffer.setResponseBody(byteAry, HttpContentTypes.RdfXml.getMimeType());
	}
	
	@Override
	protected void validate() throws Exception {
	}
}
