/*
 * Runs SAX parses over ReqPro export files on disk: the baseline package contents go through the
 * handler given to the constructor, and discussions go through a handler passed with each call.
 * Each method builds its own namespace-aware parser with external general and parameter entities
 * turned off. It then seeds the handler with a new empty Project as its root and parses the file,
 * so the parsed data ends up in the handler rather than being returned. migratePackageContents
 * needs the constructor that takes a handler.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Project;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class ReqProBaselinePkgContentsMigrateHandler{
	private static Log logger = LogFactory.getLog(ReqProBaselinePkgContentsMigrateHandler.class);
	BaselinePkgContentsHandler a_oBaseLineSaxHandler;

	public Project getProject() {
		return null;
	}
	public ReqProBaselinePkgContentsMigrateHandler(BaselinePkgContentsHandler basehand) {
		a_oBaseLineSaxHandler=basehand;
	}
	public ReqProBaselinePkgContentsMigrateHandler() {
	}
	

	public void migratePackageContents(final String pkgLocation)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory a_oSaxParserFactory = SAXParserFactory.newInstance();
		a_oSaxParserFactory.setNamespaceAware(true);
		// do not resolve external entities
		a_oSaxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		a_oSaxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser a_oSaxParser = a_oSaxParserFactory.newSAXParser();
		logger.debug("+++++ Parsing the baseline1 info from +++++" + pkgLocation);
		// A fresh Project per call keeps each parse from adding onto an earlier root.
		Project a_oBaseline1 = new Project();
		a_oBaseLineSaxHandler.setBaselineRoot(a_oBaseline1);
		a_oSaxParser.parse(new File(pkgLocation), a_oBaseLineSaxHandler);
	}
	
	/**
	 * The handler comes with the call rather than from a field, so one instance can parse
	 * discussions with different handlers.
	 */
	public void migrateDiscussions(final String discsLocation, ReqproDiscsMigrationHandler discMigHandler)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory a_oSaxParserFactory = SAXParserFactory.newInstance();
		a_oSaxParserFactory.setNamespaceAware(true);
		// do not resolve external entities
		a_oSaxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		a_oSaxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser a_oSaxParser = a_oSaxParserFactory.newSAXParser();
		logger.debug("+++++ Parsing the discussions info from +++++" + discsLocation);
		Project a_oRp = new Project();
		discMigHandler.setBaselineRoot(a_oRp);
		a_oSaxParser.parse(new File(discsLocation), discMigHandler);
	}

}
