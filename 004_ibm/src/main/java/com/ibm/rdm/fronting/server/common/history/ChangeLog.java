/*
 * Holds one change log record and converts it to and from a Jena RDF model. Its fields cover the
 * contributor, the modification time, the origin, audit and change identifiers, module and
 * artifact URLs, a binding, a changeset and a list of change entries. getModel builds a new model
 * holding one typed resource, adds each non-null field as a property, and adds each ChangeEntry as
 * a blank node with nested blank nodes for its subject, value and previous value. deserialize
 * reads those properties back from a resource, replaces the list fields, and hands each entry and
 * source resource to its own deserialize. getXmlString writes the getModel output as abbreviated
 * RDF/XML and removes the base URL from the text.
 */
package com.ibm.rdm.fronting.server.common.history;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances are mutable, and the list getters return the live lists, so anything a caller adds to
 * them appears in the next getModel call.
 */
public class ChangeLog {

	/**
	 * Created empty by the constructor and replaced with a new list by deserialize.
	 */
	private List<ChangeEntry> changeEntries;
	/**
	 * Set only by deserialize and not written by getModel, so it does not survive a getModel round
	 * trip.
	 */
	private ChangeLogSource changeLogSource;
	private String contributor;
	private String modified;
	private OriginatedFrom originatedFrom;
	/**
	 * getModel writes toString(), which is the constant name such as "ProjectTemplate", not the
	 * display name "Project Template". deserialize uses valueOf, which accepts only that constant
	 * name, so the two match, and any other stored string throws IllegalArgumentException.
	 */
	public enum OriginatedFrom
	{
		
		ProjectTemplate("Project Template"),
		Migration("Migration"),
		OSLC("OSLC"),
		Client("Client"),
		Import("Import");
		
		private String name;
		
		OriginatedFrom (String name)
		{
			this.name = name;
		}
		
		public String getName ()
		{
			return name;
		}		
	}
	
	/**
	 * Replaced with a new list by deserialize, so module URLs added earlier through addModuleUrl
	 * are dropped.
	 */
	private List<String> moduleList = new ArrayList<String>();
	private String bindingUrl;
	private String bindingModified;
	private String auditID;
	private String changeID;
	/**
	 * Used as the subject URI of the change resource in getModel and as the serialization base in
	 * getXmlString; deserialize does not set it.
	 */
	private String resourceUrl;
	
	private String owningContext;
	
	private String changesetUri;
	private String changesetTitle;
	
	private List<String> artifactList = new ArrayList<String>();
	/**
	 * Only a true value is ever written to the model; when the property is absent, deserialize
	 * leaves the current value unchanged.
	 */
	private boolean currentRevisionComponentDifferent;
	
	
	

	public ChangeLog ()
	{
		changeEntries = new ArrayList<ChangeEntry>();
	}
	
	public List<ChangeEntry> getChangeEntries() {
		return changeEntries;
	}
	
	public List<String> getArtifactList() {
		return artifactList;
	}

	public void addArtifact (String artifact) {
		this.artifactList.add (artifact);
	}
	
	public String getContributor() {
		return contributor;
	}

	public void setContributor(String contributor) {
		this.contributor = contributor;
	}

	public String getModified() {
		return modified;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public OriginatedFrom getOriginatedFrom() {
		return originatedFrom;
	}

	public void setOriginatedFrom(OriginatedFrom originatedFrom) {
		this.originatedFrom = originatedFrom;
	}

	public String getAuditID() {
		return auditID;
	}

	public void setAuditID(String auditID) {
		this.auditID = auditID;
	}

	public String getChangeID() {
		return changeID;
	}

	public void setChangeID(String changeID) {
		this.changeID = changeID;
	}
	
	public List<String> getModuleList() {
		return moduleList;
	}

	public void addModuleUrl(String moduleUrl) {
		this.moduleList.add (moduleUrl);
	}
	
	public String getBindingUrl() {
		return bindingUrl;
	}
	
	public void setBindingUrl(String bindingUrl) {
		this.bindingUrl = bindingUrl;
	}
	
	public void setBindingModified(String bindingModified) {
		this.bindingModified = bindingModified;
	}
	public String getBindingModified() {
		return bindingModified;
	}
	
	public String getChangesetTitle() {
		return changesetTitle;
	}

	public void setChangesetTitle(String title) {
		this.changesetTitle = title;
	}
	
	public String getChangesetUri() {
		return changesetUri;
	}

	public void setChangesetUri(String uri) {
		this.changesetUri = uri;
	}
	
	public boolean isCurrentRevisionComponentDifferent() {
		return currentRevisionComponentDifferent;
	}
	
	public void setCurrentRevisionComponentDifferent(
			boolean currentRevisionComponentDifferent) {
		this.currentRevisionComponentDifferent = currentRevisionComponentDifferent;
	}
	

	public Model getModel() {		
		
		// Each call starts from a freshly initialised model, so repeated calls do not accumulate
		// statements.
		Model rrmModel = RRMModel.initialiseRRMModel();
		String fullResourceUrl = null;
		// When no URL has been set, a fixed placeholder URI is used; getXmlString strips that same
		// string back out of the output.
		if (getResourceURL() != null)
			fullResourceUrl = getResourceURL();
		else 
			fullResourceUrl = "http://emptyAboutUrlWorkaround";
		
		Resource changeResource = rrmModel.createResource(fullResourceUrl, RRMHistory.changeLogType);

		// Each artifact is added as a resource object, not a literal, and deserialize reads it
		// back with getResource.
		for (String artifact : artifactList) {
			changeResource.addProperty(RRMHistory.artifactProperty, rrmModel.createResource (artifact));
		}
		
		if (getOwningContext() != null)
			changeResource.addProperty(RRMHistory.owningContext, rrmModel.createResource(getOwningContext()));
			
		if (getContributor() != null)
			changeResource.addProperty(RRMHistory.contributorProperty, rrmModel.createResource(getContributor()));

		// Written as an xsd:dateTime typed literal; the string is not checked here, so its format
		// is the caller's responsibility.
		if (getModified() != null)
			changeResource.addProperty(RRMHistory.modifiedProperty, getModified(), XSDDatatype.XSDdateTime );

		if (getOriginatedFrom() != null)
			changeResource.addProperty(RRMHistory.originatedFromProperty, getOriginatedFrom().toString() );

		if (getAuditID() != null)
			changeResource.addProperty(RRMHistory.auditIdProperty, getAuditID());
		
		for (String moduleUrl : moduleList) {
			changeResource.addProperty(RRMHistory.moduleUrlProperty, rrmModel.createResource (moduleUrl));
		}
		
		if (getBindingUrl() != null)
			changeResource.addProperty(RRMHistory.bindingUrlProperty, rrmModel.createResource (getBindingUrl()));

		if (getBindingModified() != null)
			changeResource.addProperty(RRMHistory.bindingModifiedProperty, getBindingModified(), XSDDatatype.XSDdateTime );
		
		if (getChangesetTitle() != null)
			changeResource.addProperty(RRMHistory.changesetTitleProperty, getChangesetTitle());

		// False is represented by the absence of the property rather than an explicit false
		// literal.
		if (isCurrentRevisionComponentDifferent())
			changeResource.addLiteral(RRMHistory.currentRevisionComponentDifferentProperty, true);
		
		if (getChangesetUri() != null)
			changeResource.addProperty(RRMHistory.changesetUriProperty, rrmModel.createResource(getChangesetUri()));
		
		// Each entry becomes an anonymous node linked from the change resource; RDF does not
		// preserve the order of the list.
		for (ChangeEntry changeEntry : getChangeEntries()) {
			Resource changeEntryResource = rrmModel.createResource();
			changeResource.addProperty(RRMHistory.changeEntryProperty, changeEntryResource);;
			
			if (changeEntry.getIdentifier() != null)
				changeEntryResource.addProperty(DCTerms.identifier, rrmModel.createResource(changeEntry.getIdentifier()));
			
			if (changeEntry.getChangeEvent() != null)
				changeEntryResource.addProperty(RRMHistory.changeEventProperty, changeEntry.getChangeEvent().toString());
			
			if (changeEntry.getChangeType() != null)
				changeEntryResource.addProperty(RRMHistory.changeEventTypeProperty, changeEntry.getChangeType().toString());
			
			if (changeEntry.getSourceUri() != null) {
				changeEntryResource.addProperty(RRMHistory.sourceUriProperty, rrmModel.createResource(changeEntry.getSourceUri()));
			}		
			
			if (changeEntry.getPreviousSourceUri() != null) {
				changeEntryResource.addProperty(RRMHistory.previousSourceUriProperty, rrmModel.createResource(changeEntry.getPreviousSourceUri()));
			}	
			
			if (changeEntry.getRendererUri() != null) {
				changeEntryResource.addProperty(RRMHistory.rendererUriProperty, rrmModel.createResource(changeEntry.getRendererUri()));
			}	
			
			if (changeEntry.getRdfSubject() != null) {
				
				changeEntryResource.addProperty(RDF.subject, rrmModel.createResource(changeEntry.getRdfSubject()));				
			}		
			
			if (changeEntry.getRdfObject() != null) {
				
				changeEntryResource.addProperty(RDF.object, rrmModel.createResource(changeEntry.getRdfObject()));				
			}		
			
			// The subject node is created only when at least one of its two parts exists, which
			// avoids an empty blank node.
			if (changeEntry.getChangeSubjectResource() != null || changeEntry.getChangeSubjectTitle() != null) {
				
				Resource changeSubjectResource = rrmModel.createResource();
				changeEntryResource.addProperty(RRMHistory.changeSubjectProperty, changeSubjectResource);
				if (changeEntry.getChangeSubjectResource() != null)
					changeSubjectResource.addProperty(RRMHistory.resourceProperty, rrmModel.createResource(changeEntry.getChangeSubjectResource()));
				if (changeEntry.getChangeSubjectTitle() != null)
					changeSubjectResource.addProperty(DCTerms.title, changeEntry.getChangeSubjectTitle());
			}
			
			// The value node is created when any of the three parts is set. Resource values come
			// from getValueResourceList, but the loop runs only when getValueResource is non-null.
			// A literal value and resource values can both end up as separate rdf:value statements
			// on the same node.
			if (changeEntry.getValue() != null || changeEntry.getValueResource() != null || changeEntry.getValueTitle() != null) {
				Resource valueResource = rrmModel.createResource();
				changeEntryResource.addProperty(RRMHistory.valueProperty, valueResource);
				if (changeEntry.getValueResource() != null) {
					for (String val : changeEntry.getValueResourceList()) {
						valueResource.addProperty(RDF.value, rrmModel.createResource(val));
					}
				}
				if (changeEntry.getValueTitle() != null) 
					valueResource.addProperty(DCTerms.title, changeEntry.getValueTitle());
				if (changeEntry.getValue() != null) {
					// A declared datatype produces a typed literal; without one, a plain literal
					// is written.
					if(changeEntry.getValueDataType()!=null){
						
						valueResource.addProperty(RDF.value, changeEntry.getValue(), changeEntry.getValueDataType());
					}else{
						
						valueResource.addProperty(RDF.value, changeEntry.getValue());
					}
				}
			}
			// Mirrors the value block above for the previous value, under its own property.
			if (changeEntry.getPreviousValue() != null || changeEntry.getPreviousValueResource() != null || changeEntry.getPreviousValueTitle() != null) {
				Resource valueResource = rrmModel.createResource();
				changeEntryResource.addProperty(RRMHistory.previousValueProperty, valueResource);
				if (changeEntry.getPreviousValueResource() != null) {
					for (String prevValue : changeEntry.getPreviousValueResourceList()) {
						valueResource.addProperty(RDF.value, rrmModel.createResource(prevValue));
					}
				}
				if (changeEntry.getPreviousValueTitle() != null) 
					valueResource.addProperty(DCTerms.title, changeEntry.getPreviousValueTitle());
				if (changeEntry.getPreviousValue() != null) {
					if(changeEntry.getPreviousValueDataType() != null){
						
						valueResource.addProperty(RDF.value, changeEntry.getPreviousValue(), changeEntry.getPreviousValueDataType());
					}else{
						
						valueResource.addProperty(RDF.value, changeEntry.getPreviousValue());
					}
				}
			}
		}		
		return rrmModel;
	}
	
	public void deserialize (Resource changeLog)
	{
		// Taken from the resource URI, so a blank-node change log gives a null changeID.
		changeID = changeLog.getURI();

		Statement prop = changeLog.getProperty(RRMHistory.originatedFromProperty);
		if (prop != null)
			originatedFrom = OriginatedFrom.valueOf(prop.getString());

		prop = changeLog.getProperty(RRMHistory.auditIdProperty);
		if (prop != null)
			auditID = prop.getString();

		prop = changeLog.getProperty(RRMHistory.modifiedProperty);
		// getString returns the lexical form, for example the dateTime text, not a parsed date.
		if (prop != null)
			modified = prop.getString();

		prop = changeLog.getProperty(RRMHistory.contributorProperty);
		if (prop != null)
			contributor = prop.getResource().getURI();

		prop = changeLog.getProperty(RRMHistory.owningContext);
		if (prop != null)
			owningContext = prop.getResource().getURI();
		
		StmtIterator listProperties = changeLog.listProperties(RRMHistory.moduleUrlProperty);    				    													 
		moduleList = new ArrayList<String>();
		while (listProperties.hasNext()) {
			moduleList.add(listProperties.next().getResource().getURI());
		}
		
		prop = changeLog.getProperty(RRMHistory.bindingUrlProperty);
		if (prop != null)
			bindingUrl = prop.getResource().getURI();

		prop = changeLog.getProperty(RRMHistory.bindingModifiedProperty);
		if (prop != null)
			bindingModified = prop.getString();
		
		prop = changeLog.getProperty(RRMHistory.changesetTitleProperty);
		if (prop != null)
			changesetTitle = prop.getString();
		
		prop = changeLog.getProperty(RRMHistory.changesetUriProperty);
		if (prop != null)
			changesetUri = prop.getResource().getURI();

		prop = changeLog.getProperty(RRMHistory.currentRevisionComponentDifferentProperty);
		if (prop != null)
			currentRevisionComponentDifferent = prop.getLiteral().getBoolean();
		
		listProperties = changeLog.listProperties(RRMHistory.artifactProperty);    				    													 
		artifactList = new ArrayList<String>();
		while (listProperties.hasNext()) {
			artifactList.add(listProperties.next().getResource().getURI());
		}
		
		// Each linked entry resource is handed to ChangeEntry.deserialize, and the entries are
		// collected in whatever order the iterator returns them.
		listProperties = changeLog.listProperties(RRMHistory.changeEntryProperty);    				    													 
		changeEntries = new ArrayList<ChangeEntry>();
		while (listProperties.hasNext()) {
			ChangeEntry changeEntry = new ChangeEntry ();
			changeEntry.deserialize(listProperties.next().getResource());
			changeEntries.add(changeEntry);
		}
		
		// Every source is deserialized, but each one overwrites the field, so only the last one
		// returned by the iterator is kept.
		listProperties = changeLog.listProperties(RRMHistory.changeLogSource);    				    													 
		while (listProperties.hasNext()) {
			changeLogSource = new ChangeLogSource ();
			changeLogSource.deserialize(listProperties.next().getResource());
		}				       
		
	}
	
	/**
	 * @return the resourceURL
	 */
	private String getResourceURL() {
		// Read internally by getModel and getXmlString; there is no public getter.
		return resourceUrl;
	}
	
	/**
	 * @param url the resourceURL to set
	 */
	public void setResourceURL(String url) {
		this.resourceUrl = url;
	}
	
	public String getXmlString(){
		Model resourceModel = this.getModel();
		// The abbreviated RDF/XML writer produces nested, compact element forms instead of one
		// description per statement.
		RDFWriter rdfWriter = resourceModel.getWriter("RDF/XML-ABBREV");
		
		// These settings let URIs matching the base be written relative to it, which is what makes
		// the later string replacement produce an empty about value.
		rdfWriter.setProperty("relativeURIs", "same-document, absolute, relative, parent, grandparent");
		// Lets the writer output URIs that do not strictly validate instead of failing.
		rdfWriter.setProperty("allowBadURIs", "true");
		String jenaUrl = this.getResourceURL();
		
		if (jenaUrl == null)
			jenaUrl = "http://emptyAboutUrlWorkaround";
			
		// The resource URL, or the placeholder, is passed as the base URI for relative output.
		String content = RDFWriterUtil.serializeModelToString(rdfWriter, resourceModel, jenaUrl);
		
		
		content = content.replace(jenaUrl,"");						
		
		return content;
	}

	public void setOwningContext(String owningContext) {
		this.owningContext = owningContext;
	}
	
	public String getOwningContext() {
		return owningContext;
	}

	public ChangeLogSource getChangeLogSource() {
		return changeLogSource;
	}
	
}
