/*
 * Checked exception that carries no message or state beyond its serialization identifier.
 */
package com.ibm.rdm.client.api.exceptions;

public class ResourceNotModifiedException extends Exception {

	private static final long serialVersionUID = -1138199525300379624L;

}
