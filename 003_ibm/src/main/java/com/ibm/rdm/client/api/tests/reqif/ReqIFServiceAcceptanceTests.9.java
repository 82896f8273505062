package com.ibm.rdm.client.api.tests.reqif;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.fixture.folders.FoldersFixture;
import com.ibm.rdm.client.api.tests.fixture.folders.IFoldersFixture;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.Folders;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.DataType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfDataType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;

/**
 * Acceptance tests that import ReqIF packages into a new project and check the result, either in
 * the package exported back out or through REST queries and resource fetches against the
 * repository.
 */
public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {

	private static final String REQIF_DATA_DIR = ReqIFFixture.REQIF_DATA_DIR;

	ExtendedReqIFFixture reqifFixture = null;
	
	
	/**
	 * Tests that the contents of an XHTML attribute are handled correctly.
	 */
	public void testXHTML() throws Exception {
		// The fixture creates a project, imports the package, then exports it again; only the
		// first exported package is examined.
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackageThenExportPackage("XHTML Test.reqifz");
		ReqIfPackage reqifPackage = returnData.reqIFPackages.get(0);
		// check the export
		{
			// The test package holds a single spec object, so the first one from the iterator is
			// the one under test.
			SpecObject specObj = reqifPackage.getSpecObjects().iterator().next();
			
			String value = reqifFixture.getValueForSpecObjectAttribute(specObj,
					"_3c2fad46-1a37-4733-9cb9-c6fe76be492b"); // PrimaryText
			// Line breaks are stripped before comparing, so the assertion holds whatever line
			// endings or wrapping the export produced inside the primary text.
			assertEquals("<div xmlns=\"http://www.w3.org/1999/xhtml\"><p>For comparison here is the primary text:</p><p>My &lt;OTHER&gt; Stinkin' Test!! &amp; Schtuff<br/></p></div>",
					value.replaceAll("\r", "").replaceAll("\n", ""));
			
			value = reqifFixture.getValueForSpecObjectAttribute(specObj,
					"_4aa795b9-d2d9-46af-b3e5-f087682116d8"); // ReqIf.Name; common attOfInterest -> reqif.title -> xhtml
			assertEquals("<div xmlns=\"http://www.w3.org/1999/xhtml\">My &lt;OTHER&gt; Stinkin' Test!! &amp; Schtuff</div>",
					value);
			// check the attribute value type
			String type = null;
			// The loop stops at the first value whose type ref matches; if none matches, type
			// stays null and the assertion below fails.
			for (SpecObjectValue sov : specObj.getSpecObjectValues()) {
				if (sov.getTypeRef().equals("_4aa795b9-d2d9-46af-b3e5-f087682116d8")) {
					type=sov.getType();
					break;
				}
			}
			// ReqIF.Name is exported as an XHTML attribute value even though it maps to a title,
			// matching the XHTML datatype its definition refers to.
			assertEquals("ATTRIBUTE-VALUE-XHTML", type);

			value = reqifFixture.getValueForSpecObjectAttribute(specObj,
			"_53d5b951-b271-4935-8ae4-9df5afc76b42"); // ReqIF.Description
			assertEquals("<div xmlns=\"http://www.w3.org/1999/xhtml\">This is 100% my &lt;b&gt; String description</div>",
					value);
			
			value = reqifFixture.getValueForSpecObjectAttribute(specObj,
					"_941ab00b-4089-4e53-b7f1-4fac23f11811"); // ReqIF.ExternalId
			// STRING values are not transformed, so the value stays the same even though it contains xhtml
			assertEquals("My <ORIGINAL> Stinkin' STRING!! & Schtuff", value);
		}
		
		// check that the datatypes have the right same-as and longname
		{
			DataType dt = reqifPackage.getDataTypeByIdentifier("_02362a4b-a353-4107-a061-853d3fc856c9");
			assertNotNull(dt);
			assertEquals("String", dt.getLongName());
			// Both the plain String datatype and the XHTML datatype are expected to declare the
			// XSD string URI as their same-as.
			assertEquals(XSDDatatype.XSDstring.getURI(), dt.getExtendedMetadata().getSameAs());
		}
		
		{ // check that the XHTML datatype has the right same-as and longname
			DataType dt = reqifPackage.getDataTypeByIdentifier("_4cedb1d2-ef9a-4619-ace2-b287ba998123");
			assertNotNull(dt);
			assertEquals("XHTMLString", dt.getLongName());
			assertEquals(XSDDatatype.XSDstring.getURI(), dt.getExtendedMetadata().getSameAs());
		}
		
		{ // check the attribute defs
			SpecObjectType specType = reqifPackage.getSpecObjectTypes().iterator().next();

			AttributeDefinition attDef = specType.getAttrDefByIdentifier("_53d5b951-b271-4935-8ae4-9df5afc76b42"); // ReqIF.Description
			assertEquals("_4cedb1d2-ef9a-4619-ace2-b287ba998123", attDef.getTypeRef());
			assertEquals(ReqIfDataType.XHTML, attDef.type);
			assertEquals("http://purl.org/dc/terms/description", attDef.getSameAs());
			assertFalse(attDef.isMultiValued());
			
			attDef = specType.getAttrDefByIdentifier("_4aa795b9-d2d9-46af-b3e5-f087682116d8"); // ReqIF.Name
			assertEquals("_4cedb1d2-ef9a-4619-ace2-b287ba998123", attDef.getTypeRef());
			assertEquals(ReqIfDataType.XHTML, attDef.type);
			assertEquals("http://purl.org/dc/terms/title", attDef.getSameAs());
			assertFalse(attDef.isMultiValued());
			
			attDef = specType.getAttrDefByIdentifier("_3c2fad46-1a37-4733-9cb9-c6fe76be492b"); // PrimaryText
			assertEquals("_4cedb1d2-ef9a-4619-ace2-b287ba998123", attDef.getTypeRef()); 
			// Only the suffix is checked, so the namespace in front of primaryText does not
			// matter.
			assertTrue(attDef.getSameAs().endsWith("#primaryText"));
			assertEquals(ReqIfDataType.XHTML, attDef.type);
			assertFalse(attDef.isMultiValued());
			
			attDef = specType.getAttrDefByIdentifier("_941ab00b-4089-4e53-b7f1-4fac23f11811"); // ReqIF.ExternalId
			// The ExternalId definition keeps the plain String datatype, unlike the other text
			// attributes which refer to the XHTML datatype.
			assertEquals("_02362a4b-a353-4107-a061-853d3fc856c9", attDef.getTypeRef()); // STRING allowed, since refers to EXTERNAL-ID, but otherwise xhtml should not be set in a STRING
			assertEquals(ReqIfDataType.STRING, attDef.type);
			assertFalse(attDef.isMultiValued());
			
			attDef = specType.getAttrDefByIdentifier("_522f4ac4-8c17-47c9-8f40-72a70f926c22"); // ReqIF.Format 
			assertEquals(ReqIfDataType.ENUMERATION, attDef.type);
			assertEquals("http://www.ibm.com/xmlns/rdm/types/ArtifactFormat", attDef.getSameAs());
			
			
			// These three attributes are found by their same-as URI rather than by identifier, so
			// they must be present whatever identifiers the export gives them.
			boolean haveCreated = false;
			boolean haveModified = false;
			boolean haveIdentifier = false;
			for (AttributeDefinition ad : specType.getAttributeDefinitions()) {
				System.out.println(ad.toString());
				if ("http://purl.org/dc/terms/created".equals(ad.getSameAs())) {
					haveCreated = true;
					assertEquals(ReqIfDataType.DATE, ad.type);
					assertFalse(ad.isMultiValued());
				}
				else if ("http://purl.org/dc/terms/modified".equals(ad.getSameAs())) {
					haveModified = true;
					assertEquals(ReqIfDataType.DATE, ad.type);
					assertFalse(ad.isMultiValued());
				}
				else if ("http://purl.org/dc/terms/identifier".equals(ad.getSameAs())) {
					haveIdentifier = true;
					assertEquals(ReqIfDataType.STRING, ad.type);
					assertFalse(ad.isMultiValued());
				}
			}
			// All three flags must be set; an attribute with another same-as URI is ignored by the
			// loop.
			assertTrue(haveCreated);
			assertTrue(haveModified);
			assertTrue(haveIdentifier);

		}
	}
	
	@MigrationAnnotation
	@AcceptanceTest
	public void testDeleteAndRecreateArtifact() throws Exception {
		// The imported package must yield exactly one artifact in the project for the later URI
		// comparison to be meaningful.
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("URD-failing-att2fixedReqifName.xml", true, false);
		String projUri = returnData.createdProjects.get(0);
		QueryResults queryResults = null;
		// The page size of 512 is far above the expected result counts, so every matching artifact
		// comes back in one page.
		queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
				null, null, 512, repository, createProjectContextRMO(projUri));
		assertEquals(1, queryResults.getResults().size());
		String requirementUri = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		
		// delete the artifact
		RestMethodObject rmo = createProjectContextRMO(projUri);
		// The delete must complete before the fetch below, which expects 410 for the removed URI.
		ResourceServiceClient.deleteResource(requirementUri, repository, rmo);
		
		// make sure we can't get it anymore
		think();
		// A fresh request object is made for each call so the response code read afterwards
		// belongs to that call alone.
		rmo = createProjectContextRMO(projUri);
		ResourceServiceClient.getResource(requirementUri, repository, rmo);
		// 410 means the resource is known to be gone, as opposed to never having existed.
		assertEquals(410, rmo.getResponseCode());
		
		// query for it -- should not appear
		queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
				null, null, 512, repository, createProjectContextRMO(projUri));
		assertEquals(0, queryResults.getResults().size());

		// re-import the same package so that the previously deleted URI is re-created
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "URD-failing-att2fixedReqifName.xml");
		// The configuration is built for the existing project so the re-import goes into it
		// instead of creating a new one.
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, projUri);
		// The migration flag comes from the test setup and decides whether the import runs in
		// migration mode.
		configModel.setIsMigration(isMigration);
		reqifFixture.uploadAndImport(reqIfZip,
				REQIF_DATA_DIR + "URD-failing-att2fixedReqifName.xml", reqifFixture.getMimeTypeFromFileExtension(REQIF_DATA_DIR + "URD-failing-att2fixedReqifName.xml"), configModel, projUri, true);
		{
			// The pause gives the re-import time to take effect before the URI is fetched again.
			think();
			rmo = createProjectContextRMO(projUri);
			ResourceServiceClient.getResource(requirementUri, repository, rmo);
			// A 200 here shows the deleted URI was brought back rather than a new one being made.
			assertEquals(200,rmo.getResponseCode());
		}		
		
		{// test that the queries still work
			queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
					new String[] {"dc:title"}, null, 512, repository, createProjectContextRMO(projUri));
			assertEquals(1, queryResults.getResults().size());
			// check (by URI) the re-imported requirement is the same that was deleted
			String requirementUri2 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
			// Only one artifact is expected, so the first binding is compared with the URI saved
			// before deletion.
			assertTrue(requirementUri.equals(requirementUri2)); 
			String title = queryResults.getResults().get(0).getBindingByName("title").getLiteral().getContent();
			// The title comes from the dc:title projection; the package gives this artifact a
			// generated placeholder title.
			assertEquals("[untitled artifact 1]", title);
		}

	}
	
	public void testDeleteAndRecreateLooseArtifact() throws Exception {
		// Same flow as the previous test, but with a package whose artifact is not inside a
		// module.
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("a1(16).reqifz", true, false);
		String projUri = returnData.createdProjects.get(0);
		think();

		QueryResults queryResults = null;
		queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
				null, null, 512, repository, createProjectContextRMO(projUri));
		assertEquals(1, queryResults.getResults().size());
		String requirementUri = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		
		// delete the artifact
		RestMethodObject rmo = createProjectContextRMO(projUri);
		ResourceServiceClient.deleteResource(requirementUri, repository, rmo);
		
		// make sure we can't get it anymore
		thinkPlus(5000L);
		think();
		rmo = createProjectContextRMO(projUri);
		ResourceServiceClient.getResource(requirementUri, repository, rmo);
		assertEquals(410, rmo.getResponseCode());
		
		// query for it -- should not appear
		queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
				null, null, 512, repository, createProjectContextRMO(projUri));
		assertEquals(0, queryResults.getResults().size());
		
		// re-import the same package so that the previously deleted URI is re-created
		reqifFixture.uploadAndImport("a1(16).reqifz", projUri, true);

		// it should be there now
		rmo = createProjectContextRMO(projUri);
		ResourceServiceClient.getResource(requirementUri, repository, rmo);
		assertEquals(200,rmo.getResponseCode());
		
		{// test that the queries still work
			queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
					new String[] {"dc:title"}, null, 512, repository, createProjectContextRMO(projUri));
			assertEquals(1, queryResults.getResults().size());
			// check (by URI) the re-imported requirement is the same that was deleted
			String requirementUri2 = queryResults.getResults().get(0).getBindingByName("resource").getUri();
			assertTrue(requirementUri.equals(requirementUri2)); 
			String title = queryResults.getResults().get(0).getBindingByName("title").getLiteral().getContent();
			// Unlike the previous test, this artifact keeps the title given in the package.
			assertEquals("art1", title);
		}
		
	}
	
	@MigrationAnnotation
	@AcceptanceTest
	public void testDeleteAndRecreateFolders() throws Exception {
		FoldersFixture fixture = new FoldersFixture(this);
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackage("Folders.reqifz", true, false);
		String projUri = returnData.createdProjects.get(0);
		String folderUri = null;
		Folders folders = FolderServiceClient.getFolders(projUri, repository, new RestMethodObject(getCurrentConfiguration()));
		// The first folder whose title starts with JKE is picked; if none matches, folderUri stays
		// null for the recursive delete.
		for (Folder f : folders.getFolder()) {
			if (f.getTitle().startsWith("JKE")) {
				folderUri = f.getUri();
				break;
			}
		}
		// The folder count is saved before deletion so it can be compared after the re-import.
		int originalFoldersSize = folders.getFolder().size();
		QueryResults queryResults = null;
		queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
				null, null, 512, repository, createProjectContextRMO(projUri));
		// The package holds two artifacts, both expected to sit under the deleted folder.
		assertEquals(2, queryResults.getResults().size());
		// Only the first artifact's URI is kept to check deletion and recreation.
		String requirementUri = queryResults.getResults().get(0).getBindingByName("resource").getUri();
		
		// delete the folder
		((IFoldersFixture)fixture).doRecursiveDelete(folderUri, createProjectContextRMO(projUri));
		
		// make sure we can't get it anymore
		think();
		folders = FolderServiceClient.getFolders(projUri, repository, new RestMethodObject(getCurrentConfiguration()));
		// One folder is expected to remain once the JKE folder and its contents are gone.
		assertEquals(1, folders.getFolder().size());
		queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
				null, null, 512, repository, createProjectContextRMO(projUri));
		// No artifacts remaining shows the recursive delete reached both of them.
		assertEquals(0, queryResults.getResults().size());
		
		{// the deleted artifact is gone
			RestMethodObject rmo = createProjectContextRMO(projUri);
			ResourceServiceClient.getResource(requirementUri, repository, rmo);
			assertEquals(410, rmo.getResponseCode());
		}

		// re-import the same package so the previously deleted URIs are re-created
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "Folders.reqifz");
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, projUri);
		configModel.setIsMigration(isMigration);
		reqifFixture.uploadAndImport(reqIfZip,
				REQIF_DATA_DIR + "Folders.reqifz", reqifFixture.getMimeTypeFromFileExtension("Folders.reqifz"), configModel, projUri, true);
		
		// reqif artifact URI is back
		{
			think();
			RestMethodObject rmo = createProjectContextRMO(projUri);
			ResourceServiceClient.getResource(requirementUri, repository, rmo);
			assertEquals(200, rmo.getResponseCode());
		}

		{// test that the queries still work
			queryResults = QueryServiceClient.query("rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<"+projUri+">",
					new String[] {"dc:title"}, null, 512, repository, createProjectContextRMO(projUri));
			assertEquals(2, queryResults.getResults().size());
		}

		// there are folders again and number of folders has the same count as before recreation.
		{
			folders = FolderServiceClient.getFolders(projUri, repository, new RestMethodObject(getCurrentConfiguration()));
			// More than the single remaining folder must exist again after the re-import.
			assertTrue(folders.getFolder().size() > 1);
			folderUri = null;
			for (Folder f : folders.getFolder()) {
				if (f.getTitle().startsWith("JKE")) {
					folderUri = f.getUri();
					break;
				}
			}
			assertNotNull(folderUri);
			// The folder count must be back to what it was right after the first import.
			assertEquals(originalFoldersSize, folders.getFolder().size());
		}
	}
	

	
	public void testCommonAttributesRememberAssociations() throws Exception {
		// Uses a reference package whose identifiers are kept after export, so lookups by
		// identifier work.
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackageThenExportPackage("TC1100_E0000_S10_Reference.reqif");
		ReqIfPackage reqifPackage = returnData.reqIFPackages.get(0);
		// check that the location of the attribute definition remains the same and the same type definition remains
		{
			SpecObjectType type = reqifPackage.getSpecObjectTypeByIdentifier("ID_TC1100_SpecObjectType");

			AttributeDefinition attDef = type.getAttrDefByIdentifier("ID_TC1100_SpecObjectTypeAttributeDefinitionXhtml_ReqIF.Name"); // ReqIF.Name has xhtml value
			// If the identifier for the spec object type definition is not found, the one named
			// for the specification type is tried.
			if (attDef == null) {
				attDef = type.getAttrDefByIdentifier("ID_TC1100_SpecificationTypeAttributeDefinitionXHTML_ReqIF.Name"); // workaround: specification instead of object
			}
			String typeRef = attDef.getTypeRef();
			assertEquals("ID_TC18xx_DatatypeDefinitionXhtml", typeRef);
			// Both the element name and the enum are checked so the definition stays valid against
			// the schema.
			assertEquals("ATTRIBUTE-DEFINITION-XHTML", attDef.type.attrDefName);
			assertEquals(ReqIfDataType.XHTML, attDef.type);

			AttributeDefinition reqifTextAttDef = null;
			{
				// find the DataType for XHTML -- ensure that one still exists in the reqif package after export
				// and that The ReqIF.Text AttributeDefinition is still associated with it
				// find the ReqIf.Text attribute def and remember its typeref
				for (AttributeDefinition ad : type.getAttributeDefinitions()) {
					// ReqIF.Text is found by long name because its identifier may change across
					// the import and export.
					if ("ReqIF.Text".equals(ad.getLongName())) {
						reqifTextAttDef = ad;
						break;
					}
				}
				assertNotNull(reqifTextAttDef);
				// the XHTMLString dataType that is associated with the specobject Name
				DataType dt = reqifPackage.getDataTypeByIdentifier("ID_TC18xx_DatatypeDefinitionXhtml");
				assertNotNull(dt);
				// now, find the XHTMLString dataType -- it may have a different identifier after being re-imported
				// and verify that it is the one that is referenced by the reqiftext attrdef
				DataType xhtmlStringDataType = null;
				for (DataType xhdt : reqifPackage.getDataTypes()) {
					// The XHTML datatype is found by long name for the same reason; the first
					// match is taken.
					if ("XHTMLString".equals(xhdt.getLongName())) {
						xhtmlStringDataType = xhdt;
						break;
					}
				}
				assertNotNull(xhtmlStringDataType);
				// ReqIF.Text must still refer to the XHTML datatype after the round trip.
				assertEquals(xhtmlStringDataType.getIdentifier(), reqifTextAttDef.getTypeRef());
			}

			// also make sure that the values remain
			{
				SpecObject so = reqifPackage.getSpecObjectByIdentifier("ID_TC1100_SpecObject1");
				boolean hasReqIFName = false;
				boolean hasReqIfText = false;
				for (SpecObjectValue sov : so.getSpecObjectValues()) {
					// Either ReqIF.Name identifier is accepted, matching the fallback used for the
					// definition above.
					if ("ID_TC1100_SpecObjectTypeAttributeDefinitionXhtml_ReqIF.Name".equals(sov.getTypeRef())
							|| "ID_TC1100_SpecificationTypeAttributeDefinitionXHTML_ReqIF.Name".equals(sov.getTypeRef())) {
						// in order to validate it has the right type to satisfy the schema
						assertEquals("ATTRIBUTE-VALUE-XHTML", sov.getType());
						hasReqIFName = true;
					}
					else if (reqifTextAttDef.getIdentifier().equals(sov.getTypeRef())) {
						assertEquals("ATTRIBUTE-VALUE-XHTML", sov.getType());
						hasReqIfText = true;
					}
				}
				// Both values must be present on the spec object, and each as an XHTML attribute
				// value.
				assertTrue(hasReqIFName);
				assertTrue(hasReqIfText);
			}
			
		}
		
	}
	
}
