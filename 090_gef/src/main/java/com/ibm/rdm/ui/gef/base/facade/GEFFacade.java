/*
 * Lets the GEF editor layer pass editor events (selection, saving, hover, fragment selection,
 * highlighting, style, storyboard and toolbar updates) to an implementation supplied through the
 * Eclipse adapter manager. getInstance resolves that implementation once and keeps it in a static
 * field. If no adapter is found, it falls back to a built-in subclass whose overrides do nothing.
 * The query methods here return null and the other concrete hooks are empty, so callers must
 * accept null revision and user values.
 */
package com.ibm.rdm.ui.gef.base.facade;

import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.operations.IResourceSaveable;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public abstract class GEFFacade {
	
	/**
	 * Cached result of getInstance; null only until the first call.
	 */
	private static GEFFacade INSTANCE = null;
	/**
	 * Fallback implementation; each of its overrides has an empty body, so events sent through it
	 * have no effect.
	 */
	private static GEFFacade DEFAULT = new GEFFacade() {
		public void contributeStyleItems(IAdaptable input) {
			
		}
		
		public void editorSelectionChanged(IWorkbenchPart iWorkbenchPart, String targetURL) {
			
		}
		
		public void saveEditor(IAdaptable input) {
			
		}
		
		public void handleEditPartHover(EditPart part, IFigure figure, boolean isHovering) {
			
		}
		public void fragmentSelected(EditPart part, IFragment f) {
			
		}
		
		public void updateStoryboardFrame(boolean showFrameList, Map<String, String> currentFrameParams, IAdaptable input) {
		}

		public void highlightElements(IEditorPart owner, Highlight highlight, Map<String, Integer> elements) {
		}

		public void fireHighlightCountChanged(IEditorPart owner, Highlight highlight) {
		}

		public void updateRemoveMasterAction(boolean showRemoveMasterAction, IAdaptable input) {
		}
	};
	
	public static GEFFacade getInstance() {
		if (INSTANCE == null) {
			// The adaptable is a fresh plain Object, so only an adapter factory registered for the
			// Object type can supply the implementation; loadAdapter may activate the contributing
			// plug-in to create it.
			INSTANCE = (GEFFacade)Platform.getAdapterManager().loadAdapter(new Object(), GEFFacade.class.getName());
			if (INSTANCE == null) {
				// Caching DEFAULT means the adapter manager is not asked again, even if a provider
				// becomes available later.
				INSTANCE = DEFAULT;
			}
		}
		return INSTANCE;
	}
	
	public String getUserLastModified(IResourceSaveable model) {
		return null;
	}
	
	public String getLatestRevisionUrl(EditModel model) throws MalformedURLException {
		return null;
	}
	
	public void handleToolbarEvent(String actionId, IEditorPart editor, Object data) {
	}
	
	public abstract void contributeStyleItems(IAdaptable input);
	
	public void updateStyleActions(Collection<String> ids, StyleProvider provider, IAdaptable requestDispatcher) {

	}
	
	public abstract void editorSelectionChanged(IWorkbenchPart part, String targetURL);
	
	public abstract void saveEditor(IAdaptable input);
	public abstract void handleEditPartHover(EditPart part, IFigure figure, boolean isHovering);
	public abstract void fragmentSelected(EditPart part, IFragment f);
	public abstract void updateStoryboardFrame(boolean showFrameList, Map<String, String> currentFrameParams, IAdaptable input);
	public abstract void highlightElements(IEditorPart owner, Highlight highlight, Map<String, Integer> elements);
	public abstract void fireHighlightCountChanged(IEditorPart owner, Highlight highlight);
	public abstract void updateRemoveMasterAction(boolean showRemoveMasterAction, IAdaptable input);
}
