package com.ibm.rdm.client.api.tests.importer;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.ServerTestCase.AttributeTypeValueObject;
import com.ibm.rdm.client.api.tests.ServerTestCase.EnumAttributeTypeValueObject;
import com.ibm.rdm.client.api.tests.ServerTestCase.SpecialisedAttributeTypeValueObject;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeType;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser.Record;
import com.ibm.rdm.rql.expr.Params;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExportServiceTest extends ImporterTestBase {
	
    private void doExportPageSize(int setSize, int pageSize) throws Exception{
        String projectURL = getProject();
    	TestProjectTypeSystem testSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectURL, getCurrentConfiguration());
    	String container = createFolder(null);
    	// A millisecond timestamp prefix keeps type and attribute names unique between runs
    	// against the same project.
    	String testName = System.currentTimeMillis() + "-"; 
    	String artType2Name = testName + "CsvTestObjectType";
    	AttributeTypeValueObject [] types = { new AttributeTypeValueObject()};
    	String typeName0 = testName + "StringColumn";
    	types[0].title = typeName0;
    	types[0].rangeType = RRMType.WellKnownAttributeType.String.name(); 
        String artType2ID = createSimpleObjectType(testSystem , artType2Name, types , "zu");
        // Pause so the new type is usable before rows that reference it are imported.
        Thread.sleep(2000);
        
        Map<String,String> headers = newRequestHeaderAttributes();
    	headers.put("net.galbenia.jfs.owning-context", getProject());
        
        Map<String,String> simpleCsvFormParams = new HashMap<String, String>();
        simpleCsvFormParams.put("folderLocationUrl", container);
        simpleCsvFormParams.put("delimiter", ",");
        simpleCsvFormParams.put("textDelimiter", "\"");
        simpleCsvFormParams.put("importFormat", HttpContentTypes.TextCsv.getMimeType());
        
        String attachmentName = "dataStream";
        StringBuilder sb = new StringBuilder();
        
        // write out the headers...
        sb.append("Primary Text, Artifact Type, " + typeName0 + "\r\n");
        for (int i = 0; i < setSize; i ++ )
        {
        	// The second column names the new artifact type, so every imported row is created as
        	// that type and the export query below finds exactly setSize artifacts.
        	sb.append("\"some text\"" + ", "+ artType2Name +" , " +"\"some string\""  + "\r\n");
        }
        
        byte[] simpleCsvContent = sb.toString().getBytes();
        RestResponse response = makeHttpPostRequestWithAttachement(importUrl, simpleCsvFormParams, headers, attachmentName, simpleCsvContent);
        assertEquals(200, response.getResponseCode());
        String location = getLocation(response);
        
        
        Map<String,String> formParams = new HashMap<String, String>();
        formParams.put("importedDataSet", location);
        formParams.put("importFormat", HttpContentTypes.TextCsv.getMimeType());
        // Second step of the import: posting the uploaded data set location runs the import, and
        // the report lists the created resource URLs.
        RestResponse resp = client.performFormPost(repository, importUrl, formParams, headers);
        
        String reportResource = new String (StreamUtil.toBytes(resp.getStream()));
        assertEquals(200, resp.getResponseCode());
        List<String> resourceUrls = getResourceUrls(reportResource);
        
        /* Check that artifacts were created in the correct Folders */
    	ContainedResources containedResources = FolderServiceClient.getContainedResources(container, repository, new RestMethodObject(this.getCurrentConfiguration()));        
    	for(String url : resourceUrls) {
    		// Folder membership is keyed by the repository resources URL plus the last path
    		// segment of the created URL. For ".../x/_abc" the id becomes resourcesUrl + "/_abc".
    		String id = repository.getResourcesUrl() + "/" + url.substring(url.lastIndexOf('/')+1);
    		// Registered for cleanup before the assert, so the artifact is still removed if the
    		// membership check fails.
    		trackAndDelete.add(url);	
    		assertTrue(containedResources.containsResource(id));
    	}
    	
    	
        // Pause so the imported artifacts are visible to the export query.
        Thread.sleep(2000);

        RRCRestClient client = new RRCRestClient();
        headers = newRequestHeaderAttributes();
        response = client.performGet(repository, artType2ID, headers);
        Model testModel = RRMModel.initialiseRRMModel();
        testModel.read(response.getStream(), artType2ID);
        
        // Collects the type's custom attribute URIs as export columns; the well-known ones are
        // added below because they are not listed as attributes of the type.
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
        gridState.setCountEnabled(true);
        Params params = gridState.getParams();
        String rqlQuery = 
			"select R1\n" +
			"where\n" +
			"R1 is <" + artType2ID + ">\n";
        GridView gv = buildGridView(gridState,rqlQuery,null );
        // The export options decide which columns appear in the CSV.
        gv.setExportOptions(prop.toArray(new String[0]));
        gv.addParams(params);
        String rdfXml = gv.toRdfXml();

        byte[] viewDefinition = rdfXml.getBytes();        
        
        // The size query parameter sets the export page size; the wrapper tests pair it with set
        // sizes below, equal to, one above and a multiple of it.
        String exportURL =  repository.getUrlString() + "export" + "?size=" + pageSize  ;
        
        Map<String,String> requestParameters = new HashMap<String, String>();
        // The export uses '@' and single-quote delimiters, unlike the comma and double quote used
        // for import. The parser below must be built with the same two characters or the row count
        // will be wrong.
        requestParameters.put("delimiter", "@");
        requestParameters.put("textDelimiter", "'");
        requestParameters.put("exportFormat", "text/csv");
        requestParameters.put("viewDefinition",  new String (viewDefinition));
        headers.put("net.galbenia.jfs.owning-context", getProject());
        
        response = client.performMultipartFormPost(repository, exportURL, 
        		requestParameters, headers);        
        String contentType = (String) response.getResponseHeaders().get("Content-Type");
        // The server must label the CSV as UTF-8, matching the charset the parser is given.
        assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);
        byte[] content = StreamUtil.toBytes(response.getStream());
        
        System.out.println("-->" + new String(content ) + "<--");
        
        CsvStreamParser csvParser = new CsvStreamParser(new ByteArrayInputStream(content), CharSet.Utf8, '@', '\'');
        // the first record is the header row
        Record record = csvParser.nextRecord();
        record = csvParser.nextRecord();
        int recordNumber = 0; 
        // Counts data rows only: the header was consumed above and the first data record is
        // already in hand, so each pass counts one record. With setSize 5 the loop runs five times
        // and stops when the read after the fifth row returns null.
        while (record != null) {
            record = csvParser.nextRecord();
            ++recordNumber;
            
        }    
        assertEquals(setSize , recordNumber);
        
    }
    
    /**
     * Boundary case where every page holds exactly one record, so five pages must be stitched
     * together without losing or repeating a row.
     */
    public void testExportOfSetOfPageSizeOfOne() throws Exception{
    	// Test Page Size of One 
    	doExportPageSize(5 , 1);
    }
    
    public void testExportOfSetMultipleOfPageSize() throws Exception{
    	// Test Set a Multiple of the Page Size
    	doExportPageSize(50 , 10);
    }
    
    public void testExportOfSetSameAsPageSize() throws Exception{
    	// Test Set the Same Size as the Page
    	doExportPageSize(10 , 10);
    }
    /**
     * One record spills onto a second page, so the export must fetch a final page that holds a
     * single row.
     */
    public void testExportOfSetOneMoreThanPageSize() throws Exception{
    	// Test Set One More than the Page Size
    	doExportPageSize(11 , 10);
    }
    /**
     * The whole set fits on one page with one slot to spare, so no second page should be requested
     * or emitted.
     */
    public void testExportOfSetOneLessPageSize() throws Exception{
    	// Test Set One Less than the Page Size
    	doExportPageSize(9 , 10);
    }   
    
    
    
    public void testGridView() throws Exception{
		char delimiter = '#';
		char textDelimiter = '*';
        String projectURL = getProject();
    	TestProjectTypeSystem testSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectURL, getCurrentConfiguration());
    	String container = createFolder(null);
    	long currentTime = System.currentTimeMillis();
    	String testName = currentTime+"-";
    	AttributeTypeValueObject[] attrs = new AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length + 2];
    	int index = 0;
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
        String specialType = createSimpleObjectType(testSystem , typeName0, attrs, "zu");
        // A longer pause than in the paging tests, since this type has more attributes to
        // register.
        Thread.sleep(4000);
        // set up the attribute values
        String[][] attrVals = new String[][]{
        		new String[]{null, null, null, null, "pears", null, },
        		new String[]{null, null, null, null, "oranges", null, },
        		new String[]{null, null, null, null, "oranges", null, },
        		new String[]{null, null, null, null, "apples", null, },
        };
		String[][] requirements = createSomeRequirements(container, typeName0, attrs, attrVals);

		String tagName1 = "tag1" + System.currentTimeMillis();
		String tag1 = createTag(tagName1, tagName1 + " description");
		// create another tag
		String tagName2 = "tag2" + System.currentTimeMillis();
		String tag2 = createTag(tagName2, tagName2 + " description");
		// tag the first two requirements
		String r1u = requirements[0][ requirements[0].length -1];
		String r2u = requirements[1][ requirements[0].length -1];
		tagResources(tag1, new String[]{r1u, r2u}, new RestMethodObject(getCurrentConfiguration()));
		tagResources(tag2, new String[]{r2u}, new RestMethodObject(getCurrentConfiguration()));
		
		
		// Pause so tag assignments are visible before the export runs.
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
			// System attributes are added too, so the built-in columns appear; the loop below
			// skips them by header name.
			iterator = artType.listProperties(RRMType.hasSystemAttribute );
			while (iterator.hasNext()){
			    Statement nn = iterator.next();
			    Resource aRange  = (Resource) nn.getObject();
			    prop.add(aRange.getURI());
			}
		}
        String navNamespace = XmlNamespaces.RRMNavigation.getURL();
        // The navigation tag property adds the Tags column that the loop below checks.
        prop.add(navNamespace + "tag");
    

        
		GridViewState gridState = new GridViewState();
        Params params = gridState.getParams();
		// Ordering by Identifier ascending keeps the CSV rows in creation order, which lets the
		// loop below match row N against requirements[N] and the tag expectations by index.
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
		assertEquals(200, rrs.getResponseCode());
		String contentType = (String) rrs.getResponseHeaders().get("Content-Type");
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);
		byte[] content = StreamUtil.toBytes(rrs.getStream());
		String text = new String(content );
		// The exported text is passed through restoreSanitizedContent before parsing, so the
		// parser sees restored cell values rather than the sanitized form the server writes.
		String sanitized = com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser.restoreSanitizedContent(text);
		System.out.println("-->" + sanitized + "<--");

		CsvStreamParser csvParser = new CsvStreamParser(new ByteArrayInputStream(sanitized.getBytes()), CharSet.Utf8, delimiter, textDelimiter);
		// The first record is the header row; its cells give the column name for each field
		// position in the data rows.
		Record record1 = csvParser.nextRecord();
        Record record2 = csvParser.nextRecord();
        int recordNumber = 0; 
        while (record2 != null) {
        	// Each requirements row holds the values used to create that artifact, and its last
        	// element is the artifact URL; the URL is read that way below and at the tagging step.
        	List<String> list = Arrays.asList(requirements[recordNumber]);
            Iterator<IField> iter = record2.iterator();
            int fieldNo = 0;
			while (iter.hasNext()) {
            	IField field = iter.next();
				String columnHeader = record1.getField(fieldNo).getValue(CharSet.Utf8);
				fieldNo++;
				// Only the first two requirements were tagged: row 0 carries tag1, row 1 carries
				// tag1 and tag2 joined by a comma, and every other row must have an empty Tags
				// cell.
				if (columnHeader.equals("Tags")) {
					String tags = field.getValue(CharSet.Utf8);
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
					// Tags are checked by value above, so they skip the membership check below.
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
				if (columnHeader.equals("Artifact Type")) {
					assertEquals(typeName0, field.getValue(CharSet.Utf8));
				} else {
					// Every remaining cell must match one of the values used to create this row's
					// requirement, so a shifted or misordered row fails here.
					assertTrue(columnHeader + ": " + (value = field.getValue(CharSet.Utf8)), list.contains(value));
				}
			}
            record2 = csvParser.nextRecord();
            ++recordNumber;
        }    
        // Exactly four data rows, one per row of attrVals.
        assertEquals(4 , recordNumber);

        /* Check that artifacts were created in the correct Folders */
    	ContainedResources containedResources = FolderServiceClient.getContainedResources(container, repository, new RestMethodObject(this.getCurrentConfiguration()));        
    	int i;
    	for(i = 0; i < requirements.length; i++) {
    		String url = requirements[i][requirements[i].length -1];
    		String id = repository.getResourcesUrl() + "/" + url.substring(url.lastIndexOf('/')+1);
    		assertTrue(containedResources.containsResource(id));
    	}
    	// Confirms the folder check covered all four created artifacts.
    	assertEquals(4, i);

    }
    
}
