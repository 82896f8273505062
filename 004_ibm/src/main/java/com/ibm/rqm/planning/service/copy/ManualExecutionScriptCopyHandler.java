/*
 * Copies a manual test script: during the copy it rebuilds the target's rich-text sections, steps,
 * execution variables and used-keyword list from the source, and after saving it recreates the
 * datapool record selection criteria and step-to-datapool-variable links in the target
 * configuration. copyAlways_AfterCustomAttrs stores the ordered list of copied steps in the
 * context under the source script's id. performFinalPostSave reads that list back by position, so
 * both methods must skip the same steps, in the same order, through isLeftOutOfCopy. Lookups that
 * depend on a stream are wrapped in runWithActiveConfiguration, so each query runs against the
 * source or the target configuration as chosen.
 */
package com.ibm.rqm.planning.service.copy;

import com.ibm.rqm.planning.common.IArtifactAttribute;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.IDatapoolParent;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteria;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteriaHandle;
import com.ibm.rqm.planning.common.IDatapoolVariableHandle;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Handle;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.INamedItem;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.model.ManualExecutionScript;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.model.VersionedExecutionScript;
import com.ibm.rqm.planning.common.model.query.BaseExecutionScriptQueryModel;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IDatapoolRecordSelectionRestService;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.deployment.CopyCorrelationAlternatives;
import com.ibm.rqm.process.deployment.ICopyContext;
import com.ibm.rqm.process.deployment.ICopyService;
import com.ibm.rqm.process.deployment.ManagedItemCopyHandler;
import com.ibm.rqm.process.deployment.ManagedItemCorrelationIdentifier;
import com.ibm.rqm.process.deployment.ManagedItemKeyValuePair;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Binds the base handler to the ManualExecutionScript model class and the IManualExecutionScript
 * interface; the overridden hooks below give the base handler this type's id, name, process area,
 * project area and workflow state.
 */
public final class ManualExecutionScriptCopyHandler extends TemplatizedItemCopyHandler<ManualExecutionScript, IManualExecutionScript> {

	/**
	 * Together these two constants form the item type of the datapool variable handles built in
	 * performFinalPostSave; the URI also prefixes both datapool link type ids.
	 */
	private static final String DATAPOOL_VARIABLE = "DatapoolVariable"; //$NON-NLS-1$
	private static final String DATAPOOL_ENS_URI = "com.ibm.rqm.datapool"; //$NON-NLS-1$
	
    /**
     * Unchecked casts are needed because the model lists are read as raw or generic lists and cast
     * to handle types.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void copyAlways_AfterCustomAttrs(ICopyContext context, ManualExecutionScript fromItem,
            ManualExecutionScript toItem) throws TeamRepositoryException {
       
    	
    	// Handle the sections (rich text sections)
        ICopyService cpSvc = context.getCopyService();
        
        // The target section list is emptied before it is refilled, so the copy ends with exactly
        // one copied section per source section, in source order.
        List<ISection> copiedManulScriptSections = ((IManualExecutionScript) toItem).getManualScriptSections();
        copiedManulScriptSections.clear();
        for (Object obj : ((IManualExecutionScript) fromItem).getManualScriptSections()) {
            ISection copiedSection = (ISection) cpSvc.copyHelper((ISection) obj, context);
            // Only the manual test script section is remapped: each of its artifact attributes
            // that points at a custom attribute is redirected to the correlated custom attribute
            // in the target. Attributes with no correlate are dropped, and attributes with a null
            // handle are kept as they are.
            if (copiedSection.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")) { //$NON-NLS-1$
                List<IArtifactAttribute> artifactAttributes = copiedSection.getArtifactAttributes();
                // Going to remove the attributes that we couldn't find a custom attribute for
                List<IArtifactAttribute> toRemove = new ArrayList<IArtifactAttribute>();
                for(IArtifactAttribute attribute:artifactAttributes){
                	ICustomAttributeHandle handle = attribute.getCustomAttribute();
                	if(handle != null){
                		ICustomAttribute attr = (ICustomAttribute) context.getRepoService().fetchItem(handle, null);
                	
                		// Correlation matches the source custom attribute by its name under the
                		// MANUAL_STEP_CUSTOM_ATTR type; a null result means no counterpart exists
                		// in the target.
                		ICustomAttributeHandle toAttributeHandle = (ICustomAttributeHandle) context.getCorrelatedItem(
                				new ManagedItemKeyValuePair<ICustomAttribute>(attr),
                				new CustomAttributeItemCopyHandler.CustomAttributeAlternativeRetriever(), 
                				CopyCorrelationAlternatives.CorrelationType.MANUAL_STEP_CUSTOM_ATTR, 
                				new ManagedItemCorrelationIdentifier<ICustomAttribute, ICustomAttributeHandle>() {
        							@Override
        							protected String getItemNameHelper(ICustomAttribute item) {
        								return item.getName();
        							}
                				});
                		if(toAttributeHandle != null){
                			attribute.setCustomAttribute(toAttributeHandle);
                		}else{
                			toRemove.add(attribute);
                		}
                	}
                }
            	// Removal happens after the loop because removing from artifactAttributes while
            	// iterating it with for-each would throw ConcurrentModificationException.
            	for(IArtifactAttribute attr:toRemove){
            		artifactAttributes.remove(attr);
            	}
            }
            copiedManulScriptSections.add(copiedSection);
        }
        
        // Handle the list of elements.
        List<IExecutionElement2> outputList = new ArrayList<IExecutionElement2>();
        outputList.clear();
        // Step helpers are resolved against the versioned script state being copied, or against
        // the current versioned state when the context holds none.
        List<IExecutionElement2Helper> currentElem2Helpers = getExecutionElement2HelperByManualScript(context, fromItem);
                
        for(IExecutionElement2Helper currElem2helper : currentElem2Helpers) {
			// retrieve the element state to be copied.
			IExecutionElement2 element = fetchElementState(currElem2helper);
			
			// Archived steps, and steps with no versioned script when none is being copied
			// either, are left out of the copy and do not appear in outputList.
			if(isLeftOutOfCopy(context, element)){
				continue;
			} 
			
			IVersionedExecutionScriptHandle vesh = element.getVExecutionScript();
			// A step with no versioned script of its own falls back to the versioned script
			// currently being copied.
			if(vesh == null) {
				vesh = (IVersionedExecutionScriptHandle) context.getCurrentSourceItemCopy(VersionedExecutionScript.class);
			}

			// The step's versioned script is looked up among the copies by its source item id; if
			// it has no copy, the copy of the versioned script currently being processed is used
			// as the target instead.
			IVersionedExecutionScriptHandle toVersionedExecutionScript = (IVersionedExecutionScriptHandle) context.getCopy(vesh.getItemId());
			if(toVersionedExecutionScript == null) {
				IVersionedExecutionScript copyToVersioned = (IVersionedExecutionScript) context.getCurrentSourceItemCopy(VersionedExecutionScript.class);
				toVersionedExecutionScript = (IVersionedExecutionScriptHandle) context.getCopy(copyToVersioned.getItemId());
			}
			
			// Holds, for keyword steps only, the entries already listed for the target versioned
			// script. The context list is emptied before copyContainedItem and the saved entries
			// are reinserted at index 0 afterwards, so anything the copy adds lands after them:
			// with [a, b] saved and c added, the list ends as [a, b, c].
			List executionElementList = new ArrayList();
			// for keyword steps, set aside the elements already listed for the target versioned script while copying
			boolean flag = element.getKeyword() != null && (!context.isSameProjectArea()|| context.isDeepCopy()); 
			if (flag) {
				executionElementList.addAll(context.getExecutionElement2List(toVersionedExecutionScript));
				context.getExecutionElement2List(toVersionedExecutionScript).clear();
			}
			
			// Copies are appended in helper order, minus the skipped steps; performFinalPostSave
			// relies on exactly this order when it indexes the list.
			IExecutionElement2 output = (IExecutionElement2) cpSvc.copyContainedItem(element, context);
			
			if (flag) {
				// put the set-aside elements back in front
				context.getExecutionElement2List(toVersionedExecutionScript).addAll(0, executionElementList);
			}
			outputList.add(output);
		}
        
		// Execution variables are only copied within the same project area
		List<IArtifactExecutionVariable> copiedExecutionVariables = toItem.getExecutionVariables();
		// The target list is cleared in every case, so a copy into another project area ends with
		// no execution variables at all.
		copiedExecutionVariables.clear();
        if (context.isSameProjectArea()) {
            for (Object obj : fromItem.getExecutionVariables()) {
                copiedExecutionVariables.add((IArtifactExecutionVariable) cpSvc.copyHelper((IArtifactExecutionVariable) obj,
                        context));
            }
        }
        
        // Update the used keywords list of the execution script
        if (!context.isSameProjectArea() || context.isDeepCopy()) {
            List<IItemHandle> usedKeywords = toItem.getUsedKeywords();
            usedKeywords.clear();
            for (IExecutionElement2Handle ieh : outputList) {
                // The handle may carry no full state, in which case the complete step is fetched
                // from the repository.
                IExecutionElement2 elemI = (IExecutionElement2) ieh.getFullState();
				if (elemI == null) {
					elemI = (IExecutionElement2) context.getRepoService().fetchItem(ieh, IRepositoryItemService.COMPLETE);
				}
                IItemHandle keyword = elemI.getKeyword();
                if (keyword != null) {
                    boolean keywordAlreadyAdded = false;
                    for (IItemHandle keywordHandle : usedKeywords) {
                        if (keyword.getItemId().equals(keywordHandle.getItemId())) {
                            keywordAlreadyAdded = true;
                            break;
                        }
                    }
                    if (!keywordAlreadyAdded) {
                        usedKeywords.add(keyword);
                    }
                }
            }
        } else {
            // For a shallow copy within the same project area, the existing keywords are kept but
            // duplicates by item id are collapsed through a HashMap. The last handle for an id
            // wins, and the resulting order follows HashMap iteration rather than the original
            // order.
            List<IItemHandle> usedKeywords = (List<IItemHandle>) toItem.getUsedKeywords();
            Map<UUID, IItemHandle> containedKeywords = new HashMap<UUID, IItemHandle>();
            for (IItemHandle keyword : usedKeywords) {
                containedKeywords.put(keyword.getItemId(), keyword);
            }

            usedKeywords.clear();
            usedKeywords.addAll(containedKeywords.values());
        }if(context.inCopyMode()){
        	// Only in copy mode is the copied step list stored for performFinalPostSave, keyed by
        	// the source script's item id.
        	context.setManualExecutionScriptToExecutionElement2Map(fromItem.getItemId(),outputList);

        }
        
        if(context.isSameProjectArea()){
        	// The process area is carried over only within the same project area.
        	toItem.setProcessArea(fromItem.getProcessArea());
        }
    }

    /**
     * Compares features by name and returns true for the manual script elements, which are rebuilt
     * step by step above, for the e-signature records and for the locked flag; every other feature
     * yields false.
     */
    protected boolean isExcludedFromCopy(ICopyContext context, EStructuralFeature attribute) {
        if (PlanningPackage.eINSTANCE.getManualExecutionScript_Elements().getName().equals(attribute.getName())) {
            return true;
        }
        if (PlanningPackage.eINSTANCE.getExecutionScript_ESignatureRecords().getName().equals(attribute.getName())) {
            return true;
        }
        if (PlanningPackage.eINSTANCE.getExecutionScript_Locked().getName().equals(attribute.getName())) {
            return true;
        }
        return false;
    }

    @Override
    protected final int getInternalId(ManualExecutionScript item, IRepositoryItemService rSvc) {
        return item.getId();
    }

    @Override
    protected final String getNameFromTypedItem(ICopyContext context, ManualExecutionScript item) {
        return item.getName();
    }

    @Override
    protected final void setNameOfTypedItem(ICopyContext context, ManualExecutionScript item, String name) {
        item.setName(name);
    }

    @Override
    protected void setWorkflowState(IProjectAreaHandle projectAreaHandle, ManualExecutionScript item)
            throws TeamRepositoryException {
        // The state is set only when the item is an IExecutionScript; it becomes the initial state
        // of the test script workflow in the given project area.
        if (item instanceof IExecutionScript) {
            StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class)).getInitialStateInfo(projectAreaHandle,
                    IWorkflowService.WorkflowType.TESTSCRIPT.name());
            ((IExecutionScript) item).setState(stateInfo.getId());
        }
    }
    
    @Override
    protected final IProcessAreaHandle getProcessAreaTyped(ManualExecutionScript item) {
        return item.getProcessArea();
    }

    @Override
    protected final void setTargetProjectArea(IProjectAreaHandle targetProjectArea, ManualExecutionScript newItem) {
        newItem.setProjectArea(targetProjectArea);
    }

    /**
     * Passes the base handler the item type, the manual test script editor id, the test script
     * artifact type, and the correlation types for category, template and custom attributes. It
     * then registers the deferred attributes, an integer id query and the datapool-to-script link
     * type.
     */
    public ManualExecutionScriptCopyHandler() {
        super(IManualExecutionScript.ITEM_TYPE, "com.ibm.rqm.planning.editor.manualtestscript", //$NON-NLS-1$
                IColumnMappingService.ArtifactType.TESTSCRIPT, CopyCorrelationAlternatives.CorrelationType.SCRIPT_CATEGORY,
                CopyCorrelationAlternatives.CorrelationType.MANUAL_SCRIPT_TEMPLATE,
                CopyCorrelationAlternatives.CorrelationType.SCRIPT_CUSTOM_ATTR);

        PlanningPackage pkg = PlanningPackage.eINSTANCE;
        registerDeferredAttribute(pkg.getExecutionScript_Id());
        registerDeferredAttribute(pkg.getExecutionScript_ExternalId());
        registerDeferredAttribute(pkg.getExecutionScript_State());
        registerDeferredAttribute(pkg.getManualExecutionScript_ManualScriptSections());
        // execution scripts are looked up by their integer id
        registerIntegerIdQuery(BaseExecutionScriptQueryModel.ExecutionScriptQueryModel.ROOT,
                BaseExecutionScriptQueryModel.ExecutionScriptQueryModel.ROOT.id(), IExecutionScript.ID_PROPERTY);
        // The datapool link to the script is registered at the SOURCE endpoint with CONDITIONAL
        // behaviour; performFinalPostSave later looks up this same link type from the copied
        // script.
        registerLinkType(DATAPOOL_ENS_URI + ".linkType.executionScript", ManagedItemCopyHandler.Endpoint.SOURCE, ManagedItemCopyHandler.Behavior.CONDITIONAL);//$NON-NLS-1$
        registerDeferredAttribute(PlanningPackage.eINSTANCE.getExecutionScript_State());
    }
    /**
     * Link type id for step-to-datapool-variable links; it is used both to read links from source
     * steps and to create links on the copied steps.
     */
    final String  LINK_TYPE_DATAPOOL_VARIALBE_EXECUTION_ELEMENT = DATAPOOL_ENS_URI + ".linkType.executionElement";//$NON-NLS-1$

    /**
     * Runs only when the copied script has record selection criteria set. It finds the datapool
     * linked to the copied script in the target configuration, matches the source criteria's
     * variable there by name, creates new criteria with the source value, and then relinks each
     * kept step to the variables of the same name. Any missing piece returns without creating
     * anything further.
     */
    @Override
	protected void performFinalPostSave(ICopyContext context, ManualExecutionScript fromItem, ManualExecutionScript toItem)
			throws TeamRepositoryException {
		
    	IDatapoolRecordSelectionCriteriaHandle toDrsHandle = null;
    	IDatapoolRecordSelectionCriteria fromDrs = null;
    	ILinkService lnSvc = context.getLinkService();
    	ILinkServiceLibrary lnSvcLib = context.getLinkServiceLibrary();
    	ILinkQueryPage elempage= null;
		
		if (! toItem.isSetDatapoolRecordSelectionCriteria()) {
			return;
		}
		
		toDrsHandle = toItem.getDatapoolRecordSelectionCriteria();
		
		if (toDrsHandle != null) 
		{
			// The source criteria are read in the source configuration; their variable name is the
			// key used to find the matching variable in the target datapool.
			fromDrs = getDatapoolRecordSelectionCriteriaInStream(context.getSourceConfiguration(), fromItem);
		} else {
			return; //toDrsHandle is null, return directly.
		}
		
		String dpVarName = getDatapoolVariableNameInStream(context.getSourceConfiguration(), fromDrs);
		// The reference is to the copied script, so the lookup finds the datapool link in the
		// target configuration, including a link saved earlier in the current transaction.
		IReference sourceRef = IReferenceFactory.INSTANCE.createReferenceToItem(toItem.getItemHandle());
		
		ILink link = findLinkInStreamInCurrentTransaction(
				context.getTargetConfiguration(), 
				lnSvcLib, 
				sourceRef, 
				DATAPOOL_ENS_URI + ".linkType.executionScript");//$NON-NLS-1$
		
		if (link == null) { //link is null, return directly.
			return;
		} else {
			// The link's target resolves to the datapool handle in the target configuration; a
			// null result stops the relinking.
			IItemHandle targetConfigDpHandle = (IItemHandle) link.getTargetRef().resolve();
		
			if (targetConfigDpHandle == null) {
				return;
			}
			
			UUID targetDpVarID = findDatapoolVariableByDPAndName(context.getTargetConfiguration(),targetConfigDpHandle, dpVarName);
			
			if (targetDpVarID == null) {
				return;
			}
			
			IDatapoolRecordSelectionRestService drsSvc = getService(IDatapoolRecordSelectionRestService.class);
			// New criteria are created in the target configuration for the matched variable and
			// carry over the source criteria's value string; on success they replace the handle on
			// the copied script.
			IDatapoolRecordSelectionCriteriaHandle targetDrsc = postDatapoolRecordSelectionCriteriaInStream(
					context.getTargetConfiguration(), drsSvc, targetConfigDpHandle, targetDpVarID, fromDrs.getValue());	

			if (targetDrsc == null) {
				return; //Creating recordSelectionCriteria failed.
			} else {
				toItem.setDatapoolRecordSelectionCriteria(targetDrsc);
			}	
			
			List<IExecutionElement2Helper> fromElemHelpers = getExecutionElement2HelperByManualScript(context, fromItem); // get all step helpers.
			int elemIndex = 0;
			// elemIndex advances once per source step helper kept in the copy, including helpers
			// whose step has no datapool variable links, so it tracks position rather than the
			// number of links made.
			for (IExecutionElement2Helper fromElemHelper : fromElemHelpers) {
				if (isLeftOutOfCopy(context, fetchElementState(fromElemHelper))) {
					continue;
				}
				// Links are read from the source step in the source configuration, and each one
				// names a datapool variable to recreate on the copied step.
				IReference fromElemRef = IReferenceFactory.INSTANCE.createReferenceToItem(fromElemHelper.getElement2());
				elempage = findLinkInStream(context.getSourceConfiguration(), lnSvcLib, fromElemRef, LINK_TYPE_DATAPOOL_VARIALBE_EXECUTION_ELEMENT);
				for(Iterator<ILink> dpVarIter = elempage.getAllLinksFromHereOn().iterator();dpVarIter.hasNext();) {
					ILink dpVarLink = dpVarIter.next();
					// Link targets that do not resolve are skipped without creating a link.
					IItemHandle dpVarHandle = (IItemHandle) dpVarLink.getTargetRef().resolve();
					if(dpVarHandle != null) {
						dpVarName = getDatapoolVariableNameInStream(context.getSourceConfiguration(),dpVarHandle);
						// Variables are matched by name within the target datapool. If no variable
						// has that name, the link is skipped.
						targetDpVarID = findDatapoolVariableByDPAndName(context.getTargetConfiguration(),targetConfigDpHandle, dpVarName);
						if (targetDpVarID == null) {
							continue;
						}
						// The target variable handle is built from its item id alone, with a null
						// state id.
						IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(DATAPOOL_VARIABLE,DATAPOOL_ENS_URI);
						IItemHandle dpVarH = ITEM_TYPE.createItemHandle(targetDpVarID,null);	
						IReference dpVarRef = IReferenceFactory.INSTANCE.createReferenceToItem(dpVarH);
						// elemIndex is taken as a position in the element list stored by
						// copyAlways_AfterCustomAttrs. That list skips archived steps and steps
						// with no versioned script, and so does elemIndex.
						IReference toElemRef = IReferenceFactory.INSTANCE.createReferenceToItem((IItemHandle) context.getManualExecutionScriptToExecutionElement2Map(fromItem.getItemId()).get(elemIndex));
						// The new link goes from the copied step at elemIndex to the matched
						// target variable and is saved in the current transaction under the target
						// configuration.
						postLink(context.getTargetConfiguration(),toElemRef,dpVarRef,LINK_TYPE_DATAPOOL_VARIALBE_EXECUTION_ELEMENT,lnSvc,lnSvcLib);
					}
				}
				elemIndex++;
			}
		}
	}

    /**
     * Resolves the name of the criteria's datapool variable inside the given stream through
     * PlanningRestUtil.
     */
    private String getDatapoolVariableNameInStream(IConfiguration stream, final  IDatapoolRecordSelectionCriteria fromDrs) throws TeamRepositoryException {
    	return (String) runWithActiveConfiguration(new Callable<Object>() {

    		@Override
    		public Object call() throws Exception {
    			return PlanningRestUtil.getDatapoolvariableName((IRepositoryItemService) getService(IRepositoryItemService.class), fromDrs.getDatapoolVariable());
    		}}, stream);
    }

    /**
     * Same name lookup as the overload above, but starting from a datapool variable handle taken
     * from a step link.
     */
    private String getDatapoolVariableNameInStream(IConfiguration stream, final IItemHandle dpvh) throws TeamRepositoryException {
    	return (String) runWithActiveConfiguration(new Callable<Object>() {

    		@Override
    		public Object call() throws Exception {
    			return PlanningRestUtil.getDatapoolvariableName((IRepositoryItemService) getService(IRepositoryItemService.class), dpvh);
    		}}, stream);
    }

    /**
     * Returns the first link of the given type from the source reference found by query. If the
     * query finds none and the current transaction type is one of the two values checked, it scans
     * the links modified in this transaction and keeps one whose type id matches and whose source
     * has the same item id; with several matches, the last one scanned wins.
     */
    private ILink findLinkInStreamInCurrentTransaction(IConfiguration stream, ILinkServiceLibrary lnSvcLib, 
    		IReference sourceRef, String linkType) throws TeamRepositoryException {
    	return (ILink) runWithActiveConfiguration(new Callable<Object>() {
    		@Override
    			public Object call() throws Exception {
    		ILink link = null;
    		ILinkQueryPage  page = lnSvcLib.findLinks(linkType, sourceRef);
    		Iterator<ILink> iter = page.getAllLinksFromHereOn().iterator();
    		if(iter.hasNext()) {
    			link = (ILink)iter.next();
    		}
    		if(link==null){
    			// fall back to links saved in the current transaction
    			List<IItemHandle> savedItemHandles = new ArrayList<IItemHandle>();
				List<IItemHandle> deletedItemHandles = new ArrayList<IItemHandle>();
				int currentTransactionType = 0;
				ITransactionService txnService = getService(ITransactionService.class);
				currentTransactionType = txnService.currentTransactionType();
				if(currentTransactionType == 2 ||
				      currentTransactionType == 4){
					// Fills savedItemHandles with the links saved in this transaction; the deleted
					// handles are collected but not examined.
					getService(IRepositoryItemService.class).itemsModifiedInTxn(ILink.ITEM_TYPE, savedItemHandles, deletedItemHandles);
					for (IItemHandle savedItemHandle : savedItemHandles)
		                {
		                    ILink newlink = (ILink) getService(IRepositoryItemService.class).fetchItem(savedItemHandle, IRepositoryItemService.COMPLETE);
		                    if(newlink.getLinkType().getLinkTypeId().equals(linkType)){
		                    	IItemHandle handle = (IItemHandle) newlink.getSourceRef().resolve();	
		    					IItemHandle toHandle = (IItemHandle) sourceRef.resolve();
		    					if(handle.sameItemId(toHandle)) {
		    						link = newlink;
		    					}
		                    }
		                }
				}
    		}
			return link;  
    	}}, stream);
    }

    /**
     * Returns the raw query page for the given link type and source reference in the stream, with
     * no filtering.
     */
    private ILinkQueryPage findLinkInStream(IConfiguration stream, ILinkServiceLibrary lnSvcLib, 
    		IReference sourceRef, String linkType) throws TeamRepositoryException {
    	return (ILinkQueryPage) runWithActiveConfiguration(new Callable<Object>() {

    		@Override
    		public Object call() throws Exception {
    			ILinkQueryPage page= lnSvcLib.findLinks(linkType, sourceRef);
    			return page;
    		}}, stream);
    }	

    /**
     * Creates the link and saves it in the current transaction within the stream; it returns true
     * whenever no exception is thrown.
     */
    private Boolean postLink(IConfiguration stream, IReference toElemRef, IReference dpVarRef,String linkType,ILinkService lnSvc,
    		ILinkServiceLibrary lnSvcLib) throws TeamRepositoryException {
    	return (Boolean) runWithActiveConfiguration(new Callable<Object>() {

    		@Override
    		public Object call() throws Exception {
    			ILink newLnk =lnSvcLib.createLink(linkType,toElemRef,dpVarRef);
    			lnSvc.saveAuditableLinkInTxn(newLnk);
    			return true;
    		}}, stream);
    }
    /**
     * Creates the record selection criteria through the REST service while the given stream is
     * active, passing the datapool item id, the variable id and the value.
     */
    private IDatapoolRecordSelectionCriteriaHandle postDatapoolRecordSelectionCriteriaInStream(
    		IConfiguration stream, final IDatapoolRecordSelectionRestService drsSvc,
    final  IItemHandle dpHandle, final UUID dpVarID, final String value) throws TeamRepositoryException {
    	return (IDatapoolRecordSelectionCriteriaHandle) runWithActiveConfiguration(new Callable<Object>() {

    		@Override
    		public Object call() throws Exception {
    			return drsSvc.postDatapoolRecordSelectionCriteria(dpHandle.getItemId(), dpVarID, value);
    		}}, stream);
    }
    /**
     * Fetches the complete criteria item of the script in the stream; it returns null when the
     * script has no criteria handle.
     */
    private IDatapoolRecordSelectionCriteria getDatapoolRecordSelectionCriteriaInStream(
    		IConfiguration stream,final  ManualExecutionScript script)
    throws TeamRepositoryException {
    	return (IDatapoolRecordSelectionCriteria) runWithActiveConfiguration(new Callable<Object>() {

    		@Override
    			public Object call() throws Exception {
					IItem item = null;
    					IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
    					if (script.getDatapoolRecordSelectionCriteria() != null) {
							item = itemService.fetchItem(
    								script.getDatapoolRecordSelectionCriteria(),
    								IRepositoryItemService.COMPLETE);
    					}
					return item;
    			}

    		}, stream);
    }
    /**
     * Scans the datapool's variables in order, fetching each one, and returns the item id of the
     * first whose name equals name. It returns null for a null datapool, a datapool that cannot be
     * fetched, or when no name matches.
     */
    private UUID findDatapoolVariableByDPAndName(IConfiguration stream, 
    final  IItemHandle dpHandle, final String name) throws TeamRepositoryException {
    	if (dpHandle == null)
    		return null;
    	return (UUID) runWithActiveConfiguration(new Callable<Object>() {

    		@Override
    		public Object call() throws Exception {
    			IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
    			IDatapoolParent dp = (IDatapoolParent) itemService.fetchItem(dpHandle,
    					null);
				if (dp != null) {
    				for (Iterator i= dp.getVariables().iterator(); i.hasNext();)	{
						IDatapoolVariableHandle dpVarHandle = (IDatapoolVariableHandle) i.next();
						INamedItem dpVar = (INamedItem) itemService.fetchItem(dpVarHandle, null);
						if (dpVar.getName().equals(name)) {
							return dpVarHandle.getItemId();
						}
				}
    			}
    			return null;
    }
    }, stream);
    }

    /**
     * Prefers the version state of the versioned script copy currently in the context. When there
     * is none, the cast yields null, the call on it throws, and the catch falls back to the
     * script's current versioned state from IExecutionScriptService.
     */
    private List<IExecutionElement2Helper> getExecutionElement2HelperByManualScript(ICopyContext context, ManualExecutionScript script)
	throws TeamRepositoryException {
    	Object vesObj = null;
    	List<IExecutionElement2Helper> currentElem2Helpers = null;
    	try{
    		vesObj = context.getCurrentSourceItemCopy(VersionedExecutionScript.class);
    		currentElem2Helpers = getService(IManualExecutionScriptStepLookupService.class).getScriptStepHelpers(script, ((VersionedExecutionScript)vesObj).getVersionStateId());
    	}catch(Exception e){
    		vesObj = (VersionedExecutionScript) getService(IExecutionScriptService.class)
    		.findVersionedTestScriptCurrentState(
    				(IExecutionScriptHandle) script
    				.getItemHandle(), false);
    		currentElem2Helpers = getService(IManualExecutionScriptStepLookupService.class).getScriptStepHelpers(script, ((VersionedExecutionScript)vesObj).getVersionStateId());

    	}
	return currentElem2Helpers;
    }

    /**
     * Fetches the step state the helper points at.
     */
    private IExecutionElement2 fetchElementState(IExecutionElement2Helper helper) throws TeamRepositoryException {
    	// The state handle combines the step's item id with the state id stored in the helper, so
    	// the version fetched is the one the helper names, not necessarily the latest.
    	IExecutionElement2Handle elem2handle = (IExecutionElement2Handle) helper.getElement2();
    	IExecutionElement2Handle elem2StateHandle = (IExecutionElement2Handle) getStateHandle(IExecutionElement2.ITEM_TYPE,
    			elem2handle.getItemId().getUuidValue(), helper.getElement2StateIdentifier().getUuidValue());
    	return (IExecutionElement2) ((IRepositoryItemService) getService(IRepositoryItemService.class))
    			.fetchState(elem2StateHandle, null);
    }

    /**
     * True for a step that copyAlways_AfterCustomAttrs leaves out of the copied element list.
     */
    private boolean isLeftOutOfCopy(ICopyContext context, IExecutionElement2 element) throws TeamRepositoryException {
    	// Archived steps are always left out. A non-archived step without its own versioned script
    	// is left out only when the context also has no current versioned script copy, and kept
    	// otherwise.
    	return element.isArchived() || (element.getVExecutionScript() == null
    			&& context.getCurrentSourceItemCopy(VersionedExecutionScript.class) == null);
    }

    /**
     * Returns null when either id is null or empty; otherwise both strings are parsed with
     * UUID.valueOf into an item-and-state handle of the given type.
     */
    private  IItemHandle getStateHandle(IItemType itemType, String itemId,
			String stateId) {
	    	if (itemId == null || itemId.length() == 0 || stateId == null
					|| stateId.length() == 0)
				return null;
			UUID _itemId = UUID.valueOf(itemId);
			UUID _stateId = UUID.valueOf(stateId);
			return itemType.createItemHandle(_itemId, _stateId);
	 }


}
