package com.ibm.rdm.client.api.tests;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.ProjectServiceClient;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.fixture.LocalContextInfo;
import com.ibm.rdm.client.api.tests.modules.LoggingClient;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMTaskReport;
import com.ibm.rdm.fronting.server.common.jena.core.RRMTrackerStatus;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.tasks.TaskModel;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateProgress;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.UUID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.SAXParser;

import junit.framework.AssertionFailedError;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.NDC;
import org.apache.log4j.lf5.LogLevel;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * JUnit test base class.
 */
public class ServerSetupTestCase extends ReportingTestCase {

	private static final String JFS_CONTRIBUTOR_URL = "service/com.ibm.team.repository.service.internal.IAdminRestService/contributor";
	private static final String JFS_CONTRIBUTORS_URL = "service/com.ibm.team.repository.service.internal.IAdminRestService/contributors?pageSize=50&searchTerm=";

	public enum COMPONENT_ENABLEMENT_STATE {ON_OPT_OUT, ON_OPT_IN}
	
	// Licenses that can be assigned to test users
	public enum TestLicense {
		RRC_ANALYST("com.ibm.team.rrc.author"),
		RRC_CONTRIBUTOR("com.ibm.team.rrc.reviewer"),
		
		// Trusted systems
		TRS_SYSTEM("com.ibm.team.jis.trs.system")
		;
		
		public final String calId;
		
		private TestLicense(String calId) {
			this.calId = calId;
		}
		
		protected static String buildLicenseRequestString(String addLicenseID, String removeLicenseID) {
			StringBuilder licenseRequestString = new StringBuilder(300);
			// Decoded, the query is jsonRoles=["JazzUsers"] and
			// jsonLicenses={"add":["<add>"],"remove":["<remove>"]}. The ids are inserted without
			// encoding.
			licenseRequestString.append(repository.getJfsRepository().getUrlString()).append("/");
			licenseRequestString.append(JFS_CONTRIBUTOR_URL);
			licenseRequestString.append("?").append("jsonRoles=%5B%22JazzUsers%22%5D");
			licenseRequestString.append("&").append("jsonLicenses=%7B%22add%22%3A%5B%22").append(addLicenseID).append("%22%5D%2C%22remove%22%3A%5B%22").append(removeLicenseID).append("%22%5D%7D");
			return licenseRequestString.toString();
		}
	}
	
    static class TrackSet extends LinkedHashSet<String> {
        private static final long serialVersionUID = 134534535L;

        /**
         * This only delegates to LinkedHashSet, which keeps tracking order. Cleanup depends on
         * that order when it reverses folders.
         */
        @Override
        public boolean add(String object) {
            return super.add(object);
        }
    }
    
	/**
	 * The users used in our test suite.
	 */
	public static enum User {
		
		// JazzAdmin will create the real users, so just give them the license used for testing
		JAZZADMIN      ( TestProperties.getInstance().getUser(),                         "author"),
		
		// Standard test users
		ADMIN1         ( "admin1",                            "author"),
		AUTHOR1        ( "author1",                           "author"),
		BRMAUTHOR1     ( "brmauthor1",                        "author"),
		COMMENTER1     ( "commenter1",                        "author"),
		
		TestUser1      ( "TestUser1",	                        "author"),
		TestUser2      ( "TestUser2",	                        "author"),
		TestUser3      ( "TestUser3",	                        "author"),
		
		USER1          ( "user1",      						"author"),
		USER2          ( "user2",      						"author")
		
		;

		private final String userId;
		private final String licenseName;
		
		private User(String userId, String licenseName) {
			this.userId = userId;
			this.licenseName = licenseName;
		}

		public String getUserId() {
			return userId;
		}
		
		public String getLicenseName() {
			return licenseName;
		}
		
		/**
		 * This returns null for an unknown id. verifyUserExists turns that into an
		 * IllegalStateException.
		 */
		public static User findUserById(String userId) {
			for (User user : User.values()) {
				if (user.userId.equals(userId)) {
					return user;
				}
			}
			return null;
		}
	}
	
	/**
	 * Checks if the test users are created at least once per test suite.
	 */
	public static boolean userStoreCreated = false;
	public static boolean teardownUserStore = false;
	
	protected static final class UserStore {
		
		static public void verifyUserExists(String userId) {
			if (User.findUserById(userId) == null) {
				throw new IllegalStateException(new StringBuilder("User with id")
						.append(userId)
						.append(" does not exist")
						.toString());
			}
		}
		
		/**
		 * Check to see if our required users are in the user database, if not create them.
		 */
		static public void initialise() {
			String userResponse = null;
			String url = repository.getServiceFor("jfs:users") + "?query=%s";
			String query = "foaf:name=\"*\"";
			List<User> usersToCreate = new ArrayList<User>();
			
			try {
				userResponse = queryUsers(repository, String.format(url, URLEncoder.encode(query,"UTF-8")));
				
				// Some missing users
				for (User user : User.values()) {
					// Presence is a substring test on the whole users reply. A user whose id
					// appears inside another id or text is taken as existing and only gets its
					// license ensured.
					if (!userResponse.contains(user.getUserId())) {
						usersToCreate.add(user);
					} else {
						ensureUserHasRequiredLicenseUser(repository, user.getUserId(), user.getLicenseName());
					}
				}
			
				// No missing users
				if (usersToCreate.size() == 0) return;
				
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
			// Create missing users
			for(User user: usersToCreate) {
				createUser(repository, user.getUserId(), user.getLicenseName());
			}

			// This should fail if the user didn't get added for some reason
			try {
				// The list is queried again after creation, and every enum user must now appear,
				// or setup fails.
				userResponse = queryUsers(repository, String.format(url, URLEncoder.encode(query,"UTF-8")));
				for (User user : User.values()) {
					assertTrue(userResponse.contains(user.getUserId()));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}	
		}		
		
		/**
		 * Remove the author license again from previously created non-reviewer users.
		 */
		static public void tearDown() {
			String userResponse = null;
			String url = repository.getServiceFor("jfs:users") + "?query=%s";
			String query = "foaf:name=\"*\"";
			try {
				userResponse = queryUsers(repository, String.format(url, URLEncoder.encode(query,"UTF-8")));
				
				for (User user : User.values()) {
					// The JAZZADMIN user, which is the configured test user, keeps its license.
					if (userResponse.contains(user.getUserId()) &&
						   (!testProperties.getUser().equals(user.getUserId()))) {
						if(!user.getLicenseName().contains("reviewer")) {
							// Non-reviewer users have the analyst license removed with nothing
							// added.
							doAssignLicense(repository, user.getUserId(), null, TestLicense.RRC_ANALYST.calId);
						}
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}			
		}

		// Default user creation method
		private static void createUser(Repository repository, String userid, String license) {
			
			// A license name containing "reviewer" grants the contributor license and removes the
			// analyst one. Any other name does the reverse.
			if (license != null && license.contains("reviewer"))
				createUserWithLicense(repository, userid, TestLicense.buildLicenseRequestString(TestLicense.RRC_CONTRIBUTOR.calId, TestLicense.RRC_ANALYST.calId));
			else
				createUserWithLicense(repository, userid, TestLicense.buildLicenseRequestString(TestLicense.RRC_ANALYST.calId, TestLicense.RRC_CONTRIBUTOR.calId));
		}
		
		/**
		 * If the user is known to exist, ensure they have the needed license
		 * instead of creating the user from scratch.
		 */
		private static void ensureUserHasRequiredLicenseUser(Repository repository, String userid, String license) {
			if (license != null && license.contains("reviewer")) {
				doAssignLicense(repository, userid, TestLicense.RRC_CONTRIBUTOR.calId, null);
			} else {
				doAssignLicense(repository, userid, TestLicense.RRC_ANALYST.calId, null);
			}
		}

		public static String queryUsers(Repository repository, String url) throws IOException {
			RRCRestClient client = new RRCRestClient();		
			RestResponse restResponse = client.performGet(repository.getJfsRepository(), url, null);
			assertEquals(HttpURLConnection.HTTP_OK,
					     restResponse.getResponseCode());
			return StreamUtil.inputStreamToString(restResponse.getStream());
		}
		
		/**
		 * Creates a user with the given license
		 */	
		private static void createUserWithLicense(Repository repository, String userid, String requestUrl) {		
			
			Map<String, String[]> params = new HashMap<String, String[]>();
			params.put("userId", new String[] { userid });
			params.put("name", new String[] { userid });
			params.put("password", new String[] { userid });
			// The password and display name are both the user id.
			params.put("emailAddress", new String[] { userid + "@users.example" });
			params.put("itemId", new String[] {"new"});

			Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
			requestHeaderAttributes.put("Accept", "text/json");
			// The CSRF header carries the JFS session id, and the Referer points at the admin
			// page. User creation is rejected without them.
			requestHeaderAttributes.put("X-Jazz-CSRF-Prevent", repository.getJfsRepository().getJsessionId());
			requestHeaderAttributes.put("Referer", repository.getJfsRepository().getUrlString() + "/admin");

			RRCRestClient client = new RRCRestClient();
			try {
				RestResponse restResponse = client.performFormPostMultiParams(
						repository.getJfsRepository(), requestUrl, params,
						requestHeaderAttributes);
				if(restResponse.getResponseCode()!=HttpURLConnection.HTTP_OK){
					System.err.println("Error when creating user " + userid + ": " +
							StreamUtil.readStream(restResponse.getStream()));
				}
			
				assertEquals("Error when creating user " + userid + "; make sure enough licenses are available",HttpURLConnection.HTTP_OK,
						restResponse.getResponseCode());
			} catch (IOException e) {
				// An IOException here is only printed, so setup goes on without the user. The
				// check in initialise then catches it.
				e.printStackTrace();
			}
		}
		
		/**
		 * Adds and/or removes a license of an existing user.
		 */
		private static void doAssignLicense(Repository repository, String userId, String licenseToAdd, String licenseToRemove) {
			try {
				
				// Enclose to be consumed by JSON
				licenseToAdd = Strings.nullToEmpty(licenseToAdd).trim();
				if(!licenseToAdd.isEmpty())
					licenseToAdd = new StringBuilder().append("\"").append(licenseToAdd).append("\"").toString();
				
				licenseToRemove = Strings.nullToEmpty(licenseToRemove).trim();
				if(!licenseToRemove.isEmpty())
					licenseToRemove = new StringBuilder().append("\"").append(licenseToRemove).append("\"").toString();
				
				String userUrl = testProperties.getJfsServer() + "users" + "/" + URLEncoder.encode(userId, CharSet.Utf8.getJavaNioCanonicalForm());
				
				// The contributor search term is the encoded user id, taken from the last segment
				// of the users URL.
				String contributorStateUrl = testProperties.getJfsServer() + JFS_CONTRIBUTORS_URL + userUrl.substring(userUrl.lastIndexOf("/") + 1);
				// Both requests go through the server's proxy endpoint, with the target JFS URL
				// encoded as the uri parameter.
				String contributorStateJtsUrl = testProperties.getServer() + "proxy?uri=" + URLEncoder.encode(contributorStateUrl, CharSet.Utf8.getJavaCanonicalForm());
								
				// Retrieve the contributor state for the given user
				RRCRestClient rrcRestClient = new RRCRestClient();
				RestResponse restResponse = rrcRestClient.performGet(repository, contributorStateJtsUrl, new HashMap<String, String>());
				assertOK(restResponse);
				
				// Parse the results with a SAX parser ..
				final Map<String, String> itemState = new HashMap<String, String>();
				SAXParser saxParser = null;
				try {
					saxParser = SAXParserUtil.getSAXParser(false, false);
										
					// The buffer restarts at each start tag, so each end tag for itemId or stateId
					// records only the text after the last start tag.
					saxParser.parse(restResponse.getStream(), new DefaultHandler() {										
										
						StringBuilder stringBuilder = new StringBuilder();
						
						@Override
						public void characters(char[] ch, int start, int length)
								throws SAXException {
							stringBuilder.append(ch, start, length);
						}
						
						@Override
						public void endElement(String uri, String localName,
								String qName) throws SAXException {
							if("itemId".equals(qName) || "stateId".equals(qName))
								itemState.put(qName, stringBuilder.toString());
						}
						
						@Override
						public void startElement(String uri, String localName,
								String qName, Attributes attributes)
								throws SAXException {
							stringBuilder = new StringBuilder();
						}
					});
					
					// Create url with itemId and stateId from contributor response
					String licenseAssignUrl = testProperties.getJfsServer() + JFS_CONTRIBUTOR_URL;
					// itemId and stateId are taken from the contributor state read above, so the
					// update applies to that state of the contributor record.
					licenseAssignUrl += "?itemId=" + itemState.get("itemId") + "&stateId=" + itemState.get("stateId");
					licenseAssignUrl += "&jsonLicenses=" + URLEncoder.encode(new StringBuilder()
								.append("{\"add\":[").append(licenseToAdd).append("]")
								.append(",\"remove\":[").append(licenseToRemove).append("]}")
								.toString(), CharSet.Utf8.getJavaNioCanonicalForm());
					
					final String licenseAssignJtsUrl = testProperties.getServer() + "proxy?uri=" + URLEncoder.encode(licenseAssignUrl, CharSet.Utf8.getJavaCanonicalForm());
										
					// Grant the named license through the JFS contributor service
					final Map<String, String> headers = new HashMap<String, String>();
					headers.put("Accept", "text/json");
					restResponse = rrcRestClient.performFormPost(repository, licenseAssignJtsUrl, new HashMap<String, String>(), headers);
					assertOK(restResponse);
					
				} finally {
					// The parser is returned to the pool even when parsing or the POST fails.
					SAXParserUtil.returnSAXParser(saxParser);
				}
			} catch (AssertionFailedError e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Tracks all the resource URLs associated with the test. 
	 */
	public Set<String> trackAndDelete = Collections.synchronizedSet(new TrackSet());
	
	int startingResourceCount;
	
	/**
	 * Instances can set shouldCreateProjectArea to false when
	 * they want to do a no op before class and not create a
	 * project.
	 * 
	 */
	protected boolean shouldCreateProjectArea = true;
	/**
	 * Cheap hack to allow N tests in 1 class, but only 1xbeforeClass()/afterClass()
	 */
	public static int testMethodsLeft = 0;
	
	/**
	 * The server repository of the JUnit test.
	 */
	public static Repository repository = null;

	/**
	 * The server repository of the JUnit test.
	 */
	public static IRequirementsRepository requirementsRepository = null;

	/**
	 * Test properties object (singleton). 
	 */
	protected static ITestProperties testProperties = TestProperties.getInstance();
	
	/**
	 * The DNG folder URL for the SAMPLE folder.
	 */
	public static String SAMPLE_FOLDER_URL;

	/**
	 * The DNG tag URL for the SAMPLE tag.
	 */
	public static String SAMPLE_TAG_URL;

	/**
	 * The URL for the SAMPLE resource
	 */
	public static String SAMPLE_RESOURCE_URL;

	/**
	 * The DNG comments URL for a SAMPLE comment.
	 */
	public static String COMMENT_URL;

	protected String xLastModifiedXsd;

	/**
	 * USE_ONE_PROJECT_PER_TEST_FIXTURE
	 * If true one project is reused for all tests in a test class.
	 * If false a different projectArea is used for each test case.
	 * beforeClass is called before any tests run and afterClass is called after all tests finished.
	 * In afterClass we delete the project area.
	 */
	protected static final boolean USE_ONE_PROJECT_PER_TEST_FIXTURE=true;

	/**
	 * USE_ONE_PROECT_PER_TEST_CASE
	 * The only time we ever want to use this functionality is when:
	 * multiple test functions reference a single project but allow creating duplicate project names.
	 * e.g. if you want one junit fixture to create lots of similar data types (like folders)
	 * with the same name.
	 */
    protected static final boolean USE_ONE_PROECT_PER_TEST_CASE=false;
    
    /**
     * Used to determine when a new test case is run, so projects can be managed appropriately.
     */
    protected static String lastClass = "";
    
    /**
     * The current configuration on the repository.
     */
    protected String vvcConfiguration = null;
    
    private COMPONENT_ENABLEMENT_STATE componentsEnablementState = COMPONENT_ENABLEMENT_STATE.ON_OPT_IN;

	private static String currentProjectName;
	
	private static final String JUNIT_PROJECTNAME_PREFIX = "junit_";
	
	private static final String SECONDARY_PROJECTNAME_PREFIX = "junitSecondary_";

	protected boolean isUseOneProjectPerTestFixture() {
		return USE_ONE_PROJECT_PER_TEST_FIXTURE;
	}
	protected boolean isUseOneProjectPerTestCase() {
		return USE_ONE_PROECT_PER_TEST_CASE;
	}
	
	public ServerSetupTestCase(String name) {
		super(name);
	}

	public ServerSetupTestCase() {
		super();
	}
	
	@Override
	protected void runBare_log(boolean onStart, Throwable failException)
	{
		if(onStart)
		{
			logToConsole("TEST-START");
			Throwable e = this.logToServer ( LogLevel.INFO, ";TEST-START" ) ;
			if(e != null) {
				System.err.println(e.getMessage());
			}
		}
		else
		{
			if( failException == null )
			{
				logToConsole("TEST-PASS\n\n");
				this.logToServer ( LogLevel.INFO, ";TEST-PASS" ) ;
			}
			else
			{
				logError(failException, "TEST-FAIL\n\n");
				this.logToServer( LogLevel.ERROR
								, ";TEST-FAIL(%s:%s)"
								, failException.getClass().getSimpleName()
								, failException.getMessage()
								);
			}
		}
	}
	
	/**
	 * These methods should be called by a test that explicitly needs
	 * to enable/disable at the point of time either at context creation time 
	 * or their particular case in a cross context usecase.
	 *
	 */
	
	public void enableComponentsOptIn() {
		this.componentsEnablementState = COMPONENT_ENABLEMENT_STATE.ON_OPT_IN;
	}
	
	public void enableComponentsOptOut() {
		this.componentsEnablementState = COMPONENT_ENABLEMENT_STATE.ON_OPT_OUT;
	}
	
	public COMPONENT_ENABLEMENT_STATE getComponentEnablementState() {
		return this.componentsEnablementState;
	}
	
	/**
	 * List of property values that need to be reset at test cleanup 
	 * (because the tests change them at runtime).
	 */
	private final List<String> propertyValuesToReset = new ArrayList<String>();
	
	/**
	 * Inits the server repository and test users (once per test suite) and project
	 * (depending on Use_Project flags) from the test.
	 */
	@Override
	protected void setUp() throws Exception {
	    super.setUp();
	    propertyValuesToReset.clear();
	    // The log NDC is popped before the push, so nested contexts do not build up from one test
	    // to the next.
	    NDC.pop();
	    NDC.push(getClass().getSimpleName() + "." + getName() + "-");

		createRepository() ; 
				
		// Ensure that test users are in the database
		if (!userStoreCreated)
		{
			UserStore.initialise();
			userStoreCreated=true;
		}
		
        // testMethodsLeft is shared by all classes. A change of test class resets it, so the first
        // test of a new class counts as "first".
        if (!lastClass.equals(getClass().getCanonicalName())) testMethodsLeft=0;
        // This must be read before calculateNumberOfTests, because that call raises the counter
        // above zero.
        boolean first = (testMethodsLeft==0);
        
        // Only when the counter is zero does this count every public method whose name starts with
        // "test" and run beforeClass. tearDown counts the counter back down and calls afterClass
        // when it reaches zero.
        calculateNumberOfTests();
        
        if (shouldCreateProjectArea) {
        	// The first test of a class always asks for a project. Later tests ask again only when
        	// one project per test case is off. createProjectArea reuses an existing project if
        	// getProject finds one.
        	if (first) currentProjectName = createProjectArea();
        	else if (!isUseOneProjectPerTestCase()) currentProjectName = createProjectArea();
        }
		
		// Verify tracking and deleting resources worked
		startVerifyTrackAndDelete();
		
		lastClass = getClass().getCanonicalName();
		
		// Set the default of a highly performance tuned system
	     setServerProp("TextSearchMaxResult", "10000");
	}


	@Override
	public void tearDown() throws Exception {
		
	    PerfLog perf = PerfLog.getInstanceWithProfiling(this.logger,"tearDown");
			    
		// Delete resources created by the test case.
		deleteTrackedMultiAttempt();
		
		super.tearDown();
		
		// If this was the last test of the class then run the clean function.
		if (--testMethodsLeft==0) { 
			afterClass();
			
			// turn the userStore flag off, if we are tearing this way down
			
			if (teardownUserStore)
			{
				userStoreCreated = false;
				teardownUserStore = false;
				UserStore.tearDown();
			}
		}
		
		// Delete any secondary projects that were created during the test 
		List<Project> secondaryProjects = getSecondaryProjects();
		for(Project proj : secondaryProjects) {
			deleteProject(proj);
		}		
		
		// Verify deleting resources worked
		endVerifyTrackAndDelete();
		
		// Reset those property values that were temporarily changed
		for (String propName: propertyValuesToReset) {
			resetPropertyToDefault(propName);
		}
		perf.endTiming();
	}
	
	public Throwable logToServer( LogLevel logLevel, String format, Object...vargs )
	{
		Repository repo = ServerSetupTestCase.repository ;
		if(null == repo)
			repo = testProperties.getRepository() ;
		
		// The first two format arguments are always the class simple name and the test name.
		// Caller arguments follow them, so the caller's format starts after "[junit %s.%s]".
		Object[] args = new Object[ vargs.length + 2 ] ;
		
		args[ 0 ] = getClass().getSimpleName() ;  // this is the class name
		args[ 1 ] = getName() ; // " ==> void test()"
				
		System.arraycopy( vargs, 0, args, 2, vargs.length ) ;
		
		return LoggingClient.log( repo
								, logLevel
								, String.format( "[junit %s.%s]" + format, args )
								) ;
	}

	/**
	 * Delete all resource that were tracked by calling {@link #deleteResource(String)}.
	 * @throws Exception
	 */
	protected void deleteTrackedMultiAttempt() throws Exception {
		// If we didn't create/track a project then we don't need to do any removal
		if(getProject() == null ) return ;
		
		synchronized (trackAndDelete) {
			
			List<String> foldersToBeDeleted = Lists.newArrayList();

			// Up to 5 passes are made over the tracked URLs. Deleting one resource can delete
			// others on the server, such as folder contents, so each pass works on a fresh copy of
			// the set.
			int maxAttempts = 5 ;
			for(int attempt = 1; attempt <= maxAttempts ; ++attempt) 
			{

				// Create a temp array to avoid concurrent issues
				// Since some of the tracked and deleted resources are
				// managed by the server they may be deleted as a side
				// effect of deleting a previous resource, eg. deleting
				// a folder will cascade to deleting all of the contents
				// within that folder
				List<String> copyOfTrackAndDelete = new ArrayList<String>( trackAndDelete );
				for (String location : copyOfTrackAndDelete) {
					if (location == null) {
						continue;
					}

					// Do not try to delete any of the default types.
					if (location.contains("/types/")) {
						continue;
					}

					// Folders are held back until all other resources are gone. Deleting a folder
					// first could cascade, and the later deletes of its contents would then fail.
					if (location.contains("/folders/")) {
						foldersToBeDeleted.add(location);
						continue;
					}
					
					// On the last pass the plain deleteResource is used and its response is not
					// checked. On earlier passes, only a 200 response removes the URL from
					// tracking, so failed URLs are tried again.
					if(attempt == maxAttempts)
						deleteResource(location);
					else {
						RestResponse response = this.deleteResourceAndReturnResponse(location);
						
						if(response.getResponseCode() == HttpURLConnection.HTTP_OK)
							trackAndDelete.remove(location);
					}
				}
			
				// Definitely re-do if anything was left behind
				if(!trackAndDelete.isEmpty()) think();
			}

			// now delete folders
			for(int attempt = 1; attempt <= 2 ; ++attempt) 
			{
				// process in reverse order
				for (String folderURI : Lists.reverse(foldersToBeDeleted)) {
					if (folderURI == null) {
						continue;
					}

					if(attempt == 2)
						deleteResource(folderURI);
					else {
						RestResponse response = this.deleteResourceAndReturnResponse(folderURI);
						if(response.getResponseCode() == HttpURLConnection.HTTP_OK)
							trackAndDelete.remove(folderURI);
					}
				}
			}

			// This final pass covers anything still tracked after the earlier passes. The second
			// attempt again ignores the response.
			for(int attempt = 1; attempt <= 2 ; ++attempt) 
			{
				// Now make a final pass to make sure everything else is deleted
				List<String> resourcesNotDeleted = new ArrayList<String>( trackAndDelete );
				
				for(String location : resourcesNotDeleted) 
				{
					if (location == null) 
						continue;					

					if(attempt == 2)
						deleteResource(location);
					else {
						RestResponse response = this.deleteResourceAndReturnResponse(location);
						if(response.getResponseCode() == HttpURLConnection.HTTP_OK)
							trackAndDelete.remove(location);
					}
				}
			}
		}
	}
	
	private void startVerifyTrackAndDelete(){
		if(testProperties.getVerifyTrackAndDelete()){
			startingResourceCount = queryForCount("resources");
		}
	}
	
	private void endVerifyTrackAndDelete(){
		if(testProperties.getVerifyTrackAndDelete()){
			int endCount = queryForCount("resources");
			assertEquals("Resources were not deleted:", startingResourceCount, endCount);
		}
	}
	
	private int queryForCount(String resourceType){
		// Wait sufficient time to make sure the resources were deleted
		ServerSetupTestCase.think();
		
		// Verify nothing else is left over in the repository
		String[] namespaces = {
				repository.getResourcesUrl(),
				repository.getBinaryResourceUrl(),
				repository.getWrapperResourceUrl(),
				repository.getLinksUrl(),
				repository.getTypesUrl()};

		// Query for page size
		StringBuffer buf = new StringBuffer();
		// The query has the form dc:isPartOf in [<a>,<b>,...]. The last comma is removed before
		// the bracket closes.
		buf.append("dc:isPartOf in [");
		for (String namespace : namespaces) {
			buf.append("<").append(namespace).append(">").append(",");
		}
		buf.deleteCharAt(buf.lastIndexOf(","));
		buf.append("]");				

		// Need to create a RestMethodObjectQuery with an expected page count
		QueryResults queryResults = QueryServiceClient.query(buf.toString(), null, null, 512,
				ServerSetupTestCase.repository, new RestMethodObject(this.getCurrentConfiguration()));

		int size = queryResults.getResults().size();

		while (queryResults.getNextPageUrl()!= null){
			// For whatever reason, nextPageUrl is relative.
			String resolvedNextUri = RelativeUriUtil.resolveRelativeUri(ServerSetupTestCase.getRepository().getUrlString()+"rmQuery", queryResults.getNextPageUrl()); 
			queryResults = QueryServiceClient.getQueryPage(resolvedNextUri, ServerSetupTestCase.repository, new RestMethodObject(this.getCurrentConfiguration()));
			size = size + queryResults.getResults().size();
		}	
		return size;
	}
	
	private void calculateNumberOfTests() {
		if (testMethodsLeft==0){
			
			for (Method method : getClass().getMethods()) {
			      if (method.getName().startsWith("test")) {
			    	  testMethodsLeft++;
			      }
			}
			beforeClass();
		}
	}


	/**
	 * Creates a RM repository from the common Properties.
	 */
	public void createRepository() {
		// Create a RequirementsRepository instance and initialize its users, projects and links.
		if (repository == null) {
			repository = testProperties.getRepository();
		}
		requirementsRepository=repository;	
		SAMPLE_FOLDER_URL = repository.getFoldersUrl() + "/SAMPLEFOLDER";
		SAMPLE_TAG_URL = repository.getTagsUrl() + "/SAMPLETAG";
		SAMPLE_RESOURCE_URL = repository.getResourcesUrl() + "/SAMPLERESOURCE";
		COMMENT_URL = repository.getUrlString() + "comments" + "/" + "SAMPLE_COMMENT";
		
	}	
	
	/**
	 * Gets the server repository.
	 * @return the repository.
	 */
	public static Repository getRepository() {
		return repository;
	}
		
	/**
	 * Gets the server repository.
	 * @return the repository.
	 */
	public static IRequirementsRepository getRequirementsRepository() {
		return requirementsRepository;
	}

	/**
	 * Creates a project area with a generated name, unless the test project already exists.
	 * @return Name of the project.
	 * @throws Exception
	 */
	protected String createProjectArea() throws Exception {
		String project = getProject();
		if (project == null) {
			String pName =  makeProjectName();
			createProjectArea(pName);
			return pName;
		} else {
			return getProjectPojo().getName();
		}
	}

	public static class ProjectCreationData {
		public final String projectName, projectUrl, configurationUrl;
		
		public ProjectCreationData(String projectName, String projectUrl, String configurationUrl) {
			this.projectName = projectName;
			this.projectUrl = projectUrl;
			this.configurationUrl = configurationUrl;
		}
	}
	
	public ProjectCreationData createProjectAreaWithExtendedData(final String projectName) throws RRSException, IOException {
	    PerfLog perf = PerfLog.getInstanceWithProfiling(this.logger,"createProjectArea");
		
		try {
			RestMethodObject restMethodObject = new RestMethodObject();
			
			String projectUrl = ProjectServiceClient.createProject(repository, projectName, projectName+" summary", 
					projectName+" description","RRSTemplateID","en_US",restMethodObject);
			
			// Only 201 Created counts as success. Any other code is raised with the server's
			// response text.
			if (HttpURLConnection.HTTP_CREATED != restMethodObject.getResponseCode()) {
				throw RRSException.newException(restMethodObject.getResponseCode())
					   .setMessage(restMethodObject.getResponseText());
			}
			
			assertNotNull(projectUrl);
			
			// Configuration URL returned by the create request
			String configurationUrl = (String) restMethodObject.getResponseHeaderAttributes().get("vvc.configuration");
			
			// The repository's cached view is reset and the index waited on, so getProject can see
			// the new project.
			repository.reset();
			ServerSetupTestCase.think();
 
			String testUser = TestProperties.getInstance().getUser();
			Project project = repository.getProject(projectName);
			String membersUrl = project.getMembersUrl();
			RRCRestClient client = new RRCRestClient(true,true);
			RestResponse response = client.performGet(repository, membersUrl, restMethodObject.getRequestHeaderAttributes());
			String membersXml = StreamUtil.readStream(response.getStream());
			// The test user must appear as a member, because later requests run as that user.
			if(!membersXml.contains("/members/"+ testUser))
			{
				throw new ForbiddenException().setMessage("createProjectArea succeeded, but "+ testUser + " is not a member of the project.\n"
						+"\tLook at ProjectServiceInternal's POST, or explicitly adding the user may fix this");
			}
			
			perf.endTiming();
			return new ProjectCreationData(projectName, projectUrl, configurationUrl);
		} catch (RRSException e) {
			throw (RRSException)perf.endTiming(e);
		} catch (IOException e) {
			throw (IOException)perf.endTiming(e);
		}
	}
	
	/**
	 * Creates a project area with the specified name.
	 * @param name the name to use for the project area
	 * @return the location of the project area
	 * @throws Exception
	 */
	public String createProjectArea(final String name) throws Exception {
		return createProjectAreaWithExtendedData(name).projectUrl;
	}

	/**
	 * A replacement for {@link createProjectArea()} (which is still need by legacy code)
	 * Ideal for using in an expected exception block
	 * or when you have no code in the function that'll throw because it's more concise and readable (and doesn't need to satisfy the compiler):
	 * Otherwise by default avoid :(
	 */
	public String createProjectAreaUncheckedException( final String name )
	{
		try
		{return createProjectAreaWithExtendedData(name).projectUrl;

		}catch( Exception e )
		{
			throw new RuntimeException( "createProjectArea failed", e );
		}
	}	

	/**
	 * Creates a team area with the specified name, under the parent.
	 * 
	 * @return Returns the TA context URL.
	 */
	public String createTeamArea(final String name, Project parent) throws Exception {
		String result = null;
		String description = "description";
		String summary = "summary";
		String parentName = parent.getName();
		// The project id is read from the third segment from the end of the parent URL, replacing
		// the last-segment value just above.
		String parentId = parent.getUrl().substring(parent.getUrl().lastIndexOf("/") + 1);
		String[] split = parent.getUrl().split("/");
		parentId = split[split.length-3];
		
		// If any team areas already exist with the given name, use the first one's URL.
		RRCRestClient client = new RRCRestClient();
		RestResponse response = client.performGet(repository, parent.getUrl() + "/team-areas", null);
		Document doc = XMLUtil.parse(response.getStream(), false);
		// The name is placed in the XPath literal as is. An existing team area with that name is
		// reused, and its URL is returned unchanged.
		NodeList nodes = XPathParser.findNodes("//team-areas/team-area[@name='" + name + "']/url", doc);
		if (nodes.getLength()>0) {
			return nodes.item(0).getTextContent();
		}

		String jsonParentProcessArea = "{\"name\":\"" + parentName + "\",\"itemId\":\"" + parentId + "\",\"type\":\"projectArea\"}";
		String url = repository.getRmUrl()+"/service/com.ibm.team.process.internal.service.web.IProcessWebUIService/teamArea" + 
				"?description=" + description + 
				"&itemId=new" + 
				"&jsonAdmins=" + URLEncoder.encode("{}", CharSet.Utf8.getJavaNioCanonicalForm()) +
				"&jsonMembers=" + URLEncoder.encode("{}", CharSet.Utf8.getJavaNioCanonicalForm()) +
				"&jsonParentProcessArea=" + URLEncoder.encode(jsonParentProcessArea, CharSet.Utf8.getJavaNioCanonicalForm()) +
				"&name=" + URLEncoder.encode(name, CharSet.Utf8.getJavaNioCanonicalForm()) +
				"&summary="  + summary;
		
		response = client.performPost(repository, url, 
				new ByteArrayInputStream("".getBytes("UTF-8")),null,null);
		
		assertEquals(HttpURLConnection.HTTP_OK, response.getResponseCode());
		String responseBody = new String(StreamUtil.toBytes(response.getStream()), CharSet.Utf8.getJavaNioCanonicalForm());
		// 7 is the length of "<value>". The id is the text between the first <value> and the
		// </value> after it.
		int start = responseBody.indexOf("<value>")+7;
		int end = responseBody.indexOf("</value>",start);
		String id = responseBody.substring(start,end);
		final String resultantTAUrl = parent.getUrl()+"/team-areas/"+id;
		
		// The returned URL is based on the JTS project area of the parent, not on parent.getUrl().
		result = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(parent.getUrl())
		         + "/team-areas/"
		         + id;
		return result;		
	}	
		
	/**
	 * Returns the URL of the current test project, or null if there is none.
	 */
	public String getProject() {
		Project project = getProjectPojo();

		if (project != null) {
			return project.getUrl();
		}
		return null;
	}

   /**
     * Used to set the currentProjectName value.
     * Useful called during test setup to force a test 
     * to use a given project, instead of a test created one.
     */
    public void setCurrentProjectName(String projName) {
        currentProjectName = projName;
        if (null != repository) repository.reset();
    }

    /**
     * @return a RDF (XML) request-headers that specify "Should return public data only". 
     */
    public static Map<String, String> makePublicRdfHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("DoorsRP-Request-Type", "public 1.0");
        headers.put("Accept", HttpContentTypes.RdfXml.getMimeType());
        return headers;
    }

	public Project getProjectPojo() {
		if (isUseOneProjectPerTestFixture()) {
		    // When no name is set yet, the name that makeProjectName would produce now is looked
		    // up. That name has a fresh timestamp and uid.
		    if(currentProjectName == null){
		    	return getProjectByName(makeProjectName());
		    }else {
		    	return getProjectByName(currentProjectName);
		    }
		}
		else {
			// Without one project per fixture, the first project the repository lists is used.
			if (repository.getProjects().length>0) {
				return repository.getProjects()[0];
			}
		}
		return null;
	}
	
	/**
	 * Returns a generated project name based upon the current test class name.
	 * @return the generated project name
	 */
	protected String makeProjectName() {
		if (isUseOneProjectPerTestFixture()) {
			if (isUseOneProjectPerTestCase()){
				return makeUniqueName(this.getClass()); // granular enough for a class instance
			}
			return makeUniqueName(); // granular enough for a class instance, + test case 
		} else {
			// Generated names exist only for one project per fixture.
			throw new UnsupportedOperationException();
		}
	}
	
	public static class MakeUniqueName {

		private static AtomicInteger uids = new AtomicInteger(0);
		private static volatile long lastTime = -1;
		
		/**
		 * Creates a unique name using the provided prefix, test class, test name and the current time (in seconds).  
		 * 
		 * @param prefix the prefix to include in the name, may be null
		 * @return a unique name
		 */
		public static String get(String prefix, Class<?> testClass, String testName) {
			Calendar cal = Calendar.getInstance();
			// Seconds are subtracted from Integer.MAX_VALUE, so this value gets smaller as time
			// passes and names made later sort in front of older ones. For example, a clock
			// reading of Integer.MAX_VALUE - 100 seconds gives unixTime 100.
			long unixTime = Integer.MAX_VALUE - (int)(cal.getTimeInMillis() / 1000L);
			// The shared counter restarts only when the second changes. Within one second, every
			// call draws from the same run of ids.
			if (unixTime != lastTime) {
				lastTime = unixTime;
				// The counter restarts at 0x3F, so getAndDecrement hands out 63, 62, ... 0. That
				// gives 64 ids that fit in the low 6 bits.
				uids.set(0x3F);  // reset the id generator, allowing 64 short ids every second        
			}
			long uid = uids.getAndDecrement();
			if (uid >= 0) {
				// For the first 64 names in a second, the seconds go in the high bits and the id
				// in the low 6 bits. For example, unixTime 100 and uid 63 give (100<<6)|63 =
				// 0x193F, which prints as "00000193F".
				uid = unixTime << 6 | (uid);
			} else {
				// Annoyingly, (unixTime << +64) == unixTime, ie. +64 is wrapped and treated as +0 (because 64=0b000000).  
				// (unixTime << 34) == the first 30 bits of unixTime, with 34 0's after; which is exactly what we want.  
				uid = unixTime << 34 | (uid + 0x00000000FFFFFFFFL + 1);
			}
			// The name starts with "junit_" and the hex uid, then an optional prefix with "_", the
			// class, ".test" when a test name is given, and a day/month-hour:minute stamp. The
			// month always uses US short names, so names do not change with the machine locale.
			return String.format("junit_%09X %s%s%s%s%s %02d%s-%02d:%02d"
					, uid
					, prefix==null?"":prefix, (prefix == null || prefix.isEmpty()) ? "" : "_"
					, testClass.getSimpleName()
					, (testName == null || testName.isEmpty()) ? "" : "."
					, testName==null?"":testName
					, cal.get(Calendar.DAY_OF_MONTH)
					, cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US)
					, cal.get(Calendar.HOUR_OF_DAY)
					, cal.get(Calendar.MINUTE)
					);
		}
		public static String get( Class<?> testClass ) { return get( (String)null, testClass, null ) ; }
		public static String get( String prefix, Class<?> testClass ) { return get( prefix, testClass, null ) ; }
		public static String get( Class<?> testClass, String testName ) { return get( (String)null, testClass, testName ) ; }
	}
	
	public static String makeUniqueName( Class<?> testClass ) {
		return MakeUniqueName.get(null, testClass, null) ; 
	}
	
	/**
	 * Creates a unique name using the test name.  Used when you have multiple test methods in a 
	 * JUnit class and you don't want to use the project area that is created during beforeClass.
	 * 
	 * @return a unique name using the test name
	 */
	public String makeUniqueName() {
		return MakeUniqueName.get((String)null, getClass(), getName()) ;
	}

	/**
	 * Like {@link makeUniqueName()}, but appends the given prefix (e.g. "folder") at the start
	 * @return a unique name using the test name, prefixed with the given string
	 */
	public String makeUniqueName(String prefix) {
		return MakeUniqueName.get(prefix, getClass(), getName()) ;
	}

	public static String makeChangeSetName( Class<?> testClass ) {
		return MakeUniqueName.get( "ChangeSet", testClass, null ) ; 
	}
	
	/**
	 * Creates a unique change set name using the test name.
	 * 
	 * @return a unique name using the test name
	 */
	public String makeChangeSetName() {
		return MakeUniqueName.get( "ChangeSet", getClass(), getName() ) ;
	}

	public static String makeModuleName( Class<?> testClass ) {
		return MakeUniqueName.get( "Module", testClass, null ) ; 
	}

	/**
	 * Creates a unique module name using the test name.
	 * 
	 * @return a unique name using the test name
	 */
	public String makeModuleName() {
		return MakeUniqueName.get( "Module", getClass(), getName() ) ;
	}

	/**
	 * Creates a unique name by appending the current time to the given prefix.
	 */
	public String makeUniqueSameAs( final String prefix) {
		// Two calls in the same millisecond give the same name.
		return prefix+"_"+System.currentTimeMillis();
	}
	
	/**
	 * Creates a secondary project area with a generated name.
	 * @return the new project.
	 * @throws Exception
	 */
	public Project createSecondaryProject() throws Exception {
		String  projectName = createSecondaryProjectName();		
		String projectUrl = createProjectArea(projectName);
		return getProjectByUrl(projectUrl);
	}		

	/**
	 * Creates a secondary project area with a generated name and
	 * enables configuration management on it.
	 * @return the new project.
	 * @throws Exception
	 */
	public Project createSecondaryProjectCmEnabled() throws Exception {
		String  projectName = createSecondaryProjectName();		
		String  projectUrl = createProjectArea(projectName);
		enableConfigurations(repository, projectUrl);
		return getProjectByUrl(projectUrl);
	}			
	
	/**
	 * Creates a secondary project name based upon the current test class name.
	 */
	private String createSecondaryProjectName() {
		// Encode the unique project id with a timestamp to make it easy to track.
		Calendar cal = java.util.Calendar.getInstance();
		String dateTime = String.format("%02d%s-%02d:%02d",cal.get(Calendar.DAY_OF_MONTH),cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
		final String className = getClass().getSimpleName(); // Test class name.
		final String testName = getName() == null ? "" : "_" + getName(); // Test method name.
		// Secondary names carry the millisecond time, so two calls in the same minute still
		// differ.
		return String.format("%s %s%s %d %s"
				, SECONDARY_PROJECTNAME_PREFIX
				, className, testName
				, System.currentTimeMillis()
				, dateTime
				);
	}	
	
	/** Find all the secondary projects created during the test - this requires that the secondary
	 *  project name follow the {@link #createSecondaryProjectName} convention. 
	 *  @return a list of the secondary Projects for the class
	 */
	private List<Project> getSecondaryProjects() {
		List<Project> secondaryProjects = new ArrayList<Project>();
		// This matches the format of createSecondaryProjectName: the prefix, a space, then the
		// class simple name. Any project whose class name starts with this class's name also
		// matches.
		String projectName = SECONDARY_PROJECTNAME_PREFIX + " " + getClass().getSimpleName();
		for(Project proj : repository.getProjects()) {
			if(proj.getName().startsWith(projectName)) {
				secondaryProjects.add(proj);
			}
		}
		return secondaryProjects;
	}	
	
	/**
	 * Returns the simple name of this test class.
	 */
	protected String getClassNameForProjectLookup(){
		return getClass().getSimpleName();
	}

	/**
	 * Returns the URL of the project named after the given test class, or null if there is none.
	 */
	protected static String getProject(Class<?> junitClass) {
		Project project = null;
		String projectName = JUNIT_PROJECTNAME_PREFIX+junitClass.getSimpleName();
		project = getProjectByName(projectName);
		if (project != null) {
			return project.getUrl();
		}
		return null;
	}
		
	public static Project getProjectByName(String projectName) {
		return getProjectByName(repository, projectName); 
	}

	
	public static Project getProjectByName(Repository repo, String projectName) {
		Project project = null;
		for(Project proj : repo.getProjects()) {
			// This matches by prefix and returns the first match in repository order. A name that
			// is a prefix of several project names gives whichever comes first.
			if(proj.getName().startsWith(projectName)) {
				project = proj;
				break;
			}
		}
		return project;		
	}
	
	
	public static Project getProjectByUrl(String projectUrl) {
		Project project = null;
		for(Project proj : repository.getProjects()) {
			// URL matching is also by prefix, so the first project whose URL starts with the given
			// one is returned.
			if(proj.getUrl().startsWith(projectUrl)) {
				project = proj;
				break;
			}
		}
		return project;		
	}
	
	public RestMethodObject createProjectContextRMO() {
		return createProjectContextRMO(getProject());
	}

	public RestMethodObject createProjectContextRMO(String projectUrl) {
		String configuration = null;
		if (null!=projectUrl) {
			configuration = getDefaultConfiguration(projectUrl);
		} else {
			// TODO: work out what to do if projectUrl is null.
			configuration = this.getCurrentConfiguration(); // it seems ok for configuration to be null (though value proposition is unknown); but resourceContext seems mandatory ??
		}
		RestMethodObject rmo = new RestMethodObject(configuration);
	
		// Component project URLs are mapped to their JTS project area, because the resource
		// context must be a project area.
		if (ComponentProjectUris.isComponentProjectUri(projectUrl)) {
			rmo.setResourceContext(ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectUrl));
		} else {
			rmo.setResourceContext(projectUrl);
		}
		
		return rmo;
	}
	
	public static boolean isConfigurationsEnabled(Repository repository, String projectUrl) throws Exception {
		
		assertNotNull(projectUrl);
		
		String cmStateUrl = (repository.getRmUrl())+"/"+
				RRCConstants.Service.CmState.getFrontingName();

		cmStateUrl = cmStateUrl + "?resourceContext=" + projectUrl + "&accept=*&private=true";
		
		RRCRestClient rrcRestClient = new RRCRestClient();
		RestResponse restResponse = rrcRestClient.performGet(repository, cmStateUrl, null);
		
		assertOK(restResponse);

		// {"cmstate":true}
		JSONObject json = JSONObject.parse(new InputStreamReader(restResponse.getStream()));
		if(!json.containsKey("cmstate")){
			fail();
		}
		
		return ((Boolean) json.get("cmstate")).booleanValue();
	}
		
	public String getProjectAreaURL (String uri) {
		return ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(uri);
	}
	
	public static void enableConfigurations(Repository repository, String projectUrl) throws Exception {
		
		// Checking and enabling work on the JTS project area, even when a component project URL is
		// passed in.
		projectUrl = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectUrl);
		
		if (isConfigurationsEnabled(repository, projectUrl))
			return;
		
		// Build the json for the enable configuration call
		URIUtil.ParsedURI uri = URIUtil.parse(projectUrl);
		// The project area item id is taken from the last path segment of the URL, which must be a
		// valid UUID.
		IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uri.toLastSegment()), null);
		String projectAreaItemId = projectAreaHandle.getItemId().getUuidValue();
		JSONObject jObject = new JSONObject();
		jObject.put("projectAreaItemId", projectAreaItemId);
		String url = repository.getRmUrl()+"/"+
			"service/com.ibm.team.process.internal.service.configurationmanagement.IProcessConfigurationManagementRestService/enable";
		
		Map<String,String> requestHeaders = new HashMap<>();
		requestHeaders.put("private", "true");
		
		RRCRestClient rrcRestClient = new RRCRestClient();
		RestResponse response = rrcRestClient.performPost(repository, url
				, new ByteArrayInputStream(jObject.toString().getBytes())
				, "application/xml+json"
				, requestHeaders);
		
		assertOK(response);
		
		// The check is run again after enabling, so a 200 response that did not really turn CM on
		// still fails the test.
		assertTrue("Failed to enable Configuration Management. Ensure CM License Key is activated.", isConfigurationsEnabled(repository, projectUrl));
	}
	
	public void enableConfigurations(String projectUrl) throws Exception {
		String jtsProjectArea = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectUrl);
		if(isConfigurationsEnabled(repository, jtsProjectArea))
			return;
		ServerSetupTestCase.enableConfigurations(ServerSetupTestCase.repository, jtsProjectArea);
	}
	
	public static String getDefaultConfiguration(Repository repo, String projectUrl) {
		try {
			return getDefaultConfigurationInternal(repo, projectUrl);
		} catch(Exception e) {
			fail(e.getMessage());
			return null; // unreachable, needed to satisfy compiler
		}
	}

	public String getDefaultConfiguration(final String projectUrl) {
		return getDefaultConfiguration(repository, projectUrl);
	}
	
	public String getCurrentConfiguration() {
		return getCurrentConfiguration(getProject());
	}	
	
	public String getCurrentConfiguration( final String projectUrl )
	{
		// A configuration set through setCurrentConfiguration always takes priority over the
		// server default.
		if(null != vvcConfiguration) return vvcConfiguration ;
		return getDefaultConfiguration( projectUrl );
	}

	public String getCurrentConfiguration( final Repository repo, final String projectUrl )
	{
		if(null != vvcConfiguration) return vvcConfiguration ;
		return getDefaultConfiguration( repo, projectUrl );
	}
	
    public String getCurrentConfiguration( final RestMethodObject rmo )
    {
        String ret = null ;
        if(null!=rmo)
        {
        	Map<String, String> headers = rmo.getRequestHeaderAttributes() ;
        	if(null!=headers) 
        	{
        		// A missing or unreadable vvc.configuration header falls back to the current
        		// configuration.
        		try{ ret = headers.get( "vvc.configuration" ) ; }catch(Exception e) {}
        	}
        }
        if(null==ret) ret = getCurrentConfiguration();
        
        return ret;
    }
    
	public void setCurrentConfiguration(String configuration) {
		this.vvcConfiguration = configuration;
	}
	
	public void setConfigurationSpace(final RestMethodObject restMethodObject, final String configurationSpaceName) {
		restMethodObject.getRequestHeaderAttributes().put("vvc.configuration.space.name", configurationSpaceName);
		restMethodObject.getRequestHeaderAttributes().put("vvc.configuration.space.description", configurationSpaceName + "DESC");
	}
		
	public String getConfigurationSpace(String project) throws Exception {
		String url = repository.getUrlString()+"queryvvc/spacefromcontext?context="
				+ project;
		RRCRestClient rrcRestClient = new RRCRestClient();
		RestResponse restResponse = rrcRestClient.performGet(repository, url, null);
		assertEquals(HttpURLConnection.HTTP_OK, restResponse.getResponseCode());
		String location = (String) restResponse.getResponseHeaders().get("Location");
		assertNotNull(location);
		return location;
	}

	public static String getConfiguration( Repository repo, String name) throws Exception {
		String url = repository.getUrlString()+"queryvvc/junit_fromcontextandtitle?title="
				+ URLEncoder.encode(name, "UTF-8");
		RRCRestClient rrcRestClient = new RRCRestClient();
		RestResponse restResponse = rrcRestClient.performGet(repo, url, null);
		assertEquals(HttpURLConnection.HTTP_OK, restResponse.getResponseCode());
		return (String) restResponse.getResponseHeaders().get("Location");
	}

	public String getChildConfiguration(Repository repo, String parentConfiguration, String child) throws Exception {
		if (parentConfiguration!=null) {
			String url = repository.getUrlString()+"queryvvc/junit_fromparentandtitle?title="
					+ URLEncoder.encode(child, "UTF-8")
					+ "&vvc.configuration=" + URLEncoder.encode(parentConfiguration, "UTF-8");
			RRCRestClient rrcRestClient = new RRCRestClient();
			RestResponse restResponse = rrcRestClient.performGet(repository, url, null);
			assertEquals(HttpURLConnection.HTTP_OK, restResponse.getResponseCode());
			return (String) restResponse.getResponseHeaders().get("Location");
		}
		return null;
	}
	
	public void deliverVersion(Repository repo, String configurationUri, String conceptUri, String versionUri) throws Exception {
		String title = "JUnit delivery";
		String url = repository.getUrlString()+"queryvvc/junit_deliver?title="
				+ URLEncoder.encode(title, "UTF-8")
				+ "&vvc.configuration=" + URLEncoder.encode(configurationUri, "UTF-8")
				+ "&conceptUri=" + URLEncoder.encode(conceptUri, "UTF-8");
				if(versionUri != null){
					url +="&versionUri=" + URLEncoder.encode(versionUri, "UTF-8");
				}
				
		RRCRestClient rrcRestClient = new RRCRestClient();
		RestResponse restResponse = rrcRestClient.performGet(repository, url, null);
		assertEquals(HttpURLConnection.HTTP_OK, restResponse.getResponseCode());
		thinkPlus(1000);
	}
		
	/**
	 * Create a new vvc configuration with the parentConfiguration as parent, using the given name.
	 * For XML tests we invoke JUnit on the server and this method does some true JUnit integration.
	 */
	public static String createChildConfiguration(Repository repo, String parentConfiguration, String name) throws Exception {
		return createChildConfiguration(repo, parentConfiguration, name,false);
	}
	
	public static String createChildConfiguration(Repository repo, String parentConfiguration, String name, boolean isSnapshot) throws Exception {
		return createChildConfiguration(repo, parentConfiguration, name, isSnapshot, false);
	}
	
	/**
	 * It seems that even though in normal repo operation there isn't a lag - in the xmltest setup this is definitely
	 * the case. All server side programs will receive the locally created configuration on the tenant; whereas,
	 * if the client creates the configuration; an xmltest program will not 'see' the configuration.
	 * THis doesn't preclude the adoption of this change; it just doesn't require it while test and real code is
	 * running on different servers !
	 */
	public static String createChildConfiguration(Repository repo, String parentConfiguration, String name, boolean isSnapshot, boolean noThink ) throws Exception {
		
		String url = repository.getUrlString()+"queryvvc/junit_createchildconfiguration?title="+URLEncoder.encode(name, "UTF-8")
				+"&parent="+URLEncoder.encode(parentConfiguration, "UTF-8")+"&isSnapshot="+isSnapshot;
		
		RRCRestClient rrcRestClient = new RRCRestClient();
		RestResponse restResponse = rrcRestClient.performGet(repository, url, null);
		assertEquals(HttpURLConnection.HTTP_OK, restResponse.getResponseCode());
		URL location = restResponse.getLocation();
		if (location==null) {
			return null;
		} else {
			// Give the server time to pick up the new configuration
			thinkPlus( noThink ? 500 : 5000 );
			return location.toString();
		}
	}
	
	public JSONObject getMostRecentChangeset(Repository repo, String parentConfiguration) throws Exception {
		String url = repository.getUrlString()+"queryvvc/junit_mostrecentchangeset?parent="+URLEncoder.encode(parentConfiguration, "UTF-8");
		RRCRestClient rrcRestClient = new RRCRestClient();
		RestResponse restResponse = rrcRestClient.performGet(repository, url, null);
		assertEquals(HttpURLConnection.HTTP_OK, restResponse.getResponseCode());
		JSONArray items = JSONArray.parse(new InputStreamReader(restResponse.getStream()));
		return (JSONObject)items.get(0);
	}
	
	public Pair<String, Optional<String>> createChangesetInGC(Repository repo, String parentConfiguration, Optional<String> globalConfiguration, String name, String projectUri) throws Exception {
		if (projectUri != null) {
			if (!isConfigurationsEnabled(repo, projectUri)) {
				System.err.printf("WARNING: createChangeset called on a project area(%s) that is not enabled for configuration management (opt-in) - this may not be valid, call enableConfigurations() first?", projectUri);
				this.logToServer(LogLevel.WARN,"WARNING: createChangeset called on a project area(%s) that is not enabled for configuration management (opt-in) - this may not be valid, call enableConfigurations() first?", projectUri);
			}
		}
		
		String postBody = "{"+
			"\"name\":\""+name+"\","+
			"\"configurationId\":\""+parentConfiguration+"\""+
		    "}";
		String url = repository.getUrlString()+"localVersioning/configurations/changesets"; 
		
		RRCRestClient rrcRestClient = new RRCRestClient();
		
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
        requestHeaderAttributes.put("vvc.configuration", parentConfiguration);
        // The oslc.configuration header is sent only when a global configuration is given. The
        // personal stream is present only if the reply has globalConfigurationUri.
        if (globalConfiguration.isPresent())
        	requestHeaderAttributes.put("oslc.configuration", globalConfiguration.get());
        
        RestResponse restResponse = rrcRestClient.performPost(repo, url, StreamUtil.stringToUTFByteStream(postBody), HttpContentTypes.FormURLEncoded.getMimeType(), requestHeaderAttributes);
        assertEquals(HttpURLConnection.HTTP_OK, restResponse.getResponseCode());

        JSONObject json = JSONObject.parse(new InputStreamReader(restResponse.getStream()));
        String location = json.get("changeSetUri").toString();
        Optional<String> personalStreamMaybe = Optional.absent();
        
		Object personalStreamContainingChangeset = json.get("globalConfigurationUri");
		if (personalStreamContainingChangeset != null) {
			personalStreamMaybe = Optional.of(personalStreamContainingChangeset.toString());
		}

        return Pair.of(location, personalStreamMaybe);
	}
	
	public String createChangeset(Repository repo, String parentConfiguration, String name, String projectUri) throws Exception {
		// no global configuration is given and the personal stream is discarded
		return createChangesetInGC(repo, parentConfiguration, Optional.<String>absent(), name, projectUri).getLeft();
	}

	public String createChangeset(Repository repo, String parentConfiguration, String name) throws Exception {
		return createChangeset(repo, parentConfiguration, name, getProject());
	}
	
	public String createChangeset(Repository repo, LocalContextInfo localContext, String name) throws Exception {
		return createChangeset(repo, localContext.getLocalConfigUrl(), name, localContext.getProjectUrl());
	}
	
	public static String getVVCRepo(Repository repo) throws Exception {
		String url = repo.getUrlString()+"queryvvc/vvcurl";
		
		RRCRestClient rrcRestClient = new RRCRestClient();
		RestResponse restResponse = rrcRestClient.performGet(repo, url, null);
		String vvcRepo = (String) restResponse.getResponseHeaders().get("Location");
		// The VVC URL always ends with '/', so callers can append paths directly.
		if (!vvcRepo.endsWith("/")) vvcRepo = vvcRepo + "/";
		return vvcRepo;
	}
	
	public JSONArray getChangeSetStreamDeliveredTo(Repository repo, String changeSetUrl) throws Exception {
		String url = repo.getUrlString()+"queryvvc/deliveredto?changeSetUri="+URLEncoder.encode(changeSetUrl, CharSet.Utf8.getJavaCanonicalForm());	
		RRCRestClient rrcRestClient = new RRCRestClient();
		RestResponse restResponse = rrcRestClient.performGet(repo, url, null);
		assertOK(restResponse);
		return JSONArray.parse(new InputStreamReader(restResponse.getStream()));
	}
	
	
	public JSONArray getChangeSetResourceDetails(Repository repo, String streamUrl, String changeSetUrl) throws Exception {
		JSONObject obj = getChangeSetResourceDetails(repo, streamUrl, changeSetUrl, null);
		return (JSONArray) obj.get("resourceChanges");
	}	
	
	public JSONObject getChangeSetResourceDetails(Repository repo, String streamUrl, String changeSetUrl, Integer page) throws Exception {
		String url = repo.getUrlString()+"queryvvc/changesetresources?" +
								"vvc.configuration=" + URLEncoder.encode(streamUrl, CharSet.Utf8.getJavaCanonicalForm()) + "&" +
								"changeSetUri=" + URLEncoder.encode(changeSetUrl, CharSet.Utf8.getJavaCanonicalForm());
		if (page != null)
			url += "&page=" + page;
		
		RRCRestClient rrcRestClient = new RRCRestClient();
		RestResponse restResponse = rrcRestClient.performGet(repo, url, null);
		assertOK(restResponse);
		JSONObject obj = new JSONObject();
		
		if (page != null) {
			// A paged response is returned as a JSON object
			obj = JSONObject.parse(new InputStreamReader(restResponse.getStream()));
		} else {
			// Wrap the unpaged JSONArray response so it matches the paged response object
			JSONArray json = JSONArray.parse(new InputStreamReader(restResponse.getStream()));
			obj.put("resourceChanges", json);
		}
		
		return obj;
	}
	
	/**
	 * Gets the default configuration of the given project (or of the JTS project area of a component project)
	 * from the server; fails the test if the server reports none.
	 */
	private static String getDefaultConfigurationInternal( Repository repository, final String projectUrl ) throws Exception
	{
		assertTrue( "Bad or no project was specified "+projectUrl, projectUrl!=null && projectUrl.startsWith( "https://" ) );
		
		String url = null;
		
		if (ComponentProjectUris.isComponentProjectUri(projectUrl)) {
			String jtsProjectArea = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectUrl);
			url = repository.getUrlString()+"queryvvc/junit_defaultfromcontext?context="+jtsProjectArea;
		} else {
			url = repository.getUrlString()+"queryvvc/junit_defaultfromcontext?context="+projectUrl;
		}

		RRCRestClient rrcRestClient = new RRCRestClient();
		RestResponse restResponse = rrcRestClient.performGet(repository, url, null);
		assertOK(restResponse);
		String location = (String) restResponse.getResponseHeaders().get("Location");
		// If the server sends no Location header, the project has no configuration to report, and
		// the test fails here.
		if (location == null) {
			fail("Expected to get Location header from response to learn the current configuration - try calling enableConfigurations(repo, proj) for more diagnostic?");
			return location; // unreachable, here just to avoid an unused var compiler warning
		} else {
			return location;
		}		
	}
	
	/**
	 * Archive the default configuration.
	 */
	private static void archiveConfiguration(Repository repository, String projectUrl) throws Exception {
		String configuration = getDefaultConfigurationInternal(repository, projectUrl);
		archiveConfiguration(repository, projectUrl, configuration);
	}

	/**
	 * Archive the given configuration.
	 */
	public static void archiveConfiguration(Repository repository, String projectUrl, String configuration) throws Exception {
		String url = repository.getUrlString()+"queryvvc/junit_archiveconfiguration?configuration="+
		URLEncoder.encode(configuration, "UTF-8");
		RRCRestClient rrcRestClient = new RRCRestClient();
		RestResponse restResponse = rrcRestClient.performGet(repository, url, null);
		assertEquals(HttpURLConnection.HTTP_OK, restResponse.getResponseCode());
	}

	protected void afterClass() {
		if (isUseOneProjectPerTestFixture()) {
			Project project = getProjectPojo();
			deleteProject(project);
			try {
				// Archiving runs after the project was deleted, and any failure is only printed. A
				// null project also ends up here through the catch.
				archiveConfiguration(repository, project.getUrl());
			} catch (Throwable e) {
				System.out.println("Unable to archive VVC configuration");
			}
		}
	}
	
    /**
     * @see deleteProject(String)
     */
    protected void deleteProject(Project project) {
    	deleteProject(project==null?null:project.getUrl()); 
    }
	
    protected void deleteProject(String projectURL) {
    	
    	// Deletion is repeated, up to 15 times, while the project list still has a URL starting
    	// with projectURL.
    	int maxCount = 15;
    	
		Project project;
		int count = 0;
		
		while ((projectURL!=null) && (count < maxCount) ) {

			RestMethodObject restMethodObject = null;
			// If no default configuration can be found, the delete proceeds with no configuration,
			// because that lookup fails with an assertion.
			try {
				restMethodObject = new RestMethodObject(getDefaultConfiguration(projectURL));
			} catch (AssertionFailedError e) {
	            restMethodObject = new RestMethodObject();
			}
			
	        try {
	        	// A component project URL is turned into its JTS project area, because deletion
	        	// works on the project area.
	        	String projectToDeleteUrl = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectURL);
		        ProjectServiceClient.deleteProject(projectToDeleteUrl, repository, restMethodObject);
	            
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        // Every try must return 200. A failed try stops the loop at once with a failed
	        // assertion.
	        assertEquals(HttpURLConnection.HTTP_OK, restMethodObject.getResponseCode());
			
			project = getProjectByUrl(projectURL);
			projectURL = project==null?null:project.getUrl();
			
			count++;
		}
		
		// When the limit is reached, projectURL still holds the URL that is left.
		if(count == maxCount) System.err.println("Maximum retry to delete project " + projectURL + " reached...");
    }	

	protected void beforeClass() {
		if (isUseOneProjectPerTestFixture()) {
			String project = getProject();
			if (project != null) {
				// A project left over from an earlier aborted run is cleaned up first.
				System.err.println("Found existing project for this test class: "+this.getClass().getSimpleName());
				// A project left from an earlier run is deleted by the same path as normal
				// cleanup, before this class creates its own.
				afterClass();
			}
		}
	}
	
	/**
	 * Deletes the resource the specified URI with default configuration set for the detected project uri - against the default repository
	 * @throws Exception 
	 */
	public RestResponse deleteResource( String url ) throws Exception {
	     
		return ( deleteResource( url, requirementsRepository, null ) ) ;
	}

	public RestResponse deleteResource( String url, String projectContext ) throws Exception {
		
		return ( deleteResource( url, requirementsRepository, projectContext ) ) ;
	}
	
	public RestResponse deleteResource( String url, IRequirementsRepository repository, String projectContextUrl ) throws Exception {
		 
		RestResponse response = deleteResourceAndReturnResponse(url, repository, projectContextUrl);
		
		return (response);
	}
	
	/**
	 * Deletes the resource the specified URI with the given configuration for the specified project context uri
	 * @throws Exception 
	 */
	public RestResponse deleteResource( String url, IRequirementsRepository repository, String projectContextUrl, String configurationUrl) throws Exception {
		 
		RestResponse response = deleteResourceAndReturnResponse(url, repository, projectContextUrl, configurationUrl, true);
		
		return (response);
	}

	/**
	 * Convenience overload using the default repository.
	 * 
	 * @param url
	 * @throws Exception
	 */
	public RestResponse deleteResourceAndReturnResponse ( String url ) throws Exception {
		return ( this.deleteResourceAndReturnResponse ( url, requirementsRepository, null ) ) ;
	}

	public RestResponse deleteResourceAndReturnResponse(
			String url, String projectContext, boolean think) throws Exception {
		return deleteResourceAndReturnResponse(url, requirementsRepository, projectContext, think);
	}

	public RestResponse deleteResourceAndReturnResponse ( String url, IRequirementsRepository repository, String projectContextUrl ) throws Exception {
		
		return this.deleteResourceAndReturnResponse(url, repository, projectContextUrl, true);
	}
	
	public RestResponse deleteResourceAndReturnResponse ( String url, IRequirementsRepository repository, String projectContextUrl, boolean think) throws Exception {
		
		String configuration;
		
		if (null!=projectContextUrl) {
			configuration = getDefaultConfiguration((Repository)repository, projectContextUrl);
		} else {
			configuration = getCurrentConfiguration();
		}
		
		return (deleteResourceAndReturnResponse(url, repository, projectContextUrl, configuration, think));
	}
	
	public RestResponse deleteResourceAndReturnResponse ( String url, IRequirementsRepository repository, 
			String projectContextUrl, String configurationUrl, boolean think ) throws Exception {
 
        PerfLog perf = PerfLog.getInstanceWithProfiling(this.logger,"deleteResourceAndReturnResponse*");
		RRCRestClient client = new RRCRestClient();
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("X-com-ibm-team-userid", (String) testProperties.getUser());
		requestHeaderAttributes.put("If-Match", "*");
        // If no configuration is given, the current configuration is sent, and the owning context
        // falls back to the current project.
        requestHeaderAttributes.put("vvc.configuration", (configurationUrl!=null?configurationUrl:getCurrentConfiguration()));
		if (projectContextUrl == null) {
            projectContextUrl = getProject();
        }
        
        if (projectContextUrl != null) {
            String resourceContext = null;
            if(ComponentProjectUris.isComponentProjectUri(projectContextUrl)){
                resourceContext = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectContextUrl);
            } else {
                resourceContext = projectContextUrl;
            }
            
            requestHeaderAttributes.put("net.galbenia.jfs.owning-context", resourceContext);
        }
        
        if (think) {
    		// Call a helper method to think 
    		think();
        }
		
		RestResponse response = null;
		
		// Project area and component project URLs are deleted through the project service. The
		// resulting status is copied into a RestResponse that has no stream.
		if (url.contains("process/project-areas/") || ComponentProjectUris.isComponentProjectUri(url)) {
			// Use the JTS platform project deletion if the url is for a JTS project Area
			RestMethodObject rmo = new RestMethodObject(this.getCurrentConfiguration());
	        ProjectServiceClient.deleteProject(url, (Repository)repository, rmo);
	        response = new RestResponse(null);
	        response.setResponseCode(rmo.getResponseCode());
		} else {		
			response = client.performDelete(repository, url, requestHeaderAttributes);
	
			// If the delete was accepted, wait for the task to be completed 
			if (response.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED) {
				// Try fetching the Location header
				String taskTrackerLocation = response.getLocation().toExternalForm();
				waitForTaskTracker(taskTrackerLocation, 1000, 60);
	
				// Force to be an accepted value
				response.setResponseCode(HttpURLConnection.HTTP_OK);			
			}
		}
        perf.endTiming(response.getResponseCode());

		return response;
	}
	

	
	public RestResponse deleteResourceAndReturnResponse ( String url, IRequirementsRepository repository, 
			String projectContextUrl, boolean think, String ifMatch, String configurationUrl ) throws Exception {
	 
        PerfLog perf = PerfLog.getInstanceWithProfiling(this.logger,"deleteResourceAndReturnResponseVer");
		RRCRestClient client = new RRCRestClient();
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("X-com-ibm-team-userid", (String) testProperties.getUser());
		requestHeaderAttributes.put("If-Match", ifMatch);
        // Unlike the overload above, this sends projectContextUrl as given, without mapping
        // component URLs to a project area. Project URL detection here also checks only
        // "process/project-areas/".
        requestHeaderAttributes.put("net.galbenia.jfs.owning-context", (projectContextUrl!=null?projectContextUrl:getProject()));
        requestHeaderAttributes.put("vvc.configuration", (configurationUrl!=null?configurationUrl:getCurrentConfiguration()));

        if (think) {
    		// Call a helper method to think 
    		think();
        }
		
		RestResponse response = null;
		
		if (url.contains("process/project-areas/")) {
			// Use the JTS platform project deletion if the url is for a JTS project Area
			RestMethodObject rmo = new RestMethodObject(this.getCurrentConfiguration());
	        ProjectServiceClient.deleteProject(url, (Repository)repository, rmo);
	        response = new RestResponse(null);
	        response.setResponseCode(rmo.getResponseCode());
		} else {		
			response = client.performDelete(repository, url, requestHeaderAttributes);
	
			// If the delete was accepted, wait for the task to be completed 
			if (response.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED) {
				// Try fetching the Location header
				String taskTrackerLocation = response.getLocation().toExternalForm();
				waitForTaskTracker(taskTrackerLocation, 1000, 60);
	
				// Force to be an accepted value
				response.setResponseCode(HttpURLConnection.HTTP_OK);			
			}
		}
        perf.endTiming(response.getResponseCode());

		return response;
	}

	private static String trimRdfValue(Statement stmt) {
		if (stmt==null)
			return null;
		return trimRdfValue(stmt.getObject());
	}
	
	/**
	 * Removes the superfluous RDF syntax that is used to identify the internal data type of a resource property.
	 *
	 * @return The de-cluttered string value of a resource in the RDF statement.
	 */
	private static String trimRdfValue(RDFNode rdfValue){
		String retVal = null;
		
		// A null node gives null, and so does any value that trims down to nothing.
		retVal = (rdfValue != null)? rdfValue.toString(): null;
		
		if(retVal != null){
			int pos;
			
			// Trim output for xsd type
			if((pos = retVal.indexOf("^^")) >= 0) {
				retVal = retVal.substring(0, pos);
			}
			// Trim surrounding quotes
			int len;
			// If the value is wrapped in double quotes, they are trimmed off.
			if (((len = retVal.length()) >= 2) && retVal.charAt(0) == '\"'
					&& '\"' == retVal.charAt(len-1)) {
				retVal = retVal.substring(1, len-1);
				len -= 2;
			}
			
			final String propagatedExceptionText = ": Propagated exception";
			// If a message repeats its own leading text after ": Propagated exception", only the
			// first copy is kept.
			if ((pos = retVal.indexOf(propagatedExceptionText)) > 0
				&& retVal.indexOf(retVal.substring(0, pos), pos) >= 0) {
				retVal = retVal.substring(0, pos);
			} else if(retVal.startsWith("http")) {
				// An http value with no spaces and a '#' is reduced to its URI fragment. A
				// malformed URI is left unchanged.
				if ((pos = retVal.indexOf(' ')) < 0 && retVal.contains("#")) {
					try { retVal = new URI(retVal).getFragment(); }
					catch (URISyntaxException ignore) {}
				} else if (pos > 0 && pos < len-1 && retVal.indexOf(' ',pos+1)<0) {
					retVal = retVal.substring(pos + 1);
				}
			}
			// An empty result is returned as null, so callers can use a single null check for "no
			// value".
			if (retVal.isEmpty())
				retVal = null;
		}

		return retVal;
	}

	
	/**
	 * @param taskTrackerLocation
	 * @param msSleep
	 * @param maxIterations
	 * @return the model of the completed tracker
	 * @throws Exception
	 */
	public Model waitForTaskTracker(String taskTrackerLocation, int msSleep, int maxIterations) throws Exception {
		return waitForTaskTracker(taskTrackerLocation, msSleep, maxIterations, false, true, false).model;
	}
	

	/** 
	 * Structured result containing more than just the Model
	 */
	public class TrackerResult {
		private final String urlTracker;
		public String urlResult;
		public final Model model;
		public String errorMessage;
		public TrackerResult(String urlTracker, Model model) { this.urlTracker=urlTracker; this.model=model; }
		public Resource getTracker() { return model.getResource(urlTracker); }
	}
	
	public TrackerResult waitForTaskTracker(String taskTrackerLocation, int sleep, int maxIterations, boolean verbose, boolean assertSuccess, boolean allowCompleteWithoutCompleteStatus) throws Exception {
		return waitForTaskTracker(taskTrackerLocation, sleep, maxIterations, verbose, assertSuccess, false, allowCompleteWithoutCompleteStatus);
	}
		
	/***
	 * Wait for a tracker from one of its running states through to completion
	 */
	public TrackerResult waitForTaskTracker(String taskTrackerLocation, int sleep, int maxIterations, boolean verbose, boolean assertSuccess) throws Exception {
		return waitForTaskTracker(taskTrackerLocation, sleep, maxIterations, verbose, assertSuccess, false, true);
	}		
	
	/**
	 * Polls the tracker until it completes; on a timeout, waits once more with an extended limit before failing.
	 */
	private TrackerResult waitForTaskTracker(String taskTrackerLocation, int sleep, int maxIterations, boolean verbose, boolean assertSuccess, 
			boolean isRecursiveCall, boolean allowCompleteWithoutCompleteStatus) throws Exception {
		
		assertTrue(taskTrackerLocation, taskTrackerLocation!=null && taskTrackerLocation.startsWith("http"));
		
		boolean trackerFinished = false;
		RRCRestClient getTrackerClient = new RRCRestClient();
		
		Map<String,String> headers = new Hashtable<String,String>();
		headers.put("Accept",HttpContentTypes.RdfXml.getMimeType());
		
		// 1000 * 60 * 20 is 20 minutes. A sleep of 1000 ms with 1200 iterations is exactly at the
		// limit and gives no warning.
		if (sleep * maxIterations > 1000 * 60 * 20) {
			System.err.println("WARNING: waitForTaskTracker called with a long timeout duration "+(sleep*maxIterations/1000));
		}
		if (sleep > 1000) {
			System.err.println("WARNING: waitForTaskTracker called with a long poll interval - probably wasting time "+sleep);
		}
		
		// A configured iteration count overrides both the caller's poll interval and iteration
		// count, and fixes the interval at 1000 ms.
		if (testProperties.getTestTaskTrackerMaxIterations()>-1) {
			sleep = 1000;
			maxIterations = testProperties.getTestTaskTrackerMaxIterations();
		}
			
		String trackerTitle = null;
		Property titleProp = null;
		long tStart = System.currentTimeMillis();
		long tPrev = tStart;
		String prevProgress = "";
		Model trackerModel;
		TrackerResult result = null;
		Statement taskProgress = null;
		Resource taskResult = null;
		trackerModel = null;
		
		// At least one poll is always made, even for zero or negative maxIterations.
		maxIterations = Math.max( 1, maxIterations);
		for (int itWaiting = 0; itWaiting<maxIterations && !trackerFinished; itWaiting++) {
			
			String progressMessage = "";

			// Get the RDF for the tracker
			RestResponse getTrackerResponse = getTrackerClient.performGet(repository, taskTrackerLocation, headers);
			assertEquals("GET on task tracker returns 200 OK.", HttpURLConnection.HTTP_OK, getTrackerResponse.getResponseCode());
			// The last tracker's X-Last-Modified-XSD is kept on the instance so that later callers
			// can wait on it.
			xLastModifiedXsd = (String) getTrackerResponse.getResponseHeaders().get("X-Last-Modified-XSD");
			
			// The body is buffered into bytes so Jena parses it against the tracker URL as the
			// base. Relative URIs in the RDF then resolve to the tracker.
			byte[] trackerBytes = StreamUtil.toBytes(getTrackerResponse.getStream());
			ByteArrayInputStream trackerBis = new ByteArrayInputStream(trackerBytes);
	
			// Parse the RDF into a Jena model.
			trackerModel = RRMModel.initialiseRRMModel().read(trackerBis, taskTrackerLocation);
			
			result = new TrackerResult(taskTrackerLocation, trackerModel);
			
			Resource tracker = result.getTracker();
			
			String val;
			Statement stmt;
			
			if ((val = trimRdfValue(tracker.getProperty(DCTerms.title))) != null) {
				trackerTitle = val;
			}

			// The property is also read with the plain dc namespace, because some trackers set
			// their title there. A title of "Initialized" is ignored.
			if (titleProp == null) {
				// RRS trackers muck about with the title
				titleProp = trackerModel.createProperty(XmlNamespaces.Dc.getURL(), DCTerms.title.getLocalName());
			}
			if ((val=trimRdfValue(tracker.getProperty(titleProp))) != null
			  && !val.equals("Initialized")) {
				trackerTitle = val;
			}
			
			// Extract the progress string from the tracker
			// and determine from the progress if the task
			// running.  The values for the percentage complete
			// are different depending on which RM service we
			// are working with, so check both.
			String errorMessage = "";
			String taskState = trimRdfValue(tracker.getProperty(TaskModel.state));
			taskProgress = tracker.getProperty(RRMType.taskProgress);
			taskResult = (stmt = tracker.getProperty(RRMTaskReport.result)) == null? null: stmt.getResource();
			
			// A state of NONE or COMPLETE ends polling. WAITING adds only the state to the
			// progress message and skips the percentage lookup.
			trackerFinished |= "NONE".equals(taskState) || "COMPLETE".equals(taskState);
			if (!trackerFinished) {
				progressMessage += taskState;
				if (!"WAITING".equals(taskState)) {
					String progress = null;
					if (tracker.hasProperty(TaskModel.progress)) {
						Resource resource = tracker.getPropertyResourceValue(TaskModel.progress);
						progress = trimRdfValue(resource.getProperty(TaskModel.percentage));
						if ((val = trimRdfValue(resource.getProperty(DCTerms.title))) != null) {
							trackerTitle = val;
						}
					}
					// When the task progress resource has no percentage, the percentage falls back
					// to the rrm taskProgress literal.
					if (progress == null && taskProgress != null) {
						progress = trimRdfValue(taskProgress);
					}
					
					if (progress == null) {
						System.err.println("Failed to find tracker percent completion within:");
						for (StmtIterator it = trackerModel.listStatements(); it.hasNext();) {
							System.err.println(((Statement) it.next()).toString());
						}
					} else {
						// Some trackers put the title in front of the percentage. It is removed so
						// that endsWith("100") can test the bare number.
						if (trackerTitle != null && progress.startsWith(trackerTitle)) {
							progress = progress.substring(trackerTitle.length()).trim();
						}
						if (progress.toLowerCase().contains("error")) {
							errorMessage += progress + '\n';						
						}
						
						// A percentage ending in "100" counts as finished only when
						// allowCompleteWithoutCompleteStatus is set.
						trackerFinished |= allowCompleteWithoutCompleteStatus && progress.endsWith("100");
								
						progressMessage += " " + progress + '%';
					}
				}
			}
			
			if (taskResult != null) {
				if (("ERROR".equals(trimRdfValue(taskResult.getProperty(RRMTaskReport.severity)))))
					errorMessage += "severity=ERROR, message="+trimRdfValue(taskResult.getProperty(RRMTaskReport.message))+'\n';
				if ((val = trimRdfValue(taskResult.getProperty(RRMTaskReport.code))) != null
				 && !Integer.toString(HttpURLConnection.HTTP_OK).equals(val)) {
					errorMessage += "code="+val+'\n';
				}
			}
			
			if ((val = trimRdfValue(tracker.getProperty(RRMTrackerStatus.errorMessage))) != null) {
				errorMessage += "errorMessage="+val+'\n';
			}

			if ((val = trimRdfValue(tracker.getProperty(ProjectTemplateProgress.error))) != null) {
				errorMessage += "taskError="+val+'\n';
			}
			
			if ((val = (trimRdfValue(tracker.getProperty(ProjectTemplateProgress.taskCompletionStatus))))!= null
			 && !val.equals("OK")) {
				errorMessage += "taskCompletionStatus="+val+'\n';
			}
			
			// Any error found adds every statement that mentions "exception" and is not already in
			// the message. Each one is labelled with the last path segment of its predicate.
			if (!errorMessage.isEmpty()) {
				for (StmtIterator it = trackerModel.listStatements(); it.hasNext(); ) {
					if ( (stmt = (Statement) it.next()) != null
					 && (val = trimRdfValue(stmt)) != null
					 && val.toLowerCase().contains("exception")
					 && !errorMessage.contains(val)) {
						String name = stmt.getPredicate().getURI();
						name = name.substring(name.lastIndexOf('/')+1);
						errorMessage += name+'='+val+'\n';
					}
				}
				
				// With assertSuccess the test fails at once. Otherwise the error is stored on the
				// result and polling continues.
				if (assertSuccess)
					fail("Error reported in '"+trackerTitle+"' tracker: "+errorMessage+'\n'+trackerModel.toString());
	
				// else fall back on old behaviour
				result.errorMessage = errorMessage;
				System.out.println("Error reported in '"+trackerTitle+"' tracker: "+errorMessage);
			}
			
			if (!trackerFinished) {
				
				// Determine if the task is finished by checking the work done
				// and total work requirements
				Statement workDoneStmt = tracker.getProperty(RRMTrackerStatus.workDone);
				Statement totalWorkRequiredStmt = tracker.getProperty(RRMTrackerStatus.totalWorkRequired);
				// Work done reaching the total required also ends polling, whatever the state
				// says.
				if ((workDoneStmt != null) && (totalWorkRequiredStmt != null)) {
					int workDone = workDoneStmt.getInt();
					int totalWorkRequired = totalWorkRequiredStmt.getInt();		
					trackerFinished = workDone >= totalWorkRequired;
				}		
					
				if (!trackerFinished) {
					long tNow = System.currentTimeMillis();
					if ( (!prevProgress.equals(progressMessage) && verbose)
					  || (tNow - tPrev) > 15000) {
						System.out.println(String.format("Task-Tracker %4.1fs %-11s '%s'", ((tNow-tStart)/1000.0), progressMessage, trackerTitle));
						// record the first/last progress
						tPrev = tNow;
						prevProgress = progressMessage;
					}
					Thread.sleep(sleep);
				}
			}
		}
		
		Statement stmt;
		String val;
		int pos;
		if (trackerFinished) {
			// extract the progress messages
			if (taskResult != null) {
				if (trackerTitle == null
				 && (stmt = taskResult.getProperty(DCTerms.title)) != null
				 && (val = trimRdfValue(stmt)) != null
				 && !"Completed".equals(val)) {
					trackerTitle = val;			
					// For a title that is an https URL containing "/rdm/", only the part after
					// "/rdm/" is kept.
					if (trackerTitle.startsWith("https://")
		              && (pos = trackerTitle.indexOf("/rdm/")) > 0)
						trackerTitle = trackerTitle.substring(pos+5);
				}
				if (result.urlResult == null
				 && (stmt = taskResult.getProperty(RRMType.taskResult)) != null)
					result.urlResult = stmt.getResource().getURI();
				if (result.urlResult == null
				 && (stmt = taskResult.getProperty(RRMTaskReport.location)) != null)
					result.urlResult = stmt.getResource().getURI();
			}
			
			// As a last resort, the result URL is the first word of a taskProgress literal that
			// starts with "http".
			if (result.urlResult == null
			 && taskProgress != null
			 && (val = taskProgress.getLiteral().getString()) != null
			 && val.startsWith("http")
			 && (pos = val.indexOf(' ')) > 0) {
					result.urlResult = val.substring(0, pos);
			 }
		}

		long msElapsed = System.currentTimeMillis() - tStart;
		if (!trackerFinished) {
			String errmsg = String.format("Task-Tracker %1.1fs timeout waiting for '%s' to complete (%dms * %d)", (msElapsed/1000f), trackerTitle, sleep, maxIterations);
			if (trackerModel != null)
				errmsg += '\n'+trackerModel.toString();
			// After a timeout the tracker is polled for up to 10 more minutes (600 polls of 1
			// second) only to report how long it really took. The test still fails either way, and
			// the nested call never extends again.
			if (isRecursiveCall == false) {
				try {
					errmsg += "\nFor debug purposes only (it's still a test fail), wait up to a further 10 minutes for completion...";
					waitForTaskTracker(taskTrackerLocation, 1000, 60*10, true, assertSuccess, true, true);
					errmsg += String.format("\nExtended wait succeeded, with a total wait of %1.1fs", ((System.currentTimeMillis() - tStart) / 1000f));
				} catch (Exception e) {
					errmsg += String.format("\nStill failed, after total wait of %1.1fs", ((System.currentTimeMillis() - tStart) / 1000f));
				}
			}
			fail(errmsg);
		}
		// Completion is printed when verbose is on or when the wait took more than 3 seconds.
		if (verbose || msElapsed > 3000) {
			System.out.println(String.format("Task-Tracker %4.1fs COMPLETED   '%s'.", msElapsed/1e3, trackerTitle));
			if (verbose && trackerTitle == null) {
				System.out.println("Tracker title not found from:");
				for (StmtIterator it = result.model.listStatements(); it.hasNext(); ) {
					System.out.println("\t"+((Statement) it.next()).toString());
				}
			}
		}
		
		return result;
	}
	
	public void assertUnboundArtifactsInTaskTracker(String taskTrackerLocation, int expectedCount, int expectedWrappedCount) throws Exception {
		

		// Setup an RRC client used by the tracker
		RRCRestClient getTrackerClient = new RRCRestClient();

		// Setup the tracker accept headers
		Map<String,String> getTrackerHeaders = new Hashtable<String,String>();
		getTrackerHeaders.put("Accept",HttpContentTypes.RdfXml.getMimeType());
		
		Map<String,String> headers = new Hashtable<String,String>();
		headers.put("Accept",HttpContentTypes.RdfXml.getMimeType());
		
		// Get the RDF for the tracker
		RestResponse getTrackerResponse = getTrackerClient.performGet(repository, taskTrackerLocation, headers);
		assertEquals("GET on task tracker returns 200 OK.", HttpURLConnection.HTTP_OK, getTrackerResponse.getResponseCode());
		byte[] trackerBytes = StreamUtil.toBytes(getTrackerResponse.getStream());
		ByteArrayInputStream trackerBis = new ByteArrayInputStream(trackerBytes);

		// Parse the RDF into a Jena model.
		Model trackerModel = RRMModel.initialiseRRMModel().read(trackerBis, taskTrackerLocation);

		Resource resource = trackerModel.getResource(taskTrackerLocation);
		StmtIterator unboundArtifactsIter = resource.listProperties(RRMModules.unboundArtifacts);
		assertTrue(unboundArtifactsIter.hasNext());
		
		Statement unboundArtifactsStatement = (Statement) unboundArtifactsIter.next();
		Resource unboundArtifactsResource = unboundArtifactsStatement.getResource();

		int count = 0;
		int wrappedCount = 0;
		StmtIterator unboundArtifactIter = unboundArtifactsResource.listProperties(RRMModules.unboundArtifact);
		while (unboundArtifactIter.hasNext()) {
			Statement unboundArtifactStatement = (Statement) unboundArtifactIter.next();
			Resource unboundArtifactResource = unboundArtifactStatement.getResource();
			StmtIterator artifactIter = unboundArtifactResource.listProperties(RRMModules.artifactProperty);
			assertTrue(artifactIter.hasNext());
			count++;
			StmtIterator wrappedIter = unboundArtifactResource.listProperties(RRMWrapperResource.wrappedResourceURI);
			if (wrappedIter.hasNext()) {
				wrappedCount++;
			}
		}
		
		assertEquals("Wrong number of unbound artifacts reported", expectedCount, count);
		assertEquals("Wrong number of unbound wrapped artifacts reported", expectedWrappedCount, wrappedCount);
	}
	
	/**
	 * @see #think(String, boolean, Repository)
	 */
	public final static void think() { 
		think(false); 
	}
	
	
	public final static void thinkFlush() { 
		think( (String)null, false, repository, true);
	}
	
	/**
	 * @see ServerSetupTestCase#think(String, boolean, Repository)
	 * @param lastModifiedXSD A date which the target of the lastModified should be before; this method will return if the timestamp
	 * if before this lastModified else it will continue to wait. This allows the highly performance tuned aspects of this base class
	 * to be leveraged in the validation of the impact of change operations
	 */
	public final static void think(String lastModifiedXSD) { 
		think((String)lastModifiedXSD, false, repository); 
	}
	
	public final static void think(boolean checkText) { 
		think(null, checkText, repository); 
	}
	
	@SuppressWarnings("static-access")
	public final static void thinkPlus(long baseTime) {
	    PerfLog perf = PerfLog.getInstanceWithProfiling(logger,"thinkPlus");
		
		// allow the thread to sleep
		long waitTime = 50;
		long initialMultiplier = 2;
		long accumulatedTime = 0;
        try
        {
    		while(accumulatedTime < baseTime) {
    		
    			// The first sleep is 100 ms (50 times 2), and each later sleep is 50 ms. Only 50
    			// ms is added to accumulatedTime per loop, so baseTime 1000 gives 20 loops and
    			// about 1050 ms at most.
    			Thread.currentThread().sleep(waitTime * initialMultiplier);
    		
    			initialMultiplier = 1;
    		
    			boolean indexUpToDate = false;
    		
    			try {
    				indexUpToDate = isQueryIndexUpToTimestamp(null, repository, false, false);
    			} catch (Exception e) {
    				// do nothing
    			}
    		
    			// This returns as soon as the index is current. In that case the timing is not
    			// ended and the final think() is skipped.
    			if (indexUpToDate) return;
    		
    			accumulatedTime +=waitTime;
    		}
    		perf.endTiming();
		} catch (InterruptedException e)
		{
		    perf.endTiming(e);
			e.printStackTrace();
		}
        // safety net, just in case we didn't time out ?
		think();
	}
	
	@SuppressWarnings("static-access")
	public final static void thinkPlusFixed(long baseTime) {
		PerfLog perf = PerfLog.getInstanceWithProfiling(logger,"thinkPlus");
        try {
            Thread.currentThread().sleep(baseTime);
            perf.endTiming();
        } catch (InterruptedException e) {
            perf.endTiming(e);
            e.printStackTrace();
        }
        // safety net, just in case we didn't time out.
        think();
    }

	public static void think(String lastModifiedXSD, boolean checkText, Repository repository) { 
		think( lastModifiedXSD, checkText, repository, false);
	}
	
	/**
	 * Waits until the query index of the repository is up to date.
	 * @param lastModifiedXSD if not null, the index is only required to be up to date with this timestamp
	 */
	public static void think(String lastModifiedXSD, boolean checkText, Repository repository, boolean flushEvents) { 
	    PerfLog perf = PerfLog.getInstanceWithProfiling(logger,(lastModifiedXSD==null?"think":"thinkLastMod"));
		try {
			// allow the thread to sleep
			int sleepTime = 0;
			// There is no upper bound. The loop ends only when the index reports up to date or the
			// check throws, and an exception is printed and treated as done.
			while (true) {
				boolean indexUpToDate = false;
				
				indexUpToDate = isQueryIndexUpToTimestamp(lastModifiedXSD, repository, flushEvents, checkText);

				if (indexUpToDate) break;

				Thread.sleep(50);
				sleepTime += 50;
				// Once more than 400 ms have passed, every further 50 ms wait is logged.
				if (sleepTime > 400) {
					logger.info("Slept for " + sleepTime);
				}
			}			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		perf.endTiming();
	}
	
	protected static boolean isIndexingInProgress(boolean checkText) throws Exception {
		return isQueryIndexUpToTimestamp(null, repository, false, checkText);
	}
	
	private static boolean isQueryIndexUpToTimestamp(String lastModifiedXSD, Repository repository, boolean flushEvents, boolean checkText) throws Exception {
		RRCRestClient rrcRestClient = new RRCRestClient();
		Map<String, String> requestHeaders = new HashMap<String, String>(1);
		// With a timestamp, the server only needs to be indexed up to that moment, not fully up to
		// date.
		if (lastModifiedXSD!=null) {
			requestHeaders.put("X-If-Modified-Since-XSD", lastModifiedXSD);
		}
		String indexingUrl = repository.getRmUrl()+"/rmIndexing";
		URIUtil.ParsedURI uri = URIUtil.parse(indexingUrl);
		if(flushEvents){
			uri = uri.addParam("flushEvents", "true");
		}
		if(checkText){
			uri = uri.addParam("textIndex", "true");
		}
		indexingUrl = uri.toString();
		RestResponse restResponse = rrcRestClient.performGet(repository, indexingUrl, requestHeaders);

		// Only HTTP 412 means "not yet indexed". Any other status, errors included, counts as up
		// to date.
		if (restResponse.getResponseCode() == HttpURLConnection.HTTP_PRECON_FAILED) {
			return false;
		} else {		
			return true;
		}
		
	}
	
	private void resetPropertyToDefault(String propertyName) {
		RRCRestClient rrcRestClient = new RRCRestClient();
		Map<String, String> requestHeaders = Maps.newHashMap();
		requestHeaders.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		requestHeaders.put("Accept", "text/json");
		requestHeaders.put("X-com-ibm-team-donothing", "avoidCRSF");
		
		Map<String, String> formParams = new HashMap<String, String>();
		String serviceName = "com.ibm.rdm.fronting.server.util.ConfigImpl";
		String jsonToSubmit = "[{\"name\":\""+propertyName+"\"," + "\"serviceImplementationName\":\""+serviceName+"\"}]";
		formParams.put("updates", jsonToSubmit);
		
		try {
			RestResponse performFormPost = rrcRestClient.performFormPost(requirementsRepository, 
					repository.getRmUrl()+"/service/com.ibm.team.repository.service.internal.IServerConfigurationRestService/configurationUpdates", 
					formParams, 
					requestHeaders);
			if (performFormPost.getResponseCode()!=HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Failed to reset value for property -> " + propertyName + " Response: " + performFormPost.toString());
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to reset value for property -> " + propertyName, e);
		}
	}	
	
	protected void setServerProp(String propertyName, String propertyValue) {
		// A client built with false is used here, while the reset uses the default client.
		RRCRestClient rrcRestClient = new RRCRestClient(false);
		Map<String, String> requestHeaders = Maps.newHashMap();
		requestHeaders.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		requestHeaders.put("Accept", "text/json");
		requestHeaders.put("X-com-ibm-team-donothing", "avoidCRSF");
		
		Map<String, String> formParams = new HashMap<String, String>();
		String serviceName = "com.ibm.rdm.fronting.server.util.ConfigImpl";
		String jsonToSubmit = "[{\"name\":\""+propertyName+"\","+"\"value\":\""+propertyValue+"\"," + "\"serviceImplementationName\":\""+serviceName+"\"}]";
		formParams.put("updates", jsonToSubmit);
		
		try {
			RestResponse performFormPost = rrcRestClient.performFormPost(requirementsRepository, 
					repository.getRmUrl()+"/service/com.ibm.team.repository.service.internal.IServerConfigurationRestService/configurationUpdates", 
					formParams, 
					requestHeaders);
			if (performFormPost.getResponseCode()!=HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Failed to set property value for property -> " + propertyName + " Response: " + performFormPost.toString());
			}
			// The name is recorded only after a 200 response, so tearDown resets only properties
			// that were really changed.
			propertyValuesToReset.add(propertyName);
		} catch (IOException e) {
			throw new RuntimeException("Failed to set property value for property -> " + propertyName, e);
		}
	}

	
	/**
	 * Grant the given license
	 */
	protected static void doAssignLicense(Repository repository, String userId, String licenseId) {
		UserStore.doAssignLicense(repository, userId, licenseId, null);
	}

	private static String getErrorText(String body) {
		if (body == null) {
			return "";
		}
		// The body is unescaped first, so escaped tags like "&lt;p&gt;" become real tags before
		// the scan below.
		body = StringEscapeUtils.unescapeHtml4(body);  // many servers html escape the output, so remove that now
		final int len = body.length();
		int start = body.indexOf('<'), end = body.indexOf('>');  // first html tag
		// If there is no '<', or the first '>' comes before it, the body is not treated as HTML
		// and is returned as is.
		if (start < 0 || end < start)
			return body;  // bail, doesn't seem to be html
		// walk forwards from the first html tag finding the inner content of the tag (which is in turn inside the next html tag)
		ArrayList<String> msgs = new ArrayList<String>();
		// This loop collects the text found between one '>' and the next '<'. Empty text is
		// skipped, and so is text identical to the message just before it. For example,
		// "<p>Err</p>" yields the single message "Err".
		while (start < len) {
			start = body.indexOf('>', start + 1);
			if (start < 0) return body;
			start += 1;
			if (start >= len)
				break;
			// If a tag follows straight after another tag, there is no text here, so the scan
			// moves on to the next '>'.
			if (body.charAt(start) == '<') continue;
			end = body.indexOf('<', start + 1);
			if (end < 0) break;
			String msg = body.substring(start, end).replace("com.ibm.rdm.fronting.server.exception.", "").trim();
			if (!msg.isEmpty() && (0 == msgs.size() || !msg.equals(msgs.get(msgs.size()-1)))) {
				msgs.add(msg);
			}
			start = end;
		}
		// If tags were found but none held text, the whole unescaped body is returned.
		if (msgs.size() == 0)
			return body;  // bail, doesn't seem to be html
		// The messages are joined with "; " and the closing quote is inserted before the final
		// separator, which is then cut off. For example, "Err" becomes: SERVER ERROR: "Err".
		StringBuilder sb = new StringBuilder("SERVER ERROR: \"");
		for (String msg : msgs)
			sb.append(msg).append("; ");
		sb.insert(sb.length()-2, '"');
		return sb.toString().substring(0, sb.length()-2); 
	}
	
	/**
	 * Reads the given stream fully into a string.
	 */

	public static String inputStreamToString(InputStream in) throws IOException
	{
		return StreamUtil.inputStreamToString(in);
	}

	public static String getErrorText(RestResponse response)
	{
		try{
			return getErrorText(inputStreamToString(response.getStream()));
		}catch(IOException e){
			return "[Unable to read response body to find server error message]";
		}
	}
	
	public static String getErrorText(RestMethodObject rmo) {
		return getErrorText(rmo.getBody());
	}
	

	public static RRSException newException(RestMethodObject rmo) {
		return RRSException.newException(rmo.getResponseCode())
				.setMessage(getErrorText(rmo));
	}

	public static void assertHttpStatus(RestMethodObject rmo, int expectedCode) {
		if (rmo.getResponseCode() != expectedCode) {
			assertEquals(getErrorText(rmo), expectedCode, rmo.getResponseCode());
		}
	}
	
	public static void assertHttpStatus(String msg, RestMethodObject rmo, int expectedCode) {
		if (rmo.getResponseCode() != expectedCode) {
			assertEquals(msg + ": " + getErrorText(rmo), expectedCode, rmo.getResponseCode());
		}
	}

	public static void assertHttpStatus(String msg, RestResponse response, int expectedCode) {
		if (response.getResponseCode() != expectedCode) {
			assertEquals(msg + ": " + getErrorText(response), expectedCode, response.getResponseCode());
		}
	}

	public static void assertHttpStatus(RestResponse response, int expectedCode) {
		if (response.getResponseCode() != expectedCode) {
			assertEquals(getErrorText(response), expectedCode, response.getResponseCode());
		}
	}

	public static void assertCreated(RestMethodObject rmo) {
		assertHttpStatus(rmo, HttpURLConnection.HTTP_CREATED);
	}

	public static void assertOK(RestResponse response) {
		assertHttpStatus(response, HttpURLConnection.HTTP_OK);
	}
	
	public static void assertOK(String msg, RestResponse response) {
		assertHttpStatus(msg, response, HttpURLConnection.HTTP_OK);
	}

	public static void assertOK(RestMethodObject rmo) {
		assertHttpStatus(rmo, HttpURLConnection.HTTP_OK);
	}

	public static void assertOK(String msg, RestMethodObject rmo) {
		assertHttpStatus(msg, rmo, HttpURLConnection.HTTP_OK);
	}

	public String getUser(){
		return testProperties.getUser();
	}
	
	public static String getCurrentProjectName() {
		return currentProjectName;
	}
}
