/*
 * Hands out SAXParser objects from a shared queue, creating one from a single namespace-aware
 * factory when the queue is empty. Callers take a parser with getDocumentBuilder and may give it
 * back with returnDocumentBuilder; a reused parser is reset before it is handed out again.
 */
package com.ibm.rdm.fronting.server.common.util;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class SAXParserUtil {
	static ConcurrentLinkedQueue<SAXParser> saxParsers = new ConcurrentLinkedQueue<SAXParser>();
	static SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
	
	static{
		// Namespace awareness gives handlers local names and namespace URIs, which TagCountUtil's
		// handler matches on.
		saxParserFactory.setNamespaceAware(true);
		// keep external entities and DTDs from being fetched while parsing
		try {
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// the parser implementation does not support these features
		}
	}
	
	public static SAXParser getDocumentBuilder() {
		SAXParser saxParser = saxParsers.poll();
		if ( saxParser != null){
			saxParser.reset();
			return saxParser;
		}
		try {
			// Parser creation is serialized on the one shared factory so that concurrent callers
			// never use it at once.
			synchronized (saxParserFactory) {
				saxParser = saxParserFactory.newSAXParser();
			}
			return saxParser;
		} catch (SAXException e) {
			// Callers receive null when no parser can be created.
			return null;
		} catch (ParserConfigurationException e) {
			return null;
		}
	}

	public static void returnDocumentBuilder(SAXParser saxParser) {
		if (saxParser != null){
				saxParsers.add(saxParser);
		}
	}

}
