package com.ibm.rdm.fronting.server.services.reqif.commands;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.ibm.rdm.fronting.server.common.reqif.service.HierarchyFolder;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.views.ReqIfModuleViewContext;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLNamespaceAwareWriter;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLWriter;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDExportMapping;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ModelToReqIFXMLConverter
{
  static private final HashSet<String> dataTypeIgnoreCases = new HashSet<String>();

  private final HashSet<String> referencedAttributeTypes = new HashSet<String>();
  
  private final IAlternateIDExportMapping idMappingForExport;

  private final HashMap<String, String> workFlowTypeofMap = new HashMap<String, String>();

  private ReqIfModuleViewContext moduleViewContext;
  
  /**
   * Returns the rewritten XHTML only for the primary text attribute, and only when at least one
   * img was replaced. It returns null when the attribute doesn't match, when no img is found, or
   * when parsing or transforming fails, so callers must keep the original value on null.
   */
  private String convertImgToObjectTag(Attribute attribute, String ptAttDefId, DocumentBuilder documentBuilder, Transformer xmlTransformer){
	  	
	    String convertedValue = null;
	    if(attribute.getAttrDef() != null && attribute.getAttrDef().equals(ptAttDefId)) {
	    	try{
	    		InputStream is = new ByteArrayInputStream(attribute.getAttrValue().getBytes(StandardCharsets.UTF_8));
	    		Document doc = documentBuilder.parse(is);
	    		
	    		// The search reaches only the root div's direct children and their direct
	    		// children. An img nested three or more levels deep is left as it is.
	    		boolean found = false;
	    		Node divNode = doc.getFirstChild();
	    		if(divNode != null && divNode.getNodeName().equals("div")){
		    		NodeList nodeList = divNode.getChildNodes();
		    		for(int i =0; i< nodeList.getLength(); i++){
		    			Node node = nodeList.item(i);
		    			if(node != null && node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("img")){
		    				found = true;
		    				// replaceChild swaps in one node for one node, so the live NodeList
		    				// keeps its length and index i still points at the same slot.
		    				replaceImgToObject(node, doc);
		    			}
		    			
		    			if(node.hasChildNodes()){
		    				NodeList childNodeList = node.getChildNodes();
		    				for(int j =0; j< childNodeList.getLength(); j++){
				    			Node childNode = childNodeList.item(j);
				    			if(childNode != null && childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("img")){
				    				found = true;
				    				replaceImgToObject(childNode, doc);
				    			}
		    				}
		    			}
		    		}
	    		}
	    		
	    		if(found){
	    			// These output properties are set on the caller's transformer and stay set
	    			// after this call returns.
	    			xmlTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	    			xmlTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    			Writer result = new StringWriter();
					xmlTransformer.transform(new DOMSource(doc), new StreamResult(result));
					convertedValue =  result.toString();
	    		}
	    	}catch(TransformerException | SAXException | IOException ex){
	    		LogFactory.getLog(getClass()).error("Error converting IMG to Object tag.", ex);	    		
	    	}
	    }

	    return convertedValue;
  }
  
  /**
   * Turns an img into an object element of type image/png. The data attribute is copied from src,
   * and the text content comes from alt. A missing src or alt becomes an empty string.
   */
  private void replaceImgToObject(Node node, Document doc){
	  Element childElement = (Element) node;
	  Element newElement = doc.createElement("object");
	  newElement.setAttribute("type", "image/png");
	  newElement.setAttribute("data", childElement.getAttribute("src"));
	  newElement.setTextContent(childElement.getAttribute("alt"));
	  
	  childElement.getParentNode().replaceChild(newElement, childElement);
	  
  }
  
  /**
   * Drops an attribute only when its definition was last seen with an equal value. Example: A=x,
   * A=x, A=y, A=x keeps three entries, because the map entry for A has been overwritten with y
   * before the last x arrives.
   */
  private List<Attribute> removeDuplicates06(List<Attribute> attrValList){
	    List<Attribute> results = new ArrayList<Attribute>();
	    Map<String, String> checkMap = new HashMap<String, String>();

	    for (Attribute attribute : attrValList) {
	      if (!(checkMap.containsKey(attribute.getAttrDef()) && checkMap.get(attribute.getAttrDef()).equals(attribute.getAttrValue()))) {
	        checkMap.put(attribute.getAttrDef(), attribute.getAttrValue());
	        results.add(attribute);
	      }
	    }

	    return results;
	  }
  
  /**
   * Every value must start with the users URL. The URL length plus one is cut off to remove the
   * separator, so "<usersUrl>/bob" becomes "bob". Values are joined with commas and the trailing
   * comma is removed. A null or empty collection gives "".
   */
  private String getUserValues(Collection<Attribute> userTypeAttributes) {
	    String userValues = "";

	    if (userTypeAttributes != null) {
	      for (Attribute userAttribute : userTypeAttributes)
	        userValues = userValues + userAttribute.getAttrValue().substring(Config.getInstance().getJFSUsersUrl().length() + 1) + ",";
	    }
	    return userValues.replaceAll(",$", "");
  }
  
  /**
   * Writes the DEFINITION reference and then closes ATTRIBUTE_VALUE_TYPE, which the caller must
   * already have opened with the same name.
   */
  private void endTagAttributeValueType(String ATTRIBUTE_VALUE_TYPE, Attribute attribute, HashMap<String, MappingValue> idToUriMap, String ptAttDefId, String attDefId, String titleValueAddDefId, String descriptionAttDefId, XMLWriter xmlWriter){
    xmlWriter.startTag("DEFINITION", null);
    String ATTRIBUTE_DEFINITION_TYPE_REF = getAttributeDefinitionTypeRef(attribute, idToUriMap, ptAttDefId, titleValueAddDefId, descriptionAttDefId);
    xmlWriter.startTag(ATTRIBUTE_DEFINITION_TYPE_REF, null, false);
    xmlWriter.append(attDefId);
    xmlWriter.endTag(ATTRIBUTE_DEFINITION_TYPE_REF, false);
    xmlWriter.endTag("DEFINITION");
    xmlWriter.endTag(ATTRIBUTE_VALUE_TYPE);
  }
  /*
   *
   * Like getAttributeValueType, but without the heading attribute check.
   *
   */

  private String getAttributeDefinitionTypeRef(Attribute attribute, HashMap<String, MappingValue> idToUriMap, String primaryTextAttDefID, String titleValueAddDefId, String descriptionAttDefId) {
    // The primary text, title and description definitions always refer to the XHTML attribute
    // definition, whatever their datatype says.
    String attributeType = getAttributeType(attribute, idToUriMap);

    if (attribute.getAttrDef() != null && (attribute.getAttrDef().equals(primaryTextAttDefID) || attribute.getAttrDef().equals(titleValueAddDefId) || attribute.getAttrDef().equals(descriptionAttDefId))){
      return getAttributeDefinitionTypeRefString("XHTML");
    } else {
      return getAttributeDefinitionTypeRefString(attributeType);
    }
  }

  private String getAttributeDefinitionTypeRefString(String attributeType) {
    if (attributeType != null)
      return "ATTRIBUTE-DEFINITION-" + attributeType + "-REF";
    else
      return null;
  }

  private String getDataTypeRefString(String attributeType) {
    if (attributeType != null) {
      return "DATATYPE-DEFINITION-" + attributeType + "-REF";
    } else
      return null;
  }

  private String getAttributeDefinitionTypeString(String attributeType) {
    if (attributeType != null)
      return "ATTRIBUTE-DEFINITION-" + attributeType;
    else
      return null;
  }

  private String getDatatypeDefinitionTypeString(String attributeType) {
    if (attributeType != null)
      return "DATATYPE-DEFINITION-" + attributeType;
    else
      return null;
  }
  
  /**
   * As a side effect, records conceptUrl in referencedAttributeTypes whenever attributeType is
   * non-null, even if no type results.
   */
  private String getAttributeTypeFromRange(AttributeType attributeType, String conceptUrl) throws Exception {
    String val = null;

    if (attributeType != null) {
      String attTypeUri = conceptUrl;
      if (attTypeUri != null)
        referencedAttributeTypes.add(attTypeUri);
      val = getAttributeTypeFromRangeResource(attributeType, attTypeUri);
    }

    return val;
  }
  
  /**
   * Enumerations win over any value type. An unrecognized value type falls back to STRING, but a
   * missing value type gives null.
   */
  private String getAttributeTypeFromRangeResource(AttributeType attributeType, String conceptUrl) {
    String val = null;
    if (attributeType.isEnumeration())
      val = "ENUMERATION";
    else if (attributeType.getValueType() != null) {
      String uri = getDataTypeUriFromRangeResource(attributeType, conceptUrl);
      if (XSDDatatype.XSDstring.getURI().equals(uri))
        val = "STRING";
      else if (XSDDatatype.XSDint.getURI().equals(uri))
        val = "INTEGER";
      else if (XSDDatatype.XSDinteger.getURI().equals(uri))
        val = "INTEGER";
      else if (XSDDatatype.XSDfloat.getURI().equals(uri))
        val = "REAL";
      else if (XSDDatatype.XSDdecimal.getURI().equals(uri))
        val = "REAL";
      else if (XSDDatatype.XSDboolean.getURI().equals(uri))
        val = "BOOLEAN";
      else if (XSDDatatype.XSDdate.getURI().equals(uri))
        val = "DATE";
      else if (XSDDatatype.XSDdateTime.getURI().equals(uri))
        val = "DATE";
      else if (XSDDatatype.XSDtime.getURI().equals(uri))
        val = "DATE";
      else if (XSDDatatype.XSDENTITY.getURI().equals(uri))
        val = "XHTML";
      else if (XSDDatatype.XSDIDREF.getURI().equals(uri))
        val = "ENUMERATION";
      else if (XSDDatatype.XSDanyURI.getURI().equals(uri))
        val = "ENUMERATION";
      else if (XMLLiteralType.theXMLLiteralType.getURI().equals(uri))
        val = "XHTML";
      else
        val = "STRING";
    }

    return val;
  }
  /**
   * A mapped original datatype, when present, replaces the attribute type's own value type.
   */
  private String getDataTypeUriFromRangeResource(AttributeType attributeType, String conceptUrl) {
    String uri = attributeType.getValueType();
    MappingValue mappingValueForUri = idMappingForExport.getMappingValueForUri(conceptUrl, null);
    if (mappingValueForUri != null) {
      // A mapped original datatype takes precedence over the attribute type's value type.
      String originalDataType = mappingValueForUri.getOriginalDataType();
      if (originalDataType != null) {
        uri = originalDataType;
      }
    }
    return uri;
  }
  /**
   * Recognizes only these nine XSD URIs. xsd:integer, xsd:decimal and xsd:time give null here, so
   * getAttributeType then falls back to the attribute's own datatype.
   */
  public static XSDDatatype getXSDDatatype(String reqIfType) {
	    if (XSDDatatype.XSDint.getURI().equals(reqIfType))
	      return XSDDatatype.XSDint;
	    else if (XSDDatatype.XSDfloat.getURI().equals(reqIfType))
	      return XSDDatatype.XSDfloat;
	    else if (XSDDatatype.XSDboolean.getURI().equals(reqIfType))
	      return XSDDatatype.XSDboolean;
	    else if (XSDDatatype.XSDdateTime.getURI().equals(reqIfType))
	      return XSDDatatype.XSDdateTime;
	    else if (XSDDatatype.XSDdate.getURI().equals(reqIfType))
	      return XSDDatatype.XSDdate;
	    else if (XSDDatatype.XSDstring.getURI().equals(reqIfType))
	      return XSDDatatype.XSDstring;
	    else if (XSDDatatype.XSDENTITY.getURI().equals(reqIfType))
	      return XSDDatatype.XSDENTITY;
	    else if (XSDDatatype.XSDIDREF.getURI().equals(reqIfType))
	      return XSDDatatype.XSDIDREF;
	    else if (XSDDatatype.XSDanyURI.getURI().equals(reqIfType))
	      return XSDDatatype.XSDanyURI;
	    else
	      return null;
	  }
  /**
   * The type is chosen in this order: the mapped original type, then the attribute's datatype,
   * then its LITERAL/RESOURCE kind. The result is never null, and the fallback is STRING.
   */
  private String getAttributeType(Attribute attribute, HashMap<String, MappingValue> idToUriMap) {
    String val = null;
    RDFDatatype dataType = null;

    if (idToUriMap != null) {
      // The mapping may have no entry, or no original type, for this attribute.
      MappingValue mappingValue = idToUriMap.get(attribute.getAttrDef());
      if (mappingValue != null) {
        String originalAttDefType = mappingValue.getOriginalAttDefType();
        if (originalAttDefType != null)
          dataType = getXSDDatatype(originalAttDefType);
      }
    }
    if ((dataType == null) && (attribute.getDatatype() != null)) {
      // If we didn't get information from an idToUriMap entry then use the attribute's own datatype.
      dataType = attribute.getDatatype();
    }
    
    // A non-null datatype not listed below ends as STRING, and the LITERAL and RESOURCE checks are
    // skipped.
    if (dataType != null) {
      if (dataType == XSDDatatype.XSDint)
        val = "INTEGER";
      else if (dataType == XSDDatatype.XSDinteger)
        val = "INTEGER";
      else if (dataType == XSDDatatype.XSDfloat)
        val = "REAL";
      else if (dataType == XSDDatatype.XSDdecimal)
        val = "REAL";
      else if (dataType == XSDDatatype.XSDboolean)
        val = "BOOLEAN";
      else if (dataType == XSDDatatype.XSDdate)
        val = "DATE";
      else if (dataType == XSDDatatype.XSDdateTime)
        val = "DATE";
      else if (dataType == XSDDatatype.XSDtime)
        val = "DATE";
      else if (dataType == XSDDatatype.XSDstring)
        val = "STRING";
      else if (dataType == XSDDatatype.XSDENTITY)
        val = "XHTML";
      else if (dataType == XSDDatatype.XSDIDREF)
        val = "ENUMERATION";
      else if (dataType == XSDDatatype.XSDanyURI)
        val = "ENUMERATION";
      else if (dataType == XMLLiteralType.theXMLLiteralType)
        val = "XHTML";
    } else if (attribute.getType() == com.ibm.rdm.fronting.server.common.requirements.Attribute.Type.LITERAL) {
      val = "XHTML";
    } else if (attribute.getType() == com.ibm.rdm.fronting.server.common.requirements.Attribute.Type.RESOURCE) {
      // Resources under the users URL are exported as strings, matching the trimming in
      // getUserValues. Other resources become enumerations.
      if (attribute.getAttrValue().startsWith(Config.getInstance().getJFSUsersUrl()))
        val = "STRING";
      else
        val = "ENUMERATION";
    }

    if (val == null)
      return "STRING";
    else
      return val;
  }
  private String getAttributeValueType(Attribute attribute, HashMap<String, MappingValue> idToUriMap, String primaryTextAttDefID, String titleValueAddDefId, String descriptionAttDefId, String headingAttDefId) {
    String attributeType = getAttributeType(attribute, idToUriMap);

    if (attributeType != null) {
      // Unlike getAttributeDefinitionTypeRef, the heading definition is also forced to XHTML here.
      if (attribute.getAttrDef() != null && (attribute.getAttrDef().equals(primaryTextAttDefID) || attribute.getAttrDef().equals(titleValueAddDefId) || attribute.getAttrDef().equals(descriptionAttDefId) || attribute.getAttrDef().equals(headingAttDefId)))
        return "ATTRIBUTE-VALUE-XHTML";
      return "ATTRIBUTE-VALUE-" + attributeType;
    } else
      return null;
  }
  /**
   * Returns the live set, so callers see, and can change, additions made by later conversions.
   */
  public HashSet<String> getReferencedAttributeTypes() {
    return referencedAttributeTypes;
  }
  /**
   * A null or empty map writes nothing, not even an empty CORE-SPEC-OBJECTS element.
   */
  public void generateCoreArtifacts(HashMap<String, String> boundResourceToResourceMap, XMLNamespaceAwareWriter extendedMetadataWriter) {
    if (boundResourceToResourceMap == null || boundResourceToResourceMap.isEmpty())
      return;
    extendedMetadataWriter.startTag("CORE-SPEC-OBJECTS", null);
    // Several bound resources can point at one artifact. Deduplicating the values writes each core
    // object once.
    HashSet<String> uniqueSet = new HashSet<String>(boundResourceToResourceMap.values());
    for(String boundArtifact : uniqueSet) {
        HashMap<String, String> params = new HashMap<>();
        // getIDAndSetIfNotExist gives the same URI the same identifier each time it is called.
        String identifier = idMappingForExport.getIDAndSetIfNotExist(boundArtifact);
        params.put("IDENTIFIER", identifier);
        extendedMetadataWriter.printCompleteTag("CORE-SPEC-OBJECT", params);
    }
      extendedMetadataWriter.endTag("CORE-SPEC-OBJECTS");
  }
  
  /**
   * Writes every folder in the tree as a flat FOLDER element, with parents before children.
   * Nesting is expressed separately by writeOutFolderHierarchy.
   */
  private void writeOutFolder(HierarchyFolder folder, XMLNamespaceAwareWriter extendedMetadataWriter, Map<String, String> assetFolderToModuleMap) {
	  String folderUri = folder.folderUri;
	  
	  HashMap<String, String> params = new HashMap<String, String>();
	  
	  String identifier = idMappingForExport.getIDAndSetIfNotExist(folderUri);
      params.put("IDENTIFIER", identifier);
      
      if(folder.title != null) {
          params.put("LONG-NAME", folder.title);
      }
      
      //Ensure folders appear in the correct module
      String moduleUri = assetFolderToModuleMap.get(folderUri);
      
      // An empty module URI is treated like a missing one, and no SPECIFICATION-IDENTIFIER is
      // written.
      if((moduleUri != null) && !moduleUri.equals("")) {
          String moduleIdentifier = idMappingForExport.getIDAndSetIfNotExist(moduleUri);
          params.put("SPECIFICATION-IDENTIFIER", moduleIdentifier);
      }

      extendedMetadataWriter.printCompleteTag("FOLDER", params);
      
      if(folder.childFolders != null) {
          for(HierarchyFolder f : folder.childFolders) {
              writeOutFolder(f, extendedMetadataWriter, assetFolderToModuleMap);
          }
      }
  }

  /**
   * The folder's identifier must match the one written by writeOutFolder. Both come from the same
   * URI, so the mapping returns the same ID.
   */
  private void writeOutFolderHierarchy(HierarchyFolder folder, XMLNamespaceAwareWriter extendedMetadataWriter) {
	  String folderUri = folder.folderUri;  
	  String folderIdentifier = idMappingForExport.getIDAndSetIfNotExist(folderUri);
	  
	  extendedMetadataWriter.startTag("FOLDER-HIERARCHY", null);
      extendedMetadataWriter.startTag("OBJECT", null);
      extendedMetadataWriter.startTag("FOLDER-REF", null, false);
      extendedMetadataWriter.append(folderIdentifier);
      extendedMetadataWriter.endTag("FOLDER-REF", false);
      extendedMetadataWriter.endTag("OBJECT");
      
      // CHILDREN is opened only when there is at least one child. The closing check below must use
      // the same condition, or the tags will not balance.
      if(((folder.childFolders != null) && !folder.childFolders.isEmpty()) ||
    		  ((folder.childResources != null) && !folder.childResources.isEmpty())) {
          extendedMetadataWriter.startTag("CHILDREN", null);
      }
      
      if(folder.childResources != null) {
          // Resources are written before sub-folders, so within CHILDREN spec objects come first.
          for(String childResource : folder.childResources) {
              String resourceId = idMappingForExport.getIDAndSetIfNotExist(childResource);
              extendedMetadataWriter.startTag("OBJECT", null);
              extendedMetadataWriter.startTag("SPEC-OBJECT-REF", null, false);
              extendedMetadataWriter.append(resourceId);
              extendedMetadataWriter.endTag("SPEC-OBJECT-REF", false);
              extendedMetadataWriter.endTag("OBJECT");
          }
      }
      
      if(folder.childFolders != null) {
          for(HierarchyFolder f : folder.childFolders) {
              // Each sub-folder's FOLDER-HIERARCHY is nested inside this folder's CHILDREN
              // element.
              writeOutFolderHierarchy(f, extendedMetadataWriter);
          }
      }

      if(((folder.childFolders != null) && !folder.childFolders.isEmpty()) ||
    		  ((folder.childResources != null) && !folder.childResources.isEmpty())) {
          extendedMetadataWriter.endTag("CHILDREN");
      }
      
      extendedMetadataWriter.endTag("FOLDER-HIERARCHY");
  }

  /*
   * Writes the folder list, then the folder hierarchy, starting at rootFolder.
   */
  
  public void generateFolders(HierarchyFolder rootFolder, XMLNamespaceAwareWriter extendedMetadataWriter, Map<String, String> assetFolderToModuleMap) {
	  // A null root writes neither FOLDERS nor FOLDER-HIERARCHY.
	  if(rootFolder == null) {
		  return;
	  }
	  
	  extendedMetadataWriter.startTag("FOLDERS", null);
      
	  // The flat folder list must be complete and closed before the hierarchy starts, because the
	  // hierarchy refers to folders by identifier.
	  writeOutFolder(rootFolder, extendedMetadataWriter, assetFolderToModuleMap);
      
      extendedMetadataWriter.endTag("FOLDERS");
		
      writeOutFolderHierarchy(rootFolder, extendedMetadataWriter);		
  }
  /**
   * Must be paired with generateTagsEnd, and writeOutTag calls go between the two.
   */
  public void generateTagsStart(XMLNamespaceAwareWriter extendedMetadataWriter) {
    extendedMetadataWriter.startTag("TAGS", null);
  }

  public void generateTagsEnd(XMLNamespaceAwareWriter extendedMetadataWriter) {
    extendedMetadataWriter.endTag("TAGS");
  }
  public void writeOutTag(String tagUri, String name, String description, XMLNamespaceAwareWriter extendedMetadataWriter) {
    HashMap<String, String> params = new HashMap<String, String>();

    // Tags are identified through the mapping, so the same tag URI gets the same identifier in
    // writeOutTagAssociation.
    String identifier = idMappingForExport.getIDAndSetIfNotExist(tagUri);
    params.put("IDENTIFIER", identifier);
    if (name != null)
      params.put("LONG-NAME", name);
    if (description != null)
      params.put("DESC", description);
    
    extendedMetadataWriter.printCompleteTag("TAG", params);
  }
  /**
   * Must be paired with generateTagAssociationsEnd, and writeOutTagAssociation calls go between
   * the two.
   */
  public void generateTagAssociationsStart(XMLNamespaceAwareWriter extendedMetadataWriter) {
    extendedMetadataWriter.startTag("TAG-ASSOCIATIONS", null);
  }

  public void generateTagAssociationsEnd(XMLNamespaceAwareWriter extendedMetadataWriter) {
    extendedMetadataWriter.endTag("TAG-ASSOCIATIONS");
  }
  public void writeOutTagAssociation(String tagUri, List<String> taggedResourceUris, XMLNamespaceAwareWriter extendedMetadataWriter) {
    // A missing or empty resource list silently writes nothing. An error is logged only when
    // tagUri is null.
    if (tagUri == null || taggedResourceUris == null || taggedResourceUris.isEmpty()) {
      if (tagUri == null) LogFactory.getLog(getClass()).error("Did not have all tag association information to write out; tagUri = " + tagUri);
      return;
    }
    String tagIdentifier =  idMappingForExport.getIDAndSetIfNotExist(tagUri);

    HashMap<String, String> params = new HashMap<String, String>();
    // Each association gets a freshly generated identifier, not one mapped from a URI, so repeated
    // calls produce distinct associations.
    String identifier = idMappingForExport.generateAlternateID();
    params.put("IDENTIFIER", identifier);

    extendedMetadataWriter.startTag("TAG-ASSOCIATION", params);
    extendedMetadataWriter.startTag("TAG-REF", null, false);
    extendedMetadataWriter.append(tagIdentifier);
    extendedMetadataWriter.endTag("TAG-REF", false);
    for (String taggedResourceUri : taggedResourceUris) {
      // Tagged resources are referenced through the same mapping as their spec objects, so the
      // references line up with exported objects.
      String specObjIdentifier = idMappingForExport.getIDAndSetIfNotExist(taggedResourceUri); 
      extendedMetadataWriter.startTag("SPEC-OBJECT-REF", null, false);
      extendedMetadataWriter.append(specObjIdentifier);
      extendedMetadataWriter.endTag("SPEC-OBJECT-REF", false);
    }
    extendedMetadataWriter.endTag("TAG-ASSOCIATION");
  }
  public ReqIfModuleViewContext getModuleViewContext() {
    return moduleViewContext;
  }
  public void setModuleViewContext(ReqIfModuleViewContext moduleViewContext) {
    this.moduleViewContext = moduleViewContext;
  }
  /**
   * Returns the live map, so callers fill and read it directly.
   */
  public HashMap<String, String> getWorkFlowTypeofMap()
  {
    return workFlowTypeofMap;
  }
  /**
   * The ignore set is static, so it is shared by every converter instance in the process.
   */
  public HashSet<String>  getDataTypeIgnoreCases(){
    return dataTypeIgnoreCases;
  }
  /**
   * Adds to the static set, which affects every converter instance, including ones already
   * created.
   */
  public static void addDataTypeIgnoreCase(String dataTypeUri){
    dataTypeIgnoreCases.add(dataTypeUri);
  }
}
