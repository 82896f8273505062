package com.ibm.rdm.fronting.server.services.uid;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds, reads, validates and persists the URI-to-ReqIF-ID mappings used by ReqIF import and
 * export.
 */
public interface IAlternateIDService {

	/*
	 * obtains the mapping between references to URIs in the reqif content and associated ReqIF id attribute values for import
	 */
	public IAlternateIDImportMapping buildAlternateIDMappingForImport(String revisionId, InternalHttpExecutionContext context, boolean validateMapping) throws Exception;
	
	/*
	 * obtains the mapping between references to URIs in the reqif content and associated ReqIF id attribute values for export
	 */
	public IAlternateIDExportMapping buildAlternateIDMappingForExport(String revisionId, InternalHttpExecutionContext context) throws Exception;

	/*
	 * reads the id mapping resource for import.
	 * mappingUri is the resolved model resource
	 * mappingLookupUri is the mapping uri used for logging purposes
	 */
	public IAlternateIDImportMapping readIdMappingModelForImport(Model model, String etag, String mappingLookupUri,  String mappingUri, InternalHttpExecutionContext context, boolean validateMapping);


	/*
	 * reads the id mapping resource for import.
	 * doNothingOnException controls how failures while reading are handled
	 * mappingUri is the resolved model resource
	 * mappingLookupUri is the mapping uri used for logging purposes
	 */
	public IAlternateIDImportMapping readIdMappingModelForImport(Model model, String  etag, String mappingLookupUri, String mappingUri, InternalHttpExecutionContext context, boolean validateMapping, boolean doNothingOnException);

	/*
	 * reads the id mapping resource for export.
	 * idMappingUrl is the resolved model resource
	 * mappingLookupUri is the mapping uri used for logging purposes
	 */
	public IAlternateIDExportMapping readIdMappingModelForExport(Model model, String  etag, String mappingLookupUri, String idMappingUrl);

	/*
	 * validation errors are added to idErrors
	 */
	public void validateAlternateIDMapping(IAlternateIDMapping idMappingFRS, InternalHttpExecutionContext context, List<String> idErrors) throws Exception;
	
	/* 
	 * writes mapping
	 */
	public void persistAlternateIDMapping(IAlternateIDMapping mapping,  InternalHttpExecutionContext context) throws Exception;

	/**
	 * Maps each context to the location of its ID mapping file.
	 */
	public Map<String, String> getContextToMappingFileList(InternalHttpExecutionContext context) throws Exception;

	public IServiceResponse getMappingContext(InternalHttpExecutionContext context);

	public String getContextToIDMappingFrontingURI();

	/**
	 * Creates a mapping of the specified context model id to the respective ETag 
	 * @param model the model to read
	 * @param contextUri the context to which the model is related
	 * @return mapping of context as id and it's etag as value
	 */
	public HashMap<String,String> readContextToMappingLocationModel(Model model, String contextUri);

	/**
	 * wasReqif2 and baseUri shape the produced model. Failures are reported through
	 * doNothingOnFailure rather than being thrown.
	 */
	public Model createIDMappingRDF(IAlternateIDMapping resultMapping, IDoNothingInterface doNothingOnFailure, String baseUri, boolean wasReqif2);

	/**
	 * bestEffort controls whether problems while loading the mapping are tolerated.
	 */
	public IAlternateIDMapping getIdMapping(String mappingRevisionUri, String mappingLocation, InternalHttpExecutionContext context, boolean bestEffort)
			throws Exception;
	/**
	 * tolerateMissingPreviousText additionally allows mappings that lack the stored previous text.
	 */
	public IAlternateIDMapping getIdMapping(String mappingRevisionUri, String mappingLocation, InternalHttpExecutionContext context, boolean bestEffort, boolean tolerateMissingPreviousText)
			throws Exception;
	
}
