/*
 * Holds one change recorded in a change log: what kind of change it was, which resource and
 * subject it touched, and the value before and after. deserialize fills the fields from an RDF
 * resource, and ChangeLog.getModel reads them back through the getters to write RDF. The value and
 * the previous value each have two forms, a single resource URI and a list of URIs, and the
 * getters of each form fall back to the other, so callers can set either form. A literal value is
 * kept as a string, with its RDF datatype held in a separate field so it can be written back
 * typed.
 */
package com.ibm.rdm.fronting.server.common.history;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * A change entry model class containing a modifier for each property. Modifiers provide methods for
 * getting and setting each property for a change entry containing information on a specific change
 * event.
 * 
 */
public class ChangeEntry{
	
	/**
	 * Possible change types.
	 */
	
	public static enum ChangeType
	{
		/**
		 * deserialize reads these constants with valueOf on the stored string, so renaming one
		 * makes stored entries that use the old name throw IllegalArgumentException when read.
		 */
		ADDED,REMOVED,MODIFIED,MOVED,RESOLVED;
	}
	
	private String identifier;
	private ChangeType changeType;
	private RRMHistory.CHANGE_EVENT changeEvent;
	private  String sourceUri;
	private  String previousSourceUri;
	private  String rendererUri;
	private  String changeSubjectResource;
	private  String changeSubjectTitle;
	/**
	 * Single-URI form of the value; getValueResource prefers it over the first element of
	 * valueResourceList.
	 */
	private  String valueResource;
	private String rdfObject;
	private String rdfSubject;
	private  String value;
	private  String valueTitle;
	private  String previousValueResource;
	/**
	 * Both list fields start null and are created by their getters on first use; deserialize
	 * appends resource values to them through those getters.
	 */
	private  List<String> previousValueResourceList;
	private List<String> valueResourceList;


	private  String previousValueTitle;
	private  String previousValue;
	private  String diff;

	/**
	 * Datatype of the literal in value; when it is null, ChangeLog.getModel writes value as a
	 * plain literal.
	 */
	private RDFDatatype valueDataType;
	private RDFDatatype previousValueDataType;

	public ChangeEntry() {
		// Empty constructor - used in conjunction with setters.
	}

	/**
	 * Get the identifier of this change log entry.
	 * @return String  The identifier URI
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Set the identifier of this change log entry.
	 * @param identifier The identifier URI
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	/**
	 * @return Change type enum
	 */
	public ChangeType getChangeType() {
		return changeType;
	}

	
	/**
	 * Set the change type, restricted to values in the ChangeEntry.ChangeType enumeration
	 * @param changeType enum type value.
	 */
	public void setChangeType (ChangeType changeType) {
		this.changeType = changeType;
	}

	/**
	 * Change event (the type of change represented).
	 * @return value of the CHANGE_EVENT enumeration
	 */
	public RRMHistory.CHANGE_EVENT getChangeEvent() {
		return changeEvent;
	}
	
	/**
	 * Set the change event (the type of change represented).
	 * @param changeEvent
	 */
	public void setChangeEvent (RRMHistory.CHANGE_EVENT changeEvent) {
		this.changeEvent = changeEvent;
	}

	/**
	 * 
	 * @return Resource URI holding the resource that has been changed.
	 */
	public String getSourceUri() {
		return sourceUri;
	}
	
	/**
	 * Set the Resource URI holding the resource that has been changed.
	 * @param sourceUri Resource URI of the changed resource.
	 */
	public void setSourceUri(String sourceUri) {
		this.sourceUri = sourceUri;
	}

	public String getPreviousSourceUri() {
		return previousSourceUri;
	}
	
	public void setPreviousSourceUri(String previousSourceUri) {
		this.previousSourceUri = previousSourceUri;
	}

	public String getRendererUri() {
		return rendererUri;
	}

	public void setRendererUri(String rendererUri) {
		this.rendererUri = rendererUri;
	}

	public String getChangeSubjectResource() {
		return changeSubjectResource;
	}
	
	public void setChangeSubjectResource(String changeSubjectResource) {
		this.changeSubjectResource = changeSubjectResource;
	}
	
	public String getChangeSubjectTitle() {
		return changeSubjectTitle;
	}
	
	public void setChangeSubjectTitle(String changeSubjectTitle) {
		this.changeSubjectTitle = changeSubjectTitle;
	}
	
	/**
	 * Returns the single URI if set, otherwise the first list element, otherwise null; for
	 * example, with valueResource null and the list [a, b] it returns a. ChangeLog.getModel treats
	 * a non-null result here as the sign that resource values exist, and then writes the whole
	 * list.
	 */
	public String getValueResource() {
		if(valueResource!=null){
			return valueResource;
		}
		if(valueResourceList!=null && !valueResourceList.isEmpty()){
			return valueResourceList.get(0);
		}
		return null;
	}
	
	public void setValueResource(String valueResource) {
		this.valueResource = valueResource;
	}
	
	public String getValueTitle() {
		return valueTitle;
	}
	
	public void setValueTitle(String valueTitle) {
		this.valueTitle = valueTitle;
	}
	
	public String getPreviousValueResource() {
		if(previousValueResource!=null){
			return previousValueResource;
		}
		if(previousValueResourceList!=null && !previousValueResourceList.isEmpty()){
			return previousValueResourceList.get(0);
		}
		return null;
	}
	
	public void setPreviousValueResource(String previousValueResource) {
		this.previousValueResource = previousValueResource;
	}

	public String getPreviousValueTitle() {
		return previousValueTitle;
	}
	
	public void setPreviousValueTitle(String previousValueTitle) {
		this.previousValueTitle = previousValueTitle;
	}

	public String getDiff() {
		return diff;
	}
	
	public void setDiff(String diff) {
		this.diff = diff;
	}

	public RDFDatatype getValueDataType() {
		return valueDataType;
	}

	
	
	public void setValueDataType(RDFDatatype valueDataType) {
		this.valueDataType = valueDataType;
	}

	public RDFDatatype getPreviousValueDataType() {
		return previousValueDataType;
	}

	public void setPreviousValueDataType(RDFDatatype previousValueDataType) {
		this.previousValueDataType = previousValueDataType;
	}

	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getPreviousValue() {
		return previousValue;
	}
	
	public void setPreviousValue(String previousValue) {
		this.previousValue = previousValue;
	}

	public String getRdfSubject() {
		return rdfSubject;
	}

	public void setRdfSubject(String rdfSubject) {
		this.rdfSubject = rdfSubject;
	}

	public String getRdfObject() {
		return rdfObject;
	}

	public void setRdfObject(String rdfObject) {
		this.rdfObject = rdfObject;
	}
	
	/**
	 * Reads each known property of the given resource and overwrites only the fields whose
	 * property is present, leaving the others as they were. Resource values found under value and
	 * previous value are appended to the lists rather than replacing them.
	 */
	public void deserialize(Resource changeEntry) {
		Statement prop;
		prop = changeEntry.getProperty(DCTerms.identifier);
		
		if(prop!=null) {
			// The identifier is stored as a resource rather than a literal, matching how
			// ChangeLog.getModel writes it, so its URI is read through getResource.
			this.identifier = prop.getResource().getURI();
		}
		
		prop = changeEntry.getProperty(RRMHistory.changeEventProperty);
		
		if(prop!=null) {
			// valueOf throws IllegalArgumentException when the stored text is not a constant name,
			// and deserialize stops at this point.
			this.changeEvent = RRMHistory.CHANGE_EVENT.valueOf(prop.getString());
		}
		
		prop = changeEntry.getProperty(RRMHistory.changeEventTypeProperty);
		
		if(prop!=null) {
			this.changeType = ChangeEntry.ChangeType.valueOf(prop.getString());
		}

		prop = changeEntry.getProperty(RRMHistory.sourceUriProperty);
		
		if(prop!=null) {
			this.sourceUri = prop.getResource().getURI();
		}

		prop = changeEntry.getProperty(RRMHistory.previousSourceUriProperty);

		if(prop!=null) {
			this.previousSourceUri = prop.getResource().getURI();
		}
	
		prop = changeEntry.getProperty(RDF.subject);
		
		if(prop!=null) {
			this.rdfSubject = prop.getResource().getURI();
		}
		prop = changeEntry.getProperty(RDF.object);
		
		if(prop!=null) {
			this.rdfObject = prop.getResource().getURI();
		}
		
		prop = changeEntry.getProperty(RRMHistory.diffProperty);
		
		if(prop!=null) {
			this.diff = prop.getString();
		}

		prop = changeEntry.getProperty(RRMHistory.changeSubjectProperty);

		if(prop!=null) {
			Statement subProp;
			subProp = prop.getProperty(RRMHistory.resourceProperty);
			if(subProp!=null){
				this.changeSubjectResource = subProp.getResource().getURI();
			}
			// The subject title is read only when the nested subject node carries
			// displayNameProperty.
			if(prop.getResource().hasProperty(RRMHistory.displayNameProperty)) {
				subProp = prop.getProperty(RRMHistory.displayNameProperty);
				if(subProp!=null) {
					this.changeSubjectTitle = subProp.getString();
				}
			}
		}

		prop = changeEntry.getProperty(RRMHistory.valueProperty);

		if(prop!=null) {
			Statement subProp;
			// Each RDF.value of the value node is either a literal or a resource. A literal sets
			// value and its datatype, so when there are several literals the last one iterated
			// wins. A resource is appended to the list, so several URIs accumulate.
			StmtIterator listProperties = prop.getResource().listProperties(RDF.value);
			while(listProperties.hasNext()){
				subProp = listProperties.next();
				
				RDFNode statementObject = subProp.getObject();
				
				boolean isLiteral = statementObject.isLiteral();
				if(isLiteral){
					RDFDatatype dataType = statementObject.asLiteral().getDatatype();
					String literalVal = statementObject.asLiteral().getValue().toString();
					setValueDataType(dataType);
					setValue(literalVal);
				}
				else if (statementObject.isResource()){
					String resourceUri = subProp.getResource().getURI();
					// Adds through the getter, which creates the backing list when it is still
					// null.
					getValueResourceList().add(resourceUri);
				}
				
				// The title check sits inside the loop, so valueTitle is read only when the value
				// node has at least one RDF.value statement.
				if(prop.getResource().hasProperty(RRMHistory.displayNameProperty)) {
					subProp = prop.getProperty(RRMHistory.displayNameProperty);
					if(subProp!=null) {
						this.valueTitle = subProp.getString();
					}
				}
			}
			
			
		}

		// The previous value is parsed the same way as the value above, into the previous-value
		// fields.
		prop = changeEntry.getProperty(RRMHistory.previousValueProperty);

		if(prop!=null) {
			Statement subProp;
			StmtIterator listProperties = prop.getResource().listProperties(RDF.value);
			while(listProperties.hasNext()){
				subProp = listProperties.next();
				
				RDFNode statementObject = subProp.getObject();
				
				boolean isLiteral = statementObject.isLiteral();
				if(isLiteral){
					RDFDatatype dataType = statementObject.asLiteral().getDatatype();
					String literalVal = statementObject.asLiteral().getValue().toString();
					setPreviousValueDataType(dataType);
					setPreviousValue(literalVal);
				}
				else if (statementObject.isResource()){
					String resourceUri = subProp.getResource().getURI();
					getPreviousValueResourceList().add(resourceUri);
				}
				
				if(prop.getResource().hasProperty(RRMHistory.displayNameProperty)) {
					subProp = prop.getProperty(RRMHistory.displayNameProperty);
					if(subProp!=null) {
						this.previousValueTitle = subProp.getString();
					}
				}
			}

		}


	}

	public void setPreviousValueResourceList(List<String> previousValueResourceList) {
		this.previousValueResourceList = previousValueResourceList;
	}

	/**
	 * Creates the list when it is null. When the list is empty but previousValueResource is set,
	 * it returns a new one-element list holding that URI instead of the stored list. For example,
	 * with previousValueResource set to u and an empty list, it returns a fresh [u], so adding to
	 * that result leaves the entry unchanged.
	 */
	public List<String> getPreviousValueResourceList() {
		if(previousValueResourceList==null){
			previousValueResourceList = new ArrayList<String>();
		}
		if(previousValueResourceList.isEmpty() && previousValueResource!=null){
			List <String> prevList = new ArrayList<String>();
			prevList.add(previousValueResource);
			return prevList;
		}
		return previousValueResourceList;
	}

	public void setValueResourceList(List<String> valueResourceList) {
		this.valueResourceList = valueResourceList;
	}

	/**
	 * Works like getPreviousValueResourceList. It returns a fresh one-element list for a lone
	 * valueResource, and otherwise returns the stored list itself.
	 */
	public List<String> getValueResourceList() {
		if(valueResourceList==null){
			valueResourceList = new ArrayList<String>();
		}
		if(valueResourceList.isEmpty() && valueResource!=null){
			List <String> valList = new ArrayList<String>();
			valList.add(valueResource);
			return valList;
		}
		
		return valueResourceList;
	}

}
