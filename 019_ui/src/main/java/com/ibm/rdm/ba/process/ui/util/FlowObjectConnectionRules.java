package com.ibm.rdm.ba.process.ui.util;

import com.ibm.bpmn20.Activity;
import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.DataInput;
import com.ibm.bpmn20.DataObject;
import com.ibm.bpmn20.DataOutput;
import com.ibm.bpmn20.EndEvent;
import com.ibm.bpmn20.Gateway;
import com.ibm.bpmn20.IntermediateReceiveEvent;
import com.ibm.bpmn20.IntermediateSendEvent;
import com.ibm.bpmn20.Pool;
import com.ibm.bpmn20.StartEvent;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TextAnnotationEditPart;

import org.eclipse.emf.ecore.EClass;

/**
 * These rules selectively filter the ways of creating connections between 
 * a source and a target.
 */
public class FlowObjectConnectionRules {


	/**
	 * A connection can be started from any non null source with a non null connection type.
	 * 
	 * @param source
	 * @param connectionType
	 * @return
	 */
	public static boolean canStartConnection(BaseElement source,EClass connectionType) {
		if (source != null && connectionType != null) {
			return true;
		}
		return false;
	}
	/**
	 * For each connection try the known valid connection types
	 * and return the first one that is allowed.
	 * 
	 * @param source edit part
	 * @param target edit part
	 * @return
	 */
	public static Object getTypeForConnection(IGraphicalEditPart source, IGraphicalEditPart target) {
		// The order matters: a pair that allows several types always gets sequence flow first,
		// then message flow, then data association, then the text "Association".
		if (canConnect(source, target, Bpmn20Package.eINSTANCE.getSequenceFlow())) {
			return Bpmn20Package.eINSTANCE.getSequenceFlow();
		} else if (canConnect(source, target, Bpmn20Package.eINSTANCE.getMessageFlow())) {
			return Bpmn20Package.eINSTANCE.getMessageFlow();
		} else if (canConnect(source, target, Bpmn20Package.eINSTANCE.getDataAssociation())) {
			return Bpmn20Package.eINSTANCE.getDataAssociation();
		} else if (canConnect(source, target, "Association")) { //$NON-NLS-1$
			return "Association"; //$NON-NLS-1$
		}  
		return null;
	}

	/**
	 * The default implementation of a rules engine for connections by type.
	 * 
	 * @param source the bpmn element
	 * @param target the bpmn element
	 * @param connectionType the eclass of the 'type' of the connection that needs to be created. 
	 * @return
	 */
	public static boolean canConnect(BaseElement source,BaseElement target,Object connectionType) {

			if (source != null && target != null && connectionType != null) {
				
				// Sequence flow can only be added if the source adn the target have the same parent process
				if (connectionType==Bpmn20Package.eINSTANCE.getSequenceFlow() && (source instanceof Activity || source instanceof Gateway || source instanceof StartEvent || source instanceof IntermediateReceiveEvent || source instanceof IntermediateSendEvent)) {
					if (target instanceof Activity || target instanceof Gateway ||target instanceof EndEvent || target instanceof IntermediateReceiveEvent || target instanceof IntermediateSendEvent) {
						// get the containing process of both objects and see if they're the same.  This check works for activities within nested sub-processes
						com.ibm.bpmn20.Process sourceProcess = ProcessSemanticUtil.getAssociatedProcess(source);
						if( sourceProcess != null) {
							// Both ends must resolve to the same Process instance. A source with
							// no process never connects.
							if(sourceProcess == ProcessSemanticUtil.getAssociatedProcess(target)) {
								return true;
							}
						}
					}
				}
				// Message flow can only be allowed if the source and the target have different LogicalOwners (Pools)
				else if (connectionType==Bpmn20Package.eINSTANCE.getMessageFlow() && (source instanceof Pool||source instanceof Activity||source instanceof EndEvent ||source instanceof IntermediateSendEvent)) {
					if (target instanceof Pool|| target instanceof Activity||target instanceof StartEvent ||target instanceof IntermediateReceiveEvent) {
						// A Pool end stands for itself; any other end uses its associated pool.
						// Two ends with no pool, both null, compare equal and are refused.
						Pool sourcePool = source instanceof Pool ? (Pool) source : ProcessSemanticUtil.getAssociatedPool(source);
						Pool targetPool = target instanceof Pool ? (Pool) target : ProcessSemanticUtil.getAssociatedPool(target);
						if(sourcePool != targetPool){
							return true;
						}
					}
				}
				// Data association can only be added if the source and the target have the same parent process
				// also various source / targets are not allowed
				if (connectionType==Bpmn20Package.eINSTANCE.getDataAssociation()) {
					// Data association flows out of an output or activity into a data object, or
					// out of a data object into an input or activity. Both ends must still share
					// one process.
					if( (source instanceof DataOutput && target instanceof DataObject) || 
						(source instanceof Activity   && target instanceof DataObject) ) {
						com.ibm.bpmn20.Process sourceProcess = ProcessSemanticUtil.getAssociatedProcess(source);
						if( sourceProcess != null) {
							if(sourceProcess == ProcessSemanticUtil.getAssociatedProcess(target)) {
								return true;
							}
						}
					} else if( (source instanceof DataObject && target instanceof DataInput ) || 
							   (source instanceof DataObject && target instanceof Activity ) ) {
						com.ibm.bpmn20.Process sourceProcess = ProcessSemanticUtil.getAssociatedProcess(source);
						if( sourceProcess != null) {
							if(sourceProcess == ProcessSemanticUtil.getAssociatedProcess(target)) {
								return true;
							}
						}
					}
				}
				
				return false;
			}
			return false;
	}



	public static boolean canConnect(IGraphicalEditPart sourceEp,IGraphicalEditPart targetEp,Object connectionType) {
		Object source = sourceEp.resolveSemanticElement();
		Object target = targetEp.resolveSemanticElement();
		
		/*
		 * Added a bias for 'not-semantic' objects
		 */
		if (connectionType == "Association") {
			/*
			 * Group OR Text Flow
			 * One of them has to be a text annotation
			 */
			if (sourceEp instanceof TextAnnotationEditPart || targetEp instanceof TextAnnotationEditPart) {
				IGraphicalEditPart noSemanticPart = null;
				// Exactly one end must have no semantic element. When both ends have one, the
				// association is refused here and the semantic rules are not consulted.
				if (source == null) {
					noSemanticPart = sourceEp;
				} else if (target == null) {
					noSemanticPart = targetEp;
				} else {
					//both are in the sem, really?
					return false;
				}
				/*
				 * group/ or text allowed to connect to any non sem view object
				 * enabled for now for groups and Lanes
				 */
				String viewType = noSemanticPart.getNotationView().getType();
				//a lane may connect to a non semantic target that is not a lane
				if ("Lane".equals(viewType) && target == null && ! (targetEp instanceof LaneEditPart)) {
					return true;
				}
				//otherwise only associations, groups and text annotations are allowed
				if (!"Association".equals(viewType) && 
						!("Group".equals(viewType) 
								|| "TextAnnotation".equals(viewType))) {
					return false;
				}
				return true;
			}
			
		}
		// Non-association types, and associations without a text annotation end, fall through to
		// the semantic rules. They do so only when both ends resolve to BaseElements.
		if (source instanceof BaseElement && target instanceof BaseElement) {
			return canConnect((BaseElement)source, (BaseElement)target, connectionType);
		}
		
		return false;
	}

}
