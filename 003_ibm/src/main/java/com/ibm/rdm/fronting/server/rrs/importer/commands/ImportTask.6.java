package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeType;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.requirements.Attribute.Type;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.core.nav.BookmarkParams;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.rrs.importer.FormatImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.IImporterHelper;
import com.ibm.rdm.fronting.server.rrs.importer.IRecord;
import com.ibm.rdm.fronting.server.rrs.importer.ImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.csv.FormatColumnMap;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.tags.internal.ArtifactTagger;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.users.IJazzUsers;
import com.ibm.rdm.fronting.server.util.Formatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class ImportTask extends TransformationTaskBase {

	private final Map<String, List<String>> bindingTags = new HashMap<String, List<String>>();
	
	List<Tag> allProjectTags = null;
	
	
	private final IModuleStorage storage;
	private  boolean isCsv;

	
	/**
	 * A single attribute value, either a resource URI or a literal.
	 */
	private class AttributeValue {
		public String resourceValue = null;
		public Literal literalValue = null;

		AttributeValue(String resourceValue) {
			this.resourceValue = resourceValue;
		}

		AttributeValue(Literal literalValue) {
			this.literalValue = literalValue;
		}

		// no literal means the value is a resource
		boolean isResource() {
			if (literalValue == null) {
				return true;
			}
			return false;
		}
	}
	
	
	/**
	 * Checks that a value can be placed in a SPARQL IRI reference without breaking out of it.
	 */
	private static boolean isSafeIri(String iri) {
		if (iri == null) {
			return false;
		}
		for (int i = 0; i < iri.length(); i++) {
			char c = iri.charAt(i);
			// Rejects control characters, spaces and every character that could close the <...>
			// IRI reference or open a new SPARQL token, so an identifier can never add query text
			// of its own.
			if (c <= ' ' || "<>\"{}|^`\\".indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Looks up the given artifact URIs in the system, in batches of 500.
	 * @param uriList : artifact URIs to look up
	 * @return : map of each found artifact's identifier to its wrapped resource URI
	 */
	private Map<String, String> queryByUri(List<String> uriList) {

		// Lists.partition gives consecutive sublists of at most 500 entries; for example 1200 URIs
		// give three queries of 500, 500 and 200. An empty list gives no partitions and an empty
		// map.
		List<List<String>> partitions = Lists.partition(uriList, 500);
		Map<String, String> uriToIdMap = Maps.newHashMap();
		
		for ( List<String> partition : partitions ) {
			StringBuilder sparql = new StringBuilder();
					
			sparql.append("PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>");
			sparql.append("PREFIX dc:<http://purl.org/dc/terms/>");
			sparql.append("SELECT ?id ?title ?uri ?wrappedResourceURI \n");
			sparql.append("WHERE {\n");

			sparql.append("VALUES ?uri { \n");
			// Identifiers that fail the IRI check are dropped silently, so they are simply absent
			// from the result map rather than causing an error.
			for ( String identifier : partition ) {
				if (!isSafeIri(identifier)) {
					continue;
				}
				sparql.append(" <" + identifier + "> ");
			}
			sparql.append("} . \n");
			
			// All three patterns are required, so a URI with no identifier, no title or no wrapped
			// resource URI does not appear in the results.
			sparql.append("  ?uri dc:identifier ?id.\n" + "?uri dc:title ?title.\n" + "?uri rm:wrappedResourceURI ?wrappedResourceURI.\n"); 

			
			sparql.append("}");
		
			QueryParams qp = context.getRestParams().init(new QueryParams());									
			qp.setProjectContext("globalProjectContext");
			QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), context.getRestParams(), qp, null, true,false);
			List<Result> results = queryResults.getResults();
		
			for ( Result result : results ) {
				String replaceId = result.getString("id");
				String wrappedUri = result.getUri("wrappedResourceURI");
				// Keyed by dc:identifier, not by the input URI; if two rows share an identifier
				// the later row's wrapped URI replaces the earlier one.
				uriToIdMap.put(replaceId, wrappedUri);
			}
		}
		return uriToIdMap;
	}
	
	

	/**
	 * @param wrappedUri : wrapped resource URI to look up
	 * @return : true if an artifact wrapping this URI exists in the system
	 */
	private boolean queryByWrappedUri(String wrappedUri) {
	
		boolean flag = false;
		// A value that could not be placed inside <...> is reported as not found without querying.
		if (!isSafeIri(wrappedUri)) {
			return flag;
		}
		StringBuilder sparql = new StringBuilder();
				
		sparql.append("PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>");
		sparql.append("PREFIX dc:<http://purl.org/dc/terms/>");
		sparql.append("SELECT ?id ?title ?uri ?wrappedResourceURI \n");
		sparql.append("WHERE {\n");

		sparql.append("VALUES ?wrappedResourceURI { \n");
			sparql.append(" <" + wrappedUri + "> ");
		sparql.append("} . \n");
		
		sparql.append("  ?uri dc:identifier ?id.\n" + "?uri dc:title ?title.\n" + "?uri rm:wrappedResourceURI ?wrappedResourceURI.\n"); 

		
		sparql.append("}");
	
		QueryParams qp = context.getRestParams().init(new QueryParams());									
		qp.setProjectContext("globalProjectContext");
		QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), context.getRestParams(), qp, null, true,false);
		List<Result> results = queryResults.getResults();
	
		// Any single row is enough to return true; the assignment to the parameter has no effect
		// outside this method.
		for ( Result result : results ) {
				
				wrappedUri = result.getUri("wrappedResourceURI");
				flag = true;
		}
		return flag;
	}
	
	
	/**
	 * Returns true only if the URI resolves to a resource that has both an identifier and a title;
	 * unusable IRIs return false without querying.
	 */
	private boolean validateUri(String inputuri) {
		
		boolean flag = false;
		if (!isSafeIri(inputuri)) {
			return flag;
		}
		StringBuilder sparql = new StringBuilder();
		
		sparql.append("PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>");
		sparql.append("PREFIX dc:<http://purl.org/dc/terms/>");
		sparql.append("SELECT ?id ?title ?uri  \n");
		sparql.append("WHERE {\n");
		
		sparql.append("VALUES ?uri { \n");
		
		sparql.append(" <" + inputuri + "> ");
		
		sparql.append("} . \n");
		
		sparql.append("  ?uri dc:identifier ?id.\n"+"?uri dc:title ?title.\n");
		
		sparql.append("}");
	
		QueryParams qp = context.getRestParams().init(new QueryParams());									
		qp.setProjectContext("globalProjectContext");
		QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), context.getRestParams(), qp, null, true,false);
		List<Result> results = queryResults.getResults();
	
		for ( Result result : results ) {
			
			inputuri = result.getUri("uri");
				
			flag = true;		
		}
		return flag;
	}
	
	
	/**
	 * Get the module named in the CSV data, or the current module if not
	 * identified.
	 * 
	 * @param isCsv
	 *            if true the input is CSV stream
	 * @param columnMap
	 * @param record
	 * @param currentModule
	 * @param allImportedModulesSoFar
	 * @return
	 */	
	private Module getTargetModule(boolean importingIntoModule, FormatColumnMap columnMap, IRecord record, Module currentModule, Map<String, Module> allImportedModulesSoFar, boolean isCsv) {
		// A record falls back to the current module when importing into a module or when there is
		// no ID column, so a module column is only honoured alongside IDs.
		if (importingIntoModule || columnMap.getFieldIndex("ID") < 0)
			return currentModule;

		Module targetModuleForBinding = currentModule;
		
		if(columnMap.getFieldIndex("module") >=0){
			
			IField moduleIdField = record.getField(columnMap.getFieldIndex("module"));
			
			String targetCSVmoduleID = moduleIdField.getValue();
		
			// An empty or missing module cell keeps the current module; a non-empty value must
			// name a module already imported earlier in this run.
			if (targetCSVmoduleID != null) {
				targetCSVmoduleID = targetCSVmoduleID.trim();

				// The lookup uses the trimmed value, so " M1 " and "M1" select the same module.
				if (!allImportedModulesSoFar.containsKey(targetCSVmoduleID)) {
					String msg = RRSNLS.getNLS(ImportServiceMessages.class).Invalid_ModuleId;
					// throwFormatException is expected to abort here; otherwise the get below
					// would yield null.
					throwFormatException(isCsv, NLS.bind(msg, targetCSVmoduleID));
				}

				targetModuleForBinding = allImportedModulesSoFar.get(targetCSVmoduleID);
			}
		}
		
		return targetModuleForBinding;
		
	}
	
	

	
	

	/**
	 * Update the tags map with the specified bindings
	 * @param record
	 * @param tagsIndex
	 * @param placeholder
	 * @throws Exception
	 */
	private void rememberResourceTags(IRecord record, int tagsIndex, String placeholder) throws Exception {
		IField tagsField = record.getField(tagsIndex);

		// A record without a tags column leaves any earlier bindings for this placeholder
		// untouched.
		if (tagsField == null)
			return;

		String tags = CsvStreamParser.unwrapQuotes(tagsField.getValue());
		// Tags are comma separated; each token is trimmed and matched by exact, case-sensitive
		// title against allProjectTags, and unknown titles are dropped.
		StringTokenizer tokenizer = new StringTokenizer(tags, ",");

		// process list of tags
		List<String> tagValues = new ArrayList<String>();

		while (tokenizer.hasMoreElements()) {
			String next = tokenizer.nextToken();
			String tagUri = getTagUri(next.trim(), allProjectTags);
			if(tagUri != null){
				tagValues.add(tagUri);
			}
		}

		// Only placeholders with at least one known tag get an entry, so an absent key means no
		// tags to apply.
		if(tagValues.size() == 0){
			return;
		}else{
			bindingTags.put(placeholder, tagValues);
		}
	}
	
	
	private void tagNewResource(IRecord record, int tagsIndex,String artifactUrl) throws Exception {
		IField tagsField = record.getField(tagsIndex);

		if (tagsField == null)
			return;

		String tags = CsvStreamParser.unwrapQuotes(tagsField.getValue());
		StringTokenizer tokenizer = new StringTokenizer(tags, ",");

		// process list of tags
		List<String> tagValues = new ArrayList<String>();

		while (tokenizer.hasMoreElements()) {
			String next = tokenizer.nextToken();
			String tagUri = getTagUri(next.trim(), allProjectTags);
			if(tagUri != null){
				tagValues.add(tagUri);
			}
		}
		
		tagNewResource(tagValues,artifactUrl);
	
	}
	
	
	
	private void tagNewResource(List<String> tags,String artifactUrl) throws Exception {
		
		
		// Nothing is sent to the tagger when no tag title matched.
		if(tags == null  || tags.size() == 0){
			return;
		}
		
		ArtifactTagger tagger = Activator.getInstance().getService(ArtifactTagger.class);
		
		BookmarkParams tagParams = getContext().getParams().copy(new BookmarkParams());
		tagParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
		tagParams.setTags(tags);									
		tagParams.setResourceURL(artifactUrl);
		tagger.tagResources(tagParams, getContext());
	
	}
	
	
	

	private String getTagUri(String tag, List<Tag> tags) {
		// allProjectTags must be loaded before any non-blank tag reaches this loop.
		if (tag == null || "".equals(tag.trim())) {
			return null;
		}else {

			for (Tag t : tags ) {
				if(tag.equals(t.getTitle())) {
					return t.getAbout();
				}
			}

			return null;
		}
	}
	
	private IModuleCreator getModuleCreator() throws Exception {

		IModuleStorage moduleStorage = ModuleStorage.create(getContext());
		IProgressMonitor progressMonitor = new NullProgressMonitor();
		IModuleCreator moduleCreator = ModuleCreator.create(getContext(), moduleStorage, progressMonitor);
		return moduleCreator;
	}

	protected String getArtifactType(FormatImportContext formatImportContext, IRecord record, int typeColumnIdx, IProjectTypeSystem projectTypeSystem) throws Exception {
		String typeUrl = null;
		CharSet charset = CharSet.createCanonical(formatImportContext.getCharset());

		// determine artifact type
		IField typeField = record.getField(typeColumnIdx);
			// The trimmed title is tried first and the raw title second, so a type whose title
			// really has surrounding spaces still matches.
			typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset).trim(), false);
			if (typeUrl == null) {
				typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset), false);
				if (typeUrl == null)
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found, typeField.getValue(charset)));
			}
		return typeUrl;
	}
	
	protected boolean isModuleArtifact(FormatImportContext formatImportContext, IRecord record, int typeColumnIdx, IProjectTypeSystem projectTypeSystem) throws Exception {
		String typeUrl = null;
		CharSet charset = CharSet.createCanonical(formatImportContext.getCharset());

		// determine artifact type
		IField typeField = record.getField(typeColumnIdx);
			typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset).trim(), false);
			if (typeUrl == null) {
				typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset), false);
				if (typeUrl == null)
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found, typeField.getValue(charset)));
			}
		
		// Only types whose default format is "module", compared case-insensitively, count as
		// module artifacts.
		String artifactFormat = getDefaultFormat(projectTypeSystem,typeUrl);
		
		return "module".equals(artifactFormat.toLowerCase(Locale.ROOT));
		
	}
	
	
	
	/**
	 * 
	 * @param importContext
	 * @param record
	 * @param columnMap
	 * @param projectTypeSystem
	 * @param wellKnownAttributeDefinitionMap
	 * @param dateTimeResource
	 * @param artifactsFormatResource
	 * @param jazzUsers
	 * @return
	 * @throws Exception
	 */
	private Module prepareModule(ImportContext importContext, IRecord record, FormatColumnMap columnMap, IProjectTypeSystem projectTypeSystem, Map<WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap, AttributeType dateTimeResource,AttributeType artifactsFormatResource, IJazzUsers jazzUsers) throws Exception
	{
		FormatImportContext formatImportContext = (FormatImportContext)importContext.getFormatContext();
		
		CharSet charset = CharSet.createCanonical(formatImportContext.getCharset());

		// create module
		Module module = new Module();

		
		
		String csvIdentifier = null;
		
		
		// get artifact type
		IField typeField = record.getField(columnMap.getFieldIndex("Artifact Type"));
		// Unlike getArtifactType, only the trimmed title is tried here.
		String typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset).trim(), false);
		if (typeUrl == null) {
			throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found, typeField.getValue(charset)));
		}
		
		module.addOfType(typeUrl);

		// get list of attributes for this artifact type
		List<String> attributeDefinitions = new ArrayList<String>();
		List<String> systemAttributeDefinitions = new ArrayList<String>();
		getAttributeDefinitions(projectTypeSystem, typeUrl, attributeDefinitions, systemAttributeDefinitions);

		// iterate fields (ie columns) of the record
		int count = 0;
		String titleValue = "No Title";
		for (IField field:record) {

			// check for more records than headers
			if (formatImportContext.getHeaderRecord().size() == count) {
				throwFormatException(isCsv, RRSNLS.getNLS(ImportServiceMessages.class).More_Records_Than_Header);
			}

			// process Artifact Type column
			if (count == columnMap.getFieldIndex("Artifact Type")) {
				
				
				String artifactFormat = getDefaultFormat(projectTypeSystem,typeUrl);
				
				//if artifact format comes as module it is a valid value
				if(!"module".equals(artifactFormat.toLowerCase(Locale.ROOT))){
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Artifact_Format_Not_Permitted, artifactFormat));
				}
				
				module.addAttrVal(wellKnownAttributeDefinitionMap.get(WellKnownAttributeDefinition.ArtifactFormat).getURI(), artifactsFormatResource.getUrl()+"#"+ artifactFormat, Type.RESOURCE);
				
			}

			// process Primary Text column (used for the title only if there is no Name column or no title yet)
			else if (count == columnMap.getFieldIndex("Primary Text"))
			{
				
				// Primary Text supplies the title only when there is no Name column, or when no
				// title has been set yet, so a Name column read earlier still wins.
				if(columnMap.getFieldIndex("Name") == -1 || "No Title".equals(titleValue))
				{
					
				    // decode field value
				    String rmXhtmlContent = field.getRmXhtmlValue(charset);
				    
				    // The summary is the first line of the XHTML cut to 256 characters; an empty
				    // cell or blank summary becomes "No Title".
				    String primaryTextSummary = 
				    		rmXhtmlContent.length() > 0 ? Formatter.summariseXhtmlFirstLine(rmXhtmlContent, 256) : "No Title";
				    
				    if(primaryTextSummary == null || primaryTextSummary.trim().length() == 0){
				    	primaryTextSummary = "No Title";
				    }
		
				    // ensure we set the title in the correct manner
						titleValue = StringEscapeUtils.unescapeXml(primaryTextSummary);
				}
		
			}


			// process Name column (overrides Primary Text!)
			else if (count == columnMap.getFieldIndex("Name"))
			{
				// if a Name column exists, then we should use that in preference to anything else
					String value = field.getValue(charset);
					// A blank Name cell keeps whatever title Primary Text produced, or "No Title".
					if (value != null && !"".equals(value.trim())) 
					{
						titleValue = value;
				    }
			}

			else if(count == columnMap.getFieldIndex("ID")){
				csvIdentifier = field.getValue();
			}

			// process all other columns
			else {
				// stores different values for the same attribute (ie same URI column)
				AttributeValue values[] = null;
				boolean unknownAttribute = false, systemAttribute = false, ignoreAttribute = false;

				// get the URI for this column (if null then it's a rogue column!)
				String attrDefUrl = formatImportContext.getHeaderRecord().getField(count).getUrl();
				String valueType = null;
				// A header column with no attribute URL cannot be mapped and is skipped.
				if (attrDefUrl == null) {
					unknownAttribute = true;
				}
				// make sure that this is an attribute which is suitable for this artifact type
				else if (!attributeDefinitions.contains(attrDefUrl) && !systemAttributeDefinitions.contains(attrDefUrl)) {
					ignoreAttribute = true;
				}
				
				else {
					WellKnownAttributeDefinition wellKnownAttributeDefinition = projectTypeSystem.getWellKnownAttributeDefinition(attrDefUrl);
					boolean artifactFormat = wellKnownAttributeDefinition != null && WellKnownAttributeDefinition.ArtifactFormat == wellKnownAttributeDefinition;
					systemAttribute = projectTypeSystem.isSystemAttribute(attrDefUrl) || artifactFormat;
					// process non-system (and non-skipped) attributes
					if (!systemAttribute) {
						
						// mapped attributes get no defaults for missing columns
						attributeDefinitions.remove(attrDefUrl);
						
						IField headerField = formatImportContext.getHeaderRecord().getField(count);
						
						if(headerField.getModel()!=null){
						
							Model attributeDefinitionModel = formatImportContext.getHeaderRecord().getField(count).getModel();
							String attributeDefinitionModelUrl =  formatImportContext.getHeaderRecord().getField(count).getUrl();
							// determine if attribute is multi-valued and/or mandatory
							boolean isMultiValued = Activator.getInstance().getService(IImporterHelper.class).isMultiValued(attributeDefinitionModel);
							Statement mandatoryStatement = getMandatory(attributeDefinitionModel);
							boolean mandatory = mandatoryStatement != null
									&& mandatoryStatement.getObject().asLiteral().getBoolean();
		
							// determine default value (if any)
							List<Statement> defaultValueStatements = getDefaultValues(attributeDefinitionModel);
		
							// determine the type for the attribute
							ResIterator resIterator = attributeDefinitionModel.listResourcesWithProperty(RRMType.range);
							// The attribute definition model is expected to contain a resource
							// with a range; next() fails if it has none.
							Resource attributeDefinition = resIterator.next();
							Statement range = attributeDefinition.getProperty(RRMType.range);
							Resource rangeResource = range.getResource();
							AttributeType attributeType = projectTypeSystem.getAttributeType(rangeResource.getURI());
							if (attributeType != null && attributeType.getValueType() != null) {
								valueType = attributeType.getValueType();
								// is it a well known (ie platform defined) attribute?
								if (!attributeType.isEnumeration()) {
									WellKnownAttributeType wellKnownAttributeType = WellKnownAttributeType.findWellKnownAttributeType(attributeType.getValueType());
									values = handleWellKnownAttributeType(attributeDefinitionModelUrl, wellKnownAttributeType, isMultiValued, importContext, field, charset, defaultValueStatements, jazzUsers, mandatory);
								}
								// attribute-type contains enumeration literals
								else {
									values = handleCustomAttributeType(attributeType, field, charset, defaultValueStatements, isMultiValued, importContext, projectTypeSystem, attrDefUrl, jazzUsers, mandatory);
								}
							}
							// check if this attribute should actually be ignored
							if (values == null || (values.length == 1 && values[0] == null && !mandatory)) {
								ignoreAttribute = true;
							}
						}
					}
				}
						

				if (!systemAttribute && !unknownAttribute && !ignoreAttribute) {
					// add to artifact
					for (AttributeValue value : values) {

						// a null value indicates something has gone
						// wrong with the mapping
						if (value == null) {
							throwFormatException(isCsv, RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found);
						}

						// resource attribute value
						if (value.isResource()) {
							module.addAttrVal(attrDefUrl, value.resourceValue, Type.RESOURCE);
						}
						// literal attribute value
						else {
							String val = value.literalValue.getValue().toString();
							//Removing "-T" in case of time values
							if(val!=null && val.startsWith("-T")) {
								val = val.substring(2);
							}
							module.addAttrVal(attrDefUrl, val, AttributeType.getXSDDatatype(valueType));
						}
					}
				}
			}
			
			count++;
			
		}

		// ensure we set the title in the correct manner
		module.addAttrVal(wellKnownAttributeDefinitionMap.get(WellKnownAttributeDefinition.Title).getURI(), titleValue, XSDDatatype.XSDstring);

		// write out any values for any attributes which might be missing from the import column set (ie not mapped)
		setDefaultsForMissingColumns(module, attributeDefinitions, projectTypeSystem);

		// check for less records than headers
		if (formatImportContext.getHeaderRecord().size() > count) {
			throwFormatException(isCsv, RRSNLS.getNLS(ImportServiceMessages.class).Less_Records_Than_Header);
		}
		
		// set placeholder URL and CSV identifier
		String placeHolderUrl = storage.getPlaceHolderUrl();
		module.setUrl(placeHolderUrl);
		module.setId(csvIdentifier);
		
		
		return module;
	}
	
	
	
	
	
}
