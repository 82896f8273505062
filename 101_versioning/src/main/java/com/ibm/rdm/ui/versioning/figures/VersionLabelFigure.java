package com.ibm.rdm.ui.versioning.figures;

import com.ibm.rdm.ui.versioning.CenterLayout;
import com.ibm.rdm.ui.versioning.Messages;
import com.ibm.rdm.ui.versioning.VersionColors;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.osgi.util.NLS;

/**
 * Label Figure for a version entry section
 */
public class VersionLabelFigure extends Figure {

	private String title;
	private int numVersions;
	private Label label;
	/**
	 * Create a new VersionLabelFigure
	 * @param title Title of Label
	 */
	public VersionLabelFigure(String title){
		this.title = title;
		this.label = new Label(title);
		this.add(label);
		this.setLayoutManager(new CenterLayout());
	}
	/**
	 * Set the number of version entries for the provided label
	 * @param numVersions Number of entries which are available for title 
	 */
	public void setNumVersions(int numVersions){
		this.numVersions = numVersions;
		label.setForegroundColor(VersionColors.FONTACTIVE);
		// The count is passed as text so it is bound into the message with the title.
		String labelText = NLS.bind(Messages.VersionLabelFigure_Num_Versions_Text, new String[] {title, ""+numVersions});
		label.setText(labelText);
		// A group with no versions keeps its count text but is shown in the inactive color.
		if (numVersions == 0){
			label.setForegroundColor(VersionColors.FONTINACTIVE);
		}
	}
	/**
	 * Get the number of versions for the label figure is showing
	 * @return number of version entries
	 */
	public int getNumVersions(){
		return this.numVersions;
	}
}
