/*
 * Dropdown button that lists the requirement types available to a requirement's project and
 * applies the chosen one through the editor's command stack. fetchActions resets the map to a
 * single no-type entry and shows a disabled loading label. A background job then queries the
 * attribute groups valid for the requirement MIME type, adds one action per style entry keyed by
 * namespace, and returns to the UI thread to refresh the label and enable the button.
 * updateReqTypeManagement takes the label from the first attribute-group annotation whose key
 * matches an action. getMenuManager builds a fresh menu from the map each time.
 */
package com.ibm.rdm.requirement.ui.editor.header;

import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.ui.Messages;
import com.ibm.rdm.requirement.ui.RequirementUIPlugin;
import com.ibm.rdm.requirement.ui.editor.commands.SetReqTypeCommand;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.gef.figures.ButtonWithContextMenu;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.widgets.Display;

public class ReqTypeMenu extends ButtonWithContextMenu {
	/**
	 * Map key of the no-type entry. Every fetch adds this entry before the job runs, so the
	 * fallback lookup in updateReqTypeManagement can find it.
	 */
	private static final String NO_REQTYPE_ACTIONID = "NO_REQTYPE_ACTIONID"; //$NON-NLS-1$
	private Requirement requirement;
	/**
	 * Keys are style namespaces plus NO_REQTYPE_ACTIONID; the whole map is replaced on every
	 * fetch.
	 */
	private Map<String, ReqTypeMenuAction> actions;
	private Project project;
	private ActionContributionItem loading;

	private class ReqTypeMenuAction extends Action {
		/**
		 * Null for the no-type entry, which makes SetReqTypeCommand only remove the current group.
		 */
		StyleEntry styleEntry;
		ReqTypeMenuAction(String text, StyleEntry styleEntry) {
			super(text);
			this.styleEntry = styleEntry;
		}
		
		public void run() {
			try {
				// Choosing the item whose text equals labelText sends no command, so picking the
				// type already shown changes nothing.
				if( !getText().equals( labelText ) ) {
					getParentEditPart().getViewer().getEditDomain().getCommandStack().execute(new SetReqTypeCommand(requirement, styleEntry));					 					
				}
			} catch (Exception ex) {					
				RDMPlatform.log(RequirementUIPlugin.getPluginId(), ex);			}
		}
	}

	public ReqTypeMenu(GraphicalEditPart graphicalEditPart, Requirement req, LocalResourceManager localResourceManager) {
		super(graphicalEditPart);
		this.requirement = req;
		fetchActions();			
	}
	
	private Project getProject() throws Exception {
		// Resolved lazily from the resource URL and cached, so later refreshes skip the project
		// lookup.
		if (project == null) {
			URL resourceURL = new URL(requirement.eResource().getURI().toString());
			project = ProjectUtil.getInstance().getProject(resourceURL);	
		}
		return project;
	}

	public void refresh() {
		fetchActions();
	}
	
	
	protected void fetchActions() {
		setLabel(RDMUIMessages.Loading);
		// Stays disabled until one of the job's UI-thread callbacks sets the enabled state again.
		setEnabled(false);
		actions = new HashMap<String, ReqTypeMenuAction>();
		ReqTypeMenuAction noReqType = new ReqTypeMenuAction(Messages.ReqTypeMenu_0, null);
		noReqType.setId(NO_REQTYPE_ACTIONID);
		actions.put(noReqType.getId(), noReqType);
		new Job("Fetch Attribute Groups") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {										
					final List<com.ibm.rdm.client.api.AttributeGroup> attributeGroups = AttributeGroupStyleQueryManager.getInstance().getByValidContentType(MimeTypeRegistry.REQUIREMENT.getMimeType(),
						getProject());
					final List<Entry> reqTypes = AttributeGroupStyleQueryManager.getInstance().getStyleResultSet(attributeGroups).getEntries();  
					for (final Entry entry : reqTypes) {
						StyleEntry styleEntry = (StyleEntry) entry;
						// Display names are URI-decoded for the menu. Entries sharing a namespace
						// overwrite each other, and the last one wins.
						final ReqTypeMenuAction action = new ReqTypeMenuAction(URI.decode(styleEntry.getDisplayName()), styleEntry);
						actions.put(styleEntry.getNamespace(), action);
					}

					// Items, including no-type, are enabled only when the requirement is not
					// externally managed, the same condition SetReqTypeCommand.canExecute checks.
					boolean enabled = requirement.getManagedRequirement() == null;
					for (final IAction action : actions.values()) {
						action.setEnabled(enabled);
					}

					// The label and enabled state belong to the figure, so they are updated on the
					// UI thread through asyncExec.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							updateReqTypeManagement();
							setEnabled(true);							
						}});		
				} catch (Exception ex) {
					RDMPlatform.log(RequirementUIPlugin.getPluginId(), ex);
					// The actions were not set up, so the menu opens only for a requirement that is
					// not managed externally.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							updateReqTypeManagement();
							setEnabled(requirement.getManagedRequirement() == null);
						}});
				}
				// The job reports OK even after a failure; the exception is only logged.
				return Status.OK_STATUS;
			}}.schedule();
	}
	
	@Override
	protected MenuManager getMenuManager() {
		// Rebuilt from the map on each call, so the menu reflects the latest completed fetch.
		final MenuManager menuManager = new MenuManager("ReqTypeMenu"); //$NON-NLS-1$
		for (final IAction action : actions.values()) {
			menuManager.add(action);
		}
		return menuManager;
	}
	
	public void updateReqTypeManagement() {			
		for (final Annotation annotation : requirement.getAnnotations()) {
			if (annotation instanceof com.ibm.rdm.attribute.AttributeGroup) {
				final com.ibm.rdm.attribute.AttributeGroup attributeGroup = (com.ibm.rdm.attribute.AttributeGroup) annotation;
				// Example: an annotation with key K shows the text of the action stored under
				// namespace K. If no annotation matches, the no-type text is shown.
				final ReqTypeMenuAction action = actions.get(attributeGroup.getKey());
				if (action != null) {
					setLabel(action.getText());
					return;
				}
			}
		}
		ReqTypeMenuAction noReqType = actions.get(NO_REQTYPE_ACTIONID);
		setLabel(noReqType.getText());
	}
}
