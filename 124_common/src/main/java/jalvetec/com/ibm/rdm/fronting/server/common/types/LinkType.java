/*
 * Holds one link type and renders it as an RDF model about the resource at url, with an optional
 * title, description and owl:sameAs and any number of hasAttribute references. getModel() is a
 * shorthand for getModel(true). Passing false leaves out the creator, created, contributor and
 * modified values inherited from BaseType. Each call builds a fresh model.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.types;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMType;

public class LinkType extends BaseType {

	private String url = ""; 
	private String title;
	private String description;
	/**
	 * Attribute definition URLs in the order they were added; each becomes one hasAttribute
	 * statement pointing at a resource.
	 */
	private List<String> hasAttributes = new ArrayList<String>();
	private String sameAs;

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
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
		// Appends rather than replaces. Duplicates are kept in the list but collapse into one
		// statement in the model, since a model holds each statement once.
		this.hasAttributes.addAll(Arrays.asList(hasAttributes));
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
		return getModel(true);
	}

	public Model getModel(boolean returnSystemProperties) {
		Model rdfModel = RRMType.initialiseRRMModel();

		Resource linkType = rdfModel
				.createResource(url, RRMType.RmType.LinkType.getResource());
		
		// Only this flag decides whether the four system values appear; the rest of the model is
		// the same either way.
		if (returnSystemProperties) {
			linkType.addProperty(DC.creator, creator).addProperty(DCTerms.created, created).
				 addProperty(DC.contributor, contributor).addProperty(DCTerms.modified, modified);
		}

		if (title != null) {
			linkType.addProperty(RRMType.title, title);
		}
		if (description != null) {
			linkType.addProperty(RRMType.description, description);
		}
		
		for (String hasAttribute : hasAttributes) {
			linkType.addProperty(RRMType.hasAttribute, rdfModel.createResource(hasAttribute));
		}
		
		if (sameAs != null) {
			linkType.addProperty(OWL.sameAs, rdfModel.createResource(sameAs));
		}

		return rdfModel;
	}

}
