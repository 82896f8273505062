package com.ibm.rdm.fronting.server.rrs.publish.internal;

/**
 * List of Collections
 */
public class PubCollections extends PubResourceBase {

}
