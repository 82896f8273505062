package com.ibm.rdm.ba.ui.actions;

import com.ibm.rdm.ba.ui.diagram.util.BAPrintGraphicalViewerOperation;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.PrintAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The print action of the diagram editors: prints the editor's graphical viewer through
 * BAPrintGraphicalViewerOperation, which draws the diagram in its logical (HiMetric) units. It is
 * registered under the print id, in place of the base print action.
 */
public class BAPrintAction extends PrintAction {

	public BAPrintAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	public void run() {
		// An editor without a graphical viewer adapter prints nothing.
		GraphicalViewer viewer = getWorkbenchPart().getAdapter(GraphicalViewer.class);
		if (viewer == null) {
			return;
		}
		PrintDialog dialog = new PrintDialog(viewer.getControl().getShell(), SWT.NULL);
		// Null means the dialog was cancelled.
		PrinterData data = dialog.open();
		if (data != null) {
			BAPrintGraphicalViewerOperation op = new BAPrintGraphicalViewerOperation(new Printer(data), viewer);
			// The part's title is passed as the print job's name.
			op.run(getWorkbenchPart().getTitle());
		}
	}
}
