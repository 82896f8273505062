package com.ibm.rqm.oslc.suite;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.List;

public class TestSuiteResultLifecycleManager extends
		TestResultAbstractLifecycleManager {

	/**
	 * Builds a JSON array with one object per rqm_qm:testExecutionSuiteElement of the suite
	 * result. It returns null, not "[]", when there are no elements, so callers can tell an absent
	 * list from an empty one.
	 */
	private String serializeElementsJsonString(IOslcServiceUri uri,
			Model model, Resource suiteExecRes, IOslcService oslcService,
			IOslcService oslcAutoService, IRepositoryItemService itemSvc)
			throws TeamRepositoryException {
		StringBuilder jsonBuffer = new StringBuilder();
		jsonBuffer.append("[");
		// rqm_qm:testExecutionSuiteElement
		Property testExecutionSuiteElement = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"testExecutionSuiteElement");

		List<Statement> listStmts = model.listStatements(suiteExecRes,
				testExecutionSuiteElement, (RDFNode) null).toList();
		// Statement order comes from the model, not from orderIndex. The "index" field carries the
		// intended position.
		if(listStmts.size() > 0)
		{
			for (Statement suiteElementStmt:listStmts)
			{
				RDFNode suiteElementObject = suiteElementStmt.getObject();
				Resource suiteElement = suiteElementObject.asResource();
				// Serialize each element separately
				StringBuilder internalBuf = new StringBuilder();
				internalBuf.append("{");
				
				// rqm_qm:orderIndex
				Property orderIndex = model.createProperty("http://galbenia.net/ns/qm/rqm#",
						"orderIndex");
				List<Statement> orderIndexStmts = model.listStatements(
						suiteElement, orderIndex, (RDFNode) null).toList();
				// A missing orderIndex is allowed, but more than one value rejects the whole
				// request.
				if (orderIndexStmts.size() > 0)
				{
					if (orderIndexStmts.size()>1)
					{
						throw new OslcInvalidXMLException("Only one instance of " +
								"property allowed: rqm_qm:orderIndex in rqm_qm:testExecutionSuiteElement");
					}
					
					Statement orderIndexStmt = orderIndexStmts.get(0);
					int orderIndexValue = orderIndexStmt.getInt();
					// A negative index is dropped silently, so the object may start without an
					// "index" field.
					if (orderIndexValue >= 0)
					{
						// Format is "index" : 0
						String indexProperties = new StringBuilder()
								.append('"').append("index").append('"')
								.append(":").append(orderIndexValue)
								.toString();
						
						internalBuf.append(indexProperties);
					}
				}
				
				// rqm_qm:executedOnAdapter
				Property executedOnAdapter = model.createProperty("http://galbenia.net/ns/qm/rqm#",
						"executedOnAdapter");
				List<Statement> adapterStmts = model.listStatements(
						suiteElement, executedOnAdapter, (RDFNode) null).toList();
				if (adapterStmts.size() > 0)
				{
					if (adapterStmts.size()>1)
					{
						throw new OslcInvalidXMLException("Only one instance of " +
								"property allowed: rqm_qm:executedOnAdapter in rqm_qm:testExecutionSuiteElement");
					}
					
					Statement adapterStmt = adapterStmts.get(0);
					RDFNode adapterObject = adapterStmt.getObject();
					IOslcServiceUri automationAdapterUri = null;
					// A URI refers to an existing adapter. A blank node is posted to the adapter
					// factory, which creates a new item as a side effect of serializing.
					if (adapterObject.isURIResource())
					{
						automationAdapterUri = oslcAutoService.createUri(adapterStmt.getResource().getURI());
					}
					else
					{
						// Inline adapter resource: create it through its lifecycle manager
						IOslcLifecycleManager mgr = oslcAutoService.getLifecycleManager(IToolAdapter.ITEM_TYPE);
						IOslcServiceUri createUri = oslcAutoService.createFactoryUri(uri.getProjectAreaHandle(), 
								IToolAdapter.ITEM_TYPE);	
						automationAdapterUri = mgr.create(createUri,
								adapterObject.asResource());
					}
					
					// Checked after either branch, so both a referenced and a newly created
					// adapter must resolve to a single tool adapter resource with an item id.
					if ((automationAdapterUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
							|| (automationAdapterUri.getItemType() != IToolAdapter.ITEM_TYPE)
							|| (automationAdapterUri.getItemId() == null))
					{
						throw new OslcInvalidXMLException("invalid AutomationAdapter link "
								+ automationAdapterUri);
					}
					IToolAdapterHandle automationAdapterH = (IToolAdapterHandle)
							IToolAdapter.ITEM_TYPE.createItemHandle(automationAdapterUri.getItemId(),
									automationAdapterUri.getStateId());	
					IToolAdapter automationAdapter = (IToolAdapter) RepositoryUtils.fetchItem(itemSvc,
							automationAdapterH );
					// If the adapter cannot be fetched, "adapterId" is omitted rather than failing
					// the request.
					if (automationAdapter != null)
					{
						// The comma is written before the field. If "index" was skipped, the
						// object starts with "{," and is not valid JSON. Keep this in mind before
						// reordering the fields.
						internalBuf.append(",");
						// Format is "adapterId" : 2
						String adapterIdProperties = new StringBuilder()
									.append('"').append("adapterId").append('"')
									.append(":").append(automationAdapter.getId())
					                .toString();
						
						internalBuf.append(adapterIdProperties);
					}
				}

				// oslc_qm:producedByTestExecutionRecord
				Property executionRecord = model.createProperty("http://open-services.net/ns/qm#", 
						"producedByTestExecutionRecord");
				List<Statement> executionRecordStmts = model.listStatements(
						suiteElement, executionRecord, (RDFNode) null).toList();		
				if (executionRecordStmts.size() > 0)
				{
					if (executionRecordStmts.size()>1)
					{
						throw new OslcInvalidXMLException("Only one instance of " +
								"property allowed: oslc_qm:producedByTestExecutionRecord in rqm_qm:testExecutionSuiteElement");
					}
					
					Statement executionRecordStmt = executionRecordStmts.get(0);
					RDFNode executionRecordObject = executionRecordStmt.getObject();
					IOslcServiceUri createExecutionRecordUri = null;
					// Same rule as the adapter: a URI refers to an existing record, and an inline
					// resource creates a new execution record in the request's project area.
					if (executionRecordObject.isURIResource())
					{
						createExecutionRecordUri = oslcService.createUri(executionRecordStmt.getResource().getURI());
					}
					else
					{
						// Inline execution record resource: create it through its lifecycle manager
						IOslcLifecycleManager mgr = oslcService.getLifecycleManager(ITestcaseExecutionRecord.ITEM_TYPE);
						IOslcServiceUri createUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), 
								ITestcaseExecutionRecord.ITEM_TYPE);							
						createExecutionRecordUri = mgr.create(
								createUri, executionRecordObject.asResource());
					}

					if ((createExecutionRecordUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
							|| (createExecutionRecordUri.getItemType() != ITestcaseExecutionRecord.ITEM_TYPE)
							|| (createExecutionRecordUri.getItemId() == null))
					{
						throw new OslcInvalidXMLException("invalid TestExecutionRecord link "
								+ createExecutionRecordUri);
					}
					ITestcaseExecutionRecordHandle tcerH = (ITestcaseExecutionRecordHandle)
							ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(createExecutionRecordUri.getItemId(),
									createExecutionRecordUri.getStateId());	
					ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) RepositoryUtils.fetchItem(itemSvc, 
							tcerH );
					if (tcer != null)
					{
						// A negative id marks a record known only by its external id. In that case
						// the key becomes "workItemExternalId" and the external id is written
						// instead.
						boolean isIdNegative = (tcer.getId() < 0);
						internalBuf.append(",");
						// Format is "workItemid" : "3"
						// OR "workItemExternalId" : "tcer externalId"
						String workItemId = "workItemid";
						if (isIdNegative)
						{
							workItemId = "workItemExternalId";	
						}
						// The value is always quoted, even the numeric id. For example, id 3 gives
						// "workItemid":"3".
						String workItemProperties = new StringBuilder()
									.append('"').append(workItemId).append('"')
									.append(":")
									.append('"')
									.append(isIdNegative ? tcer.getExternalId() : tcer.getId())
									.append('"')
					                .toString();
						
						internalBuf.append(workItemProperties);
					}
				}
				
				// oslc_qm:executesTestScript
				Property testScript = model.createProperty("http://open-services.net/ns/qm#",
						"executesTestScript");
				List<Statement> testScriptStmts = model.listStatements(
						suiteElement, testScript, (RDFNode) null).toList();
				if (testScriptStmts.size() > 0)
				{
					if (testScriptStmts.size()>1)
					{
						throw new OslcInvalidXMLException("Only one instance of " +
								"property allowed: oslc_qm:executesTestScript in rqm_qm:testExecutionSuiteElement");
					}
					
					Statement testScriptStmt = testScriptStmts.get(0);
					RDFNode testScriptObject = testScriptStmt.getObject();
					IOslcServiceUri testScriptUri = null;
					// Inline scripts are created through the script factory before they are
					// linked.
					if (testScriptObject.isURIResource())
					{
						testScriptUri = oslcService.createUri(testScriptStmt.getResource().getURI());
					}
					else
					{
						// Inline script resource: create it through its lifecycle manager
						IOslcLifecycleManager mgr = oslcService.getLifecycleManager(IVersionedExecutionScript.ITEM_TYPE);
						IOslcServiceUri createUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), 
								IVersionedExecutionScript.ITEM_TYPE);	
						testScriptUri = mgr.create(createUri,
								testScriptObject.asResource());
					}
					
					if ((testScriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
							|| (testScriptUri.getItemType() != IVersionedExecutionScript.ITEM_TYPE)
							|| (testScriptUri.getItemId() == null))
					{
						throw new OslcInvalidXMLException("invalid TestScript link "
								+ testScriptUri);
					}
					IVersionedExecutionScriptHandle scriptH = (IVersionedExecutionScriptHandle)
							IVersionedExecutionScript.ITEM_TYPE.createItemHandle(testScriptUri.getItemId(),
									testScriptUri.getStateId());	
					IVersionedExecutionScript script = (IVersionedExecutionScript)
							RepositoryUtils.fetchItem(itemSvc, scriptH);
					if (script != null)
					{
						internalBuf.append(",");
						// Format is "testScriptId" : "uuid"
						String testScriptProperties = new StringBuilder()
									.append('"').append("testScriptId").append('"')
									.append(":").append('"').append(script.getItemId().getUuidValue()).append('"')
					                .toString();
						
						internalBuf.append(testScriptProperties);
					}
				}
				
				internalBuf.append("}");
				// add each element into the array
				jsonBuffer.append(internalBuf.toString());
				jsonBuffer.append(",");
			}
			// delete last comma
			jsonBuffer.deleteCharAt(jsonBuffer.length() - 1);
			jsonBuffer.append("]");
			return jsonBuffer.toString();		
		}
		else
		{
			// With no suite elements, the "[" already written is discarded and null is returned.
			return null;
		}
	}

	/**
	 * Serializes the single rqm_qm:testExecutionSuiteScriptElement as a one-object JSON array.
	 * Null is returned when there is not exactly one such element, including when there are
	 * several.
	 */
	private String serializeScriptElementsJsonString(IOslcServiceUri uri,
			Model model, Resource suiteExecRes, IOslcService oslcService,
			IOslcService oslcAutoService, IRepositoryItemService itemSvc)
			throws TeamRepositoryException {
		JSONArray array = new JSONArray();
		// All fields go into one shared object, so the array always has exactly one entry. When
		// neither property is present it is [{}].
		JSONObject description = new JSONObject();
		// rqm_qm:testExecutionSuiteScriptElement
		Property testExecutionSuiteScriptElement = model.createProperty(
				"http://galbenia.net/ns/qm/rqm#", "testExecutionSuiteScriptElement");

		List<Statement> listStmts = model.listStatements(suiteExecRes,
				testExecutionSuiteScriptElement, (RDFNode) null).toList();
		if (listStmts.size() == 1) {

			Statement suiteElementStmt = listStmts.get(0);

			RDFNode suiteElementObject = suiteElementStmt.getObject();
			Resource suiteElement = suiteElementObject.asResource();

			// rqm_qm:executedOnAdapter
			Property executedOnAdapter = model.createProperty("http://galbenia.net/ns/qm/rqm#",
					"executedOnAdapter");
			List<Statement> adapterStmts = model.listStatements(suiteElement,
					executedOnAdapter, (RDFNode) null).toList();
			if (adapterStmts.size() > 0) {
				if (adapterStmts.size() > 1) {
					throw new OslcInvalidXMLException(Messages.getClientString(
							"LifecycleManagerOnePropertyAllowed", new Object[] { "rqm_qm:executedOnAdapter" })); //$NON-NLS-1$ //$NON-NLS-2$
				}

				Statement adapterStmt = adapterStmts.get(0);
				RDFNode adapterObject = adapterStmt.getObject();
				IOslcServiceUri automationAdapterUri = null;
				// Only URI references are handled here. An inline adapter resource is ignored and
				// yields no "adapterId", unlike in serializeElementsJsonString.
				if (adapterObject.isURIResource()) {
					automationAdapterUri = oslcAutoService
							.createUri(adapterStmt.getResource().getURI());

					if ((automationAdapterUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
							|| (automationAdapterUri.getItemType() != IToolAdapter.ITEM_TYPE)
							|| (automationAdapterUri.getItemId() == null)) {
						throw new OslcInvalidXMLException(
								"LifecycleManagerInvalidAutomationAdapterURL"
										+ automationAdapterUri); 
					}
					IToolAdapterHandle automationAdapterH = (IToolAdapterHandle) IToolAdapter.ITEM_TYPE
							.createItemHandle(
									automationAdapterUri.getItemId(),
									automationAdapterUri.getStateId());
					IToolAdapter automationAdapter = (IToolAdapter) RepositoryUtils
							.fetchItem(itemSvc, automationAdapterH);
					// The fetch result is used without a null check, unlike in
					// serializeElementsJsonString.
					description.put("adapterId", automationAdapter.getId());
				}
			}

			// oslc_qm:executesTestScript
			Property testScript = model.createProperty("http://open-services.net/ns/qm#",
					"executesTestScript");
			List<Statement> testScriptStmts = model.listStatements(
					suiteElement, testScript, (RDFNode) null).toList();
			if (testScriptStmts.size() > 0) {
				if (testScriptStmts.size() > 1) {
					throw new OslcInvalidXMLException(Messages.getClientString(
							"LifecycleManagerOnePropertyAllowed", new Object[] { "oslc_qm:executesTestScript" })); //$NON-NLS-1$ //$NON-NLS-2$
				}

				Statement testScriptStmt = testScriptStmts.get(0);
				RDFNode testScriptObject = testScriptStmt.getObject();
				IOslcServiceUri testScriptUri = null;
				// Inline script resources are likewise ignored here and are not created.
				if (testScriptObject.isURIResource()) {
					testScriptUri = oslcService.createUri(testScriptStmt
							.getResource().getURI());

					if ((testScriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
							|| (testScriptUri.getItemType() != IVersionedExecutionScript.ITEM_TYPE)
							|| (testScriptUri.getItemId() == null)) {
						throw new OslcInvalidXMLException(
								Messages.getClientString("LifecycleManagerInvalidScriptURL", new Object[] { testScriptUri })); //$NON-NLS-1$
					}
					IVersionedExecutionScriptHandle scriptH = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE
							.createItemHandle(testScriptUri.getItemId(),
									testScriptUri.getStateId());
					IVersionedExecutionScript script = (IVersionedExecutionScript) RepositoryUtils
							.fetchItem(itemSvc, scriptH);
					// The key and the UUID value match the "testScriptId" field of the element
					// serializer.
					description.put("testScriptId", script.getItemId()
							.getUuidValue());
				}
			}

			array.add(description);
			return array.toString();
		} else {
			return null;
		}
	}
}
