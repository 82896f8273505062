/*
 * Configures the use-case diagram editor: it supplies the edit-part factory, preference hint,
 * content type and help ids, registers properties, elaboration and use-case cut/copy/paste
 * actions, and exposes a property sheet and a context-menu builder through getAdapter. A
 * repository listener is added in setInput and removed in dispose; on qualifying resource events
 * it finds actor and use-case references whose resolved target matches the changed resource,
 * reloads and refreshes them, and saves asynchronously if the editor was clean beforehand. The
 * context menu provider is stored on the root context in getContextMenuProvider and read back by
 * getAdapter.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.part;

import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.ba.ui.actions.ElaborateActionFactoryUtil;
import com.ibm.rdm.ba.ui.actions.IBAElaborateActionFactory;
import com.ibm.rdm.ba.ui.diagram.actions.OpenPropertiesAction;
import com.ibm.rdm.ba.ui.diagram.editors.BaseDiagramEditor;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;
import com.ibm.rdm.ba.usecase.ui.UsecaseDiagramProperties;
import com.ibm.rdm.ba.usecase.ui.actions.BAUCExtendedActions;
import com.ibm.rdm.ba.usecase.ui.actions.PaletteToolsActionFactory;
import com.ibm.rdm.ba.usecase.ui.actions.UseCaseCopyAction;
import com.ibm.rdm.ba.usecase.ui.actions.UseCaseCutAction;
import com.ibm.rdm.ba.usecase.ui.actions.UseCasePasteAction;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.ActorEditPart;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.UseCaseEditPart;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.UseCaseEditPartFactory;
import com.ibm.rdm.ba.usecase.ui.diagram.providers.UseCaseDiagramContextMenuProvider;
import com.ibm.rdm.ba.usecasecontext.ActorRef;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.repository.client.listener.QueuedBatchResourceEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.base.facade.IContextMenuBuilder;
import com.ibm.rdm.ui.base.facade.UIFacade;
import com.ibm.rdm.ui.forms.view.PropertySheetPage;
import com.ibm.rdm.ui.gef.actions.ExtendedActions;
import com.ibm.rdm.ui.gef.actions.StyleActionFactory;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.actions.UpdateStylesAction;
import com.ibm.rdm.ui.gef.base.facade.GEFFacade;

import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.views.properties.IPropertySheetPage;

public class UseCaseDiagramEditor extends BaseDiagramEditor {
	public static final String ID = "com.ibm.rdm.ba.usecase.ui.diagram.part.UseCaseDiagramEditorID";
	
	/**
	 * A single listener instance, so the same object is added in setInput and removed in dispose
	 * or after a failed setInput.
	 */
	protected ResourceChangeListener resourceChangeListener = new RepositoryChangeListener();
	
	protected PreferencesHint getPreferencesHint() {
		return UseCaseUIPlugin.DIAGRAM_PREFERENCES_HINT;
	}
	
	public String getContributorId() {
		return "com.ibm.rdm.ba.usecase.ui";
	}

	protected Diagram getDiagram(Document doc){
		// Other documents fall back to the inherited no-argument getDiagram, which ignores the
		// passed document.
		if(doc instanceof UseCaseContext){
			UseCaseContext ctx = (UseCaseContext)doc;
			return ctx.getDiagram();
		}
		return super.getDiagram();
	}
	
	public String getNewWizardId() {
		return "com.ibm.rbp.ui.usecase_diagram.wizards.new";
	}
	
	private static class UsecaseDiagramPropertiesAction extends OpenPropertiesAction{

		public UsecaseDiagramPropertiesAction(IWorkbenchPart part) {
			super(part);
			// Replaces the inherited properties with use-case diagram properties for this part.
			properties = new UsecaseDiagramProperties(part);
		}
		
	}
	
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		// With a null input no palette, style or update-styles actions are contributed.
		if (input != null) {
			PaletteToolsActionFactory.contributeActions(this,getEditDomain(),getActionRegistry(),UIFacade.getInstance().getPaletteDefinition(input));
			// style contributions are loaded before the style service is looked up below
			GEFFacade.getInstance().contributeStyleItems(input);
			StyleProvider styleService = (StyleProvider)getAdapter(StyleProvider.class);			
			ActionRegistry registry = getActionRegistry();
			// The update-styles action is registered and tracked for selection changes only when
			// both the style service and the registry exist.
			if (styleService != null && registry != null) {
				UpdateStylesAction action = new UpdateStylesAction(styleService,input,StyleActionFactory.ACTION_IDs);
				registry.registerAction(action);
				getSelectionActions().add(action.getId());
			}			
		}
	}
	
	protected void createActions() {
		super.createActions();
		IAction action;

		action = new UsecaseDiagramPropertiesAction(this);
		getActionRegistry().registerAction(action);
		getSelectionActions().add(action.getId());
		// Also registered with the site's key binding service, unlike the other actions here.
		getSite().getKeyBindingService().registerAction(action);
		
		IBAElaborateActionFactory factory = ElaborateActionFactoryUtil.getInstance();
		// Elaboration is optional: nothing is added when the factory or its storyboard action is
		// null.
		if (factory != null) {
			action = factory.getAction(IBAElaborateActionFactory.ElaborateActionType.elaborateWithStoryboard, this);
			if (action != null) {
				getActionRegistry().registerAction(action);
				getStackActions().add(action.getId());
				getSelectionActions().add(action.getId());
			}
		}		
		
		// Cut and copy are listed as both stack and selection actions, so GEF updates them on
		// command stack changes and on selection changes.
		action = new UseCaseCutAction(this);
		getActionRegistry().registerAction(action);
		getStackActions().add(action.getId());
		getSelectionActions().add(action.getId());
		
		action = new UseCaseCopyAction(this);
		getActionRegistry().registerAction(action);
		getStackActions().add(action.getId());
		getSelectionActions().add(action.getId());		
		
		// Paste is listed only as a stack action, not as a selection action.
		action = new UseCasePasteAction(this);
		getActionRegistry().registerAction(action);		
		getStackActions().add(action.getId());
	}
	
	public Object getAdapter(Class type) {
		if (type == IPropertySheetPage.class) {
			// A new property sheet page is built on each request for this adapter.
			return (new PropertySheetPage(
					new UsecaseDiagramProperties(getEditorSite().getPart())));
		}
		if (type == IContextMenuBuilder.class) {
			// Finds the builder stored by getContextMenuProvider once that method has run.
			return getEMFGraphicalEditorRootContext().findAdapter(type);		
		}
		return super.getAdapter(type);		
	}	
	

	/**
	 * Registers the context menu provider with the root context instead of
	 * returning it.
	 */
	protected ContextMenuProvider getContextMenuProvider(EditPartViewer viewer) {
		UseCaseDiagramContextMenuProvider cm = new UseCaseDiagramContextMenuProvider(viewer, getActionRegistry());
		getEMFGraphicalEditorRootContext().putAdapter(IContextMenuBuilder.class, cm);
		// Callers of this method always receive null; the menu is reached through
		// getAdapter(IContextMenuBuilder.class).
		return null;
	}

	protected IPath getStateLocation() {
		return UseCaseUIPlugin.getInstance().getStateLocation();
	}

	protected EditPartFactory createEditPartFactory() {
		return new UseCaseEditPartFactory();
	}

	protected String getContentTypeId() {
		return MimeTypeRegistry.USECASE_DIAGRAM.getMimeType();
	}

	/**
	 * Retrieves the help context for the diagram
	 */
	public String getHelpContextId() {
		return "com.ibm.rdm.ba.usecase.ui.ucd0100"; //$NON-NLS-1$
	}
	
	/**
	 * Inner class, so it can reach the editor's semantic root, viewer, diagram and saveables.
	 */
	protected class RepositoryChangeListener implements ResourceChangeListener {		
		/**
		 * Called from ResourceChangeNotifier.
		 */
		public void repositoryChanged(ResourceEvent event) {
			// Other event types are ignored; type 1 also marks matching links as not found below.
			if ((event.eventType == 3) || (event.eventType == 0) || (event.eventType == 1)) {	
				URI eventURI = URI.createURI(event.url.toString());		
				// The semantic root is cast to UseCaseContext; a null or proxy root skips all
				// processing.
				UseCaseContext c = (UseCaseContext)getSemantic();
				// Captured before any refresh, so only events that arrive while the editor is
				// clean lead to an automatic save.
				boolean editorWasDirty = isDirty();
				boolean needsSave = false;
				
				if (c != null && ! c.eIsProxy()) {

					for (ActorRef actorRef : c.getActorref()) {
						// Edit parts are found by the reference's id in the viewer's edit part
						// registry; references without a matching ActorEditPart are skipped.
						EditPart editPart = (EditPart)UseCaseDiagramEditor.this.getGraphicalViewer().getEditPartRegistry().get(actorRef.getId());			

						if (editPart != null && editPart instanceof ActorEditPart) {
							ActorEditPart actorEditPart = (ActorEditPart)editPart;
							
							// Once type 1 sets the not-found flag, later events for that reference
							// are skipped while the flag stays set.
							if (actorRef.getActor() != null && (! actorEditPart.isLinkedActorNotFound())) {
								// The href is resolved against the diagram's resource URI, so a
								// relative href such as ../actors/a from a diagram at
								// .../diagrams/uc becomes .../actors/a before it is compared with
								// the event URI.
								URI resolvedActorURI = actorRef.getActor().getHref().resolve(getDiagram().eResource().getURI());
								
								if (resolvedActorURI.equals(eventURI)) {
									if (event.eventType == 1) {
										actorEditPart.setLinkedActorNotFound(true);
									}
									
									// Reloads the actor content with false as the argument, then
									// repaints the figure when one exists.
									actorEditPart.loadActorAndUpdateEmbed(false);
									ActorEditPart.ActorFigure actorFigure = actorEditPart.getActorFigure();	
									if( actorFigure != null ){
										actorFigure.refresh();										
									} 
									// Edits already pending when the event arrives do not set
									// needsSave.
									if (! editorWasDirty) {
										needsSave = true; 
									}
								}
							}
						}
					}
					
					// Use-case references go through the same match, flag, reload and refresh
					// steps as actor references, using the raw iterator of getUsecaseref.
					for (Iterator iterator = c.getUsecaseref().iterator(); iterator.hasNext();) {
						UsecaseRef usecaseRef = (UsecaseRef)iterator.next();
						EditPart editPart = (EditPart)UseCaseDiagramEditor.this.getGraphicalViewer().getEditPartRegistry().get(usecaseRef.getId());			

						if (editPart != null && editPart instanceof UseCaseEditPart) {
							UseCaseEditPart usecaseEditPart = (UseCaseEditPart)editPart;
							
							if (usecaseRef.getUsecase() != null && (! usecaseEditPart.isLinkedUsecaseNotFound())) {
								URI resolvedUsecaseURI = usecaseRef.getUsecase().getHref().resolve(getDiagram().eResource().getURI());
								
								if (resolvedUsecaseURI.equals(eventURI)) {
									if (event.eventType == 1) {
										usecaseEditPart.setLinkedUsecaseNotFound(true);
									}
									
									usecaseEditPart.loadUsecaseAndUpdateEmbed(false);
									UseCaseEditPart.UseCaseFigure usecaseFigure = usecaseEditPart.getUsecaseFigure();	
									if( usecaseFigure != null ){
										usecaseFigure.refresh();										
									} 
									if (! editorWasDirty) {
										needsSave = true; 
									}
								}
							}
						}
					}					
					if (needsSave) {
						// The save is queued on the default display's UI thread with asyncExec and
						// runs later, not inside this handler.
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								saveResources();
							}
						});
					}					
				}
			}
		}
		
		/*
		 * Saves every dirty active saveable of the editor.
		 */
		private void saveResources(){
			// A failure is logged for its saveable and does not stop the remaining saves.
			for(Saveable saveable : getActiveSaveables()){
				if(saveable.isDirty()){
					try {
						saveable.doSave(new NullProgressMonitor());
					} catch (CoreException e) {
						RDMPlatform.log(UseCaseUIPlugin.getPluginId(), e);
					}
				}
			}
		}

		public void repositoryChanged(QueuedBatchResourceEvent event) {
			//Do nothing, we implement
			//canProcessQueuedEvents() to return false;
		}

		public boolean canProcessQueuedEvents() {
			return false;
		}
		
	
	}
	
		
	
	public void dispose(){
		super.dispose();
		// Removes the listener added in setInput after the inherited disposal.
		ResourceChangeNotifier.getInstance().removeListener(resourceChangeListener);		
	}
	
	public void setInput(IEditorInput input) {
		// The listener is added before the input is loaded; if super.setInput throws a
		// RuntimeException, it is removed again and the exception is rethrown, so a failed load
		// leaves no listener registered.
		ResourceChangeNotifier.getInstance().addListener(resourceChangeListener);
		try {
			super.setInput(input);
		 } catch (RuntimeException e) {
			 ResourceChangeNotifier.getInstance().removeListener(resourceChangeListener);
			 //throw the exception again
			 throw e;
		 }
	}


	protected ExtendedActions getExtendedActions(GraphicalViewer viewer) {
		// Created lazily on the first call, and the same instance is returned afterwards.
		if (extendedActions == null) {
			extendedActions = new BAUCExtendedActions(this);
		}
		return extendedActions;
	}
	
	
	protected AbstractLinksOutgoingHelper createAbstractLinksOutgoingHelper(){
		// Outgoing links are tracked for the current document under the use-case diagram MIME
		// type.
		return new UseCaseDiagramOutgoingLinksHelper(this, getDocument(), MimeTypeRegistry.USECASE_DIAGRAM.getMimeType());
	}
	
	
	
}
