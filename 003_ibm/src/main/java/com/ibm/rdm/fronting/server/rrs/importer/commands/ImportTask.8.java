package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeType;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.rrs.importer.FormatImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.IStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.ImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.xls.XlsStreamParser;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.users.IJazzUsers;
import com.ibm.rdm.fronting.server.util.Formatter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.eclipse.osgi.util.NLS;

public class ImportTask extends TransformationTaskBase  {

	private ImportFormatReport importReport;

	public static final int[] FormatStyles;
	public static final Map<String,String> ISO_LOCALE_DATE_PATTERN_MAP;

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

		/**
		 * A value counts as a resource whenever no literal is set.
		 */
		boolean isResource() {
			if (literalValue == null) {
				return true;
			}

			return false;
		}
	};

	private String[] getMultiValues(String cellString, FormatImportContext importContext) {
		// create the csv format parser...
		String format = importContext.getFormat();
		IStreamParser streamParser = null;
		CsvStreamParser parser = null;
		if (format != null && (format.equals("xls") || format.equals("xlsx"))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			// Spreadsheet cells hold multiple values comma-separated with the context's text
			// delimiter; CSV input reuses the file's own delimiter and text delimiter.
			parser = new CsvStreamParser(',', importContext.getTextDelimiterStr().charAt(0));
		}
		else
		{
			CsvStreamParser csvStreamParser = (CsvStreamParser) importContext.getFormatStreamParser();
			parser = new CsvStreamParser(csvStreamParser.delimiter, csvStreamParser.textDelimiter);
		}

		List<IField> fields = new ArrayList<IField>();
		parser.readString(cellString, fields);
		String multiValues[] = new String[fields.size()];
		int i = 0;
		for (IField field : fields) {
			CharSet charSet = CharSet.createCanonical(importContext.getCharset());
			multiValues[i] = field.getValue(charSet);
			i++;
		}

		return multiValues;
	}

	private AttributeValue[] handleWellKnownAttributeType(String attributeDefinitionModelUrl, WellKnownAttributeType wellKnownType, boolean isMultiValued,
			ImportContext importContext, IField field, CharSet charset, List<Statement> defaultValueStatements, IJazzUsers jazzUsers, boolean mandatory) throws Exception {

		// grab the locale the data is exported in so we can convert dates etc back
		Locale locale = importContext.getFormatContext().getExportedLocale();

		Statement defaultValueStatement = null;
		if (defaultValueStatements != null && defaultValueStatements.size() > 0) {
			defaultValueStatement = defaultValueStatements.get(0);
		}

		boolean isMarkup = true;
		String value = null;

		String rawValue = field.getValue(charset);
		String[] rawValues = null;

		if (isMultiValued) {
			// For multi-valued cells the field text is taken unprocessed and split again with a
			// CSV parser, so the separators inside the cell are kept for that split.
			value = isCsv ? CsvStreamParser.restoreSanitizedContent(((CsvStreamParser.Field) field).getValue(charset, false)) : ((XlsStreamParser.Field) field).getValue(charset, false);
			rawValues = getMultiValues(value, (FormatImportContext) importContext.getFormatContext());
		} else {
			value = isCsv ? CsvStreamParser.restoreSanitizedContent(field.getValue(charset)) : field.getValue(charset);
			rawValues = new String[] { value };
		}

		Model model = RRMModel.initialiseRRMModel();

		AttributeValue[] values = new AttributeValue[rawValues.length];
		int counter = 0;
		for (String rawValue2 : rawValues) {
			rawValue = rawValue2;
			String defaultValue = ""; //$NON-NLS-1$
			AttributeValue defaultAttributeValue = null;
			boolean isResource = wellKnownType.isResource();

			// Defaults are read only from the first default-value statement; a literal default is
			// used directly, a resource default is read through its rdf:value.
			if (!isResource && (defaultValueStatement != null && defaultValueStatement.getObject().isLiteral())) {
				defaultValue = defaultValueStatement.getObject().asLiteral().getString();
				if (defaultValue != null) {
					defaultAttributeValue = new AttributeValue(defaultValueStatement.getObject().asLiteral());
				}
			} else if (!isResource && (defaultValueStatement != null && defaultValueStatement.getObject().isResource())) {

				Resource resource = defaultValueStatement.getObject().asResource();
				Statement valueStatement = resource.getProperty(RDF.value);
				defaultValue = valueStatement.getObject().asLiteral().getString();
				defaultAttributeValue = new AttributeValue(valueStatement.getObject().asLiteral());
			} else if (isResource && (defaultValueStatement != null && defaultValueStatement.getObject().isResource())) {

				// A blank-node resource default has no URI, so the URI is taken from its rdf:value
				// instead.
				defaultValue = defaultValueStatement.getObject().asResource().getURI();
				if (defaultValue == null) {
					Resource resource = defaultValueStatement.getObject().asResource();
					Statement valueStatement = resource.getProperty(RDF.value);
					defaultValue = valueStatement.getObject().asResource().getURI();
				}

				defaultAttributeValue = new AttributeValue(defaultValue);
			}

			// An empty cell with a default value returns only that default, even for a
			// multi-valued attribute, and ends processing of any remaining values.
			if (rawValue.equals("") && defaultAttributeValue != null) { //$NON-NLS-1$
				return new AttributeValue[] { defaultAttributeValue };
			}

			// The mandatory check runs after the default check, so an empty mandatory cell is
			// accepted when the attribute defines a default.
			if (mandatory && ("".equals(rawValue))) { //$NON-NLS-1$
				throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).No_Value_For_Mandatory_Attribute, "", attributeDefinitionModelUrl)); //$NON-NLS-1$
			}

			if (WellKnownAttributeType.DateTime.equals(wellKnownType)) {
				// An empty date-time, date, time, user, boolean, integer, float or duration value
				// returns null for the whole attribute, dropping any values already collected from
				// earlier entries.
				if ("".equals(rawValue)) { //$NON-NLS-1$
					return null;
				}

				rawValue = removeQuotes(rawValue);

				Date date = getDateTime(rawValue, locale);
				if (date == null) {
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Invalid_Date_Value, rawValue, "")); //$NON-NLS-1$
				}

				// Date-times are stored in UTC with milliseconds, e.g. 2 March 2020 14:05 GMT
				// becomes "2020-03-02T14:05:00.000Z".
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$
				format.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
				String formattedString = format.format(date);

				Literal literal = model.createTypedLiteral(formattedString, wellKnownType.getResource().getURI());
				AttributeValue attributeValue = new AttributeValue(literal);
				values[counter] = attributeValue;
			} else if (WellKnownAttributeType.Date.equals(wellKnownType)) {

				if ("".equals(rawValue)) { //$NON-NLS-1$
					return null;
				}

				rawValue = removeQuotes(rawValue);

				Date date = getDate(rawValue, locale);
				if (date == null) {
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Invalid_Date_Value, rawValue, "")); //$NON-NLS-1$
				}

				String formattedString = DateFormatUtil.formatWithTimezoneFromDate("yyyy-MM-dd", date, locale); //$NON-NLS-1$

				Literal literal = model.createTypedLiteral(formattedString, wellKnownType.getResource().getURI());
				AttributeValue attributeValue = new AttributeValue(literal);
				values[counter] = attributeValue;
			} else if (WellKnownAttributeType.Time.equals(wellKnownType)) {

				if ("".equals(rawValue)) { //$NON-NLS-1$
					return null;
				}

				rawValue = removeQuotes(rawValue);

				Date date = getTime(rawValue, locale);
				if (date == null) {
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Invalid_Date_Value, rawValue, "")); //$NON-NLS-1$
				}

				String formattedString = DateFormatUtil.formatWithTimezoneFromDate("HH:mm:ss", date, locale); //$NON-NLS-1$
				// Fractional seconds are read from the raw text and appended, since the "HH:mm:ss"
				// pattern drops them; "10:15:30.250" becomes "10:15:30.250".
				String fs = DateFormatUtil.getFractionalSecondsFromString(rawValue);
				if (fs != null && fs.length() > 0) {
					formattedString += '.';
					formattedString += fs;
				}

				Literal literal = model.createTypedLiteral(formattedString, wellKnownType.getResource().getURI());
				AttributeValue attributeValue = new AttributeValue(literal);
				values[counter] = attributeValue;
			} else if (WellKnownAttributeType.User.equals(wellKnownType)) {

				if ("".equals(rawValue)) { //$NON-NLS-1$
					return null;
				}

				// When several users match the name, the first URL returned is used; no match
				// fails the import for this value.
				List<String> userUrls = jazzUsers.getJazzUsersByNameAsUrl(rawValue);
				if (userUrls.size() > 0) {
					AttributeValue attributeValue = new AttributeValue(userUrls.get(0));
					values[counter] = attributeValue;
				} else {
					throwFormatException(isCsv, NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).User_Not_Found, rawValue, "")); //$NON-NLS-1$
				}
			} else if (WellKnownAttributeType.Boolean.equals(wellKnownType)) {
				if ("".equals(rawValue)) { //$NON-NLS-1$
					return null;
				}

				// Lower-casing lets "TRUE" or "True" produce the typed literal "true".
				rawValue = rawValue.toLowerCase();

				Literal literal = model.createTypedLiteral(rawValue, wellKnownType.getResource().getURI());
				AttributeValue attributeValue = new AttributeValue(literal);
				values[counter] = attributeValue;
			} else {
				// Empty strings of other types fall through and are stored as empty literals.
				if ("".equals(rawValue) && (WellKnownAttributeType.Integer.equals(wellKnownType) //$NON-NLS-1$
						|| WellKnownAttributeType.Float.equals(wellKnownType) || WellKnownAttributeType.Duration.equals(wellKnownType))) {
					return null;
				}

				// Only String-typed values become plain literals; every other type becomes a
				// literal typed with the attribute type's URI.
				isMarkup = (WellKnownAttributeType.String.equals(wellKnownType));
				AttributeValue attributeValue;
				if (!isMarkup) {
					attributeValue = new AttributeValue(model.createTypedLiteral(rawValue, wellKnownType.getResource().getURI()));
				} else {
					attributeValue = new AttributeValue(model.createLiteral(rawValue));
				}
				values[counter] = attributeValue;
			}

			counter++;
		}

		return values;
	}

	/**
	 * remove quote characters (") from the input string
	 */
	public static String removeQuotes(String str) {
		if (str == null) {
			return str;
		}

		// All double quotes are removed, not only surrounding ones: "a\"b" becomes "ab". Null is
		// returned unchanged.
		if (str.contains("\"")) { //$NON-NLS-1$
			return str.replaceAll("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return str;
	}

	/**
	 * Collects every default-value statement from every resource that has one, in iteration order;
	 * the caller uses only the first.
	 */
	private List<Statement> getDefaultValues(Model attributeDefinition) {

		List<Statement> statements = new ArrayList<Statement>();

		ResIterator resIterator = attributeDefinition.listResourcesWithProperty(RRMType.defaultValue);
		while (resIterator.hasNext()) {

			Resource resource = resIterator.next();

			StmtIterator pit = resource.listProperties(RRMType.defaultValue);

			while (pit.hasNext()) {
				Statement statement = pit.next();
				if (statement != null) {
					statements.add(statement);
				}
			}
		}
		return statements;

	}

	/**
	 * Returns the mandatory statement of the first resource found that carries it, or null if none
	 * does.
	 */
	private Statement getMandatory(Model attributeDefinition) {
		ResIterator resIterator = attributeDefinition.listResourcesWithProperty(RRMType.mandatory);
		if (resIterator.hasNext()) {
			Resource resource = resIterator.next();
			Statement statement = resource.getProperty(RRMType.mandatory);

			return statement;
		}

		return null;
	}

	private Resource makeResource(Model model, String url) {

		Resource relativeResource = model.createResource(url);

		return relativeResource;
	}

	private Date getDateTime(String dateString, Locale locale) {

		// Fixed UTC patterns are tried first; otherwise every locale date style is combined with
		// every time style and the first successful parse wins.
		Date parseDate = getUTCDate(dateString);
		if (parseDate != null) {
			return parseDate;
		}

		// If no combination parses, null is returned and the caller reports an invalid date value.
		for (int dateStyle : FormatStyles) {
			for (int timeStyle : FormatStyles) {
				DateFormat dateFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
				try {
					return dateFormat.parse(dateString);
				} catch (ParseException e) {
					// nothing to do
				}
			}
		}
		return null;
	}

	private Date getDate(String dateString, Locale locale) {

		// The locale's ISO pattern is tried before the shared patterns; any parse failure just
		// moves on to the next candidate.
		Date parseDate = getStandardDate(dateString, locale);
		if (parseDate != null) {
			return parseDate;
		}

		for (int style : FormatStyles) {
			DateFormat dateFormat = DateFormat.getDateInstance(style, locale);
			try {
				return dateFormat.parse(dateString);
			} catch (ParseException e) {
				// nothing to do
			}
		}
		return null;
	}

	private Date getTime(String dateString, Locale locale) {

		Date parseDate = null;
		try {
			// Check if the time should be in XSD time format
			parseDate = Formatter.timeFromXsdString(dateString);
		} catch (Exception e) {
			// nothing to do
		}

		if (parseDate != null) {
			return parseDate;
		}

		for (int style : FormatStyles) {
			DateFormat dateFormat = DateFormat.getTimeInstance(style, locale);
			try {
				return dateFormat.parse(dateString);
			} catch (ParseException e) {
				// nothing to do
			}
		}
		return null;
	}

	private Date getUTCDate(String dateString) {

		for (String dateFormat : DATE_FORMATS) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(dateFormat);
				// Non-lenient parsing rejects out-of-range fields such as month 13 instead of
				// rolling them over.
				format.setLenient(false);
				format.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$

				return format.parse(dateString);
			} catch (Exception e) {
				// nothing to do
			}
		}

		return null;
	}

	private Date getStandardDate(String dateString, Locale locale) {
		String datePattern = ISO_LOCALE_DATE_PATTERN_MAP.get(locale.toString());
		if(datePattern != null) {
			try {
				return parseDate(dateString, datePattern, locale);
			} catch (Exception e) {
				// either date string format is not in this Locale pattern or this Locale is unsupported
			}
		}

		for (String dateFormat : DATE_FORMATS) {
			try {
				return parseDate(dateString, dateFormat, locale);
			} catch (Exception e) {
				// nothing to do
			}
		}

		return null;
	}

	private Date parseDate(String dateString, String dateFormat, Locale locale) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat(dateFormat, locale);
		format.setLenient(false);

		return format.parse(dateString);
	}

	public Model createImportReport() {
		return importReport.createReport();
	}

	private Map<String,String> queryAcrossProjectsById(List<String> ids) {

		List<String> artifactIdentifiers = Lists.newArrayList();
		List<String> moduleArtifactIdentifiers = Lists.newArrayList();
		for (String id : ids) {
			// An identifier holding a '.' is read as "module.artifact" and looked up by bound
			// identifier inside that module; null identifiers are dropped from both lists.
			if (id != null && id.contains(".")) { //$NON-NLS-1$
				// this identifier contains a '.' character, therefore it's a module artifact request
				moduleArtifactIdentifiers.add(id);
			}
			else if(id != null) {
				artifactIdentifiers.add(id);
			}
		}

		Map<String,String> artifactIDToURIMap = queryArtifactsById(artifactIdentifiers);
		Map<String,String> idToURIMap = queryByIdInModules(moduleArtifactIdentifiers);
		// Results from the plain identifier query are merged into the module map last, so if the
		// same key came back from both queries the plain artifact URI wins.
		for (String key : artifactIDToURIMap.keySet()) {
			idToURIMap.put(key, artifactIDToURIMap.get(key));
		}
		return idToURIMap;
	}

	private Map<String,String> queryArtifactsById(List<String> artifactIdentifiers) {

		final Map<String,String> identifierToUriMap = Maps.newHashMap();

		if (artifactIdentifiers.isEmpty()) {
			return identifierToUriMap;
		}

		// Identifiers are queried in batches of at most 500, so one SPARQL VALUES block never
		// holds more than 500 terms; each batch runs as its own query against the global project
		// context.
		final List<List<String>> partitions = Lists.partition(artifactIdentifiers, 500);

		for (List<String> partition : partitions) {

			final StringBuilder sparql = new StringBuilder();

			sparql.append("PREFIX dc:<" + DCTerms.getURI() + "> \n");//$NON-NLS-1$ //$NON-NLS-2$
			sparql.append("SELECT ?uri ?id \n"); //$NON-NLS-1$
			sparql.append("WHERE {\n"); //$NON-NLS-1$
			sparql.append("VALUES ?id { \n");//$NON-NLS-1$

			for (String identifier : partition) {
				sparql.append(toSparqlTerm(identifier) + " "); //$NON-NLS-1$
			}

			sparql.append("} . \n");//$NON-NLS-1$
			sparql.append("  ?uri dc:identifier ?id .\n");//$NON-NLS-1$
			sparql.append("}");//$NON-NLS-1$

			final RestParams p = context.getRestParams();
			QueryParams qp = (QueryParams)p.init(new QueryParams());
			qp.setProjectContext("globalProjectContext"); //$NON-NLS-1$

			final QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), p, qp, null, true, false);

			final List<Result> results = queryResults.getResults();
			for (Result result : results) {
				final String uri = result.getUri("uri"); //$NON-NLS-1$
				final String id =  result.getString("id"); //$NON-NLS-1$
				identifierToUriMap.put(id, uri);

			}
		}

		return identifierToUriMap;
	}

	private static String toSparqlTerm(String identifier) {
		// Plain signed integers such as "42" or "-7" are emitted bare, so they match numeric
		// identifiers in the store; everything else becomes a double-quoted string literal with
		// backslash, quotes and control characters escaped so the value cannot end the literal
		// early.
		if (identifier.matches("[+-]?[0-9]+")) { //$NON-NLS-1$
			return identifier;
		}
		StringBuilder sb = new StringBuilder("\""); //$NON-NLS-1$
		for (char c : identifier.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break; //$NON-NLS-1$
			case '"': sb.append("\\\""); break; //$NON-NLS-1$
			case '\'': sb.append("\\'"); break; //$NON-NLS-1$
			case '\n': sb.append("\\n"); break; //$NON-NLS-1$
			case '\r': sb.append("\\r"); break; //$NON-NLS-1$
			case '\t': sb.append("\\t"); break; //$NON-NLS-1$
			case '\b': sb.append("\\b"); break; //$NON-NLS-1$
			case '\f': sb.append("\\f"); break; //$NON-NLS-1$
			default: sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private Map<String,String> queryByIdInModules(List<String> moduleArtifactIdentifiers) {

		final Map<String,String> identifierToUriMap = Maps.newHashMap();

		if (moduleArtifactIdentifiers.isEmpty()) {
			return identifierToUriMap;
		}

		final List<List<String>> partitions = Lists.partition(moduleArtifactIdentifiers, 500);

		for (List<String> partition : partitions) {

			final StringBuilder sparql = new StringBuilder();
			sparql.append("PREFIX dc:<" + DCTerms.getURI() + "> \n");//$NON-NLS-1$ //$NON-NLS-2$
			sparql.append("PREFIX rm:<" + XmlNamespaces.RRS30.getURL() + "> \n");//$NON-NLS-1$ //$NON-NLS-2$
			sparql.append("SELECT ?uri ?id ?moduleID \n"); //$NON-NLS-1$
			sparql.append("WHERE {\n"); //$NON-NLS-1$
			sparql.append("VALUES ?id { \n");//$NON-NLS-1$

			for (String identifier : partition) {

				// only add module request identifiers which contain a '.' character
				if(identifier != null && identifier.contains(".")) { //$NON-NLS-1$
					// strip off the module identifier to get the requested identifier
					String reqIdentifier = identifier.substring(identifier.indexOf(".") + 1); //$NON-NLS-1$
					sparql.append(toSparqlTerm(reqIdentifier) + " "); //$NON-NLS-1$
				}
			}

			sparql.append(" } . \n");//$NON-NLS-1$
			sparql.append("  ?uri rm:boundIdentifier ?id .\n");//$NON-NLS-1$
			sparql.append("  ?uri rm:module  ?moduleURI .\n");//$NON-NLS-1$
			sparql.append("  ?moduleURI dc:identifier ?moduleID .\n");//$NON-NLS-1$
			sparql.append("}");//$NON-NLS-1$

			final RestParams p = context.getRestParams();
			QueryParams qp = (QueryParams)p.init(new QueryParams());
			qp.setProjectContext("globalProjectContext"); //$NON-NLS-1$

			final QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), p, qp, null, true, false);

			final List<Result> results = queryResults.getResults();
			for (Result result : results) {
				final String uri = result.getUri("uri"); //$NON-NLS-1$
				final String id =  result.getString("id"); //$NON-NLS-1$
				final String modID = result.getString("moduleID"); //$NON-NLS-1$

				// combine the module and artifact identifiers separated by a '.'
				// this is to distinguish artifact identifiers which exist in multiple modules
				String identifier = modID + "." + id; //$NON-NLS-1$
				// A bound identifier can exist in several modules, so the rebuilt "moduleID.id"
				// key is kept only when it was among the requested keys; hits from other modules
				// are discarded.
				if(moduleArtifactIdentifiers.contains(identifier)) {
					// only add identifier module requests which were actually requested
					// this allows us to filter out duplicates coming from other modules which haven't been requested
					identifierToUriMap.put(identifier, uri);
				}
			}
		}
		return identifierToUriMap;
	}
}
