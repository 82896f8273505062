/*
 * Exercises the repository's export endpoint end to end. Each test first builds server state
 * through REST helpers: artifact types, attribute definitions, artifacts, links, tags or imported
 * rows. It then describes the rows and columns to export as a GridView serialized to RDF/XML,
 * posts that as the viewDefinition field of a multipart form to the repository URL plus "export",
 * and parses the reply with CsvStreamParser, XlsStreamParser or an Aspose Workbook. Several tests
 * also run the two-step import: upload a data stream, then post the returned imported-data-set
 * location, and read back the created resources as Jena models. Shared state comes from the base
 * classes (repository, client, importUrl and the trackAndDelete list of URLs to remove later), and
 * tests that use ImportServiceTest.MIXED_TYPESYSTEM write their timestamp prefix straight into
 * that shared array's entries rather than into copies.
 */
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
import com.ibm.rdm.fronting.server.rrs.importer.xls.XlsStreamParser;
import com.ibm.rdm.client.api.tests.LinkTypeServiceClientTest;
import com.hp.hpl.jena.vocabulary.DCTerms;
import java.io.InputStream;
import com.ibm.icu.util.TimeZone;
import com.ibm.rdm.fronting.server.common.globalization.GlobalizationUtils;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import java.util.Locale;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeType;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition.DefaultValue;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.rrs.importer.commands.ImportTask;
import com.ibm.rdm.fronting.server.util.Formatter;
import java.util.Date;
import java.util.TreeMap;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import com.google.common.collect.Lists;
import com.ibm.rdm.client.api.ViewServiceClient;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser.Record;
import java.io.ByteArrayOutputStream;
import java.util.Scanner;
import org.w3c.dom.Node;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ibm.rdm.client.api.tests.ServerTestCase.AttributeTypeValueObject;
import com.ibm.rdm.client.api.tests.ServerTestCase.EnumAttributeTypeValueObject;
import com.ibm.rdm.client.api.tests.ServerTestCase.SpecialisedAttributeTypeValueObject;
import com.ibm.rdm.client.api.tests.WrappedResourceServiceTest;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;

/**
 * Tests of the CSV export service.
 */
public class ExportServiceTest extends ImporterTestBase {

	public ExportServiceTest()
    {
    	super();
    }

    /**
     * Named constructor that hands the test method name to the JUnit base, so a runner can build
     * an instance for one test method.
     */
    public ExportServiceTest(String name)
    {
        super(name);
    }

    /* (non-Javadoc)
     * @see junit.framework.TestCase#setUp()
     */
    @Override
    public void setUp() throws Exception {
        // Delegates all fixture setup to the base class; the repository, client and project used
        // by every test are established there before any test body runs.
        super.setUp();
    }

	/**
	 * Turns three parallel lists into the arrays setClientData wants. The lists are accepted as
	 * URIs, widths, types, but setClientData takes URIs, types, widths, so the last two swap
	 * places here. Callers fill the lists in step, so entry i of each list describes column i.
	 */
	private void setColumns(GridView view, List<String> columnUris, List<String> columnWidths, List<String> columnTypes)
	{
		view.setClientData(columnUris.toArray(new String[0]), columnTypes.toArray(new String[0]), columnWidths.toArray(new String[0]));
	}

	/**
	 * Checks CSV export of multi-valued enumerations whose values contain the field delimiter. It
	 * also checks the Tags column and that every other exported value matches what was imported
	 * for that row.
	 */
	public void testMultiValueAttributes() throws Exception
	{
		// '#' separates fields and '*' wraps text; the multi-value enumeration below has a literal
		// that embeds '#', so the exporter has to wrap that value in '*' to keep it in one field.
		char delimiter = '#';
		char textDelimiter = '*';

		String projectUrl = getProject();
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectUrl, getCurrentConfiguration());

		String folderLocation = this.createFolder(null);

		// A millisecond timestamp prefix keeps type and attribute titles unique between runs
		// against the same repository.
		String uniquePrefix = String.valueOf(System.currentTimeMillis())+"-";

		// Two slots beyond MIXED_TYPESYSTEM hold the single-valued enumeration and the
		// multi-valued enumeration built below.
		ServerTestCase.AttributeTypeValueObject[] attributeTypeValueObjects = new ServerTestCase.AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length + 2];

		int i = 0;
		for (ServerTestCase.AttributeTypeValueObject attributeTypeValueObject : ImportServiceTest.MIXED_TYPESYSTEM) {
			// The title is rewritten on the shared array entry itself. With a prefix of "123-" and
			// a title "X" the stored title becomes "123--X", because uniquePrefix already ends in
			// '-' and another '-' is added here.
			attributeTypeValueObject.title = uniquePrefix+"-"+attributeTypeValueObject.title;
			attributeTypeValueObjects[i++] = attributeTypeValueObject;
		}

		// Single-valued string enumeration with three literals; the row data later refers to its
		// literals by their third element ("pears", "oranges").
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
		// Multi-valued enumeration whose first literal's third element is "app#les", so that
		// literal carries the '#' field delimiter and tests quoting on export.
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

		// createSimpleObjectType builds the attribute definitions from the value objects and an
		// artifact type that uses them, returning the type URL used in the query and the GET
		// below.
		String objectTypeUrl = createSimpleObjectType(typeSystem, objectTypeName, attributeTypeValueObjects, "zu");

		// Fixed pause between creating the type and creating artifacts of it.
		Thread.sleep(4000);

		// Each row has six cells and only the last two are filled. The sixth uses standard CSV
		// doubling of quotes: "\"oranges#\"\"app#les\"\"\"" unwraps to oranges#"app#les", a
		// two-value list whose second value keeps its '#' because it is quoted.
		String[][] rows = new String[][] 
		                              {
										   new String[] {null, null, null, null, "pears", "\"oranges"+delimiter+"\"\"app"+delimiter+"les\"\"\""},
										   new String[] {null, null, null, null, "oranges", "\"\"\"app"+delimiter+"les\"\"\""} ,
		                                   new String[] {null, null, null, null, "oranges", "\"pears"+delimiter+"oranges\""},
                                           new String[] {null, null, null, null, "apples", "\"oranges"+delimiter+"pears"+delimiter+"\"\"app"+delimiter+"les\"\"\""},
		                                 };

		// createSomeRequirements creates one artifact per row with '#' as the value separator; the
		// last element of each returned row is the created resource URL, which later code reads
		// with length-1.
		String[][] createdValues = createSomeRequirements(folderLocation, objectTypeName, attributeTypeValueObjects, rows, String.valueOf(delimiter));
		Thread.sleep(4000);
		
		// Two tags get timestamped names, and the tag assignments below fix the expected Tags
		// column values: row 0 gets tag1, row 1 gets tag1 and tag2, and later rows get none.
		String tag1Name = "tag1"+System.currentTimeMillis();
		String tag1 = createTag(tag1Name, tag1Name+" description");
		String tag2Name = "tag2"+System.currentTimeMillis();
		String tag2 = createTag(tag2Name, tag2Name+" description");

		Thread.sleep(2000);
		
		String r1 = createdValues[0][createdValues[0].length-1];
		String r2 = createdValues[1][createdValues[0].length-1];

		// tagResources attaches the tag to each listed artifact URL; the first two artifacts are
		// tagged here and only the second gets the second tag.
		tagResources(tag1, new String[] {r1, r2}, new RestMethodObject(this.getCurrentConfiguration()));
		tagResources(tag2, new String[] {r2}, new RestMethodObject(this.getCurrentConfiguration()));

		Thread.sleep(5000);
		
		RRCRestClient client = new RRCRestClient();
		Map<String, String> requestHeaderAttributes = newRequestHeaderAttributes();
        // Reads the artifact type back from the server so the export columns can be taken from its
        // real attribute definition URLs rather than from local values.
        RestResponse restResponse = client.performGet(repository, objectTypeUrl, requestHeaderAttributes );
        Model rrmModel = RRMModel.initialiseRRMModel();
		rrmModel.read(restResponse.getStream(), objectTypeUrl);
		
		// Prints the type model for diagnosis only; nothing is asserted on this output.
		rrmModel.getWriter().write(rrmModel, System.out, "RDF/XML-ABBREV");
		
		// Resources carrying hasAttribute are the type resources. Their hasAttribute and
		// hasSystemAttribute objects become export columns.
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

			// System attributes are exported as well, which is why the check loop below skips the
			// system-managed columns by header name instead of matching them against imported
			// values.
			systemStmtIterator = hasAttributeResource.listProperties(RRMType.hasSystemAttribute);
			while (systemStmtIterator.hasNext()) {
				hasPropertyStatement = (Statement)systemStmtIterator.next();
				columns.add(((Resource)hasPropertyStatement.getObject()).getURI());
			}
		}

		// Adds the navigation tag column; the check loop expects its header to read "Tags".
		columns.add(XmlNamespaces.RRMNavigation.getURL()+"tag");
		
        GridViewState state = new GridViewState();
		Params params = state.getParams();

		// The query selects every artifact of the new type ordered by Identifier ascending. The
		// check loop pairs the n-th exported row with createdValues[n], so it depends on this
		// order matching the order in which the artifacts were created.
		String rqlQuery = "select R1\nwhere\nR1 is <"+objectTypeUrl+">\n" +
				"order by R1.<"+RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI()+"> asc\n";

		// buildGridView wraps the RQL in a GridView bound to the state; setExportOptions then
		// lists the column URIs, and addParams attaches the state's parameters.
		GridView view = buildGridView(state, rqlQuery, null);
		view.setExportOptions(columns.toArray(new String[0]));
		view.addParams(params);
		
		// The view definition travels as RDF/XML text in the viewDefinition form field, together
		// with the delimiters, the export MIME type and the project as resourceContext.
		byte[] contents = view.toRdfXml().getBytes();
		
		String url = repository.getUrlString()+"export";
		requestHeaderAttributes = newRequestHeaderAttributes();
		
		Map<String, String> formParameters = new HashMap<String, String>();
		formParameters.put("delimiter", String.valueOf(delimiter));
		formParameters.put("textDelimiter", String.valueOf(textDelimiter));
		formParameters.put("exportFormat", "text/csv");
		formParameters.put("viewDefinition", new String(contents));
		formParameters.put("resourceContext", getProject());

		// The export reply is read fully into memory before parsing, and its Content-Type must
		// carry an explicit UTF-8 charset.
		RestResponse rrs = client.performMultipartFormPost(repository, url, formParameters, requestHeaderAttributes);
		
		
		String contentType = (String)rrs.getResponseHeaders().get("Content-Type");
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);
		
		byte[] bytes = StreamUtil.toBytes(rrs.getStream());
		
		// restoreSanitizedContent is applied to the raw reply before parsing. The parser then uses
		// the same '#' and '*' characters sent in the request, so fields split on the delimiters
		// the server used.
		String csvExport = CsvStreamParser.restoreSanitizedContent(new String(bytes));
		
		System.out.println("-->"+csvExport+"<--");
		CsvStreamParser csvStreamParser = new CsvStreamParser(new ByteArrayInputStream(csvExport.getBytes()), CharSet.Utf8, delimiter, textDelimiter);
		// The first record is the header. Its field at a given position names the column of the
		// field at the same position in each data record.
		CsvStreamParser.Record headerRecord = csvStreamParser.nextRecord();
		CsvStreamParser.Record record = csvStreamParser.nextRecord();

		int count = 0;		
		while (record != null) {

			// The row of imported values for this record; values are compared by membership, not
			// by column position.
			List<String> values = Arrays.asList(createdValues[count]);
			
			int fieldIndex = 0;
			Iterator<IField> fields = record.iterator();
			while (fields.hasNext()) {
				
				String columnName = headerRecord.getField(fieldIndex).getValue(CharSet.Utf8);
				
				IField field = fields.next();
				fieldIndex++;
				
				String value = field.getValue(CharSet.Utf8);
				
				// Expected multi-values follow the enumeration's literal order (app#les, pears,
				// oranges), not the order given in the row. For example, row 3 was imported as
				// oranges#pears#app#les and exports as *app#les*#pears#oranges. The literal with
				// '#' stays wrapped in '*' inside the field.
				if (columnName.contains("MultiValueColumn1")) {
					if (count==0) {
						assertEquals("*app#les*#oranges", value);
					}
					else if (count==1) {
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
					
					// Any column not named in the skip list must hold one of the values imported
					// for that row. Adding a new system-managed column to the export therefore
					// needs a matching entry in the skip list.
					System.out.println(field.getValue(CharSet.Utf8)+" column "+columnName);
					assertTrue(columnName+" => "+field.getValue(CharSet.Utf8), values.contains(field.getValue(CharSet.Utf8)));
				}
			}

			record = csvStreamParser.nextRecord();

			count++;
		}
		
		// One exported row per imported row: the rows array has four entries.
		assertEquals(4, count);

		// Confirms each created artifact sits in the folder it was imported into. Folder
		// membership is keyed by the resources URL plus the artifact's last path segment, not by
		// the URL createSomeRequirements returned.
		ContainedResources containedResources = FolderServiceClient.getContainedResources(folderLocation, repository, new RestMethodObject(this.getCurrentConfiguration()));

		int j;
		for (j=0; j < createdValues.length; j++) {
			
			String resourceUrl = createdValues[j][createdValues[j].length-1];
			
			String resourceId = repository.getResourcesUrl()+"/"+resourceUrl.substring(resourceUrl.lastIndexOf('/')+1);
			assertTrue(containedResources.containsResource(resourceId));
			
		}
		assertEquals(4, j);
	}

	/**
	 * Exports a view whose columns mix the bidirectional columns of every well-known link type
	 * with a column for every OSLC link type's well-known URI. Two artifacts are linked once per
	 * applicable link type before the export.
	 */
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
		// Setting the resource context makes the type and link creation calls that use rmo run in
		// the test project.
		rmo.setResourceContext(this.getProject());
		
		// The new type gets the predefined primary text and artifact format definitions as its
		// attributes.
		String objectTypeUrl = typeService.createObjectType(
				objectTypeName, rmo, new String[] {predefinedPrimaryTextUrl, artifactFormatDefinitionURL});

		think();

		// Artifacts are built as models and posted; HTTP_CREATED is the status postRequirement
		// must see, and the returned location is queued for cleanup.
		Model model00 = reqTest.createExampleArtifactTypeModel(objectTypeUrl, reqTest.getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()), getProject(), getCurrentConfiguration(), "artifact one");
		String requirementLocation00 = reqTest.postRequirement(model00, getProject(), getCurrentConfiguration(), HttpURLConnection.HTTP_CREATED);
		trackAndDelete.add(requirementLocation00);

		think();

		// Re-reads artifact one from the server so the link subject is created in a model holding
		// the stored resource.
		model00 = BaseJenaServiceClient.getModel(requirementLocation00, this.repository, rmo);

		Model model01 = reqTest.createExampleArtifactTypeModel(objectTypeUrl, reqTest.getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()), getProject(), getCurrentConfiguration(), "artifact two");
		String requirementLocation01 = reqTest.postRequirement(model01, getProject(), getCurrentConfiguration(), HttpURLConnection.HTTP_CREATED);
		trackAndDelete.add(requirementLocation01);

		think();
		
		List<Resource> linkTypeResources = new ArrayList<Resource>();

		// Link types without a resource and the External type are skipped. Each remaining type is
		// resolved to the project's own instance through the project type system.
		for (RRMType.WellKnownLinkType wellKnownLinkType : RRMType.WellKnownLinkType.values()) {

			// skip link types without a resource and the external link type
			if (wellKnownLinkType.getResource()==null) continue;
			if (RRMType.WellKnownLinkType.External == wellKnownLinkType) continue;

			Resource linkTypeResource = typeSystem.getWellKnownType(wellKnownLinkType);
			linkTypeResources.add(linkTypeResource);
		}

		// Only OSLC link types that have a project-specific form get a link. Their project
		// instance URI is looked up from the well-known URI with getSameAsTypeUrl.
		for (OSLCLinkType oslcLinkType : OSLCLinkType.values()) {

			if (!oslcLinkType.shouldHaveProjectSpecificForm()) continue;
			
			String oslcLinkTypeInstanceUri = ServerTestCase.getSameAsTypeUrl(oslcLinkType.getWellKnownURI(), getProject(), getCurrentConfiguration());
			Resource linkTypeResource = model00.createResource(oslcLinkTypeInstanceUri);

			linkTypeResources.add(linkTypeResource);
		}
				

		// Creates one link from artifact one to artifact two for every collected link type.
		for (Resource linkTypeResource : linkTypeResources) {
			
			String linkUrl00;
			model01 = BaseJenaServiceClient.getModel(requirementLocation01, this.repository, rmo);
			// makeSimpleLink builds the link in a Jena model and returns its resource; that model
			// is what gets posted to the links service.
			Resource linkResource = LinkService20Test.makeSimpleLink(model00.createResource(requirementLocation00), linkTypeResource, model00.createResource(requirementLocation01), "");
			BaseJenaServiceClient.createModel(repository, rmo, linkServiceUrl, linkResource.getModel(), HttpContentTypes.RdfXml.getMimeType());
    		// createModel stores the reply headers on rmo, so the Location of the new link is read
    		// right after each call, before rmo is used for the next link.
    		linkUrl00 = (String)rmo.getResponseHeaderAttributes().get("Location");
    		assertNotNull(linkUrl00);
    		trackAndDelete.add(linkUrl00);
		}

		think();
		
        GridViewState state = new GridViewState();
		Params params = state.getParams();

		// Same query shape as the other tests: every artifact of the type, ordered by Identifier
		// ascending.
		String rqlQuery = "select R1\nwhere\nR1 is <"+objectTypeUrl+">\n" +
				"order by R1.<"+RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI()+"> asc\n";

		GridView view = buildGridView(state, rqlQuery, null);
		view.addParams(params);

		List<String> columnUris = new ArrayList<String>();
		List<String> columnWidths = new ArrayList<String>();
		List<String> columnTypes = new ArrayList<String>();

		// Columns for well-known link types use the type URI plus "_BI" with column type "l". The
		// same null-resource and External skips as the link-creation loop keep columns and links
		// aligned.
		for (RRMType.WellKnownLinkType wellKnownLinkType : RRMType.WellKnownLinkType.values()) {
			
			// skip link types without a resource and the external link type
			if (wellKnownLinkType.getResource()==null) continue;
			if (RRMType.WellKnownLinkType.External == wellKnownLinkType) continue;

			Resource linkTypeResource = typeSystem.getWellKnownType(wellKnownLinkType);
			columnUris.add(linkTypeResource.getURI()+"_BI");
			columnWidths.add("50");
			columnTypes.add("l");
		}

		// Unlike the link loop above, this loop adds a column for every OSLC link type, including
		// those without a project-specific form, using the well-known URI and column type "s".
		for (OSLCLinkType oslcLinkType : OSLCLinkType.values()) {

			columnUris.add(oslcLinkType.getWellKnownURI());
			columnWidths.add("50");
			columnTypes.add("s");
		}
		
		// setColumns swaps the widths and types lists into the order setClientData takes.
		setColumns(view, columnUris, columnWidths, columnTypes);
		
		byte[] contents = view.toRdfXml().getBytes();
		
		String exportUrl = repository.getUrlString()+"export";
		Map<String, String> requestHeaderAttributes = newRequestHeaderAttributes();
		
		Map<String, String> formParameters = new HashMap<String, String>();
		// '@' and a single quote serve as delimiters for this export; the parser below is built
		// with the same pair.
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
		
		CsvStreamParser csvStreamParser = new CsvStreamParser(new ByteArrayInputStream(bytes), CharSet.Utf8, '@', '\'');

		// The header record is kept so its size can be checked against the expected column count.
		CsvStreamParser.Record headerRecord = csvStreamParser.nextRecord();
		
		int count = 0;		
		Iterator<IField> iterator = headerRecord.iterator();
		Map<String, Integer> headerIndex = new HashMap<String, Integer>();
		while (iterator.hasNext()) {
			IField field = (IField)iterator.next();
			headerIndex.put(field.getValue(CharSet.Utf8), count++);
		}

		// Data records are only counted here; their contents are not inspected.
		IRecord record = csvStreamParser.nextRecord();

		count = 0;		
		while (record != null) {

			record = csvStreamParser.nextRecord();
			count++;
			
		}
		
		// The header size is a fixed expectation for this column set, and there is one data row
		// per artifact of the type.
		assertEquals(22, headerRecord.size());
		assertEquals(2, count);
	}

	/**
	 * Checks how links appear in CSV. Links created through the links service must show in the
	 * Link From column of their target, and anchors written into primary text must be marked in
	 * the exported primary text.
	 */
	public void testRMtoRmLinkMarkupCSV() throws Exception {
		String uid = String.valueOf(System.currentTimeMillis());
		/*******************************************
		 * Setup test project
		 *******************************************/
		String name = "ObjectType " + uid;

		TestProjectTypeSystem pts = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(), getCurrentConfiguration());
		
		String linkServiceUrl = repository.getLinks20Url();
		TypeServiceTest typeService = new TypeServiceTest();

		// Service Used for Support
		RequirementServiceTest reqTest = new RequirementServiceTest();
		
		think();

		String primaryTextAttrDefUrl = RequirementServiceTest.getPredefinedPrimaryTextUrl(getProject());
		assertNotNull(primaryTextAttrDefUrl);
		String artifactFormatAttrDefUrl = RequirementServiceTest
				.getPredefinedArtifactFormatDefinitionUrl(getProject(),
						getCurrentConfiguration());

		RestMethodObject rmo = createProjectContextRMO();
		rmo = new RestMethodObject(getCurrentConfiguration());
		rmo.setResourceContext(getProject());
		// The type uses the predefined primary text and artifact format definitions, so artifacts
		// can carry XHTML primary text.
		String typeUrl = typeService.createObjectType(name, rmo, new String[] {
				primaryTextAttrDefUrl, artifactFormatAttrDefUrl });

		think();

		/*******************************************
		 * Create Requirement Artifact
		 *******************************************/
		Model requirementModel0 = reqTest
				.createExampleArtifactTypeModel(
						typeUrl,
						reqTest.getPredefinedFormatRequirementTypeUrl(
								getProject(), getCurrentConfiguration()),
						getProject(), getCurrentConfiguration(),
						"artifact one");

		// The literal 201 is the HTTP Created status postRequirement must see.
		String requirementUrl0 = reqTest.postRequirement(requirementModel0,
				getProject(), getCurrentConfiguration(),
				201);
		think();

		// Each artifact URL is queued in trackAndDelete so the base class removes it after the
		// test.
		trackAndDelete.add(requirementUrl0);

		// now retrieve the object for the test to use
		requirementModel0 = BaseJenaServiceClient.getModel(requirementUrl0,
				repository, rmo);

		/*******************************************
		 * Create Requirement Artifact
		 *******************************************/
		Model requirementModel1 = reqTest
				.createExampleArtifactTypeModel(
						typeUrl,
						reqTest.getPredefinedFormatRequirementTypeUrl(
								getProject(), getCurrentConfiguration()),
						getProject(), getCurrentConfiguration(),
						"artifact two");

		String requirementUrl1 = reqTest.postRequirement(requirementModel1,
				getProject(), getCurrentConfiguration(),
				201);
		think();

		trackAndDelete.add(requirementUrl1);

		// now retrieve the object for the test to use
		requirementModel1 = BaseJenaServiceClient.getModel(requirementUrl1,
				repository, rmo);

		/*******************************************
		 * Create Requirement Artifact with Links in Primary Text
		 *******************************************/

		// Build the html string for primary text..
		StringBuilder sb = new StringBuilder();
		// The primary text is an XHTML div with two anchors: one marked class="embedded" pointing
		// at artifact two and one plain anchor pointing at artifact one. Both URLs are only known
		// after those artifacts are posted, so this artifact has to be created last.
		sb.append("<div xmlns=\"http://www.w3.org/1999/xhtml\">"); // open
		// div
		sb.append("<p>Primary Text</p>");
		sb.append("<a id=\"_126161261726\" href=\"");
		sb.append(requirementUrl1);
		sb.append("\" class=\"embedded\">this is a simple link</a> ");
		sb.append("<a id=\"_126161261727\" href=\"");
		sb.append(requirementUrl0);
		sb.append("\"> another link</a>");
		sb.append("</div>"); // close div

		String primaryTextHtml = sb.toString();

		// This overload of createExampleArtifactTypeModel also takes a description and the primary
		// text HTML.
		Model requirementModel2 = reqTest
				.createExampleArtifactTypeModel(
						typeUrl,
						reqTest.getPredefinedFormatRequirementTypeUrl(
								getProject(), getCurrentConfiguration()),
						getProject(), getCurrentConfiguration(),
						"artifact three", "Description", primaryTextHtml);

		String requirementUrl2 = reqTest.postRequirement(requirementModel2,
				getProject(), getCurrentConfiguration(),
				201);

		think();
		trackAndDelete.add(requirementUrl2);

		requirementModel2 = BaseJenaServiceClient.getModel(requirementUrl2,
				repository, rmo);

		/*******************************************
		 * Create Link from Req 0 to req 1
		 *******************************************/

		List<Resource> linkTypes = new ArrayList<Resource>();
		// Collects the project's instance of every well-known link type that has a resource,
		// except External.
		for (RRMType.WellKnownLinkType lt : RRMType.WellKnownLinkType.values()) {
			Resource ltRes = lt.getResource();
			if (ltRes != null
					&& RRMType.WellKnownLinkType.External != lt) {
				Resource realLt = pts.getWellKnownType(lt);
				linkTypes.add(realLt);
			}
		}

		// Every link runs from artifact one to artifact two, so on export artifact two's row
		// carries them in its Link From column.
		for (Resource lt : linkTypes) {

			requirementModel1 = BaseJenaServiceClient.getModel(requirementUrl1,
					repository, rmo);

			Resource linkResource = LinkService20Test.makeSimpleLink(
					requirementModel0.createResource(requirementUrl0),
					lt,
					requirementModel0.createResource(requirementUrl1), "");

			BaseJenaServiceClient.createModel(repository, rmo, linkServiceUrl,
					linkResource.getModel(), HttpContentTypes.RdfXml
							.getMimeType());
			// The Location header returned by the links service is the new link's URL; it must be
			// present and is queued for deletion.
			String location = (String) rmo.getResponseHeaderAttributes().get("Location");
			assertNotNull(location);

			trackAndDelete.add(location);
		}

		think();

		GridViewState state = new GridViewState();
		Params params = state.getParams();
		// The query string is assembled piece by piece, but it is the same select, type filter and
		// Identifier ordering used elsewhere.
		String qString = "select R1" + "\n" + "where" + "\n" + "R1 is <"
				+ typeUrl + ">" + "\n" + "order by R1.<"
				+ RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI()
				+ "> asc" + "\n";

		GridView gridView = ImporterTestBase
				.buildGridView(state, qString, null);
		gridView.addParams(params);

		List<String> modelIds = new ArrayList<String>();
		List<String> colWidths = new ArrayList<String>();
		List<String> colTypes = new ArrayList<String>();
		// One "_BI" column per collected link type, then the primary text column with width 500
		// and the Title column. The header size asserted below is a fixed expectation for this
		// list.
		for (RRMType.WellKnownLinkType lt : RRMType.WellKnownLinkType.values()) {
			Resource ltRes = lt.getResource();
			if (ltRes != null
					&& RRMType.WellKnownLinkType.External != lt) {
				Resource realLt = pts.getWellKnownType(lt);
				modelIds.add(realLt.getURI() + "_BI");
				colWidths.add("50");
				colTypes.add("l");
			}
		}
		modelIds.add(RRMType.WellKnownAttributeDefinition.PrimaryText
				.getResource().getURI());
		colWidths.add("500");
		colTypes.add("s");
		modelIds.add(RRMType.WellKnownAttributeDefinition.Title.
				getResource().getURI());
		colWidths.add("50");
		colTypes.add("s");

		gridView.setClientData(modelIds.toArray(new String[0]),
				colTypes.toArray(new String[0]), colWidths
						.toArray(new String[0]));

		String renderedGrid = gridView.toRdfXml(); // simulated output from grid

		byte[] input = renderedGrid.getBytes();

		// Resolves to the repository URL followed by "export", the same endpoint the other tests
		// use.
		String csvUrl = (new StringBuilder(String.valueOf(repository.getUrlString()))
				.append("export")).toString();

		Map<String, String> reqHeader = newRequestHeaderAttributes();
		Map<String, String> queryParams = new HashMap<String, String>();
		// ',' separates fields and a single quote delimits text; the parser below is configured
		// with the same pair.
		queryParams.put("delimiter", ",");
		queryParams.put("textDelimiter", "'");
		queryParams.put("exportFormat", "text/csv");
		queryParams.put("viewDefinition", new String(input));
		queryParams.put("resourceContext", getProject());

		RestResponse rrs = client.performMultipartFormPost(repository, csvUrl,
				queryParams, reqHeader);

		String responseContentType = (String) rrs.getResponseHeaders().get(
				"Content-Type");
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", responseContentType);
		byte[] data = StreamUtil.toBytes(rrs.getStream());

		System.out.println("-->" + new String(data) + "<--");

		CsvStreamParser parser = new CsvStreamParser(new ByteArrayInputStream(
				data), CharSet.Utf8, ',', '\'');

		// The header is mapped from column title to position so the loop can look up fields by
		// name.
		CsvStreamParser.Record header = (CsvStreamParser.Record) parser
				.nextRecord();
		Iterator<IField> hitr = header.iterator();
		int idx = 0;
		Map<String, Integer> idxMap = new HashMap<String, Integer>();
		while (hitr.hasNext()) {
			IField fld = hitr.next();
			idxMap.put(fld.getValue(CharSet.Utf8), idx);
			idx++;
		}
		IRecord rec = parser.nextRecord();
		int recCount = 0;
		while (rec != null) {
			// The lookups unbox Integer values, so a missing "Name", "Link:Link From" or "Primary
			// Text" header makes intValue() throw NullPointerException and fail the test.
			int name_idx = idxMap.get("Name").intValue();
			int lff_idx = idxMap.get("Link:Link From").intValue();
			int primary_text_idx = idxMap.get("Primary Text").intValue();

			String recName = rec.getField(name_idx).getValue(CharSet.Utf8);
			String lff = rec.getField(lff_idx).getValue(CharSet.Utf8);
			String primaryText = rec.getField(primary_text_idx).getValue(
					CharSet.Utf8);

			// Artifact two is the target of every link, so its Link From value must contain a LINK
			// marker. Artifact three's primary text must contain one for its anchors. Artifact
			// one's row is not checked.
			if ("artifact two".equals(recName)) {
				assertTrue(lff.contains("LINK"));
			} else if ("artifact three".equals(recName)) {
				assertTrue(primaryText.contains("LINK"));
			}

			rec = parser.nextRecord();
			recCount++;
		}

		assertEquals(10, header.size()); // 10 modelids
		// Three artifacts of the new type exist, so three data rows are expected.
		assertEquals(3, recCount); // 3 artifacts to export

	}

	/**
	 * Spreadsheet version of the link-markup test. It uses the same setup and columns, sends the
	 * owning-context header, asks for the Excel MIME type and parses the reply with
	 * XlsStreamParser.
	 */
	public void testRMtoRmLinkMarkupXls() throws Exception {
		String uid = String.valueOf(System.currentTimeMillis());
		/*******************************************
		 * Setup test project
		 *******************************************/
		String name = "ObjectType " + uid;

		TestProjectTypeSystem pts = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(), getCurrentConfiguration());

		String linkServiceUrl = repository.getLinks20Url();

		TypeServiceTest typeService = new TypeServiceTest();

		// Service Used for Support
		RequirementServiceTest reqTest = new RequirementServiceTest();

		think();

		String primaryTextAttrDefUrl = RequirementServiceTest
				.getPredefinedPrimaryTextUrl(getProject());

		assertNotNull(primaryTextAttrDefUrl);
		String artifactFormatAttrDefUrl = RequirementServiceTest
				.getPredefinedArtifactFormatDefinitionUrl(getProject(), getCurrentConfiguration());

		RestMethodObject rmo = createProjectContextRMO();
		rmo = new RestMethodObject(getCurrentConfiguration());
		rmo.setResourceContext(getProject());
		String typeUrl = typeService.createObjectType(name, rmo, new String[] {
				primaryTextAttrDefUrl, artifactFormatAttrDefUrl });
		think();

		/*******************************************
		 * Create Requirement Artifact
		 *******************************************/
		Model requirementModel0 = reqTest
				.createExampleArtifactTypeModel(
						typeUrl,
						reqTest.getPredefinedFormatRequirementTypeUrl(
								getProject(), getCurrentConfiguration()),
						getProject(), getCurrentConfiguration(),
						"artifact one");

		String requirementUrl0 = reqTest.postRequirement(requirementModel0,
				getProject(), getCurrentConfiguration(),
				201);

		trackAndDelete.add(requirementUrl0);

		think();

		// now retrieve the object for the test to use
		requirementModel0 = BaseJenaServiceClient.getModel(requirementUrl0,
				repository, rmo);

		/*******************************************
		 * Create Requirement Artifact
		 *******************************************/
		Model requirementModel1 = reqTest
				.createExampleArtifactTypeModel(
						typeUrl,
						reqTest.getPredefinedFormatRequirementTypeUrl(
								getProject(), getCurrentConfiguration()),
						getProject(), getCurrentConfiguration(),
						"artifact two");

		String requirementUrl1 = reqTest.postRequirement(requirementModel1,
				getProject(), getCurrentConfiguration(),
				201);

		trackAndDelete.add(requirementUrl1);

		think();

		// now retrieve the object for the test to use
		requirementModel1 = BaseJenaServiceClient.getModel(requirementUrl1,
				repository, rmo);

		/*******************************************
		 * Create Requirement Artifact with Links in Primary Text
		 *******************************************/

		// Build the html string for primary text..
		StringBuilder sb = new StringBuilder();
		sb.append("<div xmlns=\"http://www.w3.org/1999/xhtml\">"); // open
		// div
		sb.append("<p>Primary Text</p>");
		sb.append("<a id=\"_126161261726\" href=\"");
		sb.append(requirementUrl1);
		sb.append("\" class=\"embedded\">this is a simple link</a> ");
		sb.append("<a id=\"_126161261727\" href=\"");
		sb.append(requirementUrl0);
		sb.append("\"> another link</a>");
		sb.append("</div>"); // close div

		String primaryTextHtml = sb.toString();

		Model requirementModel2 = reqTest
				.createExampleArtifactTypeModel(
						typeUrl,
						reqTest.getPredefinedFormatRequirementTypeUrl(
								getProject(), getCurrentConfiguration()),
						getProject(), getCurrentConfiguration(),
						"artifact three", "Description", primaryTextHtml);

		String requirementUrl2 = reqTest.postRequirement(requirementModel2,
				getProject(), getCurrentConfiguration(),
				201);
		trackAndDelete.add(requirementUrl2);

		think();
		// now retrieve the object for the test to use
		requirementModel2 = BaseJenaServiceClient.getModel(requirementUrl2,
				repository, rmo);
		/*******************************************
		 * Create Link from Req 0 to req 1
		 *******************************************/

		List<Resource> linkTypes = new ArrayList<Resource>();
		for (RRMType.WellKnownLinkType lt : RRMType.WellKnownLinkType.values()) {
			Resource ltRes = lt.getResource();
			if (ltRes != null
					&& RRMType.WellKnownLinkType.External != lt) {
				Resource realLt = pts.getWellKnownType(lt);
				linkTypes.add(realLt);
			}
		}

		for (Resource lt : linkTypes) {

			requirementModel1 = BaseJenaServiceClient.getModel(requirementUrl1,
					repository, rmo);

			Resource linkResource = LinkService20Test.makeSimpleLink(
					requirementModel0.createResource(requirementUrl0),
					lt,
					requirementModel0.createResource(requirementUrl1), "");

			BaseJenaServiceClient.createModel(repository, rmo, linkServiceUrl,
					linkResource.getModel(), HttpContentTypes.RdfXml
							.getMimeType());
			String location = (String) rmo.getResponseHeaderAttributes().get("Location");
			assertNotNull(location);

			trackAndDelete.add(location);
		}

		think();

		GridViewState state = new GridViewState();
		Params params = state.getParams();
		String qString = "select R1" + "\n" + "where" + "\n" + "R1 is <"
				+ typeUrl + ">" + "\n" + "order by R1.<"
				+ RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI()
				+ "> asc" + "\n";

		GridView gridView = ImporterTestBase
				.buildGridView(state, qString, null);
		gridView.addParams(params);

		List<String> modelIds = new ArrayList<String>();
		List<String> colWidths = new ArrayList<String>();
		List<String> colTypes = new ArrayList<String>();
		for (RRMType.WellKnownLinkType lt : RRMType.WellKnownLinkType.values()) {
			Resource ltRes = lt.getResource();
			if (ltRes != null
					&& RRMType.WellKnownLinkType.External != lt) {
				Resource realLt = pts.getWellKnownType(lt);
				modelIds.add(realLt.getURI() + "_BI");
				colWidths.add("50");
				colTypes.add("l");
			}
		}
		modelIds.add(RRMType.WellKnownAttributeDefinition.PrimaryText
				.getResource().getURI());
		colWidths.add("500");
		colTypes.add("s");
		modelIds.add(RRMType.WellKnownAttributeDefinition.Title.
				getResource().getURI());
		colWidths.add("50");
		colTypes.add("s");

		gridView.setClientData(modelIds.toArray(new String[0]),
				colTypes.toArray(new String[0]), colWidths
						.toArray(new String[0]));

		String renderedGrid = gridView.toRdfXml(); // simulated output from grid

		byte[] input = renderedGrid.getBytes();

		String xlsUrl = (new StringBuilder(String.valueOf(repository.getUrlString()))
				.append("export")).toString();

		Map<String, String> reqHeader = newRequestHeaderAttributes();
		// The owning-context request header names the project in addition to the resourceContext
		// form field.
		reqHeader.put("net.galbenia.jfs.owning-context",
				getProject());

		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("delimiter", ",");
		queryParams.put("textDelimiter", "'");
		// The delimiter fields are still sent, but the export format asks for an Excel workbook.
		queryParams.put("exportFormat", HttpContentTypes.MSExcel.getMimeType());
		queryParams.put("viewDefinition", new String(input));
		queryParams.put("resourceContext", getProject());

		RestResponse rrs = client.performMultipartFormPost(repository, xlsUrl,
				queryParams, reqHeader);

		String responseContentType = (String) rrs.getResponseHeaders().get(
				"Content-Type");
		// The Excel reply must also declare a UTF-8 charset in its Content-Type.
		assertEquals(HttpContentTypes.MSExcel.getMimeType() + ";charset=UTF-8", responseContentType);

		byte[] data = StreamUtil.toBytes(rrs.getStream());

		System.out.println("-->" + new String(data) + "<--");

		// XlsStreamParser takes only the stream and charset; rows and cells come from the
		// workbook, so no delimiters are passed.
		XlsStreamParser parser = new XlsStreamParser(new ByteArrayInputStream(
				data), CharSet.Utf8);

		IRecord header = parser
				.nextRecord(); // use IRecord
		// here b/c spreadsheet
		// naturally has no delimiters and so any record return will conform to
		// the interface
		Iterator<IField> hitr = header.iterator();
		int idx = 0;
		Map<String, Integer> idxMap = new HashMap<String, Integer>();
		while (hitr.hasNext()) {
			IField fld = hitr.next();
			idxMap.put(fld.getValue(CharSet.Utf8), idx);
			idx++;
		}
		IRecord rec = parser.nextRecord();
		int recCount = 0;
		while (rec != null) {
			int name_idx = idxMap.get("Name").intValue();
			int lff_idx = idxMap.get("Link:Link From").intValue();
			int primary_text_idx = idxMap.get("Primary Text").intValue();

			String recName = rec.getField(name_idx).getValue(CharSet.Utf8);
			String lff = rec.getField(lff_idx).getValue(CharSet.Utf8);
			String primaryText = rec.getField(primary_text_idx).getValue(
					CharSet.Utf8);

			if ("artifact two".equals(recName)) {
				assertTrue(lff.contains("LINK"));
			} else if ("artifact three".equals(recName)) {
				// For the spreadsheet export the primary text of artifact three must contain the
				// EMBEDDED marker, where the CSV test expects LINK for the same content.
				assertTrue(primaryText.contains("EMBEDDED"));
			}

			rec = parser.nextRecord();
			recCount++;
		}

		// Only the header size is asserted here; the data rows are walked for the per-artifact
		// checks.
		assertEquals(10, header.size()); // 10 modelids
	}

	/**
	 * Test exporting a column for a well known link type
	 * 
	 * @throws Exception
	 */
	public void testWellKnownLinkColumn() throws Exception {
		// Exports only the bidirectional columns of each well-known link type after two artifacts
		// have been linked once per type.
		String objectTypeName = "ObjectType " + System.currentTimeMillis(); //$NON-NLS-1$

		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(),
				getCurrentConfiguration());
		
		String linkServiceUrl = repository.getLinks20Url();

		TypeServiceTest typeService = new TypeServiceTest();

		RequirementServiceTest reqTest = new RequirementServiceTest();

		think();

		// create primary text definition
		String predefinedPrimaryTextUrl = RequirementServiceTest
				.getPredefinedPrimaryTextUrl(getProject());
		assertNotNull(predefinedPrimaryTextUrl);

		String artifactFormatDefinitionURL = RequirementServiceTest
				.getPredefinedArtifactFormatDefinitionUrl(getProject(),
						getCurrentConfiguration());

		RestMethodObject rmo = createProjectContextRMO();
		rmo = new RestMethodObject(getCurrentConfiguration());
		rmo.setResourceContext(getProject());
		String objectTypeUrl = typeService.createObjectType(
				objectTypeName,
				rmo,
				new String[] { predefinedPrimaryTextUrl,
						artifactFormatDefinitionURL });

		think();

		Model model00 = reqTest.createExampleArtifactTypeModel(objectTypeUrl,
				reqTest.getPredefinedFormatRequirementTypeUrl(getProject(),
						getCurrentConfiguration()), getProject(),
				getCurrentConfiguration(), "artifact one");
		String requirementLocation00 = reqTest.postRequirement(model00, getProject(), getCurrentConfiguration(),
				HttpURLConnection.HTTP_CREATED);

		// make sure we delete this little puppy
		trackAndDelete.add(requirementLocation00);

		think();
		model00 = BaseJenaServiceClient.getModel(requirementLocation00, repository, rmo);

		Model model01 = reqTest.createExampleArtifactTypeModel(objectTypeUrl,
				reqTest.getPredefinedFormatRequirementTypeUrl(getProject(), this.getCurrentConfiguration()), getProject(), 
					this.getCurrentConfiguration(), "artifact two");
		String requirementLocation01 = reqTest.postRequirement(model01, getProject(), getCurrentConfiguration(),
				HttpURLConnection.HTTP_CREATED);

		// make sure we delete this little puppy
		trackAndDelete.add(requirementLocation01);

		think();
		
		// Same skip rule as the column loop below: link types with no resource and External are
		// left out, so every column has a link behind it.
		for (RRMType.WellKnownLinkType wellKnownLinkType : RRMType.WellKnownLinkType.values()) {
			if (wellKnownLinkType.getResource() == null || wellKnownLinkType == RRMType.WellKnownLinkType.External){	// skip link types without a resource and external links
				continue;
			}
			
			Resource linkTypeResource = typeSystem.getWellKnownType(wellKnownLinkType);

			// Artifact two is re-read on each pass, but the link is built from resources of
			// artifact one's model.
			model01 = BaseJenaServiceClient.getModel(requirementLocation01, repository, rmo);

			Resource linkResource = LinkService20Test.makeSimpleLink(
					model00.createResource(requirementLocation00),
					linkTypeResource,
					model00.createResource(requirementLocation01), "");

			// create the link on the server
			BaseJenaServiceClient.createModel(repository, rmo, linkServiceUrl,
					linkResource.getModel(), HttpContentTypes.RdfXml.getMimeType());

			// A non-null Location confirms that each link was created before the export runs.
			String linkUrl00 = (String) rmo.getResponseHeaderAttributes().get("Location");
			assertNotNull(linkUrl00);
		
		}

		think();
		
		// Now that we have 2 requirements of the same artifact type, generate view definition and test page
		//
		GridViewState state = new GridViewState();
		Params params = state.getParams();
		// Selects every artifact of the type, ordered by Identifier ascending.
		String rqlQuery = "select R1\nwhere\nR1 is <" + objectTypeUrl + ">\norder by R1.<"
				+ RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc\n";
		
		GridView view = buildGridView(state, rqlQuery, null);
		view.addParams(params);

		List<String> columnUris = new ArrayList<String>();
		List<String> columnWidths = new ArrayList<String>();
		List<String> columnTypes = new ArrayList<String>();

		for (RRMType.WellKnownLinkType wellKnownLinkType : RRMType.WellKnownLinkType.values()) {
			if (wellKnownLinkType.getResource() == null || RRMType.WellKnownLinkType.External == wellKnownLinkType){     // skip link types without a resource and external links
				continue;
			}
			
			Resource linkTypeResource = typeSystem.getWellKnownType(wellKnownLinkType);
			
			// A "_BI" suffix on the project link type URI selects the column that holds both link
			// directions.
			columnUris.add(linkTypeResource.getURI() + "_BI");
			columnWidths.add("50");
			columnTypes.add("l");
		}

		view.setClientData(columnUris.toArray(new String[0]), columnTypes
				.toArray(new String[0]), columnWidths.toArray(new String[0]));

		byte[] contents = view.toRdfXml().getBytes();

		// build url to export service
		String url = repository.getUrlString() + "export";

		Map<String, String> requestHeaderAttributes = newRequestHeaderAttributes();
		Map<String, String> formParameters = new HashMap<String, String>();
		formParameters.put("delimiter", "@");
		formParameters.put("textDelimiter", "'");
		formParameters.put("exportFormat", "text/csv");
		formParameters.put("viewDefinition", new String(contents));
		formParameters.put("resourceContext", getProject());

		RestResponse rrs = client.performMultipartFormPost(repository, url,
				formParameters, requestHeaderAttributes);
		
		String contentType = (String) rrs.getResponseHeaders().get("Content-Type"); //$NON-NLS-1$
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType); //$NON-NLS-1$
		
		byte[] bytes = StreamUtil.toBytes(rrs.getStream());
		
		System.out.println("-->" + new String(bytes) + "<--");
		
		CsvStreamParser csvStreamParser = new CsvStreamParser(new ByteArrayInputStream(bytes), 
				CharSet.Utf8, '@', '\'');
		
		// The header is read first; the map from title to position is built but the assertions
		// only use the header size.
		IRecord headerRecord = csvStreamParser.nextRecord();
		
		Iterator<IField> i = headerRecord.iterator();
		
		int id = 0;
		Map<String, Integer> headerIndex = new HashMap<String, Integer>();
		
		while (i.hasNext()) {
			
			IField f = i.next();
			headerIndex.put(f.getValue(CharSet.Utf8), id);
			id++;
		}
				

		
		// The records after the header are counted until nextRecord returns null.
		CsvStreamParser.Record record = csvStreamParser.nextRecord();
		int n = 0;

		while (record != null) {
			record = csvStreamParser.nextRecord();
			n++;
		}
		
		// The expected header size is one column per WellKnownLinkType value minus one, plus two.
		// The minus one accounts for External, so it holds only if External is the only skipped
		// type. The plus two matches the two trailing columns that testLinkColumnWithRDFURI sees
		// after its link columns ("Artifact Type" and "id").
		assertEquals(RRMType.WellKnownLinkType.values().length - 1 + 2, headerRecord.size()); 
		// Two artifacts of the type give two data rows.
		assertEquals(2, n);
	}
	
	/**
	 * Test exporting the link columns of both directions for a custom link type with a sameAs URI
	 * 
	 * @throws Exception
	 */
	public void testLinkColumnWithRDFURI() throws Exception {
		// Creates a custom link type that carries a sameAs URI and separate labels for each end.
		// It links two artifacts with it and exports the type's "_OBJ" and "_SUB" columns,
		// checking that the header titles come from the custom labels.
		String objectTypeName = "ArtifactType " + System.currentTimeMillis(); //$NON-NLS-1$
		
		String linkServiceUrl = repository.getLinks20Url();

		TypeServiceTest typeService = new TypeServiceTest();

		RequirementServiceTest reqTest = new RequirementServiceTest();

		think();

		// create primary text definition
		String predefinedPrimaryTextUrl = RequirementServiceTest
				.getPredefinedPrimaryTextUrl(getProject());
		assertNotNull(predefinedPrimaryTextUrl);

		String artifactFormatDefinitionURL = RequirementServiceTest
				.getPredefinedArtifactFormatDefinitionUrl(getProject(),
						getCurrentConfiguration());

		RestMethodObject rmo = createProjectContextRMO();
		// This constructor takes the configuration and the project together, instead of calling
		// setResourceContext afterwards.
		rmo = new RestMethodObject(getCurrentConfiguration(), getProject());
		String objectTypeUrl = typeService.createObjectType(
				objectTypeName,
				rmo,
				new String[] { predefinedPrimaryTextUrl,
						artifactFormatDefinitionURL });

		think();

		Model model00 = reqTest.createExampleArtifactTypeModel(objectTypeUrl,
				reqTest.getPredefinedFormatRequirementTypeUrl(getProject(),
						getCurrentConfiguration()), getProject(),
				getCurrentConfiguration(), "artifact one");
		String requirementLocation00 = reqTest.postRequirement(model00, getProject(), getCurrentConfiguration(),
				HttpURLConnection.HTTP_CREATED);

		assertNotNull(requirementLocation00);
		
		// make sure we delete this little puppy
		trackAndDelete.add(requirementLocation00);

		think();
		model00 = BaseJenaServiceClient.getModel(requirementLocation00, repository, rmo);

		Model model01 = reqTest.createExampleArtifactTypeModel(objectTypeUrl,
				reqTest.getPredefinedFormatRequirementTypeUrl(getProject(), this.getCurrentConfiguration()), getProject(),
				this.getCurrentConfiguration(), "artifact two");
		String requirementLocation01 = reqTest.postRequirement(model01, getProject(), getCurrentConfiguration(),
				HttpURLConnection.HTTP_CREATED);

		assertNotNull(requirementLocation01);
		
		// make sure we delete this little puppy
		trackAndDelete.add(requirementLocation01);

		think();

		model01 = BaseJenaServiceClient.getModel(requirementLocation01, repository, rmo);
		
		// A timestamped designation keeps the custom link type distinct between runs; the two
		// labels are what the header assertions compare against.
		String designation = "CustomLinkType_" + System.currentTimeMillis();
		String testObjectLabel = "ToLabel";
		String testSubjectLabel = "FromLabel";
		
		// An arbitrary sameAs URI passed to the link type creation, so the type is one defined
		// with an RDF URI.
		String sameAsUrl = "http://myorg.com/xlmns/Link";

		// A fresh RestMethodObject is used for link type creation, and the link post below then
		// reads its Location from this same object.
		rmo = new RestMethodObject(getCurrentConfiguration(), getProject());
		LinkTypeServiceClientTest linkTypeCreation = new LinkTypeServiceClientTest();
		String linkTypeLocation = linkTypeCreation.createCustomLinkType (designation, null, sameAsUrl, testObjectLabel, testSubjectLabel, rmo);
	
		// The link type is referenced by its location URL, so the columns below are built from
		// that URL.
		Resource linkTypeResource = model00.createResource(linkTypeLocation);

		// The link runs from artifact one to artifact two using the custom type.
		Resource linkResource = LinkService20Test.makeSimpleLink(
				model00.createResource(requirementLocation00),
				linkTypeResource,
				model01.createResource(requirementLocation01), "");

		think();
		
		// create the link on the server
		BaseJenaServiceClient.createModel(repository, rmo, linkServiceUrl,
				linkResource.getModel(), HttpContentTypes.RdfXml.getMimeType());

		String linkUrl00 = (String) rmo.getResponseHeaderAttributes().get("Location");
		assertNotNull(linkUrl00);
		
		// Now that we have 2 requirements of the same artifact type, generate view definition and test page
		//
		think();
		
		GridViewState state = new GridViewState();
		Params params = state.getParams();
		String rqlQuery = "select R1\nwhere\nR1 is <" + objectTypeUrl + ">\norder by R1.<"
				+ RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc\n";
		
		GridView view = buildGridView(state, rqlQuery, null);
		view.addParams(params);

		List<String> columnUris = new ArrayList<String>();
		List<String> columnWidths = new ArrayList<String>();
		List<String> columnTypes = new ArrayList<String>();

		// Column order is "_OBJ" then "_SUB"; the switch below checks titles by this position.
		columnUris.add(linkTypeResource.getURI() + "_OBJ");
		columnWidths.add("50");
		columnTypes.add("l");
		
		columnUris.add(linkTypeResource.getURI() + "_SUB");
		columnWidths.add("50");
		columnTypes.add("l");
		
		view.setClientData(columnUris.toArray(new String[0]), columnTypes
				.toArray(new String[0]), columnWidths.toArray(new String[0]));

		byte[] contents = view.toRdfXml().getBytes();

		// build url to export service
		String url = repository.getUrlString() + "export";

		Map<String, String> requestHeaderAttributes = newRequestHeaderAttributes();
		Map<String, String> formParameters = new HashMap<String, String>();
		formParameters.put("delimiter", "@");
		formParameters.put("textDelimiter", "'");
		formParameters.put("exportFormat", "text/csv");
		formParameters.put("viewDefinition", new String(contents));
		formParameters.put("resourceContext", getProject());

		RestResponse rrs = client.performMultipartFormPost(repository, url,
				formParameters, requestHeaderAttributes);
		
		String contentType = (String) rrs.getResponseHeaders().get("Content-Type"); //$NON-NLS-1$
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType); //$NON-NLS-1$
		
		byte[] bytes = StreamUtil.toBytes(rrs.getStream());
		
		System.out.println("-->" + new String(bytes) + "<--");
		
		CsvStreamParser csvStreamParser = new CsvStreamParser(new ByteArrayInputStream(bytes), 
				CharSet.Utf8, '@', '\'');
		
		// The first record is the header. Its four fields are the two requested link columns plus
		// the two trailing columns the export adds.
		CsvStreamParser.Record record = csvStreamParser.nextRecord();
		
		assertEquals(4, record.size());
		
		Iterator<IField> i = record.iterator();
		
		int id = 0;
		Map<String, Integer> headerIndex = new HashMap<String, Integer>();
		
		while (i.hasNext()) {
			
			IField f = i.next();
			
			String headerStr = f.getValue(CharSet.Utf8);
			
			// Link column titles carry a "Link:" prefix, removed here so they can be compared with
			// the raw labels.
			if (headerStr.startsWith("Link:"))
			{
				headerStr = headerStr.substring ("Link:".length());
			}
			
			headerIndex.put(headerStr, id);
			
			// Position 0 (the "_OBJ" column) is titled with the label passed as testSubjectLabel
			// and position 1 ("_SUB") with testObjectLabel. Positions 2 and 3 are the added
			// "Artifact Type" and "id" columns, the latter in lower case.
			switch (id)
			{
				case 0:
					assertEquals(testSubjectLabel, headerStr);
					break;
					
				case 1:
					assertEquals(testObjectLabel, headerStr);
					break;
					
				case 2:
					assertEquals("Artifact Type", headerStr);
					break;
					
				case 3:
					assertEquals("id", headerStr);
					break;
			}
			
			id++;
		}
		
		
		// The remaining records are counted; two artifacts of the type give two rows.
		record = csvStreamParser.nextRecord();
		int n = 0;

		while (record != null) {
			record = csvStreamParser.nextRecord();
			n++;
		}
		
		assertEquals(2, n);
	}
	
	/**
	 * Test exporting a column for each OSLC link type
	 * 
	 * @throws Exception
	 */
	public void testBasicOslcLinkColumn() throws Exception {
		
		// Links two artifacts once for each OSLC link type that has a project-specific form, then
		// exports one column per OSLC link type's well-known URI.
		String objectTypeName = "ObjectType " + System.currentTimeMillis(); //$NON-NLS-1$
		
		String linkServiceUrl = repository.getLinks20Url();

		TypeServiceTest typeService = new TypeServiceTest();

		RequirementServiceTest reqTest = new RequirementServiceTest();

		think();

		// create primary text definition
		String predefinedPrimaryTextUrl = RequirementServiceTest
				.getPredefinedPrimaryTextUrl(getProject());
		assertNotNull(predefinedPrimaryTextUrl);

		String artifactFormatDefinitionURL = RequirementServiceTest
				.getPredefinedArtifactFormatDefinitionUrl(getProject(),
						getCurrentConfiguration());

		RestMethodObject rmo = createProjectContextRMO();
		rmo = new RestMethodObject(getCurrentConfiguration());
		rmo.setResourceContext(getProject());
		String objectTypeUrl = typeService.createObjectType(
				objectTypeName,
				rmo,
				new String[] { predefinedPrimaryTextUrl,
						artifactFormatDefinitionURL });

		think();

		Model model00 = reqTest.createExampleArtifactTypeModel(objectTypeUrl,
				reqTest.getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()),
				getProject(), getCurrentConfiguration(), "artifact one");
		String requirementLocation00 = reqTest.postRequirement(model00, getProject(), getCurrentConfiguration(),
				HttpURLConnection.HTTP_CREATED);

		// make sure we delete this little puppy
		trackAndDelete.add(requirementLocation00);

		think();
		
		model00 = BaseJenaServiceClient.getModel(requirementLocation00, repository, rmo);

		Model model01 = reqTest.createExampleArtifactTypeModel(objectTypeUrl,
				reqTest.getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()),
				getProject(),getCurrentConfiguration(), "artifact two");
		String requirementLocation01 = reqTest.postRequirement(model01, getProject(), getCurrentConfiguration(),
				HttpURLConnection.HTTP_CREATED);

		// make sure we delete this little puppy
		trackAndDelete.add(requirementLocation01);

		think();
		
		for (OSLCLinkType oslcLinkType : OSLCLinkType.values()) {
			
			// OSLC types without a project-specific form get no link, though they still get a
			// column below.
			if (!oslcLinkType.shouldHaveProjectSpecificForm())
			{
				continue;
			}
			
			// getSameAsTypeUrl maps the well-known OSLC URI to the project's instance of that link
			// type. The instance is queued for deletion along with the artifacts.
			String oslcLinkTypeInstanceUri = ServerTestCase.getSameAsTypeUrl(oslcLinkType.getWellKnownURI(),
					getProject(), getCurrentConfiguration());
			trackAndDelete.add(oslcLinkTypeInstanceUri);
			
			Resource linkTypeResource = model00.createResource(oslcLinkTypeInstanceUri);

			model01 = BaseJenaServiceClient.getModel(requirementLocation01, repository, rmo);

			Resource linkResource = LinkService20Test.makeSimpleLink(
					model00.createResource(requirementLocation00),
					linkTypeResource,
					model00.createResource(requirementLocation01), "");

			// create the link on the server
			BaseJenaServiceClient.createModel(repository, rmo, linkServiceUrl,
					linkResource.getModel(), HttpContentTypes.RdfXml.getMimeType());

			String linkUrl00 = (String) rmo.getResponseHeaderAttributes().get("Location");
			assertNotNull(linkUrl00);
		}

		think();
		
		// Now that we have 2 requirements of the same artifact type, generate view definition and test page
		//
		GridViewState state = new GridViewState();
		Params params = state.getParams();
		String rqlQuery = "select R1\nwhere\nR1 is <" + objectTypeUrl + ">\norder by R1.<"
				+ RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc\n";
		
		GridView view = buildGridView(state, rqlQuery, null);
		view.addParams(params);

		List<String> columnUris = new ArrayList<String>();
		List<String> columnWidths = new ArrayList<String>();
		List<String> columnTypes = new ArrayList<String>();

		// One column per OSLC link type, identified by its well-known URI with column type "s"
		// rather than a project instance plus suffix.
		for (OSLCLinkType oslcLinkType : OSLCLinkType.values()) {
			columnUris.add(oslcLinkType.getWellKnownURI());
			columnWidths.add("50");
			columnTypes.add("s");
		}

		view.setClientData(columnUris.toArray(new String[0]), columnTypes
				.toArray(new String[0]), columnWidths.toArray(new String[0]));

		byte[] contents = view.toRdfXml().getBytes();

		// build url to export service
		String url = repository.getUrlString() + "export";

		Map<String, String> requestHeaderAttributes = newRequestHeaderAttributes();
		Map<String, String> formParameters = new HashMap<String, String>();
		formParameters.put("delimiter", "@");
		formParameters.put("textDelimiter", "'");
		formParameters.put("exportFormat", "text/csv");
		formParameters.put("viewDefinition", new String(contents));
		formParameters.put("resourceContext", getProject());

		RestResponse rrs = client.performMultipartFormPost(repository, url,
				formParameters, requestHeaderAttributes);
		
		String contentType = (String) rrs.getResponseHeaders().get("Content-Type"); //$NON-NLS-1$
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType); //$NON-NLS-1$
		
		byte[] bytes = StreamUtil.toBytes(rrs.getStream());
		
		System.out.println("-->" + new String(bytes) + "<--");
		
		CsvStreamParser csvStreamParser = new CsvStreamParser(new ByteArrayInputStream(bytes), 
				CharSet.Utf8, '@', '\'');
		
		IRecord headerRecord = csvStreamParser.nextRecord();
		
		Iterator<IField> i = headerRecord.iterator();
		
		int id = 0;
		Map<String, Integer> headerIndex = new HashMap<String, Integer>();
		
		while (i.hasNext()) {
			
			IField f = i.next();
			headerIndex.put(f.getValue(CharSet.Utf8), id);
			id++;
		}
		
		CsvStreamParser.Record record = csvStreamParser.nextRecord();
		int n = 0;

		while (record != null) {
			record = csvStreamParser.nextRecord();
			n++;
		}
		
		// The header size is a fixed expectation for the OSLC column set, and the two artifacts
		// give two data rows.
		assertEquals(16, headerRecord.size());
		assertEquals(2, n);
	}
  /**
   * Links one artifact to a URL outside the repository and checks that the export renders that
   * link as a LINK marker holding the URI in the Link To column.
   */
  public void testExternalLinkColumn() throws Exception {
    String externalUrl = "http://www.external.example";
    String artifactTypeName = "ObjectType " + System.currentTimeMillis();

    TestProjectTypeSystem projectTypeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository,getProject(),getCurrentConfiguration());

    String linkFactoryUrl = repository.getLinks20Url();

    TypeServiceTest typeServiceTest = new TypeServiceTest();
    RequirementServiceTest requirementServiceTest = new RequirementServiceTest();

    think();

    String primaryTextAttributeURI = RequirementServiceTest.getPredefinedPrimaryTextUrl(getProject());
    assertNotNull(primaryTextAttributeURI);

    String formatDefURI = RequirementServiceTest.getPredefinedArtifactFormatDefinitionUrl(getProject(),getCurrentConfiguration());

    // The context RMO created here is replaced a few lines below by one bound to the current
    // configuration and project.
    RestMethodObject rmo = createProjectContextRMO();

    // link type
    Resource linkType = projectTypeSystem.getWellKnownType(RRMType.WellKnownLinkType.Link);

    // create
    rmo = new RestMethodObject(getCurrentConfiguration());
    // Setting the resource context scopes the type, link and query calls that use rmo to the test
    // project.
    rmo.setResourceContext(getProject());
    String artifactTypeUrl = typeServiceTest.createObjectType(artifactTypeName,rmo,
                                                      new String[] {primaryTextAttributeURI,formatDefURI});

    think();

    String artifactFormatTypeUri = requirementServiceTest.getPredefinedFormatRequirementTypeUrl(getProject(),getCurrentConfiguration());

    Model model = requirementServiceTest.createExampleArtifactTypeModel(artifactTypeUrl, artifactFormatTypeUri,
      getProject(),getCurrentConfiguration(), "artifact one");

    // Only one artifact is created; the other end of the link is the external URL.
    String requirementUrl = requirementServiceTest.postRequirement(model, getProject(),getCurrentConfiguration(), 201);

    trackAndDelete.add(requirementUrl);

    think();

    // resource of artifact 1
    Resource resource = model.createResource(requirementUrl);

    // An empty comment is passed to makeSimpleLink for the link.
    String link1to2Comment = "";
    // Make a link to the external URL
    Resource artifact2Resource = model.createResource(externalUrl);
    // The link object is a resource for the external URL created in the artifact's model; no
    // repository artifact exists for it.
    Resource linkResource2 = LinkService20Test.makeSimpleLink(resource,
                                                              linkType,
                                                              artifact2Resource,
                                                              link1to2Comment);

    // post the link model
    BaseJenaServiceClient.createModel(repository,
                                      rmo,
                                      linkFactoryUrl,
                                      linkResource2.getModel(),
                                      HttpContentTypes.RdfXml.getMimeType());

    // Link Instance URL
    String linkUrl02 = (String) rmo.getResponseHeaderAttributes().get("Location");
    assertNotNull(linkUrl02);

    trackAndDelete.add(linkUrl02);

    // Fixed pause after the link is created and before the view is exported.
    Thread.sleep(3000);

    // the actual test

    GridViewState gridViewState = new GridViewState();
    Params params = gridViewState.getParams();

    // RQL and XY query

    String rql = "select R1\n" +
    		"where\n" +
    		"R1 is <" + artifactTypeUrl + ">\n" +
    		"order by R1.<" + RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc\n";

    // A second query, "R1 links R2", is handed to buildGridView alongside the main query as its
    // link query.
    String xyRql = "where\n" +
    		"R1 links R2\n";

    // GridView

    List<String> uris = new ArrayList<String>();
    List<String> widths = new ArrayList<String>();
    List<String> types = new ArrayList<String>();

    GridView gridView = buildGridView(gridViewState,rql,xyRql);
    gridView.addParams(params);
    byte[] viewDefinition;
    String exportUrl;

    // Columns are the link type's "_OBJ" and "_SUB" columns and the Dublin Core title; the title
    // column supplies the "Name" header the loop reads.
    uris.add(linkType.getURI() + "_OBJ");
    widths.add("50");
    types.add("l");
    uris.add(linkType.getURI() + "_SUB");
    widths.add("50");
    types.add("l");
    uris.add(DCTerms.title.getURI());
    widths.add("50");
    types.add("s");

    gridView.setClientData(uris.toArray(new String[0]),types.toArray(new String[0]),widths.toArray(new String[0]));

    viewDefinition = gridView.toRdfXml().getBytes();

    exportUrl = repository.getUrlString() + "export";

    Map<String,String> requestHeaders = newRequestHeaderAttributes();

    Map<String,String> parameters = new HashMap<String,String>();
    parameters.put("delimiter", "@");
    parameters.put("textDelimiter", "'");
    parameters.put("exportFormat", "text/csv"); // test MIME type
    parameters.put("viewDefinition", new String(viewDefinition));
    parameters.put("resourceContext", getProject());
    
    // Perform the POST operation
    RestResponse response = this.client.performMultipartFormPost(repository,exportUrl,
                                                                 parameters,requestHeaders);

    String s = (String) response.getResponseHeaders().get("Content-Type");
    assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", s);
    
    byte[] responseBuffer = StreamUtil.toBytes(response.getStream());
    
    System.out.println("-->" + new String(responseBuffer) + "<--");
    InputStream csvStream = new ByteArrayInputStream(responseBuffer);
    
    CsvStreamParser in = new CsvStreamParser(csvStream, CharSet.Utf8, '@', '\'');
    
    CsvStreamParser.Record headerRecord = in.nextRecord();
    Iterator i = headerRecord.iterator();
    
    int col = 0;
    Map<String,Integer> headerIndex = new HashMap<String,Integer>();
    while (i.hasNext())
    {
      IField field = (IField) i.next();
      String value = field.getValue(CharSet.Utf8);
      headerIndex.put(value, col);
      col++;
    }
    
    List<String> firstColumn = new ArrayList<String>();
    
    CsvStreamParser.Record record = in.nextRecord();
    col = 0;
    while (record != null)
    {
      // Columns are found by header title; a missing title makes the unboxing of the map lookup
      // throw NullPointerException.
      int nameIndex = headerIndex.get("Name");
      int linkTo = headerIndex.get("Link:Link To");
      int linkFrom = headerIndex.get("Link:Link From");
      String name = record.getField(nameIndex).getValue(CharSet.Utf8);
      String linkFromValue = record.getField(linkFrom).getValue(CharSet.Utf8);
      String linkToValue = record.getField(linkTo).getValue(CharSet.Utf8);
      if ("artifact one".equals(name))
      {
        firstColumn.add("artifact one");
        assertEquals("", linkFromValue);
        // The external link shows only in artifact one's Link To column, formatted as {LINK
        // uri=...} around the external URL, and Link From stays empty.
        assertEquals("{LINK uri=" + externalUrl + "}", linkToValue);
      }

      record = in.nextRecord();
      col++;
    }
    
    // Five header columns: the three requested columns plus two added by the export. With one
    // artifact of the type, one data row is expected.
    assertEquals(5, headerRecord.size());
    assertEquals(1, col);
    assertTrue(firstColumn.contains("artifact one"));
  }
   
  /**
   * Exports two explicitly selected artifacts, one of which links to the other, and checks that
   * each link shows on only one side of each row.
   */
  public void testArtifactExportWithLinkColumn() throws Exception {

    // artifact
    String artifactTypeName = "ObjectType " + System.currentTimeMillis();

    TestProjectTypeSystem projectTypeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository,getProject(),getCurrentConfiguration());

    String linkFactoryUrl = repository.getLinks20Url();

    TypeServiceTest typeServiceTest = new TypeServiceTest();
    RequirementServiceTest requirementServiceTest = new RequirementServiceTest();

    think();

    String primaryTextAttributeURI = RequirementServiceTest.getPredefinedPrimaryTextUrl(getProject());
    assertNotNull(primaryTextAttributeURI);

    String formatDefURI = RequirementServiceTest.getPredefinedArtifactFormatDefinitionUrl(getProject(),getCurrentConfiguration());

    RestMethodObject rmo = createProjectContextRMO();

    // link type
    Resource linkType = projectTypeSystem.getWellKnownType(RRMType.WellKnownLinkType.Link);

    // create
    rmo = new RestMethodObject(getCurrentConfiguration());
    rmo.setResourceContext(getProject());
    String artifactTypeUrl = typeServiceTest.createObjectType(artifactTypeName,rmo,
                                                      new String[] {primaryTextAttributeURI,formatDefURI});

    think();

    // The two artifact URLs collected here are passed to setExportOptions, so the export covers
    // exactly these artifacts.
    List<String> selectedArtifacts = new ArrayList<String>();

    String artifactFormatTypeUri = requirementServiceTest.getPredefinedFormatRequirementTypeUrl(getProject(),getCurrentConfiguration());
    Model model = requirementServiceTest.createExampleArtifactTypeModel(artifactTypeUrl, artifactFormatTypeUri,
      getProject(),getCurrentConfiguration(), "artifact one");

    String requirementUrl = requirementServiceTest.postRequirement(model, getProject(),getCurrentConfiguration(), 201);

    trackAndDelete.add(requirementUrl);

    // Requirement 01
    think();

    // Re-reads artifact one so the link is built in the model of the stored resource.
    model = BaseJenaServiceClient.getModel(requirementUrl, repository, rmo);

    // Requirement 02

    Model model2 = requirementServiceTest.createExampleArtifactTypeModel(artifactTypeUrl,
      requirementServiceTest.getPredefinedFormatRequirementTypeUrl(getProject(),getCurrentConfiguration()),
      getProject(),getCurrentConfiguration(), "artifact two");

    String requirementUrl2 = requirementServiceTest.postRequirement(model2, getProject(),getCurrentConfiguration(), 201);

    trackAndDelete.add(requirementUrl2);

    think();

    // selected artifacts
    selectedArtifacts.add(requirementUrl);
    selectedArtifacts.add(requirementUrl2);

    // resource of artifact 1
    Resource resource = model.createResource(requirementUrl);

    // resource of artifact 2
    Resource resource2 = model.createResource(requirementUrl2);

    // The link runs from artifact two to artifact one, so artifact one is the target.
    String link2to1Comment = "";

    // Make a link to artifact 1
    Resource linkResource2 = LinkService20Test.makeSimpleLink(resource2,
                                                              linkType,
                                                              resource,
                                                              link2to1Comment);

    // post the link model
    BaseJenaServiceClient.createModel(repository,
                                      rmo,
                                      linkFactoryUrl,
                                      linkResource2.getModel(),
                                      HttpContentTypes.RdfXml.getMimeType());

    // Link Instance URL
    String linkUrl02 = (String) rmo.getResponseHeaderAttributes().get("Location");

    // The link's Location must be present; it is queued for deletion with the artifacts.
    assertNotNull(linkUrl02);

    trackAndDelete.add(linkUrl02);

    think();

    // the actual test

    GridViewState gridViewState = new GridViewState();
    Params params = gridViewState.getParams();

    // RQL and XY query

    String rql = "select R1\n" +
        "where\n" +
        "R1 is <" + artifactTypeUrl + ">\n" +
        "order by R1.<" + RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc\n";

    // Same paired query as the external-link test: the main selection plus an "R1 links R2" link
    // query.
    String xyRql = "where\n" +
        "R1 links R2\n";

    // GridView

    List<String> uris = new ArrayList<String>();
    List<String> widths = new ArrayList<String>();
    List<String> types = new ArrayList<String>();

    GridView gridView = buildGridView(gridViewState,rql,xyRql);
    gridView.addParams(params);
    byte[] viewDefinition;
    String exportUrl;

    // Columns are the well-known Link type's "_OBJ" and "_SUB" columns plus the title, then
    // setExportOptions limits the rows to the selected artifacts with no extra export columns.
    uris.add(linkType.getURI() + "_OBJ");
    widths.add("50");
    types.add("l");
    uris.add(linkType.getURI() + "_SUB");
    widths.add("50");
    types.add("l");
    uris.add(DCTerms.title.getURI());
    widths.add("50");
    types.add("s");

    gridView.setClientData(uris.toArray(new String[0]),types.toArray(new String[0]),widths.toArray(new String[0]));

    // finally add the selected artifacts for export
    gridView.setExportOptions(new String[]{}, selectedArtifacts.toArray(new String[0]));

    // The view carries both the client columns and the artifact list when serialized.
    viewDefinition = gridView.toRdfXml().getBytes();

    exportUrl = repository.getUrlString() + "export";

    Map<String,String> requestHeaders = newRequestHeaderAttributes();

    Map<String,String> parameters = new HashMap<String,String>();
    parameters.put("delimiter", "@");
    parameters.put("textDelimiter", "'");
    parameters.put("exportFormat", "text/csv"); // test MIME type
    parameters.put("viewDefinition", new String(viewDefinition));
    parameters.put("resourceContext", getProject());
    
    // Perform the POST operation
    RestResponse response = this.client.performMultipartFormPost(repository,exportUrl,
                                                                 parameters,requestHeaders);

    String s = (String) response.getResponseHeaders().get("Content-Type");
    assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", s);
    
    byte[] responseBuffer = StreamUtil.toBytes(response.getStream());
    
    System.out.println("-->" + new String(responseBuffer) + "<--");
    InputStream csvStream = new ByteArrayInputStream(responseBuffer);
    
    CsvStreamParser in = new CsvStreamParser(csvStream, CharSet.Utf8, '@', '\'');
    
    IRecord headerRecord = in.nextRecord();
    Iterator i = headerRecord.iterator();
    
    int col = 0;
    Map<String,Integer> headerIndex = new HashMap<String,Integer>();
    while (i.hasNext())
    {
      IField field = (IField) i.next();
      String value = field.getValue(CharSet.Utf8);
      headerIndex.put(value, col);
      col++;
    }
    
    List<String> firstColumn = new ArrayList<String>();
    
    IRecord record = in.nextRecord();
    col = 0;
    while (record != null)
    {
      int nameIndex = headerIndex.get("Name");
      int linkTo = headerIndex.get("Link:Link To");
      int linkFrom = headerIndex.get("Link:Link From");
      String name = record.getField(nameIndex).getValue(CharSet.Utf8);
      String linkFromValue = record.getField(linkFrom).getValue(CharSet.Utf8);
      String linkToValue = record.getField(linkTo).getValue(CharSet.Utf8);
      // Artifact one is only a target, so its Link To column must be empty. Artifact two is only a
      // source, so its Link From column must be empty.
      if ("artifact one".equals(name))
      {
        assertEquals("", linkToValue);
        firstColumn.add("artifact one");
      }
      else if ("artifact two".equals(name))
      {
        assertEquals("", linkFromValue);
        firstColumn.add("artifact two");
      }

      
      record = in.nextRecord();
      col++;
    }

    // Five header columns and one row per selected artifact; both names must have been seen.
    assertEquals(5, headerRecord.size());
    assertEquals(2, col);
    assertTrue(firstColumn.contains("artifact one"));
    assertTrue(firstColumn.contains("artifact two"));
  }
    /**
     * Creates an artifact type and one artifact in each of two projects and links the artifacts in
     * both directions across the projects. It then exports the link columns from each project's
     * view.
     */
    public void testBasicCrossProjectLink() throws Exception
    {
    
        String projectUrl0 = getProject();
        // The second project is removed through its JTS project area, derived from the component
        // project URL.
        String projectUrl1 = createSecondaryProject().getUrl();
        
        trackAndDelete.add(ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectUrl1));
        
        // create an object type in each project
        RequirementServiceTest reqTest = new RequirementServiceTest();
        String linkServiceUrl = repository.getLinks20Url();
        
        // Per-project values are kept in a map under the string keys "linkTypeResource",
        // "objectTypeUrl" and "restMethodObject". They are stored as Object and cast back where
        // they are read.
        Map<String/*project url*/,Map<String, Object>> projectAndTypesMap = new HashMap<String,Map<String,Object>>();
        // The second project is set up first. Each pass builds that project's type system from its
        // default configuration.
        for( String projectUrl : new String[]{ projectUrl1, projectUrl0 } )
        {
            Map<String, Object> typesMap = new HashMap<String, Object>();
            projectAndTypesMap.put( projectUrl, typesMap );
            
            String objectTypeName = "ObjectType " + String.valueOf(System.currentTimeMillis());
            TestProjectTypeSystem ts = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectUrl,
                    getDefaultConfiguration(repository, projectUrl));
            TypeServiceTest tst = new TypeServiceTest();
            think();
    
            // Establish a base URL so that we can reference the predefined objects               
            String predefinedPrimaryTextUrl = RequirementServiceTest.getPredefinedPrimaryTextUrl(projectUrl);
            assertNotNull(predefinedPrimaryTextUrl);
    
            String artifactFormatDefinitionURL = RequirementServiceTest.getPredefinedArtifactFormatDefinitionUrl(projectUrl,
                    getDefaultConfiguration(repository, projectUrl) );
            
            RestMethodObject restMethodObject_thisProject = createProjectContextRMO(projectUrl);
            
            // Each project has its own instance of the well-known Link type, and each direction of
            // the cross-project link uses the instance of the project it is posted in.
            Resource linkTypeResource = ts.getWellKnownType(RRMType.WellKnownLinkType.Link);        
            typesMap.put("linkTypeResource", linkTypeResource);
    
            restMethodObject_thisProject = new RestMethodObject(getDefaultConfiguration(repository, projectUrl));
            restMethodObject_thisProject.setResourceContext(projectUrl);
            String objectTypeUrl = tst.createObjectType(objectTypeName, restMethodObject_thisProject,
                    new String[] { predefinedPrimaryTextUrl, artifactFormatDefinitionURL });
            think();
            typesMap.put("objectTypeUrl", objectTypeUrl);
            
            // A separate RestMethodObject per project is stored for the link posts, so each post's
            // Location header is read from that project's object.
            RestMethodObject restMethodObject = new RestMethodObject(getDefaultConfiguration(repository, projectUrl));
            restMethodObject.setResourceContext(projectUrl);
            typesMap.put("restMethodObject", restMethodObject);
            
        }
        

        // create artifact 00 in project 0
        Model model00 = reqTest.createExampleArtifactTypeModel(
                (String)projectAndTypesMap.get(projectUrl0).get("objectTypeUrl"), 
                reqTest.getPredefinedFormatRequirementTypeUrl(projectUrl0, getCurrentConfiguration()),
                projectUrl0, getCurrentConfiguration(), "this - artifact one");
        // Artifact one of project 0 uses the current configuration; the project 1 artifact below
        // uses project 1's default configuration.
        String requirementLocation00 = reqTest.postRequirement(model00, projectUrl0, getCurrentConfiguration(),
                201);
        trackAndDelete.add(requirementLocation00);
        
        think();

        // create artifact 01 in project 1
        Model model01 = reqTest.createExampleArtifactTypeModel( 
                (String)projectAndTypesMap.get(projectUrl1).get("objectTypeUrl"), 
                reqTest.getPredefinedFormatRequirementTypeUrl(projectUrl1,
                        getDefaultConfiguration(repository, projectUrl1)),
                projectUrl1, getDefaultConfiguration(repository, projectUrl1), "that - artifact one");
        String requirementLocation01 = reqTest.postRequirement(model01, projectUrl1,
                getDefaultConfiguration(repository, projectUrl1), 201);
        trackAndDelete.add(requirementLocation01);
        
        // link artifact 00 to artifact 01
        Resource link = LinkService20Test.makeSimpleLink(model00.createResource(requirementLocation00),
                (Resource)projectAndTypesMap.get(projectUrl0).get("linkTypeResource"),
                model00.createResource(requirementLocation01),
                "");
        // First link: from the project 0 artifact to the project 1 artifact, posted with project
        // 0's link type and RestMethodObject.
        BaseJenaServiceClient
                .createModel(repository, 
                        (RestMethodObject)projectAndTypesMap.get(projectUrl0).get("restMethodObject"), 
                        linkServiceUrl, link.getModel(), HttpContentTypes.RdfXml.getMimeType() );
        String linkUrl00 = (String) ((RestMethodObject)projectAndTypesMap.get(projectUrl0).get("restMethodObject")).getResponseHeaderAttributes().get("Location");
        assertNotNull(linkUrl00);
        trackAndDelete.add(linkUrl00);
        
        // Second link: the reverse direction, using project 1's link type and RestMethodObject.
        Resource link1 = LinkService20Test.makeSimpleLink(model00.createResource(requirementLocation01),
                (Resource)projectAndTypesMap.get(projectUrl1).get("linkTypeResource"),
                model00.createResource(requirementLocation00),
                "");
        BaseJenaServiceClient
                .createModel(repository, 
                        (RestMethodObject)projectAndTypesMap.get(projectUrl1).get("restMethodObject"), 
                        linkServiceUrl, link1.getModel(), HttpContentTypes.RdfXml.getMimeType() );
        String linkUrl01 = (String) ((RestMethodObject)projectAndTypesMap.get(projectUrl1).get("restMethodObject")).getResponseHeaderAttributes().get("Location");
        assertNotNull(linkUrl01);
        trackAndDelete.add(linkUrl01);
        
        think();
        
        // For each project, the first entry is the title of that project's own artifact and the
        // second the title of the other project's artifact.
        Map<String,String[]> thisThatMap = new HashMap<String, String[]>();
        thisThatMap.put(projectUrl0, new String[]{"this - artifact one", "that - artifact one"});
        thisThatMap.put(projectUrl1, new String[]{"that - artifact one", "this - artifact one"});
        
        // Exports the same view shape once per project, with resourceContext set to that project.
        for( String projectUrl : new String[]{ projectUrl1, projectUrl0 } )
        {
            GridViewState state = new GridViewState();
            Params params = state.getParams();
    
            String rqlQuery = "select R1\nwhere\nR1 is <" + projectAndTypesMap.get(projectUrl).get("objectTypeUrl")  + ">\n" + 
                "order by R1.<" + RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc\n";
            String linkQuery = "where\n" +
                "R1 links R2\n";
            
            GridView view = ImporterTestBase.buildGridView(state, rqlQuery, linkQuery);
            view.addParams(params);
            List<String> columnUris = new ArrayList<String>();
            List<String> columnWidths = new ArrayList<String>();
            List<String> columnTypes = new ArrayList<String>();
            // Here "_SUB" comes before "_OBJ", the reverse of the single-project link tests; the
            // loop looks columns up by title, so the order does not matter to it.
            columnUris.add( ((Resource) projectAndTypesMap.get(projectUrl).get("linkTypeResource") ).getURI() + "_SUB");
            columnWidths.add("50");
            columnTypes.add("l");
            columnUris.add( ((Resource) projectAndTypesMap.get(projectUrl).get("linkTypeResource") ).getURI() + "_OBJ" );
            columnWidths.add("50");
            columnTypes.add("l");
            columnUris.add(DCTerms.title.getURI());
            columnWidths.add("50");
            columnTypes.add("s");
            view.setClientData(columnUris.toArray(new String[0]), columnTypes.toArray(new String[0]),
                    columnWidths.toArray(new String[0]));
    
            byte[] contents = view.toRdfXml().getBytes();
    
            String exportUrl = repository.getUrlString() + "export";
    
            Map<String,String> requestHeaderAttributes = newRequestHeaderAttributes();
    
            Map<String,String> formParameters = new HashMap<String,String>();
            formParameters.put("delimiter","@");
            formParameters.put("textDelimiter", "'");
            formParameters.put("exportFormat", "text/csv" );
            formParameters.put("viewDefinition", new String(contents));
            formParameters.put("resourceContext", projectUrl);
    
            RestResponse rrs = client.performMultipartFormPost(repository, exportUrl, formParameters, requestHeaderAttributes);
            
            // Ensure that returned mime type is correct           
            String contentType = (String) rrs.getResponseHeaders().get("Content-Type");
            assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);    
     
            byte[] bytes = StreamUtil.toBytes(rrs.getStream());
            System.out.println(  "-->" + new String(bytes) + "<--");
            CsvStreamParser csvStreamParser = new CsvStreamParser(new ByteArrayInputStream(bytes),
                    CharSet.Utf8, '@', '\'');
            IRecord rec = csvStreamParser.nextRecord();
            Iterator<IField> it = rec.iterator();
            int ii = 0;
            Map<String, Integer> m = new HashMap<String, Integer>();
            while (it.hasNext())
            {
                IField f = it.next();
                String v = f.getValue(CharSet.Utf8);
                m.put(v, ii++);
            }
            List<String> titles = new ArrayList<String>();
            CsvStreamParser.Record r = csvStreamParser.nextRecord();
            ii = 0;
            String[] strings = thisThatMap.get(projectUrl);
            while (r != null)
            {
                int indexTitle = m.get("Name");
                int indexLinkTo = m.get("Link:Link To");
                int indexLinkFrom = m.get("Link:Link From");
                String title = r.getField(indexTitle).getValue(CharSet.Utf8);
                String linkFrom = r.getField(indexLinkFrom).getValue(CharSet.Utf8);
                String linkTo = r.getField(indexLinkTo).getValue(CharSet.Utf8);  
                
                // The row of the project's own artifact is identified and its link values are
                // printed; no assertion is made on those values.
                if (strings[0].equals(title))
                {
                    System.out.println(linkTo + " >> " + linkFrom);
                    titles.add(strings[0]);
                }

                r = csvStreamParser.nextRecord();
                ii++;
            }
            // Each project's export must have five header columns.
            assertEquals(5, rec.size() );
            
            
        }
    }
    
    /**
     * Tests creation of links and the link column export
     * 
     * @throws Exception
     */
    public void testBasicLinkColumn() throws Exception
    {
        // Builds four artifacts linked as one → two, one → three and four → one. It exports the
        // Link To and Link From columns and checks each row against those directions.
        String objectTypeName = "ObjectType " + String.valueOf(System.currentTimeMillis());

        TestProjectTypeSystem ts = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(), getCurrentConfiguration());
        String linkServiceUrl = repository.getLinks20Url();

        TypeServiceTest tst = new TypeServiceTest();
        RequirementServiceTest reqTest = new RequirementServiceTest();

        think();

        // Establish a base URL so that we can reference the predefined objects         
        String predefinedPrimaryTextUrl = RequirementServiceTest.getPredefinedPrimaryTextUrl(getProject());
        assertNotNull(predefinedPrimaryTextUrl);

        String artifactFormatDefinitionURL = RequirementServiceTest.getPredefinedArtifactFormatDefinitionUrl(getProject(), getCurrentConfiguration() );

        RestMethodObject rmo = createProjectContextRMO();
        
        // Every link in this test uses the project's well-known Link type, whose "_OBJ" and "_SUB"
        // columns are exported.
        Resource linkTypeResource = ts.getWellKnownType(RRMType.WellKnownLinkType.Link);
                
        
        rmo = new RestMethodObject(getCurrentConfiguration());
        rmo.setResourceContext(getProject());
        String objectTypeUrl = tst.createObjectType(objectTypeName, rmo,
                new String[] { predefinedPrimaryTextUrl, artifactFormatDefinitionURL });
        think();

        Model model00 = reqTest.createExampleArtifactTypeModel(objectTypeUrl, reqTest
                .getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()), getProject(),
                getCurrentConfiguration(), "artifact one");
        String requirementLocation00 = reqTest.postRequirement(model00, getProject(), getCurrentConfiguration(),
                201);
        trackAndDelete.add(requirementLocation00);
        
          
        think();
        model00 = BaseJenaServiceClient.getModel(requirementLocation00, repository, rmo);

        Model model01 = reqTest.createExampleArtifactTypeModel( objectTypeUrl, reqTest
                .getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()), getProject(),
                getCurrentConfiguration(), "artifact two");
        String requirementLocation01 = reqTest.postRequirement(model01, getProject(), getCurrentConfiguration(),
                201);
        trackAndDelete.add(requirementLocation01);
        
        think();

        
        Model model02 = reqTest.createExampleArtifactTypeModel(
                objectTypeUrl, 
                reqTest.getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()),
                getProject(), 
                getCurrentConfiguration(), "artifact three");
        String requirementLocation02 = reqTest.postRequirement(model02, getProject(), getCurrentConfiguration(),
                201);
        trackAndDelete.add(requirementLocation02);
        
        think();

        Model model03 = reqTest.createExampleArtifactTypeModel(
                objectTypeUrl, 
                reqTest.getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()),
                getProject(),
                getCurrentConfiguration(), "artifact four");
        String requirementLocation03 = reqTest.postRequirement(model03, getProject(), getCurrentConfiguration(),
                201);
        trackAndDelete.add(requirementLocation03);        
        
        think();
        // Re-reads artifact two before the first link is made; all three links are built from
        // resources in artifact one's model.
        model01 = BaseJenaServiceClient.getModel(requirementLocation01, repository, rmo);

        Resource link = LinkService20Test.makeSimpleLink(model00.createResource(requirementLocation00),
                linkTypeResource,
                model00.createResource(requirementLocation01),
                "");
        BaseJenaServiceClient
                .createModel(repository, rmo,
                        linkServiceUrl, link.getModel(), HttpContentTypes.RdfXml.getMimeType() );
        String linkUrl00 = (String) rmo.getResponseHeaderAttributes().get("Location");
        assertNotNull(linkUrl00);
        trackAndDelete.add(linkUrl00);

        Resource link2 = LinkService20Test.makeSimpleLink(model00.createResource(requirementLocation00),
                linkTypeResource,
                model00.createResource(requirementLocation02),
                "");
        BaseJenaServiceClient
                .createModel(repository, rmo,
                        linkServiceUrl, link2.getModel(), HttpContentTypes.RdfXml.getMimeType() );
        String linkUrl01 = (String) rmo.getResponseHeaderAttributes().get("Location");
        assertNotNull(linkUrl01);
        trackAndDelete.add(linkUrl01);

        // link 03 -> 00
        Resource link3 = LinkService20Test.makeSimpleLink(model00.createResource(requirementLocation03),
                linkTypeResource,
                model00.createResource(requirementLocation00),
                "");
        // The third link points back at artifact one, so artifact one is both a source and a
        // target.
        BaseJenaServiceClient
                .createModel(repository, rmo,
                        linkServiceUrl, link3.getModel(), HttpContentTypes.RdfXml.getMimeType() );
        String linkUrl02 = (String) rmo.getResponseHeaderAttributes().get("Location");
        assertNotNull(linkUrl02);
        trackAndDelete.add(linkUrl02);
    
        think();

        GridViewState state = new GridViewState();
        Params params = state.getParams();

        String rqlQuery = "select R1\nwhere\nR1 is <" + objectTypeUrl + ">\n" +
                "order by R1.<" + RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc\n";
        // The link query "R1 links R2" goes to buildGridView together with the main query.
        String linkQuery = "where\n" + "R1 links R2\n";
        
        GridView view = ImporterTestBase.buildGridView(state, rqlQuery, linkQuery);
        view.addParams(params);

        List<String> columnUris = new ArrayList<String>();
        List<String> columnWidths = new ArrayList<String>();
        List<String> columnTypes = new ArrayList<String>();
        columnUris.add(linkTypeResource.getURI() + "_OBJ");
        columnWidths.add("50");
        columnTypes.add("l");
        columnUris.add(linkTypeResource.getURI() + "_SUB");
        columnWidths.add("50");
        columnTypes.add("l");
        columnUris.add(DCTerms.title.getURI());
        columnWidths.add("50");
        columnTypes.add("s");
        view.setClientData(columnUris.toArray(new String[0]), columnTypes.toArray(new String[0]),
                columnWidths.toArray(new String[0]));

        byte[] contents = view.toRdfXml().getBytes();

        String exportUrl = repository.getUrlString() + "export";

        Map<String,String> requestHeaderAttributes = newRequestHeaderAttributes();

        Map<String,String> formParameters = new HashMap<String,String>();
        formParameters.put("delimiter","@");
        formParameters.put("textDelimiter", "'");
        formParameters.put("exportFormat", "text/csv" );
        formParameters.put("viewDefinition", new String(contents));
        formParameters.put("resourceContext", getProject());

        RestResponse rrs = client.performMultipartFormPost(repository, exportUrl, formParameters, requestHeaderAttributes);
        
        // Ensure that returned mime type is correct           
        String contentType = (String) rrs.getResponseHeaders().get("Content-Type");
        assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);    
 
        byte[] bytes = StreamUtil.toBytes(rrs.getStream());
        System.out.println(  "-->" + new String(bytes) + "<--");
        CsvStreamParser csvStreamParser = new CsvStreamParser(new ByteArrayInputStream(bytes),
                CharSet.Utf8, '@', '\'');
        IRecord rec = csvStreamParser.nextRecord();
        Iterator<IField> it = rec.iterator();
        int ii = 0;
        Map<String, Integer> m = new HashMap<String, Integer>();
        while (it.hasNext())
        {
            IField f = it.next();
            String v = f.getValue(CharSet.Utf8);
            m.put(v, ii++);
        }
        List<String> titles = new ArrayList<String>();
        CsvStreamParser.Record r = csvStreamParser.nextRecord();
        ii = 0;
        while (r != null)
        {
            int indexTitle = m.get("Name");
            int indexLinkTo = m.get("Link:Link To");
            int indexLinkFrom = m.get("Link:Link From");
            String title = r.getField(indexTitle).getValue(CharSet.Utf8);
            String linkFrom = r.getField(indexLinkFrom).getValue(CharSet.Utf8);
            String linkTo = r.getField(indexLinkTo).getValue(CharSet.Utf8);            
            // Artifact one's Link To cell holds one line per outgoing link, separated by "\n", and
            // each line must name artifact two or artifact three.
            if ("artifact one".equals(title))
            {
                String links[] = linkTo.split("\n");
                for (String string : links)
                {
                    boolean matches = string.contains(requirementLocation01) || string.contains(requirementLocation02);
                    assertTrue(matches);
                    
                }
                
                
                titles.add("artifact one");
            }
            else if ("artifact two".equals(title))
            {
                // Artifacts two and three are only targets of artifact one, so Link To is empty
                // and Link From names artifact one.
                assertEquals("", linkTo );
                assertTrue( linkFrom.contains( requirementLocation00 ) );
                
                titles.add("artifact two");
            }
            else if ("artifact three".equals(title))
            {
            	assertEquals("", linkTo);
                assertTrue(linkFrom.contains(requirementLocation00));

                titles.add("artifact three");
                
            }
            else if ("artifact four".equals(title))
            {
                // Artifact four only links out to artifact one, so Link To names artifact one and
                // Link From is empty.
                assertTrue(linkTo.contains(requirementLocation00));
            	assertEquals("", linkFrom);

                titles.add("artifact four");
                
            }

            r = csvStreamParser.nextRecord();
            ii++;
        }
        assertEquals(5, rec.size() );
        // Four artifacts give four data rows, and each of the four titles must have been matched
        // once.
        assertEquals(4, ii);
        assertTrue(titles.contains("artifact one"));
        assertTrue(titles.contains("artifact two"));
        assertTrue(titles.contains("artifact three"));
        assertTrue(titles.contains("artifact four"));
    }
    
    /**
     * Verify that date formats are respected
     * @throws Exception
     */
    public void testDateFormats_UK() throws Exception {
        // Each date test pairs a locale with a time zone and runs the same import through
        // doDateFormats.
        doDateFormats(Locale.UK, TimeZone.getTimeZone("Europe/London"));
    }
    public void testDateFormats_US() throws Exception {
        doDateFormats(Locale.US, TimeZone.getTimeZone("America/Chicago"));
    }
    public void testDateFormats_DE() throws Exception {
        doDateFormats(Locale.GERMANY, TimeZone.getTimeZone("Europe/Berlin"));
    }
   
    public void testDateFormats_pt_BR() throws Exception {
        // Brazilian Portuguese has no Locale constant, so the locale is looked up by its ISO code.
        doDateFormats(GlobalizationUtils.getLocaleForIsoCode("pt_BR"), TimeZone.getTimeZone("America/Sao_Paulo"));
    }
    
    public void testDateFormats_JP() throws Exception {
        doDateFormats(Locale.JAPAN, TimeZone.getTimeZone("Asia/Tokyo"));
    }
 
    public void testDateFormats_CN() throws Exception {
        doDateFormats(Locale.CHINA, TimeZone.getTimeZone("Asia/Shanghai"));
    }
       
    public void testDateFormats_RU() throws Exception {
        // Russian is likewise looked up by ISO code.
        doDateFormats(GlobalizationUtils.getLocaleForIsoCode("ru"), TimeZone.getTimeZone("Europe/Moscow"));
    }

	
	/**
	 * Imports a CSV whose one date-time attribute is written in many formats. The rows use the
	 * fixed patterns from ImportTask.DATE_FORMATS and every date style and time style pair from
	 * ImportTask.FormatStyles for the given locale, all rendered in the given time zone. The
	 * import must succeed and create a fixed number of artifacts.
	 */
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
		// Rows are added for every DATE_FORMATS entry except the last four. With ten patterns this
		// writes rows for indexes 0 to 5. Each row's primary text is the pattern itself, so a
		// failing row can be traced back to its pattern.
		for (int i = 0; i < ImportTask.DATE_FORMATS.length - 4; i++) {
			csvContent.append("123" + "@");
			csvContent.append(ImportTask.DATE_FORMATS[i] + "@");
			csvContent.append(objType + "@");
			// note DateFormat is not locale specific
			SimpleDateFormat df = new SimpleDateFormat(ImportTask.DATE_FORMATS[i]);
			// The formatter uses the test time zone, and the same zone's ID is sent as the
			// timezone form field so the server reads the values in that zone.
			df.setTimeZone(timezone);
			String createDate = df.format(origDate);
			csvContent.append(createDate);
			csvContent.append("\r\n");
		}

		// add styles based on the locale
		for (int dateStyle : ImportTask.FormatStyles) {
			// Every date style is combined with every time style from FormatStyles, so the number
			// of rows here is the square of that array's length.
			for (int timeStyle : ImportTask.FormatStyles) {
				DateFormat df = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
				df.setTimeZone(timezone);
				// The formatter's string form is wrapped in double quotes as the primary text, so
				// any '@' inside it stays within one field.
				csvContent.append("123" + "@" + "\"");
				csvContent.append(df.toString() + "\"" + "@");
				csvContent.append(objType + "@");
				// Each value is parsed back with the same formatter before it goes into the file;
				// a value the formatter cannot read throws here rather than in the import.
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
		// The owning-context header names the project the imported artifacts belong to.
		headers.put("net.galbenia.jfs.owning-context", getProject());

		Map<String, String> formParams = new HashMap<String, String>();
		formParams.put("folderLocationUrl", folderLocationUrl);
		formParams.put("delimiter", "@");
		// The locale string and time zone ID tell the import how to read the localized values.
		formParams.put("locale", locale.toString());
		formParams.put("timezone", timezone.getID());
		formParams.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

		String attachName = "dataStream";
		// First step of the import: the CSV is uploaded as the "dataStream" attachment and the
		// reply's location names the staged data set.
		RestResponse response = makeHttpPostRequestWithAttachement(importUrl, formParams, headers, attachName,
				csvContent.toString().getBytes());
		if (200 != response.getResponseCode()) {
			// Print out response for debugging
			System.out.println(StreamUtil.inputStreamToString(response.getStream()));
			System.out.println(csvContent.toString());
		}
		// The reply body and the CSV are printed before the assertion when the status is not 200,
		// to help diagnosis.
		assertEquals(200, response.getResponseCode());

		String location = getLocation(response);


		Map<String, String> submitFormParams = new HashMap<String, String>();
		submitFormParams.put("importedDataSet", location);
		submitFormParams.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

		// Second step: posting the staged data set's location commits the import, and the reply is
		// a change-set document.
		response = client.performFormPost(repository, importUrl, submitFormParams, headers);
		if (200 != response.getResponseCode()) {
			// Print out response for debugging
			System.out.println(StreamUtil.inputStreamToString(response.getStream()));
			System.out.println(csvContent.toString());
		}
		assertEquals(200, response.getResponseCode());

		// Add the changed resources to the delete list
		String changeSetBody = new String(StreamUtil.toBytes(response.getStream()));
		// Every resource URL listed in the change set is queued for deletion before any assertion
		// can fail.
		List<String> changedResources = getResourceUrls(changeSetBody);
		for (String changeResourceUrl : changedResources) {
			trackAndDelete.add(changeResourceUrl);
		}

		// Parse response for the following elements
		int createCount = 0;
		Document changeSet = XMLUtil.parse(response.getStream(), false);
		// The create entries are expected among the children of the second child of the document's
		// first node. DOM indexes count text nodes too, so this path depends on the exact layout
		// of the change-set document.
		NodeList changeSetChildren = changeSet.getChildNodes().item(0).getChildNodes().item(1).getChildNodes();
		// 1. Count of created elements
		for (int j = 0; j < (changeSetChildren.getLength()); j++) {
			// The asserted number of create entries is a constant, not computed from the two loops
			// that built the rows, so changing DATE_FORMATS or FormatStyles also means revisiting
			// it.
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

		// Creates one attribute with a default value for each well-known attribute type except
		// Enumerated. It imports an artifact that leaves every one of those attributes empty and
		// checks the stored values equal the defaults. It then exports the artifact with a UK
		// locale and London time zone and finds each default, formatted for that locale, in the
		// CSV. The TreeMap keeps attribute definition URLs sorted, so the export columns and the
		// checks iterate in the same order.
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

        // Sized one less than the number of well-known attribute types because the Enumerated case
        // is skipped. Every other case fills one slot, through counter c.
        String[] attributeTypes = new String[WellKnownAttributeType.values().length - 1];

		// start build CSV content
		StringBuilder csvContent = new StringBuilder();

		// add header
		csvContent.append("Identifier" + delimiter + "Primary Text" + delimiter + "Artifact Type");
		int c = 0;
		// For each type the loop picks a default value, creates the attribute definition with it,
		// adds a header column and records URL and default in the map.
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
			// The User default is the current user's URL with no datatype; on readback it is
			// compared as a resource URI, not as a literal.
			case User:
				String currentUser = getCurrentJFSUserUrl();
				defaultValue = new DefaultValue(currentUser, null);
				break;
			// Types without a case here get a null default but still get an attribute and a header
			// column.
			default:
				break;
			}

			// create required property
			String propName = time + wellKnownAttributeType.name();
			// The property name is the timestamp plus the enum constant's name, so each header
			// column matches the definition created for it.
			String attributeProperty = typeServiceTest.createAttributeDefinition(propName, wellKnownType.getURI(),
					true, false, defaultValue, methodObject);
			// add the column to the header
			csvContent.append(delimiter + propName);
			// add to Map with defaults
			wellKnownTypesDefaultsMap.put(attributeProperty, defaultValue);
			attributeTypes[c] = attributeProperty;
			c++;
		}

		// The header is ended after the fixed columns and one column per attribute.
		csvContent.append("\r\n");

		// add an artifact
		csvContent.append("123" + delimiter);
		csvContent.append("some primary text" + delimiter);
		csvContent.append(objType);
		// One empty cell per attribute: the data row ends with as many delimiters as there are
		// attribute columns, so every attribute is left for its default to fill.
		for (String attr : attributeTypes)
			csvContent.append(delimiter);

		csvContent.append("\r\n");
		// end build CSV content

		// create object type
		String objectType = typeServiceTest.createObjectType(objType, methodObject, attributeTypes);

		// The object type was created from the collected definition URLs before the upload, so the
		// Artifact Type value in the CSV resolves on import.
		Map<String, String> headers = newRequestHeaderAttributes();
		headers.put("net.galbenia.jfs.owning-context", getProject());

		Map<String, String> formParams = new HashMap<String, String>();
		formParams.put("folderLocationUrl", folderLocationUrl);
		formParams.put("delimiter", delimiter);
		formParams.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

		String attachName = "dataStream";
		byte[] content = csvContent.toString().getBytes();
		System.out.println(new String(content));

		// First import step with the CSV attached under "dataStream"; the location in the reply
		// names the staged data.
		RestResponse response = makeHttpPostRequestWithAttachement(importUrl, formParams, headers, attachName, content);

		assertEquals(200, response.getResponseCode());

		// The staged data set's location is sent back in the second step to commit the import.
		String location = getLocation(response);

		// Call second post request to save imported data
		Map<String, String> submitFormParams = new HashMap<String, String>();
		submitFormParams.put("importedDataSet", location);
		submitFormParams.put("importFormat", HttpContentTypes.TextCsv.getMimeType());
		// Perform post with required parameters
		response = client.performFormPost(repository, importUrl, submitFormParams, headers);
		// The commit reply is the change set parsed below.
		assertEquals(200, response.getResponseCode());

		// Parse response for the following elements
		int createCount = 0;
		Document changeSet = XMLUtil.parse(response.getStream(), false);
		// Same fixed path into the change-set document as doDateFormats uses.
		NodeList changeSetChildren = changeSet.getChildNodes().item(0).getChildNodes().item(1).getChildNodes();


		// 1. Count of created elements
		for (int j = 0; j < (changeSetChildren.getLength()); j++) {
			// For each created artifact, the artifact is fetched and every attribute value that
			// belongs to one of the new definitions is compared with its recorded default.
			if ("create".equals(changeSetChildren.item(j).getNodeName())) { // Only calculate for created
																			// elements
				String createUrl = changeSetChildren.item(j).getAttributes().getNamedItem("uri").getNodeValue();
				trackAndDelete.add(createUrl);
				RestResponse attrResp = null;
				methodObject.setResourceContext(getProject());
				// The GET reuses the import headers, including the owning-context header.
				attrResp = client.performGet(repository, createUrl, headers);
				// now read back the RDF
				Model graph = RRMModel.initialiseRRMModel();
				graph.read(attrResp.getStream(), "RDF/XML-ABBREV");
				// Resources with a hasAttrDef property are the artifact's attribute values;
				// hasAttrDef names the definition and RDF.value holds the value.
				ResIterator resIteraor = graph.listResourcesWithProperty(RRMType.hasAttrDef);
				int verifCount = 0;
				while (resIteraor.hasNext()) {
					Resource resource;
					resource = resIteraor.next();
					Statement propDefinition = resource.getProperty(RRMType.hasAttrDef);
					String localName1 = propDefinition.getObject().asResource().getURI();
					// A literal value is compared by its lexical string, and a resource value
					// (such as a user) by its URI.
					String defaultVal = resource.getProperty(RDF.value).getObject().isLiteral() ? resource.getProperty(
							RDF.value).getObject().asLiteral().getString() : resource.getProperty(RDF.value).getObject()
							.asResource().getURI();
					// Values of system attributes have no entry in the map and are skipped; only
					// the definitions created above count toward verifCount.
					if (wellKnownTypesDefaultsMap.get(localName1) != null) {
						// The server must store the default's lexical form exactly as it was
						// given.
						assertEquals(wellKnownTypesDefaultsMap.get(localName1).value, defaultVal);
						verifCount = verifCount + 1;
					}
				}
				// make sure we have the right number of default values
				assertEquals(9, verifCount);
				// Nine of the created definitions must have matched, and only one artifact is
				// expected, since the CSV has a single data row.
				createCount++;
			}
		}

		// only one artifact is created, for identifier 123
		assertEquals(1, createCount);

		GridViewState gridViewState = new GridViewState();
		Params params = gridViewState.getParams();

		// Export selects all artifacts of the new type ordered by Identifier ascending.
		String rql = "select R1\n" + "where\n" + "R1 is <" + objectType + ">\n" + "order by R1.<"
				+ WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc\n";

		// The export columns are the map's keys, in the TreeMap's sorted order.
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
		// A fixed locale and time zone make the exported date formats predictable for the
		// comparisons below.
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
		// The reply body is sanitized back first. It is then split on '#', which as a regular
		// expression matches only itself.
		String body = CsvStreamParser.restoreSanitizedContent(StreamUtil.inputStreamToString(rrs.getStream()));

		// A piece that spans a row break holds the end of one row and the start of the next. For
		// example "a#b\r\nc#d" splits into "a", "b\r\nc" and "d", and "b\r\nc" then yields "b" and
		// "c".
		for (String val : body.split(delimiter)) {
			String[] splits;
			if (val.contains("\r\n")) {
				splits = val.split("\r\n");
			} else {
				splits = new String[1];
				splits[0] = val.trim();
			}
			// The first part is always added and the second only when the piece split into exactly
			// two parts. A piece with no row break is trimmed and added once.
			for (int k = 0; k <= 1; k++) {
				// Values that begin with the long-form default date have everything after their
				// last space cut off, dropping the trailing time-zone word before comparison.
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

		// Each default is converted to the form the UK export should show. Date-times become LONG
		// date and LONG time in the UK style, cut at the last space. Dates become the UK LONG
		// date. User URLs beginning with "https" become their last path segment. Other values are
		// expected verbatim.
		int check = 0;
		Iterator attributesDef = wellKnownTypesDefaultsMap.keySet().iterator();
		while (attributesDef.hasNext()) {
			String attrDefKey = (String) attributesDef.next();
			String defaultAttrValue = wellKnownTypesDefaultsMap.get(attrDefKey).value;
			// check that each default value (correctly formatted), is contained in the csvValues
			if (defaultAttrValue.startsWith("2010-11-30T")) {
				// format the ISO time in the long UK style and strip the time zone
				DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.UK);
				// The ISO date-time default is parsed with an explicit pattern, the UK locale and
				// the London zone, then formatted the same way the exported cell is expected to
				// be.
				java.util.Date xsdDate = DateFormatUtil.parseNoDefault("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", defaultAttrValue,
						Locale.UK, java.util.TimeZone.getTimeZone("Europe/London"));
				defaultAttrValue = timeFormat.format(xsdDate);
				// Cutting at the last space removes the time-zone word, matching the cut made to
				// the CSV values above.
				defaultAttrValue = defaultAttrValue.substring(0, defaultAttrValue.lastIndexOf(" ") + 1);
			} else if (defaultAttrValue.startsWith("2010-11-30")) {
				DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.UK);
				// Formatter.dateFromXsdString reads the XSD date default before it is formatted in
				// the UK LONG date style.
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
		// Every map entry must have been checked once.
		assertEquals(wellKnownTypesDefaultsMap.keySet().size(), check);
		// The test ends by deleting the project it used.
		deleteProject(getProject()); // delete the created project
    }

	/**
	 * Imports three identical rows that set a user attribute, a date-time, a date and a time. It
	 * then checks that each created artifact stores exactly twelve attribute values, including the
	 * system ones, with no attribute definition repeated.
	 */
	public void testUsersAndDate() throws Exception {
		String folderUrl = createFolder(null);
		String prefix = System.currentTimeMillis() + "-";
		String objectTypeName = prefix + "CsvTestObjectType";
		String userType = prefix + "UserType";
		String unlikelyDateTimeTypeName = prefix + "DateTimeType";
		String unlikelyDateTypeName = prefix + "DateType";
		String unlikelyTimeTypeName = prefix + "TimeType";
		// The repository user name is written as the value of the user column.
		String currentUser = repository.getUserName();

		//
		// Attribute type setup
		//
		
		TypeServiceTest typeTest = new TypeServiceTest();
		// meth carries the configuration and project for the definition and type creation calls.
		RestMethodObject meth = new RestMethodObject(this.getCurrentConfiguration());
		meth.setResourceContext(getProject());

		// User type
		String userAttributeDefinitionUrl = typeTest.createAttributeDefinitionUserType(userType, meth, new AttributeDefinition.DefaultValue(getCurrentJFSUserUrl(), null));
		
		// Date/time types
		TestProjectTypeSystem pts = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(), getCurrentConfiguration());

		Resource dateTimeResource = pts.getWellKnownType(RRMType.WellKnownAttributeType.DateTime);
		// The time, date-time and date definitions are created against the project's well-known
		// DateTime, Date and Time types.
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
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());

		// Parameters
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("folderLocationUrl", folderUrl);
		parameters.put("delimiter", "@");
		parameters.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

    // Values are written as text: a date-time and a time with an AM/PM marker and zone
    // abbreviation, and an ISO date.
    String date_time_value1  = "November 30, 2010 2:55:14 PM EST";
    String date_value1       = "2012-12-12";
    String time_value1       = "3:09:33 PM EST";
    String FORM_ATTACHMENT_NAME = "dataStream";

		ByteArrayOutputStream csvOS = new ByteArrayOutputStream();
		// The header lists the fixed columns and then each attribute by its title; the rows below
		// give values in the same order.
		csvOS.write(new String(
				"Identifier@Primary Text@Artifact Type@" + "StringColumn0@" + unlikelyTimeTypeName + "@" + unlikelyDateTimeTypeName + "@" + unlikelyDateTypeName + "@" + userType + "\r\n").getBytes());
		
		// All three rows are identical, including the identifier; the final assertion expects
		// three created artifacts regardless.
		csvOS.write(new String("23423" + "@" + "some format" + "@" + objectTypeName + "@" + "string0" + "@" + time_value1 + "@" + date_time_value1 + "@" + date_value1 + "@" + currentUser + "\r\n").getBytes());
		csvOS.write(new String("23423" + "@" + "some format" + "@" + objectTypeName + "@" + "string0" + "@" + time_value1 + "@" + date_time_value1 + "@" + date_value1 + "@" + currentUser + "\r\n").getBytes());
		csvOS.write(new String("23423" + "@" + "some format" + "@" + objectTypeName + "@" + "string0" + "@" + time_value1 + "@" + date_time_value1 + "@" + date_value1 + "@" + currentUser + "\r\n").getBytes());
		
		byte[] csv = csvOS.toByteArray();
		System.out.println(new String(csv));

		// Do the POST
		RestResponse rr = this.makeHttpPostRequestWithAttachement(importUrl, parameters, requestHeaderAttributes, FORM_ATTACHMENT_NAME, csv);
		// The upload must succeed, and its location names the staged data set committed below.
		assertEquals(200, rr.getResponseCode());
		String importedDataSetUrl = getLocation(rr);

		// Parameters
		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("importedDataSet", importedDataSetUrl);
		postParameters.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

		rr = client.performFormPost(repository, importUrl, postParameters, requestHeaderAttributes);
		assertEquals(200, rr.getResponseCode());

		//
		// Validate imported data values
		//
		
		String creator = pts.getWellKnownType(DCTerms.creator.getURI()).getURI();
		// Dublin Core terms are resolved to the project's attribute definitions so they can be
		// compared with the hasAttrDef URIs read back.
		String created = pts.getWellKnownType(DCTerms.created.getURI()).getURI();
		String contributor = pts.getWellKnownType(DCTerms.contributor.getURI()).getURI();
		String modified = pts.getWellKnownType(DCTerms.modified.getURI()).getURI();
		String identifier = pts.getWellKnownType(DCTerms.identifier.getURI()).getURI();
		String primaryText = pts.getWellKnownType(WellKnownAttributeDefinition.PrimaryText).getURI();

		// This is the result content
		// first parse
		Document xmlDocument = XMLUtil.parse(rr.getStream(), false);
		// Same fixed path into the change-set document as the other import tests.
		NodeList children = xmlDocument.getChildNodes().item(0).getChildNodes().item(1).getChildNodes();
		int depth = 0;

		for (int i = 0; i < children.getLength(); i++) {
			Node item = children.item(i);
			String nodeName = item.getNodeName();

			if ("create".equals(nodeName)) {
				// depth counts the create entries; each one is fetched and checked.
				depth++;
				String uri = item.getAttributes().getNamedItem("uri").getNodeValue();

				// track for tearDown deletion
				trackAndDelete.add(uri);

				RestResponse getResponse = null;
				
				// verify the values in the object
				meth.setResourceContext(getProject());
				RRCRestClient restClient = new RRCRestClient();
				// A new client fetches the created artifact with the import headers.
				getResponse = restClient.performGet(repository, uri, requestHeaderAttributes);

				//Read response into a rdf model
				Model model = RRMModel.initialiseRRMModel();
				model.read(getResponse.getStream(), "RDF/XML-ABBREV");

				// Each resource with hasAttrDef is one attribute value of the artifact.
				ResIterator resIteraor = model.listResourcesWithProperty(RRMType.hasAttrDef);

				//Create hash list of statements
				Map<String, Statement> statements = new HashMap<String, Statement>();
				Map<String, Resource> resources = new HashMap<String, Resource>();
				
				while (resIteraor.hasNext()) {
					Resource resource = resIteraor.next();
					
					//Ensure all attribute properties are unique
					Statement attributeProperty = resource.getProperty(RRMType.hasAttrDef);
					String attributePropertyUri = attributeProperty.getObject().asResource().getURI();
					// The assertion fails if any attribute definition shows up twice on one
					// artifact.
					assertFalse(statements.keySet().contains(attributePropertyUri));
					
					// The value statement is kept per definition, and the definition resource is
					// kept alongside it.
					statements.put(attributePropertyUri, resource.getProperty(RDF.value));
					resources.put(attributePropertyUri, attributeProperty.getObject().asResource());
				}

				// The creator, created, contributor and modified system attributes must be set by
				// the import itself, since the CSV gives none of them.
				assertTrue(statements.keySet().contains(creator));
				assertTrue(statements.keySet().contains(created));
				assertTrue(statements.keySet().contains(contributor));
				assertTrue(statements.keySet().contains(modified));

				assertTrue(statements.keySet().contains(identifier));
				assertTrue(statements.keySet().contains(primaryText));
			
				// The total of twelve distinct attribute values per artifact is a fixed
				// expectation.
				assertEquals(12, statements.size());
				
			}
		}

		// We generate three live items!
		assertEquals(3, depth);
	}

	/**
	 * Exports an empty view of a new type to get a CSV header in the server's own column order. It
	 * inserts three data rows after that header, imports the result and checks the system
	 * attributes of each created artifact.
	 */
	public void testExportThenImport() throws Exception {

		String folderUrl = createFolder(null);
		String prefix = System.currentTimeMillis() + "-";
		String objectTypeName = prefix + "CsvTestObjectType";

			TestProjectTypeSystem pts = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(), getCurrentConfiguration());

			// getExportedViewBytes creates a new type with no artifacts, so the bytes hold only
			// the header row.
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

			// Each inserted row supplies eight values separated by '@', the same count as the
			// header columns that testExportViewWithZeroArtifacts asserts for this export. Values
			// are matched to columns by position.
			String csvString = new String(csv);

			// Each insert goes to index 1, right after the header, so earlier inserts move down
			// one place; the rows are identical, so the final order does not matter.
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
			// On a failed commit, the status text and the whole body are printed; a Scanner with
			// the delimiter "\\A" returns the entire stream as one token.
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
			// Same fixed change-set path as the other import tests.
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
						// The assertion fails if any attribute definition appears twice on one
						// created artifact.
						assertFalse(statements.keySet().contains(attributePropertyUri));
						
						statements.put(attributePropertyUri, resource.getProperty(RDF.value));
						resources.put(attributePropertyUri, attributeProperty.getObject().asResource());
					}
				
					// The four Dublin Core system attributes plus identifier and primary text must
					// be present, though the inserted rows supplied only some of them.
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
	 * Inserts a line into CSV text at a given row index. For "h\r\na\r\nb" with position 1 and
	 * line "n", the rows become h, n, a, b and the result is "h\r\nn\r\na\r\nb". String.split
	 * drops trailing empty strings, so a terminator after the last row of the input is not kept,
	 * and the result never ends with "\r\n". A position beyond the row count makes List.add throw
	 * IndexOutOfBoundsException.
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
		
		// Every row, including the last, is followed by "\r\n" here; the replace below then
		// removes the final terminator.
		StringBuilder builder = new StringBuilder();

		// Add all the artifacts to the builder
		for (String artifact : artifactsList){
			
			builder.append(artifact);
			builder.append("\r\n");
		}
		
		// Remove the last \r\n
		builder.replace(builder.lastIndexOf("\r\n"), builder.lastIndexOf("\r\n") + 3, "");

		// The returned text uses "\r\n" between rows, the separator the import tests use.
		return builder.toString();
	}

	/**
	 * Exports a view of a type that has no artifacts and expects a header of eight columns and no
	 * data rows.
	 */
	public void testExportViewWithZeroArtifacts() throws Exception {
		String prefix = System.currentTimeMillis() + "-";
		String objectTypeName = prefix + "CsvTestObjectType";

			byte[] csv = getExportedViewBytes(objectTypeName);

			// This parser is given a double quote as the text delimiter, while the export request
			// asked for a single quote. The header and an empty body carry no quoted fields for
			// the choice to affect.
			CsvStreamParser csvStreamParser = new CsvStreamParser(new ByteArrayInputStream(csv), CharSet.Utf8, '@', '"');
			Record headerRecord = csvStreamParser.nextRecord();

			Record record = csvStreamParser.nextRecord();
			int magnitude = 0;
			while (record != null) {
				record = csvStreamParser.nextRecord();
				magnitude++;
			}

			assertEquals(8, headerRecord.size());

			assertEquals(0, magnitude);
			
	}

	/**
	 * Creates a new type from ImportServiceTest.SIMPLE_TYPESYSTEM with no artifacts. It builds a
	 * view with one column per attribute plus the primary text, identifier and artifact format
	 * columns, and stores that view on the server. It then exports the stored definition as CSV
	 * with '@' and a single quote, and returns the raw reply bytes once the content type has been
	 * checked.
	 */
	private byte[] getExportedViewBytes(String objectTypeName) throws Exception {
		
		GridViewState state = new GridViewState();

		TestProjectTypeSystem pts = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(), getCurrentConfiguration());

		// createSimpleObjectType returns the new type's URL, used for the GET, the query and the
		// column list.
		String objectTypeUrl = createSimpleObjectType(pts, objectTypeName, ImportServiceTest.SIMPLE_TYPESYSTEM, "zu");
		think();
		
		Map<String, String> requestHeaderAttributes = newRequestHeaderAttributes();
		RestResponse rr = client.performGet(repository, objectTypeUrl, requestHeaderAttributes);

		//Read response into a rdf model
		Model objectTypeModel = RRMModel.initialiseRRMModel();
		// The type's own URL is the base URI for reading its RDF.
		objectTypeModel.read(rr.getStream(), objectTypeUrl);
		objectTypeModel.getWriter().write(objectTypeModel, System.out, "RDF/XML-ABBREV");

		// Each resource with hasAttribute is a type; each hasAttribute object becomes an attribute
		// column of type "a" with width 50.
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

		// Three fixed columns are added after the attributes, in this order: primary text,
		// identifier and artifact format.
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

		// postView stores the view and returns its location; the export below sends the stored
		// definition fetched back from there, not the locally serialized text.
		String gridViewContentsUrl = postView(HttpContentTypes.RdfXml.getMimeType(), gridView.toRdfXml());

		RestMethodObject meth = new RestMethodObject(this.getCurrentConfiguration());
		// The private request-type header goes on the view GET, as it does on the POST in
		// postView.
		meth.getRequestHeaderAttributes().put("DoorsRP-Request-Type", "private");
		meth.setResourceContext(getProject());
		RestResponse response = ViewServiceClient.get(repository, meth, HttpContentTypes.RdfXml.getMimeType(), gridViewContentsUrl);
		InputStream RDFStream = response.getStream();
		// The fetched view definition text goes directly into the viewDefinition form field.
		String viewDefinitionString = StreamUtil.inputStreamToString(RDFStream);

		String uri = repository.getUrlString() + "export";

		// Stick these forms back to the servlet
		Map<String, String> parameters = new HashMap<String, String>();
		// No resourceContext form field is sent; the project is named only by the owning-context
		// header below.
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

		// The content type is checked before the bytes are handed back, so callers get only CSV
		// replies.
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", type);
		return StreamUtil.toBytes(responseForm.getStream());
	}

	/**
	 * posts a view to the view service and returns the location of the
	 * created resource
	 */
	public String postView(String contentType, String view) throws Exception {
		// Posts the view in the given content type with the private request-type header and
		// project context. It asserts the service answered 201 and queues the returned Location
		// for deletion before returning it.
		RestMethodObject meth = new RestMethodObject(this.getCurrentConfiguration());
		meth.setResourceContext(getProject());
		meth.getRequestHeaderAttributes().put("DoorsRP-Request-Type", "private");
		ViewServiceClient.post(repository, meth, contentType, view);
		assertEquals(201, meth.getResponseCode());
		String location = (String) meth.getResponseHeaderAttributes().get("Location");
		this.trackAndDelete.add(location);
		return location;
	}
	/**
	 * Imports two rows whose fields are double-quoted and padded with spaces, then exports the
	 * type with '@' and a single quote. It checks that exactly two data rows come back.
	 */
	public void testContentEscaping() throws Exception {
		String owningContext = getProject();
		TestProjectTypeSystem projectProperties = ProjectTypeSystemBuilder
				.buildProjectTypeSystem(repository, owningContext,
						getCurrentConfiguration());

		String folderLocation = createFolder(null);

		String stamp = Long.toString(System.currentTimeMillis()) + '-';
		String objectTypeId = stamp + "CsvTestObjectType";
		// The type is built from ImportServiceTest.SIMPLE_TYPESYSTEM; the import header below
		// names only primary text, artifact type and StringColumn1.
		String objectTypeUrl = createSimpleObjectType(projectProperties,
				objectTypeId, ImportServiceTest.SIMPLE_TYPESYSTEM, "zu");
		// Fixed pause between creating the type and importing into it.
		Thread.sleep(2000);

		// import with the simple csv type
		Map<String, String> requestHeaderAttributes = newRequestHeaderAttributes();
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", getProject());

		Map<String, String> keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("folderLocationUrl", folderLocation);
		keyValuePairs.put("delimiter", ",");
		// The import reads ',' between fields and '"' around quoted text.
		keyValuePairs.put("textDelimiter", "\"");
		keyValuePairs.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

		String attachmentName = "dataStream";

		// Fields follow each comma after a space, and the unquoted type name is padded on both
		// sides, so the import has to trim unquoted values to resolve the type.
		String csvAttachment = 
			"Primary Text, Artifact Type, StringColumn1\r\n" +
			"\"some text\", " + objectTypeId + " , \"some string\"\r\n" +
			"\"some text\", " + objectTypeId + " , \"some string\"\r\n";

		RestResponse restResponse = makeHttpPostRequestWithAttachement(importUrl,
				keyValuePairs, requestHeaderAttributes, attachmentName,
				csvAttachment.getBytes());

		assertEquals(200, restResponse
				.getResponseCode());

		// The upload's location is committed in a second form post carrying importedDataSet and
		// the import format.
		String importedDataSetUrl = getLocation(restResponse);

		keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("importedDataSet", importedDataSetUrl);
		keyValuePairs.put("importFormat", HttpContentTypes.TextCsv.getMimeType());

		restResponse = client.performFormPost(repository, importUrl, keyValuePairs,
				requestHeaderAttributes);

		assertEquals(200, restResponse
				.getResponseCode());

		// The commit reply is read into a string once, and the created resource URLs are taken
		// from it.
		String rxnReport = new String(StreamUtil.toBytes(restResponse.getStream()));

		List<String> createdResourceUrls = getResourceUrls(rxnReport);

		ContainedResources containedResources = FolderServiceClient
				.getContainedResources(folderLocation, repository,
						new RestMethodObject(getCurrentConfiguration()));

		// Every created artifact must be in the import folder, checked through its resources URL,
		// and is queued for deletion.
		for (String createdResourceUrl : createdResourceUrls) {
			String id = createdResourceUrl
			.substring(createdResourceUrl.lastIndexOf('/') + 1);

			String lrapiUrl = repository.getResourcesUrl() + "/"
			+ id;

			assertTrue(containedResources.containsResource(lrapiUrl));

			trackAndDelete.add(createdResourceUrl);
		}

		Thread.sleep(2000);

		// This local client hides the inherited field for the rest of the method.
		RRCRestClient client = new RRCRestClient();

		requestHeaderAttributes = newRequestHeaderAttributes();

		restResponse = client.performGet(repository, objectTypeUrl,
				requestHeaderAttributes);

		Model model = RRMModel.initialiseRRMModel();

		model.read(restResponse.getStream(), objectTypeUrl);

		// The export columns are the type's hasAttribute objects plus the well-known primary text,
		// creator and artifact format definitions.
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

		// getWellKnownDefinitionUrl returns the well-known definition as a Resource, and its URI
		// is added as a column.
		Resource primaryTextUrl = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.PrimaryText);

		attributes.add(primaryTextUrl.getURI());

		Resource creatorUrl = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.Creator);

		attributes.add(creatorUrl.getURI());

		Resource artifactFormatUrl = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.ArtifactFormat);

		attributes.add(artifactFormatUrl.getURI());

		GridViewState state = new GridViewState();

		Params params = state.getParams();

		// The query has no order clause; only the number of rows is checked.
		String query = "select R1\n" +
				"where\n" +
				"R1 is <" + objectTypeUrl + ">\n";

		GridView gridView = buildGridView(state, query, null);

		// The columns go in through setExportOptions rather than setClientData.
		gridView.setExportOptions(attributes.toArray(new String[0]));
		gridView.addParams(params);

		byte[] testDefinition = gridView.toRdfXml().getBytes();

		String exportUrl = repository.getUrlString() + "export";

		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("delimiter", "@");
		postParameters.put("textDelimiter", "'");
		postParameters.put("exportFormat", "text/csv");
		postParameters.put("viewDefinition", new String(testDefinition));

		// The owning-context header is added to the same headers map used for the type GET.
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

		// the first record is the header
		CsvStreamParser.Record record = delimitedTextParser.nextRecord();

		// The first nextRecord result is the header; counting starts from the second.
		record = delimitedTextParser.nextRecord();

		int count = 0;
		while (record != null) {
			record = delimitedTextParser.nextRecord();
			count++;
		}

		// Two imported rows must give two exported rows.
		assertEquals(2, count);
	}

	/**
	 * Exports four explicitly listed artifacts with a column list that names two attributes twice.
	 * It checks that each row's Artifact Type is the new type and that all four artifacts are in
	 * their folder.
	 */
	public void testArtifactsExport() throws Exception {
		String owningContext = getProject();
		TestProjectTypeSystem projectProperties = ProjectTypeSystemBuilder
				.buildProjectTypeSystem(repository, owningContext,
						getCurrentConfiguration());

		String folderLocation = createFolder(null);

		String stamp = Long.toString(System.currentTimeMillis()) + '-';
		// Two extra slots hold an enumeration and a plain specialised string attribute appended
		// after the MIXED_TYPESYSTEM entries.
		ServerTestCase.AttributeTypeValueObject attributeTypeValues[] = new ServerTestCase.AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length + 2];

		int count = 0;

		for (ServerTestCase.AttributeTypeValueObject attributeTypeValue : ImportServiceTest.MIXED_TYPESYSTEM) {
			attributeTypeValue.title = stamp + '-' + attributeTypeValue.title;

			attributeTypeValues[count] = attributeTypeValue;

			count++;
		}

		// add in an enum type too
		attributeTypeValues[count] = new ServerTestCase.EnumAttributeTypeValueObject();
		attributeTypeValues[count].title = stamp + "EnumColumn1";
		// rangeType is set to the plain name "String" here, where testMultiValueAttributes uses
		// the String type's URI.
		attributeTypeValues[count].rangeType = "String";
		((ServerTestCase.SpecialisedAttributeTypeValueObject)attributeTypeValues[count]).valueType = RRMType.WellKnownAttributeType.String.getResource();
		((ServerTestCase.EnumAttributeTypeValueObject)attributeTypeValues[count]).values = new String[][] { { "1", "app", "apples" },
				{ "2", "pea", "pears" }, { "3", "ora", "oranges" } };

		count++;
		// The second extra attribute is a specialised string attribute with no enumeration
		// literals.
		attributeTypeValues[count] = new ServerTestCase.SpecialisedAttributeTypeValueObject();
		attributeTypeValues[count].title = stamp + "SpecialColumn1";
		attributeTypeValues[count].rangeType = "String";
		((ServerTestCase.SpecialisedAttributeTypeValueObject)attributeTypeValues[count]).valueType = RRMType.WellKnownAttributeType.String.getResource();

		String objectTypeTitle= stamp + "CsvTestObjectType";
		String objectTypeUrl = createSimpleObjectType(projectProperties,
				objectTypeTitle, attributeTypeValues, "zu");
		Thread.sleep(4000);

		// Only the fifth cell of each row is set; the fourth row's empty string gives that
		// artifact no value for it.
		String[][] someValues = new String[][] {
			{ null, null, null, null, "pears", null },	
			{ null, null, null, null, "oranges", null },	
			{ null, null, null, null, "oranges", null },	
			{ null, null, null, null, "", null },	
		};

		// set up 4 objects with some enums + special columns
		String[][] someObjects = createSomeRequirements(folderLocation, objectTypeTitle, attributeTypeValues, someValues);

		// Fixed pause between creating the artifacts and reading the type back.
		Thread.sleep(2000);

		RRCRestClient client = new RRCRestClient();

		Map<String, String> requestHeaderAttributes = newRequestHeaderAttributes();

		// The type is read back so the column list uses the server's attribute definition URLs.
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
		// Entries 1 and 2 of the column list are appended a second time, so the view names two
		// columns twice; the export must still return one row per listed artifact.
		attributes.add(attributes.get(2));

		GridViewState state = new GridViewState();

		Params params = state.getParams();

		// The view has an empty query; the rows come from the artifact URL list passed to
		// setExportOptions.
		GridView gridView = buildGridView(state, "", null);

		List<String> artifactIds = new ArrayList<String>(someObjects.length);

		// Each artifact URL is rebuilt from the repository URL, "resources/" and the last path
		// segment of the created resource URL.
		for (String[] someObject : someObjects) {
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

		// The owning-context header stands in for a resourceContext form field in this request.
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
			// Fields are matched to header titles by position, and only the Artifact Type column
			// is asserted.
			for (IField field : record) {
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

		// The created artifacts must all be in the import folder, checked through the resources
		// URL.
		ContainedResources containedResources = FolderServiceClient
				.getContainedResources(folderLocation, repository,
						new RestMethodObject(getCurrentConfiguration()));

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

	/**
	 * Spreadsheet (xlsx) counterpart of testArtifactsExport. It exports the same four listed
	 * artifacts and reads the first worksheet with Aspose Cells, checking the header row, the
	 * metadata labels in the first column of rows 6 to 9 and the Artifact Type cells.
	 */
	public void testArtifactsExportforXLSX() throws Exception {

    	String project = getProject();	
    	// valid records the outcome of the header-row check made in the scan below.
    	Boolean valid = false;
    	TestProjectTypeSystem tps = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository,project,getCurrentConfiguration());
        Integer count = 0;

        String folderLocation = createFolder( null );

        String baseWord = System.currentTimeMillis() +"-";

        ServerTestCase.AttributeTypeValueObject [] attrs = new ServerTestCase.AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length + 2];
        int x = 0;
        for( ServerTestCase.AttributeTypeValueObject base : ImportServiceTest.MIXED_TYPESYSTEM){
           base.title =baseWord+ "-" + base.title;
           attrs[x++] = base;
        }
        attrs[x] = new ServerTestCase.EnumAttributeTypeValueObject();
        attrs[x].title = baseWord+"EnumColumn1";
        attrs[x].rangeType = "String";
        ((ServerTestCase.SpecialisedAttributeTypeValueObject)attrs[x]).valueType = RRMType.WellKnownAttributeType.String.getResource();
        ((ServerTestCase.EnumAttributeTypeValueObject)attrs[x]).values =new String[][]{ {"1","app","apples"}, {"2","pea","pears"},{"3","ora","oranges"}};
        
        x++;
        attrs[x] = new ServerTestCase.SpecialisedAttributeTypeValueObject();
        attrs[x].title = baseWord+"SpecialColumn1";
        attrs[x].rangeType = "String";
        ((ServerTestCase.SpecialisedAttributeTypeValueObject)attrs[x]).valueType = RRMType.WellKnownAttributeType.String.getResource();
        
        String objectTypeName = baseWord + "CsvTestObjectType";
        String objectTypeUrl = createSimpleObjectType( tps, objectTypeName, attrs, "zu" );
        Thread.sleep(4000);

        // add some requirements
        int y = 6;
        // Four rows of six null cells, with the fifth cell set as in testArtifactsExport.
        String[][] vals = new String[][]{ new String[y], new String[y],new String[y],new String[y]};
        vals[0][4] = "pears";
        vals[1][4] = "oranges";
        vals[2][4] = "oranges";
        vals[3][4] = "";
        String[][] ids = createSomeRequirements( folderLocation, objectTypeName, attrs, vals);
        Thread.sleep(2000);

        ///////////// SERVER get object type details
        RRCRestClient repo = new RRCRestClient();
        Map<String,String> headers = newRequestHeaderAttributes();
        RestResponse ot = repo.performGet(repository, objectTypeUrl, headers);
        Model m = RRMModel.initialiseRRMModel();
        m.read( ot.getStream(), objectTypeUrl);
        m.getWriter().write(m, System.out, "RDF/XML-ABBREV");
        ResIterator iter = m.listResourcesWithProperty(RRMType.hasAttribute);
        List<String> blobVal = new ArrayList<String>();
        while( iter.hasNext() ){
            Resource res = iter.next();
            StmtIterator it = res.listProperties(RRMType.hasAttribute);
            while( it.hasNext() ){
                Statement sss = it.next();
                blobVal.add( ((Resource)sss.getObject()).getURI() );
            }
        }
        Resource atrp = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.PrimaryText);
        blobVal.add(atrp.getURI());

        Resource atrart = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.ArtifactFormat);
        blobVal.add(atrart.getURI());
        // As in testArtifactsExport, entries 1 and 2 of the column list are appended again.
        blobVal.add(blobVal.get(1));
        blobVal.add(blobVal.get(2));


        // build the grid view with the export columns and artifacts
        GridViewState s = new GridViewState();
        Params params = s.getParams();
        GridView v = buildGridView(s,"",null);
        List<String> aids = new ArrayList<String>();
        for( String[] exids : ids ){
            String id = exids[exids.length-1];
            id = id.substring(id.lastIndexOf('/')+1);
            String url = repository.getUrlString()+"resources/"+id;
            aids.add(url);
        }
        // setExportOptions carries both the column URIs and the explicit artifact URLs.
        v.setExportOptions(blobVal.toArray(new String[0]),aids.toArray(new String[0]));
        v.addParams(params);

        ///////////// SERVER form POST to the export service
    	byte[] bytes = v.toRdfXml().getBytes();

        String exportUri = repository.getUrlString() + "export";
        headers = newRequestHeaderAttributes();
        Map<String, String> formData = new HashMap<String, String>();
        formData.put("delimiter", ",");
        formData.put("textDelimiter","'");
        // The xlsx MIME type is given as a literal here; the reply must carry
        // HttpContentTypes.MSExcelX's type with a UTF-8 charset.
        formData.put("exportFormat","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        formData.put("viewDefinition", new String(bytes));
        // The owning-context header names the project; no resourceContext form field is sent.
        headers.put("net.galbenia.jfs.owning-context", getProject());
        RestResponse rr = repo.performMultipartFormPost(repository, exportUri, formData, headers);

        String responseContType = rr.getResponseHeaders().get( "Content-Type");
        assertEquals(HttpContentTypes.MSExcelX.getMimeType() + ";charset=UTF-8", responseContType);

        StreamUtil.toBytes(rr.getStream());
        
        try {                
        	// The workbook is read with Aspose Cells, and only the first worksheet is examined.
        	Workbook workbook = new Workbook(rr.getStream());
            Worksheet worksheet = workbook.getWorksheets().get(0);            
            Cells cells =  worksheet.getCells(); 
            Cell cell =null;
            String cellvalue=null;   
            // A fixed 10 by 10 block of cells is scanned from the top-left corner.
            for(int i=0;i<10;i++){                	
                for(int j=0;j<10;j++){                
                    cell = cells.get(i, j);
                    System.out.println("Cell[i,j]="+i+j +"->"+cell.getValue());
                    if(cell.getValue()!=null){
                        cellvalue = cell.getValue().toString();
                    }
                    // Row 0 is the header. A cell passes when it contains any of the expected
                    // column titles or the prefixed attribute titles.
                    if(i==0){ // Check header row
                        if(!cellvalue.contains(baseWord+"-FloatColumn1")&& !cellvalue.contains(baseWord+"-StringColumn1")&&!cellvalue.contains(baseWord+"EnumColumn1")&&!cellvalue.contains(baseWord+"BooleanColumn1")  && !cellvalue.contains(baseWord+"SpecialColumn1")  &&
                                !cellvalue.contains("Primary Text") && !cellvalue.contains(baseWord+"-IntegerColumn1") && !cellvalue.contains("Artifact Format") && !cellvalue.contains("Artifact Type")&&!cellvalue.contains("id")                                  
                                ){
                            valid = false;
                        }else{
                            valid= true;
                        }
                    }else if(i==6&&j==0){ // Check metadata row
                        // Rows 6 to 9 of the first column must hold, in order, the METADATA label,
                        // the exported artifact IDs, the project area and the configuration. This
                        // places the metadata block after the header and four data rows.
                        assertTrue(cell.getValue().toString().contains("METADATA"));
                    }else if(i==7&&j==0){
                        assertTrue(cell.getValue().toString().contains("Exported Artifact IDs="));
                    }else if(i==8&&j==0){
                        assertTrue(cell.getValue().toString().contains("Export Project Area="));
                    }else if(i==9&&j==0){
                        assertTrue(cell.getValue().toString().contains("Export Configuration="));
                    }else if(cells.get(0, j).getValue().toString().contains("Artifact Type")){
                        // Any non-empty cell under a header containing "Artifact Type" must hold
                        // the type title. Four such cells are expected, one per exported artifact.
                        if(cell.getValue()!=null){
                            assertEquals(objectTypeName, cell.getValue().toString());
                            count++;
                        }
                    }
                }
            }                               
        }catch(Exception ex){                
            ex.printStackTrace();
        }            
        assertTrue(valid);     
        assertEquals(new Integer(4),count);
    }
	
	/**
	 * Legacy xls counterpart of the xlsx test. It uses the same setup and scan, asks for
	 * "application/vnd.ms-excel" and expects HttpContentTypes.MSExcel's type with a UTF-8 charset.
	 */
	public void testArtifactsExportforXLS() throws Exception {

    	String project = getProject();	
    	Boolean valid = false;
    	TestProjectTypeSystem tps = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository,project,getCurrentConfiguration());
        Integer count = 0;

        String folderLocation = createFolder( null );

        String baseWord = System.currentTimeMillis() +"-";

        ServerTestCase.AttributeTypeValueObject [] attrs = new ServerTestCase.AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length + 2];
        int x = 0;
        for( ServerTestCase.AttributeTypeValueObject base : ImportServiceTest.MIXED_TYPESYSTEM){
           base.title =baseWord+ "-" + base.title;
           attrs[x++] = base;
        }
        attrs[x] = new ServerTestCase.EnumAttributeTypeValueObject();
        attrs[x].title = baseWord+"EnumColumn1";
        attrs[x].rangeType = "String";
        ((ServerTestCase.SpecialisedAttributeTypeValueObject)attrs[x]).valueType = RRMType.WellKnownAttributeType.String.getResource();
        ((ServerTestCase.EnumAttributeTypeValueObject)attrs[x]).values =new String[][]{ {"1","app","apples"}, {"2","pea","pears"},{"3","ora","oranges"}};
        
        x++;
        attrs[x] = new ServerTestCase.SpecialisedAttributeTypeValueObject();
        attrs[x].title = baseWord+"SpecialColumn1";
        attrs[x].rangeType = "String";
        ((ServerTestCase.SpecialisedAttributeTypeValueObject)attrs[x]).valueType = RRMType.WellKnownAttributeType.String.getResource();
        
        String objectTypeName = baseWord + "CsvTestObjectType";
        String objectTypeUrl = createSimpleObjectType( tps, objectTypeName, attrs, "zu" );
        Thread.sleep(4000);

        // add some requirements
        int y = 6;
        String[][] vals = new String[][]{ new String[y], new String[y],new String[y],new String[y]};
        vals[0][4] = "pears";
        vals[1][4] = "oranges";
        vals[2][4] = "oranges";
        vals[3][4] = "";
        String[][] ids = createSomeRequirements( folderLocation, objectTypeName, attrs, vals);
        Thread.sleep(2000);

        ///////////// SERVER get object type details
        RRCRestClient repo = new RRCRestClient();
        Map<String,String> headers = newRequestHeaderAttributes();
        RestResponse ot = repo.performGet(repository, objectTypeUrl, headers);
        Model m = RRMModel.initialiseRRMModel();
        m.read( ot.getStream(), objectTypeUrl);
        m.getWriter().write(m, System.out, "RDF/XML-ABBREV");
        ResIterator iter = m.listResourcesWithProperty(RRMType.hasAttribute);
        List<String> blobVal = new ArrayList<String>();
        while( iter.hasNext() ){
            Resource res = iter.next();
            StmtIterator it = res.listProperties(RRMType.hasAttribute);
            while( it.hasNext() ){
                Statement sss = it.next();
                blobVal.add( ((Resource)sss.getObject()).getURI() );
            }
        }
        Resource atrp = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.PrimaryText);
        blobVal.add(atrp.getURI());

        Resource atrart = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.ArtifactFormat);
        blobVal.add(atrart.getURI());
        blobVal.add(blobVal.get(1));
        blobVal.add(blobVal.get(2));


        // build the grid view with the export columns and artifacts
        GridViewState s = new GridViewState();
        Params params = s.getParams();
        GridView v = buildGridView(s,"",null);
        List<String> aids = new ArrayList<String>();
        for( String[] exids : ids ){
            String id = exids[exids.length-1];
            id = id.substring(id.lastIndexOf('/')+1);
            String url = repository.getUrlString()+"resources/"+id;
            aids.add(url);
        }
        v.setExportOptions(blobVal.toArray(new String[0]),aids.toArray(new String[0]));
        v.addParams(params);

        ///////////// SERVER form POST to the export service
    	byte[] bytes = v.toRdfXml().getBytes();

        String exportUri = repository.getUrlString() + "export";
        headers = newRequestHeaderAttributes();
        Map<String, String> formData = new HashMap<String, String>();
        formData.put("delimiter", ",");
        formData.put("textDelimiter","'");
        // The xls MIME type is given as a literal.
        formData.put("exportFormat","application/vnd.ms-excel");
        formData.put("viewDefinition", new String(bytes));
        headers.put("net.galbenia.jfs.owning-context", getProject());
        RestResponse rr = repo.performMultipartFormPost(repository, exportUri, formData, headers);

        String responseContType = rr.getResponseHeaders().get( "Content-Type");
        assertEquals(HttpContentTypes.MSExcel.getMimeType() + ";charset=UTF-8", responseContType);

        StreamUtil.toBytes(rr.getStream());
        
        try {                
        	// Aspose Cells reads the xls reply the same way it reads the xlsx one.
        	Workbook workbook = new Workbook(rr.getStream());
            Worksheet worksheet = workbook.getWorksheets().get(0);            
            Cells cells =  worksheet.getCells(); 
            Cell cell =null;
            String cellvalue=null;   
            for(int i=0;i<10;i++){                	
                for(int j=0;j<10;j++){                
                    cell = cells.get(i, j);
                    System.out.println("Cell[i,j]="+i+j +"->"+cell.getValue());
                    if(cell.getValue()!=null){
                        cellvalue = cell.getValue().toString();
                    }
                    if(i==0){ // Check header row
                        if(!cellvalue.contains(baseWord+"--FloatColumn1")&& !cellvalue.contains(baseWord+"--StringColumn1")&&!cellvalue.contains(baseWord+"-EnumColumn1")&&!cellvalue.contains(baseWord+"--BooleanColumn1")  && !cellvalue.contains(baseWord+"--SpecialColumn1")  &&
                                !cellvalue.contains("Primary Text") && !cellvalue.contains(baseWord+"--IntegerColumn1") && !cellvalue.contains("Artifact Format") && !cellvalue.contains("Artifact Type")&&!cellvalue.contains("id")                                  
                                ){
                            valid = false;
                        }else{
                            valid= true;
                        }
                    }else if(i==6&&j==0){ // Check metadata row
                        assertTrue(cell.getValue().toString().contains("METADATA"));
                    }else if(i==7&&j==0){
                        assertTrue(cell.getValue().toString().contains("Exported Artifact IDs="));
                    }else if(i==8&&j==0){
                        assertTrue(cell.getValue().toString().contains("Export Project Area="));
                    }else if(i==9&&j==0){
                        assertTrue(cell.getValue().toString().contains("Export Configuration="));
                    }else if(cells.get(0, j).getValue().toString().contains("Artifact Type")){
                        if(cell.getValue()!=null){
                            assertEquals(objectTypeName, cell.getValue().toString());
                            count++;
                        }
                    }
                }
            }                               
        }catch(Exception ex){                
            ex.printStackTrace();
        }            
        assertTrue(valid);     
        assertEquals(new Integer(4),count);
        
        // This test deletes the project it used once its assertions have passed.
        deleteProject(getProject());
    }

    
    /**
     * Test that artifacts can be exported to CSV with RDF attribute columns
     * 
     * @throws Exception
     */
    public void testArtifactsExportWithRdfColumns() throws Exception {
        // build a type system, client will then build view to export
        String owningContext = getProject();

        // Exports four listed artifacts using client-data columns of type "a", taken from the
        // type's attributes plus the artifact format and modified-on definitions. It checks
        // Artifact Type on every row and folder membership.
        TestProjectTypeSystem tps = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, owningContext, getCurrentConfiguration());
        String folder = createFolder(null);

        // longer string to distinguish each script run
        String additionalCharacters = String.valueOf(System.currentTimeMillis()) + "-";

        // create full complicated type system
        ServerTestCase.AttributeTypeValueObject[] valueObjects = new ServerTestCase.AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length + 2];
        int j = 0;
        for (ServerTestCase.AttributeTypeValueObject a : ImportServiceTest.MIXED_TYPESYSTEM) {
            a.title = additionalCharacters + "-" + a.title;
            valueObjects[j] = a;
            j++;
        }

        // add new type to as range type, one of enum and one of extension type
        valueObjects[j] = new ServerTestCase.EnumAttributeTypeValueObject();
        valueObjects[j].title = additionalCharacters + "EnumColumn1";
        valueObjects[j].rangeType = "String";
        ((ServerTestCase.SpecialisedAttributeTypeValueObject) valueObjects[j]).valueType = RRMType.WellKnownAttributeType.String.getResource();
        ((ServerTestCase.EnumAttributeTypeValueObject) valueObjects[j]).values = new String[][]{
                new String[]{"1", "app", "apples"},
                new String[]{"2", "pea", "pears"},
                new String[]{"3", "ora", "oranges"}};

        j++;
        valueObjects[j] = new ServerTestCase.SpecialisedAttributeTypeValueObject();
        valueObjects[j].title = additionalCharacters + "SpecialColumn1";
        valueObjects[j].rangeType = "String";
        ((ServerTestCase.SpecialisedAttributeTypeValueObject) valueObjects[j]).valueType = RRMType.WellKnownAttributeType.String.getResource();

        String testTitle = additionalCharacters + "CsvTestObjectType";
        String objectTypeURI = createSimpleObjectType(tps, testTitle, valueObjects, "zu");
        // Fixed four-second pause after creating the type.
        Thread.sleep(4 * 1000);

        // create some artifacts
        String[][] attributeValuesForTypeSystem = new String[4][];
     // set values to change artifacts a bit, just change one to ensure it works
        attributeValuesForTypeSystem[0] = new String[6];
        // Only the fifth cell of each six-cell row is set; the fourth row uses "apples" instead of
        // an empty value.
        attributeValuesForTypeSystem[0][4] = "pears";
        attributeValuesForTypeSystem[1] = new String[6];
        attributeValuesForTypeSystem[1][4] =  "oranges";
        attributeValuesForTypeSystem[2] = new String[6];
        attributeValuesForTypeSystem[2][4] = "oranges";
        attributeValuesForTypeSystem[3] = new String[6];
        attributeValuesForTypeSystem[3][4] = "apples";
     

        // create them in the type
        String[][] listOfResources = createSomeRequirements(folder, testTitle, valueObjects, attributeValuesForTypeSystem);
        Thread.sleep(2 * 1000);

        // set up some classes
        RRCRestClient client = new RRCRestClient();
        // A fresh client and headers are used to read the type and, later, to post the export.
        Map<String, String> headerAttrs = newRequestHeaderAttributes();
        // read type definition in to get attribute
        RestResponse response = client.performGet(repository, objectTypeURI, headerAttrs);
        Model model = RRMModel.initialiseRRMModel();
        model.read(response.getStream(), objectTypeURI);
        model.getWriter().write(model, System.out, "RDF/XML-ABBREV");
        // get all attributes
        ResIterator att = model.listResourcesWithProperty(RRMType.hasAttribute);

        List<String> columns = new ArrayList<String>();
        List<String> widths = new ArrayList<String>();
        List<String> types = new ArrayList<String>();

        // add the specific columns

        while (att.hasNext()) {
            Resource res = (Resource) att.next();

            StmtIterator attDefn = res.listProperties(RRMType.hasAttribute);
            while (attDefn.hasNext()) {
                Statement stmt = (Statement) attDefn.next();
                columns.add(((Resource) stmt.getObject()).getURI());
                widths.add("50");
                types.add("a");
            }
        }
        // add some 'well known' resources
        Resource resDef = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.ArtifactFormat);
        // The artifact format and modified-on definitions come from getWellKnownDefinitionUrl and
        // are added as "a" columns, like the type's own attributes.
        columns.add(resDef.getURI());
        widths.add("50");
        types.add("a");
        resDef = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.ModifiedOn);
        columns.add(resDef.getURI());
        widths.add("50");
        types.add("a");

        // use 'real' api to build
        GridViewState state = new GridViewState();
        Params parms = state.getParams();
        // The view has an empty query; the artifacts come from the export options and the columns
        // from the client data.
        GridView view = buildGridView(state, "", null);

        // Need the artifacts too, using the created resources
        List<String> artifactUrls = new ArrayList<String>();
        // The last element of each created row is the resource URL. Its last path segment is
        // appended to the repository's "resources/" URL.
        for (String[] artifact : listOfResources) {
            // pick last one as it is the resource
            String filename = artifact[artifact.length - 1].substring(artifact[artifact.length - 1].lastIndexOf('/') + 1);
            String resourceUrl = repository.getUrlString() + "resources/" + filename;
            artifactUrls.add(resourceUrl);
        }

        // setExportOptions gets an empty column array, so the columns here come only from the
        // client data set on the next line.
        view.setExportOptions(new String[0], artifactUrls.toArray(new String[0]));
        view.setClientData(columns.toArray(new String[0]), types.toArray(new String[0]), widths.toArray(new String[0]));
        // add params for sorting of paging
        view.addParams(parms);
        byte[] data = view.toRdfXml().getBytes();

        // build post and submit
        String url = repository.getUrlString() + "export";
        headerAttrs = newRequestHeaderAttributes();
        Map<String, String> actionParams = new HashMap<String, String>();
        actionParams.put("delimiter", "@");
        actionParams.put("textDelimiter", "'");
        actionParams.put("exportFormat", "text/csv");
        actionParams.put("viewDefinition", new String(data));
        headerAttrs.put("net.galbenia.jfs.owning-context", getProject());
        RestResponse r = client.performMultipartFormPost(repository, url, actionParams, headerAttrs);

        String contentType = (String) r.getResponseHeaders().get("Content-Type");
        assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);
        byte[] csv = StreamUtil.toBytes(r.getStream());

        // pull it apart to check it was done correctly
        System.out.println("-->" + new String(csv) + "<--");

        CsvStreamParser parser = new CsvStreamParser(new ByteArrayInputStream(csv), CharSet.Utf8, '@', '\'');
        // header line
        CsvStreamParser.Record headerRecord = parser.nextRecord();

        CsvStreamParser.Record record = parser.nextRecord();
        int rowCount = 0;
        while (record != null) {
            Iterator<IField> fields = record.iterator();
            int i = 0;
            while (fields.hasNext()) {
                IField field = fields.next();
                // ensure type for those rows where populated
                String title = headerRecord.getField(i).getValue(CharSet.Utf8);
                // The header index advances before the title checks, so a skipped column still
                // moves the position forward.
                i++;
                if (title.equals("Created On")) {
                    continue;
                }
                if (title.equals("Creator")) {
                    continue;
                }
                if (title.equals("Contributor")) {
                    continue;
                }
                if (title.equals("Modified On")) {
                    continue;
                }
                if (title.equals("Primary Text")) {
                    continue;
                }
                if (title.equals("Identifier")) {
                    continue;
                }

                // Only the Artifact Type column is asserted, and its value must equal the type
                // title.
                if (title.equals("Artifact Type")) {
                    assertEquals(testTitle, field.getValue(CharSet.Utf8));
                }
            }
            record = parser.nextRecord();
            rowCount++;
        }

        // should expect 4 + header rows
        assertEquals(4, rowCount);

        // now check in folder
        ContainedResources res = FolderServiceClient.getContainedResources(folder, repository, new RestMethodObject(getCurrentConfiguration()));
        // All four created artifacts must be in the folder, through their resources URL.
        int i;
        for (i = 0; i < listOfResources.length; i++) {
            String[] arts = listOfResources[i];
            // get resource url last one
            String urlNoConfig = arts[arts.length - 1];
            String resourceUrl = repository.getResourcesUrl() + "/" + urlNoConfig.substring(urlNoConfig.lastIndexOf('/') + 1);
            assertTrue(res.containsResource(resourceUrl));
        }
        assertEquals(4, i);
    }

    /**
     * 
     * Check export works when artifacts rather than configuration used
     * 
     * @throws Exception
     */
    public void testRdfArtifactsExportWithRdfColumns() throws Exception {
        // build a type system, client will then build view to export
        String owningContext = getProject();

        // Same as testArtifactsExportWithRdfColumns, except that the artifacts go in through
        // setArtifactsToExportOptions. Identifier and primary text are added as "s" columns after
        // the attribute columns.
        TestProjectTypeSystem tps = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, owningContext,
                getCurrentConfiguration());

                String folder = createFolder(null);

                // longer string to distinguish each script run
                String additionalCharacters = String.valueOf(System.currentTimeMillis()) + "-";

                // create full complicated type system
                ServerTestCase.AttributeTypeValueObject[] valueObjects = new ServerTestCase.AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length + 2];
                // add unique to each one

                int j = 0;
                for (ServerTestCase.AttributeTypeValueObject a : ImportServiceTest.MIXED_TYPESYSTEM) {
                    a.title = additionalCharacters + "-" + a.title;
                    valueObjects[j] = a;
                    j++;
                }

                // add new type to as range type, one of enum and one of extension type
                valueObjects[j] = new ServerTestCase.EnumAttributeTypeValueObject();
                valueObjects[j].title = additionalCharacters + "EnumColumn1";
                valueObjects[j].rangeType = "String";
                ((ServerTestCase.SpecialisedAttributeTypeValueObject) valueObjects[j]).valueType = RRMType.WellKnownAttributeType.String.getResource();
                ((ServerTestCase.EnumAttributeTypeValueObject) valueObjects[j]).values = new String[][] {
                        new String[] { "1", "app", "apples" }, new String[] { "2", "pea", "pears" },
                        new String[] { "3", "ora", "oranges" } };

                j++;
                valueObjects[j] = new ServerTestCase.SpecialisedAttributeTypeValueObject();
                valueObjects[j].title = additionalCharacters + "SpecialColumn1";
                valueObjects[j].rangeType = "String";
                ((ServerTestCase.SpecialisedAttributeTypeValueObject) valueObjects[j]).valueType = RRMType.WellKnownAttributeType.String.getResource();

                String testTitle = additionalCharacters + "CsvTestObjectType";
                String objectTypeURI = createSimpleObjectType(tps, testTitle, valueObjects, "zu");
                Thread.sleep(4 * 1000);

                // create some artifacts
                String[][] attributeValuesForTypeSystem = new String[4][];
             // set values to change artifacts a bit, just change one to ensure it works
                attributeValuesForTypeSystem[0] = new String[6];
                attributeValuesForTypeSystem[0][4] = "pears";
                attributeValuesForTypeSystem[1] = new String[6];
                attributeValuesForTypeSystem[1][4] =  "oranges";
                attributeValuesForTypeSystem[2] = new String[6];
                attributeValuesForTypeSystem[2][4] = "oranges";
                attributeValuesForTypeSystem[3] = new String[6];
                attributeValuesForTypeSystem[3][4] = "apples";

                // create them in the type
                String[][] listOfResources = createSomeRequirements(folder, testTitle, valueObjects, attributeValuesForTypeSystem);
                Thread.sleep(2 * 1000);

                // set up some classes
                RRCRestClient client = new RRCRestClient();
                Map<String, String> headerAttrs = newRequestHeaderAttributes();
                // read type definition in to get attribute
                RestResponse response = client.performGet(repository, objectTypeURI, headerAttrs);
                Model model = RRMModel.initialiseRRMModel();
                model.read(response.getStream(), objectTypeURI);
                model.getWriter().write(model, System.out, "RDF/XML-ABBREV");
                // get all attributes
                ResIterator att = model.listResourcesWithProperty(RRMType.hasAttribute);

                List<String> columns = new ArrayList<String>();
                List<String> widths = new ArrayList<String>();
                List<String> types = new ArrayList<String>();

                // add the specific columns

                while (att.hasNext()) {
                    Resource res = (Resource) att.next();

                    StmtIterator attDefn = res.listProperties(RRMType.hasAttribute);
                    while (attDefn.hasNext()) {
                        Statement stmt = (Statement) attDefn.next();
                        columns.add(((Resource) stmt.getObject()).getURI());
                        widths.add("50");
                        types.add("a");
                    }
                }
                // add some 'well known' resources
                columns.add(RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI());
                widths.add("50");
                types.add("s");

                // Primary text follows the identifier as the last client column.
                columns.add(RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getURI());
                widths.add("50");
                types.add("s");

                // use 'real' api to build
                GridViewState state = new GridViewState();
                Params parms = state.getParams();
                GridView view = buildGridView(state, "", null);

                // Need the artifacts too, using the created resources
                List<String> artifactUrls = new ArrayList<String>();
                for (String[] artifact : listOfResources) {
                    // pick last one as it is the resource
                    String filename = artifact[artifact.length - 1].substring(artifact[artifact.length - 1].lastIndexOf('/') + 1);
                    String resourceUrl = repository.getUrlString() + "resources/" + filename;
                    artifactUrls.add(resourceUrl);
                }

                view.setClientData(columns.toArray(new String[0]), types.toArray(new String[0]),
                        widths.toArray(new String[0]));
                // setArtifactsToExportOptions sets only the artifact list and leaves the columns
                // from setClientData in place.
                view.setArtifactsToExportOptions(artifactUrls.toArray(new String[0]));
                // add params for sorting of paging
                view.addParams(parms);
                byte[] data = view.toRdfXml().getBytes();

                // build post and submit
                String url = repository.getUrlString() + "export";
                headerAttrs = newRequestHeaderAttributes();
                Map<String, String> actionParams = new HashMap<String, String>();
                actionParams.put("delimiter", "@");
                actionParams.put("textDelimiter", "'");
                actionParams.put("exportFormat", "text/csv");
                actionParams.put("viewDefinition", new String(data));
                headerAttrs.put("net.galbenia.jfs.owning-context", getProject());
                RestResponse r = client.performMultipartFormPost(repository, url, actionParams, headerAttrs);

                String contentType = (String) r.getResponseHeaders().get("Content-Type");
                assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);
                byte[] csv = StreamUtil.toBytes(r.getStream());

                // pull it apart to check it was done correctly
                System.out.println("-->" + new String(csv) + "<--");

                CsvStreamParser parser = new CsvStreamParser(new ByteArrayInputStream(csv), CharSet.Utf8, '@', '\'');
                // header line
                CsvStreamParser.Record headerRecord = parser.nextRecord();

                CsvStreamParser.Record record = parser.nextRecord();
                int rowCount = 0;
                while (record != null) {
                    Iterator<IField> fields = record.iterator();
                    int i = 0;
                    while (fields.hasNext()) {
                        IField field = fields.next();
                        // ensure type for those rows where populated
                        String title = headerRecord.getField(i).getValue(CharSet.Utf8);
                        i++;
                        if (title.equals("Created On")) {
                            continue;
                        }
                        if (title.equals("Creator")) {
                            continue;
                        }
                        if (title.equals("Contributor")) {
                            continue;
                        }
                        if (title.equals("Modified On")) {
                            continue;
                        }
                        if (title.equals("Primary Text")) {
                            continue;
                        }
                        if (title.equals("Identifier")) {
                            continue;
                        }

                        // Every row's Artifact Type must equal the type title; the other listed
                        // columns are skipped by title.
                        if (title.equals("Artifact Type")) {
                            assertEquals(testTitle, field.getValue(CharSet.Utf8));
                        }
                    }
                    record = parser.nextRecord();
                    rowCount++;
                }

                // should expect 4 + header rows
                assertEquals(4, rowCount);

                // now check in folder
                ContainedResources res = FolderServiceClient.getContainedResources(folder, repository, new RestMethodObject(
                        getCurrentConfiguration()));
                int i;
                for (i = 0; i < listOfResources.length; i++) {
                    String[] arts = listOfResources[i];
                    // get resource url last one
                    String urlNoConfig = arts[arts.length - 1];
                    String resourceUrl = repository.getResourcesUrl() + "/" + urlNoConfig.substring(urlNoConfig.lastIndexOf('/') + 1);
                    assertTrue(res.containsResource(resourceUrl));
                }
                assertEquals(4, i);
    }
	
    /**
     * Imports setSize identical rows of a one-attribute type, then exports every artifact of the
     * type with a size query parameter of pageSize. It asserts the CSV holds exactly setSize data
     * rows, so however the set divides into pages none may be lost or repeated. For example 11
     * rows with a size of 10 must still export 11 rows.
     */
    private void doExportPageSize(int setSize, int pageSize) throws Exception{
        String projectURL = getProject();
    	TestProjectTypeSystem testSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectURL, getCurrentConfiguration());
    	String container = createFolder(null);
    	String testName = System.currentTimeMillis() + "-"; 
    	String artType2Name = testName + "CsvTestObjectType";
    	// A single plain attribute value object whose range type is the String type's enum
    	// constant name.
    	AttributeTypeValueObject [] types = { new AttributeTypeValueObject()};
    	String typeName0 = testName + "StringColumn";
    	types[0].title = typeName0;
    	types[0].rangeType = RRMType.WellKnownAttributeType.String.name(); 
        // Fixed pause between creating the type and importing rows of it.
        String artType2ID = createSimpleObjectType(testSystem , artType2Name, types , "zu");
        Thread.sleep(2000);
        
        Map<String,String> headers = newRequestHeaderAttributes();
    	headers.put("net.galbenia.jfs.owning-context", getProject());
        
        // The import reads ',' between fields and '"' around text.
        Map<String,String> simpleCsvFormParams = new HashMap<String, String>();
        simpleCsvFormParams.put("folderLocationUrl", container);
        simpleCsvFormParams.put("delimiter", ",");
        simpleCsvFormParams.put("textDelimiter", "\"");
        simpleCsvFormParams.put("importFormat", HttpContentTypes.TextCsv.getMimeType());
        
        String attachmentName = "dataStream";
        StringBuilder sb = new StringBuilder();
        
        // write out the headers...
        sb.append("Primary Text, Artifact Type, " + typeName0 + "\r\n");
        // Writes setSize rows, all identical: quoted primary text, the padded type name and a
        // quoted string value.
        for (int i = 0; i < setSize; i ++ )
        {
        	sb.append("\"some text\"" + ", "+ artType2Name +" , " +"\"some string\""  + "\r\n");
        }
        
        byte[] simpleCsvContent = sb.toString().getBytes();
        // The upload returns the staged data set location, which is committed in the form post
        // below.
        RestResponse response = makeHttpPostRequestWithAttachement(importUrl, simpleCsvFormParams, headers, attachmentName, simpleCsvContent);
        assertEquals(200, response.getResponseCode());
        String location = getLocation(response);
        
        
        Map<String,String> formParams = new HashMap<String, String>();
        formParams.put("importedDataSet", location);
        formParams.put("importFormat", HttpContentTypes.TextCsv.getMimeType());
        RestResponse resp = client.performFormPost(repository, importUrl, formParams, headers);
        
        String reportResource = new String (StreamUtil.toBytes(resp.getStream()));
        assertEquals(200, resp.getResponseCode());
        // The commit reply lists the created resources, each checked for folder membership and
        // queued for deletion.
        List<String> resourceUrls = getResourceUrls(reportResource);
        
        /* Check that artifacts were created in the correct Folders */
    	ContainedResources containedResources = FolderServiceClient.getContainedResources(container, repository, new RestMethodObject(this.getCurrentConfiguration()));        
    	for(String url : resourceUrls) {
    		String id = repository.getResourcesUrl() + "/" + url.substring(url.lastIndexOf('/')+1);
    		trackAndDelete.add(url);	
    		assertTrue(containedResources.containsResource(id));
    	}
    	
    	
        Thread.sleep(2000);

        RRCRestClient client = new RRCRestClient();
        headers = newRequestHeaderAttributes();
        response = client.performGet(repository, artType2ID, headers);
        Model testModel = RRMModel.initialiseRRMModel();
        testModel.read(response.getStream(), artType2ID);
        
        // The export columns are the type's attributes plus the well-known primary text, creator
        // and artifact format definitions.
        ResIterator resources = testModel.listResourcesWithProperty(RRMType.hasAttribute);
        List<String> prop = new ArrayList<String>();
        while (resources.hasNext()) {
        	Resource artType = resources.next();
        	StmtIterator iterator = artType.listProperties(RRMType.hasAttribute);
        	while (iterator.hasNext()){
                Statement nn = iterator.next();
                Resource aRange  = (Resource) nn.getObject();
                prop.add(aRange.getURI());
        	}
        }
        Resource primaryText = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.PrimaryText);
        prop.add(primaryText.getURI());
        Resource creator = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.Creator);
        prop.add(creator.getURI());
        Resource artifactType = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.ArtifactFormat);
        prop.add(artifactType.getURI());
        
        
        GridViewState gridState = new GridViewState();
        // Counting is switched on in the grid state before its parameters are attached to the
        // view.
        gridState.setCountEnabled(true);
        Params params = gridState.getParams();
        String rqlQuery = 
			"select R1\n" +
			"where\n" +
			"R1 is <" + artType2ID + ">\n";
        GridView gv = buildGridView(gridState,rqlQuery,null );
        gv.setExportOptions(prop.toArray(new String[0]));
        gv.addParams(params);
        String rdfXml = gv.toRdfXml();

        byte[] viewDefinition = rdfXml.getBytes();        
        
        // The page size travels as the "size" query parameter on the export URL.
        String exportURL =  repository.getUrlString() + "export" + "?size=" + pageSize  ;
        
        Map<String,String> requestParameters = new HashMap<String, String>();
        requestParameters.put("delimiter", "@");
        requestParameters.put("textDelimiter", "'");
        requestParameters.put("exportFormat", "text/csv");
        requestParameters.put("viewDefinition",  new String (viewDefinition));
        headers.put("net.galbenia.jfs.owning-context", getProject());
        
        response = client.performMultipartFormPost(repository, exportURL, 
        		requestParameters, headers);        
        String contentType = (String) response.getResponseHeaders().get("Content-Type");
        assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);
        byte[] content = StreamUtil.toBytes(response.getStream());
        
        System.out.println("-->" + new String(content ) + "<--");
        
        // The first nextRecord result is the header and is discarded before counting.
        CsvStreamParser csvParser = new CsvStreamParser(new ByteArrayInputStream(content), CharSet.Utf8, '@', '\'');
        // the first record is the header row
        Record record = csvParser.nextRecord();
        record = csvParser.nextRecord();
        int recordNumber = 0; 
        while (record != null) {
            record = csvParser.nextRecord();
            ++recordNumber;
            
        }    
        // The number of exported rows must equal the number imported, whatever the page size.
        assertEquals(setSize , recordNumber);
        
    }
    
    /**
     * Page size 1: five rows must arrive across five single-row pages.
     */
    public void testExportOfSetOfPageSizeOfOne() throws Exception{
    	// Test Page Size of One 
    	doExportPageSize(5 , 1);
    }
    
    /**
     * Set size an exact multiple of the page size: 50 rows in pages of 10.
     */
    public void testExportOfSetMultipleOfPageSize() throws Exception{
    	// Test Set a Multiple of the Page Size
    	doExportPageSize(50 , 10);
    }
    
    /**
     * Set size equal to the page size: one full page.
     */
    public void testExportOfSetSameAsPageSize() throws Exception{
    	// Test Set the Same Size as the Page
    	doExportPageSize(10 , 10);
    }
    /**
     * One row more than the page size: a full page followed by a page of one.
     */
    public void testExportOfSetOneMoreThanPageSize() throws Exception{
    	// Test Set One More than the Page Size
    	doExportPageSize(11 , 10);
    }
    /**
     * One row fewer than the page size: a single partial page.
     */
    public void testExportOfSetOneLessPageSize() throws Exception{
    	// Test Set One Less than the Page Size
    	doExportPageSize(9 , 10);
    }
   
    
    
    
    /**
     * Exports a view of four artifacts with '#' and '*'. The columns are the type's own and system
     * attributes plus the navigation tag column. It checks the Tags column against the tag
     * assignments, the Artifact Type column, and that every other non-system value was among the
     * values imported for that row.
     */
    public void testGridView() throws Exception{
		char delimiter = '#';
		char textDelimiter = '*';
        String projectURL = getProject();
    	TestProjectTypeSystem testSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectURL, getCurrentConfiguration());
    	String container = createFolder(null);
    	long currentTime = System.currentTimeMillis();
    	String testName = currentTime+"-";
    	// Two extra slots hold the enumeration and specialised string attributes added after the
    	// MIXED_TYPESYSTEM entries.
    	AttributeTypeValueObject[] attrs = new AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length + 2];
    	int index = 0;
    	// Titles are prefixed in place on the shared array entries, as in the other tests that use
    	// MIXED_TYPESYSTEM.
    	for (AttributeTypeValueObject attr : ImportServiceTest.MIXED_TYPESYSTEM) {
    		attr.title = testName + "-" + attr.title;
    		attrs[index++] = attr;
    	}
    	attrs[index] = new EnumAttributeTypeValueObject();
    	attrs[index].title = testName+"EnumColumn1";
    	attrs[index].rangeType = "String";
    	((SpecialisedAttributeTypeValueObject)attrs[index]).valueType = WellKnownAttributeType.String.getResource();
    	((EnumAttributeTypeValueObject)attrs[index]).values = new String[][] { {"1", "app", "apples"}, { "2", "pea", "pears" }, { "3", "ora", "oranges" }};
		index++;
    	attrs[index] = new SpecialisedAttributeTypeValueObject();
    	attrs[index].title = testName+"SpecialColumn1";
    	attrs[index].rangeType = "String";
    	((SpecialisedAttributeTypeValueObject)attrs[index]).valueType = WellKnownAttributeType.String.getResource();
		String typeName0 = testName+"CsvTestObjectType";
        // createSimpleObjectType returns the type URL; the variable name does not reflect that.
        String specialType = createSimpleObjectType(testSystem , typeName0, attrs, "zu");
        Thread.sleep(4000);
        // set up the attribute values
        String[][] attrVals = new String[][]{
        		new String[]{null, null, null, null, "pears", null, },
        		new String[]{null, null, null, null, "oranges", null, },
        		new String[]{null, null, null, null, "oranges", null, },
        		new String[]{null, null, null, null, "apples", null, },
        };
		// createSomeRequirements returns one row per artifact, with the resource URL as the last
		// element.
		String[][] requirements = createSomeRequirements(container, typeName0, attrs, attrVals);

		String tagName1 = "tag1" + System.currentTimeMillis();
		String tag1 = createTag(tagName1, tagName1 + " description");
		// create another tag
		String tagName2 = "tag2" + System.currentTimeMillis();
		String tag2 = createTag(tagName2, tagName2 + " description");
		// tag the first two requirements
		String r1u = requirements[0][ requirements[0].length -1];
		// The second artifact's URL is read at the index computed from the first row's length; all
		// rows have the same length.
		String r2u = requirements[1][ requirements[0].length -1];
		// Artifacts one and two get tag1 and artifact two also gets tag2, which fixes the expected
		// Tags values checked below.
		tagResources(tag1, new String[]{r1u, r2u}, new RestMethodObject(getCurrentConfiguration()));
		tagResources(tag2, new String[]{r2u}, new RestMethodObject(getCurrentConfiguration()));
		
		
		// Fixed pause after tagging and before the export.
		Thread.sleep(5000);
        RRCRestClient client = new RRCRestClient();
        Map<String,String> requestHeaderAttributes = newRequestHeaderAttributes();
        RestResponse restResponse = client.performGet(repository, specialType, requestHeaderAttributes);
		Model testModel = RRMModel.initialiseRRMModel();
		testModel.read(restResponse.getStream(), specialType);
		testModel.getWriter().write(testModel, System.out, "RDF/XML-ABBREV");
		ResIterator resources = testModel.listResourcesWithProperty(RRMType.hasAttribute);
		List<String> prop = new ArrayList<String>();
		while (resources.hasNext()) {
			Resource artType = resources.next();
			StmtIterator iterator = artType.listProperties(RRMType.hasAttribute);
			while (iterator.hasNext()){
			    Statement nn = iterator.next();
			    Resource aRange  = (Resource) nn.getObject();
			    prop.add(aRange.getURI());
			}
			// System attributes are exported as columns too, and the check loop skips them by
			// header title.
			iterator = artType.listProperties(RRMType.hasSystemAttribute );
			while (iterator.hasNext()){
			    Statement nn = iterator.next();
			    Resource aRange  = (Resource) nn.getObject();
			    prop.add(aRange.getURI());
			}
		}
        String navNamespace = XmlNamespaces.RRMNavigation.getURL();
        // The navigation namespace plus "tag" adds the column whose header reads "Tags".
        prop.add(navNamespace + "tag");
    

        
		GridViewState gridState = new GridViewState();
        Params params = gridState.getParams();
		// Ordering by Identifier ascending lets the loop pair row n with requirements[n].
		String rqlQuery = 
			"select R1\n" +
			"where\n" +
			"R1 is <" + specialType + ">\n"+
			"order by R1.<" + RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc\n";
		GridView gv = buildGridView(gridState,rqlQuery,null );
		gv.setExportOptions(prop.toArray(new String[0]));
		gv.addParams(params);
		// serialize the view definition
		String rdfXml = gv.toRdfXml();

		byte[] viewDefinition = rdfXml.getBytes();
		
		String exportURL =  repository.getUrlString() + "export";
		
		requestHeaderAttributes = newRequestHeaderAttributes();
		Map<String,String> requestParameters = new HashMap<String, String>();
		requestParameters.put("delimiter", "" + delimiter);
		requestParameters.put("textDelimiter", "" + textDelimiter);
		requestParameters.put("exportFormat", "text/csv");
		requestParameters.put("viewDefinition",  new String (viewDefinition));
		requestParameters.put("resourceContext", getProject());
		
		RestResponse rrs = client.performMultipartFormPost(repository, exportURL, 
				requestParameters, requestHeaderAttributes);        
		// The export must answer 200 with a CSV content type that declares UTF-8.
		assertEquals(200, rrs.getResponseCode());
		String contentType = (String) rrs.getResponseHeaders().get("Content-Type");
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);
		byte[] content = StreamUtil.toBytes(rrs.getStream());
		String text = new String(content );
		// The reply is restored with restoreSanitizedContent and then parsed with the same
		// delimiters the request named.
		String sanitized = com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser.restoreSanitizedContent(text);
		System.out.println("-->" + sanitized + "<--");

		CsvStreamParser csvParser = new CsvStreamParser(new ByteArrayInputStream(sanitized.getBytes()), CharSet.Utf8, delimiter, textDelimiter);
		Record record1 = csvParser.nextRecord();
        Record record2 = csvParser.nextRecord();
        int recordNumber = 0; 
        while (record2 != null) {
        	// The values imported for this row are compared by membership, not by column position.
        	List<String> list = Arrays.asList(requirements[recordNumber]);
            Iterator<IField> iter = record2.iterator();
            int fieldNo = 0;
			while (iter.hasNext()) {
            	IField field = iter.next();
				String columnHeader = record1.getField(fieldNo).getValue(CharSet.Utf8);
				fieldNo++;
				if (columnHeader.equals("Tags")) {
					String tags = field.getValue(CharSet.Utf8);
					// Tags are joined with a comma: the first row has tag1, the second tag1 and
					// tag2, and any later row none.
					switch (recordNumber) {
					case 0:
						assertEquals(tagName1, tags);
						break;
					case 1:
						assertEquals(tagName1 + "," + tagName2, tags);
						break;
					default:
						assertEquals("", tags);
						break;
					}
					continue;
				}
				// skip the built-in columns
				if (columnHeader.equals("Date Created") 
					|| columnHeader.equals("Created By")
					|| columnHeader.equals("Last Modified By") 
					|| columnHeader.equals("Last Modified Date")
					|| columnHeader.equals("Primary Text") 
					|| columnHeader.equals("ID") 
					|| columnHeader.equals(RRMModules.parentBinding.getLocalName())
					|| columnHeader.equals(RRMModules.module.getLocalName())
					|| columnHeader.equals(RRMModules.isHeading.getLocalName())
					|| columnHeader.equalsIgnoreCase("ID"))
					continue;
				// the artifact type column holds the type name
				String value;
				// The Artifact Type column holds the type title.
				if (columnHeader.equals("Artifact Type")) {
					assertEquals(typeName0, field.getValue(CharSet.Utf8));
				} else {
					// Java evaluates arguments left to right, so the message expression assigns
					// value before list.contains(value) runs in the second argument.
					assertTrue(columnHeader + ": " + (value = field.getValue(CharSet.Utf8)), list.contains(value));
				}
			}
            record2 = csvParser.nextRecord();
            ++recordNumber;
        }    
        // Four artifacts give four rows.
        assertEquals(4 , recordNumber);

        /* Check that artifacts were created in the correct Folders */
    	ContainedResources containedResources = FolderServiceClient.getContainedResources(container, repository, new RestMethodObject(this.getCurrentConfiguration()));        
    	int i;
    	// Each artifact must be in the folder it was created in, checked through its resources
    	// URL.
    	for(i = 0; i < requirements.length; i++) {
    		String url = requirements[i][requirements[i].length -1];
    		String id = repository.getResourcesUrl() + "/" + url.substring(url.lastIndexOf('/')+1);
    		assertTrue(containedResources.containsResource(id));
    	}
    	assertEquals(4, i);

    }

	/**
	 * Creates an artifact whose first attribute value is written with doubled quotes, exports it
	 * with ',' and '"', and looks in the first data row for the value with its leading and
	 * trailing quotes intact.
	 */
	public void testThatLeadingAndTrailingQuotationIsPreserved() throws Exception {
		
		String config = getProject();
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, config, getCurrentConfiguration());
		String parentFolderURL = createFolder(null);
		String folderLocation = parentFolderURL;
		
		String suffix = System.currentTimeMillis() + "-";
		// Unlike the other MIXED_TYPESYSTEM tests, no extra enumeration or specialised attributes
		// are added.
		ServerTestCase.AttributeTypeValueObject[] defMix = new ServerTestCase.AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length];
		int dindex = 0;
		for (ServerTestCase.AttributeTypeValueObject o : ImportServiceTest.MIXED_TYPESYSTEM) {
			o.title = suffix + "-" + o.title;
			defMix[dindex++] = o;
		}
		
		String TEST_OBJECT_TYPE_NAME = suffix + "CsvTestObjectType";
		// create a simple object type from attribute def's.
		String objectTypeURL = createSimpleObjectType(typeSystem, TEST_OBJECT_TYPE_NAME, defMix, "zu");
		Thread.sleep(4000);
		// In CSV terms """Requirement ""text""" is a quoted field whose inner "" pairs each stand
		// for one ". After the outer quotes are removed and the pairs collapsed it reads
		// "Requirement "text", the string searched for below.
		String longString = "\"\"\"Requirement \"\"text\"\"\"";

		// Only the first of four cells is set, so the quoted text goes into the first attribute's
		// column.
		String[][] requirements = {
				{ longString, null, null, null }
		};
		// create a requirement whose first value is wrapped in quotes
		String[][] rowValues = createSomeRequirements(folderLocation, TEST_OBJECT_TYPE_NAME, defMix, requirements);
		
		Thread.sleep(2000);
		
		RRCRestClient client = new RRCRestClient();
		// The type is fetched with an empty header map.
		RestResponse rrs = client.performGet(this.repository, objectTypeURL, new HashMap<String, String>());
		
		Model model = RRMModel.initialiseRRMModel();
		model.read(rrs.getStream(), objectTypeURL);
		model.getWriter().write(model, System.out, "RDF/XML-ABBREV");
		ResIterator itr = model.listResourcesWithProperty(RRMType.hasAttribute);
		List<String> columnIds = new ArrayList<>();

		while (itr.hasNext()) {
			Resource r = itr.next(); 
			StmtIterator hasAtt = r.listProperties(RRMType.hasAttribute);
			while (hasAtt.hasNext()) {
				Statement stat = hasAtt.next();
				Resource o = (Resource) stat.getObject();
				columnIds.add(o.getURI());
			}
		}
		// The columns are the type's attributes plus the well-known primary text definition.
		Resource primaryTextResource = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.PrimaryText);
		columnIds.add(primaryTextResource.getURI());
		
		GridViewState state = new GridViewState();
		
		Params params = state.getParams();
		// The view has an empty query; the artifact comes from the explicit URL list.
		GridView view = buildGridView(state, "", null);
		
		List<String> requirementUris = new ArrayList<String>();
		// Each artifact URL is rebuilt from the repository URL, "resources/" and the last segment
		// of the created URL.
		for (String[] row : rowValues) {
			String req = row[row.length - 1];
			req = req.substring(req.lastIndexOf('/') + 1);
			req = repository.getUrlString() + "resources/" + req;
			requirementUris.add(req);
		}
		
		view.setExportOptions(columnIds.toArray(new String[0]), requirementUris.toArray(new String[0]));

		view.addParams(params);
		
		byte[] viewData = view.toRdfXml().getBytes();
		String content = new String(viewData);
		
		String url  = repository.getUrlString() + "export" ;
		Map<String, String> headerMap = newRequestHeaderAttributes();
		Map<String, String> keyValuePairs = new HashMap<>();
		// The export uses ',' and '"', the same pair the value was written with, so the server has
		// to escape the embedded quotes for the parser to restore them.
		keyValuePairs.put("delimiter", ",");
		keyValuePairs.put("textDelimiter", "\"");
		keyValuePairs.put("exportFormat", "text/csv");		
		keyValuePairs.put("viewDefinition", new String(viewData));

		headerMap.put("net.galbenia.jfs.owning-context", getProject());		
		rrs = client.performMultipartFormPost(repository, url, keyValuePairs, headerMap);
		String contentType = (String) rrs.getResponseHeaders().get("Content-Type");
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);

		byte[] exportData = StreamUtil.toBytes(rrs.getStream());
		CsvStreamParser csvParser = new CsvStreamParser(new ByteArrayInputStream(exportData), CharSet.Utf8, ',', '\"');
		
		// The header is read and skipped; only the first data record is scanned.
		IRecord header = csvParser.nextRecord();
		IRecord rec = csvParser.nextRecord();
		int index = 0;
		boolean isPresent = false;
		// Every field of the first data record is searched, so the check does not depend on column
		// order.
		for(index=0; index < rec.size();index++){
			String value = rec.getField(index).getValue(CharSet.Utf8);
			// The parsed value must equal the unescaped text traced above, leading and trailing
			// quotes included.
			if("\"Requirement \"text\"".equals(value)) {
				isPresent = true;
				break;
			}
		}
		assertTrue("Quotes are not handled appropriately", isPresent);
		
	}

	
	/**
	 * Exports three artifacts to an xls spreadsheet and re-imports the file with updateMatched
	 * set. The artifacts' primary text includes embedded links, a table, an identifier link and an
	 * image. The test checks that none of their modified-on values changed, so an unchanged round
	 * trip must not rewrite artifacts.
	 */
	public void testExportArtifactandReImportWithoutChange() throws Exception {
		
		String TEST_OBJECT_NAME = "ObjectType " + String.valueOf(System.currentTimeMillis());
		// The artifacts and the re-import use the repository's root folder.
		String parentFolderURL = getRootFolder(repository);
		String artifactUrl1 = parentFolderURL;
		TypeServiceTest service = new TypeServiceTest();
		RequirementServiceTest serviceTest = new RequirementServiceTest();
		think();
		String textDefinitionURL = RequirementServiceTest.getPredefinedPrimaryTextUrl(getProject());
		assertNotNull(textDefinitionURL);
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(this.repository, getProject(), this.getCurrentConfiguration()); 
		String artifactTypeUrl = RequirementServiceTest.getPredefinedArtifactFormatDefinitionUrl(getProject(), getCurrentConfiguration());
		RestMethodObject rmo = createProjectContextRMO();
		rmo = new RestMethodObject( getCurrentConfiguration());
		rmo.setResourceContext(getProject());
		// The type uses the predefined primary text and artifact format definitions.
		String objectTypeUrl = service.createObjectType(TEST_OBJECT_NAME, rmo, new String[] {textDefinitionURL, artifactTypeUrl});
		think();
		// The first artifact has plain XHTML primary text, and the other two embed links to it.
		String primaryString = "<div xmlns=\"http://www.w3.org/1999/xhtml\"><p>Simple Text</p></div>";
		Model artifactTypeModel = serviceTest.createExampleArtifactTypeModel(objectTypeUrl, serviceTest.getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()), getProject(), getCurrentConfiguration(), "artifact one", "Description", primaryString);
		// The first artifact's URL is needed inside the later primary texts, so it is created
		// first.
		String requirementTypeUrl01 = serviceTest.postRequirement(artifactTypeModel, getProject(), getCurrentConfiguration(), 201);
        trackAndDelete.add(requirementTypeUrl01);
        
        List<String> entryList = new ArrayList<>();
		entryList.add(requirementTypeUrl01);
		// XlsUtilityClass.getIdTitle builds text containing an "id=" field followed by a "title"
		// field for the listed artifact.
		StringBuilder linkText = XlsUtilityClass.getIdTitle(entryList);
		// The identifier is the trimmed text between "id=" and "title". For "id=42 title=x" the
		// substring from index of "id=" plus 3 up to "title" is "42 ", which trims to "42".
		String artifactIdentifierString = linkText.substring(linkText.indexOf("id=") + 3, linkText.indexOf("title")).trim();
        // The modified-on definition URL selects the attribute compared before and after the
        // re-import.
        String dcModifiedAttrDefUrl = typeSystem.getWellKnownType(RRMType.WellKnownAttributeDefinition.ModifiedOn).getURI();
        
        think();
        
        WrappedResourceServiceTest serviceTest1 = new WrappedResourceServiceTest();
		// A wrapped image resource is created in the root folder, and its wrapped URL is used as
		// the img source in the second artifact's primary text.
		WrappedResourceServiceTest.WrapperAndWrapped wrapperObj = serviceTest1.createWrapperAndWrappedResource("data/image1.jpg", "image/gif", getProject(), artifactUrl1, null);
		// The second primary text contains an embedded link to artifact one, a three-row table, a
		// link whose text is artifact one's identifier and title, the image, and non-breaking
		// spaces.
		primaryString = "<div xmlns=\"http://www.w3.org/1999/xhtml\"><p>Primary Text</p><p><span>\u00a0</span><span class=\"com-ibm-rdm-editor-EmbeddedResourceDecorator showContent\"><a id=\"_126161261726\" href=\""+requirementTypeUrl01+"\" class=\"embedded\"> \u00a0</a></span> <span> \u00a0</span></p>"
			     +"<table border=\"1\" cellpadding=\"1\" cellspacing=\"1\" dir=\"ltr\" id=\"_1505203689243\" style=\"width: 500px; table-layout: fixed; word-wrap: break-word;\">"
				  		+ "\t<tbody>"
				  		+ "\t\t<tr>"
				  		+ "\t\t\t<td colspan=\"1\" id=\"_1505203689244\" rowspan=\"1\" style=\"overflow: hidden; width: 250px;\">er</td>"
				  		+ "\t\t\t<td colspan=\"1\" id=\"_1505203689245\" rowspan=\"1\" style=\"overflow: hidden; width: 250px;\">&#160;</td>"
				  		+ "\t\t</tr>"
				  		+ "\t\t<tr>"
				  		+ "\t\t\t<td colspan=\"1\" id=\"_1505203689246\" rowspan=\"1\" style=\"overflow: hidden; width: 250px;\">&#160;</td>"
				  		+ "\t\t\t<td colspan=\"1\" id=\"_1505203689247\" rowspan=\"1\" style=\"overflow: hidden; width: 250px;\">df</td>"
				  		+ "\t\t</tr>"
				  		+ "\t\t<tr>"
				  		+ "\t\t\t<td colspan=\"1\" id=\"_1505203689248\" rowspan=\"1\" style=\"overflow: hidden; width: 250px;\">s</td>"
				  		+ "\t\t\t<td colspan=\"1\" id=\"_1505203689249\" rowspan=\"1\" style=\"overflow: hidden; width: 250px;\">&#160;</td>"
				  		+ "\t\t</tr>"
				  		+ "\t</tbody>"
				  		+ "</table>"
			    + "<p dir=\"ltr\" id=\"_1505193503782\">" 
					  	+ "<a href=\"" + requirementTypeUrl01 + "\" id=\"_1505193502254\">" 
					  	+ artifactIdentifierString + ":" + " artifact one</a></p>"
				+ "<p dir=\"ltr\" id=\"_1505280979096\"><img alt=\"Embedded image\" id=\"_1505280976474\" src=\""+wrapperObj.wrapped+"?accept=none&amp;private\"></img></p>"
				+ "<p dir=\"ltr\" id=\"_1505280979097\">&#160;</p>"
				+ "<p dir=\"ltr\" id=\"_1505280979098\">&#160;</p>"
			+ "</div>" ;
		artifactTypeModel = serviceTest.createExampleArtifactTypeModel(objectTypeUrl, serviceTest.getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()), getProject(), getCurrentConfiguration(), "artifact two", "Description", primaryString);
		String requirementTypeUrl02 = serviceTest.postRequirement(artifactTypeModel, getProject(), getCurrentConfiguration(), 201);
		trackAndDelete.add(requirementTypeUrl02);
		// The third primary text contains only a short div, an empty paragraph and an embedded
		// link to artifact one.
		primaryString = "<div xmlns=\"http://www.w3.org/1999/xhtml\">"
	    				+ "<div dir=\"ltr\" id=\"_1506405250268\">m1r6</div>"
	    						+ "<p dir=\"ltr\" id=\"_1506405250266\">&#160;</p>"
	    								+ "<p dir=\"ltr\" id=\"_1506405250267\"><span>&#160;</span><span class=\"com-ibm-rdm-editor-EmbeddedResourceDecorator showContent\"><a class=\"embedded\" href=\""+requirementTypeUrl01+"\" id=\"_1506405247862\"> &#160;</a></span> <span> &#160;</span></p>"
	    										+ "</div>";
		artifactTypeModel = serviceTest.createExampleArtifactTypeModel(objectTypeUrl, serviceTest.getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()), getProject(), getCurrentConfiguration(), "artifact three", "Description", primaryString);
		String requirementTypeUrl03 = serviceTest.postRequirement(artifactTypeModel, getProject(), getCurrentConfiguration(), 201);
		trackAndDelete.add(requirementTypeUrl03);
		
		think();
		GridViewState state = new GridViewState();
		
		Map<String,String> headerMap = newRequestHeaderAttributes();
		// The type is fetched so its attribute definitions can be added as columns after the fixed
		// ones.
		RestResponse rrs = this.client.performGet(this.repository, objectTypeUrl, headerMap );
		Model model = RRMModel.initialiseRRMModel();
		model.read(rrs.getStream(), objectTypeUrl);
		model.getWriter().write(model, System.out, "RDF/XML-ABBREV");
		ResIterator itr = model.listResourcesWithProperty(RRMType.hasAttribute);
		List<String> columnIds = new ArrayList<>();
		List<String> columnWidths = new ArrayList<>();
		List<String> colums = new ArrayList<>();
		
		// Identifier, primary text and artifact format come first as "s" columns, then the type's
		// attributes as "a" columns.
		columnIds.add(RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI());
		columnWidths.add("50");
		colums.add("s");
		
		columnIds.add(RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getURI());
		columnWidths.add("50");
		colums.add("s");
		
		columnIds.add(RRMType.WellKnownAttributeDefinition.ArtifactFormat.getResource().getURI());
		columnWidths.add("50");
		colums.add("s");

		while (itr.hasNext()) {
			Resource r = itr.next(); 
			StmtIterator hasAtt = r.listProperties(RRMType.hasAttribute);
			while (hasAtt.hasNext()) {
				Statement stat = hasAtt.next();
				Resource o = (Resource) stat.getObject();
				columnIds.add(o.getURI());
				columnWidths.add("50");
				colums.add("a");
			}
		}

		// Selects every artifact of the type, ordered by Identifier ascending.
		String rql = "select R1\n" +
				"where\n" +
				"R1 is <"+objectTypeUrl+">\n" +
				"order by R1.<"+ RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI() +"> asc\n";
		
		GridView view = buildGridView(state, rql, null);
		
		setColumns(view, columnIds, columnWidths, colums);
		
		// The view is stored on the server and fetched back; the fetched text is what the export
		// receives.
		String viewUrl = postView(HttpContentTypes.RdfXml.getMimeType(), view.toRdfXml());
		
		RestMethodObject restRMO = new RestMethodObject( getCurrentConfiguration());
		restRMO.getRequestHeaderAttributes().put("DoorsRP-Request-Type", "private");
		restRMO.setResourceContext(getProject());
		// The private request-type header goes on the GET of the stored view.
		rrs= ViewServiceClient.get(repository, restRMO, HttpContentTypes.RdfXml.getMimeType(), viewUrl);
		InputStream is = rrs.getStream();
		String inputString = StreamUtil.inputStreamToString(is);
		
		String url  = repository.getUrlString() + "export" ;
		headerMap.put("net.galbenia.jfs.owning-context", getProject());
		Map<String, String> keyValuePairs = new HashMap<>();
		keyValuePairs.put("delimiter", ",");
		keyValuePairs.put("textDelimiter", "'");
		// The export asks for the xls MIME type, and the reply must carry it with a UTF-8 charset.
		keyValuePairs.put("exportFormat", HttpContentTypes.MSExcel.getMimeType());
		keyValuePairs.put("viewDefinition", inputString);
		keyValuePairs.put("resourceContext", getProject());
		
		rrs = client.performMultipartFormPost(repository, url, keyValuePairs, headerMap);
		
		String contentType = (String) rrs.getResponseHeaders().get("Content-Type");
		assertEquals(HttpContentTypes.MSExcel.getMimeType() + ";charset=UTF-8", contentType);
		
		// The exported workbook bytes are uploaded unchanged as the import attachment.
		byte[] exportData = StreamUtil.toBytes(rrs.getStream());
		String attachmentName = "dataStream";
		headerMap = newRequestHeaderAttributes();
		headerMap.put("net.galbenia.jfs.owning-context", getProject());
	    Map<String,String> responseMap = new HashMap<>();
		responseMap.put("folderLocationUrl", parentFolderURL);
		responseMap.put("delimiter", ",");
		// The import is told the file is xls both by the importFormat field and by the "format"
		// field.
		responseMap.put("importFormat", HttpContentTypes.MSExcel.getMimeType());
		responseMap.put("format", "xls");
		// updateMatched set to "true" asks the import to update the artifacts it matches rather
		// than only create new ones.
		responseMap.put("updateMatched", "true");
		
		// The spreadsheet import endpoint is the import URL plus "/spreadSheet" with format=xls as
		// a query parameter.
		String importXlsUrl = repository.getImportUrl() + "/spreadSheet?format=xls";
		rrs = this.makeHttpPostRequestWithAttachement(importXlsUrl, responseMap, headerMap, attachmentName, exportData);
		assertEquals(200, rrs.getResponseCode() );
		
		String location = getLocation(rrs);
		
		// The staged location is added to the same form map that carried the upload fields, and
		// that map is posted to commit.
		responseMap.put("importedDataSet", location);

		thinkPlus(2000);
		// Each artifact's modified-on value is read before the commit so it can be compared
		// afterwards.
		Artifact pa1 = service.getArtifact(requirementTypeUrl01);
		Attribute attrofArt1BeforeModified = pa1.getAttribute(dcModifiedAttrDefUrl); 
		Artifact pa2 = service.getArtifact(requirementTypeUrl02);
		Attribute attrofArt2BeforeModified = pa2.getAttribute(dcModifiedAttrDefUrl); 
		Artifact pa3 = service.getArtifact(requirementTypeUrl03);
		Attribute attrofArt3BeforeModified = pa3.getAttribute(dcModifiedAttrDefUrl); 
		
		// The commit is posted to the spreadsheet import URL, and it must succeed.
		rrs = client.performFormPost(repository, importXlsUrl, responseMap, headerMap);
		assertEquals(200, rrs.getResponseCode());
		
		pa1 = service.getArtifact(requirementTypeUrl01);
		pa2 = service.getArtifact(requirementTypeUrl02);
		pa3 = service.getArtifact(requirementTypeUrl03);
		
		Attribute attrofArt1AfterModified = pa1.getAttribute(dcModifiedAttrDefUrl); 
		Attribute attrofArt2AfterModified = pa2.getAttribute(dcModifiedAttrDefUrl);
		Attribute attrofArt3AfterModified = pa3.getAttribute(dcModifiedAttrDefUrl);
		
		// All three artifacts must keep the modified-on value they had before the commit.
		assertEquals(attrofArt1BeforeModified.getAttrValue(), attrofArt1AfterModified.getAttrValue());
		assertEquals(attrofArt2BeforeModified.getAttrValue(), attrofArt2AfterModified.getAttrValue());
		assertEquals(attrofArt3BeforeModified.getAttrValue(), attrofArt3AfterModified.getAttrValue());
	}
}
