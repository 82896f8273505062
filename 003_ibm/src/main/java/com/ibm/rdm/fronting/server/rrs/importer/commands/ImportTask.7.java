package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.google.common.collect.Lists;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeType;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.util.CreatedBindingResource;
import com.ibm.rdm.fronting.server.common.util.CreatedModule;
import com.ibm.rdm.fronting.server.common.util.CreatedResource;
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
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.users.IJazzUsers;
import com.ibm.rdm.fronting.server.util.Formatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.osgi.util.NLS;

public class ImportTask extends TransformationTaskBase {

	private ImportFormatReport importReport;
	private final IModuleStorage storage;

	// An attribute value: either a resource URL or a literal
	private class AttributeValue {
		public String resourceValue = null;
		public Literal literalValue = null;

		AttributeValue(String resourceValue) {
			this.resourceValue = resourceValue;
		}

		AttributeValue(Literal literalValue) {
			this.literalValue = literalValue;
		}

		/**
		 * A value built from a String counts as a resource; it is a literal only when literalValue
		 * was set.
		 */
		boolean isResource() {
			if (literalValue == null) {
				return true;
			} else {
				return false;
			}
		}
	}

	// Tags for a given binding placeholder, applied once createModule() has
	// created the bindings.
	private final Map<String, List<String>> bindingTags = new HashMap<String, List<String>>();
	private boolean isCsv;

	/**
	 * Creates the module in the target folder, then records its bindings and URL in the report and
	 * context; the placeholder tags collected during parsing can only be applied now, once the
	 * real bindings exist.
	 */
	private void createModule(Module module, ImportContext importContext) throws Exception {
		FormatImportContext formatImportContext = (FormatImportContext) importContext.getFormatContext();
		String targetFolder = formatImportContext.getFolderLocationUrl();
		CreatedModule newModule = getModuleCreator().createModule(module, targetFolder, getContext().getProjectContext());
		String importedModuleUrl = newModule.getModule().getUrl();

		// Register the bindings of the new module with the report
		List<Binding> kids = newModule.getModule().getStructure().getChildren();
		if (kids != null) {
			registerNewBindings(kids);
		}
		// and remember the module URL
		formatImportContext.setModuleUrl(importedModuleUrl);

		String csvIdentifier = module.getId(); // the ID column of the CSV
		if (csvIdentifier == null) {
			csvIdentifier = importedModuleUrl;
		}
		List<CreatedResource> newResources = newModule.getAllCreatedResources();

		// loop through the new artifacts for tagging
		for (CreatedResource newResource : newResources) {
			// only bindings are tagged
			if (newResource instanceof CreatedBindingResource) {
				// Tags are keyed by the placeholder URL given while parsing, which ties each
				// created binding back to the tags of its row.
				List<String> tags = bindingTags.get(((CreatedBindingResource) newResource).getPlaceholder());
				if (tags != null && tags.size() > 0) {
					tagNewResource(tags, newResource.getLocation());
				}
			}
		}

		importReport.addCreatedModule(importedModuleUrl);
	}

	/**
	 * Walks the binding tree depth-first so that nested bindings are reported as created, not just
	 * the top level.
	 */
	private void registerNewBindings(List<Binding> bindings) {
		if (bindings == null)
			return;
		for (Binding binding : bindings) {
			importReport.addCreatedBinding(binding.getUrl());
			if (binding.getChildren() != null) {
				registerNewBindings(binding.getChildren());
			}
		}
	}

	private Map<String, Binding> createBinding(ImportContext importContext, Module targetModule, IRecord record,
			FormatColumnMap columnMap, IProjectTypeSystem projectTypeSystem,
			Map<WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap,
			AttributeType dateTimeResource, AttributeType artifactsFormatResource, IJazzUsers jazzUsers)
			throws Exception {

		String currentParentIdentifier = null; // to hold the parent identifier value
		FormatImportContext formatImportContext = (FormatImportContext) importContext.getFormatContext();
		// charset for reading the field values
		CharSet charset = CharSet.createCanonical(formatImportContext.getCharset());

		// the result of this method
		Artifact artifact = new Binding();

		// set the ID
		if (columnMap.getFieldIndex("ID") > -1) {
			IField identifierField = record.getField(columnMap.getFieldIndex("ID"));
			String csvIdentifier = identifierField.getValue();
			artifact.setId(csvIdentifier);
		}

		boolean updateMatched = formatImportContext.getUpdateMatched();
		if (updateMatched) {
			List<String> artifactIdentifiers = Lists.newArrayList();
			// find the existing requirements with the same identifier
			String identifier = getIdentifierFromRecord(record, columnMap.getFieldIndex("ID"));
			if (identifier != null) {
				artifactIdentifiers.add(identifier);
			}
			Map<String, Artifact> identifierToArtifactMap = findExistingRequirements(artifactIdentifiers);

			// Get the corresponding artifact for the identifier
			Artifact boundArtifact = identifierToArtifactMap.get(identifier);
			// Put into the imported binding as the BoundArtifact the URL of the
			// artifact it is to bind
			if (boundArtifact != null) {
				String artifactFormatAd = wellKnownAttributeDefinitionMap.get(WellKnownAttributeDefinition.ArtifactFormat).getURI();
				Attribute attr = boundArtifact.getAttributeIfExists(artifactFormatAd);
				if (attr != null) {
					// The format attribute value is expected to hold a "#" fragment, e.g.
					// "...#Module"; the part after it is compared case-insensitively, so existing
					// modules and collections cannot be bound.
					String artifactFormat = attr.getAttrValue().split("#")[1];
					if (("module".equals(artifactFormat.toLowerCase(Locale.ROOT)))
							|| ("collection".equals(artifactFormat.toLowerCase(Locale.ROOT)))) {
						throw new InvalidCsvException(NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Artifact_Format_Not_Permitted, 
								artifactFormat), new IllegalStateException());
					}
				}
				((Binding) artifact).setBoundArtifact(boundArtifact.getUrl());
			}
		}

		// the type must be defined here, and must be in the type
		// system of this project
		IField typeField = record.getField(columnMap.getFieldIndex("Artifact Type"));
		String typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset).trim(), false);

		if (typeUrl == null) {
			throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found, typeField.getValue(charset)));
		}

		artifact.addOfType(typeUrl);

		List<String> attributeDefinitions = new ArrayList<String>();
		List<String> systemAttributeDefinitions = new ArrayList<String>();
		getAttributeDefinitions(projectTypeSystem, typeUrl, attributeDefinitions, systemAttributeDefinitions);

		int count = 0;
		boolean serverGeneratedFlag = true;
		String titleValue = "No Title";
		for (Iterator iterator = record.iterator(); iterator.hasNext();) {
			IField field = (IField) iterator.next();

			// The header size is checked before each field is handled, so a row with one more
			// field than the header fails on that extra field rather than reading past the header.
			if (formatImportContext.getHeaderRecord().size() == count) {
				throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).More_Records_Than_Header, typeField.getValue(charset)));
			}

			if (count == columnMap.getFieldIndex("Artifact Type")) {
				// Set the artifact format
				String artifactFormat = getDefaultFormat(projectTypeSystem, typeUrl);
				// Only types whose default format is "text" may be imported as bindings; any other
				// format rejects the row.
				if (!("text".equals(artifactFormat.toLowerCase(Locale.ROOT)))) {
					throwFormatException(isCsv,
							NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Artifact_Format_Not_Permitted, typeField.getValue(charset)));
				}
				artifact.addAttrVal(wellKnownAttributeDefinitionMap.get(WellKnownAttributeDefinition.ArtifactFormat).getURI(), artifactsFormatResource.getUrl() + '#' + artifactFormat, Attribute.Type.RESOURCE);
			} else if (count == columnMap.getFieldIndex("Primary Text")) {
				String value = field.getValue(charset);
				String rmXhtmlContent = null;
				if(isCsv){
					value = CsvStreamParser.restoreSanitizedContent(value);
					rmXhtmlContent = ImportExportUtils.convertTextToRmXhtml(value);
				}else{
					rmXhtmlContent = ImportExportUtils.convertTextToRmXhtmlForXLS(value);
				}

				artifact.addAttrVal(wellKnownAttributeDefinitionMap.get(WellKnownAttributeDefinition.PrimaryText).getURI(), rmXhtmlContent, Attribute.Type.LITERAL);
				// Primary Text gives the title when there is no Name column
				// or no title has been found yet
				if (columnMap.getFieldIndex("Name") == -1 || "No Title".equals(titleValue)) {
					// The summary is the first line of the XHTML, limited to 256 characters; empty
					// content or a blank summary falls back to "No Title", and the result is
					// XML-unescaped before it becomes the title.
					String primaryTextSummary = (rmXhtmlContent.length() > 0 ? Formatter.summariseXhtmlFirstLine(rmXhtmlContent, 256)
							 : "No Title");
					primaryTextSummary = primaryTextSummary == null || primaryTextSummary.trim().length() == 0 ? 
							"No Title" : primaryTextSummary;
					titleValue = StringEscapeUtils.unescapeXml(primaryTextSummary);
				}
			} else if (count == columnMap.getFieldIndex("Name")) {
				String value = field.getValue(charset);
				if(isCsv){
					value = CsvStreamParser.restoreSanitizedContent(value);
				}
				if (value != null && !"".equals(value.trim())) {
					serverGeneratedFlag = false;
					titleValue = value;
				}
			} else if (count == columnMap.getFieldIndex("parentBinding")) {
				currentParentIdentifier = field.getValue();
				if (currentParentIdentifier != null) {
					// Remove any quote characters that may be at the beginning or end of the string 
					currentParentIdentifier = removeQuotes(currentParentIdentifier);
					currentParentIdentifier = currentParentIdentifier.trim();
				}
			} else if (count == columnMap.getFieldIndex("isHeading")) {
				// Any value other than "true", ignoring case, including null, gives false.
				Boolean isHeading = new Boolean(field.getValue());
				if (artifact instanceof Binding)
					((Binding) artifact).setHeading(isHeading.booleanValue());
			} else {
				AttributeValue[] values = null;
				boolean unknownAttribute = false;
				boolean systemAttribute = false;
				boolean ignoreAttribute = false;
				String attrDefUrl = formatImportContext.getHeaderRecord().getField(count).getUrl();
				String valueType = null; 

				if (attrDefUrl == null) {
					unknownAttribute = true;
				}

				// Ignore attribute definitions that belong neither to this type
				// nor to the system attributes
				else if (!attributeDefinitions.contains(attrDefUrl) && !systemAttributeDefinitions.contains(attrDefUrl)) {
					ignoreAttribute = true;
				} 
				else {
					// The well-known artifact format counts as a system attribute
					WellKnownAttributeDefinition wellKnownAttributeDefinition = projectTypeSystem.getWellKnownAttributeDefinition(attrDefUrl);
					boolean artifactFormat = (wellKnownAttributeDefinition != null && WellKnownAttributeDefinition.ArtifactFormat == wellKnownAttributeDefinition);
					systemAttribute = projectTypeSystem.isSystemAttribute(attrDefUrl) || artifactFormat;

					if (!systemAttribute) {
						// Remove the attrDef from the list each time it is used  
						attributeDefinitions.remove(attrDefUrl);
						IField headerField = formatImportContext.getHeaderRecord().getField(count);

						if (headerField.getModel() != null) {
							Model attributeDefinitionModel = formatImportContext.getHeaderRecord().getField(count).getModel();
							String attributeDefinitionModelUrl = formatImportContext.getHeaderRecord().getField(count).getUrl();
							boolean isMultiValued = Activator.getInstance().getService(IImporterHelper.class).isMultiValued(attributeDefinitionModel);
							Statement mandatoryStatement = getMandatory(attributeDefinitionModel); 
							boolean mandatory = mandatoryStatement == null ? false : mandatoryStatement.getObject().asLiteral().getBoolean();  
							List<Statement> defaultValueStatements = getDefaultValues(attributeDefinitionModel);
							ResIterator resIterator = attributeDefinitionModel.listResourcesWithProperty(RRMType.range);
							Resource attributeDefinition = resIterator.next();
							Statement range = attributeDefinition.getProperty(RRMType.range);
							Resource rangeResource = range.getResource();

							AttributeType attributeType = projectTypeSystem.getAttributeType(rangeResource.getURI());

							if (attributeType != null && attributeType.getValueType() != null) {
								valueType = attributeType.getValueType();
								if (attributeType.isEnumeration()) {
									// enumeration attribute types
									values = handleCustomAttributeType(attributeType, field, charset, defaultValueStatements, isMultiValued, 
											importContext, projectTypeSystem, attrDefUrl, jazzUsers, mandatory);
								} else {
									// Server well known attribute types
									WellKnownAttributeType wellKnownAttributeType = WellKnownAttributeType.findWellKnownAttributeType(attributeType.getValueType());
									values = handleWellKnownAttributeType(attributeDefinitionModelUrl, wellKnownAttributeType, isMultiValued,
											importContext, field, charset, defaultValueStatements, jazzUsers, mandatory);
								}
							}

							// if the attribute value is not set at all, don't create it,
							// unless it is mandatory
							if (values == null || (values.length == 1 && values[0] == null && !mandatory)) ignoreAttribute = true;
						}
					}
				}

				if (!systemAttribute && !unknownAttribute && !ignoreAttribute) {
					for (AttributeValue value : values) {
						// A null entry here means a value could not be resolved; the row is
						// rejected instead of writing a partial attribute.
						if (value == null) {
							throwFormatException(isCsv,
									NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found, typeField.getValue(charset)));
						}
						if (value.isResource()) {
							artifact.addAttrVal(attrDefUrl, value.resourceValue, Attribute.Type.RESOURCE);
						} else {
							String val = value.literalValue.getValue().toString();
							if(isCsv){
								val = CsvStreamParser.restoreSanitizedContent(val);
							}
							// A literal starting with "-T" has those two characters removed before
							// it is stored, e.g. "-T12:00" is stored as "12:00".
							if(val != null  && val.startsWith("-T")){
								// strip the leading "-T" marker
								val = val.substring(2);
							}
							artifact.addAttrVal(attrDefUrl, val, AttributeType.getXSDDatatype(valueType));
						}
					}
				}
			}

			count++;
		}

		// Without a Name value, a title other than "No Title" is cleared
		if (serverGeneratedFlag && !titleValue.equalsIgnoreCase("No Title") ) {
			titleValue = "";
		}
		artifact.addAttrVal(wellKnownAttributeDefinitionMap.get(WellKnownAttributeDefinition.Title).getURI(), titleValue, XSDDatatype.XSDstring);

		// Set missing values to default value
		setDefaultsForMissingColumns(artifact, attributeDefinitions, projectTypeSystem);

		// check to see if there are more header fields than entries in this
		// row of the csv
		if (formatImportContext.getHeaderRecord().size() > count) {
			throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Less_Records_Than_Header, typeField.getValue(charset)));
		}

		// Give the binding a unique placeholder URL
		String placeholderURL = storage.getPlaceHolderUrl();
		if (placeholderURL.endsWith("/placeholder")) {
			// When the storage URL ends in "/placeholder", that segment is swapped for a random
			// UUID, e.g. ".../placeholder" becomes ".../3f2a…"; otherwise the UUID is appended
			// directly, so each binding gets a distinct placeholder.
			placeholderURL = placeholderURL.replace("/placeholder", '/'+String.valueOf(UUID.randomUUID()));
		} else {
			placeholderURL += String.valueOf(UUID.randomUUID());
		}
		artifact.setUrl(placeholderURL);
		((Binding) artifact).setModule(targetModule.getUrl());
		// keyed by the parent binding identifier
		Map<String, Binding> newBinding = new HashMap<String, Binding>(1);
		// The returned map holds exactly one entry, keyed by the parent identifier from the
		// "parentBinding" column; the key is null when that column is absent or its cell is null.
		newBinding.put(currentParentIdentifier, (Binding)artifact);
		return newBinding;
	}

	/**
	 * Adds the default values of every definition that had no column in the row; definitions with
	 * no type resource or model are skipped, and empty literal defaults are not added.
	 */
	private void setDefaultsForMissingColumns(Artifact rrcSchemaResource, List<String> attributeDefinitions, IProjectTypeSystem projectTypeSystem) throws Exception {
		for (String attrDefUrl : attributeDefinitions) {
			Resource attrDef = projectTypeSystem.getTypeResource(attrDefUrl);
			if (attrDef == null) {
				continue;
			}

			Model def = attrDef.getModel();
			if (def == null) {
				continue;
			}

			List<Statement> defaultValueStatements = getDefaultValues(def);

			for (Statement defaultValueStatement : defaultValueStatements) {
				//Case 1 : literal default value
				if (defaultValueStatement.getObject().isLiteral()) {
					String defaultValue = defaultValueStatement.getObject().asLiteral().getString();
					if (defaultValue != null && !"".equals(defaultValue)) {
						RDFDatatype rdfDataType = defaultValueStatement.getObject().asLiteral().getDatatype();
						// The same "-T" prefix is removed from literal defaults, matching the
						// handling of imported cell values.
						if(defaultValue  != null  && defaultValue.startsWith("-T")){
							// strip the leading "-T" marker
							defaultValue = defaultValue.substring(2);
						}
						rrcSchemaResource.addAttrVal(attrDefUrl, defaultValue, rdfDataType);
					}
				} else if (defaultValueStatement.getObject().isResource()) {
					String defaultValue = defaultValueStatement.getObject().asResource().getURI();
					// A resource with no URI is a blank node, whose actual default is read from
					// its rdf:value, either as a literal or as a resource URI.
					if (defaultValue == null) {
						// blank node: the value is held in its rdf:value property
						Resource resource = defaultValueStatement.getObject().asResource();
						Statement valueStatement = resource.getProperty(RDF.value);
						//case 2 : literal value
						if (valueStatement.getObject().isLiteral()) {
							RDFDatatype rdfDataType = valueStatement.getObject().asLiteral().getDatatype();
							Literal lit = valueStatement.getObject().asLiteral();
							evaluateTypeVsValue(lit);
							rrcSchemaResource.addAttrVal(attrDefUrl, lit.getString(), rdfDataType);
						} else if (valueStatement.getObject().isResource()) {
							defaultValue = valueStatement.getObject().asResource().getURI();
							//Case 3 : resource default value
							rrcSchemaResource.addAttrVal(attrDefUrl, defaultValue, Attribute.Type.RESOURCE);
						}
					} else {
						defaultValue = defaultValueStatement.getObject().asResource().getURI();
						//Case 3 : resource default value
						rrcSchemaResource.addAttrVal(attrDefUrl, defaultValue, Attribute.Type.RESOURCE);
					}					
				}
			}
		}
	}

	/**
	 * Resolves an enumeration cell to list item URLs by comparing titles, trimmed and
	 * case-insensitively. An empty cell yields the resource defaults, which may be an empty array,
	 * and a title that matches no item rejects the row.
	 */
	private AttributeValue[] handleCustomAttributeType(AttributeType attributeType, IField field, 
			CharSet charset, List<Statement> defaultValueStatements, boolean isMultiValued, ImportContext importContext, 
			IProjectTypeSystem projectTypeSystem, String attrDefUrl, IJazzUsers jazzUsers, boolean mandatory) throws Exception {

		AttributeValue[] values = new AttributeValue[1];
		String csvValue = field.getValue(charset);
		if(isCsv) {
			csvValue = CsvStreamParser.restoreSanitizedContent(csvValue);
		}

		// Empty cell: return the default values
		if (csvValue.length() == 0) {
			List<AttributeValue> retValue = new ArrayList<AttributeValue>();
			for (Statement defaultValueStatement : defaultValueStatements) {
				if (defaultValueStatement != null && defaultValueStatement.getObject().isResource()) {

					if (defaultValueStatement.getObject().asResource().getURI() != null) {
						AttributeValue value = new AttributeValue(defaultValueStatement.getObject().asResource().getURI());
						retValue.add(value);
					} else {
						Resource resource = defaultValueStatement.getObject().asResource();
						Statement valueStatement = resource.getProperty(RDF.value);

						if (valueStatement.getObject().isResource()) {
							AttributeValue value = new AttributeValue(valueStatement.getObject().asResource().getURI());
							retValue.add(value);
						}
					}
				} 
			}
			values = retValue.toArray(new AttributeValue[0]);
			return values;
		}

		String[] stringValues = null;

		if (isMultiValued) {
			// A multi-valued cell is split using the format context's rules; a single-valued cell
			// is matched whole, as one value.
			stringValues = getMultiValues(field.getValue(charset), (FormatImportContext) importContext.getFormatContext());
		} else {
			stringValues = new String[]{ csvValue };
		}

		// Match each value against the enumeration entries
		List<ListItem> enumEntries = attributeType.getListItems();
		values = new AttributeValue[stringValues.length];

		for (int j = 0; j < stringValues.length; j++) {
			AttributeValue multiValue = null;
			for (ListItem enumEntry : enumEntries) {
				String title = enumEntry.getTitle();

				if (title.trim().toLowerCase().equals(stringValues[j].trim().toLowerCase())) {
					multiValue = new AttributeValue(enumEntry.getUrl());
					break;
				}
			}

			// We have an incorrect enumeration value
			if (multiValue == null) {
				String attrName = attrDefUrl;
				AttributeDefinition attrDef = projectTypeSystem.getAttributeDefinition(attrDefUrl);
				if (attrDef != null && attrDef.getTitle() != null) {
					attrName = attrDef.getTitle();
				}
				throwFormatException(isCsv,
						NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Enum_Value_Not_Found, stringValues[j].trim(), attrName));
			} 
			values[j] = multiValue;
		}

		if (mandatory) {
			// This mandatory check runs only for non-empty cells, because the empty-cell case
			// returns earlier with the defaults.
			if (values.length == 0 || values[0] == null) {
				String attrName = attrDefUrl;
				AttributeDefinition attrDef = projectTypeSystem.getAttributeDefinition(attrDefUrl);
				if (attrDef != null && attrDef.getTitle() != null) {
					attrName = attrDef.getTitle();
				}
				throwFormatException(isCsv, NLS.bind(
						RRSNLS.getNLS(ImportServiceMessages.class).Enum_Value_Not_Found, "", attrName));
			}
		}

		return values;
	}

}
