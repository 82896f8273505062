package com.ibm.rqm.planning.service.internal.utils;

import com.ibm.rational.test.lm.common.model.query.BaseOptionQueryModel;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.planning.common.IArchiveableItem;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteria;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteriaHandle;
import com.ibm.rqm.planning.common.IEnumeratedCustomAttributeItem;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.INamedItem;
import com.ibm.rqm.planning.common.IScriptDatapoolRecordSelectionMap;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.internal.registry.ManualStepPredefinedAttributeRegistry;
import com.ibm.rqm.planning.common.service.rest.CustomAttributeItemUtil;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeValueRestService;
import com.ibm.rqm.planning.common.service.rest.IValidityConfigurationService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.DatapoolRecordSelectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.service.internal.Messages;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;

/**
 * Internal utility methods for common operations
 *
 */
public class PlanningRestUtil {

	private static final Logger log = Logger.getLogger(PlanningRestUtil.class);
	public static final String JSON_CUSTOMATTRIBUTE_ITEM_ID = "attributeId";
	public static final String JSON_CUSTOMATTRIBUTE_VALUE = "attributeValue";
	
	public static String getDatapoolItemIdFromTestScript(ILinkServiceLibrary linkSvc, IRepositoryItemService rSvc, IExecutionScript script) throws TeamRepositoryException {
		IItemReference sourceRef = IReferenceFactory.INSTANCE.createReferenceToItem(script);
		// Only the first datapool link is used when the script has several.
		ILinkCollection links = linkSvc.findLinksBySource("com.ibm.rqm.datapool.linkType.executionScript", sourceRef).getAllLinksFromHereOn(); //$NON-NLS-1$
		if(links.size() > 0) {
			ILink link = (ILink) links.iterator().next();
			IItemHandle dpHandle = (IItemHandle) link.getTargetRef().resolve();
			IArchiveableItem item = null;
			
			// A datapool that no longer exists is treated like an archived one and gives null.
			try {
				item = (IArchiveableItem) rSvc.fetchItem(dpHandle, null);
			} catch (ItemNotFoundException e) {
				// nothing to do
			}
			
			// Archived datapools are treated as absent, so selection criteria for them are
			// ignored.
			if (item!= null && !item.isArchived()) {
				return dpHandle.getItemId().getUuidValue(); 	
			}
		}
		return null;
		
	}
	
	public static IItemHandle getDatapoolHandle(IComponentService componentService, UUID itemId) {
		EPackage pkg = componentService.getPackage("com.ibm.rqm.datapool");  //$NON-NLS-1$
		EClassifier e = pkg.getEClassifier("Datapool"); //$NON-NLS-1$
		return ItemUtil.createItemHandle((EClass)e, itemId, null);
	}
	
	public static IItemHandle getDatapoolVariableHandle(IComponentService componentService, UUID itemId) {
		EPackage pkg = componentService.getPackage("com.ibm.rqm.datapool");  //$NON-NLS-1$
		EClassifier e = pkg.getEClassifier("DatapoolVariable"); //$NON-NLS-1$
		return ItemUtil.createItemHandle((EClass)e, itemId, null);
	}
	
	public static String getDatapoolvariableName(IRepositoryItemService rSvc, IItemHandle dpvHandle) throws TeamRepositoryException {
		INamedItem namedItem = (INamedItem) rSvc.fetchItem(dpvHandle, null);
		return namedItem.getName();
	}
	
	
	/**
	 * Get the informationStepDescriptionOnly setting for a project area
	 * @param optSvc Option Rest Service
	 * @param projectAreaItemId The UUID of the Project Area
	 * @return true or false depending on the setting
	 * @throws TeamRepositoryException
	 */
	public static boolean isInformationStepDescriptionOnly(IOptionRestService optSvc, UUID projectAreaItemId) throws TeamRepositoryException {
		// Lookup project setting to determine if the informationStepDescriptionOnly Option is enabled
		String isInformationStepDescriptionOnly = resolveProjectOption(optSvc, projectAreaItemId, IOptionRestService.ProjectCategory.TESTSCRIPT_SYSTEM_PREFERENCE, "informationStepDescriptionOnly");
		
		// if preference is set then use it
		if (isInformationStepDescriptionOnly != null && !isInformationStepDescriptionOnly.trim().isEmpty()) {
			// Boolean.valueOf gives true only for "true" ignoring case, so any other set value
			// reads as false.
			return Boolean.valueOf(isInformationStepDescriptionOnly).booleanValue();
		}
		
		return false;
	}
	
	/**
	 * Get the showChannel setting for a project area
	 * @param optSvc Option Rest Service
	 * @param projectAreaItemId The UUID of the Project Area
	 * @return true or false depending on the setting
	 * @throws TeamRepositoryException
	 */
	public static boolean isChannelEnabled(IOptionRestService optSvc, UUID projectAreaItemId) 
			throws TeamRepositoryException {
		// Lookup project setting to determine if the showChannel Option is enabled
		String showChannel = resolveProjectOption(optSvc, projectAreaItemId, IOptionRestService.ProjectCategory.EXECUTION_SYSTEM_CONSTRAINTS, "showChannel");
		
		// if preference is set then use it
		if (showChannel != null && !showChannel.trim().isEmpty()) {
			return Boolean.valueOf(showChannel);
		}
		
		return false;
	}
	
	/**
	 * @param optSvc
	 * @param vSvc
	 * @param projectAreaItemId
	 * @param gcUrl
	 * @return true if validity is enabled otherwise false
	 * @throws TeamRepositoryException
	 */
	public static boolean isValidityEnabled(IOptionRestService optSvc, IValidityConfigurationService vSvc, UUID projectAreaItemId, String gcUrl) 
			throws TeamRepositoryException {
		// Project Options are not checked if the global option is disabled
		
		if(RestUtils.isParameterSet(gcUrl) && !isGCConfigQueryParameter(gcUrl)){
			return false;
		}
		if (!vSvc.getIsValidityEnabled()) {
			return false;
		}
		// Lookup project setting
		String isValidityEnabled = resolveProjectOption(optSvc, projectAreaItemId, IOptionRestService.ProjectCategory.LINK_VALIDITY, "isValidityEnabled");
		
		// if option is set then use it
		// if not just say false
		if (isValidityEnabled != null && !isValidityEnabled.trim().isEmpty()) {
			return Boolean.valueOf(isValidityEnabled);
		}
		
		return false;
	}
	
	/**
	 * @param optSvc
	 * @param vSvc
	 * @param projectAreaItemId
	 * @param gcUrl
	 * @return noSuspectOnCaseSave setting
	 * @throws TeamRepositoryException
	 */
	public static boolean isSetValidOnSaveEnabled(IOptionRestService optSvc, IValidityConfigurationService vSvc, UUID projectAreaItemId, String gcUrl) 
			throws TeamRepositoryException {
		// Checked first, so this flag is false whenever validity itself is off, whatever the
		// stored option says.
		if (isValidityEnabled(optSvc, vSvc, projectAreaItemId, gcUrl)) {
			// Lookup project setting
			String enabled = resolveProjectOption(optSvc, projectAreaItemId, IOptionRestService.ProjectCategory.LINK_VALIDITY, "noSuspectOnCaseSave");
			// if option is set then use it
			// if not just say false
			if (enabled != null && !enabled.trim().isEmpty()) {
				return Boolean.valueOf(enabled);
			}
		}
		return false;
	}	
	
	/**
	 * @param optSvc
	 * @param vSvc
	 * @param projectAreaItemId
	 * @param gcUrl
	 * @return validOnCaseApprove setting
	 * @throws TeamRepositoryException
	 */
	public static boolean isSetValidOnApproveEnabled(IOptionRestService optSvc, IValidityConfigurationService vSvc, UUID projectAreaItemId, String gcUrl) 
			throws TeamRepositoryException {
		if (isValidityEnabled(optSvc, vSvc, projectAreaItemId, gcUrl)) {
			// Lookup project setting
			String enabled = resolveProjectOption(optSvc, projectAreaItemId, IOptionRestService.ProjectCategory.LINK_VALIDITY, "validOnCaseApprove");
			// if option is set then use it
			// if not just say false
			if (enabled != null && !enabled.trim().isEmpty()) {
				return Boolean.valueOf(enabled);
			}
		}
		return false;
	}
	/**
	 * @param gcUrl
	 * @return true if the URL contains a configuration path that is not a local configuration resource, otherwise false.
	 */
	public static boolean isGCConfigQueryParameter(String gcUrl) {
		boolean isGC = false;
		// The URL is judged by its path segments only
		if (gcUrl != null) {
			// A URL counts as a global configuration only when "/configuration/" appears after
			// position 0 and the local configuration resource path does not appear anywhere; null,
			// or "/configuration/" at the very start, gives false.
			isGC = !( gcUrl.indexOf("oslc_config/resources/com.ibm.team.vvc.Configuration/") >= 0 || gcUrl.indexOf("/configuration/") <=0);
		}
		return isGC;
	}

	/**
	 * @param optSvc
	 * @param projectAreaItemId
	 * @return true if createTCERsWithTSER option is set otherwise false
	 * @throws TeamRepositoryException
	 */
	public static boolean isCreateTCERWithTSEREnabled(IOptionRestService optSvc, UUID projectAreaItemId) 
			throws TeamRepositoryException {
		// Lookup project setting to determine if the createTCERsWithTSER Option is enabled
		String createTCERsWithTSER = resolveProjectOption(optSvc, projectAreaItemId, IOptionRestService.ProjectCategory.EXECUTION_SYSTEM_CONSTRAINTS, "createTCERsWithTSER");
		
		// if preference is set then use it
		if (createTCERsWithTSER != null && !createTCERsWithTSER.trim().isEmpty()) {
			return Boolean.valueOf(createTCERsWithTSER);
		}
		
		return false;
	}
	
	
	/**
	 * @param optSvc
	 * @param projectAreaItemId
	 * @return setRollupResultAsCurrentResult option is set otherwise true
	 * @throws TeamRepositoryException
	 */
	public static boolean isSetRollupResultAsCurrentResult(IOptionRestService optSvc, UUID projectAreaItemId) 
			throws TeamRepositoryException {
		String setRollupResultASCurrentResult = resolveProjectOption(optSvc, projectAreaItemId, IOptionRestService.ProjectCategory.EXECUTION_SYSTEM_CONSTRAINTS, "setRollupResultAsCurrentResult");
		
		if (setRollupResultASCurrentResult != null && !setRollupResultASCurrentResult.trim().isEmpty()) {
			// This is the one flag that defaults to true when the option is not set.
			return Boolean.valueOf(setRollupResultASCurrentResult);
		}
		
		// Defaults to true when the option is not set
		return true;
	}
	
	/**
	 * @param optSvc
	 * @param projectAreaItemId
	 * @return true if setDeferredVerdictOnExecCancel option is set otherwise false
	 * @throws TeamRepositoryException
	 */
	public static boolean isSetDeferredVerdictOnExecCancel(IOptionRestService optSvc, UUID projectAreaItemId) 
			throws TeamRepositoryException {
		
		String setDeferredVerdictOnExecCancel = resolveProjectOption(optSvc, projectAreaItemId, IOptionRestService.ProjectCategory.EXECUTION_SYSTEM_CONSTRAINTS, "setDeferredVerdictOnExecCancel");
		
		if (setDeferredVerdictOnExecCancel != null && !setDeferredVerdictOnExecCancel.trim().isEmpty()) {
			return Boolean.valueOf(setDeferredVerdictOnExecCancel);
		}
		
		return false;
	}
	
	/**
	 * @param optSvc
	 * @param projectAreaItemId
	 * @return true if runSuiteInSingleAdapter option is set otherwise false
	 * @throws TeamRepositoryException
	 */
	public static boolean isRunSuiteInSingleAdapter(IOptionRestService optSvc, UUID projectAreaItemId) 
			throws TeamRepositoryException {
		
		String runSuiteInSingleAdapter = resolveProjectOption(optSvc, projectAreaItemId, IOptionRestService.ProjectCategory.EXECUTION_SYSTEM_CONSTRAINTS, "runSuiteInSingleAdapter");
		
		if (runSuiteInSingleAdapter != null && !runSuiteInSingleAdapter.trim().isEmpty()) {
			return Boolean.valueOf(runSuiteInSingleAdapter);
		}
		
		return false;
	}
	
	/**
	 * @param optSvc
	 * @param projectAreaItemId
	 * @return true if distribute the testcell parallel run in multiple adapters is set otherwise false
	 * @throws TeamRepositoryException
	 */
	public static boolean isDistributeTestCellParallelRunInMultipleAdapters(IOptionRestService optSvc, UUID projectAreaItemId) 
			throws TeamRepositoryException {
		String runOnMultipleMachineForParallelTestCellRun = resolveProjectOption(optSvc, projectAreaItemId, IOptionRestService.ProjectCategory.EXECUTION_SYSTEM_CONSTRAINTS, "runOnMultipleMachineForParallelTestCellRun");
		
		if (runOnMultipleMachineForParallelTestCellRun != null && !runOnMultipleMachineForParallelTestCellRun.trim().isEmpty()) {
			return Boolean.valueOf(runOnMultipleMachineForParallelTestCellRun);
		}
		
		return false;
	}
	
	/**
	 * @param optSvc
	 * @param projectAreaItemId
	 * @return true if allowTestQueueAnyMachine option is set, false otherwise
	 * @throws TeamRepositoryException
	 */
	public static boolean isAllowTestQueueAnyMachine(IOptionRestService optSvc, UUID projectAreaItemId) 
			throws TeamRepositoryException {
		// Lookup project setting to determine if the allowTestQueueAnyMachine Option is enabled
		String allowTestQueueAnyMachine = resolveProjectOption(optSvc, projectAreaItemId, IOptionRestService.ProjectCategory.EXECUTION_SYSTEM_CONSTRAINTS, "allowTestQueueAnyMachine");
		
		// if preference is set then use it
		if (allowTestQueueAnyMachine != null && !allowTestQueueAnyMachine.trim().isEmpty()) {
			return Boolean.valueOf(allowTestQueueAnyMachine);
		}
		
		return false;
	}
	
	public static ArrayList<UUID> getProjectAreasForQueuingModelEnabledOption(IQueryService qSvc, IRepositoryItemService rSvc) throws TeamRepositoryException {

		// Options of every project in the execution category are read, 512 per page, and a project
		// is added when allowTestQueueAnyMachine parses to true.
		BaseOptionQueryModel.OptionQueryModel model = BaseOptionQueryModel.OptionQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		ArrayList<Object> queryParams = new ArrayList<Object>();
		String category = IOptionRestService.ProjectCategory.EXECUTION_SYSTEM_CONSTRAINTS.name();
		// add all the parameters to predicate, query and query parameters list
		IPredicate predicate = model.category()._eq(query.newStringArg());
		queryParams.add(category);
		query.filter(predicate);
		query.distinct();

		// execute query
		IItemQueryPage page = qSvc.queryItems(query, queryParams.toArray(), 512);
		ArrayList<UUID> projectAreaList = new ArrayList<UUID>();
		// Pages are fetched until hasNext is false; a project appears once per matching option
		// item.
		do {
			// fetch the objects.
			for (IItem item : rSvc.fetchItems(page.handlesAsArray(), null)) {
				//extract the option from the query result
				IOption option = (IOption) item;
				//extract the value of the option
				String jsonPrefValue = (String) option.getValue();
				if (jsonPrefValue != null && jsonPrefValue.length() > 0) {
					//parse the value to check if the value has allowTestQueueAnyMachine and if that is true
					JSONObject prefJSONArray = JSONUtil.toJSONObject(jsonPrefValue);
					Object allowQueuing = prefJSONArray.get("allowTestQueueAnyMachine");
					if(allowQueuing != null) {
						Boolean allowTestQueueAnyMachine = Boolean.valueOf(allowQueuing.toString());
						if(allowTestQueueAnyMachine) {
							projectAreaList.add(option.getProjectArea().getItemId());
						}
					}
				}
			}
			if (!page.hasNext()) {
				break;
			} else {
				page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
			}
		} while (true);
		
		return projectAreaList;
	
		
	}

	/**
	 * Same paging scan as the queuing query, keyed on doReserveByArtifactCheck.
	 */
	public static ArrayList<UUID> getProjectAreasForReservedByArtifactEnabledOption(IQueryService qSvc, IRepositoryItemService rSvc) throws TeamRepositoryException {

		BaseOptionQueryModel.OptionQueryModel model = BaseOptionQueryModel.OptionQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		ArrayList<Object> queryParams = new ArrayList<Object>();
		String category = IOptionRestService.ProjectCategory.EXECUTION_SYSTEM_CONSTRAINTS.name();
		// add all the parameters to predicate, query and query parameters list
		IPredicate predicate = model.category()._eq(query.newStringArg());
		queryParams.add(category);
		query.filter(predicate);
		query.distinct();

		// execute query
		IItemQueryPage page = qSvc.queryItems(query, queryParams.toArray(), 512);
		ArrayList<UUID> projectAreaList = new ArrayList<UUID>();
		do {
			// fetch the objects.
			for (IItem item : rSvc.fetchItems(page.handlesAsArray(), null)) {
				//extract the option from the query result
				IOption option = (IOption) item;
				//extract the value of the option
				String jsonPrefValue = (String) option.getValue();
				if (jsonPrefValue != null && jsonPrefValue.length() > 0) {
					//parse the value to check if the value has doReserveByArtifactCheck and if that is true
					JSONObject prefJSONArray = JSONUtil.toJSONObject(jsonPrefValue);
					Object doReserveByArtifact = prefJSONArray.get("doReserveByArtifactCheck");
					if(doReserveByArtifact != null) {
						Boolean isReserveByArtifactCheck = Boolean.valueOf(doReserveByArtifact.toString());
						if(isReserveByArtifactCheck) {
							projectAreaList.add(option.getProjectArea().getItemId());
						}
					}
				}
			}
			if (!page.hasNext()) {
				break;
			} else {
				page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
			}
		} while (true);
		
		return projectAreaList;
	
		
	}
	
	/**
	 * Calculates the DTO for data pool selection optionally using
	 * the selection criteria of the test case.
	 * @param script
	 * @param vtch
	 * @param rSvc
	 * @param linkSvc
 	 * @return instance for datapool record selection DTO
	 * @throws TeamRepositoryException
	 */
	public static DatapoolRecordSelectionDTO getDataSelectionDTO(IExecutionScript script,
 			IVersionedTestCaseHandle vtch, IRepositoryItemService rSvc, final ILinkServiceLibrary linkSvc) throws TeamRepositoryException {
		// if data selection criteria is set on the test case for this script then it overrides the script's selection
		// get data selection criteria from the test case. It is done only if version test case was passed an an argument
		List<IScriptDatapoolRecordSelectionMap> scriptRecordMap = null;
		DatapoolRecordSelectionDTO selectionDTO = null;
		boolean testCaseCriteriaExists = false;
		// Without a versioned test case only the script's own criteria can apply.
		if (vtch != null) {
			IVersionedTestCase vtc = (IVersionedTestCase) rSvc.fetchItem(vtch, null);
			// get the test case using the versioned test case
			ITestCaseHandle tch = vtc.getTestCase();
			ITestCase tc = (ITestCase) rSvc.fetchItem(tch, null);
			scriptRecordMap = tc.getScriptDatapoolRecordSelectionMap();
		}
		// does the script have a datapool?
		// although the data selection criteria is optional, the data selection is allowed only when a datapool is present

		String datapoolItemId = getDatapoolItemIdFromTestScript(linkSvc, rSvc, script);

		// No selection is returned when the script has no live datapool, even if criteria are
		// stored.
		if (datapoolItemId != null) {

			// resolve test case to data selection criteria handle
			IDatapoolRecordSelectionCriteriaHandle testCaseRecordSelectionHandle = null;
			if(scriptRecordMap != null) {
				for (IScriptDatapoolRecordSelectionMap sdrs : scriptRecordMap) {
					// The first map entry for this script wins.
					if (sdrs.getExecutionScript().sameItemId(script)) {
					 	testCaseRecordSelectionHandle = sdrs.getRecordSelectionCriteria();
						break;
					}
				}
			}
			// the script's selection criteria is used only if the test case has none for this datapool
			if (testCaseRecordSelectionHandle != null) {
				IDatapoolRecordSelectionCriteria selection = (IDatapoolRecordSelectionCriteria) rSvc.fetchItem(testCaseRecordSelectionHandle, null);
				// is there a datapool defined and does it match the required datapool
				if (datapoolItemId.equals(selection.getDatapool().getItemId().getUuidValue())) {
					selectionDTO = RestFactory.eINSTANCE.createDatapoolRecordSelectionDTO();
					selectionDTO.setVariableItemId(selection.getDatapoolVariable().getItemId().getUuidValue());
					selectionDTO.setValue(selection.getValue());

					selectionDTO.setVariableName(getDatapoolvariableName(rSvc, selection.getDatapoolVariable()));
					testCaseCriteriaExists = true;
				}
			}
			if (!testCaseCriteriaExists) {
				IDatapoolRecordSelectionCriteriaHandle selectionHandle = script.getDatapoolRecordSelectionCriteria();
				if (selectionHandle != null) {
					IDatapoolRecordSelectionCriteria selection = (IDatapoolRecordSelectionCriteria) rSvc.fetchItem(selectionHandle, null);
					selectionDTO = RestFactory.eINSTANCE.createDatapoolRecordSelectionDTO();
					selectionDTO.setVariableItemId(selection.getDatapoolVariable().getItemId().getUuidValue());
					selectionDTO.setValue(selection.getValue());
					selectionDTO.setVariableName(getDatapoolvariableName(rSvc, selection.getDatapoolVariable()));
				}
			}
		}
		return selectionDTO;
	}
	
	

	  /**
	   * Resolves the script-in-suite option for a project area identified by it's itemId
	   * 
	   * @return true if script-in-suite is enabled in the project area.
	   */
	  public static boolean isScriptInSuiteEnabled(IOptionRestService optionRestService,
			  UUID projectAreaUuid) throws TeamRepositoryException {
	    String scriptExecution = resolveProjectOption(optionRestService, projectAreaUuid, 
	    							IOptionRestService.ProjectCategory.TESTCASE_SYSTEM_PREFERENCE, "useScriptInSuite");
	    if (scriptExecution != null && ! scriptExecution.trim().isEmpty()) {
	    	return Boolean.valueOf(scriptExecution);
	    }
 
	    return false;
	  }

	  public static boolean isAddTestCaseToPlanIfSuiteAddedToPlanEnabled(IOptionRestService optionRestService,
			  UUID projectAreaUuid) throws TeamRepositoryException {
	    String addTestCaseToPlanIfSuiteAddedToPlan = resolveProjectOption(optionRestService, projectAreaUuid, 
	    							IOptionRestService.ProjectCategory.TESTCASE_SYSTEM_PREFERENCE, "addTestCaseToPlanIfSuiteAddedToPlan");
	    
	    if (addTestCaseToPlanIfSuiteAddedToPlan != null && ! addTestCaseToPlanIfSuiteAddedToPlan.trim().isEmpty()) {
	    	return Boolean.valueOf(addTestCaseToPlanIfSuiteAddedToPlan);
	    } 
	    
	    return false;
	  }
	  

	  public static boolean isAddTestCaseToPlanIfTestCaseAddedToSuiteEnabled(IOptionRestService optionRestService, 
			  UUID projectAreaUuid) throws TeamRepositoryException {
	    String addTestCaseToPlanIfTestCaseAddedToSuite =  resolveProjectOption(optionRestService, projectAreaUuid, 
	    							IOptionRestService.ProjectCategory.TESTCASE_SYSTEM_PREFERENCE, "addTestCaseToPlanIfTestCaseAddedToSuite");
	    
	    if (addTestCaseToPlanIfTestCaseAddedToSuite != null && ! addTestCaseToPlanIfTestCaseAddedToSuite.trim().isEmpty()) {
	    	return Boolean.valueOf(addTestCaseToPlanIfTestCaseAddedToSuite);
	    }
	    
	    return false;
	  }	
	  
	 
	  public static int resolveDefaultTestCaseWeight(IOptionRestService optionRestService, 
			  UUID projectAreaUuid) throws TeamRepositoryException {
	    String defaultTestCaseWeight = resolveProjectOption(optionRestService, projectAreaUuid, 
	    							IOptionRestService.ProjectCategory.TESTCASE_SYSTEM_PREFERENCE, "defaultTestCaseWeight");
	    
	    if (defaultTestCaseWeight != null && ! defaultTestCaseWeight.trim().isEmpty()) {
	    	// A non-numeric weight throws NumberFormatException rather than falling back to the
	    	// default of 100.
	    	return Integer.valueOf(defaultTestCaseWeight);
	    }
	    
	    return 100; 
	  }
	  
	  
	  public static int resolveDefaultTestSuiteWeight(IOptionRestService optionRestService,  
			  UUID projectAreaUuid) throws TeamRepositoryException {
	    String defaultTestSuiteWeight = resolveProjectOption(optionRestService, projectAreaUuid, 
	    							IOptionRestService.ProjectCategory.TESTCASE_SYSTEM_PREFERENCE, "defaultTestSuiteWeight");
	    
	    if (defaultTestSuiteWeight != null && ! defaultTestSuiteWeight.trim().isEmpty()) {
	    	return Integer.valueOf(defaultTestSuiteWeight); 
	    }

	    return 100; 
	  }
	  
	  
	  /**
	   * Returns the raw option value as a string, or null when the project has no option in this
	   * category, its JSON is blank, or the name is absent. All project flag methods treat null or
	   * blank as their default.
	   */
	  public static String resolveProjectOption(IOptionRestService optionRestService, 
			  UUID projectAreaUuid, IOptionRestService.ProjectCategory projectCategory, String optionName) throws TeamRepositoryException {
		IOption option;
	    IOptionRestService.GetOptionParameters getOptionParameters = new IOptionRestService.GetOptionParameters();
	    getOptionParameters.category = projectCategory.name();
	    getOptionParameters.projectAreaItemId = projectAreaUuid;
	    option = optionRestService.getProjectOption(getOptionParameters);
	    if (option != null) {
	      String optionValueJson = option.getValue();
	      if (optionValueJson != null && ! optionValueJson.trim().isEmpty()) {
		      JSONObject optionValueObj = JSONUtil.toJSONObject(optionValueJson);
		      Object optionValue = optionValueObj.get(optionName);
		      if (optionValue != null) {
		  	    return optionValue.toString();
		      }
	      }
	    }
	    return null;
	  }
	  
	  /**
	   * @return  List of all predefined manual step id.
	   */
	  public static List<String> getPredefinedAttributeForManualStep(){
		  
		  // The returned list follows the registry map's key order, one id per registered type.
		  Map<String, SimpleExtensionType> predefinedAttributeMap = ManualStepPredefinedAttributeRegistry.getInstance().getTypes();
		  Set<String> keys = predefinedAttributeMap.keySet();
		  List<String> predefinedAttributeIdList = new ArrayList<String>();
		  for(String key : keys ){
			  SimpleExtensionType type = predefinedAttributeMap.get(key);
			  predefinedAttributeIdList.add(type.getId());
		  }		  
		  
		  return predefinedAttributeIdList;
	  }
	  
	  /**
	   * Process custom attribute enumerated values.
	   * @param artifact The Artifact to set the custom attributes on
	   * @param jsonAttributes String json encoding
	   * @param rSvc
	   * @throws TeamRepositoryException
	   */
	  public static void processCustomAttributesWithEnumeration(ICustomAttributeItem artifact, String jsonAttributes, IRepositoryItemService rSvc,
			  final ICustomAttributeValueRestService customAttrValueSvc) throws TeamRepositoryException {
		  JSONArray jsArrayList = processCustomAttributesCommon(artifact, jsonAttributes, rSvc);
		  // customAttrValueSvc is required here because enumerated entries call it; the
		  // non-enumerated variants pass null, and an enumerated entry on an enumerated item would
		  // then fail.
		  processCustomAttributeJson(jsArrayList, artifact, rSvc, customAttrValueSvc);
	  }
	  /**
	   * Process custom attributes
	   * @param artifact The Artifact to set the custom attributes on
	   * @param jsonAttributes String json encoding
	   * @param rSvc
	   * @throws TeamRepositoryException
	   */
	  public static void processCustomAttributes(ICustomAttributeItem artifact, String jsonAttributes, IRepositoryItemService rSvc) throws TeamRepositoryException {
		  JSONArray jsArrayList = processCustomAttributesCommon(artifact, jsonAttributes, rSvc);
		  processCustomAttributeJson(jsArrayList, artifact, rSvc, null);
	  }
		/**
		 * Append custom attributes
		 * @param artifact The Artifact to set the custom attributes on
		 * @param jsonAttributes String json encoding
		 * @param rSvc
		 * @throws TeamRepositoryException
		 */
		@SuppressWarnings("unchecked")
	  public static void updateCustomAttributes(ICustomAttributeItem artifact, String jsonAttributes, IRepositoryItemService rSvc) throws TeamRepositoryException {
		  // Unlike processCustomAttributes, this never removes attributes missing from the JSON;
		  // it only adds or updates the ones listed.
		  JSONArray jsArrayList = JSONUtil.toJSONArray(jsonAttributes);
		  processCustomAttributeJson(jsArrayList, artifact, rSvc, null);
	  }
	
	  /**
	   * Process <code> Json array </code> for custom attributes.
	   * @param jsonAttributes
	   * @param artifact
	   * @param rSvc
	   * @return
	   * @throws TeamRepositoryException
	   */
	  private static JSONArray processCustomAttributesCommon(ICustomAttributeItem artifact, String jsonAttributes, IRepositoryItemService rSvc) throws TeamRepositoryException {
		  // A null string leaves the artifact untouched and returns null, so the later value pass
		  // does nothing.
		  if(jsonAttributes == null){
			  return null;
		  }

		  // An empty string, unlike null, clears every custom attribute on the artifact.
		  if (jsonAttributes.length() == 0) { 
			  // Explicitly over writing and existing customAttributes
			  // with an empty list and so we want to remove them all
			  artifact.getCustomAttributes().clear();
			  return null;
		  }

		  JSONArray jsArrayList = JSONUtil.toJSONArray(jsonAttributes);

		  // Remove the artifact's attributes that are not in the JSON list.

		  Iterator<ICustomAttributeHandle> iter = artifact.getCustomAttributes().iterator();
		  List<ICustomAttributeHandle> toRemove = new ArrayList<ICustomAttributeHandle>();
		  while (iter.hasNext()) {
			  ICustomAttributeHandle handle = iter.next();
			  boolean found = false;
			  for (Object o : jsArrayList) {
				  JSONObject jsObj = (JSONObject) o;
				  // Ids are compared as UUID strings, so a JSON entry whose id is not a string
				  // never matches and the attribute is removed.
				  if (handle.getItemId().getUuidValue().equals(jsObj.get(JSON_CUSTOMATTRIBUTE_ITEM_ID))) {
					  found = true;
					  break;
				  }
			  }
			  if (!found) {
				  toRemove.add(handle);
			  }
		  }

		  if (toRemove.size() > 0) {
			  int numAttr = toRemove.size();
			  ICustomAttributeHandle[] attibutesToRemove = toRemove.toArray(new ICustomAttributeHandle[numAttr]);
			  for (int i = 0; i < numAttr; ++i) {
				  ICustomAttribute attribute = (ICustomAttribute) rSvc.fetchItem(attibutesToRemove[i], null);
				  CustomAttributeItemUtil.removeCustomAttribute(artifact, attribute);
			  }
		  } 
		  return jsArrayList;
	  }
	  
	  /**
	   * Applies the custom attribute values of the JSON list to the artifact.
	   * @param jsArrayList
	   * @param artifact
	   * @param rSvc
	   * @throws TeamRepositoryException
	   */
	  private static void processCustomAttributeJson(JSONArray jsArrayList, ICustomAttributeItem artifact, IRepositoryItemService rSvc, final ICustomAttributeValueRestService customAttrValueSvc) throws TeamRepositoryException {
		  if(jsArrayList == null) {
			  return;
		  }
		  @SuppressWarnings("unchecked")
		  ListIterator<JSONObject> jsIterator = jsArrayList.listIterator();
		  while (jsIterator.hasNext()) {
			  JSONObject jsObject = jsIterator.next();
			  String attributeItemId = (String) jsObject.get(JSON_CUSTOMATTRIBUTE_ITEM_ID);
			  String attributeValue = (String) jsObject.get(JSON_CUSTOMATTRIBUTE_VALUE);
			  try {
				  ICustomAttributeHandle handle = (ICustomAttributeHandle) ICustomAttribute.ITEM_TYPE.createItemHandle(UUID.valueOf(attributeItemId), null);
				  ICustomAttribute attribute = (ICustomAttribute) rSvc.fetchItem(handle, null);
				  Object value = null;
				  // Types 0 and 1 hold text, 2 integer, 3 timestamp and 4 enumeration; any other
				  // type value leaves value null and the entry is skipped.
				  switch (attribute.getType().getValue()) {
				  case 0:
				  case 1:
					  // text values
					  value = attributeValue;
					  break;
				  case 2:
					  // integer value
					  if (RestUtils.isParameterSet(attributeValue) == false) {
						  // Empty string for integeters is equivalent to NULL value
						  // and so remove it
						  if (artifact.hasCustomAttribute(attribute)) {
							  // We AddCustomAttribute in another code block to stay consistent
							  artifact.removeCustomAttribute(attribute);
						  }
						  break;
					  }
					  try{
						  value = Integer.valueOf(attributeValue);
					  } catch (NumberFormatException e){
						  log.error("Unable to parse value for " + attribute.getName());
					  }
					  break;
				  case 3:
					  // timestamp value
					  if (RestUtils.isParameterSet(attributeValue) == false) {
						  // Empty string for timestamp are equivalent to NULL value
						  // and so remove it
						  if (artifact.hasCustomAttribute(attribute)) {
							  // We AddCustomAttribute in another code block to stay consistent
							  artifact.removeCustomAttribute(attribute);
						  }
						  break;
					  }
					  // The timestamp is read as epoch milliseconds, for example "0" is the epoch
					  // start; a non-numeric string throws NumberFormatException, which is turned
					  // into a TeamRepositoryException below.
					  value = new Timestamp(Long.parseLong(attributeValue));
					  break;
				  case 4:
					  // enumerated value
					  if(artifact instanceof IEnumeratedCustomAttributeItem && RestUtils.isParameterSet(attributeValue)){
						  IEnumeratedCustomAttributeItem item = (IEnumeratedCustomAttributeItem)artifact;
						  value = attributeValue;
						  ICustomAttributeValueRestService.ParamsGetCustomAttributeValue params = new ICustomAttributeValueRestService.ParamsGetCustomAttributeValue();
						  params.customAttributeItemId = attributeItemId;
						  params.name = value.toString();
						  params.processArea = attribute.getProjectArea().getItemId().getUuidValue();
						  params.includeArchived = true;
						  ICustomAttributeValue customValue =  customAttrValueSvc.getCustomAttributeValue(params);
						  // An enumerated value name that is not known for the attribute, archived
						  // ones included, is created in the attribute's project area before it is
						  // attached.
						  if(customValue == null ){
							  ICustomAttributeValueRestService.ParamsPostCustomAttributeValue postParams = new ICustomAttributeValueRestService.ParamsPostCustomAttributeValue();
							  postParams.newCustomAttributeValue = true;
							  postParams.customAttributeItemId = attributeItemId;
							  postParams.name = value.toString();
							  postParams.processArea = attribute.getProjectArea().getItemId().getUuidValue();
							  
							  customValue = customAttrValueSvc.postCustomAttributeValue(postParams);
						  }
						  if(customValue != null){
							  item.getEnumeratedCustomAttributeValues().add(customValue);
						  }
					  }
					  break;
				  }
				  // Enumerated values (type 4) are held in the artifact's enumerated value list,
				  // never through setValue, so they are left out here. A null value, which comes
				  // from a blank or unparsable integer or a blank timestamp, leaves the attribute
				  // as it is.
				  if (value != null && attribute.getType().getValue() != 4){
					  if (!artifact.hasCustomAttribute(attribute)) {
						  artifact.addCustomAttribute(attribute);
					  }
					  artifact.setValue(attribute, value);
				  }
			  } catch (RuntimeException e) {
				  // Any runtime failure for one entry, such as a bad UUID, a non-string value, a
				  // class cast or an unparsable timestamp, is rethrown as a
				  // TeamRepositoryException naming the attribute id and value; entries applied
				  // before it stay applied.
				  throw new TeamRepositoryException(Messages.getClientString("Planning_TestArtifactRestCommon_3",new Object[]{String.valueOf(attributeItemId), String.valueOf(attributeValue)})); //$NON-NLS-1$
			  }
		  }
	  }

	  /**
	   * check the missing required attribute values in the provided <code> ICustomAttibuteItem</code>
	   * @param artifact
	   * @param requiredAttributes
	   * @param rSvc
	   * @return
	 * @throws TeamRepositoryException
	   */
	  public static ICustomAttribute findMissingRequiredCustomAttribute(ICustomAttributeItem artifact, List<ICustomAttribute> requiredAttributes, IRepositoryItemService rSvc) throws TeamRepositoryException {
		  // Returns the first required attribute that is missing or has no usable value, or null
		  // when all are satisfied.
		  boolean found;
		  List<ICustomAttributeHandle> enumeratedCustomAttributes = new ArrayList<ICustomAttributeHandle>();
		  if(artifact instanceof IEnumeratedCustomAttributeItem){
			  IEnumeratedCustomAttributeItem item = (IEnumeratedCustomAttributeItem) artifact;
			  List<ICustomAttributeValueHandle> values = item.getEnumeratedCustomAttributeValues();
			  // Each enumerated value is fetched to find its owning attribute, one fetch per
			  // value.
			  for(ICustomAttributeValueHandle handle : values){
				  ICustomAttributeHandle attribH =((ICustomAttributeValue)rSvc.fetchItem(handle, null)).getCustomAttribute();
				  enumeratedCustomAttributes.add(attribH);
			  }
			  
		  }
		  List<ICustomAttributeHandle> handles = artifact.getCustomAttributes();
		  for (ICustomAttribute attribute : requiredAttributes) {
			  found = false;
			  // Loop through the artifact's attributes and check if the
			  // required attribute is present
			  for (ICustomAttributeHandle handle : handles) {
				  if (attribute.sameItemId(handle)) {
					  found = true;
					  // Found it now check if there is value
					  Object value = artifact.getValue(attribute);
					  // A present attribute with null value counts as missing, even before the
					  // enumerated values are checked.
					  if (value == null) {
						  // Missing attribute
						  return attribute;
					  }
					  // Found the required value.  Make sure it is not blank
					  switch (attribute.getType().getValue()) {
					  case 0:
					  case 1:
						  if (! RestUtils.isParameterSet((String) value)) {
							  // The value is set to a blank string on a required attribute
							  return attribute;
						  }
						  break;
					  case 2:
						  // A required integer or timestamp stored with another type is reported
						  // as missing.
						  if (!(value instanceof Integer)) {
							  return attribute;
						  }
						  break;
					  case 3:
						  if (!(value instanceof java.sql.Timestamp)) {
							  return attribute;
						  }
						  break;
					  }
				  }
			  }
			  // Enumerated attributes are held as values of the artifact
			  if (!found) {
				  for (ICustomAttributeHandle enumeratedAttribHandle : enumeratedCustomAttributes ) {
					  if (attribute.sameItemId(enumeratedAttribHandle)) {
						  found = true;
						  break;
					  }
				  }
			  }
			  if (found == false) {
				  // Did not find the attribute at all
				  return attribute;
			  }
		  }
		  return null;
	  }
}
