package com.ibm.rdm.client.api.tests.importer;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.IRecord;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.rql.expr.Params;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Integration tests for the CSV export endpoint. Each test builds its own object type and
 * artifacts first, then posts a grid view definition to the export URL and parses the CSV that
 * comes back.
 */
public class ExportServiceTest extends ImporterTestBase {
	public void testContentEscaping() throws Exception {
		String owningContext = getProject();
		TestProjectTypeSystem projectProperties = ProjectTypeSystemBuilder
				.buildProjectTypeSystem(repository, owningContext,
						getCurrentConfiguration());

		String folderLocation = createFolder(null);

		// The timestamp prefix keeps type and attribute names unique across runs against a shared
		// repository.
		String stamp = Long.toString(System.currentTimeMillis()) + '-';
		String objectTypeId = stamp + "CsvTestObjectType";
		String objectTypeUrl = createSimpleObjectType(projectProperties,
				objectTypeId, ImportServiceTest.SIMPLE_TYPESYSTEM, "zu");
		// This pause gives the server time to make the new type visible before the import refers
		// to it by name.
		Thread.sleep(2000);

		// import with the simple csv type
		Map<String, String> requestHeaderAttributes = newRequestHeaderAttributes();
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());

		Map<String, String> keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("folderLocationUrl", folderLocation);
		keyValuePairs.put("delimiter", ",");
		keyValuePairs.put("textDelimiter", "\"");
		keyValuePairs.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

		String attachmentName = "dataStream";

		// Each row gives the type id with spaces around it and the text in double quotes. This
		// matches the textDelimiter sent above, so the importer has to strip the quotes and trim
		// the spaces to resolve the type.
		String csvAttachment = 
			"Primary Text, Artifact Type, StringColumn1\r\n" +
			"\"some text\", " + objectTypeId + " , \"some string\"\r\n" +
			"\"some text\", " + objectTypeId + " , \"some string\"\r\n";

		RestResponse restResponse = makeHttpPostRequestWithAttachement(importUrl,
				keyValuePairs, requestHeaderAttributes, attachmentName,
				csvAttachment.getBytes());

		assertEquals(200, restResponse
				.getResponseCode());

		String importedDataSetUrl = getLocation(restResponse);

		// The second import call posts the data set returned by the first call. Its response body
		// is the report from which the created resource URLs are read.
		keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("importedDataSet", importedDataSetUrl);
		keyValuePairs.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

		restResponse = client.performFormPost(repository, importUrl, keyValuePairs,
				requestHeaderAttributes);

		assertEquals(200, restResponse
				.getResponseCode());

		String rxnReport = new String(StreamUtil.toBytes(restResponse.getStream()));

		List<String> createdResourceUrls = getResourceUrls(rxnReport);

		ContainedResources containedResources = FolderServiceClient
				.getContainedResources(folderLocation, repository,
						new RestMethodObject(getCurrentConfiguration()));

		// Each created artifact must appear in the target folder under its resources URL. Only the
		// trailing path segment of the report URL is reused. It is also queued for deletion after
		// the test.
		for (String createdResourceUrl : createdResourceUrls) {
			String id = createdResourceUrl
			.substring(createdResourceUrl.lastIndexOf('/') + 1);

			String lrapiUrl = repository.getResourcesUrl() + "/"
			+ id;

			assertTrue(containedResources.containsResource(lrapiUrl));

			trackAndDelete.add(createdResourceUrl);
		}

		Thread.sleep(2000);

		// This local client shadows the inherited client field for the rest of the method.
		RRCRestClient client = new RRCRestClient();

		requestHeaderAttributes = newRequestHeaderAttributes();

		restResponse = client.performGet(repository, objectTypeUrl,
				requestHeaderAttributes);

		Model model = RRMModel.initialiseRRMModel();

		model.read(restResponse.getStream(), objectTypeUrl);

		// The attribute URIs are collected from every resource in the type's RDF that has
		// hasAttribute. Primary Text, Creator and Artifact Format are then added, so the export
		// includes those well-known columns as well.
		ResIterator resourceList = model
				.listResourcesWithProperty(RRMType.hasAttribute);

		List<String> attributes = new ArrayList<String>();

		while (resourceList.hasNext()) {
			Resource attributeResource = resourceList.nextResource();

			StmtIterator attributeIterator = attributeResource
					.listProperties(RRMType.hasAttribute);

			while (attributeIterator.hasNext()) {
				Statement attributeStatement = attributeIterator.nextStatement();

				Resource attributeInstance = (Resource) attributeStatement.getObject();

				attributes.add(attributeInstance.getURI());
			}
		}

		Resource primaryTextUrl = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.PrimaryText);

		attributes.add(primaryTextUrl.getURI());

		Resource creatorUrl = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.Creator);

		attributes.add(creatorUrl.getURI());

		Resource artifactFormatUrl = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.ArtifactFormat);

		attributes.add(artifactFormatUrl.getURI());

		GridViewState state = new GridViewState();

		Params params = state.getParams();

		// This query selects every artifact of the new type, which is only the rows imported
		// above.
		String query = "select R1\n" +
				"where\n" +
				"R1 is <" + objectTypeUrl + ">\n";

		GridView gridView = buildGridView(state, query, null);

		gridView.setExportOptions(attributes.toArray(new String[0]));
		gridView.addParams(params);

		byte[] testDefinition = gridView.toRdfXml().getBytes();

		String exportUrl = repository.getUrlString() + "export";

		Map<String, String> postParameters = new HashMap<String, String>();
		// These delimiters are deliberately different from the ones used for the import. That way
		// the export has to apply the requested delimiters rather than the defaults.
		postParameters.put("delimiter", "@");
		postParameters.put("textDelimiter", "'");
		postParameters.put("exportFormat", "text/csv");
		postParameters.put("viewDefinition", new String(testDefinition));

		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());
		RestResponse rrs = client.performMultipartFormPost(repository, exportUrl,
				postParameters, requestHeaderAttributes);

		String contentType = (String) rrs.getResponseHeaders().get("Content-Type");
		// The export must answer with text/csv and an explicit UTF-8 charset. The exact header
		// string is compared.
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8",
				contentType);

		InputStream stream = rrs.getStream();

		byte[] data = StreamUtil.toBytes(stream);

		System.out.println("-->" + new String(data) + "<--");

		InputStream recordStream = new ByteArrayInputStream(data);

		// The parser must use the same delimiter '@' and text delimiter '\'' that were sent in the
		// export request. If it used the CSV defaults, the row and field counts would not match.
		CsvStreamParser delimitedTextParser = new CsvStreamParser(recordStream,
				CharSet.Utf8, '@', '\'');

		// the first record is the header
		CsvStreamParser.Record record = delimitedTextParser.nextRecord();

		record = delimitedTextParser.nextRecord();

		// The first data record has already been read before the loop, and each pass reads the
		// next one before counting. So count ends up equal to the number of data records, here 2,
		// one per CSV row imported above.
		int count = 0;
		while (record != null) {
			record = delimitedTextParser.nextRecord();
			count++;
		}

		assertEquals(2, count);
	}

	public void testArtifactsExport() throws Exception {
		String owningContext = getProject();
		TestProjectTypeSystem projectProperties = ProjectTypeSystemBuilder
				.buildProjectTypeSystem(repository, owningContext,
						getCurrentConfiguration());

		String folderLocation = createFolder(null);

		String stamp = Long.toString(System.currentTimeMillis()) + '-';
		// The array has two extra slots beyond the mixed type system, one for the enum attribute
		// and one for the specialised attribute added below.
		ServerTestCase.AttributeTypeValueObject attributeTypeValues[] = new ServerTestCase.AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length + 2];

		int count = 0;

		for (ServerTestCase.AttributeTypeValueObject attributeTypeValue : ImportServiceTest.MIXED_TYPESYSTEM) {
			// This changes the titles in the shared MIXED_TYPESYSTEM array in place. A later use
			// of that array in the same JVM will therefore see titles that already carry a prefix.
			attributeTypeValue.title = stamp + '-' + attributeTypeValue.title;

			attributeTypeValues[count] = attributeTypeValue;

			count++;
		}

		// add in an enum type too
		attributeTypeValues[count] = new ServerTestCase.EnumAttributeTypeValueObject();
		attributeTypeValues[count].title = stamp + "EnumColumn1";
		attributeTypeValues[count].rangeType = "String";
		((ServerTestCase.SpecialisedAttributeTypeValueObject)attributeTypeValues[count]).valueType = RRMType.WellKnownAttributeType.String.getResource();
		((ServerTestCase.EnumAttributeTypeValueObject)attributeTypeValues[count]).values = new String[][] { { "1", "app", "apples" },
				{ "2", "pea", "pears" }, { "3", "ora", "oranges" } };

		count++;
		attributeTypeValues[count] = new ServerTestCase.SpecialisedAttributeTypeValueObject();
		attributeTypeValues[count].title = stamp + "SpecialColumn1";
		attributeTypeValues[count].rangeType = "String";
		((ServerTestCase.SpecialisedAttributeTypeValueObject)attributeTypeValues[count]).valueType = RRMType.WellKnownAttributeType.String.getResource();

		String objectTypeTitle= stamp + "CsvTestObjectType";
		String objectTypeUrl = createSimpleObjectType(projectProperties,
				objectTypeTitle, attributeTypeValues, "zu");
		Thread.sleep(4000);

		// Each row is one artifact. Column 5 sets the enum attribute by its label, and the empty
		// string in the last row leaves that enum unset. Null cells are passed to
		// createSomeRequirements as null.
		String[][] someValues = new String[][] {
			{ null, null, null, null, "pears", null },	
			{ null, null, null, null, "oranges", null },	
			{ null, null, null, null, "oranges", null },	
			{ null, null, null, null, "", null },	
		};

		// set up 4 objects with some enums + special columns
		String[][] someObjects = createSomeRequirements(folderLocation, objectTypeTitle, attributeTypeValues, someValues);

		Thread.sleep(2000);

		RRCRestClient client = new RRCRestClient();

		Map<String, String> requestHeaderAttributes = newRequestHeaderAttributes();

		RestResponse restResponse = client.performGet(repository, objectTypeUrl,
				requestHeaderAttributes);

		// parse the type to get its attributes...
		Model model = RRMModel.initialiseRRMModel();

		model.read(restResponse.getStream(), objectTypeUrl);

		RDFWriter writer = model.getWriter();

		writer.write(model, System.out, "RDF/XML-ABBREV");

		ResIterator resourceList = model
				.listResourcesWithProperty(RRMType.hasAttribute);

		List<String> attributes = new ArrayList<String>();

		while (resourceList.hasNext()) {
			Resource attributeResource = resourceList.nextResource();
			
			StmtIterator attributeIterator = attributeResource
					.listProperties(RRMType.hasAttribute);
			
			while (attributeIterator.hasNext()) {
				Statement attributeStatement = attributeIterator.nextStatement();
				
				Resource attributeInstance = (Resource) attributeStatement.getObject();
				
				attributes.add(attributeInstance.getURI());
			}
		}

		Resource primaryTextUrl = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.PrimaryText);
		
		attributes.add(primaryTextUrl.getURI());

		Resource artifactFormatUrl = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.ArtifactFormat);
		
		attributes.add(artifactFormatUrl.getURI());
		
		// now add in two of the attributes again...
		attributes.add(attributes.get(1));
		attributes.add(attributes.get(2));

		GridViewState state = new GridViewState();

		Params params = state.getParams();

		// This view has an empty query, so the rows come only from the explicit artifact list
		// given to setExportOptions.
		GridView gridView = buildGridView(state, "", null);

		List<String> artifactIds = new ArrayList<String>(someObjects.length);

		for (String[] someObject : someObjects) {
			// The last element of each row returned by createSomeRequirements is read as the
			// artifact URL. Its final path segment is reused under the repository's resources
			// path.
			String id = someObject[someObject.length - 1];

			id = id.substring(id.lastIndexOf('/') + 1);

			String artifactUrl = repository.getUrlString() + "resources/" + id;

			artifactIds.add(artifactUrl);
		}

		gridView.setExportOptions(attributes.toArray(new String[0]),
				artifactIds.toArray(new String[0]));
		gridView.addParams(params);

		byte[] testDefinition = gridView.toRdfXml().getBytes();

		String exportUrl = repository.getUrlString() + "export";

		requestHeaderAttributes = newRequestHeaderAttributes();

		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("delimiter", "@");
		postParameters.put("textDelimiter", "'");
		postParameters.put("exportFormat", "text/csv");
		postParameters.put("viewDefinition", new String(testDefinition));

		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());
		RestResponse rrs = client.performMultipartFormPost(repository, exportUrl,
				postParameters, requestHeaderAttributes);

		String contentType = (String) rrs.getResponseHeaders().get("Content-Type");
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8",
				contentType);

		InputStream stream = rrs.getStream();

		byte[] data = StreamUtil.toBytes(stream);

		System.out.println("-->" + new String(data) + "<--");

		InputStream recordStream = new ByteArrayInputStream(data);

		CsvStreamParser delimitedTextParser = new CsvStreamParser(recordStream,
				CharSet.Utf8, '@', '\'');

		IRecord headerRecord = delimitedTextParser.nextRecord();

		IRecord record = delimitedTextParser.nextRecord();

		count = 0;
		while (record != null) {
			int fieldCount = 0;
			for (IField field : record) {
				// The header field is looked up by position, so each data record is expected to
				// have no more fields than the header.
				String fieldTitle = headerRecord.getField(fieldCount++)
						.getValue(CharSet.Utf8);

				// only the artifact type column is checked
				if (fieldTitle.equals("Created On")){
				}else if (fieldTitle.equals("Creator")){
				}else if (fieldTitle.equals("Contributor")){
				}else if (fieldTitle.equals("Modified On")){
				}else if (fieldTitle.equals("Primary Text")){
				}else if (fieldTitle.equals("Identifier")){
				}else if (fieldTitle.equals("Artifact Type")){
					assertEquals(objectTypeTitle, field.getValue(CharSet.Utf8));
				}
			}

			record = delimitedTextParser.nextRecord();
			count++;
		}

		// one record per created artifact
		assertEquals(4, count);

		ContainedResources containedResources = FolderServiceClient
				.getContainedResources(folderLocation, repository,
						new RestMethodObject(getCurrentConfiguration()));

		// This loop also leaves count at someObjects.length, which the final assertion checks is
		// 4.
		for (count = 0; count < someObjects.length; count++) {
			String createdResourceUrl = someObjects[count][someObjects[count].length - 1];

			String id = createdResourceUrl
			.substring(createdResourceUrl.lastIndexOf('/') + 1);

			String lrapiUrl = repository.getResourcesUrl() + "/"
			+ id;

			assertTrue(containedResources.containsResource(lrapiUrl));
		}

		assertEquals(4, count);
	}
}
