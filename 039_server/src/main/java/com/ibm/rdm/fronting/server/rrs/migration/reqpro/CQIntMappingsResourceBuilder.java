package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.FieldValue;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqTypeAttr;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the cqIntMappings.rdf model: one typed map resource linking to each requirement type's CQ
 * Int attribute definitions and each requirement's attribute values, serialized as RDF/XML-ABBREV.
 */
public class CQIntMappingsResourceBuilder {
	
	/* (non-javadoc)
	 * Add the Unresolved CQ Int attribute values of a requirement to the cqIntMappings.rdf resource
	 * and return the serialized model.
	 * 
	 *  @requirementUrl the requirement url (on which a CQ Int attribute was present)
	 *  @cqIntFieldVals list of cq int field value pairs (attribute ID maps to field value)
	 */
	public byte[] addCqIntAttrVals(String cqIntMappingsResUrl, Model cqIntMappingsResourceModel, String requirementUrl, List<FieldValue> cqIntFieldVals) throws Exception
	{
		/* get the CQIntMappings resource object from cqintmappingsresourcemodel */
		Resource mapResource = cqIntMappingsResourceModel.getResource(cqIntMappingsResUrl);		
		
		/* add cq int attribute value entry to the cqIntMappings.rdf model
		 */ 
		addCqIntAttrValueEntry(cqIntMappingsResourceModel, mapResource, requirementUrl, cqIntFieldVals);
		
		// serialize the model
		RDFWriter writer = getUpdateWriter(cqIntMappingsResourceModel);
		byte[] modelOut = RDFWriterUtil.serializeModelToUTF8(writer, cqIntMappingsResourceModel,
				cqIntMappingsResUrl);
		
		// This writes the whole model to standard output after the returned bytes are produced, so
		// it has no effect on the result.
		writer.write(cqIntMappingsResourceModel, System.out, cqIntMappingsResUrl);
		
		return modelOut;
	}

	/* (non-javadoc)
	 * Build the cqIntMappings.rdf resource holding the Unresolved CQ Int attribute definitions
	 * of each requirement type and return the serialized model.
	 * 
	 *  @cqIntAttrs the CQ Int attribute definitions keyed by requirement type url
	 */
	public byte[] buildCQIntResourceModel(String cqIntMappingsResUrl,  Map<String, List<ReqTypeAttr>> cqIntAttrs) throws Exception
	{
		/* create the cqIntMappingsResourceModel */
		Model cqIntMappingsResourceModel = RRS30.createModel();
		
		// createResource with the same URL as an existing resource yields the same node, so the
		// map resource is identified by its URL alone.
		Resource cqIntResource = cqIntMappingsResourceModel.createResource(cqIntMappingsResUrl);
		
		// The type URI is the RRS30 namespace plus "ReqproMigrationCqIntMappings"; other code may
		// find the map resource by this type.
		Resource reqProMigration = cqIntMappingsResourceModel.createResource(RRS30.getURI()+ "ReqproMigrationCqIntMappings");		
		cqIntResource.addProperty(RDF.type, reqProMigration);
		
		Set<String> reqTypesWithCqIntAttrs = cqIntAttrs.keySet();
				
		for(String reqTypeUrl : reqTypesWithCqIntAttrs)
		{				
			// A null list for a key would throw in the loop of addCqIntAttrDefEntry; an empty list
			// still links the type with no attribute entries.
			addCqIntAttrDefEntry(cqIntMappingsResourceModel, cqIntResource, reqTypeUrl, cqIntAttrs.get(reqTypeUrl));
		}
		
		// serialize the model
		RDFWriter writer = getUpdateWriter(cqIntMappingsResourceModel);
		return RDFWriterUtil.serializeModelToUTF8(writer, cqIntMappingsResourceModel,
				cqIntMappingsResUrl);
	}
	
	/**
	 * Each attribute definition becomes a resource named by its GUID, linked from the type
	 * resource and labeled; the type is then linked from the map resource.
	 */
	private void addCqIntAttrDefEntry(Model cqIntMappingsResourceModel, Resource mapResource, String reqTypeUrl, List<ReqTypeAttr> attrDefs)
	{		
		Resource reqTypeRes = cqIntMappingsResourceModel.createResource(reqTypeUrl);
				
		/* create the requirementTypeUrl property */
		
		Property reqTypeUrlProperty = cqIntMappingsResourceModel.createProperty(RRS30.NS, "requirementTypeUrl");
		
		for(ReqTypeAttr reqTypeAttr : attrDefs)
		{
			// The resource is keyed by GUID, so an attribute shared by two types is one node, and
			// its labels accumulate on that node.
			Resource attrDefRes  = cqIntMappingsResourceModel.createResource(reqTypeAttr.getGUID());
			Property attrDefProp = cqIntMappingsResourceModel.createProperty(RRS30.NS, "UnresCQIntAttr");
			reqTypeRes.addProperty(attrDefProp, attrDefRes);
			
			Property labelProp = cqIntMappingsResourceModel.createProperty(RRS30.NS, "UnresCQIntAttrLabel");
			attrDefRes.addLiteral(labelProp, reqTypeAttr.getLabel());			
		}
						
		// Adding a statement that already exists leaves the model unchanged, so repeating a type
		// URL only adds new attribute links.
		mapResource.addProperty(reqTypeUrlProperty, reqTypeRes);
	}
	
	/**
	 * Same shape as the definition entry, but keyed by requirement URL and holding field text
	 * under UnresCQIntAttrValue; calling it again for a requirement adds values rather than
	 * replacing them.
	 */
	private void addCqIntAttrValueEntry(Model cqIntMappingsResourceModel, Resource mapResource, String requirementUrl, List<FieldValue> attrVals)
	{		
		Resource requirementRes = cqIntMappingsResourceModel.createResource(requirementUrl);
		
		/* create the requirementUrl property */
		
		Property requirementUrlProperty = cqIntMappingsResourceModel.createProperty(RRS30.NS, "requirementUrl");
		
		for(FieldValue reqAttrVal : attrVals)
		{
			Resource attrValRes  = cqIntMappingsResourceModel.createResource(reqAttrVal.getGUID());
			Property attrValProp = cqIntMappingsResourceModel.createProperty(RRS30.NS, "UnresCQIntAttr");
			requirementRes.addProperty(attrValProp, attrValRes);
			
			Property cqIntFieldValueProp = cqIntMappingsResourceModel.createProperty(RRS30.NS, "UnresCQIntAttrValue");
			attrValRes.addLiteral(cqIntFieldValueProp, reqAttrVal.getText());	
		}
						
		mapResource.addProperty(requirementUrlProperty, requirementRes);
	}
	
	private RDFWriter getUpdateWriter(Model model)
	{
		RDFWriter w = model.getWriter("RDF/XML-ABBREV");
		// "same-document" makes URIs relative only for same-document references, such as fragments
		// of the base URL passed to serialization.
		w.setProperty("relativeURIs", "same-document");
		return w;
	}
}
