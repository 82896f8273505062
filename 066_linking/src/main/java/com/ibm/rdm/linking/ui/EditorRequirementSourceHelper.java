/*
 * Presents one Element as an IRequirementSource, taking its title, description and URI from the
 * element. getAbstractLinksHelper builds one EditorLinksHelper for the part and element on first
 * use and then reuses it. That helper is specialised: its label is the requirements label, and its
 * control is a ManageRequirementsControl in the helper's add mode. Every link it creates or
 * modifies gets the relation "reqArtifact" before the base class stores it.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.linking.requirements.ui.ManageRequirementsControl;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.widgets.Shell;

/**
 * Requirement source helper implementation for an editor
 */
public class EditorRequirementSourceHelper  implements IRequirementSource {

	private GraphicalEditPart editPart;
	private Element element;
	private EditorLinksHelper linksHelper;
	
	public EditorRequirementSourceHelper(GraphicalEditPart part, Element element) 
	{
		editPart = part;
		this.element = element;
	}

	public AbstractLinksHelper getAbstractLinksHelper() 
	{
		// One helper per source instance, so the same helper's state is kept across calls.
		if (linksHelper == null) {
			linksHelper = new EditorLinksHelper(editPart, element)
			{
				@Override
				public String getLabel() 
				{
					return BaseMessages.RequirementsSidebarSection_Reqs; 
				}

				@Override
				public IInformationControl createControl(Shell parent) {
					return new ManageRequirementsControl(parent, getAddMode());
				}
				
				@Override
				public ILink doCreateLink(Map<Object, Object> options) 
				{
					// Writes into the caller's map and replaces any relation the caller gave.
					options.put(RichtextPackage.Literals.LINK__RELATION, "reqArtifact");
					return super.doCreateLink(options);
				}
				
				public ILink doModifyLink(ILink link, Map<Object, Object> options)
				{
					// The put is skipped when the relation already matches; either way the map
					// ends with "reqArtifact".
					if (!"reqArtifact".equals(options.get(RichtextPackage.Literals.LINK__RELATION)))
						options.put(RichtextPackage.Literals.LINK__RELATION, "reqArtifact");
					return super.doModifyLink(link, options);
				}
				
			};
		}
		
		return linksHelper;
	}

	public String getDescription() {
		return getElement().getDescriptionAsText();
	}

	public String getTitle() {
		return getElement().getName();
	}

	public URI getURI() {
		// The element's URI within its EMF resource.
		return EcoreUtil.getURI(getElement());
	}

	protected Element getElement()
	{
		return element;
	}	
}
