package com.ibm.rdm.fronting.server.rrs.importer.commands;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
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
import com.ibm.rdm.fronting.server.rrs.importer.xls.InvalidXlsException;
import com.ibm.rdm.fronting.server.services.requirements.IAttributeDenormalizerHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.users.IJazzUsers;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.eclipse.osgi.util.NLS;

public class ImportTask extends TransformationTaskBase {

	private ImportPermissions importPermissions;
	private boolean isCsv;

	private class AttributeValue
	{
		public String resourceValue = null;
		public Literal literalValue = null;

		AttributeValue(String resourceValue)
		{
			this.resourceValue = resourceValue;
		}

		AttributeValue(Literal literalValue)
		{
			this.literalValue = literalValue;
		}

		boolean isResource()
		{
			if(literalValue == null ){
				return true;
			}
			return false;
		}
	}

	private IServiceRequest createRequirement(ImportContext importContext, IRecord record, FormatColumnMap columnMap,
															   IProjectTypeSystem projectTypeSystem,
															   Map<RRMType.WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap,
															   AttributeType artifactsFormatResource,
															   IJazzUsers jazzUsers
	) throws Exception
	{
		FormatImportContext formatImportContext = (FormatImportContext)importContext.getFormatContext();
		String folderProcessArea = importPermissions.getFolderProcessArea(formatImportContext);

		CharSet charset = CharSet.createCanonical(formatImportContext.getCharset());
		Model model = RRMModel.initialiseRRMModel();

		Resource rrcSchemaResource = model.createResource("", RRMType.Artifact);
		rrcSchemaResource.addProperty(RRMOperation.processArea, rrcSchemaResource.getModel().createResource(folderProcessArea));

		IField typeField = record.getField(columnMap.getFieldIndex("Artifact Type"));
		String typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset).trim(), false);
		// The lookup is tried first with the trimmed title, then with the raw value, so titles
		// that really contain leading or trailing spaces still resolve.
		if(typeUrl==null){
			// don't trim the string and try again
			typeUrl = projectTypeSystem.findObjectTypeUriByTitle(typeField.getValue(charset), false);
			if(typeUrl==null){
				throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Type_Not_Found, typeField.getValue(charset)));
			}
		}
		Resource typeResource = makeResource(rrcSchemaResource.getModel(), typeUrl);
		rrcSchemaResource.addProperty(RRMType.ofType, typeResource);

		List<String> attributeDefinitions = new ArrayList<String>();
		List<String> systemAttributeDefinitions = new ArrayList<String>();
		getAttributeDefinitions(projectTypeSystem, typeUrl, attributeDefinitions, systemAttributeDefinitions);

		int count = 0;
		String titleValue = "No Title";
		for(IField field : record){
			// Each field position must map to a header column; a record with more fields than the
			// header has columns is rejected before the extra field is read.
			if(formatImportContext.getHeaderRecord().size() == count){
				throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).More_Records_Than_Header, typeField.getValue(charset)));
			}

			// Column roles are matched by position via the column map; a column name absent from
			// the map yields -1, so that branch never matches and the field falls through to the
			// generic attribute handling.
			if(count == columnMap.getFieldIndex("Artifact Type")){

				String artifactFormat = getDefaultFormat(projectTypeSystem, typeUrl);
				// Only artifact types whose default format is "text" can be imported; an empty
				// default format (type not found or no format set) is also rejected here.
				if("text".equals(artifactFormat.toLowerCase(Locale.ROOT))==false){
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Artifact_Format_Not_Permitted, artifactFormat));
				}
				// The format value is a fragment resource on the artifacts format type, e.g. a
				// type URL ending ".../formats" and format "Text" gives ".../formats#Text".
				Resource artifactFormatRelativeResource = makeResource(rrcSchemaResource.getModel(), artifactsFormatResource.getUrl() + "#" + artifactFormat);

				rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel().createResource()
						.addProperty(RDF.value, artifactFormatRelativeResource)
						.addProperty(RRMType.hasAttrDef, wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.ArtifactFormat)));
			}
			else if(count == columnMap.getFieldIndex("Primary Text")){

				Map<String, String> idMapFromContext = new HashMap<String, String>();
				Map<String, String> idMapFromContext_image = new HashMap<String, String>();
				Map<String, String> idMapFromDB = new HashMap<String, String>();

				String text = field.getValue(charset);

				if (isCsv)
				{
					// CSV cells are restored before link and image ids are extracted, otherwise
					// the id patterns would be matched against the sanitized form.
					text = CsvStreamParser.restoreSanitizedContent(text);
				}
				idMapFromContext = ImportExportUtils.getIdUriMapFromContext(text);
				idMapFromContext_image = ImportExportUtils.getIdUriMapFromContextForImage(text);

				//Store the ids from context into an arraylist for querying Database in batches.
				List<String> IdlistfromContext = new ArrayList<String>(idMapFromContext.keySet());
				idMapFromDB = queryAcrossProjectsById(IdlistfromContext);

				//Find out the id of Images from the wrappedResourceMap and find corresponding uri in db 
				//and replace the uri with old uri of image accordingly in idMapFromDB;
				if (idMapFromContext_image.size() > 0)
					idMapFromDB = replaceWrappedResourcesUrl(idMapFromDB, idMapFromContext_image);

				//Find ids and uris from RM import format of primaryText and replace them with ids and uris of the records that are already imported.
				text = validateIdsUrisForLinksandImages(text, idMapFromDB);


				//Now replace the id uri specified in the Primary Text section with ids and uris of the records that are already imported.
				field.setValue(text);
				String rmXhtmlContent = field.getRmXhtmlValue(charset);

				rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel()
						.createResource()
						.addProperty(RDF.value, rrcSchemaResource.getModel().createLiteral(rmXhtmlContent, true))
						.addProperty(RRMType.hasAttrDef, wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.PrimaryText)));
				// If the record has no Name column, or no non-empty Name has been read yet, the
				// title becomes empty instead of the "No Title" placeholder; a Name column placed
				// after Primary Text can still set it afterwards.
				if(columnMap.getFieldIndex("Name")==-1 || ("No Title").equals(titleValue))
				{
					titleValue = "";                	
				}


			}
			else if(count == columnMap.getFieldIndex("Name")){

				String value = field.getValue(charset);

				if (isCsv)
				{
					value = CsvStreamParser.restoreSanitizedContent(value);				
				}
				// A blank or whitespace-only Name leaves the current title unchanged.
				if(value!=null && !("").equals(value.trim())){
					titleValue = value;	
				}
			}
			else{

				AttributeValue[] values = null;
				boolean unknownAttribute = false;
				boolean systemAttribute = false;
				boolean ignoreAttribute = false;

				// The header field URL identifies the attribute definition; a column without one
				// is treated as unknown and skipped.
				String attrDefUrl = formatImportContext.getHeaderRecord().getField(count).getUrl();
				if(attrDefUrl==null){
					unknownAttribute = true;
				}else if(attributeDefinitions.contains(attrDefUrl) || systemAttributeDefinitions.contains(attrDefUrl)){

					RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition =
							projectTypeSystem.getWellKnownAttributeDefinition(attrDefUrl);
					boolean artifactFormat = (wellKnownAttributeDefinition != null) &&
											 (RRMType.WellKnownAttributeDefinition.ArtifactFormat == wellKnownAttributeDefinition);
					// ArtifactFormat is special
					systemAttribute = projectTypeSystem.isSystemAttribute(attrDefUrl) || artifactFormat;
					if(!systemAttribute){

						// Removing the definition marks it as supplied by the record, so the
						// default-value pass after the loop does not add it a second time. This
						// happens even when the value later turns out empty and is ignored.
						attributeDefinitions.remove(attrDefUrl);

						IField headerField = formatImportContext.getHeaderRecord().getField(count);

						if(headerField.getModel()!=null){
							Model attributeDefinitionModel = formatImportContext.getHeaderRecord().getField(count).getModel();
							String attributeDefinitionModelUrl = formatImportContext.getHeaderRecord().getField(count).getUrl();
							boolean isMultiValued = ((IImporterHelper)Activator.getInstance().getService(IImporterHelper.class)).isMultiValued(attributeDefinitionModel);
							Statement mandatoryStatement = getMandatory(attributeDefinitionModel);
							boolean mandatory = mandatoryStatement != null ? mandatoryStatement.getObject().asLiteral().getBoolean() : false;
							List<Statement> defaultValueStatements = getDefaultValues(attributeDefinitionModel);
							// Locate the attribute definition resource that carries the range;
							// only the first one is used
							ResIterator resIterator = attributeDefinitionModel.listResourcesWithProperty(RRMType.range);
							// Assumes the header model holds at least one resource with a range;
							// next() throws if there is none.
							Resource attributeDefinition = resIterator.next();
							Statement range = attributeDefinition.getProperty(RRMType.range);
							Resource rangeResource = range.getResource();

							AttributeType attributeType = projectTypeSystem.getAttributeType(rangeResource.getURI());

							if(attributeType!=null && attributeType.getValueType() != null) {

								if (! attributeType.isEnumeration())
								{
									RRMType.WellKnownAttributeType wellKnownAttributeType = RRMType.WellKnownAttributeType.findWellKnownAttributeType(attributeType.getValueType());

									values = handleWellKnownAttributeType( attributeDefinitionModelUrl, wellKnownAttributeType, isMultiValued
											, importContext, field, charset, defaultValueStatements, jazzUsers, mandatory)
															 ;
								}
								else
								{
									values = handleCustomAttributeType(attributeType, field, charset, defaultValueStatements,
																	   isMultiValued, importContext, projectTypeSystem, attrDefUrl, jazzUsers, mandatory);
								}

							}

							// A single null value means the cell gave nothing; it is dropped
							// unless the attribute is mandatory, in which case the loop below
							// raises a format error.
							if(values==null || (values.length==1 && (values[0]==null) && !mandatory))
								ignoreAttribute = true;
						}
					}
				}else{
					ignoreAttribute = true;
				}

				// Values are only written for non-system, known, non-ignored attributes; system
				// attributes such as ArtifactFormat are set elsewhere or by the server.
				if(!systemAttribute && !unknownAttribute && !ignoreAttribute){

					for(AttributeValue value : values){
						if(value==null){
							throwFormatException(isCsv, ((ImportServiceMessages)RRSNLS.getNLS(ImportServiceMessages.class)).Type_Not_Found);
						}

						RDFNode valueNode;
						if(!value.isResource()) {
							// Throws if the literal text does not parse as its declared datatype,
							// so bad cells fail the record rather than being stored.
							evaluateTypeVsValue(value.literalValue);
							valueNode = value.literalValue;
						}
						else{
							valueNode = model.createResource(value.resourceValue);
						}
						rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel().createResource()
								.addProperty(RDF.value, valueNode)
								.addProperty(RRMType.hasAttrDef, rrcSchemaResource.getModel().createResource(attrDefUrl)));
					}
				}
			}
			count++;
		}

		// The title is always written once, after all fields, so a Name column anywhere in the row
		// takes effect.
		rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel()
				.createResource()
				.addProperty(RDF.value, rrcSchemaResource.getModel().createTypedLiteral(titleValue, XSDDatatype.XSDstring))
				.addProperty(RRMType.hasAttrDef, wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.Title)));

		// Apply default values of the attribute definitions not set by the record
		for(String attrDefUrl : attributeDefinitions){

			Resource attrDef = projectTypeSystem.getTypeResource(attrDefUrl);
			if(attrDef == null)
				continue;

			Model def = attrDef.getModel();				
			
			if(def == null)
				continue;

			List<Statement> defaultValueStatements = getDefaultValues(def);

			for(Statement defaultValueStatement : defaultValueStatements){

				if(defaultValueStatement.getObject().isLiteral()){
					String defaultValue = defaultValueStatement.getObject().asLiteral().getString();
					
					// Empty literal defaults are skipped rather than written as empty values.
					if(defaultValue != null && !("").equals(defaultValue)){

						RDFDatatype rdfDataType = defaultValueStatement.getObject().asLiteral().getDatatype();
						Literal defaultValueNode = null;

						if(rdfDataType==null){
							defaultValueNode = model.createLiteral(defaultValue);
						}else{
							defaultValueNode = model.createTypedLiteral(defaultValue, rdfDataType);
						}
						if(defaultValueNode==null)
							continue;

						// fails when the value does not match its datatype
						evaluateTypeVsValue(defaultValueNode);
						rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel()
								.createResource()
								.addProperty(RDF.value, defaultValueNode)
								.addProperty(RRMType.hasAttrDef, rrcSchemaResource.getModel().createResource(attrDefUrl)));
					}

				}else if(defaultValueStatement.getObject().isResource()){
					
					String defaultValue = defaultValueStatement.getObject().asResource().getURI();
					Resource defaultValueNode = null;

					// A default resource without a URI is a blank node wrapping the actual value
					// under rdf:value.
					if(defaultValue==null){
						
						Resource objectResource = defaultValueStatement.getObject().asResource();
						Statement valueStatement = objectResource.getProperty(RDF.value);

						if(valueStatement.getObject().isLiteral()){
							Statement rangeStatement = attrDef.getProperty(RRMType.range);

							AttributeType attrType = null;
							if(rangeStatement != null){
								Resource range = rangeStatement.getResource();
								attrType = projectTypeSystem.getAttributeType(range.getURI());
							}

							// Wrapped literal defaults are checked against enumeration membership
							// or the min/max range before being written; an invalid default is
							// silently dropped.
							if(validateInitialValues(attrType, defaultValueStatement.getObject())){ 
									Literal lit = valueStatement.getObject().asLiteral();
									evaluateTypeVsValue(lit);
									rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel()
											.createResource()
											.addProperty(RDF.value, lit)
											.addProperty(RRMType.hasAttrDef, rrcSchemaResource.getModel().createResource(attrDefUrl)));
								}
							}else if(valueStatement.getObject().isResource()){
								defaultValueNode = valueStatement.getObject().asResource();
								defaultValue = valueStatement.getObject().asResource().getURI();
								rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel()
										.createResource()
										.addProperty(RDF.value, defaultValueNode)
										.addProperty(RRMType.hasAttrDef, rrcSchemaResource.getModel().createResource(attrDefUrl)));
							}
						}
					else{
						
						defaultValueNode = defaultValueStatement.getObject().asResource();
						rrcSchemaResource.addProperty(RRMType.hasAttrVal, rrcSchemaResource.getModel()
								.createResource()
								.addProperty(RDF.value, defaultValueNode)
								.addProperty(RRMType.hasAttrDef, rrcSchemaResource.getModel().createResource(attrDefUrl)));
					}
				}
			}
		}

		// A record shorter than the header is rejected only after it has been fully processed,
		// since count equals the number of fields read.
		if(formatImportContext.getHeaderRecord().size() > count){
			throwFormatException(isCsv, ((ImportServiceMessages)RRSNLS.getNLS(ImportServiceMessages.class)).Less_Records_Than_Header);
		}

		((IAttributeDenormalizerHelper)Activator.getInstance().getService(IAttributeDenormalizerHelper.class)).denormalize(getContext().getProjectContext(), getContext().getConfiguration(), model, false);
		IServiceRequest request = createServiceRequest( getContext(), getContext().getActiveChangeSet(), model, null );
		
		return request;
	}

	/**
	 * Collects the attribute definitions and the system attribute definitions of the object type.
	 * 
	 * @param projectTypeSystem
	 * @param typeUrl
	 * @param attributeDefinitions
	 * @param systemAttributeDefinitions
	 */
	private void getAttributeDefinitions(IProjectTypeSystem projectTypeSystem, String typeUrl, List<String> attributeDefinitions, List<String> systemAttributeDefinitions) {
		ObjectType objectType = projectTypeSystem.getObjectType(typeUrl);

		// Throws if the type URL does not resolve to an object type.
		List<String> attributes = objectType.getHasAttributes();

		attributeDefinitions.addAll(attributes);

		List<String> systemAttributes = objectType.getHasSystemAttributes();
        
		systemAttributeDefinitions.addAll(systemAttributes);
	}

	/**
	 * Returns an empty string when the type is unknown or has no default format, never null.
	 */
	private String getDefaultFormat(IProjectTypeSystem projectTypeSystem, String typeUrl) {
		String artifactFormat = "";

		ObjectType objectType = projectTypeSystem.getObjectType(typeUrl);

		if (objectType != null) {
			String defaultFormat = objectType.getDefaultFormat();
			if (defaultFormat != null) {
				artifactFormat = defaultFormat;
			}
		}
		return artifactFormat;
	}

	/**
	 * Always throws; callers rely on it not returning. The exception type follows the source
	 * format so the caller can report CSV and spreadsheet errors apart.
	 */
	public void throwFormatException(boolean isCsv, String message){
		if(isCsv){
			throw new InvalidCsvException(message, new IllegalStateException());
		}else{
			throw new InvalidXlsException(message, new IllegalStateException());
		}
	}

	/**
	 * Returns true when nothing can be checked: no attribute type, a non-resource value for an
	 * enumeration, or a missing min or max bound.
	 */
	private static boolean validateInitialValues(AttributeType attrType, RDFNode defaultValueNode) {

		if(attrType != null){

			if(attrType.isEnumeration()){
				if(defaultValueNode.isResource()){
					Resource defValResource = defaultValueNode.asResource();
					List<ListItem> enumItems = attrType.getListItems();

					for(ListItem enumItem : enumItems){
						if(enumItem.getUrl().equals(defValResource.getURI()))
							return true;
					}					
					return false;
				}
			}else if(attrType.getMaxValue() != null && attrType.getMinValue() != null){
				// Bounds are parsed as int, so a non-integer min or max throws
				// NumberFormatException here.
				int max = Integer.parseInt(attrType.getMaxValue());
				int min = Integer.parseInt(attrType.getMinValue());
				if(defaultValueNode.isLiteral()){
					Literal l = defaultValueNode.asLiteral();
					int value = l.getInt();
					// Bounds are inclusive: with min 1 and max 5, both 1 and 5 pass and 6 fails.
					if(value <= max && value >= min)
						return true;					
					return false;					
				}
			}

		}
		return true;
	}

	/**
	 * Used for its side effect: reading the literal as its declared type throws when the lexical
	 * form does not match, e.g. "abc" typed as int. The returned string is ignored by callers.
	 */
	private String evaluateTypeVsValue(Literal literal) throws Exception{
		if(ImportExportUtils.RMImportDataTypes.FLOAT.getValue().equals(literal.getDatatypeURI())){
			literal.getFloat(); 
			return String.valueOf(literal.getFloat());
		}
		else if(ImportExportUtils.RMImportDataTypes.DOUBLE.getValue().equals(literal.getDatatypeURI())){
			return String.valueOf(literal.getDouble()); 
		}
		else if(ImportExportUtils.RMImportDataTypes.SHORT.getValue().equals(literal.getDatatypeURI())){
			return String.valueOf(literal.getShort()); 
		}
		else if(ImportExportUtils.RMImportDataTypes.INT.getValue().equals(literal.getDatatypeURI())){
			return String.valueOf(literal.getInt()); 
		}
		else if(ImportExportUtils.RMImportDataTypes.LONG.getValue().equals(literal.getDatatypeURI())){
			return String.valueOf(literal.getLong()); 
		}
		else if(ImportExportUtils.RMImportDataTypes.BOOLEAN.getValue().equals(literal.getDatatypeURI())){
			return String.valueOf(literal.getBoolean()); 
		}
		return String.valueOf(literal.getString()); 
	}

	private IServiceRequest createServiceRequest( InternalHttpExecutionContext context, ChangeSet set, Model model, String conceptUri ) {
		// The storage parameters are copied into fresh artifact params so the settings made below
		// do not change the context's own params.
		ArtifactParams params = (ArtifactParams)context.getStorageParams().copy( new ArtifactParams() );
		params.setModel( model );
		params.setChangeSet( set );
		params.setContentType( HttpContentTypes.RdfXml.getMimeType() );
		
		// A null concept URI selects creation; otherwise the same URI is used both as the request
		// URI and the concept URI for an update.
		if( conceptUri == null ) { // this is create
			return IArtifactService.CREATE.create( params );
		}
else { // this is update
			params.setURI( conceptUri );
			params.setConceptUri( conceptUri );
			return IArtifactService.UPDATE.create( params );
		}
	}

	/**
	 * Records and requests are kept in two parallel lists; index i of one always matches index i
	 * of the other, since addRequest is the only way to add.
	 */
	private class ServiceRequestRecordList {

		private final List<IRecord> records = new ArrayList<IRecord>();
		private final List<IServiceRequest> serviceRequests = new ArrayList<IServiceRequest>();

		ServiceRequestRecordList() {}

		public void addRequest(IRecord record, IServiceRequest serviceRequest) {
			records.add(record);
			serviceRequests.add(serviceRequest);
		}

		public List<IRecord> getRecords() {
			return records;
		}

		public List<IServiceRequest> getServiceRequests() {
			return serviceRequests;
		}

		public int size() {
			return records.size();
		}
	}

	private class BindingRow {
		private final int rowCount;
		private final Binding binding;

		public BindingRow(int rowCount, Binding binding) {
			this.rowCount = rowCount;
			this.binding = binding;
		}

		public int getRowCount() {
			return rowCount;
		}

		public Binding getBinding() {
			return binding;
		}
	}

}
