/*
 * Holds a project template's title, description, archive link, project link and a chosen subset of
 * content flags, and converts it to and from an RDF model. getResourceModel writes one template
 * resource with a true or false boolean for each of the eight valid content properties, and
 * getXmlString serializes that model. deserialize reads the same shape back, keyed on the resource
 * URL, and adds each property whose flag is true. Content changes go through addContent and
 * removeContent, which keep the list limited to validProperties.
 */
package com.ibm.rdm.fronting.server.common.projecttemplates;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Template containing content selection information.
 */
public class ProjectTemplate   {
	private String projectUrl;

	private String resourceUrl;

	private String title;

	private String description;

	private String archive;

	private List<Property> properties; 
	
	/**
	 * The fixed set of content properties a template may select; both serialization and parsing
	 * iterate it in this order.
	 */
	public static final Collection<Property> validProperties = Collections.unmodifiableCollection(Arrays.asList(RRMProjectTemplates.hasFolders, RRMProjectTemplates.hasTags, RRMProjectTemplates.hasRequirementTypes, RRMProjectTemplates.hasRequirements, RRMProjectTemplates.hasLinks, RRMProjectTemplates.hasLinkTypes, RRMProjectTemplates.hasTemplates, RRMProjectTemplates.hasViews));
	
	/**
	 * Filled once, in the static block below, with the URI of each valid property in the same
	 * order as validProperties.
	 */
	public static final List<String> validContentUris = new ArrayList<String>();
	
	// static initialiser block that populates the validContentUris list
	static {
		for (Property property : validProperties) {
			validContentUris.add(property.getURI());
		}
	}

	public ProjectTemplate() {
		properties = new ArrayList<Property>();
	}

	/**
	 * Serializes as abbreviated RDF/XML with relative URIs allowed. When no resource URL is set, a
	 * fixed fallback URL is used instead.
	 */
	public String getXmlString() {
		Model resourceModel = getResourceModel();
		RDFWriter rdfWriter = resourceModel.getWriter("RDF/XML-ABBREV"); //$NON-NLS-1$
		rdfWriter.setProperty("relativeURIs", "same-document, absolute, relative, parent, grandparent"); //$NON-NLS-1$ //$NON-NLS-2$
		rdfWriter.setProperty("allowBadURIs", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		final String aboutUrl = resourceUrl == null ? "http://emptyAboutUrlWorkaround" : resourceUrl; //$NON-NLS-1$
		String content = RDFWriterUtil.serializeModelToString(rdfWriter, resourceModel, aboutUrl);
		// Every occurrence of the subject URL is deleted from the text, so references to the
		// template itself come out empty. replaceAll treats aboutUrl as a regular expression.
		content = content.replaceAll(aboutUrl, ""); //$NON-NLS-1$
		return content;
	}

	public Model getResourceModel() {
		Model rrmModel = RRMModel.initialiseRRMModel();

		String resourceUrl = null;
		if (getResourceURL() != null) {
			resourceUrl = getResourceURL();
		} else {
			resourceUrl = "http://emptyAboutUrlWorkaround"; //$NON-NLS-1$
		}

		// The subject is the resource URL or, when that is null, the same fallback URL that
		// getXmlString removes.
		Resource projectTemplateResource = rrmModel.createResource(resourceUrl, RRMProjectTemplates.projectTemplateType);
		projectTemplateResource.addProperty(RRMModel.title, title);
		if (description != null)
			projectTemplateResource.addProperty(RRMModel.description, description);
		if (archive != null)
			projectTemplateResource.addProperty(RRMProjectTemplates.archive, rrmModel.createResource(archive));
		if (projectUrl != null)
			projectTemplateResource.addProperty(RRMProjectTemplates.projectProperty, rrmModel.createResource(projectUrl));

		// Every valid property is written, not only the selected ones. For example, after
		// addContent(hasTags), hasTags is written as "true"^^xsd:boolean and the other seven are
		// written as "false".
		for (com.hp.hpl.jena.rdf.model.Property property : ProjectTemplate.validProperties) {
			boolean contains = this.properties.contains(property);
			projectTemplateResource.addProperty(property, String.valueOf(contains), XSDDatatype.XSDboolean);
		}
		return rrmModel;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getArchive() {
		return archive;
	}

	public void setArchive(String archive) {
		this.archive = archive;
	}

	public String getResourceURL() {
		return resourceUrl;
	}

	public void setResourceURL(String URL) {
		this.resourceUrl = URL;
	}

	public String getProjectUrl() {
		return projectUrl;
	}

	public void setProjectUrl(String projectUrl) {
		this.projectUrl = projectUrl;
	}

	public void addContent(com.hp.hpl.jena.rdf.model.Property ... property) {
		for (com.hp.hpl.jena.rdf.model.Property p : property) {
			// Properties outside validProperties are ignored silently, and so are properties
			// already present, so repeated calls cannot create duplicates.
			if (validProperties.contains(p) && ! properties.contains(p)) {
				properties.add(p);
			}
		}
	}

	public void removeContent(com.hp.hpl.jena.rdf.model.Property ... property) {
		// Removes every occurrence of each given property; properties that are not present are
		// ignored.
		properties.removeAll(Arrays.asList(property));
	}
	
	/**
	 * Returns a new list, so adding or removing entries in it leaves the template unchanged.
	 */
	public List<com.hp.hpl.jena.rdf.model.Property> getContents() {
		List<com.hp.hpl.jena.rdf.model.Property> localProperties = new ArrayList<com.hp.hpl.jena.rdf.model.Property>();
		for (com.hp.hpl.jena.rdf.model.Property property : properties){
			localProperties.add(property);
		}
		return localProperties;
	}

	public void deserialize(InputStream projectTemplateContents) {
		Model rrmModel = RRMModel.initialiseRRMModel();
		// The resource URL serves as the base URI and then as the subject looked up below, so set
		// it before calling this method.
		rrmModel.read(projectTemplateContents, getResourceURL(), null);
		Resource resource = rrmModel.getResource(getResourceURL());
		Statement prop = rrmModel.getProperty(resource, RRMModel.title);
		if (prop != null) {
			setTitle(prop.getString());
		}
		prop = rrmModel.getProperty(resource, RRMModel.description);
		if (prop != null) {
			setDescription(prop.getString());
		}
		prop = rrmModel.getProperty(resource, RRMProjectTemplates.archive);
		if (prop != null) {
			// The archive and project values must be resource objects, since their URIs are read
			// from the node.
			setArchive(prop.getObject().asNode().getURI());
		}
		prop = rrmModel.getProperty(resource, RRMProjectTemplates.projectProperty);
		if (prop != null) {
			setProjectUrl(prop.getObject().asNode().getURI());
		}

		Iterator<com.hp.hpl.jena.rdf.model.Property> iterator = ProjectTemplate.validProperties.iterator();
		while (iterator.hasNext()) {
			com.hp.hpl.jena.rdf.model.Property property = iterator.next();
			prop = rrmModel.getProperty(resource, property);
			// Flags are appended to the current content list without clearing it, so content
			// already present stays.
			if (prop != null && "true".equals(String.valueOf(prop.getBoolean()))) { //$NON-NLS-1$
				properties.add(property);
			}
		}
	}
}
