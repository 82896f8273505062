/*
 * Runs a two-page wizard: a server credentials page, then an attribute groups page, which share
 * the handler's connection through getConnection. On finish, a cancellable progress operation
 * creates a ReqPro requirement type for each exported attribute group and an attribute group for
 * each imported requirement type. Every item's outcome is recorded as an OK or ERROR status in a
 * Results object that callers read with getResults.
 */
package com.ibm.rdm.integration.ui.wizards;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.ReqProIntegrationHandler;
import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.common.Results;
import com.ibm.rdm.integration.common.structure.DocTypeMapping;
import com.ibm.rdm.integration.ui.Activator;
import com.ibm.rdm.integration.ui.Messages;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.MessageFormat;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;

public class SyncAttributeGroupsWizard extends RequirementsWizard {
	private ReqProIntegrationHandler integration;
	private Results results;
	
	public SyncAttributeGroupsWizard(ReqProIntegrationHandler integration) {
		setWindowTitle(Messages.SyncWizard_title);
		setNeedsProgressMonitor(true);
		this.integration = integration;
		
		setDefaultPageImageDescriptor(getImageDescriptor());
	}
	
	public void addPages() {
		addPage(new ServerPage());
		addPage(new AttributeGroupsPage(integration));
		
		// init must run after addPage, because it finds the server page by name.
		init();
	}
	
	private void init() {
		getServerPage().setConnection(integration.getConnection());
	}
	
	private ServerPage getServerPage() {
		return (ServerPage) getPage(ServerPage.PAGE_NAME);
	}
	
	private AttributeGroupsPage getAttributeGroupsPage() {
		// Looked up by the literal page name, so the cast gets that page only if it was registered
		// under "AttributeGroups".
		return (AttributeGroupsPage) getPage("AttributeGroups"); //$NON-NLS-1$
	}
	
	public ReqProConnection getConnection() {
		ServerPage serverPage = getServerPage();
		return serverPage.getConnection();
	}
	
	private ImageDescriptor getImageDescriptor() {
		ImageDescriptor imageDescriptor = null;
		
		URL url = FileLocator.find(Activator.getDefault().getBundle(), new Path("icons/full/wizban/manage_requirements.png"), null); //$NON-NLS-1$

		// FileLocator.find returns null when the icon is absent, so the missing-image descriptor
		// stands in.
		if (url != null) {
			imageDescriptor = ImageDescriptor.createFromURL(url);
		} else {
	    	imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
	    }
		
		return imageDescriptor;
	}
	
	/**
	 * Null until performFinish has run.
	 */
	public Results getResults() {
		return results;
	}
	
	public boolean performFinish() {
		final DocTypeMapping.AttributeGroup[] exports = getAttributeGroupsPage().getExports();
		final DocTypeMapping.ReqType[] imports = getAttributeGroupsPage().getImports();
		
		// Any export makes the results use RequisitePro requirement-type wording, even when
		// imports are present as well.
		if (exports.length > 0) {
			results = new Results(Messages.RequisitePro, Messages.Status_requirementtype, Messages.Status_requirementtypes);
		} else {
			results = new Results(Messages.Product_name, Messages.Status_attributegroup, Messages.Status_attributegroups);
		}
		
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					doFinish(monitor);
				} catch (Exception e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
			
			private void doFinish(IProgressMonitor monitor) throws Exception {
				// One work unit per item: three exports and two imports give five units, each
				// reported by worked(1) in updateMonitor.
				int entries = exports.length + imports.length;
				
				monitor.beginTask(Messages.SyncPage_title, entries);
				
				for (DocTypeMapping.AttributeGroup attributeGroup : exports) {
					// Canceling stops before the next item; items already processed stay created
					// and recorded, and the run ends normally, so performFinish still returns
					// true.
					if (monitor.isCanceled()) {
						break;
					}
					
					Status status;
					try {
						integration.createReqProRequirementType(attributeGroup);
						status = new Status(IStatus.OK, "com.ibm.rdm.integration", attributeGroup.getName()); //$NON-NLS-1$
					} catch (Exception e) {
						// A failure is recorded with its exception and the loop goes on with the
						// remaining groups.
						status = new Status(IStatus.ERROR, "com.ibm.rdm.integration", attributeGroup.getName(), e); //$NON-NLS-1$
					}
					
					results.addResult(status);
					updateMonitor(status, monitor, 1);
				}
				
				for (DocTypeMapping.ReqType reqType : imports) {
					if (monitor.isCanceled()) {
						break;
					}
					
					Status status;
					try {
						integration.createAttributeGroup(reqType);
						status = new Status(IStatus.OK, "com.ibm.rdm.integration", reqType.getName()); //$NON-NLS-1$
					} catch (Exception e) {
						status = new Status(IStatus.ERROR, "com.ibm.rdm.integration", reqType.getName(), e); //$NON-NLS-1$
					}
					
					results.addResult(status);
					// Type 2 selects the attribute group messages in updateMonitor.
					updateMonitor(status, monitor, 2);
				}
			}
			
			public void updateMonitor(Status status, IProgressMonitor monitor, Integer type) {
				monitor.worked(1);
				
				String okMsg1 = "Created a Requirement Type for {0} ..."; //$NON-NLS-1$
				String errMsg1 = "There was an error when creating a Requirement Type for {0} ..."; //$NON-NLS-1$
				String okMsg2 = "Created an Attribute Group for {0} ..."; //$NON-NLS-1$
				String errMsg2 = "There was an error when creating an Attribute Group for {0} ..."; //$NON-NLS-1$
				
				String okMsg = okMsg1;
				String errMsg = errMsg1;
				
				// Any other type value keeps the requirement type messages set just above.
				switch (type) {
				case 1:
					okMsg = okMsg1;
					errMsg = errMsg1;
					break;
				case 2:
					okMsg = okMsg2;
					errMsg = errMsg2;
					break;
				}
				
				String message;
				if (status.getSeverity() == IStatus.OK) {
					message = MessageFormat.format(okMsg, status.getMessage());
				} else { 
					message = MessageFormat.format(errMsg, status.getMessage());
				}
				monitor.setTaskName(message);
			}
		};
		
		try {
			// Runs in a separate thread and allows canceling from the progress monitor.
			getContainer().run(true, true, op);
			return true;
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			// Unwraps the failure so the log and the dialog show the original exception and
			// message.
			Throwable realException = e.getTargetException();
			RDMPlatform.log(Activator.getPluginId(), realException);
			MessageDialog.openError(getShell(), Messages.Error, realException.getMessage());
			return false;
		}
	}
}
