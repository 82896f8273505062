package com.ibm.rdm.fronting.server.common.types;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;

import java.util.ArrayList;
import java.util.List;

/**
 * An attribute definition built in code. getModel writes it as an RRM AttributeDefinition resource
 * with its range, flags, titles, default values and audit values.
 */
public class AttributeDefinition extends BaseType {

	/**
	 * Empty unless set. getModel uses it as the URI of the resource.
	 */
	private String url = ""; 
	private String title;
	private String description;
	private String range;
	private boolean mandatory;
	private boolean multiValued;
	/**
	 * Kept in insertion order, and duplicates are allowed; getDefaultValue returns the first
	 * entry.
	 */
	private List<DefaultValue> defaultValues = new ArrayList<DefaultValue>();
	private String sameAs;

	/**
	 * One default value: a literal with an optional XSD datatype, or a resource URI when
	 * isResource is set.
	 */
	public static class DefaultValue {
		public final String value;
		public final XSDDatatype xsdDataType;
		/**
		 * Unlike value and datatype, this can change after construction; setting it makes getModel
		 * write the value as a resource.
		 */
		public boolean isResource = false;

		public DefaultValue(String value, XSDDatatype xsdDataType) {
			this.value = value;
			this.xsdDataType = xsdDataType;
		}
	}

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

	public void setRange(String range) {
		this.range = range;
	}

	/**
	 * @return the range
	 */
	public String getRange() {
		return range;
	}

	/**
	 * @param mandatory the mandatory to set
	 */
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	/**
	 * @return the mandatory
	 */
	public boolean isMandatory() {
		return mandatory;
	}

	public void setMultiValued(boolean multiValued) {
		this.multiValued = multiValued;
	}
	
	public boolean isMultiValued() {
		return multiValued;
	}

	/**
	 * Replaces all default values with this one.
	 */
	public void setDefaultValue(String defaultValue) {
		defaultValues.clear();
		// A null argument still stores one entry with a null value, and getModel skips that entry.
		addDefaultValues(defaultValue);
	}

	/**
	 * Adds the default value (it does not replace the ones already set).
	 */
	public void setDefaultValue(DefaultValue defaultValue) {
		defaultValues.add(defaultValue);
	}

	public void addDefaultValues(String... defaultValues) {
		for (String defaultValue : defaultValues) {
			this.defaultValues.add(new DefaultValue(defaultValue, null));
		}
	}

	public void clearDefaultValues() {
		defaultValues.clear();
	}

	/**
	 * The first default value; null when there is none.
	 */
	public DefaultValue getDefaultValue() {
		return defaultValues.isEmpty() ? null : defaultValues.get(0);
	}

	public List<DefaultValue> getDefaultValues() {
		// The live list: changes made through it show up in the next getModel call.
		return defaultValues;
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
	
	public Model getModel() {
		// Each call builds a new model from the current field values, so changes made after the
		// call need another call.
		Model rdfModel = RRMType.initialiseRRMModel();

		// The range is always written as a resource, even when null. Both flags are always written
		// as xsd:boolean literals, "true" or "false".
		Resource attributeType = rdfModel
				.createResource(url, RRMType.RmType.AttributeDefinition.getResource()).
				 addProperty(RRMType.range, rdfModel.createResource(range)).
				 addProperty(RRMType.mandatory, String.valueOf(mandatory), XSDDatatype.XSDboolean).
				 addProperty(RRMType.multiValued, String.valueOf(multiValued), XSDDatatype.XSDboolean);
		addAuditProperties(attributeType);

		if (title != null) {
			attributeType.addProperty(RRMType.title, title);
		}
		if (description != null) {
			attributeType.addProperty(RRMType.description, description);
		}
		// Each default value is a blank node carrying rdf:value: a resource for http and https URIs
		// and values marked as resources, else a literal (typed when a datatype is given).
		for (DefaultValue defaultValue : defaultValues) {
			// Null entries and entries with a null value are skipped, not written.
			if (defaultValue == null || defaultValue.value == null) {
				continue;
			}
			if (defaultValue.value.startsWith("http://") || defaultValue.value.startsWith("https://") || defaultValue.isResource) {
				attributeType.addProperty(RRMType.defaultValue, rdfModel
					.createResource().addProperty(RDF.value, rdfModel.createResource(defaultValue.value)));
			} else if (defaultValue.xsdDataType == null) {
				attributeType.addProperty(RRMType.defaultValue, rdfModel
					.createResource().addProperty(RDF.value, defaultValue.value));
			} else {
				attributeType.addProperty(RRMType.defaultValue, rdfModel
					.createResource().addProperty(RDF.value, defaultValue.value, defaultValue.xsdDataType));
			}
		}
		if (sameAs != null) {
			attributeType.addProperty(OWL.sameAs, rdfModel.createResource(sameAs));
		}

		return rdfModel;
	}
}
