package com.ibm.rdm.fronting.server.common.modules.bulk.operations;

import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Applies a module PUT within a bulked request.
 * The module cannot be simply replaced with the content of the PUT because that would 
 * require valid URIs for all of the bindings in the PUT body. Clients cannot generate 
 * their own URIs for bindings, so every child of the submitted binding must already 
 * exist in the module.
 * 
 * The bindings listed as children of the submitted binding are detached from the parents
 * they were moved from, re-attached to the target binding in the submitted order, and 
 * finally the other properties of the submitted binding are copied onto the target binding.
 */
public class BulkedModulePUT extends ModuleBulkedRequestOperation {
	
	/**
	 * @param bulkedOperation - the request in the bulked request.
	 */
	protected BulkedModulePUT(BulkedRequestOperation bulkedOperation, String resourcesBaseUrl) {
		super(bulkedOperation, resourcesBaseUrl);
	}
	
	/**
	 * Side-effects on the module AND the submitted binding.
	 */
	@Override
	public Binding applyTo(Module targetModule) {
		final Binding submittedBinding = getBindingFromRequest();
		// A non-root binding submitted without a bound artifact takes it from the server binding
		// with the same URL. That find must succeed or the next line throws NullPointerException.
		if (!submittedBinding.isRoot() && submittedBinding.getBoundArtifact() == null) {
			//Restore the bound artifact of the submitted binding.
			final Binding currentBinding = targetModule.getRoot().find(submittedBinding.getUrl());
			submittedBinding.setBoundArtifact(currentBinding.getBoundArtifact());
		}
		final Map<Binding,Binding> previousParentMap = new Hashtable<Binding, Binding>();	//The keys are the bindings and values are the parents
		final Map<String, Binding> existingBindingUrlMap = new Hashtable<String, Binding>();	
		
		//Urls of the children of the submitted binding
		final Set<String> submittedBindingChildren = new HashSet<String>(submittedBinding.getChildUrlList());
		
		//1) find any bindings that were moved
		//2) Collapse the module back to its previous state by moving bindings back to their original locations.
		targetModule.getRoot().accept(new Binding.IBindingTreeVisitor() {
			public void visit(Binding visitedBinding, VisitorState state) {
				// Every matching binding is recorded, whether moved or not, so the rebuild loop
				// below can reuse the server instance for every submitted child.
				if( submittedBindingChildren.contains(visitedBinding.getUrl()) ){
					// Store the visited binding for reuse if necessary
					existingBindingUrlMap.put(visitedBinding.getUrl(), visitedBinding);
					
					if( visitedBindingHasBeenMovedFromSomewhereElseinTheModuleToSubmittedBinding(submittedBinding, visitedBinding) ){
						// Only bindings whose parent is not the submitted binding are remembered,
						// with the parent they are visited under, so they can be detached from it.
						previousParentMap.put(visitedBinding, state.getParent());
					}
				}
			}

			private boolean visitedBindingHasBeenMovedFromSomewhereElseinTheModuleToSubmittedBinding(
					final Binding submittedBinding, Binding visitedBinding) {
				boolean alreadyDirectChildOfSubmittedBinding = (visitedBinding.getParentBinding() != null) && visitedBinding.getParentBinding().equals(submittedBinding.getUrl());
				// This compares the child's parent URL with the submitted binding's URL; children
				// already under it are left in place.
				return !alreadyDirectChildOfSubmittedBinding;
			}
		});
		
		//Fix the incorrect bindings by removing them from the previously incorrect parent and reparent them to their correct target :
		for( Binding bindingToRemove : previousParentMap.keySet() ){
			// Removal happens after the traversal, so the tree is not changed while the visitor
			// walks it.
			final Binding parent = previousParentMap.get(bindingToRemove);
			
			// No need to update this here - it gets updated below from the targetBinding
			if( parent.getChildren() != null)
				parent.getChildren().remove(bindingToRemove);
			
		}
		
		// Now - We have a properly structured module on the server, &
		// It is time to mimic the module the client has properly described back ontop of the server module ...
		Binding targetBinding = identifyTargetBinding(targetModule);
		
		// Clear the current children from the target binding.
		if (targetBinding.getChildren() != null)
		    targetBinding.getChildren().clear();
		
		
		//Go through all of the children of the submitted binding, and move the bindings from the previous state 
		//into this new binding.
		if (submittedBinding.getChildren() != null)
		for(Binding nextChildOnSubmittedBinding : submittedBinding.getChildren()){
			
			// A submitted child with no server counterpart aborts the whole PUT; the message
			// includes the full module tree for diagnosis.
			if(! existingBindingUrlMap.containsKey( nextChildOnSubmittedBinding.getUrl())){
				
				StringBuilder sb = new StringBuilder();
				sb.append("Error in bulked Operation : " + toString() + "\n");
				final String structure = targetModule.getRoot().toString();
				sb.append("Could not find existing Binding : " + nextChildOnSubmittedBinding.getUrl() + "\n MODULE:\n" + structure);
				throw new RuntimeException(sb.toString());
			}
			final Binding correspondingBindingInPreviousStructure = existingBindingUrlMap.get(nextChildOnSubmittedBinding.getUrl());
			
			// Children are re-added in the submitted order, which is how the PUT reorders them;
			// each child's parent URL is set to the target.
			targetBinding.addChild(correspondingBindingInPreviousStructure);
			correspondingBindingInPreviousStructure.setParentBinding(targetBinding.getUrl());
		}
		
		//Then, do NOT copy across the URL of the targetBinding (ie keep originals) 
		//but copy its other contents and alter the target binding, leaving the
		//child urls alone
		targetBinding.copyPropertiesFrom(submittedBinding);

		return targetBinding;
	}

	/** Transfer the child bindings of the previous binding to the submitted binding.
	 * @param correspondingBindingInPreviousStructure
	 */
	private void transferChildListsFromPreviousToSubmitted(
			Binding nextChildOnSubmittedBinding,
			Binding correspondingBindingInPreviousStructure) {
		
		if( correspondingBindingInPreviousStructure.getChildren() != null )
			nextChildOnSubmittedBinding.addChildren(correspondingBindingInPreviousStructure.getChildren());
		
	}
}
