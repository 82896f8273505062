/*
 * Checks that the publish resources report tags each artifact with the component it belongs to.
 * setUp archives every project in the repository, at most once across test instances and only when
 * the test properties ask for it, then creates a fresh agile project for each test. The test
 * enables configurations and creates five requirements in the default component. It then creates a
 * second component with five requirements in a new folder. Finally it pages through the report
 * under each component's configuration, checking every artifact's component URI.
 */
package com.ibm.rdm.client.api.tests.publish;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.tests.TestProperties;
import com.ibm.rdm.client.api.tests.components.ComponentProjectsFixture;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PublishResources_ComponentSpecific extends ReportTestCase {

	/**
	 * Static, so the archive pass is shared by all instances; it is cleared only after an archive
	 * has run, so later setUp calls skip the cleanup.
	 */
	private static boolean repositoryNeedsCleanup = true;
	
    private final PublishFixture __publish = new PublishFixture(this);
    private ComponentProjectsFixture __component;
    private String projectURI;
    private boolean async = TestProperties.getInstance().isRunningAsync();

    @Override
    protected void setUp() throws Exception {
    	super.setUp();
		if(repositoryNeedsCleanup && TestProperties.getInstance().shouldArchiveAllProjectsAndRunCMreportingTests())
		{
			this.__publish.archiveAllProjectsPresentInRepository();
			repositoryNeedsCleanup = false;
		}
		moveRequirementsToFolder = TestProperties.getInstance().isMoveRequirementsToFolder();
    	this.projectURI = this.__publish.createNewAgileProject();
        this.__component = new ComponentProjectsFixture(this);
    }

	@Override
	public String getProject() {
		return this.projectURI;
	}
	
	public Project getProjectPojo() {
		return getProjectByUrl(this.projectURI);
	}

    public void testResourcesComponentInfo() throws Exception {
        //1. Create configurations
        enableConfigurations(getProject());
    	String defaultConfigurationURL = getDefaultConfiguration(getProject());
        
		String jtsProjectUri = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(getProject());

        //2. Determine the default component URI expected in the report.
        String defaultComponentURI = ComponentProjectUris.componentResourceUriFromComponentProjectUri(getProject());

        //3. Create requirements
        // These requirements would belong to default Component
        final List<String> defaultURIs = this.createRequirements(5, "Default Component Requirement", getProject());
        
        //4. Create a new component.
        final String newComponentURI = this.__component.createComponentInProjectAndReturnLocation(getProject(), "Secondary Component");

        //5. Create Requirement in the new component.
        String newComponentProjectURI = ComponentProjectUris.componentProjectUriFromJtsProjectArea(jtsProjectUri, newComponentURI);
        String secondConfig = this.__component.getAConfigurationForComponent_assumesOnlyOne(newComponentProjectURI);
        think();
        String folderUrl = createFolder(null, "FolderName-"+System.currentTimeMillis(), newComponentProjectURI);
        final List<String> secondaryURIs = this.createRequirements(5, "Secondary Component Requirement", newComponentProjectURI,
        		secondConfig, folderUrl);
        
        //6. Query report and assert the component info of the artifacts in each configuration.
        String resourcesUrl = this.__publish.getPublishResourcesUrl();
        // The validator runs on each page, so every page for the default configuration must hold
        // exactly five component nodes, all equal to the default component URI.
        this.__publish.retrieveAllPages(resourcesUrl+"?oslc_config.context="+defaultConfigurationURL, new IReportingXMLValidator(){

			public void validateDocument(Document doc) throws Exception {
				int total = defaultURIs.size();
				checkComponentUrls(total, defaultComponentURI, doc);
			}
        }, this.async);
        // The same check is repeated under the second component's configuration, so artifacts from
        // the default component must not appear here.
        this.__publish.retrieveAllPages(resourcesUrl+"?oslc_config.context="+secondConfig, new IReportingXMLValidator(){

			public void validateDocument(Document doc) throws Exception {
				int total = secondaryURIs.size();
				checkComponentUrls(total, newComponentURI, doc);
			}
        }, this.async);

        // From here on getProject and getProjectPojo use the JTS project area URI instead of the
        // component project URI.
        this.projectURI = jtsProjectUri;
    }

    /**
     * Finds every component about node with XPath and requires exactly total of them, each equal
     * to componentURI; with total 5, a page with 6 nodes fails the count before any URI is
     * compared.
     */
    private static void checkComponentUrls(int total, String componentURI, Document doc)
    {
		NodeList componentUrls = XPathParser.findNodes("/dataSource/artifact/location/component/about", doc);
		System.out.println("Checking artifacts component info");
		assertNotNull(componentUrls);
		assertEquals("Expected "+total+" component nodes but found only "+componentUrls.getLength(),
				total, componentUrls.getLength());
		for (int i = 0; i < componentUrls.getLength(); i++) {
			Node componentAbout = componentUrls.item(i);
			String componentUrl = componentAbout.getTextContent();
			assertTrue(componentURI.equals(componentUrl));
		}
    }
}
