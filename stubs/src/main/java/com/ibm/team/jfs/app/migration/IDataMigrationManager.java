/*
 * Stand-in for the storage server's data-migration client (com.ibm.team.jfs.app.migration): walks
 * every revision of a storage area and writes resources through the storage server's import API
 * (X-Jazz-* headers), with requests signed by OAuth.
 */
package com.ibm.team.jfs.app.migration;

import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.HeaderGroup;

public interface IDataMigrationManager {

	IDataMigrationManagerFactory FACTORY = new IDataMigrationManagerFactory() {
		public IDataMigrationManager createMigrationManager(String jfsServiceUrl, OAuthConsumerProperties consumer) {
			return new DataMigrationManager(jfsServiceUrl, consumer);
		}
	};

	public interface IDataMigrationManagerFactory {
		/**
		 * @param jfsServiceUrl the URL of a service of the storage server (e.g. its discovery
		 *            service); the server's root services document is read from the same root
		 */
		IDataMigrationManager createMigrationManager(String jfsServiceUrl, OAuthConsumerProperties consumer);
	}

	/**
	 * A prepared walk over one storage area, run later with runMigration.
	 */
	public interface IIteratorToken {
		String getStorageAreaName();
	}

	/**
	 * Prepares the walk over the revisions of a storage area; nothing is read yet.
	 * @param owningContext only resources owned by this context (project area URL) are walked; null
	 *            for all
	 */
	IIteratorToken startMigration(IDataMigrationTransformer transformer, String storageAreaName, String owningContext,
			OAuthAccessToken accessToken) throws DataMigrationException;

	/**
	 * Walks the storage area of the token: every revision of every resource, oldest first, is
	 * handed to the transformer.
	 */
	void runMigration(IIteratorToken token) throws DataMigrationException;

	/**
	 * startMigration and runMigration in one.
	 */
	void runMigration(IDataMigrationTransformer transformer, String storageAreaName, String owningContext,
			OAuthAccessToken accessToken) throws DataMigrationException;

	/** POSTs the entity to the collection URL with the given headers; the response body is buffered. */
	HttpResponse createResource(String url, HeaderGroup headers, HttpEntity entity, OAuthAccessToken accessToken)
			throws DataMigrationException;

	/** PUTs the entity to the resource URL with the given headers; the response body is buffered. */
	HttpResponse updateResource(String url, HeaderGroup headers, HttpEntity entity, OAuthAccessToken accessToken)
			throws DataMigrationException;

	/** DELETEs the resource with the given headers; the response body is buffered. */
	HttpResponse deleteResource(String url, HeaderGroup headers, OAuthAccessToken accessToken)
			throws DataMigrationException;
}
