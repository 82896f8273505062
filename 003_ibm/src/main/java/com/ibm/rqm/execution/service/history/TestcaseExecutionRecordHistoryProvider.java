/*
 * Records the change history of test case execution records. activate registers which plain
 * attributes and which item references of the record are tracked. resolveItemReference turns each
 * referenced item handle into a label and display value. getValueDisplayName renders stored
 * priority and duration strings in readable form. Custom attribute changes go to
 * PlanningHistoryUtils, and createPredecessor supplies an empty record built for that purpose.
 */
package com.ibm.rqm.execution.service.history;

import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.service.internal.rest.Messages;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.integration.service.history.AbstractHistoryProvider;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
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

/**
 * History provider for test case execution records
 */
public class TestcaseExecutionRecordHistoryProvider extends AbstractHistoryProvider<ITestcaseExecutionRecord>
{

    
    /**
     * Registers each tracked feature as a key with a null value in the inherited maps. Plain
     * values such as name, tags, weight, estimate and time spent go in attributes; links to other
     * items go in references. A feature not put in either map is not registered by this class.
     */
    protected void activate() {
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Name(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getTestcaseExecutionRecord_ReservationRequest(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getTestcaseExecutionRecord_Summary(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getTestcaseExecutionRecord_Tags(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Weight(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionRecord_ExecutionPriority(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Estimate(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionRecord_TimeSpent(), null);
        // The reference types registered from here onward include test case, default script,
        // owner, configuration, phase, test plan, current result and custom attributes, which line
        // up with the type branches in resolveItemReference.
        references.put(ExecutionPackage.eINSTANCE.getTestcaseExecutionRecord_TestCase(), null);
        references.put(ExecutionPackage.eINSTANCE.getTestcaseExecutionRecord_VDefaultScript(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Owner(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Configuration(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Phase(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionRecord_TestPlan(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Collections(), null);
        references.put(ExecutionPackage.eINSTANCE.getTestcaseExecutionRecord_CurrentResult(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionRecord_CustomAttributes(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionRecord_ProjectArea(), null);        
    }

    @Override
    protected ITestcaseExecutionRecord createPredecessor(ITestcaseExecutionRecord context)
    {
        // Builds a new, empty record of the execution record item type and stamps only its
        // creation date. The context argument is not used, so every predecessor starts from the
        // same blank state.
        ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)ITestcaseExecutionRecord.ITEM_TYPE.createItem();
        setCreationDate(ter);
        return ter;
    }
    
    @Override
    public ResolvedReference resolveItemReference(IItemHandle itemHandle) throws TeamRepositoryException
    {   
        // A null handle goes straight to the superclass, before any getItemType call that would
        // throw a NullPointerException on it.
        if (itemHandle == null)
        {
            return super.resolveItemReference(itemHandle);
        }
        
        // A versioned test case takes two fetches: the versioned item, then the test case it
        // points to. The value is "id: name", so id 42 named Login gives "42: Login".
        if (ItemUtil.isSameItemType(IVersionedTestCase.ITEM_TYPE, itemHandle.getItemType()))
        {
            IVersionedTestCase item = (IVersionedTestCase)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            ITestCase tc = (ITestCase)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(item.getTestCase(), IRepositoryItemService.COMPLETE);
            return new ResolvedReference(getDisplayName(itemHandle), Integer.toString(tc.getId()) + ": " + tc.getName());
        }
        else if (ItemUtil.isSameItemType(IVersionedTestPlan.ITEM_TYPE, itemHandle.getItemType()))
        {
            // Same two-step fetch for a versioned test plan, giving the plan's "id: name".
            IVersionedTestPlan item = (IVersionedTestPlan)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            ITestPlan tp = (ITestPlan)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(item.getTestPlan(), IRepositoryItemService.COMPLETE);
            return new ResolvedReference(getDisplayName(itemHandle), Integer.toString(tp.getId()) + ": " + tp.getName());
        }
        else if (ItemUtil.isSameItemType(IVersionedExecutionScript.ITEM_TYPE, itemHandle.getItemType()))
        {
            // Same two-step fetch for a versioned execution script, giving the script's "id:
            // name".
            IVersionedExecutionScript item = (IVersionedExecutionScript)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            IExecutionScript ts = (IExecutionScript)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(item.getExecutionScript(), IRepositoryItemService.COMPLETE);
            return new ResolvedReference(getDisplayName(itemHandle), Integer.toString(ts.getId()) + ": " + ts.getName());
        }
        else if (ItemUtil.isSameItemType(IExecutionResult.ITEM_TYPE, itemHandle.getItemType()))
        {
            // For a result, the value joins the result's own name with the display name of its
            // fetched state, as "name: state".
            IExecutionResult item = (IExecutionResult)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            IExecutionResultState state = (IExecutionResultState)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(item.getState(), IRepositoryItemService.COMPLETE);
            return new ResolvedReference(getDisplayName(itemHandle), item.getName() + ": " + ExecutionResultUtil.getResultStateDisplayName(state));
        }
        else if (ItemUtil.isSameItemType(ITestPhase.ITEM_TYPE, itemHandle.getItemType()))
        {            
            // The phase name comes from TestPhaseUtil, which is passed both the repository service
            // and the snapshot map service, with null as its third argument.
            IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
            ITestPhase item = (ITestPhase)rSvc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            ISnapshotMapService snapshotMapSvc = (ISnapshotMapService)getService(ISnapshotMapService.class);            
            String name = TestPhaseUtil.getTestPhaseName(rSvc, snapshotMapSvc, null, item);
            return new ResolvedReference(getDisplayName(itemHandle), name);
        }
        else if (ItemUtil.isSameItemType(IContributor.ITEM_TYPE, itemHandle.getItemType()))
        {
            // A contributor is shown by name only.
            IContributor contr = (IContributor)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            return new ResolvedReference(getDisplayName(itemHandle), contr.getName());
        }
        else if (ItemUtil.isSameItemType(ICategory.ITEM_TYPE, itemHandle.getItemType()))
        {
            // For a category, the label is built from a message key made of "History_" plus the
            // item type name. The category type's name goes in brackets and the label ends in ":
            // ", while the value is the category name.
            ICategory cat = (ICategory)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            ICategoryType categoryType = (ICategoryType)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(cat.getCategoryType(), IRepositoryItemService.COMPLETE);
            String displayName = Messages.getClientString("History_" + itemHandle.getItemType().getName());  //$NON-NLS-1$
            return new ResolvedReference(displayName + " [" + categoryType.getName()+ "]: ", cat.getName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if (ItemUtil.isSameItemType(IItemType.IRegistry.INSTANCE.getItemType(LmPackage.eINSTANCE.getAssetConfiguration().getName(),
                                                                                  "com.ibm.rational.test.lm"), //$NON-NLS-1$
                                         itemHandle.getItemType()))
        {
        	// The asset configuration type has no ITEM_TYPE constant here, so the branch condition
        	// finds it in the item type registry. The lookup uses the EMF class name and the
        	// "com.ibm.rational.test.lm" namespace.
        	AssetConfiguration config = (AssetConfiguration)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            return new ResolvedReference(getDisplayName(itemHandle), config.getName());
        }
        else if (ItemUtil.isSameItemType (ICustomAttribute.ITEM_TYPE,  itemHandle.getItemType())) {
            // The attribute is final so that the anonymous subclass below can capture it.
            final ICustomAttribute attribute = (ICustomAttribute) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem (itemHandle, 
                IRepositoryItemService.COMPLETE);
            
            // The value starts as an empty string and is filled only when enhanceWithRefOwnerInfo
            // gets an owner that is an ICustomAttributeItem. For any other owner it stays empty,
            // leaving only the bracketed attribute name in the label.
            return new ResolvedReference (getDisplayName(itemHandle) + " [" + attribute.getName() + "]: ", "") {  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
                @Override
                public void enhanceWithRefOwnerInfo (IItem refOwner) {
                    if (refOwner instanceof ICustomAttributeItem) {
                        this.value = PlanningHistoryUtils.getAttributeStringValue (
                            (ICustomAttributeItem) refOwner, attribute);
                    }
                }
            };
        }
        else
        {
            // Any type not matched above falls back to the superclass's generic resolution.
            return super.resolveItemReference(itemHandle);
        }
    }
    
    /**
     * Loads the record through initializeItem and returns its name; the cast assumes the handle
     * points to a test case execution record.
     */
    public String getArtifactName(IAuditableHandle itemHandle) throws TeamRepositoryException
    {
        ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) initializeItem(itemHandle);
        return ewi.getName();
    }

    /**
     * Returns the record's numeric id converted to a string, loaded the same way as the name.
     */
    public String getArtifactId(IAuditableHandle itemHandle) throws TeamRepositoryException
    {
        ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) initializeItem(itemHandle);
        return String.valueOf(ewi.getId());
    }

    /**
     * Supplies the same Messages class that resolveItemReference uses for category labels.
     */
    public Class< ? > getMessagesClass()
    {
        return Messages.class;
    }

    @Override
    protected String getValueDisplayName(String key, String value, IAuditable item) {
        // Priority values are stored as raw strings and need the project area's priority
        // configuration to display. The process area is fetched with only its project area
        // property, whose UUID is passed along.
        if (ExecutionPackage.eINSTANCE.getExecutionRecord_ExecutionPriority().getName().equals(key)) {
            IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
            try {
                IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(
                    ((ITestcaseExecutionRecord)item).getProcessArea(), new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
                return PlanningHistoryUtils.getPriorityDisplayName(value, processArea.getProjectArea().getItemId().getUuidValue(), pSvc);
            } catch (TeamRepositoryException e) {
                // If the fetch fails, the stack trace is printed and control falls through to the
                // superclass's default rendering of the raw value.
                e.printStackTrace();
            }
        }
        else if (ExecutionPackage.eINSTANCE.getExecutionRecord_Estimate().getName().equals(key) ||
                 ExecutionPackage.eINSTANCE.getExecutionRecord_TimeSpent().getName().equals(key)) {
            // Estimate and time spent are stored as a decimal long in string form and formatted
            // through Duration and DurationFormat. A null or non-numeric value makes
            // Long.parseLong throw NumberFormatException, which is not caught here.
            return DurationFormat.getInstance().format(new Duration(Long.parseLong(value)));
        }
        
        return super.getValueDisplayName(key, value, item);
    }
    
    /**
     * Delegates the comparison of old and new referenced items, with their owners, to
     * PlanningHistoryUtils and returns whatever change list it computes.
     */
    protected List<Object> referenceItemModified (IItem oldRefOwner, Object oldRefItem, IItem newRefOwner, Object newRefItem) throws TeamRepositoryException {
    	return PlanningHistoryUtils.computeCustomAttributeChanges((IRepositoryItemService) getService(IRepositoryItemService.class), oldRefOwner, oldRefItem, newRefOwner, newRefItem);
    }

}
