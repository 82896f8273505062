/*
 * Fetches content type handler registrations from the JFS query endpoint with a SPARQL SELECT. It
 * keeps them in one static list shared by all callers and requests. The first call that finds the
 * list empty runs the query, passing the incoming request to the HTTP wrapper, and fills the list.
 * Later calls return that same list object without contacting the server.
 */
package com.ibm.rdm.fronting.server.services.internal;

import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.ArrayList;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Loads and caches the content type handlers registered in the JFS query store.
 */
public class ContentTypeHandlerInternal {

  private static ArrayList<ContentTypeHandler> contentTypeHandlers = new ArrayList<ContentTypeHandler>();

  public static ArrayList<ContentTypeHandler> getContentTypeHandlers(IInternalHttpServiceExecutionContext context)
      throws Exception {

    // An empty list counts as not loaded, so if the query returns no rows, each later call queries
    // again.
    if (contentTypeHandlers != null && !contentTypeHandlers.isEmpty()) {
      return contentTypeHandlers;
    }
    // Each row binds source, target and handlerService. The selected ?uri variable is not read
    // below.
    String queryString = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
      "PREFIX rrmcth: <http://www.ibm.com/xmlns/rrm/1.0/contenttypehandler>\n" +
      "\n" +
      "SELECT ?uri ?source ?target ?handlerService\n" +
      "WHERE { ?uri rdf:type rrmcth:ContentTypeHandler; " +
      "rrmcth:sourceContentType ?source; rrmcth:targetContentType ?target; rrmcth:handlerServiceURL ?handlerService }";

    IHttpClientWrapperService httpClient = context
      .getService(IHttpClientWrapperService.class);
    HttpResponse queryResponse = null;
    try {
      HttpRequest incomingRequest = context.getRequest();
      queryResponse = httpClient.query(Config.getInstance().getJFSQueryUrl(), queryString, incomingRequest);
      QueryResultsParser qp = new QueryResultsParser(queryResponse.getEntity().getContent());
      QueryResults queryResults = qp.getQueryResults();

      // Each result row becomes one handler, built from the literal content of its three bindings
      // and appended in result order.
      for (Result result : queryResults.getResults()) {
        ContentTypeHandler contentTypeHandler = new ContentTypeHandler();
        contentTypeHandler.setSourceContentType(result.getBindingByName("source").getLiteral().getContent());
        contentTypeHandler.setTargetContentType(result.getBindingByName("target").getLiteral().getContent());
        contentTypeHandler.setHandlerService(result.getBindingByName("handlerService").getLiteral().getContent());
        contentTypeHandlers.add(contentTypeHandler);
      }
    } finally {
      // The response is released even when parsing throws. It is null here only if the query call
      // itself threw.
      if (queryResponse != null) {
        httpClient.finalizeResponse(queryResponse);
      }
    }
    return contentTypeHandlers;
  }
}
