/*
 * Header for sketching editors: it shows the element's name as the title, with in-place renaming,
 * a description part below it and a menu of editor actions. The title comes from the element's
 * name, or else from the resource's file name. Each refresh also schedules a background job that
 * replaces the title with the repository entry's short name once that is fetched. The description
 * part is made lazily, then activated, deactivated and refreshed together with the header.
 */
package com.ibm.sid.ui.rdm.editpart;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.gef.editpolicies.TextDirectEditManager;
import com.ibm.rdm.ui.gef.editpolicies.TextFigureLocator;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.header.editpolicies.HeaderTextualLiveFeedbackDirectEditPolicy;
import com.ibm.rdm.ui.header.figures.HeaderFigure;
import com.ibm.sid.model.diagram.ModelElement;
import com.ibm.sid.ui.rdm.SIDUIRDMPlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.widgets.Display;

/**
 * The header of a sketching editor: the document's name (renamed in place), its description and
 * the editor's menu.
 */
public abstract class SIDHeaderEditPart<T> extends HeaderEditPart<T> {

	/**
	 * Created on first request by getDescriptionEditPart and null until then, which activate,
	 * deactivate and refreshVisuals all check.
	 */
	protected SIDHeaderDescriptionEditPart descriptionEditPart;

	/** Checks a new name typed in the title. */
	protected ICellEditorValidator validator;

	public SIDHeaderEditPart(boolean showInformationFigure) {
		this(showInformationFigure, null);
	}

	public SIDHeaderEditPart(boolean showInformationFigure, IHeaderCustomization headerCustomization) {
		super(showInformationFigure, headerCustomization);
		// Obtained once here and handed to every rename editor in performDirectEdit.
		validator = getHeaderValidator();
	}

	protected ModelElement getElement() {
		return (ModelElement) getModel();
	}

	public URL getURL() {
		// An element outside any resource has no URL; a resource URI that is not a valid URL is
		// logged and also gives null.
		if (getElement() == null || getElement().eResource() == null)
			return null;
		try {
			return new URL(getElement().eResource().getURI().toString());
		} catch (MalformedURLException e) {
			RDMPlatform.log(SIDUIRDMPlugin.PLUGIN_ID, e);
			return null;
		}
	}

	protected String getTitleText() {
		String name = getElement().getName();
		if (name == null && getElement().eResource() != null)
			name = URI.decode(getElement().eResource().getURI().trimFileExtension().lastSegment());
		return name;
	}

	protected SIDHeaderDescriptionEditPart createDescriptionEditPart() {
		return new SIDHeaderDescriptionEditPart(getModel());
	}

	protected AbstractGraphicalEditPart getDescriptionEditPart() {
		if (descriptionEditPart == null) {
			descriptionEditPart = createDescriptionEditPart();
			// The parent must be set before addNotify, since the part reaches its viewer through
			// the parent; this happens only once, on first use.
			descriptionEditPart.setParent(this);
			descriptionEditPart.addNotify();
		}
		return descriptionEditPart;
	}

	protected boolean canRenameArtifact() {
		return true;
	}

	protected void createEditPolicies() {
		// Live-feedback rename of the element's name feature, drawn on the header figure.
		installEditPolicy("DirectEditPolicy", new HeaderTextualLiveFeedbackDirectEditPolicy(BasePackage.Literals.ELEMENT__NAME, (HeaderFigure) getFigure())); //$NON-NLS-1$
	}

	protected void performDirectEdit(Request request) {
		if (canPerformDirectEdit()) {
			HeaderFigure header = (HeaderFigure) getFigure();
			// The editor opens on the current name, in the title font, and checks input with the
			// validator.
			TextDirectEditManager.show(this, new TextFigureLocator(header), getElement().getName(), header.getTextFont(), validator);
		}
	}

	/**
	 * Adds the action with the given id, where the editor has it, to the header's menu.
	 */
	protected void addActionContributionItem(String actionId) {
		IAction action = findAction(actionId);
		// Ids the editor does not know are skipped silently.
		if (action != null)
			getMenuManager().add(action);
	}

	public void activate() {
		super.activate();
		// Forwarded only when the description part was already created.
		if (descriptionEditPart != null)
			descriptionEditPart.activate();
	}

	public void deactivate() {
		if (descriptionEditPart != null)
			descriptionEditPart.deactivate();
		super.deactivate();
	}

	public void refresh() {
		super.refresh();
		refreshVisuals();
	}

	protected void refreshVisuals() {
		super.refreshVisuals();
		((HeaderFigure) getFigure()).setText(getTitleText());
		if (descriptionEditPart != null)
			descriptionEditPart.refreshVisuals();
		// Each refresh schedules a new lookup of the repository's name for the document.
		updateTitleFromBackgroundThread();
	}

	/**
	 * Shows the name the repository gives the document, read in the background.
	 */
	protected void updateTitleFromBackgroundThread() {
		// Documents without a URL, and revisions, keep the locally derived title.
		if (getURL() == null || isRevision())
			return;
		// A Job needs a non-null name, so an untitled document uses an empty one.
		new Job(getTitleText() == null ? "" : getTitleText()) { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				// getEntry runs on the job's worker thread, off the UI thread.
				final Entry entry = getEntry();
				if (entry != null && entry.getShortName() != null) {
					// Figures may only be changed on the UI thread, so the update is posted there.
					// If the part was deactivated meanwhile, the result is dropped.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							if (isActive())
								((HeaderFigure) getFigure()).setText(entry.getShortName());
						}
					});
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
}
