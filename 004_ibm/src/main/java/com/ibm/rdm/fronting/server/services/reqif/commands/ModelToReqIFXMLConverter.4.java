package com.ibm.rdm.fronting.server.services.reqif.commands;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.CreateComponentTemplateTask;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLNamespaceAwareWriter;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLWriter;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDExportMapping;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts a project model into ReqIF XML.
 */
public class ModelToReqIFXMLConverter
{
   /**
    * Maps a "same as" URL to a display name; only the key is checked for view filter mandatory
    * attributes.
    */
   public static final Map<String, String> viewFilterMandatoryAttributeSameAsMap = Maps.newHashMap(new ImmutableMap.Builder<String, String>()
      			.put(XmlNamespaces.RRS30Types.getURL() + "ArtifactFormat","Artifact Format")
      			.build()
      		);
   
   private final IAlternateIDExportMapping idMappingForExport;
   private final IProjectTypeSystem projectTypeSystem;
   
   private List<String> nonEditableAttributes;


   /**
    * Writes one ReqIF data type definition into xmlWriter and its "same as" and date details into
    * extendedMetadataWriter; when identifier is null an ID is looked up or created for the data
    * type.
    */
   public String convertDataTypeToReqIFFormat(String lastModified,
      String dataType, XMLWriter xmlWriter, XMLNamespaceAwareWriter extendedMetadataWriter,
      List<String> enumTypes, String workflowattributeTypeUri,
      String identifier
      ) throws Exception
   {
	  BaseType typeResource = projectTypeSystem.getType(dataType);
      String longName = null;
      String desc = null;
  
      
      if (typeResource.getTitle()!= null)
      {
         longName = typeResource.getTitle();
      }
      if (typeResource.getDescription() != null)
      {
         desc = typeResource.getDescription();
      }
      BaseType fixedResource = typeResource;
      if(identifier == null)
      {
    	  identifier = idMappingForExport.getIDAndSetIfNotExist(dataType);
      }


      HashMap<String, String> params = new HashMap<String, String>();
      params.put("IDENTIFIER", identifier);

      // The LAST-CHANGE value is chosen in order: the caller's value, then the data type's own
      // time stamp, then the workflow attribute type's time stamp, then the type's modified value,
      // and finally the epoch, so the attribute is never left out.
      if (lastModified == null)
      {
         // look up the time stamp of the data type itself
         lastModified = getLastModifiedTimestamp(dataType);
      }
      
      if (lastModified == null && workflowattributeTypeUri != null) 
      {
    	  // fall back to the time stamp of the workflow attribute type
    	  lastModified = getLastModifiedTimestamp(workflowattributeTypeUri);
      }
      if (lastModified != null)
      {
         params.put("LAST-CHANGE", lastModified);
      }
      else if (!Strings.isNullOrEmpty(typeResource.getModified()))
      {
         params.put("LAST-CHANGE", typeResource.getModified());
      }
      else  // no time stamp known
      {
         params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z");
      }

      if (longName != null)
      {
         params.put("LONG-NAME", longName);
      }

      if (desc != null)
      {
         params.put("DESC", desc);
      }

      AttributeType attributeType = null;
      // get the Attribute Type resource for attribute types only
      if (fixedResource instanceof AttributeType)
         attributeType = (AttributeType) fixedResource;

      String attributeTypeFromRange = getAttributeTypeFromRangeResource(attributeType, dataType);
      boolean isDateType = "DATE".equals(attributeTypeFromRange);
      String dataTypeDef = getDatatypeDefinitionTypeString(attributeTypeFromRange);
   
      // Date types get no MIN or MAX on the definition tag; their bounds go into the extended
      // metadata instead, with the time reset to zero.
      if (!isDateType && attributeType != null)
      {
         if (attributeType.getMinValue() != null)
         {
            params.put("MIN", attributeType.getMinValue());
         }
         if (attributeType.getMaxValue() != null)
         {
            params.put("MAX", attributeType.getMaxValue());
         }
      }
      
      // Enumeration overrides whatever definition kind the range gave, so an enumeration never
      // gets the string, integer or real defaults below.
      if (attributeType != null && attributeType.isEnumeration() )
      {
         dataTypeDef = getDatatypeDefinitionTypeString("ENUMERATION");
      }
      
      if ("DATATYPE-DEFINITION-STRING".equals(dataTypeDef)) 
      {
    	  
    	  // Strings default to a maximum length of 1000; a mapping that records a positive
    	  // original string size replaces it, and zero or a negative size keeps the default.
    	  int stringMaxLenght = 1000;
    	  
			MappingValue mappingValueForUri = idMappingForExport.getMappingValueForUri(
					dataType, null);
			if (mappingValueForUri != null
					&& mappingValueForUri.getOriginalStringSize() > 0) {
				stringMaxLenght = mappingValueForUri.getOriginalStringSize();
			}
			params.put("MAX-LENGTH", String.valueOf(stringMaxLenght));

      }
      if("DATATYPE-DEFINITION-INTEGER".equals(dataTypeDef))
      {
    	  // Integer definitions always carry both bounds; any bound not set by the attribute type
    	  // falls back to the full int range, from -2147483648 to 2147483647.
    	  if(params.containsKey("MAX") == false)
    		  params.put("MAX", Integer.toString(Integer.MAX_VALUE));
    	  if(params.containsKey("MIN") == false)
    		  params.put("MIN", Integer.toString(Integer.MIN_VALUE));
      }
      if("DATATYPE-DEFINITION-REAL".equals(dataTypeDef))
      {
    	  // Real definitions always get an ACCURACY of 10, since nothing earlier in this method
    	  // sets that key.
    	  if(params.containsKey("ACCURACY") == false)
    		  params.put("ACCURACY",Integer.toString(10));
      }
      // Every start tag opened here must be closed in the same nested order; the enum values are
      // written inside this element and the definition tag is closed only after them.
      xmlWriter.startTag(dataTypeDef, params);
      
      if (attributeType != null && attributeType.isEnumeration())
      {
         List<ListItem> enumEntries = attributeType.getListItems();

         // When an enumeration has no list items, the SPECIFIED-VALUES element is left out
         // altogether rather than written empty.
         if (enumEntries != null)
         {
            xmlWriter.startTag("SPECIFIED-VALUES", null);
            for (ListItem enumItem : enumEntries)
            {
				String uri = enumItem.getUrl();
				// The identifier lookup below is keyed by the data type URL, so each entry URL is
				// first rebased onto that data type while keeping its fragment; entries whose URL
				// has no fragment keep their own URL.
				uri = fixupEnumEntryUrl(uri, dataType);			
				
            	String enumidentifier = idMappingForExport.getEnumValueId(uri, dataType);
               params = new HashMap<String, String>();
               params.put("IDENTIFIER", enumidentifier);

               // Enum values reuse the time stamp resolved above, but not the type's modified
               // value, so they can show the epoch even when the definition itself has a modified
               // value.
               if (lastModified != null)
               {
                  params.put("LAST-CHANGE", lastModified);
               }
               else  // no time stamp known
               {
                   params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z");
               }
               if (enumItem.getTitle() != null)
                  params.put("LONG-NAME", enumItem.getTitle());

               xmlWriter.startTag("ENUM-VALUE", params);

               xmlWriter.startTag("PROPERTIES", null);

               params = new HashMap<String, String>();
            
	            // A list item with no value still gets an EMBEDDED-VALUE element, only without KEY
	            // and OTHER-CONTENT.
	            if (enumItem.getValue() != null)
	            {
	            	// Artifact formats use their integer value as key, other enums their value,
	            	// and workflow enums their zero-based sequence.
                    RRMType.ArtifactFormats findArtifactFormat = RRMType.ArtifactFormats.findArtifactFormat(enumItem.getValue());

					// The order of these checks matters: a value that names an artifact format
					// takes its integer key even on a workflow attribute, and only values that are
					// not artifact formats fall through to the value-as-key or sequence rules.
					if (findArtifactFormat != null) 
					{
						params.put("KEY", String.valueOf(findArtifactFormat.getIntValue()));
						params.put("OTHER-CONTENT", enumItem.getValue());
					} 
					else if (!attributeType.isWorkflow()) 
					{
						params.put("KEY", enumItem.getValue());
						params.put("OTHER-CONTENT", "");
					} 
					else /*workflow*/
					{
						// Workflow enum keys are the sequence shifted to start at zero, so
						// sequence 1 gives key 0 and sequence 3 gives key 2; a sequence of zero or
						// below stops the whole export with an IndexOutOfBoundsException rather
						// than writing a negative key.
						int enumItemKey = 0;
						if(enumItem.getSequence() > 0) {
							enumItemKey = enumItem.getSequence() - 1;
						}
						else {
							throw new IndexOutOfBoundsException("ENUM sequence value was out of bounds");
						}
                        params.put("KEY", String.valueOf(enumItemKey));
                        params.put("OTHER-CONTENT", enumItem.getValue());
	                 }
	            }
	            // The false flag keeps these start and end tags on one line; the same flag is
	            // passed to both calls.
	            xmlWriter.startTag("EMBEDDED-VALUE", params, false);
				xmlWriter.endTag("EMBEDDED-VALUE",false);
	            xmlWriter.endTag("PROPERTIES");
	            xmlWriter.endTag("ENUM-VALUE");
            }
            xmlWriter.endTag("SPECIFIED-VALUES");
           
         }
         
      }

      xmlWriter.endTag(dataTypeDef);
      
      // add "same as" info and date metadata as extended metadata
      if(attributeType.getSameAs() != null || isDateType )
      {
        extendedMetadataWriter.startTag("DATATYPE-DEFINITION-EXTENSION", XmlNamespaces.IBMPublicReqIF.getPrefix(), null);
        String dataTypeRefString = getDataTypeRefString(attributeTypeFromRange);
        extendedMetadataWriter.startTagIgnorePrefix(dataTypeRefString, null, false);
        // The extension refers back to the definition by the same identifier used in its
        // IDENTIFIER attribute, so both must come from the single value resolved at the start of
        // this method.
        extendedMetadataWriter.append(identifier);           
        extendedMetadataWriter.endTagIgnorePrefix(dataTypeRefString, false);
        if(attributeType.getSameAs() != null)
        {
           extendedMetadataWriter.startTag("SAME-AS", XmlNamespaces.IBMPublicReqIF.getPrefix(), null, false);
           String sameAs = XMLUtil.escapeStringForXML(transformToPublicSameAs( attributeType.getSameAs()));
           extendedMetadataWriter.append(sameAs);
           extendedMetadataWriter.endTag("SAME-AS", XmlNamespaces.IBMPublicReqIF.getPrefix(), false);
        }
       if (isDateType)
       {
        String dataTypeUri = getDataTypeUriFromRangeResource(attributeType, dataType);
        // DATETIMETYPE is written for xsd:date and xsd:time only
        if(((XSDDatatype)XSDDatatype.XSDdate).getURI().equals(dataTypeUri) || ((XSDDatatype)XSDDatatype.XSDtime).getURI().equals(dataTypeUri))
        {
         extendedMetadataWriter.startTag("DATETIMETYPE",
         XmlNamespaces.IBMPublicReqIF.getPrefix(), null, false);
         extendedMetadataWriter
         .append(dataTypeUri);
         extendedMetadataWriter.endTag("DATETIMETYPE",
         XmlNamespaces.IBMPublicReqIF.getPrefix(), false);
        
        }
      
        if (attributeType.getMinValue() != null)
        {
           String attrVal = attributeType.getMinValue();
           // Date bounds are passed through updateDateReferenceWithZeroTime before writing, unlike
           // the raw MIN and MAX used for other types.
           attrVal = updateDateReferenceWithZeroTime(attrVal);
           extendedMetadataWriter.startTag("MIN",
                 XmlNamespaces.IBMPublicReqIF.getPrefix(), null, false);
           extendedMetadataWriter.append(attrVal);
           extendedMetadataWriter.endTag("MIN",
                 XmlNamespaces.IBMPublicReqIF.getPrefix(), false);
        }

        if (attributeType.getMaxValue() != null)
        {
           String attrVal = attributeType.getMaxValue();
           attrVal = updateDateReferenceWithZeroTime(attrVal);
           extendedMetadataWriter.startTag("MAX",
                 XmlNamespaces.IBMPublicReqIF.getPrefix(), null, false);
           extendedMetadataWriter.append(attrVal);
           extendedMetadataWriter.endTag("MAX",
                 XmlNamespaces.IBMPublicReqIF.getPrefix(), false);
        }

       }
       
        extendedMetadataWriter.endTag("DATATYPE-DEFINITION-EXTENSION",XmlNamespaces.IBMPublicReqIF.getPrefix());
        
       }
    
      // Enum "same as" values are written as separate extension blocks, one per item that has one,
      // after the definition's own extension block.
      if (attributeType.isEnumeration())
      {
    	  List<ListItem> enumEntries = attributeType.getListItems();
    	  
       if(enumEntries != null)
       {
      	for (ListItem enumItem : enumEntries )
      	{
  			String uri = enumItem.getUrl();
  			String sameAs = enumItem.getSameAs();
  			if(sameAs != null)
  			{
			        extendedMetadataWriter.startTag("DATATYPE-DEFINITION-EXTENSION", XmlNamespaces.IBMPublicReqIF.getPrefix(), null);
			        
			        // This lookup uses the attribute type URL and the raw item URL, without the
			        // rebasing done when the enum values were written.
			        String enumidentifier = idMappingForExport.getEnumValueId(uri, attributeType.getUrl());
			        extendedMetadataWriter.startTagIgnorePrefix("DATATYPE-DEFINITION-ENUMERATION-REF", null, false);
			        extendedMetadataWriter.append(enumidentifier);           
			        extendedMetadataWriter.endTagIgnorePrefix("DATATYPE-DEFINITION-ENUMERATION-REF", false);
			        extendedMetadataWriter.startTag("SAME-AS", XmlNamespaces.IBMPublicReqIF.getPrefix(), null, false);
			        extendedMetadataWriter.append(XMLUtil.escapeStringForXML(sameAs));
			        extendedMetadataWriter.endTag("SAME-AS",XmlNamespaces.IBMPublicReqIF.getPrefix(),  false);
			        extendedMetadataWriter.endTag("DATATYPE-DEFINITION-EXTENSION",XmlNamespaces.IBMPublicReqIF.getPrefix());
  			}	
      	}
       }
    }
      // The returned long name stays null when the type has no title.
      return longName;
   }
   
    
	/**
	 * Replaces everything before the fragment of an enum entry URL with the given concept URL.
	 * URLs without a fragment are returned unchanged.
	 */
	private String fixupEnumEntryUrl(String enumEntryUrl, String conceptUrl)
	{

		String ret = enumEntryUrl;

		if (enumEntryUrl != null)
		{
			int i = enumEntryUrl.indexOf("#");
			if(i > 0)
				ret = conceptUrl + enumEntryUrl.substring(i);
			
		}
		return ret;

	}


   /**
    * Generate the XHTML data type definition and its extended metadata.
    */
   public void createXHTMLStringDataTypeToReqIFFormat(String lastModified,
         String dataType, XMLWriter xmlWriter, XMLNamespaceAwareWriter extendedMetadataWriter) throws Exception {
            // Since the long name is a constant, it is always written.
            String longName = "XHTMLString";
      
      // The identifier is created on first use, so repeated calls for the same data type give the
      // same identifier.
      String identifier = idMappingForExport.getIDAndSetIfNotExist(dataType);


      HashMap<String, String> params = new HashMap<String, String> ();
      params.put("IDENTIFIER", identifier);

      // With no time stamp given, the well-known string type's time stamp is used; if that type or
      // its URL is missing, the epoch is written.
      if (lastModified == null)
      {
    	  // use the time stamp of the well-known string data type
    	  AttributeType stringAttType = projectTypeSystem.getWellKnownAttributeType(RRMType.WellKnownAttributeType.String);
    	  
    	  if(stringAttType != null)
    	  {
    		  String stringTypeUri = stringAttType.getUrl();
    		  if(stringTypeUri != null)
    		  {
    			  lastModified = getLastModifiedTimestamp(stringTypeUri);
    		  }
    	  }
    	  
      }
      if (lastModified != null)
      {
         params.put("LAST-CHANGE", lastModified);
      }
      else  
      {
           params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z");

      }

      if (longName != null)
      {
         params.put("LONG-NAME", longName);
      }

      String dataTypeDef = "DATATYPE-DEFINITION-XHTML";

      xmlWriter.startTag(dataTypeDef, params);
      
      xmlWriter.endTag(dataTypeDef);
      
      // add "same as" info for the xhtml datatype as extended metadata
        {
           extendedMetadataWriter.startTag("DATATYPE-DEFINITION-EXTENSION", XmlNamespaces.IBMPublicReqIF.getPrefix(), null);
           String dataTypeRefString = "DATATYPE-DEFINITION-XHTML-REF";
           extendedMetadataWriter.startTagIgnorePrefix(dataTypeRefString, null, false);
           extendedMetadataWriter.append(identifier);           
           extendedMetadataWriter.endTagIgnorePrefix(dataTypeRefString, false);

           extendedMetadataWriter.startTag("SAME-AS", XmlNamespaces.IBMPublicReqIF.getPrefix(), null, false);
           // The XHTML type is always declared the same as xsd:string.
           extendedMetadataWriter.append(XMLUtil.escapeStringForXML( XSDDatatype.XSDstring.getURI()));
           extendedMetadataWriter.endTag("SAME-AS", XmlNamespaces.IBMPublicReqIF.getPrefix(), false);
           extendedMetadataWriter.endTag("DATATYPE-DEFINITION-EXTENSION",XmlNamespaces.IBMPublicReqIF.getPrefix());
       }
           
      return;
      }

   

   /**
    * generate the REQ-IF tag and content metadata into the output writer. This should be called once.
    */
   public void generateStart(XMLWriter xmlWriter)
   {
      HashMap<String, String> map = new HashMap<String, String>();

      map.put("xmlns", "http://www.omg.org/spec/ReqIF/20110401/reqif.xsd");
      map.put("xmlns:reqif", "http://www.omg.org/spec/ReqIF/20110401/reqif.xsd");
      map.put("xmlns:xhtml", "http://www.w3.org/1999/xhtml");
      map.put("xmlns:rm", "http://www.ibm.com/rm");

      map.put("xmlns:"+XmlNamespaces.IBMPublicReqIF.getPrefix(), XmlNamespaces.IBMPublicReqIF.getURL());
      map.put("xmlns:reqif-common" , "http://www.prostep.org/reqif");
      map.put("xsi:schemaLocation", "http://www.omg.org/spec/ReqIF/20110401/reqif.xsd reqif.xsd");
      map.put("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

      // The doors namespace is declared only when there are non-editable attributes.
      if(nonEditableAttributes != null && nonEditableAttributes.size() > 0) {
          map.put("xmlns:doors", "http://www.ibm.com/rdm/doors/REQIF/xmlns/1.0");
      }

      xmlWriter.startTag("REQ-IF", map);
      
      xmlWriter.startTag("THE-HEADER", null);
      // The map is cleared so that none of the namespace attributes are repeated on the header.
      map.clear();

      String headerIdentifier = idMappingForExport.generateAlternateID();

      map.put("IDENTIFIER", headerIdentifier);
      xmlWriter.startTag("REQ-IF-HEADER", map);

      xmlWriter.startTag("CREATION-TIME", null, false);
      // The creation time is the current moment formatted with a literal "Z" suffix.
      xmlWriter.append((DateFormatUtil.format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Date())));
      xmlWriter.endTag("CREATION-TIME", false);

      xmlWriter.startTag("REPOSITORY-ID", null, false);
      xmlWriter.endTag("REPOSITORY-ID", false);

      xmlWriter.startTag("REQ-IF-TOOL-ID", null, false);
      xmlWriter.append("IBM Engineering Requirements");
      xmlWriter.append(" ");
      xmlWriter.append(CreateComponentTemplateTask.getBuildVersion());

      xmlWriter.endTag("REQ-IF-TOOL-ID", false);

      xmlWriter.startTag("REQ-IF-VERSION", null, false);
      xmlWriter.append("1.0");
      xmlWriter.endTag("REQ-IF-VERSION", false);

      xmlWriter.startTag("SOURCE-TOOL-ID", null, false);
      xmlWriter.append("IBM Engineering Requirements");
      xmlWriter.append(" ");
      xmlWriter.append(CreateComponentTemplateTask.getBuildVersion());
      
      xmlWriter.endTag("SOURCE-TOOL-ID", false);

      xmlWriter.startTag("TITLE", null, false);
     
      xmlWriter.append("IBM Engineering Requirements");
      xmlWriter.append(" ");
      xmlWriter.append(new Date().toString());
      xmlWriter.endTag("TITLE", false);
      
      xmlWriter.endTag("REQ-IF-HEADER");
      xmlWriter.endTag("THE-HEADER");

      xmlWriter.startTag("CORE-CONTENT", null);
      xmlWriter.startTag("REQ-IF-CONTENT", null);
   }
   
   /**
    * generate SPEC-RELATION-GROUPS tag
    */
   public void generateSpecRelationGroups(XMLWriter xmlWriter) 
   {
      xmlWriter.startTag("SPEC-RELATION-GROUPS", null);
      xmlWriter.endTag("SPEC-RELATION-GROUPS", true);
   }
   
   /**
    * generate the ending CORE-CONTENT and content metadata into the output writer. This should be called once.
    */
   public void generateEndCoreContent(XMLWriter xmlWriter)
   {
      xmlWriter.endTag("REQ-IF-CONTENT", true);
      xmlWriter.endTag("CORE-CONTENT", true);
   }

   /**
    * write the end tag for the REQ-IF content
    */
   public void generateEnd(XMLWriter xmlWriter)
   {
      xmlWriter.endTag("REQ-IF",true);
      return;
   }

   /**
    * Check whether the attribute definition is filter mandatory from the View perspective
    * @param attributeDefinitionSameAs the "same as" value of the attribute definition
    * @return true if the attribute definition is mandatory for view filters
    */
   public boolean isViewMandatoryAttributeDefinition(String attributeDefinitionSameAs){
	   boolean mandatoryAttrDef = false;
	   if(viewFilterMandatoryAttributeSameAsMap.get(attributeDefinitionSameAs)!=null){
			   mandatoryAttrDef = true;
		   }
	   return mandatoryAttrDef;	   
   }
   
 //get the same as value for the attribute definition
   public  String getSameAsValueForAttributeDefinition(String attrDefElement)
   {
	   
	   // An unknown attribute definition gives an empty string, not null.
	   AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(attrDefElement);
	   if(attributeDefinition!=null)
	     return attributeDefinition.getSameAs();
	   else return "";
   }
   
}
