/*
 * Checks that the publish API reports a module and its bindings in an agile project. setUp creates
 * a new agile project through PublishFixture, and the test creates a module with two bindings, the
 * second placed below the first. Every page of the ETL feed, filtered by a start timestamp, is
 * read to find the module and the identifiers of both bound core artifacts. Every page of the
 * plain publish resources feed is then read, and assertBinding checks the binding data reported
 * inside the module and on each binding artifact. The project is archived at the end only when
 * every assertion has passed.
 */
package com.ibm.rdm.client.api.tests.publish;

import com.ibm.rdm.client.api.tests.TestProperties;
import com.ibm.rdm.client.api.tests.fixture.IOperationsFixture;
import com.ibm.rdm.client.api.tests.fixture.OperationsFixture;
import com.ibm.rdm.client.api.tests.process.WriteAccessTestCase;
import com.ibm.rdm.client.api.tests.trs.CoreUpdateEffectsOnBindingsTest;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.modules.RelativeBindingTargetPosition;
import com.ibm.rdm.fronting.server.util.CharUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Tests related with defects tested in the publish component
 */
public class PublishDefectsTests extends ReportTestCase
{
	/**
	 * Publish helper tied to this test instance, used for project creation, core lookup and page
	 * retrieval.
	 */
	private final PublishFixture __publish;
	private String projectUrl = null;
	/**
	 * Read once per instance from the test properties and passed to every retrieveAllPages call.
	 */
	private boolean async = TestProperties.getInstance().isRunningAsync();
	
	public PublishDefectsTests()
	{
		__publish = new PublishFixture( this );
	}
	
	
	/**
	 * The flag is cleared before super.setUp() so the value is in place for the base setup; the
	 * test's project is instead created by the fixture, and the deletes overlap period is set to
	 * zero.
	 */
	@Override
	protected void setUp() throws Exception
	{
		shouldCreateProjectArea = false;
		super.setUp();
		
		//create an agile project
		projectUrl = __publish.createNewAgileProject();
		
		//set overlap
        setServerProp( "RDMPublishDeletesOverlapPeriod", "0" );
	}
	
	
	/**
	 * Verifies Module artifact (type and instance) information is present
	 * in the Publish API on both a new module an existing module
	 * after a new binding is added
	 * @throws Exception
	 */
	public void testModulePresentInGenericRequestResults() throws Exception
	{
		// Taken before any artifact is created, so the ETL query filtered by it covers everything
		// the test makes.
		Date modifiedSinceDate = Calendar.getInstance().getTime();
		String configurationUrl = getCurrentConfiguration();
		
		//Agile project
		WriteAccessTestCase helper = new WriteAccessTestCase("helper");
		helper.setCurrentConfiguration(configurationUrl);
		
		//create module
		com.ibm.rdm.fronting.server.common.types.ObjectType moduleType = helper.getModuleType(projectUrl);
		IOperationsFixture operationsFixture = new OperationsFixture( this );
		
		CoreUpdateEffectsOnBindingsTest.ModuleHelper moduleHelper =
			new CoreUpdateEffectsOnBindingsTest.ModuleHelper("ModuleHelper");
		
		moduleHelper.init(projectUrl, "JKE", configurationUrl);
		
		// Millisecond suffixes keep folder and module names distinct between runs against the same
		// repository.
		String folderName = "Modules_" + Calendar.getInstance().getTimeInMillis();
		
		String moduleFolderUrl = createFolder( null, folderName, projectUrl);
		
		String moduleName = "M1_" + Calendar.getInstance().getTimeInMillis();
		String moduleUrl = operationsFixture.createModule( repository, 
				projectUrl, 
				configurationUrl, 
				moduleFolderUrl, 
				moduleType, 
				moduleName );
		Module module = operationsFixture.getModule( moduleUrl, repository, configurationUrl );
		
		thinkPlusFixed(2000);
		
		String coreOneReq = module.getStructure().getUrl();
		
		// The first binding goes under the module structure with no relative position; the second
		// goes Below the first, and the checks below expect it to report parent bindingOneUrl,
		// book order 2 and section 0-1.0-1.
		String bindingOneUrl =  moduleHelper.createBinding( 
				configurationUrl, module, coreOneReq, null, false );
		
		thinkPlusFixed(2000);
		
		// URL of the core artifact behind each binding, used to pick the cores out of the ETL
		// pages.
		String coreOneUrl = __publish.getCore(bindingOneUrl, configurationUrl);

		
		String bindingTwoUrl = moduleHelper.createBinding(
				configurationUrl, module, bindingOneUrl, RelativeBindingTargetPosition.Below, false );
		
		thinkPlusFixed(2000);
		
		String coreTwoUrl = __publish.getCore(bindingTwoUrl, configurationUrl);
				
		//verify module is part of ETL response
		boolean isModFoundInEtlResponse = false;
		
		//call with modifiedSince to get only the artifacts modified since the test started
		String requestUrl = __publish.getPublishResourcesETLUrl( modifiedSinceDate );
		List<Document> pages = __publish.retrieveAllPages( requestUrl, async );
		
		String coreOneIdentifier = null;
		String coreTwoIdentifier = null;
		
		// Scans every ETL page: the module only sets a flag, while the two cores supply the
		// identifiers the binding checks need. A core missing from the pages leaves its identifier
		// null, and assertBinding then throws a NullPointerException on id.equals instead of
		// failing with a message.
		for(Document page : pages)
		{
			List<ReportResource> modulesInPage = __publish.getPageArtifacts(page);
			for (ReportResource module2 : modulesInPage) {
				if (moduleUrl.equals( module2.getUrl())) {
					isModFoundInEtlResponse = true;
				}
				else if (coreOneUrl.equals( module2.getUrl()))
				{
					coreOneIdentifier = module2.getIdentifier();
				}
				else if (coreTwoUrl.equals( module2.getUrl()))
				{
					coreTwoIdentifier = module2.getIdentifier();
				}
			}
		}
		
		assertTrue("Module artifact created by the test expected in the ETL response but not found", 
				   isModFoundInEtlResponse );
		
		// Second pass over the unfiltered publish resources feed, where binding details are
		// checked from the module side and on each binding artifact.
		List<Document> reportPages = __publish.retrieveAllPages( __publish.getPublishResourcesUrl(), async );
		
		boolean isModFoundInResResponse = false;
		for(Document page : reportPages) {
			
			List<ReportResource> artifactsInPage = __publish.getPageArtifacts(page);
			ReportResource.ContextBinding binding1102 = null;
			ReportResource.ContextBinding binding1103 = null;

			for (ReportResource artifact : artifactsInPage) {
				
				if (moduleUrl.equals( artifact.getUrl())) {
					isModFoundInResResponse = true;
					List<ReportResource.ContextBinding> bindings = artifact.getBindings();
					assertTrue("Expected 2 bindings in the module context but got " + bindings.size(), 
					           2 == bindings.size() );
					// The feed's binding order is not relied on: the entry whose URL matches
					// bindingOneUrl is treated as the first binding and the other as the second.
					ReportResource.ContextBinding contextBinding1 = bindings.get(0);
					if (bindingOneUrl.equals( contextBinding1.getUrl())) {
						binding1102 = contextBinding1;
						binding1103 = bindings.get( 1 );
					}
					else {
						binding1103 = contextBinding1;
						binding1102 = bindings.get( 1 );
					}
					
					//validate bindings
					assertBinding(binding1102,
							      coreOneIdentifier,
					              coreOneUrl.substring(coreOneUrl.lastIndexOf('/') + 1),
					              "Text",
					              null,
					              "1",
					              "0-1",
					              false,
					              moduleUrl);
					assertBinding(binding1103,
							      coreTwoIdentifier,
								  coreTwoUrl.substring(coreOneUrl.lastIndexOf('/') + 1),
								  "Text",
								  bindingOneUrl,
								  "2",
								  "0-1.0-1",
								  false,
								  moduleUrl);
					
					
				}
				else if (bindingOneUrl.equals( artifact.getUrl())) {

					// A binding artifact is checked with core id, format and parent left blank, so
					// those values must be null or blank on it; the second binding below still
					// expects bindingOneUrl as its parent.
					binding1102 = artifact.getBindings().get( 0 );
					assertBinding(binding1102,
						          coreOneIdentifier,
						          null,
						          null,
						          null,
						          "1",
						          "0-1",
						          false,
						          moduleUrl);	
				}
				else if (bindingTwoUrl.equals( artifact.getUrl())) {

					binding1103 = artifact.getBindings().get( 0 );
					assertBinding(binding1103,
						          coreTwoIdentifier,
						          null,
						          null,
						          bindingOneUrl,
						          "2",
						          "0-1.0-1",
						          false,
						          moduleUrl);
				}
				
				// Cleared after each artifact so a binding matched for one artifact is never
				// carried over to the next.
				binding1102 = null;
				binding1103 = null;
			}

			
		}
		
		assertTrue("Module artifact created by the test expected in the response but not found", 
				isModFoundInResResponse );
		
		
		// Reached only when every assertion above has passed, so a failing run leaves the project
		// in place.
		archiveProject(getProjectByUrl(projectUrl));
	}

	/**
	 * For core, format and parent, a null or blank expected value means the actual value must also
	 * be null or blank. id, book order, section and module URL are compared with equals on the
	 * expected value, so those arguments must be non-null. isHeading arrives as a string and goes
	 * through Boolean.parseBoolean, so null or anything other than "true" in any case counts as
	 * false.
	 */
	private static void assertBinding(ReportResource.ContextBinding binding, 
									  String id,
									  String core,
									  String format,
									  String parent,
									  String bookOrder,
									  String section,
									  boolean isHeading,
									  String moduleUrl)
	{
		assertTrue("Expected id " + id + " but got " + binding.getIdentifier(), 
				   id.equals( binding.getIdentifier() ) );
		assertTrue("Expected core uuid " + core + " but got " + binding.getCoreId(),
				   CharUtil.isNullOrBlank(core) ? 
				   CharUtil.isNullOrBlank(binding.getCoreId()) :
				   core.equals( binding.getCoreId() ) );
		assertTrue("Expected format " + format + " but got " + binding.getFormat(),
				   CharUtil.isNullOrBlank( format ) ?
				   CharUtil.isNullOrBlank( binding.getFormat() ) :
				   format.equals( binding.getFormat() ) );
		assertTrue("Expected parent " + parent + " but got " + binding.getParentBindingUrl(),
				   CharUtil.isNullOrBlank( parent ) ?
				   CharUtil.isNullOrBlank( binding.getParentBindingUrl() ) :
				   parent.equals( binding.getParentBindingUrl() ) );
		assertTrue("Expected book order " + bookOrder + " but got " + binding.getBookOrder(),
				   bookOrder.equals( binding.getBookOrder() ) );
		assertTrue("Expected section " + section + " but got " + binding.getSection(),
				   section.equals( binding.getSection() ) );
		assertTrue("Expected isHeading " + isHeading + " but got " + binding.isHeading(),
				   isHeading == Boolean.parseBoolean( binding.isHeading() ) );
		assertTrue("Expected module " + moduleUrl + " but got " + binding.getModuleUrl(),
				   moduleUrl.equals( binding.getModuleUrl() ) );
	}
}
