/*
 * Holds one attribute definition: its range URI, mandatory, multi-valued and workflow flags, a
 * list of default values, and a matching property. getModel writes these, plus the optional
 * inherited metadata, as properties of one RDF resource, then passes the model to the parent's
 * getModel. deserialize(Resource) reads that shape back, and deserialize(IAttribute, String)
 * builds an instance from a repository item. Default values are nested DefaultValue objects.
 * equals and hashCode treat them as an unordered set, so order and repeats do not change equality.
 */
package com.ibm.rdm.fronting.server.common.types;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.service.types.model.IAttribute;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AttributeDefinition extends ActionableType {

    public AttributeDefinition() {
        this.workflow = false;
    }

    /**
     * The URI of the attribute's range.
     */
    private String range;

    /**
     * Whether the attribute is mandatory.
     */
    private boolean mandatory = false;

    /** If multiValued is true then have multiple values allowed
     */
    private boolean multiValued = false;

    /**
     * The default value to be applied to the attribute if the attribute is not explicitly assigned a value.
     */
    private List<DefaultValue> defaultValues= new ArrayList<DefaultValue>();

    /**
     * One default value. It is either a literal with an optional XSD datatype or a resource URI,
     * and isResource tells the two apart. Passing a literal null as the second argument selects
     * the XSDDatatype constructor, because a boolean cannot be null. That is why addDefaultValue
     * and deserialize get isResource false unless they set it afterwards.
     */
    public static class DefaultValue {
        public DefaultValue(String value, XSDDatatype xsdDataType) {
            this.value = value;
            this.xsdDataType = xsdDataType;
        }

        public DefaultValue(String value, boolean isResource) {
            this.value = value;
            this.xsdDataType = null;
            this.isResource = isResource;
        }

        public final String value;
        public final XSDDatatype xsdDataType;
        /**
         * Left non-final so deserialize can mark a value as a resource after building it with the
         * datatype constructor.
         */
        public boolean isResource = false;

        @Override
        public String toString() {
            String objectStr = new String();
            objectStr += "\n   value: " + value + "   xsdDataType: " + xsdDataType;
            return objectStr;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false. All three
            // fields feed the hash, matching the three fields that equals compares.
            result = prime * result + (isResource ? 1231 : 1237);
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            result = prime * result + ((xsdDataType == null) ? 0 : xsdDataType.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Comparing getClass instead of using instanceof means an instance of a subclass is
            // never equal to a plain DefaultValue.
            if (getClass() != obj.getClass())
                return false;
            DefaultValue other = (DefaultValue) obj;
            if (isResource != other.isResource)
                return false;
            if (value == null) {
                if (other.value != null)
                    return false;
            } else if (!value.equals(other.value))
                return false;
            if (xsdDataType == null) {
                if (other.xsdDataType != null)
                    return false;
            } else if (!xsdDataType.equals(other.xsdDataType))
                return false;
            return true;
        }

    }

    /**
     * The matching property from the attribute type.
     */
    private String matchingProperty;

    private boolean workflow = false;

    /*
     * All setters and getter operations
     */
    /*
     * Range
     */
    public void setRange(String range) {
        this.range = range;
    }
    public String getRange() {
        return range;
    }
    /*
     * Mandatory attribute flag
     */
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
    public boolean isMandatory() {
        return mandatory;
    }
    /*
     * MultiValue flag
     */
    public void setMultiValued(boolean multiValued) {
        this.multiValued = multiValued;
    }
    public boolean isMultiValued() {
        return multiValued;
    }
    /*
     * Workflow flag
     */
    public void setWorkflow(boolean workflow) {
        this.workflow = workflow;
    }
    public boolean isWorkflow() {
        return workflow;
    }


    @Deprecated
    public void setDefaultValue(String defaultValue) {
    	// Clearing first makes this a replace: the result is exactly one untyped, non-resource
    	// entry. A null argument still adds an entry whose value is null, which getModel writes as
    	// an empty blank node.
    	defaultValues.clear();
    	String[] defVal = {defaultValue};
    	this.addDefaultValues(defVal);
    }
    
    public void addDefaultValue(String defaultVal) {
    	
    	// Appends a plain, untyped, non-resource value. Duplicates are kept.
    	defaultValues.add(new DefaultValue(defaultVal, null));
    }
    
    /** Each string passed as an argument is added as a defaultVal to this AttributeDefinition by calling addDefaultValue().
     * 
     * @param defVals A varargs variable number of arguments.
     * @see addDefaultValue
     */
    public void addDefaultValues(String ...defVals) {
    	for (String defVal: defVals ) {
    		this.addDefaultValue(defVal);
    	}
    }

    /** Each string in the list passed as an argument is added as a defaultVal to this AttributeDefinition by calling addDefaultValue().
     * 
     * @param defValues List of strings containing default values
     * @see addDefaultValue
     */
    private void addDefaultValues(List<String> defValues) {
    	// An empty list adds nothing. A null list throws NullPointerException in the for-each
    	// loop.
    	for (String thisValue:defValues) {
    		this.addDefaultValue(thisValue);
    	}
    }
        
    /** removes all elements from the list of defaultValues
     * 
     */
    public void clearDefaultValues() {
    	defaultValues.clear();
    }
    
    /*
     * DefaultValue
     */
    @Deprecated
    public void setDefaultValue(DefaultValue defaultValue) {
        // Unlike the String form, this appends rather than replaces.
        defaultValues.add(defaultValue);
    }
    public void setDefaultValues(List<DefaultValue> defaultValueList) {
        // Keeps the caller's list object itself, so later additions through this class also change
        // that list.
        this.defaultValues = defaultValueList;
    }
    @Deprecated
    public DefaultValue getDefaultValue() {
    	// Returns null when there are no defaults. Otherwise it returns only the first entry.
    	return this.defaultValues.size()==0?null:defaultValues.get(0);
    }
    public List<DefaultValue> getDefaultValues() {
        return this.defaultValues;
    }
    /*
     * MatchingProperty
     */
    public void setMatchingProperty(String matchingProperty) {
        this.matchingProperty = matchingProperty;
    }
    public String getMatchingProperty() {
        return matchingProperty;
    }

    public Model getModel() {
        // initialiseRRMModel supplies the model that every property below is added to. The same
        // model is handed to the parent at the end.
        Model rdfModel = RRMType.initialiseRRMModel();
        
        // The boolean flags are always written as xsd:boolean literals, "true" or "false", so
        // deserialize can read them with getBoolean. The metadata, sameAs and matchingProperty
        // properties below are added only when non-null.
        Resource resource = rdfModel.createResource(
                url,                                                        // uri
                RRMType.RmType.AttributeDefinition.getResource()              // rdf:type
            )
            .addProperty(RRMType.range, rdfModel.createResource(range))
            .addProperty(RRMType.mandatory, String.valueOf(mandatory),XSDDatatype.XSDboolean)
            .addProperty(RRMType.multiValued, String.valueOf(multiValued),XSDDatatype.XSDboolean)
            .addProperty(RRMType.workflow, String.valueOf(workflow),XSDDatatype.XSDboolean)
            ;

        

        if (this.creator != null)
            resource.addProperty(DC.creator, this.creator);
        if (this.created != null)
            resource.addProperty(DCTerms.created, this.created);
        
        if (this.modifiedBy != null)
            resource.addProperty(DC.contributor, this.modifiedBy);
        
        if (this.modified != null)
        	resource.addProperty(DCTerms.modified, this.modified);
        
        if (this.title != null)
            resource.addProperty(RRMType.title, this.title);
    
        if (this.description != null)
            resource.addProperty(RRMType.description, this.description);
    
        if (this.defaultValues != null) {
        	
        	for (DefaultValue defaultValue : this.defaultValues) {
        		if (defaultValue != null) {
        		    if (defaultValue.value == null) {
        		        // A null value yields a blank node with no rdf:value. deserialize skips
        		        // such nodes, so null defaults do not survive a round trip.
        		        resource.addProperty(RRMType.defaultValue, rdfModel.createResource());
        		    } else if (defaultValue.value.startsWith("http://") || defaultValue.value.startsWith("https://") || defaultValue.value.startsWith("#")|| defaultValue.isResource) {
        		        // http and https URIs, fragment references and resources are stored as resource values
        		        resource.addProperty(RRMType.defaultValue, rdfModel.createResource()
        		                        .addProperty(RDF.value, rdfModel.createResource(defaultValue.value)));
        		    } else if (defaultValue.xsdDataType == null) {
                        resource.addProperty(RRMType.defaultValue, rdfModel.createResource()
                            .addProperty(RDF.value, defaultValue.value));
        		    } else {
                        resource.addProperty(RRMType.defaultValue, rdfModel.createResource()
                            .addProperty(RDF.value, defaultValue.value, defaultValue.xsdDataType));
        		    }
        		}
        	}
        }

        if (this.sameAsUri != null)
            resource.addProperty(OWL.sameAs, rdfModel.createResource(this.sameAsUri));
        
        if (this.matchingProperty != null)
            resource.addProperty(RRMType.matchingProperty, rdfModel.createResource(this.matchingProperty));
        
        // The parent adds its own properties to rdfModel and returns the finished model.
        return super.getModel(rdfModel);
    }
    public String getRdfType() {
        return RRMType.RmType.AttributeDefinition.getResource().getURI();
    }


    /**
     * Every property is optional. When one is absent, the field keeps its default: false for the
     * flags, null for range and matchingProperty. getBoolean expects a boolean literal, which
     * getModel always writes.
     */
    public static AttributeDefinition deserialize(Resource resource) {
        AttributeDefinition attrDef = new AttributeDefinition();
        attrDef.setUrl(resource.getURI());
        
        Statement property;

        property = resource.getProperty(RRMType.range);
        if (property != null)
            attrDef.setRange(property.getResource().getURI());
        

        property = resource.getProperty(RRMType.mandatory);
        if (property != null) {
            attrDef.setMandatory(property.getBoolean());
        }

        property = resource.getProperty(RRMType.workflow);
        if (property != null) {
            attrDef.setWorkflow(property.getBoolean());
        }

        property = resource.getProperty(RRMType.multiValued);
        if (property != null) {
            attrDef.setMultiValued(property.getBoolean());
        }

        // This reverses the default-value encoding used by getModel. A defaultValue whose object
        // is a literal rather than a node is ignored. So is a node without rdf:value.
        StmtIterator iterator = resource.listProperties(RRMType.defaultValue);
        List<DefaultValue> defaultValues = new ArrayList<DefaultValue>();
        while (iterator.hasNext()) {

        	property = iterator.next();
        	
        	if (property.getObject().isResource()) {
	            property = property.getResource().getProperty(RDF.value);
	            DefaultValue defaultVal = null;
	            if (property != null) {
	                
	            	// A resource value is stored by URI and marked as a resource. A typed literal
	            	// keeps its lexical form, for example "5" from "5"^^xsd:int, and its datatype.
	            	// The cast requires that datatype to be an XSDDatatype, otherwise it throws
	            	// ClassCastException. An untyped literal keeps only its string.
	            	if (property.getObject().isResource()) {
	            	    defaultVal = new DefaultValue(property.getResource().getURI(), null);
                        defaultVal.isResource = true;
	            	} else {
	            	    Literal literalVal = property.getLiteral();
	            	    if (literalVal.getDatatype() != null){
	            	        defaultVal = new DefaultValue(literalVal.getLexicalForm(), (XSDDatatype) literalVal.getDatatype());
	            	    } else {
	            	        defaultVal = new DefaultValue(literalVal.getString(), null);
	            	    }
	            	}
	            	
	            	defaultValues.add(defaultVal);
	            	
	            }
        	}
        }
        // This replaces the empty list from the constructor even when no defaults were found,
        // leaving an empty, non-null list.
        attrDef.setDefaultValues(defaultValues);

        property = resource.getProperty(RRMType.matchingProperty);
        if (property != null) {
            attrDef.setMatchingProperty(property.getResource().getURI());
        }

        // Inherited fields are filled last, from the same resource.
        attrDef.deserializeInstance(resource);
        return attrDef;
    }

    /**
     * Both the URL and the range are built by appending an item UUID to urlPrefix. For example,
     * prefix "p/" and UUID "_a1" give "p/_a1". Workflow and matchingProperty are not set, so they
     * stay false and null. The modified time is formatted as RFC 3339 text.
     */
    public static BaseType deserialize(IAttribute item, String urlPrefix) throws TeamRepositoryException {

        AttributeDefinition attrDef = new AttributeDefinition();
        attrDef.setUrl(urlPrefix + item.getItemId().getUuidValue());
        
        attrDef.setRange(urlPrefix + item.getType().getItemId().getUuidValue());

        attrDef.setMandatory(item.isMandatory());

        attrDef.setMultiValued(item.isMultivalued());

        attrDef.setContributorHandle(item.getModifiedBy());

        attrDef.setModified(DateUtils.formatTimeRFC3339(item.getModified()));

        attrDef.setTitle(item.getTitle());

        attrDef.setDescription(item.getDescription());

        attrDef.addDefaultValues(item.getDefaultValues());

        attrDef.setSameAs(item.getSameAsUri());

        return attrDef;
    }
    
    @Override
    public String toString(){
    	String objectStr = new String("AttributeDefinition:" );
    	objectStr += "\nUrl:        " + url;
    	objectStr += "\nTitle:      " + this.title;
    	objectStr += "\nDescriptn:  " + this.description;
    	objectStr += "\nrange:      " + this.range;
    	objectStr += "\nmandatory:  " + this.mandatory;
    	objectStr += "\nworkflow:\t " + this.workflow;
    	objectStr += "\nsameAs:     " + this.sameAsUri;
    	objectStr += "\nmultiValued:" + this.multiValued;
    	objectStr += "\nmatchingProperty: " + this.matchingProperty;
    	objectStr += "\nactionId:   " + getActionId();
    	objectStr += "\nDefaultValues:  ";
        // Each DefaultValue string begins with its own newline, so the values list one per line.
        for (DefaultValue dv : this.defaultValues) {
    	    objectStr += dv.toString();
        }
    	objectStr += super.toString();
    	return objectStr;
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        // Starting from the parent's hash keeps this consistent with equals, which first requires
        // super.equals to hold.
        int result = super.hashCode();
        // Defaults are hashed as a set, matching equals, which ignores order and duplicates.
        result = prime * result + ((defaultValues == null) ? 0 : new HashSet<DefaultValue>(defaultValues).hashCode());
        result = prime * result + (mandatory ? 1231 : 1237);
        result = prime * result + ((matchingProperty == null) ? 0 : matchingProperty.hashCode());
        result = prime * result + (multiValued ? 1231 : 1237);
        result = prime * result + ((range == null) ? 0 : range.hashCode());
        result = prime * result + (workflow ? 1231 : 1237);
        return result;
    }
    /**
     * Two definitions are equal when all non-default fields match and each default list contains
     * every element of the other. For example, [a, b] equals [b, a, a]. That is why hashCode
     * hashes the defaults as a set.
     */
    @Override
    public boolean equals(Object obj) {
        boolean allOthers = equalsAllButDefaultValues(obj);
        if (allOthers) {
            AttributeDefinition other = (AttributeDefinition) obj;
            if (defaultValues == null) {
                if (other.defaultValues != null)
                    return false;
            } else {
                if (!defaultValues.containsAll(other.defaultValues))
                    return false;
                if (!other.defaultValues.containsAll(defaultValues))
                    return false;
            }
        }
        return allOthers;
    }
    
    /**
     * Compares everything except the default values. It can be called directly to detect a change
     * to anything other than defaults. super.equals is checked before the class test, and the
     * class test means an instance of a subclass never matches.
     */
    public boolean equalsAllButDefaultValues(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        AttributeDefinition other = (AttributeDefinition) obj;
        if (mandatory != other.mandatory)
            return false;
        if (matchingProperty == null) {
            if (other.matchingProperty != null)
                return false;
        } else if (!matchingProperty.equals(other.matchingProperty))
            return false;
        if (multiValued != other.multiValued)
            return false;
        if (range == null) {
            if (other.range != null)
                return false;
        } else if (!range.equals(other.range))
            return false;
        if (workflow != other.workflow)
            return false;
        return true;
    }
}
