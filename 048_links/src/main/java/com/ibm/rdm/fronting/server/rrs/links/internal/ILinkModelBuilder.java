package com.ibm.rdm.fronting.server.rrs.links.internal;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.Map;

/**
 * Generate an RRS link model with the appropriate set of RdfXml, a relative link URL, 
 * a source and destination resource URLs, and/or an associated attribute definition URL and an attribute value.
 */
public interface ILinkModelBuilder {
   

   
	/**
	 * Build a link model with the given relative link URL.
	 * @param linkUrl The relative URL of the link to be created, 
	 * assumed to be of the form <link-service-url>/<guid-or-id-of-link> 
	 * @return A {@link Model} with the resource identified by linkUrl.
	 */
	Model buildEmptyLinkModel(String linkUrl);

	/**
	 * Build a link model with the given relative link URL, source URL, destination URL, link definition URL, and attribute set.
	 * @param linkUrl The relative URL of the link to be created, 
	 * assumed to be of the form <link-service-url>/<guid-or-id-of-link> 
	 * (may be <code>null</code> in which case the placeholder URL will be used instead)
	 * @param sourceUrl The relative URL of the source resource in the link, 
	 * not null
	 * @param destUrl The relative URL of the destination resource in the link, 
	 * not null
	 * @param linkDefUrl The relative URL of the link definition or relationship for the link, 
	 * not null
	 * @param attributes The attributes assigned to this link 
	 * (may be null or an empty {@link Map} when there are no such attributes)
	 * @param subjectElementId A String uniquely identifying the element within the drop-zone that links are being created from (may be null)
	 * @param subjectElementLabel A human-readable String describing the element within the drop-zone that links are being created from (may be null)
	 * @return A {@link Model} with the defined resource.
	 */
	Model buildLinkModel(String linkUrl, String sourceUrl, String destUrl, String linkDefUrl, Map<String,String> attributes, String subjectElementId, String subjectElementLabel);
	/**
	 * Build an RdfXml representation of a link model with the given source URL, and a destination URL.
	 * Will use a relative URL to a placeholder resource in place of the link URL.
	 * @param sourceUrl The relative URL of the source - not null
	 * @param destUrl The relative URL of the destination - not null
	 * @param linkDefUrl The relative URL of the link definition or relationship for the link, 
	 * not null
	 * @param attributes The attributes assigned to this link 
	 * (may be null or an empty {@link Map} when there are no such attributes)
	 * @param subjectElementId A String uniquely identifying the element within the drop-zone that links are being created from (may be null)
	 * @param subjectElementLabel A human-readable String describing the element within the drop-zone that links are being created from (may be null)
	 * @return a byte array of RdfXml model.
	 */
	byte[] buildLinkModelAsBytes(String sourceUrl, String destUrl, String linkDefUrl, Map<String,String> attributes, String subjectElementId, String subjectElementLabel);
	/**
	 * Build an RdfXml representation of a link model with the given relative link URL, source URL, and destination URL. 
	 * @param linkUrl The relative URL of the link to be created, (may be <code>null</code>)
	 * @param sourceUrl The relative URL of the source -  not null
	 * @param destUrl The relative URL of the destination, - not null
	 * @param linkDefUrl The relative URL of the link definition or relationship for the link, 
	 * not null
	 * @param attributes The attributes assigned to this link 
	 * (may be null or an empty {@link Map} when there are no such attributes)
	 * @param subjectElementId A String uniquely identifying the element within the drop-zone that links are being created from (may be null)
	 * @param subjectElementLabel A human-readable String describing the element within the drop-zone that links are being created from (may be null)
	 * @return a byte array of RdfXml model.
	 */
	byte[] buildLinkModelAsBytes(String linkUrl, String sourceUrl, String destUrl, String linkDefUrl, Map<String,String> attributes, String subjectElementId, String subjectElementLabel);
	
   /**
    * Write the provided {@link Model} into an RdfXml representation.
	 * @param linkUrl The relative URL of the link to be created, 
	 * assumed to be of the form <link-service-url>/<guid-or-id-of-link> 
	 * (may be <code>null</code> in which case the placeholder URL will be used instead)
	 * @param model An RDF model
	 * @return The RDF/XML text that can be written to the wire.
    * 
    */
  byte[] getModelBytes(String linkUrl, Model model); 

  

	
}
