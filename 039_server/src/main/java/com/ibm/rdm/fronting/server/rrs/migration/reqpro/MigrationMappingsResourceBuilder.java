/*
 * Keeps an RDF model that maps migrated projects to ReqPro data and returns it serialized. Each
 * entry gives the project URL resource a reqProProjGuid literal and a reqProProjName literal, and
 * links it from the mapping-file resource through the projUrl property. A new model is typed
 * ReqproMigration before its first entry, while the update and remove methods change a model the
 * caller passes in. Every public method serializes with getUpdateWriter against the mapping-file
 * URL as base, returns the UTF-8 bytes and also writes the same model to standard output.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;

import java.util.List;

public class MigrationMappingsResourceBuilder {

	/**
	 * Changes the caller's model in place. A Jena model is a set of triples, so repeating an
	 * identical entry adds nothing, but a different GUID or name for the same project URL adds a
	 * second value beside the old one.
	 */
	public byte[] updateModel(String projGuid,String projUrl,String reqProjName,String migrationMappingFileUrl,Model model) throws Exception{
	
		Resource reqproMigrationResource = model.getResource(migrationMappingFileUrl);
		
		addProjAndGuidMapEntry(model,reqproMigrationResource,projGuid,projUrl,reqProjName);
		
		RDFWriter w = getUpdateWriter(model);
		byte[] convertedModelToByte = RDFWriterUtil.serializeModelToUTF8(w,model,migrationMappingFileUrl);
		w.write(model, System.out, migrationMappingFileUrl);
		
		return convertedModelToByte;
	
	}
	
	/**
	 * Removes the statements whose subject is the project URL and the mapping's link to it, then
	 * serializes the result with the mapping file URL as base.
	 */
	public byte[] removeEntryFromModel(String projUrl,String migrationMappingFileUrl,Model model) throws Exception{
		Resource reqproMigrationResource = model.getResource(migrationMappingFileUrl);
		removeProjAndGuidMapEntry(model,reqproMigrationResource,projUrl); 
		RDFWriter w = getUpdateWriter(model);
		byte[] convertedModelToByte = RDFWriterUtil.serializeModelToUTF8(w,model,migrationMappingFileUrl);
		w.write(model, System.out, migrationMappingFileUrl);
		return convertedModelToByte;	
	}
	
	
	public byte[] buildReqProMigrationMappingsModel(String projGuid,String projUrl,String reqProjName,String migrationMappingFileUrl) throws Exception{
	
		Model model =RRS30.createModel();
		
		//create the resource
		Resource reqproMigrationResource = model.createResource(migrationMappingFileUrl);
	
		//add reqpro migration type
		Resource reqproMigrationTypeResURI = model.createResource(RRS30.getURI()+"ReqproMigration");
		
		reqproMigrationResource.addProperty(RDF.type, reqproMigrationTypeResURI);
		
		addProjAndGuidMapEntry(model,reqproMigrationResource,projGuid,projUrl,reqProjName);
		
		RDFWriter w = getUpdateWriter(model);
		
		byte[] convertedModelToByte = RDFWriterUtil.serializeModelToUTF8(w,model,migrationMappingFileUrl);
		
		w.write(model, System.out, migrationMappingFileUrl);
		return convertedModelToByte;

	}
	
	/**
	 * Worked example: project URL P, GUID G and name N add the triples (P reqProProjGuid "G"), (P
	 * reqProProjName "N") and (mappingFile projUrl P).
	 */
	private  void addProjAndGuidMapEntry(Model model,Resource reqproMigrationResource,String projGuid,String projUrl,String reqProjName){
		//add guid to project mapping
		Resource reqproMigrationGuidResURI = model.createResource(projUrl);
		Property reqprojGuidResPropURI = model.createProperty(RRS30.NS, "reqProProjGuid");
		reqproMigrationGuidResURI.addLiteral(reqprojGuidResPropURI, projGuid);
		Property reqprojNameResPropURI = model.createProperty(RRS30.NS, "reqProProjName");
		reqproMigrationGuidResURI.addLiteral(reqprojNameResPropURI, reqProjName);
		// This is the projUrl link property of the mapping resource, whatever the variable name
		// suggests.
		Property reqprojGuidResProp = model.createProperty(RRS30.NS,"projUrl"); 
		reqproMigrationResource.addProperty(reqprojGuidResProp,reqproMigrationGuidResURI);


	}
	
	
	private void removeProjAndGuidMapEntry(Model model,Resource reqproMigrationResource,String projUrl){
		// Statements are copied into a list first, so removing them inside the loop does not
		// change what is being iterated.
		List<Statement> listAllStatements = model.listStatements().toList();
		for(Statement st:listAllStatements){
			Resource subject = st.getSubject();
			String subjURI = subject.getURI();
			if(subjURI.equals(projUrl)){
				// Every matching statement is removed, and the projUrl link is removed below.
				model.remove(st);
			}
		}
		Property reqprojGuidResProp = model.createProperty(RRS30.NS,"projUrl");
		// All three parts are fixed, so only the single link triple goes; if it is absent the
		// model is unchanged.
		model.removeAll(reqproMigrationResource, reqprojGuidResProp, model.getResource(projUrl));
	}
	
	private RDFWriter getUpdateWriter(Model m) {
		// Abbreviated RDF/XML; with relativeURIs set to same-document, only references to the base
		// document itself are written relative and other URIs stay absolute.
		RDFWriter w = m.getWriter("RDF/XML-ABBREV");
		w.setProperty("relativeURIs", "same-document");
		return w;
	}
	
	
}
