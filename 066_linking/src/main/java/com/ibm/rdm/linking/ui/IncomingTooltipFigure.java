/*
 * Builds the tooltip for an incoming link the first time loadFigure is called, stacking three
 * header and value rows: the link's type with its artifact name, its location, and the last
 * modified date with the user. The location row starts with a loading text, and a background job
 * fills it in by handing the result back to the UI thread, so the rest of the tooltip does not
 * wait for it. The loaded flag turns later calls into no-ops, so asking the same figure to load
 * again never adds duplicate rows.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.ui.gef.utils.RRCTooltipHelper;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Tool tip to display info for incoming links
 * 
 */
class IncomingTooltipFigure extends Figure implements RRCTooltipHelper.IRRCToolTip {

	protected LinksSidebarComposite.IncomingLink link;
	/**
	 * Set only at the end of loadFigure, after every row has been added.
	 */
	protected boolean loaded = false;
	
	IncomingTooltipFigure (LinksSidebarComposite.IncomingLink link) {
		this.link = link;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.gef.utils.RRCTooltipHelper.IRRCToolTip#loadFigure(org.eclipse.swt.widgets.Shell)
	 */
	public void loadFigure(Shell shell) {
		if (loaded)
			return;
		
		setBorder(new MarginBorder(2, 0, 1, 2));
		// Vertical flow with zero spacing, so the rows stack directly under each other with only
		// the margin border around them.
		FlowLayout layout = new FlowLayout(false);
		layout.setMajorSpacing(0);
		layout.setMinorSpacing(0);
		setLayoutManager(layout);
		
		String typeLabel = MessageFormat.format(Messages.IncomingTooltipFigure_ToolTipLabel, link.getMimeTypeName());
		TooltipLabel label = new TooltipLabel(typeLabel, link.getArtifactName());
		add(label);

		// Kept final so the job's runnable can reach it later and replace the loading text with
		// the real location.
		final TooltipLabel locationLabel = new TooltipLabel(Messages.IncomingTooltipFigure_Location, Messages.IncomingTooltipFigure_Loading);
		add(locationLabel);
		
		// the location is filled in later, the label shows a loading text until then
		Job locationJob = new Job(Messages.IncomingTooltipFigure_Loading) {
			
			protected IStatus run(IProgressMonitor monitor) {
				// getLocation asks the repository, so it runs off the UI thread and building the
				// tooltip does not wait for it; only the label update goes back to the UI thread.
				final String location = link.getLocation();
				// asyncExec returns at once, so the job ends with an OK status without waiting for
				// the label to change.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						locationLabel.setValue(location);
					}
				});
				return Status.OK_STATUS;
			}
			
		};
		// A system job is kept out of the normal progress display, so showing a tooltip does not
		// add a progress entry.
		locationJob.setSystem(true);
		locationJob.schedule();
		
		String lastModifiedLine;
		Date lastModifiedDate = link.getLastModified();
		String dateText;
		// A missing date or user is shown as the same fallback message, so the line is never left
		// with a gap.
		if (lastModifiedDate == null) 
			dateText = Messages.IncomingTooltipFigure_Q;
		else {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			dateText = dateFormat.format(lastModifiedDate);
		}

		String lastModifiedBy = link.getLastModifiedByName();
		
		if (lastModifiedBy == null)
			lastModifiedBy = Messages.IncomingTooltipFigure_Q;
		
		String whenByWho = Messages.IncomingTooltipFigure_WhenByWho;
		// The date is the first argument of the pattern and the user's name is the second.
		lastModifiedLine = MessageFormat.format(whenByWho, dateText, lastModifiedBy);
		label = new TooltipLabel(Messages.IncomingTooltipFigure_LastModified, lastModifiedLine);
		
		add(label);
		
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		loaded = true;
	}
	
	/** 
	 * Tooltip line with a gray header label followed by a value label. 
	 */
	protected class TooltipLabel extends Figure {
		/**
		 * Kept so that setValue can replace the value text after construction, as the location row
		 * does.
		 */
		Label valueLabel;
		
		protected TooltipLabel(String header, String value) {
			this.setBorder(new MarginBorder(0, 2, 0, 0));
			FlowLayout layout = new FlowLayout();
			this.setLayoutManager(layout);

			// The header is drawn gray and followed by a space, which separates it from the value
			// in the horizontal flow.
			Label label = new Label(header+RDMConstants.SPACE);
			label.setLabelAlignment(PositionConstants.LEFT);
			label.setForegroundColor(ColorConstants.gray);
			add(label);

			valueLabel = new Label(value);
			valueLabel.setLabelAlignment(PositionConstants.LEFT);
			add(valueLabel);
		}
		
		public void setValue(String value) {
			if (valueLabel == null)
				return;
			
			valueLabel.setText(value);
		}
	}
}
