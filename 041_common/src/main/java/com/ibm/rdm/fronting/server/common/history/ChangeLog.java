/*
 * Models a change log: header fields such as contributor, timestamp, origin, audit id, owning
 * context and artifact URIs, plus a list of ChangeEntry objects. getModel builds a Jena model
 * holding one resource of changeLogType that carries the header properties, with one blank node
 * per entry. getXmlString serializes that model as abbreviated RDF/XML. deserialize goes the other
 * way, reading a resource into the fields and replacing the artifact and entry lists. resourceUrl,
 * set only through setResourceURL, decides the URI of the written change-log resource, while
 * deserialize stores the URI it reads in changeID.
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
 * 
 * POJO model for the change log
 * 
 *
 */
public class ChangeLog {

	/**
	 * getModel writes toString(), which is the constant name such as ProjectTemplate rather than
	 * "Project Template", and deserialize reads it back with valueOf, so the text from getName
	 * never appears in the stored form.
	 */
	public enum OriginatedFrom {
		ProjectTemplate("Project Template"), Migration("Migration"), OSLC("OSLC"), Client(
				"Client"), Import("Import");
		private String name;

		private OriginatedFrom(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * getChangeEntries returns this list itself, so entries added to the returned list appear in
	 * the model that getModel builds.
	 */
	private List<ChangeEntry> changeEntries;
	private String contributor;
	/**
	 * Kept as text and written by getModel as an xsd:dateTime literal without any check of its
	 * format.
	 */
	private String modified;
	private OriginatedFrom originatedFrom;
	private String auditID;
	private String changeID;
	private String resourceUrl;
	private String owningContext;

	/**
	 * getArtifactList also returns this list itself. deserialize replaces it with a new list, so
	 * references obtained earlier stop tracking the change log.
	 */
	private List<String> artifactList = new ArrayList<String>();

	/**
	 * Creates an empty changelog
	 */
	public ChangeLog() {
		changeEntries = new ArrayList<ChangeEntry>();
	}

	/**
	 * @return the changeEntries
	 */
	public List<ChangeEntry> getChangeEntries() {
		return changeEntries;
	}

	/**
	 * @return the artifact list
	 */
	public List<String> getArtifactList() {
		return artifactList;
	}

	/**
	 * Adds an artifact to the changelog artifact list
	 * 
	 * @param artifact
	 */
	public void addArtifact(String artifact) {
		artifactList.add(artifact);
	}

	/**
	 * 
	 * @return Contributing user URI.
	 */
	public String getContributor() {
		return contributor;
	}

	/**
	 * @param contributor
	 *            Contributing User URI as a string.
	 */
	public void setContributor(String contributor) {
		this.contributor = contributor;
	}

	/**
	 * 
	 * @return W3C iso:8601:2004 format time stamp
	 */
	public String getModified() {
		return modified;
	}

	/**
	 * 
	 * @param modified
	 *            -- time stamp of change, W3C iso:8601:2004 format
	 */
	public void setModified(String modified) {
		this.modified = modified;
	}

	/**
	 * 
	 * @return The type of change that prompted the history entry.
	 */
	public OriginatedFrom getOriginatedFrom() {
		return originatedFrom;
	}

	/**
	 * @param originatedFrom
	 *            The type of change that prompted the history entry.
	 */
	public void setOriginatedFrom(OriginatedFrom originatedFrom) {
		this.originatedFrom = originatedFrom;
	}

	/**
	 * 
	 * @return audit id allowing grouping of change log entries.
	 */
	public String getAuditID() {
		return auditID;
	}

	/**
	 * @param auditID
	 *            Set the id used to group change log entries.
	 */
	public void setAuditID(String auditID) {
		this.auditID = auditID;
	}

	/**
	 * 
	 * @return change Log Identifier
	 */
	public String getChangeID() {
		return changeID;
	}

	/**
	 * @param changeID
	 *            Resource URL identifying the change log.
	 */
	public void setChangeID(String changeID) {
		this.changeID = changeID;
	}

	/**
	 * Returns a jena model containing the change log model.
	 * 
	 * @return Jena model representing this change log.
	 */
	public Model getModel() {

		Model rrmModel = RRMModel.initialiseRRMModel();

		// Without a resource URL, the change-log resource gets a fixed placeholder URI.
		// getXmlString removes that placeholder text from its output, so both methods must use the
		// same string.
		String fullResourceUrl = null;
		if (getResourceURL() != null) {
			fullResourceUrl = getResourceURL();
		} else {
			// placeholder about url; getXmlString strips it from the
			// serialized output
			fullResourceUrl = "http://emptyAboutUrlWorkaround";
		}

		Resource changeResource = rrmModel.createResource(fullResourceUrl,
				RRMHistory.changeLogType);

		/**
		 * 
		 * Get the artifact and create a resource definition for it.
		 */
		for (String artifact : artifactList) {
			changeResource.addProperty(RRMHistory.artifactProperty,
					rrmModel.createResource(artifact));
		}

		if (getOwningContext() != null) {
			changeResource.addProperty(RRMHistory.owningContext,
					rrmModel.createResource(getOwningContext()));
		}
		if (getContributor() != null) {
			changeResource.addProperty(RRMHistory.contributorProperty,
					rrmModel.createResource(getContributor()));
		}

		if (getModified() != null) {
			changeResource.addProperty(RRMHistory.modifiedProperty, getModified(),
					XSDDatatype.XSDdateTime);
		}

		if (getOriginatedFrom() != null) {
			changeResource.addProperty(RRMHistory.originatedFromProperty, getOriginatedFrom()
					.toString());
		}

		if (getAuditID() != null) {
			changeResource.addProperty(RRMHistory.auditIdProperty, getAuditID());
		}

		/**
		 * adds each individual change entry to the change log resource.
		 */
		for (ChangeEntry changeEntry : getChangeEntries()) {
			// Each entry gets a fresh blank node linked through changeEntryProperty. Being plain
			// property values, the entries keep no order in the model.
			Resource changeEntryResource = rrmModel.createResource();
			changeResource
					.addProperty(RRMHistory.changeEntryProperty, changeEntryResource);

			if (changeEntry.getIdentifier() != null) {
				changeEntryResource.addProperty(DCTerms.identifier, rrmModel.createResource(changeEntry.getIdentifier()));
			}

			if (changeEntry.getChangeEvent() != null) {
				changeEntryResource.addProperty(RRMHistory.changeEventProperty, changeEntry
						.getChangeEvent().toString());
			}

			if (changeEntry.getChangeType()!= null) {
				changeEntryResource.addProperty(RRMHistory.changeEventTypeProperty, changeEntry
						.getChangeType().toString());
			}
			if (changeEntry.getSourceUri() != null) {
				changeEntryResource.addProperty(RRMHistory.sourceUriProperty, rrmModel
						.createResource(changeEntry.getSourceUri()));
			}
			if (changeEntry.getPreviousSourceUri() != null) {
				changeEntryResource.addProperty(RRMHistory.previousSourceUriProperty, rrmModel
						.createResource(changeEntry.getPreviousSourceUri()));
			}
			if (changeEntry.getRendererUri() != null) {
				changeEntryResource.addProperty(RRMHistory.rendererUriProperty, rrmModel
						.createResource(changeEntry.getRendererUri()));
			}

			if (changeEntry.getRdfSubject() != null) {
				changeEntryResource.addProperty(RDF.subject, rrmModel
						.createResource(changeEntry.getRdfSubject()));
			}
			if (changeEntry.getRdfObject() != null) {
				changeEntryResource.addProperty(RDF.object, rrmModel
						.createResource(changeEntry.getRdfObject()));
			}
			// The subject node is created only when a resource or a title exists, and the title is
			// written as DCTerms.title.
			if (changeEntry.getChangeSubjectResource() != null || changeEntry.getChangeSubjectTitle() != null) {
				Resource changeSubjectResource = rrmModel.createResource();
				changeEntryResource.addProperty(RRMHistory.changeSubjectProperty,
						changeSubjectResource);
				if (changeEntry.getChangeSubjectResource() != null) {
					changeSubjectResource.addProperty(RRMHistory.resourceProperty,
							rrmModel.createResource(changeEntry
									.getChangeSubjectResource()));
				}
				if (changeEntry.getChangeSubjectTitle() != null) {
					changeSubjectResource.addProperty(DCTerms.title, changeEntry
							.getChangeSubjectTitle());
				}
			}

			// The value node is created when any of its three parts exists. For example, with
			// valueResource null and the list [a, b], getValueResource returns a, so both a and b
			// are written as RDF.value resources. With valueResource u and an empty list, the list
			// getter yields [u].
			if (changeEntry.getValue() != null || changeEntry.getValueResource() != null || changeEntry.getValueTitle() !=null) {
				Resource valueResource = rrmModel.createResource();
				changeEntryResource.addProperty(RRMHistory.valueProperty, valueResource);
				if (changeEntry.getValueResource() != null) {
					for(String val: changeEntry.getValueResourceList()){
						valueResource.addProperty(RDF.value, rrmModel
								.createResource(val));
					}
				}
				if (changeEntry.getValueTitle() != null) {
					valueResource.addProperty(DCTerms.title, changeEntry
							.getValueTitle());
				}
				// A literal value is added as one more RDF.value next to any resource values. It
				// is typed when a datatype is set, and plain otherwise.
				if (changeEntry.getValue() != null) {
					if (changeEntry.getValueDataType() != null) {
						valueResource.addProperty(RDF.value, changeEntry.getValue(),
								changeEntry.getValueDataType());
					} else {
						valueResource.addProperty(RDF.value, changeEntry.getValue());
					}
				}
			}

			// The previous value follows the same rules as the value block above, using the
			// previous-value getters.
			if (changeEntry.getPreviousValue() != null
					|| changeEntry.getPreviousValueResource() != null 
					|| changeEntry.getPreviousValueTitle() != null) {
				Resource valueResource = rrmModel.createResource();
				changeEntryResource.addProperty(RRMHistory.previousValueProperty,
						valueResource);
				if (changeEntry.getPreviousValueResource() != null) {
					for(String prevValue: changeEntry.getPreviousValueResourceList()){
						valueResource
						.addProperty(RDF.value, rrmModel.createResource(prevValue));
					}
				}
				if (changeEntry.getPreviousValueTitle() != null) {
					valueResource.addProperty(DCTerms.title, changeEntry
							.getPreviousValueTitle());
				}
				if (changeEntry.getPreviousValue() != null) {
					if (changeEntry.getPreviousValueDataType() != null) {
						valueResource.addProperty(RDF.value, changeEntry
								.getPreviousValue(), changeEntry
								.getPreviousValueDataType());
					} else {
						valueResource.addProperty(RDF.value, changeEntry
								.getPreviousValue());
					}
				}
			}

		}
		return rrmModel;
	}

	/**
	 * Takes changeID from the resource URI, which is null for a blank node. Header fields are
	 * overwritten only when their property is present, while the artifact and entry lists are
	 * always replaced by new lists, discarding earlier content. resourceUrl is not set here.
	 */
	public void deserialize(Resource changeLog) {
		this.changeID = changeLog.getURI();

		Statement prop;
		prop = changeLog.getProperty(RRMHistory.originatedFromProperty);
		
		if(prop!=null) {
			// valueOf throws IllegalArgumentException for text that is not a constant name, and
			// that ends the whole deserialize call.
			this.originatedFrom = OriginatedFrom.valueOf(prop.getString());
		}

		prop = changeLog.getProperty(RRMHistory.auditIdProperty);
		if(prop!=null) {
			this.auditID = prop.getString();
		}

		prop = changeLog.getProperty(RRMHistory.modifiedProperty);
		if(prop!=null) {
			// getString returns the literal's lexical form, so the xsd:dateTime that getModel
			// writes comes back as the same text.
			this.modified = prop.getString();
		}

		prop = changeLog.getProperty(RRMHistory.contributorProperty);
		if(prop!=null) {
			this.contributor = prop.getResource().getURI();
		}
		
		prop = changeLog.getProperty(RRMHistory.owningContext);
		if(prop!=null) {
			// The owning context is read as a resource URI, matching how getModel writes it.
			this.owningContext = prop.getResource().getURI();
		}

		StmtIterator listProperties = changeLog.listProperties(RRMHistory.artifactProperty);
		this.artifactList = new ArrayList<String>();

		while(listProperties.hasNext()) {
			this.artifactList.add(listProperties.next().getResource().getURI());
		}
		
		listProperties = changeLog.listProperties(RRMHistory.changeEntryProperty);

		this.changeEntries = new ArrayList<ChangeEntry>();


		while(listProperties.hasNext()) {
			// Each entry resource is read by ChangeEntry.deserialize into a new entry object.
			ChangeEntry changeEntry = new ChangeEntry();
			changeEntry.deserialize(listProperties.next().getResource());
			this.changeEntries.add(changeEntry);
		}

	}

	/**
	 * Read only by getModel and getXmlString when choosing the URI of the written resource.
	 */
	private String getResourceURL() {
		return resourceUrl;
	}

	public void setResourceURL(String url) {
		resourceUrl = url;
	}

	/**
	 * Builds a fresh model on every call, so changes made to the fields are always reflected.
	 */
	public String getXmlString() {
		Model resourceModel = getModel();
		RDFWriter rdfWriter = resourceModel.getWriter("RDF/XML-ABBREV");
		// relativeURIs lists which URI forms the writer may express relative to the base URL
		// passed below.
		rdfWriter.setProperty("relativeURIs",
				"same-document, absolute, relative, parent, grandparent");
		// Makes the writer accept URIs that fail its checks instead of rejecting them.
		rdfWriter.setProperty("allowBadURIs", "true");

		String jenaUrl = getResourceURL();
		// Must match the placeholder in getModel; otherwise the replace step below would not find
		// the URI used for the change-log resource.
		if (jenaUrl == null) {
			jenaUrl = "http://emptyAboutUrlWorkaround";
		}

		String content = RDFWriterUtil.serializeModelToString(rdfWriter,
				resourceModel, jenaUrl);
		// Every occurrence of the base URL text is removed, leaving the change-log resource with
		// an empty reference in the output.
		content = content.replace(jenaUrl, "");

		return content;
	}

	public void setOwningContext(String owningContextUri) {
		this.owningContext=owningContextUri;
	}

	public String getOwningContext() {
		return owningContext;
	}

}
