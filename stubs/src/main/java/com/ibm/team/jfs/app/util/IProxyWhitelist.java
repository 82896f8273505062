/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the service telling which
 * URLs the server may act as a proxy for.
 */
package com.ibm.team.jfs.app.util;

public interface IProxyWhitelist {

	boolean isWhitelisted(String url);
}
