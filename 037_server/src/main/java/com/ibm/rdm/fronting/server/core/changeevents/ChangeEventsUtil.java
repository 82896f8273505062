package com.ibm.rdm.fronting.server.core.changeevents;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Resolves listener class names per event type through a SPARQL query and caches the result.
 */
public class ChangeEventsUtil {
	
	private static Log logger = LogFactory.getLog(ChangeEventTask.class);
	//eventType Vs List of listerners, we need to be syncronized map as we are reading and writing to the map at the phase when processing the event
	private static Map<String, ArrayList<String>> eventTypeHandlers = Collections.synchronizedMap(new HashMap<String, ArrayList<String>>());
	
	/*Fetches the class names of the listeners registered for this event type
	 *Uses SPARQL query to do the lookup  
	 */
	private static ArrayList<String> fetchEventListeners(String eventTypeName) throws Exception{
		// Query failures are passed on to the caller as an exception; getListeners logs them.
		ArrayList<String> eventListeners = new ArrayList<String>();
		HttpResponse jfsResponse = null;
		IInternalHttpServiceExecutionContext context = null;
		try{
			HttpResponse response = new BasicHttpResponse(new BasicStatusLine(
					new ProtocolVersion(
					"https", 1, 1), 200, "OK")); //$NON-NLS-1$

			HttpRequest request = new BasicHttpRequest(
					HttpConstants.HttpMethod.POST.toString(),
					Config.getInstance().getJFSServerURL());			
			context = new InternalHttpExecutionContext(Activator
					.getInstance(), request, response, true);
			
			logger.debug(new StringBuilder().append("GET event type listeners for event type: ").append(eventTypeName).toString());
            logger.debug("trying to GET event type listeners that needs to be invoked: ");
			String queryString = new StringBuilder()
				.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n")
				.append("PREFIX rrmevents: <").append(XmlNamespaces.RRMEvents.getURL()).append(">\n")
				.append("\n")
				.append("SELECT ?handlerService\n")
				.append("WHERE {?listener rrmevents:listensto \"").append(eventTypeName).append("\"; rrmevents:handlerService ?handlerService }").toString();
	        // Each result row must bind handlerService to a literal, or
	        // getBindingByName/getLiteral fail. That failure is passed on to the caller.
	        QueryResults resCommentFeeds = QueryServiceUtil.querySparql(queryString, context,
					true);
	        List<Result> listenerServicesForEvent = resCommentFeeds.getResults(); 		
	        for(Result listenerService : listenerServicesForEvent){
	        	//populate the list with the handler service class names
	        	eventListeners.add(listenerService.getBindingByName("handlerService").getLiteral().getContent());
	        	logger.debug(new StringBuilder("found the handler service").append(listenerService.getBindingByName("handlerService").getLiteral().getContent()).toString());
	        }
			
		}finally {
			// jfsResponse is never assigned here, so this release branch does not run.
			if (jfsResponse != null) {
				context.getService(IPreAuthorizedHttpClientWrapperService.class)
						.finalizeResponse(jfsResponse);
			}
		}
		
		return eventListeners;
	}
	
	/**
	 * Synchronized so that, for a new type, only one thread runs the remote query while concurrent
	 * lookups wait. A lookup that fails returns an empty list and is not cached, so it is retried.
	 */
	public static synchronized ArrayList<String> getListeners(String eventTypeName){
		ArrayList<String> eventListeners=null;
		//check whether we have processed the listner for this event type
		if(eventTypeHandlers.containsKey(eventTypeName))
			//set the value
			eventListeners = eventTypeHandlers.get(eventTypeName);
		else{
			//if not
			//add the listener to the map
			try{
				//Populate the listeners
			    eventListeners = fetchEventListeners(eventTypeName);
			}catch(Exception e){
				e.printStackTrace();
				return new ArrayList<String>();
			}
			//reput the event typehandlers to the correct value
			eventTypeHandlers.put(eventTypeName, eventListeners);
		}
		return eventListeners;
	}
	
	
    /**
     * Builds a fresh context that carries over only the response headers and the given object
     * keys. Keys whose value is null are left out.
     */
    public static IInternalHttpServiceExecutionContext copyContext(IInternalHttpServiceExecutionContext context,Object... objectKeys) {
          HttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200, "OK"));
           for (Header header: context.getResponse().getAllHeaders()) {
                response.addHeader(header);
           }
           HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.POST.toString(),
                           Config.getInstance().getJFSServerURL());
           IInternalHttpServiceExecutionContext copiedContext = new InternalHttpExecutionContext(Activator.getInstance(),
                           request, response, true);
    	   
    	   for (Object key: objectKeys) {
    		   Object value = context.getObject(key);
    		   if (value != null) {
    			   copiedContext.putObject(key, value);
    		   }
    	   }
           return copiedContext;
    }
}
