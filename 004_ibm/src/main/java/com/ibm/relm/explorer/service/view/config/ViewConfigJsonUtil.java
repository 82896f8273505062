/*
 * Converts a view configuration between a namespaced XML form and a JSON object, and can also
 * patch an existing view element from flat JSON. getJsonString queries fixed paths under the root
 * view element and fills a JSON object, using placeholders or default colors for missing fields
 * and nested arrays for query templates, resources, links, projects, post-load actions and
 * container contents. getXmlDocumentFromJsonString works the other way: it builds a new DOM with
 * createElementNS under VIEW_NAMESPACE. Its isSnapshot flag decides the snapshot attribute,
 * whether originalViewUUID or parentUUID is written, and whether container contents are written.
 * Shared helpers turn element attributes into JSON objects and scalar JSON entries back into
 * attributes, and every call keeps its state in local variables.
 */
package com.ibm.relm.explorer.service.view.config;

import com.ibm.relm.explorer.service.internal.JFSQueryUtil;
import com.ibm.team.jfs.app.xml.util.XmlDocument;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpRequest;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ViewConfigJsonUtil
{
	/**
	 * Namespace URI given to every element created on the JSON-to-XML side. The reading side
	 * matches elements through the prefixed names built by _qn instead.
	 */
	private static final String	VIEW_NAMESPACE = "http://relm.example/view/0.9/";

	/**
	 * The ATTRIBUTE_* names serve both as XML attribute names and as JSON keys, so "value",
	 * "label", "description", "type" and the others are spelled the same in both forms.
	 */
	private static final String	ATTRIBUTE_VALUE = "value";
	
	private static final String	ATTRIBUTE_NAME = "name";

	private static final String	ATTRIBUTE_TYPE = "type";

	private static final String	ATTRIBUTE_COMMAND = "command";

	private static final String	ATTRIBUTE_CONTAINERID = "containerId";

	private static final String	ATTRIBUTE_RESOURCES = "resources";

	private static final String	ATTRIBUTE_ALTTYPE = "alternativeType";
	
	private static final String	ATTRIBUTE_MANDATORY = "mandatory";
	
	private static final String	ATTRIBUTE_LABEL = "label";
	
	private static final String	ATTRIBUTE_DESCRIPTION = "description";

	private static final String	ATTRIBUTE_ID = "id";

	private static final String	ATTRIBUTE_SNAPSHOT = "snapshot";

	private static final String	ATTRIBUTE_OPERATOR_TYPE = "operatorType";

	/**
	 * XML_* are local element names. Reading wraps them with _qn for doc.query paths, and writing
	 * passes them unprefixed to createElementNS together with VIEW_NAMESPACE.
	 */
	private static final String	XML_VIEW = "view";

	private static final String XML_ID = "id";
	
	private static final String XML_NAME = "name";
	
	private static final String XML_DESCRIPTION = "description";
	
	private static final String XML_OWNEDBY = "ownedBy";
	
	private static final String XML_SCOPE = "scope";
	
	private static final String XML_PARENTUUID = "parentUUID";
	
	private static final String XML_ORIGINALVIEWUUID = "originalViewUUID";
	
	private static final String XML_NODELOCK = "nodeLock";
	
	private static final String XML_SELECTIONTYPE = "selectionType";
	
	private static final String XML_ENDPOINT = "endpoint";
	
	private static final String XML_LAYOUT = "layout";
	
	private static final String XML_BACKGROUND = "backgroundshape";
	
	private static final String XML_PROJECTSCOPE = "projectScope";
	
	private static final String XML_PROJECT = "project";
	
	private static final String XML_QUERY = "query";
	
	private static final String XML_PARAM = "param";

	private static final String XML_POSTLOAD = "postLoad"; 
	
	private static final String XML_CONTAINERSCONTENTS = "containersContents";

	private static final String XML_QUERY_TEMPLATE = "queryTemplate";
	
	private static final String XML_COMPONENT = "component";

	private static final String XML_COMPONENTS = "components";

	private static final String XML_RESOURCE = "resource";
	
	private static final String XML_RESOURCES = "resources";
	
	private static final String XML_HOVER = "hover";

	private static final String XML_SORT = "sort";

	private static final String XML_HIDE_PREDEFINED_HOVERS = "hidePredefinedHovers";

	private static final String XML_ACTIONS = "actions";

	private static final String XML_HIDE_PREDEFINED_ACTIONS = "hidePredefinedActions";

	private static final String XML_STATUS = "status";

	private static final String XML_LINK = "link";

	private static final String XML_ITEM = "item";

	private static final String XML_PROP = "prop";

	private static final String XML_CONNECTION = "connection";
	
	private static final String XML_TARGET = "target";
	
	private static final String XML_FOCUS_NODE_COLOR = "focusNodeColor";
	
	private static final String XML_FOCUS_LINE_COLOR = "focusLineColor";
	
	private static final String XML_DROP_NODE_COLOR = "dropNodeColor";

	/**
	 * JSON_* are keys of the JSON form. Most match their XML counterpart, but JSON_QUERY_TEMPLATE
	 * is the plural "queryTemplates" while the element is "queryTemplate".
	 */
	private static final String JSON_LAYOUT = "layout";
	
	private static final String JSON_DESCRIPTION = "description";
	
	private static final String JSON_OWNEDBY = "ownedBy";
	
	private static final String JSON_PARENTUUID = "parentUUID";
	
	private static final String JSON_ORIGINALVIEWUUID = "originalViewUUID";
	
	private static final String JSON_NODELOCK = "nodeLock";
	
	private static final String JSON_SELECTIONTYPE = "selectionType";
	
	private static final String JSON_ENDPOINT = "endpoint";
	
	private static final String JSON_BACKGROUND = "backgroundshape";
	
	private static final String JSON_PROJECTSCOPE = "projectScope";
	
	private static final String JSON_SHARED = "shared";
	
	private static final String JSON_SPARQL = "sparql";

	private static final String JSON_PARAMS = "params";
	
	private static final String JSON_POSTLOAD = "postLoad";

	private static final String JSON_QUERY_TEMPLATE = "queryTemplates";

	private static final String JSON_RESOURCE_INFO = "resourceInfo";

	private static final String JSON_COMPONENT = "component";

	private static final String JSON_COMPONENT_INFO = "componentInfo";

	private static final String JSON_TARGET_PROPS = "targetProps";

	private static final String JSON_HOVER_PROPS = "hoverProps";

	private static final String JSON_SORT_PROPS = "sortProps";

	private static final String JSON_HIDE_PREDEFINED_HOVERS = "hidePredefinedHovers";

	private static final String JSON_ACTIONS = "actions";

	private static final String JSON_HIDE_PREDEFINED_ACTIONS = "hidePredefinedActions";

	private static final String JSON_STATUS_LINKS = "statusLinks";

	private static final String JSON_CONNECTION_LINKS = "connectionLinks";
	
	/**
	 * Placeholder stored for diagramName, description, selectionType, layout, backgroundshape and
	 * a template's sparql when their element is missing, so those keys are present in every JSON
	 * result.
	 */
	private static final String NULL_STRING = "";
	
	/**
	 * Defaults put into the JSON when the matching color element is missing or has empty text.
	 */
	private static final String	FOCUS_NODE_COLOR = "#008ABF";
	
	private static final String	FOCUS_LINE_COLOR = "#FFA500";
	
	private static final String	DROP_NODE_COLOR = "#ff00ff";

	private static final String JSON_CONTAINERSCONTENTS = "containersContents";

	private static final String JSON_RESOURCES = "resources";
	
	/**
	 * Builds a prefixed name for query paths. For example, _qn("id") gives "relmview:id", so the
	 * diagram id path becomes "/relmview:view/relmview:id".
	 */
	private static String _qn(String localName)
	{
		return new StringBuilder()
		.append("relmview:")
		.append(localName)
		.toString();
	}
	
    /**
     * Entry point for XML-to-JSON. It serializes the object built by getJsonObject with
     * JSONObject.toString.
     */
    public static String getJsonString(XmlDocument doc) throws RelmException
    {
    	JSONObject json = getJsonObject(doc);
    	return json.toString();
    }

    /**
     * Single-valued fields read only item(0) of their query, so any later duplicates are ignored,
     * while list blocks loop over every match. Display text such as the name, description, colors,
     * resource names and param labels goes through _escapeHtml. Ids, UUIDs, owner, endpoint and
     * selection type are copied as they are.
     */
    private static JSONObject getJsonObject(XmlDocument doc) throws RelmException
    {
		JSONObject rootObject = new JSONObject();
		NodeList nodeList;
		
		// diagram Id
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_ID))
			.toString());
		// diagramId is put only when its element exists and gets no placeholder, unlike
		// diagramName below.
		if (nodeList.getLength() > 0 ) {
			rootObject.put("diagramId", nodeList.item(0).getTextContent());
		}
		
		// diagram name
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_NAME))
			.toString());
		if (nodeList.getLength() > 0 ) {
			rootObject.put("diagramName", _escapeHtml(nodeList.item(0).getTextContent()));
		} else {
			rootObject.put("diagramName", NULL_STRING);
		}

		// focus node color
		nodeList = doc.query(new StringBuilder()
				.append('/').append(_qn(XML_VIEW))
				.append('/').append(_qn(XML_FOCUS_NODE_COLOR))
				.toString());
		// Both a missing element and an element with empty text give the default color. Any other
		// text is HTML-escaped and kept. The two line-color and drop-color blocks below follow the
		// same rule.
		if (nodeList.getLength() > 0 ) {
			if (!"".equals(nodeList.item(0).getTextContent())){
				rootObject.put("focusNodeColor", _escapeHtml(nodeList.item(0).getTextContent()));
			} else{
				rootObject.put("focusNodeColor", FOCUS_NODE_COLOR);
			}
		}else{
			rootObject.put("focusNodeColor", FOCUS_NODE_COLOR);
		}
		
		// focus line color 
		nodeList = doc.query(new StringBuilder()
				.append('/').append(_qn(XML_VIEW))
				.append('/').append(_qn(XML_FOCUS_LINE_COLOR))
				.toString());
		if (nodeList.getLength() > 0 ) {
			if (!"".equals(nodeList.item(0).getTextContent())){
				rootObject.put("focusLineColor", _escapeHtml(nodeList.item(0).getTextContent()));
			} else{
				rootObject.put("focusLineColor", FOCUS_LINE_COLOR);
			}
		}else{
			rootObject.put("focusLineColor", FOCUS_LINE_COLOR);
		}
		
		// drop node color 
		nodeList = doc.query(new StringBuilder()
				.append('/').append(_qn(XML_VIEW))
				.append('/').append(_qn(XML_DROP_NODE_COLOR))
				.toString());
		if (nodeList.getLength() > 0 ) {
			if (!"".equals(nodeList.item(0).getTextContent())){
				rootObject.put("dropNodeColor", _escapeHtml(nodeList.item(0).getTextContent()));
			} else{
				rootObject.put("dropNodeColor", DROP_NODE_COLOR);
			}
		}else{
			rootObject.put("dropNodeColor", DROP_NODE_COLOR);
		}

		// scope (shared or personal)
		boolean shared = true;
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_SCOPE))
			.toString());
		if (nodeList.getLength() > 0 ) {
			String scope = nodeList.item(0).getTextContent();
			if ("personal".equals(scope)){
				shared = false;
			}
		}
		rootObject.put("shared", shared);

		// owned by
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_OWNEDBY))
			.toString());
		// ownedBy, parentUUID and originalViewUUID are put only when present. They have no
		// placeholder, so callers must check for the key.
		if (nodeList.getLength() > 0 ) {
			rootObject.put("ownedBy", nodeList.item(0).getTextContent());
		}

		// parent UUID
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_PARENTUUID))
			.toString());
		if (nodeList.getLength() > 0 ) {
			rootObject.put("parentUUID", nodeList.item(0).getTextContent());
		}
		// original view UUID
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_ORIGINALVIEWUUID))
			.toString());
		if (nodeList.getLength() > 0 ) {
			rootObject.put("originalViewUUID", nodeList.item(0).getTextContent());
		}

		// description
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_DESCRIPTION))
			.toString());
		if (nodeList.getLength() > 0 ) {
			rootObject.put("description", _escapeHtml(nodeList.item(0).getTextContent()));
		} else {
			rootObject.put("description", NULL_STRING);
		}
		
		// node lock
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_NODELOCK))
			.toString());
		if (nodeList.getLength() > 0 ) {
			// nodeLock becomes the boolean true only for the exact text "true". The key is left
			// out entirely when the element is missing.
			rootObject.put("nodeLock", "true".equals(nodeList.item(0).getTextContent()));
		}
		
		// selection type
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_SELECTIONTYPE))
			.toString());
		if (nodeList.getLength() > 0 ) {
			rootObject.put("selectionType", nodeList.item(0).getTextContent());
		} else {
			rootObject.put("selectionType", NULL_STRING);
		}
		
		// endpoint
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_ENDPOINT))
			.toString());
		if (nodeList.getLength() > 0 ) {
			rootObject.put("endpoint", nodeList.item(0).getTextContent());
		}

		// parameters
		rootObject.put("params", _getParams(doc, doc.rootElement()));

		// query stored in queryTemplate
		JSONArray queryTemplates = new JSONArray();
		// Each queryTemplate element becomes {id, params, sparql}. sparql is the text of its first
		// query child, or the placeholder when there is none.
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_QUERY_TEMPLATE))
			.toString());
		for(int i=0; i<nodeList.getLength(); ++i) {
			JSONObject queryTemplate = new JSONObject();
			Element element = (Element)nodeList.item(i);
			queryTemplate.put("id", element.getAttribute("id"));
			queryTemplate.put("params", _getParams(doc, element));
			NodeList sparql = doc.query(element, _qn(XML_QUERY));
			if (sparql.getLength() > 0) {
				queryTemplate.put("sparql", sparql.item(0).getTextContent());
			}
			else {
				queryTemplate.put("sparql", NULL_STRING);
			}
			queryTemplates.add(queryTemplate);
		}
		rootObject.put("queryTemplates", queryTemplates);

		// layout
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_LAYOUT))
			.toString());
		if (nodeList.getLength() > 0 ) {
			// The layout element is kept whole as a serialized XML string rather than converted to
			// JSON. getXmlDocumentFromJsonString parses this string back and imports it.
			rootObject.put("layout", ViewConfig._getXmlString(nodeList.item(0), "UTF-8", false));
		} else {
			rootObject.put("layout", NULL_STRING);
		}

		// resource information
		JSONArray resources = new JSONArray();
		// Each resource element yields id, escaped name and operatorType from its attributes,
		// followed by arrays built from its child elements.
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_RESOURCE))
			.toString());
		for(int i=0; i<nodeList.getLength(); ++i) {
			JSONObject resource = new JSONObject();
			Element element = (Element)nodeList.item(i);
			resource.put("id", element.getAttribute("id"));
			resource.put("name", _escapeHtml(element.getAttribute("name")));
			resource.put("operatorType", element.getAttribute("operatorType"));
			
			// targets and hovers
			resource.put("targetProps",
					_getJsonArrayFromNodeTree(doc, element, _qn(XML_TARGET), _qn(XML_PROP)));

			resource.put("hoverProps",
					_getJsonArrayFromNode(doc, element,
							_qn(XML_HOVER) + "/" + _qn(XML_PROP)));

			// The two hide flags are added only when the attribute has text. They stay strings in
			// the JSON and are not turned into booleans.
			Object hidePredefinedHovers = _getHidePredefinedHovers(element);
			if (hidePredefinedHovers != null) {
				resource.put("hidePredefinedHovers", hidePredefinedHovers);
			}

			// actions
			resource.put("actions",
					_getJsonArrayFromNode(doc, element,
							_qn(XML_ACTIONS) + "/" + _qn(XML_ITEM)));

			Object hidePredefinedActions = _getHidePredefinedActions(element);
			if (hidePredefinedActions != null) {
				resource.put("hidePredefinedActions", hidePredefinedActions);
			}
			

			// status
			resource.put("statusLinks",
					_getJsonArrayFromNode(doc, element,
							_qn(XML_STATUS) + "/" + _qn(XML_LINK)));

			// The component key is left out when the resource has no component child.
			JSONObject component = _getComponent(doc, element);
			if (component != null) {
				resource.put(JSON_COMPONENT, component);
			}

			resources.add(resource);
		}
		rootObject.put("resourceInfo", resources);

		// all components info json
		nodeList = doc.query(new StringBuilder()
				.append('/').append(_qn(XML_VIEW))
				.append('/').append(_qn(XML_COMPONENTS))
				.toString());
		// The components element carries a JSON array as text, which the writing side stores in
		// CDATA. The text is parsed back into a JSONArray, and empty text leaves componentInfo
		// absent. DOM and parse exceptions are printed and skipped, so the rest of the conversion
		// still runs.
		if (nodeList.getLength() > 0 ) {
			String componentText;
			try {
				componentText = nodeList.item(0).getTextContent();
				if(!componentText.isEmpty()) {
					rootObject.put("componentInfo", JSONArray.parse(new StringReader(componentText)));
				}
			} catch (DOMException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// connection link
		JSONArray connections = new JSONArray();
		// The "//" step matches link elements at any depth under connection. Each link's
		// attributes form the base object, then params, targetProps and component are put on top
		// of it. An attribute with one of those names would therefore be replaced.
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_CONNECTION))
			.append("//").append(_qn(XML_LINK))
			.toString());
		for(int i=0; i<nodeList.getLength(); ++i) {
			Element element = (Element)nodeList.item(i);
			JSONObject connLink = _getJsonObjectFromNode(element);

			// parameters
			connLink.put("params", _getParams(doc, element));

			// target information
			connLink.put(JSON_TARGET_PROPS, _getJsonArrayFromNodeTree(doc, element, _qn(XML_TARGET),
					_qn(XML_PROP)));

			// component
			JSONObject component = _getComponent(doc, element);
			if (component != null) {
				connLink.put(JSON_COMPONENT, component);
			}

			connections.add(connLink);
		}
		rootObject.put(JSON_CONNECTION_LINKS, connections);

		// project scope
		JSONArray projects = new JSONArray();
		// Project elements at any depth under projectScope are each flattened to a plain object of
		// their attributes.
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_PROJECTSCOPE))
			.append("//").append(_qn(XML_PROJECT))
			.toString());
		for(int i=0; i<nodeList.getLength(); ++i) {
			Element element = (Element)nodeList.item(i);
			JSONObject project = _getJsonObjectFromNode(element);
			projects.add(project);
		}
		rootObject.put(JSON_PROJECTSCOPE, projects);
		
		// background shape
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_BACKGROUND))
			.toString());
		if (nodeList.getLength() > 0){
			rootObject.put("backgroundshape", ((Element)nodeList.item(0)).getTextContent());
		} else {
			rootObject.put("backgroundshape", NULL_STRING);
		}
		
		// postload
		JSONArray postLoads = new JSONArray();
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_POSTLOAD))
			.toString());
		// Each postLoad becomes {type, command, params}. params is an object keyed by each param's
		// name attribute, so a later param with the same name overwrites an earlier one. A param's
		// type is added only when it is non-empty.
		for(int i=0; i<nodeList.getLength(); ++i) {
			JSONObject postLoad = new JSONObject();
			Element element = (Element)nodeList.item(i);
			postLoad.put("type", element.getAttribute("type"));
			postLoad.put("command", element.getAttribute("command"));
			// getElementsByTagName matches descendants by their full tag name at any depth, not by
			// a relative query path.
			NodeList paramList = element.getElementsByTagName("param");
			JSONObject params = new JSONObject();
			for (int j=0;j<paramList.getLength(); j++){
				JSONObject param = new JSONObject();
				Element paramElement = (Element)paramList.item(j);
				param.put("value", paramElement.getAttribute("value"));
				String type = paramElement.getAttribute("type");
				if ( null!=type && type.length() >0 ) {
					param.put("type", paramElement.getAttribute("type"));
				}
				params.put(paramElement.getAttribute("name"), param);
			}
			postLoad.put("params", params);
			postLoads.add(postLoad);
		}
		rootObject.put("postLoad", postLoads);
		
		// containersContents
		JSONArray containerContents = new JSONArray();
		nodeList = doc.query(new StringBuilder()
			.append('/').append(_qn(XML_VIEW))
			.append('/').append(_qn(XML_CONTAINERSCONTENTS))
			.toString());
		// Each container entry records its containerId and a resources array. Every matched
		// resource element has all its attributes copied as string key/value pairs.
		for(int i=0; i<nodeList.getLength(); ++i) {
			JSONObject containerContent = new JSONObject();
			Element element = (Element)nodeList.item(i);
			containerContent.put("containerId", element.getAttribute(ATTRIBUTE_CONTAINERID));
			NodeList resourceList = element.getElementsByTagName(XML_RESOURCE);
			JSONArray resourcesList = new JSONArray();
			for (int j=0;j<resourceList.getLength(); j++){
				JSONObject resource = new JSONObject();
				Element resourceElement = (Element)resourceList.item(j);
				NamedNodeMap attrMap = resourceElement.getAttributes();
				for( int index = 0; index < attrMap.getLength(); ++index ) {	
					Node attr = attrMap.item(index);
					resource.put( attr.getNodeName(), attr.getNodeValue());
			    }
				resourcesList.add(resource);
			}
			containerContent.put(ATTRIBUTE_RESOURCES, resourcesList);
			containerContents.add(containerContent);
		}
		rootObject.put(JSON_CONTAINERSCONTENTS, containerContents);
		
		return rootObject;
    }

	/**
	 * Uses only the first component child and returns null when there is none, so callers can
	 * leave the key out. Its params are read in the conditional form, which allows structured
	 * values.
	 */
	private static JSONObject _getComponent(XmlDocument doc, Node parent) {
		JSONObject component = null;
		NodeList components = doc.query(parent, _qn(XML_COMPONENT));
		if (components.getLength() > 0) {
			Element componentElement = (Element)components.item(0);
			component = new JSONObject();
			component.put("type", componentElement.getAttribute(ATTRIBUTE_TYPE));
			component.put("params", _getConditionalParams(doc, componentElement));
		}
		return component;
	}

	/**
	 * Works like _getParams, except that a param whose value attribute is missing or empty takes
	 * its value from nested value children instead. For example, a param p holding one value child
	 * with value "a" and operatorType "eq" gives p.value = [{value:"a", operatorType:"eq",
	 * targetProps:[]}]. When there are no such children, the original attribute string is kept.
	 */
	private static JSONObject _getConditionalParams(XmlDocument doc, Node parent) {
		JSONObject params = new JSONObject();
		NodeList nodeList = doc.query(parent, _qn(XML_PARAM));
		for(int i=0; i<nodeList.getLength(); ++i) {
			Element element = (Element)nodeList.item(i);
			JSONObject data = new JSONObject();
			String valueStr = element.getAttribute(ATTRIBUTE_VALUE);
			if (valueStr == null || valueStr.length() <= 0) {
				NodeList values = doc.query(element, _qn(ATTRIBUTE_VALUE));
				JSONArray valueArray = new JSONArray();
				for (int valueIndex = 0; valueIndex < values.getLength(); valueIndex++) {
					JSONObject valueObj = new JSONObject();
					Element valueElement = (Element) values.item(valueIndex);
					valueObj.put(ATTRIBUTE_VALUE, valueElement.getAttribute(ATTRIBUTE_VALUE));
					valueObj.put(ATTRIBUTE_OPERATOR_TYPE,
							valueElement.getAttribute(ATTRIBUTE_OPERATOR_TYPE));
					valueObj.put(JSON_TARGET_PROPS,
							_getJsonArrayFromNodeTree(doc, valueElement, _qn(XML_TARGET),
									_qn(XML_PROP)));
					valueArray.add(valueObj);
				}
				// An empty array falls back to the attribute string, so value is a string in that
				// case and an array only when value children exist.
				data.put(ATTRIBUTE_VALUE, valueArray.isEmpty() ? valueStr : valueArray);
			} else {
				data.put(ATTRIBUTE_VALUE, valueStr);
			}
			data.put(ATTRIBUTE_LABEL, _escapeHtml(element.getAttribute(ATTRIBUTE_LABEL)));
			data.put(ATTRIBUTE_DESCRIPTION, _escapeHtml(element.getAttribute(ATTRIBUTE_DESCRIPTION)));
			if( element.getAttribute(ATTRIBUTE_TYPE) != null) {
				data.put(ATTRIBUTE_TYPE, element.getAttribute(ATTRIBUTE_TYPE));
			}
			String alternativeType = element.getAttribute(ATTRIBUTE_ALTTYPE);
			if (alternativeType != null && !alternativeType.isEmpty()){
				data.put(ATTRIBUTE_ALTTYPE,element.getAttribute(ATTRIBUTE_ALTTYPE));
			}
			// The comparison ignores case, so "TRUE" and "true" both give true and any other text
			// gives false.
			Boolean mandatory = element.getAttribute(ATTRIBUTE_MANDATORY).equalsIgnoreCase("true");
			if( element.getAttribute(ATTRIBUTE_MANDATORY) != null) {
				data.put(ATTRIBUTE_MANDATORY, mandatory);
			}
			// Params are keyed by name, so two params with the same name keep only the later one.
			params.put(element.getAttribute(ATTRIBUTE_NAME) , data);
		}
		return params;
	}

	/**
	 * Looks at the first hover descendant found by tag name. It returns the attribute text only
	 * when that text is non-empty, and otherwise null, so the caller omits the key.
	 */
	private static Object _getHidePredefinedHovers(Element parent) {
		NodeList nodeList = parent.getElementsByTagName(XML_HOVER);
		if (nodeList.getLength() > 0) {
			Element hoversnode = (Element) nodeList.item(0);
			String hidePredefinedHovers = hoversnode.getAttribute(XML_HIDE_PREDEFINED_HOVERS);
			if (hidePredefinedHovers != null && hidePredefinedHovers.length() > 0) {
				return hidePredefinedHovers;
			}
		}
		return null;
	}

	/**
	 * Same rule as for hovers, applied to the first actions descendant and its
	 * hidePredefinedActions attribute.
	 */
	private static Object _getHidePredefinedActions(Element parent) {
		NodeList nodeList = parent.getElementsByTagName(XML_ACTIONS);
		if (nodeList.getLength() > 0) {
			Element actionsnode = (Element) nodeList.item(0);
			String hidePredefinedActions = actionsnode.getAttribute(XML_HIDE_PREDEFINED_ACTIONS);
			if (hidePredefinedActions != null && hidePredefinedActions.length() > 0) {
				return hidePredefinedActions;
			}
		}
		return null;
	}

	/**
	 * Flat form: value is copied as it is, while label and description are HTML-escaped. The
	 * result is keyed by the name attribute, with later duplicates winning.
	 */
	private static JSONObject _getParams(XmlDocument doc, Node parent) {
		JSONObject params = new JSONObject();
		NodeList nodeList = doc.query(parent, _qn(XML_PARAM));
		for(int i=0; i<nodeList.getLength(); ++i) {
			Element element = (Element)nodeList.item(i);
			JSONObject data = new JSONObject();
			data.put(ATTRIBUTE_VALUE, element.getAttribute(ATTRIBUTE_VALUE));
			data.put(ATTRIBUTE_LABEL, _escapeHtml(element.getAttribute(ATTRIBUTE_LABEL)));
			data.put(ATTRIBUTE_DESCRIPTION, _escapeHtml(element.getAttribute(ATTRIBUTE_DESCRIPTION)));
			if( element.getAttribute(ATTRIBUTE_TYPE) != null) {
				data.put(ATTRIBUTE_TYPE, element.getAttribute(ATTRIBUTE_TYPE));
			}
			String alternativeType = element.getAttribute(ATTRIBUTE_ALTTYPE);
			if (alternativeType != null && !alternativeType.isEmpty()) {
				data.put(ATTRIBUTE_ALTTYPE, element.getAttribute(ATTRIBUTE_ALTTYPE));
			}
			Boolean mandatory = element.getAttribute(ATTRIBUTE_MANDATORY).equalsIgnoreCase("true");
			if( element.getAttribute(ATTRIBUTE_MANDATORY) != null) {
				data.put(ATTRIBUTE_MANDATORY, mandatory);
			}
			params.put(element.getAttribute(ATTRIBUTE_NAME) , data);
		}
		return params;
	}

	/**
	 * Makes one JSON object per element matched by the relative path. Only attributes are kept,
	 * and child elements and text are ignored.
	 */
	private static JSONArray _getJsonArrayFromNode(XmlDocument doc, Node parent, String xpath) {
		JSONArray ret = new JSONArray();
		NodeList nodeList = doc.query(parent, xpath);
		for(int i=0; i<nodeList.getLength(); ++i) {
			Element element = (Element)nodeList.item(i);
			ret.add(_getJsonObjectFromNode(element));
		}
		return ret;
	}

	/**
	 * Two-level lookup: for each xpath match, builds an inner array from its xpath2 matches. For
	 * example, two targets with three props and one prop give [[a,b,c],[d]], and a target with no
	 * props gives an empty inner array.
	 */
	private static JSONArray _getJsonArrayFromNodeTree(XmlDocument doc, Node parent, String xpath, String xpath2) {
		JSONArray ret = new JSONArray();
		NodeList nodeList = doc.query(parent, xpath);
		for(int i=0; i<nodeList.getLength(); ++i) {
			JSONArray targetProp = new JSONArray();
			Element element = (Element)nodeList.item(i);

			NodeList nodeList2 = doc.query(element, xpath2);
			for(int j=0; j<nodeList2.getLength(); ++j) {
				Element childElement = (Element)nodeList2.item(j);
				targetProp.add(_getJsonObjectFromNode(childElement));
			}
			ret.add(targetProp);
		}
		return ret;
	}

	/**
	 * Copies every attribute as a string key/value pair. It walks the attributes from last to
	 * first, but since attribute names are distinct the resulting content is the same.
	 */
	private static JSONObject _getJsonObjectFromNode(Element e) {
		JSONObject o = new JSONObject();
		NamedNodeMap attrs = e.getAttributes();
		for(int i=attrs.getLength() - 1; i>=0; --i) {
			Node attr = attrs.item(i);
			o.put(attr.getNodeName(), attr.getNodeValue());
		}
		return o;
	}

	/**
	 * Builds a new document from the JSON form, appending children to the view element in a fixed
	 * order and attaching the view to the document last. When isSnapshot is set, it adds
	 * snapshot="true", writes originalViewUUID instead of parentUUID, and writes
	 * containersContents. Otherwise container contents are dropped.
	 */
	@SuppressWarnings("unchecked")
	public static Document getXmlDocumentFromJsonString(JSONObject json, HttpRequest request, boolean isSnapshot) throws RelmConfigSaveException, ParserConfigurationException, IOException
	{
		DocumentBuilder builder = null;
		// The same builder is used again later to parse the layout string.
		builder = XmlDocument.createNewBuilder();
		
		Document doc = builder.newDocument();
		Object obj;
		Element view = doc.createElementNS(VIEW_NAMESPACE, XML_VIEW);
		if (isSnapshot == true) {
			view.setAttribute(ATTRIBUTE_SNAPSHOT, "true");
		}
		//diagram Id
		_addSimpleObject(json, "diagramId", doc, view, XML_ID, true);

		//diagram name
		_addSimpleObject(json, "diagramName", doc, view, XML_NAME, false);

		//focus node color
		_addSimpleObject(json, "focusNodeColor", doc, view, XML_FOCUS_NODE_COLOR, true);

		//focus line color
		_addSimpleObject(json, "focusLineColor", doc, view, XML_FOCUS_LINE_COLOR, true);

		//drop node color
		_addSimpleObject(json, "dropNodeColor", doc, view, XML_DROP_NODE_COLOR, true);

		// scope
		Element scopeElement = doc.createElementNS(VIEW_NAMESPACE, XML_SCOPE);
		// shared is read as a Boolean: true writes "shared" and false writes "personal". This
		// matches the reading side, which treats only "personal" as not shared.
		Boolean shared = (Boolean) json.get("shared");
		if (shared == true){
			scopeElement.setTextContent("shared");
		} else {
			scopeElement.setTextContent("personal");
		}
		view.appendChild(scopeElement);
		
		//parentUUID
		//originalViewUUID
		if (isSnapshot == true) {
			_addSimpleObject(json, "originalViewUUID", doc, view, XML_ORIGINALVIEWUUID, false);
		} else {
			_addSimpleObject(json, "parentUUID", doc, view, XML_PARENTUUID, false);
		}

		//description
		_addSimpleObject(json, "description", doc, view, XML_DESCRIPTION, false);
		
		//owned by
		_addSimpleObject(json, "ownedBy", doc, view, XML_OWNEDBY, false);
		
		//node lock
		_addSimpleObject(json, JSON_NODELOCK, doc, view, XML_NODELOCK, false);
		
		//selection type
		_addSimpleObject(json, JSON_SELECTIONTYPE, doc, view, XML_SELECTIONTYPE, false);
		
		//endpoint
		_addSimpleObject(json, JSON_ENDPOINT, doc, view, XML_ENDPOINT, false);
		
		//parameters
		_appendParamsEx(json, doc, view);

		//query template
		JSONArray queryTemplates = (JSONArray)json.get(JSON_QUERY_TEMPLATE);
		if (queryTemplates != null) {
			for(Object queryTemplateObj : queryTemplates) {
				Element element = doc.createElementNS(VIEW_NAMESPACE, XML_QUERY_TEMPLATE);
				
				JSONObject queryTemplate = (JSONObject)queryTemplateObj;
				// Every scalar key except sparql, such as id, becomes an attribute. The nested
				// params object is skipped by _addAttributeAsIs, and sparql is then written as
				// CDATA inside a query child.
				_addAttributeAsIs(element, queryTemplate, new String[] { JSON_SPARQL });
				_appendParams(queryTemplate, doc, element);

				String sparql = (String)queryTemplate.get(JSON_SPARQL);
				if (sparql != null) {
					Element query = doc.createElementNS(VIEW_NAMESPACE, XML_QUERY);
					query.appendChild(doc.createCDATASection(sparql));
					element.appendChild(query);
				}
				
				view.appendChild(element);
			}
		}

		//layout 
		String layout = (String)json.get(JSON_LAYOUT);
		if (layout != null) {
			try {
				// The layout string is parsed and its root element deep-imported into this
				// document. A parse failure becomes RelmConfigSaveException, which aborts building
				// the whole document.
				Document layoutDoc = builder.parse(new InputSource(new StringReader(layout)));
				Node layoutElement = doc.importNode(layoutDoc.getDocumentElement(), true);
				view.appendChild(layoutElement);
			} catch (SAXException e) {
				// layout should have valid schema
				throw new RelmConfigSaveException(e);
			}
		}

		//resource Information
		JSONArray resourceInfo = (JSONArray)json.get(JSON_RESOURCE_INFO);
		if (resourceInfo != null) {
			for(Object resourceObj : resourceInfo) {
				Element element = doc.createElementNS(VIEW_NAMESPACE, XML_RESOURCE);

				JSONObject resInfo = (JSONObject)resourceObj;
				// id, name and operatorType are set straight from the JSON. targetProps must be an
				// array of arrays, and each inner array becomes one target element with prop
				// children, mirroring what the reading side produces.
				element.setAttribute(ATTRIBUTE_ID, (String)resInfo.get(ATTRIBUTE_ID));
				element.setAttribute(ATTRIBUTE_NAME, (String)resInfo.get(ATTRIBUTE_NAME));
				element.setAttribute(ATTRIBUTE_OPERATOR_TYPE, (String)resInfo.get(ATTRIBUTE_OPERATOR_TYPE));

				//target
				JSONArray targetProps = (JSONArray)resInfo.get(JSON_TARGET_PROPS);
				for(Object targetProp : targetProps) {
					element.appendChild(_createElementFromJsonAsIs((JSONArray)targetProp, doc, XML_TARGET, XML_PROP, null));
				}
				//hover
				JSONArray hoverProps = (JSONArray)resInfo.get(JSON_HOVER_PROPS);
				// hover, actions and status elements are written only when their arrays exist. The
				// hide flags become attributes on the wrapper element only when they are non-empty
				// strings.
				if (hoverProps != null) {
					Element hoversElement = _createElementFromJsonAsIs(hoverProps, doc, XML_HOVER, XML_PROP, null);
					String hidePredefinedHovers = (String)resInfo.get(JSON_HIDE_PREDEFINED_HOVERS);
					if (hidePredefinedHovers != null && hidePredefinedHovers.length() > 0) {
						hoversElement.setAttribute(XML_HIDE_PREDEFINED_HOVERS, hidePredefinedHovers);
					}
					element.appendChild(hoversElement);
				}
				
				// actions 
				JSONArray actions = (JSONArray)resInfo.get(JSON_ACTIONS);
				if (actions != null) {
					Element actionsElement = _createElementFromJsonAsIs(actions, doc, XML_ACTIONS, XML_ITEM, null);
					String hidePredefinedActions = (String)resInfo.get(JSON_HIDE_PREDEFINED_ACTIONS);
					if (hidePredefinedActions != null && hidePredefinedActions.length() > 0) {
						actionsElement.setAttribute(XML_HIDE_PREDEFINED_ACTIONS, hidePredefinedActions);
					}
					element.appendChild(actionsElement);
				}
				
				//status
				JSONArray statusLinks = (JSONArray)resInfo.get(JSON_STATUS_LINKS);
				if (statusLinks != null) {
					element.appendChild(_createElementFromJsonAsIs(statusLinks, doc, XML_STATUS, XML_LINK, null));
				}

				JSONObject component = (JSONObject) resInfo.get(JSON_COMPONENT);
				if (component != null) {
					element.appendChild(_createComponent(component, doc));
				}
				view.appendChild(element);
			}
		}

		// components info xml
		obj = json.get(JSON_COMPONENT_INFO);
		if (obj != null) {
			if (obj instanceof JSONObject) {
				obj = ((JSONObject) obj).get("items");
			}
			if (obj instanceof JSONArray) {
				Element element = doc.createElementNS(VIEW_NAMESPACE, XML_COMPONENTS);
				Writer writer = new StringWriter();
				((JSONArray) obj).serialize(writer, true);
				element.appendChild(doc.createCDATASection(writer.toString()));
				view.appendChild(element);
			}
		}

		//connection
		Element connection = doc.createElementNS(VIEW_NAMESPACE, XML_CONNECTION);
		JSONArray connectionLinks = (JSONArray)json.get(JSON_CONNECTION_LINKS);
		if (connectionLinks != null) {
			for(Object linkObj : connectionLinks) {
				Element element = doc.createElementNS(VIEW_NAMESPACE, XML_LINK);

				JSONObject link = (JSONObject)linkObj;
				// Scalar link keys become attributes. Nested values such as params, targetProps
				// and component are not written here and are appended as child elements below
				// instead.
				_addAttributeAsIs(element, link, null);

				// parameters
				_appendParams(link, doc, element);

				//target
				JSONArray targetProps = (JSONArray)link.get(JSON_TARGET_PROPS);
				for(Object targetProp : targetProps) {
					element.appendChild(_createElementFromJsonAsIs((JSONArray)targetProp, doc, XML_TARGET, XML_PROP, null));
				}

				JSONObject component = (JSONObject) link.get(JSON_COMPONENT);
				if (component != null) {
					element.appendChild(_createComponent(component, doc));
				}

				connection.appendChild(element);
			}
		}
		view.appendChild(connection);
		
		//projectScope
		Element projects = doc.createElementNS(VIEW_NAMESPACE, XML_PROJECTSCOPE);
		JSONArray projectScope = (JSONArray)json.get(JSON_PROJECTSCOPE);
		if (projectScope != null) {
			for(Object projectObj : projectScope) {
				Element element = doc.createElementNS(VIEW_NAMESPACE, XML_PROJECT);

				JSONObject proj = (JSONObject)projectObj;
				_addAttributeAsIs(element, proj, null);

				projects.appendChild(element);
			}
		}
		view.appendChild(projects);
		
		//background shape
		String backgroundshape = (String)json.get(JSON_BACKGROUND);
		// backgroundshape is written as plain text only when the key is present.
		if (backgroundshape != null) {
			Element element = doc.createElementNS(VIEW_NAMESPACE, XML_BACKGROUND);
			element.setTextContent(backgroundshape);
			view.appendChild(element);
		}

		//postload
		_appendPostLoad(json, doc, view);

		//containersContents
		if (isSnapshot == true) {
			_appendContainerContents(json, doc, view);
		}

		// The document gets its single root element only after all of the view's children have
		// been built.
		doc.appendChild(view);
		return doc;
	}

	/**
	 * Writes one text element from a JSON key and writes nothing when the value is null or absent.
	 * The value goes through toString, so Boolean true becomes "true", and it is HTML-escaped
	 * first when escape is set.
	 */
	private static void _addSimpleObject(JSONObject json, String jsonName, Document doc, Element view, String xmlName, boolean escape) {
		Object obj = json.get(jsonName);
		if (obj == null) {
			return;
		}

		Element idElement = doc.createElementNS(VIEW_NAMESPACE, xmlName);
		String content = obj.toString();
		if (escape) {
			content = _escapeHtml(content);
		}
		idElement.setTextContent(content);
		view.appendChild(idElement);
	}

	/**
	 * Delegates to JFSQueryUtil.escapeHtml, and is used for both reading and writing.
	 */
	public static String _escapeHtml(String text)
	{
		return JFSQueryUtil.escapeHtml(text);
	}

	@SuppressWarnings("unchecked")
	private static void _appendParams(JSONObject parent, Document doc, Element element) {
		JSONObject params = (JSONObject) parent.get(JSON_PARAMS);
		if (params != null){
			for ( @SuppressWarnings("rawtypes") Map.Entry entry : (Set<Map.Entry>)params.entrySet() ) {
				JSONObject param = (JSONObject)entry.getValue();
				String val = (String)param.get(ATTRIBUTE_VALUE);
				String desc = (String)param.get(ATTRIBUTE_DESCRIPTION);
				String type = (String)param.get(ATTRIBUTE_TYPE);
				Element pn = doc.createElementNS(VIEW_NAMESPACE, XML_PARAM);
				pn.setAttribute(ATTRIBUTE_NAME, (String)entry.getKey());
				pn.setAttribute(ATTRIBUTE_VALUE, val);
				pn.setAttribute(ATTRIBUTE_DESCRIPTION, desc);
				if ( null!=type && !type.equals("") ){
					pn.setAttribute(ATTRIBUTE_TYPE, type);
				}
				element.appendChild(pn);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void _appendConditionalParams(JSONObject parent, Document doc, Element element) {
		JSONObject params = (JSONObject) parent.get(JSON_PARAMS);
		if (params != null) {
			for (@SuppressWarnings("rawtypes")
			Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
				JSONObject param = (JSONObject) entry.getValue();
				String desc = (String) param.get(ATTRIBUTE_DESCRIPTION);
				String type = (String) param.get(ATTRIBUTE_TYPE);
				Element pn = doc.createElementNS(VIEW_NAMESPACE, XML_PARAM);
				pn.setAttribute(ATTRIBUTE_NAME, (String) entry.getKey());

				Object val = param.get(ATTRIBUTE_VALUE);
				if (val instanceof String) {
					pn.setAttribute(ATTRIBUTE_VALUE, (String) val);
				}
				else if (val instanceof JSONArray) {
					JSONArray valArray = (JSONArray) val;
					for (Object valEntry : valArray) {
						JSONObject valObj = (JSONObject) valEntry;
						Element value = doc.createElementNS(VIEW_NAMESPACE,
								ATTRIBUTE_VALUE);
						value.setAttribute(ATTRIBUTE_VALUE, (String) valObj.get(ATTRIBUTE_VALUE));
						String operatorType = (String) valObj.get(ATTRIBUTE_OPERATOR_TYPE);
						if (operatorType != null && operatorType.length() > 0) {
							value.setAttribute(ATTRIBUTE_OPERATOR_TYPE, operatorType);
						}

						JSONArray targetProps = (JSONArray) valObj.get(JSON_TARGET_PROPS);
						if (targetProps != null) {
							for (Object targetProp : targetProps) {
								value.appendChild(_createElementFromJsonAsIs((JSONArray) targetProp,
										doc, "target", XML_PROP, null));
							}
						}

						pn.appendChild(value);
					}
				}
				pn.setAttribute(ATTRIBUTE_DESCRIPTION, desc);
				if (null != type && !type.equals("")) {
					pn.setAttribute(ATTRIBUTE_TYPE, type);
				}
				element.appendChild(pn);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void _appendParamsEx(JSONObject parent, Document doc, Element element) {
		JSONObject params = (JSONObject)parent.get(JSON_PARAMS);
		if (params != null){
			for ( @SuppressWarnings("rawtypes") Map.Entry entry : (Set<Map.Entry>)params.entrySet() ) {
				JSONObject param = (JSONObject)entry.getValue();
				String val = (String)param.get(ATTRIBUTE_VALUE);
				String label = (String)param.get(ATTRIBUTE_LABEL);
				String desc = (String)param.get(ATTRIBUTE_DESCRIPTION);
				String type = (String)param.get(ATTRIBUTE_TYPE);
				String alttype = (String)param.get(ATTRIBUTE_ALTTYPE);
				
				Object mand = param.get(ATTRIBUTE_MANDATORY);
				// mandatory may arrive as a Boolean or a String. For example, Boolean.TRUE becomes
				// "true" and a String is passed through unchanged.
				String mandatory = mand instanceof Boolean ? Boolean.toString((Boolean)mand) : (String) mand;
				
				Element pn = doc.createElementNS(VIEW_NAMESPACE, XML_PARAM);
				pn.setAttribute(ATTRIBUTE_NAME, (String)entry.getKey());
				pn.setAttribute(ATTRIBUTE_VALUE, val);
				pn.setAttribute(ATTRIBUTE_LABEL, label);
				pn.setAttribute(ATTRIBUTE_DESCRIPTION, desc);
				pn.setAttribute(ATTRIBUTE_TYPE, type);
				if (alttype!=null && !alttype.isEmpty()){
					pn.setAttribute(ATTRIBUTE_ALTTYPE, alttype);
				}
				pn.setAttribute(ATTRIBUTE_MANDATORY, mandatory);
				element.appendChild(pn);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void _appendPostLoad(JSONObject parent, Document doc, Element element) {
		JSONArray postLoads = (JSONArray) parent.get(JSON_POSTLOAD);
		if ( null!=postLoads ) {
			for( Object entry : postLoads ){
				JSONObject postLoad = (JSONObject)entry;
				String type = (String)postLoad.get(ATTRIBUTE_TYPE);
				String command = (String)postLoad.get(ATTRIBUTE_COMMAND);
				
				Element pln = doc.createElementNS(VIEW_NAMESPACE, XML_POSTLOAD);
				pln.setAttribute(ATTRIBUTE_TYPE, type);
				pln.setAttribute(ATTRIBUTE_COMMAND, command);
								
				JSONObject params = (JSONObject)postLoad.get(JSON_PARAMS);
				if (null != params) {
					for ( @SuppressWarnings("rawtypes") Map.Entry paramEntry : (Set<Map.Entry>) params.entrySet()) {
						Element pn = doc.createElementNS(VIEW_NAMESPACE, XML_PARAM);
						pn.setAttribute(ATTRIBUTE_NAME, (String)paramEntry.getKey());
						JSONObject param = (JSONObject)paramEntry.getValue();
						pn.setAttribute(ATTRIBUTE_VALUE, param.get(ATTRIBUTE_VALUE).toString());
						
						Object typeObj = param.get(ATTRIBUTE_TYPE);
						if (typeObj != null) {
							pn.setAttribute(ATTRIBUTE_TYPE, typeObj.toString());
						}
						pln.appendChild(pn);
					}
				}
				element.appendChild(pln);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void _appendContainerContents(JSONObject parent, Document doc, Element element) {
		JSONArray containerContaints = (JSONArray) parent.get(JSON_CONTAINERSCONTENTS);
		if ( null!=containerContaints ) {
			for( Object entry : containerContaints ){
				JSONObject containerContaint = (JSONObject)entry;
				String containerId = (String)containerContaint.get(ATTRIBUTE_CONTAINERID);
				Element pln = doc.createElementNS(VIEW_NAMESPACE, XML_CONTAINERSCONTENTS);
				pln.setAttribute(ATTRIBUTE_CONTAINERID, containerId);
				Element pn = doc.createElementNS(VIEW_NAMESPACE, JSON_RESOURCES);
				
				JSONArray resources = (JSONArray)containerContaint.get(ATTRIBUTE_RESOURCES);
				if (null != resources) {
					for (Object resourceObject : resources) {
						JSONObject resource  = (JSONObject)resourceObject;
						Element resourceElement = doc.createElementNS(VIEW_NAMESPACE, XML_RESOURCE);
						for (Map.Entry resourcesEntry : (Set<Map.Entry>) resource.entrySet()) {
							resourceElement.setAttribute((String)resourcesEntry.getKey(), resourcesEntry.getValue().toString());
						}
						pn.appendChild(resourceElement);
					}
				}
				pln.appendChild(pn);
				element.appendChild(pln);
			}
		}
	}

	/**
	 * Creates a wrapper element named name with one childName child per JSON object in the array,
	 * filling each child's attributes through _addAttributeAsIs.
	 */
	private static Element _createElementFromJsonAsIs(JSONArray jsonArray, Document doc, String name, String childName, String[] exceptAttrName) {
		Element element = doc.createElementNS(VIEW_NAMESPACE, name);

		for(Object jsonO : jsonArray) {
			// child element
			Element propElement = doc.createElementNS(VIEW_NAMESPACE, childName);
			_addAttributeAsIs(propElement, (JSONObject)jsonO, exceptAttrName);
			element.appendChild(propElement);
		}

		return element;
	}

	/**
	 * The exception list is sorted in place because Arrays.binarySearch requires a sorted array.
	 */
	private static void _addAttributeAsIs(Element element, JSONObject jsonObject, String[] exceptAttrNames) {
		if (exceptAttrNames != null) {
			Arrays.sort(exceptAttrNames);
		}
		for (Object key : jsonObject.keySet()) {
			if( key instanceof String ) {
				String attrName = (String)key;
				if (exceptAttrNames != null && Arrays.binarySearch(exceptAttrNames, key) >= 0) {
					continue;
				}
				Object attrVal = jsonObject.get(attrName);
				// non-string values are written as their string form
				if (attrVal instanceof Boolean){
					attrVal = Boolean.toString((Boolean) attrVal);
				}
				if (attrVal instanceof Long){
					attrVal = Long.toString( (Long) attrVal);
				}
				if (attrVal instanceof Integer){
					attrVal = Integer.toString( (Integer) attrVal);
				}
				if (attrVal instanceof Double){
					attrVal = Double.toString( (Double) attrVal);
				}
				if (attrVal instanceof Float){
					attrVal = Float.toString( (Float) attrVal);
				}
				if (attrVal instanceof String && ((String) attrVal).length() > 0) {
					element.setAttribute(attrName, (String) attrVal);
				}
			}
		}
	}

	/**
	 * Writes the component's type attribute, then its params in the conditional form so that
	 * array-valued params survive.
	 */
	private static Element _createComponent(JSONObject componentObject, Document doc) {
		Element component = doc.createElementNS(VIEW_NAMESPACE, XML_COMPONENT);
		component.setAttribute(ATTRIBUTE_TYPE, (String) componentObject.get("type"));
		_appendConditionalParams(componentObject, doc, component);
		return component;
	}

	/**
	 * Patches an existing view element in place. It first records the first element child for each
	 * node name. Each non-null JSON entry then becomes a new element named by its key, with the
	 * value's string form as text. The new element is inserted before the recorded child of the
	 * same name, or else before the first queryTemplate child. If neither exists, insertBefore
	 * with null appends it at the end. Existing children are never removed.
	 */
	public static void updateViewElementWithJsonString(Node viewNode, JSONObject json) {
		Map<String, Node> nodeMap = new HashMap<String, Node>();

		for( Node node = viewNode.getFirstChild(); node!=null; node = node.getNextSibling()) {
			if( node.getNodeType()==Node.ELEMENT_NODE && !nodeMap.containsKey(node.getNodeName()) ) {
				nodeMap.put(node.getNodeName(), node);
			}
		}
		Node defRefChild = nodeMap.get(XML_QUERY_TEMPLATE);

		for (Object key : json.keySet()) {
			Object valueObj = json.get(key);
			if (valueObj != null) {
				Element newElement = viewNode.getOwnerDocument().createElementNS(
						VIEW_NAMESPACE, key.toString());
				newElement.setTextContent(valueObj.toString());
				Node refChild = nodeMap.get(key.toString());
				viewNode.insertBefore(newElement, refChild != null ? refChild : defRefChild);
			}
		}
	}
}
