/*
 * Drives a requirements server's ReqIF (requirements interchange format) import and export over
 * REST for integration tests, and reads the results back. It creates or reuses project areas and
 * applies templates to them. It uploads packages and posts import configurations, creates export
 * definitions and waits on the task trackers those requests return. It then downloads the exported
 * zip, unpacks its XML entry and parses it into a ReqIfPackage for assertions. Most calls depend
 * on the enclosing test's current configuration and shared repository, and FixtureData carries
 * project and package URIs from one step to the next.
 */
package com.ibm.rdm.client.api.tests.reqif;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.ProjectTemplateServiceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase.ProjectCreationData;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.client.api.tests.components.ComponentProjectsFixture;
import com.ibm.rdm.client.api.tests.fixture.IProjectTemplateFixture;
import com.ibm.rdm.client.api.tests.fixture.ProjectTemplateFixture;
import com.ibm.rdm.client.api.tests.fixture.RestFixture;
import com.ibm.rdm.client.api.tests.requirements.RequirementFixture;
import com.ibm.rdm.client.api.tests.types.TypeServiceTest;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplateApplicant;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFPackageDescriptor;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.ZipUtils;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateArchiveUtil;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateProgress;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateUtil;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIfParseCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Assert;

public class ReqIFFixture extends RestFixture {

	/**
	 * The test case is kept by the superclass as the test field, which supplies the current
	 * configuration, project creation, task-tracker waiting and the list of project areas deleted
	 * after the run.
	 */
	public ReqIFFixture(ServerTestCase t) {
		super(t);
	}
	
	/**
	 * Static and not final, so a reassignment changes the data folder for every fixture in the
	 * JVM, including all later file-based uploads.
	 */
	public static String REQIF_DATA_DIR = "data/reqif/";
	public static final String MIGRATION_DATA_DIR = "data/migration_doors/";
	public static final String packageDescriptorsUriPathFragment = "/reqif/descriptors/"; 
	
	/**
	 * The time suffix is computed once when the class loads, so every call in one JVM run reuses
	 * the same project name and later calls find the project the first call created.
	 */
	private static final String SMALLEST_REQ_IF_PROJECT = "Smallest ReqIF Project" + System.currentTimeMillis();
	private static final String JKE_REQ_IF_PROJECT = "JKE_ReqIF" + System.currentTimeMillis();
	private static final String AGILE_REQ_IF_PROJECT = "Agile_ReqIF" + System.currentTimeMillis();
	
	/**
	 * Returns the URIs of the ReqIF definitions visible in the given project, found by GETting the
	 * definitions collection with the project as resourceContext and parsing the RDF reply.
	 */
	public List<String> getReqifDefinitionsForProject(String projUri) throws IOException {
		List<String> reqifDefs = new ArrayList<String>();
		
		RestMethodObject restMethodObject = new RestMethodObject(ServerSetupTestCase.getDefaultConfiguration(ServerSetupTestCase.repository, projUri));
		byte[] definitions = ResourceServiceClient.getResource(ServerSetupTestCase.repository.getReqIfDefinitionsUrl() + "?resourceContext=" + projUri, ServerSetupTestCase.repository, restMethodObject);

		Model model = RRMModel.initialiseRRMModel();
		// The fixed base URI only lets the parser resolve relative references; the result depends
		// only on the absolute URIs of the subjects.
		BaseJenaServiceClient
				.readStreamIntoModel("http://emptyAboutUrlWorkaround", model,
						new ByteArrayInputStream(definitions));
		
		// Any subject carrying the preserveReqIFIdentifiers property is taken to be a definition,
		// so the list holds one URI per such subject.
		ResIterator resIter = model.listResourcesWithProperty(RRMReqIF.preserveReqIFIdentifiers);
		while (resIter.hasNext()) {
			Resource res =  resIter.next();
			String uri = res.getURI();
			reqifDefs.add(uri);
		}
		
		return reqifDefs;
	}
	
	/**
	 * Parses ReqIF XML in-process rather than on the server; the string is encoded as UTF-8 and
	 * the parse command runs synchronously through call() before its model is read.
	 */
	public ReqIfPackage getReqIfModelFromString(String reqIFStr) throws Exception {
		// An empty anonymous subclass gives the parse command the execution context it requires.
		InternalHttpExecutionContext context = new InternalHttpExecutionContext(){};
		byte b[] = reqIFStr.getBytes("UTF-8");
		ReqIfParseCommand cmd = ReqIfParseCommand.create(context, new ByteArrayInputStream(b));
		cmd.call();
		return cmd.getReqIFModel();
	}  
	  
	
	public String getMeterReaderProjectCreateIfNotExist() throws Exception {
		return getProjectCreateIfNotExist("MeterReader_ReqIF", ProjectTemplateUtil.ProjectTemplates.AMR.getTemplateName());
	}
	
	/**
	 * Makes sure the named template exists on the server, uploading the archive from the ReqIF
	 * data folder if the query finds nothing, then gets or creates the project from that template
	 * by name.
	 */
	public String getAnyProject_CreateIfNotExist(String templateName, String templateArchive, String projectName) throws Exception {
		//Does the template exist already?
		System.out.println("Looking for template named: " + templateName);
		String projectTemplateUri = ProjectTemplateFixture.queryForProjectTemplate(templateName);
		if( null != projectTemplateUri ){
			System.out.println("Found template: " + projectTemplateUri);
		}

		if(projectTemplateUri == null) {
			System.out.println("Did not find template, loading template archive: " + templateArchive);
			//Upload archive from file
			byte[] archiveProjectStarterBytes = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + templateArchive);
			Map<String, String> requestParameters = new HashMap<String, String>();
			// The archive is sent as a multipart attachment, and userMimeType tells the server to
			// treat it as a jar-type archive.
			requestParameters.put("userMimeType", HttpContentTypes.Jar.getMimeType());

			RestResponse restResponse = test.makeHttpPostRequestWithAttachement(ServerSetupTestCase.repository.getProjectTemplatesUrl(), requestParameters, null,
					templateArchive, archiveProjectStarterBytes);
			ServerSetupTestCase.think();
			
			// The Location header of the 201 reply is the new template's URI; the asserts fail the
			// test if the upload was not created.
			projectTemplateUri = (String) restResponse.getResponseHeaders().get("Location");
			System.out.println("Loaded project template: " + projectTemplateUri);
			Assert.assertEquals(201, restResponse.getResponseCode());
			Assert.assertNotNull(projectTemplateUri);
		}
		// The template is looked up again by name when it is applied, so the URI found or uploaded
		// here serves only the checks above.
		return getProjectCreateIfNotExist(projectName, templateName);
	}
	
	public String getSmallProject() throws Exception{
		return getAnyProject_CreateIfNotExist("Small ReqIF Template", "SmallReqIFTemplate.archive", "Small ReqIF Project");
	}
	
	public String getSmallestProject() throws Exception {
		return getAnyProject_CreateIfNotExist("Smallest ReqIF Template", "SmallestReqIFTemplate.archive", SMALLEST_REQ_IF_PROJECT);
	}
	
	public String getMigrationTypesProject() throws Exception {
		return getAnyProject_CreateIfNotExist("migrationTypesTestTemplate", "migrationTypesTestTemplate.archive" , "MigrationTypes" 
									+ String.valueOf(System.currentTimeMillis()));
	}
	
	public String getJKEProjectCreateIfNotExist() throws Exception {
		return getProjectCreateIfNotExist(JKE_REQ_IF_PROJECT, ProjectTemplateUtil.ProjectTemplates.JKEClassic.getTemplateName());
	}

	public String getAgileProjectCreateIfNotExist() throws Exception {
		return getProjectCreateIfNotExist(AGILE_REQ_IF_PROJECT, ProjectTemplateUtil.ProjectTemplates.JKEBusinessRecoveryMatters.getTemplateName());
	}
	
	/**
	 * Reuses a project whose name matches after the suffix is added, or creates one and applies
	 * the template; either way the current configuration is switched to that project before
	 * returning.
	 */
	public String getProjectCreateIfNotExist(String projectName, String projectTemplateName) throws Exception {
		System.out.println("Requested project named: " + projectName );
		// Every project made through this method carries the suffix, so "Small ReqIF Project" is
		// looked up and created as "Small ReqIF Project_ComponentsEnabled".
		projectName += "_ComponentsEnabled";
			
		final String projArea;
	
		String searchForProjectUrl = null;
		Project foundProj = ServerSetupTestCase.getRepository().getProject(projectName);
		ProjectCreationData pcd = null;
		if(foundProj != null) {
			searchForProjectUrl = foundProj.getUrl();
			System.out.println("Project exists, " + foundProj.getName() + ", " + searchForProjectUrl );
			String currentConfiguration = ServerSetupTestCase.getDefaultConfiguration(ServerSetupTestCase.getRepository(), searchForProjectUrl);
			// An existing project contributes its default configuration, whereas a new one uses
			// the configuration returned at creation.
			test.setCurrentConfiguration(currentConfiguration);
		} else {
			pcd = test.createProjectAreaWithExtendedData(projectName);
			searchForProjectUrl = pcd.projectUrl;
			test.setCurrentConfiguration(pcd.configurationUrl);
			
			String projectTemplate = projectTemplateName;
			applyTemplateToProject(searchForProjectUrl, projectTemplate);
			System.out.println("Created the project: " + searchForProjectUrl);
			
		}
		projArea = searchForProjectUrl;
		// The owning project area is queued for deletion even when the project already existed, so
		// a reused project is also removed at teardown.
		test.trackAndDelete.add(ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projArea));
		return projArea;
	}
	
	/**
	 * Applies a template by POSTing an applicant document to the template resource; the reply is a
	 * task tracker URL, and this method returns only once that task has finished.
	 */
	public void applyTemplateToProject(String projectArea, String projectTemplate) throws Exception {
		ProjectTemplateApplicant projectTemplateApplicant = new ProjectTemplateApplicant(projectArea );
		String projectStarterTemplateUrl = ProjectTemplateFixture.queryForProjectTemplate(projectTemplate);
		RestMethodObject rmo = new RestMethodObject(ServerSetupTestCase.getDefaultConfiguration(ServerSetupTestCase.repository, projectArea));
		// The project is also set as resource context so the server knows which project area the
		// template is applied to.
		rmo.setResourceContext(projectArea);
		
		byte [] projectAppContentBytes = projectTemplateApplicant.getXmlString().getBytes(CharSet.Utf8.toString());

		String taskTrackerUrl = ResourceServiceClient.createResource(projectStarterTemplateUrl, 
				new ByteArrayInputStream( projectAppContentBytes ), projectAppContentBytes.length, 
				HttpContentTypes.RdfXml.getMimeType(), null, ServerSetupTestCase.repository, rmo);

		//wait for project application to complete
		IProjectTemplateFixture fixture = new ProjectTemplateFixture(null, new ProjectTemplateServiceTest());
		fixture.waitUntilTaskTrackerComplete(taskTrackerUrl);
	}
	
	/**
	 * Counts every result of a query across all pages. Each page holds up to 512 results, so pages
	 * of 512, 512 and 10 add up to 1034.
	 */
	public int countQueryResults(String query){
		RestMethodObject rmo = new RestMethodObject(test.getCurrentConfiguration());
		QueryResults results = QueryServiceClient.query(null, query, null, null, 512, ServerSetupTestCase.repository, rmo);
		int count = results.getResults().size();
		
		String nextPage = results.getNextPageUrl();
		while (nextPage != null) {
			// Next-page links may be relative, so each one is resolved against the repository's
			// rmQuery endpoint before it is fetched.
			String resolvedNextUri = RelativeUriUtil.resolveRelativeUri(ServerSetupTestCase.repository.getUrlString() + "rmQuery", nextPage);
			// A fresh request object is used for each page so headers and response codes from the
			// previous page do not carry over.
			rmo = new RestMethodObject(test.getCurrentConfiguration());
			results = QueryServiceClient.getQueryPage(resolvedNextUri, ServerSetupTestCase.repository, rmo);
			nextPage = results.getNextPageUrl();
			
			count += results.getResults().size();
		}

		return count;
		
	}
	
	/**
	 * Lists the object URI of each Link resource in the project. Only the first page of up to 512
	 * results is read.
	 */
	public List<String> getLinkTargets(String projectUrl){
		List<String> linkTargets = new ArrayList<String>();
		RestMethodObject rmo = new RestMethodObject(test.getCurrentConfiguration());
		QueryResults results = QueryServiceClient.query(null, 
				"rdf:type=<" + RRMType.Link.toString() 
				+ "> and jazz:resourceContext" 
				+ "=<" + projectUrl + ">", new String[] {"rdf:object"}, null, 512, ServerSetupTestCase.repository, rmo);
		
		for (Result res : results.getResults()){
			linkTargets.add(res.getUri("object"));
		}
		return linkTargets;
	}
	
	/**
	 * Maps each link target URI to the link's title. When several links point at one target, the
	 * title put last replaces the earlier ones.
	 */
	public Map<String, String> getLinkLabelAndTargets(String projectUrl){
		Map<String,String> linkLabelTargets = new HashMap<String, String>();
		RestMethodObject rmo = new RestMethodObject(test.getCurrentConfiguration());
		QueryResults results = QueryServiceClient.query(null, 
				"rdf:type=<" + RRMType.Link.toString() 
				+ "> and jazz:resourceContext" 
				+ "=<" + projectUrl + ">", new String[] {"rdf:object", "dc:title"}, null, 512, ServerSetupTestCase.repository, rmo);
		
		for (Result res : results.getResults()){
			linkLabelTargets.put(res.getUri("object"), res.getString("title"));
		}
		return linkLabelTargets;
	}
	
	/**
	 * Parses RDF from the stream into a model primed with the requirements vocabulary. The fixed
	 * base URI only resolves relative references.
	 */
	public Model getModel(InputStream inputStream){
		Model model = RRMRequirements.initialiseRRMModel();
		
		model.read(inputStream, "http://emptyAboutUrlWorkaround", null);
		
		return model;
	}
	
	/**
	 * Follows package metadata to the URI of the package content. It returns null unless the
	 * metadata GET answers 200.
	 */
	public String retrievePackageUriFromMetadataUri(String packageUri, String projUri) throws IOException {
		RestMethodObject rmo = new RestMethodObject(ServerSetupTestCase.getDefaultConfiguration(ServerSetupTestCase.repository, projUri));
		String packageContentUri = null;
		final byte[] bytes = ResourceServiceClient.getResource(packageUri, ServerSetupTestCase.getRepository(), rmo);
		if (rmo.getResponseCode() == 200) { //200 OK
			final InputStream stream = new ByteArrayInputStream(bytes);
			final Model metaData = getModel(stream);
			ReqIFPackageDescriptor descriptor = ReqIFPackageDescriptor.initializeFromModel(metaData);
			packageContentUri = descriptor.getReqIFPackageContentUri();
		}
		return packageContentUri;
	}
	
	/**
	 * Like the method above but returns the whole descriptor, or null on any non-200 reply.
	 */
	public ReqIFPackageDescriptor retrievePackageDescriptorFromMetadataUri(String packageMetadataUri, String projUri) throws IOException {
		ReqIFPackageDescriptor descriptor = null;
		RestMethodObject rmo = new RestMethodObject(ServerSetupTestCase.getDefaultConfiguration(ServerSetupTestCase.repository, projUri));

		final byte[] bytes = ResourceServiceClient.getResource(packageMetadataUri, ServerSetupTestCase.getRepository(), rmo);
		if (rmo.getResponseCode() == 200) { //200 OK
			final InputStream stream = new ByteArrayInputStream(bytes);
			final Model metaData = getModel(stream);
			descriptor = ReqIFPackageDescriptor.initializeFromModel(metaData);
		}
		return descriptor;
	}
	
	/**
	 * Maps a file name to the MIME type used for the upload, so "x.reqifz" maps to the zip type,
	 * "x.gz" to gzip and "x.reqif" to XML; any other ending gives null.
	 */
	public String getMimeTypeFromFileExtension(String reqifFilePath){
		if( reqifFilePath.endsWith(".zip")|| reqifFilePath.endsWith(".reqifz")|| reqifFilePath.endsWith(".migiz")){
			return HttpContentTypes.ApplicationZip.getMimeType();
		}else if( reqifFilePath.endsWith(".gz")){
			return HttpContentTypes.GZip.getMimeType();
		}else if( reqifFilePath.endsWith(".xml") || reqifFilePath.endsWith(".reqif")){
			return HttpContentTypes.ApplicationXml.getMimeType();
		}
		
		return null;

	}

	/**
	 * Results gathered across chained steps. Each list grows in call order, so index 0 of
	 * createdProjects is the first project and later steps append after it.
	 */
	public class FixtureData {
		public List<String> createdProjects = new ArrayList<String>();
		/**
		 * Holds URIs of package descriptors: imports add the uploaded package's descriptor and
		 * exports add the exported package's descriptor.
		 */
		public List<String> reqIFPackageMetadatas = new ArrayList<String>();
		public List<ReqIfPackage> reqIFPackages = new ArrayList<ReqIfPackage>();
		/**
		 * Holds the zipped bytes of exported packages, kept so they can be imported again into
		 * another project.
		 */
		public List<byte[]> reqIFPackageBytes = new ArrayList<byte[]>();
	}
	
	/**
	 * Reads a package's metadata under the current configuration and returns the ReqIF definition
	 * it was built from, or null on a non-200 reply.
	 */
	public String getReqifDefinitionForPackageMetadata(String packageMetaDataUri) throws IOException{
		RestMethodObject rmo = new RestMethodObject(test
				.getCurrentConfiguration());
		String reqifDef = null;
		final byte[] bytes = ResourceServiceClient.getResource(packageMetaDataUri, ServerSetupTestCase.getRepository(), rmo);
		if (rmo.getResponseCode() == 200) { //200 OK
			final InputStream stream = new ByteArrayInputStream(bytes);
			final Model metaData = getModel(stream);
			ReqIFPackageDescriptor descriptor = ReqIFPackageDescriptor.initializeFromModel(metaData);
			reqifDef = descriptor.getReqIFDefinitionUri();
		}

		return reqifDef;
		
	}
	/**
	 * Round trip: imports a file into a new project, exports it, then imports the exported zip
	 * into a second new project; the second project and its package descriptor are appended to the
	 * result.
	 */
	public FixtureData createProjAndImportThenExportAndImportToSecondProj(String reqifFilePath, boolean expectNoErrors) throws Exception {
		FixtureData returnData = createProjectAndImportPackageThenExportPackage(reqifFilePath);

		// Index 0 is the export made by the first step, the only one added to this list.
		byte[] contents = returnData.reqIFPackageBytes.get(0);
		ProjectCreationData pcd2 = test.createProjectAreaWithExtendedData("ReqifStep2" + String.valueOf(System.currentTimeMillis()));
		
		String projUri2 = pcd2.projectUrl;
		test.setCurrentConfiguration(pcd2.configurationUrl);
		ReqIFImportConfiguration config2 = getDefaultConfigModel(null, projUri2);
		// The exported bytes are always a zip, so the zip MIME type is used whatever the extension
		// of reqifFilePath; the path only names the attachment.
		String packageUri2 = uploadAndImport(contents, reqifFilePath, HttpContentTypes.ApplicationZip.getMimeType(),
				config2, projUri2, expectNoErrors);
		// Unlike createProjectData, this queues the component project URI itself for deletion.
		test.trackAndDelete.add(projUri2);
		
		returnData.createdProjects.add(projUri2);
		returnData.reqIFPackageMetadatas.add(packageUri2);
		
		return returnData;
		
	}
	
	
	/**
	 * Returns the value of the spec object's attribute with the given type reference, or null when
	 * the object has no such value.
	 */
	public String getValueForSpecObjectAttribute(SpecObject obj, String attributeUri){
		String value = null;
		SpecObjectValue val = obj.getSpecObjectValueByTypeRef(attributeUri);
		if(val!=null){
			value = val.getValue();
		}
		
		return value;
	}
	
	public boolean checkDoesSpecObjectAttributeExist(SpecObject obj, String attributeUri){
		SpecObjectValue val = obj.getSpecObjectValueByTypeRef(attributeUri);
		if(val!=null){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Creates a timestamp-named project, enables configurations on it, queues its owning project
	 * area for deletion and makes its configuration current. Later calls that read the current
	 * configuration target this project.
	 */
	public ProjectCreationData createProjectData() throws Exception {
		String projName1 = "ReqifStep1" + String.valueOf(System.currentTimeMillis());
		ProjectCreationData pcd1 = test.createProjectAreaWithExtendedData(projName1);
		test.enableConfigurations(pcd1.projectUrl);
		String projUri1 = pcd1.projectUrl;
		test.trackAndDelete.add(ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projUri1));
		test.setCurrentConfiguration(pcd1.configurationUrl);
		
		return pcd1;
	}
	
	/**
	 * Imports with the default artifact and module type attribute definitions, which are passed on
	 * as null.
	 */
	public FixtureData importPackageIntoProject(ProjectCreationData pcd1, String reqifFilePath, boolean expectNoErrors, boolean isMigration) throws Exception {
		return importPackageIntoProject(pcd1, reqifFilePath, expectNoErrors, isMigration, null, null);
	}
	
	/**
	 * Reads the file from the ReqIF data folder, uploads it under the project's default
	 * configuration and runs the import. The returned data holds this project and the package
	 * descriptor URI, and the call fails if that URI is not under the descriptors path.
	 */
	public FixtureData importPackageIntoProject(ProjectCreationData pcd1, String reqifFilePath, boolean expectNoErrors, boolean isMigration, String overrideArtifactTypeAttrDef, String overrideModuleTypeAttrDef) throws Exception {
		FixtureData returnData = new FixtureData();
		byte[] contents = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + reqifFilePath);
		
		ReqIFImportConfiguration config1 = getDefaultConfigModel(null, pcd1.projectUrl);
		// The two override setters receive null when the shorter overload is used, leaving the
		// server's default attribute choice.
		config1.setIsMigration(isMigration);
		config1.setArtifactTypeImportAttrDef(overrideArtifactTypeAttrDef);
		config1.setModuleTypeImportAttrDef(overrideModuleTypeAttrDef);
		
		String packageUri1 = uploadAndImport(contents, reqifFilePath, getMimeTypeFromFileExtension(reqifFilePath), config1, pcd1.projectUrl, expectNoErrors);
		Assert.assertTrue("Bad Package Descriptor Uri  ["+packageUri1+ "]", packageUri1.contains(packageDescriptorsUriPathFragment));
		returnData.createdProjects.add(pcd1.projectUrl);
		returnData.reqIFPackageMetadatas.add(packageUri1);
		
		// Pauses after the import so the server settles before the caller queries the imported
		// data.
		ServerSetupTestCase.think();
		
		return returnData;
		
	}
	
	public FixtureData createProjectAndImportPackage(String reqifFilePath, boolean expectNoErrors, boolean isMigration) throws Exception {
		return createProjectAndImportPackage(reqifFilePath, expectNoErrors, isMigration, null, null);
	}
	
	public FixtureData createProjectAndImportPackage(String reqifFilePath, boolean expectNoErrors, boolean isMigration, String overrideArtifactTypeAttrDef, String overrideModuleTypeAttrDef) throws Exception {
		ProjectCreationData pcd1 = createProjectData();
		
		return  importPackageIntoProject(pcd1, reqifFilePath, expectNoErrors, isMigration, overrideArtifactTypeAttrDef, overrideModuleTypeAttrDef);
	}
	
	
	/**
	 * Imports with errors treated as failures and not as a migration, then exports the same
	 * package; the result holds the project, the import and export descriptors, the parsed package
	 * and the zip bytes.
	 */
	public FixtureData createProjectAndImportPackageThenExportPackage(String reqifFilePath) throws Exception {
		FixtureData returnData =  createProjectAndImportPackage(reqifFilePath, true, false);
		String projUri1 = returnData.createdProjects.get(0);
		String packageUri1 = returnData.reqIFPackageMetadatas.get(0);
		return  exportAndDownloadReqIFPackage(packageUri1, returnData, projUri1);

		
	}
	
	/**
	 * Same sequence as above but into an existing project, whose configuration the caller must
	 * already have made current.
	 */
	public FixtureData importPackageThenExportPackage(String reqifFilePath, ProjectCreationData pcd) throws Exception {
		FixtureData returnData =  importPackageIntoProject(pcd, reqifFilePath, true, false);
		String projUri1 = returnData.createdProjects.get(0);
		String packageUri1 = returnData.reqIFPackageMetadatas.get(0);
		return  exportAndDownloadReqIFPackage(packageUri1, returnData, projUri1);
		
	}
	
	/**
	 * Creates a project named only by the current time and makes its configuration current; unlike
	 * createProjectData, it neither enables configurations nor queues the project for deletion.
	 */
	public ProjectCreationData createProjectAndSetConfiguration() throws Exception {
		ProjectCreationData pcd1 = test.createProjectAreaWithExtendedData(String.valueOf(System.currentTimeMillis()));
		test.setCurrentConfiguration(pcd1.configurationUrl);
		
		return pcd1;
	}
	
	/**
	 * Downloads an exported package's zip and returns the bytes of one .xml or .reqif entry inside
	 * it.
	 */
	public byte[] getUnzippedPackage(String packageUri, String projUri) throws Exception {
		RestMethodObject rmo = new RestMethodObject(ServerSetupTestCase.getDefaultConfiguration(ServerSetupTestCase.repository, projUri));
		byte[] packageZipBytes = downloadPackageContents(packageUri, rmo, projUri);
		byte[] packageUnzippedBytes = getUnzippedBytesForReqifPackage(packageZipBytes);
		
		return packageUnzippedBytes;
	}
	
	/**
	 * Uploads plain ReqIF XML, not a zip, to the import endpoint; the 201 reply's location is the
	 * package URI, which is then imported with the default configuration.
	 */
	public String importPackage(ProjectCreationData pcd1, byte[] packageUnzippedBytes, boolean expectNoErrors) throws Exception {
		RestMethodObject rmo = new RestMethodObject(pcd1.configurationUrl);
		rmo.setResourceContext(pcd1.projectUrl);
		String reqifImportURI = ServerSetupTestCase.getRepository().getReqIfImportUrl();

		String packageUri1 = ResourceServiceClient.createResource(reqifImportURI,new ByteArrayInputStream(packageUnzippedBytes), packageUnzippedBytes.length,
				HttpContentTypes.ApplicationXml.getMimeType(), null, ServerSetupTestCase.getRepository(), rmo);
		Assert.assertEquals(201, rmo.getResponseCode());
		// The configuration is built with the package URI here, and executeImport sets it again
		// before posting.
		ReqIFImportConfiguration configImport = getDefaultConfigModel(packageUri1, pcd1.projectUrl);
		// A null configuration URI makes the import use the project's context request object.
		executeImport(configImport, pcd1.projectUrl, packageUri1, null, expectNoErrors);
		return packageUri1;
	}
	
	/**
	 * Copies an already exported package into a fresh project by unzipping it and importing the
	 * XML.
	 */
	public ProjectCreationData createProjectAndImportPackage(String packageUri, String projUri, boolean expectNoErrors) throws Exception {
		ProjectCreationData data = createProjectAndSetConfiguration();
		byte[] contents = getUnzippedPackage(packageUri, projUri);
		importPackage(data, contents, expectNoErrors);
		return data;
	}

	/**
	 * Imports an exported package into a fresh project and exports it again; the returned data
	 * holds only the new project and the second export.
	 */
	public FixtureData createProjAndImportExistingPackageThenExport(String packageUri, String projUri, boolean expectNoErrors) throws Exception {
		ProjectCreationData pcd = createProjectAndSetConfiguration();
		byte[] contents = getUnzippedPackage(packageUri, projUri);
		String packageUri2 = importPackage(pcd, contents, expectNoErrors);
		FixtureData returnData = new FixtureData();
		return  exportAndDownloadReqIFPackage(packageUri2, returnData, pcd.projectUrl);
	}
	
	/**
	 * Exports a package again with the definition recorded in its metadata, then downloads, unzips
	 * and parses the result, appending it to returnData. The project is added only if not already
	 * listed.
	 */
	public FixtureData exportAndDownloadReqIFPackage(String pckgUri, FixtureData returnData, String projUri1) throws IOException, Exception {
		ServerSetupTestCase.think();

		//Use the same export definition as previously used for this package 
		String reqifDefUri = getReqifDefinitionForPackageMetadata(pckgUri);
		Assert.assertNotNull("Expected to be able to retrieve the ReqIF definition for the package metadata", reqifDefUri);
		
		// The returned URI is the new export's package metadata, not its content;
		// downloadPackageContents resolves it to content.
		String packageUri = exportPackage(reqifDefUri, projUri1);
		RestMethodObject rmo = new RestMethodObject(ServerSetupTestCase.getDefaultConfiguration(ServerSetupTestCase.repository, projUri1));

		byte[] exportedFileBytes_zip = downloadPackageContents(packageUri, rmo, projUri1);
		byte[] unzippedBytesForReqifPackage = getUnzippedBytesForReqifPackage(exportedFileBytes_zip);
		
		// new String without a charset decodes with the platform default charset.
		ReqIfPackage reqifPckg1 = getReqIfModelFromString( new String(unzippedBytesForReqifPackage));
		
		returnData.reqIFPackages.add(reqifPckg1);
		returnData.reqIFPackageMetadatas.add(packageUri);
		returnData.reqIFPackageBytes.add(exportedFileBytes_zip);
		if(! returnData.createdProjects.contains(projUri1))
			returnData.createdProjects.add(projUri1);
		return returnData;
	}
	
	/**
	 * Imports ReqIF given as a string, under the project's default configuration.
	 */
	public String uploadAndImportReqIF(String reqIfXML, ReqIFImportConfiguration config, String projUri) throws Exception {
		return uploadAndImportReqIF(reqIfXML, config, projUri, null);
	}
	
	/**
	 * Posts the raw XML to the import endpoint, takes the new package's descriptor URI from the
	 * Location header, then posts the import configuration and waits for the task. The inherited
	 * restMethodObject field is replaced on each post, so a later reader of that field sees the
	 * last request.
	 */
	public String uploadAndImportReqIF(String reqIfXML, ReqIFImportConfiguration config, String projUri, String configurationUri) throws Exception {
		if(configurationUri == null)
			 configurationUri = ServerSetupTestCase.getDefaultConfiguration(ServerSetupTestCase.repository, projUri);
		
		restMethodObject = new RestMethodObject(configurationUri, projUri);
		
		final byte[] bytes = reqIfXML.getBytes(CharSet.Utf8.toString());
		String reqIfImportURI = ServerSetupTestCase.getRepository().getReqIfImportUrl();
		final InputStream importPackageBufferResult = ResourceServiceClient.createResourceReturnBody(reqIfImportURI,new ByteArrayInputStream(bytes), bytes.length, HttpContentTypes.ApplicationXml.getMimeType(), null, ServerSetupTestCase.getRepository(), restMethodObject );

		// The Location header must be a descriptor URI; the assertion fails otherwise, before the
		// configuration is posted.
		String reqIFPackageMetadataUri = (String) restMethodObject.getResponseHeaderAttributes().get("Location");
		Assert.assertTrue("Bad Package Descriptor Uri  ["+reqIFPackageMetadataUri+ "]", reqIFPackageMetadataUri.contains(packageDescriptorsUriPathFragment));

		final Model packageModel = getModel(importPackageBufferResult);
		ReqIFPackageDescriptor descriptor = ReqIFPackageDescriptor.initializeFromModel(packageModel);
		final String uri = descriptor.getReqIFPackageContentUri();
		
		/*
		 * Get descriptor
		 */
		RestMethodObject rmo = new RestMethodObject(configurationUri, projUri);
		final byte[] descriptorBuffer = ResourceServiceClient.getResource(reqIFPackageMetadataUri, ServerSetupTestCase.repository, rmo);

		/*
		 * Post results of config
		 */
		config.setReqifPackageURI(reqIFPackageMetadataUri);
		restMethodObject = new RestMethodObject(configurationUri, projUri);
		String taskTrackerUrl = ResourceServiceClient.createResource(reqIfImportURI, new ByteArrayInputStream(config.toModelString().getBytes("UTF-8")), config.toModelString().getBytes("UTF-8").length, HttpContentTypes.RdfXml.getMimeType(), null, ServerSetupTestCase.repository, restMethodObject);
		restMethodObject.getResponseHeaderAttributes();
		
		// Waits with errors treated as failures, then pauses a further three seconds so indexing
		// catches up before tests query.
		waitUntilTaskComplete(taskTrackerUrl);
		ServerSetupTestCase.thinkPlus(3000);
		return reqIFPackageMetadataUri;
	}

	/**
	 * Polls the tracker through the test case and returns its urlResult, which exports use as the
	 * package metadata URI. With expectNoErrors false, a task that ends in error is the expected
	 * outcome.
	 */
	public String waitUntilTaskComplete(String trackerUrl, boolean expectNoErrors) throws Exception {
		return test.waitForTaskTracker(trackerUrl, 1000, 1200, false, expectNoErrors).urlResult; 
	}

	public String waitUntilTaskComplete(String trackerUrl) throws Exception {
		return waitUntilTaskComplete(trackerUrl, true);
	}

	public String waitUntilTaskComplete_ExpectFail(String trackerUrl) throws Exception {
		return waitUntilTaskComplete(trackerUrl, false);
	}

	/**
	 * Builds a module named "M100" locally; nothing is sent to the server.
	 */
	public Module createExampleModule(IRequirementsRepository repo, String projectUri, String configurationUri) throws Exception {
		return createExampleModule(repo, projectUri, configurationUri, "M100");
	}
	
	/**
	 * Builds an unsaved module of the project's predefined requirement type with the name as both
	 * title and description and its format attribute pointing at the predefined module format. The
	 * type lookups all use the given project and configuration.
	 */
	public Module createExampleModule(IRequirementsRepository repo, String projectUri, String configurationUri, String name) throws Exception {
		RequirementFixture reqFix = new RequirementFixture(test);
		reqFix.setRepository(repo);
		
		Module m = new Module();
		String formatModuleTypeUri = reqFix.getPredefinedFormatModuleTypeUrl((Repository) repo, projectUri);
		String requirementTypeUri = reqFix.getPredefinedRequirementTypeUrl(projectUri, configurationUri, null);
		// The primary text type is looked up here, but the module is built without it.
		String primaryTextTypeUri = RequirementFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.PrimaryText.getURI(), repo, projectUri, configurationUri);
		TestProjectTypeSystem projectTypeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem((Repository) repo, projectUri, configurationUri);
		String titleAttrDef = projectTypeSystem.getWellKnownType(RRMType.WellKnownAttributeDefinition.Title).getURI();
		String descAttrDef = projectTypeSystem.getWellKnownType(RRMType.WellKnownAttributeDefinition.Description).getURI();
		String artifactFormatAttrDef = reqFix.getPredefinedArtifactFormatDefinitionUrl(projectUri, configurationUri);
		
		
		m.addOfType(requirementTypeUri);
		m.addAttrVal(titleAttrDef, name);
		m.addAttrVal(descAttrDef, name);
		// The format is stored as a resource reference rather than a literal, so it links to the
		// format type URI.
		m.addAttrVal(artifactFormatAttrDef, formatModuleTypeUri, com.ibm.rdm.fronting.server.common.requirements.Attribute.Type.RESOURCE);
		return m;
	}
	

	public String getDefaultConfigModelString(String reqIfUri, String projectUri){
		ReqIFImportConfiguration model = getDefaultConfigModel(reqIfUri, projectUri);
		return model.toModelString();
	}
	
	/**
	 * Default import settings used by every import here: the target project is also the data
	 * definition source, and ReqIF identifiers are kept. A null package URI is allowed because it
	 * is filled in before posting.
	 */
	public ReqIFImportConfiguration getDefaultConfigModel(String reqIfUri, String projectUri){
		ReqIFImportConfiguration config = new ReqIFImportConfiguration();
	
		config.setReqifPackageURI(reqIfUri);
		config.setImportToProject(projectUri);
		config.setDataDefinition(projectUri);
		config.setPreserveReqIFIdentifiers(true);
		return config;
	}
	
	/**
	 * Definition that includes every kind of content, with related artifacts followed two levels
	 * deep; the title carries the current time so each definition is distinguishable.
	 */
	public ReqIFDefinition getDefaultReqIFDefinition(){
		ReqIFDefinition def = new ReqIFDefinition();
		def.setDepthOfRelatedArtifactsToInclude(2);
		def.setDescription("Definition for exchange with customer 1234");
		def.setTitle("Cust1234 Collaboration: " + new Date(System.currentTimeMillis()));
		def.setPreserveReqIFIdentifiers(true);
		def.setIncludeArtifacts(true);
		def.setIncludeArtifactTypes(true);
		def.setIncludeFolders(true);
		def.setIncludeLinks(true);
		def.setIncludeLinkTypes(true);
		def.setIncludeTags(true);
		def.setIncludeTemplates(true);
		def.setIncludeViews(true);
		return def;
	}
	
	
	/**
	 * Adds one content configuration listing every given artifact. With no arguments the
	 * definition still gets one configuration with an empty artifact list.
	 */
	public ReqIFDefinition getDefaultReqIFDefinition(String...artifacts){
		ReqIFDefinition def = getDefaultReqIFDefinition();
		
		ContentConfiguration config = new ContentConfiguration();
		
		// The configuration is added before it is filled; the loop below mutates the same object
		// the definition holds.
		def.getContentConfigurations().add(config);
		
		for (String str : artifacts){
			config.getArtifacts().add(str);
		}
		
		return def;
	}
	
	/**
	 * List form of the varargs overload, with the same single shared configuration.
	 */
	public ReqIFDefinition getDefaultReqIFDefinition(List<String> artifacts) {
		ReqIFDefinition def = getDefaultReqIFDefinition();
		
		ContentConfiguration config = new ContentConfiguration();
		
		def.getContentConfigurations().add(config);
		
		for (String str : artifacts){
			config.getArtifacts().add(str);
		}
		
		return def;
	}

	/**
	 * Adds one content configuration per module, skipping null entries, so (a, null, b) yields two
	 * configurations.
	 */
	public ReqIFDefinition getDefaultReqIFDefinitionModules(String...modules){
		ReqIFDefinition def = getDefaultReqIFDefinition();
		
		for (String str : modules){
			if( str == null ){
				continue;
			}
			ContentConfiguration config = new ContentConfiguration();
			def.getContentConfigurations().add(config);
			config.setModule(str);
		}
		
		return def;
	}


	/**
	 * Single module and view as a one-element list for the list overload.
	 */
	public ReqIFDefinition getDefaultReqIFDefinitionModuleAndView(String module, String view){
		List <ModuleViewPair> moduleViewList = new ArrayList<ModuleViewPair>();
		moduleViewList.add(new ModuleViewPair(module, view));

		return getDefaultReqIFDefinitionModuleAndView(moduleViewList);
	}	
	
	/**
	 * One content configuration per pair; the view is set only when the pair says it has one,
	 * otherwise the whole module is exported.
	 */
	public ReqIFDefinition getDefaultReqIFDefinitionModuleAndView(List<ModuleViewPair> moduleViewList){
		ReqIFDefinition def = getDefaultReqIFDefinition();
		
		for (ModuleViewPair moduleViewPair : moduleViewList) {
			ContentConfiguration config = new ContentConfiguration();
			config.setModule(moduleViewPair.module);
			if (moduleViewPair.hasView){
				config.setModuleView(moduleViewPair.view);
			}
			def.getContentConfigurations().add(config);
		}
		return def;
	}

	
	/**
	 * Gunzips a byte array through the stream overload below.
	 */
	public static byte[] getUnGzippedBytes(byte[] bytes) throws IOException{
		return getUnGzippedBytes(new ByteArrayInputStream(bytes));
	}
	
	
	  /**
		 * Gets a ZipInputStream  from the inputStream if the inputStream is not null
		 * 
		 * @param inputStream - an input stream 
		 * 
		 * @return A ZipInputStream  for inStream or null 
		 * 
		 * @throws Exception
		 */
		public static ZipInputStream getZipInputStream(InputStream inputStream) throws Exception {
			// Returns null for a null stream, so callers must have a stream before reading
			// entries.
			ZipInputStream zipInputStream = null;
			if (inputStream != null) {
				zipInputStream = new ZipInputStream(inputStream);
			}
			return zipInputStream;
		}

		/**
		 * Reads every non-directory .xml or .reqif entry of a zip stream into a map keyed by entry
		 * name; other entries, such as attachments, are skipped. The stream is closed when reading
		 * ends.
		 */
		public static HashMap<String, byte[]> getAllUnzippedBytesForReqifPackage(InputStream is) throws Exception {
			final ZipInputStream zipStream = getZipInputStream(is);
			ZipEntry zipEntry = zipStream.getNextEntry();
			HashMap<String, byte[]> unzippedReqifStreams = new HashMap<String, byte[]>();
			
			try {
				while (zipEntry != null) {

					if (!zipEntry.isDirectory()) {
						final String name = zipEntry.getName();
						//other files, such as rich text contents, are skipped
						if (name.endsWith(".xml") || name.endsWith(".reqif")) {
							// One-slot array used as an out-parameter; it receives the entry's
							// declared size.
							final long[] contentLengthBuffer = new long[1];
							// Read out the bytes from the inputstream
							final byte[] bytesForZipEntry = getBytesForZipEntry(zipStream, zipEntry, contentLengthBuffer);

							unzippedReqifStreams.put(name, bytesForZipEntry);
						}
					}
					// Moving to the next entry also ends reading the current one, so each entry's
					// bytes must be read before this call.
					zipEntry = zipStream.getNextEntry();
				} // while

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(zipStream != null) {
					zipStream.close();
				}
			}
			
			return unzippedReqifStreams;
		}

		/**
		 * Returns the ReqIF document contents for an input stream of a zipped
		 * ReQIF package
		 * 
		 * @param is
		 *            an input stream of a zipped ReQIF package
		 * 
		 * @return byte array for the ReqIF document
		 * 
		 * @throws Exception
		 */
		public static byte[] getUnzippedBytesForReqifPackage(InputStream is) throws Exception {

			//Return the first reqif definition that has an xml or reqif format 
			
			HashMap<String, byte[]> map = getAllUnzippedBytesForReqifPackage(is);

			// HashMap iteration order is unspecified, so with several matching entries any one may
			// be returned; with exactly one, that one is. An empty map yields null.
			if(map.size() > 0) {
				return map.get(map.keySet().iterator().next());
			} 
			return null;
		}

		/**
		 * Wraps raw zip bytes so the stream overload can read them.
		 */
		public static byte[] getUnzippedBytesForReqifPackage(byte[] bytesForZipEntry) throws Exception {
			return getUnzippedBytesForReqifPackage(new ByteArrayInputStream(bytesForZipEntry));
		}


		/**
		 * Reads the current entry of the stream to its end. Bytes are read only when
		 * contentLengthBuffer is non-null; otherwise null is returned.
		 */
		public static byte[] getBytesForZipEntry(ZipInputStream zipStream, ZipEntry zipEntry, long[] contentLengthBuffer) throws IOException {
			byte[] resultBytes = null;
			if (zipEntry != null) {
				if (zipEntry == null || zipEntry.isDirectory()) {
					if (contentLengthBuffer != null) {
						contentLengthBuffer[0] = 42;
					}
					resultBytes = new byte[42];
				} else {
					if (contentLengthBuffer != null) {
						// ZipEntry.getSize reports -1 when the size is not known in advance, so
						// the recorded length is not always the byte count read.
						long fileSize = zipEntry.getSize();
						contentLengthBuffer[0] = fileSize;

						ByteArrayOutputStream fileBytesOutputStream = new ByteArrayOutputStream();
						try {
							byte buffer[] = new byte[ProjectTemplateArchiveUtil.bufferSize];
							int len;
							// On a ZipInputStream, read returns -1 at the end of the current entry
							// rather than the whole archive, so the loop copies exactly one entry.
							while ((len = zipStream.read(buffer, 0, ProjectTemplateArchiveUtil.bufferSize)) != -1) {
								fileBytesOutputStream.write(buffer, 0, len);
							}
						} finally {
							fileBytesOutputStream.close();
						}
						
						resultBytes = fileBytesOutputStream.toByteArray();
					}
				}
			}

			return resultBytes;
		}
	


	/**
	 * Gunzips a stream by delegating to the shared utility.
	 */
	public static byte[] getUnGzippedBytes(InputStream gzippedInputStream) throws IOException {
		return ZipUtils.GUnzipper.getUnGzippedBytes(gzippedInputStream);
	}

	/**
	 * Imports a file from the ReqIF data folder under the project's default configuration.
	 */
	public String uploadAndImport(String reqifFilePath, String projUri, boolean expectNoErrors) throws Exception {
		return uploadAndImport(reqifFilePath, projUri, null, expectNoErrors);
	}

	public String uploadAndImport(String reqifFilePath, String projUri, String configUri, boolean expectNoErrors) throws Exception {
		return uploadAndImport(reqifFilePath, projUri, configUri, expectNoErrors, false);
	}
	
	/**
	 * Picks the data folder by mode: migration files come from the migration folder, all others
	 * from the ReqIF folder. The configuration is flagged as a migration accordingly, and the call
	 * fails unless a descriptor URI comes back.
	 */
	public String uploadAndImport(String reqifFilePath, String projUri, String configUri, boolean expectNoErrors, boolean isMigration) throws Exception {
		String fileDir = REQIF_DATA_DIR;
		if(isMigration) {
			fileDir = MIGRATION_DATA_DIR;
		}
		byte[] contents = TestDataHelper.getByteArrayFromFile(fileDir + reqifFilePath);		

		ReqIFImportConfiguration config1 = getDefaultConfigModel(null, projUri);
		config1.setIsMigration(isMigration);
		String packageUri1 = uploadAndImport(contents, reqifFilePath, getMimeTypeFromFileExtension(reqifFilePath), config1, projUri, configUri, expectNoErrors);
		Assert.assertTrue("Bad Package Descriptor Uri  ["+packageUri1+ "]", packageUri1.contains(packageDescriptorsUriPathFragment));

		return packageUri1;
	}
	
	public String uploadAndImport(byte[] contents, String reqifFilePath, String mimeType, ReqIFImportConfiguration config, String projUri, boolean expectNoErrors) throws Exception {
		return uploadAndImport(contents, reqifFilePath, mimeType, config, projUri, null, expectNoErrors);
	}
	
	/**
	 * Uploads the bytes as a multipart attachment, named by reqifFilePath, to the import endpoint.
	 * It then posts the import configuration and waits for the task. Returns the new package's
	 * descriptor URI.
	 */
	public String uploadAndImport(byte[] contents, String reqifFilePath, String mimeType, ReqIFImportConfiguration config, String projUri, String configurationUri, boolean expectNoErrors) throws Exception {
		//Create Descriptor
		String reqifImportURI = null;
		reqifImportURI = ServerSetupTestCase.getRepository().getReqIfImportUrl();
		
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		// The owning-context header names the project, and the configuration header carries the
		// project's default configuration, whatever configurationUri is given.
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", projUri);
		requestHeaderAttributes.put("vvc.configuration", ServerTestCase.getDefaultConfiguration(ServerSetupTestCase.repository, projUri));
		
		Map<String, String> requestParameters = new HashMap<String, String>();
		requestParameters.put("userMimeType", mimeType);
		RestResponse restResponse = test.makeHttpPostRequestWithAttachement(reqifImportURI, requestParameters, requestHeaderAttributes, reqifFilePath, contents);
		// Any reply other than 201 is raised as an exception carrying that status code, so nothing
		// is imported after a failed upload.
		if(HttpURLConnection.HTTP_CREATED != restResponse.getResponseCode()){
			 throw RRSException.newException(restResponse.getResponseCode())
			 	.setMessage("ReqIFFixture.uploadAndImport(\"" + reqifFilePath + "\") POST failed: " + restResponse.getResponseCode());
		}

		String reqifPackageUri = (String) restResponse.getResponseHeaders().get("Location");
		executeImport(config, projUri, reqifPackageUri, configurationUri, expectNoErrors);
		
		return reqifPackageUri;
	}

	/**
	 * Points the configuration at the package, posts it as RDF/XML and waits on the tracker the
	 * server returns. With a null configurationUri the project's own context request object is
	 * used; otherwise the given configuration with the project as resource context.
	 */
	private void executeImport(ReqIFImportConfiguration config, String projUri, String reqifPackageUri, String configurationUri, boolean expectNoErrors) throws IOException, UnsupportedEncodingException, Exception {
		String reqifImportURI = ServerSetupTestCase.getRepository().getReqIfImportUrl();

		/*
		 * Post results of config
		 */
		config.setReqifPackageURI(reqifPackageUri);
		RestMethodObject rmo = null;
		if(configurationUri == null) {
			rmo = test.createProjectContextRMO(projUri);
		} else {
			rmo = new RestMethodObject(configurationUri);
			rmo.setResourceContext(projUri);
		}
		String taskTrackerUrl = null;
		taskTrackerUrl = ResourceServiceClient.createResource(reqifImportURI, 
				new ByteArrayInputStream(config.toModelString().getBytes("UTF-8")), 
				config.toModelString().getBytes("UTF-8").length, 
				HttpContentTypes.RdfXml.getMimeType(), null, ServerSetupTestCase.getRepository(), rmo);
		// A missing tracker location means the server did not accept the import request, and
		// waiting would have nothing to poll.
		if(taskTrackerUrl == null)
			throw new NullPointerException("executeImport(" + reqifPackageUri + ") has statusLocation==null for tracker");
		waitUntilTaskComplete(taskTrackerUrl, expectNoErrors);
		// The report check runs only when no errors are expected, so tests of failing imports skip
		// it.
		if( expectNoErrors ) {
			assertImportCompletedWithoutError(taskTrackerUrl, projUri);
		}
	}

	/**
	 * Reads the finished tracker and asserts its completion status is "OK" and that its HTML
	 * report has no error other than the first "error processing link". A short snippet after the
	 * error word is put in the failure message.
	 */
	public void assertImportCompletedWithoutError(String taskTrackerUrl, String projUri) throws Exception {
		//Go get the status read it 
		RestMethodObject rmo = test.createProjectContextRMO(projUri);
		byte[] taskTrackerBytes = ResourceServiceClient.getResource(taskTrackerUrl, ServerSetupTestCase.getRepository(), rmo);
		Assert.assertEquals(200, rmo.getResponseCode());

		//Looks for the task result instead
		Model model = RRMModel.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(taskTrackerUrl, model, new ByteArrayInputStream(taskTrackerBytes));
		
		Resource taskTracker = model.getResource(taskTrackerUrl);
		
		// The completion status must be present; without it the assertion fails before the report
		// is fetched.
		Statement statement = taskTracker.getProperty(ProjectTemplateProgress.taskCompletionStatus);
		
		Assert.assertNotNull("Expected to find taskCompletionStatus in taskTracker for the ReqIF import", statement);
		
		//Get the report for reference
		Property taskResultPred = model.createProperty(RRS30.getURI(), "taskResult");
		Assert.assertNotNull(taskResultPred);
		Statement taskResultStatement = taskTracker.getProperty(taskResultPred);
		String resultUrl = taskResultStatement.getResource().getURI();
		
		String htmlResultContents = new String( ResourceServiceClient.getResource(resultUrl, ServerSetupTestCase.getRepository(), rmo));
		// Lower-casing makes the search find "Error" and "ERROR" as well as "error".
		htmlResultContents = htmlResultContents.toLowerCase();
		
		int errorIndex = htmlResultContents.indexOf("error");
		int firstIndex = 0;
						
		//Exclude if "Error processing link"
		if( htmlResultContents.contains("error processing link"))
			firstIndex = htmlResultContents.indexOf("error processing link");
		String errText = "";
		//Dump the bit of text with the error
		if( errorIndex >= 0 && errorIndex != firstIndex){
			errorIndex += 5;
			while( errorIndex < htmlResultContents.length() && (' ' != htmlResultContents.charAt(errorIndex) || htmlResultContents.substring(errorIndex,errorIndex+7).equals(" class=")) ) 
			{
				errorIndex++;
			}
			
			int end = errorIndex + 1;
			while( end < htmlResultContents.length() && htmlResultContents.charAt(end) != '<' ) {
				end++;
			}
			// If no '<' follows, no snippet is added and the message carries only the report URL.
			if( end < htmlResultContents.length() ) {
				errText += "\"" + htmlResultContents.substring(errorIndex + 1, end) + "\"";
			}
		}
		Assert.assertEquals("Expected the taskTracker for the ReqIF import to not report any error status.\n" +
		"The HTML report with further details is at:\n" + 
		resultUrl + "?private=*&accept=none\n" +
		errText + "\n",
				"OK", statement.getString());

		// Checked even when the status is "OK", so a report that mentions an error still fails the
		// test.
		Assert.assertFalse("The HTML report from the ReqIF import indicates an error happened. Report URL is:\n" +
				resultUrl + "?private=*&accept=none" + "\n",
				errorIndex >= 0 && errorIndex != firstIndex);
		
	}

	/**
	 * Runs a query with a page size of 1 and returns the first result's resource URI; an empty
	 * result makes get(0) throw.
	 */
	public String queryForResource(String query, String project) {

		QueryResults results = QueryServiceClient.query(query, null, null,
				1, ServerSetupTestCase.repository, new RestMethodObject(ServerSetupTestCase.getDefaultConfiguration(
						ServerSetupTestCase.repository, project)));
		return results.getResults().get(0).getBindingByName("resource").getUri();
	}

	/**
	 * Creates a definition under the project's component configuration and exports it, returning
	 * the package metadata URI.
	 */
	public String exportPackage(ReqIFDefinition definition, String project) throws Exception{
		
		String reqifDefinitionUrl = createReqIFDefinition(definition, project, true); 
		
		return exportPackage(reqifDefinitionUrl, project);
		
	}
	
	/**
	 * Posts the definition as RDF/XML to the definitions collection with the project as owning
	 * context and returns its URL. With useComponents the component's configuration replaces the
	 * project default; the method then pauses three seconds before returning.
	 */
	public String createReqIFDefinition(ReqIFDefinition definition, String projUri, boolean useComponents) throws Exception {
		/*
		 * Create a definition to be processed
		 */
		final byte[] contentBytes;
		contentBytes = definition.toModelString().getBytes(CharSet.Utf8.toString());

		String reqIfDefinitionsUrl = ServerSetupTestCase.repository.getReqIfDefinitionsUrl();

		String configUrl = ServerSetupTestCase.getDefaultConfiguration(ServerSetupTestCase.repository, projUri);

		if (useComponents) {
			configUrl = new ComponentProjectsFixture(getTest())
					.getAConfigurationForComponent_assumesOnlyOne(projUri);
		}
		RestMethodObject rmo = new RestMethodObject(
				configUrl);
		Map<String, String> requestAttributes = new HashMap<String, String>();
		requestAttributes.put(
				"net.galbenia.jfs.owning-context",
				projUri);
		
		rmo.setRequestHeaderAttributes(requestAttributes);
		String reqifDefUrl = ResourceServiceClient.createResource(
				reqIfDefinitionsUrl, new ByteArrayInputStream(
						contentBytes), contentBytes.length,
						HttpContentTypes.RdfXml.getMimeType(), null, ServerSetupTestCase.repository,
						rmo);
		ServerSetupTestCase.thinkPlus(3000);
		return reqifDefUrl;
	}

	//Exports a package and returns the URI of its package metadata
	public String exportPackage(String reqifDefinitionUrl, String projUri) throws Exception{
		return exportPackage(reqifDefinitionUrl, projUri, null);
	}
	
	/**
	 * Starts an export by POSTing an empty body with the definition URL as a query parameter; the
	 * reply is a task tracker. Waiting on it yields the metadata URI of the exported package, and
	 * the inherited restMethodObject field is replaced.
	 */
	public String exportPackage(String reqifDefinitionUrl, String projUri, String configuration) throws Exception{
		final String reqifExportURI = ServerSetupTestCase.getRepository().getReqIfExportUrl();
		
		// create package and get url
		if(configuration == null) {
			// Without an explicit configuration the project's default one is used.
			configuration = test.getDefaultConfiguration(projUri);
		}
		restMethodObject = new RestMethodObject(configuration, projUri);
		String createResource = ResourceServiceClient.createResource(reqifExportURI + "?reqIFDataDefinition=" + reqifDefinitionUrl,
				new ByteArrayInputStream("".getBytes("UTF-8")), "".getBytes("UTF-8").length,
				HttpContentTypes.RdfXml.getMimeType(), null, ServerSetupTestCase.repository, restMethodObject);

		restMethodObject.getResponseHeaderAttributes();

		String taskTrackerUrl = createResource; 
		String completedPackageMetadataUri = waitUntilTaskComplete(taskTrackerUrl);
		ServerSetupTestCase.thinkPlus(3000);
		
		return completedPackageMetadataUri;
	}

	public byte[] downloadPackageContents(String packageMetadataUri, String projUri) throws Exception {
		RestMethodObject rmo = new RestMethodObject(ServerSetupTestCase.getDefaultConfiguration(ServerSetupTestCase.repository, projUri));
		return downloadPackageContents(packageMetadataUri, rmo, projUri);
	}
	
	/**
	 * Resolves metadata to the content URI and GETs the content, which for exports is a zip. If
	 * the metadata GET fails, the content URI passed on is null.
	 */
	public byte[] downloadPackageContents(String packageMetadataUri, RestMethodObject rmo, String projUri) throws Exception {
		String packageUri = retrievePackageUriFromMetadataUri(packageMetadataUri, projUri);
		return ResourceServiceClient.getResource(packageUri, ServerSetupTestCase.repository,rmo);
	}

	public Optional<Artifact> getArtifactByTitle(String projectUrl, String title) {
		return getArtifactByTitle(projectUrl, title, null);
	}
	
	/**
	 * Queries the project's artifacts for title and description and returns the artifact whose
	 * title matches exactly, fetched under the given or default configuration; absent if none
	 * matches.
	 */
	public Optional<Artifact> getArtifactByTitle(String projectUrl, String title, String configuration) {
		Optional<Artifact> theArtifact = Optional.absent();

		if(configuration == null) {
			configuration = test.getDefaultConfiguration(projectUrl);
		}
		String queryString = "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and jazz:resourceContext=<" + projectUrl + ">";
		String[] returnPredicates = {"dc:title", "dc:description"};
		// Only the first page of up to 512 artifacts is searched, under the project's own context
		// rather than the configuration argument.
		QueryResults results = QueryServiceClient.query(queryString, returnPredicates, null, 512, ServerSetupTestCase.repository, test.createProjectContextRMO(projectUrl));

		List<Result> resultList = results.getResults();
		
		for( Result result : resultList ) {
			Binding url = result.getBindingByName("resource");
			String retrievedTitle = result.getBindingByName("title").getLiteral().getContent();
			// The loop does not stop at a match, so with duplicate titles the last one returned by
			// the query is kept.
			if( retrievedTitle != null && retrievedTitle.equals(title) ) {
				try {
					 theArtifact = Optional.of(test.getArtifact(url.getUri(), configuration));
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
		}
		return theArtifact;
	}

	public ReqIFDefinition generateReqIFDefinition(List<String> artifactUriList ) {
		return getDefaultReqIFDefinition(artifactUriList);
	}

	public byte[] getReqIFZipFromExportedPackage(String packageMetadataUri, String projUri) throws Exception {
		return downloadPackageContents(packageMetadataUri, projUri);
	}
	
	/**
	 * Downloads the export, unzips one .xml or .reqif entry and decodes it with the platform
	 * default charset.
	 */
	public String getReqIfStringFromExportedPackage(String packageMetadataUri, String projUri) throws Exception {
		byte[] zipBytes = downloadPackageContents(packageMetadataUri, projUri);
		byte[] reqifContents = getUnzippedBytesForReqifPackage(zipBytes);
		
		return new String(reqifContents);
	}

	public ReqIfPackage getReqIfPackageClassFromExportedPackage(String packageMetadataUri, String projUri) throws Exception {
		byte[] zipBytes = downloadPackageContents(packageMetadataUri, projUri);
		byte[] reqifContents = getUnzippedBytesForReqifPackage(zipBytes);
		return getReqIfModelFromString(new String(reqifContents));
	}

	/**
	 * Imports a zip under a fixed attachment name; the name's .zip ending is what the server sees.
	 */
	public String importReqIFZipIntoProject(String projUri, byte[] zippedPackage, boolean expectNoErrors) throws Exception {
		ReqIFImportConfiguration config1 = getDefaultConfigModel(null, projUri);
		return uploadAndImport(zippedPackage, "reqifFile.zip", HttpContentTypes.ApplicationZip.getMimeType(), config1, projUri, expectNoErrors);
	}
	
	public String importReqIFZipIntoProject(String projUri, String configurationUri, byte[] zippedPackage, boolean expectNoErrors) throws Exception {
		ReqIFImportConfiguration config1 = getDefaultConfigModel(null, projUri);
		return uploadAndImport(zippedPackage, "reqifFile.zip", HttpContentTypes.ApplicationZip.getMimeType(), config1, projUri, configurationUri, expectNoErrors);
	}
	
	/**
	 * Copies an export from one project into another by downloading its zip and importing it with
	 * the default configuration.
	 */
	public String downloadPackageAndImport(String packageMetadataUri, String exportingProjUri, String importProjUri, boolean expectNoErrors) throws Exception {
		byte[] zippedPackage = getReqIFZipFromExportedPackage(packageMetadataUri, exportingProjUri);
		return importReqIFZipIntoProject(importProjUri, zippedPackage, expectNoErrors);
	}

	/**
	 * Finds a resource whose title equals typeName in the project and returns the first match's
	 * URI, or null. Quotes in the name are inserted unescaped into the query.
	 */
	public String fetchTypeByName(String typeName, String projUri, String configuration) {
		String baseQuery = "dc:title=\"" + typeName + "\" and resourceContext = <" + projUri + ">";
		//take the first item found, if any
		String urlResult = null;
		RestMethodObject rmo = new RestMethodObject(configuration);
		QueryResults results = QueryServiceClient.query(baseQuery, null, null,
				ServerSetupTestCase.repository, rmo);
		if( results.getResults().size() > 0 ) {
			urlResult = 
			results.getResults().get(0).getBindingByName("resource").getUri();
		}
		
		return urlResult;
	}
	
	
	/**
	 * Like getArtifactByTitle but throws when no artifact has the title.
	 */
	public Artifact getArtifact(String projUri,String title) throws Exception {
		Optional<Artifact> theArtifact = getArtifactByTitle(projUri, title);
		if (!theArtifact.isPresent()) {
			throw new Exception("Failed to find expected artifact " + title);
		}
		return theArtifact.get();
	}

	public ObjectType getFirstObjectType(Artifact theArtifact) throws Exception {
		return getFirstObjectType(theArtifact, null);
	}
	/**
	 * Reads the definition of the artifact's first type under the given or current configuration;
	 * an artifact with no types makes get(0) throw.
	 */
	public ObjectType getFirstObjectType(Artifact theArtifact, String configuration) throws Exception {
		if(configuration == null) {
			configuration = test.getCurrentConfiguration();
		}
		List<String> types = theArtifact.getOfTypeList();

		// Only the first type of the artifact is used
		Model model = TypeServiceTest.getType(types.get(0), ServerSetupTestCase.repository, configuration);
		Resource type = model.getResource(types.get(0));
		return ObjectType.deserialize(type);
	}


	private String getAttibuteTitle(String attributeUri) throws Exception {
		return getAttibuteTitle(attributeUri, null);
	}
	
	/**
	 * Reads an attribute definition and returns its title, using the current configuration when
	 * none is given.
	 */
	private String getAttibuteTitle(String attributeUri, String configuration) throws Exception {
		if(configuration == null) {
			configuration = test.getCurrentConfiguration();
		}
		Model model = TypeServiceTest.getType(attributeUri, ServerSetupTestCase.repository, configuration);
		Resource type = model.getResource(attributeUri);
		AttributeDefinition attrdef = AttributeDefinition.deserialize(type);
		return attrdef.getTitle();
	}
	
	/**
	 * Returns the titles of the type's attributes in the order the type lists them.
	 */
	public List<String> getAttributeTitles(ObjectType ot) throws Exception {
		List<String> attrdefTitles = new ArrayList<String>();
		List<String> attrdefUris = ot.getHasAttributes();
		for (String attrdefUri : attrdefUris) {
			String title = getAttibuteTitle(attrdefUri);
			attrdefTitles.add(title);
		}
		return attrdefTitles;
	}

	public Map<String, String> getAttributeUrisAndTitles(ObjectType ot) throws Exception {
		return getAttributeUrisAndTitles(ot, null);
	}
	
	/**
	 * Maps each attribute definition URI of the type to its title, one type lookup per attribute.
	 */
	public Map<String, String> getAttributeUrisAndTitles(ObjectType ot, String configuration) throws Exception {
		Map<String, String> urisAndTitles = new HashMap<String, String>();
		List<String> attrdefUris = ot.getHasAttributes();
		for (String attrdefUri : attrdefUris) {
			String title = getAttibuteTitle(attrdefUri, configuration);
			urisAndTitles.put(attrdefUri, title);
		}
		return urisAndTitles;
	}

	/**
	 * Keys each artifact value by its attribute title. A definition missing from the title map
	 * gives a null key, and two definitions with the same title keep only the later value.
	 */
	public Map<String, String> getAttributeValues(Artifact theArtifact, Map<String, String> attrUrisAndTitles) {
		Map<String, String> values = new HashMap<String, String>();
		List<Attribute> attrs = theArtifact.getAttrValList();
		for (Attribute attr : attrs) {
			String attrUri = attr.getAttrDef();
			String title = attrUrisAndTitles.get(attrUri);
			values.put(title, attr.getAttrValue());
		}
		return values;
	}
	
	/**
	 * Combines the three lookups: first type, its attribute titles, then the artifact's values
	 * keyed by those titles.
	 */
	public Map<String, String> getAttributeValues(Artifact theArtifact) throws Exception {
		ObjectType ot = getFirstObjectType(theArtifact);
		Map<String, String> attrUrisAndTitles = getAttributeUrisAndTitles(ot);
		return getAttributeValues(theArtifact, attrUrisAndTitles);
	}

	
	/**
	 * Resolves the attribute by title and returns the artifact's first value of it; no match makes
	 * get(0) throw.
	 */
	public Attribute getAttribute(String attributeName, Artifact artifact, String projectUri, String configuration) throws Exception {
		return artifact.getAttributes(
				fetchTypeByName(attributeName, projectUri, configuration)).get(0);
	}

	public String getAttributeDefinition(String attributeName, Artifact artifact, String projectUri, String configuration) throws Exception {
		return artifact.getAttributes(
				fetchTypeByName(attributeName, projectUri, configuration)).get(0).getAttrDef();
	}
	
	/**
	 * Same as the overload below but under the project's default configuration.
	 */
	public String getAttributeValue(String attributeName, Artifact artifact, String projectUri) throws Exception {
		return artifact.getAttributes(
				fetchTypeByName(attributeName, projectUri, test.getDefaultConfiguration(projectUri))).get(0).getAttrValue();
	}

	public String getAttributeValue(String attributeName, Artifact artifact, String projectUri, String configuration) throws Exception {
		return artifact.getAttributes(
				fetchTypeByName(attributeName, projectUri, configuration)).get(0).getAttrValue();
	}

	/**
	 * Converts titles to artifact URLs in order; any unknown title throws and stops the
	 * conversion.
	 */
	public List<String> artifactUrlsFromTitles(List<String> artifactTitles, String projUri)
			throws Exception {
		List<String> result = new ArrayList<String>();
		for (String title : artifactTitles){
			Artifact tempArtifact = getArtifact(projUri, title);
			String artifactUrl = tempArtifact.getUrl();
			result.add(artifactUrl);
		}
		return result;
	}

	/**
	 * Exports the artifacts named by title: each title becomes a URL, and all URLs go into one
	 * content configuration of a default definition.
	 */
	public String performPackageExport(List<String> artifactUrlOrTitles,
			String projUri) throws Exception {
		ReqIFDefinition definition =  generateReqIFDefinition(artifactUrlsFromTitles(artifactUrlOrTitles, projUri));
	    return  exportPackage(definition, projUri);

	}
	
	public String performPackageExport(String projUri, ReqIFDefinition definition) throws Exception {
	    return  exportPackage(definition, projUri);

	}

	/**
	 * Downloads an export, unzips one .xml or .reqif entry and parses it into a ReqIfPackage.
	 */
	public ReqIfPackage getPackageFromExportUri(String packageMetadataUri, String projUri) throws Exception {
		byte[] packageBytes = downloadPackageContents(packageMetadataUri, projUri);
		byte[] reqifContentsBytes = getUnzippedBytesForReqifPackage(packageBytes);
		return getReqIfModelFromString(new String(reqifContentsBytes));
	}

	/**
	 * Builds a SPARQL query that selects each artifact in the project with its primary text. The
	 * prefix lines are joined without line breaks, which still parses because each IRI is closed
	 * by its angle bracket.
	 */
	public String buildPrimaryTextRetrievalQuery(String projUri)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(
			"PREFIX dc: <http://purl.org/dc/terms/>");
		builder.append(
				"PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>");
		builder.append(
				"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>");
		builder.append(
				"PREFIX rmTypes: <http://www.ibm.com/xmlns/rdm/types/>");
		builder.append(
				"SELECT ?resource ?primaryText \n");
		builder.append(
				"WHERE { \n");
		builder.append(
				"?resource rdf:type <http://www.ibm.com/xmlns/rdm/rdf/Artifact> .\n");
		builder.append("?resource jfs:resourceContext <" + projUri + "> .\n");
		builder.append(
				"?resource rmTypes:queryPrimaryText ?primaryText .\n");
		builder.append(
				"} \n");
		
		return builder.toString();
	}
}
