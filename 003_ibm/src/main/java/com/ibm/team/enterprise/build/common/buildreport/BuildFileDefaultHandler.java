/*
 * Builds one BuildFileXMLModel for each file element in the inputs, outputs or parser-outputs
 * namespace of a build report, filling its fields from the text of the child elements. The three
 * SAX callbacks share two fields: characters appends text to currentContent, startElement clears
 * that text and opens a new model when a file element begins, and endElement copies the gathered
 * text into the open model. When a file element closes, the model goes to the matching finished
 * hook, which does nothing here and is meant for subclasses to override, and the open model is
 * then cleared.
 */
package com.ibm.team.enterprise.build.common.buildreport;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Parser Handler for reading the buildReport.xml file to
 * get build file information
 *
 */
public class BuildFileDefaultHandler extends DefaultHandler {

	/**
	 * Each element is matched on its namespace URI plus its local name. The parser must be
	 * namespace aware, because otherwise SAX passes no namespace URI to the callbacks and no
	 * element here would match.
	 */
	protected final static String INPUTS_NAME_SPACE = "http://www.ibm.com/team/enterprise/build/buildmap/inputs/1.0/";
	protected final static String OUTPUTS_NAMESPACE = "http://www.ibm.com/team/enterprise/build/buildmap/outputs/1.0/";
	protected final static String PARSER_OUTPUTS_NAMESPACE = "http://www.ibm.com/team/enterprise/build/buildmap/parserOutputs/1.0/";

	// Inputs elements
	protected final static String INPUTS_FILE_ELEMENT = "file";
	/**
	 * The same local names appear in all three namespaces. Only the URI decides which group of
	 * setters runs and which finished hook gets the model.
	 */
	protected final static String INPUTS_TYPE_ELEMENT = "type";
	protected final static String INPUTS_MEMBER_NAME_ELEMENT = "memberName";
	protected final static String INPUTS_MODULE_NAME_ELEMENT = "module";
	protected final static String INPUTS_SERVICE_PROGRAM_NAME_ELEMENT = "serviceProgram";
	protected final static String INPUTS_COMPONENT_UUID_ELEMENT = "componentUUID";
	protected final static String INPUTS_COMPONENT_NAME_ELEMENT = "componentName";
	protected final static String INPUTS_PROJECT_NAME_ELEMENT = "projectName";
	protected final static String INPUTS_PATH_NAME_ELEMENT = "pathName";
	protected final static String INPUTS_TIMESTAMP_ELEMENT = "timestamp";
	protected final static String INPUTS_UUID_ELEMENT = "uuid";
	protected final static String INPUTS_STATE_UUID_ELEMENT = "stateUuid";
	protected final static String INPUTS_RESOURCE_DEFINITION_ID_ELEMENT = "resourceDefinitionID";
	protected final static String INPUTS_RESOURCE_DEFINITION_STATE_ID_ELEMENT = "resourceDefinitionStateID";
	protected final static String INPUTS_BUILD_FILE_ELEMENT = "buildFile";
	protected final static String INPUTS_BUILD_PATH_ELEMENT = "buildPath";
	protected final static String INPUTS_PARSER_OUTPUT_BUILD_PATH_ELEMENT = "parserOutputBuildPath";
	protected final static String INPUTS_PROMOTION_BUILD_PATH_ELEMENT = "promotionBuildPath";
	protected final static String INPUTS_INPUT_TYPE_ELEMENT = "inputType";
	protected final static String INPUTS_SCM_LOCATION_ELEMENT = "scmLocation";
	protected final static String INPUTS_OUTPUT_TYPE_ELEMENT = "outputType";
	protected final static String INPUTS_HFS_ELEMENT = "hfs";

	// Outputs elements
	protected final static String OUTPUTS_FILE_ELEMENT = "file";
	protected final static String OUTPUTS_TYPE_ELEMENT = "type";
	protected final static String OUTPUTS_MEMBER_NAME_ELEMENT = "memberName";
	protected final static String OUTPUTS_MODULE_NAME_ELEMENT = "module";
	protected final static String OUTPUTS_SERVICE_PROGRAM_NAME_ELEMENT = "serviceProgram";
	protected final static String OUTPUTS_COMPONENT_UUID_ELEMENT = "componentUUID";
	protected final static String OUTPUTS_COMPONENT_NAME_ELEMENT = "componentName";
	protected final static String OUTPUTS_PROJECT_NAME_ELEMENT = "projectName";
	protected final static String OUTPUTS_PATH_NAME_ELEMENT = "pathName";
	protected final static String OUTPUTS_TIMESTAMP_ELEMENT = "timestamp";
	protected final static String OUTPUTS_UUID_ELEMENT = "uuid";
	protected final static String OUTPUTS_STATE_UUID_ELEMENT = "stateUuid";
	protected final static String OUTPUTS_RESOURCE_DEFINITION_ID_ELEMENT = "resourceDefinitionID";
	protected final static String OUTPUTS_RESOURCE_DEFINITION_STATE_ID_ELEMENT = "resourceDefinitionStateID";
	protected final static String OUTPUTS_BUILD_FILE_ELEMENT = "buildFile";
	protected final static String OUTPUTS_SEQUENTIAL_ELEMENT = "sequential";
	protected final static String OUTPUTS_HFS_ELEMENT = "hfs";
	protected final static String OUTPUTS_DEPLOYTYPE_ELEMENT = "deployType";
	protected final static String OUTPUTS_BUILD_PATH_ELEMENT = "buildPath";
	protected final static String OUTPUTS_PROMOTION_BUILD_PATH_ELEMENT = "promotionBuildPath";
	protected final static String OUTPUTS_OUTPUT_TYPE_ELEMENT = "outputType";
	protected final static String OUTPUTS_SCM_LOCATION_ELEMENT = "scmLocation";
	protected final static String OUTPUTS_INPUT_TYPE_ELEMENT = "inputType";

	// Parser Outputs elements
	protected final static String PARSER_OUTPUTS_FILE_ELEMENT = "file";
	protected final static String PARSER_OUTPUTS_TYPE_ELEMENT = "type";
	protected final static String PARSER_OUTPUTS_RESOURCE_NAME_ELEMENT = "resourceName";
	protected final static String PARSER_OUTPUTS_MEMBER_NAME_ELEMENT = "memberName";
	protected final static String PARSER_OUTPUTS_MODULE_NAME_ELEMENT = "module";
	protected final static String PARSER_OUTPUTS_SERVICE_PROGRAM_NAME_ELEMENT = "serviceProgram";
	protected final static String PARSER_COMPONENT_UUID_ELEMENT = "componentUUID";
	protected final static String PARSER_OUTPUTS_COMPONENT_NAME_ELEMENT = "componentName";
	protected final static String PARSER_OUTPUTS_PROJECT_NAME_ELEMENT = "projectName";
	protected final static String PARSER_OUTPUTS_PATH_NAME_ELEMENT = "pathName";
	protected final static String PARSER_OUTPUTS_TIMESTAMP_ELEMENT = "timestamp";
	protected final static String PARSER_OUTPUTS_UUID_ELEMENT = "uuid";
	protected final static String PARSER_OUTPUTS_STATE_UUID_ELEMENT = "stateUuid";
	protected final static String PARSER_OUTPUTS_BUILD_FILE_ELEMENT = "buildFile";
	protected final static String PARSER_OUTPUTS_BUILD_PATH_ELEMENT = "buildPath";
	protected final static String PARSER_OUTPUTS_SEQUENTIAL_ELEMENT = "sequential";
	protected final static String PARSER_OUTPUTS_PROMOTION_BUILD_PATH_ELEMENT = "promotionBuildPath";
	protected final static String PARSER_OUTPUTS_RESOURCE_DEFINITION_ID_ELEMENT = "resourceDefinitionID";
	protected final static String PARSER_OUTPUTS_OUTPUT_TYPE_ELEMENT = "outputType";
	protected final static String PARSER_OUTPUTS_SCM_LOCATION_ELEMENT = "scmLocation";
	protected final static String PARSER_OUTPUTS_INPUT_TYPE_ELEMENT = "inputType";
	protected final static String PARSER_OUTPUTS_RESOURCE_DEFINITION_STATE_ID_ELEMENT = "resourceDefinitionStateID";

	/**
	 * The model now being filled, or null when no file element is open. Field elements are handled
	 * only inside a file element, because endElement calls setters on this reference directly.
	 */
	protected BuildFileXMLModel buildFile = null;
	/**
	 * Text gathered since the last startElement, or null if there has been none. A new element
	 * start clears it, so by the time a leaf element ends it holds only that element's own text.
	 */
	protected String currentContent = null;

	/**
	 * One element's text can arrive in several calls. If "ABC" comes as "AB" then "C", the first
	 * call sets currentContent to "AB" and the second makes it "ABC".
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		// element data sometimes comes back in multiple pieces
		// in those cases keep concatenating them
		if (currentContent == null) {
			currentContent = new String(ch, start, length);
		} else {
			currentContent = currentContent + new String(ch, start, length);
		}
	}

	/**
	 * Opens a fresh model whenever a file element starts in any of the three namespaces. Any model
	 * still open is replaced and never reaches a hook. Start tags of all other elements, in any
	 * namespace, only reset the text.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (INPUTS_NAME_SPACE.equals(uri)) {
			if (INPUTS_FILE_ELEMENT.equals(localName)) {
				buildFile = new BuildFileXMLModel();
			}
		} else if (OUTPUTS_NAMESPACE.equals(uri)) {
			if (OUTPUTS_FILE_ELEMENT.equals(localName)) {
				buildFile = new BuildFileXMLModel();
			}

		} else if (PARSER_OUTPUTS_NAMESPACE.equals(uri)) {
			if (PARSER_OUTPUTS_FILE_ELEMENT.equals(localName)) {
				buildFile = new BuildFileXMLModel();
			}

		}
		// Clearing here drops whitespace or other text that came before this element, such as the
		// indentation between a file tag and its first child. Because of this, an empty element
		// like <type/> passes null to its setter.
		currentContent = null;
	}

	/**
	 * Matches the ending element by namespace, then by local name, and stores the gathered text in
	 * the field of the same name on the open model. End tags that match nothing are ignored.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (INPUTS_NAME_SPACE.equals(uri)) {
			if (INPUTS_FILE_ELEMENT.equals(localName)) {
				// The model is passed to the hook before the field is cleared. A subclass that
				// keeps the model keeps its own reference, and the next file element starts a new
				// object.
				finishedInputFile(buildFile);
				buildFile = null;
			} else if (INPUTS_TYPE_ELEMENT.equals(localName)) {
				buildFile.setType(currentContent);
			} else  if (INPUTS_MODULE_NAME_ELEMENT.equals(localName)) {
				buildFile.setModule(currentContent);
			} else  if (INPUTS_SERVICE_PROGRAM_NAME_ELEMENT.equals(localName)) {
				buildFile.setServiceProgram(currentContent);
			} else  if (INPUTS_COMPONENT_NAME_ELEMENT.equals(localName)) {
				buildFile.setComponentName(currentContent);
			} else  if (INPUTS_COMPONENT_UUID_ELEMENT.equals(localName)) {
				buildFile.setComponentUUID(currentContent);
			} else  if (INPUTS_PATH_NAME_ELEMENT.equals(localName)) {
				buildFile.setPathName(currentContent);
			} else  if (INPUTS_TIMESTAMP_ELEMENT.equals(localName)) {
				// Long.valueOf parses the text as a decimal number, so "42" becomes 42L.
				// Surrounding whitespace, non-numeric text or a null value throws
				// NumberFormatException. That exception passes out of endElement and stops the
				// parse.
				long timestamp = Long.valueOf(currentContent);
				buildFile.setTimestamp(timestamp);
			} else  if (INPUTS_UUID_ELEMENT.equals(localName)) {
				buildFile.setFileUUID(currentContent);
			} else  if (INPUTS_STATE_UUID_ELEMENT.equals(localName)) {
				buildFile.setFileStateUUID(currentContent);
			} else  if (INPUTS_RESOURCE_DEFINITION_ID_ELEMENT.equals(localName)) {
				buildFile.setResourceDefinitionUUID(currentContent);
			} else  if (INPUTS_RESOURCE_DEFINITION_STATE_ID_ELEMENT.equals(localName)) {
				buildFile.setResourceDefinitionStateUUID(currentContent);
			} else  if (INPUTS_BUILD_FILE_ELEMENT.equals(localName)) {
				buildFile.setBuildFile(currentContent);
			} else  if (INPUTS_BUILD_PATH_ELEMENT.equals(localName)) {
				buildFile.setBuildPath(currentContent);
			}  else  if (INPUTS_PARSER_OUTPUT_BUILD_PATH_ELEMENT.equals(localName)) {
				buildFile.setParserOutputBuildPath(currentContent);
			} else  if (INPUTS_PROMOTION_BUILD_PATH_ELEMENT.equals(localName)) {
				buildFile.setPromotionBuildPath(currentContent);
			} else  if (INPUTS_INPUT_TYPE_ELEMENT.equals(localName)) {
				buildFile.setInputType(currentContent);
			} else  if (INPUTS_SCM_LOCATION_ELEMENT.equals(localName)) {
				buildFile.setScmLocation(currentContent);
			} else  if (INPUTS_HFS_ELEMENT.equals(localName)) {
				// Boolean.parseBoolean returns true only for "true" in any letter case. Any other
				// text, and null, gives false.
				buildFile.setHFS(Boolean.parseBoolean(currentContent));
			}
		} else if (OUTPUTS_NAMESPACE.equals(uri)) {
			// Output files are read like inputs, except that outputType is stored where inputs
			// store inputType, parserOutputBuildPath and scmLocation.
			if (OUTPUTS_FILE_ELEMENT.equals(localName)) {
				finishedOutputFile(buildFile);
				buildFile = null;
			} else if (OUTPUTS_TYPE_ELEMENT.equals(localName)) {
				buildFile.setType(currentContent);
			} else  if (OUTPUTS_MODULE_NAME_ELEMENT.equals(localName)) {
				buildFile.setModule(currentContent);
			} else  if (OUTPUTS_SERVICE_PROGRAM_NAME_ELEMENT.equals(localName)) {
				buildFile.setServiceProgram(currentContent);
			} else  if (OUTPUTS_COMPONENT_NAME_ELEMENT.equals(localName)) {
				buildFile.setComponentName(currentContent);
			} else  if (OUTPUTS_COMPONENT_UUID_ELEMENT.equals(localName)) {
				buildFile.setComponentUUID(currentContent);
			} else  if (OUTPUTS_PATH_NAME_ELEMENT.equals(localName)) {
				buildFile.setPathName(currentContent);
			} else  if (OUTPUTS_TIMESTAMP_ELEMENT.equals(localName)) {
				// Same parsing rule as the inputs timestamp. Text that is not a number, or is
				// missing, throws and ends the parse.
				long timestamp = Long.valueOf(currentContent);
				buildFile.setTimestamp(timestamp);
			} else  if (OUTPUTS_UUID_ELEMENT.equals(localName)) {
				buildFile.setFileUUID(currentContent);
			} else  if (OUTPUTS_STATE_UUID_ELEMENT.equals(localName)) {
				buildFile.setFileStateUUID(currentContent);
			} else  if (OUTPUTS_RESOURCE_DEFINITION_ID_ELEMENT.equals(localName)) {
				buildFile.setResourceDefinitionUUID(currentContent);
			} else  if (OUTPUTS_RESOURCE_DEFINITION_STATE_ID_ELEMENT.equals(localName)) {
				buildFile.setResourceDefinitionStateUUID(currentContent);
			} else  if (OUTPUTS_BUILD_FILE_ELEMENT.equals(localName)) {
				buildFile.setBuildFile(currentContent);
			} else  if (OUTPUTS_BUILD_PATH_ELEMENT.equals(localName)) {
				buildFile.setBuildPath(currentContent);
			} else  if (OUTPUTS_PROMOTION_BUILD_PATH_ELEMENT.equals(localName)) {
				buildFile.setPromotionBuildPath(currentContent);
			} else  if (OUTPUTS_OUTPUT_TYPE_ELEMENT.equals(localName)) {
				buildFile.setOutputType(currentContent);
			} else  if (OUTPUTS_HFS_ELEMENT.equals(localName)) {
				buildFile.setHFS(Boolean.parseBoolean(currentContent));
			} 
		} else if (PARSER_OUTPUTS_NAMESPACE.equals(uri)) {
			// Parser-output files also store sequential, which the other two namespaces do not
			// read. Unlike the other two, they skip module and hfs.
			if (PARSER_OUTPUTS_FILE_ELEMENT.equals(localName)) {
				// Routes to the parser-output hook, so a subclass can tell these models apart from
				// input and output models even though all three are the same class.
				finishedParserOutputFile(buildFile);
				buildFile = null;
			} else if (PARSER_OUTPUTS_TYPE_ELEMENT.equals(localName)) {
				buildFile.setType(currentContent);
			} else  if (PARSER_OUTPUTS_SERVICE_PROGRAM_NAME_ELEMENT.equals(localName)) {
				buildFile.setServiceProgram(currentContent);
			} else  if (PARSER_OUTPUTS_COMPONENT_NAME_ELEMENT.equals(localName)) {
				buildFile.setComponentName(currentContent);
			} else  if (PARSER_COMPONENT_UUID_ELEMENT.equals(localName)) {
				buildFile.setComponentUUID(currentContent);
			} else  if (PARSER_OUTPUTS_PATH_NAME_ELEMENT.equals(localName)) {
				buildFile.setPathName(currentContent);
			} else  if (PARSER_OUTPUTS_TIMESTAMP_ELEMENT.equals(localName)) {
				// Timestamps here go through the same Long.valueOf parsing, with the same failure
				// on missing or non-numeric text.
				long timestamp = Long.valueOf(currentContent);
				buildFile.setTimestamp(timestamp);
			} else  if (PARSER_OUTPUTS_UUID_ELEMENT.equals(localName)) {
				buildFile.setFileUUID(currentContent);
			} else  if (PARSER_OUTPUTS_STATE_UUID_ELEMENT.equals(localName)) {
				buildFile.setFileStateUUID(currentContent);
			} else  if (PARSER_OUTPUTS_RESOURCE_DEFINITION_ID_ELEMENT.equals(localName)) {
				buildFile.setResourceDefinitionUUID(currentContent);
			} else  if (PARSER_OUTPUTS_RESOURCE_DEFINITION_STATE_ID_ELEMENT.equals(localName)) {
				buildFile.setResourceDefinitionStateUUID(currentContent);
			} else  if (PARSER_OUTPUTS_BUILD_FILE_ELEMENT.equals(localName)) {
				buildFile.setBuildFile(currentContent);
			} else  if (PARSER_OUTPUTS_BUILD_PATH_ELEMENT.equals(localName)) {
				buildFile.setBuildPath(currentContent);
			} else  if (PARSER_OUTPUTS_SEQUENTIAL_ELEMENT.equals(localName)) {
				// The sequential text is stored as a string, not converted to a boolean as hfs is
				// in the other namespaces.
				buildFile.setSequential(currentContent);
			} else  if (PARSER_OUTPUTS_PROMOTION_BUILD_PATH_ELEMENT.equals(localName)) {
				buildFile.setPromotionBuildPath(currentContent);
			} else  if (PARSER_OUTPUTS_OUTPUT_TYPE_ELEMENT.equals(localName)) {
				buildFile.setOutputType(currentContent);
			}
		}
	}

	/**
	 * Called once the Input Build File element has been parsed.
	 */
	public void finishedInputFile(BuildFileXMLModel buildFile) {
	}

	/**
	 * Called once the Output Build File element has been parsed.
	 */
	public void finishedOutputFile(BuildFileXMLModel buildFile) {
	}

	/**
	 * Called once the Parser Output Build File element has been parsed.
	 */
	public void finishedParserOutputFile(BuildFileXMLModel buildFile) {
	}
}
