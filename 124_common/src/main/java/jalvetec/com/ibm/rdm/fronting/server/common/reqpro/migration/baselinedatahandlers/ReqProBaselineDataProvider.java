/*
 * Reads baseline data from disk into model objects. readPackageList builds the path of
 * BaselineList.XML inside a baseline folder and hands it to readPackage. readPackage parses that
 * file with a namespace-aware SAX parser and a BaselineSaxHandler that fills a fresh Project.
 * loadProjectStructure delegates to a ProjectStructureReader and returns the structure it
 * collected.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatahandlers;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

import jalvetec.com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Project;
import jalvetec.com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjectStructure;

public class ReqProBaselineDataProvider {

	private static Log logger = LogFactory.getLog(ReqProBaselineDataProvider.class);

	public ReqProBaselineDataProvider() {
		super();
	}
	
	/**
	 * Returns null in every case; no project is held by this class.
	 */
	public Project getProject() {
		return null;
	}
	
	
	
	
	public ProjectStructure loadProjectStructure( String baselineLoc) throws Exception {
		
		ProjectStructureReader projStructureReader = new ProjectStructureReader(false);
		projStructureReader.readProjectStructure(baselineLoc);
		// The structure is taken from the reader only after readProjectStructure has filled it, so
		// these two calls must stay in this order.
		return projStructureReader.getProjectStructure();
	}

	/**
	 * Example: "C:\b1" on Windows becomes "C:\b1\BaselineList.XML"; a path already ending in the
	 * separator is used as it is.
	 */
	public Project readPackageList( String sBaseline1Loc)
			throws ParserConfigurationException, SAXException, IOException {

		/* Make sure the path ends with a separator */
		sBaseline1Loc = sBaseline1Loc.endsWith( File.separator) ? sBaseline1Loc : sBaseline1Loc + File.separator;

		/* pass the BaselineList.xml to readPacakge function */
		return readPackage(sBaseline1Loc + "BaselineList.XML");

	}

	public Project readPackage(String pkgLocation)
			throws ParserConfigurationException, SAXException, IOException {

		// Initialize the SAX parser
		SAXParserFactory a_oSaxParserFactory = SAXParserFactory.newInstance();

		a_oSaxParserFactory.setNamespaceAware( true);

		// Keep external entities out of the parse
		a_oSaxParserFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false);
		a_oSaxParserFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);

		SAXParser a_oSaxParser = a_oSaxParserFactory.newSAXParser();

		// Initialize the SAX Handler
		BaselineSaxHandler a_oBaseLineSaxHandler = new BaselineSaxHandler();

		// Parse the BaselineList.XML
		logger.debug( "+++++ Parsing the baseline1 info from +++++" + pkgLocation);
		Project a_oBaseline1 = new Project();

		// The handler must receive the root before parse runs, because parsing fills that Project,
		// and the same object is returned.
		a_oBaseLineSaxHandler.setBaselineRoot( a_oBaseline1);
		a_oSaxParser.parse( new File(pkgLocation), a_oBaseLineSaxHandler);

		return a_oBaseline1;
	}

	
	
}
