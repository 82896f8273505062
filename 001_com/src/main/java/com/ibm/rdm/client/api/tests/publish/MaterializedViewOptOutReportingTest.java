/*
 * Drives the publish REST feed end to end for module views created while component opt-out is
 * enabled. Each test builds a module layout and creates public module views through the view
 * fixture. It takes the X-Last-Modified-XSD header from a view creation as the modifiedsince
 * bound, then sleeps so the server-side updater can catch up. It then sends raw GETs to
 * publish/resources, parses each response as XML and reads every /dataSource/artifact through
 * ReportResource to check title, format, type and links. The first test then deletes its view and
 * queries the deletes feed; the second follows the dataSource href to a second page.
 */
package com.ibm.rdm.client.api.tests.publish;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.TestProperties;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.client.api.tests.modules.ModuleServiceTestCase;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.URIUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tests the reporting of materialized views with components opt-out enabled.
 */
public class MaterializedViewOptOutReportingTest extends ModuleServiceTestCase
{
	/**
	 * Takes the test method name, as JUnit 3 style cases do, and hands it unchanged to the base
	 * case.
	 */
	public MaterializedViewOptOutReportingTest( String name )
	{
		super( name );
	}


	/**
	 * Opt-out is switched on before super.setUp() so the base setup already runs with it enabled;
	 * the updater interval is shortened only afterwards, so the 50-second sleeps in the tests
	 * leave room for it to run.
	 */
	@Override
	public void setUp() throws Exception
	{
		//first enable opt-out for components
		enableComponentsOptOut();
		
		super.setUp();
		
		//shorten the recent artifacts update interval
		setServerProp("RDMRecentArtifactsUpdate.interval", Integer.toString(1000));
	}



	
	/**
	 * Tests the materialized views reporting functionality.
	 * @throws Exception
	 */
	public void testMaterializedViewReporting() throws Exception
	{
		//create module structure in target configuration
		String secondConfigYRS = getDefaultConfiguration( repository, m.getProject( 1 ));
		// The project's configuration is set to the default one fetched just above, so the module
		// layout below is created in it.
		m.getProjectTypes( 1 ).setConfiguration( secondConfigYRS );
		
		//create module structure
		Module m1 = modules.createModuleLayout1InTestModel(m.getProject( 1 ), m.getNextModuleId());
		//first access (will populate the binding cache)
		modules.getModule(m1.getUrl(), m1.getId());
		
		//create public view
		String viewUrl = viewPersist.createView(m.getProject(1), 
				 m.getRootConfigurationForProject(m.getProject(1)), 
			                        	 "select R1\n" +
		                           		 "where\n" +
		                           		 "order by R1.<" + RRMModules.bookOrder + "> asc",
 			                        	 "Module 1 Public View", 
			                        	 Scope.MODULES_PUBLIC.value(), 
			                        	 new StatusCodeExpectation( 201 ), 
			                        	 null, 
			                        	 m1 );
		//get last modified date from the last used rest method object
		String checkDateTime = (String)viewPersist.getRmo().
			                   			getResponseHeaderAttributes().
			                   			get("X-Last-Modified-XSD");
		
		//Cache - wait
		think();
						
		//wait for the recent artifacts updater
		Thread.sleep(50000L); //wait 50 seconds
		
		//trigger etl producer
		RestMethodObject rmo = new RestMethodObject(getDefaultConfiguration( repository, m.getProject( 1 ) ));
		
		// Copies the request headers of a fresh RestMethodObject for the project's default
		// configuration, so both GETs below send the same headers; the map stays empty when the
		// object has none.
		Map<String, String>requestHeaderAttributes = new HashMap<String,String>();
		if( rmo != null && rmo.getRequestHeaderAttributes() != null ) {
			requestHeaderAttributes.putAll(rmo.getRequestHeaderAttributes());
		}
				
		// JTS project area URI of the component project: its last segment becomes pagePrj for the
		// first query and projectURI for the deletes query.
		String contextId = ComponentProjectUris
				  		   	.jtsProjectAreaFromComponentProjectUri(m.getProject(1));
		
		//access with last modified date
		//format of string: http://localhost:9080/rrdev/publish/resources/*?size=100&ownLinks=true
		//&modifiedsince=2000-09-23T13:26:48.567Z&pagePrj=krxo
		String getResponseString = TestProperties.getInstance().getRepository().getUrlString() +
								   "publish/resources/*?size=100&ownLinks=true&modifiedsince=" +
								   checkDateTime +
								   "&pagePrj=" +
								   URIUtil.parse(contextId).toLastSegment();
		
		// modifiedsince is the timestamp returned when the view was created, so the window starts
		// at the view; size=100 keeps the result on a single page.
		RestResponse rerResponse = RRCRestClient.INSTANCE.performGet
					 	   	(TestProperties.getInstance().getRepository(), 
								 getResponseString,
								 requestHeaderAttributes);
		
		// Any status other than 200 fails at once with the server's status text, before the body
		// is read.
		if (rerResponse.getResponseCode() != 200) {
			fail(rerResponse.getStatusText());
		}
		
		InputStream istream = rerResponse.getStream();
		assertNotNull("Null contents returned", istream);
		byte[] responseBytes = StreamUtil.toBytes( rerResponse.getStream() );
		// The bytes are decoded as UTF-8 only for printing; the XML parser below reads the same
		// bytes directly.
		String responseAsString = new String( responseBytes, "UTF8" );
		System.out.println (responseAsString);
		Document contentsDoc = XMLUtil.parse(new ByteArrayInputStream(responseBytes), false);
	
		//Ensure only the view is returned in the response
		NodeList viewNodes = XPathParser.findNodes("/dataSource/artifact", contentsDoc);
		
		// Exactly one artifact is expected in the window: the module layout was created before the
		// view whose timestamp bounds the query.
		assertEquals(1, viewNodes.getLength());
		
		Node viewNode = viewNodes.item(0);
		ReportResource viewRR = new ReportResource(viewNode);
		// A view's title is the module id followed by the view name in parentheses, e.g. module id
		// 42 with view "Module 1 Public View" gives "42 (View: Module 1 Public View)".
		assertEquals(m1.getId() + " (View: " + "Module 1 Public View" + ")", viewRR.getTitle());
		String contentFormat = viewRR.getFormat();
		assertEquals("Collection", contentFormat);
		ObjectType objType = viewRR.getObjectType();
		String lastSeg = objType.getItemId();
		// Rebuilds the full type URI from the server base, "types/" and the item id, and expects
		// it to equal the module's first type URI with "View" appended.
		String viewTypeSuffix = TestProperties.getInstance().getServer() + "types/" + lastSeg;
		assertEquals(m1.getOfTypeList().get(0) + "View", viewTypeSuffix);
		assertEquals("View", objType.getName());
		
		List<ReportResource.Link> fciLinks = viewRR.getLinks();
		
		// The five link titles are joined into one string so each _r1 to _r5 title can be checked
		// with contains, whatever order the links come back in.
		StringBuilder fciTitleOrder = new StringBuilder("List Links title order:  ");
		fciTitleOrder.append( fciLinks.get(0).getTitle() ).append( " | " );
		fciTitleOrder.append( fciLinks.get(1).getTitle() ).append( " | " );
		fciTitleOrder.append( fciLinks.get(2).getTitle() ).append( " | " );	
		fciTitleOrder.append( fciLinks.get(3).getTitle() ).append( " | " );
		fciTitleOrder.append( fciLinks.get(4).getTitle() );

		//5 modules r1...r5
		assertEquals(5, fciLinks.size());
		
		String listTitls = new String(fciTitleOrder);
		assertTrue(listTitls.contains(m1.getId() + "_r1"));
		assertTrue(listTitls.contains(m1.getId() + "_r2"));
		assertTrue(listTitls.contains(m1.getId() + "_r3"));
		assertTrue(listTitls.contains(m1.getId() + "_r4"));
		assertTrue(listTitls.contains(m1.getId() + "_r5"));
						
		// The same order-independent check is done on identifiers, each expected one derived from
		// the location of the matching _rN artifact.
		StringBuilder fciIdentifierOrder = new StringBuilder("List Links identifiers order:  ");
		fciIdentifierOrder.append( fciLinks.get(0).getIdentifier() ).append( " | " );
		fciIdentifierOrder.append( fciLinks.get(1).getIdentifier() ).append( " | " );
		fciIdentifierOrder.append( fciLinks.get(2).getIdentifier() ).append( " | " );	
		fciIdentifierOrder.append( fciLinks.get(3).getIdentifier() ).append( " | " );
		fciIdentifierOrder.append( fciLinks.get(4).getIdentifier() );

		String idsLinks = new String(fciIdentifierOrder);
		
		assertTrue( idsLinks.contains(getIdentifier (m.getLocationFromId(m1.getId() + "_r1"))) );
		assertTrue( idsLinks.contains(getIdentifier (m.getLocationFromId(m1.getId() + "_r2"))) );
		assertTrue( idsLinks.contains(getIdentifier (m.getLocationFromId(m1.getId() + "_r3")))); 
		assertTrue( idsLinks.contains(getIdentifier (m.getLocationFromId(m1.getId() + "_r4"))) );
		assertTrue( idsLinks.contains(getIdentifier (m.getLocationFromId(m1.getId() + "_r5")))); 	
		
		//delete view
		viewPersist.deleteView(viewUrl);
		
		//Cache - wait
		think();					
		//wait for the recent artifacts updater
		Thread.sleep(50000L); //wait 50 seconds

		
		//second access, requesting the deletes of the project
		String delPrjCtxId = contextId;
		
		// Keeps only the text after the last "/", so "a/b/c" gives "c"; with no "/" lastIndexOf
		// returns -1 and the whole id is kept.
		delPrjCtxId = delPrjCtxId.substring(delPrjCtxId.lastIndexOf("/")+1);
		// Deletes feed with a modifiedsince far before the test and a very large page size, so all
		// deletes for the project should come back in one page.
		getResponseString = TestProperties.getInstance().getRepository().getUrlString()
							+ "publish/resources/*?size=1000000&modifiedsince=2000-09-23T13:26:48.567Z&deletes=true&projectURI="
							+ delPrjCtxId;
		
		rerResponse = RRCRestClient.INSTANCE.performGet
	 	   	(TestProperties.getInstance().getRepository(),
			 getResponseString,
			 requestHeaderAttributes);
		if (rerResponse.getResponseCode() != 200) {
			fail(rerResponse.getStatusText());
		}
		istream = rerResponse.getStream();
		assertNotNull("Null contents returned", istream);
		responseBytes = StreamUtil.toBytes(rerResponse.getStream());
		responseAsString = new String(responseBytes, "UTF8");
		// The body is then searched as plain text: String.replace turns every "view" in the view
		// URL into "materializedview", and that string must appear somewhere in the deletes
		// response.
		System.out.println(responseAsString);
		
		//Check if the response contains the materizalized view
		assertTrue(responseAsString.contains(viewUrl.replace("view", "materializedview")));
	}

	
	/**
	 * Tests the materialized views reporting functionality.
	 * @throws Exception
	 */
	public void testMaterializedViewReportingWithPaging() throws Exception
	{
		//use current config
		setCurrentConfiguration(m.getRootConfigurationForProject(m.getProject(1)));
		
		//create module structure
		Module m1 = modules.createModuleLayout1InTestModel(m.getProject( 1 ), m.getNextModuleId());
		//first access (will populate the binding cache)
		modules.getModule(m1.getUrl(), m1.getId());
		
		//create public view P1
		viewPersist.createView(m.getProject(1), 
				 m.getRootConfigurationForProject(m.getProject(1)), 
			                        	 "select R1\n" +
		                           		 "where\n" +
		                           		 "order by R1.<" + RRMModules.bookOrder + "> asc",
 			                        	 "View 1 for paging", 
			                        	 Scope.MODULES_PUBLIC.value(), 
			                        	 new StatusCodeExpectation( 201 ), 
			                        	 null, 
			                        	 m1 );
		//get last modified date from the last used rest method object
		String checkDateTime = (String)viewPersist.getRmo().
			                   			getResponseHeaderAttributes().
			                   			get("X-Last-Modified-XSD");
	
		//create public view P2
		viewPersist.createView(m.getProject(1), 
				 m.getRootConfigurationForProject(m.getProject(1)), 
			                        	 "select R1\n" +
		                           		 "where\n" +
		                           		 "order by R1.<" + RRMModules.bookOrder + "> asc",
 			                        	 "View 2 for paging", 
			                        	 Scope.MODULES_PUBLIC.value(), 
			                        	 new StatusCodeExpectation( 201 ), 
			                        	 null, 
			                        	 m1 );
		
		//create public view P3
		viewPersist.createView(m.getProject(1), 
				 m.getRootConfigurationForProject(m.getProject(1)), 
			                        	 "select R1\n" +
		                           		 "where\n" +
		                           		 "order by R1.<" + RRMModules.bookOrder + "> asc",
 			                        	 "View 3 for paging", 
			                        	 Scope.MODULES_PUBLIC.value(), 
			                        	 new StatusCodeExpectation( 201 ), 
			                        	 null, 
			                        	 m1 );
		
		//Cache - wait
		think();
						
		//wait for the recent artifacts updater
		Thread.sleep(50000L); //wait 50 seconds
		
		//trigger etl producer
		RestMethodObject rmo = new RestMethodObject(getDefaultConfiguration( repository, m.getProject(1) ));
		
		Map<String, String>requestHeaderAttributes = new HashMap<String,String>();
		if( rmo != null && rmo.getRequestHeaderAttributes() != null ) {
			requestHeaderAttributes.putAll(rmo.getRequestHeaderAttributes());
		}
				
		String contextId = ComponentProjectUris
				  		      .jtsProjectAreaFromComponentProjectUri(m.getProject(1));
		
		// The greedy pattern strips everything up to and including the last "/", so "a/b/c"
		// becomes "c".
		String contextName = contextId.replaceAll(".*/", "");
		
		//access with last modified date, two artifacts per page
		String getResponseString = TestProperties.getInstance().getRepository().getUrlString() +
								   "publish/resources/*?size=2&modifiedsince=" +
								   checkDateTime +
								   "&pagePrj=" +
								   contextName;
		
		// With size=2 and three views in the window the feed must split them over two pages;
		// checkDateTime came from creating the first view.
		RestResponse rerResponse = RRCRestClient.INSTANCE.performGet
					 	   	(TestProperties.getInstance().getRepository(), 
								 getResponseString,
								 requestHeaderAttributes);
		
		if (rerResponse.getResponseCode() != 200) {
			fail(rerResponse.getStatusText());
		}
		
		InputStream istream = rerResponse.getStream();
		assertNotNull("Null contents returned", istream);
		byte[] responseBytes = StreamUtil.toBytes( rerResponse.getStream() );
		String responseAsString = new String( responseBytes, "UTF8" );
		System.out.println (responseAsString);
		Document contentsDoc = XMLUtil.parse(new ByteArrayInputStream(responseBytes), false);

		//Ensure the response contains only two views
		NodeList viewNodes = XPathParser.findNodes("/dataSource/artifact", contentsDoc);
		// The first page is expected to hold two artifacts, newest first: View 3, then View 2.
		assertEquals(2, viewNodes.getLength());
		
		Node viewNode = viewNodes.item(0);
		ReportResource viewRR = new ReportResource(viewNode);
		assertEquals(m1.getId() + " (View: " + "View 3 for paging" + ")", viewRR.getTitle());
		String contentFormat = viewRR.getFormat();
		assertEquals("Collection", contentFormat);
		ObjectType objType = viewRR.getObjectType();
		String lastSeg = objType.getItemId();
		String viewTypeSuffix = TestProperties.getInstance().getServer() + "types/" + lastSeg;
		assertEquals(m1.getOfTypeList().get(0) + "View", viewTypeSuffix);
		
		viewNode = viewNodes.item(1);
		viewRR = new ReportResource(viewNode);
		assertEquals(m1.getId() + " (View: " + "View 2 for paging" + ")", viewRR.getTitle());
		contentFormat = viewRR.getFormat();
		assertEquals("Collection", contentFormat);
		objType = viewRR.getObjectType();
		lastSeg = objType.getItemId();
		viewTypeSuffix = TestProperties.getInstance().getServer() + "types/" + lastSeg;
		assertEquals(m1.getOfTypeList().get(0) + "View", viewTypeSuffix);

		//Follow the paging link
		Node linkNode = XPathParser.findNode("/dataSource", contentsDoc);
		// The next-page URL is read from the href attribute of the root dataSource element and
		// requested with the same headers as the first page.
		NamedNodeMap nodeAttributes = linkNode.getAttributes();
		Node hrefNode = nodeAttributes.getNamedItem("href");
		String publishNextUrl = hrefNode.getNodeValue();
		assertNotNull(publishNextUrl);
	
		//trigger etl producer
		rerResponse = RRCRestClient.INSTANCE.performGet
		  	   	(TestProperties.getInstance().getRepository(), 
		  	   			publishNextUrl,
						 requestHeaderAttributes);
		if (rerResponse.getResponseCode() != 200) {
			fail(rerResponse.getStatusText());
		}
		istream = rerResponse.getStream();
		assertNotNull("Null contents returned", istream);
		responseBytes = StreamUtil.toBytes(rerResponse.getStream());
		responseAsString = new String(responseBytes, "UTF8");
		System.out.println (responseAsString);
		contentsDoc = XMLUtil.parse(new ByteArrayInputStream(responseBytes), false);

		viewNodes = XPathParser.findNodes("/dataSource/artifact", contentsDoc);
		// The second page holds the remaining view, View 1, so the test expects the modifiedsince
		// bound to include the view whose creation produced it.
		assertEquals(1, viewNodes.getLength());
		
		viewNode = viewNodes.item(0);
		viewRR = new ReportResource(viewNode);
		assertEquals(m1.getId() + " (View: " + "View 1 for paging" + ")", viewRR.getTitle());
		contentFormat = viewRR.getFormat();
		assertEquals("Collection", contentFormat);
		objType = viewRR.getObjectType();
		lastSeg = objType.getItemId();
		viewTypeSuffix = TestProperties.getInstance().getServer() + "types/" + lastSeg;
		assertEquals(m1.getOfTypeList().get(0) + "View", viewTypeSuffix);
	}
}
