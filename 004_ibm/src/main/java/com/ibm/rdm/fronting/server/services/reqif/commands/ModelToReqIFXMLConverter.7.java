package com.ibm.rdm.fronting.server.services.reqif.commands;
import com.google.common.base.Strings;
import com.google.common.collect.Multimap;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.vocabulary.DC;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.reqif.ReqIFXHTMLAttributeProcessor;
import com.ibm.rdm.fronting.server.common.reqif.WrappedResource;
import com.ibm.rdm.fronting.server.common.reqif.XHTMLToReqIFNodeProcessor;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.ReqIfExportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.views.ReqIfModuleViewContext;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.views.ReqIfModuleViewScope;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLWriter;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementCommandHelper;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDExportMapping;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.util.Formatter;
import com.ibm.team.repository.common.util.NLS;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class ModelToReqIFXMLConverter {
	
	private enum ArtifactType {
		ARTIFACT,
		MODULE,
		LINK, 
	}
	
	public static String[] REQIF_EXPORT_XHTML_ELEMENT_LIST = new String[]{
		"p","table","li","div"
	};

	protected static final String[] REQIF_EXPORT_REMOVABLE_ATTRIBUTE_LIST = new String[]{
		"id"
	};

	protected static final String[] REQIF_EXPORT_REMOVE_FROM_ALL_ATTRIBUTE_LIST = new String[]{
		"dir"
	};

	private final IAlternateIDExportMapping idMappingForExport;
    private final InternalHttpExecutionContext httpContext;
	private final HashMap<String, WrappedResource> wrappedResourceMap;
	private final String descriptionAttDef;	
    private ReqIfModuleViewContext moduleViewContext;
	private List<String> nonEditableAttributes;
	private Boolean ddcModulePresent = false;
    
    /**
     * Updates the type and attribute values for the specified artifact.
     * @param artifact
     * @param xmlWriter
     * @param artifactType
     * @param base64EncodedBinary
     * @param primaryTextAttDefUri 
     * @param dcTermsIdentifierAttrDef 
     * 
     * @param titleAttDefUri the uri of the custom attribute to be used as the title instead of Name.
     * @return the {@code Name} attribute of the artifact, or custom title attribute value if provided.  May be null.
     */
    private String updateTypeAndAttributeValues(Artifact artifact, XMLWriter xmlWriter, ModelToReqIFXMLConverter.ArtifactType artifactType, byte [] base64EncodedBinary,String primaryTextAttDefUri, final String dcTermsIdentifierAttrDef, final String titleAttDefUri, String ofType,boolean containsCombinedHeadingAndPrimaryText,List<Attribute> attributeList, final String artifactId,final Set<String> ddcByAttributeModules) {
				
		// create a map of foreign attribute values when creating the attribute definitions
		Map<String, List<String>> foreignAttributes = createForeignAttributes(attributeList, this.httpContext.getConfiguration());

		// set  the ReqIF Type Id
		String ofTypeUri = "";
		List<String> ofTypeList = artifact.getOfTypeList();
		if (!ofTypeList.isEmpty())
			ofTypeUri = ofTypeList.get(0);	
		
		String name = null;
		String ofTypeId = ofTypeUri;	
		
		String refType = null;
		// Modules reference a SPECIFICATION-TYPE, while all other artifact types reference a
		// SPEC-OBJECT-TYPE. Only the first type in the list is used, and an empty list gives an
		// empty reference.
		if(artifactType == ArtifactType.MODULE)
			refType = "SPECIFICATION-TYPE-REF";
		else
			refType = "SPEC-OBJECT-TYPE-REF";
		
		xmlWriter.startTag("TYPE", null);
		xmlWriter.startTag(refType, null, false);
		xmlWriter.append(ofTypeId);        	        			
		xmlWriter.endTag(refType, false);
		xmlWriter.endTag("TYPE");
		LogFactory.getLog(getClass()).info("Exporting ReqIF Type ID : " + ofTypeId);        
		
       // write attribute values
		xmlWriter.startTag("VALUES", null);
		// add attribute values
		String createdby = null;
		String creatorUri = null;
		String contributorby = null;		
		String contributorUri = null;
		String foreignCreatedBy = null;
		// Each foreign attribute list is read as element 0 being the definition URI and element 1
		// being the value. For creator and contributor, only the last path segment of the value is
		// kept, so "a/b/jdoe" becomes "jdoe".
		if(foreignAttributes != null && foreignAttributes.size() > 0) {
			if(foreignAttributes.containsKey(DC.creator.getLocalName())) {
				List<String> creatorUris = foreignAttributes.get(DC.creator.getLocalName());
				creatorUri = creatorUris.get(0);
				String[] creator = creatorUris.get(1).split("/");
				createdby = creator[creator.length-1].toString();				
			}
			if(foreignAttributes.containsKey(DC.contributor.getLocalName())) {
				List<String> contributorUris = foreignAttributes.get(DC.contributor.getLocalName());
				contributorUri = contributorUris.get(0);
				String[] contributor = contributorUris.get(1).split("/");	
				contributorby = contributor[contributor.length-1].toString();				
			}
			if(foreignAttributes.containsKey("ForeignCreatedBy")) {
				List<String> foreignCreatedByUris = foreignAttributes.get("ForeignCreatedBy");
				foreignCreatedBy = foreignCreatedByUris.get(1);		
			}
		}
		
		
		List<Attribute> attrValList = artifact.getAttrValList();
		//look up the mapped attribute definition identifier and use it to add in the identifier
		String identifierAttDefId = this.idMappingForExport.getIDAndSetIfNotExist(dcTermsIdentifierAttrDef,ofType);
		// An empty or null artifactId falls back to the identifier looked up from the artifact
		// URL.
		String artifactIdentifier = artifactId;
		if(artifactIdentifier == null || artifactIdentifier.isEmpty())
			artifactIdentifier = RequirementCommandHelper.getArtifactIdentifier(this.httpContext, artifact.getUrl());
		Attribute identifierAtt = new Attribute(identifierAttDefId, artifactIdentifier, XSDDatatype.XSDstring);		
		attrValList.add(identifierAtt);
		
		String creatorId = this.idMappingForExport.getIDAndSetIfNotExist(creatorUri, ofType);
		Attribute createdAtt = null;
		// A foreign creator value, when present, takes precedence over the creator name taken from
		// the URI.
		if(foreignCreatedBy == null)
			createdAtt = new Attribute(creatorId, createdby, XSDDatatype.XSDstring);
		else
			createdAtt = new Attribute(creatorId, foreignCreatedBy, XSDDatatype.XSDstring);
		attrValList.add(createdAtt);
		
		String contributorId = this.idMappingForExport.getIDAndSetIfNotExist(contributorUri, ofType);
		Attribute contributorAtt = new Attribute(contributorId, contributorby, XSDDatatype.XSDstring);
		attrValList.add(contributorAtt);

		Multimap<String, Attribute> attributeDefURIToAttributeInstanceListsMapping = artifact.getAttributeDefURIToAttributeInstanceListsMapping();
		List<String> attributeDefURIsToIgnore = new ArrayList<String>();
		// A null server-generated-title flag is treated as false.
		Boolean hasServerGeneratedTitle = artifact.hasServerGeneratedTitle();
		boolean removeTitle = (hasServerGeneratedTitle == null) ? false : hasServerGeneratedTitle.booleanValue();                                                            
		
		String titleValueAddDefId = null;
		if (titleAttDefUri != null) {
			titleValueAddDefId = this.idMappingForExport.getIDAndSetIfNotExist(titleAttDefUri,ofType);
		}
		
		String descriptionAttDefId = null;
		if(this.descriptionAttDef != null){
			descriptionAttDefId = this.idMappingForExport.getIDAndSetIfNotExist(this.descriptionAttDef,ofType);
		}
		
		String ptAttDefId = this.idMappingForExport.getIDAndSetIfNotExist(primaryTextAttDefUri,ofType);
		String headingAttDefId = this.idMappingForExport.getIDAndSetIfNotExist(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI,ofType);
		boolean isHeading = false;
		if (artifact instanceof Binding) {
			Boolean heading = ((Binding) artifact).isHeading();
			if (heading != null) {
				isHeading = heading.booleanValue();
			}
		}
		
		Attribute primaryTextAttribute = null;
		// For headings, the heading attribute is built or chosen here so it can bypass view
		// filtering later. With combined values, the first primary-text value is split: the text
		// stays on the primary-text attribute and a new XHTML heading attribute is appended.
		// Otherwise an existing heading attribute is used, or the first primary-text attribute is
		// retargeted to the heading definition.
		if(isHeading) {
			if(containsCombinedHeadingAndPrimaryText) {
				outer_for:
				for (Iterator iterator = attrValList.iterator(); iterator
						.hasNext();) {
					Attribute attribute = (Attribute) iterator.next();
					if(attribute.getAttrDef() != null && attribute.getAttrDef().equals(ptAttDefId)) {
						String attrValue = attribute.getAttrValue();
						Pair<String, String> headingAndText = ReqIfExportUtilities.getHeadingAndTextFromCombinedValue(attrValue);
						if(headingAndText != null) {
							String primaryText = headingAndText.getRight();
							attribute.setAttrValue(primaryText);
							String headingText = headingAndText.getLeft();						
							Attribute newHeadingAtt = new Attribute(headingAttDefId, headingText, XSDDatatype.XSDENTITY);
							// The heading is appended to attrValList after the loop breaks, so
							// iteration never continues over the modified list.
							attrValList.add(newHeadingAtt);
							primaryTextAttribute = newHeadingAtt;
						}
						// only the first primary text attribute is processed
						break outer_for;
					}
						
				}
			}
			else {
				boolean headingAlreadyExists = false;
				for (Iterator iterator = attrValList.iterator(); iterator.hasNext();) {
					Attribute attribute = (Attribute) iterator.next();
					if(attribute.getAttrDef() != null && attribute.getAttrDef().equals(headingAttDefId)) {
						headingAlreadyExists = true;
						primaryTextAttribute = attribute;
						break;						
					}
						
				}
				// The primary-text attribute is retargeted only when no heading attribute already
				// exists. This avoids two heading values.
				if(!headingAlreadyExists) {
					for (Iterator iterator = attrValList.iterator(); iterator
							.hasNext();) {
						Attribute attribute = (Attribute) iterator.next();
						if(attribute.getAttrDef() != null && attribute.getAttrDef().equals(ptAttDefId)) {
							attribute.setAttrDef(headingAttDefId);
							primaryTextAttribute = attribute;
							break;
						}
							
					}					
				}
			}
		}
		
		boolean hasOriginalXhtmlValues = false;
		List<String> simplifiedAttributes = null;
		MappingValue artifactMappingValue = idMappingForExport.getMappingValueForUri(artifact.getUrl(),null);
		if(artifactMappingValue != null && artifactMappingValue.getSimplifiedAttributes() != null && !artifactMappingValue.getSimplifiedAttributes().isEmpty()) {
			simplifiedAttributes = artifactMappingValue.getSimplifiedAttributes();
		}
		if(artifactMappingValue != null && artifactMappingValue.getOriginalXhtmlValues() != null && !artifactMappingValue.getOriginalXhtmlValues().isEmpty()) {
			hasOriginalXhtmlValues = true;
		}
		ReqIfModuleViewScope viewScope = null;
		List<String> attrDefsInViewScope = null;
		boolean foundFilter = false;
		// Only plain artifacts register a view filter for their type. A null filter is registered
		// when no scoped attribute definitions were found.
		if(artifactType == ArtifactType.ARTIFACT){
			// Get the view scope for this artifact
			if(moduleViewContext != null) {
				viewScope = getModuleViewContext().findViewScopeForArtifact(artifact); 
				if(viewScope != null) {
					attrDefsInViewScope = viewScope.getResult().getAttributeDefinitionUrls();
					if(attrDefsInViewScope.size() > 0) {
						LogFactory.getLog(getClass()).debug("An export view filter was found for artifact of type : " + ofTypeId);
						foundFilter = true;
					}
				}
			}
			// Before doing the filtering we do want to put in our config filter list in
			if(foundFilter) {
				moduleViewContext.addModuleViewFilterForType(ofType, attrDefsInViewScope);				
			}
			else {
				moduleViewContext.addModuleViewFilterForType(ofType, null);				
			}			
		}
		// Create a transformer
		Transformer xmlTransformer = null;
		try {
			xmlTransformer = TransformerFactory.newInstance().newTransformer();
		} catch (TransformerConfigurationException e1) {
			LogFactory.getLog(getClass()).error("Error", e1);
		} catch (TransformerFactoryConfigurationError e1) {
			LogFactory.getLog(getClass()).error("Error", e1);
		}
		// Create a document builder
		DocumentBuilder  documentBuilder = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		// Do not resolve external entities or DTDs in attribute values
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e1) {
			LogFactory.getLog(getClass()).error("Error", e1);
		}
		dbf.setXIncludeAware(false);
		try {
			documentBuilder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			LogFactory.getLog(getClass()).error("Error", e1);
		}
		HashMap<String, MappingValue> idToUriMap = this.idMappingForExport.getIdToURIMap();
		// The first non-editable attribute that is valid for this type marks the artifact's module
		// as DDC-by-attribute. For a bound artifact that is its module; for a module or plain
		// artifact it is the artifact itself. One match is enough, so the loop stops there.
		for(String attributeUrl : this.nonEditableAttributes) {
			if(this.validateAttribute(attributeUrl, ofType)) {
				if(artifact instanceof Binding){
					String module = ((Binding)artifact).getModule();
					if(!(module == null)){
						ddcByAttributeModules.add(idMappingForExport.getIDForUri(module));
						ddcModulePresent = true;
					}
				}else{
					ddcByAttributeModules.add(idMappingForExport.getIDForUri(artifact.getUrl()));
					ddcModulePresent = true;
				}
				break;
			}
		}
		
		// Remove duplicate attributes when 06 aware
		if(RepositoryVersion.is06Aware()) {
			List<Attribute> sanitisedList = removeDuplicates06(attrValList);
			attrValList = sanitisedList;	
		}
		
		// Now check to see if the primary text is excluded from the view scope and if so mark for exclusion
		MappingValue primaryTextMappingValue = idToUriMap.get(ptAttDefId);
		boolean primaryTextExcludedFromView = false;
		// Primary text counts as out of view only when a filter exists and its mapped URI is
		// absent from the scope. Without a mapping it is treated as in view.
		if(foundFilter && primaryTextMappingValue != null && !attrDefsInViewScope.contains(primaryTextMappingValue.getUri())) {
			LogFactory.getLog(getClass()).debug("Primary text was excluded from view for type : " + ofTypeId);
			primaryTextExcludedFromView = true;			
		}
		
		// Go through and export each attribute on the object
		LogFactory.getLog(getClass()).debug("Exporting attributes for ReqIF Type ID : " + ofTypeId);
		for (Iterator<Attribute> iterator = attrValList.iterator(); iterator.hasNext();) {
			Attribute attribute = (Attribute) iterator.next();
			String attDefId = attribute.getAttrDef();
			MappingValue attrDefMap = idToUriMap.get(attDefId);
			//We are will always compare the attribute definition with the list generated for view filtering by module definition
			if(foundFilter) {
				boolean includeAttribute = false;
				try {
					if(attrDefMap == null) {
						// Without an attribute definition mapping no view filtering is applied
						LogFactory.getLog(getClass()).warn("Cannot process attribute with null definition uri and definition ID : " + attDefId + ", artifactIdentifier : " + artifactIdentifier);
					}
					else {
						LogFactory.getLog(getClass()).debug("Processing attribute with definition uri :  " + (!Strings.isNullOrEmpty(attrDefMap.getUri())?attrDefMap.getUri() : "null") + " and definition ID : " + attDefId);				
						String sameAsUri = getSameAsValueForAttributeDefinition(attrDefMap.getUri());
						// Filter on basis of same as value
						if(!Strings.isNullOrEmpty(sameAsUri) && isViewMandatoryAttributeDefinition(sameAsUri)) {
							// Always export a view mandatory attribute, identified by its sameAs attribute,
							// irrespective of which module is being exported.
							includeAttribute = true;
						}
						// Also if the primary text is included then we do not filter on it
						if(!includeAttribute && primaryTextAttribute != null && attribute.equals(primaryTextAttribute) && !primaryTextExcludedFromView) {
							includeAttribute = true;						
						}

						// now if we have an attribute definition and we are still excluded then filter on basis of actual attribute definition
						if(!includeAttribute && attrDefMap != null && !attrDefsInViewScope.contains(attrDefMap.getUri())){
							LogFactory.getLog(getClass()).debug("Attribute with definition ID : " + attDefId + " was excluded based on view filter");
							continue;
						}
					}

				}
				catch(Exception ex) {
					// If we hit an exception carry on and use as is, by doing this we are over inclusive, which might be an issue but we will not lose data
					LogFactory.getLog(getClass()).error("Error when processing filter for Attribute with definition ID : " + attDefId, ex);
				}				
			}
			else {
				LogFactory.getLog(getClass()).info("Attribute with definition ID fails foundFilter so skipping:  " + attDefId);
			}
			
			// This list only grows in the enumeration branch. It keeps each enumeration definition
			// to one output element.
			if (!attributeDefURIsToIgnore.contains(attDefId)) {
				// Only export attributes permitted by the workflow and meets the master view enumeration criteria.
				// If we have no attribute definition then we can classify the attribute as legacy and that should export regardless.
				// Similarly if we find that the attribute definition is not found then again export no matter what.
				if (attrDefMap == null || (validateAttribute(attrDefMap.getUri(), ofType) && validateAttributeForWorkflow(attrDefMap.getUri(), ofType))) {
					try{
						// Only the primary-text attribute goes through the XHTML-to-ReqIF
						// conversion. The converted value replaces the original only when it is
						// non-empty and different; on error the value is kept as is.
						if (attribute.getAttrDef().equals(ptAttDefId)) {
							ReqIFXHTMLAttributeProcessor attributeProcessor = new ReqIFXHTMLAttributeProcessor(documentBuilder, xmlTransformer);
							XHTMLToReqIFNodeProcessor nodeProcessor = new XHTMLToReqIFNodeProcessor();
							
							String convertedValue = attributeProcessor.parseXHTMLAttribute(attribute.getAttrValue(),nodeProcessor);
							if(!Strings.isNullOrEmpty(convertedValue) && !convertedValue.equals(attribute.getAttrValue())) {
								attribute.setAttrValue(convertedValue);
							}
						}
					}catch(Exception ex) {
						LogFactory.getLog(getClass()).error("Error", ex);
					}

					String ATTRIBUTE_VALUE_TYPE = getAttributeValueType(attribute, idToUriMap, ptAttDefId, titleValueAddDefId, descriptionAttDefId, headingAttDefId);
					// attribute value original, used for original rdm:orig values (eg original text , rather than plain text)
					// see if there is an original xhtml attribute to write out
					String originalXhtmlValueToWrite = null;
					HashMap<String, String> attValueXhtmlTagParams = null;
					boolean needToEscapeBecauseChangedSinceOriginalXHTML = false;
					RDFDatatype origDataType = attribute.getDatatype();
					if (hasOriginalXhtmlValues) {
						MappingValue attDefMapping = idToUriMap.get(attDefId);
						if (attDefMapping != null) {
							String attDefUri = attDefMapping.getUri();
							if (attDefUri != null) {
								String originalXhtmlValue=artifactMappingValue.getOriginalXhtmlValue(attDefUri);
								if (originalXhtmlValue != null && originalXhtmlValue.length()>0) {			
									if(shouldAllowValueResetToXHTML(ATTRIBUTE_VALUE_TYPE,attDefUri,ofTypeId)) {
										// Check the current value for changes against original
										// We do this with any value regardless of the type
										String originalPlainTextedXHTML = Formatter.summariseXhtml(originalXhtmlValue,originalXhtmlValue.length());
										String escapedForXML = XMLUtil.escapeStringForXMLIgnoreQuotes(attribute.getAttrValue());										
										String currentPlainTextXHTML = Formatter.summariseXhtml(escapedForXML,escapedForXML.length());
										// force values to be XHTML regardless
										// Need to override this previous valid value assignment
										attribute.setDatatype(XSDDatatype.XSDENTITY);
										origDataType = XSDDatatype.XSDENTITY;
										ATTRIBUTE_VALUE_TYPE = "ATTRIBUTE-VALUE-XHTML";
										// If the plain-text summaries differ, the value was edited
										// after import. The original XHTML is then kept for
										// THE-ORIGINAL-VALUE and the tag is flagged IS-SIMPLIFIED.
										// If they match, the original markup replaces the current
										// value unchanged.
										if((originalPlainTextedXHTML == null ) || !originalPlainTextedXHTML.equals(currentPlainTextXHTML)) {
											originalXhtmlValueToWrite=originalXhtmlValue;
											// It was XHTML to start with so mark as simplified because of the change
											attValueXhtmlTagParams = new HashMap<String, String>() ;
											attValueXhtmlTagParams.put("IS-SIMPLIFIED", "true");
											needToEscapeBecauseChangedSinceOriginalXHTML = true;
										}
										else {
											// If we could restore the original value, and its original AttrValue hasn't changed
											// Then set the attribute value back to the original value.
											attribute.setAttrValue(originalXhtmlValue);
										}
									}
								}
							} 
						} 
					}
					
					// If the value is XHTML  
					if("ATTRIBUTE-VALUE-XHTML".equals(ATTRIBUTE_VALUE_TYPE)) {
						// Test for a name mapping ie the module resource has the attribute definition, not just via same-as					
						if(simplifiedAttributes != null) {
							for (String simplfiedAttrUri : simplifiedAttributes) {
								String simplifiedAttrId = idMappingForExport.getIDForUri(simplfiedAttrUri,ofType);
								if(simplifiedAttrId != null && simplifiedAttrId.equals(attDefId)) {
									// We need to log that the attribute is simplified (legacy plain text field)
									// This works by lookup of attribute ID which has a different string for modules vs artifacts
									attValueXhtmlTagParams = new HashMap<String, String>() ;
									attValueXhtmlTagParams.put("IS-SIMPLIFIED", "true");
								}			
							} 
						}	
					
						xmlWriter.startTag(ATTRIBUTE_VALUE_TYPE, attValueXhtmlTagParams);
						xmlWriter.startTag("THE-VALUE", null, false);
						String xhtmlVal = attribute.getAttrValue();						
						// We do not want to escape twice: escape if the value changed since the original XHTML
						// or if its datatype is not XHTML
						if (xhtmlVal != null &&  xhtmlVal.length()!=0) {
							// A value is wrapped in an XHTML div and escaped when it has changed
							// since its original XHTML, or when its datatype is neither XMLLiteral
							// nor ENTITY. Values already typed as XHTML are written as they are,
							// so they are not escaped twice.
							if(needToEscapeBecauseChangedSinceOriginalXHTML || (!(origDataType != null && 
									(XMLLiteralType.theXMLLiteralType.getURI().equals(origDataType.getURI())
									|| XSDDatatype.XSDENTITY.getURI().equals(origDataType.getURI()))))) {								
								// It might already contain the div tag so we don't initiate escaping if that is the case
								if(!xhtmlVal.contains("<div xmlns=\"http://www.w3.org/1999/xhtml\">")){
									xhtmlVal =  "<div xmlns=\"http://www.w3.org/1999/xhtml\">" + XMLUtil.escapeStringForXML(xhtmlVal) + "</div>";
								}
							}
						}
						else {
							xhtmlVal = "<div xmlns=\"http://www.w3.org/1999/xhtml\"></div>";
						}
						
						// Remove tab characters and strip the removable attributes
						if (xhtmlVal != null) {
							// Tabs are removed, then the configured id and dir attributes are
							// stripped from the listed elements. Any failure leaves the value as
							// it was.
							xhtmlVal = xhtmlVal.replaceAll("\t", "");  
							if (documentBuilder != null && xmlTransformer != null) {
								try {
									xhtmlVal=XMLUtil.removeXmlAttributes(xhtmlVal, REQIF_EXPORT_XHTML_ELEMENT_LIST, REQIF_EXPORT_REMOVABLE_ATTRIBUTE_LIST, REQIF_EXPORT_REMOVE_FROM_ALL_ATTRIBUTE_LIST,documentBuilder, xmlTransformer);
								} catch(SAXException ex) {
									LogFactory.getLog(getClass()).error("Error", ex);
								}
								catch(Exception ex) {
									// If we hit any other kind of exception just use the value as is
									LogFactory.getLog(getClass()).error("Error", ex);
								}
							}
						}
						// Now go do the straight write of the value, raw or cleaned						
						xmlWriter.append(xhtmlVal);						
						xmlWriter.endTag("THE-VALUE", false);		
						if(originalXhtmlValueToWrite != null) {
							xmlWriter.startTag("THE-ORIGINAL-VALUE", null, false);
							if(originalXhtmlValueToWrite != null) {
								originalXhtmlValueToWrite = originalXhtmlValueToWrite.replaceAll("\t", "");  
							}
							xmlWriter.append(originalXhtmlValueToWrite);						
							xmlWriter.endTag("THE-ORIGINAL-VALUE", false);		

						}						
					} 
					else if("ATTRIBUTE-VALUE-ENUMERATION".equals(ATTRIBUTE_VALUE_TYPE)){
						// All instances of a multi-valued enumeration are written under a single
						// ATTRIBUTE-VALUE-ENUMERATION. The definition is then recorded as ignored,
						// so later instances of the same definition in attrValList are skipped and
						// not written again.
						Collection<Attribute> enumAttributes = attributeDefURIToAttributeInstanceListsMapping.get(attribute.getAttrDef());
						attributeDefURIsToIgnore.add(attribute.getAttrDef());

						xmlWriter.startTag(ATTRIBUTE_VALUE_TYPE, null);
						xmlWriter.startTag("VALUES", null);

						for (Attribute currentAttribute : enumAttributes) {
							xmlWriter.startTag("ENUM-VALUE-REF", null, false);
							xmlWriter.append(currentAttribute.getAttrValue());        	        			
							xmlWriter.endTag("ENUM-VALUE-REF", false);
						}

						xmlWriter.endTag("VALUES");
					}
					else if("ATTRIBUTE-VALUE-DATE".equals(ATTRIBUTE_VALUE_TYPE)){
						// XML Schema time and date values are not exported
						if(!(attribute.getDatatype().getURI().equalsIgnoreCase("http://www.w3.org/2001/XMLSchema#time") ||  attribute.getDatatype().getURI().equalsIgnoreCase("http://www.w3.org/2001/XMLSchema#date"))){
							HashMap<String, String> params = new HashMap<String, String>();							
							String attrValue = attribute.getAttrValue();
							params.put("THE-VALUE", attrValue);
							xmlWriter.startTag(ATTRIBUTE_VALUE_TYPE, params);
						}
						else{
							addDataTypeIgnoreCase(attrDefMap.getUri());
							LogFactory.getLog(getClass()).warn("Unsupported type submitted (XMLSchema#time or XMLSchema#date): value ('"+attribute.getAttrValue()+"') not exported in Artifact (URI: " + artifact.getUrl() + ")" );
							continue;
						}
					}
					else {							
						HashMap<String, String> params = new HashMap<String, String>();
						// Special processing for the dublin core title attribute if custom title attribute
						if(titleValueAddDefId != null && titleValueAddDefId.equals(attDefId)) {
							name = attribute.getAttrValue();
						}
						// Do not export the value of a system generated attribute mapped to the dublin core title attribute
						if(removeTitle && titleValueAddDefId != null && titleValueAddDefId.equals(attDefId)) {
							params.put("THE-VALUE", "");							
						}
						else {
							params.put("THE-VALUE", attribute.getAttrValue());
						}
						xmlWriter.startTag(ATTRIBUTE_VALUE_TYPE, params);							
					}

					endTagAttributeValueType(ATTRIBUTE_VALUE_TYPE, attribute, idToUriMap, ptAttDefId, attDefId, titleValueAddDefId, descriptionAttDefId, xmlWriter);
				}
			}
		}
		
		// export a rmm:PrimaryText attribute instance for the wrapped resource (if any)
		if (artifact.getWrappedResourceRevisionUrl() != null && !primaryTextExcludedFromView) {

			String attDefId  = this.idMappingForExport.getIDAndSetIfNotExist(primaryTextAttDefUri, ofType);
			xmlWriter.startTag("ATTRIBUTE-VALUE-XHTML", null);
			xmlWriter.startTag("THE-VALUE", null, false);
			xmlWriter.append("<div xmlns=\"http://www.w3.org/1999/xhtml\">");
			
			String wrappedResourceidentifier = this.idMappingForExport.getIDAndSetIfNotExist(artifact.getWrappedResourceUrl());
			String title = name;
			if (title == null || title.length() == 0) {
				title = wrappedResourceidentifier;
			}
			// With no wrapped resource registered under the ID, only a warning is logged. The
			// ATTRIBUTE-VALUE-XHTML, THE-VALUE and div tags opened above are not closed in this
			// branch.
			WrappedResource wrappedResource = this.wrappedResourceMap.get(wrappedResourceidentifier);
			if (wrappedResource != null) {
				wrappedResource.setLongName(title);
				
		    	String contentType = artifact.getWrappedResourceContentType();
		    
		    	String resourceFilename = wrappedResource.getWrappedResourceFilename();
		    	String alternativeImageFilename = resourceFilename + "_alternative_image.png";
		    
		        xmlWriter.append("<object data=\"" + resourceFilename + "\" type=\"" + contentType + "\">");
		    	    	
				boolean isPng = HttpContentTypes.PNG.getMimeType().equals(contentType);
				// Resources that are not PNG get a nested PNG object named after the resource file
				// plus "_alternative_image.png" as a fallback. For example, "doc.pdf" becomes
				// "doc.pdf_alternative_image.png".
				if (!isPng){
					xmlWriter.append("<object data=\"" + alternativeImageFilename + "\" type=\"image/png\">");
					xmlWriter.append("embedded object");
					xmlWriter.append("</object>");
				}
				xmlWriter.append("</object>");
				xmlWriter.append("</div>");
				xmlWriter.endTag("THE-VALUE", false);
				xmlWriter.startTag("DEFINITION", null);
				xmlWriter.startTag("ATTRIBUTE-DEFINITION-XHTML-REF", null, false);
				xmlWriter.append(attDefId);
				xmlWriter.endTag("ATTRIBUTE-DEFINITION-XHTML-REF", false);
				xmlWriter.endTag("DEFINITION");
				xmlWriter.endTag("ATTRIBUTE-VALUE-XHTML");
			}
			else {
				LogFactory.getLog(getClass()).warn( NLS.bind("No wrapped resource found for id {0}",wrappedResourceidentifier));
			}
		}		
		
		// The VALUES element opened before the attribute loop is closed here, after any
		// wrapped-resource value.
		xmlWriter.endTag("VALUES");
       
        return name;
    }
}
