package com.ibm.sid.ui.rdm.editpart;

import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.figures.ExLabel;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.header.figures.CustomDropdownActionConfigurator;
import com.ibm.rdm.ui.header.figures.HeaderFigure;
import com.ibm.sid.model.widgets.UIDiagram;
import com.ibm.sid.ui.rdm.Messages;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.osgi.util.NLS;

/**
 * The header of an editor of a sketched screen: besides the title and description it names the
 * sketch the screen inherits from (its master, where that is another document), with a menu to
 * open it.
 */
public abstract class SIDSketchHeaderEditPart<T> extends SIDHeaderEditPart<T> {

	private ExLabel masterLabel;

	public SIDSketchHeaderEditPart(boolean showInformationFigure) {
		super(showInformationFigure);
	}

	public SIDSketchHeaderEditPart(boolean showInformationFigure, IHeaderCustomization headerCustomization) {
		super(showInformationFigure, headerCustomization);
	}

	/**
	 * The master sketch of the shown screen when it is another document, else null.
	 */
	protected UIDiagram getExternalSketch() {
		UIDiagram diagram = (UIDiagram) getModel();
		UIDiagram master = diagram.getMaster();
		// A master in the same resource is internal and not shown; only a master in another
		// document counts.
		if (master != null && master.eResource() == diagram.eResource())
			return null;
		return master;
	}

	/**
	 * The menu of the master sketch's name: open the master.
	 */
	protected MenuManager getMasterDropdownMenu() {
		MenuManager menu = new MenuManager();
		menu.add(new Action(Messages.SIDSketchHeaderEditPart_Open_Master) {
			public void run() {
				// The master is read when the action runs, not when the menu is built, so later
				// changes are followed.
				UIDiagram master = getExternalSketch();
				if (master != null && master.eResource() != null)
					EditorInputHelper.openEditor(master.eResource().getURI());
			}
		});
		return menu;
	}

	protected IFigure createFigure() {
		HeaderFigure figure = (HeaderFigure) super.createFigure();
		masterLabel = new ExLabel();
		IFigure dropdown = CustomDropdownActionConfigurator.configure(masterLabel, null, getViewer().getResourceManager(),
				getMasterDropdownMenu(), getViewer().getControl());
		figure.addBottomCenter(dropdown);
		return figure;
	}

	protected void refreshVisuals() {
		super.refreshVisuals();
		UIDiagram master = getExternalSketch();
		// The label exists only once createFigure has run.
		if (masterLabel != null) {
			masterLabel.setVisible(master != null);
			if (master != null) {
				Resource resource = master.eResource();
				// Master's name, else its decoded file name, else empty.
				String name = master.getName() != null ? master.getName()
						: resource != null ? URI.decode(resource.getURI().trimFileExtension().lastSegment()) : ""; //$NON-NLS-1$
				masterLabel.setText(NLS.bind(Messages.SIDSketchHeaderEditPart_Inherits_From, name));
			}
		}
	}
}
