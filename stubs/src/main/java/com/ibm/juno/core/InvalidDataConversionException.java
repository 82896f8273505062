/*
 * Stand-in for com.ibm.juno.core.InvalidDataConversionException of the maker's REST/serialization
 * framework, which can't be had: a value could not be converted to the requested type.
 */
package com.ibm.juno.core;

import java.text.MessageFormat;

public class InvalidDataConversionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidDataConversionException(Object value, Class<?> type, Exception cause) {
		super(MessageFormat.format("Invalid data conversion from type ''{0}'' to type ''{1}''.  Value=''{2}''.",
			value == null ? null : value.getClass().getName(), type == null ? null : type.getName(), value), cause);
	}

	public InvalidDataConversionException(String message, Exception cause) {
		super(message, cause);
	}
}
