/*
 * Wizard that exports the workbench selection, by default to Word; subclasses swap the format and
 * the operation. init stores the selected entries in a shared ExportOptions, and addPages hands
 * those same options to a single DestinationPage. performFinish builds an operation from the
 * options and passes it to performOp. performOp runs the operation in the wizard container, shows
 * its status, and records the destination history only when the operation reports it finished.
 */
package com.ibm.rdm.ui.export.word.wizards;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.export.word.Activator;
import com.ibm.rdm.ui.export.word.ExportToWordMessages;
import com.ibm.rdm.ui.export.word.Icons;
import com.ibm.rdm.ui.export.word.actions.ExportOptions;
import com.ibm.rdm.ui.export.word.actions.ExportStatus;
import com.ibm.rdm.ui.export.word.actions.ExportToWordOperation;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * The entry point of the export wizard.
 *
 */
public class ExportWizard extends Wizard implements INewWizard {
	protected DestinationPage destinationPage;
	/**
	 * Created in the constructor, before the workbench calls init and addPages, so both can use
	 * it.
	 */
	protected ExportOptions options;

	public ExportWizard() {
		options = new ExportOptions();
		setNeedsProgressMonitor(true);
		setWindowTitle(ExportToWordMessages.ExportWizard_Export_To_Word);
		setDefaultPageImageDescriptor(Icons.WORD_WIZBAN);
	}

	public void addPages() {
		destinationPage = new DestinationPage("MainPage", options);
		addPage(destinationPage);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// The selection must be a StructuredSelection whose elements are Entry objects; the
		// resulting list goes directly into the options.
		List<Entry> entries = ((StructuredSelection) selection).toList();
		options.setEntries(entries);
	}

	public boolean canFinish() 
	{
		// Finish depends only on the destination page, so it is enabled exactly when a non-empty
		// directory is entered.
		return destinationPage.isPageComplete();
	}

	public boolean performFinish() {
		ExportToWordOperation op = new ExportToWordOperation(options, Activator.getDefault().getShell());
		return performOp(op);
	}

	protected boolean performOp(ExportToWordOperation op) {
		//will either be word or csv
		try {
			// fork=true runs the operation away from the UI thread with the wizard's progress
			// monitor, and cancelable=true lets the user cancel; the call blocks until the
			// operation ends.
			getContainer().run(true, true, op);
		} catch (InvocationTargetException e) {
			RDMPlatform.log("com.ibm.rdm.ui.export.word", e);
			// Returning false keeps the wizard open after a failure or cancellation.
			return false;
		} catch (InterruptedException e) {
			RDMPlatform.log("com.ibm.rdm.ui.export.word", e);
			return false;
		}

		ExportStatus status = op.getStatus();
		// The status dialog is shown whether or not the operation finished.
		status.showStatusDialog(getShell());
				
		boolean finished = op.finished(); 
		// The directory history is saved only for a finished export, so failed attempts do not
		// reorder it.
		if (finished) {
			destinationPage.saveDestinations();
		}
		
		return finished;				
	}

}
