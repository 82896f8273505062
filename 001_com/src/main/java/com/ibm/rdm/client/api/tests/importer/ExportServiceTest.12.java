package com.ibm.rdm.client.api.tests.importer;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.ViewServiceClient;
import com.ibm.rdm.client.api.tests.RequirementServiceTest;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.client.api.tests.WrappedResourceServiceTest;
import com.ibm.rdm.client.api.tests.types.TypeServiceTest;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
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
 * Server round-trip tests for the export endpoint. Both tests create their own types and
 * artifacts, then post a view definition to "export" and check the returned file.
 */
public class ExportServiceTest extends ImporterTestBase {

	/**
	 * The input cell's text starts and ends with a quotation mark and has quotes inside. The test
	 * checks that a CSV export, read back with '"' as the text delimiter, still has those quotes.
	 */
	public void testThatLeadingAndTrailingQuotationIsPreserved() throws Exception {
		
		String config = getProject();
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, config, getCurrentConfiguration());
		String parentFolderURL = createFolder(null);
		String folderLocation = parentFolderURL;
		
		String suffix = System.currentTimeMillis() + "-";
		ServerTestCase.AttributeTypeValueObject[] defMix = new ServerTestCase.AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length];
		int dindex = 0;
		for (ServerTestCase.AttributeTypeValueObject o : ImportServiceTest.MIXED_TYPESYSTEM) {
			// This changes the shared MIXED_TYPESYSTEM entries in place. The time-based prefix
			// keeps attribute titles unique on the server, but it builds up across runs in the
			// same JVM.
			o.title = suffix + "-" + o.title;
			defMix[dindex++] = o;
		}
		
		String TEST_OBJECT_TYPE_NAME = suffix + "CsvTestObjectType";
		// create a simple object type from attribute def's.
		String objectTypeURL = createSimpleObjectType(typeSystem, TEST_OBJECT_TYPE_NAME, defMix, "zu");
		// Gives the server time to index the new object type before requirements of that type are
		// created.
		Thread.sleep(4000);
		// In Java this is """Requirement ""text""", which is a CSV-style value where doubled
		// quotes mean one quote. After unescaping it becomes "Requirement "text", the value
		// checked at line 132.
		String longString = "\"\"\"Requirement \"\"text\"\"\"";

		String[][] requirements = {
				{ longString, null, null, null }
		};
		// create a requirement whose first value is wrapped in quotes
		String[][] rowValues = createSomeRequirements(folderLocation, TEST_OBJECT_TYPE_NAME, defMix, requirements);
		
		// Gives the server time to index the new requirement before the export query runs.
		Thread.sleep(2000);
		
		RRCRestClient client = new RRCRestClient();
		RestResponse rrs = client.performGet(this.repository, objectTypeURL, new HashMap<String, String>());
		
		Model model = RRMModel.initialiseRRMModel();
		model.read(rrs.getStream(), objectTypeURL);
		model.getWriter().write(model, System.out, "RDF/XML-ABBREV");
		// Every attribute the object type declares through hasAttribute becomes an export column.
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
		// Primary text is added as a column so the quoted value shows up in the export.
		Resource primaryTextResource = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.PrimaryText);
		columnIds.add(primaryTextResource.getURI());
		
		GridViewState state = new GridViewState();
		
		Params params = state.getParams();
		// The empty query string means the rows come only from the requirement URIs passed to
		// setExportOptions.
		GridView view = buildGridView(state, "", null);
		
		List<String> requirementUris = new ArrayList<String>();
		for (String[] row : rowValues) {
			// The requirement URL is assumed to be in the last column of each row. Only its last
			// path segment is kept and rebased onto "resources/" of the repository. For example,
			// ".../foo/_abc" becomes "<repo>resources/_abc".
			String req = row[row.length - 1];
			req = req.substring(req.lastIndexOf('/') + 1);
			req = repository.getUrlString() + "resources/" + req;
			requirementUris.add(req);
		}
		
		view.setExportOptions(columnIds.toArray(new String[0]), requirementUris.toArray(new String[0]));

		view.addParams(params);
		
		byte[] viewData = view.toRdfXml().getBytes();
		// This is unused. The form field below builds its own String from viewData.
		String content = new String(viewData);
		
		String url  = repository.getUrlString() + "export" ;
		Map<String, String> headerMap = newRequestHeaderAttributes();
		Map<String, String> keyValuePairs = new HashMap<>();
		keyValuePairs.put("delimiter", ",");
		keyValuePairs.put("textDelimiter", "\"");
		// The delimiter and textDelimiter here must match the parser settings at line 124, or the
		// quotes read back will differ.
		keyValuePairs.put("exportFormat", "text/csv");		
		keyValuePairs.put("viewDefinition", new String(viewData));

		headerMap.put("net.galbenia.jfs.owning-context", getProject());		
		rrs = client.performMultipartFormPost(repository, url, keyValuePairs, headerMap);
		String contentType = (String) rrs.getResponseHeaders().get("Content-Type");
		// The server must label the CSV as UTF-8, and the parser decodes it as UTF-8 to match.
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);

		byte[] exportData = StreamUtil.toBytes(rrs.getStream());
		CsvStreamParser csvParser = new CsvStreamParser(new ByteArrayInputStream(exportData), CharSet.Utf8, ',', '\"');
		
		// The first record is the header row and is skipped. The test checks only the first data
		// row, which works because a single requirement is exported.
		IRecord header = csvParser.nextRecord();
		IRecord rec = csvParser.nextRecord();
		int index = 0;
		boolean isPresent = false;
		// Any column may hold the value, because column order follows hasAttribute iteration and
		// is not fixed.
		for(index=0; index < rec.size();index++){
			String value = rec.getField(index).getValue(CharSet.Utf8);
			if("\"Requirement \"text\"".equals(value)) {
				isPresent = true;
				break;
			}
		}
		assertTrue("Quotes are not handled appropriately", isPresent);
		
	}

	
	/**
	 * Exports three artifacts to an Excel file and re-imports that file unchanged with
	 * updateMatched. The modified-on date of each artifact must stay the same, which shows that an
	 * unchanged import writes nothing.
	 */
	public void testExportArtifactandReImportWithoutChange() throws Exception {
		
		String TEST_OBJECT_NAME = "ObjectType " + String.valueOf(System.currentTimeMillis());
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
		// This replaces the project-context object from the line above with one bound to the
		// current configuration.
		rmo = new RestMethodObject( getCurrentConfiguration());
		rmo.setResourceContext(getProject());
		String objectTypeUrl = service.createObjectType(TEST_OBJECT_NAME, rmo, new String[] {textDefinitionURL, artifactTypeUrl});
		think();
		String primaryString = "<div xmlns=\"http://www.w3.org/1999/xhtml\"><p>Simple Text</p></div>";
		Model artifactTypeModel = serviceTest.createExampleArtifactTypeModel(objectTypeUrl, serviceTest.getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()), getProject(), getCurrentConfiguration(), "artifact one", "Description", primaryString);
		String requirementTypeUrl01 = serviceTest.postRequirement(artifactTypeModel, getProject(), getCurrentConfiguration(), 201);
        trackAndDelete.add(requirementTypeUrl01);
        
        List<String> entryList = new ArrayList<>();
		entryList.add(requirementTypeUrl01);
		StringBuilder linkText = XlsUtilityClass.getIdTitle(entryList);
		// The identifier is the text between "id=" and "title" in the link text. It is used so
		// that artifact two's link label looks like the one the server would produce.
		String artifactIdentifierString = linkText.substring(linkText.indexOf("id=") + 3, linkText.indexOf("title")).trim();
        String dcModifiedAttrDefUrl = typeSystem.getWellKnownType(RRMType.WellKnownAttributeDefinition.ModifiedOn).getURI();
        
        think();
        
        WrappedResourceServiceTest serviceTest1 = new WrappedResourceServiceTest();
		// The image resource is embedded in artifact two, so the round trip also covers embedded
		// images.
		WrappedResourceServiceTest.WrapperAndWrapped wrapperObj = serviceTest1.createWrapperAndWrappedResource("data/image1.jpg", "image/gif", getProject(), artifactUrl1, null);
		// The rich text holds an embedded artifact, a table, a link to artifact one and an image.
		// These are the parts most likely to be rewritten on import and mark the artifact as
		// modified.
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
		// Artifact three embeds artifact one inside a div, which is another nesting that must
		// survive the round trip.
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
		RestResponse rrs = this.client.performGet(this.repository, objectTypeUrl, headerMap );
		Model model = RRMModel.initialiseRRMModel();
		model.read(rrs.getStream(), objectTypeUrl);
		model.getWriter().write(model, System.out, "RDF/XML-ABBREV");
		ResIterator itr = model.listResourcesWithProperty(RRMType.hasAttribute);
		List<String> columnIds = new ArrayList<>();
		List<String> columnWidths = new ArrayList<>();
		List<String> colums = new ArrayList<>();
		
		// The fixed columns come first, marked "s", and the type's own attributes follow, marked
		// "a". All three lists must stay the same length and in the same order, because setColumns
		// pairs them by index.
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

		// Ordering by identifier makes the exported row order stable from run to run.
		String rql = "select R1\n" +
				"where\n" +
				"R1 is <"+objectTypeUrl+">\n" +
				"order by R1.<"+ RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI() +"> asc\n";
		
		GridView view = buildGridView(state, rql, null);
		
		setColumns(view, columnIds, columnWidths, colums);
		
		// The view is stored and then read back as a private request, so the export gets the
		// server's own serialised definition instead of the client-built one.
		String viewUrl = postView(HttpContentTypes.RdfXml.getMimeType(), view.toRdfXml());
		
		RestMethodObject restRMO = new RestMethodObject( getCurrentConfiguration());
		restRMO.getRequestHeaderAttributes().put("DoorsRP-Request-Type", "private");
		restRMO.setResourceContext(getProject());
		rrs= ViewServiceClient.get(repository, restRMO, HttpContentTypes.RdfXml.getMimeType(), viewUrl);
		InputStream is = rrs.getStream();
		String inputString = StreamUtil.inputStreamToString(is);
		
		String url  = repository.getUrlString() + "export" ;
		headerMap.put("net.galbenia.jfs.owning-context", getProject());
		Map<String, String> keyValuePairs = new HashMap<>();
		keyValuePairs.put("delimiter", ",");
		// This single quote is the text delimiter for the export request. The import at line 285
		// sends no text delimiter.
		keyValuePairs.put("textDelimiter", "'");
		keyValuePairs.put("exportFormat", HttpContentTypes.MSExcel.getMimeType());
		keyValuePairs.put("viewDefinition", inputString);
		keyValuePairs.put("resourceContext", getProject());
		
		rrs = client.performMultipartFormPost(repository, url, keyValuePairs, headerMap);
		
		String contentType = (String) rrs.getResponseHeaders().get("Content-Type");
		assertEquals(HttpContentTypes.MSExcel.getMimeType() + ";charset=UTF-8", contentType);
		
		byte[] exportData = StreamUtil.toBytes(rrs.getStream());
		String attachmentName = "dataStream";
		headerMap = newRequestHeaderAttributes();
		headerMap.put("net.galbenia.jfs.owning-context", getProject());
	    Map<String,String> responseMap = new HashMap<>();
		responseMap.put("folderLocationUrl", parentFolderURL);
		responseMap.put("delimiter", ",");
		responseMap.put("importFormat", HttpContentTypes.MSExcel.getMimeType());
		responseMap.put("format", "xls");
		responseMap.put("updateMatched", "true");
		
		String importXlsUrl = repository.getImportUrl() + "/spreadSheet?format=xls";
		// The first POST uploads the file and returns the location of the imported data set. The
		// second POST, at line 306, gives that location back to run the import.
		rrs = this.makeHttpPostRequestWithAttachement(importXlsUrl, responseMap, headerMap, attachmentName, exportData);
		assertEquals(200, rrs.getResponseCode() );
		
		String location = getLocation(rrs);
		
		responseMap.put("importedDataSet", location);

		// This pause lets indexing settle. The "before" values are read after the upload, because
		// only the second POST applies changes.
		thinkPlus(2000);
		Artifact pa1 = service.getArtifact(requirementTypeUrl01);
		Attribute attrofArt1BeforeModified = pa1.getAttribute(dcModifiedAttrDefUrl); 
		Artifact pa2 = service.getArtifact(requirementTypeUrl02);
		Attribute attrofArt2BeforeModified = pa2.getAttribute(dcModifiedAttrDefUrl); 
		Artifact pa3 = service.getArtifact(requirementTypeUrl03);
		Attribute attrofArt3BeforeModified = pa3.getAttribute(dcModifiedAttrDefUrl); 
		
		rrs = client.performFormPost(repository, importXlsUrl, responseMap, headerMap);
		assertEquals(200, rrs.getResponseCode());
		
		pa1 = service.getArtifact(requirementTypeUrl01);
		pa2 = service.getArtifact(requirementTypeUrl02);
		pa3 = service.getArtifact(requirementTypeUrl03);
		
		Attribute attrofArt1AfterModified = pa1.getAttribute(dcModifiedAttrDefUrl); 
		Attribute attrofArt2AfterModified = pa2.getAttribute(dcModifiedAttrDefUrl);
		Attribute attrofArt3AfterModified = pa3.getAttribute(dcModifiedAttrDefUrl);
		
		// The modified-on value must not change. Any difference means the import updated an
		// artifact even though its exported content was unchanged.
		assertEquals(attrofArt1BeforeModified.getAttrValue(), attrofArt1AfterModified.getAttrValue());
		assertEquals(attrofArt2BeforeModified.getAttrValue(), attrofArt2AfterModified.getAttrValue());
		assertEquals(attrofArt3BeforeModified.getAttrValue(), attrofArt3AfterModified.getAttrValue());
	}

}
