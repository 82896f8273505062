/*
 * A checked exception that PubTransformerClassLoader throws when a transformer class cannot be
 * found or instantiated. Its four constructors mirror those of Exception.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

public class PubTransformerClassException extends Exception {

	private static final long serialVersionUID = -6129797755073409640L;

	public PubTransformerClassException() {
		super();
	}

	public PubTransformerClassException(String message) {
		super(message);
	}

	public PubTransformerClassException(String message, Throwable cause) {
		super(message, cause);
	}

	public PubTransformerClassException(Throwable cause) {
		super(cause);
	}
	

}
