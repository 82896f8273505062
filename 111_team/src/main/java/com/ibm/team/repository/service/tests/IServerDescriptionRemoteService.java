/*
 * Remote service returning server description strings: URI roots, server URIs and the auth realm
 * name.
 */
package com.ibm.team.repository.service.tests;

public interface IServerDescriptionRemoteService {
	public String getPublicUriRoot();

	public String getConfiguredJazzTeamServerURI();

	public String getJazzTeamServerURI();

	public String getAuthRealmName();
}
