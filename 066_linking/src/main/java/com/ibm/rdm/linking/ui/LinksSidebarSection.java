/*
 * Builds the links sidebar section. On creation it picks incoming and outgoing link helpers from
 * adapters and hands them to a LinksSidebarComposite that fills the section with a zero-margin
 * grid. The composite is kept in a field and later receives visibility changes. createContent must
 * therefore run before visibilityChanged, which uses the field without a null check.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.linking.ILinkSectionCustomizer;
import com.ibm.rdm.linking.actions.AbstractLinksIncomingHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.actions.LinksIncomingHelper;
import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.utils.EditorUtil;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class LinksSidebarSection extends SidebarSection {
	
	LinksSidebarComposite content;
	
	protected void createContent(Composite parent) {
		setText(Messages.LinksSidebarSection_Links);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);
		AbstractLinksIncomingHelper inHelper;
		ILinkSectionCustomizer customizer = getCustomizer();
		// Incoming links are shown unless an editor customizer exists and turns them off; with no
		// customizer the default is to show them.
		if (customizer == null || customizer.displayIncomingLinks()) {
			inHelper = findAdapter(AbstractLinksIncomingHelper.class);
			if (inHelper == null) {
				// With no adapted incoming helper, a default one is built from the adapted
				// Resource's URI, which assumes a Resource adapter is present.
				inHelper = new LinksIncomingHelper((findAdapter(Resource.class).getURI()));
			}
		} else {
			inHelper = null;
		}
		AbstractLinksOutgoingHelper outHelper = findAdapter(AbstractLinksOutgoingHelper.class);
		content = new LinksSidebarComposite(parent, outHelper, inHelper, this);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		gd.grabExcessHorizontalSpace = gd.grabExcessVerticalSpace = true;
		content.setLayoutData(gd);
	}
	
	/**
	 * Looks the customizer up on the grandparent UI context, returning null when either the parent
	 * or its parent is missing.
	 */
	private ILinkSectionCustomizer getCustomizer() {
		UIContext<?> editContext = getParent();
		if (editContext != null) {
			editContext = editContext.getParent();
			if (editContext != null) {
				return EditorUtil.getEditorCustomization(editContext, ILinkSectionCustomizer.class);
			}
		}
		return null;
	}

	public LinksSidebarComposite getContent() {
		return content;
	}

	@Override
	protected void visibilityChanged(boolean isVisible) {
		content.visibilityChanged(isVisible);
	}

	@Override
	protected void sidebarVisibilityChanged(boolean isShowing) {	
		super.sidebarVisibilityChanged(isShowing);
		// Guarded because sidebar visibility can be reported before createContent has built the
		// composite.
		if(getContent()!=null)
			getContent().sidebarVisibilityChanged(isShowing);
	}
		
}
