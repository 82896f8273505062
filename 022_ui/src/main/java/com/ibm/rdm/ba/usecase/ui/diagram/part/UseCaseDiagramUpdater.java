/*
 * Computes which model elements a GMF notation view should show: the child nodes of a use case
 * context or system boundary, the associations a context draws, and the associations entering or
 * leaving an element. Each method reads the view's element and builds a new list, returning the
 * empty list for element types it does not handle. Link lookups climb the containment chain to the
 * nearest UseCaseContext. They keep only associations with exactly two ends, reading the first end
 * as source and the second as target.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.part;

import com.ibm.rdm.ba.usecasecontext.Association;
import com.ibm.rdm.ba.usecasecontext.SystemBoundary;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;

public class UseCaseDiagramUpdater {

	/**
	 * Use cases contained in a system boundary are shown inside the boundary,
	 * so they are not returned as direct children of the context.
	 */
	public static List getSemanticChildren(View view) {
		EObject element = view.getElement();
		if (element instanceof UseCaseContext) {
			UseCaseContext useCaseContext = (UseCaseContext) element;
			List childElements = new LinkedList();
			// Holds the use case refs that belong to a boundary, so the loop below can leave them
			// out of the context's direct children.
			Set systemBoundaryUseCaseRefs = new HashSet();
			// Children are ordered as actor refs, then system boundaries, then use case refs that
			// are outside every boundary.
			childElements.addAll(useCaseContext.getActorref());
			for (SystemBoundary systemBoundary : useCaseContext.getSystemboundary()){
				childElements.add(systemBoundary);
				systemBoundaryUseCaseRefs.addAll(systemBoundary.getUsecaseref());
			}
			for (UsecaseRef usecaseRef : useCaseContext.getUsecaseref()){
				if (!systemBoundaryUseCaseRefs.contains(usecaseRef))
					childElements.add(usecaseRef);
			}
			return childElements;
		}
		if (element instanceof SystemBoundary) {
			// The result is a copy, so changes to it do not reach the boundary's reference list.
			return new LinkedList(((SystemBoundary) element).getUsecaseref());
		}
		return Collections.EMPTY_LIST;
	}

	public static List getContainedLinks(View view) {
		EObject element = view.getElement();
		if (element instanceof UseCaseContext) {
			List links = new LinkedList();
			for (Association association : ((UseCaseContext) element).getAssociation()) {
				// Associations with any other number of ends, such as one or three, are not
				// returned as drawable links.
				if (association.getEnd().size() == 2) {
					links.add(association);
				}
			}
			return links;
		}
		return Collections.EMPTY_LIST;
	}

	public static List getIncomingLinks(View view) {
		EObject target = view.getElement();
		Object context = null;
		Object ptr = target;
		// The walk starts at the element itself, so a UseCaseContext is its own context. Without a
		// context ancestor the result is empty.
		while (ptr != null && context == null) {
			if (ptr instanceof UseCaseContext) {
				context = ptr;
			}
			ptr = ((EObject) ptr).eContainer();
		}
		if (context == null) {
			return Collections.EMPTY_LIST;
		}
		List result = new LinkedList();
		for (Association association : ((UseCaseContext) context).getAssociation()) {
			// the second end of an association is its target
			if (association.getEnd().size() == 2 && association.getEnd().get(1) == target) {
				result.add(association);
			}
		}
		return result;
	}

	public static List getOutgoingLinks(View view) {
		EObject source = view.getElement();
		Object context = null;
		Object ptr = source;
		// Same upward walk as in getIncomingLinks, here starting from the source element.
		while (ptr != null && context == null) {
			if (ptr instanceof UseCaseContext) {
				context = ptr;
			}
			ptr = ((EObject) ptr).eContainer();
		}
		if (context == null) {
			return Collections.EMPTY_LIST;
		}
		List result = new LinkedList();
		for (Association association : ((UseCaseContext) context).getAssociation()) {
			// the first end of an association is its source
			if (association.getEnd().size() == 2 && association.getEnd().get(0) == source) {
				result.add(association);
			}
		}
		return result;
	}

}
