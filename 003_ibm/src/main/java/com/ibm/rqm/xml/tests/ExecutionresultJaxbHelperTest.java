/*
 * JUnit integration tests for the execution result REST resource, driven through JAXB-bound
 * classes and Apache Commons HttpClient against two project base URLs. The generic checks live in
 * the AbstractJaxbHelperTest base class. This subclass supplies fixture resources, capability
 * flags, category handling, property sets and a custom equality check. Before each test, one
 * URLERContext per project PUTs a test plan, test case, test script, configuration, test phase,
 * two execution work items and a channel. Its getJaxbResource then builds a fully populated result
 * that links to them. The tests create results by PUT or POST, read them back with GET and compare
 * them. They also check the Atom create response, edit links through Jena RDF models, query feeds
 * with field filters and follow snapshot links.
 */
package com.ibm.rqm.xml.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.xml.bind.AbstractExecutionworkitem;
import com.ibm.rqm.xml.bind.AbstractTestphase;
import com.ibm.rqm.xml.bind.Approvals;
import com.ibm.rqm.xml.bind.Approvalstate;
import com.ibm.rqm.xml.bind.Category;
import com.ibm.rqm.xml.bind.Channel;
import com.ibm.rqm.xml.bind.Configuration;
import com.ibm.rqm.xml.bind.Executionresult;
import com.ibm.rqm.xml.bind.Executionworkitem;
import com.ibm.rqm.xml.bind.Richtext;
import com.ibm.rqm.xml.bind.State;
import com.ibm.rqm.xml.bind.Step;
import com.ibm.rqm.xml.bind.StepResult;
import com.ibm.rqm.xml.bind.StepResults;
import com.ibm.rqm.xml.bind.Testcase;
import com.ibm.rqm.xml.bind.Testphase;
import com.ibm.rqm.xml.bind.Testplan;
import com.ibm.rqm.xml.bind.Testscript;
import com.ibm.rqm.xml.bind.Variables;
import com.ibm.rqm.xml.bind.executionworkitem.Priority;
import com.ibm.rqm.xml.bind.jazz.process.TeamArea;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import junit.framework.AssertionFailedError;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Entry;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.junit.Before;
import org.junit.Test;

/**
 * Binds the generic base test to Executionresult. It uses the base class's static marshaller,
 * unmarshaller and httpclient, and the per-project contexts registered in setUp, so the fixtures
 * must exist before any test method runs.
 */
public class ExecutionresultJaxbHelperTest extends
		AbstractJaxbHelperTest<Executionresult> { 

	/**
	 * Holds the URLs of every resource that a result links to for one project, and creates those
	 * resources on the server. setup must run before getJaxbResource is used, or the links in the
	 * result point at resources that do not exist.
	 */
	protected class URLERContext implements IURLContext{
		/**
		 * All URL fields start null and are filled once in the constructor. Each ends in a
		 * getUniqueString suffix appended to a per-type path under the project base URL.
		 */
		String ER_TESTSCRIPT_URL = null;
		String ER_TESTPLAN_URL = null;
		String ER_TESTCASE_URL = null;
		String ER_TESTPHASE_URL = null;
		String ER_CONFIGURATION_URL = null;
		String ER_EWI_URL = null;
		String ER_EWI_WO_CONFIG_URL = null;
		String JUNIT_CHANNEL_URL = null;
		String ER_DATAPOOL_URL = null;
		String baseUrl = null;
		
		/**
		 * Only builds URL strings and sends nothing over the network. The two work item URLs share
		 * the same "executionworkitem/er" prefix and differ only by their suffixes.
		 */
		protected URLERContext(String baseUrl) {
			this.ER_EWI_URL = baseUrl + "executionworkitem/er"
					+ getUniqueString();
			this.ER_EWI_WO_CONFIG_URL = baseUrl + "executionworkitem/er"
				+ getUniqueString();
			this.ER_TESTSCRIPT_URL = baseUrl + "testscript/er"
					+ getUniqueString();
			this.ER_TESTPLAN_URL = baseUrl + "testplan/er" + getUniqueString();
			this.ER_TESTCASE_URL = baseUrl + "testcase/er" + getUniqueString();
			this.ER_TESTPHASE_URL = baseUrl + "testphase/er"
					+ getUniqueString();
			this.ER_CONFIGURATION_URL = baseUrl
					+ "configuration/providername/providerinstance/er"
					+ getUniqueString();
			this.JUNIT_CHANNEL_URL = baseUrl + "channel/er" + getUniqueString();
			this.ER_DATAPOOL_URL = baseUrl + "datapool/er" + getUniqueString();
			this.baseUrl = baseUrl;
		}

		/**
		 * PUTs the fixture resources in dependency order. The test phase needs the test plan. Both
		 * work items need the test case, test plan, test script and phase. The second work item
		 * also needs the configuration. Each PUT is checked right away, so a failure stops setup
		 * at the first resource the server rejects.
		 */
		public void setup() throws Exception {

			// create er testplan
			Testplan testplan = new Testplan();
			testplan.setTitle("junit testplan");
			testplan.setDescription("junit testplan description");
			testplan.setCreator(ExecutionresultJaxbHelperTest.this.getCreator(ADMINUSER));
			testplan.setOwner(ExecutionresultJaxbHelperTest.this.getOwner(ADMINUSER));

			// The same planning state string is given to the plan, the test case and the script,
			// each with its own fresh State object.
			State state = new State();
			state.setContent("com.ibm.rqm.planning.common.new");
			testplan.setState(state);

			// Marshals to a string first, because StringRequestEntity needs the full XML body and
			// its content type before the PUT is executed.
			PutMethod put = new PutMethod(this.ER_TESTPLAN_URL);
			StringWriter sw = new StringWriter();
			ExecutionresultJaxbHelperTest.marshaller.marshal(testplan, sw);
			StringRequestEntity xml = 
					new StringRequestEntity(sw.toString(), "application/xml",
							"UTF-8");
			put.setRequestEntity(xml);
			ExecutionresultJaxbHelperTest.httpclient.executeMethod(put);
			// Accepts either 200 or 201, so setup tolerates a URL that already holds a resource as
			// well as a newly created one.
			ExecutionresultJaxbHelperTest.checkStatusCode(put, new int[]{200, 201});
			
			// create er testcase
			Testcase testcase = new Testcase();
			testcase.setTitle("junit testcase");
			testcase.setDescription("junit testcase description");
			testcase.setCreator(ExecutionresultJaxbHelperTest.this.getCreator(ADMINUSER));
			testcase.setOwner(ExecutionresultJaxbHelperTest.this.getOwner(ADMINUSER));

			state = new State();
			state.setContent("com.ibm.rqm.planning.common.new");
			testcase.setState(state);

			put = new PutMethod(this.ER_TESTCASE_URL);
			sw = new StringWriter();
			ExecutionresultJaxbHelperTest.marshaller.marshal(testcase, sw);
			xml = new StringRequestEntity(sw.toString(), "application/xml",
					"UTF-8");
			put.setRequestEntity(xml);
			ExecutionresultJaxbHelperTest.httpclient.executeMethod(put);
			ExecutionresultJaxbHelperTest.checkStatusCode(put, new int[]{200, 201});
			
			// create er testscript
			Testscript testscript = new Testscript();
			testscript.setTitle("junit testscript");
			testscript.setDescription("junit testscript description");
			testscript.setCreator(ExecutionresultJaxbHelperTest.this.getCreator(ADMINUSER));
			testscript.setOwner(ExecutionresultJaxbHelperTest.this.getOwner(ADMINUSER));

			state = new State();
			state.setContent("com.ibm.rqm.planning.common.new");
			testscript.setState(state);
			
			//Add custom attributes to the steps.
			Step.CustomAttributes stepCustomAttributes = ExecutionresultJaxbHelperTest.this.getStepCustomAttributes();
			
			// Builds two script steps. Iteration 0 gives an "execution" step and iteration 1 gives
			// an "information" step. Both get the same CustomAttributes instance and a property
			// named ".CompareData" with the value "dataToCompare". Neither gets an attachment or a
			// keyword link.
			Testscript.Steps steps = new Testscript.Steps();
			for(int it = 0; it < 2; it++){
				if(it==1){
					Step i_step = ExecutionresultJaxbHelperTest.this.createTestScriptStep("information", "step "+it,
							"step "+it, "step "+it,
							"perform step "+it,
							"expected result for step "+it,
							".CompareData", "dataToCompare", null, null, stepCustomAttributes);
					steps.getStep()
							.add(i_step);
				}
				else{
					Step e_step = ExecutionresultJaxbHelperTest.this.createTestScriptStep("execution", "step "+it,
							"step "+it, "step "+it,
							"perform step "+it,
							"expected result for step "+it,
							".CompareData", "dataToCompare", null, null, stepCustomAttributes);
					steps.getStep().add(e_step);
				}					
			}
			testscript.setSteps(steps);
			
			put = new PutMethod(this.ER_TESTSCRIPT_URL);
			sw = new StringWriter();
			ExecutionresultJaxbHelperTest.marshaller.marshal(testscript, sw);
			xml = new StringRequestEntity(sw.toString(), "application/xml",
					"UTF-8");
			put.setRequestEntity(xml);
			ExecutionresultJaxbHelperTest.httpclient.executeMethod(put);
			ExecutionresultJaxbHelperTest.checkStatusCode(put, new int[]{200, 201});
			
			// create er configuration
			Configuration configuration = new Configuration();
			configuration.setTitle("junit configuration");
			configuration.setConfiguration("{\"Assets\":{\"AssetInstance\":{\"AssetType\":{\"type\":\"Machine\",\"name\":\"Machine\",\"Attributes\":\"\"}}}}");

			Richtext richtext = new Richtext();
			richtext.getContent().add("configuration");
			configuration.setDescription(richtext);

			// Empties the configuration's lrdid list before marshalling, so the PUT body carries
			// none of those elements.
			configuration.getComIbmRationalTestLmConfigLrdid().clear(); 
			
			put = new PutMethod(ER_CONFIGURATION_URL);
			sw = new StringWriter();
			ExecutionresultJaxbHelperTest.marshaller.marshal(configuration, sw);
			xml = new StringRequestEntity(sw.toString(), "application/xml",
					"UTF-8");
			put.setRequestEntity(xml);
			ExecutionresultJaxbHelperTest.httpclient.executeMethod(put);
			ExecutionresultJaxbHelperTest.checkStatusCode(put, new int[]{200, 201});
			
			//Create a testphase
			AbstractTestphase.Testplan phasePlan = new AbstractTestphase.Testplan();
			// The phase points at the test plan created earlier in this method, so the plan PUT
			// has to come first.
			phasePlan.setHref(this.ER_TESTPLAN_URL);
			
			Testphase phase = new Testphase();
			phase.setTitle("S1");
			phase.setTestplan(phasePlan);
			
			put = new PutMethod(ER_TESTPHASE_URL);
			sw = new StringWriter();
			ExecutionresultJaxbHelperTest.marshaller.marshal(phase, sw);
			xml = new StringRequestEntity(sw.toString(), "application/xml",
					"UTF-8");
			put.setRequestEntity(xml);
			ExecutionresultJaxbHelperTest.httpclient.executeMethod(put);
			// Unlike the other fixture PUTs, only 201 is accepted here, so the phase URL must not
			// already exist.
			ExecutionresultJaxbHelperTest.checkStatusCode(put, new int[]{201});
			

			// create er ewi without configuration
			Executionworkitem ewi = new Executionworkitem();
			// One Executionworkitem object is reused for both work item PUTs. It is sent first
			// without a configuration link, then the link is added and it is sent again to the
			// second URL.
			ewi.setTitle("junit ewi");
			ewi.setCreator(ExecutionresultJaxbHelperTest.this.getCreator(ADMINUSER));
			ewi.setOwner(ExecutionresultJaxbHelperTest.this.getOwner(ADMINUSER));

			AbstractExecutionworkitem.Testcase tclink = new AbstractExecutionworkitem.Testcase();
			tclink.setHref(this.ER_TESTCASE_URL);
			ewi.setTestcase(tclink);


			AbstractExecutionworkitem.Testplan tplink = new AbstractExecutionworkitem.Testplan();
			tplink.setHref(this.ER_TESTPLAN_URL);
			ewi.setTestplan(tplink);

			AbstractExecutionworkitem.Testscript tslink = new AbstractExecutionworkitem.Testscript();
			tslink.setHref(this.ER_TESTSCRIPT_URL);
			ewi.setTestscript(tslink);
			
			AbstractExecutionworkitem.Testphase testphaselink = new AbstractExecutionworkitem.Testphase();
			testphaselink.setHref(this.ER_TESTPHASE_URL);
			ewi.setTestphase(testphaselink);

			// This work item has no configuration link. testExecutionResultQuery links a result to
			// it through ER_EWI_WO_CONFIG_URL.
			put = new PutMethod(this.ER_EWI_WO_CONFIG_URL);
			sw = new StringWriter();
			ExecutionresultJaxbHelperTest.marshaller.marshal(ewi, sw);
			xml = new StringRequestEntity(
					sw.toString(), "application/xml", "UTF-8");
			put.setRequestEntity(xml);
			ExecutionresultJaxbHelperTest.httpclient.executeMethod(put);
			ExecutionresultJaxbHelperTest.checkStatusCode(put, new int[]{200, 201});

			// create er ewi with configuration
			AbstractExecutionworkitem.Configuration conflink = new AbstractExecutionworkitem.Configuration();
			// The configuration link is set only after the first work item PUT, so it appears only
			// in the copy stored at ER_EWI_URL.
			conflink.setHref(this.ER_CONFIGURATION_URL);
			ewi.setConfiguration(conflink);

			put = new PutMethod(this.ER_EWI_URL);
			sw = new StringWriter();
			ExecutionresultJaxbHelperTest.marshaller.marshal(ewi, sw);
			xml = new StringRequestEntity(
					sw.toString(), "application/xml", "UTF-8");
			put.setRequestEntity(xml);
			ExecutionresultJaxbHelperTest.httpclient.executeMethod(put);
			ExecutionresultJaxbHelperTest.checkStatusCode(put, new int[]{200, 201});

			// create junit channel
			Channel channel = new Channel();
			// The channel title gets its own getUniqueString suffix, separate from the one in the
			// channel URL.
			channel.setTitle("junit channel"
					+ ExecutionresultJaxbHelperTest.getUniqueString());
			put = new PutMethod(JUNIT_CHANNEL_URL);
			sw = new StringWriter();
			ExecutionresultJaxbHelperTest.marshaller.marshal(channel, sw);

			xml = new StringRequestEntity(sw.toString(), "application/xml",
					"UTF-8");
			put.setRequestEntity(xml);
			ExecutionresultJaxbHelperTest.httpclient.executeMethod(put);
			ExecutionresultJaxbHelperTest.checkStatusCode(put, new int[]{200, 201});

		}

		/**
		 * Builds the fully populated result used as the first test resource. It links to the
		 * configuration, the work item that has the configuration, the case, script, plan,
		 * datapool and channel of this context. It also carries custom attributes, variables, two
		 * categories, a team area, approvals and nested step results.
		 */
		@Override
		public Executionresult getJaxbResource() throws Exception {
			Executionresult er = new Executionresult();
			er.setBuildid("buildid");
			er.setLog("log");
			er.setMachine("machine");
			er.setOwner(ExecutionresultJaxbHelperTest.this.getOwner(APPROVALUSER1));
			er.setPointsblocked(2);
			er.setPointsfailed(3);
			// Copies the failed count, so pointspermfailed and pointsfailed are both 3.
			er.setPointspermfailed(er.getPointsfailed());
			er.setPointsinconclusive(4);
			er.setPointspassed(5);
			er.setPointsdeferred(6);
			er.setPointsattempted(15);
			er.setWeight(100);
			er.setStarttime(ExecutionresultJaxbHelperTest.getCurrentDate());
			er.setEndtime(ExecutionresultJaxbHelperTest.getFutureDate());
			// The total run time is end minus start in milliseconds. If getFutureDate lies one
			// hour after getCurrentDate, for example, the value is 3600000.
			er.setTotalRunTime(er.getEndtime().toGregorianCalendar()
					.getTimeInMillis()
					- er.getStarttime().toGregorianCalendar()
							.getTimeInMillis());
			State state = new State();
			state
					.setContent("com.ibm.rqm.execution.common.state.perm_failed");
			er.setState(state);
			er.setTitle("test er");
			Approvalstate approvalstate = new Approvalstate();
			approvalstate.setContent("com.ibm.rqm.planning.common.underreview"); 
			er.setApprovalstate(approvalstate);
			// Three iterations, matching the three entries of testDataRows used for the step
			// results below.
			er.setIterations(3);// number of data rows
			er.setCustomAttributes(ExecutionresultJaxbHelperTest.this.getCustomAttributes());

			Executionresult.Configuration configuration = new Executionresult.Configuration();
			configuration.setHref(ER_CONFIGURATION_URL);
			er.setConfiguration(configuration);

			// testVariables in assertResourceEquals compare these variables by name instead of
			// through the generic property comparison.
			er.setVariables(ExecutionresultJaxbHelperTest.getExecVariableMap());

			Executionresult.Executionworkitem ewilink = new Executionresult.Executionworkitem();
			ewilink.setHref(ER_EWI_URL);
			er.setExecutionworkitem(ewilink);

			Executionresult.Testcase tclink = new Executionresult.Testcase();
			tclink.setHref(this.ER_TESTCASE_URL);
			er.setTestcase(tclink);

			Executionresult.Testscript tslink = new Executionresult.Testscript();
			tslink.setHref(this.ER_TESTSCRIPT_URL);
			er.setTestscript(tslink);

			Executionresult.Testplan tplink = new Executionresult.Testplan();
			tplink.setHref(this.ER_TESTPLAN_URL);
			er.setTestplan(tplink);
			
			Executionresult.Datapool dplink = new Executionresult.Datapool();
			dplink.setHref(ER_DATAPOOL_URL);
			er.setDatapool(dplink);

			StepResult.CustomAttributes stepResultcustomAttributes = ExecutionresultJaxbHelperTest.this.getStepResultCustomAttributes();
			// Builds 12 top-level step results: four per data row (2, 4 and 6). Index 0 and 2 are
			// execution steps, index 1 is a keyword step and index 3 is an information step. Only
			// the keyword step has nested results, three per row, so there are 9 nested results in
			// all.
			StepResults stepResults = new StepResults();
			// The row number is stored in each step result, and the top-level order is row by row.
			// testStepResults relies on this order when it reads position i + t * 4.
			for(int t = 0; t<testDataRows.length; t++){
				for(int i = 0; i<4; i++){
					// The keyword step has no expected result, actual result or custom attributes.
					// Its three nested execution results also get null custom attributes, so the
					// server must return none for them.
					if(i==1){
						StepResult keywordStepResult = ExecutionresultJaxbHelperTest.this.createStepResult("com.ibm.rqm.execution.common.elementtype.keyword", "com.ibm.rqm.execution.common.state.passed", 
								"step result "+i,"perform step "+i, null,
								null, testDataRows[t], null);
						StepResults subResults = new StepResults();
						for(int k = 0; k<3; k++){
							StepResult subStepResult = ExecutionresultJaxbHelperTest.this.createStepResult("com.ibm.rqm.execution.common.elementtype.execution", "com.ibm.rqm.execution.common.state.passed", 
									"embedded step result "+k,"perform embedded step "+k, "expected result for embedded step "+k,
									"actual result for embedded step "+k, testDataRows[t], null);
							subResults.getStepResult().add(subStepResult);
						}	
						keywordStepResult.setStepResults(subResults);
						stepResults.getStepResult().add(keywordStepResult);
					}
					else if(i==3){
						// The information step, index 3, still carries expected and actual results
						// and the shared step result custom attributes.
						stepResults.getStepResult().add(ExecutionresultJaxbHelperTest.this.createStepResult("com.ibm.rqm.execution.common.elementtype.information", "com.ibm.rqm.execution.common.state.passed", 
								"step result "+i,"perform step "+i, "expected result for step "+i,
								"actual result for step "+i, testDataRows[t], stepResultcustomAttributes));
					}
					else{
						// Index 0 and 2 both take this branch. All such step results share one
						// StepResult.CustomAttributes instance.
						stepResults.getStepResult().add(ExecutionresultJaxbHelperTest.this.createStepResult("com.ibm.rqm.execution.common.elementtype.execution", "com.ibm.rqm.execution.common.state.passed", 
								"step result "+i,"perform step "+i, "expected result for step "+i,
								"actual result for step "+i, testDataRows[t], stepResultcustomAttributes));
					}
				}
			}
			er.setStepResults(stepResults);

			// addCategory returns the result of List.add, so these asserts check that both
			// categories were added. resolveCategories later requires exactly two.
			assertTrue(addCategory(er, "junitCategoryTerm1",
					"junitCategoryValue1"));
			assertTrue(addCategory(er, "junitCategoryTerm2",
					"junitCategoryValue2"));
			
			TeamArea teamArea = new TeamArea();
			// The team area URL is derived from this context's base URL, so a result built for
			// project 2 points at project 2's team area.
			teamArea.setUrl(resolveTeamAreaUrlFromResourceUrl(this.baseUrl));				
			er.setTeamArea(teamArea);

			Approvals approvals = ExecutionresultJaxbHelperTest.this
					.createApprovalsResourceHelper();
			er.setApprovals(approvals);

			Executionresult.Channel channel = new Executionresult.Channel();
			channel.setHref(JUNIT_CHANNEL_URL);

			er.getChannel().add(channel);
			
			er.setScriptStepCount(5);
			return er;
		}

	}
	
	/**
	 * Path segment and namespace suffix for this resource type. getResourceName returns it, and
	 * the feed filter queries embed it in their field paths.
	 */
	private static String resourceName = "executionresult";
	/**
	 * The namespace that the Atom create response must bind to the "rqm" prefix. It is also the
	 * namespace of the resultExternalId, resultId and resultItemId extensions.
	 */
	private static String resourceNamespace = "http://schema.ibm.com/rqm/2007#"
			+ resourceName;


	private static final String PROPERTY_EXECUTED_ON_DEPLOYMENT = "executedOnDeployment";
	private static final String PROPERTY_TITLE = "title";
	
	private static final String TEST_RESULT = "TestResult";
	
	/**
	 * Test data row numbers. Their count (3) times the four steps per row gives the 12 top-level
	 * step results asserted in testStepResults.
	 */
	private static final Integer[] testDataRows = {2, 4, 6};

	/**
	 * Builds a minimal result. It first creates a test case and then a work item that links to it,
	 * each through putResource for the given stream. The result links to both returned hrefs and
	 * sets only build id, log and machine.
	 */
	@Override
	public Executionresult getJaxbResourceSimple(String baseUrl, String stream) throws Exception {
		// create er ewi
		Executionworkitem ewi = new Executionworkitem();
		ewi.setDescription("test ewi");
		ewi.setFrequency("Weekly");
		ewi.setCreator(getCreator(ADMINUSER));
		ewi.setOwner(getOwner(ADMINUSER));
		Priority priority = new Priority();
		priority.setContent("literal.priority.130");
		ewi.setPriority(priority);
		ewi.setRegression(false);		
		ewi.setTags("1,2,3");
		ewi.setTitle("test ewi");
		ewi.setWeight(1);

		Testcase testcase = new Testcase();
		testcase.setTitle("junit testcase");

		State state = new State();
		state.setContent("com.ibm.rqm.planning.common.new");

		testcase.setState(state);
		
		String testcaseHref = putResource(baseUrl+"testcase", testcase, stream);
		// putResource may return the href with "?" plus the stream appended. If the stream is
		// "s1", the href "…/testcase/abc?s1" loses its last 3 characters and becomes
		// "…/testcase/abc", so the link is stored without the query.
		if (testcaseHref.endsWith("?" + stream)) {
			testcaseHref = testcaseHref.substring(0,
					testcaseHref.length() - (stream.length() + 1));
		}
		
		AbstractExecutionworkitem.Testcase ewiTestcase = new AbstractExecutionworkitem.Testcase();
		ewiTestcase.setHref(testcaseHref);
		ewi.setTestcase(ewiTestcase);

		// The work item is PUT only after its test case link has been stripped. Its own href is
		// trimmed the same way before the result links to it.
		String ewiHref = putResource(baseUrl + "executionworkitem", ewi, stream);
		if (ewiHref.endsWith("?" + stream)) {
			ewiHref = ewiHref.substring(0, ewiHref.length()
					- (stream.length() + 1));
		}
		
		Executionresult.Testcase er_tc = new Executionresult.Testcase();
		er_tc
				.setHref(testcaseHref);

		Executionresult.Executionworkitem er_ewi = new Executionresult.Executionworkitem();
		er_ewi.setHref(ewiHref);
		
		Executionresult er = new Executionresult();
		er.setBuildid("buildid");
		er.setLog("log");
		er.setMachine("machine");
		er.setExecutionworkitem(er_ewi);
		er.setTestcase(er_tc);

		return er;
	}

	/**
	 * super.setUp runs first, because the contexts use base class state such as baseUrlProj1, the
	 * marshaller and the HTTP client.
	 */
	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();

		// One context per project. Each has its own suffixed URLs, so the two projects get
		// separate fixture resources.
		URLERContext proj1Parms = new URLERContext(baseUrlProj1) ;
		URLERContext proj2Parms = new URLERContext(baseUrlProj2) ;
		URIContextMgr mgr = URIContextMgr.getInstance();
		// The contexts are registered before their setup runs. testExecutionResultQuery later
		// retrieves the first one by casting getFirst back to URLERContext.
		mgr.registerFirst(proj1Parms);
		mgr.registerSecond(proj2Parms);
		// Sends all fixture PUTs for project 1 and then for project 2, before every test method.
		proj1Parms.setup();
		proj2Parms.setup();
	}

	/**
	 * This flag and the other support flags below return a constant true. None of them depends on
	 * the server or on any setting.
	 */
	boolean supportsXmlAnyElement() {
		return true;
	}

	boolean supportsCategories() {
		return true;
	}

	boolean supportsArchivedHistory() {
		return true;
	}


	boolean supportsResourceHistory() {
		return true;
	}

	boolean supportsOslc() {
		return true;
	}

	boolean supportsInternalIdsForPostRequests() {
		return true;
	}
	
	boolean supportsMissingIdsForPutRequests() {
		return true;
	}
	
	public boolean isConfigurationAwareItem() {
		return true;
	}

	/**
	 * The category type scope passed to resolveCategory for every category of this resource.
	 */
	protected String getCategoryTypeScope() {
		return "ExecutionResult";
	}

	/**
	 * Adds a term and value pair to the resource's category list. Duplicate terms are not checked,
	 * so calling it twice with the same term adds two entries.
	 */
	@Override
	protected boolean addCategory(Executionresult resource, String term,
			String value) throws Exception {
		Executionresult.Category category = new Executionresult.Category();
		category.setTerm(term);
		category.setValue(value);
		return resource.getCategory().add(category);
	}

	/**
	 * Resolves each stored category in list order. The fixed count of 2 ties this method to the
	 * two categories added in getJaxbResource, so any other number fails here.
	 */
	@Override
	protected List<Category> resolveCategories(Executionresult resource)
			throws Exception {
		List<Category> categories = new ArrayList<Category>();
		for (Executionresult.Category category : resource.getCategory()) {
			categories.add(resolveCategory(category.getTerm(),
					getCategoryTypeScope(), category.getValue()));
		}

		assertEquals(2, categories.size());

		return categories;
	}

	@Override
	protected void clearAllCategories(Executionresult resource)
			throws Exception {
		resource.getCategory().clear();
	}

	/**
	 * Appends a separate getUniqueString call to the term and to the value of each category,
	 * changing the resource in place.
	 */
	@Override
	protected void makeAllCategoriesUnique(Executionresult resource)
			throws Exception {
		for (Executionresult.Category category : resource.getCategory()) {
			category.setTerm(category.getTerm() + getUniqueString());
			category.setValue(category.getValue() + getUniqueString());
		}
	}

	/**
	 * Extends the base set with the namespaced element names this resource supports. The set uses
	 * three alm namespaces plus the process namespace for team-area and the Dublin Core namespace
	 * for title.
	 */
	@Override
	protected Set<FullTagName> getSupportedProperties() {
		Set<FullTagName> properties = super.getSupportedProperties();
		properties
				.add(new FullTagName("http://galbenia.net/xmlns/prod/jazz/process/0.6/", "team-area"));
		properties.add(new FullTagName("http://purl.org/dc/elements/1.1/", "title"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/v0.1/", "state"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/v0.1/", "owner"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "variables"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "pointspermfailed"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "pointsdeferred"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "testcase"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "testscript"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/",
				"executionworkitem"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "approvals"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "customAttributes"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", PROPERTY_EXECUTED_ON_DEPLOYMENT));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "category"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "approvalstate"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "machine"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "iterations"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "log"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "starttime"));

		// Boolean.parseBoolean returns true only for "true" in any letter case. When ISPRODUCTION
		// is null or any other text, the four timing properties are added and compared.
		if(!Boolean.parseBoolean(ISPRODUCTION)){
			properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "endtime"));
			properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "pausedTime"));
			properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "totalRunTime"));
			properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "actualRunTime"));
		}

		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "weight"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "pointspassed"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "pointsfailed"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "pointsattempted"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "pointsblocked"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1",
				"pointsinconclusive"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "buildid"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "channel"));

		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/",
				"configuration"));
		return properties;
	}

	/**
	 * Reference properties added here include testplan, remotescript and testphase, which
	 * getSupportedProperties does not list.
	 */
	@Override
	protected Set<FullTagName> getOptionalReferenceProperties() {
		Set<FullTagName> properties = super
				.getOptionalReferenceProperties();
		properties
				.add(new FullTagName("http://galbenia.net/xmlns/prod/jazz/process/0.6/", "team-area"));

		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "testcase"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "testplan"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "testscript"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "remotescript"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "testphase"));
		properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/",
				"configuration"));
		return properties;
	}

	boolean supportsLockAndUnlock() {
		return true;
	}

	protected String getResourceName() {
		return resourceName;
	}
	
	protected String getResourceUiName(){
		return "Test Case Result";
	}


	protected String getOslcResourceName() {
		return "com.ibm.rqm.execution.ExecutionResult";
	}
	
	/**
	 * Returns a new list with two required attributes: a small string one and an integer one whose
	 * value is the string "100". getJaxbResource passes one such instance to many step results.
	 */
	private StepResult.CustomAttributes getStepResultCustomAttributes() {
		StepResult.CustomAttributes customAttrs = new StepResult.CustomAttributes();
		StepResult.CustomAttributes.CustomAttribute customAttr1 = 
				getStepResultCustomAttribute("Sample_Custom_Attr1",
										"Sample_Custom_Attr1",
										"sample small string custom attr value",
										"Here goes the sample small string custom attr description",
										"SMALL_STRING", true);
		StepResult.CustomAttributes.CustomAttribute customAttr2 =
				getStepResultCustomAttribute("Sample_Custom_Attr2",
										"Sample_Custom_Attr2",
										"100",
										"Here goes the sample integer custom attr description",
										"INTEGER", true);
		customAttrs.getCustomAttribute().add(customAttr1);
		customAttrs.getCustomAttribute().add(customAttr2);
		return customAttrs;
	}
	
	/**
	 * Copies each argument onto a new attribute. There are no checks, so null values are kept as
	 * given.
	 */
	private StepResult.CustomAttributes.CustomAttribute getStepResultCustomAttribute(String id,
																			String name,
																			String value,
																			String description,
																			String type,
																			boolean required) {
		StepResult.CustomAttributes.CustomAttribute customAttr = 
				new StepResult.CustomAttributes.CustomAttribute();
		
		customAttr.setIdentifier(id);
		customAttr.setName(name);
		customAttr.setValue(value);
		customAttr.setDescription(description);
		customAttr.setType(type);
		customAttr.setRequired(required);
		
		return customAttr;
	}
	
	/**
	 * Compares two attribute lists by name, value, description, type and required flag after
	 * sorting both by name. Both lists are sorted in place, so the caller's local and remote
	 * objects come out reordered.
	 */
	protected void assertCustomAttributes(StepResult.CustomAttributes localCustomAttributes,
													StepResult.CustomAttributes remoteCustomAttributes)
													throws AssertionFailedError {
		assertNotNull(localCustomAttributes);
		assertNotNull(remoteCustomAttributes);

		List<StepResult.CustomAttributes.CustomAttribute> localCustomAttributesList = localCustomAttributes.getCustomAttribute();
		List<StepResult.CustomAttributes.CustomAttribute> remoteCustomAttributesList = remoteCustomAttributes.getCustomAttribute();

		// Sizes are checked before sorting, so the index loop below never runs past the end of the
		// remote list.
		assertEquals(localCustomAttributesList.size(), remoteCustomAttributesList.size());

		// Sort the custom attributes by name.
		Comparator<StepResult.CustomAttributes.CustomAttribute> customAttributeNameComparator = new Comparator<StepResult.CustomAttributes.CustomAttribute>() {
			@Override
			public int compare(StepResult.CustomAttributes.CustomAttribute customAttribute1, StepResult.CustomAttributes.CustomAttribute customAttribute2) {
				if ((customAttribute1 == null && customAttribute2 == null) ||
					(customAttribute1.getName() == null && customAttribute2.getName() == null)) {
					return 0;
				}
				else if (customAttribute1 != null && customAttribute1.getName() != null){
					if (customAttribute2 != null && customAttribute2.getName() != null) {
						return customAttribute1.getName().compareTo(customAttribute2.getName());
					}
					else {
						return Integer.MAX_VALUE;
					}
				}
				else {
					return Integer.MIN_VALUE;
				}
			}

		};    	
		// Sorting makes the pairwise comparison independent of the order the server returns the
		// attributes in. With names "Sample_Custom_Attr2" and "Sample_Custom_Attr1", both lists
		// end up with Attr1 first.
		Collections.sort(localCustomAttributesList, customAttributeNameComparator);
		Collections.sort(remoteCustomAttributesList, customAttributeNameComparator);
		
		// Compares attributes pair by pair after the sort. Identifiers are not compared.
		for (int it=0; it<localCustomAttributesList.size(); it++) {

			StepResult.CustomAttributes.CustomAttribute localCustomAttribute = localCustomAttributesList.get(it);
			StepResult.CustomAttributes.CustomAttribute remoteCustomAttribute = remoteCustomAttributesList.get(it);
			
			assertEquals(localCustomAttribute.getName(), remoteCustomAttribute.getName());
			assertEquals(localCustomAttribute.getValue(), remoteCustomAttribute.getValue());
			assertEquals(localCustomAttribute.getDescription(), remoteCustomAttribute.getDescription());
			assertEquals(localCustomAttribute.getType(), remoteCustomAttribute.getType());
			assertEquals(localCustomAttribute.isRequired(), remoteCustomAttribute.isRequired());
			
		}
	}

	/**
	 * Builds one step result. The description is always added, even when null. Expected result,
	 * actual result and custom attributes are set only when non-null, so a null argument leaves
	 * that element out of the XML. The step index is never set here.
	 */
	private StepResult createStepResult(String type, String result,
			String comment, String description, String expectedResult,
			String actualResult, Integer testDataRow,
			StepResult.CustomAttributes stepResultCustomAttributes) {

		StepResult stepResult = new StepResult();
		stepResult.setTestdatarownumber(testDataRow);
		stepResult.setStepType(type);
		stepResult.setResult(result);
		stepResult.setComment(comment);
		StepResult.Description stepResultDescription = new StepResult.Description();
		stepResultDescription.getContent().add(description);
		stepResult.setDescription(stepResultDescription);
		
		if(expectedResult != null){
			StepResult.ExpectedResult stepResultExpectedResult = new StepResult.ExpectedResult();
			stepResultExpectedResult.getContent().add(expectedResult);
			stepResult.setExpectedResult(stepResultExpectedResult);
		}	
		
		if(actualResult != null){
			StepResult.ActualResult stepResultActualResult = new StepResult.ActualResult();
			stepResultActualResult.getContent().add(actualResult);
			stepResult.setActualResult(stepResultActualResult);
		}	
		
		if (stepResultCustomAttributes != null) {
			stepResult.setCustomAttributes(stepResultCustomAttributes);
		}

		return stepResult;
	}
	
	/**
	 * Mirrors createStepResult against a returned step result. For each optional part passed as
	 * null, the returned element must also be null. stepIndex checks an index that is never set
	 * locally, so its value comes from the returned resource.
	 */
	private void assertStepResult(StepResult stepResult, String type, String result,
			String comment, String description, int stepIndex, String expectedResult,
			String actualResult, Integer testDataRow,
			StepResult.CustomAttributes stepResultCustomAttributes) throws Exception {
		
		assertEquals(testDataRow, stepResult.getTestdatarownumber());
		assertEquals(type, stepResult.getStepType());
		assertEquals(result, stepResult.getResult());
		assertEquals(comment, stepResult.getComment());
		
		assertPlainTextContent(description, stepResult.getDescription().getContent());
		// Callers pass i + 1 or k + 1, so the index is expected to count from 1 within each data
		// row's group and within each nested list.
		assertEquals(stepIndex, stepResult.getStepIndex().intValue());
		
		if(expectedResult != null){
			assertPlainTextContent(expectedResult, stepResult.getExpectedResult().getContent());
		}
		else{
			assertNull(stepResult.getExpectedResult());
		}
		
		if(actualResult != null){
			assertPlainTextContent(actualResult, stepResult.getActualResult().getContent());
		}
		else{
			assertNull(stepResult.getActualResult());
		}
		
		if (stepResultCustomAttributes != null) {
			assertCustomAttributes(stepResultCustomAttributes,
					stepResult.getCustomAttributes());
		}
		else {
			assertNull(stepResult.getCustomAttributes());
		}
	}

	/**
	 * Builds one script step. A property is added only when both its name and value are non-null.
	 * The attachment and keyword link are added only for non-null URLs. setup passes null for both
	 * URLs.
	 */
	private Step createTestScriptStep(String type, String name,
			String title, String comment, String description, String expectedResult,
			String propertyName, String propertyValue, String attachmentUrl,
			String keywordUrl, Step.CustomAttributes stepCustomAttributes) {

		Step step = new Step();
		step.setType(type);
		step.setName(name);
		step.setTitle(title);
		step.setComment(comment);
		Step.Description stepDescription = new Step.Description();
		stepDescription.getContent().add(description);
		step.setDescription(stepDescription);
		
		if(expectedResult != null){
			Step.ExpectedResult stepExpectedResult = new Step.ExpectedResult();
			stepExpectedResult.getContent().add(expectedResult);
			step.setExpectedResult(stepExpectedResult);
		}
		
		if (propertyName != null && propertyValue != null) {
			Step.Property property = new Step.Property();
			property.setName(propertyName);
			property.setValue(propertyValue);
			step.getProperty().add(property);
		}

		if (attachmentUrl != null) {
			Step.Attachment attachment = new Step.Attachment();
			attachment.setHref(attachmentUrl);
			step.getAttachment().add(attachment);
		}

		if (keywordUrl != null) {
			Step.Link keywordLink = new Step.Link();
			keywordLink.setHref(keywordUrl);
			step.setLink(keywordLink);
		}
		
		if (stepCustomAttributes != null) {
			step.setCustomAttributes(stepCustomAttributes);
		}

		return step;
	}

	/**
	 * Checks that a result with cleared timestamps and a zero total run time can be created by PUT
	 * and read back. Only the properties outside the special and timestamp sets are compared.
	 */
	@Test
	public void testLongTimeStamps() throws Exception {
		if (supportsPut() || FAIL_IF_NOT_IMPLEMENTED) {
			// Builds the full fixture result, so all its links point at resources created in
			// setUp.
			Executionresult result = getFirstJaxbResource();

			// clear the timestamp values
			result.setStarttime(null);
			result.setEndtime(null);
			result.setTotalRunTime(0L);

			// put resource
			String resourceId = generateId();
			// A fresh id is generated, so the PUT must create the resource and only 201 is
			// accepted.
			PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), resourceId);
			put.setRequestEntity(createRequestEntity(result));

			httpclient.executeMethod(put);

			checkStatusCode(put, 201);

			// get resource
			GetMethod get = getGetMethod(getResourceUrl(baseUrlProj1), resourceId);

			httpclient.executeMethod(get);

			checkStatusCode(get, 200);

			// Starts from every supported property, then drops the special properties and the
			// three timing elements that were cleared before the PUT.
			Set<FullTagName> comparisonProperties = getSupportedProperties();

			// Don't compare properties that were ignored when creating a
			// resource
			comparisonProperties.removeAll(getSpecialProperties());

			// The timestamp properties were cleared above, so they
			// shouldn't be compared
			comparisonProperties.remove(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1",
					"starttime"));
			comparisonProperties.remove(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1", "endtime"));
			comparisonProperties.remove(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1",
					"totalRunTime"));

			assertResourceEquals(result, (Executionresult) unmarshaller
					.unmarshal(get.getResponseBodyAsStream()),
					comparisonProperties);

		}
	}
	
	/**
	 * POSTs the full fixture result and checks every returned step result against the structure
	 * built in getJaxbResource: 12 top-level results and 3 nested results under each keyword step.
	 */
	@Test
	public void testStepResults() throws Exception{
		
		if (supportsPost() || FAIL_IF_NOT_IMPLEMENTED) {
			StepResult.CustomAttributes stepResultcustomAttributes = getStepResultCustomAttributes();
			PostMethod httpMethod = getPostMethod(getResourceUrl(baseUrlProj1));
			
			// post an execution result resource with multiple nested step result elements and a custom attributes element
			httpMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
			int statusCode = httpclient.executeMethod(httpMethod);
			
			// will either be created or a re-direct
			checkStatusCode(httpMethod, new int[]{201, 303});
			
			// make request for the execution result resource
			GetMethod httpResponse = null;
			// A 303 response carries a full URL in Content-Location, which is fetched as is. A 201
			// response's Content-Location is treated as an id and joined to the project resource
			// URL.
			if (statusCode == 303) {
				httpResponse = new GetMethod(httpMethod.getResponseHeader("Content-Location").getValue());
			}
			else {
				httpResponse = getGetMethod(getResourceUrl(baseUrlProj1), httpMethod.getResponseHeader("Content-Location").getValue());
			}
			httpclient.executeMethod(httpResponse);

			checkStatusCode(httpResponse, 200);
			
			Executionresult executionresult = (Executionresult) unmarshaller
					.unmarshal(httpResponse.getResponseBodyAsStream());
			
		    List<StepResult> stepResults = executionresult.getStepResults().getStepResult();
		    
		    // 3 data rows times 4 steps give 12. The nested keyword results are not counted in
		    // this list.
		    assertEquals(12 , stepResults.size());
		    
		    for(int t = 0; t<testDataRows.length; t++){
				for(int i = 0; i<4; i++){
					// Results are read by position. For example, t = 1 and i = 2 read index 6, the
					// execution step of the second data row (row number 4).
					StepResult currResult = stepResults.get(i + t * 4);
					if(i == 1){
						// The keyword parent was posted with the passed state but is expected back
						// with the notrun state. It also has no expected result, actual result or
						// custom attributes.
						assertStepResult(currResult, "com.ibm.rqm.execution.common.elementtype.keyword", "com.ibm.rqm.execution.common.state.notrun", 
								"step result "+i,"perform step "+i, i+1, null,
								null, testDataRows[t], null);
						
						List<StepResult> subResult = currResult.getStepResults().getStepResult();
						assertEquals( 3, subResult.size());
						
						for(int k = 0; k<3; k++){
							StepResult subStepResult = subResult.get(k);
							assertStepResult(subStepResult, "com.ibm.rqm.execution.common.elementtype.execution", "com.ibm.rqm.execution.common.state.passed", 
									"embedded step result "+k,"perform embedded step "+k, k+1, "expected result for embedded step "+k,
									"actual result for embedded step "+k, testDataRows[t], null);
						}
					}
					else if(i==3){
						assertStepResult(currResult, "com.ibm.rqm.execution.common.elementtype.information", "com.ibm.rqm.execution.common.state.passed", 
								"step result "+i,"perform step "+i, i+1, "expected result for step "+i,
								"actual result for step "+i, testDataRows[t], stepResultcustomAttributes);
					}
					else{
						assertStepResult(currResult, "com.ibm.rqm.execution.common.elementtype.execution", "com.ibm.rqm.execution.common.state.passed", 
								"step result "+i,"perform step "+i, i+1, "expected result for step "+i,
								"actual result for step "+i, testDataRows[t], stepResultcustomAttributes);
					}
				}
		    }
		}
	}

	
	/**
	 * Returns early, with no assertion, when POST is unsupported and FAIL_IF_NOT_IMPLEMENTED is
	 * false.
	 */
	@Test
	public void testPostHttpResponseContent() throws Exception {
		if (!supportsPost() && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}

		PostMethod postCreateHttpMethod = 
				getPostMethod(getResourceUrl(baseUrlProj1));
		testCreateHttpResponseContent(postCreateHttpMethod);
	}
	
	@Test
	public void testPutHttpResponseContent() throws Exception {
		if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}

		String resourceId = generateId();
		PutMethod putCreateHttpMethod = 
				getPutMethod(getResourceUrl(baseUrlProj1), resourceId);
		testCreateHttpResponseContent(putCreateHttpMethod);
	}
	
	/**
	 * Shared by the POST and PUT variants. It creates the full fixture result, parses the response
	 * body as an Atom entry with Abdera, and checks its namespaces and the resultExternalId,
	 * resultId and resultItemId extensions. It then GETs the resource to get the values to compare
	 * against.
	 */
	private void testCreateHttpResponseContent(
			EntityEnclosingMethod createHttpMethod) throws Exception {
		// create the resource
		createHttpMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		
		int statusCode = httpclient.executeMethod(createHttpMethod);
		
		// will either be created or a re-direct
		checkStatusCode(createHttpMethod, new int[]{201, 303});

		// The body is read as a string before parsing. Both 201 and 303 responses must carry an
		// Atom entry.
		String content = createHttpMethod.getResponseBodyAsString();
		Document<Entry> doc = Abdera.getNewParser().parse(new StringReader(content));
		Entry entry = doc.getRoot();
		Map<String, String> namespaces = entry.getNamespaces();

		// The default namespace must be Atom, and the "rqm" prefix must map to resourceNamespace.
		assertEquals("http://www.w3.org/2005/Atom", namespaces.get(""));
		assertEquals(resourceNamespace, namespaces.get("rqm"));

		// Stays null when the response has no Content-Location header. In that case the
		// resultExternalId extension text must also be null, and the GET below uses a null id.
		String resourceExternalId = null;
		Header contentLocationHeader = createHttpMethod.getResponseHeader("Content-Location");
		if (contentLocationHeader != null) {
			if (statusCode == 303) {
				resourceExternalId = resolveResourceIdFromResourceUrl(contentLocationHeader.getValue());
			}
			else {
				resourceExternalId = contentLocationHeader.getValue();
			}
		}
		assertEquals(resourceExternalId,
				entry.getExtension(new QName(resourceNamespace, 
						"resultExternalId")).getText());

		// get the resource
		GetMethod getHttpMethod = getGetMethod(getResourceUrl(baseUrlProj1), resourceExternalId);

		httpclient.executeMethod(getHttpMethod);

		checkStatusCode(getHttpMethod, 200);

		Executionresult resource = (Executionresult)
				unmarshaller.unmarshal(getHttpMethod.getResponseBodyAsStream());
		
		// The resultId extension must equal the web id of the stored resource, and the state label
		// must be null.
		String resourceId = resource.getWebId().toString();
		String customLabel = resource.getStateLabel();

		// verify the custom extensions
		assertEquals(resourceId,
				entry.getExtension(new QName(resourceNamespace, 
						"resultId")).getText());
		assertEquals(null, customLabel);

		String resourceIdentifierProperty = 
				resolveResourceStringProperty(baseUrlProj1, resourceExternalId,
						"identifier", true);
		
		// The item id is the part of the identifier property after "/" + OSLC resource name + "/".
		// An identifier ending in "/<name>/X1" gives "X1".
		String oslcResourceSegment = "/" + getOslcResourceName() + "/";
		String resourceItemId = resourceIdentifierProperty.substring(
				resourceIdentifierProperty.indexOf(oslcResourceSegment) +
				oslcResourceSegment.length());
		
		assertEquals(resourceItemId,
				entry.getExtension(new QName(resourceNamespace, 
				"resultItemId")).getText());
	}
	
	
	/**
	 * Runs three rounds. Each round creates a modified result by PUT, adds an executedOnDeployment
	 * link through its RDF representation, and checks that the link reads back with its href and
	 * summary. A final feed query must then find the last result by that link.
	 */
	@Test
	public void testExecutedOnDeploymentLink() throws Exception {
		String id = null;
		String linkUri = null;
		// id and linkUri are overwritten in each round, so the feed query after the loop uses the
		// values from the third round.
		for (int counter = 0; counter < 3; counter++) {
			id = generateId();
			PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
			Executionresult local = (Executionresult)getFirstJaxbResource();
			modifyResources(new Executionresult[]{local});		
			RequestEntity requestEntity = createRequestEntity(local);
			put.setRequestEntity(requestEntity);
			int responseCode = httpclient.executeMethod(put);
			checkStatusCode(put, new int[]{201, 303});
			GetMethod get = null;
			if(responseCode == 303){
				get = new GetMethod(put.getResponseHeader("Content-Location").getValue());
			}else{
				get = getGetMethod(getResourceUrl(baseUrlProj1), id);
			}
			
			// request the executionresult with OSLC links
			appendQueryString(get, "oslclinks=true");
			// The query string oslclinks=true is added so the returned XML includes the identifier
			// URI. That URI is the address of the RDF representation fetched next.
			httpclient.executeMethod(get);
			checkStatusCode(get, 200);
			Executionresult remote = (Executionresult) unmarshaller.unmarshal(get.getResponseBodyAsStream());
			String oslcErUri = remote.getIdentifier();
			assertNotNull(oslcErUri);
			// get the execution result
			get = getGetMethod(oslcErUri);
			// set the OSLC headers
			prepareOSLCHTTPCallHeaders(get);
			// issue the GET command
			httpclient.executeMethod(get);
			checkStatusCode(get, 200);
			// get the response
			Model model = readResourceModel(get.getResponseBodyAsStream(), get.getURI().toString(), null, true);
		    // Reads the response into a Jena model, using the request URI as the base for relative
		    // references.
		    Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", PROPERTY_EXECUTED_ON_DEPLOYMENT);
			// create the link target resource
			linkUri = "http://localhost:9080/oslcstubs/rest/autoResults/" + getUniqueString();
			// The link target is a new URI with a unique suffix in each round, so each round's
			// link can be told apart.
			Resource resource = model.createResource(linkUri);
			Resource erType = model.getResource("http://open-services.net/ns/qm#TestResult");
    	    Property type = model.getProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
		    // The result's subject is found by its rdf:type of TestResult in the open-services QM
		    // namespace. The first matching statement's subject gets the link.
		    StmtIterator stmtIter = model.listStatements(null,type,erType);
		    String linkSummary = "junit executedOnDeployment " + getUniqueString();
		    // When no subject has that type, no link is added, but the unchanged model is still
		    // PUT below.
		    if (stmtIter.hasNext()){
		    	Resource er = stmtIter.next().getSubject();
		    	Statement linkStatement = model.createStatement(er, p, resource);
		    	model.add(linkStatement);
		    	// The link statement is reified, and a Dublin Core terms title is added to the
		    	// reification. That title is what reads back as the link's summary.
		    	ReifiedStatement reified = linkStatement.createReifiedStatement();
		    	Property titleProperty = model.createProperty("http://purl.org/dc/terms/", PROPERTY_TITLE);
		    	reified.addProperty(titleProperty, linkSummary);
		    }
		    // The whole model is sent back as RDF/XML to the identifier URI. Only 200 is accepted,
		    // since the resource already exists.
		    put = getPutMethod(oslcErUri);
		    // put the header
		    prepareOSLCHTTPCallHeaders(put);
		    // and the RDF request entity
		    put.setRequestHeader("Content-Type", "application/rdf+xml");
		    put.setRequestEntity(createRequestEntityByRDF(model));
		    // the PUT should succeed
			responseCode = httpclient.executeMethod(put);
			checkStatusCode(put, new int[]{200});
			// Reads the result back through the XML resource URL by id, again with OSLC links. The
			// link must appear exactly once, with the href and the reified title as summary.
			get = getGetMethod(getResourceUrl(baseUrlProj1), id);
			appendQueryString(get, "oslclinks=true");
			httpclient.executeMethod(get);
			checkStatusCode(get, 200);
			remote = (Executionresult) unmarshaller.unmarshal(get.getResponseBodyAsStream());
			// test that the qm:executedOnDeployment link has the correct properties
			assertTrue(remote.getExecutedOnDeployment().size() == 1);
			assertEquals(((Executionresult.ExecutedOnDeployment)remote.getExecutedOnDeployment().get(0)).getHref(), linkUri);
			assertEquals(((Executionresult.ExecutedOnDeployment)remote.getExecutedOnDeployment().get(0)).getSummary(), linkSummary);
		}
		
		// The fields value selects all child elements of each entry's content, plus the
		// executedOnDeployment element whose href equals linkUri. For example
		// "feed/entry/content/executionresult/(*|executedOnDeployment[@href='<uri>'])",
		// URL-encoded as UTF-8.
		String feedFilterQuery = ("fields=" + URLEncoder.encode("feed/entry/content/" 

				+ this.resourceName + "/(*|" + PROPERTY_EXECUTED_ON_DEPLOYMENT
				+ "[@href='" + linkUri + "'])", "UTF-8")); 

		GetMethod feedGetMethod = getGetMethod(getResourceUrl(baseUrlProj1));
		// fetch the entry for supplied ID 
		appendQueryString(feedGetMethod, feedFilterQuery);
		// findEntry must find the third round's id in the feed filtered by that link.
		assertNotNull(findEntry(id, feedGetMethod, true, true));
	}
	
	

    /**
     * Creates a result linked to the work item that has no configuration. It then queries the feed
     * with strictFields=true and a filter on configuration href not equal to the project's
     * configuration URL, and expects the new result among the entries.
     */
    @Test
    public void testExecutionResultQuery() throws Exception {
    	  // The cast relies on setUp registering a URLERContext as the first context.
    	  URLERContext proj1Parms = (URLERContext)URIContextMgr.getInstance().getFirst() ;
    	  
		  Executionresult.Executionworkitem executionWIwithoutEnv = new Executionresult.Executionworkitem();
		  executionWIwithoutEnv.setHref(proj1Parms.ER_EWI_WO_CONFIG_URL);

          String newId = getUniqueString();
          PutMethod putMehod = getPutMethod(getResourceUrl(baseUrlProj1),newId);
          Executionresult local = (Executionresult)getFirstJaxbResource();
          // Only the work item link is replaced. The rest of the fixture result, including its
          // configuration link, stays as built in getJaxbResource.
          local.setExecutionworkitem(executionWIwithoutEnv);
		  RequestEntity requestEntity = createRequestEntity(local);
		  putMehod.setRequestEntity(requestEntity);
		  httpclient.executeMethod(putMehod);
		  checkStatusCode(putMehod,new int[]{201,303});
		  
		  
          String existingConfigurationItem = proj1Parms.ER_CONFIGURATION_URL;
		  // Encodes a filter such as
		  // "feed/entry/content/executionresult/configuration[@href!='<configuration url>']" for
		  // the fields query parameter.
		  String feedFilterConfigQuery = ("fields=" + URLEncoder.encode("feed/entry/content/" 
                   + this.resourceName + "/configuration" + "[@href!='" + existingConfigurationItem + "']", "UTF-8")); 
           
        GetMethod getMethod = getGetMethod(getResourceUrl(baseUrlProj1));
        // Both query parameters are added before the GET runs. strictFields=true is sent together
        // with the field filter.
        appendQueryString(getMethod, "strictFields=true");
        appendQueryString(getMethod, feedFilterConfigQuery);

        httpclient.executeMethod(getMethod);

        checkStatusCode(getMethod, 200);

        assertNotNull(findEntry(newId, getMethod,true));

    }
    

	boolean supportsFields() {
		return true;
	}
	
	boolean supportsNestedPropertiesSelection() {
		return true;
	}
	
	/**
	 * Adds four nested-selection helpers. Each maps an open-services QM link property to its
	 * target type and to the test class for that type: test plan, test case, test script and test
	 * execution record.
	 */
	@Override
	protected Set<NestedSelectPropertyHelper> getNestedSelectPropertyHelpers() {
		Set<NestedSelectPropertyHelper> helpers = super
				.getNestedSelectPropertyHelpers();
		// supportsNestedPropertiesSelection returns true here, so the four helpers are always
		// added. If creating any helper throws, the test fails with that exception's message.
		if (supportsNestedPropertiesSelection()) {
			try {
				
				helpers.add(new NestedSelectPropertyHelper(new FullTagName(
						"http://open-services.net/ns/qm#", "reportsOnTestPlan"), new FullTagName(
						"http://open-services.net/ns/qm#", "TestPlan"),
						TestplanJaxbHelperTest.class.getName()));
				helpers.add(new NestedSelectPropertyHelper(new FullTagName("http://open-services.net/ns/qm#",
						"reportsOnTestCase"),
						new FullTagName("http://open-services.net/ns/qm#", "TestCase"),
						TestcaseJaxbHelperTest.class.getName()));
				helpers.add(new NestedSelectPropertyHelper(new FullTagName("http://open-services.net/ns/qm#",
						"executesTestScript"),
						new FullTagName("http://open-services.net/ns/qm#", "TestScript"),
						TestscriptJaxbHelperTest.class.getName()));
				helpers.add(new NestedSelectPropertyHelper(new FullTagName("http://open-services.net/ns/qm#",
						"producedByTestExecutionRecord"),
						new FullTagName("http://open-services.net/ns/qm#", "TestExecutionRecord"),
						ExecutionworkitemJaxbHelperTest.class.getName()));
			} catch (Exception e) {
				fail(e.getMessage());
			}
		}
		return helpers;
	}
	
	/**
	 * Checks variables separately, then removes the variables element from the comparison set and
	 * hands the rest to the base comparison. When compProperties is null, getComparisonProperties
	 * supplies the set. The removal changes the set the caller passed in.
	 */
	@Override
	protected void assertResourceEquals (Executionresult local, Executionresult remote,
                                                Set<FullTagName> compProperties) throws AssertionFailedError {
            
        // the variables element is compared separately
        try {
            // Set up all the variables from the execution result resource
            Map<String, Variables.Variable> localVariables = new HashMap<String, Variables.Variable>();
            // Keys local variables by name. With duplicate names, the later variable replaces the
            // earlier one.
            for (Variables.Variable localVariable : local.getVariables().getVariable()) {
            	localVariables.put(localVariable.getName(), localVariable);
            }

            // Iterate through the remote execution result resource variables;
            // the result name and web id variables are checked against the
            // title and web id of the resource
            for (Variables.Variable remoteVariable : remote.getVariables().getVariable()) {
            	// Each remote variable is checked only once. Names that the server adds are
            	// handled before the lookup in the local map.
            	String remoteVariableName = remoteVariable.getName();
            	String remoteVariableValue = remoteVariable.getValue();
            	
                // The result name variable must equal the local title, and the web id variable
                // must equal the remote web id as a string. Neither is expected in the local map.
                if ("RQM_TESTCASE_RESULT_NAME".equals(remoteVariableName)) {
                    assertEquals(local.getTitle(), remoteVariableValue);

                } else if ("RQM_TESTCASE_RESULT_WEBID".equals(remoteVariableName)) {
                    assertEquals(String.valueOf(remote.getWebId()), remoteVariableValue);
                    
                } else if (localVariables.containsKey(remoteVariableName)) {
                	assertEquals(localVariables.get(remoteVariableName).getValue(), remoteVariableValue);
                } else {
                	fail("The remote execution result resource contains invalid variable '" + remoteVariableName + "'.");
                }
                // Removing a name that is not in the map changes nothing. Whatever is left after
                // the loop is a local variable the server did not return.
                localVariables.remove(remoteVariableName);
            }
            
            // Verify that all the variables from the local execution result resource are in the
            // remote execution result resource
            if (!localVariables.isEmpty()) {
            	fail("The remote execution result resource does not contain the following variables: " + localVariables.keySet().toString());
            }

        } catch (AssertionFailedError a) {

            // An AssertionFailedError thrown in the block is rethrown with both resources
            // marshalled to XML and passed through normalizeUrls. The original stack trace is
            // kept, so the failure points at the original assertion.
            try {
                StringWriter localXml = new StringWriter();
                StringWriter remoteXml = new StringWriter();
                marshaller.marshal(local, localXml);
                marshaller.marshal(remote, remoteXml);

                AssertionFailedError assertionFailedError = new AssertionFailedError(a.getMessage()
                        + " local XML: " + normalizeUrls(localXml.toString()) + " remote XML: "
                        + normalizeUrls(remoteXml.toString()));
                assertionFailedError.setStackTrace(a.getStackTrace());
                throw assertionFailedError;

            } catch (JAXBException e) {
                // If either resource cannot be marshalled, the original assertion error is thrown
                // unchanged.
                throw a;
            }

        } catch (Exception e) {

            // Any other exception becomes an AssertionFailedError whose message holds the full
            // stack trace text.
            StringWriter stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));

            throw new AssertionFailedError(
                    "Error comparing local and remote execution result resources.  Reason: "
                            + stackTrace.toString());
        }
        
        if (compProperties == null) {
            compProperties = getComparisonProperties();
        }
        
        // Don't compare execution result variables in this tests since we compare them in the above code.
        compProperties.remove(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "variables"));
        super.assertResourceEquals(local, remote, compProperties);
    }
	
	/**
	 * Creates a test plan snapshot and follows its links. The plan and its first test case must
	 * carry "revision=" in their identifiers. For each work item that references the test case
	 * snapshot, the item's current result href must contain "includeArchived=", a GET of the
	 * item's identifier property must return 404, and a GET of the result href must return 200
	 * with a result body.
	 */
	@Test
	public void testSnapshot() throws Exception {
		Testplan original = getJaxbResourceSnapshotTest(this.baseUrlProj1);
		String snapshotUrl = createSnapShot(original);
		
		GetMethod get = new GetMethod(snapshotUrl);
		httpclient.executeMethod(get);
		checkStatusCode(get, 200);
		Testplan tpSnapshot = 
				(Testplan) unmarshaller.unmarshal(get.getResponseBodyAsStream());
		String identifier = tpSnapshot.getIdentifier();
		
		// indexOf returns -1 when the text is missing. Requiring more than 0 also rejects an
		// identifier that starts with "revision=".
		int revisionIndex = identifier.indexOf("revision=");
		assertTrue(revisionIndex > 0);
		
		// When the snapshot plan has no test cases, the test stops here with only the plan
		// checked.
		if(tpSnapshot.getTestcase() == null || tpSnapshot.getTestcase().size() <= 0){
			// no test cases are linked, so there are no ewis to check
			return;
		}
			
		//Get test case snapshot
		String tcSnapshotUrl = tpSnapshot.getTestcase().get(0).getHref();
		get = new GetMethod(tcSnapshotUrl);
		httpclient.executeMethod(get);
		checkStatusCode(get, 200);
		Testcase tcSnapshot = 
				(Testcase) unmarshaller.unmarshal(get.getResponseBodyAsStream());
		identifier = tcSnapshot.getIdentifier();
		revisionIndex = identifier.indexOf("revision=");
		assertTrue(revisionIndex > 0);
		
		//Get ewi snapshot
		String ewiFeedUrl = baseUrlProj1 + "executionworkitem?fields=" + URLEncoder.encode("feed/entry/content/executionworkitem/(*|" + "testcase" + "[@href='" + identifier + "'])", "UTF-8");
		// The feed URL selects entries whose work item testcase href equals the test case snapshot
		// identifier, and the Accept header asks for XML.
		get = getGetMethod(ewiFeedUrl);
		get.setRequestHeader("Accept", "application/xml");
		List<Entry> entries = getEntries(get);
		
		// With no matching entries the loop body never runs, so the test passes after the test
		// case check.
		for(Entry entry : entries){
			String identifierProperty = getIdentifierProperty(entry, false);
			Executionworkitem ewiSnapshot = (Executionworkitem) unmarshaller
					.unmarshal(XMLParsers.getSAXSource(entry.getContent()));
			// The work item is unmarshalled from the Atom entry content through a SAX source, not
			// through a separate GET.
			identifier = ewiSnapshot.getCurrentexecutionresult().getHref();
			revisionIndex = identifier.indexOf("includeArchived=");
			assertTrue(revisionIndex > 0);
			
			// The identifier property of a snapshot work item entry must answer 404 when fetched
			// directly.
			get = new GetMethod(identifierProperty);
			httpclient.executeMethod(get);
			checkStatusCode(get, 404);
			
			//retrieve er snapshot
			AbstractExecutionworkitem.Currentexecutionresult currentexecutionresult = ewiSnapshot.getCurrentexecutionresult();
			revisionIndex = currentexecutionresult.getHref().indexOf("includeArchived=");
			assertTrue(revisionIndex > 0);
			// The current result is fetched at the href that contains the includeArchived query,
			// and must return 200 with a result body.
			get = new GetMethod(currentexecutionresult.getHref());
			httpclient.executeMethod(get);
			checkStatusCode(get, 200);
			Executionresult executionresult = (Executionresult) unmarshaller
					.unmarshal(get.getResponseBodyAsStream());
			assertNotNull(executionresult);
		}
	}

	boolean supportsScriptStepCount() {
		return true;
	}

	@Override
	protected void assertScriptStepCount(Executionresult resource) {
		final int STEP_COUNT = 15;
		assertEquals(STEP_COUNT, resource.getScriptStepCount().intValue());
	}

	/**
	 * Returns the admin user as the unassigned owner name, the same user that setup makes creator
	 * and owner of the fixture resources.
	 */
	String getUnassignedOwnerName() {
		return ADMINUSER;
	}
}
