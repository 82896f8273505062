package com.ibm.rdm.client.api.tests.reqif;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.requirements.RequirementFixture;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.ContainedFolder;
import com.ibm.rdm.fronting.server.common.folder.ContainedResource;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFPackageDescriptor;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateProgress;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import junit.framework.AssertionFailedError;

/**
 * Acceptance tests for the ReqIF import and export services: uploading packages, running imports
 * into chosen folders, and checking the created modules and requirements through queries.
 */
public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {

	private static final String REQIF_DATA_DIR = ReqIFFixture.REQIF_DATA_DIR;

	ExtendedReqIFFixture reqifFixture = null;

	private RequirementFixture requirementsFixture;

	/**
	 * Uploads a package into a secondary project, points the default folder of the import at a URI
	 * that does not exist, and checks that the import reports an error naming the folder while
	 * still placing modules in the root folder.
	 */
	@AcceptanceTest
	@MigrationAnnotation
	public void testImportIntoInvalidFolder() throws Exception {
		// A fresh secondary project keeps the counts below free of artifacts left by other tests.
		String project2Url = createSecondaryProject().getUrl();

		// setup
		String reqIfImportURI = repository.getReqIfImportUrl();

		// setup of the test content
		String reqIfXML = getXML(REQIF_DATA_DIR + "RifTestsAa-small.xml");
		RestMethodObject restMethodObject = createProjectContextRMO(project2Url);
		// upload the ReqIF XML
		{
			byte[] bytes = reqIfXML.getBytes(CharSet.Utf8.toString());
			ResourceServiceClient.createResourceReturnBody(reqIfImportURI, new ByteArrayInputStream(bytes),
					bytes.length, HttpContentTypes.ApplicationXml.getMimeType(), null, repository, restMethodObject);
		}
		// 201 confirms the package upload was stored; its Location header is the package metadata
		// URI that the import configuration refers to.
		assertEquals(201, restMethodObject.getResponseCode());
		String reqIFPackageMetadataUri = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		assertEquals(201, restMethodObject.getResponseCode());
		assertNotNull(reqIFPackageMetadataUri);
		think();

		RestMethodObject rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		byte[] resource = ResourceServiceClient.getResource(reqIFPackageMetadataUri, repository, rmo);
		assertEquals(200, rmo.getResponseCode());

		String projectUrl = project2Url;
		String rootFolder = getRootFolder(repository, projectUrl);

		String folder1 = createFolder(rootFolder, "folder1", projectUrl);
		
		// Appending a suffix to a freshly created folder URL gives a URI in the right project that
		// no folder answers to, so the import must hit the missing-default-folder path rather than
		// a permission or project error.
		folder1 = folder1 + "NON_EXISTENT_URI";

		// create the import configuration
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(reqIFPackageMetadataUri, project2Url);
		configModel.setIsMigration(isMigration);
		configModel.setDefaultFolderForNewResources(folder1);
		restMethodObject = createProjectContextRMO(projectUrl);

		// import the package
		String statusLocation = ResourceServiceClient.createResource(reqIfImportURI, new ByteArrayInputStream(
				configModel.toModelString().getBytes("UTF-8")),
				configModel.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(), null,
				repository, restMethodObject);
		// 202 means the import was accepted as an asynchronous task; statusLocation is polled
		// until it finishes.
		assertEquals(202, restMethodObject.getResponseCode());

		// The import is expected to fail: waitUntilTaskComplete reports a failed task by throwing
		// AssertionFailedError, and the message is checked for "taskCompletionStatus" to tell that
		// failure apart from other assertion failures. If the tracker ever reports success, fail()
		// runs and its message lacks that text, so the catch rethrows nothing and the test fails
		// on the contains check.
		try {
			reqifFixture.waitUntilTaskComplete(statusLocation);
			
			fail("Tracker should have reported a failure");
		} catch (AssertionFailedError e) {
			assertTrue(e.getMessage().contains("taskCompletionStatus"));
		}
		
		think();
		rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		resource = ResourceServiceClient.getResource(statusLocation, repository, rmo);
		assertEquals(200, rmo.getResponseCode());
		

		Model model = RRMModel.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(statusLocation, model, new ByteArrayInputStream(resource));
		Resource resource2 = model.getResource(statusLocation);
		Property property = model.createProperty(RRS30.getURI(), "taskResult");
		Statement statement = resource2.getProperty(property);
		// Even though the task failed, the status resource must still carry a taskResult link to a
		// report; statement is dereferenced below without a null check, so a missing report
		// surfaces as a NullPointerException.
		Statement status = resource2.getProperty(ProjectTemplateProgress.taskCompletionStatus);
		assertEquals("ERROR", status.getString());

		String reportUri = statement.getResource().getURI();

		getReport(reqIFPackageMetadataUri, reqifFixture);


		rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		resource = ResourceServiceClient.getResource(reportUri, repository, rmo);
		assertEquals(200, rmo.getResponseCode());

		String reportHtmlContent = new String(resource, "UTF-8");

		// The report must name the missing default folder as the cause, which shows the failure
		// came from the folder setting and not from the uploaded content.
		assertTrue(reportHtmlContent.contains("Specified default folder could not be found"));
		
				
		ReqIfPackage reqIFModel = reqifFixture.getReqIfModelFromString(reqIfXML);
		requirementsFixture.setRepository(repository);
		// check that no modules were created in the non-existent folder
		QueryResults queryResults = QueryServiceClient.query(
				new StringBuilder("rmTypes:ArtifactFormat=<")
						.append(requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository,
								project2Url)).append("#").append(RRMType.ArtifactFormats.Module.getName())
						.append("> and jazz:resourceContext=<").append(project2Url)
						.append("> and nav:parent=<").append(folder1).append(">").toString(), null, null, 512,
				repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		assertEquals(0, queryResults.getResults().size());

		// ensure that no requirements were imported into the non-existent folder
		queryResults = QueryServiceClient.query(
				new StringBuilder("rmTypes:ArtifactFormat=<")
						.append(requirementsFixture.getPredefinedFormatRequirementTypeUrl(repository, project2Url,
								getDefaultConfiguration(repository, project2Url))).append("> ")
						.append(" and jazz:resourceContext=<").append(project2Url).append("> and nav:parent=<")
						.append(folder1).append(">").toString(), null, null, repository, new RestMethodObject(
						getDefaultConfiguration(repository, project2Url)));
		assertEquals(0, queryResults.getResults().size());

		// pause briefly
		thinkPlus(1000);

		// same module query as above, but in the project root folder; this should yield all of the specs
		queryResults = QueryServiceClient
				.query(new StringBuilder("rmTypes:ArtifactFormat=<")
						.append(requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository,
								project2Url)).append("#").append(RRMType.ArtifactFormats.Module.getName())
						.append("> and jazz:resourceContext=<").append(project2Url)
						.append("> and nav:parent=<").append(rootFolder).append(">").toString(), null, null, 512,
						repository, new RestMethodObject(getDefaultConfiguration(repository, project2Url)));
		// With the default folder unusable, the modules are expected in the project root instead,
		// one per ReqIF specification. The query asks for up to 512 results, so more
		// specifications than that would fail this count.
		assertEquals(reqIFModel.getSpecifications().size(), queryResults.getResults().size());
		// get the uri for the first module created
		String module1Url = queryResults.getResults().get(0).getBindingByName("resource").getUri();

		// query all imported requirements together with their parent folders
		queryResults = QueryServiceClient
				.query(new StringBuilder("rmTypes:ArtifactFormat=<")
						.append(requirementsFixture.getPredefinedFormatRequirementTypeUrl(repository, project2Url,
								getDefaultConfiguration(repository, project2Url))).append("> ")
						.append(" and jazz:resourceContext=<").append(project2Url).append(">").toString(),
						new String[] { "nav:parent" }, null, repository, new RestMethodObject(
								getDefaultConfiguration(repository, project2Url)));
		// Requirements are counted across the whole project, not one folder, because each lands in
		// its module's asset folder; the count must equal the number of spec objects in the source
		// file. This only holds because the secondary project starts with no requirements of this
		// format.
		assertEquals(reqIFModel.getSpecObjects().size(), queryResults.getResults().size());

		// load the first module to ensure that the asset folder URLs are as we expect
		Model model2 = BaseJenaServiceClient.getModel(module1Url, repository, new RestMethodObject(
				getDefaultConfiguration(repository, project2Url)));

		Resource resource3 = model2.getResource(module1Url);
		Statement property2 = resource3.getProperty(RRMModules.assetFolder);
		// this is the module's asset folder
		String moudule1CreatedAssetFolder = property2.getResource().getURI();

		// check that some requirement has the module asset folder as its parent
		boolean foundResourceWithParentModuleAssetFolder = false;
		// Only one requirement needs to sit in the first module's asset folder; the others may
		// belong to other modules' asset folders.
		for (Result r : queryResults.getResults()) {
			if (r.getBindingByName("parent").getUri().equals(moudule1CreatedAssetFolder)) {
				foundResourceWithParentModuleAssetFolder = true;
				break;
			}
		}
		assertTrue(foundResourceWithParentModuleAssetFolder);
	}

	/**
	 * Sends a valid import configuration with an Atom content type; the service must refuse it
	 * with 403 instead of starting a task.
	 */
	@AcceptanceTest
	@MigrationAnnotation
	public void testImportInvalidContentType() throws Exception {
		String reqIfImportURI = repository.getReqIfImportUrl();
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(repository.getRepoPath(),
				getProject());
		configModel.setIsMigration(isMigration);

		// verify that the service returns an error code when trying to import something without a valid content-type
		{
			// set the content-type to be invalid and ensure that you get a failure code
			RestMethodObject restMethodObject = createProjectContextRMO();

			ResourceServiceClient.createResource(reqIfImportURI, new ByteArrayInputStream(configModel.toModelString()
					.getBytes("UTF-8")),
					configModel.toModelString().getBytes("UTF-8").length, HttpContentTypes.AtomXml.getMimeType(), null,
					repository, restMethodObject);
			assertEquals(403, restMethodObject.getResponseCode());
		}
	}

	/**
	 * Utility, not run as a test by name: exports one fixed resource from a fixed server and waits
	 * for the export task. It only works where that server and resource exist.
	 */
	public void UTIL_testExportFolder() throws Exception {
		// utility: exports a fixed resource from a known server
		String requirementLocation = "https://rm-server.example:9444/rdm/resources/_wC0q4ULNEeGpf7xmvI0Upw";

		DescribeResult describe = QueryServiceClient.describeResource(requirementLocation, repository, new RestMethodObject(
				getCurrentConfiguration()));
		// The export request is sent in the context of the resource's own project, read from its
		// describe entry.
		String project = describe.getFirstDescribeEntry("resourceContext").getValue();

		ReqIFDefinition defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinition(new String[] { requirementLocation });

		String reqIfExportURI = repository.getReqIfExportUrl();
		RestMethodObject restMethodObject = createProjectContextRMO(project);
		String statusLocation = ResourceServiceClient.createResource(reqIfExportURI, new ByteArrayInputStream(
				defaultReqIFDefinition.toModelString().getBytes("UTF-8")),
				defaultReqIFDefinition.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(),
				null, repository, restMethodObject);
		assertEquals(202, restMethodObject.getResponseCode());
		reqifFixture.waitUntilTaskComplete(statusLocation);
	}

	/**
	 * Utility, not run as a test by name: exports two fixed modules in one request from a fixed
	 * server.
	 */
	public void UTIL_testExportModule() throws Exception {
		// utility: exports fixed modules from a known server
		String moduleLocation = "https://rm-server.example:9444/rdm/resources/_YAesYECBEeGop5WSFlFlUg";
		String moduleLocation2 = "https://rm-server.example:9444/rdm/resources/_dSqXsECBEeGop5WSFlFlUg";

		DescribeResult describe = QueryServiceClient.describeResource(moduleLocation, repository, new RestMethodObject(
				getCurrentConfiguration()));
		String project = describe.getFirstDescribeEntry("resourceContext").getValue();

		ReqIFDefinition defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinitionModules(new String[] { moduleLocation,
				moduleLocation2 });

		String reqIfExportURI = repository.getReqIfExportUrl();
		RestMethodObject restMethodObject = createProjectContextRMO(project);
		String statusLocation = ResourceServiceClient.createResource(reqIfExportURI, new ByteArrayInputStream(
				defaultReqIFDefinition.toModelString().getBytes("UTF-8")),
				defaultReqIFDefinition.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(),
				null, repository, restMethodObject);
		assertEquals(202, restMethodObject.getResponseCode());
		reqifFixture.waitUntilTaskComplete(statusLocation);
	}

	/**
	 * Parses a local sample ReqIF file without the server and checks that each main section of the
	 * package came through non-empty.
	 */
	public void testParse() throws Exception {
		// setup of the test content
		String reqIfXML = getXML("data/sample-reqif.xml");

		// check that the model can be read and parsed correctly by the util
		ReqIfPackage reqIFModel = reqifFixture.getReqIfModelFromString(reqIfXML);

		assertFalse(reqIFModel.getSpecObjects().isEmpty());
		assertFalse(reqIFModel.getSpecObjectTypes().isEmpty());
		assertFalse(reqIFModel.getSpecRelations().isEmpty());
		assertFalse(reqIFModel.getDataTypes().isEmpty());
		assertFalse(reqIFModel.getAttributeDefinitionExtensions().isEmpty());

		assertNotNull(reqIFModel.getHeader());
	}

	/**
	 * Imports a zipped ReqIF package holding formatted text into the current project; the
	 * uploadAndImport fixture does the checks.
	 */
	@MigrationAnnotation
	public void testFormattedTextModule() throws Exception {
		byte[] reqIfZip = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "formattedTextModule.reqifz");
		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(null, getProject());
		configModel.setIsMigration(isMigration);
		reqifFixture.uploadAndImport(reqIfZip, "formattedTextModule.reqifz",
				HttpContentTypes.ApplicationZip.getMimeType(), configModel, getProject(), true);
	}

	/**
	 * Like the invalid-folder test but with a real nested folder as default: the import must
	 * succeed and put every module, and its asset folder, directly under that subfolder.
	 */
	@AcceptanceTest
	@MigrationAnnotation
	public void testImportIntoDefaultFolder() throws Exception {
		String project2Url = createSecondaryProject().getUrl();

		// setup
		String reqIfImportURI = repository.getReqIfImportUrl();

		// setup of the test content
		String reqIfXML = getXML(REQIF_DATA_DIR + "RifTestsAa-small.xml");
		RestMethodObject restMethodObject = createProjectContextRMO(project2Url);
		// upload the ReqIF XML
		byte[] bytes = reqIfXML.getBytes(CharSet.Utf8.toString());
		InputStream input = ResourceServiceClient.createResourceReturnBody(reqIfImportURI, new ByteArrayInputStream(bytes),
				bytes.length, HttpContentTypes.ApplicationXml.getMimeType(), null, repository, restMethodObject);
		assertEquals(201, restMethodObject.getResponseCode());
		String reqIFPackageMetadataUri = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		// read the package descriptor from the upload response body
		ReqIFPackageDescriptor.initializeFromModel(reqifFixture.getModel(input));

		assertEquals(201, restMethodObject.getResponseCode());
		assertNotNull(reqIFPackageMetadataUri);

		RestMethodObject rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		byte[] resource = ResourceServiceClient.getResource(reqIFPackageMetadataUri, repository, rmo);

		String projectUrl = project2Url;
		String rootFolder = getRootFolder(repository, projectUrl);
		
		

		String folder1 = createFolder(rootFolder, "folder1", projectUrl);
		// A subfolder rather than folder1 shows the default folder is honoured at any depth and
		// not just below the root.
		String subfolder = createFolder(folder1, "subfolder", projectUrl);

		ReqIFImportConfiguration configModel = reqifFixture.getDefaultConfigModel(reqIFPackageMetadataUri, project2Url);
		configModel.setIsMigration(isMigration);
		configModel.setDefaultFolderForNewResources(subfolder);
		restMethodObject = createProjectContextRMO(projectUrl);

		String statusLocation = ResourceServiceClient.createResource(reqIfImportURI, new ByteArrayInputStream(
				configModel.toModelString().getBytes("UTF-8")),
				configModel.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(), null,
				repository, restMethodObject);
		assertEquals(202, restMethodObject.getResponseCode());

		// Unlike the invalid-folder test, here the task must complete without the tracker
		// throwing.
		reqifFixture.waitUntilTaskComplete(statusLocation);

		rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		resource = ResourceServiceClient.getResource(statusLocation, repository, rmo);
		assertEquals(200, rmo.getResponseCode());

		Model model = RRMModel.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(statusLocation, model, new ByteArrayInputStream(resource));
		Resource resource2 = model.getResource(statusLocation);
		Property property = model.createProperty(RRS30.getURI(), "taskResult");
		Statement statement = resource2.getProperty(property);

		String reportUri = statement.getResource().getURI();

		getReport(reqIFPackageMetadataUri, reqifFixture);

		think();

		rmo = new RestMethodObject(getDefaultConfiguration(repository, project2Url));
		resource = ResourceServiceClient.getResource(reportUri, repository, rmo);
		assertEquals(200, rmo.getResponseCode());

		// check that the model can be read and parsed correctly by the util
		ReqIfPackage reqIFModel = reqifFixture.getReqIfModelFromString(reqIfXML);
		// now check that the number of modules created in the default folder equals the number of
		// specifications in the imported data
		RequirementFixture reqFixture = new RequirementFixture(this);
		reqFixture.setRepository(repository);
		QueryResults queryResults = QueryServiceClient.query(
				new StringBuilder("rmTypes:ArtifactFormat=<")
						.append(reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, project2Url))
						.append("#").append(RRMType.ArtifactFormats.Module.getName())
						.append("> and jazz:resourceContext=<").append(project2Url).append("> and nav:parent=<")
						.append(subfolder).append(">").toString(), null, null, 512, repository, new RestMethodObject(
						getDefaultConfiguration(repository, project2Url)));
		// One module per specification must be under the subfolder; none should fall back to the
		// root.
		assertEquals(reqIFModel.getSpecifications().size(), queryResults.getResults().size());
		// get the uri for the first module created
		String module1Url = queryResults.getResults().get(0).getBindingByName("resource").getUri();

		ContainedResources containedResources = FolderServiceClient.getContainedResources(subfolder,
				requirementsRepository, restMethodObject);
		List<ContainedResource> containedResource = containedResources.getContainedResources();
		// The subfolder holds exactly the modules as resources and, separately, one asset folder
		// per module, so both counts equal the number of specifications.
		assertEquals(reqIFModel.getSpecifications().size(), containedResource.size());

		List<ContainedFolder> containedFolders = containedResources.getContainedFolder();
		assertEquals(reqIFModel.getSpecifications().size(), containedFolders.size());

		// query all imported requirements together with their parent folders
		queryResults = QueryServiceClient
				.query(new StringBuilder("rmTypes:ArtifactFormat=<")
						.append(reqFixture.getPredefinedFormatRequirementTypeUrl(repository, project2Url,
								getDefaultConfiguration(repository, project2Url))).append("> ")
						.append(" and jazz:resourceContext=<").append(project2Url).append(">").toString(),
						new String[] { "nav:parent" }, null, repository, new RestMethodObject(
								getDefaultConfiguration(repository, project2Url)));
		assertEquals(reqIFModel.getSpecObjects().size(), queryResults.getResults().size());

		// load the first module to ensure that the asset folder URLs are as we expect
		Model model2 = BaseJenaServiceClient.getModel(module1Url, repository, new RestMethodObject(
				getDefaultConfiguration(repository, project2Url)));

		Resource resource3 = model2.getResource(module1Url);
		Statement property2 = resource3.getProperty(RRMModules.assetFolder);
		// this is the module's asset folder
		String module1CreatedAssetFolder = property2.getResource().getURI();

		// The first module's asset folder must be one of the folders directly in the subfolder,
		// tying each module to its own asset folder.
		boolean containedFoldersContainsModuleAssetFolder = false;
		for (ContainedFolder containedFolder2 : containedFolders) {
			String resource4 = containedFolder2.getResource();
			if (resource4.equals(module1CreatedAssetFolder)) {
				containedFoldersContainsModuleAssetFolder = true;
				break;
			}
		}
		assertTrue(containedFoldersContainsModuleAssetFolder);

		// check that some requirement has the module asset folder as its parent
		boolean foundResourceWithParentModuleAssetFolder = false;
		for (Result r : queryResults.getResults()) {
			if (r.getBindingByName("parent").getUri().equals(module1CreatedAssetFolder)) {
				foundResourceWithParentModuleAssetFolder = true;
				break;
			}
		}
		assertTrue(foundResourceWithParentModuleAssetFolder);
	}

}
