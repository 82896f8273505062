/*
 * Integration tests check that the report (publish) feeds return requirement data as it stood in a
 * given configuration (a baseline, stream or change set) and not as it stands now. Each test works
 * against its own agile project created in setUp, builds requirements, enables configurations,
 * creates child configurations, changes or deletes requirements, and then fetches feed URLs with
 * configuration query parameters to compare what comes back. The static helpers edit a Jena model
 * of one requirement in memory, before it is serialized and sent back as RDF/XML. Baselines are
 * always taken before the changes they must not see, and the tests pause between server steps.
 */
package com.ibm.rdm.client.api.tests.publish;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.TestProperties;
import com.ibm.rdm.client.api.tests.views.fixture.ModuleImportFixture;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.apache.log4j.lf5.LogLevel;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PublishConfigurationTests extends ReportTestCase {
	
	/**
	 * Fixture tied to this test case; it supplies the project, the current test configuration, the
	 * feed URLs and the paged ETL retrieval used throughout.
	 */
	private final PublishFixture __publish = new PublishFixture(this);
	private String projectUrl = null;
	/**
	 * Read once when the test object is built and passed to every retrieveAllPages call as its
	 * last argument.
	 */
	private boolean async = TestProperties.getInstance().isRunningAsync();
	
	@Override
	protected void setUp() throws Exception{
		// The superclass is set up first so that repository and test state exist before the
		// fixture creates a project; each test therefore starts with a new project URL.
		super.setUp();
		this.moveRequirementsToFolder = TestProperties.getInstance().isMoveRequirementsToFolder();
		this.projectUrl = __publish.createNewAgileProject();
	}

	public Project getProjectPojo() {
		// Before setUp has run, or if project creation gave null, there is no project to look up.
		if (this.projectUrl == null) return null;
		return this.getProjectByUrl(this.projectUrl);
	}

	// ****************************************************************
	// TESTS
	// ****************************************************************

	public void testGetResourcesFromSnapshot() throws Exception {

		// create requirements
		int numReqs = 10;
		// Flow: create 10 requirements, take a baseline of the test configuration, delete all 10
		// in the current configuration, then require the baseline's resources feed to still report
		// a total of 10.
		System.out.println("Creating " + numReqs + " requirements " );
		List<String> locations = this.createRequirements(numReqs, null, projectUrl);
		
		// allow time for the requirements to be created
		thinkPlus(2500);
		
		//Enable configurations for this test case
		__publish.enableConfigurationUseForTests();
	
		// create a configuration
		String baselineName = "RRDGTestSnapshot" + System.currentTimeMillis();
		System.out.println("Creating baseline " + baselineName);
		// The final true gives the baseline; the same call with false is used in the next test for
		// the workspace that receives edits.
		String baseline = createChildConfiguration(this.repository, __publish.getTestConfiguration(), baselineName, true);
		
		// allow time for the baseline to be created
		thinkPlus(2500);

		// delete the newly created requirements
		System.out.println("Deleting the newly created requirements");
		// Deletes go to the test configuration, not the baseline, so the baseline keeps its
		// copies. Each URL is also dropped from trackAndDelete because the resource is already
		// gone.
		setCurrentConfiguration(__publish.getTestConfiguration());
		for (String location : locations) {
			this.deleteResource(location, projectUrl);
			this.trackAndDelete.remove(location);
		}
		
		// allow time for the requirements to be deleted
		thinkPlus(2500);
		
		// get resources from the report feed with snapshot
		for (PublishFixture.APIContexts context : PublishFixture.APIContexts.values()) {
			// Skip the contexts that are not checked against the snapshot
			if (PublishFixture.APIContexts.comments==context || 
					PublishFixture.APIContexts.linktypes==context || 
					PublishFixture.APIContexts.reviews==context || 
					PublishFixture.APIContexts.revisions==context ||
					PublishFixture.APIContexts.reqproids==context)
				continue;
			
			// All three parameter names carry the same baseline URI and must each give a
			// well-formed feed. For example, contextUrl + "?baselineURI=" + the encoded baseline.
			final String [] configParameters = {"?snapshotId=", "?baselineURI=", "?vvc.configuration="};
			String contextUrl = __publish.getContextSimpleUrl(context);
			for (String parameter : configParameters) {
				// The configuration URI holds characters such as ':' and '/', so it is URL-encoded
				// as a query value.
				String getURL = contextUrl + parameter + URLEncoder.encode(baseline, "UTF-8");
				System.out.println("Requesting " + getURL);
				RestResponse restResponse = this.getResourceResponse(getURL, baseline);
				InputStream stream = restResponse.getStream();
				assertNotNull(stream);
				Document xml = XMLUtil.parse(stream, false);
				assertNotNull(xml);
				// The feed root must be a dataSource element carrying attributes, among them
				// rrm:totalCount.
				Node root = XPathParser.findNode("/dataSource", xml);
				assertNotNull(root);
				assertTrue(root.hasAttributes());
				
				NamedNodeMap attributes = root.getAttributes();
				assertTrue(attributes.getLength() > 0);
				
				Node count = attributes.getNamedItem("rrm:totalCount");
				assertNotNull(count);
				String total = count.getTextContent();
				assertNotNull(total);
				System.out.println(total + " resources retrieved for " + context);
				// Only the resources context has a known count: the 10 requirements deleted after
				// the baseline must all still be counted. For the other contexts, having the
				// attribute is enough. trim() guards against whitespace in the text.
				if (PublishFixture.APIContexts.resources==context) {
					// We expect exactly the number of requirements created on the stream.
					assertEquals(numReqs, Integer.parseInt(total.trim()));
				}
				
			}
			
			
			
		}
	}
	
	public void testRequirementModificationVsBaseline() throws Exception {	
		// Flow: create one requirement titled "someTitle", baseline it, edit title and text in a
		// new workspace, then check that the baseline still shows "someTitle" and the workspace
		// shows "modifiedName".
		enableConfigurations(this.repository, this.projectUrl);
		__publish.enableConfigurationUseForTests();
		
		String name = "someTitle";
		String folderUrl = null;
		if (this.moveRequirementsToFolder) {
			String folderName = "Folder-" + System.currentTimeMillis();
			folderUrl = this.createFolder(null, folderName, this.projectUrl);
		}
		// Exactly one requirement is requested, so element 0 is its URL.
		String requirementUrl = createRequirements(1, name, this.projectUrl, folderUrl).get(0);
		
		Model requirementModel = RRMModel.initialiseRRMModel();
		// The requirement's RDF is read in the test configuration, with its URL as the base URI,
		// so the edits below apply to that copy.
		requirementModel.read(getResource(requirementUrl, __publish.getTestConfiguration()), requirementUrl);
		
		thinkPlus(2500);
		
		String baselineName = "RRDGTestSnapshot" + System.currentTimeMillis();
		System.out.println("Creating baseline " + baselineName);
		// The baseline is taken before any edit, so it freezes the title "someTitle".
		String baseline = createChildConfiguration(this.repository, __publish.getTestConfiguration(), baselineName, true);
		
		thinkPlus(2500);
		
		//Create a new workspace
		String newWorkspace = createChildConfiguration(this.repository, __publish.getTestConfiguration(), "NewConfiguration"+System.currentTimeMillis(), false);
		// Both the fixture and the current configuration now point at the new workspace, so every
		// later getTestConfiguration() call and the update below refer to it.
		__publish.setTestConfiguration(newWorkspace);
		setCurrentConfiguration(newWorkspace);
		
		//Update this requirement
		String newName = "modifiedName";
		// Only the in-memory model changes here; the server sees nothing until updateResource
		// sends the serialized model.
		updateAttribute(requirementModel, this.projectUrl, RRMType.WellKnownAttributeDefinition.Title, newName, __publish.getTestConfiguration());
		
		String newText = "modifiedText";
		updateAttribute(requirementModel, this.projectUrl, RRMType.WellKnownAttributeDefinition.PrimaryText, newText, __publish.getTestConfiguration());
		
		// The identifier must be read before removeSystemAttributes, because Identifier is one of
		// the entries it deletes. Afterwards the lookup would find no statement and it.next()
		// would throw.
		String requirementIdentifier = getAttributeValueAsString(requirementModel, this.projectUrl, RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI(), __publish.getTestConfiguration());
		
		// Strips the created-on, creator, identifier, contributor and modified-on entries so the
		// RDF/XML body sent back leaves them out.
		removeSystemAttributes(requirementModel, this.projectUrl, __publish.getTestConfiguration());
		
		String serializedRequirement = RRMRequirements.serializeModelToString(requirementModel);
		
		this.updateResource(requirementUrl, serializedRequirement, HttpContentTypes.RdfXml.getMimeType());
		
		//Allow time for the update
		think();
		
		// get resources from the baseline feed
		final String [] configParameters = {"?snapshotId=", "?baselineURI=", "?vvc.configuration="};
		String contextUrl = __publish.getContextSimpleUrl(PublishFixture.APIContexts.resources);
		String jtsProjectUri = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(this.projectUrl);
		
		for (String parameter : configParameters) {
			String getURL = contextUrl + parameter + URLEncoder.encode(baseline, "UTF-8");
			System.out.println("Requesting " + getURL);
			// No configuration is passed alongside the baseline URL. The asserts run once per
			// returned resource, so an empty list passes without checking any title.
			List<ReportResource> resources = getReportResources(getURL, null);
			for (ReportResource reportResource : resources) {
				assertTrue(requirementUrl.equals(reportResource.getUrl()));
				assertTrue(name.equals(reportResource.getTitle()));
				assertTrue(requirementIdentifier.equals(reportResource.getIdentifier()));
				assertTrue(jtsProjectUri.equals(reportResource.getProjectAltUrl()));
			}
		}
		
		//get the modified resources from the VVC stream
		String getURL = contextUrl + configParameters[2] + URLEncoder.encode(__publish.getTestConfiguration(), "UTF-8");
		System.out.println("Requesting " + getURL);
		List<ReportResource> resources = getReportResources(getURL, __publish.getTestConfiguration());
		for (ReportResource reportResource : resources) {
			assertTrue(requirementUrl.equals(reportResource.getUrl()));
			// The workspace must show the edited title, unlike the baseline checked above.
			assertTrue(newName.equals(reportResource.getTitle()));
			assertTrue(requirementIdentifier.equals(reportResource.getIdentifier()));
			assertTrue(jtsProjectUri.equals(reportResource.getProjectAltUrl()));
		}
	}
	
	public void testRequirementModificationVsBaselineOnConfigurations() throws Exception {	
		// Flow: over four rounds, each round baselines the latest workspace, makes a new stream or
		// change set from it, edits the title there, and checks that the baseline shows the
		// previous title while the new configuration shows the new one.
		ProjectConfigurationsHelper configHelper = new ProjectConfigurationsHelper();
		configHelper.initializeCMForProject(this.projectUrl, __publish.getAgileProjectName());
		// Reassigned each round, from that round's model, before the system attributes are
		// stripped.
		String requirementIdentifier = "";
		
		String name = "someTitle";
		String newName = "modifiedName on Initial Stream";
		
		String folderUrl = null;
		if (this.moveRequirementsToFolder) {
			String folderName = "Folder-" + System.currentTimeMillis();
			folderUrl = this.createFolder(null, folderName, this.projectUrl, 
					configHelper.getInitialConfiguration());
		}
		
		String newText = "modifiedText";
		
		String requirementUrl = configHelper.createRequirementsOptIn(1, name, 
				configHelper.getComponentProjectUri(), 
				configHelper.getInitialConfiguration(), 
				folderUrl, "").get(0);
		
		//This tests all the configurations
		String baseline = "";
		String newWorkspace = "";
		
		// Round titles traced: round 0 checks "someTitle" in the baseline and "modifiedName on
		// Initial Stream" in the stream. Round 1 checks that against "modifiedName on ChangeSet".
		// Round 2 checks that against "modifiedName on Stream". Round 3 checks that against
		// "modifiedName on ChangeSet" on a change set. The default branch is never reached.
		for(int i=0; i<4; i++){
			//Create new configs
			switch (i) {
			case 0:
				baseline = configHelper.createConfiguration("BaseLine", 0, configHelper.getInitialConfiguration());
				newWorkspace = configHelper.createConfiguration("Stream", 0,configHelper.getInitialConfiguration());
				//Don't reset the names
				break;	
			case 1:
				// The baseline is made from newWorkspace before newWorkspace is replaced, so it
				// captures the edit from the round before.
				baseline = configHelper.createConfiguration("BaseLine", 0, newWorkspace);
				newWorkspace = configHelper.createConfiguration("Stream",0, newWorkspace);
				//Change the names to reflect which configs the updates are on
				name = newName;
				newName = "modifiedName on ChangeSet";
				break;
			case 2:
				baseline = configHelper.createConfiguration("BaseLine",0, newWorkspace);
				newWorkspace = configHelper.createConfiguration("Stream",0, newWorkspace);
				name = newName;
				newName = "modifiedName on Stream";
				break;
			case 3:
				baseline = configHelper.createConfiguration("BaseLine", 0, newWorkspace);
				newWorkspace = configHelper.createChangeSet(0, newWorkspace);
				name = newName;
				newName = "modifiedName on ChangeSet";
				break;
			default:
				break;
			}
			
			//Update requirement on new workspace
			Model requirementModel = RRMModel.initialiseRRMModel();
			// The model is read fresh from the newest configuration each round, so edits build on
			// that configuration's state.
			requirementModel.read(getResource(requirementUrl, newWorkspace), requirementUrl);
			
			thinkPlus(2500);
			
			//Update this requirement
			updateAttribute(requirementModel, this.projectUrl, RRMType.WellKnownAttributeDefinition.Title, newName, newWorkspace);
			updateAttribute(requirementModel, this.projectUrl, RRMType.WellKnownAttributeDefinition.PrimaryText, newText, newWorkspace);
			// Unlike the neighbouring calls, this lookup passes the initial configuration to
			// getWellKnownUrl.
			requirementIdentifier = getAttributeValueAsString(requirementModel, this.projectUrl, RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI(), configHelper.getInitialConfiguration());
			removeSystemAttributes(requirementModel, this.projectUrl, newWorkspace);
			String serializedRequirement = RRMRequirements.serializeModelToString(requirementModel);
			
			// The edited model is written to this round's new configuration only.
			configHelper.updateResourceOptIn(requirementUrl, serializedRequirement, newWorkspace);
			
			//Allow time for the update
			think();
			
			// get resources from the wrong baseline which should only have the older names
			final String [] configParameters = {"?snapshotId=", "?baselineURI=", "?vvc.configuration="};
			String contextUrl = __publish.getContextSimpleUrl(PublishFixture.APIContexts.resources);
			String jtsProjectUri = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(this.projectUrl);
			
			for (String parameter : configParameters) {
				String getURL = contextUrl + parameter + URLEncoder.encode(baseline, "UTF-8");
				System.out.println("Requesting " + getURL);
				List<ReportResource> resources = getReportResources(getURL, null);
				for (ReportResource reportResource : resources) {
					assertTrue(requirementUrl.equals(reportResource.getUrl()));
					// Titles are checked by prefix, not by equality. For example, in round 1 the
					// baseline title must start with "modifiedName on Initial Stream".
					assertTrue(reportResource.getTitle().startsWith(name));
					assertTrue(requirementIdentifier.equals(reportResource.getIdentifier()));
					assertTrue(jtsProjectUri.equals(reportResource.getProjectAltUrl()));
				}
			}
			
			// get resources from the correct configuration which should only have the newer names
			final String [] configParameters1 = {"?oslc_config.context=", "?vvc.configuration="};
			
			for (String parameter : configParameters1) {
				String getURL = contextUrl + parameter + URLEncoder.encode(newWorkspace, "UTF-8");
				System.out.println("Requesting " + getURL);
				List<ReportResource> resources = getReportResources(getURL, newWorkspace);
				for (ReportResource reportResource : resources) {
					assertTrue(requirementUrl.equals(reportResource.getUrl()));
					assertTrue(reportResource.getTitle().startsWith(newName));
					assertTrue(requirementIdentifier.equals(reportResource.getIdentifier()));
					assertTrue(jtsProjectUri.equals(reportResource.getProjectAltUrl()));
				}
			}
		}
		// Reached only when every round's assertions have passed.
		ProjectConfigurationsHelper.clean();
	}
	
	
	//Helper methods
	
	private static String getAttributeValueAsString(Model model, String projectUrl, String attributeDefinitionUri, String configurationUri){
		// Finds the first statement whose predicate is hasAttrDef and whose object is the
		// well-known definition for this project and configuration. That statement's subject is
		// the attribute node, and its RDF.value holds the literal. If nothing matches, it.next()
		// throws, and getString fails if the value is not a literal.
		StmtIterator it = model.listStatements(null, RRMType.hasAttrDef, getWellKnownUrl(attributeDefinitionUri, projectUrl, configurationUri));
		Statement s = it.next();
		Statement nameStmt = s.getSubject().getProperty(RDF.value);
		return nameStmt.getString();
	}
	
	private static void updateAttribute(Model model, String projectUrl, WellKnownAttributeDefinition definition, String newValue, String configurationUri) {
		// The same lookup as getAttributeValueAsString. changeObject swaps the attribute node's
		// value for the new string inside the model.
		StmtIterator it = model.listStatements(null, RRMType.hasAttrDef, getWellKnownUrl(definition.getResource().getURI(), projectUrl, configurationUri));
		Statement s = it.next();
		Statement nameStmt = s.getSubject().getProperty(RDF.value);
		nameStmt.changeObject(newValue);
	}
	
	private static void removeAttribute(Model model, String projectUrl, WellKnownAttributeDefinition definition, String configurationUri) {
		// Finds the attribute node the same way, then detaches it from the model and removes its
		// own statements.
		StmtIterator it = model.listStatements(null, RRMType.hasAttrDef, getWellKnownUrl(definition.getResource().getURI(), projectUrl, configurationUri));
		Statement s = it.next();
		Resource toBeRemoved = s.getSubject();
		StmtIterator references = model.listStatements(null, null, toBeRemoved);
		// Only the first statement that points at the node is removed, on the assumption that the
		// node has a single referrer. nextStatement throws if there is none.
		Statement reference = references.nextStatement();
		model.remove(reference);
		// Removes every statement with the node as subject, including its hasAttrDef and value
		// triples.
		model.removeAll(toBeRemoved, null, null);
	}
	
	private static void removeSystemAttributes(Model model, String projectUrl, String configurationUri) {
		// Each call expects its attribute to be present; a missing one makes it.next() throw, and
		// the remaining removals do not run.
		removeAttribute(model, projectUrl, WellKnownAttributeDefinition.CreatedOn, configurationUri);
		removeAttribute(model, projectUrl, WellKnownAttributeDefinition.Creator, configurationUri);
		removeAttribute(model, projectUrl, WellKnownAttributeDefinition.Identifier, configurationUri);
		removeAttribute(model, projectUrl, WellKnownAttributeDefinition.Contributor, configurationUri);
		removeAttribute(model, projectUrl, WellKnownAttributeDefinition.ModifiedOn, configurationUri);
	}
	
	/*
	 * Checks that ETL returns no link types and no artifacts for a project
	 * that has been enabled for CM.
	 */
	public void testETLforCMenabledProjects () throws Exception {
		// create requirements
		int numReqs = 5;
		// Five requirements are created before configurations are enabled and five after. ETL must
		// still return no link types and no artifacts.
		System.out.println("Creating " + numReqs + " requirements " );
		this.createRequirements(numReqs, null, projectUrl);
		
		//Enable configurations for this test case
		enableConfigurations(this.repository, this.projectUrl);
		// Fixed pauses are used here, unlike the thinkPlus calls in the other tests.
		thinkPlusFixed(5000);
		__publish.enableConfigurationUseForTests();
		
		// create requirements
		
		System.out.println("Creating another " + numReqs + " requirements " );
		this.createRequirements(numReqs, null, projectUrl);
		
		// allow time for the requirements to be created
		thinkPlusFixed(2500);
		
		// Invoke ETL to get link types		
		// get the list of link types
		System.out.print("ETL: Getting the link types for project ");
		String jtsProjectUri = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(this.projectUrl);
		// The ETL URLs take the slug of the JTS project-area URI, not the component project URL.
		final String projectId = PublishFixture.getSlug(jtsProjectUri);
		assertNotNull(projectId);
		System.out.println(projectId);
		
		// The anonymous validator checks each document it is given. On unexpected project elements
		// it logs the project and the serialized page to the server first, so the data is recorded
		// before assertEquals fails.
		__publish.retrieveAllPages( __publish.getPublishLinkTypesETLUrl(projectId) , new IReportingXMLValidator(){
			public void validateDocument(Document doc) throws Exception 
			{
				System.out.println("Confirming empty link types page");
				
				NodeList projects = XPathParser.findNodes("/dataSource/project", doc);
				assertNotNull(projects);
				
				if (projects.getLength() > 0) {
					logToServer(LogLevel.WARN, "Project %s returned unexpected data", projectId);
					logToServer(LogLevel.WARN, "%s", XMLUtil.serializeNonXHTML(doc.getDocumentElement()));
				}
				assertEquals(0, projects.getLength());
			}
		}, projectId, false, this.async);
		
		// This validator collects the artifacts in the resource pages; the count read after
		// retrieval must be zero.
		PublishCustomProjectTests.ReportingResourcesValidator validator = new PublishCustomProjectTests.ReportingResourcesValidator( projectId );
		
		__publish.retrieveAllPages( 
				__publish.getPublishResourcesETLUrl(null,projectId,true),
				validator, projectId, false, this.async);

		assertEquals(0, validator.getTotalArtifacts());
	}
	
	
	public void testCMStateServiceBugs () throws Exception {
		// Repeats the link-type check of testETLforCMenabledProjects ten times, each on a new
		// project and with no pauses between steps.
		for (int i = 0; i < 10; i++) {
			System.out.println("Attempt " + (i + 1) + " to test for CM state service problems");
			final String prjUrl = __publish.createNewAgileProject();
			// create requirements
			int numReqs = 5;
			System.out.println("Creating " + numReqs + " requirements " );
			this.createRequirements(numReqs, null, prjUrl);
			
			//Enable configurations for this test case
			enableConfigurations(this.repository, prjUrl);

			// Runs right after enabling configurations in the same iteration, with no wait between
			// them.
			__publish.enableConfigurationUseForTests();
			
			// create requirements
			
			System.out.println("Creating another " + numReqs + " requirements " );
			this.createRequirements(numReqs, null, prjUrl);
	
			// Invoke ETL to get link types		
			// get the list of link types
			System.out.print("ETL: Getting the link types for project ");
			String jtsProjectUri = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(prjUrl);
			final String projectId = PublishFixture.getSlug(jtsProjectUri);
			assertNotNull(projectId);
			System.out.println(projectId);
			
			__publish.retrieveAllPages( __publish.getPublishLinkTypesETLUrl(projectId) , new IReportingXMLValidator(){
				public void validateDocument(Document doc) throws Exception 
				{
					System.out.println("Confirming empty link types page");
	
					NodeList projects = XPathParser.findNodes("/dataSource/project", doc);
					assertNotNull(projects);
					
					if (projects.getLength() > 0) {
						logToServer(LogLevel.WARN, "Project %s returned unexpected data", projectId);
						logToServer(LogLevel.WARN, "%s", ModuleImportFixture.domToString(doc));
					}
					assertEquals(0, projects.getLength());
				}
			}, projectId, false, this.async);
			
			// Each project is archived at the end of its iteration; a failed assertion ends the
			// loop before this line.
			archiveProject(prjUrl);
		}
		
	}
}
