/*
 * Builds a wizard page of radio buttons for choosing how a load runs: one button per distinct id
 * contributed to the extraLoadWizards extension point, then five fixed choices tagged with integer
 * load types. createControl builds the buttons, copies the current choice from the shared
 * LoadWizardInput into them, and only then attaches listeners. A selected fixed button writes its
 * integer as the load type. A selected contributed button creates that contribution's wizard and
 * hands it, with its id, to the input. The page also listens to the input, refreshes the wizard
 * buttons when the load type property changes, and detaches that listener on dispose.
 */
package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.utils.LayoutConstants2;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class BlindLoadPage extends WizardPage implements IPropertyChangeListener {
    
    static final String EXTRA_LOAD_WIZARDS_EP = "extraLoadWizards"; //$NON-NLS-1$
    static final String EXTRA_LOAD_WIZARD_ID_ATTR = "id"; //$NON-NLS-1$
    private static final String EXTRA_LOAD_WIZARD_LABEL_ATTR = "label"; //$NON-NLS-1$
    static final String EXTRA_LOAD_WIZARD_DEFAULT = "default"; //$NON-NLS-1$
    
    /**
     * Shared with the rest of the wizard: the page reads the current load type and extra wizard id
     * from it and writes the user's choice back.
     */
    private final LoadWizardInput loadOp;
    
    private Button roots;
    private Button projects;
    private Button browse;
    private Button loadRule;
    private Button sync;
    /**
     * Contributed buttons carry their id String as data, while the fixed buttons carry Integer
     * data; the listener and initControls tell the two kinds apart by that type.
     */
    private Button[] extra;

    public BlindLoadPage(LoadWizardInput loadOp) {
        super(BlindLoadPage.class.getName());
        this.loadOp = loadOp;
        setTitle(Messages.CheckoutSelectedWizard_7);
        setDescription(Messages.CheckoutSelectedWizard_9);
    }

    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);

        createButtons(composite);

        Dialog.applyDialogFont(composite);
        GridLayoutFactory.fillDefaults().extendedMargins(LayoutConstants2.getWizardPageMargins()).generateLayout(composite);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.ibm.team.filesystem.ide.ui.wizard_load"); //$NON-NLS-1$
        
        setControl(composite);
        initControls();
        registerListeners();
    }

    private void createButtons(Composite composite) {
        // Contributed buttons come first, in HashMap iteration order rather than registry order.
        Map<String,String> wizardInfos = getExtraWizardInformation();
        extra = new Button[wizardInfos.size()];
        int i = 0;
        for (Map.Entry<String, String> wizard : wizardInfos.entrySet()) {
            Button wizardButton = new Button(composite, SWT.RADIO | SWT.WRAP);
            wizardButton.setText(wizard.getValue());
            wizardButton.setData(wizard.getKey());
            extra[i] = wizardButton;
            i++;
        }
        projects = new Button(composite, SWT.RADIO | SWT.WRAP);
        projects.setText(Messages.CheckoutSelectedWizard_12);
        // This Integer is the load type written on selection and matched again in initControls and
        // setVisible, so the numbers must stay in step in all three places.
        projects.setData(1);
        roots = new Button(composite, SWT.RADIO | SWT.WRAP);
        roots.setText(Messages.CheckoutSelectedWizard_11); 
        roots.setData(2);
        browse = new Button(composite, SWT.RADIO | SWT.WRAP);
        browse.setText(Messages.CheckoutSelectedWizard_10); 
        browse.setData(3);
        loadRule = new Button(composite, SWT.RADIO | SWT.WRAP);
        loadRule.setText(Messages.CheckoutSelectedWizard_16); 
        loadRule.setData(6);
        sync = new Button(composite, SWT.RADIO | SWT.WRAP);
        sync.setText(Messages.BlindLoadPage_ReloadOutOfSync); 
        sync.setData(5);
    }
    
    /**
     * Maps each element's id to its label; two elements with the same id give one button with the
     * label read last.
     */
    private Map<String, String> getExtraWizardInformation() {
        IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.team.filesystem.ide.ui", EXTRA_LOAD_WIZARDS_EP); //$NON-NLS-1$
        Map<String, String> infos = new HashMap<String, String>();

        for (IExtension extension : ep.getExtensions()) {
            for (IConfigurationElement ce : extension.getConfigurationElements()) {
                String id = ce.getAttribute(EXTRA_LOAD_WIZARD_ID_ATTR);
                String label = ce.getAttribute(EXTRA_LOAD_WIZARD_LABEL_ATTR);
                infos.put(id, label);
            }
        }
        return infos;
    }
    
    /**
     * Walks the extension point, creating each element's class in turn, and returns the first
     * instance whose id attribute equals id after giving it the input and container and letting it
     * add its pages. Creation failures and classes that are not IExtraLoadWizard are logged and
     * skipped; with no match the result is null, which callers still pass to setExtraWizard.
     */
    private IExtraLoadWizard initExtraLoadWizard(String id) {
        IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.team.filesystem.ide.ui", EXTRA_LOAD_WIZARDS_EP); //$NON-NLS-1$
        for (IExtension extension : ep.getExtensions()) {
            for (IConfigurationElement ce : extension.getConfigurationElements()) {
                try {
                    IExtraLoadWizard wizard = (IExtraLoadWizard) ce.createExecutableExtension("class");
                    if (id.equals(ce.getAttribute(EXTRA_LOAD_WIZARD_ID_ATTR))) {
                        wizard.setLoadWizardInput(loadOp);
                        wizard.setContainer(getContainer());
                        wizard.addPages();
                        return wizard;
                    }
                } catch (CoreException e) {
                    StatusUtil.log(e.getStatus());
                } catch (ClassCastException e) {
                    StatusUtil.log("com.ibm.team.filesystem.ide.ui", e.getMessage(), e); //$NON-NLS-1$
                }
            }
        }
        return null;
    }

    private void registerListeners() {
        loadOp.addPropertyChangeListener(this);
        SelectionListener listener = new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }
            public void widgetSelected(SelectionEvent e) {
                Button source = (Button) e.getSource();
                Object data = source.getData();
                // Radio buttons report both the button losing and the button gaining selection, so
                // only a selected source acts. Integer data means a fixed load type, String data a
                // contributed id, and a fresh wizard is created on each such selection.
                if (source.getSelection() && data instanceof Integer) {
                    BlindLoadPage.this.loadOp.setLoadType((Integer) data);
                } else if (source.getSelection() && data instanceof String) {
                    IExtraLoadWizard wizard = BlindLoadPage.this.initExtraLoadWizard((String) data);
                    BlindLoadPage.this.loadOp.setExtraWizard(wizard, (String)data);
                }
                BlindLoadPage.this.getContainer().updateButtons();
            }
        };
        roots.addSelectionListener(listener);
        projects.addSelectionListener(listener);
        browse.addSelectionListener(listener);
        loadRule.addSelectionListener(listener);
        sync.addSelectionListener(listener);
        for (Button wizardButton : extra) {
            wizardButton.addSelectionListener(listener);
        }
    }

    @Override
    public void dispose() {
        loadOp.removePropertyChangeListener(this);
        super.dispose();
    }

    /**
     * Selects at most one fixed button; a type none of them uses, such as 7, leaves all five
     * clear.
     */
    private void initControls() {
        projects.setSelection(loadOp.getLoadType() == 1);
        roots.setSelection(loadOp.getLoadType() == 2);
        browse.setSelection(loadOp.getLoadType() == 3);
        loadRule.setSelection(loadOp.getLoadType() == 6);
        sync.setSelection(loadOp.getLoadType() == 5);
        for (int i = 0; i<extra.length; i++) {
            // The button whose id equals the input's current extra wizard id is selected, and a
            // new wizard instance is created and stored again for it.
            extra[i].setSelection(extra[i].getData().equals(loadOp.getCurrentExtraLoadWizardId()));
            if (extra[i].getSelection()) {
                IExtraLoadWizard wizard = initExtraLoadWizard(loadOp.getCurrentExtraLoadWizardId());
                loadOp.setExtraWizard(wizard, (String)extra[i].getData());
            }
            
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) { 
            // Focuses the button for the current type; 7 marks a contributed wizard found by id,
            // and any other unknown type falls back to projects.
            switch (loadOp.getLoadType()) {
                case 1:
                    projects.setFocus();
                    break;
                case 2:
                    roots.setFocus();
                    break;
                case 3:
                    browse.setFocus();
                    break;
                case 6:
                    loadRule.setFocus();
                    break;
                case 5:
                    sync.setFocus();
                    break;
                case 7:
                    // an extra load wizard is selected
                    for (int i = 0; i<extra.length; i++) {
                        if (extra[i].getData().equals(loadOp.getCurrentExtraLoadWizardId())) {
                            extra[i].setFocus();
                        }
                    }
                    break;
                default:
                    projects.setFocus();
            }
        }
    }
    
    /**
     * Only the load type property matters; when another part of the wizard changes it, the
     * container refreshes its Back, Next and Finish buttons.
     */
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getProperty().equals("com.ibm.team.filesystem.ide.ui.LoadTypeProperty")) { //$NON-NLS-1$
            getContainer().updateButtons();
        }
    }

}
