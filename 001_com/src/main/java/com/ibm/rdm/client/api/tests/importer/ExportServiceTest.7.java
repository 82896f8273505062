package com.ibm.rdm.client.api.tests.importer;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.ViewServiceClient;
import com.ibm.rdm.client.api.tests.types.TypeServiceTest;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser.Record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExportServiceTest extends ImporterTestBase {

	public void testUsersAndDate() throws Exception {
		String folderUrl = createFolder(null);
		// The timestamp prefix keeps type and attribute names unique across runs, so imports match
		// these types and not ones left by earlier runs.
		String prefix = System.currentTimeMillis() + "-";
		String objectTypeName = prefix + "CsvTestObjectType";
		String userType = prefix + "UserType";
		String unlikelyDateTimeTypeName = prefix + "DateTimeType";
		String unlikelyDateTypeName = prefix + "DateType";
		String unlikelyTimeTypeName = prefix + "TimeType";
		String currentUser = repository.getUserName();

		//
		// Attribute type setup
		//
		
		TypeServiceTest typeTest = new TypeServiceTest();
		RestMethodObject meth = new RestMethodObject(this.getCurrentConfiguration());
		meth.setResourceContext(getProject());

		// User type
		String userAttributeDefinitionUrl = typeTest.createAttributeDefinitionUserType(userType, meth, new AttributeDefinition.DefaultValue(getCurrentJFSUserUrl(), null));
		
		// Date/time types
		TestProjectTypeSystem pts = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(), getCurrentConfiguration());

		Resource dateTimeResource = pts.getWellKnownType(RRMType.WellKnownAttributeType.DateTime);
		String unlikelyDateTimeUrl = typeTest.createAttributeDefinition(unlikelyDateTimeTypeName, dateTimeResource.getURI(), true, false, null, meth);

		Resource dateResource = pts.getWellKnownType(RRMType.WellKnownAttributeType.Date);
		String unlikelyDateUrl = typeTest.createAttributeDefinition(unlikelyDateTypeName, dateResource.getURI(), true, false, null, meth);

		Resource timeResource = pts.getWellKnownType(RRMType.WellKnownAttributeType.Time);
		String unlikelyTimeUrl = typeTest.createAttributeDefinition(unlikelyTimeTypeName, timeResource.getURI(), true, false, null, meth);

		// Object type
		typeTest.createObjectType(objectTypeName, meth, null, new String[] { userAttributeDefinitionUrl, unlikelyDateTimeUrl, unlikelyDateUrl, unlikelyTimeUrl });

		//
		// Create new data file for importing
		//

		// Request headers
		Map<String, String> requestHeaderAttributes = newRequestHeaderAttributes();
		// This header places the created artifacts in the current project.
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());

		// Parameters
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("folderLocationUrl", folderUrl);
		parameters.put("delimiter", "@");
		parameters.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

    String date_time_value1  = "November 30, 2010 2:55:14 PM EST";
    String date_value1       = "2012-12-12";
    String time_value1       = "3:09:33 PM EST";
    String FORM_ATTACHMENT_NAME = "dataStream";

		ByteArrayOutputStream csvOS = new ByteArrayOutputStream();
		// The header names must equal the attribute definition names created above, because the
		// importer maps columns by name. The delimiter "@" must match the "delimiter" parameter.
		csvOS.write(new String(
				"Identifier@Primary Text@Artifact Type@" + "StringColumn0@" + unlikelyTimeTypeName + "@" + unlikelyDateTimeTypeName + "@" + unlikelyDateTypeName + "@" + userType + "\r\n").getBytes());
		
		// There are three identical rows. The importer must create a separate artifact for each,
		// even with the same identifier value.
		csvOS.write(new String("23423" + "@" + "some format" + "@" + objectTypeName + "@" + "string0" + "@" + time_value1 + "@" + date_time_value1 + "@" + date_value1 + "@" + currentUser + "\r\n").getBytes());
		csvOS.write(new String("23423" + "@" + "some format" + "@" + objectTypeName + "@" + "string0" + "@" + time_value1 + "@" + date_time_value1 + "@" + date_value1 + "@" + currentUser + "\r\n").getBytes());
		csvOS.write(new String("23423" + "@" + "some format" + "@" + objectTypeName + "@" + "string0" + "@" + time_value1 + "@" + date_time_value1 + "@" + date_value1 + "@" + currentUser + "\r\n").getBytes());
		
		// The string is encoded with the platform default charset, unlike the UTF-8 bytes used in
		// testExportThenImport.
		byte[] csv = csvOS.toByteArray();
		System.out.println(new String(csv));

		// Do the POST
		RestResponse rr = this.makeHttpPostRequestWithAttachement(importUrl, parameters, requestHeaderAttributes, FORM_ATTACHMENT_NAME, csv);
		assertEquals(200, rr.getResponseCode());
		String importedDataSetUrl = getLocation(rr);

		// Parameters
		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("importedDataSet", importedDataSetUrl);
		postParameters.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

		// This second POST, naming the data set returned by the first, performs the actual import.
		// The first only uploads the file.
		rr = client.performFormPost(repository, importUrl, postParameters, requestHeaderAttributes);
		assertEquals(200, rr.getResponseCode());

		//
		// Validate imported data values
		//
		
		String creator = pts.getWellKnownType(DCTerms.creator.getURI()).getURI();
		String created = pts.getWellKnownType(DCTerms.created.getURI()).getURI();
		String contributor = pts.getWellKnownType(DCTerms.contributor.getURI()).getURI();
		String modified = pts.getWellKnownType(DCTerms.modified.getURI()).getURI();
		String identifier = pts.getWellKnownType(DCTerms.identifier.getURI()).getURI();
		String primaryText = pts.getWellKnownType(WellKnownAttributeDefinition.PrimaryText).getURI();

		// This is the result content
		// first parse
		Document xmlDocument = XMLUtil.parse(rr.getStream(), false);
		// The fixed indices assume a set layout for the import response: the second child of the
		// root element holds the "create" entries. If the server changes that layout, including
		// whitespace nodes, the loop walks a different node and depth stays 0.
		NodeList children = xmlDocument.getChildNodes().item(0).getChildNodes().item(1).getChildNodes();
		int depth = 0;

		for (int i = 0; i < children.getLength(); i++) {
			Node item = children.item(i);
			String nodeName = item.getNodeName();

			if ("create".equals(nodeName)) {
				depth++;
				String uri = item.getAttributes().getNamedItem("uri").getNodeValue();

				// track for tearDown deletion
				trackAndDelete.add(uri);

				RestResponse getResponse = null;
				
				// verify the values in the object
				meth.setResourceContext(getProject());
				RRCRestClient restClient = new RRCRestClient();
				getResponse = restClient.performGet(repository, uri, requestHeaderAttributes);

				//Read response into a rdf model
				Model model = RRMModel.initialiseRRMModel();
				model.read(getResponse.getStream(), "RDF/XML-ABBREV");

				ResIterator resIteraor = model.listResourcesWithProperty(RRMType.hasAttrDef);

				//Create hash list of statements
				Map<String, Statement> statements = new HashMap<String, Statement>();
				Map<String, Resource> resources = new HashMap<String, Resource>();
				
				while (resIteraor.hasNext()) {
					Resource resource = resIteraor.next();
					
					//Ensure all attribute properties are unique
					Statement attributeProperty = resource.getProperty(RRMType.hasAttrDef);
					String attributePropertyUri = attributeProperty.getObject().asResource().getURI();
					// A repeated attribute definition would overwrite a map entry and hide the
					// duplicate from the size check.
					assertFalse(statements.keySet().contains(attributePropertyUri));
					
					statements.put(attributePropertyUri, resource.getProperty(RDF.value));
					resources.put(attributePropertyUri, attributeProperty.getObject().asResource());
				}

				assertTrue(statements.keySet().contains(creator));
				assertTrue(statements.keySet().contains(created));
				assertTrue(statements.keySet().contains(contributor));
				assertTrue(statements.keySet().contains(modified));

				assertTrue(statements.keySet().contains(identifier));
				assertTrue(statements.keySet().contains(primaryText));
			
				// This is the exact count of distinct attribute definitions on each imported
				// artifact. Adding an attribute to the object type, or the server adding a
				// built-in one, changes it.
				assertEquals(12, statements.size());
				
			}
		}

		// We generate three live items!
		assertEquals(3, depth);
	}

	public void testExportThenImport() throws Exception {

		String folderUrl = createFolder(null);
		// Same timestamp prefix, keeping the object type name unique per run.
		String prefix = System.currentTimeMillis() + "-";
		String objectTypeName = prefix + "CsvTestObjectType";

			TestProjectTypeSystem pts = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(), getCurrentConfiguration());

			byte[] csv = getExportedViewBytes(objectTypeName);

			//
			// Create new data file for importing
			//
			// Request headers
			Map<String, String> requestHeaderAttributes = newRequestHeaderAttributes();
			requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());

			// Parameters
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("folderLocationUrl", folderUrl);
			parameters.put("delimiter", "@");
			parameters.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

			String FORM_ATTACHMENT_NAME = "dataStream";

			String csvString = new String(csv);

			// Each call inserts at position 1, so later rows push earlier ones down. The rows are
			// identical, so their order does not matter. The row has five attribute values, then
			// identifier, primary text and type, which must line up with the exported header's
			// column order.
			csvString = addNewLineToCSV(csvString, 1, "string0@" + "string1@" + "string2@" + "string3@" + "string4@" + "23423" + "@" + "some format" + "@" + objectTypeName);
			csvString = addNewLineToCSV(csvString, 1, "string0@" + "string1@" + "string2@" + "string3@" + "string4@" + "23423" + "@" + "some format" + "@" + objectTypeName);
			csvString = addNewLineToCSV(csvString, 1, "string0@" + "string1@" + "string2@" + "string3@" + "string4@" + "23423" + "@" + "some format" + "@" + objectTypeName);
			
			// Do the POST
			RestResponse rr = this.makeHttpPostRequestWithAttachement(importUrl, parameters, requestHeaderAttributes, FORM_ATTACHMENT_NAME, csvString.getBytes("UTF-8"));
			assertEquals(200, rr.getResponseCode());
			String importedDataSetUrl = getLocation(rr);

			// Parameters
			Map<String, String> postParameters = new HashMap<String, String>();
			postParameters.put("importedDataSet", importedDataSetUrl);
			postParameters.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

			rr = client.performFormPost(repository, importUrl, postParameters, requestHeaderAttributes);
			// The body is printed before the assertion because a failed assertEquals would discard
			// it. The "\\A" delimiter makes Scanner return the whole stream as one token.
			if (200 != rr.getResponseCode()) {
				System.err.println(rr.getStatusText());
				System.err.println(new Scanner(rr.getStream()).useDelimiter("\\A").next());
			}
			assertEquals(200, rr.getResponseCode());

			//
			// Validate imported data values
			//
			
			String creator = pts.getWellKnownType(DCTerms.creator.getURI()).getURI();
			String created = pts.getWellKnownType(DCTerms.created.getURI()).getURI();
			String contributor = pts.getWellKnownType(DCTerms.contributor.getURI()).getURI();
			String modified = pts.getWellKnownType(DCTerms.modified.getURI()).getURI();
			String identifier = pts.getWellKnownType(DCTerms.identifier.getURI()).getURI();
			String primaryText = pts.getWellKnownType(WellKnownAttributeDefinition.PrimaryText).getURI();

			// This is the result content
			// first parse
			Document xmlDocument = XMLUtil.parse(rr.getStream(), false);
			// Same fixed-index walk as in testUsersAndDate; it depends on the same response
			// layout.
			NodeList children = xmlDocument.getChildNodes().item(0).getChildNodes().item(1).getChildNodes();
			int depth = 0;

			for (int i = 0; i < children.getLength(); i++) {
				Node item = children.item(i);
				String nodeName = item.getNodeName();

				if ("create".equals(nodeName)) {
					depth++;
					String uri = item.getAttributes().getNamedItem("uri").getNodeValue();

					// track for tearDown deletion
					trackAndDelete.add(uri);

					RestResponse getResponse = null;

					// verify the values in the object
					RestMethodObject methodObject = new RestMethodObject(getCurrentConfiguration());
					methodObject.setResourceContext(getProject());
					RRCRestClient restClient = new RRCRestClient();
					getResponse = restClient.performGet(repository, uri, requestHeaderAttributes);

					//Read response into a rdf model
					Model model = RRMModel.initialiseRRMModel();
					model.read(getResponse.getStream(), "RDF/XML-ABBREV");

					ResIterator resIteraor = model.listResourcesWithProperty(RRMType.hasAttrDef);

					//Create hash list of statements
					Map<String, Statement> statements = new HashMap<String, Statement>();
					Map<String, Resource> resources = new HashMap<String, Resource>();
					
					while (resIteraor.hasNext()) {
						Resource resource = resIteraor.next();
						
						//Ensure all attribute properties are unique
						Statement attributeProperty = resource.getProperty(RRMType.hasAttrDef);
						String attributePropertyUri = attributeProperty.getObject().asResource().getURI();
						assertFalse(statements.keySet().contains(attributePropertyUri));
						
						statements.put(attributePropertyUri, resource.getProperty(RDF.value));
						resources.put(attributePropertyUri, attributeProperty.getObject().asResource());
					}
				
					assertTrue(statements.keySet().contains(creator));
					assertTrue(statements.keySet().contains(created));
					assertTrue(statements.keySet().contains(contributor));
					assertTrue(statements.keySet().contains(modified));

					assertTrue(statements.keySet().contains(identifier));
					assertTrue(statements.keySet().contains(primaryText));
				
				}
							
			}

			// We generate three live items!
			assertEquals(3, depth);

	}

	/**
	 * Splits on "\r\n", inserts string as a new line at position, and rejoins with "\r\n".
	 * Position 1 puts the line directly after the header. split always yields at least one
	 * element, so inserting at 1 works even when the export holds only a header.
	 */
	private String addNewLineToCSV(String csvString, int position, String string) {

		// Look for the \r\n line terminator in the CSV file
		String[] artifacts = csvString.split("\r\n");
		
		// List of artifacts 
		List<String> artifactsList = Lists.newArrayList();
		
		// Add the existing artifacts to the list
		artifactsList.addAll(Arrays.asList(artifacts));
		
		// add the artifact
		artifactsList.add(position, string);
		
		StringBuilder builder = new StringBuilder();

		// Add all the artifacts to the builder
		for (String artifact : artifactsList){
			
			builder.append(artifact);
			builder.append("\r\n");
		}
		
		// Remove the last \r\n
		builder.replace(builder.lastIndexOf("\r\n"), builder.lastIndexOf("\r\n") + 3, "");

		return builder.toString();
	}

	public void testExportViewWithZeroArtifacts() throws Exception {
		String prefix = System.currentTimeMillis() + "-";
		String objectTypeName = prefix + "CsvTestObjectType";

			byte[] csv = getExportedViewBytes(objectTypeName);

			// The field delimiter '@' must match the "delimiter" parameter sent to the export
			// servlet.
			CsvStreamParser csvStreamParser = new CsvStreamParser(new ByteArrayInputStream(csv), CharSet.Utf8, '@', '"');
			Record headerRecord = csvStreamParser.nextRecord();

			Record record = csvStreamParser.nextRecord();
			int magnitude = 0;
			// This counts records after the header. The object type was just created and has no
			// artifacts, so the export must contain only the header line.
			while (record != null) {
				record = csvStreamParser.nextRecord();
				magnitude++;
			}

			// There are three well-known columns (primary text, identifier, artifact format) plus
			// one per attribute of the created object type. 8 - 3 = 5 means the simple type system
			// contributes five attributes, matching the five strings that testExportThenImport
			// inserts.
			assertEquals(8, headerRecord.size());

			assertEquals(0, magnitude);
			
	}

	/**
	 * Creates an object type, builds a grid view with one column per attribute plus three
	 * well-known columns, posts it, and returns the CSV exported from it with "@" as the field
	 * delimiter.
	 */
	private byte[] getExportedViewBytes(String objectTypeName) throws Exception {
		
		GridViewState state = new GridViewState();

		TestProjectTypeSystem pts = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(), getCurrentConfiguration());

		String objectTypeUrl = createSimpleObjectType(pts, objectTypeName, ImportServiceTest.SIMPLE_TYPESYSTEM, "zu");
		think();
		
		Map<String, String> requestHeaderAttributes = newRequestHeaderAttributes();
		RestResponse rr = client.performGet(repository, objectTypeUrl, requestHeaderAttributes);

		//Read response into a rdf model
		Model objectTypeModel = RRMModel.initialiseRRMModel();
		objectTypeModel.read(rr.getStream(), objectTypeUrl);
		objectTypeModel.getWriter().write(objectTypeModel, System.out, "RDF/XML-ABBREV");

		ResIterator resIteraor = objectTypeModel.listResourcesWithProperty(RRMType.hasAttribute);

		// View columns
		List<String> columnUris = new ArrayList<String>();
		List<String> columnSize = new ArrayList<String>();
		List<String> columnTypes = new ArrayList<String>();

		// One column per attribute of the object type
		while (resIteraor.hasNext()) {

			Resource resource = resIteraor.next();

			StmtIterator hasAttributeProperties = resource.listProperties(RRMType.hasAttribute);

			while (hasAttributeProperties.hasNext()) {

				Statement hasPropertyStatement = hasAttributeProperties.next();
				Resource attrDefRes = (Resource) hasPropertyStatement.getObject();
				columnUris.add(attrDefRes.getURI());
				columnSize.add("50");
				columnTypes.add("a");

			}

		}

		// The three well-known columns are appended after the attribute columns. Identifier is
		// also the sort key in the query below.
		columnUris.add(WellKnownAttributeDefinition.PrimaryText.getResource().getURI());
		columnSize.add("50");
		columnTypes.add("s");

		columnUris.add(WellKnownAttributeDefinition.Identifier.getResource().getURI());
		columnSize.add("50");
		columnTypes.add("s");

		columnUris.add(WellKnownAttributeDefinition.ArtifactFormat.getResource().getURI());
		columnSize.add("50");
		columnTypes.add("s");

		// Now create the query
		String queryString = "select " + "R1" + "\n" + "where" + "\n" + "R1 is <" + objectTypeUrl + ">" + "\n" + "order by R1.<"
				+ WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc" + "\n";

		// Now make the grid view work
		GridView gridView = buildGridView(state, queryString, null);

		// build the view
		gridView.setClientData(columnUris.toArray(new String[0]), columnTypes.toArray(new String[0]), columnSize.toArray(new String[0]));

		String gridViewContentsUrl = postView(HttpContentTypes.RdfXml.getMimeType(), gridView.toRdfXml());

		RestMethodObject meth = new RestMethodObject(this.getCurrentConfiguration());
		// The view service is called with the private request type here, as in postView.
		meth.getRequestHeaderAttributes().put("DoorsRP-Request-Type", "private");
		meth.setResourceContext(getProject());
		// The export servlet takes the stored view definition text, not the view URL, so the view
		// is read back first.
		RestResponse response = ViewServiceClient.get(repository, meth, HttpContentTypes.RdfXml.getMimeType(), gridViewContentsUrl);
		InputStream RDFStream = response.getStream();
		String viewDefinitionString = StreamUtil.inputStreamToString(RDFStream);

		String uri = repository.getUrlString() + "export";

		// Stick these forms back to the servlet
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("delimiter", "@");
		parameters.put("textDelimiter", "'");

		// set exportformat such as csv
		parameters.put("exportFormat", "text/csv");

		// Set ViewDefinitionContents
		parameters.put("viewDefinition", viewDefinitionString);

		requestHeaderAttributes = newRequestHeaderAttributes();
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());

		// Do the POST
		RestResponse responseForm = client.performMultipartFormPost(repository, uri, parameters, requestHeaderAttributes);
		String type = (String) responseForm.getResponseHeaders().get("Content-Type");

		// The exported bytes are later parsed as UTF-8, so the charset in the content type is
		// asserted exactly.
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", type);
		byte[] bytes = StreamUtil.toBytes(responseForm.getStream());
		return bytes;
	}

	/**
	 * posts a view to the view service and returns the location of the
	 * created resource
	 */
	public String postView(String contentType, String view) throws Exception {
		RestMethodObject meth = new RestMethodObject(this.getCurrentConfiguration());
		meth.setResourceContext(getProject());
		meth.getRequestHeaderAttributes().put("DoorsRP-Request-Type", "private");
		ViewServiceClient.post(repository, meth, contentType, view);
		assertEquals(201, meth.getResponseCode());
		String location = (String) meth.getResponseHeaderAttributes().get("Location");
		// This registers the view so tearDown deletes it along with the imported artifacts.
		this.trackAndDelete.add(location);
		return location;
	}
}
