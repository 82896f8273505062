/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the document describing an
 * application (the publisher named by its root services), read once per URL.
 */
package com.ibm.team.jfs.app.discovery.utils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.jfs.app.discovery.Discovery;

public final class AboutServicesUtil {

	private static final String DCTERMS_IDENTIFIER = "http://purl.org/dc/terms/identifier"; //$NON-NLS-1$
	private static final Map<String, AboutServicesUtil> instances = new ConcurrentHashMap<String, AboutServicesUtil>();

	private final String url;
	private final Model document;

	private AboutServicesUtil(String url, Model document) {
		this.url = url;
		this.document = document;
	}

	/**
	 * The helper of the document at the URL.
	 * @throws IOException when the document can't be read
	 */
	public static AboutServicesUtil instance(String aboutServicesUrl) throws IOException {
		AboutServicesUtil util = instances.get(aboutServicesUrl);
		if (util == null) {
			util = new AboutServicesUtil(aboutServicesUrl, Discovery.read(aboutServicesUrl));
			instances.put(aboutServicesUrl, util);
		}
		return util;
	}

	/** The application's identifier (dcterms:identifier of the described resource), or null. */
	public String getIdentifier() {
		synchronized (document) {
			Statement statement = document.getResource(url).getProperty(document.createProperty(DCTERMS_IDENTIFIER));
			return statement == null || !statement.getObject().isLiteral() ? null : statement.getString();
		}
	}
}
