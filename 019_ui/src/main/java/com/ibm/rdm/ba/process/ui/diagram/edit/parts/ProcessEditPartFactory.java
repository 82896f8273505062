/*
 * Picks the GEF edit part for each model object in a process diagram. A View is checked in this
 * order: the diagram itself, then views with no semantic element or an AnnotationElement, matched
 * by type string, then views whose element's EClass belongs to the Bpmn20 package, matched by type
 * string and classifier ID. Any model that is not a View, and any View no branch matches, goes to
 * the base factory. For the "Description" and "Name" types, the parent context edit part decides
 * which edit part is made.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.rdm.ba.bpmn.extensions.AnnotationElement;
import com.ibm.rdm.ba.infra.ui.editparts.LabelEditPart;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;
import com.ibm.rdm.ba.process.ui.diagram.part.PoolNameEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BaseEditPartFactory;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ConnectionNameEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ElementNameEditPart;
import com.ibm.rdm.ba.ui.diagram.elementproperties.ElementPropertiesUtil;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.preference.IPreferenceStore;

public class ProcessEditPartFactory extends BaseEditPartFactory {

	public EditPart createEditPart(EditPart context, Object model) {
		if (model instanceof View) {
			View view = (View) model;
			// Both tests are needed: a view typed "Process" that is not a Diagram skips this
			// branch and is handled by the checks below.
			if ("Process".equals(view.getType()) && view instanceof Diagram) { //$NON-NLS-1$
				return new ProcessDiagramEditPart(view);
			}
			EObject semantic = view.getElement();
			// A type string matched by none of these branches does not return here; such a view
			// goes on to the later checks.
			if(semantic == null || semantic instanceof AnnotationElement){
				if ("Group".equals(view.getType())) { //$NON-NLS-1$
					return new GroupEditPart(view);
				}
				else if ("TextAnnotation".equals(view.getType())) { //$NON-NLS-1$
					return new TextAnnotationEditPart(view);
				}
				else if ("Description".equals(view.getType())) { //$NON-NLS-1$
					// The same "Description" type gets a different compartment under a text
					// annotation than anywhere else.
					if (context instanceof TextAnnotationEditPart) {
						return new TextAnnotationDescriptionCompartmentEditPart( view );
					}
					else {
						return new ProcessDescriptionCompartmentEditPart(view);
					}
				}
				else if ("Lane".equals(view.getType())) { //$NON-NLS-1$
					return new LaneEditPart(view);
				}
				else if ("Lane Name".equals(view.getType())) { //$NON-NLS-1$
					return new LaneDescriptionCompartmentEditPart(view);
				}
				else if ("Lane Compartment".equals(view.getType())) { //$NON-NLS-1$
					return new LaneCompartmentEditPart(view);
				}
				else if ("Name".equals(view.getType())) { //$NON-NLS-1$
					// Under an association, a name is a plain label rather than a description
					// compartment.
					if(context instanceof AssociationEditPart){
						return new LabelEditPart(view);
					}else{
						return new ProcessDescriptionCompartmentEditPart(view);
					}
				}
				else if ("Association".equals(view.getType())) { //$NON-NLS-1$
					return new AssociationEditPart(view);
				}
			}
			
			// switches below are on the classifier IDs of the Bpmn20 package
			if(semantic != null && semantic.eClass().getEPackage() == Bpmn20Package.eINSTANCE)
			{
				// A "Name" or "Shape Compartment" view whose ID has no case here is not handled by
				// the empty-type switch below either, because its type is not empty, so it reaches
				// the base factory.
				if ("Name".equals(view.getType())) { //$NON-NLS-1$
					// IDs 21, 56 and 76 are the ones the empty-type switch below maps to data
					// association, message flow and sequence flow edit parts, so their names use
					// the connection label.
					switch (semantic.eClass().getClassifierID()) {
					case 21:
					case 56:
					case 76:
						// This anonymous subclass reads its preferences from the store in the
						// diagram's preferences hint.
						return new ConnectionNameEditPart(view) {
							protected IPreferenceStore getPreferenceStore() {
								return (IPreferenceStore) getDiagramPreferencesHint()
										.getPreferenceStore();
							}
						};
					case 9:
					case 23:
					case 25:
					case 28:
					case 36:
					case 46:
					case 49:
					case 50:
					case 54:
					case 60:
					case 80:
					case 83:
						// Each node-type ID listed here also appears in the empty-type switch
						// below, and its name label gets its element properties from
						// ProcessPropertiesUtil.
						return new ElementNameEditPart(view) {
						protected ElementPropertiesUtil getPropertiesUtil() {
							return ProcessPropertiesUtil.INSTANCE;
						}
					};
					case 70:
						return new PoolNameEditPart(view);
					}
				}
				else if ("Shape Compartment".equals(view.getType())) { //$NON-NLS-1$
					switch (semantic.eClass().getClassifierID()) {
					case 70:
						return new PoolCompartmentEditPart(view);
					}
				}
				
				// A null or empty type marks the view that draws the element itself, rather than a
				// label or compartment of it.
				if (view.getType() == null || view.getType().equals("")) { //$NON-NLS-1$
					switch (semantic.eClass().getClassifierID()) {
					case 21:
						return new DataAssociationEditPart(view);
					case 28:
						return new EndEventEditPart(view);
					case 56:
						return new MessageFlowEditPart(view);
					case 49:
						return new IntermediateReceiveEventEditPart(view);
					case 50:
						return new IntermediateSendEventEditPart(view);
					case 54:
						return new MessageEditPart(view);
					case 80:
						return new StartEventEditPart(view);
					case 83:
						return new TaskEditPart(view);
					case 76:
						return new SequenceFlowEditPart(view);
					case 36:
						return new ExclusiveGatewayEditPart(view);
					case 60:
						return new ParallelGatewayEditPart(view);
					case 46:
						return new InclusiveGatewayEditPart(view);
					case 9:
						return new SubProcessEditPart(view);
					case 70:
						return new PoolEditPart(view);
					case 23:
						return new DataObjectEditPart(view);
					}
				}
			}
		}
		return super.createEditPart(context, model);
	}
	
}
