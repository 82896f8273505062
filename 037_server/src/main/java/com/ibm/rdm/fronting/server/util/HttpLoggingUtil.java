package com.ibm.rdm.fronting.server.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.log4j.NDC;

/**
 *  Helpers for logging HTTP requests and responses.
 * 
 */
public class HttpLoggingUtil {
	//Maximum number of entity characters written to the log
	public static final int ENTITY_LOG_CHAR_LIMIT = 1024;
	
	public static final String COM_IBM_RDM_EXCEPTION = "com.ibm.rdm.Exception";

	//Constants to help with efficient handling of the log level of messages
	private enum LogLevels {TRACE, DEBUG, WARN, ERROR, INFO};
	
	/**
	 * Log a HTTP Request or Response.
	 * Request lines and response summaries are logged to headersLogger at DEBUG,
	 * headers at TRACE. For responses the level is raised to INFO on 4xx statuses
	 * and to ERROR on unhandled 5xx statuses. Entities are logged to responseLogger.
	 * @param headersLogger
	 * @param responseLogger
	 * @param message
	 * @param originalRequest
	 * @param durationOfRequest
	 */
	private static void logHttpMessage(Log headersLogger, Log responseLogger, HttpMessage message, HttpRequest originalRequest, String durationOfRequest){
		// The "--" marker is kept for messages that are neither a request nor a response; requests
		// switch it to ">>" and responses to "<<".
		String prefix = "CRRRS4120I -- ";
		// TRACE is the default, so headers and entities of successful exchanges appear only when
		// TRACE is enabled.
		LogLevels headersLogLevel = LogLevels.TRACE;
		LogLevels entityLogLevel = LogLevels.TRACE;
		Log currentHeadersLogger = headersLogger;
		HttpEntity entity = null;
		if (message != null){
			if (message instanceof HttpRequest) {
				prefix = "CRRRS4120I >> ";
				HttpRequest request = (HttpRequest)message;
				
				//When DEBUG is enabled, all interactions are logged.
				if (isLogLevelEnabled(currentHeadersLogger, LogLevels.DEBUG)){
					log(currentHeadersLogger, LogLevels.DEBUG, prefix+ request.getRequestLine().toString());
				}

				//make sure not to close the request stream if responseLogger does log the entity later
				if (responseLogger!= null && responseLogger.isDebugEnabled()) {
					// The entity is buffered before any logging so the body can be read for the
					// log and still be consumed by the caller afterwards.
					entity = ensureBufferedRequest(request);
				}
				
				//When TRACE is enabled, we log request headers
				if (isLogLevelEnabled(currentHeadersLogger, headersLogLevel)){
					logHeaders(currentHeadersLogger, headersLogLevel, message, prefix);
				}
			} else if (message instanceof HttpResponse) {
				HttpResponse response = (HttpResponse)message;
				int statusCode = response.getStatusLine().getStatusCode();
				
				prefix = "CRRRS4120I << ";
				// True when the headers logger has TRACE disabled; in that case the response
				// summary and the original request headers are emitted at the status-dependent
				// level instead.
				boolean logHeadersAtTraceLevel = (!(isLogLevelEnabled(headersLogger, headersLogLevel)));
				// A response carrying the exception parameter counts as already handled, so a 5xx
				// status stays at TRACE and its entity is not buffered.
				boolean handledError = (response.getParams().getParameter(COM_IBM_RDM_EXCEPTION) != null);				
				
				
					// Entity buffering happens before the level is chosen, so it depends only on
					// responseLogger having DEBUG enabled, not on the status code.
					if (responseLogger!= null){
						if(responseLogger.isDebugEnabled() && !handledError) {
							//make sure not to close the response stream if responseLogger does log the entity later
							entity = ensureBufferedResponse(response);
						}
					}
				
				//Client errors are logged at INFO, unhandled server errors at ERROR.
				if (statusCode >= 400 && statusCode < 500){					
					// Example: a 404 raises both headers and entity to INFO, while a 200 leaves
					// them at TRACE.
					headersLogLevel = LogLevels.INFO;	
					entityLogLevel = LogLevels.INFO;
				} else if (statusCode >= 500 && statusCode < 600 && !handledError){
					headersLogLevel = LogLevels.ERROR;	
					entityLogLevel = LogLevels.ERROR;	
				}
				
				//When DEBUG is enabled, all interactions are logged.
				if (isLogLevelEnabled(currentHeadersLogger, LogLevels.DEBUG)){
					log(currentHeadersLogger, LogLevels.DEBUG, prefix + response.getStatusLine().toString());
					log(currentHeadersLogger, LogLevels.DEBUG, prefix + "[Timing] " + durationOfRequest + "ms");
					// originalRequest must be non-null here; the request branch passes null, but
					// it never reaches this line.
					log(currentHeadersLogger, LogLevels.DEBUG, prefix + "[Request >>] " + originalRequest.getRequestLine());
				} else if(logHeadersAtTraceLevel) {
					// when TRACE is not enabled, the response summary is logged at the status-dependent level
					log(currentHeadersLogger, headersLogLevel, prefix + response.getStatusLine().toString());
					log(currentHeadersLogger, headersLogLevel, prefix + "[Timing] " + durationOfRequest + "ms");
					log(currentHeadersLogger, headersLogLevel, prefix + "[Request >>] " + originalRequest.getRequestLine());
				}
				
				
				if (logHeadersAtTraceLevel){
					String requestPrefix = prefix + "[Request >>] ";
					logHeaders(currentHeadersLogger, headersLogLevel, originalRequest, requestPrefix);	
				}
				
				// Response headers are always passed in, but logHeaders itself drops them unless
				// their level is enabled.
				logHeaders(currentHeadersLogger, headersLogLevel, message, prefix);
			} 
			// Runs for requests and responses alike; with a null entity logEntity writes the "No
			// entity" marker, provided the level is enabled.
			logEntity(responseLogger, entityLogLevel, entity, prefix);
		}
	}
	
	/**
	 * @param logger
	 * @param level
	 * @param httpMessage
	 * @param prefix
	 */
	private static void logHeaders(Log logger, LogLevels level, HttpMessage httpMessage, String prefix){
		if (isLogLevelEnabled(logger, level)){
			// getAllHeaders is called twice; an empty array produces a single "<no headers>" line
			// instead of nothing.
			if (httpMessage.getAllHeaders().length > 0){
				for (Header header : httpMessage.getAllHeaders()){
					log(logger, level, String.format(prefix + "     %s: %s", header.getName(), header.getValue()));
				}
			} else {
				log(logger, level, prefix + "     <no headers>");
			}
		}
	}
	
	/**
	 * @param responseLogger
	 * @param level
	 * @param entity
	 * @param prefix
	 */
	private static void logEntity(Log responseLogger, LogLevels level, HttpEntity entity, String prefix){
		// The same level check guards the whole entity block, so start, body and error lines
		// appear together or not at all.
		if (responseLogger != null && isLogLevelEnabled(responseLogger, level)){
			try {
				// Reads at most ENTITY_LOG_CHAR_LIMIT (1024) characters, so large bodies are cut
				// short in the log.
				String entityStr = HttpStreamUtil.readEntity(entity, ENTITY_LOG_CHAR_LIMIT, prefix);
				if (entityStr == null) {
					log(responseLogger, level, prefix + "---No entity-");
				} else if (entityStr.length() == 0) {
					log(responseLogger, level, prefix + "---Empty entity-");
				} else {
					log(responseLogger, level, prefix + "---Start entity---");
					log(responseLogger, level, entityStr);
					// The end marker goes out at WARN whatever level the rest used, so it can show
					// up without its start marker.
					log(responseLogger, LogLevels.WARN, prefix + "--End entity------");
				}
			} catch (IOException e) {
				log(responseLogger, level, prefix + "---Start entity---");
				log(responseLogger, level, prefix + "Exception Occurred while retrieving content", e);
				log(responseLogger, LogLevels.WARN, prefix + "--End entity------");
			} 
		}
	}
	
	private static void log(Log logger, LogLevels level, String msg){
		log(logger, level, msg, null);
	}
	
	/**
	 * e may be null; Commons Logging accepts a null throwable.
	 */
	private static void log(Log logger, LogLevels level, String msg, Exception e){
		switch (level) {
		case TRACE:
			logger.trace(msg, e);
			break;
			
		case DEBUG:
			logger.debug(msg, e);
			break;
			
		case WARN:
			logger.warn(msg, e);
			break;
			
		case ERROR:
			logger.error(msg, e);
			break;

		case INFO:
			logger.info(msg, e);
			break;			
		default:
			break;
		}		
	}
	
	/**
	 * Maps the enum onto the matching Commons Logging check so callers can pick the level at run
	 * time.
	 */
	private static boolean isLogLevelEnabled(Log logger, LogLevels level){
		switch (level) {
		case TRACE:
			return logger.isTraceEnabled();
			
		case DEBUG:
			return logger.isDebugEnabled();
			
		case WARN:
			return logger.isWarnEnabled();
			
		case ERROR:
			return logger.isErrorEnabled();
			
		case INFO:
			return logger.isInfoEnabled();
			
		default:
			return false;
		}	
	}
	
	public static void logServiceEntry(Log logger, HttpRequest request){
		
		// Pushes a correlation id onto the log4j NDC for the thread; logServiceExit pops it, so
		// entry and exit have to be called in pairs on the same thread.
		NDC.push(getRequestCorrelationId(request));
		
		// The same logger serves for headers and entity, and entry never has an original request
		// or duration.
		logHttpMessage(logger, logger, request, null, "");
	}
	
	public static void logServiceExit(Log logger, HttpRequest request, HttpResponse response, boolean isRequestTerminated, String durationOfRequest){
		// isRequestTerminated is ignored, and with a null responseLogger no entity is buffered or
		// logged.
		logServiceExit(logger, null, request, response, durationOfRequest);
	}

	
	public static void logServiceExit(Log headersLogger, Log responseLogger, HttpRequest request, HttpResponse response, String durationOfRequest) {
		String loggingContext = NDC.get();
		
		// The correlation id is echoed back on the response only when DEBUG is enabled on the
		// headers logger.
		if (loggingContext != null && headersLogger.isDebugEnabled()){
			response.setHeader("X-com-ibm-rdm-request-correlation-id", loggingContext.toString());
		}
		
		logHttpMessage(headersLogger, responseLogger, response, request, durationOfRequest);

		// The NDC is popped after logging so the id is still in the context for the exit lines.
		NDC.pop();
		if (NDC.getDepth() == 0) {
			// Removing the emptied NDC releases the per-thread storage log4j keeps for it.
			NDC.remove();
		}
	}
	
	public static void logResponse(Log logger, HttpRequest request, HttpResponse response, String interactionDesc) throws IllegalStateException, IOException {
	}
	
	public static void logRequest(Log logger, HttpRequest request, String interactionDesc) throws IllegalStateException, IOException {
	}
	
	private static SecureRandom random = new SecureRandom();
	public static String randomHexLong(){
		// Long.SIZE/8 is 8 bytes, which exactly fills one long for ByteBuffer.getLong.
		byte[] longBytes = new byte[Long.SIZE/8];
		random.nextBytes(longBytes);
		long longRandom = ByteBuffer.wrap(longBytes).getLong();
		// The hex form has no leading zeros and no sign, so it can be anywhere from 1 to 16
		// characters long.
		return Long.toHexString(longRandom);
	}
	
	public static String getRequestCorrelationId(HttpRequest request){
		String retVal = null;
		
		// A caller-supplied id is kept so logs on both sides carry the same value; only the first
		// header counts.
		Header requestCorrelationIdHeader = request.getFirstHeader("X-com-ibm-rdm-request-correlation-id");
		
		if (requestCorrelationIdHeader != null){
			retVal = requestCorrelationIdHeader.getValue();
		} else {
			//No correlation id supplied, so generate a random one.
			retVal = randomHexLong();
		}

		return retVal;
	}

	private static HttpEntity ensureBufferedResponse(HttpResponse response) {
			if (response == null) {
				return null;
			}
			HttpEntity entity = response.getEntity();
			// A repeatable entity can already be read more than once, so it is not replaced, and
			// null is returned, which means it is not logged.
			if (entity != null && entity.isRepeatable()== false) {
				try {
					entity = new BufferedHttpEntity(entity);
					// The buffered copy replaces the original on the response so later consumers
					// read the buffered bytes.
					response.setEntity(entity);
					return entity;
				} catch (IOException e) {
					// entity could not be buffered, so it is not logged
				}
			}
			return null;
	}
	
	private static HttpEntity ensureBufferedRequest(HttpRequest request) {
		// Only entity-enclosing requests can have a body; any other request yields null.
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntityEnclosingRequest httpEntityReq = (HttpEntityEnclosingRequest)request;
			HttpEntity entity = httpEntityReq.getEntity();
			if (entity != null && entity.isRepeatable()== false) {
				try {	
					entity = new BufferedHttpEntity(entity);
					httpEntityReq.setEntity(entity);
					return entity;
				} catch (IOException e) {
					// entity could not be buffered, so it is not logged
				}
			}
		}
		return null;
	}

}
