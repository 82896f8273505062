/*
 * Shows a wizard page where the user checks entries by short name, then validates each checked
 * entry's attribute group with the integration handler before the wizard may go on. setEntries
 * must be called before the page is first shown, because setVisible fills the panel from that list
 * on the first show. Each panel change recomputes the checked indices and runs updateStatus.
 * updateStatus stops at the first failing group, shows its error and marks the page incomplete.
 * Otherwise it reports any attribute groups with no matching ReqPro requirement type prefix.
 */
package com.ibm.rdm.integration.ui.wizards;

import com.ibm.rdm.integration.ReqProIntegrationHandler;
import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.common.resource.RequirementProxy;
import com.ibm.rdm.integration.common.structure.DocTypeMapping;
import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.integration.ui.widget.SelectionPanel;
import com.ibm.rdm.integration.ui.widget.StatusLine;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class SelectionPage extends WizardPage implements PanelChangeListener {
	public static final String PAGE_NAME = "Selection"; //$NON-NLS-1$
	private SelectionPanel selectionPanel;
	private List<Entry> entries;
	/**
	 * Indices into entries as returned by the panel; stays null until the first panel change
	 * event.
	 */
	private List<Integer> selectedValues;
	private StatusLine statusLine;
	private ReqProIntegrationHandler integration;
	/**
	 * Limits populateResults to the first time the page is shown; validation failures clear it so
	 * the next show refills the panel.
	 */
	private boolean isPageVisited;
	
	public SelectionPage(ReqProIntegrationHandler integration) {
		super(PAGE_NAME, Messages.CreateSelectionPage_title, null);
		
		setDescription(Messages.CreateSelectionPage_description);
		
		this.integration = integration;
		
	}
	
	public void setEntries(List<Entry> entries) {
		this.entries = entries;
	}
	
	/**
	 * Maps each checked index back to its entry in the order the panel returns them, so checked
	 * index 2 yields entries.get(2); this works because populateResults adds items in the same
	 * order as entries.
	 */
	public List<Entry> getSelectedEntries() {
		List<Entry> selectedEntries = new ArrayList<Entry>();
		for(Integer value : selectedValues) {
			selectedEntries.add(entries.get(value));
		}
		return selectedEntries;
	}
	
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		
		createSelectionPanel(composite);
		
		statusLine = new StatusLine(composite);
		statusLine.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false));
		
		setControl(composite);
	}
	
	protected void createSelectionPanel(Composite composite) {
		selectionPanel = new SelectionPanel(composite);
		selectionPanel.addPanelListener(this);
	}
	
	private void populateResults() {
		
		// Assumes the page is hosted by a RequirementsWizard; the cast fails in any other wizard.
		ReqProConnection connection = ((RequirementsWizard) getWizard()).getConnection();
		
		// If the handler's connection has no server yet, take the server
		// and project from the wizard's connection.
        if (integration.getConnection().getReqProServer().length() == 0) {
        	integration.getConnection().setReqProServer(connection.getReqProServer());
        	integration.getConnection().setReqProProject(connection.getReqProProject());
        }
		
		List<String> items = new ArrayList<String>();
		
		// Items keep the order of entries so that checked indices map straight back in
		// getSelectedEntries.
		for (Entry entry : entries) {
			items.add(entry.getShortName());
		}
		
		selectionPanel.setItems(items);
	}
	
	public void panelChanged(PanelChangeEvent event) {
		selectedValues = selectionPanel.getCheckedValues();
		
		IStatus status = updateStatus();
		
		// The page is complete only when the panel reports completion and validation produced no
		// error; for example, a complete panel with an unknown attribute group still leaves Next
		// disabled.
		if (event.isComplete()) {
			if (IStatus.ERROR == status.getSeverity()) {
				setPageComplete (false);
			} else {
				setPageComplete(true);
			}
		} else {
			setPageComplete(false);
		}
	}

	public void setVisible (boolean visible) {
		super.setVisible (visible);
		// Populate only on the first show, not on every return to the page.
		if(visible && (!isPageVisited)){
			isPageVisited = true;
			populateResults();
		}
	}
	
	private IStatus updateStatus() {
	
		if (statusLine == null)
			return null;
	
		List<Entry> selectedRequirements = getSelectedEntries();
		
		IStatus status = null;
		
		try {
			// Prefixes are fetched once per validation and then compared against every selected
			// entry.
			String[] types = integration.getReqProRequirementTypePrefixes();
			
			// Get list of current requirement type prefixes
			ArrayList<String> reqTypes = new ArrayList<String>();
			for (String type : types)
			{
				reqTypes.add(type);
			}
			
			Set<String> newTypes = new HashSet<String>();
			String statusMsg;
			for (Entry entry : selectedRequirements) {
				// Each entry's URL is converted to an EMF URI so a proxy can read the entry's
				// attribute group id.
				RequirementProxy proxy = new RequirementProxy(URI.createURI(entry.getUrl().toURI().toString()));
				
				String attributeGroupId = proxy.getAttributeGroupId();
				DocTypeMapping.AttributeGroup attrGroup;
				
				// If there are any errors in validating attribute groups,
				// delegate to user and exit
				statusMsg = "";
				try{
				  attrGroup = integration.getAttributeGroup(attributeGroupId);
				  if (attrGroup == null) 
					{
						statusMsg += "Unable to retrieve attribute group \'"+attributeGroupId+"\'";
						// Throwing here sends the missing-group case through the same handling as
						// validation failures; its message matches neither error code, so it is
						// shown unchanged.
						throw new Exception(statusMsg);
					}
				  
				  integration.validateAttrGroupExport(attrGroup);
				}
		        catch (Exception e) {
		        	String eMsgOut = "";
		        	String eMsgIn = e.getMessage();
		        	if (eMsgIn == null)
		        	{
		        	  statusMsg += "Unknown error occurred when validating attribute group \'"+attributeGroupId+"\'";
		        	}
		        	else
		        	{
		        	  // Validation errors are parsed as slash-separated fields, code first:
		        	  // "InvalidCharListItem/G/A/X" reports item X of attribute A in group G, and
		        	  // with only three fields the item is left empty.
		        	  String[] eArgs = eMsgIn.split("/");
		          	  
		          	  if (eArgs[0].equals("DuplicateReqTypeName"))
		          	  {
		          		String attrGrpMsg = "\'";
		            	attrGrpMsg = attrGrpMsg.concat(eArgs[1].toString());
		            	attrGrpMsg = attrGrpMsg.concat("\'");
		          	    eMsgOut = MessageFormat.format(Messages.SyncPage_reqpro_duplicate_name, attrGrpMsg);
		          	    statusMsg = eMsgOut;
		          	  }
		          	  else if (eArgs[0].equals("InvalidCharListItem"))
		          	  {
		          		String invalidItem = eArgs.length < 4 ? "" : eArgs[3];
		          		statusMsg = "The list item \'"+invalidItem+"\' for attribute \'"+eArgs[2]+"\' for attribute group \'"+eArgs[1]+"\' contains invalid character(s).";
		          	  }
		          	  else
		          	  {
		          		statusMsg = e.getMessage();
		          	  }
		        	}
		        	// The first failing entry ends validation and returns early, so the error
		        	// reaches the user through setErrorMessage rather than the status line.
		        	status = new Status(IStatus.ERROR, RDMUIPlugin.getPluginId(), ""); //$NON-NLS-1$
		    		setErrorMessage(statusMsg);
		    		// Clearing the flag makes the next show of the page rebuild the panel items.
		    		isPageVisited=false;
		    		
		    		return (status);
		        }
				
				
				// The group id is upper-cased before lookup, so id "sr" matches prefix "SR"; the
				// set keeps the original spelling and lists a group once even if several entries
				// use it.
				if (!reqTypes.contains(attributeGroupId.toUpperCase())) 
				{
					newTypes.add(attributeGroupId);
				}
				proxy.doFinalize();
			}
			
			// Joins the new groups with ", ", for example "A, B"; HashSet order means the listing
			// order is not fixed.
			StringBuffer typesString = new StringBuffer();
			for (String newType : newTypes) {
				if (typesString.length() != 0) {
					typesString.append(", "); //$NON-NLS-1$
				}
				typesString.append(newType);
			}
			
			if (typesString.length() > 0) {
				
				String pattern;
				// One new group picks the singular message pattern; two or more pick the plural.
				if (newTypes.size() == 1) {
					pattern = Messages.CreateSelectionPage_type_created;
				} else {
					pattern = Messages.CreateSelectionPage_types_created;
				}
				
				String message = MessageFormat.format(pattern, typesString);
				status = new Status(IStatus.INFO, RDMUIPlugin.getPluginId(), message);
			} else {
				// CANCEL rather than ERROR when nothing is new, so panelChanged can still mark the
				// page complete.
				status = new Status(IStatus.CANCEL, RDMUIPlugin.getPluginId(), ""); //$NON-NLS-1$
			}
			setErrorMessage(null);
		} catch (Exception e) {
			status = new Status(IStatus.ERROR, RDMUIPlugin.getPluginId(), ""); //$NON-NLS-1$
			setErrorMessage(e.getMessage());
			isPageVisited=false;
		}
		
		statusLine.setStatus(status);
		
		return status;
	}
}
