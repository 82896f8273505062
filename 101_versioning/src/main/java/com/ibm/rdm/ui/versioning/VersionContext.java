/*
 * Shows an artifact's version history in a GEF graphical viewer and reports the name of the
 * element being shown. init registers a style service and an edit domain as adapters before
 * handing over to the base context. Hooking the control wraps the artifact URL and a memento from
 * the editor input in an ArtifactVersionHistoryInput, which becomes the viewer's contents.
 */
package com.ibm.rdm.ui.versioning;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.repository.client.utils.IProjectInfoProvider;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.StyleService;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.notification.ElementUpdateFactory;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;
import com.ibm.rdm.ui.history.editparts.VersionEditPart;
import com.ibm.rdm.ui.utils.EditorUtil;
import com.ibm.rdm.ui.utils.PathEditorInput;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.parts.GraphicalViewerImpl;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;

public class VersionContext<TInput extends Object> extends
		GraphicalViewerContext<TInput> {

	private URL url;

	/**
	 * A URL input is returned as is. Otherwise the URL is rebuilt from the EditModel adapter's URI
	 * on each call, and a URI that fails to parse yields the last stored url, or null.
	 */
	protected URL getUrl() {
		if (getInput() instanceof URL)
			return (URL) getInput();

		EditModel editModel = findAdapter(EditModel.class);
		
		String resURI = editModel.getURI().toString();

		try {
			url = new URL(editModel.getURI()
					.toString());
		} catch (MalformedURLException e) {
		}

		return url;
	}

	/**
	 * Answers a request for Project.class with the wrapped project and any other class with null.
	 */
	private static class ProjectAdapter implements IAdaptable {

		private Project project;

		public ProjectAdapter(Project project) {
			this.project = project;
		}

		public Object getAdapter(Class adapter) {
			if (Project.class == adapter) {
				return project;
			}

			return null;
		}
	}

	protected void hookControl(Control control) {
		
		IAdaptable memento = null;
		
		IEditorSite site = findAdapter(IEditorSite.class);
		if (site != null) {
			IEditorInput editorInput = ((IEditorPart) site.getPart()).getEditorInput();
			// The memento is the path input's data when that data is IAdaptable. Only when the
			// data is null does it fall back to the project from the input's IProjectInfoProvider;
			// in every other case it stays null.
			if(editorInput instanceof PathEditorInput){			
				Object data = ((PathEditorInput)editorInput).getData();
				if (data instanceof IAdaptable) {
					memento = (IAdaptable)data;
				} 
				else if (data == null) {
					IProjectInfoProvider projectInfoProvider = EditorUtil
							.getEditorCustomization(editorInput,
									IProjectInfoProvider.class);
					if (projectInfoProvider != null)
						memento = new ProjectAdapter(projectInfoProvider
								.getProject());
				}
			}
		}
		VersionEditPart versionEditPart = new VersionEditPart(
				new ArtifactVersionHistoryInput(getUrl(),
						memento));
		getGraphicalViewer().setContents(versionEditPart);
	}

	public void init(TInput input) {
		installService(StyleService.class, new StyleService());

		// The domain is bound to the editor part adapter and reuses the CommandStack already
		// registered on this context rather than a new one.
		DefaultEditDomain domain = new DefaultEditDomain(
				findAdapter(IEditorPart.class));
		domain.setCommandStack(findAdapter(CommandStack.class));
		putAdapter(EditDomain.class, domain);
		super.init(input);
	}

	protected void configureUpdateStrategy(ViewerUpdateStrategy strategy) {
		strategy.addFactory(new ElementUpdateFactory());

	}

	protected GraphicalViewer createGraphicalViewer() {
		return new GraphicalViewerImpl();
	}

	protected void buildActions(ActionService service) {
		IEditorPart part = service.getContext().findAdapter(
				IEditorPart.class);
		GraphicalViewer viewer = service.getContext()
				.findAdapter(GraphicalViewer.class);
	}

	/**
	 * Null for any non-Element input, which makes the entry updater keep the entry's existing
	 * name.
	 */
	public String getElementName() {
		TInput input = getInput();
		if (input instanceof Element) {
			return ((Element) input).getName();
		}
		return null;
	}
}
