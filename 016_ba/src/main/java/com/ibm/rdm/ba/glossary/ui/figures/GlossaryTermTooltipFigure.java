/*
 * Builds a draw2d tooltip body for one glossary term that shows its name, folder location, and
 * last-modified date and user. loadFigure lays out placeholder location and modified rows and
 * creates a background Job, and addNotify schedules that job once the figure joins a hierarchy, so
 * loadFigure has to run first. The job resolves the TermEntry, looking it up from the term's
 * resource URI when the figure was built from a Term. It formats the values off the UI thread,
 * then posts a runnable that adds the name row, fills the rows and resizes the tooltip shell.
 * refresh resets the shared entry, term and flags so the figure can be loaded again for another
 * term.
 */
package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.glossary.client.api.TermEntry;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.ui.util.TermUtil;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.gef.utils.RRCTooltipHelper;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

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
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class GlossaryTermTooltipFigure extends Figure implements RRCTooltipHelper.IRRCToolTip {
	
	/**
	 * Read by the background job and, when null, filled in there; then read again by the UI
	 * runnable the job posts.
	 */
	private TermEntry entry;
	/**
	 * Guards loadFigure so repeated calls don't add a second set of rows or replace the job.
	 */
	protected boolean loaded = false;
	private Job fetchTooltipProps;
	/**
	 * Set by the job once it has posted the UI update, which stops both the job and addNotify from
	 * doing the work again.
	 */
	private boolean propsLoaded;
	private Term term;

	
	/**
	 * Only the Term is known here, so the job later looks up the entry from the term's resource
	 * URI.
	 */
	GlossaryTermTooltipFigure(Term term) {
		this.term = term;
	}
	
	/**
	 * With the entry given, the job skips the lookup and uses it directly.
	 */
	public GlossaryTermTooltipFigure(TermEntry entry) {
		this.entry = entry;
	}
	
	/**
	 * The shell is the tooltip window that the posted runnable resizes once the real values are
	 * in.
	 */
	public void loadFigure(final Shell shell) {
		if (loaded) {
			return;
		}
		setBorder(new MarginBorder(2, 0, 1, 2));
		FlowLayout layout = new FlowLayout(false);
		layout.setMajorSpacing(0);
		layout.setMinorSpacing(0);
		setLayoutManager(layout);
		
		// Both rows show the loading text until the runnable replaces their values, which is why
		// locationLabel and modifiedLabel are captured as finals.
		final TooltipLabel locationLabel = new TooltipLabel(Messages.OutgoingTooltipFigure_Location, Messages.OutgoingTooltipFigure_Loading);
		add(locationLabel);
		
		final TooltipLabel modifiedLabel = new TooltipLabel(Messages.OutgoingTooltipFigure_LastModified, Messages.OutgoingTooltipFigure_Loading); 
		add(modifiedLabel);
		
		//Create a job and kick off a thread to go fetch the extra properties required to properly
		//populate the tooltip for the term.
		fetchTooltipProps = new Job( getClass().getName() ) {
							
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (propsLoaded)
					return Status.OK_STATUS;
				
				// A NullPointerException anywhere in the lookup chain, for example a term with no
				// resource, leaves an empty TermEntry instead of failing the job.
				if (entry == null) {
					try {
						if (term != null)
							entry = TermUtil.getInstance().getTermEntry(
								term.eResource().getURI().toString());
					} catch (NullPointerException e) {
						entry = new TermEntry();
					}
					
				}
				
				// Without an entry or URL the job returns without setting propsLoaded, so the rows
				// keep the loading text and a later addNotify schedules the job again.
				if (entry == null || entry.getUrl() == null) {
					return Status.OK_STATUS;
				}
				
				final String location = FolderUtil.getFolderPathString(entry, RDMConstants.FORWARD_SLASH);
				Date date = entry.getLastModifiedDate();
				// One-element arrays let values chosen in branches be captured by the anonymous
				// Runnable, which can only capture final locals.
				final String[] dateString = new String[1];
				if (date == null) {
					dateString[0] = Messages.IncomingTooltipFigure_Q;
				} else {
					DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM );
					dateString[0] = dateFormat.format( date );
				}
				
				final String[] byString = new String[1];
				// A null anywhere on the way from user id to repository to user name ends in the
				// same placeholder used for a missing date.
				try {
					String userId = entry.getLastModifiedBy();
					Repository repo = RepositoryList.getInstance().findRepositoryForResource(entry.getResourceUrl());
					byString[0] = RepositoryUtil.getInstance().getUser(repo, userId).getName();
					if (byString[0] == null) {
						byString[0] = Messages.IncomingTooltipFigure_Q;
					}
				} catch (NullPointerException e) {
					byString[0] = Messages.IncomingTooltipFigure_Q;
				}
				final String tip = Messages.OutgoingTooltipFigure_WhenByWho;
				
				//This needs to happen on the UI thread
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						List<String> lines = wrapNameValue(entry.getName());
						for (int i=0;i<lines.size();i++) {
							TooltipLabel nameLabel;
							if (i==0) {
								String typeName = MessageFormat.format(Messages.OutgoingTooltipFigure_ToolTipLabel, com.ibm.rdm.ba.glossary.ui.Messages.Term_Label);
								nameLabel = new TooltipLabel(typeName, lines.get(i));
							} else {
								nameLabel = new TooltipLabel(RDMConstants.SPACE, lines.get(i));
							}
							// Inserting at index 0 puts the name row above the location and
							// modified rows; wrapNameValue returns a single line.
							add(nameLabel,0);
						}
						if (location != null) {
							List<String> tipLines = wrapLocationValue(location);
							// The first wrapped line replaces the loading text in the existing
							// row, and each further line gets its own row with RDMConstants.SPACE
							// as its header.
							for (int index=0;index<tipLines.size();index++) {
								if (index==0) {
									//Replace the original location figure
									locationLabel.setValue(tipLines.get(index));
								} else {
									//create a new figure under the new location
									TooltipLabel tipLabel = new TooltipLabel(RDMConstants.SPACE, tipLines.get(index));
									add(tipLabel);
								}
							}
						} else {
							locationLabel.setValue(Messages.OutgoingTooltipFigure_Question);
						}
						modifiedLabel.setValue(MessageFormat.format(tip, dateString[0], byString[0]));
						
						// The shell grows to the figure's preferred size plus the window trim
						// reported by computeTrim, keeping its current x and y.
						Dimension size = GlossaryTermTooltipFigure.this.getPreferredSize();
						Rectangle trim = shell.computeTrim(0, 0, 0, 0);
						Dimension shellTrim = new Dimension(trim.width, trim.height);
						Dimension shellSize = size.getExpanded(shellTrim);
						shell.setBounds(shell.getBounds().x, shell.getBounds().y, shellSize.width, shellSize.height);
					}
				});
				
				// This is set once the update has been posted, not once the runnable has run.
				propsLoaded = true;
				return Status.OK_STATUS;
			}
			
		};
		// The tooltip never takes keyboard focus.
		setRequestFocusEnabled(false);
		setFocusTraversable(false);

		loaded = true;
	}
	
	/**
	 * Returns one line. Names under 50 characters come back as they are; longer ones end at the
	 * first space, dot or word token that brings the length to 45 or more, plus "..." when text
	 * remains. For example, twelve 4-letter words with single spaces (59 characters) stop after
	 * the ninth word's trailing space at 45 characters, giving 48 characters with the ellipsis.
	 */
	private List<String> wrapNameValue(String location) {
		ArrayList<String> lines = new ArrayList<String>();
		int maxLineLength = 50;
		if (location.length() < maxLineLength) {
			lines.add(location);
			return lines;
		}
		StringTokenizer tokenizer = new StringTokenizer(location, " .", true);
		String line = ""; //$NON-NLS-1$
		int lineLength = 45;
		if (tokenizer.hasMoreTokens()) {
			while (line.length() < lineLength && tokenizer.hasMoreTokens()) {
				line += tokenizer.nextToken();
			}
				
			if (tokenizer.hasMoreTokens()) {
				//The name is too long.  We'll have to truncate it.
				line += "..."; //$NON-NLS-1$
			}
			lines.add(line);
		}
		return lines;
	}
	
	/*
	 * @return a list of lines to use for wrapping
	 */
	private List<String> wrapLocationValue(String location) {
		// Paths under 50 characters stay on one line. Longer ones are split on the listed
		// separators, which are kept as tokens; the first line fills to at least 35 characters and
		// later ones to at least 45, and each line then takes one more token. For example,
		// "/aaaaaaaaaa/bbbbbbbbbb/cccccccccc/dddddddddd/eeeeeeeeee" (55 characters) reaches 44
		// after "dddddddddd", takes the next "/" for a 45-character first line, and leaves
		// "eeeeeeeeee" as the second line.
		ArrayList<String> lines = new ArrayList<String>();
		int maxLineLength = 50;
		if (location.length() < maxLineLength) {
			lines.add(location);
			return lines;
		}
		StringTokenizer tokenizer = new StringTokenizer(location,
				".:-+/\\_=&#", true);//$NON-NLS-1$
		String line = ""; //$NON-NLS-1$
		int firstLineLength = 35; // the first line fits in less characters
									// since it shows the label
		int remainingLinesLength = 45; // shows across the whole tooltip

		int lineLength = firstLineLength;
		while (tokenizer.hasMoreTokens()) {
			while (line.length() < lineLength && tokenizer.hasMoreTokens()) {
				line += tokenizer.nextToken();
			}
			if (tokenizer.hasMoreTokens()) {
				// max is exceeded, add the separator that was not added last
				// time
				line += tokenizer.nextToken();
			}
			lines.add(line);
			// go again, resetting line
			line = ""; //$NON-NLS-1$
			if (lineLength == firstLineLength) {
				lineLength = remainingLinesLength;
			}
		}
		return lines;
	}

	/**
	 * Clears the built rows and both flags so the next loadFigure builds a new layout and job for
	 * the new term; the previous entry is cleared, so the job resolves the entry from the new term.
	 */
	public void refresh(Term term) {
		this.term = term;
		this.entry = null;
		loaded = false;
		propsLoaded = false;
		removeAll();
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		// Nothing is scheduled if loadFigure hasn't run yet, and a completed load isn't repeated.
		if (!propsLoaded && fetchTooltipProps != null) {
			fetchTooltipProps.schedule();
		}
	}
	
	/**
	 * Figure for one line of the tooltip: an optional grey header followed by a value.
	 */
	protected class TooltipLabel extends Figure {
		
		/**
		 * Kept so that setValue can replace the text after the loading placeholder.
		 */
		Label valueLabel;
		protected TooltipLabel( String header, String value ) {
			setBorder( new MarginBorder(0,2,0,0) );
			FlowLayout layout = new FlowLayout();
			setLayoutManager(layout);
			// A null header gives a row with only the value.
			if (header != null) {
				Label label = new Label(header);
				label.setLabelAlignment(PositionConstants.LEFT);
				label.setForegroundColor(ColorConstants.gray);
				add(label);
			}
			valueLabel = new Label(value);
			valueLabel.setLabelAlignment(PositionConstants.LEFT);
			add(valueLabel);
		}
		
		public void setValue(String value) {
			if (valueLabel == null) return;
			valueLabel.setText(value);
		}
	}
	
}
