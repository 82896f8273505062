/*
 * Tooltip content for an outgoing link. It is built the first time loadFigure is called with the
 * tooltip's shell, and later calls return at once. Rows are stacked vertically: the target name
 * under a type header, a location row for non-placeholder links, and a last-modified row for
 * modifiable targets. The location is filled in by a later UI event, so its row first shows a
 * loading message and the shell is then resized to fit any extra wrapped rows.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.linking.actions.LinkUtil;
import com.ibm.rdm.linking.ui.LinksSidebarComposite.OutgoingLink;
import com.ibm.rdm.ui.gef.utils.RRCTooltipHelper;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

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

class OutgoingTooltipFigure extends Figure implements RRCTooltipHelper.IRRCToolTip {

	protected OutgoingLink link;
	protected boolean loaded = false;
	
	OutgoingTooltipFigure(OutgoingLink link) {
		this.link = link;
	}
	
	public void loadFigure(Shell shell) {
		if (loaded) {
			return;
		}
		setBorder(new MarginBorder(2,0,1,2));
		FlowLayout layout = new FlowLayout(false);
		layout.setMajorSpacing(0);
		layout.setMinorSpacing(0);
		setLayoutManager(layout);
		// wrapNameValue always returns exactly one line, so this loop adds a single row headed by
		// the target's type name.
		List<String> lines = wrapNameValue(link.target.getTooltipName());
		for (int i = 0; i < lines.size(); i++) {
			TooltipLabel label;
			if (i == 0) {
				String typeName = MessageFormat.format(Messages.OutgoingTooltipFigure_ToolTipLabel, link.target.getMimeTypeName()); 
				label = new TooltipLabel(typeName, lines.get(i));
			}
			else {
				label = new TooltipLabel(" ", lines.get(i)); 
			}
			add(label); 
		}
		
		// Placeholder links get no location row at all.
		if (!LinkUtil.isPlaceholderLink(link.target.getLink())) {
			final TooltipLabel locationLabel = new TooltipLabel(Messages.OutgoingTooltipFigure_Location, Messages.OutgoingTooltipFigure_Loading); 
			add(locationLabel);
			// asyncExec runs this on the UI thread after loadFigure returns, and until then the
			// row shows the loading message. Display.getCurrent is null off the UI thread, so
			// loadFigure must be called from it.
			Display.getCurrent().asyncExec(new Runnable() {
				public void run() {
					String location = link.target.getLocation();
					if (location != null) {
						List<String> lines = wrapLocationValue(location);
						for (int i = 0; i < lines.size(); i++) {
							if (i == 0) {
								locationLabel.setValue(lines.get(i));
							}
							else {
								TooltipLabel label = new TooltipLabel(" ", lines.get(i)); //$NON-NLS-1$
								add(label);
							}
						}
						// Resize the tooltip
						Dimension contentsSize = getPreferredSize();

						// The trim of a zero-size client area is the shell's border size. Adding
						// it to the content's preferred size gives the new shell size, and the
						// shell keeps its position.
						Rectangle shellTrim = shell.computeTrim(0, 0, 0, 0);
						Dimension trimmings = new Dimension(shellTrim.width, shellTrim.height);

						Dimension tooltipSize = contentsSize.getExpanded(trimmings);

						shell.setBounds(shell.getBounds().x,
								shell.getBounds().y, tooltipSize.width,
								tooltipSize.height);
					}
					else {
						// A null location replaces the loading text with the Question message and
						// leaves the shell size unchanged.
						locationLabel.setValue(Messages.OutgoingTooltipFigure_Question);
					}
				}
			});
		}
		// A missing date or author each falls back to the same Q message.
		if (link.target.isModifiable()) {
			Date date = link.target.getLastModified();
			String dateString = null;
			if (date == null) {
				dateString = Messages.IncomingTooltipFigure_Q;
			}
			else {
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM); 
				dateString = dateFormat.format(date);
			}
			String byString = link.target.getLastModifiedByName();
			if (byString == null) {
				byString = Messages.IncomingTooltipFigure_Q;
			}
			String toolTipBy = Messages.OutgoingTooltipFigure_WhenByWho;
			TooltipLabel label = new TooltipLabel(Messages.OutgoingTooltipFigure_LastModified, MessageFormat.format(toolTipBy, dateString, byString)); 
			add(label);
		}
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		loaded = true;
	}
	
	/**
	 * One tooltip row: an optional gray header label followed by a value label, which setValue can
	 * replace later.
	 */
	protected class TooltipLabel extends Figure {
		Label valueLabel;
		
		protected TooltipLabel(String header, String value) {
			setBorder(new MarginBorder(0, 2, 0, 0));
			FlowLayout layout = new FlowLayout();
			setLayoutManager(layout);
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
		public void setValue(String label) {
			if (valueLabel == null) {
				return;
			}
			valueLabel.setText(label);
		}
	}
	/**
	 * Names under 50 chars are returned as they are. Longer ones keep space and dot delimiter
	 * tokens and collect tokens until the line reaches 45 chars, then add an ellipsis if text
	 * remains. Example: six 10-letter words joined by spaces (65 chars) collect up to 54 chars,
	 * because the fifth word crosses 45, then get an ellipsis.
	 */
	private List<String> wrapNameValue(String location) {
		ArrayList<String> lines = new ArrayList<String>();
		if (location.length() < 50) 
		{
			lines.add(location);
		} 
		else 
		{
			StringTokenizer st = new StringTokenizer(location, " ."/*delimchars*/, true/*return tokens*/); //$NON-NLS-1$
			String line = ""; //$NON-NLS-1$
			int lineLength = 45; 
			if (st.hasMoreTokens()) 
			{
				while (line.length() < lineLength && st.hasMoreTokens()) 
				{
					line += st.nextToken();
				}
				if (st.hasMoreTokens())
				{
					line += "..."; //$NON-NLS-1$
				}
				lines.add(line);
			}			
		}
		return lines;
	}
	
	/**
	 * Locations under 50 chars stay on one line. Longer ones are split at punctuation delimiters,
	 * kept as tokens, into a first row of at least 35 chars and later rows of at least 45.
	 * Example: six repeats of a slash plus a 9-letter segment (60 chars) give a 41-char first row,
	 * 40 reached and then one extra slash, and a 19-char second row.
	 */
	private List<String> wrapLocationValue(String location) 
	{
		ArrayList<String> lines = new ArrayList<String>();
		if (location.length() < 50) 
		{
			lines.add(location);
		} 
		else 
		{
			StringTokenizer st = new StringTokenizer(location, ".:-+/\\_=&#" /*delimchars*/, true/*return tokens*/); 
			String line = ""; //$NON-NLS-1$
			int firstLineLength = 35; 
			int remainingLinesLength = 45; 
			int lineLength = firstLineLength;
			while (st.hasMoreTokens()) 
			{
				while (line.length() < lineLength && st.hasMoreTokens()) 
				{
					line += st.nextToken();
				}
				if (st.hasMoreTokens())
				{
					// One more token is appended, so a row runs past its limit by one token
					// whenever text remains.
					line += st.nextToken();
				}
				lines.add(line);
				line = ""; //$NON-NLS-1$
				// Only the first row uses the shorter limit; every later row uses the longer one.
				if (lineLength == firstLineLength) 
				{
					lineLength = remainingLinesLength;
				}
			}			
		}
		return lines;
	}
}
