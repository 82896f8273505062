/*
 * Builds the tooltip body for a recently used artifact: a vertical stack of two TooltipLabel rows,
 * one with the entry's last-modified time and one with the user name RepositoryUtil reports as its
 * last modifier. The figure takes no focus and is not reached by focus traversal.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent.figures;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

import java.text.SimpleDateFormat;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.MarginBorder;

public class RecentArtifactTooltipFigure extends Figure {

	public RecentArtifactTooltipFigure(Entry result) {
		this.setBorder(new MarginBorder(2, 0, 1, 2));
		// Passing false makes the flow vertical, so each row sits on its own line, and zero
		// spacing keeps the rows tight.
		FlowLayout layout = new FlowLayout(false);
		layout.setMajorSpacing(0);
		layout.setMinorSpacing(0);
		this.setLayoutManager(layout);
		
		// The pattern gives the full month name and a 12-hour clock with an AM/PM marker.
		TooltipLabel label = new TooltipLabel(ExplorerMessages.RecentArtifactTooltipFigure_0, (new SimpleDateFormat("MMMMM dd, yyyy h:mm:ss a")).format(result.getLastModifiedDate())); //$NON-NLS-1$
		this.add(label);
		String name = RepositoryUtil.getInstance().getLastModifiedByUserName(result);
		label = new TooltipLabel(ExplorerMessages.RecentArtifactTooltipFigure_2, name);
		this.add(label);
		
		this.setRequestFocusEnabled(false);
		this.setFocusTraversable(false);
	}
}
