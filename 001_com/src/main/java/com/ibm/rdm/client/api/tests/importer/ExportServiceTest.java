package com.ibm.rdm.client.api.tests.importer;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.LinkService20Test;
import com.ibm.rdm.client.api.tests.RequirementServiceTest;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.client.api.tests.types.TypeServiceTest;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.IRecord;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.rql.expr.Params;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tests of the CSV export service.
 */
public class ExportServiceTest extends ImporterTestBase {

	public ExportServiceTest()
    {
    	super();
    }

    public ExportServiceTest(String name)
    {
        super(name);
    }

    /* (non-Javadoc)
     * @see junit.framework.TestCase#setUp()
     */
    @Override
    public void setUp() throws Exception {
        super.setUp();
    }

	private void setColumns(GridView view, List<String> columnUris, List<String> columnWidths, List<String> columnTypes)
	{
		view.setClientData(columnUris.toArray(new String[0]), columnTypes.toArray(new String[0]), columnWidths.toArray(new String[0]));
	}

	public void testMultiValueAttributes() throws Exception
	{
		char delimiter = '#';
		char textDelimiter = '*';

		String projectUrl = getProject();
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectUrl, getCurrentConfiguration());

		String folderLocation = this.createFolder(null);

		String uniquePrefix = String.valueOf(System.currentTimeMillis())+"-";

		// The array has two extra slots, for the enum column and the multi-value column added
		// after the copied entries.
		ServerTestCase.AttributeTypeValueObject[] attributeTypeValueObjects = new ServerTestCase.AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length + 2];

		int i = 0;
		for (ServerTestCase.AttributeTypeValueObject attributeTypeValueObject : ImportServiceTest.MIXED_TYPESYSTEM) {
			// This changes the shared MIXED_TYPESYSTEM objects in place, so every later use of
			// that array sees the prefixed titles, and running the test again adds another prefix.
			attributeTypeValueObject.title = uniquePrefix+"-"+attributeTypeValueObject.title;
			attributeTypeValueObjects[i++] = attributeTypeValueObject;
		}

		attributeTypeValueObjects[i] = new ServerTestCase.EnumAttributeTypeValueObject();
		attributeTypeValueObjects[i].title = uniquePrefix+"EnumColumn1";
		attributeTypeValueObjects[i].rangeType = RRMType.WellKnownAttributeType.String.getResource().getURI();
		((ServerTestCase.SpecialisedAttributeTypeValueObject)attributeTypeValueObjects[i]).valueType = RRMType.WellKnownAttributeType.String.getResource();
		((ServerTestCase.EnumAttributeTypeValueObject)attributeTypeValueObjects[i]).values = new String[][]
		                                                                        {
		                                                                        	{"1", "app", "apples"},
		                                                                        	{"2", "pea", "pears"},
		                                                                        	{"3", "ora", "oranges"},
		                                                                        };	
		i++;
		attributeTypeValueObjects[i] = new ServerTestCase.EnumAttributeTypeValueObject();
		attributeTypeValueObjects[i].title = uniquePrefix+"MultiValueColumn1";
		attributeTypeValueObjects[i].rangeType = RRMType.WellKnownAttributeType.String.getResource().getURI();
		((ServerTestCase.SpecialisedAttributeTypeValueObject)attributeTypeValueObjects[i]).multiValued = true;
		((ServerTestCase.SpecialisedAttributeTypeValueObject)attributeTypeValueObjects[i]).valueType = RRMType.WellKnownAttributeType.String.getResource();
		((ServerTestCase.EnumAttributeTypeValueObject)attributeTypeValueObjects[i]).values = new String[][]
		                                                                        {
		                                                                        	{"1", "app", "app"+delimiter+"les"},
		                                                                        	{"2", "pea", "pears"},
		                                                                        	{"3", "ora", "oranges"},
		                                                                        };	
		((ServerTestCase.SpecialisedAttributeTypeValueObject)attributeTypeValueObjects[i]).valueType = RRMType.WellKnownAttributeType.Integer.getResource();

		String objectTypeName = uniquePrefix+"CsvTestObjectType";

		String objectTypeUrl = createSimpleObjectType(typeSystem, objectTypeName, attributeTypeValueObjects, "zu");

		// Waits of a few seconds after each server change give the server time to make new types,
		// requirements and tags visible before the next step depends on them.
		Thread.sleep(4000);

		// Rows give values only for the last two attributes, the enum column and the multi-value
		// column. The multi-value cell is written in CSV quoting, with doubled quotes around a
		// value that contains the delimiter.
		String[][] rows = new String[][] 
		                              {
										   new String[] {null, null, null, null, "pears", "\"oranges"+delimiter+"\"\"app"+delimiter+"les\"\"\""},
										   new String[] {null, null, null, null, "oranges", "\"\"\"app"+delimiter+"les\"\"\""} ,
		                                   new String[] {null, null, null, null, "oranges", "\"pears"+delimiter+"oranges\""},
                                           new String[] {null, null, null, null, "apples", "\"oranges"+delimiter+"pears"+delimiter+"\"\"app"+delimiter+"les\"\"\""},
		                                 };

		// The last element of each returned row is the created requirement's URL; the tagging step
		// and the folder check below both read it from there.
		String[][] createdValues = createSomeRequirements(folderLocation, objectTypeName, attributeTypeValueObjects, rows, String.valueOf(delimiter));
		Thread.sleep(4000);
		
		String tag1Name = "tag1"+System.currentTimeMillis();
		String tag1 = createTag(tag1Name, tag1Name+" description");
		String tag2Name = "tag2"+System.currentTimeMillis();
		String tag2 = createTag(tag2Name, tag2Name+" description");

		Thread.sleep(2000);
		
		// Rows 0 and 1 are tagged, and that is why only export records 0 and 1 expect tag names.
		// The assertions assume the export keeps creation order, since the query sorts by
		// Identifier ascending.
		String r1 = createdValues[0][createdValues[0].length-1];
		// The index is taken from row 0's length, which works only while every created row has the
		// same number of elements.
		String r2 = createdValues[1][createdValues[0].length-1];

		tagResources(tag1, new String[] {r1, r2}, new RestMethodObject(this.getCurrentConfiguration()));
		tagResources(tag2, new String[] {r2}, new RestMethodObject(this.getCurrentConfiguration()));

		Thread.sleep(5000);
		
		RRCRestClient client = new RRCRestClient();
		Map<String, String> requestHeaderAttributes = newRequestHeaderAttributes();
        RestResponse restResponse = client.performGet(repository, objectTypeUrl, requestHeaderAttributes );
        Model rrmModel = RRMModel.initialiseRRMModel();
		rrmModel.read(restResponse.getStream(), objectTypeUrl);
		
		rrmModel.getWriter().write(rrmModel, System.out, "RDF/XML-ABBREV");
		
		// Every resource that declares attributes adds both its regular and its system attribute
		// URIs as export columns, so the CSV holds one column per attribute.
		ResIterator resIterator = rrmModel.listResourcesWithProperty(RRMType.hasAttribute);
		
		List<String> columns = new ArrayList<String>();
		Statement hasPropertyStatement;
		StmtIterator stmtIterator;
		StmtIterator systemStmtIterator;

		while(resIterator.hasNext()) {
				
			Resource hasAttributeResource = (Resource)resIterator.next();
			
			stmtIterator = hasAttributeResource.listProperties(RRMType.hasAttribute);
			while (stmtIterator.hasNext()) {
				hasPropertyStatement = (Statement)stmtIterator.next();
				columns.add(((Resource)hasPropertyStatement.getObject()).getURI());
			}

			systemStmtIterator = hasAttributeResource.listProperties(RRMType.hasSystemAttribute);
			while (systemStmtIterator.hasNext()) {
				hasPropertyStatement = (Statement)systemStmtIterator.next();
				columns.add(((Resource)hasPropertyStatement.getObject()).getURI());
			}
		}

		// The tag pseudo-column is added by name; its header in the export is "Tags", which the
		// loop below checks.
		columns.add(XmlNamespaces.RRMNavigation.getURL()+"tag");
		
        GridViewState state = new GridViewState();
		Params params = state.getParams();

		String rqlQuery = "select R1\nwhere\nR1 is <"+objectTypeUrl+">\n" +
				"order by R1.<"+RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI()+"> asc\n";

		GridView view = buildGridView(state, rqlQuery, null);
		view.setExportOptions(columns.toArray(new String[0]));
		view.addParams(params);
		
		byte[] contents = view.toRdfXml().getBytes();
		
		String url = repository.getUrlString()+"export";
		requestHeaderAttributes = newRequestHeaderAttributes();
		
		Map<String, String> formParameters = new HashMap<String, String>();
		formParameters.put("delimiter", String.valueOf(delimiter));
		formParameters.put("textDelimiter", String.valueOf(textDelimiter));
		formParameters.put("exportFormat", "text/csv");
		formParameters.put("viewDefinition", new String(contents));
		formParameters.put("resourceContext", getProject());

		RestResponse rrs = client.performMultipartFormPost(repository, url, formParameters, requestHeaderAttributes);
		
		
		String contentType = (String)rrs.getResponseHeaders().get("Content-Type");
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);
		
		byte[] bytes = StreamUtil.toBytes(rrs.getStream());
		
		// Sanitized cells in the export are restored before parsing, so that the values can be
		// compared with what was created.
		String csvExport = CsvStreamParser.restoreSanitizedContent(new String(bytes));
		
		System.out.println("-->"+csvExport+"<--");
		// The parser must use the same delimiter and text delimiter that were sent in the form;
		// otherwise the fields split in the wrong places.
		CsvStreamParser csvStreamParser = new CsvStreamParser(new ByteArrayInputStream(csvExport.getBytes()), CharSet.Utf8, delimiter, textDelimiter);
		CsvStreamParser.Record headerRecord = csvStreamParser.nextRecord();
		CsvStreamParser.Record record = csvStreamParser.nextRecord();

		int count = 0;		
		while (record != null) {

			List<String> values = Arrays.asList(createdValues[count]);
			
			int fieldIndex = 0;
			Iterator<IField> fields = record.iterator();
			while (fields.hasNext()) {
				
				// Header field names are matched by position, so a record with more fields than
				// the header would fail at this lookup.
				String columnName = headerRecord.getField(fieldIndex).getValue(CharSet.Utf8);
				
				IField field = fields.next();
				fieldIndex++;
				
				String value = field.getValue(CharSet.Utf8);
				
				if (columnName.contains("MultiValueColumn1")) {
					if (count==0) {
						// In the export, a value that contains the field delimiter is wrapped in
						// the text delimiter, so "app#les" comes out as "*app#les*" while plain
						// values stay bare.
						assertEquals("*app#les*#oranges", value);
					}
					else if (count==1) {
						// Only row 1 was tagged with both tags; the export joins them with a comma
						// in tagging order, tag1 then tag2.
						assertEquals("*app#les*", value);
					}
					else if (count==2) {
						assertEquals("pears#oranges", value);
					}
					else if (count==3) {
						assertEquals("*app#les*#pears#oranges", value);
					}
				}				
				else if (columnName.equals("Tags")) {				
					String tags = value;
					if (count==0)
						assertEquals(tag1Name, tags);
					else if (count==1)
						assertEquals(tag1Name+","+tag2Name, tags);
					else
						assertEquals("", tags);					
				}
				else if (columnName.equals("Artifact Type")) {				
					assertEquals(objectTypeName, value);					
				}
				else if (!columnName.equals("Created By")
						&& !columnName.equals("Date Created")
						&& !columnName.equals("Last Modified By")
						&& !columnName.equals("Last Modified Date")
						&& !columnName.equals("Primary Text")
						&& !columnName.equals("Identifier")
						&& !columnName.equals(RRMModules.parentBinding.getLocalName())
						&& !columnName.equals(RRMModules.module.getLocalName())
						&& !columnName.equals(RRMModules.isHeading.getLocalName()) &&
						!columnName.equalsIgnoreCase("ID")) {
					
					System.out.println(field.getValue(CharSet.Utf8)+" column "+columnName);
					assertTrue(columnName+" => "+field.getValue(CharSet.Utf8), values.contains(field.getValue(CharSet.Utf8)));
				}
			}

			record = csvStreamParser.nextRecord();

			count++;
		}
		
		// Four records are expected, one per input row; the header record is not counted.
		assertEquals(4, count);

		ContainedResources containedResources = FolderServiceClient.getContainedResources(folderLocation, repository, new RestMethodObject(this.getCurrentConfiguration()));

		int j;
		for (j=0; j < createdValues.length; j++) {
			
			String resourceUrl = createdValues[j][createdValues[j].length-1];
			
			// Contained resources are keyed by the resources URL plus the last path segment of the
			// created location, not by the location itself.
			String resourceId = repository.getResourcesUrl()+"/"+resourceUrl.substring(resourceUrl.lastIndexOf('/')+1);
			assertTrue(containedResources.containsResource(resourceId));
			
		}
		assertEquals(4, j);
	}

	public void testMixedLinkColumn() throws Exception
	{
		String objectTypeName = "ObjectType "+ String.valueOf(System.currentTimeMillis());

		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, this.getProject(), this.getCurrentConfiguration());

		String linkServiceUrl = this.repository.getLinks20Url();
		
		TypeServiceTest typeService = new TypeServiceTest();
		RequirementServiceTest reqTest = new RequirementServiceTest();

		think();
		
		String predefinedPrimaryTextUrl = RequirementServiceTest.getPredefinedPrimaryTextUrl(getProject());
		assertNotNull(predefinedPrimaryTextUrl);
		String artifactFormatDefinitionURL = RequirementServiceTest.getPredefinedArtifactFormatDefinitionUrl(getProject(), getCurrentConfiguration());

		RestMethodObject rmo = createProjectContextRMO();
		rmo = new RestMethodObject(this.getCurrentConfiguration());
		rmo.setResourceContext(this.getProject());
		
		String objectTypeUrl = typeService.createObjectType(
				objectTypeName, rmo, new String[] {predefinedPrimaryTextUrl, artifactFormatDefinitionURL});

		think();

		Model model00 = reqTest.createExampleArtifactTypeModel(objectTypeUrl, reqTest.getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()), getProject(), getCurrentConfiguration(), "artifact one");
		String requirementLocation00 = reqTest.postRequirement(model00, getProject(), getCurrentConfiguration(), HttpURLConnection.HTTP_CREATED);
		trackAndDelete.add(requirementLocation00);

		think();

		model00 = BaseJenaServiceClient.getModel(requirementLocation00, this.repository, rmo);

		Model model01 = reqTest.createExampleArtifactTypeModel(objectTypeUrl, reqTest.getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()), getProject(), getCurrentConfiguration(), "artifact two");
		String requirementLocation01 = reqTest.postRequirement(model01, getProject(), getCurrentConfiguration(), HttpURLConnection.HTTP_CREATED);
		trackAndDelete.add(requirementLocation01);

		think();
		
		List<Resource> linkTypeResources = new ArrayList<Resource>();

		for (RRMType.WellKnownLinkType wellKnownLinkType : RRMType.WellKnownLinkType.values()) {

			// skip link types without a resource and the external link type
			if (wellKnownLinkType.getResource()==null) continue;
			// The same filter is used again when the columns are built, so that the link types
			// match the export columns.
			if (RRMType.WellKnownLinkType.External == wellKnownLinkType) continue;

			Resource linkTypeResource = typeSystem.getWellKnownType(wellKnownLinkType);
			linkTypeResources.add(linkTypeResource);
		}

		for (OSLCLinkType oslcLinkType : OSLCLinkType.values()) {

			// Only OSLC link types with a project-specific form get a link here. The columns below
			// still list every OSLC type.
			if (!oslcLinkType.shouldHaveProjectSpecificForm()) continue;
			
			String oslcLinkTypeInstanceUri = ServerTestCase.getSameAsTypeUrl(oslcLinkType.getWellKnownURI(), getProject(), getCurrentConfiguration());
			Resource linkTypeResource = model00.createResource(oslcLinkTypeInstanceUri);

			linkTypeResources.add(linkTypeResource);
		}
				

		for (Resource linkTypeResource : linkTypeResources) {
			
			String linkUrl00;
			model01 = BaseJenaServiceClient.getModel(requirementLocation01, this.repository, rmo);
			// One link of each collected type goes from artifact one to artifact two, so each link
			// column has a value for at least one row.
			Resource linkResource = LinkService20Test.makeSimpleLink(model00.createResource(requirementLocation00), linkTypeResource, model00.createResource(requirementLocation01), "");
			BaseJenaServiceClient.createModel(repository, rmo, linkServiceUrl, linkResource.getModel(), HttpContentTypes.RdfXml.getMimeType());
    		// The new link's URL is read from the Location response header that the create call
    		// stored on rmo.
    		linkUrl00 = (String)rmo.getResponseHeaderAttributes().get("Location");
    		assertNotNull(linkUrl00);
    		trackAndDelete.add(linkUrl00);
		}

		think();
		
        GridViewState state = new GridViewState();
		Params params = state.getParams();

		String rqlQuery = "select R1\nwhere\nR1 is <"+objectTypeUrl+">\n" +
				"order by R1.<"+RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI()+"> asc\n";

		GridView view = buildGridView(state, rqlQuery, null);
		view.addParams(params);

		List<String> columnUris = new ArrayList<String>();
		List<String> columnWidths = new ArrayList<String>();
		List<String> columnTypes = new ArrayList<String>();

		for (RRMType.WellKnownLinkType wellKnownLinkType : RRMType.WellKnownLinkType.values()) {
			
			// skip link types without a resource and the external link type
			if (wellKnownLinkType.getResource()==null) continue;
			if (RRMType.WellKnownLinkType.External == wellKnownLinkType) continue;

			Resource linkTypeResource = typeSystem.getWellKnownType(wellKnownLinkType);
			// The "_BI" suffix and the "l" type mark a link column; OSLC columns below use the
			// plain URI with type "s".
			columnUris.add(linkTypeResource.getURI()+"_BI");
			columnWidths.add("50");
			columnTypes.add("l");
		}

		for (OSLCLinkType oslcLinkType : OSLCLinkType.values()) {

			columnUris.add(oslcLinkType.getWellKnownURI());
			columnWidths.add("50");
			columnTypes.add("s");
		}
		
		// The three lists must stay in step, since URIs, types and widths are matched by position.
		setColumns(view, columnUris, columnWidths, columnTypes);
		
		byte[] contents = view.toRdfXml().getBytes();
		
		String exportUrl = repository.getUrlString()+"export";
		Map<String, String> requestHeaderAttributes = newRequestHeaderAttributes();
		
		Map<String, String> formParameters = new HashMap<String, String>();
		formParameters.put("delimiter", "@");
		formParameters.put("textDelimiter", "'");
		formParameters.put("exportFormat", "text/csv");
		formParameters.put("viewDefinition", new String(contents));
		formParameters.put("resourceContext", getProject());

		RestResponse rrs = client.performMultipartFormPost(repository, exportUrl, formParameters, requestHeaderAttributes);
		
		
		String contentType = (String)rrs.getResponseHeaders().get("Content-Type");
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);
		
		byte[] bytes = StreamUtil.toBytes(rrs.getStream());
		
		System.out.println("-->"+new String(bytes)+"<--");
		
		// '@' and '\'' must match the delimiter and textDelimiter form values sent above.
		CsvStreamParser csvStreamParser = new CsvStreamParser(new ByteArrayInputStream(bytes), CharSet.Utf8, '@', '\'');

		CsvStreamParser.Record headerRecord = csvStreamParser.nextRecord();
		
		int count = 0;		
		Iterator<IField> iterator = headerRecord.iterator();
		Map<String, Integer> headerIndex = new HashMap<String, Integer>();
		while (iterator.hasNext()) {
			IField field = (IField)iterator.next();
			headerIndex.put(field.getValue(CharSet.Utf8), count++);
		}

		// The first data record is read here, and the loop reads the next one at the top of each
		// pass, so count ends up as the number of data records.
		IRecord record = csvStreamParser.nextRecord();

		count = 0;		
		while (record != null) {

			record = csvStreamParser.nextRecord();
			count++;
			
		}
		
		// The header size is the sum of the system columns and the chosen link columns, so adding
		// a link type to either enum changes this number.
		assertEquals(22, headerRecord.size());
		// There are two records because exactly two artifacts of the new type exist.
		assertEquals(2, count);
	}
}
