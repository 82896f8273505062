/*
 * Holds the settings of one attribute definition and turns them into an RDF model. Setters fill
 * the fields. getModel then reads them, together with the creator, created, contributor and
 * modified values inherited from BaseType, and writes them as statements about the resource at url
 * in a fresh model from RRMType.initialiseRRMModel. Each call builds a new model, so later setter
 * calls show only in models built after them.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.types;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;

import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMType;

public class AttributeDefinition extends BaseType {

	private String url = ""; 
	private String title;
	private String description;
	private String range;
	private boolean mandatory;
	private boolean multiValued;
	private String defaultValue;
	private String sameAs;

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

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public String getDefaultValue() {
		return defaultValue;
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
	 * Adds the type, the four inherited system values, the range and both flags on every call, and
	 * adds title, description, defaultValue and sameAs only when they are set. For example,
	 * mandatory true and multiValued false give the xsd:boolean literals "true" and "false".
	 */
	public Model getModel() {
		Model rdfModel = RRMType.initialiseRRMModel();

		Resource attributeType = rdfModel
				.createResource(url, RRMType.RmType.AttributeDefinition.getResource()).
				 addProperty(DC.creator, creator).addProperty(DCTerms.created, created).
				 addProperty(DC.contributor, contributor).addProperty(DCTerms.modified, modified).
				 addProperty(RRMType.range, rdfModel.createResource(range)).
				 addProperty(RRMType.mandatory, String.valueOf(mandatory), XSDDatatype.XSDboolean).
				 addProperty(RRMType.multiValued, String.valueOf(multiValued), XSDDatatype.XSDboolean);

		if (title != null) {
			attributeType.addProperty(RRMType.title, title);
		}
		if (description != null) {
			attributeType.addProperty(RRMType.description, description);
		}
		if (defaultValue != null) {
			if (defaultValue.startsWith("https://")) {
				attributeType.addProperty(RRMType.defaultValue, rdfModel
					.createResource().addProperty(RDF.value, rdfModel.createResource(defaultValue)));
			} else {
				attributeType.addProperty(RRMType.defaultValue, rdfModel
					.createResource().addProperty(RDF.value, defaultValue));
			}
		}
		if (sameAs != null) {
			// sameAs is always written as a resource, never as a literal.
			attributeType.addProperty(OWL.sameAs, rdfModel.createResource(sameAs));
		}

		return rdfModel;
	}
}
