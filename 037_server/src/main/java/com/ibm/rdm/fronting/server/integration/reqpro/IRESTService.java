/*
 * Submits an HTTP request with an optional string body and returns the response. FolderHandler
 * uses the two-argument form, passing null for GET and DELETE and an RDF/XML string for POST and
 * PUT.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IRESTService {
    
    HttpResponse submitREST(String contents, HttpRequest request, boolean cleanInputStream)
    	 		throws FileNotFoundException, IOException, URISyntaxException, JfsHttpException, HttpException;
    
    HttpResponse submitREST(String contents, HttpRequest request)
 		throws FileNotFoundException, IOException, URISyntaxException, JfsHttpException, HttpException;
    
}
