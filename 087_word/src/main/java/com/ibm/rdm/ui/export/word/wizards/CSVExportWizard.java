package com.ibm.rdm.ui.export.word.wizards;

import com.ibm.rdm.ui.export.word.Activator;
import com.ibm.rdm.ui.export.word.Icons;
import com.ibm.rdm.ui.export.word.actions.ExportOptions;
import com.ibm.rdm.ui.export.word.actions.ExportToCSVOperation;

import org.eclipse.ui.INewWizard;

/**
 * This is the entry point/wizard with a void parameter constructor for the Export to CSV wizard
 *
 */
public class CSVExportWizard extends ExportWizard implements INewWizard {

	public CSVExportWizard() {
		// Replaces the options built by the superclass so the CSV format is set before addPages,
		// where the destination page reads it.
		options =new ExportOptions();
		options.setFormat(ExportOptions.Format.CSV);
		setNeedsProgressMonitor(true);
		setWindowTitle("Export to CSV");
		setDefaultPageImageDescriptor(Icons.CSV_WIZBAN);
	}

	public boolean performFinish() {
		ExportToCSVOperation op = new ExportToCSVOperation(options, Activator.getDefault().getShell());
		return performOp(op);
	}

}
