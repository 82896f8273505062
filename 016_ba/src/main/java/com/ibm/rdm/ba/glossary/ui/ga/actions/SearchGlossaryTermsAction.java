/*
 * Defines an editor toolbar or menu action that opens the glossary term search dialog for the
 * current resource. The class attributes set up in init(IAction) are applied to whatever action
 * object is passed in, so a plain JFace action can be given the same look as this one. The action
 * is always enabled. Choosing it shows the dialog and creates no link from the result.
 */
package com.ibm.rdm.ba.glossary.ui.ga.actions;

import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.ga.dialog.SearchTermsDialog;
import com.ibm.rdm.ui.richtext.actions.AbstractLinkAction;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

public class SearchGlossaryTermsAction extends GALinkAction implements com.ibm.rdm.ui.actions.SearchTermsAction {

	/**
	 * Both icons are resolved once from this plugin's bundle when the class loads, and are shared
	 * by every instance.
	 */
	private static final ImageDescriptor ENABLED_DESCRIPTOR = ImageDescriptor
	.createFromURL(FileLocator.find(
			GlossaryUIFormPlugin.getDefault().getBundle(),
	new Path("icons/full/etool16/lookup-term.gif"), null)); //$NON-NLS-1$
	
	private static final ImageDescriptor DISABLED_DESCRIPTOR = ImageDescriptor
	.createFromURL(FileLocator.find(
			GlossaryUIFormPlugin.getDefault().getBundle(),
	new Path("icons/full/dtool16/lookup-term.gif"), null)); //$NON-NLS-1$
	
	
	public SearchGlossaryTermsAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected AbstractLinkAction.AnchorDescriptor launchDialog(URI resourceId, String displayText) {
		SearchTermsDialog dialog = new SearchTermsDialog(getShell(),displayText,getResourceURL());
		dialog.setShowCloseButton(true);
		dialog.setTitle(Messages.SearchGlossaryTermsAction_0);
		dialog.open();
		return new AbstractLinkAction.AnchorDescriptor(null,null);
	}


	/**
	 * Applies the shared settings to this action itself.
	 */
	protected void init()
	{
		init( this );
	}

	/**
	 * Returns true whatever the editor's state is, so enablement never depends on a selection.
	 */
	@Override
	protected boolean calculateEnabled()
	{
		return true;		
	}

	/**
	 * Uses the same string for the id and the command definition id, which lets a key binding for
	 * that command reach this action. The argument is returned unchanged, so the call can be
	 * chained.
	 */
	public IAction init(IAction action) 
	{
		action.setId("com.ibm.rdm.ui.searchTerms"); //$NON-NLS-1$
		action.setActionDefinitionId("com.ibm.rdm.ui.searchTerms"); //$NON-NLS-1$
		action.setImageDescriptor(ENABLED_DESCRIPTOR); 
		action.setDisabledImageDescriptor(DISABLED_DESCRIPTOR);
		action.setToolTipText( com.ibm.rdm.ba.glossary.ui.Messages.SearchGlossaryTermsAction_1 );
		action.setText( com.ibm.rdm.ba.glossary.ui.Messages.SearchGlossaryTermsAction_0 );
		return action;
	}


	

}
