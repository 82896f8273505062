/*
 * Holds the context of one binding update: the strategy, resource context, containers before and
 * after, the after binding with its neighbour map, the etag and the parent-etag flag, plus
 * URL-keyed maps built from both container roots. Everything except the annotation list is fixed
 * in the constructor. Annotations start empty and grow through addAnnotation, and getAnnotations
 * hands out that same list.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater;

import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Container;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotation;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingFinder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UpdateState {
	private IBindingUpdateStrategy updateStrategy;
	private String resourceContext;
	private Container containerBefore;
	private Container containerAfter;
	private String bindingEtag;

	/**
	 * Built eagerly in the constructor, so both containers and their roots must be non-null.
	 */
	private Map<String, Binding> allBindingsBeforeMap;
	private Map<String, Binding> allBindingsAfterMap;
	private Map<String, Binding> allBindingsMap;
	private Binding bindingAfter;
	private Map<String, IBindingFinder.AdjacentBindings> adjAfterMap;
	/**
	 * Starts false but the constructor always replaces it with shouldStructureUpdatesTickParent.
	 */
	private boolean isParentBindingEtagUpdateRequired = false;
	private List<ModuleStructureAnnotation> annotations;

	public UpdateState(IBindingUpdateStrategy updateStrategy, String resourceContext, Container containerBefore, Container containerAfter,
			Binding bindingAfter, Map<String, IBindingFinder.AdjacentBindings> adjAfterMap, String bindingEtag, boolean shouldStructureUpdatesTickParent) {
		this.updateStrategy = updateStrategy;
		this.resourceContext = resourceContext;
		this.containerBefore = containerBefore;
		this.containerAfter = containerAfter;
		this.bindingAfter = bindingAfter;
		this.bindingEtag = bindingEtag;
		this.allBindingsBeforeMap = containerBefore.getRoot().toMap();
		this.allBindingsAfterMap = containerAfter.getRoot().toMap();
		// Built from a separate toMap() call on the before root rather than reusing the
		// allBindingsBeforeMap reference. The after root's toMap(Map) overload then receives it.
		this.allBindingsMap = containerBefore.getRoot().toMap();
		containerAfter.getRoot().toMap(this.allBindingsMap);
		this.adjAfterMap = adjAfterMap;
		this.isParentBindingEtagUpdateRequired = shouldStructureUpdatesTickParent;
		
		annotations = new ArrayList<ModuleStructureAnnotation>();
	}

	public IBindingUpdateStrategy getUpdateStrategy() {
		return updateStrategy;
	}

	public Container getContainerBefore() {
		return containerBefore;
	}

	public Container getContainerAfter() {
		return containerAfter;
	}

	public Map<String, Binding> getAllBindingsBeforeMap() {
		return allBindingsBeforeMap;
	}

	public Map<String, Binding> getAllBindingsAfterMap() {
		return allBindingsAfterMap;
	}

	public Map<String, Binding> getAllBindingsMap() {
		return allBindingsMap;
	}

	public String getResourceContext() {
		return resourceContext;
	}

	public Binding getBindingAfter() {
		return bindingAfter;
	}

	public Map<String, IBindingFinder.AdjacentBindings> getAdjAfterMap() {
		return adjAfterMap;
	}
	
	public String getBindingEtag() {
		return bindingEtag;
	}
	
	public boolean addAnnotation(ModuleStructureAnnotation annotation) {
		return this.annotations.add(annotation);
	}
	
	/**
	 * Returns the list itself, so callers see annotations added later and can change it.
	 */
	public List<ModuleStructureAnnotation> getAnnotations() {
		return this.annotations;
	}
	
	/**
	 * Returns the shouldStructureUpdatesTickParent value given to the constructor.
	 */
	public boolean isParentUpdateEtagRequired() {
		return isParentBindingEtagUpdateRequired;
	}
	
}
