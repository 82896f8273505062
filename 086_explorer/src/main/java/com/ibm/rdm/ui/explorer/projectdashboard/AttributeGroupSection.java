/*
 * Supplies the attribute-group section of the project dashboard. addSection builds an
 * AttributeGroupsComposite for the project and loads the new-attribute image. refresh asks that
 * composite to repopulate. createSectionButtons adds a clickable label that opens the composite's
 * attribute group dialog, but only when the project allows saving attribute groups. addSection
 * must run before refresh or createSectionButtons, because both use the composite and project it
 * stores.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.attributegrouplist.AttributeGroupsComposite;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionChangeListener;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionProvider;
import com.ibm.rdm.ui.widget.ICustomSectionContainer;

import org.eclipse.draw2d.Cursors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Provides GUI for the attribute groups
 * 
 */
public class AttributeGroupSection extends IProjectSectionProvider {

	/**
	 * Heading for the section; ManagementComposite shows it as the title of the section container.
	 */
	private static final String NAME = ExplorerMessages.AttributeGroupSection_0;
	
	private static final int ORDER = 1;
	
	/**
	 * Set only in addSection; refresh and the button's click handler both dereference it.
	 */
	private AttributeGroupsComposite attributeGroupsComposite;
	
	private Project project = null;

	/**
	 * Static, so every instance shares it; each addSection call replaces it, and
	 * createSectionButtons uses whichever image was loaded last.
	 */
	private static Image newAttributeImage;
	
	@Override
	public Composite addSection(Composite parent, ICustomSectionContainer container, Project project) {
		this.project = project;
		attributeGroupsComposite = new AttributeGroupsComposite(parent, container, SWT.NONE, project);
	    // The image is allocated through a LocalResourceManager layered on the global JFace
	    // resources.
	    ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());
	    newAttributeImage = resourceManager.createImage(Icons.NEW_ATTRIBUTE);
		return attributeGroupsComposite;
	}

	/**
	 * Empty, so this section never reports changes to the dashboard's listener.
	 */
	@Override
	public void addListener(IProjectSectionChangeListener listener) {
	}

	@Override
	public void refresh() {
		attributeGroupsComposite.populateResults();
	}

	@Override
	public void createSectionButtons(Composite buttonComposite) {
		// Without this permission no label is created and the button area stays empty.
		if (project.getPermission("com.ibm.rrs.saveAttributeGroup").getIsAllowed()) { //$NON-NLS-1$
			Label newAttribute = new Label(buttonComposite, SWT.RIGHT);
			newAttribute.setToolTipText(RDMUIMessages.AttributeGroupsComposite_new);
			newAttribute.setImage(newAttributeImage);
			// Copies the parent's background so the label blends into the button bar.
			newAttribute.setBackground(newAttribute.getParent().getBackground());
			newAttribute.setCursor(Cursors.HAND);
			newAttribute.addMouseListener(new MouseAdapter() {
				// The dialog opens on mouse release rather than on press.
				public void mouseUp(MouseEvent e) {
					attributeGroupsComposite.openAttributeGroupDialog();
				}
			});
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getOrder() {
		return ORDER;
	}


	
}
