/*
 * Publishes generic resources using only the behaviour inherited from PubResourceBase, with
 * nothing overridden.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

public class PubResources extends PubResourceBase {
	
}
