package com.ibm.team.repository.service;

/**
 * The mode the server runs in: the team server, an application registered with one, or a standalone server.
 */
public interface IServerModeService {

	/**
	 * @return the name of the mode the server runs in
	 */
	String getServerModeString();

	/**
	 * One of the three modes the type comment names. The server runs in exactly one of them.
	 */
	boolean isThisJazzTeamServer();

	boolean isThisApplication();

	boolean isThisStandalone();

	/**
	 * @return true when this server provides the core integration services (user registry, licences, friends)
	 */
	boolean providesCoreIntegrationServices();
}
