/*
 * Chooses the edit part for each notation view whose semantic element belongs to the use case
 * context package; every other model goes to the base factory. Name and shape-compartment views
 * are matched first by view type and classifier ID. Anything not matched there reaches the
 * classifier switch that builds the node, connection and diagram edit parts.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.parts;

import com.ibm.rdm.ba.ui.diagram.edit.parts.BaseEditPartFactory;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ConnectionNameEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ElementNameEditPart;
import com.ibm.rdm.ba.ui.diagram.elementproperties.ElementPropertiesUtil;
import com.ibm.rdm.ba.usecase.ui.diagram.elementproperties.UsecasePropertiesUtil;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.preference.IPreferenceStore;

public class UseCaseEditPartFactory extends BaseEditPartFactory {

	@Override
	public EditPart createEditPart(EditPart context, Object model) {
		if (model instanceof View) {
			View view = (View)model;
			EObject semantic = view.getElement();
			if(semantic != null && semantic.eClass().getEPackage() == UsecasecontextPackage.eINSTANCE) {
				if ("Name".equals(view.getType())) {
						// name labels of actors and use cases, associations and system boundaries
						switch (semantic.eClass().getClassifierID()) {
						case 0:
						case 5:
							return new ElementNameEditPart(view){
								
								@Override
								protected boolean isEditable()
								{
									if(getParent() instanceof ActorEditPart) 
									{
										if(((ActorEditPart)getParent()).getSharedActor() != null)
										{
											return false;
										}
									}
									else if(getParent() instanceof UseCaseEditPart) 
									{
										if(((UseCaseEditPart)getParent()).getSharedUsecase() != null)
										{
											return false;
										}
									}
									return super.isEditable();	
								}
								
								@Override
								protected ElementPropertiesUtil getPropertiesUtil() {
									return UsecasePropertiesUtil.INSTANCE;
								}
							};
						case 1:
							return new ConnectionNameEditPart(view){
								@Override
								protected IPreferenceStore getPreferenceStore()
								{
									// Connection names take their settings from the preference
									// store held by the diagram's preferences hint.
									return (IPreferenceStore)this.getDiagramPreferencesHint().getPreferenceStore();
								}
							};

						case 3:
							return new ElementNameEditPart(view){
								@Override
								protected ElementPropertiesUtil getPropertiesUtil() {
									return UsecasePropertiesUtil.INSTANCE;
								}
							};
						}
				} else if ("Shape Compartment".equals(view.getType())) {
						switch (semantic.eClass().getClassifierID()) {
						case 3:
							return new SystemBoundaryCompartmentEditPart(view);
						}
				}
				// Views of any other type, and Name or compartment views with IDs not listed
				// above, reach this switch.
				switch (semantic.eClass().getClassifierID()) {
					case 0:
						return new ActorEditPart(view);
	
					case 1:
						return new AssociationEditPart(view);
	
					case 3:
						return new SystemBoundaryEditPart(view);
	
					case 4:
						return new UseCaseDiagramEditPart(view);
	
					case 5:
						return new UseCaseEditPart(view);
				}
			}
		}
		// Non-view models, views from other packages and IDs not listed above are handled by the
		// base factory.
		return super.createEditPart(context, model);
	}
}
