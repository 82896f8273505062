/*
 * Configures the shared new-document wizard flow for process documents and adds a choice between
 * private and collaboration process types. The inner page keeps the chosen type. Each change
 * resets the template chooser and narrows its templates with a matching processType condition.
 * createResource reads the type from the page that getMainPage stored, so ProcessResourceUtil
 * builds whatever type is selected when the wizard finishes.
 */
package com.ibm.rdm.ba.client.ui.wizards;

import com.ibm.rdm.ba.client.ui.RDMClientUIMessages;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.process.ui.util.ProcessDiagramType;
import com.ibm.rdm.ba.process.ui.util.ProcessResourceUtil;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.wizards.NewDocumentWizardPage;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard for creating a top-level Process document.
 */
public class ProcessWizard extends ClientNewWizard {
	
	public class ProcessWizardPage extends NewDocumentWizardPage {
		
		private Button privateButton;
		private Button collaborationButton;
		
		/**
		 * Defaults to PRIVATE, which matches the private radio button that createControl selects
		 * first.
		 */
		private ProcessDiagramType processType = ProcessDiagramType.PRIVATE;

		public ProcessWizardPage() {
			super(RDMClientUIMessages.ProcessWizard_Wizard_title);
			setTitle(RDMClientUIMessages.ProcessWizard_Wizard_title);
			setDescription(RDMClientUIMessages.ProcessWizard_Wizard_Description);
		}

		@Override
		protected String getContentType() {
			return MimeTypeRegistry.PROCESS.getMimeType();
		}

		@Override
		public void createControl(Composite parent) {
			// The superclass builds the base controls first. The options group is then added into
			// that control, which must be a Composite for the cast.
			super.createControl(parent);
			
			//Set the extra predicates.
			getTemplateChooser().setAdditionalConditions(getExtraConditions());
			
			Group processGroup = new Group((Composite)getControl(), SWT.NONE);
			// Three columns put the label and both radio buttons on one row; the group spans two
			// columns of the parent layout and uses the shared group indent.
			processGroup.setLayout(new GridLayout(3, false));
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.horizontalSpan = 2;
			gridData.horizontalIndent = getGroupIndent();
			processGroup.setLayoutData(gridData);
			processGroup.setText(RDMClientUIMessages.ProcessWizard_Options);
			
			Label label = new Label(processGroup, SWT.NONE);
			label.setText(RDMClientUIMessages.ProcessWizard_ProcessTypeLabel);
			
			privateButton = new Button(processGroup, SWT.RADIO);
			privateButton.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {}
				
				public void widgetSelected(SelectionEvent e) {
					//On changing the process type, reset the template and set the new predicates
					processType = ProcessDiagramType.PRIVATE;
					// Clearing the chosen template drops one picked for the other type; the
					// conditions are then rebuilt from the new type.
					getTemplateChooser().resetTemplateURL();
					getTemplateChooser().setAdditionalConditions(getExtraConditions());
				}
			});
			// Selected up front so the buttons agree with the default processType.
			privateButton.setSelection(true);
			privateButton.setText(RDMClientUIMessages.ProcessWizard_PrivateButton);
			
			collaborationButton = new Button(processGroup, SWT.RADIO);
			collaborationButton.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {}
				
				public void widgetSelected(SelectionEvent e) {
					//On changing the process type, reset the template and set the new predicates
					processType = ProcessDiagramType.COLLABORATION;
					getTemplateChooser().resetTemplateURL();
					getTemplateChooser().setAdditionalConditions(getExtraConditions());
				}
			});
			collaborationButton.setText(RDMClientUIMessages.ProcessWizard_CollaborationButton);
		}
		
		
		public ProcessDiagramType getProcessType() {
			return processType;
		}

		protected String[] getExtraConditions() {
			// Any type other than PRIVATE maps to processType "none"; for example, choosing
			// collaboration yields the single condition bpmn20:processType="none".
			if (ProcessDiagramType.PRIVATE == getProcessType()) {
				return new String[] {"bpmn20:processType=\"private\""}; //$NON-NLS-1$
			} else {
				return new String[] {"bpmn20:processType=\"none\""};		 //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Set by getMainPage, which addPages calls; createResource depends on it being set by then.
	 */
	private ProcessWizardPage processWizzardPage;
	
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.init(workbench, selection);
		setDefaultPageImageDescriptor(ProcessUIPlugin.imageDescriptorFromPlugin(ProcessUIPlugin.getInstance().getBundle().getSymbolicName(), "icons/wizban/new_process_wizban.png")); //$NON-NLS-1$ 
	}
		
	@Override
	protected IWizardPage getMainPage() {
		processWizzardPage = new ProcessWizardPage();
		return processWizzardPage;
	}

	public String getWindowTitle() {
		return RDMClientUIMessages.ProcessWizard_Window_title;
	}
	
	@Override
	protected Resource createResource(URI uri, String name, TransactionalEditingDomainImpl editingDomain) {
		// Reads the type at creation time, so the last radio choice decides the diagram type.
		return ProcessResourceUtil.createResource(editingDomain, uri, name, processWizzardPage.getProcessType());
	}	
}
