/*
 * Token kinds: getToken yields the first, second and fourth. The length read and the balanced read
 * yield BYTE_SEQUENCE and BALANCED_DEPTH.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal;

public enum TokenType {

	NEW_TOKEN, CLOSE_TOKEN, BYTE_SEQUENCE, BAD_THING_HAPPENED, BALANCED_DEPTH;
	
}
