package com.ibm.rdm.fronting.server.common.types;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.OWL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ibm.rdm.fronting.server.common.jena.core.RRMType;

/**
 * An object type: its attribute definitions, system attributes and display settings. getModel
 * writes it as an RRM ObjectType resource.
 */
public class ObjectType extends BaseType {

	private String url = ""; 
	private String title;
	private String description;
	/**
	 * Both lists keep insertion order and allow duplicates. An RDF model holds a set of
	 * statements, so a repeated URL ends up as one statement.
	 */
	private List<String> hasAttributes = new ArrayList<String>();
	private List<String> hasSystemAttributes = new ArrayList<String>();
	private String sameAs;
	private String icon;
	private String attributeOrdering;
	private String inCreationMenu;
	private String defaultFormat;
	private String identifier;
	/**
	 * False unless set. Only true adds an objectTypeRole statement.
	 */
	private boolean glossaryTerm;
	
	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}

	/**
	 * Adds a Vararg list of attributeDefinition URLs
	 * @param hasAttributes the attributes to add
	 */
	public void addHasAttributes(String... hasAttributes) {
		this.hasAttributes.addAll(Arrays.asList(hasAttributes));
	}

	/**
	 * Adds a Vararg list of system attributeDefinition URLs
	 * @param hasSystemAttributes the system attributes to add
	 */
	public void addHasSystemAttributes(String... hasSystemAttributes) {
		this.hasSystemAttributes.addAll(Arrays.asList(hasSystemAttributes));
	}

	/**
	 * @param sameAs the sameAs to set
	 */
	public void setSameAs(String sameAs) {
		this.sameAs = sameAs;
	}

	/**
	 * @return the sameAs
	 */
	public String getSameAs() {
		return sameAs;
	}
	
	/**
	 * @param icon the icon to set
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * @return the icon
	 */
	public String getIcon() {
		return icon;
	}
	public Model getModel() {
		// Each call builds a new model from the current fields. The url, which is empty by
		// default, is the subject.
		Model rdfModel = RRMType.initialiseRRMModel();

		Resource attributeType = rdfModel
				.createResource(url, RRMType.RmType.ObjectType.getResource());
		addAuditProperties(attributeType);
		// Unlike title and description, an empty identifier is left out as well as a null one.
		if (identifier != null && identifier.length() > 0) {
			attributeType.addProperty(DC.identifier, identifier);
		}

		if (title != null) {
			attributeType.addProperty(RRMType.title, title);
		}
		if (description != null) {
			attributeType.addProperty(RRMType.description, description);
		}
		
		for (String hasSysAttribute : hasSystemAttributes) {
			attributeType.addProperty(RRMType.hasSystemAttribute, rdfModel.createResource(hasSysAttribute));
		}
		
		// RDF statements have no order, so the model does not keep the order of hasAttributes.
		for (String hasAttribute : hasAttributes) {
			attributeType.addProperty(RRMType.hasAttribute, rdfModel.createResource(hasAttribute));
		}
		
		if (sameAs != null) {
			attributeType.addProperty(OWL.sameAs, rdfModel.createResource(sameAs));
		}

		if (attributeOrdering != null) {
			attributeType.addProperty(RRMType.attributeOrdering, attributeOrdering);
		}
		// icon and defaultFormat are written as resources, while attributeOrdering and
		// inCreationMenu are written as plain literals.
		if (icon != null) {
			attributeType.addProperty(RRMType.icon, rdfModel.createResource(icon));
		}
		if (inCreationMenu != null) {
			attributeType.addProperty(RRMType.inCreationMenu, inCreationMenu);
		}
		if (glossaryTerm) {
			attributeType.addProperty(RRMType.objectTypeRole, RRMType.objectTypeRolesGlossaryTerm);
		}
		if (defaultFormat != null) {
			attributeType.addProperty(RRMType.defaultFormat, rdfModel.createResource(defaultFormat));
		}
		
		return rdfModel;
	}

	/**
	 * Marks the type as the type of glossary terms (object type role GlossaryTerm).
	 */
	public void setGlossaryTerm(boolean glossaryTerm) {
		this.glossaryTerm = glossaryTerm;
	}

	public boolean isGlossaryTerm() {
		return glossaryTerm;
	}

	/**
	 * @param inCreationMenu the inCreationMenu to set
	 */
	public void setInCreationMenu(String inCreationMenu) {
		this.inCreationMenu = inCreationMenu;
	}

	/**
	 * @return the inCreationMenu
	 */
	public String getInCreationMenu() {
		return inCreationMenu;
	}

	/**
	 * @param defaultFormat the defaultFormat to set
	 */
	public void setDefaultFormat(String defaultFormat) {
		this.defaultFormat = defaultFormat;
	}

	/**
	 * @return the defaultFormat
	 */
	public String getDefaultFormat() {
		return defaultFormat;
	}

	/**
	 * @param attributeOrdering the attributeOrdering to set
	 */
	public void setAttributeOrdering(String attributeOrdering) {
		this.attributeOrdering = attributeOrdering;
	}

	/**
	 * @return the attributeOrdering
	 */
	public String getAttributeOrdering() {
		return attributeOrdering;
	}

	/**
	 * @param identifier the identifier to set
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * @return the identifier
	 */
	public String getIdentifier() {
		return identifier;
	}

}
