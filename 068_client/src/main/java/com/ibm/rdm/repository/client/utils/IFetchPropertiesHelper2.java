/*
 * Declares no members, so implementing it requires nothing.
 */
package com.ibm.rdm.repository.client.utils;

public interface IFetchPropertiesHelper2 {
	
	
}
