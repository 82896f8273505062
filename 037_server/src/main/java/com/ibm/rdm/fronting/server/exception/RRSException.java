/*
 * Unchecked exception that carries an HTTP status code with its message, so code that catches it
 * can answer the client with that code through getErrorCode. The static factories pair a message
 * with a fixed servlet status constant; the message is either passed in or taken from
 * ServerMessages. Every constructor funnels into the three-argument one that sets the code, and
 * the constructors that take no code use 500.
 */
package com.ibm.rdm.fronting.server.exception;

import com.ibm.rdm.fronting.server.ServerMessages;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;

/**
 * Exceptions thrown from the RRC Service that should be returned to the client
 */
public class RRSException extends RuntimeException{
	
	private static final long serialVersionUID = 1L;
	protected static final int DEFAULT_ERROR_CODE = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	/**
	 * This initializer is never the final value: each constructor chain ends at the three-argument
	 * constructor, which overwrites it.
	 */
	protected int statusCode = DEFAULT_ERROR_CODE;
	
	public static RRSException newMethodNotAllowException(){
		return new RRSException(ServerMessages.RRSException_0,HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}
	
	public static RRSException newBadRequestParametersException(){
		return new RRSException(ServerMessages.RRSException_1, HttpServletResponse.SC_BAD_REQUEST);
	}
	
	public static RRSException newBadRequestException(String message){
		return new RRSException(message, HttpServletResponse.SC_BAD_REQUEST);
	}
	
	public static RRSException newProjectContextNotFoundException(){
		return new RRSException(ServerMessages.Process_Context_Not_Found, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
	
	public static RRSException newMethodForbiddenException(String message){
		return new RRSException(message, HttpServletResponse.SC_FORBIDDEN);
	}
	
	/**
	 * Returns the subclass, whose status code is copied from the response's status line rather
	 * than fixed here.
	 */
	public static RRSException newUnexpectedResponseException(String message, HttpResponse response){
    	return new UnexpectedResponseException(message,response);
    }
	
	public static RRSException newJFS500Exception(String message){	
		return new RRSException(message, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
	
	public static RRSException newJFS500Exception(String message, Throwable throwable){
		return new RRSException(message, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,throwable);
	}
	
	/**
	 * Uses the same message as newBadRequestParametersException but answers 406 instead of 400.
	 */
	public static RRSException newNotAcceptableException(){
		return new RRSException(ServerMessages.RRSException_1, HttpServletResponse.SC_NOT_ACCEPTABLE);
	}
	
	public static RRSException newNotAcceptableException(String message){
		return new RRSException(message, HttpServletResponse.SC_NOT_ACCEPTABLE);
	}
	
	public static RRSException newCommandErrorException(String message){
		return new RRSException(message, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
	
	public static RRSException newNotFoundException(String message){
		return new RRSException(message,HttpServletResponse.SC_NOT_FOUND);
	}
	
    public static RRSException newUnsupportedMediaTypeException(String message){
        return new RRSException(message, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
    }
    /**
     * Carries no message, only the 304 code.
     */
    public static RRSException newNotModifiedException(){
        return new RRSException(null, HttpServletResponse.SC_NOT_MODIFIED);
    }
    
    /**
     * This constructor and the next one both end with code 500; the cast selects the Throwable
     * overload.
     */
    public RRSException(String message) {
		this(message,(Throwable)null);
	}
	
	public RRSException(String message, Throwable originatingException){
		this(message, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,originatingException);
	}


	public RRSException(String message, int statusCode) {
		this(message,statusCode,null);
	}
	
	public RRSException(String message, int statusCode, Throwable originatingException) {
        super(message,originatingException);
        this.statusCode = statusCode;
 	}
	
	/**
	 * Returns the status code chosen at construction, for example 404 for newNotFoundException.
	 */
	public int getErrorCode(){
		return this.statusCode;
	}
			
}
