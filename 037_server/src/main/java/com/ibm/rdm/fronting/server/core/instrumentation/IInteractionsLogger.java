package com.ibm.rdm.fronting.server.core.instrumentation;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Instruments traffic between RRS and JFS: buffers entities so they can be read more than once,
 * logs each interaction as a CSV line and validates outgoing content.
 */
public interface IInteractionsLogger
{
   /**
    * Prepares the {@link HttpRequest} for instrumentation, because the InteractionsListener has been enabled.
    * If the entity of the {@link HttpRequest} is not repeatable then it is re-wrapped with a {@link BufferedHttpEntity}.
    * This is a no-op if the InteractionsListener is not enabled.
    * 
    * @param request
    * @throws IOException 
    * @throws NullArgumentException if the <code>request</code> is null.
    */
   void prepareRequestForInstrumention(HttpRequest request) throws IOException;

   /**
    * Prepares the {@link HttpResponse} for instrumentation, because the InteractionsListener has been enabled.
    * If the entity of the {@link HttpResponse} is not repeatable then it is re-wrapped with a {@link BufferedHttpEntity}.
    * This is a no-op if the InteractionsListener is not enabled.
    * 
    * @param response
    * @throws IOException 
    * @throws NullArgumentException if the <code>response</code> is null.
    */
   void prepareResponseForInstrumention(HttpResponse response) throws IOException;

   /**
    * Logs an interaction between RRS and JFS.  
    * 
    * If the InteractionsListener is disabled at the debug(default) level, then nothing will be logged.
    * 
    * @param jfsRequest
    * @param incomingRequest
    * @param jfsResponse
    * @param rdpPrivate
    */
   void logInteraction(HttpUriRequest jfsRequest, HttpRequest incomingRequest, HttpResponse jfsResponse, boolean rdpPrivate);

   /**
    * Validates a {@link HttpResponse} coming from JFS for "bad" content.
    * 
    * In this case bad means content that does not confirm to a particular RRS requirement.
    * 
    * @param response
    * @throws RRSException if the response is invalid
    */
   void validateResponseContent(HttpResponse response) throws RRSException;

   /**
    * Validates a {@link HttpRequest} going to JFS for "bad" content.
    * 
    * In this case bad means content that does not confirm to a particular RRS requirement.
    * 
    * Nothing will be validated if the InteractionsListener or its request validation is not enabled.
    * 
    * @param request
    * @throws RRSException if the request is invalid
    */
   void validateRequestContent(HttpRequest request) throws RRSException;

   /**
    * Call-back method invoked when the configuration is set.  This allows the {@link InteractionsLogger} to bind to 
    * any configuration parameters that are necessary.
    * 
    * @param configService - the configuration object to bind against.
    * @param serviceProvider - the RRS Internal service provider. Use this to obtain access to other services during processing.
    */
   void onConfigurationSet(IConfig configService, IInternalServiceProvider serviceProvider);

}
