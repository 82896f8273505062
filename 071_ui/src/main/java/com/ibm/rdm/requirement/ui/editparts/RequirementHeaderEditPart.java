/*
 * Builds the header shown above a requirement: the title, a description part, a
 * managed-requirement figure, a summary-links figure, and menu actions for history and Word
 * export. activate and deactivate attach and detach an EMF adapter on the requirement and pass
 * activation on to the description part, which is made lazily. The adapter updates the
 * managed-requirement figure on the UI thread when the managed-requirement or annotations feature
 * changes. Clicking the title opens an in-place rename editor. Actions receive a selection
 * provider whose single element adapts to the resource URL or entry. Revision resources get
 * neither the history action nor the export action.
 */
package com.ibm.rdm.requirement.ui.editparts;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.RequirementPackage;
import com.ibm.rdm.requirement.ui.RequirementUIPlugin;
import com.ibm.rdm.requirement.ui.editor.header.ManageRequirementHeaderFigure;
import com.ibm.rdm.requirement.ui.util.RequirementUtil;
import com.ibm.rdm.ui.actions.OpenHistoryAction;
import com.ibm.rdm.ui.export.word.actions.ExportAction;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editpolicies.TextDirectEditManager;
import com.ibm.rdm.ui.gef.editpolicies.TextFigureLocator;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.header.editpolicies.HeaderTextualLiveFeedbackDirectEditPolicy;
import com.ibm.rdm.ui.header.figures.HeaderFigure;
import com.ibm.rdm.ui.header.figures.SummaryLinksFigure;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;

public class RequirementHeaderEditPart<T extends Requirement> extends HeaderEditPart<T> {

	protected static final String HEADER_ICON_PATH = "icons/full/header/requirement_ed.png"; //$NON-NLS-1$

	private RequirementHeaderDescriptionEditPart<Requirement> descriptionEditPart;
	private ManageRequirementHeaderFigure manageRequirementFigure;
	private OpenHistoryAction openHistoryAction;
	
	public RequirementHeaderEditPart(EObject model, IHeaderCustomization headerCustomization) {
		super(true, headerCustomization);
		setModel(model);
	}

	@Override
	public Requirement getModel() {
		return (Requirement) super.getModel();
	}

	@Override
	public void activate() {
		super.activate();
		getModel().eAdapters().add(adapter);
		if (descriptionEditPart != null) {
			descriptionEditPart.activate();
		}
	}

	@Override
	public void deactivate() {
		// Teardown runs in reverse order of activate, so the model stops notifying before the
		// description part and this part are deactivated.
		getModel().eAdapters().remove(adapter);
		if (descriptionEditPart != null) {
			descriptionEditPart.deactivate();
		}
		super.deactivate();
	}

	@Override
	protected IFigure createFigure() {
		
		HeaderFigure figure = (HeaderFigure) super.createFigure();
		figure.addTitleMouseListener(new MouseListener.Stub() {
			
			public void mousePressed(MouseEvent me) {
				// As in the description part, only a button-1 press starts the title edit, and the
				// event is consumed.
				if (me.button != 1)
					return;
				me.consume();
				performDirectEdit(null);
			}
		});
		
		// The adapter's callback uses this field, and this is the only place it is set.
		manageRequirementFigure = new ManageRequirementHeaderFigure(getModel(), this, isRevision());
		figure.addBottomRight(manageRequirementFigure);
		return figure;
	}

	protected ImageDescriptor getHeaderImageDescriptor() {
		URL url = FileLocator.find(RequirementUIPlugin.getDefault().getBundle(), new Path(HEADER_ICON_PATH), null);
		return ImageDescriptor.createFromURL(url);
	}

	protected void createMenuContribution() {
		// Revision status is judged from the resource URL string; on revisions the menu gets no
		// separator and no history entry.
		boolean isRevision = ResourceUtil.isRevision(getURL().toString());
		if (!isRevision) {
			MenuManager menuManager = getMenuManager();
			menuManager.add(new Separator());
			menuManager.add(getOpenHistoryAction());
		}
	}
	
    private OpenHistoryAction getOpenHistoryAction() {
        if (openHistoryAction == null) {
        	IEditorPart editorPart = getEditorPart();
            openHistoryAction = new OpenHistoryAction(editorPart, getSelectionProvider());
        }
        // The action is built once, but update runs on every call so its state matches the current
        // selection.
        openHistoryAction.update();
        return openHistoryAction;
    }

	public URL getURL() {
		try {
			// The URL comes from the EMF resource URI; a malformed URI is logged and null is
			// returned.
			return new URL(getModel().eResource().getURI().toString());
		} catch (MalformedURLException e) {
			RDMPlatform.log(RequirementUIPlugin.getPluginId(), e);
		}
		return null;
	}

	protected String getTitleText() {
		String result = getModel().getName();
		if (result == null) {
			// With no name, the last URI segment is decoded, so a segment "My%20Req" gives the
			// title "My Req".
			result = URI.decode(getModel().eResource().getURI().lastSegment());
		}
		return result;
	}
	
	protected AbstractGraphicalEditPart getDescriptionEditPart() {
		// Made once and wired by hand: the parent is set so its performDirectEdit can consult this
		// header, and its edit policies are installed at once.
		if(descriptionEditPart == null) {
			descriptionEditPart = new RequirementHeaderDescriptionEditPart<Requirement>(getModel());
			descriptionEditPart.setParent(this);
			descriptionEditPart.createEditPolicies();
		}
		return descriptionEditPart;
	}
	
	public void refresh() {		
		super.refresh();
		// refreshVisuals also refreshes the description part once it exists.
		refreshVisuals();
	}
	
	protected void refreshVisuals() {
		super.refreshVisuals();
		if (descriptionEditPart != null) {
			descriptionEditPart.refreshVisuals();
		}
	}
	
	protected void performDirectEdit(Request request) {
		if (canPerformDirectEdit()) {
			HeaderFigure header = (HeaderFigure) getFigure();
			// The model name is the default edit text; a short name from the fetched repository
			// entry can replace it.
			String label = getModel().getName();
			// The entry is fetched from the repository that holds this resource's URL, each time
			// editing starts.
			Entry entry = FetchProperties.fetch(RepositoryList.getInstance().findRepositoryForResource(getURL()).getJFSRepository(), getURL().toString());
			if (entry != null  && !(entry.getShortName() == "internal server error: no url returned"))
				label = entry.getShortName();
			TextDirectEditManager.show(this, new TextFigureLocator(header), label, header.getTextFont(), getHeaderValidator());
		}
	}

	protected void createEditPolicies() {
		// The policy is bound to the element name feature, so the title editor writes the
		// requirement's name.
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new HeaderTextualLiveFeedbackDirectEditPolicy(BasePackage.Literals.ELEMENT__NAME,
				(HeaderFigure) getFigure()));
	}

	private Adapter adapter = new AdapterImpl() {
		@Override
		public void notifyChanged(Notification notification) {
			// Touch notifications carry no value change and are ignored.
			if (notification.isTouch()) {
				return;
			}

			if (RequirementPackage.Literals.REQUIREMENT__MANAGED_REQUIREMENT.equals(notification.getFeature()) ||
					BasePackage.Literals.ELEMENT__ANNOTATIONS.equals(notification.getFeature())) {
				// The figure update is posted to the UI thread, where SWT and draw2d widget
				// changes must run.
				RequirementUtil.getInstance().runOnUIThread(new Runnable() {
					public void run() {
						manageRequirementFigure.updateReqTypeManagement();
					}
				});
			}
		}
	};

	protected boolean canRenameArtifact() {
		return true;
	}

	protected List<IAction> getAdditionalActions() {
		List<IAction> actions = super.getAdditionalActions();
		boolean isRevision = ResourceUtil.isRevision(getURL().toString());
		if (!isRevision) {
			// Index 0 places the export action ahead of the inherited actions.
			actions.add(0, getExportToWordAction());
		}
		return actions;
	}

	protected ExportAction getExportToWordAction() {
		// Unlike the history action, a new export action is built and updated on every call.
		ExportAction action = new ExportAction(getEditorPart(), getSelectionProvider());
		action.update();
		return action;
	}
	
	protected ISelectionProvider getSelectionProvider() {
		// The provider ignores listeners and setSelection; each getSelection call builds a fresh
		// one-element selection.
		return new ISelectionProvider() {
			public void addSelectionChangedListener(ISelectionChangedListener listener) {
			}

			public ISelection getSelection() {
				return new StructuredSelection(new IAdaptable() {
					// The element adapts to URL and Entry only, and returns null for any other
					// type.
					public Object getAdapter(Class adapter) {
						if (adapter == URL.class) {
							return getURL();
						}
						if (adapter == Entry.class) {
							return getResource();
						}
						return null;
					}
				});
			}

			public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			}

			public void setSelection(ISelection selection) {
			}
		};
	}
	
	protected IEditorPart getEditorPart() {
		// The editor is found through the UI context tied to this part's viewer.
		UIContext context = GraphicalViewerContext.contextFor(getViewer());
		return (IEditorPart) context.findAdapter(IEditorPart.class);
	}
	
	protected SummaryLinksFigure getSummaryFigure() {
		IEditorPart editorPart = getEditorPart();
		return new RequirementSummaryLinksFigure(editorPart, getModel(), this);
	}
}
