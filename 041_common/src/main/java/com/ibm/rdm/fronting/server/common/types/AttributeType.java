package com.ibm.rdm.fronting.server.common.types;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.XSD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ibm.rdm.fronting.server.common.jena.core.RRMType;

/**
 * An attribute type: a value type plus an optional enumeration of list items. getModel writes it
 * as an RRM AttributeType resource.
 */
public class AttributeType extends BaseType {

	private String url = "";
	private String title;
	private String description;
	/**
	 * Written as the valueType property. It also chooses the datatype of the list item values
	 * through getXSDDatatype.
	 */
	private Resource valueType;
	private List<ListItem> listItems = new ArrayList<ListItem>();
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
	 * @param valueType the valueType to set
	 */
	public void setValueType(Resource valueType) {
		this.valueType = valueType;
	}

	/**
	 * @return the valueType
	 */
	public Resource getValueType() {
		return valueType;
	}

	/**
	 * Adds a Vararg list of ListItem items.
	 * @param listItems the listItems to add
	 */
	public void addListItems(ListItem... listItems) {
		this.listItems.addAll(Arrays.asList(listItems));
	}

	/**
	 * @return the listItems
	 */
	public List<ListItem> getListItems() {
		// The live list: items added through it are written by getModel.
		return listItems;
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
		Model rdfModel = RRMType.initialiseRRMModel();

		Resource attributeType = rdfModel
				.createResource(url, RRMType.RmType.AttributeType.getResource()).
				 addProperty(RRMType.valueType, valueType);
		addAuditProperties(attributeType);

		if (title != null) {
			attributeType.addProperty(RRMType.title, title);
		}
		if (description != null) {
			attributeType.addProperty(RRMType.description, description);
		}

		// With no list items, no enumEntries property is written at all.
		if (listItems.size() > 0) {
			Seq enumEntries = rdfModel.createSeq();
			// RDF sequence members are one indexed
			int entriesListIndex = 1; 
			// Looked up once for every entry. It is null when the value type is not one of the
			// types getXSDDatatype maps.
			XSDDatatype xsdDataType = getXSDDatatype(valueType);
			for (ListItem listItem : listItems) {
				// The entry URI is the type url, then '#', then the item id. For example, url "T"
				// with id "a" gives "T#a", so two items with equal ids become one resource.
				Resource enumEntry = rdfModel
						.createResource(
								url + "#" + listItem.getId())
						.addProperty(RDF.type, RRMType.enumEntry)
						.addProperty(RRMType.title, listItem.getTitle())
						.addProperty(RDF.value, listItem.getValue(), xsdDataType);
				// Members go in as rdf:_1, rdf:_2 and so on, following the order of listItems, so
				// the sequence keeps that order.
				rdfModel.add(enumEntries,
						RDF.li(entriesListIndex++), enumEntry);
			}
			attributeType.addProperty(RRMType.enumEntries, enumEntries);
		}

		if (sameAs != null) {
			attributeType.addProperty(OWL.sameAs, rdfModel.createResource(sameAs));
		}

		return rdfModel;
	}

	/**
	 * Maps a value type resource to its XSD datatype, or null if it is not known.
	 * 
	 * @param rdfType the value type resource
	 * @return the matching datatype, or null
	 */
	public static XSDDatatype getXSDDatatype(Resource rdfType) {
		// Matching is by resource equality. The well-known User attribute type maps to xsd:anyURI.
		if (XSD.xint.equals(rdfType))  return XSDDatatype.XSDint;
		if (XSD.xfloat.equals(rdfType)) return  XSDDatatype.XSDfloat;
		if (XSD.xboolean.equals(rdfType)) return  XSDDatatype.XSDboolean;
		if (XSD.date.equals(rdfType)) return  XSDDatatype.XSDdate;
		if (XSD.time.equals(rdfType)) return  XSDDatatype.XSDtime;
		if (XSD.dateTime.equals(rdfType)) return  XSDDatatype.XSDdateTime;
		if (XSD.xstring.equals(rdfType)) return  XSDDatatype.XSDstring;
		if (XSD.duration.equals(rdfType)) return  XSDDatatype.XSDduration;
		if (RRMType.WellKnownAttributeType.User.getResource().equals(rdfType)) return XSDDatatype.XSDanyURI;
		return null;
	}

}
