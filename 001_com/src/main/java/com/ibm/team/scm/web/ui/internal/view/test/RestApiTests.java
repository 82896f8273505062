/*
 * Builds a browser test panel whose button runs every method of this object with "test" in its
 * name against SCM REST endpoints, one after another, and writes a pass or fail line and the HTTP
 * status for each into the page. init builds the button. Its click handler finds the test methods
 * by reflection and chains them onto one dojo Deferred through addDeferredTest, so each test
 * starts only after the previous test's Deferred settles. Each test reads identifiers from the
 * shared testParams, sends one request, and in its callback appends HTML built from the shared
 * templates to restApiTestsResults. Several tests invert their verdict when FILE_OWNER_ID is
 * non-empty and count a 403 as the expected outcome.
 */
package com.ibm.team.scm.web.ui.internal.view.test;

import com.ibm.jdojo.base.Deferred;
import com.ibm.jdojo.base.IoArgs;
import com.ibm.jdojo.base.IoCallbackArgs;
import com.ibm.jdojo.base.XhrArgs;
import com.ibm.jdojo.base.XhrPostArgs;
import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dijit._Widget;
import com.ibm.jdojo.dom.BrowserEnvironment;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.dom.events.IEventHandler;
import com.ibm.jdojo.dom.events.MouseEvent;
import com.ibm.jdojo.dom.events.MouseEventType;
import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.lang.JSError;
import com.ibm.jdojo.lang.reflection.Functions;
import com.ibm.jdojo.lang.reflection.Properties;
import com.ibm.jdojo.repository.web.rest.TeamRepositoryExceptionData;
import com.ibm.jdojo.repository.web.transport.ServiceResponseHandler;
import com.ibm.jdojo.util.JSMap;
import com.ibm.jdojo.util.JSRegExp;
import com.ibm.jdojo.util.JSStrings;
import com.ibm.jdojo.util.NLS;
import com.ibm.team.scm.web.client.internal.ScmClient;
import com.ibm.team.scm.web.client.util;
import com.ibm.team.scm.web.dtos.BaselineSet;
import com.ibm.team.scm.web.dtos.ChangeSetPlusDTO;
import com.ibm.team.scm.web.dtos.CheckInStatePlusDTO;
import com.ibm.team.scm.web.dtos.HistoryPlusDTO;
import com.ibm.team.scm.web.dtos.SnapshotDTO;
import com.ibm.team.scm.web.dtos.VersionablePlusDTO;
import com.ibm.team.scm.web.dtos.WorkspaceDTO;
import com.ibm.team.scm.web.oslcScm.JazzScmChange;

public class RestApiTests extends DojoObject {
	
  private static final String COLOR_SUCCESS = "#009900";
  private static final String COLOR_FAILURE = "#990000";
  /**
   * ${0} takes the test number and ${1} the request label or URL, both filled by NLS.bind. For
   * example, test 3 renders as "3 Passed: " followed by its label in green, or "Failed: " in red
   * with the failure template.
   */
  private static final String TEMPLATE_TEST_PASSED = "<div><br>${0} <font color=\""+COLOR_SUCCESS+"\">Passed: </font>${1}</br></div>";
  private static final String TEMPLATE_TEST_FAILED = "<div><br>${0} <font color=\""+COLOR_FAILURE+"\">Failed: </font>${1}</br></div>";
  /**
   * Second line under each verdict, indented by an empty cell. Its ${0} gets either the literal
   * "200 OK" or the status code and message of the failed response.
   */
  private static final String TEMPLATE_RESPONSE = "<div><br><table><tbody><tr><td width=\"50pt\"/><td>Response: ${0}</td></tr></tbody></table></br></div>";

  /**
   * Holds only the current run's output and stays null until the first click. Test callbacks read
   * this field when they fire, so results that arrive after a second click land in the new
   * container.
   */
  HTMLElement restApiTestsResults = null;
  /**
   * Set by init and read by every test at run time, so init must run before the button is clicked.
   */
  TestView.TestViewParams testParams;
  
  /**
   * Adds a heading, the run button and an empty results holder under parentNode, then registers
   * the click handler on parent so it is connected through that widget.
   */
  public void init(final _Widget parent, HTMLElement parentNode, final TestView.TestViewParams testParams) {
    this.testParams = testParams;
    
    // Create button to run tests and place button in parent node
    final HTMLElement restApiTestsDiv = (HTMLElement) BrowserEnvironment.window.document.createElement("div"); //$NON-NLS-1$
    // Parses the HTML string into nodes and places them inside restApiTestsDiv before the button
    // is appended, so the heading appears above the button.
    TestView._dojo.place("<div><h1>REST API Tests</h1><h1/><div>This section runs REST API tests.</div></div><br>", restApiTestsDiv); //$NON-NLS-1$
    HTMLElement restApiTestButton = (HTMLElement) BrowserEnvironment.window.document.createElement("input"); //$NON-NLS-1$
    restApiTestButton.setAttribute("type", "button"); //$NON-NLS-1$ //$NON-NLS-2$
    restApiTestButton.setAttribute("value", "Run REST API Tests"); //$NON-NLS-1$ //$NON-NLS-2$
    restApiTestButton.setAttribute("name", "restTest"); //$NON-NLS-1$ //$NON-NLS-2$
    restApiTestsDiv.appendChild(restApiTestButton);
    parentNode.appendChild(restApiTestsDiv);
    // Stays in the page for the panel's lifetime, while its single child restApiTestsResults is
    // swapped out on each run.
    HTMLElement restApiTestsResultsDiv = (HTMLElement) BrowserEnvironment.window.document.createElement("div"); //$NON-NLS-1$
    restApiTestsDiv.appendChild(restApiTestsResultsDiv);

	// Computed once at init, so the set of tests is fixed when the panel is built, not looked up
	// again on each click.
	String[] propertyNames = Properties.getPropertyNames(this);
	// Alias for use inside the anonymous handler, where this would refer to the handler rather
	// than the test object.
	final RestApiTests restApiTests = this;

    parent.connect(restApiTestButton, MouseEventType.CLICK, new IEventHandler<MouseEvent>() {
        public void handle(MouseEvent eventObject) {
          // Removes the previous run's output so each click shows a fresh list. On the first click
          // there is nothing to remove.
          if (restApiTestsResults != null)
        	  restApiTestsResultsDiv.removeChild(restApiTestsResults);
          restApiTestsResults = (HTMLElement) BrowserEnvironment.window.document.createElement("div"); //$NON-NLS-1$
		  restApiTestsResultsDiv.appendChild(restApiTestsResults);

		  // Root of the chain that serializes the tests. It is not fired until every test has been
		  // attached below.
		  Deferred<Object> d = new Deferred<Object>();
		  // Numbers the tests from 0 in property-name order. Each number is bound to its test when
		  // the test is attached.
		  Integer testNumber = 0;
		  
		  for(String propertyName : propertyNames)
		  {       		  
			  // Skips non-function properties such as fields, so only methods can be invoked as
			  // tests.
			  if(Properties.isFunction(restApiTests, propertyName))
			  {
				  // Case-sensitive pattern that matches "tes" followed by one or more "t" anywhere
				  // in the name. "testGETWorkspace" matches at the start, while "addDeferredTest"
				  // does not, because its only "test" is capitalized.
				  String pattern = "test+"; //$NON-NLS-1$
				  JSRegExp re = new JSRegExp(pattern);
				  String[] matching = JSStrings.match(propertyName, re);
				  if(matching != null) {
					  // Attaches the test to the chain and passes its number. The post-increment
					  // means the first matching method gets 0.
					  addDeferredTest(restApiTests, d, testNumber++, propertyName);
				  }
			  }
		  }
		  
		  // Fires the chain, which runs the attached tests in the order they were added. With no
		  // matching methods this simply resolves.
		  d.callback(true);	  
        }

    });
  }

  /**
   * Appends one test to the chain. Using addBoth means the test runs whether the previous step
   * succeeded or errored, so one failing test does not stop the rest.
   */
  private void addDeferredTest(final RestApiTests restApiTests,
		  					   Deferred<Object> d,
		  					   final Integer testNumber, 
		  					   final String testFunctionName) {
	  d.addBoth(new Deferred.IDeferredHandler<Object>() {
		  public Object handle(Object result) {
			  // Calls the named method on the test object by reflection, with the number as its
			  // only argument. The previous result is ignored. Returning the test's Deferred makes
			  // the dojo chain wait for it before starting the next test.
			  return Functions.applyDirect(restApiTests, testFunctionName, new Object[] {testNumber});
		  }
	  });
  }
  
  /**
   * Requests the VersionablePlusDTO of FOLDERNAME/FILENAME in the configured workspace and
   * component. It resolves with true on a response and false on an error, and in both cases writes
   * the verdict first.
   */
  public Deferred<Boolean> testGETVersionablePlusDTO(final Integer testNumber) {
	  final Deferred<Boolean> d = new Deferred<Boolean>();

	  ScmClient.ParmsCreateVersionablePath parms = new ScmClient.ParmsCreateVersionablePath();
	  parms.workspaceItemId = testParams.WORKSPACE_UUID;
	  parms.componentItemId = testParams.COMPONENT_UUID;
	  // Builds a path rooted at "/", e.g. folder "src" and file "a.txt" give "/src/a.txt".
	  parms.path = '/' + testParams.FOLDERNAME + '/' + testParams.FILENAME;  //$NON-NLS-1$
		 
	  String versionablePath = ScmClient.createVersionablePath(parms);
	  // Display text only. The request itself is issued from versionablePath by
	  // getVersionablePlus.
	  final String label = "/jazz/resource/virtualPath/com.ibm.team.scm.rest2.dto.VersionablePlusDTO/" + versionablePath;  //$NON-NLS-1$	  
	  ServiceResponseHandler<VersionablePlusDTO> responseHandler = new ServiceResponseHandler<VersionablePlusDTO>(
			  new ServiceResponseHandler.IServiceResponseCallback<VersionablePlusDTO>() 
			  {
				  @Override
				  public void invoke(VersionablePlusDTO versionablePlusDTO) {
					  String template = null;
					  // A non-empty FILE_OWNER_ID marks a run where access should be denied, so
					  // receiving the DTO counts as a failure.
					  if(testParams.FILE_OWNER_ID != null && testParams.FILE_OWNER_ID.length()!=0)
						  template = TEMPLATE_TEST_FAILED;
					  else
						  template = TEMPLATE_TEST_PASSED;
					  TestView._dojo.place(NLS.bind(template,testNumber,label), restApiTestsResults);
					  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,"200 OK"), restApiTestsResults);  //$NON-NLS-1$
					  d.callback(true);
				  }
			  },new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() 
			  {
				  @Override
				  public void invoke(TeamRepositoryExceptionData error) {
					  String template = null;
					  if(testParams.FILE_OWNER_ID != null && testParams.FILE_OWNER_ID.length()!=0)
					  {
						  // With an owner configured, only a 403 counts as a pass. Any other error
						  // still fails, and without an owner every error fails.
						  if(error.status == 403) //Forbidden
							  template = TEMPLATE_TEST_PASSED;
						  else
							  template = TEMPLATE_TEST_FAILED;

					  }
					  else
						  template = TEMPLATE_TEST_FAILED;
					  TestView._dojo.place(NLS.bind(template,testNumber,label), restApiTestsResults);
					  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,error.status + " " + error.message), restApiTestsResults); //$NON-NLS-1$
					  // Settles with false rather than as an error, so the test chain in init
					  // continues normally.
					  d.callback(false);
				  }
			  });
	  
	  ScmClient.getVersionablePlus(responseHandler, versionablePath);
	  return d;
	}

  /**
   * Requests the history of the workspace and component path and passes on any response. The owner
   * inversion is not applied here.
   */
  public Deferred<Boolean> testGETHistoryPlus(final Integer testNumber) {
	  final Deferred<Boolean> d = new Deferred<Boolean>();

	  ScmClient.ParmsCreateVersionablePath parms = new ScmClient.ParmsCreateVersionablePath();
	  parms.workspaceItemId = testParams.WORKSPACE_UUID;
	  parms.componentItemId = testParams.COMPONENT_UUID;

	  ScmClient.ParmsGetHistoryPlus extraArgs = new ScmClient.ParmsGetHistoryPlus();
	  extraArgs.n = testParams.N;
		 
	  String versionablePath = ScmClient.createVersionablePath(parms);
	  // The label repeats the service URL with the path for display. It has no effect on the
	  // request.
	  final String label = "/jazz/service/com.ibm.team.scm.common.internal.rest.IScmRestService2/historyPlus?path=" + versionablePath;  //$NON-NLS-1$	  
	  ServiceResponseHandler<HistoryPlusDTO> responseHandler = new ServiceResponseHandler<HistoryPlusDTO>(
			  new ServiceResponseHandler.IServiceResponseCallback<HistoryPlusDTO>() 
			  {
				  @Override
				  public void invoke(HistoryPlusDTO historyPlusDTO) {
					  TestView._dojo.place(NLS.bind(TEMPLATE_TEST_PASSED,testNumber,label), restApiTestsResults);
					  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,"200 OK"), restApiTestsResults);  //$NON-NLS-1$
					  d.callback(true);
				  }
			  },new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() 
			  {
				  @Override
				  public void invoke(TeamRepositoryExceptionData error) {
					  TestView._dojo.place(NLS.bind(TEMPLATE_TEST_FAILED,testNumber,label), restApiTestsResults);
					  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,error.status + " " + error.message), restApiTestsResults); //$NON-NLS-1$
					  d.callback(false);
				  }
			  });
	  
	  ScmClient.getHistoryPlus(responseHandler, versionablePath, null);
	  return d;
	}

  /**
   * Fetches a single OSLC change identified by workspace, change set and versionable. It uses the
   * same verdict rules as testGETVersionablePlusDTO.
   */
  public Deferred<Boolean> testGETChange(final Integer testNumber) {
	  final Deferred<Boolean> d = new Deferred<Boolean>();

	  ScmClient.ParmsCreateChangePath parms = new ScmClient.ParmsCreateChangePath();
	  parms.contextItemType = "com.ibm.team.scm.Workspace"; //$NON-NLS-1$
	  parms.contextItemId = testParams.WORKSPACE_UUID;
	  parms.changeSetItemId = testParams.CHANGESET_UUID;
	  parms.versionableItemType = testParams.RESOURCE_ITEM_TYPE;
	  parms.versionableItemId = testParams.RESOURCE_UUID;
	  
      // Asks the server to include the jazz_scm:diffIfChangeIsModify property. The map is
      // serialized and sent as the oslc.properties query parameter.
      JSMap<Object> propertyRequest = util.propertyRequest(new String[] { "jazz_scm:diffIfChangeIsModify" }); //$NON-NLS-1$
      String oslcProperties = util.toOslcPropertiesString(propertyRequest);
      String propertyRequestQueryString = "oslc.properties=" + oslcProperties; //$NON-NLS-1$

	  String changePath = ScmClient.createChangePath(parms);
      // Shows the where clause URI-encoded in the label, but only changePath and the property
      // query string are passed to getChange.
      final String label = changePath + BrowserEnvironment.encodeURIComponent("?jazz_scm:where={\"jazz_scm:knownTextContentTypePrefixes\":[\"text/\"],\"jazz_scm:knownTextContentTypeStrings\":[\"application/xml\",\"application/javascript\",\"application/ecmascript\",\"application/x-javascript\"]}&")+ propertyRequestQueryString;  //$NON-NLS-1$

	  ServiceResponseHandler<JazzScmChange> responseHandler = new ServiceResponseHandler<JazzScmChange>(new ServiceResponseHandler.IServiceResponseCallback<JazzScmChange>() {
		  @Override
		  public void invoke(JazzScmChange jazzScmChange) {
			  String template = null;
			  if(testParams.FILE_OWNER_ID != null && testParams.FILE_OWNER_ID.length()!=0)
				  template = TEMPLATE_TEST_FAILED;
			  else
				  template = TEMPLATE_TEST_PASSED;
			  TestView._dojo.place(NLS.bind(template,testNumber,label), restApiTestsResults);
			  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,"200 OK"), restApiTestsResults); //$NON-NLS-1$
			  d.callback(true);
		  }
	  },new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() 
			  {
		  @Override
		  public void invoke(TeamRepositoryExceptionData error) {
			  String template = null;
			  if(testParams.FILE_OWNER_ID != null && testParams.FILE_OWNER_ID.length()!=0)
			  {
				  if(error.status == 403) //Forbidden
					  template = TEMPLATE_TEST_PASSED;
				  else
					  template = TEMPLATE_TEST_FAILED;
			  }
			  else
				  template = TEMPLATE_TEST_FAILED;
			  TestView._dojo.place(NLS.bind(template,testNumber,label), restApiTestsResults);
			  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,error.status + " " + error.message), restApiTestsResults); //$NON-NLS-1$
			  d.callback(false);
		  }
			  });

	  ScmClient.getChange(responseHandler, changePath, propertyRequestQueryString);
	  return d;
  }  

  /**
   * Downloads the file content through a plain XHR GET. Unlike the other service tests, it returns
   * dojo's own Deferred, which settles when the request completes.
   */
  public Deferred<Object> testGETIFilesystemContentService(Integer testNumber) {
  	  final Integer finalTestNumber = testNumber;
      util.FileDownloadURIParams parms = new util.FileDownloadURIParams();
	  parms.contextItemType = "com.ibm.team.scm.Workspace"; //$NON-NLS-1$
	  parms.contextItemId = testParams.WORKSPACE_UUID;
	  parms.componentItemId = testParams.COMPONENT_UUID;
	  parms.fileItemId = testParams.RESOURCE_UUID;
	  parms.fileStateId = testParams.RESOURCE_STATE_UUID;
	  parms.fileName = testParams.FILENAME;
	  parms.iframe = true;

	  XhrArgs args = new XhrArgs();
	  args.url = util.getFileDownloadURI(parms);
  	  // This handle is invoked for both success and failure. A JSError response signals the
  	  // failure case and ioArgs.xhr carries the status.
  	  args.handle = new IoArgs.IIOCallback() {
  		  @Override
		  public void call(Object response, IoCallbackArgs ioArgs) {
  			String template = null;
  			if(response instanceof JSError)
  			{
    			// Checked before the owner rule, so when DELETE_FILE_CONTENT is set only a 410
    			// passes, even if FILE_OWNER_ID is also set.
    			if(testParams.DELETE_FILE_CONTENT)
    			{
    				if(ioArgs.xhr.status == 410)
    					template = TEMPLATE_TEST_PASSED;
    				else
    					template = TEMPLATE_TEST_FAILED;
    			}
    		  	else if(testParams.FILE_OWNER_ID != null && testParams.FILE_OWNER_ID.length()!=0)
				{
		  			if(ioArgs.xhr.status == 403) //Forbidden
		  				template = TEMPLATE_TEST_PASSED;
		  			else
		  				template = TEMPLATE_TEST_FAILED;
				}
				else
				{
					template = TEMPLATE_TEST_FAILED;
				}
  			}
    		else
    		{
    			// A successful download passes only when neither deletion nor an owner restriction
    			// is configured, because both of those expect the request to be refused.
    			if(testParams.DELETE_FILE_CONTENT)
        			template = TEMPLATE_TEST_FAILED;
    			else if(testParams.FILE_OWNER_ID != null && testParams.FILE_OWNER_ID.length()!=0)
		  			template = TEMPLATE_TEST_FAILED;
				else
					template = TEMPLATE_TEST_PASSED;
    		}
			// Uses the actual request URL as the label, so the line shows exactly what was
			// fetched.
			TestView._dojo.place(NLS.bind(template,finalTestNumber,args.url), restApiTestsResults);
  			TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,ioArgs.xhr.status+" "+ioArgs.xhr.statusText), restApiTestsResults); //$NON-NLS-1$
  		  }
  	  };
  	  return dojo.xhrGet(args);
  }

	/**
	 * Fetches the workspace DTO by WORKSPACE_UUID and passes on any successful response.
	 */
	public Deferred<Boolean> testGETWorkspace(final Integer testNumber) {
		  final Deferred<Boolean> d = new Deferred<Boolean>();
		  ScmClient.ParmsGetWorkspace parms = new ScmClient.ParmsGetWorkspace();
		  parms.workspaceItemId = testParams.WORKSPACE_UUID;
		  
		  final String label = "/jazz/resource/virtualPath/com.ibm.team.scm.rest.dto.WorkspaceDTO/"+parms.workspaceItemId;  //$NON-NLS-1$
		  
		  ServiceResponseHandler<WorkspaceDTO> responseHandler = new ServiceResponseHandler<WorkspaceDTO>(
				  new ServiceResponseHandler.IServiceResponseCallback<WorkspaceDTO>() 
				  {
					  @Override
					  public void invoke(WorkspaceDTO workspaceDTO) {
						  TestView._dojo.place(NLS.bind(TEMPLATE_TEST_PASSED,testNumber,label), restApiTestsResults);
						  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,"200 OK"), restApiTestsResults);  //$NON-NLS-1$
						  d.callback(true);
					  }
				  },new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() 
				  {
					  @Override
					  public void invoke(TeamRepositoryExceptionData error) {
						  TestView._dojo.place(NLS.bind(TEMPLATE_TEST_FAILED,testNumber,label), restApiTestsResults);
						  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,error.status + " " + error.message), restApiTestsResults); //$NON-NLS-1$
						  d.callback(false);
					  }
				  });
		  
		  ScmClient.getWorkspace(responseHandler, parms);
		  return d;
	}

	/**
	 * Fetches the snapshot by SNAPSHOT_UUID and passes on any successful response.
	 */
	public Deferred<Boolean> testGETSnapshot(final Integer testNumber) {
		  final Deferred<Boolean> d = new Deferred<Boolean>();
		  ScmClient.ParmsGetSnapshot parms = new ScmClient.ParmsGetSnapshot();
		  parms.snapshotItemId = testParams.SNAPSHOT_UUID;

		  final String label = "/jazz/service/com.ibm.team.scm.common.internal.rest.IScmRestService2/snapshot?snapshotItemId="+parms.snapshotItemId;  //$NON-NLS-1$
		  
		  ServiceResponseHandler<SnapshotDTO> responseHandler = new ServiceResponseHandler<SnapshotDTO>(
				  new ServiceResponseHandler.IServiceResponseCallback<SnapshotDTO>() 
				  {
					  @Override
					  public void invoke(SnapshotDTO snapshotDTO) {
						  TestView._dojo.place(NLS.bind(TEMPLATE_TEST_PASSED,testNumber,label), restApiTestsResults);
						  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,"200 OK"), restApiTestsResults);  //$NON-NLS-1$
						  d.callback(true);
					  }
				  },new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() 
				  {
					  @Override
					  public void invoke(TeamRepositoryExceptionData error) {
						  TestView._dojo.place(NLS.bind(TEMPLATE_TEST_FAILED,testNumber,label), restApiTestsResults);
						  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,error.status + " " + error.message), restApiTestsResults); //$NON-NLS-1$
						  d.callback(false);
					  }
				  });
		  
		  ScmClient.getSnapshot(responseHandler, parms);
		  return d;
	}

	public Deferred<Boolean> testGETChangeSetPlus(final Integer testNumber) {
		  final Deferred<Boolean> d = new Deferred<Boolean>();
		  ScmClient.ParmsCreateChangeSetPath parms = new ScmClient.ParmsCreateChangeSetPath();
		  parms.contextItemType = "com.ibm.team.scm.Workspace"; //$NON-NLS-1$
		  parms.contextItemId = testParams.WORKSPACE_UUID;
		  parms.changeSetItemId = testParams.CHANGESET_UUID;
		  
		  // Caps how many changes the server returns in one response. The same value is sent to
		  // getChangeSetPlus and shown in the label.
		  final int MAX_CHANGES = 500; // Max number of changes we should get back at once
		  String changeSetPath = ScmClient.createChangeSetPath(parms);
		  final String label = "/jazz/service/com.ibm.team.filesystem.common.internal.rest.IFilesystemRestService2/changeSetPlus?knownTextContentTypePrefixes=text/&knownTextContentTypeStrings=application/xml&knownTextContentTypeStrings=application/javascript&knownTextContentTypeStrings=application/ecmascript&knownTextContentTypeStrings=application/x-javascript&changeSetPath="+changeSetPath+"&maxChanges="+MAX_CHANGES;  //$NON-NLS-1$
		  
		  ServiceResponseHandler<ChangeSetPlusDTO> responseHandler = new ServiceResponseHandler<ChangeSetPlusDTO>(
				  new ServiceResponseHandler.IServiceResponseCallback<ChangeSetPlusDTO>() 
				  {
					  @Override
					  public void invoke(ChangeSetPlusDTO changeSetPlusDTO) {
						  TestView._dojo.place(NLS.bind(TEMPLATE_TEST_PASSED,testNumber,label), restApiTestsResults);
						  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,"200 OK"), restApiTestsResults);  //$NON-NLS-1$
						  d.callback(true);
					  }
				  },new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() 
				  {
					  @Override
					  public void invoke(TeamRepositoryExceptionData error) {
						  TestView._dojo.place(NLS.bind(TEMPLATE_TEST_FAILED,testNumber,label), restApiTestsResults);
						  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,error.status + " " + error.message), restApiTestsResults); //$NON-NLS-1$
						  d.callback(false);
					  }
				  });
		  
		  ScmClient.getChangeSetPlus(responseHandler, changeSetPath, MAX_CHANGES);
		  return d;
	}

	/**
	 * Fetches the check-in history of RESOURCE_UUID within CHANGESET_UUID. The response is an
	 * array, and any response passes, including an empty array.
	 */
	public Deferred<Boolean> testGETChangeSetCheckinHistory(final Integer testNumber) {
		  final Deferred<Boolean> d = new Deferred<Boolean>();
		  ScmClient.ParmsChangeSetCheckinHistory parms = new ScmClient.ParmsChangeSetCheckinHistory();
		  parms.changeSetId = testParams.CHANGESET_UUID;
		  parms.versionableId = testParams.RESOURCE_UUID;
		  
		  final String label = "/jazz/service/com.ibm.team.filesystem.common.internal.rest.IFilesystemRestService2/changeSetCheckinHistory?changeSetId="+parms.changeSetId+"&versionableId="+parms.versionableId;  //$NON-NLS-1$
		  
		  ServiceResponseHandler<CheckInStatePlusDTO[]> responseHandler = new ServiceResponseHandler<CheckInStatePlusDTO[]>(
				  new ServiceResponseHandler.IServiceResponseCallback<CheckInStatePlusDTO[]>() 
				  {
					  @Override
					  public void invoke(CheckInStatePlusDTO[] checkInStateDTOs) {
						  TestView._dojo.place(NLS.bind(TEMPLATE_TEST_PASSED,testNumber,label), restApiTestsResults);
						  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,"200 OK"), restApiTestsResults);  //$NON-NLS-1$
						  d.callback(true);
					  }
				  },new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() 
				  {
					  @Override
					  public void invoke(TeamRepositoryExceptionData error) {
						  TestView._dojo.place(NLS.bind(TEMPLATE_TEST_FAILED,testNumber,label), restApiTestsResults);
						  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,error.status + " " + error.message), restApiTestsResults); //$NON-NLS-1$
						  d.callback(false);
					  }
				  });
		  
		  ScmClient.getChangeSetCheckinHistory(responseHandler, parms);
		  return d;
	}
	
	/**
	 * Lists the baseline sets of WORKSPACE_UUID. As with the other array results, any response
	 * passes regardless of its contents.
	 */
	public Deferred<Boolean> testGETBaselineSets(final Integer testNumber) {
		  final Deferred<Boolean> d = new Deferred<Boolean>();
		  ScmClient.ParmsGetBaselineSets parms = new ScmClient.ParmsGetBaselineSets();
		  parms.workspaceItemId = testParams.WORKSPACE_UUID; 
		  
		  final String label = "/jazz/service/com.ibm.team.scm.common.internal.rest.IScmRestService/baselineSets?workspaceItemId="+parms.workspaceItemId;  //$NON-NLS-1$
		  
		  ServiceResponseHandler<BaselineSet[]> responseHandler = new ServiceResponseHandler<BaselineSet[]>(
				  new ServiceResponseHandler.IServiceResponseCallback<BaselineSet[]>() 
				  {
					  @Override
					  public void invoke(BaselineSet[] baselineSets) {
						  TestView._dojo.place(NLS.bind(TEMPLATE_TEST_PASSED,testNumber,label), restApiTestsResults);
						  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,"200 OK"), restApiTestsResults);  //$NON-NLS-1$
						  d.callback(true);
					  }
				  },new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() 
				  {
					  @Override
					  public void invoke(TeamRepositoryExceptionData error) {
						  TestView._dojo.place(NLS.bind(TEMPLATE_TEST_FAILED,testNumber,label), restApiTestsResults);
						  TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,error.status + " " + error.message), restApiTestsResults); //$NON-NLS-1$
						  d.callback(false);
					  }
				  });
		  
		  ScmClient.getBaselineSets(responseHandler, parms);
		  return d;
	}

	/**
	 * Sends an OSLC stream query as a JSON REPORT tunnelled over POST. The verdict depends only on
	 * whether the status is exactly 200.
	 */
	public Deferred<Boolean> testPostOslcScmStreamQuery(final Integer testNumber) {
		XhrPostArgs args = new XhrPostArgs();
		// Builds the query URL with a page size of "25" and the other filters left empty.
		args.url = util.computeOslcScmQueryUrlWithQueryString("str", "stream", "", "", "", "", "25", "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$
	    JSMap<Object> properties = util.computeOslcScmQueryPropertyRequest("stream");  //$NON-NLS-1$
		args.handleAs = "json"; //$NON-NLS-1$
		args.headers = new JSMap<String>();
	    // Carries the REPORT method in a header while the request itself is sent as POST.
	    args.headers.put("X-Method-Override", "REPORT"); //$NON-NLS-1$ //$NON-NLS-2$
		args.postData = dojo.toJson(properties, true);
		args.handle = new IoArgs.IIOCallback() {
			@Override
			public void call(Object response, IoCallbackArgs ioArgs) {
				String template = null;
				// Any status other than 200, including other 2xx codes, is reported as a failure.
				if(ioArgs.xhr.status == 200)
					template = TEMPLATE_TEST_PASSED;
				else
					template = TEMPLATE_TEST_FAILED;
				TestView._dojo.place(NLS.bind(template,testNumber,args.url), restApiTestsResults);
				TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,ioArgs.xhr.status+" "+ioArgs.xhr.statusText), restApiTestsResults); //$NON-NLS-1$
			}
		}; 
		// The returned Deferred is what the chain in init waits on before starting the next test.
		Deferred<Boolean> xhrPost = dojo.xhr("POST", args, false); //$NON-NLS-1$
		return xhrPost;
	}

	/**
	 * Same REPORT query flow as testPostOslcScmStreamQuery, but for repository workspaces, with a
	 * page size of "25".
	 */
	public Deferred<Boolean> testPostOslcScmRepositoryWorkspaceQuery(final Integer testNumber) {
		XhrPostArgs args = new XhrPostArgs();
		args.url = util.computeOslcScmQueryUrlWithQueryString("work", "workspace", "", "", "", "", "25", "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$
	    JSMap<Object> properties = util.computeOslcScmQueryPropertyRequest("workspace"); //$NON-NLS-1$
		args.handleAs = "json"; //$NON-NLS-1$
		args.headers = new JSMap<String>();
	    args.headers.put("X-Method-Override", "REPORT"); //$NON-NLS-1$ //$NON-NLS-2$
		args.postData = dojo.toJson(properties, true);
		args.handle = new IoArgs.IIOCallback() {
			@Override
			public void call(Object response, IoCallbackArgs ioArgs) {
				String template = null;
				if(ioArgs.xhr.status == 200)
					template = TEMPLATE_TEST_PASSED;
				else
					template = TEMPLATE_TEST_FAILED;
				TestView._dojo.place(NLS.bind(template,testNumber,args.url), restApiTestsResults);
				TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,ioArgs.xhr.status+" "+ioArgs.xhr.statusText), restApiTestsResults); //$NON-NLS-1$
			}
		}; 
		Deferred<Boolean> xhrPost = dojo.xhr("POST", args, false); //$NON-NLS-1$
		return xhrPost;
	}

	/**
	 * Same REPORT query flow as testPostOslcScmStreamQuery, but for snapshots, passing only on
	 * status 200.
	 */
	public Deferred<Boolean> testPostOslcScmSnapshotQuery(final Integer testNumber) {
		XhrPostArgs args = new XhrPostArgs();
		args.url = util.computeOslcScmQueryUrlWithQueryString("snap", "snapshot", "", "", "", "", "25", "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$
	    JSMap<Object> properties = util.computeOslcScmQueryPropertyRequest("snapshot"); //$NON-NLS-1$
		args.handleAs = "json"; //$NON-NLS-1$
		args.headers = new JSMap<String>();
	    args.headers.put("X-Method-Override", "REPORT"); //$NON-NLS-1$ //$NON-NLS-2$
		args.postData = dojo.toJson(properties, true);
		args.handle = new IoArgs.IIOCallback() {
			@Override
			public void call(Object response, IoCallbackArgs ioArgs) {
				String template = null;
				if(ioArgs.xhr.status == 200)
					template = TEMPLATE_TEST_PASSED;
				else
					template = TEMPLATE_TEST_FAILED;
				TestView._dojo.place(NLS.bind(template,testNumber,args.url), restApiTestsResults);
				TestView._dojo.place(NLS.bind(TEMPLATE_RESPONSE,ioArgs.xhr.status+" "+ioArgs.xhr.statusText), restApiTestsResults); //$NON-NLS-1$
			}
		}; 
		Deferred<Boolean> xhrPost = dojo.xhr("POST", args, false); //$NON-NLS-1$
		return xhrPost;
	}
}
