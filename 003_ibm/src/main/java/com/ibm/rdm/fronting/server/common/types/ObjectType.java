/*
 * Holds one object (artifact) type as plain strings and string lists, and moves it between three
 * forms: a Jena RDF model, an RDF resource, and a service-side IArtifactType. getModel writes the
 * fields as properties of a resource typed as ObjectType, then passes the model on to the
 * superclass. deserialize(Resource) reads the same properties back into a new instance, and
 * deserialize(IArtifactType, String) builds one by prefixing item UUIDs to form URLs. Role flags
 * such as glossary term are kept as URIs in the roles list rather than as booleans. equals and
 * hashCode compare the attribute lists as sets but the roles list in order.
 */
package com.ibm.rdm.fronting.server.common.types;

import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.service.types.model.ArtifactFormat;
import com.ibm.rdm.service.types.model.IArtifactType;
import com.ibm.rdm.service.types.model.IArtifactTypeHandle;
import com.ibm.rdm.service.types.model.IAttributeHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Extends ActionableType, whose inherited fields (url, title, description, creator, created,
 * modified, modifiedBy, sameAsUri) are read and written here alongside the fields declared below.
 */
public class ObjectType extends ActionableType{
    /**
     * URIs of the non-system attribute definitions; duplicates are kept and order follows
     * insertion.
     */
    private List<String> hasAttributes = new ArrayList<String>();
    /**
     * URIs of the system attribute definitions, kept the same way as hasAttributes.
     */
    private List<String> hasSystemAttributes = new ArrayList<String>();
    /**
     * Role URIs, including the three constants below; unlike the attribute lists this one is
     * handed out live by getObjectTypeRoles and compared in order by equals.
     */
    private List<String> objectTypeRoles = new ArrayList<String>();
    /**
     * A single workflow attribute URI, written as a resource object in getModel.
     */
    private String hasWorkflowAttribute;
    /**
     * Plain string; deserialize(IArtifactType, String) fills it with the comma-separated attribute
     * URLs, and equals treats an empty value the same as null.
     */
    private String attributeOrdering;
    private String inCreationMenu; // should be true or false
    /**
     * Both deserializers store a bare format name here rather than a full URI.
     */
    private String defaultFormat;
    /**
     * Written as a DC identifier in getModel only when non-empty.
     */
    private String identifier;
    private String iconReference;
    private String linkPreferences;
    /**
     * Serialized as a blank node carrying an RDF Seq of preferred artifact type URIs.
     */
    private PreferredModuleContent preferredModuleContent;
    
    /**
     * Role URIs are formed by appending a fragment to RRMType.TypesNS; membership in
     * objectTypeRoles is what isGlossaryTerm, isModuleHeading and isPreferredUploadType test.
     */
    public static final String GLOSSARY_TERM =  RRMType.TypesNS + "ObjectTypeRoles#GlossaryTerm";
    
    public static final String MODULE_HEADING = RRMType.TypesNS + "ObjectTypeRoles#ModuleHeading";
    
    public static final String PREFERRED_UPLOAD = RRMType.TypesNS + "ObjectTypeRoles#PreferredUploadType";


    /**
     * Appends in the given order without checking for duplicates; calling with no arguments
     * changes nothing.
     */
    public void addHasAttributes(String... hasAttributes) {
        this.hasAttributes.addAll(Arrays.asList(hasAttributes));
    }
    
    public void addHasSystemAttributes(String...hasSystemAttributes) {
        this.hasSystemAttributes.addAll(Arrays.asList(hasSystemAttributes));
    }

    /**
     * Returns a read-only view, so callers must use addHasAttributes or deleteNonSystemAttribute
     * to change the list; the view still reflects later changes.
     */
    public List<String> getHasAttributes() {
        return Collections.unmodifiableList(hasAttributes);
    }
    public List<String> getHasSystemAttributes() {
        return Collections.unmodifiableList(hasSystemAttributes);
    }
    
    /**
     * 
     * @param attributeDefUri URI for AttributeDefinition (e.g. "http://server.example:8080/rm/service/types/requirement/Artifact_Type")
     * @return if ObjectType contains this AttributeDefinition in HasAttributes, returns true; else returns false.
     */
    public boolean containsNonSystemAttribute(String attributeDefUri){
        // Linear scan with equals; gives the same answer as hasAttributes.contains for a non-null
        // argument, and false when the list is empty.
        boolean found = false;
        for (String attributeDefinition : this.hasAttributes) {
            if (attributeDefinition.equals(attributeDefUri)) {
                found = true;
                break;
            }
        }
        return found;  
    }
    
    /**
     * 
     * @param attributeDefUri URI for AttributeDefinition (e.g. "http://server.example:8080/rm/service/types/requirement/Artifact_Type")
     * @return if ObjectType contains this AttributeDefinition in SystemAttributes, returns true; else returns false.
     */
    public boolean containsSystemAttribute(String attributeDefUri){
        boolean found = false;
        for (String attribute : this.hasSystemAttributes) {
            if (attribute.equals(attributeDefUri)) {
                found = true;
                break;
            }
        }
        return found;  
    }
    

    /**
     * 
     * Checks if the given attribute which should be attribute definition URI exists in this artifact
     * type.
     * 
     * @param attributeDefUri
     * @return returns true if attribute is found.
     */
    public boolean containsAttribute(String attributeDefUri) {
        // Scans the non-system list first and only scans the system list when that finds nothing.
        return containsNonSystemAttribute(attributeDefUri) || containsSystemAttribute(attributeDefUri);
    }    
    
    /**
     * 
     * @param attributeDefUri URI for AttributeDefinition (e.g. "http://server.example:8080/rm/service/types/requirement/Artifact_Type")
     */
    public void deleteNonSystemAttribute(String attributeDefUri){
        List<String> forDeletion = new ArrayList<String>();
        for (String attribute : this.hasAttributes) {
                if (attribute.equals(attributeDefUri)) 
                {
                    forDeletion.add(attribute);   //do *NOT* try to delete from the list under iteration itself.. will throw ConcurrentModificationException
                }
        }

        // removeAll drops every element equal to one collected, so for [a, b, a] and a the list
        // becomes [b]; a URI not in the list leaves it unchanged.
        this.hasAttributes.removeAll(forDeletion);
    }

    @Override
public Model getModel() {
       // Starts from the model RRMType.initialiseRRMModel returns, builds one resource at this.url
       // typed as RRMType.RmType.ObjectType, and at the end hands the model to the superclass's
       // getModel overload, whose result is returned.
       Model rdfModel = RRMType.initialiseRRMModel();
        Resource resource = rdfModel.createResource(this.url, RRMType.RmType.ObjectType.getResource());
        // The identifier and the four audit fields are written only when non-null and non-empty,
        // whereas title and description below are written whenever non-null, even as an empty
        // string.
        if (this.identifier != null && this.identifier.length() >0)
            resource.addProperty(DC.identifier, this.identifier);
        if (this.creator != null && this.creator.length() > 0)
            resource.addProperty(DC.creator, this.creator);
        if (this.created != null && this.created.length() > 0)
            resource.addProperty(DCTerms.created, this.created);
        if (this.modifiedBy != null && this.modifiedBy.length() > 0)
            resource.addProperty(DC.contributor, this.modifiedBy);
        if (this.modified != null && this.modified.length() > 0)
            resource.addProperty(DCTerms.modified, this.modified);
        if (this.title != null)
            resource.addProperty(RRMType.title, this.title);
        if (this.description != null)
            resource.addProperty(RRMType.description, this.description);
        // URI-valued fields become resource objects through createResource, while
        // attributeOrdering and inCreationMenu below are written as string literals.
        if(this.hasWorkflowAttribute != null)
            resource.addProperty(RRMType.hasWorkflowAttribute, rdfModel.createResource(this.hasWorkflowAttribute));   

        // Each list entry adds a separate triple with the same property; a duplicate URI in the
        // list collapses into one triple, since an RDF model holds a set of statements.
        for(String hasSystemAttribute : this.hasSystemAttributes) {
            resource.addProperty(RRMType.hasSystemAttribute, rdfModel.createResource(hasSystemAttribute));
        }
        
        for(String hasAttribute : this.hasAttributes) {
            resource.addProperty(RRMType.hasAttribute, rdfModel.createResource(hasAttribute));
        }            

        if(this.sameAsUri != null)
            resource.addProperty(OWL.sameAs, rdfModel.createResource(this.sameAsUri)); // will need to add actual OWL model objects so can get OWL vocab related triples

        for(String objectTypeRole : this.objectTypeRoles) {
            resource.addProperty(RRMType.objectTypeRole, rdfModel.createResource(objectTypeRole));
        }                   

        if(this.attributeOrdering != null) {
            resource.addProperty(RRMType.attributeOrdering, this.attributeOrdering);
        }
        
        if(this.iconReference != null) {
            resource.addProperty(RRMType.iconReference, rdfModel.createResource(this.iconReference));
        }

        if(this.inCreationMenu != null) {
            resource.addProperty(RRMType.inCreationMenu, this.inCreationMenu);
        }
        
        if(this.defaultFormat != null) {
            resource.addProperty(RRMType.defaultFormat, rdfModel.createResource(this.defaultFormat));
        }
        
        if(this.linkPreferences != null) {
            resource.addProperty(RRMType.linkPreferences, 
                    rdfModel.createResource(this.linkPreferences));
        }
        
        // The nested content is a blank node from createResource(); it gets the Seq only when
        // preferred artifact types are set, but is attached to the type resource either way.
        if(preferredModuleContent != null) { 

            Resource preferredModuleContentResource = 
                rdfModel.createResource();
            
           

            PreferredArtifactTypes preferredArtifactTypes = this.preferredModuleContent.getPreferredArtifactTypes();
            if(preferredArtifactTypes != null) { 
                // A Seq keeps the artifact types in list order, which deserialize reads back by
                // index.
                Seq seq = rdfModel.createSeq();                    
                
                for(String artifactType :  preferredArtifactTypes.getArtifactTypes()) {
                    seq.add(rdfModel.createResource(artifactType));                                    
                }
                
                preferredModuleContentResource.addProperty(RRMType.preferredArtifactTypes, seq);
            }
            
            resource.addProperty(RRMType.preferredModuleContent, preferredModuleContentResource);
    
        }
        
        
        
        
        // TODO add others properties
        
        return super.getModel(rdfModel);
    }
    
    public String getRdfType() {
        return RRMType.ObjectType.getURI();
    }
    
    /**
     * Create an {@link ObjectType} from a {@link Resource} representation.
     * 
     * @param resource
     * @return an {@link ObjectType}
     */
    public static ObjectType deserialize(Resource resource) {
    	
    	// Only the resource URI is taken directly; every other field comes from properties, and a
    	// missing property leaves its field at the default, null or an empty list.
    	ObjectType objType = new ObjectType();
        objType.setUrl(resource.getURI());
    	
    	// Multi-valued properties are read with listProperties; each object is read with
    	// getResource().getURI(), so it is expected to be a resource rather than a literal.
    	StmtIterator iterator = resource.listProperties(RRMType.hasSystemAttribute);
    	while(iterator.hasNext()) {    		
    		Statement property = iterator.next();    		
    		objType.addHasSystemAttributes(property.getResource().getURI());    		
    	}
    	
    	iterator = resource.listProperties(RRMType.hasAttribute);
    	while(iterator.hasNext()) {    		
    		Statement property = iterator.next();    		
    		objType.addHasAttributes(property.getResource().getURI());    		
    	}
    	
    	// Only one workflow attribute is kept: each statement overwrites the previous one, so with
    	// several the last one iterated wins.
    	iterator = resource.listProperties(RRMType.hasWorkflowAttribute);
    	while(iterator.hasNext()) {    		
    		Statement property = iterator.next();
    		objType.setHasWorkflowAttribute(property.getResource().getURI());
    	}
    	
    	iterator = resource.listProperties(RRMType.objectTypeRole);
    	while(iterator.hasNext()) {    		
    		Statement property = iterator.next();
    		String uri = property.getResource().getURI();
    		objType.addObjectTypeRoles(uri);
    	}
    	
    	//attributeOrdering
    	Statement property = resource.getProperty(RRMType.attributeOrdering);
    	// getProperty returns null when the property is absent, so each single-valued field is set
    	// only when present; attributeOrdering and inCreationMenu are read as literals, the others
    	// as resource URIs.
    	if(property != null) {
    		objType.setAttributeOrdering(property.getString());
    	}
    	
    	//iconReference
    	property = resource.getProperty(RRMType.iconReference);
    	if(property != null) {
    		objType.setIconReference(property.getResource().getURI());
    	}
    	
    	//inCreationMenu
    	property = resource.getProperty(RRMType.inCreationMenu);
    	if(property != null) {
    		objType.setInCreationMenu(property.getString());
    	}

    	//defaultFormat
    	property = resource.getProperty(RRMType.defaultFormat);
    	if(property != null) {
    		String uri = property.getResource().getURI();
            // Keeps what follows the last slash and then what follows the last '#'; for example
            // a/b/Formats#Text gives Formats#Text and then Text. Without a '#', lastIndexOf gives
            // -1, so the whole segment is kept.
            uri = uri.substring(uri.lastIndexOf("/")+1);
    		String format = uri.substring(uri.lastIndexOf('#') + 1);
    		objType.setDefaultFormat(format);
    	}
   
    	//linkPreferences
    	property = resource.getProperty(RRMType.linkPreferences);
    	if(property != null) {
    		objType.setLinkPreference(property.getResource().getURI());
    	}
    	
    	//preferredModuleContent
    	property = resource.getProperty(RRMType.preferredModuleContent);
    	if(property != null) {
    		PreferredModuleContent preferredModuleContent =    			
    				new PreferredModuleContent();
    		
    		// The preferred types sit one level down, on the blank node that the
    		// preferredModuleContent property points to.
    		Statement preferredArtifactTypesProperty = property.getProperty(RRMType.preferredArtifactTypes);
    		        
    		if(preferredArtifactTypesProperty != null) {
	    		Seq seq = preferredArtifactTypesProperty.getSeq();
	    		
	    		int seqSize = seq.size();
	    		List<String> artifactTypesList = new ArrayList<String>(seqSize);
	    		// RDF Seq indexes start at 1, hence the loop from 1 to seqSize inclusive; entries
	    		// are added in Seq order.
	    		for(int i = 1; i <= seqSize; i++) {
	    			Resource res = seq.getResource(i);
	    			artifactTypesList.add(res.getURI());
	    		}
	    		
	    		PreferredArtifactTypes pat = new PreferredArtifactTypes();
	    		pat.setArtifactTypes(artifactTypesList);
	    		preferredModuleContent.setPreferredArtifactTypes(pat);
    		}

    		// The content is attached only when it lists at least one artifact type, so an empty
    		// Seq leaves preferredModuleContent null.
    		if(!preferredModuleContent.getPreferredArtifactTypes().getArtifactTypes().isEmpty()) {
    			objType.setPreferredModuleContent(preferredModuleContent);
    		}
    	}
    	// Runs last, on the same instance, so the properties the superclass handles are read into
    	// the object returned here.
    	objType.deserializeInstance(resource); //deserialize properties exclusive ARTIFACT. 

        return objType;
    }
    
    /**
     * convert IArtifactType to ObjectType with URN-styled URL.
     * 
     * @param item
     * @param urlPrefix
     * @return
     * @throws TeamRepositoryException 
     */
    public static ObjectType deserialize(IArtifactType item, String urlPrefix) throws TeamRepositoryException {
    	ObjectType objType = new ObjectType();    	
    	
    	// Each URL is urlPrefix followed directly by the item's UUID value; prefix p/ and UUID u1
    	// give p/u1. The same rule builds the system attribute, attribute and preferred type URLs
    	// below.
    	objType.setUrl(urlPrefix + item.getItemId().getUuidValue());
    	objType.setContributorHandle(item.getModifiedBy());
        // The modification time is stored as an RFC 3339 formatted string.
        objType.setModified(DateUtils.formatTimeRFC3339(item.getModified()));

    	objType.setTitle(item.getTitle());
    	objType.setDescription(item.getDescription());
        
        // System attributes give no ordering; only the non-system attributes below feed
        // attributeOrdering.
        for (IAttributeHandle thisAttribute : item.getSystemAttributes()) {
            objType.addHasSystemAttributes(urlPrefix + thisAttribute.getItemId().getUuidValue());
        }
        
        // Builds a comma-separated list of attribute URLs in the order item.getAttributes()
        // returns them, for example "p/a1,p/a2". No attributes gives "", which equals treats as
        // matching a null ordering.
        StringBuffer ordering = new StringBuffer();        
        for (IAttributeHandle thisHandle : item.getAttributes()) {
            String attrDef =  urlPrefix +  thisHandle.getItemId().getUuidValue();
            objType.addHasAttributes(attrDef);
            if(ordering.length() > 0) ordering.append(",");
            ordering.append(attrDef);
        }
        
        objType.setAttributeOrdering(ordering.toString());
       
        objType.setSameAs(item.getSameAsUri()); // will need to add actual OWL model objects
        
        // Role ids are added as they stand, without urlPrefix, unlike the item references above.
        List<IArtifactType.Role> artifactTypeRoles = item.getRoles();
        for (IArtifactType.Role thisRole : artifactTypeRoles) {
            objType.addObjectTypeRoles(thisRole.getRoleId()); //already URL styled
        }
        
        objType.setIconReference(item.getIcon());
        // Stores the boolean as the string "true" or "false".
        objType.setInCreationMenu(new Boolean(item.isInCreationMenu()).toString());
        // Converts the service format into the RRMType format name through getOldFromNew.
        objType.setDefaultFormat(getOldFromNew(item.getDefaultFormat()));
        
        List<IArtifactTypeHandle> preferredModuleContentTypes = item.getPreferredModuleContent();
        // A null list leaves preferredModuleContent null, but an empty list still sets an empty
        // content object, whereas deserialize(Resource) attaches none when the list is empty.
        if(preferredModuleContentTypes != null) {
        	List<String> artifactTypesList = Lists.newArrayList();
        	for (IArtifactTypeHandle thisPreferredType : preferredModuleContentTypes) {            	
        		artifactTypesList.add(urlPrefix + thisPreferredType.getItemId().getUuidValue()); //get preferred type id
        	}
        	
        	PreferredModuleContent preferredModuleContent = new PreferredModuleContent();
        	
        	PreferredArtifactTypes pat = new PreferredArtifactTypes();
	    	pat.setArtifactTypes(artifactTypesList);
	    	
	    	preferredModuleContent.setPreferredArtifactTypes(pat);
	    	
	    	objType.setPreferredModuleContent(preferredModuleContent);
        }
        
        // The action id is copied last; identifier and linkPreferences are not set by this path.
        objType.setActionId(item.getActionId());
        
        return objType;
    }
    
    /**
     * Maps an ArtifactFormat to the RRMType.ArtifactFormats value and returns that value's name,
     * so the result is a bare format name.
     */
    private static String getOldFromNew(ArtifactFormat defaultFormat){
        RRMType.ArtifactFormats format;
        if ( ArtifactFormat.WrapperResource == defaultFormat ) { // mapped explicitly rather than by name
            format = RRMType.ArtifactFormats.WrapperResource;
        }
        else {
            // Every other format relies on valueOf finding an RRMType constant named exactly as
            // getName() returns.
            format =  RRMType.ArtifactFormats.valueOf(defaultFormat.getName());
        }                
        return format.getName();
    }

    public void setInCreationMenu(String inCreationMenu) {
        this.inCreationMenu = inCreationMenu;
    }

    public String getInCreationMenu() {
        return inCreationMenu;
    }

    public void setDefaultFormat(String defaultFormat) {
        this.defaultFormat = defaultFormat;
    }

    public String getDefaultFormat() {
        return defaultFormat;
    }

    public void setAttributeOrdering(String attributeOrdering) {
        this.attributeOrdering = attributeOrdering;
    }

    public String getAttributeOrdering() {
        return attributeOrdering;
    }

    /**
     * True when the roles list holds the GLOSSARY_TERM URI.
     */
    public boolean  isGlossaryTerm() {
        return this.objectTypeRoles.contains(GLOSSARY_TERM);
    }

    /**
     * Adds the role only if absent and removes it only if present, so repeated calls with the same
     * flag leave the list unchanged. List.remove drops just the first occurrence, so a duplicate
     * added through addObjectTypeRoles would survive one call with false. The upload and heading
     * setters below follow the same pattern.
     */
    public void setGlossaryTerm(boolean glossaryTerm) {
        if(!this.objectTypeRoles.contains(GLOSSARY_TERM) && glossaryTerm) {
            this.objectTypeRoles.add(GLOSSARY_TERM);            
        } else if (this.objectTypeRoles.contains(GLOSSARY_TERM) && !glossaryTerm) {
            this.objectTypeRoles.remove(GLOSSARY_TERM);
        }
    }
    
    public boolean isPreferredUploadType() {
        return this.objectTypeRoles.contains(PREFERRED_UPLOAD);
    }
    
    public void setPreferredUploadType(boolean prefULT) {
        if(!this.objectTypeRoles.contains(PREFERRED_UPLOAD) && prefULT) {
            this.objectTypeRoles.add(PREFERRED_UPLOAD);            
        } else if (this.objectTypeRoles.contains(PREFERRED_UPLOAD) && !prefULT) {
            this.objectTypeRoles.remove(PREFERRED_UPLOAD);
        }
    }
    
    public boolean isModuleHeading() {
        return this.objectTypeRoles.contains(MODULE_HEADING);
    }

    public void setModuleHeading(boolean moduleHeading) {
        if(!this.objectTypeRoles.contains(MODULE_HEADING) && moduleHeading) {
            this.objectTypeRoles.add(MODULE_HEADING);            
        } else if (this.objectTypeRoles.contains(MODULE_HEADING) && !moduleHeading) {
            this.objectTypeRoles.remove(MODULE_HEADING);
        }
    }

    /**
     * is artifact UI icon. e.g, Icon in the ArtifactList
     * @param iconReference An icon resource URI
     */
    public void setIconReference(String iconReference) {
        this.iconReference = iconReference;
    }

    public String getIconReference() {
        return iconReference;
    }
    
    /**
     * @param roles object type roles
     */
    public void addObjectTypeRoles(List<String> roles){
        // Appends without a duplicate check, so a role already present is added again.
        objectTypeRoles.addAll(roles);
    }

    /**
     * @param roles object type roles
     */
    public void addObjectTypeRoles(String... roles) {
        addObjectTypeRoles(Arrays.asList(roles));
    }

    /**
     * @return the objectTypeRoles
     */
    public List<String> getObjectTypeRoles() {
        // Returns the live list rather than a read-only view, so changes made by the caller alter
        // this object's equals and hashCode.
        return objectTypeRoles;
    }
    
    /**
     * @param linkPreference a link preference
     */
    public void setLinkPreference(String linkPreference) {
        // The singular setter name writes the linkPreferences field, which getModel emits as a
        // resource URI.
        this.linkPreferences = linkPreference;
    }

    public String getLinkPreference() {
        return this.linkPreferences;
    }

    /**
     * @return a WorkflowAttribute 
     */
    public String getHasWorkflowAttribute() {
        return hasWorkflowAttribute;
    }

    /**
     * @param hasWorkflowAttribute a workflow attribute
     */
    public void setHasWorkflowAttribute(String hasWorkflowAttribute) {
        this.hasWorkflowAttribute = hasWorkflowAttribute;
    }


    
    /**
     * @param preferredModuleContent a preferred module content
     */
    public void setPreferredModuleContent(PreferredModuleContent preferredModuleContent) {
        this.preferredModuleContent = preferredModuleContent;
    }

    /**
     * @return the preferredModuleContent
     */
    public PreferredModuleContent getPreferredModuleContent() {
        return preferredModuleContent;
    }

    @Override
    public String toString() {
        // Builds a multi-line dump, one label per line and one indented line per list entry, then
        // appends the superclass's toString.
        String objectStr = new String("ObjectType:");        
        objectStr += "\nUrl:             " + this.url;
        objectStr += "\nTitle:           " + this.title;
        objectStr += "\nDescription:     " + this.description;
        
        objectStr += "\nattributeOrdering: " + this.attributeOrdering;
        objectStr += "\ninCreationMenu:    " + this.inCreationMenu;
        objectStr += "\nsameAs:          " + this.sameAsUri;
        objectStr += "\ndefaultFormat:   " + this.defaultFormat;
        objectStr += "\nidentifier:      " + this.identifier;
        objectStr += "\nactionId:        " + this.getActionId();
        
        objectStr += "\niconReference:   " + this.iconReference;
        objectStr += "\nlinkPreferences: " + this.linkPreferences;
        objectStr += "\nhasWorkflowAttribute: " + this.hasWorkflowAttribute;
        
        objectStr += "\nhasAttributes:";
        for (String attribute : this.hasAttributes) {
            objectStr += new String("\n    ") + attribute;
        }
        objectStr += new String("\nhasSystemAttributes:");        
        for (String systemAttribute : this.hasSystemAttributes) {
            objectStr += new String("\n    ") + systemAttribute;
        }
        objectStr += new String("\nobjectTypeRoles:");
        for (String role : this.objectTypeRoles) {
            objectStr += new String("\n    ") + role;
        }
        objectStr += super.toString();
        
        return objectStr;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the superclass hash, in line with equals, which first requires super.equals.
        int result = super.hashCode();
        // The attribute lists are hashed as sets, matching equals, which ignores their order
        // and duplicates.
        result = prime * result + ((this.hasAttributes == null) ? 0 : new HashSet<String>(this.hasAttributes).hashCode());
        result = prime * result + ((this.hasSystemAttributes == null) ? 0 : new HashSet<String>(this.hasSystemAttributes).hashCode());
        result = prime * result + ((this.hasWorkflowAttribute == null) ? 0 : this.hasWorkflowAttribute.hashCode());
        // The roles list is hashed in order, as equals compares it with List.equals.
        result = prime * result + ((this.objectTypeRoles == null) ? 0 : this.objectTypeRoles.hashCode());
        // An empty attributeOrdering hashes like null, as equals treats them alike.
        result = prime * result + ((this.attributeOrdering == null || this.attributeOrdering.length() == 0) ? 0 : this.attributeOrdering.hashCode());
        result = prime * result + ((this.inCreationMenu == null) ? 0 : this.inCreationMenu.hashCode());
        result = prime * result + ((this.defaultFormat == null) ? 0 : this.defaultFormat.hashCode());
        result = prime * result + ((this.identifier == null) ? 0 : this.identifier.hashCode());
        result = prime * result + ((this.iconReference == null) ? 0 : this.iconReference.hashCode());
        result = prime * result + ((this.linkPreferences == null) ? 0 : this.linkPreferences.hashCode());
        // Includes preferredModuleContent, which equals checks but equalsAllButPreferredContent
        // does not.
        result = prime * result + ((this.preferredModuleContent == null) ? 0 : this.preferredModuleContent.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
    	
    	// Checks every other field first; a true result means obj is a non-null ObjectType of the
    	// same class, so the cast below cannot fail.
    	boolean allOthers = equalsAllButPreferredContent(obj);
    	if (!allOthers)
    		return false;
        ObjectType other = (ObjectType) obj;
    	
        if (this.preferredModuleContent == null) {
            if (other.preferredModuleContent != null)
                return false;
        }
        else if (!this.preferredModuleContent.equals(other.preferredModuleContent))
            return false;

    	// Reached only when allOthers is true, so this returns true.
    	return allOthers;
    }
    
    /**
     * Public so callers can compare two types while ignoring preferred module content; the checks
     * run field by field and stop at the first difference.
     */
    public boolean equalsAllButPreferredContent(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // The superclass comparison runs before any field here, so inherited fields must match
        // too.
        if (!super.equals(obj))
            return false;
        ObjectType other = (ObjectType) obj;
        if (this.hasAttributes == null) {
            if (other.hasAttributes != null)
                return false;
        }
        else {
        	// Two containsAll checks compare as sets: [a, b, a] equals [b, a], since order and
        	// repeat counts are ignored.
        	if (!this.hasAttributes.containsAll(other.hasAttributes)) return false;
        	if (!other.hasAttributes.containsAll(this.hasAttributes)) return false;
           
        }
        if (this.hasWorkflowAttribute == null) {
            if (other.hasWorkflowAttribute != null)
                return false;
        }
        else if (!this.hasWorkflowAttribute.equals(other.hasWorkflowAttribute))
            return false;
        if (this.hasSystemAttributes == null) {
            if (other.hasSystemAttributes != null)
                return false;
        }
        else {           
        	if (!this.hasSystemAttributes.containsAll(other.hasSystemAttributes)) return false;
        	if (!other.hasSystemAttributes.containsAll(this.hasSystemAttributes)) return false;
        }
        // Roles compare with List.equals, so the same roles in a different order make the types
        // unequal.
        if (this.objectTypeRoles == null) {
            if (other.objectTypeRoles != null)
                return false;
        }
        else if (!this.objectTypeRoles.equals(other.objectTypeRoles))
            return false;
        // string comparision: if empty string then equals null
        if (this.attributeOrdering == null) {
            if (other.attributeOrdering != null 
            		&& !other.attributeOrdering.equals(""))
                return false;
        }
        else {
        	// Mirrors the branch above: a non-empty ordering differs from null while "" matches
        	// it, so "p/a1" against null is unequal.
        	if(other.attributeOrdering == null) {
        		if (!this.attributeOrdering.equals(""))
        			return false;
        	}
            else if (!this.attributeOrdering.equals(other.attributeOrdering))
                return false;
        }
        // inCreationMenu is compared as a case-sensitive string, so "true" and "TRUE" differ.
        if (this.inCreationMenu == null) {
            if (other.inCreationMenu != null)
                return false;
        }
        else if (!this.inCreationMenu.equals(other.inCreationMenu))
            return false;
        if (this.defaultFormat == null) {
            if (other.defaultFormat != null)
                return false;
        }
        else if (!this.defaultFormat.equals(other.defaultFormat))
            return false;
        if (this.identifier == null) {
            if (other.identifier != null)
                return false;
        }
        else if (!this.identifier.equals(other.identifier))
            return false;
        if (this.iconReference == null) {
            if (other.iconReference != null)
                return false;
        }
        else if (!this.iconReference.equals(other.iconReference))
            return false;
        if (this.linkPreferences == null) {
            if (other.linkPreferences != null)
                return false;
        }
        else if (!this.linkPreferences.equals(other.linkPreferences))
            return false;
        return true;
    }
    
}
