package com.ibm.rdm.fronting.server.services.sync.internal;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Sends REST requests to the server held by the sync connection.
 */
public interface IRqRESTJazz {

   /**
    * Sends a REST query to the server contained within the sync connection
    * 
    * @param relativeURL The URL relative to the context provided in the connection
    * @param request The method to execute against the server
    * @param login Whether to log in
    * @return The result
    * @throws RqException
    */
   public HttpResponse submitREST(String relativeURL, HttpRequest request, boolean login)
		 throws RqException;

   /**
    * Overload without the login flag.
    */
   public HttpResponse submitREST(String relativeURL, HttpRequest request)
		 throws RqException;
}
