package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.eclipse.osgi.util.NLS;

public class ReqIfImportArtifactImporter implements IReqIfImportArtifactImporter {
	private static final PerfLog.Logger logger = ReqIfPackage.logger;
	
	private ReqIfImportCommonData importData;
	private ReqIfImportArtifactsCommand importCommand;
	private final Map<String,String> objectTypeToPrimaryTextIDMap = new HashMap<String,String>();
	
	/*
	 * checks if attribute has a value of type EnumValue that corresponds to enumeration values defined as attribute constraints
	 */
	private boolean isEnumValueValid(IProjectTypeSystem projectTypeSystem, Attribute attribute) throws Exception {
		boolean isValid = true; 
		// attempt to find enumValue corresponding to enumeration values defined as attribute values 
		// (Note: these limitations apply to enums checked:
		// 1.  checking enums of resource type only
		// 2.  not checking applicable "is the value valid for the attrDef"
		// 3.  checking only enums of single values) 
		String attrValue = attribute.getAttrValue();
        if (attrValue != null && attribute.getType() == Attribute.Type.RESOURCE) {
        	AttributeType attributeType = getAttributeTypeResource(projectTypeSystem, attribute);
        	if (attributeType != null && attributeType.isEnumeration() ) {
            	List<ListItem> enumEntries = attributeType.getListItems();
            	Iterator<ListItem> it = enumEntries.iterator();
        		// From here the value counts as invalid until an entry URL equals it. An
        		// enumeration with no list items rejects every value.
        		isValid = false;
            	ListItem enumEntry;
                while (it.hasNext() && !isValid) {
                	enumEntry = it.next();
                	isValid = attrValue.equals(enumEntry.getUrl());
                }
        	} 
        }
        // A non-resource attribute, a null value, or one whose range is not an enumeration type is
        // reported as valid.
        return isValid;
	}
	
	/**
	 * adds all attributes of the given type to the temp map so the value for an attribute can be calculated once. 
	 */
	private HashMap<String, Object> getAttributesForObjectType(IDoNothingInterface context, 
			HashMap<String, HashMap<String, Object>> attributeMap,
			String typeUrl, IProjectTypeSystem projectTypeSystem) throws Exception {
		
		HashMap<String,Object> attributes = new HashMap<String, Object>();
		// The map is registered before it is filled, so a caller holding attributeMap sees the
		// entries added below. An unknown type leaves an empty map registered under typeUrl.
		attributeMap.put(typeUrl, attributes);
		
		//Look up the list of attributes associated with the type of this specObject
		ObjectType type = projectTypeSystem.getObjectType(typeUrl);
		if(type != null) {
		List<String> hasAttributes = type.getHasAttributes();
		
		for(String attributeURL : hasAttributes){
			Object existing = attributes.get(attributeURL);
			if(existing == null) {
					// A fresh Object is a placeholder marking the attribute as not yet computed.
					// Duplicate URLs in hasAttributes keep only the first placeholder.
					attributes.put(attributeURL, new Object());
				
			}
		}
		
		}
		
		return attributes;
	}
	
	public RRMType.ArtifactFormats setArtifactFormatsValueFromSpecObject(SpecObject specObject) {
		// A wrapped resource id takes precedence over diagram refs. Missing extended metadata
		// gives Text.
		RRMType.ArtifactFormats value = RRMType.ArtifactFormats.Text;
		if(specObject.getExtendedMetadata() != null) {
			if(specObject.getExtendedMetadata().getWrappedResourceID() != null) {
				value = RRMType.ArtifactFormats.WrapperResource;
			} else if(specObject.getExtendedMetadata().hasDiagramRefs()) {
				value = RRMType.ArtifactFormats.Diagram;
			}
		}
		return value;
	}
	
	private AttributeType getAttributeTypeResource(IProjectTypeSystem projectTypeSystem, Attribute attribute) {
		AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(attribute.getAttrDef());
		if (attributeDefinition != null && attributeDefinition.getRange() != null) {
			String rangeUri = attributeDefinition.getRange();
			// Returns null when the attribute definition or its range is unknown, so callers must
			// check before use.
			return projectTypeSystem.getAttributeType(rangeUri);		
		} else {
			return null;
		}								
	}
	
	public void internallyPutArtifactModel(Model model, Resource previousRevision, String projectUrl, String newLocation, String oldLocation, String contentType, RRCConstants.Service service, InternalHttpExecutionContext context) throws RRSException, UnsupportedEncodingException,Exception{		
		String rdfXML = RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model), model, "");
		
		// strip the placeholder "about" URL so it serializes as an empty about
		rdfXML = rdfXML.replace("http://emptyAboutUrlWorkaround", "");
		
		ArtifactParams artifactParams = (ArtifactParams) context.getRestParams().init(new ArtifactParams());
		artifactParams.setURI(newLocation)
			.setContentType(contentType)
			.setStream(StreamUtil.stringToUTFByteStream(rdfXML))
			.setChangeSet(importCommand.activeChangeSet);
		artifactParams.setConceptUri(newLocation);
		artifactParams.setProjectContext(projectUrl);
		
		// The previous revision is passed through user data so the update service can compare it
		// against the current state.
		artifactParams.setUserData("previousRevision", previousRevision);
		IServiceRequest request = IArtifactService.UPDATE.create(artifactParams);
		request.execute();
	}
	
	
	
	public String internallyPostArtifactModel(Model model, String projectUrl, String contentType, RRCConstants.Service service, InternalHttpExecutionContext context, String originalUri, String nameSlug, boolean isModule) throws UnsupportedEncodingException,Exception{
		String rdfXML = RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model), model, "");
		
		// turn the original URI into an empty "about" so a new resource gets created
		if (originalUri != null) {
			// Only the exact rdf:about="originalUri" form is blanked, so other mentions of the
			// original URI in the serialized model are left as they are. An empty about makes the
			// create service assign a new URI instead of reusing the source one.
			rdfXML = rdfXML.replace("rdf:about=\"" + originalUri + "\"", "rdf:about=\"\"");
		}
		
		// strip the placeholder "about" URL so it serializes as an empty about
		rdfXML = rdfXML.replace("http://emptyAboutUrlWorkaround", "");
		
		String uriLoc = null;
		String uuid = null;
		
		
		ArtifactParams artifactParams = (ArtifactParams) context.getRestParams().init(new ArtifactParams());
		artifactParams.setURI(service.getServiceURI().getRRSFrontingResourceUrl())
			.setContentType(contentType)
			.setStream(StreamUtil.stringToUTFByteStream(rdfXML))
			.setChangeSet(importCommand.activeChangeSet);
		
		if (nameSlug != null) {
			artifactParams.setName(nameSlug);
		}
		
		try {
			IServiceRequest request = IArtifactService.CREATE.create(artifactParams); 
			IServiceResponse response = request.execute();
			// The uid property may be absent. The URI is still returned in that case, but no
			// id-to-URI mapping is recorded.
			if (response.getProperty("uid") != null) {
				uuid = response.getProperty("uid").toString();
			}
			uriLoc = response.getURI();
		} catch (Exception ex) {
			// rethrow forbidden errors, record any other failure as an import error
			if (ex instanceof ForbiddenException) {
				throw ex;
			    
			} else {
				String msg = "Unexpected response while creating requirement: " + context.getResponse().getStatusLine().toString();
				logger.error(msg, ex);
                importCommand.addErrorStatus(
                		NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Unexpected_response_while_creating_, context.getResponse().getStatusLine().toString()),  
                		null, null, null, importCommand.specObjectStatus);
			}
		}
		
		if(uriLoc != null) {
			uriLoc = RequestUtils.getBaseUri(uriLoc, false);
			if(uuid != null) {
				// The key is the base URI, not the full response URI, so later lookups must use
				// the same getBaseUri form. The uid must be a decimal integer string or BigInteger
				// throws NumberFormatException.
				importData.getIdToResourceURIMapping().put(uriLoc, new BigInteger(uuid));
			}
			
		}
		
		return uriLoc;	
	}

	/** this method checks if there is an attribute mapped to primaryTextAttDef and returns its identifier
	 * 
	 * */
	public String getPrimaryTextIDForType(String typeRef) {
		String primaryTextId = objectTypeToPrimaryTextIDMap.get(typeRef);
		
		// With no primary text definition configured this always returns null.
		if(primaryTextId == null && importData.primaryTextAttDefUri != null) {
			for(SpecObjectType specObjectType : importData.getPackage().getSpecObjectTypes()) {
				// This scans every spec object type, not only typeRef, and takes the first
				// attribute definition whose mapped URI equals the primary text definition. Every
				// type therefore gets the identifier of that first match.
				for(com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition attDef : specObjectType.getAttributeDefinitions()) {
					String attDefUri = importData.getIdMappingForImport().getPrimaryUriForID(attDef.getIdentifier());
					if(importData.primaryTextAttDefUri.equals(attDefUri)) {
						primaryTextId = attDef.getIdentifier();
						
						//Cache it
						objectTypeToPrimaryTextIDMap.put(typeRef,primaryTextId);
						return primaryTextId;
					}
				}
			}
		}
		return primaryTextId;
	}

}
