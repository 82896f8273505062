package com.ibm.rdm.client.api.tests.importer;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.LinkService20Test;
import com.ibm.rdm.client.api.tests.LinkTypeServiceClientTest;
import com.ibm.rdm.client.api.tests.RequirementServiceTest;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.client.api.tests.types.TypeServiceTest;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExportServiceTest extends ImporterTestBase {

	/**
	 * Test exporting a column for a well known link type
	 * 
	 * @throws Exception
	 */
	public void testWellKnownLinkColumn() throws Exception {
		// The time suffix gives each run a distinct type name.
		String objectTypeName = "ObjectType " + System.currentTimeMillis(); //$NON-NLS-1$

		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(),
				getCurrentConfiguration());
		
		String linkServiceUrl = repository.getLinks20Url();

		TypeServiceTest typeService = new TypeServiceTest();

		RequirementServiceTest reqTest = new RequirementServiceTest();

		// Pauses between server calls so each created resource is in place before the next step
		// uses it.
		think();

		// create primary text definition
		String predefinedPrimaryTextUrl = RequirementServiceTest
				.getPredefinedPrimaryTextUrl(getProject());
		assertNotNull(predefinedPrimaryTextUrl);

		String artifactFormatDefinitionURL = RequirementServiceTest
				.getPredefinedArtifactFormatDefinitionUrl(getProject(),
						getCurrentConfiguration());

		RestMethodObject rmo = createProjectContextRMO();
		// The project-context rmo is replaced at once. This one carries the configuration, and the
		// project is set as the resource context just below.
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
		
		for (RRMType.WellKnownLinkType wellKnownLinkType : RRMType.WellKnownLinkType.values()) {
			// Both loops use this filter. External and resource-less types get neither a link nor
			// a column.
			if (wellKnownLinkType.getResource() == null || wellKnownLinkType == RRMType.WellKnownLinkType.External){	// skip link types without a resource and external links
				continue;
			}
			
			Resource linkTypeResource = typeSystem.getWellKnownType(wellKnownLinkType);

			// Re-reads the target requirement on every pass so each new link is built against its
			// current server state.
			model01 = BaseJenaServiceClient.getModel(requirementLocation01, repository, rmo);

			Resource linkResource = LinkService20Test.makeSimpleLink(
					model00.createResource(requirementLocation00),
					linkTypeResource,
					model00.createResource(requirementLocation01), "");

			// create the link on the server
			BaseJenaServiceClient.createModel(repository, rmo, linkServiceUrl,
					linkResource.getModel(), HttpContentTypes.RdfXml.getMimeType());

			// The link service reports the new link's URL in the Location header, and this header
			// is read from the same rmo used for the POST. A null value means the link was not
			// created.
			String linkUrl00 = (String) rmo.getResponseHeaderAttributes().get("Location");
			assertNotNull(linkUrl00);
		
		}

		think();
		
		// Now that we have 2 requirements of the same artifact type, generate view definition and test page
		//
		GridViewState state = new GridViewState();
		Params params = state.getParams();
		// Filters to the new object type and sorts by Identifier, so the two artifacts come back
		// in a stable order.
		String rqlQuery = "select R1\nwhere\nR1 is <" + objectTypeUrl + ">\norder by R1.<"
				+ RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc\n";
		
		GridView view = buildGridView(state, rqlQuery, null);
		view.addParams(params);

		List<String> columnUris = new ArrayList<String>();
		List<String> columnWidths = new ArrayList<String>();
		List<String> columnTypes = new ArrayList<String>();

		for (RRMType.WellKnownLinkType wellKnownLinkType : RRMType.WellKnownLinkType.values()) {
			// Must skip the same types as the link-creation loop above, so each column matches a
			// link that was created and the header count below still holds.
			if (wellKnownLinkType.getResource() == null || RRMType.WellKnownLinkType.External == wellKnownLinkType){     // skip link types without a resource and external links
				continue;
			}
			
			Resource linkTypeResource = typeSystem.getWellKnownType(wellKnownLinkType);
			
			// Link columns here use the "_BI" suffix, one column per link type. The custom-link
			// test uses "_OBJ" and "_SUB" instead for each direction.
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
		// Uses '@' and a single quote instead of comma and double quote. The parser below must be
		// built with the same two characters or fields will split wrongly.
		formParameters.put("delimiter", "@");
		formParameters.put("textDelimiter", "'");
		formParameters.put("exportFormat", "text/csv");
		// The view definition is sent as the RDF/XML text of the GridView. It is built from
		// platform-default bytes, so its encoding depends on the JVM default charset.
		formParameters.put("viewDefinition", new String(contents));
		formParameters.put("resourceContext", getProject());

		RestResponse rrs = client.performMultipartFormPost(repository, url,
				formParameters, requestHeaderAttributes);
		
		String contentType = (String) rrs.getResponseHeaders().get("Content-Type"); //$NON-NLS-1$
		// The server must label the export as CSV with UTF-8. The parser below decodes with
		// CharSet.Utf8 on that basis.
		assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType); //$NON-NLS-1$
		
		byte[] bytes = StreamUtil.toBytes(rrs.getStream());
		
		System.out.println("-->" + new String(bytes) + "<--");
		
		CsvStreamParser csvStreamParser = new CsvStreamParser(new ByteArrayInputStream(bytes), 
				CharSet.Utf8, '@', '\'');
		
		IRecord headerRecord = csvStreamParser.nextRecord();
		
		Iterator<IField> i = headerRecord.iterator();
		
		int id = 0;
		// Maps header text to column position. Duplicate header texts keep only the last index.
		Map<String, Integer> headerIndex = new HashMap<String, Integer>();
		
		while (i.hasNext()) {
			
			IField f = i.next();
			headerIndex.put(f.getValue(CharSet.Utf8), id);
			id++;
		}
				

		
		// Reads the first data row. The header was consumed just above, so only data rows reach
		// the count below.
		CsvStreamParser.Record record = csvStreamParser.nextRecord();
		int n = 0;

		while (record != null) {
			// The first data record is read before the loop, so n counts it and every record after
			// it. A null first record leaves n at 0, and two artifacts give n = 2.
			record = csvStreamParser.nextRecord();
			n++;
		}
		
		// Header count is the link-type columns plus two fixed columns. The link loop skips
		// External and any type without a resource, and this assumes that drops exactly one value,
		// so an added enum value without a resource breaks the count.
		assertEquals(RRMType.WellKnownLinkType.values().length - 1 + 2, headerRecord.size()); 
		assertEquals(2, n);
	}
	
	/**
	 * Test exporting the link columns of both directions for a custom link type with a sameAs URI
	 * 
	 * @throws Exception
	 */
	public void testLinkColumnWithRDFURI() throws Exception {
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
		
		// The time suffix keeps the designation unique across runs. The subject and object labels
		// are asserted as the export headers below.
		String designation = "CustomLinkType_" + System.currentTimeMillis();
		String testObjectLabel = "ToLabel";
		String testSubjectLabel = "FromLabel";
		
		String sameAsUrl = "http://myorg.com/xlmns/Link";

		rmo = new RestMethodObject(getCurrentConfiguration(), getProject());
		LinkTypeServiceClientTest linkTypeCreation = new LinkTypeServiceClientTest();
		String linkTypeLocation = linkTypeCreation.createCustomLinkType (designation, null, sameAsUrl, testObjectLabel, testSubjectLabel, rmo);
	
		// Only the URI of this resource is used to build the link and the column ids. Creating it
		// in model00 adds it to that local model only.
		Resource linkTypeResource = model00.createResource(linkTypeLocation);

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
		
		CsvStreamParser.Record record = csvStreamParser.nextRecord();
		
		// Two link columns (_OBJ and _SUB) plus two fixed columns give four fields. The switch
		// below relies on this order.
		assertEquals(4, record.size());
		
		Iterator<IField> i = record.iterator();
		
		int id = 0;
		Map<String, Integer> headerIndex = new HashMap<String, Integer>();
		
		while (i.hasNext()) {
			
			IField f = i.next();
			
			String headerStr = f.getValue(CharSet.Utf8);
			
			// Link headers may carry a "Link:" prefix. It is stripped so they can be compared with
			// the bare labels set on the custom link type.
			if (headerStr.startsWith("Link:"))
			{
				headerStr = headerStr.substring ("Link:".length());
			}
			
			headerIndex.put(headerStr, id);
			
			switch (id)
			{
				// The subject-side label comes first, even though the _OBJ column was added first.
				// So the export order for these columns is not the order they were given in the
				// view.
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
			
			// Only link types with a project-specific form have an instance in the project, so
			// only those get a link created.
			if (!oslcLinkType.shouldHaveProjectSpecificForm())
			{
				continue;
			}
			
			// Looks up the project instance that has the well-known URI as its sameAs. It is
			// tracked for deletion along with the requirements.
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

		// Unlike the link-creation loop, this adds a column for every OSLC link type, with type
		// "s" and the well-known URI as the column id.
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
		
		// Assumes OSLCLinkType has a fixed number of values. Every value gets a column, not only
		// those with a project-specific form, so header size is the enum count plus any fixed
		// columns, and a change to the enum changes this number.
		assertEquals(16, headerRecord.size());
		assertEquals(2, n);
	}
}
