package com.ibm.rdm.fronting.server.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Shares one namespace-aware and one plain DocumentBuilderFactory, each with a queue of builders
 * that callers hand back for reuse. A builder must be returned to the queue it came from.
 */
public class XMLDocumentBuilderUtil {
	/**
	 * The queues are unbounded: every builder that is handed back is kept.
	 */
	static ConcurrentLinkedQueue<DocumentBuilder> documentBuilders = new ConcurrentLinkedQueue<DocumentBuilder>();
	static ConcurrentLinkedQueue<DocumentBuilder> documentBuildersNotNamespaceAware = new ConcurrentLinkedQueue<DocumentBuilder>();
	static DocumentBuilderFactory documentBuilderFactory = newFactory(true);
	static DocumentBuilderFactory documentBuilderFactoryNotNamespaceAware = newFactory(false);

	private static DocumentBuilderFactory newFactory(boolean namespaceAware) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		// keep external entities and DTDs from being fetched while parsing
		try {
			// All three features sit in one try, so if one is not supported, the ones after it are
			// not set either.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// the parser implementation does not support these features
		}
		return factory;
	}

	/**
	 * Returns a pooled namespace-aware builder, or a new one; null when none can be created.
	 */
	public static DocumentBuilder getDocumentBuilder() {
		return getDocumentBuilder(documentBuilders, documentBuilderFactory);
	}

	/**
	 * Only builders from getDocumentBuilder belong here, and a builder must not be used after it
	 * is handed back.
	 */
	public static void returnDocumentBuilder(DocumentBuilder documentBuilder) {
		returnDocumentBuilder(documentBuilders, documentBuilder);
	}

	/**
	 * Returns a pooled builder that is not namespace aware, or a new one; null when none can be
	 * created.
	 */
	public static DocumentBuilder getDocumentBuilderNotNamespaceAware() {
		return getDocumentBuilder(documentBuildersNotNamespaceAware, documentBuilderFactoryNotNamespaceAware);
	}

	public static void returnDocumentBuilderNotNamespaceAware(DocumentBuilder documentBuilder) {
		returnDocumentBuilder(documentBuildersNotNamespaceAware, documentBuilder);
	}

	/**
	 * Parses the stream with a pooled builder of the requested kind and always hands the builder
	 * back, even when the parse fails.
	 */
	public static Document parse(InputStream inputStream, boolean namespaceAware) throws SAXException, IOException {
		// If no builder can be created this is null: the parse then throws NullPointerException,
		// and the finally block passes null, which is ignored.
		DocumentBuilder documentBuilder = namespaceAware ? getDocumentBuilder() : getDocumentBuilderNotNamespaceAware();
		try {
			return documentBuilder.parse(inputStream);
		} finally {
			// The builder goes back to the queue of the kind it was taken from, since the two
			// kinds differ in namespace awareness.
			if (namespaceAware) {
				returnDocumentBuilder(documentBuilder);
			} else {
				returnDocumentBuilderNotNamespaceAware(documentBuilder);
			}
		}
	}

	private static DocumentBuilder getDocumentBuilder(ConcurrentLinkedQueue<DocumentBuilder> pool, DocumentBuilderFactory factory) {
		// poll never blocks. An empty queue leads to a new builder instead of a wait, so the
		// number of builders grows with peak concurrency.
		DocumentBuilder documentBuilder = pool.poll();
		if (documentBuilder != null) {
			return documentBuilder;
		}
		try {
			// The factory is locked while creating a builder so threads never use it at the same
			// time.
			synchronized (factory) {
				return factory.newDocumentBuilder();
			}
		} catch (ParserConfigurationException e) {
			return null;
		}
	}

	private static void returnDocumentBuilder(ConcurrentLinkedQueue<DocumentBuilder> pool, DocumentBuilder documentBuilder) {
		if (documentBuilder != null) {
			// Clears state left by this user before the builder is reused.
			documentBuilder.reset();
			pool.add(documentBuilder);
		}
	}
}
