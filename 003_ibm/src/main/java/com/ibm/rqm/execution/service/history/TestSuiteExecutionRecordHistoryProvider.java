/*
 * Builds the change history for test suite execution records. activate fills the inherited
 * attributes and references maps with the record features to track, each mapped to null.
 * resolveItemReference turns a referenced item handle into a label and value pair by fetching the
 * item through the repository item service. getValueDisplayName formats raw priority, estimate and
 * time-spent values for display. referenceItemModified hands custom attribute reference changes to
 * PlanningHistoryUtils.
 */
package com.ibm.rqm.execution.service.history;

import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultStateRestService;
import com.ibm.rqm.execution.service.internal.rest.Messages;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.integration.service.history.AbstractHistoryProvider;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.service.history.PlanningHistoryUtils;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.DurationFormat;

import java.util.List;

public final class TestSuiteExecutionRecordHistoryProvider extends AbstractHistoryProvider<ITestSuiteExecutionRecord> {

	/**
	 * Registers six plain attributes and nine references of the record; every entry maps to null,
	 * so only the keys carry meaning here.
	 */
	protected final void activate() {
		attributes.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Name(), null);		
		attributes.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Weight(), null);
		attributes.put(ExecutionPackage.eINSTANCE.getExecutionRecord_ExecutionPriority(), null);
		attributes.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Estimate(), null);
		attributes.put(ExecutionPackage.eINSTANCE.getExecutionRecord_TimeSpent(), null);
		attributes.put(ExecutionPackage.eINSTANCE.getTestSuiteExecutionRecord_Summary(), null);

		references.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Owner(), null);
		references.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Phase(), null);
		references.put(ExecutionPackage.eINSTANCE.getExecutionRecord_TestPlan(), null);
		references.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Configuration(), null);
		references.put(ExecutionPackage.eINSTANCE.getTestSuiteExecutionRecord_VSuite(), null);
		references.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Collections(), null);
		references.put(ExecutionPackage.eINSTANCE.getTestSuiteExecutionRecord_CurrentResult(), null);
		references.put(ExecutionPackage.eINSTANCE.getExecutionRecord_CustomAttributes(), null);
		references.put(ExecutionPackage.eINSTANCE.getExecutionRecord_ProjectArea(), null);
	}

	@Override
	protected final ITestSuiteExecutionRecord createPredecessor(ITestSuiteExecutionRecord context) {
		ITestSuiteExecutionRecord ter = (ITestSuiteExecutionRecord) ITestSuiteExecutionRecord.ITEM_TYPE.createItem();
		setCreationDate(ter);
		return ter;
	}

	public final String getArtifactName(IAuditableHandle itemHandle) throws TeamRepositoryException {
		// The cast assumes the handle resolves to a test suite execution record; any other item
		// type fails with a ClassCastException.
		ITestSuiteExecutionRecord suite = (ITestSuiteExecutionRecord) initializeItem(itemHandle);
		return suite.getName();
	}
	
	public String getArtifactId(IAuditableHandle itemHandle) throws TeamRepositoryException {
		ITestSuiteExecutionRecord suite = (ITestSuiteExecutionRecord) initializeItem(itemHandle);
		// The numeric id is returned as a decimal string, so id 42 becomes "42".
		return String.valueOf(suite.getId());
	}

	@Override
	public final ResolvedReference resolveItemReference(IItemHandle itemHandle) throws TeamRepositoryException {
		// A null handle skips every type check and goes straight to the base class; each branch
		// below matches one item type, and any unmatched type also falls back to the base class.
		if(itemHandle == null) {
			return super.resolveItemReference(itemHandle);
		}
		else if (ItemUtil.isSameItemType(IVersionedTestPlan.ITEM_TYPE, itemHandle.getItemType())) {
			IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			// Two fetches are needed because the versioned plan only holds a handle to the plan
			// itself; the value reads "id: name", for example "12: Regression".
			IVersionedTestPlan item = (IVersionedTestPlan) rSvc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			ITestPlan testPlan = (ITestPlan) rSvc.fetchItem(item.getTestPlan(), IRepositoryItemService.COMPLETE);
			return new ResolvedReference(getDisplayName(itemHandle), 
			 				Integer.toString(testPlan.getId()) + ": " + testPlan.getName());
		}
		else if (ItemUtil.isSameItemType(ITestPhase.ITEM_TYPE, itemHandle.getItemType())) {
			IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			ITestPhase item = (ITestPhase)rSvc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);	
			ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(ISnapshotMapService.class);
			// The phase name comes from TestPhaseUtil with both the repository and snapshot map
			// services rather than from a plain field read.
			String name = TestPhaseUtil.getTestPhaseName(rSvc, snapshotMapSvc, null, item);
			return new ResolvedReference(getDisplayName(itemHandle), name);
		}
		else if (ItemUtil.isSameItemType(IContributor.ITEM_TYPE, itemHandle.getItemType())) {
			// Only the name property is fetched, since the contributor's name is the only value
			// this branch uses.
			IContributor item = (IContributor) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, new String[] {IContributor.NAME_PROPERTY});	
			return new ResolvedReference(getDisplayName(itemHandle), item.getName());
		}
		else if (ItemUtil.isSameItemType(ICategory.ITEM_TYPE, itemHandle.getItemType())) {
			ICategory item = (ICategory) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			ICategoryType type = (ICategoryType) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(item.getCategoryType(), IRepositoryItemService.COMPLETE);
			// The category type name is placed in the label, not the value, giving "displayName
			// [typeName]: " followed by the category name.
			return new ResolvedReference(getDisplayName(itemHandle) + " [" + type.getName() + "]: ", item.getName());
		}
		else if (ItemUtil.isSameItemType(IExecutionResultGroup.ITEM_TYPE, itemHandle.getItemType())) {
			IExecutionResultGroup item = (IExecutionResultGroup) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			String referenceValue = item.getName();
			String executionState = item.getState();
			// A null or blank state leaves the value as just the group name; otherwise the state
			// id is looked up within the group's project area.
			if (executionState != null && executionState.trim().length() > 0) {
				IExecutionResultStateRestService.ParamsGetResultStates stateParams = new IExecutionResultStateRestService.ParamsGetResultStates();
				IExecutionResultStateRestService resultStateSvc = (IExecutionResultStateRestService) getService(IExecutionResultStateRestService.class);
				stateParams.id = executionState;
				// The project area parameter is set to the UUID string of the group's process
				// area.
				stateParams.projectArea = item.getProcessArea().getItemId().getUuidValue();
				IExecutionResultState[] executionStates = resultStateSvc.getExecutionResultStates(stateParams);
				if (executionStates != null && executionStates.length > 0) {
					// Only the first returned state is used, so a group named "Run 3" with a
					// matching state reads "Run 3: " plus that state's display name; an empty
					// result leaves the name alone.
					referenceValue = referenceValue + ": " + ExecutionResultUtil.getResultStateDisplayName(executionStates[0]);
				}
			}
			// Unlike the other branches, the label comes from the client string key
			// "testSuiteResult" instead of getDisplayName.
			return new ResolvedReference(getClientString("testSuiteResult"), referenceValue);
		}
		else if (ItemUtil.isSameItemType(IVersionedTestSuite.ITEM_TYPE, itemHandle.getItemType())) {
			IVersionedTestSuite item = (IVersionedTestSuite) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);	
			ITestSuite testSuite = (ITestSuite) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(item.getTestSuite(), IRepositoryItemService.COMPLETE);
			return new ResolvedReference(getDisplayName(itemHandle), 
					Integer.toString(testSuite.getId()) + ": " + testSuite.getName());
		}
		else if (ItemUtil.isSameItemType(IItemType.IRegistry.INSTANCE.getItemType(LmPackage.eINSTANCE.getAssetConfiguration().getName(), "com.ibm.rational.test.lm"), itemHandle.getItemType())) {			
			AssetConfiguration config = (AssetConfiguration) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			return new ResolvedReference(getDisplayName(itemHandle), config.getName());
		}
		else if (ItemUtil.isSameItemType(ICustomAttribute.ITEM_TYPE, itemHandle.getItemType())) {
			final ICustomAttribute attribute = (ICustomAttribute) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			// The value starts empty because it depends on the item that owns the reference;
			// enhanceWithRefOwnerInfo fills it in later from the captured attribute, and it stays
			// "" when that owner is not a custom attribute item.
			return new ResolvedReference(getDisplayName(itemHandle) + " [" + attribute.getName() + "]: ", "") {
				//override
				public void enhanceWithRefOwnerInfo(IItem refOwner) {
					//Compute value based on refOwner and the attribute (passed at creation time) 
					if (refOwner instanceof ICustomAttributeItem) {
						value = PlanningHistoryUtils.getAttributeStringValue((ICustomAttributeItem)refOwner, attribute);
					}
				}
			};
		}
		else {
			return super.resolveItemReference(itemHandle);
		}
	}

	public Class<?> getMessagesClass() {
		return Messages.class;
	}

	public boolean isSupportedItem(IItemHandle item) {
		// Only handles of the test suite execution record item type are supported; every other
		// type returns false.
		if (ItemUtil.isSameItemType(ITestSuiteExecutionRecord.ITEM_TYPE, item.getItemType())) {
			return true;
		}
		return false;
	}

	@Override
	protected String getValueDisplayName(String key, String value, IAuditable item) {
		// Keys are compared by feature name, so only the priority, estimate and time-spent
		// features get custom formatting here.
		if (ExecutionPackage.eINSTANCE.getExecutionRecord_ExecutionPriority().getName().equals(key)) {
			IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
			try {
				// Only the project area property of the process area is fetched, since its UUID is
				// all the priority lookup needs.
				IProcessArea processArea = (IProcessArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(((ITestSuiteExecutionRecord)item).getProcessArea(), 
								new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });
				return PlanningHistoryUtils.getPriorityDisplayName(value, processArea.getProjectArea().getItemId().getUuidValue(), pSvc);
			} catch (TeamRepositoryException e) {
				// A repository failure prints the stack trace and then drops to the base class
				// display name at the end of the method.
				e.printStackTrace();
			}
		} else if (ExecutionPackage.eINSTANCE.getExecutionRecord_Estimate().getName().equals(key) ||
				   ExecutionPackage.eINSTANCE.getExecutionRecord_TimeSpent().getName().equals(key)) {
			// The stored value must be a long integer string; it is wrapped in a Duration and
			// formatted, and a non-numeric value throws NumberFormatException.
			return DurationFormat.getInstance().format(new Duration(Long.parseLong(value)));
		}

		return super.getValueDisplayName(key, value, item);
	}
	
	protected List<Object> referenceItemModified(IItem oldRefOwner, Object oldRefItem, IItem newRefOwner, Object newRefItem) throws TeamRepositoryException {
		// Each changed reference is handed to PlanningHistoryUtils with the repository item
		// service, and the returned list describes the custom attribute changes between the old
		// and new owners.
		return PlanningHistoryUtils.computeCustomAttributeChanges((IRepositoryItemService) getService(IRepositoryItemService.class), oldRefOwner, oldRefItem, newRefOwner, newRefItem);
	}
}
