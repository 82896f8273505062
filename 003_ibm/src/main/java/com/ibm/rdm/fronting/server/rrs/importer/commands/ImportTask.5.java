package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.rrs.importer.FormatImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.IImporterHelper;
import com.ibm.rdm.fronting.server.rrs.importer.IRecord;
import com.ibm.rdm.fronting.server.rrs.importer.ImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.csv.FormatColumnMap;
import com.ibm.rdm.fronting.server.rrs.importer.csv.InvalidCsvException;
import com.ibm.rdm.fronting.server.rrs.importer.utils.ImportExportUtils;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.users.IJazzUsers;
import com.ibm.rdm.fronting.server.util.UriUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.osgi.util.NLS;

public class ImportTask extends TransformationTaskBase {

	
    private final IModuleStorage storage;
    private final Map<String, Binding> moduleStructureCache = new HashMap<String, Binding>();
    
    private boolean isCsv;
    
    private class AttributeValue {
        
        public String resourceValue = null;
        public Literal literalValue = null;
        
        AttributeValue(String resourceValue) {
            this.resourceValue = resourceValue;
        }
        
        AttributeValue(Literal literalValue) {
            this.literalValue = literalValue;
        }
        
        boolean isResource() {
            if(literalValue == null) {
                return true;
            } else {
                return false;
            }
        }
    }
    
	private boolean buildArtifactFromRecord(final ImportContext importContext, Artifact existingArtifact,
			Artifact existingBoundArtifact,  IRecord record, FormatColumnMap columnMap,
			IProjectTypeSystem projectTypeSystem, Map<RRMType.WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap, IJazzUsers jazzUsers)
			throws Exception {

		FormatImportContext formatImportContext = (FormatImportContext) importContext.getFormatContext();
		boolean changed = false;

		CharSet charset = CharSet.createCanonical(formatImportContext.getCharset());

		Attribute attr = null;
		
		if (existingArtifact instanceof Binding) {
        Binding binding = (Binding)existingArtifact;

            // Update artifactFormat
            String artifactFormatAd = wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.ArtifactFormat)
                .getURI();
            attr = existingBoundArtifact.getAttributeIfExists(artifactFormatAd);
            existingArtifact.setAttrVal(attr);

			// Update primary text
            String primaryTextAd = wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.PrimaryText)
                .getURI();
            attr = existingBoundArtifact.getAttributeIfExists(primaryTextAd);
            if (attr != null) {
                existingArtifact.setAttrVal(attr);
            }

			// Update title
            String titleAd = wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.Title).getURI();
            if(binding.hasServerGeneratedTitle()) {
                existingArtifact.addAttrVal(titleAd, "");
            } else {
                attr = existingBoundArtifact.getAttributeIfExists(titleAd);
                existingArtifact.setAttrVal(attr);
            }

            // Copy the attributes of the bound artifact
            for (Attribute boundArtifactAttr : existingBoundArtifact.getAttrValList()) {
                if(projectTypeSystem.getAttributeDefinition(boundArtifactAttr.getAttrDef()).isMultiValued()) {
                    binding.addAttrVal(boundArtifactAttr);
                } else {
                    // only set the value if it hasn't already been!
                    if(binding.getAttributeIfExists(boundArtifactAttr.getAttrDef()) == null) {
                        binding.setAttrVal(boundArtifactAttr);
                    }
                }
            }

            // Copy the types of the bound artifact
            for(String type : existingBoundArtifact.getOfTypeList()) {
                existingArtifact.addOfType(type);
            }
		}
		
		// Resolve the type
		IField typeField = record.getField(columnMap.getFieldIndex("Artifact Type"));
        String typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset).trim(), false);

        if (typeUrl == null) {
            typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset), false);
			if (typeUrl == null) {
				throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found, typeField.getValue(charset)));
			}
		}

        if (!existingArtifact.getOfTypeList().contains(typeUrl)) {
            throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Change_Not_Allowed, typeField.getValue(charset)));
		}

		// Get the type attribute definitions from the type system and build up a list
		List<String> attributeDefinitions = new ArrayList<String>();
		List<String> systemAttributeDefinitions = new ArrayList<String>();
		getAttributeDefinitions(projectTypeSystem, typeUrl, attributeDefinitions, systemAttributeDefinitions);

		int count = 0;
		
		for (IField field : record) {
			if (formatImportContext.getHeaderRecord().size() == count) {

				// Need to complain, there are more fields than
				// headers
				throwFormatException(isCsv, RRSNLS.getNLS(ImportServiceMessages.class).More_Records_Than_Header);

			}
			if (count == columnMap.getFieldIndex("Primary Text")) { // primary text
	            String text = field.getValue(charset);
	            if(isCsv) {
        			text  = CsvStreamParser.restoreSanitizedContent(text);
	            }
				Map<String, String> idMapFromContext = new HashMap<String,String>();
				Map<String, String> idMapFromContext_image = new HashMap<String,String>();
				Map<String, String> idMapFromDB = new HashMap<String,String>();

				// Update primary text
				String primaryTextAd = wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.PrimaryText)
						.getURI();
				attr = existingArtifact.getAttributeIfExists(primaryTextAd);
				if (attr != null) {
					idMapFromContext = ImportExportUtils.getIdUriMapFromContext(text);
					idMapFromContext_image = ImportExportUtils.getIdUriMapFromContextForImage(text);

					List<String> IdlistfromContext = new ArrayList<String>(idMapFromContext.keySet());
					idMapFromDB = queryAcrossProjectsById(IdlistfromContext);
					if(idMapFromContext_image.size() >0){
						idMapFromDB = replaceWrappedResourcesUrl(idMapFromDB, idMapFromContext_image);
					}
					text = validateIdsUrisForLinksandImages(text, idMapFromDB);
					field.setValue(text);

					String importText;
					String mimeType = importContext.getExportFormat();
					if (mimeType.equals(HttpContentTypes.TextCsv.getMimeType())){
						importText = text;
					} else {
						importText = ImportExportUtils.convertTextToRmXhtmlForXLS(text);
						importText = ImportExportUtils.formatPrimaryText(importText,importContext.getFormatContext().getLocale());
						importText = ImportExportUtils.replaceLinkUri(importText);
						char[] CRLF = {'\r','\n'};
						if(importText.startsWith(String.valueOf(CRLF))){
							importText =importText.replaceFirst(String.valueOf(CRLF),"");
						}
					}

					String flattened = ImportExportUtils.formatPrimaryText(attr.getAttrValue(),importContext.getFormatContext().getLocale());
					if(!ImportExportUtils.flattenedTextEquals(importText,flattened)){
						String rmXhtmlContent = field.getRmXhtmlValue(charset);
						existingArtifact.setAttrVal(new Attribute(primaryTextAd, rmXhtmlContent));
						changed = true;
					}
					//for XLS
					if(!changed && (!mimeType.equals(HttpContentTypes.TextCsv.getMimeType()))) {
						if(!ImportExportUtils.flattenedTextEquals(importText, flattened)){
							importText = ImportExportUtils.convertTextToRmXhtmlForXLS(text);
							if(!importText.equals(attr.getAttrValue())){
								existingArtifact.setAttrVal(new Attribute(primaryTextAd, importText));
								changed = true;
							}
						}
					}
				}
            } else if (count == columnMap.getFieldIndex("Name")) { // Name
                String title = field.getValue(charset);
                if(isCsv) {
                	title = CsvStreamParser.restoreSanitizedContent(title);
                }
                String titleAd = wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.Title).getURI();
                attr = existingArtifact.getAttributeIfExists(titleAd);
                if (attr != null) {
                    if(!title.equals(attr.getAttrValue())) {
                        existingArtifact.setAttrVal(new Attribute(titleAd, title));
                        changed = true;
                    }
                }
			} else if (count == columnMap.getFieldIndex("isHeading")) { // heading
				if (existingArtifact instanceof Binding) {
						Boolean isHeading = new Boolean(field.getValue());
						Binding binding = (Binding)existingArtifact;
						boolean existingValue = binding.isHeading() == null ? false : binding.isHeading();
						boolean newValue = isHeading.booleanValue();
 						if(existingValue != newValue) {
							binding.setHeading(newValue);
							changed = true;
						}
				} 
			} else if (count == columnMap.getFieldIndex("parentBinding")) { // parent binding
                    if (existingArtifact instanceof Binding) {
                        String NewparentBindingValue = field.getValue();
                        Binding binding = (Binding)existingArtifact;
						if (!(NewparentBindingValue.equals("") && binding.getDepth().intValue() == 1)) {
							String existingParentBindingUrl = binding.getParentBinding();
							String parentBindingID = null;
	
							Binding moduleStructure = moduleStructureCache.get(binding.getModule());
							if (moduleStructure != null) {
								Binding parentBinding = moduleStructure.find(existingParentBindingUrl);
								parentBindingID = parentBinding.getBoundIdentifier() == null ? null : parentBinding.getBoundIdentifier().toString();
					
							} else {
								Module module = storage.getModule(formatImportContext.getModuleUrl(), false, true, false);
								if (module != null) {
									moduleStructure = module.getStructure();
									moduleStructure = storage.getModuleBinding(moduleStructure.getUrl(), false, true,false);
									if (moduleStructure != null) {
										moduleStructureCache.put(module.getUrl(), moduleStructure);
										Binding parentBinding = moduleStructure.find(existingParentBindingUrl);
										parentBindingID = parentBinding.getBoundIdentifier() == null ? null : parentBinding.getBoundIdentifier().toString();
								
									}
								}
							} 
								if (!NewparentBindingValue.equalsIgnoreCase(parentBindingID)) {
									changed = true;
								}
						}	
					} 

					
				} else { //attributes

			AttributeValue[] values = null;
			boolean unknownAttribute = false;

			boolean systemAttribute = false;
			boolean ignoreAttribute = false;

			String attrDefUrl = formatImportContext.getHeaderRecord().getField(count).getUrl();
			if (attrDefUrl == null) {
				unknownAttribute = true;
			} else if (!attributeDefinitions.contains(attrDefUrl)
					&& !systemAttributeDefinitions.contains(attrDefUrl)) {
				ignoreAttribute = true;
			} else {

				RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = projectTypeSystem.getWellKnownAttributeDefinition(attrDefUrl);
				
				boolean artifactFormat =
                    wellKnownAttributeDefinition != null && RRMType.WellKnownAttributeDefinition.ArtifactFormat == wellKnownAttributeDefinition ? true : false; 
						
				systemAttribute = projectTypeSystem.isSystemAttribute(attrDefUrl) || artifactFormat;
				if (!systemAttribute) {	
					attributeDefinitions.remove(attrDefUrl);					
											
				IField headerField = formatImportContext.getHeaderRecord().getField(count);
				if (headerField.getModel() != null) {
					Model attributeDefinitionModel = formatImportContext.getHeaderRecord().getField(count).getModel();
					String attributeDefinitionModelUrl = formatImportContext.getHeaderRecord().getField(count).getUrl();
					 boolean isMultiValued = Activator.getInstance().getService(IImporterHelper.class).isMultiValued(attributeDefinitionModel);
					 boolean mandatory = false;
					 List<Statement> defaultValueStatements = getDefaultValues(attributeDefinitionModel);
					 ResIterator iterator = attributeDefinitionModel.listResourcesWithProperty(RRMType.range);
                	Resource attributeDefinition = iterator.next();
                    Statement range = attributeDefinition.getProperty(RRMType.range);
                    Resource rangeResource = range.getResource();

					AttributeType  attributeType  = projectTypeSystem.getAttributeType(rangeResource.getURI());
                     if (attributeType == null || attributeType.getValueType() == null){ 
                    	 
                    	 // no value type, nothing to convert
                   		} else if (!attributeType.isEnumeration()) {  
						RRMType.WellKnownAttributeType wellKnownAttributeType = RRMType.WellKnownAttributeType.findWellKnownAttributeType(attributeType.getValueType());
						if (!field.getValue().isEmpty())
							 values = handleWellKnownAttributeType(attributeDefinitionModelUrl, wellKnownAttributeType,
				                        isMultiValued, importContext, field, charset, defaultValueStatements, jazzUsers, mandatory);
					} else {
						values = handleCustomAttributeType(attributeType, field, charset, defaultValueStatements,
                        isMultiValued, importContext, projectTypeSystem, attrDefUrl, jazzUsers, mandatory);
					}
					if ((values == null || (values.length == 1 && values[0] == null)) && !mandatory) {
						if (field.getValue().isEmpty()){
							attr = existingArtifact.getAttributeIfExists(attrDefUrl);
								if (attr != null){						
							existingArtifact.removeAttributeValue(attr.getAttrValue());
							changed = true;
							}
						}
					ignoreAttribute = true;
					}
				}
				}
			}

			if (!systemAttribute && !unknownAttribute && !ignoreAttribute) {	


				// An empty value list removes all existing values of the attribute
				if(values != null && values.length == 0) {
					existingArtifact.removeAllAttributes(attrDefUrl);
					changed = true;
				}
				else {

						// Check the attribute values first
						// if the values are the same just leave them as they are
						Map<String, Boolean> attributeValueMap = new HashMap<String,Boolean>();
						// Add them
						for (AttributeValue value : values) {
						    if(value == null) {
	                            throwFormatException(isCsv, RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found);
	                        }
	                        String newValue = null;
	                        if(!value.isResource()) {
	                            newValue = evaluateTypeVsValue(value.literalValue);
        		                if(isCsv) {
        		                	 newValue = CsvStreamParser.restoreSanitizedContent(newValue);
        		                }
	                            if(!newValue.isEmpty()) {
	                                attributeValueMap.put(newValue, false);
	                            }
	                        }
	                        else {
	                            attributeValueMap.put(value.resourceValue, true);
	                        }
			            }

					
					
					List<Attribute> attrList = existingArtifact.getAttributesIfExist(attrDefUrl);
					if (attrList != null) {
						 Set<String> attributeValues = attributeValueMap.keySet();
						 List<String> currentAttributeValues = new ArrayList<String>();
						for (Attribute attribute : attrList) {
							if (!attributeValues.contains(attribute.getAttrValue())) {

								AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(attrDefUrl);
								if (!attributeDefinition.isMultiValued()) {
									existingArtifact.removeAttribute(attrDefUrl);
								} else {
									existingArtifact.removeAttributeValue(attribute.getAttrValue());
								}
								changed = true;
							} else {
								attributeValueMap.remove(attribute.getAttrValue());
			                    currentAttributeValues.add(attribute.getAttrValue());
							}
						}
						 attributeValues = attributeValueMap.keySet();
						for (String attributeValue  : attributeValues) {
							if (!currentAttributeValues.contains(attributeValue)) {
			                    if (attributeValueMap.get(attributeValue)) {
			                        existingArtifact.addAttrVal(new Attribute(attrDefUrl, attributeValue, Attribute.Type.RESOURCE));
			                    } else {
			                        existingArtifact.addAttrVal(new Attribute(attrDefUrl, attributeValue));
			                    }
			                    changed = true;
							}
						}
					}
					else {
						Set<String> attributeValues = attributeValueMap.keySet();
						for (String attributeValue  : attributeValues) {
			                    if (attributeValueMap.get(attributeValue)) {
			                        existingArtifact.addAttrVal(new Attribute(attrDefUrl, attributeValue, Attribute.Type.RESOURCE));
			                    } else {
			                        existingArtifact.addAttrVal(new Attribute(attrDefUrl, attributeValue));
			                    }
				                changed = true;
						}						
					}
				}
			}

		}
			++count;
		}
		
		if (formatImportContext.getHeaderRecord().size() > count) {
			// Need to complain, there are more header values than records
			throwFormatException(isCsv, RRSNLS.getNLS(ImportServiceMessages.class).Less_Records_Than_Header);

		}

        return changed;
    }

        private boolean updateBinding(Binding existingBinding, Artifact existingBoundArtifact, ImportContext importContext, IRecord record, FormatColumnMap columnMap,
			IProjectTypeSystem projectTypeSystem, Map<RRMType.WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap, AttributeType dateTimeResource, AttributeType artifactsFormatResource, IJazzUsers jazzUsers)
			throws Exception {
		boolean changed = buildArtifactFromRecord(importContext, existingBinding, existingBoundArtifact,  record, columnMap, projectTypeSystem, wellKnownAttributeDefinitionMap, jazzUsers);

		return changed;
	}

	private Map<String,String> replaceWrappedResourcesUrl( Map<String, String> idMapFromDB, Map<String, String> idMapFromContext_image){
		List<String> artifactIdentifiers = new ArrayList<String>();
		String uri = null;
		for(Map.Entry<String, String>entry : idMapFromContext_image.entrySet()){
			if(idMapFromDB.containsKey(entry.getKey())){
				artifactIdentifiers.add(idMapFromDB.get(entry.getKey()));
			}else {
				uri = entry.getValue();
				uri = UriUtil.stripQuery(uri);
				if(queryByWrappedUri(uri)){
					idMapFromDB.put(entry.getKey(),uri);
				} else {
					throw new InvalidCsvException(RRSNLS.getNLS(ImportServiceMessages.class).Invalid_id_Uri_provided, new IllegalStateException());
				}
			}
		}
		Map<String, String> resultMap = new HashMap<String,String>();
		if(artifactIdentifiers.size() > 0){
			resultMap = queryByUri(artifactIdentifiers);
			if(resultMap.size() < artifactIdentifiers.size()){
				throw new InvalidCsvException(RRSNLS.getNLS(ImportServiceMessages.class).Invalid_id_Uri_provided, new IllegalStateException());
			}
			idMapFromDB.putAll(resultMap);
		}
		return idMapFromDB;
	}

	private Map<String, String> queryById(List<String> artifactIdentifiers) {

		Map<String, String> identifierToUriMap = Maps.newHashMap();

		List<List<String>> partitions = Lists.partition(artifactIdentifiers, 500);
		for (List<String> partition : partitions) {
			StringBuilder sparql = new StringBuilder();
			sparql.append(new StringBuilder("PREFIX dc:<").append(DCTerms.getURI()).append("> \n").toString());
			sparql.append("SELECT ?uri ?id \n");
			sparql.append("WHERE {\n");
			sparql.append("VALUES ?id { \n");
			for (String identifier : partition) {
				sparql.append(new StringBuilder(toSparqlTerm(identifier)).append(" ").toString());
			}
			sparql.append("} . \n");
			sparql.append("  ?uri dc:identifier ?id .\n");
			sparql.append("}");

			 QueryParams qp = context.getRestParams().init(new QueryParams());
			 qp.setProjectContext(getContext().getProjectContext());
             QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), context.getRestParams(), qp, null, true, false);
			 List<Result> results = queryResults.getResults();
			for (Result result : results) {
				String uri = result.getUri("uri");
				String id = result.getString("id");
				identifierToUriMap.put(id, uri);
			}
		}

		return identifierToUriMap;
	}

	private static String toSparqlTerm(String identifier) {
		String value = String.valueOf(identifier).trim();
		if (value.matches("\\d+")) {
			return value;
		}
		StringBuilder term = new StringBuilder("\"");
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': term.append("\\\\"); break;
			case '"': term.append("\\\""); break;
			case '\'': term.append("\\'"); break;
			case '\n': term.append("\\n"); break;
			case '\r': term.append("\\r"); break;
			case '\t': term.append("\\t"); break;
			case '\b': term.append("\\b"); break;
			case '\f': term.append("\\f"); break;
			default: term.append(c);
			}
		}
		return term.append('"').toString();
	}

  
}
