/*
 * Records the progress of applying a project template to a project: the project, a state URI, and
 * a current and total count. getResourceModel turns these into one RDF resource typed as a
 * template status, with its subject being the status URL or a fixed fallback. deserialize reads
 * that same resource back, and the stream constructor relies on it.
 */
package com.ibm.rdm.fronting.server.common.projecttemplates;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.StringWriter;

/**
 * Resource created when applying project template to a project
 */
public class ProjectTemplateStatus {

	private String statusUrl;

	private String projectUrl;

	private String state;

	private int current;

	private int total;

	/**
	 * statusUrl must be assigned before deserialize runs, because deserialize uses it to choose
	 * which subject to read.
	 */
	public ProjectTemplateStatus(InputStream projectTemplateContents, String statusUrl) {
		this.statusUrl = statusUrl;
		deserialize(projectTemplateContents);
	}

	public ProjectTemplateStatus(String statusUrl, String projectUrl, String state, int current, int total) {
		this.statusUrl = statusUrl;
		this.projectUrl = projectUrl;
		this.state = state;
		this.current = current;
		this.total = total;
	}

	/**
	 * Copy constructor.
	 * 
	 * @param projectTemplateStatus
	 */
	public ProjectTemplateStatus(ProjectTemplateStatus projectTemplateStatus) {
		// Copies all five fields, and the two objects then evolve independently.
		this(projectTemplateStatus.statusUrl, projectTemplateStatus.projectUrl, projectTemplateStatus.state, projectTemplateStatus.current, projectTemplateStatus.total);
	}

	public String getProjectUrl() {
		return projectUrl;
	}

	public void setProjectUrl(String projectUrl) {
		this.projectUrl = projectUrl;
	}

	public String getXmlString(RDFWriter rdfWriter) {
		Model rrmModel = getResourceModel();
		try {
			StringWriter sw = new StringWriter();
			BufferedWriter writer = new BufferedWriter(sw);
			// Writes with an empty base URI. Closing the buffered writer flushes it, which is
			// needed before the StringWriter holds the full text.
			rdfWriter.write(rrmModel, writer, ""); //$NON-NLS-1$
			writer.close();
			return sw.toString();
		} catch (Exception e) {
			// Any serialization failure is rethrown unchecked, with a localized message and the
			// original cause.
			throw new RuntimeException(CommonMessages.ProjectTemplateStatus_Error_Serializing_Model, e);
		}
	}

	public Model getResourceModel() {
		Model rrmModel = RRMModel.initialiseRRMModel();
		String url = statusUrl;
		if (statusUrl == null) {
			url = "http://emptyAboutUrlWorkaround"; //$NON-NLS-1$
		}
		Resource projectTemplateResource = rrmModel.createResource(url, RRMProjectTemplates.projectTemplateStatusType);
		projectTemplateResource.addProperty(RRMProjectTemplates.projectProperty, rrmModel.createResource(projectUrl));
		// The state is stored as a resource, so it must be a URI string; deserialize reads it back
		// with getURI.
		projectTemplateResource.addProperty(RRMProjectTemplates.statusName, rrmModel.createResource(state));
		// The counts are written as typed integers; for example, current 3 and total 10 become
		// "3"^^xsd:int and "10"^^xsd:int.
		projectTemplateResource.addProperty(RRMProjectTemplates.statusCurrent, String.valueOf(current), XSDDatatype.XSDint);
		projectTemplateResource.addProperty(RRMProjectTemplates.statusTotal, String.valueOf(total), XSDDatatype.XSDint);
		return rrmModel;
	}

	public void deserialize(InputStream projectTemplateContents) {
		Model rrmModel = RRMModel.initialiseRRMModel();
		// Read without a base URI, so the subject is found only when the document's rdf:about
		// matches statusUrl, or the fallback URL when statusUrl is null.
		rrmModel.read(projectTemplateContents, null, null);
		String url = statusUrl;
		if (statusUrl == null) {
			url = "http://emptyAboutUrlWorkaround"; //$NON-NLS-1$
		}
		Resource resource = rrmModel.getResource(url);
		Statement prop = rrmModel.getProperty(resource, RRMProjectTemplates.projectProperty);
		if (prop != null) {
			// Uses the object node's string form; properties missing from the document leave their
			// fields at their previous values.
			setProjectUrl(prop.getObject().toString());
		}

		prop = rrmModel.getProperty(resource, RRMProjectTemplates.statusName);
		if (prop != null) {
			state = prop.getObject().asNode().getURI();
		}
		prop = rrmModel.getProperty(resource, RRMProjectTemplates.statusCurrent);
		if (prop != null) {
			current = prop.getInt();
		}
		prop = rrmModel.getProperty(resource, RRMProjectTemplates.statusTotal);
		if (prop != null) {
			total = prop.getInt();
		}
	}

	public String getState() {
		return state;
	}

	public int getCurrent() {
		return current;
	}

	public int getTotal() {
		return total;
	}
}
