package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatahandlers;

import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Project;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjectStructure;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Provider class to load a baseline, project structure file from disc.
 * 
 * Provider parses baseline packages and creates a baseline project hierarchy in memory for consumer access and to
 * feed the data model.
 * 
 */
public class ReqProBaselineDataProvider {
	
	/** Common Logger */
	private static Log logger = LogFactory.getLog(ReqProBaselineDataProvider.class);

    public ReqProBaselineDataProvider() {
    }

    public Project getProject() {
        return null;
    }
	
	public ProjectStructure loadProjectStructure(String baselineLoc) throws Exception {
		// The reader is built with true and filled from the baseline location before its structure
		// is read back.
		ProjectStructureReader projStructureReader = new ProjectStructureReader(true);
		projStructureReader.readProjectStructure(baselineLoc);
		return projStructureReader.getProjectStructure(); 		
	}

    /**
     * Read the XML package list and package root baselines from disk.
     * 
     * Provider populates an overall package instance that retrieves the baselines from the XML grammar
     * 
     * @param sBaseline1Loc package location
     * @throws IOException
     *             if I/O error prevented the file from being read
     * @throws SAXException
     *             if SAX error occurred during parsing
     * @throws ParserConfigurationException
     *             if parser cannot be configured for use
     */
	public Project readPackageList(String sBaseline1Loc) throws ParserConfigurationException, SAXException, IOException {
        // Appends a separator only when one is missing, so "dir" and "dir/" both resolve to the
        // same BaselineList.XML.
        sBaseline1Loc = sBaseline1Loc.endsWith(File.separator) ? sBaseline1Loc : sBaseline1Loc + File.separator;
		return readPackage(sBaseline1Loc + "BaselineList.XML");
    }

	public Project readPackage(String pkgLocation) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory a_oSaxParserFactory = SAXParserFactory.newInstance();
		// Namespace awareness is needed so the handler receives local names as well as raw
		// (qualified) names.
		a_oSaxParserFactory.setNamespaceAware(true);
		// Do not resolve external entities or DTDs
		a_oSaxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Turning off external entity and DTD loading keeps the parse limited to the local file
		// contents. The Apache feature works only on parsers that recognise it; others reject it
		// with SAXNotRecognizedException.
		a_oSaxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		a_oSaxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser a_oSaxParser = a_oSaxParserFactory.newSAXParser();

		BaselineSaxHandler a_oBaseLineSaxHandler = new BaselineSaxHandler();
		logger.debug("+++++ Parsing the baseline1 info from +++++" + pkgLocation);
		// The caller gets back this same object after the handler has filled it during parse.
		Project a_oBaseline1 = new Project();
		a_oBaseLineSaxHandler.setBaselineRoot(a_oBaseline1);
		// Parse errors surface as SAXException after BaselineSaxHandler has logged them, and in
		// that case no project is returned.
		a_oSaxParser.parse(new File(pkgLocation), a_oBaseLineSaxHandler);

        return a_oBaseline1;
    }

}
