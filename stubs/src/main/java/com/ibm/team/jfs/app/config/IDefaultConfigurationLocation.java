/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): configuration properties of the
 * server (teamserver.properties), shared by the nodes of a cluster. Where the default configuration properties file is.
 */
package com.ibm.team.jfs.app.config;

import java.net.URL;

public interface IDefaultConfigurationLocation {

	URL getLocation();
}
