/*
 * Deletes bindings from a module's structure through a batch executor and raises deletion events
 * as each binding is removed. A delete call records the container, looks up each requested binding
 * in the module's stored structure, and makes one single-delete operation for that binding or for
 * each binding in its subtree, ordered leaves first. The executor reports each finished item back
 * through onWorkItemDone. That method finds the binding in the map filled while the operations
 * were built, then raises the deleted event and removes the binding's links. The container and map
 * hold state for the current delete only and are replaced by the next call.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl;

import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Container;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingChangeEventRaiser;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingDeleter;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.UpdateState;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.IBatchExecutor;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.IBatchExecutor.CompositeOp;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.IBatchExecutor.ResourceDelete;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.IStatusListener;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BindingDeleter implements IBindingDeleter, IStatusListener {
	private IBatchExecutor batchExecutor;
	private IBindingChangeEventRaiser bindingChangeEventRaiser;
	private IModuleStorage storage;
	private String resourceContext;
	private Container container;
	private Map<String, Binding> bindingsToDeleteMap;

	public BindingDeleter(IDoNothingInterface context, 
			IBatchExecutor batchExecutor, 
			IBindingChangeEventRaiser bindingChangeEventRaiser, 
			String resourceContext,
			IModuleStorage storage){
		
		this.batchExecutor = batchExecutor;
		// Registering here is what makes the executor call onWorkItemDone, where all events for
		// deleted bindings are raised.
		batchExecutor.addStatusListener(this);
		this.bindingChangeEventRaiser=bindingChangeEventRaiser;
		this.resourceContext = resourceContext;
		this.storage = storage;
	}

	public void deleteFromPlanner(Container container, UpdateState updateState,
			Collection<String> bindingUrls,
			boolean deleteEntireSubtrees) throws Exception{
		coreDelete(container, updateState, bindingUrls, deleteEntireSubtrees);	
	}
	 
	/**
	 * Always deletes the binding's whole subtree and passes no update state.
	 */
	public void delete(Container container, Binding binding) throws Exception{
		coreDelete(container, null, Arrays.asList(binding.getUrl()),true);
	}
	
	private void coreDelete(Container container, UpdateState updateState, Collection<String> bindingUrls, 
			boolean deleteEntireSubtrees) throws Exception{
		// Kept for onWorkItemDone, which casts it to Module when raising events.
		this.container=container;
		List<CompositeOp> toDelete = buildCompositeOperationsForDelete(updateState, bindingUrls, deleteEntireSubtrees);
		batchExecutor.batchExecute(toDelete);
	}
	
	private List<CompositeOp> buildCompositeOperationsForDelete(UpdateState updateState, Collection<String> bindingUrls, boolean deleteEntireSubtrees) throws Exception {
		
		List<CompositeOp> toDelete = new ArrayList<CompositeOp>();
		
		//get the original binding structure for this module
		Module expandedModule = storage.getModuleStructureStorage().getModuleStructure(container.getUrl(), false);
	
		//for each bindingUrl to delete, get the subtree and create delete composite operations
		//we do the recording of the bindings to map whilst we traverse each subtree
		bindingsToDeleteMap = new HashMap<String,Binding>();
		// Each requested URL is expected to be in the stored structure, since the found binding is
		// used directly.
		for(String topBindingUrlToDelete : bindingUrls){
			Binding subTreeToDelete = expandedModule.getRoot().find(topBindingUrlToDelete);
			List<String> bindingsToDelete;
			if(deleteEntireSubtrees){
				// Every binding in the subtree goes into the map keyed by URL, so onWorkItemDone
				// can also find the descendants.
				subTreeToDelete.toMap(bindingsToDeleteMap);
				bindingsToDelete = subTreeToDelete.toUrlsDepthFirst();
			}else{
				bindingsToDeleteMap.put(topBindingUrlToDelete, subTreeToDelete);
				bindingsToDelete = Arrays.asList(subTreeToDelete.getUrl()); //only want to delete the specified binding itself
			}
			// Arrays.asList gives a fixed-size list that reverse can still reorder in place; for
			// example A, B, C, D becomes D, C, B, A. Operations for several requested URLs are
			// appended in request order.
			Collections.reverse(bindingsToDelete); //reverse depth-first list so we work from leaves to root
			
			List<CompositeOp> deleteCops = new ArrayList<CompositeOp>();
			for(String bindingUrl: bindingsToDelete){
				// Each composite op holds a single ResourceDelete, one per binding.
				CompositeOp cop = new CompositeOp();
				cop.addOp(new ResourceDelete(bindingUrl));
				deleteCops.add(cop);
			}
			toDelete.addAll(deleteCops);
		}
		
		return toDelete;
	}


	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.modules.internal.common.IStatusListener#onRunningStatus(java.lang.String)
	 */
	public void onRunningStatus(String message) {}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.modules.internal.common.IStatusListener#onWorkRequired(int)
	 */
	public void onWorkRequired(int workRequired){}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.modules.internal.common.IStatusListener#onWorkItemDone(java.lang.Object)
	 */
	public void onWorkItemDone(Object workItem){
		// Work items are binding URLs and are looked up in the map from the latest build.
		String url = (String)workItem;
		Binding binding = bindingsToDeleteMap.get(url);
		
		try{
			if(!binding.isRoot()){ // the root node is the module itself, so no binding events are raised for it
				this.bindingChangeEventRaiser.raiseDeletedEvent((Module)this.container,binding, resourceContext);
				// The resource context is passed as the second argument.
				this.bindingChangeEventRaiser.raiseDeletedLinkEvent(binding,resourceContext);
			}
		}catch(Exception e){
			// Checked exceptions are wrapped because this listener method declares none.
			throw new RuntimeException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.modules.internal.common.IStatusListener#onWorkComplete()
	 */
	public void onWorkComplete() {}

	public IBatchExecutor getBatchExecutor() {
		return batchExecutor;
	}

}
