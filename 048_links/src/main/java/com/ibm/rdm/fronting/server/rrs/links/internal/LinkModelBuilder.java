package com.ibm.rdm.fronting.server.rrs.links.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLinks;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Generate an RRS link model with the appropriate set of RdfXml, a relative link URL, a source and destination resource URL, and/or an associated attribute definition URL and an attribute value.
 */
public class LinkModelBuilder implements ILinkModelBuilder {

	/**
	 * Builds RRS link models and their RDF/XML. A link with no URL yet is named with a placeholder
	 * under the links service URL.
	 */
	private final String LINK_NAME_PLACEHOLDER = "LINK_NAME_PLACEHOLDER";
	private final String relativeUrlPlaceholder;	

	// Sample rdf/xml for an rrs link
	// <rdf:Description rdf:about="uuid-of-link">
	// <rdf:type rdf:resource="http://galbenia.net/xmlns/rdm/rrs/3.0/link" />
	// <rdf:subject rdf:resource="uuid-of-source" />
	// <rdf:object rdf:resource="uuid-of-dest" />
	// <rdf:predicate rdf:resource="internal-uuid-of-linktype" />
	// <rrs30:hasAttrVal>
	//    <rdf:Description>
	//      <rdf:value>A</rdf:value>
	//      <rrs30:hasAttrDef rdf:resource="internal-uuid-of-attr-def" />
	//    </rdf:Description>
	//  </rrs30:hasAttrVal>
	// </rdf:Description>
	
	private Map<String, String> attributes;

	public LinkModelBuilder(String rrsLinkServiceURL) {
		if (rrsLinkServiceURL == null) {
			throw new IllegalArgumentException("Argument rrsLinkServiceURL cannot be null.");
		}
		// ensure we have a '/' at the end of the service URL
		if (!rrsLinkServiceURL.endsWith("/")) {
			// A trailing slash is added first, so "…/links" and "…/links/" both give
			// "…/links/LINK_NAME_PLACEHOLDER".
			rrsLinkServiceURL = rrsLinkServiceURL + "/";
		}
		relativeUrlPlaceholder = rrsLinkServiceURL + LINK_NAME_PLACEHOLDER;		
	}
	public LinkModelBuilder(String rrsLinkServiceURL,
			Map<String, String> attrValuesMap) {
		this(rrsLinkServiceURL);
		this.attributes = attrValuesMap;
	}
	
	
	/**
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.links.internal.ILinkModelBuilder#buildEmptyLinkModel(String)
	 */
	public Model buildEmptyLinkModel(String linkUrl) {
		Model model =  RRS30.createModel();
		
		model.createResource( linkUrl, RRS30.linkClass);
		return model;
	}

	
	/**
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.links.internal.ILinkModelBuilder#buildLinkModel(String, String, String, String, Map, String, String)
	 */
	public Model buildLinkModel(String linkUrl, String sourceUrl, String destUrl, String linkDefUrl, Map<String, String> attributes, String subjectElementId, String subjectElementLabel) {
		
		// Falls back to the placeholder URL, so a null linkUrl always yields a named resource and
		// never a blank node.
		if ( linkUrl == null) {
			// if the URL is not specified, add a place holder linkModel resource to the model
			linkUrl = relativeUrlPlaceholder;
		}
		
        // create the model
        Model linkModel = RRS30.createModel();      
        
        Resource link = linkModel.createResource( linkUrl, RRS30.linkClass)
        		.addProperty( RDF.type, RRS30.linkClass)
        		.addProperty( RDF.subject, linkModel.createResource ( sourceUrl) )
        		.addProperty( RDF.object, linkModel.createResource( destUrl))
        		.addProperty( RDF.predicate, linkModel.createResource( linkDefUrl));
        
        // Per-call attributes replace the constructor map completely, and the two are never
        // merged. An empty map passed in suppresses the constructor map.
        if (attributes == null) {
            attributes = this.attributes;
        }
        if (attributes != null) {
	        for (String attrDefUrl : attributes.keySet()) {
	        	String attrValue = attributes.get(attrDefUrl);
	        	// Each attribute becomes its own blank node that holds the value and the attribute
	        	// definition, one hasAttrVal per map entry.
	        	link.addProperty(RRS30.hasAttrVal, linkModel.createResource()
	        			.addProperty(RDF.value, attrValue)
	        			.addProperty(RRS30.hasAttrDef, linkModel.createResource(attrDefUrl)));
	        }
        }
        if (subjectElementId != null) {
        	link.addProperty(RRMLinks.subjectElementId, subjectElementId);
        }
        if (subjectElementLabel != null) {
        	link.addProperty(RRMLinks.subjectElementLabel, subjectElementLabel);
        }
		return linkModel;        
	}


	/**
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.links.internal.ILinkModelBuilder#buildLinkModelAsBytes(String, String, String, Map, String, String)
	 */
	public byte[] buildLinkModelAsBytes(String sourceUrl, String destUrl, String linkDefUrl, Map<String,String> attributes, String subjectElementId, String subjectElementLabel) {
		return buildLinkModelAsBytes(null, sourceUrl, destUrl, linkDefUrl, attributes, subjectElementId, subjectElementLabel);
	}

	/**
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.links.internal.ILinkModelBuilder#buildLinkModelAsBytes(String, String, String, String, Map, String, String)
	 */
	public byte[] buildLinkModelAsBytes(String linkUrl, String sourceUrl, String destUrl, String linkDefUrl, Map<String,String> attributes, String subjectElementId, String subjectElementLabel) {

		// The same placeholder is used as both the resource URI and the write base, so the link is
		// serialized as the relative reference "LINK_NAME_PLACEHOLDER".
		String urlForWrite = computeRelativeUrl(linkUrl);
		// build the model
		Model linkModel = buildLinkModel(urlForWrite, sourceUrl, destUrl, linkDefUrl, attributes, subjectElementId, subjectElementLabel);
		return getModelBytes( linkUrl, linkModel);
	}
	
	public byte[] getModelBytes(String linkUrl, Model linkModel) {
		
		// The URL to be used as the base for the model being written
		String urlForWrite = computeRelativeUrl(linkUrl);
		
        // write it out to the stream
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        // Writing relative to the link's own URL lets the link URI shorten to a relative reference
        // in the output.
        linkModel.write(byteArrayOut, "RDF/XML-ABBREV", urlForWrite);
        return byteArrayOut.toByteArray();
	}
	
	/**
	 * If a link URL is provided, return it.  If not, generate a URL relative to the link service
	 * using a placeholder linkUri. 
	 */
	public String computeRelativeUrl(String givenLinkUrl) {
		
		// A null URL gets the placeholder, and any other value is returned as it was given.
		if (givenLinkUrl == null) {
			return relativeUrlPlaceholder;
		} else {
			return givenLinkUrl;
		}

	}

}
