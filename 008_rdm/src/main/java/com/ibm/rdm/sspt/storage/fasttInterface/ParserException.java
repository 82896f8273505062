package com.ibm.rdm.sspt.storage.fasttInterface;

/**
 * This is the parser exception. A cause throwable can be added to it.
 */
public class ParserException extends Exception {
	/**
	 * This class keeps its own cause field and overrides getCause to return it.
	 */
	Throwable cause;
	
	public Throwable getCause(){
		return this.cause;
	}
	
	public ParserException(){
		super();
	}
	
	public ParserException(String message){
		super(message);
	}
	
	public ParserException(String message, Throwable cause){
		super(message);
		this.cause=cause;
	}
}
