/*
 * Header edit part for the project editor that shows a project's name, URL and icon. It turns off
 * the refresh figure, menu, direct editing, renaming and description. The figure is built with a
 * fixed color customization. The inherited additional actions gain a delete-project action when
 * the project grants the checked permission. Delete and copy-as-link each get a fixed selection
 * provider that adapts to the stored Project, its URL and, for the link action, this part.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.ICopyRPCLinkEnabled;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.actions.CopyAsLinkAction;
import com.ibm.rdm.ui.actions.EmailArtifactAction;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.actions.DeleteAction;
import com.ibm.rdm.ui.gef.figures.AbstractHeaderFigure;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.rdm.ui.header.figures.HeaderFigure;
import com.ibm.rdm.ui.presentations.widgets.ReqComposerCTabItem;

import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.IEditorPart;

/**
 * The header GEF EditPart shown in the project editor
 * 
 */
public class ProjectHeaderEditPart extends HeaderEditPart<Project> implements ICopyRPCLinkEnabled {

	/**
	 * The color of the header figure's second bottom line.
	 */
	public static final ColorDescriptor HEADER_SEPARATOR_COLOR = ColorDescriptor.createFrom(new RGB(143, 161, 223));

	/**
	 * The customization of the header for the project editor dashboard.
	 */
	private static final AbstractHeaderFigure.HeaderFigureCustomization PROJECT_HEADER_FIGURE_CUSTOMIZATION = new AbstractHeaderFigure.DefaultHeaderFigureCustomization() {
		// Every gradient stop and the first bottom line use the same tab color, so the header
		// shows a flat fill. Only the second bottom line uses HEADER_SEPARATOR_COLOR.
		public ColorDescriptor getBottomGradientBackground() {
			return ColorDescriptor.createFrom(ReqComposerCTabItem.projectEditorSelectedBackground);
		}

		public ColorDescriptor getBottomGradientForeground() {
			return ColorDescriptor.createFrom(ReqComposerCTabItem.projectEditorSelectedBackground);
		}

		public ColorDescriptor getTopGradientBackground() {
			return ColorDescriptor.createFrom(ReqComposerCTabItem.projectEditorSelectedBackground);
		}

		public ColorDescriptor getTopGradientForeground() {
			return ColorDescriptor.createFrom(ReqComposerCTabItem.projectEditorSelectedBackground);
		}

		public ColorDescriptor getBottomLineColor1() {
			return ColorDescriptor.createFrom(ReqComposerCTabItem.projectEditorSelectedBackground);
		}

		public ColorDescriptor getBottomLineColor2() {
			return HEADER_SEPARATOR_COLOR;
		}
	};
	
	private Project project;

	/**
	 * Turns off the inherited summary figure and promoted attributes flags after the superclass
	 * constructor runs.
	 */
	public ProjectHeaderEditPart(Project project) {
		super(false);
		this.project = project;
		this.showSummaryFigure = false;
		this.showPromotedAttributes = false;

	}

	protected void addRefreshFigure(HeaderFigure titleFigure) {
		// don't add a refresh figure
	}

	protected ImageDescriptor getHeaderImageDescriptor() {
		return Icons.PROJECT_FOLDER_HEADER_ICON;
	}

	protected Entry getResource() {
		// There is no backing Entry for a project, so the part reports none.
		return null;
	}

	protected String getTitleText() {
		return project.getName();
	}

	public URL getURL() {
		return project.getURL();
	}

	protected void createMenuContribution() {
	// don't add a menu
	}

	protected void createEditPolicies() {
	// no editing
	}

	@Override
	protected EmailArtifactAction getEmailArtifactAction() {
		EmailArtifactAction emailArtifactAction = super.getEmailArtifactAction();
		// Reuses the inherited email action and only relabels it for projects.
		emailArtifactAction.setText(ExplorerMessages.ProjectHeaderEditPart_0);
		return emailArtifactAction;
	}

	protected void performDirectEdit(Request req) {
		// don't do anything
	}

	protected boolean canRenameArtifact() {
		return false;
	}

	protected AbstractGraphicalEditPart getDescriptionEditPart() {
		return null;
	}
	
	protected List<IAction> getAdditionalActions() {
		// The list from the superclass is extended in place.
		List<IAction> actions = super.getAdditionalActions();
		
		// The permission is read each time the actions are built, so the delete action appears
		// only when saving the project area is allowed at that moment.
		if (project.getPermission("com.ibm.team.process.server.saveProjectArea/report").getIsAllowed()) //$NON-NLS-1$
		{
			actions.add(getDeleteProjectAction());
		}

		return actions;
	}

	protected IEditorPart getEditorPart() {
		// Reads the editor from a viewer property keyed by the IEditorPart class name. It returns
		// null if the viewer never had it set.
		return (IEditorPart) getViewer().getProperty(IEditorPart.class.getName());
	}
	
	protected ISelectionProvider getSelectionProvider() {
		// Each getSelection call returns a new one-element selection whose adaptable answers
		// Project and URL and null for other types. The listener and setSelection methods do
		// nothing because this selection never changes.
		return new ISelectionProvider() {
			
			public ISelection getSelection() {
				return new StructuredSelection(new IAdaptable() {
					
					public Object getAdapter(Class adapter) {
						if (adapter == Project.class) {
							return project;
						}
						if (adapter == URL.class) {
							return project.getURL();
						}
						
						return null;
					}
				});
			}

			public void addSelectionChangedListener(
					ISelectionChangedListener listener) {}

			public void removeSelectionChangedListener(
					ISelectionChangedListener listener) {}

			public void setSelection(ISelection selection) {}
		
		};
	}

	private IAction getDeleteProjectAction() {
		
		IEditorPart editorPart = getEditorPart();
		// return a DeleteAction that is always enabled
		DeleteAction act = new DeleteAction(editorPart, getSelectionProvider()) {
			protected boolean calculateEnabled() {
				return true;
			}
		};
		act.setText(ExplorerMessages.Delete_Project_Action);
		// Recomputes the action's state after its text is set, which enables it through the
		// override above.
		act.update();
		return act;
	}

	protected HeaderFigure newHeaderFigure() {
		// Applies the project customization rather than the default header colors.
		return new HeaderFigure(PROJECT_HEADER_FIGURE_CUSTOMIZATION);
	}
	
	protected Project getProject() {
		return project;
	}
	
	protected CopyAsLinkAction doCreateCopyAsLinkAction(IEditorPart editorPart) {
		// The adaptable goes through getURL and getProject, so overrides of those methods change
		// what is linked. It also exposes this part as ICopyRPCLinkEnabled.
		return new CopyAsLinkAction(editorPart, new ISelectionProvider() {
			
			public ISelection getSelection() {
				return new StructuredSelection(new IAdaptable() {
					
					public Object getAdapter(Class adapter) {
						if (adapter == URL.class) {
							return getURL();
						}
						else if (adapter == Project.class) {
							return getProject();
						}
						else if (adapter == ICopyRPCLinkEnabled.class) {
							return ProjectHeaderEditPart.this;
						}
						return null;
					}
					
				});
			}

			public void addSelectionChangedListener(ISelectionChangedListener listener) {}
			public void removeSelectionChangedListener(ISelectionChangedListener listener) {}
			public void setSelection(ISelection selection) {}
		
		}, true);
	}
}
