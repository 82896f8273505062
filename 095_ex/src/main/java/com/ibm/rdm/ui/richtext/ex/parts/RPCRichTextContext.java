/*
 * Specializes the base rich-text context for this editor by adding actions and an update factory
 * after the base ones, and by supplying its own context menu, viewer, edit part factory and
 * context ID. hookViewer then exposes fragment navigation on the parent context and installs a
 * drop target service keyed by the same context ID.
 */
package com.ibm.rdm.ui.richtext.ex.parts;

import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.URLRedirectorFactory;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.ExtensibleDropTargetService;
import com.ibm.rdm.ui.gef.editor.GotoFragmentAdapter;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;
import com.ibm.rdm.ui.richtext.contexts.RichTextContext;
import com.ibm.rdm.ui.richtext.ex.actions.RPCRichTextActionFactory;
import com.ibm.rdm.ui.richtext.ex.actions.RPCRichTextContextMenu;
import com.ibm.rdm.ui.richtext.ex.editparts.RPCRichTextEditPartFactory;
import com.ibm.rdm.ui.richtext.ex.notification.RPCRichTextUpdateFactory;
import com.ibm.rdm.ui.richtext.ex.viewer.RPCGraphicalTextViewer;
import com.ibm.rdm.ui.utils.EditorUtil;

import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.MenuManager;

public class RPCRichTextContext extends RichTextContext {

	/**
	 * Returned by getContextId and used as the only ID given to the drop target service.
	 */
	final static String CONTEXT_RPCRICHTEXT = "rdm.context.rpcrichtext"; //$NON-NLS-1$

	
	@Override
	protected void buildActions(ActionService actionService) {
		super.buildActions(actionService);
		
		RPCRichTextActionFactory.contributeActions(actionService);
	}
	
	@Override
	protected void configureUpdateStrategy(ViewerUpdateStrategy strategy) {
		super.configureUpdateStrategy(strategy);
		// The embedded-story factory is added after whatever the base class configures.
		strategy.addFactory(new RPCRichTextUpdateFactory());
	}
	
	protected MenuManager createContextMenu(ActionRegistry registry) {
		return new RPCRichTextContextMenu(getGraphicalViewer(), registry);
	}
	
	protected GraphicalViewer createGraphicalViewer() {
		return new RPCGraphicalTextViewer();
	}


	protected EditPartFactory getEditPartFactory() {
		// Both customizations are looked up from the editor on every call, and each call builds a
		// new factory.
		return new RPCRichTextEditPartFactory(EditorUtil.getEditorCustomization(this, IFetchPropertiesHelper.class),
												EditorUtil.getEditorCustomization(this, URLRedirectorFactory.class));
	}
	
	public String getContextId() {
		return CONTEXT_RPCRICHTEXT;
	}
	
	@Override
	protected void hookViewer() {
		super.hookViewer();
		
		// supports navigating to link fragments
		getParent().putAdapter(IGotoFragment.class, new GotoFragmentAdapter(getGraphicalViewer()));
		
		// Passing getContextId ties drop handling to this context's ID.
		installService(ExtensibleDropTargetService.class, new ExtensibleDropTargetService(new String[] {getContextId()}));
	}

	@Override
	protected void enable() {
		super.enable();
		
	}

	

	
}
