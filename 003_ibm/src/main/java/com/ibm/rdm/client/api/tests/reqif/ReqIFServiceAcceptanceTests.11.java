package com.ibm.rdm.client.api.tests.reqif;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.TagServiceClient;
import com.ibm.rdm.client.api.WrappedResourceServiceClient;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.requirements.RequirementFixture;
import com.ibm.rdm.client.api.tests.types.TypeServiceTest;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.DataType;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeString;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.TagAssociation;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.common.tag.TaggedResources;
import com.ibm.rdm.fronting.server.common.tag.Tags;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 
 * Tests for ReqIF service functionality
 *
 */
public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {
	private static final String REQIF_DATA_DIR = ReqIFFixture.REQIF_DATA_DIR;
	ExtendedReqIFFixture reqifFixture = null;
	private RequirementFixture requirementsFixture;
	
	@AcceptanceTest
	public void testDeleteAndRecreateWrappedResources() throws Exception {
		
		ReqIFFixture.FixtureData fixtureData = this.reqifFixture.createProjectAndImportPackage("EmbeddedImg.reqifz", true, false);
		String project1Url = fixtureData.createdProjects.get(0);
		
		// Wait for the import work to finish before querying for wrapper resources.
		think();
		
		// Wrapper resources are found by their artifact format, built as the project's format type
		// URL plus "#" and the wrapper format name. A limit of 512 is far above the single match
		// expected here.
		QueryResults results = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, project1Url) + "#" + RRMType.ArtifactFormats.WrapperResource.getName() + ">", new String[] { "rm:wrappedResourceURI" }, null, 512, repository, createProjectContextRMO(project1Url));
		assertEquals(1, results.getResults().size());
		
		String wrapperResourceUri = results.getResults().get(0).getBindingByName("resource").getUri();
		
		String wrappedResourceUri = results.getResults().get(0).getBindingByName("wrappedResourceURI").getUri();
		
		RestMethodObject rmo = createProjectContextRMO(project1Url);
		// Delete only the wrapped content. The next steps check that its wrapper is then gone as
		// well (410) and is no longer returned by the query.
		WrappedResourceServiceClient.deleteResource(wrappedResourceUri, repository, rmo);

		// Give the server time to carry out the delete before checking that the wrapper is gone.
		think();		
		
		rmo = createProjectContextRMO(project1Url);
		ResourceServiceClient.getResource(wrapperResourceUri, repository, rmo);
		assertEquals(410, rmo.getResponseCode());
		
		results = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, project1Url) + "#" + RRMType.ArtifactFormats.WrapperResource.getName() + ">", new String[] { "rm:wrappedResourceURI" }, null, 512, repository, createProjectContextRMO(project1Url));
		assertEquals(0, results.getResults().size());
		
		// Import the same package again into the same project. The asserts below require the
		// earlier wrapper and wrapped URIs to be restored, not replaced by new resources.
		this.reqifFixture.uploadAndImport("EmbeddedImg.reqifz", project1Url, true);
		
		rmo = createProjectContextRMO(project1Url);
		ResourceServiceClient.getResource(wrapperResourceUri, repository, rmo);
		assertEquals(200, rmo.getResponseCode());
		
		results = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, project1Url) + "#" + RRMType.ArtifactFormats.WrapperResource.getName() + ">", new String[] { "rm:wrappedResourceURI", "dc:title"}, null, 512, repository, createProjectContextRMO(project1Url));
		assertEquals(1, results.getResults().size());
		
		String wrapperResourceUri2 = results.getResults().get(0).getBindingByName("resource").getUri();
		String wrappedResourceUri2 = results.getResults().get(0).getBindingByName("wrappedResourceURI").getUri();
		
		// Matching URIs show that the reimport reused the identity of the deleted resources.
		assertTrue(wrapperResourceUri.equals(wrapperResourceUri2));
		assertTrue(wrappedResourceUri.equals(wrappedResourceUri2));
		
		// The title comes only from the "dc:title" binding added to this query. The earlier
		// queries did not ask for it.
		String title = results.getResults().get(0).getBindingByName("title").getLiteral().getContent();
		assertEquals("ibm_logo_print.png", title);
	}
	
	@AcceptanceTest
	public void testImportOfMigratedPicture() throws Exception {
		// This config model is never passed to the import below. The call builds its own
		// configuration from its boolean flags.
		ReqIFImportConfiguration configModel = this.reqifFixture.getDefaultConfigModel(null, this.getProject());
		configModel.setIsMigration(this.isMigration);
		ReqIFFixture.FixtureData returnData = this.reqifFixture.createProjectAndImportPackage("MigrationPackage-withPicture.reqifz", false, true);
		String reqifPackageMetadataUri = returnData.reqIFPackageMetadatas.get(0);
		
		assertNoErrorsInReport(reqifPackageMetadataUri, reqifFixture);
	}
	
	public void testTags() throws Exception {
		
		// The package carries the tags checked below, and this test goes on to export them again.
		ReqIFFixture.FixtureData returnData = this.reqifFixture.createProjectAndImportPackage("TagsTest.reqifz", true, false);
		String projUri = returnData.createdProjects.get(0);
		
		String reqifPackageMetadataUri = returnData.reqIFPackageMetadatas.get(0);
		
		assertNoErrorsInReport(reqifPackageMetadataUri, reqifFixture);
		
		RequirementFixture reqFixture = new RequirementFixture(this);
		reqFixture.setRepository(repository);
		
		QueryResults queryResults = QueryServiceClient.query("dc:isPartOf=<" + repository.getTagsUrl() + "> and jazz:resourceContext=<" + projUri + ">"
				, new String[] { "dc:title" }, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));

		// This count covers every tag in the new project, so it includes any tags the project
		// starts with, not only the imported ones.
		assertEquals(7, queryResults.getResults().size());
		String tagUri = getTagUriForName(queryResults.getResults(),"Core Functionality");
		TaggedResources taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, taggedResources.getTaggedResource().size());
	
		tagUri = getTagUriForName(queryResults.getResults(),"Enterprise");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(2, taggedResources.getTaggedResource().size());
		
		tagUri = getTagUriForName(queryResults.getResults(),"Release 1");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, taggedResources.getTaggedResource().size());
		
		tagUri = getTagUriForName(queryResults.getResults(),"Private Banking & Securities");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, taggedResources.getTaggedResource().size());

		//some artifacts are created in an asynch job, so wait for them
		think();
		
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projUri) + "#"
				+ RRMType.ArtifactFormats.Text.getName() + "> and jazz:resourceContext=<" + projUri + ">" , null, null,
				512, repository,
				new RestMethodObject(getCurrentConfiguration()));
		
		assertEquals(3, queryResults.getResults().size());
		
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projUri) + "#"
				+ RRMType.ArtifactFormats.Text.getName() + "> and jazz:resourceContext=<" + projUri + "> and dc:title=\"Tom2*\"" , null, null,
				512, repository,
				new RestMethodObject(getCurrentConfiguration()));
		
		assertEquals(1, queryResults.getResults().size());
		String uri = queryResults.getResults().get(0).getUri("resource");
		
		Tags tagsForResource =TagServiceClient.getTagsForResource(uri, repository, new RestMethodObject(getCurrentConfiguration()));
		int size = tagsForResource.getTag().size();
		
		assertEquals(2, size);
		String tag1 = tagsForResource.getTag().get(0).getTitle();
		String tag2 = tagsForResource.getTag().get(1).getTitle();
		// Tag order is not fixed, so the check only needs two different titles, each one of the
		// two expected tags.
		assertTrue(!tag1.equals(tag2) && (tag1.equals("Core Functionality") || tag1.equals("Enterprise")) && (tag2.equals("Core Functionality") || tag2.equals("Enterprise")));		
		
		String importedGeneratedReqIFDefinitionUri = reqifFixture.getReqifDefinitionForPackageMetadata(reqifPackageMetadataUri);
		// Export the definition created by the import. This checks that tags and their
		// associations survive a round trip.
		String completedPackageMetadataUri = reqifFixture.exportPackage(importedGeneratedReqIFDefinitionUri, projUri);		
		assertNoErrorsInReport(completedPackageMetadataUri, reqifFixture);

		String reqifPackageUri = reqifFixture.retrievePackageUriFromMetadataUri(completedPackageMetadataUri, projUri);

		RestMethodObject rmo = new RestMethodObject(getDefaultConfiguration(repository, projUri));
		byte[] zippedPackage = ResourceServiceClient.getResource(reqifPackageUri, this.repository, rmo);
		
		assertEquals(200, rmo.getResponseCode());
		
		// The exported package comes back compressed and must be unpacked before it can be parsed
		// as ReqIF text.
		byte[] unGzippedBytes = ReqIFFixture.getUnzippedBytesForReqifPackage(zippedPackage);
		String ungzippedStr = new String(unGzippedBytes);
		
		ReqIfPackage reqIfModelFromString = reqifFixture.getReqIfModelFromString(ungzippedStr);
		
		Collection<Specification> specifications = reqIfModelFromString.getSpecifications();
		assertEquals(1, specifications.size());
		
		// Only four tags end up in the export, even though more tags exist in the project. They
		// are linked by four associations that cover five spec object references in total.
		assertEquals(4, reqIfModelFromString.getTags().size());
		assertEquals(4, reqIfModelFromString.getTagAssociations().size());
		
		int numOfAssociations = 0;
		for (TagAssociation tagAssociation: reqIfModelFromString.getTagAssociations()){
			String tagRef = tagAssociation.getTagRef();
			assertTrue(reqIfModelFromString.getTags().containsKey(tagRef));
			
			List<String> specObjectRefs = tagAssociation.getSpecObjectRefs();
			numOfAssociations += specObjectRefs.size();
		}
		// This sums references across all associations. An association can point at more than one
		// spec object.
		assertEquals(5, numOfAssociations);
	}
	
	@MigrationAnnotation
	public void testDuplicateTags() throws Exception {
		
		// The time suffix keeps the project name unique across runs, so the tags created below
		// meet no leftovers from earlier runs.
		ServerSetupTestCase.ProjectCreationData projData = createProjectAreaWithExtendedData("ReqifStep1"+System.currentTimeMillis());
		String projUri = projData.projectUrl;
		setCurrentProjectName(getProjectByUrl(projUri).getName());
		setCurrentConfiguration(projData.configurationUrl);
		
		// These tags have the same names as tags in the package. This makes the import clash with
		// them, so it must give the imported tags new names.
		String tagUrl = createTag("Core Functionality", "Core Functionality", Scope.PUBLIC, projUri);
		String tagUrl2 = createTag("Enterprise", "Enterprise", Scope.PUBLIC, projUri);
		
		// Tags and the project are recorded for cleanup after the test.
		trackAndDelete.add(tagUrl);
		trackAndDelete.add(tagUrl2);
		
		//now import a set containing those same tags
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "TagsTest.reqifz");

		ReqIFImportConfiguration configModel = this.reqifFixture.getDefaultConfigModel(null, projUri);
		configModel.setIsMigration(this.isMigration);
		
		String reqifPackageMetadataUri = this.reqifFixture.uploadAndImport(reqIfZip, "TagsTest.reqifz",
				this.reqifFixture.getMimeTypeFromFileExtension("TagsTest.reqifz"), configModel, projUri, true);
		
		trackAndDelete.add(projUri);

		think();
		
		assertNoErrorsInReport(reqifPackageMetadataUri, reqifFixture);
		
		RequirementFixture reqFixture = new RequirementFixture(this);
		reqFixture.setRepository(repository);
		
		QueryResults queryResults = QueryServiceClient.query("dc:isPartOf=<" + repository.getTagsUrl() + "> and jazz:resourceContext=<" + projUri + ">"
				, new String[] { "dc:title" }, null, 512, repository, new RestMethodObject(getCurrentConfiguration()));

		// Nine is two more than testTags finds. The extra two are the tags created above, which
		// exist alongside their renamed imported copies.
		assertEquals(9, queryResults.getResults().size());
		String tagUri = getTagUriForName(queryResults.getResults(),"Core Functionality 2");
		TaggedResources taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, taggedResources.getTaggedResource().size());
	
		// The tag that existed before the import must receive no associations. The imported links
		// go to the copy with " 2" appended instead.
		tagUri = getTagUriForName(queryResults.getResults(),"Core Functionality");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(0, taggedResources.getTaggedResource().size());	
		
		tagUri = getTagUriForName(queryResults.getResults(),"Enterprise 2");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(2, taggedResources.getTaggedResource().size());	
		
		tagUri = getTagUriForName(queryResults.getResults(),"Enterprise");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(0, taggedResources.getTaggedResource().size());		
		
		tagUri = getTagUriForName(queryResults.getResults(),"Release 1");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, taggedResources.getTaggedResource().size());
		
		tagUri = getTagUriForName(queryResults.getResults(),"Private Banking & Securities");
		taggedResources = TagServiceClient.getTaggedResources(tagUri, repository, new RestMethodObject(getCurrentConfiguration()));
		assertEquals(1, taggedResources.getTaggedResource().size());

		//some artifacts are created in an asynch job, so wait for them
		think();
		
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projUri) + "#"
				+ RRMType.ArtifactFormats.Text.getName() + "> and jazz:resourceContext=<" + projUri + ">" , null, null,
				512, repository,
				new RestMethodObject(getCurrentConfiguration()));
		
		assertEquals(3, queryResults.getResults().size());
		
		queryResults = QueryServiceClient.query("rmTypes:ArtifactFormat=<" + reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projUri) + "#"
				+ RRMType.ArtifactFormats.Text.getName() + "> and jazz:resourceContext=<" + projUri + "> and dc:title=\"Tom2*\"" , null, null,
				512, repository,
				new RestMethodObject(getCurrentConfiguration()));
		
		assertEquals(1, queryResults.getResults().size());
		String uri = queryResults.getResults().get(0).getUri("resource");
		
		Tags tagsForResource =TagServiceClient.getTagsForResource(uri, repository, new RestMethodObject(getCurrentConfiguration()));
		int size = tagsForResource.getTag().size();
		
		assertEquals(2, size);
		String tag1 = tagsForResource.getTag().get(0).getTitle();
		String tag2 = tagsForResource.getTag().get(1).getTitle();
		// Tag order is not fixed. The resource must carry the two renamed tags and not the tags
		// that existed before.
		assertTrue(!tag1.equals(tag2) && (tag1.equals("Core Functionality 2") || tag1.equals("Enterprise 2")) && (tag2.equals("Core Functionality 2") || tag2.equals("Enterprise 2")));		
	}
	
	public void testAttDefDefaultValuesSimple() throws Exception{
		ReqIFFixture.FixtureData returnData = this.reqifFixture.createProjectAndImportPackage("DefaultValuesPLESimple.reqifz", true, false);
		String projectUrl = returnData.createdProjects.get(0);
		
		String configuration = getDefaultConfiguration(projectUrl);
		
		String typeUrl = reqifFixture.fetchTypeByName("TestDateTime", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "2014-09-04T11:15:00");
		
		typeUrl = reqifFixture.fetchTypeByName("TestDouble", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "3.142");
		
		typeUrl = reqifFixture.fetchTypeByName("TestInt", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "3");
		
		typeUrl = reqifFixture.fetchTypeByName("TestString", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "foobar");
		
		typeUrl = reqifFixture.fetchTypeByName("TestBool", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "true");
	}
	
	public void testAttDefDefaultValuesEnums() throws Exception{
		ReqIFFixture.FixtureData returnData = this.reqifFixture.createProjectAndImportPackage("DefaultValuesPLEenums.reqifz", true, false);
		String projectUrl = returnData.createdProjects.get(0);
		
		String configuration = getDefaultConfiguration(projectUrl);
		
		String typeUrl = reqifFixture.fetchTypeByName("TestEnumMulti", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "Extracting", "Copying");
		
		typeUrl = reqifFixture.fetchTypeByName("TestEnum", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "Should");
	}
	
	
	public void testAttDefDefaultValuesXHTML() throws Exception{
		ReqIFFixture.FixtureData returnData = this.reqifFixture.createProjectAndImportPackage("DefaultValuesXhtml.reqif", true, false);
		String projectUrl = returnData.createdProjects.get(0);
		
		String configuration = getDefaultConfiguration(projectUrl);
		
		String typeUrl = reqifFixture.fetchTypeByName("attr_user_system_string", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "i am a string");
		
		typeUrl = reqifFixture.fetchTypeByName("attr_user_user_string", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "user defined string attr");
		
		typeUrl = reqifFixture.fetchTypeByName("attr_user_user_text", projectUrl, configuration);
		verifyDefaultValue(typeUrl, "user defined text attr");
	}
	
	/**
	 * Retrieves the type details and checks the default values
	 * 
	 * @param typeUrl url of the type to fetch
	 * @param defaultValues expected default values
	 */
	protected void verifyDefaultValue(String typeUrl, String ... defaultValues) throws IllegalArgumentException, IOException {
		
		// Copy into a mutable list so each matched value can be removed; a repeated default then
		// needs a second matching argument instead of passing against the first. Values given as
		// arguments but never found as defaults are not reported, so this checks only that every
		// stored default was expected.
		ArrayList<String> valueList = new ArrayList<String>(Arrays.asList(defaultValues));
		
		Model typeModel = TypeServiceTest.getType(typeUrl, repository, this.getCurrentConfiguration());		
		Resource typeResource = typeModel.getResource(typeUrl);
		
		StmtIterator it = typeResource.listProperties(RRMType.defaultValue);
		
		while (it.hasNext()){
			Statement rmDefaultValue = it.next();
			
			assertNotNull(rmDefaultValue);
			
			Statement valueStatement = rmDefaultValue.getProperty(RDF.value);
			
			RDFNode defaultValueNode = valueStatement.getObject();
			assertNotNull(defaultValueNode);
			
			if(defaultValueNode.isLiteral()){
				String value = defaultValueNode.asLiteral().getString();
			
				assertTrue("Default value '" + value + "' not found in list arguments", valueList.contains(value));
				// Remove by index so only one occurrence goes. For example, with expected
				// ["Extracting", "Copying"], a match on "Copying" leaves ["Extracting"] for the
				// next default.
				valueList.remove(valueList.indexOf(value));
			}
			else if(defaultValueNode.isResource()){
				//default value should be an enum value name, so we must use its resource id to fetch that value's value.
				//We're doing this based on the range of the current type resource.
				String resourceUri = defaultValueNode.asResource().getURI();
				
				// Enum defaults point at a value resource, not a literal. The readable title lives
				// in the model of the type named by the range property, so that type is fetched.
				// This throws a NullPointerException if the type has no range.
				String rangeUri = typeResource.getProperty(RRMType.range).getResource().getURI();
				Model rangeModel = TypeServiceTest.getType(rangeUri, repository, this.getCurrentConfiguration());
				Resource rangeResource = rangeModel.getResource(resourceUri);
				assertNotNull(rangeResource);
				String value = rangeResource.getProperty(DCTerms.title).getString();
				
				assertTrue("Default enum value '" + value + "' not found in list arguments", valueList.contains(value));
				valueList.remove(valueList.indexOf(value));
			}
		}
	}
	
	public void testAttStringSizeBeingPersisted() throws Exception{		
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackageThenExportPackage("AttrStringSize.reqif");
		ReqIfPackage reqifPackage = returnData.reqIFPackages.get(0);
		
		for(DataType dt : reqifPackage.getDataTypes()){
			if (dt instanceof DataTypeString) {
				// Every string data type in the exported package must keep a maximum length of
				// 700. This shows that the imported size was stored and exported again.
				int stringLenght = ((DataTypeString)dt).getMaxLength();
				assertEquals(700, stringLenght);
			}
		}
	}
}
