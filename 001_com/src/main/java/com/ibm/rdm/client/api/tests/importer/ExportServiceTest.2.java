package com.ibm.rdm.client.api.tests.importer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.LinkService20Test;
import com.ibm.rdm.client.api.tests.RequirementServiceTest;
import com.ibm.rdm.client.api.tests.types.TypeServiceTest;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.IRecord;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.xls.XlsStreamParser;
import com.ibm.rdm.rql.expr.Params;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExportServiceTest extends ImporterTestBase {

	public void testRMtoRmLinkMarkupCSV() throws Exception {
		// The timestamp keeps the object type name distinct between runs against the same
		// repository.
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
		
		// think() runs after each server write so the next read or query sees the change.
		think();

		String primaryTextAttrDefUrl = RequirementServiceTest.getPredefinedPrimaryTextUrl(getProject());
		assertNotNull(primaryTextAttrDefUrl);
		String artifactFormatAttrDefUrl = RequirementServiceTest
				.getPredefinedArtifactFormatDefinitionUrl(getProject(),
						getCurrentConfiguration());

		RestMethodObject rmo = createProjectContextRMO();
		// The RMO from createProjectContextRMO is replaced at once; this one carries the current
		// configuration and the project as resource context, and the later getModel and
		// createModel calls use it.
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
		think();

		// Each created resource goes into trackAndDelete so the test base can remove it
		// afterwards.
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
		sb.append("<div xmlns=\"http://www.w3.org/1999/xhtml\">"); // open
		// div
		sb.append("<p>Primary Text</p>");
		// Both anchors point at artifacts created above, so the export has real links in artifact
		// three's primary text to turn into markup.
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

		think();
		trackAndDelete.add(requirementUrl2);

		requirementModel2 = BaseJenaServiceClient.getModel(requirementUrl2,
				repository, rmo);

		/*******************************************
		 * Create Link from Req 0 to req 1
		 *******************************************/

		List<Resource> linkTypes = new ArrayList<Resource>();
		// External is skipped and so are types with no resource; each remaining type is mapped
		// through the project type system so the link uses this project's URI, not the generic
		// one.
		for (RRMType.WellKnownLinkType lt : RRMType.WellKnownLinkType.values()) {
			Resource ltRes = lt.getResource();
			if (ltRes != null
					&& RRMType.WellKnownLinkType.External != lt) {
				Resource realLt = pts.getWellKnownType(lt);
				linkTypes.add(realLt);
			}
		}

		// One link per type is posted from artifact one to artifact two, so artifact two's
		// "Link:Link From" column should hold a link marker in the export.
		for (Resource lt : linkTypes) {

			// Artifact two is fetched again before each link is posted, so the model reflects the
			// server after the previous link was added.
			requirementModel1 = BaseJenaServiceClient.getModel(requirementUrl1,
					repository, rmo);

			Resource linkResource = LinkService20Test.makeSimpleLink(
					requirementModel0.createResource(requirementUrl0),
					lt,
					requirementModel0.createResource(requirementUrl1), "");

			BaseJenaServiceClient.createModel(repository, rmo, linkServiceUrl,
					linkResource.getModel(), HttpContentTypes.RdfXml
							.getMimeType());
			// The link service reports the new link's address in the Location header of the same
			// RestMethodObject; the address is tracked so the link is removed along with the
			// artifacts.
			String location = (String) rmo.getResponseHeaderAttributes().get("Location");
			assertNotNull(location);

			trackAndDelete.add(location);
		}

		think();

		GridViewState state = new GridViewState();
		Params params = state.getParams();
		// The query selects every artifact of the new type, ordered by Identifier, so the export
		// holds only the three artifacts made here in creation order.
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
		// This filter must match the one used when creating links, so every link type that was
		// posted also gets a "_BI" column in the view; a type added to one loop only would leave
		// links unexported or columns empty.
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
		// Primary Text and Title come after the link columns; modelIds, colTypes and colWidths are
		// parallel lists and must stay the same length and order.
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

		// The grid's RDF/XML stands in for what the grid client would post and is sent as the
		// viewDefinition form field.
		String renderedGrid = gridView.toRdfXml(); // simulated output from grid

		byte[] input = renderedGrid.getBytes();

		String csvUrl = (new StringBuilder(String.valueOf(repository.getUrlString()))
				.append("export")).toString();

		Map<String, String> reqHeader = newRequestHeaderAttributes();
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("delimiter", ",");
		// The text delimiter is a single quote, and the CSV parser below is built with the same
		// delimiter and quote characters; changing one side alone breaks the parse.
		queryParams.put("textDelimiter", "'");
		queryParams.put("exportFormat", "text/csv");
		queryParams.put("viewDefinition", new String(input));
		queryParams.put("resourceContext", getProject());

		RestResponse rrs = client.performMultipartFormPost(repository, csvUrl,
				queryParams, reqHeader);

		String responseContentType = (String) rrs.getResponseHeaders().get(
				"Content-Type");
		// The server is expected to mark the CSV body as UTF-8, matching the charset the parser
		// uses.
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", responseContentType);
		byte[] data = StreamUtil.toBytes(rrs.getStream());

		System.out.println("-->" + new String(data) + "<--");

		CsvStreamParser parser = new CsvStreamParser(new ByteArrayInputStream(
				data), CharSet.Utf8, ',', '\'');

		// The first record is the header row; column names map to indexes so the checks do not
		// depend on column order.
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
			// These lookups throw a NullPointerException if the export renames a column, failing
			// the test rather than skipping the check.
			int name_idx = idxMap.get("Name").intValue();
			int lff_idx = idxMap.get("Link:Link From").intValue();
			int primary_text_idx = idxMap.get("Primary Text").intValue();

			String recName = rec.getField(name_idx).getValue(CharSet.Utf8);
			String lff = rec.getField(lff_idx).getValue(CharSet.Utf8);
			String primaryText = rec.getField(primary_text_idx).getValue(
					CharSet.Utf8);

			// Artifact one is read but not checked; it is only a link target.
			if ("artifact two".equals(recName)) {
				assertTrue(lff.contains("LINK"));
			} else if ("artifact three".equals(recName)) {
				assertTrue(primaryText.contains("LINK"));
			}

			rec = parser.nextRecord();
			recCount++;
		}

		// The header count is the link columns plus Primary Text and Title plus any columns the
		// export adds itself, so it moves with the number of WellKnownLinkType values that have a
		// resource and are not External.
		assertEquals(10, header.size()); // 10 modelids
		// Exactly three rows are expected because the query matches only the artifacts created in
		// this test.
		assertEquals(3, recCount); // 3 artifacts to export

	}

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
		// Unlike the CSV test, this request also names the project as owning context in a header.
		reqHeader.put("net.galbenia.jfs.owning-context",
				getProject());

		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("delimiter", ",");
		queryParams.put("textDelimiter", "'");
		// Delimiter and text delimiter are still sent, but the spreadsheet parser below takes
		// neither.
		queryParams.put("exportFormat", HttpContentTypes.MSExcel.getMimeType());
		queryParams.put("viewDefinition", new String(input));
		queryParams.put("resourceContext", getProject());

		RestResponse rrs = client.performMultipartFormPost(repository, xlsUrl,
				queryParams, reqHeader);

		String responseContentType = (String) rrs.getResponseHeaders().get(
				"Content-Type");
		// The spreadsheet type is also expected with a UTF-8 charset parameter.
		assertEquals(HttpContentTypes.MSExcel.getMimeType() + ";charset=UTF-8", responseContentType);

		byte[] data = StreamUtil.toBytes(rrs.getStream());

		System.out.println("-->" + new String(data) + "<--");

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
				// In the spreadsheet the embedded anchor in artifact three's primary text is
				// expected as "EMBEDDED", whereas the CSV test looks for "LINK".
				assertTrue(primaryText.contains("EMBEDDED"));
			}

			rec = parser.nextRecord();
			recCount++;
		}

		// Only the header width is checked here; the row count is counted but not asserted.
		assertEquals(10, header.size()); // 10 modelids
	}
}
