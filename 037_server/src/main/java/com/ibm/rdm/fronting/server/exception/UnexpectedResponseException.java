/*
 * Wraps an HTTP response the caller did not expect and takes the exception's status code from that
 * response, so the code can be passed back to the client. The constructors chain toward the
 * three-argument one, which falls back to 500 when the response or its status line is missing.
 * getMessage composes the message with an optional originating error. Both printStackTrace
 * overloads add a dump of the request, printed only when the response is an RRSHttpResponse, and
 * of the response: its status line, headers and a bounded read of the entity body.
 */
package com.ibm.rdm.fronting.server.exception;

import com.ibm.rdm.fronting.server.core.internal.RRSHttpResponse;
import com.ibm.rdm.fronting.server.util.HttpStreamUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * An exception that occurs when an unexpected response (one whose status code isn't recognized) is detected.
 */
public class UnexpectedResponseException extends RRSException 
{
   
	private static final long serialVersionUID = 1L;
	/**
	 * Used in place of a null message, so super.getMessage is blank rather than null; getMessage
	 * then substitutes the class name.
	 */
	private static String EMPTY_MESSAGE = "";
	private final HttpResponse httpResponse;
	private final String originatingErrorMessage;
    
	public UnexpectedResponseException(HttpResponse response) 
	{
		// For a status line reading "HTTP/1.1 404 Not Found", that text becomes the message and
		// 404 becomes the status code.
		this(response != null && response.getStatusLine() != null ? response.getStatusLine().toString() : EMPTY_MESSAGE, response);
	}
	
    public UnexpectedResponseException(String message, HttpResponse response) 
    {
        // Leaves the originating message null, so getMessage adds no "caused by" suffix.
        this(message == null ? EMPTY_MESSAGE : message, null, response);
    }

	public UnexpectedResponseException(String message, String originatingErrorMessage, HttpResponse response) 
	{
		super(message, response != null && response.getStatusLine() != null?response.getStatusLine().getStatusCode():RRSException.DEFAULT_ERROR_CODE);
		this.originatingErrorMessage = originatingErrorMessage;
		this.httpResponse = response;
	}
	
	public String getMessage() 
	{
		String msg = super.getMessage();
		// Example: message "" with originating message "timeout" gives the class name followed by
		// " caused by timeout".
		if (msg == null || msg.trim().length() == 0)
			msg = getClass().getName();
		if (originatingErrorMessage() != null && originatingErrorMessage().trim().length() != 0)
			return msg + " caused by " + originatingErrorMessage();
		return msg;
	}
	
	public HttpResponse getResponse() {
		return this.httpResponse;
	}
	
	public String originatingErrorMessage() {
		return originatingErrorMessage;
	}
	
	public void printStackTrace(PrintStream s){
		// Routes through the PrintWriter overload so the request and response dumps are printed
		// for streams too; the flush pushes out the buffered text, because the writer wraps the
		// stream and is not closed.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(s));
		printStackTrace(writer);
		writer.flush();
	}
	
	public void printStackTrace(PrintWriter s){
		super.printStackTrace(s);
		printRequest(s);
		printResponse(s);
	}
	
	private void printRequest(PrintWriter s){
		// Only an RRSHttpResponse carries the request that produced it; for any other response
		// type no request section is printed.
		if(this.getResponse() instanceof RRSHttpResponse){
			HttpRequest r  = ((RRSHttpResponse)this.getResponse()).getRequest(); 
		 
			if(r!=null){ 
				s.println("Request"); 
				if(r instanceof HttpUriRequest){
					s.println("\t"+((HttpUriRequest)r).getRequestLine());
				}
		 		
				HeaderIterator headerIterator = r.headerIterator();
				while(headerIterator.hasNext()){
					Header header = headerIterator.nextHeader();
		 			s.println("\t"+header.toString());
					}
		 		
				if(r instanceof HttpEntityEnclosingRequest){
			 		HttpEntity entity = ((HttpEntityEnclosingRequest) r).getEntity();		 		
					if(entity!=null){ 
						try { 
							// Replaces a non-repeatable request entity with an in-memory
							// BufferedHttpEntity on the request.
							ensureBufferedRequest(r); 
							String content = HttpStreamUtil.readEntity(entity, 1024, "\t"); 
							if(content!=null){ 
								s.println("\t--Start entity---"); 
								s.println(content);
								s.println("\t--End entity-----");
								 
							}
			 		
						} catch (Exception e) {
			 			
							// A failure while reading the body is printed in place of the content
							// instead of being thrown, so printing the stack trace does not fail
							// for that reason.
							s.println("\t---Start entity---");
							s.println("\tException Occurred while retrieving content");
							s.println("\t"+e.getClass()+":"+e.getLocalizedMessage());
							s.println("\t--End entity------"); 
						}
					}
			 	}
			}
		}
	}
	
private void printResponse(PrintWriter s){ 
		HttpResponse r = this.getResponse(); 
		 
		if(r!=null){ 
			s.println("Response:"); 
			 
			StatusLine statusLine = r.getStatusLine(); 
			if(statusLine!=null){ 
				s.println("\t"+statusLine.toString()); 
			} 
		 
			HeaderIterator headerIterator = r.headerIterator(); 
			while(headerIterator.hasNext()){ 
				Header header = headerIterator.nextHeader(); 
				s.println("\t"+header.toString()); 
			} 
		 
			if(r.getEntity()!=null){ 
				try { 
					// Because buffering runs first, the entity fetched on the next line is a
					// repeatable copy, and the body read here stays available to later readers of
					// the response.
					ensureBufferedResponse(r); 
					String content = HttpStreamUtil.readEntity(r.getEntity(), 1024, "\t"); 
					if(content!=null){ 
						s.println("\t---Start entity---"); 
						s.println(content); 
						s.println("\t--End entity------"); 
					} 
		 
				} catch (Exception e) { 
			 			 
					s.println("\t---Start entity---"); 
					s.println("\tException Occurred while retrieving content"); 
					s.println("\t"+e.getClass()+":"+e.getLocalizedMessage()); 
					s.println("\t--End entity------"); 
				} 
			} 
		} 
	} 

/**
 * Does nothing for a null response, a null entity or an entity that is already repeatable.
 */
private void ensureBufferedResponse(HttpResponse response) throws IOException { 
	 
	if(response==null) 
		return; 
	 
	HttpEntity entity = response.getEntity(); 
	if(entity!=null && !entity.isRepeatable()){ 
		BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity); 
		response.setEntity(bufferedEntity); 
	} 
	 
 
} 

/**
 * Only entity-enclosing requests carry a body to buffer; any other request is left unchanged.
 */
private void ensureBufferedRequest(HttpRequest request ) throws IOException { 
	if(request instanceof HttpEntityEnclosingRequest){ 
		HttpEntityEnclosingRequest httpEntityReq = (HttpEntityEnclosingRequest)request; 
		HttpEntity entity = httpEntityReq.getEntity(); 
		if(entity!=null && !entity.isRepeatable()){ 
			BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
			httpEntityReq.setEntity(bufferedEntity); 
		} 
	} 
	 

} 


} //End Class
