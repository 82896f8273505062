package com.ibm.team.repository.service;

/**
 * <p>This is the minimum interface that a server description service should provide.</p>
 */
public interface IBaseServerDescriptionService {

	/**
	 * Returns the <b>public</b> URI root of the server; i.e.,
	 * the root of a URI that if dereferenced by a client will hit
	 * the geographically closest server, or a load balancer.
	 */
	public String getPublicUriRoot();

	/**
	 * The name of the realm in which the server is running; e.g., the contents of an HTTP
	 * <code>WWW-Authenticate</code> header.
	 */
	public String getAuthRealmName();
}
