/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the root services
 * documents the host keeps for the servers it calls.
 */
package com.ibm.team.jfs.app.discovery.utils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RootServicesUtil {

	/** The property of the root services naming the document that describes the application. */
	public static final String PUBLISHER = "http://open-services.net/ns/core#publisher"; //$NON-NLS-1$
	public static final String JFS_NS = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$
	public static final String JD_NS = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/"; //$NON-NLS-1$

	private static final Map<String, RootServicesUtil> instances = new ConcurrentHashMap<String, RootServicesUtil>();

	/**
	 * The outcome of reading a root services document.
	 */
	public interface IStatus {

		boolean isOK();

		/** What made the reading fail, or null. */
		Throwable getException();
	}

	private final String rootServicesUrl;
	private Model document;

	private RootServicesUtil() {
		this(null);
	}

	private RootServicesUtil(String rootServicesUrl) {
		this.rootServicesUrl = rootServicesUrl;
	}

	/** The helper of the root services document at the URL (one per URL; the document is read when first needed). */
	public static RootServicesUtil instance(String rootServicesUrl) {
		RootServicesUtil util = instances.get(rootServicesUrl);
		if (util == null) {
			RootServicesUtil created = new RootServicesUtil(rootServicesUrl);
			util = instances.putIfAbsent(rootServicesUrl, created);
			if (util == null) {
				util = created;
			}
		}
		return util;
	}

	/** Reads the root services document (again). */
	public synchronized IStatus initRootServicesDoc() {
		try {
			document = Discovery.read(rootServicesUrl);
			return status(null);
		} catch (IOException e) {
			return status(e);
		}
	}

	/**
	 * The URL of a service the root services name: the resource of the property namespace + name
	 * of the root services resource; null when there is none or the document can't be read.
	 */
	public synchronized String getService(String namespace, String name) {
		if (document == null && !initRootServicesDoc().isOK()) {
			return null;
		}
		Resource root = document.getResource(rootServicesUrl);
		Statement statement = root.getProperty(document.createProperty(namespace + name));
		if (statement == null) {
			return null;
		}
		RDFNode value = statement.getObject();
		if (value.isURIResource()) {
			return ((Resource) value).getURI();
		}
		return value.isLiteral() ? statement.getString() : null;
	}

	/** The URL of the document describing the application (its publisher), or null. */
	public String getAboutServicesUrl() {
		int hash = PUBLISHER.indexOf('#');
		return getService(PUBLISHER.substring(0, hash + 1), PUBLISHER.substring(hash + 1));
	}

	/** The URL of the friend's OAuth request token service (jfs:oauthRequestTokenUrl), or null. */
	public String getOauthRequestTokenUrl() {
		return getService(JFS_NS, "oauthRequestTokenUrl"); //$NON-NLS-1$
	}

	/** The URL of the friend's OAuth user authorization page (jfs:oauthUserAuthorizationUrl), or null. */
	public String getOauthUserAuthorizationUrl() {
		return getService(JFS_NS, "oauthUserAuthorizationUrl"); //$NON-NLS-1$
	}

	/** The URL of the friend's OAuth access token service (jfs:oauthAccessTokenUrl), or null. */
	public String getOauthAccessTokenUrl() {
		return getService(JFS_NS, "oauthAccessTokenUrl"); //$NON-NLS-1$
	}

	/** The root of the server's help (jd:infocenterRoot), or null. */
	public String getInfoCenterRoot() {
		return getService(JD_NS, "infocenterRoot"); //$NON-NLS-1$
	}

	private static IStatus status(final Throwable exception) {
		return new IStatus() {
			public boolean isOK() {
				return exception == null;
			}

			public Throwable getException() {
				return exception;
			}
		};
	}

	/**
	 * Fetches the root services document at the URL anew, replacing the kept copy.
	 * @return a helper over the fresh document
	 */
	public static IDiscoveryHelper refresh(String rootServicesUrl) throws IOException {
		return Discovery.refresh(rootServicesUrl);
	}
}
