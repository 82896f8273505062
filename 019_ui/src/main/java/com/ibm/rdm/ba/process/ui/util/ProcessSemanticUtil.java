/*
 * Answers questions about BPMN model elements for process diagrams: which process, pool or
 * collaboration an element belongs to, what kind of diagram a definitions object represents, and
 * whether an element may be dragged into another pool. Lookups climb the EMF containment tree from
 * an element to its process, then to the enclosing definitions and its collaboration, and match
 * the pool whose process is that one. The move check builds on these lookups: it scans the child's
 * process for sequence flows and data associations, and the collaboration for message flows, to
 * find links that a move would break or make invalid.
 */
package com.ibm.rdm.ba.process.ui.util;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.Collaboration;
import com.ibm.bpmn20.DataAssociation;
import com.ibm.bpmn20.DataInput;
import com.ibm.bpmn20.DataOutput;
import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.Event;
import com.ibm.bpmn20.FlowElement;
import com.ibm.bpmn20.Gateway;
import com.ibm.bpmn20.Message;
import com.ibm.bpmn20.MessageFlow;
import com.ibm.bpmn20.Pool;
import com.ibm.bpmn20.ReusableElement;
import com.ibm.bpmn20.SequenceFlow;
import com.ibm.bpmn20.SubProcess;
import com.ibm.bpmn20.Task;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Utility used to get semantic elements for process diagrams.
 */
public class ProcessSemanticUtil {

	/**
	 * Get diagram type if this diagram context is associated with correct 
	 * semantic resource
	 * 
	 * @param semantic
	 * @return the process diagram type according to the definition file, otherwise
	 * 			NONE is returned for safe significance
	 */
	public static ProcessDiagramType getDiagramType(Object semantic) {
		// Anything other than a definitions object cannot back a process diagram.
		if( !(semantic instanceof Definitions) )
			return ProcessDiagramType.NONE;
		
		// The list form returns null rather than an empty list, so both checks below are needed;
		// zero or several processes both mean a collaboration diagram.
		List<com.ibm.bpmn20.Process> process = getAssociatedProcess((Definitions) semantic);
		if( process == null || process.size() == 0 )
			return ProcessDiagramType.COLLABORATION;	
		if( process.size() > 1 )
			return ProcessDiagramType.COLLABORATION;
		
		// With exactly one process, a collaboration beside it still makes the diagram a
		// collaboration; only a lone process with no collaboration gives PRIVATE.
		EList<ReusableElement> definitionElements = ((Definitions) semantic).getReusableElement();
        for(ReusableElement element:definitionElements){
        	if( element.eClass() == Bpmn20Package.Literals.COLLABORATION )
        		return ProcessDiagramType.COLLABORATION;
        }

		return ProcessDiagramType.PRIVATE;
	}
	
	/**
	 * Returns the first reusable element whose exact EClass is Collaboration, or null for a
	 * non-definitions argument or when none exists.
	 */
	private static Collaboration getCollaborationFromDefinition(EObject semantic) {
		if( semantic instanceof Definitions ) {
	        EList<ReusableElement> definitionElements = ((Definitions)semantic).getReusableElement();
	        for(ReusableElement element:definitionElements) {
	        	if( element.eClass() == Bpmn20Package.Literals.COLLABORATION )
	        		return (Collaboration)element;
	        }
		}
		return null;
	}	
	/**
	 * @param semantic
	 * @return all processes associated with this definition, or null if there is none.
	 */
	public static List<com.ibm.bpmn20.Process> getAssociatedProcess(Definitions semantic) {
		java.util.List<com.ibm.bpmn20.Process> processes = new java.util.ArrayList<com.ibm.bpmn20.Process>();
        EList<ReusableElement> definitionElements = semantic.getReusableElement();
        for(ReusableElement element:definitionElements){
        	if( element.eClass() == Bpmn20Package.Literals.PROCESS )
        		processes.add((com.ibm.bpmn20.Process) element);
        }
		// Callers must test for null, not for an empty list.
		return processes.size()==0?null:processes;
	}

	public static com.ibm.bpmn20.Process getAssociatedProcess(BaseElement element){
		if( element == null )
			return null;
		
		if( element instanceof com.ibm.bpmn20.Process )
			return (com.ibm.bpmn20.Process)element;
		
		if( element instanceof Pool )
			return ((Pool)element).getProcess();
		
		// Climbing the container chain comes first, so the data input and data output branches
		// below run only when the element has no BaseElement container.
		if( element.eContainer() != null && element.eContainer() instanceof BaseElement )
			return getAssociatedProcess((BaseElement)element.eContainer());
		
		// A data input reaches its process through the activity of its requirement, and a data
		// output through the activity of its result.
		if( element instanceof DataInput ) { 
			return getAssociatedProcess(((DataInput)element).getRequirement().getActivity());
		}
		
		if( element instanceof DataOutput ) { 
			return getAssociatedProcess(((DataOutput)element).getResult().getActivity());
		}
		
		return null;
	}
	
	public static Pool getAssociatedPool(BaseElement element) {
		if( element instanceof Pool )
			return (Pool)element;
		
		com.ibm.bpmn20.Process process = getAssociatedProcess(element);
		if( process == null )
			return null;
		
		// The process's container is expected to be the definitions object; the pool is the one in
		// its collaboration whose process equals this process, so a process with no collaboration
		// or no matching pool gives null.
		Collaboration collaboration = getCollaborationFromDefinition(process.eContainer());
		if( collaboration != null ) {
			for( Pool pool : collaboration.getPool() ) { 
				if( process.equals(pool.getProcess()) )
					return pool;
			}
		}
		
		return null;
	}
	
	public static Collaboration getAssociatedCollaboration(BaseElement element) {
		if( element instanceof Definitions ) 
			return getCollaborationFromDefinition(element);
		// Flow elements reach the collaboration through their process's definitions, while pools
		// and message flows must sit directly inside a collaboration.
		if( element instanceof FlowElement ) {
			com.ibm.bpmn20.Process proc = getAssociatedProcess(element);
			if( proc != null )
				return getCollaborationFromDefinition(proc.eContainer());
			return null;
		}
		if( element instanceof Pool || element instanceof MessageFlow ) {
			if( element.eContainer() instanceof Collaboration )
				return (Collaboration)element.eContainer();
		}
		if( element instanceof Message )
			return getCollaborationFromDefinition(element.eContainer());
		
		return null;
	}

	public static boolean isFlowElementNode(BaseElement element){
		// Only tasks, events, subprocesses and gateways count as nodes.
		if( element instanceof Task || element instanceof Event || element instanceof SubProcess || element instanceof Gateway )
			return true;
		return false;
	}
	
	/**
	 * This utility is to test whether an element "child" can be moved into "parent" to become its child
	 * element.
	 * @param parent
	 * @param child
	 * @param with the elements moved together with the child
	 * @return true if the child can be moved into the parent's pool
	 */
	public static boolean canMoveBetweenProcess(BaseElement parent, BaseElement child, java.util.List<BaseElement> with) {
		// Both elements must resolve to pools, and those pools must differ; a move within one
		// pool, or where either side has no pool, returns false.
		Pool parentPool = getAssociatedPool(parent);
		Pool childPool = getAssociatedPool(child);
		
		if( parentPool != null && childPool != null ) {
			// test whether the pool are same, if different
			if( !parentPool.equals(childPool) ) {
				// Sequence flows or data associations to elements left behind would cross pools
				// after the move.
				if( hasOutgoingOrIncomingConnectionFlow(child, with) )
					return false;
				// For example, if the child has a message flow to an element in pool B and parent
				// lies in B, the flow would join two elements of one pool, so the move is refused.
				Set<Pool> currentFlowTargets = collectMessageFlowTarget(child);
				if( !currentFlowTargets.isEmpty() ) {
					if( currentFlowTargets.contains(parentPool) )
						return false; 
					// A message flow between the child and an element moved with it would also end
					// up inside one pool.
					if( hasMessageFlowWithin(child, with) )						
						return false;
				}
				
				return true;
			}				
		}
		return false;
	}
	
	private static boolean hasOutgoingOrIncomingConnectionFlow(BaseElement target, List<BaseElement> with) {
		// The target and everything moved with it form the group whose links to each other do not
		// block the move.
		Set<BaseElement> within = new HashSet<BaseElement>(with);
		within.add(target);
        com.ibm.bpmn20.Process process = getAssociatedProcess(target);
        // Eclipse's Assert throws when the target has no process, so callers must pass an element
        // inside a process.
        Assert.isNotNull(process, "The element must blongs to a process.");
        for( FlowElement flowElement : process.getFlowElement() ) { 
        	FlowElement opposite = getFlowConnectorOpposite(target, flowElement);
        	if( opposite != null && !within.contains(opposite))
        		return true;
        }
        return false;
	}
	
	public static FlowElement getFlowConnectorOpposite(BaseElement target, FlowElement connector) {
        if(connector instanceof SequenceFlow){
        	SequenceFlow seq = (SequenceFlow)connector;
        	// Both ends are first raised to their nearest flow element ancestor, so a connector
        	// that ends on a nested part still counts for the element that holds that part; null
        	// means the target is at neither end or the connector is of another kind.
        	if( target.equals(getAncestorFlow(seq.getSourceRef())))
        		return getAncestorFlow(seq.getTargetRef());
        	if( target.equals(getAncestorFlow(seq.getTargetRef())))
        		return getAncestorFlow(seq.getSourceRef());
        }else if(connector instanceof DataAssociation){
        	DataAssociation assoc = (DataAssociation)connector;
        	if( target.equals(getAncestorFlow(assoc.getSourceRef())))
        		return getAncestorFlow(assoc.getTargetRef());
        	if( target.equals(getAncestorFlow(assoc.getTargetRef())))
        		return getAncestorFlow(assoc.getSourceRef());
        }
    	return null;
	}
	
	private static FlowElement getAncestorFlow(BaseElement element) {
		// The walk is capped at 100 containment levels and gives null if no flow element is met by
		// then.
		int max = 100;
		for( EObject o = element; o != null && --max >= 0; o = o.eContainer() ) {
			if( o instanceof FlowElement )
				return (FlowElement)o;
		}
		return null;
	}
	private static Set<Pool> collectMessageFlowTarget(BaseElement cur) {
		// Ends are compared with the element itself, not its ancestors; the set keeps each
		// opposite pool once and skips ends that have no pool.
		Collaboration coll = getAssociatedCollaboration(cur);
		Assert.isNotNull(coll, "The parent of the pool must be collaboration.");
		
		Set<Pool> result = new HashSet<Pool>();
		for( MessageFlow mf : coll.getMessageFlow() ) { 
			if( cur.equals(mf.getSourceRef()) ) {
				Pool pool = getAssociatedPool(mf.getTargetRef());
				if( pool != null )
					result.add(pool);	
			}
			if( cur.equals(mf.getTargetRef()) ) {
				Pool pool = getAssociatedPool(mf.getSourceRef());
				if( pool != null )
					result.add(pool);	
			}
		}
		return result;
	}
	private static boolean hasMessageFlowWithin(BaseElement cur, List<BaseElement> with) {
		Set<BaseElement> within = new HashSet<BaseElement>(with);
		within.remove(cur);
		
		Collaboration coll = getAssociatedCollaboration(cur);
		Assert.isNotNull(coll, "The parent of the pool must be collaboration.");
		
		for( MessageFlow mf : coll.getMessageFlow() ) { 
			// True when a message flow links cur directly with an element in the moved list, at
			// either end.
			if( cur.equals(mf.getSourceRef()) && with.contains(mf.getTargetRef()) )
				return true;
			if( cur.equals(mf.getTargetRef()) && with.contains(mf.getSourceRef()) )
				return true;
		}
		return false;
	}
	
	public static com.ibm.bpmn20.Process getDefinedPrivateProcess(Definitions semantic) {
		if( semantic != null ) {
			List<com.ibm.bpmn20.Process> procs = ProcessSemanticUtil.getAssociatedProcess(semantic);
			// Only a definitions object with exactly one process yields it; unlike getDiagramType,
			// a collaboration beside it is not checked.
			if( (procs != null) && (procs.size() == 1) )
				return procs.get(0);
			
		}
		return null;
	}
}
