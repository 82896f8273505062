package com.ibm.rdm.fronting.server.rrs.importer.view;

import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.jena.core.RRMAggregate;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.jena.core.Suspect;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.rrs.importer.ExportContext;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.IRecord;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.format.IValueFormatter;
import com.ibm.rdm.fronting.server.rrs.importer.utils.ImportExportUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ExportViewSolutionConverter implements
		IExportViewSolutionConverter {
	
	/**
	 * These suffixes are tested by isAuxLinkField; a link binding whose name ends in the
	 * identifier, title or direction suffix is treated as auxiliary and produces no column.
	 */
	private static final String TITLE_RQL    = "<" + DCTerms.title.getURI() + ">";
	private static final String IDENTIFIER_RQL    = "<" + DCTerms.identifier.getURI() + ">";

	private static final String LINK_DIR_RQL = ".<http://www.ibm.com/xmlns/rdm/rql/dir>";

	/**
	 * Supplies the field factory, header record, delimiters, export format and project type system
	 * to every populate method.
	 */
	protected ExportContext exportContext;
	private SolutionPropertyLoader solutionPropertyLoader;
	private IValueFormatter formatter;

	public ExportViewSolutionConverter(ExportContext exportContext, IValueFormatter formatter) {
		this.exportContext = exportContext;
		this.formatter = formatter;
		solutionPropertyLoader = new SolutionPropertyLoader(exportContext);
	}

	/**
	 * After the properties are placed, fillEmptyFields runs with the context header record's size
	 * and the text delimiter. Column lookups during population use the headerRecord argument
	 * instead.
	 */
	public IRecord convert(IRecord headerRecord, ViewQuerySolution solution)
			throws Exception {

		IRecord requirementRecord = exportContext.getFieldFactory().createRecord();

		String objectUrl = solution.getObjectUrl();
		populateProperties(solution, objectUrl, requirementRecord, headerRecord);
		requirementRecord.fillEmptyFields(exportContext.getHeaderRecord().size(), exportContext.getTextDelimiter());

		return requirementRecord;

	}

	private void populateProperties(ViewQuerySolution solution,
			String objectUrl, IRecord requirementRecord, IRecord headerRecord)
			throws Exception {
		Map<String, List<Binding>> multiValueMap = toMultiValueMap(solution);
		Set<String> varNames = multiValueMap.keySet();
		// Fields whose property the loader returns as null add nothing to the record.
		for (String varName : varNames) {
			if(varName.startsWith("R1.<")) {	
				List<Binding> bindings = multiValueMap.get(varName);
				SolutionProperty property = solutionPropertyLoader.load(headerRecord, varName, objectUrl, bindings, multiValueMap);
				if(property != null) {
					populateProperty(property, requirementRecord, headerRecord);
				}
			}
		}
	}
		
	/**
	 * The view can select multiple values for each type, so we render the 
	 * values in the resulting solution as a multi-valued map so that we have
	 * one row per type, and the value list is captured in the map value.
	 */
	private Map<String,List<Binding>> toMultiValueMap(ViewQuerySolution solution) {
		Set<String> varNames = solution.getVarNames();
		Map<String,List<Binding>> valueMap = new HashMap<String, List<Binding>>();
		for (String varName : varNames) {
			if(varName.startsWith("R1.<")) {	
				String field = varName;
				int n = 0;
				// "R1.<x>_2" yields field "R1.<x>" and slot 2, while an unsuffixed name goes to
				// slot 0. A suffix that is not an integer makes parseInt throw.
				int suffixIdx = varName.lastIndexOf(">_");
				if(suffixIdx >= 0) {
					field = varName.substring(0, suffixIdx+1);	
					String suffix = varName.substring(suffixIdx + 2);
					n = Integer.parseInt(suffix);
				}
				Binding value = (Binding) solution.get(varName);
				List<Binding> values = valueMap.get(field);
				if(values == null) {
					values = new ArrayList<Binding>();
					valueMap.put(field, values);
				}
				// Pads with nulls so slots can arrive in any order; if _2 comes first the list is
				// [null, null, b2], and later suffixes fill the earlier slots.
				while(n >= values.size()) {
					values.add(null);
				}
				values.set(n, value);
			}
		}
		return valueMap;
	}

	private void populateProperty(SolutionProperty property, IRecord requirementRecord, IRecord headerRecord) throws Exception {
		
		// The checks run in a fixed order: identifier, then artifact format, then the ofType URL,
		// then the general path.
		RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = property.getType().getWellKnownAttributeDefinition();
		String attributeDefinitionUrl = property.getType().getAttributeDefinitionUrl();
		
		if (wellKnownAttributeDefinition == RRMType.WellKnownAttributeDefinition.Identifier) {
			populateIdentifier(property, requirementRecord, headerRecord);
		} 
		else if (wellKnownAttributeDefinition == RRMType.WellKnownAttributeDefinition.ArtifactFormat) {
			populateArtifactFormat(property, requirementRecord, headerRecord);
		}
		else if (attributeDefinitionUrl.equals(RRMType.ofType.getURI())) {
			populateObjectType(property, requirementRecord, headerRecord);
		}
		else {
			populateGeneralProperty(property, requirementRecord, headerRecord);
		}
		
	}

	private void populateIdentifier(SolutionProperty property, IRecord requirementRecord, IRecord headerRecord) {
		// Only the first binding is used, and its literal content is written at the column index
		// stored on the type.
		Binding binding = property.getBindings().get(0);
		String value = binding.getLiteral().getContent();
		IField field = exportContext.getFieldFactory().createField(value);
		int columnIndex = property.getType().getColumnIndex();
		requirementRecord.addField(field, columnIndex,
				exportContext.getTextDelimiter());
	}
	
	private void populateArtifactFormat(SolutionProperty property, IRecord requirementRecord, IRecord headerRecord) {
		Binding binding = property.getBindings().get(0);
		// Keeps the part of the URI after the first '#'; for example "…#Text" gives "Text".
		String artifactFormat = binding.getUri().split("#")[1];
		IField field = exportContext.getFieldFactory().createField(artifactFormat);
		int columnIndex = property.getType().getColumnIndex();
		requirementRecord.addField(field, columnIndex,
				exportContext.getTextDelimiter());
	}
	
	private void populateObjectType(SolutionProperty property, IRecord requirementRecord, IRecord headerRecord) throws Exception {
		List<Binding> bindings = property.getBindings();
		String objectType = bindings.get(0).getUri();

		// The type URI is replaced by its title from the project type system. The column is found
		// by the ofType URL plus the type suffix, not by the stored column index.
		ObjectType objectTypeResource = exportContext.getProjectTypeSystem().getObjectType(objectType);
		String objectTypeTitle = objectTypeResource.getTitle();
		IField field = exportContext.getFieldFactory().createField(objectTypeTitle);
		int columnIndex = headerRecord.getIndexByUrl(RRMType.ofType.getURI(), property.getType().getSuffix());
		requirementRecord.addField(field, columnIndex,
				exportContext.getTextDelimiter());
	}
	
	private void populateGeneralProperty(SolutionProperty property, IRecord requirementRecord, IRecord headerRecord) throws Exception {
		
		String attributeDefinitionUrl = property.getType().getAttributeDefinitionUrl();
	    int columnIndex = headerRecord.getIndexByUrl(attributeDefinitionUrl, property.getType().getSuffix());
		
		// A negative index means the header has no column for this attribute and suffix, so the
		// property is dropped.
		if(columnIndex < 0) {
			return;
		}
		
		String value = "";
		List<Binding> bindings = property.getBindings();
		// True only when the first binding exists and carries a URI rather than a literal.
		boolean urlValues = bindings.size() > 0 && bindings.get(0) != null && bindings.get(0).getUri() != null;
		boolean isLink = property.getType().isLinkType() || property.getType().isOSLCLinkType();
		if(isLink) {
			// Identifier, title and direction companion bindings are skipped; the main link
			// binding is formatted by formatLinks.
			if(isAuxLinkField(property)) {
				return;
			}
			value = formatter.formatLinks(property);

		}
		else {
			// A tag is skipped when its values are URIs or when its first binding is the tag scope
			// variable.
			if(property.getType().isTagType() && ( urlValues || "R1.<http://com.ibm.rdm/navigation#tag>.<http://com.ibm.rdm/navigation#scope>".equals(bindings.get(0).getName()))) {
				return;
			}
			if(ImportExportUtils.isCommentProperty(attributeDefinitionUrl)) {

				// Only resolved and unresolved comment counts produce a value; any other comment
				// property writes an empty field.
				if(RRMAggregate.resolvedCommentCount.getURI().equals(attributeDefinitionUrl) ||
				   RRMAggregate.unresolvedCommentCount.getURI().equals(attributeDefinitionUrl)) {
					
					String valueString = formatter.formatValues(bindings);
					value = formatWellKnownAttributeTypeValue(property, valueString);
					
					if(exportContext.getFormat().equals("csv")){
						value = CsvStreamParser.sanitizeOfCsvInjection(value);
					}
					
					String currentValue = null;
					
					// Several count properties can share one column, so the value already there is
					// added to the new one. An existing "3" plus a new "2" writes "5", and an
					// empty existing value counts as "0".
					if (requirementRecord != null && requirementRecord.size() > 0) {
						currentValue = requirementRecord.getField(columnIndex).getValue();
					}
					
					if(currentValue != null){
						if(currentValue.equals("")){
							currentValue = "0";
						}
						int existingCount = Integer.valueOf(currentValue);
						int newCount = Integer.valueOf(value);
						value = String.valueOf(existingCount + newCount);
					}
										
				}
			}
			else if(attributeDefinitionUrl.equals(Suspect.suspectEntry.getURI())) {
				value = formatter.formatSuspicion(bindings); 
			}
			else if(attributeDefinitionUrl.equals(RRMViews.processArea.getURI())) {
				value = formatter.formatProcessArea(bindings); 
			}
			else if(property.hasEnumValue()) {
				value = formatter.formatEnumValues(bindings);
			}
			else if(property.getType().isUserType()) {
				value = formatter.formatUserValues(bindings);
			}
			else {
				
				// Joins the bindings, applies any type-specific formatting, then sanitises: CSV
				// output is guarded against injection.
				String valueString = formatter.formatValues(bindings);
				value = formatWellKnownAttributeTypeValue(property, valueString);
				
				if(exportContext.getFormat().equals("csv")){
					value = CsvStreamParser.sanitizeOfCsvInjection(value);
				} else if (exportContext.getFormat().equals("xls") || exportContext.getFormat().equals("xlsx")) {
					// For spreadsheets, every occurrence of the context delimiter is replaced with
					// the literal token "ASCII044". replaceAll reads the delimiter as a regular
					// expression.
					value = value.replaceAll(String.valueOf(exportContext.getDelimiter()), "ASCII044");
				}
				
			}
		}
		// addField places the field at columnIndex; for comment counts this is the summed value.
		IField field = exportContext.getFieldFactory().createField(value);

		requirementRecord.addField(field, columnIndex,
				exportContext.getTextDelimiter());
		
	}
	
	/**
	 * Only the first binding's name is tested.
	 */
	private boolean isAuxLinkField(SolutionProperty linkProperty) {
		Binding binding = linkProperty.getBindings().get(0);
		String name = binding.getName();
		
		boolean endsWithIdentifier = name.endsWith(IDENTIFIER_RQL);
		boolean endsWithTitle = name.endsWith(TITLE_RQL);
		boolean endsWithLinkDir = name.endsWith(LINK_DIR_RQL);
		
	 	if (!endsWithIdentifier && !endsWithTitle && !endsWithLinkDir) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Primary text is left as is for xls and xlsx and passed through formatPrimaryText for other
	 * formats. Types not named in the switch return their value unchanged.
	 */
	private String formatWellKnownAttributeTypeValue(SolutionProperty property, String value) throws Exception {
		
		switch (property.getWellKnownAttributeType()) {
			
			case String:
				if (property.isPrimaryText()) {
					
					if (exportContext.getFormat().equals("xls") || exportContext.getFormat().equals("xlsx")) {
						break;
					} else {
						value = formatter.formatPrimaryText(value);
						break;
					}
				} else {
					value = formatter.formatString(value);
					break;
				}
			case Date:
				value = formatter.formatDate(value);
				break;
			case Time:
				value = formatter.formatTime(value);
				break;
			case DateTime:
				value = formatter.formatDateTime(value);
				break;
			case User:
				value = formatter.formatUser(value);
				break;
		}
		
		return value;
	}

}
