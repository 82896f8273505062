package com.ibm.rdm.client.api.tests.importer;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.types.TypeServiceTest;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeType;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition.DefaultValue;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.rrs.importer.commands.ImportTask;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.fronting.server.util.Formatter;
import com.ibm.rdm.rql.expr.Params;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ExportServiceTest extends ImporterTestBase {

	
	public void doDateFormats(Locale locale, TimeZone timezone) throws Exception {

		String folderLocationUrl = createFolder(null);
		String time = System.currentTimeMillis() + "-";
		String objType = time + "CsvTestObjectType";
		String dateTimeAttrName = time + "DateTimeType";

		TypeServiceTest typeServiceTest = new TypeServiceTest();
		RestMethodObject methodObject = new RestMethodObject(getCurrentConfiguration());
		methodObject.setResourceContext(getProject());
		TestProjectTypeSystem vocabulary = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository,
				getProject(), getCurrentConfiguration());


		Resource dateTimeType = vocabulary.getWellKnownType(WellKnownAttributeType.DateTime);
		String dateAttrDefUrl = typeServiceTest.createAttributeDefinition(dateTimeAttrName, dateTimeType.getURI(), true,
				false, null, methodObject);
		typeServiceTest.createObjectType(objType, methodObject, new String[] { dateAttrDefUrl });

		// start build CSV content
		StringBuilder csvContent = new StringBuilder();

		// add header
		csvContent.append("Identifier" + "@" + "Primary Text" + "@" + "Artifact Type" + "@"
				+ dateTimeAttrName + "\r\n");


		// add the fixed pattern formats
		Date origDate = Calendar.getInstance().getTime();
		// The last four DATE_FORMATS entries are left out; only the earlier fixed patterns are
		// written as rows.
		for (int i = 0; i < ImportTask.DATE_FORMATS.length - 4; i++) {
			csvContent.append("123" + "@");
			csvContent.append(ImportTask.DATE_FORMATS[i] + "@");
			csvContent.append(objType + "@");
			// note DateFormat is not locale specific
			SimpleDateFormat df = new SimpleDateFormat(ImportTask.DATE_FORMATS[i]);
			df.setTimeZone(timezone);
			String createDate = df.format(origDate);
			csvContent.append(createDate);
			csvContent.append("\r\n");
		}

		// add styles based on the locale
		for (int dateStyle : ImportTask.FormatStyles) {
			for (int timeStyle : ImportTask.FormatStyles) {
				DateFormat df = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
				df.setTimeZone(timezone);
				csvContent.append("123" + "@" + "\"");
				csvContent.append(df.toString() + "\"" + "@");
				csvContent.append(objType + "@");
				String createDate = df.format(origDate);
				System.out.println(locale.toString() + " >> " + createDate);
				// make sure we can parse the output, otherwise the runtime will throw an exception
				df.parse(createDate);
				csvContent.append(createDate);
				csvContent.append("\r\n");
			}
		}
		// end build CSV content

		Map<String, String> headers = newRequestHeaderAttributes();
		// The owning context ties the imported artifacts to the test project; the same headers are
		// reused for the submit request.
		headers.put("net.galbenia.jfs.owning-context", getProject());

		Map<String, String> formParams = new HashMap<String, String>();
		formParams.put("folderLocationUrl", folderLocationUrl);
		formParams.put("delimiter", "@");
		formParams.put("locale", locale.toString());
		formParams.put("timezone", timezone.getID());
		formParams.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

		String attachName = "dataStream";
		RestResponse response = makeHttpPostRequestWithAttachement(importUrl, formParams, headers, attachName,
				csvContent.toString().getBytes());
		if (200 != response.getResponseCode()) {
			// Print out response for debugging
			System.out.println(StreamUtil.inputStreamToString(response.getStream()));
			System.out.println(csvContent.toString());
		}
		assertEquals(200, response.getResponseCode());

		String location = getLocation(response);


		Map<String, String> submitFormParams = new HashMap<String, String>();
		// The second post commits the data set staged by the first post, located by the URL it
		// returned.
		submitFormParams.put("importedDataSet", location);
		submitFormParams.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

		response = client.performFormPost(repository, importUrl, submitFormParams, headers);
		if (200 != response.getResponseCode()) {
			// Print out response for debugging
			System.out.println(StreamUtil.inputStreamToString(response.getStream()));
			System.out.println(csvContent.toString());
		}
		assertEquals(200, response.getResponseCode());

		// Add the changed resources to the delete list
		String changeSetBody = new String(StreamUtil.toBytes(response.getStream()));
		// Registers every changed resource for cleanup before the assertions below, so a failed
		// count still removes them.
		List<String> changedResources = getResourceUrls(changeSetBody);
		for (String changeResourceUrl : changedResources) {
			trackAndDelete.add(changeResourceUrl);
		}

		// Parse response for the following elements
		int createCount = 0;
		// The stream was already read for the cleanup list above; this second parse depends on the
		// stream allowing another read.
		Document changeSet = XMLUtil.parse(response.getStream(), false);
		// Relies on the change-set document having its entries under the second child of the root
		// element.
		NodeList changeSetChildren = changeSet.getChildNodes().item(0).getChildNodes().item(1).getChildNodes();
		// 1. Count of created elements
		for (int j = 0; j < (changeSetChildren.getLength()); j++) {
			if ("create".equals(changeSetChildren.item(j).getNodeName()))
				createCount++;
		}
		// Check that there is the correct number of created elements
		assertEquals(27, createCount);

		System.out.println(csvContent.toString());
	}
	

    /**
     * Imports an artifact of an object type whose attributes have default values, exports it and
     * validates that the exported content has the expected values.
     * 
     * @throws Exception
     */
    public void testDefaultValues() throws Exception { 

		Map<String, AttributeDefinition.DefaultValue> wellKnownTypesDefaultsMap = new TreeMap<String, AttributeDefinition.DefaultValue>();

		String folderLocationUrl = createFolder(null);
		String time = System.currentTimeMillis() + "-";
		String objType = time + "CsvTestObjectType";

		String delimiter = "#";
		String textDelimiter = "*";

		TypeServiceTest typeServiceTest = new TypeServiceTest();
		RestMethodObject methodObject = new RestMethodObject(getCurrentConfiguration());
		methodObject.setResourceContext(getProject());
		TestProjectTypeSystem vocabulary = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository,
				getProject(), getCurrentConfiguration());

        // One slot fewer than the enum because Enumerated is skipped below; every other constant
        // fills one slot through c, so adding another skipped type would leave a null at the end
        // of this array.
        String[] attributeTypes = new String[WellKnownAttributeType.values().length - 1];

		// start build CSV content
		StringBuilder csvContent = new StringBuilder();

		// add header
		csvContent.append("Identifier" + delimiter + "Primary Text" + delimiter + "Artifact Type");
		int c = 0;
		for (WellKnownAttributeType wellKnownAttributeType : WellKnownAttributeType.values()) {
			// create a property for each well known type
			Resource wellKnownType = vocabulary.getWellKnownType(wellKnownAttributeType);
			// setup default values
			DefaultValue defaultValue = null;
			switch (wellKnownAttributeType) {
			case Enumerated:
				// skip enumerated
				continue;
			case String:
				defaultValue = new DefaultValue("defaultValue", XSDDatatype.XSDstring);
				break;
			case DateTime:
				defaultValue = new DefaultValue("2010-11-30T07:55:14.012Z", XSDDatatype.XSDdateTime);
				break;
			case Date:
				defaultValue = new DefaultValue("2010-11-30", XSDDatatype.XSDdate);
				break;
			case Time:
				defaultValue = new DefaultValue("07:55:14", XSDDatatype.XSDtime);
				break;
			case Boolean:
				defaultValue = new DefaultValue("false", XSDDatatype.XSDboolean);
				break;
			case Duration:
				defaultValue = new DefaultValue("P5Y", XSDDatatype.XSDduration);
				break;
			case Integer:
				defaultValue = new DefaultValue("123", XSDDatatype.XSDinteger);
				break;
			case Float:
				defaultValue = new DefaultValue("34.56", XSDDatatype.XSDfloat);
				break;
			case User:
				String currentUser = getCurrentJFSUserUrl();
				defaultValue = new DefaultValue(currentUser, null);
				break;
			default:
				break;
			}

			// create required property
			String propName = time + wellKnownAttributeType.name();
			String attributeProperty = typeServiceTest.createAttributeDefinition(propName, wellKnownType.getURI(),
					true, false, defaultValue, methodObject);
			// add the column to the header
			csvContent.append(delimiter + propName);
			// add to Map with defaults
			wellKnownTypesDefaultsMap.put(attributeProperty, defaultValue);
			attributeTypes[c] = attributeProperty;
			c++;
		}

		csvContent.append("\r\n");

		// add an artifact
		csvContent.append("123" + delimiter);
		csvContent.append("some primary text" + delimiter);
		csvContent.append(objType);
		// One empty field per attribute column, so the row has as many columns as the header and
		// every attribute is left to its default value.
		for (String attr : attributeTypes)
			csvContent.append(delimiter);

		csvContent.append("\r\n");
		// end build CSV content

		// create object type
		String objectType = typeServiceTest.createObjectType(objType, methodObject, attributeTypes);

		Map<String, String> headers = newRequestHeaderAttributes();
		headers.put("net.galbenia.jfs.owning-context", getProject());

		Map<String, String> formParams = new HashMap<String, String>();
		formParams.put("folderLocationUrl", folderLocationUrl);
		formParams.put("delimiter", delimiter);
		formParams.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

		String attachName = "dataStream";
		byte[] content = csvContent.toString().getBytes();
		System.out.println(new String(content));

		RestResponse response = makeHttpPostRequestWithAttachement(importUrl, formParams, headers, attachName, content);

		assertEquals(200, response.getResponseCode());

		String location = getLocation(response);

		// Call second post request to save imported data
		Map<String, String> submitFormParams = new HashMap<String, String>();
		submitFormParams.put("importedDataSet", location);
		submitFormParams.put("importFormat", HttpContentTypes.TextCsv.getMimeType());
		// Perform post with required parameters
		response = client.performFormPost(repository, importUrl, submitFormParams, headers);
		assertEquals(200, response.getResponseCode());

		// Parse response for the following elements
		int createCount = 0;
		Document changeSet = XMLUtil.parse(response.getStream(), false);
		NodeList changeSetChildren = changeSet.getChildNodes().item(0).getChildNodes().item(1).getChildNodes();


		// 1. Count of created elements
		for (int j = 0; j < (changeSetChildren.getLength()); j++) {
			if ("create".equals(changeSetChildren.item(j).getNodeName())) { // Only calculate for created
																			// elements
				String createUrl = changeSetChildren.item(j).getAttributes().getNamedItem("uri").getNodeValue();
				trackAndDelete.add(createUrl);
				RestResponse attrResp = null;
				methodObject.setResourceContext(getProject());
				attrResp = client.performGet(repository, createUrl, headers);
				// now read back the RDF
				Model graph = RRMModel.initialiseRRMModel();
				graph.read(attrResp.getStream(), "RDF/XML-ABBREV");
				ResIterator resIteraor = graph.listResourcesWithProperty(RRMType.hasAttrDef);
				int verifCount = 0;
				while (resIteraor.hasNext()) {
					Resource resource;
					resource = resIteraor.next();
					Statement propDefinition = resource.getProperty(RRMType.hasAttrDef);
					String localName1 = propDefinition.getObject().asResource().getURI();
					// The User default is stored as a resource URI, all other defaults as
					// literals, so both forms are read as text to compare with the map.
					String defaultVal = resource.getProperty(RDF.value).getObject().isLiteral() ? resource.getProperty(
							RDF.value).getObject().asLiteral().getString() : resource.getProperty(RDF.value).getObject()
							.asResource().getURI();
					// Only attribute definitions created by this test are checked; other
					// attributes on the artifact, such as built-in ones, are not in the map.
					if (wellKnownTypesDefaultsMap.get(localName1) != null) {
						assertEquals(wellKnownTypesDefaultsMap.get(localName1).value, defaultVal);
						verifCount = verifCount + 1;
					}
				}
				// make sure we have the right number of default values
				assertEquals(9, verifCount);
				createCount++;
			}
		}

		// only one artifact is created, for identifier 123
		assertEquals(1, createCount);

		GridViewState gridViewState = new GridViewState();
		Params params = gridViewState.getParams();

		// Selects every artifact of the new type sorted by identifier; the export then lists the
		// columns whose defaults were set.
		String rql = "select R1\n" + "where\n" + "R1 is <" + objectType + ">\n" + "order by R1.<"
				+ WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc\n";

		GridView gridView = ImporterTestBase.buildGridView(gridViewState, rql, null);
		// Add export options
		gridView.setExportOptions(wellKnownTypesDefaultsMap.keySet().toArray(new String[0]));
		// Add the parameters for the export query
		gridView.addParams(params);

		byte[] rdfContent = gridView.toRdfXml().getBytes();

		String exportUrl = repository.getUrlString() + "export";
		Map<String, String> exportFormParams = new HashMap<String, String>();
		exportFormParams.put("delimiter", delimiter);
		exportFormParams.put("textDelimiter", textDelimiter);
		exportFormParams.put("exportFormat", "text/csv");
		// The expected strings below are built with Locale.UK and LONG styles, so the export
		// locale and zone must stay en-GB and Europe/London or the comparisons fail.
		exportFormParams.put("locale", "en-GB"); // to allow validation
		exportFormParams.put("timezone", "Europe/London");
		exportFormParams.put("viewDefinition", new String(rdfContent));
		exportFormParams.put("resourceContext", getProject());
		think();

		// Perform the export to check if we get back the appropriate data
		RestResponse rrs = client.performMultipartFormPost(repository, exportUrl, exportFormParams, headers);

		// Parse response and confirm that we have the right content type
		String contentType = (String) rrs.getResponseHeaders().get("Content-Type");

		String expected = HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8";
		assertEquals(expected, contentType);

		List<String> csvValues = new ArrayList<String>();
		String body = CsvStreamParser.restoreSanitizedContent(StreamUtil.inputStreamToString(rrs.getStream()));

		for (String val : body.split(delimiter)) {
			String[] splits;
			if (val.contains("\r\n")) {
				splits = val.split("\r\n");
			} else {
				splits = new String[1];
				splits[0] = val.trim();
			}
			// The loop runs twice only when a field holds a row break, so its last column value
			// and the next row's first value are both kept; a plain field has one element and
			// breaks after the first pass, so splits[1] is never read for it.
			for (int k = 0; k <= 1; k++) {
				// Exported date-times end with a zone name that depends on the server's zone data;
				// cutting after the last space keeps the trailing space so the value matches the
				// expected string built the same way below.
				if (splits[k].startsWith("30 November 2010 ")) {
					// strip the timezone, it's not part of the test
					splits[k] = splits[k].substring(0, splits[k].lastIndexOf(" ") + 1);
				}
				csvValues.add(splits[k]);
				if (splits.length != 2) {
					break;
				}
			}
		}

		int check = 0;
		Iterator attributesDef = wellKnownTypesDefaultsMap.keySet().iterator();
		while (attributesDef.hasNext()) {
			String attrDefKey = (String) attributesDef.next();
			String defaultAttrValue = wellKnownTypesDefaultsMap.get(attrDefKey).value;
			// check that each default value (correctly formatted), is contained in the csvValues
			if (defaultAttrValue.startsWith("2010-11-30T")) {
				// format the ISO time in the long UK style and strip the time zone
				DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.UK);
				// The literal 'Z' in the pattern is not read as an offset, so the value is parsed
				// in Europe/London, the same zone passed to the export; in November that zone is
				// at UTC, so the clock time stays 07:55:14.
				java.util.Date xsdDate = DateFormatUtil.parseNoDefault("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", defaultAttrValue,
						Locale.UK, java.util.TimeZone.getTimeZone("Europe/London"));
				defaultAttrValue = timeFormat.format(xsdDate);
				// Drops the zone name but keeps the trailing space, matching the trimmed CSV
				// values, e.g. "30 November 2010 07:55:14 GMT" becomes "30 November 2010 07:55:14
				// ".
				defaultAttrValue = defaultAttrValue.substring(0, defaultAttrValue.lastIndexOf(" ") + 1);
			} else if (defaultAttrValue.startsWith("2010-11-30")) {
				DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.UK);
				// A plain date carries no time, so only the LONG date is formatted and no zone has
				// to be stripped.
				java.util.Date xsdDate = Formatter.dateFromXsdString(defaultAttrValue);
				defaultAttrValue = df.format(xsdDate);
			} else if (defaultAttrValue.startsWith("https")) {
				// get the user name
				defaultAttrValue = defaultAttrValue.substring(defaultAttrValue.lastIndexOf('/') + 1);
			}
			assertTrue("csvValues" + csvValues + "\n  Missing value = [" + defaultAttrValue + "] For AttrDef = ["
					+ attrDefKey + "]", csvValues.contains(defaultAttrValue));
			check++;
		}
		// Confirms every default value was checked once, so the map and the assertion loop cannot
		// drift apart.
		assertEquals(wellKnownTypesDefaultsMap.keySet().size(), check);
		deleteProject(getProject()); // delete the created project
    }


}
