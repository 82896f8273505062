/*
 * Creates a transformer object from a fully qualified class name by reflection, using the first
 * public constructor with no arguments. Each checked reflection failure is rethrown as
 * PubTransformerClassException carrying only the original message, not the cause.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class PubTransformerClassLoader {

	/**
	 * loads the transformer class with the given name and creates an instance of it
	 */
	public static PubResourceBase getTransformer(String string) throws PubTransformerClassException {
		Class<?> transformerClass = null;
		try {
			transformerClass = Class.forName(string);
		} catch (ClassNotFoundException e1) {
			throw new PubTransformerClassException(e1.getMessage());
		}
        // getConstructors returns only public constructors, in no specified order.
        Constructor<?>[] constructor = transformerClass.getConstructors();
        PubResourceBase pubResourceBase = null;

        try {
			// Calling with no arguments works only for a no-argument constructor; any other
			// constructor throws IllegalArgumentException, which is wrapped. A class that is not a
			// PubResourceBase subclass fails the cast with ClassCastException, which is not caught
			// here.
			pubResourceBase = (PubResourceBase) constructor[0].newInstance();
		} catch (IllegalArgumentException e) {
			throw new PubTransformerClassException(e.getMessage());
		} catch (InstantiationException e) {
			throw new PubTransformerClassException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new PubTransformerClassException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new PubTransformerClassException(e.getMessage());
		}

		return pubResourceBase;
	}

}
