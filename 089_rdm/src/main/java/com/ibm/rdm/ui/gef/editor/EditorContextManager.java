package com.ibm.rdm.ui.gef.editor;

import com.ibm.rdm.core.Tracing;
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
 * A class for handling active editor contexts for a multi-editor part.
 * <p>
 * A 'context' is defined as being some UI feature that may activate/deactivate
 * depending on user gestures or other events. Examples of contexts would include
 * things like:
 * <li>A figure on a diagram canvas</li> 
 * <li>A list of modeling elements in a tree viewer</li> 
 * <p>
 * The context manager for an editor works hand-in-hand with the multicast
 * selection provider so as to ensure that when the user activates an UI
 * feature, the selection provider is configured to work properly.
 */
public class EditorContextManager {
    
    /**
     * Gets the context manager for the specified editor.
     * 
     * @param editorPart the editor to retrieve the manager from
     * @return the context manager for the specified editor
     */
    public static EditorContextManager getManagerForEditor(IEditorPart editorPart){
        // Returns null for editors of other types.
        if(editorPart instanceof EMFGraphicalEditor)
            return ((EMFGraphicalEditor)editorPart).getEditorContextManager();
        if(editorPart instanceof SimpleEMFGraphicalEditor)
            return ((SimpleEMFGraphicalEditor)editorPart).getEditorContextManager();
        return null;
    }
    
    private IWorkbenchPartSite site;
    private IContextService contextService;
    
    private Map<Control,EditorContext> controlToContextMap = new HashMap<Control,EditorContext>(5);
    private Map<String,IContextActivation> contextIdToActivationMap = new HashMap<String, IContextActivation>(5);
    private EditorContext currentEditorContext = null;
    private EditorContext pushedEditorContext = null;
    
    private MultiViewerSelectionProvider multicastSelectionProvider;
    
    /**
     * Creates a new context manager for the specified site and selection
     * provider.  The manager will automatically take over the role of
     * selection provider.
     * @param site the workbench part site
     * @param selProvider the multi-selection provider
     */
    public EditorContextManager(IWorkbenchPartSite site, MultiViewerSelectionProvider selProvider) {
        super();
        this.site = site;
        this.multicastSelectionProvider = selProvider;
        this.contextService = site.getService(IContextService.class);
        // Takes over the site's selection provider from this point on.
        site.setSelectionProvider(multicastSelectionProvider);
    }
    
    private Listener activationListener = new Listener() {
        public void handleEvent(Event event) {
            // Context is null for a control that was not registered.
            EditorContext context = controlToContextMap.get(event.widget);
            switch (event.type) {
                case SWT.Activate:
                    activate(context,true);
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Changes the editor context for the editor, so that user gestures in the
     * editor are interpreted properly.
     * 
     * @param context the context to activate
     */
    private void activate(EditorContext context, boolean doSelectionFeedback){
        // Activating the current context again does nothing, so repeated SWT Activate events are
        // cheap.
        if (context == currentEditorContext)
            return;
        if (Debug.DEBUG) {
            Tracing.push(null, "activate(" //$NON-NLS-1$ 
                    + context.getContextId() + ", " + (doSelectionFeedback?"TRUE":"FALSE") + ")");//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        }
        if(currentEditorContext != null)
            deactivate(currentEditorContext, doSelectionFeedback);
        currentEditorContext = context;
        activateContext(currentEditorContext);
        ISelectionProvider selectionProvider = currentEditorContext.getSelectionProvider();
        if(selectionProvider != null)
            multicastSelectionProvider.activateSelectionProvider(selectionProvider);
        currentEditorContext.updateGlobalActions(getEditorSite());
        // A pushed context that is no longer current is shown as inactive, and the newly current
        // one as active.
        if(pushedEditorContext != null && pushedEditorContext != currentEditorContext){
            updateSelectionFeedback(pushedEditorContext, new SelectionMaskRequest(2));
        }
        updateSelectionFeedback(currentEditorContext, new SelectionMaskRequest(1));
        if (Debug.DEBUG) {
            Tracing.pop(null);
        }
    }
    
    private void deactivate(EditorContext context, boolean doSelectionFeedback){
        if (Debug.DEBUG) {
            Tracing.push(null, "deactivate(" //$NON-NLS-1$ 
                    + context.getContextId() + ", " + (doSelectionFeedback?"TRUE":"FALSE") + ")");//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        }
        deactivateContext(context);
        context.restoreGlobalActions(getEditorSite());
        if (doSelectionFeedback)
            updateSelectionFeedback(context, new SelectionMaskRequest(2));
        if (Debug.DEBUG) {
            Tracing.pop(null);
        }
    }
    
    /**
     * Returns the currently active editor context.
     * 
     * @return the active editor context
     */
    public EditorContext getActiveContext(){
        return currentEditorContext;
    }
    
    /**
     * Gets the site for this context/selection provider.
     * 
     * @return the site for this context/selection provider
     */
    private IEditorSite getEditorSite(){
        return (IEditorSite)site;
    }
    
    /**
     * Removes the specified context, forcing the active context to return to the 
     * context that is below the specified one on the stack.
     * <p>
     * The purpose of this API is to allow the pushContext() and the popContext()
     * calls to be balanced, so that popped contexts aren't activated when the 
     * context they were pushed over may have gone away.
     * 
     * @param context the context to pop
     */
    public void popContext(EditorContext context){
        if (Debug.DEBUG) {
            Tracing.messagef("popContext(%s)", new Object[] {context.getContextId()});
        }
        if(context == currentEditorContext){
            EditorContext savedEditorContext = pushedEditorContext;
            pushedEditorContext = null;
            // Reactivates the context saved by pushContext. If nothing was saved, the popped
            // context is deactivated and no context is current.
            if(savedEditorContext != null)
                activate(savedEditorContext,true);
            else {
                deactivate(context,true);
                currentEditorContext = null;
            }
        }
    }
    
    /**
     * Activates the specified context without resetting the selection.
     * <p>
     * Note that in order for this to function properly you must always pair up
     * calls to {@link #pushContext} and {@link #popContext}.
     * 
     * @param context the context to activate
     */
    public void pushContext(EditorContext context){
        if (Debug.DEBUG) {
            Tracing.messagef("pushContext(%s)", new Object[] {context.getContextId()});
        }
        // Only one level of pushing is kept. A second push first pops the existing one.
        if(pushedEditorContext != null){
            // if someone else already had a pushed context, forcefully pop them off
            popContext(currentEditorContext);
        }
        EditorContext savedEditorContext = currentEditorContext;
        // Selection feedback is not changed on the outgoing context, so its selection keeps
        // showing while the pushed one is active.
        activate(context,false);
        // Saved after activate, because activate reads pushedEditorContext to pick the feedback.
        pushedEditorContext = savedEditorContext; 
    }
    
    /**
     * Registers an editor context with the manager.  Should be done during the
     * setup of the editor as part of creating controls and providing global
     * actions.
     * 
     * @param c         the control to listen on
     * @param context   the editor context associated with the control
     */
    public void registerContext(Control c, EditorContext context){
        controlToContextMap.put(c, context);
        // Registering the same control twice replaces the context but adds the listener again.
        c.addListener(SWT.Activate, activationListener);
        ISelectionProvider selectionProvider = context.getSelectionProvider();
        if(selectionProvider != null)
            multicastSelectionProvider.addSelectionProvider(selectionProvider);
        
    }	

    private void activateContext(EditorContext context) {
        String contextIdToActivate = context.getContextId();
        
        if (Debug.DEBUG) {
            Tracing.push(null, "activateContext(" //$NON-NLS-1$
                    + context.getContextId() + ")"); //$NON-NLS-1$ 
        }
        
        // deactivate all other context activations
        for(Map.Entry<String,IContextActivation> entry : contextIdToActivationMap.entrySet()){
            String contextId = entry.getKey();
            if (!contextIdToActivate.equals(contextId)) {
                contextService.deactivateContext(entry.getValue());
                
                if (Debug.DEBUG) {
                    Tracing.messagef("deactivating context: %s", new Object[] {contextId});
                }
            }
        }
        
        // add activation for the requested context
        IContextActivation contextActivation = contextService.activateContext(contextIdToActivate);
        contextIdToActivationMap.put(contextIdToActivate, contextActivation);
        
        if (Debug.DEBUG) {
            Tracing.messagef("activating context: %s", new Object[] {contextIdToActivate});
            Tracing.pop(null);
        }
    }
    
    private void deactivateContext(EditorContext context) {
        String contextIdToRemove = context.getContextId();
        
        if (Debug.DEBUG) {
            Tracing.push(null, "deactivateContext(" //$NON-NLS-1$ 
                    + context.getContextId() + ")"); //$NON-NLS-1$
        }
        
        // remove this activation
        contextService.deactivateContext(contextIdToActivationMap.get(contextIdToRemove));
        contextIdToActivationMap.remove(contextIdToRemove);
        
        if (Debug.DEBUG) {
            Tracing.messagef("deactivating context: %s", new Object[] {contextIdToRemove});
        }
        
        // re-activate the remaining contexts
        for(Map.Entry<String,IContextActivation> entry : contextIdToActivationMap.entrySet()){
            String contextId = entry.getKey();
            if (!contextIdToRemove.equals(contextId)) {
                // Other ids are activated again and their stored handles are replaced with the new
                // ones.
                IContextActivation contextActivation = contextService.activateContext(contextId);
                entry.setValue(contextActivation);
                
                if (Debug.DEBUG) {
                    Tracing.messagef("re-activating context: %s", new Object[] {contextId});
                }
            }
        }
        
        if (Debug.DEBUG) {
            Tracing.pop(null);
        }
    }
    
    private void updateSelectionFeedback(EditorContext context, SelectionMaskRequest data){
        if (Debug.DEBUG) {
            Tracing.messagef("updateSelectionFeedback(%s, %s)", new Object[] {context.getContextId(), data.isSetActive() ? "ACTIVE" : "INACTIVE"});//$NON-NLS-1$//$NON-NLS-2$
        }
        context.updateSelectionFeedback(data);
    }
}
