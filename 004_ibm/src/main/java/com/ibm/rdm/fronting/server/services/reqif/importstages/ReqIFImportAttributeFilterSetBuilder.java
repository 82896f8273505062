package com.ibm.rdm.fronting.server.services.reqif.importstages;

import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.SpecificationType;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportAttributeFilterItem;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportAttributeFilterSet;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportFilterItem;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportTypeFilterItem;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReqIFImportAttributeFilterSetBuilder {

    private static final PerfLog.Logger logger = PerfLog
            .getLogger(ReqIFImportAttributeFilterSetBuilder.class);

    private final String OBJECT_NAME = "http://galbenia.net/ns/rm/doors/attribute#name"; //$NON-NLS-1$

    private final String ARTIFACT_FORMAT = "http://www.ibm.com/xmlns/rdm/types/ArtifactFormat"; //$NON-NLS-1$

    private final String OBJECT_HEADING = "http://galbenia.net/ns/rm/doors/attribute#objectHeading"; //$NON-NLS-1$

    private final String OBJECT_HEADING_DNG = "http://www.ibm.com/rm/reqif#heading"; //$NON-NLS-1$

    private final String DOORS_MODULE_SUFFIX = "-DOORS-MODULE"; //$NON-NLS-1$

    private List<String> restrictedAttributes = new ArrayList<String>();

    private List<ReqIfPackage> reqIfPackages = null;

    private IProjectTypeSystem projectTypeSystem;

    private Map<String, String> idToUriMap;

    private ReqIFImportAttributeFilterSet filterSet;

    /*
     *  Container for default type names for unnamed DOORS artifact types
     *     key: a spec object's type reference 
     *     value: a constructed artifact type name 
     */
    private Map<String, String> doorsArtifactTypeNames = new HashMap<String, String>();

    /**
     * Constructor for building a filter set.
     * 
     * @param reqIfPackages a list of ReqIF packages to filter. 
     * @param projectTypeSystem the filter set is filtered against the attributes in this component.
     * @param idToUri for matching, identifier in REQIF File to URI.
     */
    public ReqIFImportAttributeFilterSetBuilder(List<ReqIfPackage> reqIfPackages, IProjectTypeSystem projectTypeSystem, Map<String, String> idToUri ) {
    	this.reqIfPackages = reqIfPackages;
    	this.projectTypeSystem = projectTypeSystem;
    	this.idToUriMap = idToUri;
    	
    	// Type names for DOORS modules must be collected before buildFilterSet runs, since
    	// createNameForUnnamedType reads them.
    	for(ReqIfPackage reqIfPackage:reqIfPackages){
    		if(reqIfPackage.isDOORS()){
    			buildDOORSArtifactTypeNames(reqIfPackage);
    		}
    	}

        restrictedAttributes.add(ARTIFACT_FORMAT);
        restrictedAttributes.add(OBJECT_HEADING);
        restrictedAttributes.add(OBJECT_HEADING_DNG);
    }
    
    //********************************************
    //Builds artifact type names for DOORS items
    //********************************************
    private void buildDOORSArtifactTypeNames(ReqIfPackage reqIfPackage){
    	if(!reqIfPackage.isDOORS() ) return;
    	
    	for (Specification specification : reqIfPackage.getSpecifications()) {
    		try{
    			//If there is at least one child, take its specification object type
    			if(specification.getChildren() != null &&
    					specification.getChildren().size() > 0){
    				// Only the first child of a specification is used, so the module name is given
    				// to that child's object type; if several modules share a type, the last one
    				// processed wins.
    				SpecHierarchy specHierarchyObject = (SpecHierarchy) specification.getChildren().get(0);
    				String identifier = specHierarchyObject.getSpecHierarchyObject();
    				SpecObject specObject = reqIfPackage.getSpecObjectByIdentifier(identifier);
    				String typeIdentifier = specObject.getTypeRef();
    				String typeName = specification.getLongName() + "  [" + //$NON-NLS-1$
    						((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIFGeneralMessages_4 +
    						"]"; //$NON-NLS-1$
    				doorsArtifactTypeNames.put(typeIdentifier,typeName);
    			}
    		}
    		catch(Exception e){
    			// A failure for one specification, such as an unknown object identifier, is logged
    			// and the rest are still processed.
    			logger.error( e.getMessage() ) ;
    		}
    	}
    }

    /**
     * An attribute is restricted only when it has extended metadata and its sameAs URI is one of
     * the three restricted URIs.
     */
    private boolean isRestrictedAttribute( AttributeDefinition definition )
    {
        boolean restricted = false;

        //Use AttributeDefinitionSameAsExtension to evaluate restricted attributes
        if( definition.hasExtendedMetadata() ) {
            if( definition.getSameAs() != null ) {
                if( restrictedAttributes.contains( definition.getSameAs() ) ) {
                	restricted = true;
                }
             }
        }

        return restricted;
    }
    
    //*****************************************************
    //Creates a generic name for unnamed types
    //*****************************************************
    private String createNameForUnnamedType(ReqIfPackage reqIfPackage,
    		SpecObjectType specObjectType) {

    	String typeName = ""; //$NON-NLS-1$
    	boolean nameSet = false;

    	if (reqIfPackage.isDOORS()) { 
    		//If SpecificationType, then is module
    		if (specObjectType instanceof SpecificationType) {
    			//See if we can get Specification for this specObjectType
    			for (Iterator iterator = reqIfPackage
    					.getSpecifications().iterator(); iterator.hasNext();) {
    				Specification specification = (Specification) iterator.next();
    				// The first specification of this type names it; a specification without a
    				// type ref throws NullPointerException here.
    				if (specification.getTypeRef().equals(specObjectType.getIdentifier())) {
    					typeName = specification.getLongName() + "  [" + //$NON-NLS-1$
    							((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIFGeneralMessages_3 +
    							"]"; //$NON-NLS-1$
    					nameSet = true;
    					break;
    				}
    			}
    		} else {
    			//Check to see if we have a type name for this artifact type
    			if (specObjectType instanceof SpecObjectType) {
    				// May be null when no module's first child used this type; nameSet is still
    				// true, so the generic fallback below is not applied.
    				typeName = doorsArtifactTypeNames.get(specObjectType.getIdentifier());
    				nameSet = true;
    			}

    		}
    	}
    	// Non-DOORS packages, and DOORS module types with no matching specification, get a generic
    	// localized name.
    	if (!nameSet) {
    		if (specObjectType instanceof SpecificationType) {
    			typeName = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIFGeneralMessages_1;

    		} else {
    			typeName = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIFGeneralMessages_2;
    		}
    	}

    	return typeName;
    }


    
    /** 
     * Fills an ReqIFImportAttributeFilterSet with ReqIF file information about types.
     * <br> 
     * The attributes of each type are checked against the project and marked
     * as NEW, EXISTS or RECREATE (see ReqIFImportFilterItem).
     * <br> 
     * returns true if successful, false otherwise.
     */
    public boolean buildFilterSet()
    {
        Collection<SpecObjectType> specObjectTypes;
        
        boolean noExceptions = true;
        // A fresh set on every call, so calling again discards the previous results.
        setFilterSet(new ReqIFImportAttributeFilterSet());
        
        try
        {
        for (ReqIfPackage reqIfPackage : reqIfPackages) {
	        // for every type in the input file
	
	        specObjectTypes = reqIfPackage.getSpecObjectTypes();
	        // Any exception here abandons the remaining packages and types, but the partly filled
	        // filter set stays reachable through getFilterSet.
	        for( SpecObjectType type : specObjectTypes )
	        {
	            // Note: always create filter type to get id for others.
	        	ReqIFImportTypeFilterItem typeFilterItem = new ReqIFImportTypeFilterItem( type.getIdentifier() );
	        		//If something exists for name, use it
	                if(!Strings.isNullOrEmpty(type.getLongName()))
	                {
	                	typeFilterItem.setNameInPackage(type.getLongName());
	                }
	                else
	                {
	                	//Else, create a generic name for this unnamed type
	                	String typeName = createNameForUnnamedType(reqIfPackage, type);
	                	typeFilterItem.setNameInPackage(typeName);
	                }
	               
	            //********************************************************************************************************
	            //Packages could have duplicate type definitions. If we have already added this type, use existing one.
	            //********************************************************************************************************
				List<ReqIFImportTypeFilterItem> typeList = getFilterSet().getTypeList();
	            ReqIFImportTypeFilterItem existingFilterItem = null;
	            
				for (ReqIFImportTypeFilterItem typeFilter : typeList) {
					// Identifiers are compared without regard to case, so types differing only in
					// case merge into one entry.
					if( typeFilter.getIdentifier().equalsIgnoreCase(typeFilterItem.getIdentifier()) ) {
		            	//Always use the first matching type we find
		            	existingFilterItem = typeFilter;
		            	break;
		            }
				}
				//We do not have an existing type entry in the filterset, so make new one
	            if( existingFilterItem == null ) {
	               	// The first package to define a type owns its entry; later duplicates only
	               	// contribute attributes that are missing from it.
	               	typeList.add(typeFilterItem);
	            }
	            
	        	//****************************************************************************************
	            //Build up the attribute list and add to the existing filter item
	            //Attribute definitions missing from an existing filter item are added to it
	        	//****************************************************************************************	            
		        for( AttributeDefinition attribute : type.getAttributeDefinitions() ) {
	                // Heading and artifact format attributes never appear in the filter set
	                // because they are matched by their sameAs URI.
	                if( isRestrictedAttribute( attribute ) ) {
	                    continue;
	                }
	        
	                if( existingFilterItem != null ) {
	                	//We already have a filterItem, now compare the attributeDefs for this filterItem
	                	ReqIFImportAttributeFilterItem existingAttributeFilterItem = null;
	                	List<ReqIFImportAttributeFilterItem> attributeList = existingFilterItem.getAttributes();
	                	for (ReqIFImportAttributeFilterItem attrTypeFilter : attributeList) {
	                		if( attrTypeFilter.getIdentifier().equalsIgnoreCase(attribute.getIdentifier()) ) {
		                     	//Always use the first matching type we find
		                     	existingAttributeFilterItem = attrTypeFilter;
		                     	break;
	                         }
	                     }
	                   
	                     if( existingAttributeFilterItem != null ) {
	                        // Attributes already recorded under an earlier package's copy of the
	                        // type are skipped, keeping the first package's prefilter status.
	                        continue;	//Found an existing one, skip it
	                     } else {
	                     	//This shouldn't happen. We should always have matching Attribute names for an existing type
	                     	logger.error( "Existing FilterItem " + typeFilterItem.getIdentifier() + "has missing Attribute Definition: " + attribute.getIdentifier() );
	                     	typeFilterItem = null;
	                        // After a mismatch, the new attribute goes onto the type item already
	                        // in the set rather than the discarded new item, so one type entry
	                        // keeps attributes from every package that defines it.
	                        typeFilterItem = existingFilterItem;
	                     }
	                }
	                
	                // No existing one, add to filter item list and initialize data.
	                ReqIFImportAttributeFilterItem attributeFilterItem = new ReqIFImportAttributeFilterItem( attribute.getIdentifier(), typeFilterItem );
	                 	                
                    attributeFilterItem.setNameInPackage(attribute.getLongName());
                    attributeFilterItem.setDescription(attribute.getDescription());
                    attributeFilterItem.setRdfUri(attribute.getSameAs());
                    
                    typeFilterItem.addAttribute(attributeFilterItem);
                   //******************************************
                   //Begin determining if pre-filter is needed
                   // - can we match the attributes in some way (i.e. by ID)
                   // - does the attribute type match for the match
                   //******************************************
                    
                   	//Try using the original attribute definition id to match first,
                   	//then the id without the DOORS suffix "-DOORS-MODULE"
                   	String attributeId = attribute.getIdentifier();
                    // idToUriMap is dereferenced here before the null check below, so a null map
                    // throws, is caught in buildFilterSet and makes it return false.
                    if(!idToUriMap.containsKey(attributeId)){
                    	// Only tried when the raw identifier is absent from the map; for a DOORS
                    	// package, "X-DOORS-MODULE" becomes "X", and for other packages the
                    	// identifier is returned unchanged.
                    	attributeId = getIdWithoutDoorsSuffix(attribute, reqIfPackage);
                    }
                    
                    if(idToUriMap != null){
                    	attributeFilterItem.setInIdentifierMap(idToUriMap.containsKey(attributeId));
                    }
                    else{
                    	attributeFilterItem.setInIdentifierMap(false);
                    }
                    
                    // The type's URI is looked up by the type identifier, never the
                    // suffix-stripped one, so a stripped attribute match still needs the type
                    // itself to be in the map to avoid NEW.
                    String typeUri = idToUriMap.get(typeFilterItem.getIdentifier());
                    if(attributeFilterItem.isInIdentifierMap()  && typeUri != null ){
                    	//Found a match for id, now check that type also matches
                    	//Get id value from map
                    	String attributeUri = idToUriMap.get(attributeId);
                    	attributeFilterItem.setUri(attributeUri);
                       
                       BaseType rdfAttribute = projectTypeSystem.getType(attributeFilterItem.getUri());
                       // Throws ClassCastException if the URI resolves to something other than an
                       // ObjectType; that exception ends the whole build with a false result.
                       ObjectType rdfType = (ObjectType)projectTypeSystem.getType(typeUri);
                       
                       // EXISTS requires the project type to already hold the mapped attribute; an
                       // identifier match on its own is only enough for RECREATE.
                       if( ( rdfType != null) && (rdfAttribute != null) &&
                    		   rdfType.containsAttribute( rdfAttribute.getUrl() ) ){
                    	   //Types matched, save title and set status
                    	   attributeFilterItem.setNameInComponent(rdfAttribute.getTitle());
                    	   attributeFilterItem.setPreFilterStatus( ReqIFImportFilterItem.PREFILTER_STATUS.EXISTS);
                       }
                       else{
                    	   //Id's matched, but type's didn't so need to recreate attribute
                    	   attributeFilterItem.setPreFilterStatus( ReqIFImportFilterItem.PREFILTER_STATUS.RECREATE);
                       }                       
                    } 
                    else{
                    	//Didn't find this attribute, mark to add new using existing Type
                    	attributeFilterItem.setPreFilterStatus( ReqIFImportFilterItem.PREFILTER_STATUS.NEW);
                    }
	            }
	        }
        }
        } catch (Exception e) {
        	// The cause is dropped without logging; callers see only false.
        	noExceptions = false;
		}
        return noExceptions;
    }

	public ReqIFImportAttributeFilterSet getFilterSet() {
		return filterSet;
	}

	public void setFilterSet(ReqIFImportAttributeFilterSet filterSet) {
		this.filterSet = filterSet;
	}
	
    private String getIdWithoutDoorsSuffix(AttributeDefinition attribute, ReqIfPackage reqIfPackage) {
		String attributeDefinitionID = attribute.getIdentifier();
		//Strip off suffix at end of identifier "-DOORS-MODULE"
		if(reqIfPackage.isDOORS()){
			// lastIndexOf strips only the final occurrence of the suffix, and anything after it is
			// dropped as well, so "A-DOORS-MODULE-2" becomes "A".
			int suffixIndex = attributeDefinitionID.lastIndexOf(DOORS_MODULE_SUFFIX);
			if(suffixIndex != -1){
			   attributeDefinitionID = attributeDefinitionID.substring(0, suffixIndex);
			}
		}
		return attributeDefinitionID;
	}
}
