package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates, updates and deletes attribute group styles for requirement types, and writes
 * GUID-to-external-ID maps to the transaction log.
 */
public class RqAttrGroupHandler extends RqHandlerBase {

    private String uri;
    private String uriRqProject;
    
    private RqTLog tLog;
    
    /**
     * The RRC attribute types with their names and XML values
     */
    public enum RRCDataType {
        Enum ("Enum", "enumerationAttribute"),
        String ("String", "stringAttribute"),
        Date ("Date", "dateAttribute"),
        Integer ("Integer", "integerAttribute"), 
        Bool ("Boolean", "booleanAttribute"), 
        Decimal ("Decimal", "decimalAttribute"), 
        URI ("URI", "URIAttribute");
    	
    	private final String name;
    	private final String value;
    	
    	RRCDataType(String name, String value) {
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
	
	/**
	 * Default log.
	 */
	private static Log logger = LogFactory.getLog(RqAttrGroupHandler.class);	
	
	/**
	 * Empty template for a new group; updateAttributeGroup fills in displayName, description and
	 * namespace.
	 */
	private final String attributeGroupXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><style:attributeGroupStyle" +
			" xmlns:style=\"http://schema.ibm.com/rdm/2008/attribute/style\" description=\"\" displayName=\"\" id=\"\" namespace=\"\">" +
			"<style:validContentType name=\"application/x-com.ibm.rdm.requirement+xml\"/></style:attributeGroupStyle>";
	
	public RqAttrGroupHandler(IInternalServiceProvider serviceProvider, RqTLog tLog) {
		super(serviceProvider);
	    this.tLog = tLog;
	    
		// Resource base URL, for example "<server>/<resources>/"; external IDs are appended
		// directly.
		uri = RqUtils.getFrontsideServerURL()+ "/" +
														RRCConstants.Service.Resources.getName()+"/";
		uriRqProject = RqUtils.getJFSProjectAreasURL()+"/";
	}

	/**
	 * Only the first requirement type of the project is handled; an empty list throws.
	 */
	public void doTransaction(RqProject project, RqTransactionObjectType transObjectType, RqTransactionType transType) throws Exception {

		RqRequirementType reqType = project.getRequirementTypes().get(0);

		if (transObjectType == RqTransactionObjectType.REQUIREMENT_TYPES) {
			if (transType == RqTransactionType.INSERT) {
				/**
				 * This is an Attribute Group Style. We need to check if an Attribute Group Style
				 * with this name already exists, and if so then update it. Otherwise, create a new entry
				 * for it.
				 */
				String xmlData = getAttributeGroupXML(reqType);
				// Reference comparison with ""; it works only because getAttributeGroupXML returns
				// the literal "" when nothing is found.
				if(xmlData != ""){
					/**
					 * We have an Attribute Group Style with the same name, 
					 * so update it instead of doing an insert.
					 */
					update(reqType, xmlData);
				}
				else{
//					AttributeGroup not found in RRC, so create a new one 
					HttpResponse response = insert(reqType);
					if (response.getStatusLine().getStatusCode() == 201) {
							// The new ID is taken from the Location header of a 201 response; any
							// other status leaves the type unmapped.
							reqType.setExternalId(RqUtils.getBaseIdentifier(RqUtils.getHeaderValue(response, "Location"), uri+"/")); 
							tLog.addTLogMap(new RqTLogMap(reqType.getRQGUID(), reqType.getExternalId(), RqTransactionObjectType.REQUIREMENT_TYPES));
						}
					}
			} else if (transType == RqTransactionType.UPDATE) {
				// The current group is read back and merged, so attributes not known here stay as
				// they are.
				HttpResponse response = doGet(uri+reqType.getExternalId(), null);
				if (response.getStatusLine().getStatusCode() == 200) {
					response = update(reqType, StreamUtil.inputStreamToString(response.getEntity().getContent()));
				}
			} else if (transType == RqTransactionType.DELETE) {
				delete(reqType);
			}
		} else if (transObjectType == RqTransactionObjectType.ATTRIBUTES) {
			// Attribute changes rewrite the whole group document that holds them.
			HttpResponse response = doGet(uri+reqType.getExternalId(), null);
			if (response.getStatusLine().getStatusCode() == 200) {
				response = update(reqType, StreamUtil.inputStreamToString(response.getEntity().getContent()));
			}
		}	
	}

	/**
	 * Builds the group from the template and posts it under the project's owning context.
	 */
	private HttpResponse insert(RqRequirementType reqType) throws Exception {
		HttpResponse response = null;

		Document docXML = RqXMLHandler.parseXML(attributeGroupXML);
		
		updateAttributeGroup(reqType, docXML);
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("net.galbenia.jfs.owning-context", uriRqProject+reqType.getProject().getExternalId());
		headers.put("Content-Type", "application/x-com.ibm.rdm.attributegroupstyle+xml");
		response = doPost(uri, RqXMLHandler.getDocXMLString(docXML), headers);
		return response;
	}

	/**
	 * Merges the type's fields into the given XML and sends it with PUT.
	 */
	private HttpResponse update(RqRequirementType reqType, String xmlData) throws Exception {
		HttpResponse response = null;

		Document docXML = RqXMLHandler.parseXML(xmlData);

		xmlData = updateAttributeGroup(reqType, docXML);

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("net.galbenia.jfs.owning-context", uriRqProject+reqType.getProject().getExternalId());
		headers.put("Content-Type", "application/x-com.ibm.rdm.attributegroupstyle+xml");
		response = doPut(uri+reqType.getExternalId(), RqXMLHandler.getDocXMLString(docXML), headers);
		return response;		
	}

	private HttpResponse delete(RqRequirementType reqType) throws Exception {
		HttpResponse response = null;
		
		response = doDelete(uri+reqType.getExternalId(), null);
		
		return response;
	}

	/**
	 * Parses all the Attribute Groups in RRC, and returns one that has the same name 
	 * as reqType
	 * @param reqType
	 * @return Attribute Group Style XML document from RRC or "" if no document was found
	 */
	private String getAttributeGroupXML(RqRequirementType reqType) {
		HttpResponse response = null;
		String xml = "";
		String xmlAttrGroupList = "";
		Node node = null;
		Node nodeAttr = null;
		xmlAttrGroupList = getAllAttributeGroupsXML();
		if(xmlAttrGroupList != ""){
			// Parse the xml response
			Document docXML = null;
			try{
				docXML = RqXMLHandler.parseXML(xmlAttrGroupList);
			}
			catch(Exception e){
				getLogger().error("Error ocurred when parsing Attribute Groups " +
						e.getLocalizedMessage());
			}
			// If parsing failed above, docXML is null and this throws.
			NodeList nodeList = RqXMLHandler.getXMLNodeList("//entry/content/result/binding/uri", 
					docXML.getDocumentElement());
			String resourceURI = "";
			for(int i = 0; i < nodeList.getLength(); i++){
				node = nodeList.item(i);
				try{
					resourceURI = node.getTextContent();
					response = doGet(resourceURI, null);
						if (response.getStatusLine().getStatusCode() == 200) {
							xml = StreamUtil.inputStreamToString(response.getEntity().getContent());
							
							// Parse xml and see if the name is correct
							Document docAttrGroup = null;
							
							try{
								docAttrGroup = RqXMLHandler.parseXML(xml);
							}
							catch(Exception e){
								getLogger().error("Error ocurred when parsing Attribute Groups " +
										e.getLocalizedMessage());
							}
							if(docAttrGroup != null)
							{
								nodeAttr = RqXMLHandler.getXMLNode("./@displayName", docAttrGroup.getDocumentElement()); 
								if(nodeAttr != null)
								{
									// Names are matched without regard to case; the first match
									// wins.
									if(reqType.getName().compareToIgnoreCase(nodeAttr.getTextContent()) == 0){
										
										reqType.setExternalId(resourceURI.substring(resourceURI.lastIndexOf("/")+1));
										return xml;
									}
								}
							}
							// reset xml so we don't try to update incorrectly if there are multiple attr groups in RRC
							xml = "";
						}
					} catch (FileNotFoundException fnfe ) {
						getLogger().error(fnfe.getLocalizedMessage());
					} catch (DOMException dome){
						getLogger().error(dome.getLocalizedMessage());
					} catch (IOException ioe){
						getLogger().error(ioe.getLocalizedMessage());
					} catch (RqException rqe){
						getLogger().error(rqe.getLocalizedMessage());
					}
			}
		}
		return xml;
	}
	
	/**
	 * Uses the RRC Query service to get an atom feed representing all the Attribute Groups in RRC. 
	 * 
	 * @return a String which contains XML with an atom feed representing Attribute Groups in RRC.
	 */	
	private String getAllAttributeGroupsXML() {
		String xml = "";
		
		String uri = RqUtils.getFrontsideServerURL() + "/"+ "query" + "?query=" +
			"contentType%3D%22application%2Fx-com.ibm.rdm.attributegroupstyle%2Bxml%22" +
			"&namespaces=dc%3Dhttp%3A%2F%2Fpurl.org%2Fdc%2Fterms%2F";

		try{
			HttpResponse response = doGet(uri, null);

			if (response.getStatusLine().getStatusCode() == 200) {
				xml = StreamUtil.inputStreamToString(response.getEntity().getContent());
			}
		} catch (FileNotFoundException fnfe ) {
			getLogger().error(fnfe.getLocalizedMessage());
		} catch (IOException ioe){
			getLogger().error(ioe.getLocalizedMessage());
		} catch (RqException rqe){
			getLogger().error(rqe.getLocalizedMessage());
		}
		return xml;
	}
	
	/**
	 * Header fields are written only for a loaded type; the namespace is set only when empty, so
	 * an existing one is kept.
	 */
	private String updateAttributeGroup(RqRequirementType reqType, Document docXML) {

		if (reqType.isLoaded()) {
			RqXMLHandler.updateXMLNode(reqType.getName(), "./@displayName", docXML.getDocumentElement());
			RqXMLHandler.updateXMLNode(reqType.getDescription(), "./@description", docXML.getDocumentElement());
			Node node = RqXMLHandler.getXMLNode("./@namespace", docXML.getDocumentElement());
			if ((node != null) && (node.getTextContent().length() == 0)) { 
				node.setTextContent("http://com.ibm.rdm.attribute.group." + reqType.getReqPrefix());
			}
		}
		return updateAttributes(reqType, docXML);
	}

	/**
	 * Fields with no external ID, or whose node is not found, are appended as new elements.
	 */
	private String updateAttributes(RqRequirementType reqType, Document docXML) {
		if (reqType.getFields().size() > 0) {
			for (RqUserDefinedField field : reqType.getFields().values()) {
				// If the external ID is empty, we don't have the ID from RRC. Create the 
				// element. If we do have an external Id, then update or delete the element
				Element el = null;
				// Reference comparison; only the literal "" counts as an absent ID.
				if(field.getExternalId() == ""){
					el = createAttrField(field, docXML);
					docXML.getDocumentElement().appendChild(el);
				}
				else
				{
					if(!updateAttrField(field, docXML)){
						el = createAttrField(field, docXML);
						docXML.getDocumentElement().appendChild(el);
					}
				}
					
			}
		}
		
		return RqXMLHandler.getDocXMLString(docXML);
	}
	
	/**
	 * Also assigns external IDs to the field and its list items and logs each mapping.
	 */
	public Element createAttrField(RqUserDefinedField field, Document docXML) {
		Element attributeStyle = null;
		Element attributeEnum = null;
		
		RRCDataType rrcDataType = getRRCAttributeType(field);
		
		if (field.getDataType() == RqUserDefinedField.ReqProDataType.List) {
			attributeStyle = docXML.createElement("style:enumerationAttributeStyle");
			for (RqUserDefinedListItem item : field.getFieldListItems().values()) {
				// Enumerations in XML do not support spaces. If there is a space in
				// the list item, remove it before creating the XML node.
				item.setExternalId(item.getItemText().replace(" ", "") + "_ID");
				// Logs the field's current ID, which is set only after this loop.
				tLog.addTLogMap(new RqTLogMap(field.getRqGuid(), field.getExternalId(), RqTransactionObjectType.ATTRIBUTES));
			
				attributeEnum = docXML.createElement("style:enumerationLiteralStyle");
				attributeEnum.setAttribute("displayName", item.getItemText());
				attributeEnum.setAttribute("id", item.getExternalId());
				attributeStyle.appendChild(attributeEnum);
			}
		} else {
			attributeStyle = docXML.createElement("style:attributeStyle");
			attributeStyle.setAttribute("defaultValue", field.getDefaultValue());
		}
		// Attributes in XML do not support spaces. If there is a space in
		// the label, remove it before creating the XML node.
		field.setExternalId(field.getLabel().replace(" ", "") + "_ID");
		tLog.addTLogMap(new RqTLogMap(field.getRqGuid(), field.getExternalId(), RqTransactionObjectType.ATTRIBUTES));
			
		attributeStyle.setAttribute("displayName", field.getLabel());
		attributeStyle.setAttribute("id", field.getExternalId()); // needs to be unique
		attributeStyle.setAttribute("type", rrcDataType.getName());
		
		return attributeStyle;

	}
	

	/**
	 * Uses the Attribute Group in the document passed in to update the attributes in RRC
	 * @param field
	 * @param docXML
	 * @return boolean value which lets the calling function know if the field was
	 * handled in the document.
	 */
	private boolean updateAttrField(RqUserDefinedField field, Document docXML) {
		Node node = null;
		Node nodeAttr = null;
		boolean nodeHandled = false;
		if (field.getDataType() == RqUserDefinedField.ReqProDataType.List) {
			// The ID is put into the XPath unescaped; a quote in it breaks the query.
			node = RqXMLHandler.getXMLNode("./enumerationAttributeStyle[@id='" + field.getExternalId() + "']", docXML.getDocumentElement());
		} else {
			node = RqXMLHandler.getXMLNode("./attributeStyle[@id='" + field.getExternalId() + "']", docXML.getDocumentElement());
		}
		
		if (field.isDeleted()) {
			/**
			 * If the field needs to be deleted, then we just remove it from the XML document here.
			 * By just removing the node, the field is gone once the document is written back.
			 */ 
			if (node != null) {
				docXML.getDocumentElement().removeChild(node);
			}
			nodeHandled = true;
		}
		else if(node != null){
			// Make sure all the important things are up to date.

			if(field.isLoaded())
				RqXMLHandler.updateXMLNode(field.getLabel(), "./@displayName", node);
	
			if (field.getDataType() == RqUserDefinedField.ReqProDataType.List) {
				// Items are read by index, which assumes the item map has Integer keys from 0 to
				// size-1.
				for(int i = 0; i < field.getFieldListItems().size(); i++)
				{
					// First, check and see if the item needs to be deleted.
					// If so, delete the field list item. Otherwise, update the node.
					RqUserDefinedListItem item = field.getFieldListItems().get(i);
					// Item IDs may contain spaces or quotes, so the literal is escaped
					// before it is put into the XPath query.
					Node enumNode = RqXMLHandler.getXMLNode("./enumerationLiteralStyle[@id=" + RqXMLHandler.escapeLiteral(item.getExternalId()) + "]", node);
					if (item.isDeleted()) {
						// A deleted item whose literal is missing gives a null enumNode here.
						if (enumNode != null)
							node.removeChild(enumNode);
					}
					else {
						nodeAttr = RqXMLHandler.getXMLNode("./@displayName", enumNode);
						if(nodeAttr != null)
							nodeAttr.setTextContent(item.getItemText());

					}
				}
			}else if(field.isLoaded()) {
				RqXMLHandler.updateXMLNode(field.getDefaultValue(), "./@defaultValue", node);
			}
			nodeHandled = true;
		}
		return nodeHandled;
	}

	   /**
	    * Returns a RRC type given the ReqPro type of the field.
	    * 
	    * @param field The field holding the ReqPro type
	    * @return The correct Rrc Data Type, String for types that are not mapped
	    */
	   public static RRCDataType getRRCAttributeType(RqUserDefinedField field) {
	       RRCDataType rrcType = RRCDataType.String;
	       RqUserDefinedField.ReqProDataType value = field.getDataType();

	       if (value == RqUserDefinedField.ReqProDataType.Boolean) {
	           // not mapped, stays String
	       } else if (value == RqUserDefinedField.ReqProDataType.Currency) {
	           // not mapped, stays String
	       } else if (value == RqUserDefinedField.ReqProDataType.Date) {
	           rrcType = RRCDataType.Date;
	       } else if (value == RqUserDefinedField.ReqProDataType.File) {
	           // not mapped, stays String
	       } else if (value == RqUserDefinedField.ReqProDataType.Integer) {
	           rrcType = RRCDataType.Integer;
	       } else if (value == RqUserDefinedField.ReqProDataType.List) {
	           rrcType = RRCDataType.Enum;
	       } else if (value == RqUserDefinedField.ReqProDataType.MultiSelectList) {
	           rrcType = RRCDataType.String;
	       } else if (value == RqUserDefinedField.ReqProDataType.Percent) {
	           // not mapped, stays String
	       } else if (value == RqUserDefinedField.ReqProDataType.Real) {
	           rrcType = RRCDataType.Decimal;
	       } else if (value == RqUserDefinedField.ReqProDataType.Text) {
	           rrcType = RRCDataType.String;
	       } else if (value == RqUserDefinedField.ReqProDataType.Time) {
	           rrcType = RRCDataType.String;
	       } else if (value == RqUserDefinedField.ReqProDataType.URLAddress) {
	           rrcType = RRCDataType.URI;
	       } else if (value == RqUserDefinedField.ReqProDataType.UserName) {
	           rrcType = RRCDataType.String;
	       } else if (value == RqUserDefinedField.ReqProDataType.ClearQuestIntegration) {
	           rrcType = RRCDataType.String;
	       }
	       return rrcType;
	   }		

	public static Log getLogger() {
		return logger;
	}
}
