/*
 * Keeps an attribute group style document on the server in step with a requirement type and its
 * user-defined fields, over HTTP. doTransaction is the entry point: it takes the project's first
 * requirement type and, by object and transaction type, creates the group, fetches and rewrites
 * it, or deletes it. Insert first looks for an existing group with the same display name; a match
 * is rewritten with PUT, otherwise a filled template is POSTed. Both paths mutate a DOM through
 * updateAttributeGroup and updateAttributes, which give new fields and list items generated ids
 * and record field id mappings in the shared TLog.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.integration.reqpro.UserDefinedField.ReqProDataType;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AttrGroupHandler extends RRCHandlerBase {

	/**
	 * Resources service base URL ending in a slash; a requirement type's external id is appended
	 * to it to address its group for GET, PUT and DELETE.
	 */
	private String uri;
	/**
	 * Project areas URL ending in a slash; the project's external id is appended to it to form the
	 * owning-context header value.
	 */
	private String uriProject;
	/**
	 * Translation log supplied by the caller; createAttrField adds a mapping from each field's RQ
	 * GUID to its generated id.
	 */
	private TLog tLog;
	
	/**
	 * DataTypes for RRC Attribute Groups
	 */
	public enum RRCDataType {
		Enum ("Enum", "enumerationAttribute"),
		String ("String", "stringAttribute"),
		Date ("Date", "dateAttribute"),
		Integer ("Integer", "integerAttribute"),
		Bool ("Boolean", "booleanAttribute"),
		Decimal ("Decimal", "decimalAttribute"),
		URI("URI", "URIAttribute");
		
		/**
		 * The name is what createAttrField writes into the type attribute of each attribute style
		 * element.
		 */
		private final String name;
		private final String value;
		
		private RRCDataType(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		public String getName() {
		
			return name;
		}
		
		public String getValue() {
		
			return value;
		}
	}
	
	
	
	private static Log logger = LogFactory.getLog(AttrGroupHandler.class);

	/**
	 * Template for a new group: updateAttributeGroup fills the empty displayName, description and
	 * namespace attributes, and requirement content is declared as the valid content type.
	 */
	private final String attributeGroupXML ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
											"<style:attributeGroupStyle xmlns:style=\"http://schema.ibm.com/rdm/2008/attribute/style\" " +
											"description=\"\" displayName=\"\" id=\"\" namespace=\"\">" +
											"<style:validContentType name=\"application/x-com.ibm.rdm.requirement+xml\"/>" +
											"</style:attributeGroupStyle>";

	public AttrGroupHandler(IInternalServiceProvider serviceProvider, TLog tLog) {
	
		super(serviceProvider);
		this.tLog = tLog;
		this.uri = Utils.getFrontsideServerURL() + "/" + RRCConstants.Service.Resources.getName() + "/";
		this.uriProject = Config.getInstance().getJFSProjectAreasUrl() + "/";
	}
	
	public void doTransaction(Project project, TransactionObjectType transObjectType, TransactionType transType) throws Exception {
		// Only the first requirement type is handled; an empty list makes get(0) throw.
		RequirementType reqType = project.getRequirementTypes().get(0);
		HttpResponse response;
		String xmlData;
		//If the TransactionObjectType is REQUIREMENT_TYPES, process
		if (transObjectType == TransactionObjectType.REQUIREMENT_TYPES) {
			if (transType == TransactionType.INSERT) {
				//Check to see if the Attribute Group already exists there
				xmlData = getAttributeGroupXML(reqType);
				
				// A non-empty result means a group with the same display name exists, and
				// getAttributeGroupXML has already set the type's external id to it, so that
				// document is rewritten instead of a new one being posted.
				if (xmlData != "")
					update(reqType, xmlData);
				else {
					response = insert(reqType);
					// Only a 201 Created response sets the external id, taken from the Location
					// header, and records the mapping; any other status leaves the type without an
					// id.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
						reqType.setExternalId(Utils.getBaseIdentifier(Utils.getHeaderValue(response, "Location"), uri + "/"));
						
						//Add the translog entry
						tLog.addTLogMap(new TLogMap(reqType.getRQGUID(), reqType.getExternalId(), TransactionObjectType.REQUIREMENT_TYPES));
					}
	
				}
			}
			else if (transType == TransactionType.UPDATE) {
				//Grab the Attribute group
				response = doGet(uri + reqType.getExternalId(), null);
				// Only a 200 response is rewritten; any other status leaves the server resource as
				// it is and raises no error.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					response = update(reqType, Utils.getStringFromInputStream(response.getEntity().getContent()));
				}
			}
			else if (transType == TransactionType.DELETE) {
				delete(reqType);
				
			}
		}
		else if (transObjectType == TransactionObjectType.ATTRIBUTES) {
			// Attribute changes go through the same path as a type update: fetch the whole group
			// document and rewrite it.
			response = doGet(uri + reqType.getExternalId(), null);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				response = update(reqType, Utils.getStringFromInputStream(response.getEntity().getContent()));
			}
		}
	}
	
	private HttpResponse insert(RequirementType reqType) throws Exception {
		HttpResponse response = null;
		
		// The template is parsed again on each insert, so values filled in for one type never
		// carry over to the next.
		Document docXML = XMLHandler.parseXML(attributeGroupXML);
		updateAttributeGroup(reqType, docXML);
		
		Map<String, String> headers = new HashMap<String, String>();		
		// The owning-context header ties the new resource to the project area, so the project's
		// external id must already be set.
		headers.put("net.galbenia.jfs.owning-context", uriProject + (reqType.getProject().getExternalId()));
		headers.put("Content-Type", "application/x-com.ibm.rdm.attributegroupstyle+xml");
		
		response = doPost(uri, XMLHandler.getDocXMLString(docXML), headers);
		return response;
	}

	private HttpResponse update(RequirementType reqType, String xmlData) throws Exception {
		HttpResponse response = null;
		Document docXML = XMLHandler.parseXML(xmlData);
		// updateAttributeGroup mutates docXML in place; the PUT body below is serialized from that
		// same DOM.
		xmlData = updateAttributeGroup(reqType, docXML);
		
		Map<String, String> headers = new HashMap<String, String>();		
		headers.put("net.galbenia.jfs.owning-context", uriProject + (reqType.getProject().getExternalId()));
		headers.put("Content-Type", "application/x-com.ibm.rdm.attributegroupstyle+xml");
		
		response = doPut(uri + reqType.getExternalId(), XMLHandler.getDocXMLString(docXML), headers);
		return response;
	}

	private HttpResponse delete(RequirementType reqType) throws Exception {
		HttpResponse response = null;
		// The delete response is returned, but doTransaction does not check its status.
		response = doDelete(uri + reqType.getExternalId(), null);
		return response;		
	}	
	
	/**
	 * Get the XML string for the RequirementType definition on the RRC server
	 * @param reqType
	 * @return
	 */
	private String getAttributeGroupXML(RequirementType reqType) {
		HttpResponse response = null;
		String xml = "";
		String xmlAttrGroupList = "";
		Node node = null;
		Node nodeAttr = null;
		

		// An empty string means the query failed or did not return 200, so no group can match.
		xmlAttrGroupList = getAllAttributeGroupsXML();
		if (xmlAttrGroupList == "")
			return xml;
		
		Document docXML = XMLHandler.parseXML(xmlAttrGroupList);
		// Each binding URI in the query result names one attribute group resource; they are
		// fetched in order until one's display name matches.
		NodeList nodeList = XMLHandler.getXMLNodeList("//entry/content/result/binding/uri", docXML.getDocumentElement());
		String resourceURI = "";
		for (int i = 0; i < nodeList.getLength(); i++) {
			node = nodeList.item(i);
			try {
				resourceURI = node.getTextContent();
				response = doGet(resourceURI, null);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					xml = Utils.getStringFromInputStream(response.getEntity().getContent());
					Document docAttrGroup = XMLHandler.parseXML(xml);
					if (docAttrGroup != null){
						nodeAttr = XMLHandler.getXMLNode("./@displayName", docAttrGroup.getDocumentElement());
						// Names match case-insensitively, e.g. "Feature" matches a group named
						// "FEATURE".
						if (nodeAttr != null && reqType.getName().compareToIgnoreCase(nodeAttr.getTextContent()) == 0) {
							// The external id is the last path segment of the URI, e.g.
							// ".../resources/g42" gives "g42".
							reqType.setExternalId(resourceURI.substring((resourceURI.lastIndexOf("/") + 1)));
							return xml;
						}
					}
					//Not it, so empty xml
					xml = "";
				}
			} catch (FileNotFoundException fnfe) {
				// A failure on one resource is logged and the loop goes on to the next URI.
				getLogger().error(fnfe.getLocalizedMessage());
			} catch (DOMException dome) {
				getLogger().error(dome.getLocalizedMessage());
			} catch (IOException ioe) {
				getLogger().error(ioe.getLocalizedMessage());
			} catch (URISyntaxException urise) {
				getLogger().error(urise.getLocalizedMessage());
			} catch (JfsHttpException jfshe) {
				getLogger().error(jfshe.getLocalizedMessage());
			} catch (HttpException he) {
				getLogger().error(he.getLocalizedMessage());
			}
		}
		return xml;
	}
	
	private String getAllAttributeGroupsXML() {
		String xml = "";
		// Server-side query for every resource of the attribute group style content type; the
		// query and namespace parameters are already URL-encoded, and this local uri hides the
		// field.
		String uri = Utils.getFrontsideServerURL() +"/" +"query" +
				"?query=" + "contentType%3D%22application%2Fx-com.ibm.rdm.attributegroupstyle%2Bxml%22" +
				"&namespaces=" + "dc%3Dhttp%3A%2F%2Fpurl.org%2Fdc%2Fterms%2F";
		
		// Failures are logged and yield an empty string instead of an exception.
		try {
			HttpResponse response = doGet(uri, null);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				xml = Utils.getStringFromInputStream(response.getEntity().getContent());
			}
		} catch (FileNotFoundException fnfe) {
			getLogger().error(fnfe.getLocalizedMessage());
		} catch (IOException ioe) {
			getLogger().error(ioe.getLocalizedMessage());
		} catch (URISyntaxException urise) {
			getLogger().error(urise.getLocalizedMessage());
		} catch (JfsHttpException jfshe) {
			getLogger().error(jfshe.getLocalizedMessage());
		} catch (HttpException he) {
			getLogger().error(he.getLocalizedMessage());
		}		
		return xml;
	}
	
	/**
	 * Update the AttributeGroup XML
	 * 
	 * @param reqType
	 * @param docXML
	 * @return
	 */
	private String updateAttributeGroup(RequirementType reqType, Document docXML) {
		// Name, description and namespace are written only for a loaded type; attributes are
		// processed either way.
		if (reqType.isLoaded()) {
			XMLHandler.updateXMLNode(reqType.getName(), "./@displayName", docXML.getDocumentElement());
			XMLHandler.updateXMLNode(reqType.getDescription(), "./@description", docXML.getDocumentElement());
			Node node = XMLHandler.getXMLNode("./@namespace", docXML.getDocumentElement());
			// The namespace is set only while empty, so an existing group keeps its own; e.g.
			// prefix "PR" gives a namespace ending in "group.PR".
			if (node != null && node.getTextContent().length() == 0)
				node.setTextContent("http://com.ibm.rdm.attribute.group."+reqType.getReqPrefix());	
		}
		
		//Update the Attributes
		return updateAttributes(reqType, docXML);

	}
	
	private String updateAttributes(RequirementType reqType, Document docXML) {
		//Add new attributes and update existing ones
		if (reqType.getFields().size() > 0) {
			for (UserDefinedField field : reqType.getFields().values()) {
				// An empty external id marks a field that has never been written to the server, so
				// a new element is appended.
				if (field.getExternalId() == "") {
					Element el = createAttrField(field, docXML);
					docXML.getDocumentElement().appendChild(el);
				} else {
					// updateAttrField returns false when no element with the field's id is
					// present, so the field is rebuilt and appended.
					if (!updateAttrField(field, docXML)) {
						//Add new it wasn't found
						Element el = createAttrField(field, docXML);
						docXML.getDocumentElement().appendChild(el);
					}
				}
			}
		}
		return XMLHandler.getDocXMLString(docXML);
	}
	
	/**
	 * Builds an enumeration style with one literal per list item for List fields, or a plain
	 * attribute style carrying the default value for any other type.
	 */
	public Element createAttrField(UserDefinedField field, Document docXML) {
		Element attributeStyle = null;
		Element attributeEnum = null;
		RRCDataType rrcDataType = getRRCAttributeType(field);
		
		if (field.getDataType() == ReqProDataType.List) {
			attributeStyle = docXML.createElement("style:enumerationAttributeStyle");
			for (UserDefinedListItem item : field.getFieldListItems().values()) {
				// Item ids strip spaces and append "_ID", e.g. "High Risk" gives "HighRisk_ID";
				// texts differing only in spaces get the same id.
				item.setExternalId(item.getItemText().replace(" ", "") + "_ID");	
			    tLog.addTLogMap(new TLogMap(field.getRqGuid(), field.getExternalId(), TransactionObjectType.ATTRIBUTES));
				attributeEnum = docXML.createElement("style:enumerationLiteralStyle");
				attributeEnum.setAttribute("displayName", item.getItemText());
				attributeEnum.setAttribute("id", item.getExternalId());
				attributeStyle.appendChild(attributeEnum);
			}
		} else {
			attributeStyle = docXML.createElement("style:attributeStyle");
			attributeStyle.setAttribute("defaultValue", field.getDefaultValue());
		}
		
		// The field id follows the same rule from its label, e.g. "Due Date" gives "DueDate_ID",
		// and is set after the list items are built.
		field.setExternalId(field.getLabel().replace(" ", "") + "_ID");
		tLog.addTLogMap(new TLogMap(field.getRqGuid(), field.getExternalId(), TransactionObjectType.ATTRIBUTES));
		
		attributeStyle.setAttribute("displayName", field.getLabel());
		attributeStyle.setAttribute("id", field.getExternalId());
		// The type name comes from getRRCAttributeType, e.g. a List field gets "Enum".
		attributeStyle.setAttribute("type", rrcDataType.getName());
		
		return attributeStyle;
	}
	
	private boolean updateAttrField(UserDefinedField field, Document docXML) {
		Node node = null;
		Node nodeAttr = null;
		boolean nodeHandled = false;
		
		// The existing element is looked up under the root by the field's id, with the element
		// name chosen by data type.
		if (field.getDataType() == ReqProDataType.List)
			node = XMLHandler.getXMLNode("./enumerationAttributeStyle[@id='" + field.getExternalId() + "']" , docXML.getDocumentElement());
		else 
			node = XMLHandler.getXMLNode("./attributeStyle[@id='" + field.getExternalId() + "']" , docXML.getDocumentElement());
		// A deleted field counts as handled even when no element exists, so updateAttributes never
		// recreates it.
		if (field.isDeleted()) {
			//Field is deleted so remove it
			if (node != null)
				docXML.getDocumentElement().removeChild(node);
			//mark it as handled
			nodeHandled = true;
		} else if (node != null) {
			if (field.isLoaded()) 
				XMLHandler.updateXMLNode(field.getLabel(), "./@displayName", node);
			//update Enum
			if (field.getDataType() == ReqProDataType.List) {
				//Compare values
				for (int i = 0; i < field.getFieldListItems().size(); i++) {	
					// Each list item is matched to its literal by id; deleted items are removed
					// and the rest get their display text refreshed.
					UserDefinedListItem item = field.getFieldListItems().get(i);
					Node enumNode = XMLHandler.getXMLNode("./enumerationLiteralStyle[@id='" + item.getExternalId() + "']", node);
					if (item.isDeleted()) {
						if (enumNode != null)
							node.removeChild(enumNode);
					}
					else {
						nodeAttr = XMLHandler.getXMLNode("./@displayName", enumNode);
						if (nodeAttr != null)
							nodeAttr.setTextContent(item.getItemText());
					}
				}
			} else if (field.isLoaded()){
				// For non-list fields the default value is refreshed only when the field is
				// loaded.
				XMLHandler.updateXMLNode(field.getDefaultValue(), "./@defaultValue", node);
			}
			nodeHandled = true;
		}
		return nodeHandled;
	}	
	
	/**
	 * Maps a field's data type to a server attribute type, starting from String; the empty
	 * branches for Boolean, Currency, File and Percent keep that String, while e.g. Real gives
	 * Decimal and URLAddress gives URI.
	 */
	public static RRCDataType getRRCAttributeType(UserDefinedField field) {
		RRCDataType rrcType = RRCDataType.String;
		ReqProDataType rPDataType = field.getDataType();
		
		if (rPDataType == ReqProDataType.Boolean || rPDataType == ReqProDataType.Currency){
		} else if (rPDataType == ReqProDataType.Date) {
			rrcType = RRCDataType.Date;
		} else if (rPDataType == ReqProDataType.File){
		} else if (rPDataType == ReqProDataType.Integer) {
			rrcType = RRCDataType.Integer;
		} else if (rPDataType == ReqProDataType.List) {
			rrcType = RRCDataType.Enum;
		} else if (rPDataType == ReqProDataType.MultiSelectList) {
			rrcType = RRCDataType.String;
		} else if (rPDataType == ReqProDataType.Percent){
		} else if (rPDataType == ReqProDataType.Real) {
			rrcType = RRCDataType.Decimal;
		} else if (rPDataType == ReqProDataType.Text){
			rrcType = RRCDataType.String;
		} else if (rPDataType == ReqProDataType.Time){
			rrcType = RRCDataType.String;
		} else if (rPDataType == ReqProDataType.URLAddress) {
			rrcType = RRCDataType.URI;
		} else if (rPDataType == ReqProDataType.UserName){
			rrcType = RRCDataType.String;
		} else if (rPDataType == ReqProDataType.ClearQuestIntegration){
			rrcType = RRCDataType.String;
		}
		return rrcType;
		
	}

	/**
	 * One static logger serves every instance, and the lookup methods write their caught errors to
	 * it.
	 */
	public static Log getLogger() {
	
		return logger;
	}

}
