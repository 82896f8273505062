package com.ibm.rdm.client.api;

import java.util.Date;

import org.apache.commons.httpclient.HttpClient;

/**
 * Interface for the Requirements Repository.
 * <p>
 * This is used to create session with the repositories.
 */
public interface IRequirementsRepository {

	/**
	 * RRS service document resource type name.
	 */
	public static String RRS_SERVICEDOCUMENT_URL = "service-document"; //$NON-NLS-1$

	/**
	 * Returns the url of the repository
	 */
	public String getUrlString();

	/**
	 * Returns the http client of the repository
	 */
	public HttpClient getHttpClient();

	/**
	 * Log in handler for the repository. Log in handler is responsible for
	 * authenticating the user on the secured server.
	 * 
	 * @param loginHandler
	 *            login handler for this repository.
	 */
	public void registerLoginHandler(ILoginHandler loginHandler);

	/**
	 * Returns the login handler that could be used to authenticate.
	 */
	public ILoginHandler getLoginHandler();

	/**
	 * Returns the service document of the repository
	 */
	public ServiceDocument getServiceDocument();

	/**
	 * Returns the JSESSION ID
	 */
	public String getJsessionId();

	/**
	 * Gets the server time.
	 */
	public Date getServerTime();

	/**
	 * Allows setting the last date of communication with the server.
	 */
	public void setServerTime(Date date);

}
