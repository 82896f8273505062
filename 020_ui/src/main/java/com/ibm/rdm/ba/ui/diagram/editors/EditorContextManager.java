package com.ibm.rdm.ba.ui.diagram.editors;

import com.ibm.rdm.core.Tracing;
import com.ibm.rdm.ui.gef.editor.MultiViewerSelectionProvider;
import com.ibm.rdm.ui.gef.internal.Debug;
import com.ibm.rdm.ui.gef.requests.SelectionMaskRequest;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

/**
 * Tracks one EditorContext per control and switches workbench contexts, global actions and
 * selection feedback as focus moves between them. Only one context is current at a time, and at
 * most one is pushed.
 */
@SuppressWarnings("restriction")
public class EditorContextManager {

	private IWorkbenchPartSite site;
	private IContextService contextService;
	public static EditorContextManager getManagerForEditor(IEditorPart editorPart) {
		
		if (editorPart instanceof EMFGraphicalEditor) {
			return ((EMFGraphicalEditor) editorPart).getEditorContextManager();
		} else if (editorPart instanceof SimpleEMFGraphicalEditor) {
			return ((SimpleEMFGraphicalEditor) editorPart).getEditorContextManager();
		} else {
			return null;
		}
	}
	
	private Map<Control, EditorContext> controlToContextMap = new HashMap<Control, EditorContext>(5);
	private Map<String, IContextActivation> contextIdToActivationMap = new HashMap<String, IContextActivation>(5);
	private EditorContext currentEditorContext = null;
	private EditorContext pushedEditorContext = null;
	private MultiViewerSelectionProvider multicastSelectionProvider;
	
	public EditorContextManager(IWorkbenchPartSite site, MultiViewerSelectionProvider selectionProvider) {
		this.site = site;
		this.multicastSelectionProvider = selectionProvider;
		
		contextService = site.getService(IContextService.class);

		site.setSelectionProvider(multicastSelectionProvider);
	}
	
	/**
	 * Does nothing when the context is already current. With deactivateSelectionFeedback set to
	 * false, the previous context keeps its selection feedback; push uses this path.
	 */
	private void activate(EditorContext context, boolean deactivateSelectionFeedback) {
	
		if (context == currentEditorContext) {
			return;
		}

		if (Debug.DEBUG) {
			Tracing.push(null, "activate(" + context.getContextId() + ", " + (deactivateSelectionFeedback ? "TRUE" : "FALSE") + ")");	
		}
		
		//
		// If there is a previously active context then deal with it for de-activation.
		//	Make sure we let the previous context clean up selection feedback if necessary (only in the
		//	case of "plain" activation and not in push/pop usage.)
		//
		if (currentEditorContext != null) {
			deactivate(currentEditorContext, deactivateSelectionFeedback);
		}
	
		currentEditorContext = context;
		
		// activate the context
		activateContext(context);
		context.getSelectionProvider();
		
		// assign new global actions
		context.updateGlobalActions(getEditorSite());
	
		//
		//	If we are being pushed then we do the following
		//		1. Deactivate selection feedback
		//		2. Activate selection feedback
		//
		if (pushedEditorContext != null && pushedEditorContext != currentEditorContext) {
			// A pushed context loses its feedback (mask request 2) once another context takes
			// over, and the new context always gets it (request 1).
			updateSelectionFeedback(pushedEditorContext, new SelectionMaskRequest(2));
		}
		
		updateSelectionFeedback(context, new SelectionMaskRequest(1));
	
		if (Debug.DEBUG) {
			Tracing.pop(null);
		}
	}
	
	private void deactivate(EditorContext context, boolean deactivateSelectionFeedback) {
		if (Debug.DEBUG) {
			Tracing.push(null, "deactivate(" + context.getContextId() + ", " + (deactivateSelectionFeedback ? "TRUE" : "FALSE") + ")");
		}
	
		// deactivate context
		deactivateContext(context);
		
		// restore previous global actions
		context.restoreGlobalActions(getEditorSite());

		//
		//	Force selection feedback to be inactive except in the case where we are being pushed on.
		//
		if (deactivateSelectionFeedback) {
			updateSelectionFeedback(context, new SelectionMaskRequest(2));
		}
		
		if (Debug.DEBUG) {
			Tracing.pop(null);
		}
	}
	
	public EditorContext getActiveContext() {
		return currentEditorContext;
	}

	/**
	 * Casts the site to an editor site, so this class works only for sites that are editor sites.
	 */
	private IEditorSite getEditorSite() {
		return (IEditorSite) site;
	}

	/**
	 * Only the current context can be popped, and doing so reactivates the pushed context. If
	 * nothing was saved, the popped context is deactivated and no context is current.
	 */
	public void popContext(EditorContext context) {
		if (Debug.DEBUG) {
			Tracing.messagef("popContext(%s)", new Object[] { context.getContextId() });
		}
		//
		//	If we are popping the current context then re-activate whatever
		//	context was pushed over.
		//
		if (context == currentEditorContext) {
			EditorContext savedEditorContext = pushedEditorContext;
			pushedEditorContext = null;
			if (savedEditorContext != null) {
				activate(savedEditorContext, true);
			} else {
				deactivate(context, true);
				currentEditorContext = null;
			}
		}
	}
	
	public void pushContext(EditorContext context) {
		if (Debug.DEBUG)
			Tracing.messagef("pushContext(%s)", new Object[] { context.getContextId() });
		
		//
		//	If a context is already pushed, pop back to it first.
		//
		if (pushedEditorContext != null) {
			// Only one level of pushing is kept: an earlier push is popped before the new one is
			// applied.
			popContext(currentEditorContext);
		}
	
		//
		//	Activate the new context without resetting the selection feedback of the
		//	old one, then remember the old one as the pushed context.
		//
		EditorContext savedEditorContext = currentEditorContext;
		activate(context, false);
		// Assigned after activate, so activate still sees the previous pushed value and never
		// masks the context that is being saved here.
		pushedEditorContext = savedEditorContext;
	}
	
	private Listener activationListener = new Listener() {
		public void handleEvent(Event event) {
			// Controls without a registered context give null here, which activate dereferences.
			EditorContext editorContext = controlToContextMap.get(event.widget);
			switch (event.type) {
			case SWT.Activate:
				activate(editorContext, true);
				break;
			}
		}
	};

	/**
	 * Registering the same control twice adds the activation listener twice.
	 */
	public void registerContext(Control c, EditorContext context) {	
		controlToContextMap.put(c, context);
		c.addListener(SWT.Activate, activationListener);

		ISelectionProvider selectionProvider = context.getSelectionProvider();
		if (selectionProvider != null) {
			multicastSelectionProvider.addSelectionProvider(selectionProvider);
		}
	}

	/**
	 * Expects the control to be registered; otherwise the context lookup is null and this throws.
	 */
	public void unregisterContext(Control c) {
		EditorContext context = controlToContextMap.get(c);

		ISelectionProvider selectionProvider = context.getSelectionProvider();
		if (selectionProvider != null) {
			multicastSelectionProvider.removeSelectionProvider(selectionProvider);
		}

		c.removeListener(SWT.Activate, activationListener);
		controlToContextMap.remove(c);
	}
	
	
	private void activateContext(EditorContext context) {
		String id = context.getContextId();
		if (Debug.DEBUG) {
			Tracing.push(null, "activateContext(" + context.getContextId() + ")");
		}
		//
		//	First deactivate all other contexts
		//
		for (Map.Entry<String,IContextActivation> entry : contextIdToActivationMap.entrySet()) {
			String candidateId = entry.getKey();
			if (!id.equals(candidateId)) {
				contextService.deactivateContext(entry.getValue());
				if (Debug.DEBUG)
					Tracing.messagef("deactivating context: %s", new Object[] { candidateId });
			}
		}
		//
		//	Now activate the new context
		//
		IContextActivation activation = contextService.activateContext(id);
		contextIdToActivationMap.put(id, activation);
		if (Debug.DEBUG) {
			Tracing.messagef("activating context: %s", new Object[] { id });
			Tracing.pop(null);
		}
	}
		
	private void deactivateContext(EditorContext context) {
		String id = context.getContextId();
		if (Debug.DEBUG) {
			Tracing.push(null, "deactivateContext(" + context.getContextId() + ")");
		}
		// just deactivate the single context
		contextService.deactivateContext(contextIdToActivationMap.get(id));
		contextIdToActivationMap.remove(id);
		if (Debug.DEBUG)
			Tracing.messagef("deactivating context: %s", new Object[] { id });
		
		// reactivate all other contexts that were deactivated by the activator
		// excluding this one since it was deactivated above.
		for (Map.Entry<String,IContextActivation> entry : contextIdToActivationMap.entrySet()) {
			String candidateId = entry.getKey();
			if (!id.equals(candidateId)) {
				IContextActivation activation = contextService.activateContext(candidateId);
				entry.setValue(activation);
				if (Debug.DEBUG)
					Tracing.messagef("re-activating context: %s", new Object[] { candidateId });
			}
		}
		if (Debug.DEBUG) {
			Tracing.pop(null);
		}
	}

	private void updateSelectionFeedback(EditorContext context, SelectionMaskRequest request) {
		if (Debug.DEBUG)
			Tracing.messagef("updateSelectionFeedback(%s, %s)", new Object[] { context.getContextId(), request.isSetActive() ? "ACTIVE" : "INACTIVE" });
		context.updateSelectionFeedback(request);
	}
}
