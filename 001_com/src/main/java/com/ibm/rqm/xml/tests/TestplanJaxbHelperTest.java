/*
 * Runs a test plan resource through create, read, update, snapshot and query round trips against a
 * live server, on top of an inherited generic JAXB round-trip harness. setUp builds one
 * TestplanContext per project, registers the pair with URIContextMgr, and then has each context
 * create the test case, configuration, objectives and attachment that the full plan refers to.
 * getJaxbResource then builds a richly populated Testplan that points at those URLs. The test
 * methods cover snapshots, test phases, parent iterations, effort estimation rules and feed
 * filtering. Overrides near the end adapt the inherited category, attachment and property checks
 * to the test plan shape.
 */
package com.ibm.rqm.xml.tests;

import static org.apache.commons.httpclient.HttpStatus.SC_BAD_REQUEST;
import static org.apache.commons.httpclient.HttpStatus.SC_CREATED;
import static org.apache.commons.httpclient.HttpStatus.SC_NOT_FOUND;
import static org.apache.commons.httpclient.HttpStatus.SC_OK;
import static org.apache.commons.httpclient.HttpStatus.SC_SEE_OTHER;

import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.xml.bind.AbstractExecutionworkitem;
import com.ibm.rqm.xml.bind.AbstractTestplan;
import com.ibm.rqm.xml.bind.Approvals;
import com.ibm.rqm.xml.bind.Category;
import com.ibm.rqm.xml.bind.Configuration;
import com.ibm.rqm.xml.bind.Estimation;
import com.ibm.rqm.xml.bind.Executionresult;
import com.ibm.rqm.xml.bind.Executionworkitem;
import com.ibm.rqm.xml.bind.Objective;
import com.ibm.rqm.xml.bind.Priority;
import com.ibm.rqm.xml.bind.Requirement;
import com.ibm.rqm.xml.bind.Snapshot;
import com.ibm.rqm.xml.bind.State;
import com.ibm.rqm.xml.bind.Suiteelements;
import com.ibm.rqm.xml.bind.Suiteexecutionrecord;
import com.ibm.rqm.xml.bind.Testcase;
import com.ibm.rqm.xml.bind.Testplan;
import com.ibm.rqm.xml.bind.Testsuite;
import com.ibm.rqm.xml.bind.Testsuitelog;
import com.ibm.rqm.xml.bind.jazz.process.TeamArea;

import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;

import org.apache.abdera.model.Entry;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestplanJaxbHelperTest extends AbstractJaxbHelperTest<Testplan>
{

    /**
     * Per-project fixture. The constructor only computes URLs, setup() PUTs the referenced
     * resources to those URLs, and getJaxbResource() builds a plan that links to them. setup()
     * must therefore run before the plan from getJaxbResource() is sent, or its hrefs point at
     * resources the server has never seen.
     */
    protected class TestplanContext implements IURLContext
    {

        /**
         * Stays null unless reqproUrlSuffix is non-empty. Every later use sits behind the same
         * check, so a null value is never put into a request.
         */
        String JUNIT_REQPRO_REQUIREMENT_URL = null;
        String JUNIT_TEMPLATE_URL = null;
        String JUNIT_TESTCASE_URL = null;
        String JUNIT_CONFIGURATION_URL = null;
        String JUNIT_ENTRY_OBJECTIVE_URL = null;
        String JUNIT_QUALITY_OBJECTIVE_URL = null;
        String JUNIT_EXIT_OBJECTIVE_URL = null;
        /**
         * Project base URL, kept so getJaxbResource() can derive the team area, lab resource
         * attribute and parent iteration URLs from it.
         */
        String baseUrl = null;

        protected TestplanContext(String baseUrlProj)
        {

            // The requirement URL exists only when a suffix is configured. setup(),
            // getJaxbResource() and getSupportedProperties() all repeat this exact condition, so
            // the requirement appears in all three places or in none.
            if ((reqproUrlSuffix != null) && (reqproUrlSuffix.length() > 0))
            {
                JUNIT_REQPRO_REQUIREMENT_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("requirement/reqpro/").append(reqproUrlSuffix).toString();
            }
            // The template URL puts the handler path in twice: once as a path segment and once
            // inside the dotted template id.
            JUNIT_TEMPLATE_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("template/").append(getHandlerPath()).append("/com.ibm.rqm.planning.templates.").append(getHandlerPath()).append(".default")
                    .toString();
            // Unlike the URLs below, the test case URL has no unique suffix, so every context and
            // every run targets the same test case id. setup() therefore accepts either 200 or 201
            // when it PUTs it.
            JUNIT_TESTCASE_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("testcase/").append("testcase/junit").toString();
            // getUniqueString() is appended so each context, and each of the three objectives
            // below, gets its own URL. Without it the second project's setup would overwrite the
            // first project's resources.
            JUNIT_CONFIGURATION_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("configuration/providername/providerinstance/junit").append(getUniqueString()).toString();
            JUNIT_ENTRY_OBJECTIVE_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("objective/junit").append(getUniqueString()).toString();
            JUNIT_QUALITY_OBJECTIVE_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("objective/junit").append(getUniqueString()).toString();
            JUNIT_EXIT_OBJECTIVE_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("objective/junit").append(getUniqueString()).toString();
            this.baseUrl = baseUrlProj;

        }

        /**
         * Creates every server-side resource the full plan links to, in this order: test case,
         * optional requirement, configuration, datapool attachment, and then the entry, quality
         * and exit objectives. Each PUT is checked right away, so a failure names the resource
         * that could not be created.
         */
        public void setup() throws Exception
        {

            // The test case gets a creator, an owner and the initial state literal, because the
            // plan's testcase href must resolve to a resource that really exists.
            Testcase jaxbTestcase = new Testcase();
            jaxbTestcase.setTitle("junit testcase");
            jaxbTestcase.setDescription("junit testcase description");
            jaxbTestcase.setCreator(getCreator(ADMINUSER));
            jaxbTestcase.setOwner(getOwner(ADMINUSER));
            State jaxbTestcaseState = new State();
            jaxbTestcaseState.setContent("com.ibm.rqm.planning.common.new");
            jaxbTestcase.setState(jaxbTestcaseState);
            // The XML is marshalled by hand with the shared marshaller and sent as UTF-8
            // application/xml. The objectives further down use createRequestEntity for the same
            // job.
            PutMethod putTC = new PutMethod(this.JUNIT_TESTCASE_URL);
            StringWriter sw1 = new StringWriter();
            marshaller.marshal(jaxbTestcase, sw1);
            String xml = sw1.toString();
            StringRequestEntity requestEntity1= new StringRequestEntity(xml, "application/xml", "UTF-8");
            putTC.setRequestEntity(requestEntity1);
            httpclient.executeMethod(putTC);
            // 200 is accepted as well as 201 because the fixed test case URL may already exist
            // from an earlier context or run.
            checkStatusCode(putTC, SC_OK, SC_CREATED);
            
            if ((reqproUrlSuffix != null) && (reqproUrlSuffix.length() > 0))
            {
                Requirement jaxbRequirement = new Requirement();
                jaxbRequirement.setTitle("junit reqpro requirement");
                // putTC is reused for the requirement PUT. It is only issued when a suffix is
                // configured, which matches the guard on the constructor that built this URL.
                putTC = new PutMethod(this.JUNIT_REQPRO_REQUIREMENT_URL);
                sw1 = new StringWriter();
                marshaller.marshal(jaxbRequirement, sw1);
                xml = sw1.toString();
                requestEntity1= new StringRequestEntity(xml, "application/xml", "UTF-8");
                putTC.setRequestEntity(requestEntity1);
                httpclient.executeMethod(putTC);
                checkStatusCode(putTC, SC_OK, SC_CREATED);
                
            }

            Configuration jaxbConfiguration = new Configuration();
            jaxbConfiguration.setTitle("junit configuration");
            putTC = new PutMethod(this.JUNIT_CONFIGURATION_URL);
            sw1 = new StringWriter();
            marshaller.marshal(jaxbConfiguration, sw1);
            xml = sw1.toString();
            requestEntity1= new StringRequestEntity(xml, "application/xml", "UTF-8");
            putTC.setRequestEntity(requestEntity1);
            httpclient.executeMethod(putTC);
            checkStatusCode(putTC, SC_OK, SC_CREATED);            
            
            // ATTACHMENT
            String tmp=postNewDatapool().toString();
            // attachmentUrl is a field of the outer test class and is shared by both contexts.
            // setUp runs the second context's setup() last, so its id is the one both contexts'
            // plans end up using.
            attachmentUrl=tmp.substring(tmp.lastIndexOf("/")+1);
            
            
            // The three objectives differ only in title, description and URL. Each uses operator
            // "=" with target 100 so the plan's objective status entries have a valid target to
            // refer to.
            Objective entryObjective = new Objective();
            entryObjective.setTitle("entry objective");
            entryObjective.setDescription("entry objective");
            entryObjective.setCreator(getCreator(ADMINUSER));
            entryObjective.setOperator("=");
            entryObjective.setTargetValue(100);
            PutMethod putObjectiveMethod = new PutMethod(this.JUNIT_ENTRY_OBJECTIVE_URL);
            putObjectiveMethod.setRequestEntity(createRequestEntity(entryObjective));
            httpclient.executeMethod(putObjectiveMethod);
            // Objective creation accepts 201 or 303 here, not the 200 or 201 used above. These
            // URLs are unique, so an update response is not expected.
            checkStatusCode(putObjectiveMethod, SC_CREATED, SC_SEE_OTHER);

            Objective qualityObjective = new Objective();
            qualityObjective.setTitle("quality objective");
            qualityObjective.setDescription("quality objective");
            qualityObjective.setCreator(getCreator(ADMINUSER));
            qualityObjective.setOperator("=");
            qualityObjective.setTargetValue(100);
            putObjectiveMethod = new PutMethod(this.JUNIT_QUALITY_OBJECTIVE_URL);
            putObjectiveMethod.setRequestEntity(createRequestEntity(qualityObjective));
            httpclient.executeMethod(putObjectiveMethod);
            checkStatusCode(putObjectiveMethod, SC_CREATED, SC_SEE_OTHER);

            Objective exitObjective = new Objective();
            exitObjective.setTitle("exit objective");
            exitObjective.setDescription("exit objective");
            exitObjective.setCreator(getCreator(ADMINUSER));
            exitObjective.setOperator("=");
            exitObjective.setTargetValue(100);
            putObjectiveMethod = new PutMethod(this.JUNIT_EXIT_OBJECTIVE_URL);
            putObjectiveMethod.setRequestEntity(createRequestEntity(exitObjective));
            httpclient.executeMethod(putObjectiveMethod);
            checkStatusCode(putObjectiveMethod, SC_CREATED, SC_SEE_OTHER);        
            
            
        }

        /**
         * Builds the fully populated plan used by the inherited round-trip tests. Apart from the
         * optional requirement, every href it sets points to a resource that setup() created or
         * that is derived from baseUrl. Two asserts make sure both categories were added, which
         * resolveCategories later depends on when it expects exactly two.
         */
        @Override
        public Testplan getJaxbResource() throws Exception
        {

            // A document builder is needed only for the DOM elements that go into the xs:any list
            // further down.
            DocumentBuilder documentBuilder = XMLParsers.createDocumentBuilder();

            Testplan j = new Testplan();

            j.setCreator(getCreator(ADMINUSER));
            j.setDescription("testplan");
            // The owner is APPROVALUSER1 here, while getJaxbResourceSimple uses ADMINUSER.
            j.setOwner(getOwner(APPROVALUSER1));
            State testplanState = new State();
            testplanState.setContent("com.ibm.rqm.planning.common.new");
            j.setState(testplanState);
            j.setTitle("my testplan");

            Priority priority = new Priority();
            // The same priority literal is what assertPriority expects back from the server.
            priority.setContent("literal.priority.120");
            j.setPriority(priority);
            j.setCustomAttributes(getCustomAttributes());
            Assert.assertTrue(addCategory(j, "junitCategoryTerm1", "junitCategoryValue1"));
            Assert.assertTrue(addCategory(j, "junitCategoryTerm2", "junitCategoryValue2"));
            
            Approvals approvals = createApprovalsResourceHelper();
            j.setApprovals(approvals);

            // The Keydates container is attached to the plan before any entries are added. This
            // works because the getKeydate() list is changed in place, so both dates end up in the
            // plan.
            AbstractTestplan.Keydates keydates = new AbstractTestplan.Keydates();
            j.setKeydates(keydates);

            AbstractTestplan.Keydates.Keydate keydate1 = new AbstractTestplan.Keydates.Keydate();
            keydate1.setDate(getCurrentDate());
            keydate1.setDescription("keydate description");
            keydate1.setName("keydate name");
            keydates.getKeydate().add(keydate1);

            AbstractTestplan.Keydates.Keydate keydate2 = new AbstractTestplan.Keydates.Keydate();
            keydate2.setDate(getCurrentDate());
            keydate2.setDescription("keydate description 2");
            keydate2.setName("keydate name 2");
            keydates.getKeydate().add(keydate2);

            // Every estimation field is filled in, both the integer efforts and the person-hour
            // floats, plus the nested execution and planning blocks with unit "PH".
            // testEstimations covers how the server reconciles these fields.
            Estimation estimation = new Estimation();
            estimation.setExecutionEffort(new Integer(100));
            estimation.setExecutionEffortPersonHours(new Float(100.5));
            Estimation.Execution execution = new Estimation.Execution();
            execution.setEffort(new Double(100.5));
            execution.setUnits("PH");
            estimation.setExecution(execution);
            estimation.setPlanningEffort(new Integer(200));
            estimation.setPlanningEffortPersonHours(new Float(200.5));
            Estimation.Planning planning = new Estimation.Planning();
            planning.setEffort(new Double(200.5));
            planning.setUnits("PH");
            estimation.setPlanning(planning);
            j.setEstimation(estimation);

            // The team area URL is resolved from the project base URL, so each context's plan
            // belongs to its own project's team area.
            TeamArea teamArea = new TeamArea();
            teamArea.setUrl(resolveTeamAreaUrlFromResourceUrl(this.baseUrl));
            j.setTeamArea(teamArea);

            // Platform coverage has one catalog type whose part name, template, first path and
            // value carry hrefs to lab resource attributes. The second and third paths carry
            // content only.
            AbstractTestplan.Platformcoverage coverage = new AbstractTestplan.Platformcoverage();
            AbstractTestplan.Platformcoverage.CatalogType ct = new AbstractTestplan.Platformcoverage.CatalogType();
            ct.setName("Browsers");
            ct.setId("Browsers");
            AbstractTestplan.Platformcoverage.CatalogType.Partname pn = new AbstractTestplan.Platformcoverage.CatalogType.Partname();
            // When isServerRenamed is set, the attribute URLs are built from rename(baseUrl)
            // rather than baseUrl. The same choice is repeated for every href in this block.
            String browserAttributeUri = new StringBuilder(String.valueOf(isServerRenamed?(rename(this.baseUrl)):this.baseUrl)).append("labresourceattribute/Browser").toString();
            pn.setHref(browserAttributeUri);
            pn.setContent("Browsers");
            ct.setPartname(pn);
            AbstractTestplan.Platformcoverage.CatalogType.Template tp = new AbstractTestplan.Platformcoverage.CatalogType.Template();
            String templateAttributeUri = new StringBuilder(String.valueOf(isServerRenamed?(rename(this.baseUrl)):this.baseUrl)).append("labresourceattribute/SoftwareInstall").toString();
            tp.setHref(templateAttributeUri);
            tp.setContent("SoftwareInstall");
            ct.setTemplate(tp);
            
            AbstractTestplan.Platformcoverage.CatalogType.Path path1 = new AbstractTestplan.Platformcoverage.CatalogType.Path();
            String machineAttributeUri = new StringBuilder(String.valueOf(isServerRenamed?(rename(this.baseUrl)):this.baseUrl)).append("labresourceattribute/Machine").toString();
            path1.setHref(machineAttributeUri);
            path1.setContent("Machine");
            ct.getPath().add(path1);
            AbstractTestplan.Platformcoverage.CatalogType.Path path2 = new AbstractTestplan.Platformcoverage.CatalogType.Path();
            path2.setContent("operatingsystem");
            ct.getPath().add(path2);
            AbstractTestplan.Platformcoverage.CatalogType.Path path3 = new AbstractTestplan.Platformcoverage.CatalogType.Path();
            path3.setContent("SoftwareInstall");
            ct.getPath().add(path3);
            AbstractTestplan.Platformcoverage.CatalogType.Values value = new AbstractTestplan.Platformcoverage.CatalogType.Values();
            String chromeAttributeUri = new StringBuilder(String.valueOf(isServerRenamed?(rename(this.baseUrl)):this.baseUrl)).append("labresourceattribute/Chrome").toString();
            value.setHref(chromeAttributeUri);
            value.setContent("Chrome");
            ct.getValues().add(value);
            coverage.getCatalogType().add(ct);
            j.setPlatformcoverage(coverage);
            
            if ((reqproUrlSuffix != null) && (reqproUrlSuffix.length() > 0))
            {
                // The suffix must split on "/" into exactly three parts. The second part is
                // URL-decoded into the project name and the third is kept raw as the id. For
                // example, "x/My%20Proj/7" gives project "My Proj" and id "7".
                String[] values = reqproUrlSuffix.split("/");
                Assert.assertEquals(3, values.length);
                AbstractTestplan.Requirement requirement = new AbstractTestplan.Requirement();
                requirement.setHref(this.JUNIT_REQPRO_REQUIREMENT_URL);
                requirement.setReqProProject(URLDecoder.decode(values[1], "UTF-8"));
                requirement.setReqProId(values[2]);
                j.getRequirement().add(requirement);
            }

            AbstractTestplan.Testcase testcase = new AbstractTestplan.Testcase();
            testcase.setHref(this.JUNIT_TESTCASE_URL);
            j.getTestcase().add(testcase);

            AbstractTestplan.Template template = new AbstractTestplan.Template();
            template.setHref(this.JUNIT_TEMPLATE_URL);
            j.setTemplate(template);

            // ATTACHMENT
            AbstractTestplan.Attachment attachment = new AbstractTestplan.Attachment();
            // The href is the bare id taken from the shared attachmentUrl field, not a full URL.
            attachment.setHref(attachmentUrl);
            j.getAttachment().add(attachment);
            
            AbstractTestplan.Configuration configuration = new AbstractTestplan.Configuration();
            configuration.setHref(this.JUNIT_CONFIGURATION_URL);
            j.getConfiguration().add(configuration);
            
            // The two extension elements are added only outside production mode. getXmlAnyElements
            // uses the same condition, so the set of expected xs:any elements always matches what
            // was sent.
            if (!Boolean.valueOf(ISPRODUCTION))
            {
                // Each extension element is created in a fresh DOM Document and stored as a
                // standalone Element in the plan's any-list.
                Document doc = documentBuilder.newDocument();
                Element elem = doc.createElementNS("http://galbenia.net/xmlns/alm/qm/v0.1/#extension", "com.ibm.rqm.planning.editor.section.planBusinessObjectives");
                elem.setAttribute("extensionDisplayName", "business objectives");
                elem.appendChild(doc.createTextNode("FOO"));
                j.getAny().add(elem);

                doc = documentBuilder.newDocument();
                // The second extension wraps its text in an XHTML div child rather than holding
                // the text directly, which gives the round trip a nested structure to preserve.
                elem = doc.createElementNS("http://my.name.space", "myExtension");
                elem.setAttribute("extensionDisplayName", "my extension");
                Element child = doc.createElementNS("http://www.w3.org/1999/xhtml", "div");
                elem.appendChild(child);
                child.appendChild(doc.createTextNode("FOO"));
                j.getAny().add(elem);
            }

            // OBJECTIVES
            AbstractTestplan.Objectives.ObjectiveStatus.Objective objective = new AbstractTestplan.Objectives.ObjectiveStatus.Objective();
            objective.setHref(this.JUNIT_ENTRY_OBJECTIVE_URL);
            AbstractTestplan.Objectives.ObjectiveStatus objectiveStatus = new AbstractTestplan.Objectives.ObjectiveStatus();
            objectiveStatus.setGroupOrder(new Integer(1));
            objectiveStatus.setGroup("com.ibm.rqm.process.web.entryCriteria");
            objectiveStatus.setState("com.ibm.rqm.planning.objectives.not_started");
            objectiveStatus.setComment("entry objective");
            objectiveStatus.setId(new Integer(1));
            objectiveStatus.setObjective(objective);
            objectiveStatus.setActualValue(0);

            AbstractTestplan.Objectives.ObjectiveStatus.Objective objective2 = new AbstractTestplan.Objectives.ObjectiveStatus.Objective();
            objective2.setHref(this.JUNIT_QUALITY_OBJECTIVE_URL);
            AbstractTestplan.Objectives.ObjectiveStatus objectiveStatus2 = new AbstractTestplan.Objectives.ObjectiveStatus();
            objectiveStatus2.setGroupOrder(new Integer(0));
            objectiveStatus2.setGroup("com.ibm.rqm.process.web.qualityGoalSection");
            objectiveStatus2.setState("com.ibm.rqm.planning.objectives.not_started");
            objectiveStatus2.setComment("quality objective");
            objectiveStatus2.setId(new Integer(2));
            objectiveStatus2.setObjective(objective2);
            objectiveStatus2.setActualValue(0);

            AbstractTestplan.Objectives.ObjectiveStatus.Objective objective3 = new AbstractTestplan.Objectives.ObjectiveStatus.Objective();
            objective3.setHref(this.JUNIT_EXIT_OBJECTIVE_URL);
            AbstractTestplan.Objectives.ObjectiveStatus objectiveStatus3 = new AbstractTestplan.Objectives.ObjectiveStatus();
            objectiveStatus3.setGroupOrder(new Integer(1));
            objectiveStatus3.setGroup("com.ibm.rqm.process.web.exitCriteria");
            objectiveStatus3.setState("com.ibm.rqm.planning.objectives.not_started");
            objectiveStatus3.setComment("exit objective");
            objectiveStatus3.setId(new Integer(3));
            objectiveStatus3.setObjective(objective3);
            objectiveStatus3.setActualValue(0);

            // getObjectiveStatus() returns the live list, so adding to objl fills the Objectives
            // object that is set on the plan next.
            AbstractTestplan.Objectives objectives = new AbstractTestplan.Objectives();
            List<AbstractTestplan.Objectives.ObjectiveStatus> objl = objectives.getObjectiveStatus();
            objl.add(objectiveStatus);
            objl.add(objectiveStatus2);
            objl.add(objectiveStatus3);

            j.setObjectives(objectives);


            // The parent iteration is resolved from this project's base URL.
            // testInvalidParentIteration depends on the two contexts resolving different
            // iterations.
            AbstractTestplan.ParentIteration parentIteration = new AbstractTestplan.ParentIteration();
            parentIteration.setResource(resolveProjectDevelopmentLineParentIterationUrlFromResourceUrl(this.baseUrl));
            j.setParentIteration(parentIteration);

            return j;

        }
    }

    /**
     * Static resource name returned by getResourceName(). testSnapshot declares a local variable
     * with the same name that hides it.
     */
    private static String resourceName = "testplan";
    /**
     * Datapool attachment id written by TestplanContext.setup() and read by getJaxbResource(). The
     * last context to run setup() decides its value.
     */
    private String attachmentUrl;

    /**
     * Minimal plan with only creator, description, admin owner, initial state, title and priority.
     * Nothing in it needs setup() to have created other resources first.
     */
    @Override
    public Testplan getJaxbResourceSimple() throws Exception
    {

        Testplan j = new Testplan();

        j.setCreator(getCreator(ADMINUSER));
        j.setDescription("testplan");
        j.setOwner(getOwner(ADMINUSER));
        State testplanState = new State();
        testplanState.setContent("com.ibm.rqm.planning.common.new");
        j.setState(testplanState);
        j.setTitle("my testplan");

        Priority priority = new Priority();
        priority.setContent("literal.priority.120");
        j.setPriority(priority);

        return j;

    }

    /**
     * The order matters. The harness is initialised first, then both contexts are built,
     * registered as first and second with URIContextMgr, and only then asked to create their
     * server resources. Project 1's setup() runs before project 2's, so project 2's attachment id
     * is the one left in attachmentUrl.
     */
    @Override
    @Before
    public void setUp() throws Exception
    {

        super.setUp();
        TestplanContext proj1Parms = new TestplanContext(baseUrlProj1);
        TestplanContext proj2Parms = new TestplanContext(baseUrlProj2);

        URIContextMgr mgr = URIContextMgr.getInstance();
        mgr.registerFirst(proj1Parms);
        mgr.registerSecond(proj2Parms);

        proj1Parms.setup();
        proj2Parms.setup();
    }

    /**
     * These constant-true flags report which optional features apply to test plans. testSnapshot
     * checks supportsSnapshot() before doing anything else.
     */
    boolean supportsLockAndUnlock()
    {

        return true;
    }

    boolean supportsCustomSections()
    {

        return true;
    }

    boolean supportsArchivedHistory()
    {

        return true;
    }

    boolean supportsResourceHistory()
    {

        return true;
    }

    boolean supportsSnapshot()
    {

        return true;
    }

    boolean supportsXmlAnyElement()
    {

        return true;
    }

    boolean supportsOslc()
    {

        return true;
    }
    
    boolean supportsCategories() {
    	return true;
    }
    
    public boolean isConfigurationAwareItem() {
    	return true;
    }
    
    /**
     * Category scope string. resolveCategories passes the same literal "TestPlan" directly.
     */
    protected String getCategoryTypeScope() {
    	return "TestPlan";
    }
    
    /**
     * Adds a term/value category to the plan's own category list. It returns the List.add result,
     * which getJaxbResource asserts is true.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected boolean addCategory(Testplan resource, String term, String value) throws Exception {
    	 
    		AbstractTestplan.Category category = new AbstractTestplan.Category();
    		category.setTerm(term);
    		category.setValue(value);
    		return resource.getCategory().add(category);
    }
    
	/**
	 * Converts each plan category into the shared Category type through resolveCategory, using the
	 * "TestPlan" scope. It then asserts there are exactly two, matching the two categories
	 * getJaxbResource adds, so a plan with any other count fails here.
	 */
	@Override
	protected List<Category> resolveCategories(Testplan resource) throws Exception {
		List<Category> categories = new ArrayList<Category>();
		for (AbstractTestplan.Category category : resource.getCategory()) {
			categories.add(resolveCategory(category.getTerm(), "TestPlan", category.getValue()));
		}
		Assert.assertEquals(2, categories.size());
		return categories;
	}
    
	@SuppressWarnings("unchecked")
	@Override
	protected void clearAllCategories(Testplan resource) throws Exception {		
		resource.getCategory().clear();
	}

	/**
	 * Appends a fresh getUniqueString() to both the term and the value of every category.
	 * getUniqueString() is called separately for each, so term and value get their own suffixes.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void makeAllCategoriesUnique(Testplan resource) throws Exception {

		for (AbstractTestplan.Category category : resource.getCategory()) {
			category.setTerm(category.getTerm() + getUniqueString());
			category.setValue(category.getValue() + getUniqueString());
		}
	}
		
    protected String getResourceName()
    {

        return resourceName;
    }

    protected String getResourceUiName()
    {

        return "Test Plan";
    }

    protected String getOslcResourceName()
    {

        return "com.ibm.rqm.planning.VersionedTestPlan";
    }

    /**
     * Expected top-level properties start from the inherited set and add Dublin Core title,
     * description and creator plus the test-plan specific elements. The requirement element is
     * included only under the same reqproUrlSuffix condition that decides whether getJaxbResource
     * adds one.
     */
    @Override
    protected Set<FullTagName> getSupportedProperties()
    {

        Set<FullTagName> properties = super.getSupportedProperties();
        properties.add(new FullTagName("http://purl.org/dc/elements/1.1/", "title"));
        properties.add(new FullTagName("http://purl.org/dc/elements/1.1/", "description"));
        properties.add(new FullTagName("http://purl.org/dc/elements/1.1/", "creator"));
        properties.add(new FullTagName("http://galbenia.net/xmlns/alm/v0.1/", "state"));
        properties.add(new FullTagName("http://galbenia.net/xmlns/alm/v0.1/", "owner"));
        properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "approvals"));
        properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "keydates"));
        properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "estimation"));
        properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "category"));
        properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "testcase"));
        properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "template"));
        if ((reqproUrlSuffix != null) && (reqproUrlSuffix.length() > 0))
        {
            properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "requirement"));
        }
        properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "configuration"));
        properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "attachment"));
        properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "priority"));
        properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "customAttributes"));
        properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "rootIteration"));
        return properties;
    }

    /**
     * Attachment is listed both here and among the supported properties, so it is handled by the
     * special-property path as well.
     */
    @Override
    protected Set<FullTagName> getSpecialProperties()
    {

        Set<FullTagName> properties = super.getSpecialProperties();
        // ATTACHMENT
        properties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "attachment"));
        return properties;
    }

    @Override
    protected Set<FullTagName> getXmlAnyElements()
    {

        Set<FullTagName> elements = super.getXmlAnyElements();
        if (!Boolean.valueOf(ISPRODUCTION))
        {
            elements.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/#extension", "com.ibm.rqm.planning.editor.section.planBusinessObjectives"));
            elements.add(new FullTagName("http://my.name.space", "myExtension"));
        }
        return elements;
    }

    /**
     * The server must return the priority literal that was sent and must also fill in a resource
     * reference for it.
     */
    @Override
    protected void assertPriority(Testplan j)
    {

        Assert.assertNotNull(j.getPriority());
        Assert.assertNotNull(j.getPriority().getContent());
        Assert.assertEquals("literal.priority.120", j.getPriority().getContent());
        Assert.assertNotNull(j.getPriority().getResource());
    }

    /**
     * Builds a plan graph with getJaxbResourceForSnapshotTest and snapshots it. It checks that the
     * snapshot and its linked test case and suite carry a revision, and that execution items and
     * suite records answer 404 plainly but 200 with pdfmode=true. It then updates the live plan
     * and confirms the snapshot kept its original title, revision and timestamp, and finally
     * checks that abbreviate=true drops the snapshot element.
     */
    @Test
    public void testSnapshot() throws Exception
    {

        if (!supportsSnapshot())
        {
            return;
        }
        String snapshotName = new StringBuilder("Snapshot").append(getUniqueString()).toString();
        String snapshotDescription = "A snapshot generated by the api tests.";

        Testplan resource = getJaxbResourceForSnapshotTest(baseUrlProj1);
        String resourceName = getStringProperty(resource, "title");
        // SnapshotMethod targets the plan's identifier. The server must answer 200 and give the
        // new snapshot's location in the Content-Location header.
        SnapshotMethod createMethod = new SnapshotMethod(this, resource.getIdentifier());
        Snapshot snapshot = new Snapshot();
        snapshot.setDescription(snapshotDescription);
        snapshot.setTitle(snapshotName);
        StringWriter sw1 = new StringWriter();
        marshaller.marshal(snapshot, sw1);

        StringRequestEntity requestEntity1 = new StringRequestEntity(sw1.toString(), "application/xml", "UTF-8");
        createMethod.setRequestEntity(requestEntity1);
        httpclient.executeMethod(createMethod);
        checkStatusCode(createMethod, SC_OK);
        String snapshotURL = createMethod.getResponseHeader("Content-Location").getValue();
        GetMethod get = new GetMethod(snapshotURL);
        httpclient.executeMethod(get);
        checkStatusCode(get, SC_OK);
        Testplan tpSnapshot = (Testplan) unmarshaller.unmarshal(get.getResponseBodyAsStream());
        String snapshotIdentifier = tpSnapshot.getIdentifier();
        // The snapshot identifier must contain "revision=" at some index greater than 0, so a
        // leading match does not count.
        int index = snapshotIdentifier.indexOf("revision=");
        Assert.assertTrue(index > 0);
        if ((tpSnapshot.getTestcase() != null) && (tpSnapshot.getTestcase().size() > 0))
        {
            // Only the first linked test case is followed. Its href in the snapshot should itself
            // be a revisioned URL.
            String tcSnapshotURL = (tpSnapshot.getTestcase().get(0)).getHref();
            get = new GetMethod(tcSnapshotURL);
            httpclient.executeMethod(get);
            checkStatusCode(get, SC_OK);
            Testcase tcSnapshot = (Testcase) unmarshaller.unmarshal(get.getResponseBodyAsStream());
            snapshotIdentifier = tcSnapshot.getIdentifier();
            index = snapshotIdentifier.indexOf("revision=");
            Assert.assertTrue(index > 0);

            // Asks the execution work item feed for entries whose testcase href equals the
            // revisioned test case URL. The filter expression is URL-encoded as UTF-8 before it is
            // appended to "fields=".
            String executionUri = new StringBuilder(String.valueOf(baseUrlProj1)).append("executionworkitem?fields=").append(
                    URLEncoder.encode(new StringBuilder("feed/entry/content/executionworkitem/(*|testcase[@href='").append(snapshotIdentifier).append("'])").toString(), "UTF-8")).toString();
            get = getGetMethod(executionUri);
            List<Entry> entries = getEntries(get);
            for (Entry entry : entries)
            {
                String ewiUrl = getIdentifierProperty(entry, false);
                get = new GetMethod(ewiUrl);
                httpclient.executeMethod(get);
                // Each matching work item URL must return 404 when fetched directly and 200 when
                // "?pdfmode=true" is appended. The same pair of checks runs again after the
                // current result href is read.
                checkStatusCode(get, SC_NOT_FOUND);
                get = new GetMethod(new StringBuilder(String.valueOf(ewiUrl)).append("?pdfmode=true").toString());
                httpclient.executeMethod(get);
                checkStatusCode(get, SC_OK);
                Executionworkitem ewiSnapshot = (Executionworkitem) unmarshaller.unmarshal(get.getResponseBodyAsStream());
                snapshotIdentifier = ewiSnapshot.getCurrentexecutionresult().getHref();
                get = new GetMethod(ewiUrl);
                httpclient.executeMethod(get);
                checkStatusCode(get, SC_NOT_FOUND);
                get = new GetMethod(new StringBuilder(String.valueOf(ewiUrl)).append("?pdfmode=true").toString());
                httpclient.executeMethod(get);
                checkStatusCode(get, SC_OK);
            }

        }
        if ((tpSnapshot.getTestsuite() != null) && (tpSnapshot.getTestsuite().size() > 0))
        {
            // The suite branch mirrors the test case branch. It follows the first suite, checks
            // its revision, filters suite execution records by the revisioned suite href, and
            // applies the same 404 and pdfmode checks.
            String snapshotSuiteURL = (tpSnapshot.getTestsuite().get(0)).getHref();
            get = new GetMethod(snapshotSuiteURL);
            httpclient.executeMethod(get);
            checkStatusCode(get, SC_OK);
            Testsuite suiteSnapshot = (Testsuite) unmarshaller.unmarshal(get.getResponseBodyAsStream());
            snapshotIdentifier = suiteSnapshot.getIdentifier();
            index = snapshotIdentifier.indexOf("revision=");
            Assert.assertTrue(index > 0);

            String suiteRecordUri = new StringBuilder(String.valueOf(baseUrlProj1)).append("suiteexecutionrecord?fields=").append(
                    URLEncoder.encode(new StringBuilder("feed/entry/content/suiteexecutionrecord/(*|testsuite[@href='").append(snapshotIdentifier).append("'])").toString(), "UTF-8")).toString();
            get = getGetMethod(suiteRecordUri);
            List<Entry> entries = getEntries(get);

            for (Entry entry : entries)
            {
                String tserUrl = getIdentifierProperty(entry, false);
                get = new GetMethod(tserUrl);
                httpclient.executeMethod(get);
                checkStatusCode(get, SC_NOT_FOUND);
                get = new GetMethod(new StringBuilder(String.valueOf(tserUrl)).append("?pdfmode=true").toString());
                httpclient.executeMethod(get);
                checkStatusCode(get, SC_OK);
                Suiteexecutionrecord serSnapshot = (Suiteexecutionrecord) unmarshaller.unmarshal(get.getResponseBodyAsStream());
                snapshotIdentifier = serSnapshot.getCurrenttestsuitelog().getHref();
                get = new GetMethod(tserUrl);
                httpclient.executeMethod(get);
                checkStatusCode(get, SC_NOT_FOUND);
                get = new GetMethod(new StringBuilder(String.valueOf(tserUrl)).append("?pdfmode=true").toString());
                httpclient.executeMethod(get);
                checkStatusCode(get, SC_OK);
            }

        }

        // Sends getFirstJaxbResource() to the snapshotted plan's identifier with a new unique
        // title, changing the live plan after the snapshot was taken.
        PutMethod put = getPutMethod(resource.getIdentifier());
        Testplan updatedResource = (Testplan) getFirstJaxbResource();
        setStringProperty(updatedResource, "title", getUniqueString());
        RequestEntity requestEntity = createRequestEntity(updatedResource);
        put.setRequestEntity(requestEntity);
        httpclient.executeMethod(put);
        checkStatusCode(put, SC_OK);

        // The snapshot location is read again from the original create response, so this GET
        // returns the same snapshot fetched earlier.
        String snapshotLocation = createMethod.getResponseHeader("Content-Location").getValue();
        get = new GetMethod(snapshotLocation);
        httpclient.executeMethod(get);
        checkStatusCode(get, SC_OK);
        Testplan remote = (Testplan) unmarshaller.unmarshal(get.getResponseBodyAsStream());

        // make sure snapshot isn't affected by actual updates.
        String snapshotResourceName = getStringProperty(remote, "title");
        // resourceName here is the local title read before the snapshot, not the static field. The
        // snapshot must still show that title after the update above.
        Assert.assertEquals(new StringBuilder("title returned for snapshot (").append(snapshotResourceName).append(") should match the original title (").append(resourceName).append(")").toString(), resourceName,
                snapshotResourceName);

        // make sure resource has the revision parameter
        String snapshotResourceIdentifier = getStringProperty(remote, "identifier");
        Assert.assertNotNull(snapshotResourceIdentifier);

        // The trimmed identifier must fully match REVISION_URL_PATTERN, and group 1 of the match
        // is parsed as an integer and compared with the snapshot's revision.
        Matcher revisionUrlMatcher = REVISION_URL_PATTERN.matcher(snapshotResourceIdentifier.trim());
        Assert.assertTrue(new StringBuilder("identifier returned for snapshot (").append(snapshotResourceIdentifier).append(") is missing the revision parameter").toString(), revisionUrlMatcher.matches());

        // verify that snapshot matches the input
        Snapshot snapshotData = (Snapshot) getProperty(remote, "snapshot");
        Assert.assertNotNull(snapshotData);
        Assert.assertEquals(snapshotName, snapshotData.getTitle());
        Assert.assertEquals(snapshotDescription, snapshotData.getDescription());
        Assert.assertEquals(Integer.valueOf(revisionUrlMatcher.group(1)), snapshotData.getRevision());
        // The snapshot element's updated time must equal the plan's own updated time in the
        // snapshot view.
        Assert.assertEquals(getXMLGregorianCalendarProperty(remote, "updated"), snapshotData.getUpdated());

        // verify abbreviated responses
        appendQueryString(get, "abbreviate=true");
        httpclient.executeMethod(get);
        checkStatusCode(get, SC_OK);
        remote = (Testplan) unmarshaller.unmarshal(get.getResponseBodyAsStream());

        //verify that snapshot is not returned in the representation.
        snapshotData = (Snapshot) getProperty(remote, "snapshot");
        Assert.assertNull(snapshotData);

    }

    /**
     * Creates a plan under a generated id and then checks, through a testphase feed filtered by
     * the plan's URL, that at least one test phase refers to it.
     */
    @Test
    public void testTestPhaseCreation() throws Exception
    {

        if (!this.supportsPut() && !FAIL_IF_NOT_IMPLEMENTED)
        {
            return;
        }
        String id = generateId();

        PutMethod putTPMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
        Testplan local = (Testplan) getFirstJaxbResource();

        RequestEntity requestEntity = createRequestEntity(local);
        putTPMethod.setRequestEntity(requestEntity);
        httpclient.executeMethod(putTPMethod);
        // The plan URL used in the filter is built from the resource URL and id. It is not taken
        // from a Content-Location header, even when the response is 303.
        String tpUrl = getResourceUrl(baseUrlProj1) + '/' + id;
        checkStatusCode(putTPMethod, SC_CREATED, SC_SEE_OTHER);

        String testpha1UrieseFeed = new StringBuilder(String.valueOf(baseUrlProj1)).append("testphase?fields=").append(
                URLEncoder.encode(new StringBuilder("feed/entry/content/testphase/(*|testplan[@href='").append(tpUrl).append("'])").toString(), "UTF-8")).toString();
        GetMethod get = new GetMethod(testpha1UrieseFeed);
        get.setRequestHeader("Accept", "application/xml");
        List<Entry> entries = getEntries(get);
        Assert.assertNotNull(entries);
        Assert.assertTrue(entries.size()>=1);        

    }

    /**
     * Sends a project 1 plan that carries project 2's parent iteration. The create must succeed,
     * and the stored plan must come back with no parent iteration at all.
     */
    @Test
    public void testInvalidParentIteration() throws Exception {
    	if (!this.supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
    		return;
    	}
    	String id = generateId();
    	PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
    	Testplan local = (Testplan) getFirstJaxbResource();
    	local.setParentIteration(((Testplan) this.getSecondJaxbResource()).getParentIteration());
    	RequestEntity requestEntity = createRequestEntity(local);      
    	putMethod.setRequestEntity(requestEntity);
    	int responseCode = httpclient.executeMethod(putMethod);
    	checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
    	
    	GetMethod getMethod;
    	// On 303 the resource is read from the Content-Location header. Otherwise it is read at
    	// the generated id. The same branch appears in the other create-then-read tests.
    	if (responseCode == SC_SEE_OTHER) {
    		getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());    		
    	} else {
    		getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
    	}
    	httpclient.executeMethod(getMethod);
    	checkStatusCode(getMethod, SC_OK);
    	Testplan remote = (Testplan) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
    	Assert.assertNull(remote.getParentIteration());
    }
    
    /**
     * Creates a plan with its parent iteration, then PUTs it again with the iteration's resource
     * set to null. The stored plan must then have no parent iteration, and the testphase feed
     * filtered by the plan URL must be empty.
     */
    @Test
    public void testRemoveParentIteration() throws Exception {
    	if (!this.supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
    		return;
    	}
    	String id = generateId();
    	PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
    	Testplan local = (Testplan) getFirstJaxbResource();
    	RequestEntity requestEntity = createRequestEntity(local);      
    	putMethod.setRequestEntity(requestEntity);
    	int responseCode = httpclient.executeMethod(putMethod);
    	checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
    	
    	// Only the resource reference is cleared. The ParentIteration element itself is still
    	// sent.
    	local.getParentIteration().setResource(null);
    	putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);        
    	requestEntity = createRequestEntity(local);      
    	putMethod.setRequestEntity(requestEntity);
    	responseCode = httpclient.executeMethod(putMethod);
    	// The second PUT goes to an existing id, so 200 or 303 is expected instead of 201.
    	checkStatusCode(putMethod, SC_OK, SC_SEE_OTHER);    	
    	
    	GetMethod getMethod;
    	if (responseCode == SC_SEE_OTHER) {
    		getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());    		
    	} else {
    		getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
    	}
    	httpclient.executeMethod(getMethod);
    	checkStatusCode(getMethod, SC_OK);
    	Testplan remote = (Testplan) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
    	Assert.assertNull(remote.getParentIteration());
        
    	String tpUrl = getResourceUrl(baseUrlProj1) + '/' + id;
    	String testpha1UrieseFeed = new StringBuilder(String.valueOf(baseUrlProj1)).append("testphase?fields=").append(
    			URLEncoder.encode(new StringBuilder("feed/entry/content/testphase/(*|testplan[@href='").append(tpUrl).append("'])").toString(), "UTF-8")).toString();
    	GetMethod get = new GetMethod(testpha1UrieseFeed);
    	get.setRequestHeader("Accept", "application/xml");
    	List<Entry> entries = getEntries(get);
    	Assert.assertNotNull(entries);
    	Assert.assertEquals(0,entries.size());          
    }

    
    boolean supportsFields() {
    	return true;
    }

    /**
     * Builds and links a full execution graph around a new plan: a test case, an execution work
     * item and a passing result, a suite test case, a suite, a suite execution record, a suite
     * work item with its passing result, and a suite log. It then PUTs the plan again with the
     * test case and suite links and returns that local plan.
     */
    private Testplan getJaxbResourceForSnapshotTest(String baseUrlProj) throws Exception
    {     	
    	// Each resource gets a generated id up front. Any of these URLs is replaced by the
    	// Content-Location value when its PUT answers 303, so later hrefs point to where the
    	// server actually stored the resource.
    	String TESTPLAN_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("testplan/").append(generateId()).toString();
    	String TESTCASE_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("testcase/").append(generateId()).toString();
    	String EWI_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("executionworkitem/").append(generateId()).toString();
    	String ER_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("executionresult/").append(generateId()).toString();
    	String SUITE_TESTCASE_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("testcase/").append(generateId()).toString();
    	String SUITE_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("testsuite/").append(generateId()).toString();
    	String TSER_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("suiteexecutionrecord/").append(generateId()).toString();
    	String SUITERESULT_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("testsuitelog/").append(generateId()).toString();
    	String SUITE_TCER_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("executionworkitem/").append(generateId()).toString();
    	String SUITE_ER_URL = new StringBuilder(String.valueOf(baseUrlProj)).append("executionresult/").append(generateId()).toString();
    	
    	Testplan testplan = new Testplan();
    	testplan.setCreator(getCreator(ADMINUSER));
    	testplan.setDescription("testplan");
    	testplan.setOwner(getOwner(ADMINUSER));
    	testplan.setTitle("my testplan");

    	PutMethod putMethod = getPutMethod(TESTPLAN_URL);
    	RequestEntity requestEntity = createRequestEntity(testplan);
    	putMethod.setRequestEntity(requestEntity);
    	httpclient.executeMethod(putMethod);
    	int responseCode = putMethod.getStatusCode();
    	checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
    	if (responseCode == SC_SEE_OTHER)
    		TESTPLAN_URL = putMethod.getResponseHeader("Content-Location").getValue();
    	
    	// get the server modified test plan
    	GetMethod getMethod = new GetMethod(TESTPLAN_URL);
    	httpclient.executeMethod(getMethod);
    	checkStatusCode(getMethod, SC_OK);
    	testplan = (Testplan) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

    	// create a new testcase for the test plan
    	Testcase testcase = new Testcase();
    	testcase.setTitle("testcase");
    	putMethod = getPutMethod(TESTCASE_URL);
    	requestEntity = createRequestEntity(testcase);
    	putMethod.setRequestEntity(requestEntity);
    	httpclient.executeMethod(putMethod);
    	responseCode = putMethod.getStatusCode();
    	checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
    	if (responseCode == SC_SEE_OTHER)
    		TESTCASE_URL = putMethod.getResponseHeader("Content-Location").getValue();
    	// The test case link is added only to the local plan object. It reaches the server with
    	// the final PUT below.
    	AbstractTestplan.Testcase testcase1 = new AbstractTestplan.Testcase();
    	testcase1.setHref(TESTCASE_URL);
    	testplan.getTestcase().add(testcase1);
    	
    	// create a new execution work item for the test case.
    	Executionworkitem ewi = new Executionworkitem();
    	ewi.setDescription("test ewi");
    	ewi.setTitle("test ewi");
    	ewi.setCreator(getCreator(ADMINUSER));
    	ewi.setOwner(getOwner(ADMINUSER));
    	// Weight 1 and links to both the test case and the plan tie this work item to the plan,
    	// which is how the snapshot test finds it through the test case filter.
    	ewi.setWeight(1);
    	AbstractExecutionworkitem.Testcase ewiTestcase = new AbstractExecutionworkitem.Testcase();
    	ewiTestcase.setHref(TESTCASE_URL);
    	ewi.setTestcase(ewiTestcase);
    	AbstractExecutionworkitem.Testplan ewiTestplan = new AbstractExecutionworkitem.Testplan();
    	ewiTestplan.setHref(TESTPLAN_URL);
    	ewi.setTestplan(ewiTestplan);
    	putMethod = getPutMethod(EWI_URL);
    	requestEntity = createRequestEntity(ewi);
    	putMethod.setRequestEntity(requestEntity);
    	httpclient.executeMethod(putMethod);
    	responseCode = putMethod.getStatusCode();
    	checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
    	if (responseCode == SC_SEE_OTHER)
    		EWI_URL = putMethod.getResponseHeader("Content-Location").getValue();
    	
    	// add an execution result for the executuion work item
    	Executionresult er = new Executionresult();
    	er.setOwner(getOwner(ADMINUSER));
    	// One point passed out of one attempted, with the passed state literal, gives the work
    	// item a complete result that links back to the work item, test case and plan.
    	er.setPointspassed(1);
    	er.setPointsattempted(1);
    	State state = new State();
    	state.setContent("com.ibm.rqm.execution.common.state.passed");
    	er.setState(state);
    	er.setTitle("test er");
    	Executionresult.Executionworkitem erExecutionworkitem = new Executionresult.Executionworkitem();
    	erExecutionworkitem.setHref(EWI_URL);
    	er.setExecutionworkitem(erExecutionworkitem);
    	Executionresult.Testcase erTestcase = new Executionresult.Testcase();
    	erTestcase.setHref(TESTCASE_URL);
    	er.setTestcase(erTestcase);
    	Executionresult.Testplan erTestplan = new Executionresult.Testplan();
    	erTestplan.setHref(TESTPLAN_URL);
    	er.setTestplan(erTestplan);
    	putMethod = getPutMethod(ER_URL);
    	requestEntity = createRequestEntity(er);
    	putMethod.setRequestEntity(requestEntity);
    	httpclient.executeMethod(putMethod);
    	responseCode = putMethod.getStatusCode();
    	checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
    	if (responseCode == SC_SEE_OTHER)
    		ER_URL = putMethod.getResponseHeader("Content-Location").getValue();
    	
    	// create a test case for the test suite
    	Testcase suiteTestcase = new Testcase();
    	suiteTestcase.setTitle("suite testcase");
    	putMethod = getPutMethod(SUITE_TESTCASE_URL);
    	requestEntity = createRequestEntity(suiteTestcase);
    	putMethod.setRequestEntity(requestEntity);
    	httpclient.executeMethod(putMethod);
    	responseCode = putMethod.getStatusCode();
    	checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
    	if (responseCode == SC_SEE_OTHER)
    		SUITE_TESTCASE_URL = putMethod.getResponseHeader("Content-Location").getValue();
    	
    	// create a new test suite
    	Testsuite testsuite = new Testsuite();
    	testsuite.setDescription("testsuite");
    	testsuite.setTitle("junit testsuite");
    	testsuite.setCreator(getCreator(ADMINUSER));
    	testsuite.setOwner(getOwner(ADMINUSER));
    	testsuite.setWeight(1);
    	Suiteelements.Suiteelement.Testcase sstestcase = new Suiteelements.Suiteelement.Testcase();
    	sstestcase.setHref(SUITE_TESTCASE_URL);
    	Suiteelements.Suiteelement suiteelement = new Suiteelements.Suiteelement();
    	suiteelement.setTestcase(sstestcase);
    	Suiteelements suiteelements = new Suiteelements();
    	suiteelements.getSuiteelement().add(suiteelement);
    	testsuite.setSuiteelements(suiteelements);
    	Testsuite.Testplan suiteTestplan = new Testsuite.Testplan();
    	suiteTestplan.setHref(TESTPLAN_URL);
    	testsuite.getTestplan().add(suiteTestplan);
    	putMethod = getPutMethod(SUITE_URL);
    	requestEntity = createRequestEntity(testsuite);
    	putMethod.setRequestEntity(requestEntity);
    	httpclient.executeMethod(putMethod);
    	responseCode = putMethod.getStatusCode();
    	checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
    	if (responseCode == SC_SEE_OTHER)
    		SUITE_URL = putMethod.getResponseHeader("Content-Location").getValue();
    	
    	// add the test suite to the test plan
    	AbstractTestplan.Testsuite testsuite2 = new AbstractTestplan.Testsuite();
    	testsuite2.setHref(SUITE_URL);
    	testplan.getTestsuite().add(testsuite2);
    	
    	// create a suite execution record
    	Suiteexecutionrecord tser = new Suiteexecutionrecord();
    	tser.setTitle("suite execution record");
    	tser.setCreator(getCreator(ADMINUSER));
    	tser.setDescription("suite execution record");
    	tser.setOwner(getOwner(ADMINUSER));
    	Suiteexecutionrecord.Testsuite tsertestsuite = new Suiteexecutionrecord.Testsuite();
    	tsertestsuite.setHref(SUITE_URL);
    	tser.setTestsuite(tsertestsuite);
    	Suiteexecutionrecord.Testplan tserTestplan = new Suiteexecutionrecord.Testplan();
    	tserTestplan.setHref(TESTPLAN_URL);
    	tser.setTestplan(tserTestplan);
    	putMethod = getPutMethod(TSER_URL);
    	requestEntity = createRequestEntity(tser);
    	putMethod.setRequestEntity(requestEntity);
    	httpclient.executeMethod(putMethod);
    	responseCode = putMethod.getStatusCode();
    	checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
    	if (responseCode == SC_SEE_OTHER)
    		TSER_URL = putMethod.getResponseHeader("Content-Location").getValue();
    	
    	// create a execution work item for the suite
    	Executionworkitem suiteExecutionworkitem = new Executionworkitem();
    	suiteExecutionworkitem.setDescription("suite test ewi");
    	suiteExecutionworkitem.setTitle("suite test ewi");
    	suiteExecutionworkitem.setCreator(getCreator(ADMINUSER));
    	suiteExecutionworkitem.setOwner(getOwner(ADMINUSER));
    	suiteExecutionworkitem.setWeight(1);
    	AbstractExecutionworkitem.Testcase suiteEWITestcase = new AbstractExecutionworkitem.Testcase();
    	suiteEWITestcase.setHref(SUITE_TESTCASE_URL);
    	suiteExecutionworkitem.setTestcase(suiteEWITestcase);
    	AbstractExecutionworkitem.Testplan suiteEWITestplan = new AbstractExecutionworkitem.Testplan();
    	suiteEWITestplan.setHref(TESTPLAN_URL);
    	suiteExecutionworkitem.setTestplan(suiteEWITestplan);
    	putMethod = getPutMethod(SUITE_TCER_URL);
    	requestEntity = createRequestEntity(suiteExecutionworkitem);
    	putMethod.setRequestEntity(requestEntity);
    	httpclient.executeMethod(putMethod);
    	responseCode = putMethod.getStatusCode();
    	checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
    	if (responseCode == SC_SEE_OTHER)
    		SUITE_TCER_URL = putMethod.getResponseHeader("Content-Location").getValue();
    	
    	// add an execution result for the executuion work item
    	Executionresult serer = new Executionresult();
    	serer.setOwner(getOwner(ADMINUSER));
    	serer.setPointspassed(1);
    	serer.setPointsattempted(1);
    	state = new State();
    	state.setContent("com.ibm.rqm.execution.common.state.passed");
    	serer.setState(state);
    	serer.setTitle("suite test er");
    	Executionresult.Executionworkitem serErExecutionworkitem = new Executionresult.Executionworkitem();
    	serErExecutionworkitem.setHref(SUITE_TCER_URL);
    	serer.setExecutionworkitem(serErExecutionworkitem);
    	Executionresult.Testcase serErTestcase = new Executionresult.Testcase();
    	serErTestcase.setHref(SUITE_TESTCASE_URL);
    	serer.setTestcase(serErTestcase);
    	Executionresult.Testplan serErTestplan = new Executionresult.Testplan();
    	serErTestplan.setHref(TESTPLAN_URL);
    	serer.setTestplan(serErTestplan);
    	putMethod = getPutMethod(SUITE_ER_URL);
    	requestEntity = createRequestEntity(serer);
    	putMethod.setRequestEntity(requestEntity);
    	httpclient.executeMethod(putMethod);
    	responseCode = putMethod.getStatusCode();
    	checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
    	if (responseCode == SC_SEE_OTHER)
    		SUITE_ER_URL = putMethod.getResponseHeader("Content-Location").getValue();
    		
    	// add a test suite log for the test suite execution record
    	Testsuitelog testsuitelog = new Testsuitelog();
    	testsuitelog.setCreator(getCreator(ADMINUSER));
    	testsuitelog.setOwner(getOwner(ADMINUSER));
    	testsuitelog.setTitle("test suite log");
    	Testsuitelog.Executionresult srExecutionresult = new Testsuitelog.Executionresult();
    	srExecutionresult.setHref(SUITE_ER_URL);
    	testsuitelog.getExecutionresult().add(srExecutionresult);
    	Testsuitelog.Testsuite srTestsuite = new Testsuitelog.Testsuite();
    	srTestsuite.setHref(SUITE_URL);
    	testsuitelog.setTestsuite(srTestsuite);
    	Testsuitelog.Suiteexecutionrecord srSuiteexecutionrecord = new Testsuitelog.Suiteexecutionrecord();
    	srSuiteexecutionrecord.setHref(TSER_URL);
    	testsuitelog.setSuiteexecutionrecord(srSuiteexecutionrecord);
    	Testsuitelog.Testplan srTestplan = new Testsuitelog.Testplan();
    	srTestplan.setHref(TESTPLAN_URL);
    	testsuitelog.setTestplan(srTestplan);
    	// The log's suite element types come from a separate testsuitelog binding package, so they
    	// are written out with fully qualified names. Index 1 ties the single element to the suite
    	// work item.
    	com.ibm.rqm.xml.bind.testsuitelog.Suiteelements.Suiteelement srSuiteelement = new com.ibm.rqm.xml.bind.testsuitelog.Suiteelements.Suiteelement();
    	com.ibm.rqm.xml.bind.testsuitelog.Suiteelements.Suiteelement.Executionworkitem srExecutionworkitem = new com.ibm.rqm.xml.bind.testsuitelog.Suiteelements.Suiteelement.Executionworkitem();
    	srExecutionworkitem.setHref(SUITE_TCER_URL);
    	srSuiteelement.setIndex(1);
    	srSuiteelement.setExecutionworkitem(srExecutionworkitem);
    	com.ibm.rqm.xml.bind.testsuitelog.Suiteelements suitelogSuiteelements = new com.ibm.rqm.xml.bind.testsuitelog.Suiteelements();
    	suitelogSuiteelements.getSuiteelement().add(srSuiteelement);
    	testsuitelog.setSuiteelements(suitelogSuiteelements);
       	putMethod = getPutMethod(SUITERESULT_URL);
    	requestEntity = createRequestEntity(testsuitelog);
    	putMethod.setRequestEntity(requestEntity);
    	httpclient.executeMethod(putMethod);
    	responseCode = putMethod.getStatusCode();
    	checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
    	if (responseCode == SC_SEE_OTHER)
    		SUITERESULT_URL = putMethod.getResponseHeader("Content-Location").getValue();   	
    	
    	// update the test plan since we've added the test suite
       	putMethod = getPutMethod(TESTPLAN_URL);
    	requestEntity = createRequestEntity(testplan);
    	putMethod.setRequestEntity(requestEntity);
    	httpclient.executeMethod(putMethod);
       	checkStatusCode(putMethod, SC_OK);
    	return testplan;
    }
	
		boolean supportsRichText() {
			return true;
		}
		 /**
		  * Adds the Dublin Core terms description to the inherited set of nested properties that
		  * can be selected.
		  */
		 @Override
		protected Set<FullTagName> getSelectedNestedProperties() {
			Set<FullTagName> properties = super.getSelectedNestedProperties();
			properties.add(new FullTagName("http://purl.org/dc/terms/", "description"));		
			return properties;
		}
		 
		boolean supportsNestedPropertiesSelection() {
			return true;
		}
		
		/**
		 * Registers a helper for the usesTestCase relation to TestCase, identified by the test
		 * case test class name. Any exception from building the helper is turned into a test
		 * failure carrying its message.
		 */
		@Override
		protected Set<NestedSelectPropertyHelper> getNestedSelectPropertyHelpers() {
			Set<NestedSelectPropertyHelper>  helperSet = super.getNestedSelectPropertyHelpers();
			if (supportsNestedPropertiesSelection()) {
				try {
					helperSet.add(new NestedSelectPropertyHelper(new FullTagName("http://open-services.net/ns/qm#", "usesTestCase"), new FullTagName("http://open-services.net/ns/qm#", "TestCase"), TestcaseJaxbHelperTest.class.getName()));
				} catch (Exception e) {
					Assert.fail(e.getMessage());
				} 
			}
			return helperSet;	
		}

    /**
     * Creates a fresh plan for each estimation case and reads it back. A supplied integer effort
     * yields the same number of person-hours, and supplied person-hours yield their integer part
     * as effort. A side that is not supplied reads back as 0, person-hours win when both are
     * given, and any negative value makes the PUT fail with 400.
     */
    @Test
    public void testEstimations() throws Exception
    {

        if (!this.supportsPut() && !FAIL_IF_NOT_IMPLEMENTED)
        {
            return;
        }

        Testplan jaxbResource;
        Testplan jaxbResourceRemote;
        String id;
        PutMethod putMethod;
        GetMethod getMethod;
        Estimation estimation;
        int responseCode;
        Estimation remoteEstimation;

        // BOTH
        estimation = new Estimation();
        estimation.setExecutionEffort(new Integer(100));
        estimation.setPlanningEffort(new Integer(200));
        
        jaxbResource = (Testplan) getUniqueFirstJaxbResource();
        jaxbResource.setEstimation(estimation);
        id = generateId();

        putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putMethod.setRequestEntity(createRequestEntity(jaxbResource));
        responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
        if (responseCode == SC_SEE_OTHER)
        {
            getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
        }
        else
        {
            getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
        }
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, SC_OK);
        jaxbResourceRemote = (Testplan) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
        remoteEstimation = jaxbResourceRemote.getEstimation();
        Assert.assertEquals(new Integer(100), remoteEstimation.getExecutionEffort());
        Assert.assertEquals(new Float(100.0), remoteEstimation.getExecutionEffortPersonHours());
        Assert.assertEquals(new Integer(200), remoteEstimation.getPlanningEffort());
        Assert.assertEquals(new Float(200.0), remoteEstimation.getPlanningEffortPersonHours());

        // JUST Execution
        estimation = new Estimation();
        estimation.setExecutionEffort(new Integer(100));
        
        jaxbResource = (Testplan) getUniqueFirstJaxbResource();
        jaxbResource.setEstimation(estimation);
        id = generateId();

        putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putMethod.setRequestEntity(createRequestEntity(jaxbResource));
        responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
        if (responseCode == SC_SEE_OTHER)
        {
            getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
        }
        else
        {
            getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
        }
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, SC_OK);
        jaxbResourceRemote = (Testplan) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
        remoteEstimation = jaxbResourceRemote.getEstimation();
        Assert.assertEquals(new Integer(100), remoteEstimation.getExecutionEffort());
        Assert.assertEquals(new Float(100.0), remoteEstimation.getExecutionEffortPersonHours());
        Assert.assertEquals(new Integer(0), remoteEstimation.getPlanningEffort());
        Assert.assertEquals(new Float(0.0), remoteEstimation.getPlanningEffortPersonHours());

        // JUST Planning
        estimation = new Estimation();
        estimation.setPlanningEffort(new Integer(200));
        
        jaxbResource = (Testplan) getUniqueFirstJaxbResource();
        jaxbResource.setEstimation(estimation);
        id = generateId();

        putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putMethod.setRequestEntity(createRequestEntity(jaxbResource));
        responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
        if (responseCode == SC_SEE_OTHER)
        {
            getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
        }
        else
        {
            getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
        }
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, SC_OK);
        jaxbResourceRemote = (Testplan) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
        remoteEstimation = jaxbResourceRemote.getEstimation();
        Assert.assertEquals(new Integer(0), remoteEstimation.getExecutionEffort());
        Assert.assertEquals(new Float(0.0), remoteEstimation.getExecutionEffortPersonHours());
        Assert.assertEquals(new Integer(200), remoteEstimation.getPlanningEffort());
        Assert.assertEquals(new Float(200.0), remoteEstimation.getPlanningEffortPersonHours());

        // BOTH Float
        estimation = new Estimation();
        estimation.setExecutionEffortPersonHours(new Float(100.1234));
        estimation.setPlanningEffortPersonHours(new Float(200.0));
        
        jaxbResource = (Testplan) getUniqueFirstJaxbResource();
        jaxbResource.setEstimation(estimation);
        id = generateId();

        putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putMethod.setRequestEntity(createRequestEntity(jaxbResource));
        responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
        if (responseCode == SC_SEE_OTHER)
        {
            getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
        }
        else
        {
            getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
        }
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, SC_OK);
        jaxbResourceRemote = (Testplan) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
        remoteEstimation = jaxbResourceRemote.getEstimation();
        Assert.assertEquals(new Integer(100), remoteEstimation.getExecutionEffort());
        Assert.assertEquals(new Float(100.1234), remoteEstimation.getExecutionEffortPersonHours());
        Assert.assertEquals(new Integer(200), remoteEstimation.getPlanningEffort());
        Assert.assertEquals(new Float(200.0), remoteEstimation.getPlanningEffortPersonHours());

        // JUST Execution Float
        estimation = new Estimation();
        estimation.setExecutionEffortPersonHours(new Float(100.1234));
        
        jaxbResource = (Testplan) getUniqueFirstJaxbResource();
        jaxbResource.setEstimation(estimation);
        id = generateId();

        putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putMethod.setRequestEntity(createRequestEntity(jaxbResource));
        responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
        if (responseCode == SC_SEE_OTHER)
        {
            getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
        }
        else
        {
            getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
        }
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, SC_OK);
        jaxbResourceRemote = (Testplan) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
        remoteEstimation = jaxbResourceRemote.getEstimation();
        Assert.assertEquals(new Integer(100), remoteEstimation.getExecutionEffort());
        Assert.assertEquals(new Float(100.1234), remoteEstimation.getExecutionEffortPersonHours());
        Assert.assertEquals(new Integer(0), remoteEstimation.getPlanningEffort());
        Assert.assertEquals(new Float(0.0), remoteEstimation.getPlanningEffortPersonHours());

        // JUST Planning Float
        estimation = new Estimation();
        estimation.setPlanningEffortPersonHours(new Float(200.0));
        
        jaxbResource = (Testplan) getUniqueFirstJaxbResource();
        jaxbResource.setEstimation(estimation);
        id = generateId();

        putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putMethod.setRequestEntity(createRequestEntity(jaxbResource));
        responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
        if (responseCode == SC_SEE_OTHER)
        {
            getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
        }
        else
        {
            getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
        }
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, SC_OK);
        jaxbResourceRemote = (Testplan) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
        remoteEstimation = jaxbResourceRemote.getEstimation();
        Assert.assertEquals(new Integer(0), remoteEstimation.getExecutionEffort());
        Assert.assertEquals(new Float(0.0), remoteEstimation.getExecutionEffortPersonHours());
        Assert.assertEquals(new Integer(200), remoteEstimation.getPlanningEffort());
        Assert.assertEquals(new Float(200.0), remoteEstimation.getPlanningEffortPersonHours());

        // BOTH updated
        estimation = new Estimation();
        estimation.setExecutionEffort(new Integer(50));
        estimation.setExecutionEffortPersonHours(new Float(100.1234)); // this one takes precedence
        estimation.setPlanningEffort(new Integer(75));
        estimation.setPlanningEffortPersonHours(new Float(200.0)); // this one takes precedence
        
        jaxbResource = (Testplan) getUniqueFirstJaxbResource();
        jaxbResource.setEstimation(estimation);
        id = generateId();

        putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putMethod.setRequestEntity(createRequestEntity(jaxbResource));
        responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, SC_CREATED, SC_SEE_OTHER);
        if (responseCode == SC_SEE_OTHER)
        {
            getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
        }
        else
        {
            getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
        }
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, SC_OK);
        jaxbResourceRemote = (Testplan) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
        remoteEstimation = jaxbResourceRemote.getEstimation();
        Assert.assertEquals(new Integer(100), remoteEstimation.getExecutionEffort());
        Assert.assertEquals(new Float(100.1234), remoteEstimation.getExecutionEffortPersonHours());
        Assert.assertEquals(new Integer(200), remoteEstimation.getPlanningEffort());
        Assert.assertEquals(new Float(200.0), remoteEstimation.getPlanningEffortPersonHours());

        // negative execution effort is rejected
        estimation = new Estimation();
        estimation.setExecutionEffort(new Integer(-1));
        
        jaxbResource = (Testplan) getUniqueFirstJaxbResource();
        jaxbResource.setEstimation(estimation);
        id = generateId();

        putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putMethod.setRequestEntity(createRequestEntity(jaxbResource));
        responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, SC_BAD_REQUEST);

        // negative planning effort is rejected
        estimation = new Estimation();
        estimation.setPlanningEffort(new Integer(-1));
        
        jaxbResource = (Testplan) getUniqueFirstJaxbResource();
        jaxbResource.setEstimation(estimation);
        id = generateId();

        putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putMethod.setRequestEntity(createRequestEntity(jaxbResource));
        responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, SC_BAD_REQUEST);

        // negative execution person hours are rejected
        estimation = new Estimation();
        estimation.setExecutionEffortPersonHours(new Float(-1.0));
        
        jaxbResource = (Testplan) getUniqueFirstJaxbResource();
        jaxbResource.setEstimation(estimation);
        id = generateId();

        putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putMethod.setRequestEntity(createRequestEntity(jaxbResource));
        responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, SC_BAD_REQUEST);

        // negative planning person hours are rejected
        estimation = new Estimation();
        estimation.setPlanningEffortPersonHours(new Float(-1.0));
        
        jaxbResource = (Testplan) getUniqueFirstJaxbResource();
        jaxbResource.setEstimation(estimation);
        id = generateId();

        putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putMethod.setRequestEntity(createRequestEntity(jaxbResource));
        responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, SC_BAD_REQUEST);
    }
    
	/**
	 * Checks that a testplan feed filtered by a test case href whose id contains parentheses
	 * returns exactly the one plan linking to it. The filter is tried once with single quotes and
	 * once with double quotes around the href.
	 */
	@Test
	public void testDefect158097() throws Exception {
		String TESTCASE_URL = new StringBuilder(String.valueOf(baseUrlProj1)).append("testcase/").append(
				"(External_ID)TC1").toString();
		String TESTPLAN1_URL = new StringBuilder(String.valueOf(baseUrlProj1)).append("testplan/").append(
				"TP1").toString();
		String TESTPLAN2_URL = new StringBuilder(String.valueOf(baseUrlProj1)).append("testplan/").append(
				"TP2").toString();

		Testplan j = (Testplan) getUniqueFirstJaxbResource();
		PutMethod putTPMethod = getPutMethod(TESTPLAN1_URL);
		RequestEntity requestEntity = createRequestEntity(j);

		putTPMethod.setRequestEntity(requestEntity);
		httpclient.executeMethod(putTPMethod);
		int responseCode = putTPMethod.getStatusCode();
		// The plan and test case ids are fixed instead of generated, so a repeat run updates
		// existing resources. That is why 200 is accepted here alongside 201 and 303.
		checkStatusCode(putTPMethod, SC_OK, SC_CREATED, SC_SEE_OTHER);
		if (responseCode == SC_SEE_OTHER) {
			TESTPLAN1_URL = putTPMethod.getResponseHeader("Content-Location").getValue();
		}

		// A separate test case test instance is created only to borrow its inner context. That
		// context's setup() creates the resources its full test case refers to before the test
		// case is PUT at the fixed URL.
		TestcaseJaxbHelperTest testcaseJaxbHelperTest = new TestcaseJaxbHelperTest();
		TestcaseJaxbHelperTest.TestcaseContext testcaseContext = 
				testcaseJaxbHelperTest.new TestcaseContext(baseUrlProj1);
		testcaseContext.setup();
		Testcase testcase = testcaseContext.getJaxbResource();
		putTPMethod = getPutMethod(TESTCASE_URL);
		requestEntity = createRequestEntity(testcase);

		putTPMethod.setRequestEntity(requestEntity);
		httpclient.executeMethod(putTPMethod);
		responseCode = putTPMethod.getStatusCode();
		checkStatusCode(putTPMethod, SC_OK, SC_CREATED, SC_SEE_OTHER);
		if (responseCode == SC_SEE_OTHER) {
			TESTCASE_URL = putTPMethod.getResponseHeader("Content-Location").getValue();
		}
		
		// TP1 was saved without any test case link and TP2 is saved with one, so each filter below
		// must return TP2 alone.
		j = (Testplan) getUniqueFirstJaxbResource();
		AbstractTestplan.Testcase tc = new AbstractTestplan.Testcase();
		tc.setHref(TESTCASE_URL);
		j.getTestcase().add(tc);		
		putTPMethod = getPutMethod(TESTPLAN2_URL);
		requestEntity = createRequestEntity(j);

		putTPMethod.setRequestEntity(requestEntity);
		httpclient.executeMethod(putTPMethod);
		responseCode = putTPMethod.getStatusCode();
		checkStatusCode(putTPMethod, SC_OK, SC_CREATED, SC_SEE_OTHER);
		if (responseCode == SC_SEE_OTHER) {
			TESTPLAN2_URL = putTPMethod.getResponseHeader("Content-Location").getValue();
		}

		GetMethod getMethod = null;
		String uri = new StringBuilder(String.valueOf(baseUrlProj1)).append("testplan?fields=").append(
				URLEncoder.encode(new StringBuilder("feed/entry/content/testplan/(*|testcase[@href='").append(TESTCASE_URL)
						.append("'])").toString(), "UTF-8")).toString();
		getMethod = getGetMethod(uri);
		List<Entry> entries = getEntries(getMethod);
		Assert.assertNotNull(entries);
		Assert.assertTrue(entries.size() == 1);
		String testPlanUrl = getIdentifierProperty(entries.get(0), false);
		Assert.assertEquals(TESTPLAN2_URL, testPlanUrl);
		
		// Same query as above, but the href literal is wrapped in double quotes instead of single
		// quotes, and it must give the same single result.
		uri = new StringBuilder(String.valueOf(baseUrlProj1)).append("testplan?fields=").append(
				URLEncoder.encode(new StringBuilder("feed/entry/content/testplan/(*|testcase[@href=\"").append(TESTCASE_URL)
						.append("\"])").toString(), "UTF-8")).toString();
		getMethod = getGetMethod(uri);
		entries = getEntries(getMethod);
		Assert.assertNotNull(entries);
		Assert.assertTrue(entries.size() == 1);
		testPlanUrl = getIdentifierProperty(entries.get(0), false);
		Assert.assertEquals(TESTPLAN2_URL, testPlanUrl);
	}

    
    boolean supportsAttachment() {
    	return true;
    }

	@SuppressWarnings("unchecked")
	@Override
	protected void clearAttachment(Testplan local) {
		local.getAttachment().clear();
	}

	/**
	 * Posts a new datapool and links it using "attachment/" plus the id after the last slash of
	 * its location. For example, "…/42" gives "attachment/42", unlike the bare id that
	 * TestplanContext.setup() stores.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Testplan addAttachment(Testplan local) throws Exception {
		String tmp=postNewDatapool().toString();
	    String attachmentUrl=tmp.substring(tmp.lastIndexOf("/")+1);
		AbstractTestplan.Attachment attachment = new AbstractTestplan.Attachment();
		attachment.setHref("attachment/"+attachmentUrl);
		local.getAttachment().add(attachment);
		return local;
	}

	/**
	 * Removes the attachment at idx. On an empty list it does nothing, and the plan is returned
	 * either way.
	 */
	@Override
	protected Testplan removeAttachment(Testplan input, int idx)
	{
		if (input.getAttachment().size() > 0) {
			input.getAttachment().remove(idx);
		}
		return input;
	}

	/**
	 * Empties the attachment list by removing all of its own elements. The plan is returned
	 * unchanged when it has none.
	 */
	@Override
	protected Testplan removeAllAttachment(Testplan input)
	{
		if (input.getAttachment().size() > 0) {
			input.getAttachment().removeAll(input.getAttachment());
		}
		return input;
	}
	
	/**
	 * Asserts that the plan holds exactly the expected number of attachments.
	 */
	@Override
	protected void checkAttachmentSize(Testplan input, int expected) {
		Assert.assertEquals(input.getAttachment().size(), expected);
	}
}
