/*
 * Shows a group title, which after setNumVersions becomes title plus count through a localized
 * template. The text is drawn in the active color, or the inactive color when the count is zero,
 * and the label is centered with a 3 px right margin.
 */
package com.ibm.rdm.ui.history.figures;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.history.CenterLayout;
import com.ibm.rdm.ui.history.VersionColors;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.osgi.util.NLS;

public class VersionLabelFigure extends Figure {
	private String title;
	private int numVersions;
	private Label label;
	
	public VersionLabelFigure(String title) {
		super();
		this.title = title;
		label = new Label(title);
		add(label);
		label.setBorder(new MarginBorder(0, 0, 0, 3));
		setLayoutManager(new CenterLayout());
	}
	
	public void setNumVersions(int numVersions) {
		this.numVersions = numVersions;
		// The active color is set on every call so that a count rising from zero loses the
		// inactive color it had.
		label.setForegroundColor(VersionColors.FONTACTIVE);
		String labelText = NLS.bind(RDMUIMessages.VersionLabelFigure_Num_Versions_Text, new String[] {title, (new String()) + numVersions});
		label.setText(labelText);		
		if (numVersions == 0) {
			label.setForegroundColor(VersionColors.FONTINACTIVE);
		}
	}
	
	public int getNumVersions() {
		return this.numVersions;
	}
}
