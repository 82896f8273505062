/*
 * Empty marker interface for resources; it declares no methods.
 */
package com.ibm.rdm.repository.client;

public interface IResource {
}
