/*
 * Declares no methods, so implementing it only marks a type.
 */
package com.ibm.rdm.ui;

public interface ICopyRPCLinkEnabled {

	
	
}
