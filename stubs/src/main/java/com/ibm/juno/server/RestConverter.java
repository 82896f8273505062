/*
 * Stand-in for com.ibm.juno.server.RestConverter of a REST/serialization framework
 * which can't be had: changes the value a REST method returns before it is serialized.
 */
package com.ibm.juno.server;

public interface RestConverter {

	Object convert(RestRequest req, Object output) throws RestException;
}
