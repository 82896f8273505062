/*
 * Edits an attribute group style resource in two tabs, a general panel and an attributes panel,
 * both fed the same resource. createDialogArea must run before any init overload, because init
 * uses the shell and both panels. The StyleEntry and URL overloads load an existing style, while
 * the no-argument init creates a new one. Panels report errors through
 * adjustErrorCountAndOKButton, which keeps a running count and toggles OK. OK rejects duplicate
 * display names and then saves the resource, Cancel unloads it, and the read-only mode offers only
 * OK and never saves.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.emf.resource.attribute.style.AttributeGroupStyleResource;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.attribute.AttributeGroupPanel;
import com.ibm.rdm.ui.attribute.AttributeStylePanel;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog for creating or modifying existing Attribute Group Style
 */
public class AttributeGroupDialog extends TrayDialog {

	/**
	 * Both panels are null until createDialogArea runs.
	 */
	private AttributeGroupPanel attributeGroupPanel;
	private AttributeStylePanel attributeStylePanel;
	/**
	 * Set by init, shared by both panels; okPressed saves it and cancelPressed unloads it.
	 */
	private AttributeGroupStyleResource attributeGroupStyleResource;
	private Project project;
	/**
	 * Net number of errors reported by the panels; it is never left below zero.
	 */
	private int errorCount = 0;
	private static final int MIN_COLUMN_WIDTH = 135;
	/**
	 * When false, the dialog is read-only: panels are disabled, only OK is shown and nothing is
	 * saved.
	 */
	private boolean enabled = true;

	/**
	 * Constructor which sets the shell to resizable style
	 */
	public AttributeGroupDialog(Shell parentShell, Project project, boolean enabled) {
		super(parentShell);

		this.project = project;
		this.enabled = enabled;
		
		// Set dialog style as resizeable
		setShellStyle(getShellStyle() | SWT.RESIZE);		
	}

	/**
	 * Modify case; initializes dialog fields with content of attribute group
	 * style
	 * 
	 * @param styleEntry
	 */
	public void init(StyleEntry styleEntry) {
		URL attributeGroupStyleURL = styleEntry.getUrl();
		init(attributeGroupStyleURL);
	}
	
	/**
	 * Modify case; initializes dialog fields with content of attribute group
	 * style
	 * 
	 * @param styleURL
	 */
	public void init(URL styleURL) {
		
		if (!enabled) {
			
			getShell().setText(RDMUIMessages.AttributeGroupDialog_readOnly);		
		} else 
			getShell().setText(RDMUIMessages.AttributeGroupDialog_modify);
		
		// Fixes the shell size after the contents exist, overriding the size SWT computed.
		getShell().setSize(475, 600);

		URI attributeGroupStyleURI = URI.createURI(styleURL.toString());
		// Loads the existing style through AttributeUtil, using an EMF URI built from the URL
		// text.
		attributeGroupStyleResource = AttributeUtil.getInstance()
				.getAttributeGroupStyleResource(attributeGroupStyleURI);
		
		attributeGroupPanel.inputChanged(attributeGroupStyleResource);
		attributeStylePanel.inputChanged(attributeGroupStyleResource);
		
		attributeGroupPanel.setEnabled(enabled);
		attributeStylePanel.setEnabled(enabled);
		
		// Marks the group panel as editing an existing style, where the no-argument init passes
		// false.
		attributeGroupPanel.setAttributeGroupModifyState(true);
	}

	/**
	 * New case; initializes dialog fields to default values
	 */
	public void init() {

		getShell().setText(RDMUIMessages.AttributeGroupDialog_new);
		getShell().setSize(475, 600);
		
		// Create resource set
		ResourceSet resourceSet = new CommonResourceSetImpl();

		// Register AttributeGroupStyleResource.Factory in the extension to
		// factory map
		Map<String, Object> extensionToFactoryMap = resourceSet
				.getResourceFactoryRegistry().getExtensionToFactoryMap();
		extensionToFactoryMap.put("*",			//$NON-NLS-1$
				AttributeGroupStyleResource.Factory.INSTANCE);

		// The new style resource is created for this dialog's project by the query manager.
		attributeGroupStyleResource = AttributeGroupStyleQueryManager
					.getInstance().createStyleResource("", project); //$NON-NLS-1$
		
		// Defaults are set before the panels receive the new resource.
		attributeGroupPanel.setDefaults();
		attributeGroupPanel.inputChanged(attributeGroupStyleResource);
		attributeStylePanel.inputChanged(attributeGroupStyleResource);
		attributeGroupPanel.setAttributeGroupModifyState(false);
	}
	
	protected Control createDialogArea(Composite parent) {
		
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		TabFolder tabFolder = new TabFolder(composite, SWT.FILL);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// This title is provisional, since each init overload sets the final one.
		getShell().setText(RDMUIMessages.AttributeGroupDialog_modify);
		
		TabItem item = new TabItem(tabFolder, SWT.FILL);
		item.setText(RDMUIMessages.AttributeGroupDialog_GeneralTab);

		TabItem item2 = new TabItem(tabFolder, SWT.FILL);
		item2.setText(RDMUIMessages.AttributeGroupDialog_AttributesTab);

		// Both panels must exist before the tabs below can take them as controls.
		createAttributeGroupPanel(tabFolder);
		createAttributeStylePanel(tabFolder);

		item.setControl(attributeGroupPanel);
		item2.setControl(attributeStylePanel);

		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(tabFolder, RDMUIPlugin.ATTRIBUTE_GROUP_EDITOR_CSH);

		return tabFolder;
	}

	protected void createAttributeGroupPanel(Composite parent) {

		attributeGroupPanel = new AttributeGroupPanel(this, parent,
				MIN_COLUMN_WIDTH, project);
	}

	protected void createAttributeStylePanel(Composite parent) {

		attributeStylePanel = new AttributeStylePanel(this, parent,
				MIN_COLUMN_WIDTH);
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		
		// Read-only mode shows a single default OK button, while edit mode keeps the inherited OK
		// and Cancel pair.
		if (!enabled)
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		else
			super.createButtonsForButtonBar(parent);
	}

	/**
	 * Used to adjust number of errors and set OK button state
	 * 
	 * @param errorCountAdjustment
	 */
	public void adjustErrorCountAndOKButton(int errorCountAdjustment) {

		// Example: two errors (+1, +1) give 2 and disable OK; -1 leaves 1, still disabled; another
		// -1 gives 0 and enables OK, and an extra -1 would be clamped back to 0.
		errorCount += errorCountAdjustment;

		if (errorCount > 0)
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		else {
			errorCount = 0;
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
	}

	protected void okPressed() {
		
		// Read-only mode closes without checking or saving anything.
		if (!enabled) {
			
			super.okPressed();
			
			return;
		}
		
		try {

			// Prevent duplicate names for styles
			if (!checkDuplicateStyles()) {

				MessageDialog
						.openError(
								Display.getCurrent().getActiveShell(),
								RDMUIMessages.AttributeGroupDialog_error_saving,
								RDMUIMessages.AttributeGroupDialog_could_not_save
										+ RDMUIMessages.AttributeGroupPanel_duplicate);
				return;
			}

			// An IOException from the save is reported below, and the dialog stays open so the
			// user can retry or cancel.
			attributeGroupStyleResource.save(null);
			super.okPressed();

		} catch (IOException e) {
			MessageDialog
					.openError(
							Display.getCurrent().getActiveShell(),
							RDMUIMessages.AttributeGroupDialog_error_saving,
							RDMUIMessages.AttributeGroupDialog_could_not_save
									+ e.getMessage());
		}
	}

	protected void cancelPressed() {

		// Unloading drops the edits made in the panels before the dialog closes.
		attributeGroupStyleResource.unload();
		super.cancelPressed();
	}

	/**
	 * Returns false at the first repeated display name; for example, styles named A, B, A fail at
	 * the third one. Two null names also count as a duplicate, because HashMap accepts a null key.
	 */
	private boolean checkDuplicateStyles() {

		Object[] styles = attributeGroupStyleResource.getAttributeGroupStyle()
				.getAttributeStyles().toArray();

		Map<String, String> nameToId = new HashMap<String, String>();
		for (Object o : styles) {

			AttributeStyle style = (AttributeStyle) o;
			if (nameToId.containsKey(style.getDisplayName()))
				return false;
			else
				nameToId.put(style.getDisplayName(), null);
		}

		return true;
	}
}
